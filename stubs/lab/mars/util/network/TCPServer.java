// Stand-in for the maker's lab.mars.util.network (not to be had): a Netty server whose stream gives
// the bind's ChannelFuture, then a ConnectEvent for each accepted connection. Frames carry a
// 4-byte length prefix.
package lab.mars.util.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.concurrent.GlobalEventExecutor;
import lab.mars.util.async.AsyncStream;

public class TCPServer {
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    public AsyncStream bindAsync(String host, int port) {
        AsyncStream async = AsyncStream.deferredAsync();
        ServerBootstrap bootstrap = new ServerBootstrap().group(Network.workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        AsyncStream frames = AsyncStream.deferredAsync();
                        channels.add(ch);
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4))
                                .addLast(new LengthFieldPrepender(4))
                                .addLast(new SimpleChannelInboundHandler<ByteBuf>(false) {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
                                        frames.onEvent(new NetworkEvent(ctx, msg));
                                    }

                                    @Override
                                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                        if (!frames.onException(cause)) ctx.close();
                                    }
                                });
                        async.onEvent(new ConnectEvent(ch, frames));
                    }
                });
        bootstrap.bind(host, port).addListener(future -> {
            channels.add(((io.netty.channel.ChannelFuture) future).channel());
            async.onEvent(future);
        });
        return async;
    }

    public void close() {
        channels.close().awaitUninterruptibly();
    }
}
