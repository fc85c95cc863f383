package galrirex.termutils;

import java.io.UnsupportedEncodingException;

import galrirex.util.StringConvertor;

/**
 * The text of a terminal's 4-line display as the router keeps it. MainPort sends each line set
 * here, and a line once sent is no longer pending. A logout asked for clears the terminal with its
 * next answer that has no text pending, not with the answer that sends the text.
 */
public class Display {

    private static final int DISPLAY_SIZE = 4;

    private String[] lines = new String[DISPLAY_SIZE];
    private boolean logout = false;
    private boolean clear = false;

    public void setEXPosition(String text, int line) {
        // Lines are numbered 1 to 4; any other number throws ArrayIndexOutOfBoundsException.
        lines[line - 1] = text;
    }

    public String getEXPosition(int line) {
        return lines[line - 1];
    }

    /**
     * The line number, the line's text in Windows-1250 and 0x04; without local characters the
     * text loses its accents first.
     */
    public byte[] getFinalizedEXPosition(int line, boolean localChars) {
        String text = localChars ? lines[line - 1] : StringConvertor.internationalToEnglish(lines[line - 1]);
        // Fetching a line for sending marks it sent, and getLogout counts only lines still set.
        lines[line - 1] = null;
        byte[] bytes;
        try {
            bytes = text.getBytes("Windows-1250");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform charset, whose bytes for accented letters may differ.
            bytes = text.getBytes();
        }
        byte[] result = new byte[bytes.length + 1];
        result[0] = (byte) line;
        System.arraycopy(bytes, 0, result, 1, bytes.length);
        return finalizeByteArray(result);
    }

    public int getDisplaySize() {
        return DISPLAY_SIZE;
    }

    /**
     * True when a logout was asked for and no text is left to send.
     */
    public boolean getLogout() {
        for (String line : lines) {
            if (line != null) {
                return false;
            }
        }
        return logout;
    }

    public void setLogout(boolean logout) {
        this.logout = logout;
    }

    public boolean getClear() {
        return clear;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    public void nullDisplay() {
        // A fresh array drops every pending line at once, so a logout asked for can follow.
        lines = new String[DISPLAY_SIZE];
    }

    /**
     * Ends a text with 0x04.
     */
    public static byte[] finalizeByteArray(byte[] bytes) {
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        result[bytes.length] = 0x04;
        return result;
    }
}
