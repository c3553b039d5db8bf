// Stand-in for the school's SignalR hub (and backend), which can't be had here: the hub side of the
// stand-in server. Its wire format is the stand-in's own: a client opens
// GET signalr/hubs/connect?UserID=<id>&hub=<name> and keeps a text/event-stream open; every call
// the server pushes is one line `data: {"M": "<method>", "A": [<args>]}` and a blank line.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Hub {
    /** The open event streams of each user id (a user may have several screens connected). */
    private final Map<String, List<HttpExchange>> streams = new HashMap<>();

    /** Answers 200 text/event-stream and keeps the exchange open; the handler thread is freed. */
    synchronized void open(String userId, HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0); // length 0: chunked, streamed until stop() or the client leaves
        ex.getResponseBody().flush();
        streams.computeIfAbsent(userId, k -> new ArrayList<>()).add(ex);
    }

    /** Pushes one call to every open stream of these users; a stream that fails is dropped. */
    synchronized void push(Collection<String> userIds, String method, JsonElement... args) {
        JsonObject call = new JsonObject();
        call.addProperty("M", method);
        JsonArray a = new JsonArray();
        for (JsonElement arg : args) a.add(arg);
        call.add("A", a);
        byte[] line = ("data: " + BackendServer.GSON.toJson(call) + "\n\n").getBytes(StandardCharsets.UTF_8);
        for (String id : userIds) {
            List<HttpExchange> list = streams.getOrDefault(id, List.of());
            for (Iterator<HttpExchange> it = list.iterator(); it.hasNext(); ) {
                HttpExchange ex = it.next();
                try {
                    OutputStream os = ex.getResponseBody();
                    os.write(line);
                    os.flush();
                } catch (IOException | RuntimeException gone) {
                    it.remove();
                    ex.close();
                }
            }
        }
    }

    synchronized void closeAll() {
        for (List<HttpExchange> list : streams.values())
            for (HttpExchange ex : list) ex.close();
        streams.clear();
    }
}
