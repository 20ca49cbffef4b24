package biz.valdelix.blockpuzzle.bpnew;

import android.content.Context;
import android.util.Log;

import biz.valdelix.blockpuzzle.bpnew.model.Board;
import biz.alrenix.puzzleblock.legend.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LevelSave implements Serializable{
    public Board level;
    
    private LevelSave(Board level) {
        this.level = level;
    }	
    
    /**
     * Writes to a temporary file first, then deletes the old file and renames the temporary one
     * over it. A failed write leaves the previous save in place, though a failed rename can leave
     * no save under the final name.
     */
    public static void saveLevel(Board level, long timediff){
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        // The file name is width x height x piece count, so there is one save per board shape and
        // piece count. For example, 5x4x6.
        String path = level.level.width
        		+ "x" + level.level.height
        		+ "x" + level.level.pieces.size();
        LevelSave savedLevel = new LevelSave(level);
        // The time is stored on the level before serializing, so it goes into the file.
        level.level.timestamp = timediff;
        try {
            String tmpPath = path + "tmp";
            fos = AppController.instance.context.openFileOutput(tmpPath, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(savedLevel);
            oos.flush();
            oos.close();
            fos.close();
            
            File oldFile = AppController.instance.context.getFileStreamPath(tmpPath);
			File newFile = AppController.instance.context.getFileStreamPath(path);
            AppController.instance.context.deleteFile(path);
			oldFile.renameTo(newFile);            
        } catch(Exception ex) {
        	Log.e("ee", "", ex);
        } finally {
        	// Streams are closed again here in case an exception skipped the close calls above.
        	// Closing twice is harmless.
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
}
