/*
 * Holds saved values in a string-keyed map read from the app's private file storage. getInstance
 * creates the single shared object and loads it on first use.
 */
package biz.valdelix.blockpuzzle.bpnew.model;

import biz.alrenix.puzzleblock.legend.AppController;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

public class SaveData {

    private Map<String, Object> data;

    private static SaveData instance = null;
    public static SaveData getInstance() {
        if (instance == null) {
            instance = new SaveData();
            instance.load();
        }
        return instance;
    }

    public SaveData() {
        data = new HashMap<String, Object>();
    }

    /**
     * Returns -1 when no progress entry exists.
     */
    public int getProgress() {
        int progress = -1;
        if (data.containsKey("progress")) progress = (Integer) data.get("progress");

        return progress;
    }

    /**
     * Replaces data only when a serialized map is read in full; any failure keeps the current map,
     * which is empty on first load, and both streams are closed afterwards.
     */
    public void load() {
        Exception error;

        FileInputStream in = null;
        ObjectInputStream objIn = null;
        try {
            in = AppController.instance.context.openFileInput("levd");
            objIn = new ObjectInputStream(in);
            data = (Map<String, Object>) objIn.readObject();
        } catch (Exception e) {
            error = e;
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) { error = e; }
            try { if (objIn != null) objIn.close(); } catch (Exception e) { error = e; }
        }
    }
}
