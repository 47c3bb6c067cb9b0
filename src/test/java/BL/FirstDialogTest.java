/*
 * Checks FirstDialog's file handling with generated firmware files. It also supplies the image,
 * file-building and temp-file helpers that the other tests import statically.
 */
package BL;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;

public class FirstDialogTest {

    /**
     * Seeding Random with the size makes each size give the same bytes on every run.
     */
    public static byte[] image(int size){
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    // A firmware file as the format says: code, version line, image, MD5 in hex, 2 closing bytes
    public static byte[] makeBin(String code, String version, byte[] image) throws Exception{
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write((code+version+"\n").getBytes("US-ASCII"));
        body.write(image);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(body.toByteArray());
        // BigInteger(1, md5) treats the digest as positive, and %032x pads it to 32 lowercase hex
        // digits, so a digest with leading zero bytes still fills its full width; the hash covers
        // the header line and the image.
        body.write(String.format("%032x", new BigInteger(1, md5)).getBytes("US-ASCII"));
        body.write("\r\n".getBytes("US-ASCII"));
        return body.toByteArray();
    }

    public static String writeBin(byte[] bin) throws Exception{
        File f = File.createTempFile("firmware", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), bin);
        return f.getPath();
    }

    @Test
    public void fileIsCheckedForTheSelectedProduct() throws Exception{
        byte[] img = image(3000);
        // Non-modal, so the constructor returns without blocking; true makes the factory box
        // visible.
        FirstDialog fd = new FirstDialog(null, false, true);
        fd.showUpdateFileInfo(writeBin(makeBin("HID1", "2.10", img)));
        assertArrayEquals(img, fd.fdata);
        assertEquals("Versión: 2.10", fd.versionLabel.getText());
        assertTrue(fd.updateButton.isEnabled());

        // The file is checked again for the other product, whose code it does not carry
        fd.prodBox.setSelectedIndex(1);
        assertFalse(fd.isHID);
        // fdata is null because showUpdateFileInfo clears it before the failed check.
        assertNull(fd.fdata);
        assertFalse(fd.updateButton.isEnabled());
        assertTrue(fd.msgLabel.getText().contains("no es para el producto"));
        fd.dispose();
    }
}
