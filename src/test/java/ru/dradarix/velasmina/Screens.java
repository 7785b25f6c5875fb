package ru.dradarix.velasmina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import ru.dradarix.velasmina.stubs.AccountServer;
import ru.dradarix.velasmina.stubs.AndroidKeyStoreProvider;

/** What the tests do to the screen: find texts, tap them, and set up a paid session. */
final class Screens {
    private Screens() {}

    static void install() {
        AndroidKeyStoreProvider.install();
    }

    /** Starts the account server stand-in once for this JVM and points AccountApi at it. */
    static void startAccountServer() throws Exception {
        if (System.getProperty("velasmina.accountOrigin") != null) return;
        System.setProperty("velasmina.accountOrigin", "http://127.0.0.1:" + AccountServer.start(0).port());
        // HTTP through the device's own HttpURLConnection (OkHttp) rather than the JDK's, which
        // drops the body of a 401 in streaming mode.
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
    }

    /**
     * A paid session, saved the way the app saves a confirmed one. Only tests make it; the app's
     * server stand-in always answers unpaid.
     */
    static void savePaidSession(Context context) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject access = new JSONObject().put("active", true).put("state", "subscription")
                .put("until", Instant.ofEpochMilli(now + 30L * 86_400_000L).toString());
        JSONObject session = new JSONObject().put("accessToken", "a").put("refreshToken", "r")
                .put("user", new JSONObject().put("id", "user-1").put("email", "test@example.com"));
        EntitlementPolicy.confirm(session, access, now, now, SystemClock.elapsedRealtime(), -1);
        new AccountSessionStore(context).save(session);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            found.add(text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    /** The first view whose text or hint is the given one. */
    static TextView find(View view, String text) {
        return find(view, text, false);
    }

    private static TextView find(View view, String text, boolean clickable) {
        if (view instanceof TextView && (!clickable || view.isClickable()) && (text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView match = find(group.getChildAt(i), text, clickable);
                if (match != null) return match;
            }
        }
        return null;
    }

    /** Taps a button with the text, or else the clickable view around a label with it. */
    static void tap(View root, String text) {
        View view = find(root, text, true);
        if (view == null) view = find(root, text);
        if (view == null) throw new AssertionError("No \"" + text + "\" in " + texts(root));
        // A tab's label sits inside the clickable item.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void type(View root, String hint, String value) {
        TextView field = find(root, hint);
        if (field == null) throw new AssertionError("No field \"" + hint + "\" in " + texts(root));
        field.setText(value);
    }

    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("No dialog is open");
        return dialog.findViewById(R.id.dialog_body);
    }
}
