package galrirex.comm;

/**
 * Settings of one router instance as read from src/conf.xml: the line timing in milliseconds,
 * the printer switch, the lock reset, the read buffer length, the default port, the instance
 * number, the clock set interval and the server's own address on the line.
 */
public class ServerConfiguration {

    private final int afterRTSTrueTime;
    private final int afterRTSFalseTime;
    private final int afterCallSendTime;
    private final int afterDataSendTime;
    private final int beforeReadTime;
    private final int cycleTime;
    private final int printer;
    private final int resetAfter;
    private final int maxIncommingLength;
    private final String defaultPort;
    private final int instanceNumber;
    private final long timeSetInterval;
    private final byte serverAddress;

    /**
     * The arguments are boxed, and unboxing a null throws NullPointerException here. Every value
     * must therefore be present in the configuration.
     */
    public ServerConfiguration(Integer afterRTSTrueTime, Integer afterRTSFalseTime, Integer afterCallSendTime,
            Integer afterDataSendTime, Integer beforeReadTime, Integer cycleTime, Integer printer, Integer resetAfter,
            Integer maxIncommingLength, String defaultPort, Integer instanceNumber, Long timeSetInterval,
            Byte serverAddress) {
        this.afterRTSTrueTime = afterRTSTrueTime;
        this.afterRTSFalseTime = afterRTSFalseTime;
        this.afterCallSendTime = afterCallSendTime;
        this.afterDataSendTime = afterDataSendTime;
        this.beforeReadTime = beforeReadTime;
        this.cycleTime = cycleTime;
        this.printer = printer;
        this.resetAfter = resetAfter;
        this.maxIncommingLength = maxIncommingLength;
        this.defaultPort = defaultPort;
        this.instanceNumber = instanceNumber;
        this.timeSetInterval = timeSetInterval;
        // The address goes into every Order frame after the command letters.
        this.serverAddress = serverAddress;
    }

    public int getAfterRTSTrueTime() {
        return afterRTSTrueTime;
    }

    public int getAfterRTSFalseTime() {
        return afterRTSFalseTime;
    }

    public int getAfterCallSendTime() {
        return afterCallSendTime;
    }

    public int getAfterDataSendTime() {
        return afterDataSendTime;
    }

    public int getBeforeReadTime() {
        return beforeReadTime;
    }

    public int getCycleTime() {
        return cycleTime;
    }

    /**
     * Printing is on for any value of the printer element but 0.
     */
    public boolean getPrinter() {
        return printer != 0;
    }

    public int getResetAfter() {
        return resetAfter;
    }

    public int getMaxIncommingLength() {
        return maxIncommingLength;
    }

    public String getDefaultPort() {
        return defaultPort;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public long getTimeSetInterval() {
        return timeSetInterval;
    }

    public byte getServerAddress() {
        return serverAddress;
    }
}
