/*
 * Draws a block-puzzle board and lets the user drag pieces across it by touch. onDraw shifts the
 * canvas by offsetX/offsetY and then calls drawGrid, which paints the level outline, every piece
 * bitmap, the held piece following the finger, and a number. After that, drawStrokes paints stroke
 * bitmaps for the first board.cursor entries of board.order. onTouchEvent picks a piece on press
 * through grabPieceAt, moves it on drag in the way chosen by dragMode, and in mode 3 snaps it with
 * snapToCell. checkSolved then tests the level and, depending on main.mode, saves progress, shows
 * a toast or advances. The press point, current point, dx/dy, start cell and last valid cell are
 * fields shared by these methods.
 */
package biz.alrenix.puzzleblock.legend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import biz.alrenix.puzzleblock.legend.model.Board;
import biz.alrenix.puzzleblock.legend.model.Coordinate;
import biz.alrenix.puzzleblock.legend.model.DataStore;
import biz.alrenix.puzzleblock.legend.model.Piece;

import java.util.HashMap;
import java.util.Map;

public class Panel extends View {

    public Main main;
    public Board board;
    public BlockBitmapRenderer renderer;
    private Paint pnt = new Paint();

    /**
     * At 0, the default, a drag computes no shift, so the piece does not move until dragMode is
     * set.
     */
    public int dragMode = 0;// 1 and 2 shift the piece, 3 snaps it to the grid, 4 moves it directly
    public float offsetX, offsetY;// drawing offset of the board

    public String themeName = "light";
    boolean lightTheme;
    boolean solved = false;// hides the board outline once a solved level is replaced

    public Panel(Context context) {
        super(context);
    }

    public Panel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until AppController.instance and its blockRenderer exist; drawGrid then
        // reads main, board and renderer without checks, so they must be set by then.
        if (AppController.instance != null && AppController.instance.blockRenderer != null) {
            // onTouchEvent subtracts the same offsets from touch points, so hit tests and drawing
            // share board coordinates.
            canvas.translate(offsetX, offsetY);
            drawGrid(canvas);
            // checkSolved sets cursor to 0 after a solved level is replaced, which stops the
            // strokes from being drawn.
            if (board.cursor > 0) {
                drawStrokes(canvas);
            }
        }
    }

    private void drawStrokes(Canvas canvas) {
        pnt.setAlpha(255);
        // Each stroke is placed from board.level.data, which holds pairs: the row at index 2k and
        // the column at 2k+1, plus the board origin and the piece's min offset. For example,
        // order[i] = 3 reads data[6] as the row and data[7] as the column.
        for (int i = 0; i < board.cursor; i++) {
            Piece p = board.pieces.get(board.order[i]);
            Bitmap bitmap = renderer.getStrokeBitmap(p);
            int dy2 = board.level.data[board.order[i] * 2] + Board.originY + p.minY;
            int dx2 = board.level.data[board.order[i] * 2 + 1] + Board.originX + p.minX;

            // This uses the same offset of twice the padding that drawGrid applies to piece
            // bitmaps, so strokes line up with the pieces.
            canvas.drawBitmap(bitmap, dx2 * renderer.blockSize - (int) (BlockBitmapRenderer.padding * 2), dy2 * renderer.blockSize - (int) (BlockBitmapRenderer.padding * 2), pnt);
        }
    }

    protected void drawGrid(Canvas canvas) {
        // Any theme name starting with "light" gets dark lines, including the default "light2"
        // from Pref.
        lightTheme = themeName.startsWith("light");

        pnt.setColor(Color.LTGRAY);
        pnt.setAntiAlias(true);
        // Both themes use alpha 48, so the outline stays faint: black on light themes and white on
        // the others.
        if (lightTheme) {
            pnt.setColor(Color.BLACK);
            pnt.setAlpha(48);
        } else {
            pnt.setColor(Color.WHITE);
            pnt.setAlpha(48);
        }
        pnt.setDither(true);

        pnt.setStrokeWidth(BlockBitmapRenderer.padding);

        // The rounded level area spans width x height cells from the board origin, with a corner
        // radius of blockSize/8. It is drawn only outside endless mode and until solved is set.
        if (!main.endless && !solved) {
            canvas.drawRoundRect(new RectF(renderer.blockSize * Board.originX, renderer.blockSize * Board.originY,
                    renderer.blockSize * (board.level.width + Board.originX), renderer.blockSize * (board.level.height + Board.originY)),
                    renderer.blockSize / 8, renderer.blockSize / 8, pnt);
        }
        // In the first pass each piece is drawn at its own cell, and the held piece at alpha 128,
        // so its current board place shows faintly.
        for (Piece fb : board.pieces) {

            if (fb == pick1) {
                pnt.setAlpha(128);
            } else {
                pnt.setAlpha(255);
            }

            canvas.drawBitmap(renderer.getBlockBitmap(fb, board.pieces.size()),
                    (fb.col + fb.minX) * renderer.blockSize - (int) (BlockBitmapRenderer.padding * 2),
                    (fb.row + fb.minY) * renderer.blockSize - (int) (BlockBitmapRenderer.padding * 2), pnt);
        }

        // The second pass draws the held piece opaque at (minX+dx, minY+dy) plus the finger travel
        // since pressX/pressY, on top of all others. With blockSize 60 and a 30 px move right, it
        // sits half a cell right of its cell.
        for (Piece fb : board.pieces) {

            if (fb == pick1) {
                pnt.setAlpha(255);

                canvas.drawBitmap(renderer.getBlockBitmap(fb, board.pieces.size()),
                        (fb.minX + dx) * renderer.blockSize + (int) (currentX - pressX) - (int) (BlockBitmapRenderer.padding * 2),
                        (fb.minY + dy) * renderer.blockSize + (int) (currentY - pressY) - (int) (BlockBitmapRenderer.padding * 2), pnt);
            }
        }

        pnt.setAntiAlias(true);
        pnt.setColor(Color.DKGRAY);
        pnt.setTextSize(renderer.blockSize);
        pnt.setTextAlign(Paint.Align.RIGHT);
        // The number is width*height, right-aligned at the right edge of `columns` cells with its
        // baseline one block down; a 5x4 level shows "20".
        if (!hideMoveCounter) {

            canvas.drawText(String.valueOf(board.level.width * board.level.height), renderer.blockSize * AppController.instance.columns, renderer.blockSize, pnt);
        }

    }

    // Returns the piece under the point, or else the piece hit most often around it.
    private Piece grabPieceAt(float x, float y) {
        Map<Piece, Integer> hist = new HashMap<>();
        // Integer division truncates, so the point maps to the cell that contains it in board
        // coordinates.
        int c = (int) (x / renderer.blockSize);
        int r = (int) (y / renderer.blockSize);
        Piece p = board.pieceAt(c, r);

        // On a miss, each offset in renderer.cornerOffsets is added to the point, and the piece
        // found there gets one count, so a touch beside a piece can still grab it.
        if (p == null) {
            for (int i = 0; i < renderer.cornerOffsets.length; i++) {
                c = (int) ((renderer.cornerOffsets[i][0] + x) / renderer.blockSize);
                r = (int) ((renderer.cornerOffsets[i][1] + y) / renderer.blockSize);
                p = board.pieceAt(c, r);
                if (p != null) {
                    Integer ct = hist.get(p);
                    if (ct == null) {
                        hist.put(p, 1);
                    } else {
                        hist.put(p, ct + 1);
                    }
                }
            }
            // The strict > keeps the first entry with the top count, and HashMap iteration has no
            // fixed order, so a tie may go to either piece.
            int max = -1;
            Piece res = null;
            if (hist.size() > 0) {
                for (Map.Entry<Piece, Integer> e : hist.entrySet()) {
                    if (e.getValue() > max) {
                        res = e.getKey();
                        max = e.getValue();
                    }
                }
                return res;
            } else {
                // null only when neither the point nor any offset hits a piece.
                return null;
            }
        } else {
            return p;
        }
    }

    private float currentX;
    private float currentY;
    private byte dx, dy;// position of the selected piece used to draw it while dragged
    private int pressCol;
    private int pressRow;
    private Piece pick1;// selected piece

    /**
     * Cell of the held piece at press time; snapToCell adds the cells moved to it, and modes 2 and
     * 4 measure the moves made so far from it.
     */
    private int pieceStartCol;
    private int pieceStartRow;

    /**
     * Point where the last whole-cell shift happened in mode 1; only the axis that shifted is
     * reset.
     */
    private float lastDragX, lastDragY;

    /**
     * Press point; mode 4 moves it with the piece, so currentX - pressX stays the offset from the
     * piece's new cell.
     */
    private float pressX;
    private float pressY;

    @Override
     public boolean onTouchEvent(MotionEvent event) {
        float touchX, touchY;
        // Removes the canvas translation applied in onDraw, giving board coordinates.
        touchX = event.getX() - offsetX;
        touchY = event.getY() - offsetY;


        // Only DOWN, UP, CANCEL and MOVE have cases; any other action code, such as a second
        // finger, falls to default and drops the pick.
        int mask = event.getAction();

        switch (mask) {
            case MotionEvent.ACTION_DOWN://press
                currentX = pressX = lastDragX = touchX;
                currentY = pressY = lastDragY = touchY;
                pressCol = (int) (currentX / renderer.blockSize);
                pressRow = (int) (currentY / renderer.blockSize);
                pick1 = grabPieceAt(touchX, touchY);
                if (pick1 != null) {
                    pieceStartCol = pick1.col;
                    pieceStartRow = pick1.row;
                    // dx/dy start at the piece's cell with no finger travel, so the dragged copy
                    // first lies exactly over its place.
                    dx = pick1.col;
                    dy = pick1.row;
                    Coordinate firstCell = pick1.cells.get(0);
                    dragRect.left = (firstCell.col + dx) * renderer.blockSize + (int) (currentX - pressX);
                    dragRect.top = (firstCell.row + dy) * renderer.blockSize + (int) (currentY - pressY);
                    dragRect.right = (firstCell.col + 1 + dx) * renderer.blockSize + (int) (currentX - pressX);
                    dragRect.bottom = (firstCell.row + 1 + dy) * renderer.blockSize + (int) (currentY - pressY);
                    // Adding half a block picks the nearest cell to the first cell's top-left
                    // corner; with blockSize 60 and left 150, (150+30)/60 = 3. snapToCell later
                    // compares the same calculation against these values.
                    startCol = (dragRect.left + renderer.blockSize / 2) / renderer.blockSize;
                    startRow = (dragRect.top + renderer.blockSize / 2) / renderer.blockSize;
                    // The last valid place starts at the press cell, so an invalid first snap
                    // returns the piece there.
                    lastValidCol = pieceStartCol;
                    lastValidRow = pieceStartRow;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // CANCEL is handled like a release.
            case MotionEvent.ACTION_UP://release
                if (pick1 != null) {
                    // Only mode 3 snaps on release, then checks for a solve and plays the effect
                    // sound if sound is on and it is not already playing.
                    if (dragMode == 3) {
                        snapToCell();
                        checkSolved();
                        AppController stamp = AppController.instance;
                        if (Pref.isSoundEnabled(main) && !stamp.effectPlayer().isPlaying()) {
                            stamp.effectPlayer().play();
                        }
                    }
                }
                // Clearing the pick stops drawGrid from drawing the piece twice.
                pick1 = null;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pick1 != null) {
                    // Moves of 1 px or less from the last accepted point are ignored.
                    if (Math.abs(touchX - currentX) > 1 || Math.abs(touchY - currentY) > 1) {
                        currentX = touchX;
                        currentY = touchY;

                        int deltX = 0;
                        int deltY = 0;
                        // In modes 2 and 4 the shift is the finger's cell change since press minus
                        // the cells the piece has already moved. Example: press in column 2,
                        // finger now in column 4, piece moved from column 5 to 6: fingerToPressX =
                        // -2, pieceToStartX = -1, so deltX = 1, one more cell right.
                        if (dragMode == 2 || dragMode == 4) {
                            int fingerCol = (int) (currentX / renderer.blockSize);
                            int fingerRow = (int) (currentY / renderer.blockSize);
                            int fingerToPressX = (pressCol - fingerCol);
                            int fingerToPressY = (pressRow - fingerRow);
                            int pieceToStartX = pieceStartCol - pick1.col;
                            int pieceToStartY = pieceStartRow - pick1.row;
                            deltY = pieceToStartY - fingerToPressY;
                            deltX = pieceToStartX - fingerToPressX;
                        } else if (dragMode == 1) {
                            deltX = (int) ((touchX - lastDragX) / renderer.blockSize);
                            deltY = (int) ((touchY - lastDragY) / renderer.blockSize);
                        }

                        if (deltX != 0 || deltY != 0) {

                            // Only the axis that moved resets its reference, so partial travel on
                            // the other axis still counts.
                            if (deltX != 0) {
                                lastDragX = touchX;
                            }
                            if (deltY != 0) {
                                lastDragY = touchY;
                            }

                            if (dragMode == 2 || dragMode == 1) {
                                board.shiftPiece(pick1, deltX, deltY);
                            } else if (dragMode == 4) {
                                pick1.col += deltX;
                                pick1.row += deltY;

                                // Clamping keeps every cell inside the grid: col+minX >= 0 and
                                // col+maxX <= columns-1. With 8 columns and maxX 2, col is at most
                                // 5.
                                pick1.col = (byte) Math.max(pick1.col, -pick1.minX);
                                pick1.col = (byte) Math.min(pick1.col, AppController.instance.columns - pick1.maxX - 1);
                                pick1.row = (byte) Math.max(pick1.row, -pick1.minY);
                                pick1.row = (byte) Math.min(pick1.row, AppController.instance.rows - pick1.maxY - 1);


                                // The press point moves by the cells dx and dy move, so the piece is
                                // still drawn under the finger and not shifted by them twice.
                                pressX += (pick1.col - dx) * renderer.blockSize;
                                pressY += (pick1.row - dy) * renderer.blockSize;
                                dx = pick1.col;
                                dy = pick1.row;
                                // The grid must be rebuilt before isFilled so that the test sees
                                // the new place; when isFilled is false, the piece goes back to
                                // the last place that passed.
                                board.rebuildGrid();

                                if (!board.isFilled()) {
                                    pick1.col = (byte) lastValidCol;
                                    pick1.row = (byte) lastValidRow;
                                } else {
                                    lastValidCol = pick1.col;
                                    lastValidRow = pick1.row;
                                }
                            }
                            // The second rebuild makes the grid match any reverted place, and
                            // checkSolved runs after every applied shift in every mode.
                            board.rebuildGrid();
                            invalidate();
                            checkSolved();
                        }
                        // In mode 3 no shift is computed above, so the piece follows the finger
                        // only through this snap on each accepted move.
                        if (dragMode == 3) {
                            snapToCell();
                        }
                    }
                }
                invalidate();
                break;
            default:
                // For any other action, a held piece goes back to its press cell when the board
                // fails isFilled.
                if (pick1 != null) {
                    if (!board.isFilled()) {
                        pick1.col = (byte) pieceStartCol;
                        pick1.row = (byte) pieceStartRow;
                        board.rebuildGrid();
                    }
                }
                pick1 = null;
                invalidate();
                break;
        }
        // true only while a piece is held; returning false on DOWN means the rest of that gesture
        // is not delivered to this view.
        return pick1 != null;
    }

    /**
     * Last place of the held piece where board.isFilled() was true, starting at the press cell.
     */
    private int lastValidCol, lastValidRow;

    // Moves the selected piece to the grid cell nearest to where it is dragged, or back to its last valid place.
    private void snapToCell() {
        int xx, yy;
        Coordinate firstCell = pick1.cells.get(0);
        // This rebuilds the press-time rectangle shifted by the finger travel. With blockSize 60,
        // a start left of 150 and 100 px of travel right, left becomes 250, (250+30)/60 = 4, and 4
        // - startCol 3 = one cell.
        dragRect.left = (firstCell.col + dx) * renderer.blockSize + (int) (currentX - pressX);
        dragRect.top = (firstCell.row + dy) * renderer.blockSize + (int) (currentY - pressY);
        dragRect.right = (firstCell.col + 1 + dx) * renderer.blockSize + (int) (currentX - pressX);
        dragRect.bottom = (firstCell.row + 1 + dy) * renderer.blockSize + (int) (currentY - pressY);
        int cellX = (dragRect.left + renderer.blockSize / 2) / renderer.blockSize;
        int cellY = (dragRect.top + renderer.blockSize / 2) / renderer.blockSize;
        xx = cellX - startCol;
        yy = cellY - startRow;
        pick1.col = (byte) (pieceStartCol + xx);
        pick1.row = (byte) (pieceStartRow + yy);
        // The same clamp as in mode 4 keeps the piece inside the grid.
        pick1.col = (byte) Math.max(pick1.col, -pick1.minX);
        pick1.col = (byte) Math.min(pick1.col, AppController.instance.columns - pick1.maxX - 1);
        pick1.row = (byte) Math.max(pick1.row, -pick1.minY);
        pick1.row = (byte) Math.min(pick1.row, AppController.instance.rows - pick1.maxY - 1);

        board.rebuildGrid();

        // On failure, the last valid place is restored and the grid rebuilt to match it.
        if (!board.isFilled()) {
            pick1.col = (byte) lastValidCol;
            pick1.row = (byte) lastValidRow;
            board.rebuildGrid();
        } else {
            lastValidCol = pick1.col;
            lastValidRow = pick1.row;
        }
    }

    boolean hasRoomBelowBoard() {
        // True when the screen height left below the board (board height plus two blocks,
        // reservedHeight and offsetY) is at least blockSize*density, and the app is initialized
        // and not paused.
        return AppController.instance.screenHeight - renderer.blockSize * (board.level.height + 2) - renderer.reservedHeight - offsetY >= renderer.blockSize * AppController.instance.density && !AppController.instance.paused && AppController.instance.initialized;

    }

    private long lastT = 0;

    private void checkSolved() {
        // && binds tighter than ||, so this is (not endless and fitsInBounds) or (endless and
        // hasExactArea). The click always plays; the win sound is rewound and played if sound is
        // on.
        if (!main.endless && board.level.fitsInBounds() || main.endless && board.level.hasExactArea()) {
            LevelData LD;
            Main.soundBank.playClick();
            if (Pref.isSoundEnabled(main)) {
                AppController stamp = AppController.instance;
                stamp.winPlayer().seekTo(0);
                stamp.winPlayer().play();
            }
            // lastT only moves when more than 4 s have passed since it was last set.
            if (System.currentTimeMillis() - lastT > 4 * 1000) {
                lastT = System.currentTimeMillis();
            }

            // Mode 2 saves the board and marks the level solved for the current difficulty. Mode
            // 2, like mode 6, resets only when there is room below; solved then hides the outline
            // and cursor 0 hides the strokes.
            if (main.mode == 2) {
                LD = LevelData.forLevel(main, main.diff);
                LD.saveBoard(board.level);
                LD.markSolved(board.level.index, main);
                if (hasRoomBelowBoard()) {
                    main.resetLevel();
                    main.setLoading(true);
                    this.solved = true;
                    board.cursor = 0;
                }
            } else if (main.mode == 6) {
                main.showCompleted();

                if (hasRoomBelowBoard()) {
                    main.resetLevel();
                    main.setLoading(true);
                    this.solved = true;
                    board.cursor = 0;
                }

            } else if (main.mode == 4) {

                // Mode 4 numbers the level from its 1-based index and goes to the next pack level.
                Toast toast = Toast.makeText(main, String.format(main.getString(R.string.level_completed), (board.level.index + 1)), Toast.LENGTH_SHORT);
                // The toast sits top-centre, 64 density-scaled pixels down.
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (AppController.instance.density * 64));
                toast.show();

                main.nextPackLevel();
            } else if (main.mode == 5) {

                // Mode 5 numbers the level from DataStore progress + 1.
                Toast toast = Toast.makeText(main, String.format(main.getString(R.string.level_completed), (DataStore.getInstance().getProgress() + 1)), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (AppController.instance.density * 64));
                toast.show();


                main.nextLevel();
                main.refreshUi();

            } else if (main.mode == 3 && !board.level.finished) {
                board.level.finished = true;


                // The key has the same width x height x pieces form that SavedGame uses for file
                // names.
                String string = board.level.width + "x" + board.level.height + "x" + board.level.pieces.size();
                ProgressManager.getInstance().increment(string);

                ProgressManager.getInstance().save(main, board.level.pieces.size());

                Toast toast = Toast.makeText(main, main.getString(R.string.level_completed2), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (AppController.instance.density * 64));
                toast.show();
            }


            // The UI refreshes after any solve, so mode 5 refreshes twice.
            main.refreshUi();


        }
    }


    /**
     * Reused on each press and snap instead of being allocated per event.
     */
    private Rect dragRect = new Rect();
    private Rect spareRect = new Rect();

    Matrix matrix = new Matrix();


    /**
     * Nearest cell of the first-cell rectangle at press time; snapToCell subtracts this to count
     * the cells moved.
     */
    private int startCol;
    private int startRow;

    /**
     * When true, drawGrid skips drawing the width*height number.
     */
    public boolean hideMoveCounter = false;
}
