package regression;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanroVan.nodes.SNGPNode;

/**
 * Ordinary least squares with an intercept; weightsLsq holds one weight per predictor, followed by
 * the intercept as its last element.
 */
public class LeastSquaresFit extends Regression {

	public double[] weightsLsq;
	
	/**Initializes the ordinary least squares (OLS) fit to the training data.*/
	public LeastSquaresFit(ArrayList<SNGPNode> predictors, List<double[]> observations, List<Double> targets) {
		loadWeightLimits();
		this.predictors = predictors;
		numFeatures = predictors.size();
		weightsLsq = leastSquares(observations, targets);
		// The intercept is left out. Each weight is rounded first, so both tests see the rounded
		// value; it is then clamped into [-maxWeight, maxWeight] and zeroed when closer to 0 than
		// minWeight. With maxWeight 10 and minWeight 0.01, 12.3 becomes 10 and 0.004 becomes 0.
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
		// The intercept is only rounded.
		weightsLsq[weightsLsq.length-1] = SNGPNode.round(weightsLsq[weightsLsq.length-1]);
	} 
	
	/**Initializes a previously determined LSQ fit to a given data set.*/
	public LeastSquaresFit(ArrayList<SNGPNode> predictors, double[] weightsLsq) {
		loadWeightLimits();
		this.predictors = predictors;
		// Adopted as given, without rounding or clamping.
		this.weightsLsq = weightsLsq;
		numFeatures = predictors.size();
	}
	
	@Override
	public LeastSquaresFit copyConstructor(SNGPNode[] newNodes) {
		ArrayList<SNGPNode> newPredictors = new ArrayList<SNGPNode>();
		for (int i = 0; i < predictors.size(); i++) {
			newPredictors.add(newNodes[predictors.get(i).getIdx()]);
		}
		// Weights are copied, so the two fits never share the array.
		LeastSquaresFit newLsqFit = new LeastSquaresFit(newPredictors, Arrays.copyOf(weightsLsq, weightsLsq.length));
		return newLsqFit;
	}
	
	@Override
	public double[] getWeights() {
		// Returns a new array without the trailing intercept.
		return Arrays.copyOf(weightsLsq, weightsLsq.length-1);
	}
	
	@Override
	public double getIntercept() {
		return weightsLsq[weightsLsq.length-1];
	} 
	
	/**Returns a fit that utilizes regressors given in useIdx*/
	private double[] leastSquares(List<double[]> observations, List<Double> targets, List<Integer> useIdx) {
		double[][] observationsArray2D = new double[observations.size()][useIdx.size()+1];
		double[][] targetsArray2D = new double[targets.size()][1];
		
		for (int i = 0; i < observationsArray2D.length; i++) {
			for (int j = 0; j < useIdx.size(); j++) {
				observationsArray2D[i][j] = observations.get(i)[useIdx.get(j)];
			}
			// A constant column of ones, so the solution's last entry is the intercept.
			observationsArray2D[i][useIdx.size()] = 1;
		}
		
		for (int i = 0; i < targetsArray2D.length; i++) {
			targetsArray2D[i][0] = targets.get(i);
		}
		
		Matrix observationsMatrix = new Matrix(observationsArray2D, observationsArray2D.length, observationsArray2D[0].length);
		Matrix targetsMatrix = new Matrix(targetsArray2D, targetsArray2D.length, targetsArray2D[0].length);
		
		try {
			// Jama solves square systems by LU and others by least-squares QR; singular or
			// rank-deficient input throws. The failure is passed on to the caller, as in
			// LeastSquaresFitWithoutOffset.
			Matrix lsqSolution = observationsMatrix.solve(targetsMatrix);
			weightsLsq = lsqSolution.transpose().getArray()[0];
		} catch (RuntimeException e) {
			System.err.println("Error: Least Squares fit couldn't be found");
			throw e;
		}
		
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
			// Exact comparison: -0.0 counts as zero and NaN as non-zero.
			if (array[i] != 0) {
				nonzeroIdx.add(i);
			}
		}
		return nonzeroIdx;
	}
	
}
