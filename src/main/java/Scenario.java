/*
 * Loads a game setup from a text resource of key=value lines, then acts as the single front for
 * two boards and their ship arrays. The constructor reads the resource and parseScenario fills in
 * the name, description, turn order, game mode and both ship lists before two fresh Board objects
 * are made. Play then runs through this class: ships are populated or placed, shots are fired,
 * targets are marked and counts are read. Each board reports hits as indexes into its matching
 * ship array. Player ships are written out by playerShipsToByteArray, and loadEnemyShips reads
 * that same layout back as enemy ships.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class Scenario {
	/**
	 * These are the values gameMode holds. setGameMode accepts only values up to 1, and
	 * parseScenario picks ALTERNATE for any gamemode value other than normal.
	 */
	public static int GAME_MODE_NORMAL = 0;
	public static int GAME_MODE_ALTERNATE = 1;

	private String name = "";
	private String description = "";

	/**
	 * Sized by the enemyships and playerships settings. A Board's fire result is used as an index
	 * into these arrays, so the index a ship is placed with must match its slot.
	 */
	private Ship[] enemyShips;
	private Ship[] playerShips;
	public Board enemyGrid;
	public Board playerGrid;

	private boolean playerShootsFirst = true;
	private int gameMode = GAME_MODE_NORMAL;

	/**
	 * The text is split on newline only. parseScenario trims each line, so a trailing carriage
	 * return is dropped there. The boards are created after parsing, and only when the text is
	 * non-null.
	 */
	public Scenario(String resourcePath) {
		String text = readResourceText(resourcePath);
		if (text != null) {
			parseScenario(splitString("\n", text));
			enemyGrid = new Board();
			playerGrid = new Board();
		} else {
			System.out.println("Error: Unable to load scenario " + resourcePath);
		}

	}

	public String getDescription() {
		return description;
	}

	/**
	 * Clears both boards and resets every ship, but keeps the ship lists and settings from the
	 * scenario.
	 */
	public void reset() {
		enemyGrid.resetGrid();
		playerGrid.resetGrid();
		for (int i = 0; i < enemyShips.length; i++) {
			enemyShips[i].reset();
		}
		for (int i = 0; i < playerShips.length; i++) {
			playerShips[i].reset();
		}
	}

	public void clearEnemyGrid() {
		enemyGrid.resetGrid();
	}

	public void updateGrids() {
		enemyGrid.reseedRandom();
		playerGrid.reseedRandom();
	}

	public int getGameMode() {
		return gameMode;
	}

	/**
	 * Values above 1 are ignored and the current mode is kept.
	 */
	public void setGameMode(int mode) {
		if (mode <= 1) {
			gameMode = mode;
		}
	}

	// PLAYER GRID
	// ***************************************************************************

	public int getPlayerShipCount() {
		return playerShips.length;
	}

	public int countPlayerShipsOfType(int type) {
		int counter = 0;
		for (int i = 0; i < playerShips.length; i++) {
			if (playerShips[i].getType() == type) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * An out-of-range index or a null array raises an exception that is swallowed here, so the
	 * caller gets null instead.
	 */
	public Ship getPlayerShip(int index) {
		try {
			return playerShips[index];
		} catch (Exception e) {
		}
		return null;
	}

	public int sumPlayerShipHitsOfType(int type) {
		int sum = 0;
		for (int i = 0; i < playerShips.length; i++) {
			if (playerShips[i].getType() == type) {
				sum += playerShips[i].getHits();
			}
		}
		return sum;
	}

	/**
	 * Area is width times height for each ship of the type. For example, a 1x4 and a 2x2 ship of
	 * that type give 4 + 4 = 8.
	 */
	public int sumPlayerShipAreaOfType(int type) {
		int sum = 0;
		for (int i = 0; i < playerShips.length; i++) {
			if (playerShips[i].getType() == type) {
				sum += (playerShips[i].getWidth() * playerShips[i].getHeight());
			}
		}
		return sum;
	}

	public int getPlayerGridValue(int x, int y) {
		return playerGrid.getCell(x, y);
	}

	public boolean isPlayerCellMarked(int x, int y) {
		return playerGrid.isHit(x, y);
	}

	public boolean isPlayerTargetMarked(int x, int y) {
		return playerGrid.isMarked(x, y);
	}

	public boolean isEnemyTargetMarked(int x, int y) {
		return enemyGrid.isMarked(x, y);
	}

	/**
	 * True only when a sunk player ship covers the cell; unsunk ships covering it don't count.
	 */
	public boolean anyPlayerShipSunkAt(int x, int y) {
		for (int i = 0; i < playerShips.length; i++) {
			if (playerShips[i].isSunk() && playerShips[i].covers(x, y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * hasRevealShips is true when every player ship whose canRotate is false is sunk, and
	 * hasUnrevealShips when every one whose canRotate is true is sunk. Each flag is also true when
	 * no such ships exist. Each is then cleared if the board reports allShipsSunk or allSpecialHit
	 * respectively, and both pass to playerGrid.chooseShot in the order unreveal, reveal.
	 */
	public void chooseShot(int[] shots) {
		boolean hasRevealShips = allUnrevealedPlayerShipsSunk();
		boolean hasUnrevealShips = allRevealedPlayerShipsSunk();
		if (hasRevealShips && playerGrid.allShipsSunk()) {
			hasRevealShips = false;
		}
		if (hasUnrevealShips && playerGrid.allSpecialHit()) {
			hasUnrevealShips = false;
		}
		playerGrid.chooseShot(shots, playerShips, hasUnrevealShips, hasRevealShips);
	}

	/**
	 * Each ship draws coordinates from Board.randomIndex(12) and randomIndex(10), redrawn until
	 * canPlace accepts them. The retry loop has no limit, so it ends only once a free spot is
	 * drawn. Ship i is placed with index i, matching the slot fireAtPlayerGrid indexes.
	 */
	public void populatePlayerGrid() {
		System.out.println("Populating player grid");
		for (int i = 0; i < playerShips.length; i++) {
			int rx = Board.randomIndex(12);
			int ry = Board.randomIndex(10);
			int vert = Board.randomIndex(0);
			playerShips[i].setOrientation(vert);
			while (!playerGrid.canPlace(playerShips[i], rx, ry)) {
				rx = Board.randomIndex(12);
				ry = Board.randomIndex(10);
				vert = Board.randomIndex(0);
			}
			playerShips[i].setPosition(rx, ry);
			playerGrid.placeShip(playerShips[i], i);
		}
		playerGrid.printGrid();
	}

	/**
	 * The orientation is set on the ship before the check and stays even when canPlace returns
	 * false; the position is not changed.
	 */
	public boolean tryPlacePlayerShip(int index, int x, int y, int orientation) {
		playerShips[index].setOrientation(orientation);
		return playerGrid.canPlace(playerShips[index], x, y);
	}

	/**
	 * Position and orientation are both set before placeShip so the board sees the final layout.
	 * The index passed is the array slot that fire reports back.
	 */
	public void placePlayerShip(int index, int x, int y, int orientation) {
		playerShips[index].setPosition(x, y);
		playerShips[index].setOrientation(orientation);
		playerGrid.placeShip(playerShips[index], index);
	}

	/**
	 * A result of 0 or more is the index of the ship hit, and that ship gets registerHit. A
	 * negative result is returned untouched, so its meaning comes from the board.
	 */
	public int fireAtEnemyGrid(int x, int y) {
		int result = enemyGrid.fire(x, y);
		if (result >= 0) {
			enemyShips[result].registerHit();
		}
		return result;
	}

	public int fireAtPlayerGrid(int x, int y) {
		int result = playerGrid.fire(x, y);
		if (result >= 0) {
			playerShips[result].registerHit();
		}
		return result;
	}

	public boolean markEnemyTarget(int x, int y) {
		return enemyGrid.markTarget(x, y);
	}

	public boolean markPlayerTarget(int x, int y) {
		return playerGrid.markTarget(x, y);
	}

	public int getEnemyMarkCount() {
		return enemyGrid.getMarkCount();
	}

	public int getPlayerMarkCount() {
		return playerGrid.getMarkCount();
	}

	public int getEnemyMoveX(int index) {
		return enemyGrid.getMoveX(index);
	}

	public int getEnemyMoveY(int index) {
		return enemyGrid.getMoveY(index);
	}

	public int getPlayerMoveX(int index) {
		return playerGrid.getMoveX(index);
	}

	public int getPlayerMoveY(int index) {
		return playerGrid.getMoveY(index);
	}

	public void clearPlayerGridMarks() {
		playerGrid.clearMarks();
	}

	public void clearEnemyGridMarks() {
		enemyGrid.clearMarks();
	}

	/**
	 * In normal mode this always reports 1, so a count of zero can only come in alternate mode.
	 * There it counts unsunk ships: 5 ships with 2 sunk gives 3.
	 */
	public int getPlayerShipsRemaining() {
		if (gameMode == GAME_MODE_ALTERNATE) {
			int count = 0;
			for (int i = 0; i < playerShips.length; i++) {
				if (!playerShips[i].isSunk()) {
					count++;
				}
			}
			return count;
		} else {
			return 1;
		}
	}

	public int getEnemyShipsRemaining() {
		if (gameMode == GAME_MODE_ALTERNATE) {
			int count = 0;
			for (int i = 0; i < enemyShips.length; i++) {
				if (!enemyShips[i].isSunk()) {
					count++;
				}
			}
			return count;
		} else {
			return 1;
		}
	}

	/**
	 * True for an empty ship array, since the loop never finds an unsunk ship.
	 */
	public boolean allPlayerShipsSunk() {
		for (int i = 0; i < playerShips.length; i++) {
			if (!playerShips[i].isSunk()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only ships whose canRotate is true are checked, so a list with none of them gives true.
	 */
	public boolean allRevealedPlayerShipsSunk() {
		for (int i = 0; i < playerShips.length; i++) {
			if (playerShips[i].canRotate() && !playerShips[i].isSunk()) {
				return false;
			}
		}
		return true;
	}

	public boolean allUnrevealedPlayerShipsSunk() {
		for (int i = 0; i < playerShips.length; i++) {
			if (!playerShips[i].canRotate() && !playerShips[i].isSunk()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The layout is a big-endian int count, then for each ship an int byte length followed by that
	 * ship's toByteArray bytes. loadEnemyShips reads the same layout. On an exception, the bytes
	 * written so far are still returned.
	 */
	public byte[] playerShipsToByteArray() {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(output);
		try {
			data.writeInt(playerShips.length);
			for (int i = 0; i < playerShips.length; i++) {
				byte[] shipData = playerShips[i].toByteArray();
				data.writeInt(shipData.length);
				data.write(shipData);
			}
		} catch (Exception e) {
			System.out.println("playerShipsToByteArray: " + e.toString());
		}
		return output.toByteArray();
	}

	// ENEMY GRID
	// ***************************************************************************

	public int getEnemyShipCount() {
		return enemyShips.length;
	}

	public int countEnemyShipsOfType(int type) {
		int counter = 0;
		for (int i = 0; i < enemyShips.length; i++) {
			if (enemyShips[i].getType() == type) {
				counter++;
			}
		}
		return counter;
	}

	public Ship getEnemyShip(int index) {
		try {
			return enemyShips[index];
		} catch (Exception e) {
		}
		return null;
	}

	public int sumEnemyShipHitsOfType(int type) {
		int sum = 0;
		for (int i = 0; i < enemyShips.length; i++) {
			if (enemyShips[i].getType() == type) {
				sum += enemyShips[i].getHits();
			}
		}
		return sum;
	}

	public int sumEnemyShipAreaOfType(int type) {
		int sum = 0;
		for (int i = 0; i < enemyShips.length; i++) {
			if (enemyShips[i].getType() == type) {
				sum += (enemyShips[i].getWidth() * enemyShips[i].getHeight());
			}
		}
		return sum;
	}

	public int getEnemyGridValue(int x, int y) {
		return enemyGrid.getCell(x, y);
	}

	public boolean isEnemyCellMarked(int x, int y) {
		return enemyGrid.isHit(x, y);
	}

	public boolean allEnemyShipsSunk() {
		for (int i = 0; i < enemyShips.length; i++) {
			if (!enemyShips[i].isSunk()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same random placement as the player grid, except that every ship is set to
	 * orientation 0 first and only the coordinates are redrawn.
	 */
	public void populateEnemyGrid() {
		System.out.println("Populating enemy grid");
		for (int i = 0; i < enemyShips.length; i++) {
			int rx = Board.randomIndex(12);
			int ry = Board.randomIndex(10);
			enemyShips[i].setOrientation(0);
			while (!enemyGrid.canPlace(enemyShips[i], rx, ry)) {
				rx = Board.randomIndex(12);
				ry = Board.randomIndex(10);
			}
			enemyShips[i].setPosition(rx, ry);
			enemyGrid.placeShip(enemyShips[i], i);
		}
		enemyGrid.printGrid();
	}

	public void loadEnemyShips(byte[] shipData) {
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(shipData));
		System.out.println("enemyShipsFromByteArray: Parsing enemy ship data");
		try {
			int count = data.readInt();
			// Each ship needs at least its 4-byte length, so the count can't exceed the remaining
			// bytes divided by 4. For example, 20 bytes left allows at most 5 ships.
			if (count < 0 || count > data.available() / 4) {
				System.out.println("enemyShipsFromByteArray: Invalid ship count " + count);
				return;
			}
			// The ships replace enemyShips only once all of them have been read.
			Ship[] ships = new Ship[count];
			for (int i = 0; i < count; i++) {
				int shipDataLength = data.readInt();
				// A length larger than the bytes left means the data is truncated. Returning here
				// leaves enemyShips as it was.
				if (shipDataLength < 0 || shipDataLength > data.available()) {
					System.out.println("enemyShipsFromByteArray: Ship data length mismatch");
					return;
				}
				byte[] shipData1 = new byte[shipDataLength];
				int read = data.read(shipData1);
				if (read != shipDataLength) {
					System.out.println("enemyShipsFromByteArray: Ship data length mismatch");
				} else {
					ships[i] = new Ship(shipData1);
				}
				enemyGrid.placeShip(ships[i], i);
			}
			enemyShips = ships;
			enemyGrid.printGrid();
		} catch (Exception e) {
			System.out.println("enemyShipsFromByteArray: " + e.toString());
		}
	}

	public void printGrids() {
		System.out.println("*** ENEMY GRID ***************************************************");
		enemyGrid.printGrid();
		System.out.println("*** PLAYER GRID **************************************************");
		playerGrid.printGrid();
	}

	// SCENARIO SCRIPT PARSING
	// ***************************************************************************

	private void parseScenario(Vector data) {

		String type = "";
		String value = "";

		// Each line is trimmed, and blank lines and lines starting with # are skipped. A line is
		// split at its first =, so the value may itself contain = signs. The key is lowercased, so
		// ScenarioName matches scenarioname. A later line with the same key replaces the earlier
		// value.
		for (int i = 0; i < data.size(); i++) {

			String key = (String) data.elementAt(i);
			key = key.trim();

			if (key == null || key.length() == 0 || key.startsWith("#")) {
				continue;
			}
			int index = key.indexOf("=");
			if (index >= 0) {
				type = key.substring(0, index).toLowerCase().trim();
				value = key.substring(index + 1).trim();
				System.out.println("Parsing var " + i + ": " + type + "=" + value);
				if (type.equals("scenarioname")) {
					// The first and last characters of the value are dropped, so the value needs
					// at least two characters or substring throws.
					name = value.substring(1, value.length() - 1);
				} else if (type.equals("scenariodescription")) {
					description = value.substring(1, value.length() - 1);
					StringBuffer out = new StringBuffer();
					for (int c = 0; c < description.length(); c++) {
						// A literal backslash followed by n becomes a newline. A lone trailing
						// backslash is copied as it is.
						if (description.charAt(c) == '\\' && c + 1 < description.length() && description.charAt(c + 1) == 'n') {
							out.append("\n");
							c++;
						} else {
							out.append(description.charAt(c));
						}
					}
					description = out.toString();
				} else if (type.equals("whoshootsfirst")) {
					// Any value other than player, in any letter case, gives the enemy the first
					// shot.
					if (value.toLowerCase().equals("player")) {
						playerShootsFirst = true;
					} else {
						playerShootsFirst = false;
					}
				} else if (type.equals("gamemode")) {
					if (value.toLowerCase().equals("normal")) {
						gameMode = GAME_MODE_NORMAL;
					} else {
						gameMode = GAME_MODE_ALTERNATE;
					}
				} else if (type.equals("enemyships") || type.equals("playerships")) {
					boolean enemy = type.equals("enemyships");
					// Entries go to Integer.parseInt untrimmed, so the list must have no spaces
					// around the commas. A non-number throws NumberFormatException out of
					// parseScenario and the constructor. A trailing comma adds no entry, because
					// splitString drops an empty tail.
					Vector ships = splitString(",", value);
					if (enemy) {
						enemyShips = new Ship[ships.size()];
					} else {
						playerShips = new Ship[ships.size()];
					}
					int ix = 0;
					while (!ships.isEmpty()) {
						int shipType = Integer.parseInt((String) ships.firstElement());
						ships.removeElementAt(0);
						if (enemy) {
							enemyShips[ix++] = new Ship(shipType);
						} else {
							playerShips[ix++] = new Ship(shipType);
						}
					}
					System.gc();
				}
			} else {
				System.out.println("parseScenario: Invalid setting " + key);
			}
		}
	}

	public String toString() {
		return "Scenario: " + name + "\n" + "Description: " + description + "\n" + "Player Shoots First: " + playerShootsFirst + "\n"
				+ "Game Play Type: " + gameMode + "\n" + "Enemy Ships: " + enemyShips.length + "\n" + "Player Ships: "
				+ playerShips.length + "\n";
	}

// UTILITY METHODS
// ***************************************************************************

	private String readResourceText(String fileName) {
		// Each byte read becomes one char, so only single-byte characters come through unchanged.
		// A missing resource gives an empty string, and a read failure also returns an empty
		// string.
		StringBuffer output = new StringBuffer();
		try {
			int resource = 0;
			InputStream in = null;
			if ((in = getClass().getResourceAsStream(fileName)) != null) {
				while ((resource = in.read()) != -1) {
					output.append((char) resource);
				}
				in.close();
			}
		} catch (Exception e) {
			System.out.println("Unable to load text resource: " + fileName);
			return "";
		}
		return output.toString();
	}

	/**
	 * Returns the pieces before each delimiter plus any non-empty tail, keeping empty pieces
	 * between adjacent delimiters. Each delimiter found counts toDeliver down from the trimmed
	 * length. For "," and "1,2,", toDeliver starts at 4, "1" and "2" are added, str becomes empty
	 * and the loop stops with two elements. A string that trims to empty gives no elements.
	 */
	public static Vector splitString(String delimiter, String str) {
		Vector result = new Vector();
		int toDeliver = str.trim().length();
		while (toDeliver != 0) {
			int index = str.indexOf(delimiter);
			if (index >= 0) {
				result.addElement(str.substring(0, index));
				str = str.substring(index + delimiter.length(), str.length());
				toDeliver--;
			} else {
				if (str.length() > 0) {
					// There are undelimited characters at the end
					result.addElement(str);
				}
				break;
			}
		}
		return result;
	}

}
