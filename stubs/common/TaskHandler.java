// Stand-in (stubs/): a handler wrapper on the player's looper.
package common;

import android.os.Handler;
import android.os.Looper;

public final class TaskHandler {
    public final Handler handler;

    public TaskHandler(Looper looper) {
        this.handler = new Handler(looper);
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
