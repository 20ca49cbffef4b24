/*
 * Checked exception with an optional message and no extra state.
 */
package biz.valdelix.blockpuzzle.bpnew;

public class LevelException extends Exception {
	public LevelException(){
		super();
	}
	public LevelException(String msg){
		super(msg);
	}
}
