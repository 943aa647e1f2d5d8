/*
 * Evolves a population with an elitist loop: each generation copies the current population,
 * mutates and gradient-evaluates the copy, and accepts it when its best fitness is no worse. A
 * strict improvement can also shift the best tree left or right. After the loop the best node is
 * chosen on training data and reported on the console for the training set and, if present, the
 * test set. The saved best fitness and index are then restored so that later calls keep that node.
 * saveResults and getFinalModelPerformance switch the shared data set with setCurrentData and read
 * per-sample outputs, hits and errors from that same best node.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.populations.Population;

/**
 * Local behavior (LBE) solver that evolves the population using gradient evaluation
 */
public class SolverGradientRegular extends Solver{

    /**
     * Shared data holder whose current data set decides what each evaluation and error calculation
     * below runs on.
     */
    SymbolicRegressionInstance sri;
    /**
     * Mutation sequence length given to applyMutationsToPopulation and included in the solver
     * name.
     */
    int seqLength; 
    public Main.Move moveType;
    public Main.Selection selectionType;
    
    public SolverGradientRegular(int seqLength, Main.Move m, Main.Selection s)
	{		
		setControlParameters();
		this.sri = SymbolicRegressionInstance.getInstance();
		this.seqLength = seqLength;
		this.moveType = m;
		this.selectionType = s;
		
	}
	
	/**
	 * With a null trainingx this falls back to getInstance(), ignoring trainingy.
	 */
	public SolverGradientRegular(int seqLength, Main.Move m, Main.Selection s, double[][] trainingx, double trainingy[])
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
		System.out.println("\n" + initTime + ": Local behavior solver: " + Main.datasetTrain.getName());
		System.out.println("===================================================");
	}

	@Override
	public String getSolverName() {
		return "_SolverLBE_" + seqLength + "_" + selectionType + "_" + moveType;	
	}

	@Override
	public void solve() {		
		//random initialization 
		this.currentPop = null;
		try {
			this.currentPop = (Population)Solver.c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		
		this.currentPop.randomInitialization(Population.populationSize);
		currentPop = evolvePopulation(currentPop);
	}

	@Override
	public void solve(boolean fromFile, String fileName) {
		//random initialization
		currentPop = null;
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
		// Writes the evolved population back to the same file it may have been read from.
		currentPop.writeToFile(fileName);		
	}


	@Override
	public void setControlParameters() {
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
       		String ret = null;
    		try
       		{
       			// Writes only the best node's infix expression into Main.resultsDir + filename. If
       			// the writer cannot be opened, ret stays null and null is returned.
       			FileWriter vystup = new FileWriter(Main.resultsDir + filename, false);
       			BufferedWriter bw = new BufferedWriter(vystup);
       			
       			ret = printSRModelImplicit();
       			bw.write(ret);

       			bw.close();
       			vystup.close();
       		}
       		catch(Exception e)
       		{
       			e.printStackTrace();
       		}
       		return ret;
       	}

	Population evolvePopulation(Population initialPopulation)
	{				
		this.currentPop = initialPopulation;
		this.currentPop.evaluatePopulationGradient(true);
		this.currentPop.updateBestPredecessors();
				
		//bookkeeping of current best node
		double bestSoFar = currentPop.getBestFitness();
		// bestSoFar only controls progress printing; the inherited absoluteBest fields keep the
		// separate overall record.
		System.out.println("0.\tInitial fitness: " + bestSoFar);
		
		Population tempPop;
		int i=0;
		while(i<maxGenerations)
		{						
			// mutation (including cascade mutation)			
			tempPop = this.currentPop.getCopy(true);
			
			tempPop.applyMutationsToPopulation(selectionType, seqLength);
			
			tempPop.evaluatePopulationGradient(false);
			
			i++;
			
			// selection
			if(this.currentPop.getBestFitness() >= tempPop.getBestFitness()) //advance if the new population's best fitness
			{                                                          	// is not worse (smaller is better)
				if(this.currentPop.getBestFitness() > tempPop.getBestFitness()) //special move on a cycle...
					if(this.moveType == Main.Move.MoveLeft)
						tempPop.moveBestTreeToLeft(tempPop.absoluteBestIndex);
					else if(this.moveType == Main.Move.MoveRight)
						tempPop.moveBestTreeToRight(tempPop.absoluteBestIndex);
				
				this.currentPop = tempPop;					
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
		this.currentPop.evaluatePopulationGradient(true);
		// The reference is fixed here, so the test figures below describe this training-chosen
		// node even if another node scores better on test data.
		SNGPNode bestNode = this.currentPop.nodes[this.currentPop.absoluteBestIndex];
		
		//remember the best fitness and index; they are restored after the evaluation on the test data
		double tempBestFitness = this.currentPop.absoluteBestFitness;
		int tempBestIndex = this.currentPop.absoluteBestIndex;
		
        System.out.println("Best node expression (" + bestNode.getTreeSize() + " nodes)" + bestNode.getInfix());        
        System.out.println("Best node hits: " + bestNode.hits + " / " + SymbolicRegressionInstance.currentDataY.length);
        System.out.println("Best node TRAIN set Mean ABSOLUTE Error: " + bestNode.calculateMAE());
        System.out.println("Best node TRAIN set Mean SQUARED Error: " + bestNode.calculateMSE());
        
        //if test data are present, evaluate the absolute best node on the independent dataset
        if(this.sri.getTestDataY().length > 0)
        {
        	this.sri.setCurrentData(this.sri.getTestDataX(), this.sri.getTestDataY());
			
			this.currentPop.evaluatePopulationGradient(true);
			
	        System.out.println("Best node hits: " + bestNode.hits + " / " + SymbolicRegressionInstance.currentDataY.length);
	        // Mean absolute error is taken as fitness divided by the number of test rows; for
	        // example, a fitness of 12.0 over 40 rows prints 0.3.
	        System.out.println("Best node TEST set Mean ABSOLUTE Error: " + bestNode.fitness/this.sri.getTestDataY().length);
	        System.out.println("Best node TEST set Mean SQUARED Error: " + bestNode.calculateMSE());
      
			this.currentPop.absoluteBestFitness = tempBestFitness;
			this.currentPop.absoluteBestIndex = tempBestIndex;
        }
				
		
		return this.currentPop;		
	}
	
	@Override
	public String printSRModelImplicit()
	{
		return this.currentPop.nodes[this.currentPop.absoluteBestIndex].getInfix();
	}

	@Override
	public void saveResults(String outputFile, double[][] XrowsTrain, double[] yTrain, double[][] XrowsTest, double[] yTest)
	{
		try
		{
			// Produces outputFile + "_train.txt" with one predicted value per line, and, when test
			// targets exist, outputFile + "_test.txt" with the features, target and prediction per
			// row.
			FileWriter vystup = new FileWriter(outputFile + "_train.txt", false);
			BufferedWriter bw = new BufferedWriter(vystup);                       

			//set the XrowsTrain and yTrain
			this.sri.setCurrentData(XrowsTrain, yTrain);

			// Evaluation on training data fills bestNode.outputOnCurrentStates before the loop
			// reads one entry per sample.
			this.currentPop.evaluatePopulationGradient(true);
			SNGPNode bestNode = this.currentPop.nodes[this.currentPop.absoluteBestIndex];
				
			currentPop.mse = currentPop.getPopulationMSE();        
			currentPop.mae = currentPop.getPopulationMAE();        
						
			for(int i=0;i<yTrain.length;i++)
			{
				bw.write(bestNode.outputOnCurrentStates[i] + "");
				bw.write("\n");
			}

			bw.write("\n");
			bw.close();
			vystup.close();
			
			// With no test targets the method returns after the training file, and no test file is
			// created.
			if(yTest.length == 0)
				return;
			
			//set the XrowsTest and yTest
			vystup = new FileWriter(outputFile + "_test.txt", false);
			bw = new BufferedWriter(vystup);
			
			this.sri.setCurrentData(XrowsTest, yTest);

            currentPop.mse = currentPop.getPopulationMSE();        
            currentPop.mae = currentPop.getPopulationMAE();        
            				
			for(int i=0;i<yTest.length;i++)
			{
				// X arrays are indexed [feature][sample], so with two features a row reads "x0 x1
				// y prediction".
				for(int j=0;j<XrowsTest.length;j++)
				{
					bw.write(XrowsTest[j][i] + " ");
				}
				bw.write(yTest[i] + " ");
				bw.write(bestNode.outputOnCurrentStates[i] + "");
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
		
		//1. evaluate the TRAINING performance of the absoluteBestNode
		this.sri.setCurrentData(sri.getTrainDataX(), sri.getTrainDataY());
		
		// Training data is evaluated first so bestNode is chosen on the training set.
		currentPop.evaluatePopulationMAE(true);	
		SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];

		String trainingPerformance = "" + bestNode.hits + "\t" + bestNode.calculateMAE() + "\t" + bestNode.calculateMSE() + "\t";

		//2. evaluate the performance of the same node on the TEST set, when there is one
		String testingPerformance = "";
		if (this.sri.getTestDataY().length > 0) {
			this.sri.setCurrentData(this.sri.getTestDataX(), this.sri.getTestDataY());
			this.currentPop.evaluatePopulationMAE(true);
			// bestNode was fixed from the training evaluation, so the test columns describe the
			// same node.
			testingPerformance = "" + bestNode.hits + "\t" + bestNode.calculateMAE() + "\t" + bestNode.calculateMSE() + "\t";
		}
		// Depth, size and equivalent complexity are always appended. The result is tab-separated
		// training hits, MAE and MSE, then the same three for test when present, then these three
		// structure values.
		testingPerformance += bestNode.calculateTreeDepth() 
				+ "\t" + bestNode.getTreeSize() + "\t" + bestNode.getEquivalentTreeComplexity();
		
		return trainingPerformance + testingPerformance;
	}


}
