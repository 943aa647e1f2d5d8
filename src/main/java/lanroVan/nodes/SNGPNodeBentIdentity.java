/*
 * Applies the bent identity f(x) = x + (sqrt(x*x + 1) - 1)/2 to a single function child, sample by
 * sample, on current states, on next states per action, on the policy-chosen action per state and
 * on the data-checking variables. It also writes the node as prefix, infix, Matlab and
 * Python-style text. The checked execute methods need the child's output arrays to already hold
 * results for the same data, and they resize this node's arrays when the sample count changes.
 * They clear correctValue and stop when the child is flagged incorrect or a value is not finite.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeBentIdentity extends SNGPNode{

    /**
     * There is one input slot, typed FUNCTION, so the node is unary.
     */
    public SNGPNodeBentIdentity() {
        super();
        nodeType = NodeType.FUNCTION;
        name = "Bent";
        arity = 1;
        initializeSuccTypes();
        successorType[0] = NodeType.FUNCTION;
    }

    /**
     * Returns a new Bent node with this node's values; withOutputArrays is passed through to
     * copyOutputArrays.
     */
    @Override
    public SNGPNodeBentIdentity copyConstructor(boolean withOutputArrays) {
        SNGPNodeBentIdentity node = new SNGPNodeBentIdentity();
        node.copyValues(this);
        node.copyOutputArrays(this, withOutputArrays);
        return node;
    }

    @Override
    public void executeNodeOnCurrentStates() {
            //if the array length differs, create a new one
            if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
            if (!successors.get(0).correctValue) {
                correctValue = false;
                resetReevaluate();
                return;
            }
            
            // Example: x=0 gives 0, x=1 gives 1 + (sqrt(2) - 1)/2 ≈ 1.207, and x=-1 gives ≈
            // -0.793; f is increasing because its slope is at least 1/2. For |x| above about
            // 1.3e154, x*x overflows to infinity, the result becomes infinite, and the loop stops
            // with correctValue cleared.
            for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
                //calculate its value and check that the result is not infinite or not a number
                Double temp = successors.get(0).outputOnCurrentStates[i] + ((Math.sqrt((successors.get(0).outputOnCurrentStates[i] * successors.get(0).outputOnCurrentStates[i]) + 1) - 1) / 2);
                if (temp.isNaN() || temp.isInfinite()) {
                    correctValue = false;
                    resetReevaluate();
                    return;
                } else {
                    outputOnCurrentStates[i] = temp;
                }
            
        }
    }
    
    
    /**
     * There is no resizing and no finiteness check here, so an overflowing input is stored as
     * infinity in the data-checking array.
     */
    @Override
    public void executeNodeOnDataCheckingVariables() {
        for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {
            outputOnDataCheckingVariables[i] = successors.get(0).outputOnDataCheckingVariables[i] + ((Math.sqrt(successors.get(0).outputOnDataCheckingVariables[i]*successors.get(0).outputOnDataCheckingVariables[i] + 1)-1)/2);
        }
    }

    /**
     * The same formula is applied to every (sample, action) pair. The first non-finite value ends
     * both loops, so the remaining pairs keep their earlier contents.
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
        
            if (!successors.get(0).correctValue) {
                correctValue = false;
                resetReevaluate();
                return;
            }
            for(int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++){
                for(int j=0; j < SymbolicRegressionInstance.numOfActions; j++){
                    Double temp = successors.get(0).outputOnNextStates[i][j] + ((Math.sqrt(successors.get(0).outputOnNextStates[i][j]*successors.get(0).outputOnNextStates[i][j]+1)-1)/2);
                    if(temp.isNaN() || temp.isInfinite()){
                        correctValue = false;
                        resetReevaluate();
                        return;
                    } else {
                        outputOnNextStates[i][j] = temp;
                    }
                    
                }
           
        }
    }

    /**
     * Transforms only column policy[i] of each row; the child must hold values at those positions,
     * and the other columns are not touched.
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
        
        if (!successors.get(0).correctValue) {
            correctValue = false;
            resetReevaluate();
            return;
        }
        for(int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++){
                
                Double temp = successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] + ((Math.sqrt(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]*successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]+1)-1)/2);
                if(temp.isNaN() || temp.isInfinite()){
                    
                    correctValue = false;
                    resetReevaluate();
                    return;
                } else {
                    outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
                }
                    
                
           
        }
    }

    /**
     * Caches and returns " bent" followed by the child's prefix.
     */
    @Override
    public String toPrefixNotation() {
        prefix = " bent";
        for (int i = 0; i < successors.size(); i++) {
            prefix = prefix + " " + successors.get(i).getPrefix();
        }
        return prefix;
    }

    /**
     * Prints the stored constantValue instead of the sngp_bent call when
     * calculateHasConstantValue(true) finds the subtree constant.
     */
    @Override
    public String toInfixNotation() {
        if (calculateHasConstantValue(true)) {
            infix = "" + constantValue;
        } else {
            infix = " sngp_bent(" + successors.get(0).getInfix() + ") ";
        }
        return infix;
    }

    /**
     * The child's Matlab text appears twice, once as the linear term and once inside power, so
     * nested Bent nodes multiply the output length. This method reads the stored hasConstantValue
     * flag rather than recomputing it.
     */
    @Override
    public String toInfixNotationMatlab() {
        if (hasConstantValue) {
            infix = "" + constantValue;
        } else {
            infix = "(" + successors.get(0).getInfixMatlab() + " + (sqrt( power(" + successors.get(0).getInfixMatlab() + ",2) + 1) - 1) / 2)";
        }
        return infix;
    }

    /**
     * Produces ["BentIdentity", child] from the child's Python prefix, or just the number when the
     * stored flag marks the subtree constant.
     */
    @Override
    public String toPrefixNotationPython() {
        if (hasConstantValue) {
            prefixPython = " " + constantValue;
        } else {
            prefixPython = " [\"BentIdentity\"," + successors.get(0).toPrefixNotationPython() + "]";
        }
        return prefixPython;
    }


}
