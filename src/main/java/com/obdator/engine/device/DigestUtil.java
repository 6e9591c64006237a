/*
 * Hashes files, streams and strings, and converts between bytes and hex text. The file methods
 * open the path, run it through digestStream in 32 KB chunks and close it. digestStream returns
 * uppercase hex, so sha256Lowercase lowercases it again. The string methods use SHA-256 with
 * lowercase hex from toHex, and the salted ones lowercase the input before appending the salt.
 */
package com.obdator.engine.device;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {

    public static String md5(String filePath) {
        return digestFile(filePath, "MD5");
    }

    public static String sha1(String filePath) {
        return digestFile(filePath, "SHA-1");
    }

    public static String sha256Lowercase(String filePath) {
        return digestFile(filePath, "SHA-256").toLowerCase();
    }

    /**
     * Returns "" when the file can't be opened or read. An unknown algorithm name becomes a
     * RuntimeException, and errors on close are ignored.
     */
    private static String digestFile(String filePath, String algorithm) {
        String digestString = "";
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            digestString = digestStream(inputStream, MessageDigest.getInstance(algorithm));
        } catch (IOException ioException) {
            // Nothing
        } catch (NoSuchAlgorithmException noSuchAlgoException) {
            throw new RuntimeException("this should never happen: " + noSuchAlgoException.getLocalizedMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                // Nothing
            }
        }
        return digestString;
    }

    /**
     * Reads until read returns -1, and a zero-length read just loops again. The caller keeps the
     * stream, which isn't closed here.
     */
    public static String digestStream(InputStream stream, MessageDigest digest) throws IOException {
        String hash = "";
        StringBuilder digestBuilder = new StringBuilder("");
        byte[] byte_buffer = new byte[1024 * 32];
        while (true) {
            int read = stream.read(byte_buffer);
            if (read > 0) {
                digest.update(byte_buffer, 0, read);
            }
            if (read == -1) {
                byte[] messageDigest = digest.digest();
                for(byte b: messageDigest) {
                    // Adding 0x100 forces three hex digits, so substring(1) keeps two with any
                    // leading zero: byte 0x0A gives "10a", then "0a".
                    digestBuilder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
                    hash = digestBuilder.toString();
                }
                return hash.toUpperCase();
            }
        }
    }

    public static String sha256Hex(String toHash) {
        String hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset. If SHA-256 is unavailable the result is
            // null.
            byte[] bytes = toHash.getBytes();
            hash = toHex(digest.digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            hash = null;
        }
        return hash;
    }

    public static String doubleSaltedHash(String stringToHash, String salt) {
        String hash = null;
        try {
            // The inner result is already lowercase hex, so lowercasing it again changes nothing
            // before the salt is appended a second time.
            hash = hashWithSalt(hashWithSalt(stringToHash, salt), salt);
        } catch (Exception e) {
            // nothing
        }
        return hash;
    }

    public static String hashWithSalt(String stringToHash, String salt) {
        String hashedString = null;
        if (stringToHash != null && salt != null) {
            // Only the input is lowercased, not the salt, so "ABC" with salt "Salt" hashes
            // "abcSalt".
            stringToHash = stringToHash.toLowerCase();
            hashedString = sha256Hex(stringToHash + salt);
        }
        return hashedString;
    }

    public static String toHex(byte[] bytes) {
        String HEXCHARS = "0123456789abcdef";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte currentByte : bytes) {
            // The high nibble comes first: byte -1 masks to 0xF0 >> 4 = 15 and 0x0F = 15, which
            // gives "ff".
            sb.append(HEXCHARS.charAt((currentByte & 0xF0) >> 4)).append(HEXCHARS.charAt(currentByte & 0x0F));
        }
        return sb.toString();
    }

    public static byte[] fromHex(String hexString) {
        byte[] bytes = null;
        try {
            int len = hexString.length();
            // An odd length returns null. "0aff" decodes to {10, -1}, and any pair that isn't hex
            // makes the whole result null.
            if (len % 2 != 0) {
                return null;
            }
            bytes = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                bytes[i / 2] = (byte) Integer.parseInt(hexString.substring(i, i + 2), 16);
            }
        } catch (NumberFormatException e) {
            // invalid hex input returns null
            bytes = null;
        }
        return bytes;
    }

}
