package com.bravefen.o2vcat.classes.vcat;

import android.util.Log;

import java.util.Arrays;
import java.util.Objects;

/**
 * Base for fixed-width request messages: subclasses store the raw text in msg and pull fields out
 * by 1-based position in analyze.
 */
public abstract class VCAT_Request {
    String msg;
    public String getMsg() {
        return msg;
    }
    abstract int analyze();

    /**
     * An empty tag means the runtime class's simple name is used. Only fields declared on the
     * runtime class are logged, not inherited ones such as msg.
     */
    public void printClass(String tag){
        String TAG = tag;
        if(Objects.equals(tag, "")){
            TAG = this.getClass().getSimpleName();
        }
        String finalTAG = TAG;
        Arrays.stream(this.getClass().getDeclaredFields()).forEach(e -> {
            try {
                Log.i(finalTAG, String.format("%s : %s",e, e.get(VCAT_Request.this)));
            } catch (IllegalAccessException illegalAccessException) {
                illegalAccessException.printStackTrace();
            }
        });
    }
    /**
     * Converts a 1-based start to substring bounds and trims. For example parseString(3, 10) reads
     * substring(2, 12), and too short a msg throws.
     */
    protected String parseString(int startPos, int length){
        return msg.substring(startPos - 1,  (startPos + length - 1) ).trim();
    }
}
