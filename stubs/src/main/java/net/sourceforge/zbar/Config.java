/*
 * Stand-in for ZBar's Java API (see README): the scanner's configuration names.
 */
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 256;
	public static final int Y_DENSITY = 257;
}
