/*
 * Splits a framed response message into up to seventeen string fields, turns byte 4 of a response
 * into a result code, builds encrypted track II data through the native SpcnNdk library, and
 * copies parsed fields into an IC_CHIP_DATA record. EncodeRfCreditResMsg splits the frame on 0x1C
 * bytes and hands each piece to Insert_RF_RES_MSG_INDEX, which stores it in field2..field18 with
 * its length in len2..len18. Copy_RF_IC_CHIP_DATA then reads those public fields from an instance
 * that has already been parsed. The parsed fields are instance state, so fields a parse never
 * reaches keep their values from an earlier parse.
 */
package com.bravefen.spcnandroidlib.signpad;

import android.content.Context;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.reader.classes.IC_CHIP_DATA;
import com.bravefen.spcnandroidlib.van.SpcnNdk;

import java.util.Arrays;
import java.util.List;

public class SignPad_Rf_CreditData {
	/**
	 * Lengths of the parsed fields, each set together with the matching fieldN: parse index 0
	 * lands in len2/field2, index 16 in len18/field18.
	 */
	public int len2 = 0, len3 = 0, len4 = 0, len5 = 0, len6 = 0, len7 = 0, len8 = 0, len9 = 0;
	public int len10 = 0, len11 = 0, len12 = 0, len13 = 0, len14 = 0, len15 = 0, len16 = 0, len17 = 0, len18 = 0;
	
	public String field2 = "", field3 = "", field4 = "", field5 = "", field6 = "", field7 = "", field8 = "", field9 = "";
	public String field10 = "", field11 = "", field12 = "", field13 = "", field14 = "", field15 = "", field16 = "", field17 = "", field18 = "";
	
	/**
	 * Reads byte 4 as unsigned: 0 gives 1, and any other value v gives -(2000 + v), so 0x85
	 * (signed -123, unsigned 133) gives -2133. A null array or one shorter than five bytes hits
	 * the catch and gives -2000.
	 */
	public int Make_RF_Rescode(byte[] byaData) {
		int val = 1;
		try {
			val = byaData[4];
			if (val < 0) {
				val = (256 + val);
			}
			if (val == 0) {
				return 1;
			} else {
				val += 2000;
				return (val*-1);
			}
		} catch (Exception e) {
			return (-2000);
		}
	}
	
	/**
	 * Returns length when byte 0 is 0x02 and byte length-2 is 0x03, -214 for bad arguments or a
	 * wrong first byte, and -215 when 0x03 is not at length-2. Scanning starts at index 5, so
	 * bytes 1..4 never become fields. Example: 02 h h h h 'A' 1C 'B' 'C' 03 x (length 11) yields
	 * field2 "A" (len2 1), field3 "BC" (len3 2) and field4 holding the 0x03 byte (len4 1).
	 */
	public int EncodeRfCreditResMsg(byte[] data, int length) {
		if (data == null || length < 2 || length > data.length) {
			return -214;
		}
		// At least 4096 bytes; one field at a time accumulates here until a 0x1C or 0x03 ends it.
		byte[] outdata = new byte[Math.max(4096, length)];
		byte charvalue;
		int gsIndex = 0;
		int outlen = 0;
		
		charvalue = data[0];
		if((int)(charvalue&0xff) == 0x02) {
			charvalue = data[(int)(length-0x02)];
			if((int)(charvalue&0xff) == 0x03) {
				gsIndex = 0;
				Arrays.fill( outdata, (byte) 0 );
				// The loop stops at the first 0x03 from index 5 on, which may come before
				// length-2; any bytes after it are ignored.
				for(int i=5; i< length; i++) {
					charvalue = data[i];
					
					if((int)(charvalue&0xff) == 0x03) {
						// Stores the field gathered so far even when it is empty, for example when
						// 0x03 directly follows a 0x1C.
						Insert_RF_RES_MSG_INDEX(outdata, outlen, gsIndex);
						
						// ETX itself is stored as the next field
						Arrays.fill( outdata, (byte) 0 );
						outlen = 0;
						outdata[outlen] = data[i];
						gsIndex++;
						outlen++;
						Insert_RF_RES_MSG_INDEX(outdata, outlen, gsIndex);
						break;
					} else if((int)(charvalue&0xff) == 0x1c) {
						// Two adjacent 0x1C bytes store an empty field of length 0; past the
						// seventeenth field the index still grows but Insert_RF_RES_MSG_INDEX
						// drops the data.
						Insert_RF_RES_MSG_INDEX(outdata, outlen, gsIndex);
						gsIndex++;

						Arrays.fill( outdata, (byte) 0 );
						outlen = 0;
					} else {
						outdata[outlen] = data[i];
						outlen++;
					}
				}
				return length;
			} else {
				return -215;
			}
		} else {
			return -214;
		}
	}
	
	/**
	 * Maps the running field index to a fieldN/lenN pair, 0 to field2 up to 16 to field18; any
	 * higher index falls to default and is dropped. Each string is built from the first len bytes
	 * of ByData by CommonUtil.getSpcnByteArrByLength.
	 */
	private void Insert_RF_RES_MSG_INDEX(byte[] ByData, int len, int gsIndex) {
		switch(gsIndex) {
		case 0:
			len2 = len;
			field2 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len2);
			break;
		case 1:
			len3 = len;
			field3 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len3);
			break;
		case 2:
			len4 = len;
			field4 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len4);
			break;
		case 3:
			len5 = len;
			field5 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len5);
			break;
		case 4:
			len6 = len;
			field6 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len6);
			break;
		case 5:
			len7 = len;
			field7 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len7);
			break;
		case 6:
			len8 = len;
			field8 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len8);
			break;
		case 7:
			len9 = len;
			field9 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len9);
			break;
		case 8:
			len10 = len;
			field10 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len10);
			break;
		case 9:
			len11 = len;
			field11 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len11);
			break;
		case 10:
			len12 = len;
			field12 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len12);
			break;
		case 11:
			len13 = len;
			field13 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len13);
			break;
		case 12:
			len14 = len;
			field14 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len14);
			break;
		case 13:
			len15 = len;
			field15 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len15);
			break;
		case 14:
			len16 = len;
			field16 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len16);
			break;
		case 15:
			len17 = len;
			field17 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len17);
			break;
		case 16:
			len18 = len;
			field18 = CommonUtil.getSpcnByteArrByLength(ByData, 0, len18);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Passes the card id and expiry bytes with the given lengths to the native MakeEncTrackII,
	 * which writes into a 1024-byte buffer. A positive return is taken as the byte count of the
	 * result; zero or a negative code yields an empty string. The given lengths are passed on as
	 * they are, not checked against the byte arrays.
	 */
	public String GetTrackIIData(Context mContext, String cardId, int cardId_ln, String cardExp, int cardExp_ln) {
		int  rc  = 0;
		byte[] trackData = new byte[1024];
		String tempData = "";
		
		Arrays.fill( trackData, (byte) 0 );
		rc = SpcnNdk.getInstance().MakeEncTrackII(cardId.getBytes(), cardId_ln, cardExp.getBytes(), cardExp_ln, trackData, trackData.length);
		if (rc > 0) {
			tempData = CommonUtil.getSpcnByteArrByLength(trackData, 0, rc);
		} else {
			tempData = "";
		}
		
		// wipe the track buffer
		Arrays.fill( trackData, (byte) 0 );
		// Zero, then 0xFF, then zero again, so every byte is overwritten more than once and the
		// array ends all-zero.
		Arrays.fill( trackData, (byte) (0xff) );
		Arrays.fill( trackData, (byte) 0 );
		
		return tempData;
	}

	/**
	 * Copies Length bytes of Param's default-charset encoding, starting at byte StartIndex, to the
	 * start of Data. System.arraycopy throws IndexOutOfBoundsException when Param is too short or
	 * Data too small, and copies nothing then.
	 */
	private void Copy_RF_IC_CHIP_DATA_FIELD(byte[] Data, String Param, int StartIndex, int Length) {
	    System.arraycopy(Param.getBytes(), StartIndex, Data, 0, Length);
	}

	/**
	 * Fills chipData from the parsed fields of Rf_CreditData, not of this instance: field11 gives
	 * 12 bytes, field12..field15 their parsed lengths, field2's first character the user type, and
	 * field16 is cut into consecutive slices. Any source that is too short makes a copy throw and
	 * leaves chipData partly filled.
	 */
	public void Copy_RF_IC_CHIP_DATA(IC_CHIP_DATA chipData, SignPad_Rf_CreditData Rf_CreditData) {
	    //01.단말기ID
		chipData.len1 = 12;
	    
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field1, Rf_CreditData.field11, 0, chipData.len1);
	    //02.사용처리구분
	    chipData.len2 = 0x02;
	    // Default "00"; the branch at the end overwrites it with "01".
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field2, "00", 0, chipData.len2);

	    //03.가맹점번호
	    chipData.len3 = Rf_CreditData.len12;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field3, Rf_CreditData.field12, 0, chipData.len3);
	    //04.거래일시
	    chipData.len4 = Rf_CreditData.len14;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field4, Rf_CreditData.field14, 0, chipData.len4);

	    //05.거래일련번호
	    chipData.len5 = Rf_CreditData.len15;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field5, Rf_CreditData.field15, 0, chipData.len5);

	    //06.사용자구분(P -> M, U -> K)
	    chipData.len6 = 0x01;
	    String temp1 = "";
	    // substring(0, 1) throws StringIndexOutOfBoundsException when field2 is empty; any first
	    // character other than P or U is copied unchanged.
	    temp1 = Rf_CreditData.field2.substring(0, 1);
	    if (temp1.equals("P")) {
	        temp1 = "M";
	    } else if (temp1.equals("U")) {
	        temp1 = "K";
	    }

	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field6, temp1, 0, chipData.len6);
	    //07.승인번호
	    chipData.len7 = Rf_CreditData.len13;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field7, Rf_CreditData.field13, 0, chipData.len7);
	    //08.단축번호
	    chipData.len8 = 0x10;

	    // field16 is sliced back to back, 16+2+8+4+10+6+2+4+6+6+2+8+2+4+4+4 bytes at offsets 0
	    // through 84, so it must hold at least 88 bytes.
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field8, Rf_CreditData.field16, 0, chipData.len8);
	    //09.CA&RID
	    chipData.len9 = 0x02;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field9, Rf_CreditData.field16, 16, chipData.len9);
	    //10.Pan Sequence No
	    chipData.len10 = 0x08;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field10, Rf_CreditData.field16, 18, chipData.len10);
	    //11.Pan Effective Date
	    chipData.len11 = 0x04;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field11, Rf_CreditData.field16, 26, chipData.len11);
	    //12.Pan Expiry Date
	    chipData.len12 = 0x0A;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field12, Rf_CreditData.field16, 30, chipData.len12);
	    //13.State Code
	    chipData.len13 = 0x06;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field13, Rf_CreditData.field16, 40, chipData.len13);
	    //14.Contact Blackoutr
	    chipData.len14 = 0x02;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field14, Rf_CreditData.field16, 46, chipData.len14);
	    //15.Contactless Range 정보
	    chipData.len15 = 0x04;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field15, Rf_CreditData.field16, 48, chipData.len15);
	    //16.Acquirer ID
	    chipData.len16 = 0x06;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field16, Rf_CreditData.field16, 52, chipData.len16);
	    //17.Affiliation ID
	    chipData.len17 = 0x06;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field17, Rf_CreditData.field16, 58, chipData.len17);
	    //18.Terminal Type
	    chipData.len18 = 0x02;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field18, Rf_CreditData.field16, 64, chipData.len18);
	    //19.CAPK Version
	    chipData.len19 = 0x08;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field19, Rf_CreditData.field16, 66, chipData.len19);
	    //20.Contact Transaction Limit
	    chipData.len20 = 0x02;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field20, Rf_CreditData.field16, 74, chipData.len20);
	    //21.Contact Floor Limit
	    chipData.len21 = 0x04;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field21, Rf_CreditData.field16, 76, chipData.len21);
	    //22.Channel Flow
	    chipData.len22 = 0x04;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field22, Rf_CreditData.field16, 80, chipData.len22);
	    //23.Contact Amount 0(Cash BACK)
	    chipData.len23 = 0x04;
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field23, Rf_CreditData.field16, 84, chipData.len23);
	    //24.국내전용(EMV ICC) 여부
	    chipData.len24 = 0x01;
	    // A single space byte.
	    Copy_RF_IC_CHIP_DATA_FIELD(chipData.field24, " ", 0, chipData.len24);
	    //25.거래 복구데이터 사용유무
	    String[] ArrCardSign = {"P","V","J","A","C","U"};
	    // A fixed-size view over the array, used only for the contains check.
	    List<String> list = Arrays.asList(ArrCardSign);
	    temp1 = Rf_CreditData.field2.substring(0, 1);
	    if (list.contains(temp1)) {
	        // Only when field17 starts with "0002" are the 8 bytes from its byte 6 copied, so
	        // field17 then needs at least 14 bytes; otherwise len25 and field25 keep whatever
	        // chipData already held.
	        if (Rf_CreditData.field17.startsWith("0002")) {
	            chipData.len25 = 0x08;
	            Copy_RF_IC_CHIP_DATA_FIELD(chipData.field25, Rf_CreditData.field17, 6, chipData.len25);
	            //02.사용처리구분
	            chipData.len2 = 0x02;
	            // This replaces the "00" written earlier, so the two writes must stay in this
	            // order.
	            Copy_RF_IC_CHIP_DATA_FIELD(chipData.field2, "01", 0, chipData.len2);
	        }
	    }
	}
}
