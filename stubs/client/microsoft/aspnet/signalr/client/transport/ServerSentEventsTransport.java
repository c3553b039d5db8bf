// Stand-in for the ASP.NET SignalR Java client (not served by any registry): selects the
// server-sent-events transport. HubConnection itself reads the event stream, so this class
// carries nothing; the logger goes unused (the connection logs through its own).
package microsoft.aspnet.signalr.client.transport;

import microsoft.aspnet.signalr.client.Logger;

public class ServerSentEventsTransport {
    public ServerSentEventsTransport(Logger logger) {
    }
}
