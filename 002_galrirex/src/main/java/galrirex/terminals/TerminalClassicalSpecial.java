package galrirex.terminals;

/**
 * Type given in issue 3.
 */
public class TerminalClassicalSpecial extends TerminalBaseButton {

    public TerminalClassicalSpecial(int adress, int type, boolean hasGraphicalDisplay, int placeID, int mode, int terminalId, int resetAfter, String volume, String configuration) {
        setTerminal(adress, type, hasGraphicalDisplay, placeID, mode, terminalId, resetAfter, volume, configuration);
    }

    @Override
    protected int chipAction() {
        return 0;
    }
}
