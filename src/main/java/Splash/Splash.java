/*
 * Builds, but does not show, a borderless start-up window with the program name in bold dark blue
 * and a note under it, sized to its content and centred on the screen.
 */
package Splash;

import core2.ConsoleWebManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Start-up splash: a window with the program's name and, when given, a note under it.
 */
public class Splash extends JWindow {

    public Splash(String note){
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0x00,0x00,0x66), 2),
                BorderFactory.createEmptyBorder(30, 40, 30, 40)));
        JLabel name = new JLabel(ConsoleWebManager.appName, SwingConstants.CENTER);
        name.setFont(name.getFont().deriveFont(Font.BOLD, 18f));
        name.setForeground(new Color(0x00,0x00,0x66));
        p.add(name, BorderLayout.CENTER);
        // The note sits below the name in the south area of the panel.
        p.add(new JLabel(note, SwingConstants.CENTER), BorderLayout.SOUTH);
        setContentPane(p);
        pack();
        // A null argument centres the window on the screen.
        setLocationRelativeTo(null);
    }
}
