package unnamed;

/**
 * A worker of the TransportEngine; run() is the engine's loop of the given type.
 */
public abstract class EngineThread implements Runnable {

    public final int type;
    public volatile boolean stopped;
    /** When the work in hand started, 0 between works. */
    public volatile long workStartTime;
    private boolean woken;

    public EngineThread(int type) {
        this.type = type;
    }

    public synchronized void shutdown() {
        stopped = true;
        notifyAll();
    }

    /** Waits up to ms (0: until woken) unless a wake-up came since the last wait. */
    public synchronized void waitForWork(int ms) {
        try {
            if (!woken && !stopped) {
                wait(ms);
            }
        } catch (InterruptedException e) {
            Log.error("EngineThread.waitForWork", e);
        }
        woken = false;
    }

    public synchronized void wakeUp() {
        woken = true;
        notifyAll();
    }
}
