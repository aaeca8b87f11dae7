/*
 * Sends a file to a serial device in 1024-byte chunks using a framed request/acknowledge protocol,
 * and reports progress and the final result to a listener on the main thread. run calls
 * performBackgroundTask on the current thread. That method opens the port, sends a start frame,
 * and reopens the port at 115200 bps once the start frame is acknowledged. It then sends one data
 * frame per chunk and waits for a six-byte reply after each frame. The max and current fields hold
 * the total chunk count and the 1-based chunk being sent. The start and data frames both end in an
 * XOR check byte.
 */
package com.bravefen.o2vcat.classes.spdn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bravefen.o2vcat.classes.tms.TmsInfo;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.SerialCommCls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class SignpadDownloadRunnable implements Runnable {
    private boolean DEBUG = false;
    /**
     * Chunk size of each data frame. The ByteBuffer is also allocated at 1024, so one read never
     * exceeds one chunk.
     */
    private final int BUFFER_SIZE = (1024);
    SignpadDownloadListener listener;

    SerialCommCls serialCommCls;

    private Context mContext;
    private String mFliePath;
    private TmsInfo tmsInfo;
    long max = 0;
    /**
     * 1-based index of the chunk being sent. It becomes the byte offset (current - 1) * 1024 and
     * the second number in each data frame.
     */
    long current = 1;
    File file;
    FileInputStream fis;
    /**
     * Both listener callbacks are posted through this main-looper handler, whichever thread calls
     * run.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public SignpadDownloadRunnable(Context context, String fliepath, TmsInfo tmsInfo, SignpadDownloadListener signpadDownloadListener) {
        this.mContext = context;
        this.mFliePath = fliepath;
        this.tmsInfo = tmsInfo;
        listener = signpadDownloadListener;
        // The port is only bound here; it is opened inside performBackgroundTask.
        serialCommCls = new SerialCommCls(mContext, this.tmsInfo.comPort);
        serialCommCls.setDEBUG(DEBUG);
    }


    @Override
    public void run() {
        // Blocks on the calling thread for the whole transfer; only delivery of the result moves
        // to the main thread.
        int taskResult = performBackgroundTask();

        uiHandler.post(() -> {
            listener.onTaskComplete(taskResult);
        });
    }

    /**
     * Returns 1 after the exit frame follows a full transfer, and -2 when the device reports busy.
     * It returns -1 for file errors, a failed open, an error reply, exhausted retries, or an
     * interrupt noticed right after a write.
     */
    private int performBackgroundTask() {
        int ret = 0;
        long offset = 0;
        int readcnt = 0;

        final int STATE_UPDATE_START = 0;
        final int STATE_UPDATING = 1;
        final int STATE_EXIT = 2;

        int response = 0;
        final int RESP_ERROR = -1;
        final int RESP_SUCCESS = 0;
        final int RESP_NORESP = 1;
        final int RESP_BUSY = 2;

        int retry = 0;
        // Counts misses over the whole transfer and is never reset, so the eleventh missing reply
        // overall fails the update even if chunks succeeded in between.
        final int _RETRY_MAX = 10;

        int state = STATE_UPDATE_START;
        boolean loop = true;
        long allstack = 0;

        try {
            // 파일 크기 확인
            byte[] buf = new byte[BUFFER_SIZE];
            ByteBuffer bb = ByteBuffer.allocate(1024);

            file = new File(mFliePath);
            fis = new FileInputStream(file);
            FileChannel fc = fis.getChannel();

            allstack = fc.size();

            // Rounds up. A 2500-byte file gives 2 full chunks plus a remainder, so max is 3 (1024,
            // 1024 and 452 bytes); a file of exactly 2048 bytes gives 2.
            if ((allstack % BUFFER_SIZE) == 0) {
                max = (allstack / BUFFER_SIZE);
            } else {
                max = (allstack / BUFFER_SIZE) + 1;
            }


            // Uses the configured baud rate for the start frame only. A negative return aborts
            // before anything is sent, and the finally block still runs.
            ret = serialCommCls.Open(this.tmsInfo.comPort, this.tmsInfo.baudrate, "None", "8 Bit", "1 Bit", "None", 3000, 1000);

            if (ret < 0)
                return -1;

            // 작업 중 인터럽트가 발생하면 루프 종료
            while (loop && !isInterrupted()) {
                // Each pass writes one frame for the current state and then waits for a reply. A
                // missing reply leaves state and current unchanged, so the same frame is sent
                // again.
                switch (state) {
                    case STATE_UPDATE_START:
                        byte[] request1 = makeUpdateStart();
                        serialCommCls.Write_Com_Direct(request1, request1.length);
                        break;
                    case STATE_UPDATING:
                        try {
                            bb.clear();

                            // Seeking by chunk index instead of reading sequentially means a
                            // resend rereads the same chunk.
                            offset = (current - 1) * BUFFER_SIZE;

                            readcnt = fc.position(offset).read(bb);

                            // An empty file also ends here: max is 0, current starts at 1, and
                            // reading at offset 0 returns -1.
                            if (readcnt < 0) {
                                // 파일 업데이트 실패 fc.read(bb)
                                sendExit();
                                return (-1);
                            }

                            // array() returns the whole backing store, so it is cut to readcnt.
                            // The last chunk of the 2500-byte example is sent as 452 bytes, not
                            // padded.
                            byte[] readBytes = bb.array();

                            buf = Arrays.copyOf(readBytes, Math.min(readcnt, BUFFER_SIZE));
                        } catch (IOException ex) {
                            return (-1);
                        }       byte[] request2 = makeUpdateInfo(max, current, buf);
                        // makeUpdateInfo returns null only when writing into its buffer throws.
                        if (request2 == null) {
                            // 파일 업데이트 실패 makeupdateinfo
                            sendExit();
                            return (-1);
                        }
                        readcnt = serialCommCls.Write_Com_Direct(request2, request2.length);
                        break;
                    case STATE_EXIT:
                        // Reached only after the last chunk is acknowledged. The exit frame is
                        // sent and 1 is returned without waiting for a reply.
                        sendExit();
                        return (1);
                    default:
                        break;
                }

                // 작업 중 인터럽트 발생 여부 확인
                if (Thread.interrupted()) {
                    loop = false;
                    return -1; // 작업 취소
                }

                // Maps to the RESP constants above: -1 error, 0 success, 1 no reply, 2 busy.
                response = readResponse();
                switch (response) {
                    case RESP_ERROR:
                        // 파일 업데이트 실패 readResponse
                        sendExit();
                        ret = -1;
                        loop = false;
                        break;
                    case RESP_NORESP:
                        if (retry < _RETRY_MAX) {
                            retry++;
                            break;
                        }
                        // 파일 업데이트 실패 NORESP
                        sendExit();
                        loop = false;
                        ret = -1;
                        break;
                    // Returns -2 without sending the exit frame, unlike the other failure
                    // branches.
                    case RESP_BUSY:
                        loop = false;
                        ret = -2;
                        break;
                    case RESP_SUCCESS:
                        if (state == STATE_UPDATE_START) {
                            // 업데이트 전송은 115200 bps로 다시 연다
                            serialCommCls.Open(this.tmsInfo.comPort, "115200", "None", "8 Bit", "1 Bit", "None", 3000, 1000);
                            // 0.5 초 대기
                            delay(500);
                            state++;
                        } else if (state == STATE_UPDATING) {
                            // max and current are copied here, so the UI thread shows the values
                            // from the moment of posting.
                            final int postMax = (int) max;
                            final int postCurrent = (int) current;
                            uiHandler.post(() -> {
                                listener.onProgressUpdate(postMax, postCurrent);
                            });

                            // With max 3, the acknowledgements for chunks 1 and 2 advance current,
                            // and the one for chunk 3 switches to STATE_EXIT.
                            if (max != current) {
                                current++;
                            } else {
                                state++;
                            }
                        } else {
                            loop = false;
                        }
                        break;
                }
                // Every failure branch sets ret negative, so this ends the loop at once and the
                // finally block closes the file and the port.
                if (ret < 0) {
                    return (ret);
                }
            }

        } catch (FileNotFoundException e) {
            return (-1);
        } catch (IOException e) {
            return (-1);
        } finally {
            // Runs on every return, including the early ones inside the loop.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (serialCommCls.IsOpen()) {
                serialCommCls.Close();
            }
        }

        return (ret);
    }

    /**
     * Holds the thread for ms milliseconds of wall-clock time and does not respond to interrupts
     * meanwhile.
     */
    private void delay(long ms) {
        long startTime = System.currentTimeMillis();

        // busy-wait
        while (System.currentTimeMillis() - startTime < ms) {
        }
    }

    /**
     * Thread.interrupted clears the flag, so a second check right after sees false unless the
     * thread is interrupted again.
     */
    private boolean isInterrupted() {
        boolean interrupted = Thread.interrupted();
        if (interrupted) {
            CommonUtil.PrintLogcat("interrupted");
        }
        return interrupted;
    }

    private void sendExit() {
        byte[] bytes = makeTransmitEnd();
        serialCommCls.Write_Com_Direct(bytes, bytes.length);
    }

    // makeUpdateStart 함수
    private byte[] makeUpdateStart() {
        // Seeding with 0x02 cancels the STX byte, and the trailing 0x00 placeholder does not
        // change the XOR, so the check byte is the XOR of the length bytes through ETX.
        byte lrc = 0x02;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        buffer.write(0x02); // STX
        buffer.write(0x00);
        buffer.write(0x07);
        buffer.write(0xAF);
        buffer.write(0x00);
        buffer.write(0x00);

        buffer.write('1');
        buffer.write('0');
        buffer.write('1');

        buffer.write(0x03); // ETX
        buffer.write(0x00);

        byte[] bytes = buffer.toByteArray();
        // The length excludes STX, the two length bytes and the check byte: 11 bytes in total
        // gives 7.
        int len = bytes.length - 4;
        bytes[1] = (byte) ((len >> 8) & 0xFF);
        bytes[2] = (byte) (len & 0xFF);

        for (byte b : bytes) {
            lrc ^= b;
        }
        bytes[bytes.length - 1] = lrc;

        CommonUtil.PrintLogcatArray("request", bytes);

        return bytes;
    }

    // makeTransmitEnd 함수
    private byte[] makeTransmitEnd() {
        // Fixed frame with no variable fields, sent by sendExit at completion and on most
        // failures.
        return new byte[]{0x02, 0x00, 0x02, 0x04, 0x03, 0x05};
    }

    // makeUpdateInfo 함수
    private byte[] makeUpdateInfo(long max, long current, byte[] data) {
        byte lrc = 0x02;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        buffer.write(0x02); // STX
        // Length placeholders, overwritten once the data size is known.
        buffer.write(0x00);
        buffer.write(0x00);
        buffer.write(0xAF);
        buffer.write(0x01);
        buffer.write(0x00);

        try {
            // Both counters are zero-padded to eight ASCII digits; max 3 becomes "00000003".
            buffer.write(String.format("%08d", max).getBytes());
            buffer.write(String.format("%08d", current).getBytes());
            buffer.write(data);
        } catch (IOException e) {
            return null;
        }

        buffer.write(0x03); // ETX
        buffer.write(0x00);

        byte[] bytes = buffer.toByteArray();
        // A full 1024-byte chunk makes a frame of 6 + 16 + 1024 + 2 = 1048 bytes, so len 1044 is
        // written as 0x04 and 0x14.
        int len = bytes.length - 4;
        bytes[1] = (byte) ((len >> 8) & 0xFF);
        bytes[2] = (byte) (len & 0xFF);

        for (byte b : bytes) {
            lrc ^= b;
        }
        bytes[bytes.length - 1] = lrc;

        return bytes;
    }

    private int readResponse() {
        // A read that does not fill all six bytes counts as an error, as does an exception from
        // the port.
        byte[] ack = new byte[6];

        int readcnt = 0;
        try {
            readcnt = serialCommCls.Read_Com_Direct(ack, 0, 6);
        } catch (Exception ex) {
            readcnt = -1;
        }	// end of try

        if (readcnt < 0) {
            return -1;
        } // end of if

        if (readcnt == 6) {
            // Only the fourth byte is examined. Java bytes are signed, so a value above 0x7F needs
            // a negative case label such as -68. A 0x15 maps to 1, which the caller treats as no
            // reply and resends.
            switch (ack[3]) {
                case 0x15:
                    return 1;
                    //'Abort;
                case 0x06:
                    return 0;
                    //'Success
                case -68:
                    return 2;
                    //'Busy
                default:
                    return -1;

                //'Error
            } // end of switch
        } // end of if
        return -1;
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs only if the garbage collector finalizes this object. It closes the stream again,
        // deletes the file at the constructor's path and closes the port if it is still open.
        if(fis!=null)
        {
            try{
                fis.close();
            }
            catch(Exception ex){
            }
        }

        file.delete();

        if(serialCommCls.IsOpen()) {
            serialCommCls.Close();
        }

        serialCommCls = null;

        super.finalize();
    }

    /**
     * Both methods are invoked on the main thread. result carries performBackgroundTask's return
     * code, and progress is the 1-based chunk just acknowledged.
     */
    public interface SignpadDownloadListener {
        void onTaskComplete(int result);

        void onProgressUpdate(int max, int progress);
    }
}
