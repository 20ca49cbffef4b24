/*
 * Holds the puzzle data and player progress for 21 level packs. Each pack's layout and solution
 * grids come from raw resources, while its solved-level bits, score and saved piece placement come
 * from private files. forLevel maps a pack index to a resource, and getCached keeps one instance
 * per key, so every caller shares the same progress object. getBoard loads the grids on first use
 * and overlays the saved placement; saveBoard, markSolved and saveProgress push changes back, with
 * file writes throttled to one per five seconds. exportProgress and importProgress carry all
 * packs' progress, plus counters from other singletons, through one serialized map: solved bits
 * are merged by union, level maxima and counters by the larger value, and timed scores are handed
 * to AppController.
 */
package biz.alrenix.puzzleblock.legend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import biz.valdelix.blockpuzzle.bpnew.LevelCache;
import biz.alrenix.puzzleblock.legend.model.DataStore;
import biz.alrenix.puzzleblock.legend.model.Level;
import biz.alrenix.puzzleblock.legend.model.Piece;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;

public class LevelData {
    /**
     * Grid read from the pack's layout resource; its length becomes the level count returned by
     * getSize. It stays null until loadSolution runs, which only getBoard triggers.
     */
    private int[][] layout;
    /**
     * Bit n is set once level n of this pack is solved, and the cardinality becomes score.
     * Instances are cached per pack, so every holder of the object sees the same set.
     */
    public BitSet solved;
    /**
     * Piece positions from the last saveBoard, flattened as col0,row0,col1,row1,... It starts as
     * an empty array until a save file or saveBoard fills it, and there is one placement per pack,
     * not per level.
     */
    private byte[] placement;
    /**
     * Set to the number of solved bits by markSolved and importProgress. getScore raises the
     * returned value to the pack's minScores entry.
     */
    private int score;
    /**
     * "n" followed by the pack index, e.g. "n3". It is the cache key, the suffix of both save-file
     * names and the export map key.
     */
    private String key;
    private int packIndex;
    /**
     * One row per level, read from the pack's solution resource on demand. getBoard hands a row to
     * the Level, and applyOffset reads it as row/column offset pairs.
     */
    private byte[][] solution;
    /**
     * Time in ms of the last write; 0 lets the next saveProgress write at once.
     */
    private long lastSaved;
    /**
     * True while a delayed save is posted, so calls made inside the same window post only one
     * retry.
     */
    private boolean savePending;
    /**
     * Layout resource of this pack, kept so loadSolution can read the grid later.
     */
    private int resId;

    /**
     * Filled only by getCached and never cleared here, so each pack's saved state is read from
     * disk at most once per process.
     */
    private static HashMap<String, LevelData> cache = new HashMap<>();

    /**
     * Floor per pack index used by setScore and getScore. Java starts each entry at 0, so the
     * floor has no effect until something assigns it.
     */
    public static int[] minScores = new int[21];

    private LevelData() {
    }
    /**
     * Builds an instance around a ready layout without reading saved state or entering the cache.
     */
    public LevelData(int[][] layout) {
        this.layout = layout;
    }

    /**
     * Maps pack index 0 to 20 onto its raw layout resource and returns the shared instance. Any
     * other index falls past the switch and throws RuntimeException.
     */
    public static LevelData forLevel(Context context, int packIndex) {
        switch (packIndex) {
            case 0: return getCached(context, R.raw.phit0);
            case 1: return getCached(context, R.raw.phit1);
            case 2: return getCached(context, R.raw.phit2);
            case 3: return getCached(context, R.raw.phit3);
            case 4: return getCached(context, R.raw.phit4);
            case 5: return getCached(context, R.raw.phit5);
            case 6: return getCached(context, R.raw.phit6);
            case 7: return getCached(context, R.raw.phit7);
            case 8: return getCached(context, R.raw.phit8);
            case 9: return getCached(context, R.raw.phit9);
            case 10: return getCached(context, R.raw.phit10);
            case 11: return getCached(context, R.raw.phit11);
            case 12: return getCached(context, R.raw.phit12);
            case 13: return getCached(context, R.raw.phit13);
            case 14: return getCached(context, R.raw.phit14);
            case 15: return getCached(context, R.raw.phit15);
            case 16: return getCached(context, R.raw.phit16);
            case 17: return getCached(context, R.raw.phit17);
            case 18: return getCached(context, R.raw.phit18);
            case 19: return getCached(context, R.raw.phit19);
            case 20: return getCached(context, R.raw.phit20);
        }

        throw new RuntimeException();
    }

    /**
     * The key is computed from the resource first, so a cache hit skips the constructor and its
     * file reads. The new instance is stored under its own key, which the constructor derives from
     * the same resource, so both keys agree.
     */
    private static LevelData getCached(Context c, int resId) {
        String key = resourceKey(resId);
        LevelData result = cache.get(key);
        if (result == null) {
            result = new LevelData(c, resId);
            cache.put(result.key, result);
        }

        return result;
    }

    /**
     * For example, 7 gives "n7".
     */
    private static String levelKey(int i) {
        return "n" + i ;
    }

    /**
     * Same resource-to-index mapping as the constructor, returning only the key. Unknown resources
     * throw RuntimeException.
     */
    private static String resourceKey(int resId) {
        switch (resId) {
            case R.raw.phit0: return levelKey(0);
            case R.raw.phit1: return levelKey(1);
            case R.raw.phit2: return levelKey(2);
            case R.raw.phit3: return levelKey(3);
            case R.raw.phit4: return levelKey(4);
            case R.raw.phit5: return levelKey(5);
            case R.raw.phit6: return levelKey(6);
            case R.raw.phit7: return levelKey(7);
            case R.raw.phit8: return levelKey(8);
            case R.raw.phit9: return levelKey(9);
            case R.raw.phit10: return levelKey(10);
            case R.raw.phit11: return levelKey(11);
            case R.raw.phit12: return levelKey(12);
            case R.raw.phit13: return levelKey(13);
            case R.raw.phit14: return levelKey(14);
            case R.raw.phit15: return levelKey(15);
            case R.raw.phit16: return levelKey(16);
            case R.raw.phit17: return levelKey(17);
            case R.raw.phit18: return levelKey(18);
            case R.raw.phit19: return levelKey(19);
            case R.raw.phit20: return levelKey(20);
        }

        throw new RuntimeException();
    }

    /**
     * Reads this pack's solution grid, then its layout grid, through the application-wide context,
     * replacing both even if one was already loaded. It also clears lastSaved so the next
     * saveProgress writes immediately instead of waiting out the window.
     */
    private void loadSolution() {
        switch (packIndex) {
            case 0:
                readSolution(AppController.instance.context, R.raw.phit0sol);
                break;
            case 1:
                readSolution(AppController.instance.context, R.raw.phit1sol);
                break;
            case 2:
                readSolution(AppController.instance.context, R.raw.phit2sol);
                break;
            case 3:
                readSolution(AppController.instance.context, R.raw.phit3sol);
                break;
            case 4:
                readSolution(AppController.instance.context, R.raw.phit4sol);
                break;
            case 5:
                readSolution(AppController.instance.context, R.raw.phit5sol);
                break;
            case 6:
                readSolution(AppController.instance.context, R.raw.phit6sol);
                break;
            case 7:
                readSolution(AppController.instance.context, R.raw.phit7sol);
                break;
            case 8:
                readSolution(AppController.instance.context, R.raw.phit8sol);
                break;
            case 9:
                readSolution(AppController.instance.context, R.raw.phit9sol);
                break;
            case 10:
                readSolution(AppController.instance.context, R.raw.phit10sol);
                break;
            case 11:
                readSolution(AppController.instance.context, R.raw.phit11sol);
                break;
            case 12:
                readSolution(AppController.instance.context, R.raw.phit12sol);
                break;
            case 13:
                readSolution(AppController.instance.context, R.raw.phit13sol);
                break;
            case 14:
                readSolution(AppController.instance.context, R.raw.phit14sol);
                break;
            case 15:
                readSolution(AppController.instance.context, R.raw.phit15sol);
                break;
            case 16:
                readSolution(AppController.instance.context, R.raw.phit16sol);
                break;
            case 17:
                readSolution(AppController.instance.context, R.raw.phit17sol);
                break;
            case 18:
                readSolution(AppController.instance.context, R.raw.phit18sol); 
                break;
            case 19:
                readSolution(AppController.instance.context, R.raw.phit19sol); 
                break;
            case 20:
                readSolution(AppController.instance.context, R.raw.phit20sol); 
                break;
            default:throw new RuntimeException();
        }

        lastSaved = 0;
        loadLayout(AppController.instance.context, resId);

    }


    /**
     * Sets key and packIndex from the resource, then reads the committed save. Only if that yields
     * no solved level does it read the temporary file that saveProgress writes before renaming, so
     * the order of the two loads matters.
     */
    private LevelData(Context context, int resource) {
        this.resId = resource;
        switch (resource) {
            case R.raw.phit0:
                key = levelKey(0);
                packIndex = 0;
                break;
            case R.raw.phit1:
                key = levelKey(1);
                packIndex = 1;
                break;
            case R.raw.phit2:
                key = levelKey(2);
                packIndex = 2;
                break;
            case R.raw.phit3:
                key = levelKey(3);
                packIndex = 3;
                break;
            case R.raw.phit4:
                key = levelKey(4);
                packIndex = 4;
                break;
            case R.raw.phit5:
                key = levelKey(5);
                packIndex = 5;
                break;
            case R.raw.phit6:
                key = levelKey(6);
                packIndex = 6;
                break;

            case R.raw.phit7:
                key = levelKey(7);
                packIndex = 7;
                break;
            case R.raw.phit8:
                key = levelKey(8);
                packIndex = 8;
                break;
            case R.raw.phit9:
                key = levelKey(9);
                packIndex = 9;
                break;


            case R.raw.phit10:
                key = levelKey(10);
                packIndex = 10;
                break;
            case R.raw.phit11:
                key = levelKey(11);
                packIndex = 11;
                break;
            case R.raw.phit12:
                key = levelKey(12);
                packIndex = 12;
                break;
            case R.raw.phit13:
                key = levelKey(13);
                packIndex = 13;
                break;
            case R.raw.phit14:
                key = levelKey(14);
                packIndex = 14;
                break;
            case R.raw.phit15:
                key = levelKey(15);
                packIndex = 15;
                break;
            case R.raw.phit16:
                key = levelKey(16);
                packIndex = 16;
                break;
            case R.raw.phit17:
                key = levelKey(17);
                packIndex = 17;
                break;
            case R.raw.phit18:
                key = levelKey(18);
                packIndex = 18;
                break;
            case R.raw.phit19:
                key = levelKey(19);
                packIndex = 19;
                break;
            case R.raw.phit20:
                key = levelKey(20);
                packIndex = 20;
                break;
            default:
                throw new RuntimeException();
        }

        loadState(context);
        // For example, when the committed file is missing but the temp file survived a write, the
        // progress comes from the temp file.
        if (solved.isEmpty())
            loadTempState(context);
    }


    /**
     * Returns the layout's row count once the layout is loaded. Before that it returns a fixed
     * count per pack, so callers can size lists without reading the resource; e.g. pack 12 gives
     * 150. An index outside 0 to 20 falls through to 100.
     */
    public int getSize() {
        if (layout != null) {
            return layout.length;
        }
        else {
            switch (packIndex) {
                case 0: return 1000;
                case 1: return 500;
                case 2: return 500;
                case 3: return 500;
                case 4: return 500;
                case 5: return 500;
                case 6: return 500;
                case 7: return 1000;
                case 8: return 1000;
                case 9: return 1000;
                case 10: return 1000;
                case 11: return 1000;
                case 12: return 150;
                case 13: return 150;
                case 14: return 150;
                case 15: return 150;
                case 16: return 150;
                case 17: return 150;
                case 18: return 150;
                case 19: return 150;
                case 20: return 150;
            }

        }
        return 100;

    }

    /**
     * Deserializes the layout from the raw resource. An IOException becomes an unchecked
     * RuntimeException, while an unknown class leaves layout null through readLayoutGrid. Both
     * streams are closed in finally and close errors are ignored.
     */
    private void loadLayout(Context c, int resId) {
        InputStream text = null;
        ObjectInputStream in = null;
        try {
            try {

                text = c.getResources().openRawResource(resId);
                in = new ObjectInputStream(text);

                layout = readLayoutGrid(in);
            } catch (IOException e1) {
                throw new RuntimeException();
            }
        } finally {
            if (text != null) {
                try {
                    text.close();
                } catch (Exception e) {

                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                }
            }
        }

    }

    /**
     * Same pattern as loadLayout, but for the byte grid stored in solution.
     */
    private void readSolution(Context context, int resId) {
        InputStream in = null;
        ObjectInputStream ois = null;

        try {
            try{
                in = context.getResources().openRawResource(resId);

                ois = new ObjectInputStream(in);

                solution = readSolutionGrid(ois);
            } catch (IOException e) {
                throw new RuntimeException();
            }
        } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {

                    }
                }
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (Exception e) {

                    }
                }

        }
    }



    /**
     * Resets placement, score and solved, then reads them back from the file whose name ends in
     * "tmp". The read order is byte array, int, BitSet, matching the write order in saveProgress.
     * A read or cast failure keeps the values already assigned: fields read before the failure
     * keep the file's values, and later fields keep the defaults.
     */
    private void loadTempState(Context context) {
        placement = new byte[0];
        score = 0;
        solved = new BitSet(500);

        FileInputStream in = null;
        ObjectInputStream ois = null;

        try {
            try {
                in = context.openFileInput("sh.dat2" + key + "tmp");
                ois = new ObjectInputStream(in);

                placement = (byte[])ois.readObject();
                score = ois.readInt();
                solved = (BitSet)ois.readObject();

            } catch (IOException e) {
                // missing or unreadable file: keep the defaults
            } catch (ClassNotFoundException e) {
            } catch (ClassCastException e) {
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {

                }
            }
        }



    }
    /**
     * Same read as loadTempState, but from the committed file name without the "tmp" suffix,
     * opened through the application-wide context rather than the argument.
     */
    private void loadState(Context context) {
        placement = new byte[0];
        score = 0;
        solved = new BitSet(500);

        FileInputStream in = null;
        ObjectInputStream ois = null;

        try {
            try {
                in = AppController.instance.context.openFileInput("sh.dat2" + key);
                ois = new ObjectInputStream(in);

                placement = (byte[])ois.readObject();
                score = ois.readInt();
                solved = (BitSet)ois.readObject();

            } catch (IOException e) {
                // missing or unreadable file: keep the defaults
            } catch (ClassNotFoundException e) {
            } catch (ClassCastException e) {
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {

                }
            }
        }

    }

    /**
     * Returns the stored score without the minScores floor that getScore applies, loading the pack
     * first if it is not cached.
     */
    public static int scoreOf(int packIndex) { return  forLevel(AppController.instance.context, packIndex).score; }

    /**
     * For example, with minScores for this pack at 5, setScore(3) stores 5.
     */
    public void setScore(int s) { score = Math.max(s, minScores[packIndex]); }
    public int getScore() { return Math.max(score, minScores[packIndex]); }

    /**
     * Bits beyond the set's length read as false; a negative n makes BitSet throw
     * IndexOutOfBoundsException.
     */
    public boolean isSolved(int n) {
        return solved.get(n);
    }

    /**
     * The bit is set and saved only when it was clear, so solving a level twice causes no write.
     * The reporting below runs on every call and uses the total from Main.getSolvedCount, not this
     * pack's count.
     */
    public void markSolved(int n, android.app.Activity main) {
        if (!solved.get(n))
        {
            solved.set(n);
            score = solved.cardinality();
            saveProgress(AppController.instance.context, this);
        }

        int count = Main.getSolvedCount();
        // Recomputed even when the bit was already set, keeping score in step with solved.
        score = solved.cardinality();
        // Runs only with a signed-in account. The leaderboard id is passed with count, and the
        // achievement id for each threshold count meets is passed on. For example, count 120
        // passes the ids for 10, 20, 50 and 100, on this call and on every later one.
        if (GoogleSignIn.getLastSignedInAccount(main) != null) {
            Games.b(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.leaderboard_regular),
                    count);
            if (count >= 10) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_10_levels));
            if (count >= 20) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_20_levels));
            if (count >= 50) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_50_levels));
            if (count >= 100) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_100_levels));
            if (count >= 150) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_150_levels));
            if (count >= 200) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_200_levels));
            if (count >= 250) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_250_levels));
            if (count >= 300) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_300_levels));
            if (count >= 350) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_350_levels));
            if (count >= 400) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_400_levels));
            if (count >= 450) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_450_levels));
            if (count >= 500) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_500_levels));
            if (count >= 550) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_550_levels));
            if (count >= 600) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_600_levels));
            if (count >= 650) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_650_levels));
            if (count >= 700) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_700_levels));
            if (count >= 750) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_750_levels));
            if (count >= 800) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_800_levels));
            if (count >= 850) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_850_levels));
            if (count >= 900) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_900_levels));
            if (count >= 950) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_950_levels));
            if (count >= 1000) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_1000_levels));
            if (count >= 1500) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_1500_levels));
            if (count >= 2000) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_2000_levels));
            if (count >= 2500) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_2500_levels));
            if (count >= 3000) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_3000_levels));
            if (count >= 3500) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_3500_levels));
            if (count >= 4000) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_4000_levels));
            if (count >= 5000) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_5000_levels));
            if (count >= 6000) Games.a(main, GoogleSignIn.getLastSignedInAccount(main)).a(main.getString(R.string.achievement_6000_levels));
        }

    }

    /**
     * For packs 0 to 3 and 7 and above, level 0 is open and any other level opens when it or the
     * level before it is solved. For example, with only level 4 solved, level 5 is reachable and
     * level 6 is not. Packs 4 to 6 leave every level open.
     */
    public boolean isReachable(int n) {
        if (packIndex >= 1 && packIndex <=3 || packIndex == 0 || packIndex >= 7) {
            if (n == 0) return true;
            return isSolved(n - 1) || isSolved(n);
        }
        return true;
    }

    /**
     * Writes placement, score and solved to the temp file in the order loadState and loadTempState
     * read them. It then deletes the committed file and renames the temp file to the committed
     * name, and any exception in this sequence is swallowed. If the committed file is gone and the
     * temp file remains, the constructor's fallback to the temp file picks up the progress.
     */
    public static void saveProgress(final Context context, final LevelData game)
    {
        // saves at most once every five seconds; a save asked for sooner is done when they are over
        if (System.currentTimeMillis() - game.lastSaved <= 5000) {
            // For example, calls at t=0 and t=2000 write at t=0, then post one retry that writes
            // again at about t=7000. The retry reads the fields when it runs, so it saves the
            // latest state.
            if (!game.savePending) {
                game.savePending = true;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        game.savePending = false;
                        // Clearing lastSaved lets the recursive call pass the time check and
                        // write.
                        game.lastSaved = 0;
                        saveProgress(context, game);
                    }
                }, 5000);
            }
            return;
        }

        // Stamped before writing, so a write that throws still opens a new five-second window.
        game.lastSaved = System.currentTimeMillis();
        FileOutputStream out = null;
        ObjectOutputStream oos = null;

        try {
            out = AppController.instance.context.openFileOutput("sh.dat2" + game.key + "tmp", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(out);

            oos.writeObject(game.placement);
            oos.writeInt(game.score);
            oos.writeObject(game.solved);

            // The streams are flushed and closed before the rename, so the complete data is what
            // moves to the committed name.
            oos.flush();
            oos.close();
            out.close();
            File dest = AppController.instance.context.getFileStreamPath("sh.dat2" + game.key);
            File src = AppController.instance.context.getFileStreamPath("sh.dat2" + game.key + "tmp");
            AppController.instance.context.deleteFile("sh.dat2" + game.key);
            src.renameTo(dest);
        } catch (Exception e) {

        } finally {
            // Closes the streams again for the path where an exception skipped the earlier closes;
            // errors here are only logged.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e("ee","", e);
                }
            }

            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                    Log.e("ee","", e);
                }
            }

        }

    }

    /**
     * Loads the grids if either is missing, builds a Level from layout and solution row n, then
     * restores saved piece positions. The saved placement is applied only when it holds at least
     * two bytes per piece. The empty default or a shorter array leaves the positions loadLevel
     * set, and a longer one applies its leading pairs.
     */
    public Level getBoard(int n) {
        if (null == solution || null == layout)
            loadSolution();

        Level result = new Level();
        result.data = solution[n];
        result.loadLevel(layout, n, packIndex);


        //if placement is shorter than pieces to current level, some is wrong
        if (placement.length >= result.pieces.size()*2)
        {
            // Pairs are read col then row, the order saveBoard writes.
            int z = 0;
            for (Piece p : result.pieces) {
                p.col = placement[z++];
                p.row = placement[z++];
            }
        }

        return result;

    }

    /**
     * Uses pack index 0 instead of this pack's index and leaves solution and placement untouched.
     * The layout must already be loaded, e.g. by an earlier getBoard.
     */
    public Level getLayoutBoard(int n) {
        Level result = new Level();
        result.loadLevel(layout, n, 0);
        return result;
    }
    /**
     * Builds a new Level on each call, the same way getLayoutBoard does.
     */
    public Level getLayoutBoardCopy(int n) {
        Level result = new Level();
        result.loadLevel(layout, n, 0);
        return result;
    }

    /**
     * Places each piece from solution row b2.index, where entry 2z is a row offset and 2z+1 a
     * column offset, both shifted by the centre. For example, pair (1, 2) with centre col 5, row 3
     * gives col 7, row 4. The byte cast wraps sums above 127. The solution must be loaded and hold
     * a pair for every piece.
     */
    public void applyOffset(Level b2, int centerCol, int centerRow) {
        int z = 0;
        for (Piece p : b2.pieces) {
            p.col = (byte) (solution[b2.index][z*2+1] + centerCol);
            p.row = (byte) (solution[b2.index][z*2] + centerRow);
            z++;
        }
    }

    /**
     * Records col,row pairs only while the level is unsolved, so a solved board leaves the earlier
     * placement in place. It changes memory only; writing to disk needs saveProgress.
     */
    public void saveBoard(Level board) {
        if (!isSolved(board.index)) {
            int z = 0;
            placement = new byte[board.pieces.size()*2];
            for (Piece p : board.pieces) {
                placement[z++] = p.col;
                placement[z++] = p.row;
            }
        }
    }

    /**
     * One two-byte row per piece, col at 0 and row at 1, the shape fromByteGrid reads.
     */
    public byte[][] toByteGrid(Level board) {
        byte[][] result = new byte[board.pieces.size()][];
        for (int z=0;z<result.length;z++) {
            Piece p = board.pieces.get(z);
            result[z] = new byte[2];
            result[z][0] = p.col;
            result[z][1] = p.row;
        }
        return result;
    }

    /**
     * Iterates over the grid's rows, so the board needs at least as many pieces as the grid has
     * rows. Pieces beyond that keep their positions.
     */
    public void fromByteGrid(Level board, byte[][] grid) {
        for (int z=0;z<grid.length;z++) {
            Piece p = board.pieces.get(z);
            p.col = grid[z][0];
            p.row = grid[z][1];
        }
    }

    /**
     * Returns null when the stored class is unknown. Any other object type raises
     * ClassCastException to the caller.
     */
    private static int[][] readLayoutGrid(ObjectInputStream ois) throws IOException {
        int[][] result = null;
        try {
            result = (int[][]) ois.readObject();
        } catch (ClassNotFoundException e) {
        }
        return result;
    }

    private static byte[][] readSolutionGrid(ObjectInputStream ois) throws IOException {
        byte[][] result = null;
        try {
            result = (byte[][]) ois.readObject();
        } catch (ClassNotFoundException e) {
        }
        return result;
    }

    /**
     * Loads every pack, reading files for any not yet cached, and stores its solved set under "n0"
     * to "n20". It adds counters under "un", "ne" and "inf", plus "ta" with the novice, normal and
     * expert timed scores in that order. importProgress reads the same keys.
     */
    public static byte[] exportProgress() {
        HashMap<String, Serializable> export = new HashMap<>();

        for (int z = 0; z < 21; z++) {
            LevelData p = LevelData.forLevel(AppController.instance.context, z);

            export.put(levelKey(z), p.solved);
        }
        export.put("un", (Serializable)ProgressManager.getInstance().progressCounts);
        export.put("ne", DataStore.getInstance().getProgress());
        export.put("inf", LevelCache.levelMaxes);
        export.put("ta", new int[] {AppController.instance.getTimedScoreNovice(), AppController.instance.getTimedScoreNormal(), AppController.instance.getTimedScoreExpert()});

        return MtoyProfile.serialize(export);
    }

    /**
     * Accepts any number of exported blobs. A blob that deserializes to null is skipped, and one
     * lacking a key is skipped for that key only. Solved sets are ORed into the local ones, so no
     * level is unmarked; e.g. local {1,2} and imported {2,5} give {1,2,5} and score 3. Each pack
     * is then saved under the five-second throttle.
     */
    @SuppressWarnings("unchecked")
    public static void importProgress(byte[]...data) {
        HashMap<String, Serializable>[] export = new HashMap[data.length];

        for (int z=0;z<data.length;z++)
        {
            export[z] = (HashMap<String, Serializable>)MtoyProfile.deserialize(data[z]);
        }

        for (int z = 0; z < 21; z++) {
            LevelData p = LevelData.forLevel(AppController.instance.context, z);
            for (int j =0;j<data.length;j++) {
                if (null == export[j] || !export[j].containsKey(levelKey(z)))
                continue;
                BitSet b = (BitSet)export[j].get(levelKey(z));
                p.solved.or(b);
            }

            p.score = p.solved.cardinality();
            saveProgress(AppController.instance.context, p);
        }

        {
            // The local map goes in first, so merged counts never fall below local values.
            ArrayList<HashMap<String, Integer>> all = new ArrayList<>();
            all.add((HashMap<String, Integer>) ProgressManager.getInstance().progressCounts);
            for (int j = 0; j < data.length; j++) {
                if (null == export[j] || !export[j].containsKey("un"))
                    continue;

                all.add((HashMap<String, Integer>) export[j].get("un"));
            }
            // Replaces the singleton's map with a new merged map rather than editing it in place.
            ProgressManager.getInstance().progressCounts = mergeCounts(all);
        }


        for (int j = 0; j < data.length; j++) {
            if (null == export[j] || !export[j].containsKey("ne"))
                continue;

            // Progress is only raised, never lowered, and the highest value among the blobs wins.
            int mx = (Integer)export[j].get("ne");
            if (DataStore.getInstance().getProgress() < mx) {
                DataStore.getInstance().setProgress(mx);
            }
        }
        // Saved once after all blobs, even when none held "ne".
        DataStore.getInstance().save();

        for (int j = 0; j < data.length; j++) {
            if (null == export[j] || !export[j].containsKey("inf"))
                continue;

            // The first three entries are always read. A longer array is read up to index 8, so it
            // needs at least nine entries.
            int[] infv = (int[])export[j].get("inf");
            LevelCache.levelMaxes[0] = Math.max(LevelCache.levelMaxes[0], infv[0]);
            LevelCache.levelMaxes[1] = Math.max(LevelCache.levelMaxes[1], infv[1]);
            LevelCache.levelMaxes[2] = Math.max(LevelCache.levelMaxes[2], infv[2]);
            if (infv.length > 3) {
                LevelCache.levelMaxes[3] = Math.max(LevelCache.levelMaxes[3], infv[3]);
                LevelCache.levelMaxes[4] = Math.max(LevelCache.levelMaxes[4], infv[4]);
                LevelCache.levelMaxes[5] = Math.max(LevelCache.levelMaxes[5], infv[5]);
                LevelCache.levelMaxes[6] = Math.max(LevelCache.levelMaxes[6], infv[6]);
                LevelCache.levelMaxes[7] = Math.max(LevelCache.levelMaxes[7], infv[7]);
                LevelCache.levelMaxes[8] = Math.max(LevelCache.levelMaxes[8], infv[8]);
            }
        }
        // Each of the nine caches is set to its merged maximum and saved, whether or not any blob
        // held "inf".
        for (int j = 0; j < 9; j++)
        {
            LevelCache c = LevelCache.getInstance(j);
            c.setProgress(LevelCache.levelMaxes[j]);
            c.save(null);
        }

        // Each blob's timed scores go to updateScoreE, M and H in novice, normal, expert order;
        // how they combine with local scores is decided there.
        for (int j = 0; j < data.length; j++) {
            if (null == export[j] || !export[j].containsKey("ta"))
                continue;

            int[] ta = (int[])export[j].get("ta");
            AppController.instance.updateScoreE(ta[0]);
            AppController.instance.updateScoreM(ta[1]);
            AppController.instance.updateScoreH(ta[2]);
        }
    }


    /**
     * Builds the union of all keys with the largest value seen for each. A map missing a key
     * contributes nothing, and because c starts at 0, negative values come out as 0. For example,
     * {a:3} and {a:5,b:1} give {a:5,b:1}, and an empty list gives an empty map.
     */
    public static HashMap<String, Integer> mergeCounts(ArrayList<HashMap<String, Integer>> seen) {
        HashMap<String, Integer> merged = new HashMap<>();

        HashSet<String> keys = new HashSet<>();
        for (HashMap<String, Integer> s : seen) {
            keys.addAll(s.keySet());
        }

        for (String k : keys) {
            Integer c = 0;
            for (HashMap<String, Integer> s : seen) {
                Integer g = s.get(k);
                if (g != null)
                c = Math.max(c, g);
            }
            merged.put(k, c);
        }

        return merged;

    }

}
