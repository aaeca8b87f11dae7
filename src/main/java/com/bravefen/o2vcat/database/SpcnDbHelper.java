/*
 * Builds the local SQLite database "spcnvirtualposdb" through SQLiteOpenHelper and publishes the
 * table and column names that other code uses to build queries. Four tables are defined:
 * transactions, businesses, and integrity-check records for the IC reader and the RF reader.
 * SQLiteOpenHelper calls onCreate once, when the database file does not yet exist, and that runs
 * the four create methods in order. Later opens with a higher VERSION go through onUpgrade
 * instead, which steps through the versions but changes nothing yet.
 */
package com.bravefen.o2vcat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class SpcnDbHelper extends SQLiteOpenHelper {

    /**
     * File name under the app's databases directory; changing it opens a new, empty database and
     * leaves the old data in the old file.
     */
    private static final String DATABASE_NAME = "spcnvirtualposdb";
    /**
     * Passed to the superclass; raising it makes the next open call onUpgrade with the stored and
     * new values, while onCreate only ever runs for a fresh file.
     */
    public static final int VERSION = 1;

    public static final String TB_TRAN = "tb_tran";
    /**
     * BaseColumns._ID is "_id", the id column name that Android cursor adapters look for.
     */
    public static final String ROW_TRAN_ID = BaseColumns._ID;
    public static final String ROW_TRAN_TYPE = "tran_type";
    public static final String ROW_TRAN_TERMINAL_ID = "terminal_id";
    public static final String ROW_TRAN_BIZ_NUM = "biz_num";
    public static final String ROW_TRAN_BIZ_NAME = "biz_name";
    public static final String ROW_TRAN_OWNER_NAME = "owner_name";
    public static final String ROW_TRAN_BIZ_TEL = "biz_tel";
    public static final String ROW_TRAN_BIZ_ADDR = "biz_addr";
    public static final String ROW_TRAN_AUTH_DATE = "auth_date";
    public static final String ROW_TRAN_AUTH_NUM = "auth_num";
    public static final String ROW_TRAN_CARD_NUM = "card_num";
    public static final String ROW_TRAN_PEM = "pem";
    public static final String ROW_TRAN_ISSUER_NAME = "issuer_name";
    public static final String ROW_TRAN_ISSUER_CODE = "issuer_code";
    public static final String ROW_TRAN_PURCHASER_NAME = "purchaser_name";
    public static final String ROW_TRAN_PURCHASER_CODE = "purchaser_code";
    public static final String ROW_TRAN_MERCHANT_NUM = "merchant_num";
    public static final String ROW_TRAN_INSTALLMENT = "installment";
    public static final String ROW_TRAN_BALANCE = "balance";
    /**
     * Amount, service, tax and balance are all declared TEXT below, so SQL comparisons and ORDER
     * BY on them are textual: "900" sorts after "1000".
     */
    public static final String ROW_TRAN_AMOUNT = "amount";
    public static final String ROW_TRAN_SERVICE = "service";
    public static final String ROW_TRAN_TAX = "tax";
    public static final String ROW_TRAN_SIGN = "sign";
    public static final String ROW_TRAN_AUTH_REQ_MSG = "auth_req_msg";
    public static final String ROW_TRAN_AUTH_RECV_MSG = "auth_recv_msg";
    public static final String ROW_TRAN_IS_CANCEL = "is_cancel";
    public static final String ROW_TRAN_CANCEL_SIGN = "cancel_sign";
    public static final String ROW_TRAN_CANCEL_REQ_MSG = "cancel_req_msg";
    public static final String ROW_TRAN_CANCEL_RECV_MSG = "cancel_recv_msg";

    /**
     * The table is really named "tv_biz", so raw SQL must use this constant rather than a name
     * guessed from it.
     */
    public static final String TB_BIZ = "tv_biz";
    public static final String ROW_BIZ_ID = BaseColumns._ID;
    public static final String ROW_BIZ_TERM_ID = "term_id";
    public static final String ROW_BIZ_NUM = "biz_num";
    public static final String ROW_BIZ_NAME = "biz_name";
    public static final String ROW_BIZ_OWNER_NAME = "biz_owner_name";
    public static final String ROW_BIZ_TEL = "biz_tel";
    public static final String ROW_BIZ_ADDRESS = "biz_address";
    /**
     * Declared integer in createBizTbl, so SQLite's integer affinity stores numeric strings such
     * as "1" from SpcnDbBizUnit as integers.
     */
    public static final String ROW_IS_MAIN_BIZ = "is_main_biz";
    public static final String ROW_IS_DEFAULT_BIZ = "is_default_biz";

    //IC리더 정보용 테이블
    public static final String TB_IC_READER_INTEGRITY = "tb_ic_reader_integrity";
    public static final String ROW_IC_READER_INTEGRITY_ID = BaseColumns._ID;
    public static final String ROW_IC_READER_INTEGRITY_TYPE = "type";
    public static final String ROW_IC_READER_INTEGRITY_DATETIME = "datetime";
    public static final String ROW_IC_READER_INTEGRITY_NAME = "name";
    public static final String ROW_IC_READER_INTEGRITY_VERSION = "ver";
    public static final String ROW_IC_READER_INTEGRITY_RESULT = "result";

    //RF리더 정보용 테이블
    public static final String TB_RF_READER_INTEGRITY = "tb_rf_reader_integrity";
    public static final String ROW_RF_READER_INTEGRITY_ID = BaseColumns._ID;
    public static final String ROW_RF_READER_INTEGRITY_TYPE = "type";
    public static final String ROW_RF_READER_INTEGRITY_DATETIME = "datetime";
    public static final String ROW_RF_READER_INTEGRITY_NAME = "name";
    public static final String ROW_RF_READER_INTEGRITY_VERSION = "ver";
    public static final String ROW_RF_READER_INTEGRITY_RESULT = "result";


    /**
     * Opening is lazy: nothing is created until the first getWritableDatabase or
     * getReadableDatabase call; the null factory means default cursors.
     */
    public SpcnDbHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement in these four
        // methods throws, the whole creation rolls back and is retried on the next open.
        createTranTbl(db);
        createBizTbl(db);
        createTableIcReaderIntegrity(db);
        createTableRfReaderIntegrity(db);
    }
    
    private void createTranTbl(SQLiteDatabase db) {
    	// Placeholders are filled strictly by position, so adding a column needs both a new "%s
    	// TEXT" and a new argument in the same place; the final argument fills PRIMARY KEY(%s). A
    	// single-column primary key of type integer is SQLite's rowid alias, so an insert that
    	// leaves _id out gets the next rowid.
    	final String queryCreateTranTbl = String.format("CREATE TABLE IF NOT EXISTS %s (%s integer NOT NULL, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, "
    			+ "%s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, "
    			+ "%s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, PRIMARY KEY(%s));",
    			TB_TRAN, 
    			ROW_TRAN_ID, 
    			ROW_TRAN_TYPE,
    			ROW_TRAN_TERMINAL_ID,
    			ROW_TRAN_BIZ_NUM,
    			ROW_TRAN_BIZ_NAME,
    			ROW_TRAN_OWNER_NAME,
    			ROW_TRAN_BIZ_TEL,
    			ROW_TRAN_BIZ_ADDR,
    			ROW_TRAN_AUTH_DATE,
    			ROW_TRAN_AUTH_NUM,
    			ROW_TRAN_CARD_NUM,
    			ROW_TRAN_PEM,
    			ROW_TRAN_ISSUER_NAME,
    			ROW_TRAN_ISSUER_CODE,
    			ROW_TRAN_PURCHASER_NAME,
    			ROW_TRAN_PURCHASER_CODE,
    			ROW_TRAN_MERCHANT_NUM,
    			ROW_TRAN_INSTALLMENT,
    			ROW_TRAN_BALANCE,
    			ROW_TRAN_AMOUNT,
    			ROW_TRAN_SERVICE,
    			ROW_TRAN_TAX,
    			ROW_TRAN_SIGN,
    			ROW_TRAN_AUTH_REQ_MSG,
    			ROW_TRAN_AUTH_RECV_MSG,
    			ROW_TRAN_IS_CANCEL,
    			ROW_TRAN_CANCEL_SIGN,
    			ROW_TRAN_CANCEL_REQ_MSG,
    			ROW_TRAN_CANCEL_RECV_MSG,
    			ROW_TRAN_ID);
    			
    	db.execSQL(queryCreateTranTbl);
    	
    	// These CREATE INDEX statements have no IF NOT EXISTS and only run here, on a fresh file;
    	// index names are shared across the whole database, so a new index needs a name other than
    	// ind01 to ind03. auth_date leads each index, so a query filtering on terminal_id alone
    	// cannot use ind01.
    	final String indextbl1 = String.format("CREATE INDEX ind01 ON %s(%s, %s)", TB_TRAN, ROW_TRAN_AUTH_DATE, ROW_TRAN_TERMINAL_ID);
    	db.execSQL(indextbl1);
    	
    	// Adds card number between date and terminal, for lookups by date plus card without a full
    	// scan.
    	final String indextbl2 = String.format("CREATE INDEX ind02 ON %s(%s, %s, %s)", TB_TRAN, ROW_TRAN_AUTH_DATE, ROW_TRAN_CARD_NUM, ROW_TRAN_TERMINAL_ID);
    	db.execSQL(indextbl2);
    	
    	// Covers equality on date, card, approval number, amount and terminal together, the widest
    	// lookup of a single transaction row.
    	final String indextbl3 = String.format("CREATE INDEX ind03 ON %s(%s, %s, %s, %s, %s)", TB_TRAN, ROW_TRAN_AUTH_DATE, ROW_TRAN_CARD_NUM, ROW_TRAN_AUTH_NUM, ROW_TRAN_AMOUNT, ROW_TRAN_TERMINAL_ID);
    	db.execSQL(indextbl3);
    }
    
    private void createBizTbl(SQLiteDatabase db) {
    	// Same positional fill as the transaction table, with the two flag columns typed integer;
    	// this table gets no index.
    	final String queryCreateBizTbl = String.format("CREATE TABLE IF NOT EXISTS %s (%s integer NOT NULL, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s integer,"
    			+ "%s integer,PRIMARY KEY(%s));",
    			TB_BIZ,
    			ROW_BIZ_ID,
    			ROW_BIZ_TERM_ID, 
    			ROW_BIZ_NUM, 
    			ROW_BIZ_NAME, 
    			ROW_BIZ_OWNER_NAME, 
    			ROW_BIZ_TEL, 
    			ROW_BIZ_ADDRESS,  
    			ROW_IS_MAIN_BIZ,
    			ROW_IS_DEFAULT_BIZ,
    			ROW_BIZ_ID);		
    	db.execSQL(queryCreateBizTbl);
    }

    private void createTableIcReaderIntegrity(SQLiteDatabase db) {
        // type and result are integer columns, datetime, name and ver are text.
        final String queryCreateTranTbl = String.format("CREATE TABLE IF NOT EXISTS %s (%s integer NOT NULL, %s integer, %s TEXT, %s TEXT, %s TEXT, %s integer, PRIMARY KEY(%s));",
                TB_IC_READER_INTEGRITY,
                ROW_IC_READER_INTEGRITY_ID,
                ROW_IC_READER_INTEGRITY_TYPE,
                ROW_IC_READER_INTEGRITY_DATETIME,
                ROW_IC_READER_INTEGRITY_NAME,
                ROW_IC_READER_INTEGRITY_VERSION,
                ROW_IC_READER_INTEGRITY_RESULT,
                ROW_IC_READER_INTEGRITY_ID);

        db.execSQL(queryCreateTranTbl);
    }

    private void createTableRfReaderIntegrity(SQLiteDatabase db) {
        // Same column layout as the IC reader table; only the table name differs.
        final String queryCreateTranTbl = String.format("CREATE TABLE IF NOT EXISTS %s (%s integer NOT NULL, %s integer, %s TEXT, %s TEXT, %s TEXT, %s integer, PRIMARY KEY(%s));",
                TB_RF_READER_INTEGRITY,
                ROW_RF_READER_INTEGRITY_ID,
                ROW_RF_READER_INTEGRITY_TYPE,
                ROW_RF_READER_INTEGRITY_DATETIME,
                ROW_RF_READER_INTEGRITY_NAME,
                ROW_RF_READER_INTEGRITY_VERSION,
                ROW_RF_READER_INTEGRITY_RESULT,
                ROW_RF_READER_INTEGRITY_ID);

        db.execSQL(queryCreateTranTbl);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies one step per version: from 1 to 3 the loop visits 2 and then 3, and each step
        // would get its own case. With only a default branch, raising VERSION leaves every table
        // unchanged. Downgrades never reach this method, since SQLiteOpenHelper sends them to
        // onDowngrade.
        if(oldVersion < newVersion) {
            for(int i = oldVersion + 1; i < newVersion + 1; i++) {
                switch(i) {
                    // Version update
                    default :
                        break;
                }
            }
        }
    }
}
