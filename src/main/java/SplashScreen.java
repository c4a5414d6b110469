/*
 * First screen after startup. It draws the splash image centred and an overlay 15 pixels above the
 * bottom edge, or a portrait-mode prompt in landscape. Any key release calls midlet.init, which
 * moves through the loading screen to the menus, where BattleShips releases these images. Layout
 * uses the width and height passed in, while orientation is checked against the live canvas size.
 * Portrait painting requires loadImages to have succeeded, because both images are measured
 * directly.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <code>SplashScreen</code> displays the game splash.
 *
 */
public class SplashScreen extends LoopCanvas
{
    private BattleShips midlet = null;
    private Settings settings = null;

    private int width;
    private int height;

    private Image splashImage = null;
    private Image overlayImage = null;
    
    public SplashScreen( BattleShips midlet, Settings settings, int width, int height )
    {
        this.midlet = midlet;
        this.settings = settings;

        this.width = width;
        this.height = height;
    }

    public void loadImages()
    {
        try
        {
            overlayImage = Image.createImage( "/sprite_overlay.png" );
            splashImage = Image.createImage( "/splash.png" );
        }
        catch( Exception e ) {}
    }
    
    /**
     * Called by BattleShips before it builds the menus, so memory is freed ahead of that work.
     */
    public void releaseImages()
    {
        overlayImage = null;
        splashImage = null;

        System.gc();
    }
    
    public void tick( int frameCount ) { }
    
    public void paintContent( Graphics g, int width, int height )
    {
        g.setColor( 0x000000 );
        g.fillRect( 0, 0, this.width, this.height );

        if ( getWidth() > getHeight() )
        {
            // Don't bother drawing real screen in landscape mode
            g.setColor( 0x000000 );
            g.fillRect( 0, 0, getWidth(), getHeight() );
            g.setColor( 0xffffff );
            Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
            g.setFont( font );
            String text = "Return handset to portrait mode to continue.";
            g.drawString( text, (getWidth() - font.stringWidth( text )) / 2, (getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT );
        }
        else
	{
            int x = (this.width - splashImage.getWidth()) / 2;
            int y = (this.height - splashImage.getHeight()) / 2;

            g.drawImage( splashImage, x, y, Graphics.TOP | Graphics.LEFT );

            // Centred horizontally, with its top edge 15 pixels above the bottom of the screen.
            g.drawImage( overlayImage, (this.width - overlayImage.getWidth()) / 2, this.height - 15, Graphics.TOP | Graphics.LEFT );
        }
    }
    
    public void keyReleased( int keyCode )
    {
        midlet.init();
    }
}
