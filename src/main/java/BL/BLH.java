/*
 * Runs the same bootloader command sequence as BL, but over a HID connection. Device IDs, opening
 * and closing are delegated to USBConn, while reads and writes go through hidapp in 64-byte
 * blocks. Unlike BL, the host sends the ping first and waits for a reply. program also waits for
 * an acknowledgement after the start command, sends only as many blocks as the file needs, and
 * waits for one final byte. Each stage prints a trace line to standard output and returns its own
 * negative code on failure.
 */
package BL;

import hid.USBConn;
import hid.hidapp;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ProgressMonitor;

public class BLH
{
    static short idVendor = 0x3112;
    static short idProduct = 0x0122;
    static final int IN_EP = 0x82;
    static final int OUT_EP = 0x05;
    /**
     * Data blocks are the same size as maxPacketSize, 64 bytes.
     */
    static final int BLOCK = 64; 
    static final int readTimeout  = 500;
    static final int writeTimeout = 500;
    static final int maxPacketSize = 64;
    static final int TxTimeout = 20000; // Tiempo de espera de la transmisión (en milisegundos)
    static final int RxTimeout = 20000; // Tiempo de espera de la función de recepción (en milisegundos)
    
    public static void setIDs(int VID,int PID)
    {
        idVendor = (short)VID;
        idProduct = (short)PID;
        // The IDs are also forwarded to USBConn, which is what openUSB actually uses; the copies
        // kept here are not otherwise read in this class.
        USBConn.setIDs(VID, PID);
    }
    public static int openUSB()
    {
        try{
            // Any exception from USBConn.openUSB becomes -1 after a message asking the user to
            // check the cable and the power.
            return USBConn.openUSB();
        }
        catch(Exception ex)
        {
            System.out.println("Error de comunicación:\n"+
                    "No se puede abrir el puerto USB.\n\n"+
                    "Asegúrese que el cable de comunicación\n"+
                    "USB está conectado y que el equipo\n"+
                    "está encendido.\n\n"+ex.getMessage());
            return -1;
        }
    }
    public static void closeUSB()
    {
        USBConn.closeUSB();
    }
    
    public static int establishConnection()
    {
        System.out.println("_establishConnection");
        byte[] txBuf = new byte[1];
        
        txBuf[0] = Cmd.CMD_PING;  
        if (BLH.sendPacket(txBuf,1)!=0) return -3;
        
        // Any single byte received counts as the reply, because waitCmd does not compare its
        // value.
        if(BLH.waitCmd(Cmd.CMD_OK)!=0) return -4; //cmd_ok
       
        return 0;
    }
    
    public static int program(byte[] fdata,ProgressMonitor pm)
    {
        System.out.println("_programming");
        byte[] txCmd = new byte[10];
        byte[] txBuf = new byte[BLOCK];
        
        int filesize = fdata.length;
        
        System.out.println(filesize);
        
        int progress = 0;
        pm.setMaximum(((filesize/BLOCK)+1)+2);
        pm.setProgress(progress++);
        
        txCmd[0] = Cmd.CMD_START_PROG; if (BLH.sendPacket(txCmd,1)!=0) return -2;
        System.out.println("START_PROG");
            
        // The device must acknowledge the start command before the four size bytes are sent.
        if(BLH.waitCmd(Cmd.CMD_OK)!=0) return -4; // "OK"
        System.out.println("RECIBIO_OK");
        pm.setProgress(progress++);
        
        txCmd[0] = myCast.intToByte(filesize&0xFF);
        txCmd[1] = myCast.intToByte((filesize>>8 )&0xFF);
        txCmd[2] = myCast.intToByte((filesize>>16)&0xFF);
        txCmd[3] = myCast.intToByte((filesize>>24)&0xFF); if (BLH.sendPacket(txCmd,4)!=0) return -3;
        System.out.println("MANDO SIZE");
        pm.setProgress(progress++);
        
        // A partial final block is added only when the size is not a multiple of 64; 130 bytes
        // gives 2+1 = 3 blocks, while 128 bytes gives 2.
        int j=1;
        if((filesize%BLOCK)==0) j=0; 
        System.out.println((filesize/BLOCK)+j);
        for(int i=0;i<(filesize/BLOCK)+j;i++)
        {
            if(BLH.waitCmd(Cmd.CMD_READY_FOR_RX)!=0) return -4;
            System.out.println("RECIBIO READY RX");
            // Pauses 100 ms before blocks 64, 128 and so on, which is after every 4096 bytes sent.
            if((i%BLOCK)==0 && i!=0)
            {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        // An interrupted pause is only logged, and sending continues.
                        Logger.getLogger(BLH.class.getName()).log(Level.SEVERE, null, ex);
                    }
            }
            
            // The last partial block keeps stale bytes after the end of the file, as in BL.
            for(int jj=0;((jj<(txBuf.length))&&((jj+(i*BLOCK))<filesize));++jj)
                txBuf[jj] = fdata[jj+(i*BLOCK)];
            if(BLH.sendPacket(txBuf,BLOCK)!=0) return -6;
            
            pm.setProgress(progress++);
            
        }
            // One more byte must arrive after the last block before programming reports success.
            if(BLH.waitCmd(Cmd.CMD_READY_FOR_RX)!=0) return -4;
        return 0;
    }
    
    public static int boot()
    {
        byte[] txBuf = new byte[1];
        txBuf[0] = Cmd.CMD_DO_BOOT;
        
        if(BLH.sendPacket(txBuf,1)!=0) return -1;
        if(BLH.waitCmd(Cmd.CMD_OK)!=0) return -2;
        
        return 0;
    }
    
    public static int forceFactoryReset()
    {
        byte[] txBuf = new byte[1];
        txBuf[0] = Cmd.CMD_FORCE_FACTORY_RESET;
        
        if(BLH.sendPacket(txBuf,1)!=0) return -1;
        if(BLH.waitCmd(Cmd.CMD_OK)!=0) return -2;
        
        return 0;
    }
    
    // Only checks that one byte arrived; the received value is not compared with cmd
    private static int waitCmd(byte cmd)
    {
        byte[] rxBuf = new byte[1];
        try
        {
            // readDevice must report exactly one byte read into the one-byte buffer.
            if(hidapp.readDevice(rxBuf) != 1)
            {System.out.println("_ex4:|waitCmd|");return -1;}
        }
        catch(Exception ex)
        {
            System.out.println("_ex3:" + ex.getMessage());
            return -2;
        }
        return 0;
    }
    
    private static byte[] getPacket()
    {
        byte[] rxBuf = new byte[BLOCK];
        byte[] retBuf;
        int readbytes=0;
     
        try{
            // A negative count or an exception both produce an empty array; otherwise the buffer
            // is trimmed to the bytes read.
            readbytes = hidapp.readDevice(rxBuf);
            if(readbytes<0) return new byte[0];
        }
        catch(Exception ex)
        {
                return new byte[0];
        }
        
        retBuf = new byte[readbytes];
        for(int j=0;j<readbytes;++j)
            retBuf[j] = rxBuf[j];
        return retBuf;
    }
    
    private static int sendPacket(byte[] packet,int length)
    {
        // HID report: one report ID byte plus the data block
        int total_size = BLOCK+1;
        try {
            // The length argument is not used here: the whole packet array goes to writeDevice,
            // and success requires it to report BLOCK+1 = 65 bytes.
            if(hidapp.writeDevice(packet)==total_size)
                 return 0;
            else
            {    System.out.println("ERROR(sendPacket): No pudo enviarse el paquete de datos completo");return -2;}
        } 
        catch (Exception ex) 
        {  System.out.println("ERROR(sendPacket):" + ex.getMessage());return -1;}
    }
    
    private static int waitForOk() throws Exception
    {
        byte[] data = new byte[1];
        
            // Reads one byte through USBConn with the 20-second RxTimeout; it returns -1 if no
            // single byte arrives, -2 if the byte is not CMD_OK, and lets exceptions propagate.
            if(USBConn.readBytes(data, 1, 0, BLH.RxTimeout)!=1)
                return -1;
            if(data[0]!=Cmd.CMD_OK) 
                return -2;
            
            return 0;
    }
    
    public static boolean libraryFound()
    {
        // Only prints java.library.path and always returns true; no library is probed.
        System.out.println("_library_search:|"+System.getProperty("java.library.path")+"|");
        return true;
    }
}
