// Stand-in for the ASP.NET SignalR Java client (not served by any registry): receives every
// pushed call as its whole JSON object ({"M": method, "A": [args]}).
package microsoft.aspnet.signalr.client;

import com.google.gson.JsonElement;

public interface MessageReceivedHandler {
    void onMessageReceived(JsonElement json);
}
