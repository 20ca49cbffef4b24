package biz.alrenix.puzzleblock.legend;

import android.content.Context;
import android.util.Log;

import biz.alrenix.puzzleblock.legend.model.Board;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A serializable wrapper around a saved {@link Board}.
 */
public class SavedGame implements Serializable {
    /**
     * Instances come only from saveGame or deserialization.
     */
    private SavedGame(Board board) {
        this.board = board;
    }

    public Board board;

    // Writes the board to a temporary private file, then replaces the file named after the board's size with it.

    public static void saveGame(Board board, long elapsed) {
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        // One file per board size and piece count, so each size keeps a single saved game.
        String fileName = board.level.width + "x" + board.level.height + "x" + board.level.pieces.size();
        SavedGame savedGame = new SavedGame(board);

        // Elapsed time is stored on the level itself, so it is serialized with the board.
        board.level.count = elapsed;
        try {
            fos = AppController.instance.context.openFileOutput(fileName + "tmp", Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(savedGame);
            out.flush();
            out.close();
            fos.close();

            File tmpFile = AppController.instance.context.getFileStreamPath(fileName + "tmp");
            File targetFile = AppController.instance.context.getFileStreamPath(fileName);
            // The old file is deleted before the rename; if the rename fails, no saved game for
            // this size remains.
            AppController.instance.context.deleteFile(fileName);
            tmpFile.renameTo(targetFile);
        } catch (Exception e) {
            Log.e("ee", "", e);
        } finally {
            // Closing again in finally is harmless after a successful close, and releases the
            // stream after a failure.
            if (fos != null) try {
                fos.close();
            } catch (Exception e) {
                Log.e("ee", "", e);
            }
            if (out != null) try {
                out.close();
            } catch (Exception e) {
                Log.e("ee", "", e);
            }
        }
    }

    /** Load a saved game from a file
     *
     * @param width game width
     * @param height game height
     * @param pieceCount game pieces count
     *
     * @return - the saved game, else null
     */

    public static SavedGame loadGame(int width, int height, int pieceCount) {
        SavedGame savedGame = null;
        String fileName = width + "x" + height + "x" + pieceCount;
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = AppController.instance.context.openFileInput(fileName);
            in = new ObjectInputStream(fis);
            // A missing file, unreadable data or a different class yields null instead of an
            // exception.
            savedGame = ((SavedGame)in.readObject());
        } catch (IOException ex) {
            Log.e("", "", ex);
        } catch (ClassNotFoundException e) {
            //ignore do nothing
        } catch (ClassCastException e) {
            //ignore do nothing
        } finally {
            if (fis != null) try {
                fis.close();
            } catch (Exception e) {
            }
            if (in != null) try {
                in.close();
            } catch (Exception e) {
            }
        }
        return savedGame;
    }
}
