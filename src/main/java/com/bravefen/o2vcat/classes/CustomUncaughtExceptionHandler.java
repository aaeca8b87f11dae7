package com.bravefen.o2vcat.classes;

import android.content.Context;

import com.bravefen.o2vcat.common.CommonUtil;

/**
 * 처리되지 않은 예외를 예외 로그 파일(spcn_vcat_ex_LOG)에 남긴 뒤, 이전 기본 핸들러에 넘겨 프로세스가
 * 평소처럼 종료되게 한다.
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public CustomUncaughtExceptionHandler(Context context) {
        // MainActivity and SpcnVirtualMainActivity both install a handler on every onCreate.
        // Chaining to an earlier instance of this class would log the same exception again, so
        // its own previous handler is taken instead.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        if (prev instanceof CustomUncaughtExceptionHandler) {
            prev = ((CustomUncaughtExceptionHandler) prev).mDefaultHandler;
        }
        mDefaultHandler = prev;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            CommonUtil.WriteLogException(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
        } catch (Throwable ignored) {
            // 로그를 못 남겨도 종료 처리는 계속한다
        }

        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
