package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

/**
 * implements the fifth power function
 * 
 */
public class SNGPNodePow5 extends SNGPNode {

	/**
	 * Node Pow5 extends SNGPNode
	 * 
	 * Pow5 has one subtree (function, arity 1).
	 * With this subtree the succTypes will be created.
	 * 
	 */
	public SNGPNodePow5() {
		// successorType[0] is set after initializeSuccTypes, so this function type is the one that
		// remains.
		nodeType = NodeType.FUNCTION;
	    name = "Pow5";
	    arity = 1;
	    initializeSuccTypes();
	    successorType[0] = NodeType.FUNCTION;
	}
	
	/**
	 * copies a Pow5 node and its parameters
	 * 
	 * @param withOutputArrays 
	 * 			if withOutputArrays is true the outputArrays are copied too,
	 * 			otherwise reseted for saving memory
	 * @return the copy of the SNGPNodePow5  
	 */
	@Override
	public SNGPNodePow5 copyConstructor(boolean withOutputArrays) {
		SNGPNodePow5 node = new SNGPNodePow5();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}

	/**
	 * execute the Pow5 node on current states and saves its output
	 */
	@Override 
	public void executeNodeOnCurrentStates() {
        
		// The array is reused and reallocated only on a sample-count change. Fresh arrays hold
		// zeros.
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) {
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}	
        
		// if one child is incorrect -> return
        // error in subtree --> false on node
		if (!successors.get(0).correctValue) {
			// An incorrect child makes this node incorrect without computing anything. Old outputs
			// remain.
			correctValue = false;
			resetReevaluate();
			return;
		}     
		
		Double temp;
		// NaN or infinite results are stored as 0 and the loop keeps going, so all entries are
		// rewritten while correctValue turns false. resetReevaluate is not called on this path.
		// Example: 1e62 to the fifth is 1e310, which becomes infinity and is stored as 0. An odd
		// power keeps the sign: -2 gives -32.
		for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {				
			temp = Math.pow(successors.get(0).outputOnCurrentStates[i],5);
			if (temp.isNaN() || temp.isInfinite()) {
				outputOnCurrentStates[i] = 0;
				correctValue = false;
			} else {
				outputOnCurrentStates[i] = temp;
			}
		}
	}
	
	/**
	 * execute the Pow5 node on validation data and saves its output
	 */
	@Override
    public void executeNodeOnDataCheckingVariables() {
		
		// Validation results are written as computed, with no NaN or infinity test and no change
		// to correctValue.
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {				
			outputOnDataCheckingVariables[i] = Math.pow(successors.get(0).outputOnDataCheckingVariables[i],5);
		}
    }
	
	/**
	 * execute the Pow5 node on next states and saves its output
	 */
	@Override 
	public void executeNodeOnNextStates() {
        
		// Only the outer row count is compared. Rows are sized to numOfActions only when the outer
		// array is rebuilt.
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < outputOnNextStates.length; i++)
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
		}	
        
		// if one child is incorrect -> return
        // error in subtree --> false on node
		if (!successors.get(0).correctValue) {
			correctValue = false;
			resetReevaluate();
			return;
		}     
		
		Double temp;
		// Each bad entry is replaced by 0 without stopping, so every state and action column is
		// rewritten.
		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
			for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {				
				temp = Math.pow(successors.get(0).outputOnNextStates[i][j],5);
				if (temp.isNaN() || temp.isInfinite()) {
					outputOnNextStates[i][j] = 0;
					correctValue = false;
				} else {
					outputOnNextStates[i][j] = temp; 
				}
			}
		}
     }   
	
	/**
	 * execute the Pow5 node on next states (policy) and saves its output
	 */
	@Override 
    public void executeNodeOnNextStateByPolicy() {
        
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < outputOnNextStates.length; i++)
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
		}	
        
		// if one child is incorrect -> return
        // error in subtree --> false on node
		if (!successors.get(0).correctValue) {
			correctValue = false;
			resetReevaluate();
			return;
		}     
		
		Double temp;
		// Only column policy[i] of each row is computed, and other columns keep earlier values.
		// Each policy[i] must be below numOfActions.
		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
				
				temp = Math.pow(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]],5);
				if (temp.isNaN() || temp.isInfinite()) {
					outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = 0;
					correctValue = false;
				} else {
					outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp; 
				}
			
		}
	}

	/**
	 * writes prefix notation of this subTree;
	 * <br>Implemented in {@link SNGPNode}
	 */
	@Override 
	public String toPrefixNotation() {
		
		prefix = " pow5";
		for (int i = 0; i < successors.size(); i++) {
			prefix = prefix + " " + successors.get(i).getPrefix();
		}
		return prefix;
	}
	
	/**
	 * writes infix notation of this subtree;
	 * <br>Implemented in {@link SNGPNode}
	 */
	@Override 
	public String toInfixNotation() {
		
		// Constancy is recomputed here, while the Matlab and Python forms read the stored flag.
		if (calculateHasConstantValue(true))
			infix = "" + constantValue;
		else 
			infix = " sngp_pow5(" + successors.get(0).getInfix() + ") ";
		return infix;
	}

  /**
   * writes infix notation (matlab style) of this subTree
   */
	@Override
	public String toInfixNotationMatlab() {
		if (hasConstantValue) {
			infix = "" + constantValue;
		} else {
			infix = " power(" + successors.get(0).getInfixMatlab() + ", 5) ";       
		}
		return infix;
	}


	 /**
	 * writes prefix notation (python style) of this subTree
	 */
	@Override
	public String toPrefixNotationPython() {
		if (hasConstantValue) {
			prefixPython = " " + constantValue;
		} else {
			prefixPython = " [\"Pow(5)\"," + successors.get(0).toPrefixNotationPython() + "]";
		}
		return prefixPython;
	}

}
