// Stands in for the maker of the game's level data: the shape table (raw pd), random exact tilings
// of a board by its shapes, the raw level files and sounds, and the levels the game stand-in answers.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

public class LevelMaker {
    /** Levels in one LevelCache chunk; legend packs, LevelCache ids. */
    public static final int CHUNK = 2000, PACKS = 21, CACHE_IDS = 9;
    private static final int MIN = 2, MAX = 7;
    /** Per tier (novice, normal, expert, master): smallest and largest side, fewest and most pieces. */
    private static final int[][] TIERS = {{4, 5, 4, 5}, {5, 6, 6, 7}, {6, 7, 8, 9}, {7, 8, 9, 10}};
    private static final int[][] DIRS = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
    private static final List<int[][]> CELLS = new ArrayList<>();
    private static final Map<String, Integer> KEYS = new HashMap<>();
    /**
     * Every fixed polyomino of 2 to 7 cells without a hole. A row is a colour (1-12) then the
     * (row, col) of each cell but the first in reading order, which is the origin (0, 0).
     */
    public static final int[][] SHAPES = shapes();

    public final int w, h;
    public final int[] shape, row, col;

    private LevelMaker(int w, int h, int[] shape, int[] row, int[] col) {
        this.w = w;
        this.h = h;
        this.shape = shape;
        this.row = row;
        this.col = col;
    }

    /** {width, height, shape index of each piece}. */
    public int[] data() {
        int[] d = new int[shape.length + 2];
        d[0] = w;
        d[1] = h;
        System.arraycopy(shape, 0, d, 2, shape.length);
        return d;
    }

    public short[] shorts() {
        int[] d = data();
        short[] s = new short[d.length];
        for (int i = 0; i < s.length; i++) s[i] = (short) d[i];
        return s;
    }

    /** The solution: row then column of each piece's origin cell. */
    public byte[] pairs() {
        byte[] b = new byte[shape.length * 2];
        for (int i = 0; i < shape.length; i++) {
            b[i * 2] = (byte) row[i];
            b[i * 2 + 1] = (byte) col[i];
        }
        return b;
    }

    /** The solution one byte a piece: row in the high nibble, column in the low one. */
    public byte[] nibbles() {
        byte[] b = new byte[shape.length];
        for (int i = 0; i < shape.length; i++) b[i] = (byte) (row[i] << 4 | col[i]);
        return b;
    }

    /**
     * A w x h board tiled exactly by n distinct shapes, with at most maxSolutions tilings by those
     * pieces (0: any); null when the values allow none or none is found.
     */
    public static LevelMaker make(Random rnd, int w, int h, int n, int maxSolutions) {
        if (w < 1 || h < 1 || w > 16 || h > 16 || n < 1 || n > 12 || w * h < n * MIN || w * h > n * MAX) return null;
        for (int tries = 0; tries < 20000; tries++) {
            int[] grid = grow(rnd, w, h, n), shape = new int[n], row = new int[n], col = new int[n];
            if (grid == null) continue;
            List<List<int[]>> cells = new ArrayList<>();
            for (int i = 0; i < n; i++) cells.add(new ArrayList<>());
            for (int p = 0; p < grid.length; p++) {
                List<int[]> piece = cells.get(grid[p]);
                if (piece.isEmpty()) {
                    row[grid[p]] = p / w;
                    col[grid[p]] = p % w;
                }
                piece.add(new int[]{p / w - row[grid[p]], p % w - col[grid[p]]});
            }
            boolean ok = true;
            for (int i = 0; i < n && ok; i++) {
                Integer s = KEYS.get(Arrays.deepToString(cells.get(i).toArray()));
                ok = s != null && !used(shape, i, s);
                if (ok) shape[i] = s;
            }
            Arrays.fill(grid, -1);
            if (ok && (maxSolutions <= 0 || count(w, h, shape, grid, new boolean[n], maxSolutions + 1) <= maxSolutions)) {
                return new LevelMaker(w, h, shape, row, col);
            }
        }
        return null;
    }

    /** A level of the tier: 0 novice, 1 normal, 2 expert, 3 master. */
    public static LevelMaker ofTier(Random rnd, int tier) {
        int[] t = TIERS[tier];
        LevelMaker m;
        do {
            int w = t[0] + rnd.nextInt(t[1] - t[0] + 1), h = t[0] + rnd.nextInt(t[1] - t[0] + 1);
            int n = t[2] + rnd.nextInt(t[3] - t[2] + 1);
            m = make(rnd, w, h, Math.max(n, (w * h + MAX - 1) / MAX), 1);
        } while (m == null);
        return m;
    }

    /** Chunk c of LevelCache id (0-8, tier id % 3): {short[CHUNK][] levels, byte[CHUNK][] nibbles}. */
    public static Serializable[] chunk(int id, int c) {
        Random rnd = new Random(1_000_003L * id + c);
        short[][] levels = new short[CHUNK][];
        byte[][] solutions = new byte[CHUNK][];
        for (int i = 0; i < CHUNK; i++) {
            LevelMaker m = ofTier(rnd, id % 3);
            levels[i] = m.shorts();
            solutions[i] = m.nibbles();
        }
        return new Serializable[]{levels, solutions};
    }

    /** Tier of a legend pack: 0, 7 and 8 master; 1-6, 9-11 and 12-20 novice, normal, expert in turn. */
    static int packTier(int pack) {
        if (pack == 0 || pack == 7 || pack == 8) return 3;
        return pack < 7 ? (pack - 1) % 3 : pack < 12 ? pack - 9 : (pack - 12) / 3;
    }

    /** Levels in a legend pack, as LevelData.getSize gives them: 1000 for 0 and 7-11, 500 for 1-6, 150 for 12-20. */
    static int packSize(int pack) {
        return pack == 0 || pack >= 7 && pack < 12 ? 1000 : pack < 7 ? 500 : 150;
    }

    private static int[][] shapes() {
        List<int[][]> layer = Collections.singletonList(new int[][]{{0, 0}});
        List<int[]> table = new ArrayList<>();
        for (int size = MIN; size <= MAX; size++) {
            Map<String, int[][]> next = new LinkedHashMap<>();
            for (int[][] s : layer) {
                for (int[] c : s) {
                    for (int[] d : DIRS) {
                        int[][] t = Arrays.copyOf(s, s.length + 1);
                        t[s.length] = new int[]{c[0] + d[0], c[1] + d[1]};
                        if (!has(s, t[s.length][0], t[s.length][1])) {
                            t = normalize(t);
                            next.putIfAbsent(Arrays.deepToString(t), t);
                        }
                    }
                }
            }
            layer = new ArrayList<>(next.values());
            for (int[][] t : layer) {
                if (holed(t)) continue;
                int[] r = new int[size * 2 - 1];
                r[0] = 1 + table.size() % 12;
                for (int i = 1; i < size; i++) {
                    r[i * 2 - 1] = t[i][0];
                    r[i * 2] = t[i][1];
                }
                KEYS.put(Arrays.deepToString(t), table.size());
                table.add(r);
                CELLS.add(t);
            }
        }
        return table.toArray(new int[0][]);
    }

    private static boolean has(int[][] cells, int r, int c) {
        for (int[] x : cells) if (x[0] == r && x[1] == c) return true;
        return false;
    }

    /** Sorts the cells in reading order and moves the first to (0, 0). */
    private static int[][] normalize(int[][] t) {
        Arrays.sort(t, (a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);
        int[][] n = new int[t.length][];
        for (int i = 0; i < t.length; i++) n[i] = new int[]{t[i][0] - t[0][0], t[i][1] - t[0][1]};
        return n;
    }

    /** True when some empty cell of the bounding box can't reach its border. */
    private static boolean holed(int[][] t) {
        int r0 = 99, c0 = 99, r1 = -99, c1 = -99;
        for (int[] x : t) {
            r0 = Math.min(r0, x[0]);
            c0 = Math.min(c0, x[1]);
            r1 = Math.max(r1, x[0]);
            c1 = Math.max(c1, x[1]);
        }
        int hh = r1 - r0 + 3, ww = c1 - c0 + 3;
        boolean[] seen = new boolean[hh * ww];
        for (int[] x : t) seen[(x[0] - r0 + 1) * ww + x[1] - c0 + 1] = true;
        int reached = t.length;
        ArrayList<Integer> todo = new ArrayList<>(Collections.singletonList(0));
        seen[0] = true;
        while (!todo.isEmpty()) {
            int p = todo.remove(todo.size() - 1);
            reached++;
            for (int[] d : DIRS) {
                int r = p / ww + d[0], c = p % ww + d[1];
                if (r >= 0 && c >= 0 && r < hh && c < ww && !seen[r * ww + c]) {
                    seen[r * ww + c] = true;
                    todo.add(r * ww + c);
                }
            }
        }
        return reached != hh * ww;
    }

    private static boolean fits(int w, int h, int[] grid, int s, int r, int c) {
        for (int[] x : CELLS.get(s)) {
            int rr = r + x[0], cc = c + x[1];
            if (rr >= h || cc < 0 || cc >= w || grid[rr * w + cc] != -1) return false;
        }
        return true;
    }

    private static void put(int w, int[] grid, int s, int r, int c, int v) {
        for (int[] x : CELLS.get(s)) grid[(r + x[0]) * w + c + x[1]] = v;
    }

    private static int firstEmpty(int[] grid) {
        for (int p = 0; p < grid.length; p++) if (grid[p] == -1) return p;
        return -1;
    }

    /** Grows n regions from random cells, each empty cell joining its smallest neighbour under 7 cells. */
    private static int[] grow(Random rnd, int w, int h, int n) {
        int[] grid = new int[w * h], size = new int[n];
        Arrays.fill(grid, -1);
        for (int i = 0; i < n; i++) {
            int p;
            do p = rnd.nextInt(w * h); while (grid[p] != -1);
            grid[p] = i;
            size[i] = 1;
        }
        for (int left = w * h - n; left > 0; left--) {
            int start = rnd.nextInt(w * h), best = -1, p = 0;
            for (int k = 0; k < w * h && best < 0; k++) {
                p = (start + k) % (w * h);
                for (int d = 0; d < 4 && grid[p] == -1; d++) {
                    int r = p / w + DIRS[d][0], c = p % w + DIRS[d][1], id = r < 0 || c < 0 || r >= h || c >= w ? -1 : grid[r * w + c];
                    if (id >= 0 && size[id] < MAX && (best < 0 || size[id] < size[best])) best = id;
                }
            }
            if (best < 0) return null;
            grid[p] = best;
            size[best]++;
        }
        for (int s : size) if (s < MIN) return null;
        return grid;
    }

    private static boolean used(int[] shape, int placed, int s) {
        for (int i = 0; i < placed; i++) if (shape[i] == s) return true;
        return false;
    }

    /** Tilings of the rest of the board by the unused pieces, counted up to limit. */
    private static int count(int w, int h, int[] shape, int[] grid, boolean[] used, int limit) {
        int p = firstEmpty(grid);
        if (p < 0) return 1;
        int found = 0;
        for (int i = 0; i < shape.length && found < limit; i++) {
            if (used[i] || !fits(w, h, grid, shape[i], p / w, p % w)) continue;
            put(w, grid, shape[i], p / w, p % w, i);
            used[i] = true;
            found += count(w, h, shape, grid, used, limit - found);
            used[i] = false;
            put(w, grid, shape[i], p / w, p % w, -1);
        }
        return found;
    }

    private static void write(File f, Object o, boolean gzip) throws IOException {
        try (OutputStream fos = new FileOutputStream(f);
             OutputStream os = gzip ? new GZIPOutputStream(fos) : fos;
             ObjectOutputStream out = new ObjectOutputStream(os)) {
            out.writeObject(o);
        }
    }

    /** 8 kHz 8-bit mono WAV of the given notes (Hz), each len seconds, fading out. */
    private static void tone(File f, double len, double... notes) throws IOException {
        int per = (int) (8000 * len), n = per * notes.length;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            double fade = 1 - (i % per) / (double) per;
            pcm.write((int) (128 + 60 * fade * Math.sin(2 * Math.PI * notes[i / per] * i / 8000)));
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + n));
            out.writeBytes("WAVEfmt ");
            for (int v : new int[]{16, 1 << 16 | 1, 8000, 8000, 1 << 19 | 1}) out.writeInt(Integer.reverseBytes(v));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(n));
            pcm.writeTo(out);
        }
    }

    /** Writes the raw files into args[0]: pd, phit0..20 with their sol, ls0x0..ls8x0, s1-s3. */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        write(new File(dir, "pd"), SHAPES, false);
        for (int pack = 0; pack < PACKS; pack++) {
            Random rnd = new Random(7_000_001L + pack);
            int[][] levels = new int[packSize(pack)][];
            byte[][] solutions = new byte[levels.length][];
            for (int i = 0; i < levels.length; i++) {
                LevelMaker m = ofTier(rnd, packTier(pack));
                // HTP's example is board 135 of pack 0: at most five pieces, which fit its fixed spots.
                if (pack == 0 && i == 135) m = make(new Random(11), 4, 4, 4, 1);
                levels[i] = m.data();
                solutions[i] = m.pairs();
            }
            write(new File(dir, "phit" + pack), levels, false);
            write(new File(dir, "phit" + pack + "sol"), solutions, false);
        }
        for (int id = 0; id < CACHE_IDS; id++) write(new File(dir, "ls" + id + "x0"), chunk(id, 0), true);
        tone(new File(dir, "s1.wav"), 0.5, 262, 330, 392, 330);
        tone(new File(dir, "s2.wav"), 0.08, 880);
        tone(new File(dir, "s3.wav"), 0.2, 523, 659, 784);
    }
}
