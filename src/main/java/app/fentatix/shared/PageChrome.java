/*
 * Turns a page's JavaScript alert, confirm and prompt calls into native Android dialogs. Each
 * handler returns true so the WebView waits for the JsResult that the dialog's buttons or cancel
 * listener settle.
 */
package app.fentatix.shared;

import android.app.AlertDialog;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

// what a WebView shows for JavaScript's small dialogs (alert/confirm/prompt) — a WebView draws nothing for
// those unless asked, so this asks; a dismissed dialog answers "cancel", never hangs the page
public class PageChrome extends WebChromeClient {

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // alert has no cancel outcome in the page, so backing out also confirms and lets the
        // script carry on.
        new AlertDialog.Builder(view.getContext())
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
            .setOnCancelListener(d -> result.confirm())
            .show();
        // true claims the dialog as handled here; the page's script stays blocked until a listener
        // settles result.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(view.getContext())
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
            .setNegativeButton(android.R.string.cancel, (d, w) -> result.cancel())
            .setOnCancelListener(d -> result.cancel())
            .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        EditText field = new EditText(view.getContext());
        field.setSingleLine();
        if (defaultValue != null) {
            field.setText(defaultValue);
            // putting the cursor after the default text, e.g. "abc" selects position 3, lets
            // typing append rather than land at the start.
            field.setSelection(defaultValue.length());
        }
        FrameLayout box = new FrameLayout(view.getContext()); // dialogs sit flush without side padding
        // 20dp in pixels: density 2.0 gives 40, and 1.5 gives exactly 30 after rounding.
        int margin = Math.round(20 * view.getResources().getDisplayMetrics().density);
        box.setPadding(margin, 0, margin, 0);
        box.addView(field);
        new AlertDialog.Builder(view.getContext())
            .setMessage(message)
            .setView(box)
            .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm(field.getText().toString()))
            .setNegativeButton(android.R.string.cancel, (d, w) -> result.cancel())
            .setOnCancelListener(d -> result.cancel())
            .show();
        return true;
    }
}
