package biz.alrenix.puzzleblock.legend.model;

import java.io.Serializable;

/**
 * A piece's shape index in the shape table; pieces of equal shape share renderer cache entries.
 */
public class PieceShape implements Serializable {
	public final int index;

	public PieceShape(int index) {
		this.index = index;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PieceShape && ((PieceShape) o).index == index;
	}

	@Override
	public int hashCode() {
		return index;
	}
}
