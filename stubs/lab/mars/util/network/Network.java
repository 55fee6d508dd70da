// Stand-in for the maker's lab.mars.util.network (not to be had): the shared Netty event loops.
package lab.mars.util.network;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

public class Network {
    public static final EventLoopGroup workerGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("nami-network", true));
}
