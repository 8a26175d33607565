/*
 * Supplies one shared set of executors: a single background thread for disk work, a pool of three
 * threads for network work, and one that hands tasks to the Android main thread. The instance is
 * built lazily on the first getInstance call and reused after that.
 */
package app.history;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {
    private static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            // Queues the task on the main looper, so it runs later on the UI thread after the
            // caller returns, never inline.
            handler.post(runnable);
        }
    }

    private static AppExecutors instance;
    private final Executor diskIoExecutor;
    private final Executor networkExecutor;
    private final Executor mainThreadExecutor;

    private AppExecutors(Executor diskIOExecutor,Executor networkExecutor,Executor mainThreadExecutor) {
        this.diskIoExecutor = diskIOExecutor;
        this.networkExecutor = networkExecutor;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    public static AppExecutors getInstance() {
        if (instance == null) {
            synchronized (AppExecutors.class) {
                if (instance == null) {
                    // The single-thread executor runs disk tasks one at a time in the order they
                    // were submitted, so two disk tasks never overlap.
                    instance = new AppExecutors(Executors.newSingleThreadExecutor(),Executors.newFixedThreadPool(3),new MainThreadExecutor());
                }
            }
        }
        return instance;
    }

    public Executor getDiskIoExecutor() {
        return diskIoExecutor;
    }

    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }
}
