/*
 * Access terminal subclass with no overrides: the constructor hands all arguments, mode included,
 * unchanged to TerminalPevi, which supplies its behaviour.
 */
package galrirex.terminals;

/**
 * Access terminal of type 1050; works as type 1024.
 */
public class TerminalOrbisPristupAreal extends TerminalPevi {

    public TerminalOrbisPristupAreal(int adress, int type, boolean hasGraphicalDisplay, int placeID, int mode, int terminalId, int resetAfter, String volume) {
        super(adress, type, hasGraphicalDisplay, placeID, mode, terminalId, resetAfter, volume);
    }
}
