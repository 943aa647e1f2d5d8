/*
 * Passes fourteen basic node names as one comma-separated list to NodeGroupRun.runGroup.
 */
package lanroVan.nodes;

import org.junit.Test;

public class BasicNodesTest {

	@Test
	public void eachNodeRunsToItsModelFile() throws Exception {
		NodeGroupRun.runGroup("Multiply, Plus, Minus, Pow2, Pow3, Pow4, Pow5, Root2, Root3, Division, Sine, Cosine, Tanh, Sigmoid");
	}
}
