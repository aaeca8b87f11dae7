/*
 * Lets the user view and edit five DESIGN options for the PIN dialog (width, height, background
 * color, font size and font color), read and written through SpcnIni. onCreate binds the rows and
 * then fills each value label. Tapping a size row opens a CommonEditDialog. Tapping a color row
 * opens a CommonListDialog that leads either to an AmbilWarnaDialog picker or to a hex text
 * editor. Each OK handler writes the new value and reloads only that option's label, so the screen
 * mirrors what SpcnIni.read returns. A reset row rewrites all five options to defaults, and a
 * preview row asks the shared GlobalVariable.mSpcnLib to show a sample kiosk message.
 */
package com.bravefen.o2vcat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.CommonAlertDialog;
import com.bravefen.o2vcat.dialog.CommonEditDialog;
import com.bravefen.o2vcat.dialog.CommonListDialog;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Registers itself as the click listener for the rows bound in initVariable, so a single onClick
 * dispatches every tap by view id.
 */
public class SettingDesignPinDialogActivity extends AppCompatActivity implements View.OnClickListener{
    private final String TAG = this.getClass().getSimpleName();

    private Context mContext = null;

    private RelativeLayout rl_back_layout;
    private RelativeLayout rl_dialog_width_layout;
    private TextView tv_dialog_width_value;
    private RelativeLayout rl_dialog_height_layout;
    private TextView tv_dialog_height_value;
    private RelativeLayout rl_dialog_background_color_layout;
    private TextView tv_dialog_background_color_value;
    private TextView tv_dialog_background_color;    //background color preview
    private RelativeLayout rl_dialog_font_size_layout;
    private TextView tv_dialog_font_size_value;
    private RelativeLayout rl_dialog_font_color_layout;
    private TextView tv_dialog_font_color_value;
    private TextView tv_dialog_font_color;          //font color preview
    private RelativeLayout rl_dialog_preview_layout;
    private RelativeLayout rl_dialog_setting_init_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_design_pin_dialog);

        mContext = this;

        // initVariable must run before loadOptionValue, because the load methods write into the
        // TextViews it looks up; in the reverse order they would find null fields.
        initVariable();
        loadOptionValue();
    }

    /**
     * Looks up every row and label in activity_setting_design_pin_dialog and makes this activity
     * the listener for the eight tappable rows; the value labels and color swatches get no
     * listener.
     */
    private void initVariable() {
        rl_back_layout = findViewById(R.id.rl_back_btn_layout);
        rl_dialog_width_layout = findViewById(R.id.rl_dialog_width_layout);
        tv_dialog_width_value = findViewById(R.id.tv_dialog_width_value);
        rl_dialog_height_layout = findViewById(R.id.rl_dialog_height_layout);
        tv_dialog_height_value = findViewById(R.id.tv_dialog_height_value);
        rl_dialog_background_color_layout = findViewById(R.id.rl_dialog_background_color_layout);
        tv_dialog_background_color_value = findViewById(R.id.tv_dialog_background_color_value);
        tv_dialog_background_color = findViewById(R.id.tv_dialog_background_color);
        rl_dialog_font_size_layout = findViewById(R.id.rl_dialog_font_size_layout);
        tv_dialog_font_size_value = findViewById(R.id.tv_dialog_font_size_value);
        rl_dialog_font_color_layout = findViewById(R.id.rl_dialog_font_color_layout);
        tv_dialog_font_color_value = findViewById(R.id.tv_dialog_font_color_value);
        tv_dialog_font_color = findViewById(R.id.tv_dialog_font_color);
        rl_dialog_preview_layout = findViewById(R.id.rl_dialog_preview_layout);
        rl_dialog_setting_init_layout = findViewById(R.id.rl_dialog_setting_init_layout);

        rl_back_layout.setOnClickListener(this);
        rl_dialog_width_layout.setOnClickListener(this);
        rl_dialog_height_layout.setOnClickListener(this);
        rl_dialog_background_color_layout.setOnClickListener(this);
        rl_dialog_font_size_layout.setOnClickListener(this);
        rl_dialog_font_color_layout.setOnClickListener(this);
        rl_dialog_preview_layout.setOnClickListener(this);
        rl_dialog_setting_init_layout.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Returns RESULT_OK with an Intent carrying an empty Bundle, so the caller learns only that
     * the screen closed, not what changed; the options were already written by the dialogs.
     */
    private void doFinish() {
        Bundle extras = new Bundle();
        Intent mIntent = new Intent();
        mIntent.putExtras(extras);

        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, so the caller receives RESULT_OK instead
        // of the canceled result an activity finished without setResult would report.
        doFinish();
        super.onBackPressed();
    }

    /**
     * listener
     */
    @Override
    public void onClick(View view) {
        // Each case id matches a row given this listener in initVariable; any other view falls to
        // default and is ignored.
        switch (view.getId()) {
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
            default:
                break;
        }
    }

    /**
     * Dialog width option 설정 Alert
     */
    private void showEditDialogWidth() {
        String title = getString(R.string.width_size);
        String option = "DESIGN";
        String optionCode = "PIN_DIALOG_WIDTH";
        // The stored value seeds the input. The number input type shapes the keyboard, but OK
        // writes the returned text as is, with no parsing in this method.
        String inputValue = SpcnIni.read(option, optionCode);

        Dialog dialog = new CommonEditDialog(mContext, title, inputValue, InputType.TYPE_CLASS_NUMBER,"") {
            @Override
            public void onOkButtonClick(String inputText) {
                SpcnIni.write(option, optionCode, inputText);

                // Reloading right after the write re-reads the option, so the label shows what
                // SpcnIni.read returns rather than the raw input text.
                loadDialogWidthValue();
            }

            @Override
            public void onCloseButtonClick() {
                // nothing todo..
            }
        };
        dialog.show();
    }

    /**
     * Dialog height option 설정 Alert
     */
    private void showEditDialogHeight() {
        String title = getString(R.string.height_size);
        String option = "DESIGN";
        String optionCode = "PIN_DIALOG_HEIGHT";
        // Same flow as the width editor, but under key PIN_DIALOG_HEIGHT.
        String inputValue = SpcnIni.read(option, optionCode);

        Dialog dialog = new CommonEditDialog(mContext, title, inputValue, InputType.TYPE_CLASS_NUMBER,"") {
            @Override
            public void onOkButtonClick(String inputText) {
                SpcnIni.write(option, optionCode, inputText);

                loadDialogHeightValue();
            }

            @Override
            public void onCloseButtonClick() {
                // nothing todo..
            }
        };
        dialog.show();
    }

    /**
     * Dialog background color option 설정 Alert
     */
    private void showEditDialogBackgroundColor() {
        String title = getString(R.string.background_color);

        // Item order in R.array.set_color matters: position 0 opens the color picker, and every
        // other position opens free-text hex entry.
        String[] itemArray = getResources().getStringArray(R.array.set_color);
        Dialog dialog = new CommonListDialog(mContext, title, itemArray) {
            @Override
            protected void onSelectedItem(int position) {
                String option = "DESIGN";
                String optionCode = "PIN_DIALOG_BG_COLOR";
                String inputValue = SpcnIni.read(option, optionCode);

                if(position == 0) {
                    // The picker is seeded with the parsed stored color, so it opens on the
                    // current setting.
                    int curColor = Color.parseColor(inputValue);
                    AmbilWarnaDialog dialog = new AmbilWarnaDialog(mContext, curColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onCancel(AmbilWarnaDialog dialog){}                    //Nothing todo~

                        @Override
                        public void onOk(AmbilWarnaDialog dialog, int color){
                            // The mask drops the alpha byte so only RGB is stored, and %06X pads
                            // to six upper-case hex digits: a picked 0xFF0A0B0C is stored as
                            // #0A0B0C, and 0xFF0000FF as #0000FF.
                            int mask = 0xFFFFFF;
                            SpcnIni.write(option, optionCode, String.format("#%06X", (mask & color)));

                            loadDialogBackgroundColorValue();
                        };
                    });
                    dialog.show();
                } else {
                    // Text that Color.parseColor rejects is not stored, because
                    // loadDialogBackgroundColorValue passes it to Color.parseColor; it must be in
                    // a form like #RRGGBB.
                    new CommonEditDialog(mContext, title, inputValue, InputType.TYPE_CLASS_TEXT,"ex) Black : #000000 / White : #FFFFFF") {
                        @Override
                        public void onOkButtonClick(String inputText) {
                            try {
                                Color.parseColor(inputText);
                            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                                // Returning here leaves both the stored value and the label
                                // unchanged.
                                return;
                            }
                            SpcnIni.write(option, optionCode, inputText);

                            loadDialogBackgroundColorValue();
                        }

                        @Override
                        public void onCloseButtonClick() {
                            // nothing todo..
                        }
                    }.show();
                }
            }

            @Override
            protected void onCancelled() {
                //Nothing todo~
            }
        };
        dialog.show();
    }

    /**
     * Dialog font size option 설정 Alert
     */
    private void showEditDialogFontSize() {
        String title = getString(R.string.font_size);
        String option = "DESIGN";
        String optionCode = "PIN_DIALOG_FONT_SIZE";
        // Same read, edit and reload flow as width, under key PIN_DIALOG_FONT_SIZE.
        String inputValue = SpcnIni.read(option, optionCode);

        Dialog dialog = new CommonEditDialog(mContext, title, inputValue, InputType.TYPE_CLASS_NUMBER,"") {
            @Override
            public void onOkButtonClick(String inputText) {
                SpcnIni.write(option, optionCode, inputText);

                loadDialogFontSizeValue();
            }

            @Override
            public void onCloseButtonClick() {
                // nothing todo..
            }
        };
        dialog.show();
    }

    /**
     * Dialog font color option 설정 Alert
     */
    private void showEditDialogFontColor() {
        String title = getString(R.string.font_color);

        String[] itemArray = getResources().getStringArray(R.array.set_color);
        Dialog dialog = new CommonListDialog(mContext, title, itemArray) {
            @Override
            protected void onSelectedItem(int position) {
                String option = "DESIGN";
                String optionCode = "PIN_DIALOG_FONT_COLOR";
                String inputValue = SpcnIni.read(option, optionCode);

                if(position == 0) {
                    // The picker starts from the current font color, parsed from its stored hex
                    // text.
                    int curColor = Color.parseColor(inputValue);
                    AmbilWarnaDialog dialog = new AmbilWarnaDialog(mContext, curColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onCancel(AmbilWarnaDialog dialog){}                    //Nothing todo~

                        @Override
                        public void onOk(AmbilWarnaDialog dialog, int color){
                            // Same masking as the background picker: 0xFF112233 is stored as
                            // #112233.
                            int mask = 0xFFFFFF;
                            SpcnIni.write(option, optionCode, String.format("#%06X", (mask & color)));

                            loadDialogFontColorValue();
                        };
                    });
                    dialog.show();
                } else {
                    // Stored only if Color.parseColor accepts it; loadDialogFontColorValue parses
                    // it with Color.parseColor.
                    new CommonEditDialog(mContext, title, inputValue, InputType.TYPE_CLASS_TEXT,"ex) Black : #000000 / White : #FFFFFF") {
                        @Override
                        public void onOkButtonClick(String inputText) {
                            try {
                                Color.parseColor(inputText);
                            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                                // Rejected text leaves the stored font color untouched.
                                return;
                            }
                            SpcnIni.write(option, optionCode, inputText);

                            loadDialogFontColorValue();
                        }

                        @Override
                        public void onCloseButtonClick() {
                            // nothing todo..
                        }
                    }.show();
                }
            }

            @Override
            protected void onCancelled() {
                //Nothing todo~
            }
        };
        dialog.show();
    }

    private void showPreviewDialog() {
        // Shows a sample message through the shared library with mSpcnListener, whose callbacks do
        // nothing, so the preview changes no setting.
        GlobalVariable.mSpcnLib.SpcnKioskMsg(mContext, mSpcnListener, "미리보기", "정보를 입력하세요.", 1, 13);
    }

    /**
     * 설정 기본값으로 초기화 Alert
     */
    private void showEditSettingInit() {
        String title = getString(R.string.setting_init);
        String message = getString(R.string.setting_init_msg);
        String buttonOk = getString(R.string.ok);
        String buttonCancel = getString(R.string.cancel);

        // The reset runs only inside onOkButtonClick.
        CommonAlertDialog commonAlertDialog = new CommonAlertDialog(mContext, title, message, buttonOk, buttonCancel) {
            @Override
            public void onOkButtonClick() {
                //설정 초기화 처리
                GlobalVariable.mSpcnLib.SpcnSetIni("DESIGN", "PIN_DIALOG_WIDTH", "400");
                // Defaults: width 400, height 600, white background, font size 20 and black font;
                // the color defaults use the #RRGGBB form that the load methods parse.
                GlobalVariable.mSpcnLib.SpcnSetIni("DESIGN", "PIN_DIALOG_HEIGHT", "600");
                GlobalVariable.mSpcnLib.SpcnSetIni("DESIGN", "PIN_DIALOG_BG_COLOR", "#FFFFFF");
                GlobalVariable.mSpcnLib.SpcnSetIni("DESIGN", "PIN_DIALOG_FONT_SIZE", "20");
                GlobalVariable.mSpcnLib.SpcnSetIni("DESIGN", "PIN_DIALOG_FONT_COLOR", "#000000");

                // One reload refreshes all five labels after the batch of writes.
                loadOptionValue();
            }
        };
        commonAlertDialog.show();
    }

    /**
     * Option value 값을 읽어서 전체 로드 처리
     */
    private void loadOptionValue() {
        // Each loader reads and shows a single option on its own, so their order does not matter.
        loadDialogWidthValue();
        loadDialogHeightValue();
        loadDialogBackgroundColorValue();
        loadDialogFontSizeValue();
        loadDialogFontColorValue();
    }

    /**
     * Option value 리로드
     */
    private void loadDialogWidthValue() {
        String option = "DESIGN";
        String optionCode = "PIN_DIALOG_WIDTH";
        String optionValue = SpcnIni.read(option, optionCode);
        // String.valueOf turns a null read into the text "null" rather than throwing.
        tv_dialog_width_value.setText(String.valueOf(optionValue));
    }

    /**
     * Option value 리로드
     */
    private void loadDialogHeightValue() {
        String option = "DESIGN";
        String optionCode = "PIN_DIALOG_HEIGHT";
        String optionValue = SpcnIni.read(option, optionCode);
        tv_dialog_height_value.setText(String.valueOf(optionValue));
    }

    /**
     * Option value 리로드
     */
    private void loadDialogBackgroundColorValue() {
        String option = "DESIGN";
        String optionCode = "PIN_DIALOG_BG_COLOR";
        String optionValue = SpcnIni.read(option, optionCode);
        tv_dialog_background_color_value.setText(optionValue);
        // Besides the hex text, the swatch is painted with the parsed color. Color.parseColor
        // throws on text it cannot read, which is why both color editors check the input before
        // writing it.
        tv_dialog_background_color.setBackgroundColor(Color.parseColor(optionValue));
    }

    /**
     * Option value 리로드
     */
    private void loadDialogFontSizeValue() {
        String option = "DESIGN";
        String optionCode = "PIN_DIALOG_FONT_SIZE";
        String optionValue = SpcnIni.read(option, optionCode);
        // Font size is only shown as text here; it is not applied to any view on this screen.
        tv_dialog_font_size_value.setText(String.valueOf(optionValue));
    }

    /**
     * Option value 리로드
     */
    private void loadDialogFontColorValue() {
        String option = "DESIGN";
        String optionCode = "PIN_DIALOG_FONT_COLOR";
        String optionValue = SpcnIni.read(option, optionCode);
        tv_dialog_font_color_value.setText(optionValue);
        // The font color is shown as the swatch's background, not as a text color, so it previews
        // the same way as the background color.
        tv_dialog_font_color.setBackgroundColor(Color.parseColor(optionValue));
    }

    /**
     * Event listener
     */
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
        @Override
        public void onEventResultData(int eventId, int returnValue, Object returnData) {
            //Nothing todo~
        }

        @Override
        public void onEventProgressMsg(String msg) {
            //Nothing todo~
        }
    };

}
