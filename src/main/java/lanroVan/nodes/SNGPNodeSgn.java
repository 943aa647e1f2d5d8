/*
 * Sgn node maps each output of its one FUNCTION-typed child through Math.signum, for current
 * samples, data-checking variables, next states over all actions, and next states under the
 * policy. Each execute method reads the child's buffer of the same kind, so the child must be
 * evaluated first. An invalid child clears correctValue here and triggers resetReevaluate instead
 * of a computation. The output buffers persist between runs and are resized from the shared
 * SymbolicRegressionInstance data, and the remaining methods render the node as text.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeSgn extends SNGPNode {

	public SNGPNodeSgn() {
		super();
		nodeType = NodeType.FUNCTION;
		name = "Sgn";
		arity = 1;

		initializeSuccTypes();
		successorType[0] = NodeType.FUNCTION;
	}

	public SNGPNodeSgn copyConstructor(boolean withOutputArrays) {
		SNGPNodeSgn node = new SNGPNodeSgn();
		node.copyValues(this);

		node.copyOutputArrays(this, withOutputArrays);

		return node;
	}

	public void executeNodeOnCurrentStates() {

		// Reallocation happens only when the sample count, the length of row 0 of currentDataX,
		// changes; otherwise the old buffer is reused.
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) {
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}

		// An invalid child makes this node invalid as well, and no output is computed.
		if (!successors.get(0).correctValue) {
			correctValue = false;
			resetReevaluate();
			return;
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
			// signum gives -1.0, 0.0 or 1.0, e.g. -3.2 becomes -1.0; a NaN input stays NaN and is
			// stored without a check.
			outputOnCurrentStates[i] = Math.signum(successors.get(0).outputOnCurrentStates[i]);
		}
	}

	public void executeNodeOnDataCheckingVariables() {
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {
			outputOnDataCheckingVariables[i] = Math.signum(successors.get(0).outputOnDataCheckingVariables[i]);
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
				outputOnNextStates[i][j] = Math.signum(successors.get(0).outputOnNextStates[i][j]);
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

		// Only the column policy[i] is written for state i; the other action entries keep their
		// earlier values.
		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
			outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = Math
					.signum(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
		}
	}

	public String toPrefixNotation() {
		prefix = " sgn";
		for (int i = 0; i < successors.size(); i++) {
			prefix += " " + successors.get(i).getPrefix();
		}

		return prefix;
	}

	public String toInfixNotation() {
		if (calculateHasConstantValue(true))
			infix = constantValue + "";
		else
			infix = " sngp_sgn(" + successors.get(0).getInfix() + ") ";

		return infix;
	}

	public String toInfixNotationMatlab() {
		// Reads the stored hasConstantValue flag rather than recomputing it as toInfixNotation
		// does.
		if (this.hasConstantValue) {
			infix = constantValue + "";
		} else {
			infix = " sign(" + successors.get(0).getInfixMatlab() + ") ";
		}

		return infix;
	}

	public String toPrefixNotationPython() {
		if (this.hasConstantValue) {
			prefixPython = " " + constantValue;
		} else {
			prefixPython = " [\"Sign\"," + successors.get(0).toPrefixNotationPython() + "]";
		}

		return prefixPython;
	}
}
