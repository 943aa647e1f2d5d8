/*
 * Keeps Population snapshots, starting from one, and picks one entry by re-scoring copies against
 * data held in the shared SymbolicRegressionInstance singleton. Each selector first loads data, a
 * policy or a frozen right-hand side into that singleton. It then copies every archived population
 * with getCopy(false), re-evaluates the copy against that state and returns the winning copy. The
 * singleton must be configured before the re-evaluation calls run. A selector returns null when
 * the archive is empty or no copy passes its test.
 */
package lanroVan.utils;

import java.util.ArrayList;

import lanroVan.SymbolicRegressionInstance;
import lanroVan.populations.Population;
import lanroVan.searchAlgorithms.SolverSimpleLasso;

public class PopulationsArchive extends ArrayList<Population> {

  /**
   * The archive starts with the given population as its only entry.
   */
  public PopulationsArchive(Population p) {
    this.add(p);
  }

  /**
   * Returns the copy with the lowest linearRegressionFitness on the validation data; Bellman error
   * plays no part in the result. Ties go to the later entry because of <=: fitnesses 0.5, 0.3, 0.3
   * return the third copy.
   */
  public Population getBestPopGPI(TrainingDataSubset validationSubset,
          int[] validationPolicy, double currentBE) {
    double bestFitness = Double.MAX_VALUE;
    Population resF = null, resB = null;
    double looserBE = 0;
    SymbolicRegressionInstance sri = SymbolicRegressionInstance.getInstance();
    // Data, policy and correlation parameters are set once before the loop, so every copy is
    // scored against the same validation state.
    sri.setCurrentData(validationSubset.chosenDataX, validationSubset.chosenNextStates,
            validationSubset.chosenRewards, validationSubset.chosenStateWeights);
    sri.setPolicy(validationPolicy);
    sri.calculateParametersForCorrelationImplicit();
    for (int i = 0; i < this.size(); i++) {
      // Re-evaluation runs on the copy, and the copy is what gets returned, not the archived
      // object.
      Population p = this.get(i).getCopy(false);
      p.reevaluatePopulationImplicit(SolverSimpleLasso.nbRegressors,
              SolverSimpleLasso.nbPredictors, false, true);
      double be = p.calculateBellmanError(true);
      if (p.linearRegressionFitness <= bestFitness) {
        bestFitness = p.linearRegressionFitness;
        resF = p;
        looserBE = be;
      }
      // currentBE is a primitive parameter, so lowering it affects only later comparisons within
      // this call.
      if (currentBE > be) {
        currentBE = be;
        resB = p;
      }
    }
    return resF;
  }

  /**
   * Works like getBestPopGPI but scores against a frozen right-hand side instead of a policy, with
   * no correlation-parameter step.
   */
  public Population getBestPopGVI(TrainingDataSubset validationSubset,
          FrozenRHS validationFrozenRHS, double currentBE) {
    double bestFitness = Double.MAX_VALUE;
    Population resF = null, resB = null;
    double looserBE = 0;
    SymbolicRegressionInstance sri = SymbolicRegressionInstance.getInstance();
    sri.setCurrentData(validationSubset.chosenDataX, validationSubset.chosenNextStates,
            validationSubset.chosenRewards, validationSubset.chosenStateWeights);
    sri.setFrozenRHS(validationFrozenRHS);
    for (int i = 0; i < this.size(); i++) {
      Population p = this.get(i).getCopy(false);
      p.reevaluatePopulationFrozenRHS(SolverSimpleLasso.nbRegressors,
              SolverSimpleLasso.nbPredictors, false, true);
      double be = p.calculateBellmanError(false);
      if (p.linearRegressionFitness <= bestFitness) {
        bestFitness = p.linearRegressionFitness;
        resF = p;
        looserBE = be;
      }
      if (currentBE > be) {
        currentBE = be;
        resB = p;
      }
    }
    return resF;
  }

  /**
   * Uses whatever data the singleton already holds and picks by hits alone, since bestHits starts
   * at 0 rather than currentOverallHits. The strict > keeps the first copy among equals: hits 2,
   * 5, 5 return the second copy. If every copy has 0 hits, the result is null.
   */
  public Population getBestPopOrdinal(TrainingDataSubset trDataSubset,
          int[] completePolicy, double currentOverallFitness, int currentOverallHits) {
    double bestFitness = currentOverallFitness;
    int bestHits = 0;
    Population res = null;
    SymbolicRegressionInstance sri = SymbolicRegressionInstance.getInstance();
    for (int i = 0; i < this.size(); i++) {
      Population p = this.get(i).getCopy(false);
      p.executeWholePopulation();
      // Policy and correlation parameters are reset for each copy, after that copy's
      // executeWholePopulation.
      sri.setPolicy(completePolicy);
      sri.calculateParametersForCorrelationImplicit();
      p.reevaluatePopulationLassoOrdinal(SolverSimpleLasso.nbRegressors,
              SolverSimpleLasso.nbPredictors, true, false);
      if (p.hits > bestHits) {
        bestFitness = p.linearRegressionFitness;
        bestHits = p.hits;
        res = p;
      }
    }
    return res;
  }

  /**
   * Returns a copy only if its fitness is strictly below currentOverallFitness. With a starting
   * value of 0.4, fitnesses 0.5, 0.35, 0.35 return the second copy.
   */
  public Population getBestPopComboOrdinal(TrainingDataSubset trDataSubset,
          int[] completePolicy, double currentOverallFitness, int currentOverallHits) {
    double bestFitness = currentOverallFitness;
    int bestHits = currentOverallHits;
    Population res = null;
    SymbolicRegressionInstance sri = SymbolicRegressionInstance.getInstance();
    // A subset is drawn with argument 1.0 and loaded once, so every copy is scored on the same
    // data.
    TrainingDataSubset tds = sri.chooseTrainingDataSubsetImplicit(1.0);
    sri.setCurrentData(tds.chosenDataX, tds.chosenNextStates,
            tds.chosenRewards, tds.chosenStateWeights);
    for (int i = 0; i < this.size(); i++) {
      Population p = this.get(i).getCopy(false);
      p.executeWholePopulation();
      sri.setPolicy(completePolicy);
      sri.calculateParametersForCorrelationImplicit();
      p.reevaluatePopulationLassoComboOrdinal(SolverSimpleLasso.nbRegressors,
              SolverSimpleLasso.nbPredictors, true, false);
      if (p.linearRegressionFitness < bestFitness) {
        bestFitness = p.linearRegressionFitness;
        bestHits = p.hits;
        res = p;
      }
    }
    return res;
  }
}
