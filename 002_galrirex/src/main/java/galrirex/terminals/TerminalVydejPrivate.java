/*
 * Adds nothing to TerminalVydej: the constructor passes every argument on, so a chip read issues
 * exactly as there.
 */
package galrirex.terminals;

/**
 * Issuing terminal of type 12; issues as type 1.
 */
public class TerminalVydejPrivate extends TerminalVydej {

    public TerminalVydejPrivate(int adress, int type, boolean hasGraphicalDisplay, int placeID, int terminalId, int resetAfter, String volume) {
        super(adress, type, hasGraphicalDisplay, placeID, terminalId, resetAfter, volume);
    }
}
