/**
 * Ticks the canvas animation and repaints when it reports a change. Until the idle time set by
 * restart has passed it ticks every 50 ms, after that every 250 ms.
 */
public final class RepaintThread extends Thread {
    /**
     * The canvas is only read here; every tick asks it whether anything changed before repainting.
     */
    private final MenuCanvas canvas;
    private volatile boolean running = true;
    /**
     * Set and read from different threads, hence volatile. terminate takes effect after the
     * current sleep ends.
     */
    private volatile long idleAt = 0L;

    public RepaintThread(MenuCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Keeps the fast tick for the next millis milliseconds.
     */
    public final void restart(long millis) {
        idleAt = System.currentTimeMillis() + millis;
    }

    public final void terminate() {
        running = false;
    }

    public final void run() {
        while (running) {
            if (canvas.updateAnimation()) {
                canvas.repaint();
            }
            try {
                // restart does not wake a sleeping thread, so the fast tick can begin up to 250 ms
                // after it is called.
                Thread.sleep(System.currentTimeMillis() < idleAt ? 50L : 250L);
            } catch (InterruptedException e) {
            }
        }
    }
}
