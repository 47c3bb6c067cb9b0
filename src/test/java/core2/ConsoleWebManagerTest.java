/*
 * Checks that the support HTML contains the program name and links to both addresses.
 */
package core2;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConsoleWebManagerTest {

    @Test
    public void supportPageLinksBothAddresses(){
        String s = ConsoleWebManager.getHTMLSupportInfo();
        assertTrue(s.contains(ConsoleWebManager.appName));
        // The link must use single quotes exactly as written here.
        assertTrue(s.contains("<a href='"+ConsoleWebManager.appURL+"'>"));
        assertTrue(s.contains("<a href='"+ConsoleWebManager.appJRE+"'>"));
    }
}
