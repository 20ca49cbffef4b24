/*
 * Lists the difficulty modes with their scores and sends a chosen row either to the Levels screen
 * or straight back to the caller. onCreate fills the static title and score arrays that the
 * adapter reads by row position. Those arrays and the row-to-difficulty table in onListItemClick
 * must stay in the same order. A row with a numbered difficulty starts Levels for a result, and
 * whatever Levels returns is passed on as this activity's result. The activity also binds the Play
 * Store billing service and, on request code 1001, checks the signed purchase data before opening
 * the bought difficulty.
 */
package biz.alrenix.puzzleblock.legend;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import biz.alrenix.puzzleblock.legend.model.DataStore;
import biz.valdelix.blockpuzzle.bpnew.SignatureVerifier;

public class DiffActivity extends ListActivity {
	/**
	 * Static so that the nested static adapter can read them. They are rebuilt on each onCreate
	 * and indexed by list position 0..11.
	 */
	private static String[] levelTitles;
	private static String[] levelScores;
	private Handler handler;

	IInAppBillingService billingService;

	/**
	 * billingService is null until the connection callback arrives, and it becomes null again
	 * after a disconnect.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppController.instance.init(getApplicationContext());

		handler = new Handler();
		
		levelTitles = new String[] { getString(R.string.novice),
				getString(R.string.normal), getString(R.string.expert),
				getString(R.string.never_ending), getString(R.string.novice) + " 2",
				getString(R.string.normal) + " 2", getString(R.string.expert) + " 2",
				getString(R.string.exceptional),
				getString(R.string.insane),
				getString(R.string.master), getString(R.string.play_time_attack),
				getString(R.string.app_name) + " \u221E"};
		// The fourth entry shows stored progress for the never-ending mode, floored at 0 so a
		// negative stored value displays as 0. The last two rows show no score.
		levelScores = new String[] {
				LevelData.scoreOf(1) + " / 500",
				LevelData.scoreOf(2) + " / 500",
				LevelData.scoreOf(3) + " / 500",
				"" + Math.max(DataStore.getInstance().getProgress(), 0),
				LevelData.scoreOf(4) + " / 500",
				LevelData.scoreOf(5) + " / 500",
				LevelData.scoreOf(6) + " / 500",
				LevelData.scoreOf(7) + " / 1000", 
				LevelData.scoreOf(0) + " / 1000",
				LevelData.scoreOf(8) + " / 1000", "", ""};
		setListAdapter(new DiffAdapter(this));

		// Binding is asynchronous. setPackage limits the implicit intent to the Play Store
		// package.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent intent = new Intent(this, Levels.class);
		// Maps list position to difficulty code; e.g. position 8 gives 0 and position 3 gives -3.
		int diffIndex = new int[] { 1, 2, 3, -3,
		                            4, 5, 6,
		                            7, 0, 8, -1, -2 }[position];

		// The negative codes do not open a level list. The code goes back to the caller as the
		// result, and this screen closes.
		if (diffIndex == -1 || diffIndex == -2 || diffIndex == -3) {
			intent.putExtra("diff", diffIndex);
			setResult(RESULT_OK, intent);
			finish();
		}
		else {
			intent.putExtra("diff", diffIndex);
			// Request code 1 routes Levels' answer to the else branch of onActivityResult, which
			// forwards it.
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1001 is the purchase flow. Every other request code falls to the forwarding
		// branch.
		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

			if (resultCode == RESULT_OK) {
				String purchaseDataJson = data.getStringExtra("INAPP_PURCHASE_DATA");
				String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				// Only purchase data whose signature verifies goes on to unlock a difficulty and
				// open it.
				boolean isValidSignature = SignatureVerifier.verifyWithDefaultKey(purchaseDataJson, signature);

				if (isValidSignature) {
					// Defaults to difficulty 7. If the JSON fails to parse, neither unlock flag
					// changes, but difficulty 7 still opens.
					int diffIndex = 7;
					try {
						JSONObject purchaseData = new JSONObject(purchaseDataJson);
						String sku = purchaseData.getString("productId");

						// The product id "hardest" sets unlockedHardest and opens difficulty 8.
						// Any other id sets unlockedElp and opens 7.
						if (sku.equals("hardest")) {
							diffIndex = 8;
							AppController.instance.unlockedHardest = true;
						}
						else {
							AppController.instance.unlockedElp = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Intent intent = new Intent(this, Levels.class);
					intent.putExtra("diff", diffIndex);
					startActivityForResult(intent, 1);
				}
			}
		}
		else {
			// A null result, as when Levels is left with the back key, keeps this list open.
			if (data != null) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the binding made in onCreate.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}
	}


	/**
	 * Reuses row views through a ViewHolder stored in each row's tag.
	 */
	private static class DiffAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public DiffAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override public int getCount() {
			// With 11 rows, the last entry of each array (position 11) is never shown.
			if (AppController.instance.config.hasExtraLevels()) {
				return 12;
			}
			return 11;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;

			if (view == null) {
				view = inflater.inflate(R.layout.row, null);

				holder = new ViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.TextView01);
				holder.scoreView = (TextView) view.findViewById(R.id.TextView02);
				holder.hintView = (TextView) view.findViewById(R.id.TextViewSmall);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}

			holder.titleView.setText(levelTitles[position]);
			// Positions 10 and 11 are the rows with the codes -1 and -2.
			if (position == 10 || position == 11) {
				holder.titleView.setTextColor(0xFFFF9900);
				holder.scoreView.setTextColor(0xFFFF9900);
			}
			else if (position >= 4 && position <= 6) {
				holder.titleView.setTextColor(0xFF3333CC);
			}
			else {
				holder.titleView.setTextColor(0xFF11AA11);
			}
			holder.scoreView.setText(levelScores[position]);

			// Set on every call so that a recycled row gets the same black background.
			view.setBackgroundColor(0xFF000000);

			// Rows 3 to 6 show the free hints note only when the config enables it.
			if(position >= 3 && position <= 6 && AppController.instance.config.hasFreeHints())
			{
				holder.hintView.setText(R.string.free_hints);
				holder.hintView.setTextColor(0xFF999999);
				// A recycled row hidden below is shown again when reused for a row in 3..6.
				holder.hintView.setVisibility(View.VISIBLE);
			}else{
				// GONE removes the note from the layout, so the row holds only title and score.
				holder.hintView.setVisibility(View.GONE);
			}
			holder.hintView.setText(R.string.free_hints);
			holder.hintView.setTextColor(0xFF999999);
			// Applied last, so every score text ends up in this red whichever branch ran above.
			holder.scoreView.setTextColor(0xFF991111);
			return view;
		}

		/**
		 * Holds the three text views found once per inflated row, so reuse skips findViewById.
		 */
		static class ViewHolder {
			TextView titleView;
			TextView scoreView;
			TextView hintView;
		}
	}
}
