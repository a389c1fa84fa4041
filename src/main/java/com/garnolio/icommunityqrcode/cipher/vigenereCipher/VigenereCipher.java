package com.garnolio.icommunityqrcode.cipher.vigenereCipher;

public class VigenereCipher {

    /**
     * Shifts each letter of the text by the matching letter of the key (A = 0), the key repeating
     * over the letters. Case is kept; other characters pass unchanged and use no key letter.
     */
    public static String encrypt(String text, String key) {
        StringBuilder encrypted = new StringBuilder(text.length());
        int keyIndex = 0;
        for (char c : text.toCharArray()) {
            if (Character.isLetter(c) && c < 128) {
                char base = Character.isUpperCase(c) ? 'A' : 'a';
                int shift = Character.toUpperCase(key.charAt(keyIndex++ % key.length())) - 'A';
                encrypted.append((char) (base + (c - base + shift) % 26));
            } else {
                encrypted.append(c);
            }
        }
        return encrypted.toString();
    }
}
