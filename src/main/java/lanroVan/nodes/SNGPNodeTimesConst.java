/*
 * Binary expression-graph node that multiplies, sample by sample, the output of a CONSTANT
 * successor at index 0 with a FUNCTION successor at index 1. Both successors must be evaluated
 * before this node. If either is invalid, or any product is NaN or infinite, correctValue is
 * cleared and evaluation stops. Array shapes follow the static fields of
 * SymbolicRegressionInstance. The to*Notation methods render the product in several text formats
 * and collapse a constant subtree to its value.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeTimesConst extends SNGPNode
{

	/**
	 * Slot 0 is restricted to CONSTANT nodes and slot 1 to FUNCTION nodes; initializeSuccTypes
	 * must run before either slot is filled.
	 */
	public SNGPNodeTimesConst()
	{
		super();
		nodeType = NodeType.FUNCTION;
		name = "TimesConst";
		arity = 2;
		initializeSuccTypes();
		successorType[0] = NodeType.CONSTANT;
		successorType[1] = NodeType.FUNCTION;
	}
	
	
	@Override
	public SNGPNodeTimesConst copyConstructor(boolean withOutputArrays)
	{
		SNGPNodeTimesConst node = new SNGPNodeTimesConst();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		return node;
	}
	
	
	@Override
	public void executeNodeOnCurrentStates()
	{
		int i;
		Double temp;
				
		// The buffer is reused while the sample count is unchanged.
		if (this.outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) this.outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
	
			if (!successors.get(0).correctValue || !successors.get(1).correctValue)
			{
				correctValue = false;
				resetReevaluate();
				return;
			}
			else
			{
				for (i=0 ; i<SymbolicRegressionInstance.currentDataX[0].length ; i++)
				{
					// The constant's output is read per sample like any other array; for example,
					// 3.0 times 4.0 gives 12.0.
					temp = successors.get(0).outputOnCurrentStates[i] * successors.get(1).outputOnCurrentStates[i];
					// Finite operands can still overflow: 1e200 * 1e200 is infinite, which
					// invalidates the node at that sample.
					if (temp.isNaN() || temp.isInfinite()) {correctValue = false; resetReevaluate(); return;}
					outputOnCurrentStates[i] = temp;
				}
			}
	}
	
	
	@Override
	public void executeNodeOnDataCheckingVariables()
	{
		int i;
		
		// Neither validity nor size is checked here, so the output array must already hold
		// dataCheckingVariables[0].length entries, and an overflowing product is stored as it is.
		for (i=0 ; i<SymbolicRegressionInstance.dataCheckingVariables[0].length ; i++)
		{
			outputOnDataCheckingVariables[i] = successors.get(0).outputOnDataCheckingVariables[i] * successors.get(1).outputOnDataCheckingVariables[i];	
		}
	}
	
	
	@Override
	public void executeNodeOnNextStates()
	{
		int i;
		int j;
		Double temp;
		
		// Only the outer length is compared; rows get numOfActions entries when the matrix is
		// rebuilt.
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length)
		{
			this.outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (i=0 ; i<this.outputOnNextStates.length ; i++)
			{
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
	
			if (!successors.get(0).correctValue || !successors.get(1).correctValue)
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
						temp = successors.get(0).outputOnNextStates[i][j] * successors.get(1).outputOnNextStates[i][j];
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

			if (!successors.get(0).correctValue || !successors.get(1).correctValue)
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
						// policy[i] must be a valid action index; only that column is multiplied,
						// and other columns keep their earlier values.
						temp = successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] * successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]];
						if (temp.isNaN() || temp.isInfinite()) {correctValue = false; resetReevaluate(); return;}
						outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
				}
			}
	}
	
	
	@Override
	public String toPrefixNotation()
	{
		int i;
		// The prefix form lists both operands after the operator, constant first.
		this.prefix = " *";
		for (i=0 ; i<successors.size() ; i++)
		{
			this.prefix = this.prefix + " " + successors.get(i).getPrefix();
		}
		return this.prefix;
	}
	
	
	@Override
	public String toInfixNotation()
	{
		if (calculateHasConstantValue(true)) this.infix = "" + this.constantValue;
		else
		{
			// Outside a constant subtree the result reads ((a * b)), where a is the constant
			// operand.
			this.infix = " ((" + successors.get(0).getInfix() + " * " + successors.get(1).getInfix() + ")) ";				
		}
		return this.infix;
	}
	
	
	@Override
	public String toInfixNotationMatlab()
	{
		if (this.hasConstantValue) this.infix = "" + this.constantValue;
		else
		{
			// .* is Matlab's element-wise product, so the expression also evaluates over vectors
			// of samples.
			this.infix = " ((" + successors.get(0).getInfixMatlab() + " .* " + successors.get(1).getInfixMatlab() + ")) ";				
		}
		return this.infix;
	}
	
	
	@Override
	public String toPrefixNotationPython()
	{
		if (this.hasConstantValue) this.prefixPython = " " + this.constantValue;
		else
		{
			prefixPython = " [\"Mul2\"," + successors.get(0).toPrefixNotationPython() + "," + successors.get(1).toPrefixNotationPython() + "]";				
		}
		return this.prefixPython;
	}
	
	
}
