// Stand-in for the ASP.NET SignalR Java client (not served by any registry): the Android
// platform marker passed to Platform.loadPlatformComponent. It holds nothing.
package microsoft.aspnet.signalr.client.http.android;

public class AndroidPlatformComponent {
}
