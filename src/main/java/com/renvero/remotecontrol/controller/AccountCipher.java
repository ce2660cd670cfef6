/*
 * Turns an account password and a host id into a 32-byte AES key, then seals and opens strings
 * under that key. deriveKey has to run first, and its result is the key passed to seal and open.
 * seal puts a fresh random nonce in front of the ciphertext, and open reads it back from the same
 * place, so the two methods depend on IV_BYTES and PREFIX matching.
 */
package com.renvero.remotecontrol.controller;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * AES-256-GCM sealing for stored host credentials.
 *
 * Sealed text is "v1:" + base64(iv ‖ ciphertext ‖ tag). The key is derived
 * with PBKDF2WithHmacSHA256 from the account password, salted with the
 * trimmed, lower-cased host id, so one password gives a separate key per host.
 */
public final class AccountCipher {

    private static final int IV_BYTES = 12;
    private static final String PREFIX = "v1:";
    /**
     * PBKDF2 iteration count. Changing it changes every derived key, so text sealed earlier would
     * no longer open.
     */
    private static final int ROUNDS = 120000;
    public static final AccountCipher INSTANCE = new AccountCipher();

    private AccountCipher() {}

    public final byte[] deriveKey(String hostId, String password) {
        try {
            // Kotlin trim plus Locale.ROOT lower-casing makes " Host-A " and "host-a" give the
            // same salt and key, whatever the device locale is.
            String normalized = StringsKt.trim(hostId).toString().toLowerCase(Locale.ROOT);
            byte[] salt = "renvero-hosts:".concat(normalized).getBytes(Charsets.UTF_8);
            // A length of 256 bits gives 32 key bytes, which makes the SecretKeySpec below an
            // AES-256 key.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ROUNDS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .getEncoded();
        } catch (Throwable thrown) {
            // rethrow never returns. It throws the caught exception itself, unwrapped, and the
            // throw statement only satisfies Java's return rules.
            throw rethrow(thrown);
        }
    }

    public final String open(byte[] key, String sealed) {
        try {
            // The prefix check is case-sensitive. Text without "v1:" falls through to the null
            // return, so callers cannot tell it apart from a wrong key.
            if (StringsKt.startsWith(sealed, PREFIX, false)) {
                byte[] raw = Base64.getDecoder().decode(sealed.substring(PREFIX.length()));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The first 12 decoded bytes become the GCM nonce. Decoded input shorter than that
                // throws here and is caught, giving null.
                cipher.init(
                        Cipher.DECRYPT_MODE,
                        new SecretKeySpec(key, "AES"),
                        new GCMParameterSpec(128, raw, 0, IV_BYTES));
                // doFinal checks the 128-bit tag before it returns plaintext, and a mismatch
                // throws into the catch below.
                return new String(
                        cipher.doFinal(raw, IV_BYTES, raw.length - IV_BYTES),
                        Charsets.UTF_8);
            }
        } catch (Exception e) {
            // wrong key or tampered data
        }
        return null;
    }

    public final String seal(byte[] key, String plaintext) {
        try {
            byte[] iv = new byte[IV_BYTES];
            // A new nonce on every call means the same plaintext seals to different text each
            // time. GCM relies on never reusing a nonce with one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, iv));
            Base64.Encoder encoder = Base64.getEncoder();
            byte[] sealed = cipher.doFinal(plaintext.getBytes(Charsets.UTF_8));
            int length = sealed.length;
            // copyOf keeps the IV and pads with zeros up to the full length, then arraycopy fills
            // in after it. For a 5-byte plaintext, doFinal gives 21 bytes, combined is 33 bytes,
            // and the result is "v1:" plus 44 base64 characters.
            byte[] combined = Arrays.copyOf(iv, IV_BYTES + length);
            System.arraycopy(sealed, 0, combined, IV_BYTES, length);
            return PREFIX + encoder.encodeToString(combined);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Throws checked exceptions without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable leaves unchanged and needs no
        // throws clause at the call sites.
        throw (T) thrown;
    }
}
