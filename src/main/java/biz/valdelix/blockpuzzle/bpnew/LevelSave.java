/*
 * Saves a puzzle board to app-private storage and converts boards between the bpnew model and the
 * legend model. saveLevel wraps the board in a LevelSave, names the file from the level size and
 * piece count, and serializes it. It writes a temporary file first, then renames it over the old
 * one. toLevel and toBoard rebuild the other model from width, height and the list of shape
 * indexes. They then copy each piece's position, the saved order and the solved flag across by
 * piece index.
 */
package biz.valdelix.blockpuzzle.bpnew;

import android.content.Context;
import android.util.Log;

import biz.valdelix.blockpuzzle.bpnew.model.Board;
import biz.valdelix.blockpuzzle.bpnew.model.Level;
import biz.alrenix.puzzleblock.legend.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LevelSave implements Serializable{
    /**
     * The board that is serialized; this is the only state a LevelSave holds.
     */
    public Board level;
    
    private LevelSave(Board level) {
        this.level = level;
    }	
    
    public static void saveLevel(Board board, long elapsed){
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        // For example, a 6 by 5 level with 8 pieces is saved as "6x5x8", so boards with the same
        // size and piece count share one file.
        String path = board.level.width
        		+ "x" + board.level.height
        		+ "x" + board.level.pieces.size();
        LevelSave savedLevel = new LevelSave(board);
        // Set before writeObject so the elapsed time is in place when the board is serialized.
        board.level.timestamp = elapsed;
        try {
            String tmpPath = path + "tmp";
            fos = AppController.instance.context.openFileOutput(tmpPath, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(savedLevel);
            oos.flush();
            oos.close();
            fos.close();
            
            // The old file is deleted only after the temporary one is fully written and closed, so
            // a failure above leaves the previous save in place.
            File oldFile = AppController.instance.context.getFileStreamPath(tmpPath);
			File newFile = AppController.instance.context.getFileStreamPath(path);
            AppController.instance.context.deleteFile(path);
			oldFile.renameTo(newFile);            
        } catch(Exception ex) {
        	// Failures are only logged, and the caller gets no signal that the save did not
        	// happen.
        	Log.e("ee", "", ex);
        } finally {
        	// Closes again in case an exception skipped the closes in the try block.
        	try{
        		if(fos != null) fos.close();        		
        	}catch (Exception exx){
        		Log.e("ee", "", exx);
        	}
			try{
        		if(oos != null) oos.close();        		
        	}catch (Exception exx){
        		Log.e("ee", "", exx);
        	}
        }    	
    }    	

    /**
     * The legend board that LevelsUN hands back (a SavedGame's board) as a bpnew Level with the
     * same pieces where they were, its solution, solved flag and elapsed time.
     */
    public static Level toLevel(biz.alrenix.puzzleblock.legend.model.Board board) {
        biz.alrenix.puzzleblock.legend.model.Level saved = board.level;
        // Width, height, then each piece's shape index, as Level.load reads them.
        int[] data = new int[saved.pieces.size() + 2];
        data[0] = saved.width;
        data[1] = saved.height;
        for (int i = 0; i < saved.pieces.size(); i++) {
            data[i + 2] = saved.pieces.get(i).shape.index;
        }
        Level level = new Level();
        level.load(data);
        // Relies on load creating one piece per shape index in array order, so index i names the
        // same piece in both models.
        for (int i = 0; i < saved.pieces.size(); i++) {
            level.pieces.get(i).offsetCol = saved.pieces.get(i).col;
            level.pieces.get(i).offsetRow = saved.pieces.get(i).row;
        }
        level.savedOrder = saved.data;
        level.solved = saved.finished;
        // The legend level's count is carried over as the elapsed-time timestamp.
        level.timestamp = saved.count;
        return level;
    }

    /**
     * The board as the legend board SavedGame stores, so that LevelsUN can offer to resume it.
     */
    public static biz.alrenix.puzzleblock.legend.model.Board toBoard(Board board) {
        int[] data = new int[board.pieces.size() + 2];
        data[0] = board.level.width;
        data[1] = board.level.height;
        for (int i = 0; i < board.pieces.size(); i++) {
            data[i + 2] = board.pieces.get(i).shape.index;
        }
        biz.alrenix.puzzleblock.legend.model.Level saved = new biz.alrenix.puzzleblock.legend.model.Level();
        // Fed the same width, height and shape-index layout that toLevel builds.
        saved.loadFromInts(data);
        for (int i = 0; i < board.pieces.size(); i++) {
            saved.pieces.get(i).col = board.pieces.get(i).offsetCol;
            saved.pieces.get(i).row = board.pieces.get(i).offsetRow;
        }
        saved.data = board.level.savedOrder;
        // The timestamp is not copied, so the legend board carries no elapsed time.
        saved.finished = board.level.solved;
        return new biz.alrenix.puzzleblock.legend.model.Board(saved);
    }
}
