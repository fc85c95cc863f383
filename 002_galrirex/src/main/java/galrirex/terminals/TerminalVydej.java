package galrirex.terminals;

/**
 * Issuing terminal (types 1 and 13): a chip read issues a portion of the user's order for today.
 */
public class TerminalVydej extends TerminalBase {

    public TerminalVydej(int adress, int type, boolean hasGraphicalDisplay, int placeID, int terminalId, int resetAfter, String volume) {
        // An issuing terminal takes no mode, so Mode is always 0.
        setTerminal(adress, type, hasGraphicalDisplay, placeID, 0, terminalId, resetAfter, volume, null);
    }

    @Override
    protected int chipAction() {
        return issueMeal();
    }
}
