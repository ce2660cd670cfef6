package com.renvero.remotecontrol.controller;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.text.Charsets;

/**
 * Seals strings with an AES-GCM key kept in the Android Keystore. The sealed
 * form is the IV followed by the ciphertext, Base64 encoded.
 */
public final class SecretBox {

    public static final int $stable = 0;
    public static final SecretBox INSTANCE = new SecretBox();

    private static final String ALIAS = "renvero-saved-hosts";
    private static final String TRANSFORM = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;

    private SecretBox() {
    }

    /**
     * Returns null on any crypto or keystore failure, so callers must treat null as "not saved".
     */
    public final String seal(String plain) {
        plain.getClass();
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORM);
            // The keystore picks a fresh random IV for every call, which
            // is why it is read back and stored.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            iv.getClass();
            byte[] data = plain.getBytes(Charsets.UTF_8);
            data.getClass();
            byte[] sealed = cipher.doFinal(data);
            sealed.getClass();
            // Layout is the 12-byte IV, then ciphertext with the 128-bit GCM tag at its end.
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            // NO_WRAP makes the result one line with no newlines.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public final String open(String stored) {
        stored.getClass();
        try {
            byte[] raw = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORM);
            // The first IV_BYTES of the blob are the IV, and a tampered or
            // truncated blob fails here or at doFinal and returns null.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, raw, 0, IV_BYTES));
            byte[] plain = cipher.doFinal(raw, IV_BYTES, raw.length - IV_BYTES);
            plain.getClass();
            return new String(plain, Charsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the key on first use and reuses it afterwards; if the entry is deleted, everything
     * sealed before can no longer be opened.
     */
    private final SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        KeyStore.Entry existing = store.getEntry(ALIAS, null);
        KeyStore.SecretKeyEntry entry = existing instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry) existing : null;
        if (entry != null) {
            return entry.getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build();
        generator.init(spec);
        return generator.generateKey();
    }
}
