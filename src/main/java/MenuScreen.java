/*
 * Draws and drives a nine-level menu on a portrait canvas, where menuState picks the row of
 * menuItems, menuDescriptions and selectedIndex in use. keyPressed moves the highlight within a
 * level, skipping entries that are disabled, and sends Select to selectItem. selectItem either
 * steps to a deeper level or hands the level and the chosen index to game.handleMenuAction, while
 * the right soft key steps back. paintContent redraws everything from that state on each repaint,
 * and a connection error box stays over the menu until OK is pressed on the main menu.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends LoopCanvas
{

    private BattleShips game = null;

    private Settings assets = null;

    public boolean gameInProgress = false;

    /**
     * Only when true can the highlight move onto the Multiplayer entry; it also picks the font
     * that entry is drawn in.
     */
    private boolean bluetoothReady = true;

    /**
     * Current menu level, 0 to 8, used as the row index into menuItems, menuDescriptions and
     * selectedIndex.
     */
    private int menuState = 0;

    /**
     * Highlighted row for each menu level, so each level remembers its own position when the user
     * backs out and returns.
     */
    private int [] selectedIndex = new int[9];

    /**
     * Main menu index 1 is Resume and index 3 is the more-games slot; the drawing and navigation
     * code refer to these positions by number, so reordering the list changes behaviour.
     */
    public String [][] menuItems =
	{
		{"New Game", "Resume Game", "Sound: ", "GMG", "Help", "About", "Exit"},
		{"Single Player", "Multiplayer"},
		{"Classic Game", "Salvo Game"},
		{"Manual Setup", "Auto Setup"},
		{"Classic Game", "Salvo Game"},	
		{"Start a Game", "Connect to Game"},
		{"Manual Setup", "Auto setup"},
		{"Sub Warfare", "Chopper Assault", "Ambush!!", "Land Invasion", "Destroyer Stand-Off!"},
 		{"Manual Setup", "Auto Setup" }
	};

	/**
	 * Each row must have an entry for every item that can be highlighted in the level it is drawn
	 * for, because paintContent indexes it with that level's selected row.
	 */
	public String [][] menuDescriptions =
 	{
 		new String [] {}, //no descriptions required on main menu
		{"Pit your wits against a virtual opponent", "Use Bluetooth to play a wireless game against a friend"},
		{"One shot per turn with an extra shot if you hit", "One shot per Penguin or Elf still remaining!"},
		{"Deploy your own units and play against a fiendish AI opponent!", "Auto-Deploy your units and jump straight into the action!!"},
		{"The original style of play - one shot per turn with an extra shot if you hit", "One shot per Penguin or Elf still remaining!"},
		{"Start a new Bluetooth game and wait for your opponent to join", "If your opponent has started a game, select this option to join them"},
		{"Deploy your own units and play against a fiendish AI opponent!", "Auto-Deploy your units and jump straight into the action!!"},
		{"bla, ", "bla", "bla", "bla"},
		{"Deploy your own units and play against a fiendish AI opponent!", "Auto-Deploy your units and jump straight into the action!!"}
	};

    /**
     * Set by showConnectionError and cleared only by the right soft key while the main menu is
     * shown.
     */
    private boolean showingError = false;

    /**
     * The constructor.
     */
    public MenuScreen(BattleShips game, Settings assets)
   {
	this.game = game;
	this.assets = assets;
 	// Starts every level with its first item highlighted.
 	for(int i = 0; i < selectedIndex.length; i++)selectedIndex[i] = 0;

   }

    public void onShow(){}

    public void onHide(){}

    public void setGameInProgress(boolean gameInProgress)
    {
     	this.gameInProgress = gameInProgress;
 	// Once no game is running, Resume cannot stay highlighted, so the highlight moves back to New
 	// Game.
 	if(!this.gameInProgress && selectedIndex[0] == 1)
		selectedIndex[0] = 0;

    }

    public boolean isGameInProgress(){return gameInProgress;}

    public void setBluetoothReady(boolean enabled)
    {
	this.bluetoothReady = enabled;
    }

    public void showPlayMenu()
    {
	menuState = 1;
 	repaint();
    }

    public void showMainMenu()
    {
	menuState = 0;
 	repaint();
    }

    public void resetPlayMenu()
    {
 	menuState = 1;
 	repaint();
    }

    /**
     * Respond to a tick call.
     */
    public void tick(int ticks)
    {

    }

    /**
     * Draw the menu.
     */
    public void paintContent(Graphics g, int w, int h)
	{

	 	// In landscape only a centred prompt is drawn, and nothing else, including the error box,
	 	// is shown until the handset is back in portrait.
	 	if(getWidth() > getHeight())
		{
 			g.setColor(0);
			g.fillRect(0,0,getWidth(),getHeight());
			g.setColor(255,255,255);
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(f);
			g.drawString("Return handset to portrait mode to continue.", (getWidth() - f.stringWidth("Return handset to portrait mode to continue."))/2, (getHeight() - f.getHeight())/2, Graphics.TOP | Graphics.LEFT);
			return;
		}

      		g.setColor(103,196,253);
 	     	int startY = assets.screenHeight;
		g.fillRect(0, 0, getWidth(), assets.screenHeight);//fill the background

	    	int imageX =  0;
 	    	// Aligns the bottom of the background image with the bottom of the filled area.
 	    	int imageY = startY - assets.backgroundImage.getHeight();

	    	// First text row, placed 55 pixels below the top of a canvas image centred in the
	    	// screen; for example, a screen height of 320 and a canvas height of 200 give (320 -
	    	// 200) / 2 + 55 = 115.
	    	int boardY = (startY - assets.canvasImage.getHeight())/2 + 55;//begin writing into menu image

   	    	// Levels 4 and above are drawn over the plain fill without the background image.
   	    	if(menuState == 0 || menuState == 1 || menuState == 2 || menuState == 3)g.drawImage(assets.backgroundImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);

 	    	g.drawImage(assets.overlayImage, (w - assets.overlayImage.getWidth())/2, 5, Graphics.TOP | Graphics.LEFT);

   	    	if(menuState == 0)
   	    	{

 			for(int i = 0; i < menuItems[menuState].length; i++)
			{

 				// The more-games entry shows a configured label instead of its own text, and it
 				// takes up no row at all when the feature is off.
 				if(menuItems[menuState][i].equals("GMG"))
 				{
	 				if(MoreGamesConfig.moreGamesEnabled)
	 				{
		 				if(selectedIndex[menuState] == i)
						{
						    	// The highlighted text is drawn twice, one pixel right and one
						    	// pixel lower first, so the second copy sits on a shadow.
						    	assets.fontLarge.drawString(g, MoreGamesConfig.moreGamesLabel, 1 + (w - assets.fontLarge.stringWidth(MoreGamesConfig.moreGamesLabel))/2, boardY - 3);
						    	assets.fontLarge.drawString(g, MoreGamesConfig.moreGamesLabel, (w - assets.fontLarge.stringWidth(MoreGamesConfig.moreGamesLabel))/2, boardY - 4);
						}
						else
								assets.fontNormal.drawString(g, MoreGamesConfig.moreGamesLabel, (w - assets.fontNormal.stringWidth(MoreGamesConfig.moreGamesLabel))/2, boardY);

						boardY += assets.fontLarge.getHeight() + 1;

	 				}

 				}
 				else
 				{

					if(selectedIndex[menuState] == i)
					{
						// The sound entry adds On or Off to its text from the current setting.
						if(i == 2)
						{
							if(assets.soundEnabled)
							{
							    	assets.fontLarge.drawString(g, menuItems[menuState][i] + "On", 1 + (w - assets.fontLarge.stringWidth(menuItems[menuState][i] + "On"))/2, boardY - 3);
							    	assets.fontLarge.drawString(g, menuItems[menuState][i] + "On", (w - assets.fontLarge.stringWidth(menuItems[menuState][i] + "On"))/2, boardY - 4);
							}
							else
							{
								assets.fontLarge.drawString(g, menuItems[menuState][i] + "Off", 1 + (w - assets.fontLarge.stringWidth(menuItems[menuState][i] + "Off"))/2, boardY - 3);
							    	assets.fontLarge.drawString(g, menuItems[menuState][i] + "Off", (w - assets.fontLarge.stringWidth(menuItems[menuState][i] + "Off"))/2, boardY - 4);
							}
						}
						else
						{
		 					assets.fontLarge.drawString(g, menuItems[menuState][i], 1 + (w - assets.fontLarge.stringWidth(menuItems[menuState][i]))/2, boardY - 3);
		 				 	assets.fontLarge.drawString(g, menuItems[menuState][i], (w - assets.fontLarge.stringWidth(menuItems[menuState][i]))/2, boardY - 4);
		 				}

		 				boardY += assets.fontLarge.getHeight() + 1;
					}
					else
					{
						// Resume is greyed while no game is running; navigation also skips it, so
						// it can only look greyed when it is not highlighted.
						if(i == 1 && !gameInProgress)
							assets.fontDisabled.drawString(g, menuItems[menuState][i], (w - assets.fontDisabled.stringWidth(menuItems[menuState][i]))/2, boardY);
						else if(i == 2)
						{
							if(assets.soundEnabled)
							{
 								assets.fontNormal.drawString(g, menuItems[menuState][i] + "On", (w - assets.fontNormal.stringWidth(menuItems[menuState][i] + "On"))/2, boardY);
							}
							else
							{
								assets.fontNormal.drawString(g, menuItems[menuState][i] + "Off", (w - assets.fontNormal.stringWidth(menuItems[menuState][i] + "Off"))/2, boardY);
							}
						}
						else
							assets.fontNormal.drawString(g, menuItems[menuState][i], (w - assets.fontNormal.stringWidth(menuItems[menuState][i]))/2, boardY);

						// Rows advance by the large font height even when drawn in the normal
						// font, so the spacing stays the same whichever row is highlighted.
						boardY += assets.fontLarge.getHeight() + 1;

					}

				}
			 }

   	    	}
   	    	else if(menuState == 1)
   	    	{

			for(int i = 0; i < menuItems[menuState].length; i++)
			{

 				if(selectedIndex[menuState] == i)
				{
				    	assets.fontLarge.drawString(g, menuItems[menuState][i], 1 + (w - assets.fontLarge.stringWidth(menuItems[menuState][i]))/2, boardY - 3);
				 	assets.fontLarge.drawString(g, menuItems[menuState][i], (w - assets.fontLarge.stringWidth(menuItems[menuState][i]))/2, boardY - 4);
 				}
				else
				{
					// Multiplayer is greyed only when it is not highlighted and Bluetooth is not
					// ready.
					if(i == 1 && !bluetoothReady)
						assets.fontDisabled.drawString(g, menuItems[menuState][i], (w - assets.fontDisabled.stringWidth(menuItems[menuState][i]))/2, boardY);
					else
						assets.fontNormal.drawString(g, menuItems[menuState][i], (w - assets.fontNormal.stringWidth(menuItems[menuState][i]))/2, boardY);

				}
					boardY += assets.fontLarge.getHeight() + 5;
   	    		}

			//display instructions
			boardY += 20;
			// The description of the highlighted item is wrapped to 40 pixels less than the canvas
			// image width, then split on the inserted line breaks and drawn one centred line at a
			// time.
			String [] menuDescription = BitmapFont.splitToArray("\n",assets.fontThin.wrapText(menuDescriptions[menuState][selectedIndex[menuState]], assets.canvasImage.getWidth() - 40));
			for(int l = 0; l < menuDescription.length; l++ )
			{
			 	assets.fontThin.drawString(g, menuDescription[l], (w - assets.fontThin.stringWidth(menuDescription[l]))/2, boardY);
			 	// Lines overlap by 2 pixels to keep the description compact.
			 	boardY += assets.fontThin.getHeight()  - 2;
			}

			assets.drawTextRight(g, "Back", this);

   	    	}
   	    	else
   	    	{

 			for(int i = 0; i < menuItems[menuState].length; i++)
			{

 				if(selectedIndex[menuState] == i)
				{
					assets.fontLarge.drawString(g, menuItems[menuState][i], 1 + (w - assets.fontLarge.stringWidth(menuItems[menuState][i]))/2, boardY - 3);
			 		assets.fontLarge.drawString(g, menuItems[menuState][i], (w - assets.fontLarge.stringWidth(menuItems[menuState][i]))/2, boardY - 4);

 				}
				else
				{

					assets.fontNormal.drawString(g, menuItems[menuState][i], (getWidth() - assets.fontNormal.stringWidth(menuItems[menuState][i]))/2, boardY);

				}

 				boardY += assets.fontLarge.getHeight() + 5;

  	    		}

			// The scenario level draws no description below its items.
			if(menuState != 7)
			{

				//display instructions
				boardY += 20;
				String [] menuDescription = BitmapFont.splitToArray("\n",assets.fontThin.wrapText(menuDescriptions[menuState][selectedIndex[menuState]], assets.canvasImage.getWidth() - 40));
				for(int l = 0; l < menuDescription.length; l++ )
				{
				 	assets.fontThin.drawString(g, menuDescription[l], (w - assets.fontThin.stringWidth(menuDescription[l]))/2, boardY);
				 	boardY += assets.fontThin.getHeight()  - 2;
				}

			}

			assets.drawTextRight(g, "Back", this);

	    	}

		if(showingError)
		{
			g.setColor(255,255,255);
			// Box 150 pixels high, centred vertically, with a 20 pixel margin on each side and a
			// two-pixel border drawn as two nested rectangles.
			int errorMessageBoxY = (getHeight() - 150)/2;
			g.fillRect(20, errorMessageBoxY, getWidth() - 40, 150);
			g.setColor(73,130,242);
			g.drawRect(20, errorMessageBoxY, getWidth() - 40, 150);
			g.drawRect(21, errorMessageBoxY + 1, getWidth() - 42, 148);

			assets.fontNormal.drawString(g, "Connection Error", (getWidth() - assets.fontNormal.stringWidth("Connection Error"))/2, errorMessageBoxY + 10);

			String [] errorMessage = BitmapFont.splitToArray("\n",assets.fontThin.wrapText(MoreGamesConfig.connectionErrorMessage, getWidth() - 80));

			int errorMessageY = errorMessageBoxY + 45;
			for(int l = 0; l < errorMessage.length; l++ )
			{
			 	assets.fontThin.drawString(g, errorMessage[l], (w - assets.fontThin.stringWidth(errorMessage[l]))/2, errorMessageY);
			 	errorMessageY += assets.fontThin.getHeight() + 1;
			}

			// While the error box is up, the right soft key is labelled OK and no Select label is
			// drawn.
			assets.drawTextRight(g, "OK", this);

		}
		else
			assets.drawTextLeft(g, "Select", this);



    }

    public void showConnectionError()
    {
	// Needs a later repaint before the box appears.
	showingError = true;
    }

    /**
     * Advances the menu for the highlighted row, then repaints.
     */
    public void selectItem()
    {
 	System.out.println("menuState: " + menuState + "  selectedIndex:" + selectedIndex[menuState]);
 	// Every main menu choice, including Resume, Sound and Exit, is left to the game to carry out.
 	if(menuState == 0)game.handleMenuAction(selectedIndex[menuState], menuState);
 	else if(menuState == 1)
 	{
 		// Multiplayer resets the game before going to the host or join level; single player goes
 		// on to choose the game style.
 		if(selectedIndex[menuState] == 1)
 		{
	 		menuState = 5;
			game.resetGame();
 		}
 		else
 		{
			menuState = 2;
 		}
 	}
 	else if(menuState == 2)menuState = 3;
 	else if(menuState == 7)menuState = 8;
 	else if(menuState == 3 || menuState == 8)game.handleMenuAction(selectedIndex[menuState], menuState);
 	else if(menuState == 4)game.handleMenuAction(selectedIndex[menuState], menuState);
 	else if(menuState == 5)
 	{
 		// Starting a game goes on to the style choice, while joining is handed straight to the
 		// game.
 		if(selectedIndex[menuState] == 0)
 		{
	 		menuState = 4;
 		}
 		else
 		{
 			game.handleMenuAction(selectedIndex[menuState], menuState);
 		}
 	}
 	repaint();
    }

    public void keyPressed(int keyCode)
    {

		//handle Nokia + Motorola asymetric soft keys
		if(keyCode == assets.leftSoftKey)
		{
			selectItem();
		}
		else if(keyCode == assets.rightSoftKey || keyCode == -11)//-11 Motorola
		{
			// The right soft key walks back one level, and each menu returns to the one that led
			// to it. In the main menu it is the error box's OK.
			if(menuState == 0)showingError = false;
			else if(menuState == 5)showPlayMenu();
			else if (menuState == 1)menuState = 0;
			else if (menuState == 2)menuState = 1;
			else if (menuState == 3)menuState = 2;
			else if (menuState == 4)menuState = 5;
			else if(menuState == 7)menuState = 2;
			else if(menuState == 8)menuState = 7;

 			repaint();
		}
		else
		{
			//get game action
			int gameAction=getGameAction(keyCode);

			// Up moves the highlight back one row and wraps from the first row to the last.
			if(gameAction == UP || keyCode == KEY_NUM2)
			{
				if(menuState == 0)
 				{
  				 	selectedIndex[menuState]--;

 				 	// On the main menu, moving up onto a Resume entry that cannot be used jumps to
 				 	// New Game; for example, from Sound at 2 with no game running, 2 - 1 = 1,
 				 	// which becomes 0.
 				 	if(selectedIndex[menuState] == 1 && !gameInProgress)
 						selectedIndex[menuState] = 0;

 				 	// Wrapping from -1 lands on Exit, the last row, which is never one of the
 				 	// skipped rows.
 				 	if(selectedIndex[menuState]  < 0)selectedIndex[menuState]  = menuItems[menuState].length  - 1;

					// From Help at 4, up gives 3, and with more games off this becomes Sound at 2.
					if(selectedIndex[menuState] == 3 && !MoreGamesConfig.moreGamesEnabled)
						selectedIndex[menuState] = 2;
 				}
 				else if(menuState == 1)
 				{
 					// While Bluetooth is not ready the highlight cannot move, so Multiplayer can't
 					// be reached from Single Player.
 					if(bluetoothReady)
 					{
					 	selectedIndex[menuState]--;

 					 	if(selectedIndex[menuState]  < 0)selectedIndex[menuState]  = menuItems[menuState].length  - 1;

 					}

 				}
 				else
 				{
 					selectedIndex[menuState]--;

 				 	if(selectedIndex[menuState]  < 0)selectedIndex[menuState]  = menuItems[menuState].length  - 1;

 				}

 			repaint();

			}
			else if(gameAction == DOWN || keyCode == KEY_NUM8)
			{

				if(menuState == 0)
 				{
  				 	selectedIndex[menuState]++;

 				 	// Down from New Game at 0 gives 1, and with no game running it goes on to
 				 	// Sound at 2.
 				 	if(selectedIndex[menuState] == 1 && !gameInProgress)
 						selectedIndex[menuState] = 2;

 				 	// Down from Exit at 6 gives 7, which wraps to 0.
 				 	if(selectedIndex[menuState] >= menuItems[menuState].length)selectedIndex[menuState] = 0;

					// Down from Sound at 2 gives 3, and with more games off it goes on to Help at
					// 4.
					if(selectedIndex[menuState] == 3 && !MoreGamesConfig.moreGamesEnabled)
						selectedIndex[menuState] = 4;

 				}
 				else if(menuState == 1)
 				{
 					if(bluetoothReady)
 					{
					 		selectedIndex[menuState]++;

 					 		if(selectedIndex[menuState] >= menuItems[menuState].length)selectedIndex[menuState] = 0;

 					}

 				}
 				else
 				{
 					selectedIndex[menuState]++;

 				 	if(selectedIndex[menuState] >= menuItems[menuState].length)selectedIndex[menuState] = 0;

 				}

 			repaint();

			}
			else if(gameAction == FIRE || keyCode == KEY_NUM5)
			{
				selectItem();
			}

	    }
    }

    public int getSelectedGameStyle()
    {
    	// The Classic or Salvo choice made at level 2, on the single-player path; 0 is Classic and
    	// 1 is Salvo.
    	return selectedIndex[2];
    }

    public int getSelectedScenario()
    {
    	// Index of the scenario highlighted at level 7, in the order listed in menuItems.
    	return selectedIndex[7];
    }

}
