/*
 * Computes the analytic quotient of two child subtrees, element by element, over three kinds of
 * data: current states (one value per sample), next states (one value per sample and action, or
 * only the action picked by the policy) and the data-checking variables. It also writes the node
 * out as prefix, infix, Matlab and Python-style text. Each execute method reads the children's
 * output arrays, so the children must already be evaluated on the same data. On the checked paths
 * it clears correctValue when a child is flagged incorrect or a quotient is not finite, then calls
 * resetReevaluate. The text methods recurse through the children's getters.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

/**
 * Analytic quotient a / sqrt(1 + b*b). The denominator is at least 1, so any finite b is allowed.
 * Example: a=3, b=4 gives 3/sqrt(17) ≈ 0.728.
 */
public class SNGPNodeAQ extends SNGPNode{

    /**
     * Both input slots take function nodes; initializeSuccTypes runs after arity is set and before
     * the two slot types are written.
     */
    public SNGPNodeAQ() {
        super();
        name = "AQ";
        nodeType = NodeType.FUNCTION;
        arity = 2;
        initializeSuccTypes();
        successorType[0] = NodeType.FUNCTION;
        successorType[1] = NodeType.FUNCTION;
    }

    /**
     * Returns a new AQ node carrying this node's values; withOutputArrays is passed unchanged to
     * copyOutputArrays.
     */
    @Override
    public SNGPNodeAQ copyConstructor(boolean withOutputArrays) {
        SNGPNodeAQ node = new SNGPNodeAQ();
        node.copyValues(this);
        node.copyOutputArrays(this, withOutputArrays);
        return node;
    }

    @Override
    public void executeNodeOnCurrentStates() {

        //if the array length differs, create a new one
        if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
        // Cleared by an incorrect input or by any non-finite sample. The loop still finishes and
        // writes 0 for that sample.
        if (!successors.get(0).correctValue || !successors.get(1).correctValue) {
            correctValue = false;
            resetReevaluate();
            return;
        }



        // Example: a=2 and b=1e200 make b*b overflow to infinity, so the denominator is infinite
        // and the quotient is 0, a finite value that is kept. With a=+infinity from a child, the
        // quotient is infinite, so that sample gets 0.
        for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {

            Double temp = successors.get(0).outputOnCurrentStates[i] / Math.sqrt(1 + successors.get(1).outputOnCurrentStates[i] * successors.get(1).outputOnCurrentStates[i]);
            if (temp.isNaN() || temp.isInfinite()) {
                outputOnCurrentStates[i] = 0;
                correctValue = false;
            } else {
                outputOnCurrentStates[i] = temp;
            }


        }
        resetReevaluate();
    }



    /**
     * Fills the existing data-checking array in place, without resizing it and without testing
     * flags or results, so a non-finite quotient is stored unchanged.
     */
    @Override
    public void executeNodeOnDataCheckingVariables() {
        for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {
            
            outputOnDataCheckingVariables[i] = successors.get(0).outputOnDataCheckingVariables[i] / Math.sqrt(1 + successors.get(1).outputOnDataCheckingVariables[i] * successors.get(1).outputOnDataCheckingVariables[i]);
        }
    }

    /**
     * Computes the same quotient for every sample i and action j of the next-state grid. A pair
     * such as a=+infinity, b=0 stores 0 at [i][j] and clears correctValue, while the remaining
     * pairs are still computed.
     */
    @Override
    public void executeNodeOnNextStates() {
        
        //if the array length differs, create a new one
        if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
            outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
            for (int i = 0; i < outputOnNextStates.length; i++){
                outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
            }
        }
        
        if (!successors.get(0).correctValue || !successors.get(1).correctValue) {
            correctValue = false;
            resetReevaluate();
            return;
        }
        for(int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++){
            for(int j=0;j<SymbolicRegressionInstance.numOfActions;j++){
                Double temp = successors.get(0).outputOnNextStates[i][j]/Math.sqrt(1 + successors.get(1).outputOnNextStates[i][j]*successors.get(1).outputOnNextStates[i][j]);
                if(temp.isNaN() || temp.isInfinite()){
                    outputOnNextStates[i][j]= 0;
                    correctValue = false;
                    
                } else {
                   
                    outputOnNextStates[i][j] = temp;
                    
                }
            }
        }
        resetReevaluate();
    }

    /**
     * Computes only column policy[i] of each row, so the children must hold values at those
     * positions; the other columns keep whatever the array held before.
     */
    @Override
    public void executeNodeOnNextStateByPolicy() {
        //if the array length differs, create a new one
        if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
            outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
            for (int i = 0; i < outputOnNextStates.length; i++){
                outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
            }
        }
        
        if (!successors.get(0).correctValue || !successors.get(1).correctValue) {
            correctValue = false;
            resetReevaluate();
            return;
        }
        for(int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++){
            Double temp = successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]/Math.sqrt(1 + successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]*successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
            if(temp.isNaN() || temp.isInfinite()){
                outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]= 0;
                correctValue = false;

            } else {
                outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
            }
            
        }
        resetReevaluate();
        
    }

    /**
     * Caches and returns " AQ" followed by the prefix of each child, in slot order.
     */
    @Override
    public String toPrefixNotation() {
        prefix = " AQ";
        for (int i = 0; i < successors.size(); i++) {
            prefix = prefix + " " + successors.get(i).getPrefix();
        }
        return prefix;
    }

    /**
     * If calculateHasConstantValue(true) finds the whole subtree constant, the stored
     * constantValue is printed instead of the sngp_aq call.
     */
    @Override
    public String toInfixNotation() {
        if (calculateHasConstantValue(true)) {
            infix = "" + constantValue;
        } else {
            infix = " sngp_aq(" + successors.get(0).getInfix() + ", " + successors.get(1).getInfix() + ") ";
        }
        return infix;
    }

    /**
     * Uses ./ and power so that the Matlab expression evaluates element-wise on vector inputs.
     */
    @Override
    public String toInfixNotationMatlab() {
        if (calculateHasConstantValue(true)) {
            infix = "" + constantValue;
        } else {
            infix = " (" + successors.get(0).getInfixMatlab() + " ./ sqrt(1 + power(" + successors.get(1).getInfixMatlab() + ", 2))) ";
        }
        return infix;
    }

    /**
     * Builds a nested list of the form ["AQ", left, right]. Unlike the infix methods, it reads the
     * stored hasConstantValue flag instead of recomputing it.
     */
    @Override
    public String toPrefixNotationPython() {
        if (hasConstantValue) {
            prefixPython = " " + constantValue;
        } else {
            prefixPython = " [\"AQ\"," + successors.get(0).toPrefixNotationPython() + ", " + successors.get(1).toPrefixNotationPython() + "]";
        }
        return prefixPython;
    }


}
