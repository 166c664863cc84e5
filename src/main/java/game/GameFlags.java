/*
 * Three global switches in static fields; only hidden starts true.
 */
package game;

public final class GameFlags {

	public static boolean active;
	public static boolean locked;
	public static boolean hidden;

	static {
		GameFlags.hidden = true;
		GameFlags.locked = false;
		GameFlags.active = false;
	}
	
}
