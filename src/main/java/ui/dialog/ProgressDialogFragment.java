/*
 * Shows a modal message dialog whose text and cancelability come from the arguments set by
 * newInstance. Touching outside never dismisses it. On cancel it posts an empty fragment result
 * keyed by its tag.
 */
package ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Objects;

import net.raltatia.app_history.R;

/**
 * プログレスダイアログ用DialogFragment
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(String message, boolean isCancelable) {
        ProgressDialogFragment f=new ProgressDialogFragment();
        Bundle args=new Bundle();
        args.putString("message",message);
        args.putBoolean("cancelable",isCancelable);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = requireActivity();
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = Objects.requireNonNull(layoutInflater).inflate(R.layout.dialog_progress, activity.findViewById(R.id.dialog_root));
        String message="";
        boolean cancelable=false;
        // Without arguments the message stays empty and the dialog cannot be cancelled.
        Bundle args=getArguments();
        if(args!=null){
            message=args.getString("message");
            cancelable=args.getBoolean("cancelable");
        }
        ((TextView)view.findViewById(R.id.TV_MESSAGE)).setText(message);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setView(view);
        Dialog dialog=builder.create();
        // Outside touches are blocked even when the dialog is cancelable, so cancelling then needs
        // the back action.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(cancelable);
        return dialog;
    }

    /**
     * The parent listens on the tag; the Bundle carries no data.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(getTag()!=null){
            getParentFragmentManager().setFragmentResult(getTag(),new Bundle());
        }
    }
}
