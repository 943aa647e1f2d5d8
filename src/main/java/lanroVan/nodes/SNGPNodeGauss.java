/*
 * Implements the Gaussian node exp(-x²) over a single successor. Each execute method reads the
 * successor's computed outputs for current states, every next-state action, the policy-chosen
 * action, or the data-checking variables and writes the results into this node's arrays. An
 * invalid successor, or any non-finite result, makes the node invalid, calls resetReevaluate and
 * ends the pass at once. The string methods render the function in prefix, custom infix, Matlab
 * and Python forms.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeGauss extends SNGPNode {

	public SNGPNodeGauss() {
		super();
		this.nodeType = NodeType.FUNCTION;
		this.name = "Gauss";
		this.arity = 1;

		initializeSuccTypes();

		this.successorType[0] = NodeType.FUNCTION;
	}


	// ----------------------------------------------------------------------
	// CPYING METHODS
	// ----------------------------------------------------------------------

	@Override
	public SNGPNodeGauss copyConstructor(boolean withOutputArrays) {
		// Creates a fresh Gauss node, copies field values, and copies output arrays as
		// withOutputArrays directs.
		SNGPNodeGauss node = new SNGPNodeGauss();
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

		// An invalid operand invalidates this node before any sample is computed.
		if (!this.successors.get(0).correctValue) {
			this.correctValue = false;
			this.resetReevaluate();
			return;
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
			// The exponent is never positive, so valid results lie in [0, 1]; for example, x = 2.0
			// gives exp(-4) ≈ 0.0183. An infinite operand yields exp(-Infinity) = 0, so only a NaN
			// operand reaches the invalid branch.
			Double temp = Math.exp(-(successors.get(0).outputOnCurrentStates[i] * successors.get(0).outputOnCurrentStates[i]));
			if (!temp.isNaN() && !temp.isInfinite())
				this.outputOnCurrentStates[i] = temp;
			else {
				this.correctValue = false;
				this.resetReevaluate();
				return;
			}

		}
	}

	@Override
	public void executeNodeOnDataCheckingVariables() {

		// No checks here; a NaN operand passes straight through into the checking output.
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++)
			this.outputOnDataCheckingVariables[i] = Math.exp(-(this.successors.get(0).outputOnDataCheckingVariables[i]
					* this.successors.get(0).outputOnDataCheckingVariables[i]));

	}

	@Override
	public void executeNodeOnNextStates() {

		// The state-by-action grid is rebuilt only when the number of next states changed.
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
				// Each cell is squared, negated and exponentiated, and the first non-finite cell
				// aborts the pass.
				Double temp = Math.exp(
						-(this.successors.get(0).outputOnNextStates[i][j] * this.successors.get(0).outputOnNextStates[i][j]));
				if (!temp.isNaN() && !temp.isInfinite())
					this.outputOnNextStates[i][j] = temp;
				else {
					this.correctValue = false;
					this.resetReevaluate();
					return;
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
			// Only the column of the action chosen by policy[i] is computed for each next state;
			// the row's other columns keep their earlier values.
			Double temp = Math.exp(-(this.successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]
					* this.successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]));
			if (!temp.isNaN() && !temp.isInfinite())
				this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
			else {
				this.correctValue = false;
				this.resetReevaluate();
				return;
			}
		}

	}


	// ---------------------------------------------------------------------------
	// STRING REPRESENTATION
	// ---------------------------------------------------------------------------

	@Override
	public String toPrefixNotation() {
		prefix = " gauss";
		for (int i = 0; i < successors.size(); i++)
			prefix = prefix + " " + successors.get(i).getPrefix();

		return prefix;
	}

	@Override
	public String toInfixNotation() {

		// A constant subtree prints its literal value instead of the sngp_gauss call.
		if (this.calculateHasConstantValue(true))
			infix = "" + constantValue;
		else
			infix = " sngp_gauss (" + successors.get(0).getInfix() + ") ";

		return infix;
	}

	@Override
	public String toInfixNotationMatlab() {

		// Squares the operand element-wise with power(..., 2) and reads the cached
		// hasConstantValue flag.
		if (hasConstantValue)
			infix = "" + constantValue;
		else
			infix = " exp(-power(" + successors.get(0).getInfixMatlab() + ", 2)) ";

		return infix;
	}

	@Override
	public String toPrefixNotationPython() {
		// The Python form wraps the operand in a list headed by "Gauss", or emits the constant
		// alone.
		if (hasConstantValue)
			prefixPython = " " + constantValue;
		else
			prefixPython = " [\"Gauss\"," + successors.get(0).toPrefixNotationPython() + "]";
		return prefixPython;
	}


}
