/*
 * Turns the window size in dp, font scale and orientation into a width-based SizeClass, then
 * derives paddings, nav bar height, label text and dialog sizes from it. from reads the
 * Configuration and falls back to pixels divided by density when the dp values are unset; forTest
 * builds the same object from given values. All values are fixed at construction.
 */
package ru.dradarix.velasmina;

import android.content.Context;
import android.content.res.Configuration;

final class AdaptiveLayout {
    /**
     * Ordered by the width bands in classify, narrowest first.
     */
    enum SizeClass { COMPACT, STANDARD, LARGE, EXTRA_LARGE, TABLET, EXPANDED }

    private final int widthDp;
    private final int heightDp;
    private final float fontScale;
    private final boolean landscape;
    private final SizeClass sizeClass;

    private AdaptiveLayout(int widthDp, int heightDp, float fontScale, boolean landscape) {
        // 320 dp is the supported floor; narrower values are clamped.
        // Short windows still classify by width.
        this.widthDp = Math.max(320, widthDp);
        // Height is at least 1, and a font scale below 1 counts as 1, e.g. 0.85 becomes 1.
        this.heightDp = Math.max(1, heightDp);
        this.fontScale = Math.max(1, fontScale);
        this.landscape = landscape;
        // Classified on the clamped width, so anything under 320 dp is COMPACT.
        this.sizeClass = classify(this.widthDp);
    }

    static AdaptiveLayout from(Context context) {
        Configuration config = context.getResources().getConfiguration();
        int width = config.screenWidthDp;
        int height = config.screenHeightDp;
        // e.g. 1080 px wide at density 2.625 gives 411 dp.
        if (width <= 0 || height <= 0) {
            float density = context.getResources().getDisplayMetrics().density;
            width = Math.round(context.getResources().getDisplayMetrics().widthPixels / density);
            height = Math.round(context.getResources().getDisplayMetrics().heightPixels / density);
        }
        return new AdaptiveLayout(width, height, config.fontScale,
            config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    static AdaptiveLayout forTest(int widthDp, int heightDp, float fontScale, boolean landscape) {
        return new AdaptiveLayout(widthDp, heightDp, fontScale, landscape);
    }

    static SizeClass classify(int widthDp) {
        // Bands: 411 dp is STANDARD, 412 is LARGE, 600 is TABLET.
        if (widthDp < 360) return SizeClass.COMPACT;
        if (widthDp < 412) return SizeClass.STANDARD;
        if (widthDp < 480) return SizeClass.LARGE;
        if (widthDp < 600) return SizeClass.EXTRA_LARGE;
        if (widthDp < 840) return SizeClass.TABLET;
        return SizeClass.EXPANDED;
    }

    SizeClass sizeClass() { return sizeClass; }
    int widthDp() { return widthDp; }
    int heightDp() { return heightDp; }
    float fontScale() { return fontScale; }
    boolean isCompact() { return sizeClass == SizeClass.COMPACT; }
    boolean isTablet() { return sizeClass == SizeClass.TABLET || sizeClass == SizeClass.EXPANDED; }
    boolean isShortLandscape() { return landscape && heightDp < 480; }

    int contentPaddingDp() {
        switch (sizeClass) {
            case COMPACT: return 6;
            case STANDARD: return 14;
            case LARGE: return 18;
            case EXTRA_LARGE: return 22;
            case TABLET: return 30;
            case EXPANDED: return 48;
        }
        // Reached by no current constant; the switch alone does not satisfy the compiler's return
        // check.
        return 48;
    }

    int headerHorizontalPaddingDp() {
        // TABLET gives 30 + 4 = 34, while EXPANDED's 52 is capped at 36.
        return isCompact() ? 10 : Math.min(36, contentPaddingDp() + 4);
    }

    int navHeightDp() {
        // Compact portrait at font scale 1.5 gives 66 + 12 = 78, under the 84 cap; short landscape
        // gives 58 + 12 = 70, under 76.
        int base = isShortLandscape() ? 58 : (isCompact() ? 66 : 64);
        int scaleExtra = fontScale >= 1.5f ? 12 : (fontScale >= 1.3f ? 7 : 0);
        return Math.min(base + scaleExtra, isShortLandscape() ? 76 : 84);
    }

    float navTextSp() {
        if (fontScale >= 1.8f) return 8f;
        if (fontScale >= 1.15f || isCompact()) return 8.5f;
        return 9.5f;
    }

    String[] navLabels() {
        // Large fonts shorten all five labels; the order stays the same in each set.
        if (fontScale >= 1.8f) return new String[]{"Дом", "Кален.", "Здоров.", "Берем.", "Мир"};
        if (isCompact() || fontScale >= 1.15f) {
            return new String[]{"Сегодня", "Кален.", "Здоровье", "Берем.", "Мой мир"};
        }
        return new String[]{"Сегодня", "Календарь", "Здоровье", "Беременность", "Мой мир"};
    }

    int dialogMarginDp() {
        if (isCompact()) return 10;
        if (isTablet()) return 48;
        return 14;
    }

    float dialogHeightFraction() {
        // Short landscape windows get almost the full height.
        if (isShortLandscape()) return 0.96f;
        return 0.90f;
    }
}
