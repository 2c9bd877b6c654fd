import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;
import processing.sound.SoundFile;

public class n0rad extends PApplet {

	enum GameScreen {
	    STARTUP,
	    TITLE,
	    LOADING,
	    GAME,
	    LEVELSTATS,
	    SETTINGS,
	    HOWTOPLAY,
	    POWERUPS,
	    ACHIEVEMENTS,
	    ATTRIBUTIONS,
	    VICTORY,
	    LANGUAGE
	}

	GameScreen currentScreen = GameScreen.STARTUP;
	int level = 0;
	boolean attractActive = false;

	// Furnace level: rising lava and the islands raised around pickups.
	final float furnaceLavaStartY = 900.0f;
	final float furnaceLavaEndY = 250.0f;
	final float furnaceLavaHardSeconds = 150.0f;
	final float furnaceLavaEasyGrace = 15.0f;
	final float furnaceIslandNearRadius = 2.0f;
	final float furnaceIslandFarRadius = 6.0f;
	final float furnaceLavaTextureSize = 128.0f;

	ArrayList<Block> animalBlocks = new ArrayList<Block>();

	String dialogText = "";

	Boolean levelPassed = false;
	Boolean levelFailed = false;
	Boolean gameInProgress = false;
	Boolean paused = false;
	Boolean waveAttack = false;
	PeasyCam cam;
	Level[] levels;

	float duskTime;
	PImage level6ObsidianTexture;
	PImage level8EclipseSky;
	PImage level8BasaltTexture;
	float furnaceElapsed;
	float furnaceLastDuskTime;
	PImage furnaceLavaTexture;
	int furnaceLavaFrame = -1;
	volatile boolean levelLoadReady = false;
	volatile RuntimeException levelLoadFailure = null;
	int levelGraphicsStage = 0;

	interface DialogCallback {
		void onYes();

		void onNo();

		void onOutsideTap();
	}

	int levelMusicNumber = -1;
	boolean levelMusicWave;
	String levelMusicFilename = "";
	Object levelMusicSong;
	Object retryMusicSong;
	int blockWidthMax;
	int blockDepthMax;
	Object playerPausedSong;
	Boolean musicOn;
	GameDifficulty gameDifficulty;
	PShape cow, chicken, sheep, pig, whale, frog;
	PImage tex, background = new PImage();
	SoundFile currentSong;
	int terrainStartX;
	int terrainStartZ;
	int terrainEndX;
	int terrainEndZ;
	menuItem[] titleScreenMenuItems;
	Level lvl;
	Block[][] blocks;
	UAP[] UAPs;
	WaveMothership waveMothership;

	enum GameDifficulty {
	    EASY(0, "Easy", "rescueBestEasy"), REGULAR(1, "Regular", "rescueBestRegular"), HARD(2, "Hard", "rescueBestHard");

	    final int preference;
	    final String label;
	    final String rescueKey;

	    GameDifficulty(int preference, String label, String rescueKey) {
	        this.preference = preference;
	        this.label = label;
	        this.rescueKey = rescueKey;
	    }

	    /**
	     * Unknown stored preferences fall back to REGULAR.
	     */
	    public static GameDifficulty fromPreference(int preference) {
	        for (GameDifficulty difficulty : values()) {
	            if (difficulty.preference == preference) {
	                return difficulty;
	            }
	        }
	        return REGULAR;
	    }

	    public GameDifficulty next() {
	        GameDifficulty[] choices = values();
	        // Cycles through the difficulties and wraps from HARD back to EASY.
	        return choices[(ordinal() + 1) % choices.length];
	    }
	}

	public void drawLevel8BasaltGround(Block block) {
	    if (level8BasaltTexture == null) {
	        createLevel8BasaltTexture();
	    }

	    // This offset turns block coordinates into blocks[][] indices. The same index picks the
	    // texture tile and the neighbour for edge checks.
	    int ix = block.x + lvl.gridWidth;
	    int iz = block.z + lvl.gridDepth;
	    float h = lvl.cubeSize * 0.5f;
	    // For a block that is falling or has fallen, corner heights are measured from originalY
	    // instead of the current y.
	    float origin = block.fallingOrFell() ? block.originalY : block.y;
	    float y1 = block.y1 - origin;
	    float y2 = block.y2 - origin;
	    float y3 = block.y3 - origin;
	    float y4 = block.y4 - origin;
	    // The sides run down to one cube below the lowest corner (larger Y is lower).
	    float depth = max(max(y1, y2), max(y3, y4)) + lvl.cubeSize;
	    float u = (ix % 16) / 16f;
	    float v = (iz % 16) / 16f;
	    float step = 1f / 16f;
	    // The basalt texture is 640 texels tall. Rows 0–511 hold a 16×16 grid of top tiles and
	    // rows 512–639 hold a strip of 8 side tiles. The half-texel insets keep sampling from
	    // bleeding across the border between the two regions.
	    float topStart = 0.5f / 640f;
	    float topSpan = 511f / 640f;
	    float sideTop = 512.5f / 640f;
	    float sideBottom = 639.5f / 640f;
	    float sx = (ix % 8) / 8f;
	    float sz = (iz % 8) / 8f;
	    float sideStep = 1f / 8f;

	    pushStyle();
	    noStroke();
	    textureMode(NORMAL);
	    beginShape(QUADS);
	    texture(level8BasaltTexture);

	    normal(0, -1, 0);
	    vertex(-h, y1, -h, u, topStart + (v * topSpan));
	    vertex(h, y2, -h, u + step, topStart + (v * topSpan));
	    vertex(h, y3, h, u + step, topStart + ((v + step) * topSpan));
	    vertex(-h, y4, h, u, topStart + ((v + step) * topSpan));

	    if (level8ExposedEdge(block, ix, iz + 1)) {
	        normal(0, 0, 1);
	        vertex(-h, y4, h, sx, sideTop);
	        vertex(h, y3, h, sx + sideStep, sideTop);
	        vertex(h, depth, h, sx + sideStep, sideBottom);
	        vertex(-h, depth, h, sx, sideBottom);
	    }
	    if (level8ExposedEdge(block, ix, iz - 1)) {
	        normal(0, 0, -1);
	        vertex(h, y2, -h, sx + sideStep, sideTop);
	        vertex(-h, y1, -h, sx, sideTop);
	        vertex(-h, depth, -h, sx, sideBottom);
	        vertex(h, depth, -h, sx + sideStep, sideBottom);
	    }
	    if (level8ExposedEdge(block, ix - 1, iz)) {
	        normal(-1, 0, 0);
	        vertex(-h, y1, -h, sz, sideTop);
	        vertex(-h, y4, h, sz + sideStep, sideTop);
	        vertex(-h, depth, h, sz + sideStep, sideBottom);
	        vertex(-h, depth, -h, sz, sideBottom);
	    }
	    if (level8ExposedEdge(block, ix + 1, iz)) {
	        normal(1, 0, 0);
	        vertex(h, y3, h, sz + sideStep, sideTop);
	        vertex(h, y2, -h, sz, sideTop);
	        vertex(h, depth, -h, sz, sideBottom);
	        vertex(h, depth, h, sz + sideStep, sideBottom);
	    }

	    // The underside is drawn only for falling blocks, because grounded ones never show it. It
	    // reuses the side strip of the texture.
	    if (block.fallingOrFell()) {
	        normal(0, 1, 0);
	        vertex(-h, depth, h, sx, sideTop);
	        vertex(h, depth, h, sx + sideStep, sideTop);
	        vertex(h, depth, -h, sx + sideStep, sideBottom);
	        vertex(-h, depth, -h, sx, sideBottom);
	    }
	    endShape();
	    popStyle();
	}

	// A side is visible when this block fell, the neighbour is off the grid, or the neighbour fell.
	public boolean level8ExposedEdge(Block block, int x, int z) {
	    // The bounds tests come before blocks[z][x], and short-circuiting keeps the index from
	    // being evaluated when it is off the grid.
	    return block.fallingOrFell()
	            || z < 0 || z >= blocks.length || x < 0 || x >= blocks[z].length
	            || blocks[z][x].fallingOrFell();
	}

	public boolean isFurnaceLevel() {
	    return !waveAttack && level == 9;
	}

	public boolean furnaceBossDefeated() {
	    // Any stage from zero health through finished explosion counts as defeated, which freezes
	    // the lava early.
	    return isFurnaceLevel()
	            && waveMothership instanceof Caldera
	            && (waveMothership.health <= 0 || waveMothership.isBlowingUp
	            || waveMothership.isBlowingUp2 || waveMothership.isBlowedUp);
	}

	public void updateFurnaceVictory() {
	    if (!paused && !levelFailed && !levelPassed && furnaceBossDefeated()
	            && waveMothership.isBlowedUp) {
	        endLevel(true, "");
	    }
	}

	public float furnaceLavaDeadline() {
	    return gameDifficulty == GameDifficulty.EASY
	            ? furnaceLavaHardSeconds + furnaceLavaEasyGrace
	            : furnaceLavaHardSeconds;
	}

	public float furnaceLavaYAt(float seconds) {
	    // Lava rises linearly from Y 900 to Y 250 over the deadline (550 is 900 − 250), then stays
	    // at 250. Negative seconds count as 0. Example: on Hard, after 75 s the surface is 900 −
	    // 75 × 550 / 150 = 625. On Easy the deadline is 165 s, so the same 75 s gives 650.
	    return max(furnaceLavaEndY, furnaceLavaStartY
	            - (max(0, seconds) * 550.0f / furnaceLavaDeadline()));
	}

	public void resetFurnaceHazard() {
	    furnaceElapsed = 0;
	    furnaceLastDuskTime = duskTime;
	}

	public void updateFurnaceHazard() {
	    // The delta is taken and furnaceLastDuskTime is updated before the early return. Paused or
	    // post-defeat frames are therefore dropped instead of added all at once on the next active
	    // frame. max(0, …) ignores duskTime going backwards.
	    float dt = max(0, duskTime - furnaceLastDuskTime);
	    furnaceLastDuskTime = duskTime;
	    if (!isFurnaceLevel() || paused || levelPassed || levelFailed || furnaceBossDefeated()) {
	        return;
	    }

	    furnaceElapsed += dt;
	    float surface = furnaceLavaYAt(furnaceElapsed);
	    for (Block b : animalBlocks) {
	        // Animals the lava surface has reached are lost.
	        if (b.hasAnimal() && !(surface > b.y + b.animalY)) {
	            // The mothership lets go of the block before its animal flags are cleared, so it
	            // does not keep beaming an empty block.
	            if (waveMothership instanceof Caldera) {
	                ((Caldera) waveMothership).releaseAbductionTarget(b);
	            } else if (waveMothership != null && waveMothership.tgtBlock == b) {
	                waveMothership.interruptBeam();
	            }
	            b.hasFrog = b.hasWhale = b.hasSheep = b.hasChicken = b.hasCow = false;
	            b.animalReturningToGround = b.tractorBeaming = b.targeted = false;
	            b.animalY = b.animalBeamZ = b.animalBeamX = 0;
	        }
	    }
	    // This runs after the loss loop, so losing the last animal to lava fails the level in the
	    // same frame.
	    if (animalCount() == 0) {
	        endLevel(false, "The lava consumed all the animals.");
	    }
	}

	public void createLevel9() {
	    Level arena = createLevelX(0);
	    levels[9] = arena;
	    arena.songFile = "level9.mp3";
	    arena.gridDepth = 112;
	    arena.gridWidth = 112;
	    arena.fallingBlocks = false;
	    arena.terrainHeightMultiplier = 500;
	    arena.terrainSubtractor = -600;
	    arena.noiseScale = 0.055f;
	    arena.sheep = 8;
	    arena.chickens = 8;
	    arena.cows = 8;
	    arena.uaps = 0;
	    arena.pigs = 0;
	    arena.showAnimals = arena.showHealths = true;
	    arena.showAbductions = false;
	    arena.healths = gameDifficulty == GameDifficulty.EASY ? 7 : 4;
	    arena.healthsValue = 25;
	    arena.freezes = 2;
	    arena.bulletDamage = 75;
	    arena.bulletDamageVariation = 15;
	    arena.uapBulletDamage = gameDifficulty == GameDifficulty.EASY ? 7 : 10;
	    arena.lightingAmbient = arena.lightingDirectional = true;
	    arena.lightingSpot = arena.lightingPointed = arena.lightingRegular = false;
	    arena.ambientR = 150;
	    arena.ambientG = 85;
	    arena.ambientB = 65;
	    arena.directionalR = 255;
	    arena.directionalG = 130;
	    arena.directionalB = 65;
	    arena.bgColor = 0xFF210C13;
	}

	public void raiseFurnaceIslands() {
	    // A 6-block margin keeps the ±6 neighbourhood below inside the array.
	    for (int z = 6; z < blockDepthMax - 6; z++) {
	        for (int x = 6; x < blockWidthMax - 6; x++) {
	            Block b = blocks[z][x];
	            if (b.hasAnimal() || b.hasHealth || b.hasFreeze) {
	                for (int dz = -6; dz <= 6; dz++) {
	                    for (int dx = -6; dx <= 6; dx++) {
	                        float distance = sqrt(dx * dx + dz * dz);
	                        if (distance >= furnaceIslandFarRadius) {
	                            continue;
	                        }
	                        // Smoothstep falloff: full height within radius 2, fading to terrain
	                        // depth at radius 6, and skipped beyond that. Example with level 9's
	                        // multiplier 500 and subtractor −600: at distance 4, t = 0.5, slope =
	                        // 0.5, and shoreY = lerp(350, 1100, 0.5) = 725.
	                        float t = constrain((distance - furnaceIslandNearRadius)
	                                / (furnaceIslandFarRadius - furnaceIslandNearRadius), 0, 1);
	                        float slope = t * t * (3 - 2 * t);
	                        Block island = blocks[z + dz][x + dx];
	                        int shoreY = round(lerp(350, lvl.terrainHeightMultiplier
	                                - lvl.terrainSubtractor, slope));
	                        // min keeps the higher ground (smaller Y), so overlapping islands
	                        // never lower each other. Updating originalY makes the raised height
	                        // the resting height.
	                        island.y = min(island.y, shoreY);
	                        island.originalY = island.y;
	                    }
	                }
	            }
	        }
	    }
	}

	public void drawFurnaceSky() {
	    pushStyle();
	    cam.beginHUD();
	    noLights();
	    noStroke();
	    for (int y = 0; y < height; y += 12) {
	        // The sky is drawn as 12-pixel bands in HUD space. noLights lets the fill colours show
	        // exactly as given.
	        fill(lerpColor(0xFF140B19, 0xFFB64016, y / (float) height));
	        rect(0, y, width, 12);
	    }
	    cam.endHUD();
	    popStyle();
	}

	public int furnaceLavaColor(float u, float v, float t) {
	    float x = u + sin(v * 2.0f + t * 0.8f) * 0.65f;
	    float y = v + sin(u * 2.0f - t * 0.7f) * 0.65f;
	    // Every term uses whole-number multiples of u and v over 0..2π, so the texture tiles
	    // seamlessly under REPEAT. The four sines sum to −4..4, so plasma stays within −1..1.
	    float plasma = (sin(x * 2.0f + t) + sin(y * 3.0f - t * 1.1f)
	            + sin((x * 3.0f + y * 2.0f) + t * 0.6f)
	            + sin(x - y * 2.0f - t * 0.9f)) * 0.25f;
	    float heat = constrain(0.5f + plasma * 0.65f, 0, 1);
	    // Heat below 0.5 blends dark red to orange, and heat above 0.5 blends orange to yellow.
	    return heat < 0.5f
	            ? lerpColor(0xFFA90800, 0xFFFF4A00, heat * 2.0f)
	            : lerpColor(0xFFFF4A00, 0xFFFFE833, (heat - 0.5f) * 2.0f);
	}

	public void updateFurnaceLavaTexture() {
	    // The texture is rebuilt at most 30 times per second of duskTime and reused within a frame
	    // slot.
	    int frame = (int) (duskTime * 30f);
	    if (furnaceLavaTexture != null && furnaceLavaFrame == frame) {
	        return;
	    }
	    if (furnaceLavaTexture == null) {
	        // The size 128 here and in the pixel index below must match furnaceLavaTextureSize.
	        furnaceLavaTexture = createImage(128, 128, RGB);
	    }

	    furnaceLavaTexture.loadPixels();
	    for (int y = 0; y < furnaceLavaTextureSize; y++) {
	        for (int x = 0; x < furnaceLavaTextureSize; x++) {
	            furnaceLavaTexture.pixels[y * 128 + x] = furnaceLavaColor(
	                    TWO_PI * x / furnaceLavaTextureSize,
	                    TWO_PI * y / furnaceLavaTextureSize, duskTime);
	        }
	    }
	    furnaceLavaTexture.updatePixels();
	    furnaceLavaFrame = frame;
	}

	public void drawFurnaceLava(float xOffset, float zOffset) {
	    updateFurnaceLavaTexture();
	    pushStyle();
	    noLights();
	    noStroke();
	    noTint();
	    fill(255);
	    textureMode(NORMAL);
	    textureWrap(REPEAT);

	    float x0 = ((terrainStartX - lvl.gridWidth - lvl.drawWidth) - 0.5f) * lvl.cubeSize + xOffset;
	    float x1 = ((terrainEndX - lvl.gridWidth - lvl.drawWidth) - 0.5f) * lvl.cubeSize + xOffset;
	    float z0 = ((terrainStartZ - lvl.gridDepth - lvl.drawDepth) - 0.5f) * lvl.cubeSize + zOffset;
	    float z1 = ((terrainEndZ - lvl.gridDepth - lvl.drawDepth) - 0.5f) * lvl.cubeSize + zOffset;
	    float repeatSize = furnaceLavaTextureSize * 5.0f;
	    float lavaY = furnaceLavaYAt(furnaceElapsed);

	    beginShape(QUADS);
	    texture(furnaceLavaTexture);
	    // Subtracting the offsets ties UVs to terrain position, so the lava pattern does not slide
	    // when the offsets change. It repeats every 640 units.
	    vertex(x0, lavaY, z0, (x0 - xOffset) / repeatSize, (z0 - zOffset) / repeatSize);
	    vertex(x1, lavaY, z0, (x1 - xOffset) / repeatSize, (z0 - zOffset) / repeatSize);
	    vertex(x1, lavaY, z1, (x1 - xOffset) / repeatSize, (z1 - zOffset) / repeatSize);
	    vertex(x0, lavaY, z1, (x0 - xOffset) / repeatSize, (z1 - zOffset) / repeatSize);
	    endShape();

	    // Wrap mode and lights are restored, since later drawing expects CLAMP and lighting.
	    textureWrap(CLAMP);
	    popStyle();
	    lighting();
	}

	public void loadLevelWorker() {
	    try {
	        loadLevel();
	    } catch (RuntimeException failure) {
	        levelLoadFailure = failure;
	    }
	}

	public void advanceLevelLoading() {
	    // A worker failure is checked first, so it wins even if the ready flag was also set.
	    if (levelLoadFailure != null) {
	        handleLevelLoadFailure(levelLoadFailure);
	        return;
	    }
	    if (!levelLoadReady) {
	        return;
	    }

	    try {
	        // One stage runs per call, so asset loading is spread across frames. The
	        // post-increment means levelGraphicsStage is already one past the stage that is
	        // running.
	        switch (levelGraphicsStage++) {
	            case 0:
	                if (lvl.cows > 0) {
	                    PShape loadedCow = requireLevelShape("Cow.obj");
	                    PImage cowTexture = loadImage("cowtexture.png");
	                    if (cowTexture == null) {
	                        throw new IllegalStateException("Missing cowtexture.png");
	                    }
	                    // cow and tex are assigned only after the shape and texture are both
	                    // loaded and prepared.
	                    loadedCow.disableStyle();
	                    applyTextureRecursive(loadedCow, cowTexture);
	                    tex = cowTexture;
	                    cow = loadedCow;
	                }
	                return;
	            case 1:
	                if (lvl.chickens > 0) {
	                    chicken = requireLevelShape("chicken_-_rigged.obj");
	                }
	                return;
	            case 2:
	                if (lvl.sheep > 0) {
	                    sheep = requireLevelShape("sheep2.obj");
	                }
	                return;
	            case 3:
	                // The furnace level loads the pig model even though level 9 sets pigs to 0.
	                if (lvl.pigs > 0 || isFurnaceLevel()) {
	                    pig = requireLevelShape("pig.obj");
	                }
	                return;
	            case 4:
	                if (lvl.whales > 0) {
	                    whale = requireLevelShape("lowpoly_humpback_whale.obj");
	                }
	                return;
	            case 5:
	                if (lvl.frogs > 0) {
	                    frog = requireLevelShape("frog.obj");
	                }
	                return;
	            case 6:
	                if (lvl.drawBg) {
	                    background = loadImage(lvl.backgroundImage);
	                    if (background == null) {
	                        throw new IllegalStateException("Missing " + lvl.backgroundImage);
	                    }
	                    if (isMilkyWayLevel() && background.width > 2048) {
	                        // A height of 0 keeps the aspect ratio.
	                        background.resize(2048, 0);
	                    }
	                }
	                return;
	            case 7:
	                if (isPigPatrolLevel() && level6ObsidianTexture == null) {
	                    createLevel6ObsidianTexture();
	                }
	                return;
	            case 8:
	                if (isPandemoniumLevel() && level8BasaltTexture == null) {
	                    createLevel8BasaltTexture();
	                }
	                return;
	            case 9:
	                if (isPandemoniumLevel() && level8EclipseSky == null) {
	                    createLevel8EclipseSky();
	                }
	                return;
	            default:
	                // Clearing the ready flag stops further stages from running once the game
	                // screen starts.
	                levelLoadReady = false;
	                currentScreen = GameScreen.GAME;
	        }
	    } catch (RuntimeException failure) {
	        handleLevelLoadFailure(failure);
	    }
	}

	public PShape requireLevelShape(String filename) {
	    PShape result = loadShape(filename);
	    if (result == null) {
	        throw new IllegalStateException("Unable to load " + filename);
	    }
	    return result;
	}

	public void handleLevelLoadFailure(RuntimeException failure) {
	    // The printed stage is one past the stage that threw, because of the post-increment in the
	    // switch.
	    System.err.println("Level " + level + " loading failed (graphics stage " + levelGraphicsStage + ")");
	    failure.printStackTrace();
	    // In attract mode the load failure just ends attract mode, and no dialog is shown.
	    if (attractActive) {
	        finishAttractMode();
	        return;
	    }

	    // Clearing both flags keeps advanceLevelLoading from reporting the same failure again on
	    // the next frame.
	    levelLoadReady = false;
	    levelLoadFailure = null;
	    if (UAPs != null) {
	        for (UAP ship : UAPs) {
	            if (ship != null) {
	                ship.dispose();
	            }
	        }
	    }
	    if (currentSong != null) {
	        currentSong.stop();
	        currentSong = null;
	    }
	    gameInProgress = false;
	    titleScreenMenuItems[0].text = "PLAY";
	    titleScreenMenuItems[1].text = "WAVE ATTACK";
	    backToTitleScreen();
	    dialogText = "Unable to load this level. Try again?";
	    showDialogBox(new DialogCallback() {
	        public void onYes() {
	            loadLevelWithLoadingScreen();
	        }

	        public void onNo() {
	        }

	        public void onOutsideTap() {
	        }
	    });
	}

	public boolean hasRetryMusic() {
	    return retryMusicSong != null && retryMusicSong == gameplaySong();
	}

	public boolean prepareLevelMusic() {
	    retryMusicSong = null;
	    // The playing song carries over only on a retry of a failed level with the same level,
	    // mode and file, and with music on. Boolean.TRUE.equals treats a null musicOn as off.
	    if (levelFailed && !levelPassed && Boolean.TRUE.equals(musicOn) && !attractActive
	            && gameplaySong() != null && gameplaySong() == levelMusicSong
	            && level == levelMusicNumber && waveAttack == levelMusicWave
	            && lvl.songFile.equals(levelMusicFilename)) {
	        retryMusicSong = gameplaySong();
	    }
	    // Without a carried-over song, forgetting levelMusicSong makes startLevelMusic play from
	    // the start.
	    if (!hasRetryMusic()) {
	        levelMusicSong = null;
	    }
	    playerPausedSong = null;
	    return hasRetryMusic();
	}

	public void startLevelMusic() {
	    if (!Boolean.TRUE.equals(musicOn) || attractActive) {
	        retryMusicSong = null;
	        return;
	    }
	    if (hasRetryMusic()) {
	        if (!gameplaySongPlaying()) {
	            resumeGameplaySong();
	        }
	    } else {
	        playLevelMusicFromStart();
	    }
	    retryMusicSong = null;
	    // These values record what is now playing, for the retry check on the next attempt.
	    levelMusicSong = gameplaySong();
	    levelMusicNumber = level;
	    levelMusicWave = waveAttack;
	    levelMusicFilename = lvl.songFile;
	}

	public void playLevelMusicFromStart() {
	    if (currentSong != null) {
	        currentSong.loop();
	    }
	}

}
