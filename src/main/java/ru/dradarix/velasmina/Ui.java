/*
 * Builds the app's styled Android widgets in code: text views, cards, buttons, chips, input
 * fields, spacers and rounded gradient backgrounds. All of them are sized in dp through the dp
 * helpers and switched between a light and a dark palette by a boolean. The builders layer on one
 * another: card feeds pearlCard, button feeds chip, and field feeds multiline, each changing only
 * what differs. Every button comes out as the private AccessButton, so guardSaveButtons can later
 * give it a gate that blocks clicks on buttons labelled "Сохранить".
 */
package ru.dradarix.velasmina;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

public final class Ui {
    private Ui() {}

    /**
     * Palette colours as ARGB ints; each one starts with alpha 0xff, so all are fully opaque.
     */
    public static final int IVORY = 0xfffffdfa;
    public static final int SILK  = 0xffefcadf;
    public static final int LILAC = 0xffe9e1ff;
    public static final int MINT  = 0xffd9f4ee;
    public static final int BLUSH = 0xffffedf6;
    public static final int CREAM = 0xfffff9f5;
    public static final int POWDER = 0xffffe5f1;
    public static final int CHAMPAGNE = 0xffb77a52;
    public static final int CYAN = 0xff29bfc5;
    public static final int INK   = 0xff251923;
    public static final int ROSE  = 0xffba2b88;
    public static final int ROSE_DEEP = 0xff5b183f;
    public static final int FUCHSIA = 0xffc22bb8;
    public static final int NIGHT = 0xff07101a;
    public static final int NIGHT_CARD = 0xff101a27;

    // Mutable accent colour, fuchsia by default.
    public static int ACCENT = FUCHSIA;

    /**
     * Converts dp to pixels by scaling with the display density and rounding to the nearest pixel:
     * at density 2.0, 12 dp gives 24 px; at density 1.5, 7 dp gives 10.5, rounded to 11.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
    /**
     * Same conversion for fractional dp: 0.5 dp at density 3.0 is 1.5, which Math.round turns into
     * 2 px.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * setTextSize(float) reads the size as sp, and line spacing is stretched by a 1.12 multiplier
     * with no extra offset.
     */
    public static TextView text(Context context, String value, float sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.12f);
        return view;
    }

    /**
     * Dark mode picks a light text colour and light mode uses INK; the heading is set in a bold
     * serif face at 24 sp.
     */
    public static TextView title(Context context, String value, boolean dark) {
        TextView view = text(context, value, 24, dark ? 0xfff7efe4 : INK);
        view.setTypeface(Typeface.create("serif", Typeface.BOLD));
        return view;
    }

    /**
     * Like title but at 18 sp, with 8 dp of padding above and below to set sections apart.
     */
    public static TextView sectionTitle(Context context, String value, boolean dark) {
        TextView view = text(context, value, 18, dark ? 0xfff7efe4 : INK);
        view.setTypeface(Typeface.create("serif", Typeface.BOLD));
        view.setPadding(0, dp(context, 8), 0, dp(context, 8));
        return view;
    }

    public static LinearLayout card(Context context, boolean dark) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // Horizontal padding is 12 dp on compact layouts and 16 dp otherwise, while vertical
        // padding stays 14 dp.
        int padding = AdaptiveLayout.from(context).isCompact() ? 12 : 16;
        card.setPadding(dp(context, padding), dp(context, 14), dp(context, padding), dp(context, 14));
        card.setBackground(gradient(
                dark ? new int[]{0xff152234, NIGHT_CARD} : new int[]{0xffffffff, 0xfffff7fb},
                18, dark ? 0xff40546c : 0x30c22bb8, 1, context));
        card.setElevation(dp(context, dark ? 2 : 3));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the card fills the parent's width and
        // leaves a 10 dp gap below it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, dp(context, 10));
        card.setLayoutParams(params);
        return card;
    }

    /**
     * Reuses card for padding and layout params, then replaces its background and elevation; in
     * light mode the gradient ends in the given tint, and in dark mode the tint is ignored.
     */
    public static LinearLayout pearlCard(Context context, boolean dark, int tint) {
        LinearLayout card = card(context, dark);
        card.setBackground(gradient(
                dark ? new int[]{0xff19283b, 0xff101824} : new int[]{0xffffffff, tint},
                20, dark ? 0xff4b5f79 : 0x42c22bb8, 1, context));
        card.setElevation(dp(context, dark ? 3 : 5));
        return card;
    }

    public static Button button(Context context, String value, boolean primary, boolean dark) {
        Button button = new AccessButton(context);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Text is white on primary buttons; otherwise it is a light colour in dark mode or the
        // current ACCENT.
        button.setTextColor(primary ? 0xffffffff : (dark ? 0xfff7efe4 : ACCENT));
        button.setGravity(Gravity.CENTER);
        button.setMaxLines(2);
        button.setMinimumWidth(0);
        button.setPadding(dp(context, 14), dp(context, 3), dp(context, 14), dp(context, 3));
        button.setMinHeight(dp(context, 48));
        // ACCENT is read when the button is built, so changing ACCENT later only affects buttons
        // built afterwards.
        if (primary) {
            button.setBackground(gradient(new int[]{ACCENT, ROSE}, 15, dark ? 0x88f06cff : 0x66c22bb8, 1, context));
            button.setElevation(dp(context, 3));
        } else {
            button.setBackground(gradient(
                    dark ? new int[]{0xff182638, 0xff111b29} : new int[]{0xffffffff, 0xfffff0f7},
                    15, dark ? 0xff435a73 : 0x50d99aca, 1, context));
            button.setElevation(dp(context, 1));
        }
        // Dropping the default state list animator keeps the elevation set above from changing
        // while the button is pressed.
        button.setStateListAnimator(null);
        return button;
    }

    /** Attaches the gate to every "Сохранить" button in the view tree; clicks pass only while it allows them. */
    static void guardSaveButtons(View view, BooleanSupplier gate) {
        // Matching uses the exact label text, so it works only once the text is set, and a later
        // call replaces any earlier gate. Plain Buttons are skipped, so only buttons built by
        // button or chip can be gated.
        if (view instanceof AccessButton && "Сохранить".contentEquals(((Button) view).getText())) {
            ((AccessButton) view).gate = gate;
        }
        // Walks every child depth-first; views added after this call are not covered.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                guardSaveButtons(group.getChildAt(i), gate);
            }
        }
    }

    /**
     * An active chip is drawn as a primary button; chips wrap their content and keep 8 dp on their
     * right for horizontal rows.
     */
    public static Button chip(Context context, String value, boolean active, boolean dark) {
        Button button = button(context, value, active, dark);
        button.setTextSize(12);
        button.setMinHeight(dp(context, 44));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(0, 0, dp(context, 8), 0);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Single-line input with a 48 dp minimum height and a 10 dp bottom margin, filling the
     * parent's width.
     */
    public static EditText field(Context context, String hint, boolean dark) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setTextSize(15);
        input.setTextColor(dark ? 0xfff7efe4 : INK);
        input.setHintTextColor(dark ? 0xffaeb4b3 : 0xff7e756b);
        input.setSingleLine(true);
        input.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
        input.setMinHeight(dp(context, 48));
        input.setBackground(gradient(
                dark ? new int[]{0xff142133, 0xff0d1723} : new int[]{0xffffffff, 0xfffff5fa},
                14, dark ? 0xff405873 : 0x50c22bb8, 1, context));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, dp(context, 10));
        input.setLayoutParams(params);
        return input;
    }

    /**
     * Builds on field, then allows several lines, anchors text to the top-start corner and
     * capitalises sentences.
     */
    public static EditText multiline(Context context, String hint, boolean dark) {
        EditText input = field(context, hint, dark);
        input.setSingleLine(false);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinHeight(dp(context, 96));
        // These new layout params replace field's, so the multiline field has no bottom margin.
        input.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    /**
     * Solid rounded shape with radius and stroke width in dp; a stroke width of zero or less
     * leaves it without a border and ignores the stroke colour.
     */
    public static GradientDrawable round(int color, int radius, int stroke, int strokeWidth, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        if (strokeWidth > 0) drawable.setStroke(dp(context, strokeWidth), stroke);
        return drawable;
    }

    /**
     * Same as round, but fills with the colours blended from the top-left to the bottom-right
     * corner.
     */
    public static GradientDrawable gradient(int[] colors, int radius, int stroke, int strokeWidth, Context context) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        drawable.setCornerRadius(dp(context, radius));
        if (strokeWidth > 0) drawable.setStroke(dp(context, strokeWidth), stroke);
        return drawable;
    }

    /**
     * Vertical spacer that is 1 px wide and heightDp tall.
     */
    public static Space space(Context context, int heightDp) {
        Space space = new Space(context);
        space.setLayoutParams(new LinearLayout.LayoutParams(1, dp(context, heightDp)));
        return space;
    }

    /**
     * Width 0 with weight 1 makes siblings in a horizontal LinearLayout share the free width
     * equally, and the zero minimum width lets the view shrink below its content.
     */
    public static void rowWeight(View view) {
        view.setMinimumWidth(0);
        view.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * Button whose clicks pass through an optional gate; with no gate it behaves like a plain
     * Button.
     */
    private static final class AccessButton extends Button {
        BooleanSupplier gate;

        AccessButton(Context context) {
            super(context);
        }

        // A refusing gate swallows the click and reports it as handled.
        @Override
        public boolean performClick() {
            // The field is read once, so the null check and the call see the same gate; because &&
            // binds tighter than ||, an allowing or absent gate falls through to the normal click.
            BooleanSupplier gate = this.gate;
            return gate != null && !gate.getAsBoolean() || super.performClick();
        }

        @Override
        public boolean callOnClick() {
            // Programmatic callOnClick is gated the same way, so code that bypasses performClick
            // is blocked too.
            BooleanSupplier gate = this.gate;
            return gate != null && !gate.getAsBoolean() || super.callOnClick();
        }
    }
}
