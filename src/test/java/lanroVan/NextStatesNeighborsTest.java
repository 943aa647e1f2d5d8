package lanroVan;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

import lanroVan.searchAlgorithms.Solver;

/** The neighbours of a NEXT_STATES sample lie on its grid lines. */
public class NextStatesNeighborsTest {

	@Test
	public void neighboursOfAThreeVariableGridShareTheOtherCoordinates() {
		// the corners of a cube, sample a * 4 + b * 2 + c at (a, b, c), each with one next state
		double[][] states = new double[3][8];
		double[][][] next = new double[8][1][];
		for (int i = 0; i < 8; i++) {
			for (int v = 0; v < 3; v++) {
				states[v][i] = (i >> (2 - v)) & 1;
			}
			next[i][0] = new double[] { states[0][i], states[1][i], states[2][i] };
		}
		Solver.rand = new Random(1);
		SymbolicRegressionInstance.resetInstance();
		SymbolicRegressionInstance.getInstance(states, next, new int[8][1]);
		// from (1, 0, 0): left along a is (0, 0, 0), right along c is (1, 0, 1), not (0, 0, 1)
		assertEquals(0, SymbolicRegressionInstance.tableOfNeighbors[4][0]);
		assertEquals(5, SymbolicRegressionInstance.tableOfNeighbors[4][5]);
		assertEquals(-1, SymbolicRegressionInstance.tableOfNeighbors[4][4]);
	}
}
