/*
 * Fetches a JSON document over HTTP with OkHttp and turns it into either a VersionInfo or an
 * EnforceVersionInfo. Each check starts its own thread. The result or the error is passed to the
 * callback on that worker thread, not on the caller's thread. Both checks share downloadWithRetry,
 * which makes up to three attempts before giving up.
 */
package com.bravefen.o2vcat.classes.ftp;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class FtpAppUpdateManager{
    public interface VersionCheckCallback {
        void onSuccess(VersionInfo versionInfo);
        void onError(Exception error);
    }

    public interface EnforceVersionCheckCallback {
        void onSuccess(EnforceVersionInfo versionInfo);
        void onError(Exception error);
    }


    // 1. 일반 업데이트 버전 확인
    public void checkVersion(String versionUrl, VersionCheckCallback callback) {
        new Thread(() -> {
            try {
                String jsonIS = downloadWithRetry(versionUrl);
                JSONObject json = new JSONObject(jsonIS);
                VersionInfo versionInfo = VersionInfo.fromJson(json);
                // Because onSuccess is called inside the try block, an exception thrown by the
                // callback itself is passed to its own onError.
                callback.onSuccess(versionInfo);

            } catch (Exception e) {
                // Receives download failures, JSON parse errors and missing-key errors alike.
                callback.onError(e);
            }
        }).start();
    }

    // 2. 강제 업데이트 버전 확인
    public void checkEnforceVersion(String enforceversionUrl, EnforceVersionCheckCallback callback) {
        new Thread(() -> {
            try {
                String jsonIS = downloadWithRetry(enforceversionUrl);

                JSONObject json = new JSONObject(jsonIS);
                EnforceVersionInfo enforceversionInfo = EnforceVersionInfo.fromJson(json);
                callback.onSuccess(enforceversionInfo);

            }catch (Exception e) {
                callback.onError(e);
            }
        }).start();
    }

    /**
     * Returns the body of the first successful response. A non-success status or a missing body
     * counts as one attempt and is retried at once. An IOException waits one second before the
     * next attempt, but not after the third. After three failures it rethrows the last recorded
     * failure.
     */
    private String downloadWithRetry(String urlString) throws Exception {
        int maxRetry = 3;
        int retryCount = 0;
        Exception lastException = null;

        while (retryCount < maxRetry) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(urlString)
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        return response.body().string();
                    } else {
                        lastException = new Exception("서버 응답 오류: " + response.code());
                    }
                }
                retryCount++;
            } catch (IOException e) {
                lastException = e;
                retryCount++;
                if (retryCount < maxRetry) {
                    try {
                        Thread.sleep(1000); // 1초 대기 후 재시도
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag that sleep cleared before throwing, so code
                        // further up can still see it.
                        Thread.currentThread().interrupt();
                        throw new Exception("재시도 중 인터럽트 발생");
                    }
                }
            }
        }
        throw lastException;
    }
}
