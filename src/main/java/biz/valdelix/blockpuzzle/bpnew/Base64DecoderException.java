/*
 * Checked exception thrown by Base64.decode, carrying the message of the decoder error it
 * replaces.
 */
package biz.valdelix.blockpuzzle.bpnew;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
