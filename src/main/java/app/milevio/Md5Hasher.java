/*
 * Returns the MD5 digest of a string as lowercase hex with two characters per byte, or an empty
 * string if the MD5 algorithm cannot be obtained.
 */
package app.milevio;

import java.security.MessageDigest;

public final class Md5Hasher {
    public static String md5(String input) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        char[] inputChars = input.toCharArray();
        byte[] bytes = new byte[inputChars.length];
        for (int index = 0; index < inputChars.length; index++) {
            // Each char is cast to a byte, which keeps only its low 8 bits.
            bytes[index] = (byte) inputChars[index];
        }
        byte[] digestBytes = digest.digest(bytes);
        StringBuffer md5Buffer = new StringBuffer();
        for (byte digestByte : digestBytes) {
            int unsignedByte = digestByte & 255;
            // Bytes below 16 get a leading zero so each byte gives two digits, e.g. 0x0a becomes
            // "0a".
            if (unsignedByte < 16) {
                md5Buffer.append("0");
            }
            md5Buffer.append(Integer.toHexString(unsignedByte));
        }
        return md5Buffer.toString();
    }
}
