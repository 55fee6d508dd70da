// Stand-in for the maker's lab.mars.util.timer (not to be had): a TimerTask waiting for its delay.
package lab.mars.util.timer;

public interface Timeout {
    boolean cancel();
}
