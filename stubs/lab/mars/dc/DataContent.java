// Stand-in for the maker's lab.mars.dc service (not to be had): the arguments of a request.
package lab.mars.dc;

import java.io.Serializable;

public interface DataContent extends Serializable {
}
