/*
 * Implements SerialPortInterface as a process-wide singleton that forwards each call to a bound
 * UsbService, keyed by the device name set through setDeviceName. getInstance creates the object
 * from the application context and, on every call, starts and binds the service while no binder
 * has arrived yet. usbService is filled in asynchronously by onServiceConnected, so until then
 * Open, Read_Com_Direct and Write_Com_Direct return -1, IsOpen returns false, and Clear and Close
 * do nothing. Open turns the text settings into numbers through lookup tables with fallbacks, and
 * the timeout it stores is used on every read.
 */
package com.bravefen.spcnandroidlib.common.Usb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.SerialPortInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UsbSerialCls implements SerialPortInterface {
    public static final String TAG = "UsbService";

    private Context mContext = null;
    /**
     * Created on the first getInstance call; later calls reuse it, so the context passed
     * afterwards is ignored.
     */
    private static UsbSerialCls mInstance = null;

    /**
     * Null until setDeviceName is called; it is the key for every service call, so it must be set
     * before Open.
     */
    private String deviceName = null;

    int mInterval = 100;
    /**
     * mTimeout is passed to the service on each read; Open and ResetSerial overwrite both values.
     */
    int mTimeout = 500;

    private UsbSerialCls(Context context) {
        mContext = context.getApplicationContext();
    }

    public static UsbSerialCls getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UsbSerialCls(context);
        }
        mInstance.init();
        return mInstance;
    }

    private UsbService usbService = null;
    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            usbService = ((UsbService.UsbBinder) binder).getService();
            Log.d(TAG, "getBoundUsbService: Usb Service Connected");
            CommonUtil.WriteLog(1, 0, "Usb Service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference makes later calls fall back to -1 or no-op until a new
            // connection arrives.
            usbService = null;
        }
    };

    private void init() {
        if (usbService == null) {
            CommonUtil.WriteLog(1, 0, "Try UsbService Start/Bind");
            startService(usbConnection);
        }
    }

    /**
     * Starts the service only while UsbService reports it is not yet created, using
     * startForegroundService on Android 8.0 and later, then always binds with BIND_AUTO_CREATE so
     * the binder arrives in usbConnection.
     */
    private void startService(ServiceConnection serviceConnection) {
        if (!UsbService.isServiceCreated) {
            Intent startService = new Intent(mContext, UsbService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mContext.startForegroundService(startService);
            } else {
                mContext.startService(startService);
            }
        }
        Intent bindingIntent = new Intent(mContext, UsbService.class);
        mContext.bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Only these rates are accepted by Open; any other number is replaced by 9600.
     */
    private final int[] baudratePool = {
            9600, 19200, 38400, 57600, 115200, 230400
    };

    static boolean contains(final int[] arr, final int key) {
        return Arrays.stream(arr).anyMatch(i -> i == key);
    }

    /**
     * Unknown parity, stop bit or data bit text falls back through getOrDefault in Open to 0, 1
     * and 8 respectively.
     */
    private final HashMap<String, Integer> parityMap = new HashMap<String, Integer>() {{
        put("None", 0);
        put("Even", 2);
        put("Odd", 1);
    }};

    private final HashMap<String, Integer> stopBitsMap = new HashMap<String, Integer>() {{
        put("1 Bit", 1);
        put("1.5 Bit", 3);
        put("2 Bit", 2);
    }};

    private final HashMap<String, Integer> dataBitsMap = new HashMap<String, Integer>() {{
        put("5 Bit", 5);
        put("6 Bit", 6);
        put("7 Bit", 7);
        put("8 Bit", 8);
    }};

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public List<String> getDeviceList() {
        return usbService == null ?  new ArrayList<>() : usbService.getDeviceList();
    }

    @Override
    public boolean IsOpen() {
        if (usbService == null) {
            return false;
        }
        return usbService.isOpen(deviceName);
    }

    @Override
    public int Open(
            String portName,
            String baudrateStr,
            String parity,
            String dataBits,
            String stopBits,
            String flowControl,
            int timeout,
            int interval
    ) {
        mTimeout = timeout;
        mInterval = interval;

        int baudrate;
        try {
            // Example: "115200" parses and is in the pool, so it is kept; "14400" or "abc" shows a
            // toast and continues with 9600 instead of failing.
            baudrate = Integer.parseInt(baudrateStr);
            if (!contains(baudratePool, baudrate))
                throw new NumberFormatException();
        } catch (NumberFormatException ex) {
            Toast.makeText(mContext, "Baudrate Setting Error", Toast.LENGTH_SHORT).show();
            baudrate = 9600;
        }
        // The service check comes after the baud check, so a bad rate can show the toast and still
        // return -1.
        if (usbService == null) {
            return -1;
        }
        // portName and flowControl are not passed on; the device is the one chosen by
        // setDeviceName.
        return usbService.open(this.deviceName, baudrate, dataBitsMap.getOrDefault(dataBits, 8), stopBitsMap.getOrDefault(stopBits, 1), parityMap.getOrDefault(parity, 0));
    }

    @Override
    public int Clear() {
        if (usbService != null) {
            usbService.clear(this.deviceName);
        }
        return 0;
    }

    @Override
    public int ResetSerial(int timeout, int interval) {
        mTimeout = timeout;
        mInterval = interval;
        // The new timeout applies from the next Read_Com_Direct call; 0 is returned whatever
        // happens.
        Clear();
        return 0;
    }

    @Override
    public int Close() {
        if (usbService != null) {
            usbService.close(this.deviceName);
        }
        return 0;
    }

    @Override
    public int Read_Com_Direct(byte[] data, int index, int length) {
        if (usbService == null) {
            return -1;
        }
        return usbService.read(this.deviceName, data, index, length, mTimeout);
    }

    @Override
    public int Write_Com_Direct(byte[] bytes, int pLen) {
        if (usbService == null) {
            return -1;
        }
        // pLen is not passed on, so the whole array is sent.
        return usbService.write(this.deviceName, bytes);
    }
}
