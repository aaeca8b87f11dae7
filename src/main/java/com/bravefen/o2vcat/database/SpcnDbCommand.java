package com.bravefen.o2vcat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bravefen.o2vcat.classes.IntegrityHistoryData;
import com.bravefen.o2vcat.common.GlobalVariable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * SpcnDbHelper 가 만든 테이블(거래 tb_tran, 가맹점 tv_biz, IC/RF 리더기 무결성 이력)에 대한 조회/저장.
 * 모두 GlobalVariable.spcndb 를 쓰므로, 먼저 화면에서 SpcnDbHelper 로 DB 를 열어 두어야 한다.
 * 값은 모두 바인딩 인자(?)로 넘긴다.
 */
public class SpcnDbCommand {

    /** 무결성 검사 구분 : IntegrityHistoryAdapter 는 0 을 "자동", 그 외를 "수동"으로 표시한다. */
    public static final int INTEGRITY_TYPE_AUTO = 0;
    public static final int INTEGRITY_TYPE_MANUAL = 1;

    /** 무결성 검사 결과 : IntegrityHistoryAdapter 는 1 만 "성공"으로 표시한다. */
    public static final int INTEGRITY_RESULT_SUCCESS = 1;
    public static final int INTEGRITY_RESULT_FAIL = 0;

    /** TranCancelListActivity.onePageCnt 와 같은 한 페이지 거래 건수 */
    private static final int TRAN_PAGE_COUNT = 20;
    /** IntegrityHistoryDialog.onePageCnt 와 같은 한 페이지 이력 건수 */
    private static final int INTEGRITY_PAGE_COUNT = 15;
    /** 거래/무결성 이력 보관 일수 (로그 파일 보관 기간 DeleteLog(30) 과 같게 둔다) */
    private static final int KEEP_DAYS = 30;

    private static SQLiteDatabase db() {
        return GlobalVariable.spcndb;
    }

    //----------------------------------------------------------------------------------------------
    // 보관 기간 정리

    /**
     * Deletes transactions and integrity history older than KEEP_DAYS days. Transaction dates are
     * yyMMddhhmm and integrity dates yyyyMMddHHmmss, so each is compared with a cut-off date of
     * the same leading format.
     */
    public static void deleteOldData() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -KEEP_DAYS);

        String tranLimit = new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(cal.getTime());
        String integrityLimit = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(cal.getTime());

        db().delete(SpcnDbHelper.TB_TRAN, SpcnDbHelper.ROW_TRAN_AUTH_DATE + " < ?", new String[]{tranLimit});
        db().delete(SpcnDbHelper.TB_IC_READER_INTEGRITY, SpcnDbHelper.ROW_IC_READER_INTEGRITY_DATETIME + " < ?", new String[]{integrityLimit});
        db().delete(SpcnDbHelper.TB_RF_READER_INTEGRITY, SpcnDbHelper.ROW_RF_READER_INTEGRITY_DATETIME + " < ?", new String[]{integrityLimit});
    }

    //----------------------------------------------------------------------------------------------
    // 거래 (tb_tran)

    public static void InsertTranData(SpcnDbTranUnit unit) {
        ContentValues cv = new ContentValues();
        cv.put(SpcnDbHelper.ROW_TRAN_TYPE, unit.getROW_TRAN_TYPE());
        cv.put(SpcnDbHelper.ROW_TRAN_TERMINAL_ID, unit.getROW_TRAN_TERMINAL_ID());
        cv.put(SpcnDbHelper.ROW_TRAN_BIZ_NUM, unit.getROW_TRAN_BIZ_NUM());
        cv.put(SpcnDbHelper.ROW_TRAN_BIZ_NAME, unit.getROW_TRAN_BIZ_NAME());
        cv.put(SpcnDbHelper.ROW_TRAN_OWNER_NAME, unit.getROW_TRAN_OWNER_NAME());
        cv.put(SpcnDbHelper.ROW_TRAN_BIZ_TEL, unit.getROW_TRAN_BIZ_TEL());
        cv.put(SpcnDbHelper.ROW_TRAN_BIZ_ADDR, unit.getROW_TRAN_BIZ_ADDR());
        cv.put(SpcnDbHelper.ROW_TRAN_AUTH_DATE, unit.getROW_TRAN_AUTH_DATE());
        cv.put(SpcnDbHelper.ROW_TRAN_AUTH_NUM, unit.getROW_TRAN_AUTH_NUM());
        cv.put(SpcnDbHelper.ROW_TRAN_CARD_NUM, unit.getROW_TRAN_CARD_NUM());
        cv.put(SpcnDbHelper.ROW_TRAN_PEM, unit.getROW_TRAN_PEM());
        cv.put(SpcnDbHelper.ROW_TRAN_ISSUER_NAME, unit.getROW_TRAN_ISSUER_NAME());
        cv.put(SpcnDbHelper.ROW_TRAN_ISSUER_CODE, unit.getROW_TRAN_ISSUER_CODE());
        cv.put(SpcnDbHelper.ROW_TRAN_PURCHASER_NAME, unit.getROW_TRAN_PURCHASER_NAME());
        cv.put(SpcnDbHelper.ROW_TRAN_PURCHASER_CODE, unit.getROW_TRAN_PURCHASER_CODE());
        cv.put(SpcnDbHelper.ROW_TRAN_MERCHANT_NUM, unit.getROW_TRAN_MERCHANT_NUM());
        cv.put(SpcnDbHelper.ROW_TRAN_INSTALLMENT, unit.getROW_TRAN_INSTALLMENT());
        cv.put(SpcnDbHelper.ROW_TRAN_BALANCE, unit.getROW_TRAN_BALANCE());
        cv.put(SpcnDbHelper.ROW_TRAN_AMOUNT, unit.getROW_TRAN_AMOUNT());
        cv.put(SpcnDbHelper.ROW_TRAN_SERVICE, unit.getROW_TRAN_SERVICE());
        cv.put(SpcnDbHelper.ROW_TRAN_TAX, unit.getROW_TRAN_TAX());
        cv.put(SpcnDbHelper.ROW_TRAN_SIGN, unit.getROW_TRAN_SIGN());
        cv.put(SpcnDbHelper.ROW_TRAN_AUTH_REQ_MSG, unit.getROW_TRAN_AUTH_REQ_MSG());
        cv.put(SpcnDbHelper.ROW_TRAN_AUTH_RECV_MSG, unit.getROW_TRAN_AUTH_RECV_MSG());
        cv.put(SpcnDbHelper.ROW_TRAN_IS_CANCEL, unit.getROW_TRAN_IS_CANCEL());
        cv.put(SpcnDbHelper.ROW_TRAN_CANCEL_SIGN, unit.getROW_TRAN_CANCEL_SIGN());
        cv.put(SpcnDbHelper.ROW_TRAN_CANCEL_REQ_MSG, unit.getROW_TRAN_CANCEL_REQ_MSG());
        cv.put(SpcnDbHelper.ROW_TRAN_CANCEL_RECV_MSG, unit.getROW_TRAN_CANCEL_RECV_MSG());

        db().insert(SpcnDbHelper.TB_TRAN, null, cv);
    }

    /**
     * One page of a day's transactions, newest first. type is the TranCancelListActivity spinner
     * index: 0 all, 1 credit (S0/S1), 2 cash (C0/C1). yyMMdd matches the start of auth_date.
     */
    public static ArrayList<SpcnDbTranUnit> SelectTranData(int type, String yyMMdd, int page) {
        ArrayList<SpcnDbTranUnit> list = new ArrayList<>();

        String sql = "SELECT * FROM " + SpcnDbHelper.TB_TRAN + " WHERE " + SpcnDbHelper.ROW_TRAN_AUTH_DATE + " LIKE ?";
        ArrayList<String> args = new ArrayList<>();
        args.add(yyMMdd + "%");

        if (type == 1) {
            sql += " AND " + SpcnDbHelper.ROW_TRAN_TYPE + " IN (?, ?)";
            args.add("S0");
            args.add("S1");
        } else if (type == 2) {
            sql += " AND " + SpcnDbHelper.ROW_TRAN_TYPE + " IN (?, ?)";
            args.add("C0");
            args.add("C1");
        }

        sql += " ORDER BY " + SpcnDbHelper.ROW_TRAN_AUTH_DATE + " DESC, " + SpcnDbHelper.ROW_TRAN_ID + " DESC LIMIT ? OFFSET ?";
        args.add(String.valueOf(TRAN_PAGE_COUNT));
        args.add(String.valueOf(page * TRAN_PAGE_COUNT));

        try (Cursor c = db().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                list.add(readTranUnit(c));
            }
        }

        return list;
    }

    /** The row with this _id, or null when there is none. */
    public static SpcnDbTranUnit SelectTranData(int id) {
        String sql = "SELECT * FROM " + SpcnDbHelper.TB_TRAN + " WHERE " + SpcnDbHelper.ROW_TRAN_ID + " = ?";
        try (Cursor c = db().rawQuery(sql, new String[]{String.valueOf(id)})) {
            if (c.moveToFirst()) {
                return readTranUnit(c);
            }
        }
        return null;
    }

    /**
     * Records a card cancel on the approval row. The row becomes S1, so the list shows it as
     * cancelled and getACTUAL_INSTALLMENT reads the cancel reply. There is no cancel-date column,
     * so the cancel date replaces auth_date and the receipt shows the cancel time.
     */
    public static void UpdateTranCardCancelData(int id, String cancelDate, String isCancel, String cancelSign, String balance, String cancelReqMsg, String cancelRecvMsg) {
        ContentValues cv = new ContentValues();
        cv.put(SpcnDbHelper.ROW_TRAN_TYPE, "S1");
        cv.put(SpcnDbHelper.ROW_TRAN_AUTH_DATE, cancelDate);
        cv.put(SpcnDbHelper.ROW_TRAN_IS_CANCEL, isCancel);
        cv.put(SpcnDbHelper.ROW_TRAN_CANCEL_SIGN, cancelSign);
        cv.put(SpcnDbHelper.ROW_TRAN_BALANCE, balance);
        cv.put(SpcnDbHelper.ROW_TRAN_CANCEL_REQ_MSG, cancelReqMsg);
        cv.put(SpcnDbHelper.ROW_TRAN_CANCEL_RECV_MSG, cancelRecvMsg);

        db().update(SpcnDbHelper.TB_TRAN, cv, SpcnDbHelper.ROW_TRAN_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Records a cash-receipt cancel on the approval row: it becomes C1 and takes the cancel date
     * and cancel approval number.
     */
    public static void UpdateTranCashCancelData(int id, String isCancel, String cancelDate, String cancelAuthNum, String cancelReqMsg, String cancelRecvMsg) {
        ContentValues cv = new ContentValues();
        cv.put(SpcnDbHelper.ROW_TRAN_TYPE, "C1");
        cv.put(SpcnDbHelper.ROW_TRAN_IS_CANCEL, isCancel);
        cv.put(SpcnDbHelper.ROW_TRAN_AUTH_DATE, cancelDate);
        cv.put(SpcnDbHelper.ROW_TRAN_AUTH_NUM, cancelAuthNum);
        cv.put(SpcnDbHelper.ROW_TRAN_CANCEL_REQ_MSG, cancelReqMsg);
        cv.put(SpcnDbHelper.ROW_TRAN_CANCEL_RECV_MSG, cancelRecvMsg);

        db().update(SpcnDbHelper.TB_TRAN, cv, SpcnDbHelper.ROW_TRAN_ID + " = ?", new String[]{String.valueOf(id)});
    }

    private static SpcnDbTranUnit readTranUnit(Cursor c) {
        SpcnDbTranUnit unit = new SpcnDbTranUnit();
        unit.setAllData(
                c.getInt(c.getColumnIndexOrThrow(SpcnDbHelper.ROW_TRAN_ID)),
                str(c, SpcnDbHelper.ROW_TRAN_TYPE),
                str(c, SpcnDbHelper.ROW_TRAN_TERMINAL_ID),
                str(c, SpcnDbHelper.ROW_TRAN_BIZ_NUM),
                str(c, SpcnDbHelper.ROW_TRAN_BIZ_NAME),
                str(c, SpcnDbHelper.ROW_TRAN_OWNER_NAME),
                str(c, SpcnDbHelper.ROW_TRAN_BIZ_TEL),
                str(c, SpcnDbHelper.ROW_TRAN_BIZ_ADDR),
                str(c, SpcnDbHelper.ROW_TRAN_AUTH_DATE),
                str(c, SpcnDbHelper.ROW_TRAN_AUTH_NUM),
                str(c, SpcnDbHelper.ROW_TRAN_CARD_NUM),
                str(c, SpcnDbHelper.ROW_TRAN_PEM),
                str(c, SpcnDbHelper.ROW_TRAN_ISSUER_NAME),
                str(c, SpcnDbHelper.ROW_TRAN_ISSUER_CODE),
                str(c, SpcnDbHelper.ROW_TRAN_PURCHASER_NAME),
                str(c, SpcnDbHelper.ROW_TRAN_PURCHASER_CODE),
                str(c, SpcnDbHelper.ROW_TRAN_MERCHANT_NUM),
                str(c, SpcnDbHelper.ROW_TRAN_INSTALLMENT),
                str(c, SpcnDbHelper.ROW_TRAN_BALANCE),
                str(c, SpcnDbHelper.ROW_TRAN_AMOUNT),
                str(c, SpcnDbHelper.ROW_TRAN_SERVICE),
                str(c, SpcnDbHelper.ROW_TRAN_TAX),
                str(c, SpcnDbHelper.ROW_TRAN_SIGN),
                str(c, SpcnDbHelper.ROW_TRAN_AUTH_REQ_MSG),
                str(c, SpcnDbHelper.ROW_TRAN_AUTH_RECV_MSG),
                str(c, SpcnDbHelper.ROW_TRAN_IS_CANCEL),
                str(c, SpcnDbHelper.ROW_TRAN_CANCEL_SIGN),
                str(c, SpcnDbHelper.ROW_TRAN_CANCEL_REQ_MSG),
                str(c, SpcnDbHelper.ROW_TRAN_CANCEL_RECV_MSG));
        return unit;
    }

    /** Column text, with SQL NULL read as "" because the screens call String methods on it. */
    private static String str(Cursor c, String column) {
        String s = c.getString(c.getColumnIndexOrThrow(column));
        return (s == null) ? "" : s;
    }

    //----------------------------------------------------------------------------------------------
    // 가맹점 (tv_biz)

    /** Every business row with the columns BizListAdapter reads, in the order they were added. */
    public static Cursor getBizCursor() {
        String sql = "SELECT " + SpcnDbHelper.ROW_BIZ_ID + ", " + SpcnDbHelper.ROW_BIZ_TERM_ID + ", " + SpcnDbHelper.ROW_BIZ_NUM + ", "
                + SpcnDbHelper.ROW_BIZ_NAME + ", " + SpcnDbHelper.ROW_BIZ_OWNER_NAME + ", " + SpcnDbHelper.ROW_BIZ_TEL + ", "
                + SpcnDbHelper.ROW_BIZ_ADDRESS + ", " + SpcnDbHelper.ROW_IS_MAIN_BIZ + ", " + SpcnDbHelper.ROW_IS_DEFAULT_BIZ
                + " FROM " + SpcnDbHelper.TB_BIZ + " ORDER BY " + SpcnDbHelper.ROW_BIZ_ID;
        return db().rawQuery(sql, null);
    }

    public static int getBizDataCount() {
        return (int) DatabaseUtils.queryNumEntries(db(), SpcnDbHelper.TB_BIZ);
    }

    /**
     * Stores a downloaded business. A terminal id that is already stored has its details
     * refreshed in place and keeps its main/default flags, so downloading the same terminal again
     * adds no second row (deleteBizData and setDefaultBizData work by terminal id).
     */
    public static void InsertBizData(SpcnDbBizUnit unit) {
        ContentValues cv = new ContentValues();
        cv.put(SpcnDbHelper.ROW_BIZ_NUM, unit.getROW_BIZ_NUM());
        cv.put(SpcnDbHelper.ROW_BIZ_NAME, unit.getROW_BIZ_NAME());
        cv.put(SpcnDbHelper.ROW_BIZ_OWNER_NAME, unit.getROW_BIZ_OWNER_NAME());
        cv.put(SpcnDbHelper.ROW_BIZ_TEL, unit.getROW_BIZ_TEL());
        cv.put(SpcnDbHelper.ROW_BIZ_ADDRESS, unit.getROW_BIZ_ADDRESS());

        int updated = db().update(SpcnDbHelper.TB_BIZ, cv, SpcnDbHelper.ROW_BIZ_TERM_ID + " = ?", new String[]{unit.getROW_BIZ_TERM_ID()});
        if (updated > 0) return;

        cv.put(SpcnDbHelper.ROW_BIZ_TERM_ID, unit.getROW_BIZ_TERM_ID());
        cv.put(SpcnDbHelper.ROW_IS_MAIN_BIZ, "1".equals(unit.getROW_IS_MAIN_BIZ()) ? 1 : 0);
        cv.put(SpcnDbHelper.ROW_IS_DEFAULT_BIZ, "1".equals(unit.getROW_IS_DEFAULT_BIZ()) ? 1 : 0);
        db().insert(SpcnDbHelper.TB_BIZ, null, cv);
    }

    public static void deleteBizData(String termId) {
        db().delete(SpcnDbHelper.TB_BIZ, SpcnDbHelper.ROW_BIZ_TERM_ID + " = ?", new String[]{termId});
    }

    /** Makes termId the only default business. */
    public static void setDefaultBizData(String termId) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentValues off = new ContentValues();
            off.put(SpcnDbHelper.ROW_IS_DEFAULT_BIZ, 0);
            db.update(SpcnDbHelper.TB_BIZ, off, null, null);

            ContentValues on = new ContentValues();
            on.put(SpcnDbHelper.ROW_IS_DEFAULT_BIZ, 1);
            db.update(SpcnDbHelper.TB_BIZ, on, SpcnDbHelper.ROW_BIZ_TERM_ID + " = ?", new String[]{termId});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The default business, or null when none is set. */
    public static SpcnDbBizUnit getDefaultBizData() {
        return selectOneBiz(SpcnDbHelper.ROW_IS_DEFAULT_BIZ);
    }

    /** The main business, or null when none is stored. */
    public static SpcnDbBizUnit getMainBizData() {
        return selectOneBiz(SpcnDbHelper.ROW_IS_MAIN_BIZ);
    }

    private static SpcnDbBizUnit selectOneBiz(String flagColumn) {
        try (Cursor c = db().query(SpcnDbHelper.TB_BIZ, null, flagColumn + " = ?", new String[]{"1"}, null, null, SpcnDbHelper.ROW_BIZ_ID, "1")) {
            return c.moveToFirst() ? readBizUnit(c) : null;
        }
    }

    /** The merchant at the cursor's row. */
    public static SpcnDbBizUnit readBizUnit(Cursor c) {
        SpcnDbBizUnit unit = new SpcnDbBizUnit();
        unit.setROW_BIZ_ID(c.getInt(c.getColumnIndexOrThrow(SpcnDbHelper.ROW_BIZ_ID)));
        // The flags are integer columns; getString gives them as "1"/"0" as the unit holds them.
        unit.setAllData(
                str(c, SpcnDbHelper.ROW_BIZ_TERM_ID),
                str(c, SpcnDbHelper.ROW_BIZ_NUM),
                str(c, SpcnDbHelper.ROW_BIZ_NAME),
                str(c, SpcnDbHelper.ROW_BIZ_OWNER_NAME),
                str(c, SpcnDbHelper.ROW_BIZ_TEL),
                str(c, SpcnDbHelper.ROW_BIZ_ADDRESS),
                str(c, SpcnDbHelper.ROW_IS_MAIN_BIZ),
                str(c, SpcnDbHelper.ROW_IS_DEFAULT_BIZ));
        return unit;
    }

    //----------------------------------------------------------------------------------------------
    // IC / RF 리더기 무결성 이력

    public static void InsertIcReaderIntegrityToDb(int type, String name, String version, int result) {
        insertIntegrity(SpcnDbHelper.TB_IC_READER_INTEGRITY, type, name, version, result);
    }

    public static void InsertRfReaderIntegrityToDb(int type, String name, String version, int result) {
        insertIntegrity(SpcnDbHelper.TB_RF_READER_INTEGRITY, type, name, version, result);
    }

    /** The check time is stored as yyyyMMddHHmmss; IntegrityHistoryAdapter reads 14 characters. */
    private static void insertIntegrity(String table, int type, String name, String version, int result) {
        ContentValues cv = new ContentValues();
        cv.put(SpcnDbHelper.ROW_IC_READER_INTEGRITY_TYPE, type);
        cv.put(SpcnDbHelper.ROW_IC_READER_INTEGRITY_DATETIME, new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime()));
        cv.put(SpcnDbHelper.ROW_IC_READER_INTEGRITY_NAME, name);
        cv.put(SpcnDbHelper.ROW_IC_READER_INTEGRITY_VERSION, version);
        cv.put(SpcnDbHelper.ROW_IC_READER_INTEGRITY_RESULT, result);

        db().insert(table, null, cv);
    }

    /** One page of a day's IC integrity history (yyyyMMdd), newest first. */
    public static ArrayList<IntegrityHistoryData> SelectIcReaderIntegrityHistory(String yyyyMMdd, int page) {
        return selectIntegrity(SpcnDbHelper.TB_IC_READER_INTEGRITY, yyyyMMdd, page);
    }

    /** One page of a day's RF integrity history (yyyyMMdd), newest first. */
    public static ArrayList<IntegrityHistoryData> SelectRfReaderIntegrityHistory(String yyyyMMdd, int page) {
        return selectIntegrity(SpcnDbHelper.TB_RF_READER_INTEGRITY, yyyyMMdd, page);
    }

    private static ArrayList<IntegrityHistoryData> selectIntegrity(String table, String yyyyMMdd, int page) {
        ArrayList<IntegrityHistoryData> list = new ArrayList<>();

        String sql = "SELECT * FROM " + table + " WHERE " + SpcnDbHelper.ROW_IC_READER_INTEGRITY_DATETIME + " LIKE ?"
                + " ORDER BY " + SpcnDbHelper.ROW_IC_READER_INTEGRITY_DATETIME + " DESC, " + SpcnDbHelper.ROW_IC_READER_INTEGRITY_ID + " DESC LIMIT ? OFFSET ?";
        String[] args = {yyyyMMdd + "%", String.valueOf(INTEGRITY_PAGE_COUNT), String.valueOf(page * INTEGRITY_PAGE_COUNT)};

        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                list.add(new IntegrityHistoryData(
                        c.getInt(c.getColumnIndexOrThrow(SpcnDbHelper.ROW_IC_READER_INTEGRITY_TYPE)),
                        str(c, SpcnDbHelper.ROW_IC_READER_INTEGRITY_DATETIME),
                        str(c, SpcnDbHelper.ROW_IC_READER_INTEGRITY_NAME),
                        str(c, SpcnDbHelper.ROW_IC_READER_INTEGRITY_VERSION),
                        c.getInt(c.getColumnIndexOrThrow(SpcnDbHelper.ROW_IC_READER_INTEGRITY_RESULT))));
            }
        }

        return list;
    }
}
