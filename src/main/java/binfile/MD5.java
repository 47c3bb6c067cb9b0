package binfile;

import java.security.MessageDigest;

public class MD5 {

    private static MD5 instance = null;

    public static MD5 getInstance(){
        if(instance==null) instance = new MD5();
        return instance;
    }

    //@return the MD5 of data as 32 lowercase hex characters, as md5sum prints it
    public String hashData(byte[] data) throws Exception{
        byte[] hash = MessageDigest.getInstance("MD5").digest(data);
        StringBuilder s = new StringBuilder();
        for(byte b : hash)
            s.append(String.format("%02x", b));
        return s.toString();
    }
}
