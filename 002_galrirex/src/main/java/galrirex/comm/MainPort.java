/*
 * Polls a line of serial-bus terminals in turn and handles their incoming commands. The
 * constructor loads the terminals from the database through a Router, and communicate() then opens
 * the configured serial port and registers this object as its event listener. communicate() loops
 * through the terminals, raising RTS, sending one composed order per terminal, then lowering RTS
 * and re-arming the data-available notification. serialEvent() reads each reply, checks its CRC
 * and passes it to the matching terminal. The two sides hand work to each other through
 * per-terminal flags: doAction results set hasAnswer, lock and requestOldData, which choose the
 * next order the polling loop sends.
 */
package galrirex.comm;

import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.TooManyListenersException;
import java.util.logging.Level;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

import galrirex.database.DBManager;
import galrirex.database.Router;
import galrirex.terminals.TerminalCommonInterface;
import galrirex.terminals.TerminalVydejPrint;
import galrirex.termutils.Display;
import galrirex.util.CrcUtils;
import galrirex.util.StringConvertor;

public class MainPort implements SerialPortEventListener, Runnable {

    /**
     * Written into the verze table when communicate() starts, and shown on a terminal's third
     * display row, padded to 10 characters, when that terminal asks for its version.
     */
    public static final String VERSION = "G1.7.57";

    private static final Logger LOGGER = Logger.getLogger(MainPort.class);

    /**
     * Set only by createPort() while it walks the port enumeration; after the walk it holds the
     * last identifier seen.
     */
    private static CommPortIdentifier portId;

    @SuppressWarnings("rawtypes")
    private static Enumeration portList;

    private SerialPort serialPort;

    private final PortConfiguration portConfigurator;

    private String defaultPort;

    /**
     * Condition of the polling loop in communicate(); the serial port is closed only after this
     * turns false.
     */
    private boolean doCommunication = true;

    private final DBManager dbmanager;

    /**
     * One Order object is reused for every message. setOrder overwrites it, so the order sent at
     * the end of a terminal's turn is whichever setOrder ran last in that turn.
     */
    private Order composeOrder;

    private final Router router;

    private SerialPortCommunicator spc;

    /**
     * The position in this list is the bus address minus 17, and serialEvent relies on that
     * mapping to find the sender.
     */
    private List<TerminalCommonInterface> terminals = new ArrayList<>();

    /**
     * Size of the buffer for one read in serialEvent; a frame whose length byte exceeds it makes
     * the copy throw, and that frame is dropped with a debug log.
     */
    private int maxIncommingLength = 30;

    /**
     * Chosen anew in each terminal's turn: afterDataSendTime after data or clock orders and
     * afterCallSendTime after a plain "U" poll. It is the pause before RTS is lowered.
     */
    private int afterSendTime;

    private int afterRTSTrueTime = 2;

    private int afterRTSFalseTime = 2;

    private int afterCallSendTime = 3;

    private int afterDataSendTime = 35;

    private int beforeReadTime = 5;

    /**
     * Pause in milliseconds at the end of each terminal's turn, after the input stream is
     * re-armed; like the other timings it is replaced by the ServerConfiguration value.
     */
    private int cycleTime = 35;

    /**
     * Fixed pause after each display or print order that is sent directly inside a turn, so the
     * terminal can take it before the next one.
     */
    private final int afterDisplaySet = 35;

    /**
     * Obtained again from the port in each turn unless test mode is on, when it keeps whatever
     * setInputStream supplied; serialEvent reads from it.
     */
    private InputStream inputStream;

    private final boolean debug;

    /**
     * Passed to Display.getFinalizedEXPosition when display rows are turned into bytes.
     */
    private final boolean localChars;

    /**
     * Minimum number of milliseconds between two clock-set orders to the same terminal, compared
     * against the database time.
     */
    private long timeSetInterval;

    /**
     * When true, communicate() does not take the input stream from the port, so a stream injected
     * by setInputStream is used instead.
     */
    private boolean test = false;

    /**
     * Builds the terminal list and shared helpers but opens no port; communicate() does that. The
     * timing fields' initial values are all replaced from sConf, except afterSendTime and
     * afterDisplaySet.
     */
    public MainPort(String comPort, ServerConfiguration sConf, String volume, boolean guiTool,
            ApplicationContext ctx, boolean debug, boolean localChars) {
        this.debug = debug;
        this.localChars = localChars;
        this.timeSetInterval = sConf.getTimeSetInterval();
        this.defaultPort = sConf.getDefaultPort();
        // Only a name with one of these prefixes replaces the configured port: "COM3" or
        // "/dev/ttyS1" would override it, while "ttyS0" or null keeps sConf's default.
        if (comPort != null && (comPort.startsWith("com") || comPort.startsWith("COM") || comPort.startsWith("/dev/"))) {
            this.defaultPort = comPort;
        }
        comPort = null;
        this.afterRTSTrueTime = sConf.getAfterRTSTrueTime();
        this.afterRTSFalseTime = sConf.getAfterRTSFalseTime();
        this.afterCallSendTime = sConf.getAfterCallSendTime();
        this.afterDataSendTime = sConf.getAfterDataSendTime();
        this.beforeReadTime = sConf.getBeforeReadTime();
        this.cycleTime = sConf.getCycleTime();
        this.maxIncommingLength = sConf.getMaxIncommingLength();
        LOGGER.info("Vytvarim komponenetu odpovednou za komunikaci s databazi");
        this.dbmanager = (DBManager) ctx.getBean("DBManager");
        LOGGER.info("Pouzivam casovani: " + this.afterRTSTrueTime + "_" + this.afterRTSFalseTime + "_"
                + this.afterCallSendTime + "_" + this.afterDataSendTime + "_" + this.beforeReadTime + "_" + this.cycleTime);
        LOGGER.info("Nacitam adresy terminalu z databaze");
        // The Router supplies the terminal objects; their order in the returned list is what the
        // address arithmetic in serialEvent depends on.
        this.router = new Router(this.dbmanager, sConf.getInstanceNumber(), sConf.getResetAfter(), volume);
        this.terminals = this.router.getTerminalAdresses();
        LOGGER.info("Staruji odesilatele pozadavku...");
        this.portConfigurator = new PortConfiguration();
        this.composeOrder = new Order(sConf.getServerAddress());

        LOGGER.info("Nacitam globalni nastaveni programu...");
        GlobalSetting gs = new GlobalSetting(this.dbmanager);
        // Each terminal gets the context, database manager and global settings before init() runs,
        // and its printer is set last, always with "/dev/lp0" as the device.
        for (TerminalCommonInterface tci : this.terminals) {
            tci.setApplicationContext(ctx);
            tci.setDBManager(this.dbmanager);
            tci.setGlobalSetting(gs);
            tci.init();
            tci.setPrinter(sConf.getPrinter(), "/dev/lp0");
        }
    }

    @SuppressWarnings("deprecation")
    public void communicate() {
        // The version write happens before the port is opened; if it fails, the error is logged at
        // debug level only and startup carries on.
        Statement stm = this.dbmanager.getStatement();
        try {
            stm.executeUpdate("UPDATE verze set ur = + '" + VERSION + "'");
        } catch (SQLException e) {
            LOGGER.debug("Neni spojeni s databazi", e);
        } finally {
            try {
                stm.close();
            } catch (SQLException e) {
            }
            stm = null;
        }
        // If no usable port with the configured name is found, the method returns at once without
        // polling.
        if (this.createPort()) {
            this.spc = new SerialPortCommunicator(this.getSerialPort());
            spc.setDebug(this.debug);
            try {
                this.getSerialPort().addEventListener(this);
            } catch (TooManyListenersException e) {
                LOGGER.error("Prilis mnoho posluchacu");
            }
            // One Calendar is reused for every clock calculation in the loop.
            Calendar cal = Calendar.getInstance();
            int cycle = 0;
            while (this.doCommunication) {
                cycle++;
                // Outside every hundredth cycle this stays 1: no time was read, so the clock set
                // below is sent only in cycles that queried the database.
                long isConnected = 1;
                // The database is queried only when the counter reaches a multiple of 100. A
                // successful query resets the counter to 1, so the next query comes 99 iterations
                // later. After a failed query the counter stays at 100, so the next query comes at
                // 200.
                if (cycle % 100 == 0) {
                    stm = this.dbmanager.getStatement();
                    ResultSet rs = null;
                    try {
                        rs = stm.executeQuery("SELECT NOW() as now");
                        rs.first();
                        // The date part and the time part of NOW() are added as epoch milliseconds
                        // to give one timestamp; any value above 1 later counts as a usable
                        // database time.
                        isConnected = rs.getDate("now").getTime() + rs.getTime("now").getTime();
                        cycle = 1;
                    } catch (SQLException e) {
                        LOGGER.warn("Neni spojeni s databazi");
                        // Zero makes every terminal with a display show the "no database" text on
                        // rows 1 and 3 during this pass.
                        isConnected = 0;
                    } catch (Exception e) {
                        LOGGER.error(e);
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (Exception ignore) {
                            }
                        }
                        rs = null;
                        if (stm != null) {
                            try {
                                stm.close();
                            } catch (CommunicationsException e) {
                            } catch (SQLException e) {
                            }
                        }
                        stm = null;
                    }
                }

                // Each terminal gets one turn per pass: RTS high, one order chosen and sent, a
                // pause, RTS low, the input re-armed, then cycleTime.
                for (TerminalCommonInterface tci : this.getTerminals()) {
                    if (isConnected == 0 && tci.getHasTerminalDisplay()) {
                        tci.getDisplay().setEXPosition("Neni databaze", 1);
                        tci.getDisplay().setEXPosition("Neni databaze", 3);
                    }
                    // A version request is answered by writing the terminal name and version to
                    // the display and marking an answer as due, so the display branch below sends
                    // them in this same turn.
                    if (tci.isSendVersion()) {
                        if (tci.getHasTerminalDisplay()) {
                            tci.getDisplay().setEXPosition("Term: " + tci.getTerminalName(), 1);
                            tci.getDisplay().setEXPosition(
                                    "Verze: " + StringConvertor.addSpecifiedChars(MainPort.VERSION, 10, " "), 3);
                        }
                        tci.setHasAnswer(true);
                        tci.setSendVersion(false);
                    }
                    // RTS stays high for the whole send and is lowered only after afterSendTime,
                    // once the last message of the turn has gone.
                    this.getSerialPort().setRTS(true);
                    try {
                        Thread.sleep(this.afterRTSTrueTime);
                    } catch (Exception e) {
                    }
                    // An answer is due after serialEvent handled a command or after a version
                    // request. Display and print orders are sent straight away here, and the
                    // closing "I" acknowledgement with beeps is only composed, to be sent after
                    // this branch.
                    if (tci.getHasAnswer()) {
                        this.afterSendTime = this.afterDataSendTime;
                        if (tci.getHasTerminalDisplay()) {
                            // A pending logout clears the local display state and sends the "Ek"
                            // order before any rows are written.
                            if (tci.getDisplay().getLogout()) {
                                byte[] bt = { 0x04 };
                                this.composeOrder.setOrder(tci.getAdress(), "Ek", bt);
                                tci.getDisplay().setLogout(false);
                                tci.getDisplay().nullDisplay();
                                this.spc.sendMessage(this.composeOrder.getByteOrder());
                                bt = null;
                                try {
                                    Thread.sleep(this.afterDisplaySet);
                                } catch (Exception e) {
                                }
                            }
                            if (tci.getDisplay().getClear()) {
                                byte[] bt = { 0x04 };
                                this.composeOrder.setOrder(tci.getAdress(), "Ec", bt);
                                tci.getDisplay().setClear(false);
                                this.spc.sendMessage(this.composeOrder.getByteOrder());
                                bt = null;
                                try {
                                    Thread.sleep(this.afterDisplaySet);
                                } catch (Exception e) {
                                }
                            }
                            // Display rows are numbered from 1 to getDisplaySize(), and only rows
                            // with text set are sent, each as its own "E" order followed by
                            // afterDisplaySet.
                            for (int i = 1; i <= tci.getDisplay().getDisplaySize(); i++) {
                                if (tci.getDisplay().getEXPosition(i) != null) {
                                    byte[] bt = tci.getDisplay().getFinalizedEXPosition(i, this.localChars);
                                    this.composeOrder.setOrder(tci.getAdress(), "E", bt);
                                    bt = null;
                                    this.spc.sendMessage(this.composeOrder.getByteOrder());
                                    LOGGER.info("Odesílám odpověď: " + StringConvertor.hexToString(this.composeOrder.getByteOrder()));
                                    try {
                                        Thread.sleep(this.afterDisplaySet);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        // Print output goes out as several direct orders before the
                        // acknowledgement; printableTerminal expects the terminal to be a
                        // TerminalVydejPrint.
                        if (tci.isPrinteable()) {
                            printableTerminal(tci);
                        }
                        if (debug) LOGGER.debug("Posilam potvrzeni do terminal");
                        // The reply starts with four fixed bytes that carry the segment; beep
                        // pairs (length, 1) follow from index 4, and the 14-byte array leaves room
                        // for at most 5 pairs, so a mealBeep above 5 gives five beeps.
                        byte[] b1 = new byte[] { 1, tci.getSegment(), 1, 5 };
                        int numberBeeps;
                        // The beep count depends on mealBeep only for segments 1 to 9. For
                        // example, a mealBeep of '3' gives 3 pairs at indexes 4 to 9, and the
                        // bytes after them stay 0. A mealBeep for which getNumericValue returns -1
                        // gives no pairs at all.
                        if (tci.getSegment() > 0 && tci.getSegment() < 10) {
                            if (tci.getMealBeep() == 'F') {
                                numberBeeps = 1;
                            } else {
                                numberBeeps = Math.min(Character.getNumericValue(tci.getMealBeep()), 5);
                            }
                        } else {
                            numberBeeps = 1;
                        }
                        byte[] returnOrder = new byte[14];
                        System.arraycopy(b1, 0, returnOrder, 0, b1.length);
                        byte[] b2 = new byte[2];
                        b2[1] = 1;
                        for (int bIn = 0; bIn < numberBeeps; bIn++) {
                            b2[0] = tci.getBeepLength();
                            System.arraycopy(b2, 0, returnOrder, b1.length + bIn * 2, 2);
                            LOGGER.debug("Pridavam piskani");
                        }
                        this.composeOrder.setOrder(tci.getAdress(), "I", returnOrder);
                        tci.setHasAnswer(false);
                        b1 = null;
                        b2 = null;
                        returnOrder = null;
                    } else if (!tci.getLock()) {
                        // "-1" marks that no volume change is pending; a new volume is sent once
                        // as its own "Eh" order and then reset to "-1".
                        if (tci.getVolume().compareTo("-1") != 0) {
                            LOGGER.info("Nastavuji hlasitost piskani");
                            try {
                                this.composeOrder.setOrder(tci.getAdress(), "Eh",
                                        Display.finalizeByteArray(tci.getVolume().getBytes("Windows-1250")));
                            } catch (UnsupportedEncodingException ex) {
                                java.util.logging.Logger.getLogger(MainPort.class.getName()).log(Level.SEVERE, null,
                                        ex);
                            }
                            tci.setVolume("-1");
                            this.spc.sendMessage(this.composeOrder.getByteOrder());
                            try {
                                Thread.sleep(this.afterDataSendTime);
                            } catch (Exception e) {
                            }
                        }
                        // The database time plus the zone's raw offset, without any
                        // daylight-saving offset, becomes the local time used for the clock order.
                        TimeZone tz = TimeZone.getDefault();
                        cal.setTimeInMillis(isConnected + tz.getRawOffset());
                        // The clock is sent again only once timeSetInterval milliseconds have
                        // passed since the last set for this terminal, and only with a time read
                        // from the database.
                        if (isConnected > 1 && tci.getLastClockSetTime() + this.timeSetInterval < cal.getTimeInMillis()) {
                            // Converts Calendar's Sunday-first numbering to a Monday-first 1 to 7
                            // scale: MONDAY (2) gives 1, SATURDAY (7) gives 6, and SUNDAY (1)
                            // gives 7.
                            int dayOfWeek;
                            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                dayOfWeek = 7;
                            } else {
                                dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
                            }
                            // Seven two-digit fields in the order year, month, day, weekday, hour,
                            // minute, second; the year keeps only the last two digits of its four.
                            String timeSet = ("" + cal.get(Calendar.YEAR)).substring(2, 4) + StringConvertor.addZerosTo2("" + (cal.get(Calendar.MONTH) + 1))
                                    + StringConvertor.addZerosTo2("" + (cal.get(Calendar.DAY_OF_MONTH))) + StringConvertor.addZerosTo2("" + dayOfWeek)
                                    + StringConvertor.addZerosTo2("" + (cal.get(Calendar.HOUR_OF_DAY))) + StringConvertor.addZerosTo2("" + (cal.get(Calendar.MINUTE)))
                                    + StringConvertor.addZerosTo2("" + (cal.get(Calendar.SECOND)));
                            tci.setLastClockSetTime(cal.getTimeInMillis());
                            LOGGER.debug("Cekam, nez nastavim cas");
                            byte[] bt;
                            try {
                                bt = Display.finalizeByteArray(timeSet.getBytes("Windows-1250"));
                            } catch (UnsupportedEncodingException ex) {
                                java.util.logging.Logger.getLogger(MainPort.class.getName()).log(Level.SEVERE, null, ex);
                                bt = null;
                            }
                            this.composeOrder.setOrder(tci.getAdress(), "ET", bt);
                            bt = null;
                            this.afterSendTime = this.afterDataSendTime;
                        } else {
                            // With no answer due and no clock due, the terminal just gets a short
                            // "U" poll and the shorter afterCallSendTime pause.
                            byte[] bt = { 0x00 };
                            this.composeOrder.setOrder(tci.getAdress(), "U", bt);
                            bt = null;
                            this.afterSendTime = this.afterCallSendTime;
                        }
                    } else {
                        // Without a display, no new order is composed here, so the order left in
                        // composeOrder from an earlier turn is what gets sent below.
                        try {
                            if (tci.getHasTerminalDisplay()) {
                                this.composeOrder.setOrder(tci.getAdress(), "Er",
                                        Display.finalizeByteArray("Načítám data...".getBytes("Windows-1250")));
                            }
                        } catch (UnsupportedEncodingException ex) {
                            java.util.logging.Logger.getLogger(MainPort.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        this.afterSendTime = this.afterDataSendTime;
                        tci.addCycles();
                    }
                    // After a -4 result from doAction, the last saved data order is sent again in
                    // place of whatever this turn composed; the flag is cleared so this happens
                    // once.
                    if (tci.getRequestOldData()) {
                        this.spc.sendMessage(tci.getCommByte());
                        LOGGER.info("Odesílám odpověď: " + StringConvertor.hexToString(tci.getCommByte()));
                        tci.setRequestOldData(false);
                    } else {
                        this.spc.sendMessage(this.composeOrder.getByteOrder());
                        // 85 and 69 are the character codes of 'U' and 'E'. Orders with either at
                        // index 2, which covers polls, display, volume and clock orders, are not
                        // saved as data to send again; "I" acknowledgements are saved.
                        if (!(this.composeOrder.getByteOrder()[2] == 85 || this.composeOrder.getByteOrder()[2] == 69)) {
                            tci.setCommByte(this.composeOrder.getByteOrder());
                            LOGGER.debug("Ukládám stará data pro případ chyby: " + StringConvertor.hexToString(this.composeOrder.getByteOrder()));
                        }
                    }
                    try {
                        Thread.sleep(this.afterSendTime);
                    } catch (Exception e) {
                    }
                    this.getSerialPort().setRTS(false);
                    try {
                        Thread.sleep(this.afterRTSFalseTime);
                    } catch (Exception e) {
                    }
                    // In test mode the port's stream is not fetched, so the injected stream stays
                    // in place for serialEvent.
                    if (!isTest()) {
                        try {
                            this.inputStream = this.getSerialPort().getInputStream();
                        } catch (IOException e) {
                            LOGGER.error("Chyba pri vytvareni input streamu");
                        }
                    }
                    // Data-available events are enabled again for each turn, so serialEvent runs
                    // when the polled terminal replies.
                    this.getSerialPort().notifyOnDataAvailable(true);
                    try {
                        this.getInputStream().close();
                    } catch (IOException e) {
                        LOGGER.error("Nepodarilo se uzavrit input stream");
                    }
                    try {
                        Thread.sleep(this.cycleTime);
                    } catch (Exception e) {
                    }
                }
            }
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
            LOGGER.info("Zaviram seriovy port");
            this.getSerialPort().close();
        }

    }

    /**
     * Walks every port the serial library reports and opens the serial one whose name equals
     * defaultPort, with a 2000 ms open timeout. The walk does not stop after a match. An open
     * failure resets the found flag, so the method returns false unless a later match opens.
     */
    private boolean createPort() {
        boolean portFound = false;
        portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                if (portId.getName().equals(this.defaultPort)) {
                    portFound = true;
                    LOGGER.info("Nalezen port: " + this.defaultPort);
                    try {
                        this.serialPort = (SerialPort) portId.open("GalriRex", 2000);
                    } catch (PortInUseException e) {
                        LOGGER.error("Bohuzel port je jiz vyuzivan.");
                        portFound = false;
                        continue;
                    }
                    try {
                        // A rejected parameter set is only logged; the port stays open and the
                        // method still reports it as found.
                        this.getSerialPort().setSerialPortParams(this.portConfigurator.getBaud(),
                                this.portConfigurator.getDataBits(), this.portConfigurator.getStopBits(),
                                this.portConfigurator.getParity());
                    } catch (UnsupportedCommOperationException e) {
                        LOGGER.error("Chyba pri nastavovani portu. Port takovou hodnotu nepodporuje", e);
                    }
                }
            }
        }
        if (!portFound) {
            LOGGER.error("port " + this.defaultPort + " nebyl nalezen, nebo je zablokovan. "
                    + "Overte take, zda mate na port prava. Pokud jste je nenastavovali "
                    + "zkuste chmod 777 /dev/ttyS0 (resp. jiny port).");
        }
        return portFound;
    }

    /**
     * Sends four 20-byte "i" orders in a row: the date, the stored display text, the user name,
     * and the time followed by line feeds. Each goes out at once with an afterDisplaySet pause,
     * and each chunk starts with 1 and ends with 36 at index 19.
     */
    private void printableTerminal(TerminalCommonInterface tci) {
        // The cast throws ClassCastException for any terminal that is not a TerminalVydejPrint,
        // and that exception is not caught here.
        TerminalVydejPrint terminalVydej = (TerminalVydejPrint) tci;
        SimpleDateFormat formatterDate = new SimpleDateFormat("EEEE dd.MM.yy");
        SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm");
        String date = formatterDate.format(Calendar.getInstance().getTime());
        String time = formatterTime.format(Calendar.getInstance().getTime());
        // The same buffer is reused for all four chunks; every chunk writes all 20 positions, so
        // no byte leaks from one chunk into the next.
        byte[] bt = new byte[20];
        try {
            bt[0] = 1;
            bt[1] = 27;
            bt[2] = 87;
            bt[3] = 49;
            // rightPad only lengthens, so a date longer than 15 bytes is cut to its first 15; the
            // text fills indexes 4 to 18.
            System.arraycopy(StringConvertor.internationalToEnglish(StringUtils.rightPad(date, 15)).getBytes(),
                    0, bt, 4, 15);
            bt[19] = 36;
            this.composeOrder.setOrder(tci.getAdress(), "i", bt);

            this.spc.sendMessage(this.composeOrder.getByteOrder());
            try {
                Thread.sleep(this.afterDisplaySet);
            } catch (Exception e) {
            }

            bt[0] = 0x01;
            bt[1] = 0x0d;
            bt[2] = 0x0a;
            // The display text fills indexes 3 to 16 between two carriage-return and line-feed
            // pairs; text longer than 14 bytes is cut.
            System.arraycopy(StringConvertor.internationalToEnglish(
                    StringUtils.rightPad(terminalVydej.getTempDisplayText(), 14)).getBytes(), 0, bt, 3, 14);
            bt[17] = 0x0d;
            bt[18] = 0x0a;
            bt[19] = 36;
            this.composeOrder.setOrder(tci.getAdress(), "i", bt);
            this.spc.sendMessage(this.composeOrder.getByteOrder());
            try {
                Thread.sleep(this.afterDisplaySet);
            } catch (Exception e) {
            }

            bt[0] = 0x01;
            // The user name fills indexes 1 to 17, cut to 17 bytes, with a carriage return at 18.
            System.arraycopy(StringConvertor.internationalToEnglish(StringUtils.rightPad(terminalVydej.getUser().getName(), 17)).getBytes(),
                    0, bt, 1, 17);
            bt[18] = 0x0d;
            bt[19] = 36;
            this.composeOrder.setOrder(tci.getAdress(), "i", bt);
            this.spc.sendMessage(this.composeOrder.getByteOrder());
            try {
                Thread.sleep(this.afterDisplaySet);
            } catch (Exception e) {
            }

            bt[0] = 0x01;
            bt[1] = 0x0a;
            // Only the first 5 characters of the time, "HH:mm", are copied.
            System.arraycopy(StringUtils.rightPad(time, 8).getBytes(), 0, bt, 2, 5);
            // Indexes 7 to 15 hold nine line feeds, and three fixed bytes follow at 16 to 18
            // before the final 36.
            bt[7] = 0x0a;
            bt[8] = 0x0a;
            bt[9] = 0x0a;
            bt[10] = 0x0a;
            bt[11] = 0x0a;
            bt[12] = 0x0a;
            bt[13] = 0x0a;
            bt[14] = 0x0a;
            bt[15] = 0x0a;
            bt[16] = 0x1b;
            bt[17] = 100;
            bt[18] = 49;
            bt[19] = 36;
            this.composeOrder.setOrder(tci.getAdress(), "i", bt);
            this.spc.sendMessage(this.composeOrder.getByteOrder());
            try {
                Thread.sleep(this.afterDisplaySet);
            } catch (Exception e) {
            }
        } catch (ArrayIndexOutOfBoundsException ex) {

        } finally {
            bt = null;
        }
    }

    /**
     * Handles only data-available events. It reads one frame, uses the byte at index 1 as the
     * frame length, checks the CRC of that many bytes, and finds the sender by address. It then
     * runs the terminal's doAction while the terminal is locked and turns the result into flags
     * for the polling loop.
     */
    public void serialEvent(SerialPortEvent oEvent) throws RuntimeException {

        String ord = "";
        switch (oEvent.getEventType()) {
        case SerialPortEvent.DATA_AVAILABLE:

            byte readBuffer[] = new byte[this.maxIncommingLength];
            byte[] b3;
            try {
                Thread.sleep(this.beforeReadTime);
            } catch (Exception e) {
            }
            try {
                // A single read call fills at most the buffer; bytes after the declared length are
                // ignored, and a short read leaves the rest of the buffer as zeros.
                this.getInputStream().read(readBuffer);

                int lengthPrm = readBuffer[1];
                // A length below 2 cannot hold a frame, so the event is dropped; the break leaves
                // the switch and the finally block still runs.
                if (lengthPrm < 2) break;
                b3 = new byte[lengthPrm];
                System.arraycopy(readBuffer, 0, b3, 0, lengthPrm);
                ord = StringConvertor.hexToString(b3);
                if (!CrcUtils.isCorrect(ord)) {
                    LOGGER.error("CRC kod nesouhlasi. Prikaz byl pravdepodobne poskozen " + "pri prenosu nebo je neuplny. Zkontrolujte linku, "
                            + "prevodnik a predevsim casovani: " + ord + " [" + ord.length() + "]");
                    break;
                }
                LOGGER.info("CRC kod souhlasi. Prikaz byl prijat a bude zpracovavan. Prijato " + ord);
                if (ord.length() < 20) {
                    LOGGER.debug("Prikaz ma delku jen: " + ord.length());
                }
                // The source address is parsed from hex characters 16 and 17 of the frame's hex
                // string.
                int sourceAdress = Integer.parseInt(ord.substring(16, 18), 16);
                // terminals are indexed from address 17 (0x11)
                int terminalIndex = sourceAdress - 17;
                // For example, address 0x13 (19) maps to index 2. It is accepted only if that list
                // entry really has address 19; otherwise the frame is dropped with a fatal log.
                TerminalCommonInterface tempTerminal = null;
                if (terminalIndex >= 0 && terminalIndex < this.getTerminals().size()) {
                    tempTerminal = this.getTerminals().get(terminalIndex);
                }
                if (tempTerminal == null || tempTerminal.getAdress() != sourceAdress) {
                    LOGGER.fatal("Nesouhlasi adresy terminalu. Kriticka chyba.");
                    break;
                } else {
                    LOGGER.debug("Rovnaji se");
                }

                // Hex characters 14 and 15 of the frame are handed to the terminal before its
                // action runs.
                tempTerminal.setStrReader(ord.substring(14, 16));
                // While locked, the polling loop sends this terminal the loading text instead of
                // polling it, so no new poll overlaps the action.
                tempTerminal.setLock(true);
                int orderResult = -1;
                tempTerminal.setRequestOldData(false);
                // doAction gets the full raw buffer, not the CRC-checked copy.
                orderResult = tempTerminal.doAction(readBuffer);

                // Every handled result sets hasAnswer, so the next turn sends an acknowledgement.
                // Results -2 and 0 set beep length -120, and success (1) sets -126; the beep count
                // comes from mealBeep in communicate().
                switch (orderResult) {
                // The polling loop composes the acknowledgement as usual, but because
                // requestOldData is set it sends the saved data bytes instead.
                case -4: // prikaz nevypisuje chybu ale ziska se z bufferu stara data
                    LOGGER.info("Zadost o poslani starych dat");
                    tempTerminal.setRequestOldData(true);
                    tempTerminal.setHasAnswer(true);
                    break;
                case -2:
                    LOGGER.debug("Sberac chybovych hlaseni pro vypis na terminal - obvykle pri tlacitku");
                    tempTerminal.setBeepLength((byte) -120);
                    tempTerminal.setHasAnswer(true);
                    break;
                case -1:
                    LOGGER.warn("Prikaz byl pravdepodobne poskozen. Pro vice informaci "
                            + "prepnete logger do modu debug");
                    tempTerminal.setHasAnswer(true);
                    if (tempTerminal.getHasTerminalDisplay()) {
                        tempTerminal.getDisplay().nullDisplay();
                        tempTerminal.getDisplay().setEXPosition("Chyba dat", 3);
                        tempTerminal.getDisplay().setEXPosition("Chyba dat", 1);
                    }
                    break;
                case 0:
                    LOGGER.debug("Signal rozpoznan jako prikaz, ale cip nenalezen v databazi, "
                            + "nebo nema uzivatel platnou objednavku");
                    tempTerminal.setBeepLength((byte) -120);
                    tempTerminal.setHasAnswer(true);
                    break;
                case 1:
                    LOGGER.debug("Signal rozpoznan jako prikaz a uspesne zpracovan");
                    tempTerminal.setBeepLength((byte) -126);
                    tempTerminal.setHasAnswer(true);
                    break;
                // Any other result leaves the answer flag and beep length as they were and only
                // unlocks the terminal.
                default:
                    break;
                }
                tempTerminal.setLock(false);
                tempTerminal = null;
                b3 = null;
                ord = null;
            } catch (IOException e) {
                LOGGER.fatal("Chyba pri nacitani prikazu.", e);
            } catch (ArrayIndexOutOfBoundsException ignore) {
                LOGGER.debug("Chyba pri zpracovani prikazu.", ignore);
            } catch (Exception e) {
                LOGGER.fatal("Chyba pri zpracovani prikazu.", e);
            } finally {
                readBuffer = null;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Both the polling loop and serialEvent go through this getter, so a list supplied by
     * setTerminals must keep the address-minus-17 order.
     */
    public List<TerminalCommonInterface> getTerminals() {
        return this.terminals;
    }

    public void setTerminals(List<TerminalCommonInterface> terminals) {
        this.terminals = terminals;
    }

    /**
     * Runs the whole polling loop on the calling thread and returns only after the port is closed,
     * or at once if no port opened.
     */
    @Override
    public void run() {
        this.communicate();
    }

    public SerialPort getSerialPort() {
        return this.serialPort;
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }

    /**
     * Meant for test mode, where communicate() does not replace this stream with the port's own.
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

}
