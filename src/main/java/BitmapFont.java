import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Proportional bitmap font loaded from a PNG sheet image and a .dat file
 *   that holds the character widths and font settings.
 */
public class BitmapFont
{      
  // Widths for each character in this font
  private int[] upperWidths;
  /**
   * Offsets give each glyph's x position within its sheet row, and widths exclude the
   * pngCharSpacing gap between glyphs.
   */
  private int[] upperOffsets;
  private int[] lowerWidths;
  private int[] lowerOffsets;
  private int[]   digitWidths;
  private int[] digitOffsets;
  private int[] symbolWidths;
  private int[] symbolOffsets;
 
   
  /**
   * Fixed at construction. True keeps per-character images and drops the sheet; false keeps the
   * sheet and draws clipped regions of it.
   */
  private boolean advancedProcessing = false;
  
  /**
   * Per-character images, only created when advanced processing is used.
   */
  private Image[]  upperImages;
  private Image[]  lowerImages;
  private Image[]   digitImages;
  private Image[] symbolImages; 
  
  /** The font's sheet image */
  private Image     sheetImage;
  
  /** The height of the font */
  private int           lineHeight;
  
  /** The specified width of a space (' ') character */
  private int spaceWidth        = 4;
  
  /** The RGB color of the font */
  private int colour            = 0;
  
  /**
   * The spacing in pixels to be applied between each character when
   * it is displayed.
   */
  private int fontSpacing = 1;
  
  /**
   * The spacing in pixels between characters in the sheet image
   */
  private int pngCharSpacing = 1;
  
  /**
   * The baseline to use for each font sub-image while rendering using
   *   the default algorithm
   */
  private int baseline = 0;
  
  /** Top Y of the visible area; characters above it are not drawn */  
  private int visibleTop        = 0;  
  /** Maximum X of the visible area; characters right of it are not drawn */ 
  private int maxX              = 1000;
  
  /** Height of the visible area below visibleTop */
  private int visibleHeight     = 1000;
  
  /** Set to true if you want information while debugging */
  private boolean verbose       = true;
  
  /** 
   * Set to true to create the character images as sub-images of the sheet
   * instead of copying their RGB data
   */
  private boolean useSubImages = false;
  
  /**
   * Constructs a new font utilising the stored font images
   *
   * @param fontName The font name and path, without the .dat and .png 
   *                 extensions
   */
  public BitmapFont(String fontName)
  {
    this(fontName, false);
  }
  
  /**
   * Constructs a new font utilising the stored font images
   *
   *@param fontName The font name and path, without the .dat and .png 
   *                extensions
   *@param processMethod 
   *        true to cut the sheet into one image per character,
   *        false to draw clipped regions of the sheet image
   */
  public BitmapFont(String fontName, boolean processMethod)
  {
    // Both files load as absolute resources: the name gets a leading '/', and the .dat name is the
    // .png name with its four-character extension swapped. For example, "fonts/big" loads
    // "/fonts/big.png" and "/fonts/big.dat".
    fontName += ".png";
    if(!fontName.startsWith("/"))
      fontName = "/"+fontName; 
    
    String fontDataName = "";
    fontDataName = fontName.substring(0, fontName.length() - 4) + ".dat"; 
    if(!fontDataName.startsWith("/"))
      fontDataName = "/"+fontDataName;
    
    advancedProcessing = processMethod;
    
    // verbose is set by its field initialiser, which has already run when the constructor body
    // starts.
    if(verbose)
    {
      if(advancedProcessing)
        System.out.println("Using Advanced Image Processing");
      else {
        System.out.println("Using standard image processing");
      }
    }
    
    loadFont(fontName, fontDataName);
  }
  
  /**
   * Loads a bitmap font from an image and its datafile
   *
   *@param fontName     The name and path of the font's sheet image
   *@param fontDataName The name and path of the font's data file
   */
  private void loadFont(String fontName, String fontDataName)
  {
    if(verbose)
      System.out.println("Loading font "+fontName+" ..."); 
    
    // Get the sheet image
    try
    {
      sheetImage = Image.createImage(fontName);
    }    
    catch(Exception e)
    {
      System.out.println("Unable to load font resource: "+fontName);
      
      // On this early return the width arrays stay null, so later drawing and charWidth throw.
      // measureWidth catches the exception and returns 0.
      return;
    }      
    
    // Calculate the line height and baseline
    lineHeight = (sheetImage.getHeight() - 3) >> 2;
    baseline   = lineHeight;
    
    Vector    characterWidthStrings;
    Vector     upperWidthStrings;
    Vector     lowerWidthStrings;
    Vector   digitWidthStrings;
    Vector symbolWidthStrings;
    
    // Load the font data file
    characterWidthStrings = split("\n", readResource(fontDataName));
    
    // readResource returns "" on any failure, and splitting an empty or whitespace-only string
    // gives an empty Vector, so this test also catches a missing file.
    if (characterWidthStrings.size() == 0) 
    {
      System.out.println(
            fontDataName + 
                  " contains no data or couldn't be opened (check filename case)");
      return;
    }
    int currentLine = 0; 
    
    // Pull out the upper-case letter information
    while((characterWidthStrings.elementAt(currentLine).equals(""))
                || ((String)(characterWidthStrings.elementAt(currentLine))).startsWith("#")
                || ((String)(characterWidthStrings.elementAt(currentLine))).startsWith("$"))
    {
      if(((String)(characterWidthStrings.elementAt(currentLine))).startsWith("$"))
        parseSetting(((String)(characterWidthStrings.elementAt(currentLine))));      
      
      currentLine++;
    }
    
    // Fields are trimmed when parsed, so spaces around the numbers are allowed. A non-numeric
    // field throws NumberFormatException out of the constructor.
    upperWidthStrings = split(",", ((String)(characterWidthStrings.elementAt(currentLine++))));
    
    // Lower-case letters
    while((characterWidthStrings.elementAt(currentLine).equals(""))
                || ((String)(characterWidthStrings.elementAt(currentLine))).startsWith("#")
                || ((String)(characterWidthStrings.elementAt(currentLine))).startsWith("$"))
    {
      if(((String)(characterWidthStrings.elementAt(currentLine))).startsWith("$"))
        parseSetting(((String)(characterWidthStrings.elementAt(currentLine))));
      
      currentLine++;
    }
    
    lowerWidthStrings = split(",", ((String)(characterWidthStrings.elementAt(currentLine++))));
    
    // Digits (0-9 and :;<=>?@)
    while((characterWidthStrings.elementAt(currentLine).equals(""))
                || ((String)(characterWidthStrings.elementAt(currentLine))).startsWith("#")
                || ((String)(characterWidthStrings.elementAt(currentLine))).startsWith("$"))
    {
      if(((String)(characterWidthStrings.elementAt(currentLine))).startsWith("$"))
        parseSetting(((String)(characterWidthStrings.elementAt(currentLine))));
      
      currentLine++;
    }
    
    digitWidthStrings = split(",", ((String)(characterWidthStrings.elementAt(currentLine++))));
    
    // Miscellaneous symbols [bottom]
    while((characterWidthStrings.elementAt(currentLine).equals(""))
                || ((String)(characterWidthStrings.elementAt(currentLine))).startsWith("#")
                || ((String)(characterWidthStrings.elementAt(currentLine))).startsWith("$"))
    {
      if(((String)(characterWidthStrings.elementAt(currentLine))).startsWith("$"))
        parseSetting(((String)(characterWidthStrings.elementAt(currentLine))));
      
      currentLine++;
    }
    
    // Lines after the symbol row are never read, so settings placed there have no effect. Every
    // setting before it, including png_character_spacing, is applied before any offset is
    // computed.
    symbolWidthStrings = split(",", ((String)(characterWidthStrings.elementAt(currentLine++))));
    
    // Process the widths
    upperWidths  = new int[26];
    upperOffsets = new int[26];
    lowerWidths  = new int[26];
    lowerOffsets = new int[26];
    digitWidths  = new int[17];
    digitOffsets = new int[17];
    symbolWidths = new int[26];
    symbolOffsets = new int[26];
    
    // Initialise
    for(int currPos = 0; currPos < upperWidths.length; currPos++) 
    {
      upperWidths[currPos] = upperOffsets[currPos] = 0;
    }
    
    for(int currPos = 0; currPos < lowerWidths.length; currPos++) 
    {
      lowerWidths[currPos] = lowerOffsets[currPos] = 0;
    }
    
    for(int currPos = 0; currPos < digitWidths.length; currPos++) 
    {
      digitWidths[currPos] = digitOffsets[currPos] = 0;
    }
    
    for(int currPos = 0; currPos < symbolWidths.length; currPos++) 
    {
      symbolWidths[currPos] = symbolOffsets[currPos] = 0;
    }            
    
    int currentPos = 0;
    int currentOffset = 0;
    
    // Read the widths in one field at a time
    Enumeration widthArray = upperWidthStrings.elements();
    
    while(widthArray.hasMoreElements())
    {
      // Fields beyond the array size are ignored after a warning.
      if(currentPos < upperWidths.length)
      {
        upperWidths[currentPos] 
                    = Integer.parseInt(((String)widthArray.nextElement()).trim());
        upperOffsets[currentPos] 
                     = currentOffset;
        // Offsets accumulate each width plus pngCharSpacing, so widths 5, 6, 4 with spacing 1 give
        // offsets 0, 6, 13.
        currentOffset += upperWidths[currentPos++] + pngCharSpacing;
      } else {        
        
        if(verbose)
          System.out.println("Warning: Too many character widths defined for uppercase characters");
        
        break;
      }
    }
    
    if(currentPos < upperWidths.length) 
    {
      if(verbose)
        System.out.println("Warning: Missing "+(upperWidths.length-currentPos)+" character definitions for uppercase characters");
    } else {
      if(verbose)
        System.out.println("Successfully parsed "+currentPos+" uppercase characters");
    }
    
    widthArray = lowerWidthStrings.elements();        
    // Offsets restart at 0 for each row, since every row begins at the sheet's left edge.
    currentPos = currentOffset = 0;
    
    while(widthArray.hasMoreElements())
    {
      if(currentPos < lowerWidths.length)
      {          
        lowerWidths[currentPos] 
                    = Integer.parseInt(((String)widthArray.nextElement()).trim());
        lowerOffsets[currentPos] = currentOffset;
        currentOffset += lowerWidths[currentPos++] + pngCharSpacing;              
      } else {            
        
        if(verbose)
          System.out.println("Warning: Too many character widths defined for lowercase characters");
        
        break;
      }
    }
    
    if(currentPos < lowerWidths.length) 
    {
      if(verbose)
        System.out.println("Warning: Missing "+(lowerWidths.length-currentPos)+" character definitions for lowercase characters");
    } else {
      if(verbose)
        System.out.println("Successfully parsed "+currentPos+" lowercase characters");
    }
    
    widthArray = digitWidthStrings.elements();        
    currentOffset = currentPos = 0;
    
    while(widthArray.hasMoreElements())
    {
      if(currentPos < digitWidths.length)
      {
        digitWidths[currentPos] 
                     = Integer.parseInt(((String)widthArray.nextElement()).trim());
        digitOffsets[currentPos] = currentOffset;
        currentOffset += digitWidths[currentPos++] + pngCharSpacing;
      } else {
        
        if(verbose)
          System.out.println("Warning: Too many character widths defined for number characters");
        
        break;
      }          
    }      
    
    if(currentPos < digitWidths.length)
    {
      if(verbose)
        System.out.println("Warning: Missing "+(digitWidths.length-currentPos)+" character definitions for number characters");
    } else {      
      if(verbose)
        System.out.println("Successfully parsed "+currentPos+" number characters");
    }
    
    widthArray = symbolWidthStrings.elements();        
    currentPos = currentOffset = 0;        
    
    while(widthArray.hasMoreElements())
    {
      if(currentPos < symbolWidths.length)
      {
        symbolWidths[currentPos] 
                     = Integer.parseInt(((String)widthArray.nextElement()).trim());                
        
        symbolOffsets[currentPos] = currentOffset;
        currentOffset += symbolWidths[currentPos++] + pngCharSpacing;
      } else {
        
        if(verbose)
          System.out.println("Warning: Too many character widths defined for symbol characters");
        
        break;
      }          
    }
    
    if(currentPos < symbolWidths.length)
    {
      if(verbose)
        System.out.println("Warning: Missing "+(symbolWidths.length-currentPos)+" character definitions for symbol characters");
    } else {
      if(verbose)
        System.out.println("Successfully parsed "+currentPos+" symbol characters");
    }
    
    // Deallocate the raw width data after parsing it
    characterWidthStrings = null;
    upperWidthStrings     = null;
    lowerWidthStrings     = null;
    digitWidthStrings     = null;
    symbolWidthStrings    = null;
    widthArray            = null;           
    
    // Each glyph is cut once here and the sheet is released afterwards, so drawing in this mode
    // relies only on these arrays. The rows start at y = 0, lineHeight + 1, 2 * lineHeight + 2 and
    // 3 * lineHeight + 3.
    if(advancedProcessing)    
    {
      // Create the per-character images
      upperImages  = new Image[26];
      lowerImages  = new Image[26];
      digitImages  = new Image[17];
      symbolImages = new Image[26];         
      
      int[] data = null;        
      
      // Uppercase
      for(int x = 0; x < upperWidths.length; x++)
      {
        // Each glyph has its own try, so a failure leaves only that slot null and the rest still
        // load.
        try
        {
          // A zero width, including that of a glyph missing from the .dat row, gets no image.
          if(upperWidths[x] > 0)
          {
            // Sub-images take their pixels from the sheet. Otherwise the cell's ARGB pixels are
            // copied into a standalone image with alpha kept.
            if(useSubImages)
            {                                                
              upperImages[x] = Image.createImage(                    
                              sheetImage,
                              upperOffsets[x], 0, 
                              upperWidths[x], lineHeight,
                              0);                    
              
            } else {
              // getRGB with a scanlength equal to the glyph width packs the cell row after row
              // into width * lineHeight ints.
              data = new int[upperWidths[x] * lineHeight];            
              
              // Extract the image data to the data array                                
              sheetImage.getRGB(data, 0, upperWidths[x], 
                                        upperOffsets[x], 0, 
                                        upperWidths[x], lineHeight);                    
              
              upperImages[x] = Image.createRGBImage(data, 
                                                    upperWidths[x], 
                                                    lineHeight, true);                    
            }
          } else {
            upperImages[x] = null;
          }
        } catch(Exception e) { e.printStackTrace(); }
      }
      
      data = null;            
      
      // Lowercase
      for(int x = 0; x < lowerWidths.length; x++)
      {
        try
        {
          if(lowerWidths[x] > 0)
          {
            if(useSubImages)
            {
              lowerImages[x] = Image.createImage(                    
                              sheetImage,
                              lowerOffsets[x], lineHeight + 1,
                              lowerWidths[x], lineHeight,
                              0);     
            } else {
              
              data = new int[lowerWidths[x] * lineHeight];
              
              sheetImage.getRGB(data, 0, lowerWidths[x],
                                        lowerOffsets[x], lineHeight + 1,
                                        lowerWidths[x], lineHeight);    
              
              lowerImages[x] = Image.createRGBImage(data, 
                                                    lowerWidths[x], 
                                                    lineHeight, true);
            }            
          } else {
            lowerImages[x] = null;
          }                
        } catch(Exception e) { e.printStackTrace(); }
      }                         
      
      data = null;
      
      for(int x = 0; x < digitWidths.length; x++)
      {
        try
        {
          if(digitWidths[x] > 0)
          {
            if(useSubImages)
            {
              
              digitImages[x] = Image.createImage(                    
                              sheetImage,
                              digitOffsets[x], lineHeight * 2 + 2,
                              digitWidths[x], lineHeight,
                              0);     
            } else {  
                              
              data = new int[digitWidths[x] * lineHeight];
              
              sheetImage.getRGB(data, 0, digitWidths[x],
                                        digitOffsets[x], lineHeight * 2 + 2,
                                        digitWidths[x], lineHeight);    
              
              digitImages[x] = Image.createRGBImage(data, 
                                                    digitWidths[x], 
                                                    lineHeight, true);
            }            
          } else {
            digitImages[x] = null;              
          }                
        } catch(Exception e) {
          e.printStackTrace();
        }
      }                         
      
      data = null;
      
      for(int x = 0; x < symbolWidths.length; x++)
      {
        try
        {
          if(symbolWidths[x] > 0)
          {
            if(useSubImages)
            {
              symbolImages[x] = Image.createImage(                    
                              sheetImage,
                              symbolOffsets[x], lineHeight * 3 + 3,
                              symbolWidths[x], lineHeight,
                              0);                    
            } else {
              data = new int[symbolWidths[x] * lineHeight];
              
              sheetImage.getRGB(data, 0, symbolWidths[x],
                                        symbolOffsets[x], lineHeight * 3 + 3,
                                        symbolWidths[x], lineHeight);   
              
              symbolImages[x] = Image.createRGBImage(data, 
                                                    symbolWidths[x], 
                                                    lineHeight, true);
            }            
          } else {
            symbolImages[x] = null;
          }                
        } catch(Exception e) { e.printStackTrace(); }
      }                         
      
      data = null;    
      
      // Dispose of the sheet image; no longer required
      sheetImage = null;    
      characterWidthStrings = null; 
    }         
  } 
  
  /**
   * Parses a setting line and processes its contents
   *
   *@param setting The raw setting line
   */
  private void parseSetting(String setting)
  {
    String settingName  = "";
    String settingValue = "";
     
    if(verbose)
      System.out.println("Parsing setting "+setting);

    if(setting.startsWith("$")) 
    {
      settingName = setting.substring(1);    
      
      int equalsSign = settingName.indexOf("=");
      
      // A '$' line without '=' is reported and skipped.
      if(equalsSign >= 0)
      {
        settingValue = settingName.substring(equalsSign + 1);
        settingName = settingName.substring(0, equalsSign);
        
        // Names and values are lowercased and trimmed, so "$ Font_Spacing = 2" matches. Unknown
        // names are ignored silently, and a repeated name overwrites the earlier value.
        settingName = settingName.toLowerCase();
        settingName = settingName.trim();
        
        settingValue = settingValue.toLowerCase();
        settingValue = settingValue.trim();
        
        if(settingName.equals("baseline"))
        {
          try
          {
            baseline = Integer.parseInt(settingValue);
          } catch(NumberFormatException nfe) {
            System.out.println("Warning: Illegal integer setting value $"+setting.substring(1));
          }
        } else if(settingName.equals("colour")) {
          try
          {
            // Integer.parseInt reads decimal only, so a colour must be written like 16711680, not
            // in hex.
            colour = Integer.parseInt(settingValue);
          } catch(NumberFormatException nfe) {
            System.out.println("Warning: Illegal integer setting value $"+setting.substring(1));
          }
        } else if(settingName.equals("png_character_spacing")) {
          try 
          {
            pngCharSpacing = Integer.parseInt(settingValue);
          } catch(NumberFormatException nfe) {
            System.out.println("Warning: Illegal integer setting value $"+setting.substring(1));
          }
        } else if(settingName.equals("font_spacing")) {
          try 
          {
            fontSpacing = Integer.parseInt(settingValue);
          } catch(NumberFormatException nfe) {
            System.out.println("Warning: Illegal integer setting value $"+setting.substring(1));
          }
        } else if(settingName.equals("space_width")) {
          try 
          {
            spaceWidth = Integer.parseInt(settingValue);
          } catch(NumberFormatException nfe) {
            System.out.println("Warning: Illegal integer setting value $"+setting.substring(1));
          }
        }
      } else System.out.println("Warning: Invalid setting $"+settingName);
    }
  }

  /**
   * Draws a string at the specified location
   *
   *@param g        The graphics context to render to
   *@param drawStr  The string to render
   *@param x        The x-coordinate of the top-left corner of
   *                the rendered string
   *@param y        The y-coordinate of the top-left corner of
   *                the rendered string
   *@return The number of lines spanned by the string
   */
  public int drawString(Graphics g, String drawStr, int x, int y)
  {    
    // -1 and 0 mean no background fill and no wrapping.
    return drawWrappedString(g, drawStr, x, y, -1, 0);
  }  
  
  /**
   * Draws a string at the specified location, optionally wrapping it
   *   to a given width and filling a background behind it
   *
   *@param g        The graphics context to render to
   *@param drawStr  The string to render
   *@param x        The x-coordinate of the top-left corner
   *                 of the rendered string
   *@param y        The y-coordinate of the top-left corner
   *                 of the rendered string
   *@param backgroundColour   The colour to fill behind the string; use -1 for
   *                 no background
   *@param wrapWidth   The width in pixels to wrap the string to; use 0
   *                 for no wrapping
   *@return The number of lines spanned by the wrapped string
   */
  public int drawWrappedString(Graphics g, String drawStr, int x, int y, int backgroundColour, int wrapWidth)
  {    
    int currentOffset = 0;
    int charWidth     = 0;
    int numLines      = 1;
    
    // Wrapping happens before measuring and drawing, so the returned count includes the newline
    // that wrapText appends after every line. For example, "hello world" that fits on one line
    // comes back as two lines.
    if(wrapWidth > 0)
    {
      drawStr = wrapText(drawStr, wrapWidth);        
    }      
    
    char[] drawChars  = drawStr.toCharArray();       
    
    int charIndex = 1;
    char currentChar  = 0;    
                            
    // The fill is a single lineHeight tall, and measureWidth counts newlines as zero width.
    if(backgroundColour >= 0)
    {
      charWidth = measureWidth(drawChars);          
      
      g.setColor(backgroundColour);
      g.fillRect(x, y, charWidth, lineHeight);
    }      
    
    boolean canDraw = false;      
    charIndex = 0;    
    
    if(advancedProcessing)
    {        
      // Draw from the per-character images
      for(charIndex = 0; charIndex < drawChars.length; charIndex++)
      {          
        canDraw = true;
        
        currentChar = drawChars[charIndex];     
        
        // Visibility is checked before the newline test, and a hidden character still advances
        // currentOffset so later characters stay aligned. The -15 allowance keeps glyphs that
        // start just left of the origin.
        if(x + currentOffset > maxX || x + currentOffset < -15) 
        {
          canDraw = false;          
        } else {
          // A line is drawn only when visibleTop - lineHeight <= y <= visibleTop + visibleHeight,
          // so a line partly above the top still shows.
          if(y < (visibleTop - lineHeight) || y > (visibleTop + visibleHeight)) 
            canDraw = false;
        }                                  
              
        // A newline moves down exactly lineHeight with no gap, restarts the pen at x, and adds one
        // to the returned line count.
        if(drawChars[charIndex] == '\n')
        {
          y += lineHeight;
          currentOffset = 0;
          numLines++;
        } else if(currentChar == ' ') {
          currentOffset += spaceWidth;
        } else if(currentChar >= '!' && currentChar <= '/') {
          currentChar -= '!';
          
          // A null image marks a zero-width glyph or one whose creation failed. It is not drawn,
          // but its width still advances the pen.
          if(canDraw && symbolImages[currentChar] != null)
            g.drawImage(symbolImages[currentChar], 
                                  x + currentOffset, y, Graphics.TOP | Graphics.LEFT);
          
          currentOffset += symbolWidths[currentChar] + fontSpacing;            
        } else if(currentChar >= '0' && currentChar <= '@') {
          // '0'..'@' is 17 consecutive characters (digits, then :;<=>?@), matching the 17 digit
          // slots.
          currentChar -= '0';
          
          if(canDraw && digitImages[currentChar] != null)
            g.drawImage(digitImages[currentChar], 
                                  x + currentOffset, y, Graphics.TOP | Graphics.LEFT);
          
          currentOffset += digitWidths[currentChar] + fontSpacing;
        } else if(currentChar >= 'A' && currentChar <= 'Z') {
          currentChar -= 'A';
          
          if(canDraw && upperImages[currentChar] != null)
            g.drawImage(upperImages[currentChar], 
                                  x + currentOffset, y, Graphics.TOP | Graphics.LEFT);
          
          currentOffset += upperWidths[currentChar] + fontSpacing;                                            
        } else if(currentChar >= '[' && currentChar <= '`') {
          // Symbol slots are shared by four ranges. '!'..'/' use 0-14, '['..'`' map to 26 - 11 =
          // 15..20, '{'..'~' map to 26 - 5 = 21..24, and '£' maps to 25. Changing
          // symbolWidths.length shifts all of these, so the symbol row must keep 26 glyphs in that
          // order.
          currentChar = (char)(currentChar - '['
                                 + symbolWidths.length - 11);
          
          if(canDraw && symbolImages[currentChar] != null)
            g.drawImage(symbolImages[currentChar], 
                                  x + currentOffset, y, Graphics.TOP | Graphics.LEFT);
          
          currentOffset += symbolWidths[currentChar] + fontSpacing;
        } else if(currentChar >= 'a' && currentChar <= 'z') {
          currentChar -= 'a';
          
          if(canDraw && lowerImages[currentChar] != null)
            g.drawImage(lowerImages[currentChar], 
                                  x + currentOffset, y, Graphics.TOP | Graphics.LEFT);
          
          currentOffset += lowerWidths[currentChar] + fontSpacing;
        } else if(currentChar >= '{' && currentChar <= '~') {
          currentChar = (char)(currentChar  - '{'
                                 + symbolWidths.length - 5);
          
          if(canDraw && symbolImages[currentChar] != null)
            g.drawImage(symbolImages[currentChar], 
                                  x + currentOffset, y, Graphics.TOP | Graphics.LEFT);
          
          currentOffset += symbolWidths[currentChar] + fontSpacing;
        } else if(currentChar == '£') {          
          currentChar = (char)(currentChar - '£' + symbolWidths.length - 1);
          
          if(canDraw && symbolImages[currentChar] != null)
            g.drawImage(symbolImages[currentChar], 
                                  x + currentOffset, y, Graphics.TOP | Graphics.LEFT);
          
          
          currentOffset += symbolWidths[currentChar] + fontSpacing;
        } else {
          // Characters outside the mapped ranges draw nothing and do not advance the pen.
          System.out.println("Warning: No symbol for "+drawChars[charIndex]+" ("+(int)currentChar+")");
        }          
      }                              
    } else {      
      
      // The caller's clip is saved here and restored after the loop, because every drawn glyph
      // replaces it.
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipWidth  = g.getClipWidth();
      int oldClipHeight = g.getClipHeight();      
      
      // Draw clipped regions of the sheet image
      for(charIndex = 0; charIndex < drawChars.length; charIndex++)
      {          
        canDraw = true;
        
        currentChar = drawChars[charIndex];     
        
        if(x + currentOffset > maxX || x + currentOffset < -15) 
        {
          canDraw = false;          
        } else {
          if(y < (visibleTop - lineHeight) || y > (visibleTop + visibleHeight)) 
            canDraw = false;
        }                                  
              
        if(drawChars[charIndex] == '\n')
        {
            y += lineHeight;
            currentOffset = 0;
            numLines++;
        } else if(currentChar == ' ') {
            currentOffset += spaceWidth;
        } else if(currentChar >= '!' && currentChar <= '/') {
          currentChar -= '!';
          
          if(canDraw)
          {
            g.setClip(x + currentOffset, y, symbolWidths[currentChar], lineHeight);
            // The clip is narrowed to the glyph cell, then the whole sheet is drawn shifted so
            // this glyph's offset lands at x + currentOffset and the symbol row's top (3 *
            // lineHeight + 3) lands at y. Only the glyph shows through the clip.
            g.drawImage(sheetImage, x - symbolOffsets[currentChar] + currentOffset,
                                    y - (lineHeight * 3 + 3), Graphics.TOP | Graphics.LEFT);
          }
          
          currentOffset += symbolWidths[currentChar] + fontSpacing;            
        } else if(currentChar >= '0' && currentChar <= '@') {
          currentChar -= '0';
          
          if(canDraw)
          {
            g.setClip(x + currentOffset, y, digitWidths[currentChar], lineHeight);
            g.drawImage(sheetImage, x-digitOffsets[currentChar] + currentOffset,
                         y-(lineHeight * 2 + 2), Graphics.TOP | Graphics.LEFT);
          }
          
          currentOffset += digitWidths[currentChar] + fontSpacing;
        } else if(currentChar >= 'A' && currentChar <= 'Z') {
          currentChar -= 'A';
          
          if(canDraw)
          {
            g.setClip(x + currentOffset, y, upperWidths[currentChar], lineHeight);
            g.drawImage(sheetImage, x-upperOffsets[currentChar] + currentOffset, 
                                  y, Graphics.TOP | Graphics.LEFT);
          }
          
          currentOffset += upperWidths[currentChar] + fontSpacing;                                            
        } else if(currentChar >= '[' && currentChar <= '`') {
          currentChar = (char)(currentChar - '['
                                 + symbolWidths.length - 11);
          
          if(canDraw)
          {
            g.setClip(x+currentOffset, y, symbolWidths[currentChar], lineHeight);
            g.drawImage(sheetImage, x - symbolOffsets[currentChar]+currentOffset,
                                     y-(lineHeight * 3 + 3), Graphics.TOP | Graphics.LEFT);
          }
          
          currentOffset += symbolWidths[currentChar] + fontSpacing;
        } else if(currentChar >= 'a' && currentChar <= 'z') {
          currentChar -= 'a';
          
          if(canDraw)
          {
            g.setClip(x + currentOffset, y, lowerWidths[currentChar], lineHeight);            
            // The lower-case row starts at lineHeight + 1, so shifting the sheet up by that amount
            // puts the row's top at y.
            g.drawImage(sheetImage, x - lowerOffsets[currentChar] + currentOffset, 
                       y - (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
          }
          
          currentOffset += lowerWidths[currentChar] + fontSpacing;
        } else if(currentChar >= '{' && currentChar <= '~') {
          currentChar = (char)(currentChar  - '{'
                                 + symbolWidths.length - 5);
          
          if(canDraw)
          {
            g.setClip(x + currentOffset, y, symbolWidths[currentChar], lineHeight);
            g.drawImage(sheetImage, x - symbolOffsets[currentChar] + currentOffset, 
                        y - (lineHeight * 3 + 3), 
                        Graphics.TOP | Graphics.LEFT);
          }
          
          currentOffset += symbolWidths[currentChar] + fontSpacing;
        } else if(currentChar == '£') {          
          currentChar = (char)(currentChar - '£' + symbolWidths.length - 1);
          
          if(canDraw)
          {
            g.setClip(x + currentOffset, y, symbolWidths[currentChar], lineHeight);
            g.drawImage(sheetImage, x - symbolOffsets[currentChar] + currentOffset, 
                        y - (lineHeight * 3 + 3), 
                        Graphics.TOP | Graphics.LEFT);
          }
          
          currentOffset += symbolWidths[currentChar] + fontSpacing;
        } else {
          System.out.println("Warning: No symbol for "+drawChars[charIndex]+" ("+(int)currentChar+")");
        }          
      }
      
      // Restore the clip
      g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);      
    }    
    
    return numLines;
  }  
  
  /**
   * Returns the width of the specified string when rendered with
   *   this font type
   *
   *@param measStr The string whose width is to be measured
   *@return The width in pixels
   */
  public int stringWidth(String measStr)
  {
    return measureWidth(measStr.toCharArray());
  }
  
  /**
   * Returns the width of the specified characters when rendered
   *   with this font type
   *
   *@param drawChars The array of characters whose width is to be
   *                 measured
   *@return The width in pixels
   */
  public int measureWidth(char[] drawChars)
  {
    int charIndex     = 0;
    int currentOffset = 0;
    char currentChar  = 0;
    
    try
    {
      // Summation order does not matter. Characters outside the mapped ranges, including '\n', add
      // nothing.
      for(charIndex = drawChars.length; charIndex != 0; --charIndex)
      {
        currentChar = drawChars[charIndex - 1];               
        
        if(currentChar == ' ')
        {
          currentOffset += spaceWidth;
        } else if(currentChar >= '!' && currentChar <= '/') {
          currentChar -= '!';
          currentOffset += symbolWidths[currentChar] + fontSpacing;            
        } else if(currentChar >= '0' && currentChar <= '@') {
          currentChar -= '0';
          currentOffset += digitWidths[currentChar] + fontSpacing;
        } else if(currentChar >= 'A' && currentChar <= 'Z') {
          currentChar = (char)(currentChar - 'A');
          currentOffset += upperWidths[currentChar] + fontSpacing;
        } else if(currentChar >= 'a' && currentChar <= 'z') {
          currentChar = (char)(currentChar - 'a');
          currentOffset += lowerWidths[currentChar] + fontSpacing;
        } else if(currentChar >= '[' && currentChar <= '`') {
          currentChar = (char)(currentChar - '['
                                 + symbolWidths.length - 11);          
          currentOffset += symbolWidths[currentChar] + fontSpacing;
        } else if(currentChar >= '{' && currentChar <= '~') {
          currentChar = (char)(currentChar  - '{'
                                 + symbolWidths.length - 5);          
          currentOffset += symbolWidths[currentChar] + fontSpacing;
        } else if(currentChar == '£') {
          currentChar = (char)(currentChar - '£' + symbolWidths.length - 1);        
          currentOffset += symbolWidths[currentChar] + fontSpacing;
        }
      }    
    } catch(Exception e) { 
      // Reached when the width arrays are null; the width summed so far is returned.
      System.out.println("offset="+((int)currentChar));
    }
    
    return currentOffset;
  }
  
  /**
  * Returns the width of the char including the font spacing
  */
  
  public int charWidth(char currentChar)
  {
    int currentOffset = 0;
    
        // Widths here include fontSpacing, except for a space, which is spaceWidth alone. Unmapped
        // characters return 0.
        if(currentChar == ' ')
        {
          currentOffset = spaceWidth;
        } else if(currentChar >= '!' && currentChar <= '/') {
          currentChar -= '!';
          currentOffset = symbolWidths[currentChar] + fontSpacing;            
        } else if(currentChar >= '0' && currentChar <= '@') {
          currentChar -= '0';
          currentOffset = digitWidths[currentChar] + fontSpacing;
        } else if(currentChar >= 'A' && currentChar <= 'Z') {
          currentChar = (char)(currentChar - 'A');
          currentOffset = upperWidths[currentChar] + fontSpacing;
        } else if(currentChar >= 'a' && currentChar <= 'z') {
          currentChar = (char)(currentChar - 'a');
          currentOffset = lowerWidths[currentChar] + fontSpacing;
        } else if(currentChar >= '[' && currentChar <= '`') {
          currentChar = (char)(currentChar - '['
                                 + symbolWidths.length - 11);          
          currentOffset = symbolWidths[currentChar] + fontSpacing;
        } else if(currentChar >= '{' && currentChar <= '~') {
          currentChar = (char)(currentChar  - '{'
                                 + symbolWidths.length - 5);          
          currentOffset = symbolWidths[currentChar] + fontSpacing;
        } else if(currentChar == '£') {
          currentChar = (char)(currentChar - '£' + symbolWidths.length - 1);        
          currentOffset = symbolWidths[currentChar] + fontSpacing;
        }
    
    return currentOffset;
  }
  
  /**
   * Returns the height of the font
   *
   *@return The height in pixels
   */
  public int getHeight()
  {
    return lineHeight;
  }
  
  /**
   * Reads the specified file and returns its contents as
   *   a String
   *
   *@param filename The name and path of the text file
   *                 to load
   *@return The contents of the file as a String
   */
  private String readResource(String filename)
  {
    StringBuffer textBuffer = new StringBuffer();
    InputStream  fileStream = null;
    
    int currentChar = 0;
    
    try
    {
      if((fileStream = this.getClass().getResourceAsStream(filename)) == null)
      {
        System.out.println("Unable to load text resource: "+filename);
        
        return "";
      }
      
      // Each byte becomes one char, so the .dat file is read as single-byte text and multi-byte
      // UTF-8 characters are not decoded.
      while((currentChar = fileStream.read()) != -1)
      {                
        textBuffer.append((char)currentChar);
      }      
      
      fileStream.close();
      fileStream = null;      
    } catch(Exception e) {        
      System.out.println("Unable to load text resource: "+filename);
      
      return "";
    }
    
    return textBuffer.toString();        
  }
  
  /**
   * Splits a string using the specified delimiter and returns
   *   a Vector containing each split section
   *
   *@param delimeter The delimiter to split by
   *@param rawStr    The string to split (with delimiters)
   *@return A Vector containing the individual strings between
   *        each delimiter
   */
  public static Vector split(String delimeter, String rawStr)
  {   
    Vector strParts = new Vector();
    
    int length      = rawStr.trim().length();    
    int index       = 0;
    // The number of cuts is limited to the trimmed length, and input that trims to empty yields an
    // empty Vector.
    int dlmLength   = length;    
    
    while(dlmLength != 0)
    {
      index = rawStr.indexOf(delimeter);
      
      // Empty pieces between adjacent delimiters are kept, but a trailing empty piece is not, so
      // "a,,b," gives "a", "", "b".
      if(index >= 0)
      {
        strParts.addElement(rawStr.substring(0, index));      
        rawStr = rawStr.substring(index + delimeter.length(), rawStr.length());
        
        dlmLength--;
      } else {
        if(rawStr.length() > 0)
          strParts.addElement(rawStr);
        
        break;
      }
    }
    
    return strParts;
  }
  
  /**
   * Splits a string using the specified delimiter and returns
   *   a String-array containing each split section
   *
   *@param delimeter The delimiter to split by
   *@param rawStr    The string to split (with delimiters)
   *@return A String-array containing the individual strings
   *        between each delimiter
   */
  public static String[] splitToArray(String delimeter, String rawStr)
  {        
    Vector   arrayVec = split(delimeter, rawStr);
    String[] strArray = new String[arrayVec.size()];        
    
    int index = 0;
    
    while(!arrayVec.isEmpty()) 
    {      
      // Elements are moved in order, emptying the temporary Vector.
      strArray[index++] = (String)arrayVec.firstElement();
      
      arrayVec.removeElementAt(0);
    }
    return strArray; 
  }  
  
  /**
   * Wraps the specified text to lines that span a maximum of
   *   width pixels (best-case)
   *
   *@param rawText The Text to wrap
   *@param width   The maximum number of pixels per line in
   *               the wrapped string
   *@return The wrapped text
   */
  public String wrapText(String rawText, int width)
  {
    StringBuffer tempBuffer = new StringBuffer("");
    
    Vector lines      = split("\n", rawText);
    int    numLines   = lines.size();
    Vector wrLinWords = null;
    
    int wrLinWidth    = 0,
          wrLinNumWods = 0;
    
    String wrLinCurWord;

    for(int lineIndex = 0; lineIndex < numLines; lineIndex++) 
    {
      // Words are split on single spaces after trimming, so consecutive spaces produce empty words
      // that still cost spaceWidth.
      wrLinWords = split(" ", ((String) lines.elementAt(lineIndex)).trim());
      wrLinWidth = 0;
      wrLinNumWods = wrLinWords.size();

      // A word wider than the line is divided into several lines
      for(int wordIndex = 0; wordIndex < wrLinNumWods; wordIndex++) 
      {
        // Get the current word in
        wrLinCurWord = (String)wrLinWords.elementAt(wordIndex);
        
        // Predict the width (wrLinWidth = last known width)
        int predWidth = wrLinWidth + spaceWidth + stringWidth(wrLinCurWord);
        
        // The prediction always includes a space, even for a line's first word, so a word fits
        // only if it leaves room for spaceWidth. A predicted width exactly equal to width also
        // breaks.
        if(predWidth >= width) 
        {
          // The word doesn't fit - start a new line
          tempBuffer.append('\n');
          
          // Check if the word alone is wider than a line
          if(stringWidth(wrLinCurWord) > width) 
          {
            // Hyphenate the word across several lines
            String lineBreakFormat = breakWord(wrLinCurWord, width);
            // The line goes on after the last hyphenated piece, so only that piece counts.
            wrLinWidth = stringWidth(lineBreakFormat.substring(lineBreakFormat.lastIndexOf('\n') + 1));
            // Append this to the StringBuffer
            tempBuffer.append(lineBreakFormat);
          }
          else {
            tempBuffer.append((String)wrLinWords.elementAt(wordIndex));
            wrLinWidth = stringWidth(wrLinCurWord);
          }
          
        } else {
          if(wrLinWidth > 0) 
          {
            // If there's a width in the wordwrap buffer, put a space here
            tempBuffer.append(' ');
            // and take into account measurements for the entire <line>
            wrLinWidth += spaceWidth;
          }
          tempBuffer.append((String)wrLinWords.elementAt(wordIndex));
          // Take the string-width of this word and add it to the entire width
          wrLinWidth += stringWidth(wrLinCurWord);
        }
      }
      // End each line with a newline
      tempBuffer.append("\n");
    }
    
    // Every source line, the last one included, ends in '\n'.
    return tempBuffer.toString();
  }  
  
  /**
   * Breaks a word into hyphenated pieces that fit the given width
   */
  private String breakWord(String chunk, int width)
  {
    StringBuffer tempBuffer = new StringBuffer("");
    int addedWidth = 0,
        hyphecWidth = charWidth('-'); 
    int chunkLength = chunk.length();    
    
    char currentChar;
    int currentCharWidth;
    
    for(int x=0; x < chunkLength; x++)
    {      
      currentChar = chunk.charAt(x);
      
      currentCharWidth = charWidth(currentChar);
      
      // A hyphen's width is reserved before each character, so every piece has room for its
      // trailing '-'. With width 20, a hyphen of 4 and characters 5 wide, 0+4+5, 5+4+5 and 10+4+5
      // fit, but 15+4+5 = 24 does not, so three characters fit per line. If even one character
      // plus a hyphen exceeds width, the result starts with "-\n".
      if(addedWidth + hyphecWidth + charWidth(currentChar) 
             > width) {
        tempBuffer.append('-');
        tempBuffer.append('\n');
        tempBuffer.append(currentChar);
        // The character that overflowed starts the next piece, so the running width restarts at
        // its width.
        addedWidth = currentCharWidth;         
      } else {
        tempBuffer.append(currentChar);
        addedWidth += currentCharWidth;
      }
    }
    
    return tempBuffer.toString();
  }
}
