package com.garnolio.icommunityqrcode.utility;

import java.security.SecureRandom;

public class RandomGeneration {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    /**
     * The challenge sent to the Bluetooth gate: capital letters only, so that every character is
     * shifted by the gate's Vigenère cipher.
     */
    public static String generateRandomString() {
        StringBuilder challenge = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            challenge.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        return challenge.toString();
    }
}
