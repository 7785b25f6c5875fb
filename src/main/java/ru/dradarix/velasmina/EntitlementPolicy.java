/*
 * Decides from a session JSONObject whether the account may still write, while tolerating offline
 * use and a tampered device clock. confirm stores server-confirmed access together with a lease.
 * The lease ties a server time to the local wall clock, the time since boot and the boot count.
 * evaluate rebuilds a trusted current server time from that lease and compares it with the access
 * end time, and observe ratchets the lease's last-seen wall and server times forward.
 * migrateLegacy gives an old lease-less session a lease with a hard cutoff.
 */
package ru.dradarix.velasmina;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

/** Pure account-entitlement state machine. */
final class EntitlementPolicy {
    /**
     * 24 hours, 86,400,000 ms: how long writes stay allowed after access ends.
     */
    static final long OFFLINE_GRACE_MS = 24L * 60 * 60 * 1000;
    /**
     * 5 minutes, 300,000 ms: backward wall-clock moves smaller than this are not treated as
     * tampering.
     */
    private static final long CLOCK_TOLERANCE_MS = 5L * 60 * 1000;
    static final String LEASE = "entitlementLease";

    enum Decision { ACTIVE, OFFLINE_GRACE, READ_ONLY, CLOCK_CHANGED }

    static void confirm(JSONObject session, JSONObject access, long serverTime,
                        long wallTime, long elapsedTime, int bootCount) {
        JSONObject user = session.optJSONObject("user");
        // Without a user id or access nothing is written, not even the access object.
        if (user == null || user.optString("id").isEmpty() || access == null) return;
        put(session, "entitlementVersion", 1);
        put(session, "access", access);
        if (serverTime <= 0) {
            // Without a server time there is nothing to anchor a lease to.
            session.remove(LEASE);
            return;
        }
        // lastWallTime and lastServerTime start at the confirmation values and afterwards move
        // only through observe.
        JSONObject lease = AccountApi.object("accountId", user.optString("id"),
                "serverTime", serverTime, "wallTime", wallTime, "elapsedTime", elapsedTime,
                "bootCount", bootCount, "lastWallTime", wallTime, "lastServerTime", serverTime);
        put(session, LEASE, lease);
    }

    static Decision evaluate(JSONObject session, long wallTime, long elapsedTime, int bootCount) {
        JSONObject user = session.optJSONObject("user");
        JSONObject access = session.optJSONObject("access");
        JSONObject lease = session.optJSONObject(LEASE);
        // A missing refresh token, user, access or lease, or a lease made for another account, all
        // mean read-only.
        if (session.optString("refreshToken").isEmpty() || user == null
                || access == null || lease == null
                || !user.optString("id").equals(lease.optString("accountId"))) {
            return Decision.READ_ONLY;
        }
        String state = access.optString("state");
        if (!access.optBoolean("active") || !("trial".equals(state) || "subscription".equals(state))) {
            return Decision.READ_ONLY;
        }
        long until = instantMillis(access.optString("until"));
        // instantMillis returns −1 for text it cannot parse, which lands here.
        if (until <= 0) return Decision.READ_ONLY;
        long serverTime = lease.optLong("serverTime");
        long wallAnchor = lease.optLong("wallTime");
        if (serverTime <= 0 || wallAnchor <= 0) return Decision.READ_ONLY;
        long trusted;
        // The same boot with a non-decreasing elapsed time allows the boot-relative estimate.
        // Example: lease server time 1,000,000 and elapsed 50,000, with elapsed now 110,000, give
        // 1,060,000.
        if (bootCount >= 0 && bootCount == lease.optInt("bootCount", -1)
                && elapsedTime >= lease.optLong("elapsedTime")) {
            // Same boot: elapsed time since boot is immune to wall-clock changes.
            trusted = serverTime + elapsedTime - lease.optLong("elapsedTime");
        } else {
            // After a reboot, or if elapsed went backwards, only the wall clock is available.
            long observed = wallTime;
            long lastWall = lease.optLong("lastWallTime", wallAnchor);
            // Example: with lastWallTime 10,000,000, an observed 9,600,000 gives CLOCK_CHANGED,
            // while 9,800,000 is still tolerated.
            if (observed + CLOCK_TOLERANCE_MS < lastWall) return Decision.CLOCK_CHANGED;
            long walkedForward = Math.max(0, observed - wallAnchor);
            // Only forward wall-clock movement is added. The recorded lastServerTime stops the
            // estimate from falling below the highest value observe has seen.
            trusted = Math.max(lease.optLong("lastServerTime", serverTime), serverTime + walkedForward);
        }
        // Only migrated leases carry legacyUntil; past it the session is read-only even if access
        // lasts longer.
        if (lease.has("legacyUntil") && trusted >= lease.optLong("legacyUntil")) return Decision.READ_ONLY;
        if (trusted < until) return Decision.ACTIVE;
        // Example: with access ending at T, a trusted time of T+23h gives OFFLINE_GRACE and T+24h
        // gives READ_ONLY.
        if (trusted - until < OFFLINE_GRACE_MS) return Decision.OFFLINE_GRACE;
        return Decision.READ_ONLY;
    }

    static boolean permitsWrites(Decision decision) {
        return decision == Decision.ACTIVE || decision == Decision.OFFLINE_GRACE;
    }

    /** Ratchet the forward trust watermark; regressions never update it. */
    static boolean observe(JSONObject session, long wallTime, long elapsedTime, int bootCount) {
        JSONObject lease = session.optJSONObject(LEASE);
        long lastWall = lease == null ? -1 : lease.optLong("lastWallTime");
        // With no lease, or with a wall clock behind the last one seen, nothing is recorded and
        // false is returned.
        if (lease == null || wallTime < lastWall) return false;
        // The wall-clock estimate is used unless the boot count matches, in which case the
        // elapsed-time estimate replaces it.
        long serverTime = lease.optLong("serverTime")
                + Math.max(0, wallTime - lease.optLong("wallTime"));
        if (bootCount >= 0 && bootCount == lease.optInt("bootCount", -1)) {
            serverTime = lease.optLong("serverTime")
                    + Math.max(0, elapsedTime - lease.optLong("elapsedTime"));
        }
        // Update at most once per minute of wall time.
        boolean material = wallTime - lease.optLong("lastWallTime") >= 60_000L;
        if (!material) return false;
        put(lease, "lastWallTime", wallTime);
        // lastServerTime never decreases; true tells the caller the lease was modified.
        put(lease, "lastServerTime", Math.max(serverTime, lease.optLong("lastServerTime")));
        return true;
    }

    /** One-time migration of an active session without a lease; the lease expires after the grace period. */
    static boolean migrateLegacy(JSONObject session, long wallTime, long elapsedTime, int bootCount) {
        // Runs at most once per session, because confirm sets entitlementVersion.
        if (session.has(LEASE) || session.has("entitlementVersion")) return false;
        JSONObject access = session.optJSONObject("access");
        JSONObject user = session.optJSONObject("user");
        if (access == null || user == null || session.optString("refreshToken").isEmpty()
                || !access.optBoolean("active")
                || instantMillis(access.optString("until")) <= wallTime) return false;
        String state = access.optString("state");
        if (!"trial".equals(state) && !"subscription".equals(state)) return false;
        // With no server time known, the local wall time serves as the lease's server anchor.
        confirm(session, access, wallTime, wallTime, elapsedTime, bootCount);
        // Sets the cutoff 24 hours after migration; evaluate then returns READ_ONLY from that
        // trusted time on.
        put(session.optJSONObject(LEASE), "legacyUntil", wallTime + OFFLINE_GRACE_MS);
        return true;
    }

    static long instantMillis(String value) {
        try {
            // Instant.parse accepts UTC forms ending in Z; null or empty text throws and is caught
            // the same way.
            return Instant.parse(value).toEpochMilli();
        } catch (Exception ignored) {
            // Fall back to timestamps with an explicit offset.
        }
        try {
            // Accepts explicit offsets such as +03:00; anything that neither parser accepts gives
            // −1.
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (Exception ignored) {
            return -1;
        }
    }

    static String localTime(String serverTime, ZoneId zone) {
        long millis = instantMillis(serverTime);
        // Unparseable text, or a time before 1970, is returned unchanged.
        if (millis < 0) return serverTime;
        Instant instant = Instant.ofEpochMilli(millis);
        return instant.atZone(zone).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
    }

    private static void put(JSONObject target, String name, Object value) {
        // Wraps the checked JSONException as an unchecked exception so callers need no try blocks.
        try { target.put(name, value); } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
