/*
 * Connects to a serial receipt printer through the PrinterManager library and turns its callbacks
 * into a few simple codes for the caller. openPrinter stores the caller's handler and wanted port
 * name, creates a PrinterManager that reports to the internal mPrinterMsgHandler, and starts
 * discovery over COM1 to COM6. When the manager posts discovery-finished, the handler calls
 * innerOpenPrinter, which picks the discovered device whose serial window name equals the wanted
 * port, copies line settings from the SerialPortManager list read in the constructor, and
 * connects. Connection results and printer status reach the caller as MESSAGE_PRINTER_* codes on
 * its handler. mPrinter is static, so every instance shares the connected Printer, and
 * closePrinter disconnects it and drops the handler and manager.
 */
package com.bravefen.spcnandroidlib.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.posbank.hardware.serial.SerialPortDevice;
import com.posbank.hardware.serial.SerialPortManager;
import com.posbank.printer.Printer;
import com.posbank.printer.PrinterDevice;
import com.posbank.printer.PrinterManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Printer_PB {
    private static final String TAG = Printer_PB.class.getName();
    /**
     * Caller's handler that receives the MESSAGE_PRINTER_* codes; set only by openPrinter and set
     * to null by closePrinter.
     */
    public Handler mPosPrinterHandler;
    public String mPrinterPortName;
    public PrinterManager mPrinterManager;
    /**
     * Filled from the manager on the first innerOpenPrinter call and reused after that;
     * closePrinter does not reset it, so later connects use the first device list.
     */
    public HashMap<String, PrinterDevice> mPrinterDeviceMap;
    /**
     * Snapshot of the system serial ports, used to look up line settings and window names by
     * device name.
     */
    public HashMap<String,SerialPortDevice> mSerialPortDeviceMap;
    /**
     * Static, so all instances share it; it holds the Printer returned by connectDevice and is
     * sent as obj with the connection-succeeded code.
     */
    public static Printer mPrinter;

    /**
     * Codes sent to the caller's handler; they are separate from the manager's message IDs handled
     * in mPrinterMsgHandler.
     */
    public static final int MESSAGE_PRINTER_CONN_SUCCEEDED = 1;
    public static final int MESSAGE_PRINTER_CONN_FAIL = 2;
    public static final int MESSAGE_PRINTER_STATUS_OK = 3;
    public static final int MESSAGE_PRINTER_STATUS_COVER_OPEN = 4;
    public static final int MESSAGE_PRINTER_STATUS_PAPER_ERROR = 5;

    private Context mContext;

    public Printer_PB(Context context) {
        mContext = context;
        // Read once here, so ports that appear after construction are not seen by
        // getSerialPortDevice.
        mSerialPortDeviceMap = SerialPortManager.getDeviceList();
    }

    /**
     * Receives every message the PrinterManager posts, since it is passed to the PrinterManager
     * constructor. Only connection failed, connection succeeded, data received and discovery
     * finished cause work; the other IDs are only logged. It always returns true, so each message
     * counts as handled.
     */
    private final Handler mPrinterMsgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int messageID = msg.what;
            String deviceName = msg.getData().getString("PRINTER.DEVICE.NAME");
            switch (messageID) {
                case 1:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_STATE_CHANGED");
                    break;
                case 32:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_DEVICE_NAME");
                    break;
                case 47:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_TOAST");
                    break;
                case 3:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_CONN_FAILED");
                    if (mPosPrinterHandler != null) {
                        mPosPrinterHandler.sendEmptyMessage(MESSAGE_PRINTER_CONN_FAIL);
                    }
                    break;
                case 4:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_CONN_LOST");
                    break;
                case 5:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_CONN_CLOSED");
                    break;
                case 2:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_CONN_SUCCEEDED");
                    // arg1 is 1 and obj is the static mPrinter that innerOpenPrinter assigned from
                    // connectDevice.
                    mPosPrinterHandler.obtainMessage(MESSAGE_PRINTER_CONN_SUCCEEDED, 1, 0, mPrinter).sendToTarget();
                    break;
                case 17:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_DATA_WRITE_COMPLETED");
                    break;
                case 16:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_DATA_RECEIVED");
                    // Status bits in the reply are turned into caller codes there.
                    processPrinterMessage_DataReceived(msg);
                    break;
                case 49:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_COMPLETE_PROCESS_BITMAP");
                    break;
                case 62:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_DISCOVERY_STARTED");
                    break;
                case 79:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_DISCOVERY_FINISHED");
                    // Discovery finishing is what triggers the connection; the null checks stop it
                    // from running after closePrinter has cleared these fields.
                    if (mPrinterManager != null && mPosPrinterHandler != null) {
                        innerOpenPrinter();
                    }
                    break;
                case 67:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_SERIAL_DEVICE_SET");
                    PrinterDevice serialDevice = (PrinterDevice) msg.obj;
                    break;
                case 65:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_USB_DEVICE_SET");
                    break;
                case 69:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_NETWORK_DEVICE_SET");
                    break;
                case 68:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_BLUETOOTH_DEVICE_SET");
                    break;
                case 128:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_ERROR_INVALID_ARGUMENT");
                    break;
                case 129:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_ERROR_OUT_OF_MEMORY");
                    break;
                case 130:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_ERROR_NV_MEMORY_CAPACITY");
                    break;
                case 131:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_ERROR_CLASSES_NOT_FOUND");
                    break;
                case 132:
                    Log.i(TAG, "Printer message received...PRINTER_MSG_ERROR_CMD_NOT_SUPPORTED");
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Does nothing when handler is null. The connection is asynchronous: this returns once
     * discovery has started, and the result arrives later on the handler. An existing manager is
     * reused, but after closePrinter a new one is built.
     */
    public void openPrinter(Context context, Handler handler, String printerPortName) {
        // *** Initialize and start Printer Discovery *****
        if (handler != null) {
            mPosPrinterHandler = handler;
            mPrinterPortName = printerPortName;

            if (mPrinterManager == null) {
                mPrinterManager = new PrinterManager(context, mPrinterMsgHandler, null);
            }

            // Serial Discovery
            String[] serialPorts = new String[]{"COM1", "COM2", "COM3", "COM4", "COM5", "COM6"};
            mPrinterManager.setSerialPorts(serialPorts);
            // Discovery results come back as messages to mPrinterMsgHandler; the
            // discovery-finished message starts innerOpenPrinter.
            mPrinterManager.startDiscovery(8);
        }
    }

    /**
     * Walks the discovered devices in key order. For serial-type devices it copies baud rate, data
     * bits, stop bits, parity and flow control from the matching system port onto the device
     * context before connecting. It connects the first device whose window name equals
     * mPrinterPortName and stops. For example, if mPrinterPortName is "COM2" and the second device
     * in order has window name "COM2", that device is connected and the loop ends. A null or empty
     * device list sends CONN_FAIL. If no device matches, nothing is sent.
     */
    private void innerOpenPrinter(){
        if (mPrinterDeviceMap == null) {
            mPrinterDeviceMap = mPrinterManager.getDeviceList();
        }

        if (mPrinterDeviceMap != null) {
            if (mPrinterDeviceMap.size() > 0) {
                // The TreeMap copy sorts by name so the pick is deterministic when several devices
                // match; values are still read from the original map.
                Map<String, PrinterDevice> sortedPrinterMap = new TreeMap<String, PrinterDevice>(mPrinterDeviceMap);
                Set printerDeviceKeySet = sortedPrinterMap.keySet();
                Iterator printerDeviceKeyIterator = printerDeviceKeySet.iterator();
                while (printerDeviceKeyIterator.hasNext()) {
                    String deviceName = (String) printerDeviceKeyIterator.next();
                    PrinterDevice selectedPrinterDevice = mPrinterDeviceMap.get(deviceName);
                    int selectedDeviceType = selectedPrinterDevice.getDeviceType();

                    // Stays null for non-serial devices or ports missing from the snapshot, so the
                    // equals check below is false and such devices are never connected.
                    String selectedPortName = null;

                    // 8: serial device type
                    if (selectedDeviceType == 8) {
                        SerialPortDevice tempSerialPortDevice = getSerialPortDevice(selectedPrinterDevice.getDeviceName());

                        // Settings are applied to the device's own SerialPortDevice context, which
                        // is what connectDevice receives.
                        if (tempSerialPortDevice != null) {
                            ((SerialPortDevice) selectedPrinterDevice.getDeviceContext()).setBaudrate(tempSerialPortDevice.getBaudrate ());
                            ((SerialPortDevice) selectedPrinterDevice.getDeviceContext()).setDataBits(tempSerialPortDevice.getDataBits ());
                            ((SerialPortDevice) selectedPrinterDevice.getDeviceContext()).setStopBits(tempSerialPortDevice.getStopBits ());
                            ((SerialPortDevice) selectedPrinterDevice.getDeviceContext()).setParityBits(tempSerialPortDevice.getParityBits ());
                            ((SerialPortDevice) selectedPrinterDevice.getDeviceContext()).setFlowControl(tempSerialPortDevice.getFlowControl());

                            selectedPortName = tempSerialPortDevice.getWindowName();
                        }
                    }

                    if(mPrinterPortName.equals(selectedPortName)) {
                        // The result is stored in the static mPrinter, which the
                        // connection-succeeded message later forwards.
                        mPrinter = mPrinterManager.connectDevice(selectedPrinterDevice);
                        break;
                    }
                }
            } else {
                mPosPrinterHandler.sendEmptyMessage(MESSAGE_PRINTER_CONN_FAIL);
            }
        } else {
            mPosPrinterHandler.sendEmptyMessage(MESSAGE_PRINTER_CONN_FAIL);
        }
    }

    /**
     * Clears the handler and manager, so late messages from the old manager skip the guarded
     * branches and the next openPrinter builds a new manager. mPrinterDeviceMap is not cleared.
     */
    public void closePrinter(){
        if (mPrinter != null) {
            mPrinter.disconnect();
            mPrinter = null;
        }
        if (mPosPrinterHandler != null) {
            mPosPrinterHandler = null;
        }
        if (mPrinterManager != null) {
            mPrinterManager = null;
        }
    }

    /**
     * Scans the sorted copy for an exact key match and returns that port; it returns null when the
     * snapshot is null, empty or lacks the name.
     */
    private SerialPortDevice getSerialPortDevice(String name) {
        if((mSerialPortDeviceMap != null) && (mSerialPortDeviceMap.size() > 0)) {
            Map<String, SerialPortDevice> sortedSerialMap = new TreeMap<String, SerialPortDevice>(mSerialPortDeviceMap);
            Set serialDeviceKeySet = sortedSerialMap.keySet();
            Iterator serialDeviceKeyIterator = serialDeviceKeySet.iterator();
            while (serialDeviceKeyIterator.hasNext()) {
                String deviceName = (String) serialDeviceKeyIterator.next();
                if(deviceName.equals(name)) {
                    return mSerialPortDeviceMap.get(deviceName);
                }
            }
        }
        return null;
    }

    /**
     * arg1 carries the read type and arg2 a value tested as status bits. For type 3, zero sends
     * STATUS_OK; otherwise bit 0x04 sends COVER_OPEN and both 0x60 bits send PAPER_ERROR, so one
     * message can produce both codes. For example, 0x64 sends COVER_OPEN then PAPER_ERROR, while
     * 0x20 sends nothing.
     */
    private void processPrinterMessage_DataReceived(Message msg){
        int readMessageType = msg.arg1;
        int byteCount = msg.arg2;
        Object readMessageObject = msg.obj;
        String deviceName = msg.getData().getString("PRINTER.DEVICE.NAME");

        switch (readMessageType) {
            case 3:
                if (byteCount == 0) {
                    mPosPrinterHandler.sendEmptyMessage(MESSAGE_PRINTER_STATUS_OK);
                } else {
                    if ((byteCount & 0x04) == 0x04) {
                        mPosPrinterHandler.sendEmptyMessage(MESSAGE_PRINTER_STATUS_COVER_OPEN);
                    }
                    if ((byteCount & 0x60) == 0x60) {
                        mPosPrinterHandler.sendEmptyMessage(MESSAGE_PRINTER_STATUS_PAPER_ERROR);
                    }
                }
                break;
            // Auto status uses other masks: bit 0x20 sends COVER_OPEN and both 0x0C bits send
            // PAPER_ERROR, so 0x2C sends both; this type never sends STATUS_OK.
            case 7:
                int statusCode = byteCount;
                Log.i(TAG, "Printer message received...PRINTER_MSG_DATA_RECEIVED: PRINTER_PROC_AUTO_STATUS_BACK: " + byteCount + "\n");
                String statusBackInfo = "Device [" + deviceName + "] AutoStatusBack received...Code: " + byteCount + "\n";

                if ((statusCode & 0x20) == 0x20) {
                    mPosPrinterHandler.sendEmptyMessage(MESSAGE_PRINTER_STATUS_COVER_OPEN);
                }
                if ((statusCode & 0x0C) == 0x0C) {
                    mPosPrinterHandler.sendEmptyMessage(MESSAGE_PRINTER_STATUS_PAPER_ERROR);
                }
                break;
            case 8:
                Log.i(TAG, "Printer message received...PRINTER_MSG_DATA_RECEIVED: PRINTER_PROC_GET_CODE_PAGE\n");
                break;
            case 9:
                Log.i(TAG, "Printer message received...PRINTER_MSG_DATA_RECEIVED: PRINTER_PROC_EXECUTE_DIRECT_IO\n");
                break;
            case 18:
                Log.i(TAG, "Printer message received...PRINTER_MSG_DATA_RECEIVED: PRINTER_PROC_GET_NV_IMAGE_KEY_CODES\n");
                break;
            case 19:
                Log.i(TAG, "Printer message received...PRINTER_MSG_DATA_RECEIVED: PRINTER_PROC_DEFINE_NV_IMAGE\n");
                break;
        }
    }
}
