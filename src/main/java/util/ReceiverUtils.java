package util;

import android.content.BroadcastReceiver;

import app.history.AppExecutors;

public final class ReceiverUtils {
    /**
     * Runs the task on the disk executor and keeps the broadcast alive until it ends, also when it
     * throws.
     */
    public static void goAsync(BroadcastReceiver receiver, Runnable task) {
        final BroadcastReceiver.PendingResult pendingResult = receiver.goAsync();
        AppExecutors.getInstance().getDiskIoExecutor().execute(() -> {
            try {
                task.run();
            } finally {
                pendingResult.finish();
            }
        });
    }
}
