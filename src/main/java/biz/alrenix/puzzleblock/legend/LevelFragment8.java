/*
 * Supplies 8 as the column count for the level-picker grid page.
 */
package biz.alrenix.puzzleblock.legend;

public class LevelFragment8 extends LevelFragment {
    @Override
    public int getColumns() {
        return 8;
    }
}
