package galrirex.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Price look-ups of the router.
 */
public class SelectDao {

    private static final Logger LOGGER = Logger.getLogger(SelectDao.class);

    private final DBManager dbmanager;

    public SelectDao(DBManager dbmanager) {
        this.dbmanager = dbmanager;
    }

    /**
     * The price of the diner's numberOfMeals-th further portion of the meal on that day: the
     * subsidised Cena1VcetneDPH for a DotChod meal while the day's subsidised portions stay within
     * the category's pocetdot and, of the meal's terminal symbol, within PocetKusuDo; else
     * Cena2VcetneDPH.
     */
    public double getMealPriceByChod(java.util.Date date, int stravnikId, int chodId, int numberOfMeals) {
        // Index 0 of the result is the price.
        return findPrice(date, stravnikId, chodId, numberOfMeals)[0];
    }

    /**
     * Whether the diner's next portion of the meal on that day is subsidised by the rule that
     * getMealPriceByChod prices it with, so that it goes to KusuC1 (else KusuC2).
     */
    public boolean isSubsidisedByChod(java.util.Date date, int stravnikId, int chodId) {
        // numberOfMeals 0 asks about the very next portion.
        return findPrice(date, stravnikId, chodId, 0)[1] > 0;
    }

    /**
     * The price of that portion and 1 when it is subsidised, else 0. A meal without a price for
     * the diner costs 100, as the web part prices it.
     */
    private double[] findPrice(java.util.Date date, int stravnikId, int chodId, int numberOfMeals) {
        // SQL DATE compares only the day, so the time of day in date does not matter.
        java.sql.Date day = new java.sql.Date(date.getTime());
        // Placeholders 1–3 belong to kusDen, 4–6 to kusSymbol, 7 is the diner, 8 the meal, 9–10
        // the price validity. Both counts take only orders with Platne >= 0 of DotChod meals
        // priced for the diner's category. The newest valid price row wins.
        String sql = "SELECT tcenik.DotChod, tcenik.PocetKusuDo, tcenik.Cena1VcetneDPH, tcenik.Cena2VcetneDPH, tkategorie.pocetdot,"
                + " (SELECT IFNULL(SUM(o.Kusu), 0) FROM tobjednavky o JOIN tcenik c ON c.Chod_Id = o.Chod_Id AND c.Kategorie_Id = tstravnici.Kategorie_Id"
                + "  WHERE o.Stravnik_Id = tstravnici.Stravnik_Id AND o.Datum = ? AND o.Platne >= 0 AND c.DotChod = 1"
                + "  AND c.PlatnostCenyOd <= ? AND (c.PlatnostCenyDo IS NULL OR c.PlatnostCenyDo >= ?)) AS kusDen,"
                + " (SELECT IFNULL(SUM(o.Kusu), 0) FROM tobjednavky o JOIN tcenik c ON c.Chod_Id = o.Chod_Id AND c.Kategorie_Id = tstravnici.Kategorie_Id"
                + "  JOIN tchody ch ON ch.Chod_Id = o.Chod_Id"
                + "  WHERE o.Stravnik_Id = tstravnici.Stravnik_Id AND o.Datum = ? AND o.Platne >= 0 AND c.DotChod = 1"
                + "  AND c.PlatnostCenyOd <= ? AND (c.PlatnostCenyDo IS NULL OR c.PlatnostCenyDo >= ?)"
                + "  AND ch.SymbolTerminalu = (SELECT SymbolTerminalu FROM tchody WHERE Chod_Id = tcenik.Chod_Id)) AS kusSymbol"
                + " FROM tstravnici JOIN tkategorie ON tkategorie.Kategorie_Id = tstravnici.Kategorie_Id"
                + " JOIN tcenik ON tcenik.Kategorie_Id = tstravnici.Kategorie_Id"
                + " WHERE tstravnici.Stravnik_Id = ? AND tcenik.Chod_Id = ?"
                + " AND tcenik.PlatnostCenyOd <= ? AND (tcenik.PlatnostCenyDo IS NULL OR tcenik.PlatnostCenyDo >= ?)"
                + " ORDER BY tcenik.PlatnostCenyOd DESC LIMIT 1";
        // An unreachable database throws IllegalStateException here, outside the try, so it does
        // not become the 0 price.
        Statement stm = dbmanager.getStatement();
        PreparedStatement pstm = null;
        ResultSet rs = null;
        try {
            pstm = stm.getConnection().prepareStatement(sql);
            // The first six placeholders are all the day. Reordering the subqueries means changing
            // this binding.
            for (int i = 1; i <= 6; i++) {
                pstm.setDate(i, day);
            }
            pstm.setInt(7, stravnikId);
            pstm.setInt(8, chodId);
            pstm.setDate(9, day);
            pstm.setDate(10, day);
            rs = pstm.executeQuery();
            if (!rs.next()) {
                LOGGER.warn("Nenalezena cena chodu " + chodId + " pro stravnika " + stravnikId);
                // With no price row, the portion costs 100 and is not subsidised.
                return new double[] { 100.0, 0 };
            }
            // numberOfMeals is added to both counts. With kusDen 1 and pocetdot 3, numberOfMeals 1
            // gives 3 <= 3, so Cena1 applies. numberOfMeals 2 gives 4 > 3, so Cena2 applies.
            return isSubsidised(rs.getBoolean("DotChod"), rs.getInt("kusDen") + numberOfMeals, rs.getInt("pocetdot"),
                    rs.getInt("kusSymbol") + numberOfMeals, rs.getInt("PocetKusuDo"))
                    ? new double[] { rs.getDouble("Cena1VcetneDPH"), 1 } : new double[] { rs.getDouble("Cena2VcetneDPH"), 0 };
        } catch (SQLException e) {
            LOGGER.error("Chyba pri zjistovani ceny chodu", e);
            // A database error prices the portion at 0, not subsidised.
            return new double[] { 0.0, 0 };
        } finally {
            // This also closes the statement taken from DBManager. Close errors are ignored.
            try {
                if (rs != null) rs.close();
                if (pstm != null) pstm.close();
                stm.close();
            } catch (SQLException ignore) {
            }
        }
    }

    /**
     * The subsidy rule of both parts: a further portion of a DotChod meal is subsidised while the
     * subsidised portions already taken that day stay under pocetdot and, of its terminal symbol,
     * under PocetKusuDo.
     */
    public static boolean isSubsidised(boolean dotChod, int kusDen, int pocetDot, int kusSymbol, int pocetKusuDo) {
        // Both limits must hold, and a meal that is not DotChod is never subsidised. With
        // PocetKusuDo 2, kusSymbol 1 is subsidised (2 <= 2) but kusSymbol 2 is not.
        return dotChod && kusSymbol + 1 <= pocetKusuDo && kusDen + 1 <= pocetDot;
    }
}
