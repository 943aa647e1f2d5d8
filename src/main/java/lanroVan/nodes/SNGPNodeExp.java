/*
 * Implements the exponential node over a single successor. Each execute method applies Math.exp to
 * the successor's outputs for current states, every next-state action, the policy-chosen action,
 * or the data-checking variables, storing results in this node's arrays. An invalid successor
 * makes the node invalid and triggers resetReevaluate before any work is done. Unlike division, an
 * overflowing sample does not stop the pass: it is stored as 0, correctValue becomes false, and
 * the loop continues. The string methods render exp in prefix, custom infix, Matlab and Python
 * forms.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeExp extends SNGPNode {

	public SNGPNodeExp() {
		super();
		this.nodeType = NodeType.FUNCTION;
		this.name = "Exp";
		this.arity = 1;

		initializeSuccTypes();

		this.successorType[0] = NodeType.FUNCTION;
	}

	// ----------------------------------------------------------------------
	// CPYING METHODS
	// ----------------------------------------------------------------------

	@Override
	public SNGPNodeExp copyConstructor(boolean withOutputArrays) {
		// Creates a fresh Exp node, copies this node's fields into it, and copies output arrays as
		// the withOutputArrays flag directs.
		SNGPNodeExp node = new SNGPNodeExp();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);

		return node;
	}

	// ----------------------------------------------------------------------
	// CALCULATION METHODS
	// ----------------------------------------------------------------------

	@Override
	public void executeNodeOnCurrentStates() {

		// Reallocates only when the number of samples changed.
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length)
			this.outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];

		// An invalid operand invalidates this node without evaluating any sample.
		if (!this.successors.get(0).correctValue) {
			this.correctValue = false;
			this.resetReevaluate();
			return;
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
			// For example, exp(1.0) ≈ 2.718 is stored, while exp(1000.0) overflows to Infinity.
			// That sample is then written as 0 and correctValue turns false, but resetReevaluate
			// is not called and the later samples are still computed.
			Double temp = Math.exp(successors.get(0).outputOnCurrentStates[i]);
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

		// Plain exp with no finiteness check, so large inputs leave Infinity in the array.
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++)
			this.outputOnDataCheckingVariables[i] = Math.exp(this.successors.get(0).outputOnDataCheckingVariables[i]);

	}

	@Override
	public void executeNodeOnNextStates() {

		// The grid is sized next states by actions and is rebuilt only when the number of next
		// states changed.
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
				// Each state-action cell gets the same overflow handling: the cell is zeroed and
				// the node invalidated, while the remaining cells are still filled.
				Double temp = Math.exp(this.successors.get(0).outputOnNextStates[i][j]);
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
			// For each next state only the column of the action picked by policy[i] is updated.
			Double temp = Math.exp(this.successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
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
		prefix = " exp";
		for (int i = 0; i < successors.size(); i++)
			prefix = prefix + " " + successors.get(i).getPrefix();
		return prefix;
	}

	@Override
	public String toInfixNotation() {

		// A constant subtree is printed as its literal value instead of a sngp_exp call.
		if (this.calculateHasConstantValue(true))
			infix = "" + constantValue;
		else
			infix = " sngp_exp(" + successors.get(0).getInfix() + ") ";

		return infix;
	}

	@Override
	public String toInfixNotationMatlab() {

		// Relies on the cached hasConstantValue flag rather than recomputing it.
		if (hasConstantValue)
			infix = "" + constantValue;
		else
			infix = " exp(" + successors.get(0).getInfixMatlab() + ") ";

		return infix;
	}

	@Override
	public String toPrefixNotationPython() {
		if (hasConstantValue)
			prefixPython = " " + constantValue;
		else
			prefixPython = " [\"Exp\"," + successors.get(0).toPrefixNotationPython() + "]";
		
		return prefixPython;
	}

}
