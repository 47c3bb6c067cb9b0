/*
 * Shows a product selector and a firmware file picker, and leaves the choices in public fields for
 * the caller to read after the dialog closes. Picking a product copies that product's code, IDs
 * and HID flag from the parallel arrays. Picking a file, or switching product once a file is set,
 * reads the file and checks it with BinReader.readBin against the current product code. Only a
 * file that passes the check sets fdata and enables the update button; any failure shows its
 * message in red instead.
 */
package BL;

import binfile.BinReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The updater's first dialog: the user picks the product and the firmware file, which is
 * checked before the update button turns on.
 */
public class FirstDialog extends JDialog {

    // Products: name, 4-character code of its firmware files, VID, PID and whether it is HID
    static final String[] prodNames = {"Equipo HID", "Equipo USB"};
    /**
     * The five arrays are indexed by combo box position, so they must keep the same length and
     * order; selectProduct reads one entry from each.
     */
    static final String[] prodCodes = {"HID1", "USB1"};
    static final int[] prodVIDs = {0x3112, 0x3112};
    static final int[] prodPIDs = {0x0122, 0x0103};
    static final boolean[] prodHID = {true, false};

    /**
     * Becomes true only through the update button, which is enabled only after a file passes the
     * check; closing the window or pressing cancel leaves it false.
     */
    public boolean actionYes = false;
    public String updateFileName = "";
    public String prodName = "";
    public String prodCode = "";
    public int VID;
    public int PID;
    public boolean isHID;
    /**
     * Raw bytes of the chosen file; fdata holds the image readBin returns and is reset to null at
     * the start of every check.
     */
    public byte[] data = null;
    public byte[] fdata = null;
    public boolean doFactoryReset = false;

    final JComboBox<String> prodBox = new JComboBox<>(prodNames);
    final JTextField fileField = new JTextField(30);
    final JButton browseButton = new JButton("Examinar...");
    final JLabel prodLabel = new JLabel();
    final JLabel versionLabel = new JLabel();
    final JLabel msgLabel = new JLabel(" ");
    final JCheckBox factoryBox = new JCheckBox("Cargar configuración de fábrica");
    final JButton updateButton = new JButton("Actualizar");
    final JButton cancelButton = new JButton("Cancelar");

    //@param factoryOption the factory-configuration box is offered
    public FirstDialog(Frame parent, boolean modal, boolean factoryOption) {
        super(parent, "Actualizador de firmware", modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row.add(new JLabel("Producto:"));
        row.add(prodBox);
        form.add(row);
        row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row.add(new JLabel("Archivo:"));
        // The path can change only through showUpdateFileInfo, so fileField always matches
        // updateFileName.
        fileField.setEditable(false);
        row.add(fileField);
        row.add(browseButton);
        form.add(row);
        form.add(prodLabel);
        form.add(versionLabel);
        msgLabel.setForeground(Color.RED);
        form.add(msgLabel);
        // The box is always in the layout but hidden when factoryOption is false, so the user
        // cannot tick it and doFactoryReset stays false.
        factoryBox.setVisible(factoryOption);
        form.add(factoryBox);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(updateButton);
        buttons.add(cancelButton);
        updateButton.setEnabled(false);

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // Switching product checks the same file again, so a file valid for one product turns the
        // button off for another whose code it does not carry.
        prodBox.addActionListener(e -> selectProduct(prodBox.getSelectedIndex()));
        browseButton.addActionListener(e -> chooseFile());
        factoryBox.addActionListener(e -> doFactoryReset = factoryBox.isSelected());
        updateButton.addActionListener(e -> {
            actionYes = true;
            // The caller reads actionYes and the other fields once dispose ends the dialog.
            dispose();
        });
        cancelButton.addActionListener(e -> dispose());

        // Fills the product fields for entry 0 before anything is shown; updateFileName is still
        // empty here, so no file is read.
        selectProduct(0);
        pack();
    }

    void selectProduct(int i){
        prodName = prodNames[i];
        prodCode = prodCodes[i];
        VID = prodVIDs[i];
        PID = prodPIDs[i];
        isHID = prodHID[i];
        System.out.println("_prod:|"+prodName+"|"+prodCode+"|");
        // No file has been chosen while updateFileName is empty, so there is nothing to check
        // again.
        if(!updateFileName.isEmpty()) showUpdateFileInfo(updateFileName);
    }

    void chooseFile(){
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("Firmware (*.bin)", "bin"));
        // Cancelling the chooser leaves the current file and its result unchanged.
        if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            showUpdateFileInfo(fc.getSelectedFile().getPath());
    }

    public void setProdName(String name){
        prodLabel.setText("Producto: "+name);
    }

    public void setVersion(String version){
        versionLabel.setText("Versión: "+version);
    }

    // The file comes from the command line: the user does not choose another one
    public void setArgUpdateMode(){
        browseButton.setEnabled(false);
    }

    // Reads and checks the file for the selected product; the update button turns on when it is valid
    public void showUpdateFileInfo(String fileName){
        updateFileName = fileName;
        fileField.setText(fileName);
        // Everything is cleared first, so a failed check leaves no image, labels or enabled button
        // from the previous file.
        fdata = null;
        updateButton.setEnabled(false);
        setProdName("");
        setVersion("");
        // readBin fills this buffer with the version text, which is shown only on success.
        StringBuffer version = new StringBuffer();
        try{
            data = Util.getFileAsByteArray(fileName);
            // A null result goes through the same catch as the checks, so its message appears in
            // msgLabel.
            if(data == null) throw new Exception("No se pudo leer el archivo");
            fdata = BinReader.readBin(prodCode, data, version);
            setProdName(prodName);
            setVersion(version.toString());
            msgLabel.setText(" ");
            updateButton.setEnabled(true);
        }catch(Exception e){
            System.out.println("_fileErr:|"+e.getMessage()+"|");
            msgLabel.setText(e.getMessage());
        }
    }
}
