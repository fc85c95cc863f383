package galrirex.terminals;

/**
 * Type given in issue 3.
 */
public class TerminalOrbisStrip2Chip extends TerminalBaseButton {

    public TerminalOrbisStrip2Chip(int adress, int type, boolean hasGraphicalDisplay, int placeID, int mode, int terminalId, int resetAfter, String volume) {
        setTerminal(adress, type, hasGraphicalDisplay, placeID, mode, terminalId, resetAfter, volume, null);
    }

    @Override
    protected int chipAction() {
        return 0;
    }
}
