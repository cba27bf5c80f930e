package app.fentatix.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;

// pick up this device's push token and save it
public final class Push {

    private static final String TAG = "Push";
    private static final String PREFS = "push";
    private static final String TOKEN = "token";

    // the page to nudge once the token is in (see tell); empty before the first page is up
    private static volatile WeakReference<WebView> page = new WeakReference<>(null);

    private Push() {
    }

    // start() remembers the page so a fresh token can find it later
    public static void start(WebView webView) {
        // weak, so this static field never keeps a closed page alive; a later start() replaces the
        // page.
        page = new WeakReference<>(webView);
        // the listener fires later, so it holds the application context, not the page's.
        Context ctx = webView.getContext().getApplicationContext();
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    save(ctx, task.getResult());
                } else {
                    Log.w(TAG, "no push token this time: " + task.getException());
                }
            });
        } catch (RuntimeException broken) {
            // push stays off, everything else runs
            Log.w(TAG, "push is off: " + broken);
        }
    }

    // the last saved push token, empty until the first token lands
    public static String token(Context ctx) {
        // empty, not null, means no token yet.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, "");
    }

    // save a token when it is new, then nudge the page
    public static void save(Context ctx, String token) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // an unchanged token skips the write but still tells the page, so every start()
        // re-announces pushReady.
        if (!token.equals(prefs.getString(TOKEN, ""))) {
            // commit(), not apply(): the result of the write is checked
            if (!prefs.edit().putString(TOKEN, token).commit()) {
                throw new IllegalStateException("could not save the push token");
            }
        }
        tell("pushReady");
    }

    // nudge the page by calling window.<event>() when the page defines it
    public static void tell(String event) {
        // event goes into the script as-is, so it must be a plain JavaScript name such as
        // pushReady.
        WebView webView = page.get();
        Log.i(TAG, event + (webView == null ? ": no page to tell" : ": telling the page"));
        if (webView == null) return; // no page to nudge yet

        // evaluateJavascript touches the view: run it on its own (main) thread
        new Handler(Looper.getMainLooper()).post(() ->
            webView.evaluateJavascript(
                "window." + event + " && " + event + "()", null));
    }
}
