import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.sound.SinOsc;
import processing.sound.SoundFile;
import processing.sound.TriOsc;

public class n0rad extends PApplet {

	/**
	 * Reacts to enemy bullets reaching the player. The steps run in a fixed order: sound, red
	 * flash, shake, damage, then the loss check. While the tutorial is active, hits are ignored
	 * completely, with no feedback and no damage.
	 */
	class n0radTask implements n0radListener
	{
		@Override
		public void onBulletHitUserEvent()
		{
			if(tutorialActive()) return;
			playOwSound();
			triggerFlashRed();
			triggerShake();
			decreasePlayerHealth(lvl.uapBulletDamage);
			// Only an exact 0 ends the level. Any change that lets health go below zero must keep
			// this check reachable.
			if(health == 0) {
				startQuadcopterExplosion();
				endLevel(false, "Your vehicle was destroyed.");
			}
		}
	}

	// Rain drop that rises from the ground and restarts once it is far above the scene.
	class ReverseRaindrop
	{
		float x;
		float y;
		float z;
		float startY;
		float vy;

		ReverseRaindrop(float x, float y, float z, float startY)
		{
			this.x = x;
			this.y = y;
			this.z = z;
			this.startY = startY;
			// The velocity is negative, so the drop moves toward smaller y. In Processing's y-down
			// space that means upward.
			vy = random(-30.0f, -20.0f);
		}

		public void update()
		{
			y += vy;
			// Each frame slows the rise slightly. A drop starting at -25 is rising at -24 after
			// 100 frames.
			vy += 0.01f;
			// Past y = -1000 the drop is well above the scene. It restarts from its ground
			// position but keeps its current velocity.
			if(y < -1000.0f) y = startY;
		}

		public void display()
		{
			// Fading trail of shrinking spheres.
			for(int i = 8; i >= 0; i--) {
				pushMatrix();
				translate(x, y - (10 - i*6), z);
				fill(0.0f, 128.0f, 255.0f, 255.0f - i*32.0f);
				sphere(2.0f - i*0.15f);
				popMatrix();
			}
		}
	}

	class RescueCue
	{
		Block block;
		long started;
		/**
		 * Stays -1 until a landing time is recorded.
		 */
		long landed = -1L;
		float x;
		float y;
		int projectedFrame = -1;

		RescueCue(Block b)
		{
			block = b;
			// Timed on the rewardTime clock, not on millis(). Comparisons against this value must
			// use the same clock.
			started = rewardTime;
		}
	}

	// Text rasterized by the desktop renderer and copied into a PImage.
	class LocalizedRaster
	{
		PImage image;
		float baseline;
		int bytes;

		LocalizedRaster(String value, float size)
		{
			DesktopTextRenderer.Raster raster = desktopText.render(value, size, languageCode);
			baseline = raster.baseline;
			image = createImage(raster.bitmap.getWidth(), raster.bitmap.getHeight(), ARGB);
			// loadPixels() must come before pixels is filled, and updatePixels() after it, or the
			// copied bitmap is not picked up.
			image.loadPixels();
			raster.bitmap.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
			image.updatePixels();
			// Four bytes per ARGB pixel. A 200 x 40 raster counts as 32,000 bytes toward the text
			// cache budget.
			bytes = image.width*image.height*4;
			// The bitmap's pixels now live in image, so it can be released.
			raster.bitmap.flush();
		}
	}

	enum GameScreen
	{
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

	enum GameDifficulty
	{
		EASY(0, "Easy", "rescueBestEasy"),
		REGULAR(1, "Regular", "rescueBestRegular"),
		HARD(2, "Hard", "rescueBestHard");

		/**
		 * This is the stored preference code and is independent of ordinal(). Reordering the
		 * constants changes next() but leaves saved settings intact.
		 */
		final int preference;
		final String label;
		final String rescueKey;

		GameDifficulty(int preference, String label, String rescueKey)
		{
			this.preference = preference;
			this.label = label;
			this.rescueKey = rescueKey;
		}

		// Unknown preference values fall back to REGULAR.
		public static GameDifficulty fromPreference(int preference)
		{
			for(GameDifficulty difficulty : values()) {
				if(difficulty.preference == preference) return difficulty;
			}
			return REGULAR;
		}

		public GameDifficulty next()
		{
			GameDifficulty[] choices = values();
			// Cycles in declaration order and wraps around, so HARD goes to EASY.
			return choices[(ordinal() + 1) % choices.length];
		}
	}

	interface DialogCallback
	{
		void onYes();

		void onNo();

		void onOutsideTap();
	}

	n0radTask N0radTask;
	GameScreen currentScreen = GameScreen.STARTUP;
	String version = "2.9.3";
	int level = 0;
	/**
	 * achievementNames, achievementDescriptions and achievementTargets are parallel arrays. Index
	 * i in each refers to the same achievement, so all three must stay the same length and order.
	 */
	String[] achievementNames = {"First Response", "Planet Protector", "Animal Advocate", "Sanctuary",
			"Nobody Left Behind", "Siege Breaker", "Holding the Line", "Unshakable"};
	String[] achievementDescriptions = {"Complete the first mission after training.",
			"Complete all nine campaign missions.", "Save 100 animals in successful missions or waves.",
			"Save 1,000 animals in successful missions or waves.", "Finish a mission or wave without losing an animal.",
			"Complete Wave 5.", "Complete Wave 10.", "Complete Wave 25."};
	int[] achievementTargets = {1, 9, 100, 1000, 1, 5, 10, 25};
	ArrayList<Integer> achievementNotifications = new ArrayList<>();
	int achievementNotice = -1;
	int achievementNoticeRemaining;
	int achievementNoticeLastTick;
	JSONObject achievementProgress = new JSONObject();
	boolean achievementAttempt;
	int achievementStartingAnimals;
	final int ATTRACT_IDLE_MS = 20000;
	final int ATTRACT_DEMO_MS = 45000;
	final int ATTRACT_MOVE_INTERVAL_MS = 50;
	final float ATTRACT_AIM_SPEED = 0.38f;
	boolean attractActive = false;
	boolean attractExitPending = false;
	boolean attractFinished = false;
	boolean attractSuppressClick = false;
	int attractIdleSince = 0;
	int attractStarted = 0;
	int attractNextLevel = 0;
	int attractSavedLevel;
	boolean attractSavedWaveAttack;
	UAP attractTarget;
	float attractAimX;
	float attractAimY;
	float attractWantedAimX;
	float attractWantedAimY;
	int attractLastPilotFrame;
	int attractNextDecision;
	int attractNextShot;
	int attractBurstRemaining;
	int attractNextMove;
	final int ATTRIBUTION_FADE_MS = 1400;
	final int ATTRIBUTION_CARD_MS = 14000;
	final String[] attributionAnimals = {"Cow", "Chicken", "Sheep", "Pig", "Whale", "Frog"};
	final String[] attributionModels = {"Cow.obj", "chicken_-_rigged.obj", "sheep2.obj", "pig.obj",
			"lowpoly_humpback_whale.obj", "frog.obj"};
	final String[] attributionSounds = {"m00.wav", "bugawwwk.wav", "baaah.wav", "oink.wav", "whale.wav", "croak.wav"};
	final String[] attributionCast = {"Skyhorse", "Hammerhead Shark", "Quaddie", "Saucer", "Ring ship", "Abductor",
			"Gunner", "Carrier", "Caldera"};
	// Cast credits follow the animal credits; the soundtrack credit comes after the cast.
	final int CAST_SKYHORSE = attributionAnimals.length;
	/**
	 * Credit indices run Skyhorse 6, Hammerhead 7, Quaddie 8, Saucer 9, Ring 10, Abductor 11 and
	 * Gunner 12.
	 */
	final int CAST_HAMMERHEAD = CAST_SKYHORSE + 1;
	final int CAST_QUADDIE = CAST_HAMMERHEAD + 1;
	final int CAST_SAUCER = CAST_QUADDIE + 1;
	final int CAST_RING = CAST_SAUCER + 1;
	final int CAST_ABDUCTOR = CAST_RING + 1;
	final int CAST_GUNNER = CAST_ABDUCTOR + 1;
	/**
	 * The +2 skips Carrier at 13, so Caldera lands on 14.
	 */
	final int CAST_CALDERA = CAST_GUNNER + 2;
	/**
	 * 6 animals + 9 cast = 15, the slot right after Caldera.
	 */
	final int SOUNDTRACK_CREDIT = attributionAnimals.length + attributionCast.length;
	JSONArray attributionCredits;
	PShape attributionModel;
	SoundFile attributionSound;
	PVector attributionCenter = new PVector();
	float attributionRadius = 1.0f;
	int attributionLastShot = -1;
	int attributionIndex;
	int attributionElapsed;
	int attributionLastTick;
	int attributionLastClick = -1000;
	boolean attributionEnding;
	boolean attributionPaused;
	boolean attributionLoaded;
	boolean attributionPlayed;
	SoundFile attributionMusic;
	boolean attributionMusicPaused;
	ArrayList<Block> animalBlocks = new ArrayList<>();
	ArrayList<Block> mapBlocks = new ArrayList<>();
	ArrayList<Block> updatingBlocks = new ArrayList<>();
	boolean bossPreviewActive = false;
	Level bossPreviewLevel;
	int nextBossPreviewVariant = 0;
	final int BOSS_PREVIEW_WAVE = 14;
	final String[] bossPreviewNames = {"Abductor", "Gunner", "Carrier"};
	PVector buttonA_pos;
	PVector buttonB_pos;
	float buttonW = 200.0f;
	float buttonH = 80.0f;
	float dialogAlpha = 0.0f;
	String dialogText = "";
	DialogCallback currentDialogCallback = null;
	boolean dialogAppearing = false;
	int mapTop;
	float automapFacingAngle;
	int sineValue = 0;
	PShape quadcopterShape;
	PShape propShape;
	PShape motorShape1;
	PShape motorShape2;
	float propAngle = 0.0f;
	float propSpinSpeed = 0.6f;
	float vibIntensity = 0.4f;
	Boolean devMode = false;
	final Boolean showUapCounts = false;
	final Boolean showAlarmBox = false;
	final Boolean showHitbox = false;
	final Boolean showPlayerHitbox = false;
	final float uapRotationSpeed = 0.25f;
	final float healthRotationSpeed = 0.05f;
	final float freezeRotationSpeed = 0.05f;
	final float animalFallSpeed = 8.0f;
	final int togglerInterval = 20;
	final int raindropCount = 50;
	final int bulletCooldownDelay = 6;
	final int rapidBulletCooldownDelay = 90;
	final int missileCooldownDelay = 50;
	final int targetProximityRequirement = 20;
	final int objectCollectionDistance = 8;
	final int bossProximityRequirement = 700;
	/**
	 * Processing's y axis points down, so UAPs fly at negative y above a floor at positive y.
	 */
	final int uapLevel = -300;
	final int floorLevel = 300;
	final int universalFloorLevel = 1000;
	final int playerHitboxLeft = -250;
	final int playerHitboxRight = 250;
	final int playerHitboxTop = -100;
	final int playerHitboxBottom = 100;
	final int playerHitboxFront = 50;
	final int playerHitboxBack = 750;
	final int uapHitboxWidth = 120;
	final int uapHitboxHeight = 55;
	final int uapHitboxDepth = 120;
	final int bossHitboxWidth = 320;
	final int bossHitboxHeight = 255;
	final int bossHitboxDepth = 320;
	final int airplaneHitboxWidth = 120;
	final int airplaneHitboxHeight = 55;
	final int airplaneHitboxDepth = 120;
	final int skyhorseHitboxWidth = 120;
	final int skyhorseHitboxHeight = 55;
	final int skyhorseHitboxDepth = 120;
	final int waveAttackLevelCount = 50;
	final int storyLevelCount = 10;
	Boolean isQuaddieBlowingUp = false;
	Boolean isQuaddieBlowedUp = false;
	Boolean levelPassed = false;
	Boolean levelFailed = false;
	Boolean firstLoop = true;
	Boolean gameInProgress = false;
	Boolean toggler = false;
	Boolean bossFightInProgress = false;
	Boolean uapsFrozen = false;
	Boolean paused = false;
	Boolean sceneRotationLeft = false;
	Boolean sceneRotationRight = false;
	Boolean waveAttack = false;
	Boolean drawCrosshair = true;
	PVector player;
	PVector playerSelectedTarget;
	int displayCount;
	int preferredDisplay;
	int locX;
	int locZ;
	int locXcorrected;
	int locZcorrected;
	int health = 100;
	int healthReceivedIndicatorTimer;
	int freezeReceivedIndicatorTimer;
	int bulletCooldownTimer;
	int rapidBulletCooldownTimer;
	int missileCooldownTimer;
	int altWeaponTemperature = 0;
	int skyhorsesDestroyed;
	int togglerCount;
	int waterWaveSineIndex;
	float rotX;
	float rotY;
	float rotZ;
	float sceneRotationSpeed = 0.05f;
	float tunnelRot;
	float tunnelZoom;
	float whaleLevel;
	float fireballXscale = 0.3f;
	float fireballYscale = 0.3f;
	float fireballZscale = 0.3f;
	float fireballAlpha;
	float droneZtranslate;
	String levelFailedReason;
	long levelStartTime;
	long levelTimeElapsed;
	long levelStatsDisplayTime;
	PeasyCam cam;
	Random rand;
	float[] sineTable;
	Level[] levels;
	Level[] waveAttackLevels;
	Level lvl;
	Block[][] blocks;
	UAP[] UAPs;
	ArrayList<BlockParticle> quaddieBlox = new ArrayList<>();
	ArrayList<uapBullet> uapBullets = new ArrayList<>();
	ArrayList<Bullet> bullets = new ArrayList<>();
	ArrayList<Airplane> airplanes = new ArrayList<>();
	Cloud[][] clouds;
	Skyhorse[] skyhorses;
	ReverseRaindrop[] reverseRain;
	Boss boss;
	Pig[] pigs;
	PFont gameFont;
	PFont titleFont;
	int mainMenuTextSize = 72;
	int infoTextSize = 10;
	int backTextSize = 64;
	int textMargin = 10;
	boolean desktopFullscreen;
	/**
	 * volatile makes a write from one thread visible to the draw loop without further locking.
	 */
	volatile boolean fullscreenSwitchInProgress;
	boolean fullscreenEnterHeld;
	int windowedX;
	int windowedY;
	int windowedWidth;
	int windowedHeight;
	int titleUnlockClicks = 0;
	int hudLeft;
	int hudTop;
	float meterWidth = 1050.0f;
	float bossMeterWidth;
	float cornerRadius = 15.0f;
	int crosshairSize = 20;
	Boolean upPressed = false;
	Boolean downPressed = false;
	Boolean leftPressed = false;
	Boolean rightPressed = false;
	Boolean firePressed = false;
	Boolean fire2Pressed = false;
	boolean escapeHeld = false;
	menuItem[] languageMenuItems;
	int languagePage = 0;
	final int LANGUAGES_PER_PAGE = 8;
	PImage duskSky;
	PGraphics duskPlanetView;
	PShape duskPlanetSphere;
	float duskPlanetRenderedTime = -1.0f;
	float duskTime;
	int duskLastMillis;
	PImage highlandSky;
	PImage[] fractureGroundTextures;
	PShape openSkyDome;
	PShape openSkyCloudBanks;
	PShape openSkyRidges;
	int[][] openSkyGroundColors;
	PImage openSkyGroundTexture;
	PImage beachSandTexture;
	ArrayList<Block> beachWaterTiles = new ArrayList<>();
	PImage level6Plasma;
	int[] level6PlasmaIndices;
	int[] level6PlasmaPalette;
	int level6PlasmaPhase = -1;
	PImage level6ObsidianTexture;
	PImage level8EclipseSky;
	PImage level8BasaltTexture;
	final int FURNACE_ISLAND_Y = 350;
	final float FURNACE_LAVA_START_Y = 900.0f;
	float furnaceElapsed;
	float furnaceLastDuskTime;
	PImage furnaceLavaTexture;
	int furnaceLavaFrame = -1;
	/**
	 * Read across threads, hence volatile. The failure is stored as a field because an exception
	 * cannot cross from one thread to another by itself.
	 */
	volatile boolean levelLoadReady = false;
	volatile RuntimeException levelLoadFailure = null;
	int levelGraphicsStage = 0;
	Object levelMusicSong;
	Object retryMusicSong;
	int levelMusicNumber = -1;
	boolean levelMusicWave;
	String levelMusicFilename = "";
	PGraphics dialogBuffer;
	PImage[] textures = new PImage[4];
	PImage uapTexture = new PImage();
	PImage background = new PImage();
	PImage explosionTex = new PImage();
	PImage droneTex1 = new PImage();
	PImage droneTex2 = new PImage();
	PImage whiteTex;
	/**
	 * 3π/4 radians, i.e. 135 degrees.
	 */
	float loadingScreenAngle = 2.3561945f;
	int levelWidthMid;
	int levelDepthMid;
	int levelWidthMax;
	int levelDepthMax;
	int blockWidthMax;
	int blockDepthMax;
	int blockDrawWidthMax;
	int blockDrawDepthMax;
	int blockDrawWidthMid;
	int blockDrawDepthMid;
	int gridWidth;
	int gridDepth;
	int drawWidthMax;
	int drawDepthMax;
	int drawWidthMid;
	int drawDepthMid;
	int loadingAnimal;
	final int maxLoadingAnimal = 3;
	JSONObject translations;
	JSONArray supportedLanguages;
	String languageCode = "en";
	String languagePreference = "system";
	DesktopTextRenderer desktopText;
	Locale textLocale = Locale.ENGLISH;
	// Access-ordered so the least recently used rasters can be evicted first.
	LinkedHashMap<String, LocalizedRaster> textRasters = new LinkedHashMap<>(64, 0.75f, true);
	/**
	 * Running total of LocalizedRaster.bytes for the entries in textRasters. It must be adjusted
	 * on every insert and removal.
	 */
	int textRasterBytes = 0;
	/**
	 * 8 x 1024 x 1024 bytes, or 8 MiB.
	 */
	final int MAX_TEXT_RASTER_BYTES = 8388608;
	float boundaryWallTime;
	int boundaryWallLastTick;
	final float BOUNDARY_WALL_CLEARANCE = 3.0f;
	PImage mothershipArmorTexture;
	PShape mothershipHull;
	PShape mothershipDome;
	PShape mothershipRing;
	PShape mothershipReactor;
	float centerX;
	float centerY;
	boolean desktopLookCaptured;
	float vx;
	float vz;
	float vxTarget;
	float vzTarget;
	boolean vxStabilizing;
	boolean vzStabilizing;
	boolean vxMoving;
	boolean vzMoving;
	float viewMoveRemainderX;
	float viewMoveRemainderZ;
	Object playerPausedSong;
	SoundFile resumedMusicTail;
	JSONObject playerStatistics = new JSONObject();
	boolean statisticsAttempt = false;
	boolean statisticsRunning = false;
	boolean statisticsDirty = false;
	boolean statisticsWave;
	int statisticsLevel;
	long statisticsLastTick;
	long statisticsLastSave;
	long freezeRemainingMillis;
	int freezeLastTick;
	boolean freezeTimerRunning;
	menuItem[] powerupsMenuItems;
	String resultMsg = "Powerups are unavailable.";
	final float RC_CAR_SPAWN_CHANCE = 0.12f;
	final int RC_CAR_DURATION_MS = 60000;
	long rcCarRemainingMillis;
	int rcCarLastTick;
	boolean rcCarTimerRunning;
	float rcCarViewY;
	float rcCarLastX;
	float rcCarLastZ;
	int rcCarLastMotionTick = -1000;
	TriOsc rcCarEngine;
	boolean rcCarEnginePlaying;
	float rcCarEngineRev;
	long rewardTime;
	long rewardLastTick;
	long weaponBoostUntil;
	long hitFeedbackUntil;
	boolean rewardRunning;
	boolean finishingHit;
	boolean rescuePersonalBest;
	int rescueStartingAnimals;
	int rescueChain;
	int rescueSaved;
	int rescueMedal;
	String rescueRecordKey;
	HashSet<Block> rewardedAnimals = new HashSet<>();
	ArrayList<RescueCue> rescueCues = new ArrayList<>();
	SoundFile sndRescue;
	JSONObject prefs;
	menuItem[] settingsMenuItems;
	int gameFontSize;
	int settingsMenuTextSize = 48;
	int powerUp1;
	int powerUp2;
	int resolutionWidth;
	int resolutionHeight;
	int highestLevelPassed = -1;
	int highestWavePassed = -1;
	/**
	 * These Boolean fields have no initializer and stay null until assigned. Unboxing them
	 * earlier, in an if or with !, throws a NullPointerException.
	 */
	Boolean musicOn;
	Boolean soundOn;
	Boolean invertMovementX;
	Boolean invertMovementZ;
	Boolean invertTilt;
	boolean full360Controls = true;
	boolean quaddieExclamationsOn = true;
	GameDifficulty gameDifficulty;
	float lookSensitivity;
	float soundVolume;
	float musicVolume;
	final int SETTINGS_MENU_ID_DISPLAYPREF = 0;
	final int SETTINGS_MENU_ID_RESOLUTION = 1;
	final int SETTINGS_MENU_ID_SOUNDTOGGLE = 2;
	final int SETTINGS_MENU_ID_MUSICTOGGLE = 3;
	final int SETTINGS_MENU_ID_SOUNDVOLUME = 4;
	final int SETTINGS_MENU_ID_MUSICVOLUME = 5;
	final int SETTINGS_MENU_ID_INVERTMOVEX = 6;
	final int SETTINGS_MENU_ID_INVERTMOVEZ = 7;
	final int SETTINGS_MENU_ID_INVERTTILT = 8;
	final int SETTINGS_MENU_ID_LOOKSENSITIVITY = 9;
	final int SETTINGS_MENU_ID_GAMEFONTSIZE = 10;
	final int SETTINGS_MENU_ID_GAMEDIFFICULTY = 11;
	final int SETTINGS_MENU_ID_CURRENTLEVEL = 12;
	final int SETTINGS_MENU_ID_SAVEANDBACK = 13;
	final int SETTINGS_MENU_ID_NOTE = 14;
	final int SETTINGS_MENU_ID_LANGUAGE = 15;
	final int SETTINGS_MENU_ID_FULL360 = 16;
	final int SETTINGS_MENU_ID_QUADDIE = 17;
	int[][] settingsSections;
	String[] settingsSectionTitles;
	PImage ringTex;
	PImage coreTex;
	PImage tex;
	PShape cow;
	PShape chicken;
	PShape sheep;
	PShape pig;
	PShape whale;
	PShape frog;
	PShape uap;
	PShape uap2;
	PShape ring;
	PShape core;
	PShape whiteUap;
	PShape whiteUap2;
	PShape whiteRing;
	PShape whiteCore;
	PShape uapBullet;
	PShape explosion;
	PShape tunnel;
	PShape quaddieBolt;
	PShape boostedBolt;
	PShape pigBolt;
	PShape bossBolt;
	int segments;
	int sides;
	int radius;
	int colorA;
	int colorB;
	SinOsc shipHum;
	SinOsc shipBeamTone;
	boolean shipHumPlaying;
	boolean shipBeamPlaying;
	float shipHumGain;
	float shipBeamGain;
	/**
	 * Blank finals: every constructor must assign each of these exactly once, or the class will
	 * not compile.
	 */
	final float SHIP_DESTRUCTION_SOUND_CHANCE;
	final int SHIP_DESTRUCTION_SOUND_COOLDOWN_MS;
	final int SHIP_DESTRUCTION_REACTION_DELAY_MS;
	ArrayList<SoundFile> shipDestructionSounds;
	ArrayList<SoundFile> shipDepartureSounds;
	int lastQuaddieReactionTime;
	boolean hasPlayedQuaddieReaction;
	ArrayList<Integer> destructionReactionBag;
	ArrayList<Integer> departureReactionBag;
	int lastDestructionReaction;
	int lastDepartureReaction;
	boolean pendingDepartureReaction;
	int pendingDepartureReactionTime;
	boolean pendingDestructionReaction;
	int pendingDestructionReactionTime;
	SkyHammerhead[] skyHammerheads;
	PShape skyHammerheadMesh;
	PVector[] skyHammerheadRest;
	PShape skyhorseBody;
	SoundFile currentSong;
	SoundFile sndLevelFailed;
	SoundFile sndPause;
	SoundFile sndLevelSuccess;
	SoundFile sndMissileFire;
	SoundFile sndMoo;
	SoundFile sndBugawwwk;
	SoundFile sndBaaah;
	SoundFile sndOink;
	SoundFile sndWhale;
	SoundFile sndCroak;
	SoundFile sndFire;
	SoundFile sndUapDamaged;
	SoundFile sndExplode;
	SoundFile sndExplode2;
	SoundFile sndOw;
	SoundFile sndPew;
	SoundFile sndUapDescent;
	SoundFile sndCrowdOhh;
	SoundFile sndSplat;
	SoundFile sndMenuAmbience;
	SoundFile sndMenuMouseOver;
}
