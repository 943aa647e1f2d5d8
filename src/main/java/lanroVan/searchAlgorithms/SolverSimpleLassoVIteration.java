package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.TreeSet;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.nodes.SNGPNodeRotatedVar;
import lanroVan.populations.PartitionedPopulation;
import lanroVan.populations.Population;
import lanroVan.utils.FrozenRHS;
import lanroVan.utils.FrozenRHSArchive;
import lanroVan.utils.PopulationsArchive;
import lanroVan.utils.TrainingDataSubset;
import lanroVan.utils.Utils;

public class SolverSimpleLassoVIteration extends SolverSimpleLasso {

	public SolverSimpleLassoVIteration(int seqLength, Main.Move m, Main.Selection selection) {
		super(seqLength, m, selection);
		setControlParameters();
		}

	public SolverSimpleLassoVIteration(int seqLength, Main.Move m, Main.Selection selection, int maxIter, double[][] x, double[] y) {
		super(seqLength, m, selection, maxIter, x, y);
		setControlParameters();
		}

	public void setControlParameters() {		//set control parameters
		super.setControlParameters();
		}

	public void printSolverStatus(String s) {			//prints basic characteristics of the solver
		System.out.println("\n"+s+": Simple Lasso - VIteration: "+Main.datasetTrain.getName());
		System.out.println("=================================================================================================");
		}

	public String getSolverName() {
		return "_SolverSimpleLassoVIteration_";
		}

	public void saveRunStatToFile(String fileName, int epoch, double fitness, double r2) {
		try {
			// The file is opened in append mode, so each call adds one line "epoch<TAB>fitness".
			FileWriter vystup = new FileWriter(fileName+".txt", true);
			BufferedWriter bw = new BufferedWriter(vystup);
			bw.write(epoch+"\t"+fitness+"\n");
			bw.close();
			vystup.close();
			} catch (Exception e) { e.printStackTrace(); }
		}

	public TrainingDataSubset chooseTrainingDataSubset(double portion) {		//choose subset of dataset
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(portion);
		sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, 
				trainingSubset.chosenStateWeights);
		return trainingSubset;
		}

	Main.Selection determineNodeSelectionType(int generation) {
		// The last getConstantNodeSelectionPeriod() generations of each epoch use ConstantNode
		// selection: with epoch length 100 and period 20, generations 80 to 99 do.
		if (generation >= (Main.parameters.getEpochLength()-Main.parameters.getConstantNodeSelectionPeriod())) 
			return Main.Selection.ConstantNode;
		else return selectionType;
		}


	Population evolvePopulation(Population initialPopulation, boolean withModel) {	//evolve using sequential model
		int modelId = 0;
		PopulationsArchive pa = null;
		int maxChanges = 1000000;
		double[] averageCompleteFRHS = null;
		FrozenRHSArchive frhsArchive = new FrozenRHSArchive(Main.parameters.getAveragedIterations());
	
		//first reevaluate the population
		currentPop = initialPopulation;	//set current population to the initial population
		// The complete set is loaded first so that completeSetFrozenRHS and the initial fitness
		// refer to all data; setCurrentData must precede initializeFrozenRHS.
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(1.0);		//first change the training subset
		sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, 
			trainingSubset.chosenStateWeights);
		FrozenRHS completeSetFrozenRHS = sri.initializeFrozenRHS();		//...and produces FrozenRHS in SRI according to current set
		if (Main.parameters.getAveragedIterations()>1) 
			frhsArchive.addToArchive(completeSetFrozenRHS.frozenRHS);	//put complete Frozen RHS into active archive 
		currentPop.reevaluatePopulationFrozenRHS(nbRegressors, nbPredictors, false, false);
		currentPop = localTuningOfIdentityNodes(currentPop);
		double completeSetFitness = currentPop.linearRegressionFitness;
		System.out.println("0.\t"+"Initial fitness: "+completeSetFitness);
			
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(trainingSubsetPortion);
		sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, 
			trainingSubset.chosenStateWeights);
		FrozenRHS trainingSubsetFrozenRHS = sri.initializeFrozenRHS();		//...and produces FrozenRHS in SRI according to current set
	
		currentPop.reevaluatePopulationFrozenRHS(nbRegressors, nbPredictors, false, false);
		currentPop.updateBestPredecessors();
			
		//make an additional, independent FRHS for the validation subset
		//and keep working with the original FRHS based on TDS => put the TDS FRHS into the SRI class
		FrozenRHS validationSubsetFrozenRHS;
		// initializeFrozenRHS for the validation subset replaces the FRHS held by the SRI, so the
		// training data and training FRHS are put back afterwards.
		if (trainingSubsetPortion < 1.0) {
			validationSubset = sri.getComplementToDataSubsetImplicit(trainingSubset);	//get portion that was not chosen (= VDS)
			sri.setCurrentData(validationSubset.chosenDataX, validationSubset.chosenNextStates,
				validationSubset.chosenRewards, validationSubset.chosenStateWeights);
			validationSubsetFrozenRHS = sri.initializeFrozenRHS();	//create FRHS for VDS
			sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, 
				trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
			sri.setFrozenRHS(trainingSubsetFrozenRHS);		//put FRHS corresponding to TDS into SRI

			} 
		else {		//if training subset portion = 1 then validation subset is the training subset
			// With portion 1.0, validation and training share the same subset and FRHS objects.
			validationSubset = trainingSubset;			//and validation FrozenRHS = training FRHS
			validationSubsetFrozenRHS = trainingSubsetFrozenRHS;
			}
	
		//save the first model
		Population lastEpochPop = currentPop.getCopy(true);		//make absolutely independent copy of the current population
		String lastEpochModel = saveModelToFile(Main.modelFile, Utils.idAsText(modelId++));
	
		//evolution
		int nbOfEpochs = 0;
		int epochGenerations = 0;
		int totalGenerations = 0;
		while ((totalGenerations < Main.parameters.getMaxGenerations()) && (nbOfEpochs < Main.parameters.getMaxEpochs())) {
			//clone current population and apply mutation to the clone
			Population tempPop = currentPop.getCopy(true);		//make a copy of the population
	
			Main.Selection actualNodeSelectionType = determineNodeSelectionType(epochGenerations);
			tempPop.applyMutationsToPopulation(actualNodeSelectionType, seqLength);
			
			try {
				tempPop.evaluatePopulationWithLassoRegressionFrozenRHS(nbRegressors, nbPredictors, false);		//fitness type: MSE on training data subset
				} catch(Exception e) { e.printStackTrace(); }
			totalGenerations++; epochGenerations++;
			
			// Lower fitness is better; equality is accepted so that neutral mutations can replace
			// the population, but only strict gains are printed.
			if (currentPop.linearRegressionFitness >= tempPop.linearRegressionFitness) {	//temp pop contains at least as good program
				double oldBest = currentPop.linearRegressionFitness;
				tempPop.updateBestPredecessors();
				// No copy is needed because tempPop is not used after this generation.
				currentPop = tempPop;		//here currentPop is updated without making independent copy
				if (oldBest > tempPop.linearRegressionFitness) System.out.println(totalGenerations+".\tbest fitness: "+currentPop.linearRegressionFitness+" / "+currentPop.hits);
				}	
			
			if (absoluteBestFitness > currentPop.linearRegressionFitness) {
				absoluteBestFitness = currentPop.linearRegressionFitness;
				absoluteBestHits = currentPop.hits;
				absoluteBestSize = currentPop.nodes[currentPop.absoluteBestIndex].getTreeSize();
				} 
	
			//local tuning sub-routine
			if (epochGenerations == Main.parameters.getEpochLength()/2) 
				currentPop = localTuningOfIdentityNodes(currentPop);
	
			//check epoch end - apply sequential model
			if (epochGenerations == Main.parameters.getEpochLength()) {
				//local tuning sub-routine
				currentPop = localTuning(currentPop);

				// Epoch end: the generation counter restarts, so determineNodeSelectionType again
				// sees 0.
				epochGenerations = 0;

				if (pa==null) pa = new PopulationsArchive(currentPop);		//create active Archive for the current epoch
				else pa.add(currentPop);
				
				// One population is archived per epoch until there are getNbOfThreads() of them.
				// Each is evolved from the same lastEpochPop, and the best is then chosen on the
				// validation subset.
				if (pa.size() == Main.parameters.getNbOfThreads()) {
					Population p = pa.getBestPopGVI(validationSubset, validationSubsetFrozenRHS, Double.POSITIVE_INFINITY);

					if (p != null) {		//if better population from current set found => use it as model
						lastEpochModel = saveModelToFile(Main.modelFile, Utils.idAsText(modelId));
						currentPop = p;
						
						//first reevaluate the population
						trainingSubset = sri.chooseTrainingDataSubsetImplicit(1.0);		//first change the training subset
						
						sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, 
								trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
						// The previous complete-set FRHS must be in the SRI before reevaluation;
						// the new complete-set FRHS is then derived from the chosen population.
						sri.setFrozenRHS(completeSetFrozenRHS);		//use the last complete set frozenRHS
						currentPop.reevaluatePopulationFrozenRHS(nbRegressors, nbPredictors, false, true);
						completeSetFrozenRHS = currentPop.updateFrozenRHS();
						saveRunStatToFile(Main.runStatFile, modelId, currentPop.linearRegressionFitness, currentPop.r2);
						// With averaging, the last getAveragedIterations() complete-set FRHSs are
						// averaged, and the result replaces completeSetFrozenRHS.
						if (Main.parameters.getAveragedIterations()>1) {
							frhsArchive.addToArchive(completeSetFrozenRHS.frozenRHS);		
							averageCompleteFRHS = frhsArchive.getAverageFrozenRHS();
							completeSetFrozenRHS = currentPop.updateFrozenRHS(trainingSubset, averageCompleteFRHS);
							}
							
						System.out.println("(model "+modelId+"): "+"frozenRHS updated based on the best population in the archive\n");
	
						//update FRHSs for the next epoch
						if (totalGenerations < Main.parameters.getMaxGenerations()) {
							try {
								//first put new training subset into Symbolic Regression Instance:
								trainingSubset = sri.chooseTrainingDataSubsetImplicit(trainingSubsetPortion);
								sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, 
										trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
								
								// With averaging, the subset FRHSs are derived from the averaged
								// complete-set FRHS; otherwise they come from the data currently
								// set in the SRI.
								if (Main.parameters.getAveragedIterations()>1) {
									trainingSubsetFrozenRHS = currentPop.updateFrozenRHS(trainingSubset, completeSetFrozenRHS.frozenRHS);
									}
								else trainingSubsetFrozenRHS = currentPop.updateFrozenRHS();		//based on the current training subset
								
								if (trainingSubsetPortion < 1.0) {
									validationSubset = sri.getComplementToDataSubsetImplicit(trainingSubset);	//get portion that was not chosen (= VDS)
									sri.setCurrentData(validationSubset.chosenDataX, validationSubset.chosenNextStates,
											validationSubset.chosenRewards, validationSubset.chosenStateWeights);
									if (Main.parameters.getAveragedIterations()>1) {
										validationSubsetFrozenRHS = currentPop.updateFrozenRHS(validationSubset, 
																			completeSetFrozenRHS.frozenRHS);
										}
									else validationSubsetFrozenRHS = currentPop.updateFrozenRHS();
									
									// The SRI must end on the training subset and its FRHS,
									// because all mutations in the next epoch are scored there.
									sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, 
												trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
									sri.setFrozenRHS(trainingSubsetFrozenRHS);		//put FRHS corresponding to TDS into SRI
									} 
								else {		//if training subset portion = 1 then validation subset is the training subset
									validationSubset = trainingSubset;
									validationSubsetFrozenRHS = completeSetFrozenRHS;
									}
								
								currentPop.reevaluatePopulationFrozenRHS(nbRegressors, nbPredictors, false, false);	
								currentPop.updateBestPredecessors();
								// The restart point moves only when an archived population is
								// accepted as the new model.
								lastEpochPop = currentPop.getCopy(true);		//make absolutely independent copy of the current population

								} catch(Exception e) { e.printStackTrace(); }
							}
	
						System.out.println(totalGenerations+".\tbest fitness: "+currentPop.linearRegressionFitness+" / "+currentPop.hits);
						}	

					else {			//no acceptable new population => return back to the last epoch population
						// Revert to the last accepted model and reinstall the training data and
						// FRHS, so that reevaluation runs against the training subset.
						currentPop = lastEpochPop.getCopy(true);		//again use independent copy of the vector with population
						sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, 
									trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
						sri.setFrozenRHS(trainingSubsetFrozenRHS);
						this.saveModelToFile(Main.modelFile, Utils.idAsText(modelId));
						try {
							currentPop.reevaluatePopulationFrozenRHS(nbRegressors, nbPredictors, true, false);
							currentPop.updateBestPredecessors();
							} catch(Exception e) { e.printStackTrace(); }
						System.out.println("\n\n=========== No acceptable new population --> returned back to the last epoch population ============\n\n");
						}
	
					// The archive is cleared only after it fills, so nbOfEpochs counts archive
					// rounds, not single epochs: with getNbOfThreads() = 4 and getEpochLength() =
					// 100, one increment spans 400 generations.
					pa = null;				//delete active archive for next epoch			
					nbOfEpochs++;		//increase number of epochs that passed
					}
				else {			//archive not full yet => continue from the last epoch population
					saveModelToFile(Main.modelFile, Utils.idAsText(modelId));
					saveRunStatToFile(Main.runStatFile, modelId, currentPop.linearRegressionFitness, currentPop.r2);
					// While the archive fills, every epoch restarts from the last accepted model,
					// so the archived populations are independent runs from one starting point.
					currentPop = lastEpochPop.getCopy(true);
					currentPop.executeWholePopulation();
					currentPop.reevaluatePopulationFrozenRHS(nbRegressors, nbPredictors, true, false);
					currentPop.updateBestPredecessors();
					System.out.print("(model "+modelId+"): frozenRHS did not change for "+pa.size()+" times\n\n");
					}
				// modelId advances at every epoch end, whether or not a new model was accepted.
				modelId++;
				}		//end of epoch			
			}		//end of evolution loop
		
		//testing result on the whole training set
		trainingSubset = sri.chooseTrainingDataSubsetImplicit(1.0);
		// The final population is rescored on the whole training set, with an FRHS recomputed from
		// it.
		sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, 
				trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
	
		currentPop.updateFrozenRHS();
		currentPop.reevaluatePopulationFrozenRHS(nbRegressors, nbPredictors, false, true);
		currentPop.updateBestPredecessors();
		currentPop.calculateHasConstantValueForWholePopulation();
		System.out.println("LASSO final fitness: "+currentPop.linearRegressionFitness+" / "+currentPop.hits);
	
		return currentPop;
		}


	public Population localTuningOfIdentityNodes(Population pop) {

		int iteration = 0;
		Population currPop = pop.getCopy(true);		//make sure the returned population is completely independent from the previous one
		int n = Main.parameters.getNbOfIdentityNodes();
		// Without identity nodes there is nothing to tune, but an independent copy is still
		// returned.
		if (n==0) return currPop;

		System.out.println("--- Identity nodes local tuning:");
		while (iteration < Main.parameters.getLsIterations()) {
			Population tempPop = currPop.getCopy(true);
	
			// One replacement per iteration; the inner loop makes a two-node tournament.
			for (int i=0; i<1; i++) {
				//tournament selection of two identity nodes
				int nodeIdx = tempPop.nodes.length - n + rand.nextInt(n);
				for (int attempts=1; attempts > 0; attempts--) {
					int candNodeIdx = tempPop.nodes.length - n + rand.nextInt(n);
					// The node with the larger fitness value wins the tournament and is replaced.
					if (tempPop.nodes[nodeIdx].fitness < tempPop.nodes[candNodeIdx].fitness) nodeIdx = candNodeIdx;
					}
				tempPop.applyReplaceMutationToIdentityNode(nodeIdx);
				}
			
			try {
				tempPop.evaluatePopulationWithLassoRegressionFrozenRHS(nbRegressors, nbPredictors, false);
				} catch(Exception e) { e.printStackTrace(); }	

			//equality is included
			if (currPop.linearRegressionFitness >= tempPop.linearRegressionFitness) {
				if (currPop.linearRegressionFitness > tempPop.linearRegressionFitness) 
					System.out.println("    iteration "+iteration+".\t"+currPop.linearRegressionFitness+" -> "+tempPop.linearRegressionFitness);
				currPop = tempPop;
				currPop.updateBestPredecessors();
				}
			iteration++;
			}

		return currPop;
		}


	public Population localTuning(Population pop) {

		int iteration = 0;
		Population currPop = pop.getCopy(true);		//make sure the returned population is completely independent from the previous one
		// Tuning applies only when transformed variables exist beyond the original ones.
		if(Population.transformedVarNum <= SymbolicRegressionInstance.numOfVars) return currPop;

		System.out.println("--- Local tuning of transformed variables:");
		while (iteration < Main.parameters.getLsIterations()) {
			Population tempPop = currPop.getCopy(true);
	
			// Half of the iterations rewire inputs of transformed variables, half mutate their
			// constants; two picks per iteration may hit the same node.
			if(rand.nextDouble() < 0.5) {
				for (int i=0; i<2; i++)	{
					// Transformed variables follow constants, head functions and original
					// variables: with 10, 20 and 5 of these and transformedVarNum = 8, indices are
					// 35 to 37.
					int nodeIdx = Population.constantNum + PartitionedPopulation.headFunctionNum + SymbolicRegressionInstance.numOfVars +
						rand.nextInt(Population.transformedVarNum - SymbolicRegressionInstance.numOfVars);
					int inputIdx = tempPop.applyReplaceMutationToNode(nodeIdx, false);		//replace variable by another
					((SNGPNodeRotatedVar)(tempPop.nodes[nodeIdx])).c[inputIdx] = 1.0;		//change transformation coefficient to 1
					}
				}
			else {
				for (int i=0; i<2; i++)	{
					int nodeIdx = Population.constantNum + PartitionedPopulation.headFunctionNum + SymbolicRegressionInstance.numOfVars +
						rand.nextInt(Population.transformedVarNum - SymbolicRegressionInstance.numOfVars);
					tempPop.nodes[nodeIdx].mutateConstant();
					// This flags the node so that the next evaluation recomputes its output after
					// the constant change.
					tempPop.nodes[nodeIdx].setReevaluate();
					}
				}
			try {
				tempPop.evaluatePopulationWithLassoRegressionFrozenRHS(nbRegressors, nbPredictors, false);
				} catch(Exception e) { e.printStackTrace(); }	

			//equality is included
			if (currPop.linearRegressionFitness >= tempPop.linearRegressionFitness) {
				if (currPop.linearRegressionFitness > tempPop.linearRegressionFitness) 
					System.out.println("    iteration "+iteration+".\t"+currPop.linearRegressionFitness+" -> "+tempPop.linearRegressionFitness);
				currPop = tempPop;
				currPop.updateBestPredecessors();
				}
			iteration++;
			}

		return currPop;
		}

	@Override
	Population perturbProtected(Population pop) {
		Population perturbedPop = pop.getCopy(true);
		int n = 0;
		// Nodes in the lasso model of the original population are never perturbed.
		TreeSet<Integer> modelNodes = pop.getLassoModelNodes();

		// Constants are skipped; each other unprotected node is perturbed with probability 0.5.
		for (int nodeIdx = Population.constantNum; nodeIdx < perturbedPop.nodes.length; nodeIdx++) {
			// The copy is taken from perturbedPop, so accepted perturbations accumulate across
			// nodes.
			Population tempPop = perturbedPop.getCopy(true);	
			if (! (modelNodes.contains(nodeIdx))) {		//perturb unprotected nodes with probability 0.5
				if (rand.nextDouble() < 0.5) continue;
	
				//make mutation of a predecessor for the chosen node with replacement by existing node
				SNGPNode s = null;		//the replacement node
	
				int inputIdx = tempPop.nodes[nodeIdx].chooseSuccessorToBeFixed();		//choose the successor to be fixed first									
				s = tempPop.chooseSuccessorOfNode(tempPop.nodes[nodeIdx], inputIdx, true);
				tempPop.succMutationReplace(nodeIdx, inputIdx, s);
				tempPop.nodes[nodeIdx].updateTreeDepth();
				// Levels are updated only when a replacement node was chosen.
				if (s!=null) s.updateLevelsToRoot();
			
				try {
					tempPop.evaluatePopulationWithLassoRegressionFrozenRHS(nbRegressors, nbPredictors, false);
					} catch(Exception e) { e.printStackTrace(); }
				// Equal fitness is accepted; n counts accepted perturbations only.
				if (tempPop.linearRegressionFitness <= perturbedPop.linearRegressionFitness) {
					perturbedPop = tempPop;
					n++;
					}
				}
			}
		System.out.println("Perturbed nodes: "+n);
		return perturbedPop;
		}

	public String getFinalModelPerformance() {		//returns performance of the model (string with hits, fitness and absolute best fitness separated by \t):
		String performanceTrain = "";					//performance on the training data set 
		try {
			trainingSubset = sri.chooseTrainingDataSubsetImplicit(1.0);
			sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, 
					trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
			currentPop.updateFrozenRHS();
			currentPop.reevaluatePopulationFrozenRHS(nbRegressors, nbPredictors, false, true);  	
														//reevaluate population on the whole training set
			currentPop.updateBestPredecessors();
			// Format: hits, fitness on the whole training set and absolute best fitness,
			// tab-separated; an empty string is returned if evaluation throws.
			performanceTrain = currentPop.hits+"\t"+currentPop.linearRegressionFitness+"\t"+absoluteBestFitness;
			} catch(Exception e) { e.printStackTrace(); }
			
		return performanceTrain;
		}
	}
