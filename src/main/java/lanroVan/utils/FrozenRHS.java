/*
 * Mutable holder of one double array and three double values, without methods.
 */
package lanroVan.utils;

public class FrozenRHS {
    public double frozenRHS[];
	public double expYFrozenRHS;
	public double rDenomYFrozenRHS;
	public double totSS;	
}
