/*
 * Lets the user mark up a saved screenshot with coloured strokes, add a comment and optional
 * email, and send it all as a bug report through the Instabug singleton. onCreate wires the views,
 * loads the screenshot from the file path passed in the launching intent, and tints the bottom
 * bars from the current action bar theme. The message composer and the colour picker are two
 * sliding layers, and opening one closes the other. The done menu item or the keyboard's done
 * action runs validation and then sends the annotated view as a bitmap. The screenshot file is
 * deleted when the activity is destroyed, whether or not a report was sent.
 */
package com.instabug.wrapper.impl.v10;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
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

public class InstabugAnnotationActivity extends ActionBarActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Shows the loaded screenshot and takes the drawing; sendBugReport renders this view to the
     * bitmap that is sent.
     */
    AnnotationView mAnnotationView;
    EditText mUserText;
    EditText mUserEmail;
    View mBrushStroke;
    View mEmailSeparator;
    FrameLayout mAnnotationViewContainer;
    FrameLayout mBlueButton, mRedButton, mGreenButton, mOrangeButton, mYellowButton, mGrayButton;
    FrameLayout mOpenColorSelector;
    ImageButton mOpenMessageComposer, mClearAnnotations;
    SlidingLayer mColorsSlidingLayer, mComposerSlidingLayer;
    LinearLayout mOptionsHolder, mColorSelectorContainer;
    ProgressBar mProgressIndicator;
    ImageView mBrushIcon;
    /**
     * Screenshot file path from the intent extra; read in onCreate and passed to the delete task
     * in onDestroy, so it may still be null there.
     */
    private String path;
    boolean keyboardOpened = false;

    Drawable actionBarBackground;
    private Drawable actionBarSplitBackground;
    /**
     * Tint for the done icon and the toolbar icons, taken from the action bar title colour; 0
     * means no title view was found.
     */
    private int doneButtonColor;
    int defaultDoneColor;

    /**
     * Maps resource names to ids at run time; created first in onCreate, because every view lookup
     * and the menu code depend on it.
     */
    InstabugIdentifierResolver idResolver;


    /**
     * The two layers are kept mutually exclusive: the colour layer is closed before the composer
     * is toggled, so both never cover the screen at once.
     */
    public void onOpenComposerLayer() {
        if (mColorsSlidingLayer.isOpened()) {
            mColorsSlidingLayer.closeLayer(true);
        }
        mComposerSlidingLayer.toggle(true);
    }

    public void onOpenColorsLayer() {
        if (mComposerSlidingLayer.isOpened()) {
            mComposerSlidingLayer.closeLayer(true);
        }
        mColorsSlidingLayer.toggle(true);
    }

    public void changeColor(Button b) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(idResolver.getIdentifier("annotation_activity_menu", "menu"), menu);
        // The same name-based id is compared again in onOptionsItemSelected to recognise a tap on
        // this item.
        MenuItem doneItem = menu.findItem(idResolver.getIdentifier("menu_annotation_done", "id"));

        // With no title colour (0) the icon keeps its default look instead of being filtered with
        // a transparent colour.
        if (doneItem != null && doneButtonColor != 0) {
            Drawable doneDrawable = getResources().getDrawable(idResolver.getIdentifier("ic_action_bug", "drawable"));
            doneDrawable.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
            doneItem.setIcon(doneDrawable);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The up button leaves without sending; the screenshot is still removed by onDestroy.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else if (item.getItemId() == idResolver.getIdentifier("menu_annotation_done", "id")) {
            sendBugReport();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The checks run in a fixed order, comment before email, so the user sees one error at a time
     * and the layer holding the bad field is opened and focused.
     */
    private void sendBugReport() {
        // A comment of only spaces counts as empty because it is trimmed before the check.
        if (Instabug.getInstance().isCommentRequired()
                && mUserText.getText().toString().trim().isEmpty()) {
            if (!mComposerSlidingLayer.isOpened()) {
                mComposerSlidingLayer.openLayer(true);
            }
            Toast t = Toast.makeText(InstabugAnnotationActivity.this,
                    Instabug.getInstance().getCommentRequiredError(),
                    Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            mUserText.requestFocus();
        } else if (Instabug.getInstance().isEmailRequired() && !Patterns.EMAIL_ADDRESS.matcher(mUserEmail.getText().toString()).matches()) {
            if (!mComposerSlidingLayer.isOpened()) {
                mComposerSlidingLayer.openLayer(true);
            }
            Toast t = Toast.makeText(InstabugAnnotationActivity.this,
                    Instabug.getInstance().getIncorrectEmailError(),
                    Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            mUserEmail.requestFocus();
        } else {
            // The dialog is neither indeterminate-free nor cancelable, so the user cannot leave
            // while the report is being sent.
            final ProgressDialog dialog = ProgressDialog.show(InstabugAnnotationActivity.this, null, Instabug.getInstance().getPleaseWaitMessage(), false, false);
            Bitmap bitmap = Instabug.getInstance().viewToBitmap(mAnnotationView);

            // The email is sent only when the field is enabled; otherwise an empty string goes in
            // its place even if the hidden field holds text.
            Instabug.getInstance().reportBug(bitmap, mUserText.getText().toString(), Instabug.getInstance().isEmailEnabled() ? mUserEmail.getText().toString() : "", new Instabug.OnSendBugReportListener() {
                @Override
                public void onBugReportSent(boolean success, String message) {
                    dialog.dismiss();
                    finish();
                }
            });
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        idResolver = new InstabugIdentifierResolver(this);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(Instabug.getInstance().getAnnotationActivityTitle());
        // The orientation is locked before the layout is set, so the current rotation is kept for
        // the whole annotation session.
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
        // When email is disabled the field and its separator are removed from the layout rather
        // than just hidden.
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

        // Must run after all findViewById calls, since it tints the brush icon and the two buttons
        // and sets the bar backgrounds on views fetched above.
        applyStyle();

        mUserEmail.setOnEditorActionListener(this);
        mUserText.setOnEditorActionListener(this);

        // A default email is filled in trimmed, and only when something is left after trimming; an
        // email the user typed is not kept across launches here.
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

        // Starts the stroke preview in blue, matching the fallback colour used by onClick.
        mBrushStroke.setBackgroundColor(getResources().getColor(idResolver.getIdentifier("ig_blue", "color")));

        mOpenMessageComposer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOpenComposerLayer();
            }
        });

        mComposerSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                // Opening the composer puts focus on the email field first and toggles the soft
                // keyboard; closing toggles it back.
                keyboardOpened = false;
                mUserEmail.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(mUserText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }

            @Override
            public void onClose() {
                keyboardOpened = false;
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }

            @Override
            public void onOpened() {

            }

            @Override
            public void onClosed() {

            }
        });

        mBlueButton.setOnClickListener(this);
        mRedButton.setOnClickListener(this);
        mGreenButton.setOnClickListener(this);
        mOrangeButton.setOnClickListener(this);
        mYellowButton.setOnClickListener(this);
        mGrayButton.setOnClickListener(this);

        LoadScreenshotTask task = new LoadScreenshotTask() {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                mAnnotationView.setImageBitmap(bitmap);
                mAnnotationView.setVisibility(View.VISIBLE);
                mProgressIndicator.setVisibility(View.GONE);
                // The width is applied in a posted runnable so it runs after the view has been
                // laid out with the new bitmap and its measured width is set.
                mAnnotationView.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = mAnnotationViewContainer.getLayoutParams();
                        // The container is shrunk to the image view's width, so the frame fits the
                        // screenshot instead of the full screen width.
                        params.width = mAnnotationView.getMeasuredWidth();
                        mAnnotationViewContainer.setLayoutParams(params);
                    }
                });
            }
        };

        path = getIntent().getExtras().getString("SNAPSHOT_FILE_PATH");
        // With no path nothing is loaded, and the progress spinner stays visible while the
        // annotation view stays as the layout left it.
        if (path != null)
            task.execute(path);

        SharedPreferences prefs = InstabugPreferences.getPrefs(this);
        // The flag defaults to true, so the tutorial shows on the very first launch; it is written
        // with commit before showing, so it appears only once.
        if (prefs.getBoolean(InstabugPreferences.IB_KEY_FIRST_RUN, true)) {
            prefs.edit().putBoolean(InstabugPreferences.IB_KEY_FIRST_RUN, false).commit();
            Instabug.getInstance().showAnimatedTutorial(this);
        }

    }

    private void applyStyle() {
        TypedValue outValue = new TypedValue();
        // Resolves the theme's action bar style to a resource id, whose background attributes are
        // then read below.
        getTheme().resolveAttribute(android.R.attr.actionBarStyle, outValue, true);

// get action bar attrs array
        TypedArray styleArr = getTheme().
                obtainStyledAttributes(outValue.resourceId, new int[]{
                        android.R.attr.background,
                        android.R.attr.backgroundSplit

                });
        // Indexes 0 and 1 follow the order of the attribute array passed above.
        actionBarBackground = styleArr.getDrawable(0);
        actionBarSplitBackground = styleArr.getDrawable(1);
        // setBackground exists only from Jelly Bean on, so older versions use the deprecated
        // setBackgroundDrawable with the same drawable choice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBottomBarBackgroundGB();
        } else {
            setBottomBarBackground();
        }
        // The typed array is recycled only after both drawables have been read and applied.
        styleArr.recycle();
        // Looks the platform title view up by name in the android package, since there is no
        // compile-time id to use here.
        int actionBarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView title = (TextView) findViewById(actionBarTitleId);
        // AppCompat's bar (and API 10) has no such view; 0 then leaves the icons untinted.
        doneButtonColor = title == null ? 0 : title.getCurrentTextColor();
        mBrushIcon.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
        mOpenMessageComposer.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
        mClearAnnotations.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBottomBarBackground() {
        // The split background is preferred; when the theme has none, the main action bar
        // background is used for both bottom bars.
        mOptionsHolder.setBackground(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
        mColorSelectorContainer.setBackground(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
    }

    private void setBottomBarBackgroundGB() {
        mOptionsHolder.setBackgroundDrawable(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
        mColorSelectorContainer.setBackgroundDrawable(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
    }


    /**
     * Handles the six colour swatches; the colour layer is toggled first, so picking a colour also
     * slides the picker away.
     */
    @Override
    public void onClick(View view) {
        mColorsSlidingLayer.toggle(true);
        // Blue is the fallback, so a view that matches no swatch still leaves the stroke preview
        // blue.
        int colorId = idResolver.getIdentifier("ig_blue", "color");
        if (view.equals(mBlueButton)) {
            // Each branch passes the colour's resource id, not a resolved colour value, and keeps
            // the same id for the stroke preview below.
            mAnnotationView.changeColor(idResolver.getIdentifier("ig_blue", "color"));
            colorId = idResolver.getIdentifier("ig_blue", "color");
        } else if (view.equals(mRedButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier("ig_red", "color"));
            colorId = idResolver.getIdentifier("ig_red", "color");
        } else if (view.equals(mGreenButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier("ig_green", "color"));
            colorId = idResolver.getIdentifier("ig_green", "color");
        } else if (view.equals(mGrayButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier("ig_gray", "color"));
            colorId = idResolver.getIdentifier("ig_gray", "color");
        } else if (view.equals(mYellowButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier("ig_yellow", "color"));
            colorId = idResolver.getIdentifier("ig_yellow", "color");
        } else if (view.equals(mOrangeButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier("ig_orange", "color"));
            colorId = idResolver.getIdentifier("ig_orange", "color");
        }

        // The preview bar is updated to the chosen colour, for example red after a tap on the red
        // swatch.
        mBrushStroke.setBackgroundColor(getResources().getColor(colorId));

    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        try {
            // A back key event arriving through the editor resets the keyboard flag.
            if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK)
                keyboardOpened = false;

            // The done action on either the comment or the email field sends the report, so
            // validation runs from the keyboard as well as from the menu.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendBugReport();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returning false leaves the event unconsumed, so the system's default handling for the
        // action still runs.
        return false;
    }

    @Override
    protected void onDestroy() {
        // The screenshot file is removed on every destroy, whether the report was sent, the user
        // went back, or the activity was closed some other way.
        DeleteScreenshotTask task = new DeleteScreenshotTask();
        task.execute(path);
        super.onDestroy();
    }

    /*
     * Locks the orientation of the activity so that the screen
     * does not change its orientation when the device rotates
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void lockOrientation() {
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Before Froyo the display rotation is not read, so only the plain landscape or
                // portrait value is requested.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                }
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                // In landscape, rotation 0 or 90 keeps normal landscape; 180 or 270 maps to
                // reverse landscape, for example a device turned 270 degrees is locked upside down
                // relative to 90.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                }
                int rotation2 = getWindowManager().getDefaultDisplay().getRotation();
                // In portrait, rotation 0 or 270 keeps normal portrait, and any other rotation
                // such as 180 maps to reverse portrait.
                if (rotation2 == Surface.ROTATION_0 || rotation2 == Surface.ROTATION_270) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            // Square or undefined orientations request nothing, so the activity still rotates
            // freely.
            default:
                break;
        }
    }
}
