// Stand-in for the ASP.NET SignalR Java client (not served by any registry): a handler for a
// pushed hub call, given the call's first argument.
package microsoft.aspnet.signalr.client.hubs;

public interface SubscriptionHandler1<E> {
    void run(E arg);
}
