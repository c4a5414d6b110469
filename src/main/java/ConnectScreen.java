/*
 * Draws and drives the Bluetooth multiplayer connection screen. The public state field, normally
 * changed through setState, chooses the text and soft-key labels that paintContent draws and how
 * keyPressed reacts. The loop thread inherited from LoopCanvas calls tick every frame, cycling
 * animationFrame through 0..3 to pick one 15-pixel frame of the searching strip. In the
 * game-selection state, devices from the BluetoothClient are listed a page at a time: number keys
 * pick by position within the page through selectDevice, and 0 advances the page. The left soft
 * key returns to the game's menu, while the right soft key or fire starts multiplayer from the
 * setup menus.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ConnectScreen extends LoopCanvas
{
    private BattleShips game = null;
    private BluetoothClient deviceList = null;
    private Settings settings = null;

    private int panelWidth, panelHeight;
    private int selectedOption = 0;
    private String message = "";
    private boolean showDevices = false;

    /**
     * Compared against the STATE_* values below; writing it directly skips the showDevices reset
     * and repaint that setState performs.
     */
    public int state = 0;

    public static int STATE_WAITING_JOIN = 0, STATE_SEARCHING = 1, STATE_SELECT_GAME = 2, STATE_JOINING = 3, STATE_SETUP_MENU = 4, STATE_START_MENU = 5, STATE_ERROR = 6, STATE_MESSAGE = 7, STATE_WAITING_OPPONENT = 8;

    private int devicesPerPage = 4;   // no. of devices per page
    /**
     * Index of the first device shown on the current page; it goes back to 0 each time
     * STATE_SELECT_GAME is entered.
     */
    private int pageOffset = 0;   // no. of devices clicked through

    /**
     * Horizontal strip of animation frames; it stays null until loadSearchingImage succeeds.
     */
    private Image searchingImage = null;
    /**
     * Runs 0..3 and is advanced only by tick.
     */
    private int animationFrame = 0;

    /**
     * Upper-cased in selectDevice and shown in the joining text.
     */
    private String selectedDeviceName = "";

    /**
     * selectedOption indexes this array, and index 1 makes the second argument of startMultiplayer
     * true.
     */
    private String[] setupOptions = {"Manual Setup", "Auto Setup"};

    public ConnectScreen(BattleShips game, Settings settings, BluetoothClient deviceList, int panelWidth, int panelHeight)
    {
        this.game = game;
        this.settings = settings;
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        this.deviceList = deviceList;
    }

    public void setDeviceList(BluetoothClient list)
    {
        this.deviceList = list;
    }

    public void loadSearchingImage()
    {
        try {
            // Any load failure is swallowed, which leaves the image unchanged.
            searchingImage = Image.createImage("/searching.png");
        }
        catch (Exception e) {
        }
    }

    public void clearSearchingImage()
    {
        searchingImage = null;
        // Requests a collection after dropping the reference so the strip's memory can be
        // reclaimed.
        System.gc();
    }

    public void setState(int state)
    {
        this.state = state;
        // Every state change hides the Devices soft key, so enableDevices must be called after
        // setState for it to reappear.
        showDevices = false;

        if (this.state == STATE_SELECT_GAME)
            pageOffset = 0;
        repaint();
        // Forces the pending paint to finish before setState returns.
        serviceRepaints();
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void enableDevices()
    {
        // This only changes what STATE_ERROR and STATE_MESSAGE draw and how they handle the right
        // soft key.
        showDevices = true;
        repaint();
    }

    public void paintContent(Graphics graphics, int width, int height)
    {
        // The fill uses the panel size passed to the constructor, not the current canvas size.
        graphics.setColor(0x67c4fd);

        // Background
        graphics.fillRect(0, 0, panelWidth, panelHeight);

        // In landscape the whole canvas is blacked out with a centred prompt, and no state content
        // is drawn.
        if (getWidth() > getHeight()) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);

            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(f);

            graphics.drawString("Return handset to portrait mode to continue.", (getWidth() - f.stringWidth("Return handset to portrait mode to continue.")) / 2, (getHeight() - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        else {
            // Draw background
            int bgx = 0;
            // Bottom-aligns the background image.
            int bgy = getHeight() - settings.backgroundImage.getHeight();

            // Text starts 55 px below the top of a vertically centred canvas image; for example, a
            // height of 320 and a 200 px image give (320-200)/2+55 = 115.
            int txtY = (getHeight() - settings.canvasImage.getHeight()) / 2 + 55;

            // Draw basic layers
            graphics.drawImage(settings.backgroundImage, bgx, bgy, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(settings.overlayImage, (getWidth() - settings.overlayImage.getWidth()) / 2, 5, Graphics.TOP | Graphics.LEFT);

            if (state == STATE_WAITING_JOIN) {
                // If the name is empty, the shorter text without a handset name is shown.
                String bluetoothName = game.bluetoothManager.getFriendlyName();

                if (bluetoothName.length() > 0)
                    drawWrappedText(graphics, "Waiting for players to join your game. Your opponent should look for the handset named:\n\n'" + bluetoothName.toUpperCase() + "'\n\nPlease wait...", txtY);
                else
                    drawWrappedText(graphics, "Waiting for players to join your game.\n\nPlease wait...", txtY);
                settings.drawTextLeft(graphics, "Cancel", this);
            }
            else if (state == STATE_WAITING_OPPONENT) {
                drawWrappedText(graphics, "Waiting for your opponent\n\nPlease wait...", txtY);

                settings.drawTextLeft(graphics, "Cancel", this);
            }
            else if (state == STATE_SEARCHING) {
                // y is the position below the last wrapped line, so the animation frame sits 20 px
                // under the text.
                int y = drawWrappedText(graphics, "Searching for Bluetooth games\n\nPlease wait...", txtY);
                // show one 15 pixel frame of the searching animation strip
                graphics.setClip((getWidth() - 15) / 2, y + 20, 15, 15);
                // With animationFrame 2 the strip is drawn 30 px left of the clip, so only strip
                // columns 30..44 are visible; the full clip is restored afterwards.
                graphics.drawImage(searchingImage, (getWidth() - 15) / 2 - animationFrame * 15, y + 20, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, getWidth(), getHeight());

                settings.drawTextLeft(graphics, "Cancel", this);
            }
            else if (state == STATE_ERROR) {
                drawWrappedText(graphics, "Bluetooth Error\n\nSorry an error has occurred trying to establish a Bluetooth connection.\n\nPlease check that you have turned on Bluetooth on your handset.", txtY);

                if (showDevices) {
                    settings.drawTextLeft(graphics, "Menu", this);
                    settings.drawTextRight(graphics, "Devices", this);
                }
                else
                    settings.drawTextLeft(graphics, "Menu", this);
            }
            else if (state == STATE_MESSAGE) {
                drawWrappedText(graphics, message, txtY);

                if (showDevices) {
                    settings.drawTextLeft(graphics, "Menu", this);
                    settings.drawTextRight(graphics, "Devices", this);
                }
                else
                    settings.drawTextLeft(graphics, "Menu", this);
            }
            else if (state == STATE_SELECT_GAME) {
                String gameList = "Press the corresponding keypad number to select the game you wish to join:\n\n";
                // Numbers restart at 1 on every page; with pageOffset 4 and 6 devices, entries 4
                // and 5 are listed as "1." and "2.".
                int cnt = 1;

                for (int i = 0; i < deviceList.getDeviceCount(); i++) {
                    if (i >= pageOffset && i < pageOffset + devicesPerPage) {
                        gameList += cnt + ". " + deviceList.getDeviceName(i).toUpperCase() + "\n";
                        cnt++;
                    }
                }

                // The paging option appears when there is more than one page or a later page is
                // showing.
                if (deviceList.getDeviceCount() > devicesPerPage || pageOffset > 0)
                    gameList += "\n0. More Devices\n";
                drawWrappedText(graphics, gameList, txtY);
                settings.drawTextLeft(graphics, "Cancel", this);
            }
            else if (state == STATE_JOINING) {
                drawWrappedText(graphics, "Joining Game...\n\nAttempting to connect to '" + selectedDeviceName + "'.\n\nPLEASE WAIT...", txtY);
                settings.drawTextLeft(graphics, "Cancel", this);
            }
            else if (state == STATE_START_MENU || state == STATE_SETUP_MENU) {
                // The selected option uses the large font 4 px higher, and each row advances by
                // the large font's height plus 5 either way.
                for (int i = 0; i < setupOptions.length; i++) {
                    if (selectedOption == i)
                        settings.fontLarge.drawString(graphics, setupOptions[i], (getWidth() - settings.fontLarge.stringWidth(setupOptions[i])) / 2, txtY - 4);
                    else
                        settings.fontNormal.drawString(graphics, setupOptions[i], (getWidth() - settings.fontNormal.stringWidth(setupOptions[i])) / 2, txtY);
                    txtY += settings.fontLarge.getHeight() + 5;
                }
                settings.drawTextLeft(graphics, "Cancel", this);
                settings.drawTextRight(graphics, "Start", this);
            }
        }
    }

    public int drawWrappedText(Graphics graphics, String message, int y)
    {
        // Wraps to the canvas image width minus 30 and then splits the result on newlines, so
        // explicit "\n" in the message also breaks lines.
        String[] wrap = BitmapFont.splitToArray("\n", settings.fontThin.wrapText(message, settings.canvasImage.getWidth() - 30));

        for (int i = 0; i < wrap.length; i++) {
            settings.fontThin.drawString(graphics, wrap[i], (panelWidth - settings.fontThin.stringWidth(wrap[i])) / 2, y);

            // Lines overlap by 2 px; three lines with a 12 px font starting at y 100 return 130.
            y += settings.fontThin.getHeight() - 2;
        }
        return y;
    }

    public void selectDevice(int index)
    {
        // Turns a position on the page into an absolute device index; indexes past the end of the
        // list are ignored.
        index += pageOffset;

        if (deviceList.getDeviceCount() > index) {
            selectedDeviceName = deviceList.getDeviceName(index).toUpperCase();
            deviceList.selectDevice(index);

            setState(STATE_JOINING);
        }
    }

    public void keyPressed(int keyCode)
    {
        // Any state leaves the screen: the loop thread is stopped, onGameEnd is called only when
        // sound is enabled, and then the menu resumes.
        if (keyCode == settings.leftSoftKey || keyCode == -11) {
            stop();

            if (settings.soundEnabled)
                game.onGameEnd();
            game.resumeMenu();
        }
        else if (keyCode == settings.rightSoftKey) {
            // In these states the right key does something only while Devices is shown, and it
            // then switches to game selection.
            if (state == STATE_ERROR || state == STATE_MESSAGE) {
                if (showDevices)
                    setState(STATE_SELECT_GAME);
            }
            else {
                // The first argument is true from the start menu and false from the setup menu.
                if (state == STATE_SETUP_MENU)
                    game.startMultiplayer(false, selectedOption == 1);
                else if (state == STATE_START_MENU)
                    game.startMultiplayer(true, selectedOption == 1);
            }
        }

        // This runs for every key, including soft keys already handled above.
        if (state == STATE_START_MENU || state == STATE_SETUP_MENU) {
            int action = getGameAction(keyCode);

            // With only two options, up and down both toggle the selection.
            if (action == UP || keyCode == KEY_NUM2 || action == DOWN || keyCode == KEY_NUM8) {
                if (selectedOption == 0)
                    selectedOption = 1;
                else
                    selectedOption = 0;
            }
            else if (action == FIRE) {
                if (state == STATE_SETUP_MENU)
                    game.startMultiplayer(false, selectedOption == 1);
                else if (state == STATE_START_MENU)
                    game.startMultiplayer(true, selectedOption == 1);
            }
            repaint();
        }
        else if (state == STATE_SELECT_GAME) {
            // Keys 1..9 map to positions 0..8 from pageOffset.
            switch (keyCode) {
                case KEY_NUM1:
                    selectDevice(0);
                    break;

                case KEY_NUM2:
                    selectDevice(1);
                    break;

                case KEY_NUM3:
                    selectDevice(2);
                    break;

                case KEY_NUM4:
                    selectDevice(3);
                    break;

                case KEY_NUM5:
                    selectDevice(4);
                    break;

                case KEY_NUM6:
                    selectDevice(5);
                    break;

                case KEY_NUM7:
                    selectDevice(6);
                    break;

                case KEY_NUM8:
                    selectDevice(7);
                    break;

                case KEY_NUM9:
                    selectDevice(8);
                    break;

                // The count comes from the game's bluetoothManager; with 6 devices, offset 0 gives
                // 6-0-4 = 2 > 0, so the offset becomes 4, and then 6-4-4 = -2, so it wraps back to
                // 0.
                case KEY_NUM0:
                    // page through the device list, wrapping back to the start
                    if ((game.bluetoothManager.getDeviceCount() - pageOffset - devicesPerPage) <= 0)
                        pageOffset = 0;
                    else
                        pageOffset += devicesPerPage;
                    repaint();
                    break;
            }
        }
    }

    public void tick(final int frame)
    {
        // Advances regardless of state and wraps 3 back to 0.
        animationFrame++;

        if (animationFrame == 4)
            animationFrame = 0;
    }
}
