/*
 * Keeps a symbolic-regression node population in one array split into fixed index regions:
 * constants, head function nodes built from arithmetic classes, transformed-variable nodes, tail
 * function nodes from the configured tail set, and, when configured, identity or clipping nodes at
 * the end. randomInitialization creates the regions in that order and then wires successors region
 * by region, so each node only links to lower indices. The successor choosers, selection methods
 * and operatorMutation all derive region bounds from constantNum, headFunctionNum and
 * transformedVarNum, so those counts must match the array layout. headFunctionNum and
 * tailFunctionNum are static: the no-argument constructor sets them and every copy reads them.
 */
package lanroVan.populations;

import java.util.ArrayList;
import java.util.Arrays;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.NodeType;
import lanroVan.nodes.SNGPNode;
import lanroVan.nodes.SNGPNodeClipping;
import lanroVan.nodes.SNGPNodeConstantTriplet;
import lanroVan.nodes.SNGPNodeIdentity;
import lanroVan.nodes.SNGPNodeRotatedVar;
import lanroVan.searchAlgorithms.Solver;

/**
 * Population partitioning, in which
 * the population is divided into two groups, so-called "head" and "tail".
 */
public class PartitionedPopulation extends Population {
	
	/** 
	 * Static members for the two partitions 
	 */
	public static int headFunctionNum;
	public static int tailFunctionNum;
	public static ArrayList<String> headFunctionSet = 
			new ArrayList<String>(Arrays.asList(
					"lanroVan.nodes.SNGPNodeMultiply",
					"lanroVan.nodes.SNGPNodePlus",
					"lanroVan.nodes.SNGPNodeMinus",
					"lanroVan.nodes.SNGPNodeUnaryMinus",
					"lanroVan.nodes.SNGPNodeDivision",
					"lanroVan.nodes.SNGPNodePow2",
					"lanroVan.nodes.SNGPNodeRoot2"));
	public static ArrayList<String> headTerminalSet = 
			new ArrayList<String>(Arrays.asList(
					"lanroVan.nodes.SNGPNodeConstant"));
	public static ArrayList<String> tailFunctionSet = Main.parameters.getTailFunctionSet();
	public static ArrayList<String> tailTerminalSet = 
			new ArrayList<String>(Arrays.asList(
					"lanroVan.nodes.SNGPNodeConstant",
					"lanroVan.nodes.SNGPNodeVariable"));
	
	/* Head:terminals:functions ratio = probHeadNode : probTransformedVarNode : (1.0 - probTransformedVarNode - probHeadNode) */
	double probHeadNode = Main.parameters.getProbHeadNode();
	double probTransformedVarNode = Main.parameters.getProbTransformedVarNode();
	
	public PartitionedPopulation()
	{
		// A quarter of the functional nodes form the head, by integer division: functionNum 100
		// gives 25 head and 75 tail nodes. Both counts are static, so the copy constructor and
		// every instance read the values set here.
		headFunctionNum = 1*functionNum/4;
		tailFunctionNum = functionNum - headFunctionNum;
	}

	public PartitionedPopulation(Population pp, boolean withOutputArrays)
	{
		// The four loops below copy pp's nodes in region order and together cover index 0 up to
		// pp.nodes.length, so populationSize must be at least that length.
		nodes = new SNGPNode[populationSize];

		for(int i=0; i<constantNum; i++)
			nodes[i] = pp.nodes[i].copyConstructor(withOutputArrays);

		for(int i=constantNum; i<constantNum+headFunctionNum; i++)
			nodes[i] = pp.nodes[i].copyConstructor(withOutputArrays);
		
		for(int i=constantNum+headFunctionNum; i<constantNum+headFunctionNum+transformedVarNum; i++)
			nodes[i] = pp.nodes[i].copyConstructor(withOutputArrays);
		
		for(int i=constantNum+headFunctionNum+transformedVarNum; i<pp.nodes.length; i++)
			nodes[i] = pp.nodes[i].copyConstructor(withOutputArrays);

		// relink successors, predecessors and best predecessors to the copied nodes
		for(int i=0; i<pp.nodes.length; i++)
		{
			for(int j=0; j<pp.nodes[i].successors.size(); j++)
				if(pp.nodes[i].successors.get(j)!=null) {
					// Mapping goes through idx, so each node's idx must equal its array position
					// in pp; null slots are left as free positions.
					int succIdx = pp.nodes[i].successors.get(j).idx;
					nodes[i].successors.set(j, nodes[succIdx]);
					nodes[succIdx].addPredecessor(nodes[i]);
				}
			nodes[i].bestPredecessor = nodes[pp.nodes[i].bestPredecessor.idx];
		}

		// The regression model is handed this population's new node array.
		if(pp.regression!=null)
			regression = pp.regression.copyConstructor(nodes);

		// Summary statistics are carried over as plain values.
		absoluteBestFitness = pp.absoluteBestFitness;
		absoluteBestIndex = pp.absoluteBestIndex;
		averageFitness = pp.averageFitness;
		linearRegressionFitness = pp.linearRegressionFitness;
		hits = pp.hits;
		r2 = pp.r2;
		mse = pp.mse;
	}
	
	@Override
	public PartitionedPopulation getCopy(boolean withOutputArrays)
	{
		PartitionedPopulation newPP = new PartitionedPopulation(this, withOutputArrays);
		
		return newPP;
	}
	
	@Override
	public void randomInitialization(int upperBound)
	{
		int i;

		// Constants take 0, 0.5, 1, 2, 3 and pi in turn by index mod 6, so index 7 gets 0.5. The
		// rotated-variable wiring below relies on nodes[0] being 0 and nodes[2] being 1.
		for(i=0; i<constantNum; i++)
		{
			double constVal = 0.0 + Solver.rand.nextGaussian();
			if(i%6==0) constVal = 0;
			else if(i%6==1) constVal = 0.5;
			else if(i%6==2) constVal = 1;
			else if(i%6==3) constVal = 2;
			else if(i%6==4) constVal = 3;
			else if(i%6==5) constVal = Math.PI;
			
			double weight = 1.0;
			if(weight<0.25) weight = 0.25;
			if(weight>1.75) weight = 1.75;
			
			// Each constant is executed and its depth data set at once, because the head and
			// rotated-variable wiring below reads these nodes' tree depth.
			SNGPNodeConstantTriplet newC = new SNGPNodeConstantTriplet(constVal, weight);
			newC.setIdx(i);
			newC.setFcId(-1);
			newC.executeNode(false);
			newC.calculateTreeDepth();
			newC.updateLevelsToRoot();
			newC.setReevaluate();
			newC.updateDepth = false;
			nodes[i] = newC;
		}
		while(i<constantNum+headFunctionNum) {
			// Head classes are assigned round robin: with constantNum 12, node 19 gets fId 0, the
			// multiply class, and node 20 the plus class. fcId keeps that position, which
			// operatorMutation compares when picking a different class.
			int fId = (i-constantNum)%headFunctionSet.size();
			try {
				// i advances only after a successful instantiation; any reflection failure exits
				// the process, so nothing is retried.
				Class cls = Class.forName(headFunctionSet.get(fId));
				nodes[i] = (SNGPNode) cls.newInstance();
				nodes[i].setIdx(i);
				nodes[i].setFcId(fId);
				nodes[i].updateDepth = false;
				nodes[i].correctAnyway = true;
				i++;
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				// a function class that does not load ends the program
				System.exit(1);
			}
		}
		// Rotated-variable nodes are only created here; they are wired after all head nodes,
		// because their successors come from the constant and head regions.
		for(; i<constantNum+headFunctionNum+transformedVarNum; i++) {
			nodes[i] = new SNGPNodeRotatedVar();
			nodes[i].setIdx(i);
			nodes[i].setFcId(-1);
			nodes[i].updateDepth = false;
		}
		
		/**
		 * Tail initialization
		 */
		while(i<nodes.length - Main.parameters.getNbOfIdentityNodes()) {
			// The tail fills the array up to the identity slots, round robin over tailFunctionSet,
			// with fId 0 at the first tail node.
			int fId = (i-(constantNum+headFunctionNum+transformedVarNum))%tailFunctionSet.size();
			try {
				Class cls = Class.forName(tailFunctionSet.get(fId));
				nodes[i] = (SNGPNode) cls.newInstance();
				nodes[i].setIdx(i);
				nodes[i].setFcId(fId);
				i++;
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		
		/**
		 * In the case of identity nodes
		 */
		while(i<nodes.length) {
			try {
				// Identity-type nodes take the last getNbOfIdentityNodes() slots; the value
				// "maxmin" selects the clipping class.
				if(Main.parameters.getIdentityNodeType().equals("maxmin"))
					nodes[i] = new SNGPNodeClipping();
				else
					nodes[i] = new SNGPNodeIdentity();
				nodes[i].setIdx(i);
				nodes[i].setFcId(-1);
				i++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Set successors of head function nodes
		 */
		for(i=constantNum; i<constantNum+headFunctionNum; i++) {
			SNGPNode succ[] = new SNGPNode[nodes[i].getArity()];
			int initialSuccIndexes[] = nodes[i].getInitialSuccIndexes();
			for(int sIdx=0; sIdx<initialSuccIndexes.length; sIdx++) {
				succ[initialSuccIndexes[sIdx]] = chooseSuccessorOfHeadFunctionNode(nodes[i], initialSuccIndexes[sIdx]);
				nodes[i].setSuccessor(initialSuccIndexes[sIdx], succ[initialSuccIndexes[sIdx]]);
			}
			nodes[i].executeNode(false);
			for(int sIdx=0; sIdx<initialSuccIndexes.length; sIdx++)
				succ[initialSuccIndexes[sIdx]].addPredecessor(nodes[i]);

			nodes[i].calculateTreeDepth();
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
			nodes[i].calculateHasConstantValue(true);
		}

		// The first numOfVars rotated-variable nodes get fixed wiring: the entry at position varId
		// links to nodes[2] (value 1), every other entry to nodes[0] (value 0), and all
		// coefficients c are 1. With numOfVars 3 the second such node has varId 1, so entry 1 gets
		// nodes[2] and entries 0 and 2 get nodes[0]. This needs constantNum of at least 3.
		for(; i<constantNum+headFunctionNum+SymbolicRegressionInstance.numOfVars; i++)
		{
			SNGPNode succ[] = new SNGPNode[nodes[i].getArity()];
			int initialSuccIndexes[] = nodes[i].getInitialSuccIndexes();
			int varId = (i-constantNum-headFunctionNum)%SymbolicRegressionInstance.numOfVars;
			for(int sIdx=0; sIdx<initialSuccIndexes.length; sIdx++) {
				if(sIdx==varId)
					succ[initialSuccIndexes[sIdx]] = nodes[2];
				else
					succ[initialSuccIndexes[sIdx]] = nodes[0];
				nodes[i].setSuccessor(initialSuccIndexes[sIdx], succ[initialSuccIndexes[sIdx]]);
				((SNGPNodeRotatedVar)nodes[i]).c[sIdx] = 1;
			}
			nodes[i].executeNode(false);
			for(int sIdx=0; sIdx<initialSuccIndexes.length; sIdx++)
				succ[initialSuccIndexes[sIdx]].addPredecessor(nodes[i]);

			nodes[i].calculateTreeDepth();
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
			nodes[i].calculateHasConstantValue(true);
		}

		// The remaining rotated-variable nodes take random successors from the constant and head
		// regions, again with unit coefficients; randomSelection and the selection methods skip
		// the fixed nodes above but can pick these.
		for(; i<constantNum+headFunctionNum+transformedVarNum; i++)
		{
			SNGPNode succ[] = new SNGPNode[nodes[i].getArity()];
			int initialSuccIndexes[] = nodes[i].getInitialSuccIndexes();
			Solver.rand.nextInt(SymbolicRegressionInstance.numOfVars);
			for(int sIdx=0; sIdx<initialSuccIndexes.length; sIdx++) {
				succ[initialSuccIndexes[sIdx]] = nodes[Solver.rand.nextInt(constantNum+headFunctionNum)];
				nodes[i].setSuccessor(initialSuccIndexes[sIdx], succ[initialSuccIndexes[sIdx]]);
				((SNGPNodeRotatedVar)nodes[i]).c[sIdx] = 1;
			}
			nodes[i].executeNode(false);
			for(int sIdx=0; sIdx<initialSuccIndexes.length; sIdx++)
				succ[initialSuccIndexes[sIdx]].addPredecessor(nodes[i]);

			nodes[i].calculateTreeDepth();
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
			nodes[i].calculateHasConstantValue(true);
		}

		// The first tailFunctionSet.size() tail nodes, one of each tail class by the round robin
		// above, start from variables: FUNCTION-typed slots get a random rotated-variable node,
		// the others a random constant or head node.
		int k=0;
		for(; i<nodes.length && k<tailFunctionSet.size(); i++, k++)
		{
			SNGPNode succ[] = new SNGPNode[nodes[i].getArity()];
			int initialSuccIndexes[] = nodes[i].getInitialSuccIndexes();

			for(int sIdx=0; sIdx<initialSuccIndexes.length; sIdx++) {
				if(nodes[i].successorType[initialSuccIndexes[sIdx]]==NodeType.FUNCTION)
					succ[initialSuccIndexes[sIdx]] 
							= nodes[(constantNum+headFunctionNum) + Solver.rand.nextInt(transformedVarNum)];
				else
					succ[initialSuccIndexes[sIdx]] = nodes[Solver.rand.nextInt(constantNum+headFunctionNum)];
				nodes[i].setSuccessor(initialSuccIndexes[sIdx], succ[initialSuccIndexes[sIdx]]);
			}
			nodes[i].executeNode(false);
			// If the output is constant or the successors repeat, all slots are redrawn through
			// chooseSuccessorOfTailFunctionNode until neither holds; there is no attempt limit.
			while(nodes[i].checkWhetherIsConstant() 
					|| !nodes[i].wouldHaveUniqueSuccessors(succ))
			{
				for(int sIdx=0; sIdx<initialSuccIndexes.length; sIdx++) {
					succ[initialSuccIndexes[sIdx]] = chooseSuccessorOfTailFunctionNode(nodes[i], initialSuccIndexes[sIdx], false);
					nodes[i].setSuccessor(initialSuccIndexes[sIdx], succ[initialSuccIndexes[sIdx]]);
				}
				nodes[i].executeNode(false);
			}
			for(int sIdx=0; sIdx<initialSuccIndexes.length; sIdx++)
				succ[initialSuccIndexes[sIdx]].addPredecessor(nodes[i]);

			nodes[i].calculateTreeDepth();
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
		}
		
		/**
		 * For the remaining tail nodes
		 */
		for(; i<nodes.length; i++)
		{
			// Every later tail node, identity nodes included, draws its successors in a do-while,
			// so they are chosen at least once and redrawn until the output is not constant and
			// the successors are unique.
			SNGPNode succ[] = new SNGPNode[nodes[i].getArity()];
			int initialSuccIndexes[] = nodes[i].getInitialSuccIndexes();

			do { 
				for(int sIdx=0; sIdx<initialSuccIndexes.length; sIdx++) {
					succ[initialSuccIndexes[sIdx]] = chooseSuccessorOfTailFunctionNode(nodes[i], initialSuccIndexes[sIdx], false);
					nodes[i].setSuccessor(initialSuccIndexes[sIdx], succ[initialSuccIndexes[sIdx]]);
				}
				nodes[i].executeNode(false);
			}
			while(nodes[i].checkWhetherIsConstant() 
					|| !nodes[i].wouldHaveUniqueSuccessors(succ));
			for(int sIdx=0; sIdx<initialSuccIndexes.length; sIdx++)
				succ[initialSuccIndexes[sIdx]].addPredecessor(nodes[i]);

			nodes[i].calculateTreeDepth();
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
		}
		// The counter grows by the node count once, however many redraws happened above.
		Main.nec.incrementCounter(nodes.length);
	}
	
	@Override
	public void printShiftedVarNodes()
	{
		System.out.println("\nShiftedVar nodes:");
		// Walks only the rotated-variable region and prints each node's index and infix
		// expression.
		for(int i=constantNum+headFunctionNum; i<constantNum+headFunctionNum+transformedVarNum; i++) {
			System.out.println(i+".\t"+nodes[i].toInfixNotationMatlab());
		}
	}

	public SNGPNode chooseSuccessorOfHeadFunctionNode(SNGPNode node, int succIdx)
	{
		SNGPNode candSuccessor;
		SNGPNode succSet[] = new SNGPNode[node.successors.size()];
		for(int i=0; i<node.successors.size(); i++)
			if(i!=succIdx)
				succSet[i] = node.successors.get(i);
			else
				succSet[i] = null;
		
		// choose successor of a head function node from all nodes preceding it (constants and earlier head nodes)
		int range = node.idx;
		ArrayList<SNGPNode> possibleNodes = new ArrayList<SNGPNode>();
		// Only nodes below node.idx are offered, so a head node never links to itself or to a
		// later node, and only those whose tree depth plus this node's levels to the root stay
		// under DEPTHLIMIT.
		for(int i = 0; i<range; i++)
			if(nodes[i].getTreeDepth() + node.getLevelsToRoot() < SNGPNode.DEPTHLIMIT)
				possibleNodes.add(nodes[i]);
		
		candSuccessor = tournamentPredecessorSelection(true, possibleNodes, 1);
		
		// On a null result the current successor is kept, or a random constant fills an empty
		// slot.
		if(candSuccessor==null)
			if(node.successors.get(succIdx)!=null)
				candSuccessor = node.successors.get(succIdx);
			else
				candSuccessor = nodes[Solver.rand.nextInt(constantNum)];
		
		return candSuccessor;
	}
	
	public SNGPNode chooseSuccessorOfTailFunctionNode(SNGPNode node, int succIdx, boolean mode) {
		SNGPNode candSuccessor;
		SNGPNode succSet[] = new SNGPNode[node.successors.size()];
		for(int i=0; i<node.successors.size(); i++)
			if(i!=succIdx)
				succSet[i] = node.successors.get(i);
			else
				succSet[i] = null;

		// choose successor at tail
		if(node.successorType[succIdx]==NodeType.CONSTANT || Solver.rand.nextDouble()<probTerminal || 
				node.getLevelsToRoot() == node.getMaxDepth()-1 || node.getMaxDepth() == 1 || 
				node.idx <= constantNum+headFunctionNum+transformedVarNum) {
			//choose only from: variables and constants
			ArrayList<SNGPNode> availableVariables = new ArrayList<SNGPNode>();
			// The terminal branch is taken for a CONSTANT slot, with probability probTerminal, one
			// level above the depth limit, for maxDepth 1, or for any node at or below the first
			// tail index. Variables are rotated-variable nodes below node.idx; the constant pool
			// also holds the head nodes.
			for(int i=constantNum+headFunctionNum; i<constantNum+headFunctionNum+transformedVarNum && i<node.idx; i++)
				availableVariables.add(nodes[i]);
			ArrayList<SNGPNode> availableConstants = new ArrayList<SNGPNode>();
			for(int i=0; i<constantNum+headFunctionNum; i++)
				availableConstants.add(nodes[i]);
			
			// A CONSTANT slot always draws from constants and head nodes; any other slot takes a
			// variable with probability probVariable.
			if(node.successorType[succIdx]==NodeType.CONSTANT || Solver.rand.nextDouble()>probVariable)
				candSuccessor = availableConstants.remove(Solver.rand.nextInt(availableConstants.size()));
			else 
				candSuccessor = availableVariables.remove(Solver.rand.nextInt(availableVariables.size()));
			
			succSet[succIdx] = candSuccessor;
		} 
		else if(mode) { //choose only from: functions
			/* 
			 * Tournament selection
			 */
			candSuccessor = chooseSuccessorFunctionNodeByTournament(node, succIdx, succSet, 1);

			// On null or a depth overrun the current successor is kept, or a random constant fills
			// an empty slot.
			if(candSuccessor==null || candSuccessor.getTreeDepth()+node.getLevelsToRoot() >= SNGPNode.DEPTHLIMIT)
				if(node.successors.get(succIdx)!=null)
					candSuccessor = node.successors.get(succIdx);
				else
					candSuccessor = nodes[Solver.rand.nextInt(constantNum)];
		}
		else //choose only from: functions
		{ 
			// Reached only for nodes above the first tail index, so the random scan has at least
			// one earlier tail node to try.
			candSuccessor = chooseSuccessorFunctionNodeAtRandom(node, succIdx, succSet);
			
			// chooseSuccessorFunctionNodeAtRandom can return a candidate that still breaks the
			// depth limit, so depth is checked again here.
			if(candSuccessor==null || candSuccessor.getTreeDepth()+node.getLevelsToRoot() >= SNGPNode.DEPTHLIMIT) {
				if(node.successors.get(succIdx)!=null)
					candSuccessor = node.successors.get(succIdx);
				else
					candSuccessor = nodes[Solver.rand.nextInt(constantNum)];
			}
		}
		
		return candSuccessor;
	}
	
	@Override
	public SNGPNode chooseSuccessorFunctionNodeAtRandom(SNGPNode node, int succIdx, SNGPNode succSet[])
	{
		SNGPNode candSuccessor;
		boolean ok;
		
		// The scan is circular over tail nodes below node.idx from a random offset: with the tail
		// starting at 40 and node.idx 43, range is 3, and a start of 1 tries 41, 42, then 40.
		// range must be positive, as nextInt rejects 0.
		int range = node.idx-(constantNum+headFunctionNum+transformedVarNum);
		int candIdx = Solver.rand.nextInt(range); 
		int attempts = 0;
		candSuccessor = null;
		do {
			candSuccessor = nodes[constantNum+headFunctionNum+transformedVarNum+candIdx];
			// succSet is changed in place, so the caller's array ends up holding the last
			// candidate tried.
			succSet[succIdx] = candSuccessor;
			ok = node.wouldHaveUniqueSuccessors(succSet);
			attempts++;
			candIdx = (candIdx+1)%range;
		}
		while(attempts<range && (!ok || candSuccessor.getTreeDepth()+node.getLevelsToRoot() >= SNGPNode.DEPTHLIMIT) );

		// Only uniqueness decides null: a unique candidate that still exceeds the depth limit
		// after the last attempt is returned, leaving the depth check to the caller.
		if(!ok)
			return null;
		else
			return candSuccessor;
	}
	
	@Override
	public SNGPNode chooseNonConstantSuccessorAtRandom(SNGPNode node)
	{
		// Same circular scan as the random function choice, but a candidate qualifies when its
		// value is correct and not constant; uniqueness is not checked. With no earlier tail node,
		// null is returned at once.
		int range = node.idx-(constantNum+headFunctionNum+transformedVarNum);
		int attempts = 0;
		if(range<=0)
			return null;
		
		SNGPNode candSuccessor = null;
		int candIdx = Solver.rand.nextInt(range);
		boolean ok;
		do {
			candSuccessor = nodes[constantNum+headFunctionNum+transformedVarNum+candIdx];
			ok = candSuccessor.correctValue && !candSuccessor.hasConstantValue;
			attempts++;
			candIdx = (candIdx+1)%range;
		}
		while(attempts<range && (!ok || candSuccessor.getTreeDepth()+node.getLevelsToRoot() >= SNGPNode.DEPTHLIMIT) );

		// A qualifying candidate that still breaks the depth limit after the last attempt is
		// returned as well.
		if(!ok)
			return null;
		else
			return candSuccessor;
	}
	
	@Override
	public SNGPNode chooseNonConstantSuccessorAtRandom(SNGPNode node, int upperBound)
	{
		int attempts = 0;
		
		int range;
		// upperBound caps the scan at whichever of node.idx and upperBound is lower: tail start
		// 40, idx 70 and upperBound 50 give range 10.
		if(node.idx<upperBound) 
			range = node.idx-(constantNum+headFunctionNum+transformedVarNum);
		else
			range = upperBound-(constantNum+headFunctionNum+transformedVarNum);
		
		if(range<=0)
			return null;
		
		SNGPNode candSuccessor = null;
		int candIdx = Solver.rand.nextInt(range);
		boolean ok;
		do {
			candSuccessor = nodes[constantNum+headFunctionNum+transformedVarNum+candIdx];
			ok = candSuccessor.correctValue && !candSuccessor.hasConstantValue;
			attempts++;
			candIdx = (candIdx+1)%range;
		}
		while(attempts<range && (!ok || candSuccessor.getTreeDepth()+node.getLevelsToRoot() >= SNGPNode.DEPTHLIMIT) );

		if(!ok)
			return null;
		else
			return candSuccessor;
	}
	
	@Override
	public SNGPNode chooseSuccessorFunctionNodeByTournament(SNGPNode node, int succIdx, SNGPNode succSet[], int nbCompetitors)
	{
		ArrayList<SNGPNode> possibleNodes = new ArrayList<SNGPNode>();
		// Candidates are tail nodes below node.idx whose tree depth plus this node's levels to the
		// root stay under DEPTHLIMIT.
		for(int i=constantNum+headFunctionNum+transformedVarNum; i < node.idx; i++) {
			if( nodes[i].getTreeDepth()+node.getLevelsToRoot() < SNGPNode.DEPTHLIMIT )
				possibleNodes.add(nodes[i]);
		}
		
		SNGPNode candSuccessor = tournamentPredecessorSelection(true, possibleNodes, nbCompetitors);
		if(candSuccessor==null)
			return null;
		else
			return candSuccessor;
	}
	
	@Override
	public SNGPNode chooseSuccessorOfNode(SNGPNode node, int succIdx, boolean mode)
	{
		// Head nodes take successors only from lower indices; every other node, rotated-variable
		// nodes included, goes through the tail rules.
		if(node.idx<constantNum+headFunctionNum)
			return chooseSuccessorOfHeadFunctionNode(node, succIdx);
		else
			return chooseSuccessorOfTailFunctionNode(node, succIdx, mode);
	}
	
	@Override
	public boolean checkSuccessors() 
	{
		boolean res = true;
		// Only nodes from the first tail index are checked: a CONSTANT-typed slot must point into
		// the constant or head region. Checking goes on after an error, so every violation is
		// printed.
		for(int i=constantNum+headFunctionNum+transformedVarNum; i<nodes.length; i++)
		{
			for(int a=0; a<nodes[i].getArity(); a++)
				if(nodes[i].successors.get(a)!=null) {
					switch(nodes[i].successorType[a]) {
					case CONSTANT:
						if(nodes[i].successors.get(a).idx>=(constantNum+headFunctionNum))
						{
							System.out.println("Error: incorrect successor type!");
							res = false;
						}
						break;
					default:
						break;
					}
				}
		}
		return res;
	}
	
	@Override
	public int randomSelection()
	{
		// A head node is picked with probability 0.2, otherwise an index uniformly from the
		// rotated-variable region past its first numOfVars nodes through the tail. With
		// constantNum 10, headFunctionNum 25, transformedVarNum 5, numOfVars 2 and tailFunctionNum
		// 75 that is 37 to 114.
		double probHead = 0.2;
		int selected;
		if(Solver.rand.nextDouble()<probHead)
			selected = constantNum+Solver.rand.nextInt(headFunctionNum);
		else
			selected = constantNum + headFunctionNum + SymbolicRegressionInstance.numOfVars + Solver.rand.nextInt(transformedVarNum + tailFunctionNum - SymbolicRegressionInstance.numOfVars);
		return selected;
	}
	
	@Override
	public int randomSelection(int upperBound)
	{
		// Uniform over the tail below upperBound, which must lie above the first tail index.
		int selected = constantNum + headFunctionNum + transformedVarNum + Solver.rand.nextInt(upperBound-constantNum-headFunctionNum-transformedVarNum);
		return selected;
	}

	@Override
	public int tournamentSelection(boolean mode)
	{
		// Same regions as randomSelection with head probability 0.1; the tournamentSize draws are
		// independent and may repeat. mode true keeps the lowest fitness, false the highest.
		double probHead = 0.1;
		int best;
		if(Solver.rand.nextDouble()<probHead) {
			best = constantNum + Solver.rand.nextInt(headFunctionNum);
			if(mode) {
				for(int i=1; i<tournamentSize; i++) {
					int cand = constantNum + Solver.rand.nextInt(headFunctionNum);
					if(nodes[best].fitness > nodes[cand].fitness)
						best = cand;
				}
			}
			else {
				for(int i=1; i<tournamentSize; i++) {
					int cand = constantNum + Solver.rand.nextInt(headFunctionNum);
					if(nodes[best].fitness < nodes[cand].fitness)
						best = cand;
				}
			}
		}
		else {
			best = constantNum + headFunctionNum + SymbolicRegressionInstance.numOfVars + Solver.rand.nextInt(transformedVarNum + tailFunctionNum - SymbolicRegressionInstance.numOfVars);
			if(mode) {
				for(int i=1; i<tournamentSize; i++) {
					int cand = constantNum + headFunctionNum + SymbolicRegressionInstance.numOfVars + Solver.rand.nextInt(transformedVarNum + tailFunctionNum - SymbolicRegressionInstance.numOfVars);
					if(nodes[best].fitness > nodes[cand].fitness)
						best = cand;
				}
			}
			else {
				for(int i=1; i<tournamentSize; i++) {
					int cand = constantNum + headFunctionNum + SymbolicRegressionInstance.numOfVars + Solver.rand.nextInt(transformedVarNum + tailFunctionNum - SymbolicRegressionInstance.numOfVars);
					if(nodes[best].fitness < nodes[cand].fitness)
						best = cand;
				}
			}
		}
		
		return best;
	}
	
	@Override
	public int tournamentPredecessorSelection(boolean mode)
	{
		int best;
		// One draw r picks the region: with probHeadNode 0.1 and probTransformedVarNode 0.3, r
		// below 0.1 means head, 0.1 to 0.4 the rotated-variable nodes past the first numOfVars,
		// and the rest the tail. When there are no such extra rotated-variable nodes, that middle
		// share also goes to the tail.
		double r = Solver.rand.nextDouble();
		if(r < probHeadNode) {
			best = constantNum + Solver.rand.nextInt(headFunctionNum);
			if(mode) {
				for(int i=1; i<tournamentSize; i++) {
					int cand = constantNum + Solver.rand.nextInt(headFunctionNum);
					// Nodes compete by the fitness of their bestPredecessor, not their own.
					if(nodes[best].bestPredecessor.fitness > nodes[cand].bestPredecessor.fitness)
						best = cand;
				}
			}
			else {
				for(int i=1; i<tournamentSize; i++) {
					int cand = constantNum + Solver.rand.nextInt(headFunctionNum);
					if(nodes[best].bestPredecessor.fitness < nodes[cand].bestPredecessor.fitness)
						best = cand;
				}
			}
		}
		else if(r < probHeadNode+probTransformedVarNode 
				&& (transformedVarNum > SymbolicRegressionInstance.numOfVars)) //skipped when there are no transformed nodes beyond the plain variables
		{
			best = constantNum + headFunctionNum + SymbolicRegressionInstance.numOfVars + Solver.rand.nextInt(transformedVarNum - SymbolicRegressionInstance.numOfVars);
			if(mode) {
				for(int i=1; i<tournamentSize; i++) {
					int cand = constantNum + headFunctionNum + SymbolicRegressionInstance.numOfVars + Solver.rand.nextInt(transformedVarNum - SymbolicRegressionInstance.numOfVars);
					if(nodes[best].bestPredecessor.fitness > nodes[cand].bestPredecessor.fitness)
						best = cand;
				}
			}
			else {
				for(int i=1; i<tournamentSize; i++) {
					int cand = constantNum + headFunctionNum + SymbolicRegressionInstance.numOfVars + Solver.rand.nextInt(transformedVarNum - SymbolicRegressionInstance.numOfVars);
					if(nodes[best].bestPredecessor.fitness < nodes[cand].bestPredecessor.fitness)
						best = cand;
				}
			}
		}
		else {
			best = constantNum + headFunctionNum + transformedVarNum + Solver.rand.nextInt(tailFunctionNum);
			if(mode) {
				for(int i=1; i<tournamentSize; i++) {
					int cand = constantNum + headFunctionNum + transformedVarNum + Solver.rand.nextInt(tailFunctionNum);
					if(nodes[best].bestPredecessor.fitness > nodes[cand].bestPredecessor.fitness)
						best = cand;
				}
			}
			else {
				for(int i=1; i<tournamentSize; i++) {
					int cand = constantNum + headFunctionNum + transformedVarNum + Solver.rand.nextInt(tailFunctionNum);
					if(nodes[best].bestPredecessor.fitness < nodes[cand].bestPredecessor.fitness)
						best = cand;
				}
			}
		}
		
		return best;
	}
	
	@Override
	public int chooseConstantValuedNode()
	{
		// Head nodes only link to constants and earlier head nodes, so any index returned here is
		// a node whose value does not depend on the variables.
		int chosenNode = constantNum + Solver.rand.nextInt(headFunctionNum);
		return chosenNode;
	}
	
	/**
	 * Undoes a successor mutation that a checking population rejects: an added successor is removed,
	 * a removed one added back and a replaced one put back; the depths are then updated
	 * @param nodeIdx is the mutated node
	 * @param succIdx is the mutated slot
	 * @param oldSucc is the successor before the mutation, null for an addition
	 * @param newSucc is the successor after the mutation, null for a removal
	 */
	void undoSuccMutation(int nodeIdx, int succIdx, SNGPNode oldSucc, SNGPNode newSucc) {
		if (oldSucc == null)
			succMutationRemove(nodeIdx, succIdx);
		else if (newSucc == null)
			succMutationAdd(nodeIdx, succIdx, oldSucc);
		else
			succMutationReplace(nodeIdx, succIdx, oldSucc);
		// After the inverse operation this node's tree depth is recomputed, and the successor the
		// mutation had attached gets its levels to the root refreshed.
		nodes[nodeIdx].updateTreeDepth();
		if (newSucc != null)
			newSucc.updateLevelsToRoot();
	}

	@Override
	public boolean operatorMutation(int nodeIdx)
	{
		boolean res = false;
		SNGPNode newNode = null;
		int fId = 0;
		try {
			Class cls;
			if(nodeIdx<constantNum+headFunctionNum) {
				// The do-while redraws until the class differs from the current one, always within
				// the set of the node's own partition.
				do { fId = Solver.rand.nextInt(headFunctionSet.size()); }
				while(nodes[nodeIdx].getFcId()==fId);
				cls = Class.forName(headFunctionSet.get(fId));
			}
			else {
				do { fId = Solver.rand.nextInt(tailFunctionSet.size()); }
				while(nodes[nodeIdx].getFcId()==fId);
				cls = Class.forName(tailFunctionSet.get(fId));
			}
			newNode = (SNGPNode) cls.newInstance();
			newNode.setIdx(nodeIdx);
			newNode.setFcId(fId);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
			System.exit(1);
		}

		// The new instance inherits the old node's settings; a bestPredecessor that pointed to the
		// old node itself is pointed at the new node instead.
		newNode.optimal = nodes[nodeIdx].optimal;
		newNode.maxDepth = nodes[nodeIdx].maxDepth;
		newNode.updateDepth = nodes[nodeIdx].updateDepth;
		int bestPredecessorIdx = nodes[nodeIdx].bestPredecessor.idx;
		if(bestPredecessorIdx==nodeIdx)
			newNode.bestPredecessor = newNode;
		else
			newNode.bestPredecessor = nodes[bestPredecessorIdx];
		// The predecessor and successor lists are shared by reference, so every edit below also
		// changes the lists the old node held.
		newNode.predecessors = nodes[nodeIdx].predecessors;
		newNode.successors = nodes[nodeIdx].successors;
		
		if(newNode.getArity()>nodes[nodeIdx].getArity())
		{
			while(newNode.successors.size()<newNode.getArity())
			{
				// Added slots up to the minimal number of successors are filled at once, the rest
				// stay null as free slots. The new successor's predecessor link is added by the
				// loop over successors below.
				if(newNode.successors.size()<newNode.getMinimalNumberOfSuccessors()) {
					newNode.successors.add(null);
					SNGPNode s = chooseSuccessorOfNode(newNode, newNode.successors.size()-1, false);
					newNode.setSuccessor(newNode.successors.size()-1, s);
					s.updateLevelsToRoot();
				}
				else newNode.successors.add(null);
		
				res = true;
			}
		}
		else if(newNode.getArity()<nodes[nodeIdx].getArity())
		{
			while(newNode.successors.size()>newNode.getArity())
			{
				SNGPNode s = newNode.successors.remove(newNode.successors.size()-1);
				// A dropped successor loses the old node as predecessor only if no remaining slot
				// still points to it.
				if(s!=null && !newNode.successors.contains(s))
				{
					s.predecessors.remove(nodes[nodeIdx]);
				}
				res = true;
			}
		}
		
		for(SNGPNode n : newNode.predecessors) //replace the old node by the new node in the predecessors
			for(int i=0; i<n.successors.size(); i++)
				if(nodes[nodeIdx].equals(n.getSuccessor(i)))
					n.setSuccessor(i, newNode);

		// Successors swap the old node for the new one in their predecessor lists. This loop and
		// the one above must run before nodes[nodeIdx] is overwritten, because they find the old
		// node through that slot.
		for(SNGPNode n : newNode.successors)
		{
			if(n==null) //a free slot
				continue;
			n.predecessors.remove(nodes[nodeIdx]);
			n.addPredecessor(newNode);
		}
		
		// Output arrays are taken from the old node before it is replaced, then the new node is
		// marked for reevaluation; the result is true only when the arity changed.
		newNode.copyOutputArrays(nodes[nodeIdx], false);
		nodes[nodeIdx] = newNode;
		nodes[nodeIdx].setReevaluate();
		
		return res;
	}

}
