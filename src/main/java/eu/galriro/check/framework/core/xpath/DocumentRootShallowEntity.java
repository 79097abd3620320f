package eu.galriro.check.framework.core.xpath;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serial;
import java.util.List;

/**
 * The root of a file's entity tree: an entity without tokens whose children are the file's top-level entities
 * (which keep <code>null</code> as their parent). Absolute XPath expressions start here.
 */
public class DocumentRootShallowEntity extends ShallowEntity {

	/** Version for serialization. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** Creates the root of the element with the given name; its children are set afterwards. */
	public DocumentRootShallowEntity(String elementName) {
		super(EShallowEntityType.MODULE, "document root", elementName, List.of(), 0);
	}
}
