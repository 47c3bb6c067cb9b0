/*
 * Loads whole files or classpath resources into byte arrays, printing the message and returning
 * null on any error.
 */
package BL;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Util {
    public static byte[] getFileAsByteArray(String filename){

        byte [] data=null;

        try{
            File f = new File( filename );
            // The array is sized from File.length() and filled by repeated reads until offset
            // reaches that length, since one read may return fewer bytes.
            data = new byte[ (int)f.length() ];
            FileInputStream is = new FileInputStream( f );

            int length = (int)f.length();
            int offset = 0;

             while( offset < length )
                 offset += is.read( data, offset, length-offset );

            is.close();

             return data;

        }catch(Exception e){
            System.out.println("Error: " + e.getMessage());
            return null;
        }
    }//getFileAsByteArray()


    /**
     * A missing resource gives a null stream, whose readAllBytes call throws and leads to the null
     * return.
     */
    public static byte[] getStreamAsByteArray(String res){

        InputStream is = null;
        
        is = ClassLoader.getSystemClassLoader().getResourceAsStream(res);

        try{
            byte [] data;

            data = is.readAllBytes();

            is.close();

             return data;

        }catch(Exception e){
            System.out.println("Error: " + e.getMessage());
            try{is.close();}catch(Exception e2){}

            return null;
        }
        
    }//getStreamAsByteArray()
    
}
