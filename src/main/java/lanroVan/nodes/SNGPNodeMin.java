/*
 * Defines a two-input function node that takes the element-wise smaller value of two
 * function-typed successors. It evaluates the same four grids as the other function nodes: current
 * columns, data-checking values, every next-state/action cell, and the policy-selected cell per
 * next state. Except on the data-checking grid, an invalid child or the first NaN or infinite
 * minimum makes the node invalid and calls resetReevaluate. The successors must already be
 * evaluated on that grid. The printers emit min(a, b), or the bare constant when the subtree folds
 * to one.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeMin extends SNGPNode {

	public SNGPNodeMin(){
		super();
		name = "Min";
		this.nodeType = NodeType.FUNCTION;
		this.arity = 2;
		this.initializeSuccTypes();
		// Both successor slots take function-typed nodes.
		this.successorType[0] = NodeType.FUNCTION;
		this.successorType[1] = NodeType.FUNCTION;
	}
	
	@Override
	public SNGPNodeMin copyConstructor(boolean withOutputArrays) {
		SNGPNodeMin newNode = new SNGPNodeMin();
		newNode.copyValues(this);
		newNode.copyOutputArrays(this, withOutputArrays);
		return newNode;
	}

	@Override
	public void executeNodeOnCurrentStates() {
		// init array if it has the wrong size
		if(this.outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length){
			// Allocates a zero-filled buffer sized to currentDataX[0]'s column count when the old
			// length differs.
			this.outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		
		// execute logic
		if((!this.successors.get(0).correctValue) || (!this.successors.get(1).correctValue)){
			this.correctValue = false;
			this.resetReevaluate();
		} else{
			Double temp;
			for(int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++){
				// Math.min propagates NaN from either side; min(3, -2) is -2, and min(-Infinity,
				// 5) is -Infinity, which the check below rejects.
				temp = Math.min(successors.get(0).outputOnCurrentStates[i], successors.get(1).outputOnCurrentStates[i]);
				// Returning at the first bad entry leaves a mix of new values before i and stale
				// values after it.
				if((temp.isNaN()) || (temp.isInfinite())){
					this.correctValue = false;
					this.resetReevaluate();
					return;
				} else {
					this.outputOnCurrentStates[i] = temp;
				}
			}
		}
	}
	
	@Override
	public void executeNodeOnDataCheckingVariables() {
		for(int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++){
			// Stores the raw minimum with no check for NaN or infinity.
			this.outputOnDataCheckingVariables[i] = Math.min(successors.get(0).outputOnDataCheckingVariables[i], successors.get(1).outputOnDataCheckingVariables[i]);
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
		if((!this.successors.get(0).correctValue) || (!this.successors.get(1).correctValue)){
			this.correctValue = false;
			this.resetReevaluate();
			return;
		} else{
			Double temp;
			for(int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++){
				for(int j = 0; j < SymbolicRegressionInstance.numOfActions; j++){
					
					// Each state/action cell takes the smaller child value: 0.5 and 2.0 give 0.5.
					temp = Math.min(successors.get(0).outputOnNextStates[i][j], successors.get(1).outputOnNextStates[i][j]);
					if((temp.isNaN()) || (temp.isInfinite())){
						this.correctValue = false;
						this.resetReevaluate();
						return;
					} else{
						this.outputOnNextStates[i][j] = temp;
					}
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
		if((!this.successors.get(0).correctValue) || (!this.successors.get(1).correctValue)){
			this.correctValue = false;
			this.resetReevaluate();
			return;
		} else{
			Double temp;
			for(int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++){
					// Just the policy[i] column of each next state is computed, and the other
					// action columns are not written.
					temp = Math.min(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]], successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
					if((temp.isNaN()) || (temp.isInfinite())){
						this.correctValue = false;
						this.resetReevaluate();
						return;
					} else{
						this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
					}
			}
		}
	}
	
	@Override
	public String toPrefixNotation() {
		// The " min" token is followed by both successors' prefix strings in order.
		prefix = " min";
		for(int i = 0; i < successors.size(); i++){
			prefix = prefix + " " + successors.get(i).getPrefix();
		}
		return prefix;
	}

	@Override
	public String toInfixNotation() {
		// calculateHasConstantValue(true) picks between printing constantValue and the min(a, b)
		// form.
		if(this.calculateHasConstantValue(true) == true){
			infix = "" + constantValue;
		} else {
			infix = " min(" + successors.get(0).getInfix() + ", " + successors.get(1).getInfix() + ") ";
		}
		return infix;
	}

	@Override
	public String toInfixNotationMatlab() {
		// Uses the hasConstantValue flag as currently stored, without recalculating it.
		if(this.hasConstantValue == true){
			infix = "" + constantValue;
		} else {
			infix = " min(" + successors.get(0).getInfixMatlab() + ", " + successors.get(1).getInfixMatlab() + ") ";
		}
		return infix;
	}
	
	@Override
	public String toPrefixNotationPython() {
		return "TODO";
	}

}
