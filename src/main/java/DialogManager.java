/*
 * Loads dialog text from a binary resource, groups its lines by talker ID, and shows one line at a
 * time in a paged text box. load fills lines, lineTypes and talkerStarts and opens talker 0. open
 * and showLine wrap a line into rows recorded in lineBreaks. paintDialog draws the current page
 * and reveals one more character per call, while scroll, update and nextLine move through pages
 * and lines until GamePlay.advanceDialog is called. All state is static, so only one dialog can be
 * active at a time.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DialogManager {

    public static final int maxWidth = GamePlay.rowHeight;
    /** 对话数量 */
    public static int talkerCount;
    /** 每个对话ID的首句索引 */
    public static short[] talkerStarts;
    /** 每句对话的类型 */
    public static byte[] lineTypes;
    /** 文本资源 */
    public static String[] lines;
    /** 文本缓存 */
    public static Vector lineBuffer = new Vector();
    /** 类型缓存 */
    public static Vector typeBuffer = new Vector();
    /** 当前对话的起始及结束句索引 */
    public static int startIndex;
    /**
     * Inclusive: endIndex is itself the talker's last line, and showLine rejects any index outside
     * startIndex to endIndex.
     */
    public static int endIndex;
    /** 当前句索引 */
    public static int currentIndex;
    /** 当前对话ID */
    public static int talkerId;
    /** 当前页首行 */
    public static int pageStart;
    /** 最后一行的索引 */
    public static int lastRow;
    /** 每行首字索引，最多30项 */
    public static short[] lineBreaks = new short[30];
    /** 已显示的字符数 */
    public static int scrollOffset;
    /** 这里设为3行 */
    public static int visibleLines = 3;
    public static int lineHeight = 20;
    /** 这里设为60像素 */
    public static int wrapWidth = 60;
    /** 为true时逐字显示 */
    public static boolean revealByChar;
    /** 当前页字符数 */
    public static int pageLength;

    /** 可由外部调整每行的宽 */
    public static void configure(int width, boolean byChar) {
        // showLine calls this with GamePlay.dialogTextWidth for every line, so a width set here
        // from outside lasts only until the next line is shown.
        wrapWidth = width;
        revealByChar = byChar;
    }

    public static void open(int talkerID) {
        // With no resource loaded, or an ID outside 0 to talkerCount - 1, this only prints a
        // message and the current dialog state is left as it was.
        if(lines == null || lineTypes == null) {
            System.out.println("无对话资源!!!");
        } else if(talkerID < 0 || talkerID >= talkerCount) {
            System.out.println("对话事件ID越界!!!");
        } else {
            talkerId = talkerID;
            startIndex = talkerStarts[talkerID];
            currentIndex = startIndex;
            // talkerStarts holds talkerCount+1 entries, so the last talker's end comes from the
            // sentinel total line count.
            endIndex = talkerStarts[talkerID + 1] - 1;
            showLine(startIndex);
        }
    }

    public static void update() {
        // When revealByChar is false, scrollOffset keeps the full text length set by showLine, so
        // the new page also appears whole at once.
        pageStart += visibleLines;
        if(revealByChar) {
            scrollOffset = 0;
        }
        // A final page with fewer lines than visibleLines ends at the text's last break.
        pageLength = lineBreaks[Math.min(pageStart + visibleLines, lastRow + 1)] - lineBreaks[pageStart];
        if(pageStart > lastRow) {
            nextLine();
        }
    }

    public static void nextLine() {
        currentIndex++;
        // Passing the talker's last line hands control to GamePlay.advanceDialog instead of
        // wrapping around.
        if(currentIndex > endIndex) {
            GamePlay.advanceDialog();
        } else {
            showLine(currentIndex);
        }
    }

    public static void showLine(int stringIndex) {
        if(stringIndex < startIndex || stringIndex > endIndex) {
            System.out.println("talkerID 越界!!!");
            return;
        }
        // Type 99 lines show the whole page at once; every other type is revealed character by
        // character.
        configure(GamePlay.dialogTextWidth, lineTypes[stringIndex] != 99);
        pageStart = 0;
        int currentPos = 0;
        int idx = 0;
        lineBreaks[idx++] = 0;
        String text = lines[stringIndex];
        int textLen = text.length();

        int currentWidth = 0;
        // Sums character widths, and the character that pushes the total past wrapWidth starts a
        // new row with the sum reset to zero. lineBreaks[k] is the first character of row k, and
        // the entry after the last row holds the text length, so row k spans lineBreaks[k] to
        // lineBreaks[k+1].
        for (; currentPos < textLen; currentPos++) {
            currentWidth += charWidth(text.charAt(currentPos));
            if (currentWidth > wrapWidth) {
                lineBreaks[idx++] = (short) (currentPos);
                currentWidth = 0;
            }
        }
        lineBreaks[idx] = (short) textLen;
        // Example: breaks at 0, 12 and 25 with length 30 give idx 3 and lastRow 2, which is three
        // rows.
        lastRow = idx - 1;
        if (revealByChar) {
            scrollOffset = 0;
        } else {
            // Without the reveal the offset starts at the full text length, so the whole page
            // shows at once.
            scrollOffset = lineBreaks[lastRow + 1];
        }
        pageLength = lineBreaks[Math.min(pageStart + visibleLines, lastRow + 1)] - lineBreaks[pageStart];
    }

    public static void scroll() {
        // A press while the page is still revealing shows it whole; a press on a fully shown page
        // moves to the next page.
        if(scrollOffset < pageLength) {
            scrollOffset = pageLength;
        } else {
            update();
        }
    }

    /** 当前句的类型 */
    public static int getLineType() {
        return lineTypes[currentIndex];
    }

    /** 绘制对话框中文字 */
    public static void paintDialog(Graphics g, int x, int y, int anchor) {
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setFont(Game.font);
        for (int i = 0; i < visibleLines; i++) {
            int curLine = pageStart + i;
            if (curLine <= lastRow) {
                // shownEnd is how far the reveal has reached from the page start, clamped to this
                // row. Example: breaks 0, 10 and 20 with scrollOffset 14 draw row 0 fully, row 1
                // up to character 14, and nothing of row 2.
                int shownEnd = lineBreaks[pageStart] + scrollOffset;
                if (shownEnd > lineBreaks[curLine + 1]) {
                    shownEnd = lineBreaks[curLine + 1];
                } else if (shownEnd < lineBreaks[curLine]) {
                    shownEnd = lineBreaks[curLine];
                }
                if (shownEnd > lineBreaks[curLine]) {
                    Draw.drawShadowText(lines[currentIndex].substring(lineBreaks[curLine], shownEnd), g, x, y, 0x2bd2ff, (0x270301), anchor);
                }
                y += lineHeight;
            }
        }
        // Each paint reveals one more character, so the page is complete once scrollOffset reaches
        // pageLength.
        scrollOffset++;
    }

    public static void load(String talkerPath) {
        // load only appends to the two buffers, so clearing first stops lines from an earlier load
        // being mixed in.
        clear();
        try {
            DataInputStream in = new DataInputStream(talkerPath.getClass().getResourceAsStream(talkerPath));
            //第一个short是对话ID的个数；
            //从每个ID号的第一句对话起始位置，到下一个ID的起始对话这是对话的区间值。
            talkerCount = in.readShort();
            // The extra slot holds the total line count, so open finds the last talker's end the
            // same way as the others. Example: talkers with 2 and 3 lines give talkerStarts 0, 2
            // and 5.
            talkerStarts = new short[talkerCount + 1];
            short lineCount;
            int offset = 0;
            int i = 0;
            for (; i < talkerCount; i++) {
                lineCount = in.readShort();
                talkerStarts[i] = (short) offset;
                offset += lineCount;
                for (int j = 0; j < lineCount; j++) {
                    String line = in.readUTF();
                    // Each stored string starts with a two-digit decimal type and the rest is the
                    // text; a string shorter than two characters or with a non-numeric prefix
                    // throws, and the catch below ends the load.
                    byte type = Byte.parseByte(line.substring(0, 2));
                    typeBuffer.addElement(new Byte(type));
                    line = line.substring(2, line.length());
                    lineBuffer.addElement(line);
                }
            }
            in.close();
            i = lineBuffer.size();
            talkerStarts[talkerCount] = (short) i;

            //把Vector中的数据录入到string数组中
            lines = new String[i];
            lineTypes = new byte[i];
            lineBuffer.copyInto(lines);
            for (int j = 0; j < lines.length; j++) {
                lineTypes[j] = ((Byte) typeBuffer.elementAt(j)).byteValue();
            }
            open(0);

        } catch (Exception e) {
            System.out.println("loadDialog error!!!");
            e.printStackTrace();
        }
    }

    public static void clear() {
        lines = null;
        lineTypes = null;
        talkerStarts = null;
        lineBuffer.removeAllElements();
        typeBuffer.removeAllElements();
        System.gc();
    }

    private static int charWidth(char ch) {
        return Game.font.charWidth(ch);
    }
}
