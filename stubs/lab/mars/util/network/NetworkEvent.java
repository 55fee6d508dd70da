// Stand-in for the maker's lab.mars.util.network (not to be had): one frame read from a connection.
package lab.mars.util.network;

import io.netty.channel.ChannelHandlerContext;

public class NetworkEvent {
    public final ChannelHandlerContext ctx;
    public final Object msg;

    public NetworkEvent(ChannelHandlerContext ctx, Object msg) {
        this.ctx = ctx;
        this.msg = msg;
    }
}
