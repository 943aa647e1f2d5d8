/*
 * Evolves a population of symbolic models scored by ordinal Lasso regression, and keeps a mutated
 * copy only when its fitness is not worse and its hits are not lower. The run is split into
 * epochs. At each epoch boundary the current population is archived. Once the archive holds one
 * entry per configured thread, the best archived population becomes current, a policy is derived
 * from it and a new training subset is drawn; otherwise the solver rolls back to the last epoch
 * population. The shared instance `sri` holds the current data, subset, policy and correlation
 * parameters, so these are reset before each re-evaluation.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.populations.Population;
import lanroVan.utils.PopulationsArchive;
import lanroVan.utils.TrainingDataSubset;
import lanroVan.utils.Utils;

public class SolverSimpleLassoOrdinalCrossVal extends SolverSimpleLasso {
	
	/**
	 * Both constructors call setControlParameters after the superclass constructor, so
	 * maxGenerations always comes from Main.parameters.
	 */
	public SolverSimpleLassoOrdinalCrossVal(int seqLength, Main.Move move, Main.Selection selection) {
		super(seqLength, move, selection);
		setControlParameters();
	}

	public SolverSimpleLassoOrdinalCrossVal(int seqLength, Main.Move move, Main.Selection selection, int maxIter, double x[][], double y[]) {
		super(seqLength, move, selection, maxIter, x, y);		
		setControlParameters();
	}	

    /**
     * Runs the superclass setup first, so maxGenerations set here replaces any value set there.
     */
    public void setControlParameters() {
    	super.setControlParameters();    	
        maxGenerations = Main.parameters.getMaxGenerations();
    }
    
    public void printSolverStatus(String status) {
		System.out.println("\n" + status + ": Simple Lasso - Ordinal with Cross-validation: " + Main.datasetTrain.getName()); 
		System.out.println("================================================================================================");
    }
        
    public String getSolverName() {
    	return "_SolverSimpleLassoOrdinalCrossVal_" + seqLength + "_" + selectionType + "_" + moveType;
    }
      
    /**
     * Opens the file in append mode, so each call adds one tab-separated "epoch fitness r2" line
     * after earlier epochs; an I/O error is printed and not rethrown.
     */
    public void saveRunStatToFile(String fileName, int epoch, double fitness, double r2) {    
		try {    
			FileWriter vystup = new FileWriter(fileName + ".txt", true);  
			BufferedWriter bw = new BufferedWriter(vystup);								
	
		    bw.write(epoch + "\t" + fitness + "\t" + r2 + "\n");
		
			bw.close();	
			vystup.close();
		} catch (Exception e){
			e.printStackTrace();
		}		
    }
    
    /**
     * Overwrites resultsDir + fileName + ".m" with a "function V = name(x)" header followed by the
     * model text; returns null if an exception occurs before printSRModelMatlab returns.
     */
    public String saveModelToFile(String fileName) {    
		String model = null;
		String header = "function V = " + fileName + "(x)\n\n";
		
		try {    
			FileWriter vystup = new FileWriter(Main.resultsDir + fileName + ".m", false);  
			BufferedWriter bw = new BufferedWriter(vystup);					
			
			model = printSRModelMatlab(fileName);
			bw.write(header + model);
			
			bw.close();	
			vystup.close();
		} catch (Exception e){
			e.printStackTrace();
		}		
		return model;
	}    
    
    /**
     * Draws a subset and loads its inputs, next states, rewards and weights into sri as the
     * current data.
     */
    public TrainingDataSubset chooseTrainingDataSubset(double portion) {    
    	TrainingDataSubset tds = sri.chooseTrainingDataSubsetImplicit(portion);
    	sri.setCurrentData(tds.chosenDataX, tds.chosenNextStates, tds.chosenRewards, tds.chosenStateWeights);
    	return tds;
    }
    
    /***
	 * evolve the population for maxGeneration iterations
	 * 
	 * @param initialPopulation
	 */
    Population evolvePopulation(Population initialPopulation, boolean withModel) {		
    	int epochId = 0;
    	PopulationsArchive pa = null;
    	double maxChanges = 1.0; // rate of applied changes in derive policy (1 = all)
    	
    	// Sized for every training sample; stays all zeros until the first archive population is
    	// accepted and derives a policy.
    	int[] completeDatasetPolicy = new int[SymbolicRegressionInstance.numOfSamplesTrain];		
    	double completeDatasetFitness = 0;
    	int completeDatasetHits = 0;
    	
    	currentPop = initialPopulation;			
		// set correlation matrixes before starting generations
		sri.calculateParametersForCorrelationImplicit();
	
		try {
			// Evaluated before any subset is chosen; the resulting fitness and hits are the
			// reference values first given to getBestPopOrdinal.
			currentPop.evaluatePopulationWithLassoRegressionOrdinal(nbRegressors, nbPredictors, false);		// no dataset for prediction

			completeDatasetFitness = currentPop.linearRegressionFitness;
	    	completeDatasetHits = currentPop.hits;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// chose the first subset used for training
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(trainingSubsetPortion);
		// The subset changed above, so the correlation parameters are recomputed after the policy
		// is initialised.
		int subsetPolicy[] = sri.initializePolicy();	
		sri.calculateParametersForCorrelationImplicit();
		
		currentPop.executeWholePopulation();

		currentPop.reevaluatePopulationLassoOrdinal(nbRegressors, nbPredictors, false, false);
		Population lastEpochPop = currentPop.getCopy(true);	// this is the first population
					
		// epochId is post-incremented, so the initial model is tagged 0 and the first epoch
		// boundary uses 1.
		String lastEpochModel = saveModelToFile(Main.modelFile, Utils.idAsText(epochId++));
		
		int generation = 0;
		int epochGenerations = 0;
		double oldBest;	
		
		System.out.println("0.\tInitial fitness: " + currentPop.linearRegressionFitness);
		
		while (generation < maxGenerations) {						
			// apply mutation and create new population
			Population tempPop = currentPop.getCopy(true);  // deep copy
			
			tempPop.applyMutationsToPopulation(selectionType, seqLength);
                
            try {
				tempPop.evaluatePopulationWithLassoRegressionOrdinal(nbRegressors, nbPredictors, false);
			} catch (Exception e) {
				e.printStackTrace();
				tempPop.linearRegressionFitness = Double.MAX_VALUE;	// a copy that could not be evaluated is rejected
			}
                                            
            generation++;
            epochGenerations++;
			
			// Ties are accepted, so neutral mutations can drift: with current 0.5 / 10 hits, a
			// copy with 0.5 / 10 replaces it, while 0.4 / 9 is rejected because hits dropped.
			if ((currentPop.linearRegressionFitness >= tempPop.linearRegressionFitness) && (currentPop.hits <= tempPop.hits)){ // if fitness is not worse and hits are not lower, update	
				oldBest = currentPop.linearRegressionFitness;
				tempPop.updateBestPredecessors();	// increase the number of correct predecessors from the best genome found so far								
				currentPop = tempPop;
				// Progress is printed only on a strict fitness improvement, not on accepted ties.
				if (oldBest > tempPop.linearRegressionFitness) {
					System.out.print(generation + ".\tbest fitness: " + currentPop.linearRegressionFitness + " / " + currentPop.hits);
					System.out.println(" , r^2: " + currentPop.r2);
				}	
								
				// The absolute best is tracked across epochs and changes only when an accepted
				// population beats it, even if a later rollback discards that population.
				if (absoluteBestFitness > currentPop.linearRegressionFitness) {					
					absoluteBestFitness = currentPop.linearRegressionFitness;
					absoluteBestHits = currentPop.hits;
					absoluteBestSize = currentPop.nodes[currentPop.absoluteBestIndex].getTreeSize();
				}				
			}
			
			// For example, with an epoch length of 50 and 4 threads, the archive is compared every
			// 200 generations.
			if (epochGenerations == Main.parameters.getEpochLength()) {
				epochGenerations = 0;
				
				// add any new value to the populations archive
				if (pa == null)
					pa = new PopulationsArchive(currentPop);
				else
					pa.add(currentPop);
						
				if (pa.size() == Main.parameters.getNbOfThreads()) {		// expected archive size, check the fitness of all values on data subset
					// A null result means no archived population passed the comparison against the
					// complete-dataset policy, fitness and hits.
					Population p = pa.getBestPopOrdinal(trainingSubset, completeDatasetPolicy, completeDatasetFitness, completeDatasetHits); 
					if (p != null) {
						currentPop = p;
												
						// The policy derived here becomes the reference policy for the next
						// archive comparison and for calculateFitnessOnCompleteDataset.
						completeDatasetPolicy = currentPop.derivePolicyLasso(maxChanges);								
						lastEpochModel = saveModelToFile(Main.modelFile, Utils.idAsText(epochId));
						
						System.out.print("  --- policy update( " + epochId + " ) based on the best population in the archive: ");
																								
						// Captured before the switch to a new subset, so the run statistics record
						// the values of the epoch just finished.
						double currFitness = currentPop.linearRegressionFitness;
						double currR2 = currentPop.r2;
						
						// prepare the next epoch on a new training subset			
						if (generation < maxGenerations) {					
							try {
								trainingSubset = sri.chooseTrainingDataSubsetImplicit(trainingSubsetPortion);					

								// Steps run in the same order as at the start: execute trees,
								// derive the subset policy, recompute correlation, then
								// re-evaluate.
								currentPop.executeWholePopulation();

								subsetPolicy = currentPop.derivePolicyLasso(maxChanges);
								sri.calculateParametersForCorrelationImplicit();

								currentPop.reevaluatePopulationLassoOrdinal(nbRegressors, nbPredictors, true, false);
								lastEpochPop = currentPop.getCopy(true);

								// calculate also the fitness on the whole dataset to select the best population
								completeDatasetFitness = calculateFitnessOnCompleteDataset(completeDatasetPolicy, subsetPolicy);	
								// Hits come from currentPop on the subset, while the fitness comes
								// from the full-dataset copy.
								completeDatasetHits = currentPop.hits;
							} catch (Exception e) {
								e.printStackTrace();
							}		
						} 

						saveRunStatToFile(Main.runStatFile, epochId, currFitness, currR2);
								
						System.out.print(generation + ".\tbest fitness: " + currentPop.linearRegressionFitness + " / " + currentPop.hits);
						System.out.println(" , r^2: " + currentPop.r2);								
					} else {  // no acceptable population
						// Rolls back to the last accepted epoch population and re-applies the same
						// training subset, so sri matches that population again.
						currentPop = lastEpochPop.getCopy(true);  // use deep copy of previous best population 	
						
						sri.setTrainingDataSubsetImplicit(trainingSubset);							

						currentPop.executeWholePopulation();
						saveModelToFile(Main.modelFile, Utils.idAsText(epochId));										

						try {
							subsetPolicy = currentPop.derivePolicyLasso(maxChanges);
							sri.calculateParametersForCorrelationImplicit();
																		
							currentPop.reevaluatePopulationLassoOrdinal(nbRegressors, nbPredictors, true, false);
						} catch (Exception e) {
							e.printStackTrace();
						}								
						System.out.println("\n\n=========== No acceptable new population --> returned back to the last epoch population ============\n\n");
						
					}								
					// Clearing the archive means the next comparison needs another full set of
					// thread-count epochs.
					pa = null;
				} else {  // archive not yet full, just return to the last "best" population
					// The archive keeps the evolved population, but evolution restarts from the
					// last epoch population, so this epoch's accepted changes are dropped from the
					// working population.
					currentPop = lastEpochPop.getCopy(true);  // use deep copy of previous best population  											
					
					currentPop.executeWholePopulation();
					currentPop.reevaluatePopulationLassoOrdinal(nbRegressors, nbPredictors, true, false);
					
					// Saves the stored model text of the last epoch under this epoch's id instead
					// of printing the current model again.
					saveThisModelToFile(Main.modelFile + "_" + Utils.idAsText(epochId), lastEpochModel);
					saveRunStatToFile(Main.runStatFile, epochId, currentPop.linearRegressionFitness, currentPop.r2);					
					
					System.out.print("  --- ( " + epochId + ") policy did not change for " + pa.size() + " times\n");																		
				}
				epochId++;				
			}		
		} // end of generations
	    		
		// Switches sri to the full dataset (portion 1.0); the returned subset is not needed here.
		sri.chooseTrainingDataSubsetImplicit(1.0);

		currentPop.executeWholePopulation();
		currentPop.derivePolicyLasso(maxChanges);		// derive new policy after the last generations
		sri.calculateParametersForCorrelationImplicit();
		currentPop.reevaluatePopulationLassoOrdinal(nbRegressors, nbPredictors, true, false);		
		
		currentPop.calculateHasConstantValueForWholePopulation();
				
		System.out.println("LASSO final fitness: " + currentPop.linearRegressionFitness + " / " + currentPop.hits);
		
		return currentPop;
	}
    
	/**
	 * Leaves sri on the full dataset; the static policy is copied element by element, so later
	 * policy changes do not alter the returned array.
	 */
	int[] calculateCompletePolicy(int nbRegressors, int nbPredictors, int maxChanges) {
		int[] completePolicy = new int[SymbolicRegressionInstance.numOfSamplesTrain];		
    	// derive the policy on the whole dataset
	
		sri.chooseTrainingDataSubsetImplicit(1.0);
		currentPop.executeWholePopulation();
		
		try {			
			currentPop.derivePolicyLasso(maxChanges);
			
			for (int i = 0; i < SymbolicRegressionInstance.numOfSamplesTrain; i++) 
				completePolicy[i] = SymbolicRegressionInstance.policy[i];
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return completePolicy;
	}
	
	/**
	 * Works on a deep copy, so currentPop's fitness is untouched. sri is switched to full data
	 * with the complete policy, then set back to the training subset and subset policy.
	 */
	double calculateFitnessOnCompleteDataset(int completePolicy[], int subsetPolicy[]) {
		Population tempPop = currentPop.getCopy(true);
		sri.chooseTrainingDataSubsetImplicit(1.0);		
		tempPop.executeWholePopulation();
		sri.setPolicy(completePolicy);
		sri.calculateParametersForCorrelationImplicit();
		tempPop.reevaluatePopulationLassoOrdinal(nbRegressors, nbPredictors, true, true);
		
		sri.setTrainingDataSubsetImplicit(trainingSubset);
		sri.setPolicy(subsetPolicy);
		sri.calculateParametersForCorrelationImplicit();
		
		return tempPop.linearRegressionFitness;
	}
    
	/**
	 * Forces every node to be re-evaluated, then clears the flags so later evaluations are
	 * incremental again.
	 */
	public void recalculateSolverPerformance() {
		try {
			currentPop.setAllToReevaluate();
			currentPop.evaluatePopulationWithLassoRegressionOrdinal(nbRegressors, nbPredictors, true);		
			currentPop.resetAllToReevaluate();
			currentPop.updateBestPredecessors();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	    
    /**
     * Compares the incrementally maintained fitness with a full recomputation using exact
     * equality, printing a message on any difference.
     */
    void checkCorrectnessOfPopulationFitness(Population tempPop, int iteration) {
		if (tempPop.evaluateComparePopulationImplicit() == false)  // recalculate the fitness for nodes with differences
			System.out.println("       " + iteration + ".  Error: incorrect fitness!!! ");
		
		double expectedFitness = tempPop.linearRegressionFitness;
		tempPop.setAllToReevaluate();
		
		try {
			tempPop.evaluatePopulationWithLassoRegressionOrdinal(nbRegressors, nbPredictors, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (expectedFitness != tempPop.linearRegressionFitness)
			System.out.println("       " + iteration + ".  Error: incorrect fitness!!! " + expectedFitness + " / " + tempPop.linearRegressionFitness);		
	}
    
    /**
     * Writes one line per sample: its features (xTrainSamples is indexed [feature][sample]), V,
     * RHS, the next state under the policy's action, the predicted next value and that action's
     * reward.
     */
    public void saveResults(String fileName, double[][] xTrainSamples, double[][][] nextStates, double[][] rewards, double[] weights) { 
		try {			
			// The current data must be set first so the V, RHS and next-state values are computed
			// on the supplied samples.
			sri.setCurrentData(xTrainSamples, nextStates, rewards, weights);
			double[] valuesV = currentPop.getVFunctionValues(nbRegressors, nbPredictors);    // get the best models from the best population
			double[] valuesRHS = currentPop.getRHSValues(nbRegressors, nbPredictors);
			double[] valuesNext = currentPop.getNextStatesByPolicyValues(nbRegressors, nbPredictors);
					
			FileWriter vystup = new FileWriter(fileName + ".txt", false);  
			BufferedWriter bw = new BufferedWriter(vystup);								
			for (int i = 0; i < xTrainSamples[0].length; i++) {
				for (int j = 0; j < xTrainSamples.length; j++)
					bw.write(xTrainSamples[j][i] + " ");
				
				bw.write(valuesV[i] + " ");
				bw.write(valuesRHS[i] + " ");
				
				// The policy entry selects which action's next state and reward are written for
				// sample i.
				int p = SymbolicRegressionInstance.policy[i];
				for (int k = 0; k < nextStates[i][p].length; k++) 
					bw.write(nextStates[i][p][k] + " ");
				
				bw.write(valuesNext[i] + " ");
				bw.write(SymbolicRegressionInstance.currentRewards[i][p] + "");
				
				bw.write("\n");
			}
			
			bw.close();	
			vystup.close();
		} catch (Exception e){
			e.printStackTrace();
		}
	}	
    
    public void saveResultsAll(String fileName, double[][] xTrainSamples, double[][][] nextStates, double[][] rewards) { 
		try {			
			// The arrays are sized from the current data while the loop runs over xTrainSamples,
			// so both must hold the same number of samples.
			double[] valuesV = new double[SymbolicRegressionInstance.currentDataX[0].length];
			double[] valuesNext = new double[SymbolicRegressionInstance.currentDataX[0].length];
			currentPop.getAllStatesValuesByPolicy(nbRegressors, nbPredictors, valuesV, valuesNext);
					
			FileWriter vystup = new FileWriter(fileName + ".txt", false);  
			BufferedWriter bw = new BufferedWriter(vystup);								
			for (int i = 0; i < xTrainSamples[0].length; i++) {
				for (int j = 0; j < xTrainSamples.length; j++)
					bw.write(xTrainSamples[j][i] + " ");
				
				bw.write(valuesV[i] + " ");
				int p = SymbolicRegressionInstance.policy[i];
				for (int k = 0; k < nextStates[i][p].length; k++) 
					bw.write(nextStates[i][p][k] + " ");
				
				bw.write(valuesNext[i] + " ");
				bw.write(SymbolicRegressionInstance.currentRewards[i][p] + "");
				
				bw.write("\n");
			}
			
			bw.close();	
			vystup.close();
		} catch (Exception e){
			e.printStackTrace();
		}
	}	
    
    /**
     * Returns "hits<TAB>fitness<TAB>absoluteBestFitness" after a full re-evaluation, or an empty
     * string if evaluation throws.
     */
    public String getFinalModelPerformance() {
    	String performanceTrain = "";
    	try {			    		
			currentPop.setAllToReevaluate();
			currentPop.evaluatePopulationWithLassoRegressionOrdinal(nbRegressors, nbPredictors, true);				
			performanceTrain = currentPop.hits + "\t" + currentPop.linearRegressionFitness + "\t" + absoluteBestFitness; 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return performanceTrain;
    }

}
