/*
 * Builds a target tree depth for every population slot. Constant and head-function slots get 0,
 * and transformed-variable and trailing identity slots get -1. The checking slots in between get
 * values from 1 to the configured depth limit. generateDepthDistribution chooses how depths spread
 * over the checking range by cvDistribution: equal blocks, fewer slots per depth as depth grows,
 * or more. generateDepthDistributionPerSegment restarts the equal spread within each run of equal
 * values of a given array. Layout sizes come from Population, PartitionedPopulation and
 * Main.parameters, so these must be set first.
 */
package lanroVan.utils;

import lanroVan.Main;
import lanroVan.populations.PartitionedPopulation;
import lanroVan.populations.Population;

public class PopulationManagerCheckingDepth {
    /**
     * Any value other than the two names matched in generateDepthDistribution, this default
     * included, selects the equal spread.
     */
    public static String defaultCvDistribution = "Uniform";
    /**
     * Must be assigned before generateDepthDistribution runs; calling equalsIgnoreCase on a null
     * value throws NullPointerException.
     */
    public static String cvDistribution;

    /**
     * Neither this setting nor the correctness flags below are read by the methods of this class.
     */
    public static int defaultCvMaxMutationAttempts = 1000;
    public static int cvMaxMutationAttempts;

    public static boolean defaultCvEnsurePermanentCorrectness = true;
    public static boolean cvEnsurePermanentCorrectness;

    private PopulationManagerCheckingDepth() {}

    // ********** DEPTH ********** //
    public static int[] generateDepthDistribution() {
        if (cvDistribution.equalsIgnoreCase("LinearlyIncreasing")) {
            return linearlyIncreasingDepth();
        } else if (cvDistribution.equalsIgnoreCase("LinearlyDecreasing")) {
            return linearlyDecreasingDepth();
        } else { // default
            return equallyDistributedDepth();
        }
    }

    public static int[] generateDepthDistributionPerSegment(int[] targetNumVariables) {
        // Ignores cvDistribution; targetNumVariables must have an entry for every checking slot.
        return equallyDistributedDepthPerSegment(targetNumVariables);
    }

    // Distribute depth equally in each segment
    public static int[] equallyDistributedDepth() {
        int maxDepth = ConfigurationManager.getInstance().getDepthLimit();
        int[] targetDepth = new int[Population.populationSize];

        //handle constants and headFunctions
        for (int i = 0; i < Population.constantNum + PartitionedPopulation.headFunctionNum; ++i) targetDepth[i] = 0;

        //handle transformed variables
        for (int i = Population.constantNum + PartitionedPopulation.headFunctionNum;
             i < Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum; ++i)
            targetDepth[i] = -1;

        //handle checking depth
        //First node in the checking depth segment has minimum allowed depth, height of each level of the tree is equal
        //as you go down the segment
        int cvStart = Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum;
        int cvEnd = Population.populationSize - Main.parameters.getNbOfIdentityNodes();
        for (int i = cvStart; i < cvEnd; ++i) {
            // Each depth gets a block of cvLen / maxDepth slots, and the remainder past the last
            // block is clamped: 10 slots with limit 3 give blocks of 3, offsets 0-2 get 1, 3-5 get
            // 2, 6-8 get 3, and offset 9 computes 4, which becomes 3. With some checking slots but
            // fewer than maxDepth, the block is 0 and the division throws ArithmeticException.
            targetDepth[i] = (i - cvStart) / ((cvEnd - cvStart) / maxDepth) + 1;
            if (targetDepth[i] > maxDepth) targetDepth[i] = maxDepth;
        }
        //handle identity nodes
        for (int i = Population.populationSize - Main.parameters.getNbOfIdentityNodes(); i < Population.populationSize; ++i)
            targetDepth[i] = -1;
        return targetDepth;
    }


    // Distribute depth linearly decreasingly in each segment
    public static int[] linearlyDecreasingDepth() {
        int maxDepth = ConfigurationManager.getInstance().getDepthLimit();
        int[] targetDepth = new int[Population.populationSize];

        //handle constants and headFunctions
        for (int i = 0; i < Population.constantNum + PartitionedPopulation.headFunctionNum; ++i) targetDepth[i] = 0;

        //handle transformed variables
        for (int i = Population.constantNum + PartitionedPopulation.headFunctionNum;
             i < Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum; ++i)
            targetDepth[i] = -1;

        //handle checking depth
        //Distribute depth linearly decreasingly in each segment
        int cvStart = Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum;
        int cvEnd = Population.populationSize - Main.parameters.getNbOfIdentityNodes();
        int cvLen = cvEnd - cvStart;
        // Triangular count of pseudo-segments: depth 1 gets maxDepth of them, each next depth one
        // fewer, and maxDepth gets one.
        int numPseudoSeg = (maxDepth+1)*maxDepth/2;
        // With fewer checking slots than pseudo-segments this is 0, so the node counter goes
        // negative after the first slot, never reaches 0 again, and every checking slot gets depth
        // 1.
        int pseudoSegLen = cvLen / numPseudoSeg;
        int nodeCtrInPseudoSeg = pseudoSegLen;
        int curSegValue = 1;
        int pseudoSegCtr = maxDepth - 1;
        for (int i = cvStart; i < cvEnd; ++i) {
            // With limit 3 and 13 checking slots the length is 2: 6 slots get 1, 4 get 2, 2 get 3,
            // and the leftover slot moves the value to 4, which the clamp turns back into 3.
            if (nodeCtrInPseudoSeg == 0) {
                if (pseudoSegCtr == 0) {
                    curSegValue++;
                    pseudoSegCtr = maxDepth - curSegValue;
                } else {
                    pseudoSegCtr--;
                }
                nodeCtrInPseudoSeg = pseudoSegLen;
            }
            targetDepth[i] = curSegValue;
            if (targetDepth[i] > maxDepth) targetDepth[i] = maxDepth;
            nodeCtrInPseudoSeg--;
        }
        //handle identity nodes
        for (int i = Population.populationSize - Main.parameters.getNbOfIdentityNodes(); i < Population.populationSize; ++i)
            targetDepth[i] = -1;
        return targetDepth;
    }


    // Distribute depth linearly increasingly in each segment
    public static int[] linearlyIncreasingDepth() {
        int maxDepth = ConfigurationManager.getInstance().getDepthLimit();
        int[] targetDepth = new int[Population.populationSize];

        //handle constants and headFunctions
        for (int i = 0; i < Population.constantNum + PartitionedPopulation.headFunctionNum; ++i) targetDepth[i] = 0;

        //handle transformed variables
        for (int i = Population.constantNum + PartitionedPopulation.headFunctionNum;
             i < Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum; ++i)
            targetDepth[i] = -1;

        //handle checking depth
        //Distribute depth linearly increasingly in each segment
        int cvStart = Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum;
        int cvEnd = Population.populationSize - Main.parameters.getNbOfIdentityNodes();
        int cvLen = cvEnd - cvStart;
        int numPseudoSeg = (maxDepth+1)*maxDepth/2;
        int pseudoSegLen = cvLen / numPseudoSeg;
        int nodeCtrInPseudoSeg = pseudoSegLen;
        int curSegValue = 1;
        // Starting at 0 gives depth 1 a single pseudo-segment and each later depth d exactly d, so
        // limit 3 with 13 slots gives 2 slots of 1, 4 of 2, 6 of 3 and a last slot clamped to 3.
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
            targetDepth[i] = curSegValue;
            if (targetDepth[i] > maxDepth) targetDepth[i] = maxDepth;
            nodeCtrInPseudoSeg--;
        }
        //handle identity nodes
        for (int i = Population.populationSize - Main.parameters.getNbOfIdentityNodes(); i < Population.populationSize; ++i)
            targetDepth[i] = -1;
        return targetDepth;
    }


    // Distribute depth equally in each segment (with varying number of variables)
    public static int[] equallyDistributedDepthPerSegment(int[] targetNumVariables) {
        int maxDepth = ConfigurationManager.getInstance().getDepthLimit();
        int[] targetDepth = new int[Population.populationSize];

        //handle constants and headFunctions
        for (int i = 0; i < Population.constantNum + PartitionedPopulation.headFunctionNum; ++i) targetDepth[i] = 0;

        //handle transformed variables
        for (int i = Population.constantNum + PartitionedPopulation.headFunctionNum;
             i < Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum; ++i)
            targetDepth[i] = -1;

        //handle checking depth
        //First node in the checking depth segment has minimum allowed depth, height of each level of the tree is equal
        //as you go down the segment
        int i = Population.constantNum + PartitionedPopulation.headFunctionNum + Population.transformedVarNum;
        int cvEnd = Population.populationSize - Main.parameters.getNbOfIdentityNodes();
        // Each pass covers one run of consecutive checking slots sharing a targetNumVariables
        // value and leaves i at the start of the next run.
        while (i < cvEnd) {
            int partEndIdx = cvEnd-1;
            for (int j = i + 1; j < cvEnd; ++j) {
                if (targetNumVariables[j] != targetNumVariables[j-1]) {
                    partEndIdx = j-1;
                    break;
                }
            }
            int partStartIdx = i;
            for (; i <= partEndIdx; ++i) {
                // Same block formula as equallyDistributedDepth but within the run, so depth
                // restarts at 1 for each run; a run of 7 with limit 3 gives 1,1,2,2,3,3 and a
                // clamped 3. A run shorter than maxDepth makes the divisor 0 and throws
                // ArithmeticException.
                targetDepth[i] = (i - partStartIdx) / ((partEndIdx+1 - partStartIdx) / maxDepth) + 1;
                if (targetDepth[i] > maxDepth) targetDepth[i] = maxDepth;
            }
        }
        //handle identity nodes
        for (i = Population.populationSize - Main.parameters.getNbOfIdentityNodes(); i < Population.populationSize; ++i)
            targetDepth[i] = -1;
        return targetDepth;
    }
}
