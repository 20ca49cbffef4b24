package biz.valdelix.blockpuzzle.bpnew;

/**
 * Decodes the Base64 text of keys and purchase signatures.
 */
public class Base64 {
    public static byte[] decode(String text) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException | NullPointerException ex) {
            throw new Base64DecoderException(String.valueOf(ex.getMessage()));
        }
    }
}
