/*
 * Sends 150 bytes through USBConn to a device that echoes each report, and checks the bytes come
 * back unchanged.
 */
package hid;

import static org.junit.Assert.*;

import org.junit.Test;

public class USBConnTest {

    // The stand-in echoes each report, so 150 bytes come back as 64+64+22
    @Test
    public void bytesGoAndComeBackInPackets() throws Exception{
        byte[] tx = new byte[150];
        // The values 1 to 150 make lost or reordered bytes visible.
        for(int i=0;i<tx.length;i++) tx[i] = (byte)(i+1);
        byte[] rx = new byte[150];
        USBConn.setIDs(0x3112, 0x0122);
        assertEquals(0, USBConn.openUSB());
        // Three reports are counted as 65 bytes each, so the written count is one byte per report
        // more than the 64 data bytes.
        assertEquals(3*65, USBConn.writeBytes(tx, 150, 0, 500));
        assertEquals(150, USBConn.readBytes(rx, 150, 0, 500));
        assertArrayEquals(tx, rx);
        USBConn.closeUSB();
    }
}
