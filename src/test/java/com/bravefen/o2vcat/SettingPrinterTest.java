/*
 * Configures the printer from SettingPrinterActivity and prints its test receipt to DeviceHost
 * printers. One printer is on a COM port opened by AppHost, the other listens on a loopback TCP
 * port that the system picks. The first test prints to both and requires the same receipt on each.
 * The second test drives the error paths, where the screen's dialog names an error code.
 * printedWhole decides when a receipt has fully arrived, and enterAddress fills the TCP address
 * dialog by walking its views.
 */
package com.bravefen.o2vcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravefen.spcnandroidlib.common.SpcnIni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.device.DeviceHost;

/**
 * SettingPrinterActivity, opened from the main screen's printer panel: a COM port (the printer
 * stand-in on COM4) and a TCP/IP port (a printer stand-in listening on a loopback port), each with
 * a test print.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingPrinterTest {
    private DeviceHost comPrinter;
    private DeviceHost tcpPrinter;

    @Before
    public void setUp() throws Exception {
        AppHost.freshStart();
        comPrinter = AppHost.device(DeviceHost.Kind.PRINTER);
        // Port 0 lets the system choose a free port. getPort() later reads the chosen port, to be
        // typed into the address dialog.
        tcpPrinter = new DeviceHost(DeviceHost.Kind.PRINTER, 0).start();
    }

    @After
    public void tearDown() throws Exception {
        comPrinter.close();
        tcpPrinter.close();
    }

    @Test
    public void testReceiptIsPrintedOnAComAndATcpPrinter() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_printer_menu_btn_layout).performClick();
        Activity screen = AppHost.startNext(main);

        // SERIAL, COM4, 9600.
        screen.findViewById(R.id.rl_printer_port_layout).performClick();
        // Type SERIAL at row 1, COM4 at row 3 and 9600 at row 0, which the screen shows as "COM4 /
        // 9600".
        AppHost.pick(1);
        AppHost.pick(3);
        AppHost.pick(0);
        assertEquals("COM4 / 9600", AppHost.text(screen, R.id.tv_printer_port_value));
        screen.findViewById(R.id.rl_print_test_layout).performClick();
        // The toast comes when the print is handed over, and the bytes may still be arriving. So
        // the test waits on printedWhole before it reads the receipt.
        assertEquals("출력 완료", ShadowToast.getTextOfLatestToast());
        AppHost.until(() -> printedWhole(comPrinter));
        String receipt = comPrinter.printed().get(0);
        // The receipt must carry the test header, the approval number label and the amount 1,004원.
        assertTrue(receipt, receipt.contains("[프린트 테스트]"));
        assertTrue(receipt, receipt.contains("승인번호"));
        assertTrue(receipt, receipt.contains("1,004원"));

        // TCP/IP: the address typed in the dialog.
        screen.findViewById(R.id.rl_printer_port_layout).performClick();
        // Row 2 of the type list opens the IP and port dialog instead of further lists.
        AppHost.pick(2);
        enterAddress("127.0.0.1", String.valueOf(tcpPrinter.getPort()));
        String port = "TCP127.0.0.1:" + tcpPrinter.getPort();
        assertEquals(port, SpcnIni.read("CONFIG", "PRINTER_SERIAL_PORT"));
        assertEquals(port, AppHost.text(screen, R.id.tv_printer_port_value));
        screen.findViewById(R.id.rl_print_test_layout).performClick();
        AppHost.until(() -> printedWhole(tcpPrinter));
        // The TCP printer got a receipt identical to the COM one, and the COM printer got nothing
        // more.
        assertEquals(receipt, tcpPrinter.printed().get(0));
        assertEquals(1, comPrinter.printed().size());

        screen.findViewById(R.id.rl_back_btn_layout).performClick();
        AppHost.returnResult(main, screen);
        assertEquals(port, AppHost.text(main, R.id.tv_printer_port_info1));
    }

    @Test
    public void noPortABadAddressAndAPrinterThatIsNotThereAreReported() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_printer_menu_btn_layout).performClick();
        Activity screen = AppHost.startNext(main);

        screen.findViewById(R.id.rl_print_test_layout).performClick();
        // With no port stored, the test print fails with code -551.
        assertTrue(AppHost.dialog(), AppHost.dialog().contains("오류 코드 : -551"));

        screen.findViewById(R.id.rl_printer_port_layout).performClick();
        AppHost.pick(2);
        // A host name is not accepted as an IP. The dialog reports the bad format, and the INI
        // port stays empty.
        enterAddress("localhost", "9100");
        assertTrue(AppHost.dialog().contains("IP형식이 잘못되었습니다."));
        assertEquals("", SpcnIni.read("CONFIG", "PRINTER_SERIAL_PORT"));

        // A TCP address where nothing listens.
        int closed;
        // Binding port 0 and closing the socket at once gives a port number with nothing listening
        // on it. Connecting there fails with code -1.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        screen.findViewById(R.id.rl_printer_port_layout).performClick();
        AppHost.pick(2);
        enterAddress("127.0.0.1", String.valueOf(closed));
        screen.findViewById(R.id.rl_print_test_layout).performClick();
        assertTrue(AppHost.dialog(), AppHost.dialog().contains("오류 코드 : -1"));

        // COM5: no printer there.
        screen.findViewById(R.id.rl_printer_port_layout).performClick();
        // COM5 is row 4 of the port list. Nothing is open there, so the print fails with -553, and
        // the COM4 printer still holds nothing from this test.
        AppHost.pick(1);
        AppHost.pick(4);
        AppHost.pick(0);
        screen.findViewById(R.id.rl_print_test_layout).performClick();
        assertTrue(AppHost.dialog(), AppHost.dialog().contains("오류 코드 : -553"));
        assertTrue(comPrinter.printed().isEmpty());
    }

    /** A whole receipt arrived: it ends with the cut command (ESC i). */
    private static boolean printedWhole(DeviceHost printer) {
        List<String> printed = printer.printed();
        return !printed.isEmpty() && printed.get(0).endsWith("\u001bi");
    }

    /** Fills the IP and port fields of the address dialog and confirms. */
    private static void enterAddress(String ip, String port) {
        // The latest AlertDialog is the address dialog. Its EditTexts are collected in view order,
        // IP first and port second.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        collectEdits(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText(ip);
        fields.get(1).setText(port);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.wait(0);    // the dialog hands the click over through the main looper
    }

    /**
     * Depth-first walk that adds EditTexts in child order. This order is what makes index 0 the IP
     * field and index 1 the port field.
     */
    private static void collectEdits(View view, List<EditText> into) {
        if (view instanceof EditText) {
            into.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEdits(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
