/*
 * Builds and caches, as a single shared instance, the per-dimension neighbor table for the current
 * data points. The neighbors field is sized from SymbolicRegressionInstance.currentDataX when the
 * instance is created, so the data must be loaded before the first getInstance call. resetInstance
 * must be called after the data changes so that the next getInstance rebuilds the table.
 */
package lanroVan.populations;

import lanroVan.SymbolicRegressionInstance;

public class DataNeighborhoodRegular {

	public static DataNeighborhoodRegular instance;
	
	/**
	 * neighbors[i][d] holds the index of the neighbor point of point i along dimension d, or -1
	 * when no such point exists.
	 */
	public int[][] neighbors
			= new int[SymbolicRegressionInstance.currentDataX[0].length][];
	
	private DataNeighborhoodRegular() {		
		for	(int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
			neighbors[i] = new int[SymbolicRegressionInstance.numOfVars];	
		calculateNeighbors();
	}

	public static DataNeighborhoodRegular getInstance() {
		if (instance == null)
			instance = new DataNeighborhoodRegular();
		return instance;
	}

	public static void resetInstance() {
		instance = null;
	}
		
	// for each point and dimension, finds the nearest point with a larger value
	// in that dimension and equal values in all other dimensions
	void calculateNeighbors(){
		// tempDist keeps the smallest positive gap found so far for each point and dimension; it
		// starts at Double.MAX_VALUE so any real gap replaces it.
		double[][] tempDist = new double[SymbolicRegressionInstance.currentDataX[0].length][];
		for	(int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++){
			tempDist[i] = new double[SymbolicRegressionInstance.numOfVars];
			for (int j=0; j<SymbolicRegressionInstance.numOfVars; j++){
				tempDist[i][j] = Double.MAX_VALUE;
				neighbors[i][j] = -1;
			}	
		}			
		
		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++){
			double[] distances = new double[SymbolicRegressionInstance.numOfVars];
			for (int k=0; k<SymbolicRegressionInstance.numOfVars; k++)
				distances[k] = -1;
			
			// Every ordered pair of points is compared, so the cost grows as points squared times
			// variables squared.
			for (int j=0; j<SymbolicRegressionInstance.currentDataX[0].length; j++){
				
				if (i == j)
					continue;
				
				for (int dim=0; dim<SymbolicRegressionInstance.numOfVars; dim++){
					for (int k=0; k<SymbolicRegressionInstance.numOfVars; k++){
						// distances[dim] ends as the signed gap along dim only when every other
						// coordinate matches exactly; a mismatch forces -1, whether it comes
						// before or after dim.
						if (dim == k)
							distances[dim] =   SymbolicRegressionInstance.currentDataX[dim][j]
								             - SymbolicRegressionInstance.currentDataX[dim][i] ;
						else
							if (SymbolicRegressionInstance.currentDataX[k][j] != SymbolicRegressionInstance.currentDataX[k][i]){
								distances[dim] = -1;
								break;
							}
					}					
				}
				
				// Only strictly positive gaps count, so points behind or level with point i are
				// ignored; with points (0,0), (1,0), (2,0) and (0,1), point 0 gets neighbor 1 in
				// dimension 0 and neighbor 3 in dimension 1.
				for (int dim=0; dim<SymbolicRegressionInstance.numOfVars; dim++)
					if (   distances[dim] > 0
						&& tempDist[i][dim]	> distances[dim]){
						// The strict comparison keeps the first of several equally close points.
						neighbors[i][dim] = j;
						tempDist[i][dim] = distances[dim];
					}
			}			
		}			
	}	


}
