// Stand-in for the Firebase client. The real client only talks to Firebase's own servers, so this
// one reads the whole database tree from a local JSON file, named by the system property
// "firebase.database.file" (default "stubs/data/firebase.json", relative to the working
// directory), and walks the URL's path to its node. addListenerForSingleValueEvent answers on the
// main thread: onDataChange with that node, or onCancelled when the file can't be read or parsed.
// Written from this app's callers only. This is not the real client.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class Firebase {

    private static final String TAG = "Firebase";
    private static final String FILE_PROPERTY = "firebase.database.file";
    private static final String DEFAULT_FILE = "stubs/data/firebase.json";

    private final String url;

    public Firebase(String url) {
        this.url = url;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object node;
                try {
                    node = readNode();
                } catch (IOException | JSONException | URISyntaxException e) {
                    Log.w(TAG, "Could not read " + url, e);
                    listener.onCancelled(new FirebaseError());
                    return;
                }
                listener.onDataChange(new DataSnapshot(node));
            }
        });
    }

    /** The node at the URL's path, or null when a key along the path is missing. */
    private Object readNode() throws IOException, JSONException, URISyntaxException {
        String fileName = System.getProperty(FILE_PROPERTY, DEFAULT_FILE);
        JSONTokener tokener = new JSONTokener(readFile(fileName));
        Object node = tokener.nextValue();
        // The tree must be one JSON object with nothing after it; the tokener alone would also
        // take a bare word or ignore trailing text.
        if (!(node instanceof JSONObject)) {
            throw new JSONException("The database file does not hold a JSON object");
        }
        if (tokener.nextClean() != '\0') {
            throw new JSONException("Unexpected text after the JSON object");
        }
        String path = new URI(url).getPath();
        if (path == null) {
            return node;
        }
        for (String key : path.split("/")) {
            if (key.length() == 0) {
                continue;
            }
            if (!(node instanceof JSONObject)) {
                return null;
            }
            node = ((JSONObject) node).opt(key);
        }
        return node;
    }

    private static String readFile(String fileName) throws IOException {
        InputStream in = new FileInputStream(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
