package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.populations.Population;
import lanroVan.utils.PopulationsArchive;
import lanroVan.utils.TrainingDataSubset;
import lanroVan.utils.Utils;

/*
    Algorithm for composing ensemble by lasso regression with respect to ordinal policy
 */
public class SolverSimpleLassoComboOrdinal extends SolverSimpleLasso {

    //iterator for populations history (each c generations we form the population from best population in archive that is called new epoch population)
    int epochId;

    /**
     * Does no setup of its own beyond the inherited constructor. setControlParameters runs again
     * afterwards so that maxGenerations comes from Main.parameters.
     */
    public SolverSimpleLassoComboOrdinal(int seqLength, Main.Move m, Main.Selection selection){
        super(seqLength, m, selection);
        setControlParameters();
    }

    public SolverSimpleLassoComboOrdinal(int seqLength, Main.Move m, Main.Selection selection, int maxIter, double[][] x, double[] y){
        // If this constructor sets maxGenerations from maxIter, setControlParameters below may
        // replace it with the configured value.
        super(seqLength, m, selection, maxIter, x, y);  //calling Lasso constructor
        setControlParameters();
    }

    @Override
    public void setControlParameters(){
        super.setControlParameters();   //call of Lasso controlParameters functions
        this.maxGenerations = Main.parameters.getMaxGenerations();
    }

    @Override
    public void printSolverStatus(String s){

        System.out.println("\n" + s + ": " + "Simple Lasso - ComboOrdinal: " + Main.datasetTrain.getName());
        System.out.println("================================================================================================" );
    }

    @Override
    public String getSolverName(){
        return "_SolverSimpleLassoComboOrdinal_"+seqLength+"_"+selectionType+"_"+moveType;
    }

    public void saveRunStatToFile(String fileName, int epoch, double fitness, double r2){
        try{
            // otvaram (kreujem) novy subor na zapis
            FileWriter vystup = new FileWriter(fileName + ".txt", true);
            BufferedWriter bw = new BufferedWriter(vystup);
            bw.write(epoch + "\t" + fitness + "\t" + r2 + "\n");
            bw.close();
            vystup.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public String saveModelToFile(String fileName){
        String model = null;
        // The model is written as a Matlab function named after the file. Matlab expects the
        // function name to match the file name, so fileName is used for both.
        String header = "function V = " + fileName + "(x)\n\n";
        try{
            // otvaram (kreujem) novy subor na zapis
            FileWriter vystup = new FileWriter(Main.resultsDir + fileName + ".m", false);
            BufferedWriter bw = new BufferedWriter(vystup);

            model = printSRModelMatlab(fileName);
            bw.write(header + model);
            bw.close();
            vystup.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return model;
    }

    @Override
    public void saveAllToFile(String fileName){

        // One population file is kept per epoch, distinguished by the epoch id suffix.
        String fileNameWithPath = Main.resultsDir + Main.populationFile + Utils.idAsText(epochId);
        currentPop.writeToFile(fileNameWithPath);
    }

    /*
        Choose from sri the subset of training data to work with in one epoch
     */
    @Override
    public TrainingDataSubset chooseTrainingDataSubset(double portion){
        //return training dataset subset chosen according to portion
        trainingSubset = sri.chooseTrainingDataSubsetImplicit(portion);
        //set the new training set subset to be current (complete) dataset in sri
        sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);

        return trainingSubset;
    }

    Population evolvePopulation(Population initialPopulation, boolean withModel){
        PopulationsArchive pa = null;
        double maxChanges = 1.0;           //rate of applied changes in derive policy procedure (1 = all)
        // This starts as all zeros, one entry per training sample. It is passed to the archive
        // selection until the first successful epoch replaces it with a derived policy.
        int[] completeDatasetPolicy = new int[SymbolicRegressionInstance.numOfSamplesTrain];
        double completeDatasetFitness = 0.0;        //fitness of the solver (whole population) on the whole dataset with the returned policy
        int completeDatasetHits = 0;                //number of hits of the solver (whole population) on the whole dataset with the returned policy

        // Epoch ids restart at 0 for each call. The initial model takes id 0 through the
        // post-increment below, so the first finished epoch is saved under id 1.
        epochId = 0;
        currentPop = initialPopulation;

        //calculates overall number of samples and fixed determinant parameters in correlation matrix
        sri.calculateParametersForCorrelationImplicit();

        try{
            // The first evaluation runs on the whole training data, before any subset is chosen.
            // Its fitness and hits become the complete-dataset reference that the archive
            // selection compares against.
            currentPop.evaluatePopulationWithLassoRegressionComboOrdinal(nbRegressors, nbPredictors, false);
            currentPop.updateBestPredecessors();

            //init history as the population
            completeDatasetFitness = currentPop.linearRegressionFitness;
            completeDatasetHits = currentPop.hits;

        } catch (Exception e){
            e.printStackTrace();
        }

        // From here until the loop ends, evolution works only on the chosen portion of the
        // training data.
        trainingSubset = sri.chooseTrainingDataSubsetImplicit(trainingSubsetPortion);
        //set the new training set subset to be current (complete) dataset in sri
        sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);

        // This snapshot is the starting point of every epoch run. Each archived population evolves
        // from it, and it is restored whenever an epoch does not yield a new population.
        Population lastEpochPop = currentPop.getCopy(true);   //a variable to hold population from the end of last epoch
        //save the model before evolution
        String lastEpochModel = saveModelToFile(Main.modelFile, Utils.idAsText(epochId++));

        int generation = 0;

        int epochGenerations = 0;

        System.out.println("0.\tInitial fitness: "+currentPop.linearRegressionFitness);    //check if the initial calculated value is updated correctly

        while (generation < maxGenerations) {

            //create new switchType population to be optimized - work with copy of bestSoFar population
            Population tempPop = currentPop.getCopy(true);

            tempPop.applyMutationsToPopulation(selectionType, seqLength);

            try{
                tempPop.evaluatePopulationWithLassoRegressionComboOrdinal(nbRegressors, nbPredictors, false);
            } catch (Exception e){
                e.printStackTrace();
            }

            generation++;
            epochGenerations++;
            // Lower fitness is better. Equal fitness is also accepted, so the search can drift
            // across plateaus.
            if (currentPop.linearRegressionFitness >= tempPop.linearRegressionFitness) { //accept better or equal solutions

                double oldBest = currentPop.linearRegressionFitness;   //best fitness before the replacement

                tempPop.updateBestPredecessors();
                currentPop = tempPop;

                // Output is printed only on a strict improvement, not on an equal-fitness
                // acceptance.
                if (oldBest > tempPop.linearRegressionFitness) {
                    System.out.print(generation + ".\tbest fitness: " + currentPop.linearRegressionFitness + " / " + currentPop.hits);
                    System.out.println(" , r^2: " + currentPop.r2);
                }

                // This record is never rolled back when the population is reset to lastEpochPop.
                // It keeps the lowest fitness seen anywhere in the run.
                if(absoluteBestFitness > currentPop.linearRegressionFitness){
                    absoluteBestFitness = currentPop.linearRegressionFitness;
                    absoluteBestHits = currentPop.hits;
                    absoluteBestSize = currentPop.nodes[currentPop.absoluteBestIndex].getTreeSize();
                }
            }
            //---------------------------- end of one step generation ----------------------------------------

            //check if the number of generation for one epoch reached so create new population with the specific control parameters
            if(epochGenerations == Main.parameters.getEpochLength()){
                // Every epoch's result goes into the archive. Until the archive holds
                // getNbOfThreads() populations, currentPop is reset to lastEpochPop, so each entry
                // is a separate run from the same start. For example, with an epoch length of 100
                // and 4 threads, selection happens every 400 generations, while epochId advances
                // every 100.
                epochGenerations = 0;   //prepare for the new epoch

                //add the bestSoFar population to the archive
                if(pa == null)
                    pa = new PopulationsArchive(currentPop);
                else
                    pa.add(currentPop);

                //check for number of populations in archive and consult agenda to change new epoch population
                if(pa.size() == (Main.parameters.getNbOfThreads())){

                    //choose the best switchType population from archive
                    Population p = pa.getBestPopComboOrdinal(trainingSubset, completeDatasetPolicy, completeDatasetFitness, completeDatasetHits);

                    // If the archive yields no population, everything is rolled back to the last
                    // accepted epoch state.
                    if(p != null) {
                        //new epoch population is found - currentPop becomes currently best population --> compare in next epoch with it
                        currentPop = p;
                        //derive the policy for the best population
                        completeDatasetPolicy = currentPop.derivePolicyLasso(maxChanges);

                        //save model and population from this epoch into file
                        lastEpochModel = saveModelToFile(Main.modelFile, Utils.idAsText(epochId));
                        currentPop.writeToFile(Main.resultsDir + Main.populationFile + Utils.idAsText(epochId));

                        System.out.print("  --- policy update( " + epochId + " ) based on the best population in the archive: " );
                        //save fitness progression for the best population in archive
                        double currFitness = currentPop.linearRegressionFitness;
                        double currR2 = currentPop.r2;

                        //the last epoch state is updated only if it is not the last epoch
                        if(generation < maxGenerations){
                            try{
                                //try to save current pop
                                lastEpochPop = currentPop.getCopy(true);

                                //set the current fitness as the complete dataset best fitness till now
                                completeDatasetFitness = currentPop.linearRegressionFitness;
                                completeDatasetHits = currentPop.hits;
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        saveRunStatToFile(Main.runStatFile, epochId, currFitness, currR2);

                        //write the best population iteration results
                        System.out.print(generation + ".\tbest fitness: " + currentPop.linearRegressionFitness + " / " + currentPop.hits);
                        System.out.println(" , r^2: " + currentPop.r2);
                    } else {    //return currentPop to the state from the last epoch
                        currentPop = lastEpochPop.getCopy(true);
                        //save the last epoch model
                        saveModelToFile(Main.modelFile, Utils.idAsText(epochId));

                        System.out.println("\n\n=========== No acceptable new population --> returned back to the last epoch population ============\n\n");
                    }

                    //archive is completely processed and can be emptied
                    pa = null;
                } else {    //consulted policy did not change - return the currently best tree to the previous epoch best
                    // Resetting here is what gives the next archive entry the same starting point
                    // as the previous ones.
                    currentPop = lastEpochPop.getCopy(true);
                    //save the last epoch model
                    saveThisModelToFile(Main.modelFile + "_" + Utils.idAsText(epochId), lastEpochModel);

                    //save fitness progression for the best population in archive
                    saveRunStatToFile(Main.runStatFile, epochId, currentPop.linearRegressionFitness, currentPop.r2);

                    // At this point pa is never null, because a population was just added.
                    System.out.print("  --- ( "+ epochId + ") policy did not change for " + pa.size() + " times\n") ;
                }

                //a new epoch is starting
                epochId++;
            }

            //end of epoch
        }

        //chose the whole training dataset to work with without portion
        trainingSubset = sri.chooseTrainingDataSubsetImplicit(1);
        //set the new training set subset to be current (complete) dataset in sri
        sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);

        //get all solutions back to default state
        currentPop.executeWholePopulation();
        //derive the policy on the whole dataset
        currentPop.derivePolicyLasso(maxChanges);
        // Ordering matters here. The whole dataset is made current, the nodes are re-executed on
        // it, and the policy is derived before the correlation parameters are recalculated,
        // because those parameters depend on the policy. The final reevaluation then uses all of
        // them.
        sri.calculateParametersForCorrelationImplicit();
        currentPop.reevaluatePopulationLassoComboOrdinal(nbRegressors, nbPredictors, true, false);
        currentPop.calculateHasConstantValueForWholePopulation();

        System.out.println("LASSO final fitness: " + currentPop.linearRegressionFitness + " / " + currentPop.hits);

        return currentPop;
    }

    /*
        Returns policy that result to the complete dataset performance
     */
    int[] calculateCompletePolicy(int nbRegressors, int nbPredictors, int maxChanges){
        // On an exception, the zero-filled array is returned unchanged.
        int[] completePolicy = new int[SymbolicRegressionInstance.numOfSamplesTrain];

        //choose complete (whole) training data set
        trainingSubset = sri.chooseTrainingDataSubsetImplicit(1);
        //set the new training set subset to be current (complete) dataset in sri
        sri.setCurrentData(trainingSubset.chosenDataX, trainingSubset.chosenNextStates, trainingSubset.chosenRewards, trainingSubset.chosenStateWeights);
        //get all solutions back to default state
        currentPop.executeWholePopulation();

        try{
            // This writes the shared static SymbolicRegressionInstance.policy. The loop below
            // copies it element by element so the result is not changed by later derivations.
            currentPop.derivePolicyLasso(maxChanges);

            //create a complate policy copy
            for(int i = 0; i < SymbolicRegressionInstance.numOfSamplesTrain; i++){
                completePolicy[i] = SymbolicRegressionInstance.policy[i];
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return completePolicy;
    }

    /*
        Calculates fitness value using the maximum number of population members - should be used for archive evaluation
        @param completePolicy - policy for the complete dataset
        @param subsetPolicy - represents the training set subset policy
     */
    double calculateFitnessOnCompleteDataset(int[] completePolicy, int[] subsetPolicy){
        double fitness;
        // Works on a copy, so currentPop and its fitness are not touched by the whole-dataset
        // evaluation.
        Population tempPop = currentPop.getCopy(false);
        //make the complete dataset active (the training subset is kept to be restored below)
        TrainingDataSubset completeDataset = sri.chooseTrainingDataSubsetImplicit(1);
        //set the complete dataset to be current in sri
        sri.setCurrentData(completeDataset.chosenDataX, completeDataset.chosenNextStates, completeDataset.chosenRewards, completeDataset.chosenStateWeights);
        tempPop.executeWholePopulation();

        //temporaryly set policy for whole dataset
        sri.setPolicy(completePolicy);

        //calculate determinant parameters in correlation matrix for whole dataset --- the calculations needs policy to be set
        sri.calculateParametersForCorrelationImplicit();

        // After this, sri is switched back to subsetPolicy and its parameters are recalculated, so
        // evaluations that follow use parameters consistent with that policy.
        tempPop.reevaluatePopulationLassoComboOrdinal(nbRegressors, nbPredictors, true, true);

        //set sri to consider subset as the active dataset
        sri.setTrainingDataSubsetImplicit(trainingSubset);
        //set subsetPolicy as policy in sri
        sri.setPolicy(subsetPolicy);
        //calculate the parameters inside the sri so they can be used for the next calculations
        sri.calculateParametersForCorrelationImplicit();

        fitness = tempPop.linearRegressionFitness;

        return fitness;
    }

    /*
        Recalculate solver's performance in the sense of R^2 metric
     */
    @Override
    public void recalculateSolverPerformance(){
        try{
            // Forces every member to be evaluated again. The flags are reset afterwards, so later
            // evaluations return to their normal behaviour.
            currentPop.setAllToReevaluate();
            currentPop.evaluatePopulationWithLassoRegressionComboOrdinal(nbRegressors, nbPredictors, true);
            currentPop.resetAllToReevaluate();
            currentPop.updateBestPredecessors();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    void checkCorrectnessOfPopulationFitness(Population tempPop, int iteration){

        // Consistency check: the stored fitness is compared with a forced full reevaluation. The
        // comparison uses exact double equality, so even rounding differences are reported.
        if(!tempPop.evaluateComparePopulationImplicit()){
            System.out.println("       " + iteration + ".  Error: incorrect fitness!!! ");
        }

        double expectedFitness = tempPop.linearRegressionFitness;
        tempPop.setAllToReevaluate();

        try{
            tempPop.evaluatePopulationWithLassoRegressionComboOrdinal(nbRegressors, nbPredictors, true);
        } catch (Exception e){
            e.printStackTrace();
        }

        if(expectedFitness != tempPop.linearRegressionFitness)
            System.out.println("       " + iteration + ".  Error: incorrect fitness!!! " + expectedFitness + " / " + tempPop.linearRegressionFitness);
    }

    /*
        Saves the results obtained by calculation of solver policy for the given samples
        @param fileName - name of file used for writting the results
        @param xTrainSamples - values of variables for which should be value calculated
        @param nextStates - next states for each sample and action
        @param rewards - rewards for each state and action of samples
        @param weights - equiproblable weights of each state of samples
     */
    @Override
    public void saveResults(String fileName, double[][] xTrainSamples, double[][][] nextStates, double[][]rewards, double[] weights){

        try{
            double[] valuesV;       //array for V(s) for each sample

            //set the given dataset to be used for the function value calculation
            sri.setCurrentData(xTrainSamples, nextStates, rewards, weights);

            //obtain the values for the best found solution calculated over the chosen samples
            double[] valuesRHS;     //array for RHS(s) for each sample
            double[] valuesNext;    //array for V(s') for each sample
            valuesV = currentPop.getVFunctionValues(nbRegressors, nbPredictors);
            valuesRHS = currentPop.getRHSValues(nbRegressors, nbPredictors);
            valuesNext = currentPop.getNextStatesByPolicyValues(nbRegressors, nbPredictors);

            // otvaram (kreujem) novy subor na zapis
            FileWriter vystup = new FileWriter(fileName + ".txt", false);
            BufferedWriter bw = new BufferedWriter(vystup);

            // xTrainSamples is indexed [variable][sample]. Each output row holds the variables,
            // V(s), RHS(s), the next-state components for the chosen action, V(s') and the reward.
            for (int i = 0; i < xTrainSamples[0].length; i++) {
                for (int j = 0; j < xTrainSamples.length; j++) {
                    bw.write(xTrainSamples[j][i] + " ");
                }
                bw.write(valuesV[i] + " ");
                bw.write(valuesRHS[i] + " ");
                // policy must have an entry for every sample written, and each entry must be a
                // valid action index into nextStates[i] and currentRewards[i].
                int p = SymbolicRegressionInstance.policy[i];   //get the chosen action index
                for(int k = 0; k < nextStates[i][p].length; k++){
                    bw.write(nextStates[i][p][k] + " ");
                }
                bw.write(valuesNext[i] + " ");
                bw.write(SymbolicRegressionInstance.currentRewards[i][p] + "");
                bw.write("\n");
            }

            bw.close();  //zatvara subor
            vystup.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /*
        Saves the results obtained by calculation of solver policy for ALL samples
        @param fileName - name of file used for writting the results
        @param xTrainSamples - values of variables for which should be value calculated
        @param nextStates - next states for each sample and action
        @param rewards - rewards for each state and action of samples
     */
    public void saveResultsAll(String fileName, double[][] xTrainSamples, double[][][] nextStates, double[][]rewards){

        try{
            // The arrays are sized by the current data's sample count, while the loop below runs
            // over xTrainSamples[0].length, so both counts must match.
            double[] valuesV = new double[SymbolicRegressionInstance.currentDataX[0].length];   //array for V(s) for each sample
            double[] valuesNext = new double[SymbolicRegressionInstance.currentDataX[0].length];    //array for V(s') for each sample

            currentPop.getAllStatesValuesByPolicy(nbRegressors, nbPredictors, valuesV, valuesNext);

            // otvaram (kreujem) novy subor na zapis
            FileWriter vystup = new FileWriter(fileName + ".txt", false);
            BufferedWriter bw = new BufferedWriter(vystup);

            for (int i = 0; i < xTrainSamples[0].length; i++) {
                for (int j = 0; j < xTrainSamples.length; j++) {
                    bw.write(xTrainSamples[j][i] + " ");
                }
                bw.write(valuesV[i] + " ");

                int p = SymbolicRegressionInstance.policy[i];   //get the chosen action index
                for(int k = 0; k < nextStates[i][p].length; k++){
                    bw.write(nextStates[i][p][k] + " ");
                }
                bw.write(valuesNext[i] + " ");
                bw.write(SymbolicRegressionInstance.currentRewards[i][p] + "");
                bw.write("\n");
            }

            bw.close();  //zatvara subor
            vystup.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /*
        Get the final model performance to be more accessible than being hidden somewhere in solver or population response
     */
    @Override
    public String getFinalModelPerformance(){
        String performanceTrain = "";

        try{
            currentPop.setAllToReevaluate();
            currentPop.evaluatePopulationWithLassoRegressionComboOrdinal(nbRegressors, nbPredictors, true);

            // The third column is the lowest fitness recorded during evolution. It can differ from
            // the current fitness in the second column.
            performanceTrain = currentPop.hits + "\t" + currentPop.linearRegressionFitness + "\t" + absoluteBestFitness;

        } catch (Exception e){
            e.printStackTrace();
        }

        return performanceTrain;
    }
}
