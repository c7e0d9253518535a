/*
 * Shows a borderless feedback composer whose comment and optional email fields are set up from the
 * Instabug singleton's settings. Pressing send checks the comment first and then the email format.
 * A failed check shows a centered toast and focuses the failing field. When both checks pass, the
 * dialog closes and hands the text and email to sendFeedback with a listener that does nothing.
 */
package com.instabug.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.instabug.library.Instabug;

public class InstabugFeedbackDialog extends Dialog {

	private EditText mUserEmail;
	private EditText mUserText;
	private TextView mSendFeedbackButton;
	private View mEmailSeparator;

	public InstabugFeedbackDialog(final Context context) {
		// The theme, layout and view ids are all resolved by name at run time in the context's
		// package; getIdentifier returns 0 for a name it cannot find.
		super(context, context.getResources().getIdentifier("InstabugBorderlessDialog", "style", context.getPackageName()));
		this.initDialog(context);
	}

	private void initDialog(final Context context) {

		// Must run before setContentView, because window features cannot be requested after
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Resources resources = context.getResources();
		setContentView(resources.getIdentifier("feedback_composer_dialog", "layout", context.getPackageName()));
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		mEmailSeparator = findViewById(resources.getIdentifier("email_separator", "id", context.getPackageName()));

		mUserEmail = (EditText) findViewById(resources.getIdentifier("user_email", "id", context.getPackageName()));

		if (!Instabug.getInstance().isEmailEnabled()) {
			mUserEmail.setVisibility(View.GONE);
			mEmailSeparator.setVisibility(View.GONE);
		} else {
			mUserEmail.setHint(Instabug.getInstance().getEmailHint());
			// The default email is prefilled, trimmed, only when it is non-null and not blank;
			// otherwise the field stays empty and shows its hint.
			if (Instabug.getInstance().getDefaultEmail() != null && Instabug.getInstance().getDefaultEmail().trim().length() > 0)
				mUserEmail.setText(Instabug.getInstance().getDefaultEmail().trim());
		}

		mUserText = (EditText) findViewById(resources.getIdentifier("text_composer", "id", context.getPackageName()));
		mUserText.setHint(Instabug.getInstance().getCommentHint());
		mSendFeedbackButton = (TextView) findViewById(resources.getIdentifier("send_message", "id", context.getPackageName()));
		mSendFeedbackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A comment of only whitespace counts as empty. The email check runs only once the
				// comment passes, so each press shows at most one toast.
				if (Instabug.getInstance().isCommentRequired() && mUserText.getText().toString().trim().isEmpty()) {
					
					Toast t = Toast.makeText(getContext(), Instabug.getInstance().getCommentRequiredError(), Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					mUserText.requestFocus();
					
				} else if (Instabug.getInstance().isEmailRequired() && !Patterns.EMAIL_ADDRESS.matcher(mUserEmail.getText().toString()).matches()) {
					
					// Reached when the untrimmed email text fails the address pattern, so
					// surrounding spaces also land here.
					Toast t = Toast.makeText(getContext(), Instabug.getInstance().getIncorrectEmailError(), Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					mUserEmail.requestFocus();
					
				} else {
					
					// The dialog closes before sending, and the comment and email are passed on
					// untrimmed.
					dismiss();
					Instabug.getInstance().sendFeedback(mUserText.getText().toString(), mUserEmail.getText().toString(), new Instabug.OnSendBugReportListener() {

						@Override
						public void onBugReportSent(boolean sent, String msg) {
						}
					});
					
				}
			}
		});
	}
}
