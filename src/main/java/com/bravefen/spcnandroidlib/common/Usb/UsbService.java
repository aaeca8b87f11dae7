/*
 * Runs a bound, sticky foreground service that keeps one UsbSerialCom per attached USB device and
 * lets clients open, read, write, clear and close a port by a string key made from the device.
 * onCreate creates the notification channel, registers a receiver for permission, attach and
 * detach broadcasts, gets the UsbManager and fills the map. onStartCommand moves the service into
 * the foreground. Attach and detach broadcasts, device list requests and close all rescan the
 * devices through findSerialPortDevice. Port methods return UsbServiceResult codes as ints, or
 * pass on what UsbSerialCom returns.
 */
package com.bravefen.spcnandroidlib.common.Usb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bravefen.spcnandroidlib.R;
import com.bravefen.spcnandroidlib.common.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbService extends Service {
    public static final String TAG = "UsbService";

    /**
     * setFilter registers three of these: ACTION_USB_PERMISSION, ACTION_USB_ATTACHED and
     * ACTION_USB_DETACHED; the attach and detach values are the platform's UsbManager broadcast
     * actions.
     */
    public static final String ACTION_USB_READY = "com.felhr.connectivityservices.USB_READY";
    public static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
    public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
    public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    public static final int MESSAGE_FROM_SERIAL_PORT = 0;

    /**
     * Used both for the channel and for the foreground notification; startForeground does not
     * accept a notification id of 0.
     */
    private static final String CHANNEL_ID = "UsbServiceChannel";
    private static final int NOTIFICATION_ID = 1001;

    private UsbManager usbManager;
    /**
     * Set to this service in onCreate and handed to each new UsbSerialCom.
     */
    private Context context;
    /**
     * Returned from every onBind so that clients can reach this instance through
     * UsbBinder.getService.
     */
    private IBinder binder = new UsbBinder();

    private final Map<String, UsbSerialCom> usbSerialComMap = new HashMap<>();

    /**
     * Static so that other code can check for a live service without binding; it is true between
     * onCreate and onDestroy.
     */
    public static boolean isServiceCreated = false;

    /**
     * Rescans first, so the list shows the devices attached right now; the key order follows the
     * HashMap and is not fixed.
     */
    public List<String> getDeviceList() {
        findSerialPortDevice();
        List<String> deviceList = new ArrayList<>(usbSerialComMap.keySet());
        return deviceList;
    }

    /**
     * With exactly one port the name is ignored and that port is returned, so any name, even null,
     * works. With several ports it is an exact key lookup, and an empty map or a missing key gives
     * null, which callers turn into NO_DEVICE.
     */
    private UsbSerialCom selectPort(String name){
        if (usbSerialComMap.isEmpty()) {

        }else if (usbSerialComMap.size() == 1) {
            // Return a single element
            return usbSerialComMap.values().iterator().next();
        } else {
            return usbSerialComMap.get(name);
        }
        return null;
    }
    /**
     * For a device name ending in "002" and product "X", the key is "USB[002]X"; only the last
     * three characters of the path are kept.
     */
    private String combineDeviceName(UsbDevice device) {
        return "USB["+device.getDeviceName().substring(device.getDeviceName().length()-3)+"]"+device.getProductName();
    }
    /**
     * A missing port gives false here rather than an error code.
     */
    public Boolean isOpen(String name) {
        Log.i(TAG, String.format("isOpen: name = %s", name));
        UsbSerialCom usbSerialCom = selectPort(name);
        if(usbSerialCom == null) {
            return false;
        }
        return usbSerialCom.isOpen();
    }

    public int open(String name, int baudrate, int databits, int stopbit, int parity)
    {
        Log.i(TAG,String.format("open: name = %s, baudrate = %d, stopBits = %d, parity = %d",name,baudrate,stopbit,parity));
        UsbSerialCom usbSerialCom = selectPort(name);
        if(usbSerialCom == null) {
            return UsbServiceResult.NO_DEVICE.getValue();
        }
        // Any codes other than NO_DEVICE come from UsbSerialCom.open and are passed on unchanged.
        return usbSerialCom.open(baudrate, databits, stopbit, parity);
    }

    public int write(String name, byte[] bytes)
    {
        UsbSerialCom usbSerialCom = selectPort(name);
        if(usbSerialCom == null) {
            return UsbServiceResult.NO_DEVICE.getValue();
        }
        // Checked before delegating, so a closed port gives NOT_OPEN (-1003) instead of a call on
        // a closed connection.
        if(!usbSerialCom.isOpen()) {
            return UsbServiceResult.NOT_OPEN.getValue();
        }
        return usbSerialCom.write(bytes);
    }

    /**
     * timeoutMillis and the offset and count bounds are passed unchanged to UsbSerialCom.read,
     * which sets the result.
     */
    public int read(String name, byte[] bytes, int offset, int count, int timeoutMillis)
    {
        UsbSerialCom usbSerialCom = selectPort(name);
        if(usbSerialCom == null) {
            return UsbServiceResult.NO_DEVICE.getValue();
        }
        if(!usbSerialCom.isOpen()) {
            return UsbServiceResult.NOT_OPEN.getValue();
        }
        return usbSerialCom.read(bytes, offset, count, timeoutMillis);
    }

    public int clear(String name){
        Log.i(TAG,String.format("clear: name = %s",name));
        UsbSerialCom usbSerialCom = selectPort(name);
        if(usbSerialCom == null) {
            return UsbServiceResult.NO_DEVICE.getValue();
        }
        // No open check here: once a port is found the result is always SUCCESS.
        usbSerialCom.clear();
        return UsbServiceResult.SUCCESS.getValue();
    }
    public int close(String name)
    {
        Log.i(TAG,String.format("close: name = %s",name));
        UsbSerialCom usbSerialCom = selectPort(name);
        if(usbSerialCom == null) {
            return UsbServiceResult.NO_DEVICE.getValue();
        }
        usbSerialCom.close();
        // The rescan keeps the closed UsbSerialCom in the map while its device stays attached, so
        // the same object is reused by a later open.
        findSerialPortDevice();
        return UsbServiceResult.SUCCESS.getValue();
    }
    @Override
    public void onCreate() {
        CommonUtil.WriteLog(1, 0,"UsbService onCreate");
        createNotificationChannel();
        this.context = this;
        UsbService.isServiceCreated = true;
        setFilter();
        // Must be set before findSerialPortDevice, which reads the device list from it.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        findSerialPortDevice();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: ");
        // From API 29 the three-argument form declares the connected-device foreground type;
        // START_STICKY asks the system to recreate the service after killing it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(NOTIFICATION_ID, createNotification());
        }

        return START_STICKY;
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("USB 포트감지 사용 중")
                .setSmallIcon(R.drawable.baseline_usb_24)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "O2VCAT UsbService Notification Channel",
                    NotificationManager.IMPORTANCE_MIN
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Each port is closed and the map emptied before the receiver is unregistered. The service
     * then starts itself again, so every destroy is followed by a new onCreate, which registers
     * the receiver once more.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        usbSerialComMap.values().forEach(UsbSerialCom::close);
        usbSerialComMap.clear();

        unregisterReceiver(usbReceiver);
        UsbService.isServiceCreated = false;

        // 서비스를 자동으로 재시작
        Log.d(TAG, "onDestroy: restart");
        CommonUtil.WriteLog(1, 0,"UsbService was destroyed, restart");
        Intent restartServiceIntent = new Intent(this, UsbService.class);
        startService(restartServiceIntent);
    }

    /**
     * Rebuilds the map for every attached device, keeping the existing UsbSerialCom for a device
     * still attached and closing those whose devices dropped out. It runs on every list request,
     * close, attach and detach.
     */
    private void findSerialPortDevice() {

        // 기존 장치 체크
        Map<String, UsbSerialCom> previous = new HashMap<>(usbSerialComMap);
        // Emptied and refilled so that keys of removed devices drop out; previous still holds the
        // old objects for reuse.
        usbSerialComMap.clear();
        // 현재 연결된 장치 체크
        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (Map.Entry<String, UsbDevice> kvp : deviceList.entrySet())
            {
                CommonUtil.WriteLog(1, 0,"GetDeviceList: " + kvp.getValue().getDeviceName());
                UsbDevice usbDevice = kvp.getValue();
                String key = combineDeviceName(usbDevice);
                // Removing the key marks that device as still attached, so whatever remains in
                // previous after the loop belongs to devices that are gone.
                UsbSerialCom existing = previous.remove(key);
                // A new UsbSerialCom is only created here, not opened; open must be called later.
                usbSerialComMap.put(key, existing != null ? existing : new UsbSerialCom (context, usbDevice));
            }
        } else {
            CommonUtil.WriteLog(1, 0,"GetDeviceList: null");
        }
        // Closes the ports of devices that are no longer in the UsbManager list.
        previous.values().forEach(UsbSerialCom::close);
    }

    private void setFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbService.ACTION_USB_PERMISSION);
        filter.addAction(UsbService.ACTION_USB_DETACHED);
        filter.addAction(UsbService.ACTION_USB_ATTACHED);

        // From API 33 a runtime registration passes an export flag; EXPORTED is given here, and
        // older platforms use the overload without a flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        }else {
            registerReceiver(usbReceiver, filter);
        }
    }


    /**
     * The permission action is only logged; attach and detach both trigger a full rescan of the
     * map.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbService.ACTION_USB_PERMISSION.equals(action)) {
                CommonUtil.WriteLog(1, 0,"USB Device Permission Requested");
            } else if (UsbService.ACTION_USB_ATTACHED.equals(action)) {
                CommonUtil.WriteLog(1, 0,"USB Device Attached");
                findSerialPortDevice();
            } else if (UsbService.ACTION_USB_DETACHED.equals(action)) {
                CommonUtil.WriteLog(1, 0,"USB Device Detached");
                findSerialPortDevice();
            }
        }
    };
    /**
     * Meant for clients in the same process, which cast the IBinder from onBind and call
     * getService to reach this instance.
     */
    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }
}
