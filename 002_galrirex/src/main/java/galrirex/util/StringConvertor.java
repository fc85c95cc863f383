package galrirex.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * Text helpers for frames and terminal displays.
 */
public class StringConvertor {

    public static String hexToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // & 0xFF keeps a negative byte from printing as FFFFFFxx.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Pads the text on the right with the padding until it is width characters long.
     */
    public static String addSpecifiedChars(String text, int width, String padding) {
        StringBuilder sb = new StringBuilder(text);
        // A padding longer than one character can overshoot width; text already width long or
        // longer comes back unchanged.
        while (sb.length() < width) {
            sb.append(padding);
        }
        return sb.toString();
    }

    /**
     * Czech (and other accented) letters to plain ones.
     */
    public static String internationalToEnglish(String text) {
        // NFD splits a letter from its accent marks, which \p{M} then removes: "č" becomes "c".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static String addZerosTo2(String number) {
        // Adds one zero at most: "7" gives "07", "123" stays as it is.
        return number.length() < 2 ? "0" + number : number;
    }

    /**
     * Text whose UTF-8 bytes were read as Latin-1 back to what it was; text that is not such is
     * returned as it is.
     */
    public static String latin1ToUTF(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Text with a character above U+00FF cannot be Latin-1, and bytes that are not valid
            // UTF-8 fail to decode; both come back unchanged.
            ByteBuffer bytes = StandardCharsets.ISO_8859_1.newEncoder().encode(CharBuffer.wrap(text));
            return StandardCharsets.UTF_8.newDecoder().decode(bytes).toString();
        } catch (CharacterCodingException e) {
            return text;
        }
    }
}
