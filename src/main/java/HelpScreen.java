/*
 * Shows a help screen with a list of four topics. Once a topic is opened, its text is wrapped into
 * lines and scrolled one line at a time. keyPressed changes the shared state (selectedIndex,
 * openTopic, scrollOffset and wrappedLines) and asks for a repaint. paintContent then draws either
 * the centred topic list or the wrapped lines from scrollOffset onward. Drawing the text also sets
 * hasMoreText, which the next DOWN key reads, so how far scrolling can go depends on the last
 * paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScreen extends LoopCanvas {

    private BattleShips game = null;
    private Settings settings = null;

    /**
     * Five texts indexed by openTopic; the first four line up with menuItems, and index 4 is
     * reached only through showAbout.
     */
    private static final String[] helpTexts = {
			"Arctic Frenzy is the ultimate Winter showdown. Find out where the other team is hiding and snowball them before they do the same to you.\n\nBefore play begins, each player arranges their team on the battle map, which takes the form of a grid. Each team member occupies a number of squares on the grid, the number of squares it takes up is determined by the type of the team member. The team member cannot overlap.\n\nAfter each player has positioned their team the game proceeds in a number of rounds. In each round each player has a turn, during a turn the player targets a square on the battle map to attack. If a team member occupies that square then it takes a hit and the player is given another go, once all the squares of a team member have been hit then it is beaten. If a player misses a team member on his turn then it is the other player's turn.\n\nOnce all of one player's team has been beaten the game ends and the other player wins.\n\nNew Game:\nSingle Player - Pit your wits against a virtual opponent\n\nMultiplayer - Go head to head via Bluetooth\n\nClassic Game - The original style of play\n\nSalvo game - One shot per team for intense action!",
			"Manual Deployment -\nIn this game mode you deploy your team manually before you start. Team members are deployed one at a time, from the largest to the smallest. You will be shown the team member you are about to deploy with some background information. Select the deploy button to position it. Once you have selected deploy you are taken to the battle area, use the joystick or keys 2, 4, 6 and 8 to move the team member around, when you are happy with its positioning hit OK to deploy it. If the team member is red then you cannot deploy it in that position, if it is green then it is ok to deploy it there. The Swimmers have to be deployed on water and the rest of the team has to be deployed on land. The units cannot overlap.\n\nAuto Deployment -\nIf you want to jump straight into the game without having to deploy the team yourself select 'Auto Deployment'. The computer will deploy the team randomly on the battle map for you and you will be able to begin playing immediately.",
			"When it is your go, use the joystick or keys 2, 4, 6 and 8 to move the red crosshair to the square you want to attack and press the joystick or the 5 key to fire.\n\nIf you have hit a team member then the area will be highlighted in red and you will be awarded another shot.\n\nIf you miss then it will be your opponent's turn, during an opponents turn you will see your team and their red crosshair as they take their shot.\n\nWhen it is your turn the number of team members you have destroyed or shots fired is visible at the top of the screen.\n\nSelect 'Info' at any time to view more detailed statistics on your team or your opponent's.",
			"Arctic Frenzy also allows you to play against other human players via Bluetooth.\n\nTechnical Note. Please make sure you have enabled Bluetooth on your handset before starting the game and ensure that you allow any Bluetooth setting changes when prompted by the game.\n\nStart a Game\n\nSelect this if you want to host a Bluetooth multiplayer game. Once you have selected this option you will be asked to wait for other players to join your game.\n\nConnect to a Game\n\nSelect this to join a Bluetooth multiplayer game if your opponent has selected 'Start a Game'. You will be shown a list of available Bluetooth handsets in range, you will need to select the name of the phone that is hosting the game.\n\nOnce the phones are connected you will be asked if you want to deploy your team manually or if you want the computer to deploy them for you. Select 'Manual' deploy them yourself or 'auto deployment' for the computer to do it. The user who has started the game on their phone has the first turn.\n\nTroubleshooting\n\nIf you are having trouble make sure that your handset's Bluetooth is switched on, and set to discoverable (see your handset instructions for more details on this)\n\nIf the game encounters problems while you are playing make sure that you are within suitable range of the opponent or try reversing roles i.e. if you were joining your opponent's game, try hosting and have them join yours instead.\n\n",
            "Arctic Frenzy\nVersion 1.3\nExample Studio Ltd.\n\nFor more information visit www.studio.example or contact us on support@studio.example"};

    /**
     * Topic titles in list order; their count sets menuCount and so the wrap-around range of
     * selectedIndex.
     */
    public static final String[] menuItems = {
            "Overview",
            "New Game",
            "In-Game Controls",
            "Bluetooth Multiplayer"
    };

    /**
     * Set by loadArrowImage and cleared by releaseArrowImage; paintContent draws it below the text
     * whenever scrolling is possible in either direction.
     */
    private Image arrowImage;

    private int menuCount = menuItems.length;
    /**
     * Highlighted row in the list, kept between 0 and menuCount-1 by the wrap-around in
     * keyPressed.
     */
    private int selectedIndex = 0;
    /**
     * -1 while the list is shown, otherwise the index into helpTexts of the open text;
     * paintContent and keyPressed both branch on it.
     */
    private int openTopic = -1;

    /**
     * Set by drawWrappedText during paint when lines remain below the visible ones; DOWN advances
     * scrollOffset only while it is true.
     */
    private boolean hasMoreText = false;
    /**
     * Index of the first wrapped line drawn; reset to 0 whenever a text is opened.
     */
    private int scrollOffset = 0;
    /**
     * Lines of the open text, wrapped to the screen width less 40 pixels; null until a text is
     * first opened, which is also when openTopic first leaves -1.
     */
    private String[] wrappedLines;

    // {y, height} pairs
    private int[][] layoutTable = {
            {0, 22},
            {22, 28},
            {50, 28},
            {78, 28},
            {106, 28}
    };

    public HelpScreen(BattleShips game, Settings settings) {
        this.game = game;
        this.settings = settings;
    }

    /**
     * On failure the trace is printed and arrowImage keeps its previous value, which is null if it
     * was never loaded.
     */
    public void loadArrowImage() {
        try {
            arrowImage = Image.createImage("/arrows.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dropping the reference lets the image be collected, and System.gc only requests a
     * collection.
     */
    public void releaseArrowImage() {
        try {
            arrowImage = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Empty, so the screen changes only through the repaint calls made by keyPressed,
     * resetSelection and showAbout.
     */
    public void tick(int frameCount) {

    }

    public void paintContent(Graphics g, int w, int h) {
			// In landscape the screen is cleared to black with a centred notice and nothing else
			// is drawn, until the width no longer exceeds the height.
			if(getWidth() > getHeight()) {
				g.setColor(0x000000);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0xffffff);
				Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				g.setFont(font);
				g.drawString("Return handset to portrait mode to continue.", (getWidth() - font.stringWidth("Return handset to portrait mode to continue.")) / 2, (getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				return;
			}
			
            g.setColor(0x67C4FD);
            // settings.screenHeight is the bottom of the drawn area, and the background image is
            // placed so that its bottom edge meets it.
            int menuTop = settings.screenHeight;

            g.fillRect(0, 0, w, menuTop);
    		int backgroundY = menuTop - settings.backgroundImage.getHeight();
    		// Text starts 50 pixels below the point that would centre settings.canvasImage
    		// vertically within menuTop; with menuTop 300 and an image 200 high, the start is 50 +
    		// 50 = 100.
    		int textY = (menuTop - settings.canvasImage.getHeight()) / 2;
    		
    		int backgroundX = 0;
    		textY = textY + 50;
    		
    		g.drawImage(settings.backgroundImage, backgroundX, backgroundY, Graphics.TOP | Graphics.LEFT);
    		
            g.drawImage(settings.overlayImage, (getWidth() - settings.overlayImage.getWidth()) / 2, 5, Graphics.TOP | Graphics.LEFT);
            if(openTopic >= 0) {
                // The open text starts 5 pixels above the list's first row (10 up, then 5 down at
                // the call). Drawing at x 20, with lines wrapped to the width minus 40, leaves
                // 20-pixel margins on both sides.
                textY -= 10;
                // drawWrappedText ignores the text argument; it draws wrappedLines, which was
                // built when the topic was opened.
                drawWrappedText(g, helpTexts[selectedIndex], 20, textY+5, 115);
                if(hasMoreText || scrollOffset > 0) {
                    // The arrows are centred horizontally and drawn 6 pixels above menuTop.
                    g.drawImage(arrowImage, (getWidth()-arrowImage.getWidth())/2, menuTop-arrowImage.getHeight()-6, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                for (int i = 0; i < menuItems.length; i++) {
                    if (selectedIndex == i) {
                        // The selected row is drawn twice in the large font, one copy 1 pixel
                        // right of and below the other, to give it depth; unselected rows use the
                        // normal font at textY.
                        settings.fontLarge.drawString(g, menuItems[i], (getWidth() - settings.fontLarge.stringWidth(menuItems[i])) / 2 + 1, textY - 3);
                        settings.fontLarge.drawString(g, menuItems[i], (getWidth() - settings.fontLarge.stringWidth(menuItems[i])) / 2, textY - 4);
                    } else {
                        settings.fontNormal.drawString(g, menuItems[i], (getWidth() - settings.fontNormal.stringWidth(menuItems[i])) / 2, textY);
                    }
                    // Every row advances by the large font height plus 5, so the spacing stays the
                    // same whichever row is selected.
                    textY += settings.fontLarge.getHeight() + 5;
                }

                // The Select label appears only with the list, matching keyPressed, where the left
                // soft key does nothing while a text is open.
                settings.drawTextLeft(g, "Select", this);
            }
			
            // Back is shown in both states; where it leads depends on openTopic, as handled in
            // keyPressed.
            settings.drawTextRight(g, "Back", this);

    }

    /**
     * Draws wrappedLines from scrollOffset onward. The text argument is not read. Each line advances
     * fontThin height minus 2. Drawing stops after the line that takes the total above the maxHeight
     * pixel limit, and hasMoreText is then set if lines remain after it. With a height of 12 and a
     * limit of 115, lines step by 10 and twelve lines are drawn, since 120 is the first total above
     * 115.
     */
    public void drawWrappedText(Graphics g, String text, int x, int y, int maxHeight) {
        int totalHeight = 0;
        hasMoreText = false;
        for(int i = 0; i < wrappedLines.length; i++) {
            if(i < scrollOffset) continue;
            settings.fontThin.drawString(g, wrappedLines[i], x, y);
            y += settings.fontThin.getHeight()-2;
            totalHeight += settings.fontThin.getHeight()-2;
            if(totalHeight > maxHeight) {
                hasMoreText = i < wrappedLines.length - 1;
                return;
            }
        }
    }

    /**
     * Returns to the list with the first row selected. keyPressed leaves openTopic as it was when
     * it calls game.showMenu, so an open text stays open until this runs.
     */
    public void resetSelection() {
        openTopic = -1;
        selectedIndex = 0;
        repaint();
    }

    /**
     * Opens the fifth text, which is not in menuItems, and leaves selectedIndex as it is. Back
     * from this text goes straight to game.showMenu rather than to the list.
     */
    public void showAbout() {
        openTopic = 4;
        wrappedLines = BitmapFont.splitToArray("\n", settings.fontThin.wrapText(helpTexts[openTopic], getWidth() - 40));
        scrollOffset = 0;
        repaint();
    }

    // Navigates the topic list, or scrolls the open topic
    public void keyPressed(int keyCode) {
				// The left soft key opens the highlighted topic only while the list is shown. It
				// rebuilds wrappedLines and scrolls to the top, the same as FIRE or 5 below.
				if(keyCode == Settings.leftSoftKey) {
						if(openTopic == -1) {
                    openTopic = selectedIndex;
                    wrappedLines = BitmapFont.splitToArray("\n", settings.fontThin.wrapText(helpTexts[openTopic], getWidth() - 40));
                    scrollOffset = 0;
                    repaint();
            }
				} else if(keyCode == Settings.rightSoftKey || keyCode == -11) {
            // Back from topics 0 to 3 returns to the list; from the list or from the about text
            // (4) it calls game.showMenu. The other key code accepted here is treated the same as
            // the right soft key.
            if(openTopic >= 0 && openTopic != 4) {
                openTopic = -1;
                repaint();
            } else {
                game.showMenu();
            }
        } else {
        	// Game actions cover the joystick directions, and the digit codes let the keypad keys
        	// 2, 8 and 5 act as up, down and fire.
        	int action = getGameAction(keyCode);
        	if(openTopic == -1) {
	            if(action == Canvas.UP || keyCode == '2') {
	                selectedIndex--;
	                // UP at row 0 wraps to row 3, since menuCount is 4.
	                if(selectedIndex < 0) {
	                    selectedIndex = menuCount-1;
	                }
	                repaint();
	            } else if(action == Canvas.DOWN || keyCode == '8') {
                selectedIndex++;
                // DOWN past the last row wraps back to row 0.
                if(selectedIndex >= menuCount) {
                    selectedIndex = 0;
                }
                repaint();
	            } else if(action == Canvas.FIRE || keyCode == '5') {
	                openTopic = selectedIndex;
	                wrappedLines = BitmapFont.splitToArray("\n", settings.fontThin.wrapText(helpTexts[openTopic], getWidth() - 40));
	                scrollOffset = 0;
	                repaint();
	            }
	        } else {
	            // Scrolling text
	            if(action == Canvas.UP || keyCode == '2') {
	                // Scrolling stops at the first line, and a repaint is still requested.
	                if(scrollOffset > 0) {
	                    scrollOffset--;
	                }
	                repaint();
	            } else if(action == Canvas.DOWN || keyCode == '8') {
                // hasMoreText comes from the last paint, so each press moves one line and the next
                // paint decides whether another move is allowed. With 14 lines and twelve shown,
                // two presses reach the end.
                if(hasMoreText) {
                    scrollOffset++;
                }
                repaint();
	            }
	        }
        }
    }
}
