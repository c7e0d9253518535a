/*
 * Each time the fragment resumes, it asks QuickBlox for the user's group dialogs. It keeps only
 * those that listed accepts, filling the dialogs field and the shown names in step, so a list
 * position points at the same room in both. A tap stores the dialog in the singleton and opens
 * ChatActivity with a JOIN action. InterestedInFragment reverses listed to show the other half of
 * the rooms.
 */
package velsatia.buy.sell.mainactivity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;
import android.view.View;
import android.widget.ListView;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.model.QBDialog;
import com.quickblox.module.chat.model.QBDialogType;

import java.util.ArrayList;
import java.util.List;

import velsatia.buy.app.Velsatia;
import velsatia.buy.sell.ChatActivity;
import velsatia.buy.utils.quickblox.RoomChat;

/**
 * The user's chat rooms that others created, that is, buyers writing about the user's products. A
 * tap joins the room in ChatActivity.
 */
public class SellingToFragment extends ListFragment {

	/**
	 * Holds only the rooms that passed the filter, in the same order as the adapter's names.
	 */
	private final ArrayList<QBDialog> dialogs = new ArrayList<QBDialog>();

	/** Whether a room goes in this list, given the logged-in user's id. */
	protected boolean listed(QBDialog dialog, int userId) {
		// The dialog's user id is compared with the logged-in user's, and this list keeps rooms
		// where they differ.
		return dialog.getUserId() != userId;
	}

	@Override
	public void onResume() {
		super.onResume();
		final int userId = Velsatia.getInstance().getQbUser().getId();
		Velsatia.getInstance().getChatService();
		QBChatService.getChatDialogs(QBDialogType.GROUP, new QBCustomObjectRequestBuilder(),
				new QBEntityCallbackImpl<ArrayList<QBDialog>>() {
					@Override
					public void onSuccess(ArrayList<QBDialog> result, Bundle args) {
						// Cleared on every successful reply, so resuming again does not append the
						// same rooms twice.
						dialogs.clear();
						List<String> names = new ArrayList<String>();
						for (QBDialog dialog : result) {
							if (listed(dialog, userId)) {
								dialogs.add(dialog);
								names.add(dialog.getName());
							}
						}
						// The reply can arrive after the fragment is detached, when getActivity
						// has no activity to give. In that case the adapter is not set.
						if (isAdded())
							setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
					}
				});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Indexes the filtered list, which lines up with the names shown.
		QBDialog dialog = dialogs.get(position);
		Velsatia.getInstance().setQbDialog(dialog);
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtra(RoomChat.EXTRA_ROOM_ACTION, RoomChat.RoomAction.JOIN);
		intent.putExtra(RoomChat.EXTRA_ROOM_NAME, dialog.getName());
		startActivity(intent);
	}
}
