/*
 * Drives the settings screens that need no device, reaching them from MainActivity as a user does.
 * Each test checks its changes three ways: in the INI or the SettingPreference, on a freshly built
 * copy of the screen, and, where the setting acts elsewhere, on the main screen, the service's
 * restart alarm, a preview or the library's kiosk activities. Each test starts from
 * AppHost.freshStart with a new MainActivity in main. The kiosk test reads the library's answers
 * from lastResult. The helpers pick list rows, drive the AmbilWarna colour picker, read toggle
 * icons and background colours, and play the date dialog and document picker for log extraction.
 */
package com.bravefen.o2vcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.DesignPreviewDialog;
import com.bravefen.o2vcat.spcnvirtual.SpcnVirtualService;
import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.kiosk.Kiosk_Pin;
import com.bravefen.spcnandroidlib.kiosk.Kiosk_Sign;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The settings that need no device, reached from MainActivity as a user reaches them: general,
 * administrator (behind the password), design (messages, transaction dialog, PIN dialog), and the
 * kiosk sign/PIN/input screens. Each setting is changed on its screen, seen stored, and seen again
 * on a fresh screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    private Activity main;
    /**
     * The latest onEventResultData call, as eventId/returnValue/returnData. Each call overwrites
     * it, so it is read right after the action that produced it.
     */
    private String lastResult;

    @Before
    public void setUp() throws Exception {
        AppHost.freshStart();
        // Admin tap counting keeps its count in a static across tests.
        GlobalVariable.mAdminClickCount = 0;
        // Each test gets its own MainActivity, built after the reset and the counter clear.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void generalSettingsAreStoredShownAgainAndTheDayLogIsExtracted() throws Exception {
        // From the title bar's settings button to the menu, then to its general settings entry.
        Activity general = AppHost.open(AppHost.open(main, R.id.rl_title_setting_btn_layout), R.id.ll_general_setting_layout);
        assertEquals(SettingGeneralActivity.class, general.getClass());

        // A stop of the TCP service restarts it by alarm only when the link type is TCP/IP.
        GlobalVariable.mSettingPreference.setIsRunServer(true);
        AlarmManager alarms = main.getSystemService(AlarmManager.class);
        // The controller here only destroys the service. Only the alarm that destruction leaves,
        // or does not leave, is checked.
        Robolectric.buildService(SpcnVirtualService.class).destroy();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());      // URI scheme
        general.findViewById(R.id.rl_vcat_server_type_layout).performClick();
        pick(1);                                          // TCP/IP
        // Row 1 stores link type 1 and shows it as TCP/IP.
        assertEquals(1, GlobalVariable.mSettingPreference.getVCAT_SERVER_TYPE());
        assertEquals("TCP/IP", AppHost.text(general, R.id.tv_vcat_server_type_value));
        Robolectric.buildService(SpcnVirtualService.class).destroy();
        // After the same destroy, a restart alarm is now scheduled.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        general.findViewById(R.id.rl_no_cvm_layout).performClick();
        pick(2);                                          // R.array.no_cvm[2]
        // Each click on these rows flips the stored value. Here logging ends off (INI "0"), and
        // automatic key download ends on.
        general.findViewById(R.id.rl_log_use_layout).performClick();
        general.findViewById(R.id.rl_auto_keydownload_use).performClick();
        assertEquals(2, GlobalVariable.mSettingPreference.getNoCvm());
        assertEquals("0", SpcnIni.read("CONFIG", "LOG_USE"));
        assertFalse(GlobalVariable.mSettingPreference.getLOG_USE());
        assertTrue(GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE());

        Activity again = Robolectric.buildActivity(SettingGeneralActivity.class).setup().get();
        // The stored NoCvm 2 is shown as 2만원 on a screen that has just been built.
        assertEquals("2만원", AppHost.text(again, R.id.tv_no_cvm_value));
        assertEquals("TCP/IP", AppHost.text(again, R.id.tv_vcat_server_type_value));
        assertEquals(R.drawable.toggle_off, icon(again, R.id.iv_log_use_value));
        assertEquals(R.drawable.toggle_on, icon(again, R.id.iv_auto_keydownload_use));
        assertEquals(SpcnIni.read("CONFIG", "LOG_PATH"), AppHost.text(again, R.id.tv_log_path_value));

        again.findViewById(R.id.rl_log_use_layout).performClick();     // logging back on
        // A second click turns logging back on, which is the state in which the extract below is
        // made.
        assertEquals("1", SpcnIni.read("CONFIG", "LOG_USE"));
        assertEquals(R.drawable.toggle_on, icon(again, R.id.iv_log_use_value));
        // The app's log for the day must already hold the line written when the title's settings
        // button was clicked.
        assertExtractsTheDayLog(again, "Click Title Setting Button");
    }

    @Test
    public void administratorSettingsNeedThePasswordAndDriveTheMainScreen() throws Exception {
        // A wrong password is refused and opens nothing.
        main.findViewById(R.id.rl_app_logo).performLongClick();
        AppHost.edit("0000");
        assertEquals(main.getString(R.string.admin_password_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivity());

        // Five quick taps on the logo ask for it too; the right one opens the administrator screen.
        Dialog refused = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 4; i++) {
            main.findViewById(R.id.rl_app_logo).performClick();
        }
        assertTrue(refused == ShadowDialog.getLatestDialog());
        main.findViewById(R.id.rl_app_logo).performClick();
        assertTrue(refused != ShadowDialog.getLatestDialog());
        // The password from R.string.admin_password is accepted and starts
        // SettingAdministratorActivity.
        AppHost.edit(main.getString(R.string.admin_password));
        Activity admin = AppHost.startNext(main);
        assertEquals(SettingAdministratorActivity.class, admin.getClass());

        admin.findViewById(R.id.rl_van_server_type_layout).performClick();
        pick(1);                                          // TEST
        // A single click turns the transaction menu off.
        admin.findViewById(R.id.rl_is_tran_menu_use_layout).performClick();
        admin.findViewById(R.id.rl_test_term_id_layout).performClick();
        AppHost.edit("PCR0000009");
        admin.findViewById(R.id.rl_test_biz_num_layout).performClick();
        AppHost.edit("2208112345");
        // The server type goes to the INI, while the test terminal id and business number go to
        // the SettingPreference.
        assertEquals("TEST", SpcnIni.read("CONFIG", "SERVER_TYPE"));
        assertEquals("PCR0000009", GlobalVariable.mSettingPreference.getTEST_TERM_ID());
        assertEquals("2208112345", GlobalVariable.mSettingPreference.getTEST_BIZ_NUM());
        assertFalse(GlobalVariable.mSettingPreference.getIS_TRAN_MENU_USE());      // on by default

        Activity again = Robolectric.buildActivity(SettingAdministratorActivity.class).setup().get();
        assertEquals("TEST", AppHost.text(again, R.id.tv_van_server_type_value));
        assertEquals(R.drawable.toggle_off, icon(again, R.id.iv_is_tran_menu_use_value));
        assertEquals("PCR0000009", AppHost.text(again, R.id.tv_test_term_id_value));
        assertEquals("2208112345", AppHost.text(again, R.id.tv_test_biz_num_value));
        // Extraction from the administrator screen must find the line logged on entering it.
        assertExtractsTheDayLog(again, "Click Enter Administrator Setting");

        // Back on the main screen: the test server is flagged and the payment button is gone.
        admin.findViewById(R.id.rl_back_btn_layout).performClick();
        AppHost.returnResult(main, admin);
        // MainActivity picks up the settings made above: it tags the server as TEST and hides the
        // transaction button.
        assertEquals("[ 서버정보 : TEST ]", AppHost.text(main, R.id.tv_van_server_type));
        assertEquals(View.GONE, main.findViewById(R.id.rl_title_tran_btn_layout).getVisibility());
    }

    @Test
    public void designMessagesAreStoredInTheIniAndShownAgain() {
        Activity messages = AppHost.open(openDesign(), R.id.rl_message_setting_layout);
        messages.findViewById(R.id.rl_ic_tran_msg_layout).performClick();
        // Line breaks typed into a message are kept as they are in the INI and shown again on a
        // fresh screen.
        AppHost.edit("카드를\n꽂아주세요");
        messages.findViewById(R.id.rl_fallback_tran_msg_layout).performClick();
        AppHost.edit("MS카드를\n긁어주세요");
        assertEquals("카드를\n꽂아주세요", SpcnIni.read("CONFIG", "IC_MSG_CARD"));
        assertEquals("MS카드를\n긁어주세요", SpcnIni.read("CONFIG", "IC_MSG_FALLBACK"));

        Activity again = Robolectric.buildActivity(SettingDesignMessageActivity.class).setup().get();
        assertEquals("카드를\n꽂아주세요", AppHost.text(again, R.id.tv_ic_tran_msg_value));
        assertEquals("MS카드를\n긁어주세요", AppHost.text(again, R.id.tv_fallback_tran_msg_value));
    }

    @Test
    public void tranDialogDesignIsStoredPreviewedAndReset() {
        Activity screen = AppHost.open(openDesign(), R.id.rl_tran_dialog_setting_layout);
        assertEquals(SettingDesignTranDialogActivity.class, screen.getClass());
        screen.findViewById(R.id.rl_dialog_width_layout).performClick();
        // Width, height and font size are stored as the typed text.
        AppHost.edit("500");
        screen.findViewById(R.id.rl_dialog_height_layout).performClick();
        AppHost.edit("250");
        screen.findViewById(R.id.rl_dialog_font_size_layout).performClick();
        AppHost.edit("30");
        screen.findViewById(R.id.rl_dialog_background_color_layout).performClick();
        pickFullColourOfStoredHue();                      // white's hue 0 at full saturation: red
        screen.findViewById(R.id.rl_dialog_font_color_layout).performClick();
        pick(1);                                          // typed hex
        AppHost.edit("#00FF00");
        screen.findViewById(R.id.rl_dialog_font_color_layout).performClick();
        pick(1);
        AppHost.edit("#12345");                           // not a colour: not stored
        screen.findViewById(R.id.rl_dialog_background_color_layout).performClick();
        pick(1);
        AppHost.edit("red!");                             // not a colour: not stored
        // Both toggle rows go from off to on with one click each. The reset below turns the cancel
        // button off again.
        screen.findViewById(R.id.rl_dialog_use_cancel_button_layout).performClick();
        screen.findViewById(R.id.rl_dialog_use_remain_time_layout).performClick();
        // Background red from the picker and font green from the first hex entry: neither of the
        // two malformed entries replaced a stored colour.
        assertEquals("500", GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_WIDTH());
        assertEquals("#FF0000", GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_BG_COLOR());
        assertEquals("#00FF00", GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_COLOR());

        Activity again = Robolectric.buildActivity(SettingDesignTranDialogActivity.class).setup().get();
        assertEquals("500", AppHost.text(again, R.id.tv_dialog_width_value));
        assertEquals("250", AppHost.text(again, R.id.tv_dialog_height_value));
        assertEquals("30", AppHost.text(again, R.id.tv_dialog_font_size_value));
        assertEquals("#FF0000", AppHost.text(again, R.id.tv_dialog_background_color_value));
        // The swatch next to the value carries the stored colour as a ColorDrawable.
        assertEquals(Color.RED, background(again.findViewById(R.id.tv_dialog_background_color)));
        assertEquals("#00FF00", AppHost.text(again, R.id.tv_dialog_font_color_value));
        assertEquals(R.drawable.toggle_on, icon(again, R.id.iv_dialog_use_cancel_button));
        assertEquals(R.drawable.toggle_on, icon(again, R.id.iv_dialog_use_remain_time));

        // The preview draws the stored design; a tap on it closes it.
        again.findViewById(R.id.rl_dialog_preview_layout).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview instanceof DesignPreviewDialog);
        // The preview sizes its box in dp. At a density of 1.5, width 500 gives (int) 750 px,
        // height 250 gives 375 px, and text size 30 gives 45 px.
        float dp = again.getResources().getDisplayMetrics().density;
        View box = preview.findViewById(R.id.rl_dialog);
        assertEquals((int) (500 * dp), box.getLayoutParams().width);
        assertEquals((int) (250 * dp), box.getLayoutParams().height);
        assertEquals(Color.RED, background(box));
        TextView msg = preview.findViewById(R.id.tv_dialog_msg);
        assertEquals(30f * dp, msg.getTextSize(), 0.01f);
        assertEquals(Color.GREEN, msg.getCurrentTextColor());
        // With both toggles on, the preview shows the cancel button and the progress area.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.rl_progress).getVisibility());
        // A tap on the box dismisses the preview.
        box.performClick();
        assertFalse(preview.isShowing());

        // The reset asks for confirmation. Its OK restores width 400, a white background and the
        // cancel button off.
        again.findViewById(R.id.rl_dialog_setting_init_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals("400", AppHost.text(again, R.id.tv_dialog_width_value));
        assertEquals("#FFFFFF", GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_BG_COLOR());
        assertEquals(R.drawable.toggle_off, icon(again, R.id.iv_dialog_use_cancel_button));
    }

    @Test
    public void pinDialogDesignIsStoredAndItsPreviewIsTheKioskInput() {
        Activity screen = AppHost.open(openDesign(), R.id.rl_pin_dialog_setting_layout);
        assertEquals(SettingDesignPinDialogActivity.class, screen.getClass());
        screen.findViewById(R.id.rl_dialog_width_layout).performClick();
        AppHost.edit("480");
        screen.findViewById(R.id.rl_dialog_height_layout).performClick();
        AppHost.edit("640");
        screen.findViewById(R.id.rl_dialog_font_size_layout).performClick();
        AppHost.edit("24");
        screen.findViewById(R.id.rl_dialog_background_color_layout).performClick();
        pick(1);
        AppHost.edit("#112233");
        // The malformed #12345 that follows leaves #112233 stored.
        screen.findViewById(R.id.rl_dialog_background_color_layout).performClick();
        pick(1);
        AppHost.edit("#12345");                           // not a colour: not stored
        screen.findViewById(R.id.rl_dialog_font_color_layout).performClick();
        pickFullColourOfStoredHue();                      // black's hue 0 at full saturation: red
        // The PIN dialog design is stored in the INI's DESIGN section rather than in the
        // SettingPreference.
        assertEquals("480", SpcnIni.read("DESIGN", "PIN_DIALOG_WIDTH"));
        assertEquals("#112233", SpcnIni.read("DESIGN", "PIN_DIALOG_BG_COLOR"));

        Activity again = Robolectric.buildActivity(SettingDesignPinDialogActivity.class).setup().get();
        assertEquals("480", AppHost.text(again, R.id.tv_dialog_width_value));
        assertEquals("640", AppHost.text(again, R.id.tv_dialog_height_value));
        assertEquals("24", AppHost.text(again, R.id.tv_dialog_font_size_value));
        assertEquals("#112233", AppHost.text(again, R.id.tv_dialog_background_color_value));
        assertEquals("#FF0000", AppHost.text(again, R.id.tv_dialog_font_color_value));
        // The font colour is red from the picker, and its swatch shows it.
        assertEquals(Color.RED, background(again.findViewById(R.id.tv_dialog_font_color)));

        // The preview opens the library's kiosk input (SpcnKioskMsg) in the stored design.
        again.findViewById(R.id.rl_dialog_preview_layout).performClick();
        // The preview starts the library's Kiosk_Pin with the title 미리보기, in the stored colours
        // and font size.
        Activity input = AppHost.startNext(again);
        assertEquals(Kiosk_Pin.class, input.getClass());
        assertEquals("미리보기", AppHost.text(input, com.bravefen.spcnandroidlib.R.id.tv_title));
        // 0xFF112233 is the stored #112233 with full alpha.
        assertEquals(0xFF112233, background(input.findViewById(com.bravefen.spcnandroidlib.R.id.ll_kiosk_pin_main)));
        TextView title = input.findViewById(com.bravefen.spcnandroidlib.R.id.tv_title);
        assertEquals(Color.RED, title.getCurrentTextColor());
        // Dividing the text size by the density gives back 24, the stored font size.
        assertEquals(24f, title.getTextSize() / input.getResources().getDisplayMetrics().density, 0.01f);
        input.findViewById(com.bravefen.spcnandroidlib.R.id.btn_one).performClick();
        input.findViewById(com.bravefen.spcnandroidlib.R.id.btn_rearrange).performClick();   // "010"
        assertEquals("1010", AppHost.text(input, com.bravefen.spcnandroidlib.R.id.tv_input_text));
        input.findViewById(com.bravefen.spcnandroidlib.R.id.btn_cancel).performClick();
        // Cancel finishes the preview activity.
        assertTrue(input.isFinishing());

        again.findViewById(R.id.rl_dialog_setting_init_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The reset restores height 600, width 400 and a white background, and writes them to the
        // INI.
        assertEquals("600", AppHost.text(again, R.id.tv_dialog_height_value));
        assertEquals("#FFFFFF", SpcnIni.read("DESIGN", "PIN_DIALOG_BG_COLOR"));
        assertEquals("400", SpcnIni.read("DESIGN", "PIN_DIALOG_WIDTH"));
    }

    @Test
    public void kioskSignAndPinScreensAnswerThroughTheLibrary() throws Exception {
        // Keeps every result in lastResult and ignores progress messages.
        SpcnConstants.SpcnEventListener listener = new SpcnConstants.SpcnEventListener() {
            @Override
            public void onEventResultData(int eventId, int returnValue, Object returnData) {
                lastResult = eventId + "/" + returnValue + "/" + returnData;
            }

            @Override
            public void onEventProgressMsg(String msg) {
            }
        };

        // Sign: a stroke, then the screen accepts it by itself a second later.
        GlobalVariable.mSpcnLib.SpcnKioskSign(main, listener);
        Activity sign = AppHost.startNext(main);
        assertEquals(Kiosk_Sign.class, sign.getClass());
        View pad = sign.findViewById(com.bravefen.spcnandroidlib.R.id.sv_signview);
        // The stroke goes down, then moves, then lifts, at fractions of the pad's laid-out size:
        // 20%/30%, then 50%/70%, then 80%/40%.
        long t = SystemClock.uptimeMillis();
        int w = pad.getWidth(), h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.3f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.7f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w * 0.8f, h * 0.4f, 0));
        // A second of main-looper time passes, and by then the sign screen has finished on its
        // own.
        AppHost.wait(1000);
        assertTrue(sign.isFinishing());
        // The limit of 3 keeps any slash in the data inside r[2]. The answer is event 301, with
        // returnValue equal to the data's length, and that length is above zero.
        String[] r = lastResult.split("/", 3);
        assertEquals("301", r[0]);
        assertEquals(Integer.parseInt(r[1]), r[2].length());
        assertTrue(r[2].length() > 0);
        // The signature is also written to spcnsign.bmp in the app's files directory, and the file
        // is not empty.
        assertTrue(new File(main.getFilesDir(), "spcnsign.bmp").length() > 0);

        // PIN: the keypad is shuffled; the block that comes back decrypts to the digits pressed.
        String pan = "1234567890123456";
        // Asks for a 4-digit PIN. The PAN given here is the same one used later to decrypt the
        // block.
        GlobalVariable.mSpcnLib.SpcnKioskPin(main, listener, "비밀번호", "비밀번호를 입력하세요(4자리)", pan, 4);
        Activity pin = AppHost.startNext(main);
        assertEquals(Kiosk_Pin.class, pin.getClass());
        for (char digit : "2580".toCharArray()) {
            // Each key is found by the digit it shows, because its position on the keypad changes.
            AppHost.kioskKey(pin, String.valueOf(digit)).performClick();
        }
        pin.findViewById(com.bravefen.spcnandroidlib.R.id.btn_ok).performClick();
        r = lastResult.split("/", 3);
        assertEquals("303", r[0]);
        // The answer is event 303 with 16 bytes of data. Decrypting them with the same PAN must
        // give text that begins with the digits pressed, 2580.
        assertEquals("16", r[1]);
        byte[] plain = new byte[16];
        GlobalVariable.mSpcnLib.SpcnDecryptPinBlock(plain, r[2].getBytes(), pan.getBytes());
        assertTrue(new String(plain), new String(plain).startsWith("2580"));

        // Cancel answers -502.
        GlobalVariable.mSpcnLib.SpcnKioskPin(main, listener, "비밀번호", "", pan, 4);
        pin = AppHost.startNext(main);
        pin.findViewById(com.bravefen.spcnandroidlib.R.id.btn_cancel).performClick();
        // Cancel answers event 303 with -502 and empty data.
        assertEquals("303/-502/", lastResult);
    }

    /**
     * Picks today in the date dialog, then plays the system's document picker: the file the user
     * names is one this test owns; the screen writes the day's logs into it, the library's and the
     * app's, which holds appLine.
     */
    private void assertExtractsTheDayLog(Activity screen, String appLine) throws Exception {
        // The date dialog opens on today, and its OK is what starts the extraction.
        screen.findViewById(R.id.rl_log_extract_layout).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run what the OK click posted.
        AppHost.wait(0);
        String day = CommonUtil.getToDay2();
        File log = new File(SpcnIni.read("CONFIG", "LOG_PATH"), day + ".log");
        // The library's day log is read as EUC-KR and must not be empty. The app's log sits next
        // to it, named after G_LogFileName and the same day.
        String dayLog = new String(Files.readAllBytes(log.toPath()), "EUC-KR");
        assertTrue(dayLog.length() > 0);
        File appLogFile = new File(log.getParent(), GlobalVariable.G_LogFileName + "_" + day + ".log");
        String appLog = new String(Files.readAllBytes(appLogFile.toPath()), "EUC-KR");
        assertTrue(appLog.contains(appLine));

        // The screen asked the system to create a document titled <day>_o2vcat_log_extract.txt.
        Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals(day + "_o2vcat_log_extract.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        File named = new File(screen.getCacheDir(), "picked.txt");
        Uri uri = Uri.fromFile(named);
        // The document provider's stream for that Uri (closing a real ParcelFileDescriptor needs
        // java.io opened to Robolectric on this JDK).
        shadowOf(screen.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(named);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // The picked Uri comes back as the user's choice, and the screen writes the extract into
        // the registered stream.
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        // The extract is decoded as UTF-8 and compared as text with the two EUC-KR logs: it must
        // start with the library's log and hold the app's.
        String extract = new String(Files.readAllBytes(named.toPath()), StandardCharsets.UTF_8);
        assertTrue(extract.startsWith(dayLog));
        assertTrue(extract.contains(appLog));
    }

    /**
     * Opens the settings menu from the title button, then its design entry. Every design test
     * starts from here.
     */
    private Activity openDesign() {
        return AppHost.open(AppHost.open(main, R.id.rl_title_setting_btn_layout), R.id.ll_design_setting_layout);
    }

    /** Chooses a row of the open list dialog. */
    private static void pick(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // getView builds the row that a real tap would hand to the listener, and the position
        // doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Chooses "색상 선택" in the open list dialog, touches the top-right corner of the AmbilWarna
     * square (full saturation and brightness of the current hue) and presses OK.
     */
    private static void pickFullColourOfStoredHue() {
        pick(0);
        // Lets the colour picker lay out, so that its square has a measured width to touch.
        AppHost.wait(0);                                  // laid out
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        long t = SystemClock.uptimeMillis();
        // The x at the measured width and a y of 0 give the top-right corner. Only a DOWN event is
        // sent.
        square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, square.getMeasuredWidth(), 0, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(0);
    }

    private static int icon(Activity activity, int id) {
        // The resource id that the ImageView's drawable was created from, read through
        // Robolectric's shadow.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int background(View view) {
        // Works only on views whose background is a ColorDrawable; any other background makes the
        // cast throw.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
