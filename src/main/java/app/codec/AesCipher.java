/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns Base64 text via
 * Base64Codec, and decryption reverses those steps. Both directions build the key and IV from the
 * same two static strings, so text only round-trips while those strings stay unchanged.
 */
package app.codec;

import timber.log.Timber;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
    private static String keyStr = "YOUR_AES_KEY_16B";
    private static String ivStr = "YOUR_AES_IV_16BY";
    
    @SuppressWarnings("RedundantThrows")
    public String decrypt(String encrypted) throws Exception
    {
        byte[] encryptedBytes = Base64Codec.decode(encrypted);
        // getBytes uses the platform default charset; AES needs a 16, 24 or 32 byte key and CBC a
        // 16 byte IV, otherwise init throws.
        SecretKeySpec key = new SecretKeySpec(keyStr.getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec(ivStr.getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        // A wrong key or corrupted input usually fails the padding check here and throws to the
        // caller, since decrypt does not catch.
        byte[] contents = cipher.doFinal(encryptedBytes);
        return new String(contents);
    }
    
    public String encrypt(String input)
    {
        try
        {
            SecretKeySpec key = new SecretKeySpec(keyStr.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(ivStr.getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(input.getBytes());
            return Base64Codec.encode(encrypted);
        }
        catch (Exception e)
        {
            Timber.e(e);
            // On any failure the exception's message is returned in place of Base64 ciphertext.
            return e.getMessage();
        }
    }
}
