package com.bravefen.spcnandroidlib.signpad;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SerialCommCls;

import java.util.Arrays;

public class SignPadCommUtil {

    static public int Open_SignPad(SerialCommCls serialCommCls, String port, String baudrate, double dConTimeout)
    {
        int nRet = -101;

        if(serialCommCls == null) return nRet;

        if(serialCommCls.Open(port, baudrate, "None", "8 Bit", "1 Bit", "None",
                (int)(dConTimeout * 1000), (int)(dConTimeout/2)) > 0 )
        {
            nRet = RequestA0Reader(serialCommCls);

            if(nRet < 0 ) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}

                if(RequestA0Reader(serialCommCls) > 0) {
                    nRet = 1;
                }
                else
                {
                    Close_SignPad(serialCommCls);
                    nRet = -1;
                }
            }
        }
        else {
            nRet =  -2;
        }

        return nRet;
    }

    static public int Open_SignPad_NoInit(SerialCommCls serialCommCls, String port, String baudrate, double dConTimeout)
    {
        int nRet = -101;

        if(serialCommCls == null) return nRet;

        if(serialCommCls.IsOpen()) Close_SignPad(serialCommCls);

        if(serialCommCls.Open(port, baudrate, "None", "8 Bit", "1 Bit", "None",
                (int)(dConTimeout * 1000), (int)(dConTimeout/2)) > 0 )
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
            nRet =  1;
        }
        else {
            nRet =  -2;
        }

        return nRet;
    }

    static public int Open_SignPad_IcInit(SerialCommCls serialCommCls, String port, String baudrate, double dConTimeout)
    {
        int nRet = -101;

        if(serialCommCls == null) return nRet;

        if(serialCommCls.IsOpen()) Close_SignPad(serialCommCls);
        if(serialCommCls.Open(port, baudrate, "None", "8 Bit", "1 Bit", "None",
                (int)(dConTimeout * 1000), (int)(dConTimeout/2)) > 0 )
        {
            if(RequestT1Reader(serialCommCls, "3", "F", "", "", "", "", "0") > 0) return 1;

            Close_SignPad(serialCommCls);
            nRet = -1;
        }
        else {
            nRet =  -2;
        }

        return nRet;
    }

    static public void Close_SignPad(SerialCommCls serialCommCls)
    {
        if(serialCommCls == null) return;
        if(serialCommCls.IsOpen()) serialCommCls.Close();
    }

    static public void Clear_SignPad(SerialCommCls serialCommCls)
    {
        if(serialCommCls == null) return;
        if(serialCommCls.IsOpen()) serialCommCls.Clear();
    }

    static public int IsOpen(SerialCommCls serialCommCls)
    {
        if(serialCommCls == null) return 0;
        if(serialCommCls.IsOpen()) return 1;

        return 0;
    }

    static public int Read_Direct(SerialCommCls serialCommCls, byte[] pReadBuf, int nStartPos, int nwantBufSize)
    {
        if (serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        return serialCommCls.Read_Com_Direct(pReadBuf, nStartPos, nwantBufSize);
    }


    static public int GetCommonData_SignPad(SerialCommCls serialCommCls, byte[] pReadBuf, int bufSize)
    {
        int nReadLen = -1;

        if (serialCommCls == null) return nReadLen;
        if(!serialCommCls.IsOpen()) return -1;

        byte[] btRead = pReadBuf;

        // header: STX followed by a 2-byte length
        nReadLen = serialCommCls.Read_Com_Direct(btRead, 0, 3);
        if (nReadLen < 3) {
            if (nReadLen < 0) {
                nReadLen = serialCommCls.Read_Com_Direct(btRead, 0, 3);
            } else nReadLen += serialCommCls.Read_Com_Direct(btRead, nReadLen, 3 - nReadLen);
        }

        if (nReadLen >= 3)
        {
            if (btRead[0] == 0x02)
            {
                int nDataLen = CommonUtil.GetLen(btRead, 1);
                if (nDataLen > 0) nDataLen = nDataLen + 4 - nReadLen;

                int nBufCapacity = Math.min(bufSize, btRead.length);

                if (nDataLen > 0 && nDataLen <= nBufCapacity - nReadLen)
                {
                    nReadLen += serialCommCls.Read_Com_Direct(btRead, nReadLen, nDataLen);
                    return nReadLen;
                }
                else return -4;

            }
            else
            {
                return -3;
            }
        }
        else
        {
            return -2;
        }
    }


    static public int RequestA0Reader_NoOpen_NoRead(SerialCommCls serialCommCls)
    {
        byte[] btSend = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(btSend, (byte) 0);

        if(serialCommCls == null) return -1;

        String sSend = String.format("%1c%2s%1c%2s%1c", 0x02, "00", 0xA0, "27", 0x03 );
        int nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);

        return 0;
    }

    static public int RequestA0Reader(SerialCommCls serialCommCls)
    {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);


        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%2s%1c", 0x02, "00", 0xA0, "27", 0x03 );
        nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);


        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.WriteLog(4, 0,btRead, nReadLen, 1);

            if (nReadLen > 4)
            {
                if (btRead[3] == 0x06) return 1;
                else {
                    return RequestA0Reader_KSNET(serialCommCls);
                }
            }
            else return -3;
        }
        else return -2;
    }

    static public int RequestA0Reader_KSNET(SerialCommCls serialCommCls) {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);


        if (serialCommCls == null) return -1;
        if (!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%2s%1c", 0x02, "00", 0xA0, "10", 0x03);
        nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen);

        nSendLen += 1;

        CommonUtil.WriteLog(5, 0, btSendBuf, nSendLen, 1);


        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if (nSendLen > 0) {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.WriteLog(4, 0, btRead, nReadLen, 1);

            if (nReadLen > 4) {
                if (btRead[3] == 0x06) return 1;
                else return -4;
            } else return -3;
        } else return -2;

    }

    static public int RequestA0Reader_NoRead(SerialCommCls serialCommCls)
    {
        byte[] btSend = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(btSend, (byte) 0);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%2s%1c", 0x02, "00", 0xA0, "27", 0x03 );
        int nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);

        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int RequestA1Reader_NoRead(SerialCommCls serialCommCls, String sCustomerNm)
    {
        byte[] btSend = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(btSend, (byte) 0);

        byte[] btCustomerNm = CommonUtil.GetHangul(sCustomerNm);
        String sCustomerNmTmp = CommonUtil.MakeExtraString(' ', btCustomerNm.length);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1c%1c%-16s%s%1c%1c%1c%1c", 0x02, "00", 0xA1, 48, 48, GlobalVariable.G_WORKING_KEY, sCustomerNmTmp, 0x1C, 0x1C, 0x1C, 0x03 );

        int nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        CommonUtil.ChangeByteArrayData(btSendBuf, 22, btCustomerNm, btCustomerNm.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int RequestA2Reader_NoRead(SerialCommCls serialCommCls)
    {
        byte[] btSend = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(btSend, (byte) 0);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1c", 0x02, "00", 0xA2, 0x03 );
        int nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);

        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int RequestA3Reader_NoRead(SerialCommCls serialCommCls, int nOpt, int nWorkingKeyLen, String sWK, String sCustomerNm, String sTransNO, String sKey, int nPayUse)
    {
        byte[] btSend = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(btSend, (byte) 0);

        byte[] btWK = CommonUtil.GetHangul(sWK);
        byte[] btCustomerNm = CommonUtil.GetHangul(sCustomerNm);
        byte[] btTransNO = CommonUtil.GetHangul(sTransNO);
        byte[] btKey = CommonUtil.GetHangul(sKey);
        String sWKTmp = CommonUtil.MakeExtraString(' ', btWK.length);
        String sCustomerNmTmp = CommonUtil.MakeExtraString(' ', btCustomerNm.length);
        String sTransNOTmp = CommonUtil.MakeExtraString(' ', btTransNO.length);
        String sKeyTmp = CommonUtil.MakeExtraString(' ', btKey.length);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1d%02d%s%1c%s%1c%s%1c%s%1c%02d%1c", 0x02, "00", 0xA3, nOpt, nWorkingKeyLen, sWKTmp, 0x1C, sCustomerNmTmp, 0x1C, sTransNOTmp, 0x1C, sKeyTmp, 0x1C, nPayUse, 0x03 );
        int nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        CommonUtil.ChangeByteArrayData(btSendBuf, 7, btWK, btWK.length);
        CommonUtil.ChangeByteArrayData(btSendBuf, 8 + btWK.length, btCustomerNm, btCustomerNm.length);
        CommonUtil.ChangeByteArrayData(btSendBuf, 8 + btWK.length + 1 + btCustomerNm.length, btTransNO, btTransNO.length);
        CommonUtil.ChangeByteArrayData(btSendBuf, 8 + btWK.length + 1 + btCustomerNm.length + 1 + btTransNO.length, btKey, btKey.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);

        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int RequestA4Reader_NoRead(SerialCommCls serialCommCls, String sTransNo, int nOpt, int nWorkingKeyLen, String sWK, String sCustomerNm, String sTransNO, String sKey, int nPayUse)
    {
        byte[] btSend = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(btSend, (byte) 0);

        byte[] btWK = CommonUtil.GetHangul(sWK);
        byte[] btCustomerNm = CommonUtil.GetHangul(sCustomerNm);
        byte[] btTransNO = CommonUtil.GetHangul(sTransNO);
        byte[] btKey = CommonUtil.GetHangul(sKey);
        String sWKTmp = CommonUtil.MakeExtraString(' ', btWK.length);
        String sCustomerNmTmp = CommonUtil.MakeExtraString(' ', btCustomerNm.length);
        String sTransNOTmp = CommonUtil.MakeExtraString(' ', btTransNO.length);
        String sKeyTmp = CommonUtil.MakeExtraString(' ', btKey.length);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%s%1c%2s%16s%02d%02d%s%1c%s%1c%s%1c%s%1c%02d%1c", 0x02, "00", 0xA4, sTransNo, 0x1C,
                GlobalVariable.G_WORKING_KEY_IDX, GlobalVariable.G_WORKING_KEY, nOpt, nWorkingKeyLen, sWKTmp, 0x1C, sCustomerNmTmp,
                0x1C, sTransNOTmp, 0x1C, sKeyTmp, 0x1C, nPayUse, 0x03 );
        int nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        int nStart = sTransNo.length() + 9 + GlobalVariable.G_WORKING_KEY_IDX.length() + GlobalVariable.G_WORKING_KEY.length();
        CommonUtil.ChangeByteArrayData(btSendBuf, nStart, btWK, btWK.length);
        CommonUtil.ChangeByteArrayData(btSendBuf, nStart + btWK.length + 1, btCustomerNm, btCustomerNm.length);
        CommonUtil.ChangeByteArrayData(btSendBuf, nStart + btWK.length + 1 + btCustomerNm.length + 1, btTransNO, btTransNO.length);
        CommonUtil.ChangeByteArrayData(btSendBuf, nStart + btWK.length + 1 + btCustomerNm.length + 1 + btTransNO.length + 1, btKey, btKey.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);

        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int RequestACReader(SerialCommCls serialCommCls)
    {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);


        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1c", 0x02, "00", 0xAC, 0x03 );
        nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);


        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.WriteLog(4, 0,btRead, nReadLen, 1);

            if (nReadLen > 4)
            {
                if ( (btRead[3] & 0xFF) == 0xBC) return 1;
                else return -4;
            }
            else return -3;
        }
        else return -2;
    }

    static public int RequestAAReader(SerialCommCls serialCommCls, byte[] pMagData)
    {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);


        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1c", 0x02, "00", 0xAA, 0x03 );
        nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.KselLog(5, btSendBuf, nSendLen);
        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);


        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.KselLog(4, btRead, nReadLen);
            CommonUtil.WriteLog(4, 0,btRead, nReadLen, 1);

            if (nReadLen > 4)
            {
                if ( (btRead[3] & 0xFF) == 0xBB)
                {

                    System.arraycopy(btRead, 4, pMagData, 0, 10);
                    System.arraycopy(btRead, 14, pMagData, 10, 20);
                    System.arraycopy(btRead, 34, pMagData, 30, 30);
                    System.arraycopy(btRead, 64, pMagData, 60, 30);
                    System.arraycopy(btRead, 94, pMagData, 90, 30);
                    System.arraycopy(btRead, 124, pMagData, 120, 1);

                    return 121;
                }
                else return -4;
            }
            else return -3;
        }
        else return -2;
    }

    static public int RequestAAReader_NoRead(SerialCommCls serialCommCls)
    {
        byte[] btSend = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(btSend, (byte) 0);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1c", 0x02, "00", 0xAA, 0x03 );
        int nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);

        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int RequestE1Reader_NoRead(SerialCommCls serialCommCls, int nOpt, int nWKIDX, String sWorkingKey, String sResponCode1, String sResponCode2, String sResponCode3, String sResponCode4, String sResponCode5, int nTranSeq, int nTaxableAmt, String sFranchRegNum)
    {
        byte[] btSend = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(btSend, (byte) 0);

        byte[] btKWK, btKRC1, btKRC2, btKRC3, btKRC4, btKRC5;

        btKWK = CommonUtil.GetHangul(sWorkingKey);
        btKRC1 = CommonUtil.GetHangul(sResponCode1);
        btKRC2 = CommonUtil.GetHangul(sResponCode2);
        btKRC3 = CommonUtil.GetHangul(sResponCode3);
        btKRC4 = CommonUtil.GetHangul(sResponCode4);
        btKRC5 = CommonUtil.GetHangul(sResponCode5);

        String stKWK, stKRC1, stKRC2, stKRC3, stKRC4, stKRC5;

        stKWK = CommonUtil.MakeExtraString(' ', btKWK.length);
        stKRC1 = CommonUtil.MakeExtraString(' ', btKRC1.length);
        stKRC2 = CommonUtil.MakeExtraString(' ', btKRC2.length);
        stKRC3= CommonUtil.MakeExtraString(' ', btKRC3.length);
        stKRC4 = CommonUtil.MakeExtraString(' ', btKRC4.length);
        stKRC5= CommonUtil.MakeExtraString(' ', btKRC5.length);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%01d%1c%01d%1c%s%1c%s%1c%s%1c%s%1c%s%1c%s%1c%02d%1c%01d%1c%s%1c", 0x02, "00", 0xE1,
                nOpt, 0x1C, nWKIDX, 0x1C, stKWK, 0x1C, stKRC1, 0x1C, stKRC2, 0x1E, stKRC3, 0x1E, stKRC4, 0x1E, stKRC5, 0x1C,
                nTranSeq, 0x1C, nTaxableAmt, 0x1C, sFranchRegNum, 0x03 );
        int nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        int nStart = 8;
        CommonUtil.ChangeByteArrayData(btSendBuf, nStart, btKWK, btKWK.length);
        nStart = nStart + btKWK.length + 1;
        CommonUtil.ChangeByteArrayData(btSendBuf, nStart, btKRC1, btKRC1.length);
        nStart = nStart + btKRC1.length + 1;
        CommonUtil.ChangeByteArrayData(btSendBuf, nStart, btKRC2, btKRC2.length);
        nStart = nStart + btKRC2.length + 1;
        CommonUtil.ChangeByteArrayData(btSendBuf, nStart, btKRC3, btKRC3.length);
        nStart = nStart + btKRC3.length + 1;
        CommonUtil.ChangeByteArrayData(btSendBuf, nStart, btKRC4, btKRC4.length);
        nStart = nStart + btKRC4.length + 1;
        CommonUtil.ChangeByteArrayData(btSendBuf, nStart, btKRC5, btKRC5.length);


        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);

        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int RequestE2Reader(SerialCommCls serialCommCls, String sWKIDX, String sWK, String sPanNum, String sExpDt, byte [] btResponCodes)
    {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen = 0;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);


        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        byte[] btSendBuf;
        String sSend = String.format("%1c%2s%1c%-2s%1c%-10s%1c%-10s%1c%s%1c", 0x02, "00", 0xE2, sWKIDX, 0x1C, sWK, 0x1C, sPanNum, 0x1C, sExpDt, 0x03 );
        nSendLen = sSend.length();

        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);
        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.WriteLog(4, 0,btRead, nReadLen, 1);
            if(nReadLen > 0) System.arraycopy(btRead,0, btResponCodes, 0, nReadLen);
        }
        else nReadLen = -2;

        CommonUtil.ClearMemset(btSendBuf);
        CommonUtil.ClearMemset(btRead);

        return nReadLen;
    }

    static public String MakeRfCardInfoOper(int nCardPro, int nOPT, String sEMVType, String sTID, String sSerialNum, String sKsnumber, int nRetCardInfo, long dwAmount, String sTrackNum)
    {
        String sDateTime = CommonUtil.getTodatetime();

        return String.format("%02d%01d%1.1s%c%.16s%c%.16s%c%.16s%1c%01d%-14.14s%08d%-10.10s", nCardPro, nOPT, sEMVType,
                0x1C, sTID, 0x1C, sSerialNum, 0x1C, sKsnumber, 0x1C, nRetCardInfo, sDateTime, dwAmount, sTrackNum);
    }


    static public int Request20Reader_NoRead(SerialCommCls serialCommCls, int nBrandCode, String sCardBin, int nMsgLen)
    {
        byte[] btSend = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(btSend, (byte) 0);

        byte[] btSendBuf ;
        int nSendLen = 0;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%02d%1s%1c%01d%1c", 0x02, "00", 0x20, nBrandCode, sCardBin, 0x1C, nMsgLen, 0x03 );
        nSendLen = sSend.length();

        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);
        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int Request21Reader_NoRead(SerialCommCls serialCommCls, int nBrandCode, String sCardBin, int nMsgLen, int nOption)
    {
        byte[] btSend = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(btSend, (byte) 0);

        byte[] btSendBuf ;
        int nSendLen = 0;

        String sMsg1;
        String sMsg2;

        if(nOption == 1)
        {
            if( sCardBin.equals("0") || sCardBin.equals("T") || sCardBin.equals("M") || sCardBin.equals("E"))
                sMsg1 = "\uce74\ub4dc \uc794\uc561 \uc870\ud68c";
            else sMsg1 = "\uce74\ub4dc \uc815\ubcf4 \uc870\ud68c";
            sMsg2 = "\uce74\ub4dc\ub97c \ub300\uc8fc\uc138\uc694";
        }
        else
        {
            sMsg1 = "";
            sMsg2 = "";
            nOption = 0;
        }

        byte[] btMsg1, btMsg2, btAddMsg1;

        btMsg1 = CommonUtil.GetHangul(sMsg1);
        btMsg2 = CommonUtil.GetHangul(sMsg2);
        btAddMsg1 = CommonUtil.GetHangul("");

        String sMsg1Tmp , sMsg2Tmp, sMsgAddTmp;


        sMsg1Tmp = CommonUtil.MakeExtraString(' ', btMsg1.length);
        sMsg2Tmp = CommonUtil.MakeExtraString(' ', btMsg2.length);
        sMsgAddTmp = CommonUtil.MakeExtraString(' ', btAddMsg1.length);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%02d%01d%1s%1c%s%1c%s%1c%s%1c%1d%1c", 0x02, "00", 0x21, nBrandCode, nOption, sCardBin, 0x1C,
                sMsg1Tmp, 0x1C, sMsg2Tmp, 0x1C, sMsgAddTmp, 0x1C, nMsgLen, 0x03 );
        nSendLen = sSend.length();

        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);
        CommonUtil.ChangeByteArrayData(btSendBuf, 9, btMsg1, btMsg1.length);
        CommonUtil.ChangeByteArrayData(btSendBuf, 10 + btMsg1.length, btMsg2, btMsg2.length);
        CommonUtil.ChangeByteArrayData(btSendBuf, 10 + btMsg1.length + btMsg2.length + 1, btAddMsg1, btAddMsg1.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int Request22Reader_NoRead(SerialCommCls serialCommCls, String sMsg)
    {
        byte[] btMsg;
        btMsg = CommonUtil.GetHangul(sMsg);
        String sMsgTmp = CommonUtil.MakeExtraString(' ', btMsg.length);

        byte[] btSendBuf ;
        int nSendLen = 0;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%s%1c", 0x02, "00", 0x22, sMsgTmp, 0x03 );
        nSendLen = sSend.length();

        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen );
        CommonUtil.ChangeByteArrayData(btSendBuf, 4, btMsg, btMsg.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int Request23Reader_NoRead(SerialCommCls serialCommCls,
    String sMsg)
    {
        byte[] btMsg;
        btMsg = CommonUtil.GetHangul(sMsg);
        String sMsgTmp = CommonUtil.MakeExtraString(' ', btMsg.length);

        byte[] btSendBuf ;
        int nSendLen = 0;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%s%1c", 0x02, "00", 0x23, sMsgTmp, 0x03 );
        nSendLen = sSend.length();

        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen );
        CommonUtil.ChangeByteArrayData(btSendBuf, 4, btMsg, btMsg.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0, btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int Request24Reader_NoRead(SerialCommCls serialCommCls, String sMsg)
    {
        byte[] btMsg;
        btMsg = CommonUtil.GetHangul(sMsg);
        String sMsgTmp = CommonUtil.MakeExtraString(' ', btMsg.length);

        byte[] btSendBuf ;
        int nSendLen = 0;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%s%1c", 0x02, "00", 0x24, sMsgTmp, 0x03 );
        nSendLen = sSend.length();

        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen );
        CommonUtil.ChangeByteArrayData(btSendBuf, 4, btMsg, btMsg.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0, btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int Request25Reader_NoRead(SerialCommCls serialCommCls, String sMsg)
    {
        byte[] btMsg;
        btMsg = CommonUtil.GetHangul(sMsg);
        String sMsgTmp = CommonUtil.MakeExtraString(' ', btMsg.length);

        byte[] btSendBuf ;
        int nSendLen = 0;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%s%1c", 0x02, "00", 0x25, sMsgTmp, 0x03 );
        nSendLen = sSend.length();

        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen );
        CommonUtil.ChangeByteArrayData(btSendBuf, 4, btMsg, btMsg.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0, btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int Request26Reader_NoRead(SerialCommCls serialCommCls, String sMsg)
    {
        byte[] btMsg;
        btMsg = CommonUtil.GetHangul(sMsg);
        String sMsgTmp = CommonUtil.MakeExtraString(' ', btMsg.length);

        byte[] btSendBuf ;
        int nSendLen = 0;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%s%1c", 0x02, "00", 0x26, sMsgTmp, 0x03 );
        nSendLen = sSend.length();

        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen );
        CommonUtil.ChangeByteArrayData(btSendBuf, 4, btMsg, btMsg.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0, btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int Request27Reader_NoRead(SerialCommCls serialCommCls, String sMsg)
    {
        byte[] btMsg;
        btMsg = CommonUtil.GetHangul(sMsg);
        String sMsgTmp = CommonUtil.MakeExtraString(' ', btMsg.length);

        byte[] btSendBuf ;
        int nSendLen = 0;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%s%1c", 0x02, "00", 0x27, sMsgTmp, 0x03 );
        nSendLen = sSend.length();

        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen );
        CommonUtil.ChangeByteArrayData(btSendBuf, 4, btMsg, btMsg.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0, btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int Request28Reader_NoRead(SerialCommCls serialCommCls, String sMsg)
    {
        byte[] btMsg;
        btMsg = CommonUtil.GetHangul(sMsg);
        String sMsgTmp = CommonUtil.MakeExtraString(' ', btMsg.length);

        byte[] btSendBuf ;
        int nSendLen = 0;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%s%1c", 0x02, "00", 0x28, sMsgTmp, 0x03 );
        nSendLen = sSend.length();

        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen );
        CommonUtil.ChangeByteArrayData(btSendBuf, 4, btMsg, btMsg.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0, btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int Request30Reader_NoRead(SerialCommCls serialCommCls, String sMsg)
    {
        byte[] btMsg;
        btMsg = CommonUtil.GetHangul(sMsg);
        String sMsgTmp = CommonUtil.MakeExtraString(' ', btMsg.length);

        byte[] btSend = null;
        int nSendLen = 0;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%s%1c", 0x02, "00", 0x30, sMsgTmp, 0x03 );
        nSendLen = sSend.length();

        btSend = CommonUtil.MakeMsg( sSend, nSendLen );
        CommonUtil.ChangeByteArrayData(btSend, 4, btMsg, btMsg.length);

        btSend[nSendLen] = CommonUtil.MakeLRC(btSend, nSendLen); nSendLen += 1;

        CommonUtil.KselLog(5, btSend, nSendLen);
        CommonUtil.WriteLog(5, 0, btSend, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSend, nSendLen);
        if(nSendLen > 0)
        {
            nSendLen = 1;
        }
        else nSendLen = -2;

        CommonUtil.ClearMemset(btSend);

        return nSendLen;
    }

    static public int Request60Reader(SerialCommCls serialCommCls, String sKeyType, int nKeyNum, byte[] btEncrWK)
    {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen = 0;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1s%1c%1d%1c", 0x02, "00", 0x60, sKeyType, 0x1C, nKeyNum, 0x03 );
        nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.WriteLog(4, 0,btRead, nReadLen, 1);

            if (nReadLen > 5)
            {
                if ( (btRead[3] & 0xFF) == 0x70)
                {
                    if( (btRead[4]& 0xFF) == 0) {
                        int nKeyLen = 4;
                        System.arraycopy(btRead, 5, btEncrWK, 0, nKeyLen);
                        return nKeyLen;
                    }
                    else
                    {
                        return CommonUtil.Make_RF_ResCode(btRead);
                    }
                }
                else return -4;
            }
            else return -3;
        }
        else return -2;
    }

    static public int Request61Reader(SerialCommCls serialCommCls, String sKeyType, int nKeyNum, byte[] btEncrWK)
    {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen = 0;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1s%1c%1d%1c", 0x02, "00", 0x61, sKeyType, 0x1C, nKeyNum, 0x03 );
        nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.WriteLog(4, 0,btRead, nReadLen, 1);

            if (nReadLen > 5)
            {
                if ( (btRead[3] & 0xFF) == 0x71)
                {
                    if( (btRead[4]& 0xFF) == 0) {
                        nSendLen = nReadLen - 3 - 4;
                        System.arraycopy(btRead, 5, btEncrWK, 0, nSendLen);
                        return nSendLen;
                    }
                    else
                    {
                        return CommonUtil.Make_RF_ResCode(btRead);
                    }
                }
                else return -4;
            }
            else return -3;
        }
        else return -2;
    }

    static public int Request62Reader(SerialCommCls serialCommCls, String sKeyType, String sDays, int nKeyNum, byte[] btEncrWK)
    {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen = 0;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1s%4s%1c%1d%1c", 0x02, "00", 0x62, sKeyType, sDays, 0x1C, nKeyNum, 0x03 );
        nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.WriteLog(4, 0,btRead, nReadLen, 1);

            if (nReadLen > 5)
            {
                if ( (btRead[3] & 0xFF) == 0x72)
                {
                    if( (btRead[4]& 0xFF) == 0) {
                        nSendLen = nReadLen - 3 - 4;
                        System.arraycopy(btRead, 5, btEncrWK, 0, nSendLen);
                        return nSendLen;
                    }
                    else
                    {
                        return CommonUtil.Make_RF_ResCode(btRead);
                    }
                }
                else return -4;
            }
            else return -3;
        }
        else return -2;
    }

    static public int Request63Reader(SerialCommCls serialCommCls, String sKeyType, String sDes, int nKeyNum, byte[] btEncrWK)
    {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen = 0;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1s%2s%1c%1d%1c", 0x02, "00", 0x63, sKeyType, sDes, 0x1C, nKeyNum, 0x03 );
        nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.WriteLog(4, 0,btRead, nReadLen, 1);

            if (nReadLen > 5)
            {
                if ( (btRead[3] & 0xFF) == 0x73)
                {
                    if( (btRead[4]& 0xFF) == 0) {
                        nSendLen = nReadLen - 3 - 4;
                        System.arraycopy(btRead, 5, btEncrWK, 0, nSendLen);
                        return nSendLen;
                    }
                    else
                    {
                        return CommonUtil.Make_RF_ResCode(btRead);
                    }
                }
                else return -4;
            }
            else return -3;
        }
        else return -2;
    }

    static public int Request64Reader(SerialCommCls serialCommCls, String sKeyType, int nKeyNum, byte[] btEncrWK)
    {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen = 0;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1s%1c%1d%1c", 0x02, "00", 0x64, sKeyType, 0x1C, nKeyNum, 0x03 );
        nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.WriteLog(4, 0,btRead, nReadLen, 1);

            if (nReadLen > 5)
            {
                if ( (btRead[3] & 0xFF) == 0x74)
                {
                    if( (btRead[4]& 0xFF) == 0) {
                        return 1;
                    }
                    else
                    {
                        return CommonUtil.Make_RF_ResCode(btRead);
                    }
                }
                else return -4;
            }
            else return -3;
        }
        else return -2;
    }

    static public int Request80Reader(SerialCommCls serialCommCls, String sKeyType, int nKeyNum, byte[] btMWK)
    {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);


        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1s%1c%1d%1c", 0x02, "00", 0x80, sKeyType, 0x1C, nKeyNum, 0x03 );
        nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.WriteLog(4, 0,btRead, nReadLen, 1);

            if (nReadLen > 5)
            {
                if ( (btRead[3] & 0xFF) == 0x90)
                {
                    if( (btRead[4]& 0xFF) == 0) {
                        System.arraycopy(btRead, 5, btMWK, 0, 1);
                        System.arraycopy(btRead, 6, btMWK, 1, 16);
                        return 17;
                    }
                    else
                    {
                        return CommonUtil.Make_RF_ResCode(btRead);
                    }
                }
                else return -4;
            }
            else return -3;
        }
        else return -2;

    }

    static public int Request80Reader_NoRead(SerialCommCls serialCommCls, String sKeyType, int nKeyNum)
    {
        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1s%1c%1d%1c", 0x02, "00", 0x80, sKeyType, 0x1C, nKeyNum, 0x03 );
        int nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int Request81Reader_NoRead(SerialCommCls serialCommCls, String sCardNo)
    {
        byte[] btCardNo;
        btCardNo = CommonUtil.GetHangul(sCardNo);
        String sCardNoTmp = CommonUtil.MakeExtraString(' ', btCardNo.length);

        byte[] btSendBuf ;
        int nSendLen = 0;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%s%1c", 0x02, "00", 0x81, sCardNoTmp, 0x03 );
        nSendLen = sSend.length();

        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen );
        CommonUtil.ChangeByteArrayData(btSendBuf, 4, btCardNo, btCardNo.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            return 1;
        }
        else return -2;
    }

    static public int Request8FReader(SerialCommCls serialCommCls, String sEncrType, String sKeyDes, int nKeyNum, byte[] btEncrData)
    {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen = 0;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);

        byte[] btKeyDes;
        btKeyDes = CommonUtil.GetHangul(sKeyDes);
        String sKeyDesTmp = CommonUtil.MakeExtraString(' ', btKeyDes.length);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1c%2s%s%1c%1d%1c", 0x02, "00", 0x8F, 'T', sEncrType, sKeyDesTmp, 0x1C, nKeyNum, 0x03 );
        nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        CommonUtil.ChangeByteArrayData(btSendBuf, 7, btKeyDes, btKeyDes.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.WriteLog(4, 0,btRead, nReadLen, 1);

            if (nReadLen > 4)
            {
                if ( (btRead[3] & 0xFF) == 0x9F)
                {
                    if( (btRead[4]& 0xFF) == 0) {
                        int n = 40;
                        System.arraycopy(btRead,5, btEncrData, 0, n);
                        return n;
                    }
                    else
                    {
                        return CommonUtil.Make_RF_ResCode(btRead);
                    }
                }
                else return -4;
            }
            else return -3;
        }
        else return -2;

    }

    static public int Request8EReader(SerialCommCls serialCommCls, String sEncrType, String sKeyDes, int nKeyNum, byte[] btDESKey)
    {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen = 0;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);

        byte[] btKeyDes;
        btKeyDes = CommonUtil.GetHangul(sKeyDes);
        String sKeyDesTmp = CommonUtil.MakeExtraString(' ', btKeyDes.length);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1c%2s%s%1c%1d%1c", 0x02, "00", 0x8E, 'E', sEncrType, sKeyDesTmp, 0x1C, nKeyNum, 0x03 );
        nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        CommonUtil.ChangeByteArrayData(btSendBuf, 7, btKeyDes, btKeyDes.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.WriteLog(4, 0,btRead, nReadLen, 1);

            if (nReadLen > 4)
            {
                if ( (btRead[3] & 0xFF) == 0x9E)
                {
                    if( (btRead[4]& 0xFF) == 0) {
                        int n = 4;
                        System.arraycopy(btRead,5, btDESKey, 0, n);
                        return n;
                    }
                    else
                    {
                        return CommonUtil.Make_RF_ResCode(btRead);
                    }
                }
                else return -4;
            }
            else return -3;
        }
        else return -2;

    }

    static public int Request8DReader(SerialCommCls serialCommCls, String sEncrType, String sKeyDes, String sData, byte[] btOutData)
    {
        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        int nSendLen = 0;
        int nReadLen = -1;

        Arrays.fill(btRead, (byte) 0);

        byte[] btEncrData;
        btEncrData = CommonUtil.GetHangul(sData);
        String sEncrDataTmp = CommonUtil.MakeExtraString(' ', btEncrData.length);

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        String sSend = String.format("%1c%2s%1c%1s%1s%s%1c", 0x02, "00", 0x8D, sEncrType, sKeyDes, sEncrDataTmp, 0x03 );
        nSendLen = sSend.length();

        byte[] btSendBuf;
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        CommonUtil.ChangeByteArrayData(btSendBuf, 6, btEncrData, btEncrData.length);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        CommonUtil.KselLog(5, btSendBuf, nSendLen);
        CommonUtil.WriteLog(5, 0,btSendBuf, nSendLen, 1);

        nSendLen = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if(nSendLen > 0)
        {
            nReadLen = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.KselLog(4, btRead, nReadLen);
            CommonUtil.WriteLog(4, 0,btRead, nReadLen, 1);

            if (nReadLen > 4)
            {
                if ( (btRead[3] & 0xFF) == 0x9D)
                {
                    if( (btRead[4]& 0xFF) == 0) {
                        nReadLen = CommonUtil.Search_Pos(btRead, 5, nReadLen, '\u0003') - 5;

                        if(nReadLen > 0 ) {
                            System.arraycopy(btRead,5, btOutData, 0, nReadLen);
                            return nReadLen;
                        }
                        else return -208;
                    }
                    else
                    {
                        return CommonUtil.Make_RF_ResCode(btRead);
                    }
                }
                else return -4;
            }
            else return -3;
        }
        else return -2;
    }

    static public int RequestT1Reader(SerialCommCls serialCommCls, String sCardProType, String sEMVType,
                                      String sTID, String sSerialNum, String sKeysn, String sTrackNum, String nRetCardInfo)
    {
        byte[] btSend = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(btSend, (byte) 0);

        byte[] btEMVTid = CommonUtil.GetHangul(sTID);
        byte[] btEMVSerial = CommonUtil.GetHangul(sSerialNum);
        byte[] btEMVKsnumber = CommonUtil.GetHangul(sKeysn);
        byte[] btTrackNum = CommonUtil.GetHangul(sTrackNum);

        String sEMVTidTmp = CommonUtil.MakeExtraString(' ', btEMVTid.length);
        String sEMVSerialTmp = CommonUtil.MakeExtraString(' ', btEMVSerial.length);
        String sEMVKsnumberTmp = CommonUtil.MakeExtraString(' ', btEMVKsnumber.length);
        String sTrackNumTmp = CommonUtil.MakeExtraString(' ', btTrackNum.length);

        byte[] btSendBuf = null ;
        int nSendLen = 0;

        String sFranq, sCommType;

        int nRet;

        sFranq = "0300";
        sCommType = "T1";

        if(serialCommCls == null) nRet = -536;
        else if(!serialCommCls.IsOpen()) nRet = -1;
        else
        {
            String sSend = String.format("%1c%2s%1c%2s%4s%1s%1s%1c%s%1c%s%1c%s%1c%s%1c%2s%1c", 0x02, "00", 0xEF, sCommType, sFranq, sCardProType, sEMVType,
                    0x1C, sEMVTidTmp, 0x1E, sEMVSerialTmp, 0x1E, sEMVKsnumberTmp, 0x1E, sTrackNumTmp, 0x1C,
                    CommonUtil.fillLeftZero(nRetCardInfo, 2), 0x03 );
            nSendLen = sSend.length();
            btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

            int nStart = 13;
            CommonUtil.ChangeByteArrayData(btSendBuf, nStart, btEMVTid, btEMVTid.length);
            nStart = nStart + btEMVTid.length + 1;
            CommonUtil.ChangeByteArrayData(btSendBuf, nStart, btEMVSerial, btEMVSerial.length);
            nStart = nStart + btEMVSerial.length + 1;
            CommonUtil.ChangeByteArrayData(btSendBuf, nStart, btEMVKsnumber, btEMVKsnumber.length);
            nStart = nStart + btEMVKsnumber.length + 1;
            CommonUtil.ChangeByteArrayData(btSendBuf, nStart, btTrackNum, btTrackNum.length);

            btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

            CommonUtil.KselLog(7, btSendBuf, nSendLen);
            CommonUtil.WriteLog(7, 0,btSendBuf, nSendLen, 1);


            if (serialCommCls.Write_Com_Direct(btSendBuf, nSendLen) > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                nRet = 1;
            } else nRet = -535;
        }

        CommonUtil.ClearMemset(btSendBuf);

        return nRet;
    }

    static public int RequestT2Reader(SerialCommCls serialCommCls, String sCardProType, String sEMVType, byte[] btICResData)
    {

        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        Arrays.fill(btRead, (byte) 0);

        byte [] btSendBuf = null;
        int nRet = -536;
        int nSendLen = 0;

        String sFranq, sCommType;

        if(serialCommCls == null) return -536;
        if(!serialCommCls.IsOpen()) return -1;

        sFranq = "0300";
        sCommType = "T2";

        String sSend = String.format("%1c%2s%1c%2s%4s%1s%1s%1c", 0x02, "00", 0xEF, sCommType, sFranq, sCardProType, sEMVType, 0x03 );
        nSendLen = sSend.length();
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;
        CommonUtil.KselLog(7, btSendBuf, nSendLen);
        CommonUtil.WriteLog(7, 0,btSendBuf, nSendLen, 1);

        nRet = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if (nRet > 0) {
            nRet = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.KselLog(6, btRead, nRet);
            CommonUtil.WriteLog(6, 0,btRead, nRet, 1);
            if (nRet > 5) {
                if ( ((btRead[4] & 0xFF) == 0x54) && ( ((btRead[5] & 0xFF) == 50) ) ) {
                    nRet = CommonUtil.Search_Pos(btRead, 13, nRet, '\u0003') - 12;

                    if (nRet > 0) {
                        System.arraycopy(btRead, 13, btICResData, 0, nRet);
                    }
                    else
                    {
                        nRet = -533;
                    }
                }
                else
                {
                    nRet = -533;
                }
            }
            else
            {
                nRet = -534;
            }
        } else nRet = -535;

        CommonUtil.ClearMemset(btSendBuf);
        CommonUtil.ClearMemset(btRead);

        return nRet;
    }

    static public int RequestT3Reader(SerialCommCls serialCommCls, String sCardProType, String sEMVType, byte[] btICResData)
    {

        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        Arrays.fill(btRead, (byte) 0);

        byte [] btSendBuf = null;
        int nRet = -1;
        int nSendLen = 0;

        String sFranq, sCommType;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        sFranq = "0300";
        sCommType = "T3";

        String sSend = String.format("%1c%2s%1c%2s%4s%1s%1s%1c", 0x02, "00", 0xEF, sCommType, sFranq, sCardProType, sEMVType, 0x03 );
        nSendLen = sSend.length();
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;
        CommonUtil.KselLog(7, btSendBuf, nSendLen);
        CommonUtil.WriteLog(7, 0,btSendBuf, nSendLen, 1);

        nRet = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if (nRet > 0) {
            nRet = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.KselLog(6, btRead, nRet);
            CommonUtil.WriteLog(6, 0,btRead, nRet, 1);
            if (nRet > 5) {
                if ( ((btRead[4] & 0xFF) == 0x54) && ( (btRead[5] & 0xFF) == 51) ) {
                    nRet = CommonUtil.Search_Pos(btRead, 13, nRet, '\u0003') - 12;

                    if (nRet > 0) {
                        System.arraycopy(btRead, 13, btICResData, 0, nRet);
                    }
                    else
                    {
                        nRet = -83;
                    }
                }
                else
                {
                    nRet = -4;
                }
            }
            else
            {
                nRet = -3;
            }
        } else nRet = -2;

        CommonUtil.ClearMemset(btSendBuf);
        CommonUtil.ClearMemset(btRead);

        return nRet;
    }

    static public int RequestP1Reader(SerialCommCls serialCommCls, String sCardProType, String sEMVType, String sPhoneNum, byte[] btICResData)
    {

        byte[] btRead = new byte[GlobalVariable.MAX_DATA_SIZE];

        Arrays.fill(btRead, (byte) 0);

        byte [] btSendBuf = null;
        int nRet = -1;
        int nSendLen = 0;

        String sFranq, sCommType;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        sFranq = "0300";
        sCommType = "P1";

        String sSend = String.format("%1c%2s%1c%2s%4s%1s%1s%1c%-14s%1c", 0x02, "00", 0xEF, sCommType, sFranq, sCardProType, sEMVType, 0x1C, sPhoneNum, 0x03 );
        nSendLen = sSend.length();
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;
        CommonUtil.KselLog(7, btSendBuf, nSendLen);
        CommonUtil.WriteLog(7, 0,btSendBuf, nSendLen, 1);

        nRet = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if (nRet > 0) {
            nRet = GetCommonData_SignPad(serialCommCls, btRead, btRead.length);
            CommonUtil.KselLog(6, btRead, nRet);
            CommonUtil.WriteLog(6, 0,btRead, nRet, 1);
            if (nRet > 5) {
                if ( ((btRead[4] & 0xFF) == 0x50) && ( (btRead[5] & 0xFF) == 49) ) {
                    nRet = CommonUtil.Search_Pos(btRead, 13, nRet, '\u0003') - 12;

                    if (nRet > 0) {
                        System.arraycopy(btRead, 13, btICResData, 0, nRet);
                    }
                    else
                    {
                        nRet = -533;
                    }
                }
                else
                {
                    nRet = -4;
                }
            }
            else
            {
                nRet = -3;
            }
        } else nRet = -2;

        CommonUtil.ClearMemset(btSendBuf);
        CommonUtil.ClearMemset(btRead);

        return nRet;
    }

    static public int RequestP1Reader_NoRead(SerialCommCls serialCommCls, String sCardProType, String sEMVType, String sPhoneNum)
    {
        byte [] btSendBuf = null;
        int nRet = -1;
        int nSendLen = 0;

        String sFranq, sCommType;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        sFranq = "0300";
        sCommType = "P1";

        String sSend = String.format("%1c%2s%1c%2s%4s%1s%1s%1c%-14s%1c", 0x02, "00", 0xEF, sCommType, sFranq, sCardProType, sEMVType, 0x1C, sPhoneNum, 0x03 );
        nSendLen = sSend.length();
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;
        CommonUtil.KselLog(7, btSendBuf, nSendLen);
        CommonUtil.WriteLog(7, 0,btSendBuf, nSendLen, 1);

        nRet = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if (nRet > 0) {
            nRet = 1;
        } else nRet = -2;

        CommonUtil.ClearMemset(btSendBuf);

        return nRet;
    }

    static public int RequestL1Reader_NoRead(SerialCommCls serialCommCls, String sCardProType, String sEMVType)
    {
        byte [] btSendBuf = null;
        int nRet = -1;
        int nSendLen = 0;

        String sFranq, sCommType;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        sFranq = "0300";
        sCommType = "L1";

        String sSend = String.format("%1c%2s%1c%2s%4s%1s%1s%1c", 0x02, "00", 0xEF, sCommType, sFranq, sCardProType, sEMVType, 0x03 );
        nSendLen = sSend.length();
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;
        CommonUtil.KselLog(7, btSendBuf, nSendLen);
        CommonUtil.WriteLog(7, 0,btSendBuf, nSendLen, 1);

        nRet = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if (nRet > 0) {
            nRet = 1;
        } else nRet = -2;

        CommonUtil.ClearMemset(btSendBuf);

        return nRet;
    }

    static public int RequestL2Reader_NoRead(SerialCommCls serialCommCls, String sCardProType, String sEMVType, String sMap1, String sMap2, String sMap3)
    {
        byte [] btSendBuf = null;
        int nRet = -1;
        int nSendLen = 0;

        String sFranq, sCommType;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        sFranq = "0300";
        sCommType = "L2";

        String sSend = String.format("%1c%2s%1c%2s%4s%1s%1s%1c%-64s%1c%-64s%1c%-512s%1c", 0x02, "00", 0xEF, sCommType, sFranq, sCardProType, sEMVType,
                0x1C, sMap1, 0x1C, sMap2, 0x1C, sMap3, 0x03 );
        nSendLen = sSend.length();
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;
        if(nSendLen > 0)
        {
            CommonUtil.KselLog(7, btSendBuf, nSendLen);
            CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);

            System.arraycopy(btSendBuf, 0, GlobalVariable.g_Log_Buf, 0, nSendLen);

            // mask the map fields before writing the log
            CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 13, 64);
            CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 78, 64);
            CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 143, 512);

            CommonUtil.WriteLog(7, 0,GlobalVariable.g_Log_Buf, nSendLen, 1);
        }

        nRet = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if (nRet > 0) {
            nRet = 1;
        } else nRet = -2;

        CommonUtil.ClearMemset(btSendBuf);

        return nRet;
    }

    static public int RequestL3Reader_NoRead(SerialCommCls serialCommCls, String sCardProType, String sEMVType, String sMap1)
    {
        byte [] btSendBuf = null;
        int nRet = -1;
        int nSendLen = 0;

        String sFranq, sCommType;

        if(serialCommCls == null) return -1;
        if(!serialCommCls.IsOpen()) return -1;

        sFranq = "0300";
        sCommType = "L3";

        String sSend = String.format("%1c%2s%1c%2s%4s%1s%1s%1c%-512s%1c", 0x02, "00", 0xEF, sCommType, sFranq, sCardProType, sEMVType,
                0x1C, sMap1, 0x03 );
        nSendLen = sSend.length();
        btSendBuf = CommonUtil.MakeMsg(sSend, nSendLen);

        btSendBuf[nSendLen] = CommonUtil.MakeLRC(btSendBuf, nSendLen); nSendLen += 1;

        if(nSendLen > 0)
        {
            CommonUtil.KselLog(7, btSendBuf, nSendLen);
            CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
            System.arraycopy(btSendBuf, 0, GlobalVariable.g_Log_Buf, 0, nSendLen);

            CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 13, 512);
            CommonUtil.WriteLog(7, 0,GlobalVariable.g_Log_Buf, nSendLen, 1);
        }

        nRet = serialCommCls.Write_Com_Direct(btSendBuf, nSendLen);
        if (nRet > 0) {
            nRet = 1;
        } else nRet = -2;

        CommonUtil.ClearMemset(btSendBuf);

        return nRet;
    }
}
