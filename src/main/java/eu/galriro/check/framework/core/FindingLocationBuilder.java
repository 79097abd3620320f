package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/** Builds the locations of findings in the file a check runs on. */
public class FindingLocationBuilder {

	/** The context of the file. */
	private final ICheckContext context;

	/** Constructor. */
	public FindingLocationBuilder(ICheckContext context) {
		this.context = context;
	}

	/** Returns the location of the whole file. */
	public ElementLocation forElement() {
		return new ElementLocation(context.getUniformPath());
	}

	/** Returns the region of all tokens of the entity, its children included. */
	public TextRegionLocation forEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		return betweenTokens(tokens.getFirst(), CollectionUtils.getLast(tokens));
	}

	/** Returns the region of the entity's tokens that start on its first line. */
	public TextRegionLocation forEntityFirstLine(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		IToken lastOnFirstLine = tokens.getFirst();
		for (IToken token : tokens) {
			if (token.getLineNumber() != lastOnFirstLine.getLineNumber()) {
				break;
			}
			lastOnFirstLine = token;
		}
		return new TextRegionLocation(context.getUniformPath(), tokens.getFirst().getOffset(),
				lastOnFirstLine.getEndOffset(), lastOnFirstLine.getLineNumber(), lastOnFirstLine.getLineNumber());
	}

	/** Returns the region of the token. */
	public TextRegionLocation forToken(IToken token) {
		return betweenTokens(token, token);
	}

	/** Returns the region from the first to the last of the tokens; empty if there are no tokens. */
	public Optional<TextRegionLocation> forTokens(List<IToken> tokens) {
		if (tokens.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(betweenTokens(tokens.getFirst(), CollectionUtils.getLast(tokens)));
	}

	/** Returns the region from the start of the first to the end of the last token. */
	public TextRegionLocation betweenTokens(IToken first, IToken last) {
		return new TextRegionLocation(context.getUniformPath(), first.getOffset(), last.getEndOffset(),
				first.getLineNumber(), last.getLineNumber() + countLineBreaks(last.getText()));
	}

	/** Returns the given line, from its first to its last character. */
	public TextRegionLocation forLine(int line) {
		return forLines(line, line);
	}

	/** Returns the given lines (inclusive), from the first character of the first to the last of the last. */
	public TextRegionLocation forLines(int startLine, int endLine) {
		String text = context.getTextContent(ETextViewOption.UNFILTERED_CONTENT);
		int startOffset = getLineStartOffset(text, startLine);
		int endOffset = getLineStartOffset(text, endLine + 1) - 1;
		while (endOffset > startOffset && (text.charAt(endOffset) == '\n' || text.charAt(endOffset) == '\r')) {
			endOffset--;
		}
		return new TextRegionLocation(context.getUniformPath(), startOffset, endOffset, startLine, endLine);
	}

	/**
	 * Returns the region between the given offsets (end inclusive) of the file's text in the given view, with the
	 * lines counted in that text.
	 */
	public TextRegionLocation betweenOffsets(int startOffset, int endOffset, ETextViewOption view) {
		String text = context.getTextContent(view);
		return new TextRegionLocation(context.getUniformPath(), startOffset, endOffset,
				1 + countLineBreaks(text.substring(0, startOffset)), 1 + countLineBreaks(text.substring(0, endOffset)));
	}

	/** Returns the offset at which the given 1-based line starts; the text's length for lines after its end. */
	private static int getLineStartOffset(String text, int line) {
		int offset = 0;
		for (int currentLine = 1; currentLine < line; currentLine++) {
			offset = text.indexOf('\n', offset) + 1;
			if (offset == 0) {
				return text.length();
			}
		}
		return offset;
	}

	/** Returns the number of line feeds in the text. */
	private static int countLineBreaks(String text) {
		return (int) text.chars().filter(character -> character == '\n').count();
	}

	/** Returns the location of a Simulink block in its model file, named by the block's id. */
	public QualifiedNameLocation forSimulinkBlock(SimulinkBlock block) {
		return new QualifiedNameLocation(block.getModel().getUniformPath(), block.getId());
	}

	/** Returns the location of a Simulink line in its model file, named by its ports. */
	public QualifiedNameLocation forSimulinkLine(SimulinkLine line) {
		return new QualifiedNameLocation(line.getContainer().getModel().getUniformPath(), line.toString());
	}

	/** Returns the location of a Stateflow node in its model file. */
	public QualifiedNameLocation forStateflowNode(StateflowNodeBase node) {
		return new QualifiedNameLocation(node.getChart().getMachine().getModel().getUniformPath(),
				node.buildQualifiedName());
	}

	/** Returns the location of a Stateflow transition in its model file. */
	public QualifiedNameLocation forStateflowTransition(StateflowTransition transition) {
		return new QualifiedNameLocation(transition.accessChart().getMachine().getModel().getUniformPath(),
				transition.buildQualifiedName());
	}

	/** Returns the location of an entry of a Simulink data dictionary in its file, named by the entry's name. */
	public QualifiedNameLocation forSimulinkDataDictionaryEntry(ISimulinkDataDictionaryEntry entry) {
		return new QualifiedNameLocation(entry.getDataDictionary().getUniformPath(), entry.getName());
	}
}
