/*
 * Saves and loads Java-serialized objects in app-private files named by key: a write replaces that
 * key's file, and a read returns whatever object the file holds.
 */
package velsatia.buy.utils;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Keeps serializable objects in the app's private files, one file per key. */
public final class InternalStorage {

	private InternalStorage() {
	}

	public static void writeObject(Context context, String key, Object object) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
		try {
			oos.writeObject(object);
		} finally {
			// The stream is closed even when serialization throws, so the file is not left open.
			oos.close();
		}
	}

	/**
	 * A key that was never written makes openFileInput throw FileNotFoundException, which is an
	 * IOException.
	 */
	public static Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(context.openFileInput(key));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}
}
