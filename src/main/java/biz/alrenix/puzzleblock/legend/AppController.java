/*
 * Holds the game's process-wide state in one shared instance: screen metrics, sound players, the
 * shape table, a cached background bitmap and a map of remote config values. init takes the
 * application context, loads the stored config, may start a config fetch, and measures the screen.
 * initialize then reads the shape table, builds the renderers and draws the background, so it
 * needs init to have run first. The fetch runs on one background thread, hands the server's map
 * back through a Handler, and saves it to a private file that load reads at the next start. Reward
 * counts, referral ids and best timed scores are kept in SharedPreferences.
 */
package biz.alrenix.puzzleblock.legend;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import biz.valdelix.blockpuzzle.bpnew.TileRenderer;
import biz.valdelix.blockpuzzle.bpnew.model.Level;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppController {

    /**
     * Set again to this in init and initialize. The posted config update reaches the controller
     * through this field, so it must point at the instance that init prepared.
     */
    public static AppController instance = new AppController();

    public Context context;
    /**
     * Loads the table on first use and then returns the same cached array. The checked read errors
     * are rethrown as RuntimeException, so a missing or unreadable resource fails the caller
     * instead of returning null.
     */
    public int[][] getShapeTable() {
        if (shapeTable == null) {
            try {
                readShapeTable();

            }catch (Exception ex) {
                throw  new RuntimeException(ex);
            }

        }
        return shapeTable;
    }

    public Bitmap background;
    private String lastTheme;
    public int minBoardSize = 8;
    public int maxBoardSize = 10;
    public boolean loaded = false;
    /**
     * Stays null until readShapeTable runs, either from getShapeTable or from initialize.
     */
    private int[][] shapeTable;
    public String[] levelNames;
    public boolean initialized = false;
    public RemoteConfig config;
    public boolean paused = false;
    public String advertisingId = "";
    /**
     * Created again in each init that sees a new application context. It has a single thread, so
     * queued fetches run one at a time, in the order they were submitted.
     */
    private static ExecutorService executor;
    /**
     * Built with the no-argument Handler constructor in init, so it posts work to the looper of
     * the thread that called init.
     */
    private static Handler mainHandler;
    public int bannerHeight;
    public int screenWidth;
    public int screenHeight;
    public float heightDp;
    public float widthDp;
    public float density;
    public float baseWidth;
    public float baseHeight;

    private SoundPlayer musicSound;
    private SoundPlayer effectSound;
    private SoundPlayer winSound;

    /**
     * Count of callers holding the shared players. release does nothing while it is above zero,
     * and init resets it to zero when the context changes.
     */
    private int soundUsers = 0;
    public boolean adsEnabled = false;
    public BlockBitmapRenderer blockRenderer;
    public TileRenderer tileRenderer;
    public boolean rewardEnabled = false;
    public boolean hintsEnabled = false;
    public boolean debugMode = false;
    public int heightPixels;
    public boolean adsRemoved = false;
    public boolean firstRun = false;

    public boolean tutorialDone = false;
    public boolean networkDone = false;

    public boolean loggedIn = false;

    // Board grid size in cells, set by the renderers' layout and read by boards and panels.
    public int columns;
    public int rows;
    public boolean justLaunched = false;
    public boolean unlockedInfEasy, unlockedInfMedium, unlockedInfHard;
    public boolean unlockedEasy2, unlockedMedium2, unlockedHard2;
    public boolean unlockedElp, unlockedElp2, unlockedHardest;

    private AppController(){
    }

    /** The classes config data may hold: value types and maps, sets and lists of them. */
    static final List<String> CONFIG_CLASSES = Arrays.asList(
            "java.lang.String", "java.lang.Boolean", "java.lang.Integer",
            "java.lang.Long", "java.lang.Float", "java.lang.Double",
            "java.lang.Short", "java.lang.Byte", "java.lang.Character",
            "java.lang.Number", "java.util.HashMap", "java.util.LinkedHashMap",
            "java.util.TreeMap", "java.util.HashSet", "java.util.LinkedHashSet",
            "java.util.TreeSet", "java.util.ArrayList");

    /**
     * Wraps the stream so that only the allowed classes, arrays of them and arrays of primitives
     * can be read back: CONFIG_CLASSES from config data, the classes a server's replies carry from
     * those replies. Anything else, and any proxy class, fails with InvalidClassException before
     * its class is loaded.
     */
    public static ObjectInputStream openConfigStream(InputStream in, final List<String> allowed) throws IOException {
        // Returns an anonymous subclass whose two overrides filter every class descriptor before
        // the stream loads it.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Array descriptors are unwrapped first. For example, "[[I" becomes "I" and is
                // accepted as a primitive array, while "[Ljava.lang.String;" becomes
                // "java.lang.String" and is checked against the list.
                String name = desc.getName();
                boolean array = false;
                while (name.startsWith("[")) {
                    name = name.substring(1);
                    array = true;
                }
                // A single-letter name left after stripping the brackets can only be a primitive
                // element type, so primitive arrays such as int[] are accepted whatever the list
                // holds.
                if (array && name.length() == 1) {
                    return super.resolveClass(desc);
                }
                if (array && name.startsWith("L") && name.endsWith(";")) {
                    name = name.substring(1, name.length() - 1);
                }
                // Names without brackets are checked exactly as given. This is how maps, sets,
                // boxed values and element types of object arrays are allowed or refused.
                if (!allowed.contains(name)) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in serialized data");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                // Refuses every proxy descriptor, whatever interfaces it lists.
                throw new InvalidClassException("proxy");
            }
        };
    }

    /**
     * Does all its work only when the application context differs from the stored one, so calling
     * it again with the same context changes nothing.
     */
    public void init(Context context) {

        // Comparing against the application context, not the passed one, means calls from
        // different activities of the same process count as the same context.
        if (this.context != context.getApplicationContext()) {


            Log.e("XXX","XXX CREATE NEW APPLICATION CONTEXT");

            this.context = context.getApplicationContext();
            soundUsers = 0;
            // Must be set before config.load(), which reads the file through
            // instance.context.
            instance = this;

            // The executor and Handler must exist before checkAdvUpdate, because the fetch is
            // submitted to the executor and posts its result through the Handler.
            executor = Executors.newSingleThreadExecutor();
            mainHandler = new Handler();
            config = new RemoteConfig();
            config.load();
            // Called only after config exists, because the fetch reads config.values
            // and isReferralRewardEnabled().
            checkAdvUpdate(10_000);


            Display display;
            WindowManager wm;

            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();

            // Orientation is ignored. For example, 1080x2340 and 2340x1080 both give screenWidth
            // 1080 and screenHeight 2340.
            screenWidth = Math.min(display.getWidth(), display.getHeight());
            // Derived from the width and height the Display object reports. They can differ from
            // the DisplayMetrics values below, which feed the dp sizes.
            screenHeight =  Math.max(display.getWidth(), display.getHeight());

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            density = metrics.density;


            heightPixels = metrics.heightPixels;
            // Converts pixels to dp. For example, 2340 pixels at density 3.0 gives 780 dp.
            heightDp = metrics.heightPixels/metrics.density;
            widthDp = metrics.widthPixels/metrics.density;

            Log.e("XXX","XXX "+ widthDp+" "+heightDp+" "+metrics.widthPixels+" "+metrics.heightPixels+" "+metrics.density);

            baseWidth = widthDp;
            // Board area in dp, kept at a fixed ratio to the width. For example, widthDp 360 gives
            // baseHeight 320.
            baseHeight = widthDp * 0.8888889f;

            // Chosen from the dp height. For example, 360 dp keeps 32, 640 dp gives 50, and 780 dp
            // passes both tests and ends at 90.
            bannerHeight = 32;

            if (instance.heightDp > 400) {
                bannerHeight = 50;
            }

            if (instance.heightDp > 720) {
                bannerHeight = 90;
            }


        }
    }


    /**
     * Each addSoundUser must be paired with removeSoundUser. release frees the players only
     * while the count is zero or below.
     */
    public void addSoundUser() {
        // Not synchronized. It only counts, and the players themselves are created lazily by their
        // accessors.
        soundUsers++;
    }

    public void removeSoundUser() {
        soundUsers--;
    }


    /**
     * Created on first use from the stored context, so init must have run. After release it is
     * null again, and the next call builds a fresh player.
     */
    public SoundPlayer musicPlayer() {
        if (musicSound == null) {
            musicSound = new SoundPlayer(MediaPlayer.create(context,R.raw.s1));
            // The music player is set to loop, unlike the effect and win players.
            musicSound.setLooping(true);
            musicSound.setVolume(0.3f,0.3f);
        }
        return musicSound;
    }

    public SoundPlayer effectPlayer() {
        if (effectSound == null) {
            effectSound = new SoundPlayer(MediaPlayer.create(context,R.raw.s2));
            // Effect and win players keep their default non-looping state and use fixed low
            // volumes, below the music's 0.3.
            effectSound.setVolume(0.07f,0.07f);
        }

        return effectSound;
    }

    public SoundPlayer winPlayer() {
        if (winSound == null) {
            winSound = new SoundPlayer(MediaPlayer.create(context,R.raw.s3));
            winSound.setVolume(0.055f,0.055f);

        }


        return winSound;
    }

    /**
     * Each player is stopped, released and then set to null, so a later accessor call builds a new
     * one instead of returning a released player.
     */
    public void release() {
        if (soundUsers > 0) return;

        if (musicSound != null) {
            musicSound.stop();
            musicSound.release();
            musicSound = null;
        }

        if (effectSound != null) {
            effectSound.stop();
            effectSound.release();
            effectSound = null;
        }

        if (winSound != null) {
            winSound.stop();
            winSound.release();
            winSound = null;
        }

    }



    /**
     * Order matters here. The grid is read first so Level.shapes is set before anything uses
     * levels. The renderers are built before onScreenSized draws the background. initialized is set
     * last.
     */
    public void initialize() {

        try {
            // Reads the table even when getShapeTable has already loaded it, so Level.shapes is
            // refreshed from the resource each time this runs.
            readShapeTable();
        }catch (Exception ex) {
            throw  new RuntimeException(ex);
        }

        // Six display names, loaded from string resources in the language of the current locale.
        levelNames = new String[] {
                context.getString(R.string.novice),
                context.getString(R.string.normal),
                context.getString(R.string.expert),
                context.getString(R.string.master),
                context.getString(R.string.insane),
                context.getString(R.string.impossible)
        };


        instance = this;

        // Both renderers get the portrait screen size measured in init, so the screen fields must
        // already be set.
        blockRenderer = BlockBitmapRenderer.getInstance(context,screenWidth,screenHeight);
        tileRenderer = TileRenderer.getInstance(context,screenWidth,screenHeight);

        onScreenSized(screenWidth,screenHeight);

        initialized = true;
    }



    /**
     * Reads a two-dimensional int array from the bundled raw resource. The same array is shared by
     * shapeTable and Level.shapes.
     */
    private void readShapeTable() throws IOException, ClassNotFoundException {
        // Reads the resource with a plain ObjectInputStream, not through openConfigStream. The
        // readObject result is cast to int[][], so any other type throws ClassCastException.
        InputStream inputStream = context.getResources().openRawResource(R.raw.pd);
        ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);

        int[][] obj = (int[][]) objectInputStream.readObject();


        // The streams are closed only on success. If readObject throws, the exception leaves the
        // method before either close runs.
        objectInputStream.close();
        inputStream.close();
        shapeTable = obj;
        // Both references point to the same array, so a change made through one is seen through
        // the other.
        Level.shapes = obj;
    }

    /**
     * Rebuilds the bitmap only when the theme name differs from the one last drawn. The first call
     * always draws because lastTheme starts as null.
     */
    public void updateBackground() {
        String themeName  = Pref.getThemeName(context);

        if (lastTheme == null || !themeName.equals(lastTheme)) {
            lastTheme = themeName;
        }else {
            return;
        }

        // Unknown theme names fall back to the black drawable. Both "light" and "light2" use bg5.
        int bg = R.drawable.black;

        if (themeName.equals("dark")) {
            bg = R.drawable.black;
        }else if (themeName.equals("light")) {
            bg = R.drawable.bg5;
        }else if (themeName.equals("light2")) {
            bg = R.drawable.bg5;
        }


        // The bitmap covers the full screen in portrait size, screenWidth by screenHeight.
        Bitmap bitmap = Bitmap.createBitmap(screenWidth,screenHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Drawable drawable = context.getResources().getDrawable(bg);
        drawable.setBounds(0,0,screenWidth,screenHeight);
        drawable.draw(canvas);

        // For the dark theme, the whole canvas is painted opaque black over the drawable.
        if (themeName.equals("dark")) {
            canvas.drawARGB(255,0,0,0);
        }

        // Replaces the previous bitmap reference without recycling it.
        background = bitmap;

    }

    /**
     * The width and height parameters are not used. The method only redraws the background from
     * the fields.
     */
    private void onScreenSized(int screenWidth, int screenHeight) {
        updateBackground();
    }


    /**
     * Starts a fetch when more than timeInterval ms have passed since the stored time, or whenever
     * a referrer id is stored. For example, with the 10_000 passed by init, a restart 5 s after
     * the last fetch skips it unless id1 is set.
     */
    public void checkAdvUpdate(long timeInterval) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_adv",Context.MODE_PRIVATE);

        String referrerId = sharedPreferences.getString("id1","");

        boolean referrerPending = !referrerId.equals("");



        long lastUpdateTime = sharedPreferences.getLong("lastUpdateTime", 0);
        if (lastUpdateTime + timeInterval <  System.currentTimeMillis() || referrerPending) {
            long currentTimeMillis = System.currentTimeMillis();
            // The new time is committed before the fetch is queued, so it counts as an attempt
            // even if the request then fails.
            sharedPreferences.edit().putLong("lastUpdateTime", currentTimeMillis).commit();
            Log.e("","UPDATE ADV");
            fetchRemoteConfig();
        }
    }


    /**
     * Makes a random UUID once and stores it under "caid". Later calls return the same string
     * until app data is cleared.
     */
    private String getOrCreateCaid() {

        SharedPreferences sharedPreferences = context.getSharedPreferences("app_adv",Context.MODE_PRIVATE);

        String caid = sharedPreferences.getString("caid","");

        if (caid.equals("")) {
            caid = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("caid",caid).commit();
        }

        return caid;

    }



    /**
     * Stores the current versionCode only when the launch count is 0, and then returns the stored
     * value. If nothing has ever been stored, it returns 185.
     */
    public int getFirstVersion() {

        int version = 0;
        try {
            // If the package lookup throws, version stays 0, and on a first launch 0 is the value
            // stored.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }catch (Exception ex) {

        }

        int appLaunchCount = Main.getLaunchCount();

        SharedPreferences sharedPreferences = context.getSharedPreferences("app_adv",Context.MODE_PRIVATE);

        if (appLaunchCount == 0) {
            sharedPreferences.edit().putInt("firstv",version).commit();
        }

        return sharedPreferences.getInt("firstv",185);

    }

    // Sends the serialized request map to the config server and stores the returned config map.
    private void fetchRemoteConfig() {

        // Runs on the executor thread. Anything that changes UI-facing state is handed to
        // mainHandler at the end.
        Runnable task = new Runnable() {
            @Override
            public void run() {


                try {
                    // The advertising id lookup may throw, for example without Play services. The
                    // fallback is the stored random caid, so advertisingId is set either way.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    advertisingId = adInfo.getId();
                } catch (Exception e) {
                    advertisingId = getOrCreateCaid();
                }


                int version = 0;

                try {

                    version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

                }catch (Exception ex) {

                }


                ObjectInputStream objectInputStream = null;
                ObjectOutputStream objectOutputStream = null;
                InputStream inputStream = null;
                OutputStream outputStream = null;
                HttpURLConnection connection = null;
                try {
                    // Tells the server whether any config is cached, as the string "true" or
                    // "false".
                    boolean empty = config.values.isEmpty();

                    String country = Locale.getDefault().getCountry();

                    if (country == null || country == "") {
                        country = "NULL";
                    }

                    // The endpoint comes from a system property, and the literal is used when the
                    // property is not set.
                    URL urlObj = new URL(System.getProperty("puzzle.config.url", "https://config.example/app/"));
                    Map<String, Object> params = new HashMap<>();
                    params.put("action", "cfg");
                    params.put("e", String.valueOf(empty));
                    params.put("c", country);
                    params.put("v", version);
                    params.put("app", context.getPackageName());

                    // rewardIDToConsume is sent only when the current config enables referral
                    // rewards. Before any config is loaded, isReferralRewardEnabled returns false,
                    // so neither reward key is sent.
                    if (AppController.this.config.isReferralRewardEnabled()) {
                        params.put("rewardIDToConsume", advertisingId);
                    }



                    String referrerId;
                    String installerId;

                    referrerId = context.getSharedPreferences("app_adv",Context.MODE_PRIVATE).getString("id1","");
                    installerId = advertisingId;

                    if (AppController.this.config.isReferralRewardEnabled()) {
                        // addReward goes only when both the stored referrer id and this device's
                        // id are non-empty. It carries a String[] pair: referrer first, installer
                        // second.
                        if (!referrerId.equals("") && !installerId.equals("")) {
                            params.put("addReward", new String[]{referrerId, installerId});
                        }
                    }



                    connection = (HttpURLConnection) urlObj.openConnection();
                    connection.addRequestProperty("Cache-Control", "no-cache");
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setDoOutput(true);
                    outputStream = connection.getOutputStream();
                    objectOutputStream = new ObjectOutputStream(outputStream);
                    // The whole params map is sent as one Java-serialized object in the POST body.
                    objectOutputStream.writeObject(params);
                    objectOutputStream.flush();
                    outputStream.flush();
                    // Any status other than 200 ends the task with the stored config left as it
                    // was. The finally block still disconnects and closes the streams.
                    if (connection.getResponseCode() != 200) {
                        return;
                    }
                    inputStream = connection.getInputStream();
                    // The reply is read through the class filter with CONFIG_CLASSES, so a map
                    // holding any other class type fails here and is only logged.
                    objectInputStream = openConfigStream(inputStream, CONFIG_CLASSES);
                    Map<String,Object> response = (Map<String, Object>) objectInputStream.readObject();


                    // tdiff records how far the device clock is from the server's "now". For
                    // example, a server time 7 h behind gives 25,200,000, which isTimeSkewed
                    // treats as skewed.
                    if (response.containsKey("now")) {
                        long now = (long) response.get("now");
                        response.put("tdiff",Math.abs(System.currentTimeMillis() -  now));
                    }

                    // Empty when addReward was not sent, so the ids are cleared only after a
                    // request that actually carried the pair.
                    final String sentReferrerId = params.containsKey("addReward") ? referrerId : "";
                    final String sentInstallerId = installerId;


                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the Handler thread. The steps are: replace the whole map,
                            // save it to disk, add any earned rewards, clear the ids if they were
                            // sent, and call onReady last.
                            AppController.instance.config.values = response;
                            AppController.instance.config.save();
                            // Rewards earned for this device are added to the stored count.
                            if (response.get("rAm") instanceof Integer) {
                                int earned = (Integer) response.get("rAm");
                                // Adds to the stored count. For example, 2 stored and rAm 3 in the
                                // reply gives 5. A non-Integer rAm value is ignored.
                                context.getSharedPreferences("app_adv", Context.MODE_PRIVATE).edit().putInt("rAm", getRewards() + earned).commit();
                            }
                            if (!sentReferrerId.equals("") && !sentInstallerId.equals("")) {
                                AppController.instance.clearAdIds();
                            }
                            AppController.instance.config.onReady();
                        }
                    });


                } catch (Exception ex) {
                    // Failures before the post leave config unchanged and are only logged. Nothing
                    // is retried until the next checkAdvUpdate.
                    Log.e("EE","e",ex);
                } finally {
                    if (connection != null) connection.disconnect();
                    if (inputStream != null) {
                        try {inputStream.close();} catch (Exception ex) {}
                    }
                    if (objectInputStream != null) {
                        try {objectInputStream.close();} catch (Exception ex) {}
                    }
                    if (outputStream != null) {
                        try {outputStream.close();} catch (Exception ex) {}
                    }
                    if (objectOutputStream != null) {
                        try {objectOutputStream.close();} catch (Exception ex) {}
                    }
                }




            }
        };

        // Only queues the task. The method returns before the request starts.
        executor.submit(task);

    }

    /**
     * Zero or negative amounts are ignored. For example, 5 stored minus 2 stores 3, and the result
     * is not checked against zero.
     */
    public void decrementRewards(int rewards) {
        if (rewards > 0) {
            SharedPreferences preferences = context.getSharedPreferences("app_adv",Context.MODE_PRIVATE);
            int currentRewards = preferences.getInt("rAm",0);
            preferences.edit().putInt("rAm",currentRewards - rewards).commit();
        }
    }

    public int getRewards() {
        SharedPreferences preferences = context.getSharedPreferences("app_adv",Context.MODE_PRIVATE);
        return preferences.getInt("rAm",0);
    }

    /**
     * Both removals go through one editor, so a single commit applies them together.
     */
    public void clearAdIds() {
        SharedPreferences.Editor editor = context.getSharedPreferences("app_adv",Context.MODE_PRIVATE).edit();
        editor.remove("id1");
        editor.remove("id2").commit();
    }

    /**
     * Best timed scores for the three difficulties are stored in the "tasco" file under keys e, m
     * and h. Each defaults to 0.
     */
    public int getTimedScoreNovice() {
        SharedPreferences preferences = context.getSharedPreferences("tasco",Context.MODE_PRIVATE);
        return preferences.getInt("e",0);
    }

    public int getTimedScoreNormal() {
        SharedPreferences preferences = context.getSharedPreferences("tasco",Context.MODE_PRIVATE);
        return preferences.getInt("m",0);
    }

    public int getTimedScoreExpert() {
        SharedPreferences preferences = context.getSharedPreferences("tasco",Context.MODE_PRIVATE);
        return preferences.getInt("h",0);
    }


    public void updateScoreE(int score) {
        SharedPreferences preferences = context.getSharedPreferences("tasco",Context.MODE_PRIVATE);
        // Writes only when score is at least the stored best. For example, stored 120 and score
        // 150 writes 150, while score 90 gives max 120, which differs from 90, so nothing is
        // written.
        int maxScore = Math.max(preferences.getInt("e",0),score);
        if (maxScore == score) {
            preferences.edit().putInt("e",maxScore).commit();
        }
    }

    public void updateScoreM(int score) {
        SharedPreferences preferences = context.getSharedPreferences("tasco",Context.MODE_PRIVATE);
        int maxScore = Math.max(preferences.getInt("m",0),score);
        if (maxScore == score) {
            preferences.edit().putInt("m",maxScore).commit();
        }
    }

    public void updateScoreH(int score) {
        SharedPreferences preferences = context.getSharedPreferences("tasco",Context.MODE_PRIVATE);
        int maxScore = Math.max(preferences.getInt("h",0),score);
        if (maxScore == score) {
            preferences.edit().putInt("h",maxScore).commit();
        }
    }

    /**
     * True only for modes 1, 2, 3, 7, 9, 10 and 11.
     */
    public static boolean isSpecialMode(int mode) {
        return mode == 1 ||
                mode == 2 ||
                mode == 3 ||
                mode == 7 ||
                mode == 9 ||
                mode == 10 ||
                mode == 11;
    }


    /**
     * Every getter follows the same pattern: read a key from values, cast it to the expected type,
     * or return a fixed default when the key is absent. A value of a different type makes the cast
     * throw ClassCastException.
     */
    public static class RemoteConfig {

        /**
         * Replaced as a whole by load and by the posted fetch result, never merged. Any key
         * missing from a new map falls back to its default.
         */
        public Map<String,Object> values = new HashMap<>();

        public boolean isUnlockAll() {
            if (!values.isEmpty() && values.containsKey("sadiff")) {
                return (boolean) values.get("sadiff");
            }else {
                return false;
            }
        }

        /**
         * Returns "true" whatever values holds.
         */
        public String getTimedHints() {
            return "true";
        }

        public int getInfiniteMinLevel() {
            if (!values.isEmpty() && values.containsKey("mitsinf")) {
                return (int) values.get("mitsinf");
            }else {
                return 250;
            }
        }

        public int getInfiniteMinLevel2() {
            if (!values.isEmpty() && values.containsKey("mitsinfnew")) {
                return (int) values.get("mitsinfnew");
            }else {
                return 250;
            }
        }

        /**
         * Compares the value's string form, so both "2" and the Integer 2 give 2. Any value other
         * than 1, 2 or 3 gives 1.
         */
        public int getAdType() {
            if (!values.isEmpty() && values.containsKey("ad")) {
                String value = values.get("ad").toString();
                if (value.equals("1")) return 1;
                if (value.equals("2")) return 2;
                if (value.equals("3")) return 3;
                return 1;
            }else {
                return 1;
            }
        }

        public String getInvTex() {
            if (!values.isEmpty() && values.containsKey("invtex")) {
                return values.get("invtex").toString();
            }else {
                return "";
            }
        }

        public boolean isRiaFou() {
            if (!values.isEmpty() && values.containsKey("riafou")) {
                return (boolean) values.get("riafou");
            }else {
                return true;
            }
        }

        public int getMstAfr() {
            if (!values.isEmpty() && values.containsKey("mstafr")) {
                return (int) values.get("mstafr");
            }else {
                return 100;
            }
        }


        public boolean isSoiic() {
            if (!values.isEmpty() && values.containsKey("soiic")) {
                return (Boolean) values.get("soiic");
            }else {
                return true;
            }
        }


        public int getListMode() {
            if (!values.isEmpty() && values.containsKey("order1")) {
                return (int) values.get("order1");
            }else {
                return 1;
            }
        }

        public boolean isShortList() {
            if (!values.isEmpty() && values.containsKey("dhin")) {
                return (Boolean) values.get("dhin");
            }else {
                return false;
            }
        }

        public String getRvAdId() {
            if (!values.isEmpty() && values.containsKey("rvadid")) {
                return values.get("rvadid").toString();
            }else {
                return "YOUR_REWARDED_AD_UNIT_ID";
            }
        }

        public String getAppId() {
            if (!values.isEmpty() && values.containsKey("appID")) {
                return values.get("appID").toString();
            }else {
                return "YOUR_ADMOB_APP_ID";
            }
        }

        public String getBannerAdUnitId() {
            if (!values.isEmpty() && values.containsKey("bid")) {
                return values.get("bid").toString();
            }else {
                return "YOUR_BANNER_AD_UNIT_ID";
            }
        }


        public String getNadId() {
            if (!values.isEmpty() && values.containsKey("nadid")) {
                return values.get("nadid").toString();
            }else {
                return "YOUR_NATIVE_AD_UNIT_ID";
            }
        }

        public boolean isHeaderHidden() {
            if (!values.isEmpty() && values.containsKey("snaads")) {
                return (Boolean) values.get("snaads");
            }else {
                return false;
            }
        }

        public String getNsBid() {
            if (!values.isEmpty() && values.containsKey("nsbid")) {
                return values.get("nsbid").toString();
            }else {
                return "YOUR_NS_BANNER_AD_UNIT_ID";
            }
        }

        public String getBidNew() {
            if (!values.isEmpty() && values.containsKey("bidnew")) {
                return values.get("bidnew").toString();
            }else {
                return "YOUR_NEW_BANNER_AD_UNIT_ID";
            }
        }

        public String getIidNew() {
            if (!values.isEmpty() && values.containsKey("iidnew")) {
                return values.get("iidnew").toString();
            }else {
                return "YOUR_NEW_INTERSTITIAL_AD_UNIT_ID";
            }
        }

        public String getInterstitialAdUnitId() {
            if (!values.isEmpty() && values.containsKey("iid")) {
                return values.get("iid").toString();
            }else {
                return "YOUR_INTERSTITIAL_AD_UNIT_ID";
            }
        }

        /**
         * Default is 300,000 ms. The stored value must be a Long, because it is cast to long.
         */
        public long getInterstitialInterval() {
            if (!values.isEmpty() && values.containsKey("InterstitialP")) {
                return (long) values.get("InterstitialP");
            }else {
                return 60 * 1000 * 5;
            }
        }

        public String getBannerMode() {
            if (!values.isEmpty() && values.containsKey("smart")) {
                return values.get("smart").toString();
            }else {
                return "0";
            }
        }

        /**
         * Uses the server's theme-to-factor map when present, otherwise the three built-in
         * entries. A theme missing from whichever map is used gives 0.1.
         */
        public float getStrokeWidthFactor(String theme) {

            Map<String, Float> strokeWidthFactors;

            if (!values.isEmpty() && values.containsKey("strokeWidthFactor")) {
                strokeWidthFactors = (Map<String, Float>) values.get("strokeWidthFactor");
            }else {
                strokeWidthFactors = new HashMap<>();
                strokeWidthFactors.put("light",0.12f);
                strokeWidthFactors.put("light2",0.15f);
                strokeWidthFactors.put("dark",0.12f);
            }

            Float factor = strokeWidthFactors.get(theme);

            return factor == null ? 0.1f : factor;
        }


        /**
         * Returns null when the key is absent, so callers must handle null.
         */
        public String[] getAtau(){
            if (!values.isEmpty() && values.containsKey("atau")) {
                String[] v = (String[]) values.get("atau");
                return v;
            }else {
                return null;
            }
        }

        public float maxFillRatio() {
            if (!values.isEmpty() && values.containsKey("boardDimF")) {
                float f = (float) values.get("boardDimF");
                return f;
            }else {
                return 0.18181819f;
            }
        }

        public String getDefaultTheme() {
            if (!values.isEmpty() && values.containsKey("defth")) {
                String s = (String) values.get("defth");
                return s;
            }else {
                return "light2";
            }
        }


        public boolean isExtraModeHintAllowed() {
            if (!values.isEmpty() && values.containsKey("isfus")) {
                boolean b = (boolean) values.get("isfus");
                return b;
            }else {
                return true;
            }
        }

        /**
         * The built-in map sets indexes 0 and 4 to 8 to false, and any missing index also gives
         * false. Without a server entry, every index returns false.
         */
        public boolean isLevelUnlocked(int index) {

            Map<Integer, Boolean> pmap;

            if (!values.isEmpty() && values.containsKey("fpwdr")) {
                pmap = (Map) values.get("fpwdr");
            }else {
                pmap = new HashMap<>();
                pmap.put(4,false);
                pmap.put(5,false);
                pmap.put(6,false);
                pmap.put(7,false);
                pmap.put(8,false);
                pmap.put(0,false);
            }

            Boolean b = pmap.get(index);


            return b == null ? false : b;
        }

        /**
         * Returns true for any country when the set holds "ALL". Otherwise the default locale's
         * country code must be in the set. For example, {"DE"} with a DE locale gives true.
         */
        public boolean hasFreeHints() {


            if (!values.isEmpty() && values.containsKey("freeHints")) {
                Set<String> h = (Set<String>) values.get("freeHints");



                if (h.contains("ALL")) return true;
                String country = Locale.getDefault().getCountry();

                if (country == null || country == "") {
                    country = "NULL";
                }

                if (h.contains(country)) {
                    return true;
                }else {
                    return false;
                }
            }else {
                return false;
            }
        }


        public int[] getLimits() {

            if (!values.isEmpty() && values.containsKey("LPML")) {
                int[] lpml = (int[]) values.get("LPML");

                // A three-element server array is not returned. It is replaced by a fixed
                // nine-element array, while arrays of any other length are returned as sent.
                if (lpml.length == 3) {
                    return new int[] {300_000,30_000,30_000,300_000,30_000,30_000,300_000,30_000,30_000};
                }

                return lpml;
            }else {
                return new int[] {100_000,30_000,30_000,100_000,30_000,30_000,100_000,30_000,30_000};
            }
        }



        public boolean isInfiniteEnabled() {
            if (!values.isEmpty() && values.containsKey("allowRVNew")) {
                return (boolean) values.get("allowRVNew");
            }else {
                return false;
            }
        }


        public int getMhtsvr() {
            if (!values.isEmpty() && values.containsKey("mhtsvr")) {
                return (int) values.get("mhtsvr");
            }else {
                return 3;
            }
        }

        public int getNofdh() {
            if (!values.isEmpty() && values.containsKey("nofdh")) {
                return (int) values.get("nofdh");
            }else {
                return 3;
            }
        }

        public boolean isReferralRewardEnabled() {
            if (!values.isEmpty() && values.containsKey("allebin")) {
                return (boolean) values.get("allebin");
            }else {
                return false;
            }
        }


        /**
         * Default is 86,400,000 ms, one day. The stored value is unboxed from Long.
         */
        public long getHintInterval() {
            if (!values.isEmpty() && values.containsKey("FHP")) {
                return (Long) values.get("FHP");
            }else {
                return 1000 * 60 * 60 * 24;
            }
        }


        public boolean isTimedHintBypassed() {
            if (!values.isEmpty() && values.containsKey("dahre")) {
                return (boolean) values.get("dahre");
            }else {
                return false;
            }
        }


        public boolean hasExtraLevels() {
            if (!values.isEmpty() && values.containsKey("allowUnlimited")) {
                return (boolean) values.get("allowUnlimited");
            }else {
                return false;
            }
        }


        public String getShareForHints() {
            if (!values.isEmpty() && values.containsKey("HFS")) {
                return values.get("HFS").toString();
            }else {
                return "true";
            }
        }


        /**
         * Skewed means a recorded clock difference above 21,600,000 ms, which is 6 hours. With no
         * tdiff from a fetch, it returns false.
         */
        public boolean isTimeSkewed() {
            if (!values.isEmpty() && values.containsKey("tdiff")) {
                long skew = (long) values.get("tdiff");
                return skew > 1000L * 60 * 60 * 6;

            }else {
                return false;
            }
        }



        /**
         * Reads the "adv" file through the class filter. Any failure, including a missing file on
         * a first run, is ignored and leaves values as they were.
         */
        public void load() {
            InputStream fileInputStream = null;
            ObjectInputStream objectInputStream = null;
            try {
                // Goes through instance.context rather than a field of this object, so instance
                // must already point at a controller with a context.
                fileInputStream = instance.context.openFileInput("adv");
                objectInputStream = openConfigStream(fileInputStream, CONFIG_CLASSES);
                Map<String, Object> values = (Map<String,Object>) objectInputStream.readObject();
                this.values = values;
            }catch (Exception ex) {

            }finally {

                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    }catch (Exception ex) {

                    }
                }

                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    }catch (Exception ex) {

                    }
                }
            }

        }

        /**
         * Overwrites "adv" with the whole current map. Write errors are ignored, so a failed save
         * leaves the caller unaware.
         */
        public void save() {

            OutputStream outputStream = null;
            ObjectOutputStream objectOutputStream = null;
            try {
                outputStream = instance.context.openFileOutput("adv",Context.MODE_PRIVATE);
                objectOutputStream = new ObjectOutputStream(outputStream);
                objectOutputStream.writeObject(values);
                objectOutputStream.flush();


            }catch (Exception ex) {

            }finally {
                if (outputStream != null) {
                    try {outputStream.close();}catch (Exception ex) {}
                }

                if (objectOutputStream != null) {
                    try {objectOutputStream.close();}catch (Exception ex) {}
                }
            }


        }

        /**
         * Called last in the posted fetch result, after the new values are saved. It has no body
         * here.
         */
        public void onReady(){

        }
    }


}
