/*
 * Keeps a sliding window of at most archiveCapacity vectors and smooths each new vector in place
 * into the mean of itself and every entry still held, so after each add the newest entry carries
 * the smoothed value that getAverageFrozenRHS returns as a copy, or null while empty.
 */
package lanroVan.utils;

import java.util.ArrayList;

public class FrozenRHSArchive {
    int archiveCapacity;
    ArrayList<Double[]> archivedFrozenRHS;

    public FrozenRHSArchive(int nbOfIterations) {
        archiveCapacity = nbOfIterations;
        archivedFrozenRHS = new ArrayList<>(nbOfIterations);
    }

    public void addToArchive(double[] frozenRHS) {
        Double[] newFrozenRHS = new Double[frozenRHS.length];
        for (int j = 0; j < frozenRHS.length; ++j) newFrozenRHS[j] = frozenRHS[j];

        // When full, the new entry is appended first and the oldest entry removed afterwards.
        if (archivedFrozenRHS.size() < archiveCapacity) archivedFrozenRHS.add(newFrozenRHS);
        else { archivedFrozenRHS.add(newFrozenRHS); archivedFrozenRHS.remove(0); }

        if (archivedFrozenRHS.size() == 1) return;

        // Earlier entries are already smoothed means, not raw input: with capacity 3, adding [2],
        // [4], [6] stores [2], then [3], then (6+2+3)/3 ≈ 3.67.
        Double[] lastFRHS = archivedFrozenRHS.get(archivedFrozenRHS.size()-1);
        for (int it = 0; it < archivedFrozenRHS.size()-1; ++it) {
            Double[] currFRHS = archivedFrozenRHS.get(it);
            for (int j = 0; j < lastFRHS.length; ++j) lastFRHS[j] += currFRHS[j];
        }
        for (int j = 0; j < lastFRHS.length; ++j) lastFRHS[j] = lastFRHS[j] / archivedFrozenRHS.size();
    }

    public double[] getAverageFrozenRHS() {
        if (archivedFrozenRHS.size() == 0) return null;
        Double[] lastFRHS = archivedFrozenRHS.get(archivedFrozenRHS.size()-1);
        double[] retFRHS = new double[lastFRHS.length];
        for (int j = 0; j < lastFRHS.length; ++j) retFRHS[j] = lastFRHS[j];
        return retFRHS;
    }
}
