/*
 * Lets the user edit how the app's progress dialog looks (width, height, background color, font
 * size, font color and two on/off options) and saves each change straight into the shared
 * GlobalVariable.mSettingPreference. onCreate binds the views and makes this activity the click
 * listener for every row, then loadOptionValue copies every stored value onto the screen. A row
 * click opens a dialog whose OK callback writes the preference and then reloads just that row,
 * while the two toggles flip their flag and reload all rows. The activity keeps no copy of any
 * value, so the screen only mirrors the preference. Leaving through the back row or the back key
 * returns RESULT_OK with an empty extras bundle.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.common.SettingPreference;
import com.bravefen.o2vcat.dialog.CommonAlertDialog;
import com.bravefen.o2vcat.dialog.CommonEditDialog;
import com.bravefen.o2vcat.dialog.CommonListDialog;
import com.bravefen.o2vcat.dialog.DesignPreviewDialog;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Implementing View.OnClickListener lets one switch in onClick dispatch every row tap by view id.
 */
public class SettingDesignTranDialogActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Set to this in onCreate; every dialog and color picker below is built with it, so none of
     * them can be created before onCreate has run.
     */
    private Context mContext = null;

    private RelativeLayout rl_back_layout;

    /**
     * Each setting has a clickable row layout and a TextView showing its stored value as text. The
     * two color settings also have a swatch view (tv_dialog_background_color,
     * tv_dialog_font_color) whose background is painted with the parsed color.
     */
    private RelativeLayout rl_dialog_width_layout;
    private TextView tv_dialog_width_value;
    private RelativeLayout rl_dialog_height_layout;
    private TextView tv_dialog_height_value;
    private RelativeLayout rl_dialog_background_color_layout;
    private TextView tv_dialog_background_color_value;
    private TextView tv_dialog_background_color;
    private RelativeLayout rl_dialog_font_size_layout;
    private TextView tv_dialog_font_size_value;
    private RelativeLayout rl_dialog_font_color_layout;
    private RelativeLayout rl_dialog_setting_init_layout;
    private TextView tv_dialog_font_color_value;
    /**
     * Rows for the two boolean options; tapping one flips its flag, and the ImageView beside it
     * shows toggle_on or toggle_off.
     */
    private RelativeLayout rl_dialog_use_cancel_button_layout;
    private RelativeLayout rl_dialog_use_remain_time_layout;
    private ImageView iv_dialog_use_cancel_button;
    private ImageView iv_dialog_use_remain_time;
    private TextView tv_dialog_font_color;
    private RelativeLayout rl_dialog_preview_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_design_tran_dialog);

        mContext = this;

        // initVariable must run before loadOptionValue, because the load methods write into the
        // views it looks up; the other order would leave those fields null.
        initVariable();
        loadOptionValue();
    }

    /**
     * initialize variable
     */
    private void initVariable(){
        // Every lookup depends on setContentView having already installed the layout in onCreate;
        // otherwise findViewById finds nothing.
        rl_back_layout = (RelativeLayout) findViewById(R.id.rl_back_btn_layout);

        rl_dialog_width_layout = (RelativeLayout) findViewById(R.id.rl_dialog_width_layout);
        tv_dialog_width_value = (TextView) findViewById(R.id.tv_dialog_width_value);

        rl_dialog_height_layout = (RelativeLayout) findViewById(R.id.rl_dialog_height_layout);
        tv_dialog_height_value = (TextView) findViewById(R.id.tv_dialog_height_value);

        rl_dialog_background_color_layout = (RelativeLayout) findViewById(R.id.rl_dialog_background_color_layout);
        tv_dialog_background_color_value = (TextView) findViewById(R.id.tv_dialog_background_color_value);
        tv_dialog_background_color = (TextView) findViewById(R.id.tv_dialog_background_color);

        rl_dialog_font_size_layout = (RelativeLayout) findViewById(R.id.rl_dialog_font_size_layout);
        tv_dialog_font_size_value = (TextView) findViewById(R.id.tv_dialog_font_size_value);

        rl_dialog_font_color_layout = (RelativeLayout) findViewById(R.id.rl_dialog_font_color_layout);
        tv_dialog_font_color_value = (TextView) findViewById(R.id.tv_dialog_font_color_value);
        tv_dialog_font_color = (TextView) findViewById(R.id.tv_dialog_font_color);

        rl_dialog_preview_layout = (RelativeLayout) findViewById(R.id.rl_dialog_preview_layout);
        rl_dialog_setting_init_layout = (RelativeLayout) findViewById(R.id.rl_dialog_setting_init_layout);
        rl_dialog_use_cancel_button_layout = (RelativeLayout) findViewById(R.id.rl_dialog_use_cancel_button_layout);
        rl_dialog_use_remain_time_layout = (RelativeLayout) findViewById(R.id.rl_dialog_use_remain_time_layout);
        iv_dialog_use_cancel_button = (ImageView) findViewById(R.id.iv_dialog_use_cancel_button);
        iv_dialog_use_remain_time = (ImageView) findViewById(R.id.iv_dialog_use_remain_time);

        // All nine rows share this activity as listener, so a new row needs both a
        // setOnClickListener call here and a case in onClick.
        rl_back_layout.setOnClickListener(this);

        rl_dialog_width_layout.setOnClickListener(this);
        rl_dialog_height_layout.setOnClickListener(this);
        rl_dialog_background_color_layout.setOnClickListener(this);
        rl_dialog_font_size_layout.setOnClickListener(this);
        rl_dialog_font_color_layout.setOnClickListener(this);
        rl_dialog_preview_layout.setOnClickListener(this);
        rl_dialog_setting_init_layout.setOnClickListener(this);
        rl_dialog_use_cancel_button_layout.setOnClickListener(this);
        rl_dialog_use_remain_time_layout.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void doFinish(){
        // The Intent carries an empty Bundle, so the caller learns only that the screen closed
        // with RESULT_OK; every edit has already been written to the preference at OK time.
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set through doFinish before the default back handling runs, so a back
        // press also reports RESULT_OK.
        doFinish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id; an id not listed here falls through with no action.
        switch(v.getId()){
            case R.id.rl_back_btn_layout:
                doFinish();
                break;

            case R.id.rl_dialog_width_layout:
                showEditDialogWidth();
                break;
            case R.id.rl_dialog_height_layout:
                showEditDialogHeight();
                break;
            case R.id.rl_dialog_background_color_layout:
                showEditDialogBackgroundColor();
                break;
            case R.id.rl_dialog_font_size_layout:
                showEditDialogFontSize();
                break;
            case R.id.rl_dialog_font_color_layout:
                showEditDialogFontColor();
                break;
            case R.id.rl_dialog_preview_layout:
                showPreviewDialog();
                break;
            case R.id.rl_dialog_setting_init_layout:
                showEditSettingInit();
                break;
            case R.id.rl_dialog_use_cancel_button_layout:
                // The toggles reload every row through loadOptionValue rather than only their own
                // image, which also re-parses both stored colors.
                toggleDialogUseCancelButton();
                loadOptionValue();
                break;
            case R.id.rl_dialog_use_remain_time_layout:
                toggleDialogUseRemainTime();
                loadOptionValue();
                break;
        }
    }

    /**
     * Shows the edit dialog for the progress dialog width.
     */
    private void showEditDialogWidth() {
        String title = getString(R.string.width_size);
        // The current width becomes the starting text. OK stores the returned string as is, with
        // no check in this method, and refreshes only the width row.
        String value = String.valueOf(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_WIDTH());
        CommonEditDialog md = new CommonEditDialog(mContext, title, value, 2, "") {
            @Override
            public void onOkButtonClick(String string) {
                GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_WIDTH(string);

                loadDialogWidthValue();
            }

            @Override
            public void onCloseButtonClick() {

            }
        };
        // Show it
        md.show();
    }

    /**
     * Shows the edit dialog for the progress dialog height.
     */
    private void showEditDialogHeight() {
        String title = getString(R.string.height_size);
        // Same flow as the width editor, but on the height key. The typed string is stored
        // unchanged and only the height row is refreshed.
        String value = String.valueOf(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_HEIGHT());
        CommonEditDialog md = new CommonEditDialog(mContext, title, value, 2, "") {
            @Override
            public void onOkButtonClick(String string) {
                GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_HEIGHT(string);

                loadDialogHeightValue();
            }

            @Override
            public void onCloseButtonClick() {

            }
        };
        // Show it
        md.show();
    }

    /**
     * Lets the user pick the progress dialog background color,
     * either with the color picker (first item) or by typing it.
     */
    private void showEditDialogBackgroundColor() {
        final String title =  getString(R.string.background_color);
        // The item labels come from the set_color array, but only the index matters here: 0 opens
        // the picker and any other index opens typed input.
        String[] rgb = getResources().getStringArray(R.array.set_color);
        CommonListDialog ld = new CommonListDialog(mContext, title, rgb) {
            @Override
            protected void onCancelled() {

            }

            @Override
            protected void onSelectedItem(int position) {
                // The current color is read when an item is picked, not when the list opens, and
                // it seeds whichever editor follows.
                String value = GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_BG_COLOR();
                if(position == 0) {
                    // Color.parseColor throws IllegalArgumentException on a malformed string, so
                    // this relies on the stored value being parseable, which every write path in
                    // this class keeps.
                    int c = Color.parseColor(value);
                    AmbilWarnaDialog dialog = new AmbilWarnaDialog(SettingDesignTranDialogActivity.this.mContext, c, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onCancel(AmbilWarnaDialog dialog) {

                        }

                        @Override
                        public void onOk(AmbilWarnaDialog dialog, int color) {
                            // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six
                            // uppercase hex digits. For example, color 0xFF3366CC becomes
                            // "#3366CC" and 0xFF00000A becomes "#00000A", so the saved color
                            // always parses back as opaque.
                            String rgb = String.format("#%06X", (0xFFFFFF & color));
                            GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_BG_COLOR(rgb);

                            loadDialogBackgroundColorValue();
                        }
                    });
                    dialog.show();
                } else {
                    // The typed string is stored only if Color.parseColor accepts it, as it is
                    // parsed again when the swatch is refreshed.
                    CommonEditDialog md = new CommonEditDialog(SettingDesignTranDialogActivity.this.mContext, title, value, 1, "ex) Black : #000000 / White : #FFFFFF") {
                        @Override
                        public void onOkButtonClick(String string) {
                            try {
                                Color.parseColor(string);
                            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                                return;
                            }
                            GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_BG_COLOR(string);

                            loadDialogBackgroundColorValue();
                        }

                        @Override
                        public void onCloseButtonClick() {

                        }
                    };
                    // Show it
                    md.show();
                }
            }
        };
        // Show it
        ld.show();
    }

    /**
     * Shows the edit dialog for the progress dialog font size.
     */
    private void showEditDialogFontSize() {
        String title = getString(R.string.font_size);
        // Same flow as the width editor, but on the font size key. The string is stored as typed
        // and only the font size row is refreshed.
        String value = String.valueOf(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_SIZE());
        CommonEditDialog md = new CommonEditDialog(mContext, title, value, 2, "") {
            @Override
            public void onOkButtonClick(String string) {
                GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_FONT_SIZE(string);

                loadDialogFontSizeValue();
            }

            @Override
            public void onCloseButtonClick() {

            }
        };
        // Show it
        md.show();
    }

    /**
     * Lets the user pick the progress dialog font color,
     * either with the color picker (first item) or by typing it.
     */
    private void showEditDialogFontColor() {
        final String title =  getString(R.string.font_color);
        String[] rgb = getResources().getStringArray(R.array.set_color);
        CommonListDialog ld = new CommonListDialog(mContext, title, rgb) {
            @Override
            protected void onCancelled() {

            }

            @Override
            protected void onSelectedItem(int position) {
                String value = GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_COLOR();
                if(position == 0) {
                    // Same picker seeding as the background color, but on the font color key; the
                    // same rule applies that the stored value must parse.
                    int c = Color.parseColor(value);
                    AmbilWarnaDialog dialog = new AmbilWarnaDialog(SettingDesignTranDialogActivity.this.mContext, c, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onCancel(AmbilWarnaDialog dialog) {

                        }

                        @Override
                        public void onOk(AmbilWarnaDialog dialog, int color) {
                            // Same masking as the background color: alpha is dropped and the
                            // result is a six-digit #RRGGBB string, e.g. 0xFF112233 becomes
                            // "#112233".
                            String rgb = String.format("#%06X", (0xFFFFFF & color));
                            GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_FONT_COLOR(rgb);

                            loadDialogFontColorValue();
                        }
                    });

                    dialog.show();
                } else {
                    // The typed font color is stored only if Color.parseColor accepts it, as it
                    // is parsed again when the swatch is refreshed.
                    CommonEditDialog md = new CommonEditDialog(SettingDesignTranDialogActivity.this.mContext, title, value, 1, "ex) Black : #000000 / White : #FFFFFF") {
                        @Override
                        public void onOkButtonClick(String string) {
                            try {
                                Color.parseColor(string);
                            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                                return;
                            }
                            GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_FONT_COLOR(string);

                            loadDialogFontColorValue();
                        }

                        @Override
                        public void onCloseButtonClick() {

                        }
                    };
                    // Show it
                    md.show();
                }
            }
        };
        // Show it
        ld.show();
    }

    /**
     * Shows a preview of the progress dialog design.
     */
    private void showPreviewDialog() {
        // Only the context is passed; no values from this screen are handed to the preview here.
        DesignPreviewDialog dpd = new DesignPreviewDialog(mContext);

        // Show it
        dpd.show();
    }

    /**
     * Asks for confirmation, then resets the progress dialog design to its defaults.
     */
    private void showEditSettingInit() {
        String title = getString(R.string.setting_init);
        String msg = getString(R.string.setting_init_msg);
        String ok = getString(R.string.ok);
        String cancel = getString(R.string.cancel);
        // Only OK is overridden, so cancelling leaves every setting as it was.
        CommonAlertDialog md = new CommonAlertDialog(mContext, title, msg, ok, cancel) {
            @Override
            public void onOkButtonClick() {
                // Resets every setting on this screen to width 400, height 300, a white
                // background, font size 20 and a black font, with both toggles set to the
                // SettingPreference defaults. The colors are written as #RRGGBB strings so that
                // the swatches can parse them.
                GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_WIDTH("400");
                GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_HEIGHT("300");
                GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_BG_COLOR("#FFFFFF");
                GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_FONT_SIZE("20");
                GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_FONT_COLOR("#000000");
                GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_CANCEL_BUTTON_USE(SettingPreference.DEFAULT_VALUE_PROGRESS_DIALOG_CANCEL_BUTTON_USE);
                GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_REMAIN_TIME_USE(SettingPreference.DEFAULT_VALUE_PROGRESS_DIALOG_REMAIN_TIME_USE);

                // Every row changed, so the full reload is used instead of the per-row loaders.
                loadOptionValue();
            }
        };
        // Show it
        md.show();
    }

    /**
     * Copies every stored setting onto the screen. It only reads the preference and writes
     * nothing, so calling it again simply repaints the same values.
     */
    private void loadOptionValue(){
        loadDialogWidthValue();
        loadDialogHeightValue();
        loadDialogBackgroundColorValue();
        loadDialogFontSizeValue();
        loadDialogFontColorValue();

        loadDialogUseCancelButton();
        loadDialogUseRemainTime();
    }

    void toggleDialogUseCancelButton() {
        // Stores the negation of the current flag, so true becomes false and false becomes true.
        // The image is not touched here, so the caller must reload the view afterwards, as onClick
        // does.
        Boolean use = GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_CANCEL_BUTTON_USE();
        GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_CANCEL_BUTTON_USE(!use);
    }

    void toggleDialogUseRemainTime() {
        // Same flip as the cancel-button flag, applied to the remaining-time flag; the view is
        // again left for the caller to reload.
        Boolean use = GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_REMAIN_TIME_USE();
        GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_REMAIN_TIME_USE(!use);
    }

    /**
     * Maps a flag to a drawable: true shows toggle_on and false shows toggle_off. The Boolean
     * values from the loaders are unboxed into this boolean parameter.
     */
    void handleImageView(ImageView imageView, boolean toggle) {
        if(toggle) {
            imageView.setImageResource(R.drawable.toggle_on);
        } else {
            imageView.setImageResource(R.drawable.toggle_off);
        }
    }

    /**
     * Shows the cancel-button flag as it is stored now, so it reflects both toggles and resets.
     */
    private void loadDialogUseCancelButton(){
        Boolean use = GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_CANCEL_BUTTON_USE();
        handleImageView(iv_dialog_use_cancel_button, use);
    }

    private void loadDialogUseRemainTime(){
        Boolean use = GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_REMAIN_TIME_USE();
        handleImageView(iv_dialog_use_remain_time, use);
    }

    private void loadDialogWidthValue(){
        // The width is stored and shown as a string, exactly as typed or reset, with no number
        // formatting.
        String width = GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_WIDTH();
        tv_dialog_width_value.setText(width);
    }

    private void loadDialogHeightValue(){
        String height = GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_HEIGHT();
        tv_dialog_height_value.setText(height);
    }

    private void loadDialogBackgroundColorValue(){
        String background_color = GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_BG_COLOR();
        tv_dialog_background_color_value.setText(background_color);
        // The text and the swatch come from the same stored string, so they always match. An
        // unparseable string would throw here, which is why the color editors validate before
        // saving.
        tv_dialog_background_color.setBackgroundColor(Color.parseColor(background_color));
    }

    private void loadDialogFontSizeValue(){
        String font_size = GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_SIZE();
        // Like width and height, the font size appears exactly as stored, as a string.
        tv_dialog_font_size_value.setText(font_size);
    }

    private void loadDialogFontColorValue(){
        String font_color = GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_COLOR();
        tv_dialog_font_color_value.setText(font_color);
        // Paints the font color swatch from the same string shown as text. This depends, as with
        // the background, on every saved font color being accepted by Color.parseColor.
        tv_dialog_font_color.setBackgroundColor(Color.parseColor(font_color));
    }
}
