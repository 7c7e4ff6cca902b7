/**
 * Parses one line of the messenger server's answer: the constructor strips a trailing " \r\n" or
 * "\n", and the getters split what is left at single spaces. Word 0 is the command and word i+1 is
 * parameter i. A word past the last space gives null, and toString returns the line as received.
 */
public final class Reply {
    private String line;
    private String text;

    public Reply(String line) {
        this.line = line;
        if (line.endsWith(" \r\n")) {
            text = line.substring(0, line.length() - 3);
        } else if (line.endsWith("\n")) {
            text = line.substring(0, line.length() - 1);
        } else {
            text = line;
        }
    }


    private int wordStart(int word) {
        int start = 0;
        for (int w = 0; w < word; w++) {
            // indexOf gives -1 when no space is left, so start becomes 0, which marks too few
            // words.
            start = text.indexOf(' ', start) + 1;
            if (start == 0) {
                return -1;
            }
        }
        return start;
    }


    private String getWord(int word) {
        int start = wordStart(word);
        if (start < 0 || start == text.length()) {
            return null;
        }
        int end = text.indexOf(' ', start);
        return text.substring(start, end < 0 ? text.length() : end);
    }


    public final String getCommand() {
        return getWord(0);
    }


    public final String getParam(int i) {
        return getWord(i + 1);
    }


    public final String getTextFrom(int i) {
        int start = wordStart(i + 1);
        return start < 0 ? null : text.substring(start);
    }


    public final String toString() {
        return line;
    }
}
