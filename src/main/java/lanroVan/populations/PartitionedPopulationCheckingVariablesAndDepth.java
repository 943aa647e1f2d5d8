/*
 * Builds and mutates a partitioned SNGP population whose nodes sit in index order as constants,
 * head functions, rotated-variable nodes, tail functions and trailing identity nodes. Each node
 * index can be held to a target count of used variables and a target tree depth, where -1 means
 * unconstrained. The no-argument constructor draws these targets, randomInitialization creates and
 * then wires the nodes, and tail nodes are retried until they meet their targets.
 * applyMutationsToPopulation changes successor links and undoes any change that breaks the
 * targets.
 */
package lanroVan.populations;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.nodes.SNGPNodeConstantTriplet;
import lanroVan.nodes.SNGPNodeIdentity;
import lanroVan.nodes.SNGPNodeRotatedVar;
import lanroVan.searchAlgorithms.Solver;
import lanroVan.utils.PopulationManagerCheckingDepth;
import lanroVan.utils.PopulationManagerCheckingVariables;

public class PartitionedPopulationCheckingVariablesAndDepth extends PartitionedPopulation {

	/**
	 * Indexed by node position up to populationSize; every check below skips an entry of -1.
	 */
	private int[] targetNumVariables; // the desired number of variables for each population node
	private boolean[] enforceMinFunProduct;  // forcing tail nodes to have a functional arity of two or more
	/**
	 * As with the variable targets, -1 disables the depth check for that index.
	 */
	private int[] targetDepth; // the desired depth for each population node

	// the number of attempts to find a good initial configuration for a node
	// before giving up and allowing an illegal configuration
	private static int maxAttemptsInitNode = 500;

	/**
	 * Variable targets must be generated first, because the depth distribution is computed from
	 * targetNumVariables.
	 */
	public PartitionedPopulationCheckingVariablesAndDepth() {
		if(targetNumVariables == null) {
			initCheckingVariables();
		}
		if(targetDepth == null) {
			initCheckingDepth();
		}
	}

	/**
	 * Copies every node in four index ranges that together cover the whole array, then relinks the
	 * copies by idx so that no copied link points back into pp. Each source node must have a
	 * non-null bestPredecessor.
	 */
	public PartitionedPopulationCheckingVariablesAndDepth(PartitionedPopulationCheckingVariablesAndDepth pp, boolean withOutputArrays) {

		this.nodes = new SNGPNode[populationSize];

		for(int i = 0; i<constantNum; i++) {
			this.nodes[i] = pp.nodes[i].copyConstructor(withOutputArrays);
		}
		for(int i = constantNum; i<constantNum+headFunctionNum; i++) {
			this.nodes[i] = pp.nodes[i].copyConstructor(withOutputArrays);
		}
		for(int i = constantNum+headFunctionNum; i<constantNum+headFunctionNum+transformedVarNum; i++) {
			this.nodes[i] = pp.nodes[i].copyConstructor(withOutputArrays);
		}
		for(int i = constantNum+headFunctionNum+transformedVarNum; i<pp.nodes.length; i++) {
			this.nodes[i] = pp.nodes[i].copyConstructor(withOutputArrays);
		}

		// Runs as a second pass so that every copy exists before links are resolved by index; null
		// successor slots are skipped, and predecessor lists are rebuilt only from the non-null
		// successors.
		for(int i = 0; i<pp.nodes.length; i++) {
			for(int j = 0; j<pp.nodes[i].successors.size(); j++) {
				if(pp.nodes[i].successors.get(j) != null) {
					int succIdx = pp.nodes[i].successors.get(j).idx;
					this.nodes[i].successors.set(j, this.nodes[succIdx]);
					this.nodes[succIdx].addPredecessor(this.nodes[i]);
				}
			}
			this.nodes[i].bestPredecessor = this.nodes[pp.nodes[i].bestPredecessor.idx];
		}

		// The regression is rebuilt against the new node array so that it refers to the copies.
		if(pp.regression != null) {
			this.regression = pp.regression.copyConstructor(this.nodes);
		}
		this.absoluteBestFitness = pp.absoluteBestFitness;
		this.absoluteBestIndex = pp.absoluteBestIndex;
		this.averageFitness = pp.averageFitness;
		this.linearRegressionFitness = pp.linearRegressionFitness;
		this.hits = pp.hits;
		this.r2 = pp.r2;
		this.mse = pp.mse;
		// The target arrays are assigned by reference, so the copy and its source share the same
		// arrays.
		this.targetNumVariables = pp.targetNumVariables;
		this.enforceMinFunProduct = pp.enforceMinFunProduct;
		this.targetDepth = pp.targetDepth;
	}


	private void initCheckingVariables() {

		targetNumVariables = PopulationManagerCheckingVariables.generateNumberOfRotatedVarsDistribution();

		// Which tail indices must get a function of functional arity two or more is derived from
		// the variable targets.
		enforceMinFunProduct = PopulationManagerCheckingVariables.defaultEnforceMinFunArity(targetNumVariables);
	}

	private void initCheckingDepth() {
		this.targetDepth = PopulationManagerCheckingDepth.generateDepthDistributionPerSegment(targetNumVariables);
	}

	@Override
	public PartitionedPopulationCheckingVariablesAndDepth getCopy(boolean withOutputArrays) {

		PartitionedPopulationCheckingVariablesAndDepth newPP = new PartitionedPopulationCheckingVariablesAndDepth(this, withOutputArrays);


		return newPP;
	}


	// -----------------------------------------------------------------------------------------------
	// initialization
	@Override
	public void randomInitialization(int upperBound) {
		int i = 0, f = 0;
		Class c;

		// generate constants
		for(i = 0;i<constantNum; i++) {
			// The Gaussian draw is overwritten by the switch, but it still advances Solver.rand,
			// so removing it would change every later random choice.
			double c1 = 0.0 + Solver.rand.nextGaussian();  //standard Gaussian dist
			// Constants cycle 0, 0.5, 1, 2, 3, 4 by index; with constantNum = 8, nodes 6 and 7 get
			// 0.0 and 0.5 again.
			switch(i % 6) {
			case 0: c1 = 0.0; break;
			case 1: c1 = 0.5; break;
			case 2: c1 = 1.0; break;
			case 3: c1 = 2.0; break;
			case 4: c1 = 3.0; break;
			case 5: c1 = 4.0; break;
			default: c1 = 0.0 + Solver.rand.nextGaussian();  //standard Gaussian dist
			}

			double w = 1.0;
			if(w<0.25) {w = 0.25;}
			if(w>1.75) {w = 1.75;}
			SNGPNodeConstantTriplet  newC = new SNGPNodeConstantTriplet(c1,w);
			newC.setIdx(i); newC.setFcId(-1);
			// Constants have no successors, so they can be evaluated and given their depth right
			// away.
			newC.executeNode(false);
			newC.calculateTreeDepth();
			newC.updateLevelsToRoot();
			newC.setReevaluate();
			newC.updateDepth = false;

			nodes[i] = newC;
		}


		// generate head functions
		while(i<constantNum + headFunctionNum) {
			// Head functions are assigned round-robin; with three head functions, the node at
			// offset 4 gets function 4 % 3 = 1.
			f = (i-constantNum)%headFunctionSet.size();
			try {
				c = Class.forName(headFunctionSet.get(f));
				nodes[i] = (SNGPNode) c.newInstance();
				nodes[i].setIdx(i); nodes[i].setFcId(f);
				nodes[i].updateDepth = false;
				nodes[i].correctAnyway = true;
				i++;
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				// A class name that cannot be loaded or instantiated ends the whole run.
				e.printStackTrace();
				System.exit(1);
			}
		}

		// generate transformed vars
		while(i<constantNum + headFunctionNum + transformedVarNum) {
			nodes[i] = new SNGPNodeRotatedVar();
			nodes[i].setIdx(i); nodes[i].setFcId(-1);
			nodes[i].updateDepth = false;
			i++;
		}

		// generate tail functions, leaving room for the identity nodes
		f = 0;
		// Stops short of the last getNbOfIdentityNodes indices, which are reserved for identity
		// nodes.
		while(i<nodes.length - Main.parameters.getNbOfIdentityNodes()) {
			try {
				// f is not reset per node, so the cycle through tailFunctionSet continues across
				// nodes. Where enforceMinFunProduct[i] is set, each function with functional arity
				// below two is replaced by the next one in the cycle. For example, with the set
				// [sin, plus] and f = 0, sin is created and discarded, then plus is kept.
				do {
					c = Class.forName(tailFunctionSet.get(f));
					nodes[i] = (SNGPNode) c.newInstance();
					nodes[i].setIdx(i); nodes[i].setFcId(f);
					f = (f+1)%tailFunctionSet.size();
				} while(enforceMinFunProduct[i] && nodes[i].getFunctionalArity()<2);
				i++;
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}

		// fill rest of population with identity
		while(i<nodes.length) { // tail with arity one
			try {
				nodes[i] = new  SNGPNodeIdentity();
				nodes[i].setIdx(i); nodes[i].setFcId(-1);

				i++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// initialize succ/pred links of head functions
		for(i = constantNum; i<(constantNum + headFunctionNum); i++) {
			// Wiring starts only after all nodes exist, since a successor may be any node. Each
			// chosen successor is set, the node is executed, and only then does the node register
			// itself as a predecessor.
			SNGPNode[] s = new SNGPNode [nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();
			for(int a = 0; a<initialSuccIndexes.length; a++) {
				s[initialSuccIndexes[a]] = chooseSuccessorOfHeadFunctionNode(nodes[i], (initialSuccIndexes[a]));
				nodes[i].setSuccessor(initialSuccIndexes[a],s[initialSuccIndexes[a]]);

			}
			nodes[i].executeNode(false);

			for(int a = 0; a<initialSuccIndexes.length; a++) {
				s[initialSuccIndexes[a]].addPredecessor(nodes[i]);
			}
			nodes[i].calculateTreeDepth();
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
			nodes[i].calculateHasConstantValue(true);
		}

		// initialize succ/pred links of var functions
		for(i = (constantNum + headFunctionNum); i<(constantNum + headFunctionNum + SymbolicRegressionInstance.numOfVars); i++) {
			SNGPNode[] s = new SNGPNode [nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();
			// The first numOfVars rotated nodes each get one input variable: slot f links to
			// nodes[2], which holds 1.0 by the constant cycle, and every other slot links to
			// nodes[0], which holds 0.0. With numOfVars = 3, the node at offset 1 links slot 1 to
			// 1.0 and slots 0 and 2 to 0.0. All coefficients are 1.0.
			f = (i - constantNum - headFunctionNum) % SymbolicRegressionInstance.numOfVars;
			for(int a = 0; a<initialSuccIndexes.length; a++) {

				if(a == f) {  //the variable function
					s[initialSuccIndexes[a]] = nodes[2];
				}
				else {
					s[initialSuccIndexes[a]] = nodes[0];
				}
				nodes[i].setSuccessor(initialSuccIndexes[a],s[initialSuccIndexes[a]]);
				((SNGPNodeRotatedVar)(nodes[i])).c[a] = 1.0;
			}

			nodes[i].executeNode(false);
			for(int a = 0; a<initialSuccIndexes.length; a++) {
				s[initialSuccIndexes[a]].addPredecessor(nodes[i]);
			}
			nodes[i].calculateTreeDepth();
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
			nodes[i].calculateHasConstantValue(true);
		}

		// initialize succ/pred links of trafo functions
		for(i = (constantNum + headFunctionNum + SymbolicRegressionInstance.numOfVars); i<(constantNum + headFunctionNum + transformedVarNum); i++) {

			// The remaining rotated nodes draw each successor at random from the constants and
			// head functions only.
			SNGPNode[] s = new SNGPNode [nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();


			f = Solver.rand.nextInt(SymbolicRegressionInstance.numOfVars);
			for(int a = 0; a<initialSuccIndexes.length; a++) {

				// pick successors only among constants and head functions
				s[initialSuccIndexes[a]] = nodes[Solver.rand.nextInt(constantNum + headFunctionNum)];

				nodes[i].setSuccessor(initialSuccIndexes[a],s[initialSuccIndexes[a]]);
				((SNGPNodeRotatedVar)(nodes[i])).c[a] = 1.0;
			}
			nodes[i].executeNode(false);
			for(int a = 0; a<initialSuccIndexes.length; a++) {
				s[initialSuccIndexes[a]].addPredecessor(nodes[i]);
			}
			nodes[i].calculateTreeDepth();
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
			nodes[i].calculateHasConstantValue(true);
		}

		// initialize succ/pred links of tail functions
		for(i = (constantNum + headFunctionNum + transformedVarNum); i<nodes.length; i++) {
			SNGPNode[] s = new SNGPNode [nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();

			// Successors are redrawn until the node is non-constant, matches its active targets
			// and has unique successors. After maxAttemptsInitNode tries, a node that is
			// non-constant with unique successors is accepted with a warning, even if it misses
			// its targets. The early exit needs at least one active target, so when both targets
			// are -1 only the constant and uniqueness conditions end the loop.
			int numAttempts = 0;
			do {
				for(int a = 0; a<initialSuccIndexes.length; a++) {
					s[initialSuccIndexes[a]] = chooseSuccessorOfTailFunctionNode(nodes[i], initialSuccIndexes[a], false);
					nodes[i].setSuccessor(initialSuccIndexes[a], s[initialSuccIndexes[a]]);
				}

				nodes[i].executeNode(false);

				nodes[i].calculateTreeDepth();

				numAttempts++;

				if(numAttempts > maxAttemptsInitNode) {
					if((targetNumVariables[i] != -1 || targetDepth[i] != -1)&& !nodes[i].checkWhetherIsConstant() && nodes[i].wouldHaveUniqueSuccessors(s)){
						System.out.println("Warning: Node "+i+"["+nodes[i].getName()+"] might violate the number of variables and/or prescribed depth");
						System.out.println(i+" : "+nodes[i].toInfixNotation());
						break;
					}
				}
			}
			while(nodes[i].checkWhetherIsConstant()
					|| (targetNumVariables[i] != -1 && nodes[i].getNumUsedVariables() != targetNumVariables[i])
					|| (targetDepth[i] != -1 && nodes[i].getTreeDepth()!= targetDepth[i])
					|| !nodes[i].wouldHaveUniqueSuccessors(s)
					);

			// Predecessors are registered only for the successors finally kept, so rejected
			// attempts leave no back-links.
			for(int a = 0; a<initialSuccIndexes.length; a++) {
				s[initialSuccIndexes[a]].addPredecessor(nodes[i]);
			}
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
		}

		this.printPopulationInfix();

		System.out.println("PartitionedPopulationCheckingVariablesAndDepth successfully generated initial population.");

	}

	@Override
	public void applyMutationsToPopulation(Main.Selection selectionType, int nbMutations) {
		int attempts = 0;

		// The number of mutations ranges from 1 to nbMutations.
		int numOfMutations = 1 + Solver.rand.nextInt(nbMutations);    // number of mutations
		for (int k=0; k<numOfMutations; k++) {
			int nodeIdx = selectNode (selectionType);
			// With probability pSuccMutation a successor link is mutated; otherwise an operator
			// mutation is tried on the same node.
			if (Solver.rand.nextDouble()<pSuccMutation) {
				boolean success = false;
				attempts = 0;
				do {

					SNGPNode s = null; SNGPNode oldSucc = null;
					int inputIdx = -1;
					// REMOVE and REPLACE remember the previous successor in oldSucc, and
					// undoSuccMutation uses it to restore the node.
					switch (nodes[nodeIdx].getSuccMutationMode()) {
					case ADD:
						inputIdx = nodes[nodeIdx].getFreeSuccessorSlot();
						s = chooseSuccessorOfNode (nodes[nodeIdx], inputIdx, true);
						succMutationAdd (nodeIdx, inputIdx, s);
						break;
					case REMOVE:
						inputIdx = nodes[nodeIdx].chooseSuccessorToBeRemoved();
						oldSucc = nodes[nodeIdx].getSuccessor(inputIdx); // store the removed node for adding it back
						succMutationRemove (nodeIdx, inputIdx);
						break;
					case REPLACE:
						inputIdx = nodes[nodeIdx].chooseSuccessorIndexAtRandom();
						oldSucc = nodes[nodeIdx].getSuccessor(inputIdx); // store old node for copy back if next check is unsuccessful
						s = chooseSuccessorOfNode (nodes[nodeIdx], inputIdx, true);
						succMutationReplace (nodeIdx, inputIdx, s);
						break;
					default:
						break;
					}
					// The depth is refreshed here because the depth checks below read
					// getTreeDepth.
					nodes[nodeIdx].updateTreeDepth();

					if(s != null) {
						s.updateLevelsToRoot();
					}

					// The population-wide check re-examines variables on every node flagged for
					// reevaluation and recomputes every depth. The node-only check looks at the
					// mutated node alone, so its predecessors are not re-checked. With &&, the
					// depth check runs only if the variable check passes.
					if(PopulationManagerCheckingVariables.cvEnsurePermanentCorrectness) {
						success = populationSatisfiesTargetNumVarAfterMutation() && populationSatisfiesTargetDepthAfterMutation();
					}
					else {
						success = nodeSatisfiesTargetNumVarAfterMutation(nodeIdx) && nodeSatisfiesTargetDepthAfterMutation(nodeIdx);
					}

					// A failed mutation is undone before the next try, so when
					// cvMaxMutationAttempts is reached the node is left as it was before the
					// mutation.
					if(!success) {
						// copy back the old definition of node
						undoSuccMutation (nodeIdx, inputIdx, oldSucc, s);
						attempts++;

						if(attempts==PopulationManagerCheckingVariables.cvMaxMutationAttempts) {
							break;//if no satisfied variant is found, do nothing
						}
					}
				}
				while(!success);

			}
			else if(this.operatorMutation(nodeIdx)) {
				// The depth is recomputed only when the operator mutation reports that it changed
				// the node.
				nodes[nodeIdx].updateTreeDepth();
			}

		}
	}

	public void checkVariablesOnChangedNodes() {
		for(SNGPNode node:nodes) {
			// Only nodes flagged for reevaluation are re-examined for the variables they use.
			if(node.getReevaluate()) {
				node.checkRotatedVars();
			}
		}
	}

	public void checkVariablesOnNode(int nodeIdx) {
		nodes[nodeIdx].checkRotatedVars();
	}

	public void checkVariablesOnAllNodes() {
		for(SNGPNode node:nodes) {
			node.checkRotatedVars();
		}
	}

	public boolean[] determineViolationOfTargetNumVariables(){
		// Entries default to false, and indices with a target of -1 are never flagged.
		boolean[] viol = new boolean[populationSize];
		for(int i = 0; i<populationSize; i++) {
			if(targetNumVariables[i] != -1 && nodes[i].getNumUsedVariables() != targetNumVariables[i]) {
				viol[i] = true;
			}
		}
		return viol;
	}

	public void printViolationOfTargetNumVariables() {
		boolean[] viol = determineViolationOfTargetNumVariables();
		int numViol = 0;
		System.out.println("Violation of target number of variables - summary");
		System.out.print("Violating nodes: ");
		for(int i = 0; i<viol.length; i++) {
			if(viol[i]) {
				System.out.print(i+" ");
				numViol++;
			}
		}
		System.out.println("\nTotal number of violations: "+numViol+"/"+populationSize);
	}

	/**
	 * Returns false at the first node that misses its variable target, and true when all nodes
	 * pass.
	 */
	public boolean populationSatisfiesTargetNumVariables(){
		for(int i = 0; i<populationSize; i++) {
			if(targetNumVariables[i] != -1 && nodes[i].getNumUsedVariables() != targetNumVariables[i]) {
				return false;
			}
		}
		return true;
	}

	public boolean nodeSatisfiesTargetNumVariables(int nodeIdx){
		int i = nodeIdx;
		if(targetNumVariables[i] != -1 && nodes[i].getNumUsedVariables() != targetNumVariables[i]) {
			return false;
		}
		return true;
	}

	public boolean populationSatisfiesTargetNumVarAfterMutation() {
		checkVariablesOnChangedNodes();
		return populationSatisfiesTargetNumVariables();
	}
	public boolean nodeSatisfiesTargetNumVarAfterMutation(int nodeIdx) {
		checkVariablesOnNode(nodeIdx);
		return nodeSatisfiesTargetNumVariables(nodeIdx);
	}

	/**
	 * Recomputes the depth of every node, not only the changed ones, since a change deep in the
	 * graph can alter the depth of any ancestor.
	 */
	public void checkDepthOnChangedNodes() {
		checkDepthOnAllNodes();
	}

	public void checkDepthOnNode(int nodeIdx) {
		nodes[nodeIdx].updateTreeDepth();
	}

	public void checkDepthOnAllNodes() {
		for(SNGPNode node:nodes) {
			node.updateTreeDepth();
		}
	}

	public boolean[] determineViolationOfTargetDepth(){
		boolean[] viol = new boolean[populationSize];
		for(int i = 0; i<populationSize; i++) {
			if(targetDepth[i] != -1 && nodes[i].getTreeDepth() != targetDepth[i]) {
				viol[i] = true;
			}
		}
		return viol;
	}

	public void printViolationOfTargetDepth() {
		boolean[] viol = determineViolationOfTargetDepth();
		int numViol = 0;
		System.out.println("Violation of target depth - summary");
		System.out.print("Violating nodes: ");
		for(int i = 0; i<viol.length; i++) {
			if(viol[i]) {
				System.out.print(i+" ");
				numViol++;
			}
		}
		System.out.println("\nTotal number of violations: "+numViol+"/"+populationSize);
	}

	public boolean populationSatisfiesTargetDepth(){
		for(int i = 0; i<populationSize; i++) {
			if(targetDepth[i] != -1 && nodes[i].getTreeDepth() != targetDepth[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the stored tree depth, so the caller must refresh the depth first, as
	 * nodeSatisfiesTargetDepthAfterMutation does.
	 */
	public boolean nodeSatisfiesTargetDepth(int nodeIdx){
		int i = nodeIdx;
		if(targetDepth[i] != -1 && nodes[i].getTreeDepth() != targetDepth[i]) {
			return false;
		}
		return true;
	}

	public boolean populationSatisfiesTargetDepthAfterMutation() {
		checkDepthOnChangedNodes();
		return populationSatisfiesTargetDepth();
	}
	public boolean nodeSatisfiesTargetDepthAfterMutation(int nodeIdx) {
		checkDepthOnNode(nodeIdx);
		return nodeSatisfiesTargetDepth(nodeIdx);
	}


	@Override
	public void printPopulationInfix() {
		for(int i = 0; i<populationSize; i++) {
			// Each entry prints the index, the depth and the predecessor count, then the infix
			// expression, the variables used and both targets.
			System.out.print(i+". ("+nodes[i].getTreeDepth()+" / "+nodes[i].predecessors.size()+")\t");
			System.out.println(nodes[i].getName()+" | "+nodes[i].toInfixNotation());
			System.out.print(" -> used variables: ");

			for(int j = 0; j<nodes[i].usedVariables.length; j++) {
				if(nodes[i].usedVariables[j]) {System.out.print("tv"+j+" ");}
			}
			System.out.println("");
			System.out.println(" -> target num of vars: "+targetNumVariables[i]);
			System.out.println(" -> depth: "+nodes[i].getTreeDepth());
			System.out.println(" -> target depth: "+targetDepth[i]);
		}
	}


}
