/*
 * Validates a firmware image held in memory and returns its payload. The layout read is: four
 * header bytes matching headerCheck, a version line ended by '\n' that is appended to version, the
 * payload, 32 bytes of stored MD5 text and 2 trailing bytes. The hash covers everything before
 * those last 34 bytes. Every failure throws an Exception with a Spanish message.
 */
package binfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class BinReader {


    static final int MIN_HEADER_SIZE = 4;
    static final int md5_size = 32;
    static final int eof_size = 2;

    public static final int ERR_BIN_NOT_VALID = -1;
    public static final int ERR_CANT_OPEN_FILE= -2;
    public static final int ERR_READING= -3;


    //@param headerCheck 4 chars with file validity and product check
    public static byte[] readBin(String headerCheck, byte[] data, StringBuffer version) throws Exception{


        long filesize = data.length;
        int offset=0;
        InputStream inputStream = new ByteArrayInputStream(data);


        // Images under 1000 bytes are rejected before anything is read.
        if(filesize<1000){
            throw new Exception("Formato no válido.");
        }

        //Check header size
        byte[] header = new byte[MIN_HEADER_SIZE];
        try{
            if(inputStream.read(header)!=MIN_HEADER_SIZE){
                throw new Exception("Error leyendo archivo");
            }
        }catch(Exception e){
            throw new Exception("Error leyendo archivo");
        }
        offset +=MIN_HEADER_SIZE;



        //Check header type
        int err=0;

        // Each header byte is compared with the character code at the same position of
        // headerCheck; any mismatch means wrong format or wrong product.
        if(header[0]!=headerCheck.charAt(0))err=1;
        if(header[1]!=headerCheck.charAt(1))err=1;
        if(header[2]!=headerCheck.charAt(2))err=1;
        if(header[3]!=headerCheck.charAt(3))err=1;

        if(err==1){
            throw new Exception("Formato no válido o el firmware no es para el producto seleccionado");
        }


        /* Read the version string, terminated by a newline. */

        byte[] b = new byte[1];

        // b[0] starts at 0, so the loop runs at least once. The newline ends the loop without
        // being appended, and every byte read, including the newline, adds to offset.
        while((b[0]!='\n')){
            try{
                if(inputStream.read(b)!=b.length){
                    throw new Exception("Error leyendo archivo");
                }else{
                    offset++;
                }
            }catch(Exception e){
                throw new Exception("Error leyendo archivo");
            }

            if(b[0]=='\n')break;

            version.append((char)b[0]);
        }


        //Read data part
        byte[] dest =new byte[ (int)filesize - offset - md5_size - eof_size];
        // The payload is what follows the header and version line, minus hash and trailer. For
        // 2000 bytes with version line "1.2\n", offset is 8, so the payload is 2000-8-32-2 = 1958
        // bytes.
        try{
            if(inputStream.read(dest)!=dest.length){
                throw new Exception("Error leyendo archivo");
            }
        }catch(Exception e){
            throw new Exception("Error leyendo archivo");
        }

        //Hash part
        byte[] md5_str = new byte[md5_size];
        try{
            if(inputStream.read(md5_str)!=md5_str.length){
                throw new Exception("Error leyendo archivo");
            }
        }catch(Exception e){
            throw new Exception("Error leyendo archivo");
        }

        inputStream.close();


        //Reopen file for data read
        inputStream = new ByteArrayInputStream(data);


        //Validate MD5
        int data_used = (int)filesize - md5_size - eof_size;
        // A new stream rereads from the start, since the hash covers header, version and payload:
        // 2000-34 = 1966 bytes in the example above.
        byte[] data_to_hash = new byte[data_used ];
        try{
            if(inputStream.read(data_to_hash)!=data_to_hash.length){
                throw new Exception("Error leyendo archivo");
            }
        }catch(Exception e){
            throw new Exception("Error leyendo archivo");
        }

        MD5 md5 = MD5.getInstance();
        String calc_hash = md5.hashData(data_to_hash);
        System.out.println("_hash: "+calc_hash);

        String savedhash = new String(md5_str);

        // The stored 32 bytes are compared as text with the string that MD5.hashData returns.
        if(!savedhash.equals(calc_hash)){
            System.out.println("d "+savedhash.length()+calc_hash.length());
            throw new Exception("Hash MD5 no coincide: "+savedhash+" "+calc_hash);
        }


        return dest;
    }


};//class
