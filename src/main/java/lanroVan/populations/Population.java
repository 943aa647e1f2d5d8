package lanroVan.populations;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import regression.LassoFitD;
import regression.LassoFitGeneratorD;
import regression.LeastSquaresFit;
import regression.LeastSquaresFitWithoutOffset;
import regression.Regression;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.NodeType;
import lanroVan.nodes.SNGPNode;
import lanroVan.nodes.SNGPNodeConstantTriplet;
import lanroVan.nodes.SNGPNodeIdentity;
import lanroVan.nodes.SNGPNodeMaxConst;
import lanroVan.nodes.SNGPNodeMinConst;
import lanroVan.nodes.SNGPNodeRotatedVar;
import lanroVan.nodes.SNGPNodeVariable;
import lanroVan.searchAlgorithms.Solver;
import lanroVan.searchAlgorithms.TestSolverSimpleLassoComboOrdinal;
import lanroVan.utils.ConfigurationManager;
import lanroVan.utils.FrozenRHS;
import lanroVan.utils.TrainingDataSubset;

/**
 * The whole chromosome is one array with a fixed layout. Indices [0, constantNum) hold the triplet
 * constants and [constantNum, terminalNum) hold the A_i x_i terminals. [terminalNum, length) holds
 * the function nodes, and the last getNbOfIdentityNodes() of them are the identity or extreme
 * nodes. Function successors are drawn only from lower indices, so executing nodes in index order
 * computes every successor before its users.
 */
public class Population {
	/**
	 * Static and read once when the class is initialised, so Main.parameters must be set before
	 * Population is first used.
	 */
	public static int populationSize = Main.parameters.getPopulationSize(); //number of nodes in the chromosome
	/**
	 * Must match the six fixed values assigned in randomInitialization. Index 0 (0.0) and index 2
	 * (1.0) are also used directly as the off and on weights of A_i x_i.
	 */
	public static int constantNum = 6; //triplets: number of fixed numerical values (0, 0.5, 1, 2, 3, 4)
	/**
	 * These three counts are static and are rewritten by every call to the no-argument
	 * constructor, so all populations share one layout.
	 */
	public static int transformedVarNum; //number of Ai x_i
	public static int terminalNum; //number of terminals
	public static int functionNum; //number of function nodes in the population
	/**
	 * Tournament selections compare this many function nodes, drawn with replacement.
	 */
	public static int tournamentSize = 3;
	public SNGPNode[] nodes;
	public double absoluteBestFitness;
	public int absoluteBestIndex;

	public int hits;
	public double averageFitness;
	public Regression regression = null;
	public double linearRegressionFitness;
	public double r2, mse, mae; //alternative performance measures (MSE and MAE) and r-squared when regression is used
	public static double probTerminal = 0.25; //probability that the terminal node replaces a randomly chosen successor
	public static double probVariable = 0.5; //probability that variable node replaces a randomly chosen successor (i.e., constant with probability 1 - probVariable)
	/**
	 * nextDouble() is always below 1.0, so with this value operator mutation is never chosen.
	 */
	public static double pSuccMutation = 1.0; //probability that succesor mutation is performed instead of operator mutation (per node)

	public Population()
	{
		// -1 means one A_i x_i per input variable.
		if (Main.parameters.getNbOfTransformedVar() == -1)
			transformedVarNum = SymbolicRegressionInstance.numOfVars;
		else
			transformedVarNum = Main.parameters.getNbOfTransformedVar(); 
		// Example: 3 variables and populationSize 100 give terminalNum 9 and functionNum 91.
		terminalNum = transformedVarNum+constantNum; //number of primitives, which are A_i x_i and the triplets
		// functionNum must stay positive, or randomSelection's nextInt throws.
		functionNum = populationSize - terminalNum; 
		nodes = new SNGPNode[populationSize];
	}

	/**
	 * Copy constructor
	 * @param p is a population to be deeply copied
	 */
	public Population(Population p, boolean withOutputArrays)
	{
		// Relies on the static layout counts and requires every node's idx to equal its array
		// position, because links are rebuilt by index. The copy then never refers to p's nodes.
		nodes = new SNGPNode[populationSize]; //the individual nodes are initialized by copy constructor in the following steps: 

		//copying triplet nodes
		for (int i=0; i<constantNum; i++)
			this.nodes[i] = p.nodes[i].copyConstructor(withOutputArrays);

		//copying the A_i x_i (note: at this step, all successors and preds. are null)
		for (int i=constantNum; i<terminalNum; i++)
			this.nodes[i] = p.nodes[i].copyConstructor(withOutputArrays);

		//copying function nodes (with null successors and null predecessors)
		for (int i=terminalNum; i<p.nodes.length; i++)
			this.nodes[i] = p.nodes[i].copyConstructor(withOutputArrays);

		//connecting all nodes with successors and with predecessors
		for (int i=0; i<p.nodes.length; i++)
		{
			// A null slot (a free successor) stays null in the copy. The copy's successor list
			// must already have the same length as p's, because set() is used.
			for (int j=0; j<p.nodes[i].successors.size(); j++)
			{
				if (p.nodes[i].successors.get(j)!=null)
				{
					int succIdx = p.nodes[i].successors.get(j).idx;
					nodes[i].successors.set(j, nodes[succIdx]);
					nodes[succIdx].addPredecessor(nodes[i]);
				}
			}
			// p must have bestPredecessor set on every node. The link is rebuilt by index, so it
			// points into the copy.
			this.nodes[i].bestPredecessor = this.nodes[p.nodes[i].bestPredecessor.idx];			
		}

		//copying the regression object
		if (p.regression!=null)
			this.regression = p.regression.copyConstructor(this.nodes);

		//transferring "old" fitness values and other characteristics of the nodes
		this.absoluteBestFitness = p.absoluteBestFitness;
		this.absoluteBestIndex = p.absoluteBestIndex;
		this.averageFitness = p.averageFitness;
		this.linearRegressionFitness = p.linearRegressionFitness;
		this.r2 = p.r2;
		this.mse = p.mse;
	}

	public Population getCopy(boolean withOutputArrays)
	{
		Population newP = new Population(this, withOutputArrays);
		return newP;
	}

	/**
	 * Initializes population: triplets, A_i x_i nodes, function nodes and identity nodes, connected with randomly chosen successors
	 * @param upperBound is just unused parameter
	 */
	public void randomInitialization(int upperBound)
	{
		int i=0;

		//initialization of triplet nodes
		for (; i<constantNum; i++)
		{
			// This draw is overwritten for every index below 6, but it still advances Solver.rand.
			// Removing it changes every later random choice for a fixed seed.
			double c = 0.0+Solver.rand.nextGaussian();
			switch (i%6){
				case 0: c=0.0;
					break;
				case 1: c=0.5;
					break;
				case 2: c=1.0;
					break;
				case 3: c=2.0;
					break;
				case 4: c=3.0;
					break;
				case 5: c=4.0;
					break;
				default: c=0.0+Solver.rand.nextGaussian();
					break;
			}
			// The weight is fixed at 1.0. The clamps keep any other value inside [0.25, 1.75].
			double w = 1.0;
			if (w < 0.25)
				w = 0.25;
			if (w > 1.75)
				w = 1.75;
			SNGPNodeConstantTriplet newC = new SNGPNodeConstantTriplet(c,w);
			newC.setIdx(i);
			newC.setFcId(-1);
			// Triplets have no successors, so they can be executed immediately.
			newC.executeNode(false);
			newC.calculateTreeDepth();
			newC.updateLevelsToRoot();
			newC.setReevaluate();
			nodes[i] = newC;
		}

		//initialization of A_i x_i
		for (; i<terminalNum; i++)
		{
			nodes[i] = new SNGPNodeRotatedVar();
			nodes[i].setIdx(i);
			nodes[i].setFcId(-1);
		}

		//initialization of function nodes
		while(i<nodes.length-Main.parameters.getNbOfIdentityNodes()) //leaving alone the identity nodes (placed at the end of the population)
		{
			// Function types are dealt round-robin by position. Example: with 4 functions, node
			// terminalNum+5 gets type 1.
			int f = (i-terminalNum)%SymbolicRegressionInstance.functionSet.length;
			try {
				Class c = Class.forName(SymbolicRegressionInstance.functionSet[f]);
				nodes[i] = (SNGPNode)c.newInstance();
				nodes[i].setIdx(i);
				nodes[i].setFcId(f); 
				i++;
			} catch (ClassNotFoundException | 
					InstantiationException | 
					IllegalAccessException e) {
				e.printStackTrace();
				// a function class that does not load ends the program
				System.exit(1);
			}
		}

		//initialization of identity/extreme nodes
		while(i<nodes.length)
		{
			try {
				// Max and min nodes alternate by the parity of the absolute index, not by position
				// within the identity block.
				if (Main.parameters.getIdentityNodeType().equals("maxmin"))
				{
					//alternating extreme nodes
					if (i%2 == 0)
						nodes[i] = new SNGPNodeMaxConst();
					else
						nodes[i] = new SNGPNodeMinConst();

				}
				else //standard identity nodes
					nodes[i] = new SNGPNodeIdentity();
				nodes[i].setIdx(i);
				nodes[i].setFcId(-1); 
				i++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		//connecting A_i x_i with successors
		for (i=constantNum; i<terminalNum; i++)
		{
			SNGPNode[] s = new SNGPNode[nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();
			// More A_i x_i nodes than variables wrap around. Example: with 3 variables, the fourth
			// A_i x_i again starts as x_0.
			int varId = (i-constantNum)%SymbolicRegressionInstance.numOfVars;
			for (int a=0; a<initialSuccIndexes.length; a++)
			{
				// Relies on the triplet order set above: nodes[2] holds 1.0 and nodes[0] holds
				// 0.0. Each A_i x_i therefore starts equal to its single variable x_varId.
				if (a==varId)
					s[initialSuccIndexes[a]] = nodes[2]; //weight for that variable is ON
				else
					s[initialSuccIndexes[a]] = nodes[0]; //weight for the rest of the variable is OFF

				nodes[i].setSuccessor(initialSuccIndexes[a], s[initialSuccIndexes[a]]);
				((SNGPNodeRotatedVar)nodes[i]).c[a] = 1.0;
			}
			nodes[i].executeNode(false);
			for (int a=0; a<initialSuccIndexes.length; a++)
			{
				// Back links are added only after the successors are final.
				s[initialSuccIndexes[a]].addPredecessor(nodes[i]);
			}
			nodes[i].calculateTreeDepth();
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
		}

		//connecting first k nodes to A_i x_i nodes 
		for (int k=0; (i<nodes.length && k<SymbolicRegressionInstance.functionSet.length); i++, k++)
		{
			SNGPNode[] s = new SNGPNode[nodes[i].getArity()];
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();
			for (int a=0; a<initialSuccIndexes.length; a++)
			{
				if (nodes[i].successorType[initialSuccIndexes[a]]!=NodeType.CONSTANT)
					//always variable-type successor
					s[initialSuccIndexes[a]] = nodes[constantNum+Solver.rand.nextInt(transformedVarNum)];
				else
					//always constant-type successor
					s[initialSuccIndexes[a]] = nodes[Solver.rand.nextInt(constantNum)];
				nodes[i].setSuccessor(initialSuccIndexes[a], s[initialSuccIndexes[a]]);
			}

			nodes[i].executeNode(false);
			// Successors are redrawn until the node's output is not constant and no two slots
			// repeat a successor.
			while (nodes[i].checkWhetherIsConstant() || !nodes[i].wouldHaveUniqueSuccessors(s))
			{
				for (int a=0; a<initialSuccIndexes.length; a++)
				{
					s[initialSuccIndexes[a]] = chooseSuccessorOfNode(nodes[i], initialSuccIndexes[a], false);
					nodes[i].setSuccessor(initialSuccIndexes[a], s[initialSuccIndexes[a]]);
				}
				nodes[i].executeNode(false);
			}
			for (int a=0; a<initialSuccIndexes.length; a++)
			{
				// Predecessor links are registered only after the final choice, so rejected
				// candidates never keep a back link to this node.
				s[initialSuccIndexes[a]].addPredecessor(nodes[i]);
			}
			nodes[i].calculateTreeDepth();
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
		}

		//connecting successors for the rest of the function nodes
		for (; i<nodes.length; i++)
		{
			int[] initialSuccIndexes = nodes[i].getInitialSuccIndexes();
			SNGPNode[] s = new SNGPNode[nodes[i].getArity()];
			do
			{
				for (int a=0; a<initialSuccIndexes.length; a++)
				{
					s[initialSuccIndexes[a]] = chooseSuccessorOfNode(nodes[i], initialSuccIndexes[a], false);
					nodes[i].setSuccessor(initialSuccIndexes[a], s[initialSuccIndexes[a]]);
				}
				nodes[i].executeNode(false);
			} while (nodes[i].checkWhetherIsConstant() || !nodes[i].wouldHaveUniqueSuccessors(s));
			for (int a=0; a<initialSuccIndexes.length; a++)
			{
				s[initialSuccIndexes[a]].addPredecessor(nodes[i]);
			}
			nodes[i].calculateTreeDepth();
			nodes[i].updateLevelsToRoot();
			nodes[i].setReevaluate();
		}
	}

	/**
	 * 
	 * @return average fitness value of identity nodes
	 */
	public double getIdentityNodesMeanFitness()
	{
		double mean = 0;

		// -1 signals that there are no identity nodes.
		if (Main.parameters.getNbOfIdentityNodes()==0)
			return -1;

		for (int i=nodes.length-Main.parameters.getNbOfIdentityNodes(); i<nodes.length; i++)
			mean+=nodes[i].fitness;

		return (mean/(double)Main.parameters.getNbOfIdentityNodes());
	}

	/**
	 * checks whether constant-type successors of function nodes are triplet nodes
	 * @return true if everything was set up correctly
	 */
	public boolean checkSuccessors()
	{
		boolean res = true;
		// Only reports constant-typed slots that point outside [0, constantNum). Nothing is
		// repaired.
		for (int i=terminalNum; i<populationSize; i++)
		{
			for(int a=0; a<nodes[i].getArity(); a++)
			{
				if (nodes[i].successors.get(a)==null)
					continue; //successor slot can be empty

				switch (nodes[i].successorType[a])
				{
					case CONSTANT:
						if (nodes[i].successors.get(a).idx>=constantNum)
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

	/**
	 * replaces a successor of constant function nodes with no predecessors
	 */
	public void changeUselessFunctionNodes()
	{
		SNGPNode s;
		for (int i=terminalNum; i<populationSize; i++)
		{
			// One random slot is replaced per call, so the node may still be constant afterwards.
			if (nodes[i].predecessors.size()==0 && nodes[i].checkWhetherIsConstant())
			{
				int inputIdx = nodes[i].chooseSuccessorIndexAtRandom();
				s = chooseSuccessorOfNode(nodes[i], inputIdx, false);

				succMutationReplace(i, inputIdx, s);
				nodes[i].updateTreeDepth();
				s.updateLevelsToRoot();
				nodes[i].setReevaluate();
			}
		}

	}

	/** 
	 * Writes the population to the disk
	 * @param fileName
	 */
	public void writeToFile(String fileName)
	{
		try (FileWriter vystup = new FileWriter(fileName,false);
				BufferedWriter bw = new BufferedWriter(vystup)) {

			// Layout: the best index on the first line, then one tab-separated line per node. Each
			// line holds idx, fcId, class name and node type, then the variable id, c and weight,
			// or a rotated variable's weights c[], then one successor index per slot with -1 for
			// an empty slot. readFromFile
			// parses exactly this layout.
			bw.write(""+absoluteBestIndex+'\n');

			for (int i=0; i<nodes.length; i++)
			{
				bw.write(""+nodes[i].idx);
				bw.write("\t"+nodes[i].fcId);
				bw.write("\t"+nodes[i].getClass().getName());
				bw.write("\t"+nodes[i].getNodeType());
				if (nodes[i].nodeType == NodeType.VARIABLE)
					bw.write("\t"+((SNGPNodeVariable)nodes[i]).getVariableId());
				if (nodes[i].nodeType == NodeType.CONSTANT)
				{
					bw.write("\t"+((SNGPNodeConstantTriplet)nodes[i]).c);
					bw.write("\t"+((SNGPNodeConstantTriplet)nodes[i]).weight);
				}
				if (nodes[i].nodeType == NodeType.SHIFTED_VARIABLE)
					for (double w : ((SNGPNodeRotatedVar)nodes[i]).c)
						bw.write("\t"+w);
				for (int j=0; j<nodes[i].getArity(); j++)
				{
					if (nodes[i].successors.get(j)==null)
						bw.write("\t -1");
					else
						bw.write("\t"+nodes[i].successors.get(j).getIdx());
				}
				bw.write("\n");
			}

			bw.close();
			vystup.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 
	 * Reads the population from the disk
	 * @param fileName
	 */
	public void readFromFile(String fileName)
	{
		try (FileReader vstup = new FileReader(fileName);
				BufferedReader br = new BufferedReader(vstup)) {

			String temp = br.readLine(); //index of the best node

			// The pattern is a possessive run of whitespace, so tabs and the space written before
			// -1 both act as separators.
			String[] line = temp.split("\\s++");
			absoluteBestIndex = Integer.parseInt(line[0]);

			// Lines must come in index order with successors before their users, because a
			// successor is looked up in nodes[] as soon as it is referenced. Files from
			// writeToFile satisfy this because successors have lower indices.
			while( (temp = br.readLine())!=null )
			{
				line = temp.split("\\s++");
				int i = 0;
				int idx = Integer.parseInt(line[i++]);
				int fcId = Integer.parseInt(line[i++]);
				String name = line[i++];
				int varId = 0;
				double c = 0.0;
				double weight = 0.0;
				NodeType nType;
				if (line[i].compareTo(NodeType.FUNCTION.toString())==0)
					nType = NodeType.FUNCTION;
				else if (line[i].compareTo(NodeType.VARIABLE.toString())==0)
				{
					nType = NodeType.VARIABLE;
					varId = Integer.parseInt(line[++i]);
				}else if (line[i].compareTo(NodeType.CONSTANT.toString())==0)
				{
					nType = NodeType.CONSTANT;
					c = Double.parseDouble(line[++i]);
					weight = Double.parseDouble(line[++i]);
				}
				else if (line[i].compareTo(NodeType.SHIFTED_VARIABLE.toString())==0)
					nType = NodeType.SHIFTED_VARIABLE;
				else
				{
					System.out.println("Incorrect NodeType!!!");
					nType = null;
				}
				// Moves past the node-type token, or past the last extra field, so the successor
				// indices start here.
				i++;
				switch (nType){
					case CONSTANT:
						SNGPNodeConstantTriplet newC = new SNGPNodeConstantTriplet(c,weight);
						newC.setIdx(idx);
						newC.setReevaluate();
						nodes[idx] = newC;
						break;
					case SHIFTED_VARIABLE:
						SNGPNodeRotatedVar newR = new SNGPNodeRotatedVar();
						for (int k=0; k<newR.c.length; k++)
							newR.c[k] = Double.parseDouble(line[i++]);
						newR.setIdx(idx);
						newR.setReevaluate();
						nodes[idx] = newR;
						break;
					case VARIABLE:
						nodes[idx] = new SNGPNodeVariable(varId);
						nodes[idx].setIdx(idx);
						nodes[idx].setReevaluate();
						break;
					case FUNCTION:
						Class newFunction;
						try {
							newFunction = Class.forName(name);
							nodes[idx] = (SNGPNode) newFunction.newInstance();
							nodes[idx].setIdx(idx);
							nodes[idx].setReevaluate();
						} catch (ClassNotFoundException
								| InstantiationException
								| IllegalAccessException e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
				nodes[idx].setFcId(fcId);

				for (int a=0; a<nodes[idx].getArity(); a++)
				{
					int succId = Integer.parseInt(line[i++]);
					if (succId == -1)
						nodes[idx].setSuccessor(a, null);
					else
					{
						// Only the links are restored. Nothing is executed and bestPredecessor is
						// not set, so an evaluation and updateBestPredecessors must follow.
						nodes[idx].setSuccessor(a, nodes[succId]);
						nodes[succId].addPredecessor(nodes[idx]);
					}
				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * runs through the population to check maximal depth
	 */
	public void checkDepth()
	{
		for (int i=0; i<nodes.length; i++)
		{
			if (nodes[i].getTreeDepth()>nodes[i].getMaxDepth())
			{
				System.out.println("Maximal depth exceeded: "+i+". node");
			}
		}
	}

	/**
	 * performs successor mutation: addition
	 * @param nodeIdx
	 * @param succIdx
	 * @param newSucc
	 */
	public void succMutationAdd(int nodeIdx, int succIdx, SNGPNode newSucc)
	{
		nodes[nodeIdx].successors.set(succIdx, newSucc);
		newSucc.predecessors.add(nodes[nodeIdx]);
		nodes[nodeIdx].setReevaluate();
		// Pairs with decrementArityUsed in succMutationRemove.
		nodes[nodeIdx].incrementArityUsed();
	}

	/**
	 * performs successor mutation: removal
	 * @param nodeIdx
	 * @param succIdx
	 */
	public void succMutationRemove(int nodeIdx, int succIdx)
	{
		SNGPNode currentSucc = nodes[nodeIdx].successors.get(succIdx);
		nodes[nodeIdx].successors.set(succIdx, null);
		// The back link is removed only if no other slot of this node still uses the old
		// successor. The slot must be occupied, because the old successor is dereferenced.
		if (!nodes[nodeIdx].successors.contains(currentSucc))
			currentSucc.predecessors.remove(nodes[nodeIdx]);

		//recalculate the nodes to the root
		nodes[nodeIdx].setReevaluate();
		nodes[nodeIdx].decrementArityUsed();
	}

	/**
	 * performs successor mutation: replacement
	 * @param nodeIdx
	 * @param succIdx
	 * @param newSucc
	 */
	public void succMutationReplace(int nodeIdx, int succIdx, SNGPNode newSucc)
	{
		// An out-of-range slot is reported and nothing changes.
		if (succIdx >= nodes[nodeIdx].successors.size())
		{
			System.out.println("Something goes wrong: successor index is too big!");
			return;
		}
		SNGPNode currentSucc = nodes[nodeIdx].successors.get(succIdx);
		nodes[nodeIdx].successors.set(succIdx, newSucc);
		// The slot is overwritten before the contains check, so the replaced reference itself is
		// not counted as a remaining use. Unlike add and remove, the arity-used counter is
		// unchanged.
		if (!nodes[nodeIdx].successors.contains(currentSucc))
			currentSucc.predecessors.remove(nodes[nodeIdx]);
		newSucc.predecessors.add(nodes[nodeIdx]);
		nodes[nodeIdx].setReevaluate();
	}

	/**
	 * performs operator mutation
	 * @param nodeIdx is index of node to be mutated
	 * @return true in case of change of a number of successors (due to arity)
	 */
	public boolean operatorMutation(int nodeIdx)
	{
		boolean res = false;
		SNGPNode s;
		int f = 0;

		do
		{
			// Redraws until a different function type comes up, so functionSet needs at least two
			// entries or this loop cannot end.
			f = Solver.rand.nextInt(SymbolicRegressionInstance.functionSet.length);
		}while (nodes[nodeIdx].getFcId() == f);
		SNGPNode newNode = null;
		try {
			Class c = Class.forName(SymbolicRegressionInstance.functionSet[f]);
			newNode = (SNGPNode)c.newInstance();
			newNode.setIdx(nodeIdx);
			newNode.setFcId(f);
		} catch (ClassNotFoundException | 
				InstantiationException | 
				IllegalAccessException e) {
			e.printStackTrace();
			System.exit(1);
		}

		//the following values are the same as in the original node
		newNode.optimal = nodes[nodeIdx].optimal;
		// When the old node was its own best predecessor, the new node must point to itself, not
		// to the object being discarded.
		int bestPredecessorIdx = nodes[nodeIdx].bestPredecessor.idx;
		if (bestPredecessorIdx == nodeIdx)
			newNode.bestPredecessor = newNode;
		else
			newNode.bestPredecessor = nodes[bestPredecessorIdx];

		//first, all predecessors are moved from the old node to the new one
		newNode.predecessors = nodes[nodeIdx].predecessors;

		//second, all successors are "taken" from the old node
		newNode.successors = nodes[nodeIdx].successors;

		//third, the new successors slots are adjusted (possibly) and calculated
		if (newNode.getArity()>nodes[nodeIdx].getArity()) //arity extended
		{
			// Slots up to getMinimalNumberOfSuccessors are filled at once. Any further slots stay
			// null as free slots for later ADD mutations. Example: going from arity 2 to 4 with
			// minimum 3 fills slot 2 and leaves slot 3 empty.
			while (newNode.successors.size()<newNode.getArity())
			{
				if (newNode.successors.size()<newNode.getMinimalNumberOfSuccessors())
				{
					newNode.successors.add(null);
					// newNode already carries nodeIdx, so the choice is restricted to lower
					// indices like any other successor. Its predecessor link is added by the
					// redirect loop below.
					s = chooseSuccessorOfNode(newNode, newNode.successors.size()-1, false);
					newNode.setSuccessor(newNode.successors.size()-1, s);
					s.updateLevelsToRoot();
				}
				else
					newNode.successors.add(null);
				res = true;
			}
		}
		else if (newNode.getArity()<nodes[nodeIdx].getArity()) //arity reduced
		{
			while (newNode.successors.size()>newNode.getArity())
			{
				s = newNode.successors.remove(newNode.successors.size()-1);
				// A dropped successor loses its back link only if no remaining slot still uses it.
				// The old node object is removed because the new node is not registered yet.
				if (s != null && !newNode.successors.contains(s))
					s.predecessors.remove(nodes[nodeIdx]);
				res = true;
			}
		}

		//finally, the "pointers" at resp. preds and succs are redirected to the new node
		for (SNGPNode n : newNode.predecessors)
		{
			for (int i=0; i<n.successors.size(); i++)
			{
				if (nodes[nodeIdx].equals(n.getSuccessor(i)))
					n.setSuccessor(i, newNode);
			}
		}
		// Every successor, including ones filled above, gets the old node replaced by the new node
		// in its predecessor list. Free slots are skipped.
		for (SNGPNode n : newNode.successors)
		{
			if (n == null)
				continue;
			n.predecessors.remove(nodes[nodeIdx]);
			n.addPredecessor(newNode);
		}

		// Output arrays are carried over so the node still has values until it is re-executed.
		newNode.copyOutputArrays(nodes[nodeIdx], false);

		nodes[nodeIdx] = newNode;
		nodes[nodeIdx].setReevaluate();

		return res;
	}

	/**
	 * executes all nodes in the current population
	 */
	public void executeWholePopulation()
	{
		for (int i=0; i<nodes.length; i++)
			nodes[i].executeNode(false);
	}

	/**
	 * calculates whether node has constant value
	 */
	public void calculateHasConstantValueForWholePopulation()
	{
		for (int i=0; i<nodes.length; i++)
			nodes[i].calculateHasConstantValue(true);
	}

	/**
	 * Adjust output of the absolute best node to have max. absolute value within the manageable range
	 */
	public void adjustBestNodeOutputFloatRange()
	{
		double max = 0.0, temp;
		// Output is rescaled only for these three data types.
		if (SymbolicRegressionInstance.dt == SymbolicRegressionInstance.DataType.LeadersNeighbors || SymbolicRegressionInstance.dt == SymbolicRegressionInstance.DataType.VSAMPLES_ALL || SymbolicRegressionInstance.dt == SymbolicRegressionInstance.DataType.VSAMPLES_SEPARATED)
		{
			for (int j=0; j<SymbolicRegressionInstance.currentDataY.length; j++)
			{
				temp = Math.abs(nodes[absoluteBestIndex].outputOnCurrentStates[j]);
				if (temp>max)
					max = temp;
			}
			// The thresholds are all compared with the original max, so every threshold below it
			// applies and the divisions compound. Example: max 5000 is divided by 1000 and then by
			// 100, 100000 in total.
			if (max>10000000.0)
				for (int j=0; j<SymbolicRegressionInstance.currentDataY.length; j++)
					nodes[absoluteBestIndex].outputOnCurrentStates[j]/=10000000.0;
			if (max>1000000.0)
				for (int j=0; j<SymbolicRegressionInstance.currentDataY.length; j++)
					nodes[absoluteBestIndex].outputOnCurrentStates[j]/=1000000.0;
			if (max>100000.0)
				for (int j=0; j<SymbolicRegressionInstance.currentDataY.length; j++)
					nodes[absoluteBestIndex].outputOnCurrentStates[j]/=100000.0;
			if (max>10000.0)
				for (int j=0; j<SymbolicRegressionInstance.currentDataY.length; j++)
					nodes[absoluteBestIndex].outputOnCurrentStates[j]/=10000.0;
			if (max>1000.0)
				for (int j=0; j<SymbolicRegressionInstance.currentDataY.length; j++)
					nodes[absoluteBestIndex].outputOnCurrentStates[j]/=1000.0;
			if (max>100.0)
				for (int j=0; j<SymbolicRegressionInstance.currentDataY.length; j++)
					nodes[absoluteBestIndex].outputOnCurrentStates[j]/=100.0;
		}
	}

	/**
	 * set for reevaluation for all nodes
	 */
	public void setAllToReevaluate()
	{
		for (int i=0; i<nodes.length; i++)
			nodes[i].setReevaluate();
	}

	/**
	 * reset the reevaluate flag for all nodes
	 */
	public void resetAllToReevaluate()
	{
		for (int i=0; i<nodes.length; i++)
			nodes[i].resetReevaluate();
	}

	/**
	 * Calculates and compares the fitness value of the whole population and returns whether the values were correct
	 * @return true if all fitness values were equal to the original ones
	 */
	public boolean evaluateComparePopulationImplicit()
	{
		double currValue; //the original value of fitness function to be tested
		boolean currFlag; //the original value of constant value flag to be tested
		boolean res = true;

		for (int i=0; i<nodes.length; i++)
		{
			currValue = nodes[i].fitness;
			currFlag = nodes[i].hasConstantValue;

			nodes[i].executeNode(true); //execute with backup of arrays
			// Debug check. It compares exact doubles and leaves the recomputed values in place
			// even when they differ.
			nodes[i].calculateCorrelCoeffImplicit();
			nodes[i].fitness = 1-nodes[i].correlCoeff;
			nodes[i].calculateHasConstantValue(false);

			if (currValue!=nodes[i].fitness)
			{
				System.out.println("\t\terror "+i+": "+nodes[i].fitness+" instead of "+currValue);
				res = false;
			}
			if (currFlag!=nodes[i].hasConstantValue)
			{
				System.out.println("\t\terror "+i+": "+nodes[i].hasConstantValue+" instead of "+currFlag);
				res = false;
			}
		}

		return res;
	}

	/**
	 * evaluates nodes of the population
	 * @param evaluateAll is a flag indicating whether all nodes should be evaluated
	 * @param allActions flag to calculate TD error or only a simpler indicator
	 */
	public void evaluatePopulationImplicit(boolean evaluateAll, boolean allActions)
	{
		// Every evaluate method shares these rules. Lower fitness is better, a strict comparison
		// keeps the lower index on ties, and the average covers all nodes including terminals. Two
		// Double.MAX_VALUE entries already sum to Infinity.
		absoluteBestIndex = 0;//first node is the best yet
		averageFitness=0;

		//adjust proper evaluation mode
		if (allActions)
		{
			// With allActions every node is executed regardless of its reevaluate flag.
			for (int i=0; i<nodes.length; i++)
			{
				//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node)
				nodes[i].executeNode(false);

				//fitness value assignment
				if (!nodes[i].correctValue) //checks whether the incorrect values occurred
					nodes[i].fitness = Double.MAX_VALUE;
				else{
					nodes[i].calculateImplicitFitness();
				}
				nodes[i].calculateHasConstantValue(true); //value assessed on current state is also included

				//update of average fitness
				averageFitness+=nodes[i].fitness;

				//best so far
				if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
					absoluteBestIndex=i;
			}			
		}
		else
		{
			// Unchanged nodes keep their stored fitness. A mismatch between the output length and
			// the sample count (currentDataX[0].length) forces re-execution after the data sample
			// changed.
			for (int i=0; i<nodes.length; i++)
			{
				if (evaluateAll || //all flag 
						nodes[i].getReevaluate() || //reevaluate flag
						nodes[i].outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) //different size of data
				{
					//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node) 
					nodes[i].executeNode(false);

					//fitness value assignment
					if (!nodes[i].correctValue) //checks whether the incorrect values occurred
						nodes[i].fitness = Double.MAX_VALUE;
					else
						nodes[i].calculateImplicitFitness();

					nodes[i].calculateHasConstantValue(true);
				}

				//update of average fitness
				averageFitness+=nodes[i].fitness;

				//best so far
				if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
					absoluteBestIndex=i;
			}
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;
	}

	/**
	 * evaluates nodes of the population
	 * @param evaluateAll is a flag indicating whether all nodes should be evaluated
	 * @param allActions flag to calculate TD error or only a simpler indicator
	 */
	public void evaluatePopulationImplicitOrdinal(boolean evaluateAll, boolean allActions)
	{
		absoluteBestIndex = 0;//first node is the best yet
		averageFitness=0;

		//adjust proper evaluation mode
		if (allActions)
		{
			for (int i=0; i<nodes.length; i++)
			{
				//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node)
				nodes[i].executeNode(false);

				//fitness value assignment
				if (!nodes[i].correctValue) //checks whether the incorrect values occurred
					nodes[i].fitness = Double.MAX_VALUE;
				else
					nodes[i].calculateImplicitFitnessOrdinal();

				nodes[i].calculateHasConstantValue(true); //value assessed on current state is also included

				//update of average fitness
				averageFitness+=nodes[i].fitness;

				//best so far
				if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
					absoluteBestIndex=i;
			}			
		}
		else
		{
			for (int i=0; i<nodes.length; i++)
			{
				if (evaluateAll || //all flag 
						nodes[i].getReevaluate() || //reevaluate flag
						nodes[i].outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) //different size of data
				{
					//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node) 
					nodes[i].executeNode(false);

					//fitness value assignment
					if (!nodes[i].correctValue) //checks whether the incorrect values occurred
						nodes[i].fitness = Double.MAX_VALUE;
					else
						nodes[i].calculateImplicitFitnessOrdinal();

					nodes[i].calculateHasConstantValue(true);
				}

				//update of average fitness
				averageFitness+=nodes[i].fitness;

				//best so far
				if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
					absoluteBestIndex=i;
			}
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;
	}

	/**
	 * evaluates the whole population
	 * @param evaluateAll process only the new nodes
	 * @param allActions flag to calculate TD error or only a simpler indicator
	 */
	public void evaluatePopulationCorrImplicit(boolean evaluateAll, boolean allActions)
	{
		// An incorrect node gets correlCoeff 0 and fitness 1 instead of MAX_VALUE, so the average
		// stays finite.
		absoluteBestIndex = 0; //first node is the best yet
		averageFitness=0;

		//adjust proper evaluation mode
		if (allActions)
		{
			// Unlike evaluatePopulationImplicit, this branch still skips nodes that do not need
			// reevaluation.
			for (int i=0; i<nodes.length; i++)
			{

				if (evaluateAll || //all flag 
						nodes[i].getReevaluate() || //reevaluate flag
						nodes[i].outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) //different size of data
				{
					//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node)
					nodes[i].executeNode(false);

					//fitness value assignment
					if (!nodes[i].correctValue) //checks whether the incorrect values occurred
					{
						nodes[i].correlCoeff = 0.0;
						nodes[i].fitness = 1-nodes[i].correlCoeff;
					}
					else
					{
						nodes[i].calculateCorrelCoeffImplicit();
						nodes[i].fitness = 1-nodes[i].correlCoeff;
					}

					nodes[i].calculateHasConstantValue(true); //value assessed on current state is also included
				}

				//update of average fitness
				averageFitness+=nodes[i].fitness;

				//best so far
				if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
					absoluteBestIndex=i;
			}			
		}
		else
		{
			for (int i=0; i<nodes.length; i++)
			{

				if (evaluateAll || //all flag 
						nodes[i].getReevaluate() || //reevaluate flag
						nodes[i].outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) //different size of data
				{
					//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node)
					nodes[i].executeNode(true);

					//fitness value assignment
					if (!nodes[i].correctValue) //checks whether the incorrect values occurred
					{
						nodes[i].correlCoeff = 0.0;
						nodes[i].fitness = 1-nodes[i].correlCoeff;
					}
					else
					{
						nodes[i].calculateCorrelCoeffImplicit();
						nodes[i].fitness = 1-nodes[i].correlCoeff;
					}
					nodes[i].calculateHasConstantValue(true);
				}

				//update of average fitness
				averageFitness+=nodes[i].fitness;

				//best so far
				if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
					absoluteBestIndex=i;
			}
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;
	}

	/**
	 * evaluates the whole population
	 * @param evaluateAll process only the new nodes
	 * @param allActions flag to calculate TD error or only a simpler indicator
	 */
	public void evaluatePopulationCorrFrozenRHS(boolean evaluateAll, boolean allActions)
	{
		absoluteBestIndex = 0; //first node is the best yet
		averageFitness=0;

		//adjust proper evaluation mode
		if (allActions)
		{
			for (int i=0; i<nodes.length; i++)
			{
				// Forced true before execution so only this execution can clear it.
				nodes[i].correctValue = true;
				nodes[i].executeNodeOnCurrentStates();
				// Nodes flagged correctAnyway get their outputs replaced by the proxy constant and
				// count as correct.
				if (!nodes[i].correctValue && nodes[i].correctAnyway)
				{
					// Both current-state and next-state outputs get the proxy.
					nodes[i].setCurrentStatesToProxyConstValue();
					nodes[i].setNextStatesToProxyConstValue();
					nodes[i].correctValue = true;
				}
				nodes[i].calculateCorrelCoeffFrozenRHS();
				nodes[i].fitness = 1-nodes[i].correlCoeff;
				nodes[i].calculateHasConstantValue(false);

				//update of average fitness
				averageFitness+=nodes[i].fitness;

				//best so far
				if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
					absoluteBestIndex=i;
			}			
		}
		else
		{
			for (int i=0; i<nodes.length; i++)
			{
				if (evaluateAll || //all flag 
						nodes[i].getReevaluate() || //reevaluate flag
						nodes[i].outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) //different size of data
				{
					nodes[i].correctValue = true;
					nodes[i].executeNodeOnCurrentStates();
					if (!nodes[i].correctValue && nodes[i].correctAnyway)
					{
						nodes[i].setCurrentStatesToProxyConstValue();
						nodes[i].setNextStatesToProxyConstValue();
						nodes[i].correctValue = true;
					}
					nodes[i].calculateCorrelCoeffFrozenRHS();
					nodes[i].fitness = 1-nodes[i].correlCoeff;
					nodes[i].calculateHasConstantValue(false);
				}

				//update of average fitness
				averageFitness+=nodes[i].fitness;

				//best so far
				if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
					absoluteBestIndex=i;
			}
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;
	}

	/**
	 * evaluation for the Direct-V approach
	 * @param evaluateAll process only the new nodes
	 */
	public void evaluatePopulationDirectV(boolean evaluateAll)
	{
		// The search starts at index 0, which is a triplet constant. Constant-valued nodes can
		// never take over, but if nothing beats node 0 the best stays at that constant.
		absoluteBestIndex = 0; //first node is the best yet
		averageFitness=0;

		for (int i=0; i<nodes.length; i++)
		{
			if (evaluateAll || //all flag 
					nodes[i].getReevaluate() || //reevaluate flag
					nodes[i].outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataX[0].length) //different size of data
			{
				//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node) 
				nodes[i].executeNode(false);

				//fitness value assignment
				if (!nodes[i].correctValue) //checks whether the incorrect values occurred
					nodes[i].fitness = Double.MAX_VALUE;
				else
					nodes[i].calculateBellEqDiffFitness(); //equation difference for the Bellman eq.

				nodes[i].calculateHasConstantValue(false);
			}

			//update of average fitness
			averageFitness+=nodes[i].fitness;

			//best so far (nodes with constant value are skipped)
			if (nodes[absoluteBestIndex].fitness>nodes[i].fitness && 
					!nodes[i].hasConstantValue)
				absoluteBestIndex=i;				
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;
	}

	/**
	 * re-evaluation of all nodes for the Direct-V approach, reporting nodes whose fitness has changed
	 */
	public void checkPopulationDirectV()
	{
		absoluteBestIndex = 0; //first node is the best yet
		averageFitness=0;
		double oldFitness;

		for (int i=0; i<nodes.length; i++)
		{
			oldFitness = nodes[i].fitness;

			//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node) 
			nodes[i].executeNode(false);

			//fitness value assignment
			if (!nodes[i].correctValue) //checks whether the incorrect values occurred
				nodes[i].fitness = Double.MAX_VALUE;
			else
				nodes[i].calculateBellEqDiffFitness(); //equation difference for the Bellman eq.

			nodes[i].calculateHasConstantValue(false);

			if (oldFitness != nodes[i].fitness)
			{
				System.out.println("error: "+i+" "+oldFitness+" != "+nodes[i].fitness);
			}

			//update of average fitness
			averageFitness+=nodes[i].fitness;

			//best so far (nodes with constant value are skipped)
			if (nodes[absoluteBestIndex].fitness>nodes[i].fitness && 
					!nodes[i].hasConstantValue)
				absoluteBestIndex=i;				
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;
	}

	/**
	 * evaluation for the gradient fitness
	 * @param evaluateAll process only the new nodes
	 */
	public void evaluatePopulationGradient(boolean evaluateAll)
	{
		absoluteBestIndex = 0; //first node is the best yet
		averageFitness=0;

		for (int i=0; i<nodes.length; i++)
		{
			if (evaluateAll || //all flag 
					nodes[i].getReevaluate() || //reevaluate flag
					nodes[i].outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataY.length) //different size of data
			{
				//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node) 
				nodes[i].executeNode(false);

				//regular gradient fitness
				nodes[i].calculateRegularGradientFitnessNDim();

				nodes[i].calculateHasConstantValue(false);
			}
			// The penalty is applied after the skip test, so nodes whose fitness is reused are
			// penalised too.
			if (nodes[i].hasConstantValue)
				nodes[i].fitness = 1000000.0;

			//update of average fitness
			averageFitness+=nodes[i].fitness;

			//best so far
			if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
				absoluteBestIndex=i;			
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;
	}

	/**
	 * evaluation with random fitness values
	 * @param evaluateAll process only the new nodes
	 */
	public void evaluatePopulationRandom(boolean evaluateAll)
	{
		absoluteBestIndex = 0; //first node is the best yet
		averageFitness=0;

		for (int i=0; i<nodes.length; i++)
		{
			if (evaluateAll || //all flag 
					nodes[i].getReevaluate() || //reevaluate flag
					nodes[i].outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataY.length) //different size of data
			{
				//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node) 
				nodes[i].executeNode(false);

				//random fitness in the range [1, 2)
				nodes[i].fitness = 1 + Solver.rand.nextDouble();

				nodes[i].calculateHasConstantValue(false);
			}
			if (nodes[i].hasConstantValue)
				nodes[i].fitness = 1000000.0;

			//update of average fitness
			averageFitness+=nodes[i].fitness;

			//best so far
			if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
				absoluteBestIndex=i;			
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;
	}

	public void checkPopulationGradient()
	{
		// Uses the stored hasConstantValue flags and continues from the current absoluteBestIndex.
		double oldFitness;
		for (int i=0; i<nodes.length; i++)
		{
			oldFitness = nodes[i].fitness;
			//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node) 
			nodes[i].executeNode(false);

			//regular gradient fitness
			nodes[i].calculateRegularGradientFitnessNDim();

			if (nodes[i].hasConstantValue)
				nodes[i].fitness = 1000000.0;

			//best so far
			if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
				absoluteBestIndex=i;

			if (nodes[i].fitness!=oldFitness)
			{
				System.out.println(i+". "+oldFitness+" -> "+nodes[i].fitness);
			}
		}
	}

	/**
	 * evaluates nodes of the pop.
	 * @param optFactor is the optimization factor of SAE
	 * @param evaluateAll is a flag indicating whether all nodes should be evaluated
	 */
	public void evaluatePopulationHitsSAE(double optFactor, boolean evaluateAll)
	{
		absoluteBestIndex = 0;//first node is the best yet
		averageFitness=0;

		for (int i=0; i<nodes.length; i++)
		{
			if (evaluateAll || //all flag 
					nodes[i].getReevaluate() || //reevaluate flag
					nodes[i].outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataY.length) //different size of data (the data sample size may differ from the one used at the last evaluation)
			{
				//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node) 
				nodes[i].executeNode(false);

				//calculate the fitness
				nodes[i].calculateHitsSAEFitness(optFactor);
			}
			//update of average fitness
			averageFitness+=nodes[i].fitness;

			//best so far
			if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
				absoluteBestIndex=i;
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;
	}

	/**
	 * evaluates nodes of the pop.
	 * @param optFactor is the optimization factor of SAE
	 * @param evaluateAll is a flag indicating whether all nodes should be evaluated
	 */
	public void evaluatePopulationHitsNeighborsSAE(double optFactor, boolean evaluateAll)
	{
		absoluteBestIndex = 0;//first node is the best yet
		averageFitness=0;

		for (int i=0; i<nodes.length; i++)
		{
			if (evaluateAll || //all flag 
					nodes[i].getReevaluate() || //reevaluate flag
					nodes[i].outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataY.length) //different size of data (the data sample size may differ from the one used at the last evaluation)
			{
				//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node) 
				nodes[i].executeNode(false);

				//calculate the fitness
				nodes[i].calculateHitsNeighborsSAEFitness(optFactor);
			}
			//update of average fitness
			averageFitness+=nodes[i].fitness;

			//best so far
			if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
				absoluteBestIndex=i;
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;
	}

	/**
	 * evaluates the whole population by comparing ordering of values along the next-states (special data) vs. on current states
	 * @param evaluateAll process only the new nodes
	 */
	public void evaluatePopulationByOrdering(boolean evaluateAll)
	{
		absoluteBestIndex = 0; //first node is the best yet
		averageFitness=0;

		for (int i=0; i<nodes.length; i++)
		{
			// The size check uses the next-state arrays, because only next states are executed
			// here. One incorrect node makes the average Infinity.
			if (evaluateAll || //all flag 
					nodes[i].getReevaluate() || //reevaluate flag
					nodes[i].outputOnNextStates.length != SymbolicRegressionInstance.currentNextStates.length) //different size of data (the data sample size may differ from the one used at the last evaluation)
			{
				//ensuring the flag is true before execution
				nodes[i].correctValue = true;

				//execution of the nodes on the next states
				nodes[i].executeNodeOnNextStates();


				//fitness value assignment
				if (!nodes[i].correctValue) //checks whether the incorrect values occurred
					nodes[i].fitness = Double.POSITIVE_INFINITY;
				else
					nodes[i].calculateOrderingFitness();

				nodes[i].calculateHasConstantValue(true);
			}

			//update of average fitness
			averageFitness+=nodes[i].fitness;

			//best so far
			if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
				absoluteBestIndex=i;				
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;
	}

	//temporary method needed for debugging the calculation of correlation coefficient
	void getDataForCorrelation(double[] x, double[] y, double c)
	{
		for (int i=0; i<x.length; i++)
			System.out.println(x[i]+"\t"+y[i]);
		System.out.println("correlCoeff: "+c);
	}

	/**
	 * evaluates nodes of the pop.
	 * @param evaluateAll is a flag indicating whether all nodes should be evaluated
	 * @return number of evaluated nodes
	 */
	public int evaluatePopulationCorr(boolean evaluateAll)
	{
		// The returned count of re-executed nodes feeds the evaluation counter in
		// evaluatePopulationWithRegression.
		int nbEvaluatedNodes = 0;
		absoluteBestIndex = 0;//first node is the best yet
		averageFitness=0;

		for (int i=0; i<nodes.length; i++)
		{
			if (evaluateAll || //all flag 
					nodes[i].getReevaluate() || //reevaluate flag
					nodes[i].outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataY.length) //different size of data (the data sample size may differ from the one used at the last evaluation)
			{
				//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node)
				nodes[i].executeNode(false);

				//fitness value assignment
				if (!nodes[i].correctValue) //checks whether the incorrect values occurred
					nodes[i].correlCoeff = 0.0;
				else
					nodes[i].calculateCorrelCoeff();

				nodes[i].fitness = 1-nodes[i].correlCoeff;

				nodes[i].calculateHasConstantValue(true);

				nbEvaluatedNodes++;
			}
			//update of average fitness
			averageFitness+=nodes[i].fitness;

			//best so far
			if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
				absoluteBestIndex=i;
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;

		return nbEvaluatedNodes;
	}

	/**
	 * evaluates nodes of the pop.
	 * @param evaluateAll is a flag indicating whether all nodes should be evaluated
	 */
	public void evaluatePopulationMSE(boolean evaluateAll)
	{
		// An incorrect node gets +Infinity, so the average becomes Infinity if any node is
		// incorrect.
		absoluteBestIndex = 0;//first node is the best yet
		averageFitness=0;

		for (int i=0; i<nodes.length; i++)
		{
			if (evaluateAll || //all flag 
					nodes[i].getReevaluate() || //reevaluate flag
					nodes[i].outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataY.length) //different size of data
			{
				//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node) 
				nodes[i].executeNode(false);

				//calculate the fitness (MSE)
				if (!nodes[i].correctValue) //checks whether the incorrect values occurred
					nodes[i].fitness = Double.POSITIVE_INFINITY;
				else
					nodes[i].calculateMSEFitness();

				nodes[i].calculateHasConstantValue(true);
			}
			//update of average fitness
			averageFitness+=nodes[i].fitness;

			//best so far
			if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
				absoluteBestIndex=i;
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;
	}

	/**
	 * evaluates nodes of the pop.
	 * @param evaluateAll is a flag indicating whether all nodes should be evaluated
	 */
	public void evaluatePopulationMAE(boolean evaluateAll)
	{
		absoluteBestIndex = 0;//first node is the best yet
		averageFitness=0;

		for (int i=0; i<nodes.length; i++)
		{
			if (evaluateAll || //all flag 
					nodes[i].getReevaluate() || //reevaluate flag
					nodes[i].outputOnCurrentStates.length != SymbolicRegressionInstance.currentDataY.length) //different size of data
			{
				//execution of the nodes (by cycles: first terminals, then successors starting from the lowest nodes towards the root node) 
				nodes[i].executeNode(false);

				//calculate the fitness (MAE)
				if (!nodes[i].correctValue) //checks whether the incorrect values occurred
					nodes[i].fitness = Double.POSITIVE_INFINITY;
				else
					nodes[i].calculateMAEFitness();

				nodes[i].calculateHasConstantValue(true);
			}
			//update of average fitness
			averageFitness+=nodes[i].fitness;

			//best so far
			if (nodes[absoluteBestIndex].fitness>nodes[i].fitness)
				absoluteBestIndex=i;
		}

		absoluteBestFitness  = nodes[absoluteBestIndex].fitness;
		averageFitness /= nodes.length;
	}

	/**
	 * compares precision of calculated fitness value to their original values at SAE pop. (for testing and debugging purposes)
	 * @return true if all values are ok
	 */
	public boolean evaluateComparePopulationSAE()
	{
		double currValue; //the original value of fitness function to be tested
		boolean res = true;

		for (int i=terminalNum; i<nodes.length; i++)
		{
			// Both values are rounded before comparing, so tiny floating-point differences do not
			// count as errors. Terminals are skipped.
			currValue = SNGPNode.round(nodes[i].fitness);

			nodes[i].executeNode(false);
			nodes[i].calculateSAEFitness();

			if (currValue!=SNGPNode.round(nodes[i].fitness))
			{
				System.out.println("\t\terror "+i+": "+nodes[i].fitness+" instead of "+currValue);
				res = false;
			}
		}

		return res;
	}

	/**
	 * calculates MSE over the current pop. for linear regression model
	 * @param lassoModel
	 * @return MSE
	 */
	public double getPopulationMSE(Regression lassoModel)
	{
		//executing one cycle - consistently with evaluation of the pop.
		for (int i=0; i<nodes.length; i++)		
			nodes[i].executeNode(false);

		//multiple regression
		hits=0;
		// The mse field keeps the un-averaged sum; only the return value is divided. Predictors
		// are resolved by idx into this population's array.
		mse=0.0;
		double[] w = lassoModel.getWeights();
		double intercept = lassoModel.getIntercept();

		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
		{
			double weightedSum = intercept; //bias
			for (int j=0; j<lassoModel.predictors.size(); j++)
				weightedSum+=w[j]*nodes[lassoModel.predictors.get(j).getIdx()].outputOnCurrentStates[i]; //directly via index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentDataY[i];
			mse+=diff*diff;
			if (Math.abs(diff)<=SNGPNode.hitThreshold)
				hits++;
		}
		// No samples gives 0/0, which is NaN.
		return mse/SymbolicRegressionInstance.currentDataY.length;
	}

	/**
	 * calculates MSE over the current pop. for the best node
	 * @return MSE
	 */
	public double getPopulationMSE()
	{
		// The best index is taken before re-execution and is not updated by it.
		int bestNode = getAbsoluteBestIndex();
		//executing one cycle - consistently with evaluation of the pop.
		for (int i=0; i<nodes.length; i++)		
			nodes[i].executeNode(false);

		hits=0;
		mse=0.0;

		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
		{
			//indicator for diff. between regressor and target
			double diff = nodes[bestNode].outputOnCurrentStates[i]-SymbolicRegressionInstance.currentDataY[i];
			mse+=diff*diff;
			if (Math.abs(diff)<=SNGPNode.hitThreshold)
				hits++;
		}
		return mse/SymbolicRegressionInstance.currentDataY.length;
	}

	/**
	 * calculates MAE over the current pop. for linear regression model
	 * @param regressionModel
	 * @return MAE
	 */
	public double getPopulationMAE(Regression regressionModel)
	{
		//executing one cycle - consistently with evaluation of the pop.
		for (int i=0; i<nodes.length; i++)		
			nodes[i].executeNode(false);

		//multiple regression
		hits=0;
		mae=0.0;
		double[] w = regressionModel.getWeights();
		double intercept = regressionModel.getIntercept();

		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
		{
			double weightedSum = intercept; //bias
			for (int j=0; j<regressionModel.predictors.size(); j++)
				weightedSum+=w[j]*nodes[regressionModel.predictors.get(j).getIdx()].outputOnCurrentStates[i]; //directly via index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentDataY[i];
			mae+=Math.abs(diff);
			if (Math.abs(diff)<=SNGPNode.hitThreshold)
				hits++;
		}
		return mae/SymbolicRegressionInstance.currentDataY.length;
	}

	/**
	 * calculates MAE over the current pop. for the best node
	 * @return MAE
	 */
	public double getPopulationMAE()
	{
		int bestNode = getAbsoluteBestIndex();
		//executing one cycle - consistently with evaluation of the pop.
		for (int i=0; i<nodes.length; i++)		
			nodes[i].executeNode(false);

		hits=0;
		mae=0.0;

		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
		{
			//indicator for diff. between regressor and target
			double diff = Math.abs(nodes[bestNode].outputOnCurrentStates[i]-SymbolicRegressionInstance.currentDataY[i]);
			mae+=Math.abs(diff);
			if (diff<=SNGPNode.hitThreshold)
				hits++;
		}
		return mae/SymbolicRegressionInstance.currentDataY.length;
	}

	/**
	 * checks the HasConstantValue flag for the whole population
	 * @return true if everything is correct 
	 */
	public boolean checkHasConstantValueFlag()
	{
		boolean ok;
		for (int i=0; i<nodes.length; i++)
		{
			boolean temp = nodes[i].hasConstantValue;
			// Forced true so only this execution can clear it. The check stops at the first
			// mismatch.
			nodes[i].correctValue = true; //force that state
			nodes[i].executeNodeOnCurrentStates();
			ok = (nodes[i].calculateHasConstantValue(true)==temp)?true:false;

			if (!ok)
			{
				System.out.println("Wrong flag: "+i);
				return false;
			}
		}
		return true;
	}

	/**
	 * finds the best node; only nodes with correct value and without constant value on training data are taken into an account
	 */
	public void findBestNonConstantFunctionNode()
	{
		// Every index is scanned, terminals included. A candidate must beat node 0, the first
		// triplet, even if node 0 itself is constant.
		absoluteBestIndex=0;

		for (int i=0; i<nodes.length; i++)
		{
			if (nodes[i].correctValue && //incorrect flag OK
					!nodes[i].hasConstantValue && //constant flag OK
					nodes[absoluteBestIndex].fitness>nodes[i].fitness) //better fitness
				absoluteBestIndex=i;
		}
	}

	/**
	 * print the shifted variable nodes
	 */
	public void printShiftedVarNodes()
	{
		System.out.println("\nShiftedVar nodes:");
		for (int i=constantNum; i<terminalNum; i++)
		{
			System.out.println(i+".\t"+nodes[i].toInfixNotationMatlab());
		}
	}

	/**
	 * printing all incorrect nodes
	 */
	public void printPopulationCorrectValue()
	{
		int n=0;
		System.out.println("\nIncorrect nodes");
		for (int i=0; i<nodes.length; i++)
		{
			if (!nodes[i].correctValue)
			{
				System.out.print(i+" ");
				n++;
			}
		}
		System.out.println("\ntotal: "+n);
		System.out.println("---");
	}

	/**
	 * Recursive printing of the tree rooted at specific node
	 * @param node is a specific root node to print the subtree for
	 * @param depth is the recursive parameter denoting depth of the tree
	 */
	void printTreeRootedAt(SNGPNode node, int depth)
	{
		System.out.println("");
		if (depth==0)
		{
			System.out.print(node.idx+" / "+node.fitness+" / "+node.correctValue);
		}
		else{
			for (int i=0; i<depth; i++)
				System.out.print("  ");

			System.out.print(node.idx+" / "+node.correctValue);
		}
		for (SNGPNode s : node.successors)
		{
			printTreeRootedAt(s, depth+1);
		}
	}

	/**
	 * Prints the nodes of regression model with nonzero weights
	 */
	public void printLassoModelNodes()
	{
		int j;
		double[] w = regression.getWeights();

		//print the model
		System.out.println("\nregression model nodes:");
		for (j=0; j<w.length; j++)
		{
			if (w[j]!=0)
			{
				SNGPNode rootNode = nodes[regression.predictors.get(j).getIdx()]; //converts the index of predictor into index of "table with nodes"
				printTreeRootedAt(rootNode, 0);
			}
		}
		System.out.println("");
	}

	/**
	 * Recursive getting indexes of the tree rooted at specific node
	 * @param node is a specific root node to collect the subtree for
	 * @param depth is the recursive parameter denoting depth of the tree
	 */
	void getTreeRootedAt(TreeSet<Integer> modelNodes, SNGPNode node, int depth)
	{
		// A TreeSet keeps each index once. A node reached through several paths is still visited
		// once per path.
		if (depth==0)		
			modelNodes.add(node.idx);
		else
			modelNodes.add(node.idx);

		for (SNGPNode s : node.successors)
		{
			if (s != null)
				getTreeRootedAt(modelNodes, s, depth+1);
		}
	}

	/**
	 * Picking the nodes of regression model with nonzero weights; @return set with the nodes
	 */
	public TreeSet<Integer> getLassoModelNodes()
	{
		int j;
		double[] w = regression.getWeights();
		TreeSet<Integer> modelNodes = new TreeSet<Integer>();

		//collect the model nodes
		System.out.print("\nlassoFit model nodes ");
		for (j=0; j<w.length; j++)
		{
			if (w[j]!=0)
			{
				SNGPNode rootNode = nodes[regression.predictors.get(j).getIdx()]; //converts the index of predictor into index of "table with nodes"
				getTreeRootedAt(modelNodes, rootNode, 0);
			}
		}

		//print the results
		System.out.println(modelNodes.size()+": ");
		for (Integer n : modelNodes)
		{
			System.out.print(n+" ");
		}
		System.out.println("");

		return modelNodes;
	}

	/**
	 * Collecting all nodes in the best individual (simple model); @return set with the nodes
	 */
	public TreeSet<Integer> getSimpleModelNodes()
	{
		TreeSet<Integer> modelNodes = new TreeSet<Integer>();

		//collect the model nodes
		System.out.print("\nSimple model nodes ");
		SNGPNode rootNode = nodes[absoluteBestIndex];
		getTreeRootedAt(modelNodes, rootNode, 0);

		//print the results
		System.out.println(modelNodes.size()+": ");
		for (Integer n : modelNodes)
		{
			System.out.print(n+" ");
		}
		System.out.println("");

		return modelNodes;
	}

	/**
	 * Evaluates the whole population with regression model as a fitness function
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 * @return reference to the regression object
	 */
	public Regression evaluatePopulationWithRegression(int numOfRegressors, int numOfPredictors)
	{
		double optStateValue = Double.NEGATIVE_INFINITY;
		int optStateId = -1;

		//evaluate and select predictors  
		int n = evaluatePopulationCorr(false);
		// Only re-executed nodes are counted.
		Main.nec.incrementCounter(n);
		ArrayList<SNGPNode> predictors = selectPredictors(numOfPredictors);

		//multiple regression fitting
		List<double []> observations = new ArrayList<double []>();
		List<Double> targets = new ArrayList<Double>();

		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
		{
			double[] curObservation = new double[predictors.size()];

			//reading the current states into the observations tables
			for (int f=0; f<predictors.size(); f++)
				curObservation[f]=SymbolicRegressionInstance.currentStateWeights[i]*nodes[predictors.get(f).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index
			observations.add(curObservation);
			targets.add(SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentDataY[i]);
		}

		try{
			regression = getRegressionModel(predictors, observations, targets, numOfRegressors, 0);
		}catch (Exception e){
			// On failure the previous regression stays in place and is returned, and this
			// population ranks last.
			System.err.println("Error: Regression has not terminated successfully. Setting fitness of current solution to infinity.");
			linearRegressionFitness = Double.POSITIVE_INFINITY; // the value of linearRegressionFitness is used for ranking of the solutions
			return regression;
		}

		hits=0;
		linearRegressionFitness=0;

		//multiple regression indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		//column-based selection
		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
		{
			double weightedSum = intercept; //bias
			for (int j=0; j<predictors.size(); j++)
				weightedSum+=w[j]*nodes[predictors.get(j).getIdx()].outputOnCurrentStates[i]; //directly via index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentDataY[i];
			// The residual is taken on unscaled outputs and multiplied by w_i^2, matching the
			// scaled rows of the fit.
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentStateWeights[i]*(diff*diff);
			if (Math.abs(diff)<=SNGPNode.hitThreshold)
				hits++;

			//maintaining of the optimal state
			if (optStateValue<weightedSum)
			{
				optStateValue = weightedSum;
				optStateId = i;
			}
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.currentDataY.length;
		// mse keeps the value before the optimum-misplacement penalty.
		mse = linearRegressionFitness;

		//applying transformation for distance between the obtained and desired optimum
		if (Main.parameters.getOptMisplacementPenalty()>0)
		{
			double distance = 0;
			for (int i=0; i<SymbolicRegressionInstance.numOfVars; i++)
				distance+=Math.pow((SymbolicRegressionInstance.currentDataX[i][optStateId]-Main.parameters.getDesiredOptimum(i))/SymbolicRegressionInstance.xRanges[i], 2.0);
			distance = Math.sqrt(distance);
			// Fitness is scaled by 1 + penalty*distance/maxNormalizedDistance, where distance is
			// the Euclidean distance in range-normalised coordinates. Example: offsets of 0.3 and
			// 0.4 of the range give distance 0.5. With penalty 2 and maxNormalizedDistance 1.414,
			// the factor is about 1.707.
			linearRegressionFitness*=1.0+Main.parameters.getOptMisplacementPenalty()*distance/SymbolicRegressionInstance.maxNormalizedDistance;
		}
		return regression;
	}

	/**
	 * Evaluates the whole population with regression model as a fitness function on a specific model
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 */
	public void evaluatePopulationWithRegressionWithModel(int numOfRegressors, int numOfPredictors) throws Exception
	{
		double optStateValue = Double.NEGATIVE_INFINITY;
		int optStateId = -1;

		//evaluation of the population: generalization capabilities
		evaluatePopulationCorr(false);

		//multiple regression
		hits=0;
		linearRegressionFitness=0;

		//multiple regression indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		//column-based selection
		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
		{
			double weightedSum = intercept; //bias
			for (int j=0; j<regression.predictors.size(); j++)
				weightedSum+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i]; //directly via index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentDataY[i];
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentStateWeights[i]*(diff*diff);
			if (Math.abs(diff)<=SNGPNode.hitThreshold)
				hits++;

			//maintaining of the optimal state
			if (optStateValue<weightedSum)
			{
				optStateValue = weightedSum;
				optStateId = i;
			}
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.currentDataY.length;
		mse = linearRegressionFitness;

		//applying transformation for distance between the obtained and desired optimum
		if (Main.parameters.getOptMisplacementPenalty()>0)
		{
			double distance = 0;
			for (int i=0; i<SymbolicRegressionInstance.numOfVars; i++)
				distance+=Math.pow((SymbolicRegressionInstance.currentDataX[i][optStateId]-Main.parameters.getDesiredOptimum(i))/SymbolicRegressionInstance.xRanges[i], 2.0);
			distance = Math.sqrt(distance);
			linearRegressionFitness*=1.0+Main.parameters.getOptMisplacementPenalty()*distance/SymbolicRegressionInstance.maxNormalizedDistance;
		}
	}

	/**
	 * Evaluates the whole population with regression model as a fitness function
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 * @return reference to the regression object
	 */
	public Regression evaluatePopulationWithLassoRegressionComboOrdinal(int numOfRegressors, int numOfPredictors, boolean allActions) throws Exception
	{
		//evaluation of the population: learning
		evaluatePopulationCorrImplicit(false, allActions);

		//evaluate and select predictors  
		ArrayList<SNGPNode> predictors = selectPredictors(numOfPredictors);

		//multiple regression fitting
		List<double []> observations = new ArrayList<double []>();
		List<Double> targets = new ArrayList<Double>();

		//for the current states 
		int i;
		// Split layout. The first sizeOfX samples regress V(x) directly on the reward, and the
		// remaining samples regress V(x) - V(x'), with x' taken under the policy, on the reward,
		// with no discount. These rows are not weighted.
		for (i=0; i<SymbolicRegressionInstance.sizeOfX; i++)
		{
			double[] curObservation = new double[predictors.size()];
			int p = SymbolicRegressionInstance.policy[i];

			//reading the current states into the observations tables
			for (int f=0; f<predictors.size(); f++)
				curObservation[f]=nodes[predictors.get(f).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index
			observations.add(curObservation);
			targets.add(SymbolicRegressionInstance.currentRewards[i][p]);
		}
		//for difference between the current and (best) next states
		for (; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			double[] curObservation = new double[predictors.size()];
			int p = SymbolicRegressionInstance.policy[i];

			//reading the current states into the observations tables
			for (int f=0; f<predictors.size(); f++)
				curObservation[f]=nodes[predictors.get(f).getIdx()].outputOnCurrentStates[i]-nodes[predictors.get(f).getIdx()].outputOnNextStates[i][p]; //indirectly via predictors' index
			observations.add(curObservation);
			targets.add(SymbolicRegressionInstance.currentRewards[i][p]);
		}

		//Lasso regression fitting
		LassoFitGeneratorD fitGenerator = new LassoFitGeneratorD();

		int numObservations = observations.size();
		fitGenerator.init(predictors.size(), numObservations);
		for (i=0; i<numObservations; i++)
		{
			fitGenerator.setObservationValues(i, observations.get(i));
			fitGenerator.setTarget(i, targets.get(i));
		}

		//Lasso regression
		regression = fitGenerator.fit(predictors, numOfRegressors);

		hits=0;
		linearRegressionFitness=0;
		r2 = 0;
		SymbolicRegressionInstance.resSS = 0;

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		//column-based selection: current states
		for (i=0; i<SymbolicRegressionInstance.sizeOfX; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			double weightedSum = intercept; //bias
			for (int j=0; j<predictors.size(); j++)
				weightedSum+=w[j]*nodes[predictors.get(j).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentRewards[i][p];
			// Weighted by w_i, not w_i^2 as in the weighted-row variants.
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*diff*diff;
			SymbolicRegressionInstance.resSS+=diff*diff;
		}
		//column-based selection: difference between the current and next states
		for (; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			double weightedSum = intercept; //bias
			for (int j=0; j<predictors.size(); j++)
				weightedSum+=w[j]*(nodes[predictors.get(j).getIdx()].outputOnCurrentStates[i]-nodes[predictors.get(j).getIdx()].outputOnNextStates[i][p]); //indirectly via predictors' index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentRewards[i][p];
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*diff*diff;
			SymbolicRegressionInstance.resSS+=diff*diff;
			if (weightedSum*SymbolicRegressionInstance.currentRewards[i][p]>0)
				hits++; //correct classification of the sign of the best/worst action
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.currentDataX[0].length;
		// totSS must be set beforehand. resSS is a shared static that every evaluation overwrites.
		r2 = 1-SymbolicRegressionInstance.resSS/SymbolicRegressionInstance.totSS;

		return regression;
	}

	/**
	 * Evaluates the whole population with regression model as a fitness function
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 * @return reference to the regression object
	 */
	public Regression evaluatePopulationWithLassoRegressionComboOrdinalTest(int numOfRegressors, int numOfPredictors, boolean allActions) throws Exception
	{
		//evaluation of the population: learning
		evaluatePopulationCorrImplicit(false, allActions);

		//evaluate and select predictors  
		ArrayList<SNGPNode> predictors = selectPredictors(numOfPredictors);

		//multiple regression fitting
		List<double []> observations = new ArrayList<double []>();
		List<Double> targets = new ArrayList<Double>();

		//for the current states 
		int i;
		for (i=0; i<SymbolicRegressionInstance.sizeOfX; i++)
		{
			double[] curObservation = new double[predictors.size()];
			int p = SymbolicRegressionInstance.policy[i];

			//reading the current states into the observations tables
			for (int f=0; f<predictors.size(); f++)
				curObservation[f]=nodes[predictors.get(f).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index
			observations.add(curObservation);
			targets.add(SymbolicRegressionInstance.currentRewards[i][p]);
		}
		//for difference between the current and (best) next states
		for (; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			double[] curObservation = new double[predictors.size()];
			int p = SymbolicRegressionInstance.policy[i];

			//reading the current states into the observations tables
			for (int f=0; f<predictors.size(); f++)
				curObservation[f]=nodes[predictors.get(f).getIdx()].outputOnCurrentStates[i]-nodes[predictors.get(f).getIdx()].outputOnNextStates[i][p]; //indirectly via predictors' index
			observations.add(curObservation);
			targets.add(SymbolicRegressionInstance.currentRewards[i][p]);
		}

		//Lasso regression fitting
		LassoFitGeneratorD fitGenerator = new LassoFitGeneratorD();

		int numObservations = observations.size();
		fitGenerator.init(predictors.size(), numObservations);
		for (i=0; i<numObservations; i++)
		{
			fitGenerator.setObservationValues(i, observations.get(i));
			fitGenerator.setTarget(i, targets.get(i));
		}

		//Lasso regression
		regression = fitGenerator.fit(predictors, numOfRegressors);

		hits=0;
		linearRegressionFitness=0;
		r2 = 0;
		SymbolicRegressionInstance.resSS = 0;

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		// Stores every sample's prediction for TestSolverSimpleLassoComboOrdinal.
		TestSolverSimpleLassoComboOrdinal.testModelValues = new double[SymbolicRegressionInstance.currentDataX[0].length];

		//column-based selection: current states
		for (i=0; i<SymbolicRegressionInstance.sizeOfX; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			double weightedSum = intercept; //bias
			for (int j=0; j<predictors.size(); j++)
				weightedSum+=w[j]*nodes[predictors.get(j).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentRewards[i][p];

			TestSolverSimpleLassoComboOrdinal.testModelValues[i] = weightedSum;

			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*diff*diff;
			SymbolicRegressionInstance.resSS+=diff*diff;
		}
		//column-based selection: difference between the current and next states
		for (; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			double weightedSum = intercept; //bias
			for (int j=0; j<predictors.size(); j++)
				weightedSum+=w[j]*(nodes[predictors.get(j).getIdx()].outputOnCurrentStates[i]-nodes[predictors.get(j).getIdx()].outputOnNextStates[i][p]); //indirectly via predictors' index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentRewards[i][p];

			TestSolverSimpleLassoComboOrdinal.testModelValues[i] = weightedSum;

			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*diff*diff;
			SymbolicRegressionInstance.resSS+=diff*diff;
			if (weightedSum*SymbolicRegressionInstance.currentRewards[i][p]>0)
				hits++; //correct classification of the sign of the best/worst action
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.currentDataX[0].length;
		r2 = 1-SymbolicRegressionInstance.resSS/SymbolicRegressionInstance.totSS;

		return regression;
	}

	/**
	 * Evaluates the whole population with regression model as a fitness function upon the model (nodes must be executed before)
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 * @return reference to the regression object
	 */
	public Regression evaluatePopulationWithLassoRegressionComboOrdinalOnModel(int numOfRegressors, int numOfPredictors, boolean allActions) throws Exception
	{
		// Nodes must already hold current outputs, because nothing is executed here.
		hits=0;
		linearRegressionFitness=0;
		r2 = 0;
		SymbolicRegressionInstance.resSS = 0;

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		int i;
		//column-based selection: current states
		for (i=0; i<SymbolicRegressionInstance.sizeOfX; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			double weightedSum = intercept; //bias
			for (int j=0; j<regression.predictors.size(); j++)
				weightedSum+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentRewards[i][p];
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*diff*diff;
			SymbolicRegressionInstance.resSS+=diff*diff;

			// Hits in the first part count threshold hits, while the second part counts sign
			// agreement.
			if (Math.abs(diff)<=SNGPNode.hitThreshold)
				hits++; 
		}

		//column-based selection: difference between the current and next states
		for (; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			double weightedSum = intercept; //bias
			for (int j=0; j<regression.predictors.size(); j++)
				weightedSum+=w[j]*(nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i]-nodes[regression.predictors.get(j).getIdx()].outputOnNextStates[i][p]); //indirectly via predictors' index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentRewards[i][p];
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*diff*diff;
			SymbolicRegressionInstance.resSS+=diff*diff;
			if (weightedSum*SymbolicRegressionInstance.currentRewards[i][p]>0)
				hits++; //correct classification of the sign of the best/worst action
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.currentDataX[0].length;
		r2 = 1-SymbolicRegressionInstance.resSS/SymbolicRegressionInstance.totSS;

		return regression;
	}

	/**
	 * Gives indication on classifications with respect to the rewards on state transitions that is provided by the current regression model
	 * @param numOfRegressors
	 * @param numOfPredictors
	 * @return array of classifications for states
	 */
	public boolean[] getClassificationOnModel(int numOfRegressors, int numOfPredictors)
	{
		// One flag per sample. regression must be set.
		boolean[] classification = new boolean[SymbolicRegressionInstance.currentDataX[0].length];

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		//column-based selection: difference between the current and next states
		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			// Every sample is classified with the difference form, including the first sizeOfX.
			int p = SymbolicRegressionInstance.policy[i];
			double weightedSum = intercept; //bias
			for (int j=0; j<regression.predictors.size(); j++)
				weightedSum+=w[j]*(nodes[regression.predictors.get(j).idx].outputOnCurrentStates[i]-nodes[regression.predictors.get(j).idx].outputOnNextStates[i][p]); //indirectly via predictors' index

			//indicator for diff. between regressor and target
			if (weightedSum*SymbolicRegressionInstance.currentRewards[i][p]>0)
				classification[i] = true;
			else
				classification[i] = false;
		}		

		return classification;
	}

	/**
	 * Updates state weights with respect to the correctly/incorrectly classified states upon a regression model
	 * @param numOfRegressors
	 * @param numOfPredictors
	 */
	public void updateWeightsOnModel(int numOfRegressors, int numOfPredictors)
	{
		// Weights are reset every call, not accumulated. Because some fitness sums use w_i^2, a
		// misclassified sample counts 4 times as much there.
		double weight = 2.0;

		int incorrectClassifications = 0;
		boolean[] classification = getClassificationOnModel(numOfRegressors, numOfPredictors);
		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			if (classification[i])
				SymbolicRegressionInstance.currentStateWeights[i] = 1.0;
			else
			{
				SymbolicRegressionInstance.currentStateWeights[i] = weight;
				incorrectClassifications++;
			}
		}

		System.out.println("Incorrect classifications: "+incorrectClassifications);
	}

	/**
	 * Evaluates the whole population with regression model as a fitness function
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 * @param allActions flag to calculate TD error or only a simpler indicator
	 * @return reference to the regression object
	 */
	public Regression evaluatePopulationWithLassoRegressionOrdinal(int numOfRegressors, int numOfPredictors, boolean allActions) throws Exception
	{
		//evaluation of the population: learning
		evaluatePopulationImplicitOrdinal(false, allActions);

		//evaluate and select predictors  
		ArrayList<SNGPNode> predictors = selectPredictors(numOfPredictors);

		//multiple regression fitting
		List<double []> observations = new ArrayList<double []>();
		List<Double> targets = new ArrayList<Double>();

		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			double[] curObservation = new double[predictors.size()];
			int p = SymbolicRegressionInstance.policy[i];

			//reading the current states into the observations tables
			for (int f=0; f<predictors.size(); f++)
				curObservation[f]=SymbolicRegressionInstance.currentStateWeights[i]*(nodes[predictors.get(f).getIdx()].outputOnCurrentStates[i]-nodes[predictors.get(f).getIdx()].outputOnNextStates[i][p]); //indirectly via predictors' index
			observations.add(curObservation);
			targets.add(SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentRewards[i][p]);
		}

		//Lasso regression fitting
		LassoFitGeneratorD fitGenerator = new LassoFitGeneratorD();

		int numObservations = observations.size();
		fitGenerator.init(predictors.size(), numObservations);
		for (int i=0; i<numObservations; i++)
		{
			fitGenerator.setObservationValues(i, observations.get(i));
			fitGenerator.setTarget(i, targets.get(i));
		}

		//Lasso regression
		regression = fitGenerator.fit(predictors, numOfRegressors);

		hits=0;
		linearRegressionFitness=0;
		r2 = 0;
		SymbolicRegressionInstance.resSS = 0;

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		int maxIndex = 0;
		double maxValue = Double.NEGATIVE_INFINITY;

		//column-based selection: difference between the current and next states
		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			double weightedSum = intercept; //bias
			double vxi = 0; //value of V(x_i) for maximal indicator only and without bias
			for (int j=0; j<predictors.size(); j++)
			{
				weightedSum+=w[j]*(nodes[predictors.get(j).getIdx()].outputOnCurrentStates[i]-nodes[predictors.get(j).getIdx()].outputOnNextStates[i][p]); //indirectly via predictors' index
				vxi+=w[j]*nodes[predictors.get(j).getIdx()].outputOnCurrentStates[i];
			}

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentRewards[i][p];
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentStateWeights[i]*diff*diff;
			SymbolicRegressionInstance.resSS+=diff*diff;
			if (weightedSum*SymbolicRegressionInstance.currentRewards[i][p]>0)
				hits++; //correct classification of the sign of the best/worst action

			if (maxValue<vxi)
			{
				maxValue = vxi;
				maxIndex = i;
			}
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.currentDataX[0].length;
		r2 = 1-SymbolicRegressionInstance.resSS/SymbolicRegressionInstance.totSS;

		return regression;
	}


	/**
	 * Evaluates the whole population with regression model as a fitness function (nodes must be executed before)
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 * @param allActions flag to calculate TD error or only a simpler indicator
	 * @return reference to the regression object
	 */
	public Regression evaluatePopulationWithLassoRegressionOrdinalOnModel(int numOfRegressors, int numOfPredictors, boolean allActions) throws Exception
	{
		hits=0;
		linearRegressionFitness=0;
		r2 = 0;
		SymbolicRegressionInstance.resSS = 0;

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		//column-based selection: difference between the current and next states
		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			double weightedSum = intercept; //bias
			for (int j=0; j<regression.predictors.size(); j++)
				weightedSum+=w[j]*(nodes[regression.predictors.get(j).idx].outputOnCurrentStates[i]-nodes[regression.predictors.get(j).idx].outputOnNextStates[i][p]); //indirectly via predictors' index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentRewards[i][p];
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentStateWeights[i]*diff*diff;
			SymbolicRegressionInstance.resSS+=diff*diff;
			if (weightedSum*SymbolicRegressionInstance.currentRewards[i][p]>0)
				hits++; //correct classification of the sign of the best/worst action
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.currentDataX[0].length;
		r2 = 1-SymbolicRegressionInstance.resSS/SymbolicRegressionInstance.totSS;

		return regression;
	}

	/**
	 * Re-evaluates the regression model for V-function approximation for ordinal method
	 * @param nbRegressors
	 * @param nbPredictors
	 * @param allActions
	 * @param onModel
	 */
	public void reevaluatePopulationLassoOrdinal(int nbRegressors, int nbPredictors, boolean allActions, boolean onModel)
	{
		// Marks every node so all outputs are recomputed on the current data. A failed fit is only
		// printed, so the population keeps its previous regression and fitness values.
		setAllToReevaluate();
		try {
			if (onModel)
				evaluatePopulationWithLassoRegressionOrdinalOnModel(nbRegressors, nbPredictors, allActions);
			else
				evaluatePopulationWithLassoRegressionOrdinal(nbRegressors, nbPredictors, allActions);
		} catch (Exception e4) {
			e4.printStackTrace();
		} 
		resetAllToReevaluate(); //release the new individuals for reevaluation
		// Best predecessors depend on the fitness values just written, so this update must run
		// after the evaluation.
		updateBestPredecessors();
	}

	/**
	 * Evaluates the whole population with regression model on tanh of node outputs as a fitness function
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 * @return reference to the regression object
	 */
	public Regression evaluatePopulationWithLassoRegressionTanh(int numOfRegressors, int numOfPredictors) throws Exception
	{
		//evaluation of the population: generalization capabilities
		evaluatePopulationMSE(false);

		//evaluate and select predictors  
		ArrayList<SNGPNode> predictors = selectPredictors(numOfPredictors);

		//multiple regression fitting
		List<double []> observations = new ArrayList<double []>();
		List<Double> targets = new ArrayList<Double>();

		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
		{
			double[] curObservation = new double[predictors.size()];

			//reading the current states into the observations tables
			for (int f=0; f<predictors.size(); f++)
				curObservation[f]=SymbolicRegressionInstance.currentStateWeights[i]*Math.tanh(nodes[predictors.get(f).getIdx()].outputOnCurrentStates[i]); //indirectly via predictors' index
			observations.add(curObservation);
			targets.add(SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentDataY[i]);
		}

		//Lasso regression fitting
		LassoFitGeneratorD fitGenerator = new LassoFitGeneratorD();

		int numObservations = observations.size();
		fitGenerator.init(predictors.size(), numObservations);
		for (int i=0; i<numObservations; i++)
		{
			fitGenerator.setObservationValues(i, observations.get(i));
			fitGenerator.setTarget(i, targets.get(i));
		}

		//Lasso regression
		regression = fitGenerator.fit(predictors, numOfRegressors);

		hits=0;
		linearRegressionFitness=0;

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
		{
			double weightedSum = intercept; //bias
			for (int j=0; j<predictors.size(); j++)
				weightedSum+=w[j]*Math.tanh(nodes[predictors.get(j).getIdx()].outputOnCurrentStates[i]); //indirectly via predictors' index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentDataY[i];
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentStateWeights[i]*(diff*diff);
			// Hits count sign agreement between prediction and target.
			if (weightedSum*SymbolicRegressionInstance.currentDataY[i]>0)
				hits++; //correct classification of the sign (class) of the state
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.currentDataY.length;

		return regression;
	}

	/**
	 * Evaluates the whole population with the current tanh regression model as a fitness function
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 */
	public void evaluatePopulationWithLassoRegressionTanhWithModel(int numOfRegressors, int numOfPredictors) throws Exception
	{
		//evaluation of the population: generalization capabilities
		evaluatePopulationMSE(false);

		hits=0;
		linearRegressionFitness=0;

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
		{
			double weightedSum = intercept; //bias
			for (int j=0; j<regression.predictors.size(); j++)
				weightedSum+=w[j]*Math.tanh(nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i]); //indirectly via predictors' index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentDataY[i];
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentStateWeights[i]*(diff*diff);
			if (weightedSum*SymbolicRegressionInstance.currentDataY[i]>0)
				hits++; //correct classification of the sign (class) of the state
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.currentDataY.length;
	}

	/**
	 * Re-evaluates the tanh regression model
	 * @param nbRegressors
	 * @param nbPredictors
	 * @param onModel
	 */
	public void reevaluatePopulationWithLassoRegressionTanh(int nbRegressors, int nbPredictors, boolean onModel)
	{
		setAllToReevaluate();
		try {
			if (onModel)
				evaluatePopulationWithLassoRegressionTanhWithModel(nbRegressors, nbPredictors);
			else
				evaluatePopulationWithLassoRegressionTanh(nbRegressors, nbPredictors);
		} catch (Exception e4) {
			e4.printStackTrace();
		} 
		resetAllToReevaluate(); //release the new individuals for reevaluation
		updateBestPredecessors();
	}

	/**
	 * Re-evaluates the regression model for V-function approximation for combo ordinal method
	 * @param nbRegressors
	 * @param nbPredictors
	 * @param allActions
	 * @param onModel
	 */
	public void reevaluatePopulationLassoComboOrdinal(int nbRegressors, int nbPredictors, boolean allActions, boolean onModel)
	{
		setAllToReevaluate();
		try {
			if (onModel)
				evaluatePopulationWithLassoRegressionComboOrdinalOnModel(nbRegressors, nbPredictors, allActions);
			else
				evaluatePopulationWithLassoRegressionComboOrdinal(nbRegressors, nbPredictors, allActions);
		} catch (Exception e4) {
			e4.printStackTrace();
		} 
		resetAllToReevaluate(); //release the new individuals for reevaluation
		updateBestPredecessors();
	}

	/**
	 * Evaluates the whole population with regression model as a fitness function (for the implicit Bellman error)
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 * @return reference to the regression object
	 */
	public Regression evaluatePopulationWithLassoRegressionImplicit(int numOfRegressors, int numOfPredictors, boolean allActions) throws Exception
	{
		double optStateValue = Double.NEGATIVE_INFINITY;
		int optStateId = -1;

		//evaluation of the population: learning
		evaluatePopulationCorrImplicit(false, allActions);

		//evaluate and select predictors  
		ArrayList<SNGPNode> predictors = selectPredictors(numOfPredictors);

		//multiple regression fitting
		List<double []> observations = new ArrayList<double []>();
		List<Double> targets = new ArrayList<Double>();

		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			double[] curObservation = new double[predictors.size()];
			int p = SymbolicRegressionInstance.policy[i];

			//reading the current states into the observations tables
			for (int f=0; f<predictors.size(); f++)
				curObservation[f]=SymbolicRegressionInstance.currentStateWeights[i]*(nodes[predictors.get(f).getIdx()].outputOnCurrentStates[i]-SymbolicRegressionInstance.gamma*nodes[predictors.get(f).getIdx()].outputOnNextStates[i][p]); //indirectly via predictors' index
			observations.add(curObservation);
			targets.add(SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentRewards[i][p]);
		}

		try{
			regression = getRegressionModel(predictors, observations, targets, numOfRegressors, 1);
		}catch (Exception e){
			System.err.println("Error: Regression has not terminated successfully. Setting fitness of current solution to infinity.");
			linearRegressionFitness = Double.POSITIVE_INFINITY; // the value of linearRegressionFitness is used for ranking of the solutions
			return regression;
		}

		hits=0;
		linearRegressionFitness=0;
		// r2 is refreshed only for LassoFitD. For other classes it keeps its previous value.
		if (ConfigurationManager.getInstance().getRegressionClass().equals("LassoFitD"))
			r2 = ((LassoFitD)regression).getR2();
		SymbolicRegressionInstance.resSS = 0;

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();
		// The difference model V(x) - gamma*V(x') sees a constant alpha0 only as alpha0*(1 -
		// gamma), so the fitted intercept b is scaled back to the V constant. Example: gamma 0.9
		// and b 0.5 give alpha0 5.0. gamma 1 divides by zero.
		double alpha0 = intercept/(1-SymbolicRegressionInstance.gamma);

		//column-based selection: difference between the current and next states
		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			double weightedSum = intercept; //bias
			double actualV = alpha0;
			for (int j=0; j<predictors.size(); j++)
			{
				weightedSum+=w[j]*(nodes[predictors.get(j).getIdx()].outputOnCurrentStates[i]-SymbolicRegressionInstance.gamma*nodes[predictors.get(j).getIdx()].outputOnNextStates[i][p]); //indirectly via predictors' index
				// actualV is the model's V(x) including alpha0. It is used only to locate the
				// state with the highest value.
				actualV+=w[j]*nodes[predictors.get(j).getIdx()].outputOnCurrentStates[i];
			}

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentRewards[i][p];
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentStateWeights[i]*diff*diff;
			SymbolicRegressionInstance.resSS+=diff*diff;
			if (Math.abs(diff)<=SNGPNode.hitThreshold)
				hits++;

			//maintaining of the optimal state
			if (optStateValue<actualV)
			{
				optStateValue = actualV;
				optStateId = i;
			}
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.currentDataX[0].length;

		//applying transformation for distance between the obtained and desired optimum
		if (Main.parameters.getOptMisplacementPenalty()>0)
		{
			double distance = 0;
			for (int i=0; i<SymbolicRegressionInstance.numOfVars; i++)
				distance+=Math.pow((SymbolicRegressionInstance.currentDataX[i][optStateId]-Main.parameters.getDesiredOptimum(i))/SymbolicRegressionInstance.xRanges[i], 2.0);
			distance = Math.sqrt(distance);
			linearRegressionFitness*=1.0+Main.parameters.getOptMisplacementPenalty()*distance/SymbolicRegressionInstance.maxNormalizedDistance;
		}

		return regression;
	}

	/**
	 * Evaluates the whole population with regression model (for implicit Bellman error) as a fitness function
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 */
	public Regression evaluatePopulationWithLassoRegressionImplicitWithModel(int numOfRegressors, int numOfPredictors, boolean allActions) throws Exception
	{
		double[] optimumPosition = new double[SymbolicRegressionInstance.numOfVars];
		double optStateValue = Double.NEGATIVE_INFINITY;
		int optStateId = -1;

		//evaluation of the population
		evaluatePopulationCorrImplicit(false, allActions);

		hits=0;
		linearRegressionFitness=0;
		SymbolicRegressionInstance.resSS = 0;

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();
		double alpha0 = intercept/(1-SymbolicRegressionInstance.gamma);

		//column-based selection: difference between the current and next states
		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			double weightedSum = intercept; //bias
			double actualV = alpha0;
			for (int j=0; j<regression.predictors.size(); j++)
			{
				weightedSum+=w[j]*(nodes[regression.predictors.get(j).idx].outputOnCurrentStates[i]-SymbolicRegressionInstance.gamma*nodes[regression.predictors.get(j).idx].outputOnNextStates[i][p]); //indirectly via predictors' index
				actualV+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i];
			}

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentRewards[i][p];
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentStateWeights[i]*diff*diff;
			SymbolicRegressionInstance.resSS+=diff*diff;
			if (Math.abs(diff)<=SNGPNode.hitThreshold)
				hits++;

			if (optStateValue<actualV)
			{
				optStateValue = actualV;
				optStateId = i;
			}
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.currentDataX[0].length;

		//applying transformation for distance between the obtained and desired optimum
		if (Main.parameters.getOptMisplacementPenalty()>0)
		{
			double distance = 0;
			for (int i=0; i<SymbolicRegressionInstance.numOfVars; i++)
				distance+=Math.pow((SymbolicRegressionInstance.currentDataX[i][optStateId]-Main.parameters.getDesiredOptimum(i))/SymbolicRegressionInstance.xRanges[i], 2.0);
			distance = Math.sqrt(distance);
			linearRegressionFitness*=1.0+Main.parameters.getOptMisplacementPenalty()*distance/SymbolicRegressionInstance.maxNormalizedDistance;
		}

		if (ConfigurationManager.getInstance().getRegressionClass().equals("LassoFitD"))
			r2 = ((LassoFitD)regression).getR2();

		return regression;
	}

	/**
	 * Re-evaluates the regression model for V-function approximation (for implicit Bellman error)
	 * @param nbRegressors
	 * @param nbPredictors
	 * @param allActions
	 * @param onModel
	 */
	public void reevaluatePopulationImplicit(int nbRegressors, int nbPredictors, boolean allActions, boolean onModel)
	{
		setAllToReevaluate();
		try {
			if (onModel)
				evaluatePopulationWithLassoRegressionImplicitWithModel(nbRegressors, nbPredictors, allActions);
			else
				evaluatePopulationWithLassoRegressionImplicit(nbRegressors, nbPredictors, allActions);
		} catch (Exception e4) {
			e4.printStackTrace();
		} 
		resetAllToReevaluate(); //release the new individuals for reevaluation
		updateBestPredecessors();
	}

	/**
	 * derives policy for states of the task
	 */
	public void derivePolicy()
	{
		// Fully re-evaluates every node, so the policy uses fresh outputs of the best single node.
		evaluatePopulationImplicit(true, true);

		SymbolicRegressionInstance.policy = new int[SymbolicRegressionInstance.currentNextStates.length];
		SNGPNode bn = nodes[absoluteBestIndex];
		for (int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
		{
			double bestValue = Double.NEGATIVE_INFINITY;
			int bestAction = 0;
			for (int j=0; j<SymbolicRegressionInstance.numOfActions; j++)
			{
				// Actions are ranked by next-state value alone, without reward or discount. Ties
				// keep the lowest action index.
				double v = bn.outputOnNextStates[i][j]; //value of the next state for action j
				if (v>bestValue)
				{
					bestAction = j;
					bestValue = v;
				}
				SymbolicRegressionInstance.policy[i] = bestAction;
			}
		}
	}

	/**
	 * derive policy for specific (=explicit) model
	 * @param acceptedChangesRate is rate of applied changes
	 * @return copy of the policy array
	 */
	public int[] derivePolicyLasso(double acceptedChangesRate)
	{
		ArrayList<Integer> candChangeId = new ArrayList<Integer>();
		ArrayList<Integer> candChangeValue = new ArrayList<Integer>();

		executeWholePopulation();

		// When the sample count changed, a fresh policy array is created. Every entry starts at
		// action 0, so all differences from the new best action become candidates.
		if (SymbolicRegressionInstance.policy.length!=SymbolicRegressionInstance.currentDataX[0].length)
			SymbolicRegressionInstance.policy = new int[SymbolicRegressionInstance.currentDataX[0].length];
		int [] retPolicy = new int[SymbolicRegressionInstance.policy.length];			

		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();
		double alpha0 = intercept/(1-SymbolicRegressionInstance.gamma);
		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			double maxValue = Double.NEGATIVE_INFINITY;
			int bestAction = 0;
			for (int a=0; a<SymbolicRegressionInstance.numOfActions; a++)
			{
				double rhs = alpha0;
				// A next state outside xBounds is valued with the current state's V instead, so
				// leaving the domain counts as staying put.
				if (nextStateIsInsideBoundaries(i, a))
				{
					//RHS
					for (int j=0; j<regression.predictors.size(); j++)
						rhs+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnNextStates[i][a];
					rhs*=SymbolicRegressionInstance.gamma;
				}
				else
				{
					//RHS
					for (int j=0; j<regression.predictors.size(); j++)
						rhs+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i];
					rhs*=SymbolicRegressionInstance.gamma;
				}
				rhs+=SymbolicRegressionInstance.currentRewards[i][a];
				if (rhs>maxValue)
				{
					bestAction = a;
					maxValue = rhs;
				}
			}
			//update policy
			if (SymbolicRegressionInstance.policy[i]!=bestAction)
			{
				candChangeId.add(i);
				candChangeValue.add(bestAction);
			}

		}

		// Only a rounded-up fraction of the proposed action changes is applied, chosen at random
		// without repeats. Example: rate 0.3 with 7 candidates applies 3. Rate 0 applies none and
		// rate 1 applies all. The rate must stay within [0, 1], because once the candidate list is
		// empty nextInt(0) throws.
		int nbOfAppliedChanges = (int)Math.ceil(acceptedChangesRate*candChangeId.size());
		for (int i=0; i<nbOfAppliedChanges; i++)
		{
			int r = Solver.rand.nextInt(candChangeId.size());
			int chId = candChangeId.remove(r);
			int chValue = candChangeValue.remove(r);
			SymbolicRegressionInstance.policy[chId] = chValue;
		}

		//return deep copy of policy array
		for (int i=0; i<SymbolicRegressionInstance.policy.length; i++)
			retPolicy[i] = SymbolicRegressionInstance.policy[i];

		// Returns a copy so the caller does not alias the static policy array that later calls
		// modify.
		return retPolicy;
	}

	/**
	 * Generates the regression model with internally selected class of regression model
	 * @param predictors
	 * @param observations
	 * @param targets
	 * @param numOfRegressors
	 * @param observationType
	 * @return the fitted regression model
	 * @throws Exception
	 */
	Regression getRegressionModel(ArrayList<SNGPNode> predictors, List<double []> observations, List<Double> targets, int numOfRegressors, int observationType) throws Exception
	{
		Regression r;

		// An unknown class name falls through to Lasso.
		switch (ConfigurationManager.getInstance().getRegressionClass()){
		case "LeastSquaresFit":
			r = new LeastSquaresFit(predictors, observations, targets);
			break;
		case "LeastSquaresFitWithoutOffset":
			r = new LeastSquaresFitWithoutOffset(predictors, observations, targets);
			break;
		case "CombinedFit":
			//// Lasso regression to include only relevant predictors 
			LassoFitGeneratorD fitGenerator = new LassoFitGeneratorD();

			int numObservations = observations.size();
			fitGenerator.init(predictors.size(), numObservations);
			for (int i=0; i<numObservations; i++)
			{
				fitGenerator.setObservationValues(i, observations.get(i));
				fitGenerator.setTarget(i, targets.get(i));
			}

			Regression lassoRegression = fitGenerator.fit(predictors, numOfRegressors);

			//remove predictors that have zero coefficients
			double[] w = lassoRegression.getWeights();
			int f;
			// This step removes zero-weight predictors from the caller's list. It walks backwards
			// so removals do not shift indices not yet visited.
			for (f=predictors.size()-1; f>=0; f--)
			{
				if (w[f]==0)
					predictors.remove(f);
			}

			//// recalculate the regression with selected predictors with the basic method
			List<double []> lsqObservations = new ArrayList<double []>();
			// The rows are rebuilt from node outputs for the reduced predictor set, in the layout
			// given by observationType. Any other type leaves the rows empty. The targets are
			// reused as given, so they must already carry the same weights and count one per
			// sample.
			switch (observationType){
			case 0: //current observations
				for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
				{
					double[] curObservation = new double[predictors.size()];

					//reading the current states into the observations tables
					for (f=0; f<predictors.size(); f++)
						curObservation[f]=SymbolicRegressionInstance.currentStateWeights[i]*nodes[predictors.get(f).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index
					lsqObservations.add(curObservation);
				}
				break;
			case 1: //difference with next observations
				for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
				{
					double[] curObservation = new double[predictors.size()];
					int p = SymbolicRegressionInstance.policy[i];

					//reading the current states into the observations tables
					for (f=0; f<predictors.size(); f++)
						curObservation[f]=SymbolicRegressionInstance.currentStateWeights[i]*(nodes[predictors.get(f).getIdx()].outputOnCurrentStates[i]-SymbolicRegressionInstance.gamma*nodes[predictors.get(f).getIdx()].outputOnNextStates[i][p]); //indirectly via predictors' index
					lsqObservations.add(curObservation);
				}
				break;
			default:
				break;
			}
			observations = lsqObservations;

			r = new LeastSquaresFit(predictors, observations, targets);
			break;

		case "LassoFitD":
		default:
			//Lasso regression fitting
			fitGenerator = new LassoFitGeneratorD();

			numObservations = observations.size();
			fitGenerator.init(predictors.size(), numObservations);
			for (int i=0; i<numObservations; i++)
			{
				fitGenerator.setObservationValues(i, observations.get(i));
				fitGenerator.setTarget(i, targets.get(i));
			}

			//Lasso regression
			r = fitGenerator.fit(predictors, numOfRegressors);
			break;
		}

		return r;
	}

	/**
	 * Evaluates the whole population with regression model as a fitness function (for the frozen RHS of Bellman equation)
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 * @return reference to the regression object
	 */
	public Regression evaluatePopulationWithLassoRegressionFrozenRHS(int numOfRegressors, int numOfPredictors, boolean allActions) throws Exception
	{
		double optStateValue = Double.NEGATIVE_INFINITY;
		int optStateId = -1;

		//evaluation of the population: learning
		evaluatePopulationCorrFrozenRHS(false, allActions);

		//evaluate and select predictors  
		ArrayList<SNGPNode> predictors = selectPredictors(numOfPredictors);

		//multiple regression fitting
		List<double []> observations = new ArrayList<double []>();
		List<Double> targets = new ArrayList<Double>();

		// frozenRHS must already match the current sample count, because it sets the loop bound.
		for (int i=0; i<SymbolicRegressionInstance.frozenRHS.length; i++)
		{
			double[] curObservation = new double[predictors.size()];

			//reading the current states into the observations tables
			for (int f=0; f<predictors.size(); f++)
				curObservation[f]=SymbolicRegressionInstance.currentStateWeights[i]*nodes[predictors.get(f).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index
			observations.add(curObservation);
			targets.add(SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.frozenRHS[i]);
		}

		//regression fitting
		regression = getRegressionModel(predictors, observations, targets, numOfRegressors, 0);

		hits=0;
		linearRegressionFitness=0;
		if (ConfigurationManager.getInstance().getRegressionClass().equals("LassoFitD"))
			r2 = ((LassoFitD)regression).getR2();
		SymbolicRegressionInstance.resSS = 0;

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		//column-based selection: 
		for (int i=0; i<SymbolicRegressionInstance.frozenRHS.length; i++)
		{
			double weightedSum = intercept; //bias
			// With no next-state term, actualV equals weightedSum here.
			double actualV = intercept;

			for (int j=0; j<predictors.size(); j++)
			{
				weightedSum+=w[j]*nodes[predictors.get(j).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index
				actualV+=w[j]*nodes[predictors.get(j).getIdx()].outputOnCurrentStates[i];
			}

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.frozenRHS[i];
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentStateWeights[i]*diff*diff;
			SymbolicRegressionInstance.resSS+=diff*diff;
			if (Math.abs(diff)<=SNGPNode.hitThreshold)
				hits++;

			//maintaining of the optimal state
			if (optStateValue<actualV)
			{
				optStateValue = actualV;
				optStateId = i;
			}
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.frozenRHS.length;

		//applying transformation for distance between the obtained and desired optimum
		if (Main.parameters.getOptMisplacementPenalty()>0)
		{
			double distance = 0;
			for (int i=0; i<SymbolicRegressionInstance.numOfVars; i++)
				distance+=Math.pow((SymbolicRegressionInstance.currentDataX[i][optStateId]-Main.parameters.getDesiredOptimum(i))/SymbolicRegressionInstance.xRanges[i], 2.0);
			distance = Math.sqrt(distance);
			linearRegressionFitness*=1.0+Main.parameters.getOptMisplacementPenalty()*distance/SymbolicRegressionInstance.maxNormalizedDistance;
		}

		return regression;
	}

	/**
	 * Evaluates the whole population with regression model (for the frozen RHS of Bellman error) as a fitness function
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 */
	public Regression evaluatePopulationWithLassoRegressionFrozenRHSWithModel(int numOfRegressors, int numOfPredictors, boolean allActions) throws Exception
	{
		double optStateValue = Double.NEGATIVE_INFINITY;
		int optStateId = -1;

		//evaluation of the population
		evaluatePopulationCorrFrozenRHS(false, allActions);

		hits=0;
		linearRegressionFitness=0;
		SymbolicRegressionInstance.resSS = 0;

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		for (int i=0; i<SymbolicRegressionInstance.frozenRHS.length; i++)
		{
			double weightedSum = intercept; //bias
			double actualV = intercept;
			for (int j=0; j<regression.predictors.size(); j++)
			{
				weightedSum+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index
				actualV+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i];
			}

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.frozenRHS[i];
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*SymbolicRegressionInstance.currentStateWeights[i]*diff*diff;
			SymbolicRegressionInstance.resSS+=diff*diff;
			if (Math.abs(diff)<=SNGPNode.hitThreshold)
				hits++;

			if (optStateValue<actualV)
			{
				optStateValue = actualV;
				optStateId = i;
			}
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.frozenRHS.length;
		if (ConfigurationManager.getInstance().getRegressionClass().equals("LassoFitD"))
			r2 = ((LassoFitD)regression).getR2();

		//applying transformation for distance between the obtained and desired optimum
		if (Main.parameters.getOptMisplacementPenalty()>0)
		{
			double distance = 0;
			for (int i=0; i<SymbolicRegressionInstance.numOfVars; i++)
				distance+=Math.pow((SymbolicRegressionInstance.currentDataX[i][optStateId]-Main.parameters.getDesiredOptimum(i))/SymbolicRegressionInstance.xRanges[i], 2.0);
			distance = Math.sqrt(distance);
			linearRegressionFitness*=1.0+Main.parameters.getOptMisplacementPenalty()*distance/SymbolicRegressionInstance.maxNormalizedDistance;
		}

		return regression;
	}

	/**
	 * Re-evaluates the regression model for V-function approximation for frozen RHS
	 * @param nbRegressors
	 * @param nbPredictors
	 * @param allActions
	 * @param onModel
	 */
	public void reevaluatePopulationFrozenRHS(int nbRegressors, int nbPredictors, boolean allActions, boolean onModel)
	{
		setAllToReevaluate();
		try {
			if (onModel)
				evaluatePopulationWithLassoRegressionFrozenRHSWithModel(nbRegressors, nbPredictors, allActions);
			else
				evaluatePopulationWithLassoRegressionFrozenRHS(nbRegressors, nbPredictors, allActions);
		} catch (Exception e4) {
			e4.printStackTrace();
		} 
		resetAllToReevaluate(); //release the new individuals for reevaluation
		updateBestPredecessors();
	}

	boolean nextStateIsInsideBoundaries(int stateId, int action)
	{
		//check whether every variable of the next state lies within its bounds
		for (int i=0; i<SymbolicRegressionInstance.numOfVars; i++)
		{
			// Bounds are inclusive. Next states are indexed [state][action][variable].
			if (SymbolicRegressionInstance.currentNextStates[stateId][action][i]<SymbolicRegressionInstance.xBounds[i][0] || SymbolicRegressionInstance.currentNextStates[stateId][action][i]>SymbolicRegressionInstance.xBounds[i][1])
				return false;
		}
		return true;
	}

	/**
	 * Updates RHS of the GVFA frozen rhs mode
	 */
	public FrozenRHS updateFrozenRHS()
	{
		executeWholePopulation();

		SymbolicRegressionInstance.frozenRHS = new double[SymbolicRegressionInstance.currentDataX[0].length];
		double expY2 = 0;
		SymbolicRegressionInstance.expYFrozenRHS = 0;

		double newRHS, absoluteMaxValue, absoluteMinValue;
		absoluteMaxValue = Double.NEGATIVE_INFINITY;
		absoluteMinValue = Double.POSITIVE_INFINITY;
		double[] maxValues = new double[SymbolicRegressionInstance.frozenRHS.length];

		//calculation of RHS values
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();
		for (int i=0; i<SymbolicRegressionInstance.frozenRHS.length; i++)
		{
			double currMaxValue = Double.NEGATIVE_INFINITY;
			for (int a=0; a<SymbolicRegressionInstance.numOfActions; a++)
			{
				// The intercept is used unscaled here, unlike the alpha0 form of the implicit
				// model.
				double rhs = intercept;
				if (nextStateIsInsideBoundaries(i, a))
				{
					//RHS
					for (int j=0; j<regression.predictors.size(); j++)
						rhs+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnNextStates[i][a];
					rhs*=SymbolicRegressionInstance.gamma;
				}
				else
				{
					//RHS
					for (int j=0; j<regression.predictors.size(); j++)
						rhs+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i];
					rhs*=SymbolicRegressionInstance.gamma;
				}

				rhs+=SymbolicRegressionInstance.currentRewards[i][a];
				if (rhs>currMaxValue)
					currMaxValue = rhs;
			}
			maxValues[i] = currMaxValue;

			if (absoluteMaxValue<currMaxValue)
				absoluteMaxValue = currMaxValue;
			if (absoluteMinValue>currMaxValue)
				absoluteMinValue = currMaxValue;
		}

		//updating parameters
		for (int i=0; i<SymbolicRegressionInstance.frozenRHS.length; i++)
		{
			// Shifts all targets so the largest is exactly 0 and every other one is negative.
			// Example: maxima {3, 5, 4} become {-2, 0, -1}.
			newRHS = maxValues[i]-absoluteMaxValue;

			SymbolicRegressionInstance.frozenRHS[i] = newRHS;
			SymbolicRegressionInstance.expYFrozenRHS+=newRHS;
			expY2+=newRHS*newRHS;
		}

		SymbolicRegressionInstance.expYFrozenRHS/=(double)SymbolicRegressionInstance.frozenRHS.length;
		expY2/=(double)SymbolicRegressionInstance.frozenRHS.length;
		// Population standard deviation computed as sqrt(E[y^2] - E[y]^2). For {-2, 0, -1} the
		// mean is -1, E[y^2] is 5/3 and the result is about 0.816. It is 0 when all maxima are
		// equal.
		SymbolicRegressionInstance.rDenomYFrozenRHS = Math.sqrt(expY2-SymbolicRegressionInstance.expYFrozenRHS*SymbolicRegressionInstance.expYFrozenRHS);

		//generate the return object
		FrozenRHS frhs = new FrozenRHS();
		// The returned object shares this array with the static field. Each call allocates a fresh
		// array, so an earlier FrozenRHS keeps its own values.
		frhs.frozenRHS = SymbolicRegressionInstance.frozenRHS;
		frhs.expYFrozenRHS = SymbolicRegressionInstance.expYFrozenRHS;
		frhs.rDenomYFrozenRHS = SymbolicRegressionInstance.rDenomYFrozenRHS;

		SymbolicRegressionInstance sri = SymbolicRegressionInstance.getInstance();
		// Runs only after frozenRHS and its mean and deviation are stored in the statics, so it
		// sees the new targets.
		sri.calculateSSValuesFrozenRHS();

		frhs.totSS = SymbolicRegressionInstance.totSS;

		return frhs;
	}

	/**
	 * Updates RHS of the GVFA frozen rhs mode, only the chosen samples of the complete RHS are used
	 */
	public FrozenRHS updateFrozenRHS(TrainingDataSubset dataSubset, double[] completeFRHS)
	{
		executeWholePopulation();

		SymbolicRegressionInstance.frozenRHS = new double[SymbolicRegressionInstance.currentDataX[0].length];
		double expY2 = 0;
		SymbolicRegressionInstance.expYFrozenRHS = 0;

		int n=0;
		// The chosen count must equal the current sample count. Otherwise trailing entries stay 0
		// but still enter both means. The values are copied as they are, without the shift to a
		// zero maximum.
		for (int i=0; i<dataSubset.chosenSamples.length; i++)
		{
			if (dataSubset.chosenSamples[i])
			{
				SymbolicRegressionInstance.frozenRHS[n] = completeFRHS[i];
				SymbolicRegressionInstance.expYFrozenRHS+=completeFRHS[i];
				expY2 +=completeFRHS[i]*completeFRHS[i];
				n++;
			}
		}

		SymbolicRegressionInstance.expYFrozenRHS/=(double)SymbolicRegressionInstance.frozenRHS.length;
		expY2/=(double)SymbolicRegressionInstance.frozenRHS.length;
		SymbolicRegressionInstance.rDenomYFrozenRHS = Math.sqrt(expY2-SymbolicRegressionInstance.expYFrozenRHS*SymbolicRegressionInstance.expYFrozenRHS);

		//generate the return object
		FrozenRHS frhs = new FrozenRHS();
		frhs.frozenRHS = SymbolicRegressionInstance.frozenRHS;
		frhs.expYFrozenRHS = SymbolicRegressionInstance.expYFrozenRHS;
		frhs.rDenomYFrozenRHS = SymbolicRegressionInstance.rDenomYFrozenRHS;

		SymbolicRegressionInstance sri = SymbolicRegressionInstance.getInstance();
		sri.calculateSSValuesFrozenRHS();

		frhs.totSS = SymbolicRegressionInstance.totSS;

		return frhs;
	}

	/**
	 * calculates general Bellman error
	 * @param rescaleIntercept is a flag indicating whether rescaling of intercept should be done or not
	 * @return Bellman error
	 */
	public double calculateBellmanError(boolean rescaleIntercept)
	{
		double bellmanError = 0.0;

		executeWholePopulation();

		//calculation itself
		double [] w = regression.getWeights();
		double intercept;
		// The rescaled form turns an implicit model's intercept into alpha0.
		if (rescaleIntercept)
			intercept = regression.getIntercept()/(1.0-SymbolicRegressionInstance.gamma);
		else
			intercept = regression.getIntercept();

		for (int i=0; i<SymbolicRegressionInstance.currentRewards.length; i++)
		{
			//LHS
			double lhs = intercept; //constant of alpha_0 re-scaling and bias (if any) of the model
			for (int j=0; j<regression.predictors.size(); j++)
				lhs+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i];

			//RHS
			double maxRHS = Double.NEGATIVE_INFINITY;
			// Takes the max over all actions with no policy and no boundary check.
			for (int a=0; a<SymbolicRegressionInstance.numOfActions; a++)
			{
				double rhs = intercept; //constant of alpha_0 re-scaling and bias (if any) of the model
				for (int j=0; j<regression.predictors.size(); j++)
					rhs+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnNextStates[i][a]; //direct

				//multiply RHS with gamma
				rhs*=SymbolicRegressionInstance.gamma;
				//add reward
				rhs+=SymbolicRegressionInstance.currentRewards[i][a];

				//find max. rhs value
				if (maxRHS<rhs)
					maxRHS = rhs;
			}

			//plus calculation
			double diff = lhs-maxRHS;
			bellmanError+=diff*diff;
		}

		bellmanError/=(double)SymbolicRegressionInstance.currentRewards.length;

		return bellmanError;
	}

	/**
	 * Checks smoothness of the model in GPI case: how much it differs between the current and next states for all actions
	 * @return true in case the model is smooth enough
	 */
	public boolean checkOutputSmoothnessGPI(int numOfRegressors, int numOfPredictors) throws Exception
	{
		//learning with regression model as a fitness function
		executeWholePopulation();
		setAllToReevaluate();

		evaluatePopulationWithLassoRegressionImplicit(numOfRegressors, numOfPredictors, true);

		resetAllToReevaluate();
		updateBestPredecessors();

		//determine which nodes are constants
		calculateHasConstantValueForWholePopulation();

		double[] currentStatesValues = new double[SymbolicRegressionInstance.currentNextStates.length];
		double[][] nextStatesValues = new double[SymbolicRegressionInstance.currentNextStates.length][SymbolicRegressionInstance.numOfActions];

		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();
		double alpha0 = intercept/(1-SymbolicRegressionInstance.gamma);
		for (int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
		{
			currentStatesValues[i] = alpha0;
			for (int j=0; j<regression.predictors.size(); j++)
			{
				// The check fails if any predictor with a nonzero weight has an incorrect value.
				if (w[j]!=0 && !regression.predictors.get(j).correctValue)
					return false;
				currentStatesValues[i] += w[j]*regression.predictors.get(j).outputOnCurrentStates[i];
			}

			//generation of nextStatesValues
			for (int a=0; a<SymbolicRegressionInstance.numOfActions; a++)
			{
				nextStatesValues[i][a] = alpha0;
				for (int j=0; j<regression.predictors.size(); j++)
					nextStatesValues[i][a] += w[j]*regression.predictors.get(j).outputOnNextStates[i][a];
			}
		}

		//calculate average
		double avg = 0;
		for (int i=0; i<currentStatesValues.length; i++)
			avg+=currentStatesValues[i];
		avg/=(double)currentStatesValues.length;

		//calculate mean absolute deviation
		double stDev = 0.0;
		for (int i=0; i<currentStatesValues.length; i++)
			stDev+=Math.abs(currentStatesValues[i]-avg);
		// This is the mean absolute deviation of V over the samples.
		stDev/=(double)currentStatesValues.length;

		//checking dissimilar values between the current and next states for all actions
		double factor = 100.0;
		// Fails if any next state differs from its current state by more than 100 times that
		// deviation. Example: a deviation of 0.2 allows 20. When all V values are equal, any
		// nonzero difference fails.
		for (int i=0; i<currentStatesValues.length; i++)
		{
			for (int j=0; j<SymbolicRegressionInstance.numOfActions; j++)
				if (Math.abs(nextStatesValues[i][j]-currentStatesValues[i])>factor*stDev)
					return false;
		}

		return true;
	}

	/**
	 * Checks smoothness of the model in GVI case: how much it differs between the current and next states for all actions
	 * @return true in case the model is smooth enough
	 */
	public boolean checkOutputSmoothnessGVI(int numOfRegressors, int numOfPredictors) throws Exception
	{
		//learning with regression model as a fitness function
		executeWholePopulation();
		setAllToReevaluate();

		evaluatePopulationWithLassoRegressionFrozenRHS(numOfRegressors, numOfPredictors, true);

		resetAllToReevaluate();
		updateBestPredecessors();

		//determine which nodes are constants
		calculateHasConstantValueForWholePopulation();

		double[] currentStatesValues = new double[SymbolicRegressionInstance.frozenRHS.length];
		double[][] nextStatesValues = new double[SymbolicRegressionInstance.frozenRHS.length][];
		for (int i=0; i<SymbolicRegressionInstance.frozenRHS.length; i++)
			nextStatesValues[i] = new double[SymbolicRegressionInstance.numOfActions];

		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();
		for (int i=0; i<SymbolicRegressionInstance.frozenRHS.length; i++)
		{
			currentStatesValues[i] = intercept;
			for (int j=0; j<regression.predictors.size(); j++)
			{
				if (w[j]!=0 && !regression.predictors.get(j).correctValue)
					return false;
				currentStatesValues[i] += w[j]*regression.predictors.get(j).outputOnCurrentStates[i];
			}

			//generation of nextStatesValues
			for (int a=0; a<SymbolicRegressionInstance.numOfActions; a++)
			{
				nextStatesValues[i][a] = intercept;
				for (int j=0; j<regression.predictors.size(); j++)
					nextStatesValues[i][a] += w[j]*regression.predictors.get(j).outputOnNextStates[i][a];
			}
		}

		//calculate average
		double avg = 0;
		for (int i=0; i<currentStatesValues.length; i++)
			avg+=currentStatesValues[i];
		avg/=(double)currentStatesValues.length;

		//calculate mean absolute deviation
		double stDev = 0.0;
		for (int i=0; i<currentStatesValues.length; i++)
			stDev+=Math.abs(currentStatesValues[i]-avg);
		stDev/=(double)currentStatesValues.length;

		//checking dissimilar values between the current and next states for all actions
		double factor = 100.0;
		for (int i=0; i<currentStatesValues.length; i++)
		{
			for (int j=0; j<SymbolicRegressionInstance.numOfActions; j++)
				if (Math.abs(nextStatesValues[i][j]-currentStatesValues[i])>factor*stDev)
					return false;
		}

		return true;
	}

	/**
	 * Evaluates the whole population with regression model as a fitness function
	 * @param numOfRegressors is a number of members in the model
	 * @param numOfPredictors is size of the table with potential predictors
	 * @return reference to the regression object
	 */
	public Regression evaluatePopulationWithLassoRegressionGradient(int numOfRegressors, int numOfPredictors) throws Exception
	{
		//evaluation of the population: learning
		evaluatePopulationGradient(false);

		//evaluate and select predictors  
		ArrayList<SNGPNode> predictors = selectPredictors(numOfPredictors);

		//multiple regression fitting
		List<double []> observations = new ArrayList<double []>();
		List<Double> targets = new ArrayList<Double>();

		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
		{
			double[] curObservation = new double[predictors.size()];

			//reading the current states into the observations tables
			for (int f=0; f<predictors.size(); f++)
				curObservation[f]=nodes[predictors.get(f).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index
			observations.add(curObservation);
			targets.add(SymbolicRegressionInstance.currentDataY[i]);
		}

		//Lasso regression fitting
		LassoFitGeneratorD fitGenerator = new LassoFitGeneratorD();

		int numObservations = observations.size();
		fitGenerator.init(predictors.size(), numObservations);
		for (int i=0; i<numObservations; i++)
		{
			fitGenerator.setObservationValues(i, observations.get(i));
			fitGenerator.setTarget(i, targets.get(i));
		}

		//Lasso regression
		regression = fitGenerator.fit(predictors, numOfRegressors);

		hits=0;
		linearRegressionFitness=0;

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		//column-based selection: current states
		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
		{
			double weightedSum = intercept; //bias
			for (int j=0; j<predictors.size(); j++)
				weightedSum+=w[j]*nodes[predictors.get(j).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentDataY[i];
			// The fit is unweighted but the fitness is weighted by w_i.
			linearRegressionFitness+=SymbolicRegressionInstance.currentStateWeights[i]*(diff*diff);
			if (Math.abs(diff)<=SNGPNode.hitThreshold)
				hits++;
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.currentDataY.length;

		return regression;
	}

	void printPredictorsFitness(ArrayList<SNGPNode> predictors)
	{
		System.out.println("\npredictors:");
		for (int i=0; i<predictors.size(); i++)
			System.out.println("\t"+predictors.get(i).idx+".:   "+predictors.get(i).correlCoeff+" / "+predictors.get(i).fitness+predictors.get(i).getInfixMatlab());
	}

	/**
	 * selects predictors for LASSO regression
	 * @param numOfPredictors is size of the table with potential predictors
	 * @return list with the most correlated nodes
	 */
	public ArrayList<SNGPNode> selectPredictors(int numOfPredictors)
	{
		//select the predictors
		ArrayList<SNGPNode> predictors = new ArrayList<SNGPNode>();
		// When identity nodes exist, only the identity block is scanned. Example: 100 nodes with
		// 10 identity nodes gives start 90. With 0 identity nodes the modulo turns 100 into 0, so
		// the whole population is scanned.
		int startNode = (nodes.length-Main.parameters.getNbOfIdentityNodes())%nodes.length;
		for (int i=startNode; i<nodes.length; i++)
		{
			// Overwritten as 1 - fitness. This restores the correlation after correlation-based
			// evaluations and is only a derived score otherwise.
			nodes[i].correlCoeff = 1-nodes[i].fitness;

			if (!nodes[i].hasConstantValue && nodes[i].correctValue && nodeIsUniquePredictor(predictors, nodes[i]))
				if (nodes[i].correlCoeff>SymbolicRegressionInstance.correlThreshold) //minimum correlation coefficient - for all predictors
				{
					// Keeps the list sorted by SNGPNode's natural ordering. A missing key returns
					// -(insertion point)-1, and this line turns it back into the insertion point.
					int index = Collections.binarySearch(predictors, nodes[i]);
					if (index < 0) {
						index = -(index + 1);
					}
					predictors.add(index, nodes[i]);
				}		
		}

		//drop extra predictors
		while (predictors.size()>numOfPredictors)
			predictors.remove(0);

		return predictors;
	}

	/**
	 * checks whether node is unique within the list of predictors
	 * @param predictors is the list of chosen predictors
	 * @param node is a node to be possibly included into the list of predictors
	 * @return true if the node is unique for the predictors 
	 */
	boolean nodeIsUniquePredictor(ArrayList<SNGPNode> predictors, SNGPNode node)
	{
		for (SNGPNode n : predictors)
		{
			// Exactly equal fitness is treated as a duplicate output.
			if (n.fitness == node.fitness)
				return false;
		}
		return true;
	}

	/**
	 * Re-evaluates regression model with respect to new nodes
	 */
	public void reevaluatePopulationWithLassoModel() throws Exception
	{
		hits=0;
		linearRegressionFitness=0;

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		//column-based selection: difference between the current and next states
		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			double weightedSum = intercept; //bias
			for (int j=0; j<regression.predictors.size(); j++)
				weightedSum+=w[j]*(nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i]-SymbolicRegressionInstance.gamma*nodes[regression.predictors.get(j).getIdx()].outputOnNextStates[i][p]); //indirectly via predictors' index

			//indicator for diff. between regressor and target
			double diff = weightedSum-SymbolicRegressionInstance.currentRewards[i][p];
			// This fitness is unweighted.
			linearRegressionFitness+=diff*diff;
			if (Math.abs(diff)<=SNGPNode.hitThreshold)
				hits++;
		}
		linearRegressionFitness/=(double)SymbolicRegressionInstance.currentDataX[0].length;
	}

	/**
	 * get vector of values V over whole sample for the current states (for learning and generalization)
	 * @param nbRegressors
	 * @param nbPredictors
	 * @return vector of values
	 */
	public double[] getVFunctionValues(int nbRegressors, int nbPredictors) throws Exception
	{
		double[] values = new double[SymbolicRegressionInstance.currentDataX[0].length];
		evaluatePopulationWithLassoRegressionImplicit(nbRegressors, nbPredictors, true);

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();
		// V(x) = alpha0 + sum of w_j*V_j(x). The model is refitted first.
		double alpha0 = intercept/(1-SymbolicRegressionInstance.gamma);

		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			values[i]=alpha0;
			for (int j=0; j<regression.predictors.size(); j++)
				values[i]+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index
		}
		return values;
	}

	/**
	 * values V of the current states and of the next states given by the policy
	 * @param nbRegressors
	 * @param nbPredictors
	 * @param valuesV is a double array to put values of the current states on
	 * @param valuesNext is a double array to put values of the next states on
	 */
	public void getAllStatesValuesByPolicy(int nbRegressors, int nbPredictors, double[] valuesV, double[] valuesNext) throws Exception
	{
		//learning by model
		evaluatePopulationWithLassoRegressionImplicit(nbRegressors, nbPredictors, true);

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();
		double alpha0 = intercept/(1-SymbolicRegressionInstance.gamma);

		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			// Both caller arrays are filled in place and must hold at least one entry per sample.
			valuesV[i] = alpha0;
			valuesNext[i] = alpha0;
			for (int j=0; j<regression.predictors.size(); j++)
			{
				valuesV[i]+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index
				valuesNext[i]+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnNextStates[i][p];
			}
		}
	}

	/**
	 * get RHS of the Bellman equation for specific solution
	 * @param numOfRegressors
	 * @param numOfPredictors
	 * @return vector with RHS values
	 */
	public double[] getRHSValues(int numOfRegressors, int numOfPredictors) throws Exception
	{
		double[] values = new double[SymbolicRegressionInstance.currentDataX[0].length];
		evaluatePopulationWithLassoRegressionImplicit(numOfRegressors, numOfPredictors, true);

		//multiple regression indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();
		double alpha0 = intercept/(1-SymbolicRegressionInstance.gamma);

		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			values[i] = alpha0; //bias of the model
			for (int j=0; j<regression.predictors.size(); j++)
				values[i] += w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnNextStates[i][p]; //indirectly via predictors' index		
			values[i] *= SymbolicRegressionInstance.gamma;
			// The RHS is r + gamma*(alpha0 + sum of w_j*V_j(x'_p)).
			values[i] += SymbolicRegressionInstance.currentRewards[i][p];
		}
		return values;
	}

	/**
	 * determines the maximal error when the regression is approximated on set of pre-defined samples
	 * @return maximal error of the approximation
	 */
	public double getMaxAbsErrorImplicit(int numOfRegressors, int numOfPredictors) throws Exception
	{
		double maxError = 0;

		//current learning model
		evaluatePopulationWithLassoRegressionImplicit(numOfRegressors, numOfPredictors, true);

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			// Uses the raw intercept, matching the difference form the model was fitted on. No
			// samples returns 0.
			double value = intercept; //bias
			for (int j=0; j<regression.predictors.size(); j++)
				value+=w[j]*(nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i]-SymbolicRegressionInstance.gamma*nodes[regression.predictors.get(j).getIdx()].outputOnNextStates[i][p]); //indirectly via predictors' index
			double ri = SymbolicRegressionInstance.currentRewards[i][p];

			//calculate the difference between the linear model and the sample
			double error = Math.abs(value-ri);
			if (error>maxError)
				maxError = error;
		}

		return maxError;
	}

	/**
	 * determines the maximal error when the DirectV solution is approximated on set of pre-defined samples
	 * @return maximal error of the approximation
	 */
	public double getMaxAbsErrorDirectV()
	{
		double maxError = 0;
		// Uses the stored outputs of the current best node without re-executing anything.
		SNGPNode bestNode = nodes[absoluteBestIndex];

		for (int i=0; i<SymbolicRegressionInstance.currentNextStates.length; i++)
		{
			//RHS
			double maxRHS = Double.NEGATIVE_INFINITY;
			for (int a=0; a<SymbolicRegressionInstance.numOfActions; a++)
			{
				double rhs = SymbolicRegressionInstance.currentRewards[i][a];
				rhs+=SymbolicRegressionInstance.gamma*bestNode.outputOnNextStates[i][a];
				if (maxRHS<rhs)
					maxRHS = rhs;
			}

			//calculate the difference between the LHS and RHS
			double error = Math.abs(bestNode.outputOnCurrentStates[i]-maxRHS);
			if (error>maxError)
				maxError = error;
		}

		return maxError;
	}

	/**
	 * determines the maximal error when the regression is approximated on set of frozen-RHS samples
	 * @return maximal error of the approximation
	 */
	public double getMaxAbsErrorFrozenRHS(int numOfRegressors, int numOfPredictors) throws Exception
	{
		double maxError = 0;

		//current learning model
		evaluatePopulationWithLassoRegressionFrozenRHS(numOfRegressors, numOfPredictors, true);

		//multiple regression indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();

		//column-based selection: current states
		for (int i=0; i<SymbolicRegressionInstance.frozenRHS.length; i++)
		{
			double value = intercept; //bias
			for (int j=0; j<regression.predictors.size(); j++)
				value+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnCurrentStates[i]; //indirectly via predictors' index
			double target = SymbolicRegressionInstance.frozenRHS[i];

			//calculate the difference between the linear model and the sample
			double error = Math.abs(value-target);
			if (error>maxError)
				maxError = error;
		}

		return maxError;
	}

	/**
	 * get values of next states upon the policy
	 * @param nbRegressors
	 * @param nbPredictors
	 * @return vector of values
	 */
	public double[] getNextStatesByPolicyValues(int nbRegressors, int nbPredictors) throws Exception
	{
		double[] values = new double[SymbolicRegressionInstance.currentDataX[0].length];
		evaluatePopulationWithLassoRegressionImplicit(nbRegressors, nbPredictors, true);

		//lasso indexing
		double[] w = regression.getWeights();
		double intercept = regression.getIntercept();
		double alpha0 = intercept/(1-SymbolicRegressionInstance.gamma);

		for (int i=0; i<SymbolicRegressionInstance.currentDataX[0].length; i++)
		{
			int p = SymbolicRegressionInstance.policy[i];
			values[i]=alpha0;
			for (int j=0; j<regression.predictors.size(); j++)
				values[i]+=w[j]*nodes[regression.predictors.get(j).getIdx()].outputOnNextStates[i][p]; //indirectly via predictors' index
		}
		return values;
	}

	/**
	 * calculates array of pop. residua
	 * @param lassoModel
	 * @return array of residua on individual samples
	 */
	public double[] getPopulationResidua(Regression lassoModel)
	{
		double[] residua= new double[SymbolicRegressionInstance.currentDataY.length];

		//executing one cycle - consistently with evaluation of the pop.
		for (int i=0; i<nodes.length; i++)		
			nodes[i].executeNode(false);

		//multiple regression
		double[] w = lassoModel.getWeights();
		double intercept = lassoModel.getIntercept();

		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
		{
			residua[i] = intercept; //bias
			for (int j=0; j<lassoModel.predictors.size(); j++)
				residua[i]+=w[j]*nodes[lassoModel.predictors.get(j).getIdx()].outputOnCurrentStates[i]; //directly via index

			//indicator for diff. between regressors and target
			residua[i]-=SymbolicRegressionInstance.currentDataY[i];
		}

		return residua;
	}

	/**
	 * calculates array of pop. residua
	 * @return array of residua on individual samples
	 */
	public double[] getPopulationResidua()
	{
		double[] residua= new double[SymbolicRegressionInstance.currentDataY.length];
		int bestNode = getAbsoluteBestIndex();

		for (int i=0; i<nodes.length; i++)		
			nodes[i].executeNode(false);

		for (int i=0; i<SymbolicRegressionInstance.currentDataY.length; i++)
			residua[i]= nodes[bestNode].outputOnCurrentStates[i]-SymbolicRegressionInstance.currentDataY[i]; //indicator for diff. between regressor and target

		return residua;
	}

	/**
	 * check successors and predecessors of function nodes
	 * @return true if everything is ok
	 */
	public boolean checkSuccPred()
	{
		boolean res = true;
		for (int i=0; i<nodes.length; i++)
		{
			for (SNGPNode n : nodes[i].successors)
			{
				// Only function-node successors are checked for a back link. The reverse check
				// covers every node.
				if (n.idx>=terminalNum && !n.predecessors.contains(nodes[i]))
				{
					System.out.println("   --- Missing pred: "+n.idx+" --/--> "+nodes[i].idx);
					res = false;
				}
			}
			for (SNGPNode n : nodes[i].predecessors)
			{
				if (!n.successors.contains(nodes[i]))
				{
					System.out.println("   --- Missing succ: "+nodes[i].idx+" <--/-- "+n.idx);
					res = false;
				}
			}
		}
		return res;
	}

	/**
	 * Updates best predecessor parameters for the nodes
	 */
	public void updateBestPredecessors()
	{
		// Walks from the highest index down. Predecessors always sit at higher indices than their
		// successors, so each predecessor's bestPredecessor is already final when it is read. The
		// result is that every node points to the lowest-fitness node among itself and all nodes
		// that use it directly or indirectly. Ties keep the node's current choice.
		for (int i=nodes.length-1; i>=0; i--) 
		{
			SNGPNode thisNode = nodes[i];
			thisNode.bestPredecessor = thisNode;
			for (SNGPNode n : thisNode.predecessors)
			{
				if (thisNode.bestPredecessor.fitness > n.bestPredecessor.fitness)
					thisNode.bestPredecessor = n.bestPredecessor;
			}
		}
	}

	/**
	 * Updates best predecessor parameter of the specific node (the same as the above method, but now for non-whole-population update)
	 */
	public void updateBestPredecessor(SNGPNode node)
	{
		// Uses the predecessors' current values and does not propagate to successors.
		node.bestPredecessor = node;
		for (SNGPNode n : node.predecessors)
		{
			if (node.bestPredecessor.fitness > n.bestPredecessor.fitness)
				node.bestPredecessor = n.bestPredecessor;
		}
	}

	/**
	 * finds constants within the expression
	 * @param node is the root node to search from
	 * @return list of the nodes
	 */
	public ArrayList<SNGPNode> findConstants(SNGPNode node)
	{
		ArrayList<SNGPNode> constants = new ArrayList<SNGPNode>();

		// Descent stops at the first constant-valued function node. Results are merged without
		// duplicates.
		if (node.nodeType == NodeType.FUNCTION && node.checkWhetherIsConstant())
		{
			constants.add(node);
		}
		else{
			for (SNGPNode n : node.successors)
			{
				ArrayList<SNGPNode> lc = findConstants(n);
				for (SNGPNode c : lc)
				{
					if (!constants.contains(c))
						constants.add(c);
				}
			}
		}

		return constants;
	}

	/**
	 * finds occupied triplet slots within the expression
	 * @param node is the root node to search from
	 * @return list of the nodes
	 */
	public ArrayList<SNGPNode> findOccupiedConstantSlots(SNGPNode node)
	{
		ArrayList<SNGPNode> occupiedSlots = new ArrayList<SNGPNode>();

		if (node.nodeType == NodeType.CONSTANT)
		{
			occupiedSlots.add(node);
		}
		else{
			for (SNGPNode n : node.successors)
			{
				ArrayList<SNGPNode> os = findOccupiedConstantSlots(n);
				for (SNGPNode s : os)
				{
					if (!occupiedSlots.contains(s))
						occupiedSlots.add(s);
				}
			}
		}

		return occupiedSlots;
	}

	/**
	 * Searches the whole population for the next best node having different fitness than the last node in the tabu list
	 * @param tabuList
	 * @return reference to the next best node
	 */
	public SNGPNode findNextBestNode(ArrayList<SNGPNode> tabuList)
	{
		SNGPNode r = null;
		int i;
		// tabuList must not be empty. Nodes whose fitness equals the last tabu entry are skipped.
		// null comes back if every node has that fitness, and ties keep the earliest node.
		for (i=0; i<nodes.length; i++)
			if (nodes[i].fitness!=tabuList.get(tabuList.size()-1).fitness)
				break;

		if (i<nodes.length)
		{
			r=nodes[i];
			for (i++; i<nodes.length; i++)
				if (r.fitness>nodes[i].fitness)
					if (nodes[i].fitness!=tabuList.get(tabuList.size()-1).fitness)
						r = nodes[i];

			return r;
		}
		return r;
	}

	/**
	 * returns fitness of the best individual in the current population
	 * @return fitness value of the absolute best individual
	 */
	public double getBestFitness()
	{
		return nodes[absoluteBestIndex].fitness;
	}

	/**
	 * returns hits of the best individual in the current population
	 * @return #hits of the absolute best individual
	 */
	public int getBestHits()
	{
		return nodes[absoluteBestIndex].hits;
	}

	/**
	 * returns index of the best individual in the current population
	 * @return index of the absolute best individual
	 */
	public int getAbsoluteBestIndex()
	{
		return absoluteBestIndex;
	}

	/**
	 * returns average fitness of the current population
	 * @return average fitness
	 */
	public double getAverageFitness()
	{
		return averageFitness;
	}

	/**
	 * Move function of the node on the given position to the right
	 * @param indIdx is the position of the node to be moved (in present population)
	 */
	public void moveBestTreeToRight(int indIdx)
	{
		double currBest = absoluteBestFitness;

		//the last node in the population is not moved
		if (indIdx == nodes.length-1)
			return;

		//function nodes are necessary to be the roots
		if (nodes[indIdx].nodeType != NodeType.FUNCTION)
			return;

		//finding all the successors of the root node (whole tree structure)
		ArrayList<SNGPNode> collectedNodes = new ArrayList<SNGPNode>(); //final list of nodes consisting of the tree structure of the root node
		ArrayList<SNGPNode> open = new ArrayList<SNGPNode>(); //whole branches are processed

		collectedNodes.add(nodes[indIdx]); //including the root node

		//explore the tree
		for (SNGPNode sn : nodes[indIdx].successors)
			open.add(sn);
		while (!open.isEmpty())
		{
			SNGPNode sn = open.remove(0);
			if (sn == null) //a free successor slot
				continue;
			// The root has the highest index in its tree, so an insertion point always exists and
			// the list stays ascending with the root last. A node reached twice is expanded again.
			if (!collectedNodes.contains(sn) && sn.nodeType==NodeType.FUNCTION) //ignore variable and terminal nodes
			{
				//keep the nodes sorted by their indexes in an ascending order
				for (int k=0; k<collectedNodes.size(); k++)
				{
					if (sn.getIdx()<collectedNodes.get(k).getIdx())
					{
						collectedNodes.add(k, sn);
						break;
					}
				}
			}
			for (SNGPNode succ : sn.successors)
				open.add(succ);
		}

		//copying the individuals (maintaining the relative order of function nodes in the chromosome)

		SNGPNode[] newNodes = new SNGPNode[nodes.length]; //the new population
		//the new positions: terminals stay, the tree takes the last positions, the other function nodes keep their order before it
		int[] newIdx = new int[nodes.length];
		for (int i=0, k=terminalNum; i<nodes.length; i++)
			newIdx[i] = (i<terminalNum) ? i : (collectedNodes.contains(nodes[i]) ? nodes.length-collectedNodes.size()+collectedNodes.indexOf(nodes[i]) : k++);

		//1. copying the terminal and variable nodes 
		for (int i=0; i<newNodes.length; i++)
		{
			if (i<terminalNum)
			{
				newNodes[i] = nodes[i].copyConstructor(true);
				linkToCopiedSuccessors(nodes[i], newNodes[i], newNodes, newIdx);
			}
			else
				newNodes[i] = null;
		}

		//2. copying the nodes in the tree structure (mapping the corresponding successors and predecessors, the last node represents the root node)
		int startPosition = newNodes.length-collectedNodes.size();

		for (int i=0; i<collectedNodes.size(); i++)
		{
			SNGPNode newNode = collectedNodes.get(i).copyConstructor(true);
			newNode.idx=startPosition+i;

			linkToCopiedSuccessors(collectedNodes.get(i), newNode, newNodes, newIdx);
			newNode.setReevaluate();
			newNodes[startPosition+i] = newNode;
		}

		//3. copying remaining function nodes (mapping the corresponding successors and predecessors)
		copyNodesOutsideTree(collectedNodes, newNodes, newIdx);

		//4. replace the current population
		nodes = newNodes;

		//evaluate population to update flags, etc.
		evaluatePopulationMAE(false);

		// Prints a trace when the best fitness changed across the move.
		if (currBest!=absoluteBestFitness)
			System.out.println("\t\t"+currBest+" / "+absoluteBestFitness);
	}

	/**
	 * Move function of the node on the given position to the left (just after the terminals)
	 * @param indIdx is the position of the node to be moved (in present population)
	 */
	public void moveBestTreeToLeft(int indIdx)
	{
		double currBest = absoluteBestFitness;

		//function nodes are necessary to be the roots
		if (nodes[indIdx].nodeType != NodeType.FUNCTION)
			return;

		//finding all the successors of the root node (whole tree structure)
		ArrayList<SNGPNode> collectedNodes = new ArrayList<SNGPNode>(); //final list of nodes consisting of the tree structure of the root node
		ArrayList<SNGPNode> open = new ArrayList<SNGPNode>(); //whole branches are processed

		collectedNodes.add(nodes[indIdx]); //including the root node
		//explore the tree
		for (SNGPNode sn : nodes[indIdx].successors)
			open.add(sn);
		while (!open.isEmpty())
		{
			SNGPNode sn = open.remove(0);
			if (sn == null) //a free successor slot
				continue;
			if (!collectedNodes.contains(sn) && sn.nodeType==NodeType.FUNCTION) //ignore variable and terminal nodes
			{
				//keep the nodes sorted by their indexes in an ascending order
				for (int k=0; k<collectedNodes.size(); k++)
				{
					if (sn.getIdx()<collectedNodes.get(k).getIdx())
					{
						collectedNodes.add(k, sn);
						break;
					}
				}
			}
			for (SNGPNode succ : sn.successors)
				open.add(succ);
		}

		//copying the individuals (maintaining the relative order of function nodes in the chromosome)

		SNGPNode[] newNodes = new SNGPNode[nodes.length]; //the new population
		//the new positions: terminals stay, the tree follows them, the other function nodes keep their order after it
		int[] newIdx = new int[nodes.length];
		for (int i=0, k=terminalNum+collectedNodes.size(); i<nodes.length; i++)
			newIdx[i] = (i<terminalNum) ? i : (collectedNodes.contains(nodes[i]) ? terminalNum+collectedNodes.indexOf(nodes[i]) : k++);

		//1. copying the terminal and variable nodes 
		for (int i=0; i<newNodes.length; i++)
		{
			if (i<terminalNum)
			{
				newNodes[i] = nodes[i].copyConstructor(true);
				newNodes[i].idx=i;
				linkToCopiedSuccessors(nodes[i], newNodes[i], newNodes, newIdx);
			}
			else
				newNodes[i] = null;
		}

		//2. copying the nodes in the tree structure (mapping the corresponding successors and predecessors, the last node represents the root node)
		//the nodes are put "just after" terminals
		int startPosition = terminalNum;

		for (int i=0; i<collectedNodes.size(); i++)
		{
			SNGPNode newNode = collectedNodes.get(i).copyConstructor(true);
			newNode.idx=startPosition+i;
			linkToCopiedSuccessors(collectedNodes.get(i), newNode, newNodes, newIdx);
			newNode.setReevaluate();
			newNodes[startPosition+i] = newNode;
		}

		//3. copying remaining function nodes (mapping the corresponding successors and predecessors)
		copyNodesOutsideTree(collectedNodes, newNodes, newIdx);

		//4. replace the current population
		nodes = newNodes;

		//evaluate population to update flags, etc.
		evaluatePopulationMAE(false);	
	}

	/**
	 * Copies the function nodes outside the moved tree to their new positions, connected with the
	 * copies of their successors
	 * @param collectedNodes are the nodes of the moved tree
	 * @param newNodes is the new population
	 * @param newIdx is the position of each node of the present population in the new one
	 */
	void copyNodesOutsideTree(ArrayList<SNGPNode> collectedNodes, SNGPNode[] newNodes, int[] newIdx)
	{
		for (int i=terminalNum; i<nodes.length; i++)
		{
			if (collectedNodes.contains(nodes[i]))
				continue;
			newNodes[newIdx[i]] = nodes[i].copyConstructor(true);
			newNodes[newIdx[i]].idx=newIdx[i];
			// A successor that moved with the tree is redirected to its new position.
			linkToCopiedSuccessors(nodes[i], newNodes[newIdx[i]], newNodes, newIdx);
			newNodes[newIdx[i]].setReevaluate();
		}
	}

	/**
	 * Connects the copy of a node with the copies of its successors (a free slot stays free)
	 * @param n is the node in the present population
	 * @param copy is its copy in the new population
	 * @param newNodes is the new population holding the copies of the successors
	 * @param newIdx is the position of each node of the present population in the new one
	 */
	void linkToCopiedSuccessors(SNGPNode n, SNGPNode copy, SNGPNode[] newNodes, int[] newIdx)
	{
		for (int j=0; j<n.successors.size(); j++)
		{
			if (n.successors.get(j)!=null)
			{
				SNGPNode s = newNodes[newIdx[n.successors.get(j).idx]];
				copy.setSuccessor(j, s);
				s.addPredecessor(copy);
			}
		}
	}

	/**
	 * Print levels to root
	 */
	public void printLevelToRoot()
	{
		for (int i=0; i<populationSize; i++)
			System.out.println(i+".\t: "+nodes[i].getLevelsToRoot());
	}

	/**
	 * Printing individuals without the notation
	 */
	public void printPopulationSimple()
	{
		for (int i=0; i<nodes.length; i++)
			System.out.println(nodes[i].toString());

		//print the model fitness info
		System.out.println("\nBest fitness: "+absoluteBestFitness+" at node "+absoluteBestIndex);
		System.out.println("\n");
	}

	/**
	 * printing all individuals with their prefix notation
	 */
	public void printPopulationPrefix()
	{
		System.out.println("\nPopulation (prefix notation):");
		for (int i=0; i<nodes.length; i++)
			System.out.println(nodes[i].toPrefixNotation());
	}

	/**
	 * printing all individual with their infix notation and infix-Matlab notation
	 */
	public void printPopulationInfixAndInfixMatlab()
	{
		System.out.println("\nPopulation (infix notation and infix Matlab):");
		for (int i=0; i<nodes.length; i++)
		{
			System.out.println(i+".");
			System.out.println(nodes[i].toInfixNotation());
			System.out.println(nodes[i].toInfixNotationMatlab());
			System.out.println("");
		}
	}

	/**
	 * printing all individual with the infix notation
	 */
	public void printPopulationInfix()
	{
		System.out.println("\nPopulation (infix notation):");
		for (int i=0; i<nodes.length; i++)
		{
			System.out.print(i+". ["+nodes[i].getComplexity()+"] ("+nodes[i].getName()+" / "+nodes[i].correctValue+" / "+nodes[i].getTreeDepth()+" / "+nodes[i].predecessors.size()+")"+"\t");	
			System.out.println(nodes[i].toInfixNotation());						
		}
	}

	/**
	 * printing all individuals with their fitness
	 */
	public void printPopulationFitness()
	{
		System.out.println("\nFitness:");
		for (int i=0; i<nodes.length; i++)
		{
			nodes[i].printFitness();					
		}
	}

	/**
	 * selects random successor for any node with repetition of nodes allowed
	 * @param node is the node to obtain new successor for
	 * @param succIdx is the index of selected successor in the nodes' arrays
	 * @param mode true selects a function node by tournament, false selects it at random
	 * @return reference to the chosen node 
	 */
	public SNGPNode chooseSuccessorOfNode(SNGPNode node, int succIdx, boolean mode)
	{
		//allocate and fill-up the temp array of current successors just for a time of finding new successor without violation of uniqueness
		SNGPNode[] succSet = new SNGPNode[node.successors.size()];
		// succSet mirrors the node's current successors with the target slot cleared. The
		// uniqueness test then judges the candidate against the other slots only, not against the
		// value it replaces.
		for (int i=0; i<node.successors.size(); i++)
		{
			if (i!=succIdx)
				succSet[i] = node.successors.get(i);
			else
				succSet[i] = null;
		}	

		SNGPNode candSuccessor;

		// Only terminals are taken in the following cases: the slot is constant-typed, the
		// probTerminal draw succeeds, one more level would hit maxDepth, maxDepth is 1, or the
		// node is the first function node. The first function node has no lower function node to
		// draw from.
		if (node.successorType[succIdx]==NodeType.CONSTANT || //constant input is mandatory
				Solver.rand.nextDouble()<probTerminal || //terminal chosen by chance
				node.getLevelsToRoot()==(node.getMaxDepth()-1) || //depth limit (prevents the node from increasing the tree depth)
				node.getMaxDepth()==1 || //tree depth limit is one
				node.idx == terminalNum) //first function is directly connected to terminal
		{
			//create sets of available variables and constants
			ArrayList<SNGPNode> availableVariables = new ArrayList<SNGPNode>();
			for (int i=constantNum; i<terminalNum && node.successorType[succIdx]!=NodeType.CONSTANT; i++) //a constant input takes no variable
			{
				availableVariables.add(nodes[i]);
			}
			ArrayList<SNGPNode> availableConstants = new ArrayList<SNGPNode>();
			for (int i=0; i<constantNum; i++)
			{
				availableConstants.add(nodes[i]);
			}

			//randomly choose variable or constant and check if constraints are ok
			boolean ok;
			do {
				// Candidates are drawn without replacement from two pools, so the loop ends once
				// both pools are empty. The last candidate is returned even if it failed the
				// uniqueness test.
				if ((Solver.rand.nextDouble()<probVariable || availableConstants.isEmpty()) && !availableVariables.isEmpty()) //choose between variables and constants
				{
					//variable
					candSuccessor = availableVariables.remove(Solver.rand.nextInt(availableVariables.size()));
				}
				else
				{
					//constant
					candSuccessor = availableConstants.remove(Solver.rand.nextInt(availableConstants.size()));
				}

				//test of uniqueness of the node
				succSet[succIdx] = candSuccessor;
				ok = node.wouldHaveUniqueSuccessors(succSet);
			}while (!ok && (!availableConstants.isEmpty() || !availableVariables.isEmpty())); 

			return candSuccessor;
		}

		//now it is just one choice: choosing a function node
		if (mode)
		{
			//tournament selection of a function node as a successor
			candSuccessor = chooseSuccessorFunctionNodeByTournament(node, succIdx, succSet, 1);
		}
		else
		{
			//random selection of a function node as a successor
			candSuccessor = chooseSuccessorFunctionNodeAtRandom(node, succIdx, succSet);
		}


		//NULL guard
		if (candSuccessor == null || candSuccessor.getTreeDepth()+node.getLevelsToRoot()>=SNGPNode.DEPTHLIMIT)
		{
			//do not change the original successor of the node
			if (node.successors.get(succIdx)!=null)
				candSuccessor = node.successors.get(succIdx);
			else
			{
				//just some terminal node
				candSuccessor = nodes[Solver.rand.nextInt(terminalNum)];	
			}							
		}

		return candSuccessor;
	}


	/**
	 * selects random successor function node for any node with repetition of nodes allowed
	 * @param node is the node to obtain new successor for
	 * @param succIdx is the index of selected successor in the nodes' arrays
	 * @param succSet is the temp array of current successors
	 * @return reference to the chosen node 
	 */
	public SNGPNode chooseSuccessorFunctionNodeAtRandom(SNGPNode node, int succIdx, SNGPNode[] succSet)
	{
		// Candidates are the function nodes in [terminalNum, idx). For the node at terminalNum the
		// range is 0 and nextInt would throw, which is why chooseSuccessorOfNode sends that node
		// to the terminal branch.
		int range = node.idx-terminalNum;
		int candIdx = Solver.rand.nextInt(range);
		int attempts = 0;
		SNGPNode candSuccessor = null;
		boolean ok;

		do{
			candSuccessor = nodes[terminalNum+candIdx]; //choose available function node starting from the random index
			succSet[succIdx] = candSuccessor;
			ok = node.wouldHaveUniqueSuccessors(succSet); //test of uniqueness of the node
			attempts++;
			// A cyclic scan from a random start visits each candidate at most once. If the depth
			// test fails on every candidate, a unique but too-deep candidate can come back, and
			// the caller's guard rechecks depth.
			candIdx = (candIdx+1)%range; //special cyclic counter
		}while (attempts<range && (!ok || candSuccessor.getTreeDepth()+node.getLevelsToRoot()>=SNGPNode.DEPTHLIMIT));

		if (!ok)
			return null;

		return candSuccessor;
	}

	/**
	 * selects random successor with non-constant value for any node with repetition of nodes allowed
	 * @param node is the node to obtain new successor for
	 * @return reference to the chosen node 
	 */
	public SNGPNode chooseNonConstantSuccessorAtRandom(SNGPNode node)
	{
		// Candidates are every node in [constantNum, idx), so the A_i x_i terminals are included
		// and only the triplets are excluded. The slot's successor type is not consulted.
		int range = node.idx-constantNum;
		int attempts =0;

		if (range<=0) //no candidates for successor
			return null;

		int candIdx = Solver.rand.nextInt(range);
		SNGPNode candSuccessor = null;
		boolean ok;

		do{
			candSuccessor = nodes[constantNum+candIdx]; //choose available non-constant node starting from the random index
			ok = candSuccessor.correctValue && !candSuccessor.hasConstantValue;
			attempts++;
			candIdx = (candIdx+1)%range; //special cyclic counter
		}while (attempts<range && (!ok || candSuccessor.getTreeDepth()+node.getLevelsToRoot()>=SNGPNode.DEPTHLIMIT));

		if (!ok)
			return null;

		return candSuccessor;
	}

	/**
	 * selects random successor with non-constant value for any node with repetition of nodes allowed
	 * @param node is the node to obtain new successor for
	 * @param upperBound is the bound to the node
	 * @return reference to the chosen node 
	 */
	public SNGPNode chooseNonConstantSuccessorAtRandom(SNGPNode node, int upperBound)
	{
		int attempts = 0;
		int range;

		//ensure that used successor does lie within the boundary
		if (node.idx<upperBound)
			range = node.idx-constantNum;
		else
			range = upperBound-constantNum;

		if (range<=0) //no candidates for successor
			return null;

		int candIdx = Solver.rand.nextInt(range);
		SNGPNode candSuccessor = null;
		boolean ok;

		do{
			candSuccessor = nodes[constantNum+candIdx]; //choose available non-constant node starting from the random index
			ok = candSuccessor.correctValue && !candSuccessor.hasConstantValue;
			attempts++;
			candIdx = (candIdx+1)%range; //special cyclic counter
		}while (attempts<range && (!ok || candSuccessor.getTreeDepth()+node.getLevelsToRoot()>=SNGPNode.DEPTHLIMIT));

		if (!ok)
			return null;

		return candSuccessor;
	}

	/**
	 * selects function node for any node with repetition of nodes allowed - using tournament method
	 * @param node is the node to obtain new successor for
	 * @param succIdx is the index of selected successor in the nodes' arrays
	 * @param succSet is the temp array of current successors
	 * @param nbCompetitors is the number of competitors in the tournament
	 * @return reference to the chosen node 
	 */
	public SNGPNode chooseSuccessorFunctionNodeByTournament(SNGPNode node, int succIdx, SNGPNode[] succSet, int nbCompetitors)
	{
		// Only function nodes below the node are eligible, filtered in advance so the tournament
		// never returns a depth-breaking node. An empty list yields null.
		int range = node.idx-terminalNum;

		ArrayList<SNGPNode> possibleNodes = new ArrayList<SNGPNode>(); 
		for (int i=terminalNum; i<terminalNum+range; i++)
			if (nodes[i].getTreeDepth()+node.getLevelsToRoot()<SNGPNode.DEPTHLIMIT) //possible node keeping max. depth limit
				possibleNodes.add(nodes[i]);
		SNGPNode candSuccessor = tournamentPredecessorSelection(true, possibleNodes, nbCompetitors);

		if (candSuccessor==null)
			return null;

		return candSuccessor;
	}

	/**
	 * checks uniqueness of used function nodes
	 * @return true if no two function nodes are equal
	 */
	public boolean checkUniquenessOfNodes()
	{
		boolean res = true;
		for (int i=terminalNum; i<nodes.length-1; i++)
		{
			for (int j=i+1; j<nodes.length; j++)
			{
				// Nodes with the same name and the same successor objects in every slot count as
				// duplicates. The comparison is by reference.
				if (nodes[i].getName().equals(nodes[j].getName())) //function nodes of the same kind
				{
					boolean tempUnique = false;
					for (int k=0; k<nodes[i].successors.size(); k++)
						if (nodes[i].successors.get(k)!=nodes[j].successors.get(k))
							tempUnique = true;
					if (!tempUnique)
					{
						System.out.print("  !!! Equal function nodes ("+nodes[i].getName()+") "+i+" - "+j+":");
						for (int k=0; k<nodes[i].successors.size(); k++)
							System.out.print(" "+nodes[i].successors.get(k).idx);
						System.out.println("");
						res = false;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Apply solution mutations to population
	 * @param selectionType selection operator
	 * @param nbMutations nb of allowed mutations
	 */
	public void applyMutationsToPopulation(Main.Selection selectionType, int nbMutations)
	{
		int nodeIdx;
		//apply a random number of mutations
		int numOfMutations = 1+Solver.rand.nextInt(nbMutations);
		for(int k=0; k<numOfMutations; k++)
		{
			//node selection
			nodeIdx = selectNode(selectionType);

			if (Solver.rand.nextDouble()<pSuccMutation) //succ. mutation
			{
				int inputIdx; 
				SNGPNode s = null;

				switch (nodes[nodeIdx].getSuccMutationMode()){
				case ADD:
					//mutation type 1: try to connect a node to the unconnected input
					inputIdx = nodes[nodeIdx].getFreeSuccessorSlot(); //picking free slot of the node

					//selection of the successor on the current node
					s = chooseSuccessorOfNode(nodes[nodeIdx], inputIdx, true);

					//second, the new connection is performed and predecessors are updated
					succMutationAdd(nodeIdx, inputIdx, s);
					break;
				case REMOVE:
					//mutation type 2: try to remove connection between the function node and an input
					inputIdx = nodes[nodeIdx].chooseSuccessorToBeRemoved(); //picking used slot of the node

					//the previous connection is destroyed and predecessors are updated
					succMutationRemove(nodeIdx, inputIdx);
					break;
				case REPLACE:
					//mutation type 3: try to replace the old successor with the new one
					inputIdx = nodes[nodeIdx].chooseSuccessorIndexAtRandom();

					//selection of the successor of the current node
					s = chooseSuccessorOfNode(nodes[nodeIdx], inputIdx, true);

					//second, the new connection is performed and predecessors are updated
					succMutationReplace(nodeIdx, inputIdx, s);
					break;
				default:
					break;
				}

				//updating the depths
				nodes[nodeIdx].updateTreeDepth();
				if (s!=null)
					s.updateLevelsToRoot();
			}else{
				//operator mutation
				if (operatorMutation(nodeIdx)) //arity changed
					nodes[nodeIdx].updateTreeDepth();
			}
		}
	}

	/**
	 * applies "Replace" mutation of random inputs on a specific node
	 * @param nodeIdx is a selected node
	 */
	public int applyReplaceMutationToNode(int nodeIdx, boolean onlyNonConstantNodes)
	{
		SNGPNode s = null;
		// The slot index is returned even when no successor could be found and nothing changed.
		int inputIdx = nodes[nodeIdx].chooseSuccessorIndexAtRandom();

		if (onlyNonConstantNodes)
			//selects from non-constant nodes
			s = chooseNonConstantSuccessorAtRandom(nodes[nodeIdx]);
		else
			//standard selection of succesors
			s = chooseSuccessorOfNode(nodes[nodeIdx], inputIdx, true);

		//second, the new connection is performed and predecessors are updated
		if (s!=null) //NULL guard
			succMutationReplace(nodeIdx, inputIdx, s);

		//updating the depths
		nodes[nodeIdx].updateTreeDepth();
		if (s!=null) //NULL guard
			s.updateLevelsToRoot();

		return inputIdx;
	}

	/**
	 * applies "Replace" mutation of random inputs on a specific identity node
	 * @param nodeIdx is a selected node
	 */
	public void applyReplaceMutationToIdentityNode(int nodeIdx)
	{
		SNGPNode s = null;
		int inputIdx = nodes[nodeIdx].chooseSuccessorIndexAtRandom();

		//selects from non-constant nodes and outside the identity partition
		do{
			// Redraws until the candidate lies below the identity block.
			s = chooseNonConstantSuccessorAtRandom(nodes[nodeIdx]);
		}while (s!=null && s.idx>=(nodes.length-Main.parameters.getNbOfIdentityNodes()));

		//second, the new connection is performed and predecessors are updated
		if (s!=null) //NULL guard
			succMutationReplace(nodeIdx, inputIdx, s);

		//updating the depths
		nodes[nodeIdx].updateTreeDepth();
		if (s!=null) //NULL guard
			s.updateLevelsToRoot();
	}

	/**
	 * applies "Replace" mutation of inputs on the unused nodes (under whole tree structure)
	 * @param modelNodes is a set of the nodes included in the model
	 */
	public void mutateUnusedNodes(TreeSet<Integer> modelNodes)
	{
		// Starts at constantNum, so A_i x_i nodes outside the model are rewired too.
		for (int nodeIdx=constantNum; nodeIdx<nodes.length; nodeIdx++)
		{
			if (!modelNodes.contains(nodeIdx))
			{
				SNGPNode s = null;
				int inputIdx = nodes[nodeIdx].chooseSuccessorToBeFixed();

				s = chooseSuccessorOfNode(nodes[nodeIdx], inputIdx, true);

				//second, the new connection is performed and predecessors are updated
				succMutationReplace(nodeIdx, inputIdx, s);

				//updating the depths
				nodes[nodeIdx].updateTreeDepth();
				if (s!=null)
					s.updateLevelsToRoot();
			}				
		}
	}

	/**
	 * applies "Replace" mutation of inputs on the incorrect nodes
	 */
	public void mutateIncorrectNodes()
	{
		for (int nodeIdx=terminalNum; nodeIdx<nodes.length; nodeIdx++)
		{
			if (!nodes[nodeIdx].correctValue)
			{
				SNGPNode s = null;
				int inputIdx = nodes[nodeIdx].chooseSuccessorToBeFixed();

				s = chooseSuccessorOfNode(nodes[nodeIdx], inputIdx, true);

				//second, the new connection is performed and predecessors are updated
				succMutationReplace(nodeIdx, inputIdx, s);

				//updating the depths
				nodes[nodeIdx].updateTreeDepth();
				if (s!=null)
					s.updateLevelsToRoot();
			}
		}
	}

	/**
	 * selects node for mutation
	 * @param selectionType is the type of operator to be used
	 * @return index of the selected node in the population
	 */
	public int selectNode(Main.Selection selectionType)
	{
		int nodeIdx = 0;

		//node selection based on selection type
		switch (selectionType)
		{
		case TournamentPredecessor:
			nodeIdx = tournamentPredecessorSelection(true);
			break;
		case Tournament:
			nodeIdx = tournamentSelection(true);
			break;
		case Depthwise:
			int rootNode = tournamentSelection(true);
			nodeIdx = depthWiseSelection(rootNode);
			break;
		case Random:
			nodeIdx = randomSelection();
			break;
		case ConstantNode:
			nodeIdx = chooseConstantValuedNode();
			break;
		default:
			System.out.println("Wrong selection type!");
			// An unknown selection type ends the program.
			System.exit(1);
			break;
		}
		return nodeIdx;
	}

	/**
	 * random selection of the node
	 * @return index of the node
	 */
	public int randomSelection()
	{
		// Uniform over [terminalNum, length).
		int selected = terminalNum+Solver.rand.nextInt(functionNum);
		return selected;
	}

	/**
	 * random selection of the node with an upper bound
	 * @param upperBound
	 * @return index of the node
	 */
	public int randomSelection(int upperBound)
	{
		//basic selection
		int selected;
		// Uniform over [terminalNum, upperBound), so upperBound must exceed terminalNum.
		selected = terminalNum+Solver.rand.nextInt(upperBound-terminalNum);
		return selected;
	}

	/**
	 * selects the best node among tournamentSize randomly selected function nodes (tournament selection)
	 * @param mode for minimizing
	 * @return population index of the best node
	 */
	public int tournamentSelection(boolean mode)
	{
		// Ties keep the earlier draw. true minimises fitness.
		int best = terminalNum+Solver.rand.nextInt(nodes.length-terminalNum);
		int cand;

		if (mode) //min value
		{ 
			for (int i=1; i<tournamentSize; i++)
			{
				cand = terminalNum+Solver.rand.nextInt(nodes.length-terminalNum);

				if (nodes[best].fitness>nodes[cand].fitness)
					best = cand;	
			}
		}
		else //max value
		{
			for (int i=1; i<tournamentSize; i++)
			{
				cand = terminalNum+Solver.rand.nextInt(nodes.length-terminalNum);

				if (nodes[best].fitness<nodes[cand].fitness)
					best = cand;	
			}
		}

		return best;
	}

	/**
	 * the depth-wise selection operator
	 * @param nodeIdx the root node
	 * @return index of the selected node
	 */
	public int depthWiseSelection(int nodeIdx)
	{
		ArrayList<SNGPNode> candidates = new ArrayList<SNGPNode>();
		SNGPNode root = nodes[nodeIdx];
		candidates.add(root);

		ArrayList<SNGPNode> open = new ArrayList<SNGPNode>(); //whole subtree is processed
		for (SNGPNode s : root.successors)
			open.add(s);
		while (!open.isEmpty())
		{
			SNGPNode n = open.remove(0);
			if (!candidates.contains(n) && n.nodeType==NodeType.FUNCTION) //ignore variable and terminal nodes
			{
				// Each newly found function node goes to the front, so the root ends up last. A
				// node's successors are expanded only the first time it is collected.
				candidates.add(0, n);
				for (SNGPNode s : n.successors)
					open.add(s);
			}
		}

		//tournament on the array
		int winner = Solver.rand.nextInt(candidates.size());
		int cand = Solver.rand.nextInt(candidates.size());
		if (winner>cand)
			winner=cand;
		return candidates.get(winner).getIdx();
	}

	/**
	 * randomly selects a node with constant value
	 * @return selected node index
	 */
	public int chooseConstantValuedNode()
	{
		ArrayList candidateNodes = new ArrayList<Integer>();
		for (int i=terminalNum; i<populationSize; i++)
		{
			if (nodes[i].hasConstantValue)
				candidateNodes.add(i);
		}

		int chosenNode;
		if (!candidateNodes.isEmpty())
			chosenNode = (int)candidateNodes.get(Solver.rand.nextInt(candidateNodes.size()));
		else
			chosenNode = terminalNum+Solver.rand.nextInt(populationSize-terminalNum);

		return chosenNode;
	}

	/**
	 * selects the node with the best predecessor among tournamentSize randomly selected function nodes
	 * @param mode for minimizing
	 * @return population index of the best node
	 */
	public int tournamentPredecessorSelection(boolean mode)
	{
		// Ranks by bestPredecessor fitness, so a node is favoured when some node using it is fit.
		// Requires updateBestPredecessors to have run.
		int best = terminalNum+Solver.rand.nextInt(nodes.length-terminalNum);
		int cand;

		if (mode) //min value
		{
			for (int i=1; i<tournamentSize; i++)
			{
				cand = terminalNum+Solver.rand.nextInt(nodes.length-terminalNum);

				if (nodes[best].bestPredecessor.fitness>nodes[cand].bestPredecessor.fitness)
					best = cand;
			}
		}
		else //max value
		{
			for (int i=1; i<tournamentSize; i++)
			{
				cand = terminalNum+Solver.rand.nextInt(nodes.length-terminalNum);

				if (nodes[best].bestPredecessor.fitness<nodes[cand].bestPredecessor.fitness)
					best = cand;
			}
		}

		return best;
	}

	/**
	 * selects the node with the best predecessor among randomly selected nodes of the specified set (tournament selection for including the predecessor fitness)
	 * @param mode for minimizing
	 * @return selected node reference
	 */
	public SNGPNode tournamentPredecessorSelection(boolean mode, ArrayList<SNGPNode> possibleNodes, int nbCompetitors)
	{		
		if (possibleNodes.isEmpty())
			return null;

		SNGPNode best = possibleNodes.get(Solver.rand.nextInt(possibleNodes.size())); //random member of the table
		SNGPNode cand;

		// A first pick without bestPredecessor is returned at once, without a tournament.
		if (best.bestPredecessor == null) //best predecessor not set yet
			return best;

		if (mode) //min value
		{
			for (int i=1; i<nbCompetitors; i++)
			{
				cand = possibleNodes.get(Solver.rand.nextInt(possibleNodes.size()));

				if (best.bestPredecessor.fitness>cand.bestPredecessor.fitness)
					best = cand;
			}
		}
		else //max value
		{
			for (int i=1; i<nbCompetitors; i++)
			{
				cand = possibleNodes.get(Solver.rand.nextInt(possibleNodes.size()));

				if (best.bestPredecessor.fitness<cand.bestPredecessor.fitness)
					best = cand;
			}
		}

		return best;
	}
}
