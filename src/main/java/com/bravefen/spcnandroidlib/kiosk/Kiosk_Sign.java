/*
 * Shows a full-screen signature pad and turns the drawn signature into a 1-bit-per-pixel 128x64
 * image, then returns an encoded result through the ResultReceiver passed in the launching intent.
 * onCreate sets up the layout, and initVariable reads the intent extras, sizes the pad through
 * DoInitStart and creates two timers. The overall timeout timer ends the screen with -85. The
 * one-second auto-accept timer is restarted by the touch listener after each stroke. Accepting, by
 * OK or auto-accept, runs signOkProcess, which packs pixels in encSignImage, encodes them with
 * SpcnNdk, writes the sign file and calls doFinish; cancel calls doFinish with -502.
 */
package com.bravefen.spcnandroidlib.kiosk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.spcnandroidlib.R;
import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.util.OnSingleClickListener;
import com.bravefen.spcnandroidlib.van.SpcnNdk;

import java.io.File;

/**
 * KIOSK 사인 전용 클래스
 */
public class Kiosk_Sign extends AppCompatActivity {

    private Context mContext;

    private LinearLayout ll_sign_main = null;   // 메인 레이아웃
    private SignView sv_signview = null;        // Signpad
    private TextView tv_sign_caption = null;
    private Button btn_ok = null;               // 서명확인
    private Button btn_cancel = null;           // 서명취소

    private ResultReceiver mReceiver = null;    // 콜백
    /**
     * Defaults to 301 when the intent has no funcId; 301 returns the encoded string itself, any
     * other value returns the bmp path.
     */
    private int mFuncId = 0;   // 실제 Mehtod ID

    private String mBmpPath = "";
    private String mBmpName = "";
    private byte[] mPlainData = null;
    private byte[] mBitmapSignData = null;
    private String mEncSignData = "";
    /**
     * Start as a 128x64 base in initVariable and become the on-screen pad size after DoInitStart
     * multiplies them by g_div_size.
     */
    private int viewWidth = 0, viewHeight = 0;
    private int g_div_size = 0;
    /**
     * Set on the first accept so a tap on OK and the auto-accept timer cannot both encode and
     * finish.
     */
    private boolean mIsOkBtnClicked = false;
    /**
     * Set only in onDestroy; it keeps a timeout that fires during teardown from calling doFinish.
     */
    private boolean mIsFinished = false;
    private CountDownTimer mTimer = null;
    private CountDownTimer mAutoAcceptTimer = null;
    private long mTimeout = 0;
    private File mBitmapFile;

    /**
     * 서명 버튼 클릭 리스너
     */
    private final OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            final int id = view.getId();
            // Any tap cancels the pending auto-accept, so OK does not also fire from the timer. OK
            // does nothing while the pad is empty, and cancel reports -502 with empty data.
            mAutoAcceptTimer.cancel();

            if (id == R.id.btn_ok) {
                // ok button clicked!
                if (sv_signview.isDraw()) {
                    signOkProcess();
                }
            } else if (id == R.id.btn_cancel) {
                // cancel button clicked
                doFinish(-502, "");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideBottomNavigationBar();
        mContext = this;

        // The layout must be inflated before initVariable, because initVariable looks its views up
        // by id.
        setContentView(R.layout.activity_kiosk_signpad);
        setFinishOnTouchOutside(false);

        initVariable();

    }

    public Point getScreenSize(Activity activitySelf) {
        Display display = activitySelf.getWindowManager()
                .getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        return screenSize;
    }

    private void initVariable() {
        // Must be set before DoInitStart, which scales these values rather than replacing them.
        viewWidth = 128;
        viewHeight = 64;

        ll_sign_main = (LinearLayout) findViewById(R.id.ll_sign_main);
        sv_signview = (SignView) findViewById(R.id.sv_signview);
        tv_sign_caption = (TextView) findViewById(R.id.tv_sign_caption);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        // The touch listener drives the auto-accept timer. Click listeners go on both buttons
        // because onSingleClick tells them apart by view id.
        sv_signview.setOnTouchListener(mTouchListener);
        tv_sign_caption.setText("서명을 해주시기 바랍니다.");
        btn_ok.setOnClickListener(clickListener);
        btn_cancel.setOnClickListener(clickListener);

        mFuncId = getIntent().getIntExtra("funcId", 301);
        mReceiver = getIntent().getParcelableExtra("Receiver");
        mBmpPath = getIntent().getStringExtra("bmpPath");
        mBmpName = getIntent().getStringExtra("bmpName");

        DoInitStart();

        // SIGNPAD_TIMEOUT is read in seconds, so 20 gives a 20000 ms timer; it falls back to 30
        // seconds when missing or empty.
        String strTimeout = SpcnIni.read("CONFIG", "SIGNPAD_TIMEOUT");
        if (strTimeout != null && !strTimeout.isEmpty()){
            mTimeout = Integer.parseInt(strTimeout);
        } else {
            mTimeout = 30;
        }

        // 서명 입력 후 1초간 추가 입력이 없으면 자동 확인
        mAutoAcceptTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Fires one second after the last finger lift, unless a new touch cancelled it
                // first; an empty pad is not accepted.
                if (sv_signview.isDraw()) {
                    signOkProcess();
                }
            }
        };

        // Started immediately, so the whole signing session, not idle time, counts toward the
        // timeout.
        if (mTimer == null){
            mTimer = new CountDownTimer(mTimeout * 1000, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    if (!mIsFinished)
                        doFinish(-85, "");
                }
            }.start();
        }
    }

    private void DoInitStart() {
        int div_size = 1;
        Point size = getScreenSize(this);
        int nWidth = size.x;    // 단말기의 넓이
        int nHeight = size.y;   // 단말기의 높이

        // The smaller integer ratio of screen to the 128x64 base is chosen, keeping the 2:1 pad on
        // screen; landscape then halves it. Example: a landscape 1920x1080 screen gives 15 vs 16,
        // so div_size is 15, g_div_size is 7 and the pad is 896x448. A portrait 1080x1920 screen
        // gives 8 vs 30, so the factor is 8 and the pad is 1024x512. A screen narrower than 128
        // gives a factor of 0.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            // 가로화면
            if ( nWidth/viewWidth > nHeight/viewHeight ) {
                div_size = (nHeight/viewHeight);
                g_div_size = div_size/2;
            } else {
                div_size = (nWidth/viewWidth);
                g_div_size = div_size/2;
            }
        } else {
            // 세로화면
            if ( nWidth/viewWidth > nHeight/viewHeight ) {
                div_size = (nHeight/viewHeight);
                g_div_size = div_size;
            } else {
                div_size = (nWidth/viewWidth) ;
                g_div_size = div_size;
            }
        }

        viewWidth = viewWidth * g_div_size;
        viewHeight = viewHeight * g_div_size;

        sv_signview.getLayoutParams().width = viewWidth;
        sv_signview.getLayoutParams().height = viewHeight;

        // The layout params were changed in place, so a new layout pass is needed for the size to
        // apply.
        sv_signview.requestLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applied again in onStart and onResume so the navigation bar is hidden each time the
        // activity comes back to the foreground.
        hideBottomNavigationBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideBottomNavigationBar();
    }

    private void hideBottomNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onDestroy() {
        // Set before the timers are cancelled so a late timeout callback sees the screen as
        // finished.
        mIsFinished = true;
        if (mTimer != null)
            mTimer.cancel();
        mTimer = null;

        if (mAutoAcceptTimer != null)
            mAutoAcceptTimer.cancel();
        mAutoAcceptTimer = null;
        super.onDestroy();
    }

    private final View.OnTouchListener mTouchListener = (view, event) -> {
        if (view == sv_signview) {
            if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                // Pressing pauses the auto-accept and lifting restarts its full second, so a
                // multi-stroke signature is accepted only after a one-second pause.
                mAutoAcceptTimer.cancel();
                GlobalVariable.mLastClickTime = SystemClock.elapsedRealtime();
            } else if ( event.getAction() == MotionEvent.ACTION_UP ) {
                GlobalVariable.mLastClickTime = SystemClock.elapsedRealtime();
                mAutoAcceptTimer.start();
            }
        }
        // Returning false lets SignView still receive the event and draw the stroke.
        return false;
    };

    private byte[] encSignImage() throws Exception {
        // Returns null for an empty pad. Callers check isDraw first, so in practice this only
        // happens when sv_signview is null.
        if ( sv_signview == null || !sv_signview.isDraw()) return null;

        Bitmap bmp = null;
        byte[] signFileHeader = new byte[1086];
        byte[] bytecode = new byte[1024];
        int[] pixelDat = new int[8192];

        // The view's current drawing is taken and scaled to 128x64 without filtering; the
        // full-size cache bitmap is then recycled and released.
        sv_signview.buildDrawingCache();
        Bitmap bmp1 = sv_signview.getDrawingCache();
        if ( bmp1 != null ) {
            bmp = Bitmap.createScaledBitmap(bmp1,128,64,false);
            bmp1.recycle();
            sv_signview.destroyDrawingCache();
        }
        if ( bmp != null ) {
            bmp.getPixels(pixelDat, 0,128,0,0,128,64);
        } else {
            // With no drawing cache, an all-zero 1024-byte array is returned and mBitmapSignData
            // is left unchanged.
            return bytecode;
        }

        // 상하 반전시키는 부분
        int[] rpixelDat = new int[8192];
        int R = 0;
        // Rows are stored bottom-up: row 0 moves to row 63 and row 63 to row 0.
        for ( int i = 0; i < 64; i++ ) {
            R = 63 - i;
            for ( int j = 0; j < 128; j++ ) {
                rpixelDat[R*128+j] = pixelDat[i*128+j];
            }
        }
        pixelDat = rpixelDat;

        for ( int i = 0; i < 62; i++ ) {
            signFileHeader[i] = 0x00;
        }

        signFileHeader[0] = (byte) 0x42;
        signFileHeader[1] = (byte) 0x4D;
        signFileHeader[2] = (byte) 0x3E;                // 전체사이즈
        signFileHeader[3] = (byte) 0x04;                // 전체사이즈
        signFileHeader[10] = (byte) 0x3E;               // Start Offset of bitmap data
        signFileHeader[14] = (byte) 0x28;               // Header Size
        signFileHeader[18] = (byte) 0x80;               // Width
        signFileHeader[22] = (byte) 0x40;               // Height
        signFileHeader[26] = (byte) 0x01;               // 사용하는 Plane의 수 (항상 1)
        signFileHeader[28] = (byte) 0x01;               // Depth per pixel
        signFileHeader[35] = (byte) 0x04;               // Bitmap data size
        signFileHeader[38] = (byte) 0xC4;               // Horizontal pixels per meter
        signFileHeader[39] = (byte) 0x0E;
        signFileHeader[42] = (byte) 0xC4;               // Vertical pixels per meter
        signFileHeader[43] = (byte) 0x0E;
        signFileHeader[58] = (byte) 0xFF;               // Color table
        signFileHeader[59] = (byte) 0xFF;
        signFileHeader[60] = (byte) 0xFF;
        signFileHeader[61] = 0x00;

        // SignData gets the same header values as signFileHeader and will hold the 62 header bytes
        // followed by the 1024 pixel bytes, 1086 in all.
        byte[] SignData = new byte[1086];
        SignData[0] = (byte) 0x42;
        SignData[1] = (byte) 0x4D;
        SignData[2] = (byte) 0x3E;                // 전체사이즈
        SignData[3] = (byte) 0x04;                // 전체사이즈
        SignData[10] = (byte) 0x3E;               // Start Offset of bitmap data
        SignData[14] = (byte) 0x28;               // Header Size
        SignData[18] = (byte) 0x80;               // Width
        SignData[22] = (byte) 0x40;               // Height
        SignData[26] = (byte) 0x01;               // 사용하는 Plane의 수 (항상 1)
        SignData[28] = (byte) 0x01;               // Depth per pixel
        SignData[35] = (byte) 0x04;               // Bitmap data size
        SignData[38] = (byte) 0xC4;               // Horizontal pixels per meter
        SignData[39] = (byte) 0x0E;
        SignData[42] = (byte) 0xC4;               // Vertical pixels per meter
        SignData[43] = (byte) 0x0E;
        SignData[58] = (byte) 0xFF;               // Color table
        SignData[59] = (byte) 0xFF;
        SignData[60] = (byte) 0xFF;
        SignData[61] = 0x00;

        int i, j, ii;
        int k = 0, nibbleval;

        // Each of the 1024 output bytes packs 8 consecutive pixels, so a 128-pixel row is 16
        // bytes. The leftmost pixel goes in the top bit. For example, white at j=0 and j=7 only
        // gives 128+1=129.
        for ( i = 0; i < 1024; i++ ) {
            nibbleval = 0;
            for ( j = 0; j < 8; j++ ) {
                // Only an exact Color.WHITE match sets a bit; any other colour, including
                // anti-aliased grey, leaves it 0.
                if ( pixelDat[i*8+j] == Color.WHITE ) {   // 1이 있으면쓰기
                    switch (j) {
                        case 0:
                            k = 128;
                            break;
                        case 1:
                            k = 64;
                            break;
                        case 2:
                            k = 32;
                            break;
                        case 3:
                            k = 16;
                            break;
                        case 4:
                            k = 8;
                            break;
                        case 5:
                            k = 4;
                            break;
                        case 6:
                            k = 2;
                            break;
                        case 7:
                            k = 1;
                            break;
                    }
                    nibbleval += k;
                }
            }
            // Pixel bytes start right after the 62-byte header; bytecode holds the same bytes
            // without the header.
            SignData[(62+i)] = (byte) nibbleval;
            signFileHeader[(62+i)] = (byte) nibbleval;
            bytecode[i] = signFileHeader[(62+i)];
            ii = (i % 16);
            if (ii < 8) {
                signFileHeader[(70+i)] = bytecode[i];
            } else {
                signFileHeader[(54+i)] = bytecode[i];
            }
        }

        // A full copy of the header plus pixels is kept in the field, while only the headerless
        // bytes are returned.
        mBitmapSignData = new byte[SignData.length];
        System.arraycopy(SignData, 0, mBitmapSignData, 0, mBitmapSignData.length);

        return bytecode;
    }

    private void signOkProcess() {
        try {
            // The flag stays set even if encoding throws, so later accepts do nothing and only
            // cancel or the timeout close the screen.
            if (!mIsOkBtnClicked) {
                mIsOkBtnClicked = true;
                byte[] bytecode = encSignImage();

                SpcnNdk spcnNdk = SpcnNdk.getInstance();
                byte[] bout_data = new byte[4096];
                // MakeSignData writes into a 4096-byte buffer and returns how many bytes it used;
                // the result is trimmed to that length.
                int ndataLen = spcnNdk.MakeSignData(bytecode, 1024, bout_data);
                byte[] encData = new byte[ndataLen];
                System.arraycopy(bout_data, 0, encData, 0, ndataLen);

                // The bytes are decoded with the platform default charset, and that string is both
                // written to the sign file and returned.
                mEncSignData = new String(encData);

                CommonUtil.createSignBmpFile(mEncSignData, mBmpPath, mBmpName);

                // For 301 the result code is the string's length and the data is the string. Any
                // other funcId writes the file a second time and reports 1 with the directory
                // path.
                if (mFuncId == 301) {
                    doFinish(mEncSignData.length(), mEncSignData);
                } else {
                    CommonUtil.createSignBmpFile(mEncSignData, mBmpPath, mBmpName);
                    doFinish(1, mBmpPath);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and the activity stays open.
            CommonUtil.WriteLogException(e);
        }
    }

    public void doFinish(int ResultLength, Object ResultData) {
        Bundle bundle = new Bundle();
        bundle.putInt("MSG_TYPE", 0);
        // ResultData is cast, so callers must pass a String; MSG_TYPE 0 marks this as a final
        // result for the receiver.
        bundle.putString("RESULT_DATA", (String)ResultData);
        mReceiver.send(ResultLength, bundle);

        // finish() does not set mIsFinished; onDestroy does that later.
        finish();
    }
}
