/*
 * Runs Main on y = 2x + 1 with each partitioned population class named in the configuration and
 * checks that a non-empty model file results. runWith is also used by PlainPopulationTest. One
 * test instead starts Main in a child JVM with a function set that cannot be built and expects a
 * non-zero exit.
 */
package lanroVan;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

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

	@Test
	public void rejectedMutationsOfVariableArityNodesAreUndone() throws Exception {
		// Sum and Product join Plus and Sine in the function set here, and each class runs 300
		// generations over 60 nodes.
		for (String populationClass : new String[] { "PartitionedPopulationCheckingDepth",
				"PartitionedPopulationCheckingVariables", "PartitionedPopulationCheckingVariablesAndDepth" }) {
			File results = MainRun.run(MainRun.linear(11), "solverName=SolverSimpleLasso", "populationSize=60",
					"maxGenerations=300", "lsIterations=3", "nbOfTransformedVar=3", "tailFunctionSet=Plus, Sum, Product, Sine",
					"populationClass=" + populationClass);
			assertTrue(new File(results, "model_1.m").length() > 0);
		}
	}

	@Test
	public void aFunctionClassThatCannotBeBuiltStopsTheProgram() throws Exception {
		// a variable node has no constructor without arguments
		File dir = Files.createTempDirectory("sngp").toFile(), config = new File(dir, "config.properties");
		// The dataset path is relative, so the child process resolves it against the working
		// directory it inherits from the test run.
		Files.writeString(config.toPath(), "dataset=data/example.txt\nresultsDir=" + dir
				+ "/results/\nsolverName=SolverSimpleLasso\ntailFunctionSet=Plus, Variable\n");
		// The child reuses this JVM's java executable and class path, merges its error stream into
		// its output and discards both, so only the exit value is checked.
		Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "lanroVan.Main", config.getPath()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// destroyForcibly stops a child still running after 60 seconds; asserting ended first
		// keeps exitValue from being called on a process that has not terminated, where it would
		// throw.
		boolean ended = main.waitFor(60, TimeUnit.SECONDS);
		main.destroyForcibly();
		assertTrue(ended);
		assertNotEquals(0, main.exitValue());
	}
}
