/**
 * <code>ExitListener</code> implements an event trigger to be used when the
 * application is to be closed.
 *
 */
public interface ExitListener
{

    /**
     * A callback method invoked when the application should exit.
     */
    void onExit( SplashCanvas splashEngine );
}
