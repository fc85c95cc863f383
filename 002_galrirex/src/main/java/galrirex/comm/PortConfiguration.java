package galrirex.comm;

import gnu.io.SerialPort;

/**
 * Line parameters of the RS-485 terminal bus: 9600 baud, 8 data bits, 1 stop bit, no parity.
 */
public class PortConfiguration {

    /**
     * These values are constants and cannot be changed here.
     */
    public int getBaud() {
        return 9600;
    }

    public int getDataBits() {
        return SerialPort.DATABITS_8;
    }

    public int getStopBits() {
        return SerialPort.STOPBITS_1;
    }

    public int getParity() {
        return SerialPort.PARITY_NONE;
    }
}
