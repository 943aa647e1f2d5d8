/*
 * Function node computing sin(x + c), where x is the function input in slot 0 and c the constant
 * in slot 1, so the constant shifts the phase. Evaluation reads both successors at the same index
 * over current-state samples, data-checking samples, the next-state by action grid, or each next
 * state's policy action. A successor flagged incorrect, or a non-finite result, makes the node
 * mark itself incorrect, call resetReevaluate and return at once.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeGeneralSine extends SNGPNode
{
	public SNGPNodeGeneralSine()
	{
		//
		// variables
		//
		nodeType = NodeType.FUNCTION;
		name = "GeneralSine";
		arity = 2;
		
		initializeSuccTypes();
		
		// The constant in slot 1 is added to the function input before the sine is taken.
		successorType[0]=NodeType.FUNCTION;
		successorType[1]=NodeType.CONSTANT;
	}
	
	/**
	 * Fresh instance for constructor-set metadata, then inherited value copy, with
	 * withOutputArrays handed to copyOutputArrays.
	 */
	public SNGPNodeGeneralSine copyConstructor(boolean withOutputArrays)
	{
		SNGPNodeGeneralSine node = new SNGPNodeGeneralSine();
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
		{
			// Example: x = 0 and c = π/2 give sin(π/2) = 1 for that sample.
			Double temp = Math.sin(successors.get(0).outputOnCurrentStates[i]+successors.get(1).outputOnCurrentStates[i]);
			// Math.sin returns NaN for a NaN or infinite argument. The first such sample ends the
			// pass, so the entries after it keep the previous call's values.
			if(temp.isNaN() || temp.isInfinite())
			{
				correctValue = false;
				resetReevaluate();
				return;
			}
			else
				outputOnCurrentStates[i] = temp;
		}
	}
	
	/**
	 * No resize, successor check or NaN check here, so the output array must already cover
	 * dataCheckingVariables[0].length samples.
	 */
	public void executeNodeOnDataCheckingVariables()
	{
		//
		// calculate output
		//
		for(int i=0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length; i++)
			outputOnDataCheckingVariables[i] = Math.sin(successors.get(0).outputOnDataCheckingVariables[i]+successors.get(1).outputOnDataCheckingVariables[i]);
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
			// The outer length decides reallocation; each new row gets numOfActions columns.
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
				{
					Double temp = Math.sin(successors.get(0).outputOnNextStates[i][j]+successors.get(1).outputOnNextStates[i][j]);
					// The return leaves both loops, so cells after a non-finite one stay as they
					// were.
					if(temp.isNaN() || temp.isInfinite())
					{
						correctValue = false;
						resetReevaluate();
						return;
					}
					else
						outputOnNextStates[i][j] = temp;
				}
		}
		else
		{
			// One input is flagged incorrect, so the node takes the same flag and leaves the grid
			// unwritten.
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
			{
				// Only column policy[i] is written for each row; for example, policy[0] = 2
				// updates [0][2] from both successors' [0][2] entries.
				Double temp = Math.sin(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]+successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
				if(temp.isNaN() || temp.isInfinite())
				{
					correctValue = false;
					resetReevaluate();
					return;
				}
				else
					outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
			}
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
		prefix = " gen_sine";
		for(int i=0; i<successors.size(); i++)
			prefix += " " + successors.get(i).getPrefix();
		return prefix;
	}
	
	/**
	 * Folded constant when calculateHasConstantValue(true) holds; otherwise the call shows the sum
	 * the evaluation uses.
	 */
	public String toInfixNotation()
	{
		if(calculateHasConstantValue(true))
			infix = "" + constantValue;
		else
			infix = " sngp_gen_sine(" + successors.get(0).getInfix() + " + " + successors.get(1).getInfix() + ") ";
		return infix;
	}
	
	/**
	 * Uses the stored hasConstantValue flag from the last check rather than computing it again.
	 */
	public String toInfixNotationMatlab()
	{
		if(hasConstantValue)
			infix = constantValue + "";
		else
			infix = " sin(" + successors.get(0).getInfixMatlab() + " + " + successors.get(1).getInfixMatlab() + ") ";
		return infix;
	}
	
	public String toPrefixNotationPython()
	{
		return "TODO";
	}
}
