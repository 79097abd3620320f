package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.CheckOptionField;
import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * What the framework knows about a check class: its id, name, description, default enablement, languages,
 * required phases and options, read from its {@link Check} or {@link ACheck} annotation and, if the check's id
 * has a row in the given (bundled) check mappings, from that row (readable name and enablement).
 */
public class CheckInfo {

	/** The check class. */
	private final Class<? extends CheckImplementationBase> checkClass;

	/** The id: the annotation's id, or its name if it has none. */
	private final String id;

	/** The readable name. */
	private final String name;

	/** The description (Markdown). */
	private final String description;

	/** The default enablement; <code>null</code> if the check is ignored. */
	private final @Nullable EFindingEnablement defaultEnablement;

	/** The languages the check supports. */
	private final Set<ELanguage> languages;

	/** The global extraction phases the check needs. */
	private final List<Class<? extends IGlobalExtractionPhase<?, ?>>> phases;

	/** The options by name. */
	private final Map<String, ICheckOption<?>> options = new LinkedHashMap<>();

	/**
	 * Creates the info of the given check class, which must carry {@link Check} or {@link ACheck}, using its row
	 * (if any) of the given check mappings by id.
	 */
	public CheckInfo(Class<? extends CheckImplementationBase> checkClass, Map<String, CheckMapping> mappings) {
		this.checkClass = checkClass;
		Check check = checkClass.getAnnotation(Check.class);
		ACheck aCheck = checkClass.getAnnotation(ACheck.class);
		CCSMAssert.isTrue(check != null || aCheck != null, checkClass + " is not annotated as a check.");
		String annotatedName = check != null ? check.name() : aCheck.name();
		String annotatedDescription = check != null ? check.description() : aCheck.description();
		id = check != null && !check.id().isEmpty() ? check.id() : annotatedName;
		CCSMAssert.isNotEmpty(id, checkClass + " has neither an id nor a name.");
		languages = EnumSet.noneOf(ELanguage.class);
		languages.addAll(List.of(check != null ? check.languages() : aCheck.languages()));
		phases = check != null ? List.of(check.phases()) : List.of();
		CheckMapping mapping = mappings.get(id);
		if (mapping != null) {
			name = mapping.getReadableCheckName();
			defaultEnablement = mapping.getEffectiveDefaultEnablement();
		} else {
			name = annotatedName.isEmpty() ? id : annotatedName;
			defaultEnablement = check != null ? check.defaultEnablement() : aCheck.defaultEnablement();
		}
		description = annotatedDescription.isEmpty()
				? CheckDescriptionLoader.getCheckDescription(checkClass, id + ".md").orElse("")
				: annotatedDescription;
		for (Class<?> type = checkClass; type != CheckImplementationBase.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				String optionName = CheckOptionField.getOptionName(field);
				if (optionName != null) {
					options.put(optionName, new CheckOptionField<>(field));
				}
			}
		}
	}

	/** Returns the check class. */
	public Class<? extends CheckImplementationBase> getCheckClass() {
		return checkClass;
	}

	/** Returns the simple name of the check class. */
	public String getSimpleClassName() {
		return checkClass.getSimpleName();
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the readable name. */
	public String getName() {
		return name;
	}

	/** Returns the description (Markdown); empty if there is none. */
	public String getDescription() {
		return description;
	}

	/** Returns the default enablement; <code>null</code> if the check is ignored. */
	public @Nullable EFindingEnablement getDefaultEnablement() {
		return defaultEnablement;
	}

	/** Returns the languages the check supports. */
	public Set<ELanguage> getSupportedLanguages() {
		return languages;
	}

	/** Returns the global extraction phases the check needs. */
	public List<Class<? extends IGlobalExtractionPhase<?, ?>>> getRequiredPhases() {
		return phases;
	}

	/** Returns the options by name. */
	public Map<String, ICheckOption<?>> getOptions() {
		return options;
	}
}
