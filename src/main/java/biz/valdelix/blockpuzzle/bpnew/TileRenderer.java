/*
 * Draws block-puzzle pieces into bitmaps sized from the screen and the grid layout, and caches
 * those bitmaps by piece shape. setTheme clears the cache, sets the stroke colours and layout
 * settings, and then calls updateLayout. updateLayout writes the grid columns and rows to
 * AppController and recomputes the cell size, the stroke width, the corner table and the strip
 * textures. getTileBitmap fills and strokes a piece's border path, and getOutlineBitmap later adds
 * a shadow outline to the same cache entry. Both path builders walk the piece's nextEdges ring
 * from its first cell until they return to it.
 */
package biz.valdelix.blockpuzzle.bpnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import biz.valdelix.blockpuzzle.bpnew.model.Coordinate;
import biz.valdelix.blockpuzzle.bpnew.model.Piece;
import biz.valdelix.blockpuzzle.bpnew.model.PieceKey;
import biz.alrenix.puzzleblock.legend.AppController;
import biz.alrenix.puzzleblock.legend.BlockBitmapRenderer;
import biz.alrenix.puzzleblock.legend.R;

import java.util.WeakHashMap;

public class TileRenderer {
	public int width;
	public int height;
	public int cellSize;
	private int strokeColor;
	private int strokeAlpha;
	public static float strokeWidth = 3f;
	public float[][] cornerTable;
	public String theme = "";
	private boolean wideScreen = false;;
	private boolean compact=false;
	/**
	 * Each entry holds two bitmaps: slot 0 is the filled tile and slot 1 is the shadow outline.
	 * The keys are weak, so an entry can vanish once its PieceKey is no longer referenced
	 * elsewhere.
	 */
	private WeakHashMap<PieceKey, Bitmap[]> bitmapCache = new WeakHashMap<PieceKey, Bitmap[]>();
	private static TileRenderer instance;
	private int layoutMode = -1;
	private int sizeLevel;
	/**
	 * Only slots 1 to 12 are filled, because updateLayout stores each slice at colorIndexes[i] + 1
	 * and those values run from 0 to 11. Slot 0 stays null.
	 */
	public Bitmap[] textures=new Bitmap[13]; 
	private TileRenderer(int width, int height) {
		this.width = width;
		this.height=height;
	}

	/*
	 * Lazy initialization
	 */
	public synchronized static TileRenderer getInstance(Context context,int width, int height) {
		if (instance == null) {
			instance = new TileRenderer(width,height);
		}
		return instance;
	}

	private void updateLayout(){
		// Cached bitmaps are recycled before the map is replaced, so any bitmap returned earlier
		// must not be drawn after this point.
		for(Bitmap[] value:this.bitmapCache.values()){
			if(value[0]!=null)value[0].recycle();
			if(value[1]!=null)value[1].recycle();
		}
		bitmapCache=new WeakHashMap<PieceKey, Bitmap[]>();		
		
		switch(layoutMode){
		case 1:
			AppController.instance.columns=12;
			AppController.instance.rows=12;
			break;
		case 2:
			AppController.instance.columns=15;
			AppController.instance.rows=12;
			break;
		case 3:
			// column count grows linearly with the size level
			int columns=(int)(0.06818182f*sizeLevel + 10.909091f);
			AppController.instance.columns=columns;
			AppController.instance.rows=12;
			break;
		default:
			AppController.instance.columns=10;
			AppController.instance.rows=12;
		}
		if(AppController.instance.screenWidth>720)wideScreen=true;
		
		this.strokeWidth=3.0f;

		// The cell size is the smaller of two fits: the width minus padding on both sides, split
		// across the columns, and the height minus 130dp and the padding, split across 12 rows.
		// For example, with padding 10, density 2, width 720 and height 1280, the width fit is
		// (720-40)/10 = 68 and the height fit is (1280-260-40)/12 ≈ 81.7, so cellSize is 68.
		cellSize = (int) Math.min((width - (BlockBitmapRenderer.padding*2*AppController.instance.density)) / (float)AppController.instance.columns, (((height -(130*AppController.instance.density)- (BlockBitmapRenderer.padding*2*AppController.instance.density)) / (float)AppController.instance.rows)));
		// This replaces the fixed 3.0 set just above, making the stroke scale with the cell size
		// by a per-theme factor.
		this.strokeWidth = cellSize*AppController.instance.config.getStrokeWidthFactor(theme);;
		
		// The row count is recomputed so the grid fills the remaining height, which can exceed 12.
		// With height 1280, density 2 and cellSize 68, normal mode gives (1280-260)/68 = 15 rows
		// and compact mode gives (1280-80)/68 ≈ 17.6, which truncates to 17.
		if(compact){
			AppController.instance.rows=(int)((float)(height -(40*AppController.instance.density)) / (float)cellSize);
		}else{
			AppController.instance.rows=(int)((float)(height -(130*AppController.instance.density)) / (float)cellSize);
		}
		cornerTable = CircleVertices.circlePoints((float) cellSize
				/ (float) 2, 16);
		// The "light" theme fills pieces with tiles cut from the imgs5 strip, as legend's layoutBlocks does.
		Drawable strip = AppController.instance.context.getResources().getDrawable(R.drawable.imgs5);
		// The strip is drawn twelve cells wide and one cell tall, so each slice below is exactly
		// one cell.
		strip.setBounds(0, 0, cellSize * 12, cellSize);
		Bitmap tiles = Bitmap.createBitmap(cellSize * 12, cellSize, Bitmap.Config.ARGB_8888);
		strip.draw(new Canvas(tiles));
		// Strip position i goes to texture slot colorIndexes[i] + 1, and light-theme tiles look up
		// that slot by piece.colorId. For example, strip slice 1 becomes textures[9].
		byte[] colorIndexes = new byte[] { 0, 8, 4, 2, 6, 1, 7, 3, 5, 9, 10, 11 };
		for (int i = 0; i < 12; i++) {
			textures[colorIndexes[i] + 1] = Bitmap.createBitmap(tiles, i * cellSize, 0, cellSize, cellSize);
		}
	
	}

	public void clearCache() {
		for(Bitmap[] value:this.bitmapCache.values()){
			if(value[0]!=null)value[0].recycle();
			if(value[1]!=null)value[1].recycle();
		}
		bitmapCache=new WeakHashMap<PieceKey, Bitmap[]>();
	}

	/**
	 * Themes starting with "light" get an opaque near-black stroke, and exactly "dark" gets a
	 * light grey stroke at alpha 0xca. Any other theme keeps the previous stroke colour and alpha,
	 * which are 0 before the first match.
	 */
	public void setTheme(int layoutMode,boolean compact, String theme,int sizeLevel) {
		clearCache();
		this.theme = theme;
		
		if (theme.startsWith("light")){
			strokeColor=0xff111111;
			strokeAlpha=0xff;
		}else if(theme.equals("dark")){
			strokeColor=0xffcccccc;
			strokeAlpha=0xca;
		}
		this.layoutMode=layoutMode;
		this.compact=compact;
		this.sizeLevel=sizeLevel;
		this.updateLayout();
	}

	/**
	 * The cache is keyed only by shape, so the first piece drawn for a shape decides the colours
	 * returned for every later piece with that shape.
	 */
	public Bitmap getTileBitmap(Piece piece, int colorCount) {
		Bitmap[] bitmapSet=bitmapCache.get(piece.shape);
		Bitmap output = null;
		if(bitmapSet==null){
	
	
			bitmapSet=new Bitmap[2];
			// The bitmap covers the piece's cell span plus a margin of two stroke widths on each
			// side, matching the 2 × strokeWidth offset used by the path builders. For example,
			// columns 3 to 5 with cellSize 68 and stroke 4 give 3·68 + 16 = 220 pixels.
			output = Bitmap.createBitmap(
					Math.abs(piece.maxCol - piece.minCol + 1) * cellSize+(int)(strokeWidth*4f),
					Math.abs(piece.maxRow - piece.minRow + 1) * cellSize+(int)(strokeWidth*4f),
					Bitmap.Config.ARGB_8888);
	
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			paint.setDither(true);
			
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			BitmapShader shader=null;
			// Only the exact theme "light" uses a strip texture. Other themes, including other
			// names starting with "light", use a generated gradient.
			if(!theme.equals("light"))
			{	
				shader=new BitmapShader(this.createGradientBitmap(piece, colorCount), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}else{
				shader=new BitmapShader(textures[piece.colorId], Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
			Matrix mtx=new Matrix(); 
			// Shifting the shader by the same margin the path uses lines each repeated one-cell
			// texture up with the piece's cells.
			mtx.setTranslate(strokeWidth*2,strokeWidth*2);
			shader.setLocalMatrix(mtx);
			paint.setShader(shader);
			
			Paint stroke = new Paint();
			stroke.setStrokeCap(Paint.Cap.ROUND);
			stroke.setStrokeJoin(Paint.Join.ROUND);
			stroke.setStyle(Paint.Style.STROKE);
			stroke.setColor(strokeColor);
			stroke.setDither(true);
			stroke.setStrokeWidth(strokeWidth);
			stroke.setAntiAlias(true);
			Path path=createBorderPath(piece);
			// The fill is drawn first so the stroke lies on top of its edge.
			canvas.drawPath(path, paint);
			canvas.drawPath(path, stroke);
	
			bitmapSet[0]=output;
			this.bitmapCache.put(piece.shape, bitmapSet);
		}
		return bitmapSet[0];
	}
	public Bitmap getOutlineBitmap(Piece piece){

		Bitmap[] bitmapSet=bitmapCache.get(piece.shape);
		Bitmap output = null;
		// getTileBitmap must already have run for this shape, because this method only adds slot 1
		// to an existing cache entry.
		if(bitmapSet==null)throw new RuntimeException();
		if(bitmapSet[1]==null){
			output = Bitmap.createBitmap(
					Math.abs(piece.maxCol - piece.minCol + 1) * cellSize+(int)(strokeWidth*4f),
					Math.abs(piece.maxRow - piece.minRow + 1) * cellSize+(int)(strokeWidth*4f),
					Bitmap.Config.ARGB_4444);
	
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);

			paint.setColor(0xffffffff);
			paint.setDither(true);
			paint.setAlpha(strokeAlpha);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			
			Paint stroke = new Paint();
			stroke.setStrokeCap(Paint.Cap.ROUND);
			stroke.setStrokeJoin(Paint.Join.ROUND);
			stroke.setStyle(Paint.Style.STROKE);
			stroke.setColor(0xff0000ff);
			stroke.setDither(true);
			stroke.setStrokeWidth(strokeWidth);
			stroke.setAntiAlias(true);
			stroke.setAlpha(strokeAlpha);
			Path path=createShadowPath(piece);
			// Only the stroke is drawn here: a blue outline at the theme's stroke alpha in an
			// ARGB_4444 bitmap with the same size as the tile.
			canvas.drawPath(path, stroke);
	
			bitmapSet[1]=output;
		}
		return bitmapSet[1];
	}

	public Path createBorderPath(Piece piece) {
		// buildOutline is called first because the walk below depends on the nextEdges and
		// prevEdges maps it provides.
		piece.buildOutline();
		Coordinate firstCell = piece.cells.get(0);

		Coordinate start = new Coordinate(firstCell.col, firstCell.row);
		// The path starts at the first cell's top-left corner, converted to pixels relative to the
		// piece's minimum column and row, plus the stroke margin.
		PathBuilder builder = new PathBuilder( 		
				start.col * cellSize+0f*AppController.instance.density - piece.minCol*cellSize+(int)(strokeWidth*2),
						start.row * cellSize+0f*AppController.instance.density - piece.minRow*cellSize+(int)(strokeWidth*2)

				);


		Coordinate crawler = start;
		// The loop ends only when the walk returns to start, so nextEdges must form a closed ring
		// that contains start.
		do {
			crawler = piece.nextEdges.get(crawler);
			// build corners
			Coordinate prev = piece.prevEdges.get(crawler);
			Coordinate next = piece.nextEdges.get(crawler);

			// Vertices whose neighbours differ in both column and row get no offset. Horizontally
			// aligned neighbours keep a 1dp column shift, and vertically aligned ones keep a 1dp
			// row shift, so each shift lies along that edge.
			float offsetCol = 1f*AppController.instance.density;
			float offsetRow = 1f*AppController.instance.density;
			int dc = prev.col - next.col;
			int dr = prev.row - next.row;

			if (dc > 0 && dr > 0) {
				offsetCol = 0f*AppController.instance.density;
				offsetRow = -0f*AppController.instance.density;
			}
			if (dc > 0 && dr < 0) {
				offsetCol = -0f*AppController.instance.density;
				offsetRow = -0f*AppController.instance.density;
			}
			if (dc < 0 && dr < 0) {
				offsetCol = -0f*AppController.instance.density;
				offsetRow = 0f*AppController.instance.density;
			}
			if (dc < 0 && dr > 0) {
				offsetCol = 0f*AppController.instance.density;
				offsetRow = 0f*AppController.instance.density;
			}
			if (dc < 0 && dr == 0) {
				offsetRow = 0f*AppController.instance.density;
			}
			if (dc > 0 && dr == 0) {
				offsetRow = -0f*AppController.instance.density;
			}
			if (dc == 0 && dr < 0) {
				offsetCol = -0f*AppController.instance.density;
			}
			if (dc == 0 && dr > 0) {
				offsetCol = 0f*AppController.instance.density*1f;
			}

			builder.lineTo(crawler.col * cellSize + offsetCol - piece.minCol*cellSize+(int)(strokeWidth*2),
						crawler.row * cellSize + offsetRow - piece.minRow*cellSize+(int)(strokeWidth*2));
			
			
		} while (!(crawler.equals(start)));

		Path rv = builder.path;
		// rv refers to the same Path object, so closing builder.path also closes the returned
		// path.
		builder.path.close();
		return rv;
	}
	public Path createShadowPath(Piece piece) {
		// The shadow path uses the same edge walk, but each vertex is pushed 5dp according to the
		// signs of dc and dr, and coordinates are truncated to whole pixels. At density 2, a
		// vertex with dc > 0 and dr > 0 moves 10 pixels right and 10 pixels up.
		piece.buildOutline();
		Coordinate firstCell = piece.cells.get(0);

		Coordinate start = new Coordinate(firstCell.col, firstCell.row);
		PathBuilder builder = new PathBuilder( 		
				start.col * cellSize+5f*AppController.instance.density - piece.minCol*cellSize+(int)(strokeWidth*2),
						start.row * cellSize+5f*AppController.instance.density - piece.minRow*cellSize+(int)(strokeWidth*2)

				);
		// The first lineTo goes to the start point itself, giving a zero-length first segment.
		builder.lineTo(start.col * cellSize+5f*AppController.instance.density - piece.minCol*cellSize+(int)(strokeWidth*2),
				start.row * cellSize+5f*AppController.instance.density - piece.minRow*cellSize+(int)(strokeWidth*2)

		);


		Coordinate crawler = start;
		do {
			crawler = piece.nextEdges.get(crawler);
			// build corners
			Coordinate prev = piece.prevEdges.get(crawler);
			Coordinate next = piece.nextEdges.get(crawler);

			int offsetCol = 0;
			int offsetRow = 0;
			int dc = prev.col - next.col;
			int dr = prev.row - next.row;

			if (dc > 0 && dr > 0) {
				offsetCol = (int)(5f*AppController.instance.density);
				offsetRow = (int)(-5f*AppController.instance.density);
			}
			if (dc > 0 && dr < 0) {
				offsetCol = (int)(-5f*AppController.instance.density);
				offsetRow = (int)(-5f*AppController.instance.density);
			}
			if (dc < 0 && dr < 0) {
				offsetCol = (int)(-5f*AppController.instance.density);
				offsetRow = (int)(5f*AppController.instance.density);
			}
			if (dc < 0 && dr > 0) {
				offsetCol = (int)(5f*AppController.instance.density);
				offsetRow = (int)(5f*AppController.instance.density);
			}
			if (dc < 0 && dr == 0) {
				offsetRow = (int)(5f*AppController.instance.density);
			}
			if (dc > 0 && dr == 0) {
				offsetRow = (int)(-5f*AppController.instance.density);
			}
			if (dc == 0 && dr < 0) {
				offsetCol = (int)(-5f*AppController.instance.density);
			}
			if (dc == 0 && dr > 0) {
				offsetCol = (int)(5f*AppController.instance.density);
			}

			builder.lineTo((int) (crawler.col * cellSize + offsetCol - piece.minCol*cellSize+(int)(strokeWidth*2)),
						(int) (crawler.row * cellSize + offsetRow - piece.minRow*cellSize+(int)(strokeWidth*2)));
			
			
		} while (!(crawler.equals(start)));

		Path rv = builder.path;
		builder.path.close();
		return rv;
	}

	private Bitmap createGradientBitmap(Piece piece, int colorCount) {
		Bitmap output = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);

		// The hue spreads colour ids evenly around the colour wheel. For example, colorId 3 with
		// colorCount 8 gives 2/8 × 360 = 90 degrees.
		float hue = (float)(piece.colorId - 1) / (float) colorCount * 360f;

		int color1 = android.graphics.Color.HSVToColor(new float[] { hue,
				0.55f, 0.60f });
		int color2 = android.graphics.Color.HSVToColor(new float[] {
				(float)(piece.colorId - 1) / (float)colorCount * 360f, 0.4f,
				0.85f });

		// The gradient runs diagonally across one cell from the darker colour (saturation 0.55,
		// value 0.60) to the lighter one (saturation 0.4, value 0.85). The repeating BitmapShader
		// in getTileBitmap then repeats this one-cell pattern over every cell.
		LinearGradient lgrad = new LinearGradient(0, 0, cellSize, cellSize,
				color1, color2, Shader.TileMode.REPEAT);

		Paint paint = new Paint();

		Canvas cnv = new Canvas(output);
		paint.setShader(lgrad);

		cnv.drawRect(0f*AppController.instance.density, 0f*AppController.instance.density, cellSize-0f*AppController.instance.density, cellSize-0f*AppController.instance.density,
				paint);

		return output;
	}

}
