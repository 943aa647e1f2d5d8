/*
 * Function node that multiplies four generalized Gaussian bumps, one for each function input, each
 * shaped by its own pair of constant inputs. Factor k is exp(-|c2k| * (xk^2)^(1 + |c2k+1|)), where
 * the c values come from successors 0-7 and xk from successor 8+k. The same formula runs over four
 * data layouts: current-state samples, data-checking samples, every next state with every action,
 * and every next state with only the policy's action. Each evaluation reads all twelve successors'
 * output arrays at the same index, so those successors must already have been evaluated in the
 * pass.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

/**
 * Each exponent is -|c| times a non-negative power, so every finite factor, and therefore every
 * finite output, lies between 0 and 1.
 */
public class SNGPNodeGeneralGauss4D extends SNGPNode
{
	public SNGPNodeGeneralGauss4D()
	{
		//
		// variables
		//
		nodeType = NodeType.FUNCTION;
		name = "GeneralGauss4D";
		arity = 12;
		
		initializeSuccTypes();
		
		// Slots 0-7 are constants used in pairs: even slot 2k multiplies the exponent of factor k,
		// and odd slot 2k+1 lifts its power above 1.
		successorType[0]=NodeType.CONSTANT;
		successorType[1]=NodeType.CONSTANT;
		successorType[2]=NodeType.CONSTANT;
		successorType[3]=NodeType.CONSTANT;
		successorType[4]=NodeType.CONSTANT;
		successorType[5]=NodeType.CONSTANT;
		successorType[6]=NodeType.CONSTANT;
		successorType[7]=NodeType.CONSTANT;
		
		// Slots 8-11 are the four function inputs, one for each factor.
		successorType[8]=NodeType.FUNCTION;
		successorType[9]=NodeType.FUNCTION;
		successorType[10]=NodeType.FUNCTION;
		successorType[11]=NodeType.FUNCTION;
	}
	
	/**
	 * Starts from a fresh node so that name, arity and slot types come from the constructor, then
	 * copies the source's values and passes withOutputArrays on to copyOutputArrays.
	 */
	public SNGPNodeGeneralGauss4D copyConstructor(boolean withOutputArrays)
	{
		SNGPNodeGeneralGauss4D node = new SNGPNodeGeneralGauss4D();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}
	
	/**
	 * Fills outputOnCurrentStates with one product for each sample column of currentDataX. If any
	 * successor is flagged incorrect, the node marks itself incorrect, calls resetReevaluate and
	 * returns without writing. A non-finite product stores 0 for that sample and flags the node,
	 * but the loop still goes on to the remaining samples.
	 */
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
		for(int i=0; i<successors.size(); i++)
			if(!successors.get(i).correctValue)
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
			// Worked example: c0 = 1, c1 = 0, x = 2 gives exp(-1 * 4^1) = exp(-4) ≈ 0.018, and c1
			// = 1 gives exp(-16), so the odd constant sharpens the falloff. Squaring before the
			// power keeps the base non-negative, because pow of a negative base with a fractional
			// exponent is NaN.
			Double g1 = Math.exp( -Math.abs(successors.get(0).outputOnCurrentStates[i]) * Math.pow(Math.pow(successors.get(8).outputOnCurrentStates[i],2.0),(1.0+Math.abs(successors.get(1).outputOnCurrentStates[i]))) );
			Double g2 = Math.exp( -Math.abs(successors.get(2).outputOnCurrentStates[i]) * Math.pow(Math.pow(successors.get(9).outputOnCurrentStates[i],2.0),(1.0+Math.abs(successors.get(3).outputOnCurrentStates[i]))) );
			Double g3 = Math.exp( -Math.abs(successors.get(4).outputOnCurrentStates[i]) * Math.pow(Math.pow(successors.get(10).outputOnCurrentStates[i],2.0),(1.0+Math.abs(successors.get(5).outputOnCurrentStates[i]))) );
			Double g4 = Math.exp( -Math.abs(successors.get(6).outputOnCurrentStates[i]) * Math.pow(Math.pow(successors.get(11).outputOnCurrentStates[i],2.0),(1.0+Math.abs(successors.get(7).outputOnCurrentStates[i]))) );
			Double temp = g1*g2*g3*g4;
			// NaN arises from a NaN input or from a zero constant meeting an infinite power (0 *
			// Infinity inside exp).
			if(temp.isNaN() || temp.isInfinite())
			{
				outputOnCurrentStates[i] = 0;
				correctValue = false;
			}
			else
				outputOnCurrentStates[i] = temp;
		}
	}
	
	/**
	 * Writes the same product for every data-checking sample. It does not resize the array, check
	 * successor flags or filter non-finite values, so outputOnDataCheckingVariables must already
	 * hold dataCheckingVariables[0].length entries.
	 */
	public void executeNodeOnDataCheckingVariables()
	{
		//
		// calculate output
		//
		for(int i=0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length; i++)
		{
			Double g1 = Math.exp( -Math.abs(successors.get(0).outputOnDataCheckingVariables[i]) * Math.pow(Math.pow(successors.get(8).outputOnDataCheckingVariables[i],2.0),(1.0+Math.abs(successors.get(1).outputOnDataCheckingVariables[i]))) );
			Double g2 = Math.exp( -Math.abs(successors.get(2).outputOnDataCheckingVariables[i]) * Math.pow(Math.pow(successors.get(9).outputOnDataCheckingVariables[i],2.0),(1.0+Math.abs(successors.get(3).outputOnDataCheckingVariables[i]))) );
			Double g3 = Math.exp( -Math.abs(successors.get(4).outputOnDataCheckingVariables[i]) * Math.pow(Math.pow(successors.get(10).outputOnDataCheckingVariables[i],2.0),(1.0+Math.abs(successors.get(5).outputOnDataCheckingVariables[i]))) );
			Double g4 = Math.exp( -Math.abs(successors.get(6).outputOnDataCheckingVariables[i]) * Math.pow(Math.pow(successors.get(11).outputOnDataCheckingVariables[i],2.0),(1.0+Math.abs(successors.get(7).outputOnDataCheckingVariables[i]))) );
			outputOnDataCheckingVariables[i] = g1*g2*g3*g4;
		}
	}
	
	/**
	 * Fills the full grid: row i for each next state and column j for each action below
	 * numOfActions, with the same 0-and-flag handling for non-finite cells.
	 */
	public void executeNodeOnNextStates()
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
		for(int i=0; i<successors.size(); i++)
			if(!successors.get(i).correctValue)
			{
				correctValue = false;
				resetReevaluate();
				return;
			}
		
		//
		// calculating for all next states and all actions output
		//
		for(int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
		{
			for(int j=0; j<SymbolicRegressionInstance.numOfActions; j++)
			{
				Double g1 = Math.exp( -Math.abs(successors.get(0).outputOnNextStates[i][j]) * Math.pow(Math.pow(successors.get(8).outputOnNextStates[i][j],2.0),(1.0+Math.abs(successors.get(1).outputOnNextStates[i][j]))) );
				Double g2 = Math.exp( -Math.abs(successors.get(2).outputOnNextStates[i][j]) * Math.pow(Math.pow(successors.get(9).outputOnNextStates[i][j],2.0),(1.0+Math.abs(successors.get(3).outputOnNextStates[i][j]))) );
				Double g3 = Math.exp( -Math.abs(successors.get(4).outputOnNextStates[i][j]) * Math.pow(Math.pow(successors.get(10).outputOnNextStates[i][j],2.0),(1.0+Math.abs(successors.get(5).outputOnNextStates[i][j]))) );
				Double g4 = Math.exp( -Math.abs(successors.get(6).outputOnNextStates[i][j]) * Math.pow(Math.pow(successors.get(11).outputOnNextStates[i][j],2.0),(1.0+Math.abs(successors.get(7).outputOnNextStates[i][j]))) );
				Double temp = g1*g2*g3*g4;
				if(temp.isNaN() || temp.isInfinite())
				{
					outputOnNextStates[i][j] = 0;
					correctValue = false;
				}
				else
					outputOnNextStates[i][j] = temp;
			}
		}
	}
	
	/**
	 * Recomputes only cell [i][policy[i]] for each next state i, so policy needs a valid action
	 * index for every row; the other cells in each row keep what earlier calls left there.
	 */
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
		for(int i=0; i<successors.size(); i++)
			if(!successors.get(i).correctValue)
			{
				correctValue = false;
				resetReevaluate();
				return;
			}
		
		//
		// calculating for all next states the output of the action chosen by the policy
		//
		for(int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
		{
			// For example, policy[2] = 1 recomputes only outputOnNextStates[2][1], using every
			// successor's [2][1] entry.
			Double g1 = Math.exp( -Math.abs(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]) * Math.pow(Math.pow(successors.get(8).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]],2.0),(1.0+Math.abs(successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]))) );
			Double g2 = Math.exp( -Math.abs(successors.get(2).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]) * Math.pow(Math.pow(successors.get(9).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]],2.0),(1.0+Math.abs(successors.get(3).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]))) );
			Double g3 = Math.exp( -Math.abs(successors.get(4).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]) * Math.pow(Math.pow(successors.get(10).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]],2.0),(1.0+Math.abs(successors.get(5).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]))) );
			Double g4 = Math.exp( -Math.abs(successors.get(6).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]) * Math.pow(Math.pow(successors.get(11).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]],2.0),(1.0+Math.abs(successors.get(7).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]))) );
			Double temp = g1*g2*g3*g4;
			if(temp.isNaN() || temp.isInfinite())
			{
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = 0;
				correctValue = false;
			}
			else
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
		}
	}
	
	/**
	 * Space-separated prefix form: the operator token followed by each successor's getPrefix
	 * result in slot order, kept in the prefix field and also returned.
	 */
	public String toPrefixNotation()
	{
		prefix = " gen_gauss_4d";
		for(int i=0; i<successors.size(); i++)
			prefix += " " + successors.get(i).getPrefix();
		return prefix;
	}
	
	/**
	 * Shows the folded constant when calculateHasConstantValue(true) reports one; otherwise it
	 * shows a call listing all twelve successor infix strings in slot order.
	 */
	public String toInfixNotation()
	{
		// Empty before the first argument and ", " after it, so the list has no leading or
		// trailing separator.
		String comma = "";
		if(calculateHasConstantValue(true))
			infix = "" + constantValue;
		else
		{
			infix = " sngp_gen_gauss_4d(";
			for(int i=0; i<successors.size(); i++)
			{
				infix += comma + successors.get(i).getInfix();
				comma = ", ";
			}
			infix += ") ";
		}
		return infix;
	}
	
	/**
	 * Reads the hasConstantValue field instead of recomputing it, so it reflects the latest
	 * constant check. It uses the element-wise operators .^ and .* so the expression evaluates
	 * over whole sample vectors.
	 */
	public String toInfixNotationMatlab()
	{
		if(hasConstantValue)
			infix = constantValue + "";
		else
		{
			String g1 = " exp(-abs(" + successors.get(0).getInfixMatlab() + ") * (power(" +successors.get(8).getInfixMatlab() + ",2)" + " .^ (1 + abs(" + successors.get(1).getInfixMatlab() + "))))";
			
			String g2 = " exp(-abs(" + successors.get(2).getInfixMatlab() + ") * (power(" +successors.get(9).getInfixMatlab() + ",2)" + " .^ (1 + abs(" + successors.get(3).getInfixMatlab() + "))))";
			
			String g3 = " exp(-abs(" + successors.get(4).getInfixMatlab() + ") * (power(" +successors.get(10).getInfixMatlab() + ",2)" + " .^ (1 + abs(" + successors.get(5).getInfixMatlab() + "))))";
			
			String g4 = " exp(-abs(" + successors.get(6).getInfixMatlab() + ") * (power(" +successors.get(11).getInfixMatlab() + ",2)" + " .^ (1 + abs(" + successors.get(7).getInfixMatlab() + "))))";
			
			infix = g1 + " .*" + g2 + " .*" + g3 + " .*" + g4;
		}
		return infix;
	}
	
	public String toPrefixNotationPython()
	{
		return "TODO";
	}
}
