/*
 * Provides a settings screen for an RF reader: it picks and stores the reader's port and baud
 * rate, turns post-paid transit use on or off, and runs init, status, clock-set and integrity
 * commands through the shared library in GlobalVariable.mSpcnLib. Each command goes through
 * doRfReaderProcess, which records the function id in mFuncId, shows a progress dialog and posts
 * the library call. Results come back through mSpcnListener, which routes them by function id to
 * one receiveEvent method; that method closes the dialog and updates preferences, the integrity
 * history table and the views. An integrity check runs in two steps: a status request fills in the
 * reader name and version, then the integrity request runs and records its result.
 */
package com.bravefen.o2vcat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.o2vcat.dialog.CommonListDialog;
import com.bravefen.o2vcat.dialog.IntegrityHistoryDialog;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.Usb.UsbSerialCls;

import java.util.List;

/**
 * Each clickable row registers this activity as its click listener, so onClick below is the single
 * dispatch point for the whole screen.
 */
public class SettingRfReaderActivity extends AppCompatActivity implements View.OnClickListener
{

    // Defined Log TAG
    private final String TAG = getClass().getSimpleName();

    //region Local Variable
    private Context mContext     = null ;                         // Local Var.
    private int     mReaderType  = 0 ;

    /**
     * Written by doRfReaderProcess before any library call and read later by the posted runnable
     * and by receiveEventRfReaderStatus, which uses it to tell a plain status check (673) from the
     * first step of an integrity check (674).
     */
    private int mFuncId     = 0 ;       // Spcn Event Receive Target Function Identify
    /**
     * Set to INTEGRITY_TYPE_MANUAL when the integrity row is tapped, and to INTEGRITY_TYPE_AUTO
     * when post-pay is switched on or a USB port is saved; the integrity handlers store it in each
     * history record.
     */
    private int mIntegrityType  = 0 ;   // 무결성검사 타입

    /**
     * Holds the port chosen in the first list dialog until a baud rate is picked in the nested
     * second dialog, where both are saved together.
     */
    private String mSelectedSerialPort  ;

    //endregion

    //region Controller
    // UI 컨트롤러
    private RelativeLayout  rl_back_btn_layout                  ;       // 화면 하단 돌아가기

    private RelativeLayout  rl_rfreader_port_layout             ;       // RF리더기 포트

    private TextView        tv_rfreader_port_value              ;       // RF리더기 포트 값 표시

    private RelativeLayout  rl_rfreader_postpay_check_layout    ;       // RF리더 후불교통


    private ImageView       iv_rfreader_postpay_check_value     ;       // RF리더 후불교통 토클 표시

    /**
     * Shown only while the post-pay preference is on (see loadUseRfPostPay), so the init, status,
     * time and integrity rows are hidden when post-pay is off.
     */
    private LinearLayout    ll_rfreader_function_layout         ;       // RF리더기 사용함으로 설정 후 나타나는 기능들 표시

    private RelativeLayout  rl_rfreader_init_layout             ;       // RF리더 초기화 기능

    private RelativeLayout  rl_rfreader_status_layout           ;       // RF리더 상태확인 기능

    private RelativeLayout  rl_rfreader_set_time_layout         ;       // RF리더 단말시간 설정

    private RelativeLayout  rl_rfreader_integrity_layout        ;       // RF리더 무결성검사

    private RelativeLayout  rl_rfreader_integrity_list_layout   ;       // RF리더 무결성검사 리스트

    private RelativeLayout  rl_rfreader_auth_info_layout        ;       // RF리더 정보
    private TextView        tv_rfreader_auth_info_value         ;       // RF리더 정보
    private RelativeLayout  rl_rfreader_version_info_layout     ;       // RF리더 버전
    private TextView        tv_rfreader_version_info_value      ;       // RF리더 버전

    //endregion

    //==============================================================================================
    // Override Activity Method
    //==============================================================================================
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The layout must be inflated before initVariable, because initVariable looks up every
        // view by id and attaches listeners to them.
        setContentView( R.layout.activity_setting_rfreader );

        mContext = this ;
        // initVariable ends with loadOptions, so the port, post-pay toggle and reader info already
        // show stored values when the screen first appears.
        initVariable();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    //==============================================================================================
    // Initial Method
    //==============================================================================================

    /**
     * TODO : 모든 멤버 변수를 초기화한다.
     */
    private void initVariable()
    {
        // UI
        rl_back_btn_layout                  = (RelativeLayout)findViewById( R.id.rl_back_btn_layout )           ;   // 돌아가기 버튼

        rl_rfreader_port_layout             = (RelativeLayout)findViewById( R.id.rl_rfreader_port_layout )      ;   // RF리더기 포트
        tv_rfreader_port_value              = (TextView)findViewById( R.id.tv_rfreader_port_value )             ;   // RF리더기 포트 값

        rl_rfreader_postpay_check_layout    = (RelativeLayout)findViewById( R.id.rl_rfreader_postpay_check_layout ) ; // RF리더기 후불교통
        iv_rfreader_postpay_check_value     = (ImageView)findViewById( R.id.iv_rfreader_postpay_check_value )   ;   // RF리더기 후불교통 토글

        ll_rfreader_function_layout         = (LinearLayout)findViewById( R.id.ll_rfreader_function_layout )    ;                           // RF리더기 사용함으로 설정 후 나타나는 기능들 표시

        rl_rfreader_init_layout             = (RelativeLayout)findViewById( R.id.rl_rfreader_init_layout )      ;   // RF리더 초기화 기능
        rl_rfreader_status_layout           = (RelativeLayout)findViewById( R.id.rl_rfreader_status_layout )    ;   // RF리더 상태확인 기능
        rl_rfreader_set_time_layout         = (RelativeLayout)findViewById( R.id.rl_rfreader_set_time_layout )  ;   // RF리더 단말시간 설정
        rl_rfreader_integrity_layout        = (RelativeLayout)findViewById( R.id.rl_rfreader_integrity_layout ) ;   // RF리더 무결성검사
        rl_rfreader_integrity_list_layout   = (RelativeLayout)findViewById( R.id.rl_rfreader_integrity_list_layout ) ;   // RF리더 무결성검사 리스트

        rl_rfreader_auth_info_layout        = (RelativeLayout )findViewById( R.id.rl_rfreader_auth_info_layout )    ;   // RF리더기 정보
        tv_rfreader_auth_info_value         = (TextView)findViewById( R.id.tv_rfreader_auth_info_value )        ;   // RF리더기 정보

        rl_rfreader_version_info_layout     = (RelativeLayout)findViewById( R.id.rl_rfreader_version_info_layout ) ;    // RF리더 버전
        tv_rfreader_version_info_value      = (TextView)findViewById( R.id.tv_rfreader_version_info_value )     ;   // RF리더기 버전

        // EventListener
        rl_back_btn_layout.setOnClickListener( this )                       ;

        rl_rfreader_port_layout.setOnClickListener( this )                  ;
        rl_rfreader_postpay_check_layout.setOnClickListener( this )         ;

        rl_rfreader_init_layout.setOnClickListener( this )                  ;

        rl_rfreader_status_layout.setOnClickListener( this )                ;

        rl_rfreader_set_time_layout.setOnClickListener( this )              ;

        rl_rfreader_integrity_layout.setOnClickListener( this )             ;

        rl_rfreader_integrity_list_layout.setOnClickListener( this )        ;      // 무결성 검사 이력

        loadOptions()                                                       ;
    }

    //==============================================================================================
    // Local Method
    //==============================================================================================
    /**
     * TODO :  화면을 종료한다
     */
    private void doFinish()
    {
        // The caller gets RESULT_OK with an empty extras bundle; there is no separate cancel
        // result, so the caller has to re-read settings itself.
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle() ;
        resultIntent.putExtras( bundle ) ;
        setResult( Activity.RESULT_OK, resultIntent ) ;
        finish() ;
    }

    //==============================================================================================
    // Override and Interface Method
    //==============================================================================================

    /**
     * TODO :  시스템 Back 버튼 Override
     */
    @Override
    public void onBackPressed()
    {
        // doFinish sets the result and calls finish before the default back handling runs, so back
        // returns the same RESULT_OK as the on-screen back row.
        doFinish() ;
        super.onBackPressed() ;
    }

    /**
     * TODO :  온클릭 리스너
     */
    @Override
    public void onClick( View view )
    {
        // Each case maps one row to an action; the numeric arguments are the function ids that
        // doRfReaderProcess and mSpcnListener also switch on (671 init, 672 set time, 673 status,
        // 674 integrity).
        switch ( view.getId() )
        {
            case R.id.rl_back_btn_layout                :       // 돌아가기
                doFinish() ;
                break;

            case R.id.rl_rfreader_port_layout           :       // RF리더기 포트
                setRfReaderPort() ;
                break;

            case R.id.rl_rfreader_postpay_check_layout  :       // RF리더기 후불교통
                setRfReaderPostPay() ;
                break ;

            case R.id.rl_rfreader_init_layout           :       // RF리더 초기화 기능
                doRfReaderProcess( 671 );
                break ;

            case R.id.rl_rfreader_status_layout         :       // RF리더 상태확인
                doRfReaderProcess( 673 );
                break ;

            case R.id.rl_rfreader_set_time_layout       :       // RF리더 단말시간 설정
                doRfReaderProcess( 672 ) ;
                break ;

            case R.id.rl_rfreader_integrity_layout      :       // RF리더 무결성검사
                // The type has to be set before the call, because the value is read only later,
                // when the asynchronous integrity result is written to the database.
                mIntegrityType   = SpcnDbCommand.INTEGRITY_TYPE_MANUAL ;
                doRfReaderProcess( 674 ) ;
                break ;

            case R.id.rl_rfreader_integrity_list_layout :       // RF리더 무결성 검사 이력
                showIntegrityHistoryDialog();
                break;
        }
    }

    //==============================================================================================
    // Inner Method
    //==============================================================================================

    /**
     * TODO : RF리더기 포트정보를 설정한다
     */
    private void setRfReaderPort()
    {
        // The three branches compare the chosen entry's text, so any COM_TYPE_LIST entry other
        // than "SERIAL", "USB" or "초기화" closes the dialog with no effect.
        new CommonListDialog( mContext, "장치 타입", GlobalVariable.COM_TYPE_LIST ) {
            @Override
            protected void onSelectedItem( int position )
            {
                String comType  = GlobalVariable.COM_TYPE_LIST[position] ;

                switch ( comType )
                {
                    case "SERIAL" :
                        showSerialListDialog() ;
                        break;

                    case "USB"    :
                        showUsbListDialog() ;
                        break;

                    // Clearing the port also turns post-pay off (see clearRfReaderPort), since the
                    // post-pay toggle refuses to work without a stored port.
                    case "초기화"   :
                        clearRfReaderPort() ;
                }
            }

            @Override
            protected void onCancelled()
            {

            }
        }.show() ;
    }

    /**
     * TODO :  호스트 USB 포트리스트 출력
     */
    private void showUsbListDialog()
    {
        // Usb DeviceList
        final List<String> deviceList  = UsbSerialCls.getInstance(this).getDeviceList();
        // The device list is fetched once when this dialog opens; an empty list gives a dialog
        // with no entries, and nothing is saved unless a device is picked.
        new CommonListDialog( mContext, "장치선택",  deviceList.toArray(new String[deviceList.size()]) ) {
            @Override
            protected void onSelectedItem( int position )
            {
                // deviceList is final so the anonymous dialog can index it with the same position
                // the displayed array used.
                mSelectedSerialPort = deviceList.get( position ) ;
                new CommonListDialog( mContext, "통신속도", GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST ) {
                    @Override
                    protected void onSelectedItem( int position )
                    {
                        // After saving, loadRfReaderPort reads the CONFIG port and baud values
                        // back to show what is now stored.
                        GlobalVariable.mSpcnLib.SpcnSetRfReaderPortInfo( mSelectedSerialPort, GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST[position] ) ;
                        // Unlike the serial path, a USB selection marks the next integrity check
                        // as automatic; no check is started here.
                        mIntegrityType   = SpcnDbCommand.INTEGRITY_TYPE_AUTO ;              // 무결성검사 타입 : 자동
                        loadRfReaderPort() ;
                    }

                    @Override
                    protected void onCancelled()
                    {

                    }
                }.show() ;
            }

            @Override
            protected void onCancelled()
            {

            }
        }.show() ;
    }

    /**
     * TODO : RF리더기를 설정한다.
     */
    private void setRfReaderPostPay()
    {
        // Post-pay can only be toggled while both the port and the baud rate are stored; an empty
        // string for either one stops the toggle with an error and leaves the preference
        // unchanged.
        String serialPort   = GlobalVariable.mSpcnLib.SpcnGetIni( "CONFIG", "RF_READER_SERIAL_PORT" ) ;
        String serialSpeed  = GlobalVariable.mSpcnLib.SpcnGetIni( "CONFIG", "RF_READER_SERIAL_BAUDRATE" ) ;

        if ( "".equals( serialPort )  || "".equals( serialSpeed ) )
        {
            CommonUtil.showErrorDialog( mContext, "설정된 RF리더기가 없습니다." ) ;
            return ;
        }

        // Flips the stored boolean, so each tap alternates on and off.
        if ( GlobalVariable.mSettingPreference.getIS_USE_RF_POSTPAY() )
        {
            GlobalVariable.mSettingPreference.setIS_USE_RF_POSTPAY( false ) ;
        }
        else
        {
            GlobalVariable.mSettingPreference.setIS_USE_RF_POSTPAY( true ) ;
        }

        // The preference is read again after the flip, so this branch acts on the new value: true
        // starts an automatic integrity check, false only refreshes the toggle and hides the
        // function rows.
        if ( GlobalVariable.mSettingPreference.getIS_USE_RF_POSTPAY() )
        {
            mIntegrityType   = SpcnDbCommand.INTEGRITY_TYPE_AUTO ;
            // The toggle image is not refreshed here; it updates when the integrity or status
            // failure handler calls loadOptions after the library responds.
            doRfReaderProcess( 674 ) ;
        }
        else
        {
            loadUseRfPostPay() ;
        }
    }

    /**
     * TODO : RF리더 처리를 한다
     * @param funcId : int - 함수 식별자
     */
    private void doRfReaderProcess( final int funcId )
    {
        // Stored in a field rather than passed on, because the runnable and the later callbacks
        // both need to know which command is in progress.
        mFuncId  = funcId ;

        // Progress Dialog
        CommonUtil.showProgressDialog( mContext ) ;

        // The port check runs after the progress dialog is shown, so the early return has to close
        // it again before showing the error.
        String serialPort   = GlobalVariable.mSpcnLib.SpcnGetIni( "CONFIG", "RF_READER_SERIAL_PORT" ) ;
        String serialSpeed  = GlobalVariable.mSpcnLib.SpcnGetIni( "CONFIG", "RF_READER_SERIAL_BAUDRATE" ) ;

        if ( "".equals( serialPort )  || "".equals( serialSpeed ) )
        {
            CommonUtil.closeProgressDialog( ) ;
            CommonUtil.showErrorDialog( mContext, "설정된 RF리더기가 없습니다." ) ;
            return ;
        }

        // A no-argument Handler uses the looper of the calling thread, here the UI thread handling
        // the click; posting with delay 0 lets the progress dialog appear before the library call
        // runs.
        Handler handler1 = new Handler() ;
        handler1.postDelayed( new Runnable()
        {
            @Override
            public void run()
            {

                // Switches on the field rather than the funcId parameter; both hold the same value
                // here because mFuncId was just assigned.
                switch ( mFuncId )
                {
                    case 671        :   // RF 리더초기화
                        CommonUtil.updateProgressDialogMessage( getString( R.string.rfreader_init ) );
                        GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_Init( mContext, mSpcnListener, "F" ) ;
                        break;

                    case 673      :   // RF 리더상태
                        CommonUtil.updateProgressDialogMessage( getString( R.string.rfreader_status ) );
                        GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_Status( mContext, mSpcnListener ) ;
                        break ;

                    // Integrity does not call the integrity function directly; it sends a status
                    // request first, and receiveEventRfReaderStatus starts the real integrity call
                    // once the reader name and version are known.
                    case 674   :   // RF 리더 무결성검사
                        CommonUtil.updateProgressDialogMessage( getString( R.string.rfreader_status ) );
                        GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_Status( mContext, mSpcnListener ) ;    // 무결성검사를 위하여 모듈버전 요청함
                        break ;

                    case 672    :    // RF 리더 단말시간 설정
                        CommonUtil.updateProgressDialogMessage( getString( R.string.rfreader_set_time ) );
                        GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_SetTime( mContext, mSpcnListener ) ;
                        break ;
                }
            }
        }, 0 ) ;
    }

    /**
     * TODO : 무결성 검사 이력 표시하기
     */
    private void showIntegrityHistoryDialog()
    {
        // Opens the stored integrity records filtered to the RF reader history type; the records
        // are the ones written by InsertRfReaderIntegrityToDb in the handlers below.
        IntegrityHistoryDialog integrityHistoryDialog = new IntegrityHistoryDialog( mContext, IntegrityHistoryDialog.INTEGRITY_HISTORY_TYPE_RF_READER ) ;
        integrityHistoryDialog.show() ;
    }

    /**
     * TODO : RF리더기를 연결할때 사용하는 시리얼포트 리스트
     */
    private void showSerialListDialog()
    {
        new CommonListDialog( mContext, "포트번호", GlobalVariable.APEXA_SERIAL_PORT_LIST ) {
            @Override
            protected void onSelectedItem( int position )
            {
                // Serial ports come from a fixed list in GlobalVariable, unlike USB, which is
                // queried from the device list at run time.
                mSelectedSerialPort = GlobalVariable.APEXA_SERIAL_PORT_LIST[position] ;
                new CommonListDialog( mContext, "통신속도", GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST ) {
                    @Override
                    protected void onSelectedItem( int position )
                    {
                        // Saves the pair and refreshes the port label; this path leaves
                        // mIntegrityType unchanged.
                        GlobalVariable.mSpcnLib.SpcnSetRfReaderPortInfo( mSelectedSerialPort, GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST[position] ) ;
                        loadRfReaderPort() ;
                    }

                    @Override
                    protected void onCancelled()
                    {

                    }
                }.show() ;
            }

            @Override
            protected void onCancelled()
            {

            }
        }.show() ;
    }

    /**
     * TODO : 옵션정보를 가져온다
     */
    private void loadOptions()
    {
        // Refreshes all three settings views from stored values; the integrity and status-failure
        // handlers call this again so the screen matches any preference changes.
        loadRfReaderPort() ;

        loadUseRfPostPay() ;

        // Reader name and version come from preferences written by the last successful status
        // response, so they stay blank until a status check succeeds.
        loadRfReaderAuthInfo( GlobalVariable.mSettingPreference.getRF_READER_NAME(), GlobalVariable.mSettingPreference.getRF_READER_VERSION() ) ;
    }

    /**
     * TODO : RF리더기 포트정보를 초기화한다
     */
    private void clearRfReaderPort()
    {
        // Empty strings are what loadRfReaderPort, setRfReaderPostPay and doRfReaderProcess treat
        // as "no reader configured".
        GlobalVariable.mSpcnLib.SpcnSetIni( "CONFIG", "RF_READER_SERIAL_PORT", "" ) ;
        GlobalVariable.mSpcnLib.SpcnSetIni( "CONFIG", "RF_READER_SERIAL_BAUDRATE", "" ) ;

        // Turning post-pay off here keeps the rule that post-pay is only on while a port is
        // stored.
        GlobalVariable.mSettingPreference.setIS_USE_RF_POSTPAY( false ) ;

        loadRfReaderPort() ;

        loadUseRfPostPay() ;
    }

    /**
     * TODO : RF리더기 포트 값을 읽어와 표시한다
     */
    private void loadRfReaderPort()
    {
        // If either value is empty the label is cleared, so a half-filled pair shows nothing at
        // all.
        String serialPort   = GlobalVariable.mSpcnLib.SpcnGetIni( "CONFIG", "RF_READER_SERIAL_PORT" ) ;
        String serialSpeed  = GlobalVariable.mSpcnLib.SpcnGetIni( "CONFIG", "RF_READER_SERIAL_BAUDRATE" ) ;

        if ( "".equals( serialPort )  || "".equals( serialSpeed ) )
        {
            tv_rfreader_port_value.setText( "" ) ;
        }
        else
        {
            // For example, port P with baud 9600 is shown as "P / 9600".
            tv_rfreader_port_value.setText( serialPort + " / "  + serialSpeed ) ;
        }
    }

    /**
     * TODO : RF리더기 후불교통 설정여부를 표시
     */
    private void loadUseRfPostPay()
    {
        // The toggle image and the visibility of the function rows always follow the same flag, so
        // the two can't disagree.
        if ( GlobalVariable.mSettingPreference.getIS_USE_RF_POSTPAY() )
        {
            iv_rfreader_postpay_check_value.setImageResource( R.drawable.toggle_on ) ;
            ll_rfreader_function_layout.setVisibility( View.VISIBLE ) ;
        }
        else
        {
            iv_rfreader_postpay_check_value.setImageResource( R.drawable.toggle_off ) ;
            ll_rfreader_function_layout.setVisibility( View.GONE ) ;
        }
    }

    /**
     * TODO : RF리더기 인증정보를 표시한다
     */
    private void loadRfReaderAuthInfo( String readerName, String readerVersion )
    {
        // Writes the strings as given; an empty name or version leaves the field blank.
        tv_rfreader_auth_info_value.setText( readerName ) ;
        tv_rfreader_version_info_value.setText( readerVersion ) ;
    }

    /**
     * TODO : SpcnLib로부터 RF리더기 초기화시 이벤트 응답을 받는 함수
     */
    private void receiveEventRfReaderInit( int responseCode, Object responseData )
    {
        // The progress dialog is closed; positive codes mean success, zero or negative mean failure.
        CommonUtil.closeProgressDialog() ;

        // Only success or failure is reported; responseData is not read for init.
        if ( responseCode > 0 )
        {
            CommonUtil.showAlertDialog( mContext, "RF리더기", "초기화 성공" ) ;
        }
        else
        {
            CommonUtil.showErrorDialog( mContext, "RF리더기 초기화 실패" ) ;
        }

    }

    /**
     * TODO : SpcnLib로부터 RF리더기 상태확인 응답을 받는 함수
     */
    private void receiveEventRfReaderStatus( int responseCode, Object responseData )
    {
        // This handler serves both a plain status check and the first step of an integrity check;
        // mFuncId decides what follows.
        Log.d( TAG, "receiveEventRfReaderStatus: " + responseCode ) ;

        if ( responseCode > 0 )
        {
            // The status string is fixed-width and sliced by position, so it must be at least 39
            // characters long, or substring throws.
            String statusData   = String.valueOf( responseData ) ;

            String hwStatus     = statusData.substring( 0, 1 ).trim() ;      // 1 : AS필요 0:정상

            String swStatus     = statusData.substring( 1, 2 ).trim() ;

            String logStatus    = statusData.substring( 2, 3 ).trim() ;

            // Column layout: position 0 hardware status, 1 software status, 2 log status, 3 to 18
            // reader name (16 chars), 19 to 28 version (10 chars), 29 to 38 module id (10 chars);
            // each slice is trimmed of padding.
            String readerName   = statusData.substring( 3, 19 ).trim() ;

            String readerVersion = statusData.substring( 19, 29).trim() ;

            String moduleID      = statusData.substring( 29,39).trim() ;    // 10자리

            // Name, version and module id are saved before branching, so the integrity step that
            // follows reads them back from preferences when it writes its history record.
            GlobalVariable.mSettingPreference.setRF_READER_NAME( readerName ) ;
            GlobalVariable.mSettingPreference.setRF_READER_VERSION( readerVersion ) ;
            GlobalVariable.mSettingPreference.setRF_READER_SERIAL_NUM( moduleID ) ;

            // 인증정보
            String rfReaderAuthInfo = CommonUtil.getDeviceAuthInfo( readerName, readerVersion, GlobalVariable.mSwName, String.valueOf(BuildConfig.VERSION_CODE) ) ;
            // The auth string combines the reader name and version with this app's software name
            // and build version code; it is stored for use outside this screen.
            GlobalVariable.mSettingPreference.setRF_READER_AUTH_INFO( rfReaderAuthInfo );

            loadRfReaderAuthInfo( readerName, readerVersion ) ;

            // In an integrity run the progress dialog stays open and is only updated, because
            // receiveEventRfReaderIntegrity closes it when the second step returns.
            if ( mFuncId == 674 )
            {
                CommonUtil.updateProgressDialogMessage( getString( R.string.rfreader_integrity ) );
                GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_Integrity( mContext, mSpcnListener ) ;
            }
            else
            {
                CommonUtil.closeProgressDialog() ;

                // Only the value "1" is shown as needing service; "0" or any other character is
                // shown as normal.
                String hwStatusInfo = hwStatus.equals("1") ? "AS 필요" : "정상" ;

                String resultMsg    = "상태확인 성공" + "\n" + getString( R.string.hw_status ) + " : " + hwStatusInfo + "\n" ;
                resultMsg   += getString( R.string.reader_name ) + " : " + readerName + "\n" ;
                resultMsg   += getString( R.string.reader_version ) + " : " + readerVersion + "\n" ;
                resultMsg   += getString( R.string.module_id ) + " : " + moduleID ;

                CommonUtil.showAlertDialog( mContext, "RF리더기", resultMsg ) ;
            }
        }
        else
        {
            CommonUtil.closeProgressDialog() ;

            // On failure, every stored reader field is cleared so no stale identity stays on
            // screen or goes into the auth info.
            GlobalVariable.mSettingPreference.setRF_READER_NAME( "" ) ;
            GlobalVariable.mSettingPreference.setRF_READER_VERSION( "" ) ;
            GlobalVariable.mSettingPreference.setRF_READER_SERIAL_NUM( "" ) ;
            GlobalVariable.mSettingPreference.setRF_READER_AUTH_INFO( "" ) ;

            // A status failure during an integrity run ends the run here: the integrity request is
            // never sent, and a failed record is written instead.
            if ( mFuncId == 674 )    // RF리더 무결성 검사 실행
            {
                // The name and version are read from preferences just after they were set to
                // empty, so this record holds blank values.
                SpcnDbCommand.InsertRfReaderIntegrityToDb( mIntegrityType, GlobalVariable.mSettingPreference.getRF_READER_NAME(), GlobalVariable.mSettingPreference.getRF_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_FAIL ) ;
                GlobalVariable.mSettingPreference.setIS_RF_READER_INTEGRITY( false ) ;
                CommonUtil.showErrorDialog( mContext, "RF리더기 무결성검사 재시도 요망" ) ;
            }
            else
            {
                CommonUtil.showErrorDialog( mContext, "RF리더기 상태확인 실패" ) ;
            }

            // Refreshes the views, so the cleared name and version and any post-pay change become
            // visible.
            loadOptions() ;
        }
    }

    /**
     * TODO : SpcnLib로부터 RF리더기 시간설정 응답을 받는 함수
     */
    private void receiveEventRfReaderSetTime( int responseCode, Object responseData )
    {
        // Like init, only responseCode is checked; positive means the reader accepted the new
        // time.
        CommonUtil.closeProgressDialog() ;

        if ( responseCode > 0 )
        {
            CommonUtil.showAlertDialog( mContext, "RF리더기", "시간설정 성공" );
        }
        else
        {
            CommonUtil.showErrorDialog( mContext, "RF리더기 시간설정 실패" );
        }
    }

    /**
     * TODO : SpcnLib로부터 RF리더기 무결성 검사 응답을 받는 함수
     */
    private void receiveEventRfReaderIntegrity( int responseCode, Object responseData )
    {
        // Closes the dialog left open by the status step of the integrity run.
        CommonUtil.closeProgressDialog() ;


        if ( responseCode > 0 )
        {
            // The record uses the type set when the run began (manual from the button, auto from
            // post-pay or USB setup) and the name and version saved by the preceding status step.
            SpcnDbCommand.InsertRfReaderIntegrityToDb( mIntegrityType, GlobalVariable.mSettingPreference.getRF_READER_NAME(), GlobalVariable.mSettingPreference.getRF_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_SUCCESS ) ;
            GlobalVariable.mSettingPreference.setIS_RF_READER_INTEGRITY( true ) ;
            CommonUtil.showAlertDialog( mContext, "RF리더기", "무결성검사 성공" );
        }
        else
        {
            SpcnDbCommand.InsertRfReaderIntegrityToDb( mIntegrityType, GlobalVariable.mSettingPreference.getRF_READER_NAME(), GlobalVariable.mSettingPreference.getRF_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_FAIL ) ;
            GlobalVariable.mSettingPreference.setIS_RF_READER_INTEGRITY( false ) ;

            // Only code -532 gets the plain failure message; any other non-positive code is
            // reported as needing a retry, but both cases store a failed record.
            if ( responseCode == -532 )
            {
                CommonUtil.showErrorDialog( mContext, "RF리더기 무결성검사 실패" );
            }
            else
            {
                CommonUtil.showErrorDialog( mContext, "RF리더기 무결성검사 재시도 요망" );
            }
        }

        // Runs on both success and failure, so a post-pay toggle switched on earlier finally shows
        // its new state once the check completes.
        loadOptions() ;
    }


    //==============================================================================================
    // Event Listener
    //==============================================================================================
    // AAR Library 이벤트 리스너 콜백
    private SpcnConstants.SpcnEventListener mSpcnListener  = new SpcnConstants.SpcnEventListener() {
        @Override
        public void onEventResultData( int functionId, int responseCode, Object responseData )
        {
            // Routes by the functionId the library reports; ids not listed here are ignored.
            switch ( functionId )
            {
                case 671    :   // RF 리더 초기화
                    receiveEventRfReaderInit( responseCode, responseData ) ;
                    break;

                case 673  :   // RF 리더상태
                    receiveEventRfReaderStatus( responseCode, responseData ) ;
                    break ;

                case 672 : // RF 리더 시간설정
                    receiveEventRfReaderSetTime( responseCode, responseData ) ;
                    break;

                case 674 : // RF 리더 무결성검사
                    receiveEventRfReaderIntegrity( responseCode, responseData ) ;
                    break;
            }
        }

        @Override
        public void onEventProgressMsg( String message )    // AAR 라이브러리의 콜백 이벤트 발생시 진행 메시지를 표시
        {
            // Lets the library replace the progress text while a command is running, on top of the
            // messages set in doRfReaderProcess.
            CommonUtil.updateProgressDialogMessage( message );
        }
    } ;

}
