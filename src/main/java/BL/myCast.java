/*
 * Converts between signed bytes and unsigned ints 0-255, e.g. 200 and -56.
 */
package BL;

public class myCast {
    static byte intToByte(int i){
        if(i<128) return (byte)i;
        return(byte)(i-256);
    }

    static int byteToInt(byte i){
        if(i>=0) return i;
        return 256+i;
    }
}
