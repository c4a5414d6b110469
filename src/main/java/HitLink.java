/**
 * Records a straight run of hit cells by its start cell and, once extended, its end cell; length()
 * counts cells along the longer axis.
 */
public class HitLink
/*

 Class to represent a run of hits from a start cell to an end cell

*/
{
    public int startRow;
    public int startCol;

    public int endRow;
    public int endCol;

    private final ShotPlanner owner;

    public HitLink(ShotPlanner owner, int row, int col)
    {
        this.owner = owner;
        // An end of -1,-1 marks a link that has not been extended and holds one cell.
        endRow = -1;
        endCol = -1;

        this.startRow = row;
        this.startCol = col;
    }

    public void extendTo(int row, int col)
    {
        // Each call overwrites the end, so the last cell passed becomes the end of the run.
        endRow = row;
        endCol = col;
    }

    public int length()
    {
        // An unextended link reports 0, not 1.
        if (endCol == -1 && endRow == -1)
            return 0;

        int rows = this.endRow - this.startRow;

        int cols = this.endCol - this.startCol;

        // A start of (2,3) and end of (2,6) give rows 0 and cols 3, so the length is 4.
        if (rows > cols)
            return rows + 1;
        else
            return cols + 1;
    }

    public String toString()
    {
        if (endRow == -1 && endCol == -1)
            return "Link (" + startRow + "," + startCol + ")";
        else
            return "Link (" + startRow + "," + startCol + ") --> (" + endRow + "," + endCol + ") len=" + this.length();
    }
}
