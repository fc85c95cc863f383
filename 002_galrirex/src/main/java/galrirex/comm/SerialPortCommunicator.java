/*
 * Writes frames to the serial port, logging each one as hex first when debug is set. A failed
 * write is only logged, so sendMessage never throws and its caller cannot tell that a frame went
 * unsent.
 */
package galrirex.comm;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import galrirex.util.StringConvertor;

/**
 * Writes frames to the serial port.
 */
public class SerialPortCommunicator {

    private static final Logger LOGGER = Logger.getLogger(SerialPortCommunicator.class);

    private final SerialPort serialPort;
    /**
     * Off until setDebug(true) is called, so by default no frames are logged.
     */
    private boolean debug = false;

    public SerialPortCommunicator(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void sendMessage(byte[] message) {
        if (debug) {
            LOGGER.debug("Vyzva: " + StringConvertor.hexToString(message));
        }
        try {
            OutputStream out = serialPort.getOutputStream();
            out.write(message);
            out.flush();
        } catch (IOException e) {
            LOGGER.error("Chyba pri odesilani na port", e);
        }
    }
}
