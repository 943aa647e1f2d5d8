/*
 * Hill-climbing solver that fits a population with the correlation-based evaluation. Each
 * generation it mutates a copy of the current population, re-evaluates it and keeps the copy when
 * its best fitness is no worse. solve builds the starting population from the class in Solver.c,
 * either randomly or from a file. evolvePopulation then runs maxGenerations steps, which
 * setControlParameters sets to 5000 in both constructors. saveResults and getFinalModelPerformance
 * switch the shared instance's current data to the train or test set before measuring errors, so
 * later calls see whichever set was chosen last.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.populations.Population;

public class SolverCorrelation extends Solver{
	SymbolicRegressionInstance sri;
	/**
	 * These three fields hide the Solver fields of the same names; this class's constructors and
	 * methods set and read its own copies.
	 */
	int seqLength;
	public Main.Move moveType;
	public Main.Selection selectionType;

	public SolverCorrelation(int seqLength, Main.Move m, Main.Selection selection) {
        setControlParameters();
        sri = SymbolicRegressionInstance.getInstance();
		this.seqLength = seqLength;
		moveType = m;
		selectionType = selection;
	}

	/**
	 * A null x reuses the existing problem instance; otherwise the instance is obtained with the
	 * given inputs and targets.
	 */
	public SolverCorrelation(int seqLength, Main.Move m, Main.Selection selection, double[][] x, double[] y) {
        setControlParameters();
		if (x==null)
        	sri = SymbolicRegressionInstance.getInstance();
        else
        	sri = SymbolicRegressionInstance.getInstance(x, y);
		this.seqLength = seqLength;
		moveType = m;
		selectionType = selection;
	}

	@Override
	public void printSolverStatus(String s) {
		System.out.println("\n"+s+": Simple solver (minimizes correlation): "+Main.datasetTrain.getName());
		System.out.println("===================================================");
	}

	@Override
	public String getSolverName() {
			// For example, seqLength 3 gives "_SolverCorrelation3_" followed by the selection and
			// move names.
			return "_SolverCorrelation"+seqLength+"_"+selectionType+"_"+moveType;
	}

	@Override
	public void solve() {
		try {
			currentPop = (Population) c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		currentPop.randomInitialization(Population.populationSize);
		currentPop = evolvePopulation(currentPop);
	}
	

	@Override
	public void solve(boolean fromFile, String fileName) {
		try {
			currentPop = (Population) c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		if (!fromFile){
			currentPop.randomInitialization(Population.populationSize);
		}else{
			currentPop.readFromFile(fileName); 
		}
		currentPop = evolvePopulation(currentPop);
		// The evolved population is written to the same fileName that the population may have been
		// read from.
		currentPop.writeToFile(fileName);
	}


	@Override
	public void setControlParameters() {
		maxGenerations=5000;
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
		return saveBestNodeModelToFile(fileName);
	}

	Population evolvePopulation(Population initialPopulation) {
		currentPop = initialPopulation;
		// The true flag is used only for the starting and final evaluations; mutated copies are
		// evaluated with false.
		currentPop.evaluatePopulationCorr(true);
		currentPop.updateBestPredecessors();
		double bestSoFar = currentPop.getBestFitness();
		System.out.println("0.\tInitial fitness: " + bestSoFar);
		int iteration = 0;
		while (iteration < maxGenerations) {
			// Mutations go to tempPop, and currentPop is replaced only if tempPop is accepted
			// below.
			Population tempPop = currentPop.getCopy(true);

            tempPop.applyMutationsToPopulation(selectionType, seqLength);
            tempPop.evaluatePopulationCorr(false);
            tempPop.findBestNonConstantFunctionNode();

			iteration++;
            // Together the two conditions accept any copy whose best fitness is equal or lower, so
            // the search can move along equal-fitness steps. Only a strict improvement moves the
            // best tree left or right as moveType says.
            if (currentPop.getBestFitness() >= tempPop.getBestFitness() ||
                    currentPop.getBestFitness() > tempPop.getBestFitness()) {
            	if (currentPop.getBestFitness() > tempPop.getBestFitness()) {
					if (moveType==Main.Move.MoveLeft) {
						tempPop.moveBestTreeToLeft(tempPop.absoluteBestIndex);
					}else if (moveType==Main.Move.MoveRight) {
						tempPop.moveBestTreeToRight(tempPop.absoluteBestIndex);
					}
				}
                currentPop = tempPop;
			}
			// Runs on the copy whether or not it was accepted.
			tempPop.updateBestPredecessors();

			// Records the copy's best node whenever it beats the run record. Because the record
			// starts at Double.MAX_VALUE, the first copy is always recorded, even if it was
			// rejected.
			if (absoluteBestFitness > tempPop.getBestFitness()) {
				absoluteBestFitness = tempPop.getBestFitness();
                absoluteBestHits = tempPop.nodes[tempPop.absoluteBestIndex].hits;
				absoluteBestInfix = tempPop.nodes[tempPop.absoluteBestIndex].toInfixNotation();
				absoluteBestSize = tempPop.nodes[tempPop.absoluteBestIndex].getTreeSize();
			}
			// bestSoFar starts from the initial fitness, so a progress line is printed only for a
			// strict improvement on it.
			if (bestSoFar > tempPop.getBestFitness()) {
				bestSoFar = tempPop.getBestFitness();
				System.out.println(iteration + ".\tbest fitness: " + tempPop.getBestFitness() + " / " + tempPop.getBestHits());
			}
		}

		// The final evaluation uses the true flag; the errors below are measured on the instance's
		// current data.
		currentPop.evaluatePopulationCorr(true);
		currentPop.findBestNonConstantFunctionNode();
		SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
		currentPop.mae = currentPop.getPopulationMAE();
		currentPop.mse = currentPop.getPopulationMSE();
		// When test targets exist, the instance switches to the test set and mae and mse are
		// overwritten with test errors. The instance is still on test data when the method
		// returns.
		if (sri.getTestDataY().length>0) {
			sri.setCurrentData(sri.getTestDataX(), sri.getTestDataY());
			currentPop.mae = currentPop.getPopulationMAE();
			currentPop.mse = currentPop.getPopulationMSE();
		}
		return currentPop;
	}
	
	@Override
	public String printSRModelImplicit() {
		return currentPop.nodes[currentPop.absoluteBestIndex].getInfix();
	}
	
	@Override
	public void saveResults(String outputFile, double[][] xTrainSamples, double[] yTrainSamples, 
			double[][] xTestSamples, double[] yTestSamples){
    	try{
    		FileWriter vystup = new FileWriter(outputFile, false);
    		BufferedWriter bw = new BufferedWriter(vystup);
			// MSE, MAE and residuals come from the instance's current data, so the data is
			// switched to each set before it is measured.
			sri.setCurrentData(xTrainSamples, yTrainSamples);
			currentPop.mse = currentPop.getPopulationMSE();
    		bw.write("Best node TRAIN set MSE: "+currentPop.mse+"\n");
			currentPop.mae = currentPop.getPopulationMAE();
    		bw.write("Best node TRAIN set MAE: "+currentPop.mae+"\n");

			// Each row is one sample: inputs are read as x[variable][sample], then come the target
			// and its residual. For example, two variables give "x1 x2 y r".
			double []residua = currentPop.getPopulationResidua();
			for (int i=0;i<yTrainSamples.length;i++) {
				for (int j = 0; j < xTrainSamples.length; j++) {
					bw.write(xTrainSamples[j][i] + " ");
				}

				bw.write(yTrainSamples[i] + " ");
				bw.write(""+residua[i]);
				bw.write("\n");
			}
    		bw.write("\n");

			sri.setCurrentData(xTestSamples, yTestSamples);
			currentPop.mse = currentPop.getPopulationMSE();
    		bw.write("Best node TEST set MSE: "+currentPop.mse+"\n");
			currentPop.mae = currentPop.getPopulationMAE();
    		bw.write("Best node TEST set MAE: "+currentPop.mae+"\n");

			residua = currentPop.getPopulationResidua();
			for (int i=0;i<yTestSamples.length;i++) {
				for (int j = 0; j < xTestSamples.length; j++) {
					bw.write(xTestSamples[j][i] + " ");
				}
				bw.write(yTestSamples[i] + " ");
				bw.write(residua[i] + " ");
				bw.write("\n");
			}
    		
    		bw.close();
    		vystup.close();
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	@Override
	public String getFinalModelPerformance(){
		SymbolicRegressionInstance sri = this.sri;
        sri.setCurrentData(SymbolicRegressionInstance.getTrainDataX(), sri.getTrainDataY());
		currentPop.mse = currentPop.getPopulationMSE();
		currentPop.mae = currentPop.getPopulationMAE();
		// Writes "yes" only when the recorded hits equal the number of training targets. The
		// returned line holds fitness, hits, yes or no, MSE and MAE, separated by tabs.
		String h = absoluteBestHits==SymbolicRegressionInstance.currentDataY.length ? "yes":"no";
		return ""+absoluteBestFitness+"\t"+absoluteBestHits+"\t"+h+"\t"+currentPop.mse+"\t"+currentPop.mae;
	}


}
