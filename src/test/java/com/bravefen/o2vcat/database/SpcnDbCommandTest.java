/*
 * Runs SpcnDbCommand's static commands against a real database that is opened into the shared
 * GlobalVariable.spcndb before each test and closed after it. The first test spreads transactions
 * over three days. It checks filtering by day, pages of 20 newest first, the credit/cash filter,
 * card and cash cancels that rewrite the row in place, and the removal of old rows. The second
 * test checks that IC and RF integrity history are paged separately by day. It also checks that
 * business rows stay one per terminal id, with independent main and default roles.
 */
package com.bravefen.o2vcat.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravefen.o2vcat.classes.IntegrityHistoryData;
import com.bravefen.o2vcat.common.GlobalVariable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpcnDbCommandTest {

    @Before
    public void openDb() {
        // MainActivity.loadLibraries opens the database this way.
        GlobalVariable.spcndb = new SpcnDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @After
    public void closeDb() {
        // Every SpcnDbCommand call goes through this global, so after close it is set to null
        // rather than left pointing at a closed handle.
        GlobalVariable.spcndb.close();
        GlobalVariable.spcndb = null;
    }

    /**
     * Returns the current date shifted by offset days in the given pattern. Transaction dates use
     * yyMMdd, which the tests extend with HHmm; integrity queries use yyyyMMdd.
     */
    private static String day(int offset, String pattern) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(cal.getTime());
    }

    /**
     * The type also prefixes the stored request and reply messages (S0 gives S0REQ and S0RECV), so
     * the cancel checks can tell original messages from cancel messages.
     */
    private static void insert(String type, String authDate, String authNum) {
        SpcnDbTranUnit unit = new SpcnDbTranUnit();
        unit.setAllData(type, "PCR0000001", "1138610017", "테스트상점", "홍길동", "0212345678", "서울",
                authDate, authNum, "123456******1234", "05", "국민카드", "01", "국민카드", "01", "00112233",
                "00", "", "1000", "0", "91", "", type + "REQ", type + "RECV", "0", "", "", "");
        // Every inserted row uses the same terminal, card and amount; only the type, auth date and
        // auth number vary.
        SpcnDbCommand.InsertTranData(unit);
    }

    @Test
    public void transactionsAreListedByDayInPagesAndCancelledInPlace() {
        String today = day(0, "yyMMdd");
        // 21 card sales stamped 10:00 to 10:20 today. With the cash row that makes 22 for today,
        // two more than one page.
        for (int i = 0; i < 21; i++) {
            insert("S0", today + String.format("%04d", 1000 + i), "A" + i);
        }
        insert("C0", today + "1100", "CASH1");
        // Yesterday's row and the 40-day-old row must stay out of today's pages. The old one is
        // also the target of deleteOldData.
        insert("S0", day(-1, "yyMMdd") + "0900", "YESTERDAY");
        insert("S0", day(-40, "yyMMdd") + "0900", "OLD");

        // Pages of 20 (TranCancelListActivity.onePageCnt), newest first, only the asked day.
        ArrayList<SpcnDbTranUnit> page0 = SpcnDbCommand.SelectTranData(0, today, 0);
        assertEquals(20, page0.size());
        // Newest first by auth date: cash at 11:00 comes ahead of A20 at 10:20.
        assertEquals("CASH1", page0.get(0).getROW_TRAN_AUTH_NUM());
        assertEquals("A20", page0.get(1).getROW_TRAN_AUTH_NUM());
        // 22 rows today at 20 per page leave 2 on page 1.
        assertEquals(2, SpcnDbCommand.SelectTranData(0, today, 1).size());
        // Spinner index 1 = credit, 2 = cash.
        assertEquals(1, SpcnDbCommand.SelectTranData(1, today, 1).size());
        ArrayList<SpcnDbTranUnit> cash = SpcnDbCommand.SelectTranData(2, today, 0);
        assertEquals(1, cash.size());
        assertEquals("C0", cash.get(0).getROW_TRAN_TYPE());

        // Card cancel: the row turns into S1 with the cancel data, and stays under "credit".
        SpcnDbTranUnit card = SpcnDbCommand.SelectTranData(1, today, 0).get(0);
        // The arguments are the row id, cancel date, cancel flag, sign data, balance text, cancel
        // request and cancel reply.
        SpcnDbCommand.UpdateTranCardCancelData(card.getROW_TRAN_ID(), today + "1200", "1", "SIGN", "5,000", "S1REQ", "S1RECV");
        SpcnDbTranUnit cancelled = SpcnDbCommand.SelectTranData(card.getROW_TRAN_ID());
        assertEquals("S1", cancelled.getROW_TRAN_TYPE());
        assertEquals("1", cancelled.getROW_TRAN_IS_CANCEL());
        assertEquals(today + "1200", cancelled.getROW_TRAN_AUTH_DATE());
        // The approval number and the original request message survive a card cancel. Only the
        // type, flag, date, balance and cancel messages change.
        assertEquals("A20", cancelled.getROW_TRAN_AUTH_NUM());
        assertEquals("5,000", cancelled.getROW_TRAN_BALANCE());
        assertEquals("S1RECV", cancelled.getROW_TRAN_CANCEL_RECV_MSG());
        assertEquals("S0REQ", cancelled.getROW_TRAN_AUTH_REQ_MSG());
        // The cancelled S1 row keeps its place at the top of the credit list.
        assertEquals(card.getROW_TRAN_ID(), SpcnDbCommand.SelectTranData(1, today, 0).get(0).getROW_TRAN_ID());

        // Cash cancel takes the cancel approval number as well.
        SpcnDbCommand.UpdateTranCashCancelData(cash.get(0).getROW_TRAN_ID(), "1", today + "1210", "CASH9", "C1REQ", "C1RECV");
        SpcnDbTranUnit cashCancelled = SpcnDbCommand.SelectTranData(cash.get(0).getROW_TRAN_ID());
        assertEquals("C1", cashCancelled.getROW_TRAN_TYPE());
        // Unlike a card cancel, a cash cancel replaces the auth number with the cancel's.
        assertEquals("CASH9", cashCancelled.getROW_TRAN_AUTH_NUM());
        assertEquals("C1RECV", cashCancelled.getROW_TRAN_CANCEL_RECV_MSG());
        // An id with no row gives null, not an empty unit.
        assertNull(SpcnDbCommand.SelectTranData(99999));

        // Start-up clean-up drops old days only.
        SpcnDbCommand.deleteOldData();
        // A removed day shows as an empty list. Yesterday must survive, so the cut-off lies
        // between 1 and 40 days back.
        assertEquals(0, SpcnDbCommand.SelectTranData(0, day(-40, "yyMMdd"), 0).size());
        assertEquals(1, SpcnDbCommand.SelectTranData(0, day(-1, "yyMMdd"), 0).size());
    }

    @Test
    public void integrityHistoryIsPagedPerReaderAndBusinessesKeepOneRowPerTerminal() {
        // 16 IC checks today at 15 per page leave 1 on page 1.
        for (int i = 0; i < 16; i++) {
            SpcnDbCommand.InsertIcReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_AUTO, "IC-NAME", "V1", SpcnDbCommand.INTEGRITY_RESULT_SUCCESS);
        }
        // The RF entry is stored apart from the IC history: the IC pages still total 16.
        SpcnDbCommand.InsertRfReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_MANUAL, "RF-NAME", "V2", SpcnDbCommand.INTEGRITY_RESULT_FAIL);

        String today = day(0, "yyyyMMdd");
        assertEquals(15, SpcnDbCommand.SelectIcReaderIntegrityHistory(today, 0).size());
        assertEquals(1, SpcnDbCommand.SelectIcReaderIntegrityHistory(today, 1).size());
        // History is filtered by yyyyMMdd day, so yesterday has no entries.
        assertEquals(0, SpcnDbCommand.SelectIcReaderIntegrityHistory(day(-1, "yyyyMMdd"), 0).size());
        ArrayList<IntegrityHistoryData> rf = SpcnDbCommand.SelectRfReaderIntegrityHistory(today, 0);
        assertEquals(1, rf.size());
        // IntegrityHistoryAdapter shows "수동"/"실패" for these and reads time from chars 8-14.
        assertEquals(SpcnDbCommand.INTEGRITY_TYPE_MANUAL, rf.get(0).getAutoType());
        assertEquals(SpcnDbCommand.INTEGRITY_RESULT_FAIL, rf.get(0).getResult());
        // The stored date-time is yyyyMMddHHmmss, 14 characters, starting with the queried day.
        assertEquals(14, rf.get(0).getDateTime().length());
        assertTrue(rf.get(0).getDateTime().startsWith(today));

        // First download is main and default; downloading it again refreshes, not duplicates.
        SpcnDbBizUnit first = new SpcnDbBizUnit();
        first.setAllData("PCR0000001", "1138610017", "첫가맹점", "홍길동", "021", "서울", "1", "1");
        SpcnDbCommand.InsertBizData(first);
        SpcnDbBizUnit second = new SpcnDbBizUnit();
        second.setAllData("PCR0000002", "2208100000", "둘째가맹점", "김철수", "022", "부산", "0", "0");
        SpcnDbCommand.InsertBizData(second);
        // Re-inserting PCR0000001 with a new name and 0/0 flags updates that row in place. The
        // count stays 2, the new name shows, and the row remains default and main, so a repeat
        // insert does not clear those roles.
        first.setAllData("PCR0000001", "1138610017", "새이름", "홍길동", "021", "서울", "0", "0");
        SpcnDbCommand.InsertBizData(first);
        assertEquals(2, SpcnDbCommand.getBizDataCount());
        assertEquals("새이름", SpcnDbCommand.getDefaultBizData().getROW_BIZ_NAME());
        assertEquals("1", SpcnDbCommand.getMainBizData().getROW_IS_MAIN_BIZ());

        // Moving the default to the second terminal leaves main on the first.
        SpcnDbCommand.setDefaultBizData("PCR0000002");
        assertEquals("PCR0000002", SpcnDbCommand.getDefaultBizData().getROW_BIZ_TERM_ID());
        assertEquals("PCR0000001", SpcnDbCommand.getMainBizData().getROW_BIZ_TERM_ID());

        // Deleting the default terminal promotes no other row: there is no default afterwards, and
        // one row remains.
        SpcnDbCommand.deleteBizData("PCR0000002");
        assertNull(SpcnDbCommand.getDefaultBizData());
        assertEquals(1, SpcnDbCommand.getBizCursor().getCount());
    }
}
