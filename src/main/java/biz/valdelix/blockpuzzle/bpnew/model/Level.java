/*
 * Describes one puzzle level: its width and height and the pieces that load builds from a compact
 * int array using the shared shape table. Each piece gets cells relative to its origin, a colour
 * id counting up from 1 and bounding limits. fitsBoard then checks whether the pieces at their
 * current offsets span exactly the level rectangle.
 */
package biz.valdelix.blockpuzzle.bpnew.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Level implements Serializable {

    /**
     * Indexed by shape id; load reads the cell pairs that follow each row's first entry.
     */
    public static int[][] shapes;

    public byte width, height;
    public ArrayList<Piece> pieces;
    public int cellCount;
    public long timestamp;
    public boolean solved;
    public byte[] savedOrder;

    public Level() {
        pieces = new ArrayList<Piece>();
    }

    /**
     * data[0] is the width, data[1] the height and each later entry a shape id, one piece per
     * entry; pieces are appended to the existing list.
     */
    public void load(int[] data) {

        Piece piece;
        width = (byte)data[0];
        height = (byte)data[1];
        int shapeCount = data.length - 2;
        int[][] defs = Level.shapes;

        // Starting at 1 keeps 0 free for Board's empty cells.
        int colorId = 1;
        for (int i = 2; i < shapeCount + 2; i++) {
            piece = new Piece();
            piece.minCol = 127;
            piece.minRow = 127;
            piece.maxCol = -128;
            piece.maxRow = -128;
            piece.shape = new PieceKey(data[i]);
            pieces.add(piece);

            piece.anchorCol = 5;
            piece.anchorRow = 5;

            piece.colorId = colorId++;

            byte x, y;
            // The first cell is always the origin, then one cell per pair with the row entry
            // before the column entry: a shape row of length 5 gives 3 cells, (0,0),
            // (defs[2],defs[1]) and (defs[4],defs[3]).
            int rects = (defs[data[i]].length - 1) / 2 + 1;
            for (int j = 0; j < rects; j++) {
                if (j > 0) {
                    x = (byte)defs[data[i]][j * 2];
                    y = (byte)defs[data[i]][j * 2 - 1];
                } else {
                    x = 0;
                    y = 0;
                }

                if (x < piece.minCol) piece.minCol = x;
                if (y < piece.minRow) piece.minRow = y;
                if (x > piece.maxCol) piece.maxCol = x;
                if (y > piece.maxRow) piece.maxRow = y;

                Coordinate coord = new Coordinate(x, y);
                piece.cells.add(coord);
            }
        }
    }

    /**
     * Grows a bounding box over all placed cells, fails early once its area exceeds width times
     * height, and succeeds only if the final box is exactly width by height.
     */
    public boolean fitsBoard() {

        int minCol = Integer.MAX_VALUE, maxCol = Integer.MIN_VALUE;
        int minRow = Integer.MAX_VALUE, maxRow = Integer.MIN_VALUE;
        int cellCount = width * height;
        Piece p;
        int col, row;

        for (Piece piece : pieces) {
            p = piece;
            for (Coordinate c : p.cells) {
                col = c.col + p.offsetCol;
                row = c.row + p.offsetRow;
                if (col < minCol) minCol = col;
                if (col > maxCol) maxCol = col;
                if (row < minRow) minRow = row;
                if (row > maxRow) maxRow = row;
            }
            if ((maxCol - minCol + 1) * (maxRow - minRow + 1) > cellCount) {
                return false;
            }
        }

        return (maxCol - minCol + 1) == width && (maxRow - minRow + 1) == height;
    }
}
