package galrirex.terminals;

/**
 * Minute-meal terminal (type 4): orders as type 5, but the meal on the button for today; with
 * orderType true the order is issued at once, with false it is issued at an issuing terminal.
 */
public class TerminalMinutka extends TerminalObjednavka {

    public TerminalMinutka(int adress, int type, boolean hasGraphicalDisplay, int placeID, int terminalId, int resetAfter, String volume, boolean orderType) {
        super(adress, type, hasGraphicalDisplay, placeID, terminalId, resetAfter, volume);
        // 0 makes every check in order() and the inserted Datum refer to today instead of
        // tomorrow.
        this.interval = 0;
        // true writes VydanoKusu = 1 on insert.
        this.orderType = orderType;
    }
}
