/*
 * Runs the block-puzzle game screen as one activity that moves between a menu, level-pack puzzles,
 * a game opened from a returned level or save, a mode labelled never_ending and a timed run. It
 * does this by setting screenState and calling updateScreenForState, which shows or hides the game
 * and menu frames and stops the countdown where needed. Levels arrive through RemoteProfileLoader
 * and ServerRequestTask callbacks; these build a Board, hand it to the Panel view and refresh the
 * labels through updateLevelUi. Hints come from a stored count, a timed allowance or in-app
 * purchases; checkPurchases reads purchases on a background thread and posts the results back
 * through uiHandler. Two Handler-based timers share one StringBuilder to draw mm:ss into
 * messageText, and banner and interstitial ads are loaded and throttled around these states.
 * onResume always rebuilds the current board through resetLevelStart, so the fields saved before a
 * pause decide what the player sees after it.
 */
package biz.valdelix.blockpuzzle.bpnew;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.valdelix.blockpuzzle.bpnew.model.Board;
import biz.valdelix.blockpuzzle.bpnew.model.Level;
import biz.valdelix.blockpuzzle.bpnew.model.SaveData;
import biz.alrenix.puzzleblock.legend.AppController;
import biz.alrenix.puzzleblock.legend.Bg;
import biz.alrenix.puzzleblock.legend.LevelsUN;
import biz.alrenix.puzzleblock.legend.R;
import biz.alrenix.puzzleblock.legend.RemoteProfileLoader;
import biz.alrenix.puzzleblock.legend.SavedGame;
import biz.alrenix.puzzleblock.legend.model.DataStore;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends com.google.a.a.a.a {
    /**
     * Level that every start path turns into a fresh Board; its width times height gives the cell
     * count passed to the tile theme.
     */
    private Level currentLevel;
    /**
     * Level pack for the chosen difficulty. Its progress object supplies the level index, the
     * hints used and the last timed-hint time, and isSolved and isUnlocked gate navigation in
     * state 2.
     */
    private LevelCache levelPack;
    /**
     * Zero-based index of the current level, shown one-based in the labels (index 0 appears as
     * #1); in state 4 it indexes timeAttackSet instead of the pack.
     */
    int levelIndex;
    private boolean hideOnMenu;
    private ImageView nextImage;
    private ImageView hitBallPromoImage;
    private Panel gamePanel;
    /**
     * Board being played; the same object is assigned to gamePanel.board, so the view draws and
     * edits it directly.
     */
    private Board game;

    private Bg backgroundView;
    private Display display;

    private AdView bannerAdView;
    /**
     * 1 is the menu state with both frames hidden, 2 a pack puzzle set by startPuzzleLevel, 3 a
     * game started by beginGame, 4 the timed run set by startTimeAttackGame, and 5 the mode
     * labelled never_ending in updateLevelUi.
     */
    public int screenState;
    private InterstitialAd interstitial;
    private ImageView legendPromoImage;
    private ImageView colorisPromoImage;
    private TileRenderer boardTheme;
    private ImageView helpImage;
    private TextView helpCounterText;
    private LinearLayout helpLayout;
    private FrameLayout gameFrame;
    private FrameLayout menuFrame;
    /**
     * Handler made on the main thread in onCreate; checkPurchases posts its UI updates through it
     * from the worker thread.
     */
    private Handler uiHandler;
    private LinearLayout signInFrame;
    private LinearLayout signOutFrame;
    private Button previousVersionButton;
    private Button timeAttackButton;
    private ImageView leaderboardButton;
    private ImageView achievementsButton;
    private Button noviceButton;
    private Button normalButton;
    private Button expertButton;
    private Button timeAttackNoviceButton;
    private Button timeAttackNormalButton;
    private Button timeAttackExpertButton;
    private TextView messageText;
    private TextView subMessageText;
    /**
     * Set before a banner request is sent and again on load or no-fill, and cleared on another
     * failure; loadAdRunnable sends at most one request while it stays true.
     */
    private boolean adLoaded;
    private TextView infoText;
    private LevelData timeAttackSet;
    private int[][] timeAttackLevels;
    /**
     * Levels finished in the current timed run; reset to 0 whenever a run is requested, and
     * submitted in onTimeAttackFinished only when above 0.
     */
    public int solvedCount;
    /**
     * Length of the timed run in ms: 240000, 300000 or 360000 for novice, normal and expert.
     */
    private long timeLimit;
    /**
     * Timed-run difficulty from 1 to 3; it picks the leaderboard id and the level total shown when
     * the run ends.
     */
    private int difficultyLevel;
    private Button earnHintButton;
    public ElapsedTimer elapsedTimer;
    public CountdownTimer countdownTimer;
    /**
     * Main-thread handler created with the activity; it runs timerUpdater and the delayed banner
     * retry, and onPause removes both from it.
     */
    private Handler handler = new Handler();
    private Button tryButton;
    /**
     * Reference to game.order taken after each counted hint, not a copy; resetLevelStart puts it
     * back onto the rebuilt Board when the lengths match, so hints survive a pause.
     */
    private byte[] savedBoardState;
    /**
     * Hints taken on the current level. resetLevelStart passes this many steps to setStep; it is
     * cleared when a new pack level opens, on back in state 2 and outside the play states.
     */
    private int hintsUsedThisLevel;
    /**
     * True from onPause until the end of resetLevelStart; loadAdRunnable sends no banner request
     * while it is set.
     */
    private boolean paused;
    private Button screenshotButton;
    Button settingsButton;
    /**
     * True only after a result for request 1 or 2 has chosen a level; every other non-purchase
     * result except 3 clears it.
     */
    boolean fromSavedGame;
    /** The state-3 level is a legend pack level picked in DiffActivityNew's first tab, not an unlimited puzzle. */
    boolean packLevel;
    private Button colorisButton;
    private Button premiumButton;
    private Button moreGamesButton;
    Button profileButton;
    /**
     * 0, 1 and 2 are labelled novice, normal and expert in updateLevelUi; useHint gives values 4
     * to 7 a hint rule of their own.
     */
    public int difficulty;
    com.android.vending.billing.IInAppBillingService billingService;
    /**
     * Bound in onCreate as DiffActivityNew binds it; billingService is set only while connected.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
        }
    };
    final int signInRequestCode = 5000;
    final int gamesUiRequestCode = 5001;
    public boolean active = false;

    public Main() {
        super(9);
    }

    /**
     * Static copy of the difficulty chosen in a returned result; it is set only in
     * onActivityResult, just before a level starts.
     */
    public static int selectedDifficulty;

    /**
     * Shows the interstitial only when ads are not removed, one is loaded, and more than the
     * configured interval has passed since the time stored under lsi. For example, with an
     * interval of 180000 ms and a show 100 s ago, nothing appears. When none is loaded it requests
     * one instead, so a later call can show it.
     */
    public void showInterstitialIfDue() {
        if (!AppController.instance.adsRemoved) {
            long now = System.currentTimeMillis();
            long last = getPreferences(MODE_PRIVATE).getLong("lsi", 0);
            if (interstitial.isLoaded()) {
                if (now - last > AppController.instance.config.getInterstitialInterval()) {
                    interstitial.show();
                    recordInterstitialShown();
                }
            } else {
                AdRequest request = new AdRequest.Builder().build();
                interstitial.loadAd(request);
            }
        }
    }

    /**
     * Same throttle as showInterstitialIfDue; onLevelSolved uses this one after a counted puzzle
     * solve. While lsi is unset it reads 0, so the span is the whole epoch time and the first show
     * always passes the interval check.
     */
    public void showInterstitialAd() {
        if (!AppController.instance.adsRemoved) {
            long now = System.currentTimeMillis();
            long last = getPreferences(MODE_PRIVATE).getLong("lsi", 0);
            if (interstitial.isLoaded()) {
                if (now - last > AppController.instance.config.getInterstitialInterval()) {
                    interstitial.show();
                    recordInterstitialShown();
                }
            } else {
                AdRequest request = new AdRequest.Builder().build();
                interstitial.loadAd(request);
            }
        }
    }

    /**
     * Requests a new interstitial only when none is loaded. It runs when one is closed and before
     * each timed run, so an ad can be ready for the dialog at the end of the run.
     */
    public void reloadInterstitial() {
        if (!interstitial.isLoaded()) {
            AdRequest request = new AdRequest.Builder().build();
            interstitial.loadAd(request);
        }
    }


    /**
     * Applies the visibility rules for screenState. Every case except 4 and 5 stops the countdown
     * first, so only a timed run keeps it going. Each call also sets the session timeout to one
     * hour; onResume lowers it to three minutes after its own call here.
     */
    private void updateScreenForState() {
        AppController.instance.checkAdvUpdate(1000 * 60 * 60);

        switch (screenState) {
            case 1:
                countdownTimer.stop();

                // The menu state hides both frames and stops the countdown, so a timed run left
                // for the menu cannot reach onTimeAttackFinished later.
                gameFrame.setVisibility(View.GONE);
                menuFrame.setVisibility(View.GONE);
                subMessageText.setVisibility(View.GONE);

                if (hideOnMenu) {
                    previousVersionButton.setVisibility(View.GONE);
                } else {
                    previousVersionButton.setVisibility(View.VISIBLE);
                }

                break;
            // State 2 shows the board with the hint icon and the level label, and hides the
            // sub-message.
            case 2:
                countdownTimer.stop();
                gameFrame.setVisibility(View.VISIBLE);

                menuFrame.setVisibility(View.GONE);
                helpImage.setVisibility(View.VISIBLE);

                // This case only ever makes the counter visible, when timed hints are off or a
                // stored hint exists; updateLevelUi hides it when its own rule says so.
                if(!AppController.instance.config.getTimedHints().equals("true") || getHintCount()>0) {
                    helpCounterText.setVisibility(View.VISIBLE);
                }

                subMessageText.setVisibility(View.GONE);

                messageText.setVisibility(View.VISIBLE);

                break;
            // State 3 hides the hint controls and the next arrow; messageText then carries the
            // elapsed-time display drawn by ElapsedTimer.
            case 3:
                countdownTimer.stop();

                gameFrame.setVisibility(View.VISIBLE);
                menuFrame.setVisibility(View.GONE);
                helpImage.setVisibility(View.GONE);
                helpCounterText.setVisibility(View.GONE);

                nextImage.setVisibility(View.GONE);
                subMessageText.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                break;
            // State 4 leaves the countdown running and shows subMessageText, which holds the
            // solved count during a timed run.
            case 4:
                gameFrame.setVisibility(View.VISIBLE);
                menuFrame.setVisibility(View.GONE);
                helpImage.setVisibility(View.GONE);
                helpCounterText.setVisibility(View.GONE);

                nextImage.setVisibility(View.GONE);
                subMessageText.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);

                break;
            case 5:
                gameFrame.setVisibility(View.VISIBLE);
                menuFrame.setVisibility(View.GONE);
                helpImage.setVisibility(View.VISIBLE);

                if(!AppController.instance.config.getTimedHints().equals("true") || getHintCount()>0) {
                    helpCounterText.setVisibility(View.VISIBLE);
                }

                subMessageText.setVisibility(View.GONE);

                messageText.setVisibility(View.VISIBLE);

                break;
        }

        u();
    }

    /**
     * Binds the layout's views, sizes the buttons from the screen width, wires one shared click
     * listener and, when the launching intent asked for difficulty 0 to 2, starts that game at
     * once. It needs elapsedTimer and countdownTimer to exist already, because starting a game
     * reaches updateScreenForState, which stops the countdown.
     */
    private void initViews() {
        // Starts in menu state 1, so both frames stay hidden until a mode is chosen.
        screenState = 1;
        display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        setLayout();
        backgroundView = (Bg) findViewById(R.id.bg);

        helpLayout = (LinearLayout) findViewById(R.id.help_layout);
        helpCounterText = (TextView) findViewById(R.id.help_counter);
        helpImage = (ImageView) findViewById(R.id.help_img);
        howToPlayText = (TextView) findViewById(R.id.htp_text);

        gameFrame = (FrameLayout) findViewById(R.id.game_frame);
        menuFrame = (FrameLayout) findViewById(R.id.menu_frame);

        gameFrame.setVisibility(View.INVISIBLE);
        menuFrame.setVisibility(View.INVISIBLE);

        signInFrame = (LinearLayout) findViewById(R.id.sign_in_frame);
        signOutFrame = (LinearLayout) findViewById(R.id.sign_out_frame);
        signInButton = (SignInButton) findViewById(R.id.g_sign_in_button);
        logoutButton = (ImageButton) findViewById(R.id.logout_button);

        earnHintButton = (Button) findViewById(R.id.earn_hint_button);

        messageText = (TextView) findViewById(R.id.msg);
        subMessageText = (TextView) findViewById(R.id.msg2);

        gamePanel = findViewById(R.id.panel);
        gamePanel.setKeepScreenOn(true);
        gamePanel.activity = this;

        noviceButton = (Button) findViewById(R.id.novice_button);
        normalButton = (Button) findViewById(R.id.normal_button);
        expertButton = (Button) findViewById(R.id.expert_button);

        timeAttackNoviceButton = (Button) findViewById(R.id.ta_novice_button);
        timeAttackNormalButton = (Button) findViewById(R.id.ta_normal_button);
        timeAttackExpertButton = (Button) findViewById(R.id.ta_expert_button);

        timeAttackButton = (Button) findViewById(R.id.button_time_attack);
        howToPlayButton = (Button) findViewById(R.id.how_to_play);
        moreGamesButton = (Button) findViewById(R.id.more_games);
        profileButton = (Button) findViewById(R.id.profile_button);

        previousVersionButton = (Button) findViewById(R.id.button_previous_version);
        leaderboardButton = (ImageView) findViewById(R.id.score_button);
        achievementsButton = (ImageView) findViewById(R.id.ach_button);

        // Wide buttons take half the screen width and the square leaderboard and achievement icons
        // a fifth; for example, a 1080 px screen gives 540 px and 216 px.
        timeAttackButton.setWidth(AppController.instance.screenWidth/2);
        previousVersionButton.setWidth(AppController.instance.screenWidth/2);
        leaderboardButton.getLayoutParams().width = AppController.instance.screenWidth/5;
        achievementsButton.getLayoutParams().width = AppController.instance.screenWidth/5;

        leaderboardButton.getLayoutParams().height= AppController.instance.screenWidth/5;
        achievementsButton.getLayoutParams().height= AppController.instance.screenWidth/5;

        noviceButton.getBackground().setColorFilter(0x9977dddd, PorterDuff.Mode.MULTIPLY);
        normalButton.getBackground().setColorFilter(0x9977dddd, PorterDuff.Mode.MULTIPLY);
        expertButton.getBackground().setColorFilter(0x9977dddd, PorterDuff.Mode.MULTIPLY);
        timeAttackNoviceButton.getBackground().setColorFilter(0x9977dddd, PorterDuff.Mode.MULTIPLY);
        timeAttackNormalButton.getBackground().setColorFilter(0x9977dddd, PorterDuff.Mode.MULTIPLY);
        timeAttackExpertButton.getBackground().setColorFilter(0x9977dddd, PorterDuff.Mode.MULTIPLY);

        timeAttackButton.getBackground().setColorFilter(0x9977dddd, PorterDuff.Mode.MULTIPLY);
        previousVersionButton.getBackground().setColorFilter(0x99dd7777, PorterDuff.Mode.MULTIPLY);

        if(profileButton!=null) {
            profileButton.setVisibility(View.GONE);
        }

        tryButton = (Button) findViewById(R.id.tyf);
        screenshotButton = (Button) findViewById(R.id.button_shot);
        colorisButton = (Button) findViewById(R.id.button_coloris);
        settingsButton = (Button) findViewById(R.id.settings);
        premiumButton = (Button) findViewById(R.id.prm);
        infoText = (TextView) findViewById(R.id.TextView01);

        nextImage = (ImageView) findViewById(R.id.next_img);
        hitBallPromoImage = (ImageView) findViewById(R.id.hit_ball_img);

        // handle clicks

        View.OnTouchListener promoListener = new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (v == legendPromoImage) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=biz.samplegames.puzzleblock.legend"));
                        startActivity(intent);

                    } else if (v == colorisPromoImage) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=biz.devstudio.coloris3"));
                        startActivity(intent);

                    } else if (v == hitBallPromoImage) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.devstudio.example/bp.jsp"));
                        startActivity(intent);

                    }


                    return true;
                }

                return false;
            }
        };

        // One listener serves every button by comparing the clicked view. The first chain starts a
        // pack game; the second starts a timed run or handles the dialog, the other activity, the
        // next level, a hint or the games screens.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == noviceButton) {
                    startNoviceGame();
                } else if (v == normalButton) {
                    startNormalGame();
                } else if (v == expertButton) {
                    startExpertGame();
                }
                // Each timed-run button fetches its levels from the server with a fixed limit per
                // difficulty; see fetchTimeAttackLevels.
                if (v == timeAttackNoviceButton) {
                    fetchTimeAttackLevels("novice");
                } else if (v == timeAttackNormalButton) {
                    fetchTimeAttackLevels("normal");
                } else if (v == timeAttackExpertButton) {
                    fetchTimeAttackLevels("expert");
                } else if (v == timeAttackButton) {
                    showTimeAttackDialog();
                } else if (v == previousVersionButton) {
                    openFullGame();
                } else if (v == nextImage) {
                    onLevelSolved();
                } else if (v == helpImage) {
                    useHint();
                } else if (v == leaderboardButton) {
                    // When u() returns true, the games screen opens with request code 5001, whose
                    // result onActivityResult only follows with updateScreenForState; otherwise
                    // v() is called.
                    if (u()) {
                        startActivityForResult(Games.i.a(s().b()), gamesUiRequestCode);
                    } else {
                        v();
                    }
                } else if (v == achievementsButton) {
                    if (u()) {
                        startActivityForResult(Games.g.a(s().b()), gamesUiRequestCode);
                    } else {
                        v();
                    }
                } else if (v == settingsButton) {
                    startActivity(new Intent(Main.this, SettingsActivity.class));
                } else if (v == earnHintButton) {
                    showShareDialog();
                } else if (v == howToPlayButton) {
                    View htp = findViewById(R.id.htp);
                    htp.setVisibility(htp.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                } else if (v == signInButton) {
                    v();
                }
            }
        };

        noviceButton.setOnClickListener(listener);
        normalButton.setOnClickListener(listener);
        expertButton.setOnClickListener(listener);

        timeAttackNoviceButton.setOnClickListener(listener);
        timeAttackNormalButton.setOnClickListener(listener);
        timeAttackExpertButton.setOnClickListener(listener);
        timeAttackButton.setOnClickListener(listener);
        nextImage.setOnClickListener(listener);
        helpImage.setOnClickListener(listener);
        timeAttackButton.setOnClickListener(listener);
        previousVersionButton.setOnClickListener(listener);

        leaderboardButton.setOnClickListener(listener);
        achievementsButton.setOnClickListener(listener);
        settingsButton.setOnClickListener(listener);
        earnHintButton.setOnClickListener(listener);
        howToPlayButton.setOnClickListener(listener);
        signInButton.setOnClickListener(listener);
        hitBallPromoImage.setOnTouchListener(promoListener);

        // Marks a fresh launch; resetLevelStart clears the flag on the next resume.
        AppController.instance.justLaunched = true;

        // launchDifficulty comes from the diff extra read in onCreate. An intent without that
        // extra gives 0 and starts novice, and any value other than 0, 1 or 2 leaves the activity
        // in state 1.
        switch (launchDifficulty) {
            case 0:
                startNoviceGame();
                break;
            case 1:
                startNormalGame();
                break;
            case 2:
                startExpertGame();
                break;
        }
    }

    /**
     * Opens the Main activity of the other package as a separate screen on top of this one.
     */
    private void openFullGame() {
        startActivity(new Intent(this, biz.alrenix.puzzleblock.legend.Main.class));
    }

    /**
     * Each start method only sets difficulty and clears levelIndex; startLevel then takes the real
     * index from the pack's progress.
     */
    private void startNoviceGame() {
        difficulty = 0;
        levelIndex = 0;
        startLevel();
    }

    private void startNormalGame() {
        difficulty = 1;
        levelIndex = 0;
        startLevel();
    }

    private void startExpertGame() {
        difficulty = 2;
        levelIndex = 0;
        startLevel();
    }

    /**
     * Three rules decide what a hint tap does. In state 2 with difficulty 4 to 7 and extra-mode
     * hints allowed, a step is free. With timed hints on, not bypassed and no stored hints, a step
     * is free once the interval has passed. Otherwise a stored hint is spent, and with none left
     * the player is sent to sharing or purchase. A hint counts only when game.advance() returns
     * true, and each counted hint stores game.order so resetLevelStart can rebuild the board with
     * it.
     */
    private void useHint() {
        if (game != null) {
            if (screenState == 2 && difficulty >= 4 && difficulty <= 7 && AppController.instance.config.isExtraModeHintAllowed()) {
                if (game.advance()) {
                    hintsUsedThisLevel++;
                    savedBoardState = game.order;
                    gamePanel.invalidate();
                    updateLevelUi();
                }
            } else {
                if (AppController.instance.config.getTimedHints().equals("true") && !AppController.instance.config.isTimedHintBypassed() && getHintCount() < 1) {
                    // Example: with an interval of 600000 ms and 450000 ms since the last timed
                    // hint, the dialog reports 02:30 until the next one.
                    long elapsed = msSinceLastHint();
                    if (elapsed >= AppController.instance.config.getHintInterval()) {
                        if (game.advance()) {
                            // The hint time is recorded before the hint is counted, and
                            // timerUpdater is posted again so the icon fades back up from its
                            // dimmest value of 0.2.
                            recordHintTime();
                            hintsUsedThisLevel++;
                            savedBoardState = game.order;
                            gamePanel.invalidate();
                            updateLevelUi();
                            handler.post(timerUpdater);
                        }
                    } else {
                        // The remaining milliseconds are wrapped in a Date and formatted with the
                        // mm:ss pattern of timeFormat.
                        Date remainingDate = new Date(AppController.instance.config.getHintInterval() - elapsed);
                        String remainingTimeString = timeFormat.format(remainingDate);
                        String message = getString(R.string.next_hint, remainingTimeString);
                        AlertDialog.Builder b = new AlertDialog.Builder(this);
                        b.setMessage(message);
                        b.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }
                        );
                        b.create().show();
                    }
                } else {


                    // One stored hint is spent only after advance() succeeds, so a failed step
                    // leaves the count unchanged.
                    int hintCount = getHintCount();
                    if (hintCount > 0) {
                        if (game.advance()) {
                            hintsUsedThisLevel++;
                            savedBoardState = game.order;
                            gamePanel.invalidate();
                            setHintCount(hintCount - 1);
                            updateLevelUi();
                        }
                    } else {
                        // With the share-for-hints switch on, the share dialog replaces purchase;
                        // otherwise a buy request for the 5_hints product goes to billingService.
                        if (AppController.instance.config.getShareForHints().equals("true")) {
                            showShareDialog();
                        } else {
                            try {
                                Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "5_hints", "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                                // Response code 7 sends the app to checkPurchases to re-read owned
                                // items. Code 0 launches the returned BUY_INTENT, whose result
                                // arrives in onActivityResult with request code 1001; any other code
                                // comes without one and is ignored.
                                if (response == 7) {
                                    checkPurchases();
                                } else if (response == 0) {
                                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                    try {
                                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                                    } catch (IntentSender.SendIntentException send) {
                                        Log.e("", "" + send.getMessage());
                                        send.printStackTrace();
                                    }
                                }
                            } catch (RemoteException remote) {
                                // Errors from the billing service or the intent sender are only
                                // logged, so the tap then has no visible effect.
                                Log.e("", "" + remote.getMessage());
                                remote.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts down from the offset given to reset and redraws messageText as mm:ss about every 250
     * ms on this Handler's thread. When it reaches zero it stops itself and calls
     * onTimeAttackFinished once. start() takes the current uptime as its base, so each start
     * counts the full offset again from that moment.
     */
    public class CountdownTimer extends Handler {
        private boolean running = false;
        private long lastTick;
        private int tickInterval = 250;
        private long nextTick;
        private long remaining = 0;
        private long startMillis;
        private long offset;

        public void start() {
            if (running) {
                return;
            }

            running = true;
            long current = SystemClock.uptimeMillis();
            // startMillis anchors the remaining time, and the first tick is posted for the current
            // uptime, so the display updates straight away.
            startMillis = lastTick = current;
            nextTick = current;

            postAtTime(ticker, nextTick);
        }

        /**
         * stop() only changes the fields; a tick already posted then returns at its running check,
         * and nothing further is posted.
         */
        public void stop() {
            if (running) {
                running = false;
                long current = SystemClock.uptimeMillis();
                remaining -= current - lastTick;
                lastTick = current;
            }
        }

        /**
         * Stops the timer and sets the full duration; it must come before start(), as in
         * startTimeAttackGame.
         */
        public final void reset(long millis) {
            stop();
            offset = millis;
            remaining = offset;
        }

        private Runnable ticker = new Runnable() {
            public void run() {
                if (!running) {
                    return;
                }
                long current = SystemClock.uptimeMillis();
                remaining -= current - lastTick;
                // Remaining time is recomputed from the start time on each tick, so late or
                // skipped ticks add no drift. For example, an offset of 240500 ms and 1200 ms
                // since start give 239300 ms, shown as 03:59.
                remaining = startMillis - current + offset;
                lastTick = current;

                timeText.setLength(5);
                // Reads the outer countdownTimer field, which holds the instance created in
                // onCreate, rather than this.
                int remainingSec = (int) (countdownTimer.remaining / 1000);
                // At or below zero, running is cleared before onTimeAttackFinished is called, so
                // the last frame shows 00:00 and no further tick is posted.
                if (remainingSec <= 0) {
                    running = false;
                    onTimeAttackFinished();
                    remainingSec = 0;
                }

                // Minutes and seconds go into the shared timeText as two digits each; for example,
                // 125 s gives min 2, sec 5 and the text 02:05.
                int min = remainingSec / 60;
                int sec = remainingSec % 60;

                timeText.setCharAt(0, (char) ('0' + min / 10));
                timeText.setCharAt(1, (char) ('0' + min % 10));

                timeText.setCharAt(2, ':');

                timeText.setCharAt(3, (char) ('0' + sec / 10));
                timeText.setCharAt(4, (char) ('0' + sec % 10));
                messageText.setText(timeText);

                // Ticks stay on a 250 ms grid. If the handler fell behind, one extra interval is
                // added so the next tick is not already a whole step in the past.
                nextTick += tickInterval;

                if (nextTick <= current) {
                    nextTick += tickInterval;
                }

                if (running) {
                    postAtTime(ticker, nextTick);
                }
            }
        };
    }

    /**
     * Counts up in elapsed, adding the uptime since the last tick, and draws it as mm:ss into the
     * same timeText and messageText as the countdown. start() resets lastTick, so time spent
     * stopped is not counted, and stop() folds in the partial interval, so stop and start pairs
     * resume where they left off. reset() zeroes the total, and onActivityResult or beginGame may
     * set elapsed directly from a saved timestamp.
     */
    public class ElapsedTimer extends Handler {
        private boolean running = false;
        private long lastTick;
        private int tickInterval = 250;
        private long nextTick;
        private long elapsed = 0;

        public void start() {
            if (running) {
                return;
            }

            running = true;
            nextTick = lastTick = SystemClock.uptimeMillis();

            postAtTime(ticker, nextTick);
        }

        public void stop() {
            if (running) {
                running = false;
                long current = SystemClock.uptimeMillis();
                // The uptime since the last tick is added here so the part of an interval before
                // the stop is kept.
                elapsed += current - lastTick;
                lastTick = current;
            }
        }

        public final void reset() {
            stop();
            elapsed = 0;
        }

        private Runnable ticker = new Runnable() {
            public void run() {
                if (!running) {
                    return;
                }
                long current = SystemClock.uptimeMillis();
                // Example: 61000 ms elapsed shows 01:01; two minute digits hold up to 99 minutes.
                elapsed += current - lastTick;
                lastTick = current;


                timeText.setLength(5);
                int elapsedSec = (int) (elapsedTimer.elapsed / 1000);

                int min = elapsedSec / 60;
                int sec = elapsedSec % 60;

                timeText.setCharAt(0, (char) ('0' + min / 10));
                timeText.setCharAt(1, (char) ('0' + min % 10));

                timeText.setCharAt(2, ':');

                timeText.setCharAt(3, (char) ('0' + sec / 10));
                timeText.setCharAt(4, (char) ('0' + sec % 10));

                messageText.setText(timeText);

                nextTick += tickInterval;

                if (nextTick <= current) {
                    nextTick += tickInterval;
                }

                // Unlike the countdown, this ticker posts again on every run and only stop() ends
                // it, since there is no limit to reach.
                postAtTime(ticker, nextTick);
            }
        };
    }

    /**
     * Five-character buffer shared by both timers; since both write it to messageText, two running
     * timers would overwrite each other's text.
     */
    private StringBuilder timeText = new StringBuilder(5);

    // Fades the hint icon in until the next timed hint becomes available.
    private Runnable timerUpdater = new Runnable() {

        @Override
        public void run() {
            // Works only while state 2 is shown. Alpha rises from 0.2 toward 0.8 with the share of
            // the hint interval used, and jumps to 1 once the interval has passed, after which the
            // runnable stops posting itself. For example, 300000 ms of a 600000 ms interval gives
            // a = 0.5 and alpha 0.5. In any other state it hides the icon and stops.
            if (helpImage != null) {
                if (screenState == 2) {
                    long elapsed = msSinceLastHint();
                    if (elapsed >= AppController.instance.config.getHintInterval()) {
                        helpImage.setAlpha(1.0f);
                    } else {
                        float a = (float) elapsed / AppController.instance.config.getHintInterval();
                        float b = 0.2f + a * 0.6f;
                        helpImage.setAlpha(b);
                        handler.postDelayed(timerUpdater, 1000);
                    }
                } else {
                    helpImage.setVisibility(View.GONE);
                }
            }
        }
    };

    private TextView howToPlayText;
    private ImageButton logoutButton;
    private SignInButton signInButton;
    Button howToPlayButton;

    /**
     * Both the OK button and cancelling the dialog run the same share intent, so either way the
     * dialog ends in the share chooser. The shared text is a store link whose referrer value is
     * already URL-encoded and carries AppController.instance.advertisingId.
     */
    private void showShareDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.earn_hints));
        b.setMessage(String.format(getString(R.string.earn_msg)));
        b.setIcon(R.mipmap.ic_launcher);
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.earn_msg_title));
                String referrerInfo = "id%3D" + AppController.instance.advertisingId + "%26s%3Ddevstudio";
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=biz.samplegames.puzzleblock.legend&referrer=" + referrerInfo);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent,
                        getString(R.string.share_via)));
            }
        };
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                r.run();
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                r.run();
            }
        });
        b.show();
    }

    /**
     * Sends a banner request only when the banner exists, no request has been counted and the
     * activity is not paused; adLoaded is set before the request, so repeated runs send no more.
     * When ads are removed it sends nothing and hides the banner. checkPurchases runs it after
     * reading purchases, so adsRemoved already reflects a pdma purchase when this decision is
     * made.
     */
    private Runnable loadAdRunnable = new Runnable() {

        @Override
        public void run() {
            if (bannerAdView != null) {
                if (!adLoaded) {
                    if (bannerAdView != null) {
                        if (!paused) {
                            adLoaded = true;
                            AdRequest request = new AdRequest.Builder()
                                    .addTestDevice("860C81D984A3E80DEF343DCDA9B3BB6F")
                                    .addTestDevice("7D607A9BBE69D96C5113AEC142662409")
                                    .addTestDevice("1ED3066D66B3EDBFF8E3DCD14FB94B78")
                                    .build();
                            Log.e("", "LOAD AD");
                            if (!AppController.instance.adsRemoved) {
                                bannerAdView.loadAd(request);
                            }
                        }
                    }
                }
            }

            if (AppController.instance.adsRemoved) {
                if (bannerAdView != null) {
                    bannerAdView.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Formats a millisecond span as minutes and seconds for the next-hint message.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    {
        // A span, not a clock time: formatted in UTC so no zone offset is added.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Set when checkPurchases finds no billing service; purchasesLoaded then stays false, so the
     * next resume tries again.
     */
    boolean purchaseServiceMissing;
    boolean purchasesLoaded;

    /**
     * Window features are requested before super.onCreate and before initViews sets the content
     * view, because Android rejects feature requests once content exists. The interstitial is
     * created and its first load sent, then the timers and uiHandler are made. initViews runs
     * last, since it may start a game at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AppController app = AppController.instance;
        app.init(getApplicationContext());
        if (!app.initialized) {
            app.initialize();
        }

        super.onCreate(savedInstanceState);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        // Difficulty to launch with, read before initViews, which switches on it.
        launchDifficulty = getIntent().getIntExtra("diff", 0);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(AppController.instance.config.getInterstitialAdUnitId());

        AdRequest request = new AdRequest.Builder()
                .addTestDevice("860C81D984A3E80DEF343DCDA9B3BB6F")
                .addTestDevice("7D607A9BBE69D96C5113AEC142662409")
                .addTestDevice("1ED3066D66B3EDBFF8E3DCD14FB94B78")
                .build();

        // Closing an interstitial immediately asks for the next one through reloadInterstitial.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                reloadInterstitial();
            }
        });

        interstitial.loadAd(request);


        s().a(0);
        elapsedTimer = new ElapsedTimer();
        countdownTimer = new CountdownTimer();

        uiHandler = new Handler();

        initViews();
    }

    /**
     * Receives a score loaded by loadPlayerScore.
     */
    private static interface ScoreCallback {
        public void onScore(long score);
    }

    /**
     * Passes the leaderboard id to Games.i.a and waits for a LoadPlayerScoreResult. The callback
     * runs only when that result is non-null, its b().e() is 0 and a() is non-null; otherwise it
     * never runs, and callers keep their current values.
     */
    private static void loadPlayerScore(GoogleApiClient client, String id, final ScoreCallback callback) {
        Games.i.a(client, id, 2, 0).a(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
            @Override
            public void a(Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult) {
                if (loadPlayerScoreResult != null) {
                    if (loadPlayerScoreResult.b().e() == 0 && loadPlayerScoreResult.a() != null) {
                        long score = loadPlayerScoreResult.a().e();
                        callback.onScore(score);
                    }
                }
            }
        });
    }

    /**
     * Set whenever recordInterstitialShown runs in this activity instance.
     */
    private boolean interstitialShown;

    private String pendingMessage = "";
    int launchDifficulty;


    /**
     * Starts a timed run on the first level of timeAttackSet. It sets state 4, sizes the tile
     * theme from the level's width times height cells, shows 0 solved, builds the Board for the
     * panel and starts the countdown at timeLimit plus 500 ms. The extra half second keeps the
     * first frames at the full limit, for example 04:00 for novice instead of 03:59.
     */
    private void startTimeAttackGame() {
        screenState = 4;

        if (bannerAdView != null) {
            if (AppController.instance.adsRemoved) {
                bannerAdView.setVisibility(View.GONE);
            }
        }

        TileRenderer renderer = AppController.instance.tileRenderer;

        updateBoardLayout();

        if (AppController.instance.tileRenderer != null) {
            AppController.instance.tileRenderer.clearCache();
        }

        levelIndex = 0;

        currentLevel = timeAttackSet.getLevel(levelIndex);
        renderer.setTheme(SettingsActivity.getBoardSize(AppController.instance.context), AppController.instance.adsRemoved, SettingsActivity.getTheme(AppController.instance.context), currentLevel.width * currentLevel.height);

        updateBoardLayout();

        // subMessageText starts at 0 solved; onLevelSolved raises it with each timed level
        // finished.
        subMessageText.setText(String.format(getString(R.string.solved), levelIndex));

        updateScreenForState();

        try {
            game = new Board(currentLevel);
        } catch (ArrayIndexOutOfBoundsException e) {
            game = new Board(currentLevel);
        }

        updateLevelUi();

        gamePanel = findViewById(R.id.panel);
        updateBoardLayout();
        gamePanel.invalidate();
        gamePanel.board = game;

        countdownTimer.reset(timeLimit + 500);
        countdownTimer.start();
    }

    /**
     * Called by the countdown at zero. When s().c() is true and at least one level was solved,
     * solvedCount goes to Games.i.a under the leaderboard id for difficultyLevel. The dialog then
     * reports solvedCount against 4, 5 or 6 for difficulty 1, 2 or 3. It cannot be cancelled, and
     * its OK returns to state 1 and may show an interstitial.
     */
    private void onTimeAttackFinished() {
        if (s().c()) {
            if (solvedCount > 0) {
                int id;

                switch (difficultyLevel) {
                    case 1:
                        id = R.string.leaderboard_time_attack__easy;
                        break;
                    case 2:
                        id = R.string.leaderboard_time_attack__medium;
                        break;
                    case 3:
                        id = R.string.leaderboard_time_attack__hard;
                        break;
                    default:
                        id = 0;
                        break;
                }

                Games.i.a(s().b(), getString(id), solvedCount);
            }
        }

        int totalCount = 0;

        switch (difficultyLevel) {
            case 1:
                totalCount = 4;
                AppController.instance.updateScoreE(solvedCount);
                break;
            case 2:
                totalCount = 5;
                AppController.instance.updateScoreM(solvedCount);
                break;
            case 3:
                totalCount = 6;
                AppController.instance.updateScoreH(solvedCount);
                break;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.solved_text), solvedCount, totalCount));
        b.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                screenState = 1;
                showInterstitialIfDue();
                updateScreenForState();
            }
        });
        b.setCancelable(false);
        b.show();
    }


    /**
     * Opens the current pack level in state 2. It themes the tiles for the level's cell count,
     * sets the state, builds the Board and sets its step to hintsUsedThisLevel.
     * updateLevelUi runs only after the Board exists, because it reads game.step and game.pieces.
     */
    private void startPuzzleLevel() {
        AppController.instance.tileRenderer.setTheme(SettingsActivity.getBoardSize(AppController.instance.context), AppController.instance.adsRemoved, SettingsActivity.getTheme(AppController.instance.context), currentLevel.width * currentLevel.height);

        updateBoardLayout();
        screenState = 2;
        updateScreenForState();

        try {
            game = new Board(currentLevel);
        } catch (ArrayIndexOutOfBoundsException e) {
            game = new Board(currentLevel);
        }

        game.setStep(hintsUsedThisLevel);

        updateLevelUi();

        gamePanel = findViewById(R.id.panel);
        gamePanel.board = game;
        gamePanel.invalidate();
    }

    /**
     * Clears the tile renderer and starts the hint-icon fade, then takes the level index from the
     * pack's progress. With no level loaded, it fetches the page for that index from
     * RemoteProfileLoader, one page per 2000 levels; for example, index 4500 asks for page 2. The
     * returned level and solution arrays are stored in the pack, and the level then starts; a null
     * result shows a non-cancellable error whose button finishes the activity.
     */
    private void startLevel() {
        if (AppController.instance.tileRenderer != null) {
            AppController.instance.tileRenderer.clearCache();
        }
        levelPack = LevelCache.getInstance(difficulty);
        hintsUsedThisLevel = 0;
        handler.post(timerUpdater);

        levelIndex = levelPack.state.count;
        currentLevel = levelPack.getLevel();

        if (currentLevel == null) {
            Map request = new HashMap<>();
            request.put("action", "getLP");
            request.put("diff", difficulty);
            request.put("pack", levelPack.levelId + 1);

            new RemoteProfileLoader(this, difficulty, (Math.min(levelPack.state.count, levelPack.getMaxLevel() - 1) / LevelCache.CHUNK_SIZE)) {
                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    if (result != null) {
                        Object[] chunk = (Object[]) result;
                        short[][] levelData = (short[][]) chunk[0];
                        byte[][] solutionData = (byte[][]) chunk[1];
                        levelPack.setChunk(levelData, solutionData);
                        currentLevel = levelPack.getLevel();
                        startPuzzleLevel();
                    } else {
                        showErrorWithAction(getString(R.string.network_error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                }
            }.execute();
        } else {
            startPuzzleLevel();
        }
    }

    private void setLayout() {
        setContentView(R.layout.bpnew2);
    }

    /**
     * Refreshes the labels and hint controls for the current state. Each branch reads game.step
     * and game.pieces, so a Board must exist before it runs in states 2, 3 and 5. In state 2 the
     * label is # plus the one-based level and the difficulty name; for example, levelIndex 4 with
     * difficulty 1 gives #5 followed by the normal string.
     */
    public void updateLevelUi() {
        if (AppController.instance.adsRemoved) {
            if (tryButton != null) {
                tryButton.setVisibility(View.GONE);
            }
        }

        if (screenState == 2) {
            String diffString = "";

            if (difficulty == 0) {
                diffString = getString(R.string.novice);
            }

            if (difficulty == 1) {
                diffString = getString(R.string.normal);
            }

            if (difficulty == 2) {
                diffString = getString(R.string.expert);
            }

            String levelString = "#" + (levelIndex + 1) + " " + diffString;

            messageText.setText(levelString);

            // The next arrow shows only when a later level exists and the current level fits the
            // board; for example, levelIndex 9 in a 10-level pack hides it.
            if (levelIndex + 1 < levelPack.getMaxLevel() && currentLevel != null && currentLevel.fitsBoard()) {
                nextImage.setVisibility(View.VISIBLE);
            } else {
                nextImage.setVisibility(View.INVISIBLE);
            }

            // The hint row hides once the level is solved or every piece has been placed, since no
            // step remains to reveal.
            if (levelPack.isReached(levelIndex) || game.step == game.pieces.size()) {
                helpLayout.setVisibility(View.GONE);
            } else {
                helpLayout.setVisibility(View.VISIBLE);
            }

            // With timed hints on, not bypassed and no stored hints, the counter is hidden and the
            // fading icon alone shows availability. Otherwise it shows the stored count, or + when
            // none is stored.
            if (AppController.instance.config.getTimedHints().equals("true") && !AppController.instance.config.isTimedHintBypassed() && getHintCount() < 1) {
                helpCounterText.setVisibility(View.INVISIBLE);
            } else {
                helpCounterText.setVisibility(View.VISIBLE);
            }

            int hintCount = getHintCount();

            if (getHintCount() >= 1) {
                helpCounterText.setText("" + hintCount);
            } else {
                helpCounterText.setText("+");
            }
        } else if (screenState == 5) {
            String levelString = "#" + (levelIndex + 1) + " " + getString(R.string.never_ending);

            messageText.setText(levelString);

            // In state 5 the next arrow follows the saved progress from SaveData and shows only
            // for levels before the furthest one reached.
            if (levelIndex < DataStore.getInstance().getProgress()) {
                nextImage.setVisibility(View.VISIBLE);
            } else {
                nextImage.setVisibility(View.INVISIBLE);
            }

            if (game.step == game.pieces.size()) {
                helpLayout.setVisibility(View.GONE);
            } else {
                helpLayout.setVisibility(View.VISIBLE);
            }

            if (AppController.instance.config.getTimedHints().equals("true") && !AppController.instance.config.isTimedHintBypassed() && getHintCount() < 1) {
                helpCounterText.setVisibility(View.INVISIBLE);
            } else {
                helpCounterText.setVisibility(View.VISIBLE);
            }

            int hintCount = getHintCount();

            if (getHintCount() >= 1) {
                helpCounterText.setText("" + hintCount);
            } else {
                // State 5 shows an empty counter instead of + when no hints are stored.
                helpCounterText.setText("");
            }
        } else if (screenState == 3) {

            if (game.step == game.pieces.size()) {
                helpLayout.setVisibility(View.GONE);
            } else {
                helpLayout.setVisibility(View.VISIBLE);
            }

            if (AppController.instance.config.getTimedHints().equals("true") && !AppController.instance.config.isTimedHintBypassed() && getHintCount() < 1) {
                helpCounterText.setVisibility(View.INVISIBLE);
            } else {
                helpCounterText.setVisibility(View.VISIBLE);
            }

            int hintCount = getHintCount();

            if (getHintCount() >= 1) {
                helpCounterText.setText("" + hintCount);
            } else {
                helpCounterText.setText("+");
            }
        }
    }

    /**
     * Sums the stored maximum level for difficulties 0 to 2; for example, 120 + 50 + 10 gives 180.
     */
    public static int totalSolvedLevels() {
        return LevelCache.levelMaxes[0] + LevelCache.levelMaxes[1] + LevelCache.levelMaxes[2];
    }

    public void sendLevelEvent() {
        Bundle b = new Bundle();
        b.putInt("level", levelIndex);
        b.putString("group_id", "infinity_" + difficulty);

        updateLevelUi();
    }

    /**
     * Moves on after a solve or a next-arrow tap. In state 4 it records solvedCount and loads the
     * next timed level while one remains; after the last one the countdown keeps running until
     * onTimeAttackFinished. In state 2, a level that fits the board is marked solved, reported and
     * may bring an interstitial. The next level then opens only when it exists and is unlocked;
     * otherwise a dialog says why.
     */
    public void onLevelSolved() {
        if (AppController.instance.tileRenderer != null) {
            AppController.instance.tileRenderer.clearCache();
        }
        if (screenState == 4) {
            subMessageText.setText(String.format(getString(R.string.solved), (levelIndex + 1)));

            // Example: finishing the third timed level, index 2, sets solvedCount to 3.
            solvedCount = levelIndex + 1;

            // A new timed level is loaded only while one remains, so levelIndex stops at the last
            // index of timeAttackSet.
            if (levelIndex + 1 < timeAttackSet.getLevelCount()) {
                levelIndex++;
                currentLevel = timeAttackSet.getLevel(levelIndex);
                AppController.instance.tileRenderer.setTheme(SettingsActivity.getBoardSize(AppController.instance.context), AppController.instance.adsRemoved, SettingsActivity.getTheme(AppController.instance.context), currentLevel.width * currentLevel.height);
                updateBoardLayout();

                try {
                    game = new Board(currentLevel);
                } catch (ArrayIndexOutOfBoundsException e) {
                    game = new Board(currentLevel);
                }

                // The panel gets the new Board, so drawing and touch input move to it.
                gamePanel.board = game;
                gamePanel.invalidate();
            }
        } else if (screenState == 2) {
            // Only a level that fits the board is marked solved and reported; the move to the next
            // level below runs either way.
            if (currentLevel.fitsBoard()) {
                levelPack.advance();
                levelPack.save(null);
                if (s().c()) {
                    // The pack's progress index goes to Games.i.a under the leaderboard id for the
                    // current difficulty, when s().c() is true.
                    switch (this.difficulty) {
                        case 0:
                            Games.i.a(s().b(), getString(R.string.leaderboard_easy_), levelPack.state.count);
                            break;
                        case 1:
                            Games.i.a(s().b(), getString(R.string.leaderboard_medium_), levelPack.state.count);
                            break;
                        case 2:
                            Games.i.a(s().b(), getString(R.string.leaderboard_hard_), levelPack.state.count);
                            break;
                    }

                    // Achievement thresholds use the sum of the three stored maxima, and every
                    // threshold reached is passed to Games.g.a again on each solve; for example, a
                    // sum of 1200 covers 100 through 1000.
                    int lv = LevelCache.levelMaxes[0] + LevelCache.levelMaxes[1] + LevelCache.levelMaxes[2];

                    if (lv >= 100)
                        Games.g.a(s().b(), getString(R.string.achievement_100_levels));

                    if (lv >= 200)
                        Games.g.a(s().b(), getString(R.string.achievement_200_levels));

                    if (lv >= 300)
                        Games.g.a(s().b(), getString(R.string.achievement_300_levels));

                    if (lv >= 400)
                        Games.g.a(s().b(), getString(R.string.achievement_400_levels));

                    if (lv >= 500)
                        Games.g.a(s().b(), getString(R.string.achievement_500_levels));

                    if (lv >= 1000)
                        Games.g.a(s().b(), getString(R.string.achievement_1000_levels));

                    if (lv >= 1500)
                        Games.g.a(s().b(), getString(R.string.achievement_1500_levels));

                    if (lv >= 2000)
                        Games.g.a(s().b(), getString(R.string.achievement_2000_levels));

                    if (lv >= 2500)
                        Games.g.a(s().b(), getString(R.string.achievement_2500_levels));

                    if (lv >= 3000)
                        Games.g.a(s().b(), getString(R.string.achievement_3000_levels));

                    if (lv >= 3500)
                        Games.g.a(s().b(), getString(R.string.achievement_3500_levels));

                    if (lv >= 4000)
                        Games.g.a(s().b(), getString(R.string.achievement_4000_levels));

                    if (lv >= 5000)
                        Games.g.a(s().b(), getString(R.string.achievement_5000_levels));

                    if (lv >= 6000)
                        Games.g.a(s().b(), getString(R.string.achievement_6000_levels));
                }

                showInterstitialAd();
            }

            // The new index is taken from the pack's progress, which a next tap on a level not
            // solved first moves on to the next level.
            if (levelIndex + 1 < levelPack.getMaxLevel() && levelPack.isAvailable(levelIndex + 1)) {
                levelPack.setProgress(Math.max(levelPack.state.count, levelIndex + 1));
                levelIndex = levelPack.state.count;
                currentLevel = levelPack.getLevel();

                // With no level loaded, the page for the index is fetched first and the Board is
                // built in the callback; otherwise it is built at once. Both paths clear
                // hintsUsedThisLevel for the new level.
                if (currentLevel == null) {
                    new RemoteProfileLoader(this, this.difficulty, (Math.min(levelPack.state.count, levelPack.getMaxLevel() - 1) / LevelCache.CHUNK_SIZE)) {
                        @Override
                        protected void onPostExecute(Object result) {
                            super.onPostExecute(result);
                            if (result != null) {
                                Object[] chunk = (Object[]) result;
                                short[][] levelData = (short[][]) chunk[0];
                                byte[][] solutionData = (byte[][]) chunk[1];
                                levelPack.setChunk(levelData, solutionData);
                                currentLevel = levelPack.getLevel();

                                AppController.instance.tileRenderer.setTheme(SettingsActivity.getBoardSize(AppController.instance.context), AppController.instance.adsRemoved, SettingsActivity.getTheme(AppController.instance.context), currentLevel.width * currentLevel.height);
                                updateBoardLayout();

                                try {
                                    game = new Board(currentLevel);
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    game = new Board(currentLevel);
                                }

                                gamePanel.board = game;
                                gamePanel.invalidate();
                                hintsUsedThisLevel = 0;
                                updateLevelUi();
                            } else {
                                showErrorWithAction(getString(R.string.network_error), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                            }
                        }
                    }.execute();
                } else {
                    AppController.instance.tileRenderer.setTheme(SettingsActivity.getBoardSize(AppController.instance.context), AppController.instance.adsRemoved, SettingsActivity.getTheme(AppController.instance.context), currentLevel.width * currentLevel.height);
                    updateBoardLayout();

                    try {
                        game = new Board(currentLevel);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        game = new Board(currentLevel);
                    }

                    gamePanel.board = game;
                    gamePanel.invalidate();
                    hintsUsedThisLevel = 0;

                    updateLevelUi();
                }
            } else {
                String title = getString(R.string.level_locked);
                String msg = String.format(getString(R.string.complete_level_first), levelIndex + 1);
                // At the end of the pack, the title and message both become no_more_levels. Before
                // that, the message names the one-based current level to finish; for example,
                // levelIndex 6 gives 7.
                if (levelIndex + 1 >= levelPack.getMaxLevel()) {
                    title = getString(R.string.no_more_levels);
                    msg = title;
                }
                AlertDialog.Builder b = new AlertDialog.Builder(this)
                        .setTitle(title).setMessage(msg);
                b.setIcon(R.mipmap.ic_launcher);
                b.setPositiveButton(getString(R.string.ok), null);
                b.show();
            }
        } else if (screenState == 5) {
            // Never ending: the stored progress is raised past this level and the next one opens.
            DataStore store = DataStore.getInstance();
            store.setProgress(Math.max(store.getProgress(), levelIndex + 1));
            store.save();
            levelIndex++;
            startNeverEndingLevel();
        }
    }

    /**
     * Opens never-ending level levelIndex in state 5 from the levels DataStore keeps; when it
     * keeps none for that index, they are fetched from the game server first, as legend Main does.
     */
    private void startNeverEndingLevel() {
        final DataStore store = DataStore.getInstance();
        if (!store.isInRange(levelIndex)) {
            Map request = new HashMap<>();
            request.put("action", "getNeverEnding");
            request.put("diff", "novice");
            request.put("from", levelIndex);
            new ServerRequestTask(this) {
                @Override
                protected void deliverResult(Map<String, Object> result) {
                    super.deliverResult(result);
                    int[][] levels = result == null ? null : (int[][]) result.get("data");
                    if (levels != null && levels.length > 0) {
                        store.setLevels(levelIndex, levels, (byte[][]) result.get("sol"));
                        startNeverEndingLevel();
                    } else {
                        showError(getString(R.string.network_error));
                    }
                }
            }.execute(request);
            return;
        }
        currentLevel = new Level();
        currentLevel.load(store.getLevelData()[levelIndex - store.getMin()]);
        currentLevel.savedOrder = store.getSolutionAt(levelIndex);
        currentLevel.cellCount = levelIndex;
        AppController.instance.tileRenderer.setTheme(SettingsActivity.getBoardSize(AppController.instance.context), AppController.instance.adsRemoved, SettingsActivity.getTheme(AppController.instance.context), currentLevel.width * currentLevel.height);
        updateBoardLayout();
        screenState = 5;
        updateScreenForState();
        game = new Board(currentLevel);
        hintsUsedThisLevel = 0;
        gamePanel.board = game;
        gamePanel.invalidate();
        updateLevelUi();
    }

    /**
     * Item 1 clears and rebuilds the grid on the same Board, 2 returns to state 1, 3 moves on as
     * onLevelSolved does, and 5 opens settings. The method returns false in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // The grid is reset and rebuilt in place, so the panel needs only a redraw and no
                // new Board.
                game.resetGrid();
                game.rebuildGrid();
                gamePanel.invalidate();
                break;
            case 2:
                screenState = 1;
                updateScreenForState();
                break;
            case 3:
                onLevelSolved();
                break;
            case 5:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case 4:
                startActivityForResult(new Intent(this, DiffActivityNew.class), 1);
                break;
            case 6:
                startActivityForResult(new Intent(this, LevelsUN.class), 2);
                break;
        }
        return false;
    }

    /**
     * Chartboost is told of each start and stop so it follows this activity's lifecycle.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Chartboost.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Chartboost.onStop(this);
    }

    @Override
    public void q() {

    }

    /**
     * Loads the player's three leaderboard scores and raises each LevelCache.levelMaxes entry to a
     * loaded value that is positive and larger. For example, a stored 120 and a loaded 150 give
     * 150, while a loaded 0 leaves 120. The updates arrive in callbacks, so the maxima may change
     * after this returns.
     */
    @Override
    public void r() {
        loadPlayerScore(t(), getString(R.string.leaderboard_easy_), new ScoreCallback() {
            @Override
            public void onScore(long score) {
                if (score > 0) {
                    LevelCache.levelMaxes[0] = Math.max((int) score, LevelCache.levelMaxes[0]);
                }
            }
        });

        loadPlayerScore(t(), getString(R.string.leaderboard_medium_), new ScoreCallback() {
            @Override
            public void onScore(long score) {
                if (score > 0) {
                    LevelCache.levelMaxes[1] = Math.max((int) score, LevelCache.levelMaxes[1]);
                }
            }
        });

        loadPlayerScore(t(), getString(R.string.leaderboard_hard_), new ScoreCallback() {
            @Override
            public void onScore(long score) {
                if (score > 0) {
                    LevelCache.levelMaxes[2] = Math.max((int) score, LevelCache.levelMaxes[2]);
                }
            }
        });
    }

    /**
     * Chartboost gets the back press first and may consume it. In state 2, progress is saved, the
     * level's hint tally cleared and the fade stopped before the activity finishes. In state 4 the
     * timed run goes back to state 1, which stops the countdown, without finishing; any other
     * state finishes.
     */
    @Override
    public void onBackPressed() {
        if (Chartboost.onBackPressed()) {
            return;
        }

        if (screenState == 2) {
            hintsUsedThisLevel = 0;

            saveProgress();
            screenState = 1;
            handler.removeCallbacks(timerUpdater);
            finish();
        } else if (screenState == 4) {
            screenState = 1;
            updateScreenForState();
        } else {
            finish();
        }
    }

    /**
     * Only below API level 5, where the platform does not call onBackPressed, is the first back
     * key press routed to it here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The banner is destroyed before the activity itself is torn down.
     */
    @Override
    public void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        unbindService(billingConnection);
        super.onDestroy();
    }

    /**
     * Pauses the banner, then saves what the state needs: state 2 writes the level and difficulty
     * with saveProgress, and state 3 stops the elapsed timer and stores an unlimited puzzle's board
     * with its time through LevelSave. paused then blocks banner requests, and the pending ad retry
     * and the hint fade are removed; onResume posts the fade again in state 2.
     */
    @Override
    protected void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        if (screenState == 2) {
            saveProgress();
        } else if (screenState == 3) {
            elapsedTimer.stop();
            if (!packLevel) SavedGame.saveGame(LevelSave.toBoard(game), elapsedTimer.elapsed);
        }

        paused = true;
        handler.removeCallbacks(loadAdRunnable);

        super.onPause();

        handler.removeCallbacks(timerUpdater);
    }

    /**
     * Centres the board horizontally: offsetX is half the width left after the renderer's columns
     * of cellSize each. For example, (1080 - 9 * 110) / 2 gives 45. offsetY leaves one stroke
     * width at the top. The bar below the board sits above the banner, or at the bottom once ads
     * are removed and the board takes the banner's room.
     */
    private void updateBoardLayout() {
        gamePanel.offsetX = (AppController.instance.screenWidth - AppController.instance.columns * (AppController.instance.tileRenderer.cellSize)) / 2;
        gamePanel.offsetY = 1.0f * TileRenderer.strokeWidth;
        View bar = findViewById(R.id.level_bar);
        ((FrameLayout.LayoutParams) bar.getLayoutParams()).bottomMargin = (int) ((AppController.instance.adsRemoved ? 0 : 90) * AppController.instance.density);
        bar.requestLayout();
    }

    /**
     * Moves hints earned through AppController into the stored count and then consumes them there;
     * for example, 2 stored and 3 earned become 5. It runs on every resume through
     * resetLevelStart.
     */
    public void collectEarnedHints() {
        int hintCount = getHintCount();

        int toUse = AppController.instance.getRewards();
        setHintCount(hintCount + toUse);
        AppController.instance.decrementRewards(toUse);
    }

    /**
     * Runs from every onResume. It folds in earned hints, refreshes the views, then rebuilds the
     * Board for the current state from currentLevel. In states 2 and 3, when hints were used, the
     * saved order is put back and setStep restores their count; a solved pack level also has its
     * grid rebuilt. It then applies the theme colours, creates the banner once, reads purchases if
     * that is not done and redraws the screen.
     */
    private void resetLevelStart() {
        collectEarnedHints();
        updateScreenForState();

        backgroundView.setVisibility(View.VISIBLE);
        gamePanel = findViewById(R.id.panel);
        // Panel options are read from SettingsActivity on each resume, so changes made there apply
        // on return to this screen.
        gamePanel.dragMode = SettingsActivity.getDragMode(this);
        gamePanel.hideLabel = SettingsActivity.isAlwaysShowRectangle(this);
        boardTheme = AppController.instance.tileRenderer;
        gamePanel.sprites = boardTheme;
        // Settings reach the boards rebuilt below.
        if ((screenState == 2 || screenState == 3) && currentLevel != null) {
            boardTheme.setTheme(SettingsActivity.getBoardSize(this), AppController.instance.adsRemoved, SettingsActivity.getTheme(this), currentLevel.width * currentLevel.height);
            updateBoardLayout();
        }

        if (currentLevel == null) {
            // A chosen level is still being fetched; its callback builds the Board.
        } else if (screenState == 2) {
            try {
                game = new Board(currentLevel);
                if (hintsUsedThisLevel > 0) {
                    if (savedBoardState != null) {
                        // The saved order is used only when its length matches the new Board's;
                        // otherwise the Board keeps its fresh order.
                        if (savedBoardState.length == game.order.length) {
                            game.order = savedBoardState;
                        }
                    }
                    game.setStep(hintsUsedThisLevel);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                game = new Board(currentLevel);
                if (hintsUsedThisLevel > 0) {
                    if (savedBoardState != null) {
                        if (savedBoardState.length == game.order.length) {
                            game.order = savedBoardState;
                        }
                    }
                    game.setStep(hintsUsedThisLevel);
                }
            }

            if (levelPack.isReached(levelIndex)) {
                game.rebuildGrid();
            }

            gamePanel.board = game;

            gamePanel.invalidate();
            updateLevelUi();
        } else if (screenState == 5) {
            updateLevelUi();
        } else if (screenState == 3) {
            // In state 3 the elapsed timer starts again on resume after onPause stopped it, and
            // elapsed still carries the earlier time.
            try {
                game = new Board(currentLevel);
                if (elapsedTimer != null && !currentLevel.solved) {
                    elapsedTimer.start();
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                game = new Board(currentLevel);
            }

            if (hintsUsedThisLevel > 0) {
                if (savedBoardState != null) {
                    if (savedBoardState.length == game.order.length) {
                        game.order = savedBoardState;
                    }
                }
                game.setStep(hintsUsedThisLevel);
            }

            gamePanel.board = game;
            gamePanel.invalidate();
            updateLevelUi();
        } else {
            // Outside the play states no level is active, so the hint tally is dropped.
            hintsUsedThisLevel = 0;
        }

        gamePanel.setKeepScreenOn(true);

        gamePanel.sprites = boardTheme;
        gamePanel.activity = this;

        gamePanel.theme = SettingsActivity.getTheme(this);

        AppController.instance.updateBackground();

        if (SettingsActivity.getTheme(this).startsWith("light")) {
            messageText.setTextColor(0xff000000);
            subMessageText.setTextColor(0xff000000);
            helpCounterText.setTextColor(0xff000000);
            subMessageText.setTextColor(0xbbffffff);
            messageText.setTextColor(0xbbffffff);
        } else {
            messageText.setTextColor(0xffcccccc);
            subMessageText.setTextColor(0xffcccccc);
            helpCounterText.setTextColor(0xffcccccc);
        }

        paused = false;

        // The banner is built only once per activity instance; later resumes reuse it.
        if (bannerAdView == null) {
            AppController.instance.config.load();

            String adUnitId = AppController.instance.config.getBannerAdUnitId();

            AdSize adSize = AdSize.BANNER;

            if (AppController.instance.screenWidth >= 468 * AppController.instance.density) {
                adSize = AdSize.FULL_BANNER;
            }

            if (AppController.instance.screenWidth >= 728 * AppController.instance.density) {
                adSize = AdSize.LEADERBOARD;
            }

            String bannerCode = AppController.instance.config.getBannerMode();

            if (bannerCode.equals("0")) {
                adSize = AdSize.SMART_BANNER;
                adUnitId = AppController.instance.config.getBannerAdUnitId();
            } else if (bannerCode.equals("1") && new Random().nextBoolean()) {
                adSize = AdSize.SMART_BANNER;
                adUnitId = AppController.instance.config.getBannerAdUnitId();
            }

            adSize = AdSize.SMART_BANNER;

            bannerAdView = new AdView(Main.this);
            bannerAdView.setAdUnitId(adUnitId);
            bannerAdView.setAdSize(adSize);

            // The banner is added to the frame with id linearLayout, wrapped to its content and
            // placed at the bottom centre.
            FrameLayout linearLayout = (FrameLayout) findViewById(R.id.linearLayout);
            FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            bannerLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            linearLayout.addView(bannerAdView, bannerLayoutParams);
            // A no-fill error counts as loaded and is not retried; other failures clear adLoaded
            // and post loadAdRunnable again after 20 s.
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adLoaded = true;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    adLoaded = false;
                    if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                        adLoaded = true;
                    }

                    if (!adLoaded) {
                        handler.postDelayed(loadAdRunnable, 1000 * 20);
                    }
                }

                @Override
                public void onAdOpened() {

                }
            });
        }

        // Purchases are read on each resume until one pass with a billing service has completed.
        if (!purchasesLoaded) {
            checkPurchases();
        }

        if (premiumButton != null) {
            if (totalSolvedLevels() >= 40) {
                premiumButton.setVisibility(View.GONE);
            } else {
                premiumButton.setVisibility(View.GONE);
            }
        }

        AppController.instance.updateBackground();

        if (AppController.instance.justLaunched) {
            AppController.instance.justLaunched = false;
        }

        updateScreenForState();
        backgroundView.invalidate();

        onGameReady();
    }

    private void onGameReady() {

    }

    /**
     * Shows a blocking progress dialog and reads owned in-app items on a new thread. Each item
     * whose signature passes SignatureVerifier is parsed. 5_hints is passed to billingService.b
     * with its token and, when that returns 0, the stored hint count is replaced with 10 on the UI
     * thread; pdma sets adsRemoved, and elp and hardest set their unlock flags. The finally block
     * always posts back to close the dialog, refresh the level labels and run loadAdRunnable.
     */
    private void checkPurchases() {
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait));
        progress.setCancelable(false);
        new Thread() {
            @Override
            public void run() {
                try {
                    if (billingService != null) {
                        Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
                        ArrayList<String> purchases = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The purchase data and signature lists are parallel and are read by the
                        // same index.
                        for (int i = 0; i < purchases.size(); ++i) {
                            String purchaseData = purchases.get(i);
                            String signature = signatures.get(i);
                            if (SignatureVerifier.verifyWithDefaultKey(purchaseData, signature)) {
                                try {
                                    JSONObject purchase = new JSONObject(purchaseData);
                                    String product = purchase.getString("productId");
                                    final String purchaseToken = purchase.getString("purchaseToken");
                                    if (product.equals("5_hints")) {
                                        int result = billingService.consumePurchase(3, getPackageName(), purchaseToken);
                                        if (result == 0) {
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setHintCount(10);
                                                }
                                            });
                                        }
                                    } else if (product.equals("pdma")) {
                                        AppController.instance.adsRemoved = true;
                                    }

                                    if (product.equals("elp")) {
                                        AppController.instance.unlockedElp = true;
                                    }

                                    if (product.equals("hardest")) {
                                        AppController.instance.unlockedHardest = true;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // purchasesLoaded is set only after a full pass with a billing service;
                        // when the service is null, purchaseServiceMissing is set instead.
                        purchasesLoaded = true;
                    } else {
                        purchaseServiceMissing = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // UI work is posted through uiHandler because this code runs on the worker
                    // thread, whether the pass succeeded or threw.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                try {
                                    progress.dismiss();
                                } catch (Exception e) {

                                }

                                updateLevelUi();

                                loadAdRunnable.run();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Initialises AppController on first use, rebuilds the board with resetLevelStart, then
     * resumes the banner and Chartboost. The three-minute session timeout comes after
     * resetLevelStart's own call that sets one hour, so three minutes holds until the next state
     * change. In state 2 it restarts the hint-icon fade that onPause removed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(!AppController.instance.initialized) {
            AppController.instance.initialize();
        }

        resetLevelStart();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }

        Chartboost.onResume(this);

        AppController.instance.checkAdvUpdate(1000*60*3);

        if(screenState==2) {
            handler.post(timerUpdater);
        }
    }


    /**
     * Writes the level index and difficulty to the pref4 file; commit writes them synchronously
     * before returning.
     */
    private void saveProgress() {
        SharedPreferences.Editor e = getSharedPreferences("pref4", MODE_PRIVATE).edit();
        e.putInt("level", levelIndex);
        e.putInt("diff", difficulty).commit();
    }

    /**
     * Request codes 1001 and 1002 carry purchase results and, on RESULT_OK, trigger checkPurchases
     * to apply them; code 3 is ignored. Other codes clear fromSavedGame. On RESULT_OK, code 1
     * starts a level, or opens the timed-run dialog when diff is -1, and code 2 opens a saved game
     * or raw level data. Cancelling code 1 returns to state 1. Every result except purchases and 3
     * ends with updateScreenForState, including 5001 from the games screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 || requestCode == 1002) {
            if (data != null) {
                int response = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                StringBuilder b = new StringBuilder();
                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject purchase = new JSONObject(purchaseData);
                        String productId = purchase.getString("productId");
                        b.append(purchase.getString("purchaseToken"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    checkPurchases();
                }
            }
        } else if (requestCode != 3) {
            fromSavedGame = false;
            if (resultCode == RESULT_OK) {
                if (requestCode == 1) {
                    // diff -1 from request 1 selects the timed run instead of a pack level.
                    difficulty = data.getIntExtra("diff", 0);
                    if (difficulty == -1) {
                        updateBoardLayout();
                        showTimeAttackDialog();
                    } else if (difficulty == -3) {
                        levelIndex = Math.max(DataStore.getInstance().getProgress(), 0);
                        startNeverEndingLevel();
                    } else if (!data.getBooleanExtra("inf", false)) {
                        // A level of a legend pack, picked in Levels from DiffActivityNew's first
                        // tab, is played as a returned level.
                        levelIndex = data.getIntExtra("levelIndex", 0);
                        packLevel = true;
                        currentLevel = LevelSave.toLevel(new biz.alrenix.puzzleblock.legend.model.Board(
                                biz.alrenix.puzzleblock.legend.LevelData.forLevel(this, difficulty).getBoard(levelIndex)));
                        hintsUsedThisLevel = 0;
                        elapsedTimer.reset();
                        beginGame();
                    } else {
                        // The chosen page and position are kept in startPage and startPosition
                        // before the level starts.
                        updateBoardLayout();
                        startPosition = data.getIntExtra("pos", 0);
                        startPage = data.getIntExtra("page", 0);
                        selectedDifficulty = difficulty;
                        fromSavedGame = true;
                        levelIndex = data.getIntExtra("levelIndex", 0);
                        if (data.hasExtra("levelIndex")) LevelCache.getInstance(difficulty).setProgress(levelIndex);
                        startLevel();
                    }
                } else if (requestCode == 2) {
                    difficulty = data.getIntExtra("diff", 0);
                    startPosition = data.getIntExtra("pos", 0);
                    startPage = data.getIntExtra("page", 0);
                    SavedGame savedGame = (SavedGame) data.getExtras().getSerializable("gs");
                    packLevel = false;
                    selectedDifficulty = difficulty;
                    fromSavedGame = true;
                    levelIndex = data.getIntExtra("levelIndex", 0);
                    // Without a saved game, the level is loaded from the raw level data with its
                    // solution order, and the hints and time are reset. With one, the saved Board
                    // and its timestamp are taken over.
                    if (savedGame == null) {
                        int rawLevelData[] = data.getExtras().getIntArray("levelData");
                        byte[] rawSolutionData = data.getExtras().getByteArray("sol");
                        currentLevel = new Level();
                        currentLevel.load(rawLevelData);
                        currentLevel.savedOrder = rawSolutionData;
                        hintsUsedThisLevel = 0;
                        elapsedTimer.reset();
                    } else {
                        game = new Board(LevelSave.toLevel(savedGame.board));
                        currentLevel = game.level;
                        elapsedTimer.elapsed = currentLevel.timestamp;
                    }

                    beginGame();
                }
            } else if (requestCode == 1) {
                screenState = 1;
            }
            updateScreenForState();
        }
    }

    /**
     * Builds the Board for currentLevel in state 3. The elapsed timer starts only for an unsolved
     * level; a solved one shows its stored timestamp instead.
     */
    private void beginGame() {
        if (AppController.instance.tileRenderer != null) {
            AppController.instance.tileRenderer.clearCache();
        }

        AppController.instance.tileRenderer.setTheme(SettingsActivity.getBoardSize(AppController.instance.context), AppController.instance.adsRemoved, SettingsActivity.getTheme(AppController.instance.context), currentLevel.width * currentLevel.height);
        updateBoardLayout();

        try {
            game = new Board(currentLevel);
        } catch (ArrayIndexOutOfBoundsException e) {
            game = new Board(currentLevel);
        }

        if (!currentLevel.solved) {
            elapsedTimer.start();
        } else {
            elapsedTimer.elapsed = currentLevel.timestamp;
        }

        screenState = 3;
        updateScreenForState();

        updateLevelUi();

        gamePanel = findViewById(R.id.panel);
        gamePanel.board = game;
    }

    /**
     * Requests timed-run levels for the named difficulty, first setting its time limit and
     * difficultyLevel: novice 4 minutes and 1, normal 5 and 2, expert 6 and 3. Any other name
     * sends nothing. The data array in the result map becomes timeAttackSet and starts the run; a
     * null result shows a network error.
     */
    private void fetchTimeAttackLevels(String diff) {
        reloadInterstitial();

        solvedCount = 0;

        final Map request = new HashMap<>();
        request.put("action", "getTimeAttackLevels");
        ServerRequestTask task = new ServerRequestTask(this) {
            @Override
            protected void onPostExecute(Object result) {
                // onPostExecute passes the result straight to deliverResult, where the level set
                // is built.
                deliverResult((Map) result);
            }

            @Override
            protected void deliverResult(Map<String, Object> result) {
                super.deliverResult(result);
                if (result != null) {
                    int[][] data = (int[][]) result.get("data");
                    // timeAttackLevels keeps the raw array alongside the LevelData built from it.
                    timeAttackSet = new LevelData(data);
                    timeAttackLevels = data;
                    startTimeAttackGame();
                } else {
                    showError(getString(R.string.network_error));
                }
            }
        };
        if (diff.equals("novice")) {
            request.put("diff", "novice");
            timeLimit = 1000 * 60 * 4;
            difficultyLevel = 1;
            task.execute(request);
        } else if (diff.equals("normal")) {
            request.put("diff", "normal");
            timeLimit = 1000 * 60 * 5;
            difficultyLevel = 2;
            task.execute(request);
        } else if (diff.equals("expert")) {
            request.put("diff", "expert");
            timeLimit = 1000 * 60 * 6;
            difficultyLevel = 3;
            task.execute(request);
        }
    }

    /**
     * Sends the same request as fetchTimeAttackLevels, but the difficulty is chosen in a dialog.
     * One task is created per dialog, and the dialog closes after any click, so each dialog sends
     * at most one request.
     */
    private void showTimeAttackDialog() {
        reloadInterstitial();

        final Map request = new HashMap<>();
        request.put("action", "getTimeAttackLevels");
        final ServerRequestTask task = new ServerRequestTask(this) {
            @Override
            protected void onPostExecute(Object result) {

                deliverResult((Map) result);
            }

            @Override
            protected void deliverResult(Map<String, Object> result) {
                super.deliverResult(result);
                if (result != null) {
                    int[][] data = (int[][]) result.get("data");
                    timeAttackSet = new LevelData(data);
                    timeAttackLevels = data;
                    startTimeAttackGame();
                } else {
                    showError(getString(R.string.network_error));
                }
            }
        };
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.play_time_attack);
        dialog.setContentView(R.layout.time_attack_diff);
        final Button novice = (Button) dialog.findViewById(R.id.time_attack_novice_button);
        final Button normal = (Button) dialog.findViewById(R.id.time_attack_normal_button);
        final Button expert = (Button) dialog.findViewById(R.id.time_attack_expert_button);
        solvedCount = 0;
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Limits and levels match fetchTimeAttackLevels: 4, 5 or 6 minutes for
                // difficulties 1 to 3.
                if (v == novice) {
                    request.put("diff", "novice");
                    timeLimit = 1000 * 60 * 4;
                    difficultyLevel = 1;
                    task.execute(request);
                } else if (v == normal) {
                    request.put("diff", "normal");
                    timeLimit = 1000 * 60 * 5;
                    difficultyLevel = 2;
                    task.execute(request);
                } else if (v == expert) {
                    request.put("diff", "expert");
                    timeLimit = 1000 * 60 * 6;
                    difficultyLevel = 3;
                    task.execute(request);
                }
                dialog.dismiss();
            }
        };
        novice.setOnClickListener(l);
        normal.setOnClickListener(l);
        expert.setOnClickListener(l);
        dialog.setCancelable(true);
        // Back cancels the dialog, but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows a message with a close button; any exception while building or showing it is ignored.
     */
    private void showError(String message) {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(message);
            b.setPositiveButton(getString(R.string.close), null);
            b.show();
        } catch (Exception e) {

        }
    }

    /**
     * Like showError, but the dialog cannot be cancelled, so the given listener is the only way
     * out; the callers here pass one that finishes the activity.
     */
    private void showErrorWithAction(String message, DialogInterface.OnClickListener listener) {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(message);
            b.setPositiveButton(getString(R.string.close), listener);
            b.setCancelable(false);
            b.show();
        } catch (Exception e) {

        }
    }

    /**
     * Stores the show time under lsi, which the throttle in showInterstitialIfDue and
     * showInterstitialAd compares against.
     */
    private void recordInterstitialShown() {
        interstitialShown = true;
        long now = System.currentTimeMillis();
        getPreferences(MODE_PRIVATE).edit().putLong("lsi", now).commit();
    }

    /**
     * Stored hint count in this activity's private preferences under jwy, or 0 when it was never
     * set.
     */
    private int getHintCount() {
        return getPreferences(MODE_PRIVATE).getInt("jwy", 0);
    }

    /**
     * Replaces the stored count rather than adding to it; commit writes it before returning.
     */
    private void setHintCount(int count) {
        getPreferences(MODE_PRIVATE).edit().putInt("jwy", count).commit();
    }

    /**
     * Measures from levelPack.state.timestamp, not from the ltha preference. A time of 0
     * gives the full epoch span, far longer than the interval, so the first timed hint is
     * available at once.
     */
    private long msSinceLastHint() {
        long lastHintTime = levelPack.state.timestamp;
        long now = System.currentTimeMillis();
        return now - lastHintTime;
    }

    // Stores the time the last timed hint was taken.
    private void recordHintTime() {
        long now = System.currentTimeMillis();
        getPreferences(MODE_PRIVATE).edit().putLong("ltha", now).commit();
        // The state field is what msSinceLastHint reads; the preference copy is not read
        // anywhere in this class.
        levelPack.state.timestamp = now;
    }

    /**
     * Page and position extras from the last result for request 1 or 2.
     */
    int startPage;
    int startPosition;

    /**
     * Adds the items onOptionsItemSelected handles; reset and next show only while a board is up.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.reset);
        menu.add(0, 2, 0, R.string.menu);
        menu.add(0, 3, 0, R.string.next);
        menu.add(0, 4, 0, R.string.choose_level);
        menu.add(0, 6, 0, R.string.unlimited);
        menu.add(0, 5, 0, R.string.app_name4);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(1).setVisible(screenState != 1);
        // Like the next arrow, Next waits for a level being fetched.
        menu.findItem(3).setVisible(screenState == 2 && currentLevel != null);
        return super.onPrepareOptionsMenu(menu);
    }
}
