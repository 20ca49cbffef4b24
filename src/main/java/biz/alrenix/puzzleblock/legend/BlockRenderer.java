/*
 * Draws puzzle pieces as screen-sized bitmaps. configure sets the line colors, grid mode and
 * compact flag, then calls rebuildTiles. rebuildTiles sets the board's column and row counts on
 * AppController, works out blockSize and the shared borderWidth, and cuts a twelve-tile sheet into
 * tileBitmaps. getPieceBitmap fills the outline from buildPath with a tile texture or a per-label
 * gradient, strokes it, and caches the result per piece shape. configure must run before any piece
 * is drawn, because blockSize stays zero and tileBitmaps stays empty until then. The one instance
 * is shared through getInstance.
 */
package biz.alrenix.puzzleblock.legend;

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

public class BlockRenderer {
    /**
     * Created once by getInstance; the screen size passed on any later call is ignored.
     */
    private static BlockRenderer instance;
    public int blockSize;
    /**
     * Set in rebuildTiles from CircleVertices.circlePoints with half the block size and 16.
     */
    public float[][] cornerOffsets;
    private int gridSize;
    private int lineAlpha;
    private int lineColor;
    private int levelMode;
    public int screenHeight;
    public int screenWidth;
    private boolean wideLayout;
    /**
     * Keyed by shape rather than by piece, so pieces that share a shape share one bitmap. Slot 0
     * holds that bitmap and slot 1 is always stored as null here. An entry drops out once its
     * shape is no longer referenced elsewhere.
     */
    private WeakHashMap<PieceShape, Bitmap[]> bitmapCache;
    /**
     * Thirteen slots indexed by piece label; rebuildTiles fills slots 1 to 12 and leaves slot 0
     * null.
     */
    public Bitmap[] tileBitmaps;
    private boolean compact;
    public String theme = "";

    /**
     * Static, so every reader sees the value from the latest rebuildTiles; it is blockSize scaled
     * by the theme's stroke width factor.
     */
    public static float borderWidth = 3.0F;

    private BlockRenderer(int screenWidth, int screenHeight) {
        this.wideLayout = false;
        this.compact = false;
        this.bitmapCache = new WeakHashMap<>();
        this.levelMode = -1;
        this.tileBitmaps = new Bitmap[13];
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
    }

    /**
     * Synchronized so that two threads calling at once cannot create two renderers.
     */
    public synchronized static BlockRenderer getInstance(int screenWidth, int screenHeight) {
        if (instance == null)
            instance = new BlockRenderer(screenWidth, screenHeight);
        return instance;
    }

    /**
     * Recycles the cached piece bitmaps before dropping the cache, because their size depends on
     * the blockSize worked out again below.
     */
    private void rebuildTiles() {
        for (Bitmap[] bitmaps : this.bitmapCache.values()) {
            if (bitmaps[0] != null)
                bitmaps[0].recycle();

            if (bitmaps[1] != null)
                bitmaps[1].recycle();
        }

        bitmapCache = new WeakHashMap<>();
        // Mode -1 (the constructor's value) and any unknown mode give 10 columns. The 12 rows set
        // in each case are replaced below once blockSize is known.
        switch (levelMode) {
            case 1:
                AppController.instance.columns = 12;
                AppController.instance.rows = 12;
                break;
            case 2:
                AppController.instance.columns = 15;
                AppController.instance.rows = 12;
                break;
            case 3:
                // The fraction is truncated: a gridSize of 22 gives 1.5 + 10.909 = 12.409, so 12
                // columns.
                float columns = 0.06818182F * gridSize + 10.909091F;
                AppController.instance.columns = (int) columns;
                AppController.instance.rows = 12;
                break;
            default:
                AppController.instance.columns = 10;
                AppController.instance.rows = 12;
        }

        if (AppController.instance.widthDp > 720.0F)
            this.wideLayout = true;

        // Fits 14 blocks across, and 12 down after reserving 116 dp; screenWidth / 14 is integer
        // division. For a 1080 by 1920 screen at density 3, min(77, (1920 - 348) / 12 = 131) gives
        // 77.
        this.blockSize = (int) Math.min(this.screenWidth / 14, (this.screenHeight - AppController.instance.density * 116) / 12.0F);
        borderWidth = this.blockSize * AppController.instance.config.getStrokeWidthFactor(theme);

        // With the numbers above, compact mode reserves 40 dp and gives (1920 - 120) / 77 = 23
        // rows; otherwise 130 dp gives (1920 - 390) / 77 = 19 rows.
        if (compact) {
            AppController.instance.rows = (int) ((this.screenHeight - AppController.instance.density * 40) / this.blockSize);
        } else {
            AppController.instance.rows = (int) ((this.screenHeight - AppController.instance.density * 130) / this.blockSize) ;
        }

        this.cornerOffsets = CircleVertices.circlePoints(this.blockSize / 2.0F, 16);

        Drawable drawable = AppController.instance.context.getResources().getDrawable(R.drawable.imgs5);
        drawable.setBounds(0, 0, blockSize * 12, blockSize);

        // The sheet is twelve blocks wide and one block high, so each slice taken below is one
        // square tile.
        Bitmap tileSheet = Bitmap.createBitmap(this.blockSize * 12, this.blockSize, Bitmap.Config.ARGB_8888);

        drawable.draw(new Canvas(tileSheet));

        // Maps the position in the tile sheet to the tile index
        byte[] tileIndex = { 0, 8, 4, 2, 6, 1, 7, 3, 5, 9, 10, 11 };

        // Runs for i = 0 to 11 (13 slots minus one), one pass per sheet position. Position i goes
        // to slot tileIndex[i] + 1, so position 1 lands in slot 9. Labels therefore map to tiles
        // from 1 upward, and label 0 would find a null slot.
        for (int i = 0; i < this.tileBitmaps.length - 1; i++) {
            tileBitmaps[(tileIndex[i] + 1)] = Bitmap.createBitmap(this.blockSize, this.blockSize, Bitmap.Config.ARGB_8888);

            Bitmap tile = tileBitmaps[(tileIndex[i] + 1)];

            Canvas canvas = new Canvas(tile);
            // Copies the i-th block-wide strip of the sheet into the new tile at full size.
            canvas.drawBitmap(tileSheet, new Rect(this.blockSize * i, 0, this.blockSize * (i + 1), this.blockSize), new Rect(0, 0, this.blockSize, this.blockSize), null);
        }
    }

    /**
     * Recycles every cached bitmap, so no bitmap returned earlier by getPieceBitmap may be drawn
     * after this call.
     */
    public void clearCache() {
        for (Bitmap[] bitmaps : this.bitmapCache.values()) {
            if (bitmaps[0] != null)
                bitmaps[0].recycle();
            if (bitmaps[1] != null)
                bitmaps[1].recycle();
        }

        this.bitmapCache = new WeakHashMap<>();
    }

    /**
     * Must be called before drawing. theme is stored before rebuildTiles runs because the border
     * width reads the stroke factor for that theme.
     */
    public void configure(int grid, boolean isCompact, String style) {
        clearCache();

        this.theme = style;
        // Styles that start with light get near-black lines at full alpha, and exactly dark gets
        // light gray at 202. Any other style keeps the previous line color, which is 0 until a
        // style matches.
        if (style.startsWith("light")) {
            this.lineColor = 0xff111111;
            this.lineAlpha = 255;

        } else if (style.equals("dark")) {
            this.lineColor = 0xffcccccc;
            this.lineAlpha = 202;

        }


        this.levelMode = grid;
        this.compact = isCompact;

        // The cache is already empty at this point, so the recycle pass inside rebuildTiles does
        // nothing.
        rebuildTiles();
    }

    /**
     * Builds one block-sized square filled with a diagonal two-color gradient whose hue comes from
     * the piece label.
     */
    private Bitmap createGradientTile(Piece piece, int total) {
        Bitmap bitmap = Bitmap.createBitmap(this.blockSize, this.blockSize, Bitmap.Config.ARGB_8888);
        // Hue is spread evenly over the number of pieces
        float[] main = { (piece.label - 1) / (float) total * 360.0F, 0.55F, 0.6F };

        // For label 3 of 6 the hue is 2 / 6 * 360 = 120 degrees. This first color uses saturation
        // 0.55 and value 0.6, and the second below uses 0.4 and 0.85, so the gradient runs from
        // deeper to paler.
        int color1 = Color.HSVToColor(main);

        float[] shade1 = { (piece.label - 1) / (float) total * 360.0F, 0.4F, 0.85F };

        int color2 = Color.HSVToColor(shade1);

        // Runs from the top-left corner to the bottom-right corner of the tile.
        LinearGradient linearGradient = new LinearGradient(0.0F, 0.0F, this.blockSize, this.blockSize, color1, color2, Shader.TileMode.REPEAT);

        Paint paint = new Paint();

        Canvas canvas = new Canvas(bitmap);
        paint.setShader(linearGradient);
        // With the zero offsets the rectangle covers the whole tile.
        canvas.drawRect(0.0F * AppController.instance.density, 0.0F * AppController.instance.density, this.blockSize - 0.0f * AppController.instance.density, this.blockSize - 0.0f * AppController.instance.density, paint);

        return bitmap;
    }

    /**
     * The first piece drawn for a shape fixes the colors for every later piece of that shape until
     * clearCache or configure, because label and total are not part of the key.
     */
    public Bitmap getPieceBitmap(Piece piece, int total) {
        Bitmap[] cached = bitmapCache.get(piece.shape);
        if (cached == null) {
            // Each side is the piece's cell span times blockSize, plus a margin of twice
            // borderWidth on both edges. A piece over columns 2 to 4 with blockSize 77 and
            // borderWidth 3 is 3 * 77 + 12 = 243 pixels wide.
            Bitmap bitmap = Bitmap.createBitmap(
                    Math.abs(piece.maxX - piece.minX + 1) * this.blockSize
                            + (int) (4.0F * borderWidth),
                    Math.abs(piece.maxY - piece.minY + 1) * this.blockSize
                            + (int) (4.0F * borderWidth),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            Paint paint1 = new Paint();
            paint1.setDither(true);
            paint1.setAntiAlias(true);
            paint1.setStyle(Paint.Style.FILL);
            BitmapShader shader;
            // Only the exact theme light uses the cut tile textures; every other theme, including
            // other light variants, uses a generated gradient.
            if (!theme.equals("light")) {
                shader = new BitmapShader(createGradientTile(piece, total), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            } else {
                shader = new BitmapShader(this.tileBitmaps[piece.label], Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
            // Shifts the texture by the same margin the path is offset by, so each cell lines up
            // with one repeated tile.
            Matrix matrix = new Matrix();
            matrix.setTranslate(2.0F * borderWidth, 2.0F * borderWidth);
            shader.setLocalMatrix(matrix);
            paint1.setShader(shader);
            Paint paint2 = new Paint();
            paint2.setStrokeCap(Paint.Cap.ROUND);
            paint2.setStrokeJoin(Paint.Join.ROUND);
            paint2.setStyle(Paint.Style.STROKE);
            paint2.setColor(this.lineColor);
            paint2.setDither(true);
            paint2.setStrokeWidth(borderWidth);
            paint2.setAntiAlias(true);

            Path path = buildPath(piece);
            // Fill first and stroke second, so the border lies on top of the fill.
            canvas.drawPath(path, paint1);
            canvas.drawPath(path, paint2);

            // Stores the returned bitmap itself, so callers share it with the cache and it is
            // recycled when the cache is cleared.
            this.bitmapCache.put(piece.shape, new Bitmap[]{bitmap, null});

            return bitmap;
        }

        return cached[0];
    }

    /**
     * Returns a closed outline in the coordinates of the bitmap from getPieceBitmap: cell corners
     * times blockSize, shifted so that minX and minY fall at the margin of twice borderWidth.
     */
    public Path buildPath(Piece piece) {
        // Called before nextEdge and prevEdge are read below.
        piece.buildOutline();

        Coordinate coordinate1 = piece.cells.get(0);

        // nextEdge is looked up with this fresh copy, so both the lookups and the loop test depend
        // on Coordinate comparing by col and row.
        Coordinate coordinateDef = new Coordinate(coordinate1.col, coordinate1.row);

        PathBuilder builder = new PathBuilder(
                coordinateDef.col * blockSize + AppController.instance.density * 0.0F - piece.minX * blockSize + (int) (2.0F * borderWidth),
                coordinateDef.row * blockSize + AppController.instance.density * 0.0F - piece.minY * blockSize + (int) (2.0F * borderWidth));

        Coordinate coordinate2 = coordinateDef;

        // Walk the outline from the first corner until it is reached again
        do {
            // Each pass moves on to the next vertex; if the chain never comes back to the start,
            // the loop does not end.
            coordinate2 = piece.nextEdge.get(coordinate2);

            Coordinate coordinatePrev = piece.prevEdge.get(coordinate2);
            Coordinate coordinateNext = piece.nextEdge.get(coordinate2);

            // dx and dy compare the neighbors on either side of the vertex. Both are nonzero at a
            // corner, and one is zero where the outline runs straight through.
            int dx = coordinatePrev.col - coordinateNext.col;
            int dy = coordinatePrev.row - coordinateNext.row;

            // Every corner case below gives 0. A straight run along a row shifts x by one density
            // unit, and a run along a column shifts y. With prev (1,0) and next (3,0), dx is -2
            // and dy is 0, so the point moves density pixels to the right.
            float mX = AppController.instance.density * 1.0F;
            float mY = AppController.instance.density * 1.0F;

            if ((dx > 0) && (dy > 0)) {
                mX = AppController.instance.density * 0.0F;
                mY = AppController.instance.density * -0.0F;
            }

            if ((dx > 0) && (dy < 0)) {
                mX = AppController.instance.density * -0.0F;
                mY = AppController.instance.density * -0.0F;
            }

            if ((dx < 0) && (dy < 0)) {
                mX = AppController.instance.density * -0.0F;
                mY = AppController.instance.density * 0.0F;
            }

            if ((dx < 0) && (dy > 0)) {
                mX = AppController.instance.density * 0.0F;
                mY = AppController.instance.density * 0.0F;
            }

            if ((dx < 0) && (dy == 0)) {
                mX = AppController.instance.density * 1.0F;
                mY = AppController.instance.density * 0.0F;
            }

            if ((dx > 0) && (dy == 0)) {
                mX = AppController.instance.density * 1.0F;
                mY = AppController.instance.density * -0.0F;
            }

            if ((dx == 0) && (dy < 0)) {
                mX = AppController.instance.density * -0.0F;
                mY = AppController.instance.density * 1.0F;
            }

            if ((dx == 0) && (dy > 0)) {
                mX = AppController.instance.density * 0.0F;
                mY = AppController.instance.density * 1.0F;
            }

            float scaledCol = coordinate2.col * blockSize + mX - piece.minX * blockSize + (int) (2.0F * borderWidth);
            float scaledRow = coordinate2.row * blockSize + mY - piece.minY * blockSize + (int) (2.0F * borderWidth);

            builder.lineTo(scaledCol, scaledRow);

        } while (!coordinate2.equals(coordinateDef));

        // p and builder.path are the same object, so closing the path after this assignment still
        // returns a closed path.
        Path p = builder.path;
        builder.path.close();
        return p;
    }
}
