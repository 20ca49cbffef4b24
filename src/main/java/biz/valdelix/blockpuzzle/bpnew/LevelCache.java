/*
 * Caches one level's progress and the position data for its current progress point. Positions are
 * grouped in chunks of CHUNK_SIZE entries, each made of parallel short pages (pieces) and byte
 * pages (packed board). Chunk 0 is read from a gzip-serialized raw resource; later chunks come
 * from app-private files written by setChunk. Progress lives in a PersistedState read from
 * "game<levelId>" at construction and written back by save. maxReached and the static levelMaxes
 * keep the highest position seen; the constructor, advance and save raise count to them. Every
 * position lookup caps count at the level limit minus one, divides it to get the chunk, and takes
 * the remainder to get the page.
 */
package biz.valdelix.blockpuzzle.bpnew;

import android.content.Context;

import biz.valdelix.blockpuzzle.bpnew.model.NibblePair;
import biz.alrenix.puzzleblock.legend.AppController;
import biz.alrenix.puzzleblock.legend.model.Level;
import biz.alrenix.puzzleblock.legend.model.Piece;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * There is one instance per level id, created through getInstance because the constructor is
 * private.
 */
public class LevelCache {
    /**
     * Holds the highest progress known per level id and is shared by all instances. It is indexed
     * by levelId, so it has room for ids 0 to 8. The constructor and advance raise a count to it.
     */
    public static int[] levelMaxes = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Gives the number of positions per chunk. Position p lives in chunk p / 2000 at page p %
     * 2000; for example, 4500 is page 500 of chunk 2.
     */
    static final int CHUNK_SIZE = 2000;
    /**
     * Keeps one cache per level id, filled lazily by getInstance.
     */
    private static ConcurrentHashMap<Integer, LevelCache> instances = new ConcurrentHashMap<>();
    /**
     * Holds the saved progress: count is the current position and payload the piece cells packed
     * by save.
     */
    public PersistedState state;
    /**
     * Names the chunk whose pages are in memory now; -1 means none, so the first ensureChunkLoaded
     * always loads.
     */
    public int chunkIndex = -1;
    /**
     * Holds the packed board for each position of the loaded chunk, parallel to shortPages.
     */
    byte[][] bytePages = new byte[0][];
    short[][] shortPages = new short[0][];
    /**
     * Records the highest count seen by this instance; setProgress, advance and the constructor
     * only ever raise it.
     */
    private int maxReached;
    final int levelId;
    private AppController app;

    private LevelCache(int levelId, AppController app) {
        this.state = new PersistedState();
        this.levelId = levelId;
        this.app = app;
        loadState();
        // Raises the loaded count to the shared level maximum, then caps it at the level limit.
        // For example, saved 120, shared 150 and limit 1000 give 150; the cap wins if the shared
        // value is above it.
        this.state.count = Math.min(Math.max(this.state.count, levelMaxes[levelId]), app.config.getLimits()[levelId]);
        // maxReached starts at 0, so this copies the clamped count, and the shared maximum is then
        // updated for other instances.
        this.maxReached = Math.max(this.state.count, this.maxReached);
        levelMaxes[levelId] = Math.max(this.state.count, this.maxReached);
    }

    /**
     * Synchronized so that two threads asking for the same level get one instance; the new
     * instance binds to AppController.instance as it stands at that first call.
     */
    public static synchronized LevelCache getInstance(int levelId) {
        LevelCache instance = instances.get(levelId);
        if (instance == null) {
            instance = new LevelCache(levelId, AppController.instance);
            instances.put(levelId, instance);
        }
        return instance;
    }

    public int getProgress() {
        return this.state.count;
    }

    public byte[] getBoardData() {
        return this.state.payload;
    }

    /**
     * Caps the position at the level limit. Unlike advance, it can move count below maxReached,
     * and it neither touches levelMaxes nor writes anything.
     */
    public void setProgress(int count) {
        this.state.count = count;
        this.state.count = Math.min(this.state.count, (this.app.config.getLimits()[this.levelId]));
        this.maxReached = Math.max(this.state.count, this.maxReached);
    }

    public int getMaxReached() {
        return this.maxReached;
    }

    // Keeps the given pages as the current chunk and writes them to a file.
    public void setChunk(short[][] shortPages, byte[][] bytePages) {
        this.shortPages = shortPages;
        this.bytePages = bytePages;
        // The chunk is numbered from the current progress, capped as in ensureChunkLoaded, e.g.
        // count 4500 gives chunk 2, so the given pages must be the ones holding that position.
        this.chunkIndex = Math.min(this.state.count, (this.app.config.getLimits()[this.levelId]) - 1) / CHUNK_SIZE;
        saveChunk();
    }

    // Places every piece of the level at its stored cell, shifted by the given offsets.
    public static void placePieces(Level level, int dx, int dy) {
        int i = 0;
        for (Piece piece : level.pieces) {
            byte[] data = level.data;
            // data holds two bytes per piece in list order, row first and then column. The shifted
            // sum is cast to byte, so results outside -128..127 wrap.
            int offset = i * 2;
            piece.col = (byte) (data[offset + 1] + dx);
            piece.row = (byte) (level.data[offset] + dy);
            i++;
        }
    }

    /**
     * Builds a Level for the current position: data is the board expanded by buildEncodedBoard,
     * the pieces come from the short page, and index is the count. Returns null when the chunk for
     * the position cannot be loaded.
     */
    public Level toSnapshot() {
        Level level = new Level();
        level.data = buildEncodedBoard();
        if (level.data == null) {
            return null;
        }
        level.loadFromShorts(getCurrentShorts());
        level.index = this.state.count;
        return level;
    }

    /**
     * The current position as the bpnew Level that bpnew Main plays: pieces from the short page,
     * the solution board as savedOrder, the position in cellCount. Null like toSnapshot.
     */
    public biz.valdelix.blockpuzzle.bpnew.model.Level getLevel() {
        short[] shorts = getCurrentShorts();
        if (shorts == null) {
            return null;
        }
        // Widens each short to int, keeping its sign, because load takes an int array.
        int[] data = new int[shorts.length];
        for (int i = 0; i < shorts.length; i++) {
            data[i] = shorts[i];
        }
        biz.valdelix.blockpuzzle.bpnew.model.Level level = new biz.valdelix.blockpuzzle.bpnew.model.Level();
        level.load(data);
        level.savedOrder = buildEncodedBoard();
        level.cellCount = this.state.count;
        return level;
    }

    /**
     * Serializes the current pages as a two-element array {shortPages, bytePages} through gzip
     * into "lpu<levelId>x<chunkIndex>", the name loadChunk reads back. An IOException is
     * swallowed; any other throwable is rethrown after the streams are closed.
     */
    private void saveChunk() {
        FileOutputStream fos = null;
        GZIPOutputStream gzos = null;
        ObjectOutputStream out = null;
        try {
            fos = this.app.context.openFileOutput("lpu" + this.levelId + "x" + this.chunkIndex, Context.MODE_PRIVATE);
            gzos = new GZIPOutputStream(fos);
            out = new ObjectOutputStream(gzos);
            out.writeObject(new Serializable[]{this.shortPages, this.bytePages});
            gzos.flush();
            out.flush();
            // finish writes the gzip trailer, without which the file would not inflate completely
            // when read back.
            gzos.finish();
            gzos.close();
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
            if (gzos != null) {
                try {
                    gzos.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        } catch (IOException e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            if (gzos != null) {
                try {
                    gzos.close();
                } catch (Exception ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable th) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
            if (gzos != null) {
                try {
                    gzos.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            throw th;
        }
    }

    /**
     * Reads a chunk file written by saveChunk and returns its {shorts, bytes} array. A missing
     * file, unreadable data or wrong element types all give null.
     */
    private Object[] loadChunk(int chunkIndex) {
        FileInputStream fis = null;
        GZIPInputStream gzin = null;
        ObjectInputStream in = null;
        try {
            try {
                fis = this.app.context.openFileInput("lpu" + this.levelId + "x" + chunkIndex);
                gzin = new GZIPInputStream(fis);
                in = new ObjectInputStream(gzin);
                Object[] data = (Object[]) in.readObject();
                short[][] shorts = (short[][]) data[0];
                byte[][] bytes = (byte[][]) data[1];
                // A chunk whose arrays do not both hold exactly CHUNK_SIZE pages falls through to
                // null, so ensureChunkLoaded reports it as not loaded.
                if (shorts.length == CHUNK_SIZE && bytes.length == CHUNK_SIZE) {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                    if (gzin != null) {
                        try {
                            gzin.close();
                        } catch (Exception e) {
                        }
                    }
                    return data;
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                if (gzin != null) {
                    try {
                        gzin.close();
                    } catch (Exception e) {
                    }
                }
            } catch (ClassNotFoundException e) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                if (gzin != null) {
                    try {
                        gzin.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (IOException e) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                if (gzin != null) {
                    try {
                        gzin.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (ClassCastException e) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                if (gzin != null) {
                    try {
                        gzin.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return null;
        } catch (Throwable th) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (gzin != null) {
                try {
                    gzin.close();
                } catch (Exception e) {
                }
            }
            throw th;
        }
    }

    /**
     * Caps count at the limit minus one before taking the page, so at count == limit the last
     * position is served. For example, limit 4000 and count 4000 give position 3999, which is
     * chunk 1, page 1999.
     */
    private short[] getCurrentShorts() {
        if (!ensureChunkLoaded()) {
            return null;
        }
        return getShortPage(Math.min(this.state.count, (this.app.config.getLimits()[this.levelId]) - 1) % CHUNK_SIZE);
    }

    public int getMaxLevel() {
        return this.app.config.getLimits()[this.levelId];
    }

    /**
     * Compares strictly below maxReached: with maxReached 10, positions 0 to 9 are reached.
     */
    public boolean isReached(int position) {
        return position < this.maxReached;
    }

    /**
     * Includes maxReached itself but stays below the limit. With maxReached 10 and limit 100,
     * positions 0 to 10 are available, so 10 is available but not reached.
     */
    public boolean isAvailable(int position) {
        return this.maxReached >= position && position < this.app.config.getLimits()[this.levelId];
    }

    // Expands each packed byte of the current board into two values.
    private byte[] buildEncodedBoard() {
        if (!ensureChunkLoaded()) {
            return null;
        }
        // Uses the same capped position as getCurrentShorts, so the board and the pieces describe
        // the same position.
        byte[] byteBoard = getBytePage(Math.min(this.state.count, (this.app.config.getLimits()[this.levelId]) - 1) % CHUNK_SIZE);
        NibblePair np = new NibblePair((byte) 0);
        byte[] result = new byte[byteBoard.length * 2];
        // Each source byte yields two values, high part first, so byte i fills result[2i] and
        // result[2i+1]; a 40-byte page gives 80 values.
        for (int i = 0; i < byteBoard.length; i++) {
            np.setRaw(byteBoard[i]);
            result[i * 2] = np.getHigh();
            result[(i * 2) + 1] = np.getLow();
        }
        return result;
    }

    private byte[] getBytePage(int i) {
        return this.bytePages[i];
    }

    private short[] getShortPage(int i) {
        return this.shortPages[i];
    }

    // The first chunk comes from the bundled raw resources, later ones from saved files.
    private boolean ensureChunkLoaded() {
        // Applies the same capping as the page lookups; a mismatch with chunkIndex means the pages
        // in memory belong to another chunk.
        int targetChunk = Math.min(this.state.count, (this.app.config.getLimits()[this.levelId]) - 1) / CHUNK_SIZE;
        if (targetChunk != this.chunkIndex) {
            // Chunk 0 has no saved file; its raw resource is named "ls<levelId>x0".
            if (targetChunk <= 0) {
                Serializable[] objArr = (Serializable[]) loadRawResource("ls" + this.levelId + "x" + targetChunk);
                this.shortPages = (short[][]) objArr[0];
                this.bytePages = (byte[][]) objArr[1];
                this.chunkIndex = targetChunk;
                return true;
            }
            // A chunk past 0 exists only if setChunk saved it. If it is absent, false makes
            // toSnapshot and getLevel return null.
            Object[] data = loadChunk(targetChunk);
            if (data != null) {
                try {
                    // Once the new chunk is in memory, the file of the chunk before it is removed,
                    // and any error doing so is ignored.
                    this.app.context.deleteFile("lpu" + this.levelId + "x" + (targetChunk - 1));
                } catch (Exception e) {
                }
                this.shortPages = (short[][]) data[0];
                this.bytePages = (byte[][]) data[1];
                this.chunkIndex = targetChunk;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Moves one position forward, capped at the limit, and empties the saved piece cells. It then
     * raises count to the shared maximum; for example, count 5, shared 9 and limit 100 give 6 and
     * then 9. Nothing is written to disk until save.
     */
    public void advance() {
        this.state.count = Math.min(this.state.count + 1, (this.app.config.getLimits()[this.levelId]));
        this.state.payload = new byte[0];
        this.state.count = Math.min(Math.max(this.state.count, levelMaxes[this.levelId]), this.app.config.getLimits()[this.levelId]);
        this.maxReached = Math.max(this.state.count, this.maxReached);
        levelMaxes[this.levelId] = this.maxReached;
    }

    /**
     * Looks up a raw resource by name at run time and deserializes the single gzip-compressed
     * object in it. Any failure while reading returns null and the streams are closed either way,
     * but an unknown name fails in openRawResource, which throws before the try.
     */
    private Object loadRawResource(String resourceName) {
        InputStream is = this.app.context.getResources().openRawResource(this.app.context.getResources().getIdentifier(resourceName, "raw", this.app.context.getPackageName()));
        GZIPInputStream gzin = null;
        ObjectInputStream in = null;
        try {
            gzin = new GZIPInputStream(is);
            in = new ObjectInputStream(gzin);
            return in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Closing the gzip stream also frees its inflater.
                if (gzin != null) gzin.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the constructor's fresh state with the one saved in "game<levelId>". If the file is
     * missing, unreadable or of another type, the fresh state stays, so state must already be set
     * before this runs.
     */
    private void loadState() {
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            try {
                fis = this.app.context.openFileInput("game" + this.levelId);
                in = new ObjectInputStream(fis);
                this.state = (PersistedState) in.readObject();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            } catch (ClassNotFoundException e) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (IOException e) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (ClassCastException e) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Throwable th) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            throw th;
        }
    }

    // Writes to a temporary file first, then replaces the saved state with it.
    public void save(ArrayList<Piece> pieces) {
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        if (pieces != null) {
            // Packs each piece as two bytes, column then row, in list order; a null list keeps the
            // payload already held.
            byte[] bytes = new byte[pieces.size() * 2];
            int index = 0;
            Iterator<Piece> it = pieces.iterator();
            while (it.hasNext()) {
                Piece piece = it.next();
                bytes[index] = piece.col;
                bytes[index + 1] = piece.row;
                index += 2;
            }
            this.state.payload = bytes;
        }
        // Raises count, both in memory and in the written file, to at least maxReached, so a
        // setProgress that moved back is not saved lower.
        this.state.count = Math.max(this.state.count, this.maxReached);
        try {
            fos = this.app.context.openFileOutput("game" + this.levelId + "tmp", Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(this.state);
            out.flush();
            out.close();
            fos.close();
            File newFile = this.app.context.getFileStreamPath("game" + this.levelId + "tmp");
            File oldFile = this.app.context.getFileStreamPath("game" + this.levelId);
            // Deleting the old file first clears the target name for the rename; until the rename
            // succeeds, the state exists only as the tmp file.
            this.app.context.deleteFile("game" + this.levelId);
            newFile.renameTo(oldFile);
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable th) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            throw th;
        }
    }
}
