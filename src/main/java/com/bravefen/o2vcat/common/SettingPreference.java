/*
 * Stores and retrieves the app's settings in one Android SharedPreferences file, through a getter
 * and setter pair per key. The constructor puts the preferences handle in a static field that
 * every instance and every method share. At least one SettingPreference must therefore be
 * constructed before any getter or setter runs; until then the field is null and any call throws
 * NullPointerException. Each getter returns a built-in default while its key has never been
 * written, and each setter opens its own Editor, puts one value and commits it at once. The log
 * path getter is the only read that goes to the ini file through SpcnIni instead of the
 * preferences.
 */
package com.bravefen.o2vcat.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravefen.spcnandroidlib.common.SpcnIni;

public class SettingPreference {
    // 설정 값이 저장된 Preference
	public static SharedPreferences settingPreference;
	/**
	 * Name of the preferences file. Every constructor call opens this same name, so all instances
	 * read and write one shared store. Changing the string points the app at a new, empty file,
	 * and every getter falls back to its default.
	 */
	public static final String SHARED_PREF_NAME 					= "SpcnAndroidVirtualPosShared";
	
	// Preference에 저장될 key값들
	public static final String TEST_TERM_ID                		= "TEST_TERM_ID";
	/**
	 * These key strings are the names under which values sit on disk. Renaming a value (not the
	 * constant) leaves earlier saved data under the old name, and the getter then reports its
	 * default. Each key is read and written with one type only. SharedPreferences throws
	 * ClassCastException if a key saved as one type is read as another, so the String/int/boolean
	 * pairing must stay fixed.
	 */
	public static final String TEST_BIZ_NUM                		= "TEST_BIZ_NUM";
	public static final String VCAT_SERVER_TYPE            		= "VCAT_SERVER_TYPE";
	public static final String LOG_USE                     		= "LOG_USE";
	public static final String AUTO_KEYDOWNLOAD_USE        		= "AUTO_KEYDOWNLOAD_USE";
	public static final String LOG_PATH                    		= "LOG_PATH";
	public static final String VCAT_IP                     		= "VCAT_IP";
	public static final String VCAT_PORT                   		= "VCAT_PORT";
	public static final String IS_RUN_SERVER               		= "IS_RUN_SERVER";
	public static final String IC_READER_NAME              		= "IC_READER_NAME";
	public static final String IC_READER_VERSION           		= "IC_READER_VERSION";
	public static final String IC_READER_SERIAL_NUM        		= "IC_READER_SERIAL_NUM";
	public static final String IC_READER_AUTH_INFO         		= "IC_READER_AUTH_INFO";
	public static final String IS_INTEGRAL_TYPE            		= "IS_INTEGRAL_TYPE";
	public static final String RF_READER_NAME              		= "RF_READER_NAME";
	public static final String RF_READER_VERSION           		= "RF_READER_VERSION";
	public static final String RF_READER_SERIAL_NUM        		= "RF_READER_SERIAL_NUM";
	public static final String IS_IC_READER_INTEGRITY      		= "IS_IC_READER_INTEGRITY";
	public static final String IC_READER_AVAILABLE_METHOD      	= "IC_READER_AVAILABLE_METHOD";
	public static final String IS_RF_READER_INTEGRITY      		= "IS_RF_READER_INTEGRITY";
	public static final String RF_READER_AUTH_INFO         		= "RF_READER_AUTH_INFO";
	public static final String	SIGNPAD_MODEL_NAME					= "SIGNPAD_MODEL_NAME";
	public static final String SIGNPAD_VERSION_INFO				= "SIGNPAD_VERSION_INFO";
	public static final String NO_CVM                              = "NO_CVM";
	public static final String SIGN_DATA                           = "SIGN_DATA";
	public static final String IS_USE_RF_POSTPAY                   = "IS_USE_RF_POSTPAY";
	public static final String PRINTER_PORT                   		= "PRINTER_PORT";
	public static final String PRINTER_BAUDRATE                   	= "PRINTER_BAUDRATE";
	public static final String BARCODE_TYPE                		= "BARCODE_TYPE";
	public static final String BARCODE_PORT                   		= "BARCODE_PORT";
	public static final String BARCODE_BAUDRATE               		= "BARCODE_BAUDRATE";
	public static final String BARCODE_DIALOG_WIDTH			    = "BARCODE_DIALOG_WIDTH";
	public static final String BARCODE_DIALOG_HEIGHT               = "BARCODE_DIALOG_HEIGHT";
	public static final String BARCODE_DIALOG_BG_COLOR             = "BARCODE_DIALOG_BG_COLOR";
	public static final String BARCODE_DIALOG_FONT_SIZE            = "BARCODE_DIALOG_FONT_SIZE";
	public static final String BARCODE_DIALOG_FONT_COLOR           = "BARCODE_DIALOG_FONT_COLOR";
	
	public static final String PROGRESS_DIALOG_WIDTH			    = "PROGRESS_DIALOG_WIDTH";
	public static final String PROGRESS_DIALOG_HEIGHT              = "PROGRESS_DIALOG_HEIGHT";
	public static final String PROGRESS_DIALOG_BG_COLOR            = "PROGRESS_DIALOG_BG_COLOR";
	public static final String PROGRESS_DIALOG_FONT_SIZE           = "PROGRESS_DIALOG_FONT_SIZE";
	public static final String PROGRESS_DIALOG_FONT_COLOR          = "PROGRESS_DIALOG_FONT_COLOR";
	public static final String PROGRESS_DIALOG_CANCEL_BUTTON_USE   = "PROGRESS_DIALOG_CANCEL_BUTTON_USE";
	public static final String PROGRESS_DIALOG_REMAIN_TIME_USE     = "PROGRESS_DIALOG_REMAIN_TIME_USE";

	// 거래메뉴 초기화 여부 (default : true)
	public static final String IS_TRAN_MENU_USE					= "IS_TRAN_MENU_USE";

	public static final String APK_HASH_DATA						= "APK_HASH_DATA";

	/**
	 * Keys for the RR* entries, which this class keeps as opaque strings plus two int lengths. It
	 * never derives one entry from another.
	 */
	public static final String RRT									= "RRT";
	public static final String RRQ									= "RRQ";
	public static final String RRQ_LEN								= "RRQ_LEN";
	public static final String RRS									= "RRS";
	public static final String RRS_LEN								= "RRS_LEN";
	public static final String RRA									= "RRA";
	public static final String RRTUN								= "RRTUN";

	/* 공통부 */
	private String SURTAX_YESNO				= "surtax";
	/**
	 * Unlike the public constants above, these keys are private, non-static instance fields in
	 * lower case. Other classes cannot name them and must go through the surtax and service
	 * accessors below. Each instance holds its own copy of the same strings.
	 */
	private String SURTAX_RATE				= "surtaxRate";
	private String SURTAX_INCLUSTION		= "inclusion";

	private String SERVICE_YESNO			= "service";
	private String SERVICE_WRITE			= "serviceWrite";
	private String SERVICE_RATE				= "serviceRate";
	private String SERVICE_INCLUSTION		= "serviceInclusion";

	/**
	 * Barcode dialog defaults are kept as strings: sizes as decimal digits and colours in #RRGGBB
	 * form. The getters hand them back unparsed, so turning them into numbers or colours is up to
	 * the caller.
	 */
	public static final String DEFAULT_VALUE_BARCODE_DIALOG_WIDTH 		= "400";
	public static final String DEFAULT_VALUE_BARCODE_DIALOG_HEIGHT       = "600";
	public static final String DEFAULT_VALUE_BARCODE_DIALOG_BG_COLOR    = "#FFFFFF";
	public static final String DEFAULT_VALUE_BARCODE_DIALOG_FONT_SIZE   = "18";
	public static final String DEFAULT_VALUE_BARCODE_DIALOG_FONT_COLOR  = "#000000";

	/**
	 * Progress dialog defaults follow the same string format as the barcode ones. The height
	 * default here is 300, against 600 for the barcode dialog.
	 */
	public static final String DEFAULT_VALUE_PROGRESS_DIALOG_WIDTH 			 = "400";
	public static final String DEFAULT_VALUE_PROGRESS_DIALOG_HEIGHT             = "300";
	public static final String DEFAULT_VALUE_PROGRESS_DIALOG_BG_COLOR           = "#FFFFFF";
	public static final String DEFAULT_VALUE_PROGRESS_DIALOG_FONT_SIZE          = "20";
	public static final String DEFAULT_VALUE_PROGRESS_DIALOG_FONT_COLOR         = "#000000";
	/**
	 * These two defaults are public and not final. Assigning them at runtime changes what the
	 * matching getters return for a key that has never been saved. A value that was already saved
	 * is not affected.
	 */
	public static boolean      DEFAULT_VALUE_PROGRESS_DIALOG_CANCEL_BUTTON_USE  = false;
	public static boolean      DEFAULT_VALUE_PROGRESS_DIALOG_REMAIN_TIME_USE    = false;
    
    /**
     * Each construction reassigns the shared static handle. Because the name and mode are always
     * the same, every instance ends up pointing at the same file. A later construction does not
     * reset values that were already saved.
     */
    public SettingPreference(Context context){
		// Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app's user id.
		SettingPreference.settingPreference = context.getSharedPreferences(SHARED_PREF_NAME, 0);
	}

	// 테스트 단말기 일련번호
    public String getTEST_TERM_ID(){
        // The default comes back only while the key is absent. It is not written to the file, so a
        // later read with no set in between returns it again.
        return settingPreference.getString(SettingPreference.TEST_TERM_ID, "PCR0000001");
    }

    public void setTEST_TERM_ID(String value){
    	SharedPreferences.Editor editor = settingPreference.edit();
    	editor.putString(SettingPreference.TEST_TERM_ID, value);
        // commit() writes to disk before returning, so it blocks the calling thread. Each setter
        // commits one key on its own; setting ten values in a row means ten separate writes.
        editor.commit();
    }

    // 사업자번호
    public String getTEST_BIZ_NUM(){
    	return settingPreference.getString(SettingPreference.TEST_BIZ_NUM, "1138610017");
    }

    public void setTEST_BIZ_NUM(String value){
    	SharedPreferences.Editor editor = settingPreference.edit();
    	editor.putString(SettingPreference.TEST_BIZ_NUM, value);
        editor.commit();
    }

    // getter setter - 접속서버 설정
    public int getVCAT_SERVER_TYPE(){
        // The int default 0 is used until setVCAT_SERVER_TYPE is called. This class places no
        // range check on the stored int.
        return settingPreference.getInt(SettingPreference.VCAT_SERVER_TYPE, 0); // 기본값 0
    }
	public void setVCAT_SERVER_TYPE(int value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putInt(SettingPreference.VCAT_SERVER_TYPE, value);
		editor.commit();
	}
    /**
     * LOG USE 값이 true 일시 LOG를 저장하고, false 일시 저장하지 않는다.
     */
    public boolean getLOG_USE(){
        // Defaults to true, so a fresh install logs until something stores false.
        return settingPreference.getBoolean(SettingPreference.LOG_USE, true); // 기본값 true
    }
	public void setLOG_USE(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SettingPreference.LOG_USE, value);
		editor.commit();
	}

    public boolean getAUTO_KEYDOWNLOAD_USE(){
        return settingPreference.getBoolean(SettingPreference.AUTO_KEYDOWNLOAD_USE, false); // 기본값 false
    }
    public void setAUTO_KEYDOWNLOAD_USE(boolean value){
        SharedPreferences.Editor editor = settingPreference.edit();
        editor.putBoolean(SettingPreference.AUTO_KEYDOWNLOAD_USE, value);
        editor.commit();
    }

    /**
     * LOG 경로는 Preference가 아닌 ini 파일의 CONFIG 섹션에서 읽는다.
     */
    public String getLOG_PATH(){
        // Reads the CONFIG section's LOG_PATH entry through SpcnIni on every call, with no
        // preference fallback. Whatever SpcnIni.read returns for a missing entry is passed
        // straight to the caller.
        return SpcnIni.read("CONFIG", "LOG_PATH");
    }

    public void setLOG_PATH(String value){
    	SharedPreferences.Editor editor = settingPreference.edit();
    	editor.putString(SettingPreference.LOG_PATH, value);
        editor.commit();
    }

    // getter setter - VAN SERVER IP
    public String getVCAT_IP(){
    	// Empty until configured. A caller that builds a connection from this must handle the
    	// empty string itself.
    	return settingPreference.getString(SettingPreference.VCAT_IP, "");
    }
	public void setVCAT_IP(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.VCAT_IP, value);
		editor.commit();
	}

    // getter setter - VAN SERVER PORT
    public String getVCAT_PORT(){
    	// The port is stored and returned as a string, with "19011" until something else is set.
    	// Converting it to a number is left to the caller.
    	return settingPreference.getString(SettingPreference.VCAT_PORT, "19011");
    }
	public void setVCAT_PORT(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.VCAT_PORT, value);
		editor.commit();
	}

    // 서버를 구동중인지 저장중인 값 (서버구동중이면 true 아니면 false)
    public boolean getIsRunServer(){
        // Because the flag is persisted, it survives a process restart. If the process ends while
        // the flag is true, the flag stays true until setIsRunServer(false) is called.
        return settingPreference.getBoolean(SettingPreference.IS_RUN_SERVER, false);
    }
	public void setIsRunServer(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SettingPreference.IS_RUN_SERVER, value);
		editor.commit();
	}

    // 사용자 카드장치명
    public String getIC_READER_NAME(){
        // The reader name, version, serial and auth info getters all default to the empty string.
        // An empty result therefore means the value was never saved, or an empty value was saved.
        return settingPreference.getString(SettingPreference.IC_READER_NAME, "");
    }
	public void setIC_READER_NAME(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.IC_READER_NAME, value);
		editor.commit();
	}

    // 사용자 카드장치 Version
    public String getIC_READER_VERSION(){
        return settingPreference.getString(SettingPreference.IC_READER_VERSION, "");
    }
	public void setIC_READER_VERSION(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.IC_READER_VERSION, value);
		editor.commit();
	}

    // 사용자 카드장치 Serial Number
    public String getIC_READER_SERIAL_NUM(){
        return settingPreference.getString(SettingPreference.IC_READER_SERIAL_NUM, "");
    }
	public void setIC_READER_SERIAL_NUM(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.IC_READER_SERIAL_NUM, value);
		editor.commit();
	}

    // 사용자 카드장치 인증 정보
    public String getIC_READER_AUTH_INFO(){
        return settingPreference.getString(SettingPreference.IC_READER_AUTH_INFO, "");
    }
	public void setIC_READER_AUTH_INFO(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.IC_READER_AUTH_INFO, value);
		editor.commit();
	}
	
	// 터미널의 카드 리더기가 일체형 리더기인지 여부
    public boolean getIS_INTEGRAL_TYPE(){
        // Defaults to false until some code records an integrated reader.
        return settingPreference.getBoolean(SettingPreference.IS_INTEGRAL_TYPE, false); // 기본값 false
    }
	public void setIS_INTEGRAL_TYPE(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SettingPreference.IS_INTEGRAL_TYPE, value);
		editor.commit();
	}
	
    // 사용자 RF 장치명
    public String getRF_READER_NAME(){
        return settingPreference.getString(SettingPreference.RF_READER_NAME, "");
    }
	public void setRF_READER_NAME(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.RF_READER_NAME, value);
		editor.commit();
	}

    // 사용자 RF 장치 Version
    public String getRF_READER_VERSION(){
        return settingPreference.getString(SettingPreference.RF_READER_VERSION, "");
    }
	public void setRF_READER_VERSION(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.RF_READER_VERSION, value);
		editor.commit();
	}

    // 사용자 RF 장치 Serial Number
    public String getRF_READER_SERIAL_NUM(){
        return settingPreference.getString(SettingPreference.RF_READER_SERIAL_NUM, "");
    }
	public void setRF_READER_SERIAL_NUM(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.RF_READER_SERIAL_NUM, value);
		editor.commit();
	}
	
	// IC 리더기 무결성 여부
    public boolean getIS_IC_READER_INTEGRITY(){
        // The integrity flag starts false, so a reader counts as unchecked until a true value is
        // stored.
        return settingPreference.getBoolean(SettingPreference.IS_IC_READER_INTEGRITY, false);
    }
	public void setIS_IC_READER_INTEGRITY(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SettingPreference.IS_IC_READER_INTEGRITY, value);
		editor.commit();
	}

	// IC 리더기 사용 가능 방법 (빈 값이면 "0"으로 저장)
    public String getIC_READER_AVAILABLE_METHOD(){
		// The "0" default matches what the setter below stores for an empty input. A never-saved
		// key and an empty saved value therefore read back the same.
		return settingPreference.getString(SettingPreference.IC_READER_AVAILABLE_METHOD, "0");
	}
	public void setIC_READER_AVAILABLE_METHOD(String value) {
		SharedPreferences.Editor editor = settingPreference.edit();
		// An empty input is replaced by "0". For example, "" is saved as "0", while "2" is saved
		// as "2". A null value makes length() throw NullPointerException before anything is put,
		// and the Editor is dropped without a commit.
		if(value.length() != 0)
		    editor.putString(SettingPreference.IC_READER_AVAILABLE_METHOD, value);
		else
            editor.putString(SettingPreference.IC_READER_AVAILABLE_METHOD, "0");
		editor.commit();
	}


	// RF 리더기 무결성 여부
    public boolean getIS_RF_READER_INTEGRITY(){
        return settingPreference.getBoolean(SettingPreference.IS_RF_READER_INTEGRITY, false);
    }
	public void setIS_RF_READER_INTEGRITY(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SettingPreference.IS_RF_READER_INTEGRITY, value);
		editor.commit();
	}
	
    // 사용자 RF 장치 인증 정보
    public String getRF_READER_AUTH_INFO(){
        return settingPreference.getString(SettingPreference.RF_READER_AUTH_INFO, "");
    }
	public void setRF_READER_AUTH_INFO(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.RF_READER_AUTH_INFO, value);
		editor.commit();
	}

	// 서명패드 장치명
	public String getSIGNPAD_MODEL_NAME(){
		return settingPreference.getString(SettingPreference.SIGNPAD_MODEL_NAME, "");
	}
	public void setSIGNPAD_MODEL_NAME(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.SIGNPAD_MODEL_NAME, value);
		editor.commit();
	}

	public String getSIGNPAD_VERSION_INFO(){
		return settingPreference.getString(SettingPreference.SIGNPAD_VERSION_INFO, "");
	}
	public void setSIGNPAD_VERSION_INFO(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.SIGNPAD_VERSION_INFO, value);
		editor.commit();
	}
	
	public int getNoCvm(){
		// Returns 5 while nothing has been saved. The value is a plain int that this class neither
		// checks nor interprets.
		return settingPreference.getInt(SettingPreference.NO_CVM, 5);
	}
	public void setNoCvm(int value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putInt(SettingPreference.NO_CVM, value);
		editor.commit();
	}
	
    public String getSIGN_DATA(){
        // Kept as one string with an empty default. Any encoding of the data is decided by whoever
        // calls the setter.
        return settingPreference.getString(SettingPreference.SIGN_DATA, "");
    }
	public void setSIGN_DATA(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.SIGN_DATA, value);
		editor.commit();
	}
	
    // 무선 후불 사용 유무
    public boolean getIS_USE_RF_POSTPAY(){
        // Defaults to false, so the feature stays off until explicitly enabled.
        return settingPreference.getBoolean(SettingPreference.IS_USE_RF_POSTPAY, false);
    }
	public void setIS_USE_RF_POSTPAY(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SettingPreference.IS_USE_RF_POSTPAY, value);
		editor.commit();
	}
	
	/* 바코드리더기 */
	// 바코드리더기 종류
    public int getBARCODE_TYPE(){
        // Defaults to 0 until a type is stored. The int is passed through without validation.
        return settingPreference.getInt(SettingPreference.BARCODE_TYPE, 0); // 기본값 0
    }

	public void setBARCODE_TYPE(int value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putInt(SettingPreference.BARCODE_TYPE, value);
		editor.commit();
	}

    // BARCODE PORT
    public String getBARCODE_PORT(){
    	// The barcode port and baud rate are both strings with an empty default. An empty result
    	// means they were never configured, and parsing the baud rate is the caller's job.
    	return settingPreference.getString(SettingPreference.BARCODE_PORT, "");
    }
	public void setBARCODE_PORT(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.BARCODE_PORT, value);
		editor.commit();
	}

    // BARCODE BAUDRATE
    public String getBARCODE_BAUDRATE(){
    	return settingPreference.getString(SettingPreference.BARCODE_BAUDRATE, "");
    }
	public void setBARCODE_BAUDRATE(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.BARCODE_BAUDRATE, value);
		editor.commit();
	}

    public String getBARCODE_DIALOG_WIDTH(){
        // Falls back to the class's default constants, so editing those constants changes the
        // result only on devices where the key was never saved.
        return settingPreference.getString(SettingPreference.BARCODE_DIALOG_WIDTH, DEFAULT_VALUE_BARCODE_DIALOG_WIDTH);
    }
    public void setBARCODE_DIALOG_WIDTH(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.BARCODE_DIALOG_WIDTH, value);
		editor.commit();
	}

    public String getBARCODE_DIALOG_HEIGHT(){
        return settingPreference.getString(SettingPreference.BARCODE_DIALOG_HEIGHT, DEFAULT_VALUE_BARCODE_DIALOG_HEIGHT);
    }
    public void setBARCODE_DIALOG_HEIGHT(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.BARCODE_DIALOG_HEIGHT, value);
		editor.commit();
	}

    public String getBARCODE_DIALOG_BG_COLOR(){
        return settingPreference.getString(SettingPreference.BARCODE_DIALOG_BG_COLOR, DEFAULT_VALUE_BARCODE_DIALOG_BG_COLOR);
    }
    public void setBARCODE_DIALOG_BG_COLOR(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.BARCODE_DIALOG_BG_COLOR, value);
		editor.commit();
	}

    public String getBARCODE_DIALOG_FONT_SIZE(){
        return settingPreference.getString(SettingPreference.BARCODE_DIALOG_FONT_SIZE, DEFAULT_VALUE_BARCODE_DIALOG_FONT_SIZE);
    }
    public void setBARCODE_DIALOG_FONT_SIZE(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.BARCODE_DIALOG_FONT_SIZE, value);
		editor.commit();
	}

    public String getBARCODE_DIALOG_FONT_COLOR(){
        return settingPreference.getString(SettingPreference.BARCODE_DIALOG_FONT_COLOR, DEFAULT_VALUE_BARCODE_DIALOG_FONT_COLOR);
    }
    public void setBARCODE_DIALOG_FONT_COLOR(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.BARCODE_DIALOG_FONT_COLOR, value);
		editor.commit();
	}

	/* ProgressDialog */
    public String getPROGRESS_DIALOG_WIDTH(){
        // The progress dialog getters work the same way as the barcode dialog ones. Each returns
        // its stored string, or the matching DEFAULT_VALUE_ constant when nothing is stored.
        return settingPreference.getString(SettingPreference.PROGRESS_DIALOG_WIDTH, DEFAULT_VALUE_PROGRESS_DIALOG_WIDTH);
    }
    public void setPROGRESS_DIALOG_WIDTH(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.PROGRESS_DIALOG_WIDTH, value);
		editor.commit();
	}

    public String getPROGRESS_DIALOG_HEIGHT(){
        return settingPreference.getString(SettingPreference.PROGRESS_DIALOG_HEIGHT, DEFAULT_VALUE_PROGRESS_DIALOG_HEIGHT);
    }
    public void setPROGRESS_DIALOG_HEIGHT(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.PROGRESS_DIALOG_HEIGHT, value);
		editor.commit();
	}

    public String getPROGRESS_DIALOG_BG_COLOR(){
        return settingPreference.getString(SettingPreference.PROGRESS_DIALOG_BG_COLOR, DEFAULT_VALUE_PROGRESS_DIALOG_BG_COLOR);
    }
    public void setPROGRESS_DIALOG_BG_COLOR(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.PROGRESS_DIALOG_BG_COLOR, value);
		editor.commit();
	}

    public String getPROGRESS_DIALOG_FONT_SIZE(){
        return settingPreference.getString(SettingPreference.PROGRESS_DIALOG_FONT_SIZE, DEFAULT_VALUE_PROGRESS_DIALOG_FONT_SIZE);
    }
    public void setPROGRESS_DIALOG_FONT_SIZE(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.PROGRESS_DIALOG_FONT_SIZE, value);
		editor.commit();
	}

    public String getPROGRESS_DIALOG_FONT_COLOR(){
        return settingPreference.getString(SettingPreference.PROGRESS_DIALOG_FONT_COLOR, DEFAULT_VALUE_PROGRESS_DIALOG_FONT_COLOR);
    }
    public void setPROGRESS_DIALOG_FONT_COLOR(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.PROGRESS_DIALOG_FONT_COLOR, value);
		editor.commit();
	}

    public Boolean getPROGRESS_DIALOG_CANCEL_BUTTON_USE(){
        // Returns a boxed Boolean created by autoboxing the primitive from getBoolean. It is never
        // null here, but comparing two results with == compares objects, not values.
        return settingPreference.getBoolean(SettingPreference.PROGRESS_DIALOG_CANCEL_BUTTON_USE, DEFAULT_VALUE_PROGRESS_DIALOG_CANCEL_BUTTON_USE);
    }
    public void setPROGRESS_DIALOG_CANCEL_BUTTON_USE(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SettingPreference.PROGRESS_DIALOG_CANCEL_BUTTON_USE, value);
		editor.commit();
	}

    public Boolean getPROGRESS_DIALOG_REMAIN_TIME_USE(){
        return settingPreference.getBoolean(SettingPreference.PROGRESS_DIALOG_REMAIN_TIME_USE, DEFAULT_VALUE_PROGRESS_DIALOG_REMAIN_TIME_USE);
    }
    public void setPROGRESS_DIALOG_REMAIN_TIME_USE(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SettingPreference.PROGRESS_DIALOG_REMAIN_TIME_USE, value);
		editor.commit();
	}

	// 거래메뉴 초기화 여부 (default : true)
    public boolean getIS_TRAN_MENU_USE(){
        // Defaults to true, so the transaction menu setting is on until false is stored.
        return settingPreference.getBoolean(SettingPreference.IS_TRAN_MENU_USE, true); // 기본값 true
    }
	public void setIS_TRAN_MENU_USE(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SettingPreference.IS_TRAN_MENU_USE, value);
		editor.commit();
	}

	/* 공통부 */
	public boolean getSURTAX_YESNO(){
		// Uses the private instance key "surtax" rather than a public constant, and defaults to
		// true.
		return settingPreference.getBoolean(SURTAX_YESNO, true);
	}
	public void setSURTAX_YESNO(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SURTAX_YESNO, value);
		editor.commit();
	}

	/**
	 * The rate is an int, 10 when never set. The setter stores any int as given, including
	 * negatives, without scaling or bounds.
	 */
	public int getSURTAX_RATE(){ return settingPreference.getInt(SURTAX_RATE, 10); }
	public void setSURTAX_RATE(int value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putInt(SURTAX_RATE, value);
		editor.commit();
	}

	public boolean getSURTAX_INCLUSTION(){
		// Defaults to true, while the service flags below default to false. A fresh install starts
		// with surtax on and included, and service charge off.
		return settingPreference.getBoolean(SURTAX_INCLUSTION, true);
	}
	public void setSURTAX_INCLUSTION(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SURTAX_INCLUSTION, value);
		editor.commit();
	}

	public boolean getSERVICE_YESNO(){
		// The service enable flag and the write flag are two separate booleans. Neither setter
		// changes the other.
		return settingPreference.getBoolean(SERVICE_YESNO, false);
	}
	public void setSERVICE_YESNO(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SERVICE_YESNO, value);
		editor.commit();
	}

	public boolean getSERVICE_WRITE(){
		return settingPreference.getBoolean(SERVICE_WRITE, false);
	}
	public void setSERVICE_WRITE(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SERVICE_WRITE, value);
		editor.commit();
	}

	/**
	 * Like the surtax rate, this is an int with a default of 10 and no range check in the setter.
	 */
	public int getSERVICE_RATE(){ return settingPreference.getInt(SERVICE_RATE, 10); }
	public void setSERVICE_RATE(int value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putInt(SERVICE_RATE, value);
		editor.commit();
	}

	public boolean getSERVICE_INCLUSTION(){
		// Defaults to true, the same as the surtax inclusion flag.
		return settingPreference.getBoolean(SERVICE_INCLUSTION, true);
	}
	public void setSERVICE_INCLUSTION(boolean value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putBoolean(SERVICE_INCLUSTION, value);
		editor.commit();
	}

	public String getAPK_HASH_DATA(){
		// The hash is kept as an opaque string with an empty default. This class does not compute
		// or compare it.
		return settingPreference.getString(SettingPreference.APK_HASH_DATA, "");
	}
	public void setAPK_HASH_DATA(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.APK_HASH_DATA, value);
		editor.commit();
	}

	public String getRRT(){
		// Each RR* string getter returns the empty string until its setter has run once.
		return settingPreference.getString(SettingPreference.RRT, "");
	}
	public void setRRT(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.RRT, value);
		editor.commit();
	}

	public String getRRQ(){
		return settingPreference.getString(SettingPreference.RRQ, "");
	}
	public void setRRQ(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.RRQ, value);
		editor.commit();
	}

	public int getRRQ_LEN(){
		// The stored length is independent of the RRQ string. setRRQ does not update it, so the
		// caller must keep the two in step by calling both setters.
		return settingPreference.getInt(SettingPreference.RRQ_LEN, 0);
	}

	public void setRRQ_LEN(int value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putInt(SettingPreference.RRQ_LEN, value);
		editor.commit();
	}

	public String getRRS(){
		return settingPreference.getString(SettingPreference.RRS, "");
	}
	public void setRRS(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.RRS, value);
		editor.commit();
	}

	public int getRRS_LEN(){
		// As with RRQ_LEN, this int is separate from the RRS string and reads 0 until setRRS_LEN
		// is called.
		return settingPreference.getInt(SettingPreference.RRS_LEN, 0);
	}

	public void setRRS_LEN(int value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putInt(SettingPreference.RRS_LEN, value);
		editor.commit();
	}

	public String getRRA(){
		return settingPreference.getString(SettingPreference.RRA, "");
	}
	public void setRRA(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.RRA, value);
		editor.commit();
	}

	/**
	 * The last key follows the same pattern: a string with an empty default, committed by its own
	 * setter.
	 */
	public String getRRTUN(){
		return settingPreference.getString(SettingPreference.RRTUN, "");
	}
	public void setRRTUN(String value){
		SharedPreferences.Editor editor = settingPreference.edit();
		editor.putString(SettingPreference.RRTUN, value);
		editor.commit();
	}

}
