/*
 * Applies Math.cos to the single input's values in each of the four evaluation buffers. It marks
 * itself invalid only when the input is incorrect. No finiteness check follows the cosine, since
 * finite inputs give results in [−1, 1]; a NaN or infinite input yields NaN, which is stored. The
 * string methods print the call as prefix, infix, Matlab or a nested Python-style list.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeCosine extends SNGPNode {

	public SNGPNodeCosine() {
		nodeType = NodeType.FUNCTION;
		name = "Cosine";
		arity = 1;
		initializeSuccTypes();
		successorType[0] = NodeType.FUNCTION;
		
	}

	@Override
	public SNGPNodeCosine copyConstructor(boolean withOutputArrays) {
		SNGPNodeCosine node = new SNGPNodeCosine();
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
			// Examples: cos(0) = 1, cos(π) ≈ −1.
			this.outputOnCurrentStates[i] = Math.cos(this.successors.get(0).outputOnCurrentStates[i]);
		}
	}

	@Override
	public void executeNodeOnDataCheckingVariables() {
		for(int i=0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length;i++){
			// Same mapping for the data-checking samples, with no validity check and no resizing.
			this.outputOnDataCheckingVariables[i] = Math.cos(this.successors.get(0).outputOnDataCheckingVariables[i]);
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
				// Maps every (state, action) cell of the input's next-state outputs.
				this.outputOnNextStates[i][j] = Math.cos(this.successors.get(0).outputOnNextStates[i][j]);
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
		 {	this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = Math.cos(this.successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
			}
	}

	@Override
	public String toPrefixNotation() {

		prefix = " cos";
		for (int i = 0; i < successors.size(); i++) {
			prefix = prefix + " " + successors.get(i).getPrefix();
		}
		return prefix;
	}
	
	@Override
	public String toInfixNotation() {
		
		// A constant subtree is printed as its folded value instead of the call.
		if (this.calculateHasConstantValue(true))
			infix = ""+this.constantValue;
		else {
			infix = " sngp_cos(" + successors.get(0).getInfix() + ") ";
		}
		return infix;
	}
	
	@Override
	public String toInfixNotationMatlab() {
		
		if (this.hasConstantValue)
			infix = ""+this.constantValue;
		else {
			infix = " cos(" + successors.get(0).getInfixMatlab() + ") ";
		}
		return infix;
	}

	@Override
	public String toPrefixNotationPython() {

		// Uses the stored hasConstantValue flag. Otherwise it recurses into the child's Python
		// form, producing a nested list such as ["Cos", child].
		if (this.hasConstantValue)
			prefixPython = " "+this.constantValue;
		else {
			prefixPython = " [\"Cos\"," + successors.get(0).toPrefixNotationPython() + "]";
		}
		return prefixPython;
	}

}
