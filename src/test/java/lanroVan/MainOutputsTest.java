/*
 * Runs Main through MainRun on the eleven-point line y = 2x + 1 and checks what a run leaves
 * behind: the results file with one row per sample, the stop on a node-evaluation budget, and a
 * training subset drawn from a portion. The last test also calls the data singleton directly after
 * the run, so it depends on the static state that Main's run left set up.
 */
package lanroVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Results file, evaluation budget and training subsets of Main's runs. */
public class MainOutputsTest {

	@Test
	public void resultsFileHoldsOnePredictionPerTrainingSample() throws Exception {
		File results = MainRun.run(MainRun.linear(11), MainRun.small("solverName=SolverSimpleLasso", "maxGenerations=20"));
		String[] rows = MainRun.read(MainRun.file(results, "results_data_SimpleLasso")).trim().split("\n");
		assertEquals(11, rows.length);
		for (String row : rows) {
			String[] v = row.trim().split(" ");
			double x = Double.parseDouble(v[0]);
			// Each row is split into x, the target and the prediction; the target must equal 2x +
			// 1 to 1e-12, while the prediction is only held to 1e-3.
			assertEquals(2 * x + 1, Double.parseDouble(v[1]), 1e-12);
			assertEquals(2 * x + 1, Double.parseDouble(v[2]), 1e-3);
		}
	}

	@Test(timeout = 120000)
	public void evaluationBudgetEndsAMultiThreadedRun() throws Exception {
		File results = MainRun.run(MainRun.linear(11), MainRun.small("maxNodeEvaluations=3000", "epochLength=5"));
		// Main.nec is static and keeps its count after Main returns; the check allows the count to
		// run past the budget of 3000.
		assertTrue(Main.nec.getCounter() >= 3000);
		assertTrue(new File(results, "model_1.m").exists());
		assertTrue(MainRun.file(results, "runstat_data_MultiThreaded").exists());
		// the multi-threaded solver hands the results on to its primary solver
		assertTrue(MainRun.file(results, "results_data_MultiThreaded").length() > 0);
	}

	@Test
	public void aPortionOfTheTrainingDataTrainsOnThatManySamples() throws Exception {
		File results = MainRun.run(MainRun.linear(11), MainRun.small("trainingSubsetPortion=0.5", "maxEpochs=1", "epochLength=5"));
		assertTrue(new File(results, "model_1.m").exists());

		// Draws the subset again after the run: half of 11 samples yields 5 here, and each drawn
		// pair must still obey y = 2x + 1, so rows of x and y are picked together.
		SymbolicRegressionInstance.getInstance().chooseTrainingDataSubset(0.5);
		assertEquals(5, SymbolicRegressionInstance.currentDataY.length);
		assertEquals(5, SymbolicRegressionInstance.currentStateWeights.length);
		for (int i = 0; i < 5; i++) {
			assertEquals(2 * SymbolicRegressionInstance.currentDataX[0][i] + 1, SymbolicRegressionInstance.currentDataY[i], 1e-12);
		}
	}
}
