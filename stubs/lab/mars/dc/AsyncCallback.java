// Stand-in for the maker's lab.mars.dc service (not to be had): the answer to a sent request.
package lab.mars.dc;

import lab.mars.dc.exception.DCException;

public interface AsyncCallback {
    interface ServiceCallback extends AsyncCallback {
        void processResult(DCException.Code code, String id, ResultDO resultDO);
    }
}
