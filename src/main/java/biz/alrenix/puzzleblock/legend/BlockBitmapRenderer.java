/*
 * Renders puzzle pieces as bitmaps sized to the screen. configure clears the per-shape cache, sets
 * stroke colour and alpha from the theme, then calls layoutBlocks. layoutBlocks writes the board's
 * columns and rows into AppController.instance, derives blockSize and padding, and slices a sprite
 * strip into one bitmap per cell colour. getBlockBitmap builds a filled, outlined bitmap for each
 * piece shape and caches it. getStrokeBitmap adds an inset stroke bitmap to the same cache entry,
 * so it needs getBlockBitmap to have run first for that shape. Both trace the outline by walking
 * the piece's edge links after buildOutline.
 */
package biz.alrenix.puzzleblock.legend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import biz.alrenix.puzzleblock.legend.model.Coordinate;
import biz.valdelix.blockpuzzle.bpnew.CircleVertices;
import biz.valdelix.blockpuzzle.bpnew.PathBuilder;
import biz.alrenix.puzzleblock.legend.model.Piece;
import biz.alrenix.puzzleblock.legend.model.PieceShape;

import java.util.WeakHashMap;

public class BlockBitmapRenderer {
	public int blockSize;
	/**
	 * Each cache entry holds two bitmaps: slot 0 is the filled and outlined piece, and slot 1 is
	 * the inset stroke. Entries are keyed by shape, so pieces that share a shape get the bitmap
	 * built on the first call.
	 */
	private WeakHashMap<PieceShape, Bitmap[]> bitmapCache = new WeakHashMap<PieceShape, Bitmap[]>();
	/**
	 * layoutBlocks fills slots 1 to 12 and leaves slot 0 null. The light theme indexes this array
	 * directly by piece.label.
	 */
	public Bitmap[] blockBitmaps = new Bitmap[13];
	public static final int[] colorPalette = new int[] { Color.DKGRAY, Color.RED,
			0xFFFF5500, 0xFFFFaa00, Color.YELLOW, 0xFFaaff00, 0xFF55ff00,
			Color.GREEN, 0xFF00ff55, 0xFF00FFaa, 0xFF00FFFF, 0xFF00AAFF,
			0xFF0055FF, Color.BLUE, 0xFF5500FF, 0xFFaa00fF, Color.MAGENTA };
	/**
	 * getInstance creates this once. Later calls return the same object and ignore their width and
	 * height.
	 */
	private static BlockBitmapRenderer instance;
	private int strokeColor, fillAlpha, cellCount, shuffleSeed;
	public int width, height, reservedHeight;
	public String theme = "";
	private boolean largeScreen = false, compact = false;
	/**
	 * Static and shared by all users of the class. layoutBlocks resets it to 3 (scaled by density)
	 * for the size calculation. It then replaces it with blockSize times the theme's stroke
	 * factor, which is the outline width in pixels.
	 */
	public static float padding = 3;
	private AppController app = AppController.instance;

	private BlockBitmapRenderer(int w, int h) {
		width = w;
		height = h;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inScaled = false;
	}

	public boolean isLargeScreen() {
		return largeScreen;
	}

	public static synchronized BlockBitmapRenderer getInstance(Context context,
			int width, int height) {
		if (instance == null) {
			instance = new BlockBitmapRenderer(width, height);
		}
		return instance;
	}

	/**
	 * The default of -1 falls to the default case in layoutBlocks, which gives 10 columns.
	 */
	private int mode = -1;
	public float[][] cornerOffsets;

	/**
	 * Called after clearCache, from configure, so the next lookups rebuild cached bitmaps at the
	 * new blockSize.
	 */
	private void layoutBlocks() {
		for (Bitmap[] bitmaps : bitmapCache.values()) {
			if (bitmaps[0] != null) {
				bitmaps[0].recycle();
			}
			if (bitmaps[1] != null) {
				bitmaps[1].recycle();
			}
		}
		bitmapCache = new WeakHashMap<PieceShape, Bitmap[]>();
		// Only mode 3 uses i, trying widths of 10 to 15 columns. Every other mode leaves the loop
		// on its first pass. If no width meets the fill ratio, the values from 15 columns remain.
		for (int i = 10; i <= 15; i++) {
			switch (mode) {
			case 1:
				AppController.instance.columns = 12;
				AppController.instance.rows = 12;
				break;
			case 2:
				AppController.instance.columns = 15;
				AppController.instance.rows = 12;
				break;
			case 3:
				AppController.instance.columns = i;
				AppController.instance.rows = 12;
				break;
			default:
				AppController.instance.columns = 10;
				AppController.instance.rows = 12;
				break;
			}

			// largeScreen is only ever set to true here, never reset to false.
			if (AppController.instance.screenWidth > 720) {
				largeScreen = true;
			}

			padding = 3;

			reservedHeight = 40;
			if (AppController.instance.config.isHeaderHidden()) {
				reservedHeight = 4;
			}

			// The smaller of the two fits wins. Example with width 720, height 1280, density 2,
			// padding 3, 10 columns, 12 rows and reservedHeight 40: across gives (720-12)/10 =
			// 70.8; down gives (1280-260-12)/12 = 84. So blockSize is 70.
			blockSize = (int) Math.min((width - padding
					* 2f
					* AppController.instance.density)
					/ AppController.instance.columns,
					(height - AppController.instance.density
							* (reservedHeight + 90) - padding * 2f
							* AppController.instance.density)
							/ AppController.instance.rows);

			padding = blockSize
					* AppController.instance.config.getStrokeWidthFactor(theme);

			// Rows are recomputed from the height left over, so the board can hold more than 12
			// rows. With the numbers above: (1280-260)/70 = 14.57, so 14 rows. Compact mode keeps
			// only 5dp instead of 90dp below the header.
			if (!compact) {
				AppController.instance.rows = (int) ((height - AppController.instance.density
						* (90 + reservedHeight)) / blockSize);
			} else {
				AppController.instance.rows = (int) ((height - AppController.instance.density
						* (5 + reservedHeight)) / blockSize);
			}
			// only mode 3 keeps widening the board until the cells fit
			if (mode != 3 || (float) cellCount / (AppController.instance.rows * AppController.instance.columns) <= AppController.instance.config
					.maxFillRatio())
				break;
		}
		cornerOffsets = CircleVertices.circlePoints(blockSize / 2f, 16);
		// The drawable is drawn as a strip 12 blocks wide and one block high. Slice i then becomes
		// one square bitmap.
		Drawable d = AppController.instance.context.getResources().getDrawable(R.drawable.imgs5);
		d.setBounds(0, 0, blockSize * 12, blockSize);
		Bitmap b = Bitmap.createBitmap(blockSize * 12, blockSize,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		d.draw(c);
		byte[] colorIndexes = new byte[] { 0, 8, 4, 2, 6, 1, 7, 3, 5, 9, 10, 11 };

		// cut the sprite strip into one bitmap per block color
		for (int i = 0; i < blockBitmaps.length-1; i++) {
			// Slice i goes to slot colorIndexes[i]+1, not slot i. For example, slice 1 lands in
			// slot 9, and slice 0 lands in slot 1.
			blockBitmaps[colorIndexes[i] + 1] = Bitmap.createBitmap(blockSize,
					blockSize, Bitmap.Config.ARGB_8888);
			Bitmap thisBitmap = blockBitmaps[colorIndexes[i] + 1];
			c = new Canvas(thisBitmap);
			c.drawBitmap(b, 
					new Rect(i * blockSize, 0, (i + 1) * blockSize, blockSize),
					new Rect(0, 0, blockSize, blockSize), null);
		}
	}

	public void clearCache() {
		for (Bitmap[] bitmaps : bitmapCache.values()) {
			if (bitmaps[0] != null)
				bitmaps[0].recycle();
			if (bitmaps[1] != null)
				bitmaps[1].recycle();
		}
		bitmapCache = new WeakHashMap<PieceShape, Bitmap[]>();
	}

	/**
	 * Every theme whose name starts with "light" gets a dark stroke at full alpha, and "dark" gets
	 * a light stroke at alpha 202. Any other name keeps the stroke colour and alpha set by the
	 * previous call.
	 */
	public void configure(int gameMode, boolean overrideLandScape,
			String boardGraphics, int boardCells, int seed) {
		clearCache();
		theme = boardGraphics;
		if (boardGraphics.startsWith("light")) {
			strokeColor = 0xff111111;
			fillAlpha = 255;
		} else if (boardGraphics.equals("dark")) {
			strokeColor = 0xffcccccc;
			fillAlpha = 202;
		}
		mode = gameMode;
		compact = overrideLandScape;
		cellCount = boardCells;
		shuffleSeed = seed;
		layoutBlocks();
	}

	private Bitmap createGradientBitmap(Piece piece, int radialCount) {
		Bitmap gradientBitmap = Bitmap.createBitmap(blockSize, blockSize,
				Bitmap.Config.ARGB_8888);
		Shader shader = null;
		// hue is spread evenly over the number of pieces
		shader = new LinearGradient(0f, 0f, blockSize, blockSize, Color
				.HSVToColor(new float[] {
						((piece.label - 1) / (float) radialCount) * 360f,
						0.55f, 0.60f }), Color
				.HSVToColor(new float[] {
						((piece.label - 1) / (float) radialCount) * 360f,
						0.40f, 0.85f }), Shader.TileMode.REPEAT);
		Paint piecePaint = new Paint();
		Canvas partCanvas = new Canvas(gradientBitmap);
		piecePaint.setShader(shader);
		partCanvas.drawRect(0f * AppController.instance.density, 0f * AppController.instance.density, blockSize - 0f
				* AppController.instance.density, blockSize - 0f * AppController.instance.density, piecePaint);
		return gradientBitmap;
	}

	public Bitmap getBlockBitmap(Piece piece, int numberofPieces) {
		Bitmap[] bitmaps = bitmapCache.get(piece.shape);
		if (bitmaps == null) {
			bitmaps = new Bitmap[2];
			// The size is the span of cells times blockSize, plus 4*padding so the stroke fits on
			// every side. For example, columns 0 to 2 with blockSize 70 and padding 7 give 3*70+28
			// = 238 pixels.
			Bitmap bitmap = Bitmap.createBitmap((Math.abs((piece.maxX)
					- (piece.minX) + 1))
					* blockSize
					+ (int) (padding * 2 * 2),
					(Math.abs((piece.maxY) - (piece.minY) + 1)) * blockSize
							+ (int) (padding * 2 * 2),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint bgPaint = new Paint();
			bgPaint.setDither(true);
			bgPaint.setAntiAlias(true);
			bgPaint.setStyle(Paint.Style.FILL);
			BitmapShader bgPaintShader;
			// Only the exact theme "light" uses the sprite cells. Every other theme, including
			// other names that start with "light", uses the hue gradient.
			if (!theme.equals("light")) {
				bgPaintShader = new BitmapShader(createGradientBitmap(piece,
						numberofPieces), Shader.TileMode.REPEAT,
						Shader.TileMode.REPEAT);
			} else {
				bgPaintShader = new BitmapShader(blockBitmaps[piece.label],
						Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
			Matrix bgMatrix = new Matrix();
			// The shader is shifted by the 2*padding margin that outlinePath adds, so each tile
			// lines up with one cell of the piece.
			bgMatrix.setTranslate(padding * 2, padding * 2);
			bgPaintShader.setLocalMatrix(bgMatrix);
			bgPaint.setShader(bgPaintShader);
			
			Paint borderPaint = new Paint();
			borderPaint.setStrokeCap(Paint.Cap.ROUND);
			borderPaint.setStrokeJoin(Paint.Join.ROUND);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(strokeColor);
			borderPaint.setDither(true);
			borderPaint.setStrokeWidth(padding);
			borderPaint.setAntiAlias(true);
			Path ovalPath = outlinePath(piece);
			// The fill is drawn before the border so the stroke sits on top of the fill's edge.
			canvas.drawPath(ovalPath, bgPaint);
			canvas.drawPath(ovalPath, borderPaint);
			bitmaps[0] = bitmap;
			bitmapCache.put(piece.shape, bitmaps);
		}
		return bitmaps[0];
	}

	public Bitmap getStrokeBitmap(Piece piece) {
		Bitmap[] bitmaps = bitmapCache.get(piece.shape);
		// The entry is created only by getBlockBitmap, so asking for the stroke bitmap of an
		// unseen shape throws.
		if (bitmaps == null)
			throw new RuntimeException();
		if (bitmaps[1] == null) {
			Bitmap bitmap = Bitmap.createBitmap(Math.abs((piece.maxX)
					- (piece.minX) + 1)
					* blockSize
					+ (int) (padding
							* (2 * 2)),
					Math.abs((piece.maxY) - (piece.minY) + 1) * blockSize
							+ (int) (padding
									* (2 * 2)),
					Bitmap.Config.ARGB_4444);
			bitmaps[1] = bitmap;
			Canvas c = new Canvas(bitmap);
			Paint pathPaint = new Paint();
			pathPaint.setStrokeCap(Paint.Cap.ROUND);
			pathPaint.setStrokeJoin(Paint.Join.ROUND);
			pathPaint.setColor(Color.WHITE);
			pathPaint.setDither(true);
			pathPaint.setAlpha(fillAlpha);
			pathPaint.setAntiAlias(true);
			pathPaint.setStyle(Paint.Style.FILL);
			pathPaint = new Paint();
			pathPaint.setStrokeCap(Paint.Cap.ROUND);
			pathPaint.setStrokeJoin(Paint.Join.ROUND);
			pathPaint.setStyle(Paint.Style.STROKE);
			pathPaint.setColor(Color.BLUE);
			pathPaint.setDither(true);
			pathPaint.setStrokeWidth(padding);
			pathPaint.setAntiAlias(true);
			pathPaint.setAlpha(fillAlpha);
			// The stroke uses the inset path with width padding and the theme's fillAlpha. It is
			// drawn into a bitmap the same size as the block bitmap, so the two can be drawn at
			// the same position.
			Path ovalPath = innerPath(piece);
			c.drawPath(ovalPath, pathPaint);
		}
		return bitmaps[1];
	}

	public Path outlinePath(Piece piece) {
		// buildOutline fills nextEdge and prevEdge. The walk below follows those links from the
		// first cell until it comes back to a vertex equal to it.
		piece.buildOutline();

		Coordinate first = piece.cells.get(0);
		first = new Coordinate(first.col, first.row);
		PathBuilder pathBuilder = new PathBuilder(first.col * blockSize
				+ AppController.instance.density * 0f - piece.minX * blockSize
				+ (int) (padding * 2), first.row * blockSize
				+ AppController.instance.density * 0f - piece.minY * blockSize
				+ (int) (padding * 2));
		float h = 0f, w = 0f;
		Coordinate last = first;
		do {
			last = piece.nextEdge.get(last);
			Coordinate secondtolast = piece.prevEdge.get(last);
			Coordinate lastarc = piece.nextEdge.get(last);
			h = 1f*AppController.instance.density;
			w = 1f*AppController.instance.density;
			// diffC and diffR compare the vertices before and after this one. Where the two
			// neighbours lie on one row, the vertex keeps w = 1dp; where they lie on one column,
			// it keeps h = 1dp. At corners, both offsets become zero.
			int diffC = 0, diffR = 0;
			if (lastarc.col != secondtolast.col) {
				diffC = ((secondtolast.col - lastarc.col));
			}
			if (lastarc.row != secondtolast.row) {
				diffR = ((secondtolast.row - lastarc.row));
			}
			if (diffC > 0 && diffR > 0) {
				w = 0f*AppController.instance.density;
				h = -0f*AppController.instance.density;
			}
			if (diffC > 0 && diffR < 0) {
				w = -0f*AppController.instance.density;
				h = -0f*AppController.instance.density;
			}
			if (diffC < 0 && diffR < 0) {
				w = -0f*AppController.instance.density;
				h = 0f*AppController.instance.density;
			}
			if (diffC < 0 && diffR > 0) {
				w = 0f*AppController.instance.density;
				h = 0f*AppController.instance.density;
			}
			if (diffC < 0 && diffR == 0) {
				h = 0f*AppController.instance.density;
			}
			if (diffC > 0 && diffR == 0) {
				h = -0f*AppController.instance.density;
			}
			if (diffC == 0 && diffR < 0) {
				w = -0f*AppController.instance.density;
			}
			if (diffC == 0 && diffR > 0) {
				w = 0f*AppController.instance.density;
			}
			// Grid vertices become pixels by subtracting the piece's minimum column and row, then
			// adding the 2*padding margin. For example, column 3 with minX 1, blockSize 70 and
			// padding 7 gives 2*70+14 = 154.
			pathBuilder.lineTo(last.col * blockSize + w - piece.minX * blockSize
					+ (int) (padding * 2), last.row * blockSize + h - piece.minY * blockSize
					+ (int) (padding * 2));
			} while (!last.equals(first));
			Path ovalPath = pathBuilder.path;
			pathBuilder.path.close();
			ovalPath.close();
			return ovalPath;
		}	
	
	
	public Path innerPath(Piece piece) {
	piece.buildOutline();
	Coordinate first = piece.cells.get(0);
	first = new Coordinate(first.col, first.row);
	// The start point is moved 5dp down and to the right, matching the inset applied to the
	// vertices below.
	PathBuilder pathBuilder = new PathBuilder(first.col * blockSize
			+ AppController.instance.density * 5f - piece.minX * blockSize
			+ (int) (padding * 2), first.row * blockSize
			+ AppController.instance.density * 5f - piece.minY * blockSize
			+ (int) (padding * 2));
	float h = 0f, w = 0f;
	Coordinate last = first;
	do {
		last = piece.nextEdge.get(last);
		Coordinate secondtolast = piece.prevEdge.get(last);
		Coordinate lastarc = piece.nextEdge.get(last);
		h = 1f*AppController.instance.density;
		w = 1f*AppController.instance.density;
		int diffC = 0, diffR = 0;
		if (lastarc.col != secondtolast.col) {
			diffC = ((secondtolast.col - lastarc.col));
		}
		if (lastarc.row != secondtolast.row) {
			diffR = ((secondtolast.row - lastarc.row));
		}
		// shift each corner inwards depending on the edge direction
		if (diffC > 0 && diffR > 0) {
			w = 5f*AppController.instance.density;
			h = -5f*AppController.instance.density;
		}
		if (diffC > 0 && diffR < 0) {
			w = -5f*AppController.instance.density;
			h = -5f*AppController.instance.density;
		}
		if (diffC < 0 && diffR < 0) {
			w = -5f*AppController.instance.density;
			h = 5f*AppController.instance.density;
		}
		if (diffC < 0 && diffR > 0) {
			w = 5f*AppController.instance.density;
			h = 5f*AppController.instance.density;
		}
		if (diffC < 0 && diffR == 0) {
			h = 5f*AppController.instance.density;
		}
		if (diffC > 0 && diffR == 0) {
			h = -5f*AppController.instance.density;
		}
		if (diffC == 0 && diffR < 0) {
			w = -5f*AppController.instance.density;
		}
		if (diffC == 0 && diffR > 0) {
			w = 5f*AppController.instance.density;
		}
		// The same grid-to-pixel mapping as in outlinePath, plus the 5dp offsets. The stroke
		// therefore runs inside the outer border.
		pathBuilder.lineTo(last.col * blockSize + w - piece.minX * blockSize
				+ (int) (padding * 2), last.row * blockSize + h - piece.minY * blockSize
				+ (int) (padding * 2));
		} while (!last.equals(first));
		Path ovalPath = pathBuilder.path;
		pathBuilder.path.close();
		return ovalPath;
}

}
