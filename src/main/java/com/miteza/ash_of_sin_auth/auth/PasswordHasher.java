/*
 * Hashes passwords with PBKDF2-HMAC-SHA256 and checks them against stored strings. hash draws a
 * fresh 16-byte salt, derives a 256-bit key, and joins the prefix, iteration count, salt and key
 * with '$'. verify splits that string again and re-derives a key of the stored length from the
 * stored salt and count. It then compares the two keys with MessageDigest.isEqual. Both paths go
 * through derive, which clears the key spec's password copy when it is done.
 */
package com.miteza.ash_of_sin_auth.auth;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2-HMAC-SHA256 密码散列。
 *
 * <p>存储格式：{@code pbkdf2_sha256$<迭代次数>$<Base64 盐>$<Base64 散列>}。</p>
 */
public final class PasswordHasher {

    /** 校验结果：密码是否正确，以及存储的迭代次数是否与当前配置不同（需要重新散列）。 */
    public record Result(boolean accepted, boolean needsRehash) {
    }

    private static final String PREFIX = "pbkdf2_sha256";
    /**
     * One shared result for every rejection, malformed input included, so needsRehash is never
     * true on a failed check.
     */
    private static final Result REJECTED = new Result(false, false);
    /**
     * A single SecureRandom shared by all hash calls, so each call gets its own random 16-byte
     * salt.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHasher() {
    }

    public static String hash(char[] password, int iterations) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder encoder = Base64.getEncoder();
        return PREFIX + "$" + iterations + "$" + encoder.encodeToString(salt) + "$"
                + encoder.encodeToString(derive(password, salt, iterations, 256));
    }

    /** 缺失或格式不对的散列一律不通过。 */
    public static Result verify(char[] password, String stored, int desiredIterations) {
        if (stored == null) return REJECTED;
        // split with no limit drops trailing empty strings. "pbkdf2_sha256$1000$AAAA$" therefore
        // gives three parts and fails the length check on the next line.
        String[] parts = stored.split("\\$");
        if (parts.length != 4 || !PREFIX.equals(parts[0])) return REJECTED;
        try {
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            // An empty salt part such as "pbkdf2_sha256$1000$$AAAA" is not caught here. It decodes
            // to zero bytes, PBEKeySpec then throws IllegalArgumentException, and the catch below
            // turns that into a rejection.
            if (iterations <= 0 || expected.length == 0) return REJECTED;
            // The key length follows the stored hash, not a constant. A 32-byte stored hash gives
            // 32 × 8 = 256 bits.
            byte[] actual = derive(password, salt, iterations, expected.length * 8);
            boolean accepted = MessageDigest.isEqual(expected, actual);
            // needsRehash is only raised on a correct password whose stored count differs. For
            // example, 10000 stored against 20000 desired gives (true, true).
            return new Result(accepted, accepted && iterations != desiredIterations);
        } catch (IllegalArgumentException malformed) {
            return REJECTED;
        }
    }

    private static byte[] derive(char[] password, byte[] salt, int iterations, int bits) {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bits);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException failure) {
            // Happens only if the JVM lacks the PBKDF2WithHmacSHA256 algorithm; callers get an
            // unchecked exception.
            throw new IllegalStateException(failure);
        } finally {
            // Runs on success and on failure alike, so the spec's copy of the password is wiped
            // either way.
            spec.clearPassword();
        }
    }
}
