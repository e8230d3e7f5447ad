/*
 * Stand-in for ZBar's Java API (see README): the symbols of the last scan.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
