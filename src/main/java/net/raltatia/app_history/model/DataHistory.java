/*
 * A mutable record of one history entry for an app package. It holds old and new app name, icon,
 * version and permissions, plus several int flags. It travels between components as a Parcelable:
 * writeToParcel and the private Parcel constructor handle the same twenty fields in the same
 * order. Natural ordering is by package name, ignoring case, while AppListComparator gives a
 * display order by enabled state, then app name.
 */
package net.raltatia.app_history.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class DataHistory  implements Parcelable, Comparable<DataHistory> {
    private int mRecno = 0;  // 履歴レコード番号
    private int mHistoryType = 0;  // 履歴更新区分
    private String mHistoryDate = "";  // 履歴・日付
    private String mHistoryTime = "";  // 履歴・時間
    private String mPackageName = "";  // パッケージ名
    /**
     * Icons are raw byte arrays and stay null until set; a null survives a parcel round trip as
     * null.
     */
    private byte[] mOldAppIcon = null;  // アプリアイコン(旧)
    private String mOldAppName = "";  // アプリ名(旧)
    private long mOldVersionCode = 0;  // バージョンコード(旧)
    private String mOldVersionName = "";  // バージョン表示(旧)
    /**
     * Permission lists also default to null rather than an empty array, so readers must allow for
     * null.
     */
    private String[] mOldPermissions = null;  // 権限一覧(旧)
    private byte[] mNewAppIcon = null;  // アプリアイコン(新)
    private String mNewAppName = "";  // アプリ名(新)
    private long mNewVersionCode = 0;  // バージョンコード(新)
    private String mNewVersionName = "";  // バージョン表示(新)
    private String[] mNewPermissions = null;  // 権限一覧(新)
    private int mLaunchFlg = 0;  // 起動可能アプリフラグ
    private int mSystemFlg = 0;  // システムアプリフラグ
    private int mEnabled = 0;  // 有効/無効フラグ
    private int mDeleted = 0;  // 削除済フラグ
    private String mRecentChange = "";  // 履歴カタログ

    /**
     * Android uses this to rebuild instances and typed arrays from a Parcel; it goes through the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<DataHistory> CREATOR
            = new Parcelable.Creator<DataHistory>() {
        @Override
        public DataHistory createFromParcel(Parcel in) {
            return new DataHistory(in);
        }

        @Override
        public DataHistory[] newArray(int size) {
            return new DataHistory[size];
        }
    };

    public DataHistory() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. Moving or adding one field
     * on only one side shifts every later value, for example an int would be read where a string
     * was written.
     */
    private DataHistory(Parcel in) {
        mRecno = in.readInt();
        mHistoryType = in.readInt();
        mHistoryDate = in.readString();
        mHistoryTime = in.readString();
        mPackageName = in.readString();
        mOldAppIcon = in.createByteArray();
        mOldAppName = in.readString();
        mOldVersionCode = in.readLong();
        mOldVersionName = in.readString();
        mOldPermissions = in.createStringArray();
        mNewAppIcon = in.createByteArray();
        mNewAppName = in.readString();
        mNewVersionCode = in.readLong();
        mNewVersionName = in.readString();
        mNewPermissions = in.createStringArray();
        mLaunchFlg = in.readInt();
        mSystemFlg = in.readInt();
        mEnabled = in.readInt();
        mDeleted = in.readInt();
        mRecentChange = in.readString();
    }

    @Override
    public int compareTo(DataHistory other) {
        // Compares ignoring case, so "com.Example" and "com.example" return 0. A null package name
        // set through setPackageName makes this throw.
        return this.mPackageName.compareToIgnoreCase(other.mPackageName);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    public int getDeleted() {
        return mDeleted;
    }

    public int getEnabled() {
        return mEnabled;
    }

    public String getHistoryDate() {
        return mHistoryDate;
    }

    public String getHistoryTime() {
        return mHistoryTime;
    }

    public int getHistoryType() {
        return mHistoryType;
    }

    public byte[] getNewAppIcon() {
        return mNewAppIcon;
    }

    public String getNewAppName() {
        return mNewAppName;
    }

    public String[] getNewPermissions() {
        return mNewPermissions;
    }

    public String getNewVersionName() {
        return mNewVersionName;
    }

    public String[] getOldPermissions() {
        return mOldPermissions;
    }

    public String getOldVersionName() {
        return mOldVersionName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getRecentChange() {
        return mRecentChange;
    }

    public int getRecno() {
        return mRecno;
    }

    public void setDeleted(int deleted) {
        mDeleted = deleted;
    }

    public void setEnabled(int enabled) {
        mEnabled = enabled;
    }

    public void setHistoryDate(String historyDate) {
        mHistoryDate = historyDate;
    }

    public void setHistoryTime(String historyTime) {
        mHistoryTime = historyTime;
    }

    public void setHistoryType(int historyType) {
        mHistoryType = historyType;
    }

    public void setLaunchFlg(int launchFlg) {
        mLaunchFlg = launchFlg;
    }

    public void setNewAppIcon(byte[] newAppIcon) {
        mNewAppIcon = newAppIcon;
    }

    public void setNewAppName(String newAppName) {
        mNewAppName = newAppName;
    }

    public void setNewPermissions(String[] newPermissions) {
        mNewPermissions = newPermissions;
    }

    public void setNewVersionCode(long newVersionCode) {
        mNewVersionCode = newVersionCode;
    }

    public void setNewVersionName(String newVersionName) {
        mNewVersionName = newVersionName;
    }

    public void setOldAppIcon(byte[] oldAppIcon) {
        mOldAppIcon = oldAppIcon;
    }

    public void setOldAppName(String oldAppName) {
        mOldAppName = oldAppName;
    }

    public void setOldPermissions(String[] oldPermissions) {
        mOldPermissions = oldPermissions;
    }

    public void setOldVersionCode(long oldVersionCode) {
        mOldVersionCode = oldVersionCode;
    }

    public void setOldVersionName(String oldVersionName) {
        mOldVersionName = oldVersionName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setRecentChange(String recentChange) {
        mRecentChange = recentChange;
    }

    public void setRecno(int recno) {
        mRecno = recno;
    }

    public void setSystemFlg(int systemFlg) {
        mSystemFlg = systemFlg;
    }

    @Override
    public String toString() {
        // Only the package name is printed, so two entries for the same package look the same in
        // logs or adapters.
        return mPackageName;
    }

    /**
     * A new Collator is created for each comparator, so one instance can be reused for a whole
     * sort.
     */
    public static class AppListComparator implements Comparator<DataHistory> {
        private final Collator mCollatorJP = Collator.getInstance(Locale.JAPANESE);

        @Override
        public int compare(DataHistory lhs, DataHistory rhs) {
            // The arguments are swapped to sort in descending order: enabled 1 comes before 0.
            int result = Integer.compare(rhs.getEnabled(), lhs.getEnabled());
            if (result == 0) {
                // Ties on enabled are ordered by the new app name under Japanese collation rules
                // instead of raw char order.
                result =  mCollatorJP.compare(lhs.getNewAppName(), rhs.getNewAppName());
            }

            return result;
        }
    }

    /**
     * The field order here is the wire format that the Parcel constructor reads back; keep both in
     * step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRecno);
        dest.writeInt(mHistoryType);
        dest.writeString(mHistoryDate);
        dest.writeString(mHistoryTime);
        dest.writeString(mPackageName);
        dest.writeByteArray(mOldAppIcon);
        dest.writeString(mOldAppName);
        dest.writeLong(mOldVersionCode);
        dest.writeString(mOldVersionName);
        dest.writeStringArray(mOldPermissions);
        dest.writeByteArray(mNewAppIcon);
        dest.writeString(mNewAppName);
        dest.writeLong(mNewVersionCode);
        dest.writeString(mNewVersionName);
        dest.writeStringArray(mNewPermissions);
        dest.writeInt(mLaunchFlg);
        dest.writeInt(mSystemFlg);
        dest.writeInt(mEnabled);
        dest.writeInt(mDeleted);
        dest.writeString(mRecentChange);
    }
}
