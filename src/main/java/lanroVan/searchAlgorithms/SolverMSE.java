/*
 * Runs a single-population symbolic regression search that keeps a mutated copy of the population
 * only when its best MSE-based fitness is lower. A constructor binds the shared
 * SymbolicRegressionInstance and the mutation settings. solve builds a population of the class
 * held in c, fills it randomly or from a file, and passes it to evolvePopulation. saveResults and
 * getFinalModelPerformance read currentPop and switch the instance's current data, so solve must
 * run first, and each leaves its last data set as current.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.populations.Population;

public class SolverMSE  extends Solver {

	
	SymbolicRegressionInstance sri;
	

	/**
	 * Calls setControlParameters first, so maxGenerations starts at 10000 until a caller changes
	 * it after construction.
	 */
	public SolverMSE(int seqLength, Main.Move m, Main.Selection selection) {
		setControlParameters();
		sri = SymbolicRegressionInstance.getInstance(); 
	
		this.seqLength = seqLength;
		moveType = m;
		selectionType = selection;
		
	}
	
	public SolverMSE(int seqLength, Main.Move m, Main.Selection selection, double[][] x, double[] y) {
		setControlParameters();
		// A null x keeps the already loaded instance and ignores y; otherwise the instance is
		// obtained for the given samples.
		if (x == null) {
			sri = SymbolicRegressionInstance.getInstance(); 
		} else {
			sri = SymbolicRegressionInstance.getInstance(x, y); 
		}
	
		this.seqLength = seqLength;
		moveType = m;
		selectionType = selection;
		
	}
	

	@Override
	public void printSolverStatus(String s) {
		System.out.println("\n" + s + ": Simple solver (minimizes MSE): " + Main.datasetTrain.getName());
		System.out.println("===================================================");
	}

	/**
	 * This method return solver name (including all the parameters of the solver)
	 * to use as base name in file storing results.
	 */
	@Override
	public String getSolverName() {
		return "_SolverMSE_" + seqLength + "_" + selectionType + "_" + moveType;	
	}


	@Override
	public void solve() {
		currentPop = null;

		// If reflective creation fails, only the trace is printed and currentPop stays null, so
		// the initialization on the next line throws NullPointerException.
		try {
			currentPop = (Population)  c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		currentPop.randomInitialization(Population.populationSize);
		currentPop = evolvePopulation(currentPop); 	
	}

	@Override
	public void solve(boolean fromFile, String fileName) {
		currentPop = null;

		try {
			currentPop = (Population)  c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		
		// The same fileName is both the source of a saved population and the file the evolved
		// population overwrites afterwards.
		if (!fromFile) {
			currentPop.randomInitialization(Population.populationSize);
		} else {
			currentPop.readFromFile(fileName);
		}

		currentPop = evolvePopulation(currentPop);
		currentPop.writeToFile(fileName);
	}
	
	@Override
	public void setControlParameters() {
		maxGenerations = 10000;
	}
	
		
	/////////////////////
	// Action methods
	/////////////////////
	
	@Override
	public void readAllFromFile(String fileName) {
		currentPop.readFromFile(fileName);
	}

	@Override
	public void saveAllToFile(String fileName) {
		currentPop.writeToFile(fileName);
		
	}
		
	@Override
	public String saveModelToFile(String fileName) {
		return saveBestNodeModelToFile(fileName);
	}

	
	/////////////////
	//   Model  
	/////////////////

	// returns SR model in Matlab form as a infix of a best expression 
	@Override
	public String printSRModelMatlab(String name) {
		return  currentPop.nodes[currentPop.absoluteBestIndex].getInfixMatlab();	
	}
	
	
	/////////////////
	// Core methods 
	/////////////////
	 
	Population evolvePopulation(Population initialPopulation) {
		// Hill climbing on whole populations: each generation mutates a copy, and the copy
		// replaces currentPop only when its best fitness is strictly lower, so the printed best
		// never rises.
		currentPop = initialPopulation;
		currentPop.evaluatePopulationMSE(true);
		currentPop.updateBestPredecessors();
		
	
		System.out.println("0.\tInitial fitness: " + currentPop.getBestFitness() + " / " + this.currentPop.nodes[ this.currentPop.absoluteBestIndex].hits);
		for (int generation = 0; generation < maxGenerations; ++generation) { 
			Population tempPop = currentPop.getCopy(true);
			tempPop.applyMutationsToPopulation(selectionType, seqLength);
			// Candidates are scored with evaluatePopulationMSE(false). An accepted population is
			// rescored with true below, and a difference between the two scores is only printed,
			// not acted on.
			tempPop.evaluatePopulationMSE(false);
			
			if(currentPop.getBestFitness() > tempPop.getBestFitness()) {
				 currentPop.getBestFitness();
				 tempPop.updateBestPredecessors();
				 currentPop = tempPop;
				 System.out.println((generation + 1) + ".\tbest fitness: " + currentPop.getBestFitness() + " / " + currentPop.hits);
				 
				 double temp = currentPop.getBestFitness();
				 currentPop.evaluatePopulationMSE(true);
				 if (temp != currentPop.getBestFitness()) {
					 System.out.println("   Error: " + temp + " / " + currentPop.getBestFitness());
				 }
			
			}
			
			// Prints seconds elapsed since Main.startTime every 500 generations; e.g. generation
			// index 499 reports 500.
			if ((generation + 1) % 500  == 0) {
				long endTime = new Date().getTime();
				System.out.println((generation + 1) + ".\t" + ( (endTime - Main.startTime) / 1000.0) + "[s]"); 
			}
		}
		
		currentPop.evaluatePopulationMSE(true);
		SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
		System.out.println("Best node expression (" + bestNode.getTreeSize() + " nodes)" + bestNode.getInfixMatlab());
		

		System.out.println("Best node hits: " + bestNode.hits);
		
		return currentPop;
	}
	
	
	@Override
	public String printSRModelImplicit() {
		
		return  currentPop.nodes[currentPop.absoluteBestIndex].getInfix();	

		
	}

	@Override
	public void saveResults(String outputFile, double[][] xTrainSamples, double[] yTrainSamples, double[][] xTestSamples,
			double[] yTestSamples) {
		try {
			FileWriter fileWriter = new FileWriter(outputFile + "_train.txt", false);
			BufferedWriter bw = new BufferedWriter(fileWriter);

			// Makes training data current; it stays current after the method unless test data
			// replace it below.
			sri.setCurrentData(xTrainSamples,  yTrainSamples);
			
			currentPop.evaluatePopulationMSE(true);
			SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
			
		
			currentPop.mse = currentPop.getPopulationMSE();
			// Writes one prediction per training sample from the best node's outputs, then a blank
			// line.
			for (int i=0; i < yTrainSamples.length; i++){
				bw.write(bestNode.outputOnCurrentStates[i] + "");
				bw.write("\n");
			}
			bw.write("\n");

			bw.close();
			fileWriter.close();

			// With no test samples only the _train file is written.
			if (yTestSamples.length == 0) {
				return;
			}


			fileWriter = new FileWriter(outputFile + "_test.txt", false);
			bw = new BufferedWriter(fileWriter);

			sri.setCurrentData(xTestSamples,  yTestSamples);
			currentPop.mse = currentPop.getPopulationMSE();

			// xTestSamples is indexed by variable, then sample. So each row lists every input of
			// sample i, then its target, then the prediction of the node picked on training data.
			for (int i=0; i < yTestSamples.length; i++) {
				for (int j=0; j < xTestSamples.length; j++) {
					bw.write(xTestSamples[j][i] + " ");
				}
				bw.write(yTestSamples[i] + " ");
				bw.write(bestNode.outputOnCurrentStates[i] + "");
				bw.write("\n");
			}


			bw.close();
			fileWriter.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Evaluates currently best model on both training and validation set - hits, mse, mae 
	 */
	@Override
	public String getFinalModelPerformance() {

		// Restores training data as current, since saveResults may have left test data in place.
		sri.setCurrentData(sri.getTrainDataX(),  sri.getTrainDataY());
		currentPop.evaluatePopulationMSE(true);
		SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];

		// Training part is hits, MAE and MSE, each followed by a tab. The test part adds depth,
		// size and equivalent complexity.
		String trainingPerformance = bestNode.hits + "\t" + bestNode.calculateMAE() + "\t" + bestNode.calculateMSE() + "\t";

		String testingPerformance = "";
		if (sri.getTestDataY().length > 0) {
			// bestNode still refers to the node picked on training data, so the test figures
			// describe that same model.
			sri.setCurrentData(sri.getTestDataX(),  sri.getTestDataY());
			currentPop.evaluatePopulationMSE(true);
			testingPerformance = bestNode.hits + "\t" + bestNode.calculateMAE() + "\t" + bestNode.calculateMSE() + "\t" + 
					bestNode.calculateTreeDepth() + "\t" + bestNode.getTreeSize() + "\t" +  bestNode.getEquivalentTreeComplexity();  
		}

		return trainingPerformance + testingPerformance;
	}

}
