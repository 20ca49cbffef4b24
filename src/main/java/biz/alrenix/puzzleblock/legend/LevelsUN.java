/*
 * Lets the player choose a board size and block count, then returns either a level fetched from
 * the server or a saved game to resume. levelTable lists every selectable triple of width, height
 * and block count, and LevelSizeAdapter keeps only the rows with one block count, showing each as
 * a button labelled with its size and a progress count. The tabs labelled 5 to 10 each hold a
 * fragment class, and the current tab is saved in onPause and restored in onResume. A button tap
 * goes through cellClickListener, which either offers to resume an unfinished saved game or calls
 * fetchNewLevel. The server reply ends in finishWithSolution, and a resume ends in
 * finishWithGameState.
 */
package biz.alrenix.puzzleblock.legend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TabHost.TabSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import biz.alrenix.puzzleblock.legend.model.Nibbles;
import biz.valdelix.blockpuzzle.bpnew.ServerRequestTask;

public class LevelsUN extends FragmentActivity {
  /**
   * Carries the levelTable row it stands for, so the shared click listener can read the size
   * without a lookup.
   */
  private class LevelSizeButton extends Button {
    public byte[] dimensions;

    public LevelSizeButton(Context context) {
      super(context);
    }
  }

  /**
   * Grid adapter for one block count; its rows keep their order from levelTable.
   */
  public class LevelSizeAdapter extends BaseAdapter {
    private ArrayList<byte[]> levels = new ArrayList<byte[]>();

    public LevelSizeAdapter(int numberOfBlocks) {
      // Matches on the third entry, the block count, e.g. numberOfBlocks 4 keeps {3, 4, 4}, {3, 5,
      // 4} and so on.
      for (byte[] l : levelTable) {
        if (l[2] == numberOfBlocks) {
          this.levels.add(l);
        }
      }
    }

    @Override
    public int getCount() {
      return this.levels.size();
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
      LevelSizeButton cell;
      if (convertView == null) {
        cell = new LevelSizeButton(LevelsUN.this);
        cell.setLayoutParams(new AbsListView.LayoutParams(10 * LevelsUN.cellWidth, 8 * LevelsUN.cellHeight));
      } else {
        cell = (LevelSizeButton) convertView;
      }
      // Progress key holds all three values, e.g. "3x4x4", while the visible label shows only
      // "3x4".
      String dimensionsString = this.levels.get(pageOffset + offset)[0] + "x" + this.levels.get(pageOffset + offset)[1] + "x" + this.levels.get(pageOffset + offset)[2];
      int count = ProgressManager.getInstance().getCount(dimensionsString);
      String label = this.levels.get(pageOffset + offset)[0] + "x" + this.levels.get(pageOffset + offset)[1];
      // A negative count leaves the count line off, so only the size is shown.
      cell.setText(count >= 0 ? label + "\n" + count : label);
      // Set on every call, because recycled buttons would otherwise keep the row of their earlier
      // position.
      cell.dimensions = this.levels.get(offset + pageOffset);
      cell.setOnClickListener(cellClickListener);
      return cell;
    }
  }

  public static int cellWidth = 8;
  public static int cellHeight = 8;
  /**
   * Added to each adapter position before the rows are read; it stays 0 unless assigned.
   */
  private int pageOffset;
  private boolean lightTheme;
  private FragmentTabHost tabHost;
  private Paint textPaint = new Paint();
  private int baseSize = 100;
  private Rect bounds = new Rect();
  private Rect tempBounds = new Rect();
  /**
   * Each row is {width, height, numberOfBlocks}, matching the request parameters built in
   * fetchNewLevel from the button's dimensions.
   */
  public static byte[][] levelTable = new byte[][]{
      {3, 4, 4},
      {3, 5, 4},
      {3, 6, 4},
      {3, 6, 5},
      {3, 7, 4},
      {3, 7, 5},
      {3, 7, 6},
      {3, 8, 4},
      {3, 8, 5},
      {3, 8, 6},
      {3, 8, 7},
      {3, 9, 4},
      {3, 9, 5},
      {3, 9, 6},
      {3, 9, 7},
      {3, 10, 5},
      {3, 10, 6},
      {3, 10, 7},
      {3, 10, 8},
      {3, 11, 5},
      {3, 11, 6},
      {3, 11, 7},
      {3, 11, 8},
      {3, 11, 9},
      {3, 12, 6},
      {3, 12, 7},
      {3, 12, 8},
      {3, 12, 9},
      {4, 3, 4},
      {4, 4, 4},
      {4, 4, 5},
      {4, 5, 4},
      {4, 5, 5},
      {4, 5, 6},
      {4, 6, 4},
      {4, 6, 5},
      {4, 6, 6},
      {4, 6, 7},
      {4, 7, 4},
      {4, 7, 5},
      {4, 7, 6},
      {4, 7, 7},
      {4, 7, 8},
      {4, 8, 5},
      {4, 8, 6},
      {4, 8, 7},
      {4, 8, 8},
      {4, 9, 6},
      {4, 9, 7},
      {4, 9, 8},
      {4, 9, 9},
      {4, 10, 6},
      {4, 10, 7},
      {4, 10, 8},
      {4, 10, 9},
      {4, 10, 10},
      {4, 11, 7},
      {4, 11, 8},
      {4, 11, 9},
      {4, 11, 10},
      {4, 12, 7},
      {4, 12, 8},
      {4, 12, 9},
      {4, 12, 10},
      {5, 3, 4},
      {5, 4, 4},
      {5, 4, 5},
      {5, 4, 6},
      {5, 5, 4},
      {5, 5, 5},
      {5, 5, 6},
      {5, 5, 7},
      {5, 6, 5},
      {5, 6, 6},
      {5, 6, 7},
      {5, 6, 8},
      {5, 7, 5},
      {5, 7, 6},
      {5, 7, 7},
      {5, 7, 8},
      {5, 7, 9},
      {5, 8, 6},
      {5, 8, 7},
      {5, 8, 8},
      {5, 8, 9},
      {5, 8, 10},
      {5, 9, 7},
      {5, 9, 8},
      {5, 9, 9},
      {5, 9, 10},
      {5, 10, 8},
      {5, 10, 9},
      {5, 10, 10},
      {5, 11, 8},
      {5, 11, 9},
      {5, 11, 10},
      {5, 12, 9},
      {5, 12, 10},
      {6, 3, 4},
      {6, 3, 5},
      {6, 4, 4},
      {6, 4, 5},
      {6, 4, 6},
      {6, 4, 7},
      {6, 5, 5},
      {6, 5, 6},
      {6, 5, 7},
      {6, 5, 8},
      {6, 6, 6},
      {6, 6, 7},
      {6, 6, 8},
      {6, 6, 9},
      {6, 7, 6},
      {6, 7, 7},
      {6, 7, 8},
      {6, 7, 9},
      {6, 7, 10},
      {6, 8, 7},
      {6, 8, 8},
      {6, 8, 9},
      {6, 8, 10},
      {6, 9, 8},
      {6, 9, 9},
      {6, 9, 10},
      {6, 10, 9},
      {6, 10, 10},
      {7, 3, 4},
      {7, 3, 5},
      {7, 3, 6},
      {7, 4, 4},
      {7, 4, 5},
      {7, 4, 6},
      {7, 4, 7},
      {7, 4, 8},
      {7, 5, 5},
      {7, 5, 6},
      {7, 5, 7},
      {7, 5, 8},
      {7, 5, 9},
      {7, 6, 6},
      {7, 6, 7},
      {7, 6, 8},
      {7, 6, 9},
      {7, 6, 10},
      {7, 7, 7},
      {7, 7, 8},
      {7, 7, 9},
      {7, 7, 10},
      {7, 8, 8},
      {7, 8, 9},
      {7, 8, 10},
      {8, 3, 4},
      {8, 3, 5},
      {8, 3, 6},
      {8, 3, 7},
      {8, 4, 5},
      {8, 4, 6},
      {8, 4, 7},
      {8, 4, 8},
      {8, 5, 6},
      {8, 5, 7},
      {8, 5, 8},
      {8, 5, 9},
      {8, 5, 10},
      {8, 6, 7},
      {8, 6, 8},
      {8, 6, 9},
      {8, 6, 10},
      {8, 7, 8},
      {8, 7, 9},
      {8, 7, 10},
      {9, 3, 4},
      {9, 3, 5},
      {9, 3, 6},
      {9, 3, 7},
      {9, 4, 6},
      {9, 4, 7},
      {9, 4, 8},
      {9, 4, 9},
      {9, 5, 7},
      {9, 5, 8},
      {9, 5, 9},
      {9, 5, 10},
      {9, 6, 8},
      {9, 6, 9},
      {9, 6, 10},
      {10, 3, 5},
      {10, 3, 6},
      {10, 3, 7},
      {10, 3, 8},
      {10, 4, 6},
      {10, 4, 7},
      {10, 4, 8},
      {10, 4, 9},
      {10, 4, 10},
      {10, 5, 8},
      {10, 5, 9},
      {10, 5, 10},
      {10, 6, 9},
      {10, 6, 10}};
  private int lastSelected;
  private View.OnClickListener cellClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v instanceof LevelSizeButton) {
        final LevelSizeButton button = (LevelSizeButton) v;
        final SavedGame savedGame = SavedGame.loadGame(button.dimensions[0], button.dimensions[1], button.dimensions[2]);
        // With no saved game, or only a finished one, a new level is fetched straight away without
        // asking.
        if (savedGame == null || savedGame.board.level.finished) {
          fetchNewLevel(button);
        } else {
          // Negative button resumes the saved game and positive fetches a new one; both callbacks
          // keep the button and saved game through final locals.
          AlertDialog.Builder builder = new AlertDialog.Builder(LevelsUN.this)
              .setMessage(LevelsUN.this.getString(R.string.there_is_a_puzzle) + " " + button.dimensions[0] + "x" + button.dimensions[1] + "x" + button.dimensions[2] + "\n\n" + LevelsUN.this.getString(R.string.would_you_like_to));
          builder.setPositiveButton(LevelsUN.this.getString(R.string.nnew), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              fetchNewLevel(button);
            }
          });
          builder.setNegativeButton(LevelsUN.this.getString(R.string.resume), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finishWithGameState(savedGame);
            }
          });
          builder.show();
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    AppController.instance.init(getApplicationContext());
    lastSelected = -1;
    // Same width thresholds as the level grid, scaled by 1.8; a size button is 10 units wide and 8
    // units tall.
    cellWidth = (int) (5 * AppController.instance.density * 1.8);
    if (AppController.instance.screenWidth >= 468 * AppController.instance.density) {
      cellWidth = (int) (7.5f * AppController.instance.density * 1.8);
    }
    if (AppController.instance.screenWidth >= 728 * AppController.instance.density) {
      cellWidth = (int) (10 * AppController.instance.density * 1.8);
    }
    cellHeight = cellWidth;
    setContentView(R.layout.levelsun2);
    // setup tab host

    this.tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
    // Must run before addTab; fragments go into the realtabcontent container.
    this.tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

    TabSpec tSpec5 = tabHost.newTabSpec("tab_test5").setIndicator("5");
    tabHost.addTab(tSpec5, LevelFragment5.class, null);

    TabSpec tSpec6 = tabHost.newTabSpec("tab_test6").setIndicator("6");
    tabHost.addTab(tSpec6, LevelFragment6.class, null);

    TabSpec tSpec7 = tabHost.newTabSpec("tab_test7").setIndicator("7");
    tabHost.addTab(tSpec7, LevelFragment7.class, null);

    TabSpec tSpec8 = tabHost.newTabSpec("tab_test8").setIndicator("8");
    tabHost.addTab(tSpec8, LevelFragment8.class, null);

    TabSpec tSpec9 = tabHost.newTabSpec("tab_test9").setIndicator("9");
    tabHost.addTab(tSpec9, LevelFragment9.class, null);

    TabSpec tSpec10 = tabHost.newTabSpec("tab_test10").setIndicator("10");
    tabHost.addTab(tSpec10, LevelFragment10.class, null);

    tabHost.setCurrentTab(0);

  }

  @Override
  protected void onResume() {
    super.onResume();
    String themeName = Pref.getThemeName(this);
    lightTheme = themeName.equals("light");
    if (tabHost != null) {
      // Restores the tab saved in onPause, defaulting to the first tab on the first run.
      tabHost.setCurrentTab(getPreferences(Context.MODE_PRIVATE).getInt("currentTab", 0));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // commit writes synchronously, so the tab is stored before the activity can go away.
    if (tabHost != null)
      getPreferences(Context.MODE_PRIVATE).edit().putInt("currentTab", tabHost.getCurrentTab()).commit();
  }

  private void finishWithSolution(int[] data, byte[] solution) {
    Intent intent = new Intent();
    intent.putExtra("levelData", data);
    // Each solution byte becomes two output bytes, high part first, so a 3-byte solution turns
    // into 6 bytes.
    Nibbles n = new Nibbles((byte) 0);
    byte[] tmpSolution = solution;
    solution = new byte[2 * tmpSolution.length];
    for (int i = 0; i < tmpSolution.length; i++) {
      n.setValue(tmpSolution[i]);
      solution[2 * i] = n.getHigh();
      solution[2 * i + 1] = n.getLow();
    }
    intent.putExtra("sol", solution);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  private void fetchNewLevel(final LevelSizeButton button) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("action", "getLevelNew");
    params.put("width", button.dimensions[0]);
    params.put("height", button.dimensions[1]);
    params.put("numberOfBlocks", button.dimensions[2]);
    // A single solution is requested for the chosen width, height and block count.
    params.put("numberOfSolutions", 1);
    new ServerRequestTask(LevelsUN.this) {
      @Override
      protected void onPostExecute(Object result) {
        // Routes the task's result through deliverResult, so the null check below covers both
        // paths.
        deliverResult((Map<String, Object>) result);
      }

      @Override
      protected void deliverResult(Map<String, Object> result) {
        super.deliverResult(result);
        // A null result is treated as a network failure and shown in a dialog, and the activity
        // stays open.
        if (result != null) {
          int[] data = (int[]) result.get("data");
          byte[] sol = (byte[]) result.get("sol");
          finishWithSolution(data, sol);
        } else {
          showError(LevelsUN.this.getString(R.string.network_error));
        }
      }
    }.execute(params);
  }

  private void finishWithGameState(SavedGame savedGame) {
    Intent intent = new Intent();
    // Whole saved game goes back under "gs", with no level data or solution.
    intent.putExtra("gs", savedGame);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  private void showError(String message) {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(LevelsUN.this);
      builder.setMessage(message);
      builder.setPositiveButton(getString(R.string.close), null);
      builder.show();
    } catch (Exception e) {

    }
  }
}
