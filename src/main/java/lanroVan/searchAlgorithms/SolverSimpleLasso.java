/*
 * Evolves a population whose fitness, linearRegressionFitness, comes from a regression fitted over
 * its nodes by evaluatePopulationWithRegression. solve builds a population by reflection, then
 * evolvePopulation accepts mutated copies whose fitness is lower or equal. It stops at the
 * generation limit or when the global node-evaluation counter reaches its maximum. localTuning
 * then tries small mutations of identity nodes and rotated-variable nodes, keeping those that do
 * not worsen the fitness. The reporting methods read currentPop.regression to print MATLAB or text
 * models and to write train and test result files. All control values come from Main.parameters.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.nodes.SNGPNodeRotatedVar;
import lanroVan.populations.PartitionedPopulation;
import lanroVan.populations.Population;

/**
 * Class corresponding to the LASSO version of the SNGP algorithm
 *
 */
public class SolverSimpleLasso extends Solver {

	/**
	 * These three fields are static but set through this in setControlParameters, so the values of
	 * the most recently configured solver apply to every instance.
	 */
	static double trainingSubsetPortion;
	int changeUselessStep;
        
	public static int nbPredictors;
	public static int nbRegressors;
        
        SymbolicRegressionInstance sri;

	/**
	 * Leaves sri and the control parameters unset, since setControlParameters is not called here.
	 */
	public SolverSimpleLasso() {
	}

	public SolverSimpleLasso(int seqLength, Main.Move m, Main.Selection selection) {

		this.sri = SymbolicRegressionInstance.getInstance();
		setControlParameters();

		this.seqLength = seqLength;
		this.moveType = m;
		this.selectionType = selection;
	}

	/**
	 * maxIter is assigned after setControlParameters, so it replaces the generation limit read
	 * from the parameters.
	 */
	public SolverSimpleLasso(int seqLength, Main.Move m, Main.Selection selection, int maxIter, double[][] x, double[] y) {

		if (x == null) {
			this.sri = SymbolicRegressionInstance.getInstance();
		} else {
			this.sri = SymbolicRegressionInstance.getInstance(x, y);
		}
		setControlParameters();

		this.maxGenerations = maxIter;
		this.seqLength = seqLength;
		this.moveType = m;
		this.selectionType = selection;
	}

	@Override
	public void printSolverStatus(String s) {
		System.out.println("\n" + s + ": Simple Lasso: " + Main.datasetTrain.getName());
		System.out.println("===================================================");
	}

	/**
	 * prints regression model (linear combinations) for a textual representation
	 * for Implicit Regression
	 */
	@Override
	public String printSRModelImplicit() {
		return currentPop.regression.printModelImplicit();
	}

	/**
	 * prints regression model (linear combinations) for MatLab for ImplicitRegression
	 */
	@Override
	public String printSRModelMatlabImplicit(String name) {
		// Labels the error as "MSE" and embeds the current linearRegressionFitness.
		return currentPop.regression.printModelMatlabFormImplicit(name, "MSE", getSolverFitness());
	}

	/**
	 * prints regression model (linear combinations) for MatLab
	 */
	@Override
	public String printSRModelMatlab(String name) {
		return currentPop.regression.printModelMatlabForm(name, "MSE", getSolverFitness());
	}

	/**
	 * prints regression model (linear combinations) for MatLab
	 */
	@Override
	public String printSRModelMatlab() {
		return currentPop.regression.printModelMatlabForm("MSE", getSolverFitness());
	}

	/**
	 * prints all predictors for MatLab
	 */
	@Override
	public String printAllPredictorsMatlab() {
		return currentPop.regression.printPredictorsMatlabForm();
	}

	@Override
	public String getSolverName() {
		return "_SimpleLasso_" + this.seqLength + "_" + this.selectionType + "_" + this.moveType;
	}

	@Override
	public double getSolverFitness() {
		// Same value that evolvePopulation and localTuning minimise.
		return currentPop.linearRegressionFitness;
	}

	@Override
	/**
	 * Solves for a single dataset
	 */
	public void solve() {
		// create new empty population
		currentPop = null;
		try {
			currentPop = (Population) c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		// Called with 1.0 here, not with the trainingSubsetPortion field.
		this.chooseTrainingDataSubset(1.0);
		// create new sequence of trees
		currentPop.randomInitialization(Population.populationSize);
		// efficient evolution
		currentPop = evolvePopulation(currentPop, false);
	}

	@Override
	/**
	 * Solves for passed population
	 */
	public void solve(Population initialPopulation) {
		// The passed population is used as it is; only this first evaluation uses the model
		// variant, and later generations use plain regression evaluation.
		currentPop = initialPopulation;
		currentPop = evolvePopulation(currentPop, true);
	}

	@Override
	public void solve(boolean fromFile, String fileName) {
		currentPop = null;
		try {
			currentPop = (Population) c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		this.chooseTrainingDataSubset(1.0);
		if (!fromFile) {
			currentPop.randomInitialization(Population.populationSize);
		} else {
			currentPop.readFromFile(fileName);
			// Flags every node so the loaded population is evaluated afresh rather than relying on
			// stored values.
			currentPop.setAllToReevaluate();
		}
		// efficient evolution
		currentPop = evolvePopulation(currentPop, false);
	}

	@Override
	public void setControlParameters() {
		this.maxGenerations = Main.parameters.getMaxGenerations();
		this.nbRegressors = Main.parameters.getNbRegressors();
		this.nbPredictors = Main.parameters.getNbPredictors();
		this.trainingSubsetPortion = Main.parameters.getTrainingSubsetPortion();
		this.changeUselessStep = 5000000;
	}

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
		String model = null;
		try {
			// For fileName "model" this writes resultsDir/model.m starting with "function [V, phi,
			// th] = model(x)" followed by the MATLAB model. The model text is returned, or null if
			// opening the file throws.
			FileWriter vystup = new FileWriter(Main.resultsDir + fileName + ".m", false);
			BufferedWriter bw = new BufferedWriter(vystup);

			String header = "function [V, phi, th] = " + fileName + "(x)\n\n";
			model = printSRModelMatlab(fileName);

			bw.write(header + model);

			bw.close();
			vystup.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	public String saveThisModelToFile(String fileName, String modelBody) {
		String model = null;
		try {
			FileWriter vystup = new FileWriter(Main.resultsDir + fileName + ".m", false);
			BufferedWriter bw = new BufferedWriter(vystup);

			// Single-output header; the caller supplies the whole function body in modelBody.
			String header = "function V = " + fileName + "(x)\n\n";
			bw.write(header + modelBody);

			bw.close();
			vystup.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * Re-evaluates the whole population and recomputes the solver performance
	 */
	@Override
	public void recalculateSolverPerformance()  {
		try {
			// Flag all nodes, evaluate, clear the flags, then refresh the best predecessors; the
			// same order is used in recalculateSolverPerformanceWithModel.
			this.currentPop.setAllToReevaluate();
			this.currentPop.evaluatePopulationWithRegression(nbRegressors, nbPredictors);
			this.currentPop.resetAllToReevaluate();
			this.currentPop.updateBestPredecessors();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void recalculateSolverPerformanceWithModel(){
		try {
			this.currentPop.setAllToReevaluate();
			this.currentPop.evaluatePopulationWithRegressionWithModel(nbRegressors, nbPredictors); //recalc subpop with model
			this.currentPop.resetAllToReevaluate();
			this.currentPop.updateBestPredecessors();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches node selection mechanism to ConstantNode for the last generations
	 */
	Main.Selection determineNodeSelectionType(int generation) {
		// For example, with 1000 generations and a period of 100, generations 900 to 999 use
		// ConstantNode selection and earlier ones use the configured selection.
		if (generation >= maxGenerations - Main.parameters.getConstantNodeSelectionPeriod()) {
			return Main.Selection.ConstantNode;
		}
		return selectionType;
	}

	/**
	 * Efficient evolutionary algorithm
	 * 
	 * @param initialPopulation
	 * @return evolved population
	 */
	Population evolvePopulation(Population initialPopulation, boolean withModel) {

		int k = 0;
		// overwrite current population
		currentPop = initialPopulation;
		try {
			if(withModel) {
				currentPop.evaluatePopulationWithRegressionWithModel(nbRegressors, nbPredictors);
			} else {
				currentPop.evaluatePopulationWithRegression(nbRegressors, nbPredictors);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		currentPop.updateBestPredecessors();

		int generation = 0;
		
		System.out.println("0.\tInitial fitness: " + currentPop.linearRegressionFitness);

		// Either limit ends the run, so a high node-evaluation count can stop evolution before
		// maxGenerations.
		while (generation < maxGenerations && Main.nec.getCounter() < Main.parameters.getMaxNodeEvaluations()) {

			// get new individual
			Population tempPop = currentPop.getCopy(true);

			// apply mutations to the copy
			Main.Selection actualNodeSelectionType = determineNodeSelectionType(generation);
			// generation is read before it is incremented, so the first mutation step sees 0.
			tempPop.applyMutationsToPopulation(actualNodeSelectionType, seqLength);

			// evaluation and regression rebuild of the new tree
			try {
				tempPop.evaluatePopulationWithRegression(nbRegressors, nbPredictors);
			} catch (Exception e) {
				e.printStackTrace();
			}

			generation++;

			// if currentPop fitness >= tempPop fitness
			if (currentPop.linearRegressionFitness >= tempPop.linearRegressionFitness) {
				if (currentPop.linearRegressionFitness > tempPop.linearRegressionFitness) {
					System.out.println(generation + ".\tbest fitness: " + tempPop.linearRegressionFitness + " / " + tempPop.hits);					
				}
				tempPop.updateBestPredecessors();
				currentPop = tempPop;
			}
		}
		
		// Final evaluation of the population
		try {
			currentPop.evaluatePopulationWithRegression(nbRegressors, nbPredictors);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The population passed out of evolution is replaced by the result of localTuning, whose
		// MSE is reported.
		currentPop = localTuning(currentPop);
		
		System.out.println("MSE on TRAIN set: " + currentPop.mse);

		return currentPop;
	}

	@Override
	public Population localTuning(Population pop) {
		int maxIterations = Main.parameters.getLsIterations();
		int iteration = 0;
		// The population returned by getCopy(true) is the one mutated and returned, including when
		// tuning is skipped.
		Population currPop = pop.getCopy(true);
		// Identity nodes are taken to occupy the last n slots of the node array. For example, 100
		// nodes and n = 5 give indices 95 to 99.
		int n = Main.parameters.getNbOfIdentityNodes();
		int nbIdentityMutations = 1;

		// Runs only when iterations are non-zero and identity nodes are enabled or there are
		// rotated variables beyond the plain ones.
		if (maxIterations != 0 && (Main.parameters.getUseIdentityNodes() || Population.transformedVarNum > SymbolicRegressionInstance.numOfVars)) {
			System.out.println("--- Local tuning: Identity nodes and RotatedVars");
			for (; iteration < maxIterations; iteration++) {
				Population tempPop = currPop.getCopy(true);

				// local mutations
				double r = rand.nextDouble();

				if (Main.parameters.getUseIdentityNodes()
						&& (Population.transformedVarNum <= SymbolicRegressionInstance.numOfVars || r < 0.5)) { // identity nodes mutation
					if (Main.parameters.getIdentityNodeType().equals("maxmin")) {
						for (int i = 0; i < nbIdentityMutations; ++i) {
							// Replaces one input of a random identity node with a newly chosen
							// successor.
							int nodeIdx = tempPop.nodes.length - n + rand.nextInt(n);
							int inputIdx = tempPop.nodes[nodeIdx].chooseSuccessorIndexAtRandom();
							SNGPNode newSucc = tempPop.chooseSuccessorOfNode(tempPop.nodes[nodeIdx], inputIdx, true);
							tempPop.succMutationReplace(nodeIdx, inputIdx, newSucc);
						}
					} else { // replace the identity node by a different identity node
						for (int i = 0; i < nbIdentityMutations; ++i) {
							int nodeIdx = tempPop.nodes.length - n + rand.nextInt(n);
							tempPop.applyReplaceMutationToIdentityNode(nodeIdx);
						}
					}
				} else if(r < 0.75) { // change 'c' coeffs
					for (int i = 0; i < 2; ++i) {
						// Rotated-variable nodes follow the constants, head functions and plain
						// variables. For example, 10 constants, 20 head functions, 3 variables and
						// transformedVarNum 5 give indices 33 or 34.
						int nodeIdx = Population.constantNum + PartitionedPopulation.headFunctionNum
								+ SymbolicRegressionInstance.numOfVars + rand.nextInt(Population.transformedVarNum - SymbolicRegressionInstance.numOfVars);
						// The input index chosen by the replace mutation gets its coefficient
						// reset to 1.0, which relies on the node at this index being an
						// SNGPNodeRotatedVar.
						int inputIdx = tempPop.applyReplaceMutationToNode(nodeIdx, false);
                        ((SNGPNodeRotatedVar)tempPop.nodes[nodeIdx]).c[inputIdx] = 1.0;
					}
                } else { // mutate constant value
					for (int i = 0; i < 2; ++i) {
						int nodeIdx = Population.constantNum + PartitionedPopulation.headFunctionNum
								+ SymbolicRegressionInstance.numOfVars + rand.nextInt(Population.transformedVarNum - SymbolicRegressionInstance.numOfVars);
						tempPop.nodes[nodeIdx].mutateConstant();
						// Marks the changed node so the next evaluation recomputes it.
						tempPop.nodes[nodeIdx].setReevaluate();
					}
				}

				try {
					tempPop.evaluatePopulationWithRegression(nbRegressors, nbPredictors);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// if currentPop fitness >= tempPop fitness
				if (currPop.linearRegressionFitness >= tempPop.linearRegressionFitness) {
					if (currPop.linearRegressionFitness > tempPop.linearRegressionFitness) {
						System.out.println("    iteration " + iteration + ".\t" + currPop.linearRegressionFitness + " -> " + tempPop.linearRegressionFitness);
					}
					currPop = tempPop;
					currPop.updateBestPredecessors();
                }
			}
			return currPop;
		} else {
			return currPop;
		}
	}

	@Override
	public void tryToFixIncorrectNodes() {
		// Mutates the incorrect nodes, then re-evaluates using the model variant.
		currentPop.mutateIncorrectNodes();

		try {
			currentPop.evaluatePopulationWithRegressionWithModel(nbRegressors, nbPredictors);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void saveResults(String outputFile, double[][] xTrainSamples, double[] yTrainSamples, double[][] xTestSamples,
			double[] yTestSamples) {
		try {
			//evaluate and save the train performance
			sri.setCurrentData(xTrainSamples, yTrainSamples);
			currentPop.executeWholePopulation();
			currentPop.evaluatePopulationWithRegression(nbRegressors, nbPredictors);
			FileWriter vystup = new FileWriter(outputFile + "_train.txt", false);
			BufferedWriter bw = new BufferedWriter(vystup);
			currentPop.mae = currentPop.getPopulationMAE(currentPop.regression);
			currentPop.mse = currentPop.getPopulationMSE(currentPop.regression);
			double[] residua = currentPop.getPopulationResidua(currentPop.regression);
			// Each training line holds the sample's variable values, its target, and the target
			// plus its residuum.
			for (int i = 0; i < yTrainSamples.length; i++) {
				for(int j = 0; j < xTrainSamples.length; j++) {
					bw.write(xTrainSamples[j][i] + " ");	
				}
                bw.write(yTrainSamples[i] + " ");
                bw.write((yTrainSamples[i] + residua[i]) + "");
				bw.write("\n");
			}
			bw.close();
			vystup.close();
			
			// When there are no test samples, the method returns here and the current data stays
			// set to the training samples.
			if (yTestSamples.length == 0) { //test is not available, return
				return;
			}
			//evaluate and save the test performance
			vystup = new FileWriter(outputFile + "_test.txt", false);
			bw = new BufferedWriter(vystup);
			// After the switch to test data, MAE, MSE and residua are taken from the
			// training-fitted regression, with no execute or evaluate call in between. Each test
			// line holds only the target plus its residuum.
			sri.setCurrentData(xTestSamples, yTestSamples);
			currentPop.mae = currentPop.getPopulationMAE(currentPop.regression);
			currentPop.mse = currentPop.getPopulationMSE(currentPop.regression);
			residua = currentPop.getPopulationResidua(currentPop.regression);
			for (int i = 0; i < yTestSamples.length; i++) {
                bw.write((yTestSamples[i] + residua[i]) + " ");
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
			// Evaluates on the training data, then on the test data if any exists. Each part is
			// "hits\tmse\t", so the result has two or four columns, and the current data is left
			// on the test set when one exists.
			sri.setCurrentData(SymbolicRegressionInstance.getTrainDataX(), sri.getTrainDataY());
			currentPop.setAllToReevaluate();
			currentPop.evaluatePopulationWithRegression(nbRegressors, nbPredictors);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		String performanceTrain = currentPop.hits + "\t" + currentPop.mse + "\t";
		String performanceTest = "";
		if (sri.getTestDataY().length > 0) {
			try {
				sri.setCurrentData(sri.getTestDataX(), sri.getTestDataY());
				currentPop.setAllToReevaluate();
				currentPop.evaluatePopulationWithRegression(nbRegressors, nbPredictors);	
				performanceTest = currentPop.hits + "\t" + currentPop.mse + "\t";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return performanceTrain + performanceTest;
	}

}
