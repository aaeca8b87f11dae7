/*
 * Starts BarcodeInputDialog as an activity with the extras the virtual-card screen passes and
 * checks what it sends back. OK returns RESULT_OK with recv_code set to the entry length and
 * recv_data set to the text, cut to maxLen. Cancel and an empty entry also return RESULT_OK, but
 * with a negative recv_code.
 */
package com.bravefen.o2vcat.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bravefen.o2vcat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BarcodeInputDialogTest {

    private static BarcodeInputDialog start() {
        // Extras as SpcnVirtualCardActivity.showBarcodeInputDialog passes them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeInputDialog.class)
                .putExtra("titleMsg", "앱카드")
                .putExtra("descMsg", "바코드 또는 카드번호를 입력하세요.")
                .putExtra("maxLen", 21)
                .putExtra("termId", "PCR0000001")
                .putExtra("amount", 1004)
                .putExtra("maskingType", 1);
        // setup() runs create, start and resume, so the layout's views exist before findViewById
        // is used.
        return Robolectric.buildActivity(BarcodeInputDialog.class, intent).setup().get();
    }

    @Test
    public void okReturnsLengthAndValueWhileCancelReturnsNegativeCodeAsOk() {
        BarcodeInputDialog dialog = start();
        ((EditText) dialog.findViewById(R.id.et_barcode)).setText("1234567890123456789012345");
        dialog.findViewById(R.id.btn_ok).performClick();

        ShadowActivity shadow = shadowOf(dialog);
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // maxLen cuts the scan to 21 characters, the app-card length the card screen expects.
        assertEquals(21, shadow.getResultIntent().getIntExtra("recv_code", 0));
        assertEquals("123456789012345678901", shadow.getResultIntent().getStringExtra("recv_data"));

        BarcodeInputDialog cancelled = start();
        cancelled.findViewById(R.id.btn_cancel).performClick();
        // Callers must check the sign of recv_code, not the result code, because a cancel also
        // reports RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cancelled).getResultCode());
        assertTrue(shadowOf(cancelled).getResultIntent().getIntExtra("recv_code", 0) < 0);

        BarcodeInputDialog empty = start();
        // OK with nothing typed is refused like a cancel, with a negative code.
        empty.findViewById(R.id.btn_ok).performClick();
        assertTrue(shadowOf(empty).getResultIntent().getIntExtra("recv_code", 0) < 0);
    }
}
