/*
 * Defines a one-input function node that passes its single function-typed successor's values
 * through unchanged. It works on four evaluation grids: per-column current outputs, data-checking
 * outputs, next-state-by-action outputs, and only the policy-selected entries of that last grid.
 * Each execute method first sizes its buffer from the static sizes in SymbolicRegressionInstance
 * and then copies from successor 0, so that successor must already have been executed on the same
 * grid. An invalid successor makes this node invalid and calls resetReevaluate. The notation
 * methods print the child's text, wrapped as each target syntax needs.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeIdentity extends SNGPNode{

	public SNGPNodeIdentity(){
		super();
		this.nodeType = NodeType.FUNCTION;
		this.name = "Identity";
		this.arity = 1;
		this.initializeSuccTypes();
		this.successorType[0] = NodeType.FUNCTION;
	}
	
	@Override
	public SNGPNodeIdentity copyConstructor(boolean withOutputArrays) {
		SNGPNodeIdentity newNode = new SNGPNodeIdentity();
		newNode.copyValues(this);
		// The flag goes straight to copyOutputArrays, which decides whether the output buffers
		// come along with the copied values.
		newNode.copyOutputArrays(this, withOutputArrays);
		return newNode;
	}

	@Override
	public void executeNodeOnCurrentStates() {
		// init array if it has the wrong size
		if(this.outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length){
			this.outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		// execute logic
		if(!this.successors.get(0).correctValue){
			this.correctValue = false;
			this.resetReevaluate();
			return;
		} else{
			// Plain element copy with no checks, since the child's values were already vetted when
			// it ran: child [1.5, -2] gives [1.5, -2].
			for(int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++){
				this.outputOnCurrentStates[i] = successors.get(0).outputOnCurrentStates[i];
			}
		}
	}
	
	@Override
	public void executeNodeOnDataCheckingVariables() {
		// No validity check or resizing here; outputOnDataCheckingVariables must already be at
		// least as long as dataCheckingVariables[0].
		for(int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++){
			this.outputOnDataCheckingVariables[i] = successors.get(0).outputOnDataCheckingVariables[i];
		}
	}

	@Override
	public void executeNodeOnNextStates() {
		// init array if it has the wrong size
		if(this.outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length){
			this.outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for(int i = 0; i < this.outputOnNextStates.length; i++){
				this.outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		// execute logic
		if(!this.successors.get(0).correctValue){
			this.correctValue = false;
			this.resetReevaluate();
			return;
		} else{
			for(int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++){
				for(int j = 0; j < SymbolicRegressionInstance.numOfActions; j++){
					this.outputOnNextStates[i][j] = successors.get(0).outputOnNextStates[i][j];
				}
			}
		}
	}

	@Override
	public void executeNodeOnNextStateByPolicy() {
		// init array if it has the wrong size
		if(this.outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length){
			this.outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for(int i = 0; i < this.outputOnNextStates.length; i++){
				this.outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		
		// execute logic
		if(!this.successors.get(0).correctValue){
			this.correctValue = false;
			this.resetReevaluate();
			return;
		} else{
			// Only column policy[i] of each row i is written, and the other action columns keep
			// earlier values; with policy[2] = 1, just child[2][1] is copied into [2][1].
			for(int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++){
					this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]];
			}
		}
	}
	
	@Override
	public String toPrefixNotation() {
		prefix = " identity";
		// The operator token is followed by each successor's prefix text in successor order.
		for(int i = 0; i < successors.size(); i++){
			prefix = prefix + " " + successors.get(i).getPrefix();
		}
		return prefix;
	}

	@Override
	public String toInfixNotation() {
		// calculateHasConstantValue(true) decides here whether the whole subtree prints as the
		// single number constantValue instead of the call form.
		if(this.calculateHasConstantValue(true) == true){
			infix = "" + constantValue;
		} else {
			infix = " sngp_identity(" + successors.get(0).getInfix() + ") ";
		}
		return infix;
	}
	
	@Override
	public String toInfixNotationMatlab() {
		// Reads the stored hasConstantValue flag instead of recomputing it, so the result follows
		// the last calculation, such as the one toInfixNotation makes.
		if(this.hasConstantValue == true){
			infix = "" + constantValue;
		} else {
			// The Matlab form drops the function name and only parenthesises the child, since
			// identity changes nothing.
			infix = " (" + successors.get(0).getInfixMatlab() + ") ";
		}
		return infix;
	}
	
	@Override
	public String toPrefixNotationPython() {
		if(this.hasConstantValue == true){
			prefixPython = " " + constantValue;
		} else {
			// The Python form returns the child's text itself, so the identity step leaves no
			// trace in the output.
			prefixPython =  successors.get(0).toPrefixNotationPython();
		}
		return prefixPython;
	}
	
}
