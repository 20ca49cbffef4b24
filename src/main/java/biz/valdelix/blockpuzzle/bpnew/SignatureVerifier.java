/*
 * Checks SHA1withRSA signatures over string data against an RSA public key given as Base64 X.509
 * text. verifyWithDefaultKey supplies a key embedded here, verifyWithKeyString rejects empty input
 * and parses the key, and verifyWithKey runs the check. Key parsing errors surface as exceptions,
 * while failures during verification return false.
 */
package biz.valdelix.blockpuzzle.bpnew;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    public static boolean verifyWithDefaultKey(String data, String signature) {
        // The first argument is a Base64 X.509 RSA public key.
        return verifyWithKeyString("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlv7+RuodbtynpRWyOf3DOsRPuRHg6k8t0krQmriJqWl8PYmaJFzfq0zE3pd1yX/LsuuGO6oxlyxzrIe1SFrNpMn+rRHP6x0PwrqCDCFlOqCMQr7IMfXHCJ5FAFYlXKOEbxmoPbdjJSIkGLJ1dPXk5JRBthTlDSZqc3gJZHXM8J3Ie/MCEIJVrGlg6YBnoMZdQkJXPv5ql9DUg9NjiaJlCMvGi6hbja5v49PNx9C44h3yTxpDrzXV1HsRrUKzGfb4hT1os2uWzW7qSoum9HL4Ty0ka5kev/6RupXZWjGxVHfcaxan1LamC9Vi0HRESLERGk7hNBw/vM4B2D2HNR0iKQIDAQAB",
                data, signature);
    }

    public static boolean verifyWithKeyString(String keyStr, String data, String signature) {
        // TextUtils.isEmpty is true for null and empty strings alike, so a missing key, data or
        // signature returns false before any parsing.
        if ((TextUtils.isEmpty(data)) || (TextUtils.isEmpty(keyStr)) || (TextUtils.isEmpty(signature))) {
            return false;
        }
        // A malformed key throws IllegalArgumentException here instead of returning false.
        PublicKey key = parsePublicKey(keyStr);
        return verifyWithKey(key, data, signature);
    }

    public static PublicKey parsePublicKey(String keyStr) {
        try {
            byte[] bytes = Base64.decode(keyStr);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException lEx) {
            throw new IllegalArgumentException(lEx);
        }
    }

    public static boolean verifyWithKey(PublicKey key, String signedData, String signature) {
        Signature sig;
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes uses the platform default charset, so signer and verifier must encode the
            // data the same way.
            sig.update(signedData.getBytes());
            // The signature is Base64 text; text that does not decode counts as a failed check.
            if (!sig.verify(Base64.decode(signature))) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        } catch (Base64DecoderException lEx) {
        }
        return false;
    }
}
