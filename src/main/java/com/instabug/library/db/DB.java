/*
 * Names the bug report table and its columns as string constants: the row id, the report JSON, the
 * sent flag, and upload flags and paths.
 */
package com.instabug.library.db;

public class DB {

	public interface BugReports {
		String TABLE_NAME = "BUG_REPORTS";

		String ID = "_id";

		// JSON OBJECT
		String JSON = "BUG_JSON";

		String BUG_ID = "BUG_ID";

		String SENT = "SENT";

		String FILE_UPLOADED = "FILE_UPLOADED";

		String FILE_PATH = "FILE_PATH";

		String PHOTO_UPLOADED = "PHOTO_UPLOADED";

		String IMAGE_PATH = "IMAGE_PATH";

	}

}
