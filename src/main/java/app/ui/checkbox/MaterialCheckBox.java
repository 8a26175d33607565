/*
 * A checkbox that can tint its button with colors taken from the active Material theme. The
 * constructor wraps the context in the theme overlay, applies any explicit buttonTint at once and
 * only stores the useMaterialThemeColors flag. When the view attaches, the flag is acted on only
 * if no tint is set yet. The theme-based tint list is built lazily on first use and then cached in
 * themeTintList. setUseMaterialThemeColors can switch it on or off later; off clears the button
 * tint to null.
 */
package app.ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox {
    private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    /**
     * A ColorStateList returns the color of the first state set that matches, and each row here
     * pairs by index with the states array built in getMaterialThemeColorsTintList, so reordering
     * rows changes which color a state gets.
     */
    private static final int[][] checkedStates = {
            {android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_enabled, -android.R.attr.state_checked},
            {-android.R.attr.state_enabled, android.R.attr.state_checked},
            {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    /**
     * Cached after the first build and never rebuilt, so a later change of theme colors does not
     * reach an existing instance.
     */
    private ColorStateList themeTintList;
    private boolean useThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.checkboxStyle);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The overlay has to wrap the context before super runs, because the superclass reads its
        // styled attributes from the context it is given.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        Context themedContext = getContext();

        TypedArray a = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defStyleRes);
        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, a, R.styleable.MaterialCheckBox_buttonTint));
        }
        // Stored only here; it is applied in onAttachedToWindow rather than now.
        this.useThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        a.recycle();
    }

    /**
     * Builds the tint list once. Enabled and checked gets the full activated color, enabled and
     * unchecked gets onSurface at 54 percent, and both disabled states get onSurface at 38
     * percent, each layered over colorSurface.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (themeTintList == null) {
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);

            // One tint per entry of checkedStates, layered over the surface color
            int[] states = new int[checkedStates.length];
            states[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1f);
            states[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
            states[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            states[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            themeTintList = new ColorStateList(checkedStates, states);
        }
        return themeTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied on attach, not in the constructor, and only when
        // CompoundButtonCompat.getButtonTintList(this) yields null.
        if (useThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useThemeColors) {
        this.useThemeColors = useThemeColors;
        // Passing false sets a null tint, which also drops a tint that came from the buttonTint
        // attribute.
        CompoundButtonCompat.setButtonTintList(this, useThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}
