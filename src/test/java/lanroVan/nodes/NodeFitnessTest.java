package lanroVan.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.SymbolicRegressionInstance.DataType;
import lanroVan.searchAlgorithms.Solver;
import lanroVan.utils.ConfigurationManager;

/** A node's fitness: a hit is an error within hitThreshold either way, and the fitness stays a number. */
public class NodeFitnessTest {

	@Before
	public void data() {
		Main.parameters = ConfigurationManager.getInstance();
		Solver.rand = new Random(1);
		SymbolicRegressionInstance.dt = DataType.VSAMPLES_ALL;
		SymbolicRegressionInstance.currentDataX = new double[][] { { 0, 1, 2, 3 } };
		SymbolicRegressionInstance.currentDataY = new double[] { 0, 1, 2, 3 };
	}

	@Test
	public void bellmanResidualsBelowTheTargetAreMisses() {
		// V(x) = (2, -5), V(x') = (2, 2), r = 1, gamma = 0.5
		SymbolicRegressionInstance.currentNextStates = new double[2][1][1];
		SymbolicRegressionInstance.policy = new int[] { 0, 0 };
		SymbolicRegressionInstance.currentRewards = new double[][] { { 1 }, { 1 } };
		SymbolicRegressionInstance.gamma = 0.5;
		SNGPNode node = new SNGPNodeVariable(0);
		node.outputOnCurrentStates = new double[] { 2, -5 };
		node.outputOnNextStates = new double[][] { { 2 }, { 2 } };
		// residuals 2 - (1 + 1) = 0 and -5 - (1 + 1) = -7
		node.calculateImplicitFitness();
		assertEquals(1, node.hits);
		assertEquals(49 / 2.0, node.fitness, 1e-12);
		assertFalse(node.optimal);
		// ordinal residuals 2 - 2 - 1 = -1 and -5 - 2 - 1 = -8
		node.calculateImplicitFitnessOrdinal();
		assertEquals(0, node.hits);
	}

	@Test
	public void aPerfectGridModelHasAFiniteFitness() {
		// a 2 x 2 grid where every sample and so every neighbour is a hit
		SymbolicRegressionInstance.samplesPerDim = new int[] { 2, 2 };
		SNGPNode node = new SNGPNodeVariable(0);
		node.executeNode(false);
		node.calculateHitsNeighborsSAEFitness(100);
		assertEquals(4, node.hits);
		// 4 samples - 4 hits - 2 for each of the 8 hit neighbours
		assertEquals(-16, node.fitness, 1e-12);
	}
}
