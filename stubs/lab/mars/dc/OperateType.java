// Stand-in for the maker's lab.mars.dc service (not to be had): the kind of a request.
package lab.mars.dc;

public enum OperateType {
    SERVICE
}
