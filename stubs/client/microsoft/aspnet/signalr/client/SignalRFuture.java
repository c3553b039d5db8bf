// Stand-in for the ASP.NET SignalR Java client (not served by any registry): the result of a
// connect or an invoke, a thin wrapper over CompletableFuture.
package microsoft.aspnet.signalr.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Only get() here; SignalR's SignalRFuture is a Future with done and onError callbacks as well.
 */
public class SignalRFuture<V> {
    private final CompletableFuture<V> future;

    public SignalRFuture(CompletableFuture<V> future) {
        this.future = future;
    }

    /** Waits for the result; a failure comes out as ExecutionException with the cause inside. */
    public V get() throws InterruptedException, ExecutionException {
        return future.get();
    }
}
