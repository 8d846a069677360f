/*
 * Background thread of a verification session; FaceVerifyUtils.destroyProcess shuts it down.
 */
package internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProcessWorker {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void shutdown() {
        executor.shutdownNow();
    }
}
