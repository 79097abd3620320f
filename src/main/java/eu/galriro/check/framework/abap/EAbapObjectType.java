package eu.galriro.check.framework.abap;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Enumeration of a couple of abap object types.
 */
@ExportToTypeScript
public enum EAbapObjectType {

	/** ABAP report */
	PROG(false),

	/** ABAP OO class */
	CLAS(false),

	/** Global interface definition */
	INTF(false),

	/** Function group, a set of function modules */
	FUGR(false),

	/** A function module within a function group */
	FMOD(false),

	/** Enhancement implementation */
	ENHO(false),

	/** Type group */
	TYPE(true),

	/** Authorization object */
	SUSO(false),

	/** Transaction */
	TRAN(false),

	/** DOMA - most base ddic element */
	DOMA(true),

	/** DTEL - value type, domain reference */
	DTEL(true),

	/** STRU - structure */
	STRU(true),

	/** TABL - database table */
	TABL(true),

	/** TTYP - table type */
	TTYP(true),

	/** VIEW - database view */
	VIEW(true),

	/** Fallback for names that match no other object type */
	UNKNOWN(false),

	/** CDS-related sources.
	 * DDLS - data definition
	 * DDLX - data definition meta data
	 * DCLS - access control
	 * SRVD - service definition
	 * BDEF - behaviour definition */
	DDLS(false), DDLX(false), DCLS(false), SRVD(false), BDEF(false);

	/** Set of abap data types. */
	public static final EnumSet<EAbapObjectType> ALL_ABAP_DATA_TYPES = EnumSet.of(CLAS, INTF, DTEL, STRU, TABL, TTYP,
			TYPE, VIEW, DDLS, DDLX, DCLS, SRVD, BDEF);

	/** Set of ddic-related data type. */
	public static final EnumSet<EAbapObjectType> ALL_DDIC_DATA_TYPES = EnumSet.of(CLAS, INTF, DTEL, STRU, TABL, TTYP,
			VIEW);

	/** Set of object-oriented objects. */
	public static final EnumSet<EAbapObjectType> ALL_OO_TYPES = EnumSet.of(CLAS, INTF);

	/** Set of include-like objects. */
	public static final EnumSet<EAbapObjectType> ALL_INCLUDE_TYPES = EnumSet.of(PROG, FUGR);

	/** Set of classic and modern database entities. */
	public static final EnumSet<EAbapObjectType> ALL_DATABASE_ENTITY_TYPES = EnumSet.of(TABL, VIEW, DDLS);

	/** Returns the {@link EAbapObjectType} with the given name, or {@link #UNKNOWN} if none matches. */
	public static EAbapObjectType getValue(String sourceTypeToFind) {
		// This matches the constant name exactly and is case-sensitive. Unlike valueOf, a null or
		// unmatched name yields UNKNOWN instead of throwing.
		return Arrays.stream(values()).filter(type -> type.name().equals(sourceTypeToFind)).findFirst().orElse(UNKNOWN);
	}

	/** Set of all CDS-related object types. */
	private static final Set<EAbapObjectType> CDS_OBJECT_TYPES = EnumSet.of(BDEF, DCLS, DDLS, SRVD);

	/** Set of all DDIC-related object types. */
	private static final Set<EAbapObjectType> DDIC_OBJECT_TYPES = EnumSet.of(DOMA, DTEL, STRU, TABL, TTYP, VIEW);

	/** True if the type is related to the ABAP dictionary. */
	private final boolean isDictionary;

	/** Constructor */
	private EAbapObjectType(boolean isDictionary) {
		// The static sets such as DDIC_OBJECT_TYPES are still null while the enum constants are
		// being constructed. That is why the dictionary flag comes from the constructor argument.
		this.isDictionary = isDictionary;
	}

	/** Returns whether the type is related to the ABAP dictionary. */
	public boolean isDictionary() {
		return isDictionary;
	}

	/** Returns the file suffix used by the Melnevo exporter for this object type. */
	public String getMelnevoExporterFileSuffix() {
		// The suffix depends only on set membership, not on isDictionary. TYPE is a dictionary
		// type but still gets ".abap". DDLX is outside CDS_OBJECT_TYPES, so it reaches its own
		// branch, and UNKNOWN falls through to ".abap".
		if (DDIC_OBJECT_TYPES.contains(this)) {
			return ".abap_ddic";
		} else if (CDS_OBJECT_TYPES.contains(this)) {
			return ".abap_cds";
		} else if (this == EAbapObjectType.DDLX) {
			return ".abap_ddlx";
		} else {
			return ".abap";
		}
	}
}
