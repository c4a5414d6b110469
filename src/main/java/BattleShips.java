/*
 * Drives the MIDlet's screen flow and its Bluetooth multiplayer setup. Screen changes go through
 * showScreen, which puts up the loading screen, stores a numeric command in screenCommand and
 * starts a new thread; run waits until the loading screen is current, then builds, loads or
 * releases what that command needs and makes the next screen current. Menu choices reach
 * handleMenuAction, which sets the scenario fields (scenarioType, scenarioIndex, autoDeploy)
 * before requesting a command. Bluetooth callbacks (onStatus, onData, onError) drive the connect
 * screen. The first packet after a connection is a one-byte game-mode exchange, and every later
 * packet goes to the battle screen.
 */
import javax.bluetooth.DiscoveryListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * <code>BattleShips</code> is the main game controller. It coordinates game flow between screens.
 *
 */
public class BattleShips extends MIDlet implements Runnable, ConnectionListener, ExitListener
{
    public Display display;
    private LoadingScreen loadingScreen;
    private SplashScreen splashScreen;
    private MenuScreen menuScreen;
    private HelpScreen helpScreen;
    private BattleScreen battleScreen;
    private SplashCanvas countdownScreen;

    /**
     * Built in command 1 and rebuilt by resetGame in standard mode; destroyApp disconnects it and
     * sets it to null.
     */
    public BluetoothClient bluetoothManager;
    public ConnectScreen multiplayerScreen;

    /**
     * One instance is shared by every screen built here, so image release and reload calls on it
     * affect all of them.
     */
    public Settings settings;

    /** The screen command handled by the loading thread. */
    private int screenCommand = 0;

    /**
     * Chosen for each single-player game in command 4; multiplayer games use defaultScenario
     * instead.
     */
    private Scenario selectedScenario;
    /**
     * Loaded once from normal.txt in command 1, then reused for every multiplayer game and reset
     * by resetGame.
     */
    private Scenario defaultScenario;
    /**
     * Game mode constant from the menu, or the byte received from the host. It is sent as a single
     * byte, so it must fit in one.
     */
    private int scenarioType = 0;
    /**
     * -1 selects the core scenario for scenarioType; a value of 0 or more selects the custom file
     * "/scenarios/<index>.txt".
     */
    private int scenarioIndex = -1;
    private boolean autoDeploy = false;
    /**
     * Decides how onData reads the first packet: the host treats it as a confirmation, the client
     * treats it as the game mode.
     */
    private boolean hostFlag = false;
    /**
     * False until the first packet after a connection has been handled; reset on Play and on
     * statuses 102 and 104.
     */
    private boolean setupReceived = false;

    /**
     * The loading image is loaded before the screen is made current so that its first paint can
     * show it. The thread then runs command 0, which shows the splash.
     */
    public BattleShips() 
    {
        display = Display.getDisplay( this );
        
        MoreGamesConfig.loadMoreGamesSettings( this );

        settings = new Settings();
        
        // Show loading screen
        loadingScreen = new LoadingScreen( settings );
        loadingScreen.loadImages();
        display.setCurrent( loadingScreen );

        // Set directly rather than through showScreen, because the loading screen has already been
        // made current just above.
        screenCommand = 0;
        new Thread( this ).start();
    }
    
    /**
     * Called by SplashScreen on any key release; command 1 builds the menus and the game screens.
     */
    public void init()
    {
        showScreen( 1 );
    }

    /**
     * Display.setCurrent may take effect later, so run polls for the loading screen before
     * working. The thread reads screenCommand only after that wait, so a second call made before
     * then replaces the first command.
     */
    public void showScreen( int command )
    {
        display.setCurrent( loadingScreen );

        screenCommand = command;
        new Thread( this ).start();
    }

    /**
     * Commands: 0 shows the splash at startup, 1 builds everything after the splash, 2 goes back
     * to the menu, 3, 4 and 6 enter a battle (resume, new single-player game, multiplayer), 7
     * starts a Bluetooth search and 1000 shows the exit countdown.
     */
    public void run()
    {
        // Make sure loading screen has been shown
        while( display.getCurrent() != loadingScreen )
        {
            try
            {
                Thread.sleep( 50 );
            }
            catch( Exception e ) {}
        }
        
        if ( screenCommand == 0 )
        {
            settings.loadImages();

            // Settings.drawTextLeft and drawTextRight position text from this height, so it must
            // be set before any screen draws with them.
            settings.screenHeight = loadingScreen.getHeight();
            splashScreen = new SplashScreen( this, settings, loadingScreen.getWidth(), loadingScreen.getHeight() );
            splashScreen.loadImages();
            display.setCurrent( splashScreen );

            if ( settings.soundEnabled ) onGameEnd();
        }
        else if ( screenCommand == 1 )
        {
            // The splash images are dropped before the large batch of screens is built, and a
            // collection is requested to free memory for them.
            if ( splashScreen != null )
            {
                splashScreen.releaseImages();
                splashScreen = null;
                System.gc();
            }

            // Set up bluetooth manager
            bluetoothManager = new BluetoothClient( this );
            // The result is passed to the menu below so it can reflect whether Bluetooth is
            // available; resetGame later builds clients with friendly names on.
            boolean btReady = bluetoothManager.enableBluetooth();
            bluetoothManager.setFetchFriendlyNames( false );

            multiplayerScreen = new ConnectScreen( this, settings, bluetoothManager, loadingScreen.getWidth(), loadingScreen.getHeight() );
            multiplayerScreen.loadSearchingImage();

            battleScreen = new BattleScreen( this, settings, loadingScreen.getWidth(), loadingScreen.getHeight() );
            helpScreen = new HelpScreen( this, settings );
            helpScreen.loadArrowImage();

            defaultScenario = new Scenario( "/scenarios/normal.txt" );

            menuScreen = new MenuScreen( this, settings );
            // Starts with no game in progress, so the main menu's resume choice (command 1) does
            // nothing until leaveBattle sets it.
            menuScreen.onShow();
            menuScreen.setGameInProgress( false );
            menuScreen.setBluetoothReady( btReady );

            display.setCurrent( menuScreen );
        }
        else if ( screenCommand == 2 )
        {
            // Command 2 reverses the release done in commands 3, 4 and 6. Battle images are freed,
            // and the background, overlay, menu, help and search images are loaded again.
            battleScreen.releaseImages();

            settings.loadBackground();

            menuScreen.onShow();
            helpScreen.loadArrowImage();

            multiplayerScreen.loadSearchingImage();

            display.setCurrent( menuScreen );
        }
        else if ( screenCommand == 4 || screenCommand == 6 || screenCommand == 3 )
        {
            // Every battle entry frees the menu, help and search images and the settings
            // background and overlay; the battle screen loads its own images later.
            menuScreen.onHide();
            helpScreen.releaseArrowImage();
            multiplayerScreen.clearSearchingImage();

            settings.releaseImages();

            // Command 3 skips all scenario setup, so resuming keeps the existing battle state.
            if ( screenCommand != 3 )
            {
                if ( screenCommand == 6 )
                {
                    // Multiplayer always uses defaultScenario with the mode in scenarioType, which
                    // on the client is the byte received from the host.
                    defaultScenario.setGameMode( scenarioType );

                    battleScreen.loadScenario( defaultScenario );
                    defaultScenario.updateGrids();

                    battleScreen.startMultiplayer( hostFlag );

                    if ( autoDeploy )
                    {
                        System.out.println( "Deploying player ships" );
                        defaultScenario.populatePlayerGrid();
                        // Multiplayer auto-deploy always passes false here, unlike single-player
                        // custom scenarios.
                        battleScreen.setMultiplayerReady( false );
                    }
                }
                else
                {
                    battleScreen.reset();

                    stopSound();

                    // For example, scenarioIndex 3 loads "/scenarios/3.txt".
                    if ( scenarioIndex >= 0 )
                    {
                        // Custom scenario
                        selectedScenario = new Scenario( "/scenarios/" + scenarioIndex + ".txt" );
                        battleScreen.resetState( false, true );
                    }
                    else
                    {
                        // If scenarioType matches neither mode, selectedScenario keeps whatever it
                        // held before.
                        if ( scenarioType == Scenario.GAME_MODE_NORMAL )
                            selectedScenario = new Scenario( "/scenarios/normal.txt" );
                        else if ( scenarioType == Scenario.GAME_MODE_ALTERNATE )
                            selectedScenario = new Scenario( "/scenarios/salvo.txt" );
                    }

                    System.out.println( selectedScenario.toString() );

                    battleScreen.loadScenario( selectedScenario );

                    selectedScenario.updateGrids();
                    // The enemy grid is filled for every single-player game; the player grid is
                    // filled only with auto-deploy.
                    selectedScenario.populateEnemyGrid();

                    if ( autoDeploy )
                    {
                        System.out.println( "Deploying player ships" );

                        selectedScenario.populatePlayerGrid();

                        // With auto-deploy, custom scenarios pass true and core scenarios pass
                        // false.
                        if ( scenarioIndex >= 0 )
                        {
                            battleScreen.setMultiplayerReady( true );
                        }
                        else
                        {
                            battleScreen.setMultiplayerReady( false );
                        }
                    }
                }
            }

            // Images are loaded only after the scenario is in place, and start runs before the
            // screen is shown.
            battleScreen.loadImages();
            battleScreen.start();

            display.setCurrent( battleScreen );

        }
        else if ( screenCommand == 1000 )
        {
            menuScreen.onHide();
            helpScreen.releaseArrowImage();
            multiplayerScreen.clearSearchingImage();

            // Shown before exit by both the Exit item and the more-games request; onExit is the
            // ExitListener callback that takes a SplashCanvas and ends the MIDlet.
            countdownScreen = new SplashCanvas( this, 5000, loadingScreen.getWidth(), loadingScreen.getHeight() );
            countdownScreen.loadImages();
            display.setCurrent( countdownScreen );
        }
        else if ( screenCommand == 7 )
        {
            // Start device search
            multiplayerScreen.setState( ConnectScreen.STATE_SEARCHING );
            // The searching screen is started and shown before the inquiry. The wait below ensures
            // it is visible before the blocking search work begins on this thread.
            display.setCurrent( multiplayerScreen );
            multiplayerScreen.start();

            // Make sure connect screen has been shown
            while( display.getCurrent() != multiplayerScreen )
            {
                try
                {
                    Thread.sleep( 50 );
                }
                catch( Exception e ) {}
            }

            logBluetooth( "Starting device search, please wait...." );
            // Completion and failures come back through onStatus, for example INQUIRY_COMPLETED
            // moves the connect screen to its game-selection state.
            bluetoothManager.startInquiry();
        }
    }
    
    /**
     * menuId 0 is the main menu, 3 a core game, 8 a custom game, 5 the join-or-host choice and 4
     * the host's mode choice; any other id does nothing.
     */
    public void handleMenuAction( int commandId, int menuId )
    {
        if ( menuId == 0 )
        {
            // Main menu
            if ( commandId == 0 )
            {
                // A new Play choice clears the handshake flag, so the next packet received is read
                // as setup data.
                setupReceived = false;

                // Show play scenario options screen
                menuScreen.showPlayMenu();
            }
            else if ( commandId == 1 && menuScreen.isGameInProgress() )
            {
                // Resume battle
                showScreen( 3 );
            }
            else if ( commandId == 2 )
            {
                // Toggle sound
                settings.toggleSound();

                // Background playback is started or stopped only when no game is in progress;
                // reads the menu's public field directly.
                if ( !menuScreen.gameInProgress )
                {
                    if ( settings.soundEnabled )
                    {
                        onGameEnd();
                    }
                    else
                    {
                        settings.sound.stopPlayback();
                    }
                }

                menuScreen.repaint();
            }
            else if ( commandId == 3 )
            {
                // More games
                try
                {
                    // Under MIDP, platformRequest returns true when the MIDlet must exit before
                    // the request can be served. In that case the exit countdown is shown unless
                    // ignoreExitRequest is set. Any exception shows a connection error.
                    if( MoreGamesConfig.moreGamesEnabled &&
                        platformRequest( MoreGamesConfig.moreGamesUrl )
                        && ! MoreGamesConfig.ignoreExitRequest )
                    {
                        showScreen( 1000 );
                    }
                }
                catch( Exception e )
                {
                    menuScreen.showConnectionError();
                }
            }
            else if( commandId == 4 )
            {
                // Help
                helpScreen.resetSelection();
                display.setCurrent( helpScreen );
            }
            else if ( commandId == 5 )
            {
                // About
                helpScreen.showAbout();
                display.setCurrent( helpScreen );
            }
            else if( commandId == 6 )
            {
                // Exit
                showScreen( 1000 );
            }
        }
        else if ( menuId == 3 )
        {
            // Core game selected
            scenarioType = menuScreen.getSelectedGameStyle();
            // Any command id other than 0 means ships are placed automatically.
            autoDeploy = ( commandId != 0 );
            scenarioIndex = -1;
            showScreen( 4 );
        }
        else if ( menuId == 8 )
        {
            // Custom game selected
            autoDeploy = ( commandId != 0 );
            scenarioIndex = menuScreen.getSelectedScenario();
            showScreen( 4 );
        }
        else if ( menuId == 5 )
        {
            // Join starts the device search through command 7; host only stops sound here.
            settings.sound.stopPlayback();

            if ( commandId == 1 ) 
            {
                // Join game selected
                showScreen( 7 );
            }
            else
            {
                // Host game selected
                stopSound();
            }
        }
        else if ( menuId == 4 )
        {
            // Host game
            if ( commandId == 0 )
                scenarioType = Scenario.GAME_MODE_NORMAL;
            else if ( commandId == 1 )
                scenarioType = Scenario.GAME_MODE_ALTERNATE;

            stopSound();

            // Start new server session
            multiplayerScreen.setState( ConnectScreen.STATE_WAITING_JOIN );
            display.setCurrent( multiplayerScreen );
            multiplayerScreen.start();

            // Start BT server session
            bluetoothManager.startServer();
        }
    }
    
    public void showMenu()
    {
        display.setCurrent( menuScreen );
    }
    
    /**
     * showContinue becomes the menu's game-in-progress flag, which lets the main menu resume the
     * battle through command 3.
     */
    public void leaveBattle( boolean showContinue )
    {
        // Leaving the battle for the menu
        menuScreen.showMainMenu();
        menuScreen.setGameInProgress( showContinue );
        showScreen( 2 );
    }
    
    public void resumeMenu()
    {
        menuScreen.resetPlayMenu();
        display.setCurrent( menuScreen );
    }
    
    public void onGameEnd()
    {
    }
    
    public void stopSound()
    {
        settings.sound.stopPlayback();
    }
    
    /**
     * In standard mode the Bluetooth client is disconnected, detached from the connect screen,
     * replaced by a new one with friendly names on, and attached again. In rotated-left mode it is
     * disconnected only when the connect screen is in its setup or start menu. defaultScenario is
     * always reset and loaded into the battle screen again.
     */
    public void resetGame()
    {
        if( settings.mode == Settings.MODE_STANDARD )
        {
            System.out.println( "Resetting BluetoothManager" );

            bluetoothManager.disconnect();
            multiplayerScreen.setDeviceList( null );

            bluetoothManager = null;
            System.gc();

            bluetoothManager = new BluetoothClient( this );
            bluetoothManager.enableBluetooth();
            bluetoothManager.setFetchFriendlyNames( true );
            multiplayerScreen.setDeviceList( bluetoothManager );
        }
        else if ( settings.mode == Settings.MODE_ROTATED_LEFT )
        {
            if( multiplayerScreen.state != ConnectScreen.STATE_SETUP_MENU &&
                multiplayerScreen.state != ConnectScreen.STATE_START_MENU )
            {
            }
            else
            {
                bluetoothManager.disconnect();
            }
        }

        defaultScenario.reset();

        battleScreen.reset();
        battleScreen.loadScenario( defaultScenario );
    }
    
    public void startApp()
    {
    }
    
    public void pauseApp()
    {
    }
    
    /**
     * Both null checks let this run whatever has been built so far; the client reference is
     * cleared afterwards.
     */
    public void destroyApp( boolean unconditional )
    {
        if ( settings.sound != null )
        {
            settings.sound.stopPlayback();
        }

        if( bluetoothManager != null )
        {
            bluetoothManager.disconnect();
        }

        bluetoothManager = null;
    }
    
    // ############################## BLUETOOTH CONFIGURATION ##############################
    
    public void startMultiplayer( boolean host, boolean autoDeploy )
    {
        // The flags are stored before command 6 runs, because that thread reads them to start the
        // battle.
        this.hostFlag = host;
        this.autoDeploy = autoDeploy;

        showScreen( 6 );        
    }
    
    /**
     * Maps DiscoveryListener constants and numeric codes to connect-screen states. Codes 105 and
     * 106 show the same disconnect notice as 103, and 107 falls into the default error state.
     */
    public void onStatus( int status )
    {
        System.out.println( "BluetoothEvent: " + status );

        switch( status )
        {
            case DiscoveryListener.INQUIRY_COMPLETED:
                // Device search completed, display devices
                multiplayerScreen.setState( ConnectScreen.STATE_SELECT_GAME );
            break;

            case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
                // Connecting to service
                bluetoothManager.startConnect();
            break;

            case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
                // Client connected to server

            break;

            case DiscoveryListener.SERVICE_SEARCH_ERROR:
                multiplayerScreen.setState( ConnectScreen.STATE_ERROR );
            break;
            
            case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
                // Service not found
                multiplayerScreen.setMessage( "BLUETOOTH ERROR\n\nTHE SELECTED DEVICE IS NOT HOSTING A GAME. PRESS 'DEVICES' TO SELECT ANOTHER HANDSET." );
                multiplayerScreen.setState( ConnectScreen.STATE_MESSAGE );
                multiplayerScreen.enableDevices();
            break;
            
            case DiscoveryListener.INQUIRY_TERMINATED:
                multiplayerScreen.setState( ConnectScreen.STATE_ERROR );
            break;
            
            case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
                // Connection failure
                multiplayerScreen.setMessage( "UNABLE TO CONNECT\n\nA CONNECTION COULD NOT BE MADE TO THE SELECTED HANDSET. PRESS 'DEVICES' TO SELECT ANOTHER HANDSET." );
                multiplayerScreen.setState( ConnectScreen.STATE_MESSAGE );
                multiplayerScreen.enableDevices();
            break;
        
            case DiscoveryListener.INQUIRY_ERROR:
                multiplayerScreen.setState( ConnectScreen.STATE_ERROR );
            break;

            case 101:
                // Device search failed
                multiplayerScreen.setMessage( "NO DEVICES FOUND!\n\nUNABLE TO FIND ANY HANDSETS THAT HAVE STARTED A BLUETOOTH GAME." );
                multiplayerScreen.setState( ConnectScreen.STATE_MESSAGE );
            break;

            case 102:
                // Resets the handshake as the non-host side, then waits for the host's mode byte.
                setupReceived = false;
                hostFlag = false;
                autoDeploy = false;
                bluetoothManager.waitForData();
            break;

            case 103:
                battleScreen.showDisconnected();
            break;

            case 104:
                byte[] requestData = new byte[1];
                // The mode constant is cast to one byte. The client echoes this same byte back,
                // and onData's host branch treats that echo as the confirmation.
                requestData[0] = (byte)scenarioType;

                // Send game type to client
                setupReceived = false;
                // waitForData is requested before the byte is sent.
                hostFlag = true;
                autoDeploy = false;
                bluetoothManager.waitForData();
                bluetoothManager.sendData( requestData );
            break;

            case 105:
                battleScreen.showDisconnected();
            break;

            case 106:
                battleScreen.showDisconnected();
            break;


            case 107:
            default:
                // Unknown error
                multiplayerScreen.setState( ConnectScreen.STATE_ERROR );
            break;

        }
    }
    
    public void onData( byte[] data )
    {
        // A zero-length first packet throws ArrayIndexOutOfBoundsException when data[0] is read.
        System.out.println( "BluetoothDataReceived: " + data.length + " bytes" );
        
        if ( !setupReceived )
        {
            // Example: the host sends {1}; the client sets scenarioType to 1, echoes {1} and shows
            // its setup menu; the host receives {1} and shows its start menu.
            if( hostFlag )
            {
                System.out.println( "Got Confirmation (" + data[0] + ") Yay!! On with the show" );
                multiplayerScreen.setState( ConnectScreen.STATE_START_MENU );
            }
            else
            {
                // Get scenario type
                scenarioType = data[0];

                System.out.println( "Recieved setup data (" + scenarioType + ") Yay!! Sending confirmation" );

                // Send confirmation
                bluetoothManager.sendData( data );
                multiplayerScreen.setState( ConnectScreen.STATE_SETUP_MENU );
            }

            // Set on both sides after the first packet, so every later packet goes to the battle
            // screen.
            setupReceived = true;
        }
        else
        {
            battleScreen.receiveData( data );
        }
    }
    
    public void onError( Exception e )
    {
        // The connection is dropped before the message is chosen. Only the exact class
        // SecurityException gets the permission message, because names are compared, so subclasses
        // show the generic error.
        bluetoothManager.disconnect();

        if( e.getClass().getName().equals( "java.lang.SecurityException" ) )
        {
            multiplayerScreen.setMessage( "BLUETOOTH ERROR\n\nYOU MUST ALLOW YOU HANDSET TO USE BLUETOOTH IF YOU WANT TO PLAY A MULTIPLAYER GAME." );
            multiplayerScreen.setState( ConnectScreen.STATE_MESSAGE );
        }
        else
        {
            multiplayerScreen.setState( ConnectScreen.STATE_ERROR );
        }
    }
    
    public void logBluetooth( String text )
    {
        System.out.println( "BT: " + text );
    }

    /**
     * destroyApp runs first to stop sound and disconnect, then notifyDestroyed tells the platform
     * the MIDlet has finished.
     */
    public void onExit( SplashCanvas canvas )
    {
        destroyApp( false );
        notifyDestroyed();
    }

    public void vibrate()
    {
        // Vibration follows the sound setting; Display.vibrate takes a duration in milliseconds.
        if ( settings.soundEnabled )
        {
            display.vibrate( 400 );
        }
    }
}
