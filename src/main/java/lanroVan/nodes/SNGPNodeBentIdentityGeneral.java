/*
 * Computes the product, over all successors, of the bent identity f(x) = x + (sqrt(x²+1) − 1)/2.
 * It fills one of four output buffers: current-state samples, data-checking samples, next states
 * for every action, or next states for the policy's action only. Each evaluation reads the
 * successors' matching output arrays, so the successors must be executed first. The node marks
 * itself invalid and stops when any successor is invalid or constant, or when a product is NaN or
 * infinite. The string methods render the same product as prefix, infix or Matlab text.
 */
package lanroVan.nodes;

import lanroVan.SymbolicRegressionInstance;

public class SNGPNodeBentIdentityGeneral extends SNGPNode {

	public SNGPNodeBentIdentityGeneral() {
		nodeType = NodeType.FUNCTION;
		name = "BentIdentityGeneral";
		// Arity is read from the static variable count when the node is built; a later change to
		// numOfVars does not resize existing nodes.
		arity = SymbolicRegressionInstance.numOfVars;
		initializeSuccTypes();
		// Only slot 0 is forced to FUNCTION; the other slots keep whatever initializeSuccTypes
		// assigned.
		successorType[0] = NodeType.FUNCTION;
	}
	
	private double bentfunction(double x)
	{
		// Worked values: f(0) = 0, f(1) = 1 + (1.414 − 1)/2 ≈ 1.207, f(−1) ≈ −0.793.
		return x+(Math.sqrt(x*x+1.0)-1.0)/2.0;
	}
	
	@Override
	public SNGPNodeBentIdentityGeneral copyConstructor(boolean withOutputArrays) {
		SNGPNodeBentIdentityGeneral node = new SNGPNodeBentIdentityGeneral();
		node.copyValues(this);
		node.copyOutputArrays(this,withOutputArrays);
		return node;
	}

	@Override
	public void executeNodeOnCurrentStates() {
				
		// The buffer is reallocated only when the sample count changed; otherwise it is reused and
		// overwritten in place.
		if (outputOnCurrentStates.length!=SymbolicRegressionInstance.currentDataX[0].length)
			outputOnCurrentStates= new double [SymbolicRegressionInstance.currentDataX[0].length];
		
		for (int z=0;z<arity;z++)
		{
			// A constant successor invalidates this node just as an incorrect one does.
			if ((!successors.get(z).correctValue)||(successors.get(z).hasConstantValue))
			{
				correctValue=false;
				this.resetReevaluate();
				return;
			}
		}
		
		for(int i=0; i<SymbolicRegressionInstance.currentDataX[0].length;i++){
			
			// The product starts at 1.0. For example, successor outputs 0 and 1 give 1.0 · f(0) ·
			// f(1) = 0.
			Double temp=1.0;
			for (int z=0;z<arity;z++)
			{
				temp = temp*bentfunction(this.successors.get(z).outputOnCurrentStates[i]);
			}
			
			// Evaluation stops at the first non-finite sample; entries before it are already
			// overwritten, and later ones keep their old values.
			if (temp.isNaN()||(temp.isInfinite()))
			{
				correctValue = false;
				this.resetReevaluate();
				return;
			}
			
			this.outputOnCurrentStates[i] = temp;
				
		}
	}

	@Override
	public void executeNodeOnDataCheckingVariables() {
		// No validity or finiteness checks are made here and the buffer is not resized, so NaN or
		// infinity is stored as computed.
		for(int i=0; i<SymbolicRegressionInstance.dataCheckingVariables[0].length;i++){
			Double temp=1.0;
			for (int z=0;z<arity;z++)
			{
				temp = temp*bentfunction(this.successors.get(z).outputOnDataCheckingVariables[i]);
			}
			this.outputOnDataCheckingVariables[i] = temp;
		}
		
	}
	
	@Override
	public void executeNodeOnNextStates() {
		
		// Only the outer length (the number of next states) is compared; rows of numOfActions
		// columns are built only when it differs.
		if (outputOnNextStates.length!=SymbolicRegressionInstance.currentNextStates.length)
		{
			outputOnNextStates = new double [SymbolicRegressionInstance.currentNextStates.length][];
			for (int i=0;i<outputOnNextStates.length;i++)
			{
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		
		for (int z=0;z<arity;z++)
		{
			if ((!successors.get(z).correctValue)||(successors.get(z).hasConstantValue))
			{
				correctValue=false;
				this.resetReevaluate();
				return;
			}
		}
		
		for(int i=0; i<SymbolicRegressionInstance.currentNextStates.length;i++)
			for (int j=0;j<SymbolicRegressionInstance.numOfActions;j++)			
			{
				Double temp=1.0;
				for (int z=0;z<arity;z++)
				{
					temp = temp*bentfunction(this.successors.get(z).outputOnNextStates[i][j]);
				}
				
				if (temp.isNaN()||(temp.isInfinite()))
				{
					correctValue = false;
					this.resetReevaluate();
					return;
				}
				
				this.outputOnNextStates[i][j] = temp;
			}
	}
	
	@Override
	public void executeNodeOnNextStateByPolicy() {
		
		if (outputOnNextStates.length!=SymbolicRegressionInstance.currentNextStates.length)
		{
			outputOnNextStates = new double [SymbolicRegressionInstance.currentNextStates.length][];
			for (int i=0;i<outputOnNextStates.length;i++)
			{
				outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
			}
		}
		
		for (int z=0;z<arity;z++)
		{
			if ((!successors.get(z).correctValue)||(successors.get(z).hasConstantValue))
			{
				correctValue=false;
				this.resetReevaluate();
				return;
			}
		}
		
		for(int i=0; i<SymbolicRegressionInstance.currentNextStates.length;i++)
		 {				
				Double temp=1.0;
				for (int z=0;z<arity;z++)
				{
					// policy[i] selects one action column per state; the other columns of that row
					// keep earlier values.
					temp = temp*bentfunction(this.successors.get(z).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]);
				}
				
				if (temp.isNaN()||(temp.isInfinite()))
				{
					correctValue = false;
					this.resetReevaluate();
					return;
				}
				
				this.outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
			}
	}


	@Override
	public String toPrefixNotation() {
		
		prefix = " gen_bent";
		for (int i=0; i<successors.size();i++){
			prefix =prefix+ " "+successors.get(i).getPrefix();
		}
		return prefix;
	}
	
	@Override
	public String toInfixNotation() {
		
		// When the subtree is reported constant, its folded constantValue is printed instead of
		// the call.
		if (this.calculateHasConstantValue(true))
			infix = ""+this.constantValue;
		else
		{
			infix = " sngp_gen_bent(";
			for (int z=0;z<arity;z++)
				infix = infix + (z>0 ? ", " : "") + successors.get(z).getInfix();
			infix = infix + ") ";
		}
		
		return infix;
	}
	
	@Override
	public String toInfixNotationMatlab() {
		
		// Uses the stored hasConstantValue flag instead of recomputing it as toInfixNotation does.
		if (this.hasConstantValue)
			infix = ""+this.constantValue;
		else
		{
			infix = "(1";
			for (int z=0;z<arity;z++)
			{
			
				// Each operand's Matlab text is inserted twice to expand f inline, and factors are
				// joined with the element-wise .* product after a leading 1. Two operands a and b
				// give (1 .*((a + ...)) .*((b + ...))).
				String oneOperand ="((" + successors.get(z).getInfixMatlab() +" + (sqrt( power("+ successors.get(z).getInfixMatlab()+",2) + 1) - 1) / 2))";		
				infix = infix + " .*"+oneOperand;
			}
			infix = infix +")";
		}
		return infix;
	}
	
	@Override
	public String toPrefixNotationPython()
	{
		return "GeneralBentIdentity";
	}



}
