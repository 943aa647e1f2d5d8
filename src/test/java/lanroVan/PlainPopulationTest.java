/*
 * Runs the plain Population class through PopulationClassesTest.runWith, then checks that moving
 * the best tree to either end of the node array only reorders nodes. Both tests rely on the static
 * settings that runWith leaves, such as Population.populationSize.
 */
package lanroVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import lanroVan.nodes.SNGPNode;
import lanroVan.populations.Population;

public class PlainPopulationTest {

	@Test
	public void plainPopulationGivesConstantInputsNoVariables() throws Exception {
		PopulationClassesTest.runWith("Population");
	}

	/** Each node's class and outputs, sorted. */
	static List<String> nodeOutputs(Population pop) {
		List<String> all = new ArrayList<>();
		for (SNGPNode n : pop.nodes) {
			all.add(n.getClass().getSimpleName() + Arrays.toString(n.outputOnCurrentStates));
		}
		// Sorting makes the list independent of node positions, so a move that only reorders nodes
		// compares equal.
		Collections.sort(all);
		return all;
	}

	/** Moving a tree to the left or right end keeps every node, its inputs and so its outputs. */
	@Test
	public void movingTheBestTreeKeepsEveryNodeAndItsLinks() throws Exception {
		PopulationClassesTest.runWith("Population");
		for (boolean left : new boolean[] { true, false }) {
			Population pop = new Population();
			pop.randomInitialization(Population.populationSize);
			pop.executeWholePopulation();
			// The last node is the root moved left; the right move starts from the node before it.
			int root = Population.populationSize - 1;
			List<String> before = nodeOutputs(pop);
			if (left) {
				pop.moveBestTreeToLeft(root);
			} else {
				pop.moveBestTreeToRight(root - 1);
			}
			pop.executeWholePopulation();
			assertEquals(before, nodeOutputs(pop));
			// Every node's idx must match its slot after the move, and every successor must be the
			// node in that slot and list this node among its predecessors.
			for (int i = 0; i < pop.nodes.length; i++) {
				assertEquals(i, pop.nodes[i].idx);
				for (SNGPNode s : pop.nodes[i].successors) {
					assertTrue(s == pop.nodes[s.idx] && s.predecessors.contains(pop.nodes[i]));
				}
			}
		}
	}
}
