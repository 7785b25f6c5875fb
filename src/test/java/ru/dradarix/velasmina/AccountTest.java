/*
 * Robolectric tests that drive MainActivity's account screen through typed fields and taps, and
 * check results through AccountSessionStore, SecureStore and the latest toast. Before each test,
 * setUp installs the Screens helpers and starts the account server inside this JVM. Replies arrive
 * asynchronously, so every check that depends on one goes through waitFor, which polls a condition
 * while idling the main looper.
 */
package ru.dradarix.velasmina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Against the account server stand-in, started in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * JUnit builds a new instance for each test method, so each test signs up with an address no
     * earlier test has used.
     */
    private final String email = UUID.randomUUID() + "@example.com";
    private Application app;
    private AccountSessionStore sessions;
    private ActivityController<MainActivity> controller;
    private View root;

    @Before public void setUp() throws Exception {
        Screens.install();
        Screens.startAccountServer();
        app = RuntimeEnvironment.getApplication();
        sessions = new AccountSessionStore(app);
    }

    /**
     * Index 4 is the fifth navigation tab; the account entry is reached from inside it.
     */
    private void openAccount() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        root = controller.get().getWindow().getDecorView();
        Screens.tap(root, AdaptiveLayout.from(controller.get()).navLabels()[4]);
        Screens.tap(root, "Аккаунт");
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, about five seconds, and runs Screens.idle each
     * time so posted callbacks execute. The final assert fails the test when the condition never
     * came true, instead of letting it go on.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Screens.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The wait ends on either outcome: a stored session, or a toast other than the one shown
     * before the tap. If a session already exists, the wait ends at once. That is why the sign-out
     * test first waits for signedIn to turn false.
     */
    private void submit(String button, String password) throws InterruptedException {
        Screens.type(root, "Почта", email);
        Screens.type(root, "Пароль", password);
        CharSequence before = ShadowToast.getTextOfLatestToast();
        Screens.tap(root, button);
        waitFor(() -> sessions.signedIn() || ShadowToast.getTextOfLatestToast() != before);
    }

    @Test public void signUpStoresALinkedSessionThatStaysUnpaid() throws Exception {
        openAccount();
        // Five characters is below the six-character minimum named in the expected toast, so this
        // attempt stores no session. The next submit reuses the same screen.
        submit("Создать аккаунт", "12345");
        assertEquals("Пароль — от 6 до 128 символов.", ShadowToast.getTextOfLatestToast());
        submit("Создать аккаунт", "secret-1");
        JSONObject session = sessions.load();
        String userId = session.getJSONObject("user").getString("id");
        assertTrue(session.has(EntitlementPolicy.LEASE));
        // After sign-up the device is tied to the new user, so linking it to any other id is
        // refused.
        assertFalse(new SecureStore(app).canLinkAccount("someone-else"));
        assertTrue(Screens.texts(root).contains(email));
        assertTrue(Screens.texts(root).contains("Только просмотр"));

        // Logging a period start from the third tab must be blocked for an account without a paid
        // subscription, and nothing may reach cycleLogs.
        Screens.tap(root, AdaptiveLayout.from(controller.get()).navLabels()[2]);
        Screens.tap(root, "Месячные начались");
        Screens.tap(Screens.dialog(), "Сохранить");
        assertEquals("Только просмотр: для сохранения нужна активная подписка.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new SecureStore(app).list("cycleLogs").length());

        // A resume refreshes the tokens.
        controller.pause().resume();
        // The token comes from the session loaded before the resume. The wait therefore ends only
        // once a newer token is stored, and the user id check shows it belongs to the same
        // account.
        String first = session.getString("refreshToken");
        waitFor(() -> !first.equals(sessions.load().optString("refreshToken")));
        assertEquals(userId, sessions.load().getJSONObject("user").getString("id"));
    }

    @Test public void signOutClearsTheSessionAndAWrongPasswordShowsTheServersMessage() throws Exception {
        openAccount();
        submit("Создать аккаунт", "secret-1");
        Screens.tap(root, "Выйти");
        waitFor(() -> !sessions.signedIn());
        // The password differs from the one used at sign-up, and the expected toast text is the
        // error message the server returns.
        submit("Войти", "secret-2");
        assertEquals("Неверная почта или пароль", ShadowToast.getTextOfLatestToast());
        assertFalse(sessions.signedIn());
    }

    @Test public void anotherAccountsDataIsRefused() throws Exception {
        // The device is linked to another id first. Sign-up may succeed, but the session must not
        // be kept.
        new SecureStore(app).linkAccount("someone-else");
        openAccount();
        submit("Создать аккаунт", "secret-1");
        waitFor(() -> "Данные на устройстве связаны с другим аккаунтом".contentEquals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sessions.signedIn());
    }

    @Test public void aRejectedRefreshTokenSignsOut() throws Exception {
        // Opening the screen with this saved session is expected to end signed out.
        Screens.savePaidSession(app);
        openAccount();
        waitFor(() -> !sessions.signedIn());
    }

    @Test public void payingOpensTheTrustedConfirmationPage() throws Exception {
        openAccount();
        submit("Создать аккаунт", "secret-1");
        Screens.tap(root, "Оплатить");
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The link must open in an external viewer on the expected payment host.
        assertEquals("yoomoney.ru", opened.getData().getHost());
    }

    @Test public void pathsOutsideTheApiAreNotRequested() throws Exception {
        String[] result = new String[1];
        // A one-slot array lets the callback store its error. A path that leaves the API prefix
        // must end in the generic unavailable message.
        new AccountApi().request("GET", "/v1/x://elsewhere", null, null, (body, error) -> result[0] = error);
        waitFor(() -> result[0] != null);
        assertEquals("Сервер временно недоступен. Локальные данные сохранены.", result[0]);
    }

    @Test public void aTamperedSessionRecordReadsAsSignedOut() throws Exception {
        Screens.savePaidSession(app);
        SharedPreferences preferences = app.getSharedPreferences("velasmina_account_secure", Context.MODE_PRIVATE);
        byte[] record = Base64.decode(preferences.getString("session", ""), Base64.NO_WRAP);
        // Flipping the low bit of the last stored byte corrupts the record. load must then return
        // an empty object, and the non-empty check confirms there was a record to alter.
        record[record.length - 1] ^= 1;
        preferences.edit().putString("session", Base64.encodeToString(record, Base64.NO_WRAP)).commit();
        assertNotEquals(0, record.length);
        assertEquals(0, sessions.load().length());
    }
}
