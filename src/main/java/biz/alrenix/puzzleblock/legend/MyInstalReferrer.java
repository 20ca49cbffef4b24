/*
 * Install-referrer broadcast receiver that URL-decodes the "referrer" extra and stores its id
 * query parameter under "id1" in the "app_adv" preferences. It then always passes the same intent
 * to the AppBrain ReferrerReceiver, even when decoding fails.
 */
package biz.alrenix.puzzleblock.legend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.appbrain.ReferrerReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;


public class MyInstalReferrer extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("VVVVVV","VVVVVV Inside referrer " + System.currentTimeMillis());
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			try {
				decodeReferrer(referrer, context);
			} catch (Exception e) {
			}
		}
		new ReferrerReceiver().onReceive(context, intent);
	}

	private void decodeReferrer(String referrer, Context context) throws UnsupportedEncodingException {
		referrer = URLDecoder.decode(referrer, "UTF-8");
		if(referrer == null || referrer.equals("")){
			return;
		}
		// The "?" prefix lets Uri parse the decoded string as a query, so for example "id=42&x=1"
		// yields the id "42".
		Uri referrerUri = Uri.parse("?" + referrer);
		String id = referrerUri.getQueryParameter("id");
		// Kept for AppController, which sends it with the next config request.
		if (id != null) {
			context.getSharedPreferences("app_adv", Context.MODE_PRIVATE).edit().putString("id1", id).commit();
		}
	}
}
