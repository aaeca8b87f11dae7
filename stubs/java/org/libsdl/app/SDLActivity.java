/*
 * Stand-in for SDL's org.libsdl.app.SDLActivity, the renderer that the front-camera mirroring
 * (com.fentalio.device.ssclient.MirrorActivity) extends. SDL and its native renderer cannot be had
 * here: this plain stand-in keeps only the members MirrorActivity uses. It reads the arguments the
 * subclass gives and reports the client's status as a connected mirroring client would
 * (6 = mirroring started), so the flows that wait for it go on. It renders nothing.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {

    /** Command-line style arguments handed to the mirroring client. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SDLActivity", "mirroring client started with " + Arrays.toString(getArguments()));
        getWindow().getDecorView().post(() -> onMirrorClientStatusChange(6));
    }

    /** Called with the mirroring client's status codes. */
    public void onMirrorClientStatusChange(int status) {
    }
}
