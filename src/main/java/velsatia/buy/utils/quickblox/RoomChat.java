/*
 * Drives one QuickBlox group chat room for a ChatActivity. The constructor reads the room name,
 * peer ID and action from the activity's intent. It either creates a group dialog with that peer
 * and then joins it, or joins the dialog already held by the app singleton. Joining registers this
 * object as the room's message listener and then fetches stored messages; both stored and live
 * messages are shown through the activity, with the local user's own messages marked "me". Sending
 * posts a push event to the other occupants, then sends the message over XMPP.
 */
package velsatia.buy.utils.quickblox;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.internal.core.exception.QBResponseException;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.QBGroupChat;
import com.quickblox.module.chat.QBGroupChatManager;
import com.quickblox.module.chat.exception.QBChatException;
import com.quickblox.module.chat.listeners.QBMessageListener;
import com.quickblox.module.chat.model.QBChatHistoryMessage;
import com.quickblox.module.chat.model.QBChatMessage;
import com.quickblox.module.chat.model.QBDialog;
import com.quickblox.module.chat.model.QBDialogType;
import com.quickblox.module.chat.model.QBMessage;
import com.quickblox.module.messages.QBMessages;
import com.quickblox.module.messages.model.QBEnvironment;
import com.quickblox.module.messages.model.QBEvent;
import com.quickblox.module.messages.model.QBNotificationType;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.json.JSONObject;

import velsatia.buy.app.Velsatia;
import velsatia.buy.objects.ChatMessage;
import velsatia.buy.sell.ChatActivity;
import velsatia.buy.utils.Preferences;

public class RoomChat implements Chat, QBMessageListener<QBGroupChat> {

	private static final String TAG = RoomChat.class.getSimpleName();

	public static final String EXTRA_ROOM_NAME = "name";
	public static final String EXTRA_PEER_ID = "id";
	public static final String EXTRA_ROOM_ACTION = "action";

	public enum RoomAction {
		CREATE,
		JOIN
	}

	private ChatActivity chatActivity;

	private QBGroupChat currentChatRoom;

	private QBGroupChatManager roomChatManager;

	public RoomChat(final ChatActivity activity) {

		chatActivity = activity;

		roomChatManager = Velsatia.getInstance().getChatService().getGroupChatManager();

		String chatRoomName = activity.getIntent().getStringExtra(EXTRA_ROOM_NAME);
		int userId = activity.getIntent().getIntExtra(EXTRA_PEER_ID, 0);
		RoomAction roomAction = (RoomAction) activity.getIntent().getSerializableExtra(EXTRA_ROOM_ACTION);

		// The action extra must be present, since switching on a null enum throws
		// NullPointerException; JOIN relies on getQbDialog already returning a dialog.
		switch (roomAction) {
			case CREATE:
				create(chatRoomName, userId);
				break;
			case JOIN:
				join();
				break;
		}

	}

	/**
	 * Does nothing when the chat service supplied no group chat manager. The dialog is created
	 * with the peer as its only listed occupant, and the result replaces the dialog held by the
	 * app singleton, which join then reads.
	 */
	public void create(final String roomName, final int peerID) {

		if (roomChatManager != null) {

			Log.v("velsatia", "creating...");
			QBAsyncTask createAsyncTask = new QBAsyncTask(chatActivity) {
				@Override
				public Boolean executeAsync() {

					ArrayList<Integer> occupantIdsList = new ArrayList<Integer>();

					occupantIdsList.add(peerID);

					QBDialog dialog = new QBDialog();
					dialog.setName(roomName);
					dialog.setType(QBDialogType.GROUP);
					dialog.setOccupantsIds(occupantIdsList);

					try {
						// createDialog blocks on the network, so it runs in executeAsync; a
						// QBResponseException reports false and no join follows.
						Velsatia.getInstance().setQbDialog(roomChatManager.createDialog(dialog));
					}
					catch (QBResponseException e) {
						e.printStackTrace();
						return false;
					}

					return true;
				}

				@Override
				protected void postExecute(Boolean result) {
					super.postExecute(result);
					Log.v("velsatia", "created...");

					if (result) {

						// join builds its own group chat from the same room JID, so this
						// assignment is replaced once the join task runs.
						currentChatRoom = roomChatManager.createGroupChat(Velsatia.getInstance().getQbDialog()
								.getRoomJid());

						join();

					}

				}
			};
			createAsyncTask.execute();
		}
	}

	public void join() {

		Log.v("velsatia", "joining...");
		QBAsyncTask asyncTask = new QBAsyncTask(chatActivity) {
			@Override
			public Boolean executeAsync() {
				DiscussionHistory history = new DiscussionHistory();
				// Zero stanzas asks the server to replay no past messages on join; history comes
				// instead from loadChatHistory after a successful join.
				history.setMaxStanzas(0);

				currentChatRoom = roomChatManager.createGroupChat(Velsatia.getInstance().getQbDialog().getRoomJid());

				try {
					currentChatRoom.join(history);

					// The listener is added only after the join succeeds, so processMessage
					// receives live messages from then on.
					currentChatRoom.addMessageListener(RoomChat.this);

				}
				catch (XMPPException e) {
					e.printStackTrace();
					return false;
				}
				catch (SmackException e) {
					e.printStackTrace();
					return false;
				}

				return true;
			}

			@Override
			protected void postExecute(Boolean result) {
				super.postExecute(result);
				if (result) {
					loadChatHistory();
				}
				else {
					// A failed join starts a new join task straight away, and this repeats until
					// one succeeds.
					join();
				}

			}
		};

		asyncTask.execute();
	}

	@Override
	public void sendMessage(String message) throws XMPPException, SmackException.NotConnectedException {
		QBChatMessage chatMessage = new QBChatMessage();
		chatMessage.setBody(message);
		// Marks the message to be kept in the server-side dialog history that loadChatHistory
		// reads.
		chatMessage.setProperty("save_to_history", "1");

		// With no room yet, because create or join is still pending or has failed, the call sends
		// nothing and throws nothing.
		if (currentChatRoom != null) {
			StringifyArrayList<Integer> userIds = new StringifyArrayList<Integer>();

			// Every occupant except the local user gets the push; for occupants 5, 7 and 9 with
			// local ID 7, the event goes to 5 and 9.
			for (int i : Velsatia.getInstance().getQbDialog().getOccupants()) {
				if (Velsatia.getInstance().getQbUser().getId() != i) {

					userIds.add(i);
				}

				Log.v("velsatia", "id:" + i + "my id:" + Velsatia.getInstance().getQbUser().getId());
			}

			// push

			QBEvent event = new QBEvent();
			event.setUserIds(userIds); // Recepients/Occupants(IDs in the room
										// except current user)
			event.setName("Velsatia");
			event.setEnvironment(QBEnvironment.PRODUCTION);
			event.setNotificationType(QBNotificationType.PUSH);

			JSONObject json = new JSONObject();
			try {
				Preferences pref = new Preferences(chatActivity);
				// The push body is JSON such as {"message":"sam: hi","roomName":"..."}, built from
				// the stored username and the dialog name; a failure here is only logged and keeps
				// whatever fields were already added.
				json.put("message", pref.getUsername() + ": " + message);
				json.put("roomName", Velsatia.getInstance().getQbDialog().getName());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			event.setMessage(json.toString());

			// The push event is requested asynchronously and its outcome does not affect the XMPP
			// send below.
			QBMessages.createEvent(event, new QBEntityCallbackImpl<QBEvent>() {
				public void onSuccess(QBEvent qbEvent, Bundle args) {
					Log.i("velsatia", ">>> new event: " + qbEvent.toString());
				}

				public void onError(List<String> errors) {
				}
			});

			try {
				currentChatRoom.sendMessage(chatMessage);

			}
			// A message that could not be sent is reported to the caller.
			catch (XMPPException e) {
				e.printStackTrace();
				throw e;
			}
			catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
				throw e;
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
				throw e;
			}

		}

	}

	private void loadChatHistory() {

		QBCustomObjectRequestBuilder customObjectRequestBuilder = new QBCustomObjectRequestBuilder();

		// Requests at most 100 messages from the dialog's stored history.
		customObjectRequestBuilder.setPagesLimit(100);

		QBChatService.getDialogMessages(Velsatia.getInstance().getQbDialog(), customObjectRequestBuilder,
				new QBEntityCallbackImpl<ArrayList<QBChatHistoryMessage>>() {

					@Override
					public void onSuccess(ArrayList<QBChatHistoryMessage> messages, Bundle args) {

						QBUser qbUser = Velsatia.getInstance().getQbUser();

						// Messages are shown in the order returned: the local user's own get "me"
						// and false, others get the sender's ID as text and true.
						for (QBMessage msg : messages) {
							int sender = msg.getSenderId();

							if (sender == qbUser.getId()) {
								chatActivity.showMessage(new ChatMessage(msg.getId(), msg.getBody(), "me",
										getTimeText(msg), false, msg.hashCode()));
							}
							else {
								chatActivity.showMessage(new ChatMessage(msg.getId(), msg.getBody(),
										String.valueOf(sender), getTimeText(msg), true, msg.hashCode()));
							}
						}

					}

					@Override
					public void onError(List<String> errors) {

					}
				});
	}

	/**
	 * A failed leave is only logged, and the listener is still removed so no further messages
	 * reach the activity.
	 */
	public void release() {
		if (currentChatRoom != null) {
			try {
				currentChatRoom.leave();
			}
			catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
			catch (XMPPException e) {
				e.printStackTrace();
			}
			currentChatRoom.removeMessageListener(this);
		}

	}

	public long getCurrentTime() {
		// Whole seconds since the epoch, truncated; 1,700 ms gives 1.
		return System.currentTimeMillis() / 1000;
	}

	private String getTimeText(QBMessage message) {
		// History messages carry their sent date; live messages are stamped with the device's
		// current time instead.
		if (message instanceof QBChatHistoryMessage) {
			return DateFormat.format("yyyy-MM-dd HH:mm:ss", ((QBChatHistoryMessage) message).getDateSent())
					.toString();
		}
		else {
			return DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date().getTime()).toString();
		}
	}

	@Override
	public void processMessage(QBGroupChat chat, QBChatMessage message) {

		// Uses the same labelling as loadChatHistory, so live and stored messages appear alike.
		int sender = message.getSenderId();

		QBUser qbUser = Velsatia.getInstance().getQbUser();

		if (sender == qbUser.getId()) {
			chatActivity.showMessage(new ChatMessage(message.getId(), message.getBody(), "me", getTimeText(message),
					false, message.hashCode()));
		}
		else {
			chatActivity.showMessage(new ChatMessage(message.getId(), message.getBody(), String.valueOf(sender),
					getTimeText(message), true, message.hashCode()));
		}
	}

	@Override
	public void processError(QBGroupChat chat, QBChatException exception, QBChatMessage message) {

	}

	@Override
	public void processMessageDelivered(QBGroupChat chat, String messageId) {

	}

}
