/*
 * Fits a lasso on three features whose target is exactly 3a - 2b + 5, and checks the weights,
 * intercept and R². With a cap of one, it checks that no lambda has more than one non-zero weight.
 */
package regression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import lanroVan.nodes.SNGPNode;

public class LassoFitGeneratorDTest {

	/** y = 3a - 2b + 5 with an unused feature c, on a grid of 60 observations. */
	private LassoFitD fit(int maxAllowed) {
		LassoFitGeneratorD generator = new LassoFitGeneratorD();
		generator.init(3, 60);
		for (int i = 0; i < 60; i++) {
			// a runs 0 to 4 and b takes 0, 10, 20 and 30, so each of the 20 pairs appears three
			// times; c = sin(i) is absent from the target.
			double a = i % 5, b = (i / 5) % 4 * 10, c = Math.sin(i);
			generator.setObservationValues(i, new double[] { a, b, c });
			generator.setTarget(i, 3 * a - 2 * b + 5);
		}
		return generator.fit(new ArrayList<SNGPNode>(), maxAllowed);
	}

	@Test
	public void recoversWeightsAndInterceptInTheScaleOfTheObservations() {
		LassoFitD fit = fit(3);
		double[] w = fit.getWeights();
		assertEquals(3, w[0], 1e-2);
		assertEquals(-2, w[1], 1e-2);
		assertEquals(0, w[2], 1e-2);
		assertEquals(5, fit.getIntercept(), 5e-2);
		assertTrue(fit.getR2() > 0.9999);
	}

	@Test
	public void neverHasMoreNonZeroWeightsThanAllowed() {
		LassoFitD fit = fit(1);
		for (int l = 0; l < fit.numberOfLambdas; l++) {
			int nonZero = 0;
			for (double w : fit.getWeights(l)) {
				nonZero += w != 0 ? 1 : 0;
			}
			assertTrue(nonZero <= 1);
		}
		// b has the larger spread of the target, so it enters first
		assertTrue(fit.getWeights()[1] < 0);
		assertEquals(0, fit.getWeights()[0], 0);
	}
}
