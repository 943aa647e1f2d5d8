/*
 * Evolves a population of SNGP expression nodes for symbolic regression, searching for the lowest
 * fitness score from evaluatePopulationHitsNeighborsSAE. Each solve variant sets the generation
 * limit, builds a population either at random or from a file, and hands it to evolvePopulation.
 * Each generation, evolvePopulation mutates a copy of the population and keeps the copy only if
 * its best fitness is not worse. All evaluation reads the current data of the shared
 * SymbolicRegressionInstance, so saveResults and getFinalModelPerformance switch that data between
 * training and test sets before measuring. These methods use currentPop, so a solve call must come
 * first.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.populations.Population;

public class SolverHitsMAE extends Solver {
    /**
     * Shared regression instance; its setCurrentData decides which samples every later evaluation
     * in this class uses.
     */
    SymbolicRegressionInstance sri;
    int seqLength;
    public Main.Move moveType;
    public Main.Selection selectionType;
    /**
     * Static, so one value is passed to every HitsNeighborsSAE evaluation across all instances of
     * this solver.
     */
    static double optFactor = 1.0;

    
    public SolverHitsMAE(int seqLength, Main.Move m, Main.Selection selection){
        sri = SymbolicRegressionInstance.getInstance();
        this.seqLength = seqLength;
        this.moveType = m;
        this.selectionType = selection;
    }

    /**
     * With a null x, y is ignored and the existing instance is used rather than one built from the
     * given data.
     */
    public SolverHitsMAE(int seqLength, Main.Move m, Main.Selection selection, double[][] x, double[] y){
        if(x == null)
            sri = SymbolicRegressionInstance.getInstance();
        else 
            sri = SymbolicRegressionInstance.getInstance(x, y);
        this.seqLength = seqLength;
        this.moveType = m;
        this.selectionType = selection;
    }

    @Override
    public void printSolverStatus(String s){
        System.out.println("\n" + s + ": Simple solver (minimizes HitsMAE): " + Main.datasetTrain.getName());
        System.out.println("===================================================");
    }
    
    @Override
    public String getSolverName(){
        // For example, seqLength 5 gives "_SolverHitsMAE_5_" followed by the selection and move
        // names.
        return "_SolverHitsMAE_" + seqLength + "_" + selectionType + "_" + moveType;
    }
     
    @Override
    public void solve(){
        currentPop = null;
        setControlParameters();
        
        currentPop = new Population();
        currentPop.randomInitialization(Population.populationSize);
        
        currentPop = evolvePopulation(currentPop);    
    }
    
    @Override
    public void solve(boolean fromFile, String fileName){
        currentPop = null;
        setControlParameters();
        
        currentPop = new Population();
        if(fromFile == false) {
            currentPop.randomInitialization(Population.populationSize);
        }
        else
            currentPop.readFromFile(fileName);
        
            currentPop = evolvePopulation(currentPop);
        
        // The evolved population overwrites the file it was read from, so a later call can resume
        // from it.
        currentPop.writeToFile(fileName);
    }
    
    @Override
    public void setControlParameters(){
        // This fixes the loop length in evolvePopulation and is reset on every solve call.
        maxGenerations = 15000;
    }
    
    @Override
    public void readAllFromFile(String fileName){
        currentPop.readFromFile(fileName);
    }
    
    @Override
    public void saveAllToFile(String fileName){
        currentPop.writeToFile(fileName);
    }
    
    @Override
    public String saveModelToFile(String fileName){
        return saveBestNodeModelToFile(fileName);
    }
    
    Population evolvePopulation(Population initialPopulation){
        double optRatio = 1000.0;
        
        currentPop = initialPopulation;
        // Evaluation sets absoluteBestIndex, which the next lines read to get the starting best
        // node.
        currentPop.evaluatePopulationHitsNeighborsSAE(optFactor, true);
        currentPop.updateBestPredecessors();
        double bestSoFar = currentPop.getBestFitness();
        SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
        System.out.println("0.\tInitial fitness: " + bestSoFar);

        for(int i = 0; i < maxGenerations; i++) {            
            // Mutations go to a copy, so a rejected generation leaves currentPop unchanged.
            Population tempPop = new Population(currentPop, true);
            
            tempPop.applyMutationsToPopulation(selectionType, seqLength);
            tempPop.evaluatePopulationHitsNeighborsSAE(optFactor, false);

            //keep new population if its best fitness is not worse
            if(currentPop.getBestFitness() >= tempPop.getBestFitness()) {                
                //on strict improvement, move the best tree according to the move type
                if(currentPop.getBestFitness() > tempPop.getBestFitness()) {
                    // Ties are accepted without a move. For example, with current best 10 and new
                    // best 8, the tree is moved and the copy kept; with 10 and 10, the copy is
                    // kept but not moved; with 10 and 12, it is dropped.
                    if(moveType == Main.Move.MoveLeft)
                        tempPop.moveBestTreeToLeft(tempPop.absoluteBestIndex);
                    else if(moveType == Main.Move.MoveRight)
                        tempPop.moveBestTreeToRight(tempPop.absoluteBestIndex);
                }
                currentPop = tempPop;
            }
            tempPop.updateBestPredecessors();

            //display best fitness
            if(bestSoFar > tempPop.getBestFitness()) {
                bestSoFar = tempPop.getBestFitness();
                System.out.println((i+1) + ".\tbest fitness: " + tempPop.getBestFitness() + " / " + tempPop.getBestHits());
                bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
            }
        }
        
        // The final population is evaluated again with the flag set to true, as at the start,
        // before the best node is taken for reporting.
        currentPop.evaluatePopulationHitsNeighborsSAE(optFactor, true);
        bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
        
        System.out.println("Best node expression (" + bestNode.getTreeSize() + " nodes)" + bestNode.getInfix());
        System.out.println("Best node hits: " + bestNode.hits + " / " + SymbolicRegressionInstance.currentDataY.length);
        System.out.println("Best node TRAIN set Mean ABSOLUTE Error: " + bestNode.calculateMAE());
        System.out.println("Best node TRAIN set Mean SQUARED Error: " + bestNode.calculateMSE());

        // After this block the shared instance is left holding the test data, which is why
        // getFinalModelPerformance resets to training data first.
        if(sri.getTestDataY().length > 0) {
            sri.setCurrentData(sri.getTestDataX(), sri.getTestDataY());
            currentPop.evaluatePopulationMAE(true);
            System.out.println("Best node hits: " + bestNode.hits + " / " + SymbolicRegressionInstance.currentDataY.length);
            System.out.println("Best node TEST set Mean ABSOLUTE Error: " + bestNode.calculateMAE());
            System.out.println("Best node TEST set Mean SQUARED Error: " + bestNode.calculateMSE());
        }
        
        return currentPop;
    }
     
    @Override
    public String printSRModelImplicit(){
        return currentPop.nodes[currentPop.absoluteBestIndex].getInfix();
    }
    
    @Override
    public void saveResults(String outputFile, double[][] xTrainSamples, double[] yTrainSamples, 
                            double[][] xTestSamples, double[] yTestSamples){
                
        try{
            // The false argument truncates any existing file.
            FileWriter vystup = new FileWriter(outputFile, false);
            BufferedWriter bw = new BufferedWriter(vystup);

            // Train data must be current before the MSE/MAE calls so that the errors and outputs
            // refer to training samples.
            sri.setCurrentData(xTrainSamples, yTrainSamples);
            SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
                
            currentPop.mse = currentPop.getPopulationMSE();
            bw.write("Best node TRAIN set MSE: " + currentPop.mse + "\n");
            currentPop.mae = currentPop.getPopulationMAE();
            bw.write("Best node TRAIN set MAE: " + currentPop.mae + "\n");
            // x is indexed [variable][sample], so the inner loop writes one row per sample: with
            // two variables and three samples, three lines of "x0 x1 y prediction".
            for(int i = 0; i < yTrainSamples.length; i++){
                for(int j = 0; j < xTrainSamples.length; j++){
                    bw.write(xTrainSamples[j][i] + " ");
                }
                bw.write(yTrainSamples[i] + " ");
                bw.write(bestNode.outputOnCurrentStates[i] + "");
                bw.write("\n");
            }
            bw.write("\n");
            
            // Switching to test data before the second MSE/MAE calls makes the errors refer to the
            // test samples.
            sri.setCurrentData(xTestSamples, yTestSamples);
            currentPop.mse = currentPop.getPopulationMSE();
            bw.write("Best node TEST set MSE: " + currentPop.mse + "\n");
            currentPop.mae = currentPop.getPopulationMAE();
            bw.write("Best node TEST set MAE: " + currentPop.mae + "\n");
            for(int i = 0; i < yTestSamples.length; i++){
                for(int j = 0; j < xTestSamples.length; j++){
                    bw.write(xTestSamples[j][i] + " ");
                }
                bw.write(yTestSamples[i] + " ");
                bw.write(bestNode.outputOnCurrentStates[i] + "");
                bw.write("\n");
            }
            
            bw.close();  
            vystup.close();   
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    
    @Override
    public String getFinalModelPerformance(){
        // Earlier calls may have left test data current, so training data is restored before the
        // training columns are measured.
        sri.setCurrentData(SymbolicRegressionInstance.getTrainDataX(), sri.getTrainDataY());
        currentPop.evaluatePopulationHitsNeighborsSAE(optFactor, true);
        SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
        
        // The row is tab-separated: hits, MAE, MSE, then the test columns if any.
        String trainingPerformance = bestNode.hits + "\t" + bestNode.calculateMAE() + "\t" + bestNode.calculateMSE() + "\t";
        String testingPerformance;
        
        // With an empty test set, only the three training columns are returned, ending in a tab.
        if(sri.getTestDataY().length > 0){
            sri.setCurrentData(sri.getTestDataX(), sri.getTestDataY());
            currentPop.evaluatePopulationHitsNeighborsSAE(optFactor, true);
            
            // The test part adds tree depth, size and equivalent complexity after its own hits,
            // MAE and MSE.
            testingPerformance = bestNode.hits + "\t" + bestNode.calculateMAE() + "\t" + bestNode.calculateMSE() + "\t"
                               + bestNode.calculateTreeDepth() + "\t" + bestNode.getTreeSize() + "\t" + 
                               bestNode.getEquivalentTreeComplexity();
        }
        else{
            testingPerformance = "";
        }
         
        return trainingPerformance + testingPerformance;
    }
}
