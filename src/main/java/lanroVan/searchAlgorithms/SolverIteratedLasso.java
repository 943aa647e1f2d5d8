package lanroVan.searchAlgorithms;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import regression.LassoFitD;
import regression.LassoFitGeneratorD;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.populations.Population;

public class SolverIteratedLasso extends Solver {
  SymbolicRegressionInstance sri;

  int seqLength;
  public Main.Move moveType;
  public Main.Selection selectionType;

  ArrayList<Population> featurePool = new ArrayList<Population>();
  ArrayList<Population> bestFeaturePool = new ArrayList<Population>();
  int numOfIterations = 0;
  int maxNumOfIterations;
  int maxNumOfFeatures;
  
  double[] currentResidua;

  double lassoModelFitnessMAE;
  double lassoModelFitnessMSE;
  int lassoModelHits;
  LassoFitD lassoModel;

  public SolverIteratedLasso(int seqLength_, Main.Move m, Main.Selection selection) {
    setControlParameters();
    sri = SymbolicRegressionInstance.getInstance();
    seqLength = seqLength_;
    moveType = m;
    selectionType = selection;
  }
  
  public SolverIteratedLasso(int seqLength_, Main.Move move, Main.Selection selection, int maxIter, double[][] x, double[] y) {
    setControlParameters();
    // A null x selects the instance without explicit data, and y is then ignored.
    if (x == null)
      sri = SymbolicRegressionInstance.getInstance();
    else
      sri = SymbolicRegressionInstance.getInstance(x, y);
    
    // maxIter sets the inherited maxGenerations, not maxNumOfIterations.
    maxGenerations = maxIter;
    seqLength = seqLength_;
    moveType = move;
    selectionType = selection;
  }

  public void setControlParameters() {
    // A pool of maxNumOfFeatures populations triggers pruning in createFeaturePool.
    maxNumOfIterations = 15;
    maxNumOfFeatures = 15;
  }

  // Uses an external file to load the model
  public void readAllFromFile(String fileName) {
    // load number of bases from file
	  try (FileReader fileReader = new FileReader(fileName+"_info.model");
			BufferedReader br = new BufferedReader(fileReader)) {
		String temp = br.readLine();
		// Splits on runs of whitespace; the count must be the first token, and leading whitespace
		// would make line[0] empty.
		String[] line = temp.split("\\s++");
		int numFeatures = Integer.parseInt(line[0]);
		br.close();
		// read individual bases to complete the model bases
		for (int i = 0; i < numFeatures; i++) {
			Population currentFeaturePop = new Population(); // empty Population
			currentFeaturePop.readFromFile(fileName + "_" + i + ".model");
			currentFeaturePop.updateBestPredecessors();
			featurePool.add(currentFeaturePop);
		}
		// The problem data are set to the Train data
		sri.setCurrentData(sri.getTrainDataX(), sri.getTrainDataY());
		// The loaded bases are run on the Train data and the lasso model is fitted from them
		for (Population p : featurePool) {
			p.executeWholePopulation();
			p.calculateHasConstantValueForWholePopulation();
		}
		findBestModelOutOfFeaturePool();
		// Initialize the residua
		initializeResidua();
		
		// Prints the results
		System.out.println("\nTRAIN data lassoModel fitness MAE: " + lassoModelFitnessMAE);
     	System.out.println("TRAIN data lassoModel fitness MSE: " + lassoModelFitnessMSE);
     	System.out.println("TRAIN data lassoModel hits: " + lassoModelHits + " / " + SymbolicRegressionInstance.currentDataY.length);
     	System.out.print(lassoModel.printModelImplicit());

		updateModelResidua();
	  } catch (IOException e) {
		  e.printStackTrace();
	  }
  }

  public void saveAllToFile(String fileName) {
	  try {
		FileWriter fileWriter = new FileWriter(fileName+"_info.model", false);
		BufferedWriter bw = new BufferedWriter(fileWriter);
		// Save the number of bases
		bw.write("" + featurePool.size());
		bw.close();
		fileWriter.close();
	  } catch (IOException e) {
		  e.printStackTrace();
	  }
      // Save each individual base to file
      for (int i = 0; i < featurePool.size(); i++) {
          featurePool.get(i).writeToFile(fileName + "_" + i + ".model");
      }
  }

  public void createFeaturePool() {
    double bestMSE = Double.MAX_VALUE;

    initializeResidua();
    // Stops only when every residual is exactly 0.0 or after maxNumOfIterations (15) rounds.
    do {
      SolverCorrelation currentFeatureSolver = new SolverCorrelation(seqLength, moveType, selectionType);
      // The new feature solver is trained against the current residua, so it searches for a base
      // that explains what the model still misses.
      sri.setCurrentData(sri.getTrainDataX(), currentResidua);
      currentFeatureSolver.solve();
      featurePool.add(currentFeatureSolver.currentPop);

      // Targets must be reset to the train labels before the lasso fit, or the model and its MSE
      // would be measured against the residua.
      sri.setCurrentData(sri.getTrainDataX(), sri.getTrainDataY());
      findBestModelOutOfFeaturePool();

      System.out.print("\nIteration: " + numOfIterations);
      System.out.println("\nTRAIN data lassoModel fitness MAE: " + lassoModelFitnessMAE);
      System.out.println("TRAIN data lassoModel fitness MSE: " + lassoModelFitnessMSE);
      System.out.println("--- best-so-far lassoModel MSE: " + bestMSE);
      System.out.print(lassoModel.printModelMatlabForm("MSE", lassoModelFitnessMSE));

      // bestFeaturePool keeps its own Population objects from getCopy, separate from featurePool,
      // which is cleared and pruned below.
      if (bestMSE > lassoModelFitnessMSE) {
        bestFeaturePool.clear();
        for (Population p : featurePool)
          bestFeaturePool.add(p.getCopy(true));
        bestMSE = lassoModelFitnessMSE;
      }

      // pool is full: restore the best pool if worse, then drop a few random bases
      if (featurePool.size() == maxNumOfFeatures) {
        if (lassoModelFitnessMSE > bestMSE) {
          featurePool.clear();
          for (Population p : bestFeaturePool)
            featurePool.add(p.getCopy(true));
        }

        int maxRemoved = 5;
        // Removes between 1 and 5 populations, since nextInt(5) gives 0 to 4; a pool of 15 keeps
        // at least 10, a smaller restored pool at least one.
        int nbRemoved = 1 + rand.nextInt(maxRemoved);
        for (int i = 0; i < nbRemoved && featurePool.size() > 1; i++) { // a restored best pool may be smaller
          int removedPop = rand.nextInt(featurePool.size());
          featurePool.remove(removedPop);
        }
        // Rebuilds lassoModel from the pruned pool so updateModelResidua computes the residua of
        // the model that is actually kept.
        createModelOutOfFeaturePool(featurePool);
      }

      // currentDataY is still the train labels here, so the residua are train label minus model
      // output.
      updateModelResidua();

      numOfIterations++;
      System.out.println("");
    } while (!residuaAreEmpty() && ((numOfIterations < maxNumOfIterations)));

    sri.setCurrentData(sri.getTrainDataX(), sri.getTrainDataY());
    createModelOutOfFeaturePool(bestFeaturePool);

    // test data
    if (sri.getTestDataY().length > 0) {
        evaluateLassoModelOn(sri.getTestDataX(), sri.getTestDataY());
        System.out.println("\nTEST data lassoModel fitness MAE: " + lassoModelFitnessMAE);
        System.out.println("TEST data lassoModel fitness MSE: " + lassoModelFitnessMSE);
        // evaluateLassoModelOn has set currentDataY to the test labels, so this count is out of
        // the test samples.
        System.out.println("TEST data lassoModel hits: " + lassoModelHits + " / " + SymbolicRegressionInstance.currentDataY.length);
        System.out.println("");
    }
  }

  public void solve() {
    createFeaturePool();
  }

  @Override
  public void solve(boolean fromFile, String fileName) {
	  if (!fromFile) {
		  createFeaturePool();
	  } else {
		  // uses external file
		  readAllFromFile(fileName);		  
	  }
  }
  
  /**
   * Only nodes with a correct value that are not constant are offered as lasso bases.
   */
  ArrayList<SNGPNode> getCandidateFeatures(Population pop) {
    ArrayList<SNGPNode> candFeatures = new ArrayList<SNGPNode>();
    for (int i = 0; i < pop.nodes.length; i++) {
      if (pop.nodes[i].correctValue && !pop.nodes[i].hasConstantValue)
        candFeatures.add(pop.nodes[i]);
    }
    return candFeatures;
  }

  void findBestModelOutOfFeaturePool() {
	  ArrayList<SNGPNode> fixedFeatures = new ArrayList<SNGPNode>();
	  ArrayList<SNGPNode> features = new ArrayList<SNGPNode>();

	  // skip first search if there is only one population in the pool
	  if (featurePool.size() == 1) {
		  Population pop = featurePool.get(0);
		  ArrayList<SNGPNode> candFeatures = getCandidateFeatures(pop);
		  double bestMSE = Double.MAX_VALUE;
		  SNGPNode bestFeature = pop.nodes[pop.absoluteBestIndex]; // kept when there is no candidate
		  // for each bases candidate from the last population
		  for (int i = 0; i < candFeatures.size(); i++) {
			  // replicate bases
			  features.clear();
			  // With a single population, the candidate base is passed twice, so the fit always
			  // receives two predictor columns.
			  features.add(candFeatures.get(i));
			  features.add(candFeatures.get(i));
			  // create model with current set of bases
			  evaluateFeaturePoolWithLassoRegression(maxNumOfFeatures, features);
			  // keep track of best model
			  if (bestMSE > lassoModelFitnessMSE) {
				  bestMSE = lassoModelFitnessMSE;
				  bestFeature = candFeatures.get(i);
			  }
		  }
		  // set absoluteBestIndex for each population in the pool (only one)
		  pop.absoluteBestIndex = bestFeature.idx;
		  // clear replicate and update features for the final lasso model
		  features.clear();
		  features.add(bestFeature);
		  features.add(bestFeature);
		  // create final model
		  evaluateFeaturePoolWithLassoRegression(maxNumOfFeatures, features);
	  } else {
		  // collect the best bases of all but the last population
		  for (int i = 0; i < featurePool.size()-1; i++) {
			  Population pop = featurePool.get(i);
			  fixedFeatures.add(pop.nodes[pop.absoluteBestIndex]);
		  }
		  // find candidates from the last population in the pool
		  Population pop = featurePool.get(featurePool.size() - 1);
		  ArrayList<SNGPNode> candFeatures = getCandidateFeatures(pop);
		  double bestMSE = Double.MAX_VALUE;
		  SNGPNode bestFeature = pop.nodes[pop.absoluteBestIndex]; // kept when there is no candidate
		  // features aliases fixedFeatures, so each candidate is appended to the fixed bases and
		  // then removed again, which restores the list before the next candidate is tried.
		  features = fixedFeatures; // update features for the final model
		  /// for each candidate base from the last population
		  for (int i = 0; i < candFeatures.size(); i++) {
			  // update features for current candidate bases
			  features.add(candFeatures.get(i));
			  // create model
			  evaluateFeaturePoolWithLassoRegression(maxNumOfFeatures, features);
			  // keep track of model
			  if (bestMSE > lassoModelFitnessMSE) {
				  bestMSE = lassoModelFitnessMSE;
				  bestFeature = candFeatures.get(i);
			  }
			  features.remove(candFeatures.get(i));
		  }
		  // set best index for pop
		  pop.absoluteBestIndex = bestFeature.idx;
		  // update features for final model
		  features = fixedFeatures;
		  features.add(bestFeature);
		  // create final model and calculate error
		  evaluateFeaturePoolWithLassoRegression(maxNumOfFeatures, features);
	  }
  }

  void createModelOutOfFeaturePool(ArrayList<Population> currentFeaturePool) {
	  ArrayList<SNGPNode> features = new ArrayList<SNGPNode>();

	  // if only one population, skip first search for bases
	  if (currentFeaturePool.size() == 1) {
		  Population pop = currentFeaturePool.get(0);
		  pop.findBestNonConstantFunctionNode();
		  // find best base
		  SNGPNode bestFeature = pop.nodes[pop.absoluteBestIndex];
		  // update features
		  features.add(bestFeature);
		  features.add(bestFeature);
		  // create model and calculate error
		  evaluateFeaturePoolWithLassoRegression(maxNumOfFeatures, features);	  
	  // if more than one population in the pool
	  } else {
		  // for each population in the pool
		  for (int i = 0; i < currentFeaturePool.size(); i++) {
			  Population pop = currentFeaturePool.get(i);
			  // add the best base from the pop to features
			  features.add(pop.nodes[pop.absoluteBestIndex]);
		  }
		  // create model and evaluate error
		  evaluateFeaturePoolWithLassoRegression(maxNumOfFeatures, features);
	  }
  }

  // compute model outputs for specific sets of predictor and labels
  // populations used to predict populations must have been configured by a find or create call
  double[] evaluateLassoModelOn(double[][] dataX, double[] dataY) {
    double[] modelOutput = new double[dataY.length];

    sri.setCurrentData(dataX, dataY);
    for (int i = 0; i < featurePool.size(); i++) {
      Population pop = featurePool.get(i);
      // Populations must be executed on the new data before outputOnCurrentStates is read, or the
      // outputs of the previous data would be used.
      pop.executeWholePopulation(); // use this to compute the outputs the whole population, efficiently
    }
    // the final model is built from the copies in the best pool
    for (Population pop : bestFeaturePool)
      pop.executeWholePopulation();

    lassoModelHits = 0;
    lassoModelFitnessMAE = 0;
    lassoModelFitnessMSE = 0;

    // compute model output
    double[] w = lassoModel.getWeights();
    double intercept = lassoModel.getIntercept();

    for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
      double weightedSum = intercept;
      for (int j = 0; j < lassoModel.predictors.size(); j++) {
        // w[j] pairs with predictors.get(j); the weights follow the predictor order given to the
        // fit.
        weightedSum += w[j] * lassoModel.predictors.get(j).outputOnCurrentStates[i];
      }
      modelOutput[i] = weightedSum;
      double diff = weightedSum - SymbolicRegressionInstance.currentDataY[i];

      lassoModelFitnessMAE += Math.abs(diff);
      lassoModelFitnessMSE += diff * diff;
      if (Math.abs(diff) <= SNGPNode.hitThreshold) {
        lassoModelHits++;
      }
    }

    // With zero rows, the MAE and MSE become NaN (0.0 / 0).
    lassoModelFitnessMAE /= SymbolicRegressionInstance.currentDataY.length;
    lassoModelFitnessMSE /= SymbolicRegressionInstance.currentDataY.length;

    return modelOutput;
  }

  // calls the lasso regression
  LassoFitD evaluateFeaturePoolWithLassoRegression(int numOfRegressors, ArrayList<SNGPNode> predictors) {
    List<double[]> observations = new ArrayList<double[]>(); // X
    List<Double> targets = new ArrayList<Double>(); // Y

    for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
      double[] curObservation = new double[predictors.size()];
      for (int p = 0; p < predictors.size(); p++) {
        curObservation[p] = predictors.get(p).outputOnCurrentStates[i];
      }
      observations.add(curObservation);
      targets.add(SymbolicRegressionInstance.currentDataY[i]);
    }

    LassoFitGeneratorD fitGenerator = new LassoFitGeneratorD();

    int numObservations = observations.size();
    try {
      fitGenerator.init(predictors.size(), numObservations);
      for (int i = 0; i < numObservations; i++) {
        fitGenerator.setObservationValues(i, observations.get(i));
        fitGenerator.setTarget(i, targets.get(i));
      }
      // If the fit or the evaluation throws, the exception is only printed and the previous
      // lassoModel is returned.
      lassoModel = fitGenerator.fit(predictors, numOfRegressors);

      // Evaluate results on the current data
      lassoModelHits = 0;
      lassoModelFitnessMAE = 0.0;
      lassoModelFitnessMSE = 0.0;

      // calculate errors from model's output
      double[] w = lassoModel.getWeights();
      double intercept = lassoModel.getIntercept();

      for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
        double weightedSum = intercept;
        for (int j = 0; j < predictors.size(); j++) {
          weightedSum += w[j] * predictors.get(j).outputOnCurrentStates[i];
        }
        double diff = weightedSum - SymbolicRegressionInstance.currentDataY[i];

        lassoModelFitnessMAE += Math.abs(diff);
        lassoModelFitnessMSE += diff * diff;
        if (Math.abs(diff) <= SNGPNode.hitThreshold) lassoModelHits++;
      }

      lassoModelFitnessMAE /= SymbolicRegressionInstance.currentDataY.length;
      lassoModelFitnessMSE /= SymbolicRegressionInstance.currentDataY.length;
    } catch(Exception e) {
      e.printStackTrace();
    }
    return lassoModel;
  }

  // initializes residuals
  void initializeResidua() {
    // The first iteration uses the train labels themselves as the residua target.
    currentResidua = sri.getTrainDataY();
  }

  // calculate residuals from model's output
  public double[] updateModelResidua() {
	  // temp variable to keep sum of residuals
    double sumOfResidua = 0.0;

    currentResidua = new double[SymbolicRegressionInstance.currentDataY.length];
    
    double[] w = lassoModel.getWeights();
    double intercept = lassoModel.getIntercept();

    // calculate sum of residuals and residuals for each training example
    for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++) {
      double modelOutput = intercept;
      for (int j=0; j<lassoModel.predictors.size(); j++) {
        modelOutput += w[j]*lassoModel.predictors.get(j).outputOnCurrentStates[i];
      }
      // A residual is the label minus the model output, and the printed sum is the sum of absolute
      // residuals.
      currentResidua[i] = SymbolicRegressionInstance.currentDataY[i] - modelOutput;
      sumOfResidua += Math.abs(currentResidua[i]);
    }
    // print sum of residuals
    System.out.println("current lassoModel residua: " + sumOfResidua);
    
    return currentResidua;
  }
  
  // returns true if residuals are empty.
  boolean residuaAreEmpty() {
	// iterate over entire residual vector
    for (int i = 0; i < currentResidua.length; i++) {
    	// if any residual != 0 then return false
      if (currentResidua[i] != 0.0) {
        return false;
      }
    }
    // residuals are empty. return true
    return true;
  }

  // prints info on current solver
  public void printSolverStatus(String s) {
    System.out.println("\n" + s + ": IteratedLasso: " + Main.datasetTrain.getName());
    System.out.println("===================================================");
  }

  public String getSolverName() {
    return "_IteratedLasso_" + seqLength + "_" + selectionType + "_" + moveType;
  }

  public String printSRModelImplicit() {
    return lassoModel.printModelImplicit();
  }
  
  public String printSRModelMatlab(String name) {
    return lassoModel.printModelMatlabForm(name, "MSE", getSolverFitness());
  }
  
  public String saveModelToFile(String fileName) {
    String ret = null;
    try {
      FileWriter fileWriter = new FileWriter(Main.resultsDir + fileName + ".m", false);
      BufferedWriter bw = new BufferedWriter(fileWriter);

      String header = "function V = " + fileName + "(x)\n\n";

      ret = printSRModelMatlab(fileName);
      bw.write(header + ret);
      
      bw.close();
      fileWriter.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  public String getFinalModelPerformance() {
    sri.setCurrentData(sri.getTrainDataX(), sri.getTrainDataY());
    // The final model is rebuilt from bestFeaturePool on the train data before it is scored.
    createModelOutOfFeaturePool(bestFeaturePool);

    // train performance
    evaluateLassoModelOn(sri.getTrainDataX(), sri.getTrainDataY());
    String performanceTrain = lassoModelHits + "\t" + lassoModelFitnessMAE + "\t" + lassoModelFitnessMSE + "\t";

    // test performance is not reported
    String performanceTest = "";

    return performanceTrain + performanceTest;
  }

  public void saveResults(String outputFile, double[][] xTrainSamples, double[] yTrainSamples, double[][] xTestSamples, double[] yTestSamples) {
    try {
      // evaluate final model on trainX / testX
      double[] modelOutput;

      // train data
      modelOutput = evaluateLassoModelOn(sri.getTrainDataX(), sri.getTrainDataY());

      // save data to file
      FileWriter fileWriter = new FileWriter(outputFile + "_train.txt", false);
      BufferedWriter bw = new BufferedWriter(fileWriter);
      // yTrainSamples must have the same length as the train labels of sri, because modelOutput is
      // sized from them.
      for (int i=0; i<yTrainSamples.length; i++) {
        bw.write(modelOutput[i] + "");
        bw.write("\n");
      }
      bw.close();
      fileWriter.close();

      // test data
      if (yTestSamples.length == 0)
        return;

      modelOutput = evaluateLassoModelOn(sri.getTestDataX(), sri.getTestDataY());

      // save data points to file
      fileWriter = new FileWriter(outputFile + "_test.txt", false);
      bw = new BufferedWriter(fileWriter);
      for (int i=0; i<yTestSamples.length; i++) {
        bw.write(modelOutput[i] + "");
        bw.write("\n");
      }
      bw.close();
      fileWriter.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
