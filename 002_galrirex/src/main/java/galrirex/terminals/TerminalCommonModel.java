package galrirex.terminals;

import galrirex.comm.GlobalSetting;
import galrirex.database.DBManager;
import galrirex.termutils.Display;
import galrirex.user.User;

/**
 * Shared state of one terminal instance: comm address and message, lock counter, current user,
 * display and beep settings, and reader data for the current frame.
 */
public abstract class TerminalCommonModel implements TerminalCommonInterface {

  protected String printerDevice = "/dev/lp0";
  /**
   * Number of lock cycles after which addCycles releases the lock; changed through setResetAfter.
   */
  protected int resetLockedTerminalAfter = 20;
  protected int adress;
  protected int type;        // typ terminalu
  private boolean hasAnswer = false;
  private boolean lock = false;
  protected int lockedCycles = 0;
  protected int placeID;      // identifikace vydejny
  private User user = null;
  /**
   * Volume is kept as text; "-1" is the value before setVolume is called.
   */
  private String volume = "-1";
  private boolean requestOldData = false;
  private byte[] commByte = null;
  private long lastClockSetTime;
  // true, pokud terminal obsahuje graficky display
  protected boolean hasTerminalGraphicalDisplay;
  private Display display;
  private byte segment = 0;
  private char mealBeep;
  private byte beepLength;
  private String strReader;
  private String chipCode;
  private int chipID = 0;
  protected int sourceAdress;
  protected int terminal_id;
  protected DBManager dbmanager;
  protected GlobalSetting gs;
  protected boolean printer = false;
  private boolean sendVersion = true;

  /**
   * Prirazeni aktualniho stravnika
   *
   * @param user
   */
  @Override
  public void setUser(User user) {
    this.user = user;
  }

  /**
   * Vraci datovou tridu aktualniho uzivatele
   */
  @Override
  public User getUser() {
    return user;
  }

  /**
   * Vraci adresu pro tuto instanci terminalu.
   */
  @Override
  public int getAdress() {
    return adress;
  }

  /**
   * Nastavi, zda terminal odpovedel na posledni komunikacni cyklus
   *
   * @param ans true kdyz ano
   */
  @Override
  public void setHasAnswer(boolean ans) {
    hasAnswer = ans;
  }

  /**
   * Vraci true pokud terminal odpovedel
   *
   * @return true pokud odpovedel
   */
  @Override
  public boolean getHasAnswer() {
    return hasAnswer;
  }

  /**
   * Vraci typ terminalu
   */
  @Override
  public int getType() {
    return type;
  }

  /**
   * Vraci komunikacni zpravu
   */
  @Override
  public byte[] getCommByte() {
    return commByte;
  }

  /**
   * Nastavi komunikacni zpravu
   *
   * @param commOrder
   */
  @Override
  public void setCommByte(byte[] commOrder) {
    commByte = commOrder;
  }

  /**
   * Blokuje/ odemyka terminal
   *
   * @param lock true na zablokovani
   */
  @Override
  public void setLock(boolean lock) {
    this.lock = lock;
  }

  /**
   * Vrati, zda je terminal zablokovan
   *
   * @return true kdyz ano
   */
  @Override
  public boolean getLock() {
    return lock;
  }

  /**
   * Vraci, kolik cyklu je terminal z rady zablokovano
   *
   * @return cykly
   */
  @Override
  public int getLockedCycles() {
    return lockedCycles;
  }

  /**
   * Prida cyklus k doceasne zablokovanan terminalu. Pokud terminal presahl urcity
   * pocet cyklu, pak je zablokovani zruseno
   */
  @Override
  public void addCycles() {
    // The counter must exceed the limit, not just reach it, so with the default 20 the lock is
    // released on the 22nd call. The reset sets lock to false and the counter to 0, and counting
    // keeps running while unlocked.
    if (lockedCycles > resetLockedTerminalAfter) {
      lockedCycles = 0;
      lock = false;
    } else {
      // Incremented whether or not the terminal is currently locked.
      lockedCycles++;
    }
  }

  /**
   * Nastavi, po kolika cyklech je dany terminal znovu aktivovan
   *
   * @param ra
   */
  @Override
  public void setResetAfter(int ra) {
    resetLockedTerminalAfter = ra;
  }

  /**
   * Nastavi cas poslediniho nastaveni hodin terminalu v milisekundach
   *
   * @param timeInMillis
   */
  @Override
  public void setLastClockSetTime(long timeInMillis) {
    lastClockSetTime = timeInMillis;
  }

  /**
   * Vrati posledni cas poslediniho nastaveni terminalu
   *
   * @return cas v milis
   */
  @Override
  public long getLastClockSetTime() {
    return lastClockSetTime;
  }

  /**
   * Metoda nastavi tridu display, ktery integruje Segment a Display
   *
   * @param display
   */
  public void setDisplay(Display display) {
    this.display = display;
  }

  /**
   * Metoda vraci tridu display, ktera integruje segment a display model
   */
  @Override
  public Display getDisplay() {
    return display;
  }

  /**
   * Nastavi hodnotu segmentu
   *
   * @param seg hodnota segmentu
   */
  @Override
  public void setSegment(byte seg) {
    segment = seg;
  }

  /**
   * Vraci hodnotu segmentu
   *
   * @return hodnota segmentu
   */
  @Override
  public byte getSegment() {
    return segment;
  }

  /**
   * Vraci bool true pokud colak ma graficky display
   *
   * @return true pokud colak ma graficky display
   */
  @Override
  public boolean getHasTerminalDisplay() {
    return hasTerminalGraphicalDisplay;
  }

  /**
   * Zapina nebo vypina zadost o nova data pro terminal z db
   *
   * @param rqOldData pokud je true, tak se zada o nova data
   */
  @Override
  public void setRequestOldData(boolean rqOldData) {
    requestOldData = rqOldData;
  }

  /**
   * Vraci stav, zda colakovi ma byt poslan pozadavek na nova data
   *
   * @return true, pokud novee data jsou pozadoavana
   */
  @Override
  public boolean getRequestOldData() {
    return requestOldData;
  }

  /**
   * Nastavuje symbol (pocet piknuti) po objednani urciteho chodu
   *
   * @param num pocet pipnuti
   */
  @Override
  public void setMealBeep(char num) {
    mealBeep = num;
  }

  /**
   * Vraci symbol (pocet piknuti)
   *
   * @return pocet piknuti
   */
  @Override
  public char getMealBeep() {
    return mealBeep;
  }

  /**
   * Nastavuje hlasitost piknuti
   *
   * @param vol
   */
  @Override
  public void setVolume(String vol) {
    volume = vol;
  }

  /**
   * Vraci nastavenou hlasitost piknuti
   */
  @Override
  public String getVolume() {
    return volume;
  }

  /**
   * Nastavuje delku piknuti
   *
   * @param bl
   */
  @Override
  public void setBeepLength(byte bl) {
    beepLength = bl;
  }

  /**
   * Vraci nastavenou delku piknuti
   */
  @Override
  public byte getBeepLength() {
    return beepLength;
  }

  /**
   * Nastaveni jaka cteska je nastavena na io kartach (01 rozmer tri cisla pro
   * cipy, 81 dve desitkova pro karty) byte hodnota cteky
   *
   * @param reader oznaceni pouziti / pozadovane ty ktere ma primarne pouzivat,
   * pak posila na oba konce
   */
  @Override
  public void setStrReader(String reader) {
    strReader = reader;
  }

  /**
   * Vraci co by mela cteska cist / pouze vraceni nastaveni byte prijima cteska
   *
   * @return "81" pro karty nebo "01" pro cipy
   */
  @Override
  public String getStrReader() {
    return strReader;
  }

  /**
   * Vrati zda je signal prijat s kodem "01"
   *
   * @return true pokud je nastavena cteska "01"
   */
  public boolean isSignalFromDisplay() {
    // Throws NullPointerException if setStrReader has not been called yet.
    return (getStrReader().compareTo("01") == 0);
  }

  /**
   * Vrati zda je signal prijat s kodem "81"
   *
   * @return true pokud je nastavena cteska "81"
   */
  public boolean isSignalFromReader() {
    // Same null rule as isSignalFromDisplay; only the exact text "81" matches.
    return (getStrReader().compareTo("81") == 0);
  }

  /**
   * Nastavi kod uzivatele / cisla chipu pro tuto frami jako textove hdonoty
   *
   * @param cc
   */
  public void setChipCode(String cc) {
    chipCode = cc;
  }

  /**
   * Vrati pokud prislo tak kod chipu/ ulozeneho cisla ulozeneho na kartu / jinak
   * null
   */
  public String getChipCode() {
    // Null until a code arrives. It is never cleared here, so a value stays in place until the
    // next setChipCode call.
    return chipCode;
  }

  /**
   * nastavi ID chipu
   *
   * @param id
   */
  public void setChipID(int id) {
    chipID = id;
  }

  /**
   * Vraci ID chipu
   */
  public int getChipID() {
    return chipID;
  }

  /**
   * Nastavi adresu odesilatele pro kteryou se pak vraci zpet odpoved.
   *
   * @param src
   */
  public void setSourceAddress(int src) {
    sourceAdress = src;
  }

  /**
   * vraci zdrojovou adresu poslednfo odesilatele
   *
   * @return cislo adresy
   */
  public int getSourceAdress() {
    return sourceAdress;
  }

  /**
   * Used to prefix log lines and to find button pairings in rtr_buttons.
   */
  public int getTerminalID() {
    return terminal_id;
  }

  /**
   * Place id that scopes every order, menu and limit query.
   */
  public int getPlaceID() {
    return placeID;
  }

  @Override
  public void setGlobalSetting(GlobalSetting globalSetting) {
    gs = globalSetting;
  }

  @Override
  public void setDBManager(DBManager db) {
    dbmanager = db;
  }

  @Override
  public void setPrinter(boolean printer, String printerDevice) {
    // Replaces the default device "/dev/lp0" with the given path, even when printer is false.
    this.printer = printer;
    this.printerDevice = printerDevice;    
  }

  @Override
  public boolean isSendVersion() {
    return sendVersion;
  }

  @Override
  public void setSendVersion(boolean sendVersion) {
    this.sendVersion = sendVersion;
  }
}
