/*
 * Checks a server for a newer build of this app, gets its APK into a `tms` folder under the cache
 * directory, and posts a notification that opens `IntroActivity` once a usable file is ready.
 * `runTmsDownload` sets the static `running` flag and starts the service. `onCreate` prunes stale
 * cached files and sets up both notification builders. `onStartCommand` runs the version check,
 * and its callback either reuses a cached APK or hands off to `excuteDownload`. That path runs a
 * `TmsDownloadRunnable` on its own thread, which reports back through `onProgressUpdate` and
 * `onTaskComplete`. `onTaskComplete` re-verifies the file, stops the service and clears `running`.
 */
package com.bravefen.o2vcat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.bravefen.o2vcat.classes.tms.TmsDownloadListener;
import com.bravefen.o2vcat.classes.tms.TmsDownloadRunnable;
import com.bravefen.o2vcat.classes.tms.TmsVersionCheck;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class TmsService extends Service implements TmsDownloadListener {
    private static final String TAG = "TMSJobIntentService";
    /**
     * One id is shared by the progress and completion notifications, so posting the completion
     * notification replaces the progress one instead of adding a second entry.
     */
    private static final int NOTIFICATION_ID = TmsService.class.getSimpleName().hashCode();
    private static final String PROGRESS_CHANNEL_ID = "download_progress_channel";
    private static final String COMPLETE_CHANNEL_ID = "download_complete_channel";

    /**
     * Set in `onCreate` to the cache directory plus `/tms`; APKs are stored here as
     * `<version>.apk`.
     */
    private String tmsFilePath;

    private NotificationManager notificationManager;

    /**
     * Static so that `runTmsDownload` and `getRunning` see it without an instance; it is set
     * before the service starts and cleared in `onTaskComplete`.
     */
    private static boolean running = false;
    /**
     * Last whole percentage shown, kept so that `updateNotification` can skip repeats and
     * `getProgress` can report it.
     */
    private static int progress = 0;


    private NotificationCompat.Builder progressBuilder;
    private NotificationCompat.Builder completeBuilder;
    private String downloadedFileName;
    private Thread thread;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate:");
        tmsFilePath = getCacheDir().toString()+"/tms";
        File tmsDir = new File(tmsFilePath);
        if (!tmsDir.exists()) {
            tmsDir.mkdirs();
        }
        // Remove cached APKs that are not newer than the installed version
        Arrays.stream(tmsDir.listFiles()).forEach(file -> {
            try {
                // The first four characters of a name are read as a version code, e.g. `1005.apk`
                // gives 1005, which is deleted when the installed code is 1005 or higher; a name
                // shorter than four characters throws and falls into the empty catch, so it is
                // kept.
                int currentVersion = Integer.parseInt(file.getName().substring(0, 4));
                if (BuildConfig.VERSION_CODE >= currentVersion) {
                    file.delete();
                }
            } catch (NumberFormatException e) {
                file.delete();
            } catch (Exception e) {
            }
        });
        // Must be set before `buildNotification` runs, because on Android O and later that method
        // registers channels through this manager.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        progressBuilder = buildNotification(PROGRESS_CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);
        completeBuilder = buildNotification(COMPLETE_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: onStartCommand");

            new TmsVersionCheck(GlobalVariable.TMS_SERVER_IP(), GlobalVariable.TMS_SERVER_PORT(), GlobalVariable.TMS_SERIAL_NUMBER, GlobalVariable.TMS_TERM_ID, BuildConfig.TMS_PRODUCT_CODE, resultReceived -> {
                Log.i(TAG, "onStartCommand: tmsVersionCheck resultReceived");
                // A null result means the version check failed. That path ends through
                // onTaskComplete(-1), which clears partial files from the cache directory.
                if (resultReceived == null) {
                    onTaskComplete(-1);
                    return;
                }
                // Picks the first entry in server order whose name contains the program type and
                // whose version parses above the installed version code, e.g. with installed 1005,
                // entries 1004 and 1006 leave only 1006.
                Pair<String, String> filteredVersion = Arrays.stream(resultReceived).peek(pair -> CommonUtil.PrintLogcat("All Versions = %s , %s", pair.first, pair.second)).filter(pair -> pair.first.contains(BuildConfig.TMS_PROGRAM_TYPE) && Integer.parseInt(pair.second) > BuildConfig.VERSION_CODE).peek(pair -> CommonUtil.PrintLogcat("filtered Versions = %s , %s", pair.first, pair.second)).findFirst().orElse(null);
                if (filteredVersion == null) {
                    onTaskComplete(-1);
                    return;
                }
                // For version `1006`, this gives `<cache>/tms/1006.apk`, the same naming that the
                // cache pruning in `onCreate` reads back.
                downloadedFileName = tmsFilePath+"/"+filteredVersion.second + ".apk";
                // A cached file that exists, parses as an APK and carries this app's signing key
                // is reused without any network download.
                if (CommonUtil.isExistFile(downloadedFileName) && CommonUtil.isValidApk(downloadedFileName) && isSignedBySameKey(downloadedFileName)) {
                    onTaskComplete(1);
                    return;
                }
                excuteDownload(filteredVersion.second, downloadedFileName);
            }).execute();
            Log.i(TAG, "onStartCommand: tmsVersionCheck excute");
        return START_NOT_STICKY;  // 서비스가 종료되면 재시작하지 않음
    }

    private void excuteDownload(String version, String downloadedFileName) {
        CommonUtil.PrintLogcat("excuteDownload");
        // The progress notification is made foreground before the worker thread starts, so it is
        // visible from the first progress update.
        startForeground(NOTIFICATION_ID, progressBuilder.build());
        TmsDownloadRunnable r = new TmsDownloadRunnable(GlobalVariable.TMS_SERVER_IP(), GlobalVariable.TMS_SERVER_PORT(), GlobalVariable.TMS_SERIAL_NUMBER, GlobalVariable.TMS_TERM_ID, BuildConfig.TMS_PRODUCT_CODE, BuildConfig.TMS_PROGRAM_TYPE, String.valueOf(BuildConfig.VERSION_CODE), version, downloadedFileName, this);
        // If an earlier download thread is still alive, the new runnable is dropped and the
        // running download continues.
        if (thread != null && thread.isAlive()) {
            return;
        }
        thread = new Thread(r);
        thread.start();
    }

    /**
     * `GET_SIGNATURES` is deprecated, hence the suppression. Returns true only when the archive's
     * package name is this app's and both signature arrays are non-empty and equal as sets, so
     * order and duplicates do not matter; any exception yields false.
     */
    @SuppressWarnings("deprecation")
    private boolean isSignedBySameKey(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0 || installedSigs.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archiveSigs)).equals(new HashSet<>(Arrays.asList(installedSigs)));
        } catch (Exception e) {
            return false;
        }
    }

    private void updateNotification(int max, int current) {
        // Integer percentage, e.g. max 2000 and current 500 give 25; the notification is re-posted
        // only when this whole number changes, which limits how often `notify` is called.
        int percentage = (current * 100) / max;
        if (progress != percentage) {
            progress = percentage;
            progressBuilder.setProgress(max, current, false);
            notificationManager.notify(NOTIFICATION_ID, progressBuilder.build());
        }
    }

    private PendingIntent makePendingIntent() {
        // The new-task and clear-task flags make tapping the notification restart the app at
        // `IntroActivity` on a fresh task.
        Intent resultIntent = new Intent(this, IntroActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent resultPendingIntent;

        // From Android S on, a `PendingIntent` must declare its mutability, so `FLAG_IMMUTABLE` is
        // used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            resultPendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        return resultPendingIntent;
    }


    private void showCompleteNotification(String title, String content) {
        CommonUtil.PrintLogcat("showCompleteNotification");
        // Drops foreground state and removes the progress notification before the completion
        // notification is posted under the same id.
        stopForeground(true);
        PendingIntent pendingIntent = makePendingIntent();
        completeBuilder.setContentTitle(title).setContentText(content).setContentIntent(pendingIntent).setAutoCancel(true);  // true로 설정
        notificationManager.notify(NOTIFICATION_ID, completeBuilder.build());
    }

    /**
     * The channel id also serves as the user-visible channel name.
     */
    private NotificationCompat.Builder buildNotification(String channelId, int importance) {
        NotificationCompat.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O (API level 26) 이상에서는 NotificationChannel 사용
            NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder = new NotificationCompat.Builder(this, channelId);
        } else {
            // Android O 미만에서는 기존 빌더 사용
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        // 공통 설정
        notificationBuilder.setSmallIcon(R.drawable.baseline_download_24).setPriority(NotificationCompat.PRIORITY_MAX);
        return notificationBuilder;
    }

    @Override
    public void onTaskComplete(int resultCode) {
        Log.i(TAG, "onTaskComplete: "+resultCode);
        // A positive code means success. The file is checked again after download: a file that
        // fails the check is deleted, and any failure clears partial files (complete APKs stay).
        if (resultCode > 0) {
            if (CommonUtil.isExistFile(downloadedFileName) && CommonUtil.isValidApk(downloadedFileName) && isSignedBySameKey(downloadedFileName)) {
                showCompleteNotification("Tms Download Complete", "앱을 업데이트 하시려면 클릭하세요.");
            }else{
                new File(downloadedFileName).delete();
                CommonUtil.cleanUpDir(tmsFilePath, null);
            }
        } else {
            CommonUtil.cleanUpDir(tmsFilePath, null);
        }
        // Every result ends the service, which also takes down a progress notification left by
        // startForeground.
        stopSelf();
        // Cleared only here, so `runTmsDownload` cannot start another run until a result has been
        // handled.
        running = false;
    }

    @Override
    public void onProgressUpdate(int max, int current) {
        CommonUtil.PrintLogcat("download apk [ max = %d, current = %d ]", max, current);
        updateNotification(max, current);
    }

    public static void runTmsDownload(Context context) {
        Intent serviceIntent = new Intent(context, TmsService.class);
        // A second call while a run is active does nothing; otherwise the shown progress is reset
        // to 0 before the service starts.
        if (!running) {
            running = true;
            progress = 0;
            context.startService(serviceIntent);
        }
    }
    public static boolean getRunning() {
        return running;
    }
    public static int getProgress() {
        // Reports 0 whenever no run is active, even if `progress` still holds the last value.
        return running?progress:0;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        super.onDestroy();
    }
}
