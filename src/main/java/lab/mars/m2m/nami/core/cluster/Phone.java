/*
 * Static front end to the DC cluster layer. cluster() may swap the config file name; init() then
 * builds the DC from that file and installs a DCConnector to serve incoming requests. start()
 * launches the DC off the calling thread and reports the result on stream(). send() serializes a
 * Message with Kryo into a SERVICE request routed by key. register(), unregister(), getLocalId()
 * and send() use dc or dcConnector, so they need init() first.
 */
package lab.mars.m2m.nami.core.cluster;

import java.io.IOException;
import java.util.concurrent.ForkJoinPool;

import lab.mars.dc.AsyncCallback;
import lab.mars.dc.DC;
import lab.mars.dc.DCConfig;
import lab.mars.dc.OperateType;
import lab.mars.dc.RequestPacket;
import lab.mars.dc.ResultDO;
import lab.mars.dc.exception.DCException;
import lab.mars.m2m.nami.core.Message;
import lab.mars.m2m.nami.core.cluster.serializer.Kryo;
import lab.mars.m2m.nami.core.cluster.serializer.SerialDeserializer;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenOnEventAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Phone {

    protected static final Logger log = LoggerFactory.getLogger(Phone.class);

    private static AsyncStream async = AsyncStream.deferredAsync();
    private static DC dc;
    private static DCConnector dcConnector;
    /**
     * Default file name passed to setConfigFile(); cluster() replaces it, and only init() reads
     * it.
     */
    private static String dcConfig = "dcConfig.cfg";

    private static SerialDeserializer serializer = new Kryo();

    /**
     * Delivery results are only logged: a non-OK code is written at error level, and success is
     * ignored.
     */
    private static AsyncCallback.ServiceCallback callback = new AsyncCallback.ServiceCallback() {
        public void processResult(DCException.Code code, String id, ResultDO resultDO) {
            if(code != DCException.Code.OK && log.isErrorEnabled())
                log.error("msg send to " + id + " failed for " + code);
        }
    };

    public static void init(){

        // A fresh stream is made here, so listeners attached to a stream that stream() returned
        // before init() miss the start event.
        async = AsyncStream.deferredAsync();
        dc = new DC();
        dc.setConfigFile(dcConfig);
        try {
            dc.init();
        } catch (DCConfig.ConfigException e) {
            // A config error is printed and init() carries on, installing the handler on the DC
            // anyway.
            e.printStackTrace();
        }
        dcConnector = new DCConnector();
        dc.setLogicHandler(dcConnector);
    }

    public static void cluster(String config){
        dcConfig = config;
    }

    /**
     * A started DC emits a non-null event on stream(). Without init, or when the DC fails to start,
     * it emits null, so listeners can tell the two cases apart.
     */
    public static void start(){//启动dc
        if(dc!=null) {
            // dc.start() runs in the first step; its result, null on failure, passes to the second
            // step, which emits it on async.
            AsyncStream.
                    instantAsync().
                    then(() -> {try {dc.start();} catch (DCConfig.ConfigException | IOException e) {e.printStackTrace(); return null;} return new Object();}).
                    then((ThenOnEventAction) started->{async.onEvent(started);}).
                    end();
        }else {
            async.onEvent(null);
        }

    }

    /**
     * Boxed so that null can mean no DC has been set up yet.
     */
    public static Boolean isLocal(String key){
        if(dc!=null) return dc.isLocal(key);
        else return null;
    }

    public static String getLocalId(){
        return dc.getLocalId();
    }

    public static void register(String id){
        dcConnector.register(id);
    }

    public static void unregister(String id){
        dcConnector.unregister(id);
    }

    public static void shutdown(){
        if(dc!=null) dc.shutDown();
    }

   public static void send(String key, Message m){

        // Sending runs on the common ForkJoin pool, so send() returns before dc.send() runs, and a
        // non-OK delivery shows up only in the callback's log.
        ForkJoinPool.commonPool().execute(() -> {
            if(Phone.log.isInfoEnabled()) {
                Phone.log.info(m.from + " send from 【" + m.from + ":" + m.from_seq + ", data=" + (m.data != null ? m.data.getClass().getSimpleName() : "null") + "】" + " to " + "【" + m.to + ":" + m.to_seq + "】");
            }

            RequestPacket requestPacket = new RequestPacket();
            // The key becomes the request id, which DCConnector copies into its response.
            requestPacket.setId(key);
            requestPacket.setOperateType(OperateType.SERVICE);
            requestPacket.setArguments(new DCMessage(serializer.serialize(m)));
            requestPacket.setAsyncCallback(callback);
            dc.send(requestPacket);
        });


    }

    /**
     * init() replaces it with a new deferred stream.
     */
    public static AsyncStream stream() {
       return async;
    }
}
