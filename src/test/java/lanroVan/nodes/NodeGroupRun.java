package lanroVan.nodes;

import static org.junit.Assert.assertTrue;

import java.io.File;

import lanroVan.MainRun;

/**
 * Test helper: runs Main with the function nodes of one group on 2-variable data; the node set is
 * read once per JVM, so each group is a test class of its own.
 */
public class NodeGroupRun {

	static void runGroup(String tailFunctionSet) throws Exception {
		double[][] rows = new double[25][];
		for (int i = 0; i < rows.length; i++) {
			double a = -1 + 0.5 * (i % 5), b = -1 + 0.5 * (i / 5);
			rows[i] = new double[] { a, b, a * a + Math.sin(b) };
		}
		File results = MainRun.run(MainRun.vsamples(2, rows), "solverName=SolverSimpleLasso", "populationSize=80",
				"maxGenerations=100", "lsIterations=5", "saveModelsForPython=true", "tailFunctionSet=" + tailFunctionSet);
		String model = MainRun.read(new File(results, "model_1.m"));
		assertTrue(model.contains("V = phi * th;"));
		assertTrue(model.contains("% complexity = "));
	}
}
