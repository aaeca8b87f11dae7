/*
 * Posts a JSON string to a caller-given URL through one shared OkHttpClient that the static
 * initializer builds once, and reports whether the reply counts as success. Success needs an HTTP
 * 2xx status and a body starting with "00"; any exception, including the one thrown for a non-2xx
 * status, is caught and turns into false.
 */
package com.bravefen.o2vcat.spcnvirtual;

import com.bravefen.o2vcat.common.CommonUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkUtils {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpClient client;

    static {
        // Read timeout 3 s, connect timeout 10 s; every call reuses this single client.
        client = new OkHttpClient().newBuilder()
                .readTimeout(3L, TimeUnit.SECONDS)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .build();
    }

    public static boolean sendResponseToReturnUrl(String returnUrl, String responseData) {
        RequestBody formBody = RequestBody.create(responseData, JSON);

        Request request = new Request.Builder().url(returnUrl).post(formBody).build();

        CommonUtil.PrintLogcat("http request = %s", request.toString());
        // execute() blocks, so callers must stay off the Android main thread; try-with-resources
        // closes the response.
        try (Response response = client.newCall(request).execute()) {
            int statusCode = response.code();
            String responseBody = response.body().string();

            // Logged before the status check, so failed replies are recorded too.
            CommonUtil.WriteLog(4, statusCode, responseBody);

            if (!response.isSuccessful()) throw new Exception("HTTP request failed with status: " + response.code());

            // For example, a body of "00..." gives true and "01..." gives false.
            if (responseBody.startsWith("00")) return true;
            else return false;       // 응답에 문제가 있는 경우, 실패 처리
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
