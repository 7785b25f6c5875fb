/*
 * Tests EntitlementPolicy's lease decisions on plain JSON sessions, and AccountApi's payment URL
 * check. session builds an active subscription access block that ends at a given instant.
 * confirmed runs confirm on that block at time T with 1000 and 5 as its last two arguments. In
 * evaluate, the third argument works as elapsed time and the fourth as a boot number, matched
 * against those two values.
 */
package ru.dradarix.velasmina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;

import ru.dradarix.velasmina.EntitlementPolicy.Decision;

/** The lease rules behind the save gate, and the payment link check. */
public class EntitlementRulesTest {
    private static final long T = 1_800_000_000_000L;
    private static final long HOUR = 3_600_000L;

    private static JSONObject session(long until) throws Exception {
        return new JSONObject().put("refreshToken", "r").put("user", new JSONObject().put("id", "u"))
                .put("access", new JSONObject().put("active", true).put("state", "subscription")
                        .put("until", Instant.ofEpochMilli(until).toString()));
    }

    private static JSONObject confirmed(long until) throws Exception {
        JSONObject session = session(until);
        EntitlementPolicy.confirm(session, session.getJSONObject("access"), T, T, 1000, 5);
        return session;
    }

    @Test public void theSameBootTrustsElapsedTimeOverAWallClockMovedBack() throws Exception {
        JSONObject session = confirmed(T + HOUR);
        // In boot 5, half an hour of elapsed time after confirmation is still before until at T
        // plus one hour, so a wall clock set 48 hours back changes nothing. Boot 6 yields
        // CLOCK_CHANGED. Two hours elapsed passes until and yields OFFLINE_GRACE.
        assertEquals(Decision.ACTIVE, EntitlementPolicy.evaluate(session, T - 48 * HOUR, 1000 + HOUR / 2, 5));
        assertEquals(Decision.CLOCK_CHANGED, EntitlementPolicy.evaluate(session, T - 48 * HOUR, 1000 + HOUR / 2, 6));
        assertEquals(Decision.OFFLINE_GRACE, EntitlementPolicy.evaluate(session, T - 48 * HOUR, 1000 + 2 * HOUR, 5));
    }

    @Test public void graceEndsTwentyFourHoursAfterUntil() throws Exception {
        JSONObject session = confirmed(T);
        // Elapsed 0 and boot -1 leave only the wall clock to decide. One millisecond before until
        // plus 24 hours is still grace; the exact boundary is read-only.
        assertEquals(Decision.OFFLINE_GRACE, EntitlementPolicy.evaluate(session, T + 24 * HOUR - 1, 0, -1));
        assertEquals(Decision.READ_ONLY, EntitlementPolicy.evaluate(session, T + 24 * HOUR, 0, -1));
    }

    @Test public void aLegacySessionMigratesOnceWithADeadline() throws Exception {
        JSONObject session = session(T + 1000 * HOUR);
        // The second call returns false, so a session migrates once. legacyUntil becomes T plus 24
        // hours even though the access runs 1000 hours, and the session turns read-only at that
        // deadline.
        assertTrue(EntitlementPolicy.migrateLegacy(session, T, 1000, 5));
        assertFalse(EntitlementPolicy.migrateLegacy(session, T, 1000, 5));
        assertEquals(T + 24 * HOUR, session.getJSONObject(EntitlementPolicy.LEASE).getLong("legacyUntil"));
        assertEquals(Decision.ACTIVE, EntitlementPolicy.evaluate(session, T + 23 * HOUR, 0, -1));
        assertEquals(Decision.READ_ONLY, EntitlementPolicy.evaluate(session, T + 24 * HOUR, 0, -1));
    }

    @Test public void observeMovesTheWatermarkOncePerMinute() throws Exception {
        JSONObject session = confirmed(T + HOUR);
        // lastServerTime moves only when the new time is at least 60000 ms past it. A time earlier
        // than the watermark returns false.
        assertFalse(EntitlementPolicy.observe(session, T + 59_999, 0, -1));
        assertTrue(EntitlementPolicy.observe(session, T + 60_000, 0, -1));
        assertEquals(T + 60_000, session.getJSONObject(EntitlementPolicy.LEASE).getLong("lastServerTime"));
        assertFalse(EntitlementPolicy.observe(session, T, 0, -1));
    }

    @Test public void onlyTheRealPaymentHostsAreTrusted() {
        // Only https with the exact host passes. A longer host, the host as a subdomain prefix,
        // plain http, user info and an explicit port are all rejected.
        assertTrue(AccountApi.isTrustedPaymentUrl("https://yoomoney.ru/checkout?orderId=1"));
        assertTrue(AccountApi.isTrustedPaymentUrl("https://pay.yookassa.ru/x"));
        assertFalse(AccountApi.isTrustedPaymentUrl("https://xyoomoney.ru/checkout"));
        assertFalse(AccountApi.isTrustedPaymentUrl("https://yoomoney.ru.example.com/checkout"));
        assertFalse(AccountApi.isTrustedPaymentUrl("http://yoomoney.ru/checkout"));
        assertFalse(AccountApi.isTrustedPaymentUrl("https://user@yoomoney.ru/checkout"));
        assertFalse(AccountApi.isTrustedPaymentUrl("https://yoomoney.ru:8443/checkout"));
    }
}
