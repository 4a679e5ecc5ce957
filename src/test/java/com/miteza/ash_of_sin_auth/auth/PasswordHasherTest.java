/*
 * Checks PasswordHasher end to end. A correct password is accepted and a wrong one refused. A
 * change in desired iterations sets needsRehash. Null, empty and malformed stored strings are all
 * rejected.
 */
package com.miteza.ash_of_sin_auth.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PasswordHasherTest {

    @Test
    void rightAndWrongPassword() {
        String stored = PasswordHasher.hash("secret1".toCharArray(), 10_000);
        assertEquals(new PasswordHasher.Result(true, false), PasswordHasher.verify("secret1".toCharArray(), stored, 10_000));
        assertEquals(new PasswordHasher.Result(false, false), PasswordHasher.verify("secret2".toCharArray(), stored, 10_000));
    }

    @Test
    void rehashWhenIterationsChange() {
        String stored = PasswordHasher.hash("secret1".toCharArray(), 10_000);
        // Stored with 10000 iterations but checked against 20000, so the correct password comes
        // back with needsRehash set.
        assertEquals(new PasswordHasher.Result(true, true), PasswordHasher.verify("secret1".toCharArray(), stored, 20_000));
    }

    @Test
    void malformedOrMissingHashIsNotAccepted() {
        // Covers null, an empty string, a missing prefix, a non-numeric count ("x"), an empty
        // salt, and an empty hash that split drops as a trailing field.
        for (String stored : new String[] {null, "", "plain", "pbkdf2_sha256$x$AAAA$AAAA", "pbkdf2_sha256$1000$$AAAA", "pbkdf2_sha256$1000$AAAA$"}) {
            assertEquals(new PasswordHasher.Result(false, false), PasswordHasher.verify("secret1".toCharArray(), stored, 10_000), stored);
        }
    }
}
