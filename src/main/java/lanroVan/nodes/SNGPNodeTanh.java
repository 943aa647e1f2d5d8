/*
 * Unary expression-graph node that applies the hyperbolic tangent, element by element, to the
 * outputs of its single successor. Each execute method reads the matching array of
 * successors.get(0), so the successor must be evaluated first. An invalid successor, or a NaN or
 * infinite result, clears correctValue and stops evaluation. Input sizes come from the shared
 * static fields of SymbolicRegressionInstance. The to*Notation methods render the node as text and
 * collapse a constant subtree to its value.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeTanh extends SNGPNode
{

	/**
	 * initializeSuccTypes runs after arity is set and before successorType[0] is filled, so the
	 * one input slot takes a FUNCTION node.
	 */
	public SNGPNodeTanh()
	{
		super();
		nodeType = NodeType.FUNCTION;
		name = "Tanh";
		arity = 1;
		initializeSuccTypes();
		successorType[0] = NodeType.FUNCTION;
		
	}
	
	
	@Override
	public SNGPNodeTanh copyConstructor(boolean withOutputArrays)
	{
		SNGPNodeTanh node = new SNGPNodeTanh();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}
	
	
	@Override
	public void executeNodeOnCurrentStates()
	{
		int i;
		Double temp;
				
		// The buffer is reallocated only when the sample count changes, so evaluations on
		// equal-sized data reuse it.
		if (this.outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) this.outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
	
			if (!successors.get(0).correctValue)
			{
				correctValue = false;
				resetReevaluate();
				return;
			}
			else
			{
				for (i=0 ; i<SymbolicRegressionInstance.currentDataX[0].length ; i++)
				{
					temp = Math.tanh(successors.get(0).outputOnCurrentStates[i]);	
					// Math.tanh gives a value in [-1, 1] for every non-NaN input, even infinity,
					// so this check rejects NaN inputs; entries after the failing sample stay
					// unwritten.
					if (temp.isNaN() || temp.isInfinite()) {correctValue = false; resetReevaluate(); return;}
					outputOnCurrentStates[i] = temp;
				}
			}
	}
	
	
	@Override
	public void executeNodeOnDataCheckingVariables()
	{
		int i;
		
		// Nothing is resized or checked here, so the output array must already hold
		// dataCheckingVariables[0].length entries.
		for (i=0 ; i<SymbolicRegressionInstance.dataCheckingVariables[0].length ; i++)
		{
			outputOnDataCheckingVariables[i] = Math.tanh(successors.get(0).outputOnDataCheckingVariables[i]);	
		}
	}
	
	
	@Override
	public void executeNodeOnNextStates()
	{
		int i;
		int j;
		Double temp;

		// Only the outer length is compared; each row is sized to numOfActions when the matrix is
		// rebuilt.
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length)
		{
			this.outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (i=0 ; i<this.outputOnNextStates.length ; i++)
			{
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
	
			if (!successors.get(0).correctValue)
			{
				correctValue = false;
				resetReevaluate();
				return;
			}
			else
			{
				for (i=0 ; i<SymbolicRegressionInstance.currentNextStates.length ; i++)
				{
					for (j=0 ; j<SymbolicRegressionInstance.numOfActions ; j++)
					{
						temp = Math.tanh(successors.get(0).outputOnNextStates[i][j]);
						if (temp.isNaN() || temp.isInfinite()) {correctValue = false; resetReevaluate(); return;}
						outputOnNextStates[i][j] = temp;
					}
				}
			}
	}
	
	
	@Override
	public void executeNodeOnNextStateByPolicy()
	{
		int i;
		Double temp;

		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length)
		{
			this.outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (i=0 ; i<this.outputOnNextStates.length ; i++)
			{
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}

			if (!successors.get(0).correctValue)
			{
				correctValue = false;
				resetReevaluate();
				return;
			}
			else
			{
				// only the action chosen by the policy is evaluated for each next state
				for (i=0 ; i<SymbolicRegressionInstance.currentNextStates.length ; i++)
				{
						// policy[i] must be below numOfActions; columns the policy did not choose
						// keep their earlier values.
						temp = Math.tanh(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
						if (temp.isNaN() || temp.isInfinite()) {correctValue = false; resetReevaluate(); return;}
						outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
				}
			}
	}
	
	
	@Override
	public String toPrefixNotation()
	{
		int i;
		this.prefix = " tanh";
		for (i=0 ; i<successors.size() ; i++)
		{
			this.prefix = this.prefix + " " + successors.get(i).getPrefix();
		}
		return this.prefix;
	}
	
	
	@Override
	public String toInfixNotation()
	{
		// A constant subtree collapses to its numeric value instead of a tanh call.
		if (calculateHasConstantValue(true)) this.infix = "" + this.constantValue;
		else
		{
			this.infix = " sngp_tanh(" + successors.get(0).getInfix() + ") ";				
		}
		return this.infix;
	}
	
	
	@Override
	public String toInfixNotationMatlab()
	{
		// Reads the stored hasConstantValue flag rather than calling calculateHasConstantValue as
		// toInfixNotation does.
		if (this.hasConstantValue) this.infix = "" + this.constantValue;
		else
		{
			this.infix = " tanh(" + successors.get(0).getInfixMatlab() + ") ";				
		}
		return this.infix;
	}
	
	
	@Override
	public String toPrefixNotationPython()
	{
		if (this.hasConstantValue) this.prefixPython = " " + this.constantValue;
		else
		{
			prefixPython = " [\"Tanh\"," + successors.get(0).toPrefixNotationPython() + "]";				
		}
		return this.prefixPython;
	}
	
	
}
