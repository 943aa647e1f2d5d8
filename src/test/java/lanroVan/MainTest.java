/*
 * Runs Main with SolverSimpleLasso on 21 points of y = 2x + 1 and checks the written model
 * function and the tab-separated stat line, whose first field is 1, second the 21 samples and
 * third an error below 1e-6.
 */
package lanroVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class MainTest {

	@Test
	public void evolvesALinearLawAndWritesModelAndStatistics() throws Exception {
		File results = MainRun.run(MainRun.linear(21), "solverName=SolverSimpleLasso",
				"populationSize=30", "maxGenerations=20", "lsIterations=5", "tailFunctionSet=Plus, Multiply");

		String model = MainRun.read(new File(results, "model_1.m"));
		assertTrue(model.startsWith("function [V, phi, th] = model_1(x)"));
		assertTrue(model.contains("V = phi * th;"));
		String[] stat = MainRun.read(MainRun.file(results, "stat_data_SimpleLasso")).split("\t");
		assertEquals("1", stat[0]);
		assertEquals("21", stat[1]);
		assertTrue(Double.parseDouble(stat[2]) < 1e-6);
	}
}
