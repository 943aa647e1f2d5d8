/*
 * Computes the square root of the absolute value of its single successor's output, per sample, per
 * state-action pair or per policy action. The result is also rendered as prefix, infix, MATLAB and
 * Python prefix text. A flagged successor makes this node flag itself, call resetReevaluate and
 * skip the computation, so the successor must be evaluated first.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

/*
 * Square root of the absolute value of the successor.
 */
public class SNGPNodeRoot2 extends SNGPNode{
	
	/**
	 * Declares one successor slot and requires it to be a FUNCTION node; every method below reads
	 * successors.get(0).
	 */
	public SNGPNodeRoot2(){
		nodeType = NodeType.FUNCTION;
		name = "Root2";
		arity = 1;
		initializeSuccTypes();
		this.successorType[0] = NodeType.FUNCTION;
	}

	@Override
	public SNGPNodeRoot2 copyConstructor(boolean withOutputArrays) {
		SNGPNodeRoot2 node = new SNGPNodeRoot2();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}
	
	@Override
	public void executeNodeOnCurrentStates() {
		if(outputOnCurrentStates.length!=SymbolicRegressionInstance.currentDataX[0].length){ // initialize the array
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		if(!successors.get(0).correctValue){
			correctValue = false;
			resetReevaluate();
			return;
		}
		for(int i = 0; i<SymbolicRegressionInstance.currentDataX[0].length; i++){
			// Taking the absolute value first keeps negative inputs real, so -9 gives 3. A NaN or
			// infinite input still passes through; it is turned into 0.0 and the node is flagged.
			Double temp = Math.sqrt(Math.abs(successors.get(0).outputOnCurrentStates[i]));
			//TODO properly handle NaN, Infinite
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
			// Writes without NaN or infinity checks, and assumes outputOnDataCheckingVariables
			// already has at least as many entries as the data.
			outputOnDataCheckingVariables[i] = Math.sqrt(Math.abs(successors.get(0).outputOnDataCheckingVariables[i]));
		}
	}
	
	
	//--------------------- Reinforcement Learning (RL) ----------------------------
	
	@Override
	public void executeNodeOnNextStates() {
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
		// Fills every state i and action j, reading the successor's value for the same pair.
		for(int i = 0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
			for(int j = 0; j<SymbolicRegressionInstance.numOfActions; j++){
				Double temp = Math.sqrt(Math.abs(successors.get(0).outputOnNextStates[i][j]));
				//TODO properly handle NaN, Infinite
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
			// Only the column picked by policy[i] is read and written for each state; the other
			// columns are left as they were.
			Double temp = Math.sqrt(Math.abs(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]));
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
		prefix = " root2";
		// Appends every successor's prefix with no null check, so the single successor must be
		// set.
		for(int i = 0; i< successors.size(); i++)
			prefix += " "+ successors.get(i).getPrefix();
		return prefix;
	}

	@Override
	public String toInfixNotation() {
		if(calculateHasConstantValue(true)){
			infix = "" + constantValue;
		}else{
			infix = " sngp_root2(" + successors.get(0).getInfix() + ") ";
		}
		return infix;
	}
	
	@Override
	public String toInfixNotationMatlab() {
		// The MATLAB text spells out sqrt(abs(...)) directly, instead of the sngp_root2 name used
		// by the infix form.
		if(hasConstantValue){
			infix = "" + constantValue;
		}else{
			infix = " sqrt(abs(" + successors.get(0).getInfixMatlab() + ")) ";
		}
		return infix;
	}
	
	
	@Override
	public String toPrefixNotationPython() {
		if(hasConstantValue){
			prefixPython = " " + constantValue;
		}else{
			// Produces a nested list with the label Sqrt around the successor's own Python prefix.
			prefixPython = " [\"Sqrt\"," + successors.get(0).toPrefixNotationPython() + "]" ;
		}
		return prefixPython;
	}
}
