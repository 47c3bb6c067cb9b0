/*
 * Checks that BinReader.readBin refuses a malformed file and one whose hash no longer matches its
 * contents.
 */
package binfile;

import static BL.FirstDialogTest.image;
import static BL.FirstDialogTest.makeBin;
import static org.junit.Assert.*;

import org.junit.Test;

public class BinReaderTest {

    /**
     * Returns the exception message, or null when the file is accepted.
     */
    static String error(byte[] bin){
        try{
            BinReader.readBin("USB1", bin, new StringBuffer());
            return null;
        }catch(Exception e){
            return e.getMessage();
        }
    }

    @Test
    public void shortFileAndWrongHashAreRefused() throws Exception{
        // A one-character version and a 900-byte image give a file that readBin rejects as having
        // an invalid format.
        assertEquals("Formato no válido.", error(makeBin("USB1", "1", image(900))));
        byte[] bin = makeBin("USB1", "1.0", image(5000));
        // The header "USB11.0\n" is 8 bytes long, so byte 100 lies inside the image; flipping one
        // bit there breaks the MD5 check.
        bin[100] ^= 1;
        assertTrue(error(bin).startsWith("Hash MD5 no coincide"));
    }
}
