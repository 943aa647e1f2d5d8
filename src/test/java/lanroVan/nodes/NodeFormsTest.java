/*
 * Checks each function node's values on four fixed samples of two variables, along with its MATLAB
 * and text forms and how an incorrect input spreads. The setup writes static fields that every
 * node reads (configuration, a seeded random generator, the data type and the sample matrix), so
 * each test starts from the same state. Nodes are wired with run, which executes the inputs before
 * their parent, and are then checked with assertComputes.
 */
package lanroVan.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.SymbolicRegressionInstance.DataType;
import lanroVan.searchAlgorithms.Solver;
import lanroVan.utils.ConfigurationManager;

/** The MATLAB form of a node is the element-wise formula of what the node computes. */
public class NodeFormsTest {

	/**
	 * X1 feeds x1 and X2 feeds x2 in the MATLAB forms, and no entry of X2 is zero, so plain
	 * division stays defined.
	 */
	static final double[] X1 = { -4, -0.5, 2, 8 };
	static final double[] X2 = { 1, -3, 0.5, 2 };

	@Before
	public void data() {
		Main.parameters = ConfigurationManager.getInstance();
		Solver.rand = new Random(1);
		SymbolicRegressionInstance.dt = DataType.VSAMPLES_ALL;
		SymbolicRegressionInstance.currentDataX = new double[][] { X1, X2 };
		SymbolicRegressionInstance.currentDataY = new double[X1.length];
	}

	/** Connects the inputs to the node and executes them all, inputs first. */
	static SNGPNode run(SNGPNode node, SNGPNode... inputs) {
		for (int i = 0; i < inputs.length; i++) {
			inputs[i].executeNode(false);
			node.setSuccessor(i, inputs[i]);
		}
		node.executeNode(false);
		return node;
	}

	/**
	 * Needs a correct value, the exact trimmed MATLAB string, and each of the four outputs within
	 * 1e-12 of the formula at that sample index.
	 */
	static void assertComputes(SNGPNode node, String matlab, java.util.function.IntToDoubleFunction formula) {
		assertTrue(node.correctValue);
		assertEquals(matlab, node.getInfixMatlab().trim());
		for (int i = 0; i < X1.length; i++) {
			assertEquals(formula.applyAsDouble(i), node.outputOnCurrentStates[i], 1e-12);
		}
	}

	@Test
	public void matlabFormsAreElementWise() {
		assertComputes(run(new SNGPNodeDivision(), new SNGPNodeVariable(0), new SNGPNodeVariable(1)), "(x1 ./ x2)",
				i -> X1[i] / X2[i]);
		// The abs keeps negative samples defined, so sample 1 gives log(0.5), about -0.693.
		assertComputes(run(new SNGPNodeLn(), new SNGPNodeVariable(0)), "log(abs(x1))", i -> Math.log(Math.abs(X1[i])));
		assertComputes(run(new SNGPNodeRoot2(), new SNGPNodeVariable(0)), "sqrt(abs(x1))", i -> Math.sqrt(Math.abs(X1[i])));
		// The cube root keeps the sign, so sample 0 gives about -1.587, as nthroot does for an odd
		// root.
		assertComputes(run(new SNGPNodeRoot3(), new SNGPNodeVariable(0)), "nthroot(x1, 3)", i -> Math.cbrt(X1[i]));
		// At sample 0 the analytic quotient is -4 / sqrt(1 + 1), about -2.83.
		assertComputes(run(new SNGPNodeAQ(), new SNGPNodeVariable(0), new SNGPNodeVariable(1)),
				"(x1 ./ sqrt(1 + power(x2, 2)))", i -> X1[i] / Math.sqrt(1 + X2[i] * X2[i]));
	}

	@Test
	public void analyticQuotientOfAnIncorrectInputIsIncorrect() {
		// x1 / (x2 - x2) divides by zero, so the division has no correct value
		SNGPNode zero = run(new SNGPNodeMinus(), new SNGPNodeVariable(1), new SNGPNodeVariable(1));
		SNGPNode division = run(new SNGPNodeDivision(), new SNGPNodeVariable(0), zero);
		assertFalse(division.correctValue);
		// An incorrect dividend here, and an incorrect divisor on the next line, each make the
		// analytic quotient incorrect.
		assertFalse(run(new SNGPNodeAQ(), division, new SNGPNodeVariable(1)).correctValue);
		assertFalse(run(new SNGPNodeAQ(), new SNGPNodeVariable(1), division).correctValue);
	}

	@Test
	public void textFormsShowEveryTermTheNodeComputes() {
		// Text forms number variables from x0, while the MATLAB forms start at x1.
		SymbolicRegressionInstance.numOfVars = 2;
		SNGPNode x0 = run(new SNGPNodeVariable(0)), x1 = run(new SNGPNodeVariable(1));
		// a new variable node counts as constant until its outputs are checked
		x0.calculateHasConstantValue(true);
		x1.calculateHasConstantValue(true);
		SNGPNode bent = run(new SNGPNodeBentIdentityGeneral(), x0, x1);
		assertEquals("sngp_gen_bent(x0, x1)", bent.getInfix().trim());

		SNGPNodeRotatedVar rotated = new SNGPNodeRotatedVar();
		for (int i = 0; i < 3; i++) {
			SNGPNode weight = new SNGPNodeConstantTriplet(1.0, 2.0);
			weight.toPrefixNotation();
			rotated.setSuccessor(i, weight);
			// The weights are 0.5, 1.0 and 1.5, so the last term uses c[2] = 1.5.
			rotated.c[i] = 0.5 * (i + 1);
		}
		// the bias is its successor times its weight, as the node computes it
		assertTrue(rotated.getInfix().endsWith(" + 2.0 * 1.5))"));
		String prefix = rotated.toPrefixNotation();
		// Equal counts show that every bracket the prefix form opens is closed.
		assertEquals(prefix.chars().filter(ch -> ch == '(').count(), prefix.chars().filter(ch -> ch == ')').count());

		// a new product fills two of its slots
		SNGPNode product = new SNGPNodeProduct();
		for (int i = 0; i < 2; i++) {
			SNGPNode variable = new SNGPNodeVariable(i);
			variable.toPrefixNotation();
			product.setSuccessor(i, variable);
		}
		assertEquals(" Product  x0  x1", product.toPrefixNotation());
	}
}
