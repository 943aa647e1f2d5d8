package lanroVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The combo solver saves its epoch populations, and the test solver evaluates one of them. */
public class ComboSolversTest {

	@Test
	public void comboOrdinalPopulationIsTestedWithItsFitness() throws Exception {
		// V(x) = sin(3x): anchors V(x) and pairs V(x) - V(x + 0.1)
		StringBuilder data = new StringBuilder("1\n6\n10\n");
		for (int i = 0; i <= 10; i += 2) {
			data.append(i / 10.0 + " " + i / 10.0 + " " + Math.sin(3 * i / 10.0) + "\n");
		}
		for (int i = 0; i < 10; i++) {
			data.append(i / 10.0 + " " + (i + 1) / 10.0 + " " + (Math.sin(3 * i / 10.0) - Math.sin(3 * (i + 1) / 10.0)) + "\n");
		}
		File results = MainRun.run(data.toString(), MainRun.small("solverName=SolverSimpleLassoComboOrdinal"));
		assertTrue(new File(results, "model_1.m").exists());

		// the population saved at an epoch, and the fitness the run statistics give it
		File population = MainRun.file(results, "population_1");
		String epoch = "" + Integer.parseInt(population.getName().substring("population_1".length()));
		String savedFitness = null;
		for (String line : MainRun.read(MainRun.file(results, "runstat_data_")).split("\n")) {
			if (line.startsWith(epoch + "\t")) {
				savedFitness = line.split("\t")[1];
			}
		}

		File tested = MainRun.run(data.toString(), MainRun.small("solverName=TestSolverSimpleLassoComboOrdinal",
				"populationFileName=../../" + results.getParentFile().getName() + "/results/" + population.getName()));
		String[] stat = MainRun.read(MainRun.file(tested, "stat_data_Test")).trim().split("\t");
		assertEquals(Double.parseDouble(savedFitness), Double.parseDouble(stat[2]), 1e-12);
	}
}
