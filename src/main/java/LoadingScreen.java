/*
 * Static canvas shown while BattleShips loads or releases resources. paintContent fills a
 * light-blue background and draws the loading image 20 pixels in from the bottom-right corner. In
 * landscape it paints black with a centred prompt instead. loadImages must run first; if the image
 * fails to load, only the background is drawn.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <code>LoadingScreen</code> displays a loading indicator while font and sprite resources are
 * being loaded.
 *
 */
public class LoadingScreen extends LoopCanvas
{
    private Image loadingImage = null;

    private Settings settings = null;

    public LoadingScreen( Settings settings )
    {
        this.settings = settings;
    }
    
    public void loadImages()
    {
        try
        {
            loadingImage = Image.createImage( "/loading.png" );
        }
        catch( Exception e ) {}
    }
    
    public void tick( int frameCount ) { }
    
    public void paintContent( Graphics g, int width, int height )
    {
        g.setColor( 0x69beff );
        g.fillRect( 0, 0, getWidth(), getHeight() );

        // Orientation is judged on every paint, so turning the handset switches between the prompt
        // and the loading image.
        if ( getWidth() > getHeight() )
        {
            // Don't bother drawing real screen in landscape mode
            g.setColor( 0x000000 );
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont( font );
            String text = "Return handset to portrait mode to continue.";
            g.drawString( text, (getWidth() - font.stringWidth(text)) / 2, (getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT );
        }
        else if( loadingImage != null )
	{
            // The image's right and bottom edges sit 20 pixels inside the canvas.
            g.drawImage( loadingImage, getWidth() - loadingImage.getWidth() - 20, getHeight() - loadingImage.getHeight() - 20, Graphics.TOP | Graphics.LEFT );
        }
    }
}
