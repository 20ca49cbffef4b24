/*
 * Shows one difficulty's levels as a paged grid of cells drawn as locked, unsolved or solved, and
 * returns the picked level to the caller. onCreate reads the difficulty, page, scroll position and
 * flags from the intent extras. It sizes cells from screen width and density and loads the
 * progress object that the adapter and cells query. scrollToPage sets the firstIndex..lastIndex
 * window that both the adapter's count and the click handler use to turn a grid position into a
 * level index. Tapping a reachable level finishes with that index plus the state needed to reopen
 * at the same page; tapping an unreachable one shows a dialog.
 */
package biz.alrenix.puzzleblock.legend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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

import biz.alrenix.puzzleblock.legend.model.Level;

public class Levels extends Activity {
  /**
   * Static fields that onCreate overwrites from density before any cell is built. The adapter and
   * the bitmap scaling size each cell as 12 of these units.
   */
  private static int cellWidth = 8;
  private static int cellHeight = 8;

  private int position;
  private int diff;
  private boolean extreme;
  private boolean noHints;
  
  private TextView pageLabel;

  private Bitmap lockBitmap, ncBitmap, cBitmap;
  private boolean lightTheme;

  private Paint textPaint = new Paint();
  /**
   * Levels per page. It becomes 150 for diff 12 and above, where the page buttons are hidden.
   */
  private int pageSize = 100;
  private int firstIndex;
  private int lastIndex;

  private LevelData progress;

  private GridView grid;

  private int page;


  @Override protected void onStart() {
    super.onStart();
    AppController.instance.addSoundUser();
  }
  /**
   * Counterpart of the addSoundUser call in onStart; the controller is also released here.
   */
  @Override protected void onStop() {
    super.onStop();
    AppController controller = AppController.instance;
    controller.removeSoundUser();
    controller.release();
  }
  @SuppressWarnings("deprecation")
  @Override protected void onCreate(Bundle savedInstanceState) {
    // Window features have to be requested before the content view is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);
    AppController.instance.init(getApplicationContext());
    AppController.instance.columns=10;
    AppController.instance.rows=12;
    // -1 matches no real page, so the first scrollToPage always applies its window.
    page = -1;

    Bundle extras = getIntent().getExtras();
    // getInt returns 0 when diff or pos is absent.
    diff = extras.getInt("diff");
    position = extras.getInt("pos");
    extreme = extras.getBoolean("extreme", false);
    noHints = extras.getBoolean("noHints", false);


    // The cell unit grows with screen width; e.g. density 2 on a 1000 px screen passes 468*2 = 936
    // but not 728*2 = 1456, giving 7.5*2 = 15 px.
    cellWidth = (int)(5 * AppController.instance.density);
    if (AppController.instance.screenWidth >= 468 * AppController.instance.density) {
      cellWidth = (int)(7.5F*AppController.instance.density);
    }
    if (AppController.instance.screenWidth >= 728 * AppController.instance.density) {
      cellWidth = (int)(10 * AppController.instance.density);
    }
    lockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock);
    ncBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nc);
    cBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.c);
    cellHeight = cellWidth;

    // Each cell is 12 units square, so the three state bitmaps are scaled once to that size.
    scaleBitmaps(cellWidth * 12, cellHeight * 12);

    progress = LevelData.forLevel(getApplicationContext(), diff);
    setContentView(R.layout.levels4);
    pageLabel = (TextView)findViewById(R.id.TextView01);
    
    Button prev = (Button) findViewById ( R.id.prev );
    Button next = (Button) findViewById ( R.id.next );

    // Pages for these difficulties cannot be changed, because both navigation buttons are hidden.
    if(diff >= 12)
    {
      pageSize = 150;
      next.setVisibility(View.GONE);
      prev.setVisibility(View.GONE);
    }
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { 
          if (v == next) 
            scrollToPage(page+1);
          else if (v == prev) 
            scrollToPage(page-1);
        } 
    };
    prev.setOnClickListener(onClickListener);
    next.setOnClickListener(onClickListener);
    grid = (GridView) findViewById(R.id.gridview);
    grid.setColumnWidth(12 * cellWidth);
    grid.setAdapter(new LevelGridAdapter(this));
    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
       @Override public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
          // pos counts from the top of the page, so adding firstIndex gives the level index.
          if (progress.isReachable(firstIndex + pos)) {
            finishWithLevel(pos+firstIndex);
          }
          else {
            AlertDialog.Builder builder = new AlertDialog.Builder(Levels.this);
            builder.setTitle(getString(R.string.level_locked));
            // The format receives the tapped level's zero-based index.
            builder.setMessage(String.format(getString(R.string.complete_level_first), pos+firstIndex));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton(getString(R.string.ok),null);
            builder.show();
          }
        }
    });

    // Also sets firstIndex and lastIndex before any cell is drawn.
    scrollToPage(getIntent().getExtras().getInt("page"));

    grid.setSelection(position);

    // Shows a hint toast while level index 4 is still unreachable.
    if (!progress.isReachable(4)) {
      Toast.makeText(this, getString(R.string.choose_level), Toast.LENGTH_SHORT).show();
    }
  }

  private void scrollToPage(int newPage) {
    LevelData progress = LevelData.forLevel(getApplicationContext(), diff);
    // Clamps to 0..last page; e.g. 250 levels with pageSize 100 give 249/100 = 2, so pages 0..2
    // exist.
    int newPageClamped = Math.min(Math.max(0, newPage),(progress.getSize()-1)/pageSize);      
    if(newPageClamped != page){
        page = newPageClamped;
        firstIndex = page * pageSize;
        lastIndex = firstIndex + pageSize - 1;
        // Trims the last page; page 2 of 250 levels covers 200..249, labeled "201 - 250".
        lastIndex = Math.min(lastIndex, progress.getSize() - 1);
        // Redraws the cells; the adapter's count reads the new window.
        grid.invalidateViews();
        pageLabel.setText(((firstIndex + 1) + " - " + (lastIndex + 1)));
    }
  }
  
  @Override protected void onResume() {
      super.onResume();
      AppController.instance.init(getApplicationContext());
      grid.invalidateViews();
      // invalidateViews only schedules the redraw, so cells drawn after this method see the
      // reloaded progress.
      progress = LevelData.forLevel(getApplicationContext(), diff);
      lightTheme = Pref.getThemeName(this).equals("light");

      AppController controller = AppController.instance;
	    
	    // Music resumes only when it is enabled in preferences and not already playing.
	    if (Pref.isMusicEnabled(this) && !controller.musicPlayer().isPlaying()) {
	      controller.musicPlayer().play();
	    }


  }
  public void scaleBitmaps(int w, int h) {
    // Only the lock bitmap's size is checked, and all three bitmaps are scaled together to keep
    // them the same size.
    if (lockBitmap.getWidth() != w || lockBitmap.getHeight() != h) {
      lockBitmap = Bitmap.createScaledBitmap(lockBitmap, w, h, true);

      ncBitmap = Bitmap.createScaledBitmap(ncBitmap, w, h, true);

      cBitmap = Bitmap.createScaledBitmap(cBitmap, w, h, true);
    }
  }
  private class LevelGridAdapter extends BaseAdapter {
    private Context context;

    public LevelGridAdapter(Context context) {
      this.context = context;
    }

    public int getCount() {
      // Size of the current window; e.g. indices 0..99 give 100 cells.
      return lastIndex - firstIndex + 1;
    }

    public Object getItem(int position) {
      return null;
    }

    public long getItemId(int position) {
      return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      LevelCellView cell;
      
      if (convertView == null) {  // if it's not recycled, initialize some attributes
        cell = new LevelCellView(context);
        cell.setLayoutParams(new AbsListView.LayoutParams(cellWidth * 12, cellHeight * 12));
      } else {
        cell = (LevelCellView) convertView;
      }
      // Cells are recycled, so level is reassigned on every call.
      cell.level = progress.getBoard(firstIndex + position);
      return cell;
    }

  }

  private Rect textBounds = new Rect();

  private void finishWithLevel(int levelIndex) {
    Intent intent = new Intent();
    intent.putExtra("levelIndex", levelIndex);
    intent.putExtra("diff", diff);
    // These extras mirror the ones onCreate reads, so the caller can reopen this screen at the
    // same page and scroll position.
    intent.putExtra("pos", grid.getFirstVisiblePosition());
    intent.putExtra("page", page);
    intent.putExtra("extreme", extreme);
    intent.putExtra("noHints", noHints);
    setResult(RESULT_OK, intent);
    finish();
  }

  private class LevelCellView extends View {
    public Level level;
    private Rect textBounds = new Rect();

    public LevelCellView(Context context) {
      super(context);
    }

    @Override protected void onDraw(Canvas canvas) {
      // Reachability is checked before solved state, so a locked level always shows the lock.
      if (!progress.isReachable(level.index)) {
        canvas.drawBitmap(lockBitmap, 0, 0, null);
      } else if (!progress.isSolved(level.index)) {
          canvas.drawBitmap(ncBitmap, 0, 0, null);
      } else {
          canvas.drawBitmap(cBitmap, 0, 0, null);
      }
      
      if (lightTheme) {
        textPaint.setColor(0xFF000000);
      } else {
        textPaint.setColor(0xFF000000);
      }
      textPaint.setTypeface(Typeface.DEFAULT_BOLD);
      // Text size steps down as the index grows; e.g. index 1500 uses 14*density.
      if (level.index < 999) textPaint.setTextSize(16*AppController.instance.density);
      else if (level.index < 9999) textPaint.setTextSize(14*AppController.instance.density);
      else if (level.index < 99999) textPaint.setTextSize(12*AppController.instance.density);
      else textPaint.setTextSize(10*AppController.instance.density);
      textPaint.setAntiAlias(true);
      
      String s = Integer.toString(level.index + 1);
      textPaint.getTextBounds(s, 0, s.length(), textBounds);
      // x centers the measured width, while y is used as the text baseline; e.g. a 120 px cell
      // with 20 px text height puts the baseline at 50.
      canvas.drawText(s, (getWidth() - textBounds.width()) / 2, (getHeight() - textBounds.height()) / 2, textPaint);
    }
  }
}
