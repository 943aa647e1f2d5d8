/*
 * Plain holder for the same data arrays as TrainingDataSubset, without the size field or the
 * sample flags.
 */
package lanroVan.utils;

public class TrainingDataSubsetGPI {

  public double[][] chosenDataX;
  public double[][][] chosenNextStates;
  public double[][] chosenRewards;
  public double[] chosenStateWeights;
}
