/*
 * Immutable once built: both coordinates are set only by the constructor and have getters only.
 */
package weltarex.rtrc.config;

/**
 * A city centre in map units (degrees times 3,600,000); 0, 0 when the city is not known.
 */
public class City {
	private int x;
	private int y;

	public City(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
