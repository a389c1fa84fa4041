package com.garnolio.icommunityqrcode.cipher;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the codes the community server issues and the lines the remote gate's controller sends:
 * Base64 of a 16-byte IV followed by the AES/CBC/PKCS5 cipher text.
 */
public class CipherDecryption {

    private static final byte[] KEY = "iCommunityGateQR".getBytes();

    public byte[] decrypt(String encrypted) throws GeneralSecurityException {
        byte[] data = Base64.decode(encrypted.trim(), Base64.DEFAULT);
        if (data.length <= 16) {
            throw new GeneralSecurityException("not a code");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
        return cipher.doFinal(data, 16, data.length - 16);
    }
}
