/*
 * Maps each input value x to x + ln(x² + 1), using the values its single successor has already
 * computed, so the successor must be executed first. Each execute method sizes its output buffer
 * to the shared data in SymbolicRegressionInstance and stops early if the successor is marked
 * incorrect. A NaN or infinite point is stored as 0 and clears correctValue. The other methods
 * write the same formula as text.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeLnx2 extends SNGPNode {
	public SNGPNodeLnx2() {
		super();
		nodeType = NodeType.FUNCTION;
		name = "Lnx2";
		arity = 1;
		// The successor type array must exist before slot 0 is set, and the single child must be a
		// function node.
		initializeSuccTypes();
		successorType[0] = NodeType.FUNCTION;
	}

	@Override
	public SNGPNodeLnx2 copyConstructor(boolean copyOutputArrays) {
		SNGPNodeLnx2 node = new SNGPNodeLnx2();
		node.copyValues(this);
		node.copyOutputArrays(this, copyOutputArrays);
		return node;
	}

	@Override
	public void executeNodeOnCurrentStates() {
		// Reallocates only when the number of data points changed, so repeated calls on the same
		// data reuse the buffer.
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) {
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		// An invalid child makes this node invalid too, and resetReevaluate runs before the method
		// returns without computing anything.
		if (!successors.get(0).correctValue) {
			correctValue = false;
			resetReevaluate();
			return;
		}
		for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
			// For example, a child value of 1 gives 1 + ln 2 ≈ 1.693, 0 gives 0, and -1 gives
			// about -0.307.
			Double temp = successors.get(0).outputOnCurrentStates[i]
					+ Math.log(successors.get(0).outputOnCurrentStates[i]
							* successors.get(0).outputOnCurrentStates[i] + 1);
			// Storing 0 keeps later nodes reading finite numbers, while correctValue marks the
			// whole output as unusable.
			if (temp.isNaN() || temp.isInfinite()) {
				outputOnCurrentStates[i] = 0;
				correctValue = false;
			} else {
				outputOnCurrentStates[i] = temp;
			}
		}
	}

	@Override
	public void executeNodeOnDataCheckingVariables() {
		// Applies the same formula to the data-checking rows, writing directly into the existing
		// buffer.
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {
			outputOnDataCheckingVariables[i] = successors.get(0).outputOnDataCheckingVariables[i]
					+ Math.log(successors.get(0).outputOnDataCheckingVariables[i]
							* successors.get(0).outputOnDataCheckingVariables[i] + 1);
		}
	}

	@Override
	public void executeNodeOnNextStates() {
		// Rebuilds the grid whenever the state count changes, with one row per next state and one
		// column per action.
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < outputOnNextStates.length; i++) {
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		if (!successors.get(0).correctValue) {
			correctValue = false;
			resetReevaluate();
			return;
		}
		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
			for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {
				Double temp = successors.get(0).outputOnNextStates[i][j]
						+ Math.log(successors.get(0).outputOnNextStates[i][j]
								* successors.get(0).outputOnNextStates[i][j] + 1);
				if (temp.isNaN() || temp.isInfinite()) {
					outputOnNextStates[i][j] = 0;
					correctValue = false;
				} else {
					outputOnNextStates[i][j] = temp;
				}
			}
		}
	}

	@Override
	public void executeNodeOnNextStateByPolicy() {
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < outputOnNextStates.length; i++) {
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		if (!successors.get(0).correctValue) {
			correctValue = false;
			resetReevaluate();
			return;
		}
		// Computes only the column chosen by policy[i] for each state, and the other columns keep
		// their earlier values.
		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
			Double temp = successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]
					+ Math.log(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]
							* successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] + 1);
			if (temp.isNaN() || temp.isInfinite()) {
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = 0;
				correctValue = false;
			} else {
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
			}
		}
	}

	@Override
	public String toPrefixNotation() {
		prefix = " lnx2";
		for (int i = 0; i < successors.size(); i++) {
			prefix += " " + successors.get(i).getPrefix();
		}
		return prefix;
	}

	@Override
	public String toInfixNotation() {
		// A subtree that folds to a constant is printed as its number.
		if (calculateHasConstantValue(true)) {
			infix = "" + constantValue;
		} else {
			infix = " sngp_lnx2(" + successors.get(0).getInfix() + ") ";
		}
		return infix;
	}

	@Override
	public String toInfixNotationMatlab() {
		if (hasConstantValue) {
			infix = "" + constantValue;
		} else {
			infix = "(log( power(" + successors.get(0).getInfixMatlab() + ",2) + 1) + " + successors.get(0).getInfixMatlab() + ")";
		}
		return infix;
	}

	@Override
	public String toPrefixNotationPython() {
		if (hasConstantValue) {
			prefixPython = " " + constantValue;
		} else {
			String x = successors.get(0).toPrefixNotationPython();
			// The child text x appears twice, once as the addend and once inside Pow(2), giving x
			// + log(x^2 + 1).
			prefixPython = " [\"Add2\"," + x + ", [\"Log\", [\"Add2\", [\"Pow(2)\"," + x + "], 1.0]]]";
		}
		return prefixPython;
	}
}
