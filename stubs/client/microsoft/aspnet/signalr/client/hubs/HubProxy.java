// Stand-in for the ASP.NET SignalR Java client (not served by any registry): one hub of a
// HubConnection. Handlers registered with on(...) get the pushed calls of that method name;
// invoke(...) posts a call to the server. Wire format: stubs/server/backend/Hub.java.
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubProxy {
    private final HubConnection connection;
    private final String hubName;
    private final Gson gson = new Gson();
    // Method name -> handler taking the call's first argument as JSON.
    private final Map<String, Consumer<JsonElement>> handlers = new ConcurrentHashMap<>();

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    String getHubName() {
        return hubName;
    }

    /** Registers the handler for pushed calls of this method; the first argument is converted with Gson to type. */
    public <T> void on(String method, SubscriptionHandler1<T> handler, Class<T> type) {
        // Replaces any earlier handler for the method here; SignalR's on adds another handler, and
        // all of them run.
        handlers.put(method, arg -> handler.run(gson.fromJson(arg, type)));
    }

    /** Posts {"M": method, "A": [args]} to the server on a background thread. */
    public SignalRFuture<Void> invoke(String method, Object... args) {
        JsonObject call = new JsonObject();
        call.addProperty("M", method);
        call.add("A", gson.toJsonTree(args));
        return connection.send(call.toString());
    }

    // Called by HubConnection's reader thread for each pushed call.
    void dispatch(String method, JsonElement firstArg) {
        Consumer<JsonElement> handler = handlers.get(method);
        if (handler != null) {
            handler.accept(firstArg);
        }
    }
}
