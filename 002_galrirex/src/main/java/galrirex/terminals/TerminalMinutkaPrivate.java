/*
 * Minute-meal subclass with no overrides: the constructor forwards every argument, orderType
 * included, unchanged to TerminalMinutka, which sets the day and issue state.
 */
package galrirex.terminals;

/**
 * Minute-meal terminal of type 41; works as type 4.
 */
public class TerminalMinutkaPrivate extends TerminalMinutka {

    public TerminalMinutkaPrivate(int adress, int type, boolean hasGraphicalDisplay, int placeID, int terminalId, int resetAfter, String volume, boolean orderType) {
        super(adress, type, hasGraphicalDisplay, placeID, terminalId, resetAfter, volume, orderType);
    }
}
