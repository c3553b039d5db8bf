// Stand-in for the ASP.NET SignalR Java client (not served by any registry): the log sink a
// connection writes to.
package microsoft.aspnet.signalr.client;

public interface Logger {
    void log(String message, LogLevel level);
}
