package work;

import android.content.Context;

import androidx.work.ForegroundInfo;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

/**
 * Has a single abstract method, so it can be supplied as a lambda or a method reference.
 */
public interface ForegroundUpdater {

    /**
     * Sets the foreground information for the work with the given id.
     *
     * @param context        the {@link Context}
     * @param workSpecId     the id of the work
     * @param foregroundInfo the {@link ForegroundInfo} to use
     * @return a future for the update
     */
    ListenableFuture<Void> setForegroundAsync(
            Context context,
            UUID workSpecId,
            ForegroundInfo foregroundInfo);
}
