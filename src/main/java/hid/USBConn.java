package hid;

/**
 * USBConn
 *
 */
public class USBConn {
  // default VID and PID
  static short idVendor = 0x3112;
  static short idProduct = 0x0122;
//---------------------------------------------------------------------
  static final int MaxPacketSize=64;
//---------------------------------------------------------------------
  static final int  IN_EP = 0x82; 
  static final int  OUT_EP = 5;
//-----------------------------------------------------------------------
  public static void setIDs(int VID,int PID) {
    // Both IDs are narrowed to 16 bits. %04X prints a short above 0x7FFF as its unsigned value,
    // for example FFFF rather than a negative number.
    idVendor=(short)VID;idProduct=(short)PID;
    System.out.printf("_USBConn.setIDs:|VID:%04X|PID:%04X|\n",idVendor,idProduct);
    // HID/libHID implementation
    hidapp.setIDs(VID,PID);
  }

/**
 * openUSB
 * 
 * @return 0 if success; -1 in case of errors (NULL handle)
 */
  public static int openUSB() throws Exception {
    // HID device version
    if(!hidapp.openDevice())return -1;
    // openDevice also returns false after catching an exception, so -1 covers both a missing
    // device and a failed open.
    return 0;
  }

/**
 * closeUSB
 */
  public static void closeUSB() {
    // HID/libHID implementation
    hidapp.closeDevice();
  }

//------------------------------------------------------------------------
public static void tryClose()
{
    USBConn.closeUSB();
}
/**
 * getYear: get a single char (from memory card, for instance) and calculate the
 * corresponding year
 * 
 * @param b
 * @return 
 */
public static int getYear(byte b)
{
  int year=0;
  int tmp=0;
  // Signed bytes below 52, including every negative byte, get 256 added before 208 is subtracted.
  // 0xD5 (-43) gives 213-208=5, and 10 gives 266-208=58.
  if(b<52)
  {
    tmp=b+256;
  }else{
    tmp=b;
  }
  year=tmp-208;
  return year;
}
/**
 * readSinglePacket
 * 
 * @param buf reference to byte array
 * @param length packet length
 * @param offset array offset
 * @param timeout for reading process (unused) 
 * @return bytes received
 */

public static int readSinglePacket(byte []buf,int length,int offset,int timeout)
    throws Exception
 {
 // HID/libHID implementation
   if(length==0)return 0;
   byte []b;
   int rxed;
   b=new byte[length];
   // readDevice returns either the full length or 0 on any error, so the copy below is all or
   // nothing.
   rxed=hidapp.readDevice(b);
   int i;
   for(i=0;i<rxed;i++)
   {
     buf[i+offset]=b[i];
   }
   return rxed;
 }

public static int readBytes(byte [] buf,int length,int offset,int timeout)
    throws Exception {
  byte []b;int rxed=0;
  b=new byte[length];

  if(timeout==0)timeout=1;

  int p;
  // Full 64-byte packets go first, then one short packet for the remainder. 150 bytes are read as
  // 64+64+22, the last at offset 128. A failed packet is logged and the loop goes on.
  for(p=0;p<(length/MaxPacketSize);p++)
  {
    try{
      rxed+=USBConn.readSinglePacket(b,MaxPacketSize,p*MaxPacketSize,timeout);//MaxPacketSize
    }catch(Exception ex){
      System.out.println("ERROR(02):" + ex.getMessage());
    }
  }
  //read bytes remaining
  if((length%MaxPacketSize)!=0)
  {
    try{
      rxed+=USBConn.readSinglePacket(b,(length%MaxPacketSize),p*MaxPacketSize,timeout);
    }catch(Exception ex){
      System.out.println("ERROR(01):" + ex.getMessage());
    }
  }
  // Each packet reaches buf at its own place; rxed counts the bytes that arrived.
  for(int i=0;i<length;i++)
  {
    buf[i+offset]=b[i];
  }
  return rxed;
}

public static int writeSinglePacket(byte []buf,int length,int offset,int timeout)
    throws Exception {
  // HID/libHID implementation
  byte []b;
  int i;
  b=new byte[length];
  // copy the packet out of the source buffer
  for(i=0;i<length;i++)
  {
    b[i]=buf[offset+i];
  }
  return hidapp.writeDevice(b);
}

public static int writeBytes(byte [] buf,int length,int offset,int timeout)
    throws Exception {
  byte []b;int txed=0;
  b=new byte[length];
  int i;
  for(i=0;i<length;i++)
  {
    b[i]=buf[offset+i];
  }
  int p;
  for(p=0;p<(length/MaxPacketSize);p++)
  {
    // Each successful packet adds the 65-byte report size returned by writeDevice, and a failed
    // one adds 0. So 150 bytes sent in full return 195.
    txed+=USBConn.writeSinglePacket(b,MaxPacketSize,p*MaxPacketSize,timeout);
  }
  //write bytes remaining
  if((length%MaxPacketSize)!=0)
  {
    txed+=USBConn.writeSinglePacket(b,(length%MaxPacketSize),p*MaxPacketSize,timeout);
  }
  return txed;
}

public static String getDescription()
{
  return "USB";
}

public static boolean libraryFound()
{
    System.out.println("_library_search:|"+System.getProperty("java.library.path")+"|");
    // Always true. This method only logs the native library search path.
    return true;
}

}
