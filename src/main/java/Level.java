/*
 * Models the actors of a tile-based game: the controllable actor, enemies, carried or thrown
 * objects and other props all use this class and are told apart by category and mode. readState
 * loads an actor from a record buffer, sets its sprite sheet and first action, and makes an actor
 * for which isActive is true the shared player; writeState writes the changed fields back.
 * handleInput turns keys into player actions, and tickLogic runs per-category logic, then
 * applyMotion (which moves, clamps against tiles and calls updateAi), then advanceAnim, which
 * steps frames and chains to the next action through changeAction, setActionCore and
 * loadAnimParams. Static fields hold state shared by all actors: the player, the game, the carried
 * object and the carry, throw, push and move-mode state.
 */
import javax.microedition.lcdui.Graphics;

public class Level {

    /**
     * Four and a half cell heights, used for large vertical drops and for placing the health bar
     * above an actor; with a cell height of 16 this is 64 + 8 = 72.
     */
    public static final int bigOffset = (TileMap.cellHeight*4+TileMap.cellHeight/2);
    /**
     * Two and a half cell heights; with a cell height of 16 this is 32 + 8 = 40. It sets the throw
     * offset, the knockback from heavy thrown hits and the lock-limit margin for action 34.
     */
    public static final int smallOffset = (TileMap.cellHeight*2+TileMap.cellHeight/2);
    /**
     * Stays -1 until readState runs; readState then uses it to index Game.sprites, and the
     * per-category switches in tickLogic, updateAi and getDamage branch on it.
     */
    public int category = -1;
    public SpriteSheet animData = null;
    /**
     * Frame value for the current action and step, taken from animData. At -1, getBounds and
     * getCollisionBox keep the box they last computed instead of copying a new one.
     */
    private int frameIndex;
    public int action;
    /**
     * Loaded from animData.nextActions by loadAnimParams and played once the last step of the
     * current action ends. A value equal to the frameData length marks the actor done instead of
     * switching action.
     */
    private int nextAction;
    /**
     * Index of the current entry of the action; frameData holds two values per step, and the one
     * at (step<<1)+1 is how many ticks that step lasts.
     */
    public int step;
    /**
     * Ticks spent on the current step. applyMotion moves the actor only while it is 0, so position
     * changes once per step rather than once per tick.
     */
    private byte frameTimer;
    /**
     * Follows flipH only for actors for which isActive is true; setFlipH leaves it untouched for
     * every other actor.
     */
    public byte facingByte = 0;
    /**
     * Indexes Game.recordFlags in readState and is passed to game.canAct. The value 9999 gets its
     * own handling: such actors skip the off-screen cull in tickLogic and refill a locked screen
     * when they finish.
     */
    public int recordIndex = 0;
    public short prevState = 0;
    public boolean done = false;
    public int posX = 0;
    public int posY = 0;
    public int velX = 0;
    public int velY = 0;
    public int accelX = 0;
    public int accelY = 0;
    /**
     * Index 0 is the horizontal flip, 1 the vertical flip, 2 hidden, 3 kept active off-screen, 4
     * the inverse of 2 (setHidden keeps them opposite) and 5 a bit carried through load and save;
     * readState and writeState map them to bits 1, 2, 4, 8, 16 and 32.
     */
    private boolean[] flags = null;
    /**
     * Index 0 is the maximum health returned by getPower, 1 the health and 2 the variant. They are
     * bytes, so values set outside -128 to 127 wrap; setHealth(130) stores -126.
     */
    private byte[] stats = null;
    /**
     * Body box as left, top, right and bottom offsets from posX and posY, refreshed by getBounds.
     * boundsAlt is the attack box in the same layout, refreshed by getCollisionBox. Both are
     * returned to callers as shared arrays, so later refreshes change what callers hold.
     */
    private byte[] bounds = {0,0,0,0};
    private byte[] boundsAlt = {0,0,0,0};
    /**
     * For category 0, modes 0, 12, 13 and 14 make isActive true and use the player logic; every
     * other mode runs updateEnemy. Modes 4, 6, 7, 8 and 10 also lock the screen and deal higher
     * damage, and mode 11 marks the companion.
     */
    public byte mode = 0;
    /**
     * Set by readState to the last actor loaded for which isActive is true. The static helpers
     * below act on it directly, so it must be set before handleInput or any tickLogic runs.
     */
    public static Level player = null;
    /**
     * Taken from the owner passed to the first constructor call; later owners are ignored.
     */
    public static Game game = null;
    /**
     * posY saved by changeAction whenever the active actor switches action while not moving down.
     * The landing code measures the fall against it: more than nine cell heights ends in action
     * 101.
     */
    public int groundY = 0;
    /**
     * Set while a variant-6 carry is in its first stage (player action 99, object action 77), so
     * the next press of key 16 finishes the throw instead of starting that stage again.
     */
    public static boolean inChase = false;
    /**
     * Patrol limits in x, read only for category-0 actors whose record flag is -1. checkRetreat
     * and updateEnemy act on them only when rangeEnd exceeds rangeStart by more than two cell
     * widths.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Facing saved when actions 24 or 25 start, restored when actions 20 and 21 end in
     * advanceAnim.
     */
    public static boolean facingLeft;
    public static final int halfTile = TileMap.cellWidth/2;
    /**
     * Chosen by setMoveModeFor and by handleInput (1 on entering action 9). canStepAhead reads it
     * to pick which rows to probe, takeHit reads 3 to spare the player a hit reaction, and
     * advanceAnim keeps action 9 looping only in mode 1.
     */
    public static byte moveMode;
    /**
     * Three y positions sampled by clampToWall: the top of the body, a point halfway down, and the
     * bottom less one cell height (the bottom itself during action 14).
     */
    public int[] probeY = new int[3];
    /**
     * applyPush changes pushSpeed by this amount toward zero on every fourth counted tick. With
     * pushSpeed 5 and speedStep 1, counts 0, 4, 8 and 12 lower it to 4, 3, 2 and 1, and count 16
     * brings it to 0.
     */
    public static int speedStep= 1;
    public static int pushSpeed;
    public static int slideCounter ;
    /**
     * Counts finished loops of action 0; on the fifth, advanceAnim resets it and plays action 4.
     */
    public static int idleCounter ;
    /**
     * Scratch tile values that many helpers overwrite (canStepAhead, checkSafeLanding, tryJumpUp
     * and others), so a value read here is only valid right after the call that set it.
     */
    public int tileA;
    public int tileB;
    /**
     * Rows climbed by action 17; handleInput sets it to 4 or 5 before starting that action, and
     * advanceAnim lifts the player by that many cell heights when the action ends.
     */
    public static int jumpLevel ;
    /**
     * Rows are indexed by variant. Column 0 is the action the holder plays, 1 the carried or
     * walking action, 2 the action set on release of a throw (action 106), 3 the drop action, and
     * 4 the hit reaction used in takeHit. Row 1 has only column 0 and rows 0 to 3 have no
     * column 4, so those rows must never be read past their length.
     */
    public static final byte[][] animTable = {
            {42, 60, 59, 43},
            {8},
            {48, 46, 119, 51},
            {49, 47, 120, 100},
            {106, 8, 11, 9, 82},
            {106, 32, 35, 33, 109},
            {106, 2, 5, 3, 34},
            {106, 14, 17, 15, 34},
            {106, 20, 23, 21, 34},
            {106, 26, 29, 27, 34},
            {106, 38, 41, 39, 34},
            {106, 44, 47, 45, 34},
            {106, 50, 53, 51, 34},
            {106, 56, 59, 57, 34}
    };
    /**
     * Horizontal reach for canSee and for the action-68 check in updateEnemy.
     */
    public static int sightRange = 240;
    /**
     * Reach for inSightOf and for the action-105 strike in handleInput: two cell widths plus six.
     */
    public static final int attackRange = TileMap.cellWidth*2+6;
    /**
     * Milliseconds saved when a timed state starts; updateEnemy compares it against 3000 for waits
     * and against 1000 for the grab in action 55.
     */
    public long timestamp = 0;
    /**
     * waiting marks a started timer, retreating a turn-back pending after a patrol end, alerted a
     * mark to draw once, stunned a mark kept until logic clears it, and chasing whether the actor
     * saw its target on the last check.
     */
    public boolean waiting = false;
    public boolean retreating = false;
    public boolean alerted = false;
    public boolean stunned = false;
    public boolean chasing = false;
    /**
     * One carried object is shared by all actors. While carrying is set, applyMotion moves it onto
     * the player each tick; thrown marks it as in flight, so updateAi, clampToWall and the enemy
     * hit check end it on contact.
     */
    public static boolean carrying = false;
    public static boolean thrown = false;
    public static Level carried;

    /**
     * Sets up flag and stat storage only; animData stays null until readState gives it a category,
     * so readState must run before tickLogic, draw or changeAction.
     */
    public Level(Game owner) {
        if(game == null)
            game = owner;
        this.flags = new boolean[8];
        this.stats = new byte[8];
    }

    /**
     * Layout from offset: two bytes skipped, category, action, flag bits, stat count, x and y as
     * 16-bit values, eight more bytes, the stats, then mode. From offset 0 with three stats, x is
     * at 6 and 7, y at 8 and 9, the stats at 18 to 20 and mode at 21. recordIndex must be set
     * before the call, since it picks whether the range is read.
     */
    public void readState(byte[] data, int offset) {
        offset = offset + 2;
        this.category = data[offset++];
        this.animData = Game.sprites[this.category];
        this.action = data[offset++];
        byte bits = data[offset++];
        this.setFlipH((bits & 1) != 0);
        if(this.isFlipH())
            this.facingByte = 1;
        this.setFlipV((bits & 2) != 0);
        this.flags[2] = (bits & 4) != 0;
        this.flags[3] = (bits & 8) != 0;
        // Bit 16 is not read back: every loaded actor starts with flags[4] set, whatever the
        // record holds.
        this.flags[4] = true;
        this.flags[5] = (bits & 32) != 0;
        byte statCount = data[offset++];
        this.posX = Game.readShort(data, offset);
        offset += 2;
        this.posY = Game.readShort(data, offset);
        offset += 2;
        // The range sits in the eight skipped bytes: rangeStart at their start and rangeEnd four
        // bytes later.
        if(this.recordIndex < Game.recordFlags.length && Game.recordFlags[this.recordIndex] == -1 && this.category == 0) {
            this.rangeStart = Game.readShort(data, offset);
            this.rangeEnd = Game.readShort(data, offset + 4);
        }

        offset += 8;
        if(statCount > 0)
            System.arraycopy(data, offset, this.stats, 0, statCount);

        // mode is the byte right after the stats, so a wrong stat count shifts it.
        this.mode = data[offset + statCount];
        // The first category-0 actor read with mode 1 or 2 becomes game.leadEnemy. Later ones are
        // ignored because of the null check.
        if(this.category == 0 && this.mode > 0 && this.mode < 3 && null == game.leadEnemy) {
            game.leadEnemy = this;
            this.timestamp = System.currentTimeMillis();
            GamePlay.chaserX = this.posX;
        } else if(this.category == 0 && this.mode == 11 && GamePlay.isSpecialScene())
            game.companion = this;

        // Forced because action already equals the loaded value; without force, setActionCore
        // would return early and motion values, nextAction and frameIndex would never load.
        this.changeAction(this.action, true);
        // The active actor becomes the camera focus and the shared player. Its stage weather then
        // picks the effect: 0 clears effectMode, 1 starts rain and sets effectMode to 1, and 2
        // starts snow at the current scroll without changing effectMode.
        if(this.isActive()) {
            TileMap.setFocus(this, false);
            player = this;
            switch(GamePlay.stageWeather[GamePlay.stage]) {
                case 0:
                    GamePlay.effectMode = 0;
                    break;
                case 1:
                    GamePlay.startRainEffect(1);
                    GamePlay.effectMode = 1;
                    break;
                case 2:
                    GamePlay.startSnowEffect(TileMap.scrollX, TileMap.scrollY);
            }
        }

    }

    /**
     * Reads a value of 1, 2 or 4 bytes from Game.dataTable at the start of the given table plus
     * offset; any other size returns 0 without reading.
     */
    public static int readTable(int table, int offset, int size) {
        int index = Game.tableBase[table] + offset;
        switch(size) {
            case 1:
                return Game.dataTable[index];
            case 2:
                return Game.readShort(Game.dataTable, index);
            case 4:
                return Game.readInt(Game.dataTable, index);
            default:
                return 0;
        }
    }

    public void turnAround() {
        this.setFlipH(!this.isFlipH());
    }

    /**
     * box holds offsets from (x, y); the test is true when any part of the box overlaps the view
     * of levelWidth by levelHeight at the current scroll. A point ten pixels left of the view with
     * box[2] of 12 still counts, since -10 + 12 = 2 is above 0.
     */
    public static boolean isOnScreen(int x, int y, byte[] box) {
        int screenX = x - TileMap.scrollX;
        int screenY = y - TileMap.scrollY;
        return screenX + box[2] > 0 && screenX + box[0] < Game.levelWidth && screenY + box[3] > 0 && screenY + box[1] < Game.levelHeight;
    }

    /**
     * Gives the y offset inside a cell at which an actor stands on the tile at (x, y), to be added
     * to the cell top from snapToTileY. Solid tiles give halfTile and tiles 8 to 10 adjust the x
     * remainder; tile 11 computes its value and reaches default, which returns it. With cell width
     * 16 and x 37 the remainder is 5: tile 8 gives 13, tile 9 gives 19, tile 10 gives -3, tile 11
     * gives 3, and any other tile gives 5.
     */
    private static int alignToTile(int x, int y) {
        int offset = x % TileMap.cellWidth;
        int tile = TileMap.tileAt(x, y);
        if(isSolidTile(tile))
            return halfTile;
        else {
            switch(tile) {
                case 8:
                    offset += TileMap.cellWidth>>1;
                    break;
                case 9:
                    offset = TileMap.cellWidth - offset + (TileMap.cellWidth>>1);
                    break;
                case 10:
                    offset -= TileMap.cellWidth>>1;
                    break;
                case 11:
                    offset = TileMap.cellWidth - offset - (TileMap.cellWidth>>1);
                default:
                    return offset;
            }

            return offset;
        }
    }

    /**
     * Runs at the end of applyMotion, after the move, so it sees the new position. Category 0 mode
     * 0 applies terrain under and above the player, other category-0 modes react to the thrown
     * object and to walls, and category 5 ends a flight on contact.
     */
    private void updateAi() {
        switch(this.category) {
            case 0:
                switch(this.mode) {
                    case 0:
                        if(!game.cutscene) {
                            // Terrain checks run only for idle, walking, hang and these other
                            // listed actions; action 74 only keeps the push going.
                            if(this.action == 0 || this.action == 6 || this.action == 7 || this.action == 10 || this.action == 11 || this.action == 34 || this.action == 98 || this.action == 75 || this.action == 57 || this.action == 95) {
                                this.tileA = TileMap.tileAt(this.posX, this.posY);
                                int tileAbove = TileMap.tileAt(this.posX, this.posY - TileMap.cellHeight);
                                // Tile 4 under the feet switches idle or walking to action 57;
                                // action 98 is left alone while on it.
                                if(this.tileA == 4 && this.action != 98) {
                                    if(this.action == 0 || this.action == 6 || this.action == 7)
                                        this.changeAction(57, false);
                                } else if(tileAbove == 13 && Game.lockState == 0) {
                                    TileMap.clearTilesOfValue(this.posX, this.posY - TileMap.cellHeight, 13);
                                    Game.lockTimer = 6;
                                    Game.lockScreen = true;
                                    TileMap.saveScroll();
                                    game.leadEnemy = Game.spawnActor((byte) Game.randomRange(1, 2), 0, true, (byte) 0, -1, player.posY);
                                    game.companion = Game.spawnActor((byte) Game.randomRange(1, 2), 0, false, (byte) 0, -1, player.posY);
                                    Game.lockState = 2;
                                } else if(tileAbove == 14) {
                                    this.changeAction(7, false);
                                    game.cutscene = true;
                                    game.dialogStep = 10;
                                } else if(isSlopeTile(this.tileA) || isSolidTile(this.tileA) && this.tileA != 4) {
                                    int slopeOffset = alignToTile(this.posX, this.posY);
                                    setPlayerY(snapToTileY(this.posY, true) + slopeOffset);
                                    if(isSlopeTile(this.tileA) && this.action != 6)
                                        this.changeAction(0, false);
                                } else if(!isSolidTile(this.tileA)) {
                                    if(this.getHealth() <= 0 || GamePlay.isSpecialScene()) {
                                        this.changeAction(26, true);
                                        break;
                                    }

                                    // Looks one cell ahead (behind during knockback action 34,
                                    // because the offset's sign flips) for tile 2. With solid
                                    // ground one row down the actor steps down with 32; with open
                                    // space two and three rows down (unless on tile 7) it starts
                                    // action 40 or turns and starts 13; otherwise it falls with
                                    // 26.
                                    if(TileMap.tileAt(this.posX - this.mirrorOffset(this.action == 34 ? -TileMap.cellWidth : TileMap.cellWidth), this.posY) == 2) {
                                        if(isSolidTile(TileMap.tileAt(this.posX, this.posY + TileMap.cellHeight))) {
                                            this.posX = snapToNextTile(this.posX, !this.isFlipH());
                                            this.posY = this.posY + TileMap.cellHeight;
                                            this.changeAction(32, true);
                                        } else if(this.tileA != 7 && !isSolidTile(TileMap.tileAt(this.posX, this.posY + TileMap.cellHeight*3)) && !isSolidTile(TileMap.tileAt(this.posX, this.posY + TileMap.cellHeight*2))) {
                                            if(this.action == 34) {
                                                this.posX = snapToNextTile(this.posX, !this.isFlipH());
                                                this.changeAction(40, true);
                                            } else {
                                                this.posX = snapToNextTile(this.posX, this.isFlipH()) - this.mirrorOffset(TileMap.cellWidth>>1);
                                                flipFacing();
                                                this.changeAction(13, true);
                                            }
                                        } else {
                                            this.posX = snapToNextTile(this.posX, !this.isFlipH()) - this.mirrorOffset(TileMap.cellWidth>>1);
                                            this.changeAction(26, true);
                                        }
                                    } else {
                                        this.posX = snapToNextTile(this.posX, !this.isFlipH()) - this.mirrorOffset(TileMap.cellWidth>>1);
                                        this.changeAction(26, true);
                                    }
                                }

                                // After the ground checks, tile 2 a cell and a quarter ahead and
                                // one row up moves the actor a cell forward and starts action 29.
                                this.tileA = this.sampleTileAt(-1, -1, this.mirrorOffset(TileMap.cellWidth + TileMap.cellWidth/4), -TileMap.cellHeight);
                                if(this.tileA == 2) {
                                    this.posX += this.mirrorOffset(TileMap.cellWidth);
                                    this.changeAction(29, true);
                                }

                                // Actions 98 and 75 lower the player one pixel per tick.
                                if(this.action == 98 || this.action == 75)
                                    player.posY++;
                            } else if(this.action == 74)
                                applyPush();

                            // While lines are shown the player's position is copied into
                            // linePoints[1]; reaching the bottom edge of the current line region
                            // ends the lines and drops the player bigOffset with action 26.
                            if(GamePlay.showLines) {
                                GamePlay.linePoints[1][0] = this.posX;
                                GamePlay.linePoints[1][1] = this.posY;
                                if(this.posY >= GamePlay.lineBounds[GamePlay.stage == GamePlay.lineScenes[0] ? 0 : 1][3]) {
                                    GamePlay.showLines = false;
                                    this.changeAction(26, true);
                                    this.posY = this.posY + bigOffset;
                                    GamePlay.linePoints[1][0] = 0;
                                    GamePlay.linePoints[1][1] = 0;
                                }
                            } else if((this.action == 4 || this.action == 0) && TileMap.tileAt(this.posX, this.posY) == 3 || this.action == 74)
                                applyPush();
                        }
                        break;
                    default:
                        // Every non-player category-0 actor checks the thrown object against its
                        // body with a cell-height margin. Action 61 hits as attack 42 from source
                        // 0; anything else hits from source 5 with the object's variant, which
                        // takeHit uses as an animTable row, so the variant must be a row with a
                        // fifth column. The object is then finished.
                        if(thrown && overlapsActor(carried.posX, carried.posY, this, TileMap.cellHeight)) {
                            if(carried.action == 61)
                                this.takeHit(0, 42, carried.isFlipH(), carried.getDamage());
                            else
                                this.takeHit(5, carried.getVariant(), carried.isFlipH(), carried.getDamage());

                            carried.done = true;
                            thrown = false;
                            break;
                        }

                        // When the next position is solid, actions 33 and 72 end in 101, action 26
                        // takes its last vertical step and lands in 0, and other actions are left
                        // alone.
                        if(isSolidTile(TileMap.tileAt(this.posX + this.velX, this.posY + this.velY)))
                            if(this.action != 33 && this.action != 72) {
                                if(this.action == 26) {
                                    this.posY = this.posY + this.velY;
                                    this.changeAction(0, true);
                                }
                            } else
                                this.changeAction(101, true);
                }
                break;
            case 5:
                // A carried object in flight, or one in action 61, finishes when the tile it moves
                // into is solid or 8 to 11, or when it leaves the view. Action 61 tests one cell
                // higher.
                if(this == carried && thrown || this.action == 61) {
                    int tile;
                    if(this.action == 61)
                        tile = TileMap.tileAt(this.posX + this.velX, this.posY - TileMap.cellHeight);
                    else
                        tile = TileMap.tileAt(this.posX + this.velX, this.posY);

                    if(isSolidTile(tile) || tile >= 8 && tile <= 11 || !isOnScreen(this.posX, this.posY, this.getBounds())) {
                        this.done = true;
                        thrown = false;
                    }
                }
        }

    }

    /**
     * Per-tick update. A finished actor only settles the screen lock, the stage clear or the game
     * over. Otherwise it runs culling, category logic, motion, then animation, in that order.
     */
    public void tickLogic() {
        if(this.done) {
            this.setHidden(true);
            // A finished non-player actor on a locked screen: bosses in modes 4, 6, 7, 8 or 10
            // request the stage clear and unlock. A finished player keeps requesting game over on
            // every tick.
            if(!this.isActive() && this.category == 0) {
                if(Game.lockScreen) {
                    if(this.mode == 4 || this.mode == 6 || this.mode == 7 || this.mode == 8 || this.mode == 10) {
                        GamePlay.requestStageClear();
                        Game.lockScreen = false;
                    }

                    // State 9999 actors refill the locked screen while lockTimer is above 0. Mode
                    // 3 spawns type 3. Once the timer is out and both leadEnemy and companion have
                    // no health, the lock clears. Both references must be set by then.
                    if(this.recordIndex == 9999)
                        if(Game.lockTimer > 0) {
                            if(this.mode != 3)
                                Game.spawnActor((byte) Game.randomRange(1, 2), 0, this == game.leadEnemy, (byte) 0, -1, player.posY);
                            else
                                Game.spawnActor((byte) 3, 0, true, (byte) 0, -1, player.posY);
                        } else if(Game.lockTimer <= 0 && game.leadEnemy.getHealth() <= 0 && game.companion.getHealth() <= 0) {
                            Game.lockState = 0;
                            Game.lockScreen = false;
                        }
                } else if(this.mode == 11 && game.companion != null)
                    game.companion.setHidden(true);
            } else if(this.isActive())
                GamePlay.requestGameOver();
        } else {
            // Off-screen actors skip their update. For the player this requests game over
            // instead. Others stop unless flags[3] is set or game.canAct allows their record.
            if(this.recordIndex != 9999) {
                // The cull uses the body box from the last getBounds call, not a fresh one.
                if(!isOnScreen(this.posX, this.posY, this.bounds)) {
                    if(this == player) {
                        GamePlay.requestGameOver();
                        return;
                    }

                    if(!this.flags[3] && !game.canAct(this.recordIndex)) {
                        this.setHidden(false);
                        return;
                    }
                }
            } else if(this.category == 0 && this.action == 72 && this.posY > TileMap.scrollY + Game.levelHeight) {
                if(!GamePlay.showLines) {
                    this.setHidden(true);
                    return;
                }

                this.posX = TileMap.scrollX + TileMap.cellWidth*2;
                this.posY = GamePlay.lineBounds[GamePlay.stage == GamePlay.lineScenes[0] ? 0 : 1][1] - TileMap.cellHeight;
                this.setFlipH(false);
                this.setHealth(this.getPower());
                this.changeAction(7, false);
            }

            // During a cutscene the per-category logic is replaced by updateLineSequence, which runs
            // once for every actor that gets here. Motion and animation still run.
            if(game.cutscene)
                game.gamePlay.updateLineSequence();
            else
                switch(this.category) {
                    case 0:
                        // Effect hits are checked before the player's action logic, so damage
                        // taken this tick is seen below.
                        GamePlay.checkEffectHits(this);
                        switch(this.mode) {
                            case 0:
                                // chasing is cleared on the shared player whenever this actor is
                                // not in action 7, so the enemy scan below starts afresh.
                                if(this.action != 7)
                                    player.chasing = false;

                                switch(this.action) {
                                    // Idle at no health turns into 101. In a special scene an idle
                                    // player who can step ahead faces right and walks with action
                                    // 7.
                                    case 0:
                                        if(this.getHealth() <= 0) {
                                            this.changeAction(101, true);
                                        } else if(GamePlay.isSpecialScene()) {
                                            if(this.canStepAhead()) {
                                                if (this.isFlipH()) {
                                                    this.setFlipH(false);
                                                }
                                                this.changeAction(7, false);
                                            }
                                        }
                                        break;
                                    case 6:
                                    case 7:
                                        if(!GamePlay.isSpecialScene()) {
                                            // In normal scenes, walking stops when the key
                                            // matching the facing is released, using the same
                                            // key-to-facing pairing as isForwardHeld, unless chasing.
                                            if(!Game.isHeld(1) && !this.chasing && this.isFlipH())
                                                this.changeAction(0, true);
                                            if(!Game.isHeld(2) && !this.chasing && !this.isFlipH())
                                                this.changeAction(0, true);
                                        }
                                        this.chasing = false;
                                        // Enemies are scanned from the last actor down. The first
                                        // one seen either sends the player beside it with action
                                        // 107 (when it is in action 40) or, if in reach on the
                                        // facing side, triggers the variant attack; both stop the
                                        // scan.
                                        for(int i = Game.actorCount - 1; i >= 0; --i) {
                                            if(!Game.actors[i].isActive() && Game.actors[i].category == 0 && player.canSee(player, Game.actors[i])) {
                                                this.chasing = true;
                                                if(Game.actors[i].action == 40) {
                                                    this.changeAction(107, true);
                                                    this.posX = Game.actors[i].posX - this.mirrorOffset(TileMap.cellWidth);
                                                    this.chasing = false;
                                                    break;
                                                }

                                                if(this.chasing && inSightOf(player, Game.actors[i])) {
                                                    this.chasing = false;
                                                    if(player.getVariant() == 1) {
                                                        player.changeAction(animTable[1][0], true);
                                                        break;
                                                    }

                                                    player.changeAction(animTable[0][Game.randomIndex(animTable[0].length)], true);
                                                    break;
                                                }
                                            }
                                        }

                                        this.tileA = TileMap.tileAt(this.posX, this.posY);
                                        // After step 3, walking onto tile 1 or 2 (not while
                                        // carrying or in a special scene) switches to action 7.
                                        // The call is unforced, so an actor already in 7 keeps its
                                        // step.
                                        if(this.step > 3 && !carrying && !GamePlay.isSpecialScene() && (this.tileA == 1 || this.tileA == 2))
                                            this.changeAction(7, false);

                                        if(isSlopeTile(this.tileA)) {
                                            if(this.action == 7)
                                                this.changeAction(0, true);
                                            break;
                                        }

                                        // Tile 3 starts action 74 and, if no push is under way,
                                        // sets one in the facing direction.
                                        if(this.tileA == 3) {
                                            this.changeAction(74, false);
                                            if(pushSpeed == 0)
                                                setSlideDirection(this.isFlipH());
                                        }
                                        break;
                                    case 8:
                                    case 42:
                                    case 43:
                                    case 44:
                                    case 52:
                                    case 59:
                                    case 60:
                                    case 99:
                                    case 105:
                                    case 107:
                                    case 113:
                                        // overlapsBoxOf reads the player's attack box from
                                        // boundsAlt, so getCollisionBox must refresh it first.
                                        // Every enemy whose body touches it takes the hit.
                                        this.getCollisionBox();

                                        for(int i = Game.actorCount - 1; i >= 0; --i) {
                                            if(!Game.actors[i].isActive() && Game.actors[i].category == 0 && overlapsBoxOf(Game.actors[i].posX, Game.actors[i].posY, Game.actors[i].getBounds(), player, 0))
                                                Game.actors[i].takeHit(this.category, this.action, this.isFlipH(), this.getDamage());
                                        }
                                        break;
                                    case 10:
                                        // Letting go of the forward key ends action 10 with a
                                        // shift of two pixels per step played and drops to action
                                        // 9.
                                        if(!isForwardHeld()) {
                                            nudgePlayer(this.mirrorOffset(2*this.step), 0);
                                            this.changeAction(9, true);
                                        }
                                        break;
                                    case 11:
                                        // From step 2, at the start of each step, horizontal speed
                                        // is set just under a cell width; on the next-to-last step
                                        // it is two pixels less.
                                        if(this.step > 1 && this.frameTimer == 0) {
                                            this.velX = this.mirrorOffset(TileMap.cellWidth - 1);
                                            if(this.step == this.animData.entryCounts[this.action] - 2)
                                                this.velX = this.mirrorOffset(TileMap.cellWidth - 3);
                                        }
                                        break;
                                    case 14:
                                        // Action 14 lands after step 3 on a slope under the feet,
                                        // or on one half a cell behind (then pulling back that
                                        // half cell). Otherwise door, jump and ledge checks run in
                                        // that order, and the first success ends this case before
                                        // the step-2 launch values are set.
                                        int halfStep = this.mirrorOffset(TileMap.cellWidth>>1);
                                        this.tileA = TileMap.tileAt(this.posX, this.posY);
                                        this.tileB = TileMap.tileAt(this.posX - halfStep, this.posY);
                                        if(isSlopeTile(this.tileA) && this.step > 3) {
                                            this.posY = snapToTileY(this.posY, true) + alignToTile(this.posX, this.posY);
                                            this.changeAction(0, true);
                                        } else if(isSlopeTile(this.tileB) && this.step > 3) {
                                            this.velX = -halfStep;
                                            this.posY = snapToTileY(this.posY, true) + alignToTile(this.posX, this.posY);
                                            this.changeAction(0, true);
                                        } else {
                                            if(tryDoorEntry() || tryJumpUp() || tryLedgeGrab())
                                                break;
                                        }

                                        // Step 2 launches the jump: nearly a cell forward and a
                                        // cell width up, with gravity of half a cell width less
                                        // one.
                                        if(this.step == 2) {
                                            this.velX = this.mirrorOffset(TileMap.cellWidth - 1);
                                            this.velY = (-TileMap.cellWidth);
                                            this.accelY = TileMap.cellWidth/2-1;
                                        }
                                        break;
                                    case 15:
                                        // Action 15 lands on a slope under the feet after step 3,
                                        // or steps back onto a slope half a cell behind at once.
                                        // Otherwise step 0 sets a forward-and-down motion and step
                                        // 1 either settles on solid ground or turns into the fall
                                        // action 16 with slower speeds.
                                        int backStep = this.mirrorOffset(TileMap.cellWidth>>1);
                                        this.tileA = TileMap.tileAt(this.posX, this.posY);
                                        this.tileB = TileMap.tileAt(this.posX - backStep, this.posY);
                                        if(isSlopeTile(this.tileA) && this.step > 3) {
                                            this.posY = snapToTileY(this.posY, true) + alignToTile(this.posX, this.posY);
                                            this.changeAction(0, true);
                                        } else if(!isSlopeTile(this.tileB)) {
                                            if(this.step == 0) {
                                                this.velX = this.mirrorOffset(TileMap.cellWidth - 2);
                                                this.velY = TileMap.cellWidth/2-2;
                                                this.accelY = TileMap.cellWidth/2-1;
                                            } else if(this.step == 1) {
                                                if(isSolidTile(TileMap.tileAt(this.posX, this.posY))) {
                                                    setPlayerY(snapToTileY(this.posY, true) + halfTile);
                                                    this.velX = 0;
                                                    this.velY = 0;
                                                    this.accelY = 0;
                                                } else {
                                                    this.changeAction(16, true);
                                                    this.velX = this.mirrorOffset(TileMap.cellWidth/4);
                                                    this.velY = TileMap.cellWidth/2;
                                                    this.accelY = 2;
                                                }
                                            }
                                            break;
                                        } else {
                                            this.posX = this.posX - backStep;
                                            this.posY = snapToTileY(this.posY, true) + alignToTile(this.posX, this.posY);
                                            this.changeAction(0, true);
                                            break;
                                        }
                                        break;
                                    case 16:
                                    case 26:
                                    case 33:
                                        // A solid ceiling other than tile 4 one row up snaps the
                                        // actor onto that row. In the air, door and jump checks
                                        // run, and tile 6 bigOffset above starts action 108. On
                                        // the ground the actor lands: a fall of over nine cell
                                        // heights (144 pixels at a cell height of 16) or no health
                                        // ends in 101, otherwise 9.
                                        this.tileA = TileMap.tileAt(this.posX, this.posY);
                                        this.tileB = TileMap.tileAt(this.posX, this.posY - TileMap.cellHeight);
                                        if(isSolidTile(this.tileB) && this.tileB != 4) {
                                            this.posY = snapToTileY(this.posY - TileMap.cellHeight, true) + alignToTile(this.posX, this.posY - TileMap.cellHeight);
                                            this.changeAction(9, true);
                                        }

                                        if(!isSolidTile(this.tileA) && !isSlopeTile(this.tileA)) {
                                            if(!tryDoorEntry() && !tryJumpUp() && TileMap.tileAt(this.posX, this.posY - bigOffset) == 6)
                                                this.changeAction(108, true);
                                        } else {
                                            this.posY = snapToTileY(this.posY, true) + alignToTile(this.posX, this.posY);
                                            if(this.posY - this.groundY > TileMap.cellHeight*9 || this.getHealth() <= 0)
                                                this.changeAction(101, true);
                                            else
                                                this.changeAction(9, true);
                                        }
                                        break;
                                    case 22:
                                        // On the first tick of step 1, action 22 lifts the player
                                        // a cell and a half and snaps to the middle of that cell.
                                        if(this.step == 1 && this.frameTimer == 0)
                                            setPlayerY(snapToTileY(this.posY - TileMap.cellHeight*3/2, true) + halfTile);
                                        break;
                                    case 37:
                                        // Letting go of forward ends action 37 like action 10
                                        // does, turning it into 38.
                                        if(!isForwardHeld()) {
                                            nudgePlayer(this.mirrorOffset(2*this.step), 0);
                                            this.changeAction(38, true);
                                        }

                                        // The probe starts at the leading edge of the body box:
                                        // the left offset when flipped, the right one otherwise.
                                        int edge = this.isFlipH() ? 0 : 2;
                                        this.tileA = this.sampleTileAt(edge, -1, player.mirrorOffset(TileMap.cellWidth/2-2), 0);
                                        if(this.tileA == 2) {
                                            setPlayerX(snapToNextTile(this.posX + this.bounds[edge] + player.mirrorOffset(TileMap.cellWidth/2-2), false) + (TileMap.cellWidth>>1));
                                            this.changeAction(40, true);
                                            break;
                                        }

                                        // Leaving tile 7 drops the player to the next cell edge
                                        // behind and starts the fall action 26.
                                        this.tileA = this.sampleTileAt(-1, -1, 0, 0);
                                        if(this.tileA != 7) {
                                            this.posX = snapToNextTile(this.posX, !this.isFlipH()) - this.mirrorOffset(TileMap.cellWidth>>1);
                                            this.changeAction(26, true);
                                        }
                                        break;
                                    case 46:
                                    case 47:
                                    case 51:
                                    case 100:
                                        // On step 1 an effect is added at the attack box's
                                        // top-left corner; its kind is the variant less two.
                                        if(this.step == 1) {
                                            this.getCollisionBox();
                                            GamePlay.addEffect(this.getVariant()-2, this.isFlipH() ? 1 : 0, this.posX + this.boundsAlt[0], this.posY+this.boundsAlt[1]+3);
                                        }
                                        break;
                                    case 62:
                                    case 63:
                                    case 64:
                                    case 65:
                                    case 123:
                                        // Losing all health in these actions drops the player by
                                        // bigOffset and ends the lines.
                                        if(this.getHealth() <= 0) {
                                            this.posY = this.posY + bigOffset;
                                            this.changeAction(26, true);
                                            GamePlay.linePoints[1][0] = 0;
                                            GamePlay.linePoints[1][1] = 0;
                                            GamePlay.showLines = false;
                                        }
                                        break;
                                    case 66:
                                        this.getCollisionBox();

                                        // This attack reaches only leadEnemy and the companion, and
                                        // only those still alive.
                                        for(int i = 0; i < 2; ++i) {
                                            Level target = i == 0 ? game.leadEnemy : game.companion;
                                            if(target != null && target.getHealth() > 0 && overlapsBoxOf(target.posX, target.posY, target.getBounds(), player, 0))
                                                target.takeHit(this.category, this.action, this.isFlipH(), this.getDamage());
                                        }
                                        break;
                                    case 74:
                                        if(!isForwardHeld())
                                            this.changeAction(0, true);
                                        break;
                                    case 75:
                                        // Action 75 ends when the next vertical step would leave
                                        // tile 4: the last step is undone and action 57 starts.
                                        if(TileMap.tileAt(player.posX, player.posY) == 4 && TileMap.tileAt(player.posX, player.posY + player.velY) != 4) {
                                            this.posY = this.posY - this.velY;
                                            this.changeAction(57, true);
                                        }
                                        break;
                                }
                                break;
                            default:
                                this.updateEnemy();
                        }
                        break;
                    case 11:
                        // A category-11 actor in action 15 that touches a hurt player restores
                        // full health once and moves on to action 16, so it cannot heal again.
                        if(this.action == 15 && this.inRangeOf(player) && player.getHealth() < player.getPower()) {
                            GamePlay.queueSound(8, 1);
                            this.changeAction(16, true);
                            player.setHealth(player.getPower());
                        }
                        break;
                    // Category 20: in action 0 it damages every category-0 actor it overlaps, the
                    // player included, with the hit side taken from relative x; in action 5 it
                    // wakes on contact with the player and stays active off-screen; in action 9 it
                    // fires on contact unless the player is in action 14.
                    case 20:
                        switch(this.action) {
                            case 0:
                                this.getCollisionBox();

                                for(int i = Game.actorCount - 1; i >= 0; --i) {
                                    if(Game.actors[i].category == 0 && overlapsBoxOf(Game.actors[i].posX, Game.actors[i].posY, Game.actors[i].getBounds(), this, 0))
                                        Game.actors[i].takeHit(this.category, this.action, this.posX < Game.actors[i].posX, this.getDamage());
                                }
                                break;
                            case 5:
                                if(this.inRangeOf(player)) {
                                    this.setActiveOffScreen(true);
                                    this.changeAction(6, true);
                                }
                                break;
                            case 9:
                                if(player.action != 14 && this.inRangeOf(player))
                                    this.changeAction(0, true);
                        }
                        break;
                    default:
                        break;
                    case 21:
                        // Contact on the facing side within two cells opens the stage's dialog the
                        // first time (stage 4 speaker 6, stage 6 speaker 9); once that speaker is
                        // current, or on any other stage, contact clears the stage.
                        if(isWithinReach(this, player, TileMap.cellWidth<<1, TileMap.cellHeight, true)) {
                            if(GamePlay.stage == 4 && DialogManager.talkerId != 6)
                                GamePlay.openDialog(6, 3);
                            else if(GamePlay.stage == 6 && DialogManager.talkerId != 9)
                                GamePlay.openDialog(9, 3);
                            else
                                GamePlay.requestStageClear();
                        }
                }

            // Motion runs before animation, so a step change in advanceAnim takes effect on the
            // next tick's move.
            this.applyMotion();
            this.advanceAnim();
        }
    }

    /**
     * Probes the top of the player's body a quarter cell to each side for tile 12; a match centres
     * the player on that cell and starts action 25. Returns whether it did.
     */
    public static boolean tryLedgeGrab() {
        player.tileA = player.sampleTileAt(-1, 1, TileMap.cellWidth/4, 0);
        player.tileB = player.sampleTileAt(-1, 1, -TileMap.cellWidth/4, 0);
        if(player.tileA != 12 && player.tileB != 12)
            return false;
        else {
            setPlayerX(snapToNextTile(player.tileA == 12 ? player.posX + TileMap.cellWidth/4 : player.posX - TileMap.cellWidth/4, false) + (TileMap.cellWidth>>1));
            player.changeAction(25, true);
            return true;
        }
    }

    /**
     * Tile 7 at the top of the body centres the player in that cell horizontally and half a cell
     * below the cell top, then starts action 39.
     */
    public static boolean tryDoorEntry() {
        player.tileA = player.sampleTileAt(-1, 1, 0, 0);
        if(player.tileA == 7) {
            int top = player.posY + player.bounds[1];
            setPlayerX(snapToNextTile(player.posX, false) + (TileMap.cellWidth>>1));
            setPlayerY(snapToTileY(top, true) + (TileMap.cellHeight>>1));
            player.changeAction(39, true);
            return true;
        } else
            return false;
    }

    /**
     * Needs step 2 or later. For rises of 2.5 and 3.5 cell heights (40 and 56 at a cell height of
     * 16) it probes ahead of and behind the leading edge for tile 2. The first row with a match
     * places the player there with action 40, unless solid tiles one cell behind the target or two
     * or three rows below it block the climb; then it gives up without trying the next row.
     */
    public static boolean tryJumpUp() {
        if(player.step < 2)
            return false;
        else {
            int side = player.isFlipH() ? 0 : 2;

            for(int row = 2; row < 4; ++row) {
                int rise = TileMap.cellHeight*row + (TileMap.cellHeight>>1);
                player.tileA = player.sampleTileAt(side, -1, player.mirrorOffset(TileMap.cellWidth/2), -rise);
                int lowTile = player.sampleTileAt(side, -1, player.mirrorOffset(-(TileMap.cellHeight>>1)), -rise);
                if(player.tileA == 2 || lowTile == 2) {
                    // When the back probe also matched, the forward target is taken half a cell
                    // height nearer.
                    int inset = lowTile == 2 ? TileMap.cellHeight>>1 : 0;
                    int spare = 0;
                    int targetY = snapToTileY(player.posY - rise, true) + (TileMap.cellHeight>>1);

                    int targetX;
                    if(player.tileA == 2)
                        targetX = snapToNextTile(player.posX + player.bounds[side] + player.mirrorOffset(TileMap.cellWidth/2 - inset), false) + (TileMap.cellWidth>>1);
                    else
                        targetX = snapToNextTile(player.posX + player.bounds[side] + player.mirrorOffset(-(TileMap.cellHeight>>1)), false) + (TileMap.cellWidth>>1);

                    if(isSolidTile(TileMap.tileAt(targetX + player.mirrorOffset(-TileMap.cellWidth), targetY)))
                        return false;

                    player.tileB = TileMap.tileAt(player.posX, targetY + TileMap.cellHeight*3);
                    if(isSolidTile(player.tileB))
                        return false;

                    player.tileB = TileMap.tileAt(player.posX, targetY + TileMap.cellHeight*2);
                    if(isSolidTile(player.tileB))
                        return false;

                    setPlayerX(targetX);
                    setPlayerY(targetY);
                    player.changeAction(40, true);
                    return true;
                }
            }

            return false;
        }
    }

    public static void flipFacing() {
        player.setFlipH(!player.isFlipH());
    }

    /**
     * Reads and writes the health byte, so health wraps outside the byte range.
     */
    public int getHealth() {
        return this.stats[1];
    }

    public void setHealth(int health) {
        this.stats[1] = (byte)health;
    }

    /**
     * Moves only on the first tick of each step. A positive speed moves at most one less than a
     * cell, so with a cell width of 16 a velX of 20 moves 15; negative speeds are not capped.
     * Downward speed is then capped at one less than the cell width after acceleration.
     */
    private void applyMotion() {
        if(this.frameTimer == 0) {
            this.posX = this.posX + (this.velX < TileMap.cellWidth ? this.velX : TileMap.cellWidth - 1);
            this.posY = this.posY + (this.velY < TileMap.cellHeight ? this.velY : TileMap.cellHeight - 1);
            this.velX = this.velX + this.accelX;
            this.velY = this.velY + this.accelY;
            if(this.velY > TileMap.cellWidth - 1)
                this.velY = TileMap.cellWidth - 1;
        }

        // Probe heights follow the fresh body box. With posY 100, a box top of -30, a bottom of 0
        // and a cell height of 16, the probes are 70, 77 and 84.
        this.getBounds();
        this.probeY[0] = this.posY + this.bounds[1];
        this.probeY[2] = this.posY + this.bounds[3] - (this.action == 14 ? 0 : TileMap.cellHeight);
        this.probeY[1] = this.probeY[0] + Math.abs(this.probeY[2] - this.probeY[0])/2;
        if(this.velX != 0) {
            if(this.category == 0) {
                // Knockback action 34 is undone when a solid tile is one cell behind and a row up,
                // or when a locked screen's limits are within smallOffset.
                if(this.action == 34) {
                    this.tileA = this.sampleTileAt(-1, -1, -this.mirrorOffset(TileMap.cellWidth), -TileMap.cellHeight);
                    if(isSolidTile(this.tileA) || Game.lockScreen && (this.posX >= Game.rightLimit - smallOffset || this.posX <= Game.leftLimit + smallOffset)) {
                        this.posX = this.posX - this.velX;
                        this.velX = 0;
                    }
                } else if(this.mode == 0 && Game.lockScreen && (this.posX >= Game.rightLimit - TileMap.cellWidth || this.posX <= Game.leftLimit + TileMap.cellWidth))
                    this.posX = this.posX - this.velX;
            }

            this.clampToWall();
        }

        // For the player, a solid tile one row above during actions 14 and 15 snaps it onto that
        // row and starts action 9.
        if(this.isActive()) {
            this.tileB = TileMap.tileAt(this.posX, this.posY - TileMap.cellHeight);
            if(isSolidTile(this.tileB) && (this.action == 15 || this.action == 14)) {
                this.posY = snapToTileY(this.posY - TileMap.cellHeight, true) + alignToTile(this.posX, this.posY - TileMap.cellHeight);
                this.changeAction(9, true);
            }

            // Horizontal moves keep the player clear of live enemies and two cells inside each
            // side of the view.
            if(this.velX != 0) {
                stepBackFromEnemy();
                if(this.posX < TileMap.scrollX + TileMap.cellWidth*2)
                    this.posX = TileMap.scrollX + TileMap.cellWidth*2;
                else if(this.posX > TileMap.scrollX + Game.levelWidth - TileMap.cellWidth*2)
                    this.posX = TileMap.scrollX + Game.levelWidth - TileMap.cellWidth*2;
            }

            if(this.velY != 0)
                this.notifyNearby(this.velY < 0);
        }

        this.updateAi();
        // The carried object is kept on the player's position after every move.
        if(this.isActive() && carrying) {
            carried.posX = this.posX;
            carried.posY = this.posY;
        }

    }

    public static boolean isRamp(int tile) {
        return tile == 5;
    }

    /**
     * Starts a push of five pixels per tick toward the given side.
     */
    public static void setSlideDirection(boolean left) {
        pushSpeed = left ? -5 : 5;
    }

    /**
     * Moves the player by the push on each call. The push decays only while the player is in
     * action 0 or 4 or walks against it, and it stops at once, with action 74 ending, when the
     * player leaves tile 3.
     */
    public static void applyPush() {
        player.posX = player.posX + pushSpeed;
        if(player.action == 0 || player.action == 4 || player.velX*pushSpeed < 0) {
            int step = pushSpeed < 0 ? speedStep : -speedStep;
            if(pushSpeed != 0 && slideCounter% 4 == 0)
                pushSpeed = pushSpeed + step;

            ++slideCounter;
        }

        if(TileMap.tileAt(player.posX, player.posY) != 3) {
            pushSpeed = 0;
            if(player.action == 74)
                player.changeAction(0, false);
        }

    }

    /**
     * Tests the leading edge of the body against the three probe heights, top first. The first
     * probe that matches ends the loop for the player, while other categories go on to lower
     * probes.
     */
    private void clampToWall() {
        int edgeX = this.posX;
        if(this.velX > 0)
            edgeX += this.bounds[2];
        else if(this.velX < 0)
            edgeX += this.bounds[0];

        for(int i = 0; i < this.probeY.length; ++i) {
            int tile = TileMap.tileAt(edgeX, this.probeY[i]);
            // For the top two probes only: tile 2 with tile 1 one cell further ahead, plus a fall
            // of more than three cell heights and half a width since groundY, tile 6 one row down
            // behind, or tile 0 behind at groundY, hangs the actor on the near cell with action
            // 40.
            if(i < 2 && tile == 2 && TileMap.tileAt(edgeX + this.mirrorOffset(TileMap.cellWidth), this.probeY[i]) == 1 && (Math.abs(this.groundY - this.probeY[i]) > TileMap.cellHeight*3 + TileMap.cellWidth/2 || TileMap.tileAt(edgeX + this.mirrorOffset(-TileMap.cellWidth), this.probeY[i] + TileMap.cellHeight) == 6 || TileMap.tileAt(edgeX + this.mirrorOffset(-TileMap.cellWidth), this.groundY) == 0)) {
                this.posX = snapToNextTile(edgeX, !this.isFlipH()) + this.mirrorOffset(-TileMap.cellWidth/2);
                this.posY = snapToTileY(this.probeY[i], true) + halfTile;
                this.changeAction(40, true);
                break;
            }

            // Ramp tile 5 blocks only while moving vertically, where it always stops the actor.
            // Other tiles block when solid (except 1 and 4), or when a slope is met while falling.
            if(!isRamp(tile) || this.velY == 0) {
                if(isSolidTile(tile) && tile != 1 && tile != 4 || isSlopeTile(tile) && this.velY > 0) {
                    if(TileMap.tileAt(edgeX + this.mirrorOffset(-TileMap.cellWidth), this.probeY[i] + TileMap.cellHeight) != 6) {
                        // Pushes back so the leading edge sits on the cell border. With a cell
                        // width of 16 and edgeX 37, moving right lowers posX by 5 to put the edge
                        // at 32; moving left raises it by 11 to put the edge at 48. This is
                        // skipped when tile 6 is one row down behind.
                        if(this.velX > 0)
                            this.posX = this.posX - edgeX % TileMap.cellWidth;
                        else
                            this.posX = this.posX + TileMap.cellWidth - edgeX % TileMap.cellWidth;

                        this.velX = 0;
                    }

                    if(this.category == 5 && this == carried && thrown) {
                        this.done = true;
                        thrown = false;
                        break;
                    }

                    // A blocked actor that is walking in 6 or 7 stops in action 0.
                    if(this.category == 0) {
                        if(this.action != 7 && this.action != 6)
                            break;

                        this.changeAction(0, false);
                        break;
                    }
                }
            } else {
                if(this.velX > 0)
                    this.posX = this.posX - edgeX % TileMap.cellWidth;
                else
                    this.posX = this.posX + TileMap.cellWidth - edgeX % TileMap.cellWidth;

                this.velX = 0;
                break;
            }
        }

    }

    /**
     * The first live enemy within four rows that overlaps the player with a two-pixel margin
     * pushes the player back by velX plus accelX. If that enemy is in action 40, the player moves
     * beside it with action 107.
     */
    public static void stepBackFromEnemy() {
        for(int i = Game.actorCount - 1; i >= 0; --i) {
            if(!Game.actors[i].isActive() && Game.actors[i].category == 0 && Math.abs(Game.actors[i].posY - player.posY) < TileMap.cellHeight<<2 && player.inRangeOf(Game.actors[i]) && Game.actors[i].getHealth() > 0) {
                player.posX = player.posX - (player.velX + player.accelX);
                if(Game.actors[i].action == 40) {
                    player.changeAction(107, true);
                    player.posX = Game.actors[i].posX - player.mirrorOffset(TileMap.cellWidth);
                }
                return;
            }
        }

    }

    /**
     * Only downward moves count. Each enemy in contact and less than a cell lower is hit: attack
     * 26 (which kills it) when within a cell horizontally, attack 42 otherwise.
     */
    private void notifyNearby(boolean movingUp) {
        if(!movingUp) {
            for(int i = Game.actorCount - 1; i >= 0; --i) {
                if(!Game.actors[i].isActive() && Game.actors[i].category == 0 && player.inRangeOf(Game.actors[i]) && Game.actors[i].posY - player.posY < TileMap.cellHeight)
                    if(Math.abs(Game.actors[i].posX - player.posX) < TileMap.cellWidth)
                        Game.actors[i].takeHit(0, 26, player.isFlipH(), player.getDamage());
                    else
                        Game.actors[i].takeHit(0, 42, player.isFlipH(), player.getDamage());
            }
        }

    }

    /**
     * boxX and boxY index the fresh body box (0 left, 1 top, 2 right, 3 bottom); -1 uses posX or
     * posY unchanged. dx and dy are then added before the tile lookup.
     */
    public int sampleTileAt(int boxX, int boxY, int dx, int dy) {
        this.getBounds();
        byte offX = boxX >= 0 ? this.bounds[boxX] : 0;
        byte offY = boxY >= 0 ? this.bounds[boxY] : 0;
        return TileMap.tileAt(this.posX + offX + dx, this.posY + offY + dy);
    }

    /**
     * For the player, actions 20 and 21 advance only while their own key is held, and the opposite
     * key switches between them. Every other actor advances one tick each call.
     */
    private void advanceAnim() {
        if(this.isActive()) {
            if(this.action == 20) {
                if(Game.isHeld(4))
                    ++this.frameTimer;
                else if(Game.isHeld(8)) {
                    this.changeAction(21, true);
                    return;
                }
            } else if(this.action == 21) {
                if(Game.isHeld(8))
                    ++this.frameTimer;
                else if(Game.isHeld(4)) {
                    this.changeAction(20, true);
                    return;
                }
            } else
                ++this.frameTimer;
        } else
            ++this.frameTimer;

        // Returns until the step's tick count is reached, keeping frameIndex and frameTimer.
        if(this.frameTimer < this.animData.frameData[this.action][(this.step<<1) + 1])
            return;

        ++this.step;
        if(this.step> this.animData.entryCounts[this.action] - 1) {
            // The sentinel nextAction finishes the actor instead of chaining.
            if(this.nextAction == this.animData.frameData.length) {
                this.done = true;
                return;
            }

            if(this.category == 0) {
                // During a cutscene or lines, action 102 ends the cutscene and zeroes both
                // leadEnemy's and companion's health, so both must be set; action 7 loops and
                // action 22 leads into 62.
                if(game.cutscene || GamePlay.showLines) {
                    if(this.action == 102) {
                        game.leadEnemy.setHealth(0);
                        game.companion.setHealth(0);
                        game.dialogStep = 0;
                        game.cutscene = false;
                        GamePlay.setMenuIcons(GamePlay.leftIcon, 3);
                    } else if(this.action == 7)
                        this.nextAction = 7;
                    else if(this.action == 22)
                        this.nextAction = 62;
                }

                if(this.nextAction >= this.animData.frameData.length)
                    this.nextAction = this.animData.frameData.length - 1;

                switch(this.mode) {
                    case 0:
                        switch(this.action) {
                            // idleCounter reaches 5 on the fifth finished loop (1, 2, 3, 4, 5),
                            // which resets it and plays action 4.
                            case 0:
                                ++idleCounter;
                                if(idleCounter > 4) {
                                    idleCounter = 0;
                                    this.nextAction = 4;
                                }
                                break;
                            case 5:
                                // A finished turn (action 5) walks on with action 6 when a
                                // direction is still held and the way is clear, and the carried
                                // object switches to its carry-walk action.
                                if(Game.isHeld(3) && this.canStepAhead()) {
                                    this.nextAction = 6;
                                    if(carrying)
                                        carried.changeAction(animTable[carried.getVariant()][1], true);
                                }
                                break;
                            case 9:
                                if(moveMode != 1)
                                    this.nextAction = 0;
                                break;
                            // Actions 10 and 11 alternate while forward is held and the way is
                            // clear; action 10 shifts the player a cell forward as it ends.
                            case 10:
                                nudgePlayer(this.mirrorOffset(TileMap.cellWidth), 0);
                                if(isForwardHeld() && this.canStepAhead())
                                    this.nextAction = 11;
                                break;
                            case 11:
                                if(this.step == 1)
                                    nudgePlayer(this.mirrorOffset(-this.velX), 0);

                                if(isForwardHeld() && this.canStepAhead())
                                    this.nextAction = 10;
                                break;
                            case 17:
                                // Action 17 ends by lifting the player jumpLevel rows and centring
                                // it in the cell a cell and a quarter ahead, then action 40
                                // follows.
                                int targetX = snapToNextTile(this.posX + this.mirrorOffset(TileMap.cellWidth + TileMap.cellWidth/4), this.isFlipH()) + this.mirrorOffset(TileMap.cellWidth>>1);
                                nudgePlayer(0, -TileMap.cellHeight*jumpLevel);
                                setPlayerX(targetX);
                                this.nextAction = 40;
                                break;
                            // The end-of-action nudges here move the player to where the finished
                            // animation leaves it, so the next action starts from its last drawn
                            // pose.
                            case 18:
                                nudgePlayer(this.mirrorOffset(TileMap.cellWidth/2+2), 0);
                                break;
                            case 23:
                                nudgePlayer(this.mirrorOffset(-TileMap.cellWidth+2), 0);
                                break;
                            case 29:
                                nudgePlayer(this.mirrorOffset(TileMap.cellWidth/2+2), -TileMap.cellHeight);
                                break;
                            case 31:
                                nudgePlayer(this.mirrorOffset(TileMap.cellWidth/2), 0);
                                break;
                            case 32:
                                nudgePlayer(0, TileMap.cellHeight>>1);
                                break;
                            case 34:
                            case 35:
                                if(this.getHealth() <= 0)
                                    this.nextAction = 101;
                                break;
                            case 37:
                                nudgePlayer(this.mirrorOffset(TileMap.cellWidth - TileMap.cellWidth/4), 0);
                                break;
                            case 46:
                            case 47:
                            case 51:
                            case 100:
                                this.nextAction = 0;
                                break;
                            case 101:
                            case 108:
                                GamePlay.requestGameOver();
                                break;
                            // Releasing a throw moves the carried object ahead and up by
                            // smallOffset (two more pixels up), gives it the player's facing and
                            // its variant's third-column action, and marks it in flight.
                            case 106:
                                carried.posX = carried.posX + player.mirrorOffset(smallOffset);
                                carried.posY = carried.posY - (smallOffset+2);
                                carried.changeAction(animTable[carried.getVariant()][2], true);
                                carried.setFlipH(player.isFlipH());
                                thrown = true;
                                this.nextAction = 0;
                        }

                        // Entering idle from another action restarts the idle count.
                        if(this.nextAction == 0 && this.nextAction != this.action)
                            idleCounter = 0;
                        break;
                    default:
                        switch(this.action) {
                            case 6:
                                this.nextAction = 6;
                                break;
                            case 18:
                                this.posX = this.posX + this.mirrorOffset(TileMap.cellWidth/2+2);
                                this.nextAction = 0;
                                break;
                            case 34:
                            case 35:
                                if(this.action == 55)
                                    player.changeAction(0, true);
                                break;
                            case 70:
                                // When action 70 ends, that enemy's line point is cleared: slot 0
                                // for leadEnemy, slot 2 for any other.
                                GamePlay.linePoints[this == game.leadEnemy ? 0 : 2][0] = 0;
                                GamePlay.linePoints[this == game.leadEnemy ? 0 : 2][1] = 0;
                                break;
                            case 101:
                                this.done = true;
                                break;
                            case 111:
                                this.posX = this.posX - this.mirrorOffset(TileMap.cellWidth);
                                this.posY = this.posY + bigOffset;
                                break;
                        }
                }

                // Unforced, so when nextAction equals the current action, setActionCore keeps the
                // current velocity instead of reloading actionMotion; only step is reset below.
                this.changeAction(this.nextAction, false);
            } else if(this.category == 20)
                this.changeAction(this.nextAction, false);

            this.step = 0;
        } else if(this.category == 5 && player.action == 0 && carrying && this == carried)
            this.changeAction(animTable[carried.getVariant()][1], true);

        if(this.isActive()) {
            // Action 20 turns on steps 0 and 3 and rises half a cell width per step. Once tile 12
            // is missing ten pixels below the body's top, it lifts the player a cell and a half,
            // restores the saved facing and starts action 22.
            if(this.action == 20) {
                if(this.step == 0 || this.step == 3)
                    this.turnAround();

                this.posY = this.posY - TileMap.cellWidth/2;
                this.tileA = this.sampleTileAt(-1, 1, 0, 10);
                if(this.tileA != 12) {
                    nudgePlayer(0, -(TileMap.cellHeight*3)/2);
                    this.setFlipH(facingLeft);
                    this.changeAction(22, true);
                }
            } else if(this.action == 21) {
                // Action 21 turns on steps 0 and 3 and lowers half a cell width per step, ending
                // in action 23 with a forward shift once a solid tile is half a tile above the
                // feet.
                if(this.step == 0 || this.step == 3)
                    this.turnAround();

                this.posY = this.posY + TileMap.cellWidth/2;
                this.tileA = TileMap.tileAt(this.posX, this.posY - halfTile);
                if(isSolidTile(this.tileA)) {
                    this.setFlipH(facingLeft);
                    this.changeAction(23, true);
                    nudgePlayer(this.mirrorOffset(TileMap.cellWidth/2+2), 0);
                }
            } else if(this.action == 24) {
                // Action 24 lowers the player on each step. With a cell width of 16, step 0 moves
                // 8 + 16 + 8 = 32, steps 1 and 2 move 24, and later steps 8.
                if(this.step == 0)
                    this.posY = this.posY + TileMap.cellWidth/2;

                if(this.step < 3)
                    this.posY = this.posY + TileMap.cellWidth;

                this.posY = this.posY + TileMap.cellWidth/2;
            }
        }

        // Reached only after a step advances; changeAction sets frameIndex itself on other paths.
        this.frameIndex = this.animData.getFrameValue(this.action, this.step);
        this.frameTimer = 0;
    }

    public static void nudgePlayer(int dx, int dy) {
        player.posX = player.posX + dx;
        player.posY = player.posY + dy;
    }

    public static void setPlayerX(int x) {
        player.posX = x;
    }

    public static void setPlayerY(int y) {
        player.posY = y;
    }

    /**
     * Keeps flags 2 and 4 opposite and reports the change to the game.
     */
    public void setHidden(boolean hidden) {
        this.flags[2] = hidden;
        this.flags[4] = !hidden;
        game.notifyChanged(this);
    }

    /**
     * Writes the same layout readState reads, starting with the action byte, so category is left
     * as stored. The stat count is read from the buffer, so the buffer must already hold this
     * actor's record.
     */
    public void writeState(byte[] data, int offset) {
        offset = offset + 3;
        data[offset++] = (byte)this.action;
        byte bits = 0;
        if(this.isFlipH())
            ++bits;

        if(this.isFlipV())
            bits = (byte)(bits + 2);

        if(this.flags[2])
            bits = (byte)(bits + 4);

        if(this.flags[3])
            bits = (byte)(bits + 8);

        if(this.flags[4])
            bits = (byte)(bits + 16);

        if(this.flags[5])
            bits = (byte)(bits + 32);

        data[offset++] = bits;
        byte statCount = data[offset++];
        // Positions are stored as two bytes, high first; 300 becomes 1 and 44, and values beyond
        // 16 bits lose their high bits.
        data[offset++] = (byte)(this.posX>>8);
        data[offset++] = (byte)this.posX;
        data[offset++] = (byte)(this.posY>>8);
        data[offset++] = (byte)this.posY;
        offset += 8;
        if(statCount > 0)
            for(int i = 0; i < statCount; ++i)
                data[offset++] = this.stats[i];

        data[offset] = this.mode;
    }

    /**
     * Clears flags 0 to 5, sets all stats and prevState to -1, action and nextAction to -1, and
     * zeroes motion and AI state. animData, position and mode stay as they were, and flags 6 and 7
     * are left as set.
     */
    public void reset() {
        for(int i = 0; i < 6; ++i)
            this.flags[i] = false;

        for(int i = 0; i < 8; ++i)
            this.stats[i] = -1;

        this.action = this.nextAction = -1;
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.facingByte = 0;
        this.prevState = -1;
        this.done = false;
        this.groundY = 0;
        this.timestamp = 0;
        this.waiting = false;
        this.retreating = false;
        this.alerted = false;
        this.stunned = false;
        this.chasing = false;
    }

    /**
     * Copies the four attack-box bytes for the current frame and mirrors them for flips: flipping
     * {-4, -20, 10, 0} horizontally gives {-10, -20, 4, 0}. getBounds does the same with the body
     * boxes.
     */
    public byte[] getCollisionBox() {
        if(this.frameIndex != -1) {
            System.arraycopy(this.animData.attackBoxes, this.frameIndex << 2, this.boundsAlt, 0, 4);
            byte tmp;
            if(this.isFlipH()) {
                tmp = this.boundsAlt[0];
                this.boundsAlt[0] = (byte)(-this.boundsAlt[2]);
                this.boundsAlt[2] = (byte)(-tmp);
            }

            if(this.isFlipV()) {
                tmp = this.boundsAlt[1];
                this.boundsAlt[1] = (byte)(-this.boundsAlt[3]);
                this.boundsAlt[3] = (byte)(-tmp);
            }
        }

        return this.boundsAlt;
    }

    public byte[] getBounds() {
        if(this.frameIndex != -1) {
            System.arraycopy(this.animData.bodyBoxes, this.frameIndex << 2, this.bounds, 0, 4);
            byte tmp;
            if(this.isFlipH()) {
                tmp = this.bounds[0];
                this.bounds[0] = (byte)(-this.bounds[2]);
                this.bounds[2] = (byte)(-tmp);
            }

            if(this.isFlipV()) {
                tmp = this.bounds[1];
                this.bounds[1] = (byte)(-this.bounds[3]);
                this.bounds[3] = (byte)(-tmp);
            }
        }

        return this.bounds;
    }

    /**
     * Tests the other actor's fresh attack box against this actor's body box as last refreshed;
     * this call does not refresh it.
     */
    public boolean collidesWith(Level other) {
        return this.overlapsBox(other.posX, other.posY, other.getCollisionBox(), 0);
    }

    /**
     * Refreshes this body box first, then tests the other actor's body against it with a two-pixel
     * margin.
     */
    public boolean inRangeOf(Level other) {
        this.getBounds();
        return this.overlapsBox(other.posX, other.posY, other.getBounds(), 2);
    }

    /**
     * A box with zero width never overlaps. Edges count as touching, and margin widens this
     * actor's box on every side.
     */
    public boolean overlapsBox(int x, int y, byte[] box, int margin) {
        if(box[0] == box[2])
            return false;
        else if(x + box[0] <= this.posX + this.bounds[2] + margin && y + box[1] <= this.posY + this.bounds[3] + margin) {
            return x + box[2] >= this.posX + this.bounds[0] - margin && y + box[3] >= this.posY + this.bounds[1] - margin;
        } else
            return false;
    }

    /**
     * Both boxes need nonzero width and height. The target side uses its attack box as last
     * computed, so its getCollisionBox must run first.
     */
    public static boolean overlapsBoxOf(int x, int y, byte[] box, Level target, int margin) {
        if(box[0] != box[2] && box[1] != box[3]) {
            if(target.boundsAlt[0] == target.boundsAlt[2] || target.boundsAlt[1] == target.boundsAlt[3])
                return false;
        } else
            return false;

        if(x + box[0] <= target.posX + target.boundsAlt[2] + margin && y + box[1] <= target.posY + target.boundsAlt[3] + margin)
            return x + box[2] >= target.posX + target.boundsAlt[0] - margin && y + box[3] >= target.posY + target.boundsAlt[1] - margin;
        else
            return false;
    }

    /**
     * Tests whether the point (x, y) lies inside the target's fresh body box widened by margin on
     * every side.
     */
    public static boolean overlapsActor(int x, int y, Level target, int margin) {
        byte[] box = target.getBounds();
        if(box[0] == box[2])
            return false;
        else if(target.posX + box[0] <= x + margin && target.posY + box[1] <= y + margin)
            return target.posX + box[2] >= x - margin && target.posY + box[3] >= y - margin;
        else
            return false;
    }

    /**
     * Runs side effects before switching. For the player, any action outside 0, 4, 5, 6, 35 and
     * 99, or a switch from 106 to 34, ends the carry; the object is finished unless a throw is
     * starting or it is already in flight. Otherwise, when not moving down, groundY is saved.
     * Category-0 sounds and the category-20 buzz then play, and setActionCore makes the change.
     */
    public boolean changeAction(int newAction, boolean force) {
        if(this.isActive()) {
            if(carrying && newAction != 0 && newAction != 4 && newAction != 6 && newAction != 35 && newAction != 5 && newAction != 99 || this.action == 106 && newAction == 34) {
                if(newAction != 106 && !thrown)
                    carried.done = true;

                carrying = false;
            } else if(this.velY <= 0)
                this.groundY = this.posY;
        }

        if(this.category == 0) {
            // Action 40 becomes 121 when tile 6 lies one cell behind and one row down.
            if(newAction == 40 && TileMap.tileAt(this.posX - this.mirrorOffset(TileMap.cellWidth), this.posY + TileMap.cellHeight) == 6)
                newAction = 121;

            // Action 101 of a non-player plays sound 6; actions 46 and 73 play 4, action 47 plays
            // 5, and actions 34, 28 and 70 play 7 only while nothing else is playing.
            if(newAction == 101 && this.mode != 0)
                GamePlay.queueSound(6, 1);
            else if(newAction != 46 && newAction != 73) {
                if(newAction == 47)
                    GamePlay.queueSound(5, 1);
                else if((newAction == 34 || newAction == 28 || newAction == 70) && !SoundPlayer.isPlaying() && !SoundPlayer.isSlotPlaying(9))
                    GamePlay.queueSound(7, 1);
            } else
                GamePlay.queueSound(4, 1);
        } else if(this.category == 20 && newAction == 0) {
            GamePlay.queueSound(9, 1);
            if(Game.vibrateOn)
                Game.vibrate(400);
        }

        return this.setActionCore(newAction, force, true);
    }

    /**
     * Returns true when the action is unchanged and not forced, doing nothing; otherwise it
     * switches, restarts at step 0 and returns false. loadParams picks whether motion values and
     * nextAction are loaded too.
     */
    public boolean setActionCore(int newAction, boolean force, boolean loadParams) {
        if(newAction == this.action && !force)
            return true;
        else {
            if(this.isActive())
                setMoveModeFor(newAction);

            this.action = newAction;
            this.step = 0;
            this.frameTimer = 0;
            this.frameIndex = this.animData.getFrameValue(this.action, this.step);
            if(loadParams)
                this.loadAnimParams();

            return false;
        }
    }

    /**
     * Only actions 0, 33, 24, 25 and 39 change moveMode; other actions keep its current value.
     */
    private static void setMoveModeFor(int newAction) {
        switch(newAction) {
            case 0:
            case 33:
                moveMode = 0;
                break;
            case 24:
            case 25:
                moveMode = 3;
                break;
            case 39:
                moveMode = 2;
        }

    }

    /**
     * actionMotion stores four values per action: velX, velY, accelX, accelY. nextActions holds the
     * follow-on action. Flips negate the matching axis.
     */
    public void loadAnimParams() {
        this.velX = this.animData.actionMotion[this.action << 2];
        this.velY = this.animData.actionMotion[(this.action << 2) + 1];
        this.accelX = this.animData.actionMotion[(this.action << 2) + 2];
        this.accelY = this.animData.actionMotion[(this.action << 2) + 3];
        this.nextAction = this.animData.nextActions[this.action];
        if(this.isFlipH()) {
            this.velX = -this.velX;
            this.accelX = -this.accelX;
        }
        if(this.isFlipV()) {
            this.velY = -this.velY;
            this.accelY = -this.accelY;
        }
    }

    public void setFlipH(boolean flip) {
        if(this.isActive())
            this.facingByte = flip ? (byte)1 : 0;

        this.flags[0] = flip;
    }

    public void setFlipV(boolean flip) {
        this.flags[1] = flip;
    }

    public boolean isFlipH() {
        return this.flags[0];
    }

    public boolean isFlipV() {
        return this.flags[1];
    }

    public void setActiveOffScreen(boolean active) {
        this.flags[3] = active;
    }

    /**
     * Category 11 is not drawn during a cutscene. Live enemies outside cutscenes and dialogs
     * (other than mode 11) also get a 21-by-3 health bar above them and, when alerted or stunned,
     * a mark (frame 21 for stunned, 22 otherwise). alerted clears after one draw, so logic has to
     * set it again each tick to keep the mark.
     */
    public void draw(Graphics g, int camX, int camY) {
        if(!game.cutscene || this.category != 11) {
            int screenX = this.posX - camX;
            int screenY = this.posY - camY;
            this.animData.paint(g, screenX, screenY, this.isFlipH(), this.isFlipV(), this.frameIndex, this.mode);
            if(!game.cutscene && !GamePlay.dialogOpen && this.category == 0 && this.mode != 11 && !this.isActive() && this.getHealth() > 0) {
                int barOffset = this.isFlipH() ? -TileMap.cellWidth : -5;
                Draw.drawProgressBar(g, this.getHealth(), this.getPower(), screenX + barOffset, screenY - bigOffset + TileMap.cellHeight/2, 21, 3, true);
                if(this.alerted || this.stunned) {
                    int markOffset = this.isFlipH() ? 6 : -5;
                    int markFrame = this.stunned ? 21 : 22;
                    Game.sprites[11].paint(g, screenX - markOffset, screenY - bigOffset + TileMap.cellHeight/2, false, false, Game.sprites[11].getFrameValue(markFrame, 0), 0);
                    this.alerted = false;
                }
            }

        }
    }

    public boolean isActive() {
        return this.category == 0 && (this.mode == 0 || this.mode == 12 || this.mode == 13 || this.mode == 14);
    }

    public int mirrorOffset(int value) {
        return this.isFlipH() ? -value : value;
    }

    /**
     * Tiles 1 to 5 count as solid and 8 to 11 as slopes; everything else, including negative
     * values, is neither.
     */
    public static boolean isSolidTile(int tile) {
        return tile >= 1 && tile <= 5;
    }

    public static boolean isSlopeTile(int tile) {
        return tile >= 8 && tile <= 11;
    }

    /**
     * Reads the keys once for the player, only when it is alive and no cutscene runs, and acts by
     * its current action. Actions not listed ignore input.
     */
    public static void handleInput() {
        if(player != null && !game.cutscene && player.getHealth() > 0) {
            switch(player.action) {
                case 0:
                case 4:
                case 57:
                    // In a special scene, idle input waits until key 12 is held or pressed.
                    if(GamePlay.isSpecialScene() && !Game.isHeld(12) && !Game.wasPressed(12))
                        break;
                    // A held direction either turns, starts action 98 on tile 4, or walks with
                    // action 6 when the way is clear, taking a carried object along.
                    if(Game.isHeld(3)) {
                        // The held direction is the wanted facing. A mismatch turns around
                        // (action 5) before any step.
                        if(isLeftHeld() != player.isFlipH()) {
                            player.setFlipH(isLeftHeld());
                            player.changeAction(5, true);
                            if(carrying)
                                carried.setFlipH(player.isFlipH());
                            break;
                        }

                        if(TileMap.tileAt(player.posX, player.posY) == 4) {
                            player.changeAction(98, false);
                            break;
                        }

                        if(player.canStepAhead()) {
                            player.changeAction(6, true);
                            if(carrying)
                                carried.changeAction(animTable[carried.getVariant()][1], true);
                        }
                        break;
                    }

                    // Key 4 in a special scene with tile 5 ahead one row up and nothing above it
                    // starts action 76.
                    if(Game.wasPressed(4)) {
                        if(GamePlay.isSpecialScene() && TileMap.tileAt(player.posX + TileMap.cellWidth + TileMap.cellWidth/2, player.posY - TileMap.cellHeight - TileMap.cellHeight) < 1 && TileMap.tileAt(player.posX + TileMap.cellWidth + TileMap.cellWidth/2, player.posY - TileMap.cellHeight) == 5) {
                            player.changeAction(76, true);
                            break;
                        }

                        // Key 4 grabs the first enemy seen in reach and within half a cell
                        // vertically: the player steps back a cell into action 52, and takeHit
                        // with attack 52 makes that enemy the carried one.
                        for(int i = Game.actorCount - 1; i >= 0; --i) {
                            if(!Game.actors[i].isActive() && player.canSee(player, Game.actors[i]) && Game.actors[i].category == 0 && inSightOf(player, Game.actors[i]) && Math.abs(player.posY - Game.actors[i].posY) < TileMap.cellWidth/2) {
                                player.changeAction(52, true);
                                player.posX = player.posX - player.mirrorOffset(TileMap.cellWidth);
                                Game.actors[i].takeHit(0, 52, player.isFlipH(), player.getDamage());
                                break;
                            }
                        }

                        // If the grab changed the action, ledge, jump and climb checks are
                        // skipped.
                        if(player.action != 0 && player.action != 4)
                            break;

                        if(tryLedgeGrab()) {
                            facingLeft = player.isFlipH();
                            break;
                        }

                        // A clear jump path starts action 97 on tile 3 and action 14 elsewhere.
                        if(player.checkSafeLanding()) {
                            player.tileA = TileMap.tileAt(player.posX, player.posY);
                            if(player.tileA == 3)
                                player.changeAction(97, true);
                            else
                                player.changeAction(14, true);
                            break;
                        }

                        // Scans two to five rows up for tile 2 a cell and a quarter ahead with
                        // open space above the head. Rows 4 and 5 start action 17 with jumpLevel
                        // set; rows 2 and 3 place the player at once and start action 30 or 31.
                        // The method returns either way, so no later key is read on a press of key
                        // 4.
                        for(int row = 2; row < 6; ++row) {
                            player.tileA = player.sampleTileAt(-1, -1, player.mirrorOffset(TileMap.cellWidth + TileMap.cellWidth/4), -TileMap.cellHeight*row);
                            player.tileB = player.sampleTileAt(-1, -1, 0, -TileMap.cellHeight*row);
                            if(player.tileA == 2 && !isSolidTile(player.tileB)) {
                                if(row != 2 && row != 3) {
                                    jumpLevel = row;
                                    player.changeAction(17, true);
                                    return;
                                }

                                int targetX = snapToNextTile(player.posX + player.mirrorOffset(TileMap.cellWidth + TileMap.cellWidth/4), player.isFlipH()) + player.mirrorOffset(TileMap.cellWidth/2);
                                nudgePlayer(0, -TileMap.cellHeight*row);
                                setPlayerX(targetX);
                                player.changeAction(row == 2 ? 30 : 31, true);
                                return;
                            }
                        }

                        return;
                    }

                    // Holding key 4 on tile 4 that goes on below starts action 75.
                    if(Game.isHeld(4)) {
                        if(TileMap.tileAt(player.posX, player.posY) == 4 && TileMap.tileAt(player.posX, player.posY + player.velY) == 4)
                            player.changeAction(75, false);
                        break;
                    }

                    // Key 8 in a special scene starts action 95 when the row above ahead is open.
                    // Elsewhere (not in 57) tile 12 a quarter cell to either side one row down
                    // snaps the player onto it with action 24; otherwise, off slopes, action 9
                    // starts with moveMode 1.
                    if(Game.isHeld(8)) {
                        if(GamePlay.isSpecialScene()) {
                            if(TileMap.tileAt(player.posX + TileMap.cellWidth + TileMap.cellWidth/2, player.posY - TileMap.cellHeight) < 1)
                                player.changeAction(95, true);
                            break;
                        }

                        if(player.action == 57) {
                            break;
                        }

                        player.tileA = TileMap.tileAt(player.posX + TileMap.cellWidth/4, player.posY + TileMap.cellHeight);
                        player.tileB = TileMap.tileAt(player.posX - TileMap.cellWidth/4, player.posY + TileMap.cellHeight);
                        if(player.tileA != 12 && player.tileB != 12) {
                            player.tileA = TileMap.tileAt(player.posX, player.posY);
                            if(isSlopeTile(player.tileA))
                                break;

                            player.changeAction(9, true);
                            moveMode = 1;
                            break;
                        }

                        setPlayerX(snapToNextTile(player.tileA == 12 ? player.posX + TileMap.cellWidth/4 : player.posX - TileMap.cellWidth/4, false) + (TileMap.cellWidth>>1));
                        facingLeft = player.isFlipH();
                        player.changeAction(24, true);
                        break;
                    }

                    // Key 16 walks the actors from the last one down until a carry starts. The
                    // first enemy seen sets chasing and is either attacked by variant or
                    // approached with action 7; one not seen but within attack reach while chasing
                    // gets action 105.
                    if(Game.isHeld(16) && player.action != 57) {
                        player.chasing = false;
                        boolean wasCarrying = carrying;
                        int i = Game.actorCount - 1;
                        while(i >= 0 && !carrying) {
                            if(!Game.actors[i].isActive()) {
                                if(Game.actors[i].category == 0) {
                                    boolean reachable = player.canSee(player, Game.actors[i]);
                                    if(!player.chasing && reachable) {
                                        player.chasing = true;
                                        if(inSightOf(player, Game.actors[i])) {
                                            if(Game.actors[i].action == 40) {
                                                player.changeAction(107, true);
                                                player.posX = Game.actors[i].posX - player.mirrorOffset(TileMap.cellWidth);
                                            } else if(player.getVariant() == 1) {
                                                player.changeAction(animTable[1][0], true);
                                            } else {
                                                player.changeAction(animTable[0][Game.randomIndex(animTable[0].length)], true);
                                            }
                                        } else if(player.canStepAhead()) {
                                            player.changeAction(7, true);
                                        }
                                    }

                                    if(!reachable && isWithinReach(player, Game.actors[i], attackRange, TileMap.cellHeight, false) && player.chasing) {
                                        player.changeAction(105, true);
                                        return;
                                    }
                                } else if(!carrying && isWithinReach(Game.actors[i], player, TileMap.cellWidth<<1, TileMap.cellHeight, false) && Game.actors[i].category == 5 && !thrown) {
                                    if(applyVariantFor(Game.actors[i])) {
                                        carrying = true;
                                        carried = Game.actors[i];
                                        carried.setVariant(player.getVariant());
                                        carried.setFlipH(player.isFlipH());
                                        carried.changeAction(animTable[carried.getVariant()][1], true);
                                        carried.posX = player.posX;
                                        carried.posY = player.posY;
                                        Game.refreshCamera();
                                        break;
                                    }

                                    if(Game.actors[i].action == 60) {
                                        player.changeAction(42, true);
                                        Game.actors[i].setFlipH(player.isFlipH());
                                        Game.actors[i].changeAction(61, true);
                                        carried = Game.actors[i];
                                        thrown = true;
                                        return;
                                    }
                                }
                            }

                            --i;
                        }

                        // When a carry was already held before this press, or the player is
                        // chasing: variant 6 first plays the 99 and 77 pair, and the next press,
                        // or any other variant, throws with the row's first and fourth columns and
                        // resets the player's variant to 0.
                        if(carrying && (wasCarrying == carrying || player.chasing)) {
                            if(player.getVariant() == 6 && !inChase) {
                                player.changeAction(99, true);
                                carried.changeAction(77, true);
                                inChase = true;
                            } else {
                                player.changeAction(animTable[carried.getVariant()][0], true);
                                player.setVariant((byte)0);
                                carried.setFlipH(player.isFlipH());
                                carried.changeAction(animTable[carried.getVariant()][3], true);
                                carrying = false;
                                inChase = false;
                                break;
                            }
                        }

                        // With nothing else started, an idle player attacks by variant: 2 and 3
                        // use their row's second column, 0 a random entry of row 0, 1 row 1's only
                        // action; other variants do nothing.
                        if(player.action != 0 && player.action != 4)
                            break;

                        if(player.isSecondVariant())
                            player.changeAction(animTable[player.getVariant()][1], true);
                        else if(player.getVariant() == 0)
                            player.changeAction(animTable[0][Game.randomIndex(animTable[0].length)], true);
                        else if(player.getVariant() == 1)
                            player.changeAction(animTable[1][0], true);
                    }
                    break;
                default:
                    break;
                // Action 7 in a special scene: key 4 picks 96 under tile 15, 76 under tile 16, or
                // 14 when the jump path is clear; key 8 starts 95.
                case 7:
                    if(GamePlay.isSpecialScene()) {
                        if(Game.wasPressed(4)) {
                            int tileAbove = TileMap.tileAt(player.posX, player.posY - TileMap.cellHeight);
                            if(tileAbove == 15)
                                player.changeAction(96, true);
                            else if(tileAbove == 16)
                                player.changeAction(76, true);
                            else if(player.checkSafeLanding())
                                player.changeAction(14, true);
                        } else if(Game.wasPressed(8))
                            player.changeAction(95, true);
                    }
                    break;
                // Only moveMode 1 reads input in action 9: a direction turns or moves with 10;
                // without key 4, key 81920 turns and moves with 11 and key 16 starts 44; key 4
                // with three clear rows above returns to idle.
                case 9:
                    if(moveMode == 1)
                        if(Game.isHeld(3)) {
                            if(isLeftHeld() != player.isFlipH()) {
                                player.setFlipH(isLeftHeld());
                                break;
                            }

                            if(player.canStepAhead())
                                player.changeAction(10, true);
                        } else if(!Game.isHeld(4)) {
                            if(Game.isHeld(81920)) {
                                if(isLeftHeld() != player.isFlipH())
                                    player.setFlipH(isLeftHeld());

                                if(player.canStepAhead())
                                    player.changeAction(11, true);
                            } else if(Game.isHeld(16))
                                player.changeAction(44, true);
                        } else if(player.isClearAbove())
                            player.changeAction(0, true);
                    break;
                // A direction on actions 20 and 21 either turns or steps off three quarters of a
                // cell into the fall action 26.
                case 20:
                case 21:
                    if(Game.isHeld(3)) {
                        if(isLeftHeld() != player.isFlipH())
                            player.setFlipH(isLeftHeld());
                        else if(player.canStepAhead()) {
                            nudgePlayer(player.mirrorOffset(TileMap.cellWidth - TileMap.cellWidth / 4), 0);
                            player.changeAction(26, true);
                        }
                    }
                    break;
                // Action 38: a direction turns, then moves with 37 when clear, or hangs on tile 2
                // at the leading edge with 40. Key 8 drops four cells and a quarter into action
                // 26.
                case 38:
                    if(Game.isHeld(3)) {
                        if(isLeftHeld() != player.isFlipH())
                            player.setFlipH(isLeftHeld());

                        if(player.canStepAhead())
                            player.changeAction(37, true);
                        else {
                            int side = player.isFlipH() ? 0 : 2;
                            player.tileA = player.sampleTileAt(side, -1, player.mirrorOffset(TileMap.cellWidth/4), 0);
                            if(player.tileA == 2) {
                                setPlayerX(snapToNextTile(player.posX + player.bounds[side] + player.mirrorOffset(TileMap.cellWidth/4), false) + (TileMap.cellWidth>>1));
                                player.changeAction(40, true);
                            }
                        }
                    } else if(Game.isHeld(8)) {
                        nudgePlayer(0, TileMap.cellHeight*4 + TileMap.cellWidth/4);
                        player.changeAction(26, true);
                    }
                    break;
                case 40:
                case 121:
                    // Letting go down or backward drops three rows to the cell edge behind;
                    // groundY is set after the switch, so the drop does not count as a fall.
                    if(Game.isHeld(8) || isBackwardHeld()) {
                        int targetX = snapToNextTile(player.posX - player.mirrorOffset(TileMap.cellWidth), player.isFlipH());
                        nudgePlayer(0, TileMap.cellHeight*3);
                        setPlayerX(targetX);
                        player.changeAction(26, true);
                        player.groundY = player.posY;
                    } else if(Game.isHeld(4) || isForwardHeld()) {
                        int i;
                        for(i = Game.actorCount - 1; i >= 0; --i) {
                            if(!Game.actors[i].isActive() && Game.actors[i].category == 0 && isWithinReach(player, Game.actors[i], TileMap.cellWidth<<1, TileMap.cellHeight<<1, false)) {
                                player.changeAction(113, true);
                                break;
                            }
                        }

                        if(i < 0)
                            player.changeAction(18, true);
                        break;
                    }
                    break;
                // Each press of key 16 costs the held actor two health and restarts its one-second
                // window in updateEnemy.
                case 54:
                    if(Game.wasPressed(16)) {
                        carried.setHealth(carried.getHealth() - 2);
                        carried.timestamp = System.currentTimeMillis();
                    }
                    break;
                case 123:
                    if(Game.isHeld(8))
                        player.changeAction(62, true);
                    else if(Game.isHeld(3)) {
                        if(isLeftHeld() != player.isFlipH())
                            player.setFlipH(isLeftHeld());

                        player.changeAction(63, true);
                    }
            }

        }
    }

    /**
     * Probes two stacked tiles a cell width plus two ahead. moveMode 0 probes two and three rows
     * up, modes 1 and 3 probe one and two rows up, and mode 2 probes two rows and one row below
     * with half the reach. A block outside mode 3 also moves the actor: facing right at posX 40
     * with a cell width of 16, the probe at 58 snaps to 48 and posX becomes 32.
     */
    public boolean canStepAhead() {
        int rows = 2;
        int reach = TileMap.cellWidth;
        if(moveMode == 1)
            rows = 1;
        else if(moveMode == 2) {
            rows = -2;
            reach >>= 1;
        } else if(moveMode == 3)
            --rows;

        this.tileA = this.sampleTileAt(-1, -1, this.mirrorOffset(reach + 2), -TileMap.cellHeight*rows);
        this.tileB = this.sampleTileAt(-1, -1, this.mirrorOffset(reach + 2), -TileMap.cellHeight*(rows + 1));
        boolean blocked = isSolidTile(this.tileA) || isSolidTile(this.tileB);
        if(blocked && moveMode != 3) {
            this.posX = snapToNextTile(this.posX + this.mirrorOffset(reach + 2), this.isFlipH()) - this.mirrorOffset(reach);
            this.getBounds();
        }

        return !blocked;
    }

    /**
     * Needs canStepAhead, then open tiles three and four rows up both overhead and a cell and a
     * quarter ahead of the player. On tiles 8 or 10 while flipped, or 9 or 11 while not, it fails.
     */
    public boolean checkSafeLanding() {
        if(!this.canStepAhead())
            return false;
        else {
            for(int i = 3; i < 5; ++i) {
                this.tileA = player.sampleTileAt(-1, -1, player.mirrorOffset(TileMap.cellWidth + TileMap.cellWidth/4), -TileMap.cellHeight*i);
                this.tileB = player.sampleTileAt(-1, -1, 0, -TileMap.cellHeight*i);
                if(isSolidTile(this.tileA) || isSolidTile(this.tileB))
                    return false;
            }

            this.tileA = TileMap.tileAt(player.posX, player.posY);
            if((isSlopeTile(this.tileA)) && ((this.isFlipH() && (this.tileA == 8 || this.tileA == 10)) || (!this.isFlipH() && (this.tileA == 9 || this.tileA == 11))))
                return false;

            return true;
        }
    }

    public boolean isClearAbove() {
        this.tileA = this.sampleTileAt(-1, -1, 0, -TileMap.cellHeight*3);
        if(isSolidTile(this.tileA))
            return false;
        return true;
    }

    /**
     * With roundUp it returns the next boundary above, even for a value already on one (32 gives
     * 48 at a cell width of 16); otherwise it rounds down. Division truncates toward zero, so
     * negative values round toward zero. In snapToTileY, true rounds down instead.
     */
    public static int snapToNextTile(int value, boolean roundUp) {
        return roundUp ? (value/TileMap.cellWidth + 1)*TileMap.cellWidth : value/TileMap.cellWidth*TileMap.cellWidth;
    }

    public static int snapToTileY(int value, boolean roundDown) {
        return roundDown ? value/TileMap.cellHeight*TileMap.cellHeight : (value/TileMap.cellHeight + 1)*TileMap.cellHeight;
    }

    public static boolean isLeftHeld() {
        return (Game.inputMask & 16385) != 0;
    }

    /**
     * A key that matches the facing (key 1 with flipH, key 2 without). isBackwardHeld is the
     * reverse.
     */
    public static boolean isForwardHeld() {
        return Game.isHeld(1) && player.isFlipH() || Game.isHeld(2) && !player.isFlipH();
    }

    public static boolean isBackwardHeld() {
        return Game.isHeld(1) && !player.isFlipH() || Game.isHeld(2) && player.isFlipH();
    }

    /**
     * Dead targets ignore hits, as does action 1 against attack 99. Damage is applied first, then
     * the reaction by source; paths that return skip the hit popup. Source 5 uses attack as an
     * animTable row and reads its fifth column, so attack must be 4 to 13.
     */
    public void takeHit(int source, int attack, boolean fromRight, int damage) {
        if(this.getHealth() > 0 && (this.action != 1 || attack != 99)) {
            this.setHealth(this.getHealth() - damage);
            this.stunned = false;
            switch(source) {
                case 0:
                    // Enemies hit in actions 62, 123, 71 or 73 die at once with action 70.
                    if(this.category == 0 && this.mode != 0 && (this.action == 62 || this.action == 123 || this.action == 71 || this.action == 73)) {
                        this.setHealth(0);
                        this.changeAction(70, false);
                        break;
                    }

                    switch(attack) {
                        case 26:
                            this.setHealth(0);
                            this.changeAction(28, false);
                            break;
                        case 43:
                            this.setFlipH(!fromRight);
                            if(this.getHealth() > 0 && this.mode >= 4)
                                this.changeAction(34, false);
                            else
                                this.changeAction(28, false);

                            TileMap.setShake(4);
                            if(Game.vibrateOn)
                                Game.vibrate(400);
                            break;
                        // Attack 52 makes this actor the carried one, places it on the player and
                        // starts the timer read by action 55 in updateEnemy.
                        case 52:
                            this.setFlipH(fromRight);
                            this.posX = player.posX;
                            carried = this;
                            this.changeAction(53, false);
                            this.timestamp = System.currentTimeMillis();
                            return;
                        case 66:
                            this.setHealth(0);
                            this.changeAction(70, false);
                            return;
                        case 78:
                        case 79:
                            // Attacks 78 and 79 are ignored while the player hangs in moveMode 3
                            // and during the listed actions; action 40 drops with 33, everything
                            // else reacts with 35 and releases a player holding it.
                            if((!this.isActive() || moveMode != 3) && this.action != 106 && this.action != 62 && this.action != 123 && this.action != 63 && this.action != 64 && this.action != 65 && this.action != 66) {
                                if(this.action == 40) {
                                    this.posX = this.posX - TileMap.cellHeight;
                                    this.posY = this.posY + bigOffset;
                                    this.changeAction(33, true);
                                } else {
                                    if(this.action == 55)
                                        player.changeAction(0, true);
                                    this.changeAction(35, false);
                                }
                            }
                            return;
                        case 99:
                            this.changeAction(1, true);
                            return;
                        case 105:
                            this.setFlipH(this.posX >= player.posX);
                            this.changeAction(34, false);
                            break;
                        case 107:
                            this.changeAction(111, true);
                            return;
                        default:
                            // The player takes damage without a reaction while hanging in moveMode
                            // 3, or in action 9 under tile 1 three rows up.
                            if(this.isActive() && (moveMode == 3 || this.action == 9 && TileMap.tileAt(this.posX, this.posY - TileMap.cellHeight*3) == 1))
                                break;

                            this.setFlipH(!fromRight);
                            this.changeAction(34, false);
                            break;
                    }
                    break;
                case 5:
                    // Attacks 4 and 5 kill and push the target back smallOffset; other variants
                    // only turn it.
                    if(attack != 4 && attack != 5)
                        this.setFlipH(!fromRight);
                    else {
                        this.setFlipH(fromRight);
                        this.setHealth(0);
                        this.posX = this.posX - this.mirrorOffset(smallOffset);
                    }

                    this.changeAction(animTable[attack][4], true);
                    break;
                case 20:
                    this.setFlipH(fromRight);
                    if(!this.isActive() || this.action != 9 || TileMap.tileAt(this.posX, this.posY - TileMap.cellHeight*3 - TileMap.cellHeight/2) != 1)
                        this.changeAction(34, false);

                    // In a special scene the player's health cannot be brought below 1 by a
                    // category-20 hit.
                    if(GamePlay.isSpecialScene() && this == player && this.getHealth() > 0)
                        this.setHealth(1);
                    return;
                default:
                    break;
            }

            GamePlay.addPopup(this.posX + this.mirrorOffset(TileMap.cellWidth), this.posY - smallOffset);
        }
    }

    public int getPower() {
        return this.stats[0];
    }

    /**
     * Damage depends on the attacker: category 20 deals 20, bosses in modes 4, 6, 7 and 8 deal 12
     * and mode 10 deals 15, other category-0 actors go by action and mode, category 5 deals 6,
     * anything else 5. A mode-3 enemy in action 8 deals 12; the player in action 42 deals 8.
     */
    private byte getDamage() {
        if(this.category == 20)
            return 20;

        else if(this.category == 0) {
            if(this.mode == 4)
                return 12;

            else if(this.mode == 6)
                return 12;

            else if(this.mode == 7)
                return 12;

            else if(this.mode == 8)
                return 12;

            else if(this.mode == 10)
                return 15;

            switch(this.action) {
                case 8:
                    if(this.mode == 1)
                        return 10;

                    if(this.mode == 2)
                        return 10;

                    if(this.mode == 3)
                        return 12;

                    return 5;

                case 26:
                case 43:
                    return 16;

                case 42:
                case 44:
                case 66:
                case 105:
                case 107:
                    if(this.mode == 0)
                        return 8;

                    if(this.mode == 1)
                        return 8;

                    if(this.mode == 2)
                        return 8;

                    if(this.mode == 3)
                        return 10;

                    return 5;

                case 52:
                    return 2;

                case 59:
                case 60:
                    if(this.mode == 0)
                        return 6;

                    if(this.mode == 1)
                        return 6;

                    if(this.mode == 2)
                        return 6;

                    if(this.mode == 3)
                        return 8;

                    return 5;

                case 99:
                    return 2;

                case 113:
                    return 4;

                default:
                    return 5;
            }
        } else if(this.category == 5) {
            return 6;
        }
        return 5;
    }

    private byte getVariant() {
        return this.stats[2];
    }

    public void setVariant(byte variant) {
        this.stats[2] = variant;
    }

    /**
     * Maps the object's action (0, 6, 12 up to 54) to a carry variant from 4 to 13, matching the
     * animTable rows that have a fifth column. Any other action returns false and leaves the
     * variant alone.
     */
    private static boolean applyVariantFor(Level target) {
        switch(target.action) {
            case 0:
                player.setVariant((byte)6);
                break;
            case 6:
                player.setVariant((byte)4);
                break;
            case 12:
                player.setVariant((byte)7);
                break;
            case 18:
                player.setVariant((byte)8);
                break;
            case 24:
                player.setVariant((byte)9);
                break;
            case 30:
                player.setVariant((byte)5);
                break;
            case 36:
                player.setVariant((byte)10);
                break;
            case 42:
                player.setVariant((byte)11);
                break;
            case 48:
                player.setVariant((byte)12);
                break;
            case 54:
                player.setVariant((byte)13);
                break;
            default:
                return false;
        }

        return true;
    }

    private boolean hasNoGroundAhead() {
        return !isSolidTile(TileMap.tileAt(this.posX + this.mirrorOffset(TileMap.cellWidth), this.posY));
    }

    /**
     * True when the target is on the facing side within attack reach and within two rows.
     */
    private static boolean inSightOf(Level from, Level target) {
        return isWithinReach(from, target, attackRange, TileMap.cellHeight<<1, true);
    }

    /**
     * The target must be alive and within the view's horizontal span. A non-active viewer also
     * loses sight while the player is in action 40 or the target is active in 40, 113 or 121, sets
     * alerted on first sighting and stores the result in chasing. Shown callers always pass the
     * receiver as from.
     */
    private boolean canSee(Level from, Level target) {
        if(target.getHealth() > 0 && target.posX >= TileMap.scrollX && target.posX <= TileMap.scrollX + Game.levelWidth) {
            boolean visible;
            if(from.isActive()) {
                visible = isWithinReach(from, target, sightRange, TileMap.cellHeight<<1, true) && !this.hasWallBetween(target);
            } else {
                visible = isWithinReach(from, target, sightRange, TileMap.cellHeight<<1, true) && !this.hasWallBetween(target) && player.action != 40;
                if(target.isActive() && (target.action == 40 || target.action == 113 || target.action == 121))
                    visible = false;

                if(!this.chasing && visible)
                    this.alerted = true;

                this.chasing = visible;
            }

            return visible;
        } else
            return false;
    }

    private boolean isSecondVariant() {
        return this.getVariant() > 1 && this.getVariant() <= 3;
    }

    /**
     * Vertical distance may equal rangeY. With facingOnly the target must be strictly on the
     * facing side and at most rangeX away: facing right at x 100, a target at 138 is in reach with
     * rangeX 38, one at 150 is not. Without it the distance must be below rangeX.
     */
    private static boolean isWithinReach(Level from, Level target, int rangeX, int rangeY, boolean facingOnly) {
        if(Math.abs(from.posY - target.posY) > rangeY)
            return false;
        else if(facingOnly)
            return from.isFlipH() && from.posX > target.posX && from.posX <= target.posX + rangeX || !from.isFlipH() && from.posX < target.posX && from.posX + rangeX >= target.posX;
        else
            return Math.abs(from.posX - target.posX) < rangeX;
    }

    /**
     * Only a patrol span over two cells counts: reaching its end in the facing direction, or being
     * blocked, idles the actor with the turn-back timer started.
     */
    private void checkRetreat() {
        if(this.rangeEnd - this.rangeStart > TileMap.cellWidth<<1 && (this.isFlipH() && this.posX <= this.rangeStart || !this.isFlipH() && this.posX >= this.rangeEnd || !this.canStepAhead())) {
            this.timestamp = System.currentTimeMillis();
            this.retreating = true;
            this.changeAction(0, false);
        }

    }

    /**
     * Steps a cell at a time from this actor toward its facing side, as far as the horizontal
     * distance. A solid tile three rows up blocks; one two rows up blocks unless the target's body
     * covers that height.
     */
    private boolean hasWallBetween(Level target) {
        int distance = Math.abs(this.posX - target.posX);

        for(int offset = 0; offset < distance; offset = offset + TileMap.cellWidth) {
            if(isSolidTile(this.sampleTileAt(-1, -1, this.mirrorOffset(offset), -TileMap.cellHeight*3)))
                return true;

            if(isSolidTile(this.sampleTileAt(-1, -1, this.mirrorOffset(offset), -TileMap.cellHeight*2)) && !overlapsActor(target.posX, this.posY - TileMap.cellHeight*2, target, 0))
                return true;
        }

        return false;
    }

    /**
     * Drives non-player category-0 actors by their current action. Timed waits use timestamp with
     * the 3000 ms and 1000 ms limits, and the line-scene actions write linePoints slot 0 for
     * leadEnemy and slot 2 for others.
     */
    private void updateEnemy() {
        switch(this.action) {
            case 0:
                if(this.getHealth() <= 0) {
                    this.changeAction(101, true);
                    return;
                }

                if(this.canSee(this, player)) {
                    // Out of reach, variants 2 and 3 alert and play their row's first action;
                    // others walk with 6 when head height ahead is open and ground lies ahead.
                    if(!inSightOf(this, player)) {
                        if(this.isSecondVariant()) {
                            this.alerted = true;
                            this.changeAction(animTable[this.getVariant()][0], false);
                        } else if(!isSolidTile(TileMap.tileAt(this.posX + this.bounds[this.isFlipH() ? 0 : 2] + this.mirrorOffset(TileMap.cellWidth/4), this.posY - TileMap.cellHeight)) && !this.hasNoGroundAhead())
                            this.changeAction(6, false);
                    } else {
                        // The first sighting in reach by a boss locks the screen a cell inside the
                        // view. Mode 8 also starts a refill timer of 10 and spawns type 3; mode 10
                        // opens dialog 14 once.
                        if(!Game.lockScreen && (this.mode == 4 || this.mode == 6 || this.mode == 7 || this.mode == 8 || this.mode == 10)) {
                            Game.lockScreen = true;
                            Game.leftLimit = TileMap.scrollX + TileMap.cellWidth;
                            Game.rightLimit = TileMap.scrollX + Game.levelWidth - TileMap.cellWidth;
                            if(this.mode == 8) {
                                Game.lockTimer = 10;
                                Game.spawnActor((byte)3, 0, true, (byte)0, -1, player.posY);
                            } else if(this.mode == 10 && DialogManager.talkerId != 14) {
                                GamePlay.openDialog(14, 3);
                            }
                        }

                        // The first tick in reach starts the wait; three seconds later the enemy
                        // attacks with row 1's action for variant 1, or with one of row 0's first
                        // three entries.
                        if(!this.waiting) {
                            this.timestamp = System.currentTimeMillis();
                            this.waiting = true;
                        } else if(System.currentTimeMillis() - this.timestamp >= 3000L) {
                            if(this.getVariant() == 1)
                                this.changeAction(animTable[1][0], false);
                            else
                                this.changeAction(animTable[0][Game.randomIndex(3)], false);
                            this.waiting = false;
                        }
                    }
                } else if(this.retreating) {
                    if(System.currentTimeMillis() - this.timestamp >= 3000L) {
                        this.turnAround();
                        this.posX = this.posX - this.mirrorOffset(TileMap.cellWidth);
                        this.changeAction(6, false);
                        this.retreating = false;
                    }
                } else if(this.rangeEnd - this.rangeStart > TileMap.cellWidth<<1)
                    this.checkRetreat();
                this.stunned = false;
                break;
            case 6:
                if(this.canSee(this, player)) {
                    if(inSightOf(this, player) || this.isSecondVariant() || isSolidTile(TileMap.tileAt(this.posX, this.posY - TileMap.cellHeight)) && this.hasNoGroundAhead()) {
                        this.stunned = false;
                        this.changeAction(0, false);
                    } else if(!this.canStepAhead() || this.hasNoGroundAhead()) {
                        if(this.rangeEnd - this.rangeStart > TileMap.cellWidth<<1) {
                            this.timestamp = System.currentTimeMillis();
                            this.retreating = true;
                        }

                        this.changeAction(0, false);
                    }

                    this.alerted = true;
                } else {
                    if(this.rangeEnd == this.rangeStart) {
                        this.changeAction(0, false);
                        return;
                    }

                    this.checkRetreat();
                }
                break;
            case 7:
                // Walking action 7 stops at the line region's left bound, the companion two column
                // spacings further on, and continues as 22.
                int limit = GamePlay.lineBounds[GamePlay.stage == GamePlay.lineScenes[0] ? 0 : 1][0];
                if(this == game.companion)
                    limit = limit + GamePlay.columnSpacing*2;

                if(this.posX > limit) {
                    this.changeAction(22, true);
                    this.posX = limit;
                    this.posY = this.posY + TileMap.cellWidth/2;
                }
                break;
            case 8:
            case 42:
            case 59:
            case 60:
                // The enemy's attack box is tested against the player's body from its last
                // refresh.
                if(player.collidesWith(this))
                    player.takeHit(this.category, this.action, this.isFlipH(), this.getDamage());
                break;
            case 34:
                // At the end of a knockback, tile 0 or 7 hangs a live enemy on the cell edge with
                // action 40 and starts its timer, and a dead one falls with 33. Tiles above 7 stop
                // the slide.
                this.tileA = TileMap.tileAt(this.posX, this.posY);
                if(this.tileA == 0 || this.tileA == 7) {
                    if(this.getHealth() > 0) {
                        this.posX = snapToNextTile(this.posX, !this.isFlipH()) + this.mirrorOffset(TileMap.cellWidth>>1);
                        this.changeAction(40, true);
                        this.timestamp = System.currentTimeMillis();
                    } else
                        this.changeAction(33, true);
                } else if(this.tileA > 7)
                    this.velX = 0;
                break;
            case 40:
            case 121:
                if(System.currentTimeMillis() - this.timestamp > 3000L)
                    this.changeAction(18, true);
                break;
            case 46:
            case 47:
            case 51:
            case 73:
            case 100:
                if(this.step == 1) {
                    this.getCollisionBox();
                    GamePlay.addEffect(this.getVariant()-2, this.isFlipH() ? 1 : 0, this.posX + this.boundsAlt[0], this.posY+this.boundsAlt[1]+3);
                }
                break;
            case 48:
            case 49:
            case 119:
            case 120:
                if(this.canSee(this, player)) {
                    this.alerted = true;
                    if(inSightOf(this, player)) {
                        this.waiting = false;
                        this.changeAction(0, false);
                    } else if(this.waiting) {
                        // After three seconds in sight but out of reach, the enemy uses its row's
                        // second action when the player overlaps a point smallOffset above it;
                        // otherwise a coin flip picks the row's fourth action or a walk with
                        // stunned set.
                        if(System.currentTimeMillis() - this.timestamp >= 3000L) {
                            if(overlapsActor(player.posX, this.posY - smallOffset, player, 0))
                                this.changeAction(animTable[this.getVariant()][1], false);
                            else if(Game.randomIndex(2) == 0)
                                this.changeAction(animTable[this.getVariant()][3], false);
                            else {
                                this.stunned = true;
                                this.changeAction(6, false);
                            }

                            this.waiting = false;
                        }
                    } else {
                        this.timestamp = System.currentTimeMillis();
                        this.waiting = true;
                    }
                } else {
                    this.waiting = false;
                    this.changeAction(0, false);
                }
                break;
            case 55:
                // A held enemy (action 55) breaks free in the first second only if the player is
                // not in action 54. After that a live one breaks free, releases the player and
                // moves back a cell, and a dead one starts 112 while the player starts 56.
                if(System.currentTimeMillis() - this.timestamp <= 1000L && this.getHealth() > 0) {
                    if(player.action != 54) {
                        this.turnAround();
                        this.changeAction(34, true);
                    }
                } else if(this.getHealth() > 0) {
                    this.turnAround();
                    this.changeAction(34, true);
                    player.changeAction(0, true);
                    this.posX = this.posX + this.mirrorOffset(-TileMap.cellWidth);
                } else {
                    this.changeAction(112, true);
                    player.changeAction(56, true);
                }
                break;
            case 62:
                // Passing the line region's top bound starts action 68, turns the companion to
                // face left and records the line point.
                if(this.posY > GamePlay.lineBounds[GamePlay.stage == GamePlay.lineScenes[0] ? 0 : 1][1]) {
                    this.changeAction(68, true);
                    if(this == game.companion)
                        this.setFlipH(true);
                    GamePlay.linePoints[this == game.leadEnemy ? 0 : 2][0] = this.posX;
                    GamePlay.linePoints[this == game.leadEnemy ? 0 : 2][1] = this.posY;
                }
                break;
            case 68:
                // With the player on the facing side within sight range and a cell vertically, the
                // enemy waits three seconds then starts 73. Otherwise, while above the player, it
                // keeps descending with 71 until within six pixels of the bottom bound, then falls
                // with 26.
                if(isWithinReach(this, player, sightRange, TileMap.cellHeight, true)) {
                    if(!this.waiting) {
                        this.changeAction(68, false);
                        this.timestamp = System.currentTimeMillis();
                        this.waiting = true;
                    } else if(System.currentTimeMillis() - this.timestamp >= 3000L) {
                        this.changeAction(73, false);
                        this.waiting = false;
                    }
                } else if(this.posY < player.posY)
                    if(this.posY + 6 < GamePlay.lineBounds[GamePlay.stage == GamePlay.lineScenes[0] ? 0 : 1][3])
                        this.changeAction(71, false);
                    else
                        this.changeAction(26, false);
                break;
            case 70:
                GamePlay.linePoints[this == game.leadEnemy ? 0 : 2][0] = this.posX;
                GamePlay.linePoints[this == game.leadEnemy ? 0 : 2][1] = this.posY;
        }

    }
}
