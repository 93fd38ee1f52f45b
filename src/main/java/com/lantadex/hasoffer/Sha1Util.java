/*
 * Produces the lowercase hex SHA-1 digest of a string, which HasOffer uses to key its stored
 * completion marker.
 */
package com.lantadex.hasoffer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Util {
	
	public static String sha1Hex(String input) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		
		MessageDigest md  = MessageDigest.getInstance("SHA-1");
		// The string is hashed as ISO-8859-1 bytes, and the byte count passed is input.length().
		md.update(input.getBytes("iso-8859-1"), 0, input.length());
        byte[] sha1hash = md.digest();
        return bytesToHex(sha1hash);
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            final int val = b;
            // Each byte gives two characters, high nibble first: 0x3F gives "3f". A negative byte
            // such as -1 still gives "ff" because of the 0x0f mask.
            for (int i = 1; i >= 0; i--) {
                int shift = i * 4;
                int nibble = (val >>> shift) & 0x0f;
                builder.append((char)(nibble <= 9 ? nibble + '0' : nibble - 10 + 'a'));
            }
        }
        return builder.toString();
    }
}
