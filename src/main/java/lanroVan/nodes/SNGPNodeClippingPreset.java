/*
 * Clamps a single input into a fixed range held in fields, set to [−2, 2] by the constructor. The
 * clamp is applied to every current-state sample, every data-checking sample, every
 * next-state/action cell, or only the policy's action per state. The node is marked invalid when
 * the input is invalid or a result is non-finite. The bounds are embedded in the printed prefix,
 * infix and Matlab forms.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeClippingPreset extends SNGPNode {
	
/**
 * The lower and upper clamp bounds are used by every evaluation and every printed form.
 */
double rangeMin;
double rangeMax;

	public SNGPNodeClippingPreset() {
		rangeMin=-2.0;
		rangeMax=2.0;
		name = "ClippingPreset";
		nodeType = NodeType.FUNCTION;
		arity = 1;
		initializeSuccTypes();
		successorType[0] = NodeType.FUNCTION;
	}

	@Override
	public SNGPNodeClippingPreset copyConstructor(boolean withOutputArrays) {
		SNGPNodeClippingPreset node = new SNGPNodeClippingPreset();
		node.copyValues(this);
		node.copyOutputArrays(this,withOutputArrays);
		return node;
	}

	@Override
	public void executeNodeOnCurrentStates() {
				
		if (outputOnCurrentStates.length!=SymbolicRegressionInstance.currentDataX[0].length)
			outputOnCurrentStates=new double[SymbolicRegressionInstance.currentDataX[0].length];
		
		// Only correctness is checked, so a constant input is accepted.
		if (!successors.get(0).correctValue)
		{
			correctValue=false;
			this.resetReevaluate();
			return;
		}
		
		for(int i=0; i<SymbolicRegressionInstance.currentDataX[0].length;i++){
			
			// Example: 5 clamps to 2, −3.5 to −2, and 0.7 stays 0.7. With finite bounds an
			// infinite input is clamped to a bound, so only NaN can fail the check below.
			Double temp= Math.min(Math.max(successors.get(0).outputOnCurrentStates[i],rangeMin),rangeMax);
			
			if (temp.isNaN()||(temp.isInfinite()))
			{
				correctValue = false;
				this.resetReevaluate();
				return;
			}
			
			this.outputOnCurrentStates[i] = temp;
				
		}
	}

	@Override
	public void executeNodeOnDataCheckingVariables() {
		for(int i=0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length;i++){
			// No validity or NaN checks are made here; a NaN input is stored as NaN.
			this.outputOnDataCheckingVariables[i] = 
			Math.min(Math.max(
					successors.get(0).outputOnDataCheckingVariables[i],rangeMin),rangeMax);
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
		
		if (!successors.get(0).correctValue) 
		{
			correctValue=false;
			this.resetReevaluate();
			return;
		}
		
		for(int i=0; i<SymbolicRegressionInstance.currentNextStates.length;i++)
			for (int j=0;j<SymbolicRegressionInstance.numOfActions;j++)
			{
				// Clamps every (state, action) cell of the successor's next-state outputs.
				Double temp= Math.min(Math.max(successors.get(0).outputOnNextStates[i][j],rangeMin),rangeMax);
				
				if (temp.isNaN()||(temp.isInfinite()))
				{
					correctValue = false;
					this.resetReevaluate();
					return;
				}
				
				this.outputOnNextStates[i][j] = temp;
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
		
		if (!successors.get(0).correctValue)
		{
			correctValue=false;
			this.resetReevaluate();
			return;
		}
		
		for(int i=0; i<SymbolicRegressionInstance.currentNextStates.length;i++)
		 {	Double temp= Math.min(Math.max(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]],rangeMin),rangeMax);
			
			if (temp.isNaN()||(temp.isInfinite()))
			{
				correctValue = false;
				this.resetReevaluate();
				return;
			}
			
			this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;}
		
	}
	
	

	@Override
	public String toPrefixNotation() {
		
		// The bounds are appended using the double's string form, giving " clipping_-2.0_2.0" for
		// the default range.
		prefix = " clipping_"+rangeMin+"_"+rangeMax;
		for (int i=0; i<successors.size();i++){
			prefix +=" "+successors.get(i).getPrefix();
		}
		return prefix;
	}
	
	@Override
	public String toInfixNotation() {
		
		if (this.calculateHasConstantValue(true))
			infix = ""+this.constantValue;
		else
		infix = " clipping("+successors.get(0).getInfix()+", "+rangeMin+", "
		+rangeMax+") ";
		return infix;
	}
	
	@Override
	public String toInfixNotationMatlab() {
		
		if (this.hasConstantValue)
			infix = ""+this.constantValue;
		else
		infix = " min(max("+successors.get(0).getInfixMatlab()+", "+rangeMin+"), "
		+rangeMax+") ";
		return infix;
	}
	
	
	
	
	

	@Override
	public String toPrefixNotationPython() {
		return "TODO";
	}
}
