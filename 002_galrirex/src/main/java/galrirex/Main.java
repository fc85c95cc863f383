/*
 * Starts the program: it sets up logging from a file and a Spring context from the classpath, then
 * reads switches from the command line, with the first argument taken as the communication port.
 * Timing, port and address values are read from an XML file into a ServerConfiguration. An
 * optional GUI thread is started, and then, unless communication is turned off, a MainPort thread
 * is run and the main thread waits for it to end.
 */
package galrirex;

import java.io.File;

import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import galrirex.comm.MainPort;
import galrirex.comm.ServerConfiguration;
import galrirex.gui.GUITool;

public class Main {

    private static Logger logger = Logger.getLogger(Main.class);
    /**
     * Stays null when no argument is given, and is passed that way to MainPort.
     */
    private static String comPort;
    /**
     * Kept as text; "-1" is the value used when no volume switch is given.
     */
    private static String volume = "-1";

    public static void main(String[] args) {

        //Dom konfigurace pro konfiguraci a logování
        DOMConfigurator.configure("src/log4j.xml");

        //nacte spring konfiguracni soubor pro inicializaci bean objektu
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("classpath:beans.xml");

        logger.info("Startuji Universal Router ve verzi " + MainPort.VERSION + " ...");


        //com port z parametru
        try {
            // The first argument is always taken as the port, even when it is a switch such as
            // "-g". With no arguments the array access throws, so usage is printed and the program
            // goes on.
            comPort = args[0];
        } catch (Exception e) {
            printUsage();
            logger.warn("Nebyl definovan zadny komunikacni port. Pouziji vychozi nastaveni");
        }

        //parsovani help
        if (findArgs(args, "--help") > -1 || findArgs(args, "-h") > -1) {
            printUsage();
            System.exit(0);
        }

        //vypis verze
        if (findArgs(args, "--version") > -1 || findArgs(args, "-v") > -1) {
            logger.info("Program GalriRex ve verzi " + MainPort.VERSION);
            logger.info("Koncim program GalriRex...");
            System.exit(0);
        }

        //hlasitost
        if (findArgs(args, "--setvol=") > -1 || findArgs(args, "-s=") > -1) {
            // findArgs finds the long form first and the short form only as a fallback. For
            // "--setvol=5" the index points at that argument, and the text after the first '='
            // gives "5".
            int ind = findArgs(args, "--setvol=");
            if (ind < 0)
                ind = findArgs(args, "-s=");
            volume = args[ind].substring(args[ind].indexOf('=') + 1);
        } else
            //defaultni hlasitost
            volume = "-1";


        // By default communication runs, there is no GUI and no debug, and Czech characters are
        // sent; the switches below can only change these values.
        boolean urComm = true;
        boolean guiTool = false;
        boolean debug = false;
        boolean localChars = true;


        //S grafickym tool rozhranim
        if (findArgs(args, "--guitool") > -1 || findArgs(args, "-g") > -1) {
            try {
                // If this platform look and feel is not available, the exception is only logged
                // and Swing keeps its default.
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception e) {
                logger.debug("WindowsLookAndFeel neni k dispozici, zustane metal");
            }
            guiTool = true;
        }

        //Bez komunikace
        if (findArgs(args, "--nocomm") > -1 || findArgs(args, "-n") > -1) {
            logger.info("********Bez komunikace********");
            urComm = false;
        }

        //Bez ceskych znaku
        if (findArgs(args, "--nolocal") > -1 || findArgs(args, "-l") > -1) {
            logger.info("********Bez cestiny********");
            localChars = false;
        }

        //debug
        if (findArgs(args, "--debug") > -1 || findArgs(args, "-d") > -1) {
            logger.info("Zapínám debugování všech událostí");
            debug = true;
        }

        //vlakno pro komunikaci

        logger.debug("Zaciname prenaset");
        //nacitani konfiguracniho souboru
        SAXReader confReader = new SAXReader(false);
        // Comments and whitespace-only text are dropped, so getText on each element returns just
        // the value.
        confReader.setIgnoreComments(true);
        confReader.setStripWhitespaceText(true);

        //cesta XML souboru
        File confFile = new File("src/conf.xml");


        try {
            Document confXML;
            confXML = confReader.read(confFile);
            // Every value is read from a child element of the root, except instanceNumber and
            // serverAddress, which are attributes of the root. serverAddress must fit into a byte.
            ServerConfiguration sConf = new ServerConfiguration(
                    Integer.valueOf(confXML.getRootElement().element("afterRTSTrueTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("afterRTSFalseTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("afterCallSendTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("afterDataSendTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("beforeReadTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("cycleTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("printer").getText()),
                    Integer.valueOf(confXML.getRootElement().element("resetAfter").getText()),
                    Integer.valueOf(confXML.getRootElement().element("maxIncommingLength").getText()),
                    confXML.getRootElement().element("defaultPort").getText(),

                    Integer.valueOf(confXML.getRootElement().attributeValue("instanceNumber")),
                    Long.valueOf(confXML.getRootElement().element("timeSetInterval").getText()),
                    Byte.valueOf(confXML.getRootElement().attributeValue("serverAddress")));
            logger.info("Nastaveno cislo instance na " + sConf.getInstanceNumber());
            // These references are cleared so the parsed document is not held while the
            // long-running threads work.
            confReader = null;
            confFile = null;
            confXML = null;

            // The GUI thread is started before the communication thread and is not joined, so it
            // runs on its own.
            if (guiTool) {
                new Thread(new GUITool()).start();
            }

            //samotny beh komunikacniho vlakna
            if (urComm) {
                Runnable runnable = new MainPort(comPort, sConf, volume, guiTool, context, debug, localChars);
                Thread thread = new Thread(runnable);
                thread.start();
                // join keeps main alive until MainPort's run returns. With --nocomm this step is
                // skipped and main returns at once.
                thread.join();
            }

        } catch (InterruptedException ex) {
            // Reached only if the main thread is interrupted while it waits in join.
            logger.info("Ukončeno komunikační vlákno", ex);
        } catch (DocumentException e) {
            logger.error("Chyba pri nacitani nastaveni", e);
        }

    }

    /**
     * Vypise napovedu ke spusteni programu
     */
    private static void printUsage() {
        System.out.println("-----------------------------");
        System.out.println("Pro spusteni programu zadejte port '/dev/ttySO','COM1'");
        System.out.println("-h --help                   napoveda ke spusteni programu GalriRex");
        System.out.println("-v --version                vypsani verze programu");
        System.out.println("-n --nocomm                 spusteni bez vlastni komunikace");
        System.out.println("-g --guitool                spusteni UR v grafickem modu (GUITool)");
        System.out.println("-d --debug                  Krome systemovych debug hlasek se loguji take vsechny vyzvy");
        System.out.println("--nolocal                   Vypne posilani cestiny do vsech terminalu");
        System.out.println("-s=[0-9] --setvol=[0-9]     nastaveni hlasitosti na vsech terminalech");
        System.out.println("-----------------------------");
    }

    /**
     * Metoda zjistuje jestli existuji zadaný argument
     * pokud ano vrací jeho indexx jinak vrací -1
     *
     * @param args Pole Stringu jako vstupni argumenty
     * @param arg  hledany argument
     * @return index argumentu
     */
    private static int findArgs(String[] args, String arg) {
        // Each argument is tested in order, and the first one that matches wins.
        for (int i = 0; i < args.length; i++) {
            // An argument matches if it equals the switch ignoring case, or if it starts with it
            // exactly. This prefix test is what lets "-s=3" match "-s=". It also means that "-gx"
            // matches "-g".
            if (args[i].equalsIgnoreCase(arg) || args[i].startsWith(arg))
                return i;
        }
        // -1 is the "not found" value that every caller checks with "> -1".
        return -1;
    }

}
