/*
 * Collects an IP address and a port in a plain alert dialog and hands both to the caller's
 * listener when the confirm button is pressed. The IP text is passed on exactly as typed. Cancel
 * closes the dialog without calling the listener.
 */
package com.bravefen.o2vcat.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

public class IpPortInputDialog {

    public interface OnConnectionInputListener {
        void onInput(String ip, int port);
    }

    public static void show(Context context, OnConnectionInputListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("IP 주소 입력");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        EditText edtIp = new EditText(context);
        edtIp.setInputType(InputType.TYPE_CLASS_TEXT);
        edtIp.setHint("IP");

        EditText edtPort = new EditText(context);
        edtPort.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtPort.setHint("Port");

        layout.addView(edtIp);
        layout.addView(edtPort);

        builder.setView(layout);

        builder.setPositiveButton("확인", (dialog, which) -> {
            String ip = edtIp.getText().toString();
            int port;
            try {
		        // An empty or non-numeric port makes parseInt throw, so the port falls back to
		        // 8000.
		        port = Integer.parseInt(edtPort.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
                port = 8000;
            }

            listener.onInput(ip, port);
        });

        builder.setNegativeButton("취소", (dialog, which) -> dialog.cancel());
        builder.show();
    }
}
