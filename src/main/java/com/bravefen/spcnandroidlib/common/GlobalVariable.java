package com.bravefen.spcnandroidlib.common;

/**
 * Library-wide state shared by the reader, sign pad, printer and VAN classes.
 */
public class GlobalVariable {

    /** Size of every receive and work buffer (twice 4096). */
    public static int MAX_DATA_SIZE = 8192;

    /** VAN request and response of the current transaction. SpcnVan may replace these arrays. */
    public static byte[] reqMsg = new byte[MAX_DATA_SIZE];
    public static byte[] resMsg = new byte[MAX_DATA_SIZE];
    public static int reqLen = 0;
    public static int resLen = 0;

    /** Copy of a message for masked logging; whole frames are copied in. */
    public static byte[] g_Log_Buf = new byte[MAX_DATA_SIZE];

    /** VAN host: CommonUtil.getServerIp/getServerPort read the INI; SPCN_PORT is the default port. */
    public static String SPCN_IP = "";
    public static int SPCN_PORT = 15001;

    /** Busy flags of the IC reader and sign pad jobs; a cancel clears them. */
    public static boolean mIsRunIcReader = false;
    public static boolean mIsRunSignPad = false;

    /** Working key index (2) and working key (16) sent in sign pad and reader PIN requests. */
    public static String G_WORKING_KEY_IDX = "00";
    public static String G_WORKING_KEY = "0000000000000000";

    /** Time (SystemClock.elapsedRealtime) of the last accepted click, see OnSingleClickListener. */
    public static long mLastClickTime = 0;
}
