// Stand-in for the maker's lab.mars.dc service (not to be had): sends a request to the node that owns its id, over a socket when that node is another, and
// hands the requests for this node's ids to the LogicHandler.
package lab.mars.dc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import lab.mars.dc.exception.DCException;
import lab.mars.dc.server.LogicHandler;

public class DC {
    private static final int CONNECT_TIMEOUT = 3000, READ_TIMEOUT = 10000;

    private String configFile;
    private DCConfig config = new DCConfig();
    private LogicHandler logicHandler;
    private ServerSocket server;

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    public void init() throws DCConfig.ConfigException {
        config = new DCConfig();
        config = DCConfig.read(configFile);
    }

    public void setLogicHandler(LogicHandler logicHandler) {
        this.logicHandler = logicHandler;
    }

    public String getLocalId() {
        return config.localId;
    }

    /**
     * The node of an id is chosen by the hash of its first path segment, so a child lives with its
     * parent.
     */
    private String owner(String id) {
        if (config.nodes.size() < 2 || id == null) return config.localId;
        List<String> ids = new ArrayList<>(config.nodes.keySet());
        int slash = id.indexOf('/');
        return ids.get(Math.floorMod((slash < 0 ? id : id.substring(0, slash)).hashCode(), ids.size()));
    }

    public boolean isLocal(String id) {
        return owner(id).equals(config.localId) || logicHandler != null && logicHandler.isRegistered(id);
    }

    public void start() throws DCConfig.ConfigException, IOException {
        if (config.nodes.size() < 2) return;
        server = new ServerSocket();
        server.bind(config.nodes.get(config.localId));
        ServerSocket listening = server;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    Thread serve = new Thread(() -> serve(socket), "dc-request");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    // closed by shutDown
                }
            }
        }, "dc-listener");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket; ObjectInputStream in = new ObjectInputStream(s.getInputStream());
             ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream())) {
            s.setSoTimeout(READ_TIMEOUT);
            RequestPacket request = new RequestPacket();
            request.setId((String) in.readObject());
            request.setOperateType((OperateType) in.readObject());
            request.setArguments((DataContent) in.readObject());
            out.writeObject(logicHandler.handle(request).getCode());
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void send(RequestPacket request) {
        String id = request.getId();
        DCException.Code code;
        if (isLocal(id)) code = logicHandler.handle(request).getCode();
        else try (Socket s = new Socket()) {
            s.connect(config.nodes.get(owner(id)), CONNECT_TIMEOUT);
            s.setSoTimeout(READ_TIMEOUT);
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject(id);
            out.writeObject(request.getOperateType());
            out.writeObject(request.getArguments());
            out.flush();
            code = (DCException.Code) new ObjectInputStream(s.getInputStream()).readObject();
        } catch (IOException | ClassNotFoundException e) {
            code = DCException.Code.CONNECTION_LOSS;
        }
        if (request.getAsyncCallback() != null) request.getAsyncCallback().processResult(code, id, new ResultDO());
    }

    public void shutDown() {
        try {
            if (server != null) server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
