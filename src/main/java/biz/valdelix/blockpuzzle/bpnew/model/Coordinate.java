/*
 * A column and row pair stored as bytes, with value-based equals and hashCode so it can serve as a
 * key in the hash sets and maps Piece builds.
 */
package biz.valdelix.blockpuzzle.bpnew.model;

import java.io.Serializable;

public class Coordinate implements Serializable {

    public byte col, row;

    public Coordinate(byte col, byte row) {
        this.col = col;
        this.row = row;
    }

    public Coordinate(int col, int row) {
        this((byte)col, (byte)row);
    }

    /**
     * Equal coordinates give equal hashes, e.g. (1,2) gives (31 + 1) * 31 + 2 = 994.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + col;
        hash = hash * 31 + row;
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (this.getClass() != o.getClass()) return false;
        Coordinate other = (Coordinate) o;
        if (this.col != other.col) return false;
        if (this.row != other.row) return false;
        return true;
    }

    @Override
    public String toString() {
        return "Coordinate: [" + col + "," + row + "]";
    }

}
