// Stand-in for the maker's lab.mars.util.async (not to be had): a step that takes the next event
// and gives the event of the next step that takes one.
package lab.mars.util.async.action;

public interface ThenOnEventFunction {
    Object apply(Object event) throws Exception;
}
