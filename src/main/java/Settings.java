/*
 * Shared configuration and resources handed to every screen: images, bitmap fonts, the sound
 * manager and sound preference, and soft-key codes chosen by the static mode. The constructor
 * builds the sound manager, picks the soft keys and restores the sound flag from the record store
 * "set_sound", which toggleSound writes back. loadImages loads everything once. releaseImages and
 * loadBackground swap only the background and overlay around battles, and the canvas image and
 * fonts stay loaded.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <code>Settings</code> contains game-wide configuration options and shared resources.
 *
 */
public class Settings
{
    public boolean imagesLoaded = false;
    public Image backgroundImage;           // Main game background
    public Image canvasImage;
    public Image overlayImage;

    public BitmapFont fontMini;
    public BitmapFont fontThin;
    public BitmapFont fontNormal;
    public BitmapFont fontLarge;
    public BitmapFont fontDisabled;
    
    public SoundManager sound = null;
    /**
     * Also gates vibration and menu music in BattleShips.
     */
    public boolean soundEnabled = true;

    public String mimeType = "audio/amr";
    public String fileExtension = "amr";

    public String soundPath = "/sounds/";
    /**
     * At the default of 100 the constructor skips setting a volume.
     */
    public int volume = 100;

    public static final int MODE_STANDARD = 0;
    public static final int MODE_ROTATED_RIGHT = 1;
    public static final int MODE_ROTATED_LEFT = 2;
    public static final int MODE_FLIPPED = 3;
    
    /**
     * Static, so all instances share it; BattleShips.resetGame also reads it.
     */
    public static int mode = MODE_STANDARD;

    /**
     * Static and overwritten by every constructor according to mode.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;

    /**
     * Zero until BattleShips copies the loading screen's height into it; the text helpers measure
     * from it.
     */
    public int screenHeight = 0;
    
    public Settings()
    {
        sound = new SoundManager();
        
        if ( volume < 100 )
        {
            sound.setVolumeEnabled( true );
             sound.setVolume( volume );
        }
        
        // Flipped swaps the standard left and right codes.
        switch ( mode )
        {
            case MODE_ROTATED_RIGHT:
            {
                leftSoftKey = 21;
                rightSoftKey = 22;
                break;
            }
            case MODE_ROTATED_LEFT:
            {
                leftSoftKey = -21;
                rightSoftKey = -22;
                break;
            }
            case MODE_FLIPPED:
            {
                leftSoftKey = -7;
                rightSoftKey = -6;
                break;
            }

            default:
            {
                leftSoftKey = -6;
                rightSoftKey = -7;
            }
        }

        // Load sound state from record store 'set_sound'
        try
        {
            // With no saved record the default true is kept, and any read failure is ignored.
            if ( RecordStoreUtil.exists( "set_sound" ) )
            {
                soundEnabled = RecordStoreUtil.readBoolean( RecordStoreUtil.loadBytes( "set_sound" ) );
            }
        }
        catch ( Exception e ) {}

    }
    
    public void loadImages()
    {
        // One failed load skips the rest, leaving later fonts null.
        try
        {
            loadBackground();
            
            canvasImage = Image.createImage( "/canvas2.png" );

            fontMini = new BitmapFont( "/fonts/bwmini" );
            fontThin = new BitmapFont( "/fonts/komik_thin" );
            fontLarge = new BitmapFont( "/fonts/komik_19pt" );
            fontNormal = new BitmapFont( "/fonts/komik" );
            fontDisabled = new BitmapFont( "/fonts/komik_disabled" );
        }
        catch ( Exception e )
        {
        }
    }
    
    public void releaseImages()
    {
        backgroundImage = null;
        overlayImage = null;
        System.gc();
    }
    
    public void loadBackground()
    {
        try
        {
            backgroundImage = Image.createImage( "/bg.png" );
            overlayImage = Image.createImage( "/splash_overlay.png" );
        }
        catch ( Exception e )
        {
        }
    }
    
    public void drawTextLeft( Graphics graphics, String message, Canvas bgc )
    {
        // bgc is not used here; the text sits 4 pixels in from the left and bottom.
        fontNormal.drawString( graphics, message, 4, screenHeight - fontNormal.getHeight() - 4 );
    }
    
    public void drawTextRight( Graphics graphics, String message, Canvas bgc )
    {
        // Right-aligned with a 4-pixel margin, for example a 240-wide canvas and 50-pixel text
        // give x = 186.
        fontNormal.drawString( graphics, message, bgc.getWidth() - 4 - fontNormal.stringWidth( message ), screenHeight - fontNormal.getHeight() - 4 );
    }
    
    public void playSound( String name )
    {
        // For example, playSound("hit") plays "/sounds/hit.amr" as "audio/amr".
        if ( soundEnabled )
            sound.play( soundPath + name + "." + fileExtension, mimeType );
    }
    
    public void toggleSound()
    {
        soundEnabled = !soundEnabled;

        try
        {
            // A failed save keeps the new in-memory value.
            RecordStoreUtil.saveBoolean( soundEnabled, "set_sound" );
        }
        catch ( Exception e ) {}
    }

}
