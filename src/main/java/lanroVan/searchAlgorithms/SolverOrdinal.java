/*
 * Evolves a population of expression trees whose fitness comes from ordering the actions of each
 * sample by the tree's outputs, and reports the best tree. The population is created reflectively
 * from the inherited class `c`, filled randomly or from a file, then improved by
 * `evolvePopulation`. Each generation mutates a copy and keeps it when its best fitness is not
 * worse. `saveResults` and `getFinalModelPerformance` re-evaluate `currentPop` first, so they
 * should run after a `solve` call has set it.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.populations.Population;

public class SolverOrdinal extends Solver{
	SymbolicRegressionInstance sri;
	int seqLength;
	public Main.Move moveType;
	public Main.Selection selectionType;
	
	
	/**
	 * Uses the 50-generation default from `setControlParameters` and the data already held by the
	 * default `SymbolicRegressionInstance`.
	 */
	public SolverOrdinal(int seqLength, Main.Move m, Main.Selection selection) {
		setControlParameters();
	
		sri = SymbolicRegressionInstance.getInstance();
		
		this.seqLength = seqLength;
		this.moveType = m;
		this.selectionType = selection;
	}

	/**
	 * `setControlParameters` runs first so that `maxIter` overrides its default of 50. When
	 * `nextStates` is null, the default instance is used and `origStates` and `actionsOrder` are
	 * ignored.
	 */
	public SolverOrdinal(int seqLength, Main.Move m, Main.Selection selection, int maxIter, double[][] origStates, double[][][] nextStates, int[][] actionsOrder) {
		setControlParameters();
		
		if (nextStates == null)
			this.sri = SymbolicRegressionInstance.getInstance();
		else
			this.sri = SymbolicRegressionInstance.getInstance(origStates, nextStates, actionsOrder);

		this.maxGenerations = maxIter;
		this.seqLength = seqLength;
		this.moveType = m;
		this.selectionType = selection;
	}
		
	@Override
	public void printSolverStatus(String s) {
		System.out.println("\n" + s + ": Simple solver " + "(minimizes Sum of Winner Action Displacements): " +  Main.datasetTrain.getName());
		System.out.println("=======================================================================================");
	}

	@Override
	public String getSolverName() {
		return "_SolverOrderBased_" + this.seqLength + "_" + this.selectionType + "_" + this.moveType;
	}

	@Override
	public void solve() {
		currentPop = null;
		try {
			currentPop = (Population)c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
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
		else
			currentPop.readFromFile(fileName);
		
		currentPop = this.evolvePopulation(currentPop);
		// The evolved population is written back to the same `fileName`, so with `fromFile` true
		// the starting population file is replaced by the final one.
		currentPop.writeToFile(fileName);
	}

	@Override
	public void setControlParameters() {
		
		this.maxGenerations = 50;
	}
	
	@Override
	public void readAllFromFile(String fileName) {
		this.currentPop.readFromFile(fileName);
	}
	
	@Override
	public void saveAllToFile(String fileName) {
		this.currentPop.writeToFile(fileName);
	}
	
	
	/**
	 * Lower fitness is better here: the first evaluation sets the reference best, each loop
	 * creates one candidate generation, and a final evaluation with the `true` flag prepares the
	 * best node for printing.
	 */
	Population evolvePopulation(Population initialPopulation) {
		long startTime = new Date().getTime();
		
		this.currentPop = initialPopulation;
		this.currentPop.evaluatePopulationByOrdering(true);
		this.currentPop.updateBestPredecessors();
		
		this.absoluteBestFitness = this.currentPop.getBestFitness();
		System.out.println("0.\tInitial fitness: " + absoluteBestFitness + " / " + currentPop.nodes[this.currentPop.absoluteBestIndex].hits);
		
		int iteration = 0;
		while (iteration < this.maxGenerations) {
			Population tempPop = this.currentPop.getCopy(true);
			tempPop.applyMutationsToPopulation(selectionType, seqLength);
			tempPop.evaluatePopulationByOrdering(false);
			iteration++;
			
			// A mutated copy replaces the current population when its best fitness is lower or
			// equal. Accepting ties lets the search move across equal-fitness populations instead
			// of stalling.
			if (this.currentPop.getBestFitness() >= tempPop.getBestFitness())
				this.currentPop = tempPop;
			// Runs on the candidate whether or not it was accepted.
			tempPop.updateBestPredecessors();
				
			if (this.absoluteBestFitness > tempPop.getBestFitness()) {
				
				// A model file is written only when a new overall best fitness also brings more
				// hits than any earlier save. The file is written before `absoluteBestHits` is
				// raised.
				if (this.absoluteBestHits < tempPop.nodes[tempPop.absoluteBestIndex].hits) {
					this.saveModelToFile(Main.modelFile + "best");
					this.absoluteBestHits = tempPop.nodes[tempPop.absoluteBestIndex].hits;
				}
				
				this.absoluteBestFitness = tempPop.nodes[tempPop.absoluteBestIndex].fitness;
				this.absoluteBestSize = tempPop.nodes[tempPop.absoluteBestIndex].getTreeSize();
				
				System.out.println(iteration + ".\tbest fitness: " + absoluteBestFitness + " / " + tempPop.nodes[tempPop.absoluteBestIndex].hits);
				
			}
			
			// Prints elapsed seconds every 500 generations. With the default of 50 generations,
			// this never prints; with 1000, it prints at 500 and at 1000.
			if (iteration % 500 == 0) {
				long endTime = new Date().getTime();
				System.out.println(iteration + ".\t" + (endTime-startTime)/1000.0 + "[s]");
			}
			
		}
		
		// Re-evaluates with the `true` flag so that `absoluteBestIndex` and the node's hits match
		// the final accepted population before they are printed.
		this.currentPop.evaluatePopulationByOrdering(true);
		SNGPNode bestNode = this.currentPop.nodes[this.currentPop.absoluteBestIndex];
		
		System.out.println("Best node expression (" + bestNode.getTreeSize() + " nodes)" + bestNode.getInfixMatlab());
		System.out.println("Best node hits: " + bestNode.hits + " / " + SymbolicRegressionInstance.currentActionsOrder.length);
		
		
		return currentPop;
	}
	
	
	@Override
	public String printSRModelImplicit() {
		return this.currentPop.nodes[currentPop.absoluteBestIndex].getInfixMatlab();
	}

	@Override
	public String saveModelToFile(String fileName) { return saveBestNodeModelToFile(fileName);}
	
	@Override
	public String printSRModelMatlab(String name) {
		return this.currentPop.nodes[currentPop.absoluteBestIndex].getInfixMatlab(); 
	}
	
	
	@Override
	public void saveResults(String outputFile, double[][][] trainNextStates, int[][] trainActionsOrder, double[][][] testNextStates, int[][] testActionsOrder) {			
		// The file is overwritten, not appended to, because the second `FileWriter` argument is
		// false.
		try (FileWriter vystup = new FileWriter(outputFile, false);
				BufferedWriter bw = new BufferedWriter(vystup)) {
			
			this.currentPop.evaluatePopulationByOrdering(true);
			SNGPNode bestNode = this.currentPop.nodes[this.currentPop.absoluteBestIndex];
			bw.write("Best node expression (" + bestNode.getTreeSize() + " nodes)" + bestNode.getInfixMatlab() + "\n");
			bw.write("Best node hits: " + bestNode.hits + " / " + SymbolicRegressionInstance.currentActionsOrder.length + "\n");
			
			/* transforms output into standard orderings - start with the best */
			int[] actualActionsOrder = new int[SymbolicRegressionInstance.numOfActions];
			int[] printedActionsOrder = new int[SymbolicRegressionInstance.numOfActions];
			// Each training sample gives one output line: for every action, its next-state
			// variables followed by the best node's output. The line ends with the rank of each
			// action.
			for (int i = 0; i < trainNextStates.length; i++) { 
				for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {
					for (int k = 0; k < SymbolicRegressionInstance.numOfVars; k++)
						bw.write(trainNextStates[i][j][k] + " ");
					
					bw.write (bestNode.outputOnNextStates[i][j] + " ");
				}
				
				/* transforms output into standard orderings - start with the best */
				for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) actualActionsOrder[j] = j;
				// Bubble sort of action indices by output, highest first. Swaps happen only on a
				// strictly greater value, so equal outputs keep their index order.
				for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++)
					for (int j2 = SymbolicRegressionInstance.numOfActions-1; j2 > 0; j2--)
						if (bestNode.outputOnNextStates[i][actualActionsOrder[j2]] > bestNode.outputOnNextStates[i][actualActionsOrder[j2-1]]) {
							int temp = actualActionsOrder[j2];
							actualActionsOrder[j2] = actualActionsOrder[j2-1];
							actualActionsOrder[j2-1] = temp;
						}
				
				// Dense ranking: rank 0 is the highest output, equal outputs share a rank, and the
				// rank grows by one only on a strict drop. For example, outputs 0.2, 0.9, 0.9, 0.1
				// sort to indices 1, 2, 0, 3 and print as "1 0 0 2".
				int currRank = 0;
				printedActionsOrder[actualActionsOrder[0]] = currRank;
				for (int j = 1; j < SymbolicRegressionInstance.numOfActions; j++) {
					if (bestNode.outputOnNextStates[i][actualActionsOrder[j]] < bestNode.outputOnNextStates[i][actualActionsOrder[j-1]])
						currRank++;
					printedActionsOrder[actualActionsOrder[j]] = currRank;
				}
				
				for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) 
					bw.write(printedActionsOrder[j] + " ");
					
				bw.write("\n");
			}
			
			bw.write("\n");
			
			bw.close();
			vystup.close();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getFinalModelPerformance() {
		// Returns "hits\tfitness\t" for the best node after a fresh evaluation with the `true`
		// flag.
		this.currentPop.evaluatePopulationByOrdering(true);
		
		SNGPNode bestNode = this.currentPop.nodes[this.currentPop.absoluteBestIndex];

		String trainingPerformance = bestNode.hits + "\t" + bestNode.fitness + "\t";
	
		return trainingPerformance;

	}

}
