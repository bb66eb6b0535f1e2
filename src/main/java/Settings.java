/*
 * Holds settings read from an INI-style stream in one static Hashtable shared by all callers.
 * loadSettings splits the stream into lines with readLines and stores each key=value pair,
 * prefixing keys under a [section] header as section:key. The getters go through lookup and parse
 * the text as decimal or 0x hexadecimal numbers, lists or strings. Loading again adds to the table
 * and overwrites duplicate keys, and before any load every key is missing.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class Settings {
    private static Hashtable settings;

    static {
        settings = new Hashtable();
    }

    /**
     * Returns true when at least one non-empty line was read, even if none held a key.
     */
    public static boolean loadSettings(DataInputStream dataInputStream) {
        Vector vector = readLines(dataInputStream, 0);
        String section = null;
        for (int i = 0; i < vector.size(); i++) {
            String line = (String) vector.elementAt(i);
            if (line.startsWith("[")) {
                int index;
                // A header without a closing bracket is ignored, leaving the previous section in
                // effect.
                if ((index = line.indexOf("]")) != -1) {
                    section = line.substring(1, index).trim();
                }
            } else {
                int index;
                // Lines starting with a semicolon are skipped. The value is everything after the
                // first =, so it may itself contain = signs, and keys before any header stay
                // unprefixed.
                if (!line.startsWith(";") && !line.startsWith("[") && (index = line.indexOf("=")) != -1) {
                    String key = line.substring(0, index).trim();
                    String value = line.substring(index + 1).trim();
                    if (section != null) {
                        key = section + ":" + key;
                    }
                    settings.put(key, value);
                }
            }
        }
        if (vector.size() != 0) {
            return true;
        }
        return false;
    }

    // Reads non-empty lines, decoding multi-byte UTF-8 sequences; maxLines 0 reads to the end.
    private static Vector readLines(DataInputStream dataInputStream, int maxLines) {
        StringBuffer buffer = new StringBuffer();
        Vector vector = new Vector();
        int utf8State = 0;
        int lineCount = 0;
        int utf8CodePoint = 0;
        int utf8Index = 0;
        int utf8Length = 0;
        try {
            while (lineCount < maxLines || maxLines == 0) {
                int value = dataInputStream.readUnsignedByte();
                // Continuation bytes add their low 6 bits at a shift that drops by 6 each time; on
                // the last one, value becomes the finished code point.
                if (utf8State == 1) {
                    if (++utf8Index >= utf8Length) {
                        utf8State = 0;
                        value = utf8CodePoint + (value & 0x3f);
                    } else {
                        utf8CodePoint += (value & 0x3f) << 6 * (utf8Length - utf8Index);
                    }
                } else if ((value & 0x80) != 0) {
                    utf8State = 1;
                    utf8Index = 1;
                    if ((value & 0xe0) == 192) {
                        utf8Length = 2;
                    } else if ((value & 0xf0) == 224) {
                        utf8Length = 3;
                    } else if ((value & 0xf8) == 240) {
                        utf8Length = 4;
                    }
                    // Example: bytes C3 A9 give length 2 and a start of (0xC3 & 0x1F) << 6 = 192;
                    // the continuation adds 0x29, for code point 233.
                    utf8CodePoint = (value & (0x7f >> utf8Length)) << 6 * (utf8Length - 1);
                }
                // CR and LF both end a line, and empty buffers are not stored, so CRLF pairs and
                // blank lines yield no entries.
                if (value == 10 || value == 13) {
                    if (buffer.length() > 0) {
                        vector.addElement(buffer.toString());
                        buffer.setLength(0);
                        lineCount++;
                    }
                } else if (utf8State == 0 && value != 4799) {
                    if (value > 0xffff) {
                        // a four-byte character takes a surrogate pair
                        buffer.append((char) (0xd7c0 + (value >> 10)));
                        value = 0xdc00 + (value & 0x3ff);
                    }
                    buffer.append((char) value);
                }
            }
            return vector;
        } catch (Exception ignored) {
            if (buffer.length() != 0) {
                vector.addElement(buffer.toString());
            }
        }
        return vector;
    }

    /**
     * Falls back from section:key to the text after the first colon, so a key set outside any
     * section serves every section that lacks its own.
     */
    private static String lookup(String key) {
        String value;
        if ((value = (String) settings.get(key)) != null) {
            return value;
        }
        int index;
        if ((index = key.indexOf(":")) != -1) {
            String unprefixed = key.substring(index + 1);
            return (String) settings.get(unprefixed);
        }
        return value;
    }

    private static int parseRadix(String string, int radix) {
        if (string == null || string.length() == 0) {
            return -1;
        }
        long result = 0;
        int multiplier = 1;
        String upper = string.toUpperCase();
        // Digits are taken right to left, and characters that are not digits of the radix are
        // skipped; a minus sign anywhere negates. Example: "-1F" in radix 16 gives 15 + 1*16 = 31,
        // then -31.
        for (int i = upper.length() - 1; i >= 0; i--) {
            int value;
            if ((value = "0123456789ABCDEF".indexOf(upper.charAt(i))) >= 0 && value < radix) {
                result += (long) (value * multiplier);
                multiplier *= radix;
            }
        }
        if (upper.indexOf("-") != -1) {
            result *= -1L;
        }
        return (int) result;
    }

    public static int parseInt(String string) {
        if (string == null) {
            return -1;
        }
        int index;
        // A 0x anywhere in the text makes everything after it parse as hexadecimal; null gives -1.
        if ((index = string.indexOf("0x")) != -1) {
            return parseRadix(string.substring(index + 2).trim(), 16);
        }
        try {
            return parseRadix(string, 10);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        int value;
        // Non-zero means true and 0 means false; a missing key, or one whose number is -1, keeps
        // the default.
        if ((value = parseInt(lookup(key))) != -1) {
            defaultValue = value != 0;
        }
        return defaultValue;
    }

    public static int getInt(String key) {
        try {
            return parseInt(lookup(key));
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static int getIntKey(String section, String key) {
        return getInt(section + ":" + key);
    }

    public static int[] getIntArrayWithPrefix(String section, String key, String[] keywords) {
        // A null section leaves the key unprefixed.
        if (section != null) {
            key = section + ":" + key;
        }
        return getIntArray(key, keywords);
    }

    public static int[] getIntArray(String key, String[] keywords) {
        Vector list = GameEngine.split(lookup(key), ",");
        int size = list.size();
        if (size == 0) {
            return null;
        }
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            String currentString = ((String) list.elementAt(i)).trim();
            int keywordIndex = -1;
            if (keywords != null) {
                // A match yields 8192 plus the keyword's index, and a later duplicate keyword
                // wins. For example, keywords {"UP","DOWN"} turn "5,DOWN" into {5, 8193}; a list
                // of size 0 gives null.
                for (int j = 0; j < keywords.length; j++) {
                    if (currentString.equals(keywords[j])) {
                        keywordIndex = j + 8192;
                    }
                }
            }
            if (keywordIndex == -1) {
                result[i] = parseInt(currentString);
            } else {
                result[i] = keywordIndex;
            }
        }
        return result;
    }

    public static Vector getList(String key) {
        return GameEngine.split(lookup(key), ",");
    }

    public static String getString(String key) {
        try {
            return lookup(key);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String getStringKey(String section, String key) {
        return getString(section + ":" + key);
    }
}
