/*
 * Clamps the first input into a range given by the second input (lower bound) and the third input
 * (upper bound): max with the lower bound, then min with the upper bound. The clamp runs per
 * sample for current states and data-checking variables, per state and action for next states, or
 * per state at the policy's action. The node is marked invalid when any input is invalid or when a
 * result is NaN or infinite. The string methods render the same clamp as prefix, infix or Matlab
 * text.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeClipping extends SNGPNode {

	public SNGPNodeClipping() {
		name = "Clipping";
		nodeType = NodeType.FUNCTION;
		arity = 3;
		initializeSuccTypes();
		// Slot 0 is the clipped expression; slots 1 and 2 are typed as constants and act as the
		// lower and upper bounds.
		successorType[0] = NodeType.FUNCTION;
		successorType[1] = NodeType.CONSTANT;
		successorType[2] = NodeType.CONSTANT;
	}

	@Override
	public SNGPNodeClipping copyConstructor(boolean withOutputArrays) {
		SNGPNodeClipping node = new SNGPNodeClipping();
		node.copyValues(this);
		node.copyOutputArrays(this,withOutputArrays);
		return node;
	}

	@Override
	public void executeNodeOnCurrentStates() {
				
		if (outputOnCurrentStates.length!=SymbolicRegressionInstance.currentDataX[0].length)
			outputOnCurrentStates=new double[SymbolicRegressionInstance.currentDataX[0].length];
		
		// Unlike the product node, constant successors are accepted here because the bounds are
		// expected to be constants; only incorrect ones invalidate.
		if ((!successors.get(0).correctValue)||(!successors.get(1).correctValue)||(!successors.get(2).correctValue))
		{
			correctValue=false;
			this.resetReevaluate();
			return;
		}
		
		for(int i=0; i<SymbolicRegressionInstance.currentDataX[0].length;i++){
			
			// Example: x = 3, lower = −1, upper = 2 gives max(3, −1) = 3, then min(3, 2) = 2. If
			// lower exceeds upper, upper always wins: x = 0, lower = 5, upper = 2 gives 2. A NaN
			// input makes Math.max return NaN, which the next check catches.
			Double temp= Math.min(Math.max(successors.get(0).outputOnCurrentStates[i],successors.get(1).outputOnCurrentStates[i]),successors.get(2).outputOnCurrentStates[i]);
			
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
		// No validity or finiteness checks here; NaN from any input passes straight into the
		// buffer.
		for(int i=0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length;i++){
			this.outputOnDataCheckingVariables[i] = 
			Math.min(Math.max(
					successors.get(0).outputOnDataCheckingVariables[i],
					successors.get(1).outputOnDataCheckingVariables[i]),
					successors.get(2).outputOnDataCheckingVariables[i]);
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
		
		if ((!successors.get(0).correctValue)||(!successors.get(1).correctValue)||(!successors.get(2).correctValue))
		{
			correctValue=false;
			this.resetReevaluate();
			return;
		}
		
		for(int i=0; i<SymbolicRegressionInstance.currentNextStates.length;i++)
			for (int j=0;j<SymbolicRegressionInstance.numOfActions;j++)
			{
				// Applies the same clamp to every cell, with each bound taken from the matching
				// cell of its own successor.
				Double temp= Math.min(Math.max(successors.get(0).outputOnNextStates[i][j],successors.get(1).outputOnNextStates[i][j]),successors.get(2).outputOnNextStates[i][j]);
				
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
		
		if ((!successors.get(0).correctValue)||(!successors.get(1).correctValue)||(!successors.get(2).correctValue))
		{
			correctValue=false;
			this.resetReevaluate();
			return;
		}
		
		// Only the column chosen by policy[i] is computed and written, in all three successors'
		// arrays and in this one.
		for(int i=0; i<SymbolicRegressionInstance.currentNextStates.length;i++)
		 {	Double temp= Math.min(Math.max(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]],successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]),successors.get(2).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
			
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
		
		prefix = " clipping";
		for (int i=0; i<successors.size();i++){
			prefix +=" "+successors.get(i).getPrefix();
		}
		return prefix;
	}
	
	@Override
	public String toInfixNotation() {
		
		// A constant subtree prints as its folded value; otherwise all three child expressions
		// appear in argument order.
		if (this.calculateHasConstantValue(true))
			infix = ""+this.constantValue;
		else
		infix = " clipping("+successors.get(0).getInfix()+", "+successors.get(1).getInfix()+", "
		+successors.get(2).getInfix()+") ";
		return infix;
	}
	
	@Override
	public String toInfixNotationMatlab() {
		
		if (this.hasConstantValue)
			infix = ""+this.constantValue;
		else
		infix = " min(max("+successors.get(0).getInfixMatlab()+", "+successors.get(1).getInfixMatlab()+"), "
		+successors.get(2).getInfixMatlab()+") ";
		return infix;
	}

	@Override
	public String toPrefixNotationPython() {
		return "TODO";
	}

}
