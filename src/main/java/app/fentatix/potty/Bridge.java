package app.fentatix.potty;

import android.content.Context;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import app.fentatix.shared.PlayCopy;
import app.fentatix.shared.Push;

/** What the page calls as window.Potty; each method hands on to the class that does the job. */
public final class Bridge {

    // no call needs the activity, and the WebView may hold this past it: the application context
    private final Context c;

    Bridge(Context c) {
        this.c = c.getApplicationContext();
    }

    /** "" when the list is saved, else why it was refused, for the page to show. */
    @JavascriptInterface
    public String saveReminders(String json) {
        try {
            Reminders.save(c, json);
            return "";
        } catch (IllegalArgumentException refused) {
            return refused.getMessage();
        }
    }

    @JavascriptInterface
    public boolean exact() {
        return Reminders.exact(c);
    }

    @JavascriptInterface
    public boolean fullScreen() {
        return Reminders.fullScreen(c);
    }

    /** The data key in Base64, "" when there is none. */
    @JavascriptInterface
    public String key() {
        final byte[] k = Vault.key(c);
        return k == null ? "" : Base64.encodeToString(k, Base64.NO_WRAP);
    }

    /** "" or null forgets the key. */
    @JavascriptInterface
    public void setKey(String b64) {
        Vault.setKey(c, b64 == null || b64.isEmpty() ? null : Base64.decode(b64, Base64.NO_WRAP));
    }

    @JavascriptInterface
    public boolean play() {
        return PlayCopy.is(c);
    }

    @JavascriptInterface
    public String pushToken() {
        return Push.token(c);
    }
}
