/*
 * Keeps one 10-row by 12-column battle grid in three parallel arrays indexed [row][column]. grid
 * holds cell codes (-2 regular ocean, -1 special tiles, non-negative ship ids), hit records fired
 * tiles, and marked with the ordered moves Vector records selected targets. resetGrid lays out the
 * fixed -1 tiles, canPlace and placeShip write ship ids, and fire, getCell and the two end-of-game
 * checks read the cells. chooseShot draws random unhit tiles from a static Random shared by every
 * Board.
 */
import java.util.Random;
import java.util.Vector;

/**
 * <code>Board</code> represents a grid of selectable tiles. This covers both the player and 
 * enemy board.
 *
 */
public class Board
{
    /**
     * The tile grid for the board. This defines ship locations and special tile
     * properties.
     */
    private int grid[][] = new int[10][12];
    
    /**
     * Tiles that have been fired at.
     */
    private boolean hit[][] = new boolean[10][12];

    /**
     * Always kept in step with moves: markTarget sets both and clearMarks clears both.
     */
    private boolean marked[][] = new boolean[10][12];
    
    /**
     * TilePosition entries in the order they were marked; getMoveX and getMoveY index into it.
     */
    private Vector moves = new Vector();

    /**
     * Static, so one generator serves every board; reseedRandom replaces it for all of them.
     */
    private static Random random = new Random();

    public Board()
    {
        grid = new int[10][12];
        hit = new boolean[10][12];
        
        resetGrid();
    }

    // ############################## RANDOMNESS ##############################

    public static int randomIndex( int limit )
    {
        // A limit of 0 would cause division by zero in the modulo, so 0 is returned instead.
        if ( limit == 0 )
        {
            System.out.println( "Sanity check " + limit );
            return 0;
        }

        // The remainder can be negative; abs folds it into 0..limit-1, for example -7 % 12 = -7,
        // which gives 7.
        return Math.abs( random.nextInt() % limit );
    }

    public void reseedRandom()
    {
        random = new Random();
    }

    // ############################## TILE INTERACTION ##############################

    /**
     *
     * @param column the tile column
     * @param row the tile row
     * @return The id of the ship hit, -1 if none or -100 if the tile was already hit
     */
    public int fire( int column, int row )
    {
        // Parameters are (column, row) but arrays are indexed [row][column]. Coordinates off the
        // board throw, unlike in getCell and isHit.
        if ( hit[ row ][ column ] )
        {
            // Tile has already been hit
            return -100;
        }

        int shipId = grid[ row ][ column ];
        hit[ row ][ column ] = true;

        // Both ocean (-2) and special (-1) tiles return -1, so callers cannot tell them apart from
        // the result.
        if ( shipId < 0 )
        {
            // No ship hit
            return -1;
        }

        // Ship hit. Return ship ID
        return shipId;
    }

    public boolean markTarget( int column, int row )
    {
        // Returns true only the first time a tile is marked, so duplicates never enter moves.
        if ( !marked[ row ][ column ] )
        {
            moves.addElement( new TilePosition( column, row ) );
            marked[ row ][ column ] = true;
            return true;
        }

        return false;
    }

    public boolean isMarked( int column, int row )
    {
        return marked[ row ][ column ];
    }

    public int getMarkCount()
    {
        return moves.size();
    }

    public void clearMarks()
    {
        for ( int c = 0; c < 12; ++c )
        {
            for ( int r = 0; r < 10; ++r )
            {
                marked[ r ][c] = false;
            }
        }

        moves.removeAllElements();
    }

    public int getMoveX( int index )
    {
        // An index outside moves is caught and reported as -1.
        try
        {
            return ( (TilePosition)moves.elementAt( index ) ).column;
        }
        catch ( Exception e ) {}

        return -1;
    }

    public int getMoveY( int index )
    {
        try
        {
            return ( (TilePosition)moves.elementAt( index ) ).row;
        }
        catch ( Exception e ) {}

        return -1;
    }

    /**
     * Writes the chosen column to pos[0] and the row to pos[1], so pos needs at least two
     * elements. Both loops redraw without limit, so at least one acceptable unhit tile must
     * remain.
     */
    public void chooseShot( int[] pos, Ship[] ships, boolean special, boolean avoidSpecial )
    {
        int attempts = 0;
        int row = randomIndex( 10 );
        int column = randomIndex( 12 );

        // Hit tiles short-circuit the || without counting an attempt. Each unhit draw increments
        // attempts, and up to four unhit tiles next to a hit are rejected; the fifth unhit draw is
        // kept whatever its neighbours.
        while ( hit[row][column] || ++attempts != 5 && countAdjacentHits( row, column ) != 0 )
        {
            row = randomIndex( 10 );
            column = randomIndex( 12 );
        }
        
        boolean foundTile = false;

        // The filters redraw freely and no longer apply the adjacency rule. avoidSpecial rejects
        // -1 tiles and ships of type 2 or 3, and special rejects -2 ocean and ships of any other
        // type.
        while ( !foundTile )
        {
            int tile = grid[row][column];

            if ( hit[row][column] )
            {
                // Tile has already been hit
                row = randomIndex( 10 );
                column = randomIndex( 12 );
            }
            else if ( avoidSpecial && tile == -1 )
            {
                // Avoid special tiles
                row = randomIndex( 10 );
                column = randomIndex( 12 );
            }
            else if ( avoidSpecial && tile >= 0 && ( ships[tile].getType() == 2 || ships[tile].getType() == 3 ) )
            {
                // Avoid special ships
                row = randomIndex( 10 );
                column = randomIndex( 12 );
            }
            else if ( special && tile == -2 )
            {
                // Searching for special tile and found regular ocean
                row = randomIndex( 10 );
                column = randomIndex( 12 );
            }
            else if ( special && tile >= 0 && ships[tile].getType() != 2 && ships[tile].getType() != 3 )
            {
                // Searching for special ship and found regular ship
               row = randomIndex( 10 );
               column = randomIndex( 12 );
            }
            else
            {
                foundTile = true;
            }
        }

        pos[0] = column;
        pos[1] = row;
    }

    public int getCell( int column, int row )
    {
        // Off-board coordinates return -100 instead of throwing.
        try
        {
            return grid[ row ][ column ];
        }
        catch ( Exception e ) {}

        return -100;
    }

    public boolean isHit( int column, int row )
    {
        try
        {
            // Off-board coordinates count as already hit, so callers skip them.
            return hit[ row ][ column ];
        }
        catch ( Exception e )
        {
            return true;
        }
    }

    /**
     * Takes (row, column), the reverse of the other tile methods. It counts the four orthogonal
     * neighbours within bounds, so a corner tile can return at most 2.
     */
    public int countAdjacentHits( int row, int column )
    {
        int adjacentHits = 0;
        
        if( row > 0 && hit[ row - 1 ][ column ] )
        {
            adjacentHits++;
        }

        if( row < 9 && hit[ row + 1 ][ column ] )
        {
            adjacentHits++;
        }

        if( column > 0 && hit[ row ][ column - 1 ] )
        {
            adjacentHits++;
        }

        if( column < 11 && hit[ row ][ column + 1 ] )
        {
            adjacentHits++;
        }

        return adjacentHits;
    }

    // ############################## SHIP PLACEMENT ##############################

    public void resetGrid()
    {
        // Every cell becomes -2 and loses its hit and mark flags. The moves Vector is not cleared
        // here.
        for ( int column = 0; column < 12; ++column )
        {
            for ( int row = 0; row < 10; ++row )
            {
                grid[ row ][ column ] = -2;
                hit[ row ][ column ] = false;
                marked[ row ][ column ] = false;
            }
        }
        
        // Fixed -1 layout: rows 8 and 9 in full, three cells at the top-left, and a 2x2 block at
        // rows 3-4, columns 9-10.
        for ( int column = 0; column < 12; ++column )
        {
            grid[ 8 ][ column ] = -1;
            grid[ 9 ][ column ] = -1;
        }
        
        grid[ 0 ][ 0 ] = -1;
        grid[ 1 ][ 0 ] = -1;
        grid[ 0 ][ 1 ] = -1;

        grid[ 3 ][ 9 ] = -1;
        grid[ 4 ][ 9 ] = -1;
        grid[ 3 ][ 10 ] = -1;
        grid[ 4 ][ 10 ] = -1;
    }
    
    public boolean canPlace( Ship ship, int column, int row )
    {
        // Every cell under the ship must equal this value: -1 by default, or -2 for ships whose
        // canRotate is true.
        int landValue = -1;

        if( ship.canRotate() )
        {
            landValue = -2;
        }

        try
        {
            System.out.println( "Checking " + ship.getName() );

            for ( int c = 0; c < ship.getWidth(); ++c )
            {
                for ( int r = 0; r < ship.getHeight(); ++r )
                {
                    // The width offset c is added to the row index and the height offset r to the
                    // column index; any cell off the array makes the placement fail through the
                    // catch below.
                    if ( grid[ row + c ][ column + r ] != landValue )
                    {
                        return false;
                    }
                }
            }
        }
        catch ( ArrayIndexOutOfBoundsException e )
        {
            return false;
        }

        return true;
    }

    public void placeShip( Ship ship, int shipId )
    {
        try
        {
            for ( int c = 0; c < ship.getWidth(); ++c )
            {
                for ( int r = 0; r < ship.getHeight(); ++r )
                {
                    // An out-of-range cell ends the loop silently, and cells written before it
                    // keep the ship id.
                    grid[ ship.getColumn() + c ][ ship.getRow() + r ] = shipId;
                }
            }
        }
        catch ( ArrayIndexOutOfBoundsException e ) {}
    }

    public boolean allShipsSunk()
    {
        for( int column = 0; column < 12; ++column )
        {
            for( int row = 0; row < 10; ++row )
            {
                // Returns false at the first unhit cell that holds -2 or a non-negative value
                // other than 2 or 3.
                if( ( grid[ row ][ column ] == -2 || ( grid[ row ][ column ] >= 0 && grid[ row ][ column ] != 2 && grid[ row ][ column ] != 3 ) ) && !hit[ row ][ column ] )
                {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean allSpecialHit()
    {
        for( int column = 0; column < 12; ++column )
        {
            for( int row = 0; row < 10; ++row )
            {
                // True only when every -1 cell and every cell holding 2 or 3 has been hit.
                if( ( grid[ row ][ column ] == -1 || ( grid[ row ][ column ] >= 0 && ( grid[ row ][ column ] == 2 || grid[ row ][ column ] == 3 ) ) ) && !hit[ row ][ column ] )
                {
                    return false;
                }
            }
        }

        return true;
    }

    public void printGrid()
    {
        String gridText = "-- Grid ---------------------------------------------------\n";

        // The outer loop runs over columns, so each printed line holds one column's 10 rows.
        for ( int column = 0; column < 12; ++column )
        {
            for ( int row = 0; row < 10; ++row )
            {
                // Non-negative values get a leading space so they match the two-character width of
                // -1 and -2.
                if ( grid[ row ][ column ] < 0 )
                    gridText = gridText + Integer.toString( grid[ row ][ column ] );
                else
                    gridText = gridText + " " + Integer.toString( grid[ row ][ column ] );

                if ( row < 9 ) gridText = gridText + ",";
            }

            gridText = gridText + "\n";
        }

        gridText = gridText + "-----------------------------------------------------------\n";

        System.out.println( gridText );
    }
    
}
