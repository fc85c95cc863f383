package galrirex.terminals;

import org.springframework.context.ApplicationContext;

import galrirex.comm.GlobalSetting;
import galrirex.database.DBManager;
import galrirex.termutils.Display;
import galrirex.user.User;

/**
 * A terminal on the line as Router builds it and MainPort drives it.
 */
public interface TerminalCommonInterface {

    /**
     * Handles one received frame: 1 done, 0 unknown chip or nothing to do, -2 refused (the reason
     * on the display), -1 a frame that cannot be read, -4 repeat the last answer.
     */
    int doAction(byte[] frame);

    void init();

    void setApplicationContext(ApplicationContext ctx);

    String getTerminalName();

    boolean isPrinteable();

    /**
     * A null user means no chip read. Ordering and cancel buttons are then ignored with 0.
     */
    void setUser(User user);

    /**
     * Code that needs the user after the action ends keeps its own reference, as
     * TerminalObjednavkaPrinter does.
     */
    User getUser();

    int getAdress();

    void setHasAnswer(boolean ans);

    boolean getHasAnswer();

    int getType();

    byte[] getCommByte();

    void setCommByte(byte[] commOrder);

    void setLock(boolean lock);

    boolean getLock();

    int getLockedCycles();

    void addCycles();

    void setResetAfter(int ra);

    void setLastClockSetTime(long timeInMillis);

    long getLastClockSetTime();

    Display getDisplay();

    void setSegment(byte seg);

    byte getSegment();

    boolean getHasTerminalDisplay();

    void setRequestOldData(boolean rqOldData);

    boolean getRequestOldData();

    void setMealBeep(char num);

    char getMealBeep();

    void setVolume(String vol);

    String getVolume();

    void setBeepLength(byte bl);

    byte getBeepLength();

    void setStrReader(String reader);

    String getStrReader();

    void setGlobalSetting(GlobalSetting globalSetting);

    /**
     * Terminals take a Statement from this manager per query and close it in finally.
     */
    void setDBManager(DBManager db);

    /**
     * printerDevice is the path TerminalObjednavkaPrinter opens with FileWriter in append mode.
     */
    void setPrinter(boolean printer, String printerDevice);

    boolean isSendVersion();

    void setSendVersion(boolean sendVersion);
}
