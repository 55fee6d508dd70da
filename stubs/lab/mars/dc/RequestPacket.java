// Stand-in for the maker's lab.mars.dc service (not to be had): a request for the resource under an id.
package lab.mars.dc;

public class RequestPacket {
    private String id;
    private OperateType operateType;
    private DataContent arguments;
    private AsyncCallback.ServiceCallback asyncCallback;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public OperateType getOperateType() {
        return operateType;
    }

    public void setOperateType(OperateType operateType) {
        this.operateType = operateType;
    }

    public DataContent getArguments() {
        return arguments;
    }

    public void setArguments(DataContent arguments) {
        this.arguments = arguments;
    }

    public AsyncCallback.ServiceCallback getAsyncCallback() {
        return asyncCallback;
    }

    public void setAsyncCallback(AsyncCallback.ServiceCallback asyncCallback) {
        this.asyncCallback = asyncCallback;
    }
}
