/*
 * Builds a target count of rotated variables for every population slot, with the same layout as
 * the depth distributions. Constant and head-function slots get 0, and transformed-variable and
 * identity slots get -1. The checking slots between them get values from 1 up to
 * cvMaxRotatedVarsPerNode. generateNumberOfRotatedVarsDistribution first resolves that maximum,
 * then picks an equal, linearly decreasing or linearly increasing spread by cvDistribution. When
 * cvEnableUnrestrictedSegment is set, slots holding the maximum become -1.
 * defaultEnforceMinFunArity turns such an array into flags on the leading nodes of each run of
 * equal values.
 */
package lanroVan.utils;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.populations.PartitionedPopulation;
import lanroVan.populations.Population;

public class PopulationManagerCheckingVariables {
    public static String defaultCvDistribution = "Uniform";
    /**
     * Must be set before generateNumberOfRotatedVarsDistribution, since a null value makes
     * equalsIgnoreCase throw NullPointerException; any unmatched name gives the equal spread.
     */
    public static String cvDistribution;

    /**
     * The attempt limit, correctness flag and sample count are not read by the methods of this
     * class.
     */
    public static int defaultCvMaxMutationAttempts = 20;
    public static int cvMaxMutationAttempts;

    public static boolean defaultCvEnsurePermanentCorrectness = false;
    public static boolean cvEnsurePermanentCorrectness;

    public static int defaultCvNumNodesEnforcedArity = 20;
    /**
     * Number of leading nodes flagged in each run by defaultEnforceMinFunArity.
     */
    public static int cvNumNodesEnforcedArity;

    public static int defaultCvNumSampleDataPerVar = 5;
    public static int cvNumSampleDataPerVar;

    /**
     * -1 means the number of variables of the data, which is read after the configuration.
     */
    public static int defaultCvMaxRotatedVarsPerNode = -1;
    public static int cvMaxRotatedVarsPerNode;

    public static boolean defaultCvEnableUnrestrictedSegment = false;
    /**
     * When true, the rotated-variable spreads rewrite every checking slot equal to
     * cvMaxRotatedVarsPerNode to -1, including slots that reached the maximum only through
     * clamping.
     */
    public static boolean cvEnableUnrestrictedSegment;

    private PopulationManagerCheckingVariables() {}

    // ********** NUMBER OF VARIABLES ********** //
    public static int[] generateNumberOfRotatedVarsDistribution() {
        // Overwrites the static field itself, so the sentinel is resolved once and the spread
        // methods then see SymbolicRegressionInstance.numOfVars.
        if (cvMaxRotatedVarsPerNode == -1)
            cvMaxRotatedVarsPerNode = SymbolicRegressionInstance.numOfVars;
        if (cvDistribution.equalsIgnoreCase("LinearlyIncreasing")) {
            return linearlyIncreasingNumberOfRotatedVars();
        } else if (cvDistribution.equalsIgnoreCase("LinearlyDecreasing")) {
            return linearlyDecreasingNumberOfRotatedVars();
        } else { // default
            return equallyDistributedNumberOfRotatedVars();
        }
    }

    /**
     * Levels here come from SymbolicRegressionInstance.numOfVars rather than
     * cvMaxRotatedVarsPerNode, with no -1 rewrite; generateNumberOfRotatedVarsDistribution does
     * not call it.
     */
    public static int[] equallyDistributedNumberOfVariables() {
        int[] targetNumVariables = new int[Population.populationSize];

        //handle constants and headFunctions
        for (int i = 0; i < Population.constantNum + PartitionedPopulation.headFunctionNum; ++i)
            targetNumVariables[i] = 0;

        //handle transformed variables
        for (int i = Population.constantNum + PartitionedPopulation.headFunctionNum;
             i < Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum; ++i)
            targetNumVariables[i] = -1;

        //handle checking variables
        int cdStart = Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum;
        int cdEnd = Population.populationSize - Main.parameters.getNbOfIdentityNodes();
        for (int i = cdStart; i < cdEnd; ++i) {
            // Block size is cdLen / numOfVars and overflow past the last block is clamped: 10
            // slots and 4 variables give blocks of 2, offsets 0-7 map to 1-4, and offsets 8-9
            // compute 5, clamped to 4. Fewer slots than variables make the divisor 0 and throw
            // ArithmeticException.
            targetNumVariables[i] = (i - cdStart) / ((cdEnd - cdStart) / SymbolicRegressionInstance.numOfVars) + 1;
            if (targetNumVariables[i] > SymbolicRegressionInstance.numOfVars)
                targetNumVariables[i] = SymbolicRegressionInstance.numOfVars;
        }

        //handle identity nodes
        for (int i = Population.populationSize - Main.parameters.getNbOfIdentityNodes(); i < Population.populationSize; ++i)
            targetNumVariables[i] = -1;

        return targetNumVariables;
    }

    public static int[] equallyDistributedNumberOfRotatedVars() {
        int[] targetNumVariables = new int[Population.populationSize];

        //handle constants and headFunctions
        for (int i = 0; i < Population.constantNum + PartitionedPopulation.headFunctionNum; ++i)
            targetNumVariables[i] = 0;

        //handle transformed variables
        for (int i = Population.constantNum + PartitionedPopulation.headFunctionNum;
             i < Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum; ++i)
            targetNumVariables[i] = -1;

        //handle checking variables
        int cdStart = Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum;
        int cdEnd = Population.populationSize - Main.parameters.getNbOfIdentityNodes();
        for (int i = cdStart; i < cdEnd; ++i) {
            // Same block formula with cvMaxRotatedVarsPerNode levels; the remainder after the last
            // full block also ends at the maximum, so it is included in the -1 rewrite below.
            targetNumVariables[i] = (i - cdStart) / ((cdEnd - cdStart) / cvMaxRotatedVarsPerNode) + 1;
            if (targetNumVariables[i] > cvMaxRotatedVarsPerNode)
                targetNumVariables[i] = cvMaxRotatedVarsPerNode;
        }

        // replace the values at the highest segment with -1 (indicating unrestricted arity)
        if (cvEnableUnrestrictedSegment) {
            for (int i = cdStart; i < cdEnd; ++i) {
                if (targetNumVariables[i] == cvMaxRotatedVarsPerNode)
                    targetNumVariables[i] = -1;
            }
        }

        //handle identity nodes
        for (int i = Population.populationSize - Main.parameters.getNbOfIdentityNodes(); i < Population.populationSize; ++i)
            targetNumVariables[i] = -1;

        return targetNumVariables;
    }

    public static int[] linearlyDecreasingNumberOfRotatedVars() {
        int[] targetNumVariables = new int[Population.populationSize];

        //handle constants and headFunctions
        for (int i = 0; i < Population.constantNum + PartitionedPopulation.headFunctionNum; ++i)
            targetNumVariables[i] = 0;

        //handle transformed variables
        for (int i = Population.constantNum + PartitionedPopulation.headFunctionNum;
             i < Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum; ++i)
            targetNumVariables[i] = -1;

        //handle checking variables
        //Distribute the number of rotated variables linearly decreasingly in each segment
        int cvStart = Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum;
        int cvEnd = Population.populationSize - Main.parameters.getNbOfIdentityNodes();
        int cvLen = cvEnd - cvStart;
        // Triangular count of pseudo-segments: value 1 gets cvMaxRotatedVarsPerNode of them, each
        // next value one fewer, the maximum one.
        int numPseudoSeg = (cvMaxRotatedVarsPerNode+1)*cvMaxRotatedVarsPerNode/2;
        // With fewer checking slots than pseudo-segments this is 0; the node counter then goes
        // negative after the first slot and every checking slot gets 1.
        int pseudoSegLen = cvLen / numPseudoSeg;
        int nodeCtrInPseudoSeg = pseudoSegLen;
        int curSegValue = 1;
        int pseudoSegCtr = cvMaxRotatedVarsPerNode - 1;
        for (int i = cvStart; i < cvEnd; ++i) {
            // For maximum 3 and 13 checking slots the length is 2: 6 slots get 1, 4 get 2, 2 get
            // 3, and the last slot's value 4 is clamped to 3.
            if (nodeCtrInPseudoSeg == 0) {
                if (pseudoSegCtr == 0) {
                    curSegValue++;
                    pseudoSegCtr = cvMaxRotatedVarsPerNode - curSegValue;
                } else {
                    pseudoSegCtr--;
                }
                nodeCtrInPseudoSeg = pseudoSegLen;
            }
            targetNumVariables[i] = curSegValue;
            if (targetNumVariables[i] > cvMaxRotatedVarsPerNode) targetNumVariables[i] = cvMaxRotatedVarsPerNode;
            nodeCtrInPseudoSeg--;
        }

        // replace the values at the highest segment with -1 (indicating unrestricted arity)
        if (cvEnableUnrestrictedSegment) {
            for (int i = cvStart; i < cvEnd; ++i) {
                if (targetNumVariables[i] == cvMaxRotatedVarsPerNode)
                    targetNumVariables[i] = -1;
            }
        }

        //handle identity nodes
        for (int i = Population.populationSize - Main.parameters.getNbOfIdentityNodes(); i < Population.populationSize; ++i)
            targetNumVariables[i] = -1;

        return targetNumVariables;
    }

    public static int[] linearlyIncreasingNumberOfRotatedVars() {
        int[] targetNumVariables = new int[Population.populationSize];

        //handle constants and headFunctions
        for (int i = 0; i < Population.constantNum + PartitionedPopulation.headFunctionNum; ++i)
            targetNumVariables[i] = 0;

        //handle transformed variables
        for (int i = Population.constantNum + PartitionedPopulation.headFunctionNum;
             i < Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum; ++i)
            targetNumVariables[i] = -1;

        //handle checking variables
        //Distribute the number of rotated variables linearly increasingly in each segment
        int cvStart = Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum;
        int cvEnd = Population.populationSize - Main.parameters.getNbOfIdentityNodes();
        int cvLen = cvEnd - cvStart;
        int numPseudoSeg = (cvMaxRotatedVarsPerNode+1)*cvMaxRotatedVarsPerNode/2;
        int pseudoSegLen = cvLen / numPseudoSeg;
        int nodeCtrInPseudoSeg = pseudoSegLen;
        int curSegValue = 1;
        // Starting at 0 gives value 1 one pseudo-segment and each later value v exactly v, so
        // maximum 3 with 13 slots yields 2, 4 and 6 slots and a last slot clamped to 3.
        int pseudoSegCtr = 0;
        for (int i = cvStart; i < cvEnd; ++i) {
            if (nodeCtrInPseudoSeg == 0) {
                if (pseudoSegCtr == 0) {
                    curSegValue++;
                    pseudoSegCtr = curSegValue - 1;
                } else {
                    pseudoSegCtr--;
                }
                nodeCtrInPseudoSeg = pseudoSegLen;
            }
            targetNumVariables[i] = curSegValue;
            if (targetNumVariables[i] > cvMaxRotatedVarsPerNode) targetNumVariables[i] = cvMaxRotatedVarsPerNode;
            nodeCtrInPseudoSeg--;
        }

        // replace the values at the highest segment with -1 (indicating unrestricted arity)
        if (cvEnableUnrestrictedSegment) {
            for (int i = cvStart; i < cvEnd; ++i) {
                if (targetNumVariables[i] == cvMaxRotatedVarsPerNode)
                    targetNumVariables[i] = -1;
            }
        }

        //handle identity nodes
        for (int i = Population.populationSize - Main.parameters.getNbOfIdentityNodes(); i < Population.populationSize; ++i)
            targetNumVariables[i] = -1;

        return targetNumVariables;
    }

    public static boolean[] defaultEnforceMinFunArity(int[] targetNumVariables) {
        boolean[] enforcedArity = new boolean[Population.populationSize];
        int curTargetNumVar = 0;
        int curCounter = 0;
        // Starts one past the first checking slot so that i-1 is always a checking slot; the slot
        // at the checking start stays false, and the loop runs on through the identity slots.
        for (int i = Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum + 1;
             i < Population.populationSize; ++i) {
            // A change of value opens a new run and restarts the count; identity slots are -1, so
            // they open a new run unless the last checking slots were also rewritten to -1, in
            // which case the count carries on.
            if (targetNumVariables[i] != targetNumVariables[i-1]) {
                curTargetNumVar = targetNumVariables[i];
                curCounter = 0;
            }
            // With cvNumNodesEnforcedArity 20 and a run of 50 slots valued 2, the first 20 are
            // flagged and the other 30 stay false.
            if (curCounter < cvNumNodesEnforcedArity) {
                enforcedArity[i] = true;
                curCounter++;
            }
        }
        // Constant, head-function and transformed-variable slots are never visited and stay false.
        return enforcedArity;
    }
}
