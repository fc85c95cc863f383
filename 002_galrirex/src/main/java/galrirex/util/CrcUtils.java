package galrirex.util;

/**
 * CRC-16/MODBUS (init 0xFFFF, reflected polynomial 0xA001) of the terminal frames; the CRC is the
 * last two bytes of a frame, low byte first.
 */
public class CrcUtils {

    public static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Reflected form: shift right, and xor with 0xA001 when the bit shifted out was 1.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * Checks a frame written as two hex digits a byte.
     */
    public static boolean isCorrect(String hexFrame) {
        int length = hexFrame.length() / 2;
        // A frame needs at least one byte besides its two CRC bytes.
        if (length < 3) {
            return false;
        }
        byte[] frame = new byte[length];
        for (int i = 0; i < length; i++) {
            frame[i] = (byte) Integer.parseInt(hexFrame.substring(2 * i, 2 * i + 2), 16);
        }
        int crc = crc16(frame, length - 2);
        // The CRC never exceeds 0xFFFF, so crc >> 8 is its high byte.
        return (frame[length - 2] & 0xFF) == (crc & 0xFF) && (frame[length - 1] & 0xFF) == (crc >> 8);
    }
}
