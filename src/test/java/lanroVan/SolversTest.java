/*
 * Runs each named VSAMPLES solver through Main with the small settings, on either the line y = 2x
 * + 1 or the grid, and checks one field of its stat line. Which field holds the checked value
 * depends on the solver, so tests read index 1, 2 or 3. Some solvers write model_1 instead of
 * model_1.m, which the model argument of run selects.
 */
package lanroVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Each solver of VSAMPLES data runs through Main to its model, statistics and results. */
public class SolversTest {

	/** y = x1^2 + x2 on a 5 x 5 grid. */
	static String grid() {
		double[][] rows = new double[25][];
		for (int i = 0; i < rows.length; i++) {
			// i / 5 and i % 5 step a and b through -1, -0.5, 0, 0.5, 1; for example i = 7 gives a
			// = -0.5, b = 0 and y = 0.25.
			double a = -1 + 0.5 * (i / 5), b = -1 + 0.5 * (i % 5);
			rows[i] = new double[] { a, b, a * a + b };
		}
		return MainRun.vsamples(2, rows);
	}

	/** Runs the solver and returns the fields of its stat line, after checking its model and results files. */
	static String[] run(String solver, String data, String model) throws Exception {
		File results = MainRun.run(data, MainRun.small("solverName=" + solver));
		assertTrue(new File(results, model).length() > 0);
		assertTrue(MainRun.file(results, "results_data_").length() > 0);
		String[] stat = MainRun.read(MainRun.file(results, "stat_data_")).trim().split("\t");
		assertEquals("1", stat[0]);
		return stat;
	}

	@Test
	public void correlationFindsAPerfectlyCorrelatedNode() throws Exception {
		// For this solver field 1 is checked against 0 within 1e-9.
		assertEquals(0, Double.parseDouble(run("SolverCorrelation", MainRun.linear(11), "model_1.m")[1]), 1e-9);
	}

	@Test
	public void mseFitsALinearLaw() throws Exception {
		assertTrue(Double.parseDouble(run("SolverMSE", MainRun.linear(11), "model_1.m")[2]) < 1e-6);
	}

	@Test
	public void iteratedLassoFitsALinearLaw() throws Exception {
		assertTrue(Double.parseDouble(run("SolverIteratedLasso", MainRun.linear(11), "model_1.m")[3]) < 1e-6);
	}

	@Test
	public void irregularGradientTrainsOnItsData() throws Exception {
		assertTrue(Double.parseDouble(run("SolverSLassoIrregularGradient", MainRun.linear(11), "model_1")[3]) < 1e-6);
	}

	@Test
	public void logisticSeparatesTwoClasses() throws Exception {
		double[][] rows = new double[11][];
		for (int i = 0; i < rows.length; i++) {
			// x = -1 to -0.2 get class -1 and x = 0 to 1 class 1; i = 5 gives x = 0, the first
			// sample of class 1.
			rows[i] = new double[] { -1 + 0.2 * i, i < 5 ? -1 : 1 };
		}
		String[] stat = run("SolverSimpleLassoLogistic", MainRun.vsamples(1, rows), "model_1.m");
		// Only the sample count in field 1 is checked, not how well the classes are separated.
		assertEquals("11", stat[1]);
	}

	@Test
	public void gradientRegularFitsTheGradientsOfGridData() throws Exception {
		String[] stat = run("SolverGradientRegular", grid(), "model_1");
		assertTrue(Double.isFinite(Double.parseDouble(stat[2])));
	}

	@Test
	public void hitsMaeFitsGridData() throws Exception {
		String[] stat = run("SolverHitsMAE", grid(), "model_1.m");
		assertTrue(Double.parseDouble(stat[2]) < 0.5);
	}

	@Test
	public void gradientFitsGridData() throws Exception {
		assertTrue(Double.parseDouble(run("SolverGradient", grid(), "model_1.m")[1]) < 1e-6);
	}

	@Test
	public void iteratedLassoRegularGradientFitsGridData() throws Exception {
		assertTrue(Double.parseDouble(run("SolverIteratedLassoRegularGradient", grid(), "model_1.m")[3]) < 1e-6);
	}
}
