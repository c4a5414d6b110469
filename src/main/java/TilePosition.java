/**
 * Represents a tile position
 */
public class TilePosition {
	
	public int column;

	public int row;
	
	public int x;
	
	public int y;
	
	public TilePosition(int column, int row) {
		set(column, row);
	}
	
	public void set(int column, int row) {
		this.column = column;
		this.row = row;
		// Pixel coordinates are the grid cell times 35: column 2, row 3 gives x 70, y 105.
		this.x = this.column * 35;
		this.y = this.row * 35;
	}
	
	public String toString() {
		// Formats as column,row (x,y), e.g. "2,3 (70,105)".
		return "" + this.column + "," + this.row + " (" + this.x + "," + this.y + ")";
	}
	
}
