package biz.valdelix.blockpuzzle.bpnew.model;

import java.io.Serializable;

/**
 * A piece's shape index in the shape table; pieces of equal shape share renderer cache entries.
 */
public class PieceKey implements Serializable {
    public final int index;

    public PieceKey(int index) {
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PieceKey && ((PieceKey) o).index == index;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
