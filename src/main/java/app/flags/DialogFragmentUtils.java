package app.flags;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;

/**
 * DialogFragmentに関するユーティリティークラスです。
 */
public class DialogFragmentUtils {

    /**
     * タグからダイアログを非表示にします。
     *
     * @param fragmentManager フラグメントマネージャ
     * @param tag タグ
     */
    public static void dismissDialogByTag(@Nullable FragmentManager fragmentManager,
                                          @Nullable String tag) {
        if (fragmentManager != null) {
            // If a fragment under this tag is not a DialogFragment, the cast throws
            // ClassCastException.
            DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag(tag);
            if (dialog != null) {
                // Also removes a fragment whose dialog is not created yet.
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * ダイアログを表示します。
     *
     * @param fragmentManager フラグメントマネージャー
     * @param dialog ダイアログフラグメント
     * @param tag タグ
     */
    public static void showDialog(@Nullable FragmentManager fragmentManager,
                                  @Nullable DialogFragment dialog,
                                  @Nullable String tag) {
        showDialogWithCallbacks(fragmentManager, dialog, tag, null, null);
    }

    /**
     * ダイアログを表示します。
     *
     * @param fragmentManager フラグメントマネージャー
     * @param dialog          ダイアログ
     * @param tag             タグ
     * @param observer        ライフサイクルオーナー
     * @param result          結果を受け取るリスナー
     */
    public static void showDialogWithCallbacks(@Nullable FragmentManager fragmentManager, @Nullable DialogFragment dialog,
                                               @Nullable String tag,
                                               @Nullable LifecycleOwner observer,
                                               @Nullable FragmentResultListener result) {
        // A null fragment manager makes this a no-op.
        if (fragmentManager != null) {
            if ((observer != null) && (result != null)) {
                // The listener is registered before the dialog is added, with the tag as the
                // request key, so the dialog has to send its result under its own tag.
                // Registration needs both observer and result.
                fragmentManager.setFragmentResultListener(tag, observer, result);
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(dialog, tag);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

}
