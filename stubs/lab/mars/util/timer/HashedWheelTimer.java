// Stand-in for the maker's lab.mars.util.timer (not to be had): hands on to Netty's HashedWheelTimer.
package lab.mars.util.timer;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.TimeUnit;

public class HashedWheelTimer {
    private final io.netty.util.HashedWheelTimer timer =
            new io.netty.util.HashedWheelTimer(new DefaultThreadFactory("nami-timer", true));

    public void start() {
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    public Timeout newTimeout(TimerTask task, long delay, TimeUnit unit) {
        Timeout[] timeout = new Timeout[1];
        io.netty.util.Timeout netty = timer.newTimeout(t -> task.run(timeout[0]), delay, unit);
        timeout[0] = netty::cancel;
        return timeout[0];
    }
}
