package galrirex.terminals;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import galrirex.user.User;
import galrirex.util.StringConvertor;

/**
 * Ordering terminal of type 7: orders as type 5; after an order, when printing is on, writes the
 * date, the user and the meal to its printer device.
 */
public class TerminalObjednavkaPrinter extends TerminalObjednavka {

    /**
     * Every argument passes through unchanged; printing is decided in buttonAction.
     */
    public TerminalObjednavkaPrinter(int adress, int type, boolean hasGraphicalDisplay, int placeID, int terminalId, int resetAfter, String volume) {
        super(adress, type, hasGraphicalDisplay, placeID, terminalId, resetAfter, volume);
    }

    @Override
    protected int buttonAction(byte[] data) {
        // endAction zapomene stravnika, pro tisk si ho podrzime
        User user = getUser();
        // user is read first because the order ends the action. When it is null, super returns 0
        // and the user is not used.
        int result = super.buttonAction(data);
        // Only a completed order prints. Refusals and errors print nothing.
        if (result == 1 && printer) {
            Calendar day = Calendar.getInstance();
            // The printed date is the order day, interval days ahead.
            day.add(Calendar.DAY_OF_YEAR, interval);
            // tiskarna dostane text bez diakritiky, jako uctenka v MainPort.printableTerminal
            try (FileWriter out = new FileWriter(printerDevice, StandardCharsets.US_ASCII, true)) {
                out.write(StringConvertor.internationalToEnglish(new SimpleDateFormat("dd.MM.yyyy").format(day.getTime())
                        + "\n" + user.getName() + "\n" + getTempDisplayText() + "\n\n"));
            } catch (IOException e) {
                // A print failure is only logged. The order stays written and result is unchanged.
                LOGGER.error(getTerminalID() + " Chyba pri tisku na " + printerDevice, e);
            }
        }
        return result;
    }
}
