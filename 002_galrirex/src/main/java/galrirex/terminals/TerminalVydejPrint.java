package galrirex.terminals;

import galrirex.user.User;

/**
 * Issuing terminal with a receipt printer (type 11): issues as type 1, and after an issue, when
 * printing is on, MainPort prints the receipt on the terminal.
 */
public class TerminalVydejPrint extends TerminalVydej {

    public TerminalVydejPrint(int adress, int type, boolean hasGraphicalDisplay, int placeID, int terminalId, int resetAfter, String volume) {
        super(adress, type, hasGraphicalDisplay, placeID, terminalId, resetAfter, volume);
    }

    private boolean receipt = false;

    @Override
    protected int chipAction() {
        // The receipt prints the user's name, so the user stays until the next frame.
        User user = getUser();
        int result = issueMeal();
        // A receipt follows only a successful issue (result 1) with the printer on.
        receipt = printer && result == 1;
        if (receipt) {
            setUser(user);
        }
        return result;
    }

    @Override
    public int doAction(byte[] frame) {
        // Cleared before each frame, so isPrinteable reports only an issue made by the frame just
        // handled.
        receipt = false;
        return super.doAction(frame);
    }

    @Override
    public boolean isPrinteable() {
        return receipt;
    }
}
