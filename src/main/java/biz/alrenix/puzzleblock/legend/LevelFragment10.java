/*
 * Supplies 10 as the column count for the level-picker grid page.
 */
package biz.alrenix.puzzleblock.legend;

public class LevelFragment10 extends LevelFragment {
    @Override
    public int getColumns() {
        return 10;
    }
}
