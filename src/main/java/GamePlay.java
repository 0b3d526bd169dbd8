/*
 * Runs a J2ME game's screens from one scene number, which selects what update, handleInput and
 * render do each frame. switchScene first enters the loading scene 1. loadNextResource then loads
 * one item per update: the target scene's images from resPaths and, for the play scene 5, five
 * more stage steps, before changeScene enters the target. Menus are byte lists of string ids that
 * are laid out, navigated and drawn through shared static fields, and dialogs unfold and fold
 * through dialogState. Effects, pop-ups, snow and rain live in fixed static arrays, and sounds are
 * queued and played on the next update. Settings and unlocked stages persist in a record store,
 * and an SMS payment screen can take over input and drawing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 游戏内容
 */
public class GamePlay
{
    //数据存储
    public FeeStore feeStore = new FeeStore();
    //分页面各种状态：加载页，欢迎页，标题页，游戏页
    public static byte scene = -1;
    /**
     * The Game passed to the constructor, kept static so the static helpers here (resetStage,
     * enterScene, openDialog, drawDialogBox's closing step) can reach it; those helpers need a
     * GamePlay to have been constructed first.
     */
    public static Game gameState;
    //全局绘图句柄由外部设置
    public static Graphics screenGraphics;
    //游戏当前关卡
    public static byte stage;
    //游戏总关卡
    public static byte stageCount;
    //上一界面状态
    public static int lastScene = -2;
    //下一界面状态
    public static int nextScene = -1;
    //当前分页中资源总数目
    public static int resourceCount;
    //载入资源总数（含脚本）
    public static int loadTotal;
    //当前已载入资源数
    public static int loadIndex;
    //额外载入的脚本资源数
    public static int loadOffset;
    //循环次数
    public static int frameCount;
    //资源中的图像文件
    public Image[] loadedImages = new Image[20];
    //单帧图片的高宽
    public static short[] imageWidths = new short[20];
    /**
     * Width and height of each loaded image, filled by loadNextResource in the same slot order as
     * the images; drawIntroSlides uses them to centre each splash image.
     */
    public static short[] imageHeights = new short[20];
    //指示牌
    public static Image signImage;
    //转场效果颜色
    public int themeColor = 0;
    //转场效果帧序号
    public byte fadeStep = 0;
    /**
     * Four 32x32 tiles in themeColor with alpha bytes 0x08, 0x10, 0xA0 and 0x08, built by
     * setThemeColor. A 32-frame fade draws tile fadeStep>>3, so each tile lasts 8 frames, and the
     * dialog box is filled with tile 2.
     */
    public Image[] fadeImages = new Image[4];
    //资源路径
    public static final String[][] resPaths =
    {
        {
            "/logo1.png", "/logo2.png"
        },
        new String[0],
        {
            "/lock.png", "/menu1.png", "/menu0.png", "/menu2.png"
        },
        new String[0],
        new String[0],
        {
            "/statebar.png", "/menu1.png"
        },
        new String[0],
        new String[0],
        {
            "/smallmap.png", "mapsign.png"
        },
        {
            "/smallmap.png", "mapsign.png"
        }
    };
    /**
     * Time of the last splash-image change; changeScene(0) sets it, and drawIntroSlides moves on
     * once 1500 ms have passed since it.
     */
    public static long lastLoadTime;
    //欢迎页当前图片序号
    public static int splashIndex;
    /**
     * Frame data for the title animation. It is created the first time scene 2's images load, and
     * onSceneExit(2) drops it so the next entry to the title reloads it.
     */
    public SpriteSheet menuSheet;
    /**
     * Number of occupied slots in effects, kept in step by addEffect and removeEffect; at zero the
     * update, hit and draw loops skip their work.
     */
    public static byte effectCount = 0;
    //特效：类型、方向、x、y，最多2个
    private static int[] effects = new int[2 * 4];
    //特效范围
    private static final byte[][] effectBounds =
    {
        {
            -2, -2, 14, 5
        },
        {
            0, 0, 39, 8
        },
        {
            -14, -2, 2, 5
        },
        {
            -39, 0, 0, 8
        }
    };
    //弹出动画：帧序号、x、y
    private static int[] popupSlots =
    {
        -1, 0, 0, -1, 0, 0
    };
    /**
     * Horizontal distance between the three line columns drawn by drawLines: five tiles.
     */
    public static final int columnSpacing = TileMap.cellWidth * 5;
    /**
     * Once updateLineSequence sets this, drawLines bends each column whose linePoints x is
     * non-zero through that point; resetStage clears it.
     */
    public static boolean showLines = false;
    //需要绘制直线的关卡
    public static final byte[] lineScenes =
    {
        4, 8
    };
    /**
     * One x,y map point per line column. An x of 0 means unset, so drawLines keeps that column
     * straight.
     */
    public static int[][] linePoints =
    {
        {
            0, 0
        },
        {
            0, 0
        },
        {
            0, 0
        }
    };
    /**
     * For each line stage (row 0 for stage lineScenes[0], row 1 for the other), the top x,y and
     * bottom x,y of the first column, in map pixels built from tile counts.
     */
    public static final int[][] lineBounds =
    {
        {
            115 * TileMap.cellWidth, 10 * TileMap.cellHeight, 115 * TileMap.cellWidth, 49 * TileMap.cellHeight
        },
        {
            69 * TileMap.cellWidth, 8 * TileMap.cellHeight, 69 * TileMap.cellWidth, 32 * TileMap.cellHeight
        }
    };
    /**
     * Map x of the pursuer in special stages. update moves it 9 pixels per frame toward the
     * player, and drawHud scales it onto the top bar.
     */
    public static int chaserX = 0;
    /**
     * Messages sent so far, held in element 0. It is compared with gameState.smsRequired to gate
     * the new-game and stage-select actions and to choose the SMS screen's text.
     */
    public static int[] smsSentCount = new int[1];
    public static String[] smsCodes =
    {
        "0", "0", "0", "0", "0", "0", "0", "0", "0"
    };
    public int textY = 0;
    /**
     * When true, enterScene zeroes score, bonusCount and playSeconds. switchScene clears it for
     * the play scene when smsEnabled is set, and nextStage, restart and retry set it again after
     * calling switchScene.
     */
    public static boolean sceneReset = true;
    public static boolean waitingForInput;
    /**
     * Set once by requestGameOver; update turns it into switchScene(7), but only when no
     * stage-clear fade is running.
     */
    public static boolean gameOverRequested;
    public static String[] messageLines = new String[5];
    //动画帧序号
    public int animFrame = 0;
    //动画帧索引
    public int animIndex = 0;
    //动画帧延迟循环计数
    public int animTick = 0;
    /**
     * Title scene step: 0 shows the music question, 1 the sound question and 2 the title menu.
     * handleInput advances it, and changeScene(2) reopens the title list when it is 2.
     */
    public static byte subState = 0;
    /**
     * Moves between -3 and 3 by one step per HUD frame toward the player's facing; drawHud turns
     * it into which 20-pixel portrait column is drawn and whether it is mirrored.
     */
    public byte bobOffset = 3;
    /**
     * X offset of the 4-pixel highlight that sweeps across the HUD's 18-pixel box; it wraps to 0
     * after 14.
     */
    public byte barOffset = 0;
    public final int iconWidth;
    public final int innerGap;
    public final int buttonGap;
    public static int score;
    public static int bonusCount;
    //累计游戏时间（秒）
    public static int playSeconds;
    /**
     * Start of the current unpaused stretch of play. pausePlayTimer adds the whole seconds elapsed
     * since it to playSeconds, and resumePlayTimer and enterScene restart it.
     */
    public static long sceneStartTime;
    /**
     * Index into unlockedStage for the active save slot; it is stored in record 2.
     */
    public static int slotIndex;
    /**
     * Copy of Game.screenWidth made by updateLayoutSizes and used for the dialog text geometry.
     */
    public static int screenWidth;
    /**
     * Set by updateLayoutX to the font height plus 2, but never below 20; openDialog uses it as
     * the per-line height when computing dialogTargetHeight.
     */
    public static int contentX;
    /**
     * Two tenths of the screen height, e.g. 64 on a 320-pixel screen.
     */
    public static int unitHeight;
    /**
     * Two tenths of the screen width, e.g. 48 on a 240-pixel screen; drawDialogBox grows and
     * shrinks the box by this much per frame in both directions.
     */
    public static int unitWidth;
    /**
     * 缩放对话框宽度
     */
    public static int dialogWidth;
    /**
     * 缩放对话框高度
     */
    public static int dialogHeight;
    /**
     * 对话框目标高度
     */
    public static int dialogTargetHeight;
    /**
     * 对话框中间点x轴坐标
     */
    public static int dialogMidX;
    /**
     * 对话框中间点y轴坐标
     */
    public static int dialogMidY;
    /**
     * 对话框左边缘x轴坐标
     */
    public static int dialogLeft;
    /**
     * 对话框上边缘y轴坐标
     */
    public static int dialogTop;
    /**
     * 打开对话框步骤
     */
    public static byte dialogState;
    /**
     * 是否已经打开对话框
     */
    public static boolean dialogOpen;
    /**
     * Left x of the dialog text: 10 pixels in from the left edge of the box once it has unfolded
     * to full screen width.
     */
    public static int dialogTextX;
    public static int dialogTextWidth;
    public static int menuScroll = 7;
    public static int bannerDelay;
    public static int fadeDelay;
    /**
     * Set once by requestStageClear. While it is true, render draws the 32-frame fade instead of
     * the stage, and update calls advanceStage when the fade ends.
     */
    public static boolean fadeStarted;
    /**
     * Column of signImage drawn at the bottom-left soft-key position, or -1 for none. In the stage
     * list the value 0 also marks the selected stage as playable, which handleListInput checks.
     */
    public static int leftIcon = -1;
    public static int rightIcon = -1;
    /**
     * String ids shown by the title list. Each id also serves as the action code that
     * handleListInput switches on, and the last entry is the footer id, here -1 for no footer.
     */
    private static final byte[] titleMenu =
    {
        0, 2, 3, 4, 9, 5, -1
    };
    /**
     * Pause list. Its last entry, 14, is the footer string id, so six rows are shown.
     */
    public static final byte[] pauseMenu =
    {
        11, 12, 3, 4, 13, 5, 14
    };
    /**
     * Music and sound toggle rows; the trailing 34 is the footer id, so only two rows appear.
     */
    public static final byte[] settingsMenu =
    {
        15, 38, 34
    };
    /**
     * Eleven stage rows with codes 20 to 30, where the code minus 20 gives the stage index; the
     * trailing 10 is the footer id.
     */
    public static final byte[] stageMenu =
    {
        20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 10
    };
    //条目高度
    public static int rowHeight;
    public static int halfRowHeight;
    //当前被选择的条目
    public static int selectedIndex;
    //当前被选择的条目，即直接执行的功能码
    public static byte selectedCode;
    //条目总数
    public static int itemCount;
    public static int labelWidth;
    //当前显示的列表
    public static byte[] currentList;
    //列表起始y轴坐标
    public static int listTop;
    //当前表单各项起始位置y轴坐标
    public static int[] rowY = new int[14];
    //是否正在显示列表
    public static boolean listOpen;
    /**
     * Two thirds of the screen height; it caps how many rows a non-stage list shows.
     */
    public static int menuAreaHeight;
    //每页条目数目
    public static int visibleRows;
    /**
     * Index of the topmost row drawn, as computed by computeFirstVisibleRow.
     */
    public static int firstVisibleRow;
    /**
     * X of the selected row in the title list. Each move resets it to an eighth of the screen
     * width, and drawListItems slides it 4 pixels left per frame until it stops at 6.
     */
    public int scrollX;
    public int rowSelectY;
    //菜单列表的提示栏
    public static String listFooter = "";
    /**
     * Bit 2 marks a queued sound; flushPendingActions clears all bits on every call.
     */
    private static int pendingFlags;
    public static int pendingSound;
    public static int pendingLoops;
    //音乐开关
    public static boolean musicOn;
    /**
     * Ten sound files indexed by the numbers passed to queueSound: 0 is queued on the title, 1 in
     * chase stages, 2 on game over and 3 on stage clear.
     */
    public static String[] soundFiles =
    {
        "a0.mid", "a6.mid", "a2.mid", "a1.mid", "a19.wav", "a20.wav", "a22.wav", "a23.wav", "a15.wav", "a27.wav"
    };
    public static byte[] soundTypes =
    {
        SoundPlayer.TYPE_MIDI, SoundPlayer.TYPE_MIDI, SoundPlayer.TYPE_MIDI, SoundPlayer.TYPE_MIDI, SoundPlayer.TYPE_WAV,
        SoundPlayer.TYPE_WAV, SoundPlayer.TYPE_WAV, SoundPlayer.TYPE_WAV, SoundPlayer.TYPE_WAV, SoundPlayer.TYPE_WAV
    };
    /**
     * Handles from SoundPlayer.createSound, one per sound index; -1 in slot 0 means the sounds
     * have not been created yet.
     */
    public static int[] soundHandles;
    //保存的游戏记录
    public static String[] saveNames = new String[3];
    /**
     * Record 1 stores these per-slot arrays for three slots. Scores, levels and stats are written
     * as shorts, so their values must fit in 16 bits to read back unchanged.
     */
    public static byte[] saveFlags = new byte[3];
    public static int[] saveScores = new int[3];
    public static int[] saveLevels = new int[3];
    public static byte[][] saveData = new byte[3][];
    public static int[][] saveStats = new int[3][6];
    //已解锁的关卡
    public static int[] unlockedStage =
    {
        0, -1
    };
    /**
     * When true, entering the play scene keeps the score and play time instead of zeroing them.
     */
    public static boolean smsEnabled;
    /**
     * Rain palette: 0 selects the grey shades in drawRain, any other value the blue ones.
     */
    private static byte styleId = 1;
    /**
     * Counts up once per rain update from a negative start chosen at random. Values 1 to 5 draw
     * lightning, and after 5 it restarts from a new negative value.
     */
    private static int flashTimer;
    /**
     * Weather mode: 1 is rain and 2 is snow; any other value draws neither.
     */
    public static byte effectMode;
    /**
     * Particle count shared by snow and rain. The first half of the particles are drawn small and
     * the second half larger.
     */
    private static final int MAX_PARTICLES = 128;
    public static final int[] particleX = new int[MAX_PARTICLES];
    public static final int[] particleY = new int[MAX_PARTICLES];
    public static final int[] particleSpeed = new int[MAX_PARTICLES];
    /**
     * Screen position of the particle being drawn, derived by drawParticles from its map position
     * minus the camera offset.
     */
    public static int flakeX;
    public static int flakeY;
    //X轴粒子分布范围
    public static int minX;
    public static int maxX;
    //Y轴粒子分布范围
    public static int minY;
    public static int maxY;
    /**
     * Colour used for every snow particle.
     */
    public static int particleColor = 0x9295DD;
    //地面位置
    public static int groundY;
    //风力
    public static int windSpeed;
    //记时器
    public static int windTimer;
    //最大风间隔时间
    public static int windInterval;
    /**
     * One value for each of the eleven stages.
     */
    public static byte[] stageWeather =
    {
        2, 1, 0, 0, 0, 0, 2, 0, 0, 1, 0
    };

    /**
     * Rebuilds the four fade tiles in the given RGB colour, each OR'd with its own alpha byte. The
     * colour is recorded so callers can test whether the tiles already match before rebuilding
     * them.
     */
    public void setThemeColor(int color)
    {
        themeColor = color;
        fadeImages[0] = Draw.createSolidImage(color | 0x08000000, 32, 32);
        fadeImages[1] = Draw.createSolidImage(color | 0x10000000, 32, 32);
        fadeImages[2] = Draw.createSolidImage(color | 0xA0000000, 32, 32);
        fadeImages[3] = Draw.createSolidImage(color | 0x08000000, 32, 32);
    }

    /**
     * Restarts the fade at frame 0 and drops the tiles, so the next fade rebuilds them; called
     * when leaving the play scene.
     */
    public void resetFade()
    {
        fadeStep = 0;
        for (int i = 0; i < 4; i++)
        {
            fadeImages[i] = null;
        }
    }

    /**
     * 重置关卡状态并打开关卡开场对话
     */
    public static void resetStage()
    {
        // Frees both effect slots and both pop-up slots by setting their first value to -1, which
        // the per-frame loops treat as empty.
        for (int i = 0; i < 2; i++)
        {
            effects[i * 4 + 0] = -1;
        }
        effectCount = 0;
        popupSlots[0] = -1;
        popupSlots[3] = -1;
        // Clears the carrying, throwing, chase, camera offset and shake state so none of it
        // carries over from the previous attempt.
        Level.carrying = false;
        Level.thrown = false;
        Level.inChase = false;
        Game.offsetY = 0;
        Game.offsetX = 0;
        Game.shaking = false;
        gameState.cutscene = false;
        // dialogOpen is cleared before the switch because openDialog does nothing while a dialog
        // is already open.
        dialogOpen = false;
        // Each stage from 0 to 10 opens its own intro dialog entry with three lines. Entry 1 is
        // not opened here; updateLineSequence opens it.
        switch (stage)
        {
            case 0:
                openDialog(0, 3);
                break;
            case 1:
                openDialog(2, 3);
                break;
            case 2:
                openDialog(3, 3);
                break;
            case 3:
                openDialog(4, 3);
                break;
            case 4:
                openDialog(5, 3);
                break;
            case 5:
                openDialog(7, 3);
                break;
            case 6:
                openDialog(8, 3);
                break;
            case 7:
                openDialog(10, 3);
                break;
            case 8:
                openDialog(11, 3);
                break;
            case 9:
                openDialog(12, 3);
                break;
            case 10:
                openDialog(13, 3);
                break;
            default:
                break;
        }
        // Restarts the scripted sequence at step 0 and forgets the actors it spawned.
        gameState.dialogStep = 0;
        gameState.leadEnemy = null;
        gameState.companion = null;
        // Resets the chaser to x 0 and zeroes every bend point, so all line columns draw straight
        // again.
        chaserX = 0;
        showLines = false;
        for (int i = 0; i < linePoints.length; i++)
        {
            for (int j = 0; j < linePoints[i].length; j++)
            {
                linePoints[i][j] = 0;
            }
        }
    }

    /**
     * 能否绘制滚动直线的场景
     *
     * @return
     */
    public boolean isLineScene()
    {
        // True only for stages listed in lineScenes, which are 4 and 8.
        for (int i = 0; i < lineScenes.length; i++)
        {
            if (stage == lineScenes[i])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 绘制滚动直线
     *
     * @param graphics
     */
    public void drawLines(Graphics graphics)
    {
        // A full-screen clip is set so the lines are not cut off by a clip left behind by an
        // earlier drawing call.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // Selects the lineBounds row: 0 on stage lineScenes[0], 1 on the other line stage.
        int set = (stage == lineScenes[0] ? 0 : 1);
        // Draws three columns, each columnSpacing to the right of the previous one; every
        // coordinate has the map scroll subtracted to give a screen position.
        for (int i = 0; i < 3; i++)
        {
            graphics.setColor(0x009900);
            // A column with a recorded point is drawn in two segments, from its top anchor to the
            // point and then straight down to the bottom y. Other columns go straight from the top
            // anchor to the bottom anchor.
            if (showLines && linePoints[i][0] != 0)
            {
                graphics.drawLine(lineBounds[set][0] - TileMap.scrollX + i * columnSpacing, lineBounds[set][1] - TileMap.scrollY, linePoints[i][0] - TileMap.scrollX, linePoints[i][1] - TileMap.scrollY);
                graphics.drawLine(linePoints[i][0] - TileMap.scrollX, linePoints[i][1] - TileMap.scrollY, linePoints[i][0] - TileMap.scrollX, lineBounds[set][3] - TileMap.scrollY);
            }
            else
            {
                graphics.drawLine(lineBounds[set][0] - TileMap.scrollX + i * columnSpacing, lineBounds[set][1] - TileMap.scrollY, lineBounds[set][2] - TileMap.scrollX + i * columnSpacing, lineBounds[set][3]
                        - TileMap.scrollY);
            }
            graphics.setColor(0x000000);
            // A 4x3 black cap marks the top anchor of each column.
            graphics.fillRect(lineBounds[set][0] - TileMap.scrollX + i * columnSpacing - 2, lineBounds[set][1] - TileMap.scrollY, 4, 3);
        }
    }

    /**
     * 更新滚动直线的剧情步骤
     */
    public void updateLineSequence()
    {
        // Step 0 spawns two type-2 actors at the player's height, one Level.attackRange short of
        // the right edge of the view and one at x -1, and shows only right icon 2.
        if (gameState.dialogStep == 0)
        {
            setMenuIcons(-1, 2);
            Level.player.changeAction(122, true);
            gameState.leadEnemy = Game.spawnActor((byte) 2, 6, true, (byte) 0, TileMap.scrollX + Game.screenWidth - Level.attackRange, Level.player.posY);
            gameState.companion = Game.spawnActor((byte) 2, 6, true, (byte) 0, -1, Level.player.posY);
            gameState.dialogStep++;
        }
        else if (gameState.dialogStep == 1)
        {
            // The second item switches to animation 0 once the player comes within Level.attackRange
            // of it.
            if (gameState.companion.posX - Level.player.posX <= Level.attackRange && gameState.companion.action == 6)
            {
                gameState.companion.changeAction(0, true);
            }
            // The first item is released, and the sequence advances, only after the player has
            // moved Level.attackRange past it.
            if (Level.player.posX - gameState.leadEnemy.posX >= Level.attackRange && gameState.leadEnemy.action == 6)
            {
                gameState.leadEnemy.changeAction(0, false);
                gameState.dialogStep++;
            }
        }
        else if (gameState.dialogStep == 2)
        {
            // Step 2 resets the first actor, moves on to step 3 and opens dialog entry 1.
            gameState.leadEnemy.reset();
            gameState.dialogStep++;
            openDialog(1, 3);
        }
        else if (gameState.dialogStep == 3)
        {
            // Step 3 starts actions 102, 103 and 104 on the player and the two actors together.
            Level.player.changeAction(102, true);
            gameState.leadEnemy.changeAction(103, true);
            gameState.companion.changeAction(104, true);
            gameState.dialogStep++;
        }
        else if (gameState.dialogStep == 4)
        {
            // Step 4 waits until the player's step index has passed the last entry of its current
            // action, meaning that animation has played through once.
            if (Level.player.step > Level.player.animData.entryCounts[Level.player.action] - 1)
            {
                gameState.dialogStep++;
            }
        }
        else if (gameState.dialogStep == 5)
        {
        }
        else if (gameState.dialogStep == 10)
        {
            // Step 10 waits for the player to reach the second column (the first column's x plus
            // columnSpacing). It then snaps the player there, drops it half a tile and switches it
            // to action 22.
            if (Level.player.posX >= lineBounds[stage == lineScenes[0] ? 0 : 1][0] + columnSpacing)
            {
                Level.player.changeAction(22, true);
                Level.player.posX = lineBounds[stage == lineScenes[0] ? 0 : 1][0] + columnSpacing;
                Level.player.posY += TileMap.cellHeight / 2;
                gameState.dialogStep++;
            }
        }
        else if (gameState.dialogStep == 11)
        {
            // Step 11 ends once the player is below the columns' top y. The cutscene ends and the
            // player's position becomes the middle column's bend point. Two type-1 actors spawn at
            // the left of the view one tile above the tops, and showLines turns on so the middle
            // column bends.
            if (Level.player.posY > lineBounds[stage == lineScenes[0] ? 0 : 1][1])
            {
                gameState.dialogStep = 0;
                gameState.cutscene = false;
                Level.player.changeAction(123, true);
                linePoints[1][0] = Level.player.posX;
                linePoints[1][1] = Level.player.posY;
                gameState.leadEnemy = Game.spawnActor((byte) 1, 7, false, (byte) 2, TileMap.scrollX + TileMap.cellWidth * 2,
                        lineBounds[stage == lineScenes[0] ? 0 : 1][1] - TileMap.cellWidth);
                gameState.companion = Game.spawnActor((byte) 1, 7, false, (byte) 2, TileMap.scrollX,
                        lineBounds[stage == lineScenes[0] ? 0 : 1][1] - TileMap.cellWidth);
                showLines = true;
            }
        }
    }

    /**
     * 增加特效
     *
     * @param type
     * @param dir
     * @param x
     * @param y
     * @return
     */
    public static boolean addEffect(int type, int dir, int x, int y)
    {
        // At most two effects can exist; the method returns false when both slots are taken.
        if (effectCount >= 2)
        {
            return false;
        }
        for (int i = 0; i < 2; ++i)
        {
            // A negative type marks a free slot, and the first free slot takes the type,
            // direction, x and y.
            if (effects[i * 4 + 0] < 0)
            {
                effects[i * 4 + 0] = type;
                effects[i * 4 + 1] = dir;
                effects[i * 4 + 2] = x;
                effects[i * 4 + 3] = y;
                ++effectCount;
                return true;
            }
        }
        return false;
    }

    /**
     * 删除特效
     *
     * @param index
     */
    public static void removeEffect(int index)
    {
        // The count is decremented unconditionally, so callers must pass a slot that is occupied.
        effects[index * 4 + 0] = -1;
        --effectCount;
    }

    /**
     * 更新特效位置
     */
    public static void updateEffects()
    {
        if (effectCount > 0)
        {
            for (int i = 0; i < 2; ++i)
            {
                if (effects[i * 4 + 0] >= 0)
                {
                    // Direction 1 moves the effect 16 pixels left per frame; any other value moves
                    // it 16 pixels right.
                    if (effects[i * 4 + 1] == 1)
                    {
                        effects[i * 4 + 2] -= 16;
                    }
                    else
                    {
                        effects[i * 4 + 2] += 16;
                    }
                    // An effect is removed when it enters a solid tile or leaves the screen. The
                    // continue skips the screen test for a slot that has just been freed.
                    if (Level.isSolidTile(TileMap.tileAt(effects[i * 4 + 2], effects[i * 4 + 3])))
                    {
                        removeEffect(i);
                        continue;
                    }
                    if (!Level.isOnScreen(effects[i * 4 + 2], effects[i * 4 + 3], effectBounds[effects[i * 4 + 0]]))
                    {
                        removeEffect(i);
                    }
                }
            }
        }
    }

    /**
     * 校验特效是否打中目标
     */
    public static void checkEffectHits(Level actor)
    {
        if (effectCount > 0)
        {
            for (int i = 0; i < 2; ++i)
            {
                int type = effects[i * 4 + 0];
                // effectBounds rows 0 and 1 are the boxes for types 0 and 1 when direction is 0,
                // and rows 2 and 3 are the same boxes mirrored in x. Adding 2 for any non-zero
                // direction picks the mirrored box.
                if (type >= 0 && actor.overlapsBox(effects[i * 4 + 2], effects[i * 4 + 3], effectBounds[type + ((effects[i * 4 + 1] == 0) ? 0 : 2)], 0))
                {
                    // A hit passes the animation id type+78, whether the direction is 1, and 9 for
                    // type 0 or 15 otherwise; the effect is then consumed.
                    actor.takeHit(0, type + 78, (effects[i * 4 + 1] == 1), (type == 0 ? 9 : 15));
                    removeEffect(i);
                }
            }
        }
    }

    /**
     * 绘制特效精灵
     */
    public static void drawEffectSprites(Graphics graphics)
    {
        if (effectCount > 0)
        {
            for (int i = 0; i < 2; ++i)
            {
                if (effects[i * 4 + 0] >= 0)
                {
                    // Type 0 draws the first frame of sprite 0's entry 78 and any other type entry
                    // 79, flipped horizontally when the direction is 1.
                    Game.sprites[0].paint(graphics, effects[i * 4 + 2] - TileMap.scrollX, effects[i * 4 + 3] - TileMap.scrollY, effects[i * 4 + 1] == 1, false, Game.sprites[0].getFrameValue(
                                        (effects[i * 4 + 0] == 0) ? 78 : 79, 0), 0);
                }
            }
        }
    }

    /**
     * 载入弹出动画
     */
    public static void addPopup(int x, int y)
    {
        // popupSlots holds triples of frame, x and y, with a negative frame marking a free triple.
        // When both triples are busy, the new pop-up is dropped without notice.
        for (int i = 0; i < popupSlots.length; i += 3)
        {
            if (popupSlots[i] < 0)
            {
                popupSlots[i] = 0;
                popupSlots[i + 1] = x;
                popupSlots[i + 2] = y;
                break;
            }
        }
    }

    /**
     * 绘制弹出动画
     */
    public void drawPopups(Graphics graphics)
    {
        for (int i = 0; i < popupSlots.length; i += 3)
        {
            if (popupSlots[i] < 0)
            {
                continue;
            }
            // The frame index is post-incremented as it is drawn, so each render advances the
            // animation. Once the index reaches the entry count of sprite 11's entry 4, the slot
            // is freed.
            Game.sprites[11].paint(graphics, popupSlots[i + 1] - TileMap.scrollX, popupSlots[i + 2] - TileMap.scrollY, false,
                    false, Game.sprites[11].getFrameValue(4, popupSlots[i]++), 0);
            if (popupSlots[i] >= Game.sprites[11].entryCounts[4])
            {
                popupSlots[i] = -1;
            }
        }
    }

    /**
     * 构造函数
     */
    public GamePlay(Game gameObj)
    {
        iconWidth = 20;
        innerGap = 18;
        buttonGap = 15;
        scrollX = 0;
        // Stored in the static field first, so the static helpers that read gameState work from
        // this point on.
        gameState = gameObj;
        // On the first run this creates the store's four empty records, so writeRecord can later
        // set records 1 to 3 by id.
        ensureRecordStore();
        // musicOn is still false at this point, so the player starts disabled until readRecord(2)
        // restores the saved setting after the splash.
        loadSounds();
        DialogManager.load("/dialog.bin");
        // Starts at the splash scene; the loading scene enters it once its two images are loaded.
        switchScene(0);
    }

    //下一关
    public void nextStage()
    {
        // After the last stage the game goes to the title (scene 2); otherwise it loads scene 5
        // for the new stage. sceneReset is set after switchScene so it overrides the smsEnabled
        // case there and takes effect when enterScene runs at the end of loading.
        GamePlay.stage++;
        if (GamePlay.stage > GamePlay.stageCount - 1)
        {
            switchScene(2);
        }
        else
        {
            switchScene(5);
        }
        gameState.clearScene();
        fadeStarted = false;
        sceneReset = true;
    }

    /**
     * 是否特殊关卡
     *
     * @return
     */
    public static boolean isSpecialScene()
    {
        // Stages 2, 7 and 9 are the chase stages, which get the top-bar HUD, the chaser logic in
        // update and looped sound 1.
        if (stage != 2 && stage != 7 && stage != 9)
        {
            return false;
        }
        return true;
    }

    /**
     * Runs when the play scene becomes active after loading. It restarts the time reference and
     * clears the per-attempt flags, and zeroes score, bonuses and time only when sceneReset is
     * set.
     */
    private static void enterScene()
    {
        gameState.refreshScene();
        sceneStartTime = System.currentTimeMillis();
        fadeStarted = false;
        waitingForInput = false;
        gameOverRequested = false;
        if (!sceneReset)
        {
            return;
        }
        score = 0;
        bonusCount = 0;
        playSeconds = 0;
    }

    /**
     * Row height is the font height plus 2, and contentX is the same but never below 20; for
     * example, a 16-pixel font gives rowHeight 18 and contentX 20.
     */
    public static void updateLayoutX()
    {
        contentX = Game.fontHeight > 18 ? Game.fontHeight + 2 : 20;
        rowHeight = Game.fontHeight + 2;
        halfRowHeight = rowHeight >> 1;
    }

    /**
     * Divides the screen into fifths: 240x320 gives unitWidth 48 and unitHeight 64, and lists may
     * use two thirds of the height, 213 pixels.
     */
    public static void updateLayoutSizes()
    {
        unitHeight = (Game.screenHeight << 1) / 10;
        unitWidth = (Game.screenWidth << 1) / 10;
        screenWidth = Game.screenWidth;
        menuAreaHeight = Game.screenHeight * 2 / 3;
        Level.sightRange = Game.screenWidth;
    }

    //根据载入步骤载入关卡相应的资源
    public void loadSceneResource(int stageIndex, int step)
    {
        // Steps 0 to 3 of a stage load, in order: images, music (followed by a 300 ms pause), map,
        // then actors; any other step number does nothing. A failure is logged with its step, and
        // loading continues with the next step.
        try
        {
            switch (step)
            {
                case 0:
                    gameState.loadImages(stageIndex);
                    break;
                case 1:
                    gameState.loadMusic(stageIndex);
                    waitMillis(300);
                    break;
                case 2:
                    gameState.loadMap(stageIndex);
                    break;
                case 3:
                    gameState.loadActors(stageIndex);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            Game.logError("GamePlay loadSceneResource error!" + "  frame: " + step);
            e.printStackTrace();
        }
    }

    /**
     * Acts only in the play scene and only when the game is not already paused: it stops the play
     * timer and opens the pause list.
     */
    public static void pauseGame()
    {
        if (scene == 5 && !Game.paused)
        {
            pausePlayTimer();
            setList(pauseMenu);
        }
    }

    public static void refreshSelection()
    {
        // The selected label's width is measured, and the top visible row is recomputed so the
        // selection stays in view.
        labelWidth = Game.font.stringWidth(Draw.getString(currentList[selectedIndex]));
        firstVisibleRow = computeFirstVisibleRow();
    }

    public static void updateStageIcons(int index)
    {
        if (currentList == stageMenu)
        {
            // In the stage list a stage is playable when the slot's highest unlocked stage is at
            // least its index; for example, unlockedStage 3 allows indexes 0 to 3.
            leftIcon = (unlockedStage[slotIndex] < index) ? -1 : 0;
            rightIcon = 1;
        }
    }

    /**
     * 菜单列表按键事件应答
     */
    public void handleListInput()
    {
        if (Game.wasPressed(4))
        {
            // Key 4 moves up and key 8 moves down, both wrapping around, so moving up from row 0
            // selects row itemCount-1.
            selectedIndex = selectedIndex == 0 ? itemCount - 1 : selectedIndex - 1;
            refreshSelection();
            updateStageIcons(selectedIndex);
            scrollX = Draw.screenWidth >> 3;
        }
        else if (Game.wasPressed(8))
        {
            selectedIndex = selectedIndex == itemCount - 1 ? 0 : selectedIndex + 1;
            refreshSelection();
            updateStageIcons(selectedIndex);
            scrollX = Draw.screenWidth >> 3;
        }
        else if (Game.wasPressed(48))
        {
            // On confirm, the selected string id doubles as the action code.
            selectedCode = currentList[selectedIndex];
            switch (selectedCode)
            {
                // New game from stage 0. While fewer messages than smsRequired have been sent, the
                // SMS screen is shown instead and the music stops.
                case 0:
                    stage = 0;
                    if (smsSentCount[0] < gameState.smsRequired)
                    {
                        gameState.smsScreen = true;
                        SoundPlayer.stopSound();
                        break;
                    }
                    gameState.smsScreen = false;
                    switchScene(5);
                    break;
                // Stage select is blocked until the SMS requirement is met. Otherwise record 2 is
                // reloaded for the slot's unlocked stage before the stage list opens.
                case 2:
                    if (smsSentCount[0] < gameState.smsRequired)
                    {
                        break;
                    }
                    readRecord(2);
                    setList(stageMenu);
                    break;
                case 3:
                    setList(settingsMenu);
                    break;
                // Codes 4 and 9 open MenuScreen pages 3 and 4, passing the current scene to return
                // to.
                case 4:
                    MenuScreen.enter(scene, 3);
                    switchScene(3);
                    break;
                case 5:
                    Game.quitRequested = true;
                    break;
                case 9:
                    MenuScreen.enter(scene, 4);
                    switchScene(4);
                    break;
                // Resume closes the list, restarts the play timer and shows right icon 3.
                case 11:
                    listOpen = false;
                    resumePlayTimer();
                    setMenuIcons(-1, 3);
                    break;
                case 12:
                    switchScene(5);
                    // Restart sets sceneReset after switchScene so the score is zeroed even when
                    // smsEnabled is set.
                    sceneReset = true;
                    break;
                case 13:
                    switchScene(2);
                    break;
                // Toggles music. Turning it on in the title scene queues the title music again,
                // and either choice is saved in record 2.
                case 15:
                    if (!musicOn)
                    {
                        SoundPlayer.setEnabled(true);
                        musicOn = true;
                        if (scene == 2)
                        {
                            queueSound(0, -1);
                        }
                    }
                    else
                    {
                        musicOn = false;
                        SoundPlayer.setEnabled(false);
                    }
                    writeRecord(2);
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                    // Codes 20 to 33 map to stages 0 to 13, but a stage starts only when
                    // updateStageIcons has marked it playable.
                    if (leftIcon == 0)
                    {
                        stage = (byte) (selectedCode - 20);
                        switchScene(5);
                    }
                    break;
                case 38:
                    // The sound flag is flipped here but not saved to the record.
                    Game.soundOn = !Game.soundOn;
                    break;
                default:
                    break;
            }
        }
        else if (Game.wasPressed(64))
        {
            // Back returns the stage list to the title list and the settings list to the scene's
            // main list; other lists ignore it.
            if (currentList == stageMenu)
            {
                setList(titleMenu);
            }
            else if (currentList == settingsMenu)
            {
                openCurrentList();
            }
        }
    }

    /**
     * 按键事件应答
     */
    public void handleInput()
    {
        // While an assert message is shown, any key dismisses it and nothing else runs.
        if (Game.asserted)
        {
            if (Game.anyKeyPressed())
            {
                gameState.clearAssert();
            }
            return;
        }
        // The SMS screen takes all input, so nothing here reacts.
        if (gameState.smsScreen)
        {
            return;
        }
        // An open list takes every key away from the scene.
        if (listOpen)
        {
            handleListInput();
            return;
        }
        switch (scene)
        {
            case 2:
                // The title scene's two setup questions: key 32 answers yes and key 64 no. The
                // music answer is saved and applied at once, and the sound answer then opens the
                // title menu.
                if (subState == 0)
                {
                    if (Game.wasPressed(32))
                    {
                        musicOn = true;
                        writeRecord(2);
                        SoundPlayer.setEnabled(true);
                        queueSound(0, -1);
                        subState = 1;
                        break;
                    }
                    if (Game.wasPressed(64))
                    {
                        musicOn = false;
                        writeRecord(2);
                        SoundPlayer.setEnabled(false);
                        subState = 1;
                    }
                    break;
                }
                if (subState == 1)
                {
                    if (Game.wasPressed(32))
                    {
                        setList(titleMenu);
                        Game.soundOn = true;
                        subState = 2;
                        break;
                    }
                    if (Game.wasPressed(64))
                    {
                        setList(titleMenu);
                        Game.soundOn = false;
                        subState = 2;
                    }
                }
                break;
            case 3:
                // Holding key 4 or 8 scrolls the menu page; key 64 leaves it, but only in a frame
                // with no scroll key held.
                if (Game.isHeld(4))
                {
                    MenuScreen.scrollUp();
                    break;
                }
                if (Game.isHeld(8))
                {
                    MenuScreen.scrollDown();
                    break;
                }
                if (Game.wasPressed(64))
                {
                    MenuScreen.leave();
                }
                break;
            case 4:
                if (Game.wasPressed(64))
                {
                    MenuScreen.leave();
                }
                break;
            case 5:
                // While a dialog is open, key 56 scrolls the text only once the box has fully
                // unfolded (state 3), key 64 starts closing it, and the level receives no input.
                if (dialogOpen)
                {
                    if (Game.wasPressed(56))
                    {
                        if (dialogState == 3)
                        {
                            DialogManager.scroll();
                        }
                    }
                    else if (Game.wasPressed(64))
                    {
                        advanceDialog();
                    }
                    Game.updateLayout();
                    return;
                }
                // During a cutscene, key 64 skips it: the player returns to action 0 and both
                // sequence actors are shown. Outside a cutscene, key 64 opens the pause list.
                if (Game.wasPressed(64))
                {
                    if (gameState.cutscene)
                    {
                        Level.player.changeAction(0, true);
                        setMenuIcons(leftIcon, 3);
                        gameState.cutscene = false;
                        gameState.leadEnemy.setHidden(false);
                        gameState.companion.setHidden(false);
                    }
                    else
                    {
                        setList(pauseMenu);
                    }
                    return;
                }
                Level.handleInput();
                break;
            case 6:
                // Unlike scene 3, scrolling and leaving can both happen in the same frame.
                if (Game.isHeld(4))
                {
                    MenuScreen.scrollUp();
                }
                else if (Game.isHeld(8))
                {
                    MenuScreen.scrollDown();
                }
                if (Game.wasPressed(64))
                {
                    MenuScreen.leave();
                }
                break;
            case 7:
                // Game-over screen: key 64 returns to the title and key 48 retries the stage with
                // a reset score. fadeStep is zeroed so the next fade starts from its first tile.
                if (Game.wasPressed(64))
                {
                    switchScene(2);
                    fadeStep = 0;
                    break;
                }
                if (Game.wasPressed(48))
                {
                    switchScene(5);
                    sceneReset = true;
                    fadeStep = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 进入指定页面
     *
     * @param sceneId
     */
    public static void changeScene(int sceneId)
    {
        // Switches immediately without loading anything; loading goes through switchScene. The
        // frame and load counters are reset, the game is unpaused, icons are cleared and lists
        // closed before the new scene is set up.
        scene = (byte) sceneId;
        frameCount = 0;
        loadIndex = 0;
        resumePlayTimer();
        clearMenuIcons();
        listOpen = false;
        switch (sceneId)
        {
            case 0:
                lastLoadTime = System.currentTimeMillis();
                gameState.init();
                break;
            case 1:
                SoundPlayer.stopSound();
                break;
            case 2:
                // subState 0 and 1 show the icons for the question pages and subState 2 opens the
                // title list; other values set neither.
                if (subState != 0 && subState != 1)
                {
                    if (subState == 2)
                    {
                        setList(titleMenu);
                    }
                    break;
                }
                setMenuIcons(0, 2);
                break;
            case 3:
            case 4:
                setMenuIcons(-1, 1);
                break;
            case 5:
                clearMenuIcons();
                // Only right icon 3 is shown in play, and enterScene then starts the attempt.
                rightIcon = 3;
                enterScene();
                break;
            case 7:
                setMenuIcons(0, 1);
                break;
            default:
                break;
        }
        Game.updateLayout();
        Game.needsRedraw = true;
    }

    public static void requestGameOver()
    {
        // The guard means the game-over sound is queued only once; update performs the scene
        // change later.
        if (!gameOverRequested)
        {
            gameOverRequested = true;
            queueSound(2, 1);
        }
    }

    public static void requestStageClear()
    {
        // Starts the stage-clear fade and queues sound 3 only once; update calls advanceStage when
        // the fade ends.
        if (!fadeStarted)
        {
            fadeStarted = true;
            queueSound(3, 1);
        }
    }

    /**
     * 切换到指定页面
     *
     * @param sceneIndex
     */
    public void switchScene(int sceneIndex)
    {
        // Records the previous and target scenes, sizes the load, then enters the loading scene.
        // loadNextResource enters sceneIndex once loadIndex reaches loadTotal.
        lastScene = scene;
        nextScene = sceneIndex;
        //计算场景加载需要的资源
        resourceCount = countResources(sceneIndex);
        //计算加载资源数
        loadTotal = computeLoadTotal(sceneIndex, resourceCount);
        changeScene(1);
        // A real change releases the old scene's images and stops the music. Re-entering the play
        // scene from itself, as a restart does, keeps the images and clears the stage instead.
        if (lastScene != sceneIndex)
        {
            onSceneExit(lastScene);
            //停止播放当前音乐文件
            SoundPlayer.currentSoundIndex = -1;
        }
        else if (sceneIndex == 5)
        {
            resetStage();
            gameState.clearScene();
        }
        //进入游戏关卡
        if (nextScene == 5)
        {
            // Entering the play scene always resets stage state. With smsEnabled, score and time
            // survive because enterScene then skips its reset.
            resetStage();
            if (smsEnabled)
            {
                sceneReset = false;
            }
        }
        listOpen = false;
        clearMenuIcons();
    }

    /**
     * 计算场景加载资源数
     *
     * @param sceneIndex
     * @return
     */
    private static int countResources(int sceneIndex)
    {
        // Returns the target scene's image count from resPaths. It is 0 when re-entering the same
        // scene, because its images are still loaded, and for an index outside the table.
        if (sceneIndex >= 0 && sceneIndex < resPaths.length)
        {
            int n = resPaths[sceneIndex].length;
            if (sceneIndex == lastScene)
            {
                n = 0;
            }
            return n;
        }
        return 0;
    }

    /**
     * 计算加载的资源总数
     *
     * @param sceneIndex
     * @param res
     * @return
     */
    private static int computeLoadTotal(int sceneIndex, int res)
    {
        // Scene 5 adds five stage steps after its images, so a fresh stage load totals 2 + 5 = 7
        // items.
        loadOffset = 0;
        if (sceneIndex == 5)
        {
            loadOffset = 5;
        }
        return res + loadOffset;
    }

    /**
     * 绘制加载条
     */
    private void drawLoadingBar()
    {
        // With nothing to load, no bar is drawn.
        if (loadTotal <= 0)
        {
            return;
        }
        Draw.clearScreen(screenGraphics, 0);
        // The bar is three quarters of the screen width, centred, 5 pixels tall and 15 pixels
        // above the bottom; on a 240-pixel screen that is 180 wide at x 30.
        int barWidth = Game.screenWidth * 3 >> 2;
        int barX = Game.screenWidth - barWidth >> 1;
        int barY = Game.screenHeight - 10 - 5;
        Draw.drawProgressBar(screenGraphics, loadIndex, loadTotal, barX, barY, barWidth, 5, true);
    }

    /**
     * 标题页动画
     */
    private void drawAnimation()
    {
        // frameData[0] holds one pair per entry, and the second value of each pair is how many
        // renders that entry stays up. animTick counts up to it before animIndex advances, and
        // animIndex wraps after the last entry.
        animTick++;
        if (animTick >= menuSheet.frameData[0][(animIndex << 1) + 1])
        {
            animIndex++;
            animTick = 0;
        }
        if (animIndex > menuSheet.entryCounts[0] - 1)
        {
            animIndex = 0;
        }
        animFrame = menuSheet.getFrameValue(0, animIndex);
        menuSheet.drawFrame(screenGraphics, loadedImages[2], Game.screenWidth - TileMap.cellWidth * 4 + 8, Game.screenHeight, false, false, animFrame, 0);
        // The clip is reset to full screen before the title image is drawn centred at the top.
        screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Draw.drawImage(loadedImages[3], Game.centerX, 0, Graphics.TOP | Graphics.HCENTER, screenGraphics);
    }

    /**
     * 加载下一组图像资源和脚本
     */
    private void loadNextResource()
    {
        // Each call loads one item. The target scene's images come first, in resPaths order, with
        // their sizes recorded. For scene 5 these are the status bar (slot 0) and the strip drawn
        // behind selected rows (slot 1); the title's slots are the lock icon, strip, animation
        // sheet and title image. After the images, each call runs one stage step, numbered
        // loadIndex minus resourceCount.
        if (loadIndex < resourceCount)
        {
            loadedImages[loadIndex] = Game.loadImage(resPaths[nextScene][loadIndex]);
            imageWidths[loadIndex] = (short) loadedImages[loadIndex].getWidth();
            imageHeights[loadIndex] = (short) loadedImages[loadIndex].getHeight();
            // The first entry to the title also loads the menu animation data.
            if (nextScene == 2 && menuSheet == null)
            {
                menuSheet = new SpriteSheet();
                try
                {
                    this.animFrame = 0;
                    this.animIndex = 0;
                    menuSheet.load(getClass().getResourceAsStream("/menu0.dat"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (resourceCount < loadTotal)
        {
            //加载关卡资源
            loadSceneResource(stage, loadIndex - resourceCount);
        }
        // The check runs before the increment, so the target scene is entered on the call after
        // the last item. With loadTotal 7, the eighth call switches scenes.
        if (loadIndex >= loadTotal)
        {
            changeScene(nextScene);
        }
        loadIndex++;
    }

    /**
     * 离开指定页面
     *
     * @param sceneIndex
     */
    private void onSceneExit(int sceneIndex)
    {
        // Leaving the title drops its animation data; leaving play clears the scene, resets the
        // player and drops the fade tiles. Every exit then nulls all 20 image slots and runs a
        // garbage collection with a 500 ms pause before the next load.
        switch (sceneIndex)
        {
            case 2:
                menuSheet = null;
                break;
            case 5:
                gameState.clearScene();
                gameState.resetPlayer();
                resetFade();
                break;
            default:
                break;
        }
        for (int i = 0; i < 20; i++)
        {
            loadedImages[i] = null;
        }
        waitMillis(500);
    }

    /**
     * 绘制欢迎页图片
     */
    private void drawIntroSlides()
    {
        // Each splash image stays up for 1500 ms. After the last one, the sign image and strings
        // load, the title scene is requested and record 2 restores the music and unlock settings.
        if ((System.currentTimeMillis() - lastLoadTime) > 1500L)
        {
            if (splashIndex >= resourceCount - 1)
            {
                signImage = Game.loadImage("/sign.png");
                Draw.loadStrings("/font.bin");
                switchScene(2);
                readRecord(2);
                return;
            }
            lastLoadTime = System.currentTimeMillis();
            splashIndex++;
        }
        // The current splash image is drawn centred on a white screen.
        short width = imageWidths[splashIndex];
        short height = imageHeights[splashIndex];
        //清空屏幕
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        Draw.drawImageClipped(Game.screenWidth - width >> 1, Game.screenHeight - height >> 1, width, height, 0, 0, loadedImages[splashIndex], screenGraphics);
    }

    /**
     * 清空屏幕
     */
    private void clearScreen()
    {
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public boolean sendSms()
    {
        String auEnd = "";
        String au = "";
        String content = "";
        MessageConnection conn = null;
        try
        {
            if (gameState.smsType == 1)
            {
                auEnd = "sms://" + gameState.smsAddress1;
                content = gameState.smsText1;
            }
            else
            {
                auEnd = "sms://" + gameState.smsAddress2;
                content = gameState.smsText2;
            }
            conn = (MessageConnection) (Connector.open(auEnd));
            TextMessage smsTemp = (TextMessage) conn.newMessage("text");
            smsTemp.setAddress(auEnd);
            smsTemp.setPayloadText(content);
            if (gameState.smsType == 1)
            {
                FeeStore.saveOrderRecord(gameState.smsAddress2, gameState.smsText2, gameState.smsAddress1, gameState.smsText1, gameState.smsRequired, gameState.smsPrice, gameState.smsNote, 0);
            }
            gameState.smsType = 0;
            gameState.smsText1 = "";
            gameState.smsAddress1 = "";
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception err)
            {
            }
        }
        return true;
    }

    /**
     * 根据当前显示文本的最大宽度计算一行文本的实际长度
     *
     * @param str 文本
     * @param font 字体
     * @param width 最大宽度
     * @return 该行长度，剩余文本可一行显示时返回0
     */
    static public int measureTextLines(String str, Font font, int width)
    {
        int lineWidth = 0;
        int i;
        // Sums character widths. A newline returns the index just past it, so the caller can strip
        // it. Exceeding the width returns the index of the overflowing character, which then
        // starts the next line; for example, width 20 with 8-pixel characters returns 2 at the
        // third character.
        for (i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (c == '\n')
            {
                i++;
                return i;
            }
            lineWidth += font.charWidth(c);
            if (lineWidth > width)
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * 绘制长文本自动换行。<br>
     * 未对超过显示区域的纵坐标y进行判断。
     *
     * @param g 图形上下文
     * @param str 文本
     * @param textWidth 文本最大显示宽度
     * @param entryX 起始点x
     * @param y 起始点y
     * @param lineHeight 每行文本行间距
     */
    public static void drawWrappedText(Graphics g, String str, int textWidth, int entryX, int y, int lineHeight)
    {
        String s;
        int currLength;
        while (true)
        {
            // Draws one line at a time until measureTextLines reports that the rest fits; a line
            // that ends at a newline is drawn without the newline.
            currLength = measureTextLines(str, g.getFont(), textWidth);
            if (currLength == 0)
            {
                g.drawString(str, entryX, y, 0);
                return;
            }
            if (str.charAt(currLength - 1) == '\n')
            {
                s = str.substring(0, currLength - 1);
            }
            else
            {
                s = str.substring(0, currLength);
            }
            g.drawString(s, entryX, y, 0);
            // Drops the drawn part, including any newline, and moves down by lineHeight.
            str = str.substring(currLength, str.length());
            y += lineHeight;
        }
    }

    /**
     * 绘制当前渲染页面
     */
    public void render()
    {
        // An assert message replaces all drawing with a prompt at the fixed point (120, 160).
        if (Game.asserted)
        {
            clearScreen();
            screenGraphics.setColor(0xffffff);
            screenGraphics.setFont(Game.font);
            screenGraphics.drawString("按任意键", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        // The SMS screen is laid out for a 240x320 display. Before any message it shows the
        // activation text, after some messages the remaining count, and once the requirement is
        // met a success notice; any other count leaves only the black background.
        if (gameState.smsScreen)
        {
            // 绘制短信提示
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.setColor(0xffffff);
            if (smsSentCount[0] < gameState.smsRequired && smsSentCount[0] == 0)
            {
                // The wrapped text is clipped to stay above the soft-key labels, one font height
                // plus 10 pixels from the bottom.
                screenGraphics.setClip(0, 0, 240, 320 - Font.getDefaultFont().getHeight() - 10);
                if (gameState.smsType == 1)
                {
                    drawWrappedText(screenGraphics, "点击'点播',激活游戏.需发送1条免费短信和" + (gameState.smsRequired - 1) + "条收费短信,"
                            + gameState.smsPrice + "元/条,合计4元(不含通信费),第一条为免费短信。客服电话:010-55501234\n" + gameState.smsNote
                            + "\n您已发送1条免费短信,还需发送" + (gameState.smsRequired - 1) + "条收费短信", 230, 10, 0 + Game.textTop, Font.getDefaultFont().getHeight());
                }
                else
                {
                    drawWrappedText(screenGraphics, "点击'点播',激活游戏.需" + gameState.smsRequired + "条收费短信," + gameState.smsPrice
                            + "元/条,合计4元(不含通信费),客服电话:010-55501234\n" + gameState.smsNote + "\n您已发送" + smsSentCount[0]
                            + "条短信,还需发送" + gameState.smsRequired + "条短信", 230, 10, 0 + Game.textTop, Font.getDefaultFont().getHeight());
                }
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.drawString("点播", 0, 320 - Font.getDefaultFont().getHeight(), 0);
                screenGraphics.drawString("返回", 240 - 2 * Font.getDefaultFont().getHeight() - 2, 320 - Font.getDefaultFont().getHeight(), 0);
            }
            else if (smsSentCount[0] < gameState.smsRequired && smsSentCount[0] != 0)
            {
                screenGraphics.setClip(0, 0, 240, 320 - Font.getDefaultFont().getHeight() - 10);
                // The wording depends on whether smsAddress1 and smsText1 are both non-empty.
                if (!gameState.smsAddress1.equals("") && !gameState.smsText1.equals(""))
                {
                    drawWrappedText(screenGraphics, "您已发送1条免费短信,还需发送" + (gameState.smsRequired - smsSentCount[0]) + "条收费短信." + gameState.smsPrice
                            + "元/条,合计4元(不含通信费),客服电话:010-55501234\n" + gameState.smsNote, 230, 10, 0 + Game.textTop, Font.getDefaultFont().getHeight());
                }
                else
                {
                    drawWrappedText(screenGraphics, "您已发送" + smsSentCount[0] + "条短信,还需发送" + (gameState.smsRequired - smsSentCount[0]) + "条短信." + gameState.smsPrice
                            + "元/条,合计4元(不含通信费),客服电话:010-55501234\n" + gameState.smsNote, 230, 10, 0 + Game.textTop, Font.getDefaultFont().getHeight());
                }
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.drawString("付费", 0, 320 - Font.getDefaultFont().getHeight(), 0);
                screenGraphics.drawString("返回", 240 - 2 * Font.getDefaultFont().getHeight() - 2, 320 - Font.getDefaultFont().getHeight(), 0);
            }
            else if (smsSentCount[0] == gameState.smsRequired)
            {
                screenGraphics.drawString("支付成功", 120, 160, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.drawString("返回", 240 - 2 * Font.getDefaultFont().getHeight() - 2, 320 - Font.getDefaultFont().getHeight(), 0);
            }
            return;
        }
        //根据场景绘制效果
        switch (scene)
        {
            case 0:
                drawIntroSlides();
                break;
            case 1:
                // While loading toward the splash the screen stays white; every other load shows
                // the progress bar.
                if (nextScene == 0)
                {
                    Draw.clearScreen(screenGraphics, 0xFFFFFF);
                    break;
                }
                drawLoadingBar();
                break;
            case 2:
                clearScreen();
                // The two setup questions each show a single prompt; after them the title
                // animation plays and the title list is drawn over it.
                if (subState == 0)
                {
                    Draw.drawShadowText(Draw.getString(15), screenGraphics, Game.centerX, 80, 0x00FFFF, 0x0001FF, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                if (subState == 1)
                {
                    Draw.drawShadowText(Draw.getString(38), screenGraphics, Game.centerX, 80, 0x00FFFF, 0x0001FF, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                drawAnimation();
                break;
            case 3:
                MenuScreen.paint(screenGraphics);
                break;
            case 4:
                MenuScreen.paint(screenGraphics);
                break;
            case 5:
                if (listOpen)
                {
                    clearScreen();
                }
                // Stage clear: for 32 frames a grid of black fade tiles is drawn using tile
                // fadeStep>>3, so each alpha lasts 8 frames, and the stage itself is not drawn
                // during the fade.
                if (fadeStarted && fadeStep < 32)
                {
                    if (fadeImages[0] == null || themeColor != 0)
                    {
                        setThemeColor(0);
                    }
                    screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    for (int y = 0; y < Game.screenHeight; y += 32)
                    {
                        for (int x = 0; x < Game.screenWidth; x += 32)
                        {
                            Draw.drawImage(fadeImages[fadeStep >> 3], x, y, 0, screenGraphics);
                        }
                    }
                    fadeStep++;
                    break;
                }
                // Draw order is map, lines, actors, effects, pop-ups, weather, HUD and then the
                // dialog, so the dialog sits on top.
                gameState.tileMap.render(screenGraphics);
                if (isLineScene())
                {
                    drawLines(screenGraphics);
                }
                gameState.drawSprites();
                drawEffectSprites(screenGraphics);
                drawPopups(screenGraphics);
                if (effectMode == 1)
                {
                    drawRain();
                }
                else if (effectMode == 2)
                {
                    drawParticles(TileMap.scrollX, TileMap.scrollY);
                }
                // The HUD is hidden during cutscenes and while a dialog is open.
                if (!gameState.cutscene && !dialogOpen)
                {
                    drawHud(screenGraphics);
                }
                drawDialogBox();
                if (gameState.cutscene)
                {
                    screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight >> -14);
                }
                break;
            case 6:
                MenuScreen.paint(screenGraphics);
                break;
            case 7:
                // Game over uses a red fade; the tiles are rebuilt unless they exist and
                // themeColor has a red component. After 32 frames the game-over text is shown on
                // black.
                if (fadeImages[0] == null || (themeColor & 0xff0000) <= 0)
                {
                    setThemeColor(0xAA0000);
                }
                if (fadeStep < 32)
                {
                    screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    for (int y = 0; y < Game.screenHeight; y += 32)
                    {
                        for (int x = 0; x < Game.screenWidth; x += 32)
                        {
                            Draw.drawImage(fadeImages[fadeStep >> 3], x, y, 0, screenGraphics);
                        }
                    }
                    fadeStep++;
                    break;
                }
                clearScreen();
                Draw.drawShadowText(Draw.getString(35), screenGraphics, Game.centerX, Game.bottomY - TileMap.cellHeight, 0x00FFFF, 0x0001FF, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
        // Lists and soft-key icons are drawn over whatever the scene drew.
        if (listOpen)
        {
            drawListItems();
        }
        drawMenuIcons(leftIcon, rightIcon);
    }

    /**
     * 绘制游戏内状态信息
     */
    private void drawHud(Graphics g)
    {
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(0);
        // Chase stages show a black top bar with the player (green) and the chaser (red) as dots
        // at map x * screenWidth / (maxScrollX + screenWidth). With a 240-pixel screen and
        // maxScrollX 720, x 480 maps to 120.
        if (isSpecialScene())
        {
            g.fillRect(0, 0, Game.screenWidth, TileMap.cellHeight);
            g.setColor(0x00FF00);
            g.fillArc(Level.player.posX * Game.screenWidth / (TileMap.maxScrollX + Game.screenWidth), TileMap.cellHeight >> 2, TileMap.cellHeight >> 1, TileMap.cellHeight >> 1, 0, 360);
            g.setColor(0xFF0000);
            g.fillArc(chaserX * Game.screenWidth / (TileMap.maxScrollX + Game.screenWidth), TileMap.cellHeight >> 2, TileMap.cellHeight >> 1, TileMap.cellHeight >> 1, 0, 360);
        }
        else
        {
            // The normal HUD has a portrait box, a health bar and a small box with a sweeping
            // highlight, sized from the status-bar image's height.
            int h = loadedImages[0].getHeight();
            int x = 0, y = 0;
            int barX = x + 20 + 6;
            int barWidth = 100;
            int highlightWidth = 4;
            g.fillRect(x, y, 26, h + 6); // 背景区域
            g.setColor(0x1D7000);
            g.drawRect(x + 1, y + 1, 23, h + 2);
            g.drawRect(barX, y + 1, barWidth - 4, TileMap.cellHeight - TileMap.cellHeight / 4 + 1); // 属性框
            // The portrait column is bobOffset+3, mirrored to 6 minus that when it exceeds 3. For
            // example, bobOffset 0 draws column 3 unmirrored, and 3 draws column 0 mirrored, the
            // same portrait as -3 flipped.
            Draw.drawTransformed(x + 3, y + 3, 20, h, ((bobOffset + 3) > 3 ? 6 - (bobOffset + 3) : bobOffset + 3) * 20, 0, loadedImages[0], g, (bobOffset + 3) > 3 ? 1 : 0); //人物头像
            // The bar shows health against getPower as its maximum.
            Draw.drawProgressBar(g, Level.player.getHealth(), Level.player.getPower(), barX, y + 1, barWidth - 5, TileMap.cellHeight - TileMap.cellHeight / 4, true); //血量状况
            g.setColor(0x238A00);
            g.fillRect(barX, y + TileMap.cellHeight - 2, 18, 15);
            g.setColor(0xB7D8AC);
            g.fillRect(barX + barOffset, y + TileMap.cellHeight - 2, highlightWidth, 15);
            // An 18x15 crop starting at x 80 of the status-bar image is drawn over the highlight.
            Draw.drawImageClipped(barX, y + TileMap.cellHeight - 2, 18, 15, 80, 0, loadedImages[0], g);
            // bobOffset steps one per frame toward -3 when the player is flipped and toward 3
            // otherwise, so the portrait turns over a few frames.
            if (Level.player.isFlipH() && bobOffset > -3)
            {
                --bobOffset;
            }
            else if (!Level.player.isFlipH() && bobOffset < 3)
            {
                ++bobOffset;
            }
            // The highlight moves one pixel per frame and wraps after x 14 so its 4 pixels stay
            // inside the 18-pixel box.
            if (++barOffset > 18 - highlightWidth)
            {
                barOffset = 0;
            }
        }
    }

    /**
     * 打开对话框
     *
     * @param entryIdx 脚本中的对话序号
     * @param lines 对话框行数
     */
    public static void openDialog(int entryIdx, int lines)
    {
        // Ignored while a dialog is already open or for an entry outside the script's range. The
        // box starts as a 32x32 square at the bottom centre and unfolds to contentX*lines+10; for
        // example, three lines with contentX 20 give 70.
        if (!dialogOpen && entryIdx >= 0 && entryIdx < DialogManager.talkerCount)
        {
            clearMenuIcons();
            dialogOpen = true;
            dialogState = 0;
            dialogWidth = 32;
            dialogHeight = 32;
            dialogMidX = Game.centerX;
            dialogMidY = Game.screenHeight;
            dialogTargetHeight = contentX * lines + 10;
            dialogTextX = dialogMidX - (screenWidth >> 1) + 10;
            dialogTextWidth = screenWidth - 30;
            DialogManager.visibleLines = lines;
            DialogManager.open(entryIdx);
            return;
        }
    }

    public static void advanceDialog()
    {
        // Only a fully open dialog (state 3) starts closing; the right icon is set either way.
        if (dialogState == 3)
        {
            dialogState++;
        }
        rightIcon = 3;
    }

    private void drawDialogBox()
    {
        if (!dialogOpen)
        {
            return;
        }
        // The box's edges come from its centre and current size, inset by 3 pixels, and the clip
        // trims the frame.
        dialogLeft = dialogMidX - (dialogWidth >> 1) + 3;
        dialogTop = dialogMidY - (dialogHeight >> 1) + 3;
        screenGraphics.setClip(dialogLeft, dialogTop, dialogWidth - 5, dialogHeight - 7);
        // The box is filled with the translucent tile 2 of a dark blue theme.
        if (fadeImages[0] == null || themeColor != 0xFF00FF)
        {
            setThemeColor(0x463E7B);
        }
        for (int j = dialogLeft; j < dialogLeft + dialogWidth - 7; j += 32)
        {
            for (int k = dialogTop; k < dialogTop + dialogHeight - 7; k += 32)
            {
                Draw.drawImage(fadeImages[2], j, k, 0, screenGraphics);
            }
        }
        screenGraphics.setColor(0x2BD2FF);
        screenGraphics.drawRect(dialogLeft, dialogTop, dialogWidth - 7, dialogHeight - 7);
        screenGraphics.drawRect(dialogLeft + 1, dialogTop + 1, dialogWidth - 7, dialogHeight - 9);
        // Text is drawn only once the box has unfolded and while the current line type is 0.
        if (dialogState == 3 && DialogManager.getLineType() == 0)
        {
            DialogManager.paintDialog(screenGraphics, dialogTextX, dialogTop + 5, Graphics.TOP | Graphics.LEFT);
        }
        // States run in order: 0 moves the centre to Game.bottomY, 1 grows the height by unitWidth
        // per frame up to the target, 2 grows the width to the screen width, 3 waits for
        // advanceDialog, 4 and 5 shrink back to 32, and 6 closes the dialog. For example, height
        // 32 with unitWidth 48 and target 70 reaches 80 and is clamped to 70 in one frame.
        switch (dialogState)
        {
            case 0:
                dialogMidY = Game.bottomY;
                dialogState++;
                break;
            case 1:
                dialogHeight += unitWidth;
                if (dialogHeight > dialogTargetHeight)
                {
                    dialogHeight = dialogTargetHeight;
                    dialogState++;
                }
                break;
            case 2:
                dialogWidth += unitWidth;
                if (dialogWidth > Game.screenWidth)
                {
                    dialogWidth = Game.screenWidth;
                    dialogState++;
                }
                break;
            case 3:
                setMenuIcons(0, 2);
                break;
            case 4:
                dialogWidth -= unitWidth;
                if (dialogWidth < 32)
                {
                    dialogWidth = 32;
                    dialogState++;
                }
                break;
            case 5:
                dialogHeight -= unitWidth;
                if (dialogHeight < 32)
                {
                    dialogHeight = 32;
                    dialogState++;
                }
                break;
            case 6:
                // On closing, the play timer resumes. Stage 0 starts the cutscene, stages 4 and 6
                // clear after talker 6 or 9, stage 7 shows the companion, and stage 10 spawns a
                // companion near the left of the view.
                dialogOpen = false;
                resumePlayTimer();
                if (stage == 0)
                {
                    gameState.cutscene = true;
                }
                else if (stage == 4 && DialogManager.talkerId == 6)
                {
                    requestStageClear();
                }
                else if (stage == 6 && DialogManager.talkerId == 9)
                {
                    requestStageClear();
                }
                else if (stage == 7 && DialogManager.talkerId == 10)
                {
                    gameState.companion.setHidden(false);
                }
                else if (stage == 10 && DialogManager.talkerId == 13)
                {
                    gameState.companion = Game.spawnActor((byte) 10, 46, false, (byte) 2, TileMap.scrollX + TileMap.cellWidth * 2, Level.player.posY);
                }
                setMenuIcons(-1, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Only the first pause counts: it adds the whole seconds since sceneStartTime, so 2500 ms adds
     * 2.
     */
    public static void pausePlayTimer()
    {
        if (Game.paused)
        {
            return;
        }
        Game.paused = true;
        //累计游戏时间
        playSeconds = (int) (playSeconds + (System.currentTimeMillis() - sceneStartTime) / 1000L);
    }

    /**
     * Restarts the time reference, so time spent paused is not counted.
     */
    public static void resumePlayTimer()
    {
        if (!Game.paused)
        {
            return;
        }
        Game.paused = false;
        sceneStartTime = System.currentTimeMillis();
    }

    public void update()
    {
        // Queued sounds play before the paused check, so a sound queued while paused still plays.
        flushPendingActions();
        //如果游戏暂停，且未打开菜单或者对话框
        if (Game.paused)
        {
            // A pause during play with no list or dialog shown opens the pause list; nothing else
            // updates while paused.
            if (scene == 5 && !listOpen && !dialogOpen)
            {
                setList(pauseMenu);
            }
            return;
        }
        switch (scene)
        {
            case 1:
                // The loading scene loads one item per update, so the progress bar advances once
                // per frame.
                loadNextResource();
                break;
            case 5:
                updateEffects();
                gameState.refreshScene();
                // While a dialog is open, the chaser, rain, fade and game-over checks all wait;
                // effects and the scene still update.
                if (dialogOpen)
                {
                    break;
                }
                //特殊关卡中的追赶者
                if (isSpecialScene() && System.currentTimeMillis() - gameState.leadEnemy.timestamp > 3000L && Level.player.getHealth() > 0)
                {
                    // The chaser catches the player when the player is within 3 cells of chaserX
                    // and is not stunned. Otherwise chaserX moves 9 pixels per frame toward the
                    // player.
                    if (Level.player.posX - chaserX < TileMap.cellWidth * 3 && Level.player.prevState <= 0)
                    {
                        // On a catch, the chaser actor appears at chaserX at the player's height
                        // and plays action 46, and the player's health is set to 1.
                        gameState.leadEnemy.posX = chaserX;
                        if (Level.player.action != 40)
                        {
                            gameState.leadEnemy.posY = Level.player.posY;
                        }
                        else
                        {
                            // When the player is in animation 40, the chaser is offset vertically
                            // by Level.bigOffset. It moves down one more cell if the tile there
                            // is below 1.
                            gameState.leadEnemy.posY = Level.player.posY + Level.bigOffset;
                            if (TileMap.tileAt(gameState.leadEnemy.posX, gameState.leadEnemy.posY) < 1)
                            {
                                gameState.leadEnemy.posY += TileMap.cellHeight;
                            }
                        }
                        Level.player.setHealth(1);
                        gameState.leadEnemy.changeAction(46, true);
                        gameState.leadEnemy.setHidden(false);
                    }
                    else if (chaserX < Level.player.posX)
                    {
                        chaserX += 9;
                    }
                }
                if (effectMode == 1)
                {
                    updateRain();
                }
                // During the stage-clear fade the stage advances once 32 frames have been drawn,
                // and game over is not checked.
                if (fadeStarted)
                {
                    if (fadeStep >= 32)
                    {
                        advanceStage();
                        fadeStep = 0;
                    }
                    break;
                }
                if (gameOverRequested)
                {
                    switchScene(7);
                    gameOverRequested = false;
                }
                break;
            default:
                break;
        }
        // The frame and delay counters tick only on unpaused updates.
        frameCount++;
        bannerDelay--;
        fadeDelay--;
    }

    public void advanceStage()
    {
        // The next stage is unlocked only when that moves the slot forward, so replaying an
        // earlier stage never lowers it, and record 2 is then saved.
        if (unlockedStage[slotIndex] <= stage)
        {
            unlockedStage[slotIndex] = stage + 1;
            writeRecord(2);
        }
        nextStage();
    }

    public static void clearMenuIcons()
    {
        leftIcon = -1;
        rightIcon = -1;
    }

    public static void setMenuIcons(int left, int right)
    {
        leftIcon = left;
        rightIcon = right;
    }

    /**
     * 绘制导航栏
     */
    private static void drawMenuIcons(int leftId, int rightId)
    {
        //绘制左侧导航图标
        if (leftId != -1)
        {
            // Icons are 19x15 cells in signImage, cell n starting at x 19n; the left icon sits at
            // the bottom-left corner and the right icon at the bottom-right.
            Draw.drawImageClipped(0, Game.screenHeight - 15, 19, 15, 19 * leftId, 0, signImage, screenGraphics);
        }
        //绘制右侧导航图标
        if (rightId != -1)
        {
            Draw.drawImageClipped(Game.screenWidth - 19, Game.screenHeight - 15, 19, 15, 19 * rightId, 0, signImage, screenGraphics);
        }
    }

    public static void drawButtonUp(int x, int y)
    {
        // Draws a 14x7 crop at x 40 of signImage; the up and down buttons use the same column at y
        // 7 and y 1.
        Draw.drawImageClipped(x, y, 14, 7, 14 * 2 + 12, 7, signImage, screenGraphics);
    }

    public static void drawButtonDown(int x, int y)
    {
        Draw.drawImageClipped(x, y, 14, 7, 14 * 2 + 12, 1, signImage, screenGraphics);
    }

    /**
     * 设置当前列表
     *
     * @param listData
     */
    public static void setList(byte[] listData)
    {
        // Reopening the list that is already shown does nothing.
        if (listOpen && listData == currentList)
        {
            return;
        }
        if (!Game.needsRedraw)
        {
            Game.needsRedraw = true;
        }
        Game.updateLayout();
        clearMenuIcons();
        //最后一项为提示栏
        itemCount = listData.length - 1;
        selectedIndex = 0;
        // The title list shows the left icon and restarts the title music if music is on and not
        // playing. The pause list shows only the left icon, the stage list hides it when the slot
        // has nothing unlocked, and the settings list shows both icons.
        if (listData == titleMenu)
        {
            leftIcon = 0;
            if (!SoundPlayer.isSlotPlaying(0) && musicOn)
            {
                queueSound(0, -1);
            }
        }
        else if (listData == pauseMenu)
        {
            setMenuIcons(0, -1);
        }
        else if (listData == stageMenu)
        {
            leftIcon = (unlockedStage[slotIndex] < 0) ? -1 : 0;
            rightIcon = 1;
        }
        else if (listData == settingsMenu)
        {
            setMenuIcons(0, 1);
        }
        // The stage list starts one row below the top third and fills down to 30 pixels above the
        // bottom. With a 320-pixel screen and 18-pixel rows, the top is at 124 and (320-30-124)/18
        // gives 9 rows.
        if (listData == stageMenu)
        {
            listTop = Game.screenHeight / 3 + rowHeight;
            visibleRows = (Game.screenHeight - 30 - listTop) / rowHeight;
        }
        else
        {
            // Other lists show as many rows as fit in menuAreaHeight less one, capped at the item
            // count, and are centred on Game.bottomY shifted one tile down.
            visibleRows = Math.min(menuAreaHeight / rowHeight - 1, itemCount);
            listTop = Game.bottomY - (visibleRows >> 1) * rowHeight + TileMap.cellHeight;
        }
        // Opening a list in play also pauses the game and its timer.
        if (scene == 5)
        {
            pausePlayTimer();
        }
        firstVisibleRow = computeFirstVisibleRow();
        //计算选单区域选项坐标
        int entryY = listTop;
        for (int i = 0; i < itemCount; i++)
        {
            rowY[i] = entryY;
            entryY += rowHeight;
        }
        listOpen = true;
        loadFooter(listData);
        // currentList is assigned last, because the check at the start compares against it.
        currentList = listData;
    }

    /**
     * 是否有提示
     *
     * @param data
     * @return
     */
    public static boolean hasFooter(byte[] data)
    {
        // The last byte is the footer string id, and only a positive id means a footer exists, so
        // titleMenu's -1 has none.
        if (data == null)
        {
            return false;
        }
        return data[data.length - 1] > 0;
    }

    /**
     * 加载提示
     *
     * @param footerData
     */
    public static void loadFooter(byte[] footerData)
    {
        byte footerId = footerData[footerData.length - 1];
        if (footerId > 0)
        {
            listFooter = Draw.getString(footerId);
        }
        else
        {
            listFooter = "";
        }
    }

    public static void openCurrentList()
    {
        // Opens the scene's main list: the title list in scene 2, the pause list otherwise.
        setList((scene == 2) ? titleMenu : pauseMenu);
    }

    /**
     * 根据选中条目计算显示的起始条目的序号
     *
     * @return
     */
    private static int computeFirstVisibleRow()
    {
        int start;
        // Keeps the selection centred when the list scrolls. With 12 items and 9 visible,
        // selection 10 gives 10+4 >= 12, so the start is 3, while selection 6 gives a start of 6-4
        // = 2.
        if (visibleRows >= itemCount)
        {
            start = 0;
        }
        else if ((selectedIndex - (visibleRows >> 1)) <= 0)
        {
            start = 0;
        }
        else if ((selectedIndex + (visibleRows >> 1)) >= itemCount)
        {
            start = itemCount - visibleRows;
        }
        else
        {
            start = selectedIndex - (visibleRows >> 1);
        }
        return start;
    }

    private void drawScrollingStrip(int x, int y, int width)
    {
        // Tiles the strip image rightward from x every half image width until width is covered.
        // For the stage, settings and in-game lists it also tiles mirrored copies leftward,
        // spreading the strip on both sides of a centred label.
        int n = 0;
        int w = loadedImages[1].getWidth();
        int h = loadedImages[1].getHeight();
        screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        do
        {
            Draw.drawImage(loadedImages[1], x + n, y, Graphics.TOP | Graphics.LEFT, screenGraphics);
            n += w >> 1;
        }
        while (n < width);
        n = -w;
        if (currentList == stageMenu || GamePlay.scene == 5 || currentList == settingsMenu)
        {
            do
            {
                Draw.drawTransformed(x + n, y, w, h, 0, 0, loadedImages[1], screenGraphics, 1);
                n -= w >> 1;
            }
            while (n > (-width - w));
        }
    }

    private void drawListItems()
    {
        int firstRow = computeFirstVisibleRow();
        for (int i = firstRow; i < (firstRow + visibleRows); i++)
        {
            // Stage rows are drawn centred with a 12-pixel box at each side of the row.
            if (currentList == stageMenu)
            {
                if (i == selectedIndex)
                {
                    drawScrollingStrip(Game.centerX, rowY[selectedIndex - firstRow] - 1, Game.font.stringWidth(Draw.getString(currentList[i])));
                }
                Draw.drawShadowText(Draw.getString(currentList[i]), screenGraphics, Game.centerX, rowY[i - firstRow], i == selectedIndex ? 0xFFBD00 : 0x00FFFF, i == selectedIndex ? 0x8C0000
                                : 0x0001FF, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.setColor(0xE46904);
                rowSelectY = rowY[i - firstRow] + (Game.fontHeight >> 1) - 6;
                screenGraphics.drawRect(8, rowSelectY, 12, 12);
                screenGraphics.drawRect(Game.screenWidth - 8 - 12, rowSelectY, 12, 12);
                screenGraphics.setColor(0xF7961C);
                // Rows whose index exceeds unlockedStage[0] show the lock image in both boxes; the
                // selected unlocked row gets both boxes filled.
                if (unlockedStage[0] < i)
                {
                    screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    Draw.drawImage(loadedImages[0], 9, rowSelectY + 1, Graphics.TOP | Graphics.LEFT, screenGraphics);
                    Draw.drawImage(loadedImages[0], Game.screenWidth - 8 - 12 + 1, rowSelectY + 1, Graphics.TOP | Graphics.LEFT, screenGraphics);
                }
                else if (i == selectedIndex)
                {
                    screenGraphics.fillRect(10, rowSelectY + 2, 9, 9);
                    screenGraphics.fillRect(Game.screenWidth - 8 - 12 + 2, rowSelectY + 2, 9, 9);
                }
            }
            else if (currentList == settingsMenu)
            {
                // Settings rows append on/off string 16 or 17: row 0 follows musicOn and the other
                // row Game.soundOn.
                int id;
                if (i == 0)
                {
                    id = (musicOn ? 16 : 17);
                }
                else
                {
                    id = (Game.soundOn ? 16 : 17);
                }
                if (i == selectedIndex)
                {
                    drawScrollingStrip(Game.centerX, rowY[selectedIndex - firstRow] - 1, Game.font.stringWidth(Draw.getString(currentList[i])));
                }
                Draw.drawShadowText(Draw.getString(currentList[i]) + "  " + Draw.getString(id), screenGraphics, Game.centerX, rowY[i - firstRow], i == selectedIndex ? 0xFFBD00
                                    : 0x00FFFF, i == selectedIndex ? 0x8C0000 : 0x0001FF, Graphics.TOP | Graphics.HCENTER);
            }
            else if (GamePlay.scene == 5)
            {
                if (i == selectedIndex)
                {
                    drawScrollingStrip(Game.centerX, rowY[selectedIndex - firstRow] - 1, Game.font.stringWidth(Draw.getString(currentList[i])));
                }
                Draw.drawShadowText(Draw.getString(currentList[i]), screenGraphics, Game.centerX, rowY[i - firstRow], i == selectedIndex ? 0xFFBD00 : 0x00FFFF, i == selectedIndex ? 0x8C0000
                                : 0x0001FF, Graphics.TOP | Graphics.HCENTER);
            }
            else if (i == selectedIndex)
            {
                // In the title list the selected row is left-aligned at scrollX, which slides 4
                // pixels left per frame and stops at 6.
                drawScrollingStrip(scrollX - 6, rowY[selectedIndex - firstRow] - 2 + 1, Game.font.stringWidth(Draw.getString(currentList[i])));
                Draw.drawShadowText(Draw.getString(currentList[i]), screenGraphics, scrollX, rowY[i - firstRow], 0xFFBD00, 0x8C0000, Graphics.TOP | Graphics.LEFT);
                scrollX -= 4;
                if (scrollX - 6 < 0)
                {
                    scrollX = 6;
                }
            }
            else
            {
                Draw.drawShadowText(Draw.getString(currentList[i]), screenGraphics, Draw.screenWidth >> 3, rowY[i - firstRow], 0x00FFFF, 0x0001FF, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (hasFooter(currentList))
        {
            // The footer sits two rows plus 4 pixels above the top of the list.
            Draw.drawShadowText(listFooter, screenGraphics, Game.centerX, listTop - (rowHeight << 1) - 4, 0x00FFFF, 0x0001FF, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void waitMillis(int millis)
    {
        // Runs a garbage collection and then blocks the calling thread for the whole delay.
        System.gc();
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Game.logError("releasePage  sleep error");
            e.printStackTrace();
        }
    }

    //登记待播放的声音，在下一次更新时播放
    public static void queueSound(int soundIndex, int loops)
    {
        // Ignored while sound is disabled. Only one sound is held, so a later call before the next
        // flush replaces the earlier one.
        if (!SoundPlayer.isEnabled())
        {
            return;
        }
        pendingFlags |= 2;
        pendingSound = soundIndex;
        pendingLoops = loops;
    }

    public static void flushPendingActions()
    {
        if (!SoundPlayer.isEnabled())
        {
            return;
        }
        // Plays the queued sound and clears the queue, then queues background music for the next
        // update. Sound 1 is queued in a chase stage when slots 1 to 3 and the player are idle,
        // and sound 0 on the title once setup is done.
        if ((pendingFlags & 2) != 0)
        {
            SoundPlayer.playSound(pendingSound, pendingLoops);
        }
        pendingFlags = 0;
        if (scene == 5 && isSpecialScene() && !SoundPlayer.isSlotPlaying(1) && !SoundPlayer.isSlotPlaying(3) && !SoundPlayer.isSlotPlaying(2) && !SoundPlayer.isPlaying())
        {
            queueSound(1, -1);
        }
        else if (scene == 2 && subState == 2 && !SoundPlayer.isSlotPlaying(0))
        {
            queueSound(0, -1);
        }
    }

    //初始化声音
    public static void loadSounds()
    {
        // All ten sounds are created only once; a non-negative handle in slot 0 means they already
        // exist.
        SoundPlayer.setEnabled(musicOn);
        if (soundHandles == null)
        {
            soundHandles = new int[10];
            for (int i = 0; i < 10; i++)
            {
                soundHandles[i] = -1;
            }
        }
        if (soundHandles[0] < 0)
        {
            for (int i = 0; i < 10; i++)
            {
                soundHandles[i] = SoundPlayer.createSound(i, soundFiles[i]);
            }
        }
    }

    public static synchronized void ensureRecordStore()
    {
        try
        {
            // Four empty records are added on the first run so that records 1 to 3 exist for
            // setRecord; any error is ignored.
            RecordStore rms = RecordStore.openRecordStore("BourneII", true);
            if (rms.getNumRecords() == 0)
            {
                for (int i = 0; i < 4; i++)
                {
                    rms.addRecord(null, 0, 0);
                }
            }
            rms.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public static synchronized boolean hasRecord(int index)
    {
        boolean hasRecord = false;
        try
        {
            RecordStore rms = RecordStore.openRecordStore("BourneII", false);
            // A record counts as present when its size is non-zero; any error, including a missing
            // store, reads as absent.
            hasRecord = rms.getRecordSize(index) != 0;
            rms.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        return hasRecord;
    }

    public static synchronized void writeRecord(int index)
    {
        try
        {
            RecordStore rms = RecordStore.openRecordStore("BourneII", true);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);
            // Record 1 stores, per slot, the name, flag, data length and bytes, score, level and
            // six stats as shorts. Record 2 stores the slot's unlocked stage, the music flag and
            // the slot index. Record 3 stores the count 12 followed by twelve ints. Any error
            // drops the write without notice.
            switch (index)
            {
                case 1:
                    for (int i = 0; i < 3; i++)
                    {
                        dos.writeUTF(saveNames[i] == null ? "" : saveNames[i]);
                        dos.writeByte(saveFlags[i]);
                        // Null data is written as length 0 followed by one padding byte, which
                        // readRecord skips.
                        dos.writeInt(saveData[i] == null ? 0 : saveData[i].length);
                        dos.write(saveData[i] == null ? new byte[]
                                        {
                                            0
                                        } : saveData[i]);
                        dos.writeShort(saveScores[i]);
                        dos.writeShort(saveLevels[i]);
                        for (int j = 0; j < saveStats[i].length; j++)
                        {
                            dos.writeShort(saveStats[i][j]);
                        }
                    }
                    break;
                case 2:
                    dos.writeByte(unlockedStage[slotIndex]);
                    dos.writeBoolean(musicOn);
                    dos.writeByte(slotIndex);
                    break;
                case 3:
                    dos.writeByte(12);
                    for (int i = 0; i < 12; i++)
                    {
                        dos.writeInt(MenuScreen.itemPositions[i]);
                    }
                    break;
                default:
                    break;
            }
            dos.flush();
            byte[] data = bas.toByteArray();
            rms.setRecord(index, data, 0, data.length);
            rms.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public static synchronized boolean readRecord(int index)
    {
        boolean result = false;
        try
        {
            RecordStore rms = RecordStore.openRecordStore("BourneII", false);
            // Reads back the layouts writeRecord produces, in the same order; it returns false
            // when the record is empty or anything throws.
            if (hasRecord(index))
            {
                byte[] data = rms.getRecord(index);
                ByteArrayInputStream bas = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bas);
                switch (index)
                {
                    case 1:
                        for (int i = 0; i < 3; i++)
                        {
                            saveNames[i] = dis.readUTF();
                            saveFlags[i] = dis.readByte();
                            int count = dis.readInt();
                            if (count > 0)
                            {
                                saveData[i] = new byte[count];
                                dis.read(saveData[i]);
                            }
                            else
                            {
                                dis.readByte();
                            }
                            saveScores[i] = dis.readShort();
                            saveLevels[i] = dis.readShort();
                            for (int j = 0; j < saveStats[i].length; j++)
                            {
                                saveStats[i][j] = dis.readShort();
                            }
                        }
                        break;
                    case 2:
                        unlockedStage[slotIndex] = dis.readByte();
                        musicOn = dis.readBoolean();
                        // The music setting is applied to the player as soon as it is read.
                        SoundPlayer.setEnabled(musicOn);
                        slotIndex = dis.readByte();
                        break;
                    case 3:
                    {
                        // At most 12 ints are read, whatever count was stored.
                        int count = Math.min(dis.readByte(), 12);
                        for (int i = 0; i < count; i++)
                        {
                            MenuScreen.itemPositions[i] = dis.readInt();
                        }
                        break;
                    }
                    default:
                        break;
                }
                result = true;
            }
            else
            {
                System.out.println("loadRecord has null!");
            }
            rms.closeRecordStore();
        }
        catch (Exception err)
        {
            System.out.println("loadRecord has error:" + err);
        }
        return result;
    }

    private static void pickWindInterval()
    {
        // Calm period between gusts, from 80 to 200 updates.
        windInterval = Game.randomRange(80, 200);
    }

    private static void spawnParticle(int index, int offsetX, int offsetY, boolean stipple)
    {
        // The spawn area is recomputed from the camera offset on every call: one screen wide, from
        // the top down to groundY.
        groundY = Game.screenHeight - 50;
        minX = offsetX; //计算X轴粒子分布范围
        maxX = offsetX + Game.screenWidth;
        minY = offsetY; //计算Y轴粒子分布范围
        maxY = offsetY + groundY;
        // At startup particles fill the whole area. Respawned particles come from the top 20% of
        // the time, at least 30 pixels in from the left; otherwise they enter at the right edge,
        // at least 30 pixels above the ground.
        if (stipple)
        {
            // 在整个范围内随机生成
            particleX[index] = Game.randomRange(minX, maxX);
            particleY[index] = Game.randomRange(minY, maxY);
        }
        else if (Game.randomIndex(100) < 20)
        {
            // 从顶部生成
            particleX[index] = Game.randomRange(minX + 30, maxX);
            particleY[index] = Game.randomRange(minY, minY);
        }
        else
        {
            // 从右侧生成
            particleX[index] = Game.randomRange(maxX, maxX);
            particleY[index] = Game.randomRange(minY, maxY - 30);
        }
        // Horizontal speed between 0 and -4, so each flake either drifts left or falls straight.
        particleSpeed[index] = -Game.randomRange(0, 4); //初始化粒子速度
    }

    public static void startSnowEffect(int offsetX, int offsetY)
    {
        // If snow is already falling, the current flakes are kept.
        if (effectMode == 2)
        {
            return;
        }
        for (int i = 0; i < MAX_PARTICLES; i++)
        {
            spawnParticle(i, offsetX, offsetY, true);
        }
        pickWindInterval();
        effectMode = 2;
        //预先模拟10帧
        for (int m = 0; m < 10; m++)
        {
            for (int i = 0; i < MAX_PARTICLES; i++)
            {
                moveParticle(i);
            }
        }
    }

    private static void drawParticles(int gOffsetX, int gOffsetY)
    {
        screenGraphics.setColor(particleColor);
        // Snow is clipped to the area above the ground line.
        screenGraphics.setClip(0, 0, Game.screenWidth, groundY);
        for (int i = 0; i < MAX_PARTICLES; i++)
        {
            flakeX = particleX[i] - gOffsetX;
            flakeY = particleY[i] - gOffsetY;
            // The first half of the flakes are single pixels and the second half are 2x2 outlines.
            if (i < (MAX_PARTICLES >> 1))
            {
                screenGraphics.drawLine(flakeX, flakeY, flakeX, flakeY);
            }
            else
            {
                screenGraphics.drawRect(flakeX, flakeY, 1, 1);
            }
            // Flakes past the right edge wrap to 0 to 10 pixels from the left; flakes past the
            // left edge or below the ground respawn.
            if (flakeX >= 0 && flakeY <= groundY)
            {
                if (flakeX > Game.screenWidth)
                {
                    particleX[i] = gOffsetX + Game.randomRange(0, 10);
                }
            }
            else
            {
                //越界后重新生成
                spawnParticle(i, gOffsetX, gOffsetY, false);
            }
            // Flakes move while being drawn, so snow advances only on frames that render it.
            moveParticle(i);
        }
        updateWind();
    }

    private static void moveParticle(int index)
    {
        // Frozen while paused. A still flake has a 5% chance per move to start drifting left at 1
        // to 3 pixels; then it moves by its speed plus the wind and falls one pixel.
        if (Game.paused)
        {
            return;
        }
        if (particleSpeed[index] == 0 && Game.randomIndex(100) < 5)
        {
            particleSpeed[index] = -Game.randomRange(1, 3);
        }
        particleX[index] += particleSpeed[index] + windSpeed;
        particleY[index]++;
    }

    private static void updateWind()
    {
        if (Game.paused)
        {
            return;
        }
        // After windInterval calm updates the wind jumps to -6, then gains 1 about every 21
        // updates, so it returns to 0 after about 126. Each step picks a new calm interval.
        if (windSpeed == 0)
        {
            if (windTimer > windInterval)
            {
                windSpeed = -6;
                windTimer = 0;
            }
        }
        else if (windTimer > 20)
        {
            windSpeed++;
            windTimer = 0;
            pickWindInterval();
        }
        windTimer++;
    }

    public static void startRainEffect(int id)
    {
        // Does nothing if rain is already falling. Otherwise it scatters every drop over the
        // screen and sets the first lightning a few hundred updates away.
        if (effectMode == 1)
        {
            return;
        }
        effectMode = 1;
        styleId = (byte) id;
        for (int i = 0; i < MAX_PARTICLES; i++)
        {
            particleX[i] = Game.randomRange(0, Game.screenWidth);
            particleY[i] = Game.randomRange(0, Game.screenHeight);
        }
        flashTimer = -(225 + Game.randomRange(0, 225));
    }

    private static void updateRain()
    {
        for (int i = 0; i < MAX_PARTICLES; i++)
        {
            // Drops move 10 pixels left and 20 down per update in screen coordinates, unlike snow,
            // which uses map coordinates. A drop that leaves at the left or bottom restarts up to
            // 16 pixels above the top, anywhere up to twice the screen width to the right.
            particleX[i] -= 10;
            particleY[i] += 20;
            if (particleX[i] < 0 || particleY[i] > Game.screenHeight)
            {
                particleX[i] = Game.randomRange(0, Game.screenWidth << 1);
                particleY[i] = Game.randomRange(0, 16) - 16;
            }
        }
        // flashTimer rises to 5, then restarts from a new negative value, so lightning recurs at
        // random intervals.
        if (flashTimer < 5)
        {
            flashTimer++;
        }
        else
        {
            flashTimer = -(225 + Game.randomRange(0, 225));
        }
    }

    private static void drawRain()
    {
        screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        screenGraphics.setColor((styleId == 0) ? 0x948F89 : 0xCECFFF);
        // Each drop is drawn as joined segments in graded colours. First-half drops have two short
        // segments reaching 8 pixels down, second-half drops three longer ones reaching 20 down,
        // and styleId picks grey or blue shades.
        for (int i = 0; i < MAX_PARTICLES >> 1; i++)
        {
            screenGraphics.drawLine(particleX[i], particleY[i], particleX[i] - 2, particleY[i] + 4);
        }
        screenGraphics.setColor((styleId == 0) ? 0x8A8174 : 0x9C9AFF);
        for (int i = 0; i < MAX_PARTICLES >> 1; i++)
        {
            screenGraphics.drawLine(particleX[i] - 2, particleY[i] + 4, particleX[i] - 4, particleY[i] + 8);
        }
        screenGraphics.setColor((styleId == 0) ? 0x6A6154 : 0x6365CE);
        for (int i = MAX_PARTICLES >> 1; i < MAX_PARTICLES; i++)
        {
            screenGraphics.drawLine(particleX[i], particleY[i], particleX[i] - 6, particleY[i] + 12);
        }
        screenGraphics.setColor((styleId == 0) ? 0x8A8174 : 0x9C9AFF);
        for (int i = MAX_PARTICLES >> 1; i < MAX_PARTICLES; i++)
        {
            screenGraphics.drawLine(particleX[i] - 6, particleY[i] + 12, particleX[i] - 8, particleY[i] + 16);
        }
        screenGraphics.setColor((styleId == 0) ? 0x948F89 : 0xCECFFF);
        for (int i = MAX_PARTICLES >> 1; i < MAX_PARTICLES; i++)
        {
            screenGraphics.drawLine(particleX[i] - 8, particleY[i] + 16, particleX[i] - 10, particleY[i] + 20);
        }
        //闪电
        if (flashTimer > 0)
        {
            // For flashTimer values 1 to 5 the screen is painted black, left alone, left alone,
            // painted white, then painted black over the scene in turn.
            if (flashTimer % 5 < 2)
            {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            }
            else if (flashTimer % 5 >= 4)
            {
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            }
        }
    }
}
