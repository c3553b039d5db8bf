// Stand-in for the ASP.NET SignalR Java client (not served by any registry): called when an
// open connection's stream breaks.
package microsoft.aspnet.signalr.client;

public interface ErrorCallback {
    void onError(Throwable error);
}
