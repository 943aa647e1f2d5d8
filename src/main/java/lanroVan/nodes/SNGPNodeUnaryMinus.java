/*
 * Negates the value of its single child node in each evaluation mode: the current data points, the
 * data-checking points, and the next states for each action or only for the action the policy
 * picks. Each mode reads shared static data sizes from SymbolicRegressionInstance and reads the
 * child's output buffer, so the child must be evaluated first. In the current-state and next-state
 * modes, the buffer is resized to match the data, and a child marked incorrect marks this node
 * incorrect too. The node also renders itself as prefix, infix, MATLAB infix and Python
 * nested-list text.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeUnaryMinus extends SNGPNode {

	public SNGPNodeUnaryMinus() {
		super();
		nodeType = NodeType.FUNCTION;
		name = "UnaryMinus";
		arity = 1;
		
		initializeSuccTypes();
		
		successorType[0] = NodeType.FUNCTION;
	}
	
	@Override
	public SNGPNodeUnaryMinus copyConstructor(boolean withOutputArrays) {

		SNGPNodeUnaryMinus node = new SNGPNodeUnaryMinus();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		
		return node;
	}

	@Override
	public void executeNodeOnCurrentStates(){
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length)
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
	
		// When the child's value is invalid, this node is flagged invalid and returns early,
		// leaving its buffer holding earlier contents.
		if (successors.get(0).correctValue == false){
			correctValue = false;
			resetReevaluate();
			return;
		}
		
		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++){
			outputOnCurrentStates[i] = - successors.get(0).outputOnCurrentStates[i];
				
		}
	}
	
	@Override
	public void executeNodeOnDataCheckingVariables(){
		for (int i=0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length; i++)
			outputOnDataCheckingVariables[i] = - successors.get(0).outputOnDataCheckingVariables[i];
	}
	
	
	@Override
	public void executeNodeOnNextStates() {
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length){
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i=0; i<outputOnNextStates.length; i++)
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
		}
		
		if (successors.get(0).correctValue == false){
			correctValue = false;
			resetReevaluate();
			return;
		}
		
		for (int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
			for (int j=0; j<SymbolicRegressionInstance.numOfActions; j++){
				outputOnNextStates[i][j] = - successors.get(0).outputOnNextStates[i][j];
			}		
	}

	@Override
	public void executeNodeOnNextStateByPolicy() {
		
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length){
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i=0; i<outputOnNextStates.length; i++)
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
		}
		
		if (successors.get(0).correctValue == false){
			correctValue = false;
			resetReevaluate();
			return;
		}
		
		// Only the column of the action chosen by the policy is written, e.g. policy[2] = 1 writes
		// outputOnNextStates[2][1]; other action columns keep whatever they held before.
		for (int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++){
			outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = 
					- successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]];
		}
		
	}

	@Override
	public String toPrefixNotation(){
		// The prefix string is rebuilt on every call from the " um" token and each child's prefix,
		// so a child " x0" yields " um x0".
		prefix = " um";
		for (int i=0; i<successors.size(); i++)
			prefix += " " + successors.get(i).getPrefix();
		return prefix;
	}
	
	@Override
	public String toInfixNotation(){
		// The constant check is recomputed here, so a constant subtree prints as its number;
		// otherwise a child x0 prints as " - (x0) ".
		if (calculateHasConstantValue(true))
			infix = "" + constantValue;
		else
			infix = " - (" + successors.get(0).getInfix() + ") ";
		return infix;
	}
	
	@Override
	public String toInfixNotationMatlab(){
		// Unlike toInfixNotation, this reads the stored hasConstantValue flag without recomputing
		// it.
		if (hasConstantValue)
			infix = "" + constantValue;
		else
			infix = " - (" + successors.get(0).getInfixMatlab() + ") ";
		return infix;
	}
	
	@Override
	public String toPrefixNotationPython(){
		// A non-constant child x0 produces the list text [\"Minus\", \"Var(1)\"] with escaped
		// quotes.
		if (hasConstantValue)
			prefixPython = " " + constantValue;
		else
			prefixPython = " [\"Minus\"," + successors.get(0).toPrefixNotationPython() + "]";
		return prefixPython;
	}
	
}
