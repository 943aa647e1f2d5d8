/*
 * Runs a base solver chosen by name in epochs. Each epoch trains a pool of fresh base-solver
 * instances for a short run on a random portion of the training data, rescores them on the full
 * training set, and keeps the one with the lowest fitness as the primary solver. From the second
 * epoch on, candidates start from the primary solver's population, so progress carries over. The
 * loop stops at the epoch limit, after too many epochs without enough improvement, or when the
 * global node-evaluation count reaches its budget. Model, prediction and performance methods then
 * delegate to the primary solver, so they need solve to have run.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.utils.Utils;

public class SolverMultiThreaded extends Solver {

	SymbolicRegressionInstance sri; 

	Solver primarySolver; 
	
	/**
	 * Static, so every instance shares the value last read by setControlParameters.
	 */
	static double trainingSubsetPortion;
	
	
	/**
	 * Fully qualified class name of the base solver, read when the object is created and resolved
	 * by reflection in each constructor.
	 */
	String baseSolver = Main.parameters.getBaseSolverName();

	Class solverClass;
	Constructor solverConstructor;

	/**
	 * The saved population that the base solvers of the first epoch start from; null starts them
	 * from random populations.
	 */
	String savedPopulationFile;



	public SolverMultiThreaded(int seqLength, Main.Move m, Main.Selection selection) {
		setControlParameters();
		sri = SymbolicRegressionInstance.getInstance(); 

		this.seqLength = seqLength;
		moveType = m;
		selectionType = selection;

		// The base class must offer a public (int, Move, Selection) constructor. If lookup fails,
		// only a trace is printed and solverConstructor stays null, so candidate creation in
		// evolvePrimarySolver throws NullPointerException.
		try {
			solverClass = Class.forName(baseSolver);
			solverConstructor = solverClass.asSubclass(solverClass).getConstructor(int.class, Main.Move.class, Main.Selection.class);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			e.printStackTrace();
		}

	}

	public SolverMultiThreaded(int seqLength, Main.Move move, Main.Selection selection, int maxIter, double[][] x, double[] y) {
		setControlParameters();
		if (x == null) {
			sri = SymbolicRegressionInstance.getInstance(); 
		} else {
			sri = SymbolicRegressionInstance.getInstance(x, y); 
		}
		
		// maxIter sets maxGenerations, which the epoch loop below does not read; its limits come
		// from Main.parameters.
		maxGenerations = maxIter;
		
		this.seqLength = seqLength;
		moveType = move;
		selectionType = selection;
		
		try {
			solverClass = Class.forName(baseSolver);
			solverConstructor = solverClass.asSubclass(solverClass).getConstructor(int.class, Main.Move.class, Main.Selection.class);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			e.printStackTrace();
		}

	}


	@Override
	public void setControlParameters() {
		trainingSubsetPortion = Main.parameters.getTrainingSubsetPortion();
	}


	@Override
	public void solve() {
		
		primarySolver = evolvePrimarySolver(); 
		currentPop = primarySolver.currentPop;
	}

	@Override
	public void solve(boolean fromFile, String fileName) {
		// Only the first epoch uses the saved population; later epochs start from the primary
		// solver's population.
		savedPopulationFile = fromFile ? fileName : null;
		solve();
	}

	/////////////////////
	// Action methods
	/////////////////////


	@Override
	public void readAllFromFile(String fileName) {

	}

	@Override
	public void saveAllToFile(String fileName) {
		primarySolver.currentPop.writeToFile(fileName);

	}

	@Override
	public double getSolverFitness() {
		return primarySolver.getSolverFitness();
	}

	
	public Solver evolvePrimarySolver() {

		ArrayList<Solver> solverPool = new ArrayList<Solver>();

		boolean evaluateOnAllData = true; // for now always true !!!
		int nbNonImprovingEpochs = 0; 
		
		
		// initial phase - only evaluating on training subset
		
		SymbolicRegressionInstance.dt = SymbolicRegressionInstance.DataType.VSAMPLES_ALL;
		
		int nbOfEpochs = 0;
		// evaluate on a randomly chosen portion of the training data
		sri.chooseTrainingDataSubset(trainingSubsetPortion); // random choice
		
		// Perform initial training of a pool of candidate base solvers
		for ( int i = 0; i < Main.parameters.getNbOfThreads(); i++) {
			try {

				// Each candidate uses the population class held in c and runs getEpochLength
				// generations; its first argument is the maximum mutation count, not this solver's
				// seqLength.
				Solver candSolver = (Solver) solverConstructor.newInstance(Main.parameters.getMaxMutations(), moveType, selectionType);
				candSolver.setPopulationType(c.getName());
				candSolver.setMaxGenerations( Main.parameters.getEpochLength() );

				if (savedPopulationFile == null)
					candSolver.solve();
				else
					candSolver.solve(true, savedPopulationFile);
				solverPool.add(candSolver);
				System.out.println("Solver " + i + ": " + candSolver.getSolverFitness() + "\n");
			} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		
		// Choose the best solver in the pool 
		primarySolver = solverPool.get(0);
		// Candidates are rescored on the whole training set before comparison; lower fitness wins
		// and ties keep the earlier solver. If no candidate could be built, the pool is empty and
		// get(0) above throws.
		if (evaluateOnAllData) {
			
			sri.chooseTrainingDataSubset(1.0);
			primarySolver.recalculateSolverPerformance();
			
		}
		for (int i=1; i < solverPool.size(); i++) {
			Solver candSolver = solverPool.get(i);
			if (evaluateOnAllData) {
				candSolver.recalculateSolverPerformance();
			}
			
			if (primarySolver.getSolverFitness() > candSolver.getSolverFitness() ) {
				primarySolver = candSolver;
			}
		}
		System.out.println("=== " + nbOfEpochs + ". epoch \t Primary solver: " + primarySolver.getSolverFitness());
			
		// Each epoch, epoch 0 included, stores the primary model under an epoch-numbered id and
		// appends one line to the run statistics.
		primarySolver.saveModelToFile(Main.modelFile, Utils.idAsText(nbOfEpochs));
		saveRunStatToFile(Main.runStatFile, nbOfEpochs,  primarySolver.getSolverFitness());

		
		double oldPrimarySolverFitness = primarySolver.getSolverFitness();
		
		// Repeat this for all further epochs !!!
		
		do {
			
			nbOfEpochs++;
			
			// choose training subset for the current epoch
			sri.chooseTrainingDataSubset(trainingSubsetPortion); // random choice
			
			// for the current training subset recalculate the BSF 
			primarySolver.recalculateSolverPerformanceWithModel();
			// With a portion of 1.0 the data did not change, so the new fitness is only reported
			// for a real subset.
			if (trainingSubsetPortion < 1.0) {
				System.out.println("\n\n======== Training data changed, new BSF: " + primarySolver.getSolverFitness() + "=======\n");
			}

			solverPool.clear();
			// Perform training of a pool of candidate base solvers 
			for ( int i = 0; i < Main.parameters.getNbOfThreads(); i++) {

				try {
					Solver candSolver = (Solver) solverConstructor.newInstance(Main.parameters.getMaxMutations(), moveType, selectionType);
					candSolver.setPopulationType(c.getName());
					candSolver.setMaxGenerations( Main.parameters.getEpochLength() );

					// Every candidate starts from getCopy(true) of the primary solver's population
					// and trains on the current subset.
					candSolver.solve(primarySolver.currentPop.getCopy(true));
					solverPool.add(candSolver);

					System.out.println("Solver " + i + ": " + candSolver.getSolverFitness() + "\n");

				} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
					e.printStackTrace();
				}
			}


			// Choose the best solver in the pool 
			
			if (evaluateOnAllData) {
				sri.chooseTrainingDataSubset(1.0);
				primarySolver.recalculateSolverPerformance();
			}

			// The primary solver is rescored on the full training set first, so
			// oldPrimarySolverFitness and the candidates are measured on the same data.
			oldPrimarySolverFitness = primarySolver.getSolverFitness();

			boolean primarySolverImproved = false;
			double improvementExtent = 0.0;

			for (int i=0; i < solverPool.size(); i++) {
				Solver candSolver = solverPool.get(i);

				if (evaluateOnAllData) {
					candSolver.recalculateSolverPerformance();
				}

				if (primarySolver.getSolverFitness() > candSolver.getSolverFitness() ) {
					primarySolver = candSolver;
					
					primarySolverImproved = true;
					// Each replacement needs a strictly lower fitness than the current primary, so
					// the last one is the lowest and improvementExtent is the full gain. E.g. old
					// 0.50 with candidates 0.45 then 0.40 gives 0.10.
					improvementExtent = oldPrimarySolverFitness - candSolver.getSolverFitness();
				}
			}

			if (primarySolverImproved) {
				System.out.println(" +++ Primary solver improved by: " + improvementExtent);
				// A gain at or below the threshold still replaces the primary solver but counts as
				// a non-improving epoch. E.g. with threshold 0.05, a gain of 0.03 increments
				// nbNonImprovingEpochs.
				if (improvementExtent > Main.parameters.getImprovementThreshold()) {
					nbNonImprovingEpochs = 0;
				} else {
					nbNonImprovingEpochs++;
				}
			} else {
				System.out.println(" --- Primary solver did not improve");
				nbNonImprovingEpochs++;
			}

			System.out.println("=== " + nbOfEpochs + ". epoch \t Primary solver: " + primarySolver.getSolverFitness() +  "\n");
			

			primarySolver.saveModelToFile(Main.modelFile, Utils.idAsText(nbOfEpochs));
			
			saveRunStatToFile(Main.runStatFile, nbOfEpochs,  primarySolver.getSolverFitness());

			
		} while (	(nbOfEpochs < Main.parameters.getMaxEpochs() ) 
					 &&  (nbNonImprovingEpochs < Main.parameters.getMaxNonImprovingEpochs())
					 &&  (Main.nec.getCounter() < Main.parameters.getMaxNodeEvaluations())  );

		// Evaluate also the final model on the entire training set (do not keep biased information about the training set !!!)
		
		sri.chooseTrainingDataSubset(1.0);
		// The returned solver's performance is recomputed on the full training set, so no figures
		// from the last random subset remain.
		primarySolver.recalculateSolverPerformanceWithModel();
		
		System.out.println("# of node evaluations (" + Main.parameters.getMaxNodeEvaluations() + "): " + Main.nec.getCounter());

		return primarySolver; 

	}

	
	
	/**
	 * Appends one "epoch<TAB>fitness" line to fileName plus .txt without truncating it; errors are
	 * printed and do not stop the run.
	 */
	public void saveRunStatToFile(String fileName, int epoch, double fitness) {
		try {
			FileWriter fileWriter = new FileWriter(fileName +".txt", true);
			BufferedWriter bw = new BufferedWriter(fileWriter);

			bw.write(epoch + "\t" + fitness + "\n");

			bw.close();
			fileWriter.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/////////////////
	// Print method 
	/////////////////

	@Override
	public void printSolverStatus(String s) {
		System.out.println("\n" + s + ": Multi Threaded: " + Main.datasetTrain.getName());  
		System.out.println("===================================================");
	}

	@Override
	public String getSolverName() {
		return "_MultiThreaded_" + seqLength + "_" + selectionType + "_" + moveType;	
	}

	@Override
	public String printSRModelMatlab() {
		// This and the predictor methods below read the regression object of the primary solver's
		// population, so they need solve to have run.
		return primarySolver.currentPop.regression.printModelMatlabForm("MSE", this.getSolverFitness());
	}

	@Override
	public String printAllPredictorsMatlab() {
		return  primarySolver.currentPop.regression.printPredictorsMatlabForm(); 
	}
	
	@Override
	public String[] printAllPredictorsMatlabAsArray() {
		return  primarySolver.currentPop.regression.printPredictorsMatlabFormAsArray(); 
	}
			

	@Override
	public String printSRModelImplicit() {
		// No implicit form is produced; the result is always empty.
		String res = "";
		return res;
	}

	@Override
	public String saveModelToFile(String fileName) {
		
		String model = primarySolver.saveModelToFile(fileName);
		return model;
	}

	@Override
	public void saveResults(String outputFile, double[][] xTrainSamples, double[] yTrainSamples, double[][] xTestSamples,
			double[] yTestSamples) {
		primarySolver.saveResults(outputFile, xTrainSamples, yTrainSamples, xTestSamples, yTestSamples);
	}

	@Override
	public String getFinalModelPerformance() {
		String res = primarySolver.getFinalModelPerformance();
		return res;
		
	}





}
