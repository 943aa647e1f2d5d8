/*
 * Defines the abstract node of a graph-shaped symbolic-regression expression. Each node links to
 * its successors (operands) and predecessors (users), caches its outputs on data held in static
 * fields of SymbolicRegressionInstance, and scores those outputs with one of many fitness
 * measures. The constructor and executeNode choose array shapes and evaluation paths from
 * SymbolicRegressionInstance.dt: one value per sample, a sample-by-action matrix, or both.
 * Subclasses supply the real evaluation and the printed notations, and this class turns the cached
 * outputs into fitness, hits, optimal, correlCoeff and constant flags. The expected order is
 * setArity, initializeSuccTypes, fill successors, executeNode, then a calculate method on the
 * fresh outputs.
 */
package lanroVan.nodes;

import static java.lang.Math.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.SymbolicRegressionInstance.DataType;
import lanroVan.populations.PartitionedPopulation;
import lanroVan.populations.Population;
import lanroVan.searchAlgorithms.Solver;

/**
 * Natural ordering is by correlCoeff alone, so sorting a collection of nodes puts the
 * best-correlated node last; depth, levelsToRoot and reevaluate are kept current by walking
 * successor and predecessor links.
 */
public abstract class SNGPNode implements Comparable<SNGPNode> {
    /**
     * Copied by copyValues and printed by toString; it plays no part in evaluation.
     */
    String name;
    /**
     * Index of the node; containsLeaf matches a leaf against a sought index through this field,
     * and toString prints it for each neighbour.
     */
    public int idx;
    public int fcId;
    public NodeType nodeType;
    /**
     * Overwritten by whichever calculate...Fitness method ran last, so its scale depends on that
     * method: a sum, a mean, a count-plus-error mix or a weighted penalty.
     */
    public double fitness;
    /**
     * Absolute Pearson coefficient from one of the calculateCorrelCoeff methods; 0 marks
     * degenerate output, and compareTo orders nodes by it.
     */
    public double correlCoeff = 0.0;
    /**
     * Number of samples whose error stays within hitThreshold, or of correctly ordered samples in
     * calculateOrderingFitness.
     */
    public int hits;
    public double importance;
    /**
     * Stays true only when no sample exceeded the hit rule during the last fitness calculation.
     */
    public boolean optimal;
    /**
     * Holds exactly arity slots after initializeSuccTypes; a slot may be null until filled, and
     * several slots may hold the same node.
     */
    public ArrayList<SNGPNode> successors;
    public NodeType[] successorType;
    /**
     * Every node that lists this one as a successor; setReevaluate and updateTreeDepth walk upward
     * through it, updateLevelsToRoot reads it.
     */
    public HashSet<SNGPNode> predecessors;
    /**
     * One output per sample; left null when dt is NEXT_STATES.
     */
    public double[] outputOnCurrentStates;
    /**
     * Indexed [sample][action], holding the output on the state reached by that action; null for
     * the per-sample data types.
     */
    public double[][] outputOnNextStates;
    public SNGPNode bestPredecessor;
    /**
     * Set by the constructor and setReevaluate, cleared at the end of executeNode.
     */
    boolean reevaluate;
    int arity;
    int arityUsed;
    int depth;
    /**
     * -1 until updateLevelsToRoot runs; root nodes then get 0.
     */
    int levelsToRoot;
    /**
     * Read once per node by the constructor into maxDepth, so it must be set before nodes are
     * created.
     */
    public static int DEPTHLIMIT;
    public int maxDepth;
    /**
     * When false, depth calculation treats the node as depth 0 without descending, and
     * updateLevelsToRoot pins levelsToRoot to 0.
     */
    public boolean updateDepth;
    String prefix;
    String prefixPython;
    String infix;
    /**
     *  hit level for hits based fitnesses
     */
    public static double hitThreshold = 0.01;
    /**
     * Set by calculateHasConstantValue; when true, constantValue holds the rounded shared value
     * unless the node was marked because its value was incorrect.
     */
    public boolean hasConstantValue = false;
    public double constantValue;
    /**
     * Uniform random value in [-10, 10) written over the outputs when evaluation fails but
     * correctAnyway is set.
     */
    public double proxyConstValue;
    /**
     * executeNode sets it true before the executeNodeOn... call and checks it afterwards to decide
     * whether to substitute proxyConstValue.
     */
    public boolean correctValue = true;
    public boolean correctAnyway;
    /**
     * After calculateOrderingFitness, entry i is 1 when sample i was ordered correctly and 0
     * otherwise; checkNeighbors reads it.
     */
    public int[] hitsIndexes;
    /**
     * Entry v tells whether the leaf with index constantNum + headFunctionNum + v occurs below
     * this node, as filled by determineUsedRotatedVars.
     */
    public boolean[] usedVariables;
    public boolean checkingVariables = false;
    public double[] outputOnDataCheckingVariables;


    /**
     * Allocates output buffers shaped for the current SymbolicRegressionInstance.dt, so the static
     * data must be loaded before any node is built; a dt outside the three handled groups leaves
     * both buffers null.
     */
    public SNGPNode() {
        successors = new ArrayList<>();
        predecessors = new HashSet<>();
        // Per-sample types need only one output per target value.
        if (SymbolicRegressionInstance.dt == DataType.LeadersNeighbors || SymbolicRegressionInstance.dt == DataType.VSAMPLES_ALL || SymbolicRegressionInstance.dt == DataType.VSAMPLES_SEPARATED) {
            outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataY.length];
            outputOnNextStates = null;
        } else if (SymbolicRegressionInstance.dt == DataType.NEXT_STATES) {
            // One row per entry of currentActionsOrder, each with numOfActions columns.
            outputOnNextStates = new double[SymbolicRegressionInstance.currentActionsOrder.length][];
            for (int i = 0; i < SymbolicRegressionInstance.currentActionsOrder.length; i++) {
                outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
            }
            outputOnCurrentStates = null;
        } else if (SymbolicRegressionInstance.dt  == DataType.IMPLICIT || SymbolicRegressionInstance.dt == DataType.COMBO) {
            // currentDataX is indexed [variable][sample], so its row length is the number of
            // samples; COMBO and IMPLICIT also need the full next-state matrix.
            outputOnCurrentStates = new double[SymbolicRegressionInstance.currentDataX[0].length];
            outputOnNextStates = new double[SymbolicRegressionInstance.currentNextStates.length][SymbolicRegressionInstance.numOfActions];
        }
        // The checking buffers exist only while variable checking is on, which later gates
        // checkRotatedVars and the copy in copyOutputArrays.
        if (SymbolicRegressionInstance.isCheckingVariables()){
           initCheckingRotatedVars();
        }

        reevaluate = true;
        correctValue = true;
        correctAnyway = false;
        // The replacement value for failed evaluations is fixed per node at creation and carried
        // over by copyValues.
        proxyConstValue = -10 + 20 * Solver.rand.nextDouble();
        levelsToRoot = -1;
        // setMaxDepth is final, so this constructor call cannot reach a subclass override.
        setMaxDepth(DEPTHLIMIT);
        updateDepth = true;
    }

    /**
     * Call once, after setArity and before setSuccessor or copyValues: it pads successors with
     * arity null slots so that List.set works, and a second call would append another arity slots.
     * successorType entries start as null.
     */
    public void initializeSuccTypes() {
        successorType = new NodeType[arity];
        for (int i = 0; i < arity; i++) {
            successors.add(null);
        }
    }

    /**
     * The flag tells the subclass whether the copy should also take over the branches (successor
     * links).
     */
    abstract public SNGPNode copyConstructor(boolean copyBranches);

    /**
     * comparison using the correlCoeff
     */
    @Override
    public int compareTo(SNGPNode o) {
        // Ascending by correlCoeff; Double.compare keeps NaN consistent by treating it as larger
        // than any number.
        return Double.compare(correlCoeff, o.correlCoeff);
    }

    abstract public void executeNodeOnCurrentStates();

    abstract public void executeNodeOnNextStates();

    abstract public void executeNodeOnNextStateByPolicy();

    abstract public void executeNodeOnDataCheckingVariables();

    /**
     * Evaluates the node on the data of the current data type.
     * If byPolicy is true, the next states are evaluated only for the policy actions.
     */
    public void executeNode(boolean byPolicy) {
        correctValue = true;
        if (SymbolicRegressionInstance.dt == DataType.LeadersNeighbors || SymbolicRegressionInstance.dt == DataType.VSAMPLES_ALL || SymbolicRegressionInstance.dt == DataType.VSAMPLES_SEPARATED) {
            executeNodeOnCurrentStates();
            // Without correctAnyway a failed evaluation keeps correctValue false, which
            // calculateHasConstantValue later treats as a constant node.
            if (!correctValue && correctAnyway) {
                setCurrentStatesToProxyConstValue();
                correctValue = true;
            }
        } else if (SymbolicRegressionInstance.dt == DataType.NEXT_STATES) {
            executeNodeOnNextStates();
            if (!correctValue && correctAnyway) {
                setNextStatesToProxyConstValue();
                correctValue = true;
            }
        } else if (SymbolicRegressionInstance.dt  == DataType.IMPLICIT || SymbolicRegressionInstance.dt == DataType.COMBO) {
            executeNodeOnCurrentStates();
            // The by-policy variant evaluates only the action chosen by the policy, which is all
            // calculateImplicitFitness and the implicit correlation read.
            if (byPolicy) executeNodeOnNextStateByPolicy();
            else executeNodeOnNextStates();
            if (!correctValue && correctAnyway) {
                setCurrentStatesToProxyConstValue();
                setNextStatesToProxyConstValue();
                correctValue = true;
            }
        }
        if (SymbolicRegressionInstance.isCheckingVariables()) {
            checkRotatedVars();
        }
        // Clearing the flag last lets callers skip this node until setReevaluate marks it again.
        resetReevaluate();
    }
    public void checkRotatedVars() {
        // Refreshes usedVariables by searching the subtree for each transformed-variable leaf.
        determineUsedRotatedVars();
    }
     /**
     * We put proxyConstValue to all values in the data array
     */
    public void setCurrentStatesToProxyConstValue() {
        // Fills the first currentDataX[0].length entries, the sample count taken from the input
        // matrix.
        for (int i = 0; i < SymbolicRegressionInstance.currentDataX[0].length; i++) {
            outputOnCurrentStates[i] = proxyConstValue;
        }
    }

   /**
     * We put proxyConstValue to all values in the data array
     */
    public void setNextStatesToProxyConstValue() {
        // Overwrites every action of every next state, matching the full-matrix evaluation.
        for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
            for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {
            outputOnNextStates[i][j] = proxyConstValue;
            }
        }
    }

    /**
     * Overwrites only the policy action of each state, leaving the other columns as they were.
     */
    public void setNextStateByPolicyToProxyConstValue() {
        for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
            outputOnNextStates[i][SymbolicRegressionInstance.policy[i]] = proxyConstValue;
        }
    }

    /**
     * Copies values of the parameter node to this node
     */
    public void copyValues(SNGPNode node) {
        name = node.name;
        idx = node.idx;
        arity = node.arity;
        arityUsed = node.arityUsed;
        for (int i = 0; i < arity; i++) {
            successorType[i] = node.successorType[i];
        }
        updateDepth = node.updateDepth;
        fcId = node.fcId;
        nodeType = node.nodeType;
        fitness = node.fitness;
        hasConstantValue = node.hasConstantValue;
        proxyConstValue = node.proxyConstValue;
        correctValue = node.correctValue;
        correctAnyway = node.correctAnyway;
        constantValue = node.constantValue;
        correlCoeff = node.correlCoeff;
        hits = node.hits;
        importance = node.importance;
        depth = node.depth;
        maxDepth = node.maxDepth;
        levelsToRoot = node.levelsToRoot;

        optimal = node.optimal;
        reevaluate = node.reevaluate;
        prefix = node.prefix;
        infix = node.infix;
        checkingVariables = node.checkingVariables;
    }

    /**
     * Always allocates fresh arrays sized like the source node's, so the two nodes never share
     * buffers; with fullValuesCopy false the new arrays stay zero-filled, ready for reevaluation.
     */
    public void copyOutputArrays(SNGPNode node, boolean fullValuesCopy) {
        if (SymbolicRegressionInstance.dt == DataType.LeadersNeighbors || SymbolicRegressionInstance.dt == DataType.VSAMPLES_ALL || SymbolicRegressionInstance.dt == DataType.VSAMPLES_SEPARATED) {
            outputOnCurrentStates = new double[node.outputOnCurrentStates.length];
            if (fullValuesCopy) {
                // Copies currentDataY.length entries, which matches the constructor's sizing for
                // these data types.
                for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
                    outputOnCurrentStates[i] = node.outputOnCurrentStates[i];
                }
            }
        } else if (SymbolicRegressionInstance.dt == DataType.NEXT_STATES) {
            outputOnNextStates = new double[node.outputOnNextStates.length][];
            for (int i = 0; i < node.outputOnNextStates.length; i++) {
                outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
                if (fullValuesCopy) {
                    for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {
                        outputOnNextStates[i][j] = node.outputOnNextStates[i][j];
                    }
                }
            }
        } else if (SymbolicRegressionInstance.dt == DataType.IMPLICIT || SymbolicRegressionInstance.dt == DataType.COMBO) {
            outputOnCurrentStates = new double[node.outputOnCurrentStates.length];
            if (fullValuesCopy) {
                for (int i = 0; i < node.outputOnCurrentStates.length; i++) {
                    outputOnCurrentStates[i] = node.outputOnCurrentStates[i];

                }
            }
            outputOnNextStates = new double[node.outputOnNextStates.length][];

            for (int i = 0; i < node.outputOnNextStates.length; i++) {
                outputOnNextStates[i] = new double[SymbolicRegressionInstance.numOfActions];
                if (fullValuesCopy) {
                    for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {
                        outputOnNextStates[i][j] = node.outputOnNextStates[i][j];
                    }
                }
            }
        }
        // Gated by this node's own checkingVariables, so copyValues or the constructor must have
        // set it, and usedVariables here must be at least as long as the source's.
        if (checkingVariables) {
            System.arraycopy(node.usedVariables, 0, usedVariables, 0, node.usedVariables.length);
            if (outputOnDataCheckingVariables!=null)
               System.arraycopy(node.outputOnDataCheckingVariables, 0, outputOnDataCheckingVariables, 0, node.outputOnDataCheckingVariables.length);
        }
    }

    /**
     * Shares the source's successor objects rather than copying them, and does not add this node
     * to their predecessor sets; this node must already have as many slots as the source has
     * successors.
     */
    public void copySuccessors(SNGPNode node) {
        for (int i = 0; i < node.successors.size(); i++) {
            this.setSuccessor(i, node.successors.get(i));
        }
    }

    /**
     * Predecessors form a set, so a node already present is not added twice.
     */
    public void copyPredecessors(SNGPNode node) {
        for (SNGPNode pred : node.predecessors) {
            this.addPredecessor(pred);
        }
    }

    public void copySuccessorsAndPredecessors(SNGPNode node) {
        copySuccessors(node);
        copyPredecessors(node);
    }

    /**
     * Identity mapping of successor positions, e.g. arity 3 gives {0, 1, 2}.
     */
    public int[] getInitialSuccIndexes() {
        int[] indexes;
        indexes = new int[this.getArity()];
        for (int i = 0; i < this.getArity(); i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    /**
     * Empty default; subclasses holding a constant override it.
     */
    public void mutateConstant() {
    }

    public int getMinimalNumberOfSuccessors() {
        return this.getArity();
    }

    /**
     * Compares consecutive samples after round, so values equal to the configured decimal places
     * count as equal. With two decimals, 1.004 and 1.0049 both round to 1.0. For NEXT_STATES each
     * action column is compared row against row. Zero or one sample leaves the loops idle and
     * returns true.
     */
    public boolean checkWhetherIsConstant() {
        if (SymbolicRegressionInstance.dt != DataType.LeadersNeighbors && SymbolicRegressionInstance.dt != DataType.VSAMPLES_ALL && SymbolicRegressionInstance.dt != DataType.VSAMPLES_SEPARATED && SymbolicRegressionInstance.dt != DataType.IMPLICIT && SymbolicRegressionInstance.dt != DataType.COMBO) {
            for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length - 1; i++) {
                // currentNextStates is indexed [state][action][variable], so its row length is the
                // number of actions.
                for (int j = 0; j < SymbolicRegressionInstance.currentNextStates[0].length; j++) {
                    if (round(outputOnNextStates[i][j]) != round(outputOnNextStates[i + 1][j])) {
                        return false;
                    }
                }
            }
        } else {
            for (int i = 0; i < outputOnCurrentStates.length - 1; i++) {
                if (round(outputOnCurrentStates[i]) != round(outputOnCurrentStates[i + 1])) {
                    return false;
                }
            }
        }
        return true;
    }
    public void determineUsedRotatedVars() {
        // Leaf indexes of the transformed variables start right after this offset, so variable v
        // is the leaf with index idxV + v.
        int idxV = Population.constantNum + PartitionedPopulation.headFunctionNum;
        for (int v = 0; v < usedVariables.length; v++) {
            usedVariables[v] = containsLeaf(idxV + v);
        }
    }


    /**
     * Counts the true entries, e.g. {true, false, true} gives 2.
     */
    public int getNumUsedVariables() {
        int numDV = 0;
        for (int i = 0; i < usedVariables.length; i++) {
            if (usedVariables[i]) numDV++;
        }
        return numDV;
    }

   /**
     * First we try to round the value using BigDecimal
     * -if there is something bad about the value, we return 0.0 as a result;
     */
    public static double round(double value) {
        if (!Double.isFinite(value)) {
            return 0.;
        }
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(Main.parameters.getDecimalPlaces(), RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
    /**
     * Mean absolute error over currentDataY that leaves fitness, hits and optimal untouched; with
     * no samples the 0/0 division yields NaN.
     */
    public double calculateMAE() {
        double mae = 0.0;
        double diff;

        for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
            diff = outputOnCurrentStates[i] - SymbolicRegressionInstance.currentDataY[i];
            mae += abs(diff);
        }
        mae /= (SymbolicRegressionInstance.currentDataY.length);
        return mae;
    }
    /**
     * Sum, not mean, of absolute errors; a sample is a hit when its error is at most hitThreshold.
     * For errors 0.005 and 0.2 it gives fitness 0.205, hits 1, optimal false.
     */
    public void calculateSAEFitness() {
        this.fitness = 0;

        this.hits = 0;
        this.optimal = true;
        double diff;
        for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
            diff = outputOnCurrentStates[i] - SymbolicRegressionInstance.currentDataY[i];
            fitness += Math.abs(diff);
            if (Math.abs(diff) > hitThreshold) {
                optimal = false;
            } else {
                this.hits++;
            }
        }
    }

    /**
     * Same as calculateSAEFitness but divided by the sample count, so errors 0.005 and 0.2 give
     * 0.1025.
     */
    public void calculateMAEFitness() {
        this.fitness = 0;

        this.hits = 0;
        this.optimal = true;
        double diff, absdiff;

        for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
            diff = outputOnCurrentStates[i] - SymbolicRegressionInstance.currentDataY[i];

            absdiff = Math.abs(diff);
            fitness += absdiff;
            if (absdiff > hitThreshold) {
                optimal = false;
            } else {
                this.hits++;
            }
        }
        fitness /= SymbolicRegressionInstance.currentDataY.length;
    }

    /**
     * Mean squared error, while hits still test the unsquared error against hitThreshold. Errors
     * 0.005 and 0.2 give (0.000025 + 0.04) / 2 = 0.0200125 and one hit.
     */
    public void calculateMSEFitness() {
        this.fitness = 0;

        this.hits = 0;
        this.optimal = true;
        double diff;
        for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
            diff = outputOnCurrentStates[i] - SymbolicRegressionInstance.currentDataY[i];
            fitness += diff * diff;
            if (abs(diff) > hitThreshold) {
                optimal = false;
            } else {
                this.hits++;
            }
        }
        fitness /= SymbolicRegressionInstance.currentDataY.length;
    }

    /**
     * Mean squared error like calculateMSEFitness but without touching fitness, hits or optimal.
     */
    public double calculateMSE() {
        double mse = 0.0;
        double diff;

        for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
            diff = outputOnCurrentStates[i] - SymbolicRegressionInstance.currentDataY[i];
            mse += diff * diff;
        }
        mse /= (SymbolicRegressionInstance.currentDataY.length);
        return mse;
    }

    /**
     * Mean squared Bellman residual: each state value is compared with the best over actions of
     * reward plus gamma times the value of the next state. A next state outside xBounds uses the
     * current state's own value instead, as if the agent stayed put. Optionally the result is
     * scaled by how far the highest-valued state lies from the desired optimum.
     */
    public void calculateBellEqDiffFitness() {
        double rhs, maxRHS, diff;
        double optStateValue = Double.NEGATIVE_INFINITY;
        int optStateId = -1;
        this.fitness = 0;

        this.hits = 0;
        this.optimal = true;

        for (int i = 0; i < outputOnCurrentStates.length; i++) {
            //select max
            maxRHS = Double.NEGATIVE_INFINITY;
            for (int a = 0; a < SymbolicRegressionInstance.numOfActions; a++) {
                rhs = SymbolicRegressionInstance.currentRewards[i][a];
                if (nextStateIsInsideBoundaries(i, a)) {
                    rhs += SymbolicRegressionInstance.gamma * outputOnNextStates[i][a];
                } else {
                    rhs += SymbolicRegressionInstance.gamma * outputOnCurrentStates[i];
                }
                if (maxRHS < rhs) {
                    maxRHS = rhs;
                }
            }
            diff = outputOnCurrentStates[i] - maxRHS;

            fitness += diff * diff;

            // Tracks the sample with the largest predicted value, the location the misplacement
            // penalty measures.
            if (optStateValue < outputOnCurrentStates[i]) {
                optStateValue = outputOnCurrentStates[i];
                optStateId = i;
            }
            if (Math.abs(diff) > hitThreshold) {
                optimal = false;
            } else {
                this.hits++;
            }
        }
        fitness /= outputOnCurrentStates.length;
        // Distance is Euclidean over variables, each divided by its xRanges entry, then divided by
        // maxNormalizedDistance. With penalty 1 and a state halfway to that maximum, fitness is
        // multiplied by 1.5.
        if (Main.parameters.getOptMisplacementPenalty() > 0.) {
            // normalized distance of the best state from the desired optimum
            double distance = 0;
            for (int i = 0; i < SymbolicRegressionInstance.numOfVars; i++) {
                distance += Math.pow((SymbolicRegressionInstance.currentDataX[i][optStateId] - Main.parameters.getDesiredOptimum(i)) / SymbolicRegressionInstance.xRanges[i], 2);
            }
            distance = Math.sqrt(distance);
            fitness *= 1 + Main.parameters.getOptMisplacementPenalty() * distance / SymbolicRegressionInstance.maxNormalizedDistance;
        }
    }

    /**
     * Inclusive test on every variable: a component equal to its lower or upper bound still counts
     * as inside.
     */
    boolean nextStateIsInsideBoundaries(int stateId, int action) {
        for (int i = 0; i < SymbolicRegressionInstance.numOfVars; i++) {
            if (SymbolicRegressionInstance.currentNextStates[stateId][action][i] < SymbolicRegressionInstance.xBounds[i][0] ||
                    SymbolicRegressionInstance.currentNextStates[stateId][action][i] > SymbolicRegressionInstance.xBounds[i][1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mean squared residual of V(s) against reward plus gamma times V(s') for the policy action
     * only, so the other action columns of outputOnNextStates need not be current.
     */
    public void calculateImplicitFitness() {
        double penalty = 3;
        this.fitness = 0;
        this.hits = 0;
        this.optimal = true;
        double r, rhs, diffLhsRhs;
        for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
            int p = SymbolicRegressionInstance.policy[i];
            r = SymbolicRegressionInstance.currentRewards[i][p];
            rhs = r + SymbolicRegressionInstance.gamma * outputOnNextStates[i][p];
            diffLhsRhs = outputOnCurrentStates[i] - rhs;
            fitness += diffLhsRhs * diffLhsRhs;
            if (abs(diffLhsRhs) > hitThreshold) {
                optimal = false;

            } else {
                this.hits++;

            }
        }
        this.fitness /= SymbolicRegressionInstance.currentNextStates.length;
    }


    /**
     * Residual of V(s) - V(s') against the reward for the policy action, with no gamma discount on
     * the next state.
     */
    public void calculateImplicitFitnessOrdinal() {
        double r, lhs, diffLhsR;
        this.fitness = 0;
        this.hits = 0;
        this.optimal = true;
        for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
            int p = SymbolicRegressionInstance.policy[i];
            r = SymbolicRegressionInstance.currentRewards[i][p];
            lhs = outputOnCurrentStates[i] - outputOnNextStates[i][p];
            diffLhsR = lhs - r;
            fitness += diffLhsR * diffLhsR;
            if (abs(diffLhsR) > hitThreshold) {
                optimal = false;
            } else {
                this.hits++;
            }
        }
        this.fitness /= SymbolicRegressionInstance.currentNextStates.length;
    }

    /**
     * Calculates the pearson correlation coeficient
     */
    public void calculateCorrelCoeffImplicit() {
        double ExpX = 0.0; //expectation of x
        double ExpX2 = 0.0; //expectation of x^2
        Double rDenomX = 0.0; //standard deviation of x
        double expXiYi = 0.0;
        for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
            int p = SymbolicRegressionInstance.policy[i];

            double x = outputOnCurrentStates[i] - SymbolicRegressionInstance.gamma * outputOnNextStates[i][p];
            ExpX += x;
            ExpX2 += x * x;
            expXiYi += x * SymbolicRegressionInstance.currentRewards[i][p];
        }

        ExpX /= SymbolicRegressionInstance.currentNextStates.length;
        ExpX2 /= SymbolicRegressionInstance.currentNextStates.length;
        expXiYi /=SymbolicRegressionInstance.currentNextStates.length;

        rDenomX = sqrt(ExpX2 - ExpX * ExpX);
        if (rDenomX.isNaN() || rDenomX == 0 || ExpX >= Float.MAX_VALUE || ExpX2 >= Float.MAX_VALUE || rDenomX >= Float.MAX_VALUE || expXiYi >= Float.MAX_VALUE) {
            correlCoeff = 0;
        } else {
            correlCoeff = abs((expXiYi - ExpX * SymbolicRegressionInstance.expYImplicit) / (rDenomX * SymbolicRegressionInstance.rDenomYImplicit));
        }
    }

    /**
     * Calculates the pearson correlation coeficient
     */
    public void calculateCorrelCoeffFrozenRHS() {
        double ExpX = 0.0; //expectation of x
        double ExpX2 = 0.0; //expectation of x^2
        Double rDenomX = 0.0; //standard deviation of x
        double expXiYi = 0.0;

        for (int i = 0; i < SymbolicRegressionInstance.frozenRHS.length; i++) {
            double x = outputOnCurrentStates[i];
            ExpX += x;
            ExpX2 += x * x;
            expXiYi += x * SymbolicRegressionInstance.frozenRHS[i];
        }

        ExpX /= SymbolicRegressionInstance.frozenRHS.length;
        ExpX2 /= SymbolicRegressionInstance.frozenRHS.length;
        expXiYi /= SymbolicRegressionInstance.frozenRHS.length;

        rDenomX = sqrt(ExpX2 - ExpX * ExpX);
        if (rDenomX.isNaN() || rDenomX == 0 || ExpX >= Float.MAX_VALUE || ExpX2 >= Float.MAX_VALUE || rDenomX >= Float.MAX_VALUE || expXiYi >= Float.MAX_VALUE) {
            correlCoeff = 0;
        } else {
            correlCoeff = abs((expXiYi - ExpX * SymbolicRegressionInstance.expYFrozenRHS) / (rDenomX * SymbolicRegressionInstance.rDenomYFrozenRHS));
        }
    }

    /**
     * Compares slopes between consecutive samples of the single variable currentDataX[0], each
     * mapped by atan(slope)/PI into (-0.5, 0.5). For a target slope 1 and model slope 0 the
     * contribution is 0.25. Only an exactly equal angle counts as a hit. With no samples it
     * returns early and leaves the previous fitness in place.
     */
    public void calculateIrregularGradientFitness1Dim() {
        double tg_sr, tg_orig, diff;
        double avgAbsValue = 0.;
        double penalty = 10.;
        double lb = 0.0;
        double ub =1.0;
        double max =1.0;
        double range= ub - lb;

        if (SymbolicRegressionInstance.currentDataY.length == 0) {
            return;
        }
        this.fitness = 0;
        this.hits = 0;
        this.optimal = true;
        for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length - 1; i++) {
            avgAbsValue += outputOnCurrentStates[i];
            tg_sr = atan((outputOnCurrentStates[i + 1] - outputOnCurrentStates[i]) / (SymbolicRegressionInstance.currentDataX[0][i + 1] - SymbolicRegressionInstance.currentDataX[0][i])) / PI;
            tg_orig = atan((SymbolicRegressionInstance.currentDataY[i + 1] - SymbolicRegressionInstance.currentDataY[i]) / (SymbolicRegressionInstance.currentDataX[0][i + 1] - SymbolicRegressionInstance.currentDataX[0][i])) / PI;
            diff = abs(tg_orig - tg_sr);
            this.fitness += diff;
            if (diff != 0){
                this.optimal = false;

            } else {
                this.hits++;
            }
        }
    }

    /**
     * For each sample and dimension, compares the angle to the neighbour stored at
     * tableOfNeighborsPerDim[i][dim][1], where -1 means none. Opposite or mismatched-zero signs
     * cost penalty plus |tgSR|, e.g. desired 0.25 against model -0.1 gives 3.1; matching signs
     * cost the angle difference.
     */
    public void calculateRegularGradientFitnessNDim() {
        double diff;
        double penalty = 3.;
        double tgSR,tgDesired,temp;
        int numOfDiscer= 1;
        if (SymbolicRegressionInstance.currentDataY.length == 0) {
            return;
        }
        this.fitness = 0;
        this.hits = 0;
        this.optimal = true;
        for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
            diff =0;
            for (int dim = 0; dim < SymbolicRegressionInstance.numOfVars; dim++) {
                // only the neighbour at index 1 in each dimension is compared
                for (int j = 1; j < 1+numOfDiscer; j++) {

                    if (SymbolicRegressionInstance.tableOfNeighborsPerDim[i][dim][j] != -1) {
                        tgSR = atan((outputOnCurrentStates[SymbolicRegressionInstance.tableOfNeighborsPerDim[i][dim][j]] - outputOnCurrentStates[i])/(SymbolicRegressionInstance.currentDataX[dim][SymbolicRegressionInstance.tableOfNeighborsPerDim[i][dim][j]] - SymbolicRegressionInstance.currentDataX[dim][i])) / PI;
                        tgDesired = atan((SymbolicRegressionInstance.currentDataY[SymbolicRegressionInstance.tableOfNeighborsPerDim[i][dim][j]] - SymbolicRegressionInstance.currentDataY[i])/(SymbolicRegressionInstance.currentDataX[dim][SymbolicRegressionInstance.tableOfNeighborsPerDim[i][dim][j]] - SymbolicRegressionInstance.currentDataX[dim][i])) / PI;
                        if (tgDesired>0 && tgSR<=0 || tgDesired<0 && tgSR>=0||tgDesired ==0 && tgSR !=0   ) {
                            diff += penalty;
                            temp=abs(tgSR);
                            diff+=temp;
                        } else {
                            diff += abs(tgDesired - tgSR);
                        }
                    }
                }
            }
            this.fitness += diff;
            // Any sign mismatch pushes diff to at least penalty, so such a sample is never a hit.
            if (diff >= penalty) {
                this.optimal = false;

            } else {
                this.hits++;
            }
        }
    }

    /**
     * Data comes in blocks of currentNeighborhood + 1 samples, and only the first and last of each
     * block are compared; with nb = 2 the pairs are (0, 2) and (3, 5). The angle uses the
     * Euclidean distance between the two points, and each block start needs nb more samples after
     * it.
     */
    public void calculateIrregularGradientFitnessNDim() {
        double tg_sr, tg_orig, diff, deltaX;
        double samplingProb = 1.0;
        double penalty = 3;
        if (SymbolicRegressionInstance.currentDataY.length == 0) {
            return;
        }
        this.fitness = 0;
        this.hits = 0;
        this.optimal = true;
        int nb = SymbolicRegressionInstance.currentNeighborhood;
        for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i = i + SymbolicRegressionInstance.currentNeighborhood + 1) {
            // With samplingProb 1.0 no block is skipped, yet each block still draws one random
            // number.
            if (Solver.rand.nextDouble() > samplingProb) continue;
            diff = 0;
            deltaX = 0;
            for (int dim = 0; dim < SymbolicRegressionInstance.numOfVars; dim++) {
                deltaX += pow(SymbolicRegressionInstance.currentDataX[dim][i + nb] - SymbolicRegressionInstance.currentDataX[dim][i], 2);
            }
            deltaX = sqrt(deltaX);
            if (deltaX > 0) {
                tg_sr = atan((outputOnCurrentStates[i + nb] - outputOnCurrentStates[i]) / deltaX) / PI;
                tg_orig = atan((SymbolicRegressionInstance.currentDataY[i + nb] - SymbolicRegressionInstance.currentDataY[i]) / deltaX) / PI;

                if (tg_orig > 0. && tg_sr <= 0. || tg_orig < 0. && tg_sr >= 0. || tg_orig == 0. && tg_sr != 0.) {
                    diff += penalty;
                } else {
                    // log10(10 + d) is at least 1, so any pair with a nonzero distance makes diff
                    // nonzero; only pairs at zero distance count as hits.
                    diff += log10(10 + abs(tg_orig - tg_sr));
                }
            }
            this.fitness += diff;
            if (diff != 0) {
                this.optimal = false;

            } else {
                this.hits++;
            }
        }
    }

    /**
     * Misses dominate and the error total only breaks ties: 10 samples, 7 hits, absolute error sum
     * 2.0 and optFactor 100 give 3 + 0.02 = 3.02.
     */
    public void calculateHitsSAEFitness (double optFactor){
        this.fitness = 0;
        this.hits = 0;
        this.optimal = true;
        double diff;
        for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
            diff = outputOnCurrentStates[i] - SymbolicRegressionInstance.currentDataY[i];
            fitness += abs(diff);
            if (abs(diff) > hitThreshold) {
                optimal = false;
            } else {
                this.hits++;
            }
        }
        fitness = SymbolicRegressionInstance.currentDataY.length - hits + fitness / optFactor;
    }

    /**
     * Treats the samples as a grid whose rows hold samplesPerDim[0] entries. Each hit's up, down,
     * left and right neighbours are checked: neighbours that are also hits earn a bonus of 2, and
     * missing ones add their error to a mean. Fitness is then misses minus bonus plus that mean
     * over optFactor. With no hits at all, the smallest-error sample seeds the search and its
     * error enters the mean.
     */
    public void calculateHitsNeighborsSAEFitness (double optFactor){
        ArrayList<Integer> hitIndexes = new ArrayList<>();

        this.hits = 0;
        this.optimal = true;
        double diff, minAE = Double.POSITIVE_INFINITY, maeNeighbors;
        int minAEInd = -1;

        for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
            diff = abs(outputOnCurrentStates[i] - SymbolicRegressionInstance.currentDataY[i]);

            if (diff > hitThreshold) {
                this.optimal = false;
                if (minAE > diff) {
                    minAE = diff;
                    minAEInd = i;
                }
            } else {
                this.hits++;
                hitIndexes.add(i);
            }
        }
        int currHit = -1;
        maeNeighbors = 0.0;
        int nbNeighbors = 0;
        int[] neighbors = new int[4];

        if (hitIndexes.isEmpty()) {
            hitIndexes.add(minAEInd);
            maeNeighbors = minAE;
            nbNeighbors++;
        }

        double neighborhoodBonus = 0;

        while (!hitIndexes.isEmpty()) {

            currHit = hitIndexes.remove(0);
            // Row width 3: index 4 gets neighbours 1, 7, 3 and 5, while index 3 has no left
            // neighbour because 3 % 3 == 0.
            if (currHit >= SymbolicRegressionInstance.samplesPerDim[0]) {
                neighbors[0] = currHit - SymbolicRegressionInstance.samplesPerDim[0];
            } else {
                neighbors[0] = -1;
            }
            if (currHit + SymbolicRegressionInstance.samplesPerDim[0] < SymbolicRegressionInstance.currentDataY.length) {
                neighbors[1] = currHit + SymbolicRegressionInstance.samplesPerDim[0];
            } else {
                neighbors[1] = -1;
            }
            if (currHit % SymbolicRegressionInstance.samplesPerDim[0] != 0) {
                neighbors[2] = currHit - 1;
            } else {
                neighbors[2] = -1;
            }
            if ((currHit + 1) % SymbolicRegressionInstance.samplesPerDim[0] != 0) {
                neighbors[3] = currHit + 1;
            } else {
                neighbors[3] = -1;
            }

            for (int k = 0; k < 4; k++) {
                if (neighbors[k] != -1) {
                    diff = abs(outputOnCurrentStates[neighbors[k]] - SymbolicRegressionInstance.currentDataY[neighbors[k]]);
                    if (diff > hitThreshold) {
                        maeNeighbors += diff;
                        nbNeighbors++;
                    } else {
                        neighborhoodBonus += 2.0;
                    }
                }
            }
        }
        if (nbNeighbors > 0) {
            maeNeighbors /= nbNeighbors;
        }

        fitness = SymbolicRegressionInstance.currentDataY.length - hits - neighborhoodBonus + maeNeighbors / optFactor;
    }

    /**
     * Pairs an action with its value so the ordering fitness can sort actions while keeping their
     * indices.
     */
    class NextStateEntry {

        int actionIndex;
        double actionValue;

        public NextStateEntry(int i, double v) {
            actionIndex = i;
            actionValue = v;
        }
    }

    /**
     * For each sample, ranks the actions by value and compares each rank with currentActionsOrder,
     * where 0 marks the best action. A major penalty applies when the desired best action is
     * misranked, or when another action is ranked first. The sample is a hit only without a major
     * penalty. Fitness is the weighted sum of penalties plus, for misses, the gap between the best
     * value and that of the misranked desired-best action.
     */
    public void calculateOrderingFitness() {
        this.hits = 0;
        this.optimal = true;
        double majorPenalty = 1.0, minorPenalty = 0.0;
        double[] partialPenalties = new double[SymbolicRegressionInstance.currentNextStates.length];
        double[] absDiffToWin = new double[SymbolicRegressionInstance.currentNextStates.length];

        hitsIndexes = new int[SymbolicRegressionInstance.currentNextStates.length];

        for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
            ArrayList<NextStateEntry> sortedListOfNextStates = new ArrayList<>();
            double actionValue, bestValue = Double.NEGATIVE_INFINITY;

            for (int j = 0; j < SymbolicRegressionInstance.numOfActions; j++) {
                // getRightSideBE currently returns the cached output unchanged.
                actionValue = getRightSideBE(SymbolicRegressionInstance.currentNextStates[i][j], outputOnNextStates[i][j]);
                NextStateEntry nse = new NextStateEntry(j, actionValue);
                int pos;
                /**
                 * Instead of putting the actions to a sortedSet, we put them to
                 * a ArrayList manually (descending by value) using the following loop
                 */
                for (pos = 0; pos < sortedListOfNextStates.size(); pos++) {
                    if (nse.actionValue < sortedListOfNextStates.get(pos).actionValue) {
                        continue;
                    } else {
                        break;
                    }
                }
                sortedListOfNextStates.add(pos, nse);

                if (bestValue < actionValue) {
                    bestValue = actionValue;
                }
            }
            //---ActionOder appraisal
            /**
             * This is the part, where we work with "sortedListOfNextStates" we
             * will compare with the original order of the data.
             */
            int rank = -1;
            double lastValue = +Double.POSITIVE_INFINITY;

            boolean correctSample = true;
            for (int pos = 0; pos < sortedListOfNextStates.size(); pos++) {
                NextStateEntry nse = sortedListOfNextStates.get(pos);
                // Dense ranking: equal values share a rank and the next smaller value gets the
                // next rank. For values [2, 5, 5] actions 1 and 2 get rank 0 and action 0 rank 1.
                if (nse.actionValue < lastValue) {
                    //if we observe different ranks, increment the rank
                    rank++;
                    //update the rank value
                    lastValue = nse.actionValue;
                }

                if (SymbolicRegressionInstance.currentActionsOrder[i][nse.actionIndex] != rank) {
                    //max penalization for maximal action
                    if (SymbolicRegressionInstance.currentActionsOrder[i][nse.actionIndex] == 0) {
                        correctSample = false;
                        partialPenalties[i] += majorPenalty;
                        // Only the desired-best action records a gap; for a miss this is later
                        // added to the sample's penalty.
                        absDiffToWin[i] = bestValue - nse.actionValue;
                    } //if we are at maximal position but our original order for that action is != 0 (-> the action is not the best)
                    else if (rank == 0) {
                        correctSample = false;
                        partialPenalties[i] += majorPenalty;
                    }
                    //small penalization for second best action
                    if (SymbolicRegressionInstance.currentActionsOrder[i][nse.actionIndex] == 1 && rank != 0) {
                        // minorPenalty is 0, so these branches change nothing with the current
                        // settings.
                        partialPenalties[i] += minorPenalty;
                    } //small penalization for third best action
                    else if (SymbolicRegressionInstance.currentActionsOrder[i][nse.actionIndex] == 2 && rank != 0) {
                        partialPenalties[i] += minorPenalty;
                    } else if (SymbolicRegressionInstance.currentActionsOrder[i][nse.actionIndex] == 3 && rank != 0) {
                        partialPenalties[i] += minorPenalty;
                    } else if (SymbolicRegressionInstance.currentActionsOrder[i][nse.actionIndex] == 4 && rank != 0) {
                        partialPenalties[i] += minorPenalty;
                    }
                }

            }
            if (correctSample) {
                this.hits++;
                hitsIndexes[i] = 1;
            } else {
                this.optimal = false;
            }
        }
        double minValue = Double.POSITIVE_INFINITY;
        double maxValue = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
            if (absDiffToWin[i] != 0) {
                if (minValue > absDiffToWin[i]) {
                    minValue = absDiffToWin[i];
                }
                if (maxValue < absDiffToWin[i]) {
                    maxValue = absDiffToWin[i];
                }
            }
        }
        double range = maxValue - minValue;
        if (range == 0) {
            range = 1;
        }
        //final ordering fitness
        double weightFactor = 3;
        this.fitness = 0;
        double basePenalty = 0;
        for (int i = 0; i < SymbolicRegressionInstance.currentNextStates.length; i++) {
            double finalPenalty = basePenalty + partialPenalties[i];

            if (hitsIndexes[i] == 0 && absDiffToWin[i] != 0) {
                finalPenalty += absDiffToWin[i];
            }
            //weight of the sample
            finalPenalty *= SymbolicRegressionInstance.weight[i];
            this.fitness += finalPenalty;
        }
    }

    /**
     * Returns the map's entries in a TreeSet sorted by descending value. The comparator never
     * answers 0, so entries with equal values are all kept, in the order the map's entry set
     * yields them.
     */
    public <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> entriesSortedByValues(
            Map<K, V> map) {

        SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<>(
                new Comparator<Map.Entry<K, V>>() {
                    @Override
                    public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                        int res = e2.getValue().compareTo(e1.getValue());
                        return res != 0 ? res : 1; // Special fix to preserve items with equal values
                    }
                }
        );
        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }

    /**
     * Counts the existing neighbours of a state (entries not -1) that were misordered; hitsIndexes
     * must come from a preceding calculateOrderingFitness.
     */
    double checkNeighbors(int state) {
        double res = 0.0;
        for (int i = 0; i < SymbolicRegressionInstance.tableOfNeighbors[state].length; i++) {
            if (SymbolicRegressionInstance.tableOfNeighbors[state][i] != -1) {
                if (hitsIndexes[SymbolicRegressionInstance.tableOfNeighbors[state][i]] == 0) {
                    res += 1;
                }
            }
        }
        return res;
    }

    /**
     * The state vector x is not used; the value is the node's output on that state.
     */
    double getRightSideBE(double[] x, double xOutput) {

        return xOutput;
    }

    /**
     * Sum of absolute errors scaled by 1 + 0.5 min(p, 1 - p), where p is the share of misses that
     * overshoot. Four misses with one overshoot give p = 0.25 and a factor of 1.125. Evenly split
     * errors give 1.25, and one-sided errors leave the sum as is.
     */
    public void calculateCorrelatedRawFitness() {
        this.fitness = 0;

        this.hits = 0;
        this.optimal = true;
        double diff;
        int posError = 0;
        int allError = 0;
        double errorThreshold = 0.01;
        for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
            diff = outputOnCurrentStates[i] - SymbolicRegressionInstance.currentDataY[i];
            fitness += abs(diff);
            if (abs(diff) > hitThreshold) {
                optimal = false;
                if (diff > 0) {
                    posError++;
                }
                allError++;
            } else {
                this.hits++;
            }
        }
        double r = allError > 0 ? ((double) posError / allError) : 0.0;
        r = (r < 1 - r) ? r : 1 - r;
        double factor = 0.5;
        fitness *= 1 + r * factor;
    }
    /**
     * Decides whether the outputs are flat within getPrecision by comparing sample 0 with others
     * in a wrap-around sweep from a random start. IMPLICIT and COMBO always check every sample,
     * while the other types check 20000 unless full is set. NEXT_STATES looks only at action 0. A
     * node with an incorrect value is reported constant without updating constantValue.
     */
    public boolean calculateHasConstantValue(boolean full) {
        int sampleSize = 20000;
        int nodeA = 0, nodeB;
        int actionId = 0;
        if (!correctValue) {
            hasConstantValue = true;
            return hasConstantValue;
        }
        //Returns true if this node has the constant value on the checked states
        if (SymbolicRegressionInstance.dt == DataType.IMPLICIT || SymbolicRegressionInstance.dt == DataType.COMBO) {
           sampleSize = outputOnCurrentStates.length;
           nodeB = Solver.rand.nextInt(outputOnCurrentStates.length);
           for (int i = 0; i < sampleSize && i < outputOnCurrentStates.length; i++) {
                // The index advances before the comparison, so n iterations over n samples visit
                // each index exactly once.
                nodeB = (nodeB + 1) % outputOnCurrentStates.length;
               double diff = abs(outputOnCurrentStates[nodeA] - outputOnCurrentStates[nodeB]);
               if (diff > Main.parameters.getPrecision()) {
                   hasConstantValue = false;
                   return hasConstantValue;
               }
           }
            hasConstantValue = true;
            constantValue = round(outputOnCurrentStates[nodeA]);
           return hasConstantValue;
        }
        //we traverse the states to check whether the node has at least one state on which its value is different from the other ones
        else {

            if (SymbolicRegressionInstance.dt == DataType.NEXT_STATES) {
                if (full)
                    sampleSize = outputOnNextStates.length;
                nodeB = Solver.rand.nextInt(outputOnNextStates.length);
                for (int i = 0; i < sampleSize && i < outputOnNextStates.length; i++) {
                    nodeB = (nodeB + 1) % outputOnNextStates.length;
                    double diff = outputOnNextStates[nodeA][actionId] - outputOnNextStates[nodeB][actionId];
                    if (diff < -Main.parameters.getPrecision() || diff > Main.parameters.getPrecision()) {
                        hasConstantValue = false;
                        return hasConstantValue;
                    }
                }
                hasConstantValue = true;
                constantValue = round(outputOnNextStates[nodeA][actionId]);
                return hasConstantValue;
            } else {
                if (full)
                    sampleSize = outputOnCurrentStates.length;

                nodeB = Solver.rand.nextInt(outputOnCurrentStates.length);
                for (int i = 0; i < sampleSize && i < outputOnCurrentStates.length; i++) {
                    nodeB = (nodeB + 1) % outputOnCurrentStates.length;
                    double diff = abs(outputOnCurrentStates[nodeA] - outputOnCurrentStates[nodeB]);
                    if (diff > Main.parameters.getPrecision()) {
                        hasConstantValue = false;
                        return hasConstantValue;
                    }
                }
                hasConstantValue = true;
                constantValue = round(outputOnCurrentStates[nodeA]);
                return hasConstantValue;
            }
        }
    }
    /**
     * Lets callers override the result of calculateHasConstantValue, which getComplexity relies
     * on.
     */
    public void setHasConstantValue(boolean c) {
        hasConstantValue = c;
    }

    public boolean isConstantValueNode() {
        return hasConstantValue;
    }

    /**
     * Calculates the pearson correlation coeficient
     */
    public void calculateCorrelCoeff() {
        double ExpX = 0.0; //expectation of x
        double ExpX2 = 0.0; //expectation of x^2
        Double rDenomX = 0.0; //standard deviation of x
        double expXiYi = 0.0;
        for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
            ExpX += outputOnCurrentStates[i];
            ExpX2 += outputOnCurrentStates[i] * outputOnCurrentStates[i];
            expXiYi += outputOnCurrentStates[i] * SymbolicRegressionInstance.currentDataY[i];
        }
        ExpX /= SymbolicRegressionInstance.currentDataY.length;
        ExpX2 /= SymbolicRegressionInstance.currentDataY.length;
        expXiYi /= SymbolicRegressionInstance.currentDataY.length;

        rDenomX = sqrt(ExpX2 - ExpX * ExpX);
        if (rDenomX.isNaN() || rDenomX == 0) {
            correlCoeff = 0;
        } else {
            correlCoeff = abs((expXiYi - ExpX * SymbolicRegressionInstance.expY) / (rDenomX * SymbolicRegressionInstance.rDenomY));
        }
        if (correlCoeff < -1 || correlCoeff > 1) correlCoeff = 0;
    }

    /**
     * Returns the nodes that use both this node and the argument, in the iteration order of the
     * argument's predecessor set.
     */
    public ArrayList<SNGPNode> getCommonPredecessors(SNGPNode node) {
        ArrayList<SNGPNode> res = new ArrayList<>();
        for (SNGPNode n : node.predecessors) {
            if (this.predecessors.contains(n)) {
                res.add(n);
            }
        }
        return res;
    }

    /**
     * Identity test on the first two slots; a single successor counts as same, and at least one
     * slot is needed.
     */
    boolean hasTheSameSuccessors() {
        if (successors.size() == 1) {
            return true;
        } else if (successors.get(0) == successors.get(1)) {
            return true;
        }
        return false;
    }

    /**
     * Base answer is true for any candidate array.
     */
    public boolean wouldHaveUniqueSuccessors(SNGPNode[] s) {
        return true;
    }

    public void mutate() {
    }

    /**
     * A leaf counts 1; otherwise the successors' scores are summed and this node's distinct
     * subtree size is added. A node with two leaf successors scores 1 + 1 + 3 = 5. Every slot must
     * be filled, and shared subgraphs are counted once for each path reaching them.
     */
    public int getExpressionalComplexityPesimistic() {
        int res = 0;
        if (successors.isEmpty()) {
            return 1;
        }
        for (SNGPNode n : successors) {
            res += n.getExpressionalComplexityPesimistic();
        }
        res += this.getTreeSize();
        return res;
    }

    /**
     * Breadth-first walk counting distinct reachable nodes, skipping null slots; f(x, x) with one
     * shared x gives 2. The list lookup makes it quadratic in the graph size.
     */
    public int getTreeSize() {
        ArrayList<SNGPNode> treeNodes = new ArrayList<>();
        treeNodes.add(this);
        ArrayList<SNGPNode> open = new ArrayList<>();
        for (SNGPNode s : successors) {
            open.add(s);
        }

        while (!open.isEmpty()) {
            SNGPNode n = open.remove(0);
            if (n != null) {
                if (!treeNodes.contains(n)) {
                    treeNodes.add(0, n);
                    for (SNGPNode s : n.successors) {
                        open.add(s);
                    }
                }
            }
        }
        return treeNodes.size();
    }

    /**
     * Counts nodes as if shared subgraphs were copied into a plain tree, so f(x, x) gives 3. It
     * has no null check and no visited set, so every slot must be filled and the graph must be
     * acyclic.
     */
    public int getEquivalentTreeComplexity() {
        ArrayList<SNGPNode> treeNodes = new ArrayList<>();
        treeNodes.add(this);
        ArrayList<SNGPNode> open = new ArrayList<>();
        for (SNGPNode s : successors) {
            open.add(s);
        }
        while (!open.isEmpty()) {
            SNGPNode n = open.remove(0);
            treeNodes.add(0, n);
            for (SNGPNode s : n.successors) {
                open.add(s);
            }
        }
        return treeNodes.size();
    }

    /**
     * Recursively stores and returns the longest edge count down to a leaf. A node with
     * updateDepth false stops the recursion and reports 0. If every slot is null, depthBelow stays
     * -1 and depth becomes 0.
     */
    public int calculateTreeDepth() {
        int depthBelow = -1;
        depth = 0;
        if (successors.isEmpty() || !updateDepth) {
            return depth;
        }
        for (SNGPNode n : successors) {
            if (n != null) {
                int succDepth = n.calculateTreeDepth();
                depthBelow = (depthBelow < succDepth) ? succDepth : depthBelow;
            }
        }
        depth = depthBelow + 1;
        return depth;
    }

    /**
     * Incremental version: recomputes depth from the successors' cached depths and notifies
     * predecessors only when it changed, so an upward update stops at the first unchanged level.
     */
    public void updateTreeDepth() {
        int oldDepth = depth;
        if (!updateDepth) {
            return;
        }
        depth = 0;
        for (SNGPNode n : successors) {
            if (n != null && depth < n.depth + 1) {
                depth = n.depth + 1;
            }
        }
        if (oldDepth != depth) {
            for (SNGPNode n : predecessors) {
                n.updateTreeDepth();
            }
        }
    }

    /**
     * One more than the deepest predecessor, 0 for a node without predecessors; a change is pushed
     * down to the successors, which recompute in turn.
     */
    public void updateLevelsToRoot() {
        int oldValue = levelsToRoot;
        if (!updateDepth) {
            levelsToRoot = 0;
            return;
        }
        levelsToRoot = 0;
        for (SNGPNode n : predecessors) {
            if (levelsToRoot < n.levelsToRoot + 1) {
                levelsToRoot = n.levelsToRoot + 1;
            }
        }
        if (oldValue != levelsToRoot) {
            for (SNGPNode n : successors) {
                if (n != null) {
                    n.updateLevelsToRoot();
                }
            }
        }
    }

    /**
     * Needs at least one successor slot, since nextInt rejects a bound of 0.
     */
    public int chooseSuccessorIndexAtRandom() {
        return Solver.rand.nextInt(this.successors.size());
    }

    /**
     * If there are some succsessors that do not have the correct value,
     * then we consider the first of them for fixing.
     * Otherwise, we just choose a random node.
     */
    public int chooseSuccessorToBeFixed() {
        for (int i = 0; i < successors.size(); i++)
        {
            if (!successors.get(i).correctValue) {
                return i;
            }
        }

        return Solver.rand.nextInt(this.successors.size());
    }

    /**
     * Base implementation reports -1.
     */
    public int getFreeSuccessorSlot() {
        return -1;
    }

    /**
     * Base implementation reports -1.
     */
    public int chooseSuccessorToBeRemoved() {
        return -1;
    }

    /**
     * Default mode for nodes that do not override it.
     */
    public SuccMutationMode getSuccMutationMode() {
        return SuccMutationMode.REPLACE;
    }

    public int getTreeDepth() {
        return depth;
    }

    public int getLevelsToRoot() {
        return levelsToRoot;
    }

    public final void setMaxDepth(int d) {
        maxDepth = d;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public void printFitness() {
        System.out.println(idx + ":\t" + fitness);
    }

    /**
     * Prints each sample's absolute error and their total; it changes no state.
     */
    public void printResidua() {
        double diff;
        double sum = 0;
        System.out.println("\nResidua:");
        for (int i = 0; i < SymbolicRegressionInstance.currentDataY.length; i++) {
            diff = abs(outputOnCurrentStates[i] - SymbolicRegressionInstance.currentDataY[i]);
            System.out.println(i + ".\t" + diff);
            sum += diff;
        }
        System.out.println("total: " + sum);
    }

    public double[] getOutput() {
        return outputOnCurrentStates;
    }

    public void setArity(int a) {
        arity = a;
    }

    public int getArity() {
        return arity;
    }

    public void setArityUsed(int a) {
        arityUsed = a;
    }

    public void incrementArityUsed() {
    }

    public void decrementArityUsed() {
    }

    public int getArityUsed() {
        return arityUsed;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIdx(int id) {
        idx = id;
    }

    public int getIdx() {
        return idx;
    }

    public void setFcId(int id) {
        fcId = id;
    }

    public int getFcId() {
        return fcId;
    }

    /**
     * Sets "reevaluate" to true in this node and all its predecessors up to the Root
     */
    public void setReevaluate() {
        reevaluate = true;
        for (SNGPNode n : this.predecessors) {
            n.setReevaluate();
        }
    }

    public void resetReevaluate() {
        reevaluate = false;
    }

    public boolean getReevaluate() {
        return reevaluate;
    }

    /**
     * Uses List.set, so the slot must already exist; the new successor's predecessor set is not
     * updated here.
     */
    public void setSuccessor(int pos, SNGPNode s) {
        successors.set(pos, s);
    }

    public SNGPNode getSuccessor(int pos) {
        return (successors.get(pos));
    }

    /**
     * Identity comparison, so an equal but different node does not match.
     */
    public boolean containsSuccessor(SNGPNode s) {
        boolean res = false;
        for (SNGPNode n : successors) {
            if (n == s) {
                res = true;
                break;
            }
        }
        return res;
    }

    public void addPredecessor(SNGPNode p) {
        predecessors.add(p);
    }

    /**
     * Every successor slot must hold a node, since each slot's index is printed.
     */
    @Override
    public String toString() {
        String s = "\n" + this.getIdx() + ".\t" + this.getName();
        s += ("\nsucc:");
        for (int i = 0; i < successors.size(); i++) {
            s += " " + successors.get(i).getIdx();
        }
        s += ("\npred: ");
        for (SNGPNode i : predecessors) {
            s += " " + i.getIdx();
        }
        s += ("\nfitness: " + this.fitness);
        return s;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getInfix() {
        // Builds the infix string fresh from the subclass rather than returning the infix field.
        return toInfixNotation();
    }
    public String getInfixMatlab() {
        return toInfixNotationMatlab();
    }

    public abstract String toPrefixNotation();

    public abstract String toInfixNotation();

    public abstract String toInfixNotationMatlab();
    public abstract String toPrefixNotationPython();

    private void initCheckingVariables() {
        checkingVariables = true;
        usedVariables = new boolean[SymbolicRegressionInstance.numOfVars];
        outputOnDataCheckingVariables =  new double[SymbolicRegressionInstance.dataCheckingVariables[0].length];
    }

    /**
     * Only usedVariables is allocated; outputOnDataCheckingVariables stays null, which
     * copyOutputArrays tolerates.
     */
    private void initCheckingRotatedVars(){
        checkingVariables = true;
        usedVariables = new boolean[Population.transformedVarNum];
    }
    public void setUsedVariable(int varIdx, boolean isUsed) {
        usedVariables[varIdx] = isUsed;
    }

    /**
     * Counts successor positions typed FUNCTION; successorType must be fully allocated, though
     * null entries just do not count.
     */
    public int getFunctionalArity() {
        int numFunSuccessors = 0;
        for (NodeType st : successorType) {
            if (st == NodeType.FUNCTION) {
                numFunSuccessors++;
            }
        }
        return numFunSuccessors;
    }

    /**
     * A node whose calculateTreeDepth is 0 is treated as a leaf and matched by idx; any other node
     * searches its non-null successors. Because depth is recalculated at every level, this also
     * refreshes the depth fields, and a node with updateDepth false is matched by idx rather than
     * searched.
     */
    public boolean containsLeaf(int soughtLeafIdx) {
        boolean contLeaf=false;
        if (this.calculateTreeDepth()==0){
            contLeaf = (soughtLeafIdx == this.idx);
        }
        else {
            for (SNGPNode n : successors) {
                contLeaf = contLeaf || (n != null && n.containsLeaf(soughtLeafIdx));
            }
        }
        return contLeaf;
    }
    /**
     * Counts the nodes of the expression tree (traversal over nodes).
     * Identity nodes count as zero and subtrees with a constant value
     * are not expanded.
     */
    public int getComplexity() {
        int complexity;
        complexity = (this instanceof SNGPNodeIdentity) ? 0 : 1;
        // Only function nodes whose value is not constant are expanded, so a constant subtree
        // counts as a single node.
        if (!hasConstantValue && nodeType == NodeType.FUNCTION) {
            for (SNGPNode n : successors) {
                if (n != null) {
                    complexity += n.getComplexity();
                }
            }
        }
        return complexity;

    }

}
