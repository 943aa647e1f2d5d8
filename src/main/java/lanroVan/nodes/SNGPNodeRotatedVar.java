/*
 * Computes a weighted linear combination of the input variables. For each sample, every variable
 * value is multiplied by its own successor's output and by its weight in c, and the bias successor
 * times the last weight is added. Successors 0 to numOfVars-1 act as per-variable coefficients and
 * the last one as the bias, all typed CONSTANT; mutateConstant changes the weights in c. The same
 * sum is evaluated on current data, checking data, every next state-action pair or only policy
 * actions, and rendered as prefix, infix, MATLAB or Python text.
 */
package lanroVan.nodes;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.searchAlgorithms.Solver;

public class SNGPNodeRotatedVar extends SNGPNode {
	/**
	 * Indexed like successors: c[v] scales variable v and c[numOfVars] scales the bias successor.
	 * The array is sized from numOfVars at construction.
	 */
	public double[] c; //weights for each coordinate
	
	public SNGPNodeRotatedVar() {
		nodeType = NodeType.SHIFTED_VARIABLE; 
											  
		calculateHasConstantValue(false);
		name = "RotatedVar x"; 
		updateDepth = false;
		// One successor per variable plus one bias successor, so arity is numOfVars + 1.
		arity = SymbolicRegressionInstance.numOfVars + 1;
		initializeSuccTypes();
		for (int i = 0; i < SymbolicRegressionInstance.numOfVars; i++)
			successorType[i] = NodeType.CONSTANT;
		successorType[SymbolicRegressionInstance.numOfVars] = NodeType.CONSTANT;

		c = new double[SymbolicRegressionInstance.numOfVars + 1];
	}

	@Override
	public SNGPNodeRotatedVar copyConstructor(boolean withOutputArrays) {
		SNGPNodeRotatedVar node = new SNGPNodeRotatedVar();
		node.copyValues(this);
		node.copyOutputArrays(this, withOutputArrays);
		// Copies the weights into the new node's own array, which the constructor sized from the
		// current numOfVars, so both lengths must agree.
		for (int i = 0; i < c.length; i++)
			node.c[i] = c[i];
		return node;
	}

	@Override
	public void mutateConstant() {
		int cId = 0;
		// Redraws until it hits the bias slot or a variable whose successor constant is non-zero.
		// The bias index always ends the loop, so the loop terminates.
		do {
			cId = Solver.rand.nextInt(c.length);
		} while (cId < SymbolicRegressionInstance.numOfVars
				&& successors.get(cId).constantValue == 0); // do not modify zero
															// coefficients

		// the last one is the bias constant
		if (cId >= SymbolicRegressionInstance.numOfVars
				|| successors.get(cId).constantValue != 0) {

			double n = Solver.rand.nextGaussian();

			// A non-zero weight is scaled by 1 + 0.5*n and passed to round; for example, 2.0 with
			// n = 0.4 becomes round(2.4). A zero weight is replaced by the Gaussian draw itself.
			if (c[cId] != 0) {
				c[cId] = round(c[cId] * (1 + 0.5 * n));
			} else {
				c[cId] = n;
			}

		}
	}

	// TODO execute only terminals that have non-zero coefficient. Maybe only
	// terminals without a parent, it can be useful if some operations
	// greatly outweights others

	@Override
	public void executeNodeOnCurrentStates() {
		if (outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) { // initialize the array
			outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
		}
		// Every successor, including the bias, must be valid before any sample is computed.
		for (int v = 0; v < successors.size(); v++) {
			if (!successors.get(v).correctValue) {
				correctValue = false;
				resetReevaluate();
				return;
			}
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
			// Example with two variables: x = (3, 1), successor outputs (2, 0), bias output 1 and
			// c = (0.5, 4, 2) give 3*2*0.5 + 1*0*4 + 1*2 = 5.
			Double temp = 0.0;
			for (int v = 0; v < SymbolicRegressionInstance.numOfVars; v++) {
				temp += SymbolicRegressionInstance.currentDataX[v][i]
						* successors.get(v).outputOnCurrentStates[i]
						* c[v];
			}
			temp += successors.get(successors.size() - 1).outputOnCurrentStates[i]
					* c[successors.size() - 1];
			// TODO remove non properly handled NaN, Infinite
			if(!temp.isNaN() && !temp.isInfinite())
				outputOnCurrentStates[i] = temp;
			else{
				outputOnCurrentStates[i] = 0.0;
				correctValue = false;
			}
		}
	}

	@Override
	public void executeNodeOnDataCheckingVariables() {
		for (int i = 0; i < SymbolicRegressionInstance.dataCheckingVariables[0].length; i++) {
			Double temp = 0.0;
			for (int v = 0; v < SymbolicRegressionInstance.numOfVars; v++) {
				temp += SymbolicRegressionInstance.dataCheckingVariables[v][i]
						* successors.get(v).outputOnDataCheckingVariables[i]
						* c[v];
			}
			temp += successors.get(successors.size() - 1).outputOnDataCheckingVariables[i]
					* c[successors.size() - 1];

			outputOnDataCheckingVariables[i] = temp;
		}
	}
	
	
	//--------------------- Reinforcement Learning (RL) ----------------------------
	
	@Override
	public void executeNodeOnNextStates() {
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) { // initialize the array
			// The full states-by-actions matrix is allocated at once, and only when the number of
			// states changes.
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][SymbolicRegressionInstance.numOfActions];
		}
		for (int v = 0; v < successors.size(); v++) {
			if (!successors.get(v).correctValue) {
				correctValue = false;
				resetReevaluate();
				return;
			}
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++)
			for (int j = 0; j<SymbolicRegressionInstance.numOfActions; j++){
				Double temp = 0.0;
				for (int v = 0; v < SymbolicRegressionInstance.numOfVars; v++) {
					// currentNextStates is indexed [state][action][variable], so each state-action
					// pair has its own variable values.
					temp += SymbolicRegressionInstance.currentNextStates[i][j][v]
							* successors.get(v).outputOnNextStates[i][j]
							* c[v];
				}
				temp += successors.get(successors.size() - 1).outputOnNextStates[i][j]
						* c[successors.size() - 1];
				// TODO remove non properly handled NaN, Infinite
				if(!temp.isNaN() && !temp.isInfinite())
					outputOnNextStates[i][j] = temp;
				else{
					outputOnNextStates[i][j] = 0.0;
					correctValue = false;
				}
			}
	}
	
	@Override
	public void executeNodeOnNextStateByPolicy() {
		if (outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) { // initialize the array
			outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][SymbolicRegressionInstance.numOfActions];
		}
		for (int v = 0; v < successors.size(); v++) {
			if (!successors.get(v).correctValue) {
				correctValue = false;
				resetReevaluate();
				return;
			}
		}

		for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
			Double temp = 0.0;
			for (int v = 0; v < SymbolicRegressionInstance.numOfVars; v++) {
				// Only the action policy[i] is evaluated for each state; other columns are not
				// touched.
				temp += SymbolicRegressionInstance.currentNextStates[i][SymbolicRegressionInstance.policy[i]][v]
						* successors.get(v).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]
						* c[v];
			}
			temp += successors.get(successors.size() - 1).outputOnNextStates[i][SymbolicRegressionInstance.policy[i]]
					* c[successors.size() - 1];
			// TODO remove non properly handled NaN, Infinite
			if(!temp.isNaN() && !temp.isInfinite())
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = temp;
			else{
				outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = 0.0;
				correctValue = false;
			}
		}
	}

	
	@Override
	public String toPrefixNotation() {
		// The prefix text lists each variable as x with a zero-based index, followed by its
		// successor's prefix; the weights in c are not included.
		prefix = " (+ ";
		for (int v = 0; v < SymbolicRegressionInstance.numOfVars; v++) {
			prefix = prefix + " * x" + v + " " + successors.get(v).getPrefix(); 
		}
		prefix = prefix + " + "
				+ successors.get(successors.size() - 1).getPrefix();
		prefix = prefix + ")";

		return prefix;
	}

	@Override
	public String toInfixNotation() {
		
		// Infix terms use zero-based names x0, x1 and so on, show each weight in c, and end with
		// the bias term.
		infix = "((";
		for (int v = 0; v < SymbolicRegressionInstance.numOfVars; v++) {
			if (v > 0)
				infix = infix+" +";
			infix = infix + "x" + v + "*" + successors.get(v).getInfix()
					+ " * " + c[v];
		}
		infix = infix + " + "
				+ successors.get(successors.size() - 1).getInfix() + " * " + c[successors.size() - 1];
		infix = infix+"))";

		return infix;
	}
	
	@Override
	public String toInfixNotationMatlab() {
		// the last successor and the last weight form the bias
		infix = "((";
		boolean isFirst = true;
		for (int v = 0; v < SymbolicRegressionInstance.numOfVars; v++) {
			// Variables whose successor constant is 0.0 are left out. MATLAB names are one-based,
			// so variable 0 becomes x1.
			if (successors.get(v).constantValue != 0.0) {
				if (!isFirst)
					infix = infix + " + ";
				infix = infix + "x" + (v+1) + "*" + successors.get(v).getInfixMatlab()
						+ " * " + c[v];
				isFirst = false;
			}
		}

		// The bias is written only when getNbOfTransformedVar() is positive and the bias constant
		// is non-zero.
		if (Main.parameters.getNbOfTransformedVar() > 0  && successors.get(successors.size() - 1 ).constantValue != 0.0){
			infix = infix + " + "
					+ successors.get(successors.size() - 1).getInfixMatlab() + " * "  + c[successors.size() - 1] ;
			isFirst = false;
		}
		// When transformed variables are enabled and no term was written, 0.0 fills the
		// parentheses so the expression stays valid.
		if (Main.parameters.getNbOfTransformedVar() > 0  && isFirst)
			infix = infix + "0.0";
		infix = infix+"))";

		return infix;
	}
	
	@Override
	public String toPrefixNotationPython() {
		//TODO does not properly check constant values in interval, nodes, and all cases result in LincombVar with bias included
		
		if(Main.parameters.getNbOfTransformedVar()>0){
			// Builds a quoted LincombVar list: the bias constant times its weight comes first,
			// then each variable's constant times its weight.
			prefixPython = "\"LincombVar([";
			//last one is bias
			prefixPython = prefixPython + "" + successors.get(successors.size() - 1 ).constantValue*c[successors.size() - 1];
			for (int v = 0; v < SymbolicRegressionInstance.numOfVars; v++) {
				prefixPython = prefixPython + "," + successors.get(v).constantValue*c[v];
			}
			prefixPython = prefixPython + "])\"";
		}
		else{
			// Without transformed variables, only a variable name is emitted. Each non-zero
			// coefficient overwrites the previous one, so the highest index wins; if all are zero,
			// prefixPython keeps its previous value.
			for (int v = 0; v < SymbolicRegressionInstance.numOfVars; v++) {
				if(successors.get(v).constantValue!=0.0){
					prefixPython = "\"Var(" + (v+1) + ")\"";
				}
			}
		}
		return prefixPython;
	}
}
