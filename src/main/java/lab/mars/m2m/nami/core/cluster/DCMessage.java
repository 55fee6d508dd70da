/*
 * Carries a serialized Message as raw bytes; Phone.send() builds it and DCConnector unpacks it.
 */
package lab.mars.m2m.nami.core.cluster;

import lab.mars.dc.DataContent;

public class DCMessage implements DataContent{

    private byte[] data;

    public DCMessage(){}
    public DCMessage(byte[] data){
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
