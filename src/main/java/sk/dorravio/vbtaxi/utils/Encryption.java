package sk.dorravio.vbtaxi.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts values (passwords) for the dispatch server with its RSA public key.
 */
public class Encryption {

    // The dispatch server's public key, X.509 DER in Base64.
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA09pg8eWaixaRGc/uOE4rCZAXBt6kOfxizBcATW3cHNDjEfBXyClghkz2X4bXRmFRJNplbYI9xziEAZlbOeY78+THjk9ogJXGgWscM/XdCIAiCsh7ZZs2SUMTOljZ1E/+sauIC/2BkrPbxB47mRY+w+y/S/eR+BeXCkHZQQC0F5V9dXD7ROpFk68kCvqFC8k1LbDVEWCiI2+7RYxP0HG8qS+EeaN/2jQK2ZPKeRmEp+U7IFivq8vIvCVN+59b+Dc0KcYb8k43gWX0CtzFFTo5JMPvXxqomRx6Rhn4xy8amtJUIDGyebj36QV32kmOexqKjZtDYIfpYvtAMB1SSwJVpwIDAQAB";

    private static PublicKey mPublicKey;

    public static void init(Context context) {
        try {
            // Must run before encryptRSA; if it fails, the key stays null and every encryptRSA
            // call returns null.
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * RSA/ECB/PKCS1Padding, Base64 without line breaks; null when encryption fails, so the request
     * leaves the value out.
     */
    public static String encryptRSA(String value) {
        // A null value or missing key throws inside the try and gives null.
        try {
            // PKCS#1 v1.5 padding limits one block to the key size in bytes minus 11; a longer
            // value fails and gives null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mPublicKey);
            // UTF-8, so non-ASCII characters count two or more bytes toward that limit.
            return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
