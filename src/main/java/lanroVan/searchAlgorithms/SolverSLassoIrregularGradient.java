/*
 * Evolves a population whose trees act together as regressors in a regression fit, and reports the
 * fitted model's errors on train and test data. `evolvePopulation` keeps a mutated copy when its
 * regression fitness is not worse. It also shifts the best tree left or right on strict
 * improvement, following `moveType`. The `Regression` from the latest fit is kept in `reg` for
 * model size and complexity. Several methods switch the shared current data between train and test
 * through `sri`, so the data set in use depends on which method ran last.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;

import regression.Regression;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.populations.Population;

public class SolverSLassoIrregularGradient extends Solver {

	/* control parameters */
	public static int nbPredictors;
	public static int nbRegressors ;

	Regression reg = null;
	int changeUselessStep;
	SymbolicRegressionInstance sri;

	public SolverSLassoIrregularGradient(int seqLength, Main.Move m, Main.Selection selection) {
		setControlParameters();
		
		this.sri = SymbolicRegressionInstance.getInstance();
		
		this.seqLength = seqLength;
		this.moveType = m;
		this.selectionType = selection;
	}

	/**
	 * `setControlParameters` runs first so `maxIter` replaces the 30000 default. A null `x` keeps
	 * the default instance's data, and `y` is ignored.
	 */
	public SolverSLassoIrregularGradient(int seqLength, Main.Move m, Main.Selection selection, int maxIter, double[][] x, double[] y) {
		setControlParameters();
		
		this.maxGenerations = maxIter;
		
		if (x == null)
			this.sri = SymbolicRegressionInstance.getInstance();
		else 
			this.sri = SymbolicRegressionInstance.getInstance(x, y);
		
		this.seqLength = seqLength;
		this.moveType = m;
		this.selectionType = selection;
	}
	
	
	@Override
	public void printSolverStatus(String s) {
		System.out.println("\n" + s + ": " + "SLassoIrregularGradient: " + Main.datasetTrain.getName());
		System.out.println("===================================================");
	}

	@Override
	public String printSRModelImplicit() {
		return currentPop.regression.printModelImplicit();
	}

	@Override
	public String getSolverName() {
		return "_SLassoIrregularGradient_" + this.seqLength + "_" + this.selectionType + "_" + this.moveType;
	}

	@Override
	public void solve() {
		currentPop = null;
		try {
			currentPop = (Population)c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		this.chooseTrainingDataSubset(1.0);
		currentPop.randomInitialization(Population.populationSize);
		currentPop = this.evolvePopulation(currentPop);
		
	}

	/* Overload of solve which enables to use the initial popultion from file */
	@Override
	public void solve(boolean fromFile, String fileName) {
		currentPop = null;
		try {
			currentPop = (Population)c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		if (fromFile == false)
			currentPop.randomInitialization(Population.populationSize);
		else {
			currentPop.readFromFile(fileName);
			// Loaded nodes are marked for re-evaluation so the next regression fit recomputes
			// them.
			currentPop.setAllToReevaluate();
		}
		
		currentPop = this.evolvePopulation(currentPop);
	}

	@Override
	public void setControlParameters() {
		
		this.maxGenerations = 30000;

		// With the 30000-generation default, `i % 5000000 == 0` holds only at `i == 0`, so useless
		// function nodes are changed only in the first generation.
		this.changeUselessStep = 5000000;
		this.nbPredictors = 50;
		this.nbRegressors =  10;
	}
	
	@Override
	public void readAllFromFile(String fileName) {
		this.currentPop.readFromFile(fileName);
	}
	
	@Override
	public void saveAllToFile(String fileName) {
		this.currentPop.writeToFile(fileName);
	}
	
	@Override
	public String saveModelToFile(String fileName) {
		String ret = null;
		try {
			FileWriter vystup = new FileWriter(Main.resultsDir + fileName, false);
			BufferedWriter bw = new BufferedWriter(vystup);
			
			ret = this.printSRModelImplicit();
			bw.write(ret);
			
			bw.close();
			vystup.close();			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * `reg` always holds the regression of the population evaluated most recently, which may be a
	 * rejected candidate until the re-evaluation after the loop.
	 */
	Population evolvePopulation(Population initialPopulation) {
		
		this.currentPop = initialPopulation;
		try {
			reg = this.currentPop.evaluatePopulationWithRegression(nbRegressors,nbPredictors);
		} catch (Exception e) {
			e.printStackTrace();
		}
		currentPop.updateBestPredecessors();
		
		int i = 0;
		double bestSoFar = this.currentPop.linearRegressionFitness;
		System.out.println("0.\tInitial fitness: " + bestSoFar);
		while ( i < this.maxGenerations) {
			
			Population tempPop = this.currentPop.getCopy(true);
			tempPop.applyMutationsToPopulation(selectionType,seqLength);
			if (i%this.changeUselessStep==0) tempPop.changeUselessFunctionNodes();
			try {
				reg = tempPop.evaluatePopulationWithRegression(nbRegressors,nbPredictors);
			} catch (Exception e) {
				e.printStackTrace();
			}
			i++;
			
			// The candidate is accepted when its regression fitness is lower or equal. The second
			// clause adds no case beyond the first.
			if (this.currentPop.linearRegressionFitness >= tempPop.linearRegressionFitness || this.currentPop.linearRegressionFitness > tempPop.linearRegressionFitness) {
				// The best tree is moved only on strict improvement, so equal-fitness acceptances
				// leave tree positions unchanged.
				if (currentPop.linearRegressionFitness > tempPop.linearRegressionFitness) {
					if (moveType == Main.Move.MoveLeft) tempPop.moveBestTreeToLeft(tempPop.absoluteBestIndex);
					
					else if (moveType == Main.Move.MoveRight) tempPop.moveBestTreeToRight(tempPop.absoluteBestIndex);
				}
	
				tempPop.updateBestPredecessors();
				this.currentPop = tempPop;
			}
				
			// The overall best uses strict improvement and records hits, infix text and tree size
			// taken from the candidate.
			if (absoluteBestFitness > tempPop.linearRegressionFitness ) {
				absoluteBestFitness = tempPop.linearRegressionFitness;
				absoluteBestHits = tempPop.hits;
				absoluteBestInfix = tempPop.nodes[tempPop.absoluteBestIndex].toInfixNotation();
				absoluteBestSize = tempPop.nodes[tempPop.absoluteBestIndex].getTreeSize();
			}
			
			// Both conditions reduce to a strictly lower fitness, so progress is printed only when
			// the candidate beats every earlier candidate.
			if (bestSoFar >= tempPop.linearRegressionFitness && bestSoFar > tempPop.linearRegressionFitness) {
				bestSoFar = tempPop.linearRegressionFitness;

				System.out.println(i + ".\tbest fitness: " + tempPop.linearRegressionFitness + " / " + tempPop.hits);
			}
			
		}
		try {
			// Refits the accepted population so that `reg` and `currentPop.regression` describe
			// the result rather than the last candidate.
			reg = this.currentPop.evaluatePopulationWithRegression(nbRegressors,nbPredictors);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.sri.setCurrentData(this.sri.getTrainDataX(), this.sri.getTrainDataY());
		this.currentPop.mae = this.currentPop.getPopulationMAE(this.currentPop.regression);
		System.out.println("Lasso TRAIN set Mean ABSOLUTE Error: " + this.currentPop.mae);
		this.currentPop.mse = this.currentPop.getPopulationMSE(this.currentPop.regression);
		System.out.println("Lasso TRAIN set Mean SQUARED Error: " + this.currentPop.mse);
		
		if (this.sri.getTestDataY().length > 0) {
			// The test errors reuse the regression fitted on train data. `sri` is left holding
			// test data when this branch runs.
			this.sri.setCurrentData(this.sri.getTestDataX(), this.sri.getTestDataY());
			this.currentPop.mae = this.currentPop.getPopulationMAE(this.currentPop.regression);
			System.out.println("Lasso TEST set Mean ABSOLUTE Error: " + this.currentPop.mae);
			this.currentPop.mse = this.currentPop.getPopulationMSE(this.currentPop.regression);
			System.out.println("Lasso TEST set Mean SQUARED Error: " + this.currentPop.mse);
		}
		
		
		return currentPop;
	}
	
	@Override
	public void saveResults(String outputFile, double[][] xTrainSamples, double[] yTrainSamples, double[][] xTestSamples, double[] yTestSamples) {			
		try {
			/* TRAIN set */
			sri.setCurrentData(xTrainSamples, yTrainSamples);
			// Executes the trees on the given training samples and refits the regression on them
			// before any errors are computed.
			currentPop.executeWholePopulation();
			currentPop.evaluatePopulationWithRegression(nbRegressors,nbPredictors);
			
			
			FileWriter vystup = new FileWriter(outputFile + "_train.txt", false);
			BufferedWriter bw = new BufferedWriter(vystup);
			
			currentPop.mae = currentPop.getPopulationMAE(currentPop.regression);
			currentPop.mse = currentPop.getPopulationMSE(currentPop.regression);
			double[] residua = currentPop.getPopulationResidua(currentPop.regression);

			for (int i = 0; i < yTrainSamples.length; i++) { 
				// `yTrainSamples[i] + residua[i]` is added as numbers before the string is
				// appended, so each line holds their sum.
				bw.write(yTrainSamples[i]  + residua[i] +  "");
				bw.write("\n");
			}
			
			bw.close();
			vystup.close();	
			// Without test samples, only the `_train.txt` file is written.
			if (yTestSamples.length == 0) return;
			
			/* TEST set */
			vystup = new FileWriter(outputFile  + "_test.txt", false);
			bw = new BufferedWriter(vystup);
			// No refit happens here, so the test values come from the regression fitted on the
			// training samples above.
			sri.setCurrentData(xTestSamples, yTestSamples);
			currentPop.mae = currentPop.getPopulationMAE(currentPop.regression);
			currentPop.mse = currentPop.getPopulationMSE(currentPop.regression);
			residua = currentPop.getPopulationResidua(currentPop.regression);
			for (int i = 0; i < yTestSamples.length; i++) {
				bw.write(yTestSamples[i] + residua[i] + " ");
				bw.write("\n");
			}
			
			bw.close();
			vystup.close();				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getFinalModelPerformance() {
		try {
			this.sri.setCurrentData(this.sri.getTrainDataX(), this.sri.getTrainDataY());
		
			this.currentPop.setAllToReevaluate();
			// The returned `Regression` is not stored in `reg`, so the model size and complexity
			// below come from the `reg` kept by the most recent `evolvePopulation`.
			this.currentPop.evaluatePopulationWithRegression(nbRegressors,nbPredictors);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.currentPop.mae = this.currentPop.getPopulationMAE(this.currentPop.regression);
		this.currentPop.mse = this.currentPop.getPopulationMSE(this.currentPop.regression);
		
		String performanceTrain = this.currentPop.hits + "\t" + this.currentPop.mae + "\t" + this.currentPop.mse + "\t";
		
		// Test MAE and MSE use the regression fitted on train, when there is a test set. Hits is
		// not recomputed, so the test string repeats the train value.
		String performanceTest = "";
		if (this.sri.getTestDataY().length > 0) {
			this.sri.setCurrentData(this.sri.getTestDataX(), this.sri.getTestDataY());

			this.currentPop.mae = this.currentPop.getPopulationMAE(this.currentPop.regression);
			this.currentPop.mse = this.currentPop.getPopulationMSE(this.currentPop.regression);
			performanceTest = this.currentPop.hits + "\t" + this.currentPop.mae + "\t" + this.currentPop.mse + "\t";
		}
	
		// The result is the train fields, then the test fields if there is test data, then model
		// size and equivalent tree complexity, all tab-separated.
		performanceTest += reg.getModelSize() + "\t" + reg.getModelEquivalentTreeComplexity();
	
		return performanceTrain + performanceTest;

	}

}
