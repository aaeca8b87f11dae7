/*
 * Runs a foreground service that hosts a TCP server on port 19011 in a background thread. onCreate
 * starts ServerThread. onStartCommand stores the start Intent in the static serviceIntent and
 * posts the foreground notification. onDestroy clears serviceIntent, schedules a broadcast to
 * SpcnVirtualAlarmReceiver when the settings ask for it, and closes the server socket so the
 * accept loop ends. ServerThread shares its socket with onDestroy through the volatile
 * mServerSocket. Toasts are posted to the application's main looper so they can be shown from any
 * thread.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bravefen.o2vcat.MainActivity;
import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.CommonUtil;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

public class SpcnVirtualService extends Service {
    final private String TAG = this.getClass().getSimpleName();
    private ServerThread mServerThread;

    /**
     * The channel id and name are used by showNotification. The service id is also the id of the
     * foreground notification.
     */
    public static String SPCN_VCAT_CHANNEL_ID       = "spcn_virtual_service_channel";       // 서비스 채널 ID
    public static String SPCN_VCAT_CHANNEL_NAME     = "SPCN 가상단말기";                      // 서비스 채널값
    public static int SPCN_VCAT_SERVICE_ID          = 19011;                                // 서비스 ID

    /**
     * Non-null only between onStartCommand and onDestroy, and holds the most recent start Intent.
     */
    public static Intent serviceIntent = null;

    private Thread mainThread;
    /**
     * volatile because ServerThread writes it and onDestroy reads it on the main thread. It stays
     * null until the thread has bound the port.
     */
    private volatile ServerSocket mServerSocket;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceIntent = intent;
        showToast(getApplication(), "SPCN 가상단말기 서버 시작");
        showNotification();
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        serviceIntent = null;

        // 서비스 종료시 알람 매니저 등록
        if (GlobalVariable.mSettingPreference.getVCAT_SERVER_TYPE() == 1) {
            if (GlobalVariable.mSettingPreference.getIsRunServer()) {
                setAlarmTimer();
            }
        }

        if (mainThread != null) {
            mainThread.interrupt();
            mainThread = null;
        }
        // Closing the socket ends the server thread's accept, so a recreated service can bind.
        try {
            // If the thread has not yet bound the port, the field is still null and nothing is
            // closed here.
            if (mServerSocket != null) mServerSocket.close();
        } catch (IOException e) {
            com.bravefen.o2vcat.common.CommonUtil.WriteLogException(e);
        }

        showToast(getApplication(), "SPCN 가상단말기 서버 중지");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The listener starts in onCreate, which runs once per service instance, so repeated start
        // requests do not open a second server.
        mServerThread = new ServerThread();
        mServerThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Serves one connection at a time on port 19011: it reads one object, replies, then closes.
     * A failed connection is closed and the next one is served; the loop ends when onDestroy
     * closes the server socket.
     */
    class ServerThread extends Thread {
        public void run() {
            try {
                // If the port is already in use, the constructor throws; the outer catch logs the
                // exception and the thread ends without serving.
                ServerSocket serverSocket = mServerSocket = new ServerSocket(19011);
                CommonUtil.PrintLogcat(TAG, "서버가 실행됨.");

                while (true) {
                    // accept blocks until a client connects. Closing the socket from onDestroy
                    // makes it throw, which leaves the loop through the outer catch.
                    Socket socket = serverSocket.accept();
                    try {
                        // Every class descriptor is rejected. A stream holding a string or null
                        // reads normally, while any serialized object or array fails with
                        // InvalidClassException, which is logged before the socket is closed.
                        ObjectInputStream objInputStream = new ObjectInputStream(socket.getInputStream()) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                throw new InvalidClassException(desc.getName(), "Unsupported class");
                            }

                            @Override
                            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                                throw new InvalidClassException("Unsupported proxy class");
                            }
                        };
                        Object input = objInputStream.readObject();
                        CommonUtil.PrintLogcat(TAG, "input : " + input);

                        ObjectOutputStream objOutputStream = new ObjectOutputStream(socket.getOutputStream());
                        // The reply is the input's text with "from server" appended. For example,
                        // "abc" becomes "abcfrom server", and a null input becomes "nullfrom
                        // server".
                        objOutputStream.writeObject(input + "from server");
                        objOutputStream.flush();

                        CommonUtil.PrintLogcat(TAG, "output 보냄");
                    } catch (Exception e) {
                        com.bravefen.o2vcat.common.CommonUtil.WriteLogException(e);
                    } finally {
                        // Runs after success or failure, so each client socket is released before
                        // the next accept.
                        socket.close();
                    }
                }
            } catch (Exception e) {
                com.bravefen.o2vcat.common.CommonUtil.WriteLogException(e);
            }
        }
    }

    public void showToast(final Application application, final String msg) {
        // A Handler on the main looper makes the toast be created on the UI thread whatever thread
        // calls this method.
        Handler h = new Handler(application.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void setAlarmTimer()
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // One second from now. RTC_WAKEUP counts against wall-clock time and can wake the device.
        c.add(Calendar.SECOND, 1);
        Intent intent = new Intent(this, SpcnVirtualAlarmReceiver.class);
        // Request code 0 with the same Intent yields the same PendingIntent each time, so a later
        // call replaces the earlier pending alarm.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mAM = (AlarmManager) getSystemService(ALARM_SERVICE);
        mAM.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
    }

    /**
     * Posting Notification
     *
     * @param messageText
     */
    private void sendNotification(String messageText) {
        // Uses its own channel, "fcm_default_channel", which is created on Oreo and later just
        // before notifying. Notification id 0 makes each call replace the previous notification.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "fcm_default_channel")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Service test")
                        .setContentText(messageText)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("fcm_default_channel",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0, notificationBuilder.build());
    }

    private void showNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, SPCN_VCAT_CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle("SPCN 가상단말기");
        builder.setContentText("가상단말기 서버 실행 중");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        // The channel only has to exist by the time the notification is posted, so creating it
        // after the builder was given its id is enough.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(SPCN_VCAT_CHANNEL_ID, SPCN_VCAT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = builder.build();
        // Posts the notification under SPCN_VCAT_SERVICE_ID and moves the service to the
        // foreground.
        startForeground(SPCN_VCAT_SERVICE_ID, notification);
    }
}
