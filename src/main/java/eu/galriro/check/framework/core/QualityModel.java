/*
 * Defines a fixed two-level quality model in which each category enum constant owns an ordered,
 * unmodifiable list of group constants, and each group carries a display name. Lookups run in both
 * directions over these constants: EGroup.fromName maps a display string to a group, and
 * EGroup.getCategory scans every category's group list to find the owner. No state changes after
 * class initialization, so the lookups have no required call order. The nested name classes repeat
 * the display names as plain string constants. They are not tied to the enums by code.
 */
package eu.galriro.check.framework.core;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/** Represents the quality model, including provided categories and groups. */
public class QualityModel {

	/** Describes the available categories. */
	public enum ECategory {

		/**
		 * Each constant passes its display name first and then its groups in the order getGroups
		 * will return them. Checked against the group list, no group is listed under two
		 * categories, so getCategory has at most one match. CODE_REVIEW and CYCLOMATIC_COMPLEXITY
		 * are listed under none.
		 */
		ARCHITECTURE("Architecture", EGroup.ARCHITECTURE_CONFORMANCE, EGroup.ARCHITECTURE_GUIDELINES, EGroup.ARCHITECTURE_VIOLATION),
		COMPREHENSIBILITY("Comprehensibility", EGroup.BAD_PRACTICE, EGroup.CODE_ORGANIZATION, EGroup.DESIGN_FLAWS, EGroup.EXCEPTION_HANDLING, EGroup.EXPLICIT_FINDINGS_MANAGEMENT, EGroup.FORMATTING, EGroup.MEMBER_ORDERING, EGroup.MODERNIZATION, EGroup.NAMING, EGroup.TEST_EXPRESSIVENESS, EGroup.UNUSED_CODE),
		CORRECTNESS("Correctness", EGroup.API_MISUSE, EGroup.COMPATIBILITY, EGroup.CONCURRENCY, EGroup.CUSTOMIZATION, EGroup.DISABLED_TESTS, EGroup.DISCOURAGED_APIS, EGroup.ERROR_PRONE_PRACTICES, EGroup.IMPRECISE_LANGUAGE, EGroup.MEMORY_LEAKS, EGroup.NAME_SHADOWING, EGroup.POSSIBLE_BUGS, EGroup.RESOURCE_LEAKS),
		DOCUMENTATION("Documentation", EGroup.COMMENT_COMPLETENESS, EGroup.COMMENT_QUALITY, EGroup.LICENSING_HEADERS, EGroup.MALFORMED_COMMENTS, EGroup.TASK_TAGS, EGroup.TRACEABILITY),
		REDUNDANCY("Redundancy", EGroup.CODE_CLONES, EGroup.MODEL_CLONES, EGroup.REDUNDANT_LITERALS, EGroup.SPECIFICATION_CLONES),
		SECURITY("Security", EGroup.ACCIDENTAL_DATA_EXPOSURE, EGroup.AUTOMATED_CODE_MANIPULATION, EGroup.CRITICAL_AND_SUSPICIOUS_STATEMENTS, EGroup.CROSS_CLIENT_ACCESS, EGroup.DIRECTORY_TRAVERSAL,
				EGroup.EXTERNAL_ENTITIES, EGroup.HARD_CODED_CREDENTIALS, EGroup.INSUFFICIENT_AUTHORITY_CHECKS, EGroup.POTENTIAL_INJECTION, EGroup.UNSANITIZED_USER_INPUT,
				EGroup.USAGE_OF_SYSTEM_FIELDS, EGroup.WEAK_CRYPTOGRAPHY),
		STRUCTURE("Structure", EGroup.BLOCKS_IN_SUBSYSTEM, EGroup.COMPLEXITY, EGroup.EXCESSIVE_MEMBERS, EGroup.EXCESSIVE_PARAMETERS, EGroup.EXCESSIVE_TEST_STEP, EGroup.FILE_LENGTH, EGroup.FILE_SIZE,
				EGroup.LIBRARY_LINKS, EGroup.LOOPS, EGroup.MATLAB_FUNCTIONS, EGroup.MAXIMUM_BLOCKS_IN_SUBSYSTEM, EGroup.METHOD_LENGTH, EGroup.MODEL_NESTING_DEPTH, EGroup.MODULE_LENGTH,
				EGroup.NESTING_DEPTH, EGroup.S_FUNCTIONS, EGroup.STATEFLOW_CHARTS, EGroup.SUBSYSTEMS),
		/**
		 * Deprecation does not remove the constant from values(), so getCategory still returns
		 * TESTING for TEST_COVERAGE, and code that loops over all categories still visits it.
		 */
		@Deprecated
		TESTING("Testing", EGroup.TEST_COVERAGE),
		TESTABILITY("Testability", EGroup.HARD_CODED_CONFIGURATION),
		USABILITY("Usability", EGroup.ACCESSIBILITY, EGroup.LOCALIZATION),
		ERROR_HANDLING("Error Handling", EGroup.ASSERTIONS, EGroup.EXCEPTION_DESIGN, EGroup.IMPRECISE_HANDLING, EGroup.IMPRECISE_SIGNALLING, EGroup.LOGGING),
		EFFICIENCY("Efficiency", EGroup.BINARY_SIZE, EGroup.MEMORY_PERFORMANCE, EGroup.RUNTIME_PERFORMANCE),
		/**
		 * Like TESTING, this deprecated category still takes part in values() and therefore in
		 * getCategory, which returns PROBLEMS for MODEL_ADVISOR.
		 */
		@Deprecated
		PROBLEMS("Problems", EGroup.MODEL_ADVISOR);

		// The category name
		private final String name;

		// The list of groups belonging to this category
		private final List<EGroup> groups;

		/** Private Constructor. */
		private ECategory(String name, EGroup... groups) {
			this.name = name;
			// List.of builds an unmodifiable list and throws on a null element, so a null in any
			// constant's group list would make enum initialization fail. A constant with no groups
			// would get an empty list.
			this.groups = List.of(groups);
		}

		/** Returns the name of the category. */
		public String getName() {
			return name;
		}

		/** Returns all groups of the category. */
		public List<EGroup> getGroups() {
			// The list is unmodifiable, so a caller's add or remove throws
			// UnsupportedOperationException. It includes deprecated groups; for example,
			// ARCHITECTURE returns three groups, and two of them (ARCHITECTURE_GUIDELINES and
			// ARCHITECTURE_VIOLATION) are deprecated.
			return groups;
		}
	}

	/** Describes the available groups. */
	public enum EGroup {

		/**
		 * The string argument is the display name that getName returns and fromName matches. It
		 * differs from the constant's own Enum.name(): API_MISUSE.name() is "API_MISUSE", but
		 * getName() is "API Misuse".
		 */
		ACCESSIBILITY("Accessibility"),
		@Deprecated
		ACCIDENTAL_DATA_EXPOSURE("Accidental Data Exposure"),
		API_MISUSE("API Misuse"),
		ARCHITECTURE_CONFORMANCE("Architecture Conformance"),
		@Deprecated
		ARCHITECTURE_GUIDELINES("Architecture Guidelines"),
		@Deprecated
		ARCHITECTURE_VIOLATION("Architecture Violation"),
		ASSERTIONS("Assertions"),
		AUTOMATED_CODE_MANIPULATION("Automated Code Manipulation"),
		BAD_PRACTICE("Bad Practice"),
		BLOCKS_IN_SUBSYSTEM("Blocks in Subsystem"),
		CODE_CLONES("Code Clones"),
		@Deprecated
		CODE_ORGANIZATION("Code Organization"),
		/**
		 * The display name is spelled "Code review" with a lowercase r. Because fromName compares
		 * exactly, fromName("Code Review") returns empty. No category lists this group, so
		 * getCategory also returns empty for it.
		 */
		@Deprecated
		CODE_REVIEW("Code review"),
		COMMENT_COMPLETENESS("Comment Completeness"),
		COMMENT_QUALITY("Comment Quality"),
		COMPATIBILITY("Compatibility"),
		COMPLEXITY("Complexity"),
		CONCURRENCY("Concurrency"),
		CRITICAL_AND_SUSPICIOUS_STATEMENTS("Critical and Suspicious Statements"),
		CROSS_CLIENT_ACCESS("Cross-Client Access"),
		@Deprecated
		CUSTOMIZATION("Customization"),
		/**
		 * No category lists this group, so getCategory returns an empty Optional for it rather
		 * than COMPLEXITY.
		 */
		@Deprecated
		CYCLOMATIC_COMPLEXITY("Cyclomatic Complexity"),
		DESIGN_FLAWS("Design Flaws"),
		DIRECTORY_TRAVERSAL("Directory Traversal"),
		DISABLED_TESTS("Disabled Tests"),
		DISCOURAGED_APIS("Discouraged APIs"),
		ERROR_PRONE_PRACTICES("Error-prone Practices"),
		EXCEPTION_DESIGN("Exception Design"),
		@Deprecated
		EXCEPTION_HANDLING("Exception Handling"),
		EXCESSIVE_MEMBERS("Excessive Members"),
		EXCESSIVE_PARAMETERS("Excessive Parameters"),
		EXCESSIVE_TEST_STEP("Excessive Test Step"),
		EXPLICIT_FINDINGS_MANAGEMENT("Explicit Findings Management"),
		EXTERNAL_ENTITIES("External Entities"),
		FILE_LENGTH("File Length"),
		@Deprecated
		FILE_SIZE("File Size"),
		FORMATTING("Formatting"),
		HARD_CODED_CONFIGURATION("Hard-coded Configuration"),
		HARD_CODED_CREDENTIALS("Hard-Coded Credentials"),
		IMPRECISE_HANDLING("Imprecise Handling"),
		IMPRECISE_LANGUAGE("Imprecise Language"),
		IMPRECISE_SIGNALLING("Imprecise Signalling"),
		INSUFFICIENT_AUTHORITY_CHECKS("Insufficient Authority Checks"),
		LIBRARY_LINKS("Library Links"),
		LICENSING_HEADERS("Licensing Headers"),
		LOCALIZATION("Localization"),
		LOGGING("Logging"),
		LOOPS("Loops"),
		MALFORMED_COMMENTS("Malformed Comments"),
		MATLAB_FUNCTIONS("MATLAB Functions"),
		@Deprecated
		MAXIMUM_BLOCKS_IN_SUBSYSTEM("Maximum Blocks in Subsystem"),
		MEMBER_ORDERING("Member Ordering"),
		MEMORY_LEAKS("Memory Leaks"),
		MEMORY_PERFORMANCE("Memory Performance"),
		METHOD_LENGTH("Method Length"),
		@Deprecated
		MODEL_ADVISOR("Model Advisor"),
		MODEL_CLONES("Model Clones"),
		MODEL_NESTING_DEPTH("Model Nesting Depth"),
		MODERNIZATION("Modernization"),
		MODULE_LENGTH("Module Length"),
		NAME_SHADOWING("Name Shadowing"),
		NAMING("Naming"),
		NESTING_DEPTH("Nesting Depth"),
		POTENTIAL_INJECTION("Potential Injection"),
		POSSIBLE_BUGS("Possible Bugs"),
		REDUNDANT_LITERALS("Redundant Literals"),
		RESOURCE_LEAKS("Resource Leaks"),
		RUNTIME_PERFORMANCE("Runtime Performance"),
		S_FUNCTIONS("S-Functions"),
		SPECIFICATION_CLONES("Specification Clones"),
		STATEFLOW_CHARTS("Stateflow Charts"),
		SUBSYSTEMS("Subsystems"),
		TASK_TAGS("Task Tags"),
		@Deprecated
		TEST_COVERAGE("Test Coverage"),
		@Deprecated
		TEST_EXPRESSIVENESS("Test Expressiveness"),
		TRACEABILITY("Traceability"),
		UNSANITIZED_USER_INPUT("Unsanitized User Input"),
		UNUSED_CODE("Unused Code"),
		USAGE_OF_SYSTEM_FIELDS("Usage of System Fields"),
		WEAK_CRYPTOGRAPHY("Weak Cryptography"),
		/**
		 * This constant comes after WEAK_CRYPTOGRAPHY, outside alphabetical order. Adding new
		 * constants at the end keeps the ordinals of all earlier constants unchanged, while
		 * inserting one elsewhere shifts every later ordinal.
		 */
		BINARY_SIZE("Binary Size");

		// The group name
		private final String name;

		/** Private Constructor. */
		private EGroup(String name) {
			this.name = name;
		}

		/** Returns the name of the group. */
		public String getName() {
			// This returns the display string, not the Enum constant name. Persisting or comparing
			// one while looking up with the other will not match.
			return name;
		}

		/**
		 * Returns the {@link EGroup} represented by the given group name; returns
		 * an empty {@link Optional} if no such group exists.
		 */
		public static Optional<EGroup> fromName(String name) {
			// This is a linear scan over values() in declaration order using case-sensitive
			// String.equals on the display name. For example, "API Misuse" returns API_MISUSE, but
			// "api misuse" or "API_MISUSE" returns empty. A null argument also returns empty,
			// because equals(null) is false, and it does not throw.
			return Arrays.stream(EGroup.values())
				.filter(group -> group.name.equals(name))
				.findFirst();
		}

		/**
		 * Returns the {@link ECategory} of this group; returns an empty {@link
		 * Optional} if there is no such category.
		 */
		public Optional<ECategory> getCategory() {
			// This scans the categories in declaration order and checks each category's group list
			// with contains. For example, WEAK_CRYPTOGRAPHY is found in SECURITY, and
			// TEST_COVERAGE resolves to the deprecated TESTING. Each call repeats the scan, and
			// nothing is cached.
			return Arrays.stream(ECategory.values())
				.filter(category -> category.getGroups().contains(this))
				.findFirst();
		}
	}

	/** Represents the names of the available categories. */
	public static class CategoryNames {
		/**
		 * These are compile-time string constants, so they can appear where Java requires
		 * constants, such as annotation values or switch labels. Their values only match
		 * ECategory's display names because they are written the same way in both places. Renaming
		 * a category in one place and not the other breaks that match silently.
		 */
		public static final String ARCHITECTURE = "Architecture";
		public static final String COMPREHENSIBILITY = "Comprehensibility";
		public static final String CORRECTNESS = "Correctness";
		public static final String DOCUMENTATION = "Documentation";
		public static final String REDUNDANCY = "Redundancy";
		public static final String SECURITY = "Security";
		public static final String STRUCTURE = "Structure";
		public static final String TESTING = "Testing";
		public static final String TESTABILITY = "Testability";
		public static final String USABILITY = "Usability";
		public static final String ERROR_HANDLING = "Error Handling";
		public static final String EFFICIENCY = "Efficiency";
		public static final String PROBLEMS = "Problems";
	}

	/** Represents the names of the available groups. */
	public static class GroupNames {
		/**
		 * These constants repeat EGroup's display names as literals, so passing one to
		 * EGroup.fromName resolves to the matching group. For example, GroupNames.API_MISUSE
		 * yields EGroup.API_MISUSE. A spelling difference between the two places would make
		 * fromName return empty.
		 */
		public static final String ACCESSIBILITY = "Accessibility";
		public static final String ACCIDENTAL_DATA_EXPOSURE = "Accidental Data Exposure";
		public static final String API_MISUSE = "API Misuse";
		public static final String ARCHITECTURE_CONFORMANCE = "Architecture Conformance";
		public static final String ARCHITECTURE_GUIDELINES = "Architecture Guidelines";
		public static final String ARCHITECTURE_VIOLATION = "Architecture Violation";
		public static final String ASSERTIONS = "Assertions";
		public static final String AUTOMATED_CODE_MANIPULATION = "Automated Code Manipulation";
		public static final String BAD_PRACTICE = "Bad Practice";
		public static final String BLOCKS_IN_SUBSYSTEM = "Blocks in Subsystem";
		public static final String CODE_CLONES = "Code Clones";
		public static final String CODE_ORGANIZATION = "Code Organization";
		/**
		 * The lowercase r matches EGroup.CODE_REVIEW's display name exactly. That exact match is
		 * what lets fromName resolve this constant.
		 */
		public static final String CODE_REVIEW = "Code review";
		public static final String COMMENT_COMPLETENESS = "Comment Completeness";
		public static final String COMMENT_QUALITY = "Comment Quality";
		public static final String COMPATIBILITY = "Compatibility";
		public static final String COMPLEXITY = "Complexity";
		public static final String CONCURRENCY = "Concurrency";
		public static final String CRITICAL_AND_SUSPICIOUS_STATEMENTS = "Critical and Suspicious Statements";
		public static final String CROSS_CLIENT_ACCESS = "Cross-Client Access";
		public static final String CUSTOMIZATION = "Customization";
		public static final String CYCLOMATIC_COMPLEXITY = "Cyclomatic Complexity";
		public static final String DESIGN_FLAWS = "Design Flaws";
		public static final String DIRECTORY_TRAVERSAL = "Directory Traversal";
		public static final String DISABLED_TESTS = "Disabled Tests";
		public static final String DISCOURAGED_APIS = "Discouraged APIs";
		public static final String ERROR_PRONE_PRACTICES = "Error-prone Practices";
		public static final String EXCEPTION_DESIGN = "Exception Design";
		public static final String EXCEPTION_HANDLING = "Exception Handling";
		public static final String EXCESSIVE_MEMBERS = "Excessive Members";
		public static final String EXCESSIVE_PARAMETERS = "Excessive Parameters";
		public static final String EXCESSIVE_TEST_STEP = "Excessive Test Step";
		public static final String EXPLICIT_FINDINGS_MANAGEMENT = "Explicit Findings Management";
		public static final String EXTERNAL_ENTITIES = "External Entities";
		public static final String FILE_LENGTH = "File Length";
		public static final String FILE_SIZE = "File Size";
		public static final String FORMATTING = "Formatting";
		public static final String HARD_CODED_CONFIGURATION = "Hard-coded Configuration";
		public static final String HARD_CODED_CREDENTIALS = "Hard-Coded Credentials";
		public static final String IMPRECISE_HANDLING = "Imprecise Handling";
		public static final String IMPRECISE_LANGUAGE = "Imprecise Language";
		public static final String IMPRECISE_SIGNALLING = "Imprecise Signalling";
		public static final String INSUFFICIENT_AUTHORITY_CHECKS = "Insufficient Authority Checks";
		public static final String LIBRARY_LINKS = "Library Links";
		public static final String LICENSING_HEADERS = "Licensing Headers";
		public static final String LOCALIZATION = "Localization";
		public static final String LOGGING = "Logging";
		public static final String LOOPS = "Loops";
		public static final String MALFORMED_COMMENTS = "Malformed Comments";
		public static final String MATLAB_FUNCTIONS = "MATLAB Functions";
		public static final String MAXIMUM_BLOCKS_IN_SUBSYSTEM = "Maximum Blocks in Subsystem";
		public static final String MEMBER_ORDERING = "Member Ordering";
		public static final String MEMORY_LEAKS = "Memory Leaks";
		public static final String MEMORY_PERFORMANCE = "Memory Performance";
		public static final String METHOD_LENGTH = "Method Length";
		public static final String MODEL_ADVISOR = "Model Advisor";
		public static final String MODEL_CLONES = "Model Clones";
		public static final String MODEL_NESTING_DEPTH = "Model Nesting Depth";
		public static final String MODERNIZATION = "Modernization";
		public static final String MODULE_LENGTH = "Module Length";
		public static final String NAME_SHADOWING = "Name Shadowing";
		public static final String NAMING = "Naming";
		public static final String NESTING_DEPTH = "Nesting Depth";
		public static final String POTENTIAL_INJECTION = "Potential Injection";
		public static final String POSSIBLE_BUGS = "Possible Bugs";
		public static final String REDUNDANT_LITERALS = "Redundant Literals";
		public static final String RESOURCE_LEAKS = "Resource Leaks";
		public static final String RUNTIME_PERFORMANCE = "Runtime Performance";
		public static final String S_FUNCTIONS = "S-Functions";
		public static final String SPECIFICATION_CLONES = "Specification Clones";
		public static final String STATEFLOW_CHARTS = "Stateflow Charts";
		public static final String SUBSYSTEMS = "Subsystems";
		public static final String TASK_TAGS = "Task Tags";
		@Deprecated
		public static final String TEST_COVERAGE = "Test Coverage";
		public static final String TEST_EXPRESSIVENESS = "Test Expressiveness";
		public static final String TRACEABILITY = "Traceability";
		public static final String UNSANITIZED_USER_INPUT = "Unsanitized User Input";
		public static final String UNUSED_CODE = "Unused Code";
		public static final String USAGE_OF_SYSTEM_FIELDS = "Usage of System Fields";
		public static final String WEAK_CRYPTOGRAPHY = "Weak Cryptography";
		public static final String BINARY_SIZE = "Binary Size";
	}

}
