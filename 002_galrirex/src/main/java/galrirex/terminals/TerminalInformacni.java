package galrirex.terminals;

/**
 * Information terminal (type 3): a chip read shows the user's name, credit and today's meal.
 */
public class TerminalInformacni extends TerminalBase {

    public TerminalInformacni(int adress, int type, boolean hasGraphicalDisplay, int placeID, int terminalId, int resetAfter, String volume) {
        // Mode 0 and no configuration: a chip read always shows info.
        setTerminal(adress, type, hasGraphicalDisplay, placeID, 0, terminalId, resetAfter, volume, null);
    }

    @Override
    protected int chipAction() {
        return showInfo();
    }
}
