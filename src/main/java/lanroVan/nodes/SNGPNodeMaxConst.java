/*
 * Defines a two-input function node that takes the element-wise maximum of a function-typed first
 * successor and a constant-typed second successor. The execute methods read the constant's output
 * buffers just like any other child, so the constant must have been evaluated onto the same grid
 * first. On the current, next-state and policy grids, an invalid child or the first NaN or
 * infinite result makes the node invalid and calls resetReevaluate. The printed forms are
 * identical to those of the two-function max node.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeMaxConst extends SNGPNode  {

	public SNGPNodeMaxConst(){
		super();
		name = "MaxConst";
		this.nodeType = NodeType.FUNCTION;
		this.arity = 2;
		this.initializeSuccTypes();
		this.successorType[0] = NodeType.FUNCTION;
		// Slot 1 is typed CONSTANT, which restricts the kind of node that may be attached there;
		// execution itself treats it like any other child.
		this.successorType[1] = NodeType.CONSTANT;
	}
	
	@Override
	public SNGPNodeMaxConst copyConstructor(boolean withOutputArrays) {
		SNGPNodeMaxConst newNode = new SNGPNodeMaxConst();
		newNode.copyValues(this);
		newNode.copyOutputArrays(this, withOutputArrays);
		return newNode;
	}

	@Override
	public void executeNodeOnCurrentStates() {
		// init array if it has the wrong size
		if(this.outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length){
			// Resizes to the column count of currentDataX[0] only on a length mismatch, giving
			// zero-filled slots.
			this.outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		
		// execute logic
		if((!this.successors.get(0).correctValue) || (!this.successors.get(1).correctValue)){
			this.correctValue = false;
			this.resetReevaluate();
		} else{
			Double temp;
			for(int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++){
				// The constant child contributes its per-column buffer, so a constant of 0 turns
				// inputs [-1, 4] into [0, 4].
				temp = Math.max(successors.get(0).outputOnCurrentStates[i], successors.get(1).outputOnCurrentStates[i]);
				// The first NaN or infinite maximum aborts the loop, leaving earlier slots updated
				// and later ones stale.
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
			// This grid is filled with no validity test, and the constant is read from its
			// data-checking buffer.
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
					
					// Each state/action cell gets the larger of the two children, so a constant
					// 1.0 against 0.25 yields 1.0.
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
					// Only the cell in column policy[i] of each row is computed, and the rest of
					// the row is kept as it was.
					temp = Math.max(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]], successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
					if((temp.isNaN()) || (temp.isInfinite())){
						this.correctValue = false;
						this.resetReevaluate();
						return; 
					} else {
						this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
					}
			}
		}
	}
	
	@Override
	public String toPrefixNotation() {
		// The token is the same " max" that the two-function variant prints, so prefix text alone
		// cannot tell the two nodes apart.
		prefix = " max";
		for(int i = 0; i < successors.size(); i++){
			prefix = prefix + " " + successors.get(i).getPrefix();
		}
		return prefix;
	}
	
	@Override
	public String toInfixNotation() {
		// A constant subtree, as judged by calculateHasConstantValue(true), prints only
		// constantValue.
		if(this.calculateHasConstantValue(true) == true){
			infix = "" + constantValue;
		} else {
			infix = " max(" + successors.get(0).getInfix() + ", " + successors.get(1).getInfix() + ") ";
		}
		return infix;
	}
	
	@Override
	public String toInfixNotationMatlab() {
		// The stored hasConstantValue flag is used as it stands from the most recent calculation.
		if(this.hasConstantValue == true){
			infix = "" + constantValue;
		} else {
			// Same max(a, b) text as the infix form, since Matlab's max takes two arguments the
			// same way.
			infix = " max(" + successors.get(0).getInfixMatlab() + ", " + successors.get(1).getInfixMatlab() + ") ";
		}
		return infix;
	}

	@Override
	public String toPrefixNotationPython() {
		return "TODO";
	}

}
