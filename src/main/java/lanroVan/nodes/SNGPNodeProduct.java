/*
 * Multiplies the outputs of all non-null successors element by element, and renders that product
 * as prefix, infix and MATLAB text. Each execute method reads the successors' output arrays, so
 * the successors must already be evaluated on the same data. If a successor is flagged, this node
 * flags itself, calls resetReevaluate and returns without writing. Results go into reused arrays
 * whose sizes come from the static data in SymbolicRegressionInstance.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeProduct extends SNGPNodeFuncVarArgSet {

	public SNGPNodeProduct() {
		name = "Product";
	}

	@Override
	public SNGPNodeProduct copyConstructor(boolean withOutputArrays) {
		SNGPNodeProduct node = new SNGPNodeProduct();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}

	@Override
	public void executeNodeOnCurrentStates() {
		// The array is reallocated only when the sample count changes, so later evaluations on
		// data of the same size reuse it.
		if(outputOnCurrentStates.length!=SymbolicRegressionInstance.currentDataX[0].length){ // initialize the array
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		for(SNGPNode s: successors){
			if(s!=null && !s.correctValue){
				correctValue = false;
				resetReevaluate();
				return;
			}
		}
		for(int i = 0; i<SymbolicRegressionInstance.currentDataX[0].length; i++){
			// The product starts from 1.0, so null successors are simply skipped and a node with
			// none yields 1.0. For example, outputs 2, -3 and a null slot give 1.0*2*-3 = -6.
			Double temp = 1.0;
			for(SNGPNode s: successors){
				if(s!=null){
					temp = temp*s.outputOnCurrentStates[i];
				}
			}
			// A NaN or an overflow, such as 1e200*1e200 becoming Infinity, is stored as 0.0 and
			// flags the node. The loop still fills the remaining samples.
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
			Double temp = 1.0;
			for(SNGPNode s: successors){						
				if(s!=null){
					temp = temp*s.outputOnDataCheckingVariables[i];
				}
			}
			// No NaN or infinity check is made here, so such values are stored as computed.
			outputOnDataCheckingVariables[i] = temp;
		}
	}

	
	
	
	//--------------------- Reinforcement Learning (RL) ----------------------------
	@Override
	public void executeNodeOnNextStates() {
		// Only the outer length is compared, so rows get numOfActions slots only when the number
		// of states changes.
		if(outputOnNextStates.length!=SymbolicRegressionInstance.currentNextStates.length){ // initialize the array
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for(int i = 0; i<outputOnNextStates.length; i++)
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
		}
		for(SNGPNode s: successors){
			if(s!=null && !s.correctValue){
				correctValue = false;
				resetReevaluate();
				return;
			}
		}
		for(int i = 0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
			for(int j = 0; j<SymbolicRegressionInstance.numOfActions; j++){
				Double temp = 1.0;
				for(SNGPNode s: successors){
					if(s!=null){
						temp = temp*s.outputOnNextStates[i][j];
					}
				}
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
		for(SNGPNode s: successors){
			if(s!=null && !s.correctValue){
				correctValue = false;
				resetReevaluate();
				return;
			}
		}
		// For each state, only the action chosen by policy[i] is computed; the other columns of
		// the row keep whatever they held before.
		for(int i = 0; i<SymbolicRegressionInstance.currentNextStates.length; i++){
			Double temp = 1.0;
			for(SNGPNode s: successors){
				if(s!=null)
					temp = temp*s.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]];
			}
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
		prefix = " Product";
		for(int i = 0; i< successors.size(); i++)
			if(successors.get(i)!=null)
				prefix = prefix +" "+ successors.get(i).getPrefix();
		return prefix;
	}

	
	@Override
	public String toInfixNotation() {
		// When calculateHasConstantValue(true) reports a constant, that number replaces the whole
		// subtree text.
		if(calculateHasConstantValue(true)){
			infix = "" + constantValue;
		}else{
			infix = " product(";
			String comma = "";
			for(int i=0; i<successors.size(); i++){
				if(successors.get(i)!=null){
					infix += comma+   successors.get(i).getInfix();
					comma = " , ";
				}
			}
			infix = infix + ") ";
		}
		return infix;
	}
	public String toInfixNotationMatlab() {
		// Unlike the infix form, this reads the stored hasConstantValue flag without recomputing
		// it, and it joins the factors with MATLAB's element-wise .* operator.
		if(hasConstantValue){
			infix = "" + constantValue;
		}else{
			infix = " (";
			String comma = "";
			for(int i=0; i<successors.size(); i++){
				if(successors.get(i)!=null){
					infix += comma+   successors.get(i).getInfixMatlab();
					comma = " .* ";
				}
			}
			infix = infix + ") ";
		}
		return infix;
	}
	
	@Override
	public String toPrefixNotationPython() {
		return "TODO";
	}
}
