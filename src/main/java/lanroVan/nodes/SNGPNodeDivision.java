/*
 * Implements the division node of the expression tree. Each execute method reads its two
 * successors' already computed outputs and writes their quotients into this node's matching array:
 * current states, every next-state action, the policy-chosen action, or the data-checking
 * variables. Invalid successors, a NaN or infinite quotient, or a divisor that rounds to zero make
 * the node invalid and trigger resetReevaluate. Arrays are sized from the static data in
 * SymbolicRegressionInstance, so successors must be executed on the same data before this node.
 * The string methods render the subtree in prefix, custom infix, Matlab and Python-list forms.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeDivision extends SNGPNode {

	public SNGPNodeDivision() {
		super();
		this.nodeType = NodeType.FUNCTION;
		this.name = "Division";
		this.arity = 2;

		// Both successor slots are set only after initializeSuccTypes runs with arity already 2;
		// either operand may be any function node.
		initializeSuccTypes();

		this.successorType[0] = NodeType.FUNCTION;
		this.successorType[1] = NodeType.FUNCTION;
	}

	// ----------------------------------------------------------------------
	// CPYING METHODS
	// ----------------------------------------------------------------------

	@Override
	public SNGPNodeDivision copyConstructor(boolean withOutputArrays) {
		// Builds a fresh Division node and copies this node's fields into it; whether output
		// arrays are copied is left to copyOutputArrays and the withOutputArrays flag.
		SNGPNodeDivision node = new SNGPNodeDivision();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);

		return node;
	}

	// ----------------------------------------------------------------------
	// CALCULATION METHODS
	// ----------------------------------------------------------------------

	@Override
	public void executeNodeOnCurrentStates() {

		// Reallocates the output buffer only when the sample count changed, so repeated passes
		// over the same data reuse it.
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length)
			this.outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];

		// Both operands must be valid; otherwise no division is attempted and the node is
		// invalidated at once.
		if (this.successors.get(0).correctValue && this.successors.get(1).correctValue) {
			for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
				Double temp = this.successors.get(0).outputOnCurrentStates[i] / this.successors.get(1).outputOnCurrentStates[i];
				// The first bad sample aborts the whole pass. For example, 1.0 / 0.0 gives
				// Infinity and 0.0 / 0.0 gives NaN. A divisor that the inherited round maps to 0
				// is rejected even when its quotient is finite. Samples written before the abort
				// keep their new values.
				if (temp.isNaN() || temp.isInfinite()
						|| round(this.successors.get(1).outputOnCurrentStates[i]) == 0) {
					this.correctValue = false;
					this.resetReevaluate();
					return;
				}
				this.outputOnCurrentStates[i] = temp;
			}
		} else {
			this.correctValue = false;
			this.resetReevaluate();
			return;
		}

	}

	@Override
	public void executeNodeOnDataCheckingVariables() {

		// No validity checks here: quotients are stored as computed, so a zero divisor leaves
		// Infinity or NaN in the array, and the array must already match the checking data's
		// length.
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++)
			this.outputOnDataCheckingVariables[i] = this.successors.get(0).outputOnDataCheckingVariables[i]
					/ this.successors.get(1).outputOnDataCheckingVariables[i];

	}

	@Override
	public void executeNodeOnNextStates() {

		// Next-state outputs form a grid of next states by actions; only the row count is compared
		// before reallocating.
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			this.outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < outputOnNextStates.length; i++)
				this.outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
		}

		if (this.successors.get(0).correctValue && this.successors.get(1).correctValue) {
			for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
				for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {
					// Applies the same rule as the current-state pass to every state-action cell;
					// for example, 6.0 / 3.0 stores 2.0, while a divisor rounding to 0 invalidates
					// the node.
					Double temp = this.successors.get(0).outputOnNextStates[i][j] / this.successors.get(1).outputOnNextStates[i][j];
					if (temp.isNaN() || temp.isInfinite()
							|| round(this.successors.get(1).outputOnNextStates[i][j]) == 0) {
						this.correctValue = false;
						this.resetReevaluate();
						return;
					}
					this.outputOnNextStates[i][j] = temp;
				}
			}
		} else {
			this.correctValue = false;
			this.resetReevaluate();
			return;
		}
	}

	@Override
	public void executeNodeOnNextStateByPolicy() {

		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			this.outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < outputOnNextStates.length; i++)
				this.outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
		}

		if (this.successors.get(0).correctValue && this.successors.get(1).correctValue) {
			for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
				// For each next state only the column of the action chosen by policy[i] is
				// computed; the row's other columns keep whatever they held before.
				Double temp = this.successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]
						/ this.successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]];
				// As in the other modes, a non-finite quotient or a divisor that rounds to zero
				// invalidates the node.
				if (temp.isNaN() || temp.isInfinite()
						|| round(this.successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]) == 0) {
					this.correctValue = false;
					this.resetReevaluate();
					return;
				}
				this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
			}
		} else {
			this.correctValue = false;
			this.resetReevaluate();
			return;
		}
	}

	// ----------------------------------------------------------------------
	// CREATING AND CHANGING THE TREE
	// ----------------------------------------------------------------------

	@Override
	public boolean wouldHaveUniqueSuccessors(SNGPNode[] s) {
		// Always reports true, so any pair of successors is accepted for this node.
		boolean res = true;
		return res;
	}

	// ---------------------------------------------------------------------------
	// STRING REPRESENTATION
	// ---------------------------------------------------------------------------

	@Override
	public String toPrefixNotation() {
		// The prefix string starts with the operator and appends each successor's cached prefix,
		// separated by spaces; it is stored in the prefix field as well as returned.
		prefix = " /";
		for (int i = 0; i < successors.size(); i++)
			prefix = prefix + " " + successors.get(i).getPrefix();
		return prefix;
	}

	@Override
	public String toInfixNotation() {

		// When the subtree evaluates to a constant, the literal value replaces the sngp_div call.
		if (this.calculateHasConstantValue(true))
			infix = "" + constantValue;
		else
			infix = " sngp_div(" + successors.get(0).getInfix() + ", " + successors.get(1).getInfix() + ") ";

		return infix;
	}

	@Override
	public String toInfixNotationMatlab() {

		// Reads the stored hasConstantValue flag instead of recomputing it as toInfixNotation
		// does; ./ divides element-wise over vectors.
		if (hasConstantValue)
			infix = "" + constantValue;
		else
			infix = " (" + successors.get(0).getInfixMatlab() + " ./ " + successors.get(1).getInfixMatlab() + ") ";

		return infix;
	}

	@Override
	public String toPrefixNotationPython() {

		// The Python form nests both operands in a list headed by "Div2", or emits the constant
		// alone.
		if (hasConstantValue)
			prefixPython = " " + constantValue;
		else
			prefixPython = " [\"Div2\"," + successors.get(0).toPrefixNotationPython() + ", " + successors.get(1).toPrefixNotationPython() + "]";

		return prefixPython;
	}

}
