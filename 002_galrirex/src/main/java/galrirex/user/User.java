/*
 * Holds one diner read from a single row of the SELECT join. The constructor copies the row's
 * columns into fields once, and the getters return them unchanged. The password, the current
 * password, the credit balance and the monthly spending are not read from the row: they start as
 * null or 0, and only their setters fill them. The timestamp records when the object was made.
 */
package galrirex.user;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * One diner, filled from tstravnici, tkategorie, tvydejny and tstravnicistat.
 */
public class User {

    /**
     * The diner's row; callers add their WHERE clause.
     */
    public static final String SELECT = "SELECT * FROM tstravnici"
            + " JOIN tkategorie ON tkategorie.Kategorie_Id = tstravnici.Kategorie_Id"
            + " LEFT JOIN tvydejny ON tvydejny.Vydejna_Id = tstravnici.StravnikVydejna_Id"
            + " LEFT JOIN tstravnicistat ON tstravnicistat.Stravnik_Id = tstravnici.Stravnik_Id";

    /**
     * Only a diner valid today counts.
     */
    public static final String VALID_TODAY = " AND tstravnici.PlatnostOd <= CURDATE()"
            + " AND (tstravnici.PlatnostDo IS NULL OR tstravnici.PlatnostDo = '0000-00-00' OR tstravnici.PlatnostDo >= CURDATE())";

    private int id;
    private String firstName;
    private String lastName;
    private String login;
    private String password;
    private String passwordcurrent;
    private String mobil;
    private String email;
    private int kategorie;
    private int vydejna;
    private String vydejnaName;
    private int velikostPorce;
    private int vlastnostChodu;
    private int specialniPravidlo;
    private boolean onlyOneMessPerMeal;
    private boolean hromadny;
    private boolean kontrolovatKredit;
    private double maxKredit;
    private double zustatekKreditu;
    private double mesicniSpotreba;
    /**
     * Set at construction, so it tells when the row was read, not when the diner's data last
     * changed.
     */
    private final Date timeStamp = new Date();

    /**
     * Reads the current row of a result set made from SELECT.
     */
    public User(ResultSet rs) throws SQLException {
        // Qualified because the join holds the same column name in more than one table:
        // Stravnik_Id is also in tstravnicistat, and Kategorie_Id also in tkategorie.
        id = rs.getInt("tstravnici.Stravnik_Id");
        firstName = rs.getString("Jmeno");
        lastName = rs.getString("Prijmeni");
        login = rs.getString("StravnikLoginName");
        mobil = rs.getString("StravnikGSM");
        email = rs.getString("StravnikE-Mail");
        kategorie = rs.getInt("tstravnici.Kategorie_Id");
        // tvydejny is left-joined, so a diner without a place gives VydejnaTxt as null, and getInt
        // returns 0 for a null StravnikVydejna_Id.
        vydejna = rs.getInt("StravnikVydejna_Id");
        vydejnaName = rs.getString("VydejnaTxt");
        velikostPorce = rs.getInt("velikostPorce");
        vlastnostChodu = rs.getInt("VlastnostChodu");
        specialniPravidlo = rs.getInt("SpecialniPravidlo");
        onlyOneMessPerMeal = rs.getBoolean("JednoJidlo");
        hromadny = rs.getBoolean("Hromadny");
        kontrolovatKredit = rs.getBoolean("KontrolovatKredit");
        maxKredit = rs.getDouble("MaxKredit");
    }

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Surname first: Prijmeni Novák and Jmeno Jan give "Novák Jan", the text the terminals put on
     * their display. A null part is concatenated as the text "null".
     */
    public String getName() {
        return lastName + " " + firstName;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordcurrent() {
        return passwordcurrent;
    }

    public void setPasswordcurrent(String passwordcurrent) {
        this.passwordcurrent = passwordcurrent;
    }

    public String getMobil() {
        return mobil;
    }

    public void setMobil(String mobil) {
        this.mobil = mobil;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getKategorie() {
        return kategorie;
    }

    public int getVydejna() {
        return vydejna;
    }

    public String getVydejnaName() {
        return vydejnaName;
    }

    public int getVelikostPorce() {
        return velikostPorce;
    }

    public int getVlastnostChodu() {
        return vlastnostChodu;
    }

    /**
     * One of GlobalSetting.SPEC_*, or 0.
     */
    public int getSpecialniPravidlo() {
        return specialniPravidlo;
    }

    public boolean isOnlyOneMessPerMeal() {
        return onlyOneMessPerMeal;
    }

    public boolean isHromadny() {
        return hromadny;
    }

    public boolean isKontrolovatKredit() {
        return kontrolovatKredit;
    }

    public double getMaxKredit() {
        return maxKredit;
    }

    /**
     * Stays 0 until setZustatekKreditu is called, since the constructor reads no balance.
     */
    public double getZustatekKreditu() {
        return zustatekKreditu;
    }

    public void setZustatekKreditu(double zustatekKreditu) {
        this.zustatekKreditu = zustatekKreditu;
    }

    public void setMesicniSpotreba(double mesicniSpotreba) {
        this.mesicniSpotreba = mesicniSpotreba;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }
}
