/*
 * Defines a one-input function node that computes the natural log of the absolute value of its
 * single function-typed successor, element by element. It evaluates four grids: current columns,
 * data-checking values, every next-state/action pair, and only the policy-chosen action per next
 * state. On the current and next-state grids, a zero child value or a NaN or infinite logarithm
 * writes 0 in that slot and marks the node invalid, while the loop goes on. An invalid child skips
 * the work and calls resetReevaluate. The printers emit log(abs(...)) for Matlab and a
 * "Log"-headed list for Python.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeLn extends SNGPNode {

	public SNGPNodeLn(){
		super();
		this.nodeType = NodeType.FUNCTION;
		this.name = "Ln";
		this.arity = 1;
		this.initializeSuccTypes();
		this.successorType[0] = NodeType.FUNCTION;
	}
	
	@Override
	public SNGPNodeLn copyConstructor(boolean withOutputArrays) {
		SNGPNodeLn newNode = new SNGPNodeLn();
		newNode.copyValues(this);
		newNode.copyOutputArrays(this, withOutputArrays);
		return newNode;
	}

	@Override
	public void executeNodeOnCurrentStates() {
		// init array if it has the wrong size
		if(this.outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length){
			// Buffer length tracks the column count of currentDataX[0]; a mismatch allocates a new
			// zero-filled array.
			this.outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		
		// execute logic
		if(!this.successors.get(0).correctValue){
			this.correctValue = false;
			this.resetReevaluate();
			return;
		} else{
			// Boxed Double so the isNaN and isInfinite instance methods can be called on each
			// result.
			Double temp;
			for(int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++){
				// Taking the absolute value first lets negative inputs through: -e gives 1, and 1
				// or -1 gives 0.
				temp = Math.log(Math.abs(successors.get(0).outputOnCurrentStates[i]));
				// log(0) is -Infinity, so a zero child is caught here; the slot becomes 0 and
				// correctValue is cleared, but later entries are still computed.
				if((successors.get(0).outputOnCurrentStates[i] == 0) || (temp.isNaN()) || (temp.isInfinite())){ // zero, NaN and infinity checks
					this.outputOnCurrentStates[i] = 0;
					this.correctValue = false;
				} else{
					this.outputOnCurrentStates[i] = temp;
				}
			}
		}
	}
	
	@Override
	public void executeNodeOnDataCheckingVariables() {
		for(int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++){
				// Stored without any guard, so a zero input leaves -Infinity and a NaN input stays
				// NaN here.
				this.outputOnDataCheckingVariables[i] = Math.log(Math.abs(successors.get(0).outputOnDataCheckingVariables[i]));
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
		} else{
			Double temp;
			for(int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++){
				for(int j = 0; j < SymbolicRegressionInstance.numOfActions; j++){
					// Same log-of-absolute rule for each state/action cell: child value -0.5 gives
					// about -0.693, and a 0 cell becomes 0 with the node marked invalid.
					temp = Math.log(Math.abs(successors.get(0).outputOnNextStates[i][j]));
					if((successors.get(0).outputOnNextStates[i][j] == 0) || (temp.isNaN()) || (temp.isInfinite())){ // zero, NaN and infinity checks
						this.outputOnNextStates[i][j] = 0;
						this.correctValue = false;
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
		if(!this.successors.get(0).correctValue){
			this.correctValue = false;
			this.resetReevaluate();
		} else{
			Double temp;
			for(int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++){
				// Only the action column chosen by policy[i] is computed for each next state; the
				// remaining columns keep their earlier contents.
				temp = Math.log(Math.abs(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]));
				if((successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] == 0) || (temp.isNaN()) || (temp.isInfinite())){ // zero, NaN and infinity checks
					this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = 0;
					this.correctValue = false;
				} else{
					this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
				}
			}
		}
	}
	
	@Override
	public String toPrefixNotation() {
		// The " ln" token is followed by each successor's prefix text in order.
		prefix = " ln";
		for(int i = 0; i < successors.size(); i++){
			prefix = prefix + " " + successors.get(i).getPrefix();
		}
		return prefix;
	}

	@Override
	public String toInfixNotation() {
		// When calculateHasConstantValue(true) reports a constant subtree, only constantValue is
		// printed.
		if(this.calculateHasConstantValue(true) == true){
			infix = "" + constantValue;
		} else {
			infix = " sngp_ln(" + successors.get(0).getInfix() + ") ";
		}
		return infix;
	}

	@Override
	public String toInfixNotationMatlab() {
		// Uses the already stored hasConstantValue flag; it is not recomputed here.
		if(this.hasConstantValue == true){
			infix = "" + constantValue;
		} else {
			// Matlab text writes abs explicitly so that it matches the absolute value taken during
			// execution.
			infix = " log(abs(" + successors.get(0).getInfixMatlab() + ")) ";
		}
		return infix;
	}
	
	@Override
	public String toPrefixNotationPython() {
		if(this.hasConstantValue == true){
			prefixPython = " " + constantValue;
		} else {
			// Python prefix is a bracketed list literal whose head is the quoted "Log" and whose
			// second element is the child's own prefix text.
			prefixPython =  " [\"Log\"," + successors.get(0).toPrefixNotationPython() + "]";
		}
		return prefixPython;
	}

}
