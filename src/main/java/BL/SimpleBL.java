/*
 * Runs a desktop firmware updater. main or showGUI stores an optional file argument, shows a
 * splash for about a second, then opens FirstDialog, whose public fields decide what happens next.
 * If the user confirmed, the firmware bytes go to doBLH or doBL. Both run the same sequence
 * against BLH or BL: confirm a factory reset, poll until USB opens, retry the connection for about
 * five seconds, program, optionally force a factory reset, and report with dialogs. Both read the
 * static fd set by showFirstDialog, so they must run after it.
 */
package BL;

import Splash.Splash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;

public class SimpleBL {
    
    /**
     * Dialog from the last showFirstDialog call; doBLH and doBL return false while it is null or
     * its actionYes is false.
     */
    public static FirstDialog fd = null;
    /**
     * File name from the command line; empty means no argument, and any other value switches the
     * dialog to update-file mode.
     */
    protected static String argFileName = "";

    public static void setArgFileName(String aFilename){
        argFileName = aFilename;
    }

    /**
     * Copies a classpath resource to a file one byte at a time. Returns false when the stream
     * reports no available bytes or any exception occurs, including a missing resource, whose null
     * stream throws on available().
     */
    public static boolean extractFile(String inFile, String outFile){
        InputStream is = null;
        OutputStream os = null;
        try {
           is =ClassLoader.getSystemClassLoader().getResourceAsStream(inFile);
            int data;
            // A stream reporting 0 available bytes is rejected before the output file is created.
            int length = is.available();
            if(length<=0) {
                System.out.println("err size!");
                is.close();
                return false;
            }

            os = new FileOutputStream(new File(outFile));

            while((data = is.read())>=0)
                os.write(data);
           is.close();
           os.close();
           System.out.println("_extractFile:ok");
        } catch (Exception e) {
          System.out.println(e);
          try{is.close();}catch(Exception ex2){}
          try{os.close();}catch(Exception ex2){}
         return false;
        }
        try{os.close();}catch(Exception ex2){}
        return true;
    }

    /**
     * Blocks the caller for about one second while the splash is visible; if the system look and
     * feel cannot be set, the error is ignored.
     */
    public static void showSplash(){
        try{
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }catch (Exception e) {}

        Splash splash = new Splash("");

        splash.setVisible(true);

        try {Thread.sleep(1000);}catch (Exception e) {}
        splash.setVisible(false);
    }

    /**
     * Shows the main dialog, reads its result fields as soon as setVisible returns, and passes the
     * firmware to the HID or non-HID programmer; their boolean results are not used.
     */
    public static void showFirstDialog(){

        fd = new FirstDialog(null, true, true);

        fd.setLocationRelativeTo(null);
        fd.setProdName("");
        fd.setVersion("");

        // With a command-line file, the dialog switches to argument update mode and shows that
        // file's information before it appears.
        if(!argFileName.isEmpty()){
            System.out.println("_ArgMode");
            fd.setArgUpdateMode();
            fd.showUpdateFileInfo(argFileName);
        }

        fd.setVisible(true);

        if(fd.actionYes){
            // isHID selects the BLH path, otherwise the BL path; prodCode is passed as fwHeader,
            // and true requests the success message.
            System.out.println("_fname:|"+fd.updateFileName+ "|prod:"+fd.prodName+"|len:"+fd.data.length+"|isHID:"+fd.isHID+"|");
            //Send the firmware for programming
            if(fd.isHID)
                doBLH(fd.prodName, fd.prodCode, fd.VID, fd.PID, fd.fdata, true);
            else
               doBL(fd.prodName, fd.prodCode, fd.VID, fd.PID, fd.fdata, true);
        }else{
           System.out.println("_exit");
        }
    }



    /**
     * Only the first argument is used, as a file name; System.exit ends the process after the
     * dialog flow, since Swing's event thread would otherwise keep the JVM running.
     */
    public static void main(String[] args){
        showGUI(args.length>0 ? args[0] : "");
        System.exit(0);
    }

    /**
     * The name is stored first because showFirstDialog reads argFileName.
     */
    public static void showGUI(String argFilename){
        setArgFileName(argFilename);
        showSplash();
        System.out.println("_argFile:|"+argFileName+"|");
        showFirstDialog();
    }

    /**
     * Returns true after successful programming even if the factory reset step fails. Returns
     * false on cancel, a declined reset confirmation, connection timeout or a nonzero BLH.program
     * result, and every false path calls BLH.closeUSB.
     */
    public static boolean doBLH(String prodName, String fwHeader, int vendor_id, int product_id, byte[] fdata, boolean showOkWhenDone){
        System.out.printf("_beg_doBLH_:|%s|VID:%04X|PID:%04X|\n",prodName,vendor_id, product_id );
        BLH.setIDs(vendor_id,  product_id);

        if(fd == null){
            BLH.closeUSB();
            return false;
        }
        if(!fd.actionYes){
            BLH.closeUSB();
            return false;
        }

        // Any answer other than YES, including closing the box, aborts.
        if(fd.doFactoryReset){

            if(JOptionPane.showConfirmDialog(null,
                    "<html>Ha elegido volver a la configuración de fábrica.<br><b>Se borrarán todas las configuraciones personales dentro del equipo.</b><br>"
                            +" Desea continuar?",
                    "Precaución", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION ){
                BLH.closeUSB();
                return false;
            }
        }

        ProgressMonitor openPM = new ProgressMonitor(null,null,"Esperando..",0,100);

        String waitNote = "<html><b>Conecte el cable USB y energice el equipo.</b>";

        if(fd.doFactoryReset){
            waitNote += "<br><b><font color=\"red\">Se cargará la Configuración de Fábrica</font></b>";
        }
        
        waitNote += "<br>Esperando bootloader...</html>";

        openPM.setNote(waitNote);

        int progress = 0;

        // Polls openUSB every 250 ms with no time limit; only Cancel ends the wait. The bar counts
        // 1 to 99 and wraps to 0 to show activity.
        while(BLH.openUSB()!=0){
            try{
                Thread.sleep(250);
                if(++progress>=100) progress=0;
                openPM.setProgress(progress);
                if(openPM.isCanceled()){
                    BLH.closeUSB();
                    return false;
                }

            }catch(Exception e){
                System.out.println("_ex1:"+e.getMessage());
            }
        }//while

        openPM.setNote("Estableciendo conexión...");
        // The bar now counts retries: with a maximum of 20 and 250 ms sleeps, the 20th failed
        // attempt (about five seconds) shows an error and returns false.
        openPM.setMaximum(20);
        progress=0;
        openPM.setProgress(0);

        while(BLH.establishConnection()!=0){
            try{
                Thread.sleep(250);
                progress++;
                if(progress>=openPM.getMaximum()){
                    openPM.close();
                    JOptionPane.showMessageDialog(null,"El equipo: "+prodName +"\nno responde, intente nuevamente","Error",JOptionPane.ERROR_MESSAGE);
                    BLH.closeUSB();
                    return false;
                }

                openPM.setProgress(progress);

                if(openPM.isCanceled()){
                    BLH.closeUSB();
                    return false;
                }

            }catch(Exception e){
                System.out.println("_ex2:"+e.getMessage());
            }
        }//while

        openPM.setNote("Programando...");
        
        // The monitor is passed to BLH.program with the firmware bytes; any nonzero return counts
        // as failure.
        int ret = BLH.program(fdata, openPM);

        openPM.close();

        if(ret!=0){
            JOptionPane.showMessageDialog(null,"Se produjo un error durante la programación, intente nuevamente","Error",JOptionPane.ERROR_MESSAGE);
            BLH.closeUSB();
            return false;
        }else{
            // Waits half a second before the optional factory reset; a failed reset only shows a
            // message.
            try{Thread.sleep(500);}catch(Exception e){}

            if(fd.doFactoryReset){
                if(BLH.forceFactoryReset()!=0)
                    JOptionPane.showMessageDialog(null,"Error iniciando Reset de Fábrica. Intente nuevamente.","Error",JOptionPane.ERROR_MESSAGE);
            }

            if(showOkWhenDone)
                JOptionPane.showMessageDialog(null,"El equipo "+prodName+" ha sido programado satisfactoriamente\ny se está reiniciando.","Programación OK",JOptionPane.INFORMATION_MESSAGE);
        }

        BLH.closeUSB();
        System.out.println("_end_doBLH_");
        return true;
    }

    /**
     * Same flow as doBLH but for BL. The native library file is extracted and checked first, and
     * exceptions in the wait loops are ignored without logging. After programming, BL.boot is
     * called.
     */
    public static boolean doBL(String prodName, String fwHeader, int vendor_id, int product_id, byte[] fdata, boolean showOkWhenDone){
        // An extraction failure only warns; libraryFound below decides whether to continue.
        if(!extractFile("BL/LibusbJava.dll", "LibusbJava.dll")){
            JOptionPane.showMessageDialog(null,"No se pudieron descomprimir los archivos de sistema necesarios.\nIntente copiar el programador a una carpeta donde tenga permisos de escritura.","Error",JOptionPane.ERROR_MESSAGE);
        }
        if(!BL.libraryFound()){
            JOptionPane.showMessageDialog(null,"Debe instalar los controladores USB para poder actualizar el firmware.\nInstale el programa de administración o setup para el producto indicado.\n","Error",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        System.out.println("_beg_doBL_");
        BL.setIDs(vendor_id, product_id);

        if(fd == null){
            BL.closeUSB();
            return false;
        }
        if(!fd.actionYes){
            BL.closeUSB();
            return false;
        }

        if(fd.doFactoryReset){

            if(JOptionPane.showConfirmDialog(null,
                    "<html>Ha elegido volver a la configuración de fábrica.<br><b>Se borrarán todas las configuraciones personales dentro del equipo.</b><br>"
                    +" Desea continuar?",
                    "Cuidado!", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION
                    ){
                BL.closeUSB();
                return false;
            }
        }

        ProgressMonitor openPM = new ProgressMonitor(null,null,"Esperando..",0,100);
        String waitNote = "<html><b>Conecte el cable USB y energize el equipo.</b>";
        
        if(fd.doFactoryReset){
            waitNote += "<br><b><font color=\"red\">Se cargará la Configuración de Fábrica</font></b>";
        }

        waitNote += "<br>Esperando bootloader...</html>";
        
        openPM.setNote(waitNote);

        int progress = 0;

        while(BL.openUSB()!=0){
            try{
                Thread.sleep(250);
                if(++progress>=100) progress=0;
                openPM.setProgress(progress);
                if(openPM.isCanceled()){
                    BL.closeUSB();
                    return false;
                }

            }catch(Exception e){}
        }//while

        openPM.setNote("Estableciendo conexión...");
        openPM.setMaximum(20);
        progress=0;
        openPM.setProgress(0);

        // Gives up after 20 failed attempts, about five seconds.
        while(BL.establishConnection()!=0){
            try{
                Thread.sleep(250);
                progress++;
                if(progress>=openPM.getMaximum()){
                    openPM.close();
                    JOptionPane.showMessageDialog(null,"El "+prodName +" no responde, intente nuevamente","Error",JOptionPane.ERROR_MESSAGE);
                    BL.closeUSB();
                    return false;
                }

                openPM.setProgress(progress);

                if(openPM.isCanceled()){
                    BL.closeUSB();
                    return false;
                }

            }catch(Exception e){}
        }//while

        openPM.setNote("Programando...");
        int ret = BL.program(fdata, openPM);

        openPM.close();

        if(ret!=0){
            JOptionPane.showMessageDialog(null,"Se produjo un error durante la programación, intente nuevamente","Error",JOptionPane.ERROR_MESSAGE);
            BL.closeUSB();
            return false;
        }else{
            try{Thread.sleep(500);}catch(Exception e){}
            
            if(fd.doFactoryReset){
                if(BL.forceFactoryReset()!=0)
                    JOptionPane.showMessageDialog(null,"Error iniciando Reset de Fábrica. Intente nuevamente.","Error",JOptionPane.ERROR_MESSAGE);
            }
            
            // A failed boot still returns true; the user is told to restart the device manually.
            if(BL.boot()!=0){
                JOptionPane.showMessageDialog(null,"Se pudo programar correctamente pero necesitará reiniciar el "+prodName+" manualmente","Error",JOptionPane.ERROR_MESSAGE);
            }else{
                if(showOkWhenDone) JOptionPane.showMessageDialog(null,"El equipo "+prodName+" ha sido programado satisfactoriamente\ny se está reiniciando.","Programación OK",JOptionPane.INFORMATION_MESSAGE);
            }
        }

        System.out.println("_end_doBL_");
        return true;
    }

}
