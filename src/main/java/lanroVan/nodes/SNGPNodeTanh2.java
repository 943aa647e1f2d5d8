/*
 * Unary expression-graph node that computes tanh(2.0 * x) element by element over its single
 * successor's outputs. Doubling the slope at zero makes the output saturate sooner than plain
 * tanh. The execute methods read the matching array of successors.get(0), which must be evaluated
 * first, and an invalid successor clears correctValue and stops evaluation. The to*Notation
 * methods render the same scaled formula in several text formats.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeTanh2 extends SNGPNode
{

	/**
	 * initializeSuccTypes runs after arity is set and before the single FUNCTION slot is filled.
	 */
	public SNGPNodeTanh2()
	{
		super();
		nodeType = NodeType.FUNCTION;
		name = "Tanh2";
		arity = 1;
		initializeSuccTypes();
		successorType[0] = NodeType.FUNCTION;
		
	}
	
	
	@Override
	public SNGPNodeTanh2 copyConstructor(boolean withOutputArrays)
	{
		SNGPNodeTanh2 node = new SNGPNodeTanh2();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}
	
	
	@Override
	public void executeNodeOnCurrentStates()
	{
		int i;
				
		// A new array is created only when the sample count differs from the current data.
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
					// Example: a successor value of 0.5 gives tanh(1.0), about 0.7616.
					outputOnCurrentStates[i] = Math.tanh(2.0 * successors.get(0).outputOnCurrentStates[i]);	
				}
			}
	}
	
	
	@Override
	public void executeNodeOnDataCheckingVariables()
	{
		int i;
		
		for (i=0 ; i<SymbolicRegressionInstance.dataCheckingVariables[0].length ; i++)
		{
			// This runs without a size or validity check, so the output array must already have
			// dataCheckingVariables[0].length entries.
			outputOnDataCheckingVariables[i] = Math.tanh(2.0 * successors.get(0).outputOnDataCheckingVariables[i]);	
		}
	}
	
	
	@Override
	public void executeNodeOnNextStates()
	{
		int i;
		int j;
		
		// Rows are sized to numOfActions only when the outer length differs and the matrix is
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
						outputOnNextStates[i][j] = Math.tanh(2.0 * successors.get(0).outputOnNextStates[i][j]);	
					}
				}
			}
	}
	
	
	@Override
	public void executeNodeOnNextStateByPolicy()
	{
		int i;
		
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
						// policy[i] must be below numOfActions; columns the policy skips keep
						// their earlier values.
						outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = Math.tanh(2.0 * successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);	
				}
			}
	}
	
	
	@Override
	public String toPrefixNotation()
	{
		int i;
		this.prefix = " tanh2";
		for (i=0 ; i<successors.size() ; i++)
		{
			this.prefix = this.prefix + " " + successors.get(i).getPrefix();
		}
		return this.prefix;
	}
	
	
	@Override
	public String toInfixNotation()
	{
		// A constant subtree is printed as its numeric value.
		if (calculateHasConstantValue(true)) this.infix = "" + this.constantValue;
		else
		{
			this.infix = " sngp_tanh2(" + successors.get(0).getInfix() + ") ";				
		}
		return this.infix;
	}
	
	
	@Override
	public String toInfixNotationMatlab()
	{
		// Uses the stored hasConstantValue flag, not a fresh calculateHasConstantValue call.
		if (this.hasConstantValue) this.infix = "" + this.constantValue;
		else
		{
			this.infix = " tanh(2.0 * " + successors.get(0).getInfixMatlab() + ") ";				
		}
		return this.infix;
	}
	
	
	@Override
	public String toPrefixNotationPython()
	{
		if (this.hasConstantValue) this.prefixPython = " " + this.constantValue;
		else
		{
			// A Tanh list wrapping a Mul2 list of 2. and the child reproduces tanh(2.0 * x).
			prefixPython = " [\"Tanh\", [\"Mul2\", 2.," + successors.get(0).toPrefixNotationPython() + "]]";				
		}
		return this.prefixPython;
	}
	
	
}
