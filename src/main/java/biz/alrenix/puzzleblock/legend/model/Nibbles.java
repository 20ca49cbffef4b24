/*
 * Splits a byte into its high and low four bits, e.g. 0xA5 gives high 10 and low 5.
 */
package biz.alrenix.puzzleblock.legend.model;

public class Nibbles {
	private byte high;
	private byte low;
	private byte value;
	
	public Nibbles(byte value){
		setValue(value);
	}
	
	public void setValue(byte value){
		this.value=value;
		high=(byte)((value&0xF0)>>4);
		low=(byte)(value&0x0F);
	}
	
	public byte getHigh(){
		return high;
	}
	public byte getLow(){
		return low;
	}
}
