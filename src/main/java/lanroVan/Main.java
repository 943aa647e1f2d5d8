/*
 * Runs repeated symbolic-regression experiments driven by a configuration file. main hands an
 * optional path to singleSR. singleSR loads the shared ConfigurationManager, copies the seed, run
 * count, weight type and depth limit into fields, then starts the experiment loop. Each run
 * reseeds the shared random generator, resets shared counters and instances, and builds the
 * configured Solver by reflection. It then solves and writes the stats, model, results and policy
 * files. The seed grows by one per run.
 */
package lanroVan;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;

import lanroVan.nodes.SNGPNode;
import lanroVan.populations.DataNeighborhoodRegular;
import lanroVan.searchAlgorithms.Solver;
import lanroVan.utils.ConfigurationManager;
import lanroVan.utils.NodeEvaluationsCounter;

public class Main {

	public static long startTime;
	public static FileWriter fw;
	public static BufferedWriter avgProgress;
	public static String vfunctionFile;
	public static String modelFile;
	public static String populationFile;
	public static String policyFile;
	public static String runStatFile;
	public static String resultsDir;
	public static NodeEvaluationsCounter nec = NodeEvaluationsCounter.getInstance();

	public enum Move {
		NoMove, MoveLeft, MoveRight
	};

	public enum Selection {
		Random, Tournament, Depthwise, TournamentPredecessor, ConstantNode
	};

	String sngpVersion;
	Solver s;

	int seed;
	int nbOfRuns;

	public static File datasetTrain, datasetTest;
	public static ConfigurationManager parameters;

	public static void main(String[] args) throws IOException, Exception {

		Main m = new Main();

		// With no argument, null is passed on as the configuration path.
		if (args.length == 0) {
			m.singleSR(null);
		} else {
			m.singleSR(args[0]);
		}
	}

	public void singleSR(String configFile) throws IOException, Exception {

		parameters = ConfigurationManager.getInstance();
		parameters.readConfigFile(configFile);

		seed = parameters.getSeed();
		nbOfRuns = parameters.getNbOfRuns();
		SymbolicRegressionInstance.weightsType = parameters.getWeightsType();
		SNGPNode.DEPTHLIMIT = parameters.getDepthLimit();
		simpleLassoImplicitSolverExperiment();
	}

	public void simpleLassoImplicitSolverExperiment() throws IOException, Exception {
		
		String datasetName = parameters.getDatasetName();
		String baseDatasetName = FilenameUtils.getBaseName(datasetName);
		resultsDir = parameters.getResultsDir();
		
		for (int i = 0; i < nbOfRuns; i++) {

			// Reseeding and resetting the evaluation counter and both shared instances at the top
			// of each run clears state left by the previous run, so each run's outcome is tied to
			// its own seed.
			Solver.rand = new Random(seed);
			nec.resetCounter();
			SymbolicRegressionInstance.resetInstance();
			DataNeighborhoodRegular.resetInstance();
			
			

			datasetTrain = new File(parameters.getDatasetName());
			SymbolicRegressionInstance.dt = parameters.getDT();

			try {
				// The solver class is looked up by its configured name and must have a public
				// (int, Move, Selection) constructor. It is built with the configured max
				// mutations, NoMove and TournamentPredecessor.
				Class solverClass = Class.forName(parameters.getSolverName());
				Constructor solverConstructor = solverClass.asSubclass(solverClass)
						.getConstructor(int.class, Move.class, Selection.class);
				/*
				 * Creating the required solver
				 */
				this.s = (Solver) solverConstructor.newInstance(parameters.getMaxMutations(), Move.NoMove,
						Selection.TournamentPredecessor);

			} catch (ClassNotFoundException | NoSuchMethodException ex) {
				// A missing class or constructor prints the trace and returns, which also skips
				// every remaining run.
				ex.printStackTrace();
				return;
			}

			// The configured population class name is resolved inside the lanroVan.populations
			// package.
			this.s.setPopulationType("lanroVan.populations." + parameters.getPopulationClass());

			// output file names
			vfunctionFile = resultsDir + "results_" + baseDatasetName + this.s.getSolverName() + "_" + seed;
			// Unlike the results and run-stat paths, these three names carry no results-directory
			// prefix.
			policyFile = "policy_" + seed;
			modelFile = "model_" + seed;
			populationFile = "population_" + seed;
			runStatFile = resultsDir + "runstat_" + baseDatasetName + this.s.getSolverName() + "_" + seed;

			
			this.s.printSolverStatus(seed + "");

			System.gc();
			/*
			 * Run Test
			 */
			startTime = new Date().getTime();
			// The run is timed in wall-clock milliseconds between startTime and endTime, and the
			// difference is passed to the stats writer.
			this.s.solve();
			long endTime = new Date().getTime();

			/*
			 * Writing stats to file
			 */
			this.s.writeOutputStatsToFile(
							resultsDir + "stat_" 
									   + baseDatasetName
									   + this.s.getSolverName() + ".txt",
									   seed, endTime - startTime);

			this.s.saveModelToFile(modelFile);
			this.s.writeResultsToFile(vfunctionFile);
			this.s.savePolicyToFile(policyFile);

			// Runs use consecutive seeds, e.g. seed 5 with 3 runs gives 5, 6, 7. The per-run file
			// names include the seed, but the stat_ file name does not, so every run writes to
			// that one path.
			seed=seed + 1; // update seed

			
		}
	}
}
