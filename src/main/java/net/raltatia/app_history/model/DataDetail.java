/*
 * A plain mutable record for one detail entry. It holds a type code, a change text, a permission's
 * ID, name and description, and int markers for added and deleted. There are only getters and
 * setters. Strings start empty and ints start at zero, so an unset field reads as "" or 0, not
 * null.
 */
package net.raltatia.app_history.model;

public class DataDetail {
    private int mDetailType = 0;  // 情報種別
    private String mRecentChange = "";  // 履歴カタログ
    private String mPermission = "";  //  アクセス権限(権限ID)
    private String mPermissionName = "";  //  アクセス権限(権限名)
    private String mPermissionDescription = "";  //  アクセス権限(説明)
    /**
     * Added and deleted are kept as ints rather than booleans, and the class places no limit on
     * their values.
     */
    private int mDeleted = 0;  // 削除済
    private int mAdded = 0;  // 追加済

    public int getAdded() {
        return mAdded;
    }

    public int getDeleted() {
        return mDeleted;
    }

    public int getDetailType() {
        return mDetailType;
    }

    public String getPermission() {
        return mPermission;
    }

    public String getPermissionDescription() {
        return mPermissionDescription;
    }

    public String getPermissionName() {
        return mPermissionName;
    }

    public String getRecentChange() {
        return mRecentChange;
    }

    public void setAdded(int added) {
        mAdded = added;
    }

    public void setDeleted(int deleted) {
        mDeleted = deleted;
    }

    public void setDetailType(int detailType) {
        mDetailType = detailType;
    }

    /**
     * The setters do no checks, so passing null replaces the empty default with null.
     */
    public void setPermission(String permission) {
        mPermission = permission;
    }

    public void setPermissionDescription(String permissionDescription) {
        mPermissionDescription = permissionDescription;
    }

    public void setPermissionName(String permissionName) {
        mPermissionName = permissionName;
    }

    public void setRecentChange(String recentChange) {
        mRecentChange = recentChange;
    }
}
