package BL;

import static BL.FirstDialogTest.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

// Programs through the device stand-in of stubs/, which writes the image it got to STANDIN_IMAGE
public class ProgramTest {

    static FirstDialog dialogFor(int product, byte[] img) throws Exception{
        FirstDialog fd = new FirstDialog(null, false, true);
        fd.prodBox.setSelectedIndex(product);
        fd.showUpdateFileInfo(writeBin(makeBin(fd.prodCode, "1.00", img)));
        fd.actionYes = true;
        return fd;
    }

    static byte[] received() throws Exception{
        return Files.readAllBytes(Paths.get(System.getenv("STANDIN_IMAGE")));
    }

    // As SimpleBL.showFirstDialog sends it once the dialog closes with the update button
    static void assertProgrammed(int product, byte[] img) throws Exception{
        FirstDialog fd = SimpleBL.fd = dialogFor(product, img);
        if(fd.isHID)
            assertTrue(SimpleBL.doBLH(fd.prodName, fd.prodCode, fd.VID, fd.PID, fd.fdata, false));
        else
            assertTrue(SimpleBL.doBL(fd.prodName, fd.prodCode, fd.VID, fd.PID, fd.fdata, false));
        assertArrayEquals(img, received());
    }

    @Test
    public void hidProductIsProgrammed() throws Exception{
        assertProgrammed(0, image(3000));
        BLH.closeUSB();
    }

    @Test
    public void bulkProductIsProgrammed() throws Exception{
        assertProgrammed(1, image(8192));
        BL_2.closeUSB();
    }

    @Test
    public void noTransferWithoutOpenDevice(){
        BLH.closeUSB();
        assertEquals(-3, BLH.establishConnection());
    }
}
