/*
 * Keeps one link to a peer node, over an outbound channel it dials or an inbound one passed to
 * accept(). write() uses whichever channel is active; otherwise it queues the message while
 * Connecting and starts a dial. A successful dial sends this node's index and then the queue. A
 * failed dial or a closed channel leads to retry(), which fails queued calls back to their senders
 * and schedules another dial unless the link has idled past 20 seconds. Incoming frames are
 * deserialized into the async stream, so setAsync() and setSerializer() must come first.
 */
package lab.mars.m2m.nami.core.cluster;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.internal.PlatformDependent;

import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lab.mars.m2m.nami.core.Message;
import lab.mars.m2m.nami.core.Nami;
import lab.mars.m2m.nami.core.Result;
import lab.mars.m2m.nami.core.cluster.serializer.SerialDeserializer;
import lab.mars.m2m.nami.core.cluster.setting.Node;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.network.Network;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 通过Connection.write，将消息Message发送出去
 * 通过Connection.cache，将消息Message缓存起来
 * 在connected成功后，将本地缓存的消息发送出去
 * 而通过网络接收到的数据回调给异步流
 */
public class Connection {

	public static final Logger log = LoggerFactory.getLogger(Connection.class);

	public static final long INIT_RETRY_INTERVAL = 2000L; // init retry
															// interval
	public static final long MAX_IDLE_TIME = 1000000000L * 20; // do not retry
																// after this
																// idle time.(20
																// seconds)
	public static final int init_reconnect_attempts = -1;
	/**
	 * With the multiplier at 1 the delay stays the same: 2000 * 1 = 2000 ms on every retry.
	 */
	public static final double retry_interval_multiplier = 1;

	/**
	 * Static, so every Connection shares, and connected() resets, the same delay and attempt
	 * count.
	 */
	private static long retry_interval = INIT_RETRY_INTERVAL;
	private static int reconnect_attempts = init_reconnect_attempts;

	/**
	 * cache() accepts messages only in Connecting; retryLater makes it refuse them until connect()
	 * runs again.
	 */
	enum state {
		Connecting, Connected, retryLater
	}

	private final Node addr;
	/**
	 * This node's index, sent first on every new connection so the peer knows who is calling.
	 */
	private final int local;
	private AsyncStream async;
	private Queue<Message> cached;
	private volatile state current;
	private Channel clientChannel;
	private Channel serverChannel;
	/**
	 * Stops a second connect or retry from starting; only rarelyUsed() clears it.
	 */
	private AtomicBoolean isConnectingOrConnected = new AtomicBoolean(false);

	private volatile long lastSend = 0;
	private boolean isFirstConnect = true;

	private SerialDeserializer serializer;

	public Connection(Node addr, int local) {
		this.addr = addr;
		this.local = local;
		this.current = state.Connecting;
		// Netty multi-producer single-consumer queue; connected(), retry() and accept() drain it.
		this.cached = PlatformDependent.newMpscQueue();
	}

	public boolean isActive() {
		return clientChannel != null && clientChannel.isActive() || serverChannel != null && serverChannel.isActive();
	}

	// 只能本edge下的vertex线程进行write
	public boolean write(Message data) {
		// The time is stamped even when the message ends up cached, so rarelyUsed() does not drop
		// a link that is still being used.
		lastSend = System.nanoTime();
		// The outbound channel is tried first and the inbound one from accept() second; with
		// neither active the message is cached, which returns false outside Connecting.
		if (clientChannel != null && clientChannel.isActive()) {
			clientChannel.writeAndFlush(serialize(data));
			return true;
		} else if (serverChannel != null && serverChannel.isActive()) {
			serverChannel.writeAndFlush(serialize(data));
			return true;
		} else
			return cache(data);
	}

	// 只能本edge下的vertex线程进行cache
	public boolean cache(Message data) {
		lastSend = System.nanoTime();
		if (this.current != state.Connecting) // 仅在连接中时缓存
			return false;
		this.cached.add(data);
		hintConnect();
		return true;
	}

	public void hintConnect() {
		// Only the caller that flips the flag from false to true goes on. The first start dials at
		// once; later starts go through retry(), which drains and fails the queue before
		// scheduling connect().
		if (!isConnectingOrConnected.compareAndSet(false, true))
			return;
		if (isFirstConnect) {
			isFirstConnect = false;
			connect();
		} else {
			retry();
		}
	}

	// 只能本edge下的vertex线程进行connect
	private void connect() {
		// Reset to Connecting so cache() queues messages while the dial is in progress.
		this.current = state.Connecting;
		Bootstrap bootstrap = new Bootstrap();
		bootstrap.group(Network.workerGroup).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						// Frames carry a 4-byte length prefix. The decoder strips those 4 bytes
						// (its last argument) so the handler sees only the payload, and the
						// prepender adds the prefix on write.
						ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4))
								.addLast(new LengthFieldPrepender(4)).addLast(
										new SimpleChannelInboundHandler<ByteBuf>(false) {
											@Override
											protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg)
													throws Exception {
												if (log.isInfoEnabled())
													log.info("recv msg from" + ctx.channel().remoteAddress());
												Connection.this.async.onEvent(deserialize(msg));
											}

											@Override
											public void channelInactive(ChannelHandlerContext ctx) throws Exception {
												disconnectedThenRetry();
											}

											@Override
											public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
													throws Exception {
												// Exceptions the stream does not take are passed on
												// down the pipeline.
												if (!Connection.this.async.onException(cause))
													super.exceptionCaught(ctx, cause);
											}

										});
					}
				});
		bootstrap.connect(addr.host, addr.port).addListener(future -> {
			// The channel is stored even when the dial fails; isActive() then reports false for
			// it.
			clientChannel = ((ChannelFuture) future).channel();
			if (!future.isSuccess()) {
				retry();
			} else {
				connected();
			}
		});
	}

	// 只能本edge下的vertex线程进行connect
	private void connected() {
		this.current = state.Connected;
		retry_interval = INIT_RETRY_INTERVAL;
		reconnect_attempts = init_reconnect_attempts;
		if (log.isInfoEnabled())
			log.info("conneted to " + addr);
		// if connect success then send data
		Message data;

		// The index goes first, then the queued messages in order, flushed once.
		clientChannel.write(serialize(local));
		while (null != (data = this.cached.poll())) {
			clientChannel.write(serialize(data));
		}
		// The writes above only buffer in the channel; this single flush sends the index and the
		// queue together.
		clientChannel.flush();
	}

	// 只能connecting或retryLater时，调用
	private void retry() {
		// Set before draining, so cache() rejects new messages while the queue is failed.
		this.current = state.retryLater;

		Message data;
		while (null != (data = this.cached.poll())) {
			// One-way messages are dropped silently; for the rest, a failed Result goes to
			// data.from under data.from_seq and names data.to as the target.
			if (data.from_seq != -1) // 非单向调,出现异常，随后的stream都将抛出异常，终止执行.
				Nami.send(null, -1, data.from, data.from_seq, new Result(false, data.to));
		}
		// A count of 0 stops retrying; with the default of -1 this branch is never taken.
		if (reconnect_attempts == 0) {
			return;
		}
		if (rarelyUsed()) {
			return;
		}
		if (reconnect_attempts > 0) {
			reconnect_attempts--;
		}
		// Runs on the shared worker group, so connect() is called from an event-loop thread.
		Network.workerGroup.schedule(this::connect, retry_interval, TimeUnit.MILLISECONDS);
		if (log.isInfoEnabled())
			log.info("retry in " + retry_interval + " miliseconds");
		retry_interval = (long) (retry_interval * retry_interval_multiplier);
	}

	private boolean rarelyUsed() {
		if (System.nanoTime() - lastSend > MAX_IDLE_TIME) { // 超过容忍的空闲时间，将放弃连接
			// The flag is dropped first and the idle test repeated, so a cache() that stamps
			// lastSend in between is not lost. If the link is no longer idle, the flag is taken
			// back; if another thread took it already, that thread's start goes ahead and this
			// retry stops.
			isConnectingOrConnected.compareAndSet(true, false);
			if (System.nanoTime() - lastSend > MAX_IDLE_TIME) {
				if (log.isInfoEnabled()) {
					log.info("disconnected from " + addr + " and long time no use, do not retry.");
				}
				// Back to Connecting, so cache() takes the next message and hintConnect() starts again.
				this.current = state.Connecting;
				return true;
			} else if (!isConnectingOrConnected.compareAndSet(false, true))
				return true;
		}
		return false;
	}

	// 只能Connected时，调用
	private void disconnectedThenRetry() {
		// While the peer's inbound channel is up, write() keeps using it and no reconnect is
		// scheduled; Connecting lets cache() queue again.
		if (serverChannel != null && serverChannel.isActive()) {
			this.current = state.Connecting;
			if (log.isInfoEnabled())
				log.info("disconnected from" + addr + " and reuse serverChannel");
		} else {
			retry();
		}
	}

	// 只能NameServer主动调用
	public boolean accept(Channel serverChannel) {
		// The queue is flushed to the inbound channel at once; unlike connected(), no local index
		// is written first.
		this.serverChannel = serverChannel;
		Message data;
		while (null != (data = this.cached.poll())) {
			serverChannel.write(serialize(data));
		}
		serverChannel.flush();
		return true;
	}

	/**
	 * 设置异步调度的发生者
	 */
	public void setAsync(AsyncStream async) {
		this.async = async;

	}

	public void setSerializer(SerialDeserializer serializer) {
		this.serializer = serializer;
	}

	/**
	 * Each call allocates a new unpooled buffer and needs setSerializer() to have been called.
	 */
	private ByteBuf serialize(Object data) {
		ByteBufOutputStream out = new ByteBufOutputStream(Unpooled.buffer());
		serializer.serialize(data, out);
		return out.buffer();

	}

	private Object deserialize(ByteBuf data) {
		ByteBufInputStream in = new ByteBufInputStream(data, true); // released when the serializer closes it
		return serializer.deserialize(in);

	}

}
