/*
 * Stores the solutions along a lasso regularization path: for each lambda step an intercept, a row
 * of sparse weights, the lambda, R² and counts, with the column positions in indices shared by all
 * steps. getWeights expands a step's sparse row into a dense array of numFeatures entries.
 * getIntercept, getR2 and toString read the last step, numberOfLambdas-1, so that field must be
 * set before they are called. copyConstructor duplicates the fit and rebinds its predictors to a
 * new node array.
 */
package regression;

import java.util.ArrayList;

import lanroVan.nodes.SNGPNode;

public class LassoFitD extends Regression {
	
    public int numberOfLambdas;
	public double[] intercepts;
	public double[][] compressedWeights;	 //Array of non-zero weights, model is sparse
	public double[] noncompressedWeights;  //Array of weights as used in algorithm
	/**
	 * Shared by every step: slot i of each compressedWeights row belongs to feature indices[i].
	 */
	public int[] indices;		//Indices of nodes that contribute to the weights
	public int[] numberOfWeights;            //Number of non-intercept weights in each regression step
	public int[] nonZeroWeights;             //Number of non-zero weights in each step
	public double[] lambdas;
	public double[] rsquared;
	public int numberOfPasses;   // Number of iterations performed by the regression

	/**
	 * numberOfLambdas is not assigned here; only the arrays are sized, so callers set it before
	 * reading any results.
	 */
	public LassoFitD(int numberOfLambdas, int maxAllowedFeaturesAlongPath, int numFeatures) {
		this.intercepts = new double[numberOfLambdas];
		this.compressedWeights = MathUtilD.allocateDoubleMatrix(numberOfLambdas, maxAllowedFeaturesAlongPath);
		this.noncompressedWeights = new double[numFeatures];
		this.indices = new int[maxAllowedFeaturesAlongPath];
		this.numberOfWeights = new int[numberOfLambdas];
		this.lambdas = new double[numberOfLambdas];
		this.rsquared = new double[numberOfLambdas];
		this.nonZeroWeights = new int[numberOfLambdas];
		this.numFeatures = numFeatures;
	}
	
	@Override
	public LassoFitD copyConstructor(SNGPNode[] newNodes) {
		LassoFitD newLassoFit = new LassoFitD(intercepts.length, indices.length, numFeatures);
		for (int i = 0; i < intercepts.length; i++) {
			newLassoFit.intercepts[i] = intercepts[i];
		}
		for (int i = 0; i < compressedWeights.length; i++) {
			newLassoFit.compressedWeights[i] = compressedWeights[i];
		}
		for (int i = 0; i < noncompressedWeights.length; i++) {
			newLassoFit.noncompressedWeights[i] = noncompressedWeights[i];
		}
		for (int i = 0; i < indices.length; i++) {
			newLassoFit.indices[i] = indices[i];
		}
		for (int i = 0; i < numberOfWeights.length; i++) {
			newLassoFit.numberOfWeights[i] = numberOfWeights[i];
		}
		for (int i = 0; i < lambdas.length; i++) {
			newLassoFit.lambdas[i] = lambdas[i];
		}
		for (int i = 0; i < rsquared.length; i++) {
			newLassoFit.rsquared[i] = rsquared[i];
		}
		for (int i = 0; i < nonZeroWeights.length; i++) {
			newLassoFit.nonZeroWeights[i] = nonZeroWeights[i];
		}
		newLassoFit.numberOfPasses = numberOfPasses;
		newLassoFit.numberOfLambdas = numberOfLambdas;
		newLassoFit.numFeatures = numFeatures;
		newLassoFit.predictors = new ArrayList<SNGPNode>();
		for (int i = 0; i < predictors.size(); i++) {
			// Predictors are looked up by getIdx, so newNodes must be indexed by each node's idx.
			newLassoFit.predictors.add(newNodes[predictors.get(i).getIdx()]);
		}
		return newLassoFit;
	}
	
	/** Returns weights for a solution with given index.
	 */
	public double[] getWeights(int lambdaIdx) {
		double[] weights = new double[numFeatures];
		// With indices {4,1}, numberOfWeights[k]=2 and row k {0.5,-2}, this sets weights[4]=0.5
		// and weights[1]=-2, and every other entry stays 0.
		for (int i = 0; i < numberOfWeights[lambdaIdx]; i++) {
			weights[indices[i]] = compressedWeights[lambdaIdx][i];
		}
		return weights;
	}
	
	/** Returns weights of the last solution along the path.
	 */
	@Override
	public double[] getWeights() {
		double[] weights = new double[numFeatures];
		for (int i = 0; i < numberOfWeights[numberOfLambdas-1]; i++) {
			weights[indices[i]] = compressedWeights[numberOfLambdas-1][i];
		}
		return weights;
	}

	@Override
	public double getIntercept() {
		return intercepts[numberOfLambdas-1];
	}
	
	public double getR2() {
		return rsquared[numberOfLambdas-1];
	}
	
	public boolean checkPredictors() {
		for (int i = 0; i < predictors.size(); i++) {
			// Stops at the first predictor whose correctValue is false; an empty list yields true.
			if (!predictors.get(i).correctValue) return false;
		}
		return true;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
	    int numberOfSolutions = numberOfLambdas;
	    sb.append("Compression R2 values:\n");
	    for (int i = 0; i < numberOfSolutions; i++) {
	    	// One row per step: the 1-based step number, the non-zero count, R² and lambda,
	    	// separated by tabs.
	    	sb.append((i+1) + "\t" + nonZeroWeights[i] + "\t" + MathUtilD.getFormattedDouble(rsquared[i], 4) + "\t" + MathUtilD.getFormattedDouble(lambdas[i], 5) + "\n");
	    }
	    double[] w = getWeights(numberOfLambdas-1);
	    sb.append("\nWeights: ");
	    for (int i = 0; i < numFeatures; i++) {
	    	sb.append(w[i] + " ");
	    }
	    sb.append("\nIntercept: " + intercepts[numberOfLambdas-1]);
	    sb.append("\n");
	    // trim drops the final newline.
	    return sb.toString().trim();
      }

}
