/*
 * Serves SERVICE requests from the DC layer. It unpacks the DCMessage argument, deserializes it
 * with Kryo into a Message and delivers it through Nami.sendLocal(), turning each outcome into a
 * response code.
 */
package lab.mars.m2m.nami.core.cluster;

import java.util.Set;

import lab.mars.dc.DataContent;
import lab.mars.dc.OperateType;
import lab.mars.dc.RequestPacket;
import lab.mars.dc.ResponsePacket;
import lab.mars.dc.exception.DCException;
import lab.mars.dc.server.LogicHandler;
import lab.mars.m2m.nami.core.Message;
import lab.mars.m2m.nami.core.Nami;
import lab.mars.m2m.nami.core.cluster.serializer.Kryo;
import lab.mars.m2m.nami.core.cluster.serializer.SerialDeserializer;

//dc服务器端构建一个请求处理类
public class DCConnector extends LogicHandler {


    private SerialDeserializer deserializer = new Kryo();

    /**
     * Shutdown, recovery and close do nothing in this handler.
     */
    @Override
    public void shutdown(Set<String> resourceUris) {

    }

    @Override
    protected void recovery(String resourceUri) {
    }

    @Override
    protected ResponsePacket requestHanlder(RequestPacket request) {
        ResponsePacket response = new ResponsePacket();
        // The response carries the request's id back, whatever the outcome.
        response.setId(request.getId());

        //服务方法
        if(!request.getOperateType().equals(OperateType.SERVICE)){
            response.setCode(DCException.Code.OPERATE_TYPE_NOT_SUPPORT);
            return response;
        }

        DataContent data = request.getArguments();
        // A missing payload, or a DataContent of any other type, is a parameter error.
        if(data==null || !(data instanceof DCMessage)){
            response.setCode(DCException.Code.PARAM_ERROR);
            return response;
        }

        DCMessage _msg = (DCMessage)data;
       // The bytes must be in the Kryo format that Phone.send() writes.
       Message msg =(Message) deserializer.deserialize(_msg.getData());
       if(msg==null){
           response.setCode(DCException.Code.PARAM_ERROR);
           return response;
       }

       // A false result from sendLocal() is reported as RESOURCE_NOT_EXISTS; only a true result
       // reaches OK.
       if(!Nami.sendLocal(msg)){
           response.setCode(DCException.Code.RESOURCE_NOT_EXISTS);
           return response;
       }

       response.setCode(DCException.Code.OK);
       return response;
    }

    @Override
    public void close() {
    }

    public void register(String id){
        super.register(id);
    }

    public void unregister(String id){super.unregister(id);}
}
