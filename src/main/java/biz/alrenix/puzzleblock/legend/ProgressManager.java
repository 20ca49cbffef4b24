package biz.alrenix.puzzleblock.legend;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Solved counts of the unlimited puzzles, keyed by "width x height x pieces", kept in the private
 * file "unp".
 */
public class ProgressManager {
    private static ProgressManager instance;
    public Map<String, Integer> progressCounts = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static ProgressManager getInstance() {
        if (instance == null) {
            instance = new ProgressManager();
            try (ObjectInputStream in = new ObjectInputStream(AppController.instance.context.openFileInput("unp"))) {
                instance.progressCounts = (Map<String, Integer>) in.readObject();
            } catch (Exception ex) {
                // no file yet: no size has been solved
            }
        }
        return instance;
    }

    /** Returns -1 when no puzzle of that size has been solved. */
    public int getCount(String size) {
        Integer count = progressCounts.get(size);
        return count == null ? -1 : count;
    }

    public void increment(String size) {
        progressCounts.put(size, Math.max(getCount(size), 0) + 1);
    }

    /** Saves the counts after a solve of a board with the given number of pieces. */
    public void save(Main main, int pieces) {
        try (ObjectOutputStream out = new ObjectOutputStream(main.openFileOutput("unp", Context.MODE_PRIVATE))) {
            out.writeObject(new HashMap<>(progressCounts));
        } catch (Exception ex) {
        }
    }
}
