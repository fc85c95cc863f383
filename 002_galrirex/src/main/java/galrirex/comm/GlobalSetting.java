package galrirex.comm;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

import galrirex.database.DBManager;

/**
 * Holds the program-wide switches read from the rtr_setting table as key/value rows. Each field
 * keeps its declared default until a row with the matching key overrides it. The object is filled
 * either from a DBManager or, in the web context, from the JNDI data source jdbc/CustomersDB.
 */
public class GlobalSetting {
    static Logger LOGGER = Logger.getLogger(GlobalSetting.class);
    public static final int SPEC_JEN_JEDNO_JIDLO_DENNE = 1;
    public static final int SPEC_PEVNE_OBJEDNAVKY = 7;
    public static final int SPEC_CELY_DEN = 8;
    public static final int SPEC_NEMOZNOST_ODHLASEK = 9;
    public int getInitialDateIncrement() {
        return initialDateIncrement;
    }
    public void setInitialDateIncrement(int initialDateIncrement) {
        this.initialDateIncrement = initialDateIncrement;
    }
    public boolean isLocaleAvailable() {
        return localeAvailable;
    }
    public void setLocaleAvailable(boolean localeAvailable) {
        this.localeAvailable = localeAvailable;
    }
    /**
     * The three modes for showing the last order. The database values 0, 1 and 2 map to them in
     * declaration order.
     */
    public enum State{
        disabled,online,offline;
    }
    /**
     * The defaults below apply whenever the table has no row for a key. Daily view, payments,
     * orders, credit, automatic credit and consumption start enabled; everything else starts off.
     */
    private boolean checkJidelnicek = true;
    private boolean weekends = false;
    private boolean useDonation = false;
    private boolean useRelations = false;
    private boolean runMesses = false;
    private boolean watchTerminals = false;
    private boolean burzaAvailable = false;
    private boolean mesicniAvailable = false;
    private boolean tydenniAvailable = false;
    private boolean denniAvailable = true;
    private boolean platbyAvailable = true;
    private boolean historieAvailable = false;
    private boolean objednavkyAvailable = true;
    private boolean kreditAvailable = true;
    private boolean kreditAutomate = true;
    private boolean usePlatne = false;
    private boolean spotrebaAvailable = true;
    private boolean flipCode = false;
    private boolean tiskAvailable = false;
    private State showLastOrder = State.disabled;
    private boolean allowMultipleIncrement = false;
    private boolean useIps = false;
    private String infoUzivatele;
    private String driverClassName;
    /**
     * The value is stored as read, so it may be zero or negative.
     */
    private int initialDateIncrement=0;
    private boolean localeAvailable = false;

    private static final String SQL_DRIVER_MSSQL = "net.sourceforge.jtds.jdbc.JtdsDatabaseMetaData";

    /**
     * Konstruktor vytvori objekt a nacte hodnoty z databaze
     * @param db DBManager pro pripojeni do databaze
     */
    public  GlobalSetting(DBManager db){
        // Loads the settings at once through the given DBManager, which must be able to supply a
        // Statement.
        initPojo(db);
    }

    /**
     * Konstruktor vytvori objekt a nasti hodnovty z databaze.
     * Vyuziva se ve webu.
     */
    public GlobalSetting(){
            // Used in the web container. It needs a JNDI environment, and without one the
            // NamingException is printed and all defaults remain.
            initWeb();
    }

    /**
     * Reads settings through the DBManager's statement and closes that statement when done. A SQL
     * error is logged and the defaults stay in place.
     */
    private void initPojo(DBManager dbManager) {

        ResultSet rs = null;
        // The statement is closed in finally even when the query fails, so the same one cannot be
        // reused after this call.
        Statement stm = dbManager.getStatement();
        try {
            setDriverClassName(stm.getConnection().getMetaData().getClass().getName());
            rs = stm.executeQuery("SELECT * FROM rtr_setting");
            init(rs);
        } catch (SQLException ex) {
            LOGGER.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
        } finally {
            if (rs!=null) try {
                rs.close();
            } catch (SQLException ignore) {
                ;
            }
            try {
                stm.close();
            } catch (SQLException ignore) {
                ;
            }
        }

    }

    /**
     * Looks up jdbc/CustomersDB through java:comp/env and reads the same table. Naming and SQL
     * errors are only printed, leaving the defaults in place. The result set, statement,
     * connection and contexts are closed in that order, each one guarded on its own so that one
     * failure does not skip the rest.
     */
    private void initWeb() {

        Context init_con = null;
        Context cntx = null;
        Connection con = null;
        Statement stm = null;
        ResultSet rs = null;
        try {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");

            con = ds.getConnection();
            stm = con.createStatement();
            // The class name of the driver's metadata object is stored, not the driver class
            // itself. isMssqlDriver compares against this name.
            setDriverClassName(con.getMetaData().getClass().getName());

            //nastaveni
            rs = stm.executeQuery("SELECT * FROM rtr_setting");
            init(rs);

        } catch (NamingException e) {
            System.out.println(e);
        } catch (SQLException e) {
            System.out.println(e);
        } finally {
            if (rs!=null) try {
                rs.close();
            } catch (SQLException ignore) {
                ;
            }
            if (stm!=null) try {
                stm.close();
            } catch (SQLException ignore) {
                ;
            }
            if (con!=null) try {
                con.close();
            } catch (SQLException ignore) {
                ;
            }

            // The JNDI contexts are closed last. Any exception from closing them is ignored, since
            // the settings are already loaded.
            if (cntx != null)
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            if (init_con != null)
                try {
                    init_con.close();
                } catch (Exception ignore) {
                }

        }



    }

    private  void init(ResultSet rs) throws SQLException {
        while (rs.next()) {

            // Rows with a null key are skipped, so they cannot throw on the comparisons below.
            if (rs.getString("settingKey")==null) continue;

            // Keys are compared without regard to case. When a key appears in several rows, the
            // last row read wins, because every row simply overwrites the field. Unknown keys are
            // ignored.
            if (rs.getString("settingKey").equalsIgnoreCase("checkJidelnicek"))
                checkJidelnicek = rs.getBoolean("settingValue");
            else if (rs.getString("settingKey").equalsIgnoreCase("useWeekends")) {
                weekends = rs.getBoolean("settingValue");
            } else if (rs.getString("settingKey").equalsIgnoreCase("useDonation")) {
                useDonation = rs.getBoolean("settingValue");
            } else if (rs.getString("settingKey").equalsIgnoreCase("useRelations")) {
                useRelations = rs.getBoolean("settingValue");
            } else if (rs.getString("settingKey").equalsIgnoreCase("runMesses")) {
                runMesses = rs.getBoolean("settingValue");
            } else if (rs.getString("settingKey").equalsIgnoreCase("watchTerminals")) {
                watchTerminals = rs.getBoolean("settingValue");
            } else if (rs.getString("settingKey").equalsIgnoreCase("useBurza")) {
                setBurzaAvailable(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("mesicniAvailable")) {
                setMesicniAvailable(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("platbyAvailable")) {
                setPlatbyAvailable(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("historieAvailable")) {
                setHistorieAvailable(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("tydenniAvailable")) {
                setTydenniAvailable(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("denniAvailable")) {
                setDenniAvailable(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("objednavkyAvailable")) {
                setObjednavkyAvailable(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("kreditAvailable")) {
                // This key is read as a number rather than a boolean. With 0 or less, credit is
                // off and so is automatic credit. With 1, credit is shown and automatic. With 2 or
                // more, credit is shown but not automatic.
                setKreditAvailable(rs.getInt("settingValue") > 0);
                setKreditAutomate(rs.getInt("settingValue") == 1);
            } else if (rs.getString("settingKey").equalsIgnoreCase("useValidity")) {
                setUsePlatne(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("useIps")) {
                setUseIps(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("spotrebaAvailable")) {
                setSpotrebaAvailable(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("tiskAvailable")) {
                setTiskAvailable(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("localeAvailable")) {
                setLocaleAvailable(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("lastOrderAvailable")) {
                // Only 0, 1 and 2 map to a State. Any other number leaves showLastOrder at its
                // previous value, disabled by default.
                switch (rs.getInt("settingValue")) {
                    case 0:
                        setShowLastOrder(State.disabled);
                        break;
                    case 1:
                        setShowLastOrder(State.online);
                        break;
                    case 2:
                        setShowLastOrder(State.offline);
                        break;
                }
            } else if (rs.getString("settingKey").equalsIgnoreCase("useMultipleIncrement")) {
                setAllowMultipleIncrement(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("initialDayIncrement")) {
                setInitialDateIncrement(rs.getInt("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("useIps")) {
                setUseIps(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("flipCode")) {
                setFlipCode(rs.getBoolean("settingValue"));
            } else if (rs.getString("settingKey").equalsIgnoreCase("infoUzivatele")) {
                try {
                    // Unlike the other keys, this text comes from the settingDescription column.
                    // Any failure reading it leaves infoUzivatele null.
                    setInfoUzivatele(rs.getString("settingDescription"));
                } catch (Exception e) {
                    setInfoUzivatele(null);
                }
            }
        }

        // Only part of the settings is logged here. Printing, locale, IPS, last order, flipCode,
        // history and the day increment are not included.
        LOGGER.info("------------------ Program setting ------------------");
        LOGGER.info("Kontrolovat schvaleny jidelnicek -- "+isCheckJidelnicek());
        LOGGER.info("Povoleny jidla o vikendech -- "+isWeekends());
        LOGGER.info("Pouzivat dotace -- "+isUseDonation());
        LOGGER.info("Pouzivat relace mezi chody -- "+isUseRelations());
        LOGGER.info("Prubezne posilani poctu porci -- "+isRunMesses());
        LOGGER.info("Sledovani dostupnosti terminalu -- "+isWatchTerminals());
        LOGGER.info("Povolena burza -- "+isBurzaAvailable());
        LOGGER.info("Povolen mesicni pohled -- "+isMesicniAvailable());
        LOGGER.info("Povolen tydenni pohled -- "+isTydenniAvailable());
        LOGGER.info("Povolen denni pohled -- "+isDenniAvailable());
        LOGGER.info("Povoleno zobrazovat platby -- "+isPlatbyAvailable());
        LOGGER.info("Povoleno zobrazovat objednavky -- "+isObjednavkyAvailable());
        LOGGER.info("Pouzivat platnost -- "+isUsePlatne());
        LOGGER.info("Zobrazovat kredit -- "+isKreditAvailable());
        LOGGER.info("Zobrazovat spotrebu -- "+isSpotrebaAvailable());
        LOGGER.info("-------------------------------------------------------");
    }

    public void setWatchTerminals(boolean watchTerminals) {
        this.watchTerminals = watchTerminals;
    }

    /**
     * @return true pokud se ma sledovat dostupnost terminalu false jinak
     */
    public boolean isWatchTerminals() {
        return watchTerminals;
    }

    /**
     * Metoda vraci priznak pro rtrCommPortu jestli se ma po kazdem cyklu posilat cislo porci
     * na vsechny terminaly.
     *
     * @return true pokud se ma posilat pocet porci
     */
    public boolean isRunMesses() {
        return runMesses;
    }

    /**
     * Metoda true pokud a o vikendech je povoleno vydavani jidel.
     *
     * @return true o vikendech se povoluji dane raztka false jinak.
     */
    public boolean isWeekends() {
        return weekends;
    }

    /**
     * Metoda nastavi priznak pro povoleni davani o vikendech.
     *
     * @param weekends true povoli davani false zakaze davani.
     */
    public void setWeekends(boolean weekends) {
        this.weekends = weekends;
    }


    /**
     * Metoda vraci true pokud je povole davani dotovanych jidel.
     *
     * @return priznak jestli je povoleni dotovanych jidel
     */
    public boolean isUseDonation() {
        return useDonation;
    }

    /**
     * Metoda nastavuje priznak true that true pro povoleni davani dotovanych jidel
     * false pro ricenci vsechny razatka maji stejnou cenu
     *
     * @param useDonation true pro povoleni davani dotovanych jidel false jinak.
     */
    public void setUseDonation(boolean useDonation) {
        this.useDonation = useDonation;
    }

    /**
     * Metoda vraci priznak jestli se ma kontrolovat schvaleny jidelnicek.
     *
     * @return true pokud se ma kontrolovat schvaleny jidelnicek false jinak
     */
    public boolean isCheckJidelnicek() {
        return checkJidelnicek;
    }

    /**
     * Metoda nastavuje priznak jestli se ma kontrolovat schvaleny jidelnicek.
     *
     * @param checkJidelnicek true pro povoleni kontroly schvaleneho jidelnicku false jinak.
     */
    public void setCheckJidelnicek(boolean checkJidelnicek) {
        this.checkJidelnicek = checkJidelnicek;
    }

    /**
     * Metoda vraci priznake jestli jsou povolenz relaceke mezi chody
     *
     * @return true relace mezi chody jsou povoleny false jinak
     */
    public boolean isUseRelations() {
        return useRelations;
    }

    /**
     * Metoda nastavuje priznak povoleni relaci
     *
     * @param useRelations true pro povoleni relaci mezi chody
     */
    public void setUseRelations(boolean useRelations) {
        this.useRelations = useRelations;
    }

    /**
     * Metoda vraci priznak povoleni burzy
     *
     * @return true pokud je povolena burza
     */
    public boolean isBurzaAvailable() {
        return burzaAvailable;
    }

    /**
     * Metoda nastavuje priznak povoleni burzy
     *
     * @param burzaAvailable true jestli se ma povolit burza
     */
    public void setBurzaAvailable(boolean burzaAvailable) {
        this.burzaAvailable = burzaAvailable;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    /**
     * Metoda otestuje jestli je pouzita mssql databaze
     * @return true pokud je pouzita mssql databaze, false jinak
     */
    public boolean isMssqlDriver(){
        // driverClassName is set once a constructor has reached the database. The match is exact,
        // against the jTDS metadata class name.
        return driverClassName.equals(SQL_DRIVER_MSSQL);

    }

    /**
     * Funkce vraci nazev string pro SQL funkci getDeate.
     *
     * Pro mssql se pouzije funkce getDate(), jinak funkce NOW()
     *
     * @return Now funkci dle pouzivane databaze
     */
    public String getNowFunction(){
        // The result is meant to be pasted into SQL text. With jTDS it gives "getDate()"; with
        // anything else it gives "NOW()".
        if(isMssqlDriver())
            return "getDate()";
        else
            return "NOW()";
    }

    public boolean isMesicniAvailable() {
        return mesicniAvailable;
    }

    public void setMesicniAvailable(boolean mesicniAvailable) {
        this.mesicniAvailable = mesicniAvailable;
    }

    public boolean isTydenniAvailable() {
        return tydenniAvailable;
    }

    public void setTydenniAvailable(boolean tydenniAvailable) {
        this.tydenniAvailable = tydenniAvailable;
    }

    public boolean isDenniAvailable() {
        return denniAvailable;
    }

    public void setDenniAvailable(boolean denniAvailable) {
        this.denniAvailable = denniAvailable;
    }

    public boolean isPlatbyAvailable() {
        return platbyAvailable;
    }

    public void setPlatbyAvailable(boolean platbyAvailable) {
        this.platbyAvailable = platbyAvailable;
    }

    public boolean isObjednavkyAvailable() {
        return objednavkyAvailable;
    }

    public void setObjednavkyAvailable(boolean objednavkyAvailable) {
        this.objednavkyAvailable = objednavkyAvailable;
    }

    public boolean isUsePlatne() {
        return usePlatne;
    }

    public void setUsePlatne(boolean usePlatne) {
        this.usePlatne = usePlatne;
    }

    public boolean isSpotrebaAvailable() {
        return spotrebaAvailable;
    }

    public void setSpotrebaAvailable(boolean spotrebaAvailable) {
        this.spotrebaAvailable = spotrebaAvailable;
    }

    public boolean isKreditAvailable() {
        return kreditAvailable;
    }

    public void setKreditAvailable(boolean kreditAvailable) {
        this.kreditAvailable = kreditAvailable;
    }

    public boolean isKreditAutomate() {
        return kreditAutomate;
    }

    public void setKreditAutomate(boolean kreditAutomate) {
        this.kreditAutomate = kreditAutomate;
    }

    public boolean isFlipCode() {
        return flipCode;
    }

    public void setFlipCode(boolean flipCode) {
        this.flipCode = flipCode;
    }

    public boolean isHistorieAvailable() {
        return historieAvailable;
    }

    public void setHistorieAvailable(boolean historieAvailable) {
        this.historieAvailable = historieAvailable;
    }

    public String getInfoUzivatele() {
        return infoUzivatele;
    }

    public void setInfoUzivatele(String infoUzivatele) {
        this.infoUzivatele = infoUzivatele;
    }

    public boolean isTiskAvailable() {
        return tiskAvailable;
    }

    public void setTiskAvailable(boolean tiskAvailable) {
        this.tiskAvailable = tiskAvailable;
    }

    /**
     * True when the last order is shown in either the online or the offline mode. Only disabled
     * gives false.
     */
    public boolean isShowLastOrder() {
        return isShowLastOrderOffline()||isShowLastOrderOnline();
    }
    public boolean isShowLastOrderOnline(){
        return showLastOrder.equals(State.online);
    }
    public boolean isShowLastOrderOffline(){
        return showLastOrder.equals(State.offline);
    }

    public void setShowLastOrder(State showLastOrder) {
        this.showLastOrder = showLastOrder;
    }

    public boolean isAllowMultipleIncrement() {
        return allowMultipleIncrement;
    }

    public void setAllowMultipleIncrement(boolean allowMultipleIncrement) {
        this.allowMultipleIncrement = allowMultipleIncrement;
    }


    public boolean isUseIps() {
        return useIps;
    }

    public void setUseIps(boolean useIps) {
        this.useIps = useIps;
    }
}
