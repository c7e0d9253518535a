/*
 * Shows a screenshot, lets the user draw on it in a chosen color, and sends it with a comment and
 * an optional email as a bug report through the Instabug singleton. onCreate locks the
 * orientation, inflates the layout and finds its views through idResolver, wires the listeners,
 * and loads the screenshot from the intent's file path in the background. applyStyle copies the
 * action bar's background and title color onto the bottom bars and icons. The colors layer and the
 * composer layer are kept from being open together. sendBugReport validates the input, turns the
 * annotated view into a bitmap and finishes when the report callback fires; onDestroy starts
 * deleting the screenshot file.
 */
package com.instabug.wrapper.impl.v14;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.instabug.library.Instabug;
import com.instabug.library.db.AsyncTasks.DeleteScreenshotTask;
import com.instabug.library.db.AsyncTasks.LoadScreenshotTask;
import com.instabug.library.pref.InstabugPreferences;
import com.instabug.library.util.InstabugIdentifierResolver;
import com.instabug.library.view.AnnotationView;
import com.instabug.library.view.SlidingLayer;

/**
 * View fields are filled once by findViewById in onCreate and then read by the listeners and
 * callbacks, so none of them may be used before onCreate has run.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class InstabugAnnotationActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

    ProgressBar mProgressIndicator;
    AnnotationView mAnnotationView;
    ImageButton mClearAnnotations;
    SlidingLayer mColorsSlidingLayer;
    SlidingLayer mComposerSlidingLayer;
    ImageButton mOpenMessageComposer;
    EditText mUserEmail;
    EditText mUserText;
    LinearLayout mColorSelectorContainer;
    ImageView mBrushIcon;
    View mBrushStroke;
    View mEmailSeparator;
    /**
     * Turns resource names into ids at runtime; every layout, id, color, menu and drawable lookup
     * in this activity goes through it.
     */
    InstabugIdentifierResolver idResolver;

    FrameLayout mOpenColorSelector;
    FrameLayout mBlueButton, mRedButton, mGreenButton, mYellowButton, mOrangeButton, mGrayButton;
    FrameLayout mAnnotationViewContainer;

    LinearLayout mOptionsHolder;
    /**
     * Filled in applyStyle from the theme's action bar style; it is used for the bottom bars when
     * the style has no split background.
     */
    Drawable actionBarBackground;
    private Drawable actionBarSplitBackground;
    /**
     * Screenshot file path from the SNAPSHOT_FILE_PATH extra; the same path is handed to the load
     * task in onCreate and the delete task in onDestroy.
     */
    private String path;
    int defaultDoneColor;
    boolean keyboardOpened = false;

    /**
     * Title text color of the action bar, captured in applyStyle; zero leaves the done menu icon
     * untinted.
     */
    private int doneButtonColor;

    /**
     * Closing the colors layer first means at most one layer is shown; toggle lets a second tap
     * close the composer again.
     */
    public void onOpenComposerLayer() {
        if (mColorsSlidingLayer.isOpened()) {
            mColorsSlidingLayer.closeLayer(true);
        }
        mComposerSlidingLayer.toggle(true);
    }

    /**
     * Mirror of onOpenComposerLayer: the composer is closed before the colors layer toggles.
     */
    public void onOpenColorsLayer() {
        if (mComposerSlidingLayer.isOpened()) {
            mComposerSlidingLayer.closeLayer(true);
        }
        mColorsSlidingLayer.toggle(true);
    }

    public void changeColor(Button button) {

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(idResolver.getIdentifier("annotation_activity_menu", "menu"), menu);

        MenuItem item = menu.findItem(idResolver.getIdentifier("menu_annotation_done", "id"));
        if (item != null) {
            // Relies on applyStyle having set doneButtonColor during onCreate, which runs before
            // the menu is created.
            if (doneButtonColor != 0) {
                Drawable icon = getResources().getDrawable(idResolver.getIdentifier("ic_action_bug", "drawable"));
                // SRC_ATOP paints the title color over the icon's pixels while keeping its
                // transparent areas, so the icon keeps its shape in the new color.
                icon.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);

                item.setIcon(icon);
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        // Up navigation just finishes without sending; onDestroy still deletes the screenshot.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == idResolver.getIdentifier("menu_annotation_done", "id")) {
            sendBugReport();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * validate user input and report the bug
     */
    private void sendBugReport() {
        // Checks run in order (comment, then email), and only the first failure is reported; a
        // comment of only spaces counts as empty because of trim.
        if (Instabug.getInstance().isCommentRequired() && mUserText.getText().toString().trim().isEmpty()) {
            // openLayer is used instead of toggle so an already open composer is not closed while
            // the user is told to fill it in.
            if (!mComposerSlidingLayer.isOpened()) {
                mComposerSlidingLayer.openLayer(true);
            }
            Toast t = Toast.makeText(this, Instabug.getInstance().getCommentRequiredError(), Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            mUserText.requestFocus();
        } else if (Instabug.getInstance().isEmailRequired() && !Patterns.EMAIL_ADDRESS.matcher(mUserEmail.getText().toString()).matches()) {
            if (!mComposerSlidingLayer.isOpened()) {
                mComposerSlidingLayer.openLayer(true);
            }

            Toast t = Toast.makeText(this, Instabug.getInstance().getIncorrectEmailError(), Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            mUserEmail.requestFocus();
        } else {

            // The last argument makes the dialog non-cancelable, so the user cannot dismiss it or
            // tap again until the report callback dismisses it.
            final ProgressDialog d = ProgressDialog.show(this, null, Instabug.getInstance().getPleaseWaitMessage(), false, false);

            // The bitmap is taken from the annotation view itself, so the drawn strokes are part
            // of the image.
            Bitmap snapshot = Instabug.getInstance().viewToBitmap(mAnnotationView);

            // The email text is sent only when email is enabled; otherwise an empty string goes
            // out even if the field holds a default address.
            Instabug.getInstance().reportBug(snapshot, mUserText.getText().toString(), Instabug.getInstance().isEmailEnabled() ? mUserEmail.getText().toString() : "", new Instabug.OnSendBugReportListener() {
                @Override
                public void onBugReportSent(boolean success, String message) {
                    // Dismisses and finishes whatever the outcome; the success flag and message
                    // are not looked at.
                    d.dismiss();
                    finish();
                }
            });
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be created before any lookup below and before the options menu is built.
        idResolver = new InstabugIdentifierResolver(this);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setTitle(Instabug.getInstance().getAnnotationActivityTitle());

        // Fixing the orientation keeps a rotation from recreating the activity, which would run
        // onCreate again and reload the screenshot and lose the drawn strokes.
        lockOrientation();

        setContentView(idResolver.getIdentifier("activity_instabug", "layout"));

        mAnnotationView = (AnnotationView) findViewById(idResolver.getIdentifier("annotation_view", "id"));


        mOptionsHolder = (LinearLayout) findViewById(idResolver.getIdentifier("options_holder", "id"));
        mColorsSlidingLayer = (SlidingLayer) findViewById(idResolver.getIdentifier("colors_sliding_layer", "id"));
        mComposerSlidingLayer = (SlidingLayer) findViewById(idResolver.getIdentifier("composer_sliding_layer", "id"));
        mBlueButton = (FrameLayout) findViewById(idResolver.getIdentifier("color_blue_button", "id"));
        mRedButton = (FrameLayout) findViewById(idResolver.getIdentifier("color_red_button", "id"));
        mGreenButton = (FrameLayout) findViewById(idResolver.getIdentifier("color_green_button", "id"));
        mYellowButton = (FrameLayout) findViewById(idResolver.getIdentifier("color_yellow_button", "id"));
        mOrangeButton = (FrameLayout) findViewById(idResolver.getIdentifier("color_orange_button", "id"));
        mGrayButton = (FrameLayout) findViewById(idResolver.getIdentifier("color_gray_button", "id"));
        mOpenColorSelector = (FrameLayout) findViewById(idResolver.getIdentifier("button_pick_color", "id"));
        mOpenMessageComposer = (ImageButton) findViewById(idResolver.getIdentifier("button_add_message", "id"));
        mClearAnnotations = (ImageButton) findViewById(idResolver.getIdentifier("button_clear_all", "id"));
        mProgressIndicator = (ProgressBar) findViewById(idResolver.getIdentifier("progress_spinner", "id"));
        mUserEmail = (EditText) findViewById(idResolver.getIdentifier("user_email", "id"));
        mEmailSeparator = findViewById(idResolver.getIdentifier("email_separator", "id"));

        // With email disabled, the field and its separator are both hidden; otherwise the field
        // gets the configured hint.
        if (!Instabug.getInstance().isEmailEnabled()) {
            mUserEmail.setVisibility(View.GONE);
            mEmailSeparator.setVisibility(View.GONE);
        } else {
            mUserEmail.setHint(Instabug.getInstance().getEmailHint());
        }

        mUserText = (EditText) findViewById(idResolver.getIdentifier("text_composer", "id"));

        mUserText.setHint(Instabug.getInstance().getCommentHint());

        mColorSelectorContainer = (LinearLayout) findViewById(idResolver.getIdentifier("color_selector_container", "id"));
        mBrushStroke = findViewById(idResolver.getIdentifier("brush_stroke", "id"));
        mBrushIcon = (ImageView) findViewById(idResolver.getIdentifier("brush_icon", "id"));

        mAnnotationViewContainer = (FrameLayout) findViewById(idResolver.getIdentifier("annotation_view_holder", "id"));

        // Must come after setContentView and after the bottom bar views and icons are found, since
        // applyStyle sets their backgrounds and tints.
        applyStyle();

        mUserEmail.setOnEditorActionListener(this);
        mUserText.setOnEditorActionListener(this);

        // A null or blank default leaves the field empty; a set one is prefilled without
        // surrounding spaces.
        if (Instabug.getInstance().getDefaultEmail() != null && Instabug.getInstance().getDefaultEmail().trim().length() > 0) {
            mUserEmail.setText(Instabug.getInstance().getDefaultEmail().trim());
        }

        mClearAnnotations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnnotationView.deleteAnnotations();
            }
        });

        mOpenColorSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOpenColorsLayer();
            }
        });

        // The stroke preview starts blue, the same color onClick falls back to.
        mBrushStroke.setBackgroundColor(getResources().getColor(idResolver.getIdentifier("ig_blue", "color")));
        mOpenMessageComposer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOpenComposerLayer();
            }
        });


        // Opening the composer moves focus to the email field and forces the soft keyboard;
        // closing toggles the keyboard again.
        mComposerSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                keyboardOpened = false;
                mUserEmail.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(mUserText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }

            @Override
            public void onClose() {
                keyboardOpened = false;
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }

            @Override
            public void onOpened() {

            }

            @Override
            public void onClosed() {

            }
        });

        // All six color buttons share the activity's onClick, which tells them apart by the view
        // passed in.
        mBlueButton.setOnClickListener(this);
        mRedButton.setOnClickListener(this);
        mGreenButton.setOnClickListener(this);
        mOrangeButton.setOnClickListener(this);
        mYellowButton.setOnClickListener(this);
        mGrayButton.setOnClickListener(this);

        // onPostExecute runs on the UI thread, so it can show the image and hide the spinner
        // directly.
        LoadScreenshotTask task = new LoadScreenshotTask() {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                mAnnotationView.setImageBitmap(bitmap);
                mAnnotationView.setVisibility(View.VISIBLE);
                mProgressIndicator.setVisibility(View.GONE);

                // Posting waits until the view has been laid out, so the measured width is set;
                // the container is then resized to the width of the image.
                mAnnotationView.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = mAnnotationViewContainer.getLayoutParams();
                        params.width = mAnnotationView.getMeasuredWidth();
                        mAnnotationViewContainer.setLayoutParams(params);

                    }
                });

            }
        };

        path = getIntent().getExtras().getString("SNAPSHOT_FILE_PATH");
        // Without a path no load starts, and the spinner stays shown.
        if (path != null) {
            task.execute(path);
        }

        SharedPreferences p = InstabugPreferences.getPrefs(this);

        // Run animated tutorial on first start
        if (p.getBoolean(InstabugPreferences.IB_KEY_FIRST_RUN, true)) {
            // The flag is written with commit before the tutorial starts, so the tutorial runs on
            // the first start only.
            p.edit().putBoolean(InstabugPreferences.IB_KEY_FIRST_RUN, false).commit();
            Instabug.getInstance().showAnimatedTutorial(this);
        }
    }

    private void applyStyle() {

        // Resolves the theme's action bar style to a resource id so its background and split
        // background can be read from it.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarStyle,
                outValue, true);

        TypedArray abStyle = getTheme().obtainStyledAttributes(outValue.resourceId, new int[]{android.R.attr.background, android.R.attr.backgroundSplit});
        actionBarBackground = abStyle.getDrawable(0);
        actionBarSplitBackground = abStyle.getDrawable(1);

        // setBackground exists only from Jelly Bean on; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBottomBarBackgroundGB();
        } else {
            setBottomBarBackground();
        }

        // The TypedArray is recycled only after both drawables have been read from it.
        abStyle.recycle();

        // Finds the platform's own action bar title view by name in the "android" package so the
        // icons can match its text color.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView abTitle = (TextView) findViewById(titleId);

        // Tint the done button and the bottom bar icons with the title text color
        doneButtonColor = abTitle.getCurrentTextColor();
        mBrushIcon.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
        mOpenMessageComposer.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
        mClearAnnotations.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBottomBarBackground() {
        // The split background is used when the theme has one; otherwise the main action bar
        // background is used.
        mOptionsHolder.setBackground(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
        mColorSelectorContainer.setBackground(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);

    }

    private void setBottomBarBackgroundGB() {
        mOptionsHolder.setBackgroundDrawable(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
        mColorSelectorContainer.setBackgroundDrawable(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);

    }


    @Override
    public void onClick(View view) {
        // Toggles the colors layer, which holds these buttons, so picking a color also closes it.
        mColorsSlidingLayer.toggle(true);
        // Holds a color resource id, not a color value; if the view matches no button it stays
        // blue.
        int color = idResolver.getIdentifier("ig_blue", "color");

        if (view.equals(mBlueButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier("ig_blue", "color"));
            color = idResolver.getIdentifier("ig_blue", "color");
        } else if (view.equals(mRedButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier("ig_red", "color"));
            color = idResolver.getIdentifier("ig_red", "color");
        } else if (view.equals(mGreenButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier("ig_green", "color"));
            color = idResolver.getIdentifier("ig_green", "color");
        } else if (view.equals(mGrayButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier("ig_gray", "color"));
            color = idResolver.getIdentifier("ig_gray", "color");
        } else if (view.equals(mYellowButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier("ig_yellow", "color"));
            color = idResolver.getIdentifier("ig_yellow", "color");
        } else if (view.equals(mOrangeButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier("ig_orange", "color"));
            color = idResolver.getIdentifier("ig_orange", "color");
        }

        // getColor turns the chosen resource id into the color value shown in the brush preview.
        mBrushStroke.setBackgroundColor(getResources().getColor(color));

    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        try {

            // A back key event from the editor clears keyboardOpened.
            if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                keyboardOpened = false;
            }

            // The Done action from either field sends the report through the same validation as
            // the menu item; returning false lets the editor still do its default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                sendBugReport();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        // Deletion starts when the activity is destroyed, whether or not a report was sent.
        DeleteScreenshotTask task = new DeleteScreenshotTask();
        task.execute(path);
        super.onDestroy();
    }

    /**
     * Locks the exact current orientation, including reverse variants from the display rotation:
     * portrait with rotation 90 or 180 becomes reverse portrait, and landscape with rotation 180
     * or 270 becomes reverse landscape. Before Froyo the rotation is not read, so only plain
     * portrait or landscape is requested, and any other orientation value requests nothing.
     */
    private void lockOrientation() {
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                }
                break;
            }
        }
    }

}
