/*
 * A Lasso-based symbolic-regression solver whose populations are evaluated with a tanh regression
 * model and scored by mean squared error, where a lower fitness is better. evolvePopulation runs a
 * hill climb: each generation it copies currentPop, mutates the copy, re-evaluates it, and keeps
 * it when its fitness is lower or equal. The shared SymbolicRegressionInstance (sri) holds the
 * active dataset, and every evaluation reads from it. For that reason saveResults and
 * getFinalModelPerformance must set sri to training or test data before they evaluate. Models are
 * written as Matlab function files under Main.resultsDir.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.populations.Population;

public class SolverSimpleLassoLogistic extends SolverSimpleLasso {

    public SolverSimpleLassoLogistic() {
    }

    public SolverSimpleLassoLogistic(int seqLength, Main.Move m, Main.Selection selection){
        sri = SymbolicRegressionInstance.getInstance();
        setControlParameters();
        this.seqLength = seqLength;
        this.moveType = m;
        selectionType = selection;
    }

    /**
     * A null x reuses the current shared instance, while non-null data gets the instance built for
     * x and y. maxIter is assigned after setControlParameters, so it overrides any maxGenerations
     * that call may set.
     */
    public SolverSimpleLassoLogistic(int seqLength, Main.Move m, Main.Selection selection, int maxIter, double[][] x, double[] y){
        if (x == null)
            sri = SymbolicRegressionInstance.getInstance();
        else {
            sri = SymbolicRegressionInstance.getInstance(x, y);
        }
        setControlParameters();
        this.maxGenerations = maxIter;
        this.seqLength = seqLength;
        this.moveType = m;
        selectionType = selection;
    }

    @Override
    public void printSolverStatus(String s) {
        System.out.println("\n" + s + ": " + "Simple Lasso Logistic: " + Main.datasetTrain.getName());
        System.out.println("================================================================" );
    }

    /**
     * print model in Matlab format with tanh regression model
     */
    @Override
    public String printSRModelMatlab(String name){
        // Emits the best regression model in Matlab syntax with tanh applied. It labels the error
        // as "MSE" and embeds the current solver fitness.
        return currentPop.regression.printModelMatlabFormTanh(name, "MSE", this.getSolverFitness());
    }

    @Override
    public String printSRModelMatlab(){
        return currentPop.regression.printModelMatlabFormTanh("MSE", this.getSolverFitness());
    }

    @Override
    public String printAllPredictorsMatlab(){
        return currentPop.regression.printPredictorsMatlabFormTanh();
    }

    @Override
    public String getSolverName(){
        return "_SimpleLassoLogistic_" + seqLength + "_" + selectionType + "_" + moveType;
    }

    @Override
    public String saveModelToFile(String fileName){
        // Stays null if opening the file fails before printSRModelMatlab runs, so callers can
        // receive null.
        String model = null;
        try{
            // otvaram (kreujem) novy subor na zapis
            FileWriter vystup = new FileWriter(Main.resultsDir + fileName + ".m", false);
            BufferedWriter bw = new BufferedWriter(vystup);

            // The Matlab function is named after the file, matching Matlab's rule that a function
            // file's name and its function name agree.
            String header = "function V = " + fileName + "(x)\n\n";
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
    public String saveThisModelToFile(String fileName, String modelBody){
        // Unlike saveModelToFile, writes the supplied model text unchanged under a fresh header
        // and overwrites any existing file of that name.
        String model = null;
        try{
            // otvaram (kreujem) novy subor na zapis
            FileWriter vystup = new FileWriter(Main.resultsDir + fileName + ".m", false);
            BufferedWriter bw = new BufferedWriter(vystup);

            String header = "function V = " + fileName + "(x)\n\n";
            bw.write(header + modelBody);
            bw.close();
            vystup.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return model;
    }

    /*
       Recalculate solver's performance in the sense of R^2 metric
    */
    @Override
    public void recalculateSolverPerformance(){
        try{
            // Flags every member for re-evaluation so the tanh regression is recomputed on the
            // current data. Flags are cleared afterwards, and best predecessors are refreshed from
            // the new fitness.
            currentPop.setAllToReevaluate();
            currentPop.evaluatePopulationWithLassoRegressionTanh(nbRegressors, nbPredictors);
            currentPop.resetAllToReevaluate();
            currentPop.updateBestPredecessors();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /*
       Recalculate solver's performance in the sense of R^2 metric
    */
    @Override
    public void recalculateSolverPerformanceWithModel(){
        try{
            currentPop.setAllToReevaluate();
            // Same sequence as recalculateSolverPerformance, but it evaluates with the existing
            // model instead of refitting.
            currentPop.evaluatePopulationWithLassoRegressionTanhWithModel(nbRegressors, nbPredictors);
            currentPop.resetAllToReevaluate();
            currentPop.updateBestPredecessors();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Evolves initial population for 'maxGenerations' number of generations and returns the final population.
     */
    @Override
    Population evolvePopulation(Population initialPopulation, boolean withModel){
        int k = 0;
        currentPop = initialPopulation;

        try{
            // withModel only affects this initial evaluation. Every later generation and the final
            // evaluation use the plain tanh evaluation.
            if (withModel)
            	currentPop.evaluatePopulationWithLassoRegressionTanhWithModel(nbRegressors, nbPredictors);
            else
                currentPop.evaluatePopulationWithLassoRegressionTanh(nbRegressors, nbPredictors);
        } catch (Exception e){
            e.printStackTrace();
        }

        currentPop.updateBestPredecessors();

        int generation = 0;

        double bestSoFar = currentPop.linearRegressionFitness;

        System.out.println("0.\tInitial fitness: "+bestSoFar);
        while (generation < maxGenerations) {
            //create new switchType population to be optimized - work with copy of bestSoFar population
            Population tempPop = currentPop.getCopy(true);

            // The node selection strategy may differ by generation number, so it is resolved anew
            // for each mutation step.
            Main.Selection actualNodeSelectionType = determineNodeSelectionType(generation);

            tempPop.applyMutationsToPopulation(actualNodeSelectionType, seqLength);

            try{
                tempPop.evaluatePopulationWithLassoRegressionTanh(nbRegressors, nbPredictors);    //tanh evaluation for the logistic PE
            } catch (Exception e){
                e.printStackTrace();
            }


            generation++;
            // Accepting equal fitness lets the search move across plateaus instead of stalling on
            // the first local level.
            if (currentPop.linearRegressionFitness >= tempPop.linearRegressionFitness) { //accept better or equal solutions

               //apply the move as deterministic procedure - always for the best solution (if selected randomly or best based on semi-greedy)
               if(currentPop.linearRegressionFitness > tempPop.linearRegressionFitness){
                   // The left or right move of the best tree is applied only on a strict
                   // improvement, so an equal-fitness acceptance keeps the tree order.
                   if(moveType == Main.Move.MoveLeft)
                       tempPop.moveBestTreeToLeft(tempPop.absoluteBestIndex);
                   else if(moveType == Main.Move.MoveRight)
                       tempPop.moveBestTreeToRight(tempPop.absoluteBestIndex);
               }

               tempPop.updateBestPredecessors();
               currentPop = tempPop;
            }

            // Compared against tempPop whether or not it was accepted. The absolute best infix and
            // size are taken from that candidate's best tree.
            if(absoluteBestFitness > tempPop.linearRegressionFitness){
                absoluteBestFitness = tempPop.linearRegressionFitness;
                absoluteBestHits = tempPop.hits;
                absoluteBestInfix = tempPop.nodes[tempPop.absoluteBestIndex].toInfixNotation();
                absoluteBestSize = tempPop.nodes[tempPop.absoluteBestIndex].getTreeSize();
            }

            // bestSoFar only logs progress. It moves just on strict decreases, so equal results
            // print nothing.
            if(bestSoFar >= tempPop.linearRegressionFitness){
                if(bestSoFar > tempPop.linearRegressionFitness){
                    bestSoFar = tempPop.linearRegressionFitness;
                    System.out.println(generation+".\tbest fitness: "+ tempPop.linearRegressionFitness+" / "+ tempPop.hits);
                }
            }
        }
        try{
            // Re-evaluates the final population so the reported train MSE reflects the current
            // data rather than a cached value.
            currentPop.evaluatePopulationWithLassoRegressionTanh(nbRegressors, nbPredictors);
        } catch (Exception e){
            e.printStackTrace();
        }
        System.out.println("Lasso TRAIN set Mean SQUARED Error: " + currentPop.linearRegressionFitness);

        return currentPop;
    }

    @Override
    public void tryToFixIncorrectNodes(){
        //before derivation - try to fix incorrect numbers - set to some simple sub-tree
        currentPop.mutateIncorrectNodes();
        //evaluate the population again with the model
        try{
            currentPop.evaluatePopulationWithLassoRegressionTanhWithModel(nbRegressors, nbPredictors); //tanh evaluation for the logistic PE
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void saveResults(String outputFile, double[][] xTrainSamples, double[] yTrainSamples, double[][] xTestSamples, double[] yTestSamples) {

        try{
            //saving values calculated by the best solver
            sri.setCurrentData(xTrainSamples, yTrainSamples);
            // The trees are re-executed after switching to the given training data, so that
            // evaluation uses outputs for these samples.
            currentPop.executeWholePopulation();
            currentPop.evaluatePopulationWithLassoRegressionTanh(nbRegressors, nbPredictors); //tanh evaluation for the logistic PE

            FileWriter vystup = new FileWriter(outputFile + "_train.txt", false);
            BufferedWriter bw = new BufferedWriter(vystup);

            //saving values calculated by the best solver
            currentPop.mae = currentPop.getPopulationMAE(currentPop.regression);
            currentPop.mse = currentPop.getPopulationMSE(currentPop.regression);
            //get residua
            double[] residua = currentPop.getPopulationResidua(currentPop.regression);

            for(int i = 0; i < yTrainSamples.length; i++){
                for(int j = 0; j < xTrainSamples.length; j++){
                    bw.write(xTrainSamples[j][i] + " ");
                }
                bw.write(yTrainSamples[i] + " ");
                //solver can estimate
                bw.write(yTrainSamples[i] + residua[i] + "");
                bw.write("\n");
            }
            bw.close();  //zatvara subor
            vystup.close();

            //for the datasets without test set - stop
            if (yTestSamples.length == 0)
                return;

            vystup = new FileWriter(outputFile + "_test.txt", false);
            bw = new BufferedWriter(vystup);

            // Test data is set without re-executing the trees or refitting, so the training
            // regression is applied. Each test line holds only the estimate.
            sri.setCurrentData(xTestSamples, yTestSamples);
            currentPop.mae = currentPop.getPopulationMAE(currentPop.regression);
            currentPop.mse = currentPop.getPopulationMSE(currentPop.regression);
            //get residua
            residua = currentPop.getPopulationResidua(currentPop.regression);

            for(int i = 0; i < yTestSamples.length; i++){
                bw.write(yTestSamples[i] + residua[i] + " ");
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
    public String getFinalModelPerformance() {
        try{
            // Training data is restored first, because an earlier call may have left sri pointing
            // at the test set.
            sri.setCurrentData(SymbolicRegressionInstance.getTrainDataX(), sri.getTrainDataY());
            currentPop.setAllToReevaluate();
            currentPop.evaluatePopulationWithLassoRegressionTanh(nbRegressors, nbPredictors); //tanh evaluation for the logistic PE

        } catch (Exception e){
            e.printStackTrace();
        }

        String performanceTrain = currentPop.hits + "\t" + currentPop.linearRegressionFitness + "\t";

        String performanceTest = "";

        //skip an empty test set
        if (sri.getTestDataY().length > 0){
            try {
                sri.setCurrentData(sri.getTestDataX(), sri.getTestDataY());
                currentPop.setAllToReevaluate();
                currentPop.evaluatePopulationWithLassoRegressionTanhWithModel(nbRegressors, nbPredictors); //determined models with respect to the training

                performanceTest += currentPop.hits + "\t" + currentPop.linearRegressionFitness + "\t";

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Tab-separated hits and fitness for train, then for test when one exists, each pair
        // ending in a tab.
        return performanceTrain + performanceTest;
    }
}
