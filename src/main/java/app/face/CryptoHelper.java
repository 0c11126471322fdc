/*
 * Derives an AES key and an HMAC-SHA256 key from a fixed password and a Base64-decoded salt using
 * PBKDF2, and returns them together as a SecretKeyPair. Before deriving, ensureInitialized loads a
 * device byte array built from the build fingerprint and serial, once per process, guarded by a
 * flag shared across threads. The derivation itself never reads those bytes.
 */
package app.face;

import android.os.Build;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    /**
     * Set only after DeviceSeed has loaded, and checked both before and inside the lock so later
     * calls return without locking.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static SecretKeyPair deriveKeys(byte[] diversifier) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] encoded = "PASSWORD_PLACEHOLDER".getBytes();
        String password = new String(encoded);
        byte[] encoded2 = "SALT_PLACEHOLDER".getBytes();
        byte[] salt = Base64.decode(new String(encoded2), Base64.NO_WRAP);
        ensureInitialized();
        // 384 bits yields 48 bytes, exactly the 16 AES bytes plus the 32 HMAC bytes split out
        // below. Changing the length, the iteration count or the salt changes both keys.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 384);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        SecretKey secret = factory.generateSecret(spec);
        byte[] keyBytes = secret.getEncoded();
        // The first 16 derived bytes form the AES key, the following 32 the HMAC key.
        byte[] encryptionKeyBytes = new byte[16];
        System.arraycopy(keyBytes, 0, encryptionKeyBytes, 0, encryptionKeyBytes.length);
        byte[] macKeyBytes = new byte[32];
        // Copies bytes 16 through 47, starting right where the AES key ends.
        System.arraycopy(keyBytes, encryptionKeyBytes.length, macKeyBytes, 0, macKeyBytes.length);
        SecretKeySpec encryptionKey = new SecretKeySpec(encryptionKeyBytes, "AES");
        SecretKeySpec macKey = new SecretKeySpec(macKeyBytes, "HmacSHA256");
        return new SecretKeyPair(encryptionKey, macKey);
    }

    public static void ensureInitialized() {
        if (initialized.get()) return;

        // The second check stops a thread that waited on the lock from loading again. The flag is
        // set only after preload returns, so an initializer that throws leaves it false.
        synchronized (DeviceSeed.class) {
            if (initialized.get()) return;

            DeviceSeed.preload();
            initialized.set(true);
        }
    }

    public static final class DeviceSeed {
        /**
         * UTF-8 bytes of the build fingerprint followed by the serial, with each part left out
         * when null.
         */
        public final static byte[] deviceBytes;

        static {
            StringBuilder deviceNameBuilder = new StringBuilder();

            String fingerprint = Build.FINGERPRINT;
            if (fingerprint != null) {
                deviceNameBuilder.append(fingerprint);
            }

            String serial;
            try {
                // SERIAL is read by reflection, and any exception leaves serial null, so only the
                // fingerprint is used.
                serial = (String) Build.class.getField("SERIAL").get(null);
            } catch (Exception e) {
                serial = null;
            }
            if (serial != null) {
                deviceNameBuilder.append(serial);
            }

            byte[] value;
            try {
                value = deviceNameBuilder.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("UTF-8 encoding not supported");
            }
            deviceBytes = value;
        }

        // Calling this forces the static initializer to run.
        public static void preload() {
        }
    }

    public static class SecretKeyPair {
        public SecretKey encryptionKey;
        public SecretKey macKey;

        public SecretKeyPair(SecretKey encryptionKey, SecretKey macKey) {
            this.encryptionKey = encryptionKey;
            this.macKey = macKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || SecretKeyPair.class != o.getClass()) return false;

            SecretKeyPair that = (SecretKeyPair) o;

            // Compares MAC keys first, then AES keys; a null key in this pair makes the comparison
            // throw NullPointerException.
            if (!macKey.equals(that.macKey)) return false;

            return encryptionKey.equals(that.encryptionKey);
        }

        @Override
        public int hashCode() {
            // Example: an AES hash of 1 and a MAC hash of 2 give (1 + 31) * 31 + 2 = 994.
            int result = (encryptionKey.hashCode() + 31) * 31;
            return macKey.hashCode() + result;
        }

        @Override
        public String toString() {
            // Joins both raw keys as Base64 without line breaks, AES key first, separated by a
            // colon.
            return Base64.encodeToString(encryptionKey.getEncoded(), Base64.NO_WRAP)
                    + ":"
                    + Base64.encodeToString(macKey.getEncoded(), Base64.NO_WRAP);
        }
    }
}
