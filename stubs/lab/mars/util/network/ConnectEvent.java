// Stand-in for the maker's lab.mars.util.network (not to be had): an accepted connection and the
// stream of its frames.
package lab.mars.util.network;

import io.netty.channel.Channel;
import lab.mars.util.async.AsyncStream;

public class ConnectEvent {
    public final Channel channel;
    public final AsyncStream asyncStream;

    public ConnectEvent(Channel channel, AsyncStream asyncStream) {
        this.channel = channel;
        this.asyncStream = asyncStream;
    }
}
