package lanroVan;

import org.junit.Test;

public class PlainPopulationTest {

	@Test
	public void plainPopulationGivesConstantInputsNoVariables() throws Exception {
		PopulationClassesTest.runWith("Population");
	}
}
