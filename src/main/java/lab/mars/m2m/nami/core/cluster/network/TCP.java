/*
 * Carries cluster messages between nodes over TCP. start must run before send: it builds one
 * Connection per node, all sharing one serializer and one async stream, creates the
 * ConsistentHashing used for routing, and binds a server at the local node's address. On each
 * inbound channel the first message identifies the remote node, and every later message is
 * deserialized into the shared stream. send picks the destination node by hash and reports
 * failures back to the sender.
 */
package lab.mars.m2m.nami.core.cluster.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelFuture;

import java.util.HashMap;
import java.util.Map;

import lab.mars.m2m.nami.core.Message;
import lab.mars.m2m.nami.core.Nami;
import lab.mars.m2m.nami.core.Result;
import lab.mars.m2m.nami.core.cluster.Connection;
import lab.mars.m2m.nami.core.cluster.load.distribution.ConsistentHashing;
import lab.mars.m2m.nami.core.cluster.serializer.Kryo;
import lab.mars.m2m.nami.core.cluster.serializer.SerialDeserializer;
import lab.mars.m2m.nami.core.cluster.setting.Node;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenOnEventAction;
import lab.mars.util.network.ConnectEvent;
import lab.mars.util.network.NetworkEvent;
import lab.mars.util.network.TCPServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCP implements Network {
    public static final Logger log = LoggerFactory.getLogger(TCP.class);

    /**
     * One stream is shared by every Connection and the server. Received messages, the bind result
     * and errors all flow through it, and stream() hands it out even before start.
     */
    private final AsyncStream async = AsyncStream.deferredAsync();
    private SerialDeserializer serializer = new Kryo();
    private Map<Integer, Connection> connections;
    private ConsistentHashing hashing;
    private TCPServer server;

    @Override
    public void start(int local, Map<Integer, Node> nodes) {
        //异常处理
        async.exception(e -> {
            if (log.isErrorEnabled())
                log.error("error: " + e.getMessage());
            log.error("error: ", e);
        });

        //建立所有连接
        connections = new HashMap<>();
        hashing = new ConsistentHashing(nodes);     //消息目的地所在的节点
        // A Connection is made for every entry, the local node included.
        nodes.forEach((id, node) -> {
            Connection connection = new Connection(node, local);
            connection.setAsync(async);                 //所有的连接一个异步流
            connection.setSerializer(serializer);
            connections.put(id, connection);        //集群节点通信网络
        });

        Node myAddr = nodes.get(local);
        server = new TCPServer();
        server.bindAsync(myAddr.host, myAddr.port)
                .then((ThenOnEventAction) future -> {       //start server
                    ChannelFuture f = (ChannelFuture) future;
                    if (log.isInfoEnabled())
                        log.info("local server has started @" + myAddr + " result=" + f.isSuccess());
                    // The bind ChannelFuture is pushed into the shared stream, so its consumers
                    // can see whether the server started.
                    async.onEvent(f);
                }).loop(o -> {
            ConnectEvent conn = (ConnectEvent) o;
            if (log.isInfoEnabled())
                log.info(conn.channel.remoteAddress() + " connected to me");
            //该连接之上的输入
            conn.asyncStream.then((ThenOnEventAction) id_msg -> {  //identify remote address
                NetworkEvent id_event = (NetworkEvent) id_msg;
                // The true flag makes the stream release the ByteBuf when it is closed.
                ByteBufInputStream in = new ByteBufInputStream((ByteBuf) id_event.msg, true);
                int index = (int) serializer.deserialize(in);
                if (log.isInfoEnabled())
                    log.info("identify " + id_event.ctx.channel().remoteAddress() + " is " + index);
                if (!connections.containsKey(index)
                        || !connections.get(index).accept(id_event.ctx.channel()))
                    id_event.ctx.close();
            }).loop(msg -> {
                NetworkEvent msg_event = (NetworkEvent) msg;
                if (log.isInfoEnabled())
                    log.info("recv msg from  " + conn.channel.remoteAddress());
                ByteBufInputStream in = new ByteBufInputStream((ByteBuf) msg_event.msg, true);
                // Every later message is deserialized and pushed into the shared stream; returning
                // true keeps the loop reading.
                async.onEvent(serializer.deserialize(in));
                return true;
            }).exception(e -> {
                if (log.isErrorEnabled())
                    log.error("error: " + e.getMessage());
            });
            return true;
        });
    }

    @Override
    public void send(Message data) {
        // Routing depends only on the destination's hashCode, so every message for one destination
        // goes to the same node. A result of -1, or any id without a Connection, fails the
        // containsKey check.
        int node = hashing.hash(data.to.hashCode());
        if (!connections.containsKey(node)) {
            if (log.isInfoEnabled())
                log.info("node nonexist, fail send msg=" + data);
            // A sender waiting on from_seq gets a failed Result naming data.to; a message with
            // from_seq -1 is dropped with only the log line.
            if (data.from_seq != -1)
                Nami.send(null, -1, data.from, data.from_seq, new Result(false, data.to));
            return;
        }
        Connection connection = connections.get(node);
        // A write that returns false is handled the same way as a missing node.
        if (!connection.write(data)) {
            if (log.isInfoEnabled())
                log.info("connection isn't active, fail send msg=" + data);
            if (data.from_seq != -1)
                Nami.send(null, -1, data.from, data.from_seq, new Result(false, data.to));
        }
    }

    @Override
    public AsyncStream stream() {
        return async;
    }

    @Override
    public void shutdown() {
        // Closes only the server, which start must already have created.
        server.close();
    }
}
