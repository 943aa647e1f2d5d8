/*
 * Computes a two-input node whose output is the element-wise minimum of its two successors'
 * outputs, with the second successor typed as a constant. Each execute method reads arrays the
 * successors have already filled and writes into this node's own arrays, which are sized from
 * static data held in SymbolicRegressionInstance. An invalid successor, or a NaN or infinite
 * result, sets correctValue to false and calls resetReevaluate. The notation methods render the
 * node as prefix, infix and Matlab strings and keep them in the inherited prefix and infix fields.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeMinConst extends SNGPNode {

	public SNGPNodeMinConst() {
		super();
		this.name = "MinConst";
		this.nodeType = NodeType.FUNCTION;
		this.arity = 2;
		this.initializeSuccTypes();
		// Slot 0 takes a FUNCTION-typed successor and slot 1 a CONSTANT-typed one, filling the two
		// entries that arity 2 calls for.
		this.successorType[0] = NodeType.FUNCTION;
		this.successorType[1] = NodeType.CONSTANT;
	}

	@Override
	public SNGPNodeMinConst copyConstructor(boolean withOutputArrays) {
		SNGPNodeMinConst node = new SNGPNodeMinConst();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}

	@Override
	public void executeNodeOnCurrentStates() {
		// if array has wrong length
		if (this.outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) {
			// Reallocates only when the sample count, read from the first row of currentDataX, has
			// changed, so repeated calls on the same data reuse the array.
			this.outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		if (this.successors.get(0).correctValue && this.successors.get(1).correctValue) {
			for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
				Double temp = Math.min(this.successors.get(0).outputOnCurrentStates[i],
						this.successors.get(1).outputOnCurrentStates[i]);
				// Math.min yields NaN if either input is NaN (min(NaN, 2.0) is NaN), and
				// min(-Infinity, 3.0) is -Infinity; either case invalidates the node and returns,
				// so entries before index i are already overwritten.
				if (temp.isNaN() || temp.isInfinite()) {
					this.correctValue = false;
					this.resetReevaluate();
					return;
				}
				this.outputOnCurrentStates[i] = temp;
			}
			return;
		}
		this.correctValue = false;
		this.resetReevaluate();

	}

	@Override
	public void executeNodeOnDataCheckingVariables() {
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {
			// Writes the minimum for every column index of dataCheckingVariables[0] straight into
			// the existing array; correctValue is neither read nor changed here.
			this.outputOnDataCheckingVariables[i] = Math.min(this.successors.get(0).outputOnDataCheckingVariables[i],
					this.successors.get(1).outputOnDataCheckingVariables[i]);
		}

	}

	@Override
	public void executeNodeOnNextStates() {
		// Rows follow the number of next states and columns follow numOfActions; only the row
		// count is compared, so an array whose row count still matches is kept.
		if (this.outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			this.outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < this.outputOnNextStates.length; i++) {
				this.outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		if (this.successors.get(0).correctValue && this.successors.get(1).correctValue) {
			for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
				for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {
					Double temp = Math.min(this.successors.get(0).outputOnNextStates[i][j],
							this.successors.get(1).outputOnNextStates[i][j]);
					if (temp.isNaN() || temp.isInfinite()) {
						this.correctValue = false;
						this.resetReevaluate();
						return;
					}
					this.outputOnNextStates[i][j] = temp;
				}

			}
			return;
		}
		this.correctValue = false;
		this.resetReevaluate();
	}

	@Override
	public void executeNodeOnNextStateByPolicy() {
		if (this.outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			this.outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < this.outputOnNextStates.length; i++) {
				this.outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		if (this.successors.get(0).correctValue && this.successors.get(1).correctValue) {
			for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
				// For each state i only the column picked by policy[i] is read and written, e.g.
				// policy[i] = 2 touches entry [i][2]; the other columns keep their earlier values.
				Double temp = Math.min(this.successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]],
						this.successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
				if (temp.isNaN() || temp.isInfinite()) {
					this.correctValue = false;
					this.resetReevaluate();
					return;
				}
				this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
			}
			return;

		}
		this.correctValue = false;
		this.resetReevaluate();
	}

	@Override
	public String toPrefixNotation() {
		// Appends a space and each successor's prefix in order, so prefixes "a" and "b" give " min
		// a b".
		this.prefix = " min";
		for (int i = 0; i < this.successors.size(); i++) {
			this.prefix = this.prefix + " " + this.successors.get(i).getPrefix();
		}
		return this.prefix;
	}

	@Override
	public String toInfixNotation() {
		// Prints the stored constantValue instead of a min expression when
		// calculateHasConstantValue(true) reports one.
		if (this.calculateHasConstantValue(true)) {
			this.infix = this.constantValue + "";
		} else {
			this.infix = " min(" + this.successors.get(0).getInfix() + ", " + this.successors.get(1).getInfix() + ") ";
		}
		return this.infix;
	}

	@Override
	public String toInfixNotationMatlab() {
		// Reads the hasConstantValue field as it stands rather than recomputing it, so the output
		// follows whatever last set that flag.
		if (this.hasConstantValue) {
			this.infix = this.constantValue + "";
		} else {
			this.infix = " min(" + this.successors.get(0).getInfixMatlab() + ", " + this.successors.get(1).getInfixMatlab()
					+ ") ";
		}
		return this.infix;
	}

	@Override
	public String toPrefixNotationPython() {
		return "TODO";
	}

}
