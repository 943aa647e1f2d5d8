/*
 * Plain holder for the arrays of a chosen sample subset, which callers pass to setCurrentData.
 */
package lanroVan.utils;

public class TrainingDataSubset {

  public int size;
  public boolean[] chosenSamples;
  public double[][] chosenDataX;
  public double[][][] chosenNextStates;
  public double[][] chosenRewards;
  public double[] chosenStateWeights;
}
