package galrirex.terminals;

/**
 * Type given in issue 3.
 */
public class TerminalDochazkaMarkTime extends TerminalBaseButton {

    public TerminalDochazkaMarkTime(int adress, int type, boolean hasGraphicalDisplay, int placeID, int terminalId, int resetAfter, String volume) {
        setTerminal(adress, type, hasGraphicalDisplay, placeID, 0, terminalId, resetAfter, volume, null);
    }

    @Override
    protected int chipAction() {
        return 0;
    }
}
