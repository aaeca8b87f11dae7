package com.bravefen.o2vcat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;

import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.common.SettingPreference;
import com.bravefen.spcnandroidlib.SpcnLib;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.device.DeviceHost;
import stubs.tms.TmsHost;

/**
 * TMS updates against the TMS host stand-in (stubs.tms.TmsHost), which the INI points at: the app
 * update from SettingGeneralActivity through TmsService to the install offer, and the IC reader's
 * firmware from SettingIcReaderActivity through SignPadUpgradeDialog to the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TmsUpdateTest {

    @Rule
    public TemporaryFolder tmsFiles = new TemporaryFolder();

    private Application app;
    private TmsHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new TmsHost(0, tmsFiles.getRoot());
        host.start();
        AppHost.freshStart();
        SpcnIni.write("CONFIG", "TMS_SERVER_IP", "127.0.0.1");
        SpcnIni.write("CONFIG", "TMS_SERVER_PORT", String.valueOf(host.getPort()));
        GlobalVariable.mSettingPreference = new SettingPreference(app);

        // Android's part: the installed app and the downloaded 1150.apk carry the same signer.
        Signature signer = new Signature(new byte[]{1, 2, 3});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signer};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{signer};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(app.getCacheDir() + "/tms/1150.apk", archive);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void appUpdateDownloadsTheNewerApkThroughTmsServiceAndOffersItsInstall() throws Exception {
        byte[] apk = apk(2500);
        Files.write(new File(tmsFiles.getRoot(), "1VA_VA_1150.apk").toPath(), apk);
        SettingGeneralActivity screen = Robolectric.buildActivity(SettingGeneralActivity.class).setup().get();

        // No file yet: the update button offers the download, which runs in TmsService.
        screen.findViewById(R.id.btn_app_update).performClick();
        AppHost.until(() -> AppHost.dialog().contains("다운로드 합니다"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        AppHost.wait(1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pb_update).getVisibility());
        Robolectric.buildService(TmsService.class, start).create().startCommand(0, 1);
        AppHost.until(() -> !TmsService.getRunning());

        File stored = new File(app.getCacheDir(), "tms/1150.apk");
        assertArrayEquals(apk, Files.readAllBytes(stored.toPath()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Tms Download Complete", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Pressed again, the stored APK is offered to the installer through the FileProvider.
        AppHost.wait(1100);
        screen.findViewById(R.id.btn_app_update).performClick();
        AppHost.until(() -> AppHost.dialog().contains("업데이트 하시겠습니까"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.bravefen.o2vcat.fileprovider/tms/1150.apk", install.getData().toString());
    }

    @Test
    public void badCrcIsAskedAgainAndOnlyANewerApkOfTheAppsSignerIsKept() throws Exception {
        Files.write(new File(tmsFiles.getRoot(), "1VA_VA_1148.apk").toPath(), apk(100));
        Files.write(new File(tmsFiles.getRoot(), "1VA_VA_1100.apk").toPath(), apk(100));
        SettingGeneralActivity screen = Robolectric.buildActivity(SettingGeneralActivity.class).setup().get();

        // The version list comes first with a bad CRC: the app answers NAK and takes the resent one.
        host.corruptNext("P0");
        screen.findViewById(R.id.btn_app_update).performClick();
        AppHost.until(() -> AppHost.dialog().contains("최신 버전 입니다"));
        // TmsService, started anyway, downloads neither the same nor the older version.
        runTmsService();
        assertEquals(0, new File(app.getCacheDir(), "tms").list().length);

        // A block with a bad CRC is asked again; the file is whole.
        byte[] apk = apk(100);
        Files.write(new File(tmsFiles.getRoot(), "1VA_VA_1150.apk").toPath(), apk);
        host.corruptNext("P1");
        runTmsService();
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "tms/1150.apk").toPath()));
        assertEquals(List.of("P0 1VA", "NAK", "P0 1VA", "P0 1VA", "P1 1VA_VA_1150.apk 1/1", "NAK"), host.log());

        // An APK signed by another key is not kept for the install (Android: 1160.apk has another signer).
        Files.write(new File(tmsFiles.getRoot(), "1VA_VA_1160.apk").toPath(), apk(100));
        PackageInfo foreign = new PackageInfo();
        foreign.packageName = app.getPackageName();
        foreign.signatures = new Signature[]{new Signature(new byte[]{9})};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(app.getCacheDir() + "/tms/1160.apk", foreign);
        TmsService service = runTmsService();
        assertFalse(new File(app.getCacheDir(), "tms/1160.apk").exists());
        // The refused download ends the foreground service instead of leaving it running.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void icReaderUpdateDownloadsTheNewerFirmwareAndSendsTheReaderEveryBlock() throws Exception {
        // The reader stand-in on COM1 reports TMS info ICR + RD + 0100; the TMS has 0101.
        SpcnIni.write("CONFIG", "IC_READER_SERIAL_PORT", "COM1");
        SpcnIni.write("CONFIG", "IC_READER_SERIAL_BAUDRATE", "115200");
        GlobalVariable.mSpcnLib = new SpcnLib(app);
        byte[] firmware = new byte[2500];
        new Random(7).nextBytes(firmware);
        Files.write(new File(tmsFiles.getRoot(), "ICR_RD_0101.bin").toPath(), firmware);

        try (DeviceHost reader = AppHost.device(DeviceHost.Kind.IC_READER)) {
            SettingIcReaderActivity screen = Robolectric.buildActivity(SettingIcReaderActivity.class).setup().get();
            screen.findViewById(R.id.btn_icreader_update).performClick();
            AppHost.until(() -> AppHost.dialog().contains("사용 가능한 최신버전이 있습니다"));
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            AppHost.until(() -> AppHost.dialog().contains("업데이트 완료"));

            assertEquals(List.of("P0 ICR", "P1 ICR_RD_0101.bin 1/3", "P1 ICR_RD_0101.bin 2/3", "P1 ICR_RD_0101.bin 3/3"), host.log());
            // Start, the three 1024-byte blocks, end. (temp.bin goes when the sender is collected.)
            assertEquals(List.of("T1", "T2", "AF", "AF", "AF", "AF", "04"), reader.commands());
        }
    }

    /** Starts TmsService as Android does on TmsService.runTmsDownload, and waits for its end. */
    private TmsService runTmsService() {
        TmsService.runTmsDownload(app);
        TmsService service = Robolectric.buildService(TmsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        AppHost.until(() -> !TmsService.getRunning());
        return service;
    }

    /** A zip with an AndroidManifest.xml entry (what CommonUtil.isValidApk checks) and some bytes. */
    private static byte[] apk(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{3, 0, 8, 0});
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] body = new byte[size];
            new Random(size).nextBytes(body);
            zip.write(body);
        }
        return out.toByteArray();
    }
}
