/*
 * Runs the whole solver with Sum and Product as tail functions.
 */
package lanroVan.nodes;

import org.junit.Test;

public class VariableArityNodesTest {

	@Test
	public void eachNodeRunsToItsModelFile() throws Exception {
		NodeGroupRun.runGroup("Sum, Product");
	}
}
