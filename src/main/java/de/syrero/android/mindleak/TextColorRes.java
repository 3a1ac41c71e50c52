package de.syrero.android.mindleak;

/**
 * Holds the text colour resource of each overlay colour, textcolor1 to textcolor6, beside
 * DrawableIds' shape_overlay1 to shape_overlay6. SystemUtils.getOverlayColors reads the fields by
 * name.
 */
public final class TextColorRes {
    public static final int textcolor1 = R.color.textcolor1;
    public static final int textcolor2 = R.color.textcolor2;
    public static final int textcolor3 = R.color.textcolor3;
    public static final int textcolor4 = R.color.textcolor4;
    public static final int textcolor5 = R.color.textcolor5;
    public static final int textcolor6 = R.color.textcolor6;
}
