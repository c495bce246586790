/*
 * Command-line entry point for the probe jar. main dispatches on the first argument, and every
 * command accepts both a short and a long spelling. The commands lead to rawdata printers and
 * viewers, a package-distribution log analyzer, the JSON listener start and stop, a server
 * connection test, an Apache log uploader, a parameter listing and a Datadog trace conversion.
 * Commands that need a file check that a second argument exists. An empty or unknown command
 * prints usage and exits with status 1, and so does a missing file argument. Commands that reach
 * the server or list parameters first build a Configuration through getConfig.
 */
package org.brilalio.probe;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;

import org.brilalio.probe.collector.HttpConnector;
import org.brilalio.probe.collector.NudgeConnector;
import org.brilalio.probe.conf.ConfigParam;
import org.brilalio.probe.json.Listener;
import org.brilalio.probe.jvm.JvmInfo;
import org.brilalio.probe.logparser.ApacheLogParser;
import org.brilalio.probe.spi.NudgeProbeSpi;
import org.brilalio.probe.util.ConnectionTest;
import org.brilalio.probe.util.LogAnalyzer;
import org.brilalio.probe.util.RawdataReader;
import org.brilalio.probe.util.RawdataViewer;

/**
 * Nudge helper.
 */
public class Main {

	public static void main(final String[] args) throws Exception {
		if (args.length < 1) {
			usage();
			System.exit(1);
		} else if ("-tc".equals(args[0]) || "-testConnection".equals(args[0])) {
			testConnection();
		} else if ("-bj".equals(args[0]) || "-startJSonDaemon".equals(args[0])) {
			startListener();
		} else if ("-ej".equals(args[0]) || "-stopJSonDaemon".equals(args[0])) {
			System.out.println("Stopping json listener ...");
			Listener.stop();
		} else if ("-pa".equals(args[0]) || "-printAppRawdata".equals(args[0])) {
			// args[1] holds the file path, so without it usage is printed and the JVM exits before
			// args[1] is read.
			if (args.length < 2) {
				usage();
				System.exit(1);
			}
			RawdataReader.printAppRawdata(args[1]);
		} else if ("-ps".equals(args[0]) || "-printSysRawdata".equals(args[0])) {
			if (args.length < 2) {
				usage();
				System.exit(1);
			}
			RawdataReader.printSysRawdata(args[1]);
		} else if ("-va".equals(args[0]) || "-viewAppRawdata".equals(args[0])) {
			if (args.length < 2) {
				usage();
				System.exit(1);
			}
			// The view commands accept one or more files, and every argument after the command is
			// passed on, e.g. "-va a b" views [a, b].
			RawdataViewer.viewRawdata(getFilesFromArgs(args), false);
		} else if ("-vs".equals(args[0]) || "-viewSysRawdata".equals(args[0])) {
			if (args.length < 2) {
				usage();
				System.exit(1);
			}
			RawdataViewer.viewRawdata(getFilesFromArgs(args), true);
		} else if ("-al".equals(args[0]) || "-analyzeLog".equals(args[0])) {
			if (args.length < 2) {
				usage();
				System.exit(1);
			}
			LogAnalyzer.packageDistribution(args[1]);
		} else if ("-v".equals(args[0]) || "-version".equals(args[0])) {
			// The version is read from the Implementation-Version manifest attribute of the jar
			// this class was loaded from, located through the class's code source.
			JarFile j = new JarFile(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath());
			System.out.println("Current version is " + j.getManifest().getMainAttributes().getValue("Implementation-Version"));
			j.close();
		} else if ("-a2jl".equals(args[0]) || "-apache2jsonlog".equals(args[0])) {
			if (args.length < 2) {
				System.err.println("missing log file");
				usage();
				System.exit(1);
			}
			ApacheLogParser.uploadFile(args[1]);
		} else if ("-lp".equals(args[0]) || "-listparameters".equals(args[0])) {
			listParameters();
		} else if ("-dd".equals(args[0]) || "-datadogConvert".equals(args[0]) ||
				"-jdd".equals(args[0]) || "-jsonDatadogConvert".equals(args[0])) {
			if (args.length < 2) {
				usage();
				System.exit(1);
			}
			// The boolean is true only for -dd or -datadogConvert, and the optional third argument
			// is passed through or null when absent, e.g. "-jdd f out" passes false and "out".
			RawdataReader.convertToDatadogTraces(args[1], "-dd".equals(args[0]) ||
					"-datadogConvert".equals(args[0]), args.length > 2 ? args[2] : null);
		} else {
			usage();
		    System.exit(1);
		}

	}

	private static void listParameters() {
		Configuration config = getConfig();
		for(ConfigParam<?> param : config.getAllParameters()) {
			// One line per parameter with its name, its default and whether it is mandatory, e.g.
			// "x | default = 5 | optional".
			System.out.println(String.format("%s | default = %s | %s", param.getName(), param.getDefaultValue(), param.isMandatory() ? "mandatory" : "optional"));
		}	
	}

	private static void startListener() throws Exception {
		System.out.println("Launching json listener ...");
		Configuration config = getConfig();
		// The HTTP connector comes from the probe SPI chosen for this configuration and JVM, which
		// is the same way NudgeAgent obtains its connector.
		HttpConnector httpConnector = NudgeProbeSpi.getProbeSpi(config, new JvmInfo(config)).newHttpConnector();
		final NudgeConnector nudgeConnector = new NudgeConnector(config, httpConnector);
		Listener.start(config, nudgeConnector);
	}

	private static void testConnection() {
		Configuration config = getConfig();
		HttpConnector httpConnector = NudgeProbeSpi.getProbeSpi(config, new JvmInfo(config)).newHttpConnector();
		ConnectionTest.test(config, httpConnector);
	}


	private static List<String> getFilesFromArgs(final String[] args) {
		// Index 1 skips the command itself, and main has already checked that at least one file
		// follows; the result is a view over the argument array.
		return Arrays.asList(args).subList(1, args.length);
	}

	private static void usage() {
		System.out.println("Usage: java -jar nudge-x.x.xx.jar [-command] [args]");
		System.out.println("The following commands are available:");
		System.out.println("    -v    | -version                   Displays agent version");
		System.out.println("    -tc   | -testConnection            Test connection to nudge server using nudge.properties");
		System.out.println("    -pa   | -printAppRawdata [file]    Dumps an app rawdata content in standard output");
		System.out.println("    -ps   | -printSysRawdata [file]    Dumps a system rawdata content in standard output");
		System.out.println("    -va   | -viewAppRawdata [file+]    Displays an app rawdata(s)");
		System.out.println("    -vs   | -viewSysRawdata [file+]    Displays a system rawdata(s)");
		System.out.println("    -bj   | -startJSonDaemon           Launches JSon listener daemon");
		System.out.println("    -ej   | -stopJSonDaemon            Interrupts JSon listener daemon");
		System.out.println("    -al   | -analyzeLog                Evaluates and dumps package distribution");
		System.out.println("    -a2jl | -apache2jsonlog [file]     Parse & upoad apache2 json log");
		System.out.println("    -lp   | -listparameters            List all available parameters");
		System.out.println("    -dd   | -datadogConvert [file]     Convert rawdata transactions to datadog traces");
		System.out.println("    -jdd  | -jsonDatadogConvert [file] Convert rawdata transactions to datadog traces json fmt");
	}


	private static Configuration getConfig() {
		// System properties become defaults of a new Properties object, so the put below shadows
		// any nudge.app_id given with -D without modifying the JVM's own system properties.
		final Properties properties = new Properties(System.getProperties());
		properties.put("nudge.app_id", "00000000-0000-0000-0000-000000000000"); // placeholder application id
		return Configuration.buildFromSystemProperties(properties, ProbeJar.fromPackaging(), false);
	}


}
