/*
 * Holds one process-wide running count of node evaluations, reached through getInstance; each
 * increment returns the new total and resetCounter returns 0.
 */
package lanroVan.utils;

public class NodeEvaluationsCounter {
    private static NodeEvaluationsCounter instance;
    private long counter = 0;

    public static NodeEvaluationsCounter getInstance() {
        // Created on the first call; later calls return that same object.
        if (instance == null) {
            instance = new NodeEvaluationsCounter();
        }

        return instance;
    }

    public long resetCounter() {
        counter = 0;
        return counter;
    }

    // increment by one
    public long incrementCounter() {
        counter++;
        return counter;
    }

    // increment by n
    public long incrementCounter(int n) {
        counter += n;
        return counter;
    }

    public long getCounter() {
        return counter;
    }
}
