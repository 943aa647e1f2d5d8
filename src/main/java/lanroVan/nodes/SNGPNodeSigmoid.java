/*
 * Sigmoid node applies the logistic function 1/(1+e^-v) to each output of its one FUNCTION-typed
 * child, so results lie between 0 and 1, and 0 maps to 0.5. Like the other unary nodes, it reads
 * the child's buffer of the same kind, passes on an invalid child by clearing correctValue and
 * calling resetReevaluate, and reuses its own output buffers across runs. Unlike them, it stops at
 * the first non-finite result, and its Matlab form writes the formula out with element-wise
 * operators.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeSigmoid extends SNGPNode {

	public SNGPNodeSigmoid() {
		super();
		nodeType = NodeType.FUNCTION;
		name = "Sigmoid";
		arity = 1;

		initializeSuccTypes();
		successorType[0] = NodeType.FUNCTION;
	}

	public SNGPNodeSigmoid copyConstructor(boolean withOutputArrays) {
		SNGPNodeSigmoid node = new SNGPNodeSigmoid();
		node.copyValues(this);

		node.copyOutputArrays(this, withOutputArrays);

		return node;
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

		for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
			Double temp;

			// Large inputs do not produce bad values: v = -1000 makes exp return Infinity and the
			// result 0.0, while v = 1000 gives 1.0; only a NaN input yields NaN.
			temp = 1.0 / (1 + Math.exp(-successors.get(0).outputOnCurrentStates[i]));

			// The method returns at the first bad sample, so later entries keep the values from
			// the previous run.
			if (temp.isNaN() || temp.isInfinite()) {
				correctValue = false;
				resetReevaluate();
				return;
			} else {
				outputOnCurrentStates[i] = temp;
			}

		}
	}

	public void executeNodeOnDataCheckingVariables() {
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {
			// currently it ignores whether the results are NaN. Otherwise one would need if-s before passing the values of arguments

			outputOnDataCheckingVariables[i] = 1.0 / (1 + Math.exp(-successors.get(0).outputOnDataCheckingVariables[i]));

		}
	}

	public void executeNodeOnNextStates() {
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
				Double temp;

				temp = 1.0 / (1 + Math.exp(-successors.get(0).outputOnNextStates[i][j]));

				if (temp.isNaN() || temp.isInfinite()) {
					correctValue = false;
					resetReevaluate();
					return;
				} else {
					outputOnNextStates[i][j] = temp;
				}
			}

		}
	}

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

		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
			Double temp;

			// For each state, only the action chosen by the policy is computed and written.
			temp = 1.0 / (1 + Math.exp(-successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]));

			if (temp.isNaN() || temp.isInfinite()) {
				correctValue = false;
				resetReevaluate();
				return;
			} else {
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
			}

		}
	}

	public String toPrefixNotation() {
		prefix = " sigmoid";
		for (int i = 0; i < successors.size(); i++) {
			prefix += " " + successors.get(i).getPrefix();
		}

		return prefix;
	}

	public String toInfixNotation() {
		// calculateHasConstantValue(true) decides here whether the whole subtree folds into
		// constantValue.
		if (calculateHasConstantValue(true))
			infix = constantValue + "";
		else
			infix = " sngp_sigmoid(" + successors.get(0).getInfix() + ") ";

		return infix;
	}

	public String toInfixNotationMatlab() {
		if (this.hasConstantValue) {
			infix = constantValue + "";
		} else {
			// The ./ operator keeps the division element-wise, so a vector argument yields a
			// vector.
			infix = " (1 ./ (1 + exp(-" + successors.get(0).getInfixMatlab() + ")))";
		}

		return infix;
	}

	public String toPrefixNotationPython() {
		// Uses the flag as last stored, not a fresh constant check.
		if (this.hasConstantValue) {
			prefixPython = " " + constantValue;
		} else {
			prefixPython = " [\"Sigmoid\"," + successors.get(0).toPrefixNotationPython() + "]";
		}

		return prefixPython;
	}
}
