/*
 * Base for function nodes with a variable number of operands. Each node has five successor slots,
 * at least two of which must be filled, and arityUsed counts the filled ones. Mutation helpers
 * pick a filled slot, find an empty one, choose one to remove, or draw an add, remove or replace
 * mode from Solver.rand.
 */
package lanroVan.nodes;

import lanroVan.searchAlgorithms.Solver;

public abstract class SNGPNodeFuncVarArgSet extends SNGPNode {

	static int maxSuccessors = 5;
	static int minSuccRequired = 2;

	// Modes of successor mutation probabilities
	static double probAddMode = 0.10;
	static double probRemoveMode = 0.20;
	/**
	 * REPLACE takes the remaining 0.70 of the probability.
	 */
	static double probReplaceMode = 1.0 - probAddMode - probRemoveMode;

	public SNGPNodeFuncVarArgSet() {
		super();
		this.nodeType = NodeType.FUNCTION;
		this.arity = maxSuccessors;
		this.arityUsed = minSuccRequired;

		initializeSuccTypes();
		for (int i = 0; i < maxSuccessors; i++)
			successorType[i] = NodeType.FUNCTION;
	}

	@Override
	public int[] getInitialSuccIndexes() {
		int[] indexes = new int[minSuccRequired];
		for (int i = 0; i < minSuccRequired; i++)
			indexes[i] = i;
		return indexes;
	}

	@Override
	public int getMinimalNumberOfSuccessors() {
		return minSuccRequired;
	}

	@Override
	public int chooseSuccessorIndexAtRandom() {
		int succPos = Solver.rand.nextInt(arity);
		// Walks forward from a random slot, wrapping around, to the first filled slot; at least
		// one slot must be filled for the loop to end.
		while (this.successors.get(succPos) == null)
			succPos = (succPos + 1) % arity;
		return succPos;
	}

	// res is set to -1 in case there is no empty slot available
	@Override
	public int getFreeSuccessorSlot() {
		int res = -1;

		if (arityUsed < maxSuccessors) {
			for (int i = 0; i < arity; i++) {
				if (this.successors.get(i) == null) {
					res = i;
					break;
				}
			}
		}

		return res;
	}

	@Override
	public int chooseSuccessorToBeRemoved() {
		int res = -1;

		if (arityUsed > minSuccRequired) {
			res = Solver.rand.nextInt(arity);
			while (this.successors.get(res) == null)
				res = (res + 1) % arity;
		}

		return res;
	}

	@Override
	public void incrementArityUsed() {
		arityUsed++;
	}

	@Override
	public void decrementArityUsed() {
		arityUsed--;
	}

	@Override
	public SuccMutationMode getSuccMutationMode() {
		double r = Solver.rand.nextDouble();

		// For example, r = 0.05 with all five slots used blocks ADD, then gives REMOVE because r <
		// 0.30 and arityUsed > 2; r = 0.5 gives REPLACE.
		if (r < probAddMode && arityUsed < maxSuccessors)
			return SuccMutationMode.ADD;
		if (r < (probAddMode + probRemoveMode) && arityUsed > minSuccRequired)
			return SuccMutationMode.REMOVE;

		return SuccMutationMode.REPLACE;
	}

}
