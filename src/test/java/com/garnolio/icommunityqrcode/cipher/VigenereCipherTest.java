/*
 * Checks VigenereCipher.encrypt against known ciphertexts for a repeating key, for mixed letter
 * case, and for characters that are not letters.
 */
package com.garnolio.icommunityqrcode.cipher.vigenereCipher;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VigenereCipherTest {

    @Test
    public void lettersAreShiftedByTheRepeatingKey() {
        assertEquals("LXFOPVEFRNHR", VigenereCipher.encrypt("ATTACKATDAWN", "LEMON"));
        assertEquals("GATEGATE", VigenereCipher.encrypt("AAAAAAAA", "GATE"));
    }

    @Test
    public void caseIsKeptAndOtherCharactersUseNoKeyLetter() {
        // Only the letters A, a, A, b take the key letters G, A, T, E, which gives G, a, T, f; the
        // '-', the space and the '7' pass through unchanged.
        assertEquals("Ga-Tf 7", VigenereCipher.encrypt("Aa-Ab 7", "GATE"));
    }
}
