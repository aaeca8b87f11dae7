/*
 * Shows a full-screen numeric keypad that collects a PIN or a number and hands the result to the
 * caller through a ResultReceiver. onCreate calls initVariable, which reads the Intent extras and
 * the SpcnIni settings, styles the views and starts a countdown timer. Keypad buttons, hardware
 * keys and Enter all edit or submit the shared mInputValue string. Each exit path (OK, Enter,
 * cancel, Back, timeout) goes through doFinish, which builds the reply Bundle, sends it and
 * finishes the activity. Function id 303 selects PIN mode, with a shuffled keypad and a natively
 * encrypted PIN block; other ids give a fixed keypad with a "010" shortcut.
 */
package com.bravefen.spcnandroidlib.kiosk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ResultReceiver;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.spcnandroidlib.R;
import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.util.OnSingleClickListener;
import com.bravefen.spcnandroidlib.van.SpcnNdk;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

/**
 * Behaviour depends on mFuncId: 303 is PIN mode, and any other value is plain number entry with
 * optional masking.
 */
public class Kiosk_Pin extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Static handle to the running instance. It is set in onCreate and cleared in onDestroy, so it
     * is null when no keypad is shown.
     */
    public static Kiosk_Pin mActivity;

    private LinearLayout 	ll_kiosk_pin_main;
    private TextView 		tv_title;
    private TextView 		tv_desc_msg;
    private TextView 		tv_input_text;
    private Button 			btn_one;
    private Button 			btn_two;
    private Button 			btn_three;
    private Button 			btn_four;
    private Button 			btn_five;
    private Button 			btn_six;
    private Button 			btn_seven;
    private Button 			btn_eight;
    private Button 			btn_nine;
    private Button 			btn_ten;
    private Button 			btn_eleven;
    private Button 			btn_twelve;
    private Button 			btn_rearrange;
    private Button 			btn_backspace;
    private Button 			btn_cancel;
    private Button 			btn_ok;

    private Context 			mContext = null;
    /**
     * Number of keypad buttons, and the size of mNumberPad.
     */
    private final int 			MAX_NUMBER = 12;
    /**
     * Label for pad values 11 and 12. Buttons with this label show nothing and add nothing when
     * pressed.
     */
    private final String 		EMPTY_BTN_MSG = "";

    /**
     * Value behind each keypad button, by button index 0 to 11. It holds 1 to 12 and is rebuilt by
     * rearrangeNumber.
     */
    private int[] 				mNumberPad;
    /**
     * Receives the single result sent by doFinish. It comes from the "Receiver" extra, and
     * doFinish calls it without a null check, so callers must supply it.
     */
    private ResultReceiver 		mReceiver = null;

    /**
     * Defaults to 303 when the "funcId" extra is absent.
     */
    private int 				mFuncId = 0;
    private String 				mTitleMsg = "";
    private String 				mDescMsg = "";
    /**
     * Extra input for the native encryption in doFinish. It is read only when mFuncId is 303.
     */
    private String 				mInputPinBlock = "";
    /**
     * Largest number of characters the on-screen keypad accepts, clamped to the range 1 to 18 in
     * initVariable.
     */
    private int 				mMaxLen = 0;
    /**
     * Used only outside PIN mode: 1 shows the input in clear, and any other value masks it.
     */
    private int 				mMaskingType = 0;
    /**
     * Working values for setDialogSize: a 32 by 32 unit grid and the pixel scale g_div_size.
     */
    private int					viewWidth=0,viewHeight=0,g_div_size=0;

    /**
     * Characters entered so far. The keypad, hardware keys and backspace all edit it, and doFinish
     * returns or encrypts it.
     */
    private String 				mInputValue 		= "";
    private boolean 			mIsBarcode 			= false;
    /**
     * Set in onDestroy so that a timer firing late does not call doFinish on a destroyed activity.
     */
    private boolean 			mIsFinished 		= false;
    private CountDownTimer 		mTimer 				= null;
    /**
     * Timeout in seconds, from CONFIG/SIGNPAD_TIMEOUT, or 30 when that value is missing or empty.
     */
    private long				mTimeout = 0;

    /**
     * Sets fullscreen and hides navigation before setContentView, then runs initVariable, which
     * needs the inflated views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 타이틀바 없애기
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 소프트 네비게이션 바 없애기
        hideBottomNavigationBar();

        setContentView(R.layout.activity_kiosk_pin);

        mContext = this;
        mActivity = this;

        // 바깥쪽 터치 삭제
        this.setFinishOnTouchOutside(false);

        // 변수 초기화
        initVariable();
    }

    /**
     * Clearing the static handle and cancelling the timer here stops onFinish from sending a -85
     * result after the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        mActivity = null;
        mIsFinished = true;

        if(mTimer!=null)
        	mTimer.cancel();
        mTimer = null;

        super.onDestroy();
    }


    // 변수초기화
    private void initVariable() {
        // All view lookups must finish before the listeners, styling and rearrangeNumber below can
        // use these fields.
        ll_kiosk_pin_main = (LinearLayout)findViewById(R.id.ll_kiosk_pin_main);
        tv_title = (TextView)findViewById(R.id.tv_title);
        tv_desc_msg = (TextView)findViewById(R.id.tv_desc_msg);
        tv_input_text = (TextView)findViewById(R.id.tv_input_text);
        btn_one = (Button)findViewById(R.id.btn_one);
        btn_two = (Button)findViewById(R.id.btn_two);
        btn_three = (Button)findViewById(R.id.btn_three);
        btn_four = (Button)findViewById(R.id.btn_four);
        btn_five = (Button)findViewById(R.id.btn_five);
        btn_six = (Button)findViewById(R.id.btn_six);
        btn_seven = (Button)findViewById(R.id.btn_seven);
        btn_eight = (Button)findViewById(R.id.btn_eight);
        btn_nine = (Button)findViewById(R.id.btn_nine);
        btn_ten = (Button)findViewById(R.id.btn_ten);
        btn_eleven = (Button)findViewById(R.id.btn_eleven);
        btn_twelve = (Button)findViewById(R.id.btn_twelve);
        btn_rearrange = (Button)findViewById(R.id.btn_rearrange);
        btn_backspace = (Button)findViewById(R.id.btn_backspace);
        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_ok = (Button)findViewById(R.id.btn_ok);

        btn_one.setOnClickListener(this);
        btn_two.setOnClickListener(this);
        btn_three.setOnClickListener(this);
        btn_four.setOnClickListener(this);
        btn_five.setOnClickListener(this);
        btn_six.setOnClickListener(this);
        btn_seven.setOnClickListener(this);
        btn_eight.setOnClickListener(this);
        btn_nine.setOnClickListener(this);
        btn_ten.setOnClickListener(this);
        btn_eleven.setOnClickListener(this);
        btn_twelve.setOnClickListener(this);
        btn_rearrange.setOnClickListener(this);
        btn_backspace.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        // The OK button uses an OnSingleClickListener rather than this activity. Non-empty input
        // is returned with its length as the result code, and empty input is returned as -502, the
        // same rule as Enter in onKeyDown.
        btn_ok.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mInputValue.length() > 0) {
                    doFinish(mInputValue.length(), mInputValue);
                } else {
                    doFinish(-502, "");
                }
            }
        });

        // 넘어온 변수 값 세팅
        mFuncId = getIntent().getIntExtra("funcId", 303);  //303 : 비밀번호 비즈니스용
        mReceiver = getIntent().getParcelableExtra("Receiver");
        mTitleMsg = getIntent().getStringExtra("titleMsg");
        mDescMsg = getIntent().getStringExtra("descMsg");
        mMaxLen = getIntent().getIntExtra("maxLen", 16);
        if(mMaxLen > 18) mMaxLen = 18;
        if(mMaxLen < 1) mMaxLen = 1;

        // In PIN mode the masking extra is ignored, because updateInputTextView always masks input
        // for 303.
        if (mFuncId == 303) {
            mInputPinBlock = getIntent().getStringExtra("input_pin_block");
        } else {
            mMaskingType = getIntent().getIntExtra("maskingType", 0);   // 0:마스킹 표시(*) / 1:마스킹 미표시
        }

        // 제목 텍스트뷰에 표시
        tv_title.setText(mTitleMsg);
        // 설명 텍스트뷰에 표시
        tv_desc_msg.setText(mDescMsg);
        // 디자인 레이아웃 설정
        setDesignLayout();

        // 입력된 값 표시
        updateInputTextView();

        // 키패드 재배열
        rearrangeNumber();

        // 재배열,자릿수 버튼 텍스트 설정
        if (mFuncId == 303) {
            // In PIN mode the extra button reshuffles the keypad. Otherwise it enters the digits
            // "010", as handled in onClick.
            btn_rearrange.setText("재배열");
        } else {
            btn_rearrange.setText("010");
        }

        // Giving the root layout focus routes hardware key events to onKeyDown.
        ll_kiosk_pin_main.setFocusableInTouchMode(true);
        ll_kiosk_pin_main.requestFocus();

        // 타임아웃 값 설정
        String strTimeOut = SpcnIni.read("CONFIG", "SIGNPAD_TIMEOUT");

        // A value present but not numeric makes Integer.parseInt throw during onCreate.
        if(strTimeOut != null && !strTimeOut.isEmpty())
            mTimeout = Integer.parseInt(strTimeOut);
        else
            mTimeout = 30;

        if(mTimer==null) {
            // Counts down mTimeout seconds in 1-second ticks. The ticks do nothing; only onFinish
            // matters. For example, the default 30 gives 30000 ms.
            mTimer = new CountDownTimer(mTimeout*1000, 1000) { // 1초씩 감소
                public void onTick(long millisUntilFinished) {
                }

                // Timeout exit with result code -85, unless onDestroy has already set mIsFinished.
                public void onFinish() {
                    if(!mIsFinished)
                        doFinish(-85, "");
                }
            };
            mTimer.start();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        hideBottomNavigationBar();
    }


    @Override
    protected void onResume(){
        super.onResume();

        hideBottomNavigationBar();
    }


    // 소프트 네비게이션 바 없애기
    private void hideBottomNavigationBar() {
        // Called from onCreate, onStart and onResume so that navigation stays hidden each time the
        // activity returns to the foreground. The sticky immersive flag lets a swipe reveal the
        // bar only for a moment.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Returns the size of the default display in pixels, as reported by Display.getSize.
     */
    public Point getScreenSize(Activity activity){
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Scales a 32 by 32 square to the screen. g_div_size is the smaller of width/32 and height/32,
     * and it is halved in landscape. Example: in portrait at 1080x1920, 33 is less than 60, so the
     * scale is 33 and the size is 1056x1056. In landscape at 1920x1080, the scale is 33/2 = 16,
     * giving 512x512.
     */
    private void setDialogSize()
    {
        viewWidth = 32;
        viewHeight = 32;
        Point point = getScreenSize(this);

        // Integer division is used throughout, so the result is rounded down to whole multiples of
        // 32 pixels.
        if(getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE ) {
            if (point.x / viewWidth > point.y / viewHeight)
                g_div_size = point.y / viewHeight /2;
            else
                g_div_size = point.x / viewWidth /2;

        }else{
            if(point.x/viewWidth>point.y/viewHeight)
                g_div_size = point.y/viewHeight ;
            else
                g_div_size = point.x/viewWidth ;

        }
        // The grid units are turned into pixels only after the scale is chosen, because the
        // comparison above needs the unscaled 32.
        viewWidth *= g_div_size;
        viewHeight *= g_div_size;

        ll_kiosk_pin_main.getLayoutParams().width = viewWidth;
        ll_kiosk_pin_main.getLayoutParams().height = viewHeight;

        ll_kiosk_pin_main.requestLayout();
    }

    // 디자인 레이아웃 설정
    private void setDesignLayout() {
        // Applies the DESIGN section of the ini to every view: one background colour, one font
        // colour and one font size in dp. Color.parseColor throws IllegalArgumentException for a
        // colour string it cannot parse.
        Map<String, String> mapIni = SpcnIni.read("DESIGN");
        int iValue = 0;

        String pinDialogWidth = mapIni.get("PIN_DIALOG_WIDTH");
        String pinDialogHeight = mapIni.get("PIN_DIALOG_HEIGHT");
        String pinDialogBgColor = mapIni.get("PIN_DIALOG_BG_COLOR");

        String pinDialogFontSize = mapIni.get("PIN_DIALOG_FONT_SIZE");
        String pinDialogFontColor = mapIni.get("PIN_DIALOG_FONT_COLOR");

        // Only an empty font size falls back to 20 dp. Any other value must parse as an integer.
        iValue = Integer.parseInt("".equals(pinDialogFontSize) ? "20" : pinDialogFontSize);
            // 전체 배경 색
            ll_kiosk_pin_main.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            // 메인창 - 제목
            tv_title.setTextColor(Color.parseColor(pinDialogFontColor));
            tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 메인창 - 설명문구
            tv_desc_msg.setTextColor(Color.parseColor(pinDialogFontColor));
            tv_desc_msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 메인창 - 입력문구
            tv_input_text.setTextColor(Color.parseColor(pinDialogFontColor));
            tv_input_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 1
            btn_one.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_one.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_one.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 2
            btn_two.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_two.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_two.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 3
            btn_three.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_three.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_three.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 4
            btn_four.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_four.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_four.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 5
            btn_five.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_five.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_five.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 6
            btn_six.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_six.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_six.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 7
            btn_seven.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_seven.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_seven.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 8
            btn_eight.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_eight.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_eight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 9
            btn_nine.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_nine.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_nine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 10
            btn_ten.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_ten.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_ten.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 11
            btn_eleven.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_eleven.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_eleven.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 12
            btn_twelve.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_twelve.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_twelve.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 재배열
            btn_rearrange.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_rearrange.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_rearrange.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 지우기
            btn_backspace.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_backspace.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_backspace.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 취소
            btn_cancel.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_cancel.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
            // 버튼 - 확인
            btn_ok.setBackgroundColor(Color.parseColor(pinDialogBgColor));
            btn_ok.setTextColor(Color.parseColor(pinDialogFontColor));
            btn_ok.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iValue);
    }


    /**
     * Back counts as a cancel and sends -502 before the default Back handling runs.
     */
    @Override
    public void onBackPressed() {
        doFinish(-502, "");
        super.onBackPressed();
    }



    /**
     * Handles hardware keyboards and scanners. Enter submits using the same rule as the OK button,
     * and other printable keys are appended to the input.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            char _cUniCode = (char)event.getUnicodeChar();
            CommonUtil.PrintLogcat(TAG, "onKeyDown()");

            if(keyCode != KeyEvent.KEYCODE_ENTER) { // 엔터키 외
                // Only characters from '!' (0x21) to '~' (0x7E) are accepted, so space, control
                // keys and keys with no character (Unicode 0) are dropped. This path does not
                // check mMaxLen.
                if((byte)_cUniCode >= (byte)0x21 && (byte)_cUniCode <= 0x7E) {
                    mInputValue += _cUniCode;
                    CommonUtil.PrintLogcat(TAG, "mInputValue length : " + mInputValue.length());
                    updateInputTextView();
                }
            } else { // 엔터키
                if (mInputValue.length() > 0) {
                    doFinish(mInputValue.length(), mInputValue);
                } else {
                    doFinish(-502, "");
                }
            }
        }

        // Returning false reports the key as not consumed.
        return false;
    }



    /**
     * Maps each keypad button to its index in mNumberPad, and maps backspace to -1 for
     * showInputText.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        CommonUtil.PrintLogcat("HAJI", "onClick");
        if (id == R.id.btn_one) {
            showInputText(0);
        } else if (id == R.id.btn_two) {
            showInputText(1);
        } else if (id == R.id.btn_three) {
            showInputText(2);
        } else if (id == R.id.btn_four) {
            showInputText(3);
        } else if (id == R.id.btn_five) {
            showInputText(4);
        } else if (id == R.id.btn_six) {
            showInputText(5);
        } else if (id == R.id.btn_seven) {
            showInputText(6);
        } else if (id == R.id.btn_eight) {
            showInputText(7);
        } else if (id == R.id.btn_nine) {
            showInputText(8);
        } else if (id == R.id.btn_ten) {
            showInputText(9);
        } else if (id == R.id.btn_eleven) {
            showInputText(10);
        } else if (id == R.id.btn_twelve) {
            showInputText(11);
        } else if (id == R.id.btn_rearrange) {
            // The same button reshuffles in PIN mode and types "010" in other modes, matching the
            // label set in initVariable.
            if (mFuncId == 303) {
                rearrangeNumber();  // 번호 재배치
            } else {
                showInputText(-2);  // 010 을 입력함
            }
        } else if (id == R.id.btn_backspace) {
            showInputText(-1);      // 지우기
        } else if (id == R.id.btn_ok) {
            if (mInputValue.length() > 0) {
                doFinish(mInputValue.length(), mInputValue);
            } else {
                doFinish(-502, "");
            }

        } else if (id == R.id.btn_cancel) {
            doFinish(-502, "");
        }
    }

    // 번호 조합 재배치
    private void rearrangeNumber() {
        // Fills mNumberPad and relabels the twelve buttons. Values 1 to 9 show as digits, 10 shows
        // as "0", and 11 and 12 show as blanks.
        mNumberPad = new int[MAX_NUMBER];

        // 비밀번호 비즈니스용
        if (mFuncId == 303) {
            // Draws values 1 to 12 at random. When a draw repeats an earlier slot, index is
            // stepped back, so the outer loop draws that slot again. The result is a random
            // permutation of 1 to 12, which also moves the two blank keys.
            Random rand = new SecureRandom();

            for (int index = 0; index < MAX_NUMBER; index++) {
                mNumberPad[index] = rand.nextInt(MAX_NUMBER) + 1;

                // 중복처리
                for (int j = 0; j < index; j++) {
                    if (mNumberPad[index] == mNumberPad[j]) {
                        index--;
                    }
                }
            }
        } else {
            // Outside PIN mode the layout is fixed: 1 to 9, then 0 on the tenth button, then two
            // blanks.
            mNumberPad[0] = 1;
            mNumberPad[1] = 2;
            mNumberPad[2] = 3;
            mNumberPad[3] = 4;
            mNumberPad[4] = 5;
            mNumberPad[5] = 6;
            mNumberPad[6] = 7;
            mNumberPad[7] = 8;
            mNumberPad[8] = 9;
            mNumberPad[9] = 10;
            mNumberPad[10] = 11;
            mNumberPad[11] = 12;
        }

        // 1 ~ 12값만 버튼에 셋팅(10의자리의 '1'때문에 혼동되니 0으로 바꿔줌
        btn_one.setText(getNumberString(mNumberPad[0]));
        btn_two.setText(getNumberString(mNumberPad[1]));
        btn_three.setText(getNumberString(mNumberPad[2]));
        btn_four.setText(getNumberString(mNumberPad[3]));
        btn_five.setText(getNumberString(mNumberPad[4]));
        btn_six.setText(getNumberString(mNumberPad[5]));
        btn_seven.setText(getNumberString(mNumberPad[6]));
        btn_eight.setText(getNumberString(mNumberPad[7]));
        btn_nine.setText(getNumberString(mNumberPad[8]));
        btn_ten.setText(getNumberString(mNumberPad[9]));
        btn_eleven.setText(getNumberString(mNumberPad[10]));
        btn_twelve.setText(getNumberString(mNumberPad[11]));
    }

    // 1 ~ 9 는 그대로, 10 은 0 으로, 나머지는 빈 문자열로 표시
    private String getNumberString(int value) {
        // Example: 7 becomes "7", 10 becomes "0", and 11, 12 or any other value gives the empty
        // label.
        switch (value) {
            case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                return String.valueOf(value);
            case 10:
                return "0";
            default:
                return EMPTY_BTN_MSG;
        }
    }

    // 키패드 입력 처리 (지우기, 010 입력, 숫자 입력)
    private void showInputText(int workIndex) {
        // workIndex -1 is backspace, -2 is "010", and 0 to 11 is a keypad button.
        int inputLength = mInputValue.length();
        // Delete
        if (workIndex == -1) {
            // Removes the last character. Input of one character or none becomes "".
            mInputValue = (mInputValue.length() > 1) ? mInputValue.substring(0, mInputValue.length() - 1) : "";
            updateInputTextView();
        // 010 을 입력함
        } else if (workIndex == -2) {
            // Adds "010" only when all three digits fit. For example, with mMaxLen 11, length 8 is
            // accepted (8 + 3 = 11), but length 9 is refused.
            if (inputLength + 3 <= mMaxLen) {
                mInputValue += "010";
                updateInputTextView();
            }
        // Keypad 숫자 선택
        } else if (inputLength < mMaxLen) {
            // A digit is added only while there is room. A press on a blank key (value 11 or 12)
            // changes nothing.
            String numStr = getNumberString(mNumberPad[workIndex]);
            if (!numStr.equals(EMPTY_BTN_MSG)) {
                mInputValue += numStr;
                updateInputTextView();
            }
        }
    }

    // 입력된 값 표시
    private void updateInputTextView() {
        // 비밀번호
        if (mFuncId == 303) {
            // Sets the input type before the text. The password variation makes the TextView show
            // mask characters instead of the digits.
            tv_input_text.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            // 마스킹 미표시
            if (mMaskingType == 1) {
                tv_input_text.setInputType(InputType.TYPE_CLASS_TEXT);
            // 마스킹 표시
            } else {
                tv_input_text.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
        tv_input_text.setText(mInputValue);
    }


    // result값을 리턴 시켜주고, Activity를 종료함.
    public void doFinish(int request, Object result){
        // Builds the reply Bundle with MSG_TYPE 0, the function id and RESULT_DATA, sends it once
        // with code iRet, then finishes. A negative request is an error or cancel (-502 for cancel
        // or empty input, -85 for timeout).
        Bundle bndata = new Bundle();

        int iRet = request;
        String szRet = "";

        bndata.putInt("MSG_TYPE", 0);							// MSG_TYPE
        bndata.putInt("SIGNPAD_FUNCTION_ID", mFuncId);									// 싸인패드 FUNCTION ID
        // A non-negative request means success. In PIN mode the raw input is replaced by its
        // encrypted form, and otherwise the caller's result string is returned as is.
        if(iRet >= 0)
        {
            if (mFuncId == 303) {
                // PinBlock을 암호화
                byte[] pinBlock = new byte[4096] ;
                // The native call takes a 4096-byte buffer, the entered PIN bytes and the
                // input_pin_block bytes, and returns the encrypted bytes. These are turned into a
                // String using the platform's default charset.
                pinBlock = SpcnNdk.getInstance().EncryptPinBlock(pinBlock, mInputValue.getBytes() , mInputPinBlock.getBytes()) ;

                String encPinBlock = new String(pinBlock) ;

                // 암호화된 문자를 16byte 만큼만 잘라서 리턴
                iRet = 16 ;
                // Only the first 16 characters are returned, and the result code becomes 16
                // whatever the input length was. A result shorter than 16 characters would throw
                // here.
                szRet = encPinBlock.substring(0, 16) ;
            } else {
                szRet = (String)result;
            }
            bndata.putString("RESULT_DATA", szRet);									// 결과 데이터
        } else {
            // On error paths the result is cast to String. Every caller in this class passes "".
            bndata.putString("RESULT_DATA", (String)result);								// 오류메시지
        }

        // Sends before finish() so that the caller gets the result even though the activity then
        // closes.
        mReceiver.send(iRet, bndata);

        finish();
    }

}
