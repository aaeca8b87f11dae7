/*
 * Gives callers one lazily created object whose native methods are served by the shared library
 * spcnpos, which is loaded once when the class initializes. Building that object reads LOG_PATH
 * from the CONFIG section through SpcnIni and tries to create that directory tree. Because the
 * constructor is private and runs inside getInstance, the folder step always happens before any
 * native method can be reached. The native methods either exchange raw byte arrays and return an
 * int, or return a new byte array.
 */
package com.bravefen.spcnandroidlib.van;

import com.bravefen.spcnandroidlib.common.SpcnIni;

import java.io.File;

public class SpcnNdk
{
	/**
	 * Null until the first getInstance call, then reused by every later call.
	 */
	private static SpcnNdk mInstance = null;

	/**
	 * The first call runs the constructor and its folder step. Later calls return the stored
	 * object without reading the config again.
	 */
	public static SpcnNdk getInstance()
	{
		if (mInstance == null)
			mInstance = new SpcnNdk();

		return mInstance;
	}

	private SpcnNdk()
	{
		// If no path comes back, no folder is touched.
		String logFilePath = SpcnIni.read("CONFIG", "LOG_PATH");
		if (logFilePath == null || logFilePath == "") { }
		else
		{
			File folder = new File(logFilePath);
			if (!folder.exists())
			{
				// mkdirs also creates missing parents. For example, it makes a/b/c when only a
				// exists.
				folder.mkdirs();
			}
		}
	}

    static {
        // Runs once at class initialization, before getInstance can return. If the library cannot
        // be loaded, the class initializer fails and later uses of SpcnNdk throw
        // NoClassDefFoundError. On Android the name maps to libspcnpos.so.
        System.loadLibrary("spcnpos");
    }

    /**
     * The runtime looks up native implementations by package, class and method name unless the
     * library registers them itself. Renaming these methods or moving the class can therefore make
     * calls fail with UnsatisfiedLinkError. Arrays are passed by reference, so native code can
     * write into any array argument the caller supplies.
     */
    public native int makebq(byte[] pos_id, byte[] pos_serial, byte[] plainPassword, byte[] requestTime, byte[] transactionUniqueId, long totalAmount, long taxAmount, long serviceTax, byte[] egfm, byte[] mandatorySubField, int mandatorySubFieldLen);
    public native int makebs(byte[] pos_id, byte[] pos_serial, byte[] plainPassword, byte[] requestTime, byte[] transactionUniqueId, long totalAmount, long taxAmount, long serviceTax, byte[] egfm, byte[] org_transactionUniqueId, byte[] org_approvalNo, byte[] org_approvalDate, byte[] mandatorySubField, int mandatorySubFieldLen);
    public native int makeNA(byte[] egfm, byte[] QR_pos_id , byte[] QR_pos_serial, byte[] plainPassword, byte[] QR_requestTime, short seqNum, long totalAmount, long taxAmount, long serviceTax, byte[] QR_transactionUniqueId, byte[] QR_SerialNo, int barcode_len, byte[] barcode_data, byte[] CPMaddinfotxt, byte[] app_version, byte[] mandatorySubField, int mandatorySubFieldLen);
    public native int isCpmQR(byte[] inputData);
    public native int makeK2(byte[] egfm, byte[] posid, byte[] requestTime, byte[] pin, byte[] card_number, byte[] card_expire, byte[] transactionUniqueId, int isPin);
    public native int makeK4(byte[] egfm, byte[] posid, byte[] requestTime, byte[] uuid, byte[] SerialNo, byte[] pin, byte[] card_number, byte[] card_expire, int isPin);
    public native int makeIY(byte[] egfm, byte[] paotName, byte[] paot_id, byte[] mpr_id, byte[] pos_serial, short seqNum, long totalAmount, long taxAmount, long serviceTax, byte[] channel_url, byte[] channel_key, byte[] refund_serialNo, byte[] requestTime, byte[] mandatorySubField, int mandatorySubFieldLen);
    public native int makeli(byte[] pos_serial, byte[] pos_id, byte[] pos_name, byte[] pos_version, byte[] client_id, byte[] plainPassword, byte[] join_pos_id, byte[] join_pos_key, byte[] join_pos_url, int isTMS);
    public native int makedn(byte[] egfm, byte[] pos_id, byte[] pos_serial, byte[] plainPassword, byte[] requestTime, byte[] transactionUniqueId, byte[] org_tran_id, byte[] join_pos_url, byte[] mandatorySubField, int mandatorySubFieldLen);
    public native int makeNC(byte[] egfm, byte[] QR_pos_id , byte[] QR_pos_serial, byte[] plainPassword, byte[] store_id, short seqNum, long totalAmount, long taxAmount, long serviceTax, byte[] QR_requestTime, byte[] QR_transactionUniqueId, byte[] StoreIdhash,  int barcode_len, byte[] barcode_data, byte[] CPMaddinfotxt, byte[] app_version, byte[] mandatorySubField, int mandatorySubFieldLen);
    public native int makept(byte[] egfm, byte[] pos_id, byte[] pos_serial, byte[] password, byte[] requestTime, byte[] tran_id, long pay_amount, byte[] masked_pan, byte[] pay_desc, byte[] pay_code, byte[] bank_tid, byte[] join_pos_url, byte[] mandatorySubField, int mandatorySubFieldLen);
    public native int MakeSignData(byte[] in_data, int in_length, byte[] unit_id);
    public native int DecSignData(byte[] in_data, int in_length, byte[] unit_id);
    public native int GetForceCancelMsg(byte[] result_msg, int result_msg_len, byte[] pos_id, int pos_id_len, byte[] egfm);
    /**
     * Arguments are matched by position on the native side, so the order of each array and its
     * accompanying ints must stay as declared.
     */
    public native int InappForceCancel(byte[] trade_number, int trade_number_len, int trade_number_space_len, byte[] tran_dtm, int tran_dtm_len, int tran_dtm_space_len, byte[] resultList, int resultListLen, int resultListSpaceLen, byte[] egfm);
    public native int MakeEncTrackII(byte[] src_track2, int src_track2_len, byte[] egfm, int egfm_len, byte[] card_exp, int card_bin_len);
    public native int RequestApproval(byte[] crypt_val, int crypt_val_len, int crypt_val_size, byte[] auth_triid, int auth_triid_len, int auth_triid_len_real, byte[] egfm, int egfm_len, int egfm_len_real, byte[] posid);
    public native int ReadApplicationList(byte[] pos_id, byte[] egfm);
    public native int ReadApplicationData(byte[] pos_id, byte[] trade_list, int trade_list_len, int trade_list_space_len, byte[] egfm);
    public native int EncPinData(byte[] card_num, int card_num_len, byte[] pin_num, int pin_num_len, byte[] out_buf,int out_buf_len );

    /**
     * Unlike the methods above, these two hand their result back as a new array from native code
     * rather than an int.
     */
    public native byte[] EncryptPinBlock(byte[] aes_key, byte[] pin, byte[] card_num);
    public native byte[] DecryptPinBlock(byte[] aes_key, byte[] pin, byte[] card_num);
}
