/*
 * Runs a full programming pass for each product through SimpleBL and checks that the image
 * arriving at the device matches the one sent. The received image is read from the file named by
 * STANDIN_IMAGE, and the factory reset test looks for the file named by STANDIN_RESET.
 */
package BL;

import static BL.FirstDialogTest.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

// Programs through the device stand-in of stubs/, which writes the image it got to STANDIN_IMAGE
public class ProgramTest {

    /**
     * The product is selected before the file is built, so makeBin gets that product's code and
     * the check passes; actionYes is then set as the update button would set it.
     */
    static FirstDialog dialogFor(int product, byte[] img) throws Exception{
        FirstDialog fd = new FirstDialog(null, false, true);
        fd.prodBox.setSelectedIndex(product);
        fd.showUpdateFileInfo(writeBin(makeBin(fd.prodCode, "1.00", img)));
        fd.actionYes = true;
        return fd;
    }

    static byte[] received() throws Exception{
        // If STANDIN_IMAGE is unset, Paths.get receives null and the test fails with an exception.
        return Files.readAllBytes(Paths.get(System.getenv("STANDIN_IMAGE")));
    }

    // As SimpleBL.showFirstDialog sends it once the dialog closes with the update button
    static void assertProgrammed(int product, byte[] img) throws Exception{
        // The dialog is stored in SimpleBL.fd as well as passed field by field, following the
        // order SimpleBL.showFirstDialog uses.
        FirstDialog fd = SimpleBL.fd = dialogFor(product, img);
        if(fd.isHID)
            assertTrue(SimpleBL.doBLH(fd.prodName, fd.prodCode, fd.VID, fd.PID, fd.fdata, false));
        else
            assertTrue(SimpleBL.doBL(fd.prodName, fd.prodCode, fd.VID, fd.PID, fd.fdata, false));
        assertArrayEquals(img, received());
    }

    @Test
    public void hidProductIsProgrammed() throws Exception{
        // Product 0 has isHID true, so this takes the doBLH path.
        assertProgrammed(0, image(3000));
        // The device is closed once done
        assertEquals(-3, BLH.establishConnection());
    }

    @Test
    public void bulkProductIsProgrammed() throws Exception{
        // 8192 bytes is exactly two blocks of 4096, so BL.program sends 8192/4096 + 1 = 3 blocks.
        assertProgrammed(1, image(8192));
        BL.closeUSB();
    }

    // Answers yes to the factory configuration question once it shows
    static void confirmWhenAsked(){
        // Checks all windows every 100 ms for a showing JDialog whose first component is a
        // JOptionPane, then answers yes on the event thread.
        new Thread(() -> {
            for(;;){
                for(Window w : Window.getWindows())
                    if(w.isShowing() && w instanceof JDialog && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane){
                        JOptionPane pane = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
                        SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.YES_OPTION));
                        return;
                    }
                try{Thread.sleep(100);}catch(InterruptedException e){return;}
            }
        }).start();
    }

    @Test
    public void hidFactoryResetIsSent() throws Exception{
        // The file is deleted first, so finding it afterwards proves this run wrote it.
        File reset = new File(System.getenv("STANDIN_RESET"));
        reset.delete();
        FirstDialog fd = SimpleBL.fd = dialogFor(0, image(3000));
        // doClick fires the checkbox listener, which sets doFactoryReset.
        fd.factoryBox.doClick();
        // The watcher starts before the call, so it is already polling when the question appears.
        confirmWhenAsked();
        assertTrue(SimpleBL.doBLH(fd.prodName, fd.prodCode, fd.VID, fd.PID, fd.fdata, false));
        assertTrue(reset.exists());
    }
}
