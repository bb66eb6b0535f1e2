/*
 * Fills the static 104-entry strings array from a resource holding two UTF strings, cutting the
 * first into consecutive entries as the second directs.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {
    public static String[] strings = new String[104];

    public static void loadStrings(String resourcePath) throws IOException {
        InputStream inputStream;
        if ((inputStream = strings.getClass().getResourceAsStream(resourcePath)) == null) {
            throw new IOException(resourcePath + ": File not found");
        }
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        String allStrings;
        String lengths;
        try {
            allStrings = dataInputStream.readUTF();
            lengths = dataInputStream.readUTF();
        } finally {
            dataInputStream.close();
        }
        // Each char of the second string is the length of one entry in the first.
        int length;
        // The count is checked before any entry changes, so a wrong count leaves the old table
        // intact.
        if ((length = lengths.length()) != strings.length) {
            throw new IOException("Wrong string count: " + length);
        }
        int offset = 0;
        // Offsets accumulate: lengths 3 and 5 take characters 0 to 3 and 3 to 8. If the lengths
        // overrun the text, substring throws after earlier entries were already replaced.
        for (int i = 0; i < strings.length; i++) {
            int len = lengths.charAt(i) & 0xFFFF;
            strings[i] = allStrings.substring(offset, offset + len);
            offset += len;
        }
    }
}
