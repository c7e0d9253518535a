package velsatia.buy.sell.mainactivity.chat;

import com.quickblox.module.chat.model.QBDialog;

/** The chat rooms the user created about other sellers' products. */
public class InterestedInFragment extends SellingToFragment {

	@Override
	protected boolean listed(QBDialog dialog, int userId) {
		return dialog.getUserId() == userId;
	}
}
