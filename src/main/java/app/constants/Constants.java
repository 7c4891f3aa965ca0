package app.constants;

/**
 * Fields here are implicitly static and final, but array contents stay writable.
 */
public interface Constants {
	int[] weights = {1, 6, 3, 5};
	// [0][0] the skill effect that holds the one slot, [0][1] busy while it lives
	int[][] slotTable = new int[1][2];
}
