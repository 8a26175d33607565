/*
 * Reads a Material alert dialog's four background insets from the theme, falling back to the
 * Material library's default dimensions, and wraps a drawable in an InsetDrawable. getInsets
 * resolves start and end against the layout direction, so the returned Rect is in absolute left
 * and right terms. createInsetDrawable only applies that Rect to a drawable.
 */
package app.dialog.material;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.R;
import com.google.android.material.internal.ThemeEnforcement;

public class DialogInsets {

    @NonNull
    public static Rect getInsets(@NonNull Context context, int defStyleAttr, int defStyleRes) {
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, null,
                R.styleable.MaterialAlertDialog, defStyleAttr, defStyleRes);
        // Each attribute falls back to the library's dimen resource when the style does not set
        // it; sizes come back as whole pixels.
        int insetLeft = a.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetStart,
                context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_start));
        int insetTop = a.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetTop,
                context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_top));
        int insetRight = a.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetEnd,
                context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_end));
        int insetBottom = a.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetBottom,
                context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_bottom));
        // Recycled before the RTL step, which needs only the four ints already read.
        a.recycle();
        // Start and end become left and right here. For example, RTL with start 24 px and end 8 px
        // gives left 8 and right 24. Before API 17 there is no layout direction, so start stays
        // left.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean isRtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int start = insetLeft;
            int end = insetRight;
            insetLeft = isRtl ? end : start;
            insetRight = isRtl ? start : end;
        }
        return new Rect(insetLeft, insetTop, insetRight, insetBottom);
    }

    @NonNull
    public static InsetDrawable createInsetDrawable(@Nullable Drawable drawable, @NonNull Rect insets) {
        return new InsetDrawable(drawable, insets.left, insets.top, insets.right, insets.bottom);
    }

}
