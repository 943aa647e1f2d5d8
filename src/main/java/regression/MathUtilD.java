package regression;

/**
 * Small numeric helpers used by the regression classes.
 */
public class MathUtilD {

	public static double[][] allocateDoubleMatrix(int rows, int cols) {
		return new double[rows][cols];
	}

	/** Returns the value rounded half up to the given number of decimal places, as text. */
	public static String getFormattedDouble(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return Double.toString(value);
		}
		return new java.math.BigDecimal(value).setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
	}
}
