/*
 * Runs a Lasso-based ordinal search over a population of models. evolvePopulation mutates a copy
 * of the current population and keeps it when its fitness is not worse. Every piMaxEpochLength
 * generations it closes an epoch and archives the population. Once piNbTrials populations are
 * archived, getBestPopOrdinal may supply a new epoch baseline. Otherwise the search restarts from
 * the last epoch population. The shared sri instance holds the current data, policy and
 * correlation parameters, so setCurrentData must be followed by
 * calculateParametersForCorrelationImplicit before evaluation. The other methods re-evaluate the
 * population and write models, per-sample results and run statistics to files.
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

public class SolverSimpleLassoOrdinal extends SolverSimpleLasso {

	/**
	 * These control values are static, so each constructor call, through setControlParameters,
	 * overwrites them for every instance.
	 */
	static int piMaxEpochLength;
	static int piMinEpochLength;
	static int piNbTrials;

	public SolverSimpleLassoOrdinal(int seqLength, Main.Move m, Main.Selection selection) {
		super(seqLength, m, selection);
	
		setControlParameters();
	}
	
	public SolverSimpleLassoOrdinal(int seqLength, Main.Move m, Main.Selection selection, int maxIter, double[][] x, double[] y) {
		super(seqLength, m, selection, maxIter, x, y);
	
		setControlParameters();
	}
	
    @Override
    public void setControlParameters() {
    	
    	super.setControlParameters();
    	// maxGenerations is taken from the global parameters after the parent's setup, so this
    	// value is the one the loop uses. The archive size that triggers selection is the
    	// configured thread count.
    	maxGenerations = Main.parameters.getMaxGenerations();
    	piMaxEpochLength = Main.parameters.getEpochLength();
    	piNbTrials = Main.parameters.getNbOfThreads();
    }
	
	/**
	 * Prints the solver header
	 * @param s
	 */
    @Override
    public void printSolverStatus(String s) {
    	
    	System.out.println("\n"+s+": Simple Lasso - Ordinal: "+Main.datasetTrain.getName());
    	System.out.println("================================================================================================");
    }

    /**
     * Returns the name of the specific solver
     */
	@Override
	public String getSolverName() {
		// For seqLength 5 the name is "_SolverSimpleLassoOrdinal_5_" followed by the selection
		// type, "_" and the move type.
		return "_SolverSimpleLassoOrdinal_"+seqLength+"_"+selectionType+"_"+moveType;
	}
	
	public void saveRunStatToFile(String fileName, int epoch, double fitness, double r2) {
		
		try {
			// The file is opened in append mode, so each call adds one tab-separated line of
			// epoch, fitness and r2. Write errors are printed and then ignored.
			FileWriter vystup = new FileWriter(fileName+".txt", true);
			BufferedWriter bw = new BufferedWriter(vystup); 

			bw.write(epoch+"\t"+fitness+"\t"+r2+"\n");
	
			bw.close();
			vystup.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String saveModelToFile(String fileName) {
		// Stays null if printSRModelMatlab throws. The .m file is overwritten, and the header
		// turns the model into a MATLAB function named after the file.
		String model = null;
		String header = "function V = "+fileName+"(x)\n\n";
		try {
			FileWriter vystup = new FileWriter(Main.resultsDir+fileName+".m", false);
			BufferedWriter bw = new BufferedWriter(vystup); 
	
			model = printSRModelMatlab(fileName);
			bw.write(header+model);
			
			bw.close();
			vystup.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
	
	/**
	 * Selects a subset of the current dataset
	 */
	@Override
	public TrainingDataSubset chooseTrainingDataSubset(double portion) {
		
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(portion);
		// The chosen subset only takes effect in sri once it is set as current data. Later
		// evaluations then run on it.
		sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);	
		
		return trainingSubset;
	}

	/**
	 * Lasso - Implicit Policy algorithm. 
	 * 
	 * @param initialPopulation - population of solutions (controllers)
	 * @return The best solution in the population.
	 */
	@Override	
	Population evolvePopulation(Population initialPopulation, boolean withModel) {
		
		int epochId = 0;
		PopulationsArchive pa = null; 
		// Passed to derivePolicyLasso in the final step; 1.0 applies every change.
		double maxChanges = 1.0; // rate of applied changes in derive policy (1 = all)
		int[] completeDatasetPolicy = new int[SymbolicRegressionInstance.numOfSamplesTrain];
		double completeDatasetFitness = 0;
		int completeDatasetHits = 0;
		
		currentPop = initialPopulation;
		// Correlation parameters are computed for the data current on entry, before the initial
		// population is evaluated on it.
		sri.calculateParametersForCorrelationImplicit();
	    
	    // Evaluation of the initial population and initialisation of the current training data subset
		try {
			currentPop.evaluatePopulationWithLassoRegressionOrdinal(nbRegressors, nbPredictors, false);	
			currentPop.updateBestPredecessors();
			// The initial fitness and hits form the complete-dataset baseline that
			// getBestPopOrdinal compares against.
			completeDatasetFitness = currentPop.linearRegressionFitness;
			completeDatasetHits = currentPop.hits;
		} catch (Exception e) {
			e.printStackTrace();
		}		
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(trainingSubsetPortion);
		sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
		// A snapshot that each epoch falls back to when it is not replaced by an archive
		// selection.
		Population lastEpochPop = currentPop.getCopy(true);
		// epochId is post-incremented, so the initial model is saved as epoch 0 and the first
		// epoch boundary uses 1.
		String lastEpochModel = saveModelToFile(Main.modelFile, Utils.idAsText(epochId++));

		int generation = 0;
		int epochGenerations = 0;
		
 		System.out.println("0.\tInitial fitness: "+currentPop.linearRegressionFitness);
		
		while (generation < maxGenerations) {

			Population tempPop = currentPop.getCopy(true);
			// Only the copy is mutated. currentPop changes only if the copy is accepted below.
			tempPop.applyMutationsToPopulation(selectionType, seqLength);

			try {
				tempPop.evaluatePopulationWithLassoRegressionOrdinal(nbRegressors, nbPredictors, false);	
			} catch (Exception e) {
				e.printStackTrace();
				// A copy with fitness Double.MAX_VALUE fails the acceptance test unless the
				// current fitness is also Double.MAX_VALUE.
				tempPop.linearRegressionFitness = Double.MAX_VALUE;	// a copy that could not be evaluated is rejected
			}
			
            generation++;
            epochGenerations++;
			
            //the mutated population is accepted if it is not worse
			if (currentPop.linearRegressionFitness >= tempPop.linearRegressionFitness) {

				double oldBest = currentPop.linearRegressionFitness;
				tempPop.updateBestPredecessors();
				currentPop = tempPop;
				
		 		if (oldBest  > tempPop.linearRegressionFitness) {
		 			System.out.print(generation+".\tbest fitness: "+currentPop.linearRegressionFitness+" / "+currentPop.hits);
		 			System.out.println(" , r^2: "+currentPop.r2);
		 		}

		 		// Tracks the lowest fitness seen in the whole run, even if currentPop is later
		 		// reset to an older population.
		 		if(absoluteBestFitness > currentPop.linearRegressionFitness) {
		 			absoluteBestFitness = currentPop.linearRegressionFitness;
		 			absoluteBestHits = currentPop.hits;
		 			absoluteBestSize = currentPop.nodes[currentPop.absoluteBestIndex].getTreeSize();
		 			
		 		}
		 	}
			
		 	//end of the policy-improvement epoch
            if(epochGenerations == piMaxEpochLength) {
            	epochGenerations = 0;
            	if(pa == null) {
            		pa = new PopulationsArchive(currentPop); 
            
            	} else {
            		pa.add(currentPop);
            	}

            	// Selection happens only when the archive size exactly equals piNbTrials.
            	if(pa.size() == piNbTrials) {
            		
        	    	// A null result means no archived population was acceptable.
        	    	Population p = pa.getBestPopOrdinal(trainingSubset, completeDatasetPolicy, completeDatasetFitness, completeDatasetHits);

        	    	if(p != null) {
        	    		currentPop = p;
        	    		lastEpochModel = saveModelToFile(Main.modelFile, Utils.idAsText(epochId));
        	    		System.out.print("  --- policy update( "+epochId+" ) based on the best population in the archive: ");
        	    		double currFitness = currentPop.linearRegressionFitness;
        	    		double currR2 = currentPop.r2;
        	            // At the final generation the baseline is not refreshed, because no
        	            // further epoch follows.
        	            if (generation < maxGenerations) {
	        	            try {
	        					lastEpochPop = currentPop.getCopy(true);
	        		        	completeDatasetFitness = currentPop.linearRegressionFitness;
	        		        	completeDatasetHits = currentPop.hits;	        					
	        				} catch (Exception e) {
	        					e.printStackTrace();
	        				}	        	            	
        	            }
		        		// The logged fitness and r2 were captured before the baseline update
		        		// above.
		        		saveRunStatToFile(Main.runStatFile, epochId, currFitness, currR2);
	        	    	
			 			System.out.print(generation+".\tbest fitness: "+currentPop.linearRegressionFitness+" / "+currentPop.hits);
			 			System.out.println(" , r^2: "+currentPop.r2);    	    		
        	    	} else {
            	
	            		// Rejecting the whole archive resets the search to the last accepted epoch
	            		// population.
	            		currentPop = lastEpochPop.getCopy(true);
	            		saveModelToFile(Main.modelFile, Utils.idAsText(epochId));
	            		System.out.println("\n\n=========== No acceptable new population --> returned back to the last epoch population ============\n\n");
        	    	}
            		// Clearing the archive makes the next selection round collect a fresh set of
            		// epoch results.
            		pa = null;
            	} else {
            		// Between selections, every epoch restarts from lastEpochPop, so each archived
            		// population evolves from the same baseline.
            		currentPop = lastEpochPop.getCopy(true);
            		// Reuses the stored model text of the last accepted epoch instead of printing
            		// the current population.
            		saveThisModelToFile(Main.modelFile+"_"+Utils.idAsText(epochId), lastEpochModel);
            		saveRunStatToFile(Main.runStatFile, epochId, currentPop.linearRegressionFitness, currentPop.r2);
            		System.out.print("  --- ( "+epochId+") policy did not change for "+pa.size()+" times\n");
            	}
            	epochId++;
            }
		}

		//Final training step using the complete training dataset
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(1.00);
		sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
		currentPop.executeWholePopulation();
		currentPop.derivePolicyLasso(maxChanges);

		sri.calculateParametersForCorrelationImplicit();
		currentPop.reevaluatePopulationLassoOrdinal(nbRegressors, nbPredictors, true, false);
		currentPop.calculateHasConstantValueForWholePopulation();

		System.out.println("LASSO final fitness: "+currentPop.linearRegressionFitness+" / "+currentPop.hits);
		
		return currentPop;
			
	}	
	
	/**
	 * Calculates policy for the whole dataset using Implicit Policies Algorithm
	 * @param nbRegressors
	 * @param nbPredictors
	 * @param maxChanges
	 * @return
	 */
	int[] calculateCompletePolicy(int nbRegressors, int nbPredictors, int maxChanges) {
		
		// The policy is left zero-filled if derivePolicyLasso throws. On return, sri still holds
		// the complete dataset as current data.
		int[] completePolicy = new int[SymbolicRegressionInstance.numOfSamplesTrain];
		
		//Final training step using the complete training dataset
		trainingSubset = this.sri.chooseTrainingDataSubsetImplicit(1.00);
		this.sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
		
		currentPop.executeWholePopulation();
		
		try {
			currentPop.derivePolicyLasso(maxChanges);

			for(int i = 0; i < SymbolicRegressionInstance.numOfSamplesTrain; i++) {
				// Copies the static policy that derivePolicyLasso produced for every training
				// sample.
				completePolicy[i] =  SymbolicRegressionInstance.policy[i];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return completePolicy;
	}
	
	/**
	 * Calculates the fitness on the complete dataset, using the given policy
	 * @param completePolicy
	 * @param subsetPolicy
	 * @return
	 */
	double calculateFitnessOnCompleteDataset(int[] completePolicy, int[] subsetPolicy) {
	
		// The copy is evaluated under completePolicy, so currentPop keeps its own fitness.
		Population tempPop = currentPop.getCopy(true);
		
		//Evaluation of the population on complete training data
		trainingSubset = this.sri.chooseTrainingDataSubsetImplicit(1.00);
		this.sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);

		tempPop.executeWholePopulation();
		sri.setPolicy(completePolicy);
		sri.calculateParametersForCorrelationImplicit();
		tempPop.reevaluatePopulationLassoOrdinal(nbRegressors, nbPredictors, true, true);
		sri.setTrainingDataSubsetImplicit(trainingSubset);
		// After the reevaluation, the policy switches to subsetPolicy and correlation parameters
		// are recomputed. The returned fitness is the only trace of the complete-data evaluation.
		sri.setPolicy(subsetPolicy);
		sri.calculateParametersForCorrelationImplicit();
		
		return tempPop.linearRegressionFitness;
	}
	@Override
	public void recalculateSolverPerformance() {
		try {
			// Forcing reevaluation makes every member be recomputed rather than reusing stored
			// fitness. The flag is reset afterwards.
			currentPop.setAllToReevaluate();
			currentPop.evaluatePopulationWithLassoRegressionOrdinal(nbRegressors, nbPredictors, true);	
			currentPop.resetAllToReevaluate();
			currentPop.updateBestPredecessors();
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	
	void checkCorrectnessOfPopulationFitness(Population tempPop, int iteration) {
		
		// Checks fitness in two ways: with evaluateComparePopulationImplicit, then by full
		// recomputation.
		if(tempPop.evaluateComparePopulationImplicit() == false) 
			System.out.println("       "+iteration+".  Error: incorrect fitness!!! ");
		
		double expectedFitness = tempPop.linearRegressionFitness;
		tempPop.setAllToReevaluate();
		try {
			tempPop.evaluatePopulationWithLassoRegressionOrdinal(nbRegressors, nbPredictors, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exact double comparison, so any rounding difference between the stored and recomputed
		// fitness is reported.
		if(expectedFitness != tempPop.linearRegressionFitness) 
			System.out.println("       "+iteration+".  Error: incorrect fitness!!! "+expectedFitness+" / "+tempPop.linearRegressionFitness);
		
	}	

	/**
	 * Saves per sample the state variables (x), V(x), the RHS value, the next state by the policy,
	 * its value and the reward
	 */
	@Override
	public void saveResults(String fileName, double[][] xTrainSamples, double[][][] nextStates,	double[][] rewards,	double[] weights) {

		try {
			// The supplied arrays become current data, so V, RHS and next-state values are
			// computed for these samples.
			sri.setCurrentData(xTrainSamples, nextStates, rewards, weights);
		
			double[] valuesV = currentPop.getVFunctionValues(nbRegressors, nbPredictors);
			double[] valuesRHS = currentPop.getRHSValues(nbRegressors, nbPredictors);
			double[] valuesNext = currentPop.getNextStatesByPolicyValues(nbRegressors, nbPredictors);

			FileWriter vystup = new FileWriter(fileName+".txt", false);
			BufferedWriter bw = new BufferedWriter(vystup); 
	
			// xTrainSamples is indexed [variable][sample]. With 2 variables and 2-dimensional next
			// states, each line holds x1 x2 V RHS n1 n2 Vnext reward, all taken for the policy's
			// action p.
			for(int i = 0; i < xTrainSamples[0].length; i++) {
				for(int j = 0; j < xTrainSamples.length; j++)
					bw.write(xTrainSamples[j][i]+" ");
				bw.write(valuesV[i]+" ");
				bw.write(valuesRHS[i]+" ");		
				int p = SymbolicRegressionInstance.policy[i];
				for(int k = 0; k < nextStates[i][p].length; k++) {
					bw.write(nextStates[i][p][k]+" ");
				}
				bw.write(valuesNext[i]+" ");		
				bw.write(SymbolicRegressionInstance.currentRewards[i][p]+"");	
				
				bw.write("\n");	
			}
			bw.close();
			vystup.close();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves per sample the state variables (x), V(x), the next state by the policy, its value and the reward
	 * @param fileName
	 * @param xTrainSamples
	 * @param nextStates
	 * @param rewards
	 */
	
	public void saveResultsAll(String fileName, double[][] xTrainSamples, double[][][] nextStates,	double[][] rewards) {

		try {
			// Array sizes come from the current data in sri, not from xTrainSamples. That data
			// must hold at least as many samples as xTrainSamples, because no setCurrentData call
			// is made here.
			double[] valuesV = new double[SymbolicRegressionInstance.currentDataX[0].length];
			double[] valuesNext = new double[SymbolicRegressionInstance.currentDataX[0].length];

			currentPop.getAllStatesValuesByPolicy(nbRegressors, nbPredictors, valuesV, valuesNext);	
			FileWriter vystup = new FileWriter(fileName+".txt", false);
			BufferedWriter bw = new BufferedWriter(vystup); 
			for(int i = 0; i < xTrainSamples[0].length; i++) {
				for(int j = 0; j < xTrainSamples.length; j++)
					bw.write(xTrainSamples[j][i]+" ");
				bw.write(valuesV[i]+" ");		
				int p = SymbolicRegressionInstance.policy[i];
				for(int k = 0; k < nextStates[i][p].length; k++) {
					bw.write(nextStates[i][p][k]+" ");
				}
				bw.write(valuesNext[i]+" ");		
				bw.write(SymbolicRegressionInstance.currentRewards[i][p]+"");	
				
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
		// Returns an empty string if evaluation throws. Otherwise it returns hits, fitness and the
		// run's absolute best fitness, separated by tabs.
		String performanceTrain = "";
		
		try {
			currentPop.setAllToReevaluate();
			currentPop.evaluatePopulationWithLassoRegressionOrdinal(nbRegressors, nbPredictors, true);
			performanceTrain = currentPop.hits+"\t"+currentPop.linearRegressionFitness+"\t"+absoluteBestFitness;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return performanceTrain;
	}

}
