import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas that runs the game: its thread reads the keys into masks, then calls
 * GamePlay's input, update and render once a frame. It also holds the screen layout, the stage
 * data and the actors in play.
 */
public class Game extends Canvas implements Runnable {

    /**
     * Target length of one frame. At 70 ms, FRAMES_PER_SECOND is 1000 / 70 = 14 by integer
     * division, so one lockTimer second lasts 14 frames, or 980 ms.
     */
    private static final int FRAME_MILLIS = 70;
    /** Frames in one second of lockTimer. */
    private static final int FRAMES_PER_SECOND = 1000 / FRAME_MILLIS;
    /** Power and health of an actor made by spawnActor. */
    private static final byte SPAWN_HEALTH = 30;

    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int bottomY;
    public static int contentX;
    public static int textTop = 10;
    public static int levelWidth;
    public static int levelHeight;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    public static boolean needsRedraw;

    /** Keys held now, keys pressed this frame: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 and 64 the soft keys, 16384 and 65536 the keys 7 and 9. */
    public static int inputMask;
    private static int pressedMask;
    private static int heldKeys;
    private static int pressedKeys;

    public static boolean paused;
    public static boolean quitRequested;
    public static boolean soundOn;
    public static boolean vibrateOn = true;
    /** Set by logError; the "press any key" screen shows until clearAssert. */
    public static boolean asserted;

    public static Image[] images = new Image[32];
    /** One sheet per actor category. */
    public static SpriteSheet[] sprites = new SpriteSheet[22];
    /** The actor records of every stage; tableBase holds where each stage's table starts. */
    public static byte[] dataTable;
    public static int[] tableBase;
    /** One entry per record of the stage; -1 lets readState take the patrol range. */
    public static byte[] recordFlags = new byte[0];

    /** The actors in play: ticked, drawn and scanned for targets. */
    public static Level[] actors = new Level[48];
    public static int actorCount;
    /** A record for writeState to lay out; its stat count is 0. */
    private static byte[] stateRecord = new byte[19];

    public static boolean lockScreen;
    public static int lockTimer;
    /** 2 when tile 13 has just locked the screen, 1 while locked, 0 unlocked. */
    public static int lockState;
    public static int leftLimit;
    public static int rightLimit;
    public static int offsetX;
    public static int offsetY;
    public static boolean shaking;

    private static Random random = new Random();
    private static MainMIDlet midlet;

    public GamePlay gamePlay;
    public TileMap tileMap = new TileMap();
    /** The two scripted actors; in chase stages leadEnemy is the chaser. */
    public Level leadEnemy;
    public Level companion;
    /** A scripted scene is running; dialogStep is its step in updateLineSequence. */
    public boolean cutscene;
    public int dialogStep;

    public boolean smsScreen;
    public String smsAddress1 = "";
    public String smsAddress2 = "";
    public String smsText1 = "";
    public String smsText2 = "";
    public int smsRequired;
    public int smsPrice;
    public String smsNote = "";
    public int smsType;

    private Thread thread;
    private Image screen;

    public Game(MainMIDlet owner) {
        midlet = owner;
        Level.game = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        screen = Image.createImage(screenWidth, screenHeight);
        GamePlay.screenGraphics = screen.getGraphics();
    }

    /**
     * Synchronized, and starts the loop only while no thread exists, so a later showNotify does
     * not start a second loop.
     */
    public synchronized void showNotify() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Only pauses the game. The loop thread keeps running.
     */
    public void hideNotify() {
        GamePlay.pauseGame();
    }

    public void run() {
        gamePlay = new GamePlay(this);
        while (!quitRequested) {
            long start = System.currentTimeMillis();
            // Takes this frame's presses and clears them, so each press counts as "pressed" in
            // exactly one frame.
            pressedMask = pressedKeys;
            pressedKeys = 0;
            // OR-ing in the presses lets a key pressed and released between two frames still read
            // as held for one frame.
            inputMask = heldKeys | pressedMask;
            if (smsScreen) {
                // The left soft key sends one message and counts it only when it went out.
                if (wasPressed(32) && GamePlay.smsSentCount[0] < smsRequired && gamePlay.sendSms()) {
                    GamePlay.smsSentCount[0]++;
                    FeeStore.saveGameFee(GamePlay.smsSentCount);
                } else if (wasPressed(64)) {
                    smsScreen = false;
                }
            }
            gamePlay.handleInput();
            gamePlay.update();
            gamePlay.render();
            needsRedraw = false;
            // serviceRepaints waits until paint has copied the buffer, so the next render cannot
            // draw into it during the copy.
            repaint();
            serviceRepaints();
            // What is left of the 70 ms. The sleep is at least 10 ms, so a frame of 50 ms sleeps
            // 20 ms and one of 65 ms or more sleeps 10 ms.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
        // Reached only after quitRequested is set; the MIDlet is then destroyed from this thread.
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A press sets both masks. pressedKeys gathers every press until the next frame reads it.
     */
    protected void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        heldKeys |= mask;
        pressedKeys |= mask;
    }

    protected void keyReleased(int keyCode) {
        // Clears only the held bit, so a press already taken this frame still counts.
        heldKeys &= ~keyMask(keyCode);
    }

    /**
     * The raw codes are checked before game actions, so these four keys never go through
     * getGameAction. Any other key maps to 0 and leaves both masks unchanged.
     */
    private int keyMask(int keyCode) {
        switch (keyCode) {
            case -6:
                return 32;
            case -7:
                return 64;
            case KEY_NUM7:
                return 16384;
            case KEY_NUM9:
                return 65536;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    public static boolean isHeld(int mask) {
        return (inputMask & mask) != 0;
    }

    public static boolean wasPressed(int mask) {
        return (pressedMask & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return pressedMask != 0;
    }

    /**
     * For example, a 240 by 320 screen gives centerX 120 and bottomY 320 * 3 / 5 = 192.
     */
    public static void updateLayout() {
        centerX = screenWidth >> 1;
        contentX = centerX;
        bottomY = screenHeight * 3 / 5;
        levelWidth = screenWidth;
        levelHeight = screenHeight;
        GamePlay.updateLayoutX();
        GamePlay.updateLayoutSizes();
    }

    /**
     * Scene 0: the start-up set-up, the sprite sheets, and the purchase prompt's text.
     */
    public void init() {
        Draw.initScreen();
        updateLayout();
        TileMap.initViewport();
        // A missing sheet file leaves its slot null, and later code skips null slots. A sheet that
        // fails while loading stays in its slot and raises the assert screen.
        for (int i = 0; i < sprites.length; i++) {
            InputStream in = getClass().getResourceAsStream("/sprite" + i + ".dat");
            if (in != null) {
                sprites[i] = new SpriteSheet();
                try {
                    sprites[i].load(in);
                } catch (Exception e) {
                    logError("sprite sheet " + i + ": " + e);
                }
            }
        }
        // loadActors sizes tableBase from this, so actors.bin must begin with this many 4-byte
        // stage offsets.
        GamePlay.stageCount = 11;
        ItemInfo payInfo = PayCodeUtil.createPayInfo("001", "001", null, null, "4");
        smsAddress2 = payInfo.getDetail();
        smsText2 = payInfo.getIconPath();
        smsRequired = payInfo.getCount();
        smsPrice = payInfo.getSortOrder();
        smsNote = payInfo.getRemark();
        // A free message goes first only when the pay code asks for one.
        if (payInfo.getLabel() != null) {
            smsAddress1 = payInfo.getLabel();
            smsText1 = payInfo.getSummary();
            smsType = 1;
        }
        // Restores the messages already sent, so smsRequired counts across runs.
        GamePlay.smsSentCount[0] = FeeStore.loadGameFee(0);
    }

    public void clearAssert() {
        asserted = false;
    }

    public void loadImages(int stageIndex) {
        for (int i = 0; i < sprites.length; i++) {
            // Several sheets can share one image. It is loaded once, and a slot left null by a
            // failed load is tried again on the next call.
            if (sprites[i] != null && images[sprites[i].imageIndex] == null) {
                loadImage(sprites[i].imageIndex);
            }
        }
    }

    public void loadMusic(int stageIndex) {
        // Even stages queue sound 2 and odd stages sound 3. For example, stage 7 gives 2 + 1 = 3.
        GamePlay.queueSound(2 + (stageIndex & 1), 1);
    }

    public void loadMap(int stageIndex) {
        tileMap.loadMap(getClass().getResourceAsStream("/map" + stageIndex + ".bin"));
    }

    /**
     * Reads the actor records (/actors.bin: its length, then a start offset per stage, then each
     * stage's record count and records) and puts the stage's actors in play.
     */
    public void loadActors(int stageIndex) {
        InputStream in = getClass().getResourceAsStream("/actors.bin");
        // The stream starts with a 4-byte big-endian length. The stage offsets then sit at the
        // front of dataTable itself, 4 bytes each, so stage 3's offset is in bytes 12 to 15.
        dataTable = new byte[readInt(in)];
        readBytes(in, dataTable, 0, dataTable.length);
        tableBase = new int[GamePlay.stageCount];
        for (int i = 0; i < tableBase.length; i++) {
            tableBase[i] = readInt(dataTable, i << 2);
        }
        int count = Level.readTable(stageIndex, 0, 2);
        recordFlags = new byte[count];
        // Records start just after the stage's 2-byte count.
        int offset = 2;
        for (int i = 0; i < count; i++) {
            recordFlags[i] = -1;
            Level actor = new Level(this);
            actor.recordIndex = i;
            actor.readState(dataTable, tableBase[stageIndex] + offset);
            // Bit 4 of the flag byte keeps an actor out of play until it is shown.
            if ((Level.readTable(stageIndex, offset + 4, 1) & 4) == 0) {
                addActor(actor);
            }
            // A record's first two bytes give the step to the next record.
            offset += Level.readTable(stageIndex, offset, 2);
        }
    }

    /**
     * Makes an actor of category 0 at (x, y); x of -1 is the screen edge it faces from.
     */
    public static Level spawnActor(byte mode, int action, boolean flipH, byte variant, int x, int y) {
        if (x == -1) {
            // Facing left comes in from the right edge of the view; otherwise it comes in from the
            // left edge.
            x = flipH ? TileMap.scrollX + levelWidth : TileMap.scrollX;
        }
        // Layout readState reads: byte 3 is the action, byte 4 the flags (1 when flipH), and bytes
        // 6 to 9 hold x and y big-endian, so x 300 is stored as 1, 44 and only the low 16 bits are
        // kept. Bytes 18 and 19 both get SPAWN_HEALTH. Bit value 4 of byte 4 is never set, so a
        // spawned actor starts in play.
        byte[] record = {
            0, 0, 0, (byte) action, (byte) (flipH ? 1 : 0), 3, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y,
            0, 0, 0, 0, 0, 0, 0, 0, SPAWN_HEALTH, SPAWN_HEALTH, variant, mode
        };
        Level actor = new Level(Level.game);
        // 9999 lies past any stage's recordFlags length, so canAct holds and the actor keeps
        // acting off screen.
        actor.recordIndex = 9999;
        actor.readState(record, 0);
        addActor(actor);
        return actor;
    }

    /**
     * An actor already listed is not added twice. Once all 48 slots are taken, further actors are
     * left out.
     */
    private static void addActor(Level actor) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                return;
            }
        }
        if (actorCount < actors.length) {
            actors[actorCount++] = actor;
        }
    }

    /**
     * Called when an actor's flags change: flags[2] (bit 4 of its record) takes it out of play,
     * and clearing it puts it back.
     */
    public void notifyChanged(Level actor) {
        // Byte 4 of the written record is the flag byte; bit value 4 set means out of play.
        actor.writeState(stateRecord, 0);
        if ((stateRecord[4] & 4) == 0) {
            addActor(actor);
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                // Shifts the later actors down one slot, which keeps the draw order, and clears
                // the freed last slot.
                System.arraycopy(actors, i + 1, actors, i, actorCount - i - 1);
                actors[--actorCount] = null;
                return;
            }
        }
    }

    /**
     * Whether an actor off screen keeps acting: only those with no record in the stage table.
     */
    public boolean canAct(int recordIndex) {
        return recordIndex >= recordFlags.length;
    }

    /**
     * Each frame of play: ticks the actors (not while a dialog is open), holds the lock limits
     * and moves the camera.
     */
    public void refreshScene() {
        // tickLogic can take actors out of play, which shifts later slots down and lowers
        // actorCount. Going backwards means shifted actors have already ticked, and the i <
        // actorCount check skips slots past the new end.
        for (int i = actorCount - 1; i >= 0; i--) {
            if (i < actorCount && !GamePlay.dialogOpen) {
                actors[i].tickLogic();
            }
        }
        if (GamePlay.dialogOpen && GamePlay.isSpecialScene()) {
            // The chaser's three seconds of grace start once the dialog has closed.
            leadEnemy.timestamp = System.currentTimeMillis();
        }
        // The limits are set once, one cell in from each side of the view at the moment of
        // locking; lockState 1 keeps them fixed after that.
        if (lockState == 2) {
            leftLimit = TileMap.scrollX + TileMap.cellWidth;
            rightLimit = TileMap.scrollX + levelWidth - TileMap.cellWidth;
            lockState = 1;
        }
        // Counts down once every 14 frames.
        if (lockTimer > 0 && GamePlay.frameCount % FRAMES_PER_SECOND == 0) {
            lockTimer--;
        }
        refreshCamera();
    }

    public static void refreshCamera() {
        TileMap.updateScroll(true);
    }

    public void drawSprites() {
        for (int i = 0; i < actorCount; i++) {
            actors[i].draw(GamePlay.screenGraphics, TileMap.scrollX, TileMap.scrollY);
        }
    }

    public void clearScene() {
        actorCount = 0;
        lockScreen = false;
        lockState = 0;
        lockTimer = 0;
    }

    public void resetPlayer() {
        Level.player = null;
    }

    public static void vibrate(int millis) {
        Display.getDisplay(midlet).vibrate(millis);
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            logError("loadImage " + path + ": " + e);
            return null;
        }
    }

    public static void loadImage(int index) {
        images[index] = loadImage("/img" + index + ".png");
    }

    public static int imageWidth(int index) {
        return images[index].getWidth();
    }

    public static int readUnsignedByte(InputStream in) {
        try {
            // At end of stream read() returns -1, which the mask turns into 255. An IOException
            // gives 0 and raises the assert screen.
            return in.read() & 0xff;
        } catch (IOException e) {
            logError("read: " + e);
            return 0;
        }
    }

    public static int readUnsignedShort(InputStream in) {
        // High byte first: bytes 0x01, 0x2C give 300.
        return readUnsignedByte(in) << 8 | readUnsignedByte(in);
    }

    public static int readInt(InputStream in) {
        return readUnsignedShort(in) << 16 | readUnsignedShort(in);
    }

    public static void readBytes(InputStream in, byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            data[offset + i] = (byte) readUnsignedByte(in);
        }
    }

    public static void skip(InputStream in, int count) {
        for (int i = 0; i < count; i++) {
            readUnsignedByte(in);
        }
    }

    /**
     * Big-endian: bytes 00 00 01 2C give 300.
     */
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    public static short readShort(byte[] data, int offset) {
        // The short cast keeps the sign: bytes FF FE give -2.
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    /** Both ends included. */
    public static int randomRange(int min, int max) {
        // randomRange(3, 5) gives 3, 4 or 5, and min == max gives min. If max is below min,
        // nextInt gets a non-positive bound and throws.
        return min + random.nextInt(max - min + 1);
    }

    public static int randomIndex(int count) {
        // count must be positive, or nextInt throws.
        return random.nextInt(count);
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public static void logMessage(String message) {
        System.out.println(message);
    }

    public static void logError(String message) {
        System.out.println(message);
        // Setting this brings up the "press any key" screen until clearAssert.
        asserted = true;
    }
}
