/*
 * Defines fixed test functions of one or two variables and prints a sampled table for one of them.
 * main steps through numOfSamples evenly spaced points starting at `from`, puts the same value in
 * both coordinates, and prints each x and function4b(x) to standard output, separated by a tab.
 */
package lanroVan;

public class DataGenerator {
	
	static double numOfSamples = 100;
	static double from = -1.0;
	static double to   =  1.0;
	static double range = to - from;
	
	static double function0(double x){
		return x;
	}
	
	static double function1(double x){
		return 10/(((x-3.0)*(x-3.0))+5);
	}
	
	static double function2(double x){
		return 4*x*x*x*x - 3*x*x*x + 2*x*x - x;
	}
	
	static double function3(double x){
		return x*x*x*x*x - 2*x*x*x + x;
	}
	
	static double function4(double x){
		return x*x*x*x*x*x - 2.6*x*x*x*x + 1.7*x*x - x;
	}
	
	static double function4b(double x){
		return x*x*x*x*x*x - 2.6*x*x*x*x + 1.7*x*x;
	}
	
	static double function5(double[] x){
		return 6*Math.sin(x[0]) * Math.cos(x[1]);
	}
	
	static double function6(double x){
		return x*x*x*x*x*x + x*x*x*x*x + x*x*x*x + x*x*x + x*x + x;
	}
	
	static double function7(double x){
		return x*x*x*x*x*x - 2*x*x*x*x + x*x;
	}
	
	static double function8(double[] x){
		return x[0]*x[0]*x[0]*x[0] - x[0]*x[0]*x[0] + (x[1]*x[1])/2.0 - x[1];
	}
	
	static double function9(double[] x){
		return ( Math.pow((x[0]-3),4.0) + Math.pow((x[1]-3),3.0) - (x[1]-3) ) / (Math.pow((x[1]-2),4.0) + 10);
	}
	

	public static void main(String[] args) {
		
		double[] x = new double[2];
		
		for(int i = 0; i < numOfSamples; i++){
			// With 100 samples over [-1, 1] the step is 0.02, so x takes the values -1.0, -0.98, …
			// 0.98. The loop stops at i = 99, so `to` itself is never sampled.
			x[0] = from + (range * i / numOfSamples);
			x[1] = from + (range * i / numOfSamples);
			System.out.println( x[0] + "\t" + function4b(x[0]));
		}

	}

}
