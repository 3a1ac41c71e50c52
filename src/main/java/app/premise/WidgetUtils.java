/*
 * Small view helpers: one sets inter-word justification on a TextView, and the other wraps a
 * drawable so that one colour tints it.
 */
package app.premise;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

public class WidgetUtils {
    /**
     * The call exists only from API 26, so callers must check the version first.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void setJustificationMode(TextView tv) {
        tv.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
    }

    public static Drawable tint(Drawable d, int color) {
        if (d == null) {
            return null;
        }

        // A single empty state set matches every state, so the one colour applies whether the view
        // is pressed, enabled or neither.
        int[][] states = {
                new int[] {}
        };
        int[] colors = {
                color,
        };
        ColorStateList list = new ColorStateList(states, colors);
        Drawable wrapDrawable = DrawableCompat.wrap(d);
        DrawableCompat.setTintList(wrapDrawable, list);
        // SRC_ATOP keeps the drawable's alpha shape and replaces its colours with the tint.
        DrawableCompat.setTintMode(wrapDrawable, PorterDuff.Mode.SRC_ATOP);
        return wrapDrawable;
    }
}
