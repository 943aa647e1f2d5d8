/*
 * Fits five observations whose first column is all zero and expects the constructor to throw the
 * solver's rank-deficiency error.
 */
package regression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import lanroVan.Main;
import lanroVan.nodes.SNGPNode;
import lanroVan.utils.ConfigurationManager;

public class LeastSquaresFitTest {

	@Test
	public void aPredictorOfZerosFailsTheFitForTheCaller() {
		Main.parameters = ConfigurationManager.getInstance();
		ArrayList<SNGPNode> predictors = new ArrayList<SNGPNode>(Arrays.asList(null, null));
		List<double[]> observations = new ArrayList<double[]>();
		List<Double> targets = new ArrayList<Double>();
		for (int i = 0; i < 5; i++) {
			// The zero first column leaves the design matrix without full column rank.
			observations.add(new double[] { 0, i });
			targets.add(2.0 * i);
		}
		try {
			new LeastSquaresFit(predictors, observations, targets);
			// Reached only if the constructor returns normally.
			fail();
		} catch (RuntimeException e) {
			// the solver's own error, which the population turns into the worst fitness
			assertEquals("Matrix is rank deficient.", e.getMessage());
		}
	}
}
