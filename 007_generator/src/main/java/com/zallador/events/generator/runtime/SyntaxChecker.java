/*
 * Parses and validates the generator's command-line arguments in the constructor, leaving either
 * an error message or a filled RuntimeParameters. The first argument picks the command.
 * pickupOptions then collects each option and its typed value into optionMap and counts the
 * run-limit options. A command-specific check enforces required, forbidden and mutually exclusive
 * options, and only if all of them pass does fillRuntimeParameters copy the map into
 * RuntimeParameters. Each step stops at its first problem, so at most one error is reported, and
 * callers must test hasError before using the parameters.
 */
package com.zallador.events.generator.runtime;

import com.zallador.events.generator.messages.Messages;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SyntaxChecker {

	public static final String COMMAND_EMIT_EVENTS = "emit-events";
	public static final String COMMAND_CREATE_SEQUENCE_FILE = "create-sequence-file";
	public static final String COMMAND_STOP_GENERATOR = "stop-generator";

	public static final String OPTION_G = "-g";
	public static final String OPTION_S = "-s";
	public static final String OPTION_C = "-c";
	public static final String OPTION_O = "-o";
	public static final String OPTION_I = "-i";
	public static final String OPTION_D = "-d";
	public static final String OPTION_N = "-n";
	public static final String OPTION_T = "-t";
	public static final String OPTION_U = "-u";
	public static final String OPTION_P = "-p";

	/**
	 * Null means no error so far; the first failing check sets it and returns, and the later steps
	 * are skipped.
	 */
	private String errorMessage = null;
	private RuntimeParameters runtimeParameters = new RuntimeParameters();
	/**
	 * Keyed by the lowercased option. Values are a Path for -g/-s/-c/-o/-i, a Long for -d/-n/-t/-p
	 * and null for -u, so for -u only the key's presence matters.
	 */
	private Map<String, Object> optionMap = new HashMap<String, Object>();

	/**
	 * Counts -u, -d, -n and -t, but not -p. Each option can appear only once, so this is the
	 * number of different run limits requested.
	 */
	private int limitOptionCount;

	public SyntaxChecker(String[] args) {
		if (args.length == 0) {
			errorMessage = Messages.getMessage("DEVDEGE0002");
			return;
		}
		// Commands are matched case-insensitively under a fixed US locale, so EMIT-EVENTS is
		// accepted whatever the default locale is.
		switch (args[0].toLowerCase(Locale.US)) {
		case COMMAND_EMIT_EVENTS:
			runtimeParameters.setCommand(RuntimeParameters.Command.EMIT_EVENTS);
			break;
		case COMMAND_CREATE_SEQUENCE_FILE:
			runtimeParameters.setCommand(RuntimeParameters.Command.CREATE_SEQUENCE_FILE);
			break;
		case COMMAND_STOP_GENERATOR:
			runtimeParameters.setCommand(RuntimeParameters.Command.STOP_GENERATOR);
			break;
		default:
			errorMessage = Messages.getMessage("DEVDEGE0003", args[0]);
			return;
		}
		boolean success = pickupOptions(args);
		if (!success)
			return;
		switch (runtimeParameters.getCommand()) {
		case EMIT_EVENTS:
			if (!checkEmitEventsOptions())
				return;
			break;
		case CREATE_SEQUENCE_FILE:
			if (!checkCreateSequenceOptions())
				return;
			break;
		case STOP_GENERATOR:
			if (!checkStopGeneratorOptions())
				return;
		default:
		}
		fillRuntimeParameters();
	}

	public boolean hasError() {
		return errorMessage != null;
	}

	public RuntimeParameters getRuntimeParameters() {
		return runtimeParameters;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	private boolean checkCreateSequenceOptions() {
		if (!checkRequiredOptions(COMMAND_CREATE_SEQUENCE_FILE, OPTION_G, OPTION_O, OPTION_I))
			return false;
		if (!checkUnallowedOptions(COMMAND_CREATE_SEQUENCE_FILE, OPTION_C, OPTION_S, OPTION_T, OPTION_U, OPTION_P))
			return false;
		// Since -u and -t are already rejected, the count here is the number of -d and -n given,
		// and exactly one is required; for example, -d 60 -n 100 gives 2 and fails.
		if (limitOptionCount == 0) {
			errorMessage = Messages.getMessage("DEVDEGE0009", OPTION_D + " | " + OPTION_N,
					COMMAND_CREATE_SEQUENCE_FILE);
			return false;
		}
		if (limitOptionCount > 1) {
			errorMessage = Messages.getMessage("DEVDEGE0008", OPTION_D + " | " + OPTION_N,
					COMMAND_CREATE_SEQUENCE_FILE);
			return false;
		}
		return true;
	}

	private boolean checkEmitEventsOptions() {
		if (!checkRequiredOptions(COMMAND_EMIT_EVENTS, OPTION_C, OPTION_I))
			return false;
		if (!checkUnallowedOptions(COMMAND_EMIT_EVENTS, OPTION_O, OPTION_P))
			return false;
		// Exactly one input source is allowed, -g or -s. -t replays a sequence file, so it is
		// rejected together with -g.
		if (!optionMap.keySet().contains(OPTION_G)) {
			if (!optionMap.keySet().contains(OPTION_S)) {
				errorMessage = Messages.getMessage("DEVDEGE0009", OPTION_G + " | " + OPTION_S,
						COMMAND_EMIT_EVENTS);
				return false;
			}
		} else {
			if (optionMap.keySet().contains(OPTION_S)) {
				errorMessage = Messages.getMessage("DEVDEGE0010", OPTION_G + " and " + OPTION_S,
						COMMAND_EMIT_EVENTS);
				return false;
			}
			if (optionMap.keySet().contains(OPTION_T)) {
				errorMessage = Messages.getMessage("DEVDEGE0010", OPTION_T, COMMAND_EMIT_EVENTS + " " + OPTION_G);
				return false;
			}
		}
		// At most one limit is allowed; none is also fine, and fillRuntimeParameters then makes
		// the run unlimited.
		if (limitOptionCount > 1) {
			errorMessage = Messages.getMessage("DEVDEGE0008", OPTION_U + " | " + OPTION_D + " | " + OPTION_N
					+ " | " + OPTION_T, COMMAND_EMIT_EVENTS);
			return false;
		}
		return true;
	}

	private boolean checkStopGeneratorOptions() {
		if (!checkRequiredOptions(COMMAND_STOP_GENERATOR, OPTION_P))
			return false;
		return (checkUnallowedOptions(COMMAND_STOP_GENERATOR, OPTION_C, OPTION_D, OPTION_G, OPTION_I, OPTION_N,
				OPTION_O, OPTION_S, OPTION_T, OPTION_U));
	}

	private boolean checkRequiredOptions(String command, String... options) {
		for (String option : options) {
			if (!optionMap.keySet().contains(option)) {
				errorMessage = Messages.getMessage("DEVDEGE0009", option, command);
				return false;
			}
		}
		return true;
	}

	private boolean checkUnallowedOptions(String command, String... options) {
		for (String option : options) {
			if (optionMap.keySet().contains(option)) {
				errorMessage = Messages.getMessage("DEVDEGE0010", option, command);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the parsed value only when it is above zero; 0, negatives, non-numeric text and
	 * values beyond the long range all yield -1, which pickupOptions reports as invalid. For
	 * example, "30" gives 30 and "0" gives -1.
	 */
	private long getNumber(String value) {
		try {
			long number = Long.valueOf(value);
			if (number > 0)
				return number;
			return -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private boolean pickupOptions(String[] args) {
		// Starts at 1 to skip the command. Options are lowercased but their values are not. Every
		// option except -u takes the next argument as its value even if it looks like an option,
		// so "-g -c" uses "-c" as the path.
		for (int i = 1; i < args.length; i++) {
			String option = args[i].toLowerCase(Locale.US);
			// A repeated option is rejected before its value is examined.
			if (optionMap.keySet().contains(option)) {
				errorMessage = Messages.getMessage("DEVDEGE0005", option);
				return false;
			}
			String value = getOptionValue(args, i);
			if (!OPTION_U.equals(option)) {
				if (value == null) {
					errorMessage = Messages.getMessage("DEVDEGE0006", option);
					return false;
				}
				++i;
			}
			switch (option) {
			case OPTION_G:
			case OPTION_S:
			case OPTION_C:
			case OPTION_O:
			case OPTION_I:
				Path path = Paths.get(value);
				optionMap.put(option, path);
				break;
			case OPTION_U:
				optionMap.put(option, null);
				limitOptionCount++;
				break;
			case OPTION_D:
			case OPTION_N:
			case OPTION_T:
			case OPTION_P:
				long number = getNumber(value);
				if (number < 0) {
					errorMessage = Messages.getMessage("DEVDEGE0007", value, option);
					return false;
				}
				optionMap.put(option, number);
				if (!OPTION_P.equals(option))
					limitOptionCount++;
				break;
			default:
				errorMessage = Messages.getMessage("DEVDEGE0004", option);
				return false;
			}
		}
		return true;
	}

	private String getOptionValue(String[] args, int i) {
		int valueIndex = i + 1;
		if (valueIndex < args.length)
			return args[valueIndex];
		return null;
	}

	/**
	 * Runs only after validation, so each cast matches the type that pickupOptions stored under
	 * that key.
	 */
	private void fillRuntimeParameters() {
		for (Map.Entry<String, Object> entry : optionMap.entrySet()) {
			Object value = entry.getValue();
			switch (entry.getKey()) {
			case OPTION_C:
				runtimeParameters.setEventRoutingConfigPath((Path) value);
				break;
			case OPTION_G:
				runtimeParameters.setGeneratorConfigPath((Path) value);
				break;
			case OPTION_S:
				runtimeParameters.setSequenceFileInputPath((Path) value);
				break;
			case OPTION_O:
				runtimeParameters.setSequenceFileOutputPath((Path) value);
				break;
			case OPTION_I:
				runtimeParameters.setInstallPath((Path) value);
				break;
			case OPTION_D:
				runtimeParameters.setDuration((long) value);
				break;
			case OPTION_N:
				runtimeParameters.setEventCount((long) value);
				break;
			case OPTION_T:
				runtimeParameters.setIterations((long) value);
				break;
			case OPTION_P:
				runtimeParameters.setPort((long) value);
				break;
			case OPTION_U:
				runtimeParameters.setUnlimited();
			}
		}
		// emit-events with no limit option runs without a limit, as the usage text describes for
		// -u.
		if (runtimeParameters.getCommand() == RuntimeParameters.Command.EMIT_EVENTS && limitOptionCount == 0) {
			runtimeParameters.setUnlimited();
		}
	};
}
