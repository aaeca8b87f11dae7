package com.bravefen.o2vcat.spcnvirtual.managechain;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 거래를 요청한 화면(요청자)을 키로 기억해 둔다. 하위 거래 화면이 끝날 때 요청자가 아직 살아 있는지
 * 확인하고, 없으면 SpcnVirtualBaseActivity 가 결과를 SpcnVirtualMainActivity 를 새로 띄워 전달한다.
 * 약한 참조만 들고 있으므로 화면이 메모리에서 해제되는 것을 막지 않는다.
 */
public class ActivityRefManager {
    private static final Map<String, WeakReference<Activity>> mRefMap = new HashMap<>();

    /**
     * Remembers activity and returns its key, the activity's identity hash as a string.
     */
    public static synchronized String register(Activity activity) {
        String key = String.valueOf(System.identityHashCode(activity));
        mRefMap.put(key, new WeakReference<>(activity));
        return key;
    }

    /**
     * True while the activity under key is still held, not finishing and not destroyed.
     */
    public static synchronized boolean isAlive(String key) {
        WeakReference<Activity> ref = mRefMap.get(key);
        if (ref == null) return false;

        Activity activity = ref.get();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static synchronized void remove(String key) {
        mRefMap.remove(key);
    }
}
