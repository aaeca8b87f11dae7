/*
 * Downloads a file over TCP in numbered blocks as an AsyncTask, appending each block's data to
 * filepath and reporting progress and the final code to a TmsDownloadListener on the UI thread.
 * doInBackground steps one SocketCommunication through a state machine: connect, wait for three
 * ENQ bytes, send a P1 request for block current, receive the reply, parse it with
 * TmsDownloadBlock and write its data, and after the last block send ACKs and wait for EOT. It
 * returns 1 when EOT arrives and a negative code when a step fails past its retries. cancel clears
 * running so the loop stops at its next pass.
 */
package com.bravefen.o2vcat.classes.tms;

import android.os.AsyncTask;

import com.bravefen.o2vcat.classes.ByteArrayWrapper;
import com.bravefen.o2vcat.common.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TmsDownload extends AsyncTask<Object, Integer, Integer> {
    private static final boolean DEBUG = false;

    /**
     * Millisecond limits for the connect and for the first byte of the ENQ wait, of each block
     * reply and of the EOT wait.
     */
    private static int CONNECT_TIMEOUT = 3000; //3s - connect timeout
    private static int ENQ_TIMEOUT = 5000; //5s - ready timeout
    private static int RECV_TIMEOUT = 10000; //10s - P1 response timeout
    private static int EOT_TIMEOUT = 3000; //3s - last p1 response timeout

    // protocol control characters
    private static final byte ENQ = 0x05;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte DLE = 0x10;
    private static final byte EOT = 0x04;
    private static final char STX = 0x02;
    private static final char ETX = 0x03;
    private static final char RS = 0x1c;
    private static final int SMALL_DOWNLOADING = 4;

    private StringBuilder requestBuilder;
    private String ip;
    private int port;
    private String serialNum;
    private String termId;
    private String productCode;
    private String programType;
    private String currentVersion;
    private String requestVersion;
    private TmsDownloadListener listener;
    String filepath;

    public TmsDownload(String ip, int port, String serialNum, String termId, String productCode, String programType,
                       String currentVersion, String requestVersion, String filepath, TmsDownloadListener listener) {
        this.ip = ip;
        this.port = port;
        this.serialNum = serialNum;
        this.termId = termId;
        this.productCode = productCode;
        this.programType = programType;
        this.filepath = filepath;
        this.currentVersion = currentVersion;
        this.requestVersion = requestVersion;
        CommonUtil.PrintLogcat(currentVersion);
        CommonUtil.PrintLogcat(requestVersion);
        this.listener = listener;
    }
    /**
     * Volatile so that a cancel called from another thread is seen by the background loop.
     */
    volatile boolean running =true;
    volatile boolean canceled =false;
    @Override
    protected Integer doInBackground(Object... o) {
        // state selects the step, 0 for connect through 5 for EOT; a negative result ends the
        // loop; current is the 1-based block being requested, and total is the count from the last
        // parsed block, 0 before the first.
        int state = 0;
        int result = SocketCommunication.SUCCESS;
        SocketCommunication client = new SocketCommunication();
        int total = 0, current = 1;
        ByteArrayWrapper buffer = new ByteArrayWrapper();

        // failure and nakReceived each allow one retry, for the EOT wait and the reply wait, for
        // the whole download since nothing clears them; nakReceived2 marks a bad block already
        // answered with NAK and is cleared by the next good block.
        boolean failure = false;
        boolean nakReceived = false;
        boolean nakReceived2 = false;
        boolean invaildPacket = false;
        boolean invalidFormat = false;

        byte[] ack = {ACK, ACK, ACK};
        byte[] nak = {NAK, NAK, NAK};
        byte[] dle = {DLE, DLE, DLE};

        CommonUtil.PrintLogcat(filepath);
        File file = new File(filepath);

        if (!file.exists())
            file.delete();

        // createNewFile leaves an existing file in place, and the FileOutputStream opened next
        // truncates it, so the download always writes into an empty file.
        try {
            file.createNewFile();
        } catch (IOException e) {
            CommonUtil.WriteLogException(e);
            return SocketCommunication.FAILURE;
        }

        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(file);
        }
        catch (FileNotFoundException e) {
            CommonUtil.WriteLogException(e);
            return SocketCommunication.FAILURE;
        }

        while(running){
            switch (state) {
                case 0: //Open
                    if(DEBUG) CommonUtil.PrintLogcat("Connect Step");
                    if (DEBUG) CommonUtil.PrintLogcat("open(\"" + ip + "\", " + port + ", " + CONNECT_TIMEOUT + ");");

                    result = client.open(ip, port, CONNECT_TIMEOUT);
                    if(result == SocketCommunication.SUCCESS) state++;
                    break;

                case 1: //Wait Enquiry (Ready)
                    if(DEBUG) CommonUtil.PrintLogcat("Ready Step");
                    result = client.readWithTimeout(ENQ_TIMEOUT, buffer);

                    // The ready message must be exactly three ENQ bytes; anything else, a timeout
                    // included, fails the download.
                    if(result == 3 && buffer.bytes[0] == ENQ && buffer.bytes[1] ==ENQ &&buffer.bytes[2] ==ENQ )
                    {
                        state++;
                        break;
                    }
                    result = SocketCommunication.FAILURE;
                    break;
                case 2: //Send P1 Packet
                    if(DEBUG) CommonUtil.PrintLogcat("Send Step");
                    byte[] packet = makeP1Packet(serialNum, termId, total, current, productCode, programType, currentVersion, requestVersion);
                    result = client.write(packet);
                    if(result == SocketCommunication.SUCCESS)   state++;
                    break;

                case 3: //Download Wait (Receive)
                    if(DEBUG) CommonUtil.PrintLogcat("Recv Step");
                    result = client.readWithTimeout(RECV_TIMEOUT,buffer);
                    invaildPacket = false;

                    // A reply not starting with NAK goes on to parsing. A timeout or a NAK drops
                    // back to state 2, which resends the request for the same block, once; a
                    // second time fails. SOCKET_ERROR keeps its negative code and ends the loop.
                    if(result > 0 && buffer.bytes[0] != NAK)
                    {
                        state++;
                        break;
                    } else if(result == SocketCommunication.TIMEOUT || result > 0 && buffer.bytes[0] == NAK) {
                        if(DEBUG) CommonUtil.PrintLogcat("Retry Send Last Packet");
                        //time out - 첫번째 시도에 대해서만 다시 시도. 두번째는 실패로 간주.
                        if(nakReceived) //이미 한번 Nak를 받음
                          result = SocketCommunication.FAILURE;
                        else {
                            nakReceived = true;
                            result = SocketCommunication.SUCCESS;
                            state--;
                        }
                    }
                    break;
                case 4: //Recv Data (Packet)
                    if(DEBUG) CommonUtil.PrintLogcat("Recv Packet Step");
                    byte[] packet2 = buffer.bytes;
                    // A block must exceed 47 bytes, start with STX, have ETX third from the end
                    // ahead of the two CRC bytes, and pass the CRC. On rejection result still
                    // holds the positive byte count, so the loop goes on into the NAK handling
                    // below.
                    if(packet2.length <= 47 || packet2[0] != STX || packet2[packet2.length-3] != ETX || !CommonUtil.tmsCheckCRC16(packet2, packet2.length))
                    {
                        invaildPacket = true;
                        invalidFormat = true;
                        break;
                    }
                    TmsDownloadBlock block;
                    try {
                        block = new TmsDownloadBlock(packet2);
                        total = block.total;

                        publishProgress(block.total, block.current);
                        nakReceived2 = false;
                        invaildPacket = false;
                    } catch (RuntimeException e) {
                        invaildPacket = true;
                        invalidFormat = false;
                        break;
                    }

                    try {
                        outputStream.write(block.data);
                    } catch (IOException e) {
                        CommonUtil.WriteLog(1, 0,"File Write Error");
                        result = SocketCommunication.FAILURE;
                        invaildPacket = false;
                        break;
                    }

                    // With more blocks, the request for block current+1 goes out at once; after
                    // the last block, three ACKs are sent before the EOT wait.
                    if (block.hasNext())
                    {
                        current++;
                        state = 2;
                    }
                    else
                    {
                        result = client.write(ack);
                        if (result == SocketCommunication.SUCCESS) state++;
                    }
                    break;
                case 5: //EOT
                    if(DEBUG) CommonUtil.PrintLogcat("EOT Step");
                    result = client.readWithTimeout(EOT_TIMEOUT,buffer);
                    // Success needs exactly three bytes with EOT first, and 1 is returned to
                    // report it, apart from SUCCESS and the negative codes. Another reply or a
                    // timeout resends the ACKs once and waits again in this state; the next such
                    // case fails.
                    if(result == 3 && buffer.bytes[0] == EOT) //마지막 EOT 패킷 처리
                    {
                        result = client.write(dle);
                        result = 1;
                        running = false;
                        //SUCCESS
                    }
                    else if(result > 0 || result == SocketCommunication.TIMEOUT) {
                        //time out - 첫번째 시도에 대해서만 다시 시도. 두번째는 실패로 간주.

                        if(failure)
                            result = SocketCommunication.FAILURE;
                        else {
                            failure = true;
                            result = client.write(ack); // ACK 재전송 후 EOT 다시 대기
                        }
                    }
            }
            // A first bad block sends three NAKs and steps back to state 3 to wait for the resend.
            // A second bad block in a row sends DLE, closes and reconnects from state 0, which
            // requests the same current block again; result 0 and continue skip the error check.
            // nakReceived2 stays set across the reconnect, so each further bad block before a good
            // one reconnects again.
            if(invaildPacket) {
                if (nakReceived2) {
                    result = 0;
                    CommonUtil.WriteLog(1, 0, "Recv Response Retry Count Over(Parsing Error) - 소켓 재연결 시도");
                    client.write(dle);
                    client.close();
                    state = 0;
                    invaildPacket = false;
                    continue;
                }
                else {
                    nakReceived2 = true;
                    result = client.write(nak);
                    if (result == SocketCommunication.SUCCESS)  state--;            //retry
                    else if (invalidFormat) result = SocketCommunication.FAILURE;
                }
            }

            // Any negative code ends the loop; the partial file is still flushed and closed.
            if(result < 0)  //error
                break;
        }

        try {
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            CommonUtil.WriteLogException(e);
        }
        client.close();

        return result;
    }

    public void cancel()
    {
        running = false;
        canceled = true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values are total and current, as passed to publishProgress.
        listener.onProgressUpdate(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        CommonUtil.PrintLogcat("Tms Downlaod Result = %d",integer);
        listener.onTaskComplete(integer);
    }

    /**
     * Builds the P1 frame from fixed-width, space-padded fields, the two versions separated by RS,
     * ETX, then a 2-byte CRC. Characters 1 to 4 are replaced by the frame length minus 6 (STX,
     * those four and ETX), zero-padded: with 5-character versions the frame is 62 characters,
     * giving "0056". The CRC over those 62 bytes follows, high byte first, for 64 bytes. The copy
     * takes one byte per character, so the fields must encode to single bytes.
     */
    private byte[] makeP1Packet(String serialNum, String termId, final int total, final int current, String productCode, String programType, String currentVersion, String requestVersion){
        String packet = String.format("%1c%-4.4s%-2.2s%1.1s%1.1s%10.10s%10.10s%1d%07d%07d%1c%3.3s%2.2s%.15s%1c%.15s%1c",
                STX, "#LEN","P1","0","1",serialNum,termId,SMALL_DOWNLOADING, total, current, RS, productCode, programType, currentVersion, RS, requestVersion, ETX);

        requestBuilder = new StringBuilder(packet);
        requestBuilder.replace(1, 5, String.format("%04d", requestBuilder.length()-6));
        int tempCRC16 = 0;
        byte[] buffer = new byte[requestBuilder.length() + 2];  //2byte = crc16

        System.arraycopy(requestBuilder.toString().getBytes(), 0, buffer, 0, requestBuilder.length());
        tempCRC16 = CommonUtil.tmsMakeCRC16((short) 0, buffer, buffer.length - 2);
        buffer[buffer.length - 2] = (byte) (tempCRC16 >> 8);
        buffer[buffer.length - 1] = (byte) (tempCRC16 & 0xFF);

        return buffer;
    }
}
