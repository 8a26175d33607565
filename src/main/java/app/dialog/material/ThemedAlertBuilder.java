/*
 * Builds AppCompat alert dialogs styled as Material dialogs. The constructor wraps the caller's
 * context in the Material theme overlay, resolves the dialog theme, reads the background insets
 * and prepares a surface-coloured shape drawable. The chainable setters only narrow the return
 * type of the AlertDialog.Builder calls, so chains keep this type. create() then builds the dialog
 * and applies the stored background and insets to its window, relying on state that construction
 * always sets first.
 */
package app.dialog.material;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.ViewCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.InsetDialogOnTouchListener;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

@SuppressWarnings("unused")
public class ThemedAlertBuilder extends AlertDialog.Builder {

    /**
     * Default style attribute and style, used for the context overlay, the insets and the shape
     * drawable, so all three read from one style.
     */
    private static final int defaultThemeAttr = R.attr.alertDialogStyle;

    private static final int defaultStyleResId = R.style.MaterialAlertDialog_MaterialComponents;

    /**
     * Theme attribute whose resolved resource id serves as the dialog theme when the caller passes
     * 0, and as an extra overlay on the wrapped context.
     */
    private static final int themeOverlayAttr = R.attr.materialAlertDialogTheme;

    @NonNull
    private final Rect insets;
    /**
     * Set only in the constructor; create() checks its type before setting elevation.
     */
    private Drawable background;

    public ThemedAlertBuilder(@NonNull Context context) {
        // Theme id 0 makes resolveThemeId fall back to the theme attribute.
        this(context, 0);
    }

    public ThemedAlertBuilder(@NonNull Context context, int themeResId) {
        // super receives the wrapped context, so getContext() below returns the themed one and
        // attributes resolve against the overlay.
        super(wrapContext(context), resolveThemeId(context, themeResId));
        Context themedContext = getContext();
        Resources.Theme theme = themedContext.getTheme();
        // The same insets feed both the background drawable and the touch listener in create(), so the
        // two stay aligned.
        insets = DialogInsets.getInsets(themedContext, defaultThemeAttr, defaultStyleResId);
        // Fill colour is the theme's colorSurface. The class name only labels the error the
        // library raises when that attribute is missing.
        int dialogBackgroundColor = MaterialColors.getColor(themedContext, R.attr.colorSurface, ThemedAlertBuilder.class.getCanonicalName());
        MaterialShapeDrawable baseMaterialShapeDrawable = new MaterialShapeDrawable(themedContext, null, defaultThemeAttr, defaultStyleResId);
        // The elevation overlay lets the surface tint follow the elevation set later in create().
        baseMaterialShapeDrawable.initializeElevationOverlay(themedContext);
        baseMaterialShapeDrawable.setFillColor(ColorStateList.valueOf(dialogBackgroundColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //Use dialogCornerRadius if available.
            TypedValue dialogCornerRadius = new TypedValue();
            theme.resolveAttribute(android.R.attr.dialogCornerRadius, dialogCornerRadius, true);
            float dialogCornerRadiusValue = dialogCornerRadius.getDimension(getContext().getResources().getDisplayMetrics());
            // A corner size is applied only when the attribute resolves to a dimension of zero or
            // more; otherwise the style's shape is kept.
            if (dialogCornerRadius.type == TypedValue.TYPE_DIMENSION && dialogCornerRadiusValue >= 0)
                baseMaterialShapeDrawable.setCornerSize(dialogCornerRadiusValue);
        }
        background = baseMaterialShapeDrawable;
    }

    @NonNull
    private static Context wrapContext(@NonNull Context context) {
        int overlayThemeResId = resolveThemeOverlayId(context);
        // The Material overlay is applied first and the resolved dialog theme wraps it, so the
        // dialog theme's values take precedence over the base overlay.
        Context wrapped = MaterialThemeOverlay.wrap(context, null, defaultThemeAttr, defaultStyleResId);
        if (overlayThemeResId != 0)
            return new ContextThemeWrapper(wrapped, overlayThemeResId);
        return wrapped;
    }

    private static int resolveThemeOverlayId(@NonNull Context context) {
        TypedValue themeOverlay = MaterialAttributes.resolve(context, themeOverlayAttr);
        // Returns 0 when the theme does not define the attribute; wrapContext and resolveThemeId
        // treat 0 as no theme.
        return themeOverlay == null ? 0 : themeOverlay.data;
    }

    private static int resolveThemeId(@NonNull Context context, int themeId) {
        if (themeId == 0)
            return resolveThemeOverlayId(context);
        return themeId;
    }

    @NonNull
    public ThemedAlertBuilder setListItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
        // The casts here and below hold because the parent setters return this builder.
        return (ThemedAlertBuilder) super.setItems(items, listener);
    }

    @NonNull
    public ThemedAlertBuilder setTitleResource(int titleId) {
        return (ThemedAlertBuilder) super.setTitle(titleId);
    }

    @Override
    @NonNull
    public ThemedAlertBuilder setTitle(@Nullable CharSequence title) {
        return (ThemedAlertBuilder) super.setTitle(title);
    }

    @Override
    @NonNull
    public ThemedAlertBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        return (ThemedAlertBuilder) super.setMultiChoiceItems(items, checkedItems, listener);
    }

    @NonNull
    public ThemedAlertBuilder setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
        return (ThemedAlertBuilder) super.setPositiveButton(textId, listener);
    }

    @Override
    @NonNull
    public ThemedAlertBuilder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        return (ThemedAlertBuilder) super.setPositiveButton(text, listener);
    }

    @Override
    @NonNull
    public ThemedAlertBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        return (ThemedAlertBuilder) super.setOnKeyListener(onKeyListener);
    }

    @NonNull
    public ThemedAlertBuilder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
        return (ThemedAlertBuilder) super.setNegativeButton(textId, listener);
    }

    @Override
    @NonNull
    public ThemedAlertBuilder setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        return (ThemedAlertBuilder) super.setNegativeButton(text, listener);
    }

    @Override
    @NonNull
    public ThemedAlertBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        return (ThemedAlertBuilder) super.setSingleChoiceItems(adapter, checkedItem, listener);
    }

    @Override
    @NonNull
    public ThemedAlertBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        return (ThemedAlertBuilder) super.setSingleChoiceItems(items, checkedItem, listener);
    }

    @NonNull
    public ThemedAlertBuilder setMessageResource(int messageId) {
        return (ThemedAlertBuilder) super.setMessage(messageId);
    }

    @Override
    @NonNull
    public ThemedAlertBuilder setMessage(CharSequence message) {
        return (ThemedAlertBuilder) super.setMessage(message);
    }

    @Override
    @NonNull
    public ThemedAlertBuilder setView(View view) {
        return (ThemedAlertBuilder) super.setView(view);
    }

    @Override
    @NonNull
    public AlertDialog create() {
        // Background and touch handling are set on the created dialog's window and decor view, not
        // on the builder.
        final AlertDialog dialog = super.create();
        Window window = dialog.getWindow();
        View decorView = window.getDecorView();
        // Copies the decor view's elevation into the shape, so its shadow and elevation overlay
        // match the window.
        if (background instanceof MaterialShapeDrawable)
            ((MaterialShapeDrawable) background).setElevation(ViewCompat.getElevation(decorView));
        // The inset wrapper leaves a transparent margin around the shape, sized by the insets read
        // in the constructor.
        window.setBackgroundDrawable(DialogInsets.createInsetDrawable(background, insets));
        decorView.setOnTouchListener(new InsetDialogOnTouchListener(dialog, insets));
        return dialog;
    }

    @Override
    @NonNull
    public ThemedAlertBuilder setAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
        return (ThemedAlertBuilder) super.setAdapter(adapter, listener);
    }

    @Override
    @NonNull
    public ThemedAlertBuilder setCustomTitle(View customTitleView) {
        return (ThemedAlertBuilder) super.setCustomTitle(customTitleView);
    }

    @Override
    @NonNull
    public ThemedAlertBuilder setIcon(Drawable icon) {
        return (ThemedAlertBuilder) super.setIcon(icon);
    }

}
