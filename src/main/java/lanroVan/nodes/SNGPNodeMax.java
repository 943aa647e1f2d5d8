/*
 * Defines a two-input function node that takes the element-wise larger value of two function-typed
 * successors. Evaluation covers four grids: current columns, data-checking values, all
 * next-state/action cells, and only the policy-picked cell per next state. On the current and
 * next-state grids, an invalid child or the first NaN or infinite result invalidates the node and
 * calls resetReevaluate. Both successors must already hold outputs for the grid being evaluated.
 * Infix and Matlab output share the same max(a, b) text, and a constant subtree prints as its
 * number.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeMax extends SNGPNode {

	public SNGPNodeMax(){
		super();
		name = "Max";
		this.nodeType = NodeType.FUNCTION;
		this.arity = 2;
		this.initializeSuccTypes();
		// Both inputs must be function-typed nodes, unlike the variant whose second input is a
		// constant.
		this.successorType[0] = NodeType.FUNCTION;
		this.successorType[1] = NodeType.FUNCTION;
	}
	
	@Override
	public SNGPNodeMax copyConstructor(boolean withOutputArrays) {
		SNGPNodeMax newNode = new SNGPNodeMax();
		newNode.copyValues(this);
		newNode.copyOutputArrays(this, withOutputArrays);
		return newNode;
	}

	@Override
	public void executeNodeOnCurrentStates() {
		// init array if it has the wrong size
		if(this.outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length){
			// Buffer length is reset to the column count of currentDataX[0] when it differs.
			this.outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		
		// execute logic
		if((!this.successors.get(0).correctValue) || (!this.successors.get(1).correctValue)){
			this.correctValue = false;
			this.resetReevaluate();
		} else{
			Double temp;
			for(int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++){
				// Math.max yields NaN when either operand is NaN; max(3, -2) is 3, and max(NaN, 1)
				// is NaN, which the next check rejects.
				temp = Math.max(successors.get(0).outputOnCurrentStates[i], successors.get(1).outputOnCurrentStates[i]);
				// Work stops at the first bad entry: slots before i already hold new maxima, and
				// slots from i on keep their old values.
				if((temp.isNaN()) || (temp.isInfinite())){
					this.correctValue = false;
					this.resetReevaluate();
					return;
				} else{
					this.outputOnCurrentStates[i] = temp;
				}
			}
		}
	}
	
	@Override
	public void executeNodeOnDataCheckingVariables() {
		for(int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++){
			// No NaN or infinity check on this grid; whatever Math.max returns is stored as is.
			this.outputOnDataCheckingVariables[i] = Math.max(successors.get(0).outputOnDataCheckingVariables[i], successors.get(1).outputOnDataCheckingVariables[i]);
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
					
					// Same element-wise rule for every state/action cell: children 0.5 and 2.0
					// give 2.0.
					temp = Math.max(successors.get(0).outputOnNextStates[i][j], successors.get(1).outputOnNextStates[i][j]);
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
					// Only the action column chosen by policy[i] is compared for each next state,
					// and other columns are left untouched.
					temp = Math.max(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]], successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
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
		// The " max" token is followed by the prefix text of both successors in order.
		prefix = " max";
		for(int i = 0; i < successors.size(); i++){
			prefix = prefix + " " + successors.get(i).getPrefix();
		}
		return prefix;
	}
	
	@Override
	public String toInfixNotation() {
		// A subtree that calculateHasConstantValue(true) reports as constant prints as the single
		// number constantValue.
		if(this.calculateHasConstantValue(true) == true){
			infix = "" + constantValue;
		} else {
			infix = " max(" + successors.get(0).getInfix() + ", " + successors.get(1).getInfix() + ") ";
		}
		return infix;
	}
	
	@Override
	public String toInfixNotationMatlab() {
		// Relies on the stored hasConstantValue flag, which toInfixNotation's calculation sets,
		// rather than calculating it again.
		if(this.hasConstantValue == true){
			infix = "" + constantValue;
		} else {
			infix = " max(" + successors.get(0).getInfixMatlab() + ", " + successors.get(1).getInfixMatlab() + ") ";
		}
		return infix;
	}

	@Override
	public String toPrefixNotationPython() {
		return "TODO";
	}
}
