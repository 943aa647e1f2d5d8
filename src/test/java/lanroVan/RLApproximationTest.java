/*
 * Calls RLApproximation's static entry points twice, the second time resuming from the saved
 * population with a different seed, and checks that the resumed fit is no worse. The shared x and
 * y sample y = x^2 + sin x at 21 points from -2 to 2. The last test builds a SolverMultiThreaded
 * by hand, so it resets the configuration, the data singleton and the random source and sets the
 * output file names itself.
 */
package lanroVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import lanroVan.searchAlgorithms.Solver;
import lanroVan.searchAlgorithms.SolverMultiThreaded;
import lanroVan.utils.ConfigurationManager;

/** The static calls read their settings from the working directory and resume from the saved population. */
public class RLApproximationTest {

	static double[][] x = new double[1][21];
	static double[] y = new double[21];
	static {
		for (int i = 0; i < y.length; i++) {
			x[0][i] = -2 + 0.2 * i;
			y[i] = x[0][i] * x[0][i] + Math.sin(x[0][i]);
		}
	}

	@Test
	public void approximateVResumesFromTheSavedPopulation() throws Exception {
		String[] first = RLApproximation.approximateV(x, y, 30, false, 1);
		double mse = Double.parseDouble(first[0]);
		assertTrue(mse > 0 && mse < 1e-3);
		// first[0] parses as the error of the fit and first[1] holds the model text.
		assertTrue(first[1].contains("V = "));

		// no generations and another seed: only the saved population can give the same fit
		String[] resumed = RLApproximation.approximateV(x, y, 0, true, 2);
		assertTrue(Double.parseDouble(resumed[0]) <= mse);
	}

	@Test
	public void approximateVByOrderResumesFromTheSavedPopulation() throws Exception {
		// states 0, 0.1, ..., 1; a step towards 0.5 is the better action (rank 0)
		double[][] states = new double[1][11];
		double[][][] next = new double[11][2][1];
		int[][] order = new int[11][2];
		double[] weight = new double[11];
		for (int i = 0; i <= 10; i++) {
			states[0][i] = i / 10.0;
			next[i][0][0] = (i - 1) / 10.0;
			next[i][1][0] = (i + 1) / 10.0;
			// States above 0.5 rank action 0, the step to x - 0.1, first; the others rank action
			// 1, the step to x + 0.1, first. So each state ranks the step towards 0.5 first, and
			// at 0.5 itself the step right.
			order[i] = i > 5 ? new int[] { 0, 1 } : new int[] { 1, 0 };
			weight[i] = 1;
		}
		String populationType = "lanroVan.populations.PartitionedPopulation";
		String[] first = RLApproximation.approximateVByOrder(states, next, order, weight, 30, false, 1, populationType);
		String[] resumed = RLApproximation.approximateVByOrder(states, next, order, weight, 0, true, 2, populationType);
		// String equality requires the resumed run to reproduce the first run's outputs exactly,
		// not within a tolerance.
		assertEquals(first[0], resumed[0]);
		assertEquals(first[1], resumed[1]);
	}

	/** approximateV's calls with the multi-threaded solver, which its settings may name. */
	@Test
	public void multiThreadedSolverResumesFromTheSavedPopulation() throws Exception {
		File dir = Files.createTempDirectory("sngp").toFile(), config = new File(dir, "config.properties");
		Files.writeString(config.toPath(), "dataset=data/example.txt\nresultsDir=" + dir + "/\nsolverName=SolverMultiThreaded\n"
				+ String.join("\n", MainRun.small("maxEpochs=2")) + "\n");
		String saved = new File(dir, "population.txt").getPath();
		double[] fitness = new double[2];
		for (int run = 0; run < 2; run++) {
			ConfigurationManager.getInstance().clear();
			RLApproximation.readParameters(config.getPath());
			SymbolicRegressionInstance.resetInstance();
			SymbolicRegressionInstance.dt = SymbolicRegressionInstance.DataType.VSAMPLES_ALL;
			Solver.rand = new Random(run + 1);
			Solver s = new SolverMultiThreaded(10, Main.Move.NoMove, Main.Selection.TournamentPredecessor, 30, x, y);
			s.setPopulationType("lanroVan.populations.PartitionedPopulation");
			Main.modelFile = "model_" + run;
			Main.runStatFile = dir + "/runstat_" + run;
			// The second pass resumes from the file the first pass saves just below; the first
			// pass starts fresh.
			s.solve(run == 1, saved);
			s.saveAllToFile(saved);
			fitness[run] = s.getSolverFitness();
		}
		assertTrue(fitness[1] <= fitness[0]);
	}
}
