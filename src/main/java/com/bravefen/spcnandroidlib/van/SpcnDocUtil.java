package com.bravefen.spcnandroidlib.van;

import android.util.Base64;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SpcnBase64;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.reader.classes.IC_CHIP_DATA;
import com.bravefen.spcnandroidlib.reader.classes.READER_RES_MSG;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class SpcnDocUtil {
    public static final byte CR = 13;
    public static final byte ETX = 3;
    public static final byte FS = 28;
    public static final byte GS = 29;
    public static final int MAX_BUF_SIZE = 4096;
    public static final byte RS = 30;
    public static final byte STX = 2;
    public static byte[] mPacket;
    public static int mPos;

    private static void initVariable() {
        mPos = 0;
        mPacket = new byte[MAX_BUF_SIZE];
        Arrays.fill(mPacket, (byte) 0);
        GlobalVariable.reqLen = 0;
        Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
    }

    private static boolean hasRoom(int len) {
        return len >= 0 && len <= MAX_BUF_SIZE - 2 - mPos;
    }

    private static void setMsgLength() {
        System.arraycopy(String.format("%04d", Integer.valueOf(mPos - 4)).getBytes(), 0, mPacket, 0, 4);
        GlobalVariable.reqLen = mPos;
        System.arraycopy(mPacket, 0, GlobalVariable.reqMsg, 0, mPos);
        CommonUtil.ClearMemset(mPacket);
    }

    public static void appendLeftJustify(String src, int len) {
        System.arraycopy(CommonUtil.padRight(src, len).getBytes(), 0, mPacket, mPos, len);
    }

    public static void appendLeftJustify(String src, int offset, int len) {
        System.arraycopy(CommonUtil.padRight(src.substring(offset), len).getBytes(), 0, mPacket, mPos, len);
    }

    public static void appendLeftZero(String src, int len) {
        System.arraycopy(zeroLeft(src, len).getBytes(), 0, mPacket, mPos, len);
    }

    public static void appendLeftZero(String src, int offset, int len) {
        System.arraycopy(zeroLeft(src.substring(offset), len).getBytes(), 0, mPacket, mPos, len);
    }

    public static void makeK2(String storeNo, String posNo, String versionNo, String kscName, String kscNum, String res50) {
        initVariable();
        if (storeNo.length() > 10 || posNo.length() > 8 || versionNo.length() > 6 || kscName.length() > 48 || kscNum.length() > 2 || res50.length() > 50) {
            return;
        }
        appendLeftJustify("0000", 4);
        mPos += 4;
        mPacket[mPos] = 2;
        mPos++;
        appendLeftJustify("K2", 2);
        mPos += 2;
        appendLeftJustify(storeNo, 10);
        mPos += 10;
        appendLeftJustify(posNo, 8);
        mPos += 8;
        appendLeftJustify(versionNo, 6);
        mPos += 6;
        appendLeftJustify("SP02", 4);
        mPos += 4;
        appendLeftJustify(kscName, 48);
        mPos += 48;
        appendLeftJustify(kscNum, 2);
        mPos += 2;
        appendLeftJustify(res50, 50);
        mPos += 50;
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
    }

    public static void makeK4(String storeNo, String posNo, String versionNo, String kscName, String kscNum, String kscMac, String res50) {
        initVariable();
        if (storeNo.length() > 10 || posNo.length() > 8 || versionNo.length() > 6 || kscName.length() > 48 || kscNum.length() > 2 || kscMac.length() > 512 || res50.length() > 50) {
            return;
        }
        appendLeftJustify("0000", 4);
        mPos += 4;
        mPacket[mPos] = 2;
        mPos++;
        appendLeftJustify("K4", 2);
        mPos += 2;
        appendLeftJustify(storeNo, 10);
        mPos += 10;
        appendLeftJustify(posNo, 8);
        mPos += 8;
        appendLeftJustify(versionNo, 6);
        mPos += 6;
        appendLeftJustify("SP02", 4);
        mPos += 4;
        appendLeftJustify(kscName, 48);
        mPos += 48;
        appendLeftJustify(kscNum, 2);
        mPos += 2;
        appendLeftJustify(kscMac, 512);
        mPos += 512;
        appendLeftJustify(res50, 50);
        mPos += 50;
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
    }

    public static void makeC1(String storeNo, String posNo, String versionNo, String reqType, String identityNo, String ezNetKey, String userKey) {
        initVariable();
        if (storeNo.length() > 10 || posNo.length() > 10 || versionNo.length() > 6 || reqType.length() < 1 || identityNo.length() < 1 || ezNetKey.length() < 1 || userKey.length() < 1) {
            return;
        }
        appendLeftJustify("0000", 4);
        mPos += 4;
        mPacket[mPos] = 2;
        mPos++;
        if (reqType.compareTo("10") == 0) {
            appendLeftJustify("E1", 2);
            mPos += 2;
        } else {
            appendLeftJustify("C1", 2);
            mPos += 2;
        }
        appendLeftJustify(storeNo, 10);
        mPos += 10;
        appendLeftJustify(posNo, 8);
        mPos += 8;
        appendLeftJustify(versionNo, 6);
        mPos += 6;
        appendLeftJustify(reqType, 2);
        mPos += 2;
        appendLeftJustify(identityNo, 16);
        mPos += 16;
        appendLeftJustify(ezNetKey, 10);
        mPos += 10;
        appendLeftJustify(userKey, 16);
        mPos += 16;
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
    }

    public static void makeC3(String storeNo, String posNo, String versionNo, String reqType, String identityNo, String ezNetKey, String userKey, String userValue) {
        initVariable();
        if (storeNo.length() > 10 || posNo.length() > 10 || versionNo.length() > 6 || reqType.length() < 1 || identityNo.length() < 1 || ezNetKey.length() < 1 || userKey.length() < 1 || userValue.length() < 1) {
            return;
        }
        appendLeftJustify("0000", 4);
        mPos += 4;
        mPacket[mPos] = 2;
        mPos++;
        if (reqType.compareTo("10") == 0) {
            appendLeftJustify("E3", 2);
            mPos += 2;
        } else {
            appendLeftJustify("C3", 2);
            mPos += 2;
        }
        appendLeftJustify(storeNo, 10);
        mPos += 10;
        appendLeftJustify(posNo, 8);
        mPos += 8;
        appendLeftJustify(versionNo, 6);
        mPos += 6;
        appendLeftJustify(reqType, 2);
        mPos += 2;
        appendLeftJustify(identityNo, 16);
        mPos += 16;
        appendLeftJustify(ezNetKey, 10);
        mPos += 10;
        appendLeftJustify(userKey, 16);
        mPos += 16;
        if (reqType.compareTo("10") == 0) {
            appendLeftJustify(userValue, 2);
            mPos += 2;
        }
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
    }

    public static void makeC5(String ezNetKey, String userKey) {
        initVariable();
        if (ezNetKey.length() < 1 || userKey.length() < 1) {
            return;
        }
        appendLeftJustify("0000", 4);
        mPos += 4;
        mPacket[mPos] = 2;
        mPos++;
        appendLeftJustify("C5", 2);
        mPos += 2;
        appendLeftJustify(ezNetKey, 68);
        mPos += 68;
        appendLeftJustify(userKey, 8);
        mPos += 8;
        appendLeftJustify(userKey, 8, 2);
        mPos += 2;
        mPacket[mPos] = FS;
        mPos++;
        appendLeftJustify(userKey, 10, 8);
        mPos += 8;
        appendLeftJustify(userKey, 18, 2);
        mPos += 2;
        mPacket[mPos] = FS;
        mPos++;
        appendLeftJustify(userKey, 20, 8);
        mPos += 8;
        appendLeftJustify(userKey, 28, 2);
        mPos += 2;
        appendLeftJustify(userKey, 30, 4);
        mPos += 4;
        appendLeftJustify(userKey, 34, 2);
        mPos += 2;
        appendLeftJustify(userKey, 36, 4);
        mPos += 4;
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
    }

    public static void makeE5(String ezNetKey, int count) {
        initVariable();
        if (ezNetKey.length() < 1) {
            return;
        }
        appendLeftJustify("0000", 4);
        mPos += 4;
        mPacket[mPos] = 2;
        mPos++;
        appendLeftJustify("E5", 2);
        mPos += 2;
        appendLeftJustify(ezNetKey, 68);
        mPos += 68;
        appendLeftJustify(String.format("%02d      00", Integer.valueOf(count)), 10);
        mPos += 10;
        mPacket[mPos] = FS;
        mPos++;
        mPacket[mPos] = FS;
        mPos++;
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
    }

    public static void makeDQ(String storeNo, String posNo, String versionNo, int signMode, String respCode, String authNo, String authDateTime, String cardNo1, String cardNo2) {
        initVariable();
        if (storeNo.length() > 10 || posNo.length() > 10 || versionNo.length() > 6 || respCode.length() < 1 || authNo.length() < 1 || authDateTime.length() < 1 || cardNo1.length() < 1) {
            return;
        }
        appendLeftJustify("0000", 4);
        mPos += 4;
        mPacket[mPos] = 2;
        mPos++;
        appendLeftJustify("DQ", 2);
        mPos += 2;
        appendLeftJustify(storeNo, 10);
        mPos += 10;
        appendLeftJustify(posNo, 8);
        mPos += 8;
        appendLeftJustify(versionNo, 6);
        mPos += 6;
        if (signMode == 1) {
            appendLeftJustify("1", 1);
            mPos++;
        } else {
            appendLeftJustify("2", 1);
            mPos++;
        }
        appendLeftJustify(respCode, 1);
        mPos++;
        appendLeftJustify(authNo, 16);
        mPos += 16;
        appendLeftJustify(authDateTime, 10);
        mPos += 10;
        appendLeftJustify(cardNo1, 16);
        mPos += 16;
        appendLeftJustify(cardNo2, 20);
        mPos += 20;
        appendLeftJustify("", 40);
        mPos += 40;
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
    }

    public static void makeCA(String storeNo, String posNo, String versionNo, String kscNum, String onOffMode, String reqMode, String signData, String packData, String recvMsg) {
        initVariable();
        if (storeNo.length() > 10 || posNo.length() > 10 || versionNo.length() > 6 || kscNum.length() < 1 || onOffMode.length() < 1 || recvMsg.length() < 1) {
            return;
        }
        appendLeftJustify("0000", 4);
        mPos += 4;
        mPacket[mPos] = 2;
        mPos++;
        if (recvMsg.substring(0, 1).compareTo("T") == 0) {
            appendLeftJustify("CA", 2);
        } else if (recvMsg.substring(0, 1).compareTo("E") == 0) {
            appendLeftJustify("EA", 2);
        } else {
            return;
        }
        mPos += 2;
        appendLeftJustify(storeNo, 10);
        mPos += 10;
        appendLeftJustify(posNo, 8);
        mPos += 8;
        appendLeftJustify(versionNo, 6);
        mPos += 6;
        appendLeftJustify(kscNum, 2);
        mPos += 2;
        if (recvMsg.substring(0, 1).compareTo("T") == 0) {
            appendLeftJustify(recvMsg, 112, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 116, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 114, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 118, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 1, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 3, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 5, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 7, 16);
            mPos += 16;
            appendLeftJustify(recvMsg, 23, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 33, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 43, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 53, 16);
            mPos += 16;
            appendLeftJustify(recvMsg, 69, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 79, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 89, 5);
            mPos += 5;
            appendLeftJustify(recvMsg, 94, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 104, 8);
            mPos += 8;
            appendLeftJustify(recvMsg, 128, 14);
            mPos += 14;
            appendLeftJustify(onOffMode, 5);
            mPos += 5;
            if (reqMode.length() > 0 && signData.length() > 0 && packData.length() > 0) {
                appendLeftZero(reqMode, 10);
                mPos += 10;
                appendLeftJustify(signData, 14);
                mPos += 14;
                appendLeftZero(packData, 5);
                mPos += 5;
            }
        } else {
            appendLeftJustify(recvMsg, 1, 16);
            mPos += 16;
            appendLeftJustify(recvMsg, 17, 20);
            mPos += 20;
            appendLeftJustify(recvMsg, 37, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 47, 3);
            mPos += 3;
            appendLeftJustify(recvMsg, 64, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 74, 10);
            String fieldAt74 = recvMsg.substring(74, 84);
            mPos += 10;
            appendLeftJustify(recvMsg, 84, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 94, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 104, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 114, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 116, 1);
            mPos += 1;
            appendLeftJustify(recvMsg, 117, 4);
            mPos += 4;
            appendLeftJustify(recvMsg, 121, 16);
            mPos += 16;
            appendLeftJustify(recvMsg, 137, 1);
            mPos++;
            appendLeftJustify(recvMsg, 138, 3);
            mPos += 3;
            appendLeftJustify(recvMsg, 141, 4);
            mPos += 4;
            appendLeftJustify(recvMsg, 145, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 155, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 165, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 175, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 177, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 179, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 189, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 199, 14);
            mPos += 14;
            appendLeftJustify(recvMsg, 213, 7);
            mPos += 7;
            appendLeftJustify(recvMsg, 220, 16);
            mPos += 16;
            appendLeftJustify(recvMsg, 236, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 246, 5);
            mPos += 5;
            appendLeftJustify(recvMsg, 251, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 261, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 263, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 273, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 283, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 293, 8);
            mPos += 8;
            appendLeftJustify(recvMsg, 301, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 50, 14);
            mPos += 14;
            appendLeftJustify(onOffMode, 5);
            mPos += 5;
            if (reqMode.length() > 0 && signData.length() > 0 && packData.length() > 0) {
                appendLeftZero(reqMode, 10);
                mPos += 10;
                appendLeftJustify(signData, 14);
                mPos += 14;
                appendLeftZero(packData, 5);
                mPos += 5;
            } else {
                appendLeftJustify("", 29);
                mPos += 29;
            }
            if (fieldAt74.compareTo("0000000000") == 0) {
                System.arraycopy("C01".getBytes(), 0, mPacket, 79, 3);
            }
        }
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
    }

    public static void makeCC(String storeNo, String posNo, String versionNo, String kscNum, String onOffMode, String reqMode, String signData, String packData, String recvMsg) {
        initVariable();
        if (storeNo.length() > 10 || posNo.length() > 10 || versionNo.length() > 6 || kscNum.length() < 1 || onOffMode.length() < 1 || recvMsg.length() < 1) {
            return;
        }
        appendLeftJustify("0000", 4);
        mPos += 4;
        mPacket[mPos] = 2;
        mPos++;
        if (recvMsg.substring(76, 77).compareTo("T") == 0) {
            appendLeftJustify("CC", 2);
        } else if (recvMsg.substring(0, 1).compareTo("E") == 0) {
            appendLeftJustify("EC", 2);
        } else {
            return;
        }
        mPos += 2;
        appendLeftJustify(storeNo, 10);
        mPos += 10;
        appendLeftJustify(posNo, 8);
        mPos += 8;
        appendLeftJustify(versionNo, 6);
        mPos += 6;
        appendLeftJustify(kscNum, 2);
        mPos += 2;
        if (recvMsg.substring(0, 1).compareTo("E") == 0) {
            appendLeftJustify(recvMsg, 11, 4);
            mPos += 4;
            appendLeftJustify(recvMsg, 1, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 15, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 17, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 27, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 29, 16);
            mPos += 16;
            appendLeftJustify(recvMsg, 45, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 55, 16);
            mPos += 16;
            appendLeftJustify(recvMsg, 71, 8);
            mPos += 8;
            appendLeftJustify(recvMsg, 79, 8);
            mPos += 8;
            appendLeftJustify(recvMsg, 87, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 97, 16);
            mPos += 16;
            appendLeftZero(reqMode, 10);
            mPos += 10;
            appendLeftJustify(signData, 14);
            mPos += 14;
            appendLeftZero(packData, 5);
            mPos += 5;
        } else {
            appendLeftJustify(recvMsg, 66, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 0, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 64, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 2, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 12, 2);
            mPos += 2;
            appendLeftJustify(recvMsg, 14, 16);
            mPos += 16;
            appendLeftJustify(recvMsg, 30, 10);
            mPos += 10;
            appendLeftJustify(recvMsg, 40, 16);
            mPos += 16;
            appendLeftJustify(recvMsg, 56, 8);
            mPos += 8;
            appendLeftZero(reqMode, 10);
            mPos += 10;
            appendLeftJustify(signData, 14);
            mPos += 14;
            appendLeftZero(packData, 5);
            mPos += 5;
        }
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
    }

    public static void makeCE(String ezNetKey, int recAmt, byte[] userData, int userDataLen, byte[] serverResult, String offlineUserData) {
        initVariable();
        if (ezNetKey.length() < 1 || recAmt < 1 || userDataLen < 1 || offlineUserData.length() < 1) {
            return;
        }
        appendLeftJustify("0000", 4);
        mPos += 4;
        mPacket[mPos] = 2;
        mPos++;
        if (CommonUtil.getSpcnByteArrByLength(userData, 5, 2).compareTo("EC") == 0) {
            appendLeftJustify("EE", 2);
            mPos += 2;
        } else if (CommonUtil.getSpcnByteArrByLength(userData, 5, 2).compareTo("CC") == 0) {
            appendLeftJustify("CE", 2);
            mPos += 2;
        } else {
            return;
        }
        appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 7, 26), 26);
        mPos += 26;
        if (CommonUtil.getSpcnByteArrByLength(userData, 5, 2).compareTo("EC") == 0) {
            appendLeftJustify("O", 1);
            mPos++;
            appendLeftJustify(offlineUserData, 0, 2);
            mPos += 2;
            appendLeftJustify(offlineUserData, 2, 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 12, 2);
            mPos += 2;
            appendLeftJustify(offlineUserData, 14, 16);
            mPos += 16;
            appendLeftJustify(offlineUserData, 30, 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 40, 16);
            mPos += 16;
            appendLeftJustify(offlineUserData, 64, 8);
            mPos += 8;
            appendLeftJustify(offlineUserData, 72, 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 82, 16);
            mPos += 16;
            appendLeftJustify(offlineUserData, 98, 16);
            mPos += 16;
            appendLeftJustify(offlineUserData, 114, 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 124, 8);
            mPos += 8;
            appendLeftJustify(offlineUserData, 156, 8);
            mPos += 8;
            appendLeftJustify(offlineUserData, 142, 4);
            mPos += 4;
            appendLeftJustify(offlineUserData, 132, 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 146, 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 164, 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 188, 4);
            mPos += 4;
            appendLeftJustify("0000", 4);
            mPos += 4;
            appendLeftJustify(offlineUserData, 174, 14);
            mPos += 14;
            appendLeftJustify(ezNetKey, 5);
            mPos += 5;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 76, 12), 12);
            mPos += 12;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 88, 8), 8);
            mPos += 8;
        } else {
            appendLeftJustify(offlineUserData, 128, 2);
            mPos += 2;
            appendLeftJustify(offlineUserData, 10, 2);
            mPos += 2;
            appendLeftJustify(offlineUserData, 126, 2);
            mPos += 2;
            appendLeftJustify(offlineUserData, 12, 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 0, 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 22, 2);
            mPos += 2;
            appendLeftJustify(offlineUserData, 24, 16);
            mPos += 16;
            appendLeftJustify(offlineUserData, 40, 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 50, 16);
            mPos += 16;
            appendLeftJustify(offlineUserData, 66, 8);
            mPos += 8;
            appendLeftJustify(offlineUserData, 74, 16);
            mPos += 16;
            appendLeftJustify(offlineUserData, 90, 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 100, 8);
            mPos += 8;
            appendLeftJustify(offlineUserData, 108, 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 118, 8);
            mPos += 8;
            appendLeftJustify(offlineUserData, 140, 4);
            mPos += 4;
            appendLeftJustify(offlineUserData, 130, 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 144, 4);
            mPos += 4;
            appendLeftJustify(offlineUserData, 148, 14);
            mPos += 14;
            appendLeftJustify(ezNetKey, 5);
            mPos += 5;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 76, 12), 12);
            mPos += 12;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 88, 8), 8);
            mPos += 8;
        }
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
    }

    public static void makeCE_Err(String storeNo, String posNo, String versionNo, int recAmt, byte[] userData, int userDataLen, byte[] serverResult, String offlineUserData) {
        initVariable();
        if (storeNo.length() < 1 || posNo.length() < 1 || versionNo.length() < 1 || recAmt < 1 || userDataLen < 1 || offlineUserData.length() < 1) {
            return;
        }
        appendLeftJustify("0000", 4);
        mPos += 4;
        mPacket[mPos] = 2;
        mPos++;
        if (CommonUtil.getSpcnByteArrByLength(userData, 5, 2).compareTo("EC") == 0) {
            appendLeftJustify("EE", 2);
            mPos += 2;
        } else if (CommonUtil.getSpcnByteArrByLength(userData, 5, 2).compareTo("CC") == 0) {
            appendLeftJustify("CE", 2);
            mPos += 2;
        } else {
            return;
        }
        appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 7, 26), 26);
        mPos += 26;
        if (CommonUtil.getSpcnByteArrByLength(userData, 5, 2).compareTo("EC") == 0) {
            appendLeftJustify("X", 1);
            mPos++;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 47, 2), 2);
            mPos += 2;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 49, 10), 10);
            mPos += 10;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 59, 2), 2);
            mPos += 2;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 61, 16), 16);
            mPos += 16;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 77, 10), 10);
            mPos += 10;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 87, 16), 16);
            mPos += 16;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 111, 8), 8);
            mPos += 8;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 119, 10), 10);
            mPos += 10;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 129, 16), 16);
            mPos += 16;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 102, 16), 16);
            mPos += 16;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 118, 10), 10);
            mPos += 10;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 128, 8), 8);
            mPos += 8;
            appendLeftJustify("", 8);
            mPos += 8;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 33, 4), 4);
            mPos += 4;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 37, 10), 10);
            mPos += 10;
            appendLeftJustify(offlineUserData, 10);
            mPos += 10;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 136, 10), 10);
            mPos += 10;
            appendLeftJustify("", 4);
            mPos += 4;
            appendLeftJustify(storeNo, 4);
            mPos += 4;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 155, 14), 14);
            mPos += 14;
            appendLeftJustify(posNo, 5);
            mPos += 5;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 76, 12), 12);
            mPos += 12;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 88, 8), 8);
            mPos += 8;
        } else {
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 33, 2), 2);
            mPos += 2;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 35, 2), 2);
            mPos += 2;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 37, 2), 2);
            mPos += 2;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 39, 10), 10);
            mPos += 10;
            appendLeftZero(versionNo, 10);
            mPos += 10;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 49, 2), 2);
            mPos += 2;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 51, 16), 16);
            mPos += 16;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 67, 10), 10);
            mPos += 10;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 77, 16), 16);
            mPos += 16;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 93, 8), 8);
            mPos += 8;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 102, 16), 16);
            mPos += 16;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 118, 10), 10);
            mPos += 10;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 128, 8), 8);
            mPos += 8;
            appendLeftJustify(offlineUserData, 10);
            mPos += 10;
            appendLeftJustify("", 8);
            mPos += 8;
            appendLeftJustify("", 4);
            mPos += 4;
            appendLeftJustify("", 10);
            mPos += 10;
            appendLeftJustify(storeNo, 4);
            mPos += 4;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(userData, 111, 14), 14);
            mPos += 14;
            appendLeftJustify(posNo, 5);
            mPos += 5;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 76, 12), 12);
            mPos += 12;
            appendLeftJustify(CommonUtil.getSpcnByteArrByLength(serverResult, 88, 8), 8);
            mPos += 8;
        }
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
    }

    public static int makeVanReqMsg(byte[] recvMsg, int recvLen, String signData, String rawIcData, String extData, String sendMsg, String requestType) {
        String msgType = CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2);
        String uniqueNum = CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);
        String password = SpcnIni.read("POS_" + uniqueNum, "POS_UNIQUE_NUM");
        if (password == null) {
            password = "";
        }
        String userData = String.format("%32.32s%15.15s ", sendMsg, password);
        if (msgType.equals("IA") || msgType.equals("ia")) {
            return makeIA(recvMsg, recvLen, signData, rawIcData, extData, userData, requestType);
        }
        if (msgType.equals("NA") || msgType.equals("na")) {
            return makeNA(recvMsg, recvLen, signData, rawIcData, extData, userData, requestType);
        }
        if (msgType.equals("IC") || msgType.equals("ic") || msgType.equals("IY") || msgType.equals("iy")) {
            return makeIC(recvMsg, recvLen, signData, rawIcData, extData, userData, requestType);
        }
        if (msgType.equals("NC") || msgType.equals("nc")) {
            return makeNC(recvMsg, recvLen, signData, rawIcData, extData, userData, requestType);
        }
        if (msgType.equals("DN") || msgType.equals("dn")) {
            return makeDN(recvMsg, recvLen);
        }
        GlobalVariable.reqLen = recvLen;
        System.arraycopy(recvMsg, 0, GlobalVariable.reqMsg, 0, recvLen);
        return 1;
    }

    public static int makeDN(byte[] recvMsg, int recvLen) {
        initVariable();
        if (recvLen < 2 || recvLen > recvMsg.length || !hasRoom(recvLen + 10)) {
            return -14;
        }
        System.arraycopy(recvMsg, mPos, mPacket, mPos, recvLen - 2);
        mPos += recvLen - 2;
        CommonUtil.PrintLogcat("androidlib", "input Msg = %s", CommonUtil.getSpcnByteArrByLength(recvMsg, 0, recvLen));
        String uuid = CommonUtil.readUUID();
        if (uuid == null || uuid.length() == 0) {
            CommonUtil.writeUUID(CommonUtil.generateUUID());
            uuid = CommonUtil.readUUID();
        }
        appendLeftJustify(uuid, 12);
        mPos += 12;
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
        return mPos;
    }

    public static int makeDN(String reserve, String reverseYN) {
        initVariable();
        appendLeftJustify("0000", 4);
        mPos += 4;
        mPacket[mPos] = 2;
        mPos++;
        appendLeftJustify("DN", 2);
        mPos += 2;
        appendLeftJustify(reserve, 10);
        mPos += 10;
        appendLeftJustify(CommonUtil.getComp(), 8);
        mPos += 8;
        appendLeftJustify(CommonUtil.getSeqNum(), 6);
        mPos += 6;
        appendLeftJustify("", 1);
        mPos++;
        appendLeftJustify("", 15);
        mPos += 15;
        appendLeftJustify(String.valueOf(1133), 15);
        mPos += 15;
        appendLeftJustify("", 10);
        mPos += 10;
        appendLeftJustify(reverseYN, 10);
        mPos += 10;
        appendLeftJustify("", 20);
        mPos += 20;
        String uuid = CommonUtil.readUUID();
        if (uuid == null || uuid.length() == 0) {
            CommonUtil.writeUUID(CommonUtil.generateUUID());
            uuid = CommonUtil.readUUID();
        }
        appendLeftJustify(uuid, 12);
        mPos += 12;
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
        try {
            CommonUtil.PrintLogcat("androidlib", "Request Msg = %s", new String(GlobalVariable.reqMsg, 0, GlobalVariable.reqLen, "euc-kr"));
            return mPos;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return mPos;
        }
    }

    public static int makeIA(byte[] recvMsg, int recvLen, String signData, String rawIcData, String extData, String userData, String requestType) {
        String version = CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 2);
        boolean isSpcnBarcode = version.equals("SP");
        initVariable();
        if (isSpcnBarcode) {
            System.arraycopy(recvMsg, 0, mPacket, mPos, 36);
            mPos += 36;
        } else {
            System.arraycopy(recvMsg, 0, mPacket, mPos, 32);
            mPos += 32;
        }
        // copy up to and including the first field separator
        for (int pos = mPos; pos < recvLen; pos++) {
            mPacket[pos] = recvMsg[pos];
            mPos++;
            if (recvMsg[pos] == FS) {
                break;
            }
        }
        if (mPos >= recvLen) {
            return -14;
        }
        if (isSpcnBarcode) {
            System.arraycopy(recvMsg, mPos, mPacket, mPos, 146);
            mPos += 146;
        } else {
            System.arraycopy(recvMsg, mPos, mPacket, mPos, 20);
            mPos += 20;
            if (recvMsg[mPos] == GS) {
                System.arraycopy(recvMsg, mPos, mPacket, mPos, 10);
                mPos += 10;
            }
            System.arraycopy(recvMsg, mPos, mPacket, mPos, 116);
            mPos += 116;
        }
        if (rawIcData != null && rawIcData != "" && rawIcData.length() > 0) {
            byte[] icData = SpcnBase64.decode(rawIcData.getBytes(), android.util.Base64.NO_WRAP);
            if (icData.length <= 0) {
                return -37;
            }
            IC_CHIP_DATA iccData = new IC_CHIP_DATA();
            int nResult = IC_CHIP_DATA.SetPlainIcChipData(icData.length, icData, iccData);
            if (nResult < 0) {
                return nResult;
            }
            System.arraycopy(iccData.field1, 0, mPacket, mPos, iccData.len1);
            mPos += iccData.len1;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field2, 0, mPacket, mPos, iccData.len2);
            mPos += iccData.len2;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field6, 0, mPacket, mPos, iccData.len6);
            mPos += iccData.len6;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field3, 0, mPacket, mPos, iccData.len3);
            mPos += iccData.len3;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field7, 0, mPacket, mPos, iccData.len7);
            mPos += iccData.len7;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field24, 0, mPacket, mPos, iccData.len24);
            mPos += iccData.len24;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field4, 0, mPacket, mPos, iccData.len4);
            mPos += iccData.len4;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field5, 0, mPacket, mPos, iccData.len5);
            mPos += iccData.len5;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field8, 0, mPacket, mPos, iccData.len8);
            mPos += iccData.len8;
            System.arraycopy(iccData.field9, 0, mPacket, mPos, iccData.len9);
            mPos += iccData.len9;
            System.arraycopy(iccData.field10, 0, mPacket, mPos, iccData.len10);
            mPos += iccData.len10;
            System.arraycopy(iccData.field11, 0, mPacket, mPos, iccData.len11);
            mPos += iccData.len11;
            System.arraycopy(iccData.field12, 0, mPacket, mPos, iccData.len12);
            mPos += iccData.len12;
            System.arraycopy(iccData.field13, 0, mPacket, mPos, iccData.len13);
            mPos += iccData.len13;
            System.arraycopy(iccData.field14, 0, mPacket, mPos, iccData.len14);
            mPos += iccData.len14;
            System.arraycopy(iccData.field15, 0, mPacket, mPos, iccData.len15);
            mPos += iccData.len15;
            System.arraycopy(iccData.field16, 0, mPacket, mPos, iccData.len16);
            mPos += iccData.len16;
            System.arraycopy(iccData.field17, 0, mPacket, mPos, iccData.len17);
            mPos += iccData.len17;
            System.arraycopy(iccData.field18, 0, mPacket, mPos, iccData.len18);
            mPos += iccData.len18;
            System.arraycopy(iccData.field19, 0, mPacket, mPos, iccData.len19);
            mPos += iccData.len19;
            System.arraycopy(iccData.field20, 0, mPacket, mPos, iccData.len20);
            mPos += iccData.len20;
            System.arraycopy(iccData.field21, 0, mPacket, mPos, iccData.len21);
            mPos += iccData.len21;
            System.arraycopy(iccData.field22, 0, mPacket, mPos, iccData.len22);
            mPos += iccData.len22;
            System.arraycopy(iccData.field23, 0, mPacket, mPos, iccData.len23);
            mPos += iccData.len23;
            if (CommonUtil.getSpcnByteArrByLength(iccData.field2, 0, 2).equals("01")) {
                System.arraycopy(iccData.field25, 0, mPacket, mPos, iccData.len25);
                mPos += iccData.len25;
            }
            mPacket[mPos++] = GS;
        }
        if (signData != null && signData.length() > 0) {
            byte[] signDataBuf = SpcnBase64.decode(signData, android.util.Base64.NO_WRAP);
            int nLen = signDataBuf.length;
            if (nLen > 0) {
                if (!hasRoom(nLen + 23)) {
                    return -14;
                }
                appendLeftJustify("83", 2);
                mPos += 2;
                appendLeftJustify("0", 1);
                mPos++;
                appendLeftJustify("0", 1);
                mPos++;
                appendLeftJustify(String.format("%04d", Integer.valueOf(nLen)), 16);
                mPos += 16;
                appendLeftJustify("", 2);
                mPos += 2;
                System.arraycopy(signDataBuf, 0, mPacket, mPos, nLen);
                mPos += nLen;
                mPacket[mPos++] = FS;
            }
        }
        int extLen = (extData != null) ? extData.length() : 0;
        if (!hasRoom(1 + extLen)) {
            return -14;
        }
        mPacket[mPos] = GS;
        mPos++;
        if (extData != null && extData.length() > 0) {
            appendLeftJustify(extData, extData.length());
            mPos += extData.length();
        }
        if (isSpcnBarcode) {
            if (!hasRoom(53 + requestType.length())) {
                return -14;
            }
            mPacket[mPos] = GS;
            mPos++;
            appendLeftJustify(userData, 48);
            mPos += 48;
            System.arraycopy(String.format("%04d", Integer.valueOf(requestType.length())).getBytes(), 0, mPacket, mPos, 4);
            mPos += 4;
            System.arraycopy(requestType.getBytes(), 0, mPacket, mPos, requestType.length());
            mPos += requestType.length();
        }
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
        return mPos;
    }

    public static int makeNA(byte[] recvMsg, int recvLen, String signData, String rawIcData, String extData, String userData, String requestType) {
        String version = CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 2);
        boolean isSpcnBarcode = version.equals("SP");
        initVariable();
        if (isSpcnBarcode) {
            System.arraycopy(recvMsg, 0, mPacket, mPos, 36);
            mPos += 36;
        } else {
            System.arraycopy(recvMsg, 0, mPacket, mPos, 32);
            mPos += 32;
        }
        for (int pos = mPos; pos < recvLen; pos++) {
            mPacket[pos] = recvMsg[pos];
            mPos++;
            if (recvMsg[pos] == FS) {
                break;
            }
        }
        if (mPos >= recvLen) {
            return -14;
        }
        if (isSpcnBarcode) {
            System.arraycopy(recvMsg, mPos, mPacket, mPos, 146);
            mPos += 146;
        } else {
            System.arraycopy(recvMsg, mPos, mPacket, mPos, 20);
            mPos += 20;
            if (recvMsg[mPos] == GS) {
                System.arraycopy(recvMsg, mPos, mPacket, mPos, 10);
                mPos += 10;
            }
            System.arraycopy(recvMsg, mPos, mPacket, mPos, 116);
            mPos += 116;
        }
        if (signData != null && signData.length() > 0) {
            byte[] signDataBuf = SpcnBase64.decode(signData, android.util.Base64.NO_WRAP);
            int nLen = signDataBuf.length;
            if (nLen > 0) {
                if (!hasRoom(nLen + 23)) {
                    return -14;
                }
                appendLeftJustify("83", 2);
                mPos += 2;
                appendLeftJustify("0", 1);
                mPos++;
                appendLeftJustify("0", 1);
                mPos++;
                appendLeftJustify(String.format("%04d", Integer.valueOf(nLen)), 16);
                mPos += 16;
                appendLeftJustify("", 2);
                mPos += 2;
                System.arraycopy(signDataBuf, 0, mPacket, mPos, nLen);
                mPos += nLen;
                mPacket[mPos++] = FS;
            }
        }
        int extLen = (extData != null) ? extData.length() : 0;
        if (!hasRoom(1 + extLen)) {
            return -14;
        }
        mPacket[mPos] = GS;
        mPos++;
        if (extData != null && extData.length() > 0) {
            appendLeftJustify(extData, extData.length());
            mPos += extData.length();
        }
        if (isSpcnBarcode) {
            if (!hasRoom(53 + requestType.length())) {
                return -14;
            }
            mPacket[mPos] = GS;
            mPos++;
            appendLeftJustify(userData, 48);
            mPos += 48;
            System.arraycopy(String.format("%04d", Integer.valueOf(requestType.length())).getBytes(), 0, mPacket, mPos, 4);
            mPos += 4;
            System.arraycopy(requestType.getBytes(), 0, mPacket, mPos, requestType.length());
            mPos += requestType.length();
        }
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
        return mPos;
    }

    public static int makeIC(byte[] recvMsg, int recvLen, String signData, String rawIcData, String extData, String userData, String requestType) {
        String version = CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 2);
        boolean isSpcnBarcode = version.equals("SP");
        initVariable();
        if (isSpcnBarcode) {
            System.arraycopy(recvMsg, 0, mPacket, mPos, 36);
            mPos += 36;
        } else {
            System.arraycopy(recvMsg, 0, mPacket, mPos, 32);
            mPos += 32;
        }
        for (int pos = mPos; pos < recvLen; pos++) {
            mPacket[pos] = recvMsg[pos];
            mPos++;
            if (recvMsg[pos] == FS) {
                break;
            }
        }
        if (mPos >= recvLen) {
            return -14;
        }
        if (isSpcnBarcode) {
            System.arraycopy(recvMsg, mPos, mPacket, mPos, 92);
            mPos += 92;
        } else {
            System.arraycopy(recvMsg, mPos, mPacket, mPos, 20);
            mPos += 20;
            if (recvMsg[mPos] == GS) {
                System.arraycopy(recvMsg, mPos, mPacket, mPos, 10);
                mPos += 10;
            }
            System.arraycopy(recvMsg, mPos, mPacket, mPos, 62);
            mPos += 62;
        }
        if (rawIcData != null && rawIcData != "" && rawIcData.length() > 0) {
            byte[] icData = SpcnBase64.decode(rawIcData.getBytes(), android.util.Base64.NO_WRAP);
            if (icData.length <= 0) {
                return -37;
            }
            IC_CHIP_DATA iccData = new IC_CHIP_DATA();
            int nResult = IC_CHIP_DATA.SetPlainIcChipData(icData.length, icData, iccData);
            if (nResult < 0) {
                return nResult;
            }
            System.arraycopy(iccData.field1, 0, mPacket, mPos, iccData.len1);
            mPos += iccData.len1;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field2, 0, mPacket, mPos, iccData.len2);
            mPos += iccData.len2;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field6, 0, mPacket, mPos, iccData.len6);
            mPos += iccData.len6;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field24, 0, mPacket, mPos, iccData.len24);
            mPos += iccData.len24;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field23, 0, mPacket, mPos, iccData.len23);
            mPos += iccData.len23;
            mPacket[mPos++] = FS;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field11, 0, mPacket, mPos, iccData.len11);
            mPos += iccData.len11;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field3, 0, mPacket, mPos, iccData.len3);
            mPos += iccData.len3;
            mPacket[mPos++] = FS;
            System.arraycopy(iccData.field7, 0, mPacket, mPos, iccData.len7);
            mPos += iccData.len7;
            mPacket[mPos++] = GS;
        }
        if (signData != null && signData.length() > 0) {
            byte[] signDataBuf = SpcnBase64.decode(signData, android.util.Base64.NO_WRAP);
            int nLen = signDataBuf.length;
            if (nLen > 0) {
                if (!hasRoom(nLen + 23)) {
                    return -14;
                }
                appendLeftJustify("83", 2);
                mPos += 2;
                appendLeftJustify("0", 1);
                mPos++;
                appendLeftJustify("0", 1);
                mPos++;
                appendLeftJustify(String.format("%04d", Integer.valueOf(nLen)), 16);
                mPos += 16;
                appendLeftJustify("", 2);
                mPos += 2;
                System.arraycopy(signDataBuf, 0, mPacket, mPos, nLen);
                mPos += nLen;
                mPacket[mPos++] = FS;
            }
        }
        if (isSpcnBarcode) {
            if (!hasRoom(53 + requestType.length())) {
                return -14;
            }
            mPacket[mPos] = GS;
            mPos++;
            appendLeftJustify(userData, 48);
            mPos += 48;
            System.arraycopy(String.format("%04d", Integer.valueOf(requestType.length())).getBytes(), 0, mPacket, mPos, 4);
            mPos += 4;
            System.arraycopy(requestType.getBytes(), 0, mPacket, mPos, requestType.length());
            mPos += requestType.length();
        }
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
        return mPos;
    }

    public static int makeNC(byte[] recvMsg, int recvLen, String signData, String rawIcData, String extData, String userData, String requestType) {
        String version = CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 2);
        boolean isSpcnBarcode = version.equals("SP");
        initVariable();
        if (isSpcnBarcode) {
            System.arraycopy(recvMsg, 0, mPacket, mPos, 36);
            mPos += 36;
        } else {
            System.arraycopy(recvMsg, 0, mPacket, mPos, 32);
            mPos += 32;
        }
        for (int pos = mPos; pos < recvLen; pos++) {
            mPacket[pos] = recvMsg[pos];
            mPos++;
            if (recvMsg[pos] == FS) {
                break;
            }
        }
        if (mPos >= recvLen) {
            return -14;
        }
        if (isSpcnBarcode) {
            System.arraycopy(recvMsg, mPos, mPacket, mPos, 92);
            mPos += 92;
        } else {
            System.arraycopy(recvMsg, mPos, mPacket, mPos, 20);
            mPos += 20;
            if (recvMsg[mPos] == GS) {
                System.arraycopy(recvMsg, mPos, mPacket, mPos, 10);
                mPos += 10;
            }
            System.arraycopy(recvMsg, mPos, mPacket, mPos, 62);
            mPos += 62;
        }
        if (signData != null && signData.length() > 0) {
            byte[] signDataBuf = SpcnBase64.decode(signData, android.util.Base64.NO_WRAP);
            int nLen = signDataBuf.length;
            if (nLen > 0) {
                if (!hasRoom(nLen + 23)) {
                    return -14;
                }
                appendLeftJustify("83", 2);
                mPos += 2;
                appendLeftJustify("0", 1);
                mPos++;
                appendLeftJustify("0", 1);
                mPos++;
                appendLeftJustify(String.format("%04d", Integer.valueOf(nLen)), 16);
                mPos += 16;
                appendLeftJustify("", 2);
                mPos += 2;
                System.arraycopy(signDataBuf, 0, mPacket, mPos, nLen);
                mPos += nLen;
                mPacket[mPos++] = FS;
            }
        }
        if (isSpcnBarcode) {
            if (!hasRoom(53 + requestType.length())) {
                return -14;
            }
            mPacket[mPos] = GS;
            mPos++;
            appendLeftJustify(userData, 48);
            mPos += 48;
            System.arraycopy(String.format("%04d", Integer.valueOf(requestType.length())).getBytes(), 0, mPacket, mPos, 4);
            mPos += 4;
            System.arraycopy(requestType.getBytes(), 0, mPacket, mPos, requestType.length());
            mPos += requestType.length();
        }
        mPacket[mPos] = 3;
        mPos++;
        mPacket[mPos] = CR;
        mPos++;
        setMsgLength();
        return mPos;
    }

    public static int forceCancel_makeCardAuth(String mode, byte[] input, int inputLen, byte[] output, int outputLen, byte[] message) {
        boolean easyPay = false;
        boolean isSpcnBarcode = CommonUtil.getSpcnByteArrByLength(input, 32, 2).equals("SP");
        System.arraycopy("0000".getBytes(), 0, message, 0, 4);
        System.arraycopy(input, 5, message, 4, 1);
        if (mode.equals("NA")) {
            System.arraycopy("NC".getBytes(), 0, message, 5, 2);
        } else {
            System.arraycopy("IC".getBytes(), 0, message, 5, 2);
        }
        System.arraycopy(input, 8, message, 7, 10);
        if (new String(input, 18, 4).equals("SSAM")) {
            easyPay = true;
            System.arraycopy("IY".getBytes(), 0, message, 5, 2);
            System.arraycopy(input, 18, message, 17, 8);
        } else {
            System.arraycopy("99999999".getBytes(), 0, message, 17, 8);
        }
        int srcPos = 26;
        int dstPos = 25;
        System.arraycopy(input, 26, message, 25, 6);
        int fieldLen;
        if (isSpcnBarcode) {
            dstPos = 31;
            System.arraycopy(input, 32, message, 31, 4);
            fieldLen = 4;
            srcPos = 32;
        } else {
            fieldLen = 6;
        }
        int dst = dstPos + fieldLen;
        int src = srcPos + fieldLen;
        System.arraycopy(input, src, message, dst, 1);
        dst++;
        src++;
        int trackLen = CommonUtil.Search_Pos_Count(input, 0, inputLen, '\u001c') - src;
        System.arraycopy(input, src, message, dst, trackLen);
        dst += trackLen;
        src += trackLen;
        System.arraycopy(input, src, message, dst, 1);
        System.arraycopy(input, src + 1, message, dst + 1, 2);
        System.arraycopy(input, src + 3, message, dst + 3, 9);
        int outPos = dst + 12;
        int inPos = src + 12;
        System.arraycopy(input, inPos, message, outPos, 9);
        if (isSpcnBarcode) {
            System.arraycopy(input, src + 21, message, dst + 21, 1);
            outPos = dst + 22;
            inPos = src + 22;
            System.arraycopy(input, inPos, message, outPos, 9);
        } else if (input[src + 21] == GS) {
            System.arraycopy(input, src + 21, message, dst + 21, 1);
            outPos = dst + 22;
            inPos = src + 22;
            System.arraycopy(input, inPos, message, outPos, 9);
        }
        System.arraycopy(input, inPos + 9, message, outPos + 9, 2);
        System.arraycopy(input, inPos + 11, message, outPos + 11, 16);
        if (isSpcnBarcode) {
            if (!easyPay) {
                System.arraycopy(output, 78, message, outPos + 27, 8);
            }
            outPos += 35;
            System.arraycopy(output, 36, message, outPos, 6);
        } else {
            if (!easyPay) {
                System.arraycopy(output, 74, message, outPos + 27, 8);
            }
            outPos += 35;
            System.arraycopy(output, 32, message, outPos, 6);
        }
        System.arraycopy(input, inPos + 27, message, outPos + 6, 6);
        System.arraycopy(input, inPos + 33, message, outPos + 12, 13);
        System.arraycopy(input, inPos + 46, message, outPos + 25, 1);
        System.arraycopy(input, inPos + 117, message, outPos + 26, 4);
        byte[] bytes = "  ".getBytes();
        int lastGsOffset = 0;
        System.arraycopy(bytes, 0, message, outPos + 30, 2);
        System.arraycopy(input, inPos + 121, message, outPos + 32, 1);
        System.arraycopy(input, inPos + 122, message, outPos + 33, 1);
        System.arraycopy(input, inPos + 123, message, outPos + 34, 1);
        System.arraycopy(input, inPos + 124, message, outPos + 35, 1);
        int msgLen = outPos + 36;
        inPos += 125;
        if (isSpcnBarcode) {
            if (mode.equals("IA")) {
                message[msgLen] = FS;
                message[outPos + 37] = FS;
                message[outPos + 38] = FS;
                message[outPos + 39] = FS;
                message[outPos + 40] = FS;
                message[outPos + 41] = FS;
                message[outPos + 42] = FS;
                message[outPos + 43] = FS;
                msgLen = outPos + 45;
                message[outPos + 44] = GS;
                inPos = inPos + CommonUtil.Search_Pos(input, inPos, inputLen - msgLen, '\u001d') + 1;
            }
            // skip the sign data block
            if (CommonUtil.getSpcnByteArrByLength(input, inPos, 2).equals("83")) {
                inPos += 20;
                inPos = inPos + GetSignLen(input, inPos, 2) + 3;
            }
            for (int k = 0; k < inputLen - inPos; k++) {
                if (input[inPos + k] == GS) {
                    lastGsOffset = k + 1;
                }
            }
            int userPos = inPos + lastGsOffset;
            if (userPos < 0 || userPos + 52 > inputLen || msgLen + 55 > message.length) {
                return -14;
            }
            message[msgLen] = GS;
            System.arraycopy(input, userPos, message, msgLen + 1, 48);
            int sizePos = userPos + 48;
            System.arraycopy(input, sizePos, message, msgLen + 49, 4);
            String size = CommonUtil.getSpcnByteArrByLength(input, sizePos, 4);
            msgLen += 53;
            int dataPos = userPos + 52;
            int dataLen;
            try {
                dataLen = Integer.parseInt(size);
            } catch (NumberFormatException e) {
                return -14;
            }
            if (dataLen > 0) {
                if (dataLen > inputLen - dataPos || dataLen > message.length - msgLen) {
                    return -14;
                }
                System.arraycopy(input, dataPos, message, msgLen, dataLen);
            }
        }
        return makeReqMsg(message, msgLen);
    }

    public static int forceCancel_makeCashAuth(String mode, byte[] input, int inputLen, byte[] output, int outputLen, byte[] message) {
        boolean isSpcnBarcode = CommonUtil.getSpcnByteArrByLength(input, 32, 2).equals("SP");
        byte[] bytes = "0000".getBytes();
        int fieldLen = 4;
        System.arraycopy(bytes, 0, message, 0, 4);
        System.arraycopy(input, 5, message, 4, 1);
        System.arraycopy("bs".getBytes(), 0, message, 5, 2);
        System.arraycopy(input, 8, message, 7, 10);
        System.arraycopy("99999999".getBytes(), 0, message, 17, 8);
        int srcPos = 26;
        int dstPos = 25;
        System.arraycopy(input, 26, message, 25, 6);
        if (isSpcnBarcode) {
            dstPos = 31;
            System.arraycopy(input, 32, message, 31, 4);
            srcPos = 32;
        } else {
            fieldLen = 6;
        }
        int dst = dstPos + fieldLen;
        int src = srcPos + fieldLen;
        System.arraycopy(input, src, message, dst, 1);
        System.arraycopy(input, src + 1, message, dst + 1, 1);
        int secondLen = 37;
        int dst2;
        int src2;
        int firstLen;
        if (isSpcnBarcode) {
            dst2 = dst + 2;
            src2 = src + 2;
            firstLen = CommonUtil.Search_Pos_Count(input, 0, inputLen, '\u001c') - src2;
            System.arraycopy(input, src2, message, dst2, firstLen);
        } else {
            dst2 = dst + 2;
            src2 = src + 2;
            System.arraycopy(input, src2, message, dst2, 37);
            firstLen = 37;
        }
        int outPos = dst2 + firstLen;
        int inPos = src2 + firstLen;
        System.arraycopy(input, inPos, message, outPos, 1);
        System.arraycopy(input, inPos + 1, message, outPos + 1, 9);
        System.arraycopy(input, inPos + 10, message, outPos + 10, 9);
        System.arraycopy(input, inPos + 19, message, outPos + 19, 9);
        System.arraycopy(input, inPos + 28, message, outPos + 28, 9);
        System.arraycopy(input, inPos + 37, message, outPos + 37, 1);
        if (isSpcnBarcode) {
            System.arraycopy(output, 79, message, outPos + 38, 9);
            System.arraycopy(output, 145, message, outPos + 47, 12);
            outPos += 59;
            System.arraycopy(output, 36, message, outPos, 6);
        } else {
            System.arraycopy(output, 75, message, outPos + 38, 9);
            System.arraycopy(output, 141, message, outPos + 47, 12);
            outPos += 59;
            System.arraycopy(output, 32, message, outPos, 6);
        }
        System.arraycopy(input, inPos + 38, message, outPos + 6, 1);
        if (isSpcnBarcode) {
            outPos += 7;
            inPos += 39;
            secondLen = CommonUtil.Search_Pos_Count(input, 1, inputLen, '\u001c') - inPos;
            System.arraycopy(input, inPos, message, outPos, secondLen);
        } else {
            outPos += 7;
            inPos += 39;
            System.arraycopy(input, inPos, message, outPos, 37);
        }
        int tailOut = outPos + secondLen;
        int tailIn = inPos + secondLen;
        System.arraycopy(input, tailIn, message, tailOut, 1);
        System.arraycopy(input, tailIn + 1, message, tailOut + 1, 6);
        System.arraycopy(input, tailIn + 7, message, tailOut + 7, 2);
        System.arraycopy(input, tailIn + 9, message, tailOut + 9, 30);
        message[tailOut + 39] = 51;
        System.arraycopy(input, tailIn + 39, message, tailOut + 40, 66);
        return makeReqMsg(message, tailOut + 106);
    }

    public static int forceCancel_makePointAuth(String mode, byte[] input, int inputLen, byte[] output, int outputLen, byte[] message) {
        boolean isSpcnBarcode = CommonUtil.getSpcnByteArrByLength(input, 32, 2).equals("SP");
        byte[] bytes = "0000".getBytes();
        int fieldLen = 4;
        System.arraycopy(bytes, 0, message, 0, 4);
        System.arraycopy(input, 5, message, 4, 1);
        if (mode.equals("yk")) {
            System.arraycopy("ym".getBytes(), 0, message, 5, 2);
        } else if (mode.equals("yo")) {
            System.arraycopy("yq".getBytes(), 0, message, 5, 2);
        } else if (mode.equals("ys")) {
            System.arraycopy("yu".getBytes(), 0, message, 5, 2);
        }
        System.arraycopy(input, 8, message, 7, 10);
        System.arraycopy("99999999".getBytes(), 0, message, 17, 8);
        int srcPos = 26;
        int dstPos = 25;
        System.arraycopy(input, 26, message, 25, 6);
        if (isSpcnBarcode) {
            dstPos = 31;
            System.arraycopy(input, 32, message, 31, 4);
            srcPos = 32;
        } else {
            fieldLen = 6;
        }
        int dst = dstPos + fieldLen;
        int src = srcPos + fieldLen;
        System.arraycopy(input, src, message, dst, 1);
        int dst2;
        int src2;
        int trackLen;
        if (isSpcnBarcode) {
            dst2 = dst + 1;
            src2 = src + 1;
            trackLen = CommonUtil.Search_Pos_Count(input, 0, inputLen, '\u001c') - src2;
            System.arraycopy(input, src2, message, dst2, trackLen);
        } else {
            dst2 = dst + 1;
            src2 = src + 1;
            trackLen = 37;
            System.arraycopy(input, src2, message, dst2, 37);
        }
        int outPos = dst2 + trackLen;
        int inPos = src2 + trackLen;
        System.arraycopy(input, inPos, message, outPos, 1);
        System.arraycopy(input, inPos + 1, message, outPos + 1, 9);
        System.arraycopy(input, inPos + 10, message, outPos + 10, 2);
        if (isSpcnBarcode) {
            System.arraycopy(output, 78, message, outPos + 12, 12);
            outPos += 24;
            inPos += 24;
            System.arraycopy(output, 36, message, outPos, 6);
        } else {
            System.arraycopy(output, 74, message, outPos + 12, 12);
            outPos += 24;
            inPos += 24;
            System.arraycopy(output, 32, message, outPos, 6);
        }
        System.arraycopy(input, inPos + 6, message, outPos + 6, 16);
        System.arraycopy(input, inPos + 22, message, outPos + 22, 3);
        System.arraycopy(input, inPos + 25, message, outPos + 25, 6);
        System.arraycopy(input, inPos + 31, message, outPos + 31, 38);
        int restLen;
        if (isSpcnBarcode) {
            outPos += 69;
            inPos += 69;
            int rsLen = CommonUtil.Search_Pos_Count(input, 0, inputLen, '\u001e') - inPos;
            System.arraycopy(input, inPos, message, outPos, rsLen);
            int rsOut = outPos + rsLen;
            int rsIn = inPos + rsLen;
            System.arraycopy(input, rsIn, message, rsOut, 1);
            outPos = rsOut + 1;
            int afterRs = rsIn + 1;
            restLen = CommonUtil.Search_Pos_Count(input, 0, inputLen, '\u0003') - afterRs;
            System.arraycopy(input, afterRs, message, outPos, restLen);
        } else {
            outPos += 69;
            inPos += 69;
            restLen = CommonUtil.Search_Pos_Count(input, 0, inputLen, '\u0003') - inPos;
            System.arraycopy(input, inPos, message, outPos, restLen);
        }
        return makeReqMsg(message, outPos + restLen);
    }

    public static int forceCancel_makeIcCashAuth(String mode, byte[] input, int inputLen, byte[] output, int outputLen, byte[] message) {
        System.arraycopy("0000".getBytes(), 0, message, 0, 4);
        System.arraycopy(input, 5, message, 4, 1);
        System.arraycopy("I3".getBytes(), 0, message, 5, 2);
        System.arraycopy(input, 8, message, 7, 10);
        System.arraycopy("99999999".getBytes(), 0, message, 17, 8);
        System.arraycopy(input, 26, message, 25, 6);
        System.arraycopy(input, 32, message, 31, 132);
        System.arraycopy(input, 164, message, 163, 30);
        System.arraycopy(input, 194, message, 193, 1);
        System.arraycopy(input, 195, message, 194, 16);
        System.arraycopy(input, 216, message, 210, 9);
        System.arraycopy(input, 225, message, 219, 9);
        System.arraycopy(input, 234, message, 228, 9);
        System.arraycopy("20".getBytes(), 0, message, 237, 2);
        System.arraycopy(output, 32, message, 239, 6);
        System.arraycopy(output, 74, message, 245, 13);
        message[258] = 49;
        System.arraycopy(input, 243, message, 259, 21);
        System.arraycopy("    ".getBytes(), 0, message, 280, 4);
        return makeReqMsg(message, 284);
    }

    public static int forceCancel_makeZeroPayAuth(String mode, byte[] input, int inputLen, byte[] output, int outputLen, byte[] message) {
        System.arraycopy("0000".getBytes(), 0, message, 0, 4);
        System.arraycopy(input, 5, message, 4, 1);
        System.arraycopy("i3".getBytes(), 0, message, 5, 2);
        System.arraycopy(input, 8, message, 7, 10);
        System.arraycopy(input, 18, message, 17, 8);
        System.arraycopy(input, 26, message, 25, 6);
        System.arraycopy(input, 32, message, 31, 1);
        System.arraycopy(input, 33, message, 32, 60);
        System.arraycopy(input, 93, message, 92, 50);
        System.arraycopy(input, 143, message, 142, 9);
        System.arraycopy(input, 152, message, 151, 9);
        System.arraycopy(input, 161, message, 160, 9);
        System.arraycopy(output, 34, message, 169, 6);
        System.arraycopy(output, 76, message, 175, 13);
        message[188] = 89;
        System.arraycopy(input, 190, message, 189, 113);
        return makeReqMsg(message, 302);
    }

    public static String zeroLeft(String str, int len) {
        int strLen = str.length();
        String szReturn = "";
        if (len - strLen > 0) {
            for (int i = 0; i < len - strLen; i++) {
                szReturn = String.valueOf(szReturn) + "0";
            }
        }
        return String.valueOf(szReturn) + str;
    }

    private static int GetSignLen(byte[] MsgBuf, int StartPos, int Len) {
        byte[] Temp = new byte[Len];
        CommonUtil.ClearMemset(Temp);
        System.arraycopy(MsgBuf, StartPos, Temp, 0, Len);
        String SignLenStr = CommonUtil.byteArrayToHexString(Temp, 2);
        return Convert_to_Number(SignLenStr.charAt(3)) + (Convert_to_Number(SignLenStr.charAt(2)) * 16) + (Convert_to_Number(SignLenStr.charAt(1)) * 256) + (Convert_to_Number(SignLenStr.charAt(0)) * 4096);
    }

    private static int Convert_to_Number(char v) {
        if (v >= '0' && v <= '9') {
            return v - '0';
        }
        if (v >= 'A' && v <= 'F') {
            return (v - 'A') + 10;
        }
        if (v >= 'a' && v <= 'f') {
            return (v - 'a') + 10;
        }
        return 0;
    }

    private static int makeReqMsg(byte[] message, int place) {
        message[place] = 3;
        message[place + 1] = CR;
        System.arraycopy(String.format("%04d", Integer.valueOf(place - 2)).getBytes(), 0, message, 0, 4);
        return place + 2;
    }

    static String parseString(String str, int len) {
        if (str == null) {
            return null;
        }
        int i = 0;
        while (i < len && i < str.length() && str.charAt(i) != 28) {
            i++;
        }
        return str.substring(0, i);
    }

    public static int ReformIcData(Boolean bStype, String hexIcData, byte[] reformData) {
        if (reformData == null) {
            return 0;
        }
        if (hexIcData == null || hexIcData.length() <= 0) {
            return -37;
        }
        READER_RES_MSG reader_res_msg = new READER_RES_MSG();
        READER_RES_MSG.Init_READER_RES_MSG(reader_res_msg);
        IC_CHIP_DATA src_ic_data = new IC_CHIP_DATA();
        IC_CHIP_DATA.Init_IC_CHIP_DATA(src_ic_data);
        byte[] plainIcData = null;
        try {
            plainIcData = Base64.decode(hexIcData, 2);
        } catch (IllegalArgumentException illegalArgumentException) {
        }
        if (READER_RES_MSG.Insert_OnlyChipData(reader_res_msg, hexIcData.getBytes())) {
            IC_CHIP_DATA.Copy_IC_CHIP_DATA(src_ic_data, reader_res_msg);
        } else if (plainIcData == null || IC_CHIP_DATA.SetPlainIcChipData(plainIcData.length, plainIcData, src_ic_data) <= 0) {
            return -1;
        }
        int p;
        if (bStype.booleanValue()) {
            System.arraycopy(src_ic_data.field1, 0, reformData, 0, src_ic_data.len1);
            p = src_ic_data.len1;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field2, 0, reformData, p, src_ic_data.len2);
            p += src_ic_data.len2;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field6, 0, reformData, p, src_ic_data.len6);
            p += src_ic_data.len6;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field3, 0, reformData, p, src_ic_data.len3);
            p += src_ic_data.len3;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field7, 0, reformData, p, src_ic_data.len7);
            p += src_ic_data.len7;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field24, 0, reformData, p, src_ic_data.len24);
            p += src_ic_data.len24;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field4, 0, reformData, p, src_ic_data.len4);
            p += src_ic_data.len4;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field5, 0, reformData, p, src_ic_data.len5);
            p += src_ic_data.len5;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field8, 0, reformData, p, src_ic_data.len8);
            p += src_ic_data.len8;
            System.arraycopy(src_ic_data.field9, 0, reformData, p, src_ic_data.len9);
            p += src_ic_data.len9;
            System.arraycopy(src_ic_data.field10, 0, reformData, p, src_ic_data.len10);
            p += src_ic_data.len10;
            System.arraycopy(src_ic_data.field11, 0, reformData, p, src_ic_data.len11);
            p += src_ic_data.len11;
            System.arraycopy(src_ic_data.field12, 0, reformData, p, src_ic_data.len12);
            p += src_ic_data.len12;
            System.arraycopy(src_ic_data.field13, 0, reformData, p, src_ic_data.len13);
            p += src_ic_data.len13;
            System.arraycopy(src_ic_data.field14, 0, reformData, p, src_ic_data.len14);
            p += src_ic_data.len14;
            System.arraycopy(src_ic_data.field15, 0, reformData, p, src_ic_data.len15);
            p += src_ic_data.len15;
            System.arraycopy(src_ic_data.field16, 0, reformData, p, src_ic_data.len16);
            p += src_ic_data.len16;
            System.arraycopy(src_ic_data.field17, 0, reformData, p, src_ic_data.len17);
            p += src_ic_data.len17;
            System.arraycopy(src_ic_data.field18, 0, reformData, p, src_ic_data.len18);
            p += src_ic_data.len18;
            System.arraycopy(src_ic_data.field19, 0, reformData, p, src_ic_data.len19);
            p += src_ic_data.len19;
            System.arraycopy(src_ic_data.field20, 0, reformData, p, src_ic_data.len20);
            p += src_ic_data.len20;
            System.arraycopy(src_ic_data.field21, 0, reformData, p, src_ic_data.len21);
            p += src_ic_data.len21;
            System.arraycopy(src_ic_data.field22, 0, reformData, p, src_ic_data.len22);
            p += src_ic_data.len22;
            System.arraycopy(src_ic_data.field23, 0, reformData, p, src_ic_data.len23);
            p += src_ic_data.len23;
            if (CommonUtil.getSpcnByteArrByLength(src_ic_data.field2, 0, 2).equals("01")) {
                System.arraycopy(src_ic_data.field25, 0, reformData, p, src_ic_data.len25);
                p += src_ic_data.len25;
            }
            reformData[p++] = GS;
        } else {
            System.arraycopy(src_ic_data.field1, 0, reformData, 0, src_ic_data.len1);
            p = src_ic_data.len1;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field2, 0, reformData, p, src_ic_data.len2);
            p += src_ic_data.len2;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field6, 0, reformData, p, src_ic_data.len6);
            p += src_ic_data.len6;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field24, 0, reformData, p, src_ic_data.len24);
            p += src_ic_data.len24;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field23, 0, reformData, p, src_ic_data.len23);
            p += src_ic_data.len23;
            reformData[p++] = FS;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field11, 0, reformData, p, src_ic_data.len11);
            p += src_ic_data.len11;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field3, 0, reformData, p, src_ic_data.len3);
            p += src_ic_data.len3;
            reformData[p++] = FS;
            System.arraycopy(src_ic_data.field7, 0, reformData, p, src_ic_data.len7);
            p += src_ic_data.len7;
            reformData[p++] = GS;
        }
        return p;
    }
}
