/*
 * Captures what three main methods print, then checks line counts and chosen values against the
 * formulas each program evaluates.
 */
package test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import lanroVan.DataGenerator;
import lanroVan.utils.Utils;

/** The small programs print what their code computes. */
public class SmallProgramsTest {

	interface Program {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for a buffer and restores it in finally, even when the program throws; the
	 * captured text is trimmed and split on newlines.
	 */
	static String[] output(Program program) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			program.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString().trim().split("\n");
	}

	static double value(String line) {
		// Parses the second tab-separated field of a line.
		return Double.parseDouble(line.split("\t")[1]);
	}

	@Test
	public void dataGeneratorPrintsSamplesOfItsFunction() throws Exception {
		String[] lines = output(() -> DataGenerator.main(new String[0]));
		assertEquals(100, lines.length);
		// x^6 - 2.6 x^4 + 1.7 x^2 at x = -1, 0 and 0.5
		assertEquals(0.1, value(lines[0]), 1e-12);
		assertEquals(0, value(lines[50]), 1e-12);
		// Entries 0, 50 and 75 sit at x = -1, 0 and 0.5, so entries are 0.02 apart; at 0.5 the
		// formula gives 0.015625 - 0.1625 + 0.425 = 0.278125.
		assertEquals(0.278125, value(lines[75]), 1e-12);
	}

	@Test
	public void utilsPadsIdsToFiveDigits() throws Exception {
		String[] lines = output(() -> Utils.main(new String[0]));
		assertEquals("1: 00001", lines[0]);
		assertEquals("123: 00123", lines[2]);
		// A seven-digit id is already wider than five, so it prints unpadded.
		assertEquals("1234567: 1234567", lines[6]);
	}

	@Test
	public void testFunctionsPrintsEveryFormula() throws Exception {
		String[] lines = output(() -> TestFunctions.main(new String[0]));
		assertEquals(9, lines.length);
		// f9 = -58.503615739366005 (2 - (sqrt(3) + 4 - 4 / 1^2) 3) tanh(pi^2), f10 = 31.757247102366204 * 3 tanh(-pi)
		assertEquals("f9:", lines[7].split("\t")[0]);
		assertEquals(-58.503615739366005 * (2 - 3 * Math.sqrt(3)) * Math.tanh(Math.PI * Math.PI), value(lines[7]), 1e-9);
		// 31.757... * 3 * tanh(-pi) is about 95.27 * -0.99627, or -94.917.
		assertEquals(-94.916575517, value(lines[8]), 1e-8);
	}
}
