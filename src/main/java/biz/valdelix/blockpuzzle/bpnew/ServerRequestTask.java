/*
 * Sends one request to the game server on a background thread while a cancelable progress dialog
 * covers the activity. The first map passed to execute is Java-serialized as the request body, and
 * the reply is read back as a serialized map. Any failure yields null. The dialog is shown in
 * onPreExecute and dismissed either in deliverResult, which onPostExecute calls, or in
 * onCancelled.
 */
package biz.valdelix.blockpuzzle.bpnew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import biz.alrenix.puzzleblock.legend.AppController;
import biz.alrenix.puzzleblock.legend.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

public class ServerRequestTask extends AsyncTask<Map<String, Object>, Void, Object> {
    /**
     * Stays null until onPreExecute creates it, hence the null checks before each dismiss.
     */
    private ProgressDialog progressDialog = null;

    private Activity activity;

    public ServerRequestTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.loading),
                activity.getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Only the back key can cancel, since outside touches are ignored; it closes the activity
        // and then cancels the task, so AsyncTask calls onCancelled instead of onPostExecute.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
                cancel(true);
            }
        });
    }

    @Override
    protected void onPostExecute(Object result) {
        // Null means the request failed; it is passed on unchanged.
        deliverResult((Map<String, Object>) result);
    }

    /**
     * Subclasses can override this to use the reply; this version only dismisses the dialog and
     * ignores any error from dismissing it.
     */
    protected void deliverResult(Map<String, Object> result) {
        super.onPostExecute(result);

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected Map<String, Object> doInBackground(Map<String, Object>... params) {
        return sendRequest(params);
    }

    /**
     * Only params[0] is sent, so at least one map must be given.
     */
    protected Map<String, Object> sendRequest(Map<String, Object>... params) {
        InputStream is = null;
        OutputStream os = null;
        ObjectOutputStream objectOutputStream = null;
        ObjectInputStream objectInputStream = null;
        HttpURLConnection conn = null;

        try {
            // The endpoint comes from the system property puzzle.game.url, with a built-in address
            // as fallback.
            conn = (HttpURLConnection) new URL(System.getProperty("puzzle.game.url", "https://puzzle-backend.example/app/"))
                    .openConnection();

            // Enabling output gives the request a body, which HttpURLConnection sends as a POST.
            conn.setDoOutput(true);
            os = conn.getOutputStream();
            objectOutputStream = new ObjectOutputStream(os);
            objectOutputStream.writeObject(params[0]);
            objectOutputStream.flush();
            // Reading the response code completes the exchange after the serialized map has been
            // flushed.
            int responseCode = conn.getResponseCode();
            Log.d("PROFILE", "response code " + responseCode + " " + conn.getResponseMessage());
            is = conn.getInputStream();
            // A reply is a HashMap of int[], int[][], byte[], byte[][] and, for getLP, a Serializable[]
            // of short[][] and byte[][]; no other class is read from it.
            objectInputStream = AppController.openConfigStream(is, Arrays.asList("java.util.HashMap", "java.io.Serializable"));

            // A status other than 200 returns null without reading the body.
            if (responseCode != 200) {
                return null;
            }

            return (Map<String, Object>) objectInputStream.readObject();
        } catch (IOException e) {
            Log.e("LL", "", e);
            return null;
        } catch (ClassNotFoundException e) {
            Log.e("LL", "", e);
            return null;
        } finally {
            // Each close runs on its own and its errors are ignored, so one failure does not stop
            // the rest.
            if (conn != null) {
                conn.disconnect();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (Exception e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

}
