/*
 * Single-byte command and reply codes, written as ASCII characters, that BL and BLH both use for
 * the bootloader protocol.
 */
package BL;

class Cmd {
		final static byte CMD_READY_FOR_RX = 's';
      	final static byte CMD_WAIT = 'w';
	final static byte CMD_FLASH_ERR = '0';
	final static byte CMD_ONLINE	= 'O';
	final static byte CMD_PING	= 'P';
	final static byte CMD_START_PROG= 'p';
	final static byte CMD_DO_BOOT	= 'b';
	final static byte CMD_OK	    = 'k';
	
        final static byte CMD_FORCE_FACTORY_RESET	    = 'F';
}
