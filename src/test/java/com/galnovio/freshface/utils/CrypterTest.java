/*
 * Checks that Crypter round-trips a non-ASCII password through Base64 text, and that decrypt gives
 * null for a wrong key, for bytes that are no cipher text and for empty input.
 */
package com.galnovio.freshface.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class CrypterTest {
    /**
     * A 16-byte key from two MD5 passes; the wrong key below is a single MD5 digest of the same
     * length.
     */
    private static final byte[] KEY = DigestUtils.md5(DigestUtils.md5("user:secret".getBytes()));

    @Test
    public void roundTripThroughBase64AndWrongKeyOrBadInputGivesNull() throws Exception {
        byte[] plain = "pässword".getBytes("UTF-8");
        // As PrefUtil stores it: Base64 text of the cipher bytes.
        byte[] stored = Base64.encodeBase64(new Crypter().encrypt(plain, KEY));
        byte[] cipher = Base64.decodeBase64(stored);

        assertArrayEquals(plain, new Crypter().decrypt(cipher, KEY));
        assertNull(new Crypter().decrypt(cipher, DigestUtils.md5("other".getBytes())));
        assertNull(new Crypter().decrypt("not a cipher text".getBytes(), KEY));
        assertNull(new Crypter().decrypt(new byte[0], KEY));
    }
}
