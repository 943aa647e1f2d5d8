package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

/**
 * implements the third power function
 * 
 */
public class SNGPNodePow3 extends SNGPNode {

	
	/**
	 * Node Pow3 extends SNGPNode
	 * 
	 * Pow3 has one subtree (function, arity 1).
	 * With this subtree the succTypes will be created.
	 * 
	 */
	public SNGPNodePow3() {
		// successorType[0] is set after initializeSuccTypes, so this function type is the one kept
		// for the only child.
		nodeType = NodeType.FUNCTION;
		name = "Pow3";
		arity = 1;
		initializeSuccTypes();
		successorType[0] = NodeType.FUNCTION;
	}
	
	
	/**
	 * copies a Pow3 node and its parameters
	 * 
	 * @param withOutputArrays 
	 * 			if withOutputArrays is true the outputArrays are copied too,
	 * 			otherwise reseted for saving memory
	 * @return the copy of the SNGPNodePow3  
	 */
	@Override
	public SNGPNodePow3 copyConstructor(boolean withOutputArrays) {
		SNGPNodePow3 node = new SNGPNodePow3();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}

	/**
	 * execute the Pow3 node on current states and saves its output
	 */
	@Override 
	public void executeNodeOnCurrentStates() {
		
		
		// The buffer is reallocated only when the sample count changes, and a new one starts
		// zeroed. Otherwise it is overwritten in place.
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) {
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
        
		// if one child is incorrect -> return
        // error in subtree --> false on node
		if (!successors.get(0).correctValue) {
			// An incorrect child stops evaluation here. Outputs from earlier calls stay in the
			// array.
			correctValue = false;
			resetReevaluate();
			return;
		}     
		
		Double temp;
		// The cube is built from two multiplications, which keeps the sign: -2 gives -8. It stops
		// at the first NaN or infinity, leaving later entries unchanged. Example: 1e103 cubed is
		// 1e309, which exceeds the double range and becomes infinity.
		for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {				
			temp = (	successors.get(0).outputOnCurrentStates[i] * 
						successors.get(0).outputOnCurrentStates[i] * 
						successors.get(0).outputOnCurrentStates[i]);
			if (temp.isNaN() || temp.isInfinite()) {
				correctValue = false;
				resetReevaluate();
				return;
			}
			outputOnCurrentStates[i] = temp;
		}
	}

	/**
	 * execute the Pow3 node on validation data and saves its output
	 */
	@Override
    public void executeNodeOnDataCheckingVariables() {
		
		// Validation results are written directly. No NaN or infinity test runs, and correctValue
		// stays as it is.
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {				
			outputOnDataCheckingVariables[i] = (successors.get(0).outputOnDataCheckingVariables[i] * successors.get(0).outputOnDataCheckingVariables[i] * successors.get(0).outputOnDataCheckingVariables[i]);
		}
    }

	/**
	 * execute the Pow3 node on next states and saves its output
	 */
    @Override 
    public void executeNodeOnNextStates() {
        
		// Only the outer row count is checked. Rows get numOfActions columns just when the outer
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
		// Every action column of every next state is cubed. The first bad value ends the whole
		// pass.
		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
			for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {				
				temp = (successors.get(0).outputOnNextStates[i][j] * successors.get(0).outputOnNextStates[i][j] * successors.get(0).outputOnNextStates[i][j]);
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
	 * execute the Pow3 node on next states (policy) and saves its output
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
		// Each policy[i] must be a valid action index.
		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
				
			temp = (successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] * successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] * successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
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
    	
    	prefix = " pow3";
    	for (int i=0; i<successors.size(); i++){
    		prefix = prefix + " " + successors.get(i).getPrefix();
    	}
    	return prefix;
    }

    /**
	 * writes infix notation (matlab style) of this subTree
	 */
	@Override
	public String toInfixNotationMatlab() {

		// This uses the stored hasConstantValue flag, whereas toInfixNotation recomputes it
		// through calculateHasConstantValue(true).
		if (hasConstantValue) {
			infix = "" + constantValue;
		} else {
			infix = " power(" + successors.get(0).getInfixMatlab() +", 3) ";
		}
		return infix;
	}

	/**
	 * writes infix notation of this subTree;
	 * <br>Implemented in {@link SNGPNode}
	 */
    @Override 
    public String toInfixNotation() {
    	
    	// Constancy is recomputed here before choosing between the literal value and the call
    	// form.
    	if (calculateHasConstantValue(true))
			infix = "" + constantValue;
		else 
			infix = " sngp_pow3(" + successors.get(0).getInfix() + ") ";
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
			prefixPython = " [\"Pow(3)\"," + successors.get(0).toPrefixNotationPython() + "]";
		}
		return prefixPython;
	}


}
