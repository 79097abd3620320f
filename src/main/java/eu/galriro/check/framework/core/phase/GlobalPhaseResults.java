package eu.galriro.check.framework.core.phase;

import eu.galriro.check.framework.core.CheckException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** The values that global extraction phases extracted from all files, which checks then look up. */
public class GlobalPhaseResults {

	/** The values of all files by phase. */
	private final Map<Class<?>, List<IExtractedValue<?>>> valuesByPhase = new HashMap<>();

	/** The values of all files by key, by phase, for phases that need access by value. */
	private final Map<Class<?>, Map<String, List<IExtractedValue<?>>>> valuesByKeyByPhase = new HashMap<>();

	/** Runs the phase on those of the given files whose language it handles and keeps its values. */
	public void run(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass,
			List<? extends ITokenElementContext> files) throws CheckException {
		IGlobalExtractionPhase<?, ?> phase;
		try {
			phase = phaseClass.getConstructor().newInstance();
		} catch (InvocationTargetException | InstantiationException | IllegalAccessException
				| NoSuchMethodException e) {
			throw new CheckException("Could not create phase " + phaseClass.getName(), e);
		}
		List<IExtractedValue<?>> values = new ArrayList<>();
		for (ITokenElementContext file : files) {
			if (phase.getLanguages().contains(file.getLanguage())) {
				values.addAll(phase.extract(file));
			}
		}
		valuesByPhase.put(phaseClass, values);
		if (phase.needsAccessByValue()) {
			valuesByKeyByPhase.put(phaseClass,
					values.stream().collect(Collectors.groupingBy(IExtractedValue::getValue)));
		}
	}

	/** Returns a lookup from a key to the values with that key of the given phase, which needs access by value. */
	@SuppressWarnings("unchecked")
	public <V> Function<String, List<V>> getValuesByKey(Class<?> phaseClass) {
		Map<String, List<IExtractedValue<?>>> valuesByKey = valuesByKeyByPhase.get(phaseClass);
		CCSMAssert.isNotNull(valuesByKey, () -> "Phase " + phaseClass.getName() + " has not run or is not accessed by value");
		return key -> (List<V>) valuesByKey.getOrDefault(key, List.of());
	}

	/** Returns the keys of all values of the given phase. */
	public List<String> listAllValues(Class<?> phaseClass) {
		List<IExtractedValue<?>> values = valuesByPhase.get(phaseClass);
		CCSMAssert.isNotNull(values, () -> "Phase " + phaseClass.getName() + " has not run");
		return values.stream().map(IExtractedValue::getValue).toList();
	}

	/** Returns a lookup from a file's uniform path to the values of the given phase extracted from that file. */
	@SuppressWarnings("unchecked")
	public <V> Function<String, List<V>> getValuesByPath(Class<?> phaseClass) {
		List<IExtractedValue<?>> values = valuesByPhase.get(phaseClass);
		CCSMAssert.isNotNull(values, () -> "Phase " + phaseClass.getName() + " has not run");
		Map<String, List<V>> valuesByPath = new HashMap<>();
		values.forEach(value -> valuesByPath.computeIfAbsent(value.getUniformPath(), path -> new ArrayList<>())
				.add((V) value));
		return path -> valuesByPath.getOrDefault(path, List.of());
	}
}
