package lanroVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The solvers of IMPLICIT and NEXT_STATES data run through Main to their files. */
public class ImplicitSolversTest {

	/**
	 * IMPLICIT chain on x = 0, 0.1, ..., 1 with two actions, a step left and a step right, each
	 * rewarded with the state it reaches.
	 */
	static String chain() {
		StringBuilder sb = new StringBuilder("1\n2\n11\n");
		for (int i = 0; i <= 10; i++) {
			double left = Math.max(i - 1, 0) / 10.0, right = Math.min(i + 1, 10) / 10.0;
			sb.append(i / 10.0 + " " + left + " " + left + " " + right + " " + right + "\n");
		}
		return sb.toString();
	}

	static File run(String solver, String data) throws Exception {
		File results = MainRun.run(data, MainRun.small("solverName=" + solver));
		assertTrue(new File(results, "model_1.m").length() > 0 || new File(results, "model_1").length() > 0);
		return results;
	}

	static double fitness(File results) throws Exception {
		String[] stat = MainRun.read(MainRun.file(results, "stat_data_")).trim().split("\t");
		assertEquals("1", stat[0]);
		return Double.parseDouble(stat[2]);
	}

	@Test
	public void simpleImplicitFollowsTheRewardsOfAMarkovChain() throws Exception {
		// one action that stays in x with reward x: V(x) = x / (1 - gamma) = 10 x
		StringBuilder data = new StringBuilder("1\n1\n11\n");
		for (int i = 0; i <= 10; i++) {
			data.append(i / 10.0 + " " + i / 10.0 + " " + i / 10.0 + "\n");
		}
		File results = run("SolverSimpleImplicit", data.toString());
		assertTrue(new File(results, "model_1policy").exists());
		String[] rows = MainRun.read(MainRun.file(results, "results_data_")).trim().split("\n");
		assertEquals(11, rows.length);
		for (String row : rows) {
			String[] v = row.split(" ");
			assertEquals(10 * Double.parseDouble(v[0]), Double.parseDouble(v[1]), 0.1);
		}
	}

	@Test
	public void ordinalRunsItsEpochs() throws Exception {
		File results = run("SolverSimpleLassoOrdinal", chain());
		assertTrue(fitness(results) < 1e-3);
		assertTrue(MainRun.file(results, "runstat_data_").length() > 0);
		assertTrue(new File(results, "model_1_00001.m").exists());
	}

	@Test
	public void ordinalCrossValidationRunsItsEpochs() throws Exception {
		File results = run("SolverSimpleLassoOrdinalCrossVal", chain());
		assertTrue(fitness(results) < 1e-3);
		assertTrue(MainRun.file(results, "runstat_data_").length() > 0);
	}

	@Test
	public void policyIterationWritesItsPolicy() throws Exception {
		File results = run("SolverSimpleLassoPIteration", chain());
		assertTrue(fitness(results) < 1e-3);
		// rows "x action": moving right is best from every state but the last
		String[] policy = MainRun.read(new File(results, "policy_1.txt")).trim().split("\n");
		assertEquals(11, policy.length);
		for (int i = 0; i < 10; i++) {
			assertEquals(i / 10.0 + " 1", policy[i].trim());
		}
	}

	@Test
	public void directValueAndValueIterationRun() throws Exception {
		assertTrue(Double.isFinite(fitness(run("SolverDirectV", chain()))));
		assertTrue(Double.isFinite(fitness(run("SolverSimpleLassoVIteration", chain()))));
	}

	@Test
	public void ordinalOfNextStatesRanksTheActions() throws Exception {
		// a step towards 0.5 is the better action (rank 0)
		StringBuilder data = new StringBuilder("1\n2\n11\n");
		for (int i = 0; i <= 10; i++) {
			data.append(i / 10.0 + " " + (i - 1) / 10.0 + " " + (i + 1) / 10.0 + (i > 5 ? " 0 1\n" : " 1 0\n"));
		}
		File results = run("SolverOrdinal", data.toString());
		assertTrue(MainRun.read(new File(results, "model_1.m")).contains("V = "));
		String[] stat = MainRun.read(MainRun.file(results, "stat_data_")).trim().split("\t");
		assertEquals(11, Integer.parseInt(stat[1]));
	}
}
