package lanroVan.populations;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.nodes.SNGPNodeConstantTriplet;
import lanroVan.nodes.SNGPNodeIdentity;
import lanroVan.nodes.SNGPNodeRotatedVar;
import lanroVan.searchAlgorithms.Solver;
import lanroVan.utils.PopulationManagerCheckingVariables;

/**
 * Population whose nodes can carry a target number of used variables (-1 means unchecked), plus
 * per-slot flags that force tail functions of functional arity 2 or more.
 */
public class PartitionedPopulationCheckingVariables extends PartitionedPopulation {
	
	// for checking/controlling the number of used variables
	private int[] targetNumVariables;
	private boolean[] enforceArity;
	
	/**
	 * Retry cap per tail node during initialization; past it, a node is accepted with a wrong
	 * variable count, but only if it is non-constant and has distinct successors.
	 */
	private static int maxAttemptsInitNode = 500;
	
	public PartitionedPopulationCheckingVariables() {
		super();
		// Targets are drawn only when not already set, so they are drawn once per population.
		if (targetNumVariables == null) {
			initCheckingVariables();
		}
	}
	
	/**
	 * Copy constructor. Copies all nodes of the given population and re-links
	 * successors, predecessors and best predecessors to the copied nodes.
	 * @param pp population to be copied
	 * @param withOutputArrays whether the nodes' output arrays are copied as well
	 */
	public PartitionedPopulationCheckingVariables(PartitionedPopulationCheckingVariables pp, boolean withOutputArrays) {		
		// allocate the new node set
		nodes = new SNGPNode[populationSize];
		
		for (int i = 0; i < constantNum; i++) {
			nodes[i] = pp.nodes[i].copyConstructor(withOutputArrays);
		}
		
		for (int i = constantNum; i < constantNum + headFunctionNum; i++) {
			nodes[i] = pp.nodes[i].copyConstructor(withOutputArrays);
		}
		
		for (int i = constantNum + headFunctionNum; i < constantNum + headFunctionNum + transformedVarNum; i++) {
			nodes[i] = pp.nodes[i].copyConstructor(withOutputArrays);
		}
		
		for (int i = constantNum + headFunctionNum + transformedVarNum; i < pp.nodes.length; i++) {
			nodes[i] = pp.nodes[i].copyConstructor(withOutputArrays);
		}
		
		// Relinking runs only after every node is copied, because a successor may have any index.
		// Predecessor lists are rebuilt from the successor links, and empty successor slots are
		// skipped.
		for (int i = 0; i < pp.nodes.length; i++) {
			for (int j = 0; j < pp.nodes[i].successors.size(); j++) {
				if (pp.nodes[i].successors.get(j) != null) {
					int succIdx = pp.nodes[i].successors.get(j).idx;
					nodes[i].successors.set(j, nodes[succIdx]);
					nodes[succIdx].addPredecessor(nodes[i]);
				}
			}
			nodes[i].bestPredecessor = nodes[pp.nodes[i].bestPredecessor.idx];
		}
		
		if (pp.regression != null) {
			regression = pp.regression.copyConstructor(nodes); 
		}
		
		absoluteBestFitness = pp.absoluteBestFitness;
		absoluteBestIndex = pp.absoluteBestIndex;
		averageFitness = pp.averageFitness;
		linearRegressionFitness = pp.linearRegressionFitness;
		
		hits = pp.hits;
		r2 = pp.r2;
		mse = pp.mse;
		
		// arrays enforcing number of used variables
		targetNumVariables = pp.targetNumVariables;
		enforceArity = pp.enforceArity;
	}
	
	private void initCheckingVariables() {
		// default / random settings
		targetNumVariables = PopulationManagerCheckingVariables.generateNumberOfRotatedVarsDistribution();
		enforceArity = PopulationManagerCheckingVariables.defaultEnforceMinFunArity(targetNumVariables);
	}
	
	public PartitionedPopulationCheckingVariables getCopy(boolean withOutputArrays) {
		PartitionedPopulationCheckingVariables newPP = new PartitionedPopulationCheckingVariables(this, withOutputArrays);
		return newPP;
	}
	
	public void randomInitialization(int upperBound) {
		int i;
		
		// constant nodes cycle through a fixed set of values
		for (i = 0; i < constantNum; i++) {
			// This Gaussian draw is always overwritten by the switch, but it still advances
			// Solver.rand, so removing it shifts every later random choice.
			double c = 0 + Solver.rand.nextGaussian();
			// Constants repeat 0, 0.5, 1, 2, 3, 4; e.g. constantNum = 8 gives 0, 0.5, 1, 2, 3, 4,
			// 0, 0.5.
			switch (i%6) {
				case 0:
				    c=0;
				    break;
				case 1:
				    c=0.5;
				    break;
				case 2:
				    c=1;
				    break;
				case 3:
				    c=2;
				    break;
				case 4:
				    c=3;
				    break;
				case 5:
				    c=4;
				    break;
				default:
				    c = 0 + Solver.rand.nextGaussian();
				    break;
			}	
			
			double w = 1;
			if (w < 0.25)  w = 0.25;
			if (w > 1.75) w = 1.75;
			SNGPNodeConstantTriplet newC = new SNGPNodeConstantTriplet(c,w);
			newC.setIdx(i);
			newC.setFcId(-1);
			newC.executeNode(false);
			newC.calculateTreeDepth();
			newC.updateLevelsToRoot();
			newC.setReevaluate();
			newC.updateDepth = false;
			nodes[i] = newC;
		}
		
		/* first stage: define head function nodes,
		 * cycling through the head function set according to headFunctionNum
		 */	
		while (i < constantNum + headFunctionNum) {
			// i only advances on success; a class name that does not load ends the program.
			int f = (i - constantNum) % headFunctionSet.size();
			try {
				Class c = Class.forName(headFunctionSet.get(f));
				nodes[i] = (SNGPNode)c.newInstance();
				nodes[i].setIdx(i);
				nodes[i].setFcId(f);
				nodes[i].updateDepth = false; // safety
				nodes[i].correctAnyway = true; // safety
				i++;
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		
		/* create population of ROTATED VARIABLE NODES */
		for (; i < constantNum + headFunctionNum + transformedVarNum; i++) {
			// Rotated variable nodes get no successors here; they are linked after all node types
			// exist.
			nodes[i] = new SNGPNodeRotatedVar();
			nodes[i].setIdx(i);
			nodes[i].setFcId(-1);
			nodes[i].updateDepth = false; // safety
		}
		
		/* second stage - fill remaining tail nodes
		 * cycling through the tail function set
		 */
		int f = 0;
		// f carries over between slots, so tail functions rotate through tailFunctionSet across
		// all tail slots. The last getNbOfIdentityNodes() slots are left for identity nodes.
		while(i < nodes.length - Main.parameters.getNbOfIdentityNodes()) {
			try {
				/* using PopulationManagerCheckingVariables#defaultEnforceMinFunArity */
				do {
					Class c = Class.forName(tailFunctionSet.get(f));
					nodes[i] = (SNGPNode)c.newInstance();
					nodes[i].setIdx(i);												
					nodes[i].setFcId(f);										
					f = (f + 1) % tailFunctionSet.size(); 
				} while (enforceArity[i] && nodes[i].getFunctionalArity() < 2); // while the required minimum arity is not met
				i++;	
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		
		/* for Main.parameters.getNbOfIdentityNodes() identity nodes in nodes[i] */
		while (i < nodes.length) {
			try {
				nodes[i] = new SNGPNodeIdentity();
				nodes[i].setIdx(i);
				nodes[i].setFcId(-1);	
				i++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// initialize successors of each HEAD function
		for (i = constantNum; i < constantNum + headFunctionNum; i++) {
			SNGPNode s[] = new SNGPNode[nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();
			for (int a = 0; a < initialSuccIndexes.length; a++) {
				s[initialSuccIndexes[a]] = chooseSuccessorOfHeadFunctionNode(nodes[i], initialSuccIndexes[a]);
				nodes[i].setSuccessor(initialSuccIndexes[a],s[initialSuccIndexes[a]]);
			}
			nodes[i].executeNode(false);
			for (int a = 0; a < initialSuccIndexes.length; a++) {
				s[initialSuccIndexes[a]].addPredecessor(nodes[i]);
			}
			nodes[i].calculateTreeDepth();	                        
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
			nodes[i].calculateHasConstantValue(true);
		}
		
		/* initialize successors of the first numOfVars rotated variable nodes,
		 * i : constantNum+headFunctionNum, constantNum+headFunctionNum+numOfVars
		 */
		for (; i < constantNum + headFunctionNum + SymbolicRegressionInstance.numOfVars; i++) {
			SNGPNode[] s = new SNGPNode[nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();
			// The offset is always below numOfVars here, so the modulo never wraps.
			int varId = (i - constantNum - headFunctionNum) % SymbolicRegressionInstance.numOfVars;
			for (int a = 0; a < initialSuccIndexes.length; a++) {
				//successor corresponding to variable is determined based on varId
				if (a == varId) {
					s[initialSuccIndexes[a]] = nodes[2];
				} else {
					s[initialSuccIndexes[a]] = nodes[0];
				}
				nodes[i].setSuccessor(initialSuccIndexes[a],s[initialSuccIndexes[a]]);
				(((SNGPNodeRotatedVar) nodes[i]).c)[a] = 1; // fill in coefficients
			}
			
			nodes[i].executeNode(false);
			for (int a = 0; a < initialSuccIndexes.length; a++) {
				s[initialSuccIndexes[a]].addPredecessor(nodes[i]);
			}
			nodes[i].calculateTreeDepth();	                        
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
			nodes[i].calculateHasConstantValue(true);
		}
		
		/* initialize successors of the remaining ROTATED VARIABLE nodes,
		 * picked uniformly among constant and head function nodes */
		for (; i < constantNum + headFunctionNum + transformedVarNum; i++) {
			SNGPNode s[] = new SNGPNode[nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();
			
			// advances the random generator; the result is not used
			Solver.rand.nextInt(SymbolicRegressionInstance.numOfVars); 
			
			for(int a = 0; a < initialSuccIndexes.length; a++) {
				// Index range 0 .. constantNum+headFunctionNum-1, i.e. constants and head
				// functions only.
				s[initialSuccIndexes[a]] = nodes[Solver.rand.nextInt(constantNum+headFunctionNum)];
				nodes[i].setSuccessor(initialSuccIndexes[a],s[initialSuccIndexes[a]]);
				(((SNGPNodeRotatedVar) nodes[i]).c)[a] = 1; // fill in coefficients
			}
			nodes[i].executeNode(false);
			for (int a = 0; a < initialSuccIndexes.length; a++) {
				s[initialSuccIndexes[a]].addPredecessor(nodes[i]);
			}
			nodes[i].calculateTreeDepth();
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
			nodes[i].calculateHasConstantValue(true);
		}
		
		/* initialize remaining tail nodes */
		for (; i < nodes.length; i++) {
			SNGPNode s[] = new SNGPNode[nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();	
			int numAttempts = 0;
			do {
				for (int a = 0; a < initialSuccIndexes.length; a++) {
					s[initialSuccIndexes[a]] = chooseSuccessorOfTailFunctionNode(nodes[i], initialSuccIndexes[a], false);
					nodes[i].setSuccessor(initialSuccIndexes[a],s[initialSuccIndexes[a]]);
				}
				 
				 // run a node
				nodes[i].executeNode(false);
				
				// after maxAttemptsInitNode attempts, accept a node that may not satisfy the target number of variables
				numAttempts++;
				// The escape only applies to checked targets. A node that stays constant or keeps
				// duplicate successors is redrawn with no cap.
				if (numAttempts > maxAttemptsInitNode && targetNumVariables[i] != -1
						&& !nodes[i].checkWhetherIsConstant() && nodes[i].wouldHaveUniqueSuccessors(s)) {
					System.out.println("Warning: Node " + i + "[" + nodes[i].getName()+ "] might violate the number of variables");
					System.out.println(i + " : " + nodes[i].toInfixNotation());
					break;
				}
			} while (nodes[i].checkWhetherIsConstant() 
					|| (targetNumVariables[i] != -1 && nodes[i].getNumUsedVariables() != targetNumVariables[i])
					|| !nodes[i].wouldHaveUniqueSuccessors(s)); // while the node is constant, misses the target number of variables or has duplicate successors
			
			// finalize successors
			for (int a = 0; a < initialSuccIndexes.length; a++) {
				s[initialSuccIndexes[a]].addPredecessor(nodes[i]);
			} 
			
			// finalize the node
			nodes[i].calculateTreeDepth();
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
		}
		
		printPopulationInfix();
		System.out.println("PartitionedPopulationCheckingVariables successfully generated initial population.");
	}
	
	/**
	 * nbMutations must be at least 1, otherwise nextInt throws IllegalArgumentException.
	 */
	public void applyMutationsToPopulation(Main.Selection selectionType, int nbMutations) {
		// applies a random number (1..nbMutations) of mutations
		
		int numOfMutations = 1 + Solver.rand.nextInt(nbMutations);
		
		for (int k=0; k<numOfMutations;k++) {
			
			int nodeIdx = selectNode(selectionType);
			
			// Successor mutations
			if (Solver.rand.nextDouble() < Population.pSuccMutation) {
				
				// retried until the target number of variables is satisfied or the attempts run out
				boolean success;
				int attempts = 0;
				do {
					/* initialize default values for reversing potential successor mutation */
					SNGPNode oldSucc = null;
					int inputIdx = -1;
					
					// newly set successor, if any
					SNGPNode s = null;
					
					switch (nodes[nodeIdx].getSuccMutationMode()) {
						case ADD:
							inputIdx = nodes[nodeIdx].getFreeSuccessorSlot(); // index of a free input slot
							s = chooseSuccessorOfNode(nodes[nodeIdx], inputIdx, true);
							succMutationAdd(nodeIdx, inputIdx, s);
							break;
						case REMOVE:
							inputIdx = nodes[nodeIdx].chooseSuccessorToBeRemoved();
							oldSucc = nodes[nodeIdx].getSuccessor(inputIdx);
							succMutationRemove(nodeIdx, inputIdx);
							break;
						case REPLACE:
							inputIdx = nodes[nodeIdx].chooseSuccessorIndexAtRandom();
							oldSucc = nodes[nodeIdx].getSuccessor(inputIdx);
							s = chooseSuccessorOfNode(nodes[nodeIdx], inputIdx, true);
							succMutationReplace(nodeIdx, inputIdx, s);
							break;
						default:
						break;
					}
					
					// Depths and levels are refreshed before the variable check, because the check
					// works on the mutated structure.
					nodes[nodeIdx].updateTreeDepth();
					if (s != null) {
						s.updateLevelsToRoot();
					}
					
					// check whether the mutation keeps the target number of used variables
					if (PopulationManagerCheckingVariables.cvEnsurePermanentCorrectness) {
						success = populationSatisfiesTargetNumVarAfterMutation();
					} else {
						success = nodeSatisfiesTargetNumVarAfterMutation(nodeIdx);
					}
					
					// revert the successor if the target number of variables is not satisfied
					if (!success) {
						undoSuccMutation(nodeIdx, inputIdx, oldSucc, s);
						
						attempts++;
						// After cvMaxMutationAttempts failed tries, the loop gives up with the
						// last mutation reverted.
						if (attempts == PopulationManagerCheckingVariables.cvMaxMutationAttempts)
							break;
					}
				} while (!success); // repeat while no success
			} else { // Operation mutations
				// Operator mutations are not checked against the variable target. The depth is
				// recomputed only when a mutation took place.
				if (operatorMutation(nodeIdx)) {
					nodes[nodeIdx].updateTreeDepth();
				}
			}
		}
	}
	
	/**
	 * Perform a re-evaluation of {@code usedVariables} on each node
	 * marked for re-evaluation.
	 * Used for checking, whether the nodes meet (or not)
	 * the target number of used variables ({@code targetNumVariables}).
	 */
	public void checkVariablesOnChangedNodes() {
		for (SNGPNode node : nodes) {
			if (node.getReevaluate()) {
				node.checkRotatedVars();
			}
		}
	}
	
	/**
	 * Perform a re-evaluation of a node's {@code usedVariables}.
	 * Used for checking, whether the given node meets (or not)
	 * the target number of used variables ({@code targetNumVariables}).
	 * @param nodeIdx node's index in this {@code PartitionedPopulation}
	 */
	public void checkVariablesOnNode(int nodeIdx) {
		nodes[nodeIdx].checkRotatedVars();
	}
	
	/**
	 * Perform a re-evaluation of node's {@code usedVariables} on each
	 * node in the population. Used for checking, whether the nodes
	 * meet (or not) the target number of used variables 
	 * ({@code targetNumVariables}).
	 */
	public void checkVariablesOnAllNodes() {
		for (SNGPNode node : nodes) {
			node.checkRotatedVars();
		}
	}
	
	/**
	 * Checks for all nodes in the population, which do not have the number of used variables
	 * matching the defined target.
	 * @return boolean list of individuals, where <tt>true</tt> means violation of target
	 */
	public boolean[] determineViolationOfTargetNumVariables() {
		boolean[] viol = new boolean[populationSize];
		for (int i = 0; i < populationSize; i++) {
			// Only slots with a checked target can be flagged. Counts are the ones stored by the
			// last checkRotatedVars call, not recomputed here.
			if (targetNumVariables[i] != -1) { // -1 meaning this is not checked
				if (nodes[i].getNumUsedVariables() != targetNumVariables[i]) // evaluate current number of used variables
					viol[i] = true;
			}
		}
		return viol;
	}
	
	/**
	 * Print violating individuals.
	 * WARNING: this method calls {@link #determineViolationOfTargetNumVariables()}!
	 */
	public void printViolationOfTargetNumVariables() {
		// The summary reflects stored variable counts; run a checkVariables method first if nodes
		// changed.
		boolean[] viol = determineViolationOfTargetNumVariables();
		int numViol = 0;
		System.out.println("Violation of target number of variables - summary");
		System.out.print("Violating nodes: ");
		for (int i = 0; i < viol.length; i++) {
			if (viol[i]) {
				System.out.print(i + " ");
				numViol++;
			}
		}
		System.out.println("\nTotal number of violations: " + numViol + "/" + populationSize);
	}
	
	/**
	 * Calculates whether the population has all individuals satisfying
	 * the effective (predefined) constraint {@code targetNumVariables}.
	 * @return true if all the individuals have the same number of used variables as the effective target
	 */
	public boolean populationSatisfiesTargetNumVariables() {
		boolean result = true;
		for (int i = 0; i < populationSize; i++) {
			if (targetNumVariables[i] != -1) {
				// Returns at the first violating node.
				if (nodes[i].getNumUsedVariables() != targetNumVariables[i]) // evaluate current number of used variables
					return false;
			}
		}
		return result;
	}
	
	/**
	 * Calculates whether the given individual satisfies
	 * the effective (predefined) constraint {@code targetNumVariables}.
	 * @param nodeIdx node's index in this {@code PartitionedPopulation}
	 * @return true if the given individual has the same number of used variables as the effective target
	 */
	public boolean nodeSatisfiesTargetNumVariables(int nodeIdx) {
		int i = nodeIdx;
		return (targetNumVariables[i] == -1 || nodes[i].getNumUsedVariables() == targetNumVariables[i]);
	}
	
	/**
	 * Similar to {@link #populationSatisfiesTargetNumVariables()}, but first re-checks
	 * the used variables of the nodes marked for re-evaluation.
	 * @return true if all the individuals have the same number of used variables as the effective target
	 */
	public boolean populationSatisfiesTargetNumVarAfterMutation() {
		// Nodes not flagged for re-evaluation keep their previously stored counts.
		checkVariablesOnChangedNodes(); // compute the number of used variables
		return populationSatisfiesTargetNumVariables();
	}
	
	/**
	 * Similar to {@link #nodeSatisfiesTargetNumVariables(int)}, but first re-checks
	 * the used variables of the given node.
	 * @param nodeIdx node's index in this {@code PartitionedPopulation}
	 * @return true if the given individual has the same number of used variables as the effective target
	 */
	public boolean nodeSatisfiesTargetNumVarAfterMutation(int nodeIdx) {
		checkVariablesOnNode(nodeIdx);
		return nodeSatisfiesTargetNumVariables(nodeIdx);
	}
	
	public void printPopulationInfix() {
		for (int i=0; i<populationSize; i++) {
			System.out.print(i + ". (" + nodes[i].getTreeDepth() + " / " + nodes[i].predecessors.size() + ")");
			System.out.print("\t");
			System.out.println(nodes[i].getName() + " | " + nodes[i].toInfixNotation());
			
			System.out.print(" -> used variables: ");
			for (int j = 0; j < nodes[i].usedVariables.length; j++) {
				if (nodes[i].usedVariables[j])
					System.out.print("tv" + j + " ");
			}
			System.out.println("");
			System.out.println(" -> target num of vars: " + targetNumVariables[i]);
		}
	}
}
