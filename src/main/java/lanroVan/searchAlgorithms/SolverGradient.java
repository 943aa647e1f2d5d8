/*
 * Runs an elitist generational search for a symbolic regression model. The population is built
 * randomly, read from a file or passed in, and then evolvePopulation repeatedly copies it, mutates
 * the copy and evaluates it with the gradient evaluation. The copy is kept when its best fitness
 * is no worse, and smaller is better. The inherited fields currentPop, maxGenerations and the
 * absolute-best record carry state from the solve methods to the reporting methods, so a solve
 * call must come before printSRModelImplicit, saveResults or getFinalModelPerformance. Reporting
 * calls setCurrentData on the shared SymbolicRegressionInstance to switch between training and
 * test data before each MSE and MAE calculation.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.populations.Population;

/**
 * Simple solver that evolves the population using gradient evaluation
 */
public class SolverGradient extends Solver{

    /**
     * Shared data holder; setCurrentData on it picks the data set that the population error calls
     * below run on.
     */
    SymbolicRegressionInstance sri;
    /**
     * Passed to applyMutationsToPopulation every generation and also appears in the solver name.
     */
    int seqLength; 
    public Main.Move moveType;
    public Main.Selection selectionType;
    
    public SolverGradient(int seqLength, Main.Move m, Main.Selection s)
	{		
		setControlParameters();
		this.sri = SymbolicRegressionInstance.getInstance();
		this.seqLength = seqLength;
		this.moveType = m;
		this.selectionType = s;
		
	}
	
	/**
	 * With a null trainingx this falls back to getInstance(), and trainingy is then ignored.
	 */
	public SolverGradient(int seqLength, Main.Move m, Main.Selection s, double[][] trainingx, double trainingy[])
	{		
		setControlParameters();
		if (trainingx == null) {
			this.sri = SymbolicRegressionInstance.getInstance();
		}
		else
			this.sri = SymbolicRegressionInstance.getInstance(trainingx, trainingy);
		this.seqLength = seqLength;
		this.moveType = m;
		this.selectionType = s;
		
	}

	@Override
	public void printSolverStatus(String initTime) {
		System.out.println("\n" + initTime + ": Simple solver (minimizes correlation): " + Main.datasetTrain.getName());
		System.out.println("===================================================");
	}

	@Override
	public String getSolverName() {
		// For example, seqLength 3 gives "_SolverCorrelationGradient3_" followed by the selection
		// and move enum names joined by "_".
		return "_SolverCorrelationGradient" + seqLength + "_" + selectionType + "_" + moveType;	
	}

	@Override
	public void solve() {		
		//random initialization
		try {
			// The population class is created reflectively from Solver.c; a failure is only
			// printed and execution continues with whatever currentPop held.
			currentPop = (Population)Solver.c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		currentPop.randomInitialization(Population.populationSize);
		currentPop = evolvePopulation(currentPop);
	}

	@Override
	public void solve(Population initialUniversalPopulation) {
		currentPop = initialUniversalPopulation;
		currentPop = evolvePopulation(currentPop);		
	}

	@Override
	public void solve(boolean fromFile, String fileName) {
		//random initialization
		try {
			currentPop = (Population)Solver.c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		if(fromFile == false)
			currentPop.randomInitialization(Population.populationSize);
		else
			currentPop.readFromFile(fileName);
		
		currentPop = evolvePopulation(currentPop);
		// The same fileName is used for reading and writing, so a population read from a file is
		// overwritten by the evolved one.
		currentPop.writeToFile(fileName);		
	}


	@Override
	public void setControlParameters() {
		// Called first by both constructors, fixing the budget at 5000 generations.
		maxGenerations = 5000;
	}


	@Override
	public void readAllFromFile(String filename) {
		this.currentPop.readFromFile(filename);
	}

	@Override
	public void saveAllToFile(String filename) {
		this.currentPop.writeToFile(filename);
	}
	
    @Override
   	public String saveModelToFile(String filename)
       	{
       		return saveBestNodeModelToFile(filename);
       	}
    
	Population evolvePopulation(Population initialPopulation)
	{				
		currentPop = initialPopulation;
		currentPop.evaluatePopulationGradient(true);
		currentPop.updateBestPredecessors();
				
		//bookkeeping of current best node
		double bestSoFar = currentPop.getBestFitness();
		System.out.println("0.\tInitial fitness: " + bestSoFar);
		
		Population tempPop;
		int i=0;
		while(i<maxGenerations)
		{						
			// mutation (including cascade mutation)			
			tempPop = currentPop.getCopy(true);
			
			tempPop.applyMutationsToPopulation(selectionType, seqLength);
						
			tempPop.evaluatePopulationGradient(false);
			tempPop.findBestNonConstantFunctionNode();
			i++;
			
			// selection
			if(currentPop.getBestFitness() >= tempPop.getBestFitness()) //advance if the new population's best fitness
			{                                                          	// is not worse (smaller is better)
				// Only a strict improvement moves the best tree; a moveType that is neither
				// MoveLeft nor MoveRight accepts without moving.
				if(currentPop.getBestFitness() > tempPop.getBestFitness()) //special move on a cycle...
					if(this.moveType == Main.Move.MoveLeft)
						tempPop.moveBestTreeToLeft(tempPop.absoluteBestIndex);
					else if(this.moveType == Main.Move.MoveRight)
						tempPop.moveBestTreeToRight(tempPop.absoluteBestIndex);
				
				currentPop = tempPop;					
			}
			
			//best predecessor within the population
			tempPop.updateBestPredecessors();
			
			//bookkeeping of absolute best node
			if(absoluteBestFitness > tempPop.getBestFitness())
			{
				absoluteBestFitness = tempPop.getBestFitness();
				absoluteBestHits = tempPop.nodes[tempPop.absoluteBestIndex].hits;
				absoluteBestInfix = tempPop.nodes[tempPop.absoluteBestIndex].toInfixNotation();
				absoluteBestSize = tempPop.nodes[tempPop.absoluteBestIndex].getTreeSize(); 
			}			
			
			if(bestSoFar > tempPop.getBestFitness())
			{
				bestSoFar = tempPop.getBestFitness();
				System.out.println(i + ".\t" + "best fitness: " + tempPop.getBestFitness() + " / " + tempPop.getBestHits());
			}			
		}
		
		//re-evaluate the final population
		currentPop.evaluatePopulationGradient(true);
		currentPop.findBestNonConstantFunctionNode();
		
		SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
        
        currentPop.mae = currentPop.getPopulationMAE();
        currentPop.mse = currentPop.getPopulationMSE();        

        //if test data are present, evaluate the population on the independent dataset
        if(sri.getTestDataY().length > 0)
        {
        	sri.setCurrentData(sri.getTestDataX(), sri.getTestDataY());

            currentPop.mae = currentPop.getPopulationMAE();
            currentPop.mse = currentPop.getPopulationMSE();        
        }
    
		return currentPop;		
	}
	
	@Override
	public String printSRModelImplicit()
	{
		return currentPop.nodes[currentPop.absoluteBestIndex].getInfix();
	}

	@Override
	public void saveResults(String outputFile, double[][] XrowsTrain, double[] yTrain, double[][] XrowsTest, double[] yTest)
	{
		try
		{
			// The file holds the training MSE and MAE, then one line per sample with the feature
			// values, the target and the residual, followed by the same block for the test data.
			FileWriter vystup = new FileWriter(outputFile, false);
			BufferedWriter bw = new BufferedWriter(vystup);                       
			
			//set the XrowsTrain and yTrain
			this.sri.setCurrentData(XrowsTrain, yTrain);
			
			currentPop.mse = currentPop.getPopulationMSE();        
            bw.write("Best node TRAIN set MSE: " + currentPop.mse + "\n");
            currentPop.mae = currentPop.getPopulationMAE();        
            bw.write("Best node TRAIN set MAE: " + currentPop.mae + "\n");
            
            double residua[] = currentPop.getPopulationResidua();
						
			for(int i=0;i<yTrain.length;i++)
			{
				// X arrays are indexed [feature][sample]; with two features, row i is written as
				// "x0 x1 y residual".
				for(int j=0;j<XrowsTrain.length;j++)
				{
					bw.write(XrowsTrain[j][i] + " ");
				}
				bw.write(yTrain[i] + " ");
				
				bw.write(residua[i] + "");
				bw.write("\n");
			}

			bw.write("\n");
			
			//set the XrowsTest and yTest
			this.sri.setCurrentData(XrowsTest, yTest);
			
			currentPop.mse = currentPop.getPopulationMSE();        
            bw.write("Best node TEST set MSE: " + currentPop.mse + "\n");
            currentPop.mae = currentPop.getPopulationMAE();        
            bw.write("Best node TEST set MAE: " + currentPop.mae + "\n");
            
            residua = currentPop.getPopulationResidua();
						
			for(int i=0;i<yTest.length;i++)
			{
				for(int j=0;j<XrowsTest.length;j++)
				{
					bw.write(XrowsTest[j][i] + " ");
				}
				bw.write(yTest[i] + " ");
				// Test rows end with a space after the residual, unlike training rows.
				bw.write(residua[i] + " ");
				bw.write("\n");
			}			
			
			bw.close();
			vystup.close();
		}		
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String getFinalModelPerformance() {
		
		//evaluate the TRAINING performance and build the results string
		this.sri.setCurrentData(sri.getTrainDataX(), sri.getTrainDataY());
		currentPop.mse = currentPop.getPopulationMSE();
		currentPop.mae = currentPop.getPopulationMAE();         	

		String h ="no";
        // "yes" only when hits equal the number of current targets, for example 100 hits on 100
        // training rows.
        if(absoluteBestHits == SymbolicRegressionInstance.currentDataY.length)
    		h = "yes";

		// Tab-separated: absolute best fitness, hits, the yes/no flag, MSE and MAE.
		String resultsString = "" + absoluteBestFitness+ "\t" + absoluteBestHits + "\t" + 
				h + "\t" + currentPop.mse + "\t" + currentPop.mae;

		return resultsString;
	}


}
