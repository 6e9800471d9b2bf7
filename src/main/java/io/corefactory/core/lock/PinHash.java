package io.corefactory.core.lock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Salted PIN hashing: SHA-256 over the salt followed by the PIN's digits, compared in constant time.
 */
final class PinHash {

    private static final int SALT_BYTES = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PinHash() {
    }

    /** Exactly four ASCII digits. */
    static boolean validPin(String pin) {
        return pin != null && pin.length() == 4 && pin.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    static byte[] newSalt() {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        return salt;
    }

    static byte[] hash(byte[] salt, String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(pin.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException cause) {
            throw new IllegalStateException("SHA-256 is not available.", cause);
        }
    }

    /** Whether the PIN hashes to {@code hash}; never for a missing PIN or an empty hash. */
    static boolean matches(byte[] salt, byte[] hash, String pin) {
        return pin != null && hash.length > 0 && MessageDigest.isEqual(hash, hash(salt, pin));
    }
}
