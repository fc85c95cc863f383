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
import cz.zware.galrirex.utility.DateFunction;
import galrirex.comm.OrderLimit;

/**
 * The rules the jobs rest on: time limits, the subsidised split and the calendar dates.
 */
public class RulesTest {

    private static Date at(String dateTime) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateTime);
    }

    @Test
    public void orderLimitCountsWorkingDaysUnlessWeekendsOrAbsolute() throws Exception {
        Date monday = at("2024-06-10 00:00");
        OrderLimit limit = new OrderLimit(1, 0, Time.valueOf("10:00:00"), Time.valueOf("08:00:00"), false, false);
        assertFalse(limit.isLimitTimeOrderExceeded(monday, false, at("2024-06-07 10:00")));
        assertTrue(limit.isLimitTimeOrderExceeded(monday, false, at("2024-06-07 10:01")));
        assertTrue(limit.isLimitTimeOrderExceeded(monday, false, at("2024-06-09 08:00")));
        assertFalse(limit.isLimitTimeOrderExceeded(monday, true, at("2024-06-09 08:00")));
        assertTrue(limit.isLimitTimeOrderExceeded(monday, true, at("2024-06-09 10:01")));
        OrderLimit absolute = new OrderLimit(1, 0, Time.valueOf("10:00:00"), Time.valueOf("08:00:00"), true, false);
        assertFalse(absolute.isLimitTimeOrderExceeded(monday, false, at("2024-06-09 08:00")));

        assertFalse(limit.isLimitTimeCancelExceeded(monday, false, at("2024-06-10 07:59")));
        assertTrue(limit.isLimitTimeCancelExceeded(monday, false, at("2024-06-10 08:01")));
        OrderLimit twoDays = new OrderLimit(2, 2, null, Time.valueOf("12:00:00"), false, true);
        Date tuesday = at("2024-06-11 00:00");
        assertFalse(twoDays.isLimitTimeOrderExceeded(tuesday, false, at("2024-06-07 00:00")));
        assertTrue(twoDays.isLimitTimeOrderExceeded(tuesday, false, at("2024-06-07 00:01")));
        assertFalse(twoDays.isLimitTimeCancelExceeded(tuesday, false, at("2024-06-09 12:00")));
        assertTrue(twoDays.isLimitTimeCancelExceeded(tuesday, false, at("2024-06-09 12:01")));
        assertFalse(limit.isLimitTimeOrderExceeded(at("2099-01-05 00:00"), false));
        assertTrue(limit.isLimitTimeCancelExceeded(at("2020-01-06 00:00"), false));
    }

    @Test
    public void splitsSubsidisedPortionsAsTheyArePricedAndCreditSumsThem() throws Exception {
        IcantDatabase db = new IcantDatabase();
        String day = db.day;
        db.execute("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, Platne) VALUES"
                + " (1, 1, '" + day + "', 11, 1, -1), (1, 1, '" + day + "', 10, 2, 1), (1, 1, '" + day + "', 20, 1, 0),"
                + " (1, 1, '" + IcantDatabase.date(5) + "', 20, 1, 1)");
        assertTrue(new Donation().rewritePrices(1, day));
        assertEquals("0/0,1/1,0/1,0/0", db.value("SELECT GROUP_CONCAT(KusuC1, '/', KusuC2 ORDER BY Objednavka_Id) FROM tobjednavky"));
        UserController uc = db.login("novak", "heslo", "useDonation=1").getUserController();
        assertEquals(80, uc.actualizeZustatekKreditu(), 0.001);

        // the same portions ordered one by one are charged at the prices the split gives
        db.execute("DELETE FROM tobjednavky");
        uc = db.login("novak", "heslo").getUserController();
        uc.makeOrder(day, "10");
        uc.plusOrder(day, db.value("SELECT Objednavka_Id FROM tobjednavky"));
        uc.makeOrder(day, "20");
        assertEquals(80, uc.getUser().getZustatekKreditu(), 0.001);
        assertEquals(80, uc.actualizeZustatekKreditu(), 0.001);
    }

    @Test
    public void calendarDates() {
        assertTrue(DateFunction.isDate(2, 29, 2024));
        assertFalse(DateFunction.isDate(2, 29, 2023));
        assertFalse(DateFunction.isDate(4, 31, 2024));
        assertFalse(DateFunction.isDate(13, 1, 2024));
        assertEquals("2024-5-3", DateFunction.toDate(5, 3, 2024));
    }
}
