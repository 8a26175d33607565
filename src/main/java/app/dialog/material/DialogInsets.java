package app.dialog.material;

import a3.d_2;
import a3.l_2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.internal.ThemeEnforcement;

/**
 * Reads dialog background insets from a style, with dimension resources as fallbacks.
 */
public class DialogInsets {

    @NonNull
    public static Rect getInsets(@NonNull Context context, int defStyleAttr, int defStyleRes) {
        // Each side uses the style value when it is set and the matching dimension resource
        // otherwise.
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, null,
                l_2.d1, defStyleAttr, defStyleRes);
        int insetLeft = a.getDimensionPixelSize(l_2.g1,
                context.getResources().getDimensionPixelSize(d_2.C));
        int insetTop = a.getDimensionPixelSize(l_2.h1,
                context.getResources().getDimensionPixelSize(d_2.D));
        int insetRight = a.getDimensionPixelSize(l_2.f1,
                context.getResources().getDimensionPixelSize(d_2.B));
        int insetBottom = a.getDimensionPixelSize(l_2.e1,
                context.getResources().getDimensionPixelSize(d_2.A));
        a.recycle();
        // Layout direction is available from API 17. In RTL the left and right values swap, so
        // they act as start and end: left 24 and right 16 become Rect(16, top, 24, bottom).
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
        // A null drawable is passed through unchanged.
        return new InsetDrawable(drawable, insets.left, insets.top, insets.right, insets.bottom);
    }

}
