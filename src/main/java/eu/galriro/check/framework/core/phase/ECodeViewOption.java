package eu.galriro.check.framework.core.phase;

/**
 * The views on a file's code a check can work on: with or without the filtered (ignored) regions of the text, and
 * before or after preprocessing.
 */
public enum ECodeViewOption {

	/** The tokens of the whole text. */
	UNFILTERED(ETextViewOption.UNFILTERED_CONTENT),

	/** The tokens of the text without its filtered regions. */
	FILTERED(ETextViewOption.FILTERED_CONTENT),

	/** The preprocessed tokens of the whole text. */
	UNFILTERED_PREPROCESSED(ETextViewOption.UNFILTERED_CONTENT),

	/** The preprocessed tokens of the text without its filtered regions. */
	FILTERED_PREPROCESSED(ETextViewOption.FILTERED_CONTENT);

	/** The text the view's tokens are scanned from. */
	public final ETextViewOption textView;

	/** Constructor. */
	ECodeViewOption(ETextViewOption textView) {
		this.textView = textView;
	}

	/** The views on a file's text. */
	public enum ETextViewOption {

		/** The whole text. */
		UNFILTERED_CONTENT,

		/** The text without its filtered regions. */
		FILTERED_CONTENT
	}
}
