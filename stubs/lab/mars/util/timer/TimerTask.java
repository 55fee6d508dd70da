// Stand-in for the maker's lab.mars.util.timer (not to be had): work run once its delay is over.
package lab.mars.util.timer;

public interface TimerTask {
    void run(Timeout timeout) throws Exception;
}
