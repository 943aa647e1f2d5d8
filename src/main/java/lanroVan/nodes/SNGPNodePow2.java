package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

/**
 * implements the square function
 * 
 */
public class SNGPNodePow2 extends SNGPNode {

	/**
	 * Node Pow2 extends SNGPNode
	 * 
	 * Pow2 has one subtree (function, arity 1).
	 * With this subtree the succTypes will be created.
	 * 
	 */
	public SNGPNodePow2() {
		// successorType[0] is assigned after initializeSuccTypes has run, so this function type is
		// the value that remains for the single child slot.
		nodeType = NodeType.FUNCTION;
		name = "Pow2";
		arity = 1; 
		initializeSuccTypes();       
		successorType[0] = NodeType.FUNCTION;
	}
	
	/**
	 * copies a Pow2 node and its parameters
	 * 
	 * @param withOutputArrays 
	 * 			if withOutputArrays is true the outputArrays are copied too,
	 * 			otherwise reseted for saving memory
	 * @return the copy of the SNGPNodePow2  
	 */
	@Override 
	public SNGPNodePow2 copyConstructor(boolean withOutputArrays) {
		// The copy gets its fields from this node through copyValues. Output arrays are copied
		// only when withOutputArrays is true.
		SNGPNodePow2 node = new SNGPNodePow2();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}
	
	/**
	 * execute the Pow2 node on current states and saves its output
	 */
	@Override 
	public void executeNodeOnCurrentStates() {
    
		// The buffer is reused across calls and reallocated only when the number of samples
		// changes. A new array starts filled with zeros.
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) {
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}	
        
		// if one child is incorrect -> return
		// error in subtree --> false on node
		if (!successors.get(0).correctValue) {
			// A bad child value makes this node bad too, and nothing is computed. The outputs keep
			// whatever they held before.
			correctValue = false;
			resetReevaluate();
			return;
		}     
		
		Double temp;
		// The loop stops at the first NaN or infinite square. Entries before i already hold new
		// values, and later ones keep their old contents. Example: 1e200 squared is 1e400, which
		// is above the double maximum of about 1.8e308, so it becomes infinity.
		for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {				
			temp = Math.pow(successors.get(0).outputOnCurrentStates[i],2);
			if (temp.isNaN() || temp.isInfinite()) {
				correctValue = false;
				resetReevaluate();
				return;
			}
			outputOnCurrentStates[i] = temp;
		}
	}
	
	/**
	 * execute the Pow2 node on validation data and saves its output
	 */
	@Override 
	public void executeNodeOnDataCheckingVariables() {
		// Validation outputs are stored as computed, with no NaN or infinity test, and
		// correctValue is not touched here.
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {				
			outputOnDataCheckingVariables[i] = Math.pow(successors.get(0).outputOnDataCheckingVariables[i],2);
		}
	}

	/**
	 * execute the Pow2 node on next states and saves its output
	 */
	@Override 
	public void executeNodeOnNextStates() {
        
		// Only the outer length is compared. Inner rows are sized to numOfActions only when the
		// outer array is reallocated.
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < outputOnNextStates.length; i++) {
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}	
        
		// if one child is incorrect -> return
        // error in subtree --> false on node
		if (!successors.get(0).correctValue) {
			correctValue = false;
			resetReevaluate();
			return;
		}     
		
		Double temp;
		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
			for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {				
				temp = Math.pow((successors.get(0).outputOnNextStates[i][j]),2);
				if (temp.isNaN() || temp.isInfinite()) {
					correctValue = false;
					resetReevaluate();
					return;
				}
				outputOnNextStates[i][j] = temp; 
			}
		}
		
	}
	
	/**
	 * execute the Pow2 node on next states (policy) and saves its output
	 */
	@Override 
	public void executeNodeOnNextStateByPolicy() {
        
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) {
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i = 0; i < outputOnNextStates.length; i++) {
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}	
        
		// if one child is incorrect -> return
        // error in subtree --> false on node
		if (!successors.get(0).correctValue) {
			correctValue = false;
			resetReevaluate();
			return;
		}     
		
		Double temp;
		// In each row only the entry for action policy[i] is computed and written, so every
		// policy[i] must be below numOfActions.
		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
				
			temp = Math.pow((successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]),2);
			if (temp.isNaN() || temp.isInfinite()) {
				correctValue = false;
				resetReevaluate();
				return;
			}
			outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp; 
		}
		
	}

	/**
	 * writes prefix notation of this subTree;
	 * <br>Implemented in {@link SNGPNode}
	 */
	@Override 
	public String toPrefixNotation() {
		
		prefix = " pow2";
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
		
		// This form recomputes constancy first. The Matlab and Python forms read the
		// hasConstantValue field as it was last set.
		if (calculateHasConstantValue(true))
			infix = "" + constantValue;
		else 
			infix = " sngp_pow2(" + successors.get(0).getInfix() + ") ";
		return infix;
	}
	@Override
	public String toInfixNotationMatlab(){
		
		if (hasConstantValue) {
			infix = "" + constantValue;
		} else {
			infix = " power(" + successors.get(0).getInfixMatlab() + ", 2) ";
		}
		return infix;
	}
	

	@Override 
	public String toPrefixNotationPython() {
		
		if (hasConstantValue) {
			prefixPython = " " + constantValue;
		} else {
			prefixPython = " [\"Pow(2)\"," + successors.get(0).toPrefixNotationPython() + "]";
		}
		return prefixPython;
	}
		
}
