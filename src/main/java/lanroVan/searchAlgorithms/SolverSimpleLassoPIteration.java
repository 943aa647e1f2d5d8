package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNodeRotatedVar;
import lanroVan.populations.PartitionedPopulation;
import lanroVan.populations.Population;
import lanroVan.utils.PopulationsArchive;
import lanroVan.utils.TrainingDataSubset;
import lanroVan.utils.Utils;

/**
 * Lasso-based search run in epochs, with an archive of candidate populations, validation on
 * held-out data and policy updates between rounds.
 */
public class SolverSimpleLassoPIteration extends SolverSimpleLasso{

	
	public SolverSimpleLassoPIteration(int seqLength, Main.Move m, Main.Selection selection) {
		super(seqLength, m, selection);
		setControlParameters();
	}
	public SolverSimpleLassoPIteration(int seqLength, Main.Move m, Main.Selection selection, int maxIter,
			double[][] x, double[] y) {
		super(seqLength, m, selection, maxIter, x, y);
		setControlParameters();
	}
	
	@Override
	public void setControlParameters(){
		super.setControlParameters();
	}
	
	@Override
	public void printSolverStatus(String s){
		System.out.println("\n" + s + ": Simple Lasso - Implicit P-Iteration: " +  Main.datasetTrain.getName());
		System.out.println("==========================================================================================================");
	}
	
	@Override
	public String getSolverName(){
		return "_SolverSimpleLassoPIteration_";
	}
	
	public void savePolicyToFile(String fileName, String iteration){
		// The iteration text is appended after an underscore, so "policy" with "3" is written to
		// policy_3.txt.
		fileName = fileName.concat("_" + iteration);
		this.savePolicyToFile(fileName);
	}
	
	@Override
	public void savePolicyToFile(String fileName){
		// creating
		FileWriter vystup;
		BufferedWriter bw;
		try {
			// Overwrites any earlier file of the same name in resultsDir.
			vystup = new FileWriter(Main.resultsDir + fileName+".txt", false);
			bw = new BufferedWriter(vystup);
				
			bw.write(sri.printPolicy());
			
			bw.close();
			vystup.close();
		}
		catch (Exception e) {
		e.printStackTrace();
		}	
	}
	
	
	public void saveRunStatToFile(String fileName, int epoch, double fitness, double r2){
		// creating
		FileWriter vystup;
		BufferedWriter bw;
		try {
			// Appends one line, epoch then tab then fitness. The path is used as given, without
			// resultsDir.
			vystup = new FileWriter(fileName+".txt", true);
			bw = new BufferedWriter(vystup);
				
			bw.write(epoch + "\t" + fitness + "\n");
			
			bw.close();
			vystup.close();
		}
		catch (Exception e) {
		e.printStackTrace();
		}	
	}
	
	@Override
	public String saveModelToFile(String fileName){

		// Stays null if building the model text throws.
		String model = null;
		// MATLAB requires the function name to match the .m file name, so fileName must be a valid
		// MATLAB identifier.
		String header = "function [V, phi, th] = " + fileName + "(x)\n\n";
		
		
		// creating
		FileWriter vystup;
		BufferedWriter bw;
		try {
			vystup = new FileWriter(Main.resultsDir + fileName+".m", false);
			bw = new BufferedWriter(vystup);
			
			model = printSRModelMatlabImplicit(fileName);
			bw.write(header + model);
			
			bw.close();
			vystup.close();
		}
		catch (Exception e) {
		e.printStackTrace();
		}
 		
		
		return model;
	}
	
	@Override
	public TrainingDataSubset chooseTrainingDataSubset(double portion){
		// Get training dataset
		TrainingDataSubset tds = sri.chooseTrainingDataSubsetImplicit(portion);
		
		return tds;
	}

	@Override
	Main.Selection determineNodeSelectionType(int generation){
		
		// The last getConstantNodeSelectionPeriod() generations of each epoch use constant node
		// selection. With epoch length 100 and period 20, epoch generations 80 to 99 use it, since
		// the counter passed in is 0-based.
		if (generation >= (Main.parameters.getEpochLength() - Main.parameters.getConstantNodeSelectionPeriod()))
			return Main.Selection.ConstantNode;
		else
			return selectionType;
			
	}
	
	@Override
	Population evolvePopulation(Population initialPopulation, boolean withModel){
		
		int modelId = 0;
		Population lastEpochPop;
		
		// Algorithm variables
		PopulationsArchive pa = null;
		// Never changed here, so every policy derivation in this method uses a ratio of 1.0.
		double changesRatio = 1.0;
		
		// The current population is the initial one
		currentPop = initialPopulation;
		
		// Get the complete dataset for evaluation
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(1.0);
		// Set the whole data as the training at the beginning
		{
			// The complete data set is made current first, so that completeSetPolicy and the
			// initial fitness refer to all states.
			sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, 	trainingSubset.chosenStateWeights);
		}
		// Initial policy derivation on the whole dataset
		int[] completeSetPolicy = sri.initializePolicy();
		
		// Set required statistics for the correlation computation on the dataset for the correlation calculation
		sri.calculateParametersForCorrelationImplicit();
		
		// Initial evaluation of the initial random population on the whole dataset
		currentPop.reevaluatePopulationImplicit(nbRegressors, nbPredictors, false, false);
		
		{ // Local tuning
			currentPop = localTuningOfIdentityNodes(currentPop);
		}
		
		double completeSetFitness = currentPop.linearRegressionFitness;
		System.out.println("0.\tInitial fitness: " + completeSetFitness);
		
		// Generate a nontrivial training dataset
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(trainingSubsetPortion);
		// Set the training dataset as the data used for policy update and initially for policy evaluation
		{
			// Switches to the training subset. From here on, mutations are evaluated on this
			// subset until the next archive round.
			sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, 	trainingSubset.chosenStateWeights);
		}
		// Initial policy derivation on the training subset
		int[] trainingSubsetPolicy = sri.initializePolicy();
		
		// Set required statistics for the correlation computation on the actual dataset
		sri.calculateParametersForCorrelationImplicit();
		
		// Initial evaluation of the initial random population on the actual training set
		currentPop.reevaluatePopulationImplicit(nbRegressors, nbPredictors, false, false);
		// Updating the best individual (before LS)
		currentPop.updateBestPredecessors();
		
		// Determine the validation subset and the corresponding policy
		// In case of complete dataset training set is the same like the validation set
		int[] validationSubsetPolicy;
		if (trainingSubsetPortion < 1.0)
			{
			validationSubset = sri.getComplementToDataSubsetImplicit(trainingSubset);
			// Set the current data to the validation subset, to obtain its policy
			{ 
			sri.setCurrentData(validationSubset.chosenDataX, validationSubset.chosenNextStates, validationSubset.chosenRewards, validationSubset.chosenStateWeights);
			}
			validationSubsetPolicy = sri.initializePolicy();
			
			// Set back the training subset as the current, for the policy update
			{
			sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
			}
			// The validation policy was derived with the validation data as current, so the
			// training data and its policy are restored for the search.
			sri.setPolicy(trainingSubsetPolicy);
			
		} else // train set equals validation set
			{
			// With a portion of 1.0 or more, validation and training share the same subset object
			// and the same policy.
			validationSubset = trainingSubset;
			validationSubsetPolicy = trainingSubsetPolicy;
			}
		
		
		// Snapshot used to restart each epoch while the archive is still filling, and to fall back
		// to when no archived population is accepted.
		lastEpochPop = currentPop.getCopy(true);
		
		// The initial model is saved with id 0. The post-increment makes the first epoch use id 1.
		String lastEpochModel = saveModelToFile(Main.modelFile, Utils.idAsText(modelId++));
		
		// Initialize evolving
		int nbOfEpochs = 0;
		int epochGenerations = 0;
		int totalGenerations = 0;
		
		// Loop through generations
		while((totalGenerations < Main.parameters.getMaxGenerations()) && (nbOfEpochs < Main.parameters.getMaxEpochs())){
			
			// Mutations work on a copy, so currentPop stays unchanged unless the result is
			// accepted.
			Population tempPop = currentPop.getCopy(true);
			
			// apply tournament selection or roulette wheel according to the test setting
			Main.Selection actualNodeSelectionType = determineNodeSelectionType(epochGenerations);
			tempPop.applyMutationsToPopulation(actualNodeSelectionType, seqLength);
			
			// find best in new population and compare with current best
			try{
				// If evaluation throws, the trace is printed and tempPop is still compared using
				// whatever fitness it holds.
				tempPop.evaluatePopulationWithLassoRegressionImplicit(nbRegressors, nbPredictors, false);
			}catch(Exception e){
				e.printStackTrace();
			}
						
			totalGenerations++;
			epochGenerations++;
			
			// Update population if there is no deterioration
			if (currentPop.linearRegressionFitness >= tempPop.linearRegressionFitness)
				{
					// Fitness is minimised here, so equal fitness is accepted. This lets the
					// population drift across plateaus.
					double oldBest = currentPop.linearRegressionFitness; 
					tempPop.updateBestPredecessors();
					currentPop = tempPop;
					
					// Display status calculated on the subset on which the population was trained
					if (oldBest > tempPop.linearRegressionFitness)
						System.out.println(totalGenerations + ".\tbest fitness: " + currentPop.linearRegressionFitness + " / " + currentPop.hits);
				}

			// The best individual during the run
			if (absoluteBestFitness > currentPop.linearRegressionFitness)
			{
				absoluteBestFitness = currentPop.linearRegressionFitness; // best linear fitness
				absoluteBestHits = currentPop.hits;
				absoluteBestSize =  currentPop.nodes[currentPop.absoluteBestIndex].getTreeSize();
			}
			
			// In the middle of the epoch local tuning of identity nodes
			if (epochGenerations ==Main.parameters.getEpochLength()/2) 
			{
				currentPop = localTuningOfIdentityNodes(currentPop);
			}
				
			// At the end of the epoch
			if (epochGenerations ==Main.parameters.getEpochLength())  // when last population in epoch, apply local tuning and policy update
			{
				
				{
				// Apply local tuning to obtain better approximation of all states before policy update
				currentPop = localTuning(currentPop);
				// The epoch counter is reset here, so the next epoch starts selection and
				// mid-epoch tuning from generation 0.
				epochGenerations = 0;
				}

				if (pa == null) pa =  new PopulationsArchive(currentPop); else pa.add(currentPop);

				// The archive gains one locally tuned population per epoch. Only after
				// getNbOfThreads() epochs is the best one picked on the validation data and
				// nbOfEpochs counted, so the loop limit getMaxEpochs() counts archive rounds, not
				// single epochs.
				if (pa.size() == Main.parameters.getNbOfThreads()) // achieved enough number of extracted populations for the archive
				{
					// Choose the best one according to the validation fitness measure
					Population p =  pa.getBestPopGPI(validationSubset, validationSubsetPolicy, Double.POSITIVE_INFINITY); 
					
					// validation fitness is OK --> accept
					if (p != null) 
						{
						
						currentPop = p;
						
						// Get the complete dataset for evaluation
						trainingSubset = sri.chooseTrainingDataSubsetImplicit(1.0);
						// Set the whole data as the current data
						{
							sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, 	trainingSubset.chosenStateWeights);
						}
						// Set the policy derived on the complete dataset
						sri.setPolicy(completeSetPolicy);
						
						// Set required statistics for the correlation computation on the dataset for the correlation calculation
						sri.calculateParametersForCorrelationImplicit();
						
						// This time the final evaluation of the best population on the whole training dataset
						currentPop.reevaluatePopulationImplicit(nbRegressors, nbPredictors, false, true);
						
						// Save model
						lastEpochModel = saveModelToFile(Main.modelFile, Utils.idAsText(modelId));
						// Save run statistics
						saveRunStatToFile(Main.runStatFile, modelId, currentPop.linearRegressionFitness, currentPop.r2);
						
						// The policy is rederived on all data from the accepted population. It is
						// stored so that the next accepted population is evaluated against it.
						completeSetPolicy = currentPop.derivePolicyLasso(changesRatio); 
						
						System.out.println("(model " + modelId + "): policy updated based on the best population in the archive\n");
						
						// Update training and validation dataset and continue with the policy update rules
						// No need to update the dataset at the last iteration
						if (totalGenerations < Main.parameters.getMaxGenerations())
							{
							try{
								
								// Choose training subset given the portion, or set of data identical to the test set
								if (trainingSubsetPortion < 1.0) {
									
									// Generate a nontrivial training datasubset
									trainingSubset = sri.chooseTrainingDataSubsetImplicit(trainingSubsetPortion);
									// Set the training dataset as the data used for policy update and initially for policy evaluation
									{
										sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, 	trainingSubset.chosenStateWeights);
									}
									// Initial policy derivation on the training subset
									trainingSubsetPolicy = currentPop.derivePolicyLasso(changesRatio);
									
									// Derive the validation subset as the complement to training and validate the last population on the validation set
									validationSubset = sri.getComplementToDataSubsetImplicit(trainingSubset);
									// Set the current data to the validation subset, to obtain its policy
									{ 
									sri.setCurrentData(validationSubset.chosenDataX, validationSubset.chosenNextStates, validationSubset.chosenRewards, validationSubset.chosenStateWeights);
									}
									// Validation policy
									validationSubsetPolicy = currentPop.derivePolicyLasso(changesRatio);
									
									// Set back the training subset as the current, for the policy update
									{
									sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
									}
									sri.setPolicy(trainingSubsetPolicy);
									
								} else // train set equals validation set
									{
									trainingSubset = sri.chooseTrainingDataSubsetImplicit(1.0);
									trainingSubsetPolicy = completeSetPolicy;
									validationSubset = trainingSubset;
									validationSubsetPolicy = trainingSubsetPolicy;
									}
								
								// Set required statistics for the correlation computation on the actual dataset
								sri.calculateParametersForCorrelationImplicit();
								
								// Evalute chosen pop on the TRAINING DATASET
								currentPop.reevaluatePopulationImplicit(nbRegressors, nbPredictors, false, false);
								// Updating the best individual with the rotated individuals
								currentPop.updateBestPredecessors();
								
								// Save this population for further comparison
								lastEpochPop = currentPop.getCopy(true);

								}catch (Exception e) {
								e.printStackTrace();
								}			
							} // Re-setting the data for iterating + policy update
							
							System.out.println(totalGenerations + ".\tbest fitness: " + currentPop.linearRegressionFitness + " / " + currentPop.hits);
						
						} else // p==null
						{
							// A null result means no archived population was accepted. The search
							// then continues from the last accepted snapshot, with the training
							// data and policy that were current.
							currentPop = lastEpochPop.getCopy(true);
							
							// Set the current data and policy for the model update
							sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, 	trainingSubset.chosenStateWeights);
							sri.setPolicy(trainingSubsetPolicy);

							// Even-though the model does not change, but to eliminate removed variables from the model
							// Re-save the model, such that the correct set of variables is there
							saveModelToFile(Main.modelFile, Utils.idAsText(modelId));
							
							// Recompute the fitness of the restored old population
							try{
								// Calculate required stats
									sri.calculateParametersForCorrelationImplicit();
								// Evalute chosen pop on the dataset
									currentPop.reevaluatePopulationImplicit(nbRegressors, nbPredictors, true, false);
								// Restore the measure of fitness for possible elimination of a node in restored pop
									currentPop.updateBestPredecessors();
							}catch (Exception e) {
								e.printStackTrace();
							}
							System.out.println("\n\n=========== No acceptable new population --> returned back to the last epoch population ============\n\n");
					
						}
					
					// In case that the policy has changed or not, it is necessary
					// to reset the archive
					pa = null;
					
					nbOfEpochs++;
				
				} else 
				{  // archive not full yet, return back to the last population and save the model of the last epoch
					// Every epoch that does not fill the archive restarts from the same snapshot,
					// so the archived populations are separate runs from one common starting
					// point.
					currentPop = lastEpochPop.getCopy(true);
					
					// Save this model specific for the last epoch
					saveThisModelToFile(Main.modelFile + "_" + Utils.idAsText(modelId), lastEpochModel);
					// But save run statistics to keep the overall trend of GP
					saveRunStatToFile(Main.runStatFile, modelId, currentPop.linearRegressionFitness, currentPop.r2);
					
					// The closing brace at the end of the line above ends the else branch, so this
					// increment runs at every epoch end, whether or not the archive was full.
					System.out.print("(model " + modelId + "): policy did not change for " + pa.size() + " times\n\n");}
					modelId++;
				}
			
		}

		// Calculate final statistics of best
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(1.0);																						// If possible, to get the final info on all the states
		sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
		// Final statistics use all data and a policy rederived with a changes ratio of 1.0. The
		// returned policy array is not kept.
		currentPop.derivePolicyLasso(1.0);
		
		// Evaluate chosen pop on the DATASET 
		sri.calculateParametersForCorrelationImplicit();
		currentPop.reevaluatePopulationImplicit(nbRegressors, nbPredictors, false, true);
		currentPop.updateBestPredecessors();
		
		currentPop.calculateHasConstantValueForWholePopulation();
		System.out.println("LASSO final fitness: " + currentPop.linearRegressionFitness + " / " + currentPop.hits);
		
		return currentPop;
		
	}

	
	
	/**
	 * Hill climbing over identity nodes for getLsIterations() steps. One identity node is mutated
	 * per step, and the input population is left unchanged.
	 */
	public Population localTuningOfIdentityNodes(Population pop){
		int iteration = 0;
		
		Population currPop = pop.getCopy(true);
		
		int n = Main.parameters.getNbOfIdentityNodes();
		// With no identity nodes there is nothing to tune. This also keeps nextInt from getting a
		// zero bound.
		if (n == 0) return currPop;

		// for detailed analysis
		System.out.println("--- Identity nodes local tuning:");
		
		while(iteration < Main.parameters.getLsIterations()){
			
			Population tempPop = currPop.getCopy(true);
			
			// Mutate one randomly chosen identity node
			{
				for(int i = 0; i < 1; i++){
					// Identity nodes are the last n entries of the node array. With 50 nodes and n
					// = 5, indices 45 to 49 are picked.
					int nodeIdx = tempPop.nodes.length - n + Solver.rand.nextInt(n);
					tempPop.applyReplaceMutationToIdentityNode(nodeIdx);
				}
			}

						
			// find best in new population and compare with current best
			try{
				tempPop.evaluatePopulationWithLassoRegressionImplicit(nbRegressors, nbPredictors, false);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			iteration++;
			
			if(currPop.linearRegressionFitness >= tempPop.linearRegressionFitness){ // equal is accepted
				
				// Allways accepted - to copy the pred parameters
				if (currPop.linearRegressionFitness > tempPop.linearRegressionFitness)
					System.out.println("    iteration " + (iteration-1) + ".\t" + currPop.linearRegressionFitness + " -> " + tempPop.linearRegressionFitness);
				
				currPop = tempPop;
				currPop.updateBestPredecessors();
			}
		}
		
		return currPop;
	}

	@Override
	public Population localTuning(Population pop)
	{
		int iteration = 0;
		Population currPop = pop.getCopy(true);
		
		// Returns the unchanged copy when there are no rotated var nodes. This also keeps nextInt
		// below from getting a bound of zero or less, which throws IllegalArgumentException.
		if (Population.transformedVarNum <= SymbolicRegressionInstance.numOfVars) return currPop;
		
		{ // for detailed analysis
		System.out.println("--- Local tuning:");
		}
		
		while(iteration < Main.parameters.getLsIterations()){
			
			Population tempPop = currPop.getCopy(true);
			
			// Changing the rotated var
			if (rand.nextDouble() < 0.25) // just replace
			{
				for(int i = 0; i < 2; i++){
					// replace mutation is applied on a randomly chosen rotated var node, the rotation is forced to 1.0
					// (the derivative is also ok subject to rotation at 1.0)
					int nodeIdx = Population.constantNum + PartitionedPopulation.headFunctionNum + SymbolicRegressionInstance.numOfVars + Solver.rand.nextInt(Population.transformedVarNum - SymbolicRegressionInstance.numOfVars);
					int inputIdx = tempPop.applyReplaceMutationToNode(nodeIdx, false);
					((SNGPNodeRotatedVar)tempPop.nodes[nodeIdx]).c[inputIdx] = 1.0; // forcing rotation to 1.0, such that it does not change the derivative
				}
			} else // tune consts
			{
				for(int i = 0; i < 2; i++){
					int nodeIdx = Population.constantNum + PartitionedPopulation.headFunctionNum + SymbolicRegressionInstance.numOfVars + Solver.rand.nextInt(Population.transformedVarNum - SymbolicRegressionInstance.numOfVars);
					tempPop.nodes[nodeIdx].mutateConstant();
					// Marks the node for recomputation, so the mutated constant is taken into
					// account when the population is evaluated next.
					tempPop.nodes[nodeIdx].setReevaluate();
				}
			}
						
			// find best in new population and compare with current best
			try{
				tempPop.evaluatePopulationWithLassoRegressionImplicit(nbRegressors, nbPredictors, false);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			iteration++;
			
			if(currPop.linearRegressionFitness >= tempPop.linearRegressionFitness){ // equal is accepted

				// Allways accepted - to copy the pred parameters
				if (currPop.linearRegressionFitness > tempPop.linearRegressionFitness)
					{System.out.println("    iteration " + (iteration-1) + ".\t" + currPop.linearRegressionFitness + " -> " + tempPop.linearRegressionFitness);}
				
					{
					currPop = tempPop;
					currPop.updateBestPredecessors();
					}
				}		

		}
		
		return currPop;
	}
	
	@Override
	public void saveResults(String fileName, double[][] xTrainSamples, double[][][] nextStates, double[][] rewards, double[] weights){

		// creating
		FileWriter vystup;
		BufferedWriter bw;
		try {
			// Get the state value estimate and goal for the current data
			sri.setCurrentData(xTrainSamples, nextStates, rewards, weights);
			double[] valuesV = currentPop.getVFunctionValues(nbRegressors, nbPredictors);
			double[] valuesRHS = currentPop.getRHSValues(nbRegressors, nbPredictors);
			double[] valuesNext = currentPop.getNextStatesByPolicyValues(nbRegressors, nbPredictors);
			
			vystup = new FileWriter(fileName+".txt", false);
			bw = new BufferedWriter(vystup);
			// xTrainSamples is indexed [variable][sample], and one line is written per sample.
			// sri.policy must have an entry for every sample.
			for (int i=0; i< xTrainSamples[0].length; i++)
			{
				for(int j = 0; j < xTrainSamples.length; j++)
					bw.write(xTrainSamples[j][i] + " "); // input parameters of the state
				// state's V value
				bw.write(valuesV[i] + " ");
				// right hand side value
				bw.write(valuesRHS[i] + " ");
				// next state
				int p = sri.policy[i]; // Policy action taken in the state
				for(int k = 0; k < nextStates[i][p].length; k++)
					bw.write(nextStates[i][p][k] + " "); // found in the database by following the policy
				// next state's V
				bw.write(valuesNext[i] + " ");
				// transition reward
				bw.write (sri.currentRewards[i][p] + ""); // collected by following the policy
				bw.write("\n");
			}
			bw.close();
			vystup.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}

	
	public void saveResultsAll(String fileName, double[][] xTrainSamples, double[][][] nextStates, double[][] rewards){

		// creating
		FileWriter vystup;
		BufferedWriter bw;
		try {
			// Get the state value estimate for all the states
			double valuesV[] = new double[sri.currentDataX[0].length];
			double valuesNext[] = new double[valuesV.length];
			currentPop.getAllStatesValuesByPolicy(nbRegressors, nbPredictors, valuesV, valuesNext);
			
			vystup = new FileWriter(fileName+".txt", false);
			bw = new BufferedWriter(vystup);
			for (int i=0; i< xTrainSamples[0].length; i++)
			{
				for(int j = 0; j < xTrainSamples.length; j++)
					bw.write(xTrainSamples[j][i] + " "); // input parameters of the state
				// state's V value
				bw.write(valuesV[i] + " ");
				// next state
				int p = sri.policy[i]; // Policy action taken in the state
				for(int k = 0; k < nextStates[i][p].length; k++)
					bw.write(nextStates[i][p][k] + " "); // parameters of the next state
				// next state's V
				bw.write(valuesNext[i] + " ");
				// transition reward
				bw.write (sri.currentRewards[i][p] + ""); // collected by following the policy
				bw.write("\n");
			}
			bw.close();
			vystup.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	
	
	@Override
	public String getFinalModelPerformance(){
		
		String performanceTrain = "";
		
		try{
		// Calculate final statistics of best
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(1.0);
		sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
		
			currentPop.derivePolicyLasso(1.0);
			
			// Evaluate chosen pop on the TRAINING DATASET 
			sri.calculateParametersForCorrelationImplicit();
			currentPop.reevaluatePopulationImplicit(nbRegressors, nbPredictors, false, true);
			
			currentPop.updateBestPredecessors();
		
		// Tab-separated hits, fitness and best fitness of the run. The result stays empty if
		// evaluation throws.
		performanceTrain = currentPop.hits + "\t" + currentPop.linearRegressionFitness + "\t" + absoluteBestFitness;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return performanceTrain;
	};
	
	
}
