/*
 * Supplies 9 as the column count for the level-picker grid page.
 */
package biz.alrenix.puzzleblock.legend;

public class LevelFragment9 extends LevelFragment {
    @Override
    public int getColumns() {
        return 9;
    }
}
