/*
 * Wraps one static HIDCore device in calls that each move a single HID report, plus a main that
 * sends one three-byte test packet and reads three bytes back. setIDs only stores the IDs, and
 * openDevice passes them to the device, so setIDs must come first. writeDevice puts report ID 0 in
 * front of the payload in a 65-byte buffer. readDevice drops the first byte of the received
 * report. Both return 0 on failure instead of throwing, and the IDs and device object are static
 * state shared by every caller.
 */
package hid;

import java.io.IOException;

public class hidapp 
{
    //--------------------------------------------------------------------
    static String dname="#hidapp:";
    //-------------------------------------------------- 
    static short VENDOR_ID=0x3112;
    /**
     * These defaults apply until setIDs replaces them.
     */
    static short PRODUCT_ID=0x0122;
    //-------------------------------------------------- 
    static HIDCore dev=new HIDCore();

    // 64 data bytes plus the report ID
    private static int OUTPUT_BUFSIZE=65;
    /**
     * Byte 0 of a received report is the report ID; payload starts at byte 1.
     */
    private static int INPUT_BUFSIZE=65;
    private static int counter=0;
    //--------------------------------------------------------------------
    public static void main(String[] args) throws IOException 
    {
        // Number of send-and-receive rounds in the test.
        int m=1;
        System.out.println(dname+"started");
        if(!openDevice())return;
        for(int i=0; i<m; i++){
            // SEND TEST
            byte [] b = new byte[3];
            // Only three payload bytes are set; writeDevice fills the rest of the 64-byte report
            // with zeros.
            b[0]=0x14;
            b[1]=0x00;
            b[2]=0x00;
            writeDevice(b);
            delay();
            // RECEIVE TEST 
            byte [] d = new byte[3];
            readDevice(d);
            delay();
        }
        System.out.println("\n#comm:stopped");
    }
    //--------------------------------------------------------------------
    
    public static void setIDs(int VID,int PID)
    {
        // Takes effect only when openDevice next passes the IDs to the device.
        VENDOR_ID=(short)VID;PRODUCT_ID=(short)PID;
    }

    //--------------------------------------------------------------------
    public static boolean openDevice()
    {
        boolean opened=false;
        try{
            // The IDs must reach HIDCore before the handle is requested; if either call throws,
            // opened stays false.
            dev.SetDeviceID(VENDOR_ID, PRODUCT_ID);
            opened=dev.getHIDHandle();
            System.out.println("_opened:"+opened);
        }catch(Exception ex){
            System.err.println(
                "ERROR(openDevice):"+ex.getMessage());
        }
        return opened;
    }
    //--------------------------------------------------------------------
    public static void closeDevice()
    {
        dev.CloseHIDDevice();
    }
    //--------------------------------------------------------------------
    public static void showBuffer(byte [] buf)
    {
      // The length is printed in hex, so a 65-byte report shows as 41.
      int rxed=buf.length;    
      System.out.printf("showBuffer[%02X]:|",rxed);
      int i;
      for(i=0; i<rxed; i++)
          System.out.print(String.format("%02X|",buf[i]));
      System.out.println();
    }

    /*
    Buf  writeDevice

    Method writeDevice: try to write data to the device (1 packet with ReportID).
    Error  conditions  yield a return value of 0.

    Takes a byte array to write.
    */
    public static int writeDevice(byte[] b) 
    {
        int ret=0;
        try {
            System.out.println(dname+"writing");
            byte[] buf=new byte[OUTPUT_BUFSIZE];
            int i;
            for(i=0;i<OUTPUT_BUFSIZE;i++)buf[i]=0;
            buf[0]=0;//report ID
            // Payload lands at buf[1..b.length], e.g. three bytes fill buf[1..3]; more than 64
            // bytes overruns buf, and the exception is caught so 0 is returned.
            for(i=0;i<b.length;i++)
                buf[i+1]=b[i];
            showBuffer(buf);
            byte state=0;
            short buffersize=(short)buf.length;
            state=dev.SetOutputReport(buf,buffersize);
            // Success reports 65, the whole report including its ID byte, not b.length;
            // USBConn.writeBytes therefore adds 65 per packet sent.
            if(state==0)ret=buffersize;
            System.out.println(dname+"written:|"
                +dev.getErrorString(state)
                +"|"+String.valueOf(state)
                +"|ret:"+ret);
        } catch (Exception ex) {
          System.out.println("ERROR(writeDevice):"+ex.getMessage());
        }
        return ret;
    }
    /*
    Buf  readDevice

    Method readDevice: try to read data from the device (1 packet with ReportID).
    Error  conditions yield a return value of 0.
    */
    public static int readDevice(byte[] b)
    {
        int ret=0;
        try{
            System.out.println(dname+"reading");
            byte[] buf=new byte[INPUT_BUFSIZE];
            // A state of 0 means success; any other value leaves b untouched and ret at 0.
            byte state=dev.GetInputReport(buf);
            short buffersize=(short)buf.length;
            int i;
            if(state==0)
            {
                 // Skips the report ID; b may hold up to 64 bytes. ret becomes b.length whatever
                 // the device actually sent.
                 for(i=0;i<b.length;i++)b[i]=buf[i+1];
                 ret=b.length;
            }
            System.out.println("read:|"
               +dev.getErrorString(state)+
               "|"+String.valueOf(buffersize)
               +"|ret:"+ret);
            // The dump is printed even when the read failed.
            showBuffer(buf);    
        }catch(Exception ex){
            System.out.println("ERROR(readDevice):"+ex.getMessage());
        }
        return ret;
    }
    //--------------------------------------------------------------------
    public static void delay()
    {
        // no delay between transfers
    }
}
