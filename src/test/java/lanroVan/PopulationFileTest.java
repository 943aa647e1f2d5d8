/*
 * A short Main run sets the static configuration, then a random PartitionedPopulation is written
 * to a temporary file and read into a fresh one. Equal best index, node classes and outputs on the
 * current states show the file holds everything those outputs depend on.
 */
package lanroVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import lanroVan.populations.PartitionedPopulation;
import lanroVan.populations.Population;

/** A saved population loads and computes what it computed before. */
public class PopulationFileTest {

	@Test
	public void savedAndLoadedPopulationComputesTheSameOutputs() throws Exception {
		MainRun.run(MainRun.linear(11), "solverName=SolverSimpleLasso", "populationSize=30", "maxGenerations=30",
				"tailFunctionSet=Plus, Multiply, Minus");
		Population saved = new PartitionedPopulation();
		saved.randomInitialization(Population.populationSize);
		// Nodes below index constantNum are left unmutated.
		for (int i = Population.constantNum; i < Population.populationSize; i++) {
			saved.nodes[i].mutateConstant(); // gives the rotated variables weights of their own
		}
		saved.executeWholePopulation();
		File file = File.createTempFile("population", ".txt");
		saved.writeToFile(file.getPath());

		Population loaded = new PartitionedPopulation();
		loaded.readFromFile(file.getPath());
		loaded.executeWholePopulation();
		assertEquals(saved.absoluteBestIndex, loaded.absoluteBestIndex);
		for (int i = 0; i < Population.populationSize; i++) {
			assertEquals(saved.nodes[i].getClass(), loaded.nodes[i].getClass());
			// A delta of 0 demands identical outputs, so any rounding of saved values in the file
			// would fail here.
			assertArrayEquals(saved.nodes[i].outputOnCurrentStates, loaded.nodes[i].outputOnCurrentStates, 0);
		}
	}
}
