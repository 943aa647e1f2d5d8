/*
 * Loads the regression or control data for a run and keeps it in static fields that the rest of
 * the program reads through one lazily created object. getInstance picks a reader from dt or from
 * the arrays passed in. Each reader takes its counts from the header lines, splits the rows into
 * training and test sets with a shuffled mask, and then setCurrentData points the current* fields
 * at the arrays used for evaluation. Neighbour tables, per-sample weights, variable bounds, target
 * mean, standard deviation and totSS are all derived from that current data. The implicit
 * statistics read the policy, so initializePolicy or setPolicy must run before them, and dt with
 * Main's dataset and parameters must be set before the first getInstance call.
 */
package lanroVan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import lanroVan.nodes.SNGPNode;
import lanroVan.searchAlgorithms.Solver;
import lanroVan.utils.FrozenRHS;
import lanroVan.utils.TrainingDataSubset;

/**
 * SNGP instance corresponding to a particular symbolic regression problem.
 * The class SymbolicRegressionInstance is a singleton.
 *
 */

public class SymbolicRegressionInstance {
	
	/** The singleton instance */
	private static SymbolicRegressionInstance instance;
	
	static int startPosition = -1;
	
	/** Training data */
	private static double[][] xSamplesTrain;
	private static double[] ySamplesTrain;
	/**
	 * Filled by every reader: as floor(trainSamplesPortion · rows) in the header-driven readers,
	 * by the line count in the CSV reader, and by sizeOfX + sizeOfA in the combo reader.
	 */
	public static	int numOfSamplesTrain;

	/** Testing (validation) data */
	private static double[][] xSamplesTest;
	private static double[] ySamplesTest;
	/**
	 * Rows left after the training share; 0 while trainSamplesPortion is 1.0, and 0 for the combo
	 * reader.
	 */
	public static	int numOfSamplesTest;
	
	/** Number of state variables  */
	public static int numOfVars;
	/** Number of actions  */
	public static	int numOfActions;
	/** Number of states */
	public static 	int sizeOfX;
	/** Number of actions */
	public static	int sizeOfA;
	
	/** A table with stored indexes of the neighbors (for implicit representation)  */
	public static int[][] tableOfNeighbors;
	/** A table with stored indexes of the left and right neighbor in each dimension (for implicit representation)  */
	public static int[][][] tableOfNeighborsPerDim;
	/** Number of neighbors per sample given in the input file  */
	public static int neighborsPerSample;

	/** 1 or 0, the number of neighbors that are considered */
	public static int currentNeighborhood = 1;
	
	/** Current training data used for the individual's evaluation  */
	public static double[][] currentDataX;
	/**
	 * currentDataX is indexed [variable][sample], like xSamplesTrain; setCurrentData swaps these
	 * references and recomputes expY and rDenomY whenever a new y array is given.
	 */
	public static double[] currentDataY;

	/**
	 * Filled only for VSAMPLES_ALL, with the count of distinct values per variable, e.g. 3 for a
	 * column holding 0,0,1,1,2,2.
	 */
	public static int[] samplesPerDim;
	/**
	 * One weight per training sample: set to 1 for every training row by readNextStatesFromFile,
	 * or taken as given by the four-argument constructor.
	 */
	public static double[] weight;
	public static double[][][] nextActions;

	/** Input dynamics of the problem */
	private static double[][][] nextStatesDefsTrain;
	/**
	 * Indexed [sample][action][variable]: the state reached from that sample under each action.
	 */
	private static double[][][] nextStatesDefsTest;

	/** Information about the performed actions for particular samples */
	private static int[][] actionsOrderTrain;
	/**
	 * Indexed [sample][action], parsed as integers from the last numOfActions columns of a
	 * next-states row.
	 */
	private static int[][] actionsOrderTest;

	/** Current nextStatesDefs used for the individual's evaluation  */
	public static double[][][] currentNextStates;
	/**
	 * References switched by the three-argument setCurrentData; null arguments leave the previous
	 * reference in place.
	 */
	public static int[][] currentActionsOrder;

	/** Rewards */
	public static double[][] rewardsTrain;
	public static double[][] rewardsTest;
	/**
	 * Rewards are indexed [sample][action]; currentRewards is whichever reward array the last
	 * four-argument setCurrentData received.
	 */
	public static double[][] currentRewards;

	/** Right-hand sides of the Bellman equation in RHS Learning */
	public static double[] frozenRHS;
	
	/** Distances of the original states and the next states for the current policy */
	public static double[] currentDeltaX;
	
	/** Policy is represented by a vector of actions for each state */
	public static int[] policy;

	/** Discount factor */
	public static double gamma;
	
	/** State weights */
	public static double[] stateWeights;
	/**
	 * stateWeights covers all training samples and currentStateWeights matches currentDataX. The
	 * distance and region rules store square roots, so squaring a stored value gives back the
	 * weight w itself.
	 */
	public static double[] currentStateWeights;

	/**
	 * Read by the file readers: when it is 0, each row carries one extra trailing column that is
	 * rounded and stored in stateWeights.
	 */
	static int weightsType;

	/** Important states for assigning state weights */
	public static double[][] importantStates = new double[][] { 
		{ -0.94, -9  }, 
		{ 0, 0 }, 
		{ +0.94, 9 },
		{ -0.31, 30  }, 
		{ 0.31,  -30 },
		{  0, -21  }, 
		{ 0,  21 }, };
	/**
	 * Weight given to a sample at the nearest-important-state distance; the farthest sample gets
	 * about 1. With normalized distance 0, w = 100 and the stored value is 10.
	 */
	static double maxWeight = 100;
	/**
	 * Width of the Gaussian in normalized distance. At 0.02, w = 1 + 99·exp(-0.5) ≈ 61.05, stored
	 * as about 7.81; at 0.1 the exponent is -12.5 and w is about 1.0004.
	 */
	static double sigma = 0.02;
	
	/** The range of the input variable (for implicit representation)  */
	public static double[][] xBounds;
	/**
	 * xBounds[v] holds {min, max} of variable v over currentDataX, and xRanges[v] holds max - min;
	 * both are set by calculateStateSpaceBounds.
	 */
	public static double[] xRanges;
	
	/**
	 * Largest normalized distance to the desired optimum, or sqrt(numOfVars) when no optimum is
	 * given.
	 */
	public static double maxNormalizedDistance;
	
	/**
	 * Samples inside a region of interest get sqrt(constWeight) = 10, others 1.
	 */
	static double constWeight = 100;
	/**
	 * Each region lists a [low, high] pair per variable, in variable order; a sample is inside
	 * only if every variable lies within its pair, bounds included.
	 */
	static double[][][] regionsOfInterest = new double[][][] {
		{{-1.4, -1.3},{-1, +1}},
	};

	/** Sums of squares */
	public static double totSS;
	/**
	 * totSS is the total sum of squares around the mean of whichever target was last used: frozen
	 * RHS values or rewards under the policy.
	 */
	public static double resSS;
	
	/** The percentage of the dataset intended for training (the rest is for validation) */
	public static double trainSamplesPortion = 1.0;

	/** Expected value of output */
	public static double expY;
	// DEN in the correlation is DENominator
	public static double	rDenomY;
	
	/** Expected value of output, correlation */
	public static double expYImplicit;
	// rDenom is DENominator
	public static double	rDenomYImplicit;
	/**
	 * Mean and standard deviation of frozenRHS, computed in initializeFrozenRHS and restored by
	 * setFrozenRHS.
	 */
	public static double expYFrozenRHS;
	// rDenom is DENominator
	public static double	rDenomYFrozenRHS;
	
	/** Threshold used for detecting constants */
	public static double correlThreshold = 1.0e-8;

	/** Selects the function set to be used */
	public static String[] functionSet = new String[] {
			"lanroVan.nodes.SNGPNodeMultiply",
			"lanroVan.nodes.SNGPNodePlus",
			"lanroVan.nodes.SNGPNodeMinus",
			"lanroVan.nodes.SNGPNodePow2",
			"lanroVan.nodes.SNGPNodePow3",
			"lanroVan.nodes.SNGPNodeUnaryMinus",
			"lanroVan.nodes.SNGPNodeBentIdentity",
	};
	
	/** Used to determine the approach how the training data are represented */
	public static enum DataType { LeadersNeighbors, VSAMPLES_ALL, VSAMPLES_SEPARATED, NEXT_STATES, IMPLICIT, COMBO };
	/**
	 * Must be set before the first no-argument getInstance call, because the constructor switches
	 * on it and a switch on a null enum throws NullPointerException.
	 */
	public static DataType dt = null;

	/** Variables used to perform post-run analysis  */
	private static boolean modeCheckingVariables = false;
	/**
	 * Holds values for post-run analysis while modeCheckingVariables is switched on.
	 */
	public static double[][] dataCheckingVariables;
	
	/**
	 * Constructs a new SNGP instance.
	 */
	private SymbolicRegressionInstance() {
		
		// Each case reads the file into the training and test arrays and then publishes them as
		// current data. Later steps such as neighbour tables and weights read currentDataX, so
		// they come after setCurrentData.
		switch(dt) {
			
			case LeadersNeighbors:
				readLeadersNeighborsFromFile(Main.datasetTrain);
				setCurrentData(xSamplesTrain,ySamplesTrain);
				break;
	
			case VSAMPLES_ALL:
				// Rows are split into train and test by trainSamplesPortion; the remaining steps
				// work on training data only.
				readVSamplesFromFile(Main.datasetTrain);
				// the number of distinct values of each variable, the sides of grid data
				samplesPerDim = new int[numOfVars];
				for (int d = 0; d < numOfVars; d++)
					samplesPerDim[d] = (int) java.util.Arrays.stream(xSamplesTrain[d]).distinct().count();
				// Publishes the data first, since the neighbour table, weights and bounds below
				// all read currentDataX.
				setCurrentData(xSamplesTrain,ySamplesTrain);
				calculateTableOfNeighborsPerDim();
				// For weights type 1 this already computes bounds; the explicit bounds call after
				// it makes xBounds and xRanges exist for every weights type.
				calculateStateWeights();
				calculateStateSpaceBounds();
				break;
				
			case VSAMPLES_SEPARATED:
				// Training and testing is specified in separated files
				readTrainVSamplesFromCSVFile(Main.datasetTrain);
				// The test reader parses its own header row, so numOfVars ends up taken from the
				// test file.
				readTestVSamplesFromCSVFile(Main.datasetTest);
				setCurrentData(xSamplesTrain,ySamplesTrain);
				calculateTableOfNeighborsPerDim();
				calculateStateWeights();
				break;
				
			case NEXT_STATES:
				readNextStatesFromFile(Main.datasetTrain);
				// Next-states data has no y column; current data holds states, next states and
				// action indices.
				setCurrentData(xSamplesTrain, nextStatesDefsTrain, actionsOrderTrain);
				calculateTableOfNeighbors();
				break;
				
			case IMPLICIT:
				// gamma is copied from the parameters before reading; the reader itself does not
				// use it.
				gamma = Main.parameters.getGamma();
				readImplicitDataFromFile(Main.datasetTrain);
				// stateWeights is non-null only if the reader allocated it (weightsType 0);
				// otherwise setCurrentData computes weights.
				setCurrentData(xSamplesTrain, nextStatesDefsTrain, rewardsTrain, stateWeights);				
				break;
			
			case COMBO:
				// Combo data goes through the same four-argument setCurrentData as implicit data,
				// so bounds are computed here too.
				readComboDataFromFile(Main.datasetTrain);
				setCurrentData(xSamplesTrain, nextStatesDefsTrain, rewardsTrain, stateWeights);				
				break;
			
		}
	}

	
	/** 
	 * Creates a new SNGPInstance instance using pre-prepared data samples (passed as attributes to this
	 * constructor).
	 * 
	 * @param x		independent variables
	 * @param y		output values
	 */
	private SymbolicRegressionInstance(double[][] x, double[] y) {
		// Arrays given directly take the same path as VSAMPLES_ALL, minus samplesPerDim and the
		// bounds step.
		readVSamplesFromArgs(x, y);
		setCurrentData(xSamplesTrain,ySamplesTrain);
		calculateTableOfNeighborsPerDim();
		calculateStateWeights();
	}
	
	/**
	 * Creates a new SNGP instance using the data given in the input variables.
	 * 
	 * @param origStates	original values of the state variables for each sample
	 * @param nextStates	next states in the observed transition for each sample
	 * @param actionsOrder	index of the performed action for each sample
	 */
	private SymbolicRegressionInstance(double[][] origStates, double[][][] nextStates, int[][] actionsOrder) {
		// Builds the per-axis neighbour table after the states become current, since it scans
		// currentDataX.
		readNextStatesFromArgs(origStates, nextStates, actionsOrder);
		setCurrentData(xSamplesTrain,nextStatesDefsTrain, actionsOrderTrain);
		calculateTableOfNeighbors();
	}

	/**
	 * Creates a new SNGP instance using the data given in the input variables.
	 * 
	 * @param origStates	original values of the state variables for each sample
	 * @param nextStates	next states in the observed transition for each sample
	 * @param actionsOrder	index of the performed action for each sample
	 * @param weight1		weight of each sample
	 */
	private SymbolicRegressionInstance(double[][] origStates, double[][][] nextStates, int[][] actionsOrder, double[] weight1) {
		// The weights are stored before the data are read; this constructor builds no neighbour
		// table.
		weight = weight1;
		readNextStatesFromArgs(origStates, nextStates, actionsOrder);
		setCurrentData(xSamplesTrain,nextStatesDefsTrain, actionsOrderTrain);
	}

	/**
	 * Returns the singleton instance.
	 * 
	 * @return 	The SNGPInstance singleton (a new instance is created if there is not an existing one).
	 */
	public static SymbolicRegressionInstance getInstance() {
		// Created only on the first call; later calls return the same object, whatever dt is then.
		if (instance == null) {
			instance = new SymbolicRegressionInstance();
		}
		return instance;
	}
	
	/**
	 * Like the no-argument version, x and y are used only when no instance exists yet; otherwise
	 * they are ignored.
	 */
	public static SymbolicRegressionInstance getInstance(double[][] x, double[] y) {
		if (instance == null) {
			instance = new SymbolicRegressionInstance(x,y);
		}	
		return instance;
	}
	
	/**
	 * Returns the singleton instance (implicit representation).
	 * 
	 * @param origStates	original values of the state variables for each sample
	 * @param nextStates	next states in the observed transition for each sample
	 * @param actionsOrder	index of the performed action for each sample
	 */
	public static SymbolicRegressionInstance getInstance(double[][] origStates, double[][][] nextStates, int[][] actionsOrder) {
		// The arrays are used only if no instance exists yet; otherwise they are ignored.
		if (instance == null) {
			instance = new SymbolicRegressionInstance(origStates, nextStates, actionsOrder);
		}
		return instance;
	}
	
	/**
	 * Resets the current instance, so that the new (other) problem
	 * can be chosen and solved.
	 * 
	 */
	public	static void	resetInstance() {
		// Only the reference is dropped; the static data stay until the next constructor
		// overwrites them.
		instance = null;
	}
	
	public void calculateStateWeights() {
		
		// The default branch, taken for any type other than 0, 1 or 2, sets all weights to 1; type
		// 0 leaves stateWeights as the reader filled it.
		switch( Main.parameters.getWeightsType() ) {
			case  0: break;
			default:
				// Unique weights
				assignUniqueWeights();
				break;
			case  1:
				// Weights based on the distance to the important states
				calculateWeightsByDistanceToImportantStates();
				break;
			case  2: 
				// State weights based on regions of interest
				calculateWeightsByRegionOfInterest();
				break;
		}
	}

	void	assignUniqueWeights() {
		// Sized from currentDataX, so current data must be set before this runs.
		stateWeights = new double[currentDataX[0].length];
		for (int i = 0; i < currentDataX[0].length; i++)
			stateWeights[i] = 1;
	}

	void	calculateWeightsByRegionOfInterest() {
		// Example: the region {{-1.4,-1.3},{-1,1}} gives (-1.35, 0.5) a value of 10 and (-1.2, 0)
		// a value of 1.
		stateWeights = new double[currentDataX[0].length];
		for (int i = 0; i < currentDataX[0].length; i++)
			if ( stateIsWithinRegionOfInterest(i) )
				stateWeights[i] = Math.sqrt(constWeight);
			else stateWeights[i] = 1;
	}
	
    void	calculateWeightsByDistanceToImportantStates() {

		// Both arrays are allocated before the null check, so a null importantStates leaves every
		// weight at 0.
		double[] distances = new double[currentDataX[0].length];	
		stateWeights = new double[currentDataX[0].length];
		
		if (importantStates == null) return;

		// Recomputes xRanges, which getDistanceToImportantState divides by.
		calculateStateSpaceBounds();

		// First pass: finds the smallest and largest nearest-important-state distance, used to
		// rescale the distances to [0, 1].
		double minDistance = Double.POSITIVE_INFINITY;
		double  maxDistance = 0;

			for (int i = 0; i < currentDataX[0].length; i++) {
				distances[i] = getDistanceToNearestImportantState(i);
				if (minDistance > distances[i])
					minDistance = distances[i];
				if (maxDistance < distances[i])
					maxDistance = distances[i];
			}
		
		double sumDist = 0;		
		for (int i = 0; i < currentDataX[0].length; i++) {
			// Maps the closest sample to 0 and the farthest to 1; e.g. distances 0.1, 0.3, 0.5
			// become 0, 0.5, 1.
			double normalizedDist = (distances[i]-minDistance)/(maxDistance-minDistance);
			// A Gaussian in the normalized distance: it peaks at maxWeight for the closest sample
			// and falls to about 1 within a few sigma.
			double w = 1 + (maxWeight-1)*Math.exp(-Math.pow(normalizedDist,2)/(2*sigma*sigma));
			stateWeights[i] = Math.sqrt(w);
		}		
		
	}
    
	boolean stateIsWithinRegionOfInterest(int stateId) {
		// A null region list puts no sample in a region.
		if (regionsOfInterest == null) return false;
		
		for (int i = 0; i < regionsOfInterest.length; i++) {
			boolean res = true;
			// Checks variable by variable and stops at the first variable outside its bounds; the
			// next region is then tried.
			for (int d = 0; d < numOfVars; d++)
				if ( (currentDataX[d][stateId] < regionsOfInterest[i][d][0]) ||
						(currentDataX[d][stateId] > regionsOfInterest[i][d][1]) ) {
					res = false;
					break;
				}
			// The first region containing the sample decides, so overlapping regions do not add
			// up.
			if (res) return true;
		}
		
		return false;		
	}	
	
	public static double getDistanceToNearestImportantState(int stateId) {
		
		// Minimum over all important states of the range-normalized Euclidean distance; with an
		// empty list it stays positive infinity.
		double minDist = Double.POSITIVE_INFINITY;
		for (int i = 0; i < importantStates.length; i++) {
			double d = getDistanceToImportantState(stateId, importantStates[i]);
			if (minDist > d) minDist = d;
		}
		
		return minDist;
	}

	static double getDistanceToImportantState(int sampleId, double[] importantState) {
		double d = 0;
		// Loops over every state variable, so each important state must have at least numOfVars
		// entries.
		for (int i = 0; i < currentDataX.length; i++) {
			// Each axis difference is divided by that variable's range. With range 2, sample 0.5
			// and important state 0, this axis contributes 0.25² = 0.0625.
			double normalizedDiff = (currentDataX[i][sampleId] - importantState[i]) / xRanges[i];
			d += normalizedDiff*normalizedDiff;
		}
		d = Math.sqrt(d);
		
		return d;
	}

	/** Calculates the minimum and maximum values of each state variable (among all data samples).
	 * 	Calculates the maximum distance of a state to the optimal state.
	 */
	public static void calculateStateSpaceBounds() {		
		// Set bounds for each state variable
		xBounds = new double[currentDataX.length][];
		// One {min, max} pair and one range per variable.
		xRanges = new double[currentDataX.length];
		for (int i = 0; i < currentDataX.length; i++) {
			xBounds[i] = new double[2];
			// Starting at +inf/-inf lets the first sample set both bounds.
			xBounds[i][0] = Double.POSITIVE_INFINITY;
			xBounds[i][1] = Double.NEGATIVE_INFINITY;
		}
		for (int i = 0; i < currentDataX.length; i++) 
			for (int j = 0; j < currentDataX[i].length; j++) {
				if (xBounds[i][0] > currentDataX[i][j])
					xBounds[i][0] = currentDataX[i][j];
				if (xBounds[i][1] < currentDataX[i][j])
					xBounds[i][1] = currentDataX[i][j];
			}
		for (int i = 0; i < currentDataX.length; i++) {
			// A variable with a single value gets range 0.
			xRanges[i] = xBounds[i][1] - xBounds[i][0];
		}	
		
		// Without an optimum, the largest possible normalized distance is the diagonal of the unit
		// cube, because each normalized axis spans at most 1; e.g. sqrt(2) ≈ 1.414 for 2
		// variables.
		if (Main.parameters.getDesiredOptimum() == null)
			maxNormalizedDistance = Math.sqrt(numOfVars);
		else {
			// calculate max norm.distance
			maxNormalizedDistance = 0;
			// Otherwise finds the largest range-normalized distance from any current sample to the
			// desired optimum.
			for (int i = 0; i < currentDataX[0].length; i++) {
				double distance = 0;
				for (int v = 0; v < numOfVars; v++)
					distance += Math.pow((currentDataX[v][i] - Main.parameters.getDesiredOptimum(v)) / xRanges[v], 2);
				distance = Math.sqrt(distance);
				if (maxNormalizedDistance < distance)
					maxNormalizedDistance = distance;
			}
		}
	}
	
	public void calculateOrderOfSamples() {
		double[] distances = new double[currentDataX[0].length];
		for (int i = 0; i < currentDataX[0].length; i++) {
			double bestDist = Double.POSITIVE_INFINITY;
			for (int j = 0; j < importantStates.length; j++) {
				double d = 0;
			}
		}
	}
	
	/**
	 * Reads training and validation data from the file with the specified name.
	 */
	static void readVSamplesFromFile(File dataset) {
		// Format: the first line is numOfVars, the second is the row count, then one row per
		// sample holding the variables, y and, when weightsType is 0, a weight. try-with-resources
		// closes the reader if parsing stops part-way.
		try (BufferedReader br = new BufferedReader(new FileReader(dataset))) {
			double expY2 = 0;
			String temp;
			
			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			numOfVars = Integer.parseInt(temp);
			
			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			int numOfAllData = Integer.parseInt(temp);
			// Floor of the training share; e.g. 0.8 of 101 rows gives 80 training and 21 test
			// samples.
			numOfSamplesTrain	= (int)(trainSamplesPortion*numOfAllData);
			numOfSamplesTest	= numOfAllData - numOfSamplesTrain;
			xSamplesTrain = new double[numOfVars][];
			
			for (int i = 0; i < numOfVars; i++) {
				xSamplesTrain[i]	= new double[numOfSamplesTrain];
			}
			ySamplesTrain	= new double[numOfSamplesTrain];
			expY = 0;
			xSamplesTest = new double[numOfVars][];
			
			for (int i = 0; i < numOfVars; i++) {
				xSamplesTest[i]		= new double[numOfSamplesTest];
			}
			ySamplesTest	= new double[numOfSamplesTest];
			
			// numOfSamplesTrain ones followed by zeros, then numOfAllData random swaps; swapping
			// keeps the count of ones, so the rows marked 1 fill xSamplesTrain exactly.
			int[] mask = new int[numOfAllData];
			for (int i = 0; i < numOfSamplesTrain; i++)	
				mask[i] = 1;
			for (int i = numOfSamplesTrain; i < numOfAllData; i++)
				mask[i] = 0;
			for (int i = 0; i < numOfAllData; i++) {
				int ind1 = Solver.rand.nextInt(numOfAllData);
				int ind2 = Solver.rand.nextInt(numOfAllData);
				int	pom = mask[ind1];
				mask[ind1] = mask[ind2];
				mask[ind2] = pom;
			}
			int n1 = 0, n2 = 0, n = 0;
			// Weights come from the file only in this mode; other modes compute them after the
			// data are current.
			if (weightsType == 0) stateWeights = new double[numOfSamplesTrain];
			while ((temp = br.readLine()) != null) {
				// Runs of whitespace collapse to one space. A leading space still leaves an empty
				// first token, so whiteSpace shifts every index by 1.
				temp = temp.replaceAll("\\s+", " "); 
				String[] line = temp.split("\\s");

				int whiteSpace = line[0].compareTo("")==0 ? 1 : 0;

				try {
					// mask[n] routes the n-th accepted row to the training set (1) or the test set
					// (0).
					if (mask[n] == 1) {
						int i;
						for (i = 0; i < numOfVars; i++)
							xSamplesTrain[i][n1] = SNGPNode.round(Double.parseDouble(line[whiteSpace + i]));
						// The postfix i++ reads y at column numOfVars and leaves i at numOfVars +
						// 1, the weight column; with 2 variables, y is token 2 and the weight
						// token 3.
						ySamplesTrain[n1] = Double.parseDouble(line[whiteSpace + i++]);
						if (weightsType == 0)
							stateWeights[n1] = SNGPNode.round(Double.parseDouble(line[whiteSpace + i]));	
						expY += ySamplesTrain[n1];
						expY2 += ySamplesTrain[n1]*ySamplesTrain[n1];
						n1++;
					} else {
						int i;
						for (i = 0; i < numOfVars; i++)
							xSamplesTest[i][n2] = SNGPNode.round(Double.parseDouble(line[whiteSpace + i]));
						ySamplesTest[n2] = Double.parseDouble(line[whiteSpace + i++]);
						n2++;
					}
				} catch (NumberFormatException e) {
					// A row that fails to parse is skipped without advancing n, so its mask slot
					// goes to the next row.
					continue;
				}
				n++;
			}
			// Mean and population standard deviation of training y, as sqrt(E[y²] - E[y]²); for y
			// = 1, 2, 3: mean 2, E[y²] = 14/3, rDenomY ≈ 0.816.
			expY /= n1;
			expY2 /= n1;
			rDenomY = Math.sqrt(expY2 - expY*expY);
			br.close();
			// Warns when the parsed rows do not match the header count.
			if (n1 + n2 != numOfAllData)
				System.out.println("Spatna data: Nesedi pocet vzorku");
		} catch (IOException e) {
			// Any read failure ends the process with status 1.
			System.out.println(e.getMessage());
			// without its data the run cannot go on
			System.exit(1);
		}
	}
	
	/**
	 * Reads training and validation data (samples together with their neighbors)
	 * from the file with the specified name.
	 */
	static void readLeadersNeighborsFromFile(File dataset) {
		// Format: numOfVars, neighborsPerSample, row count, then rows holding a leader sample and,
		// when neighbours exist, one neighbour sample, each as variables followed by y.
		try {
			BufferedReader br = new BufferedReader(new FileReader(dataset));
			String temp;
			
			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			numOfVars = Integer.parseInt(temp);
			
			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			neighborsPerSample = Integer.parseInt(temp);
			// Any positive count reads just one neighbour per row, since currentNeighborhood is
			// limited to 1 or 0; with 4 neighbours per sample only the first is read.
			if (neighborsPerSample > 0)
				currentNeighborhood = 1;
			else currentNeighborhood = 0;
			
			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			int numOfAllData = Integer.parseInt(temp);
			numOfSamplesTrain	= (int)(trainSamplesPortion*numOfAllData);
			numOfSamplesTest	= numOfAllData - numOfSamplesTrain;
			xSamplesTrain = new double[numOfVars][];
			
			for (int i = 0; i < numOfVars; i++) {
				// Each row adds the leader plus currentNeighborhood neighbours as consecutive
				// samples, hence the (currentNeighborhood + 1) factor.
				xSamplesTrain[i]	= new double[(currentNeighborhood+1)*numOfSamplesTrain];
			}
			ySamplesTrain	= new double[(currentNeighborhood+1)*numOfSamplesTrain];
			xSamplesTest = new double[numOfVars][];
			for (int i = 0; i < numOfVars; i++) {
				xSamplesTest[i]		= new double[(currentNeighborhood+1)*numOfSamplesTest];
			}
			ySamplesTest	= new double[(currentNeighborhood+1)*numOfSamplesTest];
			
			int[] mask = new int[numOfAllData];
			for (int i = 0; i < numOfSamplesTrain; i++)	
				mask[i] = 1;
			for (int i = numOfSamplesTrain; i < numOfAllData; i++)
				mask[i] = 0;
			for (int i = 0; i < numOfAllData; i++) {
				int ind1 = Solver.rand.nextInt(numOfAllData);
				int ind2 = Solver.rand.nextInt(numOfAllData);
				int	pom = mask[ind1];
				mask[ind1] = mask[ind2];
				mask[ind2] = pom;
			}
			int n1 = 0, n2 = 0, n = 0;
			while ((temp = br.readLine()) != null) {
				// Splits on runs of whitespace; a leading space yields an empty first token,
				// handled by whiteSpace.
				String[] line = temp.split("\\s++");

				int whiteSpace = line[0].compareTo("")==0 ? 1 : 0;

				try {
					if (mask[n] == 1) {
						int i;
						for (i = 0; i < numOfVars; i++)
							xSamplesTrain[i][n1] = SNGPNode.round(Double.parseDouble(line[whiteSpace + i]));
						// For 2 variables a row reads "x1 x2 y nx1 nx2 ny": the leader lands at n1
						// and its neighbour at n1 + 1.
						ySamplesTrain[n1] = Double.parseDouble(line[whiteSpace + i]);
						n1++;
						i++;
						for (int k = 0; k < currentNeighborhood; k++) {
							for (int j = 0; j < numOfVars; j++) {
								xSamplesTrain[j][n1] = SNGPNode.round(Double.parseDouble(line[whiteSpace + i]));
								i++;
							}
							ySamplesTrain[n1] = Double.parseDouble(line[whiteSpace + i]);
							n1++;
							i++;
						}				
					} else {
						int i;
						for (i = 0; i < numOfVars; i++)
							xSamplesTest[i][n2] = SNGPNode.round(Double.parseDouble(line[whiteSpace + i]));
						ySamplesTest[n2] = Double.parseDouble(line[whiteSpace + i]);
						n2++;
						i++;
						for (int k = 0; k < currentNeighborhood; k++) {
							for (int j = 0; j < numOfVars; j++) {
								xSamplesTest[j][n2] = SNGPNode.round(Double.parseDouble(line[whiteSpace + i]));
								i++;
							}
							ySamplesTest[n2] = Double.parseDouble(line[whiteSpace + i]);
							n2++;
							i++;
						}			
					}
				} catch (NumberFormatException e) {
					continue;
				}
				n++;
			}
			br.close();
			// The expected count includes the neighbour samples.
			if (n1 + n2 != (currentNeighborhood+1)*numOfAllData)
				System.out.println("Spatna data: Nesedi pocet vzorku");
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Format: numOfVars, numOfActions and the row count, then rows holding the state, one
	 * next-state vector per action, and one action index per action; 2 variables and 3 actions
	 * give 2 + 6 + 3 = 11 tokens.
	 */
	static void readNextStatesFromFile(File dataset) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(dataset));
			String temp;
			
			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			numOfVars = Integer.parseInt(temp);

			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			numOfActions = Integer.parseInt(temp);
			
			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			int numOfAllData = Integer.parseInt(temp);
			numOfSamplesTrain	= (int)(trainSamplesPortion*numOfAllData);
			numOfSamplesTest	= numOfAllData - numOfSamplesTrain;
			xSamplesTrain = new double[numOfVars][];
			for (int i = 0; i < numOfVars; i++) {
				xSamplesTrain[i]		= new double[numOfSamplesTrain];
			}
			xSamplesTest = new double[numOfVars][];
			for (int i = 0; i < numOfVars; i++) {
				xSamplesTest[i]		= new double[numOfSamplesTest];
			}
			nextStatesDefsTrain = new double[numOfSamplesTrain][][];
			for (int i = 0; i < numOfSamplesTrain; i++) {
				nextStatesDefsTrain[i] = new double[numOfActions][];
				for (int j = 0; j < numOfActions; j++)
					nextStatesDefsTrain[i][j] = new double[numOfVars];
			}
			actionsOrderTrain = new int[numOfSamplesTrain][];
			for (int i = 0; i < numOfSamplesTrain; i++) {
				actionsOrderTrain[i] = new int[numOfActions];
			}
			nextStatesDefsTest = new double[numOfSamplesTest][][];
			for (int i = 0; i < numOfSamplesTest; i++) {
				nextStatesDefsTest[i] = new double[numOfActions][];
				for (int j = 0; j < numOfActions; j++)
					nextStatesDefsTest[i][j] = new double[numOfVars];
			}
			actionsOrderTest = new int[numOfSamplesTest][];
			for (int i = 0; i < numOfSamplesTest; i++) {
				actionsOrderTest[i] = new int[numOfActions];
			}
			int[] mask = new int[numOfAllData];
			for (int i = 0; i < numOfSamplesTrain; i++)	
				mask[i] = 1;
			for (int i = numOfSamplesTrain; i < numOfAllData; i++)
				mask[i] = 0;
			for (int i = 0; i < numOfAllData; i++) {
				int ind1 = Solver.rand.nextInt(numOfAllData);
				int ind2 = Solver.rand.nextInt(numOfAllData);
				int	pom = mask[ind1];
				mask[ind1] = mask[ind2];
				mask[ind2] = pom;
			}
			// Every training sample read here gets weight 1.
			weight = new double[numOfSamplesTrain];
			int n1 = 0, n2 = 0, n = 0;
			while ((temp = br.readLine()) != null) {
				String[] line = temp.split("\\s++");

				int whiteSpace = line[0].compareTo("")==0 ? 1 : 0;
				
				// k walks the columns of the row in order: state, next states, then action
				// indices.
				int k = 0;
				try {
					if (mask[n] == 1) {
						for (int i = 0; i < numOfVars; i++) {
							xSamplesTrain[i][n1] = SNGPNode.round(Double.parseDouble(line[whiteSpace+k]));
							k++;
						}
						for (int i = 0; i < numOfActions; i++) {
							for (int j = 0; j < numOfVars; j++) {
								nextStatesDefsTrain[n1][i][j] = SNGPNode.round(Double.parseDouble(line[whiteSpace+k]));
								k++;
							}
						}
						for (int i = 0; i < numOfActions; i++) {
							actionsOrderTrain[n1][i] = Integer.parseInt(line[whiteSpace+k]);
							k++;
						}
						weight[n1] = 1;
						n1++;
					} else {
						for (int i = 0; i < numOfVars; i++) {
							xSamplesTest[i][n2] = SNGPNode.round(Double.parseDouble(line[whiteSpace+k]));
							k++;
						}
						for (int i = 0; i < numOfActions; i++) {
							for (int j = 0; j < numOfVars; j++) {
								nextStatesDefsTest[n2][i][j] = SNGPNode.round(Double.parseDouble(line[whiteSpace+k]));
							k++;
								}
						}
						for (int i = 0; i < numOfActions; i++) {
							actionsOrderTest[n2][i] = Integer.parseInt(line[whiteSpace+k]);
							k++;
						}
						n2++;
					}
				} catch (NumberFormatException e) {
					continue;
				}
				n++;
			}
			br.close();
			if (n1 + n2 != numOfAllData)
				System.out.println("Spatna data: Nesedi pocet vzorku");
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}
	/**
	 * Initializes the training & test data matrices
	 *
	 * @param origStates	original values of the state variables for each sample
	 * @param nextStates	next states in the observed transition for each sample
	 * @param actionsOrder	index of the performed action for each sample
	 */

	static void readNextStatesFromArgs(double[][] origStates, double[][][] nextStates, int [][] actionsOrder) {
		
		// Dimensions come from the first sample, so at least one sample is needed; nextStates is
		// [sample][action][variable] while origStates is [variable][sample].
		numOfVars = nextStates[0][0].length;
		numOfActions = nextStates[0].length;
		
		/** Dividing the samples into the training and test set  */
		int numOfAllData = nextStates.length;
		numOfSamplesTrain	= (int)(trainSamplesPortion*numOfAllData);
		numOfSamplesTest	= numOfAllData - numOfSamplesTrain;

		xSamplesTrain = new double[numOfVars][];
		for (int i = 0; i < numOfVars; i++) {
			xSamplesTrain[i]		= new double[numOfSamplesTrain];
		}
		
		nextStatesDefsTrain = new double[numOfSamplesTrain][][];
		for (int i = 0; i < numOfSamplesTrain; i++) {
			nextStatesDefsTrain[i] = new double[numOfActions][];
			for (int j = 0; j < numOfActions; j++)
				nextStatesDefsTrain[i][j] = new double[numOfVars];
		}
		actionsOrderTrain = new int[numOfSamplesTrain][];
		for (int i = 0; i < numOfSamplesTrain; i++) {
			actionsOrderTrain[i] = new int[numOfActions];
		}
		
		xSamplesTest = new double[numOfVars][];
		for (int i = 0; i < numOfVars; i++) {
			xSamplesTest[i]		= new double[numOfSamplesTest];
		}

		nextStatesDefsTest = new double[numOfSamplesTest][][];
		for (int i = 0; i < numOfSamplesTest; i++) {
			nextStatesDefsTest[i] = new double[numOfActions][];
			for (int j = 0; j < numOfActions; j++)
				nextStatesDefsTest[i][j] = new double[numOfVars];
		}
		
		actionsOrderTest = new int[numOfSamplesTest][];
		for (int i = 0; i < numOfSamplesTest; i++) {
			actionsOrderTest[i] = new int[numOfActions];
		}

		
		// The same count-preserving shuffle as the file readers decides which samples go to
		// training.
		int[] mask = new int[numOfAllData];
		for (int i = 0; i < numOfSamplesTrain; i++) {
			mask[i] = 1;
		}
		for (int i = numOfSamplesTrain; i < numOfAllData; i++) {
			mask[i] = 0;
		}
		for (int i = 0; i < numOfAllData; i++) {
			int ind1 = Solver.rand.nextInt(numOfAllData);
			int ind2 = Solver.rand.nextInt(numOfAllData);
			int	pom = mask[ind1];
			mask[ind1] = mask[ind2];
			mask[ind2] = pom;
		}

		// Dividing the samples into the training and validation set
		int n1 = 0, n2 = 0;
		// Values are copied one by one, so later changes to the caller's arrays do not reach the
		// stored data.
		for (int n = 0; n < nextStates.length; n++) {
			if (mask[n] == 1) {
				for (int i = 0; i < numOfVars; i++) {
					xSamplesTrain[i][n1] = origStates[i][n];
				}
				for (int j = 0; j < numOfActions; j++) {
					for (int k = 0; k < numOfVars; k++)
						nextStatesDefsTrain[n1][j][k] = nextStates[n][j][k];
				}
				for (int j = 0; j < numOfActions; j++) {
					actionsOrderTrain[n1][j] = actionsOrder[n][j];
				}
				n1++;
			} else {
				for (int i = 0; i < numOfVars; i++) {
					xSamplesTest[i][n2] = origStates[i][n];
				}
				for (int j = 0; j < numOfActions; j++) {
					for (int k = 0; k < numOfVars; k++)
						nextStatesDefsTest[n2][j][k] = nextStates[n][j][k];
				}
				for (int j = 0; j < numOfActions; j++) {
					actionsOrderTest[n2][j] = actionsOrder[n][j];
				}
				n2++;
			}
		}
		// Warns when the train and test counts do not add up to the input length.
		if (n1 + n2 != numOfAllData)
			System.out.println("Spatna data: Nesedi pocet vzorku");
	}

	public void calculateTableOfNeighborsPerDim() {
		
		// Built only for exactly two variables; for any other count the table keeps its previous
		// contents.
		if (numOfVars != 2) return;
		
		tableOfNeighborsPerDim = new int[currentDataX[0].length][][];		
		for (int i = 0; i < currentDataX[0].length; i++) {
			tableOfNeighborsPerDim[i] = new int[numOfVars][2];		
			
			for (int j = 0; j < numOfVars; j++) {
				// -1 marks a missing neighbour, which is also what getLeftNeighbor and
				// getRightNeighbor return at an edge.
				tableOfNeighborsPerDim[i][j][0] = -1;
				tableOfNeighborsPerDim[i][j][1] = -1;
			}
		}
		
		// Each lookup scans all samples, so filling the table costs O(N² · numOfVars). On a 3 × 3
		// grid the corner (0,0) gets -1 on its left in both axes.
		for (int i = 0; i < currentDataX[0].length; i++) {
			for (int d = 0; d < numOfVars; d++) {
				tableOfNeighborsPerDim[i][d][0] = getLeftNeighbor(i, d);
				tableOfNeighborsPerDim[i][d][1] = getRightNeighbor(i, d);				
			}
		}
	}
	
	/**
	 * Takes the following form:
	 * [stateID][neighborID]
	 * neighborID = 0: left neighbor, 1: right neighbor for 1st dim.
	 * neighborID = 2: left neighbor, 3: right neighbor for 2nd dim.
	 * A particular value 'k' in neighborID corresponds to the ID of that neighbor
	 */
	public void calculateTableOfNeighbors() {
		
		// Skipped for a single variable. Entries 2d and 2d + 1 hold the left and right neighbours
		// along axis d, e.g. four entries for two variables.
		if (numOfVars == 1) return;
		
		tableOfNeighbors = new int[currentDataX[0].length][];		
		for (int i = 0; i < currentDataX[0].length; i++) {
			tableOfNeighbors[i] = new int[2*numOfVars];		
			
			for (int j = 0; j < 2*numOfVars; j++)
				tableOfNeighbors[i][j] = -1;
		}
		
		for (int i = 0; i < currentDataX[0].length; i++) {
			
			int k = 0;
			for (int d = 0; d < numOfVars; d++) {
				// Left neighbor
				tableOfNeighbors[i][k++] = getLeftNeighbor(i, d);
				// Right neighbor
				tableOfNeighbors[i][k++] = getRightNeighbor(i, d);		
			}			
		}
	}
	
	/**
	 * The left neighbour shares the exact values of all other axes and has the largest value along d
	 * that is still below this sample's. For points (0,0), (1,0), (2,0) and (1,1), the left neighbour
	 * of (2,0) along d = 0 is (1,0). Each call scans all samples.
	 */
	int getLeftNeighbor(int state, int d) {
		// Starting at the sample itself marks "nothing found yet"; the first candidate found
		// replaces it.
		int neighbor = state;

		for (int i = 0; i < currentDataX[d].length; i++) {
			if (onLineAlong(i, state, d) && (i!=state) && 
					(currentDataX[d][i] < currentDataX[d][state]) &&
					((neighbor==state) || (currentDataX[d][i] > currentDataX[d][neighbor])) ) {
					neighbor = i;
			}
		}
		
		// Still equal to itself means no smaller value exists on the line, e.g. a sample at the
		// lower edge of the grid.
		if (neighbor == state) return -1;
		return neighbor;
	}
	
	/**
	 * Whether the two samples have equal values on every axis but d, so that they lie on one line
	 * along d.
	 */
	boolean onLineAlong(int sample, int state, int d) {
		for (int v = 0; v < numOfVars; v++) {
			if (v != d && currentDataX[v][sample] != currentDataX[v][state])
				return false;
		}
		return true;
	}

	int getRightNeighbor(int state, int d) {
		// Mirror of getLeftNeighbor: the smallest value along d above this sample's. For (0,0),
		// (1,0), (2,0), (1,1), the right neighbour of (1,0) along d = 0 is (2,0).
		int neighbor = state;
		
		for (int i = 0; i < currentDataX[d].length; i++) {
			if (onLineAlong(i, state, d) && (i!=state) && 
					(currentDataX[d][i] > currentDataX[d][state]) &&
					((neighbor==state) || (currentDataX[d][i] < currentDataX[d][neighbor])) ) {
				neighbor = i;
			}
		}
		
		// -1 when the sample is at the upper edge along d.
		if (neighbor == state) return -1;
		return neighbor;
		
	}
	
	/**
	 * Initializes the training & test data matrices, using the given dataset (the given file).
	 * Creates state samples, in which the actions are implicitly defined by the reward.
	 */
	static void readImplicitDataFromFile(File dataset) {
		// Format: numOfVars, numOfActions and the row count, then rows holding the state, then for
		// each action its next state followed by its reward, then a weight when weightsType is 0.
		// With 2 variables and 2 actions that is 2 + 2·3 = 8 tokens, plus 1.
		try {
			BufferedReader	br = new BufferedReader(new FileReader(dataset));
			String temp;
		
			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			numOfVars = Integer.parseInt(temp);

			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			numOfActions = Integer.parseInt(temp);
		
			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			int numOfAllData = Integer.parseInt(temp);
			numOfSamplesTrain	= (int) (trainSamplesPortion*numOfAllData);
			numOfSamplesTest	= numOfAllData - numOfSamplesTrain;		
			xSamplesTrain = new double[numOfVars][];
			xSamplesTest = new double[numOfVars][];
			for (int i = 0; i < numOfVars; i++) {
				xSamplesTrain[i] = new double[numOfSamplesTrain];
				xSamplesTest[i] = new double[numOfSamplesTest];
			}

			nextStatesDefsTrain = new double[numOfSamplesTrain][][];
			for (int i = 0; i < numOfSamplesTrain; i++) {
				nextStatesDefsTrain[i] = new double[numOfActions][];
				for (int j = 0; j < numOfActions; j++)
					nextStatesDefsTrain[i][j] = new double[numOfVars];
			}

			nextStatesDefsTest = new double[numOfSamplesTest][][];
			for (int i = 0; i < numOfSamplesTest; i++) {
				nextStatesDefsTest[i] = new double[numOfActions][];
				for (int j = 0; j < numOfActions; j++)
					nextStatesDefsTest[i][j] = new double[numOfVars];
			}

			rewardsTrain = new double[numOfSamplesTrain][];
			for (int i = 0; i < numOfSamplesTrain; i++) {
				rewardsTrain[i] = new double[numOfActions];
			}
			rewardsTest = new double[numOfSamplesTest][];
			for (int i = 0; i < numOfSamplesTest; i++) {
				rewardsTest[i] = new double[numOfActions];
			}
			// One action per training sample, filled later by initializePolicy or setPolicy.
			policy = new int[numOfSamplesTrain];

			int[] mask = new int[numOfAllData];
			for (int i = 0; i < numOfSamplesTrain; i++) 
				mask[i] = 1;
			for (int i = numOfSamplesTrain; i < numOfAllData; i++)
				mask[i] = 0;
			for (int i = 0; i < numOfAllData; i++) {
				int ind1 = Solver.rand.nextInt(numOfAllData);
				int ind2 = Solver.rand.nextInt(numOfAllData);
				int	pom = mask[ind1];
				mask[ind1] = mask[ind2];
				mask[ind2] = pom;
			}

			int n1 = 0, n2 = 0, n = 0;
			// Rewards are divided by this factor; 1.0 leaves them unchanged.
			double normFactor = 1.0;
			
			if (weightsType == 0) 
				stateWeights = new double[numOfSamplesTrain];
			
			// Driven by the header count, not by end of file; a file that runs short prints a
			// message and exits.
			while (n < numOfAllData) {
				try {
					if (mask[n] == 1) {
						if ((temp = br.readLine())==null) {
							System.out.println("Incorrect number of lines in the source file!");
							System.exit(1);
						}
						String[] line = temp.split("\\s++");

						int whiteSpace = line[0].compareTo("")==0 ? 1 : 0;

						int k = 0;
						for (int j = 0; j < numOfVars; j++) {
							xSamplesTrain[j][n1] = SNGPNode.round(Double.parseDouble(line[whiteSpace+k]));
							k++;
						}
						for (int a = 0; a < numOfActions; a++) {
							for (int j = 0; j < numOfVars; j++) { 
								nextStatesDefsTrain[n1][a][j] = SNGPNode.round(Double.parseDouble(line[whiteSpace+k]));
								k++;
							}
							// The reward for action a sits right after that action's next-state
							// vector.
							rewardsTrain[n1][a] = Double.parseDouble(line[whiteSpace+k]) / normFactor;
							k++;
						}
						if (weightsType == 0)
							stateWeights[n1] = SNGPNode.round(Double.parseDouble(line[whiteSpace+k]));
						n1++;
					} else {
						if ((temp = br.readLine())==null) {
							System.out.println("Incorrect number of lines in the source file!");
							System.exit(1);
						}
						String[] line = temp.split("\\s++");

						int whiteSpace = line[0].compareTo("")==0 ? 1 : 0;

						int k = 0;
						for (int j = 0; j < numOfVars; j++) {
							xSamplesTest[j][n2] = SNGPNode.round(Double.parseDouble(line[whiteSpace+k]));
							k++;
						}
						for (int a = 0; a < numOfActions; a++) {
							for (int j = 0; j < numOfVars; j++) {
								nextStatesDefsTest[n2][a][j] = SNGPNode.round(Double.parseDouble(line[whiteSpace+k]));
								k++;
							}
							rewardsTest[n2][a] = Double.parseDouble(line[whiteSpace+k]) / normFactor;
							k++;
						}
						n2++;
					}
				} catch (NumberFormatException e) {
					// A row that fails to parse is dropped and n stays, so the next line takes the
					// same mask slot.
					continue;
				}
				n++;
			}
			br.close();
			if (n1+n2!=numOfAllData)
				System.out.println("Spatna data: Nesedi pocet vzorku");
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Initializes the training data matrices, using the given dataset (the given file).
	 * All samples are used for training, each with a single action.
	 */
	static void readComboDataFromFile(File dataset) {
		// Format: numOfVars, sizeOfX, sizeOfA, then sizeOfX + sizeOfA rows laid out like implicit
		// rows with a single action. All rows go to training in file order, with no shuffle and an
		// empty test set.
		try {
			BufferedReader	br = new BufferedReader(new FileReader(dataset));
			String temp;
		
			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			numOfVars = Integer.parseInt(temp);

			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			sizeOfX = Integer.parseInt(temp);
			temp = br.readLine();
			temp = temp.replaceAll(" ", "");
			sizeOfA = Integer.parseInt(temp);
			// One action per sample, so next states and rewards each have a single column.
			numOfActions = 1;
			
			numOfSamplesTrain = sizeOfX + sizeOfA;
			numOfSamplesTest	= 0;
			xSamplesTrain = new double[numOfVars][];
			xSamplesTest = new double[numOfVars][];
			
			for (int i = 0; i < numOfVars; i++) {
				xSamplesTrain[i] = new double[numOfSamplesTrain];
				xSamplesTest[i] = new double[numOfSamplesTest];
			}
			
			nextStatesDefsTrain = new double[numOfSamplesTrain][][];
			for (int i = 0; i < numOfSamplesTrain; i++) {
				nextStatesDefsTrain[i] = new double[numOfActions][];
				for (int j = 0; j < numOfActions; j++)
					nextStatesDefsTrain[i][j] = new double[numOfVars];
			}

			nextStatesDefsTest = new double[numOfSamplesTest][][];
			for (int i = 0; i < numOfSamplesTest; i++) {
				nextStatesDefsTest[i] = new double[numOfActions][];
				for (int j = 0; j < numOfActions; j++)
					nextStatesDefsTest[i][j] = new double[numOfVars];
			}

			rewardsTrain = new double[numOfSamplesTrain][];
			for (int i = 0; i < numOfSamplesTrain; i++)
				rewardsTrain[i] = new double[numOfActions];
			rewardsTest = new double[numOfSamplesTest][];
			for (int i = 0; i < numOfSamplesTest; i++)
				rewardsTest[i] = new double[numOfActions];
			policy = new int[numOfSamplesTrain];

			int n = 0;
			if (weightsType == 0) stateWeights = new double[numOfSamplesTrain];
			// Counts only parsed rows; a row that fails to parse is dropped in the empty catch and
			// the next line is read.
			while (n < numOfSamplesTrain) {
				try {
					if ((temp = br.readLine())==null) {
						System.out.println("Incorrect number of lines in the source file!");
						System.exit(1);
					}
					String[] line = temp.split("\\s++");

					int whiteSpace = line[0].compareTo("")==0 ? 1 : 0;

					int k = 0;					
					for (int j = 0; j < numOfVars; j++) {
						xSamplesTrain[j][n] = SNGPNode.round(Double.parseDouble(line[whiteSpace+k]));
						k++;
					}
					for (int a = 0; a < numOfActions; a++) {
						for (int j = 0; j < numOfVars; j++) { 
							nextStatesDefsTrain[n][a][j] = SNGPNode.round(Double.parseDouble(line[whiteSpace+k]));
							k++;
						}
						rewardsTrain[n][a] = Double.parseDouble(line[whiteSpace+k]);
						k++;
					}
					if (weightsType == 0)
						stateWeights[n] = SNGPNode.round(Double.parseDouble(line[whiteSpace+k]));
					n++;
					
				} catch (NumberFormatException e) {
				}
			}
			
			br.close();
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Initializes the policy, either with the best-reward actions or with randomly chosen ones.
	 */
	public	int[] initializePolicy() {
		
		// The array is sized from currentNextStates but filled by looping over currentRewards, so
		// both must have one entry per current sample.
		policy = new int[currentNextStates.length];
		int[]	retPolicy = new int[policy.length];
		
		// Setting 0 picks, for each sample, the action with the highest reward. The strict > keeps
		// the first of equal rewards: {2, 5, 5} gives action 1.
		if ((Main.parameters.getPolicyRHSInitialization())==0) {
			// Initialize policy with the actions giving the best rewards
			for (int i = 0; i < currentRewards.length; i++) {
				double bestValue = Double.NEGATIVE_INFINITY;
				int bestAction = 0;
				for (int j = 0; j < numOfActions; j++) {
					double v = currentRewards[i][j];
					if (v > bestValue) {
						bestAction = j;
						bestValue = v;
					}
				}
				policy[i] = bestAction;
				retPolicy[i] = policy[i];
			}
 		} else {
 			// Initialize policy with the randomly chosen action
			for (int i = 0; i < currentRewards.length; i++) {
				// Any other setting draws a uniform action in [0, numOfActions).
				policy[i] = Solver.rand.nextInt(numOfActions);
				retPolicy[i] = policy[i];
			}
 		}
		
		// The caller gets a separate copy, so changes to it leave the static policy untouched.
		return retPolicy;
	}
	
	public void	setPolicy(int[] p) {
		
		// Stores a copy, so later changes to p do not alter the stored policy.
		policy = new	int[p.length];
		for (int i = 0; i < p.length; i++) {
			policy[i] = p[i];
		}
	}
	
	/**
	 * Builds one target value per current sample from the rewards, publishes it in the static
	 * fields and also returns it packed in a FrozenRHS with the same array reference.
	 */
	public FrozenRHS initializeFrozenRHS() {
		
		double expY2 = 0;
		FrozenRHS frhs = new FrozenRHS();
		expYFrozenRHS = 0;
		frozenRHS = new double[currentNextStates.length];
		
		double	minFRHS = Double.POSITIVE_INFINITY;
		double  maxFRHS = Double.NEGATIVE_INFINITY;
		
		// Setting 0 takes each sample's best reward over its actions; any other setting takes the
		// reward of a randomly drawn action.
		if ((Main.parameters.getPolicyRHSInitialization())==0) {
			// Initialize frozenRHS with the best rewards
			for (int i = 0; i < frozenRHS.length; i++) {
				double bestValue = Double.NEGATIVE_INFINITY;
				for (int j = 0; j < numOfActions; j++)
					if (currentRewards[i][j] > bestValue) {
						bestValue = currentRewards[i][j];
						}
				frozenRHS[i] = bestValue;
				expYFrozenRHS += bestValue;
				expY2 += bestValue*bestValue;
				if (minFRHS > bestValue) minFRHS = bestValue;
				if (maxFRHS < bestValue) maxFRHS = bestValue;
 			}
		}
		else {
 			// Initialize frozenRHS with the rewards of randomly chosen actions
			for (int i = 0; i < frozenRHS.length; i++) {
				double bestValue = currentRewards[i][Solver.rand.nextInt(numOfActions)];
				frozenRHS[i] = bestValue;
				expYFrozenRHS += bestValue;
				expY2 += bestValue*bestValue;
				if (minFRHS > bestValue) minFRHS = bestValue;
				if (maxFRHS < bestValue) maxFRHS = bestValue;
 			}
		}
		// Prints the range of the new values to standard output.
		System.out.println(minFRHS + "< FRHS < " + maxFRHS);
		expYFrozenRHS /= frozenRHS.length;
		expY2 /= frozenRHS.length;
		// Population standard deviation as sqrt(E[y²] - E[y]²); for values 1 and 3 it is sqrt(5 -
		// 4) = 1.
		rDenomYFrozenRHS = Math.sqrt(expY2 - expYFrozenRHS*expYFrozenRHS);
		
		frhs.frozenRHS = frozenRHS;
		frhs.expYFrozenRHS = expYFrozenRHS;
		frhs.rDenomYFrozenRHS = rDenomYFrozenRHS;		
		
		// totSS is recomputed from the new frozenRHS before it is copied into the returned object.
		calculateSSValuesFrozenRHS();
		frhs.totSS = totSS;
		
		return frhs;
	}
	
	public void calculateSSValuesFrozenRHS() {
		
		// Sum of squared deviations from the mean; for {1, 2, 3} the mean is 2 and totSS = 1 + 0 +
		// 1 = 2.
		double meanY = 0;
		for (int i = 0; i < frozenRHS.length; i++) 
			meanY += frozenRHS[i];
		meanY /= frozenRHS.length;
		
		totSS = 0;
		for (int i = 0; i < frozenRHS.length; i++) {
			totSS += Math.pow(frozenRHS[i] - meanY, 2);
		}
	}
	
	public void setFrozenRHS(FrozenRHS rhs) {
		// Restores a saved FrozenRHS by reference, including its totSS.
		frozenRHS = rhs.frozenRHS;
		expYFrozenRHS = rhs.expYFrozenRHS;
		rDenomYFrozenRHS = rhs.rDenomYFrozenRHS;
		totSS = rhs.totSS;
	}
	
	/**
	 * Formats the current policy data into a string, to enable writing it to a file.
	 * @return String representation of the policy
	 */
	public 	static	String	printPolicy() {
		// One line per sample: the state values separated by spaces, then the action, e.g. "0.5
		// -1.0 2".
		String	policyText = "";
		for (int i = 0; i < policy.length; i++) {
			for (int j = 0; j < currentDataX.length; j++)
				policyText = policyText.concat(currentDataX[j][i] + " ");
			policyText = policyText.concat(policy[i] + "\n");
		}
		return policyText;
	}
	
	/**
	 * Two passes: the first counts lines and sets numOfVars from the comma count of the first
	 * line, the second reopens the file and parses. Every line, the first included, is a sample
	 * whose last column is y. Values are not rounded and not shuffled.
	 */
	static void readTrainVSamplesFromCSVFile(File dataset) {
		
		try {
			numOfSamplesTrain = 0;
			BufferedReader br = new BufferedReader(new FileReader(dataset));
			String temp = br.readLine();
			
			numOfSamplesTrain++;
			String[] line = temp.split(",");
			// A line "1.0,2.0,3.5" gives numOfVars = 2 and y = 3.5.
			numOfVars = line.length-1;
			
			while ((br.readLine()) != null) {
				numOfSamplesTrain++;
			}
			br.close();
			
			br = new BufferedReader(new FileReader(dataset));

			xSamplesTrain = new double[numOfVars][];
			for (int i = 0; i < numOfVars; i++) 
				xSamplesTrain[i] = new double[numOfSamplesTrain];
			
			ySamplesTrain = new double[numOfSamplesTrain];
			int n=0;
			
			while ((temp = br.readLine()) != null) {
				line = temp.split(",");
				for (int i = 0; i < line.length-1; i++)
					xSamplesTrain[i][n] = Double.parseDouble(line[i]);
				ySamplesTrain[n] = Double.parseDouble(line[line.length-1]);
				n++;
			}
			br.close();
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Same two-pass parse as the training CSV, into the test arrays; it also resets numOfVars from
	 * the test file's first line.
	 */
	static void readTestVSamplesFromCSVFile(File dataset) {
		
		try {
			numOfSamplesTest = 0;
			BufferedReader br = new BufferedReader(new FileReader(dataset));
			String temp = br.readLine();
			
			numOfSamplesTest++;
			String[] line = temp.split(",");
			numOfVars = line.length-1;
			
			while ((br.readLine()) != null) {
				numOfSamplesTest++;
			}
			br.close();
			br = new BufferedReader(new FileReader(dataset));

			xSamplesTest = new double[numOfVars][];
			for (int i = 0; i < numOfVars; i++) 
				xSamplesTest[i] = new double[numOfSamplesTest];
			
			ySamplesTest = new double[numOfSamplesTest];
			int n=0;
			
			while ((temp = br.readLine()) != null) {
				line = temp.split(",");
				for (int i = 0; i < line.length-1; i++)
					xSamplesTest[i][n] = Double.parseDouble(line[i]);
				ySamplesTest[n] = Double.parseDouble(line[line.length-1]);
				n++;
			}
			br.close();
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * x is [variable][sample] and y has one entry per sample; the count-preserving shuffled mask
	 * splits them into training and test, as in the file readers.
	 */
	static void readVSamplesFromArgs(double[][] x, double[] y) {
		
		numOfVars = x.length;
		int	numOfAllSamples = y.length;
		numOfSamplesTrain	= (int)(trainSamplesPortion*numOfAllSamples);
		numOfSamplesTest	= numOfAllSamples - numOfSamplesTrain;
		xSamplesTrain = new double[numOfVars][];
		
		for (int i = 0; i < numOfVars; i++) {
			xSamplesTrain[i]	= new double[numOfSamplesTrain];
		}
		ySamplesTrain	= new double[numOfSamplesTrain];
		expY = 0;
		double expY2 = 0;
		xSamplesTest = new double[numOfVars][];
		
		for (int i = 0; i < numOfVars; i++) {
			xSamplesTest[i]		= new double[numOfSamplesTest];
		}
		ySamplesTest	= new double[numOfSamplesTest];

		int[] mask = new int[numOfAllSamples];
		for (int i = 0; i < numOfSamplesTrain; i++)	
			mask[i] = 1;
		for (int i = numOfSamplesTrain; i < numOfAllSamples; i++)
			mask[i] = 0;
		for (int i = 0; i < numOfAllSamples; i++) {
			int ind1 = Solver.rand.nextInt(numOfAllSamples);
			int ind2 = Solver.rand.nextInt(numOfAllSamples);
			int	pom = mask[ind1];
			mask[ind1] = mask[ind2];
			mask[ind2] = pom;
		}
		// Dividing the samples into the training and validation set
		int n1 = 0, n2 = 0;
		for (int n = 0; n < y.length; n++) {
			if (mask[n] == 1) {
				for (int i = 0; i < numOfVars; i++)
					xSamplesTrain[i][n1] = x[i][n];
				ySamplesTrain[n1] = y[n];
				expY += ySamplesTrain[n1];
				expY2 += ySamplesTrain[n1]*ySamplesTrain[n1];
				n1++;
			} else {
				for (int i = 0; i < numOfVars; i++)
					xSamplesTest[i][n2] = x[i][n];
				ySamplesTest[n2] = y[n];
				n2++;
			}
		}
		expY /= n1;
		expY2 /= n1;
		// Same population standard deviation of training y as in readVSamplesFromFile.
		rDenomY = Math.sqrt(expY2 - expY*expY);
		if (n1 + n2 != numOfAllSamples)
			System.out.println("Error in data: incorrect number of samples!");
	}
	
	public	TrainingDataSubset	chooseTrainingDataSubset(double portion)
	{
		// portion == 1 takes the whole training set, any other portion a random floor(portion · N)
		// samples.
		int	s = (int)(portion*xSamplesTrain[0].length);
		int[] chosen = new int[xSamplesTrain[0].length];
		TrainingDataSubset chosenData = new TrainingDataSubset();
		
		// Full set: copies everything, makes the copy current, then rebuilds the neighbour table
		// and recomputes stateWeights for the new currentDataX. The returned TrainingDataSubset
		// has no fields assigned here; the choice takes effect through the current-data fields.
		if (portion == 1) {
			// use the complete dataset
			double[][] chosenDataX = new double[numOfVars][xSamplesTrain[0].length];
			double[] chosenDataY = new double[xSamplesTrain[0].length];
			double[] chosenStateWeights = new double[xSamplesTrain[0].length];
			for (int i = 0; i < xSamplesTrain[0].length; i++) {
				for (int d = 0; d < numOfVars; d++) {
					chosenDataX[d][i] = xSamplesTrain[d][i];
				}
				chosenDataY[i] = ySamplesTrain[i];
				// stateWeights must already hold one entry per training sample.
				chosenStateWeights[i] = stateWeights[i];
			}
			setCurrentData(chosenDataX, chosenDataY);
			currentStateWeights = chosenStateWeights;
			calculateTableOfNeighborsPerDim();
			calculateStateWeights();
			
			return chosenData;
		}
		
		// a random choice of s samples, as for implicit data
		for (int i = 0; i < s; i++)
			chosen[i] = 1;
		// 2N random swaps of a vector with s ones keep exactly s ones, so the copy loop fills all
		// s slots.
		for (int i = 0; i < 2*chosen.length; i++) {
			int a = Solver.rand.nextInt(chosen.length);
			int b = Solver.rand.nextInt(chosen.length);
			int temp = chosen[a];
			chosen[a] = chosen[b];
			chosen[b] = temp;
		}
		double[][] chosenDataX = new double[numOfVars][s];
		double[] chosenDataY = new double[s];
		double[] chosenStateWeights = new double[s];
		int n = 0;
		// Chosen samples keep their original relative order.
		for (int i = 0; i < chosen.length; i++) {
			if (chosen[i] == 1) {
				for (int d = 0; d < numOfVars; d++) {
					chosenDataX[d][n] = xSamplesTrain[d][i];
				}
				chosenDataY[n] = ySamplesTrain[i];
				chosenStateWeights[n] = stateWeights[i];
				n++;
			}
		}
		// Unlike the full-set branch, this branch does not rebuild the neighbour table or the
		// weights.
		setCurrentData(chosenDataX, chosenDataY);
		currentStateWeights = chosenStateWeights;
		
		return chosenData;
		}
	
	/**
	 * Deep copy of the whole training set, with every chosenSamples flag true and size equal to
	 * the training count.
	 */
	TrainingDataSubset chooseCompleteTrainingDataSubsetImplicit() {
		TrainingDataSubset chosenData = new TrainingDataSubset();
		
		chosenData.size = xSamplesTrain[0].length;
		chosenData.chosenSamples = new boolean[xSamplesTrain[0].length];
		
		// Reserve all required space
		chosenData.chosenDataX = new double[numOfVars][xSamplesTrain[0].length];
		chosenData.chosenNextStates = new double[xSamplesTrain[0].length][numOfActions][numOfVars];
		chosenData.chosenRewards = new double[xSamplesTrain[0].length][numOfActions];
		chosenData.chosenStateWeights = new double[xSamplesTrain[0].length];
				
		for (int i = 0; i < xSamplesTrain[0].length; i++) {
			chosenData.chosenSamples[i] = true;
			
			for (int v = 0; v < numOfVars; v++) {
				chosenData.chosenDataX[v][i] = xSamplesTrain[v][i];
			}
			for (int a = 0; a < numOfActions; a++) {
				for (int v = 0; v < numOfVars; v++)
					chosenData.chosenNextStates[i][a][v] = nextStatesDefsTrain[i][a][v];
				chosenData.chosenRewards[i][a] = rewardsTrain[i][a];
			}
			chosenData.chosenStateWeights[i] = stateWeights[i];
		}
		
		return chosenData;
	}
	
	/**
	 * Random subset of floor(portion · N) samples; e.g. N = 5 and portion 0.4 give 2.
	 * chosenSamples is indexed by the original sample, while the copied arrays are packed in
	 * original order.
	 */
	TrainingDataSubset choosePartialTrainingDataSubsetImplicit(double portion) {
		int	s = (int)(portion*xSamplesTrain[0].length);
		int[] chosen = new int[xSamplesTrain[0].length];
		TrainingDataSubset chosenData = new TrainingDataSubset();
		
		for (int i = 0; i < s; i++)
			chosen[i] = 1;
		for (int i = 0; i < 2*chosen.length; i++) {
			int a = Solver.rand.nextInt(chosen.length);
			int b = Solver.rand.nextInt(chosen.length);
			int temp = chosen[a];
			chosen[a] = chosen[b];
			chosen[b] = temp;
		}
		
		chosenData.size = s;
		chosenData.chosenSamples = new boolean[xSamplesTrain[0].length];
		
		// Reserve all required space
		chosenData.chosenDataX = new double[numOfVars][s];
		chosenData.chosenNextStates = new double[s][numOfActions][numOfVars];
		chosenData.chosenRewards = new double[s][numOfActions];
		chosenData.chosenStateWeights = new double[s];
		
		int n = 0;
		for (int i = 0; i < xSamplesTrain[0].length; i++) {
			if (chosen[i] == 1) {
				chosenData.chosenSamples[i] = true;
				for (int v = 0; v < numOfVars; v++)
					chosenData.chosenDataX[v][n] = xSamplesTrain[v][i];
				for (int a = 0; a < numOfActions; a++) {
					for (int v = 0; v < numOfVars; v++)
						chosenData.chosenNextStates[n][a][v] = nextStatesDefsTrain[i][a][v];
					chosenData.chosenRewards[n][a] = rewardsTrain[i][a];
				}
				chosenData.chosenStateWeights[n] = stateWeights[i];
				n++;
			}
		}
		
		return chosenData;
	}
	
	public	TrainingDataSubset	chooseTrainingDataSubsetImplicit(double portion)
	{
		TrainingDataSubset chosenData = new TrainingDataSubset();
		
		// Exactly 1 takes the full-copy path; any other value draws a random subset.
		if (portion == 1) {
			// use the complete dataset
			chosenData = chooseCompleteTrainingDataSubsetImplicit();
		}
		else {
			chosenData = choosePartialTrainingDataSubsetImplicit(portion);				
		}
		
		return chosenData;
	}
	
	/**
	 * Collects every sample not flagged in subset.chosenSamples, in original order; for the full
	 * subset its size is 0.
	 */
	public	TrainingDataSubset	getComplementToDataSubsetImplicit(TrainingDataSubset	subset) {
		TrainingDataSubset complement = new TrainingDataSubset();

		complement.size = xSamplesTrain[0].length - subset.size;
		complement.chosenSamples = new boolean[xSamplesTrain[0].length];
		
		// Reserve all required space
		complement.chosenDataX = new double[numOfVars][complement.size];
		complement.chosenNextStates = new double[complement.size][numOfActions][numOfVars];
		complement.chosenRewards = new double[complement.size][numOfActions];
		complement.chosenStateWeights = new double[complement.size];
		
		int n = 0;
		for (int i = 0; i < subset.chosenSamples.length; i++) {
			if	(!subset.chosenSamples[i]) {
				complement.chosenSamples[i] = true;
				for (int v = 0; v < numOfVars; v++)
					complement.chosenDataX[v][n] = xSamplesTrain[v][i];
				for (int a = 0; a < numOfActions; a++) {
					for (int v = 0; v < numOfVars; v++)
						complement.chosenNextStates[n][a][v] = nextStatesDefsTrain[i][a][v];
					complement.chosenRewards[n][a] = rewardsTrain[i][a];
				}
				complement.chosenStateWeights[n] = stateWeights[i];
				n++;
			}
		}
		
		return complement;
	}

	public void setTrainingDataSubsetImplicit(TrainingDataSubset tds) {
		// The subset carries its own weights, so no weights are recomputed; bounds are recomputed
		// from the subset's states.
		setCurrentData(tds.chosenDataX, tds.chosenNextStates, tds.chosenRewards, tds.chosenStateWeights);
	}
	
	/**
	 * Updates the data for regression and recalculates the correlation denominator.
	 * @param dataX		input values
	 * @param dataY		output values
	 */
	public	void setCurrentData(double[][] dataX, double[] dataY) {
		
		// A null argument keeps the previous current array; a new y array also recomputes expY and
		// rDenomY. An empty y gives 0/0, which is NaN in Java double arithmetic.
		if (dataX != null)
			currentDataX = dataX;
		if (dataY != null) {
			currentDataY = dataY;
			expY = 0;
			double expY2 = 0;			
			for (int i = 0; i < dataY.length; i++) {
				expY += dataY[i];
				expY2 += (dataY[i] * dataY[i]);
			}
			expY /= dataY.length;
			expY2 /= dataY.length;
			// Population standard deviation of the current y; for y = 2, 4 it is sqrt(10 - 9) = 1.
			rDenomY = Math.sqrt(expY2 - expY*expY);			
		}
	}

	public	void setCurrentData(double[][] origStates, double[][][] nextStates, int [][] actionsOrder) {

		// Each non-null argument replaces its current array; a null leaves the previous one.
		if (origStates != null)
			currentDataX = origStates;
		if (nextStates != null)
			currentNextStates = nextStates;
		if (actionsOrder != null)
			currentActionsOrder = actionsOrder;
	}
	
	public	void setCurrentData(double[][] dataX, double[][][] nextStates, double[][] rewards, double[] weights) {

		if (dataX != null)
			currentDataX = dataX;
		if (nextStates != null)
			currentNextStates = nextStates;
		if (rewards != null)
			currentRewards = rewards;
		
		// Null weights trigger calculateStateWeights, which writes stateWeights rather than
		// currentStateWeights.
		if (weights != null)
			currentStateWeights = weights;
		else calculateStateWeights();
		
		// Runs on every call, so xBounds and xRanges follow whichever states are current.
		calculateStateSpaceBounds();
	}
	/**
	 * Recalculates all parameters that are needed for calculating the correlation.
	 */
	public	void calculateParametersForCorrelationImplicit() {

		// Both steps read currentRewards through the current policy, so the policy needs an entry
		// for each current sample.
		calculateCorrelationDenominatorImplicit();
		calculateSSValuesImplicit();
	}
	
	public	void calculateCorrelationDenominatorImplicit() {

		expYImplicit = 0;
		double expY2Implicit = 0;
		for (int i = 0; i < currentRewards.length; i++) {
			// The target value of sample i is the reward of the action its policy selects. For
			// rewards 1 and 3 the mean is 2 and rDenomYImplicit is 1.
			double c = currentRewards[i][policy[i]];
			expYImplicit += c;
			expY2Implicit += c*c;
		}
		expYImplicit /= currentRewards.length;
		expY2Implicit /= currentRewards.length;
		rDenomYImplicit = Math.sqrt(expY2Implicit - expYImplicit*expYImplicit);			
	}
	
	public	void calculateSSValuesImplicit() {
		
		double meanY = 0;
		for (int i = 0; i < currentRewards.length; i++) 
			meanY += currentRewards[i][policy[i]];
		meanY /= currentRewards.length;
		
		// Sum of squared deviations of those selected rewards from their mean; for 1 and 3 it is
		// 2.
		totSS = 0;
		for (int i = 0; i < currentRewards.length; i++) {
			totSS += Math.pow(currentRewards[i][policy[i]] - meanY, 2);
		}
	}
	
	public static void calculateCurrentDeltaX() {
		
		// Euclidean distance from each current state to the next state under its policy action;
		// e.g. (0,0) to (3,4) gives 5.
		currentDeltaX = new double[currentNextStates.length];
		
		for (int i = 0; i < currentNextStates.length; i++) {
			double dx = 0;
			for (int j = 0; j < currentDataX.length; j++) {
				double d = currentNextStates[i][policy[i]][j] - currentDataX[j][i];
				dx += d*d;
			}
			dx = Math.sqrt(dx);
			currentDeltaX[i] = dx;
		}
	}

	public	static double[][][]	getTrainNextStates() {
		// The getters return the stored arrays themselves, not copies.
		return nextStatesDefsTrain;
	}
	
	public	double[][][]	getTestNextStates() {
		return nextStatesDefsTest;
	}
	
	public	static int[][]	getTrainActionsOrder() {
		return actionsOrderTrain;
	}
	
	public	int[][]	getTestActionsOrder() {
		return actionsOrderTest;
	}
	
	public static	double[][]	getTrainDataX() {
		return xSamplesTrain;
	}
	
	public	double[][]	getTestDataX() {
		return xSamplesTest;
	}
	
	public	double[]	getTrainDataY() {
		return ySamplesTrain;
	}
	
	public	double[]	getTestDataY() {
		return ySamplesTest;
	}
	
	public	double[][]	getTrainRewards() {
		return rewardsTrain;
	}
	
	public	double[]	getTrainWeights() {
		return stateWeights;
	}
	
	public	double[][]	getTestRewards() {
		return rewardsTest;
	}
	
	public	static	boolean	isCheckingVariables() {
		// Tells callers whether post-run variable checking is on; switchOnCheckingVariables is the
		// only setter.
		return modeCheckingVariables;
	}
	
	public	static	void switchOnCheckingVariables() {
		modeCheckingVariables = true;
	}
	
	public	void	printData() {
		System.out.println("\nData");
		// Prints each training sample as index, state values and y to standard output.
		for (int i = 0; i < numOfSamplesTrain; i++) {
			System.out.print(i + ".\t");
			for (int j = 0; j < numOfVars; j++)
				System.out.print(xSamplesTrain[j][i] + " ");
			System.out.println(ySamplesTrain[i]);
		}
	}
}
