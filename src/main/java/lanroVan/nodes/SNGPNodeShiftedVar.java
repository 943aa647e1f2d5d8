/*
 * ShiftedVar node outputs the input variable variableId shifted by its one CONSTANT-typed child:
 * variable value plus child output, per sample or per next state and action. Each evaluation reads
 * the variable directly from the SymbolicRegressionInstance data and the child's matching output
 * buffer, so the child runs first. A non-finite sum stores 0 and clears correctValue, but the loop
 * keeps going over the remaining entries. The node never reports itself as constant, and its text
 * forms print the shift as an addition.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeShiftedVar extends SNGPNode {
	/**
	 * Index of the shifted variable: the first index of currentDataX and dataCheckingVariables,
	 * but the last index of currentNextStates.
	 */
	int variableId;

	public SNGPNodeShiftedVar(int variableId) {
		super();
		this.variableId = variableId;
		this.nodeType = NodeType.SHIFTED_VARIABLE;
		calculateHasConstantValue(false);
		name = "ShiftedVar x" + variableId;
		updateDepth = false;

		arity = 1;
		initializeSuccTypes();
		successorType[0] = NodeType.CONSTANT;
	}

	public SNGPNodeShiftedVar copyConstructor(boolean withOutputArrays) {
		SNGPNodeShiftedVar node = new SNGPNodeShiftedVar(variableId);
		node.copyValues(this);
		node.variableId = this.variableId;

		node.copyOutputArrays(this, withOutputArrays);

		return node;
	}

	@Override
	public boolean checkWhetherIsConstant() {
		return false;
	}

	public void executeNodeOnCurrentStates() {

		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) {
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}

		if (!successors.get(0).correctValue) {
			correctValue = false;
			resetReevaluate();
			return;
		}

		// The loop runs over this variable's own row while the buffer was sized from row 0, so all
		// rows are expected to be the same length.
		for (int i = 0; i < SymbolicRegressionInstance.currentDataX[variableId].length; i++) {
			Double temp = SymbolicRegressionInstance.currentDataX[variableId][i]
					+ successors.get(0).outputOnCurrentStates[i];

			// Example: a value of 1e308 shifted by 1e308 overflows to Infinity, so this entry
			// becomes 0 and the node is flagged invalid.
			if (!temp.isNaN() && !temp.isInfinite()) {
				outputOnCurrentStates[i] = temp;
			} else {
				outputOnCurrentStates[i] = 0;
				correctValue = false;
			}
		}
	}

	public void executeNodeOnDataCheckingVariables() {
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {
			// currently it ignores whether the results are NaN. Otherwise one would need if-s before returning the value of variable
			outputOnDataCheckingVariables[i] = SymbolicRegressionInstance.dataCheckingVariables[variableId][i]
					+ successors.get(0).outputOnDataCheckingVariables[i];
		}
	}

	public void executeNodeOnNextStates() {
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][SymbolicRegressionInstance.numOfActions];
		}

		if (!successors.get(0).correctValue) {
			correctValue = false;
			resetReevaluate();
			return;
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
			for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {

				// currentNextStates is indexed as [state][action][variable].
				Double temp = SymbolicRegressionInstance.currentNextStates[i][j][variableId]
						+ successors.get(0).outputOnNextStates[i][j];

				if (!temp.isNaN() && !temp.isInfinite()) {
					outputOnNextStates[i][j] = temp;
				} else {
					outputOnNextStates[i][j] = 0;
					correctValue = false;
				}
			}
		}
	}

	public void executeNodeOnNextStateByPolicy() {
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][SymbolicRegressionInstance.numOfActions];
		}

		if (!successors.get(0).correctValue) {
			correctValue = false;
			resetReevaluate();
			return;
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {

			// Both the variable value and the child output are taken at the action that policy[i]
			// chooses for state i.
			Double temp = SymbolicRegressionInstance.currentNextStates[i][SymbolicRegressionInstance.policy[i]][variableId]
					+ successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]];

			if (!temp.isNaN() && !temp.isInfinite()) {
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
			} else {
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = 0;
				correctValue = false;
			}
		}
	}

	public int getVariableId() {
		return variableId;
	}

	public String toPrefixNotation() {
		prefix = " + x" + variableId + " " + successors.get(0).getPrefix();

		return prefix;
	}

	public String toInfixNotation() {
		infix = "((x" + variableId + "+" + successors.get(0).getInfix() + "))";
		return infix;
	}

	public String toInfixNotationMatlab() {
		// Matlab names are one-based, so variableId 0 prints as x1, whereas the plain infix keeps
		// x0.
		infix = "((x" + (variableId + 1) + "+" + successors.get(0).getInfixMatlab() + "))";
		return infix;
	}

	public String toPrefixNotationPython() {
		if (this.hasConstantValue) {
			prefixPython = " " + constantValue;
		} else {
			// Produces a list such as ["Add2", x3, 0.5] for variableId 2 and a child of 0.5.
			prefixPython = " [\"Add2\", x" + (variableId + 1) + "," + successors.get(0).toPrefixNotationPython() + "]";
		}
		return prefixPython;
	}

}
