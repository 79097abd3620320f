package eu.galriro.check.abap_cds;

import com.melnevo.index.metadata.IFileMetadata;
import com.melnevo.index.metadata.abap.AbapFileMetadata;

import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.List;
import java.util.Locale;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Tells which kind of ABAP CDS object a file holds: the object type of its ABAP metadata if it has some, else the
 * kind of its definition (<code>define view</code>, <code>define role</code>, <code>define service</code>,
 * <code>annotate</code>).
 */
public final class AbapCdsCheckUtils {

	/** Hidden constructor. */
	private AbapCdsCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the file is an ABAP CDS access control (a role). */
	public static boolean isAbapCdsAccessControlObject(ITokenElementContext context) {
		return getObjectType(context) == EAbapObjectType.DCLS;
	}

	/** Returns whether the file is an ABAP CDS data definition (a view or entity). */
	public static boolean isAbapCdsViewDefinition(ITokenElementContext context) {
		return getObjectType(context) == EAbapObjectType.DDLS;
	}

	/** Returns whether the file is an ABAP CDS service definition. */
	public static boolean isAbapCdsServiceDefinition(ITokenElementContext context) {
		return getObjectType(context) == EAbapObjectType.SRVD;
	}

	/** Returns whether the file is an ABAP CDS metadata extension. */
	public static boolean isAbapCdsMetadataExtension(ITokenElementContext context) {
		return getObjectType(context) == EAbapObjectType.DDLX;
	}

	/** Returns the object type of an ABAP CDS file; {@link EAbapObjectType#UNKNOWN} for other files. */
	private static EAbapObjectType getObjectType(ITokenElementContext context) {
		if (context.getLanguage() != ELanguage.ABAP_CDS) {
			return EAbapObjectType.UNKNOWN;
		}
		for (IFileMetadata metadata : context.getFileMetadata()) {
			if (metadata instanceof AbapFileMetadata abapMetadata) {
				return abapMetadata.getObjectType();
			}
		}
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED).stream()
				.filter(token -> !TokenUtils.isCommentToken(token)).toList();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.ANNOTATE) {
				return EAbapObjectType.DDLX;
			}
			if (tokens.get(i).getType() == ETokenType.DEFINE) {
				return getDefinitionType(tokens.subList(i + 1, Math.min(i + 4, tokens.size())));
			}
		}
		return EAbapObjectType.UNKNOWN;
	}

	/** Returns the object type of a definition by the words after <code>define</code>. */
	private static EAbapObjectType getDefinitionType(List<IToken> words) {
		for (IToken word : words) {
			switch (word.getText().toLowerCase(Locale.ROOT)) {
			case "role", "accesspolicy":
				return EAbapObjectType.DCLS;
			case "service":
				return EAbapObjectType.SRVD;
			default:
				break;
			}
		}
		return EAbapObjectType.DDLS;
	}
}
