/*
 * Reversible text encoding plus a hex digest helper. Encode XORs each byte of the text with a
 * repeating key, then Base64-encodes and URL-encodes the result, and Decode undoes these steps in
 * reverse order. Both methods log their result and return an empty string on any exception.
 */
package com.elravo.giservices.utils;

import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class GIUtils {
	private static String keyPartA = "";
	private static String keyPartB = "";
	private static String keyPartC = "";
	private static String keyPartD = "";
	

	public static String Decode(String rawData) {		
		try {
			String decoded = URLDecoder.decode(rawData, "UTF-8");
			// strip trailing padding before decoding
			while (decoded.length() > 0 && decoded.endsWith("=")) {
				decoded = decoded.substring(0, decoded.length() - 1);
			}
			byte[] data = Base64.decode(decoded,0);			
		    // The key parts are joined in the same order as in Encode, and changing either order
		    // breaks the round trip.
		    byte[] key = (keyPartC+keyPartB+keyPartA+keyPartD).getBytes();
		    
		    StringBuffer sb = new StringBuffer();
		    
		    for (int i = 0; i < data.length; i++) {
		      int dc = (char) data[i] ^ (char) key[i % key.length];		      
		      char c = (char) dc;		        
		      sb.append(c);
		      
		    }
    		String result = sb.toString();
    		GILogger.d(""+result);
		    return result;
		} catch(Exception ex) {
			GILogger.d("!!!! D FAIL: "+ex.getMessage()+" / ");
			return "";
		}
		 
	}
	
	public static String Encode(String rawData) {
		try {
			byte[] data = rawData.getBytes();
		    byte[] key = (keyPartC+keyPartB+keyPartA+keyPartD).getBytes();
		    
		    ByteBuffer buff = ByteBuffer.allocate(data.length);
		    
		    for (int i = 0; i < data.length; i++) {
		      int dc = (char) data[i] ^ (char) key[i % key.length];		      
		      char c = (char) dc;		        
		      // Casting back to byte keeps only the low 8 bits, so each output byte is the data
		      // byte XOR the key byte at i modulo the key length.
		      buff.put((byte)c);		      
		    }    		
    		// Base64 flag 0 is the default mode, which can insert line breaks. URL encoding then
    		// escapes those along with the +, / and = characters, and Decode reverses this with
    		// URLDecoder first.
    		String result = URLEncoder.encode(Base64.encodeToString(buff.array(),0),"UTF-8").toString();
    		GILogger.d(""+result);
		    return result;
		} catch(Exception ex) {
			GILogger.d("!!!! D FAIL: "+ex.getMessage()+" / ");
			return "";
		}
		 
	}
		
	public static String GetMD5Hash(String source) {
	    MessageDigest messageDigest;
	    try {
	        messageDigest = MessageDigest.getInstance("");
	        messageDigest.update(source.getBytes());
	        byte messageDigestMD5[] = messageDigest.digest();	        		   
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigestMD5) {
	            // Masking with 0xFF gives the unsigned byte value, and padding then makes two hex
	            // digits: byte -1 gives "ff" and byte 10 gives "0a". Any exception yields an empty
	            // string.
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);	            	            
	        }
	        return hexString.toString();
	    } catch (Exception e) {	        
	    }	    
	    return "";
	}
	

}
