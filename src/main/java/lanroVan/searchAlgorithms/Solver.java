/*
 * Base class for search solvers that evolve a Population on the SymbolicRegressionInstance data
 * and report the result. setPopulationType must run first, because subclasses build their starting
 * population by instantiating the static class c that it stores. solve then fills currentPop,
 * which the saving and reporting methods read. The absoluteBest fields hold the best result seen
 * over a run, and writeResultsToFile picks one of the saveResults overloads from the instance's
 * data type. Most concrete methods here are empty or return null, NaN or 0, and do real work only
 * when a subclass overrides them.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.populations.Population;
import lanroVan.utils.ConfigurationManager;
import lanroVan.utils.TrainingDataSubset;

public abstract class Solver {
	/**
	 * Static, so every solver shares it; subclasses draw from it for random choices during tuning.
	 */
	public static Random rand;
    /**
     * Lower fitness is better, so starting at Double.MAX_VALUE lets the first recorded population
     * replace it.
     */
    public double absoluteBestFitness = Double.MAX_VALUE;
    public double absoluteMaxError = 0.0;
    public String absoluteBestInfix;
    public int absoluteBestSize;
    public int absoluteBestHits = 0;
    /**
     * Holds the Population class chosen by setPopulationType. Subclasses create their populations
     * from it with newInstance, so it must be set before solve.
     */
    public static Class c;
    public Population currentPop;
    public Main.Move moveType;
    public Main.Selection selectionType;
    public static TrainingDataSubset trainingSubset;
    public static TrainingDataSubset validationSubset;
    int seqLength;
	public int maxGenerations;
	static Solver s;
	
	public Solver(){
	}

	/**
	 * Stores the mutation sequence length, the move type and the selection type that subclasses
	 * use when they mutate and accept populations.
	 */
	public Solver(int seqLength, Main.Move m, Main.Selection selection) {
		this.seqLength = seqLength;
		moveType = m;
		selectionType = selection;
	}
	
	public void setPopulationType(String populationType) {
		try {
			// A class that is not found ends the program.
			c = Class.forName(populationType);
			// Population classes whose name starts with this prefix also need the problem instance
			// to switch on its variable checking.
			if (populationType.startsWith("lanroVan.populations.PartitionedPopulationCheckingVariables")){
        		SymbolicRegressionInstance.switchOnCheckingVariables();
        	}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		}
		
	}
	
    /**
     * Appends one tab-separated line per call and never overwrites the file. For example, seed 7
     * and time 1200 give "7", the subclass's getFinalModelPerformance text and "1200", separated
     * by tabs.
     */
    public void writeOutputStatsToFile(String fileName, int seed, long time) throws IOException {
    	FileWriter vystup = new FileWriter(fileName, true);
    	BufferedWriter bw = new BufferedWriter(vystup);
    	bw.write(seed+"\t"+ getFinalModelPerformance() + "\t" + time + "\n");
    	bw.close();
    	vystup.close();
    }
	
	/**
	 * Picks the saveResults overload from the instance's static data type. Sample-style types pass
	 * the train and test inputs and targets, and NEXT_STATES passes next states and action orders.
	 * IMPLICIT and COMBO pass the training inputs, next states, rewards and weights. Any other
	 * data type writes nothing.
	 */
	public void writeResultsToFile(String fileName){
    	SymbolicRegressionInstance sri = SymbolicRegressionInstance.getInstance();
    	if (SymbolicRegressionInstance.dt==SymbolicRegressionInstance.DataType.LeadersNeighbors || 
    			SymbolicRegressionInstance.dt==SymbolicRegressionInstance.DataType.VSAMPLES_ALL
    			|| SymbolicRegressionInstance.dt==SymbolicRegressionInstance.DataType.VSAMPLES_SEPARATED){
    		saveResults(fileName, SymbolicRegressionInstance.getTrainDataX(), sri.getTrainDataY(), 
    				sri.getTestDataX(), sri.getTestDataY());
    	}else if (SymbolicRegressionInstance.dt==SymbolicRegressionInstance.DataType.NEXT_STATES) {
    		saveResults(fileName, SymbolicRegressionInstance.getTrainNextStates(), 
					SymbolicRegressionInstance.getTrainActionsOrder(), sri.getTestNextStates(), sri.getTestActionsOrder());
    	}else if (SymbolicRegressionInstance.dt==SymbolicRegressionInstance.DataType.IMPLICIT || SymbolicRegressionInstance.dt==SymbolicRegressionInstance.DataType.COMBO) {
    		saveResults(fileName, SymbolicRegressionInstance.getTrainDataX(), 
					SymbolicRegressionInstance.getTrainNextStates(), sri.getTrainRewards(), sri.getTrainWeights());
    	}
	}

	public void recalculateSolverPerformance() {
		System.out.println("recalculateSolverPerformance() not implemented");
	}
	
	public void recalculateSolverPerformanceWithModel() {
		System.out.println("recalculateSolverPerformance() not implemented");
	}
	
	/**
	 * Passes portion unchanged to the problem instance and returns its subset.
	 */
	public TrainingDataSubset chooseTrainingDataSubset(double portion){
		SymbolicRegressionInstance sri = SymbolicRegressionInstance.getInstance();
		TrainingDataSubset tds = sri.chooseTrainingDataSubset(portion);
		return tds;
	}

	public void tryToFixIncorrectNodes() {
	}

	public abstract void solve();

	public abstract void solve(boolean fromFile, String fileName);

	/**
	 * Returns null by default; SolverDirectV overrides it with a real tuning loop.
	 */
	public Population localTuning(Population pop) {
		return null;
	}
	
	Population perturbProtected(Population pop) {
		return null;
	}

	public void solve(Population initialPopulation) {
		System.out.println("public void solve(Population initialPopulation) not implemented");
	}
	
	public void testPopulationFromFile(boolean fromFile, String fileName) {

	}

	public abstract void printSolverStatus(String s) ;

	public abstract String getSolverName() ;

	public abstract String getFinalModelPerformance();

	public double getSolverFitness() {
		return Double.NaN;
	}


	/**
	 * These three overloads do nothing here. A solver that overrides none of them makes
	 * writeResultsToFile produce no file.
	 */
	public void saveResults(String fileName, double[][] xTrainSamples, double[] yTrainSamples, 
			double[][] xTestSamples, double[] yTestSamples) {
	}

	public void saveResults(String fileName, double[][][] xTrainSamples, int[][] yTrainSamples, 
			double[][][] xTestSamples, int[][] yTestSamples) {
	}

	public void saveResults(String fileName, double[][] xTrainSamples, double[][][] nextStates, 
			double[][] rewards, double[] weights) {
	}

	public abstract void setControlParameters();

	public abstract void readAllFromFile(String fileName);

	public abstract void saveAllToFile(String fileName);

	public abstract String saveModelToFile(String fileName);
	
	/**
	 * Writes the best node of the population as the MATLAB function file resultsDir + fileName +
	 * ".m", V = fileName(x).
	 */
	public String saveBestNodeModelToFile(String fileName) {
		// Stays null if writing fails before the model line is built, so callers can get null
		// back.
		String model = null; 
		try {
			FileWriter fileWriter = new FileWriter(Main.resultsDir + fileName + ".m", false);
			BufferedWriter bw = new BufferedWriter(fileWriter);
			String header = "function V = " + fileName + "(x)\n\n"; 

			// Writes one MATLAB column alias per input variable; with numOfVars 2 this gives "x1 =
			// x(:,1);" and "x2 = x(:,2);".
			for (int i=1; i<=SymbolicRegressionInstance.numOfVars; i++) {
				header += "x" + i + " = x(:," + i + ");\n";
			}
			header += "\n";
			
			// Reads the node at the population's absoluteBestIndex as it stands; nothing here
			// re-evaluates the population.
			model = "V = " + currentPop.nodes[currentPop.absoluteBestIndex].getInfixMatlab() +";\n";
			
			bw.write(header + model);
			bw.close();
			fileWriter.close();
		} catch (Exception e) { 
			// A write failure is only printed, and the method still returns.
			e.printStackTrace();
		}
		
		return model;
	}

	public void savePolicyToFile(String fileName) {
	}
	
	/**
	 * Appends the iteration to the name, so "policy" and 3 become "policy_3", then calls the
	 * one-argument version.
	 */
	public void savePolicyToFile(String fileName, int iteration) {
		fileName = fileName.concat("_" + iteration);
		savePolicyToFile(fileName);
	}
	
	/**
	 * Uses the same naming rule as savePolicyToFile, with the iteration given as text.
	 */
	public String saveModelToFile(String fileName, String iteration) {
		fileName = fileName.concat("_" + iteration);
		return saveModelToFile(fileName);
	}

	public String printSRModelImplicit() {
		return null;
	}

	public String printSRModelMatlab() {
		return null;
	}

	public String printSRModelMatlab(String name) {
		return null;
	}

	public String printSRModelMatlabImplicit(String name) {
		return null;
	}

	public String printAllPredictorsMatlab() {
		return null;
	}

	public String[] printAllPredictorsMatlabAsArray() {
		return null;
	}

	public void setMaxGenerations(int maxGen) {
		this.maxGenerations = maxGen;
	}

	public int getComplexity() {
		return 0;
	}

	/**
	 * Adds the fitness as a MATLAB comment line so the saved .m file still runs; for example,
	 * "MSE" and 0.5 append "% MSE = 0.5" on its own line after str.
	 */
	public String appendFitness(String str, String fitName, double fitness) {
		return str + "\n% " + fitName + " = " + fitness + "\n";
	}

	public String appendComplexity(String str, int complexity) {
		return str + "\n% complexity = " + complexity + "\n";
	}

	/**
	 * Each configuration line becomes its own "% " comment line under a "% Configuration:"
	 * heading.
	 */
	public String appendConfiguration(String str) {
		String strCon = str + "\n\n% Configuration:\n";
		List<String> configurationText = ConfigurationManager.getInstance().getConfigurationText();
		for (String line : configurationText) {
			strCon += "% " + line + "\n";
		}
		return strCon;
	}
	
}
