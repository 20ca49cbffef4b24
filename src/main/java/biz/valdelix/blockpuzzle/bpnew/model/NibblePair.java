/*
 * Splits a byte into its upper and lower four bits, e.g. 0xA7 gives high 10 and low 7.
 */
package biz.valdelix.blockpuzzle.bpnew.model;

public class NibblePair {

    private byte packed;
    private byte high;
    private byte low;

    public NibblePair(byte packed) {
        setRaw(packed);
    }

    public void setRaw(byte packed) {
        this.packed = packed;
        // 0xf0 = 0b11110000
        // 0xf = 0b00001111
        high = (byte)((packed & 0xf0) >> 4); // 4bit ==> 1byte
        low  = (byte)(packed & 0x0f); // no need to padding
    }

    public byte getHigh() { return high; }

    public byte getLow() { return low; }

}
