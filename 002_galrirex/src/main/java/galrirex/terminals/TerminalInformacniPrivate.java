/*
 * Information terminal subclass with no overrides: its constructor forwards all arguments
 * unchanged to TerminalInformacni, so a chip read shows info there.
 */
package galrirex.terminals;

/**
 * Information terminal of type 32; shows as type 3.
 */
public class TerminalInformacniPrivate extends TerminalInformacni {

    public TerminalInformacniPrivate(int adress, int type, boolean hasGraphicalDisplay, int placeID, int terminalId, int resetAfter, String volume) {
        super(adress, type, hasGraphicalDisplay, placeID, terminalId, resetAfter, volume);
    }
}
