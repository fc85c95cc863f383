package galrirex.comm;

import galrirex.util.CrcUtils;

/**
 * One frame from the server to a terminal: terminal address, frame length (CRC included), the
 * command's letters, the server address, the data and the CRC, low byte first.
 */
public class Order {

    private final byte serverAddress;
    private byte[] byteOrder;

    public Order(byte serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setOrder(int address, String command, byte[] data) {
        byte[] cmd = command.getBytes();
        int dataLength = data == null ? 0 : data.length;
        // Frame layout: address, length, command letters, server address, data, then two CRC
        // bytes. For example, command "AB" with 3 data bytes gives 2 + 2 + 1 + 3 + 2 = 10 bytes.
        byte[] frame = new byte[2 + cmd.length + 1 + dataLength + 2];
        frame[0] = (byte) address;
        // The length byte counts the whole frame, CRC included. It is cast to byte, so a frame
        // over 127 bytes reads back negative as a Java byte.
        frame[1] = (byte) frame.length;
        System.arraycopy(cmd, 0, frame, 2, cmd.length);
        frame[2 + cmd.length] = serverAddress;
        if (data != null) {
            System.arraycopy(data, 0, frame, 3 + cmd.length, dataLength);
        }
        // The CRC covers every byte before the last two, so it must be computed after all other
        // bytes are in place.
        int crc = CrcUtils.crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        byteOrder = frame;
    }

    public byte[] getByteOrder() {
        return byteOrder;
    }
}
