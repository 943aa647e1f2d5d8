/*
 * Loads the run's settings from a properties file into one shared instance and exposes them
 * through getters. readConfigFile must run before the getters return configured values. It loads
 * the file into the Properties map this class extends, then reads keys through typed helpers.
 * These helpers substitute a default when a key is absent, end the JVM on an unparsable value,
 * and, when asked, append a display line to configurationText. Along the way it checks that the
 * dataset exists and that named function and solver classes load, creates the results directory,
 * reads solver-specific keys chosen by the solver's full class name, and finally prints the
 * collected lines.
 */
package lanroVan.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

import lanroVan.SymbolicRegressionInstance.DataType;
import lanroVan.nodes.SNGPNode;

/**
 * A singleton class which reads the program configuration from the
 * configuration file and stores all the settings.
 * 
 */
public class ConfigurationManager extends Properties {

	/**
	 * Created on the first getInstance call; later calls return the same object, so every reader
	 * sees the settings of the last readConfigFile.
	 */
	private static ConfigurationManager instance;

	/**
	 * Replaced by the argument of readConfigFile before the file is opened, so this initial name
	 * is only what the field holds until then.
	 */
	String configFileName = "SNGPConfiguration.properties";
	/**
	 * Replaced by a new list at the start of each readConfigFile; the typed parameter helpers
	 * append to it, so they need readConfigFile to have created it first.
	 */
	private List<String> configurationText;

	/**
	 * Most settings come as a pair, the value and a default* field that the parameter helpers
	 * return when the key is missing from the file.
	 */
	private int seed;
	int defaultSeed = 1;
	private int nbOfRuns;
	int defaultNbOfRuns = 1;
	private String resultsDir = "";
	private String resultsFullDir;
	private String datasetName;
	private int weightsType;
	int defaultWeightsType = -1;
	private double trainingSubsetPortion;
	double defaultTrainingSubsetPortion = 1.0;	
	private int decimalPlaces;
	int defaultDecimalPlaces = 8;
	private double precision;
	private int populationSize;
	int defaultPopulationSize = 300;
	private int nbOfTransformedVar;
	int defaultNbOfTransformedVar = -1;	
	private int lsIterations;
	int defaultLsIterations = 100;	
	private int nbOfThreads;
	private int epochLength;
	private int maxEpochs;
	int defaultNbOfThreads = 2;
	int defaultEpochLength = 1000;
	int defaultMaxEpochs = Integer.MAX_VALUE;
	private double probHeadNode;
	double defaultProbHeadNode = 0.1;
	private double probTransformedVarNode;
	double defaultProbTransformedVarNode = 0.2;
	private int maxMutations;
	int defaultMaxMutations = 10;
	private int depthLimit;
	int defaultDepthLimit = 10;	
	private int constantNodeSelectionPeriod;
	int defaultConstantNodeSelectionPeriod = 0;	
	private boolean useIdentityNodes;
	boolean defaultUseIdentityNodes = false;
	private int nbOfIdentityNodes;
	private String identityNodeType;
	String defaultIdentityNodeType = "identity";
	private boolean saveModelsForPython;
	boolean defaultSaveModelsForPython = false;	
	private double optMisplacementPenalty;
	double defaultOptMisplacementPenalty = 0.0;
	/**
	 * Stays null unless optMisplacementPenalty is positive when the file is read, because only
	 * that branch assigns it.
	 */
	private double[] desiredOptimum;
	String defaultOptimum = "";
	private String solverName;
	String defaultSolverName = "SolverMultiThreaded";
	private int maxGenerations;
	int defaultMaxGenerations = Integer.MAX_VALUE;
	private long maxNodeEvaluations;
	long defaultMaxNodeEvaluations = Long.MAX_VALUE;
	// base solver name
	private String baseSolverName;	
	// data type
	private DataType dt = DataType.VSAMPLES_ALL;
	// stopping condition in multithreaded algorithm
	private double improvementThreshold;
	private int maxNonImprovingEpochs;
	double defaultImprovementThreshold = 0.0;
	int defaultMaxNonImprovingEpochs = Integer.MAX_VALUE;
	// policy initialization in policy iteration and iteration approximation
	private static int policyRHSInitialization;
	int defaultPolicyRHSInitialization = 0;
	// discount factor for rewards in policy iteration
	private static double gamma;
	double defaultGamma = 0.9;
	// iterations within one fitness evaluation of the average iteration algorithms
	private static int averagedIterations;
	int defaultAveragedIterations = 0;
	// regressors (s-a pairs) and predictors (samples)
	private int nbRegressors;
	private int nbPredictors;
	int defaultNbRegressors = 10;
	int defaultNbPredictors = 50;
	// population file name for the TestSolverSimpleLassoComboOrdinal algorithm
	private String populationFileName;
	
	/**
	 * Holds fully qualified node class names, e.g. lanroVan.nodes.SNGPNodePlus, rebuilt on every
	 * readConfigFile.
	 */
	private static ArrayList<String> tailFunctionSet;
	String defaultTailFunctions = "Multiply, Plus, Minus, Pow2, GeneralTanh";
	
	// class names of regression models
	// LassoFit
	private String defaultRegressionClass = "LassoFitD";

	// selected regression model
	private String regressionClass;
	// weight limits of the regression model
	private double maxWeight;
	double defaultMaxWeight = 10000.0;	
	private double minWeight;
	double defaultMinWeight = 1e-20;	

	// class name of the selected population manager (or population implementation)
	// default manager
	private String defaultPopulationClass = "PartitionedPopulation";
	// populationManagerClass
	private String populationClass;
	
	/**
	 * Create instance of the class.
	 */
	private ConfigurationManager() {
		// rounding works with its default before a configuration is read
		decimalPlaces = defaultDecimalPlaces;
	}

	/**
	 * Get instance of the class.
	 */
	public static ConfigurationManager getInstance() {
		if (instance == null) {
			instance = new ConfigurationManager();
		}
		return instance;
	}

	/**
	 * Wraps the coordinate array of one parsed optimum from the desiredOptimum setting.
	 */
	class optDefinition {
		double optCoords[];

		public optDefinition(double optCoords[]) {
			this.optCoords = optCoords;
		}
	}

	/**
	 * Read a configuration file and check the settings.
	 */
	public void readConfigFile(String fileName) {

		// Started fresh so lines from an earlier read are not printed again.
		configurationText = new LinkedList<String>();


		// check that a file name is specified
		if (fileName != null) {
			configFileName = fileName;
		} else {
			System.out.println("Error: no configuration file defined!");
			System.exit(1);
		}

		// read configuration parameters from file
		try (FileInputStream fis = new FileInputStream(configFileName)) {
			// Any failure while opening or parsing the file is reported as a missing file and ends
			// the run with status 1.
			this.load(fis);
		} catch (Exception e) {
			System.out.println("Error: file " + configFileName + " not found!");
			System.exit(1);
		}

		// read general parameters
        seed = getIntParameter("seed", defaultSeed, true);
        nbOfRuns = getIntParameter("nbOfRuns", defaultNbOfRuns, true);
        datasetName = getStringParameter("dataset", null, true);
        if (datasetName == null) {
            System.out.println("Error: No dataset defined!");
            System.exit(seed);
        }
        // The dataset must be an existing regular file; a directory path is rejected as well.
        File testF = new File(datasetName);
        if (!testF.exists() || testF.isDirectory()) {
            System.out.println("Error: Dataset " + datasetName + " does not exist!");
            System.exit(seed);
        }
		trainingSubsetPortion = getDoubleParameter("trainingSubsetPortion", defaultTrainingSubsetPortion, false);		
        maxGenerations = getIntParameter("maxGenerations", defaultMaxGenerations, true);
		nbOfThreads = getIntParameter("nbOfThreads", defaultNbOfThreads, true);
		epochLength = getIntParameter("epochLength", defaultEpochLength, true);
		maxEpochs = getIntParameter("maxEpochs", defaultMaxEpochs, true);		
        populationSize = getIntParameter("populationSize", defaultPopulationSize, true);
		nbOfTransformedVar = getIntParameter("nbOfTransformedVar", defaultNbOfTransformedVar, true);
		lsIterations = getIntParameter("lsIterations", defaultLsIterations, true);
        maxNodeEvaluations = getLongParameter("maxNodeEvaluations", defaultMaxNodeEvaluations, true);
        depthLimit = getIntParameter("depthLimit", defaultDepthLimit, true);
        maxMutations = getIntParameter("maxMutations", defaultMaxMutations, false);
		constantNodeSelectionPeriod = getIntParameter("constantNodeSelectionPeriod",
				defaultConstantNodeSelectionPeriod, false);
		probHeadNode = getDoubleParameter("probHeadNode", defaultProbHeadNode, true);
		probTransformedVarNode = getDoubleParameter("probTransformedVarNode", defaultProbTransformedVarNode, true);
		weightsType = getIntParameter("weightsType", defaultWeightsType, false);
        decimalPlaces = getIntParameter("decimalPlaces", defaultDecimalPlaces, false);
        // Worked example: decimalPlaces 8 gives 0.1^8, about 1e-8; decimalPlaces 0 gives 1.0.
        precision = Math.pow(0.1,decimalPlaces);
        useIdentityNodes = getBooleanParameter("useIdentityNodes", defaultUseIdentityNodes, true);
        saveModelsForPython = getBooleanParameter("saveModelsForPython", defaultSaveModelsForPython, true);
        optMisplacementPenalty = getDoubleParameter("optMisplacementPenalty", defaultOptMisplacementPenalty, true);
        String optimumStr = getStringParameter("desiredOptimum", defaultOptimum, true);
        // A positive penalty requires an optimum; with a zero or negative penalty the
        // desiredOptimum key is ignored and desiredOptimum stays null.
        if (optMisplacementPenalty > 0 && optimumStr.equalsIgnoreCase("")) {
        	System.out.println("Error: Missing definition of the optimum!");
        	System.exit(1);
        } else if (optMisplacementPenalty > 0 && !optimumStr.equalsIgnoreCase("") ) {
	        // process optimum definitions
	        String optima[] = optimumStr.split(",");
	        ArrayList<optDefinition> optDefs = new ArrayList<optDefinition>();
	        for (String o : optima) {
	        	// Trimming first keeps a leading space from producing an empty first coordinate;
	        	// an empty definition such as from a leading comma yields "" and ends the run in
	        	// the catch below.
	        	String optCoords[] = o.trim().split("\\s++");
	        	double opt[] = new double[optCoords.length];
	        	for (int i = 0; i < optCoords.length; i++) {
	        		String s = optCoords[i];
	        		try {
	        			opt[i] = Double.parseDouble(s);
						opt[i] = SNGPNode.round(opt[i]);	        			
	        		} catch (NumberFormatException e) {
	        			// Besides numbers, only the word pi is accepted, in any letter case, so
	        			// "PI" and "Pi" both work.
	        			s = s.toLowerCase();
	        			if (s.equals("pi")) {
	        				opt[i] = SNGPNode.round(Math.PI);
	        			} else {
    			        	System.out.println("Error: Wrong format of optimum in config file!");
    			        	System.exit(1);	        				
	        			}
	        		}
	        	}
	        	optDefinition od = new optDefinition(opt);
	        	optDefs.add(od);
	        }
	        // set optimum
	        // TODO more optima
	        desiredOptimum = optDefs.get(0).optCoords;
			// test that the desired optimum has correct number of dimensions
	        File dataset = new File(datasetName);
	        try (BufferedReader br = new BufferedReader(new FileReader(dataset))) {
				// The dataset's first line is read as its number of variables, which must equal
				// the optimum's coordinate count, e.g. first line "2" accepts "1.5 pi" and rejects
				// "1.5".
				String temp = br.readLine();
				//with the rid of possible spaces we avoid exception (if it is put a space after the number in dataset file)
				temp = temp.replaceAll(" ", "");
				int numOfVars = Integer.parseInt(temp);
				if (numOfVars != desiredOptimum.length) {
					System.out.println("Error: Wrong format of the desired optimum!");
					System.out.println("       is " + desiredOptimum.length + "D, should be " + numOfVars + "D");
					System.exit(1);
				}
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
        // read the regression model settings
        regressionClass = getStringParameter("regressionClass", defaultRegressionClass, true);
        maxWeight = getDoubleParameter("maxWeight", defaultMaxWeight, true);        
        minWeight = getDoubleParameter("minWeight", defaultMinWeight, true);
        
        // read the population settings
        populationClass = getStringParameter("populationClass", defaultPopulationClass, true);
        // startsWith accepts any class name beginning with this text, while the depth variant
        // below must match exactly; the settings go into static fields of the manager class, not
        // into this object.
        if (populationClass.startsWith("PartitionedPopulationCheckingVariables")){
        	PopulationManagerCheckingVariables.cvDistribution = getStringParameter("cvDistribution",  PopulationManagerCheckingVariables.defaultCvDistribution, true);
            PopulationManagerCheckingVariables.cvMaxMutationAttempts = getIntParameter("cvMaxMutationAttempts",  PopulationManagerCheckingVariables.defaultCvMaxMutationAttempts, true);
            // Flags are stored as integers: 1 means true, any other integer means false, and a
            // true default is passed as 1.
            PopulationManagerCheckingVariables.cvEnsurePermanentCorrectness = (getIntParameter("cvEnsurePermanentCorrectness",  PopulationManagerCheckingVariables.defaultCvEnsurePermanentCorrectness ? 1 : 0, true ) == 1);
            PopulationManagerCheckingVariables.cvNumNodesEnforcedArity = getIntParameter("cvNumNodesEnforcedArity",  PopulationManagerCheckingVariables.defaultCvNumNodesEnforcedArity, true);
            PopulationManagerCheckingVariables.cvMaxRotatedVarsPerNode = getIntParameter("cvMaxRotatedVarsPerNode",  PopulationManagerCheckingVariables.defaultCvMaxRotatedVarsPerNode, true);
            PopulationManagerCheckingVariables.cvEnableUnrestrictedSegment = (getIntParameter("cvEnableUnrestrictedSegment",  PopulationManagerCheckingVariables.defaultCvEnableUnrestrictedSegment ? 1 : 0, true ) == 1);
        }
        if (populationClass.equals("PartitionedPopulationCheckingDepth")){
        	PopulationManagerCheckingDepth.cvDistribution = getStringParameter("cvDistribution",  PopulationManagerCheckingDepth.defaultCvDistribution, true);
            PopulationManagerCheckingDepth.cvMaxMutationAttempts = getIntParameter("cvMaxMutationAttempts",  PopulationManagerCheckingDepth.defaultCvMaxMutationAttempts, true);
            PopulationManagerCheckingDepth.cvEnsurePermanentCorrectness = (getIntParameter("cvEnsurePermanentCorrectness",  PopulationManagerCheckingDepth.defaultCvEnsurePermanentCorrectness ? 1 : 0, true ) == 1);
        }
        // read the results directory
		resultsDir = getStringParameter("resultsDir", "results/", true);
		// create the directory if it does not exist
		testF = new File(resultsDir);
		// forceMkdir also creates missing parent directories; a failure ends the program.
		if (!testF.exists() || !testF.isDirectory()) {
			try {
				FileUtils.forceMkdir(testF);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
        
        // read the non-terminal functions and check the class names
        String tailFunctions = "";
        // Each listed function name is appended to this prefix and must name a loadable class,
        // otherwise the run ends.
        String tailFunctionNamePrefix = "lanroVan.nodes.SNGPNode";
        tailFunctions = getStringParameter("tailFunctionSet", defaultTailFunctions, true);
        // Commas become spaces so both "Multiply, Plus" and "Multiply Plus" split into the same
        // names, each then prefixed, e.g. lanroVan.nodes.SNGPNodeMultiply.
        tailFunctions = tailFunctions.replace(',',' ');
        String functions[] = tailFunctions.split("\\s++");
        tailFunctionSet = new ArrayList<String>();
        for (int i = 0; i < functions.length; i++) {
        	String fullClassName = tailFunctionNamePrefix + functions[i];
        	if (!checkClass(fullClassName)) {
            	System.out.println("Error: Class " + fullClassName + " does not exist!");
            	System.exit(seed);
        	}
	        // add the non-terminal function
        	tailFunctionSet.add(fullClassName);
        }
        
        // The file gives a short solver name; it is checked and stored as
        // lanroVan.searchAlgorithms.<name>, which is what getSolverName later returns.
        String solverNamePrefix = "lanroVan.searchAlgorithms.";
        solverName = getStringParameter("solverName", defaultSolverName, true);
        // check the class name
        String fullClassName = solverNamePrefix + solverName;
    	if (!checkClass(fullClassName)) {
        	System.out.println("Error: Class " + fullClassName + " does not exist!");
        	System.exit(seed);
    	} else {
    		solverName = fullClassName;
    	}
    	// process parameters specific for particular solver classes
    	switch (solverName) {
			case "lanroVan.searchAlgorithms.SolverSimpleLasso":
			case "lanroVan.searchAlgorithms.SolverSimpleLassoLogistic":
				dt = DataType.VSAMPLES_ALL;
				// nbRegressors and nbPredictors stay 0 for any solver whose branch does not read
				// them.
				nbRegressors = getIntParameter("nbRegressors", defaultNbRegressors, true);
				nbPredictors = getIntParameter("nbPredictors", defaultNbPredictors, true);
				break;
			case "lanroVan.searchAlgorithms.SolverSimpleLassoComboOrdinal":
				dt = DataType.COMBO;
				nbRegressors = getIntParameter("nbRegressors", defaultNbRegressors, true);
				nbPredictors = getIntParameter("nbPredictors", defaultNbPredictors, true);
				policyRHSInitialization = getIntParameter("policyRHSInitialization", 
						defaultPolicyRHSInitialization, false);
				break;
			case "lanroVan.searchAlgorithms.TestSolverSimpleLassoComboOrdinal":
				dt = DataType.COMBO;
				nbRegressors = getIntParameter("nbRegressors", defaultNbRegressors, true);
				nbPredictors = getIntParameter("nbPredictors", defaultNbPredictors, true);
				// No default here: if the key is missing, populationFileName stays null.
				populationFileName = getStringParameter("populationFileName", null, true);				
				policyRHSInitialization = getIntParameter("policyRHSInitialization", 
						defaultPolicyRHSInitialization, false);
				break;
			case "lanroVan.searchAlgorithms.SolverMultiThreaded":
				dt = DataType.VSAMPLES_ALL;
	        	String defaultBaseSolverName = "SolverSimpleLasso";
	        	// Worked example: with no baseSolverName key the base is SolverSimpleLasso,
	        	// becoming lanroVan.searchAlgorithms.SolverSimpleLasso, which matches the first
	        	// case below and reads the regressor and predictor counts.
	        	baseSolverName = getStringParameter("baseSolverName", defaultBaseSolverName, false);
	        	// check the class name
	        	fullClassName = solverNamePrefix + baseSolverName;
	        	if (!checkClass(fullClassName)) {
	            	System.out.println("Error: Class " + fullClassName + " does not exist!");
	            	System.exit(seed);
	        	} else {
	        		baseSolverName = fullClassName;
	        	}
				// Other base solvers leave the regressor and predictor counts unread.
				switch (baseSolverName) {
					case "lanroVan.searchAlgorithms.SolverSimpleLasso":
					case "lanroVan.searchAlgorithms.SolverSimpleLassoLogistic":
						nbRegressors = getIntParameter("nbRegressors", defaultNbRegressors, true);
						nbPredictors = getIntParameter("nbPredictors", defaultNbPredictors, true);
						break;
					default:
						break;
				}
				improvementThreshold = getDoubleParameter("improvementThreshold", 
						defaultImprovementThreshold, true);
				maxNonImprovingEpochs = getIntParameter("maxNonImprovingEpochs", 
						defaultMaxNonImprovingEpochs, true);
				break;
			// These four cases have no break and fall through into the iteration case, so all six
			// solvers get IMPLICIT data and read gamma, the counts, policyRHSInitialization and
			// averagedIterations.
			case "lanroVan.searchAlgorithms.SolverSimpleLassoOrdinal":
			case "lanroVan.searchAlgorithms.SolverSimpleLassoOrdinalCrossVal":
			case "lanroVan.searchAlgorithms.SolverSimpleImplicit":
			case "lanroVan.searchAlgorithms.SolverDirectV":
				// ordinal solvers
			case "lanroVan.searchAlgorithms.SolverSimpleLassoPIteration":
			case "lanroVan.searchAlgorithms.SolverSimpleLassoVIteration":
				// full state information
				dt = DataType.IMPLICIT;					
				gamma = getDoubleParameter("gamma", defaultGamma, true);
				nbRegressors = getIntParameter("nbRegressors", defaultNbRegressors, true);
				nbPredictors = getIntParameter("nbPredictors", defaultNbPredictors, true);
				policyRHSInitialization = getIntParameter("policyRHSInitialization", 
						defaultPolicyRHSInitialization, true);
				averagedIterations = getIntParameter("averagedIterations", 
						defaultAveragedIterations, false);				
				break;
			case "lanroVan.searchAlgorithms.SolverOrdinal":
				// Only the data type changes; no further keys are read for this solver.
				dt = DataType.NEXT_STATES;
				break;
			// Unlisted solvers keep dt as it was, VSAMPLES_ALL unless an earlier read changed it.
			default:
				break;
    	}

		// read the identity nodes settings
		if (getUseIdentityNodes()){
			// one identity node per predictor
			nbOfIdentityNodes = nbPredictors;
			identityNodeType = getStringParameter("identityNodeType", defaultIdentityNodeType, true);
		} else {
			// identityNodeType is not read in this case and keeps its previous value, null on a
			// first read.
			nbOfIdentityNodes = 0;
		}

        // print the parameters
        printConfiguration();
        
	}
	

	/**
	 * Returns the file's value or, when the key is absent, the default; Integer.parseInt accepts
	 * no surrounding spaces, so a value like "5 " ends the run. Display lines read "Default name:
	 * value" or the name indented to the same width.
	 */
	int getIntParameter(String name, int defaultValue, boolean display) {
		int parVal = -1;

		try {
			String t = getProperty(name);
			if (t == null) {
				if (display) configurationText.add("Default " + name + ": " + defaultValue); 
				parVal = defaultValue;
			} else {
				parVal = Integer.parseInt(t);
				if (display) configurationText.add("        " + name + ": " + parVal);
			}
		} catch (Exception e) {
			System.out.println("Error: Incorrect " + name + "!");
			System.exit(seed);
		}
		return parVal;
	}

	/**
	 * Same scheme as getIntParameter with Long.parseLong, so values beyond the int range such as
	 * maxNodeEvaluations can be given.
	 */
	long getLongParameter(String name, long defaultValue, boolean display) {
		long parVal = -1;

		try {
			String t = getProperty(name);
			if (t == null) {
				if (display) configurationText.add("Default " + name + ": " + defaultValue);
				parVal = defaultValue;
			} else {
				parVal = Long.parseLong(t);
				if (display) configurationText.add("        " + name + ": " + parVal);
			}
		} catch (Exception e) {
			System.out.println("Error: Incorrect " + name + "!");
			System.exit(seed);
		}
		return parVal;
	}

	/**
	 * Same scheme as getIntParameter; Double.parseDouble tolerates surrounding whitespace and
	 * accepts forms such as 1e-20.
	 */
	double getDoubleParameter(String name, double defaultValue, boolean display) {
		double parVal = -1.0;

		try {
			String t = getProperty(name);
			if (t == null) {
				if (display) configurationText.add("Default " + name + ": " + defaultValue); 
				parVal = defaultValue;
			} else {
				parVal = Double.parseDouble(t);
				if (display) configurationText.add("        " + name + ": " + parVal);
			}
		} catch (Exception e) {
			System.out.println("Error: Incorrect " + name + "!");
			System.exit(seed);
		}
		return parVal;
	}

	/**
	 * Boolean.parseBoolean never throws: "true" in any letter case gives true, and every other
	 * text, including typos, gives false.
	 */
	boolean getBooleanParameter(String name, boolean defaultValue, boolean display) {
		boolean parVal = false;

		try {
			String t = getProperty(name);
			if (t == null) {
				if (display) configurationText.add("Default " + name + ": " + defaultValue); 
				parVal = defaultValue;
			} else {
				parVal = Boolean.parseBoolean(t);
				if (display) configurationText.add("        " + name + ": " + parVal);
			}
		} catch (Exception e) {
			System.out.println("Error: Incorrect " + name + "!");
			System.exit(seed);
		}
		return parVal;
	}

	/**
	 * The only helper that trims the file's value; a missing key returns the default unchanged,
	 * which may be null.
	 */
	String getStringParameter(String name, String defaultValue, boolean display) {
		String parVal = null;

		try {
			String t = getProperty(name);
			if (t == null) {
				if (display) configurationText.add("Default " + name + ": " + defaultValue); 
				parVal = defaultValue;
			} else {
				t = t.trim();
				parVal = t;
				if (display) configurationText.add("        " + name + ": " + parVal);
			}
		} catch (Exception e) {
			System.out.println("Error: Incorrect " + name + "!");
			System.exit(seed);
		}
		return parVal;
	}
	
	/**
	 * Class.forName also initializes the class when found; only ClassNotFoundException maps to
	 * false.
	 */
	boolean checkClass(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

    public int getSeed() {
        return seed;
    }

    public int getNbOfRuns() {
		return nbOfRuns;
	}
    
    public int getWeightsType() {
        return weightsType;
    }

	public int getPopulationSize() {
		return populationSize;
	}
	
	public int getNbOfTransformedVar() {
		return nbOfTransformedVar;
	}
	
	public int getLsIterations() {
		return lsIterations;
	}
	
	public int getDepthLimit() {
		return depthLimit;
	}
	
	public boolean getUseIdentityNodes() {
		return useIdentityNodes;
	}

	public boolean getSaveModelsForPython() {
		return saveModelsForPython;
	}
	
	public int getNbOfIdentityNodes() {
		return nbOfIdentityNodes;
	}
	
	public String getIdentityNodeType() {
		return identityNodeType;
	}
	
	public int getMaxMutations() {
		return maxMutations;
	}

	public int getConstantNodeSelectionPeriod() {
		return constantNodeSelectionPeriod;
	}

	public double getProbHeadNode() {
		return probHeadNode;
	}

	public double getProbTransformedVarNode() {
		return probTransformedVarNode;
	}
	
	public double getGamma() {
		return gamma;
	}
    
    public String getResultsDir() {
		return resultsDir;
	}
    
    public String getResultsFullDir() {
		return resultsFullDir;
	}

    public String getDatasetName() {
		return datasetName;
	}
	
    public double getTrainingSubsetPortion() {
		return trainingSubsetPortion;
	}
    
    /**
     * Returns 8 until a configuration is read, because the constructor sets the default.
     */
    public int getDecimalPlaces() {
		return decimalPlaces;
	}
    
    /**
     * Holds 0.0 until readConfigFile computes it from decimalPlaces.
     */
    public double getPrecision() {
		return precision;
	}

    public double getOptMisplacementPenalty() {
		return optMisplacementPenalty;
	}

    /**
     * Changes only the penalty; desiredOptimum is not re-parsed, so raising the penalty after a
     * read with zero penalty leaves the optimum null.
     */
    public void setOptMisplacementPenalty(double p) {
		optMisplacementPenalty = p;
	}

    public double[] getDesiredOptimum() {
		return desiredOptimum;
	}
    
    /**
     * Valid indexes run from 0 to the dataset's variable count minus one, and the optimum must
     * have been set by a positive penalty.
     */
    public double getDesiredOptimum(int i) {
		return desiredOptimum[i];
	}
    
	/**
	 * Returns the shared list itself, not a copy; it is null before the first readConfigFile.
	 */
	public ArrayList<String> getTailFunctionSet() {
		return tailFunctionSet;
	}

	public String getSolverName() {
		return solverName;
	}

	public String getPopulationFileName() {
		return populationFileName;
	}
	
	public String getBaseSolverName() {
		return baseSolverName;
	}
	
	public int getNbRegressors() {
		return nbRegressors;
	}
	
	public int getNbPredictors() {
		return nbPredictors;
	}

	public int getMaxGenerations() {
		return maxGenerations;
	}

    public long getMaxNodeEvaluations() {
		return maxNodeEvaluations;
	}
     
    /**
     * Set by the solver switch in readConfigFile, e.g. COMBO for the ordinal combo solvers and
     * NEXT_STATES for SolverOrdinal.
     */
    public DataType getDT() {
		return dt;
	}
    
	public int getNbOfThreads() {
		return nbOfThreads;
	}
	
	public int getEpochLength() {
		return epochLength;
	}
	
	public int getMaxEpochs() {
		return maxEpochs;
	}
    
    public double getImprovementThreshold() {
		return improvementThreshold;
	}
    
    public int getMaxNonImprovingEpochs() {
		return maxNonImprovingEpochs;
	}
    
    public int getAveragedIterations() {
		return averagedIterations;
	}

    public int getPolicyRHSInitialization() {
		return policyRHSInitialization;
	}
    
    public String getPopulationClass() {
		return populationClass;
	}
    
    public String getRegressionClass() {
		return regressionClass;
	}      

    public double getMaxWeight() {
		return maxWeight;
	}
    
    public double getMinWeight() {
		return minWeight;
	}

	/**
	 * Returns the live list that readConfigFile fills; null before the first read.
	 */
	public List<String> getConfigurationText() {
		return configurationText;
	}

	/**
	 * Print all configuration settings.
	 */
	public void printConfiguration() {
		// Prints only the lines whose helper call asked for display, in the order the settings
		// were read.
		for (String line : configurationText) {
			System.out.println(line);
		}
	}

}
