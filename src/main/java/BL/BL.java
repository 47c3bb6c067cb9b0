/*
 * Drives a bootloader over raw USB bulk transfers with the ch.ntb.usb library, keeping one static
 * Device that every method shares. Callers must run openUSB before any transfer, because the other
 * methods call dev directly, and closeUSB when finished. establishConnection, program, boot and
 * forceFactoryReset send command bytes through sendPacket and read replies through getPacket or
 * waitCmd. Each public step returns 0 on success and a different negative code for each failing
 * stage.
 */
package BL;

import ch.ntb.usb.Device;
import ch.ntb.usb.LibusbJava;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;

import javax.swing.ProgressMonitor;

public class BL
{
    /**
     * Default vendor and product IDs; setIDs overwrites them, and openUSB reads them only when it
     * is called.
     */
    static short idVendor = 0x3112;
    static short idProduct = 0x0103;
    static final int IN_EP = 0x82;
    static final int OUT_EP = 0x05;
    /**
     * Firmware goes out in 4096-byte chunks.
     */
    static final int BLOCK = 1024*4;    
    static final int readTimeout = 500;
    static final int writeTimeout = 500;
    static final int maxPacketSize = 64;
    /**
     * Null until openUSB runs, so a transfer made before that throws rather than returning an
     * error code.
     */
    static Device dev;
    
    public static void setIDs(int VID,int PID)
    {
        // The cast keeps only the low 16 bits of each ID.
        idVendor = (short)VID;
        idProduct = (short)PID;
    }
    public static int openUSB()
    {
        dev = USB.getDevice(BL.idVendor,BL.idProduct);
    
        try
        {
            // Opens configuration 1 and interface 0, with -1 for the alternate setting.
            dev.open(1, 0, -1);
        }
        catch(USBException e)
        {
            return -1;
        }
    
        return 0;
    }
    public static void closeUSB()
    {
        try
        {
            // Any failure on close, including closing a device that never opened, is ignored.
            dev.close();
        }
        catch(Exception ex)
        {}
    }
    
    public static int establishConnection()
    {
        byte[] txBuf = new byte[1];
        // The device speaks first and must send exactly one CMD_ONLINE byte, which is answered
        // with a ping; a failed read gives an empty array and so returns -1.
        byte[] rxBuf = BL.getPacket();
        if (rxBuf.length!=1) return -1;
        if (rxBuf[0]!=Cmd.CMD_ONLINE) return -2;
           
            txBuf[0] = Cmd.CMD_PING;
            if (BL.sendPacket(txBuf,1)!=0) return -3;
	
        return 0;
    }

    public static int program(byte[] fdata,ProgressMonitor pm)
    {
        byte[] txCmd = new byte[10];
        byte[] txBuf = new byte[BLOCK];
        
        int filesize = fdata.length;
        int progress = 0;
        // One progress step per chunk plus two for the start command and the size; for example,
        // 10000 bytes gives 10000/4096+1 = 3 chunks and a maximum of 5.
        pm.setMaximum(((filesize/BLOCK)+1)+2);
        pm.setProgress(progress++);
        
        txCmd[0] = Cmd.CMD_START_PROG; if (BL.sendPacket(txCmd,1)!=0) return -2;
        pm.setProgress(progress++);
		// The size goes out as four little-endian bytes; 10000 (0x2710) is sent as 0x10, 0x27,
		// 0x00, 0x00.
		txCmd[0] = myCast.intToByte(filesize&0xFF);
		txCmd[1] = myCast.intToByte((filesize>>8)&0xFF);
		txCmd[2] = myCast.intToByte((filesize>>16)&0xFF);
		txCmd[3] = myCast.intToByte((filesize>>24)&0xFF); if (BL.sendPacket(txCmd,4)!=0) return -3;
        pm.setProgress(progress++);
        // Each chunk follows the same handshake: wait for the ready byte, send a full block, then
        // wait for the wait byte.
        for(int i=0;i<(filesize/BLOCK)+1;i++)
        {
                    if(BL.waitCmd(Cmd.CMD_READY_FOR_RX)!=0) return -4;
                    
                    // Copying stops at the end of the file, so the tail of the last chunk keeps
                    // bytes from the previous chunk (zeros if it is the first), and a whole BLOCK
                    // is still sent.
                    for(int jj=0;(jj<(txBuf.length)&&((jj+(i*BLOCK))<filesize));++jj)
                                    txBuf[jj] = fdata[jj+(i*BLOCK)];
                        
                    if((BL.sendPacket(txBuf,BLOCK))!=0) return -6;
                                        if(BL.waitCmd(Cmd.CMD_WAIT)!=0) return -7;
                    pm.setProgress(progress++);
       }
            
       return 0;
    }

    public static int boot()
    {
        byte[] txBuf = new byte[1];
        txBuf[0] = Cmd.CMD_DO_BOOT;
        
        if(BL.sendPacket(txBuf,1)!=0) return -1;
        if(BL.waitCmd(Cmd.CMD_OK)!=0) return -2;
        
        return 0;
    }
    
    public static int forceFactoryReset()
    {
        byte[] txBuf = new byte[1];
        txBuf[0] = Cmd.CMD_FORCE_FACTORY_RESET;
        
        if(BL.sendPacket(txBuf,1)!=0) return -1;
        if(BL.waitCmd(Cmd.CMD_OK)!=0) return -2;
        
        return 0;
    }
    
    // Only checks that one byte arrived; the received value is not compared with cmd
    private static int waitCmd(byte cmd)
    {
        byte[] rxBuf = new byte[1];
        try
        {
            // Uses a fixed 2000 ms timeout instead of readTimeout.
            if(dev.readBulk(BL.IN_EP, rxBuf, 1, 2000, false) != 1)
                return -1;
        }
        catch(USBException e)
        {
            return -2;
        }
    
        return 0;
    }
    
    
    private static byte[] getPacket()
    {
        byte[] rxBuf = new byte[BL.maxPacketSize];
        byte[] retBuf;
        int readbytes=0;
     
        try{
            // Requests at most 4 bytes within 500 ms; the 64-byte buffer is then trimmed to the
            // count actually read.
            readbytes = dev.readBulk(BL.IN_EP, rxBuf, 4, BL.readTimeout, false);
            if(readbytes < 0)
                return new byte[0];
        }
        catch(USBException e){
            return new byte[0];
        }
        
        retBuf = new byte[readbytes];
        
        for(int j=0;j<readbytes;j++)
            retBuf[j] = rxBuf[j];
        
        
        return retBuf;
    }
    
    private static int sendPacket(byte[] packet,int length){
        try {
            // Succeeds only if every requested byte is written within 1000 ms; a USBException
            // falls through to -1.
            if(dev.writeBulk(BL.OUT_EP, packet, length, 1000, false)==length)
                 return 0;
            else
            {    System.out.println("No se pudo escribir!");return -2;}
        } catch (USBException ex) {
        }
        
    return -1;
    }
    
    private static int waitForOK()
    {
        // Requires a reply of exactly one byte equal to CMD_OK.
        byte[] rxBuf = BL.getPacket();
        if (rxBuf.length!=1) return -1;
        if (rxBuf[0]!=Cmd.CMD_OK) return -2;
    
        return 0;
    }
    
    public static boolean libraryFound()
    {
        // Catching Error as well as Exception makes a native libusb library that cannot be loaded,
        // which surfaces as an Error, return false instead of ending the program.
        try{LibusbJava.usb_find_busses(); return true;}catch(Error | Exception ex){return false;}
    }
	
}
