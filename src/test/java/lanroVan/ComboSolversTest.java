package lanroVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The combo solver saves its epoch populations, and the test solver evaluates one of them. */
public class ComboSolversTest {

	static final String[] SMALL = { "populationSize=30", "maxGenerations=30", "epochLength=10", "lsIterations=3",
			"tailFunctionSet=Plus, Multiply, Minus" };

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
		String[] settings = new String[SMALL.length + 1];
		System.arraycopy(SMALL, 0, settings, 1, SMALL.length);
		settings[0] = "solverName=SolverSimpleLassoComboOrdinal";
		File results = MainRun.run(data.toString(), settings);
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

		settings[0] = "solverName=TestSolverSimpleLassoComboOrdinal";
		String[] withFile = new String[settings.length + 1];
		System.arraycopy(settings, 0, withFile, 0, settings.length);
		withFile[settings.length] = "populationFileName=../../" + results.getParentFile().getName() + "/results/"
				+ population.getName();
		File tested = MainRun.run(data.toString(), withFile);
		String[] stat = MainRun.read(MainRun.file(tested, "stat_data_Test")).trim().split("\t");
		assertEquals(Double.parseDouble(savedFitness), Double.parseDouble(stat[2]), 1e-12);
	}
}
