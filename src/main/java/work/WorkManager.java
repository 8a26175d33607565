/*
 * Abstract work-scheduling entry point whose static methods hand instance lookup and setup to
 * impl.WorkManagerImpl. Subclasses supply the enqueue operations. The single-request enqueue wraps
 * its argument in a one-element list.
 */
package work;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;

import java.util.Collections;
import java.util.List;

@SuppressLint("AddedAbstractMethod")
public abstract class WorkManager {

    protected WorkManager() {
    }

    public static WorkManager getInstance(Context context) {
        return impl.WorkManagerImpl.getInstance(context);
    }

    public static void initialize(Context context, Configuration configuration) {
        impl.WorkManagerImpl.initialize(context, configuration);
    }

    public abstract Operation enqueue(List<? extends WorkRequest> requests);

    /**
     * Declared final so every single-request enqueue goes through the list overload.
     */
    public final Operation enqueue(WorkRequest request) {
        return enqueue(Collections.singletonList(request));
    }

    public abstract Operation enqueueUniqueWork(String uniqueWorkName,
                                                ExistingWorkPolicy existingWorkPolicy,
                                                List<OneTimeWorkRequest> requests);

    public abstract Operation a(String name);
}
