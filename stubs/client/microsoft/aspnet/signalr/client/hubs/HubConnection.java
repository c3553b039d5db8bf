// Stand-in for the ASP.NET SignalR Java client (not served by any registry): a connection to
// one hub over plain HTTP. start() opens a server-sent-events stream and a daemon thread hands
// each pushed call to the handlers; invoke calls are POSTed. Wire format: stubs/server/backend/Hub.java.
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

public class HubConnection {
    private final String url;
    private final String queryString;
    private final Logger logger;
    private HubProxy proxy;

    private final List<Runnable> connectedCallbacks = new CopyOnWriteArrayList<>();
    private final List<ErrorCallback> errorCallbacks = new CopyOnWriteArrayList<>();
    private final List<MessageReceivedHandler> receivedHandlers = new CopyOnWriteArrayList<>();

    private static final int POLL_MS = 1000;
    private volatile boolean disconnecting;

    /** url is the hub URL itself (useDefaultUrl is ignored); queryString is appended as is. */
    public HubConnection(String url, String queryString, boolean useDefaultUrl, Logger logger) {
        this.url = url;
        this.queryString = queryString;
        this.logger = logger;
    }

    public HubProxy createHubProxy(String hubName) {
        proxy = new HubProxy(this, hubName);
        return proxy;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Completes once the server answered 200 to GET <url>/connect; fails with the IOException otherwise. */
    public SignalRFuture<Void> start(ServerSentEventsTransport transport) {
        // The transport argument goes unused here; the SignalR client connects through the
        // transport it is given.
        CompletableFuture<Void> started = new CompletableFuture<>();
        disconnecting = false;
        Thread reader = new Thread(() -> connectAndRead(started), "signalr-sse");
        reader.setDaemon(true);
        reader.start();
        return new SignalRFuture<>(started);
    }

    /** Runs on every successful connect from now on. */
    public void connected(Runnable callback) {
        // This, error and received each add another callback here; in the SignalR client, each
        // call replaces the one set before.
        connectedCallbacks.add(callback);
    }

    /** Runs when the stream breaks while the app did not ask to disconnect. */
    public void error(ErrorCallback callback) {
        errorCallbacks.add(callback);
    }

    /** Gets every pushed call as its whole JSON object. */
    public void received(MessageReceivedHandler handler) {
        receivedHandlers.add(handler);
    }

    /** Stops the reader thread, which closes the stream within POLL_MS. */
    public void disconnect() {
        disconnecting = true;
        logger.log("Disconnected", LogLevel.Information);
    }

    private void connectAndRead(CompletableFuture<Void> started) {
        HttpURLConnection c;
        InputStream in;
        try {
            String connectUrl = endpoint("connect");
            logger.log("Connecting to " + connectUrl, LogLevel.Information);
            c = (HttpURLConnection) new URL(connectUrl).openConnection();
            c.setRequestProperty("Accept", "text/event-stream");
            c.setConnectTimeout(10_000);
            // The JDK's HttpURLConnection can't be closed from another thread while a read blocks
            // on it, so reads time out every POLL_MS to check for disconnect(). It only takes
            // effect if set before connecting, so the server must answer within POLL_MS too.
            c.setReadTimeout(POLL_MS);
            int code = c.getResponseCode();
            if (code != 200) {
                throw new IOException("Hub answered HTTP " + code);
            }
            in = new BufferedInputStream(c.getInputStream());
        } catch (IOException e) {
            logger.log("Connect failed: " + e, LogLevel.Error);
            started.completeExceptionally(e);
            return;
        }
        logger.log("Connected", LogLevel.Information);
        for (Runnable callback : connectedCallbacks) {
            callback.run();
        }
        started.complete(null);

        // Read byte by byte so a timeout in the middle of a line loses nothing.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            while (!disconnecting) {
                int b;
                try {
                    b = in.read();
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (b == -1) {
                    throw new IOException("Hub closed the stream");
                }
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                String text = line.toString(StandardCharsets.UTF_8);
                line.reset();
                if (text.startsWith("data:")) {
                    dispatch(text.substring("data:".length()).trim());
                }
            }
        } catch (IOException e) {
            if (!disconnecting) {
                logger.log("Connection lost: " + e, LogLevel.Error);
                for (ErrorCallback callback : errorCallbacks) {
                    callback.onError(e);
                }
            }
        } finally {
            c.disconnect();
        }
    }

    // One pushed call: {"M": "<method>", "A": [<args>]}.
    private void dispatch(String data) {
        JsonObject call = JsonParser.parseString(data).getAsJsonObject();
        logger.log("Received " + call, LogLevel.Verbose);
        for (MessageReceivedHandler handler : receivedHandlers) {
            handler.onMessageReceived(call);
        }
        JsonArray args = call.getAsJsonArray("A");
        JsonElement firstArg = args != null && args.size() > 0 ? args.get(0) : JsonNull.INSTANCE;
        proxy.dispatch(call.get("M").getAsString(), firstArg);
    }

    // Called by HubProxy.invoke: POST <url>/send on a background thread.
    SignalRFuture<Void> send(String body) {
        CompletableFuture<Void> sent = new CompletableFuture<>();
        Thread sender = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(endpoint("send")).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = c.getResponseCode();
                c.disconnect();
                if (code / 100 != 2) {
                    throw new IOException("Hub answered HTTP " + code);
                }
                logger.log("Sent " + body, LogLevel.Verbose);
                sent.complete(null);
            } catch (IOException e) {
                logger.log("Send failed: " + e, LogLevel.Error);
                sent.completeExceptionally(e);
            }
        }, "signalr-send");
        sender.setDaemon(true);
        sender.start();
        return new SignalRFuture<>(sent);
    }

    private String endpoint(String action) {
        return url + "/" + action + "?" + queryString
                + "&hub=" + URLEncoder.encode(proxy.getHubName(), StandardCharsets.UTF_8);
    }
}
