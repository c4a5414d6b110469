import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Ship
/*

 Represents a ship type and its position, orientation and hits on the grid.

 Use getType() to find the ships type.  This is the index 0-5 into the name and size tables.

 Use getWidth() and getHeight() to find the number of columns and rows occupied by the ship in
 its current orientation.

 Use getRow() and getColumn() for the top left position of the ship.

 Use setOrientation() to set the ships orientation.  Orientation is 0 for Horizontal and 1
 for Vertical.

 Note:  ships are defined as horizontal by default so getWidth() = width getHeight() = height. When
 vertically orientated getWidth() returns the height value and getHeight() returns the width value

 Use registerHit() to increment the hit count.  isSunk() is true once the number of hits
 reaches the number of cells the ship occupies (width * height).

 Use toByteArray to convert to a bytestream and loadFrom(byte[]) to read back.

*/
{
    /**
     * These name, image and key tables run parallel to shipSizes and are indexed by type, so each
     * must keep six entries in the same order.
     */
    public static final String shipNames[] = {"Walkers", "Skaters", "Swimmer", "Swimmer", "Fisher", "Cottage"};
    public static final String shipImages[] = {"castle", "sleepers", "swimmer", "swimmer2", "fisher", "nursery"};
    public static final String altShipNames[] = {"Sledgers", "Sleepers", "Swimmer", "Swimmer", "Fisher", "Cottage"};

    public static final String imageKeys[] = {"walk", "love", "swimmer", "swimmer2", "fisher", "sleeper"};

    /**
     * Each row is {width, height} for the horizontal orientation, indexed by type. Type 0 is 4x1
     * and type 5 is 2x2, so type 5 needs 4 hits to sink.
     */
    private static final int shipSizes[][] = { {4, 1}, {3, 1}, {1, 1}, {1, 1}, {1, 2}, {2, 2}};

    private int type;

    private int width;    // width of ship in normal horizontal display
    private int height;   // height of ship

    private String name;

    private int orientation = 0;       // 0=horizontal 1=vertical

    private int row;          // top left position
    private int column;
    private int hitCount;   // updated by registerHit()

    public Ship(int type)
    {
        this.type = type;

        // A type outside 0-5 throws here, so callers must pass a valid index.
        width = shipSizes[type][0];
        height = shipSizes[type][1];
        name = shipNames[type];   // the labelname

        orientation = 0; // default horizontal

        // -1 marks an unplaced ship until setPosition() is called.
        column = -1;  // undefined!
        row = -1;

        hitCount = 0;
    }

    public void reset()
    /*

     Reset hit count and orientation and drop position. Used for new game.

    */
    {
        column = -1;
        row = -1;
        hitCount = 0;
        // Type, and the width, height and name derived from it, are kept, so the same object can
        // be placed again.
        orientation = 0;
    }

    public Ship(byte shipData[])
    {
        // If the data is shorter than five bytes, the read error is caught and the fields read
        // before it keep their new values.
        loadFrom(shipData);
    }

    public int getType()
    /*

     Type is just a number 0-5

    */
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public boolean canRotate()
    /*

     True if the ship can be rotated from its horizontal orientation

    */
    {
        // Types 2 and 3 are 1x1, so turning them would not change the cells they cover.
        if (type == 2 || type == 3)
            return false;
        return true;
    }

    public void setPosition(int row, int col)
    {
        this.row = row;
        this.column = col;
    }

    public int getRow()
    {
        return row;
    }

    public int getColumn()
    {
        return column;
    }

    public boolean covers(int row, int col)
    /*

     See if ship covers the passed position row & col.

    */
    {
        // The ranges are half open: a ship at row 3 with height 2 covers rows 3 and 4 only.
        if (row < this.row || row >= this.row + this.getHeight())
            return false;
        if (col < this.column || col >= this.column + this.getWidth())
            return false;
        return true;
    }

    public void setOrientation(int orientation)
    /*

     Set the display orientation.

    */
    {
        this.orientation = orientation;
    }

    public int getOrientation()
    {
        return orientation;
    }

    public int getWidth()
    {
        // Any orientation other than 0 swaps width and height.
        return orientation == 0 ? width : height;
    }

    public int getHeight()
    {
        return orientation == 0 ? height : width;
    }

    public void registerHit()
    {
        hitCount++;
    }

    public int getHits()
    /*

     Number of current hits registered on this ship

    */
    {
        return hitCount;
    }

    public boolean isSunk()
    {
        // Uses the unrotated sizes, which give the same cell count in either orientation. Hits
        // beyond that count still increase hitCount.
        return hitCount >= width * height;
    }

    public byte[] toByteArray()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            // Five bytes are written in the order type, column, row, orientation, hits, and
            // loadFrom() must read them back in the same order. readByte() is signed, so -1 for an
            // unplaced ship round-trips, but values above 127 come back negative.
            dos.writeByte(this.type);   // type is the array index 0-5
            dos.writeByte(this.column);
            dos.writeByte(this.row);
            dos.writeByte(this.orientation);
            dos.writeByte(this.hitCount);
        }
        catch (Exception e) {
            System.out.println("Ship.toByteArray: " + e.toString());
        }

        return bos.toByteArray();
    }

    public void loadFrom(byte shipData[])
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(shipData);
        DataInputStream dis = new DataInputStream(bis);

        System.out.println("Parsing ship data");

        try {
            this.type = dis.readByte();
            this.column = dis.readByte();
            this.row = dis.readByte();
            this.orientation = dis.readByte();
            this.hitCount = dis.readByte();

            // set the sizes for the shape
            width = shipSizes[type][0];
            // Sizes and name are not stored in the bytes, so they are derived again from type
            // after it is read.
            height = shipSizes[type][1];
            name = shipNames[type];
        }
        catch (Exception e) {
            System.out.println("shipsFromByteArray: " + e.toString());
        }
    }
}
