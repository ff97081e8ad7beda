package model;

/**
 * Feed offsets of the race symbols. qTable and qpTable: entry [i][j] (1 <= i < j <= 14) is {line
 * offset, unitype}; row i's pairs share line 200 + i, one 5-character slot each. wpTable: runner
 * h's name line, second line, win odds, place odds, W amount and Q amount.
 */
public interface ITable {
	public static final int[][][] qTable = pairLines(200);
	public static final int[][][] qpTable = pairLines(200);
	public static final int[][] wpTable = runnerLines();

	static int[][][] pairLines(int base) {
		int[][][] table = new int[15][15][2];
		for (int i = 1; i < 15; i++)
			for (int j = i + 1; j < 15; j++)
				table[i][j] = new int[] { base + i, 1 };
		return table;
	}

	static int[][] runnerLines() {
		int[][] table = new int[14][];
		for (int h = 0; h < 14; h++)
			table[h] = new int[] { 23 + 4 * h, 25 + 4 * h, 568 + 2 * h, 569 + 2 * h, 600 + 2 * h, 601 + 2 * h };
		return table;
	}
}
