package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.flags.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import net.raltatia.app_history.R;

/**
 * バージョン情報ダイアログ用DialogFragment
 */
public class AboutDialogFragment extends DialogFragment {

    /**
     * The argument Bundle stays empty because the dialog takes no parameters.
     */
    public static AboutDialogFragment newInstance() {
        AboutDialogFragment f=new AboutDialogFragment();
        Bundle args=new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Kept in a field so the icon click listener, which runs after onCreateDialog returns, can
     * still reach the activity.
     */
    private FragmentActivity hostActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        hostActivity = requireActivity();
        LayoutInflater layoutInflater = (LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = Objects.requireNonNull(layoutInflater).inflate(R.layout.dialog_about, hostActivity.findViewById(R.id.dialog_root));
        TextView tvName = view.findViewById(R.id.TV_NAME);
        TextView tvVer = view.findViewById(R.id.TV_VER);
        TextView tvCopyRight = view.findViewById(R.id.TV_COPYRIGHT);
        TextView tvDescription = view.findViewById(R.id.TV_DESCRIPTION);
        String subName= getString(R.string.app_name_sub);
        // An empty sub-name shows the app name alone; otherwise name "Foo" with sub-name "Lite"
        // becomes "Foo (Lite)".
        if(TextUtils.isEmpty(subName)) {
            tvName.setText(getString(R.string.app_name));
        }else{
            tvName.setText(new StringBuilder(getString(R.string.app_name)).append(" (").append(subName).append(")"));
        }
        tvCopyRight.setText(String.format(getString(R.string.app_copyright), Calendar.getInstance().get(Calendar.YEAR)));
        // A failure in the package lookup, asset open or read is printed and swallowed, so the
        // dialog still opens. The version is set before the asset is opened, so it still shows
        // when the description cannot be read.
        try {
            PackageInfo packageInfo = hostActivity.getPackageManager().getPackageInfo(
                    hostActivity.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            tvVer.setText(new StringBuilder("Ver ").append(packageInfo.versionName));
            // A Japanese default locale reads description.txt, and every other language reads
            // description-en.txt.
            InputStream in = requireContext().getAssets().open(Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage()) ? "description.txt" : "description-en.txt");
            StringBuilder buf = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    buf.append(line);
                    buf.append('\n');
                }
            }
            // Every line was followed by '\n', so this drops the extra newline after the last
            // line.
            buf.deleteCharAt((buf.length())-1);
            tvDescription.setText(buf.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        View btn = view.findViewById(R.id.IB_ICON);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openMarketApp(hostActivity, hostActivity.getPackageName());
            }
        });
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(hostActivity);
        builder.setView(view);
        return builder.create();
    }

    /**
     * Only a tagged instance reports, using the tag as the result key. The Bundle is empty, so
     * listeners learn only that the dialog was cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(getTag()!=null){
            getParentFragmentManager().setFragmentResult(getTag(),new Bundle());
        }
    }
}
