/*
 * Loads a saved population, scores it on the whole training set with the ComboOrdinal Lasso test
 * evaluation, and prints its fitness, hits and the per-row testModelValues. It also holds an
 * epoch-based search that mutates a copy each generation and keeps it when its fitness is not
 * worse. Every piMaxEpochLength generations it archives the population; once piNbTrials are
 * archived, the best one is adopted, its policy derived and its model saved. Methods share state
 * through sri's current data, SymbolicRegressionInstance.policy and the trainingSubset field.
 * Current data must be set before calculateParametersForCorrelationImplicit, and that must run
 * before any evaluation.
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

//parameters of algorithm

public class TestSolverSimpleLassoComboOrdinal extends SolverSimpleLasso {
	/**
	 * piMaxEpochLength is the epoch length in generations; piNbTrials is the archive size that
	 * triggers choosing an archived population.
	 */
	static int piMaxEpochLength;
	static int piMinEpochLength;
	static int piNbTrials;
	
	/**
	 * Printed row by row at the end of solve, after the test evaluation.
	 */
	public static double[] testModelValues;
	
	public TestSolverSimpleLassoComboOrdinal(int seqLength, Main.Move m, Main.Selection selection) {
		super(seqLength, m, selection);
	}
	
	public TestSolverSimpleLassoComboOrdinal(int seqLength, Main.Move m, Main.Selection selection, int maxIter,
			double[][] x, double[] y) {
		super(seqLength, m, selection, maxIter, x, y);
	}

	@Override
	public void solve() {
		currentPop = null;
		//create the population instance
		try {
			currentPop = (Population) Solver.c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		// A portion of 1.0 selects every row, and the override below also loads that subset into
		// sri.
		trainingSubset = chooseTrainingDataSubset(1.0d);
		currentPop.readFromFile(Main.resultsDir + Main.parameters.getPopulationFileName());  //load file with the saved population
		// Marks every loaded individual for reevaluation, so fitness is computed afresh rather
		// than taken from the file.
		currentPop.setAllToReevaluate();
		// Must follow the data selection above, because the evaluation needs correlation
		// parameters for that data.
		sri.calculateParametersForCorrelationImplicit();
		try {
			currentPop.evaluatePopulationWithLassoRegressionComboOrdinalTest(nbRegressors, nbPredictors, false);
			currentPop.updateBestPredecessors();
			System.out.println("\nPopulation: " + Main.parameters.getPopulationFileName());
			System.out.println("fitness: " + currentPop.linearRegressionFitness);
			System.out.println("hits: " + currentPop.hits);
			System.out.println("Output values");
			for(int i=0; i<testModelValues.length; i++) {
				System.out.println(i + "\t" + testModelValues[i]);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void printSolverStatus(String implType) {
		// Header printed before a run, naming the training dataset.
		System.out.println("\n" + implType + ": Test Simple Lasso - ComboOrdinal on " + Main.datasetTrain.getName());
		System.out.println("================================================================================================");
	}

	/**
	 * For example, seqLength 5 gives "_TestSolverSimpleLassoComboOrdinal_5_" followed by the
	 * selection and move types joined by "_".
	 */
	@Override
	public String getSolverName() {return "_TestSolverSimpleLassoComboOrdinal_" + seqLength + "_" + selectionType + "_" + moveType;}
	
	public void saveRunStatToFile(String fileName, int epoch, double fitness, double r2) {
		try {
			// Opened in append mode, so each call adds one tab-separated line; for example, epoch
			// 3, fitness 0.5 and r2 0.9 add "3\t0.5\t0.9".
			FileWriter vystup = new FileWriter(fileName+".txt", true);
			BufferedWriter bw = new BufferedWriter(vystup);
			
			bw.write(epoch + "\t" + fitness + "\t" + r2+ "\n");
			
			bw.close();
			vystup.close();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public String saveModelToFile(String fileName) {
		// Remains null if opening the file throws before printSRModelMatlab runs, so callers may
		// get null.
		String model = null;
		// Makes the .m file a MATLAB function named after the file, taking x and returning V.
		String header = "function V = " + fileName + "(x)" + "\n\n"; 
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
	
	@Override
	public TrainingDataSubset chooseTrainingDataSubset(double portion) {
		// Keeps the trainingSubset field and sri's current data pointing at the same rows.
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(portion);
		sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
		return trainingSubset;
	}
	
	//**************************** Lasso Linear regression methods - ComboOrdinal
	Population evolvePopulation(Population initialPopulation) {
		int epochId = 0;
		PopulationsArchive pa = null;
		double maxChanges = 1.0; // rate of applied changes in derive policy (1 = all)
		// Starts as all zeros, one entry per training sample, until the first archive population
		// replaces it with a derived policy.
		int[] completeDatasetPolicy = new int[SymbolicRegressionInstance.numOfSamplesTrain];  //policy of the previous epoch calculated on the whole training dataset
		double completeDatasetFitness = 0.0d;
		int completeDatasetHits  = 0;
		
	    currentPop = initialPopulation;
	    sri.calculateParametersForCorrelationImplicit();
	    try {
			// Evaluated before the subset is chosen below, so the stored complete fitness and hits
			// come from the data sri held on entry.
			currentPop.evaluatePopulationWithLassoRegressionComboOrdinal(nbRegressors, nbPredictors, false);
			currentPop.updateBestPredecessors();
			completeDatasetFitness = currentPop.linearRegressionFitness;  // fitness on the whole dataset
			completeDatasetHits = currentPop.hits;  // hits on the whole dataset
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	    
	    trainingSubset = sri.chooseTrainingDataSubsetImplicit(trainingSubsetPortion);  //choose subset of the training dataset
	    sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
	    
	    Population lastEpochPop = currentPop.getCopy(true);  //copy initial population
		// Post-increment saves the initial model under id 0, so the first epoch boundary uses id
		// 1.
		String lastEpochModel = saveModelToFile(Main.modelFile, Utils.idAsText(epochId++));  //copy initial model
		
		int generation = 0;
		int epochGenerations = 0;
		System.out.println("0.\tInitial fitness: " + currentPop.linearRegressionFitness);
		while (generation < maxGenerations) {
			Population tempPop = currentPop.getCopy(true);
			tempPop.applyMutationsToPopulation(selectionType, seqLength);
			try {
				tempPop.evaluatePopulationWithLassoRegressionComboOrdinal(nbRegressors, nbPredictors, false);
			} catch (Exception e) {
				e.printStackTrace();
			}			
			generation++;
			epochGenerations++;
			// Lower fitness is better. Equal fitness is accepted so the search can drift across
			// plateaus, but progress is printed only on a strict improvement.
			if (currentPop.linearRegressionFitness >= tempPop.linearRegressionFitness) {  //accept those solutions with equal fitness to move to the new regions
				double oldBest = currentPop.linearRegressionFitness;
				tempPop.updateBestPredecessors();
				currentPop = tempPop;
				if(oldBest > tempPop.linearRegressionFitness) {
					System.out.print(generation + ".\tbest fitness: " + currentPop.linearRegressionFitness + " / " + currentPop.hits);
					System.out.println(" , r^2: " + currentPop.r2);
				}
				// Tracks the best fitness seen in this solver, with the hits and tree size of the
				// best individual.
				if (absoluteBestFitness > currentPop.linearRegressionFitness) {
					absoluteBestFitness = currentPop.linearRegressionFitness;
					absoluteBestHits = currentPop.hits;
					absoluteBestSize = currentPop.nodes[currentPop.absoluteBestIndex].getTreeSize();
				}
			}
			
			
			// With piMaxEpochLength 50, this fires at generations 50, 100 and so on, and the
			// counter restarts at 0 each time.
			if(epochGenerations == piMaxEpochLength) {
				epochGenerations  = 0;
				if(pa == null)
					pa = new PopulationsArchive(currentPop);
				else
					pa.add(currentPop);
					// Runs after either branch above, so the choice is made once the archive
					// reaches piNbTrials populations. The archive is then set to null so the next
					// epoch starts a new one.
					if(pa.size() == piNbTrials) {  //N x complete policy was not changed
						Population p = pa.getBestPopComboOrdinal(trainingSubset, completeDatasetPolicy, completeDatasetFitness, completeDatasetHits);  //we have found the population that should be tested on the whole dataset 
						if(p != null) {
							currentPop = p;							
							// The derived policy becomes the reference handed to
							// getBestPopComboOrdinal at the next archive decision.
							completeDatasetPolicy = currentPop.derivePolicyLasso(maxChanges);
							lastEpochModel = saveModelToFile(Main.modelFile, Utils.idAsText(epochId));  //copy archive model
							currentPop.writeToFile(Main.populationFile + Utils.idAsText(epochId));  //save archive population to the file
							
							System.out.print("  --- policy update( " + epochId + " ) based on the best population in the archive: ");
							double currFitness = currentPop.linearRegressionFitness;
							double currR2 = currentPop.r2;
							// On the final boundary the loop is about to end, so the fallback copy
							// and the complete fitness and hits are left unchanged.
							if(generation < maxGenerations) {  //checking when stopping condition (generation) is already met
								try {
									lastEpochPop = currentPop.getCopy(true);
										
									completeDatasetFitness = currentPop.linearRegressionFitness;  //update data about complete dataset fitness/hits
									completeDatasetHits = currentPop.hits;
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Uses the fitness and r2 captured before the refresh, so the record
							// matches the adopted population.
							saveRunStatToFile(Main.runStatFile, epochId, currFitness, currR2);  //save this model/population regardless if it is accepted or not  
							System.out.print(generation + ".\tbest fitness: " + currentPop.linearRegressionFitness + " / " + currentPop.hits);
							System.out.println(" , r^2: " + currentPop.r2);
						} else {  //no acceptable population found
							// Restores a copy rather than the stored object, so later mutations
							// cannot alter the fallback.
							currentPop = lastEpochPop.getCopy(true);
							saveModelToFile(Main.modelFile, Utils.idAsText(epochId));  //save model of the last epoch population
							
							System.out.println("\n\n=========== No acceptable new population --> returned back to the last epoch population ============\n\n");
						}
						pa = null;
					} else {  //policy was not changed
						// While the archive is still filling, each epoch restarts from the same
						// base population and re-saves the previous model under this epoch id.
						currentPop = lastEpochPop.getCopy(true);
						saveThisModelToFile(Main.modelFile + "_" + Utils.idAsText(epochId), lastEpochModel);  // stores previous model
						
						saveRunStatToFile(Main.runStatFile, epochId, currentPop.linearRegressionFitness, currentPop.r2);  //save the same result as in the previous epoch
						System.out.print("  --- ( " + epochId + ") policy did not change for " + pa.size() + " times\n");
					}
				// Advances at every epoch boundary, whether or not a population was adopted.
				epochId++;
			}
		}
		
		//stopping condition
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(1.0d);  //entire dataset
	    // The order matters: load all rows, execute, derive the policy, then recompute correlation
	    // parameters before the final reevaluation.
	    sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
	    //calculate actual fitness for the whole population
	    currentPop.executeWholePopulation();
	    currentPop.derivePolicyLasso(maxChanges);
	    sri.calculateParametersForCorrelationImplicit();
		currentPop.reevaluatePopulationLassoComboOrdinal(nbRegressors, nbPredictors, true, false);
		currentPop.calculateHasConstantValueForWholePopulation();
					
		System.out.println("LASSO final fitness: " + currentPop.linearRegressionFitness + " / " + currentPop.hits);
		return currentPop;
	}	


		int[] calculateCompletePolicy(int nbRegressors, int nbPredictors, int maxChanges) {
			// Copies SymbolicRegressionInstance.policy element by element after derivePolicyLasso
			// on the full data. sri is left on the full dataset and is not switched back to the
			// subset. If derivation throws, the result may be all zeros or partly filled.
			int completePolicy[] = new int[SymbolicRegressionInstance.numOfSamplesTrain];
			trainingSubset = sri.chooseTrainingDataSubsetImplicit(1.0d);  //entire dataset
		    sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
			currentPop.executeWholePopulation();
		    try {
				currentPop.derivePolicyLasso(maxChanges);
				for(int i=0; i<SymbolicRegressionInstance.numOfSamplesTrain; i++)
					completePolicy[i] = SymbolicRegressionInstance.policy[i];
			} catch (Exception e) {
				e.printStackTrace();
			}
			return completePolicy;
		}
		
		//temp population used
		double calculateFitnessOnCompleteDataset(int[] completePolicy, int[] subsetPolicy) {
			//execute solution individual on the complete dataset and evaluate
			Population tempPop = currentPop.getCopy(true);
			// Works on a copy so currentPop is unchanged. It scores the copy on all rows under
			// completePolicy, then restores the training subset, subsetPolicy and their
			// correlation parameters, because later evaluations depend on sri's current data and
			// policy.
			TrainingDataSubset completeDataset = sri.chooseTrainingDataSubsetImplicit(1.0d);  //entire dataset; the training subset is restored below
		    sri.setCurrentData(completeDataset.chosenDataX, completeDataset.chosenNextStates, completeDataset.chosenRewards, completeDataset.chosenStateWeights);
			tempPop.executeWholePopulation();
			sri.setPolicy(completePolicy);
		    sri.calculateParametersForCorrelationImplicit();
		    tempPop.reevaluatePopulationLassoComboOrdinal(nbRegressors, nbPredictors, true, true);
		    //set params back as for the training subset
		    sri.setTrainingDataSubsetImplicit(trainingSubset);
		    sri.setPolicy(subsetPolicy);
		    sri.calculateParametersForCorrelationImplicit();
		    
			return tempPop.linearRegressionFitness;
		}

	@Override
	public void recalculateSolverPerformance() {
		try {
			// Forces a full reevaluation, then clears the flags so the next evaluation only
			// rescores changed individuals.
			currentPop.setAllToReevaluate();
			currentPop.evaluatePopulationWithLassoRegressionComboOrdinal(nbRegressors, nbPredictors, true);
			currentPop.resetAllToReevaluate();
			currentPop.updateBestPredecessors();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//checks the population fitness by comparing it with a fully recalculated one
	void checkCorrectnessOfPopulationFitness(Population tempPop, int iteration) {
		// Two checks: first the implicit comparison, then the stored fitness against a forced full
		// reevaluation, using exact equality. Any difference is printed with the iteration.
		if(!tempPop.evaluateComparePopulationImplicit())
			System.out.println("       " + iteration + ".  Error: incorrect fitness!!! ");
				
		//recalculate fitness
		double expectedFitness = tempPop.linearRegressionFitness;
		tempPop.setAllToReevaluate();
		try {
			tempPop.evaluatePopulationWithLassoRegressionComboOrdinal(nbRegressors, nbPredictors, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(expectedFitness != tempPop.linearRegressionFitness)
			System.out.println("       " + iteration + ".  Error: incorrect fitness!!! " + expectedFitness + " / " + tempPop.linearRegressionFitness);
		
	}


	//saves for each row of the dataset: inputs, V-function value, RHS value, next states by policy, next state value and reward
	@Override
	public void saveResults(String fileName, double[][] xTrainSamples, double[][][]nextStates, double[][] rewards, double[] weights) {
		try {
			double[] valuesV;
			double[] valuesRHS;
			double[] valuesNext;
			// Loaded first so the V, RHS and next-state values below are computed on the passed
			// data.
			sri.setCurrentData(xTrainSamples, nextStates, rewards, weights);
			valuesV = currentPop.getVFunctionValues(nbRegressors, nbPredictors);
			valuesRHS = currentPop.getRHSValues(nbRegressors, nbPredictors);
			valuesNext = currentPop.getNextStatesByPolicyValues(nbRegressors, nbPredictors);
			
			FileWriter vystup = new FileWriter(fileName+".txt", false);
			BufferedWriter bw = new BufferedWriter(vystup);
			// xTrainSamples is indexed by feature then sample. For example, 2 features and
			// 3-component next states give 9 values per line: 2 inputs, V, RHS, 3 next-state
			// values, the next value and the reward.
			for(int i=0; i<xTrainSamples[0].length; i++) {
				for(int j=0; j<xTrainSamples.length; j++)
					bw.write(xTrainSamples[j][i] + " ");
				bw.write(valuesV[i] + " ");
				bw.write(valuesRHS[i] + " ");
				// The chosen action of row i selects both the next state and the reward, so policy
				// needs an entry for every row written.
				int p = SymbolicRegressionInstance.policy[i];
				for(int k=0; k<nextStates[i][p].length; k++)
					bw.write(nextStates[i][p][k] + " ");
				bw.write(valuesNext[i] + " ");
				bw.write(SymbolicRegressionInstance.currentRewards[i][p] + "");
				bw.write("\n");
			}
				
			bw.close();
			vystup.close();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	//saves all: V-function values for each row of the dataset and calculated according to the solution GP-individual / policy 
	public void saveResultsAll(String fileName, double[][] xTrainSamples, double[][][]nextStates, double[][] rewards) {
		try {
			// Sized from sri's current data, not from the arguments, so that data must already
			// hold the same rows as xTrainSamples.
			double[] valuesV = new double[SymbolicRegressionInstance.currentDataX[0].length];
			double[] valuesNext = new double[SymbolicRegressionInstance.currentDataX[0].length];
			// Fills both arrays in place with each row's V value and its next-state value under
			// the policy.
			currentPop.getAllStatesValuesByPolicy(nbRegressors, nbPredictors, valuesV, valuesNext);
		  
			FileWriter vystup = new FileWriter(fileName+".txt", false);
			BufferedWriter bw = new BufferedWriter(vystup);
			for(int i=0; i<xTrainSamples[0].length; i++) {
				for(int j=0; j<xTrainSamples.length; j++)
					bw.write(xTrainSamples[j][i] + " ");
				bw.write(valuesV[i] + " ");
					
				int p = SymbolicRegressionInstance.policy[i];
				for(int k=0; k<nextStates[i][p].length; k++)
					bw.write(nextStates[i][p][k] + " ");
				bw.write(valuesNext[i] + " ");
				bw.write(SymbolicRegressionInstance.currentRewards[i][p] + "");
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
		String performanceTrain = "";
		try {
			currentPop.setAllToReevaluate();
			currentPop.evaluatePopulationWithLassoRegressionComboOrdinal(nbRegressors, nbPredictors, true);
			// Tab-separated hits, current fitness and best fitness seen. It stays empty if the
			// evaluation throws.
			performanceTrain = currentPop.hits + "\t" + currentPop.linearRegressionFitness + "\t" + absoluteBestFitness;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return performanceTrain;
	}

	
}
