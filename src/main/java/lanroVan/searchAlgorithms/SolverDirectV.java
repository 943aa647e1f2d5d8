/*
 * Hill-climbing solver that fits a population directly to value targets with
 * evaluatePopulationDirectV, keeping each mutated copy whose best fitness is no worse. The
 * generation count and epoch length come from Main.parameters. At the end of each epoch it runs
 * localTuning on the block of transformed-variable nodes, saves the best node as a numbered MATLAB
 * model and appends the epoch's fitness to the run-statistics file. The population class comes
 * from Solver.c, so setPopulationType must run before solve. saveModelToFile, getComplexity and
 * getFinalModelPerformance all read the node at currentPop's absoluteBestIndex.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;
import java.util.TreeSet;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.populations.PartitionedPopulation;
import lanroVan.populations.Population;
import lanroVan.utils.Utils;

public class SolverDirectV extends Solver {
	SymbolicRegressionInstance sri;

	public SolverDirectV(int seqLength, Main.Move m, Main.Selection selection) {
		super(seqLength, m, selection);
        // setControlParameters leaves maxGenerations untouched, because evolvePopulation reads its
        // generation limit from Main.parameters.
        setControlParameters();
        this.sri = SymbolicRegressionInstance.getInstance();
	}

	@Override
	public void solve(){
		//create initial population
		currentPop = null;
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
		//create initial population
		currentPop = null;
		try {
			currentPop = (Population) c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		// The population starts randomly or from the file; in both cases the evolved population is
		// written to fileName afterwards.
		if (!fromFile)
			currentPop.randomInitialization(Population.populationSize);
		else
			currentPop.readFromFile(fileName);

		currentPop = evolvePopulation(currentPop);
		currentPop.writeToFile(fileName);
	}

	@Override
	public void printSolverStatus(String s) {
		System.out.println("\n"+s+": Simple solver (direct V-function fitting): "+Main.datasetTrain.getName());
		System.out.println("======================================================================================================");
	}

	@Override
	public String getSolverName() {
		return "_SolverDirectV_";
	}
	
	@Override
	public int getComplexity(){
		// Adds one for the root, so a best node of complexity 4 gives 5.
		int complexity = 1; // for the root node...
    	complexity += currentPop.nodes[currentPop.absoluteBestIndex].getComplexity();
		return complexity;
	}

	@Override
	public String saveModelToFile(String fileName) {
		String model = null;
		try {
    		FileWriter vystup = new FileWriter(Main.resultsDir+fileName+".m",false);
    		BufferedWriter bw = new BufferedWriter(vystup);
    		String header = "function V = "+fileName+"(x)\n\n";
			for (int i=1;i<=SymbolicRegressionInstance.numOfVars;i++){
				header+="x"+i+" = x(:,"+i+");\n";
			}
    		header+="\n";
			model = "V = "+printSRModelMatlab(fileName)+";\n";
    		// Appends MATLAB comment lines after the model: the fitness labelled MSE, then the
    		// complexity, then the configuration text, in that order.
    		String wholeText = appendConfiguration(appendComplexity(appendFitness(header+model, "MSE", currentPop.getBestFitness()), this.getComplexity()));
			bw.write(wholeText);
    		bw.close();
    		vystup.close();
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
		return model;
	}

	@Override
	public String printSRModelMatlab(String name){
		return currentPop.nodes[currentPop.absoluteBestIndex].getInfixMatlab();
	}

	@Override
	public void setControlParameters() {
	}
	
	/**
	 * Appends one epoch-and-fitness line, separated by a tab, to fileName plus ".txt"; for
	 * example, epoch 3 with fitness 0.12 gives "3" and "0.12".
	 */
	public void saveRunStatToFile(String fileName, int epoch, double fitness){
		try{
    		FileWriter vystup = new FileWriter(fileName+".txt",true);
    		BufferedWriter bw = new BufferedWriter(vystup);
    		bw.write(epoch+"\t"+fitness+"\n");
    		bw.close();
    		vystup.close();
    	}catch (Exception e) {
    		e.printStackTrace();
    	}

	}

	@Override
	public void readAllFromFile(String fileName) {
		currentPop.readFromFile(fileName);
		
	}

	@Override
	public void saveAllToFile(String fileName) {
		currentPop.writeToFile(fileName);
	}

	Population evolvePopulation(Population initialPopulation) {
		int epochId = 0;
		currentPop = initialPopulation;
		currentPop.evaluatePopulationDirectV(true);
        currentPop.updateBestPredecessors();
		System.out.println("0.\tInitial fitness: " + currentPop.getBestFitness() + " / " + currentPop.nodes[currentPop.absoluteBestIndex].hits);
		int generation = 0;
		// The limit comes from Main.parameters, not from the maxGenerations field.
		while (generation < Main.parameters.getMaxGenerations()) {
			Population tempPop = currentPop.getCopy(true);

            tempPop.applyMutationsToPopulation(selectionType, seqLength);
            tempPop.evaluatePopulationDirectV(false);

			generation++;
            // Accepts equal or lower best fitness; only accepted copies get
            // updateBestPredecessors, and rejected ones are dropped.
            if (currentPop.getBestFitness() >= tempPop.getBestFitness() ) {
            	if (currentPop.getBestFitness() > tempPop.getBestFitness() ) {
					System.out.println(generation + ".\tbest fitness: " + tempPop.getBestFitness() + " / " + tempPop.nodes[tempPop.absoluteBestIndex].hits);
				}
                tempPop.updateBestPredecessors();
                currentPop = tempPop;
			}

			// With an epoch length of 100, generations 100, 200 and so on end an epoch. The tuned
			// population replaces currentPop without a check here, because localTuning itself
			// keeps only steps that are no worse.
			if (generation % Main.parameters.getEpochLength() == 0) {
				currentPop = localTuning(currentPop);
				long endTime = (new Date()).getTime();
				System.out.println(generation + ".\t" + (endTime - Main.startTime) / 1000.0 + "[s]");
				
				epochId++;
				// Utils.idAsText turns the epoch number into text, which is appended with "_", so
				// each epoch writes its own model file.
				saveModelToFile(Main.modelFile.concat("_" + Utils.idAsText(epochId)));
    			saveRunStatToFile(Main.runStatFile, epochId, currentPop.getBestFitness());
			}
		}
		// The population is re-evaluated with the true flag before the best node is reported.
		currentPop.evaluatePopulationDirectV(true);

		SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
		System.out.println("Best node expression (" + bestNode.getTreeSize() + " nodes)" + bestNode.getInfixMatlab());
		System.out.println("Best node fitness: " + bestNode.fitness);
		return currentPop;
	}

	@Override
	Population perturbProtected(Population pop) {
		// Each candidate change works on a fresh copy of the best perturbed population so far, so
		// a rejected change leaves perturbedPop as it was.
		Population perturbedPop = pop.getCopy(true);
		int n = 0;
		// Nodes in the original population's simple model set are never changed.
		TreeSet<Integer> modelNodes = pop.getSimpleModelNodes();
		for (int nodeIdx = Population.constantNum ; nodeIdx < perturbedPop.nodes.length; nodeIdx++){
			Population tempPop = perturbedPop.getCopy(true);
			// Every other node from constantNum on is tried with probability 0.85.
			if (!modelNodes.contains(nodeIdx) && !(rand.nextDouble()<0.15)){
				SNGPNode s = null;
				// The node picks which input to replace, a new successor is chosen for that input,
				// and depth and levels are refreshed before evaluation. Levels are refreshed only
				// when s is not null.
				int inputIdx=tempPop.nodes[nodeIdx].chooseSuccessorToBeFixed();
				s = tempPop.chooseSuccessorOfNode(tempPop.nodes[nodeIdx], inputIdx, true);
				tempPop.succMutationReplace(nodeIdx,inputIdx,s);
				tempPop.nodes[nodeIdx].updateTreeDepth();
				if (s!=null)
					s.updateLevelsToRoot();
				try {
					tempPop.evaluatePopulationDirectV(false);
				} catch (Exception e){
					// An evaluation error is only printed; the comparison below still runs on
					// tempPop.
					e.printStackTrace();
				}
				// Ties are accepted, so n counts accepted changes, not strict improvements.
				if (tempPop.getBestFitness() <= perturbedPop.getBestFitness()) {
					perturbedPop = tempPop;
					n++;
				}
			}
		}
		System.out.println("Perturbed nodes: " + n);
		return perturbedPop;
	}

	@Override
	public Population localTuning(Population pop) {
		int maxIterations = Main.parameters.getLsIterations();
		int iteration = 0;
		Population currPop = pop.getCopy(true);
		// With no transformed-variable nodes beyond the input variables there is nothing to tune,
		// and the copy is returned unchanged.
		if (Population.transformedVarNum<=SymbolicRegressionInstance.numOfVars)
			return currPop;
		System.out.println("--- Local tuning:");
		while (iteration < maxIterations) {
			Population tempPop = currPop.getCopy(true);
			// One iteration in four replaces two random tuning nodes; the others mutate the
			// constants of two nodes and mark them for re-evaluation.
			if (rand.nextDouble()<0.25){
				for (int i=0;i<2;i++) {
					// The index falls in the tuning block after the constants, head functions and
					// input variables. For example, constantNum 10, headFunctionNum 5, numOfVars 3
					// and transformedVarNum 8 give 18 + nextInt(5), which is node 18 to 22.
					int nodeIdx = Population.constantNum + PartitionedPopulation.headFunctionNum + (SymbolicRegressionInstance.numOfVars) + rand.nextInt(Population.transformedVarNum - SymbolicRegressionInstance.numOfVars);
					tempPop.applyReplaceMutationToNode(nodeIdx, false);
				}
			}else{
				for (int i=0;i<2;i++) {
					int nodeIdx = Population.constantNum + PartitionedPopulation.headFunctionNum + (SymbolicRegressionInstance.numOfVars) + rand.nextInt(Population.transformedVarNum - SymbolicRegressionInstance.numOfVars);
					tempPop.nodes[nodeIdx].mutateConstant();
					tempPop.nodes[nodeIdx].setReevaluate();
				}
			}
			try {
				tempPop.evaluatePopulationDirectV(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Uses the same no-worse rule as evolvePopulation; only strict gains are printed.
			if (currPop.getBestFitness() >= tempPop.getBestFitness()) {
				if (currPop.getBestFitness() > tempPop.getBestFitness()) {
					System.out.println("    iteration " + iteration + ".\t" + currPop.getBestFitness() + " -> " + tempPop.getBestFitness());
				}
				currPop = tempPop;
				currPop.updateBestPredecessors();
			}
			iteration++;
		}
		return currPop;
	}

	@Override
	public String printSRModelImplicit() {
		return currentPop.nodes[currentPop.absoluteBestIndex].toInfixNotationMatlab();
	}

	@Override
	public String getFinalModelPerformance(){
		// Re-evaluates with the true flag, so the hits and fitness reflect the final population.
		// The result is hits and fitness, each followed by a tab.
		currentPop.evaluatePopulationDirectV(true);
		SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
		String trainingPerformance = bestNode.hits + "\t" + bestNode.fitness + "\t";
		return trainingPerformance;
	}
}
