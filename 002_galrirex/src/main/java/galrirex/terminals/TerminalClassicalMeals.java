/*
 * Classical terminal subclass with no overrides: its constructor forwards all arguments unchanged
 * to TerminalClassical, so mode and configuration pick the action there.
 */
package galrirex.terminals;

/**
 * Classical terminal of type 23; works as type 2.
 */
public class TerminalClassicalMeals extends TerminalClassical {

    public TerminalClassicalMeals(int adress, int type, boolean hasGraphicalDisplay, int placeID, int mode, int terminalId, int resetAfter, String volume, String configuration) {
        super(adress, type, hasGraphicalDisplay, placeID, mode, terminalId, resetAfter, volume, configuration);
    }
}
