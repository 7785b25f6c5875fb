/*
 * Maps a plan id to its photo limit, display title and monthly price. Any id other than premium or
 * harmony, null included, gets the tenderness values.
 */
package ru.dradarix.velasmina;

public final class PhotoPlan {
    public static final String TENDERNESS = "tenderness";
    public static final String HARMONY = "harmony";
    public static final String PREMIUM = "premium";

    private PhotoPlan(){}

    public static int limit(String plan) {
        return PREMIUM.equals(plan) ? 80 : HARMONY.equals(plan) ? 50 : 20;
    }

    public static String title(String plan) {
        return PREMIUM.equals(plan) ? "ПРЕМИУМ" : HARMONY.equals(plan) ? "ГАРМОНИЯ" : "НЕЖНОСТЬ";
    }

    public static int monthlyPrice(String plan) {
        return PREMIUM.equals(plan) ? 444 : HARMONY.equals(plan) ? 333 : 222;
    }

    /**
     * Allows adding while the count is below the limit; for harmony, 49 gives true and 50 gives
     * false.
     */
    public static boolean canAdd(String plan, int current) {
        return current < limit(plan);
    }
}
