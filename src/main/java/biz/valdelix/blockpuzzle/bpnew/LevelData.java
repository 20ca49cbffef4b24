/*
 * Holds the level definitions as one int array per level and builds a playable Level from an entry
 * on request, storing the entry's index in cellCount.
 */
package biz.valdelix.blockpuzzle.bpnew;

import biz.valdelix.blockpuzzle.bpnew.model.Level;

public class LevelData {
    int[][] levels;

    public LevelData(int[][] levels) {
        this.levels = levels;
    }

    public Level getLevel(int index) {
        Level level = new Level();
        level.load(this.levels[index]);
        level.cellCount = index;
        return level;
    }

    public int getLevelCount() {
        return this.levels.length;
    }
}
