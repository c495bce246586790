/*
 * Describes one named setting that is set up by chaining calls (mandatory, defaultValue,
 * reloadable, confidential, legacyName, validate) and then filled by load from a Properties set.
 * load looks up the value, falling back to the legacy key, then trims, converts and validates it.
 * A missing or rejected value becomes the default, or an IllegalArgumentException if the setting
 * is mandatory. The result is kept in actualValue, which getValue, isDefaultValue and
 * getPrintValue all read afterwards. Set the parameter up before calling load, because load reads
 * every flag.
 */
package org.brilalio.probe.conf;

import java.util.Properties;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.util.Checker;

/**
 * Utility class which load configuration parameters
 *
 */
public class ConfigParam<T> {

	/**
	 * One logger shared by all parameters; load writes deprecation warnings, conversion errors and
	 * the loaded values to it.
	 */
	private static final Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);

	private final String name;
	private final ConvertFunction<T> convert;
	private ValidateFunction<T> validate;
	private boolean mandatory;
	private boolean isReloadable;
	private T defaultValue;
	/**
	 * Result of the most recent load; null until load runs, or when the default itself is null.
	 */
	private T actualValue;
	private boolean confidential;
	/**
	 * Alternate key that is read only when the primary name is absent, so the primary key wins if
	 * both are present.
	 */
	private String legacyName;

	/**
	 * Constructor
	 * @param name parameter name
	 * @param convert convert string to destination type
	 */
	public ConfigParam(String name, ConvertFunction<T> convert) {
		this.name = name;
		this.mandatory = false;
		this.isReloadable = false;
		this.convert = convert;
	}


	public T getDefaultValue() {
		return defaultValue;
	}


	/**
	 * Load config parameter from a property set
	 * @param p properties
	 * @param isConfigReloading true if the config is in reloading process
	 * @return value loaded
	 */
	public T load(Properties p, boolean isConfigReloading) {
		Checker.checkArgument(null != p);
		String value = p.getProperty(name);
		// Fallback path: the value comes from the legacy key and a deprecation warning is logged.
		if (null == value && null != legacyName) {
			value = p.getProperty(legacyName);
			if (null != value) {
				log.warning("%s property is deprecated, please update your configuration to use %s", legacyName,
						name);
			}
		}
		// Absent under both keys: a mandatory setting fails here, and any other setting takes its
		// default.
		if (null == value) {
			if (mandatory) {
				throw new IllegalArgumentException("missing mandatory configuration " + name);
			}
			actualValue = defaultValue;
		} else {
			// The value is trimmed, so " 10 " converts as "10". A blank value becomes "" and still
			// goes to convert instead of the default.
			value = value.trim();
			try {
				actualValue = convert.convert(value);
				if (null != validate) {
					validate.validate(actualValue);
				}
			} catch (Exception e) {
				if (mandatory) {
					throw new IllegalArgumentException("invalid mandatory configuration " + name, e);
				}
				// a confidential value is masked, and the exception, whose message may quote it, left out
				log.severe(confidential ? null : e, "configuration error for parameter %s, invalid value : %s, will use default", name,
						confidential ? "** secret **" : value);
				actualValue = defaultValue;
			}
		}

		//Print to log only if is not reloading
		if (!isConfigReloading) {
			String printValue = (null != actualValue) ? actualValue.toString() : "null";
			if (confidential) {
				printValue = "** secret **";
			}

			if (mandatory || !isDefaultValue()) {
				String commentSring = mandatory ? "[mandatory]" : String.format("[default = %s]", defaultValue);
				log.config("nudge config : %s = %s %s", name, printValue, commentSring);
			}
		} else if (isConfigReloading && isReloadable) {
			String printValue = confidential ? "** secret **" : (null != actualValue) ? actualValue.toString() : "null";
			log.config("nudge new config [%s = %s]", name, printValue);
		}

		return actualValue;
	}

	public boolean isDefaultValue() {
		// Uses equals against the default, and null matches only null. For example, with default
		// Integer 5 and the property "5" converted to 5, this returns true, so load does not log
		// the value.
		return (null != defaultValue) ? defaultValue.equals(actualValue) : (null == actualValue);
	}

	public T getValue() {
		return actualValue;
	}

	public String getName() {
		return name;
	}


	/**
	 * Mandatory and defaultValue exclude each other. Each one checks the other's state, so
	 * whichever is called second fails with an IllegalStateException.
	 */
	public ConfigParam<T> mandatory() {
		Checker.checkState(null == defaultValue, "mandatory items don't have default value");
		this.mandatory = true;
		return this;
	}

	/**
	 * Marks the configuration item as reloadable dynamically
	 * @return this parameter
	 */
	public ConfigParam<T> reloadable() {
		this.isReloadable = true;
		return this;
	}

	public ConfigParam<T> confidential() {
		this.confidential = true;
		return this;
	}

	public ConfigParam<T> defaultValue(T value) {
		Checker.checkState(!mandatory, "mandatory items don't have default value");
		defaultValue = value;
		return this;
	}

	public ConfigParam<T> legacyName(String legacyName) {
		this.legacyName = legacyName;
		return this;
	}

	public ConfigParam<T> validate(ValidateFunction<T> validate) {
		this.validate = validate;
		return this;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	/**
	 * Builds the same text that load logs, but with parentheses. When the comment is empty the
	 * result ends with a trailing space, as in "name = value ".
	 */
	public String getPrintValue() {
		String printValue = (null != actualValue) ? actualValue.toString() : "null";
		if (confidential) {
			printValue = "** secret **";
		}

		String commentSring = "";
		if (mandatory || !isDefaultValue()) {
			commentSring = mandatory ? "(mandatory)" : String.format("(default = %s)", defaultValue);
		}

		return String.format("%s = %s %s", name, printValue, commentSring);
	}

	/**
	 * Turns the trimmed property text into T; any exception it throws makes load treat the value
	 * as invalid.
	 */
	public static interface ConvertFunction<T> {
		T convert(String value);
	}

	/**
	 * Rejects a converted value by throwing; load then handles it like a conversion failure.
	 */
	public static interface ValidateFunction<T> {
		void validate(T value);
	}
}
