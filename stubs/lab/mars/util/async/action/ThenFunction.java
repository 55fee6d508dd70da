// Stand-in for the maker's lab.mars.util.async (not to be had): a step that takes no event and
// gives the event of the next step that takes one.
package lab.mars.util.async.action;

public interface ThenFunction<R> {
    R apply() throws Exception;
}
