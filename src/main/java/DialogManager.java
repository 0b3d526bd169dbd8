import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DialogManager {

    public static final int maxWidth = GamePlay.rowHeight;
    /** 对话数量 */
    public static int talkerCount;
    /** 每个对话ID的首句索引 */
    public static short[] sectorOffsets;
    /** 每句对话的类型 */
    public static byte[] talkerTypes;
    /** 文本资源 */
    public static String[] lines;
    /** 文本缓存 */
    public static Vector lineBuffer = new Vector();
    /** 类型缓存 */
    public static Vector typeBuffer = new Vector();
    /** 当前对话的起始及结束句索引 */
    public static int startIndex;
    public static int endIndex;
    /** 当前句索引 */
    public static int currentIndex;
    /** 当前对话ID */
    public static int talkerId;
    /** 当前页首行 */
    public static int pageStart;
    /** 最后一行的索引 */
    public static int lastPage;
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
    public static boolean noScroll;
    /** 当前页字符数 */
    public static int pageWidth;

    /** 可由外部调整每行的宽 */
    public static void configure(int width, boolean flag) {
        wrapWidth = width;
        noScroll = flag;
    }

    public static void open(int talkerID) {
        if(lines == null || talkerTypes == null) {
            System.out.println("无对话资源!!!");
        } else if(talkerID < 0 || talkerID >= talkerCount) {
            System.out.println("对话事件ID越界!!!");
        } else {
            talkerId = talkerID;
            startIndex = sectorOffsets[talkerID];
            currentIndex = startIndex;
            // sectorOffsets holds talkerCount+1 entries, so the last talker's end comes from the
            // sentinel total line count.
            endIndex = sectorOffsets[talkerID + 1] - 1;
            showLine(startIndex);
        }
    }

    public static void update() {
        pageStart += visibleLines;
        if(noScroll) {
            scrollOffset = 0;
        }
        // A final page with fewer lines than visibleLines ends at the text's last break.
        pageWidth = lineBreaks[Math.min(pageStart + visibleLines, lastPage + 1)] - lineBreaks[pageStart];
        if(pageStart > lastPage) {
            nextLine();
        }
    }

    public static void nextLine() {
        currentIndex++;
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
        // Type 99 lines scroll in character by character; every other type shows the whole page at
        // once.
        configure(GamePlay.dialogTextWidth, talkerTypes[stringIndex] != 99);
        noScroll = talkerTypes[stringIndex] != 99;
        pageStart = 0;
        int currentPos = 0;
        final char space = ' ';
        int idx = 0;
        lineBreaks[idx++] = 0;
        String text = lines[stringIndex];
        int textLen = text.length();

        int currentWidth = 0;
        // A line breaks before the character that pushes the width past wrapWidth; more than 29
        // breaks overflow lineBreaks.
        for (; currentPos < textLen; currentPos++) {
            currentWidth += charWidth(text.charAt(currentPos));
            if (currentWidth > wrapWidth) {
                lineBreaks[idx++] = (short) (currentPos);
                currentWidth = 0;
            }
        }
        lineBreaks[idx] = (short) textLen;
        lastPage = idx - 1;
        if (noScroll) {
            scrollOffset = 0;
        } else {
            // In scrolling mode the offset starts at the full text length, so the scrolling reveal
            // ends at once.
            scrollOffset = lineBreaks[lastPage + 1];
        }
        pageWidth = lineBreaks[Math.min(pageStart + visibleLines, lastPage + 1)] - lineBreaks[pageStart];
    }

    public static void scroll() {
        if(scrollOffset < pageWidth) {
            scrollOffset = pageWidth;
        } else {
            update();
        }
    }

    /** 当前句的类型 */
    public static int getTalkerType() {
        return talkerTypes[currentIndex];
    }

    /** 绘制对话框中文字 */
    public static void paintDialog(Graphics g, int x, int y, int anchor) {
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setFont(Game.font);
        for (int i = 0; i < visibleLines; i++) {
            int curLine = pageStart + i;
            if (curLine <= lastPage) {
                // The shown length is measured from the page's first character and clamped to each
                // line's own range.
                int temscrollOffset = lineBreaks[pageStart] + scrollOffset;
                if (temscrollOffset > lineBreaks[curLine + 1]) {
                    temscrollOffset = lineBreaks[curLine + 1];
                } else if (temscrollOffset < lineBreaks[curLine]) {
                    temscrollOffset = lineBreaks[curLine];
                }
                if (temscrollOffset > lineBreaks[curLine]) {
                    Draw.drawShadowText(lines[currentIndex].substring(lineBreaks[curLine], temscrollOffset), g, x, y, 0x2bd2ff, (0x270301), anchor);
                }
                y += lineHeight;
            }
        }
        // Advances the reveal by one character per paint call.
        scrollOffset++;
    }

    public static void load(String talkerPath) {
        clear();
        try {
            DataInputStream tempInputStream = new DataInputStream(talkerPath.getClass().getResourceAsStream(talkerPath));
            //第一个short是对话ID的个数；
            //从每个ID号的第一句对话起始位置，到下一个ID的起始对话这是对话的区间值。
            short tempTalker = tempInputStream.readShort();
            talkerCount = tempTalker;
            sectorOffsets = new short[talkerCount + 1];
            short tempStringCount;
            int accumCount = 0;
            int offset = 0;
            int i = 0;
            for (; i < talkerCount; i++) {
                tempStringCount = tempInputStream.readShort();
                accumCount += tempStringCount;
                sectorOffsets[i] = (short) offset;
                offset += tempStringCount;
                for (int j = 0; j < tempStringCount; j++) {
                    String temp = tempInputStream.readUTF();
                    // Each line begins with a two-digit type prefix, e.g. "99Hello" gives type 99
                    // and the text "Hello".
                    byte type = Byte.parseByte(temp.substring(0, 2));
                    typeBuffer.addElement(new Byte(type));
                    temp = temp.substring(2, temp.length());
                    lineBuffer.addElement(temp);
                }
            }
            tempInputStream.close();
            i = lineBuffer.size();
            sectorOffsets[talkerCount] = (short) i;

            //把Vector中的数据录入到string数组中
            lines = new String[i];
            talkerTypes = new byte[i];
            lineBuffer.copyInto(lines);
            for (int j = 0; j < lines.length; j++) {
                talkerTypes[j] = ((Byte) typeBuffer.elementAt(j)).byteValue();
            }
            open(0);

        } catch (Exception e) {
            System.out.println("loadDialog error!!!");
            e.printStackTrace();
        }
    }

    public static void clear() {
        lines = null;
        talkerTypes = null;
        sectorOffsets = null;
        lineBuffer.removeAllElements();
        typeBuffer.removeAllElements();
        // Requesting garbage collection lets the old text arrays be reclaimed before a new file is
        // loaded.
        System.gc();
    }

    private static int charWidth(char ch) {
        return Game.font.charWidth(ch);
    }
}
