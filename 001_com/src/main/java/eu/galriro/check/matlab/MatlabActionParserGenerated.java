package eu.galriro.check.matlab;
import java_cup.runtime.Scanner;
import java_cup.runtime.SymbolFactory;
import java_cup.runtime.lr_parser;

public  class MatlabActionParserGenerated extends lr_parser {

	/**
	 * Returns the class holding the symbol constants.
	 */
	public final Class getSymbolContainer() {
		return SymbolConstants.class;
	}

	@Deprecated
	public MatlabActionParserGenerated() {}

    @Deprecated
	public MatlabActionParserGenerated(Scanner s) {
		super(s);
	}

	public MatlabActionParserGenerated(Scanner s, SymbolFactory sf) {
		super(s,sf);
	}

    protected static final short _production_table[][] =
        unpackFromStrings(new String[] {
"",
    });

	@Override
    public short[][] production_table() {return _production_table;}

}
