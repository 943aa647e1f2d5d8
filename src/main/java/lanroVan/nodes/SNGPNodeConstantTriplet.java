/*
 * A leaf constant whose value is a base c scaled by a weight. Mutation multiplies the weight by a
 * random factor, and every evaluation fills the requested output buffer with the resulting
 * constantValue. A base equal to Double.MAX_VALUE is never scaled, in the constructor or in
 * mutation. The printed forms show only the scaled value.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;
import lanroVan.searchAlgorithms.Solver;

public class SNGPNodeConstantTriplet extends SNGPNode {

	public Double c; //Original Constant Value 
	public double weight; // Weight ; Constant * Weight = Constant Value
	
	public SNGPNodeConstantTriplet(Double c, double w) {
		this.name = "Constant3";
		this.c = c;
		this.weight=w;
		// c is a boxed Double compared with a primitive, so it is unboxed for a numeric
		// comparison; a null c would throw here.
		if (this.c!=Double.MAX_VALUE) //Double.MAX_VALUE is kept as is instead of being weighted
			this.constantValue = weight*this.c; 
		else
			this.constantValue = Double.MAX_VALUE;
		
		this.arity = 0;
		this.nodeType = NodeType.CONSTANT; 
		this.hasConstantValue = true;
	}

	@Override
	public SNGPNodeConstantTriplet copyConstructor(boolean withOutputArrays) {
		// The copy is rebuilt from c and weight, then copyValues and copyOutputArrays bring over
		// the remaining shared state.
		SNGPNodeConstantTriplet node = new SNGPNodeConstantTriplet(this.c,this.weight); 
		node.copyValues(this);
		node.copyOutputArrays(this,withOutputArrays);
		return node;
	}

	@Override
	public boolean checkWhetherIsConstant() {
		// Reports constant regardless of c or weight, matching the true hasConstantValue set in
		// the constructor.
		return true; 
	}

	@Override
	public void executeNodeOnCurrentStates() {
				
		if (outputOnCurrentStates.length!=SymbolicRegressionInstance.currentDataX[0].length)
			outputOnCurrentStates=new double[SymbolicRegressionInstance.currentDataX[0].length];
				
		for(int i=0; i<SymbolicRegressionInstance.currentDataX[0].length;i++){
			this.outputOnCurrentStates[i] = constantValue; 
		}
	}

	@Override
	public void executeNodeOnDataCheckingVariables() {
		
		for(int i=0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length;i++){
			this.outputOnDataCheckingVariables[i] = constantValue; 
		}
		
	}
	
	@Override
	public void executeNodeOnNextStates() {
				
		if (outputOnNextStates.length!=SymbolicRegressionInstance.currentNextStates.length)
		{
			outputOnNextStates = new double [SymbolicRegressionInstance.currentNextStates.length][];
			for (int i=0;i<outputOnNextStates.length;i++)
			{
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		
		for(int i=0; i<SymbolicRegressionInstance.currentNextStates.length;i++)
			for (int j=0;j<SymbolicRegressionInstance.numOfActions;j++)
			{
				outputOnNextStates[i][j] = constantValue; 
			}
	}
	
	@Override
	public void executeNodeOnNextStateByPolicy() {
				
		if (outputOnNextStates.length!=SymbolicRegressionInstance.currentNextStates.length)
		{
			outputOnNextStates = new double [SymbolicRegressionInstance.currentNextStates.length][];
			for (int i=0;i<outputOnNextStates.length;i++)
			{
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		
		for(int i=0; i<SymbolicRegressionInstance.currentNextStates.length;i++)
		{
			// Only the policy's action column of each state row is written.
			outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = constantValue; 
		}
	}
	

	@Override
	public void mutate() {
		
		// The factor is Gaussian with mean 1 and spread 0.5, clamped to [0.25, 1.75]. A draw of −2
		// gives 0, raised to 0.25; a draw of 2 gives 2, lowered to 1.75. The factor stays
		// positive, so the weight never changes sign. Example: c = 4, weight 1, factor 1.5 gives
		// weight 1.5 and value 6.
		double factor=1.0+0.5*Solver.rand.nextGaussian();
		if (factor<0.25) factor = 0.25; 
		if (factor>1.75) factor = 1.75; 
		weight*=factor; 
		if (c!=Double.MAX_VALUE) //Double.MAX_VALUE is kept as is, as in the constructor
			constantValue = weight*c; 
		// The output arrays still hold the old value until the node is executed again.
		this.setReevaluate();
	}

	@Override
	public String toPrefixNotation() {
		
		// The prefix shows only the scaled value; c and weight do not appear in the text.
		prefix = " "+constantValue;
		return prefix;
	}
	
	@Override
	public String toInfixNotation() {
		
		infix = ""+constantValue;
		return infix;
	}
	
	@Override
	public String toInfixNotationMatlab() {
		
		infix = ""+constantValue;
		return infix;
	}

	@Override
	public String toPrefixNotationPython() {
		
		prefixPython = " "+constantValue;
		return prefixPython;
	}

}
