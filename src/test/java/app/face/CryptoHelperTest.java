/*
 * Checks CryptoHelper.deriveKeys. It must give a 16-byte AES key and a 32-byte HmacSHA256 key,
 * return the same pair on a second call and print as the two Base64 keys joined by a colon.
 */
package app.face;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    @Test
    public void deriveKeysGivesTheSameAesAndHmacPairEachTime() throws Exception {
        CryptoHelper.SecretKeyPair pair = CryptoHelper.deriveKeys(new byte[0]);
        assertEquals(16, pair.encryptionKey.getEncoded().length);
        assertEquals("AES", pair.encryptionKey.getAlgorithm());
        assertEquals(32, pair.macKey.getEncoded().length);
        assertEquals("HmacSHA256", pair.macKey.getAlgorithm());

        CryptoHelper.SecretKeyPair again = CryptoHelper.deriveKeys(new byte[0]);
        // pair and again come from separate calls, so these pass only if equals and hashCode
        // compare the keys by value.
        assertEquals(pair, again);
        assertEquals(pair.hashCode(), again.hashCode());
        assertEquals(Base64.encodeToString(pair.encryptionKey.getEncoded(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(pair.macKey.getEncoded(), Base64.NO_WRAP), pair.toString());
    }
}
