/**
 * Stand-in for the dongle vendor's driver class, which Dongle loads by name. It is a hardware
 * device that is not rebuilt here: no dongle is ever attached, so every call answers NOT_FOUND.
 */
public class Rockey4ND {

	/** The non-zero code that the stand-in returns: no dongle found. */
	public static final short NOT_FOUND = 3;

	public short Rockey(short function, short[] handle, int[] lp1, int[] lp2, short[] p1, short[] p2,
			short[] p3, short[] p4, byte[] buffer) {
		return NOT_FOUND;
	}
}
