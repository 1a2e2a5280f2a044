/*
 * Holds a pair of public integer coordinates, lX and lY.
 */
package weltarex.rtrc.main;

public class cl_coord {
		   public int lX;
		   public int lY;
}
