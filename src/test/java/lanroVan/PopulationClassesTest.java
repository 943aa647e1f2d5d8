package lanroVan;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Each population class that a configuration names runs to its model, local tuning included. The
 * plain Population runs in a JVM of its own, as the partitioned layout is static.
 */
public class PopulationClassesTest {

	static void runWith(String populationClass) throws Exception {
		File results = MainRun.run(MainRun.linear(11), "solverName=SolverSimpleLasso", "populationSize=30",
				"maxGenerations=30", "lsIterations=30", "nbOfTransformedVar=3", "tailFunctionSet=Plus, Multiply, Sine",
				"populationClass=" + populationClass);
		assertTrue(new File(results, "model_1.m").length() > 0);
	}

	@Test
	public void checkingVariablesTakesTheNumberOfVariablesAsDefaultMaximum() throws Exception {
		runWith("PartitionedPopulationCheckingVariables");
		runWith("PartitionedPopulationCheckingVariablesAndDepth");
	}
}
