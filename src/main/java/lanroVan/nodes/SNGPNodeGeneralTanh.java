/*
 * Function node computing tanh(x * c), where x is the function input in slot 0 and c the constant
 * in slot 1, so the constant scales the slope and every finite result lies in [-1, 1]. The product
 * is evaluated over current-state samples, data-checking samples, the full next-state by action
 * grid, or only each next state's policy action, always reading both successors at the same index.
 * A successor flagged incorrect makes the node mark itself incorrect, call resetReevaluate and
 * return before writing. Results are stored without a finiteness check; Math.tanh maps infinite
 * arguments to ±1, so only a NaN product such as 0 times infinity gives NaN.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeGeneralTanh extends SNGPNode
{
	public SNGPNodeGeneralTanh()
	{
		//
		// variables
		//
		nodeType = NodeType.FUNCTION;
		name = "GeneralTanh";
		arity = 2;
		
		initializeSuccTypes();
		
		// The constant in slot 1 multiplies the function input inside the tanh.
		successorType[0]=NodeType.FUNCTION;
		successorType[1]=NodeType.CONSTANT;
	}
	
	/**
	 * Fresh instance for constructor-set metadata, then inherited value copy, with
	 * withOutputArrays handed to copyOutputArrays.
	 */
	public SNGPNodeGeneralTanh copyConstructor(boolean withOutputArrays)
	{
		SNGPNodeGeneralTanh node = new SNGPNodeGeneralTanh();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}
	
	public void executeNodeOnCurrentStates()
	{
		//
		// initialise outputOnCurrentStates array if needed
		//
		if(outputOnCurrentStates.length!=SymbolicRegressionInstance.currentDataX[0].length)
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		
		//
		// checking if succ was correctly calculated
		//
		if(!successors.get(0).correctValue || !successors.get(1).correctValue)
		{
			correctValue = false;
			resetReevaluate();
			return;
		}
		
		//
		// calculate output
		//
		for(int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
			outputOnCurrentStates[i] = Math.tanh(successors.get(0).outputOnCurrentStates[i] * successors.get(1).outputOnCurrentStates[i]);
	}
	
	/**
	 * Same product with no resize or successor check, so the array must already cover
	 * dataCheckingVariables[0].length samples.
	 */
	public void executeNodeOnDataCheckingVariables()
	{
		//
		// calculate output
		//
		for(int i=0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length; i++)
			outputOnDataCheckingVariables[i] = Math.tanh(successors.get(0).outputOnDataCheckingVariables[i] * successors.get(1).outputOnDataCheckingVariables[i]);
	}
	
	//
	// calculating for all next states and all actions at once
	//
	public void executeNodeOnNextStates()
	{
		//
		// initialise outputOnNextStates array if needed
		//
		if(outputOnNextStates.length!=SymbolicRegressionInstance.currentNextStates.length)
		{
			// Rows are reallocated with numOfActions columns only when the next-state count
			// changes.
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for(int i=0; i<outputOnNextStates.length; i++)
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
		}
		
		//
		// checking if succ was correctly calculated
		//
		if(successors.get(0).correctValue && successors.get(1).correctValue)
		{
			//
			// calculating for all next states and all actions output
			//
			for(int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
				for(int j=0; j<SymbolicRegressionInstance.numOfActions; j++)
					outputOnNextStates[i][j] = Math.tanh(successors.get(0).outputOnNextStates[i][j] * successors.get(1).outputOnNextStates[i][j]);
		}
		else
		{
			// One input is flagged incorrect, so the grid is left unwritten.
			correctValue = false;
			resetReevaluate();
			return;
		}
	}
	
	//
	// calculating for all next states, but only for the action chosen by the policy
	//
	public void executeNodeOnNextStateByPolicy()
	{
		//
		// initialise outputOnNextStates array if needed
		//
		if(outputOnNextStates.length!=SymbolicRegressionInstance.currentNextStates.length)
		{
			// Same reallocation rule as the full-grid method, since both methods share
			// outputOnNextStates.
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for(int i=0; i<outputOnNextStates.length; i++)
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
		}
		
		//
		// checking if succ was correctly calculated
		//
		if(successors.get(0).correctValue && successors.get(1).correctValue)
		{
			//
			// calculating for all next states the output of the policy action
			//
			for(int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = Math.tanh(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] * successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
		}
		else
		{
			correctValue = false;
			resetReevaluate();
			return;
		}
	}
	
	/**
	 * Operator token followed by the slot 0 and then slot 1 prefix strings.
	 */
	public String toPrefixNotation()
	{
		prefix = " gen_tanh";
		for(int i=0; i<successors.size(); i++)
			prefix += " " + successors.get(i).getPrefix();
		return prefix;
	}
	
	/**
	 * Prints the constant (slot 1) before the function input (slot 0); multiplication makes the
	 * order irrelevant to the value.
	 */
	public String toInfixNotation()
	{
		if(calculateHasConstantValue(true))
			infix = "" + constantValue;
		else
			infix = " sngp_gen_tanh(" + successors.get(1).getInfix() + " * " + successors.get(0).getInfix() + ") ";
		return infix;
	}
	
	/**
	 * Uses the stored hasConstantValue flag from the last check and the same operand order as the
	 * infix form.
	 */
	public String toInfixNotationMatlab()
	{
		if(hasConstantValue)
			infix = constantValue + "";
		else
			infix = " tanh(" + successors.get(1).getInfixMatlab() + " * " + successors.get(0).getInfixMatlab() + ") ";
		return infix;
	}
	
	/**
	 * Builds a nested list form ["Tanh", ["Mul2", c, x]], with the constant's rendering first and
	 * the function input's second, and stores it in prefixPython.
	 */
	public String toPrefixNotationPython()
	{
		if(hasConstantValue)
			prefixPython = " " + constantValue;
		else
		{
			String par0 = successors.get(0).toPrefixNotationPython();
			String par1 = successors.get(1).toPrefixNotationPython();
			prefixPython = " [\"Tanh\", [\"Mul2\"," + par1 + "," + par0 + "]]";
		}
		return prefixPython;
	}
}
