/*
 * Passes 28 node names as one comma-separated list to NodeGroupRun.runGroup, the same call
 * BasicNodesTest makes with its basic nodes.
 */
package lanroVan.nodes;

import org.junit.Test;

public class GeneralNodesTest {

	@Test
	public void eachNodeRunsToItsModelFile() throws Exception {
		NodeGroupRun.runGroup("Exp, Ln, Lnx2, Gauss, GeneralTanh, GeneralSine, GeneralCosine, GeneralGauss, GeneralGauss2D, GeneralGauss4D, AQ, Max, Min, AddConst, TimesConst, Sgn, UnaryMinus, BentIdentity, BentIdentityGeneral, ExpXPlusX, Tanh05, Tanh2, Tanh5, Identity, Clipping, ClippingPreset, MaxConst, MinConst");
	}
}
