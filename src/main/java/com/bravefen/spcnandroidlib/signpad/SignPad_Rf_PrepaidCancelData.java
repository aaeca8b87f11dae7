/*
 * Holds the request values and the running results of one prepaid card cancel exchange. The
 * constructor takes the request values and starts every result empty or zero; callers then store
 * sign-pad strings, card type, amounts, message bytes and counters through setters and read them
 * back through getters. Four 1024-byte buffers hold message bytes, each paired with a length field
 * telling how many leading bytes count. The message setters copy into these buffers rather than
 * keeping the caller's array.
 */
package com.bravefen.spcnandroidlib.signpad;

import android.content.Context;

import java.util.Arrays;

public class SignPad_Rf_PrepaidCancelData {
	private String terminalNo;
	private String bizName;
	private String docSeq;
	private String samType;
	private String receiptNo;
	/**
	 * Original amount as an int; the two string getters below format it.
	 */
	private int org_money;
	private String org_date;
	private String org_receiptNo;
	private int isBeep;
	private String beforeAmount;
	private String cardId;
	private String msg1;
	private String msg2;
	private String msg3;
	private String signPadGetData_Start = "";
	private String signPadGetData_End = "";
	/**
	 * Start-stage results default to empty strings, so getOutStartBeforeAmountInt fails until a
	 * numeric amount is set.
	 */
	private String outStartCardType = "";
	private String outStartBeforeAmount = "";
	private String outStartBeforeCardId = "";
	private int vanReqMsg_CC_Len;
	private int vanResMsg_CD_Len;
	private int vanReqMsg_CE_Len;
	private int vanResMsg_CF_Len;
	/**
	 * Fixed at 1024 bytes and never reallocated; a setter given a length above 1024 throws
	 * ArrayIndexOutOfBoundsException before the stored length changes.
	 */
	private byte[] vanReqMsg_CC = new byte[1024];
	private byte[] vanResMsg_CD = new byte[1024];
	private byte[] vanReqMsg_CE = new byte[1024];
	private byte[] vanResMsg_CF = new byte[1024];
	private int rc_RF_PrepaidCardCancel_End = 0;
	
	/**
	 * Retry count, raised one step at a time by setRetryCardInfo_Add or set directly.
	 */
	private int retryCardInfo = 0;
	private int isMatchAmount = 0;
	
	private String outEndCardType = "";
	private String outEndAfterAmount = "";
	private Context context;
	
	/**
	 * Keeps the passed references as they are; the fills and zero assignments leave every result
	 * in its starting state, the same as the field initializers.
	 */
	public SignPad_Rf_PrepaidCancelData(Context context, String terminalNo, String bizName, String docSeq, String samType,
			String receiptNo, int org_money, String org_date, String org_receiptNo, int isBeep,
			String beforeAmount, String cardId, String msg1, String msg2, String msg3) {
		this.context = context;
		this.terminalNo = terminalNo;
		this.bizName = bizName;
		this.docSeq = docSeq;
		this.samType = samType;
		this.receiptNo = receiptNo;
		this.org_money = org_money;
		this.org_date = org_date;
		this.org_receiptNo = org_receiptNo;
		this.isBeep = isBeep;
		this.beforeAmount = beforeAmount;
		this.cardId = cardId;
		this.msg1 = msg1;
		this.msg2 = msg2;
		this.msg3 = msg3;
		
		vanReqMsg_CC_Len = 0;
		vanResMsg_CD_Len = 0;
		vanReqMsg_CE_Len = 0;
		vanResMsg_CF_Len = 0;
		Arrays.fill( vanReqMsg_CC, (byte) 0 );
		Arrays.fill( vanResMsg_CD, (byte) 0 );
		Arrays.fill( vanReqMsg_CE, (byte) 0 );
		Arrays.fill( vanResMsg_CF, (byte) 0 );
		rc_RF_PrepaidCardCancel_End = 0;
		retryCardInfo = 0;
		
		isMatchAmount = 0;
	}
	
	/**
	 * The context is fixed at construction; no setter exists.
	 */
	public Context getContext() {
		return context;
	}
	
	public String getTerminalNo() {
		return terminalNo;
	}

	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}

	public String getBizName() {
		return bizName;
	}

	public void setBizName(String bizName) {
		this.bizName = bizName;
	}

	public String getDocSeq() {
		return docSeq;
	}

	public void setDocSeq(String docSeq) {
		this.docSeq = docSeq;
	}

	public String getSamType() {
		return samType;
	}

	public void setSamType(String samType) {
		this.samType = samType;
	}

	public String getReceiptNo() {
		return receiptNo;
	}

	public void setReceiptNo(String receiptNo) {
		this.receiptNo = receiptNo;
	}

	/**
	 * Plain decimal, e.g. 1500 gives "1500".
	 */
	public String getOrg_money_String() {
		return String.format("%d", this.org_money);
	}
	
	/**
	 * Zero-padded to ten characters: 1500 gives "0000001500"; a negative value keeps its sign
	 * inside the width, -5 giving "-000000005".
	 */
	public String getOrg_money_String_ZeroPadding() {
		return String.format("%010d", this.org_money);
	}
	
	public int getOrg_money() {
		return org_money;
	}

	public void setOrg_money(int org_money) {
		this.org_money = org_money;
	}

	public String getOrg_date() {
		return org_date;
	}

	public void setOrg_date(String org_date) {
		this.org_date = org_date;
	}

	public String getOrg_receiptNo() {
		return org_receiptNo;
	}

	public void setOrg_receiptNo(String org_receiptNo) {
		this.org_receiptNo = org_receiptNo;
	}

	public int getIsBeep() {
		return isBeep;
	}

	public void setIsBeep(int isBeep) {
		this.isBeep = isBeep;
	}
	
	public String getBeforeAmount() {
		return beforeAmount;
	}

	public void setBeforeAmount(String beforeAmount) {
		this.beforeAmount = beforeAmount;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getMsg1() {
		return msg1;
	}

	public void setMsg1(String msg1) {
		this.msg1 = msg1;
	}

	public String getMsg2() {
		return msg2;
	}

	public void setMsg2(String msg2) {
		this.msg2 = msg2;
	}

	public String getMsg3() {
		return msg3;
	}

	public void setMsg3(String msg3) {
		this.msg3 = msg3;
	}

	public String getSignPadGetData_Start() {
		return signPadGetData_Start;
	}

	public void setSignPadGetData_Start(String signPadGetData_Start) {
		this.signPadGetData_Start = signPadGetData_Start;
	}

	public String getSignPadGetData_End() {
		return signPadGetData_End;
	}

	public void setSignPadGetData_End(String signPadGetData_End) {
		this.signPadGetData_End = signPadGetData_End;
	}
	
	public String getOutStartCardType() {
		return outStartCardType;
	}

	public void setOutStartCardType(String outStartCardType) {
		this.outStartCardType = outStartCardType;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException on the initial empty string or any non-numeric
	 * text; leading zeros are accepted, so "0012000" gives 12000.
	 */
	public int getOutStartBeforeAmountInt() {
		return Integer.parseInt(this.outStartBeforeAmount);
	}

	public String getOutStartBeforeAmount() {
		return outStartBeforeAmount;
	}

	public void setOutStartBeforeAmount(String outStartBeforeAmount) {
		this.outStartBeforeAmount = outStartBeforeAmount;
	}
	
	public String getOutStartBeforeCardId() {
		return outStartBeforeCardId;
	}

	public void setOutStartBeforeCardId(String outStartBeforeCardId) {
		this.outStartBeforeCardId = outStartBeforeCardId;
	}

	public int getVanReqMsg_CC_Len() {
		return vanReqMsg_CC_Len;
	}

	/**
	 * Sets only the length and leaves the buffer as it is, which pairs with writing straight into
	 * the array from getVanReqMsg_CC.
	 */
	public void setVanReqMsg_CC_Len(int vanReqMsg_CC_Len) {
		this.vanReqMsg_CC_Len = vanReqMsg_CC_Len;
	}

	/**
	 * Returns the internal buffer itself, so writes through it change the stored message; bytes
	 * past the length may still hold data from a longer earlier message.
	 */
	public byte[] getVanReqMsg_CC() {
		return vanReqMsg_CC;
	}

	/**
	 * Copies the first vanReqMsg_CC_Len bytes of the given array; a length of zero or less copies
	 * nothing but is still recorded. Bytes beyond the new length are not cleared, and the source
	 * must hold at least that many bytes or arraycopy throws.
	 */
	public void setVanReqMsg_CC(byte[] vanReqMsg_CC, int vanReqMsg_CC_Len) {
		if (vanReqMsg_CC_Len > 0) {
			System.arraycopy(vanReqMsg_CC, 0, this.vanReqMsg_CC, 0, vanReqMsg_CC_Len);
		}
		this.vanReqMsg_CC_Len = vanReqMsg_CC_Len;
	}

	public int getVanResMsg_CD_Len() {
		return vanResMsg_CD_Len;
	}

	public void setVanResMsg_CD_Len(int vanResMsg_CD_Len) {
		this.vanResMsg_CD_Len = vanResMsg_CD_Len;
	}

	public byte[] getVanResMsg_CD() {
		return vanResMsg_CD;
	}

	/**
	 * Same rules as setVanReqMsg_CC: a positive length copies, any other only records, and nothing
	 * past the length is cleared.
	 */
	public void setVanResMsg_CD(byte[] vanResMsg_CD, int vanResMsg_CD_Len) {
		if (vanResMsg_CD_Len > 0) {
			System.arraycopy(vanResMsg_CD, 0, this.vanResMsg_CD, 0, vanResMsg_CD_Len);
		}
		this.vanResMsg_CD_Len = vanResMsg_CD_Len;
	}

	public int getVanReqMsg_CE_Len() {
		return vanReqMsg_CE_Len;
	}

	public void setVanReqMsg_CE_Len(int vanReqMsg_CE_Len) {
		this.vanReqMsg_CE_Len = vanReqMsg_CE_Len;
	}

	public byte[] getVanReqMsg_CE() {
		return vanReqMsg_CE;
	}

	/**
	 * Same copy-then-record rule as the other message setters.
	 */
	public void setVanReqMsg_CE(byte[] vanReqMsg_CE, int vanReqMsg_CE_Len) {
		if (vanReqMsg_CE_Len > 0) {
			System.arraycopy(vanReqMsg_CE, 0, this.vanReqMsg_CE, 0, vanReqMsg_CE_Len);
		}
		this.vanReqMsg_CE_Len = vanReqMsg_CE_Len;
	}

	public int getVanResMsg_CF_Len() {
		return vanResMsg_CF_Len;
	}

	public void setVanResMsg_CF_Len(int vanResMsg_CF_Len) {
		this.vanResMsg_CF_Len = vanResMsg_CF_Len;
	}

	public byte[] getVanResMsg_CF() {
		return vanResMsg_CF;
	}

	/**
	 * Same copy-then-record rule; the 1024-byte limit applies here too.
	 */
	public void setVanResMsg_CF(byte[] vanResMsg_CF, int vanResMsg_CF_Len) {
		if (vanResMsg_CF_Len > 0) {
			System.arraycopy(vanResMsg_CF, 0, this.vanResMsg_CF, 0, vanResMsg_CF_Len);
		}
		this.vanResMsg_CF_Len = vanResMsg_CF_Len;
	}

	/**
	 * End-step result code, 0 until set.
	 */
	public int getRc_RF_PrepaidCardCancel_End() {
		return rc_RF_PrepaidCardCancel_End;
	}

	public void setRc_RF_PrepaidCardCancel_End(int rc_RF_PrepaidCardCancel_End) {
		this.rc_RF_PrepaidCardCancel_End = rc_RF_PrepaidCardCancel_End;
	}
	
	public int getRetryCardInfo() {
		return retryCardInfo;
	}

	public void setRetryCardInfo(int retryCardInfo) {
		this.retryCardInfo = retryCardInfo;
	}
	
	/**
	 * Adds one to the retry count on each call.
	 */
	public void setRetryCardInfo_Add() {
		retryCardInfo++;
	}

	/**
	 * @return the isMatchAmount
	 */
	public int getIsMatchAmount() {
		return isMatchAmount;
	}

	/**
	 * @param isMatchAmount the isMatchAmount to set
	 */
	public void setIsMatchAmount(int isMatchAmount) {
		this.isMatchAmount = isMatchAmount;
	}

	/**
	 * @return the outEndCardType
	 */
	public String getOutEndCardType() {
		return outEndCardType;
	}

	/**
	 * @param outEndCardType the outEndCardType to set
	 */
	public void setOutEndCardType(String outEndCardType) {
		this.outEndCardType = outEndCardType;
	}

	/**
	 * @return the outEndAfterAmount
	 */
	public String getOutEndAfterAmount() {
		return outEndAfterAmount;
	}

	/**
	 * @param outEndAfterAmount the outEndAfterAmount to set
	 */
	public void setOutEndAfterAmount(String outEndAfterAmount) {
		this.outEndAfterAmount = outEndAfterAmount;
	}
}
