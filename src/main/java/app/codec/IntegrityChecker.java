/*
 * Checks a supplied encrypted value by decrypting it through AppComponents.crypto and computing
 * its HMAC-SHA1. The HMAC key is itself decrypted from an embedded Base64 string. The lowercase
 * hex digest is then compared with a fixed expected digest, and any exception, including a failed
 * decryption, makes the check return false.
 */
package app.codec;

import com.quavebex.corp.orders.AppComponents;

import timber.log.Timber;


import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IntegrityChecker
{
    //--------------------------------------------------------------
    // Validates the data integrity.
    //--------------------------------------------------------------
	
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Key and message are encoded with the platform default charset; each MAC byte becomes two
	 * lowercase hex digits, so 0x2f gives '2' then 'f'.
	 */
	private static String hmacSha1Hex(String msg, String key)
			throws InvalidKeyException, NoSuchAlgorithmException
	{
		final SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
		final Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(secretKeySpec);

		final byte[] bytes = mac.doFinal(msg.getBytes());
		final char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xff turns negative bytes into 0..255, so b >>> 4 and b & 0xf both stay
			// within 0..15.
			final int b = bytes[i] & 0xff;
			hex[i * 2] = HEX_DIGITS[b >>> 4];
			hex[i * 2 + 1] = HEX_DIGITS[b & 0xf];
		}

		return new String(hex);
	}


    public static boolean validateIntegrity(String hMac)
    {
        try {
			Timber.d("ValidateDataIntegrity.d: %s", hMac);
			final String htmpHex = hmacSha1Hex(AppComponents.crypto.decrypt(hMac), AppComponents.crypto.decrypt("507e2EkT1N5okjsYY/9wUe6+uEf1vjyp0sAAraZMCUBCufTBqq86pBpkVAN/D+oH15/XMwauoSgg2Es6FvQNxGNh9GIf7TLYWcz3Zj3MXjToo0U3hOjC3LD/rHGuTnKk1mGQEknsaidoT4EzMoEII1ZZkxOe+J7eace7VzxZpb4eGQYK1dv3vFzS1v0edrscroT+AlZTO0Jt2v2iMiRqT28WOw2HqzVztNIpCYke+gAfEDNPoi1CvcLn1UUNigI7jX+lxXH/fJjRq/a/Pdy6YftvdCzXnMDhPPMAIB+VB7yNGtFpytw96vVZo9daZ+jCqot/fpSxRtURjasPyE6aX2372epfPbXbq2WX9lzGULc="));
			Timber.d("ValidateDataIntegrity.htmp: %s", htmpHex);
			final String compareTo = "2fb5967c2b9ab08f4c9642393478773ea3cc1bf8";
			Timber.d("ValidateDataIntegrity.hMac: %s", compareTo);
			// Exact, case-sensitive comparison; because the digest is built from lowercase digits,
			// the expected value must be lowercase too.
			return compareTo.equals(htmpHex);
		} catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }
}
