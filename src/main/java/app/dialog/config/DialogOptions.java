/*
 * Immutable set of dialog settings built through the nested Builder. Each setter changes the
 * builder and returns it for chaining, and build() copies every builder field into a new
 * DialogOptions. Later changes to the builder do not reach options already built. The listener
 * stays null unless setListener is called, which is why its getter is marked nullable.
 */
package app.dialog.config;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import v1.q_2;

@SuppressWarnings("WeakerAccess")
public final class DialogOptions {

    private final boolean canceledOnTouchOutside;
    private final int inset;
    private final boolean cancelable;
    private final int style;
    private final q_2 listener;
    private final boolean fullscreen;

    /**
     * Package-private, so instances come only from Builder.build(). It reads the builder's private
     * fields directly, which the nesting allows.
     */
    DialogOptions(Builder builder) {
        canceledOnTouchOutside = builder.canceledOnTouchOutside;
        inset = builder.inset;
        cancelable = builder.cancelable;
        style = builder.style;
        listener = builder.listener;
        fullscreen = builder.fullscreen;
    }

    public int getStyle() {
        return style;
    }

    public int getInset() {
        return inset;
    }

    @RecentlyNullable
    public q_2 getListener() {
        return listener;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isCanceledOnTouchOutside() {
        return canceledOnTouchOutside;
    }

    public final boolean isFullscreen() {
        return fullscreen;
    }

    public static final class Builder {

        /**
         * Defaults when no setter is called: not cancelable, no cancel on outside touch, inset 0,
         * style 1, not fullscreen, and a null listener.
         */
        private boolean canceledOnTouchOutside = false;
        private int inset = 0;
        private boolean cancelable = false;
        private int style = 1;
        private q_2 listener;
        private boolean fullscreen = false;

        @RecentlyNonNull
        public DialogOptions build() {
            return new DialogOptions(this);
        }

        @RecentlyNonNull
        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        @RecentlyNonNull
        public Builder setInset(int inset) {
            this.inset = inset;
            return this;
        }

        @RecentlyNonNull
        public Builder setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }

        @RecentlyNonNull
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        @RecentlyNonNull
        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * The parameter is annotated non-null, but build() does not check it; skipping this call
         * leaves the listener null.
         */
        @RecentlyNonNull
        public Builder setListener(@RecentlyNonNull q_2 listener) {
            this.listener = listener;
            return this;
        }

    }

}
