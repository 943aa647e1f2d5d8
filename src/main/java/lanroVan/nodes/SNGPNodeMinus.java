/*
 * Computes a two-input node whose output is its first successor's output minus its second's,
 * element by element. The execute methods read arrays the successors have already filled and size
 * this node's arrays from static data in SymbolicRegressionInstance. An invalid successor, or a
 * NaN or infinite difference, sets correctValue to false and calls resetReevaluate. The notation
 * methods turn the node into prefix, infix, Matlab and Python-list strings; the last three print
 * the stored constant instead when the node has one.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeMinus extends SNGPNode {

	public SNGPNodeMinus() {
		super();
		this.nodeType = NodeType.FUNCTION;
		this.name = "Minus";
		this.arity = 2;
		this.initializeSuccTypes();
		this.successorType[0] = NodeType.FUNCTION;
		// Both operand slots take FUNCTION-typed successors, unlike a node whose second slot is
		// typed CONSTANT.
		this.successorType[1] = NodeType.FUNCTION;
	}

	@Override
	public SNGPNodeMinus copyConstructor(boolean withOutputArrays) {
		// Starts from a fresh node, then copyValues and copyOutputArrays fill it from this node,
		// with withOutputArrays passed through unchanged.
		SNGPNodeMinus node = new SNGPNodeMinus();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}

	@Override
	public void executeNodeOnCurrentStates() {
		// if array has wrong length
		if (this.outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) {
			// Resized only when the number of samples in currentDataX[0] has changed; otherwise
			// the previous array is overwritten in place.
			this.outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		if (this.successors.get(0).correctValue && this.successors.get(1).correctValue) {
			for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
				Double temp = this.successors.get(0).outputOnCurrentStates[i]
						- this.successors.get(1).outputOnCurrentStates[i];
				// Subtraction of finite values can still overflow or cancel infinities: 1e308 -
				// (-1e308) is Infinity and Infinity - Infinity is NaN. Either result invalidates
				// the node at once, and the values already written for earlier indices stay.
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
			// Operand order matters: successor 0 is the minuend and successor 1 the subtrahend, so
			// 5.0 and 2.0 give 3.0, not -3.0.
			this.outputOnDataCheckingVariables[i] = this.successors.get(0).outputOnDataCheckingVariables[i]
					- this.successors.get(1).outputOnDataCheckingVariables[i];
		}

	}

	@Override
	public void executeNodeOnNextStates() {
		// The array gets one row per next state and numOfActions columns, and is rebuilt only when
		// the row count differs.
		if (this.outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			this.outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < this.outputOnNextStates.length; i++) {
				this.outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		if (this.successors.get(0).correctValue && this.successors.get(1).correctValue) {
			for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
				for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {
					Double temp = this.successors.get(0).outputOnNextStates[i][j]
							- this.successors.get(1).outputOnNextStates[i][j];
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
				// Only the action given by policy[i] is evaluated for state i; entries for the
				// other actions in that row are left untouched.
				Double temp = this.successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]
						- this.successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]];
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
	public boolean wouldHaveUniqueSuccessors(SNGPNode[] s) {
		// Returns true for every input array s, so this override accepts any successor
		// combination.
		boolean res = true;
		return res;
	}

	@Override
	public String toPrefixNotation() {
		// Prefix form puts the operator first, then a space and each successor's prefix, e.g. " -
		// a b" for prefixes "a" and "b".
		this.prefix = " -";
		for (int i = 0; i < this.successors.size(); i++) {
			this.prefix = this.prefix + " " + this.successors.get(i).getPrefix();
		}
		return this.prefix;
	}

	@Override
	public String toInfixNotation() {
		if (this.calculateHasConstantValue(true)) {
			this.infix = this.constantValue + "";
		} else {
			// Each difference is wrapped in parentheses so nesting keeps its order, e.g. a - (b -
			// c) stays distinct from (a - b) - c.
			this.infix = " (" + this.successors.get(0).getInfix() + " - " + this.successors.get(1).getInfix() + ") ";
		}
		return this.infix;
	}

	@Override
	public String toInfixNotationMatlab() {
		// Uses the stored hasConstantValue flag as it stands, whereas toInfixNotation recomputes
		// it first.
		if (this.hasConstantValue) {
			this.infix = this.constantValue + "";
		} else {
			this.infix = " (" + this.successors.get(0).getInfixMatlab() + " - " + this.successors.get(1).getInfixMatlab()
					+ ") ";
		}
		return this.infix;
	}

	@Override
	public String toPrefixNotationPython() {
		if (this.hasConstantValue) {
			this.prefixPython = " " + this.constantValue;
		} else {
			// Builds a nested list tagged "Sub2" by calling each successor's
			// toPrefixNotationPython recursively; children returning " x" and " 2.0" give
			// [\"Sub2\", x, 2.0] with a leading space.
			this.prefixPython = " [\"Sub2\"," + this.successors.get(0).toPrefixNotationPython() + ","
					+ this.successors.get(1).toPrefixNotationPython() + "]";
		}
		return this.prefixPython;
	}

}
