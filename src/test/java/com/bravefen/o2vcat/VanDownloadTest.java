package com.bravefen.o2vcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.database.SpcnDbBizUnit;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.o2vcat.spcnvirtual.SpcnVirtualDoc;
import com.bravefen.o2vcat.spcnvirtual.SpcnVirtualMainActivity;
import com.bravefen.spcnandroidlib.SpcnLib;
import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.net.URLEncoder;

import stubs.van.VanHost;

/**
 * Merchant download (DN) against the VAN host stand-in and the native library stand-in: from the
 * download screen and from a POS app through o2vcat://tran, and the library's daily re-download.
 * The INI points the VAN address at the stand-in (CONFIG/REAL_SERVER_PORT).
 */
@RunWith(RobolectricTestRunner.class)
public class VanDownloadTest {
    private static final String TERM1 = "1000000001", BIZ1 = "1234567890";
    private static final String TERM2 = "1000000002", BIZ2 = "2345678901";
    /** The 40-byte address the stand-in sends. */
    private static final String ADDRESS = "서울 중구 스탠드인로 1 스탠드인빌딩 12층";

    private VanHost host;

    @Before
    public void setUp() throws Exception {
        AppHost.freshStart();
        // Port 0 is passed here, and the port actually used is read back with getPort only after
        // start, so the INI gets the port this host listens on.
        host = new VanHost(0);
        host.start();
        SpcnIni.write("CONFIG", "REAL_SERVER_PORT", String.valueOf(host.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        // Each test starts its own host in setUp, so this one is closed before the next test
        // creates another.
        host.close();
    }

    @Test
    public void downloadScreenStoresAndListsTwoMerchantsSetsDefaultAndDeletes() {
        Activity screen = openDownloadScreen();
        screen.findViewById(R.id.rl_help_btn_layout).performClick();
        // The help button's dialog text is read through AppHost.dialog, which the later failure
        // checks in this class also use.
        assertTrue(AppHost.dialog().contains("▶ 리더기 상호인증"));

        download(screen, TERM1, BIZ1);
        download(screen, TERM2, BIZ2);

        ListView list = screen.findViewById(R.id.biz_list);
        // Rows follow download order, so index 1 is the second download, TERM2.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(TERM2, ((TextView) row.findViewById(R.id.tv_term_id)).getText().toString());
        // The main merchant is the first one downloaded, and it also starts out as the default.
        SpcnDbBizUnit first = SpcnDbCommand.getMainBizData();
        assertEquals(TERM1, first.getROW_BIZ_TERM_ID());
        assertEquals(BIZ1, first.getROW_BIZ_NUM());
        assertEquals(ADDRESS, first.getROW_BIZ_ADDRESS());
        assertEquals(TERM1, SpcnDbCommand.getDefaultBizData().getROW_BIZ_TERM_ID());
        assertEquals(2, SpcnDbCommand.getBizDataCount());

        // The second row made the default, then deleted: the main one is the default again.
        list.performItemClick(null, 1, 0);
        // Each performItemClick opens a fresh dialog, so the latest dialog is taken again for each
        // action.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_set_default_biz).performClick();
        assertEquals(TERM2, SpcnDbCommand.getDefaultBizData().getROW_BIZ_TERM_ID());
        list.performItemClick(null, 1, 0);
        View delete = ShadowDialog.getLatestDialog().findViewById(R.id.rl_btn_delete);
        // The delete button shows only for a row that is not the main merchant, so the second row
        // must be used here.
        assertEquals(View.VISIBLE, delete.getVisibility());   // not the main one
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(1, SpcnDbCommand.getBizDataCount());
        // Deleting the merchant also clears its POS_<terminal> INI section, so the INFO key now
        // reads as empty.
        assertEquals("", SpcnIni.read("POS_" + TERM2, "INFO"));
        assertEquals(TERM1, SpcnDbCommand.getDefaultBizData().getROW_BIZ_TERM_ID());
    }

    @Test
    public void noMerchantIsStoredForAnEmptyTerminalARefusalOrAHostThatDoesNotAnswer() throws Exception {
        Activity screen = openDownloadScreen();

        // Robolectric peeks the most recently started intent, so the same reference after the
        // click proves the click started no activity.
        Intent lastStarted = shadowOf(screen).peekNextStartedActivity();
        fill(screen, "", BIZ1);
        screen.findViewById(R.id.rl_btn_download).performClick();
        assertSame(lastStarted, shadowOf(screen).peekNextStartedActivity());
        assertTrue(AppHost.dialog().contains("단말기번호 정보 오류"));

        // The stand-in refuses the business number 0000000000 (code 9999).
        download(screen, TERM1, "0000000000");
        assertTrue(AppHost.dialog(), AppHost.dialog().contains("응답코드 : 9999"));

        // Nothing listens on the port.
        int closed;
        // A free port is taken and released at once, so nothing is listening on it when the
        // download tries to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        SpcnIni.write("CONFIG", "REAL_SERVER_PORT", String.valueOf(closed));
        download(screen, TERM1, BIZ1);
        // The connection failure shows as error code -20 in the dialog, not as a host response
        // code.
        assertTrue(AppHost.dialog(), AppHost.dialog().contains("오류 코드 : -20"));

        // None of the three failed attempts left a row.
        assertEquals(0, SpcnDbCommand.getBizDataCount());
    }

    @Test
    public void posAppSendsADownloadThroughO2vcatTranAndReadsTheReply() throws Exception {
        // The request is "DN", then the 10-digit terminal, then the 10-digit business number, 22
        // characters in all, URL-encoded into req_msg.
        String uri = "o2vcat://tran?call_type=1&req_msg=" + URLEncoder.encode("DN" + TERM1 + BIZ1, "UTF-8");
        Activity vcat = Robolectric.buildActivity(SpcnVirtualMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        Activity job = AppHost.startNext(vcat);
        AppHost.until(job::isFinishing);
        // The job's result is handed back to the o2vcat activity, which then finishes with its own
        // result for the caller.
        AppHost.returnResult(vcat, job);
        assertTrue(vcat.isFinishing());

        Intent reply = shadowOf(vcat).getResultIntent();
        String data = reply.getStringExtra(GlobalVariable.RECV_DATA);
        // A positive RECV_CODE marks success here.
        assertTrue(reply.getIntExtra(GlobalVariable.RECV_CODE, 0) > 0);
        // type, terminal, code, business number, then name 20, owner 10, phone 16, address 40
        assertEquals("D0" + TERM1 + "0000" + BIZ1, data.substring(0, 26));
        // The address is the last field, so it is matched against the end of the reply.
        assertEquals(ADDRESS, data.substring(data.length() - ADDRESS.length()));
        assertEquals(ADDRESS, SpcnDbCommand.getMainBizData().getROW_BIZ_ADDRESS());
    }

    @Test
    public void anApprovalOnALaterDayDownloadsAgainFirst() {
        SpcnLib lib = new SpcnLib(RuntimeEnvironment.getApplication());
        // One-element arrays let the anonymous listener write results that this method's locals
        // can read after the callback.
        int[] code = new int[1];
        String[] data = new String[1];
        SpcnConstants.SpcnEventListener listener = new SpcnConstants.SpcnEventListener() {
            @Override
            public void onEventResultData(int funcId, int rc, Object obj) {
                code[0] = rc;
                data[0] = String.valueOf(obj);
            }

            @Override
            public void onEventProgressMsg(String msg) {
            }
        };

        // Downloaded on an earlier day.
        SpcnVirtualDoc.makeStartReqMsg("DN" + TERM1 + BIZ1, 22);
        // GlobalVariable.reqMsg and reqLen are passed right after the make call that builds the
        // request into them.
        lib.SpcnIcPos(RuntimeEnvironment.getApplication(), listener, GlobalVariable.reqMsg, GlobalVariable.reqLen, null, null, null, "");
        AppHost.until(() -> code[0] != 0);
        // Moving the download date back and clearing the unique number makes the stored download
        // look stale to the next request.
        SpcnIni.write("POS_" + TERM1, "DOWNLOAD_DATE", "20200101");
        SpcnIni.write("POS_" + TERM1, "POS_UNIQUE_NUM", "");

        // A cheque inquiry needs the day's download.
        code[0] = 0;
        // The DK request is 50 characters: 2 + 10 + 8 + 2 + 4 + 2 + 10 + 6 + 6.
        SpcnVirtualDoc.makeCheckReqMsg("DK" + TERM1 + "12345678" + "01" + "0001" + "13" + "0000100000" + "240101" + "000000", 50);
        lib.SpcnIcPos(RuntimeEnvironment.getApplication(), listener, GlobalVariable.reqMsg, GlobalVariable.reqLen, null, null, null, "");
        // These INI checks come before the wait for the callback, so the re-download has already
        // finished by the time SpcnIcPos returns.
        assertEquals(CommonUtil.getToDay2(), SpcnIni.read("POS_" + TERM1, "DOWNLOAD_DATE"));
        // With these values the unique number is TERM1 followed by "67890", the last five digits
        // of BIZ1.
        assertEquals(TERM1 + "67890", SpcnIni.read("POS_" + TERM1, "POS_UNIQUE_NUM"));
        AppHost.until(() -> code[0] != 0);
        // The reply kind sits at characters 5 and 6, after the leading length field.
        assertTrue(data[0], code[0] > 0 && data[0].substring(5, 7).equals("DL"));
    }

    /** MainActivity (which opens the database, settings and library) and its shop button. */
    private static Activity openDownloadScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_shop_menu_btn_layout).performClick();
        // The shop button starts the download screen, which is returned as the activity under
        // test.
        return AppHost.startNext(main);
    }

    private static void fill(Activity screen, String termId, String bizNum) {
        ((EditText) screen.findViewById(R.id.et_term_id)).setText(termId);
        ((EditText) screen.findViewById(R.id.et_biz_num)).setText(bizNum);
    }

    /**
     * The screen asks o2vcat://tran, SpcnVirtualMainActivity starts the download activity, which
     * asks the VAN host through the library; each result goes back up the chain.
     */
    private static void download(Activity screen, String termId, String bizNum) {
        // The button starts SpcnVirtualMainActivity, which starts the job. Each result is then
        // returned down the chain in reverse order: job to vcat, and vcat to the screen.
        fill(screen, termId, bizNum);
        screen.findViewById(R.id.rl_btn_download).performClick();
        Activity vcat = AppHost.startNext(screen);
        Activity job = AppHost.startNext(vcat);
        AppHost.until(job::isFinishing);
        AppHost.returnResult(vcat, job);
        AppHost.returnResult(screen, vcat);
    }
}
