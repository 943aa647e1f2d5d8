/*
 * Evaluates the node cos(a + b) in a symbolic regression tree, where a is the first successor (a
 * function subtree) and b is the second (a constant). Each execute method reads the successors'
 * output arrays, so the successors must be executed before this node. It then fills this node's
 * array of the matching shape, sized from the static data in SymbolicRegressionInstance. Apart
 * from the checking-data pass, a NaN or infinite result clears correctValue, calls resetReevaluate
 * and ends the pass early. The notation methods print the same expression as prefix, infix or
 * Matlab text.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeGeneralCosine extends SNGPNode {
	
	/**
	 * Two successors: slot 0 takes a function node and slot 1 a constant node, filled in after
	 * initializeSuccTypes has run.
	 */
	public SNGPNodeGeneralCosine()
	{
		nodeType = NodeType.FUNCTION;
		name = "GeneralCosine";
		arity = 2;
		initializeSuccTypes();
		successorType[0] = NodeType.FUNCTION;
		successorType[1] = NodeType.CONSTANT;
	}

	@Override
	public SNGPNodeGeneralCosine copyConstructor(boolean withOutputArrays){
		SNGPNodeGeneralCosine node = new SNGPNodeGeneralCosine();
		node.copyValues(this);
		node.copyOutputArrays(this,withOutputArrays);
		return node;
	}
	
	// calculates output of the node
	@Override
	public void executeNodeOnCurrentStates() {
		// The output array is reused across calls and reallocated only when the sample count (the
		// column count of currentDataX) changes; when the sizes match, values from the previous
		// pass stay until they are overwritten.
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length)
		{
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		// An invalid successor makes this node invalid as well, and no sample is computed.
		if (successors.get(0).correctValue && successors.get(1).correctValue)
		{
			for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
			{
				// Example: a=1.0 and b=-1.0 give cos(0)=1.0. Math.cos never returns an infinite
				// value, so NaN appears only when the sum itself is NaN or infinite.
				Double temp = Math.cos(successors.get(0).outputOnCurrentStates[i]+successors.get(1).outputOnCurrentStates[i]);
				// The first bad sample ends the loop, so entries after it keep whatever the array
				// held before.
				if (temp.isNaN() || temp.isInfinite())
				{
					correctValue=false;
					resetReevaluate();
					return;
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
		// The checking data is evaluated with no validity test and no resizing, so
		// outputOnDataCheckingVariables must already have at least as many entries as
		// dataCheckingVariables has columns.
		for (int i=0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length; i++)
		{
			
			this.outputOnDataCheckingVariables[i] = Math.cos(successors.get(0).outputOnDataCheckingVariables[i]+successors.get(1).outputOnDataCheckingVariables[i]);
		}
	}

	@Override
	public void executeNodeOnNextStates() {
		// Only the row count (one row per next state) is compared; when rebuilt, each row gets one
		// entry per action from numOfActions.
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length)
		{
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i=0; i<outputOnNextStates.length; i++)
			{
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		if (successors.get(0).correctValue && successors.get(1).correctValue)
		{
			for (int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
			{
				for (int j=0; j<SymbolicRegressionInstance.numOfActions; j++)
				{
					// Same sum-then-cosine for next state i under action j.
					Double temp = Math.cos(successors.get(0).outputOnNextStates[i][j]+successors.get(1).outputOnNextStates[i][j]);
					if (temp.isNaN() || temp.isInfinite())
					{
						correctValue=false;
						resetReevaluate();
						return;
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
		if (successors.get(0).correctValue && successors.get(1).correctValue)
		{
			// Only the action chosen by policy[i] is evaluated for each next state; for example,
			// policy[3]=1 fills outputOnNextStates[3][1], and the other entries in each row are
			// left as they were.
			for (int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
			{
				Double temp = this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = Math.cos(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]+successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
				if (temp.isNaN() || temp.isInfinite())
				{
					correctValue=false;
					resetReevaluate();
					return;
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
		prefix = " gen_cosine";
		for (int i=0; i<successors.size(); i++)
			prefix += " " + successors.get(i).getPrefix();
		return prefix;
	}
	
	@Override
	public String toInfixNotation() {
		// When the subtree counts as constant, its value is printed instead of the expression.
		if (this.calculateHasConstantValue(true))
		{	
			infix = constantValue + "";
		}
		else
		{
			infix = " sngp_gen_cosine" + "(" + successors.get(0).getInfix() + " + " + successors.get(1).getInfix() + ") ";
		}
		return infix;
	}

	@Override
	public String toInfixNotationMatlab() {
		// Reads the stored hasConstantValue flag instead of calling calculateHasConstantValue.
		if (this.hasConstantValue)
		{	
			infix = constantValue + "";
		}
		else
		{
			infix = " cos" + "(" + successors.get(0).getInfixMatlab() + " + " + successors.get(1).getInfixMatlab() + ") ";
		}
		return infix;
	}
	@Override
	public String toPrefixNotationPython() {
		return "TODO";
	}
}
