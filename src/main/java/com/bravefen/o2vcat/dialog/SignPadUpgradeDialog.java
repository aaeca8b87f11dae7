/*
 * Runs a two-stage sign pad update in a horizontal progress dialog that cannot be cancelled.
 * onStart starts a TmsDownloadRunnable thread that writes to temp.bin in the cache directory. When
 * that download succeeds, the same file goes to a SignpadDownloadRunnable on a new thread for
 * installing. Progress maps the download to 0 to 20 and the install to 20 to 100. Every end result
 * goes through finish, which shows an alert and closes this dialog once the alert is confirmed.
 */
package com.bravefen.o2vcat.dialog;

import android.content.Context;
import android.os.Handler;

import com.bravefen.o2vcat.classes.spdn.SignpadDownloadRunnable;
import com.bravefen.o2vcat.classes.tms.TmsDownloadListener;
import com.bravefen.o2vcat.classes.tms.TmsDownloadRunnable;
import com.bravefen.o2vcat.classes.tms.TmsInfo;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;

import java.io.File;
import java.io.IOException;

public class SignPadUpgradeDialog extends android.app.ProgressDialog {
    private int mProgress = 0;
    private Context context;
    private TmsInfo tmsInfo;
    private final String filepath;
    private Thread thread;

    private TmsDownloadListener tmsDownloadListener = new TmsDownloadListener() {
        @Override
        public void onTaskComplete(int result) {
            // The download thread is joined before the thread field is reused for the install
            // stage.
            if (result > 0) {
                try {
					thread.join();
                } catch (InterruptedException e) {
					throw new RuntimeException(e);
                }
                setMessage("최신버전을 설치하는 중입니다.\nUSB를 제거하지 마십시오.");
                SignpadDownloadRunnable signpadDownloadRunnable = new SignpadDownloadRunnable(context, filepath, tmsInfo, signpadDownloadListener);

                thread = new Thread(signpadDownloadRunnable);
                thread.start();
            } else {
                finish("부가장비 업데이트 실패", "다운로드 실패! 네트워크를 확인해주세요");
            }
        }

        @Override
        public void onProgressUpdate(int max, int current) {
            // 다운로드 구간은 전체 진행률의 0~20%
            int progress = (current * 20) / max;
			CommonUtil.PrintLogcat("Tms Download [ max = %d, current = %d ]", max, current);
            // With max 1000 and current 500, the download share is 500*20/1000 = 10; integer
            // division rounds down, and setProgress runs only when that value changes.
            if (mProgress != progress) {
                mProgress = progress;
                setProgress(mProgress);
            }
        }
    };
    private SignpadDownloadRunnable.SignpadDownloadListener signpadDownloadListener = new SignpadDownloadRunnable.SignpadDownloadListener() {
        @Override
        public void onTaskComplete(int result) {
            if (result > 0) {
                finish("부가장비 업데이트 완료", "업데이트 완료! 리더기 재부팅 후 사용 가능합니다.");
            } else if (result == -2) {
                finish("부가장비 업데이트 실패", "업데이트 실패! 리더기 연결 종료");
            } else {
                finish("부가장비 업데이트 실패", "업데이트 실패! 리더기 상태를 확인해주세요.");
            }
        }

        @Override
        public void onProgressUpdate(int max, int current) {
            // 설치 구간은 전체 진행률의 20~100%
            int progress = (current * 80) / max + 20;
			CommonUtil.PrintLogcat("install program[ max = %d, current = %d ]", max, current);
            // With max 200 and current 100, the install share is 100*80/200 + 20 = 60; current
            // equal to max reaches 100.
            if (mProgress != progress) {
                mProgress = progress;
                setProgress(mProgress);
            }
        }
    };

    public SignPadUpgradeDialog(Context context, TmsInfo tmsInfo) {
        super(context);
        setTitle("부가장비 업데이트");
        setMessage("최신버전을 다운로드 중입니다.");
        setProgressStyle(STYLE_HORIZONTAL);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        this.tmsInfo = tmsInfo;
        this.context = context;

        // Both stages share this one cache file; it is created if missing, and a failed creation
        // is ignored.
        filepath = context.getCacheDir() + "/temp.bin";
        File file = new File(filepath);
        if (file.exists()) {

        } else {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void finalize() throws Throwable {
        // A worker thread that is still running is interrupted and waited for.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            thread.join();
            thread = null;
        }
        super.finalize();
    }

    @Override
    public void onStart() {
        super.onStart();

        TmsDownloadRunnable tmsDownload = new TmsDownloadRunnable(
                GlobalVariable.TMS_SERVER_IP(),
                GlobalVariable.TMS_SERVER_PORT(),
                tmsInfo.serialNum,
                tmsInfo.termId,
                tmsInfo.productCode,
                tmsInfo.programType,
                tmsInfo.currentVersion,
                "",
                filepath,
                tmsDownloadListener
        );

        thread = new Thread(tmsDownload);
        thread.start();
    }

    /**
     * Back presses are ignored, so together with setCancelable(false) the dialog closes only
     * through finish.
     */
    @Override
    public void onBackPressed() {

    }

    private void finish(String title, String message) {
        Handler handler = new Handler();
        SignPadUpgradeDialog dialog = this;
        CommonAlertDialog d = new CommonAlertDialog(context, title, message, "확인") {
            @Override
            public void onOkButtonClick() {
                // Confirming closes the alert at once and this progress dialog 500 ms later.
                handler.postDelayed(dialog::dismiss, 500);
                this.dismiss();
            }
        };
        d.show();
    }
}
