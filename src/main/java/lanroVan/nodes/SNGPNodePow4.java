package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

/**
 * implements the fourth power function
 * 
 */
public class SNGPNodePow4 extends SNGPNode {

	/**
	 * Node Pow4 extends SNGPNode
	 * 
	 * Pow4 has one subtree (function, arity 1).
	 * With this subtree the succTypes will be created.
	 * 
	 */
	public SNGPNodePow4() {
		// successorType[0] is written after initializeSuccTypes, so the function type set here is
		// the one kept.
		nodeType = NodeType.FUNCTION;
	    name = "Pow4";
	    arity = 1;
	    initializeSuccTypes();
	    successorType[0] = NodeType.FUNCTION;
	}
	
	/**
	 * copies a Pow4 node and its parameters
	 * 
	 * @param withOutputArrays 
	 * 			if withOutputArrays is true the outputArrays are copied too,
	 * 			otherwise reseted for saving memory
	 * @return the copy of the SNGPNodePow4  
	 */
	@Override
	public SNGPNodePow4 copyConstructor(boolean withOutputArrays) {
		SNGPNodePow4 node = new SNGPNodePow4();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}

	/**
	 * execute the Pow4 node on current states and saves its output
	 */
	@Override 
	public void executeNodeOnCurrentStates() {
        
		// The buffer is reused and reallocated only when the sample count changes. New arrays
		// start at zero.
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) {
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}	
        
		// if one child is incorrect -> return
        // error in subtree --> false on node
		if (!successors.get(0).correctValue) {
			// With an incorrect child nothing is computed, and the previous outputs stay in place.
			correctValue = false;
			resetReevaluate();
			return;
		}     
		
		Double temp;
		// Unlike the early-return style, a NaN or infinite result is stored as 0 and the loop
		// continues. This way every entry is rewritten while the node is marked incorrect, without
		// a resetReevaluate call. Example: 1e80 to the fourth is 1e320, which becomes infinity and
		// so is stored as 0. An even power drops the sign: -3 gives 81.
		for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {				
			temp = Math.pow(successors.get(0).outputOnCurrentStates[i],4);
			if (temp.isNaN() || temp.isInfinite()) {
				outputOnCurrentStates[i] = 0;
				correctValue = false;
			} else {
				outputOnCurrentStates[i] = temp;
			}
		}
	}
	
	/**
	 * execute the Pow4 node on validation data and saves its output
	 */
	@Override
    public void executeNodeOnDataCheckingVariables() {
		
		// Validation values are stored unchecked, and correctValue is not changed here.
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {				
			outputOnDataCheckingVariables[i] = Math.pow(successors.get(0).outputOnDataCheckingVariables[i],4);
		}
    }
	
	/**
	 * execute the Pow4 node on next states and saves its output
	 */
	@Override 
	public void executeNodeOnNextStates() {
        
		// Only the outer length is compared. Inner rows are created with numOfActions entries on
		// reallocation alone.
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
		// A bad entry becomes 0 and the loop goes on, so all rows and actions are rewritten.
		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
			for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {				
				temp = Math.pow(successors.get(0).outputOnNextStates[i][j],4);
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
	 * execute the Pow4 node on next states (policy) and saves its output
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
		// Only the column picked by policy[i] is written in each row. A bad value there is
		// replaced by 0.
		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
				
				temp = Math.pow(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]],4);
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
		
		prefix = " pow4";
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
		
		// Constancy is recomputed before the choice. The Matlab and Python forms read the stored
		// flag.
		if (calculateHasConstantValue(true))
			infix = "" + constantValue;
		else 
			infix = " sngp_pow4 (" + successors.get(0).getInfix() + ") ";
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
			infix = " power(" + successors.get(0).getInfixMatlab() + ", 4) ";       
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
			prefixPython = " [\"Pow(4)\"," + successors.get(0).toPrefixNotationPython() + "]";
		}
		return prefixPython;
	}

}
