package lanroVan;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;

import lanroVan.nodes.SNGPNode;
import lanroVan.searchAlgorithms.Solver;
import lanroVan.searchAlgorithms.SolverOrdinal;
import lanroVan.utils.ConfigurationManager;

/**
 * Entry points for reinforcement-learning code that fit a state-value approximator with
 * single-node GP and return the results as strings. The configuration, the Solver.rand generator,
 * the regression instance and the solver s are all static, so two calls must not run at the same
 * time.
 */
public class RLApproximation {

    static Solver s;
    static double[][] x;
    static double[] y;
    static double[][][] x1;
    static int[][] y1;

    /**
     * Fits value samples by error. Returns {population mse, Matlab model, all predictors in
     * Matlab}, and also prints all three.
     */
    public static String[] approximateV(double[][] x, double[] y, int maxIter, boolean fromFile, long randomSeed) {

        String  fileName = "populationSNGP.txt";


        long seed = randomSeed;
        // Reseeded before the solver is built, so each call draws from a generator fixed by the
        // seed.
        Solver.rand = new Random(seed);

        // Also sets the results directory and SNGPNode.DEPTHLIMIT, which are used below.
        readParameters("SNGPConfigurationMSE.properties");
        SymbolicRegressionInstance.resetInstance();
        SymbolicRegressionInstance.dt = SymbolicRegressionInstance.DataType.VSAMPLES_ALL;

        try {
            // The solver class name comes from the configuration. It needs a public constructor
            // (int, Move, Selection, int, double[][], double[]). A reflection failure ends the
            // program, as the configuration's errors do.
            Class solverClass = Class.forName(Main.parameters.getSolverName());
            Constructor solverConstructor = solverClass.asSubclass(solverClass).getConstructor(int.class, Main.Move.class, Main.Selection.class, int.class, double[][].class, double[].class);
            s = (Solver) solverConstructor.newInstance(10, Main.Move.NoMove, Main.Selection.TournamentPredecessor, maxIter, x, y);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        s.setPopulationType("lanroVan.populations.PartitionedPopulation");
        // Output names include the seed, so runs with different seeds do not overwrite each
        // other's files.
        Main.modelFile = "model_" + seed;
        Main.runStatFile = Main.resultsDir + "runstat_" + FilenameUtils.getBaseName(Main.parameters.getDatasetName()) + s.getSolverName() + "_" + seed;
        // With fromFile the search resumes from the population saved by the previous call.
        if (fromFile)
            s.solve(fromFile, fileName);
        else
            s.solve();
        // Written to the working directory and replaced on every call.
        s.saveAllToFile(fileName);

        String r1 = Double.toString(s.currentPop.mse);

        String r2 = s.printSRModelMatlab();
        String r3 = s.printAllPredictorsMatlab();

        String[] res = new String[3];
        res[0] = r1;
        res[1] = r2;
        res[2] = r3;
        
        System.out.println(res[0]);
        System.out.println(res[1]);
        System.out.println(res[2]);

        return res;
    }

    
    
    
    /**
     * ConfigurationManager is a shared instance, so each call replaces settings read earlier.
     * DEPTHLIMIT is static and applies to every node built afterwards.
     */
    static void readParameters(String configFileName) {
        Main.parameters = ConfigurationManager.getInstance();

        Main.parameters.readConfigFile(configFileName);
        Main.resultsDir = Main.parameters.getResultsDir();
        SNGPNode.DEPTHLIMIT = Main.parameters.getDepthLimit();
    }

    /**
     * The method to interface symbolic regression by which the function
     * approximator of state value is to be found
     *
     * @param origStates data points
     * @param nextStates
     * @param actionsOrder
     * @param weight
     * @param maxIter
     * @param fromFile
     * @param randomSeed
     * @param populationType
     * @return strings expressing the symbolic model and other info about the
     * process
     */
    
    public static String[] approximateVByOrder(double[][] origStates, double[][][] nextStates, int[][] actionsOrder, double[] weight, int maxIter, boolean fromFile, long randomSeed, String populationType) {
        String fileName = "populationSNGP.txt"; // population file (loaded when fromFile is set, saved afterwards)

        // Reads the ordinal configuration. It is a different file from the one approximateV uses.
        readParameters("SNGPOrdinalConfiguration.properties");
        long seed = randomSeed;
        Solver.rand = new Random(seed);

        SymbolicRegressionInstance.resetInstance();
        SymbolicRegressionInstance.dt = SymbolicRegressionInstance.DataType.NEXT_STATES;
        // Stored globally. main passes one weight per training sample, all equal to 1.
        SymbolicRegressionInstance.weight = weight;

        s = new SolverOrdinal(10, Main.Move.NoMove, Main.Selection.Random, maxIter, origStates, nextStates, actionsOrder);
        s.setPopulationType(populationType);
        // the solver saves its best model under this name, as in approximateV
        Main.modelFile = "model_" + seed;
        // When fromFile is set, the population is loaded from fileName. The same file is then
        // overwritten below.
        s.solve(fromFile, fileName);

        s.saveAllToFile(fileName); // saving the whole population


        // Every output below describes the single best node of the final population.
        SNGPNode bestNode = s.currentPop.nodes[s.currentPop.absoluteBestIndex];

        String r1 = Double.toString(bestNode.hits);
        String r2 = s.printSRModelImplicit();
        String r3 = Arrays.deepToString(bestNode.outputOnNextStates);
        String r4 = Arrays.toString(bestNode.hitsIndexes);
        String r5 = Long.toString(seed);
        

        // Layout: {hits, implicit model, outputs on next states, hit indexes, seed}.
        String[] res = new String[5];
        res[0] = r1;
        res[1] = r2;
        res[2] = r3;
        res[3] = r4;
        res[4] = r5;

        System.out.println(res[0]);
        System.out.println(res[1]);
        
        try { // saving the best predictor to file
            // Opened with append false, so an earlier file for the same seed is replaced.
            FileWriter vystup = new FileWriter(Main.resultsDir + "bestPredictor_" + seed + ".txt", false);
            BufferedWriter bw = new BufferedWriter(vystup);
            bw.write(s.currentPop.nodes[s.currentPop.absoluteBestIndex].getInfixMatlab());
            bw.close();
            vystup.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try { // saving all individuals to one file (separated by blank lines)
            FileWriter vystup = new FileWriter(Main.resultsDir + "allPredictors_" + seed + ".txt", false);
            BufferedWriter bw = new BufferedWriter(vystup);
            // Every predictor is followed by a blank line, so an empty line separates entries.
            for(int i=0; i<s.currentPop.nodes.length; i++){
                bw.write(s.currentPop.nodes[i].getInfixMatlab() + "\n\n");
            }
            bw.close();
            vystup.close();
        } catch (Exception e){
            e.printStackTrace();
        }

        return res;
    }

    /**
     * File format: line 1 is the variable count v, line 2 is the sample count n, and each
     * following line holds v inputs and then the target. Inputs are stored transposed,
     * x[variable][sample]. More than n numeric rows throws ArrayIndexOutOfBoundsException, which
     * is not caught; blank and short rows are skipped.
     */
    static void readDataVSamples(String fileName) {
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            String temp = br.readLine();
            temp = temp.replaceAll(" ", "");
            int v = Integer.parseInt(temp); //number of variables
            temp = br.readLine();
            temp = temp.replaceAll(" ", "");
            int n = Integer.parseInt(temp); //number of samples
            // data are stored in transposed matrix so that all the values of 1 variable will be close in cache
            x = new double[v][n];
            y = new double[n];
            int j = 0;
            while ((temp = br.readLine()) != null) {
                String[] line = temp.split("\\s++");
                // Leading whitespace makes the first token empty. Example with v=2: " 1.5 2 3"
                // splits to ["", "1.5", "2", "3"], so the offset is 1, the inputs are 1.5 and 2,
                // and the target is 3.
                int whiteSpace = (line[0].compareTo("") == 0) ? 1 : 0;
                if (line.length < whiteSpace + v + 1) {
                    continue;
                }
                try {
                    for (int i = 0; i < v; i++) {
                        // Inputs go through SNGPNode.round. The target is kept as parsed.
                        x[i][j] = lanroVan.nodes.SNGPNode.round(Double.parseDouble(line[whiteSpace + i]));
                    }
                    y[j] = Double.parseDouble(line[whiteSpace + v]);
                    // j advances only on a fully parsed row. A row with a non-numeric field is
                    // skipped and leaves no gap, but any slots up to n that are never filled stay
                    // 0.
                    j++;
                } catch (NumberFormatException e) {
                }
            }
            br.close();
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }

    }

    /**
     * Header lines are v (variables), a (actions) and n (samples). Each row then holds a*v
     * next-state values grouped by action, followed by a integer order values. Example with v=2,
     * a=3: tokens 0..5 are the states, with action j, variable k at j*v+k, and tokens 6..8 are the
     * orders.
     */
    static void readDataNextStates() {
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader("C:/Users/user/Documents/NetBeansProjects/1dof_nextstates.txt"));
            String temp = br.readLine();
            temp = temp.replaceAll(" ", "");
            int v = Integer.parseInt(temp); //number of variables
            temp = br.readLine();
            temp = temp.replaceAll(" ", "");
            int a = Integer.parseInt(temp); //number of actions
            temp = br.readLine();
            temp = temp.replaceAll(" ", "");
            int n = Integer.parseInt(temp); //number of samples

            x1 = new double[n][a][v];
            y1 = new int[n][a];
            int i = 0;
            while ((temp = br.readLine()) != null) {
                String[] line = temp.split("\\s++");
                int whiteSpace = (line[0].compareTo("") == 0) ? 1 : 0;
                if (line.length < whiteSpace + a * v + a) { // a blank or short row
                    continue;
                }
                try {
                    for (int j = 0; j < a; j++) {
                        for (int k = 0; k < v; k++) {
                            x1[i][j][k] = lanroVan.nodes.SNGPNode.round(Double.parseDouble(line[whiteSpace + j * v + k]));
                        }
                    }
                    for (int j = 0; j < a; j++) {
                        y1[i][j] = Integer.parseInt(line[whiteSpace + a * v + j]);
                    }
                    // Rows with a non-numeric field are skipped without advancing i.
                    i++;
                } catch (NumberFormatException e) {
                }
            }
            br.close();
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Example run. approximateVByOrder reseeds Solver.rand with its own seed argument (1 here),
     * which replaces the generator seeded with 5.
     */
    public static void main(String[] args) throws IOException {
        int seed = 5;
        Main.parameters = ConfigurationManager.getInstance();

        Main.parameters.readConfigFile("SNGPOrdinalConfiguration.properties");
        Solver.rand = new Random(seed);

        File dataset = new File("C:/a_Skola/a_CIIRK/GA\u010cR - 2015_RL/Data and experiments/Data generator/data/magman_677_grid.txt");

        SymbolicRegressionInstance.readNextStatesFromFile(dataset);
        
        // One weight per training sample, all 1.
        double[] w = new double[SymbolicRegressionInstance.numOfSamplesTrain];
        for(int i=0; i<w.length; i++){
            w[i] = 1;
        }
        // 200 iterations. No population is loaded from file.
        RLApproximation.approximateVByOrder(SymbolicRegressionInstance.getTrainDataX(), SymbolicRegressionInstance.getTrainNextStates(), SymbolicRegressionInstance.getTrainActionsOrder(),w, 200, false, 1, "lanroVan.populations.PartitionedPopulation");

    }
}
