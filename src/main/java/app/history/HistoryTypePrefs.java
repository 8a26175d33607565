/*
 * Stores one int, history_type, in the shared HistoryStore, returning 0 until a value has been
 * set.
 */
package app.history;

import android.content.Context;

public class HistoryTypePrefs {
    private final HistoryStore store;

    public HistoryTypePrefs(Context context) {
        this.store = HistoryStore.getInstance(context);
    }

    public int getHistoryType() {
        return this.store.getInt("history_type",0);
    }

    public void setHistoryType(int type) {
        this.store.putInt("history_type",type);
    }
}
