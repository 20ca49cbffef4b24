/*
 * Draws a demonstration board from level data 0, board 135. Each of its pieces is drawn twice:
 * once at its board position shifted right, and once at a cell from a fixed table on the left. The
 * grid and the renderer are fetched lazily on the first draw. drawTiles runs only once the shared
 * controller has a block renderer.
 */
package biz.alrenix.puzzleblock.legend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import biz.alrenix.puzzleblock.legend.model.Level;
import biz.alrenix.puzzleblock.legend.model.Piece;
import biz.alrenix.puzzleblock.legend.model.PieceGrid;

public class HTP extends View {

	public BlockRenderer renderer;
	public PieceGrid grid;

	private Paint paint = new Paint();

	public HTP(Context context) {
		super(context);
	}

	public HTP(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HTP(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

  boolean lightTheme;
  public String theme="light";
	@Override
	protected void onDraw(Canvas canvas) {
		// A null grid marks the first draw. The renderer is obtained at the same time.
		if (grid == null) {
  		  renderer = BlockRenderer.getInstance(AppController.instance.screenWidth, AppController.instance.screenHeight);
			initGrid();
		}
		// Reconfigured on every draw with the theme currently stored in preferences.
		renderer.configure(3, false, Pref.getThemeName(AppController.instance.context));
		if(AppController.instance!=null && AppController.instance.blockRenderer!=null)
		{
			drawTiles(canvas);
		}
	}

	private void initGrid() {
		// applyOffset is run with zero offsets on the loaded board before PieceGrid wraps it.
		Level gridPattern = LevelData.forLevel(AppController.instance.context, 0).getBoard(135);
		LevelData.forLevel(AppController.instance.context, 0).applyOffset(gridPattern, 0, 0);
		grid = new PieceGrid(gridPattern, 14, 12);
	}

	private Rect tileBounds = new Rect();

	private Rect boardBounds = new Rect();
  
  protected void drawTiles(Canvas canvas)
  {
    lightTheme = theme.startsWith("light");
  
    paint.setColor(0xFFCCCCCC);
  
    paint.setAntiAlias(true);
    if(lightTheme)
    {
      paint.setColor(0xFFFFFFFF);      
      paint.setAlpha(128);
    }
    else
    {
  		paint.setColor(0xFFFFFFFF);
  		paint.setAlpha(40);			
    }
    paint.setDither(true);
  	paint.setStrokeWidth(renderer.borderWidth);

  	// Left-side cells in block units, indexed by piece order. The table has five entries, so the
  	// board must list at most five pieces.
  	int[][] coordinates = {{0,7}, {1,0}, {4,0}, {1,3}, {3,6}};

    for (int i = 0; i < grid.pieceList.size(); i++) {
      Piece p = grid.pieceList.get(i);
        	  
  		// Replaces the theme-dependent alpha set above, so every piece is drawn opaque.
  		paint.setAlpha(255);
  		Bitmap b = renderer.getPieceBitmap(p, 5);
  		// The board copy is shifted 9 blocks right plus half a block, and 3 blocks down; e.g.
  		// blockSize 20, col 1 and minX 0 give x1 = 10*20 + 10 = 210.
  		int x1 = (p.col + p.minX + 9) * renderer.blockSize + renderer.blockSize / 2;
  		int y1 = (p.row + p.minY + 3) * renderer.blockSize;

  		canvas.drawBitmap(b, x1 - (int)(renderer.borderWidth * 2), y1 - (int)(renderer.borderWidth * 2), paint);

  		// The left copy uses the table cell plus one block, minus half a block across; e.g. entry
  		// {1,0} with minX 0, minY 0 and blockSize 20 gives x2 = 2*20 - 10 = 30 and y2 = 20.
  		int x2 = (coordinates[i][0] + p.minX + 1) * renderer.blockSize - renderer.blockSize / 2;
  		int y2 = (coordinates[i][1] + p.minY + 1) * renderer.blockSize;

  		canvas.drawBitmap(b, x2 - (int)(renderer.borderWidth * 2), y2 - (int)(renderer.borderWidth * 2), paint);
    }

    paint.setAntiAlias(true);
    paint.setColor(0xFF444444);
    paint.setTextSize(renderer.blockSize);
    paint.setTextAlign(Paint.Align.RIGHT);    

  }
}
