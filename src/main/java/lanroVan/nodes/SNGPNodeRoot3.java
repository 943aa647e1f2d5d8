/*
 * Computes the real cube root of its single successor's output, per sample, per state-action pair
 * or per policy action, and renders it as prefix, infix, MATLAB and Python prefix text. Successor
 * outputs are read directly, so the successor must have been evaluated first. If the successor is
 * flagged, this node flags itself, calls resetReevaluate and leaves its output untouched.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

/*
 * Cube root of the successor.
 */
public class SNGPNodeRoot3 extends SNGPNode{
	
	/**
	 * One successor slot, typed FUNCTION; successors.get(0) is used throughout.
	 */
	public SNGPNodeRoot3(){
		nodeType = NodeType.FUNCTION;
		name = "Root3";
		arity = 1;
		initializeSuccTypes();
		this.successorType[0] = NodeType.FUNCTION;
	}

	@Override
	public SNGPNodeRoot3 copyConstructor(boolean withOutputArrays) {
		SNGPNodeRoot3 node = new SNGPNodeRoot3();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}
	
	@Override
	public void executeNodeOnCurrentStates() {
		// The array is reallocated only when the sample count changes; otherwise it is reused.
		if(outputOnCurrentStates.length!=SymbolicRegressionInstance.currentDataX[0].length){ // initialize the array
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		if(!successors.get(0).correctValue){
			correctValue = false;
			resetReevaluate();
			return;
		}
		for(int i = 0; i<SymbolicRegressionInstance.currentDataX[0].length; i++){
			// Math.cbrt keeps the sign, so -8 gives -2 and no absolute value is needed. Only a NaN
			// or infinite input reaches the else branch, where it becomes 0.0 and flags the node.
			Double temp = Math.cbrt(successors.get(0).outputOnCurrentStates[i]);
			//TODO properly handle NaN, Infinite
			//Note that Math.cbrt is defined also for negative values
			if(!temp.isNaN() && !temp.isInfinite())
				outputOnCurrentStates[i] = temp;
			else{
				outputOnCurrentStates[i] = 0.0;
				correctValue = false;
			}
		}
	}

	@Override
	public void executeNodeOnDataCheckingVariables() {
		for(int i = 0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length; i++){
			// No NaN or infinity guard here; values are stored as computed.
			outputOnDataCheckingVariables[i] = Math.cbrt(successors.get(0).outputOnDataCheckingVariables[i]);
		}
	}
	
	
	//--------------------- Reinforcement Learning (RL) ----------------------------
	
	@Override
	public void executeNodeOnNextStates() {
		// Rows of numOfActions entries are allocated per state, and only when the number of states
		// differs.
		if(outputOnNextStates.length!=SymbolicRegressionInstance.currentNextStates.length){ // initialize the array
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for(int i = 0; i<outputOnNextStates.length; i++)
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
		}
		if(!successors.get(0).correctValue){
			correctValue = false;
			resetReevaluate();
			return;
		}
		for(int i = 0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
			for(int j = 0; j<SymbolicRegressionInstance.numOfActions; j++){
				// The same sign-preserving cube root is applied for each state i and action j.
				Double temp = Math.cbrt(successors.get(0).outputOnNextStates[i][j]);
				//TODO properly handle NaN, Infinite
				//Note that Math.cbrt is defined also for negative values
				if(!temp.isNaN() && !temp.isInfinite())
					outputOnNextStates[i][j] = temp;
				else{
					outputOnNextStates[i][j] = 0.0;
					correctValue = false;
				}
			}
	}
	
	@Override
	public void executeNodeOnNextStateByPolicy() {
		if(outputOnNextStates.length!=SymbolicRegressionInstance.currentNextStates.length){ // initialize the array
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for(int i = 0; i<outputOnNextStates.length; i++)
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
		}
		if(!successors.get(0).correctValue){
			correctValue = false;
			resetReevaluate();
			return;
		}
		for(int i = 0; i<SymbolicRegressionInstance.currentNextStates.length; i++){
			// For each state, only the action chosen by policy[i] is recomputed; other entries of
			// the row are left as they were.
			Double temp = Math.cbrt(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
			//TODO properly handle NaN, Infinite
			//Note that Math.cbrt is defined also for negative values
			if(!temp.isNaN() && !temp.isInfinite())
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
			else{
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = 0.0;
				correctValue = false;
			}
		}
	}

	
	@Override
	public String toPrefixNotation() {
		prefix = " root3";
		for(int i = 0; i< successors.size(); i++)
			prefix += " "+ successors.get(i).getPrefix();
		return prefix;
	}

	@Override
	public String toInfixNotation() {
		// A node with a constant value is printed as that number instead of as the sngp_root3
		// call.
		if(calculateHasConstantValue(true)){
			infix = "" + constantValue;
		}else{
			infix = " sngp_root3(" + successors.get(0).getInfix() + ") ";
		}
		return infix;
	}
	
	@Override
	public String toInfixNotationMatlab() {
		if(hasConstantValue){
			infix = "" + constantValue;
		}else{
			// In MATLAB, nthroot(x, 3) gives the real cube root, which matches Math.cbrt for
			// negative inputs.
			infix = " nthroot(" + successors.get(0).getInfixMatlab() + ", 3) ";
		}
		return infix;
	}
	
	@Override
	public String toPrefixNotationPython(){
		if(hasConstantValue){
			prefixPython = " " + constantValue;
		}else{
			// Emits a nested list labelled Sqrt(3) around the successor's Python prefix.
			prefixPython = " [\"Sqrt(3)\"," + successors.get(0).toPrefixNotationPython() + "]" ;
		}
		return prefixPython;
	}
}
