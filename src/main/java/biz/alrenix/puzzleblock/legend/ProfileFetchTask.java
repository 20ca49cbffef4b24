/*
 * Sends one request map to a profile server in the background and reads back a map reply while a
 * cancelable progress dialog is shown. onPreExecute opens the dialog on the UI thread, and
 * doInBackground hands its arguments to fetchProfile. onPostExecute or onCancelled then dismisses
 * the dialog. Cancelling the dialog cancels the task with interruption, and AsyncTask then calls
 * onCancelled instead of onPostExecute. fetchProfile writes the first argument with Java
 * serialization and returns the decoded reply, or null on any error or any status other than 200.
 */
package biz.alrenix.puzzleblock.legend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

public class ProfileFetchTask extends AsyncTask<Map<String, Object>, String, Object> {
    private Activity activity;
    private ProgressDialog progressDialog = null;

    public ProfileFetchTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Back-press cancels the dialog, but a touch outside it does not.
     */
    protected void onPreExecute() {
        super.onPreExecute();

        this.progressDialog = ProgressDialog.show(this.activity, this.activity.getString(R.string.loading), this.activity.getString(R.string.please_wait));
        this.progressDialog.setCancelable(true);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Interrupts the background thread, so the result path is skipped and only
                // onCancelled dismisses the dialog.
                ProfileFetchTask.this.cancel(true);
            }
        });
    }

    protected Map<String, Object> doInBackground(Map<String, Object>... params) {
        return fetchProfile(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Map<String, Object>) result);
    }

    /**
     * Receives null whenever fetchProfile failed; a failed dismiss, for example after the activity
     * is gone, is swallowed.
     */
    protected void handleResult(Map<String, Object> map) {
        super.onPostExecute(map);

        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception localException) {
            }
        }
    }

    protected void onCancelled() {
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception localException) {
            }
        }
    }

    /**
     * Only params[0] is sent. Calling with no argument throws ArrayIndexOutOfBoundsException,
     * which is not caught here.
     */
    protected Map<String, Object> fetchProfile(Map<String, Object>... params) {
        HttpURLConnection connection = null;
        OutputStream out = null;
        ObjectOutputStream requestStream = null;
        InputStream inputStream = null;
        ObjectInputStream responseStream = null;

        try {
            // The endpoint comes from the system property puzzle.profile.url, with a built-in
            // default.
            connection = (HttpURLConnection) new URL(System.getProperty("puzzle.profile.url", "https://profile.example/app/")).openConnection();
            // A request body makes HttpURLConnection send a POST.
            connection.setDoOutput(true);

            out = connection.getOutputStream();

            requestStream = new ObjectOutputStream(out);

            requestStream.writeObject(params[0]);
            requestStream.flush();

            // Reading the status code completes the request before the reply is read.
            int responseCode = connection.getResponseCode();
            Log.d("PROFILE", "response code " + responseCode + " " + connection.getResponseMessage());

            // For status 400 and above, getInputStream throws an IOException, so those replies end
            // in the catch below and return null.
            inputStream = connection.getInputStream();

            // A reply is a HashMap of the Integer "result" and the "score" Object[][] of String[],
            // Long[] and byte[][]; no other class is read from it.
            responseStream = AppController.openConfigStream(inputStream, Arrays.asList("java.util.HashMap",
                    "java.lang.Integer", "java.lang.Long", "java.lang.Number", "java.lang.String", "java.lang.Object"));

            if (responseCode != 200) {
                return null;
            }

            // The caller gets a map only when the status is 200 and the reply decodes using the
            // listed classes.
            return (Map) responseStream.readObject();

        } catch (IOException e) {
            Log.e("LL", "", e);
        } catch (ClassNotFoundException e) {
            Log.e("LL", "", e);
        } finally {
            // Each resource is closed in its own try, so one failing close does not skip the
            // others.
            if (connection != null) {
                connection.disconnect();
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Exception localException) {
                    // Ignored
                }
            }

            if (requestStream != null) {
                try {
                    requestStream.close();
                } catch (Exception localException) {
                    // Ignored
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception localException) {
                    // Ignored
                }
            }

            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (Exception localException) {
                    // Ignored
                }
            }
        }
        return null;
    }
}
