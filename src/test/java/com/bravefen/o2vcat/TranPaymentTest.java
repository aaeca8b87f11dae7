package com.bravefen.o2vcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.common.SettingPreference;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.o2vcat.database.SpcnDbTranUnit;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import stubs.device.DeviceHost;
import stubs.van.VanHost;

/**
 * Card payments, cash receipts, the day's list with its reprints and cancels, and the surtax and
 * service settings that feed the amounts: from the payment screens through o2vcat://tran, the IC
 * reader, the sign pad or the kiosk sign screen, the VAN host, back to the stored row and the
 * receipt. The IC reader (COM1), sign pad (COM2) and printer (COM4) are device stand-ins and the
 * VAN host its stand-in, all on loopback; MainActivity's start passes the reader's integrity check
 * and the download screen registers the merchants.
 */
@RunWith(RobolectricTestRunner.class)
public class TranPaymentTest {
    private static final String TERM1 = "1000000001", BIZ1 = "1234567890";
    private static final String TERM2 = "1000000002", BIZ2 = "2345678901";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DeviceHost> devices = new ArrayList<>();
    private VanHost van;
    private DeviceHost ic, pad;
    private Activity tran;

    @Before
    public void setUp() throws Exception {
        AppHost.freshStart();
        van = new VanHost(0);
        van.start();
        SpcnIni.write("CONFIG", "REAL_SERVER_PORT", String.valueOf(van.getPort()));
        ic = device(DeviceHost.Kind.IC_READER, "IC_READER");
        pad = device(DeviceHost.Kind.SIGN_PAD, "SIGNPAD");
        device(DeviceHost.Kind.PRINTER, "PRINTER");
        SpcnIni.write("CONFIG", "SIGNPAD_TYPE", "2");
        new SettingPreference(app).setIS_TRAN_MENU_USE(true);

        // The start checks the reader's integrity: payments are refused until it passed.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.runUntil(() -> GlobalVariable.mSettingPreference.getIS_IC_READER_INTEGRITY());
        tran = AppHost.open(main, R.id.rl_title_tran_btn_layout);
    }

    @After
    public void tearDown() throws Exception {
        for (DeviceHost d : devices) {
            d.close();
        }
        van.close();
    }

    @Test
    public void cardPaymentWithAddedServiceAndTaxIsSignedOnThePadStoredListedReprintedAndCancelled() {
        // Surtax 10 % added; service typed on the payment screen and added.
        Activity settings = AppHost.open(tran, R.id.rl_tran_setting_layout);
        Activity tax = AppHost.open(settings, R.id.rl_tran_tax_setting_layout);
        tax.findViewById(R.id.ll_tax_rate_layout).performClick();
        AppHost.edit("10");
        tax.findViewById(R.id.ll_is_include_layout).performClick();
        AppHost.pick(1);
        assertEquals("10 % 별도", AppHost.text(tax, R.id.tv_tax_rate_value) + " " + AppHost.text(tax, R.id.tv_is_include_value));
        Activity service = AppHost.open(settings, R.id.rl_tran_service_setting_layout);
        service.findViewById(R.id.ll_use_service_layout).performClick();
        service.findViewById(R.id.ll_service_type_layout).performClick();
        AppHost.pick(1);
        service.findViewById(R.id.ll_is_include_layout).performClick();
        AppHost.pick(1);
        assertEquals("금액입력 별도", AppHost.text(service, R.id.tv_service_type_value) + " " + AppHost.text(service, R.id.tv_is_include_value));

        // Two merchants; the second is chosen from the list. 3 months, 50,000 won + 2,500 service.
        download(TERM1, BIZ1);
        download(TERM2, BIZ2);
        Activity card = AppHost.open(tran, R.id.rl_tran_card_layout);
        card.findViewById(R.id.rl_term_id_layout).performClick();
        AppHost.pick(1);
        assertEquals(TERM2, AppHost.text(card, R.id.tv_term_id));
        ((Spinner) card.findViewById(R.id.sp_installment)).setSelection(3);
        ((EditText) card.findViewById(R.id.et_amount)).setText("50000");
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_service_layout).getVisibility());
        ((EditText) card.findViewById(R.id.et_service)).setText("2,500");
        card.findViewById(R.id.rl_btn_ok).performClick();
        String request = requestOf(card);
        run(card);

        // Tax on the 50,000 without the service: 57,500 in all, above the 50,000 no-CVM limit, so
        // the card was read and the pad drew a signature before the approval.
        assertEquals("S0" + TERM2 + "03" + "000057500" + "000002500" + "000005000", request.substring(0, 41));
        assertTrue(ic.commands().contains("S5"));
        assertTrue(pad.commands().toString(), pad.commands().containsAll(List.of("A1", "A2")));
        SpcnDbTranUnit row = rows(0).get(0);
        assertEquals(List.of("S0", TERM2, BIZ2, "03", "57500", "2500", "5000", "0", request), List.of(row.getROW_TRAN_TYPE(),
                row.getROW_TRAN_TERMINAL_ID(), row.getROW_TRAN_BIZ_NUM(), row.getROW_TRAN_INSTALLMENT(), row.getROW_TRAN_AMOUNT(),
                row.getROW_TRAN_SERVICE(), row.getROW_TRAN_TAX(), row.getROW_TRAN_IS_CANCEL(), row.getROW_TRAN_AUTH_REQ_MSG()));
        assertEquals("SA" + TERM2 + "0000", row.getROW_TRAN_AUTH_RECV_MSG().substring(0, 16));
        assertTrue(row.getROW_TRAN_SIGN().length() > 0);
        assertReceipt();

        // The card screen's list shows the day's credit rows and the receipt again.
        Activity list = AppHost.open(card, R.id.rl_btn_cancel_list);
        String shown = AppHost.screen(list);
        assertTrue(shown, shown.contains("신용\n3 개월\n카드번호\n" + row.getROW_TRAN_CARD_NUM() + "\n승인번호\n"
                + row.getROW_TRAN_AUTH_NUM() + "\n57,500 원\n영수증\n취소"));
        button(list, 0, R.id.rl_btn_receipt_layout).performClick();
        assertReceipt();

        // Cancel (S1), signed on the kiosk screen this time.
        SpcnIni.write("CONFIG", "SIGNPAD_TYPE", "1");
        button(list, 0, R.id.rl_btn_cancel_layout).performClick();
        assertTrue(AppHost.dialog(), AppHost.dialog().startsWith("신용취소\n해당 거래를 취소하시겠습니까?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        String cancel = requestOf(list);
        run(list);
        assertEquals("S1" + TERM2 + "03" + "000057500" + "000002500" + "000005000" + row.getROW_TRAN_AUTH_NUM(),
                cancel.substring(0, 41 + row.getROW_TRAN_AUTH_NUM().length()));
        SpcnDbTranUnit cancelled = SpcnDbCommand.SelectTranData(row.getROW_TRAN_ID());
        assertEquals(List.of("S1", "1", cancel), List.of(cancelled.getROW_TRAN_TYPE(), cancelled.getROW_TRAN_IS_CANCEL(),
                cancelled.getROW_TRAN_CANCEL_REQ_MSG()));
        assertEquals("SB" + TERM2 + "0000", cancelled.getROW_TRAN_CANCEL_RECV_MSG().substring(0, 16));
        assertTrue(cancelled.getROW_TRAN_CANCEL_SIGN().length() > 0);
        assertReceipt();
        assertTrue(AppHost.screen(list), AppHost.screen(list).contains("신용(취소)\n3 개월"));
    }

    @Test
    public void cashReceiptsWithIncludedServiceAndTaxAreKeyedStoredAndTheSelfIssuedOneIsCancelled() {
        // Service 10 % of the amount and surtax 10 %, both included.
        Activity settings = AppHost.open(tran, R.id.rl_tran_setting_layout);
        Activity tax = AppHost.open(settings, R.id.rl_tran_tax_setting_layout);
        tax.findViewById(R.id.ll_is_include_layout).performClick();
        AppHost.pick(0);
        Activity service = AppHost.open(settings, R.id.rl_tran_service_setting_layout);
        service.findViewById(R.id.ll_use_service_layout).performClick();
        service.findViewById(R.id.ll_service_rate_layout).performClick();
        AppHost.edit("10");
        service.findViewById(R.id.ll_is_include_layout).performClick();
        AppHost.pick(0);
        assertEquals("비율적용 10 % 포함", AppHost.text(service, R.id.tv_service_type_value) + " "
                + AppHost.text(service, R.id.tv_service_rate_value) + " " + AppHost.text(service, R.id.tv_is_include_value));

        // Personal (소득공제) with the card read on the reader (its encrypted block's KSN checked)
        // and with the number the POS passes, business (지출증빙) keyed on the pad, self-issued
        // (자진발급) with the fixed number.
        GlobalVariable.mSettingPreference.setAUTO_KEYDOWNLOAD_USE(true);
        download(TERM1, BIZ1);
        Activity cash = AppHost.open(tran, R.id.rl_tran_cash_layout);
        String[] requests = new String[4];
        String[][] receipts = {{"0", "3", ""}, {"0", "2", "01012345678"}, {"1", "1", ""}, {"2", "3", ""}};
        for (int i = 0; i < 4; i++) {
            ((Spinner) cash.findViewById(R.id.sp_cash_tran_type)).setSelection(Integer.parseInt(receipts[i][0]));
            ((Spinner) cash.findViewById(R.id.sp_keyin_type)).setSelection(Integer.parseInt(receipts[i][1]));
            ((EditText) cash.findViewById(R.id.et_keyin_info)).setText(receipts[i][2]);
            ((EditText) cash.findViewById(R.id.et_amount)).setText("11000");
            cash.findViewById(R.id.rl_btn_ok).performClick();
            requests[i] = requestOf(cash);
            run(cash);
            assertReceipt();
        }
        // 1,100 service inside the 11,000; surtax taken out of the 9,900 left: 900.
        assertEquals("C0" + TERM1 + "00" + "000011000" + "000001100" + "000000900", requests[1].substring(0, 41));
        assertEquals("I", requests[1].substring(127, 128));
        assertEquals("01012345678", requests[1].substring(192).trim());
        assertTrue(pad.commands().contains("A3"));                  // the business number keyed
        assertTrue(ic.commands().contains("U7"));                   // each number encrypted on the reader

        List<SpcnDbTranUnit> stored = rows(2);
        assertEquals(4, stored.size());
        for (int i = 0; i < 4; i++) {
            SpcnDbTranUnit row = stored.get(3 - i);
            assertEquals(List.of("C0", TERM1, "0" + receipts[i][0], "11000", "1100", "900", "0", requests[i]), List.of(row.getROW_TRAN_TYPE(),
                    row.getROW_TRAN_TERMINAL_ID(), row.getROW_TRAN_INSTALLMENT(), row.getROW_TRAN_AMOUNT(),
                    row.getROW_TRAN_SERVICE(), row.getROW_TRAN_TAX(), row.getROW_TRAN_IS_CANCEL(), row.getROW_TRAN_AUTH_REQ_MSG()));
            assertEquals("CA" + TERM1 + "0000", row.getROW_TRAN_AUTH_RECV_MSG().substring(0, 16));
        }
        assertTrue(stored.get(2).getROW_TRAN_CARD_NUM().startsWith("010123"));
        assertTrue(stored.get(1).getROW_TRAN_CARD_NUM().startsWith(DeviceHost.CARD_NO.substring(0, 6)));
        assertTrue(stored.get(0).getROW_TRAN_CARD_NUM().startsWith("010000"));
        assertTrue(stored.get(3).getROW_TRAN_CARD_NUM().startsWith(DeviceHost.CARD_NO.substring(0, 6)));

        // The cash screen's list; the self-issued receipt (newest, first) is cancelled (C1).
        Activity list = AppHost.open(cash, R.id.rl_btn_cancel_list);
        assertEquals(4, ((ListView) list.findViewById(R.id.list_view)).getAdapter().getCount());
        assertTrue(AppHost.screen(list).contains("현금\n자진발급\n카드번호\n" + stored.get(0).getROW_TRAN_CARD_NUM()));
        button(list, 0, R.id.rl_btn_cancel_layout).performClick();
        assertTrue(AppHost.dialog(), AppHost.dialog().startsWith("현금취소\n해당 거래를 취소하시겠습니까?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        String cancel = requestOf(list);
        run(list);
        SpcnDbTranUnit self = stored.get(0);
        assertEquals("C1" + TERM1 + "02" + "000011000" + "000001100" + "000000900" + self.getROW_TRAN_AUTH_NUM(),
                cancel.substring(0, 41 + self.getROW_TRAN_AUTH_NUM().length()));
        SpcnDbTranUnit cancelled = SpcnDbCommand.SelectTranData(self.getROW_TRAN_ID());
        assertEquals(List.of("C1", "1", cancel), List.of(cancelled.getROW_TRAN_TYPE(), cancelled.getROW_TRAN_IS_CANCEL(),
                cancelled.getROW_TRAN_CANCEL_REQ_MSG()));
        assertEquals("CB" + TERM1 + "0000", cancelled.getROW_TRAN_CANCEL_RECV_MSG().substring(0, 16));
        assertFalse(self.getROW_TRAN_AUTH_NUM().equals(cancelled.getROW_TRAN_AUTH_NUM()));
        assertReceipt();
        assertTrue(AppHost.screen(list), AppHost.screen(list).contains("현금(취소)\n자진발급"));
    }

    @Test
    public void theDaysListPagesPastTwentyRowsFiltersByTypeMovesByDayAndReprints() {
        String today = CommonUtil.getToDay2().substring(2);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        String yesterday = new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(cal.getTime());
        for (int i = 0; i < 22; i++) {
            store("S0", today + String.format("%04d", 1000 + i), "00", String.valueOf(1000 + i));
        }
        for (int i = 0; i < 3; i++) {
            store("C0", today + String.format("%04d", 900 + i), "01", String.valueOf(500 + i));
        }
        store("S0", yesterday + "1200", "02", "777");

        Activity list = AppHost.open(tran, R.id.rl_tran_cancellist_layout);
        ListView view = list.findViewById(R.id.list_view);
        assertEquals(20, view.getAdapter().getCount());
        // Scrolling to the last row fetches the next page.
        view.setSelection(19);
        AppHost.wait(0);
        assertEquals(25, view.getAdapter().getCount());
        assertEquals("500", ((SpcnDbTranUnit) view.getAdapter().getItem(24)).getROW_TRAN_AMOUNT());

        ((Spinner) list.findViewById(R.id.sp_tran_type)).setSelection(2);
        AppHost.wait(0);
        assertEquals(3, view.getAdapter().getCount());
        assertTrue(AppHost.screen(list).contains("현금\n지출증빙"));
        ((Spinner) list.findViewById(R.id.sp_tran_type)).setSelection(0);
        AppHost.wait(0);

        // The arrows move a day (reprinting there); the calendar's OK with no day picked is today.
        list.findViewById(R.id.rl_date_back).performClick();
        AppHost.wait(0);
        String shown = AppHost.screen(list);
        assertTrue(shown, shown.contains(CommonUtil.getDateType2("20" + yesterday) + "\n다음\n12:00\n신용\n2 개월"));
        assertEquals(1, view.getAdapter().getCount());
        button(list, 0, R.id.rl_btn_receipt_layout).performClick();
        assertReceipt();
        list.findViewById(R.id.rl_date_back).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_tran_cancel_list_empty_layout).getVisibility());
        list.findViewById(R.id.rl_date_next).performClick();
        list.findViewById(R.id.rl_date_next).performClick();
        AppHost.wait(0);
        assertEquals(20, view.getAdapter().getCount());
        list.findViewById(R.id.rl_date_back).performClick();
        list.findViewById(R.id.rl_date).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        AppHost.wait(0);
        assertEquals(CommonUtil.getDateType2(CommonUtil.getToDay2()), AppHost.text(list, R.id.tv_date));
        assertEquals(20, view.getAdapter().getCount());
    }

    @Test
    public void theNoCvmLimitDecidesTheSignatureAndRefusedOrUncheckedPaymentsAreNotStored() throws Exception {
        download(TERM1, BIZ1);
        Activity card = AppHost.open(tran, R.id.rl_tran_card_layout);
        // An empty IC timeout: the reader waits the default 30 seconds.
        SpcnIni.write("CONFIG", "IC_TIMEOUT", "");

        // At the 50,000 limit no signature is taken; with "전체 무서명" (no limit) none above it.
        for (int noCvm : new int[] {5, 0}) {
            GlobalVariable.mSettingPreference.setNoCvm(noCvm);
            ((EditText) card.findViewById(R.id.et_amount)).setText(noCvm == 5 ? "50000" : "80000");
            card.findViewById(R.id.rl_btn_ok).performClick();
            run(card);
            assertEquals("", rows(1).get(0).getROW_TRAN_SIGN());
        }
        assertEquals(List.of("80000", "50000"), List.of(rows(1).get(0).getROW_TRAN_AMOUNT(), rows(1).get(1).getROW_TRAN_AMOUNT()));
        assertFalse(pad.commands().toString(), pad.commands().contains("A1"));

        // An empty amount goes out as 0: the VAN host refuses it and nothing is stored.
        ((EditText) card.findViewById(R.id.et_amount)).setText("");
        card.findViewById(R.id.rl_btn_ok).performClick();
        run(card);
        assertTrue(AppHost.dialog(), AppHost.dialog().startsWith("서버거절\n금액오류"));
        assertEquals(2, rows(0).size());

        // The VAN host does not answer: the error is shown and nothing is stored.
        van.close();
        card.findViewById(R.id.rl_btn_ok).performClick();
        run(card);
        assertTrue(AppHost.dialog(), AppHost.dialog().contains("오류 코드 : -"));
        assertEquals(2, rows(0).size());

        // Until the reader's integrity check passes, neither screen asks for a payment.
        GlobalVariable.mSettingPreference.setIS_IC_READER_INTEGRITY(false);
        Activity cash = AppHost.open(tran, R.id.rl_tran_cash_layout);
        for (Activity screen : new Activity[] {card, cash}) {
            Intent before = shadowOf(screen).peekNextStartedActivity();
            ((EditText) screen.findViewById(R.id.et_amount)).setText("1000");
            screen.findViewById(R.id.rl_btn_ok).performClick();
            assertTrue(AppHost.dialog(), AppHost.dialog().contains("무결성검사"));
            assertSame(before, shadowOf(screen).peekNextStartedActivity());
        }
    }

    // ---- the chain --------------------------------------------------------------------------------

    /**
     * Plays Android for a screen's o2vcat://tran request: SpcnVirtualMainActivity starts the job,
     * which reads the card or the number, has a signature drawn when it starts the sign screen and
     * asks the VAN host; each result goes back up the chain.
     */
    private static void run(Activity screen) {
        Activity vcat = AppHost.startNext(screen);
        Activity job = AppHost.startNext(vcat);
        AppHost.runUntil(() -> job.isFinishing() || AppHost.signStarted(job));
        if (!job.isFinishing()) {
            AppHost.sign(job);
            AppHost.runUntil(job::isFinishing);
        }
        AppHost.returnResult(vcat, job);
        AppHost.returnResult(screen, vcat);
    }

    /** Registers a merchant on the download screen of the payment menu. */
    private void download(String termId, String bizNum) {
        Activity screen = AppHost.open(tran, R.id.rl_tran_download_layout);
        ((EditText) screen.findViewById(R.id.et_term_id)).setText(termId);
        ((EditText) screen.findViewById(R.id.et_biz_num)).setText(bizNum);
        screen.findViewById(R.id.rl_btn_download).performClick();
        Activity vcat = AppHost.startNext(screen);
        Activity job = AppHost.startNext(vcat);
        AppHost.runUntil(job::isFinishing);
        AppHost.returnResult(vcat, job);
        AppHost.returnResult(screen, vcat);
    }

    /**
     * The receipt dialog shown last is open (its labels; its values and print data rest on the
     * strings left blank in CommonReceiptDialog), then closed.
     */
    private static void assertReceipt() {
        assertTrue(AppHost.dialog(), AppHost.dialog().contains("승인번호") && AppHost.dialog().contains("출력"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
        AppHost.wait(0);
    }

    /** A stored approval of TERM1 at yyMMddHHmm. */
    private static void store(String type, String date, String installment, String amount) {
        SpcnDbTranUnit unit = new SpcnDbTranUnit();
        unit.setAllData(type, TERM1, BIZ1, "", "", "", "", date, "12345678", "941012******9012", "03", "", "", "", "",
                "", installment, "", amount, "0", "0", "", "", "", "0", "", "", "");
        SpcnDbCommand.InsertTranData(unit);
    }

    /** The req_msg of the o2vcat://tran request the screen made last. */
    private static String requestOf(Activity screen) {
        return shadowOf(screen).peekNextStartedActivity().getData().getQueryParameter("req_msg");
    }

    /** A button of row {@code position} of the cancel list. */
    private static View button(Activity list, int position, int id) {
        ListView view = list.findViewById(R.id.list_view);
        return view.getAdapter().getView(position, null, view).findViewById(id);
    }

    /** Today's rows of a type (0 all, 1 card, 2 cash), newest first. */
    private static List<SpcnDbTranUnit> rows(int type) {
        return SpcnDbCommand.SelectTranData(type, CommonUtil.getToDay2().substring(2), 0);
    }

    private DeviceHost device(DeviceHost.Kind kind, String iniName) throws Exception {
        DeviceHost d = AppHost.connect(kind, iniName);
        devices.add(d);
        return d;
    }
}
