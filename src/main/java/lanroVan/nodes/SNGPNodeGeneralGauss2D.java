/*
 * Evaluates the product of two generalised Gaussians, exp(-|c0| * (x^2)^(1+|c1|)) * exp(-|c2| *
 * (y^2)^(1+|c3|)), where slots 0 to 3 hold constants and slots 4 and 5 hold the input subtrees x
 * and y. Each execute method reads successor outputs computed earlier. It fills this node's array
 * for the current samples, the checking data, every next state and action pair, or only the
 * policy's action for each next state, with sizes taken from the static data in
 * SymbolicRegressionInstance. Apart from the checking-data pass, a NaN or infinite product clears
 * correctValue, calls resetReevaluate and ends that pass. The notation methods render the formula
 * as prefix, infix or Matlab text, or as nested Python-style operator lists.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeGeneralGauss2D extends SNGPNode {


	/**
	 * Six successors: constants c0 to c3 in slots 0 to 3, subtree x in slot 4 and subtree y in
	 * slot 5.
	 */
	public SNGPNodeGeneralGauss2D() {
		nodeType = NodeType.FUNCTION;
		name = "GeneralGauss2D";
		arity = 6;
		initializeSuccTypes();
		successorType[0] = NodeType.CONSTANT;
		successorType[1] = NodeType.CONSTANT;
		successorType[2] = NodeType.CONSTANT;
		successorType[3] = NodeType.CONSTANT;
		successorType[4] = NodeType.FUNCTION;
		successorType[5] = NodeType.FUNCTION;
	}

	@Override
	public SNGPNodeGeneralGauss2D copyConstructor(boolean withOutputArrays){
		// Builds a fresh node, copies this node's field values into it, and passes
		// withOutputArrays on to copyOutputArrays.
		SNGPNodeGeneralGauss2D node = new SNGPNodeGeneralGauss2D();
		node.copyValues(this);
		node.copyOutputArrays(this,withOutputArrays);
		return node;
	}

	// calculates output of the node
	@Override
	public void executeNodeOnCurrentStates() {
		// Reallocated only when the sample count changes; otherwise the old values stay until
		// overwritten.
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length)
		{
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		// All six successors must be valid; otherwise nothing is computed and the node is
		// invalidated.
		if (successors.get(0).correctValue && successors.get(1).correctValue && successors.get(2).correctValue && successors.get(3).correctValue && successors.get(4).correctValue && successors.get(5).correctValue)
		{
			for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
			{
				// g1 pairs c0 and c1 with x (slot 4), and g2 pairs c2 and c3 with y (slot 5).
				// Worked: c0=1, c1=0, x=1 gives exp(-1)≈0.368; c2=2, c3=0, y=0 gives exp(0)=1; the
				// product is ≈0.368.
				Double g1 = Math.exp(-Math.abs(successors.get(0).outputOnCurrentStates[i])*(Math.pow(Math.pow(successors.get(4).outputOnCurrentStates[i],2), 1+Math.abs(successors.get(1).outputOnCurrentStates[i]))));
				Double g2 = Math.exp(-Math.abs(successors.get(2).outputOnCurrentStates[i])*(Math.pow(Math.pow(successors.get(5).outputOnCurrentStates[i],2), 1+Math.abs(successors.get(3).outputOnCurrentStates[i]))));
				Double temp = g1*g2;
				// For finite inputs each factor lies in [0,1], so the product cannot overflow. NaN
				// comes from a NaN input or from a zero coefficient times an infinite power, and
				// the first bad sample ends the pass, leaving later entries unchanged.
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
		// The checking data is evaluated with no validity test and no resizing, so the output
		// array must already be long enough.
		for (int i=0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length; i++)
		{
			Double g1 = Math.exp(-Math.abs(successors.get(0).outputOnDataCheckingVariables[i])*(Math.pow(Math.pow(successors.get(4).outputOnDataCheckingVariables[i],2), 1+Math.abs(successors.get(1).outputOnDataCheckingVariables[i]))));
			Double g2 = Math.exp(-Math.abs(successors.get(2).outputOnDataCheckingVariables[i])*(Math.pow(Math.pow(successors.get(5).outputOnDataCheckingVariables[i],2), 1+Math.abs(successors.get(3).outputOnDataCheckingVariables[i]))));
			this.outputOnDataCheckingVariables[i] = g1*g2;
		}
	}

	@Override
	public void executeNodeOnNextStates() {
		// Only the number of next states is compared; when the arrays are rebuilt, each row gets
		// numOfActions entries.
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length)
		{
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][];
			for (int i=0; i<outputOnNextStates.length; i++)
			{
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		if (successors.get(0).correctValue && successors.get(1).correctValue && successors.get(2).correctValue && successors.get(3).correctValue && successors.get(4).correctValue && successors.get(5).correctValue)
		{
			for (int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
			{
				for (int j=0; j<SymbolicRegressionInstance.numOfActions; j++)
				{
					// Same two-factor product for next state i under action j.
					Double g1 = Math.exp(-Math.abs(successors.get(0).outputOnNextStates[i][j])*(Math.pow(Math.pow(successors.get(4).outputOnNextStates[i][j],2), 1+Math.abs(successors.get(1).outputOnNextStates[i][j]))));
					Double g2 = Math.exp(-Math.abs(successors.get(2).outputOnNextStates[i][j])*(Math.pow(Math.pow(successors.get(5).outputOnNextStates[i][j],2), 1+Math.abs(successors.get(3).outputOnNextStates[i][j]))));
					Double temp = g1*g2;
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
		if (successors.get(0).correctValue && successors.get(1).correctValue && successors.get(2).correctValue && successors.get(3).correctValue && successors.get(4).correctValue && successors.get(5).correctValue)
		{
			// Only the policy's action is computed for each next state; the other entries in each
			// row keep their earlier values.
			for (int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
			{
				Double g1 = Math.exp(-Math.abs(successors.get(0).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]])*(Math.pow(Math.pow(successors.get(4).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]],2), 1+Math.abs(successors.get(1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]))));
				Double g2 = Math.exp(-Math.abs(successors.get(2).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]])*(Math.pow(Math.pow(successors.get(5).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]],2), 1+Math.abs(successors.get(3).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]))));
				Double temp = g1*g2;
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
		prefix = " gen_gauss_2d";
		for (int i=0; i<successors.size(); i++)
			prefix += " " + successors.get(i).getPrefix();
		return prefix;
	}

	@Override
	public String toInfixNotation() {
		// comma starts empty so that only the second and later arguments get a separator, giving
		// (c0, c1, c2, c3, x, y) in slot order.
		String comma = "";
		if (this.calculateHasConstantValue(true))
		{	
			infix = constantValue + "";
		}
		else
		{
			infix = " sngp_gen_gauss_2d" + "(";
			for (int i=0; i<successors.size(); i++)
			{
				infix += comma + successors.get(i).getInfix(); 
				comma = ", ";
			}
			infix += ") ";
		}
		return infix;
	}

	@Override
	public String toInfixNotationMatlab() {
		// Reads the stored flag rather than recomputing it; the two factors are joined with .* so
		// that Matlab multiplies them element by element.
		if (this.hasConstantValue)
		{	
			infix = constantValue + "";
		}
		else
		{
			String par0 = successors.get(0).getInfixMatlab();
			String par1 = successors.get(1).getInfixMatlab();
			String par2 = successors.get(2).getInfixMatlab();
			String par3 = successors.get(3).getInfixMatlab();
			String par4 = successors.get(4).getInfixMatlab();
			String par5 = successors.get(5).getInfixMatlab();
			String g1 = " exp(-abs("+par0+") * (power(" + par4 + ",2) .^ (1 + abs(" + par1 + "))))";
			String g2 = " exp(-abs("+par2+") * (power(" + par5 + ",2) .^ (1 + abs(" + par3 + "))))";
			infix = g1+" .*"+g2;
		}
		return infix;
	}
	@Override
	public String toPrefixNotationPython() {
		String g1 = null;
		String g2 = null;
		// The successors' Python strings are built before the constant test, so every successor is
		// rendered even when only constantValue is returned.
		String par0 = successors.get(0).toPrefixNotationPython();
		String par1 = successors.get(1).toPrefixNotationPython();
		String par2 = successors.get(2).toPrefixNotationPython();
		String par3 = successors.get(3).toPrefixNotationPython();
		String par4 = successors.get(4).toPrefixNotationPython();
		String par5 = successors.get(5).toPrefixNotationPython();
		
		if (hasConstantValue)
		{	
			prefixPython = " " + constantValue;
		}
		else
		{

			// Each factor is nested lists of an operator name followed by its arguments: Exp of
			// Mul2 of Minus(Abs(c)) and Pow(r), where Pow(r) raises Pow(2) of the input to
			// Add2(1., Abs(c')). This mirrors the numeric formula.
			String g1a = " [\"Minus\",[\"Abs\"," + par0 + "]]";
			String g1b = " [\"Pow(r)\",[\"Pow(2)\"," + par4 + "],[\"Add2\",1.,[\"Abs\"," + par1 + "]]]";
			g1 = "[\"Exp\", [\"Mul2\"," + g1a + "," + g1b + "]]";
			String g2a = " [\"Minus\",[\"Abs\"," + par2 + "]]";
			String g2b = " [\"Pow(r)\",[\"Pow(2)\"," + par5 + "],[\"Add2\",1.,[\"Abs\"," + par3 + "]]]";
			g2 = "[\"Exp\", [\"Mul2\"," + g2a + "," + g2b + "]]";
			// The two factors become the arguments of an outer Mul2 list.
			prefixPython = "[\"Mul2\"," + g1 + "," + g2 + "]";
		}
		return prefixPython;	
	}
}
