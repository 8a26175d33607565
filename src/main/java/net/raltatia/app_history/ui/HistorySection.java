/*
 * Binds one titled group of app history rows in a sectioned RecyclerView: the constructor sets the
 * item and header layouts, and the Section base class asks for view holders and binds rows by
 * their position within this section's list. Each row shows the app's icon, name and version, and
 * depending on the history type code also a date, a type label and a permission-change flag. A tap
 * opens a history or detail activity, and the popup button offers settings, store, share and
 * launch actions. Long presses on eligible rows report the header title and position to the
 * caller's listener, which can then use getItem and removeItem on the same list the count comes
 * from.
 */
package net.raltatia.app_history.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import sections.Section;
import sections.SectionParameters;
import app.flags.AppUtils;

import java.util.List;

import net.raltatia.app_history.R;
import net.raltatia.app_history.model.DataHistory;

public class HistorySection extends Section {
	private final Activity activity;
	private final String headerTitle;
	private final List<DataHistory> items;
	/**
	 * May be null; long presses are then consumed with no action.
	 */
	private final OnItemLongClickListener longClickListener;

    /**
     * コンストラクタ
     *
     */
    public HistorySection(
		Activity activity,
		String headerTitle,
		List<DataHistory> items,
		OnItemLongClickListener longClickListener
	) {
		super(
			SectionParameters.builder()
				.itemResourceId(R.layout.row_history_item)
				.headerResourceId(R.layout.row_header)
				.build()
		);

		this.activity = activity;
		this.headerTitle = headerTitle;
		// The list is kept by reference, so removeItem also changes the caller's list and
		// getContentItemsTotal follows it.
		this.items = items;
		this.longClickListener = longClickListener;
    }

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
		final HeaderViewHolder header = (HeaderViewHolder) holder;

		// A null or empty title shrinks the header row to zero width and height instead of showing
		// an empty bar.
		if (TextUtils.isEmpty(this.headerTitle)) {
			header.rowView.setLayoutParams(
				new RecyclerView.LayoutParams(0, 0)
			);
		} else {
			header.titleText.setText(this.headerTitle);
		}
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
		final ItemViewHolder item = (ItemViewHolder) holder;

		// 表示する項目を取得する
		final DataHistory history = this.getItem(position);

		// アイコンを指定する
		item.appIcon.setImageBitmap(AppUtils.bytesToBitmap(history.getNewAppIcon()));

		// アプリ名、バージョン、日付、時刻、状態を設定する
		item.appName.setText(history.getNewAppName());
		// Types 2 and 4 show an old-to-new version string and show the permission flag when the
		// old and new permission values differ; every other type shows only the new version and
		// hides the flag.
		if (history.getHistoryType() == 2 || history.getHistoryType() == 4) {
			item.versionText.setText(
				String.format(
					this.activity.getString(R.string.str_version_change),
					history.getOldVersionName(),
					history.getNewVersionName()
				)
			);
			item.changePermissionText.setVisibility(
				(
					AppUtils.isDifferent(
						history.getOldPermissions(),
						history.getNewPermissions()
					) ? View.VISIBLE : View.GONE
				)
			);
		} else {
			item.versionText.setText(
				String.format(
					this.activity.getString(R.string.str_version),
					history.getNewVersionName()
				)
			);
			item.changePermissionText.setVisibility(View.GONE);
		}
		// Type 0 hides the date and the label. A positive type is a one-based index into the title
		// array, so type 3 shows element 2, and the array needs at least as many entries as the
		// largest type.
		if (history.getHistoryType() > 0) {
			item.dateTimeText.setVisibility(View.VISIBLE);
			item.typeText.setVisibility(View.VISIBLE);
			item.dateTimeText.setText(
				new StringBuffer(history.getHistoryDate()).append(" ").append(history.getHistoryTime())
			);
			item.typeText.setText(
				this.activity.getResources().getStringArray(R.array.arr_history_title)[history.getHistoryType() - 1]
			);
		} else {
			item.dateTimeText.setVisibility(View.GONE);
			item.typeText.setVisibility(View.GONE);
		}
		// INVISIBLE keeps the label's space when enabled is 1, so the row layout stays the same
		// for enabled and disabled apps.
		item.disabledText.setVisibility(
			history.getEnabled() == 1 ? View.INVISIBLE : View.VISIBLE
		);

		// リスナを設定
		item.rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// アプリ情報画面を呼び出す
				final Intent intent;
				// Types 0 and 8 open the history screen and every other type opens the detail
				// screen; the whole DataHistory travels as the intent extra.
				if (history.getHistoryType() == 0 || history.getHistoryType() == 8) {
					intent = new Intent(activity, ActivityHistory.class);
				} else {
					intent = new Intent(activity, ActivityDetail.class);
				}
				intent.putExtra("data_history", history);
				activity.startActivity(intent);

				// 画面切替のアニメーションを無効にする
				activity.overridePendingTransition(0, 0);
			}
		});

		// 履歴種別が1〜7、または削除済みの場合はロングクリックリスナを設定する
		if ((history.getHistoryType() >= 1 && history.getHistoryType() <= 7) || history.getDeleted() == 1) {
			// position is this section's local index captured at bind time, and it is passed with
			// the header title so the listener can tell which section's item was pressed.
			item.rowView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (longClickListener != null) {
						longClickListener.onItemLongClick(view, headerTitle, position);
					}

					// Returning true consumes the long press, so the row's click listener does not
					// also fire.
					return true;
				}
			});
		} else {
			// A recycled holder keeps no listener from the row it showed before.
			item.rowView.setOnLongClickListener(null);
		}

		// リスナを設定
		item.popupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// ポップアップメニューを初期化する
				final PopupMenu popup = new PopupMenu(activity, view, Gravity.NO_GRAVITY, R.attr.actionOverflowMenuStyle, 0);
				final Menu menu = popup.getMenu();

				// メニュー項目を読み込む
				final MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.menu_popup, menu);

				// The click listener is set right after show in the same main-thread callback, so
				// no menu selection can be handled before it is attached.
				popup.show();

				// リスナを設定する
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// 選択されたメニューIDで処理を分岐する
						if (item.getItemId() == R.id.M_INFO) {
							AppUtils.openAppSettings(activity, history.getPackageName());

						} else if (item.getItemId() == R.id.M_PLAY) {
							AppUtils.openMarketPage(activity, history.getPackageName());

						} else if (item.getItemId() == R.id.M_SHARE) {
							AppUtils.shareApp(activity, history.getNewAppName(), history.getPackageName());

						} else if (item.getItemId() == R.id.M_RUN) {
							AppUtils.launchApp(activity, history.getPackageName());
						}

						// Returns true for every item, including ids that match no branch.
						return true;
					}
				});
			}
		});
	}

	/**
	 * データアイテムを取得
	 *
	 * @param position リストポジション
	 * @return 位置に該当する履歴データ
	 */
	public DataHistory getItem(int position) {
		
		return this.items.get(position);
	}

	/**
	 * データアイテムを削除
	 *
	 * @param position リストポジション
	 */
	public void removeItem(int position) {

		// Removing shifts later items down by one, so positions captured by earlier binds point at
		// the wrong rows until they are bound again.
		this.items.remove(position);
	}

	@Override
	public int getContentItemsTotal() {
		// A null list counts as an empty section.
		if (this.items == null) {
			return 0;
		} else {
			return this.items.size();
		}
	}

	@Override
	public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
		return new HeaderViewHolder(view);
	}

	@Override
	public RecyclerView.ViewHolder getItemViewHolder(View view) {
		return new ItemViewHolder(view);
	}

	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		private final View rowView;
		private final TextView titleText;

		public HeaderViewHolder(View itemView) {
			super(itemView);

			this.rowView = itemView;
			this.titleText = itemView.findViewById(R.id.TV_TITLE);
		}
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		private final View rowView;
		private final ImageView appIcon;
		private final TextView appName;
		private final TextView versionText;
		private final TextView dateTimeText;
		private final TextView typeText;
		private final TextView changePermissionText;
		private final ImageButton popupButton;
		private final TextView disabledText;

		public ItemViewHolder(View itemView) {
			super(itemView);

			this.rowView = itemView;
			this.appIcon = itemView.findViewById(R.id.IV_APP_ICON);
			this.appName = itemView.findViewById(R.id.TV_APP_NAME);
			this.versionText = itemView.findViewById(R.id.TV_VERSION);
			this.dateTimeText = itemView.findViewById(R.id.TV_DATETIME);
			this.typeText = itemView.findViewById(R.id.TV_TYPE);
			this.changePermissionText = itemView.findViewById(R.id.TV_CHANGE_PERMISSION);
			this.popupButton = itemView.findViewById(R.id.IB_POPUP);
			this.disabledText = itemView.findViewById(R.id.TV_DISABLE);
		}
	}

	/**
	 * Called only for rows of types 1 to 7 or rows marked deleted, with the section's header title
	 * and the row's position within the section.
	 */
	public interface OnItemLongClickListener {

		// ロングクリックイベント
		void onItemLongClick(View view, String sectionName, int position);
	}
}
