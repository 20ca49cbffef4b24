/*
 * Keeps level data, solutions, layouts, progress and a level range in one map under string keys.
 * save serializes the whole map to the app-private file "levd", and load reads it back.
 * getInstance creates the single instance and loads it on first use, which needs
 * AppController.instance.context to be set already. Only setLevels saves by itself, so after the
 * other setters the caller must call save.
 */
package biz.alrenix.puzzleblock.legend.model;

import android.content.Context;

import biz.alrenix.puzzleblock.legend.AppController;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class DataStore {
	private static DataStore instance;
	private Map<String,Object> values;

	public DataStore(){
		values=new HashMap<String,Object>();
	}
	
	public static DataStore getInstance(){
		if(instance==null){
			instance=new DataStore();
			instance.load();
		}
		return instance;
	}

	public int[][] getLevelData(){
		if(values.containsKey("levelData"))
			return (int[][])values.get("levelData");
		return null;
	}

	public byte[][] getLevelSolutions(){
		if(values.containsKey("levelSol"))
			return (byte[][])values.get("levelSol");
		return null;
	}

	public byte[][] getLayoutData(){
		if(values.containsKey("layoutData"))
			return (byte[][])values.get("layoutData");
		return null;
	}

	public int getProgress(){
		if(values.containsKey("progress"))
			return (Integer)values.get("progress");
		return -1;
	}
	
	public void setRange(int min, int max){
		values.put("m", min);
		values.put("M", max);
	}

	public int getMin(){
		if(values.containsKey("m"))
			return (Integer)values.get("m");
		return -1;
	}
	
	/**
	 * Solution rows start at the range minimum, e.g. with min 40, level 42 reads row 2.
	 */
	public byte[] getSolutionAt(int index){
		return getLevelSolutions()[index-getMin()];
	}
	
	/**
	 * Both ends are inclusive, and with no stored range every index is out of range.
	 */
	public boolean isInRange(int index){
		if(!values.containsKey("m") || !values.containsKey("M")) return false;
		int min=(Integer)values.get("m");
		int max=(Integer)values.get("M");
		if(index>=min && index<=max) return true;
		return false;
	}
	public void setLevelData(int[][] levelData){
		values.put("levelData", levelData);
	}

	public void setLevelSolutions(byte[][] levelSolutions){
		values.put("levelSol", levelSolutions);
	}

	public void setLayoutData(byte[][] layout){
		values.put("layoutData", layout);
	}

	/** Keeps a batch of never-ending levels from the game server, the first at index from, and saves it. */
	public void setLevels(int from, int[][] levels, byte[][] solutions){
		setLevelData(levels);
		setLevelSolutions(solutions);
		// The range has one index per level, e.g. from 40 with 10 levels gives 40 to 49.
		setRange(from, from+levels.length-1);
		save();
	}

	public void setProgress(int progress){
		values.put("progress", progress);
	}
	
	public void save(){
		FileOutputStream fos=null;
		ObjectOutputStream os=null;
		try{
			// Any failure is swallowed, so save gives no sign whether the file was written.
			fos=AppController.instance.context.openFileOutput("levd", Context.MODE_PRIVATE);
			os=new ObjectOutputStream(fos);
			os.writeObject(values);
			os.flush();
		}catch(Exception e){
		}finally{
			if(fos!=null){
				try{fos.close();}catch(Exception e){}
			}
			if(os!=null){
				try{os.close();}catch(Exception e){}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void load(){
		FileInputStream fis=null;
		ObjectInputStream is=null;
		try{
			fis=AppController.instance.context.openFileInput("levd");
			is=new ObjectInputStream(fis);
			// The loaded map replaces values whole; if reading fails, values keeps what it held,
			// which for a new instance is an empty map.
			values=(Map<String,Object>)is.readObject();
		}catch(Exception e){
		}finally{
			if(fis!=null){
				try{fis.close();}catch(Exception e){}
			}
			if(is!=null){
				try{is.close();}catch(Exception e){}
			}
		}
	}
}
