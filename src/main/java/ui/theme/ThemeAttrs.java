/*
 * Static helpers that resolve theme attributes through MaterialAttributes and blend colors with
 * ColorUtils. The view variants resolve against the view's context. blendViewColors chains two
 * resolutions into an alpha-scaled blend.
 */
package ui.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public class ThemeAttrs {

    /**
     * Returns the resolved attribute's raw data, or the fallback when the theme does not define
     * it.
     */
    public static int resolveThemeAttr(Context context, int attrId, int fallback) {
        TypedValue value = MaterialAttributes.resolve(context, attrId);
        return value != null ? value.data : fallback;
    }

    /**
     * Throws instead of falling back when the attribute is missing.
     */
    public static int resolveIdentifier(Context context, int attrId, String name) {
        return MaterialAttributes.resolveOrThrow(context, attrId, name);
    }

    public static int resolveViewColor(View v, int attrId) {
        return MaterialAttributes.resolveOrThrow(v, attrId);
    }

    public static int resolveViewAttr(View v, int attrId, int fallback) {
        return resolveThemeAttr(v.getContext(), attrId, fallback);
    }

    // Composites the overlay color on top of the base color.
    public static int overlayColor(int baseColor, int overlayColor) {
        return ColorUtils.compositeColors(overlayColor, baseColor);
    }

    /**
     * Scales the overlay's own alpha before compositing. For example, overlay alpha 200 with
     * factor 0.5 becomes 100, which is then laid over the base.
     */
    public static int blendColorAlpha(int baseColor, int overlayColor, float alphaFactor) {
        return overlayColor(baseColor, ColorUtils.setAlphaComponent(
                overlayColor,
                Math.round(Color.alpha(overlayColor) * alphaFactor)
        ));
    }

    /**
     * Both attributes must resolve, because resolveViewColor throws otherwise.
     */
    public static int blendViewColors(View v, int baseAttrId, int alphaSourceAttrId, float alphaFactor) {
        return blendColorAlpha(
                resolveViewColor(v, baseAttrId),
                resolveViewColor(v, alphaSourceAttrId),
                alphaFactor
        );
    }
}
