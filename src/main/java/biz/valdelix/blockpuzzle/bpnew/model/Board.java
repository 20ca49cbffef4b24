/*
 * Holds the play state for one level: where each piece sits on a cell grid sized to the app's rows
 * and columns, plus a random piece order and a step counter. Each piece keeps its position in
 * offsetCol and offsetRow, and grid and colorGrid are rebuilt from those offsets. A placement that
 * falls off the grid or does not cover the level area falls back to resetGrid, which packs the
 * pieces from the bottom row up. Moves go through shift, which pushes a piece and every piece in
 * its path one cell at a time. The dirty flag is raised by step changes and cleared by
 * rebuildGrid.
 */
package biz.valdelix.blockpuzzle.bpnew.model;

import biz.alrenix.puzzleblock.legend.AppController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Board implements Serializable {

    public boolean dirty;
    public Level level;
    /**
     * Same list object as level.pieces, so moving a piece here also moves it in the level.
     */
    public ArrayList<Piece> pieces;
    /**
     * cellCount is the level area, width times height; step runs from 0 up to the piece count
     * through advance, or takes any value through setStep.
     */
    public int cellCount, step;
    /**
     * Indexed [row][col] over the whole app grid; holds the piece covering each cell, or null.
     */
    public Piece[][] grid;
    /**
     * Same layout as grid but holds colorId, with 0 marking an empty cell, which is what tryPlace
     * tests.
     */
    public int[][] colorGrid;
    /**
     * Centre the level in the app grid, e.g. 10 rows and a level height of 6 give offsetY 2.
     */
    public static int offsetX, offsetY;
    private int pieceCount;
    public byte[] order;

    public Board(Level level) {
        Board.offsetY = (AppController.instance.rows - level.height) / 2;
        Board.offsetX = (AppController.instance.columns - level.width) / 2;
        dirty = false;
        this.level = level;
        this.colorGrid = new int[AppController.instance.rows][AppController.instance.columns];
        this.grid = new Piece[AppController.instance.rows][AppController.instance.columns];
        this.pieces = level.pieces;
        this.pieceCount = pieces.size();

        // Paints pieces at their stored offsets; an offset outside the grid makes rebuildGrid call
        // resetGrid.
        this.rebuildGrid();
        this.cellCount = level.width * level.height;
        this.order = new byte[pieceCount];
        this.shuffleOrder();

        Piece p;
        Coordinate c;
        int col, row, cells;
        // Flattens each occupied cell to col + row * columns; overlapping pieces share an index,
        // so fewer distinct indices than cellCount means the stored layout does not fill the
        // level.
        Set<Integer> locations = new HashSet<Integer>();
        for (int i = 0; i < pieceCount; i++) {
            p = pieces.get(i);
            cells = p.cells.size();
            for (int j = 0; j < cells; j++) {
                c = p.cells.get(j);
                col = c.col + p.offsetCol;
                row = c.row + p.offsetRow;
                locations.add(col + row * AppController.instance.columns);
            }
        }
        if (locations.size() != cellCount) {
            resetGrid();
        }

        // Second check on the painted grid: the non-null cells must equal the level area, or the
        // pieces are repacked.
        int size = 0;
        try {
            for (int i = 0; i < AppController.instance.rows; i++) {
                for (int j = 0; j < AppController.instance.columns; j++) {
                    if (grid[i][j] != null) size++;
                }
            }
            if (size != cellCount) {
                resetGrid();
            }
        } catch (Exception e) {
            resetGrid();
        }
    }

    /**
     * Fills order with 0 to pieceCount-1 in random order; order must already be pieceCount long.
     */
    private void shuffleOrder() {
        int i;
        List<Byte> list = new ArrayList<Byte>();
        for (i = 0; i < pieceCount; i++) {
            list.add((byte)i);
        }
        Collections.shuffle(list);
        for (i = 0; i < pieceCount; i++) {
            order[i] = list.get(i);
        }
    }

    /**
     * Clears both grids, then places pieces in list order at the first spot that fits, scanning
     * rows from the bottom up and columns left to right; a piece that fits nowhere keeps its old
     * offsets but is absent from the grid.
     */
    public void resetGrid() {
        for (int i = 0; i < AppController.instance.rows; i++) {
            for (int j = 0; j < AppController.instance.columns; j++) {
                colorGrid[i][j] = 0;
                grid[i][j] = null;
            }
        }

        Piece p;
        int row, col;
        for (int i = 0; i < pieceCount; i++) {
            p = pieces.get(i);
            for (row = AppController.instance.rows - 1; row >= 0; row--) {
                for (col = 0; col < AppController.instance.columns; col++) {
                    if (tryPlace(p, col, row)) {
                        // leave both loops once the piece is placed
                        row = -1;
                        // col = 1000 ends the inner loop, and the outer decrement then takes row
                        // from -1 to -2.
                        col = 1000;
                    }
                }
            }
        }
    }

    /**
     * locations holds one col,row pair per piece in list order, e.g. {2,0,0,3} puts piece 0 at
     * column 2, row 0 and piece 1 at column 0, row 3.
     */
    public void restoreGrid(byte[] locations) {
        if (locations == null) {
            return;
        }

        // A null or wrongly sized array returns before the grids are cleared, leaving the current
        // layout in place.
        if (locations.length != pieces.size() * 2) {
            return;
        }

        for (int i = 0; i < AppController.instance.rows; i++) {
            for (int j = 0; j < AppController.instance.columns; j++) {
                colorGrid[i][j] = 0;
                grid[i][j] = null;
            }
        }

        boolean placed;
        int col, row;
        Piece p;
        for (int i = 0; i < locations.length / 2; i++) {
            p = pieces.get(i);
            col = locations[i * 2];
            row = locations[i * 2 + 1];
            placed = tryPlace(p, col, row);
            // One failed placement discards the partial restore and repacks every piece.
            if (!placed) {
                resetGrid();
                return;
            }
        }
    }

    /**
     * Every cell is checked for bounds and emptiness before any is written, so a false result
     * leaves the grids and the piece's offsets untouched.
     */
    private boolean tryPlace(Piece p, int col, int row) {
        Coordinate c;
        List<Coordinate> pCells = p.cells;
        int cellCount = p.cells.size();
        for (int i= 0; i < cellCount; i++) {
            c = pCells.get(i);
            if (!(c.col + col >= 0 && c.col + col < AppController.instance.columns && c.row + row >= 0 && c.row + row < AppController.instance.rows)) {
                return false;
            }
            if (colorGrid[c.row + row][c.col + col] != 0) {
                return false;
            }
        }
        for (int i = 0; i < cellCount; i++) {
            c = pCells.get(i);
            colorGrid[c.row + row][c.col + col] = p.colorId;
            grid[c.row + row][c.col + col] = p;
        }
        p.offsetCol = (byte)col;
        p.offsetRow = (byte)row;
        return true;
    }

    /**
     * Where pieces overlap, the later piece in the list takes the cell; an out-of-range cell
     * throws mid-paint and resetGrid replaces the partial result.
     */
    public void rebuildGrid() {
        dirty = false;
        try {
            for (int i = 0; i < AppController.instance.rows; i++) {
                for (int j = 0; j < AppController.instance.columns; j++) {
                    colorGrid[i][j] = 0;
                    grid[i][j] = null;
                }
            }

            List<Coordinate> pCells;
            int cellCount;
            Piece p;
            Coordinate c;
            for (int i = 0; i < pieceCount; i++) {
                p = pieces.get(i);
                pCells = p.cells;
                cellCount = p.cells.size();
                for (int j = 0; j < cellCount; j++) {
                    c = pCells.get(j);
                    colorGrid[c.row + p.offsetRow][c.col + p.offsetCol] = p.colorId;
                    grid[c.row + p.offsetRow][c.col + p.offsetCol] = p;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            this.resetGrid();
        }
    }

    /**
     * With 3 pieces it returns true while step goes 0 to 1 to 2 to 3, then false; it reshuffles
     * order only when starting from step 0 and raises dirty either way.
     */
    public boolean advance() {
        if (step == 0) {
            shuffleOrder();
        }

        if (step < pieces.size()) {
            step++;
            markDirty();
            return true;
        } else {
            markDirty();
            return false;
        }
    }

    public void setStep(int newStep) {
        step = newStep;
        markDirty();
    }

    private void markDirty() {
        dirty = true;
    }

    /**
     * Returns null both for empty cells and for positions outside the app grid.
     */
    public Piece pieceAt(int col, int row) {
        if (col >= 0 && col < AppController.instance.columns && row >= 0 && row < AppController.instance.rows) {
            return grid[row][col];
        } else {
            return null;
        }
    }

    /**
     * Moves one cell at a time, horizontal first, then vertical; the result is true if any single
     * step succeeded. The grid is rebuilt after each step, as the next one finds pushed pieces in it.
     */
    public boolean shift(Piece p, int dc, int dr) {
        int direction;
        boolean successful = false;

        // signum keeps only the direction, so dc = -3 gives three single steps of -1.
        direction = (int) Math.signum(dc);
        dc = Math.abs(dc);
        for (int i = 0; i < dc; i++) {
            successful |= tryShift(p, direction, 0);
            rebuildGrid();
        }
        direction = (int) Math.signum(dr);
        dr = Math.abs(dr);
        for (int i = 0; i < dr; i++) {
            successful |= tryShift(p, 0, direction);
            rebuildGrid();
        }

        return successful;
    }

    /**
     * Moves the piece and every piece it would push, then checks all pieces' new offsets; the move
     * stays only if every cell is on the app grid and the distinct occupied cells still number at
     * least cellCount, so an overlap undoes it.
     */
    private boolean tryShift(Piece p, int dc, int dr) {

        // Reads grid, so it sees positions from the last rebuildGrid, not offsets changed since.
        HashSet<Piece> adjacents = collectConnected(p, dc, dr, new HashSet<Piece>());
        for (Piece piece : adjacents) {
            piece.offsetCol += dc;
            piece.offsetRow += dr;
        }

        Set<Integer> locations = new HashSet<Integer>();
        List<Coordinate> pCells;
        int cellCount;
        Piece otherPiece;
        Coordinate c;
        for (int i = 0; i < pieceCount; i++) {
            otherPiece = pieces.get(i);
            pCells = otherPiece.cells;
            cellCount = otherPiece.cells.size();
            for (int j = 0; j < cellCount; j++) {
                c = pCells.get(j);
                int col = c.col + otherPiece.offsetCol;
                int row = c.row + otherPiece.offsetRow;
                if (!(col >= 0 && col < AppController.instance.columns && row >= 0 && row < AppController.instance.rows)) {
                    undoShift(adjacents, dc, dr);
                    return false;
                }
                locations.add(col + row * AppController.instance.columns);
            }
        }

        if (locations.size() < this.cellCount) {
            undoShift(adjacents, dc, dr);
            return false;
        } else {
            return true;
        }
    }

    /**
     * True when the pieces at their current offsets cover at least cellCount distinct flattened
     * cells.
     */
    public boolean isFull() {
        Set<Integer> locations = new HashSet<Integer>();
        Piece p;
        List<Coordinate> pCells;
        int cellCount;
        Coordinate c;
        for (int i = 0; i < pieceCount; i++) {
            p = pieces.get(i);
            pCells = p.cells;
            cellCount = p.cells.size();
            for (int j = 0; j < cellCount; j++) {
                c = pCells.get(j);
                int col = c.col + p.offsetCol;
                int row = c.row + p.offsetRow;
                locations.add(col + row * AppController.instance.columns);
            }
        }

        return locations.size() >= this.cellCount;
    }

    private void undoShift(HashSet<Piece> adjacents, int dc, int dr) {
        for (Piece piece : adjacents) {
            piece.offsetCol -= dc;
            piece.offsetRow -= dr;
        }
    }

    /**
     * Depth-first search: for each cell of p it looks one step along the direction and adds the
     * piece found there, then that piece's own path. Pushing right with p at column 2 and q at
     * column 3 of the same row adds q, then whatever lies at column 4 beside q. The set is shared
     * across calls, so each piece is visited once.
     */
    private HashSet<Piece> collectConnected(Piece p, int dc, int dr, HashSet<Piece> adjacents) {
        Piece otherPiece;
        List<Coordinate> pCells;
        int cellCount;
        Coordinate c;

        adjacents.add(p);

        pCells = p.cells;
        cellCount = p.cells.size();
        for (int i = 0; i < cellCount; i++) {
            c = pCells.get(i);
            otherPiece = pieceAt(c.col + p.offsetCol + dc, c.row + p.offsetRow + dr);

            if (otherPiece != null && otherPiece != p && !adjacents.contains(otherPiece)) {
                // The recursion already fills adjacents, so this addAll of the same set adds
                // nothing.
                adjacents.addAll(collectConnected(otherPiece, dc, dr, adjacents));
            }
        }

        return adjacents;
    }
}
