import java.util.Random;
import java.util.Vector;

/**
 * Picks the next cell to shoot on the player's grid. It tries neighbours of lone hits first, then
 * extends the longest runs of hits, then neighbours of other hits, and finally falls back to a
 * board-chosen cell.
 */
public class ShotPlanner
{
    private Scenario scenario = null;

    public boolean found = false;

    public int targetRow = -1;
    public int targetCol = -1;

    // a linked string of hits
    private Vector linkedHits = new Vector();

    // the hits that do not link
    private Vector isolatedHits = new Vector();

    private Vector salvoShots = new Vector();

    private Random random = new Random();

    public int randomBelow(int val)
    /*

     Return a random number between zero and the value passed less one

    */
    {
        // A bound of 0 returns 0 instead of dividing by zero.
        if (val == 0) {
            System.out.println("Sanity check " + val);
            return 0;
        }
        else
            return Math.abs(random.nextInt() % val);
    }

    /**
     * Creates a new instance of ShotPlanner
     */
    public ShotPlanner(Scenario scenario)
    {
        this.scenario = scenario;

        random = new Random();
    }

    public void reset()
    {
        targetCol = -1;
        targetRow = -1;
        // The hit lists are not cleared here because chooseTarget() rebuilds them on every call.
        random = new Random();
        salvoShots.removeAllElements();
    }

    public void chooseTarget()
    /*

     Choose the aim point

    */
    {
        System.out.println("\n--- Choosing Target ------------------------");

        // always populate the linkedhits, isolatedhits and undestroyedhits lists
        findHitGroups();

        // searchhits tries not to step towards any cell that has already
        // been shot!!!  even if it is part of the shot group
        searchHits();

        // In alternate mode each chosen cell is remembered, so isInSalvo() skips it on later
        // choices until reset().
        if (scenario.getGameMode() == Scenario.GAME_MODE_ALTERNATE) {
            System.out.println("Adding hit " + targetRow + "," + targetCol);
            this.salvoShots.addElement(new HitLink(this, targetRow, targetCol));
        }
    }

    private int directionOrder[] = new int[4];

    private void searchHits()
    /*

     NOTE: You have to ensure that you do not step towards any shot that has
     already been made by YOU!

    */
    {
        // Lone hits have no known direction, so their four neighbours are tried before any run is
        // extended.
        if (this.isolatedHits.size() > 0) {
            // randomize first 4 entries of the directionOrder

            int next = 0;

            // initialize
            for (int i = 0; i < 4; i++) {
                directionOrder[i] = -1;
            }

            // Builds a random permutation of 0-3. Each value is placed in a random empty slot, and
            // a slot is always free because only i of the 4 are filled.
            for (int i = 0; i < 4; i++) {
                next = this.randomBelow(4);

                // keep trying through to find a slot thats not got anything in it
                while (directionOrder[next] != -1) {
                    next = this.randomBelow(4);
                }

                // now slot into the array and leave the loop
                directionOrder[next] = i;
            }

            // newly discovered hits!
            for (int i = 0; i < isolatedHits.size(); i++) {

                HitLink link;
                link = (HitLink) this.isolatedHits.elementAt(i);
                System.out.println("Investigating hit " + link.toString());

                // can be any random direction
                for (int d = 0; d < 4; d++) {
                    // Permutation values map to tryTarget directions 0 left, 1 right, 3 up and 2
                    // down. Each neighbour is tried once, in random order.
                    if (directionOrder[d] == 0)
                        if (this.tryTarget(link.startRow, link.startCol, 0))
                            return;

                    if (directionOrder[d] == 1)
                        if (this.tryTarget(link.startRow, link.startCol, 1))
                            return;

                    if (directionOrder[d] == 2)
                        if (this.tryTarget(link.startRow, link.startCol, 3))
                            return;

                    if (directionOrder[d] == 3)
                        if (this.tryTarget(link.startRow, link.startCol, 2))
                            return;
                }
            }
        }

        //****************************************************************
        // try and extend a hit length

        HitLink link, largest = null;

        // linkedHits is longest first, so the longest run is extended first. For each run the
        // start side is tried, then the end side.
        for (int i = 0; i < linkedHits.size(); i++) {
            link = (HitLink) linkedHits.elementAt(i);

            // size is already correct so guess the other direction
            // the vector is kept sorted by length, longest first

            if (link.startRow == link.endRow) {
                // length along the row
                if (!scenario.isPlayerCellMarked(link.startRow, link.startCol - 1)
                        && !this.isInSalvo(link.startRow, link.startCol - 1))  // not already been shot
                {
                    // first try
                    System.out.println(" AI2: L-132");

                    targetRow = link.startRow;
                    targetCol = link.startCol - 1;
                    return;
                }
                else if (!scenario.isPlayerCellMarked(link.endRow, link.endCol + 1)
                        && !this.isInSalvo(link.endRow, link.endCol + 1)) {
                    targetRow = link.endRow;
                    targetCol = link.endCol + 1;
                    return;
                }
            }
            else {
                // ok to extend try above

                if (!scenario.isPlayerCellMarked(link.startRow - 1, link.startCol)
                        && !this.isInSalvo(link.startRow - 1, link.startCol)) {
                    targetRow = link.startRow - 1;
                    targetCol = link.startCol;
                    return;
                }
                else if (!scenario.isPlayerCellMarked(link.endRow + 1, link.endCol)
                        && !this.isInSalvo(link.endRow + 1, link.endCol)) {
                    targetRow = link.endRow + 1;
                    targetCol = link.endCol;
                    return;
                }
            }
        }

        // Hits that touch another hit but belong to no stored run, usually because both ends of
        // their run are already shot.
        if (this.undestroyedHits.size() > 0) {
            // randomize first 4 entries of the directionOrder

            int next = 0;

            // initialize
            for (int i = 0; i < 4; i++) {
                directionOrder[i] = -1;
            }

            for (int i = 0; i < 4; i++) {
                next = this.randomBelow(4);

                // keep trying through to find a slot thats not got anything in it
                while (directionOrder[next] != -1) {
                    next = this.randomBelow(4);
                }

                // now slot into the array and leave the loop
                directionOrder[next] = i;
            }

            // newly discovered hits!
            for (int i = 0; i < undestroyedHits.size(); i++) {

                link = (HitLink) this.undestroyedHits.elementAt(i);
                System.out.println("Investigating unknown hit " + link.toString());

                // can be any random direction
                for (int d = 0; d < 4; d++) {
                    if (directionOrder[d] == 0)
                        if (this.tryTarget(link.startRow, link.startCol, 0))
                            return;

                    if (directionOrder[d] == 1)
                        if (this.tryTarget(link.startRow, link.startCol, 1))
                            return;

                    if (directionOrder[d] == 2)
                        if (this.tryTarget(link.startRow, link.startCol, 3))
                            return;

                    if (directionOrder[d] == 3)
                        if (this.tryTarget(link.startRow, link.startCol, 2))
                            return;
                }
            }
        }

        // Reached only when no neighbour of any hit is free.
        targetRandomLocation();
    }

    /**
     * A run with equal start and end rows is horizontal. Any other run is treated as vertical in
     * column startCol.
     */
    private boolean isCoveredByLink(int row, int col)
    {
        HitLink link = null;

        for (int i = 0; i < this.linkedHits.size(); i++) {
            link = (HitLink) linkedHits.elementAt(i);

            if (link.startRow == link.endRow) {
                // horizontal

                if (link.startRow == row && link.startCol <= col && link.endCol >= col)
                    return true;
            }
            else if (link.startCol == col && link.startRow <= row && link.endRow >= row)
                return true;
        }

        return false;
    }

    private boolean tryTarget(int row, int col, int direction)
    /*

     Returns true and sets target if the neighbouring cell in the given direction is free.
     Note: Ensures that the target has not already been used!

    */
    {
        // Direction codes: 0 is left, 1 is right, 3 is up, 2 is down. Any other value checks the
        // cell itself.
        if (direction == 0)
            col--;
        else if (direction == 1)
            col++;
        else if (direction == 3)
            row--;
        else if (direction == 2) {
            row++;
        }

        System.out.println("Checking " + row + "," + col);
        // A cell qualifies only if it is unmarked on the board and not already queued in the
        // salvo.
        if (!scenario.isPlayerCellMarked(row, col) && !this.isInSalvo(row, col)) {
            System.out.println("Got It!!");

            this.targetRow = row;
            this.targetCol = col;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Keeps linkedHits in descending length. A tie goes randomly just before or just after the
     * first equal entry, so lengths [4,2] plus a new 2 give [4,2,2] either way.
     */
    private void insertSorted(HitLink link)
    /*

     Insert the link where the array will remain sorted in length
     This could be done by bubble but the list is so short that
     being clever would just waste time

    */
    {
        System.out.println("Found " + link.toString());

        HitLink lnk = null;
        boolean inserted = false;

        for (int i = 0; i < linkedHits.size(); i++) {
            lnk = (HitLink) linkedHits.elementAt(i);

            if (link.length() < lnk.length()) {
                continue;
            }
            else if (link.length() == lnk.length()) {
                // if we have two the same length then randomize
                if (this.randomBelow(100) >= 50)
                    linkedHits.insertElementAt(link, i);
                else
                    linkedHits.insertElementAt(link, i + 1);
                inserted = true;
                break;
            }
            else {
                // the length is the greatest so far
                // so insert here
                linkedHits.insertElementAt(link, i);
                inserted = true;
                break;
            }
        }

        // The new run is shorter than all the others, or the list is empty.
        if (!inserted) {
            linkedHits.addElement(link);
        }
    }

    private Vector undestroyedHits = new Vector();

    /**
     * The grid is scanned as 12 rows by 10 columns, and all three lists are rebuilt from scratch.
     */
    private void findHitGroups()
    /*

     Populate the following

      linkedHits
      isolatedHits
      undestroyedHits

    */
    {
        int row, col;

        HitLink link = null;

        linkedHits.removeAllElements();
        undestroyedHits.removeAllElements();
        isolatedHits.removeAllElements();

        System.out.println("Finding horizontally linked hits");

        for (row = 0; row < 12; row++) {
            for (col = 0; col < 10; col++) {
                // A hit cell (grid value 0 or more) that is not part of a hit ship extends the
                // current run. Any other cell closes the run. Only runs with an end cell, two or
                // more hits, are stored.
                if (scenario.isPlayerCellMarked(row, col)) {
                    // the hit was not against a known part of the target ship
                    if (scenario.getPlayerGridValue(row, col) >= 0) {
                        if (!scenario.anyPlayerShipSunkAt(row, col)) {
                            if (link == null)
                                link = new HitLink(this, row, col);
                            else
                                link.extendTo(row, col);
                        }
                        else {
                            if (link != null)
                                if (link.endRow != -1)
                                    insertSorted(link);

                            link = null;  // all hits are known or it was a miss
                        }
                    }
                    else {
                        // the hit was a MISS
                        if (link != null)
                            if (link.endRow != -1)
                                // does not extend to the left
                                if (!scenario.isPlayerCellMarked(link.startRow, link.startCol - 1))
                                    insertSorted(link);

                        // A run ended by a miss is stored only if the cell before its start is
                        // unmarked, leaving at least one open end.
                        link = null;  // all hits are known or it was a miss
                    }
                }
                else {
                    if (link != null)
                        if (link.endRow != -1)
                            insertSorted(link);

                    link = null;  // end linkrow and set null
                }
            }

            // last block is run out of link_row
            if (link != null)
                if (link.endRow != -1)
                    insertSorted(link);

            // Runs are closed at each row end so they never wrap onto the next row.
            link = null;  // end linkrow and set null
        }

        link = null;

        System.out.println("Finding vertically linked hits");

        // The same rules, scanning down each column.
        for (col = 0; col < 10; col++) {
            for (row = 0; row < 12; row++) {
                if (scenario.isPlayerCellMarked(row, col)) {
                    // the hit was not against a known part of the target ship
                    if (scenario.getPlayerGridValue(row, col) >= 0) {
                        if (!scenario.anyPlayerShipSunkAt(row, col)) {
                            if (link == null)
                                link = new HitLink(this, row, col);
                            else
                                link.extendTo(row, col);
                        }
                        else {
                            if (link != null)
                                if (link.endRow != -1)
                                    insertSorted(link);

                            link = null;  // all hits are known or it was a miss
                        }
                    }
                    else {
                        // the hit was a MISS
                        if (link != null)
                            if (link.endRow != -1)
                                if (!scenario.isPlayerCellMarked(link.startRow - 1, link.startCol)) {

                                    // does not extend upwards
                                    insertSorted(link);
                                }

                        link = null;  // all hits are known or it was a miss
                    }
                }
                else {
                    if (link != null)
                        if (link.endRow != -1)
                            insertSorted(link);

                    link = null;  // end linkrow and set null
                }
            }

            // last block is run out of link_row
            if (link != null)
                if (link.endRow != -1)
                    insertSorted(link);

            link = null;  // end linkrow and set null
        }

        //****************************************************************
        // Now go through and get the isolated safe hits and unknown hits
        //****************************************************************

        System.out.println("Finding isolated hits");

        for (row = 0; row < 12; row++) {
            for (col = 0; col < 10; col++) {
                // In each neighbour test the inner "not marked" is always false after "marked", so
                // each test reduces to a marked neighbour with grid value 0 or more.
                if (scenario.isPlayerCellMarked(row, col) && scenario.getPlayerGridValue(row, col) >= 0) {
                    // a neighbouring cell is marked with a grid value of zero or more
                    if (scenario.isPlayerCellMarked(row - 1, col) && (!scenario.isPlayerCellMarked(row - 1, col) || scenario.getPlayerGridValue(row - 1, col) >= 0)
                            || scenario.isPlayerCellMarked(row + 1, col) && (!scenario.isPlayerCellMarked(row + 1, col) || scenario.getPlayerGridValue(row + 1, col) >= 0)
                            || scenario.isPlayerCellMarked(row, col - 1) && (!scenario.isPlayerCellMarked(row, col - 1) || scenario.getPlayerGridValue(row, col - 1) >= 0)
                            || scenario.isPlayerCellMarked(row, col + 1) && (!scenario.isPlayerCellMarked(row, col + 1) || scenario.getPlayerGridValue(row, col + 1) >= 0)) {
                        // A hit with a hit neighbour that is outside every stored run goes to
                        // undestroyedHits. Hits belonging to a hit ship are skipped.
                        if (!scenario.anyPlayerShipSunkAt(row, col)) {
                            // is not part of a sunken ship
                            // now add if it is not part of an existing hit group

                            if (!isCoveredByLink(row, col)) {
                                // is not part of an existing hit group

                                link = new HitLink(this, row, col);
                                System.out.println("Undestroyed: " + link.toString());

                                undestroyedHits.addElement( link );
                                link = null;
                            }
                        }
                    }
                    else {
                        // isolated and undestroyed
                        if (!scenario.anyPlayerShipSunkAt(row, col)) {
                            // A hit with no hit neighbour is isolated, provided it is not part of
                            // a hit ship.
                            link = new HitLink(this, row, col);
                            System.out.println(link.toString());

                            isolatedHits.addElement( link );
                            link = null;
                        }
                    }
                }
            }
        }
    }

    private void targetRandomLocation()
    /*

     OK so there weren't any easy shots.

    */
    {
        System.out.println("Targetting Random Location");

        int[] target = new int[2];

        boolean ok = false;
        // chooseShot() fills target with row and column. In normal mode isInSalvo() is always
        // false, so one call suffices.
        while (!ok) {
            this.scenario.chooseShot(target);

            // if this will not be within a salvo then leave
            if (!isInSalvo(target[0], target[1]))
                ok = true;
        }

        this.targetRow = target[0];
        this.targetCol = target[1];

        System.out.println("New Target:" + targetRow + "," + targetCol);
    }

    private boolean isInSalvo(int row, int col)
    /*

     Return true if the shot is already in the salvo list

    */
    {
        // only set in salvo mode
        if (scenario.getGameMode() == Scenario.GAME_MODE_NORMAL)
            return false;

        HitLink fnd = null;

        for (int i = 0; i < salvoShots.size(); i++) {
            fnd = (HitLink) salvoShots.elementAt(i);

            System.out.println("inSalvo():  " + fnd.toString());

            // Only start cells are compared, since salvo entries are single-cell links.
            if (fnd.startRow == row && fnd.startCol == col)
                return true;
        }

        return false;
    }
}
