/*
 * Plays a horizontal strip sprite sheet whose frames have equal width. advance moves one frame on
 * every second call, and drawFrame clips to one frame cell and shifts the sheet left to show it. A
 * negative frame delays the start: the constructor sets frame to -delay after setSpriteSheet
 * resets it to 0, so delay 3 needs six advance calls before frame 0 appears. The animation stays
 * finished once frame reaches frameCount.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <code>SpriteAnimation</code> draws an animated sprite on a canvas and correctly handles clipping.
 *
 */
public class SpriteAnimation
{
    private Image image = null;
    private int offsetX = 0;
    private int offsetY = 0;

    public int frame = 0;
    public int frameCount = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int tick = 0;
    
    public boolean finished = false;

    public SpriteAnimation( Image sprite, int frameCount, int offsetX, int offsetY, int delay )
    {
        setSpriteSheet( sprite, frameCount );
        finished = false;
        tick = 0;
        frame = -delay;
        
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
    
    public void setSpriteSheet( Image sprite, int frameCount )
    {
        image = sprite;
        this.frameCount = frameCount;
        // For example, a 240-pixel sheet with 4 frames gives 60-pixel frames, and frame 2 is drawn
        // at x + offsetX - 120.
        frameWidth = sprite.getWidth() / frameCount;
        frameHeight = sprite.getHeight();
        frame = 0;
    }
    
    public void drawFrame( Graphics g, Canvas c, int x, int y )
    {
        if ( frame >= 0 && !finished )
        {
            g.setClip( x + offsetX, y + offsetY, frameWidth, frameHeight );
            g.drawImage( image, x + offsetX - ( frame ) * frameWidth, y + offsetY, Graphics.TOP | Graphics.LEFT );
            // The clip is reset to the whole canvas, not to any earlier clip.
            g.setClip( 0, 0, c.getWidth(), c.getHeight() );
        }
    }
    
    public void advance()
    {
        tick++;
        
        if ( tick == 2 )
        {
            tick = 0;

            frame++;

            if ( frame >= frameCount )
            {
                finished = true;
            }
        }
    }
}
