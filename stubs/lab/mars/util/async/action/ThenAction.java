// Stand-in for the maker's lab.mars.util.async (not to be had): a step that takes no event.
package lab.mars.util.async.action;

public interface ThenAction {
    void run() throws Exception;
}
