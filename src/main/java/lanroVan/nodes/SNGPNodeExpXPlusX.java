/*
 * Implements a node that computes exp(x) + x of its single successor's outputs, on current states,
 * every next-state action, the policy-chosen action, and the data-checking variables. An invalid
 * successor invalidates the node and triggers resetReevaluate up front. A non-finite sample is
 * stored as 0 and marks the node invalid, while the loop carries on over the remaining samples.
 * The string methods write the operation in prefix, custom infix and Matlab forms.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeExpXPlusX extends SNGPNode {

	public SNGPNodeExpXPlusX() {
		super();
		this.nodeType = NodeType.FUNCTION;
		this.name = "ExpXPlusX";
		this.arity = 1;

		initializeSuccTypes();

		this.successorType[0] = NodeType.FUNCTION;
	}

	// ----------------------------------------------------------------------
	// CPYING METHODS
	// ----------------------------------------------------------------------

	@Override
	public SNGPNodeExpXPlusX copyConstructor(boolean withOutputArrays) {
		// Creates a fresh node of this type, copies field values, and copies output arrays only as
		// withOutputArrays directs.
		SNGPNodeExpXPlusX node = new SNGPNodeExpXPlusX();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);

		return node;
	}

	// ----------------------------------------------------------------------
	// CALCULATION METHODS
	// ----------------------------------------------------------------------

	@Override
	public void executeNodeOnCurrentStates() {

		// The buffer is rebuilt only when the sample count differs from the current data.
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length)
			this.outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];

		// The successor must be valid before any sample is computed.
		if (!this.successors.get(0).correctValue) {
			this.correctValue = false;
			this.resetReevaluate();
			return;
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
			// For example, x = 1.0 gives e + 1 ≈ 3.718 and x = 0.0 gives 1.0. For x = -1000.0, exp
			// underflows to 0 and the result is -1000.0, which is still valid. For x = 1000.0, exp
			// overflows to Infinity, so the sample is stored as 0 and the node becomes invalid.
			Double temp = Math.exp(successors.get(0).outputOnCurrentStates[i]) + successors.get(0).outputOnCurrentStates[i];
			if (!temp.isNaN() && !temp.isInfinite())
				this.outputOnCurrentStates[i] = temp;
			else {
				this.outputOnCurrentStates[i] = 0;
				this.correctValue = false;
			}

		}

	}

	@Override
	public void executeNodeOnDataCheckingVariables() {

		// Computed without finiteness checks, so overflow leaves Infinity in the checking output.
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++)
			this.outputOnDataCheckingVariables[i] = Math.exp(this.successors.get(0).outputOnDataCheckingVariables[i])
					+ this.successors.get(0).outputOnDataCheckingVariables[i];

	}

	@Override
	public void executeNodeOnNextStates() {

		// Only the number of next states is compared before the state-by-action grid is rebuilt.
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			this.outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < outputOnNextStates.length; i++)
				this.outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
		}

		if (!this.successors.get(0).correctValue) {
			this.correctValue = false;
			this.resetReevaluate();
			return;
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
			for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {
				// Applied to every state-action cell with the same zero-and-invalidate handling,
				// without stopping early.
				Double temp = Math.exp(this.successors.get(0).outputOnNextStates[i][j]) + this.successors.get(0).outputOnNextStates[i][j];
				if (!temp.isNaN() && !temp.isInfinite())
					this.outputOnNextStates[i][j] = temp;
				else {
					this.outputOnNextStates[i][j] = 0;
					this.correctValue = false;
				}
			}
		}
	}

	@Override
	public void executeNodeOnNextStateByPolicy() {

		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			this.outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < outputOnNextStates.length; i++)
				this.outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
		}

		if (!this.successors.get(0).correctValue) {
			this.correctValue = false;
			this.resetReevaluate();
			return;
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
			// Only the action column chosen by policy[i] is written for each next state; the row's
			// other cells are left unchanged.
			Double temp = Math.exp(this.successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]])
					+ this.successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]];
			if (!temp.isNaN() && !temp.isInfinite())
				this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
			else {
				this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = 0;
				this.correctValue = false;
			}
		}

	}

	// ---------------------------------------------------------------------------
	// STRING REPRESENTATION
	// ---------------------------------------------------------------------------

	@Override
	public String toPrefixNotation() {
		prefix = " expxplusx";
		for (int i = 0; i < successors.size(); i++)
			prefix = prefix + " " + successors.get(i).getPrefix();
		return prefix;
	}

	@Override
	public String toInfixNotation() {

		// A constant subtree prints its literal value instead of the sngp_expxplusx call.
		if (this.calculateHasConstantValue(true))
			infix = "" + constantValue;
		else
			infix = " sngp_expxplusx(" + successors.get(0).getInfix() + ") ";

		return infix;
	}

	@Override
	public String toInfixNotationMatlab() {

		// The Matlab expression writes the successor's text twice, once inside exp and once as the
		// added term.
		if (hasConstantValue)
			infix = "" + constantValue;
		else
			infix = "(exp(" + successors.get(0).getInfixMatlab() + ") + " + successors.get(0).getInfixMatlab() + ")";

		return infix;
	}

	@Override
	public String toPrefixNotationPython() {
		return "TODO";
	}
}
