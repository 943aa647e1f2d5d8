package lanroVan;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import lanroVan.utils.ConfigurationManager;

/**
 * Test helper: writes a dataset and a configuration into a new folder and starts Main on them.
 */
public class MainRun {

	/** Runs Main on the data with the settings (key=value) and returns the results folder. */
	public static File run(String data, String... settings) throws Exception {
		File dir = Files.createTempDirectory("sngp").toFile();
		File dataFile = new File(dir, "data.txt");
		Files.writeString(dataFile.toPath(), data);
		File results = new File(dir, "results");
		String config = "dataset=" + dataFile + "\nresultsDir=" + results + "/\n" + String.join("\n", settings) + "\n";
		File configFile = new File(dir, "config.properties");
		Files.writeString(configFile.toPath(), config);
		// the configuration singleton keeps the keys of an earlier run in the same JVM
		ConfigurationManager.getInstance().clear();
		Main.main(new String[] { configFile.getPath() });
		return results;
	}

	/** The settings of a small search, then the given ones, which win. */
	public static String[] small(String... settings) {
		String[] base = { "populationSize=30", "maxGenerations=30", "epochLength=10", "lsIterations=3",
				"tailFunctionSet=Plus, Multiply, Minus" };
		String[] all = Arrays.copyOf(base, base.length + settings.length);
		System.arraycopy(settings, 0, all, base.length, settings.length);
		return all;
	}

	/** VSAMPLES text: the number of variables, the number of rows, then the rows. */
	public static String vsamples(int numOfVars, double[][] rows) {
		StringBuilder sb = new StringBuilder(numOfVars + "\n" + rows.length + "\n");
		for (double[] row : rows) {
			for (double v : row) {
				sb.append(v).append(' ');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/** VSAMPLES text of y = 2x + 1 on n points of [-1, 1]. */
	public static String linear(int n) {
		double[][] rows = new double[n][];
		for (int i = 0; i < n; i++) {
			double x = -1 + 2.0 * i / (n - 1);
			rows[i] = new double[] { x, 2 * x + 1 };
		}
		return vsamples(1, rows);
	}

	/** The one file of the folder whose name starts with the prefix. */
	public static File file(File dir, String prefix) {
		for (File f : dir.listFiles()) {
			if (f.getName().startsWith(prefix)) {
				return f;
			}
		}
		throw new AssertionError("no file " + prefix + "* in " + dir);
	}

	public static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}
}
