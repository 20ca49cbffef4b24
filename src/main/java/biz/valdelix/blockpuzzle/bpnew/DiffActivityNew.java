/*
 * Shows the difficulty picker. When any regular set has a score, it shows a tab host with a list
 * of regular level sets and, once unlocked, a list of endless modes; otherwise it shows a plain
 * layout. onCreate sums the scores from LevelData.scoreOf for ids 0 to 20 and reads nine
 * LevelCache progress slots to decide which tabs to add, and the endless list later reads the same
 * slot fields from this activity. Tapping a row either opens Levels or LevelsInf with extras,
 * hands a result back to the caller and finishes, or starts an in-app purchase through the bound
 * billing service for a paid set that is still locked. Purchase results and restored purchases
 * pass SignatureVerifier before any unlock flag on the shared AppController is set. Lifecycle
 * methods register this screen as a sound user and init or release the controller.
 */
package biz.valdelix.blockpuzzle.bpnew;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import biz.alrenix.puzzleblock.legend.AppController;
import biz.alrenix.puzzleblock.legend.Levels;
import biz.alrenix.puzzleblock.legend.LevelsInf;
import biz.alrenix.puzzleblock.legend.LevelData;
import biz.alrenix.puzzleblock.legend.Pref;
import biz.alrenix.puzzleblock.legend.R;
import biz.valdelix.blockpuzzle.bpnew.SignatureVerifier;
import biz.alrenix.puzzleblock.legend.model.DataStore;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment-based activity so the tab host can hold the two ListFragment subclasses below; both
 * fragments cast getActivity() to this class to reach its fields and methods.
 */
public class DiffActivityNew extends android.support.v4.app.FragmentActivity {

    /**
     * The shared AppController singleton, cached in onCreate; the lifecycle methods fetch it again
     * through getGameState.
     */
    private AppController gameState;
    /**
     * Nine progress slots from LevelCache.getInstance(0..8), filled in onCreate; the endless
     * list's adapter reads these fields directly, so onCreate must run before that adapter is
     * built.
     */
    private LevelCache progressSlot0;
    private LevelCache progressSlot1;
    private LevelCache progressSlot2;
    private LevelCache progressSlot3;
    private LevelCache progressSlot4;
    private LevelCache progressSlot5;
    private LevelCache progressSlot6;
    private LevelCache progressSlot7;
    private LevelCache progressSlot8;

    /**
     * Set only when some regular score is above zero; with the levelsun3 layout it stays null.
     */
    private FragmentTabHost tabHost;

    /**
     * Created in onCreate on the main thread, so runnables posted by the restore thread run on the
     * main thread.
     */
    private Handler handler;

    /**
     * The controller is initialised again here because onStop releases it. This also starts the
     * music when music is on and it is not already playing.
     */
    @Override
    public void onResume(){
        super.onResume();
        AppController.instance.init(getApplicationContext());
        AppController gameState = getGameState();
        if (Pref.isMusicEnabled(this) && !gameState.musicPlayer().isPlaying())
            gameState.musicPlayer().play();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppController gameState = getGameState();
        // Balanced by removeSoundUser in onStop.
        gameState.addSoundUser();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppController gameState = getGameState();
        gameState.removeSoundUser();
        // The controller is released on every stop; onResume calls init again before it is used.
        gameState.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Initialised before the controller's config is read below.
        AppController.instance.init(getApplicationContext());

        gameState = getGameState();

        //init billing
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // An explicit package limits the intent to the store app; binding is asynchronous, so
        // billingService stays null until onServiceConnected runs.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        super.onCreate(savedInstanceState);
        handler = new Handler();
        progressSlot0 = LevelCache.getInstance(0);
        progressSlot1 = LevelCache.getInstance(1);
        progressSlot2 = LevelCache.getInstance(2);
        progressSlot3 = LevelCache.getInstance(3);
        progressSlot4 = LevelCache.getInstance(4);
        progressSlot5 = LevelCache.getInstance(5);
        progressSlot6 = LevelCache.getInstance(6);
        progressSlot7 = LevelCache.getInstance(7);
        progressSlot8 = LevelCache.getInstance(8);

        // Scores for set ids 0 to 20; ids 0 to 11 and 12 to 20 are summed separately because each
        // sum has its own endless-unlock threshold in config.
        int levelsScore0 = LevelData.scoreOf(0);
        int levelsScore1 = LevelData.scoreOf(1);
        int levelsScore2 = LevelData.scoreOf(2);
        int levelsScore3 = LevelData.scoreOf(3);
        int levelsScore4 = LevelData.scoreOf(4);
        int levelsScore5 = LevelData.scoreOf(5);
        int levelsScore6 = LevelData.scoreOf(6);
        int levelsScore7 = LevelData.scoreOf(7);
        int levelsScore8 = LevelData.scoreOf(8);
        int levelsScore9 = LevelData.scoreOf(9);
        int levelsScore10 = LevelData.scoreOf(10);
        int levelsScore11 = LevelData.scoreOf(11);
        int levelsScore12 = LevelData.scoreOf(12);
        int levelsScore13 = LevelData.scoreOf(13);
        int levelsScore14 = LevelData.scoreOf(14);
        int levelsScore15 = LevelData.scoreOf(15);
        int levelsScore16 = LevelData.scoreOf(16);
        int levelsScore17 = LevelData.scoreOf(17);
        int levelsScore18 = LevelData.scoreOf(18);
        int levelsScore19 = LevelData.scoreOf(19);
        int levelsScore20 = LevelData.scoreOf(20);

        int levelsProg = levelsScore0+levelsScore1+levelsScore2+levelsScore3+levelsScore4+levelsScore5+levelsScore6+levelsScore7+levelsScore8+levelsScore9+levelsScore10+levelsScore11;
        int levelsProg2 = levelsScore12+levelsScore13+levelsScore14+levelsScore15+levelsScore16+levelsScore17+levelsScore18+levelsScore19+levelsScore20;

        boolean unlockAll = gameState.config.isUnlockAll();
        int infiniteMinLevel = gameState.config.getInfiniteMinLevel();
        int infiniteMinLevel2 = gameState.config.getInfiniteMinLevel2();

        // All-zero scores pick levelsun3 with no tabs; for example, a score of 40 in set 1 and 0
        // elsewhere gives levelsProg 40, levelsProg2 0 and a sum of 40, so the tabbed layout is
        // built.
        if (levelsProg+levelsProg2 > 0){
            setContentView(R.layout.levelsun2);

            tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
            // realtabcontent is the container the tab host swaps the fragments into.
            tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

            // Inside this branch the sum is already above zero, so the regular tab is added
            // whenever the tabbed layout is shown.
            if ((!AppController.instance.config.isInfiniteEnabled())||(levelsProg+levelsProg2 > 0))
                tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("", getResources().getDrawable(R.drawable.play_reg)),
                        DiffActivityNew.DiffListFragment.class, null);

            // The endless tab needs any one of these: endless mode enabled in config, levelsProg
            // at or above infiniteMinLevel, levelsProg2 at or above infiniteMinLevel2, unlockAll,
            // or progress above zero in any of the nine slots. For example, with infiniteMinLevel
            // at 100, a levelsProg of 120 shows it even when every slot is at zero.
            if (AppController.instance.config.isInfiniteEnabled()||
                    (levelsProg >= infiniteMinLevel || levelsProg2 >= infiniteMinLevel2 ||
                            unlockAll||
                            progressSlot0.getProgress() > 0||
                            progressSlot1.getProgress() > 0||
                            progressSlot2.getProgress() > 0||
                            progressSlot3.getProgress() > 0||
                            progressSlot4.getProgress() > 0||
                            progressSlot5.getProgress() > 0||
                            progressSlot6.getProgress() > 0||
                            progressSlot7.getProgress() > 0||
                            progressSlot8.getProgress() > 0))
            tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("", getResources().getDrawable(R.drawable.play_inf)),
                    DiffActivityNew.EndlessListFragment.class, null);

            // The last tab tag chosen is kept under diff_act_tab; an empty value means none was
            // saved, and the first added tab stays selected.
            String activeTab = PreferenceManager.getDefaultSharedPreferences(this).getString("diff_act_tab", "");
            if (!activeTab.equals(""))
                tabHost.setCurrentTabByTag(activeTab);

            // The listener is registered after the saved tab is restored, so restoring does not
            // write the preference; each later switch stores the new tag with a synchronous
            // commit.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String s) {
                    PreferenceManager.getDefaultSharedPreferences(DiffActivityNew.this)
                            .edit()
                            .putString("diff_act_tab", s)
                            .commit();
                }
            });
        }
        else
            setContentView(R.layout.levelsun3);
    }

    /**
     * Returns the AppController singleton; DiffListFragment reaches it through a cast of
     * getActivity().
     */
    AppController getGameState(){
        return AppController.instance;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the connection bound in onCreate.
        if (billingConnection != null)
            unbindService(billingConnection);
    }

    /**
     * Null until the service connects and again after it disconnects; restorePurchases checks for
     * null before use.
     */
    com.android.vending.billing.IInAppBillingService billingService;
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy used for getPurchases and getBuyIntent.
            billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Reads the items the store reports as owned and sets the matching unlock flags on the
     * AppController, on a worker thread behind a progress dialog that cannot be cancelled.
     */
    private void restorePurchases(){
        final ProgressDialog dialog = ProgressDialog.show(DiffActivityNew.this, getString(R.string.loading), getString(R.string.please_wait));
        dialog.setCancelable(false);

        // Runs off the main thread because getPurchases is a blocking binder call.
        new Thread(){
            public void run(){
                try {
                    if (billingService != null){
                        // API version 3, the in-app item type, and a null continuation token,
                        // which asks for the first page of owned items.
                        Bundle purchases = billingService.getPurchases(
                                3, getPackageName(), "inapp", (String) null);
                        // The two lists are parallel: the signature at index i belongs to the
                        // purchase data at index i.
                        ArrayList<String> purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                        for (int i=0;i<purchaseDataList.size();i++){
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            // Items whose signature does not verify are skipped and set no flag.
                            if (!SignatureVerifier.verifyWithDefaultKey(purchaseData, signature)) continue;
                            String productId;
                            try {
                                // Each known productId sets one flag; an unknown id sets none, and
                                // a JSON error skips only that item.
                                JSONObject o = new JSONObject(purchaseData);
                                productId = o.getString("productId");
                                // getString throws when purchaseToken is absent, so such an item
                                // is skipped before any flag is set.
                                String token = o.getString("purchaseToken");
                                if (productId.equals("inf_e")) {
                                    getGameState().unlockedInfEasy = true;
                                }
                                if (productId.equals("inf_m")) {
                                    getGameState().unlockedInfMedium = true;
                                }
                                if (productId.equals("inf_h")) {
                                    getGameState().unlockedInfHard = true;
                                }
                                if (productId.equals("easy2")) {
                                    getGameState().unlockedEasy2 = true;
                                }
                                if (productId.equals("medium2")) {
                                    getGameState().unlockedMedium2 = true;
                                }
                                if (productId.equals("hard2")) {
                                    getGameState().unlockedHard2 = true;
                                }
                                if (productId.equals("elp")) {
                                    getGameState().unlockedElp = true;
                                }
                                if (productId.equals("elp2")) {
                                    getGameState().unlockedElp2 = true;
                                }
                                if (productId.equals("hardest")) {
                                    getGameState().unlockedHardest = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }catch(Exception e){
                    // Any other exception ends the restore; flags already set stay set.
                    e.printStackTrace();
                }finally{
                    // Posted to the main-thread handler because the dialog belongs to the UI
                    // thread; it runs whether the restore succeeded or failed.
                    handler.post(new Runnable(){
                        public void run(){
                            if (dialog != null){
                                try{
                                    // Errors from dismiss, such as a window that is already gone,
                                    // are swallowed.
                                    dialog.dismiss();
                                }catch(Exception ex){}
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Handles two request codes: 1001 is the store purchase flow started by launchPurchase; any
     * other code, such as 1 from the Levels screens, passes a returned Intent back to this
     * activity's caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001){
            int errorCode = data.getIntExtra("RESPONSE_CODE", 0);

            // Only a successful purchase whose signature verifies goes on; a cancelled flow or a
            // failed check does nothing, and the screen stays open.
            if (resultCode == RESULT_OK){
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                if (!SignatureVerifier.verifyWithDefaultKey(purchaseData, signature))
                    return;

                try {
                    JSONObject o = new JSONObject(purchaseData);
                    String productId = o.getString("productId");
                    // inf_e, inf_m and inf_h return diff 0, 1 or 2 with inf true to the caller and
                    // close this screen.
                    if (productId.equals("inf_e")){
                        getGameState().unlockedInfEasy = true;
                        Intent intent = new Intent(this, Levels.class);
                        intent.putExtra("diff", 0);
                        intent.putExtra("inf", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else if (productId.equals("inf_m")){
                        getGameState().unlockedInfMedium = true;
                        Intent intent = new Intent(this, Levels.class);
                        intent.putExtra("diff", 1);
                        intent.putExtra("inf", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else if (productId.equals("inf_h")){
                        getGameState().unlockedInfHard = true;
                        Intent intent = new Intent(this, Levels.class);
                        intent.putExtra("diff", 2);
                        intent.putExtra("inf", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else if (productId.equals("easy2")){
                        getGameState().unlockedEasy2 = true;
                        Intent intent = new Intent(this, Levels.class);
                        intent.putExtra("diff", 4);
                        startActivityForResult(intent, 1);
                    }
                    else if (productId.equals("medium2")){
                        getGameState().unlockedMedium2 = true;
                        Intent intent = new Intent(this, Levels.class);
                        intent.putExtra("diff", 5);
                        startActivityForResult(intent, 1);
                    }
                    else if (productId.equals("hard2")){
                        getGameState().unlockedHard2 = true;
                        Intent intent = new Intent(this, Levels.class);
                        intent.putExtra("diff", 6);
                        startActivityForResult(intent, 1);
                    }
                    else if (productId.equals("elp")){
                        getGameState().unlockedElp = true;
                        Intent intent = new Intent(this, Levels.class);
                        intent.putExtra("diff", 7);
                        startActivityForResult(intent, 1);
                    }
                    else if (productId.equals("elp2")){
                        getGameState().unlockedElp2 = true;
                        Intent intent = new Intent(this, Levels.class);
                        intent.putExtra("diff", 0);
                        startActivityForResult(intent, 1);
                    }
                    else if (productId.equals("hardest")){
                        getGameState().unlockedHardest = true;
                        Intent intent = new Intent(this, Levels.class);
                        intent.putExtra("diff", 8);
                        startActivityForResult(intent, 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        else{
            // Forwards a Levels result unchanged to this activity's caller and closes; a null
            // Intent keeps this screen open.
            if (data != null){
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Starts a purchase for the given SKU. When the item is already owned, it restores purchases
     * and routes as onActivityResult does. On an answer of 0 it launches the store's buy intent.
     */
    private void launchPurchase(final String inf2SKU){
        try {
            // API version 3 and the in-app item type; the last argument is the developer payload
            // string sent with the request.
            Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), inf2SKU, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            int errorCode = buyIntentBundle.getInt("RESPONSE_CODE");
            // 7: the item is already owned, so restore purchases instead of buying
            if (errorCode == 7){
                restorePurchases();
                // A flag still false for the requested SKU throws a RuntimeException, which the
                // RemoteException handler here does not catch, so no route below runs.
                if (inf2SKU.equals("inf_e") && !getGameState().unlockedInfEasy) throw new RuntimeException();
                else if (inf2SKU.equals("inf_m") && !getGameState().unlockedInfMedium) throw new RuntimeException();
                else if (inf2SKU.equals("inf_h") && !getGameState().unlockedInfHard) throw new RuntimeException();
                else if (inf2SKU.equals("easy2") && !getGameState().unlockedEasy2) throw new RuntimeException();
                else if (inf2SKU.equals("medium2") && !getGameState().unlockedMedium2) throw new RuntimeException();
                else if (inf2SKU.equals("hard2") && !getGameState().unlockedHard2) throw new RuntimeException();
                else if (inf2SKU.equals("elp") && !getGameState().unlockedElp) throw new RuntimeException();
                else if (inf2SKU.equals("elp2") && !getGameState().unlockedElp2) throw new RuntimeException();
                else if (inf2SKU.equals("hardest") && !getGameState().unlockedHardest) throw new RuntimeException();

                // These routes repeat those in onActivityResult for the same SKU.
                if (inf2SKU.equals("inf_e")){
                    Intent intent = new Intent(DiffActivityNew.this, Levels.class);
                    intent.putExtra("diff", 0);
                    intent.putExtra("inf", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else if (inf2SKU.equals("inf_m")){
                    Intent intent = new Intent(DiffActivityNew.this, Levels.class);
                    intent.putExtra("diff", 1);
                    intent.putExtra("inf", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else if (inf2SKU.equals("inf_h")){
                    Intent intent = new Intent(DiffActivityNew.this, Levels.class);
                    intent.putExtra("diff", 2);
                    intent.putExtra("inf", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else if (inf2SKU.equals("easy2")){
                    Intent intent = new Intent(DiffActivityNew.this, Levels.class);
                    intent.putExtra("diff", 4);
                    startActivityForResult(intent, 1);
                }
                else if (inf2SKU.equals("medium2")){
                    Intent intent = new Intent(DiffActivityNew.this, Levels.class);
                    intent.putExtra("diff", 5);
                    startActivityForResult(intent, 1);
                }
                else if (inf2SKU.equals("hard2")){
                    Intent intent = new Intent(DiffActivityNew.this, Levels.class);
                    intent.putExtra("diff", 6);
                    startActivityForResult(intent, 1);
                }
                else if (inf2SKU.equals("elp")){
                    Intent intent = new Intent(DiffActivityNew.this, Levels.class);
                    intent.putExtra("diff", 7);
                    startActivityForResult(intent, 1);
                }
                else if (inf2SKU.equals("elp2")){
                    Intent intent = new Intent(DiffActivityNew.this, Levels.class);
                    intent.putExtra("diff", 0);
                    startActivityForResult(intent, 1);
                }
                else if (inf2SKU.equals("hardest")){
                    Intent intent = new Intent(DiffActivityNew.this, Levels.class);
                    intent.putExtra("diff", 8);
                    startActivityForResult(intent, 1);
                }
            }
            else if (errorCode == 0) {
                // The result of this intent comes back to onActivityResult with request code 1001.
                // Other codes come without a buy intent and are ignored.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                try {
                    // Request code 1001 matches the check in onActivityResult; the empty Intent is
                    // the fill-in intent, and the three zeros are the flags mask, flags values and
                    // extra flags.
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), Integer.valueOf(0),
                            Integer.valueOf(0), Integer.valueOf(0));
                } catch (IntentSender.SendIntentException e) {
                    Log.e("", "" + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (RemoteException e) {
            // A failed remote call is logged and no purchase starts.
            Log.e("", ""+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * One row of the regular list: text, colors as ARGB ints, and the set id passed to Levels as
     * diff.
     */
    private static class LevelItem{
        public String title;
        public String subtitle;
        public int titleColor;
        public int subtitleColor;
        public int diffLevel;
        public LevelItem(String title, String subtitle, int titleColor, int subtitleColor, int diffLevel){
            this.title = title;
            this.subtitle = subtitle;
            this.titleColor = titleColor;
            this.subtitleColor = subtitleColor;
            this.diffLevel = diffLevel;
        }
    }

    /**
     * Lists the regular level sets in an order set by the config list mode, and opens the tapped
     * set or offers to buy it.
     */
    public static class DiffListFragment extends ListFragment{
        /**
         * Shared with the adapter by reference, so a list position picks the same item here and in
         * the adapter.
         */
        private ArrayList<DiffActivityNew.LevelItem> levelItems = new ArrayList<>();

        private static class DiffListAdapter extends BaseAdapter {
            private LayoutInflater inflater;
            private ArrayList<LevelItem> items = new ArrayList<>();
            private AppController gameState;

            /**
             * Caches the three text views of a row so recycled rows skip findViewById.
             */
            static class DiffListViewHolder {
                TextView titleView;
                TextView subtitleView;
                TextView smallView;
            }

            public DiffListAdapter(Context context){
                inflater = LayoutInflater.from(context);
                gameState = AppController.instance;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int i) {
                // Returns the position itself; onListItemClick reads levelItems instead.
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {

                LevelItem item = items.get(i);
                DiffActivityNew.DiffListFragment.DiffListAdapter.DiffListViewHolder holder;

                // Only new rows are inflated and painted black; recycled rows keep their tag and
                // background.
                if (view == null){
                    view = inflater.inflate(R.layout.row, null);
                    holder = new DiffActivityNew.DiffListFragment.DiffListAdapter.DiffListViewHolder();
                    holder.titleView = (TextView)view.findViewById(R.id.TextView01);
                    holder.subtitleView = (TextView)view.findViewById(R.id.TextView02);
                    holder.smallView = (TextView)view.findViewById(R.id.TextViewSmall);
                    view.setBackgroundColor(Color.BLACK);
                    view.setTag(holder);
                }
                else
                    holder = (DiffActivityNew.DiffListFragment.DiffListAdapter.DiffListViewHolder)view.getTag();

                holder.titleView.setText(item.title);
                holder.subtitleView.setText(item.subtitle);
                holder.titleView.setTextColor(item.titleColor);
                holder.subtitleView.setTextColor(item.subtitleColor);

                // The small caption is hidden on every row of this list.
                holder.smallView.setVisibility(View.GONE);

                return view;
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Context context = getContext();
            boolean unlockAll = AppController.instance.config.isUnlockAll();
            // List mode 1 puts the colored sets 12 to 20 first, and any other mode puts them last;
            // both orders hold the same conditional rows.
            int mode = AppController.instance.config.getListMode();
            levelItems = new ArrayList<>();

            int levelsScore0 = LevelData.scoreOf(0);
            int levelsScore1 = LevelData.scoreOf(1);
            int levelsScore2 = LevelData.scoreOf(2);
            int levelsScore3 = LevelData.scoreOf(3);
            int levelsScore4 = LevelData.scoreOf(4);
            int levelsScore5 = LevelData.scoreOf(5);
            int levelsScore6 = LevelData.scoreOf(6);
            int levelsScore7 = LevelData.scoreOf(7);
            int levelsScore8 = LevelData.scoreOf(8);
            int levelsScore9 = LevelData.scoreOf(9);
            int levelsScore10 = LevelData.scoreOf(10);
            int levelsScore11 = LevelData.scoreOf(11);
            int levelsScore12 = LevelData.scoreOf(12);
            int levelsScore13 = LevelData.scoreOf(13);
            int levelsScore14 = LevelData.scoreOf(14);
            int levelsScore15 = LevelData.scoreOf(15);
            int levelsScore16 = LevelData.scoreOf(16);
            int levelsScore17 = LevelData.scoreOf(17);
            int levelsScore18 = LevelData.scoreOf(18);
            int levelsScore19 = LevelData.scoreOf(19);
            int levelsScore20 = LevelData.scoreOf(20);

            if (mode == 1){
                // Subtitles show the current score over a fixed maximum: 150 for ids 12 to 20, 500
                // for ids 1 to 6, and 1000 for ids 0 and 7 to 11.
                levelItems.add(new LevelItem(context.getString(R.string.green)+" 1", LevelData.scoreOf(12)+" / 150", 0xFF11AA11, 0xFF991111, 12));
                levelItems.add(new LevelItem(context.getString(R.string.green)+" 2", LevelData.scoreOf(15)+" / 150", 0xFF11AA11, 0xFF991111, 15));
                levelItems.add(new LevelItem(context.getString(R.string.green)+" 3", LevelData.scoreOf(18)+" / 150", 0xFF11AA11, 0xFF991111, 18));

                levelItems.add(new LevelItem("\u203D "+context.getString(R.string.blue)+" 1", LevelData.scoreOf(13)+" / 150", 0xFF99CCFF, 0xFF991111, 13));
                levelItems.add(new LevelItem("\u203D "+context.getString(R.string.blue)+" 2", LevelData.scoreOf(16)+" / 150", 0xFF99CCFF, 0xFF991111, 16));
                levelItems.add(new LevelItem("\u203D "+context.getString(R.string.blue)+" 3", LevelData.scoreOf(19)+" / 150", 0xFF99CCFF, 0xFF991111, 19));

                levelItems.add(new LevelItem("\u25a3 "+context.getString(R.string.orange)+" 1", LevelData.scoreOf(14)+" / 150", 0xFFFF9900, 0xFF991111, 14));
                levelItems.add(new LevelItem("\u25a3 "+context.getString(R.string.orange)+" 2", LevelData.scoreOf(17)+" / 150", 0xFFFF9900, 0xFF991111, 17));
                levelItems.add(new LevelItem("\u25a3 "+context.getString(R.string.orange)+" 3", LevelData.scoreOf(20)+" / 150", 0xFFFF9900, 0xFF991111, 20));

                levelItems.add(new LevelItem(context.getString(R.string.novice), LevelData.scoreOf(1)+" / 500", 0xFF11AA11, 0xFF991111, 1));
                levelItems.add(new LevelItem(context.getString(R.string.normal), LevelData.scoreOf(2)+" / 500", 0xFF11AA11, 0xFF991111, 2));
                levelItems.add(new LevelItem(context.getString(R.string.expert), LevelData.scoreOf(3)+" / 500", 0xFF11AA11, 0xFF991111, 3));

                levelItems.add(new LevelItem("\u25a3 "+context.getString(R.string.novice), LevelData.scoreOf(9)+" / 1000", 0xFFFF9900, 0xFF991111, 9));
                levelItems.add(new LevelItem("\u25a3 "+context.getString(R.string.normal), LevelData.scoreOf(10)+" / 1000", 0xFFFF9900, 0xFF991111, 10));
                levelItems.add(new LevelItem("\u25a3 "+context.getString(R.string.expert), LevelData.scoreOf(11)+" / 1000", 0xFFFF9900, 0xFF991111, 11));

                // Sets 4, 5, 6, 7 and 0 appear once they have a score above zero or unlockAll is
                // set; set 8 also appears when set 3 has reached 200. For example, a score of 250
                // in set 3 shows the row for set 8 while its own score is still 0.
                if (levelsScore4 > 0 || unlockAll)
                    levelItems.add(new LevelItem(context.getString(R.string.novice)+" 2", LevelData.scoreOf(4)+" / 500", 0xFFBBBBFF, 0xFF991111, 4));
                if (levelsScore5 > 0 || unlockAll)
                    levelItems.add(new LevelItem(context.getString(R.string.normal)+" 2", LevelData.scoreOf(5)+" / 500", 0xFFBBBBFF, 0xFF991111, 5));
                if (levelsScore6 > 0 || unlockAll)
                    levelItems.add(new LevelItem(context.getString(R.string.expert)+" 2", LevelData.scoreOf(6)+" / 500", 0xFFBBBBFF, 0xFF991111, 6));

                if (levelsScore8 > 0 || levelsScore3 >= 200 || unlockAll)
                    levelItems.add(new LevelItem(context.getString(R.string.master), LevelData.scoreOf(8)+" / 1000", 0xFFBBBBFF, 0xFF991111, 8));

                if (levelsScore7 > 0 || unlockAll)
                    levelItems.add(new LevelItem(context.getString(R.string.exceptional), LevelData.scoreOf(7)+" / 1000", 0xFFBBBBFF, 0xFF991111, 7));

                if (levelsScore0 > 0 || unlockAll)
                    levelItems.add(new LevelItem(context.getString(R.string.exceptional)+" 2", LevelData.scoreOf(0)+" / 1000", 0xFFBBBBFF, 0xFF991111, 0));

            }
            else{
                levelItems.add(new LevelItem(context.getString(R.string.novice), LevelData.scoreOf(1)+" / 500", 0xFF11AA11, 0xFF991111, 1));
                levelItems.add(new LevelItem(context.getString(R.string.normal), LevelData.scoreOf(2)+" / 500", 0xFF11AA11, 0xFF991111, 2));
                levelItems.add(new LevelItem(context.getString(R.string.expert), LevelData.scoreOf(3)+" / 500", 0xFF11AA11, 0xFF991111, 3));

                levelItems.add(new LevelItem("\u25a3 "+context.getString(R.string.novice), LevelData.scoreOf(9)+" / 1000", 0xFFFF9900, 0xFF991111, 9));
                levelItems.add(new LevelItem("\u25a3 "+context.getString(R.string.normal), LevelData.scoreOf(10)+" / 1000", 0xFFFF9900, 0xFF991111, 10));
                levelItems.add(new LevelItem("\u25a3 "+context.getString(R.string.expert), LevelData.scoreOf(11)+" / 1000", 0xFFFF9900, 0xFF991111, 11));

                if (levelsScore4 > 0 || unlockAll)
                    levelItems.add(new LevelItem(context.getString(R.string.novice)+" 2", LevelData.scoreOf(4)+" / 500", 0xFFBBBBFF, 0xFF991111, 4));
                if (levelsScore5 > 0 || unlockAll)
                    levelItems.add(new LevelItem(context.getString(R.string.normal)+" 2", LevelData.scoreOf(5)+" / 500", 0xFFBBBBFF, 0xFF991111, 5));
                if (levelsScore6 > 0 || unlockAll)
                    levelItems.add(new LevelItem(context.getString(R.string.expert)+" 2", LevelData.scoreOf(6)+" / 500", 0xFFBBBBFF, 0xFF991111, 6));

                if (levelsScore8 > 0 || levelsScore3 >= 200 || unlockAll)
                    levelItems.add(new LevelItem(context.getString(R.string.master), LevelData.scoreOf(8)+" / 1000", 0xFFBBBBFF, 0xFF991111, 8));

                if (levelsScore7 > 0 || unlockAll)
                    levelItems.add(new LevelItem(context.getString(R.string.exceptional), LevelData.scoreOf(7)+" / 1000", 0xFFBBBBFF, 0xFF991111, 7));

                if (levelsScore0 > 0 || unlockAll)
                    levelItems.add(new LevelItem(context.getString(R.string.exceptional)+" 2", LevelData.scoreOf(0)+" / 1000", 0xFFBBBBFF, 0xFF991111, 0));

                levelItems.add(new LevelItem(context.getString(R.string.green)+" 1", LevelData.scoreOf(12)+" / 150", 0xFF11AA11, 0xFF991111, 12));
                levelItems.add(new LevelItem(context.getString(R.string.green)+" 2", LevelData.scoreOf(15)+" / 150", 0xFF11AA11, 0xFF991111, 15));
                levelItems.add(new LevelItem(context.getString(R.string.green)+" 3", LevelData.scoreOf(18)+" / 150", 0xFF11AA11, 0xFF991111, 18));

                levelItems.add(new LevelItem("\u203D "+context.getString(R.string.blue)+" 1", LevelData.scoreOf(13)+" / 150", 0xFF99CCFF, 0xFF991111, 13));
                levelItems.add(new LevelItem("\u203D "+context.getString(R.string.blue)+" 2", LevelData.scoreOf(16)+" / 150", 0xFF99CCFF, 0xFF991111, 16));
                levelItems.add(new LevelItem("\u203D "+context.getString(R.string.blue)+" 3", LevelData.scoreOf(19)+" / 150", 0xFF99CCFF, 0xFF991111, 19));

                levelItems.add(new LevelItem("\u25a3 "+context.getString(R.string.orange)+" 1", LevelData.scoreOf(14)+" / 150", 0xFFFF9900, 0xFF991111, 14));
                levelItems.add(new LevelItem("\u25a3 "+context.getString(R.string.orange)+" 2", LevelData.scoreOf(17)+" / 150", 0xFFFF9900, 0xFF991111, 17));
                levelItems.add(new LevelItem("\u25a3 "+context.getString(R.string.orange)+" 3", LevelData.scoreOf(20)+" / 150", 0xFFFF9900, 0xFF991111, 20));
            }

            // The adapter's own empty list is replaced by the built list, which the adapter then
            // shares with this fragment.
            DiffListAdapter adapter = new DiffListAdapter(getContext());
            adapter.items = levelItems;
            setListAdapter(adapter);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);
            Intent intent = new Intent(getContext(), Levels.class);
            // diffLevel comes from the same list the adapter shows, so it is the tapped row's id.
            int diffLevel = levelItems.get(position).diffLevel;

            // Paid levels: buy them unless they are unlocked or already played
            if ((diffLevel >= 4 && diffLevel <= 8)
                    ||diffLevel == 0){
                String newSku;
                // Set 0 falls to the default and maps to elp2.
                switch (diffLevel){
                    case 4: newSku = "easy2"; break;
                    case 5: newSku = "medium2"; break;
                    case 6: newSku = "hard2"; break;
                    case 7: newSku = "elp"; break;
                    case 8: newSku = "hardest"; break;
                    default: newSku = "elp2"; break;
                }

                // A purchase starts only when config does not unlock the set and its score is 0 or
                // less. For example, set 5 locked with a score of 0 calls launchPurchase with
                // medium2, while a score of 12 opens it directly.
                int levelsScore = LevelData.scoreOf(diffLevel);
                if (!((DiffActivityNew)getActivity()).getGameState().config.isLevelUnlocked(diffLevel) && levelsScore <= 0)
                    ((DiffActivityNew)getActivity()).launchPurchase(newSku);
                else{
                    intent.putExtra("diff", diffLevel);
                    // Started from the activity, so the result goes to
                    // DiffActivityNew.onActivityResult with request code 1, which forwards it to
                    // the caller.
                    getActivity().startActivityForResult(intent, 1);
                }
            }
            else {
                // Sets 9 to 11 and 14, 17 and 20 get extreme, and 13, 16 and 19 get noHints; the
                // rest, such as 1 or 12, get only diff.
                intent.putExtra("diff", diffLevel);
                if (diffLevel >= 9 && diffLevel <= 11)
                    intent.putExtra("extreme", true);
                if (diffLevel == 14 || diffLevel == 17 || diffLevel == 20)
                    intent.putExtra("extreme", true);
                else if (diffLevel == 13 || diffLevel == 16 || diffLevel == 19)
                    intent.putExtra("noHints", true);

                getActivity().startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Lists the endless modes with their progress and starts the tapped one, either as LevelsInf
     * or by returning the choice to the caller.
     */
    public static class EndlessListFragment extends ListFragment{

        private static class EndlessListViewHolder {
            TextView titleView;
            TextView subtitleView;
            TextView smallView;
        }

        /**
         * An inner class, not static, so it can reach its fragment's activity and read the
         * progress slots.
         */
        private class EndlessListAdapter extends BaseAdapter {
            private LayoutInflater inflater;
            private String[] labels;
            private String[] count;

            public EndlessListAdapter(Context context){
                inflater = LayoutInflater.from(context);

                // The short list has four labels, and the full list below replaces it with
                // thirteen; the row order in both is what onListItemClick's position table
                // expects.
                labels = new String[]{
                        "\u2753"+AppController.instance.context.getString(R.string.novice),
                                "\u2753"+AppController.instance.context.getString(R.string.normal),
                                "\u2753"+ AppController.instance.context.getString(R.string.expert),
                                "\u2753"+ AppController.instance.context.getString(R.string.never_ending),
                };

                // The full list is four groups of three rows that differ by suffix, followed by
                // the never-ending row at index 12.
                if (!AppController.instance.config.isShortList())
                labels = new String[]{
                        AppController.instance.context.getString(R.string.novice),
                        AppController.instance.context.getString(R.string.normal),
                        AppController.instance.context.getString(R.string.expert),
                        AppController.instance.context.getString(R.string.novice)+"\u25A3",
                        AppController.instance.context.getString(R.string.normal)+"\u25A3",
                        AppController.instance.context.getString(R.string.expert)+"\u25A3",
                        AppController.instance.context.getString(R.string.novice)+"\u203D",
                        AppController.instance.context.getString(R.string.normal)+"\u203D",
                        AppController.instance.context.getString(R.string.expert)+"\u203D",
                        AppController.instance.context.getString(R.string.novice)+"\u23F0",
                        AppController.instance.context.getString(R.string.normal)+"\u23F0",
                        AppController.instance.context.getString(R.string.expert)+"\u23F0",
                        AppController.instance.context.getString(R.string.never_ending),
                };

                // Subtitle text by full-list index; index 12 shows DataStore progress clamped at
                // 0, so -1 shows as 0.
                count = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", ""+Math.max(DataStore.getInstance().getProgress(), 0)};
                // Rows 3 to 5 read slots 6 to 8 and rows 6 to 8 read slots 3 to 5, the same swap
                // onListItemClick makes when it maps rows to diff ids.
                count[0] = ((DiffActivityNew) EndlessListFragment.this.getActivity()).progressSlot0.getProgress()+"";
                count[1] = ((DiffActivityNew) EndlessListFragment.this.getActivity()).progressSlot1.getProgress()+"";
                count[2] = ((DiffActivityNew) EndlessListFragment.this.getActivity()).progressSlot2.getProgress()+"";
                count[3] = ((DiffActivityNew) EndlessListFragment.this.getActivity()).progressSlot6.getProgress()+"";
                count[4] = ((DiffActivityNew) EndlessListFragment.this.getActivity()).progressSlot7.getProgress()+"";
                count[5] = ((DiffActivityNew) EndlessListFragment.this.getActivity()).progressSlot8.getProgress()+"";
                count[6] = ((DiffActivityNew) EndlessListFragment.this.getActivity()).progressSlot3.getProgress()+"";
                count[7] = ((DiffActivityNew) EndlessListFragment.this.getActivity()).progressSlot4.getProgress()+"";
                count[8] = ((DiffActivityNew) EndlessListFragment.this.getActivity()).progressSlot5.getProgress()+"";
                // Rows 9 to 11 show the timed-mode scores from AppController.
                count[9] = AppController.instance.getTimedScoreNovice()+"";
                count[10] = AppController.instance.getTimedScoreNormal()+"";
                count[11] = AppController.instance.getTimedScoreExpert()+"";
            }

            @Override
            public int getCount() {
                // The short list has its never-ending row fourth.
                if (labels.length == 4) return DataStore.getInstance().getProgress() > 0 ? 4 : 3;
                // The never-ending row is counted only when DataStore progress is above zero,
                // giving 13 rows; otherwise there are 12.
                return DataStore.getInstance().getProgress() > 0 ? 13 : 12;
            }

            @Override
            public Object getItem(int i) {
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                DiffActivityNew.EndlessListFragment.EndlessListViewHolder holder;

                // Only new rows are inflated; recycled rows reuse the holder in their tag.
                if (view == null){
                    view = inflater.inflate(R.layout.row, null);
                    holder = new DiffActivityNew.EndlessListFragment.EndlessListViewHolder();
                    holder.titleView = (TextView)view.findViewById(R.id.TextView01);
                    holder.subtitleView = (TextView)view.findViewById(R.id.TextView02);
                    holder.smallView = (TextView)view.findViewById(R.id.TextViewSmall);
                    view.setTag(holder);
                }
                else
                    holder = (DiffActivityNew.EndlessListFragment.EndlessListViewHolder) view.getTag();

                holder.titleView.setText(labels[i]);
                // The short list's fourth row is the never-ending row, 12 in the full list.
                if (labels.length == 4 && i == 3) i = 12;
                // Title colors go by group: indexes 0 to 2, 3 to 5, 6 to 8 and 9 to 11 each share
                // one color, and index 12 gets no color here.
                if (i >= 0 && i <= 2)
                holder.titleView.setTextColor(0xFF11AA11);
                if (i >= 3 && i <= 5)
                holder.titleView.setTextColor(0xFFFF9900);
                if (i >= 6 && i <= 8)
                holder.titleView.setTextColor(0xFF99CCFF);
                if (i >= 9 && i <= 11)
                holder.titleView.setTextColor(0xFFEEEE11);
                // Reads count after the remap, so the short list's fourth row shows the index 12
                // value.
                holder.subtitleView.setText(count[i]);
                view.setBackgroundColor(Color.BLACK);

                // The free-hints caption shows on indexes 3 to 6 when config has free hints.
                if (i >= 3 && i <= 6 && AppController.instance.config.hasFreeHints()) {
                    holder.smallView.setVisibility(View.VISIBLE);
                    holder.smallView.setText(R.string.free_hints);
                    holder.smallView.setTextColor(0xFF999999);
                }
                else
                    holder.smallView.setVisibility(View.GONE);

                holder.smallView.setText(R.string.free_hints);
                holder.smallView.setTextColor(0xFF999999);
                holder.subtitleView.setTextColor(0xFFBB3333);

                // Matches getCount, which leaves this row out when progress is 0 or less.
                if (i == 12 && DataStore.getInstance().getProgress() <= 0)
                view.setVisibility(View.GONE);

                return view;
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Built here, after the activity's onCreate has filled the progress slots the adapter
            // reads.
            setListAdapter(new EndlessListAdapter(getContext()));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);

            // Maps the list position to a difficulty id; -3 is the never-ending mode
            if (AppController.instance.config.isShortList() && position == 3) position = 12;
            // Position-to-diff table: rows 3 to 5 become 6 to 8 and rows 6 to 8 become 3 to 5,
            // which mirrors the slot swap in the adapter.
            int diff = new int[]{0, 1, 2, 6, 7, 8, 3, 4, 5, 9, 10, 11, -3}[position];
            Intent intent = new Intent(getContext(), LevelsInf.class);
            // The never-ending choice returns diff -3 to the caller without inf and closes this
            // screen.
            if (diff == -3){
                intent.putExtra("diff", diff);
                getActivity().setResult(RESULT_OK, intent);
                getActivity().finish();
            }
            else {
                intent.putExtra("inf", true);
                intent.putExtra("diff", diff);
                // diff 3 to 5 gets noHints and 6 to 8 gets extreme; other endless modes then open
                // LevelsInf with request code 1.
                if (diff >= 3 && diff <= 5)
                    intent.putExtra("noHints", true);
                if (diff >= 6 && diff <= 8)
                    intent.putExtra("extreme", true);
                // Timed rows are not started here: tadiff is the row's offset from 9, diff is
                // replaced by -1 and inf by false, and the Intent is returned to the caller. For
                // example, row 10 gives tadiff 1 with diff -1.
                if (diff >= 9 && diff <= 11) {
                    intent.putExtra("tadiff", diff - 9);
                    intent.putExtra("diff", -1);
                    intent.putExtra("inf", false);
                    getActivity().setResult(RESULT_OK, intent);
                    getActivity().finish();
                } else
                    getActivity().startActivityForResult(intent, 1);
            }
        }
    }
}
