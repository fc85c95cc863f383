package galrirex.terminals;

/**
 * Access terminal (type 1024): lets in a user valid today and, when Mode is above 0, of the
 * category Mode.
 */
public class TerminalPevi extends TerminalBase {

    public TerminalPevi(int adress, int type, boolean hasGraphicalDisplay, int placeID, int mode, int terminalId, int resetAfter, String volume) {
        setTerminal(adress, type, hasGraphicalDisplay, placeID, mode, terminalId, resetAfter, volume, null);
    }

    @Override
    protected int chipAction() {
        // With Mode 0 or below, the category is never checked, so any user found is let in.
        if (mode > 0 && getUser().getKategorie() != mode) {
            LOGGER.info(getTerminalID() + " Stravnik " + getUser().getId() + " neni kategorie " + mode);
            return deny();
        }
        LOGGER.info(getTerminalID() + " Vstup stravnika " + getUser().getId());
        getDisplay().nullDisplay();
        getDisplay().setEXPosition(getUser().getName(), 1);
        getDisplay().setEXPosition("Vstup povolen", 3);
        endAction();
        return 1;
    }

    @Override
    protected int unknownChipAction() {
        return deny();
    }

    private int deny() {
        getDisplay().nullDisplay();
        getDisplay().setEXPosition("Vstup zakázán", 3);
        return 0;
    }
}
