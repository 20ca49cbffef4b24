/*
 * Checked exception that carries an optional message and nothing else.
 */
package biz.alrenix.puzzleblock.legend;

public class PuzzleException extends Exception {

    public PuzzleException() {
        super();
    }

    public PuzzleException(String err) {
        super(err);
    }
}
