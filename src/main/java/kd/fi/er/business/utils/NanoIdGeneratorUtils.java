/*
 * Generates random identifiers with SecureRandom. By default an id is 28 characters drawn from the
 * 62 digits and ASCII letters; a caller may instead give any length and an alphabet of 1 to 255
 * symbols.
 */
package kd.fi.er.business.utils;

import java.security.SecureRandom;

public class NanoIdGeneratorUtils {
    private static final String DEFAULT_ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String nanoId() {
        return nanoId(DEFAULT_ALPHABET, 28);
    }

    public static String nanoId(String alphabet, int size) {
        if (alphabet.isEmpty() || alphabet.length() >= 256) {
            throw new IllegalArgumentException("Alphabet must contain between 1 and 255 symbols.");
        }

        if (size <= 0) {
            throw new IllegalArgumentException("Size must be greater than zero.");
        }

        StringBuilder id = new StringBuilder(size);

        // Each byte is masked to the smallest 2^k-1 that covers the alphabet, and indexes past its
        // end are rejected so every symbol stays equally likely. With 62 symbols the mask is 63,
        // so 62 and 63 are dropped. Each batch holds ceil(1.6*63*28/62) = 46 bytes.
        int mask = (int) Math.pow(2, Math.ceil(Math.log(alphabet.length()) / Math.log(2))) - 1;
        int step = (int) Math.ceil(1.6 * mask * size / alphabet.length());

        while (true) {
            byte[] bytes = new byte[step];
            RANDOM.nextBytes(bytes);

            for (byte b : bytes) {
                int symbolIndex = b & mask;

                if (symbolIndex < alphabet.length()) {
                    id.append(alphabet.charAt(symbolIndex));

                    if (id.length() == size) {
                        return id.toString();
                    }
                }
            }
        }
    }
}
