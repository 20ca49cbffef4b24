/*
 * A custom view that draws a block puzzle board and lets the user drag its pieces by touch. onDraw
 * shifts by offsetX/offsetY and paints the board frame, every piece tile, the held piece following
 * the finger, outlines for the first board.step entries of board.order, and a size label.
 * onTouchEvent picks a piece on press and moves it on drag in one of the ways chosen by dragMode.
 * It uses press-time fields (startCol, grabCol, lastCol and the touch points) that
 * snapSelectedPiece also reads. checkLevelComplete tells the Main activity once per level that the
 * board is solved.
 */
package biz.valdelix.blockpuzzle.bpnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import biz.valdelix.blockpuzzle.bpnew.model.Board;
import biz.valdelix.blockpuzzle.bpnew.model.Coordinate;
import biz.valdelix.blockpuzzle.bpnew.model.Level;
import biz.valdelix.blockpuzzle.bpnew.model.Piece;
import biz.alrenix.puzzleblock.legend.AppController;
import biz.alrenix.puzzleblock.legend.R;

import java.util.HashMap;
import java.util.Map;

public class Panel extends View {
	
    /**
     * onDraw draws nothing while this or the app config is null.
     */
    public Board board;
    
    public TileRenderer sprites;
    private Paint paint = new Paint();

    public boolean hideLabel = false;

    /**
     * Pixel translation of the drawing; touch coordinates are reduced by the same amount so both
     * share board space.
     */
    public float offsetX;
    public float offsetY;
    
    /**
     * Picks the drag behavior. 1 and 2 move through board.shift. 3 follows the finger freely and
     * snaps to cells. 4 moves the piece directly, with clamping and overlap rejection. Any other
     * value lets a piece be held but not moved.
     */
    public int dragMode;

    public String theme = "light";

    private Rect pieceRect = new Rect();
    private Rect spareRect = new Rect();

    boolean lightTheme;
    /**
     * The piece offset at press time; snapping and modes 2 and 4 measure movement from it.
     */
    private int startCol, startRow;
    /**
     * The last accepted offset, restored when a move leaves the grid not full.
     */
    private int lastCol, lastRow;
    /**
     * The cell nearest the first cell's top-left corner at press time, which snapSelectedPiece
     * compares against.
     */
    private int grabCol, grabRow;
    /**
     * The offset used to place pieceRect, set on press and again after each clamped mode 4 move.
     */
    private byte pieceCol, pieceRow;
    /**
     * touchX minus downX is the drag distance that is both drawn and snapped.
     */
    private float downX, downY;
    /**
     * The mode 1 reference point, advanced per axis only when that axis moves at least a whole
     * cell.
     */
    private float lastMoveX, lastMoveY;
    private float touchX, touchY;
    /**
     * The cell under the press, used by modes 2 and 4.
     */
    private int touchCol, touchRow;
    private long lastWinTime;
    // The level last found solved, so that moves which leave it solved report it only once.
    private Level solvedLevel;
    
    Matrix matrix = new Matrix();
    
    public Main activity;

    public Panel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Panel(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(AppController.instance.config == null || board == null) return;

        canvas.translate(offsetX, offsetY);
        
        drawBoard(canvas);
        // A step of 0 skips the outline pass entirely.
        if(board.step > 0) drawPieces(canvas);
    }

    private void drawPieces(Canvas canvas) {
    	paint.setAlpha(255);
    	// Only the first board.step entries of order get outlines. A step of 0 draws none.
    	for(int i=0; i<board.step; i++){
    		Piece piece = board.pieces.get(board.order[i]);
    		Bitmap bitmap = sprites.getOutlineBitmap(piece);
    		// Holds a (row, col) pair per piece index, so for order[i] = 3 the row is offsets[6]
    		// and the col is offsets[7].
    		byte[] offsets = board.level.savedOrder;
    		int offsetX = offsets[board.order[i]*2+1] + Board.offsetX + piece.minCol;
    		int offsetY = offsets[board.order[i]*2] + Board.offsetY + piece.minRow;
    		// Uses the same 2 * strokeWidth shift as the tile draws, so outlines line up with
    		// tiles.
    		canvas.drawBitmap(bitmap, (offsetX)*sprites.cellSize-(int)(TileRenderer.strokeWidth*2), (offsetY)*sprites.cellSize-(int)(TileRenderer.strokeWidth*2), paint);
    	}
	}

	protected void drawBoard(Canvas canvas) {
        lightTheme = theme.startsWith("light");

        paint.setColor(0xffcccccc);
        paint.setAntiAlias(true);

        // Both themes use white and differ only in alpha, 128 against 48.
        if(lightTheme) {
            paint.setColor(0xffffffff);
            paint.setAlpha(128);
        }
        else {
            paint.setColor(0xffffffff);
            paint.setAlpha(48);
        }

        paint.setDither(true);
        paint.setStrokeWidth(TileRenderer.strokeWidth);
        // The frame spans width by height cells starting at Board.offsetX/offsetY, with a corner
        // radius of an eighth of a cell.
        canvas.drawRoundRect(
                new RectF(
                        Board.offsetX * sprites.cellSize,
                        Board.offsetY * sprites.cellSize,
                        (Board.offsetX + (board.level.width )) * sprites.cellSize,
                        (Board.offsetY + (board.level.height)) * sprites.cellSize
                ),
                sprites.cellSize/8, sprites.cellSize/8, paint
        );

        for(Piece piece : board.pieces) {
            // The held piece is drawn half transparent at its grid place; the next loop draws it
            // again over everything.
            if(piece == selectedPiece) paint.setAlpha(128);
            else paint.setAlpha(255);
            canvas.drawBitmap(sprites.getTileBitmap(piece, board.pieces.size()), (piece.offsetCol+piece.minCol)*sprites.cellSize-(int)(TileRenderer.strokeWidth*2), (piece.offsetRow+piece.minRow)*sprites.cellSize-(int)(TileRenderer.strokeWidth*2), paint);
        }

        for(Piece piece : board.pieces) {
            if(piece == selectedPiece)  {
            	paint.setAlpha(255);
	            // Drawn at the press-time cell plus the raw finger delta, so it moves smoothly
	            // between cells.
	            canvas.drawBitmap(sprites.getTileBitmap(piece, board.pieces.size()),
	                    (piece.minCol+startCol)*sprites.cellSize+(int)(touchX-downX)-(int)(TileRenderer.strokeWidth*2),
	                    (piece.minRow+startRow)*sprites.cellSize+(int)(touchY-downY)-(int)(TileRenderer.strokeWidth*2),
	                    paint);
            }
        }
        
        paint.setAntiAlias(true);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(sprites.cellSize);
        paint.setTextAlign(Align.RIGHT);
        // The label is the cell count, width * height, right-aligned to the last column with its
        // baseline one cell down.
        if(!hideLabel)
			canvas.drawText(String.valueOf(board.level.width * board.level.height), (AppController.instance.columns * sprites.cellSize), sprites.cellSize, paint);
    }

    private Piece selectedPiece;

    /**
     * Returns the piece under the point. On an empty cell it falls back to the piece hit most
     * often by the cornerTable sample offsets, and returns null if none is hit.
     */
    private Piece pieceAt(float x, float y) {
        Map<Piece, Integer> pieces = new HashMap<Piece, Integer>();
        int col = (int)((x) / sprites.cellSize);
        int row = (int)((y) / sprites.cellSize);
        Piece piece = board.pieceAt(col, row);
        if(piece == null) {
        	// Each sample offset adds one hit to the piece found there, so a point near a corner
        	// counts the pieces around it.
        	for(int i=0; i<sprites.cornerTable.length; i++) {
        		col = (int)((x + sprites.cornerTable[i][0]) / sprites.cellSize);
        		row = (int)((y + sprites.cornerTable[i][1]) / sprites.cellSize);
        		piece = board.pieceAt(col, row);
        		if(piece != null) {
        			Integer count = pieces.get(piece);
        			if(count == null) pieces.put(piece, 1);
        			else pieces.put(piece, count+1);
        		}
        	}
        	// Starting at -1 lets any count win; on a tie the first entry in HashMap order with
        	// the highest count is kept.
        	int max = -1;
            if(pieces.size() > 0) {
            	for(Map.Entry<Piece,Integer> entry : pieces.entrySet()) {
            		if(entry.getValue() > max) {
            			piece = entry.getKey();
            			max = entry.getValue();
            		}
            	}
            	return piece;
            }
            else return null;
        }
        else return piece;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are moved into board space to match the translated drawing.
        float x = event.getX() - offsetX;
        float y = event.getY() - offsetY;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastMoveX = x;
                lastMoveY = y;
                touchX = x;
                touchY = y;
                touchCol = (int)((x) / sprites.cellSize);
                touchRow = (int)((y) / sprites.cellSize);
                // Pressing empty space selects nothing, and the method then returns false.
                selectedPiece = pieceAt(x, y);
                if(selectedPiece != null) {
                    startCol = selectedPiece.offsetCol;
                    startRow = selectedPiece.offsetRow;

                    pieceCol = selectedPiece.offsetCol;
                    pieceRow = selectedPiece.offsetRow;
                    Coordinate firstCell = selectedPiece.cells.get(0);
                    // touchX - downX is still 0 here, so pieceRect is exactly the first cell's
                    // square.
                    pieceRect.left = (firstCell.col+pieceCol)*sprites.cellSize+(int)(touchX-downX);
                    pieceRect.top = (firstCell.row+pieceRow)*sprites.cellSize+(int)(touchY-downY);
                    pieceRect.right = (firstCell.col+1+pieceCol)*sprites.cellSize+(int)(touchX-downX);
                    pieceRect.bottom = (firstCell.row+1+pieceRow)*sprites.cellSize+(int)(touchY-downY);                    
                    
                    // Adding half a cell rounds to the nearest cell. With cellSize 40, first cell
                    // col 1 and pieceCol 2: left is 120 and grabCol is (120 + 20) / 40 = 3.
                    grabCol=(pieceRect.left+sprites.cellSize/2)/sprites.cellSize;
                    grabRow=(pieceRect.top+sprites.cellSize/2)/sprites.cellSize;

                    lastCol = startCol;
                    lastRow = startRow;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(selectedPiece != null) {
                	// Only mode 3 settles on release; the other modes already placed the piece on
                	// each move.
                	if(dragMode==3){
	                    snapSelectedPiece();
	                    checkLevelComplete();
                	}
                }
                selectedPiece = null;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                if(selectedPiece != null) {
                    // Moves of one pixel or less are ignored as jitter.
                    if(Math.abs(x - touchX) > 1 || Math.abs(y - touchY) > 1) {
                        touchX = x;
                        touchY = y;

                        int dx = 0, dy = 0;
                        
                        if(dragMode==2 || dragMode==4){
	                        int col = (int)((x) / sprites.cellSize);
	                        int row = (int)((y) / sprites.cellSize);
	                        // This gives dx = (col - touchCol) - (offsetCol - startCol): the
	                        // finger's cell travel minus what the piece has already moved. For
	                        // example, if the finger went from col 2 to col 5 and the piece moved
	                        // 1, dx is 2. dy follows the same pattern.
	                        int diffTouchX = touchCol-col;
	                        int diffTouchY = touchRow-row;
	                    	int diffPiecX = startCol-selectedPiece.offsetCol;
	                    	int diffPiecY = startRow-selectedPiece.offsetRow - diffTouchY;
	                        dx = diffPiecX - diffTouchX;
	                        dy = diffPiecY;                        	
                        }else if (dragMode==1){
	                        // Truncates toward zero. With cellSize 40, a 95 px move gives 2 and
	                        // the 15 px left over is dropped when lastMoveX resets.
	                        dx = (int)((x - lastMoveX) / sprites.cellSize);
	                        dy = (int)((y - lastMoveY) / sprites.cellSize);
                        }
                        
                        if (dx != 0 || dy != 0){
                            // Only the axis that moved is reset, so small motion on the other axis
                            // keeps adding up.
                            if(dx != 0) lastMoveX = x;
                            if(dy != 0) lastMoveY= y;                        	
	                        if (dragMode==1 || dragMode==2){
	                            board.shift(selectedPiece, dx, dy);
	                        }else if (dragMode==4){
	                            selectedPiece.offsetCol += dx;
	                            selectedPiece.offsetRow += dy;
	
	                            // don't ever go off the board
	                            selectedPiece.offsetCol = (byte)Math.max(selectedPiece.offsetCol, -selectedPiece.minCol);
	                            // The clamps keep every cell in 0..columns-1 and 0..rows-1. For
	                            // example, with 8 columns and maxCol 2, offsetCol is capped at 5.
	                            selectedPiece.offsetCol = (byte)Math.min(selectedPiece.offsetCol, AppController.instance.columns - selectedPiece.maxCol - 1);
	
	                            selectedPiece.offsetRow = (byte)Math.max(selectedPiece.offsetRow, -selectedPiece.minRow);
	                            selectedPiece.offsetRow = (byte)Math.min(selectedPiece.offsetRow, AppController.instance.rows - selectedPiece.maxRow - 1);
	
	                            pieceCol = selectedPiece.offsetCol;
	                            pieceRow = selectedPiece.offsetRow;
	
	                            board.rebuildGrid();
	
	                            // don't allow piece to overlap with another
	                            if(!board.isFull()) {
	                                selectedPiece.offsetCol = (byte)lastCol;
	                                selectedPiece.offsetRow = (byte)lastRow;
	                            } else {
	                                lastCol = selectedPiece.offsetCol;
	                                lastRow = selectedPiece.offsetRow;
	                            }
	                        }
	                        // Also rebuilds the grid after a mode 4 revert, which had left it
	                        // built for the rejected position.
	                        board.rebuildGrid();
	                        invalidate();
	                        checkLevelComplete();
                        }
                        // In mode 3 dx and dy stay 0, so the piece is snapped on every move
                        // instead.
                        if(dragMode==3){
                            snapSelectedPiece();
                        }
                    }
                }
                invalidate();
                break;

            default:
                // Any other action puts the piece back at its press position if the grid is not
                // full.
                if(selectedPiece != null && !board.isFull()) {
                    selectedPiece.offsetCol = (byte)startCol;
                    selectedPiece.offsetRow = (byte)startRow;
                    board.rebuildGrid();
                }
                selectedPiece = null;
                invalidate();
                break;
        }

        // Returning false when nothing is held means the rest of that gesture is not delivered to
        // this view.
        return selectedPiece != null;
    }

	/**
	 * Moves the held piece to the cell nearest its drawn position and clamps it to the board. If
	 * the grid is then not full, it restores the last accepted offset.
	 */
	private void snapSelectedPiece() {
		Coordinate firstCell;

		// see if columns have changed
		firstCell = selectedPiece.cells.get(0);
		pieceRect.left = (firstCell.col+pieceCol)*sprites.cellSize+(int)(touchX-downX);
		pieceRect.top = (firstCell.row+pieceRow)*sprites.cellSize+(int)(touchY-downY);
		pieceRect.right = (firstCell.col+1+pieceCol)*sprites.cellSize+(int)(touchX-downX);
		pieceRect.bottom = (firstCell.row+1+pieceRow)*sprites.cellSize+(int)(touchY-downY);
		// With cellSize 40, grabCol 3, pieceCol 2 and first cell col 1, a 55 px drag gives left
		// 175 and colTo (175 + 20) / 40 = 4. That makes colDiff 1, so the piece lands one column
		// right of startCol.
		int colTo = (pieceRect.left+sprites.cellSize/2)/sprites.cellSize;
		int rowTo = (pieceRect.top+sprites.cellSize/2)/sprites.cellSize;
		int colDiff = colTo - grabCol;
		int rowDiff = rowTo - grabRow;
		selectedPiece.offsetCol = (byte) (startCol+colDiff);
		selectedPiece.offsetRow = (byte) (startRow+rowDiff);

		// don't ever go off the board
		selectedPiece.offsetCol = (byte)Math.max(selectedPiece.offsetCol, -selectedPiece.minCol);
		selectedPiece.offsetCol = (byte)Math.min(selectedPiece.offsetCol, AppController.instance.columns - selectedPiece.maxCol - 1);

		selectedPiece.offsetRow = (byte)Math.max(selectedPiece.offsetRow, -selectedPiece.minRow);
		selectedPiece.offsetRow = (byte)Math.min(selectedPiece.offsetRow, AppController.instance.rows - selectedPiece.maxRow - 1);

		board.rebuildGrid();

		// don't allow piece to overlap with another
		if(!board.isFull()) {
			selectedPiece.offsetCol = (byte)lastCol;
			selectedPiece.offsetRow = (byte)lastRow;
			// The grid is rebuilt again so it matches the restored position.
			board.rebuildGrid();
		} else {
			lastCol = selectedPiece.offsetCol;
			lastRow = selectedPiece.offsetRow;
		}
	}
	
	private void checkLevelComplete() {
        // Clearing solvedLevel lets a level that becomes unsolved be reported again when it is
        // solved again.
        if(!board.level.fitsBoard()) solvedLevel = null;
        else if(board.level != solvedLevel) {
        	solvedLevel = board.level;
        	activity.sendLevelEvent();
			if(System.currentTimeMillis() - lastWinTime> 4000L) {
				lastWinTime = System.currentTimeMillis();
			}
			// States 2, 5 and 4 show the same toast 64 density-scaled pixels below the top and
			// call onLevelSolved; other states skip both.
			if(activity.screenState == 2 || activity.screenState == 5) {
				Toast celebrate = Toast.makeText(
						activity,
						String.format(activity.getString(R.string.level_completed), board.level.cellCount+1),
						Toast.LENGTH_SHORT);
				celebrate.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int)(64*AppController.instance.density));
				celebrate.show();
				activity.onLevelSolved();
			}else if(activity.screenState == 4){
				Toast celebrate = Toast.makeText(
						activity,
						String.format(activity.getString(R.string.level_completed), board.level.cellCount+1),
						Toast.LENGTH_SHORT);
				celebrate.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int)(64*AppController.instance.density));
				celebrate.show();
				activity.onLevelSolved();
			}
			// A level played in state 3 is marked solved once and its clock stops; a pack level also in its pack.
			if(activity.screenState == 3 && !board.level.solved) {
				board.level.solved = true;
				activity.elapsedTimer.stop();
				if (activity.packLevel) biz.alrenix.puzzleblock.legend.LevelData.forLevel(activity, activity.difficulty).markSolved(activity.levelIndex, activity);
			}
			// Runs once for each newly solved level, whatever the screen state.
			activity.updateLevelUi();				
		}
    }
}
