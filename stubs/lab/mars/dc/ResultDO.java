// Stand-in for the maker's lab.mars.dc service (not to be had): what an answer carries beside its code.
package lab.mars.dc;

public class ResultDO {
}
