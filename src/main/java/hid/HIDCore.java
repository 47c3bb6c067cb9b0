package hid;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

/**
 * HIDCore: binding to the HID driver, Debian's hidapi (libhidapi-hidraw) through JNA.
 * Every call gives a state: 0 when done, else one of the ERR_ values below.
 */
public class HIDCore {

    public static final byte ERR_NO_HANDLE = 1;
    public static final byte ERR_WRITE = 2;
    public static final byte ERR_READ = 3;
    public static final byte ERR_TIMEOUT = 4;

    // Time to wait for one input report (in milliseconds)
    static final int readTimeout = 1000;

    interface HidApi extends Library {
        Pointer hid_open(short vendor_id, short product_id, WString serial_number);
        void hid_close(Pointer dev);
        int hid_write(Pointer dev, byte[] data, NativeLong length);
        int hid_read_timeout(Pointer dev, byte[] data, NativeLong length, int milliseconds);
        Pointer hid_error(Pointer dev);
    }

    static final HidApi lib = Native.load("hidapi-hidraw", HidApi.class);

    private short vendorID = 0x3112;
    private short productID = 0x0122;
    private Pointer handle = null;

    public void SetDeviceID(short VID, short PID){
        vendorID = VID;
        productID = PID;
    }

    // Opens the device with the current IDs; false when no device answers
    public boolean getHIDHandle(){
        CloseHIDDevice();
        handle = lib.hid_open(vendorID, productID, null);
        return handle != null;
    }

    public void CloseHIDDevice(){
        if(handle != null) lib.hid_close(handle);
        handle = null;
    }

    // report[0] holds the report ID, the data follows
    public byte SetOutputReport(byte[] report, short size){
        if(handle == null) return ERR_NO_HANDLE;
        if(lib.hid_write(handle, report, new NativeLong(size)) != size) return ERR_WRITE;
        return 0;
    }

    // One input report is read into report[1..]
    public byte GetInputReport(byte[] report){
        if(handle == null) return ERR_NO_HANDLE;
        byte[] in = new byte[report.length-1];
        int n = lib.hid_read_timeout(handle, in, new NativeLong(in.length), readTimeout);
        if(n < 0) return ERR_READ;
        if(n == 0) return ERR_TIMEOUT;
        System.arraycopy(in, 0, report, 1, n);
        return 0;
    }

    public String getErrorString(byte state){
        if(state == 0) return "OK";
        if(state == ERR_NO_HANDLE) return "Dispositivo no abierto";
        if(state == ERR_TIMEOUT) return "Tiempo de espera agotado";
        Pointer p = lib.hid_error(handle);
        return p == null ? "Error "+state : p.getWideString(0);
    }
}
