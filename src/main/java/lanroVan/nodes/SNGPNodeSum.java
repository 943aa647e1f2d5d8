/*
 * Sum node adds up the outputs of a variable set of children inherited from SNGPNodeFuncVarArgSet;
 * empty slots in successors are null and are skipped everywhere. Before summing, any non-null
 * child flagged incorrect makes this node incorrect and ends the evaluation through
 * resetReevaluate. Each entry is the plain total over the children, e.g. child outputs 2.0, null
 * and 3.5 give 5.5. A NaN or infinite total stores 0 and clears correctValue, yet the loop
 * continues. The text methods list the non-null children as arguments of a sum.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeSum extends SNGPNodeFuncVarArgSet {

	public SNGPNodeSum() {
		super();
		name = "Sum";
	}

	public SNGPNodeSum copyConstructor(boolean withOutputArrays) {
		SNGPNodeSum node = new SNGPNodeSum();

		node.copyValues(this);

		node.copyOutputArrays(this, withOutputArrays);

		return node;
	}

	public void executeNodeOnCurrentStates() {

		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) {
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}

		// All children are checked first, so no partial sum is ever built from an invalid child.
		for (SNGPNode s : successors) {
			if (s != null)
				if (!s.correctValue) {
					correctValue = false;
					resetReevaluate();
					return;
				}
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
			// A boxed Double is used so that isNaN and isInfinite can be called on the total.
			Double temp = 0.0;

			for (SNGPNode s : successors) {
				if (s != null)
					temp += s.outputOnCurrentStates[i];
			}

			// Example: Double.MAX_VALUE plus Double.MAX_VALUE overflows to Infinity and is stored
			// as 0 here.
			if (!temp.isNaN() && !temp.isInfinite()) {
				outputOnCurrentStates[i] = temp;
			} else {
				outputOnCurrentStates[i] = 0;
				correctValue = false;
			}
		}
	}

	public void executeNodeOnDataCheckingVariables() {
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {

			Double temp = 0.0;

			for (SNGPNode s : successors) {
				if (s != null)
					temp += s.outputOnDataCheckingVariables[i];
			}

			// This target has no validity check, so NaN totals pass through.
			outputOnDataCheckingVariables[i] = temp;
		}
	}

	public void executeNodeOnNextStates() {
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < outputOnNextStates.length; i++) {
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}

		for (SNGPNode s : successors) {
			if (s != null)
				if (!s.correctValue) {
					correctValue = false;
					resetReevaluate();
					return;
				}
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
			for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {

				Double temp = 0.0;

				for (SNGPNode s : successors) {
					if (s != null)
						temp += s.outputOnNextStates[i][j];
				}

				if (!temp.isNaN() && !temp.isInfinite()) {
					outputOnNextStates[i][j] = temp;
				} else {
					outputOnNextStates[i][j] = 0;
					correctValue = false;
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

		for (SNGPNode s : successors) {
			if (s != null)
				if (!s.correctValue) {
					correctValue = false;
					resetReevaluate();
					return;
				}
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {

			Double temp = 0.0;

			for (SNGPNode s : successors) {
				// Each child contributes only its entry for the policy's action in state i.
				if (s != null)
					temp += s.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]];
			}

			if (!temp.isNaN() && !temp.isInfinite()) {
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
			} else {
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = 0;
				correctValue = false;
			}
		}
	}

	public String toPrefixNotation() {
		prefix = " Sum";
		for (int i = 0; i < successors.size(); i++) {
			if (successors.get(i) != null)
				prefix += " " + successors.get(i).getPrefix();
		}

		return prefix;
	}

	public String toInfixNotation() {
		if (calculateHasConstantValue(true))
			infix = constantValue + "";
		else {
			infix = " sum(";
			String comma = "";
			// comma starts out empty and becomes a separator only after the first non-null child,
			// so the list never begins with a comma.
			for (int i = 0; i < successors.size(); i++) {
				if (successors.get(i) != null) {
					infix = infix + comma + successors.get(i).getInfix();
					comma = " , ";
				}
			}
			infix = infix + ") ";
		}

		return infix;
	}

	@Override
	public String toInfixNotationMatlab() {
		if (this.hasConstantValue) {
			infix = constantValue + "";
		} else {
			infix = " sum([";
			String comma = "";
			for (int i = 0; i < successors.size(); i++) {
				if (successors.get(i) != null) {
					// A constant child becomes a column of ones scaled by its value, with as many
					// rows as x1, so it can be concatenated with vector children; sum over
					// dimension 2 then adds across each row.
					if (successors.get(i).hasConstantValue)
						infix = infix + comma + successors.get(i).constantValue + "*ones(size(x1,1),1)";
					else
						infix = infix + comma + successors.get(i).getInfixMatlab();
					comma = " , ";
				}
			}
			infix = infix + "], 2) ";
		}

		return infix;
	}

	@Override
	public String toPrefixNotationPython() {
		if (this.hasConstantValue) {
			prefixPython = " " + constantValue;
		} else {
			prefixPython = " [Sum, xx1, xx2]";
		}

		return prefixPython;
	}

}
