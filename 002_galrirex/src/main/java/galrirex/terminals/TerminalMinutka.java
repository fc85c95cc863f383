package galrirex.terminals;

/**
 * Type given in issue 3.
 */
public class TerminalMinutka extends TerminalBaseButton {

    protected boolean orderType;

    public TerminalMinutka(int adress, int type, boolean hasGraphicalDisplay, int placeID, int terminalId, int resetAfter, String volume, boolean orderType) {
        setTerminal(adress, type, hasGraphicalDisplay, placeID, 0, terminalId, resetAfter, volume, null);
        this.orderType = orderType;
    }

    @Override
    protected int chipAction() {
        return 0;
    }
}
