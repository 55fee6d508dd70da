// Stand-in for the maker's lab.mars.util.async (not to be had): a step that takes the next event.
package lab.mars.util.async.action;

public interface ThenOnEventAction {
    void accept(Object event) throws Exception;
}
