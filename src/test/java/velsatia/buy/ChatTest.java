/*
 * Robolectric tests for QuickBlox group chat. Opening a product's chat creates a room and
 * exchanges messages, the Chats tabs split rooms by who created them, and a failed join is
 * retried. AsyncTasks run on a paused executor, so run() can drain them together with the main
 * looper. Helpers act as other users by logging the shared chat service in as them and then back
 * in as the app's user. Before each test, a stored session logs the app in as user 1.
 */
package velsatia.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.ListView;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.QBGroupChat;
import com.quickblox.module.chat.model.QBChatHistoryMessage;
import com.quickblox.module.chat.model.QBChatMessage;
import com.quickblox.module.chat.model.QBDialog;
import com.quickblox.module.chat.model.QBDialogType;
import com.quickblox.module.messages.QBMessages;
import com.quickblox.module.messages.model.QBEvent;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import velsatia.buy.app.Velsatia;
import velsatia.buy.objects.ChatMessage;
import velsatia.buy.objects.Product;
import velsatia.buy.objects.SUser;
import velsatia.buy.sell.ChatActivity;
import velsatia.buy.sell.MainActivity;
import velsatia.buy.sell.R;
import velsatia.buy.sell.detailsactivity.ProductDetails;
import velsatia.buy.utils.Preferences;
import velsatia.buy.utils.quickblox.RoomChat;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * AsyncTask work queued here runs only when run() or runAll is called, so each test controls
	 * when background steps happen.
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();
	private final QBChatService service = QBChatService.getInstance();

	@Before
	public void logIn() {
		// Routes every AsyncTask through the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		new Preferences(RuntimeEnvironment.getApplication()).createLoginSession(new SUser(1, "ak-maria-7f3a",
				"maria", "m@x", "Maria", "L", "SF", "/images/u1.png", "0", "0", 0, null, "0"));
	}

	@After
	public void stop() {
		tasks.shutdown();
		Host.stop();
	}

	/** Runs the background tasks and the main looper until neither has work left. */
	private void run() {
		// Loops because looper callbacks can queue new background tasks, and tasks can post back
		// to the looper.
		do {
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.hasQueuedTasks());
	}

	/** The list's rows: room names, or sender and body of each message. */
	private static List<String> shown(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// Rows read as sender:body; the assertions expect the app's own messages as "me" and
			// others' by user id.
			rows.add(row instanceof ChatMessage ? ((ChatMessage) row).getSender() + ":" + ((ChatMessage) row).getBody()
					: (String) row);
		}
		return rows;
	}

	/** The user sends into the room as another occupant would, then the app's user signs back in. */
	private void say(int user, QBDialog dialog, String body) throws Exception {
		// Logging the shared service in as another user makes the message come from that user.
		service.login(new QBUser(user));
		QBGroupChat chat = service.getGroupChatManager().createGroupChat(dialog.getRoomJid());
		chat.join(null);
		QBChatMessage message = new QBChatMessage();
		message.setBody(body);
		message.setProperty("save_to_history", "1");
		chat.sendMessage(message);
		// Logging back in as the app's QuickBlox user restores its connection for the rest of the
		// test.
		service.login(Velsatia.getInstance().getQbUser());
	}

	/**
	 * Creates a group dialog as the given creator, with one other occupant, and returns the
	 * created dialog.
	 */
	private QBDialog dialog(int creator, String name, int peer) throws Exception {
		service.login(new QBUser(creator));
		QBDialog dialog = new QBDialog();
		dialog.setName(name);
		dialog.setType(QBDialogType.GROUP);
		dialog.getOccupants().add(peer);
		return service.getGroupChatManager().createDialog(dialog);
	}

	/**
	 * Types the text, taps send and drains the work that started; returns the screen for chaining.
	 */
	private ChatActivity send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.message_input)).setText(text);
		chat.findViewById(R.id.send).performClick();
		run();
		return chat;
	}

	@Test
	public void productChatCreatesRoomSendsReceivesAndReleases() throws Exception {
		// The chosen product feeds the details screen, and its name becomes the room's name.
		Product lamp = new Product(9, "c", 1, 2, "Lamp", "old", new ArrayList<String>(Arrays.asList("http://x/p.jpg")),
				"10", 1, false, 0, 0, 0);
		Velsatia.getInstance().setChosenItem(lamp);
		ProductDetails details = Robolectric.setupActivity(ProductDetails.class);
		details.findViewById(R.id.chat).performClick();
		ActivityController<ChatActivity> screen = Robolectric
				.buildActivity(ChatActivity.class, shadowOf(details).getNextStartedActivity()).setup();
		run();
		QBDialog room = Velsatia.getInstance().getQbDialog();
		assertEquals("Lamp", room.getName());
		// Occupants are user 2 and then the app's user 1.
		assertEquals(Arrays.asList(2, 1), room.getOccupants());

		ListView list = send(screen.get(), "hello").findViewById(R.id.messages);
		say(2, room, "hi");
		assertEquals(Arrays.asList("me:hello", "2:hi"), shown(list));
		// The last push event must target user 2, with a JSON payload of "username: text" and the
		// room name.
		QBEvent push = QBMessages.getEvents().get(QBMessages.getEvents().size() - 1);
		assertEquals("2", push.getUserIds().toString());
		assertEquals("{\"message\":\"maria: hello\",\"roomName\":\"Lamp\"}", push.getMessage());
		final ArrayList<String> kept = new ArrayList<String>();
		// Reads the server-side history to check that both messages were saved, listed by sender
		// id.
		QBChatService.getDialogMessages(room, new QBCustomObjectRequestBuilder(),
				new QBEntityCallbackImpl<ArrayList<QBChatHistoryMessage>>() {
					public void onSuccess(ArrayList<QBChatHistoryMessage> messages, Bundle args) {
						for (QBChatHistoryMessage m : messages)
							kept.add(m.getSenderId() + ":" + m.getBody());
					}
				});
		assertEquals(Arrays.asList("1:hello", "2:hi"), kept);

		// With the chat connection dropped the text stays for another try.
		service.login(null);
		EditText input = send(screen.get(), "bye").findViewById(R.id.message_input);
		assertEquals("bye", input.getText().toString());
		// The failed send adds no row.
		assertEquals(Arrays.asList("me:hello", "2:hi"), shown(list));
		service.login(Velsatia.getInstance().getQbUser());

		// After the screen is destroyed, a new message in the room must not be added to its list.
		screen.destroy();
		say(2, room, "still there?");
		assertEquals(Arrays.asList("me:hello", "2:hi"), shown(list));
	}

	@Test
	public void chatsTabsListRoomsAndTapJoinsWithHistory() throws Exception {
		// User 2 creates Bike with the app's user as occupant; the app's user creates Desk with
		// user 3.
		QBDialog selling = dialog(2, "Bike", 1);
		say(2, selling, "want it?");
		dialog(1, "Desk", 3);
		Host.start();
		Host.locate(Host.LAT, Host.LNG);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.tab_chats).performClick();
		run();
		Fragment chats = main.getSupportFragmentManager().findFragmentByTag("Chats");
		FragmentTabHost tabs = chats.getView().findViewById(android.R.id.tabhost);
		// Tab 1 lists rooms the app's user created; tab 0 lists rooms others created with them.
		tabs.setCurrentTab(1);
		run();
		ListView list = chats.getView().findViewById(android.R.id.list);
		assertTrue(shown(list).contains("Desk"));
		assertFalse(shown(list).contains("Bike"));
		tabs.setCurrentTab(0);
		run();
		list = chats.getView().findViewById(android.R.id.list);
		assertFalse(shown(list).contains("Desk"));

		// Tapping a row must store that exact dialog object in the application before the chat
		// starts.
		list.performItemClick(null, shown(list).indexOf("Bike"), 0);
		assertSame(selling, Velsatia.getInstance().getQbDialog());
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		run();
		// Joining loads the history, so the earlier message from user 2 shows.
		assertEquals(Arrays.asList("2:want it?"), shown((ListView) chat.findViewById(R.id.messages)));
	}

	@Test
	public void failedJoinIsRetriedUntilItSucceeds() throws Exception {
		// The dialog was never created on the server, so the first join fails.
		QBDialog unknown = new QBDialog();
		unknown.setName("Sofa");
		unknown.setType(QBDialogType.GROUP);
		Velsatia.getInstance().setQbDialog(unknown);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra(RoomChat.EXTRA_ROOM_ACTION, RoomChat.RoomAction.JOIN);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		// Runs a single round only: after the failed join, a retry must still be queued.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tasks.hasQueuedTasks());

		// Creating the dialog on the server lets the queued retry succeed.
		service.getGroupChatManager().createDialog(unknown);
		run();
		ListView list = send(chat, "hello").findViewById(R.id.messages);
		assertEquals(Arrays.asList("me:hello"), shown(list));
	}
}
