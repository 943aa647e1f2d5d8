/*
 * Fits ordinary least squares through the origin. The design matrix has no constant column, and a
 * zero is appended after the weights so the array keeps the layout of weights followed by an
 * intercept slot. The fitting constructor then rounds each weight, clamps it to ±maxWeight and
 * zeroes it when its magnitude is below minWeight. The second constructor and copyConstructor take
 * weights as given. getWeights and getIntercept split the array at its last slot.
 */
package regression;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanroVan.nodes.SNGPNode;

public class LeastSquaresFitWithoutOffset extends Regression {

	public double[] weightsLsq;
	
	/**Initializes the ordinary least squares (OLS) fit to the training data.*/
	public LeastSquaresFitWithoutOffset(ArrayList<SNGPNode> predictors, List<double[]> observations, List<Double> targets) {
		loadWeightLimits();
		this.predictors = predictors;
		numFeatures = predictors.size();
		weightsLsq = leastSquares(observations, targets);
		// The bound stops before the last slot, the intercept, which is only rounded. Clamping
		// comes before zeroing: with maxWeight 10 and minWeight 0.01, 12.3 becomes 10 and 0.004
		// becomes 0.
		for (int i = 0; i < weightsLsq.length-1; i++) {
			weightsLsq[i] = SNGPNode.round(weightsLsq[i]);
			if (weightsLsq[i] < -maxWeight) {
				weightsLsq[i] = -maxWeight;
			} else if (weightsLsq[i] > maxWeight) {
				weightsLsq[i] = maxWeight;
			}
			if (weightsLsq[i] > -minWeight && weightsLsq[i] < minWeight) {
				weightsLsq[i] = 0;
			}
		}
		weightsLsq[weightsLsq.length-1] = SNGPNode.round(weightsLsq[weightsLsq.length-1]);
	} 
	
	/**Initializes a previously determined LSQ fit to a given data set.*/
	public LeastSquaresFitWithoutOffset(ArrayList<SNGPNode> predictors, double[] weightsLsq) {
		loadWeightLimits();
		this.predictors = predictors;
		this.weightsLsq = weightsLsq;
		numFeatures = predictors.size();
	}
	
	@Override
	public LeastSquaresFitWithoutOffset copyConstructor(SNGPNode[] newNodes) {
		ArrayList<SNGPNode> newPredictors = new ArrayList<SNGPNode>();
		for (int i = 0; i < predictors.size(); i++) {
			// newNodes must be indexed by each node's getIdx value.
			newPredictors.add(newNodes[predictors.get(i).getIdx()]);
		}
		// A copy, so the two fits do not share one weights array.
		LeastSquaresFitWithoutOffset newLsqFit = new LeastSquaresFitWithoutOffset(newPredictors, Arrays.copyOf(weightsLsq, weightsLsq.length));
		return newLsqFit;
	}
	
	@Override
	public double[] getWeights() {
		return Arrays.copyOf(weightsLsq, weightsLsq.length-1);
	}
	
	@Override
	public double getIntercept() {
		return weightsLsq[weightsLsq.length-1];
	} 
	
	/**Returns a fit that utilizes regressors given in useIdx*/
	private double[] leastSquares(List<double[]> observations, List<Double> targets, List<Integer> useIdx) {
		// One column per selected predictor and no column of ones, so the fitted line passes
		// through the origin.
		double[][] observationsArray2D = new double[observations.size()][useIdx.size()];
		double[][] targetsArray2D = new double[targets.size()][1];
		
		for (int i = 0; i < observationsArray2D.length; i++) {
			for (int j = 0; j < useIdx.size(); j++) {
				observationsArray2D[i][j] = observations.get(i)[useIdx.get(j)];
			}
		}
		
		for (int i = 0; i < targetsArray2D.length; i++) {
			targetsArray2D[i][0] = targets.get(i);
		}
		
		// Reading row 0 for the column count throws when there are no observations.
		Matrix observationsMatrix = new Matrix(observationsArray2D, observationsArray2D.length, observationsArray2D[0].length);
		Matrix targetsMatrix = new Matrix(targetsArray2D, targetsArray2D.length, targetsArray2D[0].length);
		
		// Jama solves a square system by LU and others by least-squares QR. Singular or
		// rank-deficient input throws, and the exception reaches the constructor's caller
		// uncaught.
		Matrix lsqSolution = observationsMatrix.solve(targetsMatrix);
		// The solution is a column of p rows; the single row of its transpose is the weight array.
		weightsLsq = lsqSolution.transpose().getArray()[0];
		// append a zero intercept
		weightsLsq = Arrays.copyOf(weightsLsq, weightsLsq.length+1);
		return weightsLsq;
	}

	/**Returns a fit that utilizes all the regressors from training data*/
	private double[] leastSquares(List<double[]> observations, List<Double> targets) {
		ArrayList<Integer> allIdx = new ArrayList<Integer>(predictors.size());
		for (int i = 0; i < predictors.size(); i++) {
			allIdx.add(i);
		}
		return leastSquares(observations, targets, allIdx);     
	}
	
	/**Returns a list of regressors given by their indices nonzeroWeightsIdx*/
	private ArrayList<SNGPNode> regressorsFromPredictors(List<SNGPNode> predictors, List<Integer> nonzeroWeightsIdx) {
		ArrayList<SNGPNode> regressors = new ArrayList<SNGPNode>();
		for (int i : nonzeroWeightsIdx) {
			regressors.add(predictors.get(i));
		}
		return regressors;
	}
	
	/**Returns a list of indices for which the input list array has non-zero elements*/
	private ArrayList<Integer> getNonzeroElementsIdx(double[] array) {
		ArrayList<Integer> nonzeroIdx = new ArrayList<Integer>();
		for (int i = 0; i < array.length; i++) {
			// A value of -0.0 compares equal to 0 and is left out, while NaN is kept.
			if (array[i] != 0) {
				nonzeroIdx.add(i);
			}
		}
		return nonzeroIdx;
	}
	
}
