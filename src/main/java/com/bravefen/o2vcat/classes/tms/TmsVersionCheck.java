/*
 * Fetches version information from a TMS server on an AsyncTask background thread and hands the
 * parsed result to a listener. doInBackground runs a step machine over one socket: open, wait for
 * the ENQ bytes, send a P0 request, receive and validate the reply with retries, acknowledge it,
 * and wait for EOT. On success the raw reply is decoded as EUC-KR text. onPostExecute splits that
 * text with the nested TmsVersion parser and passes its code/name pairs, or null on any failure,
 * to the listener.
 */
package com.bravefen.o2vcat.classes.tms;

import android.os.AsyncTask;
import android.util.Pair;

import com.bravefen.o2vcat.classes.ByteArrayWrapper;
import com.bravefen.o2vcat.common.CommonUtil;

import java.io.UnsupportedEncodingException;

public class TmsVersionCheck extends AsyncTask<Object,Integer,String> {

    private static int CONNECT_TIMEOUT = 3000;
    private static int ENQ_TIMEOUT = 5000;
    private static int EOT_TIMEOUT = 3000;
    private static int RECV_TIMEOUT = 10000;

    private TmsVersionCheckListener listener;
    private String ip;
    private int port;
    private String serialNum;
    private String termId;
    private String productCode;
    /**
     * Parses a reply decoded to text; every field stays null unless the split yields exactly six
     * fields.
     */
    private static class TmsVersion{
        public String resCode;
        public String displayMessage;
        public Pair<String , String>[] versionList;
        public String productCode;
        public TmsVersion(String packet){
            versionList = null;
            // Drops the first character and the last three before splitting on the 0x1C field
            // separator.
            packet = packet.substring(1 , packet.length() - 3);
            String[] token = packet.split("\u001C");
            for(String k : token) {
                CommonUtil.PrintLogcat("splited = %s", k);
            }
            if(token == null || token.length != 6){
                return;
            }
            this.resCode = token[1];
            // Within a field, 0x1E separates items; in the display message each one becomes a line
            // break.
            this.displayMessage = token[2].replace("\u001E","\n");
            String name[] = token[4].split("\u001E");
            String code[] = token[3].split("\u001E");
            // Pairs are built only for result code "00", as (code, name), up to the shorter list.
            // For example codes "A␞B" and names "X" give the single pair (A, X).
            if("00".equals(resCode)){
                versionList = new Pair[Math.min(name.length , code.length)];
                for ( int i = 0 ; i < Math.min(name.length, code.length) ; i++ ){
                    versionList[i] = new Pair<>(code[i] , name[i]);
                }
            }
        }

        private int findSeperator(byte[] packet , int offset , byte sep){
            for ( int i = offset ; i < packet.length ; i++  ){
                if(packet[i] ==sep){
                    return i;
                }
            }
            return -1;
        }

    }
    public TmsVersionCheck(String ip, int port, String serialNum, String termId, String productCode, TmsVersionCheckListener listener){
        this.ip  = ip;
        this.port = port;
        this.serialNum = serialNum;
        this.termId = termId;
        this.productCode = productCode;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... objects) {
        SocketCommunication socketCommunication = new SocketCommunication();
        // Each step leaves retCode negative to abort, which the check after the switch turns into
        // a loop exit; 0 on leaving the loop marks success.
        int retCode = 0;
        int taskStep = 0;
        boolean isTerminate = true;
        ByteArrayWrapper recvPacket = new ByteArrayWrapper();
        int sendNakRetryCount = 0;
        int recvResRetryCount = 0;
        int recvEotRetryCount = 0;

        // Despite its name, isTerminate is true while the exchange should keep running.
        while (isTerminate){
            // Reports the current step number on every pass; onProgressUpdate ignores it.
            publishProgress(taskStep);
            switch(taskStep){
                case 0 :
                    //소켓 오픈
                    retCode = socketCommunication.open(ip, port, CONNECT_TIMEOUT);
                    if(retCode == 0){
                        taskStep ++;
                    }
                    break;
                case 1 :
                    //ENQ 수신/체크
                    ByteArrayWrapper readPacket = new ByteArrayWrapper();
                    retCode = socketCommunication.readWithTimeout(ENQ_TIMEOUT , readPacket);
                    // The server must send exactly three 0x05 bytes; anything else, including a
                    // timeout, aborts.
                    if(retCode == 3 && readPacket.bytes[0] == 0x05 && readPacket.bytes[1] == 0x05 && readPacket.bytes[2] ==0x05){
                        taskStep++;
                    }
                    else{
                        retCode = -1;
                    }
                    break;
                case 2 :
                    retCode = socketCommunication.write(makeP0Packet(this.serialNum, this.termId, this.productCode));
                    if(retCode == 0){
                        taskStep++;
                    }
                    break;
                case 3 :
                    //EOT 혹은 버전 정보 수신
                    retCode = socketCommunication.readWithTimeout(RECV_TIMEOUT , recvPacket);
                    if(retCode > 0) { //데이터가 왔음
                        // A NAK reply makes step 3 fall back to step 2 and resend the request
                        // once; a second NAK aborts.
                        if (recvPacket.bytes[0] == 0x15) { //NAK
                            if(sendNakRetryCount == 0) {
                                sendNakRetryCount++;
                                CommonUtil.WriteLog(1,0,"Send Request Retry(NAK)");
                                taskStep--;
                            }
                            else{
                                retCode = -1;
                            }
                        }
                        else {
                            taskStep++;
                        }
                    }
                    else if(retCode == -2){ //타임아웃
                        // recvResRetryCount is shared with the bad-packet branch of step 4, so
                        // timeouts and corrupt replies together allow two resends.
                        if(recvResRetryCount < 2) {
                            CommonUtil.WriteLog(1,0,"Send Request Retry(TIMEOUT)");
                            recvResRetryCount++;
                            retCode = 0;
                            taskStep--;
                        }
                        else{
                            retCode = -1;
                        }
                    }
                    break;
                case 4 :
                    //패킷 파싱(STX, ETX, CRC 확인) 및 파싱
                    byte []pData = recvPacket.bytes;
                    // A reply is accepted only if it is longer than 47 bytes, starts with STX, has
                    // ETX third from the end (leaving two CRC bytes) and passes the CRC check over
                    // the whole buffer.
                    if( pData.length > 47 && pData[0] == 0x02 && pData[pData.length - 3] == 0x03 && CommonUtil.tmsCheckCRC16(pData ,pData.length) ){
                        retCode = socketCommunication.write(new byte[]{0x06, 0x06, 0x06} ); //ACK 3회 전송
                        if(retCode == 0) {
                            taskStep++;
                        }
                    }
                    else{
                        if(recvResRetryCount < 2) {
                            CommonUtil.WriteLog(1,0,"Recv Response Retry");
                            recvResRetryCount++;
                            // After a NAK, step 4 drops back to step 3 to read the resent reply
                            // into the same recvPacket.
                            retCode = socketCommunication.write(new byte[]{0x15, 0x15, 0x15} ); //NAK 3회 전송
                            if(retCode == 0)
                                taskStep--;
                        }
                        else{
                            retCode = -1;
                        }
                    }
                    break;
                case 5 :
                    //EOT 수신/체크
                    ByteArrayWrapper eotPacket = new ByteArrayWrapper();
                    retCode = socketCommunication.readWithTimeout(EOT_TIMEOUT , eotPacket);
                    // Success needs exactly three bytes starting with EOT. Other data or a timeout
                    // is retried once by returning to step 4, which revalidates the stored reply
                    // and sends ACK again.
                    if(retCode == 3 && eotPacket.bytes[0] == 0x04){
                        socketCommunication.write(new byte[]{0x10, 0x10, 0x10});
                        isTerminate = false;
                        retCode = 0;
                    }
                    else if( retCode >0 || retCode == -2 ){
                        if(recvEotRetryCount != 0){
                            retCode = -1;
                        }
                        else{
                            recvEotRetryCount++;
                            CommonUtil.WriteLog(1,0,"Recv EOT Retry");
                            retCode = 0;
                            taskStep--;
                        }
                    }
                    break;
            }
            if (retCode < 0){ break;}
        }
        socketCommunication.close();

        // recvPacket still holds the validated reply from step 4; it is returned with its STX, ETX
        // and CRC bytes.
        if( retCode == 0 ){ //성공
            try {
                return new String(recvPacket.bytes, "EUC-KR");
            }catch(UnsupportedEncodingException e){
                throw new RuntimeException(e);
            }
        }
        else{
            return null;
        }
    }

    @Override
    protected void onPostExecute(String sResponse) {
        // Runs on the UI thread, so the listener is called there too.
        CommonUtil.PrintLogcat("on PostExecute %s", sResponse);
        if(sResponse != null){
            TmsVersion tmsVersion = new TmsVersion(sResponse);
            listener.onTaskComplete(tmsVersion.versionList);
        }
        else {
            listener.onTaskComplete(null);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }
    /**
     * Builds the P0 request as STX, a 4-digit length, command and flag fields, padded serial
     * (left-aligned, 10) and terminal id (right-aligned, 10), the digit 4, two 7-space reserved
     * fields, 0x1C, the product code, ETX, then a 2-byte CRC.
     */
    private byte[] makeP0Packet(String sn, String termId, String productCode){
        StringBuilder outStream = new StringBuilder();
        outStream.append(String.format("%1c%-4.4s%-2s%s%s%-10s%10s%d%-7s%-7s%1c%-3s%1c",
                (char) 0x02,                 // start flag
                "#LEN",                       // length placeholder
                "P0",                     // cmd
                "0",
                "1",
                sn,          // 시리얼번호
                termId,                       // termId
                4,
                "",                       // reserved
                "",                       // reserved
                (char) 0x1C,                 // delimiter
                productCode,               // 상품코드
                (char) 0x03                 // end flag
        ));
        // 길이 필드(STX 이후 4자리)를 실제 길이로 치환
        outStream.replace( 1, 5, String.format("%04d", outStream.length() - 6));
        // The copy assumes one byte per character, so every field must be single-byte text.
        byte []buf =  new byte[ outStream.length() + 2 ];
        byte []b = outStream.toString().getBytes();
        System.arraycopy(b,  0, buf, 0, outStream.length());
        // The CRC covers every byte before the last two and is stored high byte first.
        int retCrc = CommonUtil.tmsMakeCRC16( (short)0 ,buf , buf.length-2);
        buf[ buf.length - 2] = (byte) (retCrc >> 8);
        buf[ buf.length - 1 ] = (byte)(retCrc & 0xff);

        return buf;
    }
}
