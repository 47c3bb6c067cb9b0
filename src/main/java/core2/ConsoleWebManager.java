/*
 * Shows a modal Swing dialog whose body is an HTML page with two links, and opens any clicked link
 * in the system browser through java.awt.Desktop. main builds the page with getHTMLSupportInfo and
 * passes it to showURLInfoDialog. showURLInfoDialog shows nothing at all unless Desktop browsing
 * is supported. The String and URL overloads of openWebpage convert their argument and hand it to
 * the URI overload. Each path catches its failures and only prints them, so callers never receive
 * an exception.
 */
package core2;

import java.awt.Desktop;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ConsoleWebManager
{
  public static final String appName="Orvia Cargador/Actualizador de firmware";
  public static final String appURL="http://www.firmware-soporte.example/soporte/soft/drivers/nfwdrv01.htm";
  public static final String appJRE="http://www.java.com/es/download/installed.jsp";

  public static void main(String[] args)
  {
      showURLInfoDialog(getHTMLSupportInfo(),appName,JOptionPane.INFORMATION_MESSAGE);
  }

/**
 * openWebpage: open webpage in the standard browser with an HTTP request
 * 
 * @param str URL as text
 */
  public static void openWebpage(String str) {
    try
    {
        // Malformed text throws URISyntaxException here, which the catch below prints to stderr,
        // so no browser is opened.
        URI url = new URI(str);
        openWebpage(url);
    }
    catch(Exception ex)
    {
        System.err.println("e(openWebpage|str):|"+ex.getMessage()+"|");
    }
  }
/**
 * openWebpage: open webpage in the standard browser with an HTTP request
 * 
 * @param url URI
 */
  public static void openWebpage(URI url) {  
    // isDesktopSupported is tested first because getDesktop throws UnsupportedOperationException
    // where there is no desktop; BROWSE is then tested separately because a desktop may lack that
    // action.
    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
        try {
            desktop.browse(url);
        } catch (Exception ex) {
            System.out.println("#e(openWebpage):|"+ex.getMessage()+"|");
        }
    }else{
        System.out.println("#e(openWebpage):|Desktop does not support the browse action|");
    }
  }

/**
 * openWebpage: open webpage in the standard browser with an HTTP request
 * 
 * @param url URL
 */
  public static void openWebpage(URL url) {
    try
    {
        // toURI fails for URLs that are not valid URIs, such as one containing an unescaped space;
        // only a message is printed then.
        openWebpage(url.toURI());
    }
    catch(URISyntaxException ex)
    {
        System.out.println("#e(openWebpage|url):|"+ex.getMessage()+"|");
    }
  }

  public static String getStyleString(){
    return "";
  }
/**
 * showURLInfoDialog
 * 
 * @param msg String
 * @param title String
 * @param messageType INFORMATION_MESSAGE,ERROR_MESSAGE
 */
  public static void showURLInfoDialog(String msg,String title,int messageType) {
    Desktop desktop;
    // Both checks return with a console message instead of throwing, so the dialog is skipped even
    // though its text could be shown without a browser.
    if (!Desktop.isDesktopSupported())
    {//Desktop not supported
        System.out.println("Desktop is not supported (fatal)");return;
    }
    desktop = Desktop.getDesktop();
    if (!desktop.isSupported(Desktop.Action.BROWSE))
    { 
        System.out.println("Desktop doesn't support the browse action (fatal)");return;
    }
    //
    // Add a hyperlink listener
    //
    final JEditorPane ep = new JEditorPane("text/html",msg);
    final JLabel lab = new JLabel();
    ep.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only a click (ACTIVATED) opens the browser; hover ENTERED and EXITED events fall
        // through.
        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
          try {
            // An href that cannot be parsed as a URL gives null from getURL; the resulting
            // exception is caught below and printed.
            URI uri = new URI(e.getURL().toString());
            Desktop.getDesktop().browse(uri);
          } catch (Exception ex) {
            System.out.println("e(hyperlink):|"+ex.getMessage()+"|");
          }
        }
      }
    });
    ep.setEditable(false);
    ep.setBorder(null);
    // The label is never displayed; it only supplies the look-and-feel background so the pane
    // blends into the dialog.
    ep.setBackground(lab.getBackground()); // match the label background
    try {
        // With a null parent the dialog is centred on screen, and the call blocks until the user
        // closes it.
        JOptionPane.showMessageDialog(null,ep,title,messageType);
    } catch (Exception ex) {
          System.out.println("e(showURLInfoDialog):|"+ex.getMessage()+"|");
    }
  }

/**
 * getHTMLSupportInfo
 *
 * @return text String
 */
  public static String getHTMLSupportInfo() {
    String s;
    // The name and URLs are concatenated unescaped, so a single quote in a URL would end its href
    // attribute early.
    s="<html><body>";
    s+="<font face='verdana' size='6' color='#000066'><br/>";
    s+="<i><b>";
    s+=appName;
    s+=" </b></i>";
    s+="</font><br/>";
    //
    s+="<font face='verdana' size='3'>";
    //
    s+="<br/>Operación<br/>(funciones avanzadas e información complementaria):";
    // The visible link text is the URL itself.
    s+="<a href='"+appURL+"'>"+appURL+"</a>";s+="<br/><br/>";
    //
    s+="<br/>Plataforma Java (JRE):";
    s+="<a href='"+appJRE+"'>"+appJRE+"</a>";s+="<br/>";
    //
    s+="</font>";
    s+="<br/>";
    s+="</body></html>";
    return s;
  }
}
