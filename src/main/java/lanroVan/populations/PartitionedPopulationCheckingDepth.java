/*
 * Keeps a partitioned SNGP population in which each node has a target tree depth, taken from
 * PopulationManagerCheckingDepth.generateDepthDistribution, and holds nodes to it; a target of -1
 * means no constraint. Random initialization first creates the nodes in fixed index blocks:
 * constants, head functions, rotated variables, tail functions and identity nodes. It then links
 * them, redrawing tail-node successors until their depth matches. Mutation changes a node's
 * successor links and undoes each attempt whose depth check fails. The depth checks call
 * updateTreeDepth before comparing getTreeDepth with targetDepth, and copies share one targetDepth
 * array.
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

public class PartitionedPopulationCheckingDepth extends PartitionedPopulation {

	//PP properties:
	private int[] targetDepth;
	
	//Settings:
	private static int maxAttemptsInitNode = 500;
	
	/** Constructor */
	public PartitionedPopulationCheckingDepth() {
		// A fresh population draws its target depths here, while the copy constructor takes them
		// from its source instead.
		if (targetDepth == null) {
			initCheckingDepth();
		}
	}

	/** Constructor
	 *  @param pp - PartitionedPopulation (SNGP) to be copied from */
	public PartitionedPopulationCheckingDepth(PartitionedPopulationCheckingDepth pp, boolean withOutputArrays) {
		// Taken together, the four loops copy every index from 0 up to pp.nodes.length in order;
		// links are redone afterwards because a successor may sit at any index, including one not
		// yet copied.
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
		// Each successor is mapped through its idx to the copy at that index, so the copy links
		// only to its own nodes; predecessor lists are rebuilt from those links.
		for (int i = 0; i < pp.nodes.length; i++) {
			for (int j = 0; j < pp.nodes[i].successors.size(); j++) {
				if (pp.nodes[i].successors.get(j) != null) {
					int succIdx = pp.nodes[i].successors.get(j).idx;
					nodes[i].successors.set(j, nodes[succIdx]);
					nodes[succIdx].addPredecessor(nodes[i]);
				}
			}
			// This dereferences bestPredecessor, so each source node must have one set.
			nodes[i].bestPredecessor = nodes[pp.nodes[i].bestPredecessor.idx];
		}
		if (pp.regression != null) {
			// The regression is rebuilt against the new nodes array rather than the source's.
			regression = pp.regression.copyConstructor(nodes);
		}
		absoluteBestFitness 	= pp.absoluteBestFitness;
		absoluteBestIndex		= pp.absoluteBestIndex;
		averageFitness			= pp.averageFitness;
		linearRegressionFitness	= pp.linearRegressionFitness;
		hits					= pp.hits;
		r2						= pp.r2;
		mse						= pp.mse;
		targetDepth 			= pp.targetDepth;
	}

	/** Initialize */
	private void initCheckingDepth() {
		targetDepth = PopulationManagerCheckingDepth.generateDepthDistribution();	
	}
	
	/** Deep copy PartitionedPopulation */
	@Override
	public PartitionedPopulationCheckingDepth getCopy(boolean withOutputArrays) {
		PartitionedPopulationCheckingDepth newPP = new PartitionedPopulationCheckingDepth(this, withOutputArrays);
		return newPP;
	}
	
	@Override
	public void randomInitialization(int upperBound) {		
		//1.) Constants:
		int i;
		// Constant values cycle by index through six fixed values, e.g. i = 7 gives 7 % 6 = 1 and
		// so 0.5, and i = 2 gives 1.0.
		for (i = 0; i < constantNum; i++) {
			double c = 0 + Solver.rand.nextGaussian();
			switch (i%6) {
				case 0: c = 0.0; break;
				case 1: c = 0.5; break;
				case 2: c = 1.0; break;
				case 3: c = 2.0; break;
				case 4: c = 3.0; break;
				case 5: c = 4.0; break;
				default: c = 0 + Solver.rand.nextGaussian(); break;
			}
			
			double w = 1.0;
			if (w < 0.25) {
				w = 0.25;
			}
			if (w > 1.75) {
				w = 1.75;
			}
			
			SNGPNodeConstantTriplet newC = new SNGPNodeConstantTriplet(c, w);
			newC.setIdx(i);
			newC.setFcId(-1);
			// Each constant is complete at creation: it is evaluated, its depth computed, its
			// levels propagated and its reevaluation flag set.
			newC.executeNode(false);
			newC.calculateTreeDepth();
			newC.updateLevelsToRoot();
			newC.setReevaluate();
			newC.updateDepth = false;
			nodes[i] = newC;
		}
		
		//2.) Head functions:
		while (i < constantNum + headFunctionNum) {
			// Head function classes are assigned round-robin, e.g. with three entries in
			// headFunctionSet, slot constantNum + 4 gets f = 1.
			int f = (i - constantNum) % headFunctionSet.size();
			// i advances only after a successful instantiation; a class that does not load ends
			// the program.
			try {
				Class<?> c = Class.forName(headFunctionSet.get(f));
				nodes[i] = (SNGPNode)c.newInstance();
				nodes[i].setIdx(i);
				nodes[i].setFcId(f);
				nodes[i].updateDepth = false;
				nodes[i].correctAnyway = true;
				i++;
			}
			catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		
		
		//3.) Rotated variables:
		while (i < constantNum + headFunctionNum + transformedVarNum ) {
			// Rotated variables are created unlinked; steps 7 and 8 give them successors.
			nodes[i] = new SNGPNodeRotatedVar();
			nodes[i].setIdx(i);
			nodes[i].setFcId(-1);
			nodes[i].updateDepth = false;
			i++;
		}
		
		//4.) Tail functions:
		while (i < nodes.length - Main.parameters.getNbOfIdentityNodes()) {
			// Tail classes are assigned round-robin, counting from the first tail slot.
			int f = (i - (constantNum + headFunctionNum + transformedVarNum)) % tailFunctionSet.size();
			try {
				Class<?> c = Class.forName(tailFunctionSet.get(f));
				nodes[i] = (SNGPNode)c.newInstance();
				nodes[i].setIdx(i);
				nodes[i].setFcId(f);
				i++;
			}
			catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		
		//5.) Identity nodes:
		while (i < nodes.length) {
			// On an exception the stack trace is printed and i does not advance, so the same slot
			// is tried again.
			try {
				nodes[i] = new SNGPNodeIdentity();
				nodes[i].setIdx(i);
				nodes[i].setFcId(-1);
				i++;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//6.) Now link head functions:
		for (i = constantNum; i < constantNum + headFunctionNum; i++) {
			// Successors are set and the node is evaluated before it is added to their predecessor
			// lists; depth and levels are computed once the links exist.
			SNGPNode[] s = new SNGPNode[nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();
			for (int a = 0; a < initialSuccIndexes.length; a++) {
				s[initialSuccIndexes[a]] = chooseSuccessorOfHeadFunctionNode(nodes[i], initialSuccIndexes[a]);
				nodes[i].setSuccessor(initialSuccIndexes[a], s[initialSuccIndexes[a]]);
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
		
		//7.) Now link variables:
		for (; i < constantNum + headFunctionNum + SymbolicRegressionInstance.numOfVars; i++) {
			SNGPNode[] s = new SNGPNode[nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();
			int varId = (i - constantNum - headFunctionNum) % SymbolicRegressionInstance.numOfVars;
			for (int a = 0; a < initialSuccIndexes.length; a++) {
				if (a == varId) {
					// This relies on the constant cycle, which needs constantNum of at least 3 for
					// nodes[2] to exist and hold 1.0.
					s[initialSuccIndexes[a]] = nodes[2];
				}
				else {
					s[initialSuccIndexes[a]] = nodes[0];
				}
				nodes[i].setSuccessor(initialSuccIndexes[a], s[initialSuccIndexes[a]]);
				((SNGPNodeRotatedVar)nodes[i]).c[a] = 1.0;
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
		
		//8.) Now link the rotated variables:
		for (; i < constantNum + headFunctionNum + transformedVarNum; i++) {
			SNGPNode[] s = new SNGPNode[nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();
			@SuppressWarnings("unused")
			int varId = Solver.rand.nextInt(SymbolicRegressionInstance.numOfVars);
			for (int a = 0; a < initialSuccIndexes.length; a++) {
				s[initialSuccIndexes[a]] = nodes[Solver.rand.nextInt(constantNum + headFunctionNum)];
				nodes[i].setSuccessor(initialSuccIndexes[a], s[initialSuccIndexes[a]]);
				((SNGPNodeRotatedVar)nodes[i]).c[a] = 1.0;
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
		
		//9.) Now link tail functions:
		for (; i < nodes.length; i++) {
			SNGPNode[] s = new SNGPNode[nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();
			int numAttempts = 0;
			
			// Redraws all successors until the node is non-constant, has unique successors and
			// matches its target depth unless that is -1.
			do {
				for (int a = 0; a < initialSuccIndexes.length; a++) {
					s[initialSuccIndexes[a]] = chooseSuccessorOfTailFunctionNode(nodes[i], initialSuccIndexes[a], false);
					nodes[i].setSuccessor(initialSuccIndexes[a], s[initialSuccIndexes[a]]);
				}
				nodes[i].executeNode(false);
				nodes[i].calculateTreeDepth();
				numAttempts++;
				
				// Once the attempts exceed the cap, only a depth miss is tolerated: a constant
				// node or repeated successors keep the loop going.
				if (numAttempts > maxAttemptsInitNode) {
					if (targetDepth[i] != -1) {
						if (!nodes[i].checkWhetherIsConstant()) {
							if (nodes[i].wouldHaveUniqueSuccessors(s)) {
								System.out.println("Warning: Node " + i + "[" + nodes[i].getName() + "] might violate the prescribed depth");
								System.out.println(i + " : " + nodes[i].toInfixNotation());
								break;
							}
						}
					}
				}
			} while (nodes[i].checkWhetherIsConstant() || ((targetDepth[i] != -1) && (nodes[i].getTreeDepth() != targetDepth[i])) || !nodes[i].wouldHaveUniqueSuccessors(s));
			
			// Predecessors are registered only for the accepted draw, so rejected draws leave no
			// back-links on candidate successors.
			for (int a = 0; a < initialSuccIndexes.length; a++) {
				s[initialSuccIndexes[a]].addPredecessor(nodes[i]);
			}
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
		}
		
		this.printPopulationInfix();
		System.out.println("PartitionedPopulationCheckingDepth successfully generated initial population.");
	}
	
	/** applyMutationsToPopulation:
	 * 		> Mutates until done
	 * 		> Checks depth
	 * 		> Cancel and mutate again if erroneous
	 * */
	@Override
	public void applyMutationsToPopulation(Main.Selection selectionType, int nbMutations) {
		
		// Draws between 1 and nbMutations mutations, so nbMutations must be at least 1 for nextInt
		// to accept it.
		int numOfMutations = 1 + Solver.rand.nextInt(nbMutations);
		for (int k = 0; k < numOfMutations; k++) {
			int nodeIdx = selectNode(selectionType);
			// With probability pSuccMutation the node's links are changed under depth checking;
			// otherwise an operator mutation runs, and depth is refreshed only when it reports a
			// change.
			if (Solver.rand.nextDouble() < pSuccMutation) {
				int attempts = 0;
				boolean success;
				
				do {
					//Mutate:
					SNGPNode oldSucc = null;
					int inputIdx = -1;
					SNGPNode s = null;
					
					// oldSucc and s record what undoSuccMutation needs to restore the node: ADD
					// leaves oldSucc null and REMOVE leaves s null.
					switch (nodes[nodeIdx].getSuccMutationMode()) {
						case ADD:
							inputIdx = nodes[nodeIdx].getFreeSuccessorSlot();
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
					//Correct tree depth:
					nodes[nodeIdx].updateTreeDepth();
					if (s != null) {
						s.updateLevelsToRoot();
					}
					
					//Check whether all nodes satisfy depth requirement:
					if (PopulationManagerCheckingDepth.cvEnsurePermanentCorrectness) {
						success = this.populationSatisfiesTargetDepthAfterMutation();
					}
					else {
						success = this.nodeSatisfiesTargetDepthAfterMutation(nodeIdx);
					}
					
					// On reaching cvMaxMutationAttempts failures the loop stops with the last attempt
					// already undone.
					if (!success) {
						//cancel mutation:
						undoSuccMutation(nodeIdx, inputIdx, oldSucc, s);
						attempts++;
						// After cvMaxMutationAttempts failed tries the loop stops, with the last
						// attempt already undone.
						if (attempts == PopulationManagerCheckingDepth.cvMaxMutationAttempts) {
							break;
						}
					}
				} while (!success);
				
			} else {
				if (this.operatorMutation(nodeIdx)) {
					nodes[nodeIdx].updateTreeDepth();
				}
			}
		}
		
	}
	
	/** Check depth of any changed nodes */
	public void checkDepthOnChangedNodes() {
		// Delegates to the full refresh, so every node is treated as changed.
		this.checkDepthOnAllNodes();
	}

	/** Check depth of a single node */
	public void checkDepthOnNode(int nodeIdx) {
		nodes[nodeIdx].updateTreeDepth();
	}
	
	/** Check depth of all nodes */
	public void checkDepthOnAllNodes() {
		for (SNGPNode node : nodes) {
			node.updateTreeDepth();
		}
	}
	
	/** Compute whether any target depth is violated
	 *  @return array describing violations */
	public boolean[] determineViolationOfTargetDepth() {
		// Entries with target -1 are never marked; e.g. target 3 with tree depth 4 is marked true.
		boolean[] viol = new boolean[populationSize];
		for (int i = 0; i < populationSize; i++) {
			if ((targetDepth[i] != -1) && (nodes[i].getTreeDepth() != targetDepth[i])) {
				viol[i] = true;
			}
		}
		return viol;
	}

	/** Print violation of target depth */
	public void printViolationOfTargetDepth() {
		boolean[] viol = determineViolationOfTargetDepth();
		int numViol = 0;
		System.out.println("Violation of target depth - summary");
		System.out.print("Violating nodes: ");
		for (int i = 0; i < viol.length; i++) {
			if (viol[i]) {
				System.out.print(i + " ");
				numViol++;
			}
		}
		System.out.println("\nTotal number of violations: " + numViol + "/" + populationSize);
	}
	
	/** @return - true if satisfied */
	public boolean populationSatisfiesTargetDepth() {
		for (int i = 0; i < populationSize; i++) {
			if ((targetDepth[i] != -1) && (nodes[i].getTreeDepth() != targetDepth[i])) {
				return false;
			}
		}
		return true;
	}

	/** @return - true if satisfied */
	public boolean nodeSatisfiesTargetDepth(int nodeIdx) {
		int i = nodeIdx;
		// Uses the stored tree depth without refreshing it; the AfterMutation variant refreshes it
		// first.
		return ((targetDepth[i] == -1) || (nodes[i].getTreeDepth() == targetDepth[i]));
	}

	/** @return - true if satisfied */
	public boolean populationSatisfiesTargetDepthAfterMutation() {
		// Refreshes the depth of every node before comparing, so a change anywhere is caught.
		this.checkDepthOnChangedNodes();
		return populationSatisfiesTargetDepth();
	}

	/** @return - true if satisfied */
	public boolean nodeSatisfiesTargetDepthAfterMutation(int nodeIdx) {
		// Refreshes only this node's depth, so a change at another node is not seen.
		this.checkDepthOnNode(nodeIdx);
		return nodeSatisfiesTargetDepth(nodeIdx);
	}
	
	/** Print all node information (functions and successors) */
	@Override
	public void printPopulationInfix() {
		for (int i = 0; i < populationSize; i++) {
			// Each line shows the tree depth, then the number of predecessors.
			System.out.print(i + ". (" + nodes[i].getTreeDepth() + " / " + nodes[i].predecessors.size() + ")\t" );
			System.out.println(nodes[i].getName() + " | " + nodes[i].toInfixNotation());
			System.out.println(" -> depth: " + nodes[i].getTreeDepth());
			System.out.println(" -> target depth: " + targetDepth[i]);
		}
	}

}
