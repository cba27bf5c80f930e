package app.fentatix.potty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.Security;

import app.fentatix.shared.PageChrome;
import app.fentatix.shared.Push;

/** The app as the launcher starts it: the page, its dialogs and each bridge call. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context c = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> app;
    private WebView web;
    private Bridge potty;

    @Before
    public void start() {
        // the host's part: a phone has the Android Keystore
        Security.addProvider(new keystore.AndroidKeyStore());
        app = Robolectric.buildActivity(MainActivity.class).setup();
        web = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        potty = (Bridge) shadowOf(web).getJavascriptInterface("Potty");
    }

    /** A new process: Vault reads the key again. */
    private static void restart() throws Exception {
        final Field read = Vault.class.getDeclaredField("read");
        read.setAccessible(true);
        read.setBoolean(null, false);
    }

    @Test
    public void theLauncherShowsThePageAndHandsItThePushToken() {
        assertTrue(shadowOf(web).getWebChromeClient() instanceof PageChrome);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(Reminders.appVisible);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Push.token(c).isEmpty());
        assertEquals(Push.token(c), potty.pushToken());
        assertEquals("window.pushReady && pushReady()", shadowOf(web).getLastEvaluatedJavascript());

        app.pause();
        assertFalse(Reminders.appVisible);
    }

    @Test
    public void aListWithNoTimeIsRefusedWithItsMessage() {
        assertEquals("", potty.saveReminders("[{\"when\":1900000000000,\"title\":\"Try\",\"kid\":\"Ann\"}]"));
        assertTrue(potty.saveReminders("[{\"when\":null,\"title\":\"Try\",\"kid\":\"Ann\"}]").startsWith("reminder 0 has no time"));
        assertTrue(c.getSharedPreferences("reminders", 0).getString("list", "").contains("1900000000000"));
    }

    @Test
    public void thePageIsToldWhatIsAllowed() {
        assertEquals(Reminders.exact(c), potty.exact());
        assertEquals(Reminders.fullScreen(c), potty.fullScreen());
    }

    @Test
    public void onlyACopyInstalledByThePlayStoreIsPlays() {
        shadowOf(c.getPackageManager()).setInstallSourceInfo(c.getPackageName(), null, null);
        assertFalse(potty.play());
        shadowOf(c.getPackageManager()).setInstallSourceInfo(c.getPackageName(), "com.android.vending", "com.android.vending");
        assertTrue(potty.play());
    }

    @Test
    public void theDataKeyIsSealedReadBackAndForgotten() throws Exception {
        final byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) key[i] = (byte) (i * 7);
        potty.setKey(Base64.encodeToString(key, Base64.NO_WRAP));
        assertEquals(80, c.getSharedPreferences("vault", 0).getString("key", "").length());
        restart();
        assertArrayEquals(key, Base64.decode(potty.key(), Base64.NO_WRAP));

        potty.setKey("");
        assertEquals("", potty.key());
        assertFalse(c.getSharedPreferences("vault", 0).contains("key"));
        assertFalse(keystore().containsAlias("tot-potty-vault"));
        try {
            potty.setKey(Base64.encodeToString(new byte[31], Base64.NO_WRAP));
            fail("kept a 31-byte key");
        } catch (IllegalArgumentException refused) {
            assertFalse(c.getSharedPreferences("vault", 0).contains("key"));
        }
    }

    @Test
    public void aKeySealedOnAnotherPhoneReadsAsNone() throws Exception {
        potty.setKey(Base64.encodeToString(new byte[32], Base64.NO_WRAP));
        keystore().deleteEntry("tot-potty-vault");
        restart();
        assertEquals("", potty.key());
    }

    private static KeyStore keystore() throws Exception {
        final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    private static final class Answer implements JsResult.ResultReceiver {
        boolean confirmed;

        @Override
        public void onJsResultComplete(JsResult result) {
            confirmed = result.getResult();
        }
    }

    /** Ends the dialog shown last with OK, or dismisses it, as a person would. */
    private static void answer(boolean ok) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (ok) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertAnswersOkWhetherClickedOrDismissed() {
        final WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        final Answer clicked = new Answer();
        chrome.onJsAlert(web, "", "Saved", new JsResult(clicked));
        answer(true);
        assertTrue(clicked.confirmed);

        final Answer dismissed = new Answer();
        chrome.onJsAlert(web, "", "Saved", new JsResult(dismissed));
        answer(false);
        assertTrue(dismissed.confirmed);
    }

    @Test
    public void aDismissedConfirmCancelsAndAPromptAnswersWhatWasTyped() {
        final WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        final JsResult confirm = new JsResult(new Answer());
        chrome.onJsConfirm(web, "", "Forget the data key?", confirm);
        answer(false);
        assertTrue(shadowOf(confirm).wasCancelled());

        final JsPromptResult prompt = new JsPromptResult(new Answer());
        chrome.onJsPrompt(web, "", "Name?", "A", prompt);
        ((EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0)).setText("Ann");
        answer(true);
        assertEquals("Ann", prompt.getStringResult());
    }
}
