/*
 * Evaluates a generalised Gaussian exp(-|c0| * (x^2)^(1+|c1|)), where the two constants sit in
 * successor slots 0 and 1 and the input subtree x sits in slot 2. The execute methods read
 * successor outputs that must already be computed. They fill this node's arrays, sized from
 * SymbolicRegressionInstance, for the current samples, the checking data, every next state and
 * action pair, or only the policy's action for each next state. A NaN or infinite sample is stored
 * as 0 and marks the node invalid, while the remaining samples are still computed. The text
 * methods print the formula in prefix, infix and Matlab form.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeGeneralGauss extends SNGPNode {
	
	/**
	 * Three successors: the two constants c0 and c1 in slots 0 and 1, and the function subtree x
	 * in slot 2.
	 */
	public SNGPNodeGeneralGauss()
	{
		nodeType = NodeType.FUNCTION;
		name = "GeneralGauss";
		arity = 3;
		initializeSuccTypes();
		successorType[0] = NodeType.CONSTANT;
		successorType[1] = NodeType.CONSTANT;
		successorType[2] = NodeType.FUNCTION;
	}

	@Override
	public SNGPNodeGeneralGauss copyConstructor(boolean withOutputArrays){
		// Builds a fresh node, copies this node's field values into it, and passes
		// withOutputArrays on to copyOutputArrays.
		SNGPNodeGeneralGauss node = new SNGPNodeGeneralGauss();
		node.copyValues(this);
		node.copyOutputArrays(this,withOutputArrays);
		return node;
	}
	
	// calculates output of the node: exp(-|c0| * (x^2)^(1+|c1|)), x being the third successor
	@Override
	public void executeNodeOnCurrentStates() {
		// Reallocated only when the sample count changes; otherwise the previous array is
		// overwritten in place.
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length)
		{
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		// If any of the three successors is invalid, this node is invalidated before any sample is
		// computed.
		if (successors.get(0).correctValue && successors.get(1).correctValue && successors.get(2).correctValue)
		{
			for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
			{
				// Worked: c0=1, c1=0, x=2 gives 4^1=4 and exp(-4)≈0.018. x^2 is never negative and
				// the exponent is at least 1, so for finite inputs the result lies in [0,1]. NaN
				// can still come from a NaN input, or from c0=0 multiplied by an infinite power.
				Double temp = Math.exp(-Math.abs(successors.get(0).outputOnCurrentStates[i])*(Math.pow(Math.pow(successors.get(2).outputOnCurrentStates[i],2), 1+Math.abs(successors.get(1).outputOnCurrentStates[i]))));
				// The bad sample is written as 0 and the node is marked invalid, but the loop
				// keeps going and resetReevaluate is not called in this branch.
				if (temp.isNaN() || temp.isInfinite())
				{
					this.outputOnCurrentStates[i] = 0;
					correctValue=false;
				}
				else
				{
					this.outputOnCurrentStates[i] = temp;
				}
			}
		}
		else
		{
			correctValue = false;
			resetReevaluate();
		}
		
	}

	@Override
	public void executeNodeOnDataCheckingVariables() {
		// The checking data is evaluated with no validity test and no resizing, so the output
		// array must already be long enough for every column of dataCheckingVariables.
		for (int i=0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length; i++)
		{
			this.outputOnDataCheckingVariables[i] = Math.exp(-Math.abs(successors.get(0).outputOnDataCheckingVariables[i])*(Math.pow(Math.pow(successors.get(2).outputOnDataCheckingVariables[i],2), 1+Math.abs(successors.get(1).outputOnDataCheckingVariables[i]))));
		}
	}

	@Override
	public void executeNodeOnNextStates() {
		// Rows follow currentNextStates, and each row is sized to numOfActions; the arrays are
		// rebuilt only when the row count changes.
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length)
		{
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i=0; i<outputOnNextStates.length; i++)
			{
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		if (successors.get(0).correctValue && successors.get(1).correctValue && successors.get(2).correctValue)
		{
			for (int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
			{
				for (int j=0; j<SymbolicRegressionInstance.numOfActions; j++)
				{
					// Same formula for next state i under action j; a bad value is stored as 0 and
					// the loop continues.
					Double temp = Math.exp(-Math.abs(successors.get(0).outputOnNextStates[i][j])*(Math.pow(Math.pow(successors.get(2).outputOnNextStates[i][j],2), 1+Math.abs(successors.get(1).outputOnNextStates[i][j]))));
					if (temp.isNaN() || temp.isInfinite())
					{
						this.outputOnNextStates[i][j] = 0;
						correctValue=false;
					}
					else
					{
						this.outputOnNextStates[i][j] = temp;
					}
				}
			}
		}
		else
		{
			correctValue = false;
			resetReevaluate();
		}
	}

	// calculates output of the node
	@Override
	public void executeNodeOnNextStateByPolicy() {
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length)
		{
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i=0; i<outputOnNextStates.length; i++)
			{
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		if (successors.get(0).correctValue && successors.get(1).correctValue && successors.get(2).correctValue)
		{
			for (int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
			{
				// Only action policy[i] is evaluated for each next state; the other entries in row
				// i keep their earlier values.
				Double temp = Math.exp(-Math.abs(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]])*(Math.pow(Math.pow(successors.get(2).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]],2), 1+Math.abs(successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]))));
				if (temp.isNaN() || temp.isInfinite())
				{
					this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = 0;
					correctValue=false;
				}
				else
				{
					this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
				}
			}
		}
		else
		{
			correctValue = false;
			resetReevaluate();
		}
	}
	

	// returns String represents loaded tree
	@Override
	public String toPrefixNotation() {
		prefix = " gen_gauss";
		for (int i=0; i<successors.size(); i++)
			prefix += " " + successors.get(i).getPrefix();
		return prefix;
	}
	
	@Override
	public String toInfixNotation() {
		// The infix form passes the three successors as arguments in slot order: c0, c1, x.
		if (this.calculateHasConstantValue(true))
		{	
			infix = constantValue + "";
		}
		else
		{
			infix = " sngp_gen_gauss" + "(" + successors.get(0).getInfix() + ", " + successors.get(1).getInfix() + ", " + successors.get(2).getInfix() + ") ";
		}
		return infix;
	}

	@Override
	public String toInfixNotationMatlab() {
		// Uses the stored flag rather than calculateHasConstantValue. The Matlab text spells out
		// the formula with power and .^ so that it applies element by element to vectors.
		if (this.hasConstantValue)
		{	
			infix = constantValue + "";
		}
		else
		{
			infix = " exp(-abs(" + successors.get(0).getInfixMatlab() + ") * (power(" + successors.get(2).getInfixMatlab() + ",2) .^ (1 + abs(" + successors.get(1).getInfixMatlab() + "))))";
		
		}
		return infix;
	}
	@Override
	public String toPrefixNotationPython() {
		return "TODO";
	}
}
