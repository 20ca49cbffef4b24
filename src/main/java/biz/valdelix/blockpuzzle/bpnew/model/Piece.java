/*
 * A puzzle piece: unit cells relative to the piece origin, placed on a board through offsetCol and
 * offsetRow, with a colour id and cached outline maps. buildOutline traces the boundary of the
 * cell union as directed edges between cell corners, running clockwise on screen when rows grow
 * downward. nextEdges leads from one outline corner to the next, and prevEdges leads back.
 */
package biz.valdelix.blockpuzzle.bpnew.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Piece implements Serializable {
    public int colorId;
    public PieceKey shape;

    public byte anchorCol, anchorRow;
    public byte offsetCol, offsetRow;
    public byte minRow, minCol;
    public byte maxRow, maxCol;

    public ArrayList<Coordinate> cells;

    public HashMap<Coordinate, Coordinate> prevEdges = null;
    public HashMap<Coordinate, Coordinate> nextEdges = null;

    public Piece() {
        cells = new ArrayList<Coordinate>();
    }

    /**
     * Runs once; later calls return at once with the cached maps. Corner (col,row) is a cell's
     * top-left point, and each side with no neighbouring cell adds one edge, so a single cell at
     * (0,0) gives (0,0) to (1,0) to (1,1) to (0,1) and back to (0,0).
     */
    public void buildOutline() {
        if (prevEdges != null && nextEdges != null) return;

        prevEdges = new HashMap<Coordinate, Coordinate>();
        nextEdges = new HashMap<Coordinate, Coordinate>();

        Coordinate from, to;
        Set<Coordinate> set = new HashSet<Coordinate>();
        for (Coordinate c : cells) {
            set.add(new Coordinate(c.col, c.row));
        }
        for (Coordinate c : set) {
            if (!set.contains(new Coordinate(c.col, (byte) (c.row - 1)))) {
                from = new Coordinate((byte) (c.col + 1), c.row);
                nextEdges.put(c, from);
                prevEdges.put(from, c);
            }
            if (!set.contains(new Coordinate((byte) (c.col + 1), c.row))) {
                from = new Coordinate((byte) (c.col + 1), c.row);
                to = new Coordinate((byte) (c.col + 1), (byte) (c.row + 1));
                nextEdges.put(from, to);
                prevEdges.put(to, from);
            }
            if (!set.contains(new Coordinate(c.col, (byte) (c.row + 1)))) {
                from = new Coordinate((byte) (c.col + 1), (byte) (c.row + 1));
                to = new Coordinate(c.col, (byte) (c.row + 1));
                nextEdges.put(from, to);
                prevEdges.put(to, from);
            }
            if (!set.contains(new Coordinate((byte) (c.col - 1), c.row))) {
                from = new Coordinate(c.col, (byte) (c.row + 1));
                to = new Coordinate(c.col, c.row);
                nextEdges.put(from, to);
                prevEdges.put(to, from);
            }
        }
    }
}
