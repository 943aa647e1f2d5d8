/*
 * Sine node applies Math.sin to each output of its one FUNCTION-typed child across four evaluation
 * targets: current samples, data-checking variables, every next state and action, and only the
 * policy-chosen action of each next state. Each target reads the child's buffer of the same kind,
 * so children are evaluated first, and an invalid child makes this node invalid through
 * correctValue and resetReevaluate. The remaining methods render the node as prefix, infix, Matlab
 * or nested-list text.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeSine extends SNGPNode {

	public SNGPNodeSine() {
		super();
		nodeType = NodeType.FUNCTION;
		name = "Sine";
		arity = 1;

		initializeSuccTypes();
		successorType[0] = NodeType.FUNCTION;
	}

	public SNGPNodeSine copyConstructor(boolean withOutputArrays) {
		SNGPNodeSine node = new SNGPNodeSine();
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
			// sin never overflows; an infinite or NaN input gives NaN, which is stored without a
			// check.
			outputOnCurrentStates[i] = Math.sin(successors.get(0).outputOnCurrentStates[i]);
		}
	}

	public void executeNodeOnDataCheckingVariables() {
		// This target neither resizes nor checks validity, so its buffer must already match the
		// data-checking sample count.
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {
			outputOnDataCheckingVariables[i] = Math.sin(successors.get(0).outputOnDataCheckingVariables[i]);
		}
	}

	public void executeNodeOnNextStates() {
		// Only the number of next states is compared, so a change in numOfActions alone keeps the
		// old rows.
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
				outputOnNextStates[i][j] = Math.sin(successors.get(0).outputOnNextStates[i][j]);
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
			// policy[i] picks one action column per state; the other columns stay as before.
			outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = Math
					.sin(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
		}
	}

	public String toPrefixNotation() {
		prefix = " sin";
		for (int i = 0; i < successors.size(); i++) {
			prefix += " " + successors.get(i).getPrefix();
		}

		return prefix;
	}

	public String toInfixNotation() {
		// A constant subtree prints as its value; otherwise the call uses the sngp_sin name.
		if (calculateHasConstantValue(true))
			infix = constantValue + "";
		else
			infix = " sngp_sin(" + successors.get(0).getInfix() + ") ";

		return infix;
	}

	@Override
	public String toInfixNotationMatlab() {
		// Uses the stored flag, not a fresh calculateHasConstantValue call.
		if (this.hasConstantValue) {
			infix = constantValue + "";
		} else {
			infix = " sin(" + successors.get(0).getInfixMatlab() + ") ";
		}

		return infix;
	}

	@Override
	public String toPrefixNotationPython() {
		if (this.hasConstantValue) {
			prefixPython = " " + constantValue;
		} else {
			prefixPython = " [\"Sin\"," + successors.get(0).toPrefixNotationPython() + "]";
		}

		return prefixPython;
	}

}
