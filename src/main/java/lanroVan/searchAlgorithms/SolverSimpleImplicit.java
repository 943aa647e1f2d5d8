/*
 * Runs an evolutionary search for an implicit symbolic-regression model, where lower fitness is
 * better. A population is built by reflection from the inherited class object c, filled randomly
 * or from a file, and passed to evolvePopulation. That method repeatedly mutates a copy of the
 * population and keeps the copy when its best fitness is lower or equal. Every 1000 generations it
 * rederives the shared SymbolicRegressionInstance policy from the current population and
 * re-evaluates every member under it. printSRModelImplicit, saveModelToFile, saveResults and
 * getFinalModelPerformance all read currentPop, so one of the solve methods must run before them.
 */
package lanroVan.searchAlgorithms;

import java.io.BufferedWriter;
import java.io.FileWriter;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.populations.Population;

/**
 * The simple GP algorithm - implicit regression.
 */
public class SolverSimpleImplicit extends Solver {

    /**
     * Shared regression instance; the constructors take either the plain instance or one loaded
     * with the passed x and y data.
     */
    SymbolicRegressionInstance sri;

    /**
     * Passes move and selection to the superclass, then setControlParameters fixes the generation
     * limit at 10000.
     */
    public SolverSimpleImplicit(int seqLength, Main.Move m, Main.Selection selection) {
        super(seqLength, m, selection);
        setControlParameters();
        this.sri = SymbolicRegressionInstance.getInstance();
    }

    /**
     * Sets the three settings directly instead of through the superclass constructor; y is only
     * used when x is non-null.
     */
    public SolverSimpleImplicit(int seqLength, Main.Move m, Main.Selection selection, double[][] x, double[] y) {
        setControlParameters();
        if (x == null) {
            this.sri = SymbolicRegressionInstance.getInstance();
        } else {
            this.sri = SymbolicRegressionInstance.getInstance(x, y);
        }
        this.seqLength = seqLength;
        this.moveType = m;
        this.selectionType = selection;
    }

    @Override
    public void printSolverStatus(String s) {
        System.out.println("\n" + s + ": Simple implicit solver: " + Main.datasetTrain.getName());
        System.out.println("===================================================");
    }

    @Override
    public String getSolverName() {
        // Builds a run label, for example seqLength 5 gives "_SolverSimpleImplicit_5_" followed by
        // the selection and move enum names joined by underscores.
        return "_SolverSimpleImplicit_" + this.seqLength + "_" + this.selectionType + "_" + this.moveType;
    }

    @Override
    public void solve() {
        // create new empty population
        currentPop = null;
        try {
            // Class.newInstance needs an accessible no-argument constructor on the population
            // class held in c.
            currentPop = (Population) c.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        // create random trees
        currentPop.randomInitialization(Population.populationSize);
        currentPop = evolvePopulation(currentPop);
    }

    @Override
    public void solve(boolean fromFile, String fileName) {
        currentPop = null;
        try {
            currentPop = (Population) c.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        if (!fromFile) {
            currentPop.randomInitialization(Population.populationSize);
        } else {
            currentPop.readFromFile(fileName);
        }
        currentPop = evolvePopulation(currentPop);
        // The evolved population is written back under the same name it may have been read from,
        // so the file can serve as a resumable checkpoint.
        currentPop.writeToFile(fileName);
    }

    @Override
    public void setControlParameters() {
        this.maxGenerations = 10000;
    }

    @Override
    public void readAllFromFile(String fileName) {
        currentPop.readFromFile(fileName);
    }

    @Override
    public void saveAllToFile(String fileName) {
        currentPop.writeToFile(fileName);
    }

    @Override
    public String saveModelToFile(String fileName) {
        String ret = null;
        try {
            // Writes two files: the best tree's infix under resultsDir/fileName and the policy
            // under the same path with "policy" appended. The infix is returned, or null if
            // opening the first file throws.
            FileWriter vystup = new FileWriter(Main.resultsDir + fileName, false);
            BufferedWriter bw = new BufferedWriter(vystup);
            ret = printSRModelImplicit();
            bw.write(ret);
            bw.close();
            vystup.close();
            // write also policy
            vystup = new FileWriter(Main.resultsDir + fileName + "policy", false);
            bw = new BufferedWriter(vystup);
            bw.write(SymbolicRegressionInstance.printPolicy());
            bw.close();
            vystup.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Evolutionary algorithm
     *
     * @param initialPopulation
     * @return evolved population
     */
    Population evolvePopulation(Population initialPopulation) {
        // Number of generations between policy updates.
        int epoch = 1000;

        currentPop = initialPopulation;
        // set the initial self-supervising policy
        sri.initializePolicy();
        // initial evaluation (with policy)
        currentPop.evaluatePopulationImplicit(true, false);
        // Records the best individuals of the initially evaluated population before any mutation
        // is compared against it.
        currentPop.updateBestPredecessors();
        System.out.println("0.\tInitial fitness: " + currentPop.getBestFitness());
        int iteration = 0;
        while (iteration < maxGenerations) {
            Population tempPop = currentPop.getCopy(true);
            tempPop.applyMutationsToPopulation(selectionType, seqLength);
            tempPop.evaluatePopulationImplicit(false, false);
            iteration++;
            // the new population replaces the current one when its best fitness is better or equal
            if (currentPop.getBestFitness() >= tempPop.getBestFitness()) {
                if (currentPop.getBestFitness() > tempPop.getBestFitness()) {
                    if (moveType == Main.Move.MoveLeft) {
                        tempPop.moveBestTreeToLeft(tempPop.absoluteBestIndex);
                    } else if (moveType == Main.Move.MoveRight) {
                        tempPop.moveBestTreeToRight(tempPop.absoluteBestIndex);
                    }
                    System.out.println(iteration + ".\tbest fitness: " + tempPop.getBestFitness() + " / " + tempPop.getBestHits());
                }
                tempPop.updateBestPredecessors();
                currentPop = tempPop;
            }
            // check for solution improvements
            if (absoluteBestFitness > tempPop.getBestFitness()) {
                absoluteBestFitness = tempPop.getBestFitness();
                absoluteBestHits = tempPop.nodes[tempPop.absoluteBestIndex].hits;
                absoluteBestInfix = tempPop.nodes[tempPop.absoluteBestIndex].toInfixNotation();
                absoluteBestSize = tempPop.nodes[tempPop.absoluteBestIndex].getTreeSize();
            }
            // The second test skips a policy update after the last generation, because the final
            // evaluation follows. With 10000 generations, updates happen at 1000, 2000, … 9000,
            // nine in all.
            if (iteration % epoch == 0 && iteration < maxGenerations) {
                // update the policy from the current population
                currentPop.derivePolicy();
                // policy was updated, evaluation with old values is not valid
                currentPop.setAllToReevaluate();
                currentPop.evaluatePopulationImplicit(true, false);
                currentPop.resetAllToReevaluate();
                currentPop.updateBestPredecessors();
                System.out.println("  --- policy update: (" + currentPop.absoluteBestIndex + ")" + iteration + ".\tbest fitness: " + 
                        currentPop.getBestFitness() + " / " + currentPop.getBestHits());
            }
        }
        // final evaluation
        currentPop.evaluatePopulationImplicit(true, true);
        SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
        System.out.println("Best node expression (" + bestNode.getTreeSize() + " nodes)" + bestNode.getInfix());
        // The denominator is the length of the first row of currentDataX, that is, the number of
        // samples when rows hold variables.
        System.out.println("Best node hits: " + bestNode.hits + " / " + SymbolicRegressionInstance.currentDataX[0].length);
        System.out.println("Best node error: " + bestNode.fitness);
        return currentPop;
    }

    @Override
    public String printSRModelImplicit() {
        return currentPop.nodes[currentPop.absoluteBestIndex].getInfix();
    }

    @Override
    public void saveResults(String fileName, double[][] xTrainSamples, double[][][] nextStates, double[][] rewards, double[] weights) {
        try {
            FileWriter vystup = new FileWriter(fileName + "_vfunction.txt", false);
            BufferedWriter bw = new BufferedWriter(vystup);
            // evaluate train data
            currentPop.evaluatePopulationImplicit(true, true);
            SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
            // Writes one line per sample: the values of every variable (rows of xTrainSamples are
            // variables, columns are samples), then the best node's output for that sample.
            for (int i = 0; i < xTrainSamples[0].length; i++) {
                for (int j = 0; j < xTrainSamples.length; j++) {
                    bw.write(xTrainSamples[j][i] + " ");
                }
                bw.write(bestNode.outputOnCurrentStates[i] + "");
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
        currentPop.evaluatePopulationImplicit(true, true);
        SNGPNode bestNode = currentPop.nodes[currentPop.absoluteBestIndex];
        // The trailing tab lets callers append further tab-separated columns.
        String trainingPerformance = bestNode.hits + "\t" + bestNode.fitness + "\t";
        return trainingPerformance;
    }

}
