/*
 * Keeps small string values encrypted with AES-GCM under one Android Keystore key, which
 * getOrCreateKey creates on first use. Each stored blob is the cipher's IV followed by the
 * ciphertext and tag. The storage name is bound in as associated data, so a blob only decrypts
 * under the name it was saved with. The "external_profiles" entry goes to an atomic file guarded
 * by the static LOCK, and every other name is kept as Base64 text in private shared preferences.
 * getOrCreateToken builds a per-account random token on top of load and save, and clear deletes
 * account entries from the preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class EncryptedStore {
    public final AtomicFile profileFile;
    public final SharedPreferences prefs;
    /**
     * Static, so every instance serializes reads and writes of the profile file through the same
     * monitor.
     */
    public static final Object LOCK = new Object();

    public EncryptedStore(Context context) {
        // Kept in the no-backup files directory, which Android leaves out of automatic backups.
        this.profileFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "external-profiles.enc"));
        this.prefs = context.getSharedPreferences("melbenor_device", Context.MODE_PRIVATE);
    }

    /**
     * Returns the decrypted value, or null when nothing was saved under key. A blob that fails GCM
     * authentication, for example because it was altered or saved under another name, makes
     * doFinal throw instead.
     */
    public final String load(String key) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] blob;
        if (key.equals("external_profiles")) {
            synchronized (LOCK) {
                FileInputStream input;
                try {
                    input = profileFile.openRead();
                } catch (FileNotFoundException e) {
                    return null;
                }
                try {
                    long length = profileFile.getBaseFile().length();
                    // 700028 is save's 700000-byte limit plus the 12-byte IV and the 16-byte tag.
                    // The file size is checked before reading, and the bytes actually read are
                    // checked again.
                    if (length <= 700028) {
                        byte[] allBytes = StreamBytes.readAll(input);
                        if (allBytes.length <= 700028) {
                            blob = allBytes;
                        } else {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    } else {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        ResourceCloser.closeFinally(input, th);
                    }
                }
                input.close();
            }
        } else {
            String encoded = prefs.getString(key, null);
            if (encoded == null) {
                return null;
            }
            // NO_WRAP, matching the encoding used in save.
            blob = Base64.decode(encoded, Base64.NO_WRAP);
        }
        // 12-byte IV followed by the ciphertext (empty for "") and the 16-byte GCM tag
        if (blob.length >= 28) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the first 12 bytes, and the tag is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, ByteArrays.copyRange(blob, 0, 12)));
            Charset charset = TextEncoding.CHARSET;
            // The storage name is the associated data, so it must match the name used in save byte
            // for byte.
            byte[] keyBytes = key.getBytes(charset);
            keyBytes.getClass();
            cipher.updateAAD(keyBytes);
            // Everything after the IV, meaning the ciphertext and its trailing tag, goes to
            // doFinal, which checks the tag before returning plaintext.
            return new String(cipher.doFinal(ByteArrays.copyRange(blob, 12, blob.length)), charset);
        }
        // Reached when the blob is under 28 bytes, too short to hold an IV and a tag.
        Checks.require("Failed requirement.");
        return null;
    }

    /**
     * Rejects a value whose encoded bytes exceed the limit for its name. For example, a 5,000-byte
     * value fails under a preference name but fits the profile file.
     */
    public final void save(String key, String value) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Charset charset = TextEncoding.CHARSET;
        byte[] bytes = value.getBytes(charset);
        bytes.getClass();
        int limit;
        if (key.equals("external_profiles")) {
            limit = 700000;
        } else {
            limit = 4096;
        }
        if (bytes.length <= limit) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied. The key requires randomized encryption,
            // so the cipher picks a fresh IV, read back below.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] keyBytes = key.getBytes(charset);
            keyBytes.getClass();
            cipher.updateAAD(keyBytes);
            // Read after init, once the cipher has chosen it; load assumes it is 12 bytes.
            byte[] iv = cipher.getIV();
            iv.getClass();
            byte[] valueBytes = value.getBytes(charset);
            valueBytes.getClass();
            byte[] ciphertext = cipher.doFinal(valueBytes);
            ciphertext.getClass();
            // Lays out the IV and then the ciphertext with its tag: a 12-byte IV and a 5-byte
            // value give 12 + 5 + 16 = 33 bytes.
            byte[] combined = Arrays.copyOf(iv, iv.length + ciphertext.length);
            System.arraycopy(ciphertext, 0, combined, iv.length, ciphertext.length);
            if (key.equals("external_profiles")) {
                synchronized (LOCK) {
                    FileOutputStream output = null;
                    try {
                        // AtomicFile writes to a new file and swaps it in on finishWrite.
                        // failWrite discards the partial write so the previous file stays intact,
                        // and the exception is then rethrown.
                        output = profileFile.startWrite();
                        output.write(combined);
                        profileFile.finishWrite(output);
                    } catch (Exception e) {
                        profileFile.failWrite(output);
                        throw e;
                    }
                }
                return;
            }
            // commit writes synchronously and returns whether it succeeded; on false, Checks.check
            // is called with a failure message.
            if (prefs.edit().putString(key, Base64.encodeToString(combined, Base64.NO_WRAP)).commit()) {
                return;
            }
            Checks.check("Check failed.");
            return;
        }
        // Oversized values end here, with nothing encrypted or written.
        Checks.require("Failed requirement.");
    }

    /**
     * Loads the Keystore and returns the secret key under the fixed alias, generating one there if
     * the alias holds no secret key. The randomized-encryption requirement is why save lets the
     * cipher pick the IV.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey("vpn-hub-device-v1", null);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Block mode and padding must match the cipher strings in
        // load and save.
        generator.init(new KeyGenParameterSpec.Builder("vpn-hub-device-v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
        SecretKey generated = generator.generateKey();
        generated.getClass();
        return generated;
    }

    /**
     * Deletes the fingerprint's identity and token entries, plus the enrollment and resume
     * entries, in one commit; the profile file is left alone.
     */
    public final void clear(String accountFingerprint) {
        accountFingerprint.getClass();
        if (prefs.edit().remove("identity:".concat(accountFingerprint)).remove("token:".concat(accountFingerprint)).remove("enrollment").remove("resume").commit()) {
        } else {
            Checks.check("Check failed.");
        }
    }

    /**
     * Returns the saved token for the fingerprint, or creates one: 32 random bytes become 64 hex
     * characters, saved encrypted under "token:" plus the fingerprint.
     */
    public final String getOrCreateToken(String accountFingerprint) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        accountFingerprint.getClass();
        String key = "token:".concat(accountFingerprint);
        String existing = load(key);
        if (existing == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            // Hex-encode the random bytes
            StringBuilder builder = new StringBuilder();
            for (byte value : bytes) {
                // %02x on a byte gives its unsigned value, so -1 becomes ff and 10 becomes 0a.
                builder.append(String.format("%02x", value));
            }
            existing = builder.toString();
            save(key, existing);
        }
        return existing;
    }
}
