import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**

 LoopCanvas is a full screen Canvas driven by its own thread.  Each frame the thread calls
 tick(), then repaints and waits until paint() has finished drawing.  If a frame takes less
 than 40ms the thread sleeps for the rest of that time.  Optional onStart() and onStop()
 methods are called when the loop begins and ends.

*/
public abstract class LoopCanvas extends Canvas implements Runnable
{
    // Thread support
    public volatile Thread gameThread = null;
    /**
     * Cleared by run() before each repaint and set at the end of paint(). The loop thread polls it
     * to wait for the frame to be drawn, or until the loop is stopped.
     */
    private volatile boolean frameDone = false;
    private int frameDelayMs = 40;
    private int screenWidth, screenHeight;

    public LoopCanvas()
    {
        // We want full screen
        setFullScreenMode(true);

        // The size is read once, after full screen is requested, and every paintContent() call
        // gets these values.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public final void showNotify()
    /*

	 Called by MIDP when the Canvas is shown.
	 Start the thread.

    */
    {
        start();
    }

    public final void hideNotify()
    {
        // stop the thread
        stop();
    }

    public final void start()
    {
        // A second thread is only created once the old reference has been cleared by stop().
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public final void stop()
    {
        // The thread is not interrupted. The loop ends at its next check because gameThread no
        // longer matches it.
        gameThread = null;
    }

    public final void run()
    /*

     This is the canvas class thread.
     It calls onStart(), then loops calling tick() and repainting until the thread is stopped,
     then calls onStop().

    */
    {
        try {
            int frameCount = 0;
            onStart();

            // Remember what thread we're in so we can stop
            // when it changes.
            Thread myThread = Thread.currentThread();

            // This is our main repaint loop.
            while (gameThread == myThread) {
                // Save the start time of this cycle.
                long startTime = System.currentTimeMillis();

                // Tick the custom finite state machine
                tick(frameCount++);

                // Draw the screen.
                frameDone = false;

                // Draw the new frame with the data that was changed by the tick() using repaint();
                repaint();
                serviceRepaints();
                while (!frameDone && gameThread == myThread)
                    Thread.sleep(5); // while the paintContent method isn't finished

		// Work out how long it took to iterate this repaint loop.
                // If it is < frameDelayMs, then wait for
                // the amount of time left in the frameDelayMs window,
                long endTime = System.currentTimeMillis();
                // For example, a 15ms frame sleeps another 25ms. A frame longer than 40ms is not
                // delayed further.
                if (endTime - startTime < frameDelayMs)
                    Thread.sleep(frameDelayMs - (endTime - startTime));
            }
            // Skipped if tick() or paint waiting throws, because the catch below is the only other
            // exit.
            onStop();
        }
        catch (Exception e) {

            // Log any exception.
            e.printStackTrace();
        }
    }

    public final void paint(Graphics graphics)
    /*

     This is the display method of the Canvas class.
     It draws the frame through paintContent() and then marks the frame as done.

    */
    {
        // Draw the screen
        paintContent(graphics, screenWidth, screenHeight);

        // Set only after drawing, so the next tick() cannot change state mid-paint.
        frameDone = true;
    }

    public void onStart()
    /*

     Optional method called before the loop begins.
     By default nothing happens.

    */
    {

        // Put custom start code in here
    }

    public void onStop()
    /*

     Optional method called after the loop ends.
     By default nothing happens.

    */
    {

        // Put custom cleanup code in here
    }

    // Update game entities.
    public abstract void tick(int frameCount);

    // Renders next frame.
    public abstract void paintContent(Graphics graphics, int width, int height);
}
