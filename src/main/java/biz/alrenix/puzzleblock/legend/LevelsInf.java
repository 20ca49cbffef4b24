/*
 * Shows a paged grid of numbered level cells for one difficulty and returns the chosen level to
 * the calling activity. onCreate reads the intent extras, loads the LevelCache for the difficulty,
 * sizes cells from screen width and density, and opens the page that holds the highest reached
 * level. LevelGridAdapter maps each grid offset to the absolute index pageStart + offset, and
 * LevelCellView draws a lock, not-completed or completed bitmap under the level number. showPage
 * moves the shared page, pageStart and pageEnd fields and redraws the grid. A tap on an available
 * cell ends the activity through finishWithLevel; a tap on a locked cell shows a dialog.
 */
package biz.alrenix.puzzleblock.legend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import biz.valdelix.blockpuzzle.bpnew.LevelCache;
import biz.alrenix.puzzleblock.legend.model.Level;

public class LevelsInf extends Activity {
  /**
   * Replaced in onCreate: 150 for difficulty 12 and up, 100 otherwise.
   */
  private int pageSize = 100;
  private int position;
  private GridView gridView;
  /**
   * page starts at -1 so the first showPage call never matches it and always sets the range;
   * pageStart and pageEnd are absolute, inclusive level indices.
   */
  private int page, pageStart, pageEnd;
  /**
   * Cell unit in pixels; a grid cell and its bitmaps are 12 units on each side.
   */
  private static int cellWidth = 8;
  private static int cellHeight = 8;
  Button nextButton, prevButton;
  private boolean lightTheme;
  private boolean extreme, noHints;
  private int difficulty;

  private biz.valdelix.blockpuzzle.bpnew.LevelCache levelPack;
  private Paint textPaint = new Paint();
  private Bitmap lockedBitmap, notCompletedBitmap, completedBitmap;
  private Rect bounds = new Rect();
  private Rect tempBounds = new Rect();
  private TextView rangeLabel;

  @Override
  protected void onStart() {
    super.onStart();
    // Registered here and removed in onStop, so the sound user count stays balanced across start
    // and stop.
    AppController.instance.addSoundUser();
  }

  @Override
  protected void onStop() {
    super.onStop();
    AppController.instance.removeSoundUser();
    AppController.instance.release();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);
    AppController.instance.init(getApplicationContext());
    AppController.instance.columns = 10;
    AppController.instance.rows = 12;
    page = -1;
    difficulty = getIntent().getExtras().getInt("diff");
    levelPack = LevelCache.getInstance(difficulty);
    // compute start page; difficulty 12 and up shows 150 levels on a page
    pageSize = difficulty >= 12 ? 150 : 100;
    // Page that holds the highest reached level, e.g. maxReached 250 with pageSize 100 gives page
    // 2.
    int p = (levelPack.getMaxReached() / pageSize);
    position = getIntent().getExtras().getInt("pos");
    // Offset of the highest reached level within its page: 250 - 2 * 100 = 50.
    position = levelPack.getMaxReached() - (p * pageSize);
    extreme = getIntent().getExtras().getBoolean("extreme", false);
    noHints = getIntent().getExtras().getBoolean("noHints", false);
    // Width thresholds are in density-independent units: under 468 gives 5 units, 468 to 727 gives
    // 7.5, and 728 and up gives 10.
    cellWidth = (int)(5 * AppController.instance.density);
    if(AppController.instance.screenWidth >= 468 * AppController.instance.density)
      cellWidth = (int)(7.5f * AppController.instance.density);
    if(AppController.instance.screenWidth >= 728 * AppController.instance.density)
      cellWidth = (int)(10 * AppController.instance.density);
    lockedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock);
    notCompletedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nc);
    completedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.c);
    cellHeight = cellWidth;
    // Must run after cellHeight is set, because both sizes pass into the scale.
    scaleBitmaps(cellWidth * 12, cellHeight * 12);
    setContentView(R.layout.levels4);
    rangeLabel = (TextView)findViewById(R.id.TextView01);
    prevButton = (Button) findViewById(R.id.prev);
    nextButton = (Button) findViewById(R.id.next);
    // Pages are not reachable from buttons here, so only the start page from showPage(p) is shown.
    if(difficulty >= 12){
      nextButton.setVisibility(View.GONE);
      prevButton.setVisibility(View.GONE);
    }
    View.OnClickListener clk = new View.OnClickListener(){

      @Override
      public void onClick(View v) {
        if(v == nextButton)
          showPage(page + 1);
        else if(v == prevButton)
          showPage(page - 1);
      }
    };
    prevButton.setOnClickListener(clk);
    nextButton.setOnClickListener(clk);
    gridView = (GridView)findViewById(R.id.gridview);
    gridView.setColumnWidth(cellWidth * 12);
    gridView.setAdapter(new LevelGridAdapter(this));
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int offset, long id) {
        // Offsets are relative to the page, so pageStart is added to get the level index.
        if (levelPack.isAvailable(pageStart + offset)) {
          finishWithLevel(offset + pageStart);
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(LevelsInf.this);
          builder.setTitle(LevelsInf.this.getString(R.string.level_locked));
          builder.setMessage(String.format(LevelsInf.this.getString(R.string.complete_level_first), offset + pageStart));
          builder.setIcon(R.mipmap.ic_launcher);
          builder.setPositiveButton(LevelsInf.this.getString(R.string.ok), null);
          builder.show();
        }
      }
    });
    showPage(p);
    // Index 4 is the fifth level; while it is still locked, a hint toast is shown.
    if(!levelPack.isAvailable(4)){
      Toast.makeText(this, getString(R.string.choose_level), Toast.LENGTH_SHORT).show();
    }
  }
  
  private void showPage(int pageNo){
    // Last allowed page is limited by the pack size and by 100 levels beyond the highest reached
    // one, e.g. maxLevel 1000, maxReached 250, pageSize 100: min(999/100, 350/100) = min(9, 3) =
    // 3.
    int pages = Math.max(0, Math.min((levelPack.getMaxLevel()-1) / pageSize, ((levelPack.getMaxReached()+100)/pageSize)));
    pageNo = Math.min(pageNo, pages);
    pageNo = Math.max(0, pageNo);
    // Moving past the first or last page clamps to the current page, so nothing is redrawn.
    if(pageNo != page){
      page = pageNo;
      pageStart = page * pageSize;
      pageEnd = pageStart + pageSize - 1;
      // A short final page ends at the pack's last index, which also makes getCount smaller.
      pageEnd = Math.min(pageEnd, levelPack.getMaxLevel()-1);
      gridView.invalidateViews();
      // populate label
      rangeLabel.setText((pageStart + 1) + " - " + (pageEnd + 1));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppController.instance.init(getApplicationContext());
    gridView.invalidateViews();
    levelPack = LevelCache.getInstance(difficulty);
    String themeName = Pref.getThemeName(this);
    lightTheme = themeName.equals("light");
    AppController session = AppController.instance;
    if (Pref.isMusicEnabled(this) && !session.musicPlayer().isPlaying()) {
      session.musicPlayer().play();
    }
  }

  public void scaleBitmaps(int newWidth, int newHeight) {
    // Only the lock bitmap is checked, so the three bitmaps are taken to share one size.
    if (lockedBitmap.getWidth() != newWidth || lockedBitmap.getHeight() != newHeight) {
      lockedBitmap = Bitmap.createScaledBitmap(lockedBitmap, newWidth, newHeight, true);
      notCompletedBitmap = Bitmap.createScaledBitmap(notCompletedBitmap, newWidth, newHeight, true);
      completedBitmap = Bitmap.createScaledBitmap(completedBitmap, newWidth, newHeight, true);
    }
  }

  private class LevelGridAdapter extends BaseAdapter {
    private Context context;

    public LevelGridAdapter(Context context) {
      this.context = context;
    }

    @Override
    public int getCount() {
      // Inclusive range, so levels 300 to 399 give 100 cells.
      return pageEnd - pageStart + 1;
    }

    @Override
    public Object getItem(int index) {
      return null;
    }

    @Override
    public long getItemId(int index) {
      return 0;
    }

    @Override
    public View getView(int offset, View convertView, ViewGroup parent) {
      LevelCellView cell;
      if(convertView == null) {
        cell = new LevelCellView(context);
        cell.setLayoutParams(new AbsListView.LayoutParams(cellWidth * 12, 12 * cellHeight));
      }else
        cell = (LevelCellView)convertView;
      // Recycled cells get a fresh Level, so a reused view never keeps the index of its earlier
      // position.
      cell.level = new Level();
      cell.level.index = offset + pageStart;
      return cell;
    }
  }

  private class LevelCellView extends View {
    public Level level;
    private Rect textBounds = new Rect();

    public LevelCellView(Context context) {
      super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      boolean lightTheme = LevelsInf.this.lightTheme;
      // Locked takes precedence; an available level that is not reached gets the not-completed
      // image, and a reached one gets the completed image.
      if(!levelPack.isAvailable(level.index)){
        canvas.drawBitmap(lockedBitmap, 0, 0, null);
      }else if(!levelPack.isReached(level.index)){
        canvas.drawBitmap(notCompletedBitmap, 0, 0, null);
      }else
        canvas.drawBitmap(completedBitmap, 0, 0, null);

      if(!levelPack.isReached(level.index)){
        lightTheme = !lightTheme;
      }

      if(lightTheme)
        textPaint.setColor(Color.BLACK);
      else
        textPaint.setColor(Color.BLACK);
      textPaint.setTypeface(Typeface.DEFAULT_BOLD);
      // Font shrinks as the label grows: index 998 prints 999 at 16 units, and index 999 prints
      // 1000 at 14.
      if(level.index < 999)
        textPaint.setTextSize(16 * AppController.instance.density);
      else if(level.index < 9999)
        textPaint.setTextSize(14 * AppController.instance.density);
      else if(level.index < 99999)
        textPaint.setTextSize(12 * AppController.instance.density);
      else
        textPaint.setTextSize(10 * AppController.instance.density);
      textPaint.setAntiAlias(true);
      // Indices are zero-based but labels start at 1.
      String text = Integer.toString(level.index + 1);
      textPaint.getTextBounds(text, 0, text.length(), textBounds);
      // Centres the label using its measured bounds. The y value is the baseline, so it lies half
      // the text's height below the centre.
      canvas.drawText(text, (getWidth() - textBounds.width())/2, (getHeight() + textBounds.height())/2, textPaint);
    }
  }

  private void finishWithLevel(int index) {
    Intent intent = new Intent();
    intent.putExtra("levelIndex", index);
    intent.putExtra("inf", true);
    intent.putExtra("diff", difficulty);
    // Sends the grid scroll position and page back along with the level, so the caller can pass
    // them again.
    intent.putExtra("pos", gridView.getFirstVisiblePosition());
    intent.putExtra("page", page);
    intent.putExtra("extreme", this.extreme);
    intent.putExtra("noHints", noHints);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }
}
