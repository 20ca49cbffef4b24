/*
 * Marks a cell by column and row, stored as bytes so int arguments outside -128 to 127 wrap. Equal
 * column and row give equal objects and hash codes, which lets the sets and maps in Piece match
 * corners by value.
 */
package biz.alrenix.puzzleblock.legend.model;

import java.io.Serializable;

public class Coordinate implements Serializable {
	public byte col;
	public byte row;
	
	public Coordinate(int c, int r){
		this((byte)c,(byte)r);
	}
	
	public Coordinate(byte c, byte r){
		this.col=c;
		this.row=r;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + col;
		result = prime * result + row;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Coordinate other = (Coordinate) obj;
		if (col != other.col)
			return false;
		if (row != other.row)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "Coordinate: ["+col+","+row+"]";
	}
}
