/*
 * Hosts the settings screen: on first creation the activity places a preference fragment in its
 * container, offers menu actions for the about dialog, a developer list, a follow page and the
 * privacy policy, and turns the back key into a restart of the main activity on a cleared task.
 * When the about dialog reports its result under the key DIALOG_ABOUT, the shared result listener
 * asks for an in-app review. The nested fragment hands every clickable preference to one handler
 * class that tells them apart by identity. That handler opens the channel settings or a ringtone
 * picker, whose pick is stored and echoed in the summary. It also runs a history rebuild or
 * deletion on a disk executor behind a progress dialog, which the main thread dismisses when the
 * result arrives.
 */
package net.raltatia.app_history.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.history.AppExecutors;
import app.history.AppPreferences;
import app.history.HistoryRepository;
import app.history.Result;
import ui.dialog.AboutDialogFragment;
import ui.dialog.ProgressDialogFragment;
import app.flags.AppUtils;
import app.flags.DialogFragmentUtils;
import app.flags.NotificationHelper;

import java.util.Objects;

import net.raltatia.app_history.R;

/**
 * 設定画面
 *
 */
public class ActivitySetting extends AppCompatActivity {
	
	// 他Fragment・Activityとのコミュニケーションを取るためのリスナ
	private final FragmentResultListener resultListener;

	/**
	 * コンストラクタ
	 *
	 */
	public ActivitySetting() {
		// One listener instance is built per activity and handed to the about dialog helper, so
		// every fragment result it gets goes to showAboutReview, which filters by request key.
		this.resultListener = (requestKey, result) -> {
			this.showAboutReview(requestKey, result);
		};
	}

	/**
	 * レビューリクエストを表示
	 *
	 */
	private void showAboutReview(String requestKey, Bundle result) {
		// Only the about dialog's result starts a review request; any other key is ignored.
		if (requestKey.equals("DIALOG_ABOUT")) {
			try {
				final ReviewManager manager = ReviewManagerFactory.create(getApplicationContext());
				// The review flow is asynchronous: the request yields a ReviewInfo task, and only
				// a successful task's info is passed to launchReviewFlow with this activity as
				// host, so a failed request shows nothing.
				manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
					@Override
					public void onComplete(Task<ReviewInfo> task) {
						if (task.isSuccessful()) {
							manager.launchReviewFlow(ActivitySetting.this, task.getResult());
						}
					}
				});
			} catch (Exception e) {
				// An exception while creating the manager or attaching the listener is only
				// printed, and the settings screen carries on without a review prompt.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void finish() {

		// The override follows super.finish() so that it applies to the exit transition that
		// finish starts, and 0, 0 removes both enter and exit animations.
		super.finish();

		// 画面切替のアニメーションを無効にする
		this.overridePendingTransition(0, 0);
	}

	/**
	 * バックキーで親Activityに戻る
	 *
	 */
	@Override
	public void onBackPressed() {

		// 親Activityのインテントを作成
		final Intent intentParent = new Intent(this.getApplicationContext(), ActivityMain.class);
		// NEW_TASK together with CLEAR_TASK discards the current task, including this activity,
		// and starts the main activity as its new root, so back never returns here.
		intentParent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// 親Activityを表示
		this.startActivity(intentParent);

		// 画面切替のアニメーションを無効にする
		this.overridePendingTransition(0, 0);
		
		// This calls the overridden finish above, so the zero-animation override is applied once
		// more for this exit.
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting);

		// フラグメントを紐付け
        if (savedInstanceState == null) {
            // The fragment is added only on first creation, because after a configuration change
            // the fragment manager restores the existing one, and replacing it again would swap in
            // a fresh instance.
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.FL_SETTING, new SettingsFragment())
                .commit();
        }
		
		// アクションバーに戻る削除
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			// With the up arrow hidden, leaving the screen goes through onBackPressed, which
			// rebuilds the main task.
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// メニュー項目をセット
		this.getMenuInflater().inflate(R.menu.menu_setting, menu);
		return true;
	}

	/**
	 * 開発者リストのアイテムをクリック
	 *
	 */
	private void onDeveloperItemClicked(String[] values, DialogInterface dialog, int which) {
		// which is the tapped row's index; entries and values are parallel arrays read from
		// resources, so they must have the same length and order for the index to pick the value
		// that belongs to the shown entry.
		AppUtils.openDeveloperPage(
			ActivitySetting.this,
			values[which]
		);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// 選択されたメニューIDで処理を分岐する
		if (item.getItemId() == R.id.M_ABOUT) {
			// The dialog is shown under the tag DIALOG_ABOUT together with the activity's result
			// listener, so its result comes back to showAboutReview with that key.
			DialogFragmentUtils.showDialogWithCallbacks(
				this.getSupportFragmentManager(),
				AboutDialogFragment.newInstance(),
				"DIALOG_ABOUT",
				this,
				this.resultListener
			);

		} else if (item.getItemId() == R.id.M_DEVELOPER) {
			final String[] entries = getResources().getStringArray(R.array.developer_entries);
			final String[] values = getResources().getStringArray(R.array.developer_values);

			final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
				this,
				R.style.MyAlertDialogTheme_Monospace
			);
			builder.setTitle(R.string.menu_developer);
			builder.setNegativeButton(android.R.string.cancel, null);
			// Each entry becomes one list row, and tapping a row closes the dialog and passes the
			// row index to onDeveloperItemClicked.
			builder.setItems(
				entries,
				(dialog, which) -> onDeveloperItemClicked(values, dialog, which)
			);
			builder.show();

		} else if (item.getItemId() == R.id.M_FOLLOW) {
			AppUtils.openTwitterProfile(this, "example_developer");

		} else if (item.getItemId() == R.id.M_PRIVACY) {
			AppUtils.openPrivacyPolicy(this);

		} else {
			// Unknown ids fall through to the superclass, while the handled branches reach return
			// true and consume the selection.
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	protected void onResume() {
		
		// Clears the pending transition each time the screen comes to the front, including on
		// return from the ringtone picker.
		super.onResume();
		
		// 画面切替のアニメーションを無効にする
		this.overridePendingTransition(0, 0);
	}

	/**
	 * 設定フラグメント
	 *
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * Stores the chosen notification sound as a URI string, where an empty string means silent
		 * and null means nothing has been stored yet.
		 */
		private AppPreferences ringtoneStore;

		private Preference channelPermissionPref;
		private Preference ringtonePref;
		private Preference rebuildPref;
		private Preference deletePref;

		// 通知音選択ランチャ
		private ActivityResultLauncher<Intent> ringtonePickerLauncher;

		/**
		 * Set in onCreatePreferences and used as the context for ringtone titles, dialogs, toasts
		 * and the repository calls, including those on the disk executor.
		 */
		private FragmentActivity hostActivity;

		/**
		 * 通知音選択画面の結果を受け取る。
		 *
		 * @param result Activityリザルトオブジェクト
		 */
		private void onRingtonePicked(ActivityResult result) {
			// A cancelled picker leaves the stored sound unchanged.
			if (result.getResultCode() == Activity.RESULT_OK) {
				Intent intent = result.getData();
				if (intent != null) {
					Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

					// The picker returns a null URI when silent is chosen. That is stored as an
					// empty string, which both the summary and the next picker launch read as
					// silent.
					ringtoneStore.setNotificationRingtone(uri == null ? "" : uri.toString());
					updateRingtoneSummary();
				}
			}
		}

		/**
		 * 通知音の選択ランチャを登録する。
		 *
		 */
		private void registerRingtonePicker() {
			// registerForActivityResult has to run while the fragment is being created; here it
			// runs at the end of onCreatePreferences, before the fragment starts.
			this.ringtonePickerLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> onRingtonePicked(result)
			);
		}

		/**
		 * 通知音の表示を更新する。
		 *
		 */
		private void updateRingtoneSummary() {
			String uriString = ringtoneStore.getNotificationRingtone();

			// Null or empty shows the silent label.
			if (TextUtils.isEmpty(uriString)) {
				this.ringtonePref.setSummary(R.string.pref_notification_permission_ringtone_silent);
			} else {
				Ringtone ringtone = RingtoneManager.getRingtone(hostActivity, Uri.parse(uriString));
				// A stored URI that no longer resolves to a ringtone clears the summary rather
				// than leaving a stale title.
				if (ringtone == null) {
					this.ringtonePref.setSummary(null);
				} else {
					this.ringtonePref.setSummary(ringtone.getTitle(hostActivity));
				}
			}
		}

		@Override
		public void onPause() {
			// The listener is unregistered before the super call, mirroring the registration in
			// onResume, which happens after super.
			this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();

			this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Every key looked up below must exist in this XML; each requireNonNull throws during
			// creation if one is missing.
			this.setPreferencesFromResource(R.xml.pref_setting, rootKey);
			this.hostActivity = this.requireActivity();

			this.ringtoneStore = new AppPreferences(this.hostActivity);

			// カテゴリを取得
			PreferenceCategory notificationCategory = this.findPreference("category_notification");
			Objects.requireNonNull(notificationCategory);

			// チャンネル設定項目を取得して初期化する
			this.channelPermissionPref = this.findPreference("channel_permission");
			Objects.requireNonNull(this.channelPermissionPref);
			// All four clickable preferences get instances of the same handler class, which
			// dispatches by comparing the passed preference against these fields.
			this.channelPermissionPref.setOnPreferenceClickListener(new PreferenceClickHandler());

			// Android 7以前の場合は非表示に設定する
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				// Notification channels exist only from API 26, so below that level the channel
				// shortcut is removed.
				notificationCategory.removePreference(this.channelPermissionPref);
			}

			// 通知音選択項目を取得して初期化する
			this.ringtonePref = this.findPreference("pick_notification_ringtone");
			Objects.requireNonNull(this.ringtonePref);
			this.ringtonePref.setOnPreferenceClickListener(new PreferenceClickHandler());
			// The summary is filled before the removal below, so on API 26 and later it is still
			// computed for an item that is then dropped.
			updateRingtoneSummary();

			// Android 8以上の場合は非表示に設定する
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// From API 26 sound and vibration belong to the channel, so the app-level ringtone
				// and vibration items are removed.
				notificationCategory.removePreference(this.ringtonePref);
			}

			// Android 8以上の場合は非表示に設定する
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Preference vibration = this.findPreference("notification_permission_vibration");
				Objects.requireNonNull(vibration);
				notificationCategory.removePreference(vibration);
			}

			// 閲覧履歴再作成
			this.rebuildPref = this.findPreference("rebuild");
			Objects.requireNonNull(this.rebuildPref);
			this.rebuildPref.setOnPreferenceClickListener(new PreferenceClickHandler());

			// 閲覧履歴削除
			this.deletePref = this.findPreference("delete_history");
			Objects.requireNonNull(this.deletePref);
			this.deletePref.setOnPreferenceClickListener(new PreferenceClickHandler());

			// 通知音選択ランチャを登録
			registerRingtonePicker();
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		}

		/**
		 * 設定項目のクリックハンドラ
		 *
		 */
		private class PreferenceClickHandler implements Preference.OnPreferenceClickListener {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Branches compare by reference with the fields set in onCreatePreferences; a
				// preference that matches none of them is still reported as handled.
				if (preference == channelPermissionPref) {
					// 通知設定画面を表示する
					NotificationHelper.openChannelSettings(hostActivity, "changed_permissions");

				} else if (preference == ringtonePref) {
					// 通知音設定画面を表示する
					Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					// The picker lists notification sounds with both a default row and a silent
					// row, and the default row maps to the system default notification URI.
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

					String ringtone = ringtoneStore.getNotificationRingtone();
					// The current choice is preselected. Null means nothing stored, so the system
					// default is marked; empty means silent, passed as a null URI; any other value
					// is parsed as the stored URI.
					if (ringtone != null) {
						if (ringtone.length() == 0) {
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
						} else {
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
						}
					} else {
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
					}

					// The result arrives in onRingtonePicked, and the override right after launch
					// opens the picker without animation.
					ringtonePickerLauncher.launch(intent);
					hostActivity.overridePendingTransition(0, 0);

				} else if (preference == rebuildPref) {
					// メッセージを表示
					final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(hostActivity);
					builder.setMessage(R.string.msg_set_initial_data_confirm);
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							/**
							 * 閲覧履歴の再作成結果を表示する。
							 *
							 * @param result リザルトオブジェクト
							 */
							private void showRebuildResult(Result result) {
								// Runs on the main thread; the progress dialog is dismissed by the
								// same tag it was shown with, and then the repository's message is
								// toasted.
								DialogFragmentUtils.dismissDialogByTag(getParentFragmentManager(), "DIALOG_REBUILD_PROGRESS");
								Toast.makeText(hostActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
							}

							/**
							 * 閲覧履歴の再作成を実行する。
							 *
							 */
							private void runRebuild() {
								// Runs on the disk executor so the repository work stays off the
								// main thread, and the result is posted to the main-thread
								// executor because the dialog and the toast must be handled there.
								final Result result = HistoryRepository.refreshAppList(hostActivity);

								AppExecutors.getInstance().getMainThreadExecutor().execute(() -> showRebuildResult(result));
							}

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The progress dialog is requested before the job is queued, so
								// the dismissal that showRebuildResult posts later finds it by its
								// tag.
								DialogFragmentUtils.showDialog(
									getParentFragmentManager(),
									ProgressDialogFragment.newInstance(
										getString(R.string.msg_set_initial_data_wait),
										false
									),
									"DIALOG_REBUILD_PROGRESS"
								);
								AppExecutors.getInstance().getDiskIoExecutor().execute(() -> runRebuild());
							}
						}
					);
					builder.show();

				} else if (preference == deletePref) {
					// メッセージを表示
					final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(hostActivity);
					builder.setMessage(R.string.msg_delete);
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							/**
							 * 閲覧履歴の削除結果を表示する。
							 *
							 * @param result リザルトオブジェクト
							 */
							private void showDeleteResult(Result result) {
								// Follows the rebuild path with its own tag, so the two progress
								// dialogs never dismiss each other.
								DialogFragmentUtils.dismissDialogByTag(getParentFragmentManager(), "DIALOG_DELETE_PROGRESS");
								Toast.makeText(hostActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
							}

							/**
							 * 閲覧履歴の削除を実行する。
							 *
							 */
							private void runDelete() {
								// clearHistory runs on the disk executor, and its result goes back
								// to the main thread for the dismissal and the toast.
								final Result result = HistoryRepository.clearHistory(hostActivity);

								AppExecutors.getInstance().getMainThreadExecutor().execute(() -> showDeleteResult(result));
							}

							@Override
							public void onClick(DialogInterface dialog, int which) {
								DialogFragmentUtils.showDialog(
									getParentFragmentManager(),
									ProgressDialogFragment.newInstance(
										getString(R.string.msg_delete_history_data_wait),
										false
									),
									"DIALOG_DELETE_PROGRESS"
								);
								AppExecutors.getInstance().getDiskIoExecutor().execute(() -> runDelete());
							}
						}
					);
					builder.show();
				}

				// Every click is consumed, including one on a preference that matches no branch.
				return true;
			}
		}
	}
}
