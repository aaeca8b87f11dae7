package com.bravefen.o2vcat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.common.Usb.UsbService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import stubs.device.DeviceHost;

/**
 * Android's part of a run under Robolectric, which does not chain activities: it starts the
 * activity that an activity's last intent names, hands a finished activity's result back, and
 * reads what a screen shows. No more.
 */
public final class AppHost {
    private AppHost() {
    }

    static {
        // Android's own default handler reports a crashed thread; the app's handler hands on to it
        // (without one it ends the process, and with it the test run).
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
    }

    /** Lets the main looper run for the given time, as the clock would. */
    public static void wait(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Creates a service, as Android would on its first start or bind, and serves its binder. */
    public static <T extends Service> T serve(Class<T> cls) {
        Context app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(cls).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
        return service;
    }

    /**
     * A new process of the app, as Android starts one: the USB service served, the library's INI
     * in place, no device job running and no click yet (statics that would carry over from the
     * run before), and the POSBANK COM ports on free loopback ports: COMn = the returned base + n.
     */
    public static int freshStart() throws IOException {
        serve(UsbService.class);
        SpcnIni.create(RuntimeEnvironment.getApplication());
        com.bravefen.spcnandroidlib.common.GlobalVariable.mIsRunIcReader = false;
        com.bravefen.spcnandroidlib.common.GlobalVariable.mIsRunSignPad = false;
        com.bravefen.spcnandroidlib.common.GlobalVariable.mLastClickTime = 0;
        int base = DeviceHost.freeBasePort();
        System.setProperty("posbank.serial.basePort", String.valueOf(base));
        return base;
    }

    /** The device stand-in of that kind on its COM port: IC reader COM1, sign pad COM2, RF reader COM3, printer COM4. */
    public static DeviceHost device(DeviceHost.Kind kind) throws IOException {
        return new DeviceHost(kind, Integer.getInteger("posbank.serial.basePort") + kind.ordinal() + 1).start();
    }

    /** The device stand-in of that kind, set in the library's INI as the port of iniName (e.g. IC_READER). */
    public static DeviceHost connect(DeviceHost.Kind kind, String iniName) throws IOException {
        SpcnIni.write("CONFIG", iniName + "_SERIAL_PORT", "COM" + (kind.ordinal() + 1));
        SpcnIni.write("CONFIG", iniName + "_SERIAL_BAUDRATE", "115200");
        return device(kind);
    }

    /** Starts (create, start, resume) the activity that {@code from} last asked for. */
    public static Activity startNext(Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        ResolveInfo info = from.getPackageManager().resolveActivity(intent, 0);
        try {
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, new Intent(intent)).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result that {@code child} finished with back to {@code parent}. */
    public static void returnResult(Activity parent, Activity child) {
        ShadowActivity shadowChild = shadowOf(child);
        Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(request, shadowChild.getResultCode(), shadowChild.getResultIntent());
    }

    /** Taps a view of {@code from} and starts the activity that the tap asked for. */
    public static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        return startNext(from);
    }

    /** Types value into the edit dialog shown last (dialog.CommonEditDialog) and presses OK. */
    public static void edit(String value) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_value)).setText(value);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    /** The key of the kiosk PIN pad (Kiosk_Pin) that shows label; the pad shuffles its keys. */
    public static View kioskKey(Activity pin, String label) {
        int[] ids = {com.bravefen.spcnandroidlib.R.id.btn_one, com.bravefen.spcnandroidlib.R.id.btn_two,
                com.bravefen.spcnandroidlib.R.id.btn_three, com.bravefen.spcnandroidlib.R.id.btn_four,
                com.bravefen.spcnandroidlib.R.id.btn_five, com.bravefen.spcnandroidlib.R.id.btn_six,
                com.bravefen.spcnandroidlib.R.id.btn_seven, com.bravefen.spcnandroidlib.R.id.btn_eight,
                com.bravefen.spcnandroidlib.R.id.btn_nine, com.bravefen.spcnandroidlib.R.id.btn_ten,
                com.bravefen.spcnandroidlib.R.id.btn_eleven, com.bravefen.spcnandroidlib.R.id.btn_twelve};
        for (int id : ids) {
            if (label.equals(text(pin, id))) {
                return pin.findViewById(id);
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** The text a TextView of the activity shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of every shown TextView (buttons included), in layout order, a line each. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                sb.append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** The text of the dialog shown last, as {@link #screen}; "" when it is no longer showing. */
    public static String dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** Taps item {@code position} of the list in the dialog shown last. */
    public static void pick(int position) {
        android.widget.ListView list = findList(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        list.performItemClick(null, position, position);
    }

    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Runs what other threads (devices, hosts, workers) post to the main looper until {@code done}
     * holds, without moving the clock; fails after 20 s of real time.
     */
    public static void until(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * As {@link #until}, with the clock running: the reader, the pad and the jobs post their next
     * steps 100 to 500 ms later.
     */
    public static void runUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            wait(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        wait(0);
    }

    /** Whether the job's last started activity is a sign screen (the pad's or the kiosk's). */
    public static boolean signStarted(Activity job) {
        Intent next = shadowOf(job).peekNextStartedActivity();
        String name = next == null || next.getComponent() == null ? "" : next.getComponent().getClassName();
        return name.equals(com.bravefen.spcnandroidlib.signpad.SignPad_Sign.class.getName())
                || name.equals(com.bravefen.spcnandroidlib.kiosk.Kiosk_Sign.class.getName());
    }

    /**
     * The sign screen the job started (not for a result): the pad signs by itself, the kiosk
     * screen takes a stroke and accepts it. Android destroys the screen once it finished, and the
     * pad's screen reports from onDestroy. Its start is taken off the job's list, so that
     * {@link #returnResult} hands the job's result to the right caller.
     */
    public static void sign(Activity job) {
        Intent intent = shadowOf(job).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity screen = controller.get();
        if (screen instanceof com.bravefen.spcnandroidlib.kiosk.Kiosk_Sign) {
            View view = screen.findViewById(com.bravefen.spcnandroidlib.R.id.sv_signview);
            long t = android.os.SystemClock.uptimeMillis();
            int w = view.getWidth(), h = view.getHeight();
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.3f, 0));
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.7f, 0));
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, w * 0.8f, h * 0.4f, 0));
        }
        runUntil(screen::isFinishing);
        controller.pause().stop().destroy();
    }
}
