package eu.galriro.check.framework.core.option;

import java.util.Comparator;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** A check option as written in a check-options TSV file: the check and option it sets, and the value. */
public class ToolCheckOption implements Comparable<ToolCheckOption> {

	/** Orders options by check id, then option id. */
	private static final Comparator<ToolCheckOption> ORDER = Comparator
			.comparing((ToolCheckOption option) -> option.checkId).thenComparing(option -> option.optionId);

	/** The id of the check. */
	public final String checkId;

	/** The id (name) of the option within the check. */
	public final String optionId;

	/** The readable name. */
	private final String readableName;

	/** The description. */
	private final String description;

	/** The value type. */
	public final EToolCheckOptionType type;

	/** The value; <code>null</code> if the TSV column is missing. */
	private final @Nullable String defaultValue;

	/** Constructor. */
	public ToolCheckOption(String checkId, String optionId, String readableName, String description,
			EToolCheckOptionType type, @Nullable String defaultValue) {
		this.checkId = checkId;
		this.optionId = optionId;
		this.readableName = readableName;
		this.description = description;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/** Returns the readable name. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the value; <code>null</code> if none is given. */
	public @Nullable String getDefaultValue() {
		return defaultValue;
	}

	/** Compares by check id, then option id. */
	@Override
	public int compareTo(ToolCheckOption other) {
		return ORDER.compare(this, other);
	}

	/** Options are equal if they set the same option of the same check. */
	@Override
	public boolean equals(Object other) {
		return other instanceof ToolCheckOption option && compareTo(option) == 0;
	}

	/** Hashes check id and option id. */
	@Override
	public int hashCode() {
		return Objects.hash(checkId, optionId);
	}
}
