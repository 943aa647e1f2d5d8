package regression;

import java.util.ArrayList;

import lanroVan.nodes.SNGPNode;

/**
 * Computes a Lasso path (L1-penalised least squares) over decreasing lambdas by coordinate descent
 * with warm starts. The features are standardised for the descent; the weights and intercepts
 * stored in the resulting LassoFitD are in the scale of the observations.
 */
public class LassoFitGeneratorD {

	static final int MAX_LAMBDAS = 50;
	static final double MIN_LAMBDA_RATIO = 1e-4;
	static final double CONVERGENCE = 1e-6;
	static final int MAX_PASSES = 200;
	static final double MIN_R2_GAIN = 1e-9;

	double[][] observations;	// [feature][observation]
	double[] targets;
	int numFeatures;
	int numObservations;

	public void init(int numFeatures, int numObservations) {
		this.numFeatures = numFeatures;
		this.numObservations = numObservations;
		observations = new double[numFeatures][numObservations];
		targets = new double[numObservations];
	}

	public void setObservationValues(int i, double[] values) {
		for (int f = 0; f < numFeatures; f++) {
			observations[f][i] = values[f];
		}
	}

	public void setTarget(int i, double target) {
		targets[i] = target;
	}

	/**
	 * Fits the path; it stops before more than maxAllowedFeaturesAlongPath features have entered
	 * the model, so no solution has more non-zero weights than that.
	 */
	public LassoFitD fit(ArrayList<SNGPNode> predictors, int maxAllowedFeaturesAlongPath) {
		int n = numObservations;
		double[] means = new double[numFeatures];
		double[] scales = new double[numFeatures];	// 0 for a constant or non-finite feature
		double[][] x = new double[numFeatures][n];
		double meanY = 0;
		for (int i = 0; i < n; i++) {
			meanY += targets[i] / n;
		}
		double[] residuals = new double[n];
		double totSS = 0;
		for (int i = 0; i < n; i++) {
			residuals[i] = targets[i] - meanY;
			totSS += residuals[i] * residuals[i];
		}
		double lambdaMax = 0;
		for (int f = 0; f < numFeatures; f++) {
			double mean = 0, ss = 0, xy = 0;
			for (int i = 0; i < n; i++) {
				mean += observations[f][i] / n;
			}
			for (int i = 0; i < n; i++) {
				ss += (observations[f][i] - mean) * (observations[f][i] - mean);
			}
			double sd = Math.sqrt(ss / n);
			if (sd < 1e-12 || Double.isNaN(sd) || Double.isInfinite(sd)) {
				continue;
			}
			means[f] = mean;
			scales[f] = sd;
			for (int i = 0; i < n; i++) {
				x[f][i] = (observations[f][i] - mean) / sd;
				xy += x[f][i] * residuals[i];
			}
			lambdaMax = Math.max(lambdaMax, Math.abs(xy) / n);
		}

		LassoFitD fit = new LassoFitD(MAX_LAMBDAS, maxAllowedFeaturesAlongPath, numFeatures);
		fit.predictors = predictors;
		double[] beta = new double[numFeatures];
		int[] entryPosition = new int[numFeatures];	// position in fit.indices + 1, 0 when not entered
		int entered = 0;
		for (int l = 0; l < MAX_LAMBDAS; l++) {
			double lambda = lambdaMax * Math.pow(MIN_LAMBDA_RATIO, l / (double) (MAX_LAMBDAS - 1));
			double[] newBeta = beta.clone();
			double[] newResiduals = residuals.clone();
			int passes = descend(x, scales, newBeta, newResiduals, lambda, CONVERGENCE * Math.sqrt(totSS / n));
			int newEntered = entered;
			for (int f = 0; f < numFeatures; f++) {
				if (newBeta[f] != 0 && entryPosition[f] == 0) {
					newEntered++;
				}
			}
			if (newEntered > maxAllowedFeaturesAlongPath) {
				break;
			}
			beta = newBeta;
			residuals = newResiduals;
			fit.numberOfPasses += passes;
			double intercept = meanY;
			int nonZero = 0;
			for (int f = 0; f < numFeatures; f++) {
				if (beta[f] == 0) {
					continue;
				}
				if (entryPosition[f] == 0) {
					fit.indices[entered] = f;
					entryPosition[f] = ++entered;
				}
				double w = beta[f] / scales[f];
				fit.compressedWeights[l][entryPosition[f] - 1] = w;
				intercept -= w * means[f];
				nonZero++;
			}
			double resSS = 0;
			for (int i = 0; i < n; i++) {
				resSS += residuals[i] * residuals[i];
			}
			fit.intercepts[l] = intercept;
			fit.lambdas[l] = lambda;
			fit.numberOfWeights[l] = entered;
			fit.nonZeroWeights[l] = nonZero;
			fit.rsquared[l] = totSS > 0 ? 1 - resSS / totSS : 1;
			fit.numberOfLambdas = l + 1;
			// the path ends once a smaller lambda no longer improves the fit
			if (lambdaMax == 0 || (l > 0 && fit.rsquared[l] - fit.rsquared[l - 1] < MIN_R2_GAIN)) {
				break;
			}
		}
		for (int f = 0; f < numFeatures; f++) {
			fit.noncompressedWeights[f] = beta[f];
		}
		return fit;
	}

	/**
	 * Coordinate descent at one lambda from the given start: full passes alternate with passes
	 * over the non-zero weights alone until both settle. Returns the number of passes.
	 */
	private int descend(double[][] x, double[] scales, double[] beta, double[] residuals, double lambda, double tolerance) {
		int passes = 0;
		boolean activeOnly = false;
		while (passes < MAX_PASSES) {
			double maxChange = 0;
			for (int f = 0; f < numFeatures; f++) {
				if (scales[f] != 0 && (!activeOnly || beta[f] != 0)) {
					maxChange = Math.max(maxChange, update(x[f], f, beta, residuals, lambda));
				}
			}
			passes++;
			if (maxChange <= tolerance) {
				if (!activeOnly) {
					break;
				}
				activeOnly = false;
			} else {
				activeOnly = true;
			}
		}
		return passes;
	}

	/** Soft-thresholded update of one weight; returns the size of its change. */
	private double update(double[] xf, int f, double[] beta, double[] residuals, double lambda) {
		double rho = 0;
		for (int i = 0; i < numObservations; i++) {
			rho += xf[i] * residuals[i];
		}
		rho = rho / numObservations + beta[f];	// standardised features have unit variance
		double change = Math.signum(rho) * Math.max(Math.abs(rho) - lambda, 0) - beta[f];
		if (change != 0) {
			for (int i = 0; i < numObservations; i++) {
				residuals[i] -= change * xf[i];
			}
			beta[f] += change;
		}
		return Math.abs(change);
	}
}
