// Stand-in for the maker's lab.mars.dc service (not to be had): the answer to a RequestPacket.
package lab.mars.dc;

import lab.mars.dc.exception.DCException;

public class ResponsePacket {
    private String id;
    private DCException.Code code;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DCException.Code getCode() {
        return code;
    }

    public void setCode(DCException.Code code) {
        this.code = code;
    }
}
