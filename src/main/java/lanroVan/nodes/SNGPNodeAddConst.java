/*
 * Adds a constant-slot child to a function child, sample by sample, on current states, on next
 * states per action, on the policy-chosen action per state and on the data-checking variables, and
 * prints the sum in prefix, infix and Matlab form. The checked execute methods read the children's
 * finished output arrays and grow this node's arrays when the sample count changes. They clear
 * correctValue when a child is flagged incorrect or a sum is not finite. At the first non-finite
 * sum they return at once, so entries after it are not written in that call.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeAddConst extends SNGPNode {

    /**
     * Slot 0 is typed CONSTANT and slot 1 FUNCTION, giving an expression of the form c + f(x).
     */
    public SNGPNodeAddConst() {
        super();
        name = "AddConst";
        nodeType = NodeType.FUNCTION;
        arity = 2;
        initializeSuccTypes();
        successorType[0] = NodeType.CONSTANT;
        successorType[1] = NodeType.FUNCTION;
    }

    /**
     * Returns a new AddConst node with this node's values; withOutputArrays is passed through to
     * copyOutputArrays.
     */
    @Override
    public SNGPNodeAddConst copyConstructor(boolean withOutputArrays) {
        SNGPNodeAddConst node = new SNGPNodeAddConst();
        node.copyValues(this);
        node.copyOutputArrays(this, withOutputArrays);
        return node;
    }

    @Override
    public void executeNodeOnCurrentStates() {

        //if the array length differs, allocate a new one
        if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) {
            outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
        }

        // Both children must be valid; otherwise nothing is summed and the node is marked
        // incorrect. Example: c=2 with child outputs [1, 3] gives [3, 5]. c=1e308 with a child
        // output of 1e308 overflows to infinity, which stops the loop with correctValue cleared.
        if ((successors.get(0).correctValue) && (successors.get(1).correctValue)) {

            for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
                Double temp = successors.get(0).outputOnCurrentStates[i] + successors.get(1).outputOnCurrentStates[i];
                if (temp.isNaN() || temp.isInfinite()) {
                    correctValue = false;
                    resetReevaluate();
                    return;
                } else {
                    outputOnCurrentStates[i] = temp;
                }
            }
        } else {
            correctValue = false;
            resetReevaluate();
            return;
        }
    }

    /**
     * There is no resizing and no finiteness test on this path; the data-checking array must
     * already have dataCheckingVariables[0].length entries.
     */
    @Override
    public void executeNodeOnDataCheckingVariables() {

        for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {
            outputOnDataCheckingVariables[i] = successors.get(0).outputOnDataCheckingVariables[i] + successors.get(1).outputOnDataCheckingVariables[i];

        }
    }

    @Override
    public void executeNodeOnNextStates() {
        //if the array length differs, create a new one
        if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
            outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
            for (int i = 0; i < outputOnNextStates.length; i++) {
                outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
            }
        }
        // A non-finite sum at any (i, j) ends both loops, so later pairs keep what they held
        // before this call.
        if ((successors.get(0).correctValue) && (successors.get(1).correctValue)) {

            for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
                for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {
                    Double temp = successors.get(0).outputOnNextStates[i][j] + successors.get(1).outputOnNextStates[i][j];
                    if (temp.isNaN() || temp.isInfinite()) {

                        correctValue = false;
                        resetReevaluate();
                        return;
                    } else {

                        outputOnNextStates[i][j] = temp;

                    }
                }
            }

        } else {

            correctValue = false;
            resetReevaluate();
            return;
        }
    }

    @Override
    public void executeNodeOnNextStateByPolicy() {
        //if the array length differs, create a new one
        if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
            outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
            for (int i = 0; i < outputOnNextStates.length; i++) {
                outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
            }
        }
        // Only column policy[i] of each row is summed. The other action columns stay untouched, so
        // anything reading this result must index with the same policy.
        if ((successors.get(0).correctValue) && (successors.get(1).correctValue)) {

            for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {

                Double temp = successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] + successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]];
                if (temp.isNaN() || temp.isInfinite()) {
                    correctValue = false;
                    resetReevaluate();
                    return;
                } else {

                    outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
                }

            }
        } else {
            correctValue = false;
            resetReevaluate();
            return;
        }
    }

    /**
     * Emits the operator token "+" rather than the node name, followed by the constant child and
     * then the function child.
     */
    @Override
    public String toPrefixNotation() {
        prefix = " +";
        for (int i = 0; i < successors.size(); i++) {
            prefix = prefix + " " + successors.get(i).getPrefix();
        }
        return prefix;
    }

    /**
     * Collapses to the computed constant when calculateHasConstantValue(true) finds the whole
     * subtree constant.
     */
    @Override
    public String toInfixNotation() {
        if (calculateHasConstantValue(true)) {
            infix = "" + constantValue;
        } else {
            infix = " ((" + successors.get(0).getInfix() + " + " + successors.get(1).getInfix() + ")) ";
        }
        return infix;
    }

    /**
     * Reads the stored hasConstantValue flag instead of recomputing it as toInfixNotation does, so
     * the result depends on that flag being current.
     */
    @Override
    public String toInfixNotationMatlab() {
        if (hasConstantValue) {
            infix = "" + constantValue;
        } else {
            infix = " ((" + successors.get(0).getInfixMatlab() + " + " + successors.get(1).getInfixMatlab() + ")) ";
        }
        return infix;
    }

    @Override
    public String toPrefixNotationPython() {
        return "TODO";
    }

      
}
