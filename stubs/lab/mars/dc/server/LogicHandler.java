// Stand-in for the maker's lab.mars.dc service (not to be had): what answers the requests for this node's ids.
package lab.mars.dc.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lab.mars.dc.RequestPacket;
import lab.mars.dc.ResponsePacket;

public abstract class LogicHandler {
    private final Set<String> registered = ConcurrentHashMap.newKeySet();

    public abstract void shutdown(Set<String> resourceUris);

    protected abstract void recovery(String resourceUri);

    protected abstract ResponsePacket requestHanlder(RequestPacket request);

    public abstract void close();

    protected void register(String id) {
        registered.add(id);
    }

    protected void unregister(String id) {
        registered.remove(id);
    }

    public boolean isRegistered(String id) {
        return registered.contains(id);
    }

    public ResponsePacket handle(RequestPacket request) {
        return requestHanlder(request);
    }
}
