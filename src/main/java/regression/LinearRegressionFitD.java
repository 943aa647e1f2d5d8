/*
 * Wraps a weight array whose index 0 is the intercept and whose remaining entries are feature
 * weights; printModel writes them to standard output.
 */
package regression;

public class LinearRegressionFitD {
	
	public double[] weights;
	
	public LinearRegressionFitD(double[] weights) {
		this.weights = weights;
	}
	
	public void printModel() {
		System.out.println("Linear regression model (" + (weights.length-1) + ")");
		System.out.println("Intercept: " + weights[0]);
		System.out.println("Weights: ");
		for (int i = 1; i < weights.length; i++) {
			System.out.println(weights[i] + " ");
		}
	}
	
}
