/*
 * Leaf node that outputs one input variable, chosen by variableId, taken straight from the shared
 * static data in SymbolicRegressionInstance. currentDataX and dataCheckingVariables are indexed by
 * variable and then by point, while currentNextStates is indexed by state, action and variable.
 * The node never reports itself constant. Its text forms write the variable as x followed by the
 * zero-based id in prefix and infix, and one-based in the MATLAB and Python forms.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeVariable extends SNGPNode {

	int variableId;

	public SNGPNodeVariable(int variableId) {
		super();
		this.variableId = variableId;
		nodeType = NodeType.VARIABLE;
		calculateHasConstantValue(false);
		name ="Variable";
	}
	
	@Override
	public SNGPNodeVariable copyConstructor(boolean withOutputArrays) {

		SNGPNodeVariable node = new SNGPNodeVariable(variableId);
		node.copyValues(this);
		node.variableId = variableId;
		node.copyOutputArrays(this, withOutputArrays);
		
		return node;
	}

	@Override
	public boolean checkWhetherIsConstant(){
		// A variable's value changes from point to point, so this always answers false.
		return false;
	}
	
	@Override
	public void executeNodeOnCurrentStates(){
		// The buffer is sized from row 0 but filled from row variableId, so every row of
		// currentDataX must have the same length.
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length)
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		for (int i=0; i<SymbolicRegressionInstance.currentDataX[variableId].length; i++)
			outputOnCurrentStates[i] = SymbolicRegressionInstance.currentDataX[variableId][i];
	}
	
	@Override
	public void executeNodeOnDataCheckingVariables(){
		for (int i=0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length; i++)
			outputOnDataCheckingVariables[i] = SymbolicRegressionInstance.dataCheckingVariables[variableId][i];
	}
	
	@Override
	public void executeNodeOnNextStates() {
		// Only the outer length is compared; a fresh buffer gets numOfActions columns per next
		// state.
		if (outputOnNextStates.length	!= SymbolicRegressionInstance.currentNextStates.length)
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][SymbolicRegressionInstance.numOfActions];
		
		// Entry [i][j] is this variable's component of the state reached from state i by action j.
		for (int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
			for (int j=0; j<SymbolicRegressionInstance.numOfActions; j++)
				outputOnNextStates[i][j] = SymbolicRegressionInstance.currentNextStates[i][j][variableId];
	}
		
	@Override
	public void executeNodeOnNextStateByPolicy() {
		if (outputOnNextStates.length	!= SymbolicRegressionInstance.currentNextStates.length)
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][SymbolicRegressionInstance.numOfActions];

		// Only the policy's action column is filled for each state; other columns keep earlier
		// values.
		for (int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
			outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = 
						SymbolicRegressionInstance.currentNextStates[i][SymbolicRegressionInstance.policy[i]][variableId];
	}

	public int getVariableId(){
		return variableId;
	}
	
	@Override
	public String toPrefixNotation() {
		prefix = " x" + variableId;
		return prefix;
	}

	@Override
	public String toInfixNotation() {
		infix = "x" + variableId;
		return infix;
	}

	@Override
	public String toInfixNotationMatlab() {
		// MATLAB indexing is one-based, so variableId 0 prints as x1.
		infix = "x" + (variableId+1);
		return infix;
	}


	@Override
	public String toPrefixNotationPython() {
		// The id is shifted to one-based here as well: variableId 0 gives " \"Var(1)\"".
		prefixPython =  " \"Var("+ (variableId +1) +")\"";
		return prefixPython;
	}

}
