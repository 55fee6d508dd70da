// Stand-in for the maker's lab.mars.dc service (not to be had): the codes of an answer.
package lab.mars.dc.exception;

public class DCException extends Exception {
    public enum Code {
        OK, OPERATE_TYPE_NOT_SUPPORT, PARAM_ERROR, RESOURCE_NOT_EXISTS, CONNECTION_LOSS
    }
}
