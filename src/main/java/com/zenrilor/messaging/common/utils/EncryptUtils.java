/*
 * Encrypts outgoing text with a recipient's Tink public keyset, manages this device's own hybrid
 * keypair stored as JSON files in the app files directory, and hashes phone numbers with SHA-256.
 * getMyPublicKeysetHandle creates the private keyset on first use through
 * getOrGenerateNewKeysetHandle and derives the public one from it. The Base64 JSON it returns is
 * the form attemptEncrypt expects as a recipient key. Hashing URL-encodes the input and salts it
 * with a stored preference value.
 */
package com.zenrilor.messaging.common.utils;

import android.content.Context;
import android.util.Base64;

import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.HybridEncrypt;
import com.google.crypto.tink.JsonKeysetReader;
import com.google.crypto.tink.JsonKeysetWriter;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.hybrid.EciesAeadHkdfPrivateKeyManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtils {
    /**
     * Passed as the associated data on encryption, so decryption must supply matching associated
     * data.
     */
    public static final byte[] EMPTY_ASSOCIATED_DATA = new byte[0];
    /**
     * Attempt to encrypt a plaintext text message with the given public key.
     *
     * @param plainTextMessage      Plain text message to encrypt
     * @param encodedMyPublicKeyset Encoded public key set to encrypt the message
     * @return Either the encrypted message, or the plaintext message if encryption failed
     */
    public static String attemptEncrypt(String plainTextMessage, String encodedMyPublicKeyset, Context context) {
        // Returns Base64 ciphertext on success. A missing key, a parse failure or an encryption
        // error falls back to returning the plaintext unchanged.
        KeysetHandle myPublicKeysetHandle;
        try {
            // The literal string "null" is treated as an absent key, just like null or empty
            // input. Only in that case is context used, for the error message.
            if(encodedMyPublicKeyset != null
                    && !encodedMyPublicKeyset.isEmpty()
                    && !encodedMyPublicKeyset.equalsIgnoreCase("null")) {
                // The key is expected as Base64 of a JSON keyset, the form produced by
                // getMyPublicKeysetHandle.
                myPublicKeysetHandle = CleartextKeysetHandle.read(JsonKeysetReader.withBytes(base64Decode(encodedMyPublicKeyset)));
                final byte[] plaintext = plainTextMessage.getBytes(StandardCharsets.UTF_8);
                HybridEncrypt hybridEncryptPrimitive = myPublicKeysetHandle.
                        getPrimitive(HybridEncrypt.class);
                final byte[] ciphertext = hybridEncryptPrimitive.encrypt(plaintext, EMPTY_ASSOCIATED_DATA);
                return base64Encode(ciphertext);
            }else{
                Console.t(context.getString(R.string.error_cannot_encrypt_user_not_latest_version));
            }
        } catch (GeneralSecurityException | IllegalArgumentException | IOException e) {
            return plainTextMessage;
        }
        return plainTextMessage;
    }

    private static String base64Encode(byte[] contents) {
        // Base64.DEFAULT inserts line breaks into long output; decoding with the same flag accepts
        // them.
        return Base64.encodeToString(contents, Base64.DEFAULT);
    }

    public static byte[] base64Decode(String encodedContents) {
        return Base64.decode(encodedContents, Base64.DEFAULT);
    }

    public static String hashPhoneNumber(String phoneNumber, String p_salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt is fed first, so the digest is SHA-256 over the salt bytes followed by the
            // phone bytes. A null salt or number is caught and yields null.
            digest.update(p_salt.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(digest.digest(phoneNumber.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String bytesToHex(byte[] hashInBytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hashInBytes) {
            // Masking with 0xff makes negative bytes positive, so -6 becomes "fa". Single digits
            // are zero-padded, so 0x0A gives "0a", and a SHA-256 digest always becomes 64
            // lowercase hex characters.
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public static String hashThis(String s){
        try{
            // URL-encoding happens before hashing, so "+12" is hashed as "%2B12". Callers
            // comparing hashes must encode the same way.
            String number = URLEncoder.encode(s, "UTF-8");
            String watch = CAPreferences.getString(CAPreference.WATER_KEY_VALUE_STRING);
            return EncryptUtils.hashPhoneNumber(number, watch);
        }catch (UnsupportedEncodingException e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // log only whether the salt is present, never its value
            FirebaseCrashlytics.getInstance().log(s+" "+(CAPreferences.getString(CAPreference.WATER_KEY_VALUE_STRING) == null ? "null" : "<set>"));
        }
        return null;
    }

    /**
     * Loads the private keyset from my_private_keyset.json, or generates an ECIES P-256 keyset and
     * writes it there as plain JSON. Later calls reuse the same keypair.
     */
    public static KeysetHandle getOrGenerateNewKeysetHandle(Context context) throws IOException, GeneralSecurityException {
        KeysetHandle privateKeysetHandle;
        File myPrivateKeyset = context.getFilesDir();
        String myPrivateKeysetPath = myPrivateKeyset+"/my_private_keyset.json";
        if (new File(myPrivateKeysetPath).exists()) {
            privateKeysetHandle = CleartextKeysetHandle.read(JsonKeysetReader.withBytes(FileUtils.filePathToBytes(myPrivateKeysetPath)));
        } else {
            privateKeysetHandle = KeysetHandle.generateNew(EciesAeadHkdfPrivateKeyManager.eciesP256HkdfHmacSha256Aes128CtrHmacSha256Template());
            CleartextKeysetHandle.write(privateKeysetHandle, JsonKeysetWriter.withFile(new File(myPrivateKeyset, "my_private_keyset.json")));
        }

        return privateKeysetHandle;
    }

    public static String getMyPublicKeysetHandle(Context context) throws IOException, GeneralSecurityException {
        File myPublicKeyset = context.getFilesDir();
        String myPublicKeysetPath = myPublicKeyset+"/my_public_keyset.json";
        // The public file is written only once. If a private keyset already exists, its public
        // half is exported; otherwise a new keypair is created first.
        if (!new File(myPublicKeysetPath).exists()) {
            KeysetHandle privateKeysetHandle = getOrGenerateNewKeysetHandle(context);
            CleartextKeysetHandle.write(privateKeysetHandle.getPublicKeysetHandle(), JsonKeysetWriter.withFile(new File(myPublicKeyset, "my_public_keyset.json")));
        }
        // Returns the stored JSON public keyset bytes, Base64-encoded.
        return Base64.encodeToString(FileUtils.filePathToBytes(myPublicKeysetPath), Base64.DEFAULT);
    }
}
