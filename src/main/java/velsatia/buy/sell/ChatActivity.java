package velsatia.buy.sell;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import velsatia.buy.objects.ChatMessage;
import velsatia.buy.utils.Constants;
import velsatia.buy.utils.quickblox.RoomChat;

/**
 * A group chat room, created or joined by RoomChat from the intent's extras. Messages, the sender's
 * own included, arrive through showMessage; the room is released when the screen goes away.
 */
public class ChatActivity extends Activity {

	private RoomChat chat;
	private ArrayAdapter<ChatMessage> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		setTitle(getIntent().getStringExtra(RoomChat.EXTRA_ROOM_NAME));

		adapter = new ArrayAdapter<ChatMessage>(this, android.R.layout.simple_list_item_2, android.R.id.text1,
				new ArrayList<ChatMessage>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				ChatMessage message = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(message.getSender() + "  " + message.getTime());
				((TextView) row.findViewById(android.R.id.text2)).setText(message.getBody());
				return row;
			}
		};
		((ListView) findViewById(R.id.messages)).setAdapter(adapter);

		final EditText input = (EditText) findViewById(R.id.message_input);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = input.getText().toString().trim();
				if (text.isEmpty())
					return;
				try {
					chat.sendMessage(text);
					input.setText("");
				} catch (XMPPException | SmackException.NotConnectedException | IllegalStateException e) {
					// Not sent: the text stays in the box for another try.
					e.printStackTrace();
					Constants.alert(R.string.warning, R.string.couldnot_connect, ChatActivity.this);
				}
			}
		});

		chat = new RoomChat(this);
	}

	/** Called from the chat's threads too, so the list is changed on the UI thread. */
	public void showMessage(final ChatMessage message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.add(message);
			}
		});
	}

	@Override
	protected void onDestroy() {
		chat.release();
		super.onDestroy();
	}
}
