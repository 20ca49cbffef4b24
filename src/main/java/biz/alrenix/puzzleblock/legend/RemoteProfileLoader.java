package biz.alrenix.puzzleblock.legend;

import android.app.Activity;
import android.os.AsyncTask;

import biz.valdelix.blockpuzzle.bpnew.ServerRequestTask;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches one LevelCache chunk of level pages from the game server ({action:"getLP", diff, pack:
 * chunk}, posted as ServerRequestTask does). The result is Object[]{short[][], byte[][]} taken
 * from the answer's "data", or null on any failure.
 */
public class RemoteProfileLoader extends AsyncTask<Object, Void, Object> {
    private final Map<String, Object> request = new HashMap<>();
    private final Poster poster;

    /** Gives this task ServerRequestTask's request over HTTP. */
    private static class Poster extends ServerRequestTask {
        Poster(Activity activity) {
            super(activity);
        }

        Map<String, Object> post(Map<String, Object> request) {
            return sendRequest(request);
        }
    }

    public RemoteProfileLoader(Activity activity, int diff, int chunk) {
        poster = new Poster(activity);
        request.put("action", "getLP");
        request.put("diff", diff);
        request.put("pack", chunk);
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            Serializable[] data = (Serializable[]) poster.post(request).get("data");
            return new Object[]{(short[][]) data[0], (byte[][]) data[1]};
        } catch (Exception e) {
            return null;
        }
    }
}
