// Stand-in for the ASP.NET SignalR Java client (not served by any registry): only records the
// platform component the app loads; the stand-in's connection needs nothing from it.
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class Platform {
    private static AndroidPlatformComponent component;

    public static void loadPlatformComponent(AndroidPlatformComponent platformComponent) {
        component = platformComponent;
    }
}
