package galrirex.terminals;

/**
 * Ordering terminal of type 6: orders as type 5, but an order of the meal already there gets one
 * more portion instead of a refusal.
 */
public class TerminalObjednavkaMoreMesses extends TerminalObjednavka {

    public TerminalObjednavkaMoreMesses(int adress, int type, boolean hasGraphicalDisplay, int placeID, int terminalId, int resetAfter, String volume) {
        super(adress, type, hasGraphicalDisplay, placeID, terminalId, resetAfter, volume);
    }

    /**
     * A positive id skips "Již objednáno" and increases Kusu on that row instead.
     */
    @Override
    protected int existingOrder(int meal) {
        return hasUserSpecifiedOrdered(interval, meal);
    }
}
