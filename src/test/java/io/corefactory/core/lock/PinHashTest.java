/*
 * Checks PinHash, which validates PIN shape and hashes a PIN with a random salt. It also checks
 * LockRules, which sets and unlocks a PinLock through that hash.
 */
package io.corefactory.core.lock;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.api.PinLock;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PinHashTest {

    @Test
    void validPins() {
        assertTrue(PinHash.validPin("0000"));
        assertTrue(PinHash.validPin("1234"));
        // A PIN is exactly four ASCII digits; null, empty, three or five characters, a letter, a
        // leading space and the escaped non-ASCII string are all refused.
        for (String bad : Arrays.asList(null, "", "123", "12345", "12a4", " 123", "\uFF11\uFF12\uFF13\uFF14")) {
            assertFalse(PinHash.validPin(bad), String.valueOf(bad));
        }
    }

    @Test
    void saltedHashMatchesOnlyItsPin() {
        // The same salt and PIN give the same hash. A wrong PIN, null, or an empty stored hash
        // does not match, and a fresh salt both differs and changes the hash.
        byte[] salt = PinHash.newSalt();
        byte[] hash = PinHash.hash(salt, "4321");
        assertArrayEquals(hash, PinHash.hash(salt, "4321"));
        assertTrue(PinHash.matches(salt, hash, "4321"));
        assertFalse(PinHash.matches(salt, hash, "4322"));
        assertFalse(PinHash.matches(salt, hash, null));
        assertFalse(PinHash.matches(salt, new byte[0], "4321"));
        byte[] other = PinHash.newSalt();
        assertFalse(Arrays.equals(salt, other));
        assertFalse(Arrays.equals(hash, PinHash.hash(other, "4321")));
    }

    @Test
    void lockRulesUseTheHash() {
        // A valid PIN returns a done step holding a locked lock, while a two-digit one is
        // INVALID_PIN.
        LockRules.Step set = LockRules.setPin(true, null, null, "2468");
        assertTrue(set.done() && set.lock().locked());
        assertEquals(LockRules.Result.INVALID_PIN, LockRules.setPin(true, null, null, "24").result());
        assertEquals(LockRules.Result.WRONG_PIN, LockRules.unlock(set.lock(), "1111").result());
        // A null attempt counts as a wrong PIN, not an error.
        assertEquals(LockRules.Result.WRONG_PIN, LockRules.unlock(set.lock(), null).result());
        assertFalse(LockRules.unlock(set.lock(), "2468").lock().locked());
        // A lock whose stored hash is empty still answers WRONG_PIN, even for the right PIN.
        PinLock undecodable = new PinLock(set.lock().salt(), new byte[0], true);
        assertEquals(LockRules.Result.WRONG_PIN, LockRules.unlock(undecodable, "2468").result());
    }
}
