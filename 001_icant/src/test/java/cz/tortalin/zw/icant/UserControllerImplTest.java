/*
 * Exercises each job of the controller against a fresh fixture, logged in as diner 1 with
 * useDonation=1. Results are read straight from the database: row() gives an order's counts,
 * stats() the action codes StatisticsFunction wrote, and credit comes from the session's User or
 * from a fresh recomputation. login() builds a new session and controller. Settings it writes stay
 * in rtr_setting, so later logins in the same test keep the earlier settings.
 */
package cz.tortalin.zw.icant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.tortalin.zw.icant.db.UserController;
import cz.tortalin.zw.icant.functions.SecurityFunction;
import galrirex.user.User;

/**
 * Each job of UserControllerImpl through its own code, for diner 1 (credit 200) logged in.
 */
public class UserControllerImplTest {

    private IcantDatabase db;
    private SecurityFunction sf;
    private UserController uc;
    private String day;

    @Before
    public void setUp() throws Exception {
        db = new IcantDatabase();
        day = db.day;
        login("useDonation=1");
    }

    @After
    public void tearDown() {
        // Only tests that built a Faces have a current FacesContext to release.
        if (javax.faces.context.FacesContext.getCurrentInstance() != null) {
            javax.faces.context.FacesContext.getCurrentInstance().release();
        }
    }

    private void login(String... settings) throws Exception {
        sf = db.login("novak", "heslo", settings);
        uc = sf.getUserController();
    }

    private String id(int chod) throws Exception {
        // Assumes one order of that course for diner 1; if there are more, the first row wins.
        return db.value("SELECT Objednavka_Id FROM tobjednavky WHERE Stravnik_Id = 1 AND Chod_Id = " + chod);
    }

    /** Kusu/KusuC1/KusuC2/Platne of diner's order of the meal, or null. */
    private String row(int stravnik, int chod) throws Exception {
        // CONCAT_WS skips NULL columns, so null here means there is no such order.
        return db.value("SELECT CONCAT_WS('/', Kusu, KusuC1, KusuC2, Platne) FROM tobjednavky WHERE Stravnik_Id = "
                + stravnik + " AND Chod_Id = " + chod);
    }

    private String stats() throws Exception {
        return db.value("SELECT GROUP_CONCAT(Typ ORDER BY Statistika_Id) FROM tstatistiky");
    }

    @Test
    public void ordersAndReorders() throws Exception {
        // Before any order, the first portion is subsidised at 30; once it is ordered, PocetKusuDo
        // 1 for symbol 1 is used up, so the next portion costs 80.
        assertEquals(30, uc.getCenaChodu(day, 10, 1), 0.001);
        assertTrue(uc.makeOrder(day, "10"));
        assertEquals("1/1/0/1", row(1, 10));
        // 200 - 30 = 170.
        assertEquals(170, sf.getUser().getZustatekKreditu(), 0.001);
        assertEquals(80, uc.getCenaChodu(day, 10, 1), 0.001);

        // Reordering course 11 replaces course 10, which has the same TypChodu; 11 is again the
        // first subsidised portion, so credit stays at 170.
        assertTrue(uc.makeOrder(day, "11", 1, true));
        assertNull(row(1, 10));
        assertEquals("1/1/0/1", row(1, 11));
        assertEquals(170, sf.getUser().getZustatekKreditu(), 0.001);
        // Two order actions are logged; removing the replaced order is not logged as a cancel.
        assertEquals("1,1", stats());
    }

    @Test
    public void addsAndRemovesOnePortion() throws Exception {
        uc.makeOrder(day, "10");
        assertTrue(uc.plusOrder(day, id(10)));
        assertEquals("2/1/1/1", row(1, 10));
        // 200 - 30 - 80 = 90 once the second portion is full-price.
        assertEquals(90, uc.actualizeZustatekKreditu(), 0.001);
        assertTrue(uc.minusOrder(day, id(10)));
        assertEquals("1/1/0/1", row(1, 10));
        assertEquals(170, uc.actualizeZustatekKreditu(), 0.001);
        // a portion already handed out is not removed, and nothing is refunded
        db.execute("UPDATE tobjednavky SET VydanoKusu = 1");
        // With VydanoKusu 1, the only remaining portion has been handed out, so minus is refused.
        assertFalse(uc.minusOrder(day, id(10)));
        assertEquals(170, sf.getUser().getZustatekKreditu(), 0.001);
        // Order, plus and minus are logged; the refused minus logs nothing.
        assertEquals("1,3,4", stats());
    }

    @Test
    public void cancelsWithAndWithoutPlatne() throws Exception {
        uc.makeOrder(day, "10");
        // Without useValidity, the cancelled row is deleted and the 30 comes back.
        assertTrue(uc.deleteOrder(day, id(10)));
        assertNull(row(1, 10));
        assertEquals(200, sf.getUser().getZustatekKreditu(), 0.001);
        assertEquals("1,2", stats());

        // useDonation=1 from setUp stays in rtr_setting. With useValidity, a new order starts at
        // Platne 0, and cancelling marks it -1 instead of deleting it.
        login("useValidity=1");
        uc.makeOrder(day, "10");
        assertEquals("1/1/0/0", row(1, 10));
        assertTrue(uc.deleteOrder(day, id(10)));
        assertEquals("1/1/0/-1", row(1, 10));
        assertTrue(uc.hasNeplatneOrder(day, "10"));
        // The cancelled order no longer counts as ordered for symbol 1.
        assertFalse(uc.hasTypeOrdered(day, "10", "1"));
        assertEquals(200, uc.actualizeZustatekKreditu(), 0.001);
        uc.makeOrder(day, "10");
        // hasNeplatneOrder turning false shows that no cancelled order of course 10 is left after
        // ordering it again.
        assertFalse(uc.hasNeplatneOrder(day, "10"));
        assertTrue(uc.hasTypeOrdered(day, "11", "1"));
        // With course 10 ordered, the check is true for symbol 1 and false for symbol 2.
        assertFalse(uc.hasTypeOrdered(day, "10", "2"));
        assertEquals("1/1/0/1", row(1, 10));
    }

    @Test
    public void ordersWholeDay() throws Exception {
        // a course on a menu not approved, and one at another place, are not the diner's menu
        db.execute("INSERT INTO tchody (Chod_Id, ChodTxt, TypChodu) VALUES (30, 'Salát', 3), (40, 'Moučník', 4)",
                "INSERT INTO rtr_sablony (variant, id_misto, objednatdo, zrusitdo, platiOd, platiDo)"
                        + " VALUES (30, 1, '10:00', '10:00', '2020-01-01', '2099-12-31'), (40, 1, '10:00', '10:00', '2020-01-01', '2099-12-31')",
                "INSERT INTO jidlo (Id_misto, Datum, cid, schvaleno) VALUES (1, '" + day + "', 30, 0), (2, '" + day + "', 40, 1)");
        // Course 10 plus one course of each other type on the diner's approved menu at place 1,
        // which is only course 20; course 11 has the same type as 10 and is skipped.
        assertTrue(uc.makeAllDayOrder(day, "10"));
        assertEquals("1/1/0/1", row(1, 10));
        assertEquals("1/1/0/1", row(1, 20));
        assertNull(row(1, 11));
        assertNull(row(1, 30));
        assertNull(row(1, 40));
        // 200 - 30 - 5 = 165, as each is the first subsidised portion of its symbol.
        assertEquals(165, uc.actualizeZustatekKreditu(), 0.001);
    }

    @Test
    public void offersWithdrawsAndTakesFromExchange() throws Exception {
        // Diner 2 gets its own session and controller on the same database.
        UserController eva = db.login("mala", "tajne").getUserController();
        eva.makeOrder(day, "10");
        String evasOrder = db.value("SELECT Objednavka_Id FROM tobjednavky WHERE Stravnik_Id = 2");
        assertTrue(eva.plusBurza(day, evasOrder));
        assertEquals("1", db.value("SELECT Burza FROM tobjednavky WHERE Stravnik_Id = 2"));
        assertTrue(eva.minusBurza(day, evasOrder));
        assertEquals("0", db.value("SELECT Burza FROM tobjednavky WHERE Stravnik_Id = 2"));
        // With the offer withdrawn, there is nothing to take.
        assertFalse(uc.getBurza(day, "10", "2", "1"));
        eva.plusBurza(day, evasOrder);

        // The order moves to diner 1 at the subsidised 30, and diner 2's credit returns to 200.
        assertTrue(uc.getBurza(day, "10", "2", "1"));
        assertEquals("1/1/0/1", row(1, 10));
        assertNull(row(2, 10));
        assertEquals(170, sf.getUser().getZustatekKreditu(), 0.001);
        assertEquals(200, eva.actualizeZustatekKreditu(), 0.001);
        // One order by diner 2, then offer, withdraw, offer and take, each logged as code 5; the
        // refused take logs nothing.
        assertEquals("1,5,5,5,5", stats());
    }

    @Test
    public void takesFromTheChosenDinersOffer() throws Exception {
        // Diners 2 and 3 both offer course 10, and diner 2 offered earlier.
        db.execute("INSERT INTO tstravnici (Stravnik_Id, Jmeno, Prijmeni, Kategorie_Id, StravnikVydejna_Id, PlatnostOd)"
                + " VALUES (3, 'Petr', 'Dvořák', 1, 1, '2020-01-01')",
                "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, Burza, BurzaDatumCas) VALUES"
                        + " (2, 1, '" + day + "', 10, 1, 1, '2020-01-01 10:00'), (3, 1, '" + day + "', 10, 1, 1, '2020-01-02 10:00')");
        // The offer of the chosen diner 3 is taken, not the older one from diner 2.
        assertTrue(uc.getBurza(day, "10", "3", "1"));
        assertNull(row(3, 10));
        assertEquals("1/0/0/1", row(2, 10));
        // the chosen diner's offer is gone: nothing is taken although another offer is left
        assertFalse(uc.getBurza(day, "10", "3", "1"));
        // After the refused second take, diner 1 still holds one portion and diner 2's offer is
        // untouched.
        assertEquals("1/1/0/1", row(1, 10));
        assertEquals("1/0/0/1", row(2, 10));
        // Charged once: 200 - 30.
        assertEquals(170, sf.getUser().getZustatekKreditu(), 0.001);
    }

    @Test
    public void takesOnlyOnePortionPerMealWhenCategorySaysSo() throws Exception {
        db.execute("UPDATE tkategorie SET JednoJidlo = 1");
        // A new login so that the session picks up the JednoJidlo change.
        login();
        UserController eva = db.login("mala", "tajne").getUserController();
        uc.makeOrder(day, "10");
        eva.makeOrder(day, "10");
        eva.plusBurza(day, db.value("SELECT Objednavka_Id FROM tobjednavky WHERE Stravnik_Id = 2"));
        // Diner 1 already has course 10, so taking another portion of it is refused and both
        // orders stay as they were.
        assertFalse(uc.getBurza(day, "10", "2", "1"));
        assertEquals("1/1/0/1", row(1, 10));
        assertEquals("1/1/0/1", row(2, 10));
    }

    @Test
    public void refusesOrderWithoutCreditOrPastTimeLimit() throws Exception {
        db.execute("UPDATE tplatby SET Castka = 20 WHERE Stravnik_Id = 1");
        // The new login reloads the credit, now 20, which is below the 30 price.
        login();
        assertFalse(uc.makeOrder(day, "10"));
        assertNull(row(1, 10));

        // With KontrolovatKredit 0 and MaxKredit -100, the same order goes through.
        db.execute("UPDATE tstravnici SET KontrolovatKredit = 0, MaxKredit = -100 WHERE Stravnik_Id = 1");
        login();
        assertTrue(uc.makeOrder(day, "10"));

        String yesterday = IcantDatabase.date(-1);
        // Yesterday is past its ordering limit. The row inserted next then shows that cancel and
        // minus are refused too, with Kusu and credit unchanged.
        assertFalse(uc.makeOrder(yesterday, "11"));
        db.execute("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (1, 1, '" + yesterday + "', 20, 1)");
        double credit = sf.getUser().getZustatekKreditu();
        assertFalse(uc.deleteOrder(yesterday, id(20)));
        assertFalse(uc.minusOrder(yesterday, id(20)));
        assertEquals("1", db.value("SELECT Kusu FROM tobjednavky WHERE Chod_Id = 20"));
        assertEquals(credit, sf.getUser().getZustatekKreditu(), 0.001);
    }

    @Test
    public void computesCreditBalanceAndPeriod() throws Exception {
        uc.makeOrder(day, "10");
        uc.plusOrder(day, id(10));
        uc.makeOrder(day, "20");
        // With useDonation=1 the balance is 200 - 30 - 80 - 10 = 80; course 20 is full-price
        // because the two course 10 portions used up pocetdot 2.
        assertEquals(80, uc.getZustatekKreditu(1), 0.001);
        login("useDonation=0");
        // useDonation=0 charges every portion at Cena1: 200 - 30 - 30 - 5 = 135.
        assertEquals(135, uc.getZustatekKreditu(1), 0.001);

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // The balance up to the order day is 80; up to three days ahead, before the order, it is
        // only the 200 payment; for the order day alone it is again 80.
        assertEquals(80, uc.getZustatekKreditu(f.parse(day)), 0.001);
        assertEquals(200, uc.getZustatekKreditu(1, null, f.parse(IcantDatabase.date(3))), 0.001);
        assertEquals(80, uc.getZustatekKreditu(1, f.parse(day), f.parse(day)), 0.001);
    }

    @Test
    public void creditTakesDinersOwnLatestClosing() throws Exception {
        db.execute("INSERT INTO tuzaverka (Stravnik_Id, DatumUzaverky, ZustatekKontaUz) VALUES (1, '2021-01-01', 10), (1, '2021-02-01', 50),"
                + " (2, '2022-01-01', 7)");
        // Only diner 1's latest closing, 50, is taken, plus the 200 payment; the earlier 10 and
        // diner 2's 7 are ignored.
        assertEquals(250, uc.getZustatekKreditu(1), 0.001);
        login("useDonation=0");
        assertEquals(250, uc.getZustatekKreditu(1), 0.001);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // A period starting after that closing gives the same 250.
        assertEquals(250, uc.getZustatekKreditu(1, f.parse("2023-01-01"), f.parse(day)), 0.001);
    }

    @Test
    public void computesMonthlyConsumption() throws Exception {
        db.execute("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, KusuC1, KusuC2) VALUES (1, 1, CURDATE(), 10, 2, 1, 1)");
        // One subsidised and one full portion today: 30 + 80 = 110.
        assertEquals(110, uc.actualizeMesicniSpotreba(), 0.001);
    }

    @Test
    public void looksUpPlaceOrderSourceAndLimits() throws Exception {
        assertEquals("Jídelna", uc.getVydejnaName("1"));
        assertNull(uc.getVydejnaName("9"));
        uc.makeOrder(day, "10");
        try (Connection con = db.dataSource.getConnection()) {
            // An order placed by makeOrder has source 3, an unknown order gives 0, and a course
            // with no limit rows gives a null limit.
            assertEquals(3, uc.getTypObjednavky(Integer.parseInt(id(10)), con));
            assertEquals(0, uc.getTypObjednavky(999, con));
            assertNull(uc.getLimit(day, 99, 1, con));
        }
    }

    @Test
    public void cancelAndPlusFollowHighestPriorityLimit() throws Exception {
        // a lower-priority limit of the meal that closed ordering and cancelling ten days before
        db.execute("INSERT INTO rtr_sablony (variant, id_misto, id_kategorie, objednatdo, zrusitdo, daysObjednat, daysZrusit, platiOd, platiDo, Priority)"
                + " VALUES (10, 1, 0, '10:00', '10:00', 10, 10, '2020-01-01', '2099-12-31', -1)");
        // The added limit of priority -1 would already be past, yet order, plus and cancel still
        // succeed, so the default-priority limit rules.
        assertTrue(uc.makeOrder(day, "10"));
        assertTrue(uc.plusOrder(day, id(10)));
        assertTrue(uc.deleteOrder(day, id(10)));
    }

    @Test
    public void savesSettingsAndChangesPassword() throws Exception {
        User user = sf.getUser();
        user.setMobil("777123456");
        user.setEmail("jan@example.cz");
        // The action saves the phone and e-mail and stays on the page.
        assertNull(uc.userSaveSettingAction());
        assertEquals("777123456 jan@example.cz", db.value("SELECT CONCAT(StravnikGSM, ' ', `StravnikE-Mail`) FROM tstravnici WHERE Stravnik_Id = 1"));

        user.setPasswordcurrent("spatne");
        user.setPassword("nove");
        // A wrong current password gives the error text.
        assertTrue(uc.passwordSaveSetting().contains("nezadano spravne"));
        user.setPasswordcurrent("heslo");
        // The action needs a current FacesContext to post its message under
        // passwordSetting:errorMessage.
        IcantDatabase.Faces faces = new IcantDatabase.Faces(sf);
        assertEquals("Zmena hesla byla uspesne provedena", uc.passwordSaveSettingAction());
        assertEquals("[passwordSetting:errorMessage: Zmena hesla byla uspesne provedena]", faces.messages.toString());
        // The new password is stored, and zmenenyUdaje is set to 1.
        assertEquals("nove 1", db.value("SELECT CONCAT(StravnikPassword, ' ', zmenenyUdaje) FROM tstravnicistat WHERE Stravnik_Id = 1"));
        // An anonymous subclass that reuses this controller logs in with the new password.
        assertTrue(new SecurityFunction() {{ setUserController(uc); }}.login("novak", "nove"));
    }

    @Test
    public void findsLastOrderDateOnlineAndOffline() throws Exception {
        // With lastOrderAvailable unset there is no date; with 1 it stays null until an order
        // exists and then gives that order's day.
        assertNull(uc.getLastOrderDate());
        login("lastOrderAvailable=1");
        assertNull(uc.getLastOrderDate());
        uc.makeOrder(day, "10");
        assertEquals(day, new SimpleDateFormat("yyyy-MM-dd").format(uc.getLastOrderDate()));

        login("lastOrderAvailable=2");
        db.execute("INSERT INTO pavpoctyobj VALUES (1, '2024-03-01', '2024-03-05', NULL, NULL, NULL), (2, '2025-01-01', NULL, NULL, NULL, NULL)");
        // With 2, the date comes from diner 1's row of pavpoctyobj, its second date value; diner
        // 2's row is ignored.
        assertEquals("2024-03-05", new SimpleDateFormat("yyyy-MM-dd").format(uc.getLastOrderDate()));
        // an empty date counts as 2010-01-01
        db.execute("UPDATE pavpoctyobj SET dto = NULL, dts = NULL WHERE oscis = 1");
        assertEquals("2010-01-01", new SimpleDateFormat("yyyy-MM-dd").format(uc.getLastOrderDate()));
    }

    @Test
    public void startsOnInitialDateSkippingWeekendUnlessServed() throws Exception {
        // Days from today to the next Saturday, or 0 on a Saturday.
        int toSaturday = (Calendar.SATURDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
        login("initialDayIncrement=" + toSaturday, "useWeekends=1");
        assertEquals(IcantDatabase.date(toSaturday), uc.getInitialDateIncrement());
        login("useWeekends=0");
        // Without weekends, the Saturday start moves to the Monday after; initialDayIncrement
        // stays from the previous login.
        assertEquals(IcantDatabase.date(toSaturday + 2), uc.getInitialDateIncrement());
        login("initialDayIncrement=" + (toSaturday + 1));
        // A Sunday start also moves to the Monday.
        assertEquals(IcantDatabase.date(toSaturday + 2), uc.getInitialDateIncrement());
    }

    @Test
    public void recomputesSubsidiesFromTodayOn() throws Exception {
        uc.makeOrder(day, "10");
        uc.plusOrder(day, id(10));
        String yesterday = IcantDatabase.date(-1);
        db.execute("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (1, 1, '" + yesterday + "', 20, 1),"
                + " (2, 1, '" + day + "', 20, 1)",
                "UPDATE tobjednavky SET KusuC1 = 0, KusuC2 = 0");
        // The action returns null. From today on, diner 1's course 10 is split 1/1 again and diner
        // 2's course 20 gets 1/0, while yesterday's order keeps the zeroed counts.
        assertNull(uc.service_prepocetDotaciAction());
        assertEquals("2/1/1/1", row(1, 10));
        assertEquals("1/1/0/1", row(2, 20));
        assertEquals("1/0/0/1", row(1, 20));
    }
}
