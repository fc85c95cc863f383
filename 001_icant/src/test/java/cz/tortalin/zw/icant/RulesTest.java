/*
 * Checks two rules directly, without a session: OrderLimit's time checks for dates counted from
 * today, and Donation's per-portion split on a fresh fixture, whose result is then summed into the
 * diner's credit.
 */
package cz.tortalin.zw.icant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import cz.tortalin.zw.icant.db.UserController;
import cz.tortalin.zw.icant.functions.Donation;
import galrirex.comm.OrderLimit;

/**
 * The rules the jobs rest on: time limits and the subsidised split.
 */
public class RulesTest {

    private static Date midnight(int days) throws Exception {
        // Parsing the yyyy-MM-dd string gives local midnight of that day.
        return new SimpleDateFormat("yyyy-MM-dd").parse(IcantDatabase.date(days));
    }

    @Test
    public void orderLimitCountsWorkingDaysUnlessWeekendsOrAbsolute() throws Exception {
        // seven days back from in eight days: tomorrow, or before today in working days (any
        // seven days in a row hold two of a weekend)
        Date inEightDays = midnight(8);
        OrderLimit limit = new OrderLimit(7, 7, null, null, false, false);
        // As the comment above says, false as the second argument counts working days and finds
        // the limit past, while true counts every day and finds it still open.
        assertTrue(limit.isLimitTimeOrderExceeded(inEightDays, false));
        assertFalse(limit.isLimitTimeOrderExceeded(inEightDays, true));
        OrderLimit absolute = new OrderLimit(7, 7, null, null, true, false);
        // With the fifth constructor argument true, ordering stays open even with false, but
        // cancelling is past.
        assertFalse(absolute.isLimitTimeOrderExceeded(inEightDays, false));
        assertTrue(absolute.isLimitTimeCancelExceeded(inEightDays, false));

        OrderLimit sameDay = new OrderLimit(1, 0, null, Time.valueOf("23:59:59"), false, false);
        // Ordering and cancelling for today itself: cancelling with a 23:59:59 time is still open,
        // while ordering is past.
        assertFalse(sameDay.isLimitTimeCancelExceeded(midnight(0), true));
        assertTrue(sameDay.isLimitTimeOrderExceeded(midnight(0), true));
    }

    @Test
    public void splitsSubsidisedPortionsAsTheyArePricedAndCreditSumsThem() throws Exception {
        IcantDatabase db = new IcantDatabase();
        String day = db.day;
        db.execute("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, Platne) VALUES"
                + " (1, 1, '" + day + "', 11, 1, -1), (1, 1, '" + day + "', 10, 2, 1), (1, 1, '" + day + "', 20, 1, 0),"
                + " (1, 1, '" + IcantDatabase.date(5) + "', 20, 1, 1)");
        assertTrue(new Donation().rewritePrices(1, day));
        // Expected per order: the cancelled one untouched at 0/0; course 10 split 1/1 by
        // PocetKusuDo 1; course 20 with Platne 0 full at 0/1 because the day's pocetdot 2 is used
        // up; and the next day's order untouched.
        assertEquals("0/0,1/1,0/1,0/0", db.value("SELECT GROUP_CONCAT(KusuC1, '/', KusuC2 ORDER BY Objednavka_Id) FROM tobjednavky"));
        UserController uc = db.login("novak", "heslo", "useDonation=1").getUserController();
        // 200 paid minus 30 and 80 for course 10 and 10 for course 20 gives 80; the cancelled
        // order costs nothing.
        assertEquals(80, uc.actualizeZustatekKreditu(), 0.001);
    }
}
