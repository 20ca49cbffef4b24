/*
 * Supplies 6 as the column count for the level-picker grid page.
 */
package biz.alrenix.puzzleblock.legend;

public class LevelFragment6 extends LevelFragment {
    @Override
    public int getColumns() {
        return 6;
    }
}
