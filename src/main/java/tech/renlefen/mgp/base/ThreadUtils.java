/*
 * checkUIThread tests for the main looper's thread; postUITask queues a task to run later on it.
 */
package tech.renlefen.mgp.base;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {

    public static boolean checkUIThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void postUITask(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
