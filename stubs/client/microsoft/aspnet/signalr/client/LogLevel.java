// Stand-in for the ASP.NET SignalR Java client (not served by any registry): log levels.
package microsoft.aspnet.signalr.client;

public enum LogLevel {
    Critical, Error, Warning, Information, Verbose
}
