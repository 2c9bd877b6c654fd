import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javazoom.jl.converter.Converter;

import com.jogamp.nativewindow.util.RectangleImmutable;
import com.jogamp.newt.opengl.GLWindow;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PMatrix3D;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.opengl.PGL;
import processing.opengl.PGraphicsOpenGL;
import processing.opengl.PJOGL;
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
			// position with a fresh rising velocity.
			if(y < -1000.0f) { y = startY; vy = random(-30.0f, -20.0f); }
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
    /// Raindrops that rise and wrap back to their start height
    float x, y, z;
	}

	class RescueCue
	{
		Block block;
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
    /**
     * A landed value of -1 means the rescued animal has not landed yet.
     */
    long started, landed = -1L;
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
		LANGUAGE;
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
	String version = "2.9.3";
	/**
	 * achievementNames, achievementDescriptions and achievementTargets are parallel arrays. Index
	 * i in each refers to the same achievement, so all three must stay the same length and order.
	 */
	String[] achievementNames = {"First Response", "Planet Protector", "Animal Advocate", "Sanctuary",
			"Nobody Left Behind", "Siege Breaker", "Holding the Line", "Unshakable"};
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
	boolean attractExitPending = false;
	boolean attractFinished = false;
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
	PShape attributionModel;
	SoundFile attributionSound;
	PVector attributionCenter = new PVector();
	float attributionRadius = 1.0f;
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
	final Boolean showAlarmBox = false;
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
	Boolean toggler = false;
	Boolean bossFightInProgress = false;
	Boolean uapsFrozen = false;
	Boolean paused = false;
	Boolean sceneRotationLeft = false;
	Boolean sceneRotationRight = false;
	Boolean drawCrosshair = true;
	PVector playerSelectedTarget;
	int displayCount;
	int preferredDisplay;
	int locZcorrected;
	int healthReceivedIndicatorTimer;
	int freezeReceivedIndicatorTimer;
	int rapidBulletCooldownTimer;
	int missileCooldownTimer;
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
	String levelFailedReason;
	long levelStartTime;
	long levelTimeElapsed;
	Random rand;
	float[] sineTable;
	ArrayList<uapBullet> uapBullets = new ArrayList<>();
	ArrayList<Bullet> bullets = new ArrayList<>();
	ArrayList<Airplane> airplanes = new ArrayList<>();
	Cloud[][] clouds;
	Skyhorse[] skyhorses;
	ReverseRaindrop[] reverseRain;
	Pig[] pigs;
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
	PImage[] textures = new PImage[4];
	PImage uapTexture = new PImage();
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
	boolean vxStabilizing;
	boolean vzStabilizing;
	boolean vzMoving;
	float viewMoveRemainderZ;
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
	menuItem[] settingsMenuItems;
	int settingsMenuTextSize = 48;
	int powerUp1;
	int powerUp2;
	int resolutionHeight;
	/**
	 * These Boolean fields have no initializer and stay null until assigned. Unboxing them
	 * earlier, in an if or with !, throws a NullPointerException.
	 */
	Boolean musicOn;
	boolean quaddieExclamationsOn = true;
	float lookSensitivity;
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
	PImage ringTex;
	PImage coreTex;
	PImage tex;
	PShape cow;
	PShape chicken;
	PShape sheep;
	PShape pig;
	PShape whale;
	PShape frog;
	PShape ring;
	PShape core;
	PShape whiteRing;
	PShape whiteCore;
	PShape explosion;
	PShape tunnel;
	SinOsc shipHum;
	SinOsc shipBeamTone;
	int pendingDepartureReactionTime;
	int pendingDestructionReactionTime;
	SkyHammerhead[] skyHammerheads;
	PShape skyHammerheadMesh;
	PVector[] skyHammerheadRest;
	PShape skyhorseBody;
	SoundFile currentSong;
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
	SoundFile sndCrowdOhh;
	SoundFile sndSplat;
	SoundFile sndMenuAmbience;
	SoundFile sndMenuMouseOver;
/**
 * Descriptions and targets are read by the same index as achievementNames, so all three arrays
 * must stay the same length and order.
 */
String[] achievementDescriptions = {
"Complete the first mission after training.", "Complete all nine campaign missions.",
"Save 100 animals in successful missions or waves.", "Save 1,000 animals in successful missions or waves.",
"Finish a mission or wave without losing an animal.", "Complete Wave 5.", "Complete Wave 10.", "Complete Wave 25." };
/**
 * Each target must be above zero, because the achievements screen divides by it for the progress
 * bar.
 */
int[] achievementTargets = {1, 9, 100, 1000, 1, 5, 10, 25};

//Player ship
//Location
float vx = 0; // x velocity
float vz = 0; // z velocity 

//Settings
int resolutionWidth;

/**
 * Each row lists setting item indexes for the section title at the same position in
 * settingsSectionTitles.
 */
int[][] settingsSections = {
  {SETTINGS_MENU_ID_SOUNDTOGGLE, SETTINGS_MENU_ID_MUSICTOGGLE, SETTINGS_MENU_ID_SOUNDVOLUME, SETTINGS_MENU_ID_MUSICVOLUME, SETTINGS_MENU_ID_QUADDIE}, 
  {SETTINGS_MENU_ID_INVERTMOVEX, SETTINGS_MENU_ID_INVERTMOVEZ, SETTINGS_MENU_ID_INVERTTILT, SETTINGS_MENU_ID_LOOKSENSITIVITY, SETTINGS_MENU_ID_FULL360}, 
  {SETTINGS_MENU_ID_DISPLAYPREF, SETTINGS_MENU_ID_RESOLUTION, SETTINGS_MENU_ID_GAMEFONTSIZE}, 
  {SETTINGS_MENU_ID_GAMEDIFFICULTY, SETTINGS_MENU_ID_CURRENTLEVEL, SETTINGS_MENU_ID_LANGUAGE}
};
String[] settingsSectionTitles = {"Sound", "Controls", "Display", "Misc"};

//Terrain
int segments = 1024; // Number of segments in the terrain grid
int sides = 64;
int radius = 1540;
int colorA = color(12, 12, 12);
int colorB = color(24, 24, 24);

// Terrain corner positions
float[][] groundCorners;
float[][] waterCorners;
int terrainEndX;
int terrainEndZ;

// ship audio state
boolean shipHumPlaying = false;
boolean shipBeamPlaying = false;
float shipHumGain = 0.0f;
float shipBeamGain = 0.0f;

// ship death and departure reaction audio
final float SHIP_DESTRUCTION_SOUND_CHANCE = 0.25f;
final int SHIP_DESTRUCTION_SOUND_COOLDOWN_MS = 3000;
final int SHIP_DESTRUCTION_REACTION_DELAY_MS = 500; // milliseconds
ArrayList<SoundFile> shipDestructionSounds = new ArrayList<SoundFile>();
ArrayList<SoundFile> shipDepartureSounds = new ArrayList<SoundFile>();
int lastQuaddieReactionTime = 0;
boolean hasPlayedQuaddieReaction = false;
ArrayList<Integer> destructionReactionBag = new ArrayList<Integer>();
ArrayList<Integer> departureReactionBag = new ArrayList<Integer>();
int lastDestructionReaction = -1;
int lastDepartureReaction = -1;
boolean pendingDepartureReaction = false;      
boolean pendingDestructionReaction = false;        

SoundFile sndFreezeUAPs;
SoundFile sndUnfreezeUAPs;

// Animal speech sound control
int lastMooTime = 0;
int mooCooldown = 1250;
int lastBugawwwkTime = 0;
int bugawwwkCooldown = 1250;
int lastBaaahTime = 0;
int baaahCooldown = 1250;
int lastOinkTime = 0;
int oinkCooldown = 1250;
int lastWhaleTime = 0;
int whaleCooldown = 1250;
int lastCroakTime = 0;
int croakCooldown = 1250;

// Ow and shoot cooldown control
int lastOwTime = 0;
int owCooldown = 500;

int lastMissileOwTime = 0;
int missileOwCooldown = 500;

int lastPewTime = 0;
int pewCooldown = 500;

int lastUapDamagedTime = 0;
int uapDamagedCooldown = 80; // UAPs can play damaged sound more frequently

//explode sound cooldown 
int lastExplodeTime = 0;
int explodeCooldown = 1250;

int lastExplode2Time = 0;
int explode2Cooldown = 1250;

// ================= Startup screen =================
// constants & helpers
PImage companyLogo;
SoundFile startupSnort;

int startupStartedAt = -1;
boolean startupSnortPlayed = false;

final int startupFadeInMillis = 1000;
final int startupTextSlideMillis = 1600;
final int startupHoldMillis = 2200;
final int startupFadeMillis = 1000;
boolean startupBlackFramePresented = false;
boolean startupAssetsReady = false;

final float terrainViewDistanceScale = 1.5f;

//Player text
String scrollText = "";
int bossAnnouncementStarted = -10000;

boolean epiloguePreviewPending = false;
int epilogueStarted;
int epilogueSoundBeat;
long epilogueTimePlayed;
long epilogueAnimalsSaved;
long epilogueScore;

/* ---------- Title screen fire helpers ---------- */
final int TITLE_FIRE_WIDTH = 320;
final int TITLE_FIRE_HEIGHT = 120;
int[] titleFireHeat;
PImage titleFireImage;
float titleIdleSeconds = 0f;
int titleLastFrameMillis = -1;
float titleNextGlance = 6f;
float titleGlanceStart = -10f;
float titleGlanceDirection = 1f;

PGraphics titleScreen;
PGraphics n0radText;

menuItem[] titleScreenMenuItems;
menuItem menuBack;

Star stars[];  // Array of Star objects

final int MAIN_MENU_ID_PLAY = 0;
final int MAIN_MENU_ID_WAVEATTACK = 1;
final int MAIN_MENU_ID_SETTINGS = 2;
final int MAIN_MENU_ID_HOWTOPLAY = 3;
final int MAIN_MENU_ID_ATTRIBUTIONS = 4;
final int MAIN_MENU_ID_QUIT = 5;
final int MAIN_MENU_ID_ACHIEVEMENTS = 6;
final int MULTI_MENU_ID_BACK = 99;

// Swipe related fields
PVector swipeStart;
boolean swiping = false;
boolean aimSwiping = false;
float moveSpeedX = 0.0075f;
float moveSpeedZ = 0.0075f;
long touchTime;
long lastTouchTime;
int doubleTapThreshold = 400; // double tap detection time in milliseconds
int aimAreaWidth;
float lookX, lookY;
float pitch = 0, yaw = 0;

int tutorialStep = 0;
int tutorialDirections = 0;
int tutorialReadRemaining = 0;
int tutorialLastTick = 0;
final int TUTORIAL_READ_MS = 4000;
boolean tutorialShot = false;
boolean tutorialLookSample = false;
boolean tutorialHealthCollected = false;
boolean tutorialFreezeCollected = false;
boolean tutorialShipReached = false;
float tutorialMapTravel = 0;
float tutorialLookMinX = 0, tutorialLookMaxX = 0;
float tutorialLookMinY = 0, tutorialLookMaxY = 0;
Bullet tutorialPracticeBullet = null;
int tutorialShotFeedbackRemaining = 0;
final int TUTORIAL_SHOT_FEEDBACK_MS = 600;
final int VEHICLE_SMOKE_DURATION_MS = 1000;
int vehicleSmokeRemainingMillis = 0;
int vehicleSmokeLastTick = 0;
boolean vehicleSmokeTimerRunning = false;

Boolean flashScreen = false;
Boolean flashScreenRed = false;
int flashStartTime = 0;
int flashDuration = 100;

Boolean shakeScreen = false;
int shakeStartTime = 0;
int shakeDuration = 100;
float shakeIntensity = 0.02f;
float originalRotX, originalRotY, originalRotZ;

//Explosion
float[] originalLookAt;
int explosionSize = 100;
float explosionSpeed = 0.05f;
float heavingGroundWaveTime = 0; // controls wave motion over time

//Ground
float waveSpeed = 0.00333f;
float waveHeight = 50;
float waveFrequency = 0.45f;

//Lighting
Boolean lightingEffects = true;
float slX, slY, slZ; // light source position
float slLightingAngle = 0;
float slRadius = 50;
float slSpeed = 0.025f;

// Variables for background color oscillation
float bgSine = 0;

//Spaz
int spazR, spazG, spazB;
int spazRspeed = 10;
int spazGspeed = 25;
int spazBspeed = 50;

/* ---------- Wave atmosphere visuals & encounter variants ---------- */
final long waveAtmosphereSeed = new Random().nextLong();
WaveAtmosphere[] waveAtmospheres;
WaveAtmosphere waveAtmosphere;
/**
 * Encounter names and hints are paired by index.
 */
final String[] waveEncounterNames = {"Swarm", "Raiders", "Rescue rush", "Supply break", "Siege"};
final String[] waveEncounterHints = {
  "More ships, slower beams. Keep moving.",
  "Fast ships, fewer targets. Intercept early.",
  "Stronger beams. Protect the animals.",
  "Fewer enemies, extra supplies. Catch your breath.",
  "Heavy resistance. Use your freeze pickups."
};
int[] waveEncounterOrder;

public void settings() {
  PJOGL.setIcon(new String[]{"icon.png"});
  getSettings();
  // 9999 marks the fullscreen resolution setting
  if (resolutionWidth == 9999) {
    fullScreen(P3D, preferredDisplay);
  } else {
    size(resolutionWidth, resolutionHeight, P3D);
  }
  pixelDensity(1);
  smooth(2);
}

public void setup() {
  initializeAchievements();
  background(0);
  if (resolutionWidth != 9999) {
    surface.setResizable(true);
    surface.setSize(resolutionWidth, resolutionHeight);
    surface.setTitle("n0rad: Animal Defense");
    surface.setLocation(0, 0);
  }
  setupFullscreenToggle();
  frameRate(60);
  textureMode(NORMAL);
  colorMode(RGB, 255, 255, 255);
  blendMode(BLEND);
  imageMode(CENTER);
  // Eye distance height/2/tan(PI/6) matches Processing's default perspective, so the 3D view lines
  // up with screen pixels.
  cam = new PeasyCam(this, width / 2.0f, height / 2.0f, height / 2.0f / tan(PI / 6), 0);
  cam.setMinimumDistance(0);
  cam.setMaximumDistance(2500);
  // The camera is inactive so mouse drags do not orbit it. It is used only for HUD drawing.
  cam.setActive(false);
}

public void initializeGameAssets() {
  loadLocalization();
  createLevels();
  loadImages();
  loadShapes();
  loadSounds();
  loadFonts();
  loadShaders();
  loadGraphicsBuffers();
  setupUi();
  loadStartupAssets();
  N0radTask = new n0radTask();
}

public void draw() {
  if (!startupAssetsReady) {
    background(0);
    // present one black frame before the slow asset loading starts
    if (!startupBlackFramePresented) {
      startupBlackFramePresented = true;
      return;
    }
    // Assets load exactly once, because startupAssetsReady stays true afterwards.
    initializeGameAssets();
    startupAssetsReady = true;
    background(0);
    return;
  }
  refreshWindowLayout();
  updateFreezeTimer();
  updateAttractMode();
  beginShipAudioFrame();
  updateDesktopLook();
  if (attractActive && currentScreen == GameScreen.GAME) {
    runAttractPilot();
  }
  // Screen drawing starts from the window centre. HUD screens reset this themselves.
  translate(width / 2, height / 2);
  switch (currentScreen) {
    case STARTUP:
      startupScreen();
      break;
    case TITLE:
      titleScreen();
      break;
    case LOADING:
      loadingScreen();
      break;
    case GAME:
      game();
      break;
    case LEVELSTATS:
      // Level stats are drawn by game() over the live scene, so the level keeps rendering behind
      // them.
      game();
      break;
    case SETTINGS:
      settingsMenu();
      break;
    case HOWTOPLAY:
      howToPlay();
      break;
    case POWERUPS:
      powerupsMenu();
      break;
    case ACHIEVEMENTS:
      drawLocalAchievements();
      break;
    case ATTRIBUTIONS:
      attributions();
      break;
    case VICTORY:
      drawEpilogue();
      break;
    case LANGUAGE:
      languageMenu();
      break;
    default:
      break;
  }
  finishShipAudioFrame();
  updateRcCarAudio();
  updatePlayerStatistics();
  drawAchievementNotification();
}

public void shutdownGame() {
  // The ambience is only stopped when music is on.
  if (sndMenuAmbience != null && musicOn) {
    sndMenuAmbience.stop();
  }
  exit();
}

public void glamourShots() {
  background(0);
  lights();
  scale(5, 5, 5);
  translate(0, -200, -120);
  rotateY(PI);
  propAngle += propSpinSpeed;
  pushMatrix();
  // The model tilts against its velocity, so it leans into movement.
  rotateX(-vz * 0.15f);
  rotateZ(-vx * 0.15f);
  shape(quadcopterShape);
  drawPropAnimated(-200, 200, 0, 1);
  drawPropAnimated(200, 200, 0, -1);
  drawPropAnimated(-200, 200, 100, 1);
  drawPropAnimated(200, 200, 100, -1);
  popMatrix();
}

public synchronized int achievementValue(int index) {
  int campaign = achievementProgress.getInt("campaign", 0);
  if (index == 0) {
    // Bit 1 of "campaign" marks the first mission after training, so bit 0 is not checked here.
    return (campaign & 2) == 0 ? 0 : 1;
  }
  if (index == 1) {
    // bits 1 to 9 mark the completed campaign missions
    return Integer.bitCount(campaign & 0x3fe);
  }
  if (index == 2 || index == 3) {
    // The animal count is a long, but it is clamped to the target before the cast, so the int
    // stays in range and a card never shows more than its target.
    return (int) Math.min(achievementTargets[index], achievementProgress.getLong("animals", 0L));
  }
  if (index == 4) {
    return achievementProgress.getBoolean("perfect", false) ? 1 : 0;
  }
  // Indexes 5 to 7 share the best wave reached. For example, wave 12 gives 5/5, 10/10 and 12/25.
  return min(achievementTargets[index], achievementProgress.getInt("wave", 0));
}

public void queueAchievementUnlocks(int before, int after) {
  // Bit i of each mask stands for achievement i. Only bits set in after and not in before are
  // queued. For example, before = 0b0001 and after = 0b0101 gives 0b0100, which queues index 2
  // once.
  int newlyEarned = after & ~before;
  for (int i = 0; i < achievementNames.length; i++) {
    // Shift binds tighter than &, so this tests bit i. Bits at or above achievementNames.length
    // are ignored.
    if ((newlyEarned & 1 << i) != 0) {
      achievementNotifications.add(i);
    }
  }
}

/**
 * Held key flags are cleared so a key still down on leaving a screen does not carry into the next
 * one.
 */
public void showLocalAchievements() {
  fire2Pressed = false;
  firePressed = false;
  rightPressed = false;
  leftPressed = false;
  downPressed = false;
  upPressed = false;
  currentScreen = GameScreen.ACHIEVEMENTS;
}

public boolean achievementsBackHovered() {
  // The hit box covers 30 to 70 percent of the width and 86 to 97 percent of the height, around
  // the BACK label drawn at 91.5 percent.
  return mouseY >= height * 0.86f && mouseY <= height * 0.97f && mouseX >= width * 0.3f && mouseX <= width * 0.7f;
}

public void achievementsMenuHandler() {
  if (achievementsBackHovered()) {
    backToTitleScreen();
  }
}

public void drawLocalAchievements() {
  // HUD mode plus resetMatrix draws in plain screen pixels and drops the centre translate from
  // draw().
  cam.beginHUD();
  pushMatrix();
  resetMatrix();
  pushStyle();
  background(0);
  pushMatrix();
  pushStyle();
  // Stars expect a centred origin, so it is restored only for them.
  translate(width / 2, height / 2);
  drawStars(g);
  popStyle();
  popMatrix();
  textFont(gameFont);
  textAlign(CENTER, CENTER);
  fill(210, 240, 218);
  textSize(height * 0.055f);
  uiText("ACHIEVEMENTS", width * 0.5f, height * 0.065f);
  fill(151, 174, 158);
  textSize(height * 0.026f);
  // The total of 8 must match the number of achievements.
  uiText(tr("{0} / {1} unlocked", Integer.bitCount(earnedAchievementMask()), 8), width * 0.5f, height * 0.125f);
  fill(150, 255, 210);
  textSize(height * 0.023f);
  uiText(g, selectedRescueRecord(), width * 0.5f, height * 0.16f, width * 0.9f);
  float gap = width * 0.025f;
  float cardW = width * 0.445f;
  float cardH = height * 0.145f;
  // two columns of achievement cards
  for (int i = 0; i < 8; i++) {
    // The layout is 0.0425 + 0.445 + 0.025 + 0.445 + 0.0425 = 1.0 of the width, so the two columns
    // are centred. i % 2 picks the column.
    float x = width * 0.0425f + i % 2 * (cardW + gap);
    // i / 2 picks one of four rows. The last row ends at 0.67 + 0.145 = 0.815 of the height, above
    // the BACK area.
    float y = height * 0.19f + i / 2 * height * 0.16f;
    int value = achievementValue(i);
    int target = achievementTargets[i];
    boolean earned = value >= target;
    stroke(earned ? color(96, 171, 117) : color(48, 67, 55));
    fill(earned ? color(22, 49, 32) : color(16, 28, 22));
    rectMode(CORNER);
    rect(x, y, cardW, cardH, height * 0.012f);
    float pad = cardW * 0.035f;
    textAlign(LEFT, CENTER);
    fill(earned ? color(184, 246, 180) : color(226, 232, 228));
    textSize(height * 0.032f);
    uiText(g, achievementNames[i], x + pad, y + cardH * 0.21f, cardW - pad * 2);
    fill(170, 185, 175);
    textSize(height * 0.021f);
    uiText(g, achievementDescriptions[i], x + pad, y + cardH * 0.47f, cardW - pad * 2);
    textSize(height * 0.022f);
    fill(earned ? color(174, 236, 173) : color(160, 176, 165));
    uiText(g, earned ? tr("Unlocked") : tr("In progress"), x + pad, y + cardH * 0.7f, cardW * 0.58f);
    textAlign(RIGHT, CENTER);
    uiText(g, value + " / " + target, x + cardW - pad, y + cardH * 0.7f, cardW * 0.32f);
    noStroke();
    fill(42, 60, 48);
    rect(x + pad, y + cardH * 0.86f, cardW - 2 * pad, cardH * 0.045f);
    fill(earned ? color(140, 221, 142) : color(76, 148, 113));
    // The bar fills value/target of the track. It never overflows, because achievementValue clamps
    // every value to its target.
    rect(x + pad, y + cardH * 0.86f, (cardW - 2 * pad) * value / target, cardH * 0.045f);
  }
  textAlign(CENTER, CENTER);
  textSize(height * 0.035f);
  fill(194, 226, 199);
  if (achievementsBackHovered()) {
    fill(223 + randomBetween(-32, 32), 223 + randomBetween(-32, 32), 223 + randomBetween(-32, 32));
    uiText("BACK", width * 0.5f + randomBetween(-5, 5), height * 0.915f + randomBetween(-5, 5));
  } else {
    uiText("BACK", width * 0.5f, height * 0.915f);
  }
  popStyle();
  popMatrix();
  cam.endHUD();
}
  public void drawAchievementNotification() {
    int now = millis();
    // Clamped to 100 ms so a long frame cannot use up the 3500 ms notice at once. The tick is
    // stored before the screen check, so time on LOADING or STARTUP is not counted.
    int elapsed = constrain(now-achievementNoticeLastTick, 0, 100);
    achievementNoticeLastTick=now;
    if (currentScreen==GameScreen.LOADING || currentScreen==GameScreen.STARTUP) return;
    if (achievementNotice<0 && !achievementNotifications.isEmpty()) {
      achievementNotice = achievementNotifications.remove(0);
      achievementNoticeRemaining = 3500;
    }
    if (achievementNotice<0) return;
    achievementNoticeRemaining -= elapsed;
    cam.beginHUD();
    pushMatrix();
    resetMatrix();
    pushStyle();
    float w = min(width*0.48f, height*0.95f), h = height*0.12f;
    float x = width-w-width*0.025f, y = height*0.025f;
    rectMode(CORNER);
    stroke(124, 215, 144);
    fill(15, 37, 23, 245);
    rect(x, y, w, h, height*0.012f);
    textFont(gameFont);
    textAlign(LEFT, CENTER);
    fill(137, 204, 151);
    textSize(height*0.023f);
    uiText(g, "Achievement unlocked", x+w*0.045f, y+h*0.30f, w*0.91f);
    fill(233, 249, 226);
    textSize(height*0.034f);
    uiText(g, achievementNames[achievementNotice], x+w*0.045f, y+h*0.67f, w*0.91f);
    popStyle();
    popMatrix();
    cam.endHUD();
    // Cleared after drawing, so every notice appears for at least one frame.
    if (achievementNoticeRemaining<=0) achievementNotice = -1;
  }

  public synchronized void initializeAchievements() {
    achievementProgress = prefs!=null && prefs.hasKey("achievements") ? prefs.getJSONObject("achievements") : new JSONObject();
  }

  public synchronized void beginAchievementAttempt() {
    achievementAttempt = !devMode && !attractActive && !bossPreviewActive && !epiloguePreviewPending;
    achievementStartingAnimals = animalCount();
  }

  public synchronized void finishAchievementAttempt(boolean success) {
    // Checked again at the end because dev mode or a preview may have begun after the attempt
    // started.
    boolean eligible = achievementAttempt && !devMode && !attractActive && !bossPreviewActive;
    achievementAttempt = false;
    if (!eligible || !success) return;
    // Masks from before and after let only newly earned achievements be queued.
    int before = earnedAchievementMask();
    recordAchievementCompletion(waveAttack, level, animalCount(), achievementStartingAnimals);
    queueAchievementUnlocks(before, earnedAchievementMask());
    if (prefs!=null) {
      prefs.setJSONObject("achievements", achievementProgress);
      saveSettings(prefs);
    }
  }

  public synchronized void recordAchievementCompletion(boolean wave, int completedLevel, int saved, int starting) {
    // Campaign level 0 never counts toward progress; wave runs of any level do.
    if (!wave && completedLevel==0) return;
    long animals = achievementProgress.getLong("animals", 0);
    // The total is capped at 1000, the highest animal threshold. Negative counts add nothing.
    achievementProgress.setLong("animals", Math.min(1000L, animals+Math.max(0, saved)));
    // A perfect run needs at least one animal at the start and all of them saved.
    if (starting>0 && saved==starting) achievementProgress.setBoolean("perfect", true);
    // Wave progress stores the best level reached plus one, so completing wave level 4 records 5.
    if (wave) achievementProgress.setInt("wave", max(achievementProgress.getInt("wave", 0), completedLevel+1));
    else if (completedLevel>=1 && completedLevel<=9) achievementProgress.setInt("campaign", achievementProgress.getInt("campaign", 0)|(1<<completedLevel));
  }

  public synchronized int earnedAchievementMask() {
    int mask=0;
    int campaign=achievementProgress.getInt("campaign", 0);
    if ((campaign & 2)!=0) mask|=1;
    // 0x3FE is bits 1 to 9, meaning every campaign level from 1 to 9 is done.
    if ((campaign & 0x3FE)==0x3FE) mask|=2;
    if (achievementProgress.getLong("animals", 0)>=100) mask|=4;
    if (achievementProgress.getLong("animals", 0)>=1000) mask|=8;
    if (achievementProgress.getBoolean("perfect", false)) mask|=16;
    int wave=achievementProgress.getInt("wave", 0);
    if (wave>=5) mask|=32;
    if (wave>=10) mask|=64;
    if (wave>=25) mask|=128;
    return mask;
  }
  public void drawLateCloud(float center, float baseline, float span, float depth, int seed, int shade, float opacity) {
  for (int half=0; half < 2; half++) {
    beginShape(QUAD_STRIP);
    for (int j=0; j <= 64; j++) {
      float t=j / 64.0f;
      // max(0, …) keeps a slightly negative sin near t=1 from turning pow into NaN. The envelope
      // is 0 at both ends, so the cloud tapers.
      float envelope=pow(max(0, sin(t * PI)), 0.7f);
      float billow=0.65f+0.22f * sin(t * 19 + seed)+0.13f * sin(t * 43 + seed * 3);
      float x=(center+(t-0.5f)*span) * width;
      float top=baseline-envelope * depth*billow;
      float core=baseline-envelope * depth*0.22f;
      float bottom=baseline+envelope * depth*0.17f;
      // The upper half fades from clear at the top to full at the core line. The lower half fades
      // from the core to clear at the bottom.
      fill(shade, half == 0 ? 0 : opacity*envelope);
      vertex(x, (half == 0 ? top : core) * height);
      fill(shade, half == 0 ? opacity*envelope : 0);
      vertex(x, (half == 0 ? core : bottom) * height);
    }
    endShape();
  }
}
  public void drawFractureStone(float side, float thickness, float fade, int seed) {
  float h = side*0.5f, t = thickness*0.5f;
  int haze = 0xFF39282E;
  // Each colour blends from haze by fade, so fade 0 draws the whole stone in the haze colour.
  int top = lerpColor(haze, 0xFF80736C, fade * (0.55f + duskHash(seed, 21)*0.25f));
  int dark = lerpColor(haze, 0xFF25222A, fade);
  int warm = lerpColor(haze, 0xFF946446, fade * 0.7f);
  noStroke();
  // QUADS needs vertex counts in multiples of four. The dark run holds two faces, back (-z) and
  // left (-x).
  beginShape(QUADS);
  fill(dark);
  vertex(-h, -t, -h); vertex(h, -t, -h); vertex(h, t, -h); vertex(-h, t, -h); vertex(-h, -t, -h);
  vertex(-h, -t, h); vertex(-h, t, h); vertex(-h, t, -h);
  fill(warm);
  vertex(-h, t, -h); vertex(h, t, -h); vertex(h, t, h); vertex(-h, t, h);
  vertex(h, -t, -h); vertex(h, -t, h); vertex(h, t, h); vertex(h, t, -h);
  fill(top);
  vertex(-h, -t, -h); vertex(h, -t, -h); vertex(h, -t, h); vertex(-h, -t, h);
  fill(lerpColor(dark, top, 0.55f));
  vertex(-h, -t, h); vertex(h, -t, h); vertex(h, t, h); vertex(-h, t, h);
  endShape();
}
  public void updateAttractMode() {
  if (attractActive) {
    if (currentScreen == GameScreen.LOADING) {
      // While a level loads, an exit request waits until the load has signalled ready or failure,
      // so nothing is torn down mid-load.
      if (attractExitPending && (levelLoadReady || levelLoadFailure != null)) finishAttractMode();
      return;
    }
    // attractStarted stays 0 until the pilot first runs, so the 45 s limit counts gameplay only,
    // not loading.
    if (attractExitPending || attractFinished || attractStarted != 0 && millis() - attractStarted >= ATTRACT_DEMO_MS) finishAttractMode();
    return;
  }
  // Any of these conditions restarts the 20 s idle countdown.
  if (currentScreen != GameScreen.TITLE || gameInProgress || !dialogText.equals("") || !focused || keyPressed || mousePressed) {
    attractIdleSince = millis();
    return;
  }
  if (millis() - attractIdleSince < ATTRACT_IDLE_MS) return;
  attractSavedLevel = level;
  attractSavedWaveAttack = waveAttack;
  attractActive = true;
  attractFinished = false;
  attractExitPending = false;
  attractStarted = 0;
  level = attractNextLevel;
  // Demos cycle through at most the first five levels; with ten levels they go 0,1,2,3,4,0.
  attractNextLevel = (attractNextLevel + 1)%min(5, levels.length);
  waveAttack = false;
  resetAttractControls();
  if (sndMenuAmbience != null) sndMenuAmbience.stop();
  noCursor();
  camera();
  loadLevelWithLoadingScreen();
}
  public boolean attractInput() {
  attractIdleSince = millis();
  if (!attractActive) return false;
  attractExitPending = true;
  // During loading only the pending flag is set; the LOADING branch of updateAttractMode finishes
  // the demo later.
  if (currentScreen != GameScreen.LOADING) finishAttractMode();
  return true;
}
  public void resetAttractControls() {
  attractTarget=null; 
  attractWantedAimY=0; 
  attractWantedAimX=0;
  attractAimY=0; 
  attractAimX=0; 
  attractBurstRemaining=0; 
  attractNextShot=0; 
  attractNextDecision=0;
  attractLastPilotFrame=0; 
  attractNextMove=0; 
  // Cleared so keys or swipes held by the pilot do not carry over into real play.
  fire2Pressed=firePressed=rightPressed=leftPressed=downPressed=upPressed=false;
  aimSwiping=swiping=false; 
  swipeStart=currentSwipe=null; 
  vzTarget=vxTarget=vz=vx=0; 
  vzStabilizing=vxStabilizing=vzMoving=vxMoving=false;
  paused=uapsFrozen=false; 
  bulletCooldownTimer=locZcorrected=locXcorrected=0;
}
  public void finishAttractMode() {
  if (currentSong != null) { 
    currentSong.stop(); 
    currentSong = null; 
  }
  if (UAPs != null) for (UAP ship : UAPs) if (ship != null) ship.dispose();
  // Load flags are cleared so a stale ready or failure cannot act on the next load.
  levelLoadReady = false; 
  levelLoadFailure = null; 
  attractFinished = false; 
  attractExitPending = false;
  attractActive = false; 
  gameInProgress = false; 
  level = attractSavedLevel; 
  waveAttack = attractSavedWaveAttack;
  resetAttractControls(); 
  levelPassed = levelFailed = false; 
  titleScreenMenuItems[MAIN_MENU_ID_PLAY].text = "PLAY"; 
  titleScreenMenuItems[MAIN_MENU_ID_WAVEATTACK].text = "WAVE ATTACK";
  updateCurrentLevelSettingsItem(); 
  backToTitleScreen(); 
  attractIdleSince = millis(); 
  camera(); 
  cursor();
  if (musicOn && sndMenuAmbience != null) sndMenuAmbience.loop();
}
  public void runAttractPilot() {
  int now = millis();
  if (attractStarted == 0) attractStarted = now;
  // First frame assumes 1/60 s; after that the step is capped at 50 ms, so a stall cannot swing
  // the aim in one jump.
  float dt = attractLastPilotFrame == 0 ? 0.016666668f : constrain((now-attractLastPilotFrame)/1000.0f, 0, 0.05f);
  attractLastPilotFrame = now;
  if (attractTarget != null && (attractTarget.isBlowedUp || attractTarget.isBlowingUp || attractTarget.isBlowingUp2)) attractTarget = null;
  if (now >= attractNextDecision) {
    // The target and movement keys are reconsidered every 550–850 ms, not every frame.
    attractNextDecision = now + (int)random(550, 850);
    if (attractTarget == null) {
      float nearest = Float.MAX_VALUE;
      for (UAP ship : UAPs) if (ship.hasDispatched && !ship.isBlowedUp && !ship.isBlowingUp && !ship.isBlowingUp2) {
        float distance = PVector.dist(player, ship.loc);
        if (distance < nearest) { 
          nearest = distance; 
          attractTarget = ship; 
        }
      }
      // After a new target is picked, the first shot waits 1000–1600 ms.
      attractNextShot = now + (int)random(1000, 1600); 
      attractBurstRemaining=0;
    }
    leftPressed=rightPressed=downPressed=upPressed=false;
    if (attractTarget != null) {
      PVector delta = PVector.sub(attractTarget.loc, player);
      // Aim is lateral offset over depth. Depth is held at 200 or more so a close target, or one
      // behind the player, cannot push the ratio to extremes before clamping.
      float depth=max(200, -delta.z);
      attractWantedAimX=constrain((delta.x+random(-170, 170))/depth, -0.65f, 0.65f);
      attractWantedAimY=constrain((delta.y+random(-95, 95))/depth, -0.5f, 0.5f);
      leftPressed=delta.x < -240; 
      rightPressed=delta.x > 240;
      // Forward and back keep the target between z -1100 and -550.
      upPressed=attractTarget.loc.z < -1100; 
      downPressed=attractTarget.loc.z > -550;
    }
  }
  // Releasing both keys behaves like a key-up, easing velocity back to zero.
  if (!leftPressed && !rightPressed) { 
    vxMoving=false; 
    vxTarget=0; 
    vxStabilizing=true; 
  }
  if (!upPressed && !downPressed) { 
    vzMoving=false; 
    vzTarget=0; 
    vzStabilizing=true; 
  }
  // Aim slews at no more than 0.38 per second; with a 50 ms step it moves 0.019 at most.
  attractAimX += constrain(attractWantedAimX-attractAimX, -dt*ATTRACT_AIM_SPEED, dt*ATTRACT_AIM_SPEED);
  attractAimY += constrain(attractWantedAimY-attractAimY, -dt*ATTRACT_AIM_SPEED, dt*ATTRACT_AIM_SPEED);
  // This is the eye distance of the default camera, so zero aim gives the normal view. Aim ratios
  // times eyeZ move the look point across the z=0 plane.
  float eyeZ = height/2.0f/tan(PI/6);
  camera(width/2.0f, height/2.0f, eyeZ, width/2.0f+attractAimX*eyeZ, height/2.0f+attractAimY*eyeZ, 0, 0, 1, 0);
  boolean settled = abs(attractWantedAimX-attractAimX) < 0.07f && abs(attractWantedAimY-attractAimY) < 0.07f;
  // Shots go only once the aim is within 0.07 of its goal and the target is at least 200 units
  // further along -z than the player.
  if (attractTarget != null && settled && now >= attractNextShot && bulletCooldownTimer==0 && attractTarget.loc.z < player.z-200 && !attractFinished) {
    // random(2, 4) truncates to 2 or 3 shots per burst, spaced 350–550 ms, then a 1500–2400 ms
    // pause.
    if (attractBurstRemaining==0) attractBurstRemaining=(int)random(2, 4);
    fire(); 
    attractBurstRemaining--;
    attractNextShot=now+(attractBurstRemaining == 0 ? (int)random(1500, 2400) : (int)random(350, 550));
  }
}
  public void drawAttractOverlay() {
  cam.beginHUD(); 
  pushStyle(); 
  textFont(titleFont); 
  textAlign(CENTER);
  textSize(constrain(width/40.0f, 20, 42)); 
  fill(255); 
  text("DEMO", width/2.0f, 55);
  textSize(constrain(width/65.0f, 16, 28)); 
  text("Press any key or move the mouse to return", width/2.0f, height-40); 
  popStyle(); 
  cam.endHUD();
}
  public void startAttributions(boolean ending) {
  stopAttributionMusic(); stopAttributionSound();
  if (attributionCredits == null) attributionCredits=loadJSONArray("animal-credits.json");
  attributionEnding=ending; 
  attributionPaused=false; 
  attributionIndex=0; 
  attributionLastClick=millis(); 
  resetAttributionCard();
  if (sndMenuAmbience != null) sndMenuAmbience.stop();
  // In the ending run, any animal sound still playing is stopped first.
  if (ending) for (SoundFile sound : new SoundFile[]{sndMoo, sndBugawwwk, sndBaaah, sndOink, sndWhale, sndCroak}) if (sound != null) sound.stop();
  currentScreen=GameScreen.ATTRIBUTIONS;
  // A null musicOn counts as off here.
  if (ending && Boolean.TRUE.equals(musicOn)) startAttributionMusic(); 
  cursor();
}
  public void resetAttributionCard() {
  stopAttributionSound(); 
  attributionModel=null; 
  attributionPlayed=false; 
  attributionLoaded=false;
  attributionElapsed=0; 
  attributionLastShot=-1; 
  attributionLastTick=millis();
}
  public void stopAttributionSound() {
  if (attributionSound != null) { 
    attributionSound.stop(); 
    attributionSound=null; 
  }
}
  public void leaveAttributions() {
  stopAttributionMusic(); stopAttributionSound(); 
  attributionModel=null;
  if (attributionEnding) { 
    level=0; 
    paused=false; 
    firstLoop=true; 
  }
  camera(); 
  perspective(); 
  backToTitleScreen(); 
  if (musicOn && sndMenuAmbience != null) sndMenuAmbience.loop();
}
  public int attributionCardCount() { 
  // The ending run adds the cast cards and a final soundtrack card after the animals.
  return attributionEnding ? SOUNDTRACK_CREDIT+1 : attributionAnimals.length; 
}
  public void stepAttribution(int direction) {
  int count=attributionCardCount();
  // In the ending run, stepping past the last card leaves the screen rather than wrapping.
  if (attributionEnding && attributionIndex+direction >= count) { 
    leaveAttributions(); 
    return; 
  }
  // Adding count keeps the index non-negative when stepping back from card 0.
  attributionIndex=(attributionIndex+direction+count)%count; 
  resetAttributionCard();
}
  public float attributionOpacity(int elapsed) {
  // Fades in over the first 1400 ms and out over the last 1400 ms of a 14 s card; smoothstep
  // follows. At 700 ms a=0.5 gives 0.5. Outside 0–14000 the result is 0.
  float a=constrain(min(elapsed/PApplet.parseFloat(ATTRIBUTION_FADE_MS), (ATTRIBUTION_CARD_MS-elapsed)/PApplet.parseFloat(ATTRIBUTION_FADE_MS)), 0, 1); 
  return a*a*(3-2*a);
}
  /**
   * low and high must start at opposite extremes. Child shapes are folded in recursively.
   */
  public void attributionBounds(PShape model, PVector low, PVector high) {
  for (int v=0; v < model.getVertexCount(); v++) {
    PVector p=model.getVertex(v); 
    low.x=min(low.x, p.x); 
    low.y=min(low.y, p.y); 
    low.z=min(low.z, p.z);
    high.x=max(high.x, p.x); 
    high.y=max(high.y, p.y); 
    high.z=max(high.z, p.z);
  }
  for (int c=0; c < model.getChildCount(); c++) attributionBounds(model.getChild(c), low, high);
}
  public void loadAttributionCard() {
  // Set before loading, so a failed asset is not tried again every frame.
  attributionLoaded=true;
  if (attributionIndex < CAST_SKYHORSE) {
    try {
      attributionModel=loadShape(attributionModels[attributionIndex]);
      if (attributionModel != null) {
        if (attributionIndex == 0) applyTextureRecursive(attributionModel, loadImage("cowtexture.png"));
        PVector low=new PVector(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE), 
          high=new PVector(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        attributionBounds(attributionModel, low, high);
        attributionCenter=PVector.add(low, high).mult(0.5f);
        // The radius is never below 0.001, so a model with no extent still gives a positive
        // radius.
        attributionRadius=max(0.001f, PVector.dist(low, high)*0.5f);
      }
      if (soundOn) attributionSound=new SoundFile(this, attributionSounds[attributionIndex]);
    } 
    catch (RuntimeException failure) { 
      System.err.println("Attribution asset: "+failure.getMessage()); 
    }
  }
  // Cast cards from CAST_SAUCER up to the soundtrack card share one sound. Other cast cards load
  // nothing here.
  if (attributionIndex >= CAST_SAUCER && attributionIndex<SOUNDTRACK_CREDIT && soundOn) {
    try { 
      attributionSound=new SoundFile(this, "pew.wav"); 
    } 
    catch (RuntimeException failure) { 
      System.err.println("Attribution sound: "+failure.getMessage()); 
    }
  }
  attributionLastTick=millis();
}
  public float attributionShipX(float seconds) { 
  return width*0.5f+sin(seconds*0.75f)*width*0.035f; 
}
  public float attributionShipY(float seconds) { 
  return height*0.32f+sin(seconds*1.3f)*height*0.012f; 
}
	// The Carrier card sits between the Gunner and the Caldera.
	final int CAST_SAUCER = CAST_QUADDIE + 1, CAST_RING = CAST_SAUCER + 1, CAST_ABDUCTOR = CAST_RING + 1, CAST_GUNNER = CAST_ABDUCTOR + 1, CAST_CALDERA = CAST_GUNNER + 2;
	/**
	 * Animal and cast cards come first, 6 + 9 = 15 of them; the soundtrack card follows.
	 */
	final int SOUNDTRACK_CREDIT = CAST_SKYHORSE + attributionCast.length;
	/**
	 * A radius of 1 keeps the model scale finite before any card has loaded.
	 */
	JSONArray attributionCredits;
	/**
	 * -1 means no shot has fired yet, so the scan starts at shot 0.
	 */
	int attributionLastShot = -1;
	/**
	 * Starting at -1000 lets the first click pass the 300 ms debounce.
	 */
	int attributionIndex, attributionElapsed, attributionLastTick, attributionLastClick = -1000;

	// Saucer and ring ship fire two single shots; the bosses fire two volleys of four.
	public int attributionShotTime(int shot) {
		if (attributionIndex < CAST_SAUCER) return -1;
		// Saucer and ring ship fire at 3500 and 9500 ms.
		if (attributionIndex < CAST_ABDUCTOR) return shot < 2 ? 3500 + shot * 6000 : -1;
		// Boss volleys launch at 3500, 4150, 4800 and 5450 ms, then at 9900, 10550, 11200 and
		// 11850 ms. The last one ends at 12950 ms, inside the 14000 ms card.
		return shot < 8 ? 3500 + (shot / 4) * 6400 + (shot % 4) * 650 : -1;
	}
	public void updateAttributionShots() {
		if (attributionPaused || !focused || attributionIndex < CAST_SAUCER) return;
		for (int shot = attributionLastShot + 1; shot < 8; shot++) {
			int launch = attributionShotTime(shot);
			if (launch < 0 || launch > attributionElapsed) break;
			// Only shots launched less than 300 ms ago play a sound. A larger jump in elapsed time
			// marks the missed shots as fired silently instead of playing them all at once.
			attributionLastShot = shot; if (attributionElapsed - launch < 300) playSound(attributionSound);
		}
	}
	public void drawAttributionShots() {
		if (attributionIndex < CAST_SAUCER) return; pushStyle(); noLights();
		for (int shot = 0; shot < 8; shot++) {
			int launch = attributionShotTime(shot), age = attributionElapsed - launch;
			if (launch < 0 || age < 0 || age >= 1100) continue;
			// Depth grows from 1 at launch to 1 / 0.08 = 12.5 on arrival, so bullets swell and
			// their lanes spread as they approach.
			float progress = age / 1100f, depth = 1 / (1 - progress * 0.92f);
			// Caldera fires 7 lanes and Gunner 5. Abductor and Carrier fire 3, and the saucer and
			// ring ship fire 1.
			int spread = attributionIndex == CAST_CALDERA ? 3 : attributionIndex == CAST_GUNNER ? 2 : attributionIndex >= CAST_ABDUCTOR ? 1 : 0;
			for (int lane = -spread; lane <= spread; lane++) { pushMatrix();
				// The start point is the ship's position at launch time, so a shot does not follow
				// the ship after it is fired.
				float x = attributionShipX(launch / 1000f) + lane * height * 0.014f * depth; float y = lerp(attributionShipY(launch / 1000f), height * 0.43f, progress);
				translate(x, y, 200 + progress * 100); scale(height * 0.00045f * depth); shape(uapBullet); popMatrix();
			}
		}
		popStyle();
	}

	public void drawAttributionModel() {
		// Taking the smaller of the two limits fits both wide and tall windows.
		pushMatrix(); float t = attributionElapsed / 1000f, size = min(width * 0.30f, height * 0.215f);
		if (attributionIndex < CAST_SKYHORSE) { translate(width * 0.5f, height * 0.32f, 0); rotateX(0.24f); rotateY(0.55f + t * 0.18f);
			// Index 1 is the Chicken and 5 the Frog in attributionAnimals; every other animal
			// model is mirrored in y. Centering comes after the scale, in model units.
			if (attributionModel != null) { scale(size / attributionRadius); if (attributionIndex == 1) { rotateX(HALF_PI); rotateY(PI); rotateZ(PI * 3); } else if (attributionIndex != 5) scale(1, -1, 1); translate(-attributionCenter.x, -attributionCenter.y, -attributionCenter.z); shape(attributionModel); }
		} else if (attributionIndex < CAST_QUADDIE) { translate(width * 0.5f, height * 0.32f, 0); rotateX(-0.22f); rotateY(0.35f + t * 0.18f);
			if (attributionIndex == CAST_SKYHORSE) { scale(size / 92f); drawSkyhorse(t); } else { scale(size / 125f); translate(36, 0, 0); drawSkyHammerhead(t); }
		} else if (attributionIndex == CAST_QUADDIE) { translate(width * 0.5f + sin(t * 0.9f) * size * 0.035f, height * 0.32f + sin(t * 1.8f) * size * 0.065f, 0); rotateX(-0.38f + sin(t * 1.1f) * 0.035f); rotateZ(sin(t * 1.4f) * 0.025f); rotateY(PI + 0.4f + sin(t * 0.7f) * 0.08f); scale(size / 250f); translate(0, -250, -50); shape(quadcopterShape);
			float props = t * propSpinSpeed * 60; drawTitleProp(g, -200, 0, props); drawTitleProp(g, 200, 0, -props); drawTitleProp(g, -200, 100, props); drawTitleProp(g, 200, 100, -props);
		} else { translate(attributionShipX(t), attributionShipY(t), 0); rotateX(0.24f);
			if (attributionIndex < CAST_ABDUCTOR) { float spin = t * 0.25f * 60; if (attributionIndex == CAST_SAUCER) { scale(size / 90f); scale(1.66f, 0.5f, 1.66f); rotateY(spin); shape(uap); } else { scale(size / 100f); rotateY(spin); rotateX(spin); shape(uap2); } }
			else { scale(size / 360f); boolean finalBoss = attributionIndex == CAST_CALDERA; if (finalBoss) scale(1.3f); int variant = finalBoss ? 1 : attributionIndex - CAST_ABDUCTOR;
				// Phase runs on a 6400 ms cycle from 1700 ms, the same spacing as the boss
				// volleys. The first volley at 3500 ms is 1700 + 1800, so shots leave as the
				// warning ends, and the second at 9900 ms is one cycle later. Before 1700 ms the
				// phase is 0.
				int accent = variant == 0 ? color(70, 240, 195) : variant == 1 ? color(255, 175, 70) : color(135, 160, 255); float phase = Math.max(0, attributionElapsed - 1700) % 6400; boolean warning = phase < 1800, exposed = phase >= 3800;
				// Open eases toward 1 once exposed; 500 ms in it is 1 - e^-2, about 0.86. Until
				// 8100 ms (1700 + 6400) the first cycle stays shut, and later cycles close with an
				// exp decay from phase 0.
				float open = exposed ? 1 - exp(-(phase - 3800) * 0.004f) : attributionElapsed < 8100 ? 0 : exp(-phase * 0.004f); int signal = exposed ? color(90, 255, 225) : warning ? color(255, 75, 35) : accent;
				drawMothershipPortrait(variant, open, t * 0.4f, accent, signal); }
		}
		popMatrix(); drawAttributionShots();
	}

	public void attributions() {
		if (!attributionLoaded) loadAttributionCard(); int now = millis();
		// Losing focus pauses the card, and it stays paused after focus returns. The tick is
		// updated even while paused, so paused time is never added to elapsed later.
		if (!focused && !attributionPaused) toggleAttributionPause(); if (!attributionPaused && focused) attributionElapsed += Math.max(0, now - attributionLastTick); attributionLastTick = now;
		// Each card lasts 14 s, then advances; this frame draws nothing.
		if (attributionElapsed >= ATTRIBUTION_CARD_MS) { stepAttribution(1); return; }
		if (!attributionPlayed && !attributionPaused && focused && attributionElapsed >= ATTRIBUTION_FADE_MS) { attributionPlayed = true; if (attributionIndex < CAST_SKYHORSE) playSound(attributionSound); }
		// During the last 1400 ms the sound's volume follows the card's fade.
		if (attributionSound != null && attributionElapsed > ATTRIBUTION_CARD_MS - ATTRIBUTION_FADE_MS) attributionSound.amp(soundVolume * attributionOpacity(attributionElapsed)); boolean soundtrackCredit = attributionIndex >= SOUNDTRACK_CREDIT;
		pushStyle(); pushMatrix(); camera(); ortho(); background(10, 17, 24); hint(ENABLE_DEPTH_TEST); hint(ENABLE_DEPTH_MASK);
		// Glow rings go from the largest and darkest to the smallest and brightest with depth
		// testing off, so each ring paints over the last. Ring 40 matches the background colour.
		// Depth testing is turned back on before the model is drawn.
		if (!soundtrackCredit) { updateAttributionShots(); noLights(); noStroke(); ellipseMode(CENTER); hint(DISABLE_DEPTH_TEST); hint(DISABLE_DEPTH_MASK); for (int ring = 40; ring >= 1; ring--) { float glow = 1 - ring / 40f; fill(10 + glow * 42, 17 + glow * 47, 24 + glow * 55); ellipse(width * 0.5f, height * 0.32f, height * 0.58f * ring / 40f, height * 0.40f * ring / 40f); } hint(ENABLE_DEPTH_TEST); hint(ENABLE_DEPTH_MASK); ambientLight(210, 210, 220); directionalLight(150, 145, 135, -0.3f, 0.6f, -1); noStroke(); fill(255); drawAttributionModel(); }
		noLights(); popMatrix(); camera(); perspective(); cam.beginHUD(); hint(DISABLE_DEPTH_TEST); hint(DISABLE_DEPTH_MASK); textFont(gameFont); textAlign(CENTER, CENTER); rectMode(CORNER);
		if (soundtrackCredit) drawSoundtrackCredit(); else drawCastCredit();
		// The fade overlay covers only the top 86% of the screen, leaving the buttons unfaded.
		fill(0, 255 * (1 - attributionOpacity(attributionElapsed))); rect(0, 0, width, height * 0.86f);
		fill(150); textSize(height * 0.019f); uiText(g, (attributionIndex + 1) + " / " + attributionCardCount(), width * 0.5f, height * 0.855f);
		drawAttributionButton(0, "BACK"); drawAttributionButton(1, "<"); drawAttributionButton(2, attributionPaused ? "PLAY" : "||"); drawAttributionButton(3, ">"); cam.endHUD(); hint(ENABLE_DEPTH_MASK); popStyle();
	}
	public void drawSoundtrackCredit() { float x = width * 0.5f, maxWidth = width * 0.88f; textSize(height * 0.040f); fill(190); uiText(g, tr("Game concept, level design, and custom 3D engine"), x, height * 0.22f, maxWidth); textSize(height * 0.065f); fill(240, 235, 215); uiText(g, "Quiet Lantern", x, height * 0.34f, maxWidth); textSize(height * 0.032f); fill(220); uiText(g, tr("Original soundtrack composed, mixed, and produced by Quiet Lantern"), x, height * 0.50f, maxWidth); attributionLink("https://quiet-lantern.example", "https://quiet-lantern.example", x, height * 0.71f, maxWidth); }
	public void drawCastCredit() { textSize(height * 0.048f); fill(240, 235, 215); String name = attributionIndex < CAST_SKYHORSE ? tr(attributionAnimals[attributionIndex]) : tr(attributionCast[attributionIndex - CAST_SKYHORSE]); uiText(g, name, width * 0.5f, height * 0.085f, width * 0.90f);
		// attributionCredits needs one entry per animal card, in attributionAnimals order.
		if (attributionIndex < CAST_SKYHORSE) { JSONObject credit = attributionCredits.getJSONObject(attributionIndex); drawAttributionCredit(credit, "model", width * 0.26f); drawAttributionCredit(credit, "sound", width * 0.74f); }
		else { textSize(height * 0.029f); String creator = attributionIndex < CAST_QUADDIE ? "GPT-6 Astra" : attributionIndex == CAST_RING ? "Quiet Lantern · AI assistance: OpenAI GPT" : attributionIndex >= CAST_ABDUCTOR ? "Quiet Lantern · AI assistance: GPT-6 Astra" : "Quiet Lantern"; uiText(g, tr("{0} · 3D model by {1}", name, creator), width * 0.5f, height * (attributionIndex == CAST_SAUCER ? 0.62f : 0.65f), width * 0.88f); if (attributionIndex == CAST_SAUCER) { textSize(height * 0.021f); fill(190); uiText(g, tr("Sphere flattening department"), width * 0.5f, height * 0.665f, width * 0.88f); } if (attributionIndex >= CAST_QUADDIE) attributionLink("https://quiet-lantern.example", "https://quiet-lantern.example", width * 0.5f, height * 0.71f, width * 0.80f); }
	}
	public void drawAttributionCredit(JSONObject credit, String kind, float x) { boolean model = kind.equals("model"); float maxWidth = width * 0.43f; textSize(height * 0.026f); fill(235); uiText(g, tr(model ? "{0} · 3D model by {1}" : "{0} · Sound by {1}", tr(attributionAnimals[attributionIndex]), credit.getString(kind + "Author")), x, height * 0.55f, maxWidth); textSize(height * 0.021f); fill(190); attributionTitle(credit.getString(kind + "Title"), x, height * 0.595f, maxWidth); attributionLink(credit.getString(kind + "Home"), credit.getString(kind + "Home"), x, height * 0.655f, maxWidth); attributionLink(credit.getString(kind + "Source"), credit.getString(kind + "Source"), x, height * 0.700f, maxWidth); attributionLink(credit.getString(kind + "License"), credit.getString(kind + "LicenseUrl"), x, height * 0.745f, maxWidth); fill(155); textSize(height * 0.019f); uiText(g, credit.getString(kind + "Changes"), x, height * 0.795f, maxWidth); }
	/**
	 * Titles of 65 characters or more split at the last space before the midpoint, or at the
	 * midpoint if there is none.
	 */
	public void attributionTitle(String title, float x, float y, float maxWidth) { if (title.length() < 65) { uiText(g, title, x, y, maxWidth); return; } int split = title.lastIndexOf(" ", title.length() / 2); if (split < 1) split = title.length() / 2; uiText(g, title.substring(0, split), x, y - height * 0.012f, maxWidth); uiText(g, title.substring(split).trim(), x, y + height * 0.012f, maxWidth); }
	/**
	 * The URL only picks the colour; an empty one shows the label in grey.
	 */
	public void attributionLink(String label, String url, float x, float y, float maxWidth) { fill(url.length() > 0 ? color(130, 202, 216) : color(170)); textSize(height * 0.022f); uiText(g, label, x, y, maxWidth); }
	/**
	 * Button centres fall at 0.14, 0.38, 0.62 and 0.86 of the width, each 0.20 wide.
	 * attributionClick repeats this geometry, so both must change together.
	 */
	public void drawAttributionButton(int button, String label) { float x = width * (0.14f + button * 0.24f); fill(attributionHit(x, height * 0.925f, width * 0.20f, height * 0.085f) ? color(55, 75, 86) : color(25, 35, 42)); rect(x - width * 0.10f, height * 0.8825f, width * 0.20f, height * 0.085f, 8); fill(230); textSize(height * 0.025f); uiText(g, label, x, height * 0.925f, width * 0.18f); }
	public boolean attributionHit(float x, float y, float w, float h) { return abs(mouseX - x) <= w / 2 && abs(mouseY - y) <= h / 2; }
	public void toggleAttributionPause() { attributionPaused = !attributionPaused; pauseAttributionMusic(attributionPaused); attributionLastTick = millis(); if (attributionPaused && attributionSound != null) attributionSound.stop(); }
	/**
	 * Clicks within 300 ms of the last are ignored, and buttons take priority over links. Links
	 * respond only while the card is at least half visible.
	 */
	public void attributionClick() { if (millis() - attributionLastClick < 300) return; attributionLastClick = millis(); for (int b = 0; b < 4; b++) if (attributionHit(width * (0.14f + b * 0.24f), height * 0.925f, width * 0.20f, height * 0.085f)) { if (b == 0) leaveAttributions(); else if (b == 1) stepAttribution(-1); else if (b == 2) toggleAttributionPause(); else stepAttribution(1); return; } if (attributionOpacity(attributionElapsed) < 0.5f) return; if (attributionIndex >= CAST_SKYHORSE) { if (attributionIndex >= CAST_QUADDIE && attributionHit(width * 0.5f, height * 0.71f, width * 0.80f, height * 0.04f)) openAttributionLink("https://quiet-lantern.example"); return; } JSONObject credit = attributionCredits.getJSONObject(attributionIndex); String[] fields = {"Home", "Source", "LicenseUrl"};
		// Rows at 0.655, 0.700 and 0.745 match the Home, Source and License links drawn by
		// drawAttributionCredit. The License row opens LicenseUrl, not the label text.
		for (int col = 0; col < 2; col++) for (int row = 0; row < 3; row++) if (attributionHit(width * (col == 0 ? 0.26f : 0.74f), height * (0.655f + row * 0.045f), width * 0.43f, height * 0.044f)) openAttributionLink(credit.getString((col == 0 ? "model" : "sound") + fields[row])); }
	/**
	 * Only http and https URLs are opened. The card and its sounds pause before the browser takes
	 * focus.
	 */
	public void openAttributionLink(String url) { if (!url.startsWith("https://") && !url.startsWith("http://")) return; attributionPaused = true; pauseAttributionMusic(true); if (attributionSound != null) attributionSound.stop(); link(url); }
	// Clearing key after ESC keeps the sketch from exiting.
	public void attributionKeyPressed() { if (keyEvent != null && keyEvent.isAutoRepeat()) { if (key == ESC) key = 0; return; }
		if (key == ESC || keyCode == ESC) { key = 0; leaveAttributions(); } else if (keyCode == RIGHT || keyCode == ENTER || keyCode == '\n' || keyCode == '\r') stepAttribution(1); else if (keyCode == LEFT) stepAttribution(-1); else if (key == ' ') toggleAttributionPause(); }

	final String ATTRIBUTION_MUSIC = "ending-cast.mp3";
	public void startAttributionMusic() { attributionMusic = loadMusicTrack(ATTRIBUTION_MUSIC); if (attributionMusic == null) return; attributionMusic.amp(musicVolume); attributionMusic.play(); }
	/**
	 * Clearing the field makes later pause and resume calls do nothing.
	 */
	public void stopAttributionMusic() { if (attributionMusic != null) attributionMusic.stop(); attributionMusic = null; attributionMusicPaused = false; }
	public void pauseAttributionMusic(boolean value) {
		if (attributionMusic == null) return;
		// The paused flag records that this method paused the music. Resuming only restarts music
		// it paused itself, and only when musicOn is TRUE, which also covers null.
		if (value && attributionMusic.isPlaying()) { attributionMusic.pause(); attributionMusicPaused = true; }
		else if (!value && attributionMusicPaused) { if (Boolean.TRUE.equals(musicOn)) attributionMusic.play(); attributionMusicPaused = false; }
	}
	public void clearBlockIndexes() { animalBlocks.clear(); mapBlocks.clear(); updatingBlocks.clear(); }
	public void buildBlockIndexes() {
		clearBlockIndexes();
		for (int z = 0; z < blocks.length; z++) for (int x = 0; x < blocks[z].length; x++) {
			Block b = blocks[z][x];
			if (b.hasAnimal()) animalBlocks.add(b);
			if (b.hasAnimal() || b.hasHealth || b.hasFreeze || b.hasRcCar || b.tractorBeaming) mapBlocks.add(b);
			// These lists are snapshots. A block that gains an animal or starts falling afterwards
			// is missed until buildBlockIndexes runs again.
			if (b.textureIndex != -1 && b.state != 0 && (lvl.fallingBlocks || b.hasAnimal() || b.animalReturningToGround || b.falling)) updatingBlocks.add(b);
		}
	}
	/**
	 * Conditions are rechecked each frame because animal blocks are indexed but update only while
	 * returning to ground or falling.
	 */
	public void updateIndexedBlocks() { if (paused) return; for (Block b : updatingBlocks) if (lvl.fallingBlocks || b.animalReturningToGround || b.falling) b.update(); }

	public boolean bossPreviewAvailable() { return devMode && currentScreen == GameScreen.TITLE && dialogText.equals(""); }
	/**
	 * The hit box matches the panel drawn in drawBossPreviewControl.
	 */
	public boolean bossPreviewHit() { return mouseX >= width * 0.02f && mouseX <= width * 0.28f && mouseY >= height * 0.025f && mouseY <= height * 0.145f; }
	public void drawBossPreviewControl() {
		if (!bossPreviewAvailable()) return; pushStyle(); rectMode(CORNER); noStroke(); fill(35, 45, 70, 230); rect(width * 0.02f, height * 0.025f, width * 0.26f, height * 0.12f, 10);
		fill(232, 242, 218); textFont(gameFont); textSize(Math.min(width * 0.021f, height * 0.037f)); textAlign(CENTER, CENTER); uiText(g, "PREVIEW BOSS", width * 0.15f, height * 0.065f, width * 0.24f);
		// nextBossPreviewVariant must stay within 0 to 2 to index bossPreviewNames.
		textSize(Math.min(width * 0.018f, height * 0.03f)); uiText(g, bossPreviewNames[nextBossPreviewVariant], width * 0.15f, height * 0.112f, width * 0.24f); popStyle();
	}

	/**
	 * Works only in dev mode. Held inputs and swipes are cleared so keys pressed in the menu do
	 * not carry into the level.
	 */
	public void startBossPreview() {
		if (!devMode)
			return;
		finishStatisticsAttempt(false);
		bossPreviewActive = true;
		epiloguePreviewPending = false;
		paused = false;
		noCursor();
		fire2Pressed = firePressed = rightPressed = leftPressed = downPressed = upPressed = false;
		currentSwipe = null;
		swiping = false;
		if (musicOn && sndMenuAmbience != null)
			sndMenuAmbience.stop();
		waveAttack = true;
		level = BOSS_PREVIEW_WAVE;
		// Wave levels must exist before the wave run loads.
		if (waveAttackLevels == null)
			createWaveAttackLevels();
		bossPreviewLevel = createBossPreviewLevel();
		loadLevelWithLoadingScreen();
	}

	public Level createBossPreviewLevel() {
		Level preview = createLevelX(BOSS_PREVIEW_WAVE);
		preview.waveEncounter = 4;
		preview.waveBossVariant = nextBossPreviewVariant;
		// Cycles the variant through 0, 1, 2. bossPreviewNames must hold one name per variant.
		nextBossPreviewVariant = (nextBossPreviewVariant + 1) % bossPreviewNames.length;
		preview.uaps = 3;
		return preview;
	}

	/**
	 * Must match the rectangle in drawStoryBossPreviewControl: x .02 to .28 (.02 + .26), y .17 to
	 * .29 (.17 + .12).
	 */
	public boolean storyBossPreviewHit() {
		return mouseX >= width * .02f && mouseX <= width * .28f && mouseY >= height * .17f
				&& mouseY <= height * .29f;
	}

	public void drawStoryBossPreviewControl() {
		if (!bossPreviewAvailable())
			return;
		pushStyle();
		rectMode(CORNER);
		noStroke();
		fill(85, 40, 25, 230);
		rect(width * .02f, height * .17f, width * .26f, height * .12f, 10);
		fill(255, 231, 200);
		textFont(gameFont);
		textSize(min(width * .019f, height * .034f));
		textAlign(CENTER, CENTER);
		String caption = "PREVIEW STORY BOSS";
		uiText(g, caption, width * .15f, height * .21f, width * .24f);
		textSize(min(width * .018f, height * .03f));
		uiText(g, tr("Caldera") + " \u00b7 " + tr("The Crucible"), width * .15f, height * .257f, width * .24f);
		popStyle();
	}

	public void startStoryBossPreview() {
		if (!bossPreviewAvailable())
			return;
		finishStatisticsAttempt(false);
		bossPreviewActive = true;
		epiloguePreviewPending = false;
		paused = false;
		noCursor();
		fire2Pressed = firePressed = rightPressed = leftPressed = downPressed = upPressed = false;
		currentSwipe = null;
		swiping = false;
		if (musicOn && sndMenuAmbience != null)
			sndMenuAmbience.stop();
		waveAttack = false;
		level = 9;
		bossPreviewLevel = levels[level];
		loadLevelWithLoadingScreen();
	}

	/**
	 * Returns the per-frame velocity (x, y, z) for a UAP bullet, or null when it should not fire.
	 * The aimed path reaches x = 0 and the player's height after "steps" frames. The miss path
	 * steers around the box x in (-250, 250), y within 100 of the player, z in [50, 750).
	 */
	public PVector aimedUapBulletVelocity(PVector start, float speed, boolean deliberatelyMiss) {
		// The floor of 1 keeps the divisor positive when the shot starts at or past the player's
		// z.
		float steps = max(1, (player.z - start.z) / speed);
		if (!deliberatelyMiss)
			return new PVector(-start.x / steps, (player.y - start.y) / steps, speed);

		boolean insideX = start.x > playerHitboxLeft && start.x < playerHitboxRight;
		boolean insideY = start.y > playerHitboxTop + player.y && start.y < playerHitboxBottom + player.y;
		// A shot starting inside that box cannot miss, so none is fired.
		if (insideX && insideY && start.z >= playerHitboxFront && start.z < playerHitboxBack)
			return null;

		boolean hardCampaign = !waveAttack && gameDifficulty == GameDifficulty.HARD;
		float clearance = hardCampaign ? random(10, 25) : random(40, 100);
		// Already level with the box: the bullet moves only vertically, away from the side it is
		// on.
		if (start.z >= playerHitboxFront && insideX) {
			float vy = start.y <= playerHitboxTop + player.y ? -clearance : clearance;
			return new PVector(0, vy, speed);
		}
		float side = start.x < 0 ? -1 : 1;
		float edge = side < 0 ? playerHitboxLeft - clearance : playerHitboxRight + clearance;
		// Hard campaign, starting beyond the edge: drift back to the edge by z = 750. With start.x
		// = -400, clearance 20, start.z = 350 and speed 10: edge = -270, exitSteps = 40, vx =
		// 3.25.
		if (hardCampaign && side * (start.x - edge) > 0 && start.z < playerHitboxBack) {
			float exitSteps = max(1, (playerHitboxBack - start.z) / speed);
			return new PVector((edge - start.x) / exitSteps, (player.y - start.y) / steps, speed);
		}
		// The floor keeps this divisor positive once start.z is at or past 50.
		float entrySteps = max(0.001f, (playerHitboxFront - start.z) / speed);
		// Reach the edge by z = 50, or drift outward by at least clearance over the flight. With
		// start.x = 100, start.z = -950, speed 10, clearance 50 and steps 95: edge = 300, vx =
		// max(0.53, 200 / 100) = 2.
		float vx = side * max(clearance / steps, side * (edge - start.x) / entrySteps);
		return new PVector(vx, (player.y - start.y) / steps, speed);
	}

	public int randomBetween(int min, int max) {
		if (min > max) {
			int temp = min;
			min = max;
			max = temp;
		}
		// The upper bound is exclusive, so the result is in [min, max - 1]. When min equals max it
		// returns min.
		return PApplet.parseInt(random(max - min)) + min;
	}

	public float randomBetween(float min, float max) {
		if (min > max) {
			float temp = min;
			min = max;
			max = temp;
		}

		return random(min, max);
	}

	// Trigger dialog
	public void showDialogBox(DialogCallback cb) {
		currentDialogCallback = cb;
		dialogAlpha = 0;
		dialogAppearing = true;
	}

	// input handler
	public void dialogHandler() {
		// Lay out first so the hit tests use the current screen size. Every branch clears
		// dialogText, so any tap closes the dialog.
		layoutMessageDialogButtons();
		if (mouseX > buttonA_pos.x && mouseX < buttonA_pos.x + buttonW &&
				mouseY > buttonA_pos.y && mouseY < buttonA_pos.y + buttonH) {
			if (currentDialogCallback != null)
				currentDialogCallback.onYes();

			dialogText = "";
		} else if (mouseX > buttonB_pos.x && mouseX < buttonB_pos.x + buttonW &&
				mouseY > buttonB_pos.y && mouseY < buttonB_pos.y + buttonH) {
			if (currentDialogCallback != null)
				currentDialogCallback.onNo();
			dialogText = "";
		} else {
			if (currentDialogCallback != null)
				currentDialogCallback.onOutsideTap();
			dialogText = "";
		}
	}

	public void layoutMessageDialogButtons() {
		float scale = messageScale(400);
		buttonW = 300 * scale;
		buttonH = 64 * scale;
		if (buttonA_pos == null)
			buttonA_pos = new PVector();
		if (buttonB_pos == null)
			buttonB_pos = new PVector();
		// Screen positions mirror the panel offsets used in drawDialog (-320 and 20, y 74, 300 by
		// 64) times scale. Change both together.
		buttonA_pos.set(width / 2.0f - 320 * scale, height / 2.0f + 74 * scale);
		buttonB_pos.set(width / 2.0f + 20 * scale, height / 2.0f + 74 * scale);
	}

	public void drawDialog(String dialogText) {
		// Fades in by 20 per frame, reaching full opacity after 13 frames (capped at 255).
		dialogAlpha = min(255, dialogAlpha + 20);
		layoutMessageDialogButtons();
		dialogBuffer.beginDraw();
		dialogBuffer.clear();
		beginMessagePanel(dialogBuffer, 400, 3);
		messageText(dialogBuffer, tr(dialogText), -10, 32, color(245, 235, 255));
		drawMessageDialogButton(dialogBuffer, -320, "Yes", buttonA_pos);
		drawMessageDialogButton(dialogBuffer, 20, "No", buttonB_pos);
		endMessagePanel(dialogBuffer);
		dialogBuffer.endDraw();

		pushStyle();
		pushMatrix();
		// The matrix is reset so the buffer lands in screen space whatever the camera is doing.
		resetMatrix();
		imageMode(CORNER);
		tint(255, dialogAlpha); // apply opacity
		image(dialogBuffer, 0, 0);
		popMatrix();
		popStyle();
	}

	public void drawMessageDialogButton(PGraphics pg, float x, String label, PVector position) {
		// Hover tests screen coordinates, while drawing uses panel coordinates.
		boolean hover = mouseX >= position.x && mouseX <= position.x + buttonW &&
				mouseY >= position.y && mouseY <= position.y + buttonH;
		int accent = messageAccent(3);
		pg.fill(accent, hover ? 65 : 22);
		pg.stroke(accent, hover ? 255 : 135);
		pg.strokeWeight(2);
		messageOutline(pg, x, 74, 300, 64, 12);
		pg.fill(255);
		pg.textSize(27);
		pg.textAlign(CENTER, CENTER);
		uiText(pg, tr(label), x + 150, 106, 270);
	}

	public void drawLevelStats() {
		cam.beginHUD();
		beginMessagePanel(g, 680, 0);
		messageText(g, tr(waveAttack ? "Wave {0} complete." : "Level {0} complete.", level), -160, 42, color(255, 225, 150));
		messageStat(tr("Time elapsed:"), formatSeconds(levelTimeElapsed), -100);
		messageText(g, tr("{0} of {1} animals protected", rescueSaved, rescueStartingAnimals), -50, 30, color(150, 255, 210));
		messageText(g, rescueMedalName(), 0, 34, color(255, 225, 150));
		if (rescuePersonalBest)
			messageText(g, tr("New personal best!"), 44, 24, color(150, 255, 210));
		messageText(g, tr("Bronze 50% \u00b7 Silver 75% \u00b7 Gold 90% \u00b7 Perfect 100%"), 83, 19, color(180, 195, 215));
		if (lvl.skyhorses > 0 && !isOpenSkyLevel())
			messageStat(tr("Skyhorses defeated:"), str(skyhorsesDestroyed), 122);
		// The win message shows only after the last campaign level.
		if (!waveAttack && level == levels.length - 1)
			messageText(g, tr("You won the game!"), 190, 30, color(150, 255, 210));
		else
			messageText(g, tr(waveAttack ? "Press Enter for the next wave." : "Press Enter for the next level."), 190, 26, color(225, 235, 250));
		// levelStatsDisplayTime is in seconds. This counts down from 3 to 0 and hides once
		// negative.
		int remainingSeconds = parseInt(levelStatsDisplayTime + 3 - System.currentTimeMillis() / 1000);
		if (remainingSeconds >= 0)
			messageText(g, tr("Continue in {0}", remainingSeconds), 255, 22, color(180, 195, 215));
		endMessagePanel(g);
		cam.endHUD();
	}

	public void updateAutomapFacing() {
		if (!(g instanceof PGraphicsOpenGL))
			return;
		PMatrix3D view = ((PGraphicsOpenGL) g).cameraInv;
		// The third column of the inverse view matrix is the camera's z axis in the world. Forward
		// is its negation.
		float forwardX = -view.m02;
		float forwardZ = -view.m22;
		// When looking almost straight up or down the horizontal heading is undefined, so the last
		// angle is kept.
		if (forwardX * forwardX + forwardZ * forwardZ > 0.000001f)
			automapFacingAngle = atan2(forwardX, -forwardZ);
	}

	public void drawAutomapPlayer(float mapScale) {
		pushStyle();
		pushMatrix();
		translate(mapPositionX() * 2, mapPositionZ() * 2);
		rotate(automapFacingAngle);
		// Undoes the map scale so the arrow keeps a fixed pixel size.
		scale(1 / mapScale);
		stroke(10, 30, 45);
		strokeWeight(2);
		strokeJoin(ROUND);
		fill(100, 240, 255);
		beginShape();
		vertex(0, -11);
		vertex(7, 7);
		vertex(0, 3);
		vertex(-7, 7);
		endShape(CLOSE);
		popMatrix();
		popStyle();
	}

	public void drawMap(boolean showAnimals, boolean showHealths, boolean showAbductions) {
		float mapSize = radarSize();
		float mapScale = mapSize / (lvl.gridWidth * 4);
		float mapLeft = radarLeft();
		pushStyle();
		rectMode(CORNER);
		noStroke();
		pushMatrix();
		translate(mapLeft, mapTop);
		scale(mapScale);
		fill(14, 23, 29, 220);
		square(0, 0, lvl.gridWidth * 4);
		fill(73, 94, 103, 100);
		rect(terrainStartX * 2, terrainStartZ * 2, (terrainEndX - terrainStartX) * 2,
				(terrainEndZ - terrainStartZ) * 2);
		// Dividing by mapScale keeps dots a steady size on screen. The floor is 3 map units.
		float dotSize = max(3, 2.5f * hudScale() / mapScale);
		for (Block b : mapBlocks) {
			// Each block spans 2 map units, and b.x runs from -gridWidth, giving a map gridWidth *
			// 4 wide.
			int pointx = (b.x + lvl.gridWidth) * 2;
			int pointy = (b.z + lvl.gridDepth) * 2;
			// Only one marker per block, in priority order: abduction, animal, health, RC car,
			// freeze.
			if (showAbductions && b.tractorBeaming) {
				fill(interfaceDanger());
				square(pointx, pointy, dotSize);
			} else if (showAnimals && b.hasAnimal()) {
				fill(interfaceAccent());
				square(pointx, pointy, dotSize);
			} else if (showHealths && b.hasHealth) {
				fill(0, 128, 255);
				square(pointx, pointy, dotSize);
			} else if (b.hasRcCar) {
				fill(255, 170, 35);
				square(pointx, pointy, 5);
			} else if (b.hasFreeze) {
				fill(toggler ? 0 : 255, toggler ? 128 : 255, 255);
				square(pointx, pointy, dotSize);
			}
		}
		if (lvl.skyhorses > 0) {
			for (Skyhorse s : skyhorses) {
				int pointx = s.blockX * 2;
				int pointy = s.blockZ * 2;
				fill(255, 192, 203);
				square(pointx, pointy, dotSize);
			}
		}
		if (waveMothership != null && waveMothership.hasDispatched && !waveMothership.isBlowingUp &&
				!waveMothership.isBlowedUp) {
			fill(255, 160, 40);
			// World position converted to blocks and offset by the player's map position.
			ellipse((waveMothership.loc.x / lvl.cubeSize + mapPositionX()) * 2,
					(waveMothership.loc.z / lvl.cubeSize + mapPositionZ()) * 2, 9, 9);
		}
		drawFinalEnemyMarkers(mapScale);
		int abductions = showAbductions ? drawAbductionWarnings(mapScale) : 0;
		drawAutomapPlayer(mapScale);
		popMatrix();
		// Drawn after popMatrix, so the text is in screen coordinates. Abductions take priority
		// over final targets.
		if (abductions > 0 || finalEnemyGuidance()) {
			pushStyle();
			textFont(gameFont);
			textAlign(CENTER, TOP);
			textSize(constrain(height * .022f, 14, 28));
			fill(255, 225, 100);
			if (abductions > 0)
				fill(255, 170, 90);
			String guidance = abductions > 0 ? tr("Abductions: {0}", abductions) : tr("Final targets: {0}", uapCount());
			uiText(g, guidance, mapLeft + mapSize / 2, mapTop + mapSize + 5, mapSize);
			popStyle();
		}
		popStyle();
	}

	public void drawCow(int scaleFactor) {
		if (cow == null)
			return;
		// These draw helpers change the current matrix, so callers must push and pop around them.
		// A negative y scale flips the model upright.
		scale(scaleFactor, -scaleFactor, scaleFactor);
		rotateY(HALF_PI);
		drawAnimalModel(cow);
	}

	public void drawSheep(int scaleFactor) {
		if (sheep == null)
			return;
		translate(0, -20, 0);
		scale(scaleFactor, -scaleFactor, scaleFactor);
		rotateY(HALF_PI);
		drawAnimalModel(sheep);
	}

	public void drawChicken(float scaleFactor, int shiftUp) {
		if (chicken == null)
			return;
		translate(0, shiftUp, 0);
		scale(scaleFactor, scaleFactor, scaleFactor);
		rotateX(HALF_PI);
		rotateY(PI);
		rotateZ(3 * PI);
		drawAnimalModel(chicken);
	}

	public void drawPig(int scaleFactor) {
		if (pig == null)
			return;
		scale(scaleFactor, -scaleFactor, scaleFactor);
		drawAnimalModel(pig);
	}

	public void drawWhale(int scaleFactor) {
		if (whale == null)
			return;
		scale(scaleFactor, -scaleFactor, scaleFactor);
		drawAnimalModel(whale);
	}

	public void drawFrog(int scaleFactor) {
		if (frog == null)
			return;
		scale(scaleFactor, scaleFactor, scaleFactor);
		drawAnimalModel(frog);
	}

	// Draws a model with white fill and full ambient, then restores the previous ambient flag.
	public void drawAnimalModel(PShape model) {
		boolean hadExplicitAmbient = g.setAmbient;
		pushStyle();
		// finally restores the style even if shape() throws.
		try {
			noTint();
			noStroke();
			fill(255);
			ambient(255);
			specular(0);
			emissive(0);
			shape(model);
		} finally {
			popStyle();
			g.setAmbient = hadExplicitAmbient;
		}
	}

	public void drawWorld(float xOffset, float zOffset) {
		updateIndexedBlocks();
		if (!paused)
			heavingGroundWaveTime = millis() * waveSpeed;
		prepareTerrainCorners();

		for (int z = terrainStartZ; z < terrainEndZ; z++) {
			for (int x = terrainStartX; x < terrainEndX; x++) {
				Block b = blocks[z][x];
				sineValue = getSineY(b.x, b.z);
				// Falling blocks keep their own y.
				if (!paused && lvl.heavingGround && !b.fallingOrFell())
					b.y = sineValue;
				// The corner arrays are indexed from the terrain start and need one extra row and
				// column. Corners are passed clockwise from (x, z).
				int cornerX = x - terrainStartX;
				int cornerZ = z - terrainStartZ;
				b.setYvalues(
						groundCorners[cornerZ][cornerX],
						groundCorners[cornerZ][cornerX + 1],
						groundCorners[cornerZ + 1][cornerX + 1],
						groundCorners[cornerZ + 1][cornerX],
						waterCorners[cornerZ][cornerX],
						waterCorners[cornerZ][cornerX + 1],
						waterCorners[cornerZ + 1][cornerX + 1],
						waterCorners[cornerZ + 1][cornerX],
						getWaterSine(b.x, b.z));
				if (b.cubeStyle == 0 || b.cubeStyle == 1)
					b.terrainDepth = terrainCubeDepth(x, z);
				b.display(xOffset, zOffset, sineValue);
				if (lvl.clouds) {
					if (!paused)
						clouds[z][x].update();
					clouds[z][x].display(xOffset, zOffset);
				}
			}
		}
		if (isDuskLevel())
			drawDuskLandmarks(xOffset, zOffset);
		if (isHighlandLevel())
			drawHighlandLandmarks(xOffset, zOffset);
		if (isMilkyWayLevel())
			drawBeachPalms(xOffset, zOffset);
		if (isOpenSkyLevel())
			drawSkyHammerheads(xOffset, zOffset);
		if (lvl.reverseRain) {
			// Assumes reverseRain holds at least raindropCount drops.
			for (int i = 0; i < raindropCount; i++) {
				if (!paused)
					reverseRain[i].update();
				reverseRain[i].display();
			}
		}
	}

	/**
	 * Only the target and the eye's distance from it are used. The eye's direction is not applied.
	 */
	public void setCamera(PeasyCam cam, double[] eye, double[] target) {
	    double dx = eye[0] - target[0];
	    double dy = eye[1] - target[1];
	    double dz = eye[2] - target[2];
	    double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);

	    cam.lookAt(
	        target[0], target[1], target[2],
	        dist
	    );
	}

  // explosion
  ArrayList<BlockParticle> quaddieBlox = new ArrayList<BlockParticle>();

  public void buildQuadcopter() {
    quadcopterShape = createShape(GROUP);

    propShape = createPropellerShape(160, 12, 4);

    PShape fl = createMotorShape1(36, 18, 36);
    fl.translate(-200, 200, 0);
    quadcopterShape.addChild(fl);

    PShape fr = createMotorShape1(36, 18, 36);
    fr.translate(200, 200, 0);
    quadcopterShape.addChild(fr);

    PShape rl = createTexturedBox(36, 18, 36, droneTex1);
    rl.translate(-200, 200, 100);
    quadcopterShape.addChild(rl);

    PShape rr = createTexturedBox(36, 18, 36, droneTex1);
    rr.translate(200, 200, 100);
    quadcopterShape.addChild(rr);

    PShape cockpit = createCockpitShape(150, 12, 100);
    cockpit.translate(0, 300, 50);
    quadcopterShape.addChild(cockpit);

    PShape chutes = createChutesShape();
    quadcopterShape.addChild(chutes);
  }

  public void drawQuadcopter() {
    propAngle += propSpinSpeed;

    pushMatrix();
    translate(0, -150, droneZtranslate);

    float t = millis() * 0.005f;
    // Three unrelated frequencies keep the jitter from repeating visibly. Each axis moves at most
    // vibIntensity.
    translate(sin(t * 7.3f) * vibIntensity,
              sin(t * 5.5f) * vibIntensity,
              sin(t * 9.1f) * vibIntensity);
    rotateX(-vz * 0.15f);
    rotateZ(-vx * 0.15f);
    if (attractActive) {
      // Yaw and pitch point the nose along the direction (attractAimX, attractAimY, 1). The pitch
      // divides by the horizontal length sqrt(1 + x²), so it stays correct after the yaw.
      rotateY(-atan(attractAimX));
      rotateX(atan(attractAimY / sqrt(1 + attractAimX * attractAimX)));
    }
    shape(quadcopterShape);
    // Prop positions match the motor translations in buildQuadcopter. The spin direction
    // alternates so neighbouring props turn in opposite directions.
    drawPropAnimated(-200, 200, 0, 1);
    drawPropAnimated(200, 200, 0, -1);
    drawPropAnimated(-200, 200, 100, 1);
    drawPropAnimated(200, 200, 100, -1);

    popMatrix();
  }

  public void handleQuadcopterTilting() {
    // just reset the tilts when its super small
    if (vxStabilizing && vx < 0.001f && vx > -0.001f) {
      vx = 0;
      vxStabilizing = false;
    }
    if (vzStabilizing && vz < 0.001f && vz > -0.001f) {
      vz = 0;
      vzStabilizing = false;
    }

    if (vxStabilizing) {
      // Each frame keeps about 60% of the tilt: 0.5 becomes 0.3, then 0.18.
      vx /= 1.667f;
    }
    if (vzStabilizing) {
      vz /= 1.667f;
    }

    // reset tilt/stabilizing when closer than 0.15 of destination tilt
    if (vxMoving && vx > vxTarget - 0.15f && vx < vxTarget + 0.15f) {
      vx = vxTarget;
      vxMoving = false;
      // The target is used up once reached, so a new tilt needs a fresh target and vxMoving set.
      vxTarget = 0;
    }
    if (vzMoving && vz > vzTarget - 0.15f && vz < vzTarget + 0.15f) {
      vz = vzTarget;
      vzMoving = false;
      vzTarget = 0;
    }

    if (vxMoving) {
      float vxInc = vxTarget > vx ? 0.1f : vxTarget < vx ? -0.1f : 0;
      vx += vxInc;
    }
    if (vzMoving) {
      float vzInc = vzTarget > vz ? 0.1f : vzTarget < vz ? -0.1f : 0;
      vz += vzInc;
    }
  }

  public void drawPropAnimated(float x, float y, float z, float dir) {
    pushMatrix();
    // The -12 raises the prop above its motor.
    translate(x, y - 12, z);
    rotateY(propAngle * dir);
    shape(propShape);
    popMatrix();
  }

  public PShape createChutesShape() {
    PShape g = createShape(GROUP);

    float w = 10;

    g.addChild(roundedLineShape(
                 new PVector(-200, 200, 0), new PVector(-200, 300, 0), w));

    g.addChild(roundedLineShape(
                 new PVector(200, 200, 0), new PVector(200, 300, 0), w));

    g.addChild(roundedLineShape(
                 new PVector(-200, 300, 0), new PVector(200, 300, 0), w));

    g.addChild(roundedLineShape(
                 new PVector(-200, 200, 100), new PVector(-200, 300, 100), w));

    g.addChild(roundedLineShape(
                 new PVector(200, 200, 100), new PVector(200, 300, 100), w));

    g.addChild(roundedLineShape(
                 new PVector(-200, 300, 100), new PVector(200, 300, 100), w));

    return g;
  }

  public PShape roundedLineShape(PVector a, PVector b, float w) {

    float r = w / 2.0f;

    PVector d = PVector.sub(b, a);
    float angle = atan2(d.y, d.x);
    float len = d.mag();

    PShape g = createShape(GROUP);

    PMatrix3D m = new PMatrix3D();
    m.translate(a.x, a.y, a.z);
    // Only a Z-axis rotation from the x and y difference is applied, so the segment must keep a.z
    // equal to b.z, as every chute line does.
    m.rotate(angle);

    // main body
    PShape body = createShape();
    body.beginShape(QUADS);
    body.noStroke();
    body.texture(droneTex1);

    addVertex(body, m, 0, -r, 0, 0, 0);
    addVertex(body, m, 0, r, 0, 1, 0);
    addVertex(body, m, len, r, 0, 1, 1);
    addVertex(body, m, len, -r, 0, 0, 1);

    body.endShape();
    g.addChild(body);

    // left cap
    PShape capL = createShape();
    capL.beginShape(TRIANGLE_FAN);
    capL.noStroke();
    capL.fill(80);

    // This equals the matrix applied to (0, 0, 0), since m is only a translation to a plus a
    // rotation.
    capL.vertex(a.x, a.y, a.z);

    // This sweeps the half circle facing away from b, from π/2 to 3π/2 in steps of π/16.
    for (float t = HALF_PI; t <= PI + HALF_PI; t += PI / 16) {
      float x = r * cos(t);
      float y = r * sin(t);

      PVector v = applyMatrix(m, x, y, 0);
      capL.vertex(v.x, v.y, v.z);
    }

    capL.endShape();
    g.addChild(capL);

    // right cap
    PShape capR = createShape();
    capR.beginShape(TRIANGLE_FAN);
    capR.noStroke();
    capR.fill(80);

    // Transforming (len, 0, 0) gives point b, the centre of the far cap.
    PVector end = applyMatrix(m, len, 0, 0);
    capR.vertex(end.x, end.y, end.z);

    for (float t = -HALF_PI; t <= HALF_PI; t += PI / 16) {
      float x = len + r * cos(t);
      float y = r * sin(t);

      PVector v = applyMatrix(m, x, y, 0);
      capR.vertex(v.x, v.y, v.z);
    }

    capR.endShape();
    g.addChild(capR);

    return g;
  }

  public void addVertex(PShape sh, PMatrix3D m, float x, float y, float z) {
    PVector v = applyMatrix(m, x, y, z);
    sh.vertex(v.x, v.y, v.z);
  }

  public void addVertex(PShape sh, PMatrix3D m, float x, float y, float z, float u, float v) {
    PVector vtx = applyMatrix(m, x, y, z);
    sh.vertex(vtx.x, vtx.y, vtx.z, u, v);
  }

  public PVector applyMatrix(PMatrix3D m, float x, float y, float z) {
    float[] t = new float[3];
    m.mult(new float[] { x, y, z }, t);
    return new PVector(t[0], t[1], t[2]);
  }

  public PShape createCockpitShape(float w, float h, float d) {
    PShape g = createShape(GROUP);
    PShape base = createTexturedBox(w, h, d - 1, droneTex1);
    base.setStroke(false);
    g.addChild(base);

    int std = 5;

    float chunkW = w / 2 - std * 3;
    float chunkH = h / 2;
    float leftD = d - std * 3;
    float r1D = d / 2 - std * 3;
    // With d = 100, leftD is 85, r1D is 35 and r2D is 100 − 35 − 35 = 30.
    float r2D = d - r1D - std * 7;

    PShape c1 = createTexturedBox(chunkW, chunkH, leftD, droneTex2);
    c1.translate(-w / 4 + std, -h, std);
    g.addChild(c1);

    PShape c2 = createTexturedBox(chunkW, chunkH, r1D, droneTex2);
    c2.translate(w / 4 - std, -h, -r1D / 2 + std);
    g.addChild(c2);

    PShape c3 = createTexturedBox(chunkW, chunkH, r2D, droneTex2);
    c3.translate(w / 4 - std, -h, r2D / 2 + std * 2);
    g.addChild(c3);
    return g;
  }

  public PShape createMotorShape1(float w, float h, float d) {
    PShape g = createShape(GROUP);

    PShape box = createTexturedBox(w, h, d, droneTex1);
    box.setStroke(false);
    g.addChild(box);
    float eyeScale = .48f;
    PShape eye = createShape(SPHERE, w * eyeScale);
    eye.setFill(color(191, 0, 0));
    eye.setStroke(false);
    eye.translate(0, h * eyeScale, d * -.2f);
    g.addChild(eye);
    return g;
  }

  public PShape createPropellerShape(float propLength, float propWidth, float thickness) {
    PShape p = createShape();
    p.beginShape(QUADS);
    p.noStroke();
    p.fill(20, 20, 20, 230);

    float L = propLength / 2.0f;
    float W = propWidth / 2.0f;
    float T = thickness / 2.0f;

    // --- Top Face (-Y) ---
    p.vertex(-L, -T, -W);
    p.vertex(L, -T, -W);
    p.vertex(L, -T, W);
    p.vertex(-L, -T, W);

    // --- Bottom Face (+Y) ---
    p.vertex(-L, T, -W);
    p.vertex(L, T, -W);
    p.vertex(L, T, W);
    p.vertex(-L, T, W);

    // --- Left Side (-X) ---
    p.vertex(-L, -T, -W);
    p.vertex(-L, -T, W);
    p.vertex(-L, T, W);
    p.vertex(-L, T, -W);

    // --- Right Side (+X) ---
    p.vertex(L, -T, -W);
    p.vertex(L, T, -W);
    p.vertex(L, T, W);
    p.vertex(L, -T, W);

    // --- Front Face (-Z) ---
    p.vertex(-L, -T, -W);
    p.vertex(L, -T, -W);
    p.vertex(L, T, -W);
    p.vertex(-L, T, -W);

    // --- Back Face (+Z) ---
    p.vertex(-L, -T, W);
    p.vertex(L, -T, W);
    p.vertex(L, T, W);
    p.vertex(-L, T, W);

    p.endShape();
    return p;
  }

  public void saveQuadcopterOBJ(String filename) {
    PrintWriter out = createWriter(filename);
    out.println("# Quadcopter OBJ Export");

    // OBJ vertex indices are 1-based and count across the whole file, so the offset starts at 1
    // and grows by each written shape's vertex count.
    int vertexOffset = 1;
    vertexOffset = writeShapeOBJ(out, quadcopterShape, vertexOffset);

    out.flush();
    out.close();
    println("Saved OBJ: " + filename);
  }

  public int writeShapeOBJ(PrintWriter out, PShape sh, int offset) {
    // Export children (if this is a GROUP)
    if (sh.getChildCount() > 0) {
      for (int i = 0; i < sh.getChildCount(); i++) {
        // Children are written before their parent, and each child receives the offset left by the
        // previous one, so face indices keep pointing at the right vertices.
        offset = writeShapeOBJ(out, sh.getChild(i), offset);
      }
    }

    // Now export THIS shape
    if (sh.getVertexCount() > 0) {

      // vertices
      for (int i = 0; i < sh.getVertexCount(); i++) {
        PVector v = sh.getVertex(i);
        out.println("v " + v.x + " " + v.y + " " + v.z);
      }

      // faces: QUADS and TRIANGLES hold one face per 4 or 3 vertices, a fan one face of all; a
      // primitive such as SPHERE lists its vertices without their faces, so it writes none
      int faceSize = sh.getKind() == QUADS ? 4 : sh.getKind() == TRIANGLES ? 3 : sh.getVertexCount();
      for (int i = 0; i < sh.getVertexCount() && sh.getFamily() != PShape.PRIMITIVE; i += faceSize) {
        out.print("f");
        for (int j = 0; j < faceSize; j++) {
          out.print(" " + (offset + i + j));
        }
        out.println();
      }

      offset += sh.getVertexCount();
    }

    return offset;
  }

  public void startQuadcopterExplosion() {
    isQuaddieBlowingUp = true;

    // blow up the quaddieBlox
    for (int i = 0; i < 70; i++)
      quaddieBlox.add(new BlockParticle(new PVector()));
  }

  public void drawQuadcopterExplosion() {
    pushMatrix();

    translate(0, 150, droneZtranslate);

    // Iterating backwards lets remove(i) run without skipping the next particle.
    for (int i = quaddieBlox.size() - 1; i >= 0; i--) {
      BlockParticle p = quaddieBlox.get(i);
      if (!paused) { p.update(); }
      p.display();

      if (p.isDead()) {
        quaddieBlox.remove(i);
      }
    }

    fireballXscale += explosionSpeed;
    fireballYscale += explosionSpeed * .67f;
    fireballZscale +=  explosionSpeed;
    fireballAlpha -= 2f;
    scale(fireballXscale, fireballYscale, fireballZscale);
    shape(explosion, 0, 0);
    // The fireball ends once its X scale passes 2. It is reset to 0.2, not the 0.3 it started
    // from.
    if (fireballXscale > 2) {
      isQuaddieBlowingUp = false;
      isQuaddieBlowedUp = true;
      fireballXscale = 0.2f;
      fireballYscale = 0.2f;
      fireballZscale = 0.2f;
    }

    popMatrix();
  }

  public void setupUi() {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    displayCount = ge.getScreenDevices().length;
    buttonA_pos = new PVector(width / 2 - 220, height / 2 + 40);
    buttonB_pos = new PVector(width / 2 + 20,  height / 2 + 40);
    // The aim area covers the right 28.5% of the screen, because 0.715 + 0.285 = 1.
    aimAreaX = (int)(width * 0.715f);
    aimAreaWidth = (int)(width * 0.285f);
    togglerCount = togglerInterval;
    setupHud();

    setupSineTable();


    generateTitleScreen();
    createTitleMenuItems();
    createSettingsMenuItems();
    createStars();
    droneZtranslate = height * 0.625f;
  }

  public void setupSineTable() {
    int tableSize = 360;
    float cycles = 4f;
    sineTable = new float[tableSize];
    for (int i = 0; i < tableSize; i++) {
      // The table holds 4 full cycles over 360 entries, so one wave spans 90 entries, and values
      // stay within ±20 before the level amplitude is applied.
      float angle = (float)(i * (2 * Math.PI * cycles / tableSize));
      sineTable[i] = (float)Math.sin(angle) * 20;
    }
  }

  public int getSineY(float x, float z) {
    int sineY = (int)(
                  sin((x * waveFrequency + heavingGroundWaveTime) * .5f * 1) * waveHeight +
                  sin((z * waveFrequency + heavingGroundWaveTime) * 0.5f * 1) * waveHeight);
    // Two sine terms give a height of 300 ± 2 × waveHeight.
    return sineY + 300;
  }

  public float getWaterSine(int x, int z) {
    // The sum is wrapped at 360, the length of sineTable. With gridWidth 10, gridDepth 10, x 5, z
    // 5 and waterWaveSineIndex 340, the index is 370 % 360 = 10.
    int index = (lvl.gridWidth + lvl.gridDepth + x + z + waterWaveSineIndex) % 360;
    return sineTable[index] * lvl.waterWaveAmplitude;
  }

  public void createLevels() {
    levels = new Level[storyLevelCount];

    createLevel0();
    createLevel1();
    createLevel2();
    createLevel3();
    createLevel4();
    createLevel5();
    createLevel6();
    createLevel7();
    createLevel8();
    createLevel9();

    // The multipliers are applied to freshly built levels, so createLevels must rebuild every
    // level each time or HARD would compound. For example, damage 8 becomes round(10) = 10, and a
    // 1-in-4 miss chance becomes 1-in-8.
    if (gameDifficulty == GameDifficulty.HARD) {
      for (Level campaignLevel : levels) {
        campaignLevel.uapBulletDamage = round(campaignLevel.uapBulletDamage * 1.25f);
        campaignLevel.uapOneInWhatChanceOfMissingShot *= 2;

        campaignLevel.minTractorBeamPower *= 1.2f;
        campaignLevel.maxTractorBeamPower *= 1.2f;
        campaignLevel.uapAlarmBoxLeft = round(campaignLevel.uapAlarmBoxLeft * 1.25f);
        campaignLevel.uapAlarmBoxRight = round(campaignLevel.uapAlarmBoxRight * 1.25f);
        campaignLevel.uapAlarmBoxTop = round(campaignLevel.uapAlarmBoxTop * 1.25f);
        campaignLevel.uapAlarmBoxBottom = round(campaignLevel.uapAlarmBoxBottom * 1.25f);
        campaignLevel.uapAlarmBoxBack = round(campaignLevel.uapAlarmBoxBack * 1.25f);
        campaignLevel.uapAlarmBoxFront = round(campaignLevel.uapAlarmBoxFront * 1.25f);
      }
    }
  }

  public void toggleCampaignDifficulty() {
    // Difficulty cannot change during wave attack.
    if (waveAttack) {
      return;
    }
    finishStatisticsAttempt(false);
    gameDifficulty = gameDifficulty.next();
    // Levels are rebuilt so the new difficulty's multipliers apply exactly once, and any game in
    // progress is dropped.
    createLevels();
    gameInProgress = false;
    paused = false;
    titleScreenMenuItems[MAIN_MENU_ID_PLAY].text = "PLAY";
  }

  public void createWaveAttackLevels() {
    shuffleWaveEncounters();
    waveAttackLevels = new Level[waveAttackLevelCount];
    for (int i = 0; i < waveAttackLevelCount; i++) {
      waveAttackLevels[i] = createLevelX(i);
    }
  }

  public int validStoryLevel(int candidate) {
    // Only 0 to 9 match the ten story levels; anything else restarts at level 0.
    return candidate >= 0 && candidate < storyLevelCount ? candidate : 0;
  }

  public void startGame() {
    if (waveAttack) {
      bossPreviewActive = false;
    }
    tutorialLastTick = millis();
    noCursor();
    if (gameInProgress && !waveAttack) {
      currentScreen = levelPassed ? GameScreen.LEVELSTATS : GameScreen.GAME;
      setPlayerPaused(false);
    } else {
      if (waveAttack) {
        // Restores the story level saved when wave attack began.
        level = prefs.getInt("level", 0);
        paused = false;
      }
      waveAttack = false;
      level = validStoryLevel(level);
      loadLevelWithLoadingScreen();
    }
  }

  public void startWaveAttack() {
    if (!waveAttack && !bossPreviewActive) {
      // The story level is stored before wave attack reuses level. This is skipped when already in
      // wave attack or in boss preview, so a wave level never overwrites it.
      prefs.setInt("level", validStoryLevel(level));
      saveSettings(prefs);
    }
    if (bossPreviewActive) {
      bossPreviewActive = false;
      gameInProgress = false;
      waveAttack = false;
    }
    noCursor();
    if (gameInProgress && waveAttack) {
      currentScreen = levelPassed ? GameScreen.LEVELSTATS : GameScreen.GAME;
      setPlayerPaused(false);
    } else {
      if (!waveAttack) {
        level = 0;
        paused = false;
      }
      createWaveAttackLevels();
      waveAttack = true;
      loadLevelWithLoadingScreen();
    }
  }

  public void loadNextLevel() {
    // The boss preview takes over the level advance while it is active in wave attack.
    if (bossPreviewActive && waveAttack) {
      startBossPreview();
      return;
    }
    if (waveAttack) {
      // After the 50th wave the count wraps to 0 and a new reshuffled set is built.
      if (level < waveAttackLevels.length - 1) {
        level++;
      } else {
        level = 0;
        createWaveAttackLevels();
      }
      loadLevelWithLoadingScreen();
    } else {
      if (level < levels.length - 1) {
        level++;
      } else {
        // Finishing the last story level wraps back to level 0.
        level = 0;
      }
      loadLevelWithLoadingScreen();
    }
  }
  
  //sounds
  SoundFile sndLevelFailed;

  //touchpad support
  PVector currentSwipe;

  /**
   * The guards run in order and each may drop the call. A furnace win counts only once the Caldera
   * is destroyed, and a loss is ignored after the furnace boss falls. A tutorial win counts only
   * from step 13. Attract mode just ends itself. The levelPassed/levelFailed check makes
   * everything below run once per level.
   */
  public void endLevel(Boolean success, String reason) {
    if (isFurnaceLevel() && waveMothership instanceof Caldera) {
      if (success && !waveMothership.isBlowedUp) return;
      if (!success && furnaceBossDefeated()) return;
    }
    if (success && tutorialActive() && tutorialStep < 13) return;
    if (attractActive) {
      attractFinished = true;
      return;
    }
    if (levelPassed || levelFailed) return;

    finishRescueAttempt(success);
    finishStatisticsAttempt(success);
    finishAchievementAttempt(success);
    currentSwipe = null;
    upPressed = false;
    downPressed = false;
    leftPressed = false;
    rightPressed = false;
    firePressed = false;
    fire2Pressed = false;
    drawCrosshair = false;
    
    //player success
    if (success) {
      if (tutorialActive()) {
        prefs.setInt("level", 1);
        saveSettings(prefs);
      }
      levelStatsDisplayTime =(System.currentTimeMillis() / 1000);
      // Both times are whole seconds, so the elapsed time is in seconds too.
      levelTimeElapsed =levelStatsDisplayTime -levelStartTime;

      playSound(sndLevelSuccess);
      levelPassed = true;
      levelFailed = false;

      if (waveAttack) {
        // Boss previews never raise the saved best, and the best only moves upward.
        if (!bossPreviewActive && highestWavePassed < level) {
          prefs.setInt("highestWavePassed", level);
          saveSettings(prefs);
          highestWavePassed = level;
        }
      } else if (!bossPreviewActive && highestLevelPassed < level) {
        prefs.setInt("highestLevelPassed", level);
        saveSettings(prefs);
        highestLevelPassed = level;
      }
      currentScreen = GameScreen.LEVELSTATS;
    }
    //player failure
    else {
      playSound(sndLevelFailed);
      levelFailedReason = reason;
      levelFailed = true;
      levelPassed = false;
    }
  }
  
  public void fire() {
    if (paused || !tutorialCanFire()) return;

    if (!levelFailed && bulletCooldownTimer == 0) {
      triggerFlash();

      float viewWidth = ceil(terrainViewDistanceScale * lvl.drawWidth) * lvl.cubeSize;
      float viewDepth = ceil(terrainViewDistanceScale * lvl.drawDepth) * lvl.cubeSize;
      // Bullet life covers the diagonal of the drawn area plus the player's depth offset. With
      // drawWidth and drawDepth 10, cubeSize 20, player.z 0: 300 by 300 gives 424.3, plus 240 is
      // 664.3. At bulletSpeed 10 that is ceil(66.4)+1 = 68 frames. It is never below 1.
      float shotRange = sqrt(sq(viewWidth) + sq(viewDepth))
        + abs(player.z) + 240f;
      int bulletLife = max(1, ceil(shotRange / lvl.bulletSpeed) + 1);

      updateRcCarGround();
      Bullet newBullet = rcCarActive()
        ? new RcCarMissile(player, bulletLife)
        : new Bullet(player, 0f, 0f, 0f, bulletLife);
      playSound(newBullet instanceof RcCarMissile ? sndMissileFire : sndFire);
      bullets.add(newBullet);
      if (tutorialActive() && tutorialStep == 5) {
        tutorialShot = true;
        tutorialPracticeBullet = newBullet;
        tutorialShotFeedbackRemaining = TUTORIAL_SHOT_FEEDBACK_MS;
        tutorialLastTick = millis();
      }

      // The cooldown is 6 frames, or 24 for an RC car missile.
      bulletCooldownTimer = bulletCooldownDelay * (newBullet instanceof RcCarMissile ? 4 : 1);
    }
  }
  
  public void handleTimeBasedFunctions() {
    //blinking red health/freeze lights
    togglerCount--;
    if (togglerCount == 0) {
      toggler = !toggler; //switch
      togglerCount = togglerInterval;
      //on easy difficulty health increases by 1 point per toggle
      if (!paused && !waveAttack && !tutorialActive() && !levelFailed && !levelPassed && health < 100) {
        health += gameDifficulty == GameDifficulty.EASY ? 1 : 0;
        if (health > 100) health =100; //health cap, just in case
      }
    }
    
    //player bullet fire cooldown
    if (bulletCooldownTimer > 0) bulletCooldownTimer--;      
  }
  
  public void handleProjectiles() {
    // Walk backwards so remove(i) doesn't skip the next element. A player bullet that finishes
    // during update is removed without being drawn.
    for (int i = bullets.size() - 1; i >= 0; i--) {
      Bullet b = bullets.get(i);
      if (!b.done && !paused) b.update();
      if (b.done) bullets.remove(i);
      else b.display();
    }
  
    for (int i = uapBullets.size() - 1; i >= 0; i--) {
      uapBullet b = uapBullets.get(i);
      // A UAP bullet is checked for done before its update, so one that finishes this frame is
      // still drawn once and removed next frame.
      if (!b.done) {
        if (!paused) b.update();
        b.display();
      }
      else uapBullets.remove(i);
    }
  }

  public void absorbNearbyItems() {
    if (currentScreen != GameScreen.GAME || paused || levelFailed || levelPassed || tutorialReading()) return;

    // Items are gathered within 8 blocks of the view centre, pushed forward by the drone's z
    // offset in cube units. The range is clamped to the grid, which is indexed [z][x].
    float centerZ = mapPositionZ() + droneZtranslate / lvl.cubeSize;
    int minX = max(0, ceil(mapPositionX() - objectCollectionDistance));
    int maxX = min(blocks[0].length - 1, floor(mapPositionX() + objectCollectionDistance));
    int minZ = max(0, ceil(centerZ - objectCollectionDistance));
    int maxZ = min(blocks.length - 1, floor(centerZ + objectCollectionDistance));

    for (int x = minX; x <= maxX; x++) {
      for (int z = minZ; z <= maxZ; z++) {
        Block b = blocks[z][x];
        if (b.hasRcCar && !tutorialActive()) {
          activateRcCar();
          // The RC car pickup stays on the map unless activation actually took effect.
          if (rcCarActive()) {
            b.hasRcCar = false;
            playSound(sndMenuMouseOver);
          }
        }
        // Health pickups are left in place while health is full, and a pickup never raises health
        // past 100.
        if (b.hasHealth && health < 100 && tutorialCanCollectHealth()) {
          healthReceivedIndicatorTimer = 15;
          b.hasHealth = false;
          playSound(sndMenuMouseOver);
          health = min(100, health + lvl.healthsValue);
          if (tutorialActive()) tutorialHealthCollected = true;
        }
        if (b.hasFreeze && tutorialCanCollectFreeze()) {
          freezeReceivedIndicatorTimer = 15;
          b.hasFreeze = false;
          powerUp_freezeUAPs();
          if (tutorialActive()) tutorialFreezeCollected = true;
        }
      }
    }
  }

  /**
   * For example, 125 gives "02:05". nf pads to at least two digits, so 100 minutes or more shows
   * three.
   */
  public String formatSeconds(long seconds) {
    long minutes = seconds / 60;
    long outSeconds = seconds % 60;
    return nf((int) minutes, 2) + ":" + nf((int) outSeconds, 2);
  }
      
  public void decreasePlayerHealth(int amt) {
    // No damage is taken in the tutorial or once the furnace boss is defeated, and health never
    // goes below 0.
    if (tutorialActive() || furnaceBossDefeated()) return;
    health = max(0, health - amt);
  }
  
  public Boolean locationInBounds(int locZ, int locX) {
    // The whole cell position is combined with the pending fractional movement before the bounds
    // test.
    return locationInBounds(locZ + viewMoveRemainderZ, locX + viewMoveRemainderX);
  }

  public Boolean locationInBounds(float locZ, float locX) {
    //keep the view inside the map border
    if (locX<lvl.drawWidth||
        locX>blocks[0].length-lvl.drawWidth||
        locZ<lvl.drawDepth||
        locZ>blocks.length-lvl.drawDepth) return false;
    if (rcCarActive() && !rcCarRouteDriveable(locX, locZ)) return false;
    return true;
  }
  
  public int animalCount() {
    int result = 0;
    for (Block b : animalBlocks) if (b.hasAnimal()) result++;
    return result;
  }
  
  public int uapCount() {
    int result = 0;
    // UAPs that are still exploding already count as gone.
    for (UAP u : UAPs) if (!u.isBlowedUp && !u.isBlowingUp && !u.isBlowingUp2) result++;
    return result;
  }
  
  public Boolean allAnimalsGone() {
    for (Block b : animalBlocks) {
      if (b.hasAnimal()) return false;
    }
    return true;
  }

  public Boolean allTargetableAnimalsGone() {
    for (Block b : animalBlocks) {
      // An animal already targeted counts as gone here.
      if (b.hasAnimal() && !b.targeted) return false;
    }
    return true;
  }

  public void boss(int bossNum) {
    bossAnnouncementStarted = millis();
    health = 100;
    // The boss fight always starts from the same view position, with the fractional remainders
    // cleared.
    locX = lvl.gridWidth;
    locZ = lvl.gridDepth;
    viewMoveRemainderZ = 0f;
    viewMoveRemainderX = 0f;
    boss = new Boss(bossNum);
    bossFightInProgress = true;
  }
  
  public void loadFonts() {
    gameFont = loadFont("Audiowide-Regular-48.vlw");
    titleFont = loadFont("Larson-192.vlw");
  }

  /**
   * Eight one-pixel offsets in the outline colour form the border, then the fill colour is drawn
   * on top.
   */
  public void drawOutlinedText(String str, float x, float y, int outlineColor, int fillColor) {
    fill(outlineColor);
    uiText(str, x-1, y);
    uiText(str, x+1, y);
    uiText(str, x, y-1);
    uiText(str, x, y+1);
    uiText(str, x-1, y-1);
    uiText(str, x+1, y-1);
    uiText(str, x-1, y+1);
    uiText(str, x+1, y+1);
    fill(fillColor);
    uiText(str, x, y);
  }
  
  public void setupFullscreenToggle() {
    desktopFullscreen = resolutionWidth == 9999;
    surface.setTitle("n0rad: Animal Defense");
  }

  public boolean fullscreenAltDown(KeyEvent event) {
    if (event == null) return false;
    if (event.isAltDown()) return true;
    Object nativeEvent = event.getNative();
    if (nativeEvent instanceof com.jogamp.newt.event.KeyEvent) {
      com.jogamp.newt.event.KeyEvent nativeKey = (com.jogamp.newt.event.KeyEvent) nativeEvent;
      return nativeKey.isAltDown() || nativeKey.isAltGraphDown();
    }
    return false;
  }

  /**
   * Enter arrives as key code 10 or 13 depending on platform. The held check comes before the Alt
   * check so a held Enter keeps being consumed even if Alt is let go mid-press.
   */
  public boolean handleFullscreenShortcut() {
    if (keyCode != 10 && keyCode != 13) return false;
    if (fullscreenEnterHeld) return true; // one Alt+Enter toggle per press
    if (!fullscreenAltDown(keyEvent)) return false;

    fullscreenEnterHeld = true;
    // The volatile flag is set here and cleared in the worker's finally block, so a second press
    // can't start a second toggle while one is running.
    if (!keyEvent.isAutoRepeat() && !fullscreenSwitchInProgress) {
      // toggle fullscreen on a separate thread
      fullscreenSwitchInProgress = true;
      // thread() calls the method by name on a new thread, so toggleDesktopFullscreen must stay
      // public and keep this exact name.
      thread("toggleDesktopFullscreen");
    }
    return true;
  }

  public void toggleDesktopFullscreen() {
    try {
      GLWindow window = (GLWindow) surface.getNative();

      if (desktopFullscreen) {
        // A zero width means no windowed size was ever saved, as when the game started fullscreen.
        // The fallback is 80% of the monitor, capped at 1280x720 and centred: on 1920x1080 that
        // gives 1280x720 at offset 320,180.
        if (windowedWidth == 0) {
          RectangleImmutable display = window.getMainMonitor().getViewportInWindowUnits();
          windowedWidth = min(1280, display.getWidth() * 4 / 5);
          windowedHeight = min(720, display.getHeight() * 4 / 5);
          windowedX = display.getX() + (display.getWidth() - windowedWidth) / 2;
          windowedY = display.getY() + (display.getHeight() - windowedHeight) / 2;
        }
        // Leave native fullscreen before restoring decorations and size, or the resize applies to
        // the fullscreen window.
        if (window.isFullscreen()) window.setFullscreen(false);
        window.setUndecorated(false);
        window.setResizable(true);
        window.setSize(windowedWidth, windowedHeight);
        window.setPosition(windowedX, windowedY);
        desktopFullscreen = false;
      } else {
        // Save the windowed bounds before covering the monitor; the branch above restores them.
        windowedX = window.getX();
        windowedY = window.getY();
        windowedWidth = window.getWidth();
        windowedHeight = window.getHeight();
        RectangleImmutable display = window.getMainMonitor().getViewportInWindowUnits();

        // Cover the current monitor with an undecorated borderless window.
        window.setUndecorated(true);
        window.setResizable(false);
        window.setTopLevelPosition(display.getX(), display.getY());
        window.setTopLevelSize(display.getWidth(), display.getHeight());
        desktopFullscreen = true;
      }
      window.requestFocus();
    } finally {
      fullscreenSwitchInProgress = false;
    }
  }
  
  /*****************
      M A I N
  /*****************/
  public void game() {
    if (epiloguePreviewPending) {
      epiloguePreviewPending = false;
      showCongratulationsAndThanksScreen();
      return;
    }

    if (firstLoop) {
      firstLoop = false;
      resetDuskAnimation();
      resetFurnaceHazard();
      if (waveAttack) resetWaveAtmosphere();
      resetTutorial();
      beginStatisticsAttempt();
      beginAchievementAttempt();
      beginRescueAttempt();
      levelStartTime = System.currentTimeMillis() / 1000;
      playSound(sndUapDescent);
      startLevelMusic();
    }
    updateResumedMusicLoop();
    updateTutorial();
    boolean playerPaused = paused;
    // The tutorial's reading phase forces a pause for this frame only. The player's own pause is
    // restored below, before the pause overlay is decided, so the overlay reflects the player's
    // pause alone.
    paused = paused || tutorialReading();
    
    //display background and lighting
    background(lvl.bgColor); // reset to level color
    // The first matching level type picks the sky. The Milky Way sky is the only one here that
    // doesn't advance the dusk animation.
    if (isFurnaceLevel()) {
      updateDuskAnimation();
      updateFurnaceHazard();
      drawFurnaceSky();
    } else if (isDuskLevel()) {
      updateDuskAnimation();
      drawDuskSky();
    } else if (isHighlandLevel()) {
      updateDuskAnimation();
      drawHighlandSky();
    } else if (isFractureLevel()) {
      updateDuskAnimation();
      drawFractureBackground();
    } else if (isOpenSkyLevel()) {
      updateDuskAnimation();
      drawOpenSky();
    } else if (isMilkyWayLevel()) {
      drawMilkyWaySky();
    } else if (isPigPatrolLevel()) {
      updateDuskAnimation();
      drawLevel6Atmosphere();
    } else if (isReverseStormLevel()) {
      updateDuskAnimation();
      drawLevel7Atmosphere();
    } else if (isPandemoniumLevel()){
      updateDuskAnimation();
      drawLevel8Atmosphere();
    } else if (lvl.drawBg) {
      drawBackground2();
   } else if (waveAttack) {
      updateDuskAnimation();
      if (!paused) updateTunnel();
      drawWaveAtmosphere();
    }
  
    lighting();
    if (swiping && currentSwipe != null) {
      PVector moveVec = new PVector(currentSwipe.x * moveSpeedX, 0, currentSwipe.z * moveSpeedZ);
      int driveSteps = rcCarDriveSteps();
      // The first drive step always runs. Extra steps per frame continue only while the RC car is
      // active.
      for (int driveStep = 0; driveStep < driveSteps && (driveStep <= 0 || rcCarActive()); driveStep++) {
        move(moveVec);
        updateRcCarGround();
      }
    }
    keyHandler();
    absorbNearbyItems();
    float xOffset = worldDrawOffsetX();
    float zOffset = worldDrawOffsetZ();
    updateRcCarGround();
    
    //draw world
    pushMatrix();
    translate(0, -rcCarViewY, 0);
    drawWorld(xOffset, zOffset);
    
    //furnace lava
    if (isFurnaceLevel()) drawFurnaceLava(xOffset, zOffset);

    //airplanes fly
    for (Airplane a : airplanes) {
      if (!paused && !a.isBlowedUp && !a.isBlowingUp) a.update();
      if (!a.isBlowedUp) a.display();
    }

    //pigs move
    if (lvl.pigs > 0) {
      for (Pig p : pigs) {
        if (!paused) p.update();
        p.display();
      }
    }
  
    //skyhorses fly
    if (lvl.skyhorses > 0) {
      for (Skyhorse s : skyhorses) {
        if (!paused && !s.isBlowedUp && !s.isBlowingUp) s.update(xOffset, zOffset);
        if (!s.isBlowedUp) s.display();
      }
    }
  
    //UAPs fly - update before display()
    for (UAP u : UAPs) {
      if (!paused && (!tutorialActive() || tutorialStep >= 7) && !u.isBlowedUp && !u.isBlowingUp && !u.isBlowingUp2) u.update(xOffset, zOffset);
      if (!u.isBlowedUp) u.display();
    }
  
    handleProjectiles();
    updateFurnaceVictory();

    //draw water
    drawBeachWater(xOffset, zOffset);
    drawMapBoundary();
    popMatrix();
    
    //screen effects
    screenEffects();
    handleTimeBasedFunctions();
  
    //move water wave
    waterWaveSineIndex += lvl.waterWaveSpeed;
    // This resets to 0 instead of wrapping: 358 plus a speed of 5 becomes 0, not 3.
    if (waterWaveSineIndex > 359) waterWaveSineIndex = 0;

    //draw player's quadcopter
    /*
      * Clear the Z-buffer after the 3D terrain so the quadcopter is never hidden behind buildings.
      * Skipped once the quadcopter has blown up.
    */
    if (isQuaddieBlowingUp || !isQuaddieBlowedUp){
      // Clearing the depth buffer is what draws the vehicle over the terrain. It is skipped only
      // once the explosion has finished.
      PGL gl = beginPGL();
      gl.clear(PGL.DEPTH_BUFFER_BIT);
      endPGL();
    }

    if (isQuaddieBlowingUp) {
      drawQuadcopterExplosion();
    } else if (!isQuaddieBlowedUp) {
      if (rcCarActive()) drawRcCar();
      else drawQuadcopter();
      handleQuadcopterTilting();
    }
    drawVehicleSmoke();
    
    //draw HUD
    if (currentScreen == GameScreen.LEVELSTATS) drawLevelStats();
    else drawHud(); //draw hud after quadcopter so that it draws over it
    drawMilkyWayCredit();
    // This must come before the tutorial and pause overlay draw; see the note above.
    paused = playerPaused;
    drawTutorial();
    if (showPlayerPauseOverlay()) drawPlayerPauseOverlay();
    if (attractActive) drawAttractOverlay();
  }
  
  public void updateTunnel() {
    tunnelRot += 0.005F; //rotation speed
    if (tunnelRot >= 360) tunnelRot = 0F;
    tunnelZoom += 5F; //zoom speed
    // The zoom loops from 600 to 1240 in steps of 5, restarting every 128 frames.
    if (tunnelZoom >= 1240) tunnelZoom = 600F; //restart the zoom at this z location
  }
  
  public void drawTunnel() {
    //this is necessary to change the Z without messing with anything else
    pushMatrix();
    translate(0, 0, tunnelZoom);
    rotateZ(tunnelRot);
    shape(tunnel);
    popMatrix();
  }

  public boolean titleUnlockHit() {
    // pushStyle/popStyle keep the title font and size from leaking into later drawing. The hit box
    // wraps the title text with 20 px extra on the left and 30 on the right.
    pushStyle();
    textFont(titleFont);
    textSize(276);
    float halfTitleWidth = textWidth("n0rad") / 2;
    float top = height / 2 - 215 - textAscent() - 15;
    float bottom = height / 2 - 215 + textDescent() + 20;
    popStyle();
    return mouseX >= width / 2 - halfTitleWidth - 20
        && mouseX <= width / 2 + halfTitleWidth + 30
        && mouseY >= top
        && mouseY <= bottom;
  }
  Boolean devMode = false; //Enables developer keys and HUD info
  final Boolean showUapCounts = false; // Keep debug spaceship animal counts optional
  int locZ;             //Player Z position on the level grid
  int health = 100;     //Player health
  int altWeaponTemperature = 0; //Alt-weapon temperature, 0-100%: 0 = cool, 100 = overheated
  UAP[] UAPs; //Spaceships of the current level, as "working memory"
  Boss boss; //How the current Boss fight is going
  PFont gameFont; //The font for the game, can be scaled and recolored

  boolean fullscreenEnterHeld = false;

  //Movement & firing booleans
  Boolean upPressed = false;

  boolean escapeHeld = false; //Esc acts once per press, not on key repeat

  PImage background = new PImage(); //The title screen background
  float vxTarget, vzTarget;         //Velocity the player is easing towards
  int gameFontSize;    //Font size setting
  int highestLevelPassed = -1;  //Completion marker for main campaign
  int highestWavePassed = -1; //Completion marker for Wave Attack mode
  Boolean invertMovementX;          //Preference: invert left/right movement
  Boolean invertMovementZ;          //Preference: invert forward/backward movement

  public boolean handleTitleUnlockClick() {
    if (currentScreen == GameScreen.TITLE && dialogText.equals("") && mouseButton == LEFT && titleUnlockHit()) {
      titleUnlockClicks++;
      // The seventh hit in a row toggles developer mode. Any other click resets the count. Both
      // progress markers are raised and saved whichever way devMode is toggled.
      if (titleUnlockClicks == 7) {
        titleUnlockClicks = 0;
        devMode = !devMode;
        highestLevelPassed = levels.length - 1;
        highestWavePassed = waveAttackLevelCount - 1;
        prefs.setBoolean("devMode", devMode);
        prefs.setInt("highestLevelPassed", highestLevelPassed);
        prefs.setInt("highestWavePassed", highestWavePassed);
        saveSettings(prefs);
        updateCurrentLevelSettingsItem();
      }
      // Returning true tells the caller that the click was used here.
      return true;
    }
    titleUnlockClicks = 0;
    return false;
  }

  public void generateLevel(int level){ 
    print (level); 
  }
  
  // ----------------------------------------------------------------
  // HOW TO PLAY
  // ----------------------------------------------------------------

  public void howToPlay() 
  {
    final String[] lines = {
      "How to play",
      "Spaceships are descending and beaming up animals!",
      "Find the spaceships and shoot them down.",
      "Watch out: they can shoot back!",
      "The square in the upper right is your radar.",
      "Green dots are animals; blue dots restore health.",
      "Red dots show abductions on all campaign levels; randomly enabled in Wave Attack.",
      "A blue dot flashing white freezes spaceships.",
      "Controls",
      "Move: W/A/S/D or arrow keys.",
      "Look and aim with the mouse.",
      "Fire: left mouse button, Space or Ctrl.",
      "Pause: P. Pause and open menu: Esc or M.",
      "Alt+Enter: full screen. Tab: screenshot."
    };
    cam.beginHUD();
    background(0);
    translate(width / 2, height / 2);
    textFont(gameFont);
    textAlign(CENTER);
    fill(190);

    for (int i = 0; i < lines.length; i++) {
      // Lines 0 and 8 are the two headings and get the larger size, so a heading moved in the
      // array needs its index changed here too.
      textSize(height * (i == 0 || i == 8 ? 0.040f : 0.031f));
      // Rows start 0.42 of the screen height above centre and step 0.055 down, so the 14 lines end
      // about 0.295 below centre.
      uiText(lines[i], 0, -height * 0.42f + i * height * 0.055f);
    }

    menuBack.display(g, menuBack.mouseOver(mouseX, mouseY));
    drawStars(g);
    cam.endHUD();
  }

  // ----------------------------------------------------------------
  // DRAW HUD
  // ----------------------------------------------------------------

  public void setupHud() {
    hudLeft = round(hudMargin());
    mapTop = round(hudMargin());
    meterWidth = min(280 * hudScale(), width * 0.48f);
    // hudTop sits one meter panel below the health meter at mapTop. The alt-weapon meter stacks
    // one more panel below it.
    hudTop = round(mapTop + hudLabelSize() * 1.5f + 48 * hudScale());
    bossMeterWidth = meterWidth;
  }

  public void drawHud() 
  {
    // Layout is recomputed every frame so it follows changes in window size.
    setupHud();
    updateAutomapFacing();
    cam.beginHUD();
        
      if (bossFightInProgress) {
        drawBossHealth();  
        drawAltWeaponTempMeter();
      }
      drawHealthMeter();
      hudText();
      drawWaveMothershipHud();
      drawRescueHud();
      drawRcCarHud();
      drawMap(lvl.showAnimals, lvl.showHealths, lvl.showAbductions);
      if (drawCrosshair) drawCrosshairs();
      // The failure overlay is drawn last so it covers the other HUD elements.
      if (levelFailed) drawLevelFailureOverlay();

    cam.endHUD();  
  }

  public void drawCrosshairs() {
    pushStyle();
    final float s = hudScale();
    final float cx = width * 0.5f;
    final float cy = height * 0.5f;
    // The first pass draws a thick dark outline and the second a thin light line on top, so the
    // crosshair stays visible on any background.
    for (int pass = 0; pass < 2; pass++) {
      stroke(pass == 0 ? color(12, 20, 25, 210) : interfaceInk());
      strokeWeight(pass == 0 ? 4 * s : 1.5f * s);
      for (int direction : new int[] {-1, 1}) {
        // Each arm runs from 5 to 12 scaled pixels from centre, leaving a gap at the centre.
        line(cx + direction * 5 * s, cy, cx + direction * 12 * s, cy);
        line(cx, cy + direction * 5 * s, cx, cy + direction * 12 * s);
      }
    }
    popStyle();
  }

  public void drawAimArea() {
    fill(191, 191, 191, 32);
    rect(aimAreaX, 0, aimAreaWidth, height);
  }

  public void drawPauseButton() 
  {
    textSize(72);
    float x = 40;
    float y = height - 120;
    float w = 260;
    float h = 100;
    float cornerRadius = 20;
    
    fill(50, 50, 50, 150); 
    noStroke();
    rect(x, y, w, h, cornerRadius); 
    
    fill(191, 191, 191, 255); 
    textAlign(CENTER, CENTER);  
    uiText(g, "MENU", x + w / 2, y + h / 2, w - 24);
  }

  public void drawHealthMeter() {
    // Health of 25 or less is shown as danger, 26 to 50 as warning, and above that as accent.
    final boolean dangerous = (health <= 25);
    final boolean warning = (health <= 50 && health > 25);
    drawInterfaceMeter("Health", health, 100, mapTop, dangerous ? interfaceDanger() : (warning ? interfaceWarning() : interfaceAccent()));
  }
  
  public void drawBossHealth() {
    drawInterfaceMeter("Boss health", boss.bossHealth, lvl.bossHealth, hudTop, interfaceWarning());
  }

  public void drawAltWeaponTempMeter() {
    drawInterfaceMeter("Alt weapon temperature", altWeaponTemperature, 100, hudTop + hudLabelSize() * 1.5f + 48 * hudScale(), interfaceWarning());
  }

  public void hudText() {
  if (bossFightInProgress) return;
    pushStyle();
    final float s = hudScale();
    final float row = hudLabelSize() * 1.5f + 4 * s;
    final boolean showShipCount = !isFurnaceLevel();
    // When the ship count is hidden, the animal count moves up into row 1.
    final int animalRow = showShipCount ? 2 : 1;
    rectMode(CORNER);
    noStroke();
    fill(14,23,29,195);
    rect(hudLeft - 12 * s, hudTop - 6 * s, meterWidth + 24 * s,
         row * (waveAttack ? 4 : animalRow + 1) + 10 * s, 5 * s);
    textFont(gameFont);
    textSize(hudLabelSize());
    textAlign(LEFT, TOP);
    fill(interfaceInk());
    uiText(g, tr(waveAttack ? "Wave: {0}" : "Level: {0}", level), hudLeft, hudTop, meterWidth);
    fill(174,191,196);
    if (showShipCount) uiText(g, tr("Spaceships left: {0}", uapCount()), hudLeft, hudTop + row, meterWidth);
    uiText(g, tr("Animals left: {0}", animalCount()), hudLeft, hudTop + row * animalRow, meterWidth);
    if (waveAttack) {
      fill(interfaceAccent());
      // lvl.waveEncounter indexes waveEncounterNames directly.
      uiText(g, tr(waveEncounterNames[lvl.waveEncounter]), hudLeft, hudTop + row * 3, meterWidth);
    }
  
    pushMatrix();
    // The developer lines below are positioned relative to hudTop, not the screen origin.
    translate(hudLeft, hudTop);
  
    float hudTextVerticalSpacing = hudLabelSize() + 4;
    if(devMode) {
      uiText("Resolution: " + displayWidth + "x" + displayHeight, 0, hudTextVerticalSpacing*6);
      uiText("Mouse coords: " + mouseX + "," + mouseY, 0, hudTextVerticalSpacing*7);
      uiText("Array coords: " + locX + "," + locZ, 0, hudTextVerticalSpacing*8);
      
      if(showUapCounts) {
        fill(80, 80, 80);
        textSize(hudTextVerticalSpacing - 3);
        //Up to 30 spaceships, in columns of 10
        for(int i = 0; i < UAPs.length && i < 10; i++) {
          uiText("Spaceship " + i + ": " + UAPs[i].animals + " animals", 0, hudTextVerticalSpacing*8 + hudTextVerticalSpacing*i*0.75f);
        }
        
        if(UAPs.length > 10) {
          for(int i = 10; i < UAPs.length && i < 20; i++) {
            uiText( "Spaceship " + i + ": " + UAPs[i].animals + " animals", hudTextVerticalSpacing*8.3f, hudTextVerticalSpacing*8 + hudTextVerticalSpacing*(i-10)*0.75f);
          }
        }
        
        if(UAPs.length > 20) {
          for(int i = 20; i < UAPs.length && i < 30; i++) {
            uiText( "Spaceship " + i + ": " + UAPs[i].animals + " animals", hudTextVerticalSpacing*8.3f*2, hudTextVerticalSpacing*8 + hudTextVerticalSpacing*(i - 20)*0.75f);
          }
        }
      }
      
    }
    popMatrix();
    popStyle();
  }

  // ----------------------------------------------------------------
  // LEVEL FAILED 
  // ----------------------------------------------------------------

  public void drawLevelFailureOverlay() 
  {
    beginMessagePanel(g, 320, 1);
    messageText(g, tr("Level failed. {0} Press Enter to retry.", tr(levelFailedReason)),
                48, 32, color(255, 235, 235));
    endMessagePanel(g); 
  }

  public float hudScale() {
    // The smaller of the two ratios against 1280x720 sets the scale, clamped to 0.65 to 1.5.
    // Example: 1920x1080 gives 1.5, and 800x600 gives 0.625, raised to 0.65.
    return constrain(min(width / 1280.0f, height / 720.0f), 0.65f, 1.5f);
  }

  public float hudMargin() {
    return 24 * hudScale();
  }

  public float radarSize() {
    // The lower bound of 1 keeps the radar size positive on a tiny or zero-sized window.
    return max(1, min(width * 0.24f, height * 0.27f));
  }

  public float radarLeft() {
    return width - hudMargin() - radarSize();
  }

  public float hudLabelSize() {
    // The font size is clamped to 24 to 72 first. At scale 1 this gives labels of 24 (font 24) up
    // to 36 (font 72).
    return (18 + constrain(gameFontSize, 24, 72) / 4.0f) * hudScale();
  }

  public int interfaceInk() {
    return color(226, 234, 235);
  }

  public int interfaceAccent() {
    return color(125, 193, 183);
  }

  public int interfaceWarning() {
    return color(226, 174, 99);
  }

  public int interfaceDanger() {
    return color(226, 112, 104);
  }

  public void drawInterfaceMeter(String label, float value, float maximum, float y, int ink) {
    pushStyle();
    final float s = hudScale();
    final float labelSize = hudLabelSize();
    rectMode(CORNER);
    noStroke();
    fill(14, 23, 29, 215);
    rect(hudLeft - 12 * s, y - 10 * s, meterWidth + 24 * s, labelSize * 1.5f + 31 * s, 5 * s);
    textFont(gameFont);
    textSize(labelSize);
    fill(interfaceInk());
    textAlign(LEFT, TOP);
    uiText(g, tr(label), hudLeft, y, meterWidth * 0.78f);
    textAlign(RIGHT, TOP);
    // The number is rounded for display only. The bar uses the unrounded value.
    uiText(g, str(round(value)), hudLeft + meterWidth, y, meterWidth * 0.18f);
    float barY = y + labelSize * 1.5f + 10 * s;
    fill(52, 66, 73);
    rect(hudLeft, barY, meterWidth, 5 * s, 2 * s);
    // A maximum of zero or less draws an empty bar instead of dividing by zero. The fill is
    // clamped to the 0 to 1 range.
    float amount = maximum > 0 ? constrain(value / maximum, 0, 1) : 0;
    fill(ink);
    // An empty bar draws no fill rect at all.
    if (amount > 0) rect(hudLeft, barY, meterWidth * amount, 5 * s, 2 * s);
    popStyle();
  }

  // ----------------------------------------------------------------
  // KEYBOARD
  // ----------------------------------------------------------------

  public void keyHandler() {
    if (paused || levelFailed) return;
    if (attractActive) {
      //The attract demo moves at most every 50 ms
      if (millis() < attractNextMove) return;
      attractNextMove = millis() + ATTRACT_MOVE_INTERVAL_MS;
    }
    int driveSteps = rcCarDriveSteps();
    // The first step always runs. Further steps run only while the RC car is active, so on foot
    // there is one move per call.
    for (int driveStep = 0; driveStep < driveSteps && (driveStep == 0 || rcCarActive()); driveStep++) {
      if (full360Controls && !attractActive) {
        moveRelativeToView((rightPressed ? 1 : 0) - (leftPressed ? 1 : 0),
                           (downPressed ? 1 : 0) - (upPressed ? 1 : 0));
      } else {
        if (upPressed && locationInBounds(locZ - 1, locX)) moveForward();
        if (downPressed && locationInBounds(locZ + 1, locX)) moveBackward();
        if (leftPressed && locationInBounds(locZ, locX - 1)) moveLeft();
        if (rightPressed && locationInBounds(locZ, locX + 1)) moveRight();
      }
      updateRcCarGround();
    }
    if (firePressed) fire();
  }

  public void keyPressed() {
    if (currentScreen == GameScreen.ATTRIBUTIONS) {
      attributionKeyPressed();
      return;
    }
    // This runs before the tutorial and attract checks, so Page Up / Page Down in developer mode
    // are never seen as tutorial or attract input.
    if (handleDeveloperLevelShortcut()) return;
    //Swallow Esc so Processing doesn't quit the sketch
    if (tutorialReading() && keyEvent != null && keyEvent.isAutoRepeat()) {
      if (key == ESC) key = 0;
      return;
    }
    if (continueTutorial()) {
      if (key == ESC) key = 0;
      return;
    }
    if (attractInput()) {
      if (key == ESC) key = 0;
      return;
    }
    if (handleFullscreenShortcut()) return;
    if (currentScreen == GameScreen.ACHIEVEMENTS) {
      if (key == ESC || keyCode == ESC) {
        key = 0;
        backToTitleScreen();
      }
      return;
    }
    if (currentScreen == GameScreen.LANGUAGE) {
      languageKeyPressed();
      return;
    }
    // The ending preview is only offered from the title screen with no game in progress and no
    // dialog open.
    if (currentScreen == GameScreen.TITLE && !gameInProgress && dialogText.equals("") && endingPreviewFunctionKey()) {
      bossPreviewActive = false;
      epiloguePreviewPending = true;
      waveAttack = false;
      // The preview always loads the last campaign level.
      level = levels.length - 1;
      loadLevelWithLoadingScreen();
      return;
    }
    if (currentScreen == GameScreen.VICTORY) {
      // On the victory screen auto-repeated keys are ignored, and Esc is still swallowed.
      if (keyEvent != null && keyEvent.isAutoRepeat()) {
        if (key == ESC) key = 0;
        return;
      }
      if (key == ESC || keyCode == ESC) {
        key = 0;
        if (!escapeHeld) {
          escapeHeld = true;
          leaveEpilogue();
        }
      } else if (keyCode == ENTER || keyCode == RETURN || key == 'm' || key == 'M') {
        leaveEpilogue();
      } else if (key == 'r' || key == 'R') {
        congratulationsAndThankYou();
      }
      return;
    }

    if (key == ESC || keyCode == ESC) {
      key = 0;
      // escapeHeld makes Esc act once per physical press. keyReleased clears it.
      if (!escapeHeld && (keyEvent == null || !keyEvent.isAutoRepeat())) {
        escapeHeld = true;
        // Esc on the title screen during a game resumes it, which is the reverse of openGameMenu.
        if (currentScreen == GameScreen.TITLE && gameInProgress) {
          dialogText = "";
          if (musicOn && sndMenuAmbience != null) sndMenuAmbience.stop();
          if (waveAttack) {
            startWaveAttack();
          } else {
            startGame();
          }
          return;
        }
        if (currentScreen == GameScreen.GAME || currentScreen == GameScreen.LEVELSTATS || currentScreen == GameScreen.VICTORY) {
          openGameMenu();
        }
      }
      return;
    }

    // Past this point keys drive gameplay, so the startup and title screens stop here.
    if (currentScreen == GameScreen.STARTUP || currentScreen == GameScreen.TITLE) return;

    if (keyCode == ENTER) {
      if (currentScreen == GameScreen.GAME && levelFailed) {
        loadLevelWithLoadingScreen();
      } else if (currentScreen == GameScreen.LEVELSTATS && System.currentTimeMillis() / 1000 > levelStatsDisplayTime + 3) {
        // Passing the last campaign level leads to the congratulations screen instead of loading
        // another level.
        if (!waveAttack && level == levels.length - 1) {
          firstLoop = true;
          showCongratulationsAndThanksScreen();
        } else {
          loadNextLevel();
        }
      }
    }
    if (key == 'w' || key == 'W' || keyCode == UP) {
      // With inversion the opposite flag is set. keyReleased uses the same mapping so the flag it
      // clears is the one that was set.
      if (invertMovementZ) downPressed = true; else upPressed = true;
    }
    if (key == 's' || key == 'S' || keyCode == DOWN) {
      if (invertMovementZ) upPressed = true; else downPressed = true;
    }
    if (key == 'a' || key == 'A' || keyCode == LEFT) {
      if (invertMovementX) rightPressed = true; else leftPressed = true;
    }
    if (key == 'd' || key == 'D' || keyCode == RIGHT) {
      if (invertMovementX) leftPressed = true; else rightPressed = true;
    }
    if (key == 'm' || key == 'M') openGameMenu();
    if (key == ' ' || keyCode == CONTROL) firePressed = true;
    if ((key == 'p' || key == 'P') && currentScreen == GameScreen.GAME && !levelFailed && !levelPassed
        && (keyEvent == null || !keyEvent.isAutoRepeat())) {
      setPlayerPaused(!paused);
    }
    if (key == 'q' && currentScreen == GameScreen.LOADING) {
      changeLoadingAnimal();
    } else if (keyCode == TAB) {
      String folder = sketchPath("screenshots");
      File dir = new File(folder);
      if (!dir.exists()) dir.mkdirs();
      String timestamp = year() + "-" + nf(month(), 2) + "-" + nf(day(), 2) + "_" + nf(hour(), 2) + nf(minute(), 2) + nf(second(), 2);
      String filename = folder + "/screenshot-" + timestamp + ".png";
      saveFrame(filename);
    }
  }

  public void keyReleased() {
    if ((key == ESC || keyCode == ESC) && (keyEvent == null || !keyEvent.isAutoRepeat())) escapeHeld = false;
    if ((keyCode == ENTER || keyCode == RETURN) && (keyEvent == null || !keyEvent.isAutoRepeat())) fullscreenEnterHeld = false;
    if (key == 'w' || key == 'W' || keyCode == UP) {
      if (invertMovementZ) downPressed = false; else upPressed = false;
    }
    if (key == 's' || key == 'S' || keyCode == DOWN) {
      if (invertMovementZ) upPressed = false; else downPressed = false;
    }
    if (key == 'a' || key == 'A' || keyCode == LEFT) {
      if (invertMovementX) rightPressed = false; else leftPressed = false;
    }
    if (key == 'd' || key == 'D' || keyCode == RIGHT) {
      if (invertMovementX) leftPressed = false; else rightPressed = false;
    }
    if (key == ' ' || keyCode == CONTROL) firePressed = false;
    //Ease the player to a stop once no movement key is held
    if (!upPressed && !downPressed && vz != 0) {
      vzStabilizing = true;
      vzTarget = 0;
    }
    if (!leftPressed && !rightPressed && vx != 0) {
      vxStabilizing = true;
      vxTarget = 0;
    }
  }

  public void openGameMenu() {
    // Pausing comes before the switch to the title, so the game stays paused while the menu is
    // open.
    setPlayerPaused(true);
    backToTitleScreen();
    cursor();
  }

  //Page Up / Page Down skip levels in developer mode
  public boolean handleDeveloperLevelShortcut() {
    if (!devMode || attractActive) return false;
    int direction = 0;
    Object nativeEvent = keyEvent == null ? null : keyEvent.getNative();
    // NEWT key codes differ from keyCode values, so the native event is checked first.
    if (nativeEvent instanceof com.jogamp.newt.event.KeyEvent) {
      short code = ((com.jogamp.newt.event.KeyEvent) nativeEvent).getKeyCode();
      if (code == 16) direction = 1;        //NEWT Page Up
      else if (code == 11) direction = -1;  //NEWT Page Down
    } else if (key == CODED) {
      if (keyCode == 33) direction = 1;        //Page Up
      else if (keyCode == 34) direction = -1;  //Page Down
    }
    if (direction == 0) return false;
    // Page keys are consumed on every screen and on auto-repeat, so they never fall through to
    // other handlers. They only change level from GAME or LEVELSTATS, one level per press.
    if (currentScreen != GameScreen.GAME && currentScreen != GameScreen.LEVELSTATS) return true;
    if (keyEvent != null && keyEvent.isAutoRepeat()) return true;
    int count = waveAttack ? waveAttackLevels.length : levels.length;
    // Adding count keeps the dividend non-negative, because Java's % keeps the sign. Example with
    // 10 levels: level 0 going down gives (0 - 1 + 10) % 10 = 9.
    level = (level + direction + count) % count;
    clearTutorialInput();
    paused = false;
    loadLevelWithLoadingScreen();
    return true;
  }

  //F8 on the title screen previews the ending
  public boolean endingPreviewFunctionKey() {
    // With no key event there is nothing to check, so this is never a preview request.
    if (keyEvent == null) return false;
    Object nativeEvent = keyEvent.getNative();
    if (nativeEvent instanceof com.jogamp.newt.event.KeyEvent) {
      return ((com.jogamp.newt.event.KeyEvent) nativeEvent).getKeyCode() == 104; //NEWT F8
    }
    return key == CODED && keyCode == 119; //F8
  }
  Boolean downPressed = false; // down key
  Boolean leftPressed = false; // left key
  Boolean rightPressed = false; // right key
  Boolean firePressed = false; // fire key
  Boolean fire2Pressed = false; // alternate fire key

  public void layoutTitleMenu() {
    menuBack.y = (int) (height * 0.44f);
    menuBack.textSize = (int) (height * 0.05f);
    for (int i = 0; i < titleScreenMenuItems.length; i++) {
      // the last two title menu items are shown in swapped rows
      int row = i == 6 ? 5 : i == 5 ? 6 : i;
      // At height 1000, row 0 sits at -75 and each further row is 72 lower.
      titleScreenMenuItems[i].y = (int) (-height * 0.075f + row * height * 0.072f);
      // The text size is capped at mainMenuTextSize. At height 1000 it is min(72, 65) = 65.
      titleScreenMenuItems[i].textSize = (int) min(mainMenuTextSize, height * 0.065f);
    }
  }

  public void showLanguagePicker() {
    languagePage = 0;
    // open the page holding the current preference (entry 0 is the device language)
    for (int i = 0; i < supportedLanguages.size(); i++) {
      if (supportedLanguages.getJSONObject(i).getString("code").equals(languagePreference)) {
        // Entry 0 of the menu is the device language, so language i sits at menu entry i + 1. With
        // 8 entries per page, i = 7 lands on page 1. If nothing matches, as with "system", the
        // page stays 0; if several match, the last one wins.
        languagePage = (i + 1) / LANGUAGES_PER_PAGE;
      }
    }
    // Held-key flags are cleared so input carried over from the previous screen does not act on
    // the picker.
    upPressed = downPressed = leftPressed = rightPressed = firePressed = fire2Pressed = false;
    currentScreen = GameScreen.LANGUAGE;
    createLanguageMenu();
  }

  public void createLanguageMenu() {
    int first = languagePage * LANGUAGES_PER_PAGE;
    // The last page may be short. 17 entries on page 2 give first 16 and count 1. The array adds
    // three slots for the previous, next and back buttons.
    int count = min(LANGUAGES_PER_PAGE, supportedLanguages.size() + 1 - first);
    languageMenuItems = new menuItem[count + 3];
    for (int i = 0; i < count; i++) {
      int index = first + i;
      // Menu index 0 maps to "system"; any other index n reads language n - 1.
      String code = index == 0 ? "system" : supportedLanguages.getJSONObject(index - 1).getString("code");
      String label = index == 0 ? tr("Device language")
        : supportedLanguages.getJSONObject(index - 1).getString("name");
      // Eight rows span -0.29 to 0.235 of the height, staying clear of the page buttons at 0.35.
      languageMenuItems[i] = new menuItem(0, (int) (-height * 0.29f + i * height * 0.075f), index,
        (code.equals(languagePreference) ? "[x] " : "") + label, (int) (height * 0.045f));
    }
    // previous page, next page and back buttons
    languageMenuItems[count] = new menuItem((int) (-width * 0.22f), (int) (height * 0.35f), -2, "<",
      (int) (height * 0.055f));
    languageMenuItems[count].enabled = languagePage > 0;
    languageMenuItems[count + 1] = new menuItem((int) (width * 0.22f), (int) (height * 0.35f), -3, ">",
      (int) (height * 0.055f));
    // Next is enabled only while entries remain past this page.
    languageMenuItems[count + 1].enabled = first + count < supportedLanguages.size() + 1;
    languageMenuItems[count + 2] = new menuItem(0, (int) (height * 0.44f), -4, "BACK", (int) (height * 0.05f));
  }

  public void languageMenu() {
    cam.beginHUD();
    background(0);
    translate(width / 2, height / 2);
    textFont(gameFont);
    textAlign(CENTER);
    textSize(height * 0.055f);
    fill(210);
    uiText(tr("Language") + " / Language", 0.0f, -height * 0.42f);
    for (menuItem item : languageMenuItems) {
      item.display(g, item.enabled && item.mouseOver(mouseX, mouseY));
    }
    textSize(height * 0.035f);
    fill(190);
    // (size + 8) / 8 is the ceiling of (size + 1) / 8, counting the extra device-language entry.
    // Size 15 gives 16 entries and 2 pages; size 16 gives 17 entries and 3 pages.
    uiText((languagePage + 1) + " / " + (supportedLanguages.size() + LANGUAGES_PER_PAGE) / LANGUAGES_PER_PAGE, 0.0f, height * 0.35f);
    cam.endHUD();
  }

  public void changeLanguagePage(int delta) {
    // The last page index is size / 8. For size 15 that allows pages 0 and 1, matching the count
    // shown in languageMenu.
    languagePage = constrain(languagePage + delta, 0, supportedLanguages.size() / LANGUAGES_PER_PAGE);
    createLanguageMenu();
  }

  public void languageMenuHandler() {
    for (menuItem item : languageMenuItems) {
      if (item.enabled && item.mouseOver(mouseX, mouseY)) {
        // Negative indices are the page and back buttons; any other index is a language entry.
        if (item.index == -2) {
          changeLanguagePage(-1);
        } else if (item.index == -3) {
          changeLanguagePage(1);
        } else if (item.index == -4) {
          showSettings();
        } else {
          selectLanguage(item.index == 0 ? "system"
            : supportedLanguages.getJSONObject(item.index - 1).getString("code"));
          // This saves whatever languagePreference holds after selectLanguage has run, so it must
          // stay after that call.
          prefs.setString("language", languagePreference);
          saveSettings(prefs);
          // rebuild the title graphics in the new language
          titleScreen.dispose();
          n0radText.dispose();
          generateTitleScreen();
          showSettings();
        }
        // Only the first item under the pointer is handled, so one click never triggers two
        // actions.
        return;
      }
    }
  }

  public void languageKeyPressed() {
    // Only ESC, matched by key or by code 27, leaves the picker; LEFT and RIGHT page, and other
    // keys are ignored.
    if (key != ESC && keyCode != 27) {
      if (keyCode == LEFT) {
        changeLanguagePage(-1);
      }
      if (keyCode == RIGHT) {
        changeLanguagePage(1);
      }
      return;
    }
    // swallow ESC so the sketch does not quit
    key = '\0';
    showSettings();
  }

  public void createLevel0() {
    levels[0] = new Level();
    levels[0].fallingBlocks = false;
    levels[0].blockFallChance = 100;
    levels[0].noiseOctaves = 4;
    levels[0].noiseFalloff = 0.5f;
    levels[0].cows = 5;
    levels[0].chickens = 5;
    levels[0].sheep = 5;
    levels[0].pigs = 0;
    levels[0].whales = 0;
    levels[0].frogs = 0;
    levels[0].healths = 1;
    levels[0].freezes = 1;
    levels[0].freezeTime = 15;
    levels[0].waterLevel = 150.0f;
    levels[0].uaps = 5;
    levels[0].skyhorses = 0;
    levels[0].emptyBlocks = 1024;
    levels[0].cubeSize = 40;
    levels[0].cubeStyle = 2;
    levels[0].gridWidth = 94;
    levels[0].gridDepth = 94;
    levels[0].drawWidth = 32;
    levels[0].drawDepth = 32;
    levels[0].healthsValue = 15;
    levels[0].heavingGround = true;
    levels[0].flatGround = true;
    levels[0].stickToGround = false;
    levels[0].noiseScale = 0.02f;
    levels[0].terrainSubtractor = 0.0f;
    levels[0].terrainHeightMultiplier = 100.0f;
    levels[0].lightingRegular = true;
    levels[0].lightingAmbient = false;
    levels[0].lightingPointed = true;
    levels[0].lightingDirectional = true;
    levels[0].lightingSpot = true;
    levels[0].ambientR = 128;
    levels[0].ambientG = 128;
    levels[0].ambientB = 128;
    levels[0].pointR = 255;
    levels[0].pointG = 0;
    levels[0].pointB = 0;
    levels[0].directionalR = 0;
    levels[0].directionalG = 0;
    levels[0].directionalB = 255;
    levels[0].altWeaponTempIncreasePerShot = 9;
    levels[0].oneInWhatChanceOfMisfiringRapidBullet = 5;
    levels[0].bulletSpeed = 300.0f;
    levels[0].bulletDamage = 75;
    levels[0].bulletDamageVariation = 20;
    // Only EASY changes these values, so REGULAR and HARD play this level identically.
    levels[0].minUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.03f : 0.04f;
    levels[0].maxUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.04f : 0.05f;
    levels[0].minUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 55 : 60;
    levels[0].maxUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 80 : 85;
    levels[0].minTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 0.55f : 0.7f;
    levels[0].maxTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 0.8f : 1.05f;
    levels[0].uapBulletDamage = gameDifficulty == GameDifficulty.EASY ? 6 : 10;
    levels[0].uapDecisionCounterMin = gameDifficulty == GameDifficulty.EASY ? 8 : 6;
    levels[0].uapDecisionCounterMax = gameDifficulty == GameDifficulty.EASY ? 12 : 10;
    levels[0].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.EASY ? 7 : 4;
    levels[0].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.EASY ? 3 : 5;
    levels[0].airplanes = 0;
    levels[0].reverseRain = false;
    levels[0].clouds = false;
    levels[0].showHealths = true;
    levels[0].showAnimals = true;
    levels[0].showAbductions = true;
    levels[0].uapAlarmBoxBack = -550;
    levels[0].uapAlarmBoxLeft = -600;
    levels[0].uapAlarmBoxRight = 600;
    levels[0].uapAlarmBoxFront = 1600;
    levels[0].uapAlarmBoxTop = -200;
    levels[0].uapAlarmBoxBottom = 200;
    levels[0].bgColor = 0xFF000000;
    levels[0].water = false;
    levels[0].waterWaveAmplitude = 1.0f;
    levels[0].waterWaveSpeed = 2;
    levels[0].drawBg = true;
    levels[0].backgroundImage = "level0.jpg";
    levels[0].songFile = "level0.mp3";
    levels[0].bossSpeed = 0.06f;
    levels[0].bossBulletSpeed = 100.0f;
    levels[0].bossBulletDamage = 8;
    levels[0].bossMissileDamage = 16;
    levels[0].bossHealthLossPerHit = 10;
    levels[0].bossHealth = 150;
    levels[0].bossDecisionCounterMin = 2;
    levels[0].bossDecisionCounterMax = 6;
    levels[0].bossOneInWhatChanceOfDecidingToFire = 4;
    levels[0].bossOneInWhatChanceOfMissingShot = 4;
    levels[0].bossOneInWhatChanceOfSpecialAttack = 4;
  }

  public void createLevel1() {
    levels[1] = new Level();
    levels[1].fallingBlocks = false;
    levels[1].blockFallChance = 100;
    levels[1].noiseOctaves = 4;
    levels[1].noiseFalloff = 0.5f;
    levels[1].cows = 12;
    levels[1].chickens = 12;
    levels[1].sheep = 12;
    levels[1].pigs = 0;
    levels[1].whales = 0;
    levels[1].frogs = 0;
    levels[1].healths = gameDifficulty == GameDifficulty.EASY ? 6 : 4;
    levels[1].freezes = gameDifficulty == GameDifficulty.EASY ? 1 : 0;
    levels[1].freezeTime = 20;
    levels[1].waterLevel = 150.0f;
    levels[1].uaps = 16;
    levels[1].emptyBlocks = 0;
    levels[1].cubeSize = 40;
    levels[1].cubeStyle = 2;
    levels[1].gridWidth = 176;
    levels[1].gridDepth = 176;
    levels[1].drawWidth = 32;
    levels[1].drawDepth = 32;
    levels[1].healthsValue = 15;
    levels[1].heavingGround = false;
    levels[1].flatGround = false;
    levels[1].stickToGround = true;
    levels[1].noiseScale = 0.02f;
    levels[1].terrainSubtractor = -225.0f;
    levels[1].terrainHeightMultiplier = 500.0f;
    levels[1].lightingRegular = false;
    levels[1].lightingAmbient = true;
    levels[1].lightingPointed = false;
    levels[1].lightingDirectional = true;
    levels[1].lightingSpot = false;
    levels[1].ambientR = 185;
    levels[1].ambientG = 177;
    levels[1].ambientB = 195;
    levels[1].pointR = 255;
    levels[1].pointG = 0;
    levels[1].pointB = 0;
    levels[1].directionalR = 130;
    levels[1].directionalG = 88;
    levels[1].directionalB = 58;
    levels[1].altWeaponTempIncreasePerShot = 9;
    levels[1].oneInWhatChanceOfMisfiringRapidBullet = 3;
    // As in level 0, only EASY differs here; REGULAR and HARD share values.
    levels[1].minUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.025f : 0.03f;
    levels[1].maxUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.04f : 0.05f;
    levels[1].bulletSpeed = 300.0f;
    levels[1].bulletDamage = 75;
    levels[1].bulletDamageVariation = 20;
    levels[1].minUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 55 : 60;
    levels[1].maxUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 80 : 85;
    levels[1].bossSpeed = 0.08f;
    levels[1].bossBulletSpeed = 110.0f;
    levels[1].bossBulletDamage = 10;
    levels[1].bossMissileDamage = 12;
    levels[1].bossHealthLossPerHit = 12;
    levels[1].bossHealth = 300;
    levels[1].bossDecisionCounterMin = 2;
    levels[1].bossDecisionCounterMax = 6;
    levels[1].bossOneInWhatChanceOfDecidingToFire = 3;
    levels[1].bossOneInWhatChanceOfMissingShot = 5;
    levels[1].bossOneInWhatChanceOfSpecialAttack = 3;
    levels[1].minTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 0.7f : 0.8f;
    levels[1].maxTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 1.2f : 1.3f;
    levels[1].uapBulletDamage = gameDifficulty == GameDifficulty.EASY ? 6 : 8;
    levels[1].uapDecisionCounterMin = gameDifficulty == GameDifficulty.EASY ? 3 : 2;
    levels[1].uapDecisionCounterMax = gameDifficulty == GameDifficulty.EASY ? 8 : 7;
    levels[1].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.EASY ? 8 : 7;
    levels[1].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.EASY ? 3 : 4;
    levels[1].airplanes = 25;
    levels[1].reverseRain = false;
    levels[1].showHealths = true;
    levels[1].showAnimals = true;
    levels[1].showAbductions = true;
    levels[1].uapAlarmBoxBack = -550;
    levels[1].uapAlarmBoxLeft = -600;
    levels[1].uapAlarmBoxRight = 600;
    levels[1].uapAlarmBoxFront = 1600;
    levels[1].uapAlarmBoxTop = -200;
    levels[1].uapAlarmBoxBottom = 200;
    levels[1].bgColor = 0xFF000000;
    levels[1].water = false;
    levels[1].waterWaveAmplitude = 1.0f;
    levels[1].waterWaveSpeed = 2;
    levels[1].drawBg = false;
    levels[1].backgroundImage = "";
    levels[1].songFile = "level1.mp3";
    levels[1].skyhorses = 0;
    levels[1].clouds = false;
  }

  public boolean isDuskLevel() {
    // The dusk scene is level 1 outside a wave attack.
    if (!waveAttack && level == 1) {
      return true;
    }
    return false;
  }

  public void resetDuskAnimation() {
    duskTime = 0.0f;
    duskLastMillis = millis();
  }

  public void updateDuskAnimation() {
    int now = millis();
    if (!paused) {
      // clamp the step so long stalls do not jump the animation
      duskTime += constrain(now - duskLastMillis, 0, 100) * 0.001f;
    }
    // The timestamp advances even while paused, so unpausing does not add the paused time.
    // Negative steps clamp to 0.
    duskLastMillis = now;
  }

  public void createDuskSky() {
    duskSky = createImage(1280, 720, RGB);
    duskSky.loadPixels();
    for (int y = 0; y < duskSky.height; y++) {
      // Dividing by 719 (height - 1) makes the last row v = 1.
      float v = y / 719.0f;
      // The first blend covers the top 43%, and the second runs to v = 0.82. Rows below that keep
      // the final colour, and every pixel in a row shares one colour.
      int sky = v < 0.43f ? lerpColor(-15724762, -12703410, v / 0.43f)
        : lerpColor(-12703410, -4426153, constrain((v - 0.43f) / 0.39f, 0.0f, 1.0f));
      for (int x = 0; x < duskSky.width; x++) {
        duskSky.pixels[y * duskSky.width + x] = sky;
      }
    }
    duskSky.updatePixels();
  }

  public void createDuskPlanet() {
    // paint a banded gas giant texture in equirectangular layout
    PImage surface = createImage(1024, 512, RGB);
    surface.loadPixels();
    for (int y = 0; y < surface.height; y++) {
      float latitude = map(y, 0.0f, surface.height - 1, -HALF_PI, HALF_PI);
      float poleFade = cos(latitude);
      for (int x = 0; x < surface.width; x++) {
        // Dividing by width - 1 puts the last column at 2*PI, the same longitude as column 0.
        float longitude = x * TWO_PI / (surface.width - 1);
        // The noise is sampled on the unit sphere, so it has no seam in longitude and does not
        // pinch at the poles.
        float sx = cos(longitude) * poleFade;
        float sz = sin(longitude) * poleFade;
        float sy = sin(latitude);
        float flow = duskPlanetCloudNoise(sx * 5.0f + 17.0f, sy * 8.0f + 29.0f, sz * 5.0f + 43.0f);
        // Scaling by poleFade makes the band warping vanish at the poles.
        float eddies = (flow - 0.5f) * 0.19f * poleFade;
        float warped = latitude + eddies;
        float clouds = duskPlanetCloudNoise(sx * 18.0f + 71.0f, warped * 37.0f + 83.0f, sz * 18.0f + 97.0f);
        float fine = duskPlanetCloudNoise(sx * 52.0f + 131.0f, warped * 95.0f + 149.0f, sz * 52.0f + 163.0f);
        float belt = sin(warped * 19.0f + 1.7f * sin(warped * 7.0f));
        float tone = constrain(0.54f + belt * 0.16f + (clouds - 0.5f) * 0.95f + (fine - 0.5f) * 0.35f, 0.0f,
          1.0f);
        int c = lerpColor(-8292499, -1779261, tone);
        float rust = constrain((-belt - 0.1f) * 0.25f + (flow - 0.5f) * 0.3f, 0.0f, 0.3f);
        c = lerpColor(c, -6193821, rust);
        // a single large storm spot
        float dx = atan2(sin(longitude - 1.0f), cos(longitude - 1.0f)) / 0.3f;
        float dy = (latitude - 0.18f) / 0.105f;
        float storm = sqrt(dx * dx + dy * dy) + (clouds - 0.5f) * 0.35f;
        if (storm < 1.3f) {
          // Blend is at most 0.5. It reaches that at storm <= 0.967 and fades to 0 at storm 1.3.
          float blend = constrain((1.3f - storm) * 3.0f, 0.0f, 1.0f) * 0.5f;
          c = lerpColor(c, lerpColor(-6258585, -2503758, constrain(storm * 0.7f + clouds * 0.3f, 0.0f, 1.0f)),
            blend);
        }
        surface.pixels[y * surface.width + x] = c;
      }
    }
    surface.updatePixels();
    duskPlanetView = createGraphics(512, 512, P3D);
    duskPlanetView.smooth(4);
    duskPlanetSphere = duskPlanetView.createShape();
    duskPlanetSphere.beginShape(TRIANGLES);
    duskPlanetSphere.noStroke();
    duskPlanetSphere.fill(255);
    duskPlanetSphere.textureMode(NORMAL);
    duskPlanetSphere.texture(surface);
    // 64 x 96 cells with two triangles each give 12288 triangles. Column u = 1 repeats the points
    // of u = 0 with a distinct texture coordinate to close the seam.
    int rows = 64;
    int columns = 96;
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < columns; col++) {
        float u0 = (float) col / columns;
        float u1 = (float) (col + 1) / columns;
        float v0 = (float) row / rows;
        float v1 = (float) (row + 1) / rows;
        duskPlanetVertex(u0, v0);
        duskPlanetVertex(u1, v0);
        duskPlanetVertex(u1, v1);
        duskPlanetVertex(u0, v0);
        duskPlanetVertex(u1, v1);
        duskPlanetVertex(u0, v1);
      }
    }
    duskPlanetSphere.endShape();
  }

  // four octaves of smoothed 3D value noise
  public float duskPlanetCloudNoise(float x, float y, float z) {
    float total = 0.0f;
    float amplitude = 0.55f;
    for (int octave = 0; octave < 4; octave++) {
      int ix = floor(x);
      int iy = floor(y);
      int iz = floor(z);
      float fx = x - ix;
      float fy = y - iy;
      float fz = z - iz;
      // The smoothstep fade 3f^2 - 2f^3 gives zero slope at lattice points, which hides cell
      // edges.
      fx = fx * fx * (3.0f - 2.0f * fx);
      fy = fy * fy * (3.0f - 2.0f * fy);
      fz = fz * fz * (3.0f - 2.0f * fz);
      // The z lattice is folded into the 2D hash by offsets of 157 and 313 per z step.
      float low = lerp(lerp(duskHash(ix + iz * 157, iy + iz * 313), duskHash(ix + 1 + iz * 157, iy + iz * 313),
        fx),
        lerp(duskHash(ix + iz * 157, iy + 1 + iz * 313), duskHash(ix + 1 + iz * 157, iy + 1 + iz * 313), fx),
        fy);
      int nextZ = iz + 1;
      float high = lerp(lerp(duskHash(ix + nextZ * 157, iy + nextZ * 313),
        duskHash(ix + 1 + nextZ * 157, iy + nextZ * 313), fx),
        lerp(duskHash(ix + nextZ * 157, iy + 1 + nextZ * 313),
        duskHash(ix + 1 + nextZ * 157, iy + 1 + nextZ * 313), fx), fy);
      total += lerp(low, high, fz) * amplitude;
      // A factor slightly off 2 keeps the lattices of successive octaves from lining up.
      x *= 2.03f;
      y *= 2.03f;
      z *= 2.03f;
      // Amplitudes 0.55, 0.264, 0.127 and 0.061 sum to about 1.0.
      amplitude *= 0.48f;
    }
    return total;
  }

  public void duskPlanetVertex(float u, float v) {
    // v = 0 maps to latitude -PI/2, matching texture row 0 in createDuskPlanet.
    float latitude = (v - 0.5f) * PI;
    float longitude = u * TWO_PI;
    float x = cos(latitude) * sin(longitude);
    float y = sin(latitude);
    float z = cos(latitude) * cos(longitude);
    // On a unit sphere the normal equals the position.
    duskPlanetSphere.normal(x, y, z);
    duskPlanetSphere.vertex(x, y, z, u, v);
  }

  public void renderDuskPlanet() {
    if (duskPlanetView == null) createDuskPlanet();
    // The planet is redrawn only when duskTime has changed. The initial -1 forces the first draw.
    if (duskPlanetRenderedTime == duskTime) return;

    duskPlanetView.beginDraw();
    duskPlanetView.clear();
    duskPlanetView.camera(0, 0, 3, 0, 0, 0, 0, 1, 0);
    // A ±1.08 frame leaves an 8% margin around the unit sphere. drawDuskSky scales the image by
    // the same 1.08 so the sphere's rim lands on planetRadius.
    duskPlanetView.ortho(-1.08f, 1.08f, -1.08f, 1.08f, 0.1f, 10);
    duskPlanetView.ambientLight(38, 36, 35);
    duskPlanetView.directionalLight(225, 215, 203, 0.77f, 0.25f, -0.6f);
    duskPlanetView.pushMatrix();
    duskPlanetView.rotateZ(-0.16f);
    // The planet turns once for every 90 units of duskTime.
    duskPlanetView.rotateY(-0.45f + duskTime * TWO_PI / 90);
    duskPlanetView.shape(duskPlanetSphere);
    duskPlanetView.popMatrix();
    duskPlanetView.endDraw();
    duskPlanetRenderedTime = duskTime;
  }

  public PVector duskPlanetPlacement(PMatrix3D view, PMatrix3D projection, int w, int h) {
    return distantSkyPlacement(view, projection, w, h, -300, -131, 145);
  }

  /**
   * Places an object at infinite distance, so only the view's rotation is applied and camera
   * movement never shifts it. The offset is in pixels from the centre of a 720-high frame with a
   * 60 degree field of view. The result holds the screen x and y, with the on-screen radius in z.
   * It returns null when the direction faces away from the camera or has a non-positive clip w.
   */
  public PVector distantSkyPlacement(PMatrix3D view, PMatrix3D projection, int w, int h, float offsetX, float offsetY, float referenceRadius) {
    float focal = 360 / tan(PI / 6);
    float dx = offsetX / focal, dy = offsetY / focal, dz = -1;
    float x = view.m00 * dx + view.m01 * dy + view.m02 * dz;
    float y = view.m10 * dx + view.m11 * dy + view.m12 * dz;
    float z = view.m20 * dx + view.m21 * dy + view.m22 * dz;
    if (z >= -0.001f) {
      return null;
    }
    float clipW = projection.m30 * x + projection.m31 * y + projection.m32 * z;
    if (clipW <= 0) {
      return null;
    }
    float screenX = (1 + (projection.m00 * x + projection.m01 * y + projection.m02 * z) / clipW) * w * 0.5f;
    float screenY = (1 - (projection.m10 * x + projection.m11 * y + projection.m12 * z) / clipW) * h * 0.5f;
    // With the reference projection (m11 = 1/tan(30°) ≈ 1.732) and h = 720, a referenceRadius of
    // 145 gives 360 * 1.732 * 145 / 623.5 ≈ 145 pixels, so the radius scales with zoom and window
    // height.
    float radius = h * 0.5f * abs(projection.m11) * (referenceRadius / focal);
    return new PVector(screenX, screenY, radius);
  }

  public void drawDuskSky() {
    if (duskSky == null) createDuskSky();
    renderDuskPlanet();
    PGraphicsOpenGL skyGraphics = (PGraphicsOpenGL) g;
    // The placement is read here, before beginHUD, because it needs the 3D camera's modelview and
    // projection, and beginHUD swaps in a flat screen-space matrix.
    PVector planet = duskPlanetPlacement(skyGraphics.modelview, skyGraphics.projection, width, height);

    pushStyle();
    cam.beginHUD();
    noLights();
    imageMode(CORNER);
    noTint();
    image(duskSky, 0, 0, width, height);
    noStroke();
    for (int i = 0; i < 62; i++) {
      // The 62 stars have fixed positions in the top 43% of the screen.
      float u = duskHash(i, 17), v = duskHash(i, 41) * 0.43f;
      fill(214, 204, 230, 65 + 65 * duskHash(i, 6));
      ellipse(u * width, v * height, 1.5f, 1.5f);
    }
    ellipseMode(CENTER);
    if (planet != null) {
      float planetRadius = planet.z, planetX = planet.x, planetY = planet.y;
      for (int ring = 12; ring >= 1; ring--) {
        fill(174, 119, 156, 1.5f);
        float diameter = planetRadius * (2 + ring * 0.018f);
        ellipse(planetX, planetY, diameter, diameter);
      }
      float planetSize = planetRadius * 2 * 1.08f;
      image(duskPlanetView, planetX - planetSize * 0.5f, planetY - planetSize * 0.5f, planetSize, planetSize);
    }
    for (int i = 0; i < 7; i++) {
      // The wrap over 1.5 followed by the -0.25 shift runs u from -0.25 to 1.25, so a band leaves
      // the screen fully before it reappears.
      float u = ((i * 0.173f + duskTime * (0.002f + i * 0.00015f)) % 1.5f) - 0.25f;
      float v = 0.36f + i * 0.061f;
      for (int layer = 3; layer >= 0; layer--) {
        fill(175, 130, 157, 5);
        ellipse(u * width, v * height, width * (0.4f + layer * 0.035f), height * (0.012f + layer * 0.009f));
      }
    }
    cam.endHUD();
    popStyle();
  }

  /**
   * Int overflow wraps in Java, so this is a fixed scramble of (x, z) into 0..1 in steps of
   * 1/65535. Swapping the arguments gives an unrelated value, which is how a second random number
   * per tile is obtained.
   */
  public float duskHash(int x, int z) {
    int h = x * 374761393 + z * 668265263;
    h = (h ^ (h >>> 13)) * 1274126177;
    return ((h ^ (h >>> 16)) & 65535) / 65535.0f;
  }

  public int duskGroundColor(int x, int z) {
    float field = noise(x * 0.032f + 300, z * 0.032f + 300);
    int c;
    // Noise below 0.25 or above 0.83 is clamped to the end colours of its band. The middle band
    // needs no clamp.
    if (field < 0.43f) c = lerpColor(0xFF493C40, 0xFF655047, constrain((field - 0.25f) / 0.18f, 0, 1));
    else if (field < 0.68f) c = lerpColor(0xFF526047, 0xFF829365, (field - 0.43f) / 0.25f);
    else c = lerpColor(0xFF929084, 0xFFB2AA99, constrain((field - 0.68f) / 0.15f, 0, 1));
    // Each tile is darkened by up to 10%, using its hash.
    return lerpColor(c, 0xFF252332, duskHash(x, z) * 0.10f);
  }

  public float duskSeamField(float x, float z) {
    return sin(x * 0.19f + 1.8f * sin(z * 0.12f));
  }

  public float duskAbductionGlow(Block block) {
    float glow = 0;
    for (Block animal : animalBlocks) {
      if (!animal.tractorBeaming) continue;
      float dx = block.x - animal.x, dz = block.z - animal.z;
      // Glow is 1 at a beamed animal and drops linearly to 0 at 9 tiles. The nearest beam wins,
      // and the result is 0 when no animal is being beamed.
      glow = max(glow, max(0, 1 - sqrt(dx * dx + dz * dz) / 9));
    }
    return glow;
  }

  public void drawDuskGround(Block block) {
    pushStyle();
    noTint();
    noStroke();
    int c = block.duskGroundColor;
    if (block.targeted) c = lerpColor(c, 0xFFC4B773, 0.28f);
    fill(c);
    float h = lvl.cubeSize * 0.5f;
    beginShape(QUADS);
    normal(0, -1, 0);
    vertex(-h, block.y1 - block.y, -h);
    vertex(h, block.y2 - block.y, -h);
    vertex(h, block.y3 - block.y, h);
    vertex(-h, block.y4 - block.y, h);
    endShape();

    float seamA = duskSeamField(block.x - 0.5f, block.z - 0.5f);
    float seamD = duskSeamField(block.x + 0.5f, block.z - 0.5f);
    float seamE = duskSeamField(block.x + 0.5f, block.z + 0.5f);
    float seamF = duskSeamField(block.x - 0.5f, block.z + 0.5f);
    // Seam lines are drawn only on tiles whose four corner values straddle zero.
    if (min(min(seamA, seamD), min(seamE, seamF)) <= 0 && max(max(seamA, seamD), max(seamE, seamF)) > 0) {
      float glow = duskAbductionGlow(block);
      float pulse = 0.85f + 0.15f * sin(duskTime * 2.5f - block.z * 0.22f);
      stroke(80, 225, 217, (38 + glow * 190) * pulse);
      strokeWeight(1.2f + glow * 2.0f);
      beginShape(LINES);
      duskSeamEdge(seamA, seamD, -h, -h, h, -h, block.y1 - block.y, block.y2 - block.y);
      duskSeamEdge(seamD, seamE, h, -h, h, h, block.y2 - block.y, block.y3 - block.y);
      duskSeamEdge(seamE, seamF, h, h, -h, h, block.y3 - block.y, block.y4 - block.y);
      duskSeamEdge(seamF, seamA, -h, h, -h, -h, block.y4 - block.y, block.y1 - block.y);
      endShape();
    }

    // About 1.3% of tiles carry a drifting light. It is drawn as a wide faint point under a small
    // bright one.
    if (duskHash(block.x, block.z) > 0.987f) {
      float phase = duskHash(block.z, block.x) * TWO_PI;
      float y = (block.y1 + block.y2 + block.y3 + block.y4) * 0.25f - block.y;
      float alpha = 65 + 55 * sin(duskTime * 0.7f + phase);
      stroke(154, 223, 193, alpha * 0.2f);
      strokeWeight(8);
      float sx = 7 * sin(duskTime * 0.3f + phase), sz = 7 * cos(duskTime * 0.2f + phase), sy = y - 25 - 14 * sin(duskTime * 0.5f + phase);
      point(sx, sy, sz);
      stroke(182, 244, 208, alpha);
      strokeWeight(2.5f);
      point(sx, sy, sz);
    }
    popStyle();
  }

  /**
   * This emits one vertex only where the field changes sign along the edge. Signs around a closed
   * square always change an even number of times, so the LINES shape always receives whole pairs.
   * Because the signs differ, seamA - seamB is never zero and t stays within 0..1.
   */
  public void duskSeamEdge(float seamA, float seamB, float x1, float z1, float x2, float z2, float y1, float y2) {
    if ((seamA > 0) == (seamB > 0)) return;
    float t = seamA / (seamA - seamB);
    // The vertex is pushed 0.8 toward the face normal so the line is not buried in the ground
    // quad.
    vertex(lerp(x1, x2, t), lerp(y1, y2, t) - 0.8f, lerp(z1, z2, t));
  }

  public void drawDuskLandmarks(float xOffset, float zOffset) {
    pushStyle();
    for (int z = -120; z <= 120; z += 24) {
      for (int x = -120; x <= 120; x += 24) {
        // An 11x11 grid with 24-tile spacing, each point jittered by -5..+5 tiles.
        int bx = x + round(duskHash(x, z) * 10) - 5, bz = z + round(duskHash(z, x) * 10) - 5;
        int ix = bx + lvl.gridWidth, iz = bz + lvl.gridDepth;
        float edge = min(min(ix - terrainStartX, terrainEndX - ix), min(iz - terrainStartZ, terrainEndZ - iz));
        // Landmarks within one tile of the terrain bounds, or outside the array, are skipped.
        if (edge <= 1 || ix < 0 || iz < 0 || iz >= blocks.length || ix >= blocks[0].length) continue;
        Block block = blocks[iz][ix];
        if (block.hasAnimal() || block.hasHealth || block.hasFreeze || block.hasRcCar) continue;
        // Alpha fades in from the border. For example, edge 4.5 gives 255 * 3.5 / 7 ≈ 128, and
        // edge 8 or more is fully opaque.
        float alpha = 255 * constrain((edge - 1) / 7, 0, 1);
        pushMatrix();
        translate(bx * lvl.cubeSize + xOffset - lvl.drawWidth * lvl.cubeSize, block.y + 12, bz * lvl.cubeSize + zOffset - lvl.drawDepth * lvl.cubeSize);
        // A hash of exactly 1 yields 3, which falls into the last branch like 2.
        int kind = (int) (duskHash(x + 7, z - 3) * 3);
        stroke(27, 23, 36, alpha);
        fill(27, 23, 36, alpha);
        strokeWeight(3); 
        if (kind == 0) {
          for (int side = -1; side <= 1; side += 2) {
            line(side * 28, 0, 0, side * 5, -235, 0);
            line(0, 0, side * 28, 0, -235, side * 5);
          }
          for (int j = 0; j < 5; j++) {
            float y = -j * 43, r = 28 - j * 4;
            line(-r, y, 0, r - 4, y - 43, 0);
            line(r, y, 0, -r + 4, y - 43, 0);
            line(-r, y, 0, r, y, 0);
          }
          line(0, -220, 0, 0, -266, 0);
          line(-24, -231, 0, 24, -231, 0);
          stroke(230, 149, 96, alpha * (0.5f + 0.25f * sin(duskTime * 1.7f)));
          strokeWeight(4);
          point(0, -266, 0);
        } else if (kind == 1) {
          rotateZ(0.07f);
          line(-20, 0, 0, -7, -135, 0);
          line(20, 0, 0, 7, -135, 0);
          line(-16, -35, 0, 13, -75, 0);
          line(16, -35, 0, -13, -75, 0);
          translate(0, -145, 0);
          rotateZ(duskTime * 0.13f + x);
          // rotateZ accumulates, so the four vanes sit 90 degrees apart.
          for (int vane = 0; vane < 4; vane++) {
            rotateZ(HALF_PI);
            beginShape(); 
            vertex(5, -3, 0);
            vertex(65, -9, 0);
            vertex(65, 6, 0);
            vertex(24, 3, 0);
            endShape(CLOSE);
          }
        } else {
          noStroke();
          rotateZ(-0.09f);
          translate(0, -56, 0);
          box(19, 126, 24);
          stroke(74, 151, 149, alpha * 0.65f);
          strokeWeight(1.5f);
          line(0, -46, 12.5f, 0, 34, 12.5f);
        }
        popMatrix();
      }
    }
    popStyle();
  }


public void createLevel2() {
  levels[2] = new Level();
  levels[2].fallingBlocks = false;
  levels[2].blockFallChance = 100;
  levels[2].noiseOctaves = 4;
  levels[2].noiseFalloff = 0.5f;
  levels[2].cows = 12;
  levels[2].chickens = 12;
  levels[2].sheep = 12;
  levels[2].pigs = 0;
  levels[2].whales = 0;
  levels[2].frogs = 0;
  // Only EASY differs in this level. REGULAR and HARD get identical values.
  levels[2].healths = gameDifficulty == GameDifficulty.EASY ? 12 : 8;
  levels[2].freezes = gameDifficulty == GameDifficulty.EASY ? 1 : 1;
  levels[2].freezeTime = 30;
  levels[2].waterLevel = 150;
  levels[2].uaps = 14;
  levels[2].emptyBlocks = 0;
  levels[2].cubeSize = 40;
  levels[2].cubeStyle = 2;
  levels[2].gridWidth = 176;
  levels[2].gridDepth = 176;
  levels[2].drawWidth = 32;
  levels[2].drawDepth = 32;
  levels[2].healthsValue = 25;
  levels[2].heavingGround = false;
  levels[2].flatGround = false;
  levels[2].stickToGround = false;
  levels[2].noiseScale = 0.02f;
  levels[2].terrainSubtractor = -225;
  levels[2].terrainHeightMultiplier = 775;
  levels[2].lightingRegular = false;
  levels[2].lightingAmbient = true;
  levels[2].lightingPointed = false;
  levels[2].lightingDirectional = true;
  levels[2].lightingSpot = true;
  levels[2].ambientR = 90;
  levels[2].ambientG = 105;
  levels[2].ambientB = 135;
  levels[2].pointR = 255;
  levels[2].pointG = 0;
  levels[2].pointB = 0;
  levels[2].directionalR = 38;
  levels[2].directionalG = 52;
  levels[2].directionalB = 76;
  levels[2].altWeaponTempIncreasePerShot = 9;
  levels[2].oneInWhatChanceOfMisfiringRapidBullet = 3;
  levels[2].minUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.008f : 0.01f;
  levels[2].maxUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.045f : 0.05f;
  levels[2].bulletSpeed = 300;
  levels[2].bulletDamage = 75;
  levels[2].bulletDamageVariation = 20;
  levels[2].bossSpeed = 0.08f;
  levels[2].bossBulletSpeed = 120;
  levels[2].bossBulletDamage = 10;
  levels[2].bossMissileDamage = 12;
  levels[2].bossHealthLossPerHit = 12;
  levels[2].bossHealth = 300;
  levels[2].bossDecisionCounterMin = 2;
  levels[2].bossDecisionCounterMax = 7;
  levels[2].bossOneInWhatChanceOfDecidingToFire = 6;
  levels[2].bossOneInWhatChanceOfMissingShot = 3;
  levels[2].bossOneInWhatChanceOfSpecialAttack = 5;
  levels[2].minUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 80 : 90;
  levels[2].maxUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 120 : 120;
  levels[2].minTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 0.55f : 0.70f;
  levels[2].maxTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 0.8f : 1.05f;
  levels[2].uapBulletDamage = gameDifficulty == GameDifficulty.EASY ? 5 : 5;
  levels[2].uapDecisionCounterMin = gameDifficulty == GameDifficulty.EASY ? 3 : 2;
  levels[2].uapDecisionCounterMax = gameDifficulty == GameDifficulty.EASY ? 8 : 7;
  levels[2].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.EASY ? 4 : 3;
  levels[2].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.EASY ? 4 : 5;
  levels[2].airplanes = 0;
  levels[2].reverseRain = false;
  levels[2].showHealths = true;
  levels[2].showAnimals = false;
  levels[2].showAbductions = true;
  levels[2].uapAlarmBoxBack = -550;
  levels[2].uapAlarmBoxLeft = -600;
  levels[2].uapAlarmBoxRight = 600;
  levels[2].uapAlarmBoxFront = 1600;
  levels[2].uapAlarmBoxTop = -200;
  levels[2].uapAlarmBoxBottom = 200;
  levels[2].bgColor = 0xFF000000;
  levels[2].water = false;
  levels[2].waterWaveAmplitude = 1;
  levels[2].waterWaveSpeed = 2;
  levels[2].drawBg = false;
  levels[2].backgroundImage = "";
  levels[2].songFile = "level2.mp3";
  levels[2].skyhorses = 0;
  levels[2].clouds = false;
}

public boolean isHighlandLevel() {
  return !waveAttack && level == 2;
}

// Builds a 1280x720 sky image: a vertical gradient with a shaded, cratered moon and a faint halo around it.
public void createHighlandSky() {
  int w = 1280, h = 720;
  highlandSky = createImage(w, h, RGB);
  highlandSky.loadPixels();
  for (int py = 0; py < h; py++) {
    float v = py / (float) (h - 1);
    int sky;
    if (v < 0.42f) {
      float t = v / 0.42f;
      sky = lerpColor(0xFF080F25, 0xFF1D304B, t);
    } else {
      // Rows below 90% of the height keep the lightest colour.
      float t = constrain((v - 0.42f) / 0.48f, 0, 1);
      sky = lerpColor(0xFF1D304B, 0xFF638B94, t);
    }
    for (int px = 0; px < w; px++) {
      int col = sky;
      // The moon is centred at (325, 204) with a radius of 92 pixels. sx and sy are measured in
      // moon radii.
      float sx = (px - 325) / 92f, sy = (py - 204) / 92f;
      float r = sqrt(sx * sx + sy * sy);
      if (r < 1) {
        float outward = -sx * 0.60f - sy * 0.35f;
        // Lit from the upper left, with a sphere-height term so the centre stays bright.
        float light = max(0, outward + sqrt(1 - r * r) * 0.65f);
        float stone = 0.87f + 0.09f * sin(sx * 22 + sin(sy * 17)) * cos(sy * 26);
        for (int rock = 0; rock < 9; rock++) {
          float rx = sx - (duskHash(rock, 102) * 1.4f - 0.7f);
          float ry = sy - (duskHash(rock, 206) * 1.4f - 0.7f);
          float radius = 0.08f + duskHash(rock, 87) * 0.16f;
          float inside = sqrt(rx * rx + ry * ry) / radius;
          // Craters darken toward their centre, down to 0.74. A thin rim out to 1.16 radii is
          // brightened, capped at 1.08.
          if (inside < 1) stone *= 0.74f + 0.26f * inside;
          else if (inside < 1.16f) stone = min(1.08f, stone + 0.10f);
        }
        int face = lerpColor(0xFF18243A, 0xFFDBE5DF, constrain(light * stone, 0, 1));
        // (1 - r) * 92 spans about one pixel, which softens the moon's outline.
        col = lerpColor(sky, face, constrain((1 - r) * 92f, 0, 1));
      } else if (r < 1.22f) {
        // The halo reaches 1.22 radii and falls off quadratically from 9% opacity.
        col = lerpColor(sky, 0xFFB6D2D9, 0.09f * pow((1.22f - r) / 0.22f, 2));
      }
      highlandSky.pixels[py * w + px] = col;
    }
  }
  highlandSky.updatePixels();
}

	public void drawHighlandSky() {
		if (highlandSky == null)
			createHighlandSky();
		pushStyle();
		cam.beginHUD();
		noLights();
		noTint();
		imageMode(CORNER);
		image(highlandSky, 0, 0, width, height);

		// Distant stars, skipping a round area of the sky.
		noStroke();
		for (int i = 0; i < 100; i++) {
			float u = duskHash(i, 451);
			float v = duskHash(i, 790) * 0.52f;
			// Stars are placed in a 1280x720 reference frame and skipped inside a radius-112
			// circle around (325, 204). v is capped at 0.52, so stars stay in the upper half.
			if (sq(u * 1280 - 325) + sq(v * 720 - 204) < sq(112))
				continue;
			fill(198, 220, 230, 75 + duskHash(i, 51) * 95);
			ellipse(u * width, v * height, 1.5f, 1.5f);
		}

		// Slow aurora ribbons drawn in the HUD layer.
		noFill();
		for (int band = 0; band < 3; band++) {
			for (int glow = 0; glow < 9; glow++) {
				strokeWeight(height * 0.008f);
				beginShape();
				for (int i = 0; i <= 72; i++) {
					float progress = i / 72.0f;
					float y = height * (0.19f + band * 0.052f + 0.05f * sin(progress * 7.0f + duskTime * 0.08f + band));
					// sin² of progress*PI makes each ribbon fade to zero at both screen edges.
					float alpha = sq(sin(progress * PI)) * (13 + 6 * sin(progress * 19.0f + band));
					// Glow copy 0 is drawn at full alpha down to 1/9 for copy 8, each shifted
					// further up.
					stroke(94, 202, 174, alpha * (1.0f - glow / 9.0f));
					vertex(progress * width, y - glow * height * 0.006f);
				}
				endShape();
			}
		}

		// Faint drifting haze bands low in the sky.
		noStroke();
		for (int cloud = 0; cloud < 5; cloud++) {
			// x wraps over a 1.6 span offset by -0.30, so clouds travel from -0.30 to 1.30 of the
			// width and enter and leave off-screen.
			float x = (cloud * 0.31f + duskTime * 0.0018f) % 1.6f - 0.30f;
			float y = height * (0.48f + cloud * 0.045f);
			// Widest layer first. At alpha 5 each, overlapping layers build a denser core.
			for (int layer = 3; layer >= 0; layer--) {
				fill(148, 177, 190, 5);
				ellipse(x * width, y, width * (0.50f + layer * 0.025f), height * (0.012f + layer * 0.012f));
			}
		}
		cam.endHUD();
		popStyle();
	}

	public int highlandGroundColor(int x, int z) {
		float broad = noise(x * 0.035f + 500, z * 0.035f + 500);
		int highMesa = 0xFF566864;
		int lowblue = 0xFF788C7E;
		int warmTop = 0xFF7D8798;
		int softShadow = 0xFFB0B6BE;
		// Below 0.45 blends across 0.25..0.45; above it across 0.45..0.75. broad 0.35 is halfway
		// between the first pair.
		int base = broad < 0.45f
				? lerpColor(highMesa, lowblue, constrain((broad - 0.25f) / 0.20f, 0, 1))
				: lerpColor(warmTop, softShadow, constrain((broad - 0.45f) / 0.30f, 0, 1));
		int blueShadow = 0xFF3E4D62;
		// Each cell is tinted up to 8% toward blueShadow.
		return lerpColor(base, blueShadow, duskHash(x, z) * 0.08f);
	}

	// Draw highland ground as a single flat-shaded quad with a sloped normal.
	public void drawHighlandGround(Block b) {
		pushStyle();
		noTint();
		noStroke();
		int faceColor = b.highlandGroundColor;
		if (b.targeted) {
			faceColor = lerpColor(faceColor, 0xFFCCC08A, 0.25f);
		}
		fill(faceColor);
		float h = lvl.cubeSize * 0.5f;
		// Slope from the corner heights. y1..y4 sit at (-h,-h), (h,-h), (h,h), (-h,h), so nx is
		// the right-minus-left height difference averaged over one cube. With cubeSize 40 and
		// y2=y3 40 above y1=y4, nx = 80/80 = 1.
		float nx = ((b.y2 + b.y3) - (b.y1 + b.y4)) / (2.0f * lvl.cubeSize);
		float nz = ((b.y3 + b.y4) - (b.y1 + b.y2)) / (2.0f * lvl.cubeSize);
		float normalLength = sqrt(nx * nx + 1.0f + nz * nz);
		beginShape(QUADS);
		// Y grows downward, so -1 is the upward part of the normal; dividing by the length makes
		// it unit length.
		normal(nx / normalLength, -1.0f / normalLength, nz / normalLength);
		vertex(-h, b.y1 - b.y, -h);
		vertex(h, b.y2 - b.y, -h);
		vertex(h, b.y3 - b.y, h);
		vertex(-h, b.y4 - b.y, h);
		endShape();

		// Rare floating dust motes above the ground.
		if (duskHash(b.x, b.z) > 0.993f) {
			// Swapped arguments give a phase independent of the selection hash.
			float phase = duskHash(b.z, b.x) * TWO_PI;
			stroke(169, 216, 226, 60 + 35 * sin(duskTime * 0.6f + phase));
			strokeWeight(2.0f);
			// Average corner height; the mote floats 22 ± 9 units above it.
			float terrainY = (b.y1 + b.y2 + b.y3 + b.y4) * 0.25f - b.y;
			point(6.0f * sin(duskTime * 0.2f + phase), terrainY - 22.0f - 9.0f * sin(duskTime + phase), 0);
		}
		popStyle();
	}

	public void highlandSpotlight() {
		// The source sweeps x between -360 and 360. The target wanders x ±700 and z -750..-90,
		// always aimed downward.
		float sweep = 360.0f * sin(duskTime * 0.48f);
		float lightX = sweep;
		float targetX = 700.0f * sin(duskTime * 0.31f);
		float targetZ = -420.0f + 330.0f * cos(duskTime * 0.37f);

		float lightY = -180.0f;
		float lightZ = 280.0f;
		float directionX = targetX - lightX;
		float directionY = 700.0f;
		float directionZ = targetZ - lightZ;

		// A broad, dim spot and a brighter, tighter spot from the same sweeping
		// source.
		spotLight(85, 80, 73, lightX, lightY, lightZ, directionX, directionY, directionZ, 0.69813174f, 14);
		spotLight(235, 221, 195, lightX, lightY, lightZ, directionX, directionY, directionZ, 0.5235988f,
				24);
	}

	public void drawHighlandLandmarks(float detectionXOffset, float detectionZOffset) {
		pushStyle();

		// Two deterministic landmark families: a broken arch and standing
		// stones.
		for (int tileZ = -120; tileZ <= 120; tileZ += 28) {
			for (int tileX = -120; tileX <= 120; tileX += 28) {
				// A 9x9 grid of sites 28 cells apart, each jittered by -5..+5 cells, since
				// round(hash*10) is 0..10.
				int gx = tileX + round(duskHash(tileX, tileZ) * 10) - 5;
				int gz = tileZ + round(duskHash(tileZ, tileX) * 10) - 5;
				int blockX = gx + lvl.gridWidth;
				int blockZ = gz + lvl.gridDepth;
				// Distance in cells to the nearest terrain edge. Sites within one cell are
				// skipped; the rest fade in over seven cells, so fromEdge 4 gives alpha 255*3/7,
				// about 109.
				float fromEdge = min(min(blockX - terrainStartX, terrainEndX - blockX),
						min(blockZ - terrainStartZ, terrainEndZ - blockZ));
				// The index checks run before blocks is read. blockZ >= 0 and blockZ <
				// blocks.length together guarantee blocks[0] exists.
				if (fromEdge <= 1 || blockX < 0 || blockZ < 0 || blockZ >= blocks.length
						|| blockX >= blocks[0].length)
					continue;
				Block b = blocks[blockZ][blockX];
				// Skip cells holding animals or pickups so a landmark never covers them.
				if (b.hasAnimal() || b.hasHealth || b.hasFreeze || b.hasRcCar)
					continue;

				float worldX = gx * lvl.cubeSize + detectionXOffset - lvl.drawWidth * lvl.cubeSize;
				float worldZ = gz * lvl.cubeSize + detectionZOffset - lvl.drawDepth * lvl.cubeSize;
				float alpha = 255 * constrain((fromEdge - 1) / 7.0f, 0, 1);
				pushMatrix();
				// +15 sinks the base below the block height, because Y grows downward.
				translate(worldX, b.y + 15, worldZ);
				noStroke();
				fill(109, 122, 141, alpha);
				rotateY(duskHash(tileX + 3, tileZ) * PI);
				if (duskHash(tileX, tileZ + 4) > 0.55f) {
					// An archway with two piers and a slightly
					// tilted lintel.
					for (int side = -1; side <= 1; side += 2) {
						pushMatrix();
						// Piers 144 tall centred at -62 span -134..10. The lintel at -127 spans
						// -137..-117, so it overlaps the pier tops.
						translate(side * 33, -62, 0);
						box(18, 144, 25);
						popMatrix();
					}
					pushMatrix();
					translate(0, -127, 0);
					rotateZ(0.045f);
					box(86, 20, 29);
					popMatrix();
				} else {
					for (int shard = 0; shard < 3; shard++) {
						pushMatrix();
						translate((shard - 1) * 27, -25 - shard * 13, shard * 8);
						rotateZ((shard - 1) * 0.12f);
						box(17 + shard * 3, 70 + shard * 22, 21);
						popMatrix();
					}
				}
				popMatrix();
			}
		}
		popStyle();
	}

	public void createLevel3() {
		levels[3] = new Level();

		levels[3].fallingBlocks = true;
		levels[3].blockFallChance = 10000;

		levels[3].noiseOctaves = 4;
		levels[3].noiseFalloff = 0.5f;

		// EASY gets more animals and health pickups and slower UAP bullets.
		levels[3].cows = gameDifficulty == GameDifficulty.EASY ? 18 : 16;
		levels[3].chickens = gameDifficulty == GameDifficulty.EASY ? 18 : 16;
		levels[3].sheep = gameDifficulty == GameDifficulty.EASY ? 18 : 16;
		levels[3].pigs = 0;
		levels[3].whales = 0;
		levels[3].frogs = 0;

		levels[3].healths = gameDifficulty == GameDifficulty.EASY ? 16 : 12;
		levels[3].freezes = gameDifficulty == GameDifficulty.EASY ? 1 : 1;
		levels[3].freezeTime = gameDifficulty == GameDifficulty.EASY ? 30 : 20;

		// environment
		levels[3].waterLevel = 150;
		levels[3].uaps = 12;
		levels[3].emptyBlocks = 0;
		levels[3].cubeSize = 40;
		levels[3].cubeStyle = 2;
		levels[3].gridWidth = 176;
		levels[3].gridDepth = 176;
		levels[3].drawWidth = 32;
		levels[3].drawDepth = 32;
		levels[3].healthsValue = 25;
		levels[3].heavingGround = false;
		levels[3].flatGround = false;
		levels[3].stickToGround = false;
		levels[3].noiseScale = 0.02f;
		levels[3].terrainSubtractor = -225;
		levels[3].terrainHeightMultiplier = 275;
		levels[3].lightingRegular = true;
		levels[3].lightingAmbient = true;
		levels[3].lightingPointed = false;
		levels[3].lightingDirectional = false;
		levels[3].lightingSpot = false;
		levels[3].ambientR = 48;
		levels[3].ambientG = 32;
		levels[3].ambientB = 8;
		levels[3].pointR = 255;
		levels[3].pointG = 0;
		levels[3].pointB = 0;
		levels[3].directionalR = 0;
		levels[3].directionalG = 0;
		levels[3].directionalB = 255;
		levels[3].altWeaponTempIncreasePerShot = 9;
		levels[3].oneInWhatChanceOfMisfiringRapidBullet = 3;

		// boss
		levels[3].bossSpeed = 0.08f;
		levels[3].bossBulletSpeed = 120;
		levels[3].bossBulletDamage = 10;
		levels[3].bossMissileDamage = 12;
		levels[3].bossHealthLossPerHit = 12;
		levels[3].bossHealth = 300;
		levels[3].bossDecisionCounterMin = 2;
		levels[3].bossDecisionCounterMax = 7;
		levels[3].bossOneInWhatChanceOfDecidingToFire = 6;
		levels[3].bossOneInWhatChanceOfMissingShot = 3;
		levels[3].bossOneInWhatChanceOfSpecialAttack = 5;

		// uaps
		levels[3].minUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.05f : 0.05f;
		levels[3].maxUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.08f : 0.08f;
		levels[3].bulletSpeed = 300;
		levels[3].bulletDamage = 75;
		levels[3].bulletDamageVariation = 20;
		levels[3].minUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 200 : 300;
		levels[3].maxUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 350 : 400;
		levels[3].minTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 0.825f : 1.05f;
		levels[3].maxTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 1.20f : 1.575f;
		levels[3].uapBulletDamage = gameDifficulty == GameDifficulty.EASY ? 12 : 15;
		levels[3].uapDecisionCounterMin = gameDifficulty == GameDifficulty.EASY ? 7 : 5;
		levels[3].uapDecisionCounterMax = gameDifficulty == GameDifficulty.EASY ? 14 : 9;
		levels[3].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.EASY ? 10 : 5;
		levels[3].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.EASY ? 3 : 4;
		levels[3].airplanes = 0;

		// weather
		levels[3].reverseRain = false;

		// visibility
		levels[3].showHealths = true;
		levels[3].showAnimals = false;
		levels[3].showAbductions = true;
		levels[3].uapAlarmBoxBack = -550;
		levels[3].uapAlarmBoxLeft = -600;
		levels[3].uapAlarmBoxRight = 600;
		levels[3].uapAlarmBoxFront = 1600;
		levels[3].uapAlarmBoxTop = -200;
		levels[3].uapAlarmBoxBottom = 200;

		// skybox
		levels[3].bgColor = 0xFF000000;
		levels[3].water = false;
		levels[3].waterWaveAmplitude = 1;
		levels[3].waterWaveSpeed = 2;
		levels[3].drawBg = false;
		levels[3].backgroundImage = "";
		levels[3].songFile = "level3.mp3";

		levels[3].skyhorses = 0;
		levels[3].clouds = false;
	}

	public boolean isFractureLevel() {
		// Fracture visuals apply only to level 3 outside a wave attack.
		return !waveAttack && level == 3;
	}

	// Build the distant rupture out of broken stone plates and dust, not part of
	// the terrain.
	public void drawFractureBackground() {
		pushStyle();
		cam.beginHUD();
		noLights();
		noStroke();
		for (int y = 0; y < height; y += 8) {
			float ratio = (float) y / height;
			int topColor = 0xFF120F1D;
			int middleColor = 0xFF30202A;
			int horizonColor = 0xFF92583B;
			// Blends top to middle over the upper 48%, then middle to horizon. Ratio 0.74 is
			// halfway to the horizon colour.
			fill(ratio < 0.48f ? lerpColor(topColor, middleColor, ratio / 0.48f)
					: lerpColor(middleColor, horizonColor, (ratio - 0.48f) / 0.52f));
			rect(0, y, width, 8);
		}
		cam.endHUD();

		// The backdrop is drawn depth-tested; the depth buffer is cleared
		// afterwards so it never occludes the playfield.
		hint(ENABLE_DEPTH_TEST);
		// Camera-derived offsets give parallax: stones shift by 0.18 in x and 0.08 in z, dust by
		// 0.12.
		float blockX = (mapPositionX() - lvl.gridWidth) * lvl.cubeSize;
		float blockZ = (mapPositionZ() - lvl.gridDepth) * lvl.cubeSize;
		for (int piece = 0; piece < 24; piece++) {
			float far = -4200 + duskHash(piece, 82) * 1900;
			float cycle = 48 + duskHash(piece, 31) * 55;
			// phase runs 0..1 once per cycle of 48..103 time units. The per-piece offset keeps the
			// pieces from moving together.
			float phase = (duskTime / cycle + duskHash(piece, 56)) % 1;
			// Fades in over the first 1/12 of the cycle and out over the last 1/9.
			float fadeIn = constrain(phase * 12, 0, 1);
			float fadeOut = constrain((1 - phase) * 9, 0, 1);
			float opacity = min(fadeIn, fadeOut);
			float x = (duskHash(piece, 24) - 0.5f) * 10500 - blockX * 0.18f;
			// Quadratic in phase, so the stone falls faster as it goes: from -2200 down to 2900.
			float y = -2200 + phase * phase * 5100;
			float size = 85 + duskHash(piece, 95) * 115;
			pushMatrix();
			translate(x, y, far - blockZ * 0.08f);
			rotateY(duskHash(piece, 76) * TWO_PI + duskTime * 0.035f);
			rotateZ((duskHash(piece, 49) - 0.5f) * 0.55f + phase * 0.35f);
			rotateX(0.18f + phase * 0.25f);
			for (int fragment = 0; fragment < 4; fragment++) {
				// Every third piece (0, 3, 6...) has only three fragments.
				if (fragment == 3 && piece % 3 == 0)
					continue;
				pushMatrix();
				float spread = 1.09f + phase * 0.55f;
				float lift = fragment == 3 ? phase * phase * 370 : fragment * phase * 18;
				// Fragments 0..3 form a 2x2 grid: fragment%2 and integer fragment/2 give offsets
				// of -0.5 or +0.5. spread grows from 1.09 to 1.64 over the cycle, so the plates
				// drift apart.
				translate((fragment % 2 - 0.5f) * size * spread, lift,
						(fragment / 2 - 0.5f) * size * spread);
				rotateZ(fragment == 3 ? phase * 1.1f : -phase * fragment * 0.09f);
				drawFractureStone(size, size * (0.25f + duskHash(piece, 33) * 0.30f), opacity,
						piece);
				popMatrix();
			}
			popMatrix();
		}

		// Sparse dust rising behind the stone.
		strokeWeight(2);
		for (int particle = 0; particle < 48; particle++) {
			float phase = (duskTime / (18 + duskHash(particle, 16) * 22) + duskHash(particle, 36)) % 1;
			stroke(181, 132, 100, 75 * sin(phase * PI));
			float x = (duskHash(particle, 93) - 0.5f) * 10000 - blockX * 0.12f;
			float y = -2300 + phase * 5500;
			float z = -2800 - duskHash(particle, 64) * 1400;
			point(x, y, z);
		}
		// This must come after all backdrop drawing and before the playfield, or the backdrop
		// would occlude it.
		PGL bodyDepth = beginPGL();
		bodyDepth.clear(PGL.DEPTH_BUFFER_BIT);
		endPGL();
		popStyle();
	}

	public void createFractureGroundTextures() {
		fractureGroundTextures = new PImage[4];
		for (int texture = 0; texture < fractureGroundTextures.length; texture++) {
			// With four textures, each family is used exactly once.
			int family = texture % 4;

			// Four rock families, each with a dark and a lit tone.
			int[] darkRock = { 0xFF343C53, 0xFF78503E, 0xFF898781, 0xFF4D5952 };
			int[] litRock = { 0xFF75849A, 0xFFC08B61, 0xFFDBCEC0, 0xFF98A18D };
			// Textures 0..3 get 3, 5, 7 and 9 cells.
			int cellCount = 3 + texture * 2;
			PImage patch = createImage(96, 96, RGB);
			patch.loadPixels();
			for (int y = 0; y < patch.height; y++) {
				for (int x = 0; x < patch.width; x++) {
					float best = 100000;
					float second = 100000;
					int winner = 0;

					// Nearest and second-nearest cell sites give shard bodies
					// and the seams between them.
					for (int cell = 0; cell < cellCount; cell++) {
						// Sites span -7..103, a little beyond the 96-pixel patch, so shards run
						// off its edges. texture*19 gives each texture its own sites.
						float pointX = duskHash(cell + texture * 19, 731) * 110 - 7;
						float pointY = duskHash(cell + texture * 19, 947) * 110 - 7;
						float distance = sq(x - pointX) + sq(y - pointY);
						if (distance < best) {
							second = best;
							best = distance;
							winner = cell;
						} else if (distance < second) {
							second = distance;
						}
					}
					// Near zero where a pixel is equally close to two sites. Below 0.75 becomes a
					// crack, below 1.6 its lighter rim.
					float fault = sqrt(second) - sqrt(best);
					float grain = duskHash(x + texture * 97, y + 413);
					float body = 0.27f + duskHash(winner, texture + 38) * 0.40f;
					float strata = sin(y * 0.16f + 1.5f * sin(x * 0.045f + texture));
					// Family 1 gets strong strata banding; the others only a trace.
					float tone = body + grain * 0.14f + strata * (family == 1 ? 0.16f : 0.04f);
					int rock = lerpColor(darkRock[family], litRock[family], constrain(tone, 0, 1));

					// Seams between cells become dark cracks with a lighter rim.
					if (fault < 0.75f) {
						rock = 0xFF302B36;
					} else if (fault < 1.6f) {
						rock = lerpColor(0xFF95735B, 0xFFC79A6D, grain);
					}
					// A 1..2.2 pixel darkened border, then a light rim out to 3 pixels.
					float edge = min(min(x, patch.width - 1 - x), min(y, patch.height - 1 - y));
					if (edge < 1 + grain * 1.2f) {
						rock = lerpColor(rock, 0xFF282530, 0.70f);
					} else if (edge < 3) {
						rock = lerpColor(rock, 0xFFC2A891, 0.24f);
					}
					patch.pixels[y * patch.width + x] = rock;
				}
			}
			patch.updatePixels();
			fractureGroundTextures[texture] = patch;
		}
	}

	public void drawFractureGround(Block b) {
		// Built on first use. b.textureIndex must stay within 0..3.
		if (fractureGroundTextures == null)
			createFractureGroundTextures();
		pushStyle();
		textureMode(NORMAL);
		drawFlat(lvl.cubeSize, fractureGroundTextures[b.textureIndex], b.y1 - b.y, b.y2 - b.y, b.y3 - b.y,
				b.y4 - b.y);
		popStyle();
	}

	/**
	 * gameDifficulty must be set first. Only EASY changes any value; REGULAR and HARD build the
	 * same level.
	 */
	public void createLevel4() {
		levels[4] = new Level();
		levels[4].fallingBlocks = false;
		levels[4].blockFallChance = 100;
		levels[4].noiseOctaves = 4;
		levels[4].noiseFalloff = 0.5f;
		levels[4].showHealths = true;
		levels[4].showAnimals = false;
		levels[4].showAbductions = true;
		levels[4].uaps = 12;
		levels[4].skyhorses = 36;
		levels[4].cows = 15;
		levels[4].chickens = 15;
		levels[4].sheep = 15;
		levels[4].pigs = 0;
		levels[4].whales = 0;
		levels[4].frogs = 0;
		levels[4].airplanes = 0;
		levels[4].reverseRain = false;
		levels[4].clouds = true;
		levels[4].cubeSize = 40; // quality
		levels[4].cubeStyle = 2;
		levels[4].gridWidth = 176; // quality
		levels[4].gridDepth = 176; // quality
		levels[4].drawWidth = 32; // quality
		levels[4].drawDepth = 32; // quality
		levels[4].healths = ( gameDifficulty==GameDifficulty.EASY ? 16 : 12 );
		levels[4].freezes = (  gameDifficulty==GameDifficulty.EASY  ? 0 : 0 );
		levels[4].freezeTime = 30;
		levels[4].waterLevel = 150.0f;
		levels[4].healthsValue = 25;
		levels[4].emptyBlocks = 0; // quality
		levels[4].heavingGround = false;
		levels[4].flatGround = false;
		levels[4].stickToGround = false;
		levels[4].noiseScale = 0.02f; // quality     e.g. noiseScale = 0.02 --> mountains peaks apart by 1/0.02 = 50 blocks
		levels[4].terrainSubtractor = -225.0f;
		levels[4].terrainHeightMultiplier = 275.0f;
		levels[4].lightingRegular = false;
		levels[4].lightingAmbient = false;
		levels[4].lightingPointed = false;
		levels[4].lightingDirectional = false;
		levels[4].lightingSpot = false;
		levels[4].ambientR = 32;
		levels[4].ambientG = 32;
		levels[4].ambientB = 32;
		levels[4].pointR = 255;
		levels[4].pointG = 0;
		levels[4].pointB = 0;
		levels[4].directionalR = 0;
		levels[4].directionalG = 0;
		levels[4].directionalB = 255;
		levels[4].minUapSpeed = (  gameDifficulty==GameDifficulty.EASY ? 0.05f : 0.05f );
		levels[4].maxUapSpeed = (  gameDifficulty==GameDifficulty.EASY ? 0.08f : 0.08f );
		levels[4].bulletSpeed = 300.0f;
		levels[4].bulletDamage = 75;
		levels[4].bulletDamageVariation = 20;
		levels[4].minUapBulletSpeed = (  gameDifficulty==GameDifficulty.EASY ? 150 : 200 );
		levels[4].maxUapBulletSpeed = (  gameDifficulty==GameDifficulty.EASY ? 300 : 400 );
		levels[4].minTractorBeamPower = (  gameDifficulty==GameDifficulty.EASY ? 0.7f : 0.6f );
		levels[4].maxTractorBeamPower = (  gameDifficulty==GameDifficulty.EASY ? 0.9f : 0.8f );
		levels[4].uapBulletDamage = (  gameDifficulty==GameDifficulty.EASY ? 12 : 15 );
		levels[4].uapDecisionCounterMin = (  gameDifficulty==GameDifficulty.EASY ? 6 : 4 );
		levels[4].uapDecisionCounterMax = (  gameDifficulty==GameDifficulty.EASY ? 8 : 6 );
		levels[4].uapOneInWhatChanceOfDecidingToFire = (  gameDifficulty==GameDifficulty.EASY ? 5 : 3 );
		levels[4].uapOneInWhatChanceOfMissingShot = (  gameDifficulty==GameDifficulty.EASY ? 3 : 3 );
		levels[4].uapAlarmBoxBack = -600;  // -x is back
		levels[4].uapAlarmBoxLeft = -600; // -z is left
		levels[4].uapAlarmBoxRight = 600;
		levels[4].uapAlarmBoxFront = 1300;
		levels[4].uapAlarmBoxTop = -200;	 // -y is up 
		levels[4].uapAlarmBoxBottom = 200;
		levels[4].bgColor = 0xFF00A0FF; // blue sky
		levels[4].water = false;
		levels[4].waterWaveAmplitude = 1.0f;
		levels[4].waterWaveSpeed = 2;
		levels[4].drawBg = false;
		levels[4].backgroundImage = "";
		levels[4].songFile = "level4.mp3";
		levels[4].altWeaponTempIncreasePerShot = 9;
		levels[4].oneInWhatChanceOfMisfiringRapidBullet = 3;
		levels[4].bossSpeed = 0.08f;
		levels[4].bossBulletSpeed = 120.0f;
		levels[4].bossBulletDamage = 10;
		levels[4].bossMissileDamage = 12;
		levels[4].bossHealthLossPerHit = 12;
		levels[4].bossHealth = 300;
		levels[4].bossDecisionCounterMin = 2;
		levels[4].bossDecisionCounterMax = 7;
		levels[4].bossOneInWhatChanceOfDecidingToFire = 6;
		levels[4].bossOneInWhatChanceOfMissingShot = 3;
		levels[4].bossOneInWhatChanceOfSpecialAttack = 5;
	}

	/**
	 * Level 4 uses the open-sky drawing only outside wave attacks.
	 */
	public boolean isOpenSkyLevel() {
		return !waveAttack && level == 4;
	}

	// Keeps only the rotation of the view, so the sky stays centred on the camera.
	public PMatrix3D openSkyView( PMatrix3D view ) {
		// Only this copy is edited; the camera's modelview keeps its translation.
		PMatrix3D rotation = view.get();
		rotation.m23 = 0;
		rotation.m13 = 0;
		rotation.m03 = 0;
		return rotation;
	}

	/**
	 * Maps a vertical fraction v to a latitude over a PI/3 vertical span. v = 0.5 gives 0, and v =
	 * 0 or 1 gives -PI/6 or +PI/6. This is the inverse of the v computed for the dome, so both use
	 * the same scale.
	 */
	public float openSkyLatitude( float v ) {
		float slope = 2.0f * tan( PI / 6.0f );
		return atan( ( v - 0.5f ) * slope );
	}

	public void openSkyVertex( PShape mesh, float longitude, float latitude ) {
		float radialDistance = cos( latitude );
		mesh.vertex(
			sin( longitude ) * radialDistance,
			sin( latitude ),
			-cos( longitude ) * radialDistance
		);
	}

	public void createOpenSkyDome() {
		final int rings = 64;
		final int slices = 128;
		final float horizon = 0.62f;

		openSkyDome = createShape();
		openSkyDome.beginShape( QUADS );
		openSkyDome.noStroke();
		for ( int ring = 0; ring < rings; ring++ ) {
			for ( int slice = 0; slice < slices; slice++ ) {
				for ( int corner = 0; corner < 4; corner++ ) {
					int sliceOffset = corner == 1 || corner == 2 ? 1 : 0;
					int ringOffset = corner >= 2 ? 1 : 0;
					float latitude = -HALF_PI + PI * (ring + ringOffset) / rings;
					float longitude = -PI + TWO_PI * (slice + sliceOffset) / slices;
					// The pole rows are pinned to exact 0 and 1 below, because tan at ±HALF_PI is
					// not reliable in float and could put a pole at the wrong end of the gradient.
					float v = constrain( 0.5f + tan( latitude ) / ( 2.0f * tan( PI / 6.0f ) ), 0, 1 );
					if ( ring == 0 && corner < 2 ) {
						v = 0;
					}
					if ( ring == rings - 1 && corner >= 2 ) {
						v = 1;
					}
					int base;
					if ( v < horizon ) {
						base = lerpColor( 0xFF285C94, 0xFFBCDDE7, v / horizon );
					} else {
						// 0.38 is 1 - horizon, so this segment ends exactly at v = 1. Change both
						// together.
						base = lerpColor( 0xFFBCDDE7, 0xFFE9E9DA, ( v - horizon ) / 0.38f );
					}
					openSkyDome.fill( base );
					openSkyVertex( openSkyDome, longitude, latitude );
				}
			}
		}
		openSkyDome.endShape();

		openSkyCloudBanks = createShape();
		openSkyCloudBanks.beginShape( TRIANGLES );
		openSkyCloudBanks.noStroke();
		openSkyCloudBanks.fill( 247, 247, 235, 13 );
		final int cloudLobes = 48;
		for ( int bank = 0; bank < 24; bank++ ) {
			float longitude = -PI + bank * TWO_PI / 24.0f;
			float latitude = openSkyLatitude( 0.41f + 0.25f * duskHash( bank, 632 ) );
			// Layers are drawn largest first, so the smaller cores stack on top. At alpha 13 each,
			// overlap builds density.
			for ( int layer = 3; layer >= 0; layer-- ) {
				// Half-width in longitude. For layer 0 this is 0.24 * 1280 / 623.5 * 0.5, about
				// 0.246 rad; for layer 3 it is about 0.376 rad.
				float halfLength = ( 0.24f + layer * 0.042f ) * 1280.0f / ( 360.0f / tan( PI / 6.0f ) ) * 0.5f;
				float latitudeSpan = ( 0.025f + layer * 0.014f ) * tan( PI / 6.0f );
				// Each layer is a fan of 48 triangles forming an ellipse around the bank centre.
				for ( int lobe = 0; lobe < cloudLobes; lobe++ ) {
					openSkyVertex( openSkyCloudBanks, longitude, latitude );
					for ( int edge = 0; edge < 2; edge++ ) {
						float angle = TWO_PI * ( lobe + edge ) / cloudLobes;
						openSkyVertex(
							openSkyCloudBanks,
							longitude + cos( angle ) * halfLength,
							latitude + sin( angle ) * latitudeSpan
						);
					}
				}
			}
		}
		openSkyCloudBanks.endShape();

		openSkyRidges = createShape();
		openSkyRidges.beginShape( QUADS );
		openSkyRidges.noStroke();
		for ( int ridge = 0; ridge < 3; ridge++ ) {
			openSkyRidges.fill( lerpColor( 0xFFAFC9CF, 0xFF809CA9, ridge / 3.0f ) );
			for ( int slice = 0; slice < 256; slice++ ) {
				for ( int corner = 0; corner < 4; corner++ ) {
					int sliceOffset = corner == 1 || corner == 2 ? 1 : 0;
					float longitude = -PI + TWO_PI * ( slice + sliceOffset ) / 256.0f;
					// Each ridge after the first sits lower (0.045 further in v) and is drawn in a
					// darker colour.
					float ridgeLevel = 0.75f + ridge * 0.045f;
					float v = ridgeLevel
						- 0.035f * sin( longitude * 6.0f + 6.0f + ridge * 3 )
						- 0.013f * sin( longitude * 15.0f + 15.5f + ridge );
					// The bottom edge drops to HALF_PI, the lower pole (+y is down), so each ridge
					// is filled solid beneath its outline.
					float latitude = corner < 2 ? openSkyLatitude( v ) : HALF_PI;
					openSkyVertex( openSkyRidges, longitude, latitude );
				}
			}
		}
		openSkyRidges.endShape();
	}

	/**
	 * The sky shapes are built on first use.
	 */
	public void drawOpenSky() {
		if ( openSkyDome == null ) {
			createOpenSkyDome();
		}

		PGraphicsOpenGL skyGraphics = (PGraphicsOpenGL)g;
		PMatrix3D skyView = openSkyView( skyGraphics.modelview );
		PVector sun = distantSkyPlacement(
			skyView, skyGraphics.projection,
			width, height,
			-345.6f, -158.4f, 16.56f
		);

		pushStyle();
		noLights();
		noStroke();
		// With depth testing off, the unit-radius dome draws behind everything no matter how near
		// it really is. scale(height) only sets its size on screen.
		hint( DISABLE_DEPTH_TEST );
		pushMatrix();
		setMatrix( skyView );
		scale( height );
		// Draw order matters: dome, then sun, then clouds, then ridges, so the ridges hide the sun
		// and clouds near the horizon.
		shape( openSkyDome );
		popMatrix();

		cam.beginHUD();
		ellipseMode( CENTER );
		// A null placement skips the sun. sun.z acts as the radius: the core is 2 * sun.z wide,
		// and the outer glow is 18 * 1.348, about 24 times sun.z.
		if ( sun != null ) {
			// The glow is drawn widest first at alpha 3, so the overlapping rings brighten toward
			// the centre.
			for ( int glow = 18; glow >= 1; glow-- ) {
				fill( 255, 244, 215, 3 );
				float diameter = sun.z * glow * 1.347826f;
				ellipse( sun.x, sun.y, diameter, diameter );
			}
			fill( 255, 249, 229, 155 );
			ellipse( sun.x, sun.y, sun.z * 2.0f, sun.z * 2.0f );
		}
		cam.endHUD();

		// PeasyCam's endHUD turns depth testing back on, so it is switched off again before the
		// clouds and ridges.
		hint( DISABLE_DEPTH_TEST );
		pushMatrix();
		setMatrix( skyView );
		scale( height );
		pushMatrix();
		// The cloud ring turns slowly, by -0.003 rad per unit of duskTime; the ridges stay fixed.
		rotateY( -duskTime * 0.003f );
		shape( openSkyCloudBanks );
		popMatrix();
		shape( openSkyRidges );
		popMatrix();
		hint( ENABLE_DEPTH_TEST );
		popStyle();
	}

	public void createOpenSkyGroundColors() {
		// Holds one colour per grid corner, indexed [z][x], hence the +1 in each size.
		openSkyGroundColors = new int[blockDepthMax + 1][blockWidthMax + 1];
		for ( int z = 0; z <= blockDepthMax; z++ ) {
			for ( int x = 0; x <= blockWidthMax; x++ ) {
				float n = noise( x * 0.1f, z * 0.1f );
				// Noise between 0.25 and 0.75 spans the full three-colour ramp; values outside
				// that are clamped to its ends.
				float blend = constrain( ( n - 0.25f ) / 0.5f, 0, 1 );
				int base;
				if ( blend < 0.5f ) {
					base = lerpColor( 0xFF657562, 0xFF999780, blend * 2.0f );
				} else {
					base = lerpColor( 0xFF999780, 0xFFC7B69B, ( blend - 0.5f ) * 2.0f );
				}
				openSkyGroundColors[z][x] = base;
			}
		}
	}

	public void createOpenSkyGroundTexture() {
		final int n = 128;
		openSkyGroundTexture = createImage( n, n, RGB );
		openSkyGroundTexture.loadPixels();
		for ( int z = 0; z < n; z++ ) {
			for ( int x = 0; x < n; x++ ) {
				// Dividing by n - 1 puts both x = 0 and x = 127 at angle 0 and TWO_PI, so opposite
				// edges match when tiled. The shade stays within 237 ± 15, which is 222..252.
				float u = TWO_PI * x / ( n - 1 );
				float v = TWO_PI * z / ( n - 1 );
				float broad = sin( u + 0.6f * sin( v ) ) * cos( v * 2.0f + 0.4f * cos( u ) );
				float fine = sin( u * 13.0f + sin( v * 7.0f ) ) * cos( v * 11.0f + sin( u * 5.0f ) );
				int shade = round( 237 + 11 * broad + 4 * fine );
				openSkyGroundTexture.pixels[z * n + x] = color( shade );
			}
		}
		openSkyGroundTexture.updatePixels();
	}

	public void drawOpenSkyGround( Block b ) {
		if ( openSkyGroundTexture == null ) {
			createOpenSkyGroundTexture();
		}

		// Shifting by the grid size makes the indices non-negative. openSkyGroundColors must
		// already exist and reach ix + 1 and iz + 1.
		int ix = b.x + lvl.gridWidth;
		int iz = b.z + lvl.gridDepth;
		// The texture repeats every 8 blocks, and each block takes 1/8 = 0.125 of it.
		float u = ( ix % 8 ) / 8.0f;
		float v = ( iz % 8 ) / 8.0f;
		float h = lvl.cubeSize * 0.5f;
		pushStyle();
		noStroke();
		textureMode( NORMAL );
		beginShape( QUADS );
		texture( openSkyGroundTexture );

		// Corners go y1..y4 in the order (x,z), (x+1,z), (x+1,z+1), (x,z+1). Colours come from the
		// shared corner grid, so neighbouring blocks blend without seams.
		openSkyGroundVertex( b, ix, iz, -h, b.y1, -h, u, v );
		openSkyGroundVertex( b, ix + 1, iz, h, b.y2, -h, u + 0.125f, v );
		openSkyGroundVertex( b, ix + 1, iz + 1, h, b.y3, h, u + 0.125f, v + 0.125f );
		openSkyGroundVertex( b, ix, iz + 1, -h, b.y4, h, u, v + 0.125f );
		endShape();
		popStyle();
	}

	public void openSkyGroundVertex( Block b, int ix, int iz, float x, float y, float z, float u, float v ) {
		int c = openSkyGroundColors[iz][ix];
		// The tractor-beam tint takes priority over the targeted highlight.
		if ( b.tractorBeaming ) {
			c = lerpColor( c, color( spazR, spazG, spazB ), 0.45f );
		} else if ( b.targeted ) {
			c = lerpColor( c, 0xFFFFF09C, 0.30f );
		}
		tint( c );
		// Corner heights are absolute, so they are placed relative to the block's own y.
		vertex( x, y - b.y, z, u, v );
	}

	public void createLevel5() {
		// ----------------------------------------------------------------
		// level 5: All the Stars
		// ----------------------------------------------------------------
		levels[5] = new Level();
		levels[5].cubeSize = 40; // quality
		levels[5].cubeStyle = 4;
		levels[5].gridWidth = 176; // quality
		levels[5].gridDepth = 176; // quality
		levels[5].drawWidth = 32; // quality
		levels[5].drawDepth = 32; // quality
		levels[5].noiseOctaves = 4;
		levels[5].noiseFalloff = 0.5f;
		levels[5].noiseScale = 0.02f;
		levels[5].terrainSubtractor = 0.0f;
		levels[5].terrainHeightMultiplier = 500.0f;
		levels[5].water = true;
		levels[5].waterLevel = 200.0f;
		levels[5].waterWaveAmplitude = 1.5f;
		levels[5].waterWaveSpeed = 2;
		levels[5].fallingBlocks = false;
		levels[5].blockFallChance = 100;
		levels[5].showHealths = true;
		levels[5].showAnimals = false;
		levels[5].showAbductions = true;
		levels[5].uaps = 18;
		levels[5].skyhorses = 0;
		levels[5].cows = 24;
		levels[5].chickens = 24;
		levels[5].sheep = 24;
		levels[5].pigs = 1;
		levels[5].whales = 0;
		levels[5].frogs = 0;
		levels[5].airplanes = 0;
		levels[5].reverseRain = false;
		levels[5].clouds = false;
		levels[5].healths = ( gameDifficulty==GameDifficulty.EASY  ? 8 : 6 );
		levels[5].freezes = (  gameDifficulty==GameDifficulty.EASY  ? 1 : 1 );
		levels[5].freezeTime = 15;
		levels[5].healthsValue = 25;
		levels[5].emptyBlocks = 0; // quality
		levels[5].heavingGround = false;
		levels[5].flatGround = false;
		levels[5].stickToGround = false;
		levels[5].minUapSpeed = (  gameDifficulty==GameDifficulty.EASY ? 0.05f : 0.05f );
		levels[5].maxUapSpeed = (  gameDifficulty==GameDifficulty.EASY ? 0.08f : 0.08f );
		levels[5].bulletSpeed = 300.0f;
		levels[5].bulletDamage = 75;
		levels[5].bulletDamageVariation = 20;
		levels[5].minUapBulletSpeed = (  gameDifficulty==GameDifficulty.EASY ? 200 : 300 );
		levels[5].maxUapBulletSpeed = (  gameDifficulty==GameDifficulty.EASY ? 350 : 400 );
		levels[5].minTractorBeamPower = (  gameDifficulty==GameDifficulty.EASY ? 1.0f : 1.35f );
		levels[5].maxTractorBeamPower = (  gameDifficulty==GameDifficulty.EASY ? 1.3f : 1.65f );
		levels[5].uapBulletDamage = (  gameDifficulty==GameDifficulty.EASY ? 9 : 12 );
		levels[5].uapDecisionCounterMin = (  gameDifficulty==GameDifficulty.EASY ? 5 : 3 );
		levels[5].uapDecisionCounterMax = (  gameDifficulty==GameDifficulty.EASY ? 9 : 5 );
		levels[5].uapOneInWhatChanceOfDecidingToFire = (  gameDifficulty==GameDifficulty.EASY ? 6 : 3 );
		levels[5].uapOneInWhatChanceOfMissingShot = (  gameDifficulty==GameDifficulty.EASY ? 2 : 3 );
		levels[5].uapAlarmBoxBack = -600;  // -x is back
		levels[5].uapAlarmBoxLeft = -600; // -z is left
		levels[5].uapAlarmBoxRight = 600;
		levels[5].uapAlarmBoxFront = 1300;
		levels[5].uapAlarmBoxTop = -200;	 // -y is up 
		levels[5].uapAlarmBoxBottom = 200;
		levels[5].lightingRegular = false;
		levels[5].lightingAmbient = false;
		levels[5].lightingPointed = false;
		levels[5].lightingDirectional = false;
		levels[5].lightingSpot = false;
		levels[5].ambientR = 32;
		levels[5].ambientG = 32;
		levels[5].ambientB = 32;
		levels[5].pointR = 255;
		levels[5].pointG = 0;
		levels[5].pointB = 0;
		levels[5].directionalR = 0;
		levels[5].directionalG = 0;
		levels[5].directionalB = 255;
		levels[5].bgColor = 0xFF000000;
		levels[5].drawBg = true;
		levels[5].backgroundImage = "level5-milky-way.jpg";
		levels[5].songFile = "level5.mp3";
		levels[5].altWeaponTempIncreasePerShot = 9;
		levels[5].oneInWhatChanceOfMisfiringRapidBullet = 3;
		levels[5].bossSpeed = 0.08f;
		levels[5].bossBulletSpeed = 120.0f;
		levels[5].bossBulletDamage = 10;
		levels[5].bossMissileDamage = 12;
		levels[5].bossHealthLossPerHit = 12;
		levels[5].bossHealth = 300;
		levels[5].bossDecisionCounterMin = 2;
		levels[5].bossDecisionCounterMax = 7;
		levels[5].bossOneInWhatChanceOfDecidingToFire = 6;
		levels[5].bossOneInWhatChanceOfMissingShot = 3;
		levels[5].bossOneInWhatChanceOfSpecialAttack = 5;
	}

	/**
	 * Level 5 uses the Milky Way drawing only outside wave attacks.
	 */
	public boolean isMilkyWayLevel() {
		return !waveAttack && level == 5;
	}

	public void drawMilkyWaySky() {
		pushStyle();
		cam.beginHUD();
		noLights();
		imageMode(CENTER);
		// The image is scaled to cover the screen, plus a 1.45 margin so the -0.13 rad tilt leaves
		// no bare corners. Example: a 1920x1080 window and a 2000x1000 image give max(0.96, 1.08)
		// * 1.45 ≈ 1.57.
		float cover = max( width / (float)background.width, height / (float)background.height ) * 1.45f;
		pushMatrix();
		translate( width * 0.5f, height * 0.39f );
		rotate( -0.13f );
		tint( 167.5f, 181.5f, 191.5f );
		image( background, 0, 0, background.width * cover, background.height * cover );
		popMatrix();
		noTint();
		noStroke();
		rectMode( CORNER );
		fill( 12, 25, 39, 40 );
		rect( 0, 0, width, height );
		for ( int y = height / 2; y < height; y += 8 ) {
			// Darkens the lower half in 8 px bands. Alpha grows as the square of the distance
			// below the middle; at y = 0.75 * height it is 85 * 0.25 ≈ 21.
			fill( 4, 9, 18, 85 * sq( ( y - height * 0.5f ) / ( height * 0.5f ) ) );
			rect( 0, y, width, 8 );
		}
		cam.endHUD();
		popStyle();
	}

	public void drawMilkyWayCredit() {
		if ( !isMilkyWayLevel() ) {
			return;
		}
		pushStyle();
		cam.beginHUD();
		textFont( gameFont );
		textSize( max( 12, height * 0.016f ) );
		textAlign( RIGHT, BOTTOM );
		String credit = "ESO/R. Sample | CC BY 4.0";
		noStroke();
		fill( 0, 150.0f );
		rectMode( CORNER );
		// The box extends 8 px beyond the text on each side, which is why the text is anchored 8
		// px left of the box's right edge.
		rect( width - textWidth( credit ) - 28, height - 35, textWidth( credit ) + 16, 28 );
		fill( 220 );
		text( credit, width - 20, height - 12 );
		cam.endHUD();
		popStyle();
	}

	public void createBeachSandTexture() {
		final int n = 128;
		beachSandTexture = createImage( n, n, RGB );
		beachSandTexture.loadPixels();
		for ( int z = 0; z < n; z++ ) {
			for ( int x = 0; x < n; x++ ) {
				// Dividing by n gives six whole ripple periods over the tile, so it wraps without
				// a seam.
				float u = x / (float)n;
				float v = z / (float)n;
				float ripple = sin( TWO_PI * ( 6.0f * v + 0.22f * sin( TWO_PI * u ) ) );
				float grain = duskHash( x, z ) - 0.5f;
				int shade = round( 235 + 5 * ripple + 15 * grain );
				beachSandTexture.pixels[z * n + x] = color( shade );
			}
		}
		beachSandTexture.updatePixels();
	}

	public int beachSandColor( float groundY ) {
		// Sand is fully wet within 2 units of the water level and fully dry 40 units above it (+y
		// is down). The smoothstep eases between the two. Example: groundY = waterLevel - 21 gives
		// 0.5, exactly midway.
		float dry = constrain( ( lvl.waterLevel - groundY - 2.0f ) / 38.0f, 0, 1 );
		dry = dry * dry * ( 3.0f - 2.0f * dry );
		return lerpColor( 0xFF817C69, 0xFFD7C9A2, dry );
	}

	public void beachSandVertex( Block b, float x, float groundY, float z, float u, float v ) {
		int c = beachSandColor( groundY );
		if ( b.tractorBeaming ) {
			c = lerpColor( c, color( spazR, spazG, spazB ), 0.45f );
		} else if ( b.targeted ) {
			c = lerpColor( c, 0xFFFFF09C, 0.30f );
		}
		tint( c );
		vertex( x, groundY - b.y, z, u, v );
	}
  Boolean waveAttack = false; // whether or not wave attack is turned on
  /**
   * -1 means no palette phase has been written into the image yet.
   */
  int level6PlasmaPhase = -1;
  
  boolean full360Controls = true; // when set, the view yaw comes from yaw instead of the mouse
  
  GameDifficulty gameDifficulty; // sets difficulty (how many pickups and animals appear, how fast and hard enemies hit, etc.)
  
  int terrainStartX, terrainStartZ; // bounds of the terrain region being drawn

  public void drawBeachGround(Block b) {
    if (beachSandTexture == null)
      createBeachSandTexture(); // generate sand texture on demand

    pushStyle();
    noStroke();
    textureMode(NORMAL);

    float h = lvl.cubeSize * 0.5f;
    beginShape(QUADS);
    texture(beachSandTexture);
    beachSandVertex(b, -h, b.y1, -h, 0, 0);
    beachSandVertex(b, h, b.y2, -h, 1, 0);
    beachSandVertex(b, h, b.y3, h, 1, 1);
    beachSandVertex(b, -h, b.y4, h, 0, 1);
    endShape();

    noTint();
    popStyle();
  }

  public void drawBeachPalms(float originX, float originZ) {
    pushStyle();
    noTint();
    noStroke();

    // The terrain is split into cells of 36 tiles. Each cell may hold one elliptical palm grove,
    // centered 15..21 tiles in with radii of 10..15.
    for (int z = terrainStartZ / 36; z <= terrainEndZ / 36; z++) {
      for (int x = terrainStartX / 36; x <= terrainEndX / 36; x++) {
        if (duskHash(x + 25, z + 40) < 0.20f)
          continue; // make some patches of bare sand

        float cx = 15 + 6 * duskHash(x + 31, z);
        float cz = 15 + 6 * duskHash(x, z + 71); // palm zone center
        float rx = 10 + 5 * duskHash(x + 41, z);
        float rz = 10 + 5 * duskHash(x, z + 91);

        // Candidate palms sit every 4 tiles, nudged by the jitter below.
        for (int lz = 0; lz < 36; lz += 4) {
          for (int lx = 0; lx < 36; lx += 4) {
            int tileX = x * 36 + lx;
            int tileZ = z * 36 + lz;
            int bx = tileX + (int) (3 * duskHash(tileX, tileZ + 51)); // jittered grid slot
            int bz = tileZ + (int) (3 * duskHash(tileX + 93, tileZ));
            float density = sq((bx - x * 36 - cx) / rx) + sq((bz - z * 36 - cz) / rz);
            // Density below 1 is inside the ellipse. The added hash roughens the grove's outline.
            if (density + 0.4f * duskHash(tileX + 57, tileZ) < 1)
              drawBeachPalmAt(bx, bz, originX, originZ);
          }
        }
      }
    }

    popStyle();
  }

  public void drawBeachPalmAt(int bx, int bz, float originX, float originZ) {
    int x = bx - lvl.gridWidth;
    int z = bz - lvl.gridDepth;
    // Requiring an edge of at least 3 keeps the 5x5 neighbour scan below inside the terrain
    // region.
    float edge = min(min(bx - terrainStartX, terrainEndX - bx),
                     min(bz - terrainStartZ, terrainEndZ - bz)); // keep palms off the terrain edges
    if (edge <= 2)
      return;

    Block b = blocks[bz][bx];
    float highest = max(max(b.y1, b.y2), max(b.y3, b.y4));
    float lowest = min(min(b.y1, b.y2), min(b.y3, b.y4));
    // With y pointing down, this rejects blocks whose lowest corner lies within 12 + |amplitude|
    // of the water level. It also rejects blocks whose corners differ by more than 0.7 cube, which
    // is 28 units at cubeSize 40.
    if (b.state == 0 || b.textureIndex == -1 || highest > lvl.waterLevel - 12 - abs(lvl.waterWaveAmplitude) ||
        highest - lowest > lvl.cubeSize * 0.7f)
      return; // leave water and steep shoreline blocks alone

    for (int dz = -2; dz <= 2; dz++)
      for (int dx = -2; dx <= 2; dx++) {
        Block nearby = blocks[bz + dz][bx + dx]; // keep palms clear of anything placed nearby
        if (nearby.hasAnimal() || nearby.hasBoat || nearby.hasHealth || nearby.hasFreeze || nearby.hasRcCar)
          return;
      }

    float roll = duskHash(x + 71, z + 29);
    // Palms fade in over the edge distances 2..7: an edge of 3 gives alpha 51, and 7 or more gives
    // 255.
    float alpha = 255 * constrain((edge - 2) / 5, 0, 1); // fade palms near the terrain edges

    pushMatrix();
    // Height is the mean of the four corners, plus 3 to sink the trunk base slightly into the
    // sand.
    translate(x * lvl.cubeSize + originX - lvl.drawWidth * lvl.cubeSize,
              (b.y1 + b.y2 + b.y3 + b.y4) * 0.25f + 3,
              z * lvl.cubeSize + originZ - lvl.drawDepth * lvl.cubeSize);
    rotateY(roll * TWO_PI);
    // Trunk height ranges from 95 to 140 depending on roll.
    drawBeachPalm(95 + roll * 45, alpha, roll);
    popMatrix();
  }

  public void drawBeachPalm(float tall, float alpha, float roll) {
    for (int i = 0; i < 7; i++) {
      float t0 = i / 7f, t1 = (i + 1) / 7f;
      fill(i % 2 == 0 ? color(133, 108, 73, alpha) : color(111, 88, 60, alpha)); // two wood tones
      beginShape(QUAD_STRIP);
      for (int j = 0; j <= 6; j++) {
        float a = j * TWO_PI / 6;
        float r0 = 5.5f - t0 * 3; // wide at the sand, taper up the trunk
        float r1 = 5.5f - t1 * 3;
        // The lean grows as t squared up to 19 at the top, which matches the translate(19, -tall)
        // that places the fronds.
        vertex(cos(a) * r0 + t0 * t0 * 19, -t0 * tall, sin(a) * r0);
        vertex(cos(a) * r1 + t1 * t1 * 19, -t1 * tall, sin(a) * r1); // trunk leans further as it rises
      }
      endShape();
    }

    translate(19, -tall, 0);
    for (int i = 0; i < 7; i++) { // seven fronds around the top
      pushMatrix();
      rotateY(i * TWO_PI / 7 + roll);
      float reach = 48 + 13 * sin(i * 2.3f + roll); // uneven frond lengths
      float droop = 3 * sin(duskTime * 0.8f + roll * TWO_PI + i);
      beginShape(TRIANGLE_STRIP);
      for (int j = 0; j <= 6; j++) {
        float t = j / 6f;
        float spread = sin(t * PI) * 9; // each frond is a ruffled green sheet, not a line
        float y = -sin(t * PI) * 17 + t * t * 22 + droop * t;
        fill(64 + j * 4, 104 + j * 5, 58 + j * 3, alpha);
        vertex(t * reach, y, -spread);
        vertex(t * reach, y - spread * 0.25f, spread);
      }
      endShape();
      popMatrix();
    }
  }

  public void drawBeachWater(float originX, float originZ) {
    if (!isMilkyWayLevel())
      return;

    beachWaterTiles.clear(); // beachfront blocks with water above their sand
    for (int bz = terrainStartZ; bz < terrainEndZ; bz++)
      for (int bx = terrainStartX; bx < terrainEndX; bx++) {
        Block b = blocks[bz][bx];
        // Processing's y grows downward, so y minus waterY > 0 means the water surface sits above
        // the sand at that corner. One such corner is enough for the tile to be included.
        if (b.state != 0 && b.textureIndex != -1 && b.cubeStyle == 4 &&
            max(max(b.y1 - b.waterY1, b.y2 - b.waterY2),
                max(b.y3 - b.waterY3, b.y4 - b.waterY4)) > 0)
          beachWaterTiles.add(b);
      }

    // Without 360 controls, the yaw comes from the mouse offset over the focal length
    // (height/2)/tan(PI/6), which corresponds to a PI/3 vertical field of view.
    float viewYaw = full360Controls ? yaw : -atan((mouseX - width / 2f) / ((height / 2f) / tan(PI / 6)));
    float sx = sin(viewYaw);
    float sz = cos(viewYaw); // sort along the view direction so the transparent water draws in order
    beachWaterTiles.sort(new Comparator<Block>() {
      @Override
      public int compare(Block a, Block b) {
        // Tiles are ordered by their projection onto the view direction, ascending.
        return Float.compare(a.x * sx + a.z * sz, b.x * sx + b.z * sz);
      }
    });

    pushStyle();
    noTint();
    noStroke();
    hint(DISABLE_DEPTH_MASK); // transparent water doesn't write depth
    try {
      for (Block b : beachWaterTiles) {
        pushMatrix();
        translate(b.x * lvl.cubeSize + originX - lvl.drawWidth * lvl.cubeSize,
                  0,
                  b.z * lvl.cubeSize + originZ - lvl.drawDepth * lvl.cubeSize);
        drawWater(lvl.cubeSize, b.waterY1, b.waterY2, b.waterY3, b.waterY4);
        popMatrix();
      }
    } finally {
      hint(ENABLE_DEPTH_MASK);
      popStyle();
    }
  }

  public void createLevel6() {
    levels[6] = new Level();
    levels[6].fallingBlocks = false;
    levels[6].blockFallChance = 100;
    levels[6].noiseOctaves = 4;
    levels[6].noiseFalloff = 0.5f;
    levels[6].noiseScale = 0.02f;
    levels[6].terrainHeightMultiplier = 525;
    levels[6].terrainSubtractor = -225;
    levels[6].showHealths = true;
    levels[6].showAnimals = false;
    levels[6].showAbductions = true;
    levels[6].uaps = 42;
    levels[6].skyhorses = 0;
    // EASY gets 36, and other difficulties get 32.
    levels[6].cows = (gameDifficulty == GameDifficulty.EASY ? 36 : (int)(8 * (4.0f)));
    levels[6].chickens = (gameDifficulty == GameDifficulty.EASY ? 36 : (int)(8 * (4.0f)));
    levels[6].sheep = (gameDifficulty == GameDifficulty.EASY ? 36 : (int)(8 * (4.0f)));
    levels[6].pigs = (gameDifficulty == GameDifficulty.EASY ? 6 : (int)(8 * (0.5f)));
    levels[6].whales = 0;
    levels[6].frogs = 0;
    levels[6].airplanes = 0;
    levels[6].reverseRain = false;
    levels[6].clouds = false;
    levels[6].cubeSize = 40;
    levels[6].cubeStyle = 2;
    // This gives 176.
    levels[6].gridWidth = 8 * (0x16);
    levels[6].gridDepth = 8 * (0x16);
    // Integer division makes this 2 * 16 = 32.
    levels[6].drawWidth = 2 * (48 / 3);
    levels[6].drawDepth = 2 * (48 / 3);
    levels[6].healths = (gameDifficulty == GameDifficulty.EASY ? 8 : 4);
    levels[6].freezes = (gameDifficulty == GameDifficulty.EASY ? 1 : 0);
    levels[6].freezeTime = 15;
    levels[6].healthsValue = 25;
    levels[6].emptyBlocks = 0;
    levels[6].heavingGround = false;
    levels[6].flatGround = false;
    levels[6].stickToGround = false;
    levels[6].lightingRegular = false;
    levels[6].lightingAmbient = false;
    levels[6].lightingPointed = false;
    levels[6].lightingDirectional = false;
    levels[6].lightingSpot = false;
    levels[6].ambientR = 32; levels[6].ambientG = 32; levels[6].ambientB = 32;
    levels[6].pointR = 255; levels[6].pointG = 0; levels[6].pointB = 0;
    levels[6].directionalR = 0; levels[6].directionalG = 0; levels[6].directionalB = 255;
    
    levels[6].minUapSpeed = (gameDifficulty == GameDifficulty.EASY ? 0.03f : 0.05f);
    levels[6].maxUapSpeed = (gameDifficulty == GameDifficulty.EASY ? 0.06f : 0.08f);
    levels[6].bulletSpeed = 300;
    levels[6].bulletDamage = 75;
    levels[6].bulletDamageVariation = 20;
    levels[6].minUapBulletSpeed = (gameDifficulty == GameDifficulty.EASY ? 200 : 300);
    levels[6].maxUapBulletSpeed = (gameDifficulty == GameDifficulty.EASY ? 350 : 400);
    levels[6].minTractorBeamPower = (gameDifficulty == GameDifficulty.EASY ? 0.6f : 1.0f);
    levels[6].maxTractorBeamPower = (gameDifficulty == GameDifficulty.EASY ? 1.0f : 1.45f);
    levels[6].uapBulletDamage = (gameDifficulty == GameDifficulty.EASY ? 6 : (int)(2 * (4.0f)));
    levels[6].uapDecisionCounterMin = (gameDifficulty == GameDifficulty.EASY ? 7 : 6);
    levels[6].uapDecisionCounterMax = (gameDifficulty == GameDifficulty.EASY ? 9 : 8);
    levels[6].uapOneInWhatChanceOfDecidingToFire = (gameDifficulty == GameDifficulty.EASY ? 3 : 2);
    levels[6].uapOneInWhatChanceOfMissingShot = (gameDifficulty == GameDifficulty.EASY ? 2 : 3);
    levels[6].uapAlarmBoxBack = -550;
    levels[6].uapAlarmBoxLeft = -600;
    levels[6].uapAlarmBoxRight = 600;
    levels[6].uapAlarmBoxFront = 1600;
    levels[6].uapAlarmBoxTop = -200;
    levels[6].uapAlarmBoxBottom = 200;
    levels[6].bgColor = 0xFF000000;
    levels[6].water = false;
    levels[6].waterWaveAmplitude = 1.5f;
    levels[6].waterWaveSpeed = 2;
    levels[6].waterLevel = 220;
    levels[6].drawBg = false;
    levels[6].backgroundImage = "";
    levels[6].songFile = "level6.mp3";
    levels[6].altWeaponTempIncreasePerShot = 9;
    levels[6].oneInWhatChanceOfMisfiringRapidBullet = 3;
    levels[6].bossSpeed = 0.08f;
    levels[6].bossBulletSpeed = 120;
    levels[6].bossBulletDamage = 10;
    levels[6].bossMissileDamage = 12;
    levels[6].bossHealthLossPerHit = 12;
    levels[6].bossHealth = 300;
    levels[6].bossDecisionCounterMin = 2;
    levels[6].bossDecisionCounterMax = 7;
    levels[6].bossOneInWhatChanceOfDecidingToFire = 6;
    levels[6].bossOneInWhatChanceOfMissingShot = 3;
    levels[6].bossOneInWhatChanceOfSpecialAttack = 5;
  }

  public boolean isPigPatrolLevel() {
    // Pig patrol applies only to level 6 outside wave attack.
    return !waveAttack && level == 6;
  }

  public void createLevel6Plasma() {
    level6Plasma = createImage(320, 180, RGB);
    level6PlasmaIndices = new int[level6Plasma.width * level6Plasma.height];
    level6PlasmaPalette = new int[256];
    for (int i = 0; i < 256; i++) {
      float a = i * TWO_PI / 256; // cycling color bands, blended toward a dark tone
      int rr = (int) (44 + 32 * sin(a));
      int gg = (int) (30 + 25 * sin(a + TWO_PI / 3));
      int bb = (int) (62 + 44 * sin(a + 2 * TWO_PI / 3));
      int plasmaColor = 0xff000000 | (rr << 16) | (gg << 8) | bb;
      // Each color is pulled 30% of the way toward the dark tone.
      level6PlasmaPalette[i] = lerpColor(plasmaColor, 0xff10182D, 0.30f);
    }
    for (int y = 0; y < level6Plasma.height; y++)
      for (int x = 0; x < level6Plasma.width; x++) {
        float u = x / (float) level6Plasma.width;
        float v = y / (float) level6Plasma.height;
        float dx = (u - 0.35f) * 1.6f;
        float dy = v - 0.58f;
        float plasma = sin(u * 33.6f) + sin(v * 29.12f) +
          sin((u + v) * 22.4f) + sin(sqrt(dx * dx + dy * dy) * 42.56f);
        // The four sines sum to between -4 and 4, so (plasma + 4) * 63.75 spans 0 to 510 and the
        // mask folds it back into 0..255. The palette bands therefore repeat twice across the
        // field; for example, 0 maps to 255 and 4 maps to 510 & 255 = 254.
        level6PlasmaIndices[y * level6Plasma.width + x] = (int) ((plasma + 4) * 63.75f) & 255;
      }
    // -1 is never a real phase (they run 0..255), so the next drawLevel6Atmosphere always refills
    // the pixels from the new indices.
    level6PlasmaPhase = -1;
  }

  public void drawLevel6Atmosphere() {
    if (level6Plasma == null)
      createLevel6Plasma();

    // The phase advances 48 palette steps per unit of duskTime and wraps at 256, so one full color
    // cycle takes about 5.3 units. Pixels are rebuilt only on frames where the phase has moved.
    int phase = (int) (duskTime * 48) & 255;
    if (phase != level6PlasmaPhase) {
      level6Plasma.loadPixels();
      for (int i = 0; i < level6PlasmaIndices.length; i++)
        level6Plasma.pixels[i] = level6PlasmaPalette[(level6PlasmaIndices[i] + phase) & 255];
      level6Plasma.updatePixels();
      level6PlasmaPhase = phase;
    }

    pushStyle();
    cam.beginHUD();
    noLights();
    noTint();
    imageMode(CORNER);
    image(level6Plasma, 0, 0, width, height); // plasma sky fills the screen
    noStroke();
    rectMode(CORNER);
    // Shading starts a third of the way down and grows with depth squared up to alpha 120. At two
    // thirds of the height, depth is about 0.5 and alpha about 30.
    for (int y = height / 3; y < height; y += 8) { // darken the lower part of the screen progressively
      float depth = constrain(((float) y / height - 0.33f) / 0.67f, 0, 1);
      fill(10, 16, 30, 120 * depth * depth);
      rect(0, y, width, 8);
    }
    drawLevel6Stars();
    cam.endHUD();
    popStyle();
  }

  public void drawLevel6Stars() {
    noStroke();
    ellipseMode(CENTER);
    float travelX = mapPositionX() - lvl.gridWidth;
    float travelZ = mapPositionZ() - lvl.gridDepth;

    for (int layer = 0; layer < 2; layer++) {
      int count = layer == 0 ? 150 : 65;
      // the far layer shifts less with travel than the near layer
      float parallax = layer == 0 ? 0.00018f : 0.00055f;
      for (int i = 0; i < count; i++) {
        int seed = i + layer * 200;
        // Stars scroll against travel, and floor keeps u and v in 0..1 so a star leaving one edge
        // returns at the other.
        float u = duskHash(seed, 901) - travelX * parallax;
        // Travel along z moves the stars only 0.35 as much as travel along x.
        float v = duskHash(seed, 902) - travelZ * parallax * 0.35f;
        u -= floor(u);
        v -= floor(v);

        // Stars are never drawn smaller than 1 pixel.
        float size = max(1, height * (layer == 0 ? 0.0012f : 0.0021f)) *
          (0.7f + duskHash(seed, 903) * 0.6f);
        float twinkle = 0.85f + 0.15f * sin(duskTime * 0.8f + seed * 2.3f);
        float brightness = (layer == 0 ? 110 : 205) * twinkle;
        int shade = i % 5 == 0 ? 0xffFFE2BD : 0xffDCEBFF;
        // Every fourth near star gets a halo 4 times its size at a tenth of its brightness.
        if (layer == 1 && i % 4 == 0) {
          fill(shade, brightness * 0.10f);
          ellipse(u * width, v * height, size * 4, size * 4);
        }
        fill(shade, brightness);
        ellipse(u * width, v * height, size, size);
      }
    }
  }

  public void createLevel6ObsidianTexture() {
    int size = 768; // obsidian texture size
    level6ObsidianTexture = createImage(size, size, RGB);
    level6ObsidianTexture.loadPixels();

    for (int z = 0; z < size; z++)
      for (int x = 0; x < size; x++) {
        // Dividing by size - 1 puts the last column at u = 1, which gives the same angles as u = 0
        // because every sine here uses whole multiples of TWO_PI.
        float u = x / (float) (size - 1);
        float v = z / (float) (size - 1);
        float a = u * TWO_PI;
        float b = v * TWO_PI; // folded flow bands
        float fold = sin(a * 3.0f + sin(b * 2.0f) * 1.8f + cos(a - b) * 0.6f);
        float sheen = 0.5f + 0.5f * sin(a * 2.0f - b * 3.0f + fold * 2.0f);
        int c = lerpColor(0xff304C59, 0xff653552, sheen);
        c = lerpColor(0xff242033, c, 0.28f + 0.48f * pow(abs(fold), 5.0f));

        // cell boundaries become dark seams; some slabs get glowing pockets
        float px = u * 8.0f;
        float pz = v * 8.0f;
        int gx = floor(px);
        int gz = floor(pz);
        // 100 is larger than any squared distance a 3x3 cell search can produce, so the first seed
        // checked always replaces it.
        float first = 100;
        float second = 100;
        float slab = 0;
        float facetX = 0;
        float facetZ = 0; // seamless voronoi from the nearest and second-nearest cell seeds
        for (int dz = -1; dz <= 1; dz++)
          for (int dx = -1; dx <= 1; dx++) {
            int cx = gx + dx;
            int cz = gz + dz;
            // Cell coordinates are wrapped into 0..7 before hashing, so the seeds repeat every 8
            // cells. That matches px = u * 8 and lets the texture tile seamlessly. For example, cx
            // = -1 gives (-1 % 8 + 8) % 8 = 7.
            int key = (cx % 8 + 8) % 8 + ((cz % 8 + 8) % 8) * 8;
            float sx = cx + 0.2f + duskHash(key, 1601) * 0.6f;
            float sz = cz + 0.2f + duskHash(key, 1602) * 0.6f;
            float dist = sq(px - sx) + sq(pz - sz);
            if (dist < first) {
              second = first;
              first = dist;
              slab = duskHash(key, 1603); // per-slab random value
              facetX = px - sx;
              facetZ = pz - sz;
            } else if (dist < second)
              second = dist;
          }

        // This is near zero where the nearest and second-nearest seeds are about equally far,
        // which happens along cell boundaries.
        float seam = sqrt(second) - sqrt(first);
        c = lerpColor(c, 0xff655174, slab * 0.13f);
        // Only slabs whose value is above 0.84 get a glowing pocket. The pocket fills in where the
        // pixel is close to its seed.
        if (slab > 0.84f) {
          float pocket = constrain((0.23f - first + fold * 0.035f) * 12.0f, 0, 1);
          float crystal = 0.5f + 0.5f * sin(facetX * 19.0f + abs(facetZ) * 13.0f);
          int plasma = lerpColor(0xff327B89, 0xff9A528C, sheen);
          plasma = lerpColor(plasma, 0xff92A6BF, pow(crystal, 12.0f) * 0.45f);
          c = lerpColor(c, plasma, pocket * (0.65f + crystal * 0.25f));
        }
        // Below 0.018 the color fades toward the dark seam color. Between 0.018 and 0.040 a light
        // rim fades out, and brighter slabs get a stronger rim.
        if (seam < 0.018f)
          c = lerpColor(0xff100F1B, c, seam / 0.018f);
        else if (seam < 0.040f)
          c = lerpColor(c, 0xff9183AC, (1.0f - (seam - 0.018f) / 0.022f) * (0.25f + slab * 0.35f));

        level6ObsidianTexture.pixels[z * size + x] = c;
      }
    level6ObsidianTexture.updatePixels();
  }

  public void drawLevel6ObsidianGround(Block block) {
    if (level6ObsidianTexture == null)
      createLevel6ObsidianTexture();

    int ix = block.x + lvl.gridWidth;
    int iz = block.z + lvl.gridDepth; // each block maps to 1/32 of the texture, repeating every 32 blocks
    // Each block maps to a 1/32 slice of the texture. For example, ix = 37 gives u = 5/32 and the
    // slice spans to 6/32.
    float u = (ix % 32) / 32.0f;
    float v = (iz % 32) / 32.0f;
    float step = 1.0f / 32.0f;
    float h = lvl.cubeSize * 0.5f;

    pushStyle();
    noStroke();
    textureMode(NORMAL);
    beginShape(QUADS);
    texture(level6ObsidianTexture);
    // Corner heights are relative to block.y, so the caller is expected to have translated to the
    // block's height already.
    vertex(-h, block.y1 - block.y, -h, u, v);
    vertex(h, block.y2 - block.y, -h, u + step, v);
    vertex(h, block.y3 - block.y, h, u + step, v + step);
    vertex(-h, block.y4 - block.y, h, u, v + step);
    endShape();
    popStyle();
  }

	public void createLevel7() {
		// levels must already hold at least 8 entries. Any existing entry at this index is
		// replaced.
		levels[7] = new Level();
		levels[7].cubeStyle = 6;
		levels[7].cubeSize = 40;
		levels[7].gridWidth = 22 * 8;
		levels[7].gridDepth = 22 * 8;
		levels[7].drawWidth = 32;
		levels[7].drawDepth = 32;
		levels[7].fallingBlocks = false;
		levels[7].blockFallChance = 10000000;
		levels[7].noiseOctaves = 4;
		levels[7].noiseFalloff = 0.5f;
		levels[7].noiseScale = 0.02f;
		levels[7].terrainHeightMultiplier = 400;
		levels[7].terrainSubtractor = -500;
		levels[7].water = true;
		levels[7].waterLevel = 200;
		levels[7].waterWaveAmplitude = 1.8f;
		levels[7].waterWaveSpeed = 2;
		levels[7].showHealths = true;
		levels[7].showAnimals = true;
		levels[7].showAbductions = true;
		levels[7].uaps = 18;
		levels[7].skyhorses = 0;
		levels[7].cows = 0;
		levels[7].chickens = 0;
		levels[7].sheep = 0;
		levels[7].pigs = 0;
		// Only EASY gets its own values here. REGULAR and HARD share the second value. The
		// difficulty is read once when the level is built, so changing it later needs the level
		// recreated.
		levels[7].whales = gameDifficulty == GameDifficulty.EASY ? 36 : 28;
		levels[7].frogs = gameDifficulty == GameDifficulty.EASY ? 24 : 18;
		levels[7].airplanes = 0;
		levels[7].reverseRain = true;
		levels[7].clouds = false;
		levels[7].healths = gameDifficulty == GameDifficulty.EASY ? 8 : 4;
		levels[7].freezes = gameDifficulty == GameDifficulty.EASY ? 1 : 0;
		levels[7].freezeTime = 15;
		levels[7].healthsValue = 25;
		levels[7].emptyBlocks = 0;
		levels[7].heavingGround = false;
		levels[7].flatGround = false;
		levels[7].stickToGround = false;
		levels[7].minUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.03f : 0.05f;
		levels[7].maxUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.06f : 0.08f;
		levels[7].bulletSpeed = 300;
		levels[7].bulletDamage = 75;
		levels[7].bulletDamageVariation = 20;
		levels[7].minUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 100 : 250;
		levels[7].maxUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 300 : 450;
		levels[7].minTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 1.8f : 2.0f;
		levels[7].maxTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 2.3f : 2.5f;
		levels[7].uapBulletDamage = gameDifficulty == GameDifficulty.EASY ? 5 : 7;
		levels[7].uapDecisionCounterMin = gameDifficulty == GameDifficulty.EASY ? 10 : 8;
		levels[7].uapDecisionCounterMax = gameDifficulty == GameDifficulty.EASY ? 18 : 14;
		levels[7].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.EASY ? 5 : 3;
		levels[7].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.EASY ? 2 : 3;
		levels[7].uapAlarmBoxBack = -500;
		levels[7].uapAlarmBoxLeft = -800;
		levels[7].uapAlarmBoxRight = 800;
		levels[7].uapAlarmBoxFront = 1200;
		levels[7].uapAlarmBoxTop = -200;
		levels[7].uapAlarmBoxBottom = 200;
		levels[7].lightingRegular = false;
		levels[7].lightingAmbient = false;
		levels[7].lightingPointed = false;
		levels[7].lightingDirectional = false;
		levels[7].lightingSpot = false;
		levels[7].ambientR = 32;
		levels[7].ambientG = 32;
		levels[7].ambientB = 32;
		levels[7].pointR = 255;
		levels[7].pointG = 0;
		levels[7].pointB = 0;
		levels[7].directionalR = 0;
		levels[7].directionalG = 0;
		levels[7].directionalB = 255;
		levels[7].drawBg = false;
		levels[7].bgColor = 0xFF000024;
		levels[7].backgroundImage = "";
		levels[7].songFile = "level7.mp3";
		levels[7].altWeaponTempIncreasePerShot = 9;
		levels[7].oneInWhatChanceOfMisfiringRapidBullet = 3;
		levels[7].bossSpeed = 0.08f;
		levels[7].bossBulletSpeed = 120.0f;
		levels[7].bossBulletDamage = 10;
		levels[7].bossMissileDamage = 12;
		levels[7].bossHealthLossPerHit = 12;
		levels[7].bossHealth = 300;
		levels[7].bossDecisionCounterMin = 2;
		levels[7].bossDecisionCounterMax = 7;
		levels[7].bossOneInWhatChanceOfDecidingToFire = 6;
		levels[7].bossOneInWhatChanceOfMissingShot = 3;
		levels[7].bossOneInWhatChanceOfSpecialAttack = 5;
	}

	/**
	 * Wave-attack mode reuses level numbers, so the level number alone does not select this sky.
	 */
	public boolean isReverseStormLevel() {
		return !waveAttack && level == 7;
	}

	public void drawLevel7Atmosphere() {
		// beginHUD and endHUD sit inside pushStyle/popStyle so the flat HUD drawing leaves lights
		// and style unchanged for the 3D scene.
		pushStyle();
		cam.beginHUD();
		noLights();
		noStroke();
		rectMode(CORNER);
		ellipseMode(CENTER);

		for (int y = 0; y < height; y += 8) {
			fill(lerpColor(0xff21465f, 0xffa3c4c9, pow(y / (float) height, 0.8f)));
			rect(0, y, width, 8);
		}
		drawLevel7Sun();
		drawReverseStormSky();

		cam.endHUD();
		popStyle();
	}

	public void drawReverseStormSky() {
		for (int shaft = 0; shaft < 5; shaft++) {
			float x = 0.10f + shaft * 0.22f + sin(duskTime * 0.07f + shaft) * 0.025f;
			// Layers go from widest to narrowest at alpha 4 each. Overlap makes the shaft core
			// brightest.
			for (int layer = 5; layer > 0; layer--) {
				fill(126, 217, 211, 4);
				quad((x - layer * 0.012f) * width, height * 0.24f, (x + layer * 0.012f) * width, height * 0.24f,
						(x + layer * 0.028f) * width, height * 0.86f, (x - layer * 0.028f) * width, height * 0.86f);
			}
		}
		for (int i = 0; i < 16; i++) {
			// Adding 100 keeps the operand of % positive, because Java's % keeps the dividend's
			// sign. This holds while duskTime * 0.002 stays below 100. x then stays in -0.4..1.4,
			// so clouds scroll fully off both sides.
			float x = ((duskHash(i, 720) * 1.8f - duskTime * 0.002f + 100.0f) % 1.8f) - 0.4f;
			float y = 0.17f + duskHash(i, 721) * 0.35f;
			drawLateCloud(x, y, 0.38f + duskHash(i, 722) * 0.35f, 0.12f, i,
					lerpColor(0xff567c8d, 0xffe4d8b9, duskHash(i, 723)), 95);
		}
		drawStormSeaHorizon();

		strokeWeight(1);
		for (int i = 0; i < 90; i++) {
			// If duskTime is non-negative, phase stays in [0, 1). The alpha sin(phase * PI) fades
			// each streak in and out across one cycle.
			float phase = (duskHash(i, 725) + duskTime * (0.018f + duskHash(i, 726) * 0.018f)) % 1.0f;
			float x = (duskHash(i, 727) + sin(phase * 5.0f + i) * 0.007f) * width;
			// As phase grows, y moves from 83% up to 17% of the height, so the rain rises.
			float y = (0.83f - phase * 0.66f) * height;
			stroke(162, 228, 223, sin(phase * PI) * 65);
			line(x, y, x + 1, y - height * 0.008f);
		}
		noStroke();
	}

	public void drawStormSeaHorizon() {
		float horizonY = height * 0.79f;
		noStroke();
		for (int y = (int) horizonY; y < height; y += 4) {
			float depth = constrain((y - horizonY) / (height - horizonY), 0, 1);
			fill(lerpColor(0xffa3c4c9, 0xff305b70, sqrt(depth)));
			rect(0, y, width, 4);
		}

		strokeWeight(1);
		for (int band = 0; band < 36; band++) {
			// Band depth stays strictly between 0 and 1. Squaring it bunches the bands toward the
			// horizon for perspective.
			float depth = (band + 1) / 37.0f;
			float y = horizonY + depth * depth * (height - horizonY);
			float drift = duskTime * 0.004f * (0.3f + depth);
			float x = (((duskHash(band, 770) + drift) % 1.4f) - 0.2f) * width;
			float span = width * (0.035f + depth * 0.13f);
			stroke(155, 198, 205, 12 + 22 * depth);
			line(x, y, x + span, y);
		}
		drawLevel7SunReflection(horizonY);
		noStroke();
	}

	public void drawLevel7Sun() {
		// The local radius shadows the field radius. Only the local value is used here.
		float sx = width * 0.32f, sy = height * 0.33f, radius = height * 0.095f;
		noStroke();
		for (int ring = 40; ring > 0; ring--) {
			float size = radius * (2.0f + ring * 0.12f);
			fill(255, 207, 116, 3);
			ellipse(sx, sy, size, size);
		}
		for (int ray = 0; ray < 18; ray++) {
			float angle = TWO_PI * ray / 18.0f + duskTime * 0.006f;
			float reach = radius * (2.5f + 0.5f * sin(ray * 4.7f));
			// The per-vertex fill fades each ray from partly opaque at the disk to alpha 0 at its
			// tip.
			beginShape(TRIANGLES);
			fill(255, 229, 164, 22);
			vertex(sx + cos(angle - 0.07f) * radius, sy + sin(angle - 0.07f) * radius);
			vertex(sx + cos(angle + 0.07f) * radius, sy + sin(angle + 0.07f) * radius);
			fill(255, 225, 150, 0);
			vertex(sx + cos(angle) * reach, sy + sin(angle) * reach);
			endShape();
		}
		for (int ring = 8; ring > 0; ring--) {
			fill(255, 227, 160, 16);
			ellipse(sx, sy, radius * 2 + ring * height * 0.0018f, radius * 2 + ring * height * 0.0018f);
		}
		// Rings go from largest to smallest, so each smaller, paler disk paints over the previous
		// one and the centre is brightest.
		for (int ring = 32; ring > 0; ring--) {
			float fraction = ring / 32.0f;
			fill(lerpColor(0xfffffff3, 0xffffe3a0, fraction * fraction));
			ellipse(sx, sy, radius * 2 * fraction, radius * 2 * fraction);
		}
	}

	public void drawLevel7SunReflection(float horizonY) {
		noStroke();
		for (int band = 0; band < 48; band++) {
			float depth = band / 48.0f;
			float shimmer = sin(band * 2.3f + duskTime * 1.2f);
			// The x of 0.32 * width matches the sun's sx in drawLevel7Sun, so the reflection sits
			// under the sun.
			float x = width * 0.32f + shimmer * width * 0.009f * depth;
			float y = horizonY + depth * depth * (height - horizonY);
			float span = width * (0.015f + depth * 0.12f) * (0.65f + 0.2f * shimmer);
			fill(255, 229, 159, 45 * (1.0f - depth * 0.65f));
			ellipse(x, y, span, height * (0.0015f + depth * 0.002f));
		}
	}

	public void createLevel8() {
		levels[8] = new Level();
		levels[8].fallingBlocks = true;
		levels[8].blockFallChance = 8500;
		levels[8].noiseOctaves = 4;
		levels[8].noiseFalloff = 0.5f;
		levels[8].noiseScale = 0.02f;
		levels[8].terrainHeightMultiplier = 525;
		levels[8].terrainSubtractor = -225;
		levels[8].showHealths = true;
		levels[8].showAnimals = true;
		levels[8].showAbductions = true;
		levels[8].uaps = 50;
		levels[8].skyhorses = 0;
		levels[8].cows = gameDifficulty == GameDifficulty.EASY ? 38 : 35;
		levels[8].chickens = gameDifficulty == GameDifficulty.EASY ? 38 : 35;
		levels[8].sheep = gameDifficulty == GameDifficulty.EASY ? 38 : 35;
		levels[8].pigs = gameDifficulty == GameDifficulty.EASY ? 6 : 4;
		levels[8].whales = 0;
		levels[8].frogs = 0;
		levels[8].airplanes = 0;
		levels[8].reverseRain = false;
		levels[8].clouds = false;
		levels[8].cubeSize = 40;
		levels[8].cubeStyle = 1;
		levels[8].gridWidth = 22 * 8;
		levels[8].gridDepth = 22 * 8;
		levels[8].drawWidth = 32;
		levels[8].drawDepth = 32;
		levels[8].healths = gameDifficulty == GameDifficulty.EASY ? 8 : 4;
		levels[8].freezes = gameDifficulty == GameDifficulty.EASY ? 1 : 0;
		levels[8].freezeTime = 15;
		levels[8].healthsValue = 25;
		levels[8].emptyBlocks = 0;
		levels[8].heavingGround = false;
		levels[8].flatGround = false;
		levels[8].stickToGround = false;
		levels[8].lightingRegular = false;
		levels[8].lightingAmbient = true;
		levels[8].lightingPointed = true;
		levels[8].lightingDirectional = true;
		levels[8].lightingSpot = true;
		levels[8].ambientR = 100;
		levels[8].ambientG = 105;
		levels[8].ambientB = 125;
		levels[8].pointR = 210;
		levels[8].pointG = 95;
		levels[8].pointB = 65;
		levels[8].directionalR = 85;
		levels[8].directionalG = 105;
		levels[8].directionalB = 175;
		levels[8].minUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.03f : 0.05f;
		levels[8].maxUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.06f : 0.08f;
		levels[8].bulletSpeed = 300;
		levels[8].bulletDamage = 75;
		levels[8].bulletDamageVariation = 20;
		levels[8].minUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 200 : 300;
		levels[8].maxUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 350 : 400;
		levels[8].minTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 0.6f : 1.0f;
		levels[8].maxTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 1.0f : 1.45f;
		levels[8].uapBulletDamage = gameDifficulty == GameDifficulty.EASY ? 11 : 12;
		levels[8].uapDecisionCounterMin = gameDifficulty == GameDifficulty.EASY ? 7 : 6;
		levels[8].uapDecisionCounterMax = gameDifficulty == GameDifficulty.EASY ? 9 : 8;
		levels[8].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.EASY ? 3 : 2;
		levels[8].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.EASY ? 2 : 3;
		levels[8].uapAlarmBoxBack = -500;
		levels[8].uapAlarmBoxLeft = -600;
		levels[8].uapAlarmBoxRight = 600;
		levels[8].uapAlarmBoxFront = 1200;
		levels[8].uapAlarmBoxTop = -200;
		levels[8].uapAlarmBoxBottom = 200;
		levels[8].bgColor = 0xFF000000;
		levels[8].water = false;
		levels[8].waterWaveAmplitude = 1.5f;
		levels[8].waterWaveSpeed = 2;
		levels[8].waterLevel = 220;
		levels[8].drawBg = false;
		levels[8].backgroundImage = "";
		levels[8].songFile = "level8.mp3";
		levels[8].altWeaponTempIncreasePerShot = 9;
		levels[8].oneInWhatChanceOfMisfiringRapidBullet = 3;
		levels[8].bossSpeed = 0.08f;
		levels[8].bossBulletSpeed = 120.0f;
		levels[8].bossBulletDamage = 10;
		levels[8].bossMissileDamage = 12;
		levels[8].bossHealthLossPerHit = 12;
		levels[8].bossHealth = 300;
		levels[8].bossDecisionCounterMin = 2;
		levels[8].bossDecisionCounterMax = 7;
		levels[8].bossOneInWhatChanceOfDecidingToFire = 6;
		levels[8].bossOneInWhatChanceOfMissingShot = 3;
		levels[8].bossOneInWhatChanceOfSpecialAttack = 5;
	}

	/**
	 * As with level 7, wave-attack mode excludes this sky even at level 8.
	 */
	public boolean isPandemoniumLevel() {
		return !waveAttack && level == 8;
	}

	public void createLevel8EclipseSky() {
		// These 960x540 dimensions are repeated as literals in drawLevel8Atmosphere, so both
		// places must change together.
		int w = 960;
		int h = 540;
		level8EclipseSky = createImage(w, h, RGB);
		level8EclipseSky.loadPixels();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float u = x / (float) (w - 1);
				float v = y / (float) (h - 1);
				float horizon = pow(constrain(v / 0.78f, 0, 1), 1.5f);
				int c = lerpColor(0xff080e1d, 0xff867876, horizon);

				// Scaling dx by w/h keeps the eclipse disk round on the non-square image.
				float dx = (u - 0.39f) * w / h, dy = v - 0.275f;
				float r = sqrt(dx * dx + dy * dy), radius = 0.155f;
				float angle = atan2(dy, dx), fringe = 1.0f + 0.1f * sin(angle * 3.0f + 0.5f) + 0.05f * sin(angle * 7.0f);
				float outside = max(0, r - radius);
				float halo = exp(-outside / (0.042f * fringe)), broad = exp(-outside / 0.12f) * 0.13f;
				c = lerpColor(c, 0xffb08060, constrain(halo * 0.58f + broad, 0, 0.85f));
				float rim = exp(-abs(r - radius) / 0.0025f);
				float flare = exp(-sq((dx - radius * 0.72f) / 0.015f) - sq((dy + radius * 0.69f) / 0.018f));
				c = lerpColor(c, 0xfff5d8ac, constrain(rim * 0.82f + flare * 0.6f, 0, 1));
				// The disk reaches full darkness within 0.0015 of the radius, which gives a hard
				// edge over the rim glow.
				float disk = constrain((radius - r) / 0.0015f, 0, 1);
				c = lerpColor(c, 0xff090e19, disk);
				float haze = exp(-sq((v - 0.66f) / 0.15f)) * 0.16f;
				c = lerpColor(c, 0xffb4a08c, haze);
				level8EclipseSky.pixels[y * w + x] = c;
			}
		}
		level8EclipseSky.updatePixels();
	}

	public void drawLevel8Atmosphere() {
		// The sky is built once on first draw and then reused.
		if (level8EclipseSky == null) createLevel8EclipseSky();
		pushStyle();
		cam.beginHUD();
		noLights();
		noStroke();
		noTint();
		imageMode(CORNER);
		// Taking the larger ratio makes the sky cover the whole screen and crop the overflow. For
		// 1920x1200 the scale is 2.222, giving a 2133x1200 image offset about -107 px
		// horizontally.
		float skyScale = max(width / 960.0f, height / 540.0f);
		image(level8EclipseSky, (width - 960 * skyScale) * 0.5f, (height - 540 * skyScale) * 0.5f, 960 * skyScale,
				540 * skyScale);
		for (int i = 0; i < 3; i++) {
			float drift = sin(duskTime * 0.018f + i * 2) * 0.035f;
			drawLateCloud(0.19f + i * 0.34f + drift, 0.62f + i * 0.027f, 0.85f, 0.10f,
					810 + i, 0xff3e4354, 32);
		}
		cam.endHUD();
		popStyle();
	}

	public void createLevel8BasaltTexture() {
		// This local height shadows the sketch's height field. Rows 0..511 form the square top
		// face and rows 512..639 form the 128-row side strata.
		int size = 512, height = 640;
		level8BasaltTexture = createImage(size, height, RGB);
		level8BasaltTexture.loadPixels();
		for (int z = 0; z < height; z++)
			for (int x = 0; x < size; x++) {
				// The angle runs from 0 at x = 0 to exactly TWO_PI at x = 511, so the sine
				// patterns also match at both edges.
				float a = TWO_PI * x / (size - 1.0f);
				// The hash wraps x and top-face z at size - 1 so the last column and row repeat
				// the first and the tile joins seamlessly. Side rows (z >= 512) pass raw z, so
				// their grain never repeats.
				float grain = duskHash(x % (size - 1), z < size ? z % (size - 1) : z);
				int c;
				if (z < size) {
					float b = TWO_PI * z / (size - 1.0f);
					float warp = sin(a * 3.0f + sin(b * 2.0f)) + 0.4f * sin(b * 7.0f - a * 2.0f);
					float ash = 0.5f + 0.5f * sin(a * 2.0f - b + warp);
					float grit = sin(a * 41.0f + sin(b * 29.0f)) * sin(b * 37.0f + cos(a * 23.0f));
					c = lerpColor(0xff505360, 0xff7c7c84, constrain(ash * 0.5f + grain * 0.12f + grit * 0.035f, 0, 1));
					float fault = abs(sin(a * 4.0f + b * 3.0f + warp * 1.4f));
					float branch = abs(sin(b * 5.0f - a * 2.0f + 0.8f * sin(a * 5.0f + b)));
					float cut = min(fault, branch + 0.025f);
					// A cut below 0.045 paints a copper vein. Between 0.045 and 0.09 it blends
					// toward a pale edge with a weight of at most 0.09.
					if (cut < 0.045f) {
						float copper = constrain((sin(a * 3.0f - b * 2.0f) - 0.35f) * 1.6f, 0, 1);
						c = lerpColor(c, lerpColor(0xff383b46, 0xffa07f64, copper), 0.45f);
					} else if (cut < 0.09f) c = lerpColor(c, 0xffa29c94, (0.09f - cut) * 2.0f);
				} else {
					// Depth runs from 0 at z = 512 to 1 at z = 639.
					float depth = (z - size) / 127.0f;
					float layer = sin(depth * 43.0f + 0.75f * sin(a * 3.0f) + 0.2f * sin(a * 11.0f));
					c = lerpColor(0xff30313c, 0xff776158, 0.25f + 0.35f * layer + grain * 0.22f);
					if (abs(layer) < 0.10f) c = lerpColor(c, 0xffad8d71, 0.28f);
					if (depth < 0.045f) c = lerpColor(c, 0xffaba399, (1.0f - depth / 0.045f) * 0.55f);
					c = lerpColor(c, 0xff252631, depth * 0.25f);
				}
				level8BasaltTexture.pixels[z * size + x] = c;
			}
		level8BasaltTexture.updatePixels();
	}

	// Furnace level: rising lava and the islands raised around pickups.
	final float furnaceLavaStartY = 900.0f;
	final float furnaceLavaEndY = 250.0f;
	final float furnaceLavaHardSeconds = 150.0f;
	final float furnaceLavaEasyGrace = 15.0f;
	final float furnaceIslandNearRadius = 2.0f;
	final float furnaceIslandFarRadius = 6.0f;
	final float furnaceLavaTextureSize = 128.0f;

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
	    // Lava rises linearly from Y 900 to Y 250 over the deadline (650 is 900 − 250), then stays
	    // at 250. Negative seconds count as 0. Example: on Hard, after 75 s the surface is 900 −
	    // 75 × 650 / 150 = 575. On Easy the deadline is 165 s, so the same 75 s gives about 605.
	    return max(furnaceLavaEndY, furnaceLavaStartY
	            - (max(0, seconds) * (furnaceLavaStartY - furnaceLavaEndY) / furnaceLavaDeadline()));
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
	                        int shoreY = round(lerp(FURNACE_ISLAND_Y, lvl.terrainHeightMultiplier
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
	    titleScreenMenuItems[MAIN_MENU_ID_PLAY].text = "PLAY";
	    titleScreenMenuItems[MAIN_MENU_ID_WAVEATTACK].text = "WAVE ATTACK";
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
int level = 0;                                  //each wave/level has a number, starting at zero
Boolean firstLoop = true;                       //allows screens to wait a cycle before drawing the whole screen first time
Boolean gameInProgress = false;                   //keeps track of if the game has begun and the player can resume
int bulletCooldownTimer;                        //keeps track of how long until the player can fire again
Level[] levels;                                 //an array of all the levels/waves in the game
Level[] waveAttackLevels;                       //the levels of the wave attack mode

/**Builds a randomized level whose difficulty scales with i*/
public Level createLevelX(int i)
{
  Level newLvl = new Level();
  newLvl.noiseOctaves = 4;
  newLvl.noiseFalloff = 0.5f;
  newLvl.noiseScale = 0.02f;
  newLvl.cubeSize = 40;
  newLvl.cubeStyle = 1;
  newLvl.gridWidth = 108;
  newLvl.gridDepth = 108;
  newLvl.drawWidth = 32;
  newLvl.drawDepth = 32;
  newLvl.fallingBlocks = randomBetween(0, 2) == 1;
  newLvl.blockFallChance = randomBetween(7500, 10000);
  newLvl.terrainHeightMultiplier = randomBetween(100, 800);
  newLvl.terrainSubtractor = randomBetween(-125, -250);
  newLvl.showHealths = randomBetween(0, 3) == 1;
  newLvl.showAnimals = randomBetween(0, 3) == 1;
  newLvl.showAbductions = randomBetween(0, 3) == 1;
  // Processing's map() does not clamp, so past i=50 these values keep extrapolating. At i=80 the
  // cows reach 0, and later they go negative.
  newLvl.uaps = parseInt(map(i, 0, 50, 10, 100));
  newLvl.cows = parseInt(map(i, 0, 50, 16, 6));
  newLvl.chickens = parseInt(map(i, 0, 50, 16, 6));
  newLvl.sheep = parseInt(map(i, 0, 50, 16, 6));
  newLvl.healths = parseInt(map(i, 0, 50, 4, 16));
  newLvl.freezes = (randomBetween(0, 2) == 1 ? 1 : 0) + i / 7;
  newLvl.freezeTime = parseInt(map(i, 0, 50, 14, 10));
  newLvl.healthsValue = parseInt(map(i, 0, 50, 15, 6));
  newLvl.emptyBlocks = 0;
  newLvl.flatGround = false;
  newLvl.bulletSpeed = 300.0f;
  newLvl.bulletDamage = parseInt(map(i, 0, 50, 60, 95));
  newLvl.bulletDamageVariation = parseInt(map(i, 0, 50, 20, 30));
  newLvl.minUapSpeed = map(i, 0, 50, 0.03f, 0.06f);
  newLvl.maxUapSpeed = map(i, 0, 50, 0.07f, 0.4f);
  newLvl.minTractorBeamPower = map(i, 0, 50, 0.5f, 1.0f);
  newLvl.maxTractorBeamPower = map(i, 0, 50, 0.7f, 2.5f);
  newLvl.uapBulletDamage = parseInt(map(i, 0, 50, 10, 15));
  newLvl.minUapBulletSpeed = map(i, 0, 50, 100, 150);
  newLvl.maxUapBulletSpeed = map(i, 0, 50, 120, 180);
  newLvl.uapDecisionCounterMin = parseInt(map(i, 0, 50, 8, 3));
  newLvl.uapDecisionCounterMax = parseInt(map(i, 0, 50, 12, 6));
  newLvl.uapOneInWhatChanceOfDecidingToFire = parseInt(map(i, 0, 50, 12, 2));
  newLvl.uapOneInWhatChanceOfMissingShot = parseInt(map(i, 0, 50, 3, 12));
  newLvl.uapAlarmBoxBack = -500;
  newLvl.uapAlarmBoxLeft = -600;
  newLvl.uapAlarmBoxRight = 600;
  newLvl.uapAlarmBoxFront = 1200;
  newLvl.uapAlarmBoxTop = -200;
  newLvl.uapAlarmBoxBottom = 200;
  newLvl.bgColor = 0xFF000000;
  newLvl.drawBg = false;
  newLvl.backgroundImage = "";
  newLvl.songFile = "level8.mp3";
  newLvl.lightingRegular = randomBetween(0, 2) == 0;
  newLvl.lightingAmbient = randomBetween(0, 2) == 0;
  //make sure at least one kind of light is on
  newLvl.lightingPointed = randomBetween(0, 2) == 0 || !newLvl.lightingRegular && !newLvl.lightingAmbient;
  newLvl.lightingDirectional = randomBetween(0, 2) == 0;
  newLvl.lightingSpot = randomBetween(0, 2) == 0 || !newLvl.lightingRegular && !newLvl.lightingAmbient
    && !newLvl.lightingPointed && !newLvl.lightingDirectional;
  newLvl.ambientR = randomBetween(0, 256);
  newLvl.ambientG = randomBetween(0, 256);
  newLvl.ambientB = randomBetween(0, 256);
  newLvl.pointR = randomBetween(0, 256);
  newLvl.pointG = randomBetween(0, 256);
  newLvl.pointB = randomBetween(0, 256);
  newLvl.directionalR = randomBetween(0, 256);
  newLvl.directionalG = randomBetween(0, 256);
  newLvl.directionalB = randomBetween(0, 256);
  newLvl.heavingGround = false;
  newLvl.skyhorses = 0;
  newLvl.pigs = 0;
  newLvl.whales = 0;
  newLvl.frogs = 0;
  newLvl.airplanes = 0;
  newLvl.reverseRain = false;
  newLvl.clouds = false;
  newLvl.water = false;
  newLvl.waterWaveAmplitude = 1.5f;
  newLvl.waterWaveSpeed = 2;
  newLvl.waterLevel = 220.0f;
  newLvl.stickToGround = false;
  newLvl.altWeaponTempIncreasePerShot = 9;
  newLvl.oneInWhatChanceOfMisfiringRapidBullet = 3;
  newLvl.bossSpeed = 0.08f;
  newLvl.bossBulletSpeed = 120.0f;
  newLvl.bossBulletDamage = 10;
  newLvl.bossMissileDamage = 12;
  newLvl.bossHealthLossPerHit = 12;
  newLvl.bossHealth = 300;
  newLvl.bossDecisionCounterMin = 2;
  newLvl.bossDecisionCounterMax = 7;
  newLvl.bossOneInWhatChanceOfDecidingToFire = 6;
  newLvl.bossOneInWhatChanceOfMissingShot = 3;
  newLvl.bossOneInWhatChanceOfSpecialAttack = 5;
  // This runs last so the wave encounter can override any default set above.
  applyWaveEncounter(newLvl, i);
  return newLvl;
}

public void loadGraphicsBuffers()
{
  // The buffer takes the window size at the time of the call.
  dialogBuffer = createGraphics(width, height);
}

public void loadImages()
{
textures[0] = loadImage("texture1.jpg");
textures[1] = loadImage("texture2.jpg");
textures[2] = loadImage("texture3.jpg");
textures[3] = loadImage("texture4.jpg");
uapTexture = loadImage("uap-v2.png");
mothershipArmorTexture = loadImage("mothership-armor-v1.png");
ringTex = loadImage("ringTex-v2.png");
coreTex = loadImage("coreTex-v2.png");
explosionTex = loadImage("firey.jpg");
droneTex1 = loadImage("dronetex1.jpg");
droneTex2 = loadImage("dronetex2.jpg");
// This single white pixel serves as a plain texture wherever a textured call needs an image but no
// pattern.
whiteTex = createImage(1, 1, ARGB);
whiteTex.loadPixels();
whiteTex.pixels[0] = color(255);
whiteTex.updatePixels();
}

/**Frees the previous level and starts loading the current one behind the loading screen*/
public void loadLevelWithLoadingScreen()
{
  waveMothership = null;
  resetFreezeTimer();
  resetRcCar();
  clearVehicleSmoke();
  finishStatisticsAttempt(false);
  // The boss preview survives only on level 14 in wave attack or level 9 otherwise. It must be
  // cleared before lvl is chosen below.
  if (bossPreviewActive && level != (waveAttack ? BOSS_PREVIEW_WAVE : 9))
    bossPreviewActive = false;
  lvl = bossPreviewActive ? bossPreviewLevel : waveAttack ? waveAttackLevels[level] : levels[level];
  // The current song is stopped only when prepareLevelMusic reports that it should not carry over
  // into this level.
  boolean preserveMusic = prepareLevelMusic();
  if (!preserveMusic && currentSong != null)
  {
    currentSong.stop();
    currentSong = null;
  }
  if (UAPs != null)
  {
    // Each UAP is disposed before the array is dropped, not just unreferenced.
    for (int i = 0; i < UAPs.length; i++)
    {
      if (UAPs[i] != null)
      {
        UAPs[i].dispose();
        UAPs[i] = null;
      }
    }
    UAPs = null;
  }
  clearBlockIndexes();
  if (blocks != null)
    blocks = null;
  if (clouds != null)
    clouds = null;
  if (skyhorses != null)
    skyhorses = null;
  skyHammerheads = null;
  if (reverseRain != null)
    reverseRain = null;
  airplanes.clear();
  bullets.clear();
  bulletCooldownTimer = 0;
  uapBullets.clear();
  if (sndMoo != null)
    sndMoo = null;
  if (sndBugawwwk != null)
    sndBugawwwk = null;
  if (sndBaaah != null)
    sndBaaah = null;
  if (sndCrowdOhh != null)
    sndCrowdOhh = null;
  if (sndSplat != null)
    sndSplat = null;
  if (sndOink != null)
    sndOink = null;
  if (sndWhale != null)
    sndWhale = null;
  if (sndCroak != null)
    sndCroak = null;
  if (cow != null)
    cow = null;
  if (chicken != null)
    chicken = null;
  if (sheep != null)
    sheep = null;
  if (pig != null)
    pig = null;
  if (whale != null)
    whale = null;
  if (frog != null)
    frog = null;
  // Every old-level reference has been nulled by now, so this collection hint can reclaim them
  // before the new level allocates.
  System.gc();
  currentScreen = GameScreen.LOADING;
  firstLoop = true;
  gameInProgress = true;
  if (waveAttack)
  {
    titleScreenMenuItems[MAIN_MENU_ID_PLAY].text = "PLAY";
    titleScreenMenuItems[MAIN_MENU_ID_WAVEATTACK].text = "BACK TO WAVE ATTACK";
  }
  else
  {
    titleScreenMenuItems[MAIN_MENU_ID_PLAY].text = "BACK TO GAME";
    titleScreenMenuItems[MAIN_MENU_ID_WAVEATTACK].text = "WAVE ATTACK";
  }
  updateCurrentLevelSettingsItem();
  //pick an animal for the loading screen that suits the level
  if (lvl.cows > 0)
    loadingAnimal = randomBetween(0, 3);
  if (lvl.pigs > 1)
    loadingAnimal = 3;
  if (lvl.whales > 0)
    loadingAnimal = randomBetween(4, 6);
  // These flags are reset before the worker starts, so the loading screen never acts on a result
  // left from the previous load.
  levelLoadReady = false;
  levelLoadFailure = null;
  levelGraphicsStage = 0;
  //the level is built on a worker thread while the loading screen is drawn
  thread("loadLevelWorker");
}

/**
 * Draws one frame of the loading screen and advances the level load.
 */
public void loadingScreen()
{
  updateResumedMusicLoop();
  advanceLevelLoading();
  // advanceLevelLoading may already have switched to another screen. Drawing here would then paint
  // over it.
  if (currentScreen != GameScreen.LOADING)
    return;
  background(0);
  translate(0, 150, 0);
  fill(255);
  textAlign(CENTER);
  textSize(32);
  textFont(titleFont);
  uiText("Loading...", 0, 0);
  if (waveAttack)
  {
    textSize(24);
    // waveEncounter indexes both name and hint arrays, so it must be within their bounds.
    uiText(tr(waveEncounterNames[lvl.waveEncounter]), 0, 48);
    uiText(tr(waveEncounterHints[lvl.waveEncounter]), 0, 82);
  }
  else if (isFurnaceLevel())
  {
    textSize(24);
    uiText(tr("The Crucible"), 0, 48);
    uiText(tr("Caldera"), 0, 82);
  }
  lights();
  rotateY(loadingScreenAngle);
  switch (loadingAnimal)
  {
    case 0:
      drawCow(150);
      break;
    case 1:
      drawSheep(330);
      break;
    case 2:
      translate(0, 0, 150);
      drawChicken(1.0f, 30);
      break;
    case 3:
      drawPig(12);
      break;
    case 4:
      translate(0, -100, 0);
      drawWhale(100);
      break;
    case 5:
      translate(0, -80, 150);
      drawFrog(1000);
      break;
    default:
      break;
  }
  // Each frame turns the animal 0.02 rad from a start of 3π/4, so one full turn takes about 314
  // frames.
  loadingScreenAngle += 0.02f;
}

/**
 * Returns the integer ground height for grid coordinates x and z in the current level.
 */
public int terrainHeightAt(int x, int z)
{
  // Heaving ground ignores the coordinates and the noise and returns a fixed height.
  if (lvl.heavingGround)
    return 300;
  float u = x * lvl.noiseScale;
  float v = z * lvl.noiseScale;
  float terrainNoise;
  if (waveAttack)
  {
    terrainNoise = noise(u, v);
  }
  else
  {
    // Offsetting the noise by the level number gives each campaign level its own terrain from the
    // same noise field.
    float zoneNoise = noise(31 + u * 0.36f, v * 0.36f + 11 * level);
    float curvedX = u + zoneNoise * 2.4f + 9 * level;
    float curvedZ = v + u * 0.32f;
    float continentNoise = noise(curvedX * 0.75f, curvedZ * 0.75f);
    float detailNoise = noise(curvedX * 2.6f, curvedZ * 2.6f);
    if (isMilkyWayLevel())
    {
      // Ground on the far side of the water level is flattened towards it,
      // never ending up more than 70 units away from it.
      terrainNoise = 0.40f + (continentNoise - 0.42f) * 2.3f + (detailNoise - 0.5f) * 0.15f;
      float levelHeight = terrainNoise * lvl.terrainHeightMultiplier - lvl.terrainSubtractor;
      float underwaterDepth = lvl.waterLevel - levelHeight;
      if (underwaterDepth > 0)
        return round(lvl.waterLevel - 70 * underwaterDepth / (70 + underwaterDepth));
    }
    else
    {
      float ridgeNoise = abs(noise(curvedX * 0.45f, curvedZ * 1.4f) - 0.48f);
      float ridge = constrain(ridgeNoise * 4.5f, 0, 1);
      float ridgeWeight = isHighlandLevel() || isFractureLevel() ? 0.63f : 0.32f;
      terrainNoise = lerp(continentNoise, ridge, ridgeWeight) + (detailNoise - 0.5f) * 0.14f;
    }
    // Only the campaign path is clamped, because the ridge and detail terms can push the sum
    // outside 0..1.
    terrainNoise = constrain(terrainNoise, 0, 1);
  }
  // The cast truncates. The result spans -terrainSubtractor up to terrainHeightMultiplier -
  // terrainSubtractor; multiplier 400 with subtractor -200 gives 200..600.
  return (int)(terrainNoise * lvl.terrainHeightMultiplier - lvl.terrainSubtractor);
}
    Block[][] blocks; // a 2d array for easy texturing and movement. each block can hold one animal
    /**
     * Access order is on (the third argument), so each get() moves its entry to the end. The first
     * key in iteration is therefore always the least recently used raster.
     */
    LinkedHashMap<String, LocalizedRaster> textRasters = new LinkedHashMap<String, LocalizedRaster>(64, 0.75f, true);

    /**
     * lvl must be set first. The grid is twice gridWidth by twice gridDepth and centered on the
     * origin. For example, gridWidth 30 and cubeSize 50 give 60 columns, levelWidthMid 1500 and
     * levelWidthMax 3000.
     */
    public void loadLevel() {
        viewMoveRemainderX = viewMoveRemainderZ = 0;
        pitch = 0;
        yaw = 0;
        isQuaddieBlowingUp = false;
        isQuaddieBlowedUp = false;
        drawCrosshair = true;
        levelPassed = false;
        levelFailed = false;
        bossFightInProgress = false;
        health = 100;
        skyhorsesDestroyed = 0;
        whaleLevel = lvl.waterLevel + 175;

        locX = lvl.gridWidth;
        locZ = lvl.gridDepth;
        gridWidth = lvl.gridWidth;
        gridDepth = lvl.gridDepth;
        levelWidthMid = lvl.gridWidth * lvl.cubeSize;
        levelDepthMid = lvl.gridDepth * lvl.cubeSize;
        blockWidthMax = lvl.gridWidth * 2;
        blockDepthMax = lvl.gridDepth * 2;
        blockDrawWidthMid = lvl.drawWidth;
        blockDrawDepthMid = lvl.drawDepth;
        blockDrawWidthMax = lvl.drawWidth * 2;
        blockDrawDepthMax = lvl.drawDepth * 2;
        levelWidthMax = blockWidthMax * lvl.cubeSize;
        levelDepthMax = blockDepthMax * lvl.cubeSize;
        drawWidthMax = blockDrawWidthMax * lvl.cubeSize;
        drawDepthMax = blockDrawDepthMax * lvl.cubeSize;
        drawWidthMid = blockDrawWidthMid * lvl.cubeSize;
        drawDepthMid = blockDrawDepthMid * lvl.cubeSize;
        // This must come before the noise() calls below so that textures and clouds follow this
        // level's settings.
        noiseDetail(lvl.noiseOctaves, lvl.noiseFalloff);
        if (isOpenSkyLevel()) {
            createOpenSkyGroundColors();
        }

        blocks = new Block[blockDepthMax][blockWidthMax];

        for (int z = 0; z < blockDepthMax; z++) {
            for (int x = 0; x < blockWidthMax; x++) {
                float noiseVal = noise(x * 0.1f, z * 0.1f);
                int textureIndex = PApplet.parseInt(noiseVal * textures.length);
                int y = terrainHeightAt(x, z);

                // Subtracting gridWidth and gridDepth centers the grid
                blocks[z][x] = new Block(x - gridWidth, y, z - gridDepth, lvl.cubeStyle, textureIndex);
                if (isDuskLevel()) {
                    blocks[z][x].duskGroundColor = duskGroundColor(x, z);
                }
                if (isHighlandLevel()) {
                    blocks[z][x].highlandGroundColor = highlandGroundColor(x, z);
                }
            }
        }

        if (lvl.clouds) {
            clouds = new Cloud[blockDepthMax][blockWidthMax];
            for (int z = 0; z < blockDepthMax; z++) {
                for (int x = 0; x < blockWidthMax; x++) {
                    float noiseVal = noise(x * 0.1f, z * 0.1f);
                    // The value is 0 to 2, and only 2 is kept as a cloud type. Anything lower
                    // becomes 0.
                    int val = PApplet.parseInt(noiseVal * 3);
                    clouds[z][x] = new Cloud(x - gridWidth, -200, z - gridDepth,
                            (val > 1) ? val : 0);
                }
            }
        }


        if (lvl.reverseRain) {
            reverseRain = new ReverseRaindrop[raindropCount];
            for (int i = 0; i < raindropCount; i++) {
                reverseRain[i] = new ReverseRaindrop(randomBetween(-drawWidthMid, drawWidthMid),
                        randomBetween(-1000f, 0f), randomBetween(-drawDepthMid, drawDepthMid), lvl.waterLevel);
            }
        }

        if (lvl.skyhorses > 0) {
            skyhorses = new Skyhorse[lvl.skyhorses];
            for (int i = 0; i < lvl.skyhorses; i++) {
                skyhorses[i] = new Skyhorse(randomBetween(0, blockWidthMax), randomBetween(0, blockDepthMax));
            }
        }

        // Empty blocks are marked before animals so that placement skips them. The same block can
        // be drawn twice, so fewer than emptyBlocks may end up empty.
        for (int i = 0; i < lvl.emptyBlocks; i++) {
            final Block selectedBlock = blocks[randomBetween(0, blockDepthMax)][randomBetween(0, blockWidthMax)];
            selectedBlock.textureIndex = -1;
            selectedBlock.state = -1;
        }

        // Animals are placed on random textured blocks within the inner area, one per block
        for (int i = 0; i < lvl.cows; i++) {
            Block b;
            do {
                // The blockDrawMid offset keeps animals out of the drawWidth/drawDepth border. The
                // inner area must hold more free textured blocks than the animals requested, or
                // this retry loop does not end.
                b = blocks[randomBetween(0, blockDepthMax - blockDrawDepthMax) + blockDrawDepthMid][randomBetween(0,
                        blockWidthMax - blockDrawWidthMax) + blockDrawWidthMid];
            } while (b.textureIndex == -1 || b.hasAnimal());
            b.hasCow = true;
            // A larger y is lower in Processing, so a block past the water level is underwater and
            // the cow gets a boat. Frogs and whales never get boats.
            if (lvl.water && b.y > lvl.waterLevel) {
                b.hasBoat = true;
            }
        }

        for (int i = 0; i < lvl.chickens; i++) {
            Block b;
            do {
                b = blocks[randomBetween(0, blockDepthMax - blockDrawDepthMax) + blockDrawDepthMid][randomBetween(0,
                        blockWidthMax - blockDrawWidthMax) + blockDrawWidthMid];
            } while (b.textureIndex == -1 || b.hasAnimal());
            b.hasChicken = true;
            if (lvl.water && b.y > lvl.waterLevel) {
                b.hasBoat = true;
            }
        }

        for (int i = 0; i < lvl.sheep; i++) {
            Block b;
            do {
                b = blocks[randomBetween(0, blockDepthMax - blockDrawDepthMax) + blockDrawDepthMid][randomBetween(0,
                        blockWidthMax - blockDrawWidthMax) + blockDrawWidthMid];
            } while (b.textureIndex == -1 || b.hasAnimal());
            b.hasSheep = true;
            if (lvl.water && b.y > lvl.waterLevel) {
                b.hasBoat = true;
            }
        }

        for (int i = 0; i < lvl.frogs; i++) {
            Block b;
            do {
                b = blocks[randomBetween(0, blockDepthMax - blockDrawDepthMax) + blockDrawDepthMid][randomBetween(0,
                        blockWidthMax - blockDrawWidthMax) + blockDrawWidthMid];
            } while (b.textureIndex == -1 || b.hasAnimal());
            b.hasFrog = true;
        }

        for (int i = 0; i < lvl.whales; i++) {
            Block b;
            do {
                b = blocks[randomBetween(0, blockDepthMax - blockDrawDepthMax) + blockDrawDepthMid][randomBetween(0,
                        blockWidthMax - blockDrawWidthMax) + blockDrawWidthMid];
            } while (b.textureIndex == -1 || b.hasAnimal());
            b.hasWhale = true;
        }

        if (lvl.pigs > 0) {
            pigs = new Pig[lvl.pigs];
            for (int i = 0; i < pigs.length; i++) {
                pigs[i] = new Pig(i, levelWidthMid / 2, 100, levelDepthMid / 2,
                        drawWidthMax, drawDepthMax);
            }
        }

        placeLevelPickups();
        if (isFurnaceLevel()) {
            raiseFurnaceIslands();
        }
        buildBlockIndexes();

        UAPs = new UAP[lvl.uaps];
        for (int i = 0; i < UAPs.length; i++) {
            UAPs[i] = new UAP(new PVector(randomBetween(0.0f, 1000) - 500, -1000,
                    randomBetween(0f, 1000) - 500), N0radTask, !bossPreviewActive);
            // In boss preview, UAPs start already blown up.
            if (bossPreviewActive) {
                UAPs[i].isBlowedUp = true;
            }
        }
        prepareWaveMothership();

        airplanes.clear();
        for (int i = 0; i < lvl.airplanes; i++) {
            airplanes.add(new Airplane(random(1) * levelWidthMax - levelWidthMid,
                    -300 + (random(1f) * 100f - 50f), random(1) * levelDepthMax - levelDepthMid));
        }


        // Each sound is loaded only if the level uses it. Others keep their earlier value.
        if (soundOn) {
            if (lvl.cows > 0) {
                sndMoo = new SoundFile(this, "m00.wav");
            }
            if (lvl.chickens > 0) {
                sndBugawwwk = new SoundFile(this, "bugawwwk.wav");
            }
            if (lvl.sheep > 0) {
                sndBaaah = new SoundFile(this, "baaah.wav");
            }
            if (lvl.airplanes > 0) {
                sndCrowdOhh = new SoundFile(this, "crowdohh.wav");
            }
            if (lvl.skyhorses > 0) {
                sndSplat = new SoundFile(this, "splat.wav");
            }
            if (lvl.pigs > 0 || isFurnaceLevel()) {
                sndOink = new SoundFile(this, "oink.wav");
            }
            if (lvl.whales > 0) {
                sndWhale = new SoundFile(this, "whale.wav");
            }
            if (lvl.frogs > 0) {
                sndCroak = new SoundFile(this, "croak.wav");
            }
        }

        // This is Processing's default camera distance, (height/2) / tan(30°).
        player = new PVector(0, 0, (float) (height / 2.0) / tan(PI * 60.0f / 360.0f));

        if (musicOn && !attractActive && !hasRetryMusic()) {
            currentSong = loadMusicTrack(lvl.songFile);
            if (currentSong != null) {
                currentSong.amp(musicVolume);
            }
        }

        // Everything the level needs is now prepared.
        levelLoadReady = true;
    }

    public void changeLoadingAnimal() {
        loadingAnimal++;
        // The loading animal cycles through 0 to 3.
        if (loadingAnimal > maxLoadingAnimal) {
            loadingAnimal = 0;
        }
    }

    /**
     * Only leaf shapes get the texture. Groups just pass it down to their children.
     */
    public void applyTextureRecursive(PShape shape, PImage texture) {
        if (shape.getChildCount() > 0) {
            for (int i = 0; i < shape.getChildCount(); i++) {
                applyTextureRecursive(shape.getChild(i), texture);
            }
        } else {
            shape.setTexture(texture);
        }
    }

    public void loadShaders() {
    }

    public void loadLocalization() {
        supportedLanguages = loadJSONArray("locales/languages.json");
        try {
            desktopText = new DesktopTextRenderer(new File(dataPath("fonts")));
        } catch (Exception e) {
            throw new RuntimeException("Could not load bundled language fonts", e);
        }
        selectLanguage(prefs.getString("language", "system"));
    }

    public boolean supportsLanguage(String code) {
        for (int i = 0; i < supportedLanguages.size(); i++) {
            if (supportedLanguages.getJSONObject(i).getString("code").equals(code)) {
                return true;
            }
        }
        return false;
    }

    public String matchLanguage(Locale locale) {
        String lang = locale.getLanguage();
        // Java's Locale reports Hebrew and Indonesian with the legacy codes "iw" and "in". Those
        // and "tl" are mapped to the codes used by the locale files.
        if (lang.equals("iw")) {
            lang = "he";
        }
        if (lang.equals("in")) {
            lang = "id";
        }
        if (lang.equals("tl")) {
            lang = "fil";
        }
        if (lang.equals("zh")) {
            String script = locale.getScript();
            // An explicit Hant script, or no script with Taiwan, Hong Kong or Macau as the
            // country, picks Traditional. Every other Chinese locale gets "zh-CN".
            boolean traditional = script.equals("Hant")
                    || script.length() == 0 && (locale.getCountry().equals("TW")
                            || locale.getCountry().equals("HK")
                            || locale.getCountry().equals("MO"));
            // Chinese and Portuguese return a variant without checking supportsLanguage.
            return traditional ? "zh-TW" : "zh-CN";
        }
        if (lang.equals("pt")) {
            return locale.getCountry().equals("PT") ? "pt-PT" : "pt-BR";
        }
        // Null means no supported match, and deviceLanguage then uses "en".
        return supportsLanguage(lang) ? lang : null;
    }

    public String deviceLanguage() {
        String match = matchLanguage(Locale.getDefault(Locale.Category.DISPLAY));
        return match == null ? "en" : match;
    }

    public void selectLanguage(String preference) {
        // An unsupported preference falls back to "system" rather than being kept.
        languagePreference = preference.equals("system") || supportsLanguage(preference)
                ? preference : "system";
        languageCode = languagePreference.equals("system") ? deviceLanguage() : languagePreference;
        String[] parts = languageCode.split("-");
        // A code like "pt-BR" becomes Locale("pt", "BR"). A plain "de" becomes Locale("de").
        textLocale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        translations = loadJSONObject("locales/" + languageCode + ".json");
        // If the language file gives null, English translations are used instead.
        if (translations == null) {
            translations = loadJSONObject("locales/en.json");
        }
        // Rasters are rendered with languageCode, so cached images from the previous language are
        // dropped and the byte count restarts.
        textRasters.clear();
        textRasterBytes = 0;
    }

    /**
     * A missing key returns the key itself. Then "{0}", "{1}" and so on are replaced in order, so
     * tr("Level {0}", 3) gives "Level 3".
     */
    public String tr(String key, Object... arguments) {
        String value = (translations != null && translations.hasKey(key))
                ? translations.getString(key) : key;
        for (int i = 0; i < arguments.length; i++) {
            value = value.replace("{" + i + "}", String.valueOf(arguments[i]));
        }
        return value;
    }

    public String languageName() {
        if (languagePreference.equals("system")) {
            return tr("Device language");
        }
        for (int i = 0; i < supportedLanguages.size(); i++) {
            JSONObject item = supportedLanguages.getJSONObject(i);
            if (item.getString("code").equals(languageCode)) {
                return item.getString("name");
            }
        }
        // This is used when languageCode is not in the list.
        return "English";
    }

    public LocalizedRaster rasterText(String value, float size) {
        // The key joins the float size and the text, for example "24.0\nScore", so the same text
        // at two sizes is cached twice.
        String cacheKey = size + "\n" + value;
        LocalizedRaster raster = textRasters.get(cacheKey);
        if (raster == null) {
            raster = new LocalizedRaster(value, size);
            // Evict least recently used rasters to stay within an 8 MiB cache
            while (!textRasters.isEmpty()
                    && textRasterBytes + raster.bytes > MAX_TEXT_RASTER_BYTES) {
                String oldest = textRasters.keySet().iterator().next();
                textRasterBytes -= textRasters.remove(oldest).bytes;
            }
            // A raster larger than 8 MiB is still returned to the caller, but it is never cached
            // or counted in textRasterBytes.
            if (raster.bytes <= 8388608) {
                textRasters.put(cacheKey, raster);
                textRasterBytes += raster.bytes;
            }
        }
        return raster;
    }

    public float localizedWidth(String value, float size, float maxWidth) {
        return min(maxWidth, rasterText(tr(value), size).image.width);
    }

    public void uiText(Object value, float x, float y) {
        uiText(g, String.valueOf(value), x, y, width * 0.9f);
    }

    public void uiText(PGraphics pg, String value, float x, float y) {
        uiText(pg, value, x, y, width * 0.9f);
    }

    /**
     * The value goes through tr(), so callers pass translation keys. Null or empty text draws
     * nothing.
     */
    public void uiText(PGraphics pg, String value, float x, float y, float maxWidth) {
        if (value == null || value.length() == 0) {
            return;
        }

        LocalizedRaster raster = rasterText(tr(value), max(1, pg.textSize));
        // Text is only ever shrunk to fit and never enlarged. For example, 1200 pixels wide with
        // maxWidth 900 gives a scale of 0.75.
        float scale = min(1, maxWidth / raster.image.width);
        float w = raster.image.width * scale;
        float h = raster.image.height * scale;
        float left = pg.textAlign == CENTER ? x - w / 2 : pg.textAlign == RIGHT ? x - w : x;
        // Any vertical alignment other than CENTER, TOP or BOTTOM places y on the raster's
        // baseline.
        float top = pg.textAlignY == CENTER ? y - h / 2 : pg.textAlignY == TOP ? y : pg.textAlignY == BOTTOM ? y - h : y - raster.baseline * scale;

        pg.pushStyle();
        pg.imageMode(CORNER);
        // The text is drawn as an image, so the fill color is applied as a tint. pushStyle and
        // popStyle keep this and imageMode from leaking to the caller.
        pg.tint(pg.fillColor);
        pg.image(raster.image, left, top, w, h);
        pg.popStyle();
    }

    public void updateBoundaryWallTime() {
        int now = millis();
        // The first call only records the time. While paused, the tick still advances, so resuming
        // does not jump.
        if (!paused && boundaryWallLastTick != 0) {
            // Each step adds at most 0.1 s, so a stalled frame cannot make the wall animation
            // leap.
            boundaryWallTime += constrain(now - boundaryWallLastTick, 0, 100) * 0.001f;
        }
        boundaryWallLastTick = now;
    }

    /**
     * Sides 0 and 1 are the low and high x walls, and 2 and 3 are the z walls. Any other value is
     * treated as side 3. Each wall sits 3 blocks inside the drawn margin and moves with the eye.
     */
    public float boundaryWallCoordinate(int side) {
        float eyeX = player == null ? 0 : player.x / lvl.cubeSize;
        float eyeZ = player == null ? 0 : player.z / lvl.cubeSize;
        if (side == 0) {
            return lvl.drawWidth + eyeX - BOUNDARY_WALL_CLEARANCE;
        }
        if (side == 1) {
            return blocks[0].length - lvl.drawWidth + eyeX + BOUNDARY_WALL_CLEARANCE;
        }
        if (side == 2) {
            return lvl.drawDepth + eyeZ - BOUNDARY_WALL_CLEARANCE;
        }
        return blocks.length - lvl.drawDepth + eyeZ + BOUNDARY_WALL_CLEARANCE;
    }

    public float boundaryWallSurface(float gridX, float gridZ) {
        // Coordinates are rounded and clamped, so points off the grid read the nearest edge block.
        int x = constrain(round(gridX), 0, blocks[0].length - 1);
        int z = constrain(round(gridZ), 0, blocks.length - 1);
        Block b = blocks[z][x];
        float ground = lvl.heavingGround ? getSineY(b.x, b.z) : stableGroundHeight(b);
        if (b.cubeStyle <= 1) {
            ground -= lvl.cubeSize * 0.5f;
        }
        if (lvl.water) {
            // Processing's y axis points down, so min keeps whichever of ground and water lies
            // higher.
            ground = min(ground, lvl.waterLevel + getWaterSine(b.x, b.z));
        }
        return ground;
    }

    public void drawMapBoundary() {
        updateBoundaryWallTime();
        float eyeX = mapPositionX() + (player == null ? 0 : player.x / lvl.cubeSize);
        float eyeZ = mapPositionZ() + (player == null ? 0 : player.z / lvl.cubeSize);
        // For example, drawWidth 20 and drawDepth 16 give a range of 24 blocks. Walls farther away
        // than this are skipped.
        float range = min(lvl.drawWidth, lvl.drawDepth) * 1.5f;

        pushStyle();
        colorMode(RGB, 255);
        // Additive blending with depth writes off keeps translucent panels from hiding each other.
        // Both settings are restored after the loop.
        blendMode(ADD);
        hint(DISABLE_DEPTH_MASK);
        for (int side = 0; side < 4; side++) {
            boolean alongZ = side < 2;
            float fixed = boundaryWallCoordinate(side);
            float distance = abs(fixed - (alongZ ? eyeX : eyeZ));
            if (distance >= range) {
                continue;
            }
            // The fade is quadratic: 1 at the wall, 0.25 at half the range, 0 at the range.
            float fade = sq(1 - distance / range);
            // Proximity is full within 3 blocks of the wall and reaches 0 at 15 blocks.
            float proximity = 1 - constrain((distance - 3) / 12, 0, 1);
            float center = alongZ ? eyeZ : eyeX;
            float low = boundaryWallCoordinate(alongZ ? 2 : 0);
            float high = boundaryWallCoordinate(alongZ ? 3 : 1);
            // Panels are 4 grid units wide and are clipped to the wall's ends and to the visible
            // range.
            int first = floor(max(low, center - range) / 4);
            int last = ceil(min(high, center + range) / 4);
            for (int panel = first; panel < last; panel++) {
                float a = max(low, panel * 4);
                float b = min(high, (panel + 1) * 4);
                if (b <= a) {
                    continue;
                }
                // Panels fade out over the last 8 units at each end of the visible span.
                float edgeFade = constrain((range - abs((a + b) * 0.5f - center)) / 8, 0, 1);
                drawBoundaryPanel(alongZ, fixed, a, b, fade * edgeFade, proximity);
            }
        }
        hint(ENABLE_DEPTH_MASK);
        blendMode(BLEND);
        popStyle();
    }
	// autoplay (no user input)
	boolean attractActive = false;
	// swallow the click whose press ended the attract loop
	boolean attractSuppressClick = false;
	// time of the last input, for the attract loop
	int attractIdleSince = 0;
	// player
	PVector player;
	// Stats
	long levelStatsDisplayTime;
	Boolean invertTilt; // true -> inverted

	/**
	 * Draws one boundary wall segment. When alongZ is true the wall lies on x = fixed and runs
	 * from start to end in z; otherwise it lies on z = fixed and runs in x. Grid coordinates
	 * become render coordinates relative to the map position, scaled by cubeSize.
	 */
	public void drawBoundaryPanel(boolean alongZ, float fixed, float start, float end, float alpha, float proximity) {
		float gx1 = alongZ ? fixed : start;
		float gz1 = alongZ ? start : fixed;
		float gx2 = alongZ ? fixed : end;
		float gz2 = alongZ ? end : fixed;
		float x1 = (gx1 - mapPositionX()) * lvl.cubeSize;
		float z1 = (gz1 - mapPositionZ()) * lvl.cubeSize;
		float x2 = (gx2 - mapPositionX()) * lvl.cubeSize;
		float z2 = (gz2 - mapPositionZ()) * lvl.cubeSize;
		float base1 = boundaryWallSurface(gx1, gz1);
		float base2 = boundaryWallSurface(gx2, gz2);
		// Negative y is up. The top is at least 1600 above the origin and 1400 above the higher
		// base. With a base of 200, min(-1600, -1200) gives -1600.
		float top = min(-1600, min(base1, base2) - 1400);
		if (player != null) {
			// Keeps the curtain at least 1600 above the player, so the wall never ends below a
			// player flying high.
			top = min(top, player.y - 1600);
		}
		float pulse = 0.75f + 0.25f * sin(boundaryWallTime * 2.4f + start * 0.22f);
		int cyan = color(55 + proximity * 140, 220, 255 - proximity * 100);
		int violet = color(180, 75, 255);
		int glow = lerpColor(cyan, violet, 0.35f + 0.3f * sin(start * 0.17f + boundaryWallTime));
		// [business] Emit the translucent electrical curtain from its ceiling edge to its real terrain silhouette.
		emissive(red(glow), green(glow), blue(glow));
		noStroke();
		fill(glow, alpha * (8 + proximity * 10));
		beginShape(QUADS);
		vertex(x1, top, z1);
		vertex(x2, top, z2);
		vertex(x2, base2 + 80, z2);
		vertex(x1, base1 + 80, z1);
		endShape();
		// [business] Draw widely separated energy ribs, avoiding the dense silk-screen lattice.
		for (int pass = 0; pass < 2; pass++) {
			strokeWeight(pass == 0 ? 5 : 1.4f);
			stroke(glow, alpha * pulse * (pass == 0 ? 24 : 135));
			float bottom = max(base1, base2);
			// Ribs sit on multiples of 240 rather than offsets from top, so they stay put while
			// top follows the player. Each step draws a diamond that bulges 120 up and down at the
			// midpoint.
			for (float y = ceil(top / 240.0f) * 240; y < bottom; y += 240) {
				float midX = (x1 + x2) * 0.5f;
				float midZ = (z1 + z2) * 0.5f;
				float upper = max(top, y - 120);
				float lower = min(bottom, y + 120);
				line(x1, y, z1, midX, upper, midZ);
				line(midX, upper, midZ, x2, y, z2);
				line(x1, y, z1, midX, lower, midZ);
				line(midX, lower, midZ, x2, y, z2);
			}
		}
		// [business] Let a bright charge travel up the wall while preserving a stable boundary reference.
		float scan = (boundaryWallTime * 0.18f + start * 0.006f) % 1.0f;
		stroke(160, 245, 255, alpha * 190 * pulse);
		strokeWeight(2.5f);
		line(x1, lerp(base1, top, scan), z1, x2, lerp(base2, top, scan), z2);
		stroke(glow, alpha * (160 + proximity * 80));
		strokeWeight(3);
		line(x1, base1 - 6, z1, x2, base2 - 6, z2);
	}

	public int messageAccent(int kind) {
		return kind == 0 ? interfaceAccent()
			: kind == 1 ? interfaceDanger()
				: kind == 2 ? interfaceAccent() : interfaceInk();
	}

	/**
	 * Fits the 840-wide design panel into 90% of the width and 86% of the height, capped at 1.6.
	 * At 1280×720 with designHeight 500: min(1.371, 1.238) = 1.238.
	 */
	public float messageScale(float designHeight) {
		return min(1.6f, min(width * 0.9f / 840.0f, height * 0.86f / designHeight));
	}

	/**
	 * Octagon: a w×h rectangle with each corner cut by cut.
	 */
	public void messageOutline(PGraphics pg, float x, float y, float w, float h, float cut) {
		pg.beginShape();
		pg.vertex(x + cut, y);
		pg.vertex(x + w - cut, y);
		pg.vertex(x + w, y + cut);
		pg.vertex(x + w, y + h - cut);
		pg.vertex(x + w - cut, y + h);
		pg.vertex(x + cut, y + h);
		pg.vertex(x, y + h - cut);
		pg.vertex(x, y + cut);
		pg.endShape(CLOSE);
	}

	/**
	 * Pushes style and matrix, which must be balanced by endMessagePanel. Afterwards the origin is
	 * the scaled panel centre, so text is placed relative to it. kind 0 draws a check mark, 1 a
	 * cross, 2 pause bars, and anything else an exclamation mark.
	 */
	public void beginMessagePanel(PGraphics pg, float panelHeight, int kind) {
		pg.pushStyle();
		pg.pushMatrix();
		pg.rectMode(CORNER);
		pg.ellipseMode(CENTER);
		pg.noStroke();
		// dim the scene behind the panel
		pg.fill(2, 5, 14, 170);
		pg.rect(0, 0, width, height);
		pg.translate(width * 0.5f, height * 0.5f);
		pg.scale(messageScale(panelHeight));
		int accent = messageAccent(kind);
		// panel body with an accent strip on top
		pg.fill(14, 23, 29, 250);
		pg.stroke(75, 96, 105);
		pg.strokeWeight(1);
		pg.rect(-420, -panelHeight / 2, 840, panelHeight, 8);
		pg.noStroke();
		pg.fill(accent);
		pg.rect(-420, -panelHeight / 2, 840, 3);
		// status badge below the top edge
		float badgeY = -panelHeight / 2 + 82;
		pg.stroke(accent);
		pg.strokeWeight(5);
		if (kind == 0) {
			pg.stroke(accent);
			pg.line(-17, badgeY, -4, badgeY + 13);
			pg.line(-4, badgeY + 13, 20, badgeY - 14);
		} else if (kind == 1) {
			pg.line(-13, badgeY - 13, 13, badgeY + 13);
			pg.line(13, badgeY - 13, -13, badgeY + 13);
		} else if (kind == 2) {
			pg.noStroke();
			pg.fill(accent);
			pg.rect(-17, badgeY - 19, 11, 38, 2);
			pg.rect(6, badgeY - 19, 11, 38, 2);
		} else {
			// exclamation mark
			pg.line(0, badgeY - 17, 0, badgeY + 3);
			pg.point(0, badgeY + 17);
		}
		pg.stroke(accent, 75);
		pg.strokeWeight(1);
		pg.line(-350, badgeY, -85, badgeY);
		pg.line(85, badgeY, 350, badgeY);
		pg.textFont(gameFont);
		pg.textAlign(CENTER, CENTER);
	}

	public void endMessagePanel(PGraphics pg) {
		pg.popMatrix();
		pg.popStyle();
	}

	public void messageText(PGraphics pg, String value, float y, float size, int ink) {
		pg.fill(ink);
		pg.textSize(size);
		pg.textAlign(CENTER, CENTER);
		uiText(pg, value, 0, y, 736);
	}

	/**
	 * Draws on the main canvas g, so its panel-relative coordinates only line up when the panel
	 * was begun on g.
	 */
	public void messageStat(String label, String value, float y) {
		g.textSize(25);
		g.fill(190, 205, 225);
		g.textAlign(LEFT, CENTER);
		uiText(g, label, -325, y, 470);
		g.fill(230, 255, 240);
		g.textAlign(RIGHT, CENTER);
		uiText(g, value, 325, y, 165);
	}

	/**
	 * Shapes are built once. Hull is checked as the marker that all four exist.
	 */
	public void prepareMothershipAppearance() {
		if (mothershipHull != null) return;
		mothershipHull = createShape(SPHERE, 50);
		mothershipHull.setTexture(mothershipArmorTexture);
		mothershipHull.setStroke(false);
		mothershipDome = createShape(SPHERE, 25);
		mothershipDome.setTexture(mothershipArmorTexture);
		mothershipDome.setStroke(false);
		mothershipReactor = createShape(SPHERE, 25);
		mothershipReactor.setStroke(false);
		// Style is disabled so the fill and emissive set at draw time colour the reactor.
		mothershipReactor.disableStyle();
		mothershipRing = createShape(GROUP);
		for (int i = 0;i < 24;i++) {
			float angle = TWO_PI * i / 24;
			PShape segment = createShape(BOX, 15, 8, 30);
			// 24 segments are placed on a radius-80 circle and turned to follow its tangent.
			segment.translate(cos(angle) * 80, sin(angle) * 80, 0);
			segment.rotate(angle, 0, 0, 1);
			segment.setTexture(mothershipArmorTexture);
			segment.setStroke(false);
			mothershipRing.addChild(segment);
		}
	}

	public void drawMothershipHybrid(WaveMothership ship) {
		prepareMothershipAppearance();
		float open = ship.visualOpenness;
		float spin = ship.rotY;
		// Colour precedence: enraged overrides variant. The signal colour uses exposed, then phase
		// WARNING, then the accent.
		int accent = ship.enraged() ? color(255, 90, 45) : ship.variant == 0 ? color(70, 240, 195)
			: ship.variant == 1 ? color(255, 175, 70) : color(135, 160, 255);
		int signal = ship.exposed() ? color(90, 255, 225)
			: ship.phase == ship.WARNING ? color(255, 75, 35) : accent;
		drawMothershipPortrait(ship.variant, open, spin, accent, signal);
	}

	/**
	 * open runs from 0 to 1 and blends each part between its closed and opened pose. emissive(0)
	 * follows each glowing part so later geometry does not glow.
	 */
	public void drawMothershipPortrait(int variant, float open, float spin, int accent, int signal) {
		prepareMothershipAppearance();
		pushMatrix();
		rotateY(spin * 0.35f);
		scale(lerp(3.9f, 3.0f, open), lerp(0.95f, 1.25f, open), lerp(3.9f, 3.0f, open));
		shape(mothershipHull, 0, 0);
		popMatrix();
		pushMatrix();
		translate(0, -48, 0);
		rotateY(-spin * 0.5f);
		scale(2.7f, 1.65f, 2.7f);
		shape(mothershipDome, 0, 0);
		popMatrix();
		pushMatrix();
		rotateY(-spin * 0.55f);
		rotateX(HALF_PI + lerp(0.1f, 0.32f, open));
		float ringScale = lerp(3.05f, 3.45f, open);
		scale(ringScale, ringScale, 1.7f);
		shape(mothershipRing, 0, 0);
		popMatrix();
		pushMatrix();
		translate(0, -24, 0);
		rotateY(spin * 0.4f);
		rotateX(HALF_PI - 0.25f);
		scale(2.2f, 2.2f, 1.15f);
		shape(mothershipRing, 0, 0);
		popMatrix();
		noStroke();
		int podCount = variant == 1 ? 6 : 4;
		for (int i = 0;i < podCount;i++) {
			pushMatrix();
			rotateY(TWO_PI * i / podCount + spin * 0.12f);
			translate(215, 0, 0);
			fill(48, 65, 79);
			box(115, 24, 28);
			translate(48, 0, 0);
			fill(65, 83, 97);
			box(48, 42, variant == 2 ? 100 : 60);
			if (variant == 1) {
				for (int side = -1;side <= 1;side += 2) {
					pushMatrix();
					translate(35, 0, side * 18);
					fill(32, 43, 52);
					box(55, 15, 15);
					translate(29, 0, 0);
					fill(signal);
					emissive(signal);
					box(3, 9, 9);
					emissive(0);
					popMatrix();
				}
			} else if (variant == 2) {
				translate(25, 0, 0);
				fill(9, 16, 29);
				box(3, 29, 76);
				translate(2, 15, 0);
				fill(accent);
				emissive(accent);
				box(4, 4, 80);
				emissive(0);
			} else {
				rotateZ(lerp(0.25f, 0.9f, open));
				translate(14, 26, 0);
				fill(50, 72, 78);
				box(20, 68, 22);
				translate(0, 36, 0);
				fill(signal);
				emissive(signal);
				box(18, 5, 20);
				emissive(0);
			}
			popMatrix();
		}
		for (int i = 0;i < 8;i++) {
			pushMatrix();
			rotateY(TWO_PI * i / 8 + spin * 0.2f);
			translate(lerp(75, 115, open), 48, 0);
			rotateZ(lerp(-0.15f, -0.65f, open));
			fill(50, 66, 77);
			box(46, 20, 38);
			translate(0, 11, 0);
			fill(signal);
			emissive(signal);
			box(30, 3, 9);
			emissive(0);
			popMatrix();
		}
		pushMatrix();
		translate(0, lerp(55, 80, open), 0);
		rotateY(-spin);
		scale(2.25f, lerp(1.25f, 2, open), 2.25f);
		fill(signal);
		emissive(signal);
		shape(mothershipReactor, 0, 0);
		emissive(0);
		popMatrix();
	}

	// ###############     Event Handlers     ###############

	public void mouseMoved() {
		if (attractInput())
			return;
		if (currentScreen != GameScreen.GAME)
			return;
		if (full360Controls) {
			if (desktopLookCaptured && focused && !paused && tutorialCanLook()) {
				// Yaw is kept within (-TWO_PI, TWO_PI). With lookSensitivity 0.2, a pointer 10 px
				// right of centre lowers yaw by radians(2).
				yaw = (yaw - radians((mouseX - width / 2) * lookSensitivity)) % TWO_PI;
				pitch = constrain(pitch + radians((mouseY - height / 2)
					* lookSensitivity * (invertTilt ? -1 : 1)), -HALF_PI + 0.01f, HALF_PI - 0.01f); // keep clear of the poles
				tutorialLookedAt(yaw, pitch);
				GLWindow window = (GLWindow) surface.getNative();
				// Recentring makes the next event measure a fresh offset from the centre. Without
				// it the offset would accumulate and the view would keep spinning.
				window.warpPointer(width / 2, height / 2);
			}
			return;
		}
		if (!tutorialCanLook()) return;
		int tmpMouseY;
		if (invertTilt) {
			tmpMouseY = height - mouseY;
		} else {
			tmpMouseY = mouseY;
		}
		centerX = width / 2f + (mouseX - width / 2f);
		centerY = height / 2f + (tmpMouseY - height / 2f);
		// The eye distance matches the default perspective with a 60° field of view. The atan
		// values below turn the look target into yaw and pitch angles for the tutorial.
		camera(width / 2f, height / 2f, (height / 2f) / tan(PI * 30 / 180),
			centerX, centerY, 0, 0, 1, 0);
		float eyeDistance = height / 2f / tan(PI * 30 / 180);
		tutorialLookedAt(atan((centerX - width / 2f) / eyeDistance),
			atan((centerY - height / 2f) / eyeDistance));
	}

	public void mouseClicked() {
		if (attractSuppressClick) {
			attractSuppressClick = false;
			return;
		}
		if (attractInput())
			return;
		if (dialogText != "") {
			dialogHandler();
			return;
		}
		switch (currentScreen) {
			case TITLE :
				titleScreenMenuHandler();
				break;
			case LEVELSTATS :
				// Clicks are ignored until more than 3 whole seconds have passed, so the stats
				// screen cannot be skipped by a click carried over from play.
				if ((System.currentTimeMillis() / 1000) > (levelStatsDisplayTime + 3)) {
					if (!waveAttack && level == (levels.length - 1) ) {
						// Congratulations and thanks
						firstLoop = true;
						showCongratulationsAndThanksScreen();
					} else {
						loadNextLevel();
					}
				}
				break;
			case SETTINGS :
				settingsMenuHandler();
				break;
			case HOWTOPLAY :
				backToTitleScreen();
				break;
			case POWERUPS :
				powerupsMenuHandler();
				break;
			case ACHIEVEMENTS:
				achievementsMenuHandler();
				break;
			case ATTRIBUTIONS:
				attributionClick();
				break;
			case VICTORY:
				epilogueClick();
				break;
			case LANGUAGE:
				languageMenuHandler();
				break;
			default :
				break;
		}
	}

	/**
	 * The tutorial gets the press first. The flag is cleared on every press and set only when that
	 * press ends the attract loop, so mouseClicked swallows exactly that click.
	 */
	public void mousePressed() {
		if (continueTutorial()) return;
		attractSuppressClick = false;
		if (attractInput()) {
			attractSuppressClick = true;
			return;
		}
		if (currentScreen != GameScreen.GAME)
			return;
		if (currentScreen == GameScreen.STARTUP)
			return;
		if (mouseButton == LEFT) {
			if (!paused && !levelFailed)
				fire();
		} else if (mouseButton == RIGHT) {
			fire2Pressed = true;
		}
	}
	public void mouseReleased() {
		// Any release counts as input for the attract idle timer.
		attractIdleSince = millis();
		if (mouseButton == RIGHT) {
			fire2Pressed = false;
		}
	}
	public void mouseDragged() {
		mouseMoved();
	}
	public void mouseWheel(MouseEvent event) {
		attractInput();
	}

	// ###############     Event Handlers END     ###############

	public void updateDesktopLook() {
		// The native pointer is confined and hidden only while mouse look is live. The window is
		// touched only when this state changes.
		boolean capture = full360Controls && currentScreen == GameScreen.GAME && !firstLoop && !paused
			&& !levelFailed && !attractActive && focused && tutorialCanLook();
		if (capture != desktopLookCaptured) {
			desktopLookCaptured = capture;
			GLWindow window = (GLWindow) surface.getNative();
			window.confinePointer(capture);
			window.setPointerVisible(!capture);
			// Centring on capture makes the first mouseMoved offset start from zero.
			if (capture) window.warpPointer(width / 2, height / 2);
		}
		if (full360Controls && !attractActive) {
			// The camera is rebuilt every frame from yaw, then pitch, so the order of rotations
			// stays fixed. Shake adds a random roll only until shakeDuration has elapsed.
			cam.setRotations(0, yaw, 0);
			cam.rotateX(pitch);
			if (shakeScreen) {
				if (millis() - shakeStartTime < shakeDuration) {
					cam.rotateZ(random(-shakeIntensity, shakeIntensity));
				} else {
					shakeScreen = false;
				}
			}
		}
	}

	/**
	 * In free-look mode, input goes to moveRelativeToView. In grid mode the player stays at the
	 * origin and the world shifts instead. Every entity is offset by the same cubeSize step so it
	 * stays fixed relative to the terrain.
	 */
	public void move(PVector movement) {
		if (paused || !tutorialCanMove()) return;
		if (full360Controls && !attractActive) {
			moveRelativeToView(movement.x * (invertMovementX ? 1 : -1),
				movement.z * (invertMovementZ ? 1 : -1));
			return;
		}
		int xChange = (int) movement.x;
		int zChange = (int) movement.z;
		vxTarget = movement.x;
		vzTarget = -movement.z;
		int cubeSize = lvl.cubeSize;
		if (invertMovementX)
			xChange = -xChange;
		if (invertMovementZ)
			zChange = -zChange;
		// The bounds check runs on the target cell before anything changes, so a rejected step
		// leaves location, tutorial progress and entities untouched.
		if (!locationInBounds(locZ - zChange, locX - xChange)) {
			return;
		}
		tutorialMoved(-xChange, -zChange);
		locX = locX - xChange;
		locZ = locZ - zChange;
		locXcorrected = locX - lvl.gridWidth;
		locZcorrected = locZ - lvl.gridDepth;
		for (int i = 0;i < UAPs.length;i++) {
			// Entities move opposite to locX. A step of xChange = 1 lowers locX by 1 and raises
			// every loc.x by cubeSize.
			UAPs[i].loc.x += xChange * cubeSize;
			UAPs[i].loc.z += zChange * cubeSize;
		}
		for (Bullet bullet : bullets) {
			bullet.loc.x += xChange * cubeSize;
			bullet.loc.z += zChange * cubeSize;
		}
		for (uapBullet bullet : uapBullets) {
			bullet.loc.x += xChange * cubeSize;
			bullet.loc.z += zChange * cubeSize;
		}
		for (Airplane airplane : airplanes) {
			airplane.loc.x += xChange * cubeSize;
			airplane.loc.z += zChange * cubeSize;
		}
		if (lvl.skyhorses > 0) {
			for (Skyhorse skyhorse : skyhorses) {
				skyhorse.loc.x += xChange * cubeSize;
				skyhorse.loc.z += zChange * cubeSize;
			}
		}
		if (lvl.pigs > 0) {
			for (Pig pig : pigs) {
				pig.move(xChange * cubeSize, zChange * cubeSize);
			}
		}
	}
	public void moveForward() {
		if (paused || !tutorialCanMove()) return;
		tutorialMoved(0, -1);
		vzTarget = -1;
		if (vz != vzTarget) {
			vzMoving = true;
			vzStabilizing = false;
		}
		int cubeSize = lvl.cubeSize;
		// Same world shift as move(), fixed to one cell toward negative z.
		locZ--;
		locZcorrected = locZ - lvl.gridDepth;
		for (int i = 0;i < UAPs.length;i++) {
			UAPs[i].loc.z += cubeSize;
		}
		for (Bullet bullet : bullets) {
			bullet.loc.z += cubeSize;
		}
		for (uapBullet bullet : uapBullets) {
			bullet.loc.z += cubeSize;
		}
		for (Airplane airplane : airplanes) {
			airplane.loc.z += cubeSize;
		}
		if (lvl.skyhorses > 0) {
			for (Skyhorse skyhorse : skyhorses) {
				skyhorse.loc.z += cubeSize;
			}
		}
		if (lvl.pigs > 0) {
			for (Pig pig : pigs) {
				pig.moveForward(cubeSize);
			}
		}
	}

  GameScreen currentScreen = GameScreen.STARTUP; // the current screen we're on.
  Boolean levelPassed = false; // check for victory.
  Boolean levelFailed = false; // check for game over.


  // PLAYER ///////////////////////////////////////////////////////////////////////////
  int locX; // storing our location on the map.
  int locXcorrected; // location within our 2D map bounds.
  float droneZtranslate; // for forward rendering

  PeasyCam cam; // our 3d rendering system.

  // LEVEL & BLOCKS ///////////////////////////////////////////////////////////////////
  Level lvl; // settings of the current level.
  boolean vxMoving; // flag for when velocity is accelerating.

  // Mouse View Movement //////////////////////////////////////////////////////////////

  float viewMoveRemainderX;

  //// audio handling ///////////////////////////////////////////////////////////////////
  // the song paused by the player, resumed on unpause.
  Object playerPausedSong;

  // Song resumed after a pause; looped again once the resumed play ends.
  SoundFile resumedMusicTail;

  // PLAYER STATISTICS ////////////////////////////////////////////////////////////////
  // Persisted per-level progress for the local player profile.
  JSONObject playerStatistics = new JSONObject();

  // SETTINGS & AUDIO ///////////////////////////////////////////////////////////////
  JSONObject prefs; // saved preferences.
  Boolean soundOn; // sound effects on or off.
  float soundVolume; // sound effect volume.

  // WAVE ATTACK BOSS STATE ///////////////////////////////////////////////////////////
  WaveMothership waveMothership;

  // controls movement. update each of our canvas item positions accordingly.
  public void moveBackward() {
    if (paused || !tutorialCanMove()) return;
    tutorialMoved(0, 1);
    vzTarget = 1.0f; // accelerate in Z.
    if (vz != vzTarget) {
      vzMoving = true;
      vzStabilizing = false;
    }
    // Every other object shifts by one cube opposite to the player's step.
    int dist = lvl.cubeSize;

    // update our location, and check a corrected location.
    locZ += 1;
    locZcorrected = locZ - lvl.gridDepth;

    // reposition everything in our canvas.
    for (int i = 0; i < UAPs.length; i++) {  UAPs[i].loc.z -= dist; }
    for (Bullet b : bullets) { b.loc.z -= dist; }
    for (uapBullet b : uapBullets) { b.loc.z -= dist; }
    for (Airplane a : airplanes) { a.loc.z -= dist; }
    if(lvl.skyhorses > 0) { for (Skyhorse s : skyhorses) { s.loc.z -= dist; } }
    if(lvl.pigs > 0) { for (Pig p : pigs) { p.moveBackward(dist); } }
  }

  public void moveLeft() {
    if (paused || !tutorialCanMove()) return;
    tutorialMoved(-1, 0);
    vxTarget = 1.0f; // accelerate in X.
    if (vx != vxTarget) {
      vxMoving = true;
      vxStabilizing = false;
    }
    int dist = lvl.cubeSize;

    // update our location, and check a corrected location.
    locX -= 1;
    locXcorrected = locX - lvl.gridWidth;

    // reposition everything in our canvas.
    for (int i = 0; i < UAPs.length; i++) { UAPs[i].loc.x += dist; }
    for (Bullet b : bullets) { b.loc.x += dist; }
    for (uapBullet b : uapBullets) { b.loc.x += dist; }
    for (Airplane a : airplanes) { a.loc.x += dist; }
    if(lvl.skyhorses > 0) { for (Skyhorse s : skyhorses) { s.loc.x += dist; } }
    if(lvl.pigs > 0) { for (Pig p : pigs) { p.moveLeft(dist); } }
  }

  public void moveRight() {
    if (paused || !tutorialCanMove()) return;
    tutorialMoved(1, 0);
    vxTarget = -1.0f; // accelerate in X.
    if (vx != vxTarget) {
      vxMoving = true;
      vxStabilizing = false;
    }
    int dist = lvl.cubeSize;

    // update our location, and check a corrected location.
    locX += 1;
    locXcorrected = locX - lvl.gridWidth;

    // reposition everything in our canvas.
    for (int i = 0; i < UAPs.length; i++) { UAPs[i].loc.x -= dist; }
    for (Bullet b : bullets) { b.loc.x -= dist; }
    for (uapBullet b : uapBullets) { b.loc.x -= dist; }
    for (Airplane a : airplanes) { a.loc.x -= dist; }
    if(lvl.skyhorses > 0) { for (Skyhorse s : skyhorses) { s.loc.x -= dist; } }
    if(lvl.pigs > 0) { for (Pig p : pigs) { p.moveRight(dist); } }
  }

  public float mapPositionX() {
    return locX + viewMoveRemainderX;
  }

  public float mapPositionZ() {
    return locZ + viewMoveRemainderZ;
  }

  /**
   * Converts map position to a world draw offset. With gridWidth 50, drawWidth 20, position 60.5
   * and cubeSize 10, the offset is (50 + 20 - 60.5) * 10 = 95.
   */
  public float worldDrawOffsetX() {
    return (lvl.gridWidth + lvl.drawWidth - mapPositionX()) * lvl.cubeSize;
  }

  public float worldDrawOffsetZ() {
    return (lvl.gridDepth + lvl.drawDepth - mapPositionZ()) * lvl.cubeSize;
  }

  /**
   * Moves the player along the view direction given by yaw and slides along blocked edges rather
   * than stopping dead. The world is shifted only by the distance actually travelled.
   */
  public void moveRelativeToView(float inputX, float inputZ) {
    if (paused || !tutorialCanMove()) return;
    if (inputX == 0 && inputZ == 0) return;

    // Rotates the input by yaw. With yaw 0, input (1, 0) moves straight along map X.
    float dirX = inputX * cos(yaw) + inputZ * sin(yaw);
    float dirZ = -inputX * sin(yaw) + inputZ * cos(yaw);
    float startMapX = mapPositionX();
    float startMapZ = mapPositionZ();
    // Splits the move into steps of at most a quarter cell so bounds checks can't skip a cell. For
    // example, dirX 0.6 gives ceil(2.4) = 3 steps of 0.2, and a zero-length move still runs 1
    // step.
    int steps = max(1, ceil(max(abs(dirX), abs(dirZ)) * 4));

    for (int i = 0; i < steps; i++) {
      float nextMapX = mapPositionX();
      float nextMapZ = mapPositionZ();
      // Each axis is clamped to the drawable area and tested on its own, so a blocked X still lets
      // Z advance.
      float testX = constrain(nextMapX + dirX / steps, lvl.drawWidth, blocks[0].length - lvl.drawWidth);
      if (locationInBounds(nextMapZ, testX)) nextMapX = testX;
      float testZ = constrain(nextMapZ + dirZ / steps, lvl.drawDepth, blocks.length - lvl.drawDepth);
      // Z is tested at the X just accepted, not the starting X, so a diagonal step can't cut
      // through a corner.
      if (locationInBounds(testZ, nextMapX)) nextMapZ = testZ;
      // The whole cell is kept in locX/locZ and the fraction in the remainders. 10.7 becomes locX
      // 11 with remainder -0.3, so mapPositionX() still returns 10.7.
      locX = round(nextMapX);
      locZ = round(nextMapZ);
      viewMoveRemainderX = nextMapX - locX;
      viewMoveRemainderZ = nextMapZ - locZ;
    }

    // Recomputed as the real displacement, so a fully blocked move returns here and nothing is
    // shifted.
    dirX = mapPositionX() - startMapX;
    dirZ = mapPositionZ() - startMapZ;
    if (dirX == 0 && dirZ == 0) return;

    tutorialMoved(dirX, dirZ);
    locXcorrected = locX - lvl.gridWidth;
    locZcorrected = locZ - lvl.gridDepth;
    // X is negated to match moveLeft/moveRight, where moving to a lower locX sets a positive
    // vxTarget.
    vxTarget = -dirX;
    vzTarget = dirZ;
    vxMoving = dirX != 0;
    vzMoving = dirZ != 0;
    if (vxMoving) vxStabilizing = false;
    if (vzMoving) vzStabilizing = false;
    shiftMovingWorld(-dirX * lvl.cubeSize, -dirZ * lvl.cubeSize);
  }

  public void shiftMovingWorld(float dx, float dz) {
    if (UAPs != null) for (UAP u : UAPs) u.loc.add(dx, 0, dz);
    for (Bullet b : bullets) b.loc.add(dx, 0, dz);
    for (uapBullet b : uapBullets) b.loc.add(dx, 0, dz);
    if (airplanes != null) for (Airplane a : airplanes) a.loc.add(dx, 0, dz);
    if (skyhorses != null) for (Skyhorse s : skyhorses) s.loc.add(dx, 0, dz);
    if (pigs != null) for (Pig p : pigs) p.move(dx, dz);
  }

  public Object gameplaySong() {
    return currentSong;
  }

  public boolean gameplaySongPlaying() {
    return (currentSong != null && currentSong.isPlaying());
  }

  public void pauseGameplaySong() {
    currentSong.pause();
  }

  public void resumeGameplaySong() {
    // play() rather than loop() continues from the paused position. The tail marker restores
    // looping afterwards.
    currentSong.play();
    resumedMusicTail = currentSong; // looped again once this play ends.
  }

  public void updateResumedMusicLoop() {
    if (resumedMusicTail == null) return;
    // Drops the loop request if the song changed or music was turned off.
    if (resumedMusicTail != currentSong || !Boolean.TRUE.equals(musicOn)) {
      resumedMusicTail = null;
      return;
    }

    // Loop the resumed song again once it stops during play or a retry load.
    boolean arcadeLoop = (currentScreen == GameScreen.GAME && !paused && !firstLoop && !levelFailed && !levelPassed)
      || (currentScreen == GameScreen.LOADING && hasRetryMusic());
    if (arcadeLoop && !currentSong.isPlaying()) {
      currentSong.loop();
      resumedMusicTail = null;
    }
  }

  public void setPlayerPaused(boolean newPaused) {
    // The pause sound plays only on the transition into pause during live play.
    if (newPaused && !paused && currentScreen == GameScreen.GAME && !levelFailed && !levelPassed) {
      playSound(sndPause);
    }

    // Remember the playing song on pause and resume it on unpause.
    if (newPaused && !paused) {
      // Remembers which song was paused, so unpause can check it is still the current song.
      playerPausedSong = gameplaySongPlaying() ? gameplaySong() : null;
      if (playerPausedSong != null) pauseGameplaySong();
    } else if (!newPaused && paused) {
      // Resumes only if the same song is still current, music is on and the level hasn't ended.
      if (playerPausedSong != null && playerPausedSong == gameplaySong() &&
          Boolean.TRUE.equals(musicOn) && !levelFailed && !levelPassed) resumeGameplaySong();
      playerPausedSong = null;
    }
    // Assigned last because the checks above compare against the previous state.
    paused = newPaused;
  }

  public boolean showPlayerPauseOverlay() {
    return paused && currentScreen == GameScreen.GAME && !levelFailed && !levelPassed && !attractActive;
  }

  public void drawPlayerPauseOverlay() {
    cam.beginHUD();
    beginMessagePanel(g, 320, 2);
    messageText(g, tr("Paused."), 48, 44, color(235, 245, 255));
    endMessagePanel(g);
    cam.endHUD();
  }

  /**
   * A cell qualifies only if it lies inside two windows. One is the Z range shifted by the drone's
   * forward draw offset, the other is the unshifted range; both keep 8 cells from the drawn edges.
   */
  public boolean pickupPositionReachable(int x, int z) {
    float visibleZ = droneZtranslate / lvl.cubeSize; // drone draw offset converted to map units.
    int reachable = 8; // distance kept from the edges of the drawn area.

    if (x < lvl.drawWidth + reachable || x > blocks[0].length - lvl.drawWidth - reachable ||
        z < ceil(lvl.drawDepth + visibleZ + reachable) ||
        z > floor(blocks.length - lvl.drawDepth + visibleZ - reachable)) return false;

    return z >= lvl.drawDepth + reachable && z < blocks.length - lvl.drawDepth - reachable;
  }

  /**
   * Places health pickups first, then freeze pickups, using farthest-point spacing. If no spaced
   * cell remains, fewer pickups than lvl.healths + lvl.freezes are placed.
   */
  public void placeLevelPickups() {
    ArrayList<Block> eligible = new ArrayList<Block>();

    for (int z = 0; z < blocks.length; z++) {
      for (int x = 0; x < blocks[z].length; x++) {
        Block b = blocks[z][x];
        // A cell is excluded near the drone only when it is within 20 cells on both axes of the
        // drone's start.
        if (pickupPositionReachable(x, z) && b.textureIndex != -1 && !b.hasAnimal() && !b.hasHealth && !b.hasFreeze &&
            !b.fallingOrFell() && (abs(x - lvl.gridWidth) >= 20 || abs(z - (lvl.gridDepth + droneZtranslate / lvl.cubeSize)) >= 20)) eligible.add(b);
      }
    }

    float[] distance = new float[eligible.size()];
    Arrays.fill(distance, Float.MAX_VALUE);
    // The first pickup is random. With no eligible cells this is -1, so no health or freeze pickup
    // is placed, but the RC car placement below still runs.
    int selected = eligible.isEmpty() ? -1 : (int) random(eligible.size());
    int spacing = 17; // minimum distance from every previous pickup block.

    for (int pickup = 0; pickup < lvl.healths + lvl.freezes && selected >= 0; pickup++) {
      Block chosen = eligible.get(selected);
      if (pickup < lvl.healths) chosen.hasHealth = true;
      else chosen.hasFreeze = true;

      int farthest = -1;
      // A candidate must sit at least 17 cells (Chebyshev) from every pickup already chosen.
      // Coordinates are integers, so "> 16" means ">= 17".
      float farthestDistance = spacing - 1;
      for (int i = 0; i < eligible.size(); i++) {
        Block candidate = eligible.get(i);
        // Holds each candidate's distance to its nearest chosen pickup. A chosen block drops to 0,
        // so it can't be picked twice.
        distance[i] = min(distance[i], max(abs(chosen.x - candidate.x), abs(chosen.z - candidate.z)));
        if (distance[i] > farthestDistance) {
          farthestDistance = distance[i];
          farthest = i;
        }
      }
      // -1 when nothing is far enough, which ends the loop.
      selected = farthest;
    }

    placeRareRcCarPickup();
  }

  /**
   * Uses the monotonic clock, so wall-clock changes don't distort play time.
   */
  public long statisticsClockMillis() {
    return System.nanoTime() / 1000000L;
  }

  /**
   * Creates the mode object on first use, so callers never get a missing key.
   */
  public JSONObject statisticsMode(boolean wave) {
    String key = wave ? "waveAttack" : "campaign";
    if (!playerStatistics.hasKey(key)) playerStatistics.setJSONObject(key, new JSONObject());
    return playerStatistics.getJSONObject(key);
  }

  /**
   * Levels are keyed by their number as a string, e.g. "3".
   */
  public JSONObject statisticsForLevel(boolean wave, int targetLevel) {
    JSONObject levels = statisticsMode(wave);
    String key = String.valueOf(targetLevel);
    if (!levels.hasKey(key)) levels.setJSONObject(key, new JSONObject());
    return levels.getJSONObject(key);
  }

  public long levelPlayTimeMillis(boolean wave, int targetLevel) {
    return statisticsForLevel(wave, targetLevel).getLong("timePlayedMillis", 0);
  }

  public long levelAnimalsSaved(boolean wave, int targetLevel) {
    return statisticsForLevel(wave, targetLevel).getLong("animalsSaved", 0);
  }

  /**
   * Sums one field over every level recorded for the mode. Levels without the field count as 0.
   */
  public long statisticsTotal(boolean wave, String field) {
    JSONObject levels = statisticsMode(wave);
    long total = 0;
    for (Object key : levels.keys()) {
      total += levels.getJSONObject((String) key).getLong(field, 0);
    }
    return total;
  }

  public long totalPlayTimeMillis(boolean wave) {
    return statisticsTotal(wave, "timePlayedMillis");
  }

  public long totalAnimalsSaved(boolean wave) {
    return statisticsTotal(wave, "animalsSaved");
  }

  public long totalPlayTimeMillis() {
    return totalPlayTimeMillis(false) + totalPlayTimeMillis(true);
  }

  public long totalAnimalsSaved() {
    return totalAnimalsSaved(false) + totalAnimalsSaved(true);
  }

  public void beginStatisticsAttempt() {
    statisticsAttempt = !attractActive && !epiloguePreviewPending && !bossPreviewActive;
    statisticsWave = waveAttack;
    statisticsLevel = level;
    statisticsRunning = false;
    statisticsLastTick = statisticsClockMillis();
  }

  /**
   * Adds play time only across ticks that were eligible both before and now. The tick that starts
   * eligibility only sets the baseline, so paused or tutorial time is never counted.
   */
  public void updatePlayerStatistics() {
    long now = statisticsClockMillis();
    boolean eligible = statisticsAttempt && !attractActive && currentScreen == GameScreen.GAME &&
      !paused && !tutorialReading() && !levelPassed && !levelFailed && !firstLoop;

    if (statisticsRunning && eligible) {
      long elapsed = Math.max(0L, now - statisticsLastTick);
      if (elapsed > 0) {
        JSONObject stats = statisticsForLevel(statisticsWave, statisticsLevel);
        stats.setLong("timePlayedMillis", stats.getLong("timePlayedMillis", 0) + elapsed);
        statisticsDirty = true;
      }
    }

    // Saves when play stops being eligible, or at most every 10 seconds while it runs. The save
    // itself is skipped when nothing changed.
    boolean wasRunning = statisticsRunning;
    statisticsRunning = eligible;
    statisticsLastTick = now;
    if ((wasRunning && !eligible) || now - statisticsLastSave >= 10000) savePlayerStatistics();
  }

  public void finishStatisticsAttempt(boolean success) {
    if (!statisticsAttempt) return;
    // Run before clearing the running flag so time up to this moment is credited.
    updatePlayerStatistics();

    // Only successful attempts credit the rescued animals.
    if (success && !attractActive) {
      JSONObject stats = statisticsForLevel(statisticsWave, statisticsLevel);
      stats.setLong("animalsSaved", stats.getLong("animalsSaved", 0) + animalCount());
      statisticsDirty = true;
    }

    statisticsRunning = false;
    statisticsAttempt = false;
    savePlayerStatistics();
  }

  /**
   * Writes the statistics into the preferences and persists them. Without preferences the data
   * stays dirty and is retried on a later save.
   */
  public void savePlayerStatistics() {
    if (!statisticsDirty || prefs == null) return;
    prefs.setJSONObject("playerStatistics", playerStatistics);
    saveSettings(prefs);
    statisticsDirty = false;
    statisticsLastSave = statisticsClockMillis();
  }

  /**
   * Flushes the time still in progress before the sketch closes.
   */
  public void dispose() {
    updatePlayerStatistics();
    savePlayerStatistics();
    super.dispose();
  }

  public boolean freezeGameplayRunning() {
    return currentScreen == GameScreen.GAME && !firstLoop && !paused &&
      !tutorialReading() && !levelPassed && !levelFailed;
  }

  public void updateFreezeTimer() {
    updateRescueClock();
    updateRcCarTimer();
    updateVehicleSmokeTimer();
    int now = millis();
    // Keeps the mothership's tick fresh while gameplay is halted, so the halt isn't counted as
    // elapsed time later.
    if (waveMothership != null && !freezeGameplayRunning()) waveMothership.lastTick = now;
    boolean running = freezeGameplayRunning();
    // Counts down only when gameplay ran on both the previous and this tick. Both clamps keep the
    // remaining time from going negative.
    if (uapsFrozen && freezeTimerRunning && running) {
      freezeRemainingMillis = Math.max(0L, freezeRemainingMillis - max(0, now - freezeLastTick));
      if (freezeRemainingMillis == 0) powerUp_unFreezeUAPs();
    }
    // Always updated, so a resume starts timing from now rather than from the pause.
    freezeLastTick = now;
    freezeTimerRunning = uapsFrozen && running;
  }

  public void resetFreezeTimer() {
    uapsFrozen = false;
    freezeRemainingMillis = 0;
    freezeLastTick = millis();
    freezeTimerRunning = false;
  }

  public void powerupsMenuHandler() {
    int item = -1;

    // If items overlap, the last hovered one wins.
    for (menuItem mi : powerupsMenuItems) {
      if (mi.mouseOver(mouseX, mouseY)) item = mi.index;
    }
    switch(item) {
      case 20: resultMsg = ""; backToTitleScreen(); break; // back button

    }
  }

  /* SOME POWERUPS EXAMPLES */

  public void powerUp_freezeUAPs() {
    // freezing UAPs is a powerup that the player can acquire.
    // this allows them to freeze UAP's in place
    // for an amount of time dictated by the freezeTime variable in each level class.
    playSound(sndFreezeUAPs);
    for (UAP u : UAPs) {
      u.froze = true;
    }
    if(waveMothership != null) {
      // Collected before interruptBeam, since after the interrupt the lifted set can no longer be
      // read from the beam.
      ArrayList<Block> stopped = liftingAnimals(waveMothership); // animals released from the stopped beam count as rescued.
      waveMothership.interruptBeam();
      for(Block released : stopped) if(!released.tractorBeaming) registerRescue(released);
    }
    // freezeTime is in seconds: 8 gives 8000 ms. A negative value clamps to 0, and the freeze then
    // ends at once.
    freezeRemainingMillis = max(0, lvl.freezeTime) * 1000L;
    freezeLastTick = millis();
    freezeTimerRunning = freezeGameplayRunning();
    uapsFrozen = true;
    if (freezeRemainingMillis == 0) powerUp_unFreezeUAPs();
  }

  public void powerUp_unFreezeUAPs() {
    // this unfreezes UAPs after the freeze time has passed.
    for (UAP u : UAPs) {
      u.froze = false;
    }
    playSound(sndUnfreezeUAPs);
    resetFreezeTimer();
  }

  public void powerUp_slowUAPs() {
    // this slows UAPs down.
    for (UAP u : UAPs) {
      u.tractorBeamPower = 0.1f;
      u.speed = 0.01f;
      u.uapBulletSpeedZ = -0.100000001490116119384765625;
      u.considerFiringDelay = 40;
    }
  }

  public void powerUp_healthBoost() {
    // this adds 250 health.
    health += 250;
  }

  public void powerupsMenu() {
    cam.beginHUD();
    background(0);
    translate(width / 2, height / 2);
    textFont(gameFont);
    textSize(72);
    fill(255);
    uiText("Powerups", 0, height / 4 - 700);
    uiText(tr("Message: {0}", tr(resultMsg == "" ? "None" : resultMsg)), 0, height / 4 - 600);

    for (menuItem mi: powerupsMenuItems) {
      if (mi != null) {
        switch(mi.index) {
          case 1: mi.display(g, false); break;
          case 2: mi.display(g, false); break;
          case 3: mi.display(g, false); break;
          default: mi.display(g, false); break;
        }
      }
    }
    drawStars(g);
    cam.endHUD();
  }

  /**
   * The RC car doubles the drive steps per move.
   */
  public int rcCarDriveSteps() {
    return rcCarActive() ? 2 : 1;
  }

  public boolean rcCarEngineAudible() {
    return rcCarActive() && freezeGameplayRunning() && soundOn && soundVolume > 0;
  }

  public void stopRcCarEngine() {
    // Stops the oscillator only if it was started.
    if (rcCarEnginePlaying) rcCarEngine.stop();
    rcCarEnginePlaying = false;
    rcCarEngineRev = 0;
  }

  //hover car pickup
  long rcCarRemainingMillis;
  public void updateRcCarAudio() {
    if (!rcCarEngineAudible()) {
      stopRcCarEngine();
      return;
    }
    if (rcCarEngine == null) rcCarEngine = new TriOsc(this);
    boolean driving = millis() - rcCarLastMotionTick < 100;
    // The rev moves 15% of the way toward its target each call, so the engine spools up and down
    // smoothly.
    rcCarEngineRev = lerp(rcCarEngineRev, driving ? 1 : 0, 0.15f);
    float time = millis() / 1000f;
    // The pitch runs from 110 Hz idle to 330 Hz at full rev, with a 5 Hz wobble at 28 Hz.
    rcCarEngine.freq(110 + rcCarEngineRev * 220 + 5 * sin(TWO_PI * 28 * time));
    // The base amplitude is 0.035 to 0.08, scaled by a clamped volume and a 45 Hz tremor between
    // 0.7 and 1.0.
    rcCarEngine.amp((0.035f + 0.045f * rcCarEngineRev)
      * constrain(soundVolume, 0, 1) * (0.85f + 0.15f * sin(TWO_PI * 45 * time)));
    if (!rcCarEnginePlaying) {
      rcCarEngine.play();
      rcCarEnginePlaying = true;
    }
  }

  // Picks the live ship within range that lies closest to the direction of travel (inside a 25 degree cone).
  public UAP rcCarAimTarget(PVector origin, PVector velocity, float range) {
    if (!rcCarActive() || UAPs == null || velocity.magSq() == 0) return null;
    PVector forward = velocity.copy().normalize();
    float bestAlignment = cos(radians(25));
    float bestDistance = Float.MAX_VALUE;
    UAP best = null;
    for (UAP u : UAPs) {
      if (u == null || !u.hasDispatched || u.isBlowedUp || u.isBlowingUp || u.isBlowingUp2)
        continue;
      PVector offset = PVector.sub(u.loc, origin);
      float distance = offset.mag();
      // A zero distance is skipped, so the alignment division is always by a positive value.
      if (distance <= 0 || distance > range) continue;
      float alignment = forward.dot(offset) / distance;
      // The strict comparison means higher alignment wins. An exact tie goes to the nearer ship.
      // Only ships inside the 25 degree cone can beat the starting value.
      if (alignment > bestAlignment || (best != null && alignment == bestAlignment && distance < bestDistance)) {
        bestAlignment = alignment;
        bestDistance = distance;
        best = u;
      }
    }
    return best;
  }

  public boolean rcCarActive() {
    return rcCarRemainingMillis > 0;
  }

  public boolean rcCarLevelAllowed() {
    // Wave attack always allows the car. The campaign excludes levels 5 and 7 and furnace levels.
    return waveAttack || (level != 5 && level != 7 && !isFurnaceLevel());
  }

  public void resetRcCar() {
    stopRcCarEngine();
    rcCarRemainingMillis = 0;
    rcCarTimerRunning = false;
    rcCarViewY = 0;
    if (player != null) player.y = 0;
  }

  public void activateRcCar() {
    if (!rcCarLevelAllowed()) return;
    boolean wasCar = rcCarActive();
    int groundX = constrain(round(mapPositionX()), 0, blocks[0].length - 1);
    // Adding droneZtranslate in cells moves the lookup from the camera row to the drone's row.
    // Both indices are clamped to the grid.
    int groundZ = constrain(round(mapPositionZ() + droneZtranslate / lvl.cubeSize), 0, blocks.length - 1);
    if (!rcCarDriveable(blocks[groundZ][groundX])) return;
    rcCarRemainingMillis = RC_CAR_DURATION_MS;
    rcCarLastTick = millis();
    rcCarTimerRunning = freezeGameplayRunning();
    rcCarLastX = mapPositionX();
    rcCarLastZ = mapPositionZ();
    // Setting the last motion 1 s in the past starts the engine at idle rev rather than as if
    // driving.
    rcCarLastMotionTick = millis() - 1000;
    updateRcCarGround();
    // Smoke plays only when the car first appears, not when an active timer is refilled.
    if (!wasCar && rcCarActive()) startVehicleSmoke();
  }

  public void updateRcCarTimer() {
    int now = millis();
    boolean running = freezeGameplayRunning();
    if (rcCarActive() && running && rcCarTimerRunning) {
      // Negative elapsed time is ignored, and the remaining time floors at 0.
      rcCarRemainingMillis = Math.max(0, rcCarRemainingMillis - max(0, now - rcCarLastTick));
      if (!rcCarActive()) {
        resetRcCar();
        startVehicleSmoke();
      }
    }
    // The tick is refreshed on every call, so time spent paused or frozen is never subtracted.
    // Only time between two running calls counts.
    rcCarLastTick = now;
    rcCarTimerRunning = rcCarActive() && running;
  }

  public boolean rcCarDriveable(Block b) {
    // Style 4 cells are driveable only when their y is more than 40 below the water level.
    return b != null && b.textureIndex != -1 && !b.fallingOrFell() && b.cubeStyle != 5 && b.cubeStyle != 6 && (b.cubeStyle != 4 || b.y < lvl.waterLevel - 40);
  }

  public boolean rcCarRouteDriveable(float targetX, float targetZ) {
    int startX = round(mapPositionX());
    int startZ = round(mapPositionZ() + droneZtranslate / lvl.cubeSize);
    // The route is sampled four times per cell along the longer axis, with at least one sample. A
    // move of 2.5 cells gives 10 checks.
    int steps = max(1, ceil(max(abs(targetX - mapPositionX()), abs(targetZ - mapPositionZ())) * 4));
    for (int step = 1; step <= steps; step++) {
      float t = (float) step / steps;
      int x = round(lerp(mapPositionX(), targetX, t));
      int z = round(lerp(mapPositionZ(), targetZ, t) + droneZtranslate / lvl.cubeSize);
      if (z < 0 || z >= blocks.length || x < 0 || x >= blocks[z].length) return false;
      // The starting cell is exempt, so a car standing on an undriveable cell can still leave it.
      if (!rcCarDriveable(blocks[z][x]) && (x != startX || z != startZ)) return false;
    }
    return true;
  }

  public void placeRareRcCarPickup() {
    // Only 12% of calls place a pickup.
    if (!rcCarLevelAllowed() || tutorialActive() || attractActive || random(1) >= RC_CAR_SPAWN_CHANCE) return;
    Block chosen = null;
    int count = 0;
    for (int z = 0; z < blocks.length; z++) {
      for (int x = 0; x < blocks[z].length; x++) {
        Block b = blocks[z][x];
        // A cell is rejected only when it lies within 20 cells of (gridWidth, gridDepth plus the
        // drone row offset) on both axes at once.
        if (pickupPositionReachable(x, z) && rcCarDriveable(b) && !b.hasAnimal() && !b.hasHealth && !b.hasFreeze && !b.hasBoat && (abs(x - lvl.gridWidth) >= 20 || abs(z - (lvl.gridDepth + droneZtranslate / lvl.cubeSize)) >= 20)) {
          count++;
          // reservoir sampling: each candidate ends up chosen with equal chance
          if (random(count) < 1) chosen = b;
        }
      }
    }
    if (chosen != null) chosen.hasRcCar = true;
  }

  public float rcCarCornerHeight(int x, int z) {
    if (lvl.heavingGround) return getSineY(x - lvl.gridWidth - 0.5f, z - lvl.gridDepth - 0.5f);
    float sum = 0;
    // This averages the four blocks that share corner (x, z), clamping indices at the map edge.
    for (int dz = -1; dz <= 0; dz++)
      for (int dx = -1; dx <= 0; dx++)
        sum += stableGroundHeight(blocks[constrain(z + dz, 0, blocks.length - 1)][constrain(x + dx, 0, blocks[0].length - 1)]);
    return sum * 0.25f;
  }

  public void updateRcCarGround() {
    if (!rcCarActive() || paused || player == null) return;
    float gridZ = mapPositionZ() + droneZtranslate / lvl.cubeSize;
    int x = constrain(round(mapPositionX()), 0, blocks[0].length - 1);
    int z = constrain(round(gridZ), 0, blocks.length - 1);
    Block b = blocks[z][x];
    if (!rcCarDriveable(b)) return;
    float ground = b.y;
    // Sloped styles (2 and above) blend the four corner heights bilinearly. Flat blocks use their
    // top face, half a cube from the centre.
    if (b.cubeStyle >= 2)
      ground = lerp(lerp(rcCarCornerHeight(x, z), rcCarCornerHeight(x + 1, z), constrain(mapPositionX() - x + 0.5f, 0, 1)),
        lerp(rcCarCornerHeight(x, z + 1), rcCarCornerHeight(x + 1, z + 1), constrain(mapPositionX() - x + 0.5f, 0, 1)), constrain(gridZ - z + 0.5f, 0, 1));
    else
      ground -= lvl.cubeSize * 0.5f;
    // The view sits 200 units up, since y grows downward.
    rcCarViewY = ground - 200;
    player.y = rcCarViewY;
    float travel = dist(mapPositionX(), mapPositionZ(), rcCarLastX, rcCarLastZ);
    if (travel > 0) rcCarLastMotionTick = millis();
    rcCarLastX = mapPositionX();
    rcCarLastZ = mapPositionZ();
  }

  public void drawHoverArmor(float halfWidth, float halfLength, float topY, float bottomY) {
    // These form an octagon outline. The top ring is shrunk to 0.86 by 0.9 to give a bevel.
    float[] xs = {-0.62f, 0.62f, 1, 1, 0.72f, -0.72f, -1, -1};
    float[] zs = {-1, -1, -0.62f, 0.65f, 1, 1, 0.65f, -0.62f};
    beginShape();
    for (int i = 0; i < 8; i++) {
      vertex(xs[i] * halfWidth * 0.86f, topY, zs[i] * halfLength * 0.9f);
    }
    endShape(2);
    beginShape(QUADS);
    for (int i = 0; i < 8; i++) {
      int next = (i + 1) % 8;
      vertex(xs[i] * halfWidth * 0.86f, topY, zs[i] * halfLength * 0.9f);
      vertex(xs[next] * halfWidth * 0.86f, topY, zs[next] * halfLength * 0.9f);
      vertex(xs[next] * halfWidth, bottomY, zs[next] * halfLength);
      vertex(xs[i] * halfWidth, bottomY, zs[i] * halfLength);
    }
    endShape();
    beginShape();
    // The bottom is wound in reverse so it faces the opposite way to the top.
    for (int i = 7; i >= 0; i--) vertex(xs[i] * halfWidth, bottomY, zs[i] * halfLength);
    endShape(2);
  }

  public void drawHoverDetail(float x, float y, float z, float w, float h, float d) {
    pushMatrix();
    translate(x, y, z);
    box(w, h, d);
    popMatrix();
  }
  public void drawRcCarModel() {
    pushStyle();
    noStroke();
    fill(27, 38, 51);
    drawHoverArmor(119, 108, -8, 25);
    fill(225, 137, 32);
    drawHoverArmor(111, 101, -30, 5);
    fill(62, 78, 91);
    drawHoverDetail(0, -32, -63, 32, 5, 53);
    pushMatrix();
    translate(0, 0, 22);
    fill(18, 29, 42);
    drawHoverArmor(62, 59, -62, -28);
    fill(32, 106, 139);
    drawHoverArmor(52, 50, -68, -39);
    fill(103, 211, 232);
    drawHoverDetail(-24, -69, 10, 5, 2, 47);
    fill(23, 42, 58);
    drawHoverDetail(0, -70, 7, 7, 4, 64);
    popMatrix();
    for (int side = -1; side <= 1; side += 2) {
      pushMatrix();
      translate(side * 78, -31, -14);
      fill(46, 61, 74);
      drawHoverArmor(23, 68, -20, 8);
      fill(15, 23, 31);
      drawHoverDetail(0, -5, -68, 35, 19, 4);
      for (int tube = -1; tube <= 1; tube++) {
        fill(136, 150, 158);
        drawHoverDetail(tube * 10, -5, -71, 8, 12, 3);
        fill(255, 165, 51);
        drawHoverDetail(tube * 10, -5, -73, 4, 7, 3);
      }
      fill(15, 25, 35);
      for (int slot = 0; slot < 4; slot++) drawHoverDetail(0, -21, 8 + slot * 10, 26, 2, 3);
      popMatrix();
      fill(56, 71, 82);
      drawHoverDetail(side * 119, 7, 12, 28, 12, 95);
      pushMatrix();
      translate(side * 140, 0, 7);
      fill(33, 49, 64);
      drawHoverArmor(25, 113, -15, 23);
      fill(237, 153, 41);
      drawHoverDetail(0, -16, 2, 13, 4, 130);
      fill(9, 25, 38);
      drawHoverDetail(0, 24, 0, 36, 5, 165);
      // Emissive is reset to 0 afterwards so later fills do not glow.
      emissive(30, 125, 160);
      fill(83, 225, 255);
      for (int segment = 0; segment < 5; segment++)
        drawHoverDetail(0, 28, -64 + segment * 32, 27, 3, 23);
      drawHoverDetail(side * 25, 8, 3, 3, 7, 133);
      drawHoverDetail(0, 6, 112, 25, 13, 3);
      emissive(0);
      popMatrix();
      emissive(35, 110, 130);
      fill(145, 240, 255);
      drawHoverDetail(side * 48, -9, -100, 34, 5, 4);
      emissive(0);
      fill(44, 61, 75);
      pushMatrix();
      translate(side * 94, -32, 75);
      rotateZ(side * 0.28f);
      box(6, 39, 38);
      popMatrix();
    }
    fill(26, 41, 55);
    drawHoverDetail(0, -48, 87, 49, 15, 19);
    emissive(15, 110, 150);
    fill(75, 222, 255);
    drawHoverDetail(0, -51, 98, 31, 5, 3);
    emissive(0);
    popStyle();
  }
  public void drawRcCar() {
    updateAutomapFacing();
    pushMatrix();
    translate(0, 147, droneZtranslate);
    rotateY(-automapFacingAngle);
    drawRcCarModel();
    popMatrix();
  }

  public void drawRcCarHud() {
    if (!rcCarActive()) return;
    pushStyle();
    fill(255, 185, 60);
    textAlign(CENTER, BOTTOM);
    textSize(28);
    // ceil keeps "1s" showing until expiry. For example, 0.2 s left shows 1s.
    text("HOVER CAR  " + ceil(rcCarRemainingMillis / 1000.0f) + "s", width / 2, height - 35);
    popStyle();
  }

  public void beginRescueAttempt() {
    rewardTime = 0;
    rewardLastTick = millis();
    rewardRunning = false;
    hitFeedbackUntil = 0;
    weaponBoostUntil = 0;
    rescueMedal = 0;
    rescueSaved = 0;
    rescueChain = 0;
    rescuePersonalBest = false;
    rescueStartingAnimals = animalCount();
    // Wave attack uses one record key regardless of difficulty.
    rescueRecordKey = waveAttack ? "rescueBestFixed" : gameDifficulty.rescueKey;
    rewardedAnimals.clear();
    rescueCues.clear();
  }

  public void updateRescueClock() {
    long now = millis();
    boolean running = freezeGameplayRunning();
    // This uses the same rule as the hover car timer: rewardTime advances only across consecutive
    // running calls, so boosts and cues pause with gameplay.
    if (running && rewardRunning) rewardTime += Math.max(0, now - rewardLastTick);
    rewardLastTick = now;
    rewardRunning = running;
    for (int i = rescueCues.size() - 1; i >= 0; i--) {
      RescueCue cue = rescueCues.get(i);
      if (!cue.block.animalReturningToGround && !cue.block.tractorBeaming && cue.landed < 0) cue.landed = rewardTime;
      // A cue is dropped when its animal is gone, 12 s after it started, or 0.9 s after it landed.
      if (!cue.block.hasAnimal() || rewardTime - cue.started > 12000 || (cue.landed >= 0 && rewardTime - cue.landed > 900)) rescueCues.remove(i);
    }
  }

  public boolean weaponBoostActive() {
    return rewardTime < weaponBoostUntil;
  }

  public int playerBulletDamage() {
    // This is 75% of the level damage, never below 1. For example, 3 becomes round(2.25) = 2, and
    // a boost doubles it to 4.
    int base = max(1, round(lvl.bulletDamage * 0.75f));
    return weaponBoostActive() ? base * 2 : base;
  }

  public void registerRescue(Block b) {
    if (b == null || !b.hasAnimal() || levelPassed || levelFailed || tutorialActive() || attractActive) return;
    // A duplicate add returns false, so each animal is rewarded once per attempt. The set is
    // cleared in beginRescueAttempt.
    if (!rewardedAnimals.add(b)) return;
    rescueCues.add(new RescueCue(b));
    playSound(sndRescue);
    rescueChain++;
    // every third rescue in a row doubles bullet damage for a while
    if (rescueChain == 3) {
      rescueChain = 0;
      // The boost end is reset from now, not extended, so boosts do not stack.
      weaponBoostUntil = rewardTime + 10000;
    }
  }

  /**
   * A Caldera has a list of targets. Other ships have at most one tgtBlock.
   */
  public int abductionTargetCount(UAP u) { return u instanceof Caldera ? ((Caldera)u).abductionTargets.size() : u.tgtBlock == null ? 0 : 1; }
  public Block abductionTargetAt(UAP u, int index) { return u instanceof Caldera ? ((Caldera)u).abductionTargets.get(index) : u.tgtBlock; }

  public ArrayList<Block> liftingAnimals(UAP u) {
    ArrayList<Block> result = new ArrayList<Block>();
    for (int i = 0; i < abductionTargetCount(u); i++) {
      Block b = abductionTargetAt(u, i);
      if (b.hasAnimal() && b.tractorBeaming) result.add(b);
    }
    return result;
  }

  public void applyPlayerBulletHit(UAP u, int damage, PVector contact) {
    // The lifted animals are captured before the damage is applied, so any animal this hit makes
    // the ship drop can be detected below.
    ArrayList<Block> lifted = liftingAnimals(u);
    int before = u.health;
    u.takeBulletDamage(damage, contact);
    if (u.health < before) {
      finishingHit = u.health <= 0;
      if (finishingHit) maybePlayShipDestructionSound(); else u.hitSinceLastTarget = true;
      hitFeedbackUntil = rewardTime + (finishingHit ? 250 : 120);
    }
    for (Block animal : lifted) {
      // An animal that was being beamed before the hit and no longer is counts as rescued.
      if (!animal.tractorBeaming) registerRescue(animal);
    }
  }
  public void projectRescueCue(Block b, float x, float y, float z) {
    for (RescueCue cue : rescueCues) {
      if (cue.block != b) continue;
      float depth = screenZ(x, y, z);
      // Positions are stored only for points inside the depth range. Otherwise the cue keeps its
      // last position, and projectedFrame shows how old it is.
      if (depth >= 0 && depth < 1) {
        cue.x = screenX(x, y, z);
        cue.y = screenY(x, y, z);
        cue.projectedFrame = frameCount;
      }
      if (!b.animalReturningToGround && !b.tractorBeaming && cue.landed < 0) cue.landed = rewardTime;
    }
  }

  // 4 = all saved, 3 = at least 90%, 2 = at least 75%, 1 = at least 50%
  public int rescueMedalFor(int saved, int starting) {
    if (starting <= 0) return 0;
    // Long arithmetic keeps the percentage products from overflowing. For example, 9 of 10 gives
    // 900 >= 900, which earns gold.
    return saved >= starting ? 4 : saved * 100L >= starting * 90L ? 3 : saved * 100L >= starting * 75L ? 2 : saved * 100L >= starting * 50L ? 1 : 0;
  }

  public String rescueMedalName() { return rescueMedalName(rescueMedal); }
  public String rescueMedalName(int medal) {
    return tr(medal == 4 ? "Perfect rescue" : medal == 3 ? "Gold rescue medal" : medal == 2 ? "Silver rescue medal" : medal == 1 ? "Bronze rescue medal" : "Rescue complete");
  }
  public String selectedRescueRecord() {
    String modeKey = waveAttack ? "waveAttack" : "campaign";
    String levelKey = str(level);
    // An empty string means no record exists.
    if (!playerStatistics.hasKey(modeKey)) return "";
    JSONObject mode = playerStatistics.getJSONObject(modeKey);
    if (!mode.hasKey(levelKey)) return "";
    JSONObject record = mode.getJSONObject(levelKey);
    String key = waveAttack ? "rescueBestFixed" : gameDifficulty.rescueKey;
    int best = record.getInt(key, -1);
    if (best < 0) return "";
    // A stored 8750 is shown as 87.5%.
    return tr("Best rescue: {0}% · {1}", nf(best / 100f, 0, 1), rescueMedalName(record.getInt(key + "Medal", 0)));
  }

  public void finishRescueAttempt(boolean success) {
    // A failed attempt leaves the medal and saved count untouched.
    if (!success) return;
    rescueSaved = animalCount();
    rescueMedal = rescueMedalFor(rescueSaved, rescueStartingAnimals);
    // The medal is still computed for the results screen, but it is not saved in these modes.
    if (tutorialActive() || devMode || attractActive || bossPreviewActive || rescueStartingAnimals <= 0) return;
    JSONObject record = statisticsForLevel(waveAttack, level);
    int previous = record.getInt(rescueRecordKey, -1);
    // stored as hundredths of a percent
    int result = (int)(rescueSaved * 10000L / rescueStartingAnimals);
    // A missing record reads as -1, so any first result counts. An equal result does not overwrite
    // the stored one.
    rescuePersonalBest = result > previous;
    if (rescuePersonalBest) {
      record.setInt(rescueRecordKey, result);
      record.setInt(rescueRecordKey + "Medal", rescueMedal);
      statisticsDirty = true;
      savePlayerStatistics();
    }
  }

  public void drawRescueHud(){
    if(tutorialActive() || attractActive || levelFailed || levelPassed) return;
    pushStyle();
    textFont(gameFont);
    textAlign(CENTER, CENTER);
    ellipseMode(CENTER);
    float size = constrain(height * 0.025f, 14, 30);
    textSize(size);
    for(RescueCue cue : rescueCues){
      // Only cues whose screen position was projected in this frame are drawn. A projectedFrame of
      // -1 means the cue has never been projected, so a stale x/y is never used.
      if(cue.projectedFrame != frameCount) continue;
      float age = rewardTime - cue.started;
      if(age < 1800){
        // Alpha is (1800 - age) / 3 capped at 255, so the label stays fully opaque until about
        // 1035 ms and fades out at 1800 ms. It also drifts up 0.012 px per ms.
        fill(130,255,205, min(255, (1800 - age) / 3));
        uiText(g, tr("SAVED!"), cue.x, cue.y - size * 2 - age * 0.012f, size * 10);
      }
      if(cue.landed >= 0){
        // t is 0 at landing and reaches 1 after 900 ms, while the ring grows to three times its
        // starting size and fades out.
        float t = (rewardTime - cue.landed) / 900.0f;
        noFill();
        stroke(130,255,205, 255 * (1 - t));
        strokeWeight(2);
        ellipse(cue.x, cue.y, size * (2 + 4 * t), size * (1 + 2 * t));
      }
    }
    fill(weaponBoostActive() ? interfaceWarning() : interfaceAccent());
    String status = weaponBoostActive()
        ? tr("RESCUE BOOST - {0}s", (weaponBoostUntil - rewardTime + 999) / 1000)
        : tr("Rescues {0}/3 - earn double damage", rescueChain);
    uiText(g, status, width * 0.5f, height * 0.92f, width * 0.6f);
    rectMode(CORNER);
    noStroke();
    // Centres three segments and two 6 px gaps; each segment is at most 72 px wide.
    float segment = min(72, width * 0.055f), gap = 6, meterLeft = (width - (segment * 3 + gap * 2)) / 2;
    for(int i = 0; i < 3; i++){
      fill(35,50,55,230);
      rect(meterLeft + i*(segment+gap), height*0.95f, segment, 7, 3);
      // While the boost runs, all three segments show the same remaining fraction of a 10 s boost.
      // Otherwise a segment is full only if its index is below rescueChain.
      float amount = weaponBoostActive() ? constrain((weaponBoostUntil-rewardTime)/10000.0f,0,1) : (i < rescueChain ? 1 : 0);
      fill(weaponBoostActive() ? interfaceWarning() : interfaceAccent());
      if(amount > 0) rect(meterLeft + i*(segment+gap), height*0.95f, segment*amount, 7, 3);
    }
    if(rewardTime < hitFeedbackUntil){
      stroke(finishingHit ? color(255,220,100) : color(210,255,240));
      strokeWeight(finishingHit ? 3 : 2);
      float cx = mouseX, cy = mouseY;
      // In 360° mode the crosshair sits at screen centre instead of following the mouse.
      if(full360Controls){ cx = width * 0.5f; cy = height * 0.5f; }
      float r = finishingHit ? 13 : 8;
      for(int sx : new int[]{-1, 1}) for(int sy : new int[]{-1, 1})
        line(cx + sx*r*0.5f, cy + sy*r*0.5f, cx + sx*r, cy + sy*r);
    }
    popStyle();
  }

  public boolean finalEnemyGuidance(){
    int count = uapCount();
    // Guidance appears only when between one and three UAPs remain, and never in the tutorial or
    // once the level is decided.
    return count > 0 && count <= 3 && !tutorialActive() && !levelPassed && !levelFailed;
  }

  public float abductionUrgency(UAP ship){ return abductionUrgency(ship, ship.tgtBlock); }

  public float abductionUrgency(UAP ship, Block b){
    // Returns -1 when there is no live abduction, so callers can skip this target before using the
    // value.
    if(!ship.hasDispatched || ship.isBlowedUp || ship.isBlowingUp || ship.isBlowingUp2 ||
       b == null || !b.hasAnimal() || !b.tractorBeaming) return -1;
    // Each mothership class has its own capture height: Caldera and WaveMothership
    // at a fixed offset from the ship, other UAPs from animalCaptureY(). Urgency is
    // how far the animal has risen from the ground towards that point (0..1).
    float captureY = ship instanceof Caldera ? ship.loc.y + 115
                   : ship instanceof WaveMothership ? ship.loc.y + 60
                   : ship.animalCaptureY(b);
    float groundY = b.animalActualY() - b.animalY;
    // Urgency is the share of the lift already done, clamped to 0..1; animalY grows more negative
    // as the animal rises. For example, ground at 500, capture point at 300 and animalY at -100
    // gives 100 / 200 = 0.5. max(1, ...) keeps the divisor positive when the capture point is at
    // or below the ground.
    return constrain(-b.animalY / max(1, groundY - captureY), 0, 1);
  }

  public int drawAbductionWarnings(float mapScale){
    if(tutorialActive() || attractActive || levelPassed || levelFailed) return 0;
    int threats = 0;
    pushStyle();
    ellipseMode(CENTER);
    for(UAP ship : UAPs){
      for(int targetIndex = 0; targetIndex < abductionTargetCount(ship); targetIndex++){
        Block b = abductionTargetAt(ship, targetIndex);
        float urgency = abductionUrgency(ship, b);
        if(urgency < 0) continue;
        threats++;
        // Grid coordinates are offset by the grid size and doubled to fit the minimap's scale.
        float x = (b.x + lvl.gridWidth) * 2, y = (b.z + lvl.gridDepth) * 2;
        // The pulse speeds up with urgency, from 0.004 to 0.012 radians per ms.
        float pulse = 0.5f + 0.5f * sin(rewardTime * (0.004f + urgency * 0.008f));
        // Colour shifts from orange to red as urgency nears 1. Dividing by mapScale keeps the line
        // width the same on screen at any map zoom.
        stroke(255,190 * (1 - urgency),70,180); strokeWeight(1.5f / mapScale);
        line(mapPositionX()*2, mapPositionZ()*2, x, y);
        noFill();
        ellipse(x, y, (12 + 8*pulse)/mapScale, (12 + 8*pulse)/mapScale);
        fill(255,190 * (1 - urgency),70); noStroke();
        ellipse(x,y,5/mapScale,5/mapScale);
      }
    }
    popStyle();
    return threats;
  }

  public void drawFinalEnemyMarkers(float mapScale){
    if(!finalEnemyGuidance()) return;
    pushStyle();
    ellipseMode(CENTER);
    for(UAP u : UAPs){
      if(!u.hasDispatched || u.isBlowedUp || u.isBlowingUp || u.isBlowingUp2)
        continue;
      // World position is turned into grid cells and clamped to the minimap, so off-map ships are
      // pinned to its edge.
      float x = constrain((u.loc.x / lvl.cubeSize + mapPositionX()) * 2, 0, lvl.gridWidth * 4);
      float y = constrain((u.loc.z / lvl.cubeSize + mapPositionZ()) * 2, 0, lvl.gridDepth * 4);
      float pulse = 12 + 4 * sin(rewardTime * 0.006f);
      stroke(255,225,100,150); strokeWeight(1/mapScale);
      line(mapPositionX() * 2, mapPositionZ() * 2, x, y);
      noFill(); stroke(255,225,100);
      ellipse(x,y,pulse/mapScale,pulse/mapScale);
      noStroke(); fill(255,225,100);
      ellipse(x,y,5/mapScale,5/mapScale);
    }
    popStyle();
  }

  //used to display "360 degree camera control" yes/no on menu.
  public String getFull360Text(){ return "360° " + tr(full360Controls ? "ON" : "OFF"); }

  public void createSettingsMenuItems(){
    // Array slots match menuItem.index and the handler's case numbers. Items built at (0, 0) are
    // placed later by layoutSettingsSections().
    settingsMenuItems = new menuItem[18];
    settingsMenuItems[SETTINGS_MENU_ID_QUADDIE] = new menuItem(0, 0, SETTINGS_MENU_ID_QUADDIE, getQuaddieExclamationsText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_SOUNDTOGGLE] = new menuItem(0,height/4 - 660,SETTINGS_MENU_ID_SOUNDTOGGLE,getSoundText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_MUSICTOGGLE] = new menuItem(0,height/4 - 610,SETTINGS_MENU_ID_MUSICTOGGLE,getMusicText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_SOUNDVOLUME] = new menuItem(0,height/4 - 560,SETTINGS_MENU_ID_SOUNDVOLUME,getSoundVolText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_MUSICVOLUME] = new menuItem(0,height/4 - 510,SETTINGS_MENU_ID_MUSICVOLUME,getMusicVolText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_INVERTMOVEX] = new menuItem(0,height/4 - 460,SETTINGS_MENU_ID_INVERTMOVEX,getInvertMovementXText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_INVERTMOVEZ] = new menuItem(0,height/4 - 410,SETTINGS_MENU_ID_INVERTMOVEZ,getInvertMovementZText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_INVERTTILT] = new menuItem(0,height/4 - 360,SETTINGS_MENU_ID_INVERTTILT,getInvertTiltText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_LOOKSENSITIVITY] = new menuItem(0,height/4 - 310,SETTINGS_MENU_ID_LOOKSENSITIVITY,getLookSensitivityText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_GAMEFONTSIZE] = new menuItem(0,height/4 - 260,SETTINGS_MENU_ID_GAMEFONTSIZE,getGameFontSizeText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_GAMEDIFFICULTY] = new menuItem(0,height/4 - 210,SETTINGS_MENU_ID_GAMEDIFFICULTY,getGameDifficultyText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_CURRENTLEVEL] = new menuItem(0,height/4 - 160,SETTINGS_MENU_ID_CURRENTLEVEL,getCurrentLevelText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_DISPLAYPREF] = new menuItem(0,height/4 - 110,SETTINGS_MENU_ID_DISPLAYPREF,getDisplayPrefText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_RESOLUTION] = new menuItem(0,height/4 - 60,SETTINGS_MENU_ID_RESOLUTION,getWindowedResolutionText(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_SAVEANDBACK] = new menuItem(0,height/4,SETTINGS_MENU_ID_SAVEANDBACK,"SAVE & GO BACK", settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_NOTE] = new menuItem(0,height/4 + 100,SETTINGS_MENU_ID_NOTE,"Display and resolution changes require a restart.", settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_LANGUAGE] = new menuItem(0, 0, SETTINGS_MENU_ID_LANGUAGE, tr("Language") + " / Language: " + languageName(), settingsMenuTextSize);
    settingsMenuItems[SETTINGS_MENU_ID_FULL360] = new menuItem(0, 0, SETTINGS_MENU_ID_FULL360, getFull360Text(), settingsMenuTextSize);
    layoutSettingsSections();
  }

  public void updateCurrentLevelSettingsItem(){
    // createSettingsMenuItems() must have run before this.
    settingsMenuItems[SETTINGS_MENU_ID_CURRENTLEVEL].text = getCurrentLevelText();
  }

  //used to display the preferred display and the available displays on menu.
  public String getDisplayPrefText(){
    String availableDisplays = "";
    for (int i = 0; i < displayCount; i++) {
      availableDisplays += Integer.toString(i + 1) + ", ";
    }
    // Drops the trailing ", "; for 3 displays the result is "1, 2, 3". This expects displayCount
    // to be at least 1.
    availableDisplays = availableDisplays.substring(0, availableDisplays.length() - 2);
    return tr("Display: {0} · Available: {1}", preferredDisplay, availableDisplays);
  }

  public String getWindowedResolutionText(){
    return tr("Resolution: {0}",
        (resolutionWidth == 9999 ? tr("Full screen") : resolutionWidth + " x " + resolutionHeight));
  }

  //used to display "Sound enabled" yes/no on menu.
  public String getSoundText(){
    return tr("Sound {0}", tr(soundOn ? "ON" : "OFF"));
  }

  public String getQuaddieExclamationsText(){
    return tr("Quaddie exclamations {0}", tr(quaddieExclamationsOn ? "ON" : "OFF"));
  }

  public void toggleQuaddieExclamations(){
    quaddieExclamationsOn = !quaddieExclamationsOn;
    prefs.setBoolean("quaddieExclamationsOn", quaddieExclamationsOn);
    // Turning exclamations off also stops any that are playing.
    if(!quaddieExclamationsOn) stopQuaddieReactions();
    settingsMenuItems[SETTINGS_MENU_ID_QUADDIE].text = getQuaddieExclamationsText();
  }

  //used to display "Music enabled" yes/no on menu.
  public String getMusicText(){
    return tr("Music {0}", tr(musicOn ? "ON" : "OFF"));
  }

  //used to display "Sound volume" 10-100% value on menu.
  public String getSoundVolText(){
    return tr("Sound volume {0}", round(soundVolume*100) + "%");
  }

  //used to display "Music volume" 10-100% value on menu.
  public String getMusicVolText(){
    return tr("Music volume {0}", round(musicVolume*100) + "%");
  }

  //used to display "Invert movement X" yes/no on menu.
  public String getInvertMovementXText(){
    return tr("Invert movement X {0}", tr(invertMovementX ? "ON" : "OFF"));
  }

  //used to display "Invert movement Z" yes/no on menu.
  public String getInvertMovementZText(){
    return tr("Invert movement Z {0}", tr(invertMovementZ ? "ON" : "OFF"));
  }

  //used to display "Invert tilt" yes/no on menu.
  public String getInvertTiltText(){
    return tr("Invert tilt {0}", tr(invertTilt ? "ON" : "OFF"));
  }


  public int getLookSensitivityPercent(){
    // A sensitivity of 0.4 is shown as 100%, so 0.1 shows as 25%.
    return round(lookSensitivity / 0.4f * 100);
  }

  public String getLookSensitivityText(){
    return tr("Look sensitivity {0}", getLookSensitivityPercent() + "%");
  }

  public void advanceLookSensitivity(){
    // Rounds the current percent down to a multiple of 10, then steps up by 10, wrapping past 100
    // back to 10. For example, 37% becomes 40%, and 100% becomes 10%.
    int nextPercent = ((getLookSensitivityPercent() / 10) + 1) * 10;
    if(nextPercent > 100) nextPercent = 10;
    lookSensitivity = nextPercent * 0.4f / 100;
  }

  // Campaign difficulty
  public String getGameDifficultyText(){
    return waveAttack ? tr("Difficulty is fixed in Wave Attack")
        : tr("Game difficulty {0}", tr(gameDifficulty.label));
  }

  public String getGameFontSizeText(){
    return tr("Game font size {0}", tr(gameFontSize == 24 ? "Small"
        : gameFontSize == 48 ? "Medium" : "Large"));
  }

  public String getCurrentLevelText(){
    // The level after the highest passed one is available, capped at the last one. For example,
    // with no level passed (-1) the highest available is 0.
    return waveAttack ? tr("Wave {0} · Highest available: {1}", level,
        highestWavePassed + (highestWavePassed + 1 == waveAttackLevelCount ? 0 : 1))
        : tr("Level {0} · Highest available: {1}", level,
            highestLevelPassed + (highestLevelPassed + 1 == levels.length ? 0 : 1));
  }

  // The settings screen is drawn in labelled sections; the menu items themselves
  // remain in one array, so their click indices stay the same.
  public void settingsMenu(){
    cam.beginHUD();
    background(0);
    translate(width/2, height/2);
    textFont(gameFont);
    textSize(min(56, height * 0.055f));
    textAlign(CENTER);
    uiText("Settings", 0, -height * 0.43f);
    drawSettingsSections();
    for(menuItem mi : settingsMenuItems){
      if(mi == null) continue;
      if(mi.mouseOver(mouseX,mouseY))
        mi.display(g,true);
      else
        mi.display(g,false);
    }
    drawStars(g);
    cam.endHUD();
  }

  public void settingsMenuHandler(){
    int selectedIndex = -1;
    for(menuItem mi : settingsMenuItems){
      // If items overlap, the last one under the mouse wins. No hit leaves -1, which ends in the
      // default branch.
      if(mi.mouseOver(mouseX,mouseY)){
        selectedIndex = mi.index;
      }
    }
    switch (selectedIndex) {
      case SETTINGS_MENU_ID_DISPLAYPREF: // Preferred display select
        preferredDisplay++;
        // preferredDisplay is 1-based and wraps after the last available display.
        if(preferredDisplay > displayCount){
          preferredDisplay = 1;
        }
        prefs.setInt("preferredDisplay", preferredDisplay);
        settingsMenuItems[SETTINGS_MENU_ID_DISPLAYPREF].text = getDisplayPrefText();
        break;
      case SETTINGS_MENU_ID_RESOLUTION: // Windowed resolution
        // Widths step through a fixed cycle. 9999 stands for full screen, and any width outside
        // the cycle resets to 1920 x 1080.
        if(resolutionWidth==1024){resolutionWidth = 1280;resolutionHeight = 720;}
        else if(resolutionWidth==1280){resolutionWidth = 1366;resolutionHeight = 768;}
        else if(resolutionWidth==1366){resolutionWidth = 1920;resolutionHeight = 1080;}
        else if(resolutionWidth==1920){resolutionWidth = 2560;resolutionHeight = 1440;}
        else if(resolutionWidth==2560){resolutionWidth = 3840;resolutionHeight = 2160;}
        else if(resolutionWidth==3840){resolutionWidth = 9999;resolutionHeight = 9999;}
        else if(resolutionWidth==9999){resolutionWidth = 1024;resolutionHeight = 768;}
        else{resolutionWidth = 1920;resolutionHeight = 1080;}
        prefs.setInt("resolutionWidth", resolutionWidth);
        prefs.setInt("resolutionHeight", resolutionHeight);
        settingsMenuItems[SETTINGS_MENU_ID_RESOLUTION].text = getWindowedResolutionText();
        break;
      case SETTINGS_MENU_ID_SOUNDTOGGLE: // Sound on/off
        soundOn = !soundOn;
        prefs.setBoolean("soundOn", soundOn);
        settingsMenuItems[SETTINGS_MENU_ID_SOUNDTOGGLE].text = getSoundText(); // Reset menu text
        break;
      case SETTINGS_MENU_ID_MUSICTOGGLE: // Music on/off
        musicOn = !musicOn;
        prefs.setBoolean("musicOn", musicOn);
        settingsMenuItems[SETTINGS_MENU_ID_MUSICTOGGLE].text = getMusicText(); // Reset menu text
        if(!musicOn){
          // Turning music off also drops any paused or resumed music.
          playerPausedSong = null;
          resumedMusicTail = null;
          if(sndMenuAmbience != null) sndMenuAmbience.stop();
          if(currentSong != null) currentSong.stop();
        }
        break;
      case SETTINGS_MENU_ID_SOUNDVOLUME: // Sound volume
        soundVolume = soundVolume + 0.1f;
        // The stored value is rounded to two decimals so that repeated 0.1 steps do not pile up
        // float error. The wrap check uses the unrounded sum, and anything above 1 restarts at
        // 0.1.
        float roundedValue = round(soundVolume * pow(10, 2)) / pow(10, 2);
        if(soundVolume > 1){
          soundVolume = 0.1f;
        }else{
          soundVolume = roundedValue;
        }
        prefs.setFloat("soundVolume", soundVolume);
        settingsMenuItems[SETTINGS_MENU_ID_SOUNDVOLUME].text = getSoundVolText(); // Reset menu text
        break;
      case SETTINGS_MENU_ID_MUSICVOLUME: // Music volume
        musicVolume = musicVolume + 0.1f;
        float roundedValue1 = round(musicVolume * pow(10, 2)) / pow(10, 2);
        if(musicVolume > 1){
          musicVolume = 0.1f;
        }else{
          musicVolume = roundedValue1;
        }
        prefs.setFloat("musicVolume", musicVolume);
        settingsMenuItems[SETTINGS_MENU_ID_MUSICVOLUME].text = getMusicVolText(); // Reset menu text
        break;
      case SETTINGS_MENU_ID_INVERTMOVEX: // Invert X On or off
        invertMovementX = !invertMovementX;
        prefs.setBoolean("invertMovementX", invertMovementX);
        settingsMenuItems[SETTINGS_MENU_ID_INVERTMOVEX].text = getInvertMovementXText(); // Reset menu text
        break;
      case SETTINGS_MENU_ID_INVERTMOVEZ: // Invert Z On or off
        invertMovementZ = !invertMovementZ;
        prefs.setBoolean("invertMovementZ", invertMovementZ);
        settingsMenuItems[SETTINGS_MENU_ID_INVERTMOVEZ].text = getInvertMovementZText(); // Reset menu text
        break;
      case SETTINGS_MENU_ID_INVERTTILT: // Invert tilt
        invertTilt = !invertTilt;
        prefs.setBoolean("invertTilt", invertTilt);
        settingsMenuItems[SETTINGS_MENU_ID_INVERTTILT].text = getInvertTiltText();
        break;
      case SETTINGS_MENU_ID_LOOKSENSITIVITY: // Look sensitivity
        advanceLookSensitivity();
        prefs.setFloat("lookSensitivity", lookSensitivity);
        settingsMenuItems[SETTINGS_MENU_ID_LOOKSENSITIVITY].text = getLookSensitivityText();
        break;
      case SETTINGS_MENU_ID_GAMEFONTSIZE: // Game font size
        // A size other than 24, 48 or 72 is left unchanged, although the menu text shows it as
        // "Large".
        switch(gameFontSize){
          case 24: gameFontSize = 48; break;
          case 48: gameFontSize = 72; break;
          case 72: gameFontSize = 24; break;
        }
        prefs.setInt("gameFontSize", gameFontSize);
        settingsMenuItems[SETTINGS_MENU_ID_GAMEFONTSIZE].text = getGameFontSizeText();
        break;
      case SETTINGS_MENU_ID_GAMEDIFFICULTY: // Campaign difficulty
        // Clicks are ignored in Wave Attack, where difficulty is fixed.
        if(!waveAttack){
          toggleCampaignDifficulty();
          prefs.setInt("gameDifficulty", gameDifficulty.preference);
          settingsMenuItems[SETTINGS_MENU_ID_GAMEDIFFICULTY].text = getGameDifficultyText();
        }
        break;
      case SETTINGS_MENU_ID_CURRENTLEVEL: // Select starting level/wave, up to the highest one unlocked.
        if(waveAttack)
          level = level < highestWavePassed+(highestWavePassed + 1 == waveAttackLevels.length ? 0 : 1) ? level+1 : 0;
        else
          level = level < highestLevelPassed+(highestLevelPassed + 1 == levels.length ? 0 : 1) ? level+1 : 0;
        // Changing the start level drops any game in progress and clears pause, so the next start
        // uses the new level.
        gameInProgress = false;
        paused = false;
        // Only the campaign start level is stored; the Wave Attack start wave is not persisted.
        if(!waveAttack) prefs.setInt("level", level);
        settingsMenuItems[SETTINGS_MENU_ID_CURRENTLEVEL].text = getCurrentLevelText();
        break;
      case SETTINGS_MENU_ID_LANGUAGE:
        showLanguagePicker();
        break;
      case SETTINGS_MENU_ID_SAVEANDBACK: // Save and go back to title screen
        // Prefs are written to disk only here; the other cases change them in memory only.
        saveSettings(prefs);
        backToTitleScreen();
        break;
      case SETTINGS_MENU_ID_FULL360: // 360° camera control
        full360Controls = !full360Controls;
        // Switching the mode resets the view rotation.
        pitch = 0; yaw = 0; cam.setRotations(0, 0, 0);
        prefs.setBoolean("full360Controls", full360Controls);
        settingsMenuItems[SETTINGS_MENU_ID_FULL360].text = getFull360Text();
        break;
      case SETTINGS_MENU_ID_QUADDIE:
        toggleQuaddieExclamations();
        break;
      default:
        return;
    }
  }

  public String getSettingsPath(){
    String userDir = System.getProperty("user.home");
    String fileSeparator = System.getProperty("file.separator");
    String dataDir = userDir + fileSeparator + ".n0rad";
    File prefsDirFile = new File(dataDir);
      // The settings folder is created on first use, so later writes have a directory to go into.
      if(!prefsDirFile.exists()){
        prefsDirFile.mkdirs();
      }
    return dataDir + fileSeparator + "settings.json";
  }

	public void saveSettings(JSONObject settings) {
		String path = getSettingsPath();
		saveJSONObject(settings, path);
	}

	public JSONObject loadSettings() {
		String path = getSettingsPath();
		File f = new File(path);
		if (f.exists()) {
			return loadJSONObject(path);
		}
		return new JSONObject();
	}

	/**
	 * A missing settings file yields an empty object, so every default below applies. The boxed
	 * Boolean settings stay null until this runs.
	 */
	public void getSettings() {
		prefs = loadSettings();
		playerStatistics = prefs.hasKey("playerStatistics") ? prefs.getJSONObject("playerStatistics") : new JSONObject();
		musicOn = prefs.getBoolean("musicOn", false);
		soundOn = prefs.getBoolean("soundOn", true);
		quaddieExclamationsOn = prefs.getBoolean("quaddieExclamationsOn", true);
		devMode = prefs.getBoolean("devMode", false);
		soundVolume = prefs.getFloat("soundVolume", 1.0f);
		musicVolume = prefs.getFloat("musicVolume", 0.7f);
		invertMovementX = prefs.getBoolean("invertMovementX", false);
		invertMovementZ = prefs.getBoolean("invertMovementZ", false);
		full360Controls = prefs.getBoolean("full360Controls", true);
		invertTilt = prefs.getBoolean("invertTilt", false);
		lookSensitivity = prefs.getFloat("lookSensitivity", 0.1f);
		gameDifficulty = GameDifficulty.fromPreference(
			prefs.getInt("gameDifficulty", 0)
		);
		gameFontSize = prefs.getInt("gameFontSize", 48);
		preferredDisplay = prefs.getInt("preferredDisplay", 1);
		resolutionWidth = prefs.getInt("resolutionWidth", 9999);
		resolutionHeight = prefs.getInt("resolutionHeight", 9999);
		highestLevelPassed = prefs.getInt("highestLevelPassed", -1);
		highestWavePassed = prefs.getInt("highestWavePassed", -1);
		level = validStoryLevel(prefs.getInt("level", 0));
	}
	/**
	 * This only rewrites prefs and the file. The display fields keep their current values until
	 * getSettings is called again.
	 */
	public void resetDisplaySettings() {
		prefs.setInt("gameFontSize", 48);
		prefs.setInt("preferredDisplay", 1);
		prefs.setInt("resolutionWidth", 1920);
		prefs.setInt("resolutionHeight", 1080);
		saveSettings(prefs);
	}
	/**
	 * The panel is 44% of the width, capped at 90% of the height. At 1920x1080 that is min(844.8,
	 * 972) = 844.8.
	 */
	public float settingsPanelWidth() {
		return min(width * 0.44f, height * 0.90f);
	}
	public float settingsPanelX(int section) {
		// Even sections sit left of the centre and odd sections sit right of it. At 1920x1080 the
		// gap is 48, so x = ±(844.8 + 48) / 2 = ±446.4.
		int side = (section % 2 == 0) ? -1 : 1;
		float gap = width * 0.025f;
		return side * (settingsPanelWidth() + gap) / 2;
	}
	public float settingsPanelTop(int section) {
		// Sections 0 and 1 form the top row and sections 2 and 3 the bottom row. At 1080 high
		// these start at y = -378 and y = 70.2.
		return height * (section < 2 ? -0.35f : 0.065f);
	}
	public void layoutSettingsSections() {
		for (int section = 0; section < settingsSections.length; section++) {
			int[] rows = settingsSections[section];
			for (int row = 0; row < rows.length; row++) {
				menuItem item = settingsMenuItems[rows[row]];
				item.x = round(settingsPanelX(section));
				// Rows start 0.110h below the panel top and are spaced 0.057h apart, which is
				// 61.56 px at 1080. A top panel (0.39h tall) fits five rows, and a bottom panel
				// (0.27h) fits three.
				item.y = round(settingsPanelTop(section) + height * (0.110f + row * 0.057f));
				item.textSize = (int) min(38, height * 0.036f);
				item.maxTextWidth = settingsPanelWidth() - height * 0.045f;
			}
		}
		// This must run after the section loop so it overrides any placement item 13 got there.
		// Item 13 is found by its index field, while item 14 below is found by its array position.
		for (menuItem item : settingsMenuItems) {
			if (item.index == SETTINGS_MENU_ID_SAVEANDBACK) {
				item.y = round(height * 0.41f);
				item.textSize = (int) min(44, height * 0.042f);
			}
		}
		settingsMenuItems[SETTINGS_MENU_ID_NOTE].y = round(height * 0.465f);
		settingsMenuItems[SETTINGS_MENU_ID_NOTE].textSize = (int) min(22, height * 0.023f);
		// This is reapplied on every layout, so item 14 always stays disabled.
		settingsMenuItems[SETTINGS_MENU_ID_NOTE].enabled = false;
	}
	public void drawSettingsSections() {
		pushStyle();
		rectMode(CORNER);
		textAlign(CENTER);
		for (int section = 0; section < settingsSections.length; section++) {
			float panelWidth = settingsPanelWidth();
			float x = settingsPanelX(section);
			float top = settingsPanelTop(section);
			fill(13, 25, 29);
			stroke(65, 105, 99);
			strokeWeight(max(1, height * 0.0015f));
			// Top panels are 0.39h tall and bottom panels 0.27h. At 1080 the top panel ends at
			// 43.2, which is above where the bottom row starts at 70.2.
			rect(x - panelWidth / 2, top, panelWidth, height * (section < 2 ? 0.39f : 0.27f), height * 0.02f);
			fill(150, 255, 210);
			textSize(min(30, height * 0.032f));
			uiText(g, tr(settingsSectionTitles[section]), x, top + height * 0.050f, panelWidth * 0.90f);
		}
		popStyle();
	}

	// Objects
	PShape uap; // sphere UAP
	PShape uap2; // ring and core UAP
	PShape whiteUap; // white sphere UAP
	PShape whiteUap2; // white ring and core UAP
	PShape uapBullet; // UAP bullet
	PShape quaddieBolt; // quaddie shot
	PShape boostedBolt; // boosted quaddie shot
	PShape pigBolt; // pig shot
	PShape bossBolt; // boss shot

	/**
	 * The shapes capture textures, explosionSize and the tunnel fields when they are created.
	 * Those must be set before this is called, because later changes do not reach the built
	 * shapes.
	 */
	public void loadShapes() {
		uap = createShape(SPHERE, 50);
		uap.setStroke(false);
		uap.setTexture(uapTexture);
		createRingCoreUap();
		createWhiteRingCoreUap();
		whiteUap = createShape(SPHERE, 55);
		whiteUap.setStroke(false);
		whiteUap.setTexture(whiteTex);
		float explosionAlpha = 80;
		explosion = createShape(SPHERE, explosionSize);
		explosion.setStroke(false);
		explosion.setFill(color(255, 128, 0, explosionAlpha));
		explosion.setTexture(explosionTex);
		quaddieBolt = createBolt(4, 15, 5, 12, 78, color(12, 218, 170), color(225, 255, 250));
		boostedBolt = createBolt(4, 18, 6, 16, 90, color(255, 175, 18), color(255, 255, 206));
		pigBolt = createBolt(3, 12, 5, 10, 46, color(245, 125, 20), color(255, 235, 171));
		uapBullet = createBolt(3, 17, 6, 18, 34, color(244, 35, 54), color(255, 238, 166));
		bossBolt = createBolt(6, 24, 9, 22, 54, color(222, 32, 167), color(255, 244, 225));
		buildQuadcopter();
		tunnel = createTunnel();
	}

	public PShape createBolt(int points, float outerRadius, float innerRadius, float coneDepth, float bodyLength, int edgeColor, int tipColor) {
		PShape mesh = createShape();
		mesh.beginShape(TRIANGLES);
		mesh.noStroke();
		// This builds a star of points*2 rim vertices, alternating outer and inner radius, with an
		// angle step of PI/points. For example, points=4 gives 8 rim edges, one every 45°. Each
		// edge emits two triangles: one to the short front tip at +coneDepth and one to the long
		// tail at -bodyLength.
		for (int i = 0; i < points * 2; i++) {
			float angleA = PI * i / points;
			float angleB = PI * (i + 1) / points;
			float radiusA = i % 2 == 0 ? outerRadius : innerRadius;
			float radiusB = i % 2 == 0 ? innerRadius : outerRadius;
			float startX = cos(angleA) * radiusA;
			float startY = sin(angleA) * radiusA;
			float endX = cos(angleB) * radiusB;
			float endY = sin(angleB) * radiusB;
			mesh.fill(tipColor);
			mesh.vertex(0, 0, coneDepth);
			mesh.fill(edgeColor);
			mesh.vertex(startX, startY, 0);
			mesh.vertex(endX, endY, 0);
			mesh.fill(tipColor);
			mesh.vertex(0, 0, -bodyLength);
			mesh.fill(edgeColor);
			// The tail triangle lists its rim vertices in reverse order, so it winds the opposite
			// way to the tip triangle and both face outward.
			mesh.vertex(endX, endY, 0);
			mesh.vertex(startX, startY, 0);
		}
		mesh.endShape();
		return mesh;
	}

	public void drawBolt(PShape model, PVector position, float vx, float vy, float vz) {
		pushMatrix();
		translate(position.x, position.y, position.z);
		// These rotations turn the model's +Z axis, which is its cone tip, to point along the
		// velocity. When the velocity is zero, atan2(0, 0) is 0, so the bolt is drawn unrotated.
		rotateY(atan2(vx, vz));
		rotateX(-atan2(vy, sqrt(vx * vx + vz * vz)));
		shape(model);
		popMatrix();
	}

	// Ring and core UAP
	public void createRingCoreUap() {
		uap2 = createShape(GROUP);
		ring = createShape(GROUP);
		// This local count shadows the tunnel's segments field, so the ring always has 24 pieces
		// whatever the tunnel uses.
		int segments = 24;
		float r = 80;
		for (int i = 0; i < segments; i++) {
			float a = TWO_PI * i / segments;
			PShape seg = createShape(BOX, 15, 8, 30);
			seg.translate(cos(a) * r, sin(a) * r, 0);
			seg.rotate(a, 0, 0, 1);
			seg.setTexture(ringTex);
			seg.setStroke(false);
			ring.addChild(seg);
		}
		uap2.addChild(ring);
		core = createShape(SPHERE, 25);
		core.setTexture(coreTex);
		core.setStroke(false);
		uap2.addChild(core);
	}

	public void createWhiteRingCoreUap() {
		whiteUap2 = createShape(GROUP);
		whiteRing = createShape(GROUP);
		int segments = 24;
		float r = 80;
		for (int i = 0; i < segments; i++) {
			float a = TWO_PI * i / segments;
			PShape seg = createShape(BOX, 15, 8, 30);
			seg.translate(cos(a) * r, sin(a) * r, 0);
			seg.rotate(a, 0, 0, 1);
			seg.setTexture(whiteTex);
			seg.setStroke(false);
			whiteRing.addChild(seg);
		}
		whiteUap2.addChild(whiteRing);
		whiteCore = createShape(SPHERE, 25);
		whiteCore.setTexture(whiteTex);
		whiteCore.setStroke(false);
		whiteUap2.addChild(whiteCore);
	}

	public PShape createTunnel() {
		PShape sh = createShape();
		sh.beginShape(QUADS);
		sh.noStroke();
		for (int i = 0; i < segments; i++) {
			// Each segment spans 320 units along -Z. The centre drifts on sine and cosine curves
			// with amplitudes 120 and 90.
			float z0 = -i * 320;
			float z1 = -(i + 1) * 320;
			PVector c0 = new PVector(sin(i * 0.1f) * 120, cos(i * 0.07f) * 90, z0);
			// c1 uses the same formula as the next segment's c0, so adjacent rings share their
			// edge and leave no gap.
			PVector c1 = new PVector(sin((i + 1) * 0.1f) * 120, cos((i + 1) * 0.07f) * 90, z1);
			for (int s = 0; s < sides; s++) {
				float a0 = TWO_PI * s / sides;
				float a1 = TWO_PI * (s + 1) / sides;
				PVector p0 = ringPoint(c0, a0, radius);
				PVector p1 = ringPoint(c0, a1, radius);
				PVector p2 = ringPoint(c1, a1, radius);
				PVector p3 = ringPoint(c1, a0, radius);
				// Alternating on i + s gives a checkerboard of colorA and colorB.
				boolean alt = ((i + s) % 2 == 0);
				sh.fill(alt ? colorA : colorB);
				sh.vertex(p0.x, p0.y, p0.z);
				sh.vertex(p1.x, p1.y, p1.z);
				sh.vertex(p2.x, p2.y, p2.z);
				sh.vertex(p3.x, p3.y, p3.z);
			}
		}
		sh.endShape();
		return sh;
	}

	public PVector ringPoint(PVector c, float angle, float r) {
		return new PVector(c.x + cos(angle) * r, c.y + sin(angle) * r, c.z);
	}

	public PShape createTexturedBox(float w, float h, float d, PImage tex) {
		PShape box = createShape();
		box.beginShape(QUADS);
		box.noStroke();
		box.texture(tex);
		float x = w * 0.5f;
		float y = h * 0.5f;
		float z = d * 0.5f;
		// The 0..1 texture coordinates map the whole image onto each face. This only works under
		// textureMode(NORMAL); in the default IMAGE mode they address a single pixel.
		box.vertex(-x, -y, z, 0, 0);
		box.vertex( x, -y, z, 1, 0);
		box.vertex( x,  y, z, 1, 1);
		box.vertex(-x,  y, z, 0, 1);
		box.vertex( x, -y,-z, 0, 0);
		box.vertex(-x, -y,-z, 1, 0);
		box.vertex(-x,  y,-z, 1, 1);
		box.vertex( x,  y,-z, 0, 1);
		box.vertex( x, -y, z, 0, 0);
		box.vertex( x, -y,-z, 1, 0);
		box.vertex( x,  y,-z, 1, 1);
		box.vertex( x,  y, z, 0, 1);
		box.vertex(-x, -y,-z, 0, 0);
		box.vertex(-x, -y, z, 1, 0);
		box.vertex(-x,  y, z, 1, 1);
		box.vertex(-x,  y,-z, 0, 1);
		box.vertex(-x, -y,-z, 0, 0);
		box.vertex( x, -y,-z, 1, 0);
		box.vertex( x, -y, z, 1, 1);
		box.vertex(-x, -y, z, 0, 1);
		box.vertex(-x,  y, z, 0, 0);
		box.vertex( x,  y, z, 1, 0);
		box.vertex( x,  y,-z, 1, 1);
		box.vertex(-x,  y,-z, 0, 1);
		box.endShape();
		return box;
	}

	/**
	 * The cube is centred in x and z but runs from y = 0 to y = depth, so it is not centred on its
	 * origin vertically.
	 */
	public void drawTexturedCube(float side, PImage textureImg, float depth) {
		// ambient() marks the renderer as having an explicit ambient colour, and while that flag
		// is set, later fill() calls stop updating ambient. The flag is saved here and restored
		// after popStyle so callers keep their previous ambient behaviour.
		boolean hadExplicitAmbient = g.setAmbient;
		pushStyle();
		fill(255);
		ambient(255);
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		texture(textureImg);

		//Front face: Origin @ y = 0.0f;
		vertex(-halfSide, 0.0f, +halfSide, 0.0f, 0.0f);
		vertex(+halfSide, 0.0f, +halfSide, 1.0f, 0.0f);
		vertex(+halfSide, depth, +halfSide, 1.0f, 1.0f);
		vertex(-halfSide, depth, +halfSide, 0.0f, 1.0f);

		//Back face: Origin @ y = 0.0f;
		vertex(-halfSide, 0.0f, -halfSide, 0.0f, 0.0f);
		vertex(+halfSide, 0.0f, -halfSide, 1.0f, 0.0f);
		vertex(+halfSide, depth, -halfSide, 1.0f, 1.0f);
		vertex(-halfSide, depth, -halfSide, 0.0f, 1.0f);

		//Side faces: Origin @ y = 0.0f;
		vertex(-halfSide, 0.0f, -halfSide, 0.0f, 0.0f);
		vertex(-halfSide, 0.0f, +halfSide, 1.0f, 0.0f);
		vertex(-halfSide, depth, +halfSide, 1.0f, 1.0f);
		vertex(-halfSide, depth, -halfSide, 0.0f, 1.0f);

		vertex(+halfSide, 0.0f, -halfSide, 0.0f, 0.0f);
		vertex(+halfSide, 0.0f, +halfSide, 1.0f, 0.0f);
		vertex(+halfSide, depth, +halfSide, 1.0f, 1.0f);
		vertex(+halfSide, depth, -halfSide, 0.0f, 1.0f);

		//Bottom face: @ y = 0.0f;
		vertex(-halfSide, 0.0f, -halfSide, 0.0f, 0.0f);
		vertex(+halfSide, 0.0f, -halfSide, 1.0f, 0.0f);
		vertex(+halfSide, 0.0f, +halfSide, 1.0f, 1.0f);
		vertex(-halfSide, 0.0f, +halfSide, 0.0f, 1.0f);

		//Top face: @ y = depth;
		vertex(-halfSide, depth, -halfSide, 0.0f, 0.0f);
		vertex(+halfSide, depth, -halfSide, 1.0f, 0.0f);
		vertex(+halfSide, depth, +halfSide, 1.0f, 1.0f);
		vertex(-halfSide, depth, +halfSide, 0.0f, 1.0f);

		endShape();
		popStyle();
		g.setAmbient = hadExplicitAmbient;
	}

	public void drawIncompleteCube(float side, PImage textureImg, float depth) {
		drawTexturedCube(side, textureImg, depth);
	}

	// BASES
	public void drawFlat(float side, int textureIdx, float y1, float y2, float y3, float y4) {
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		// Any index outside 0..3 matches no case, so the current fill is kept.
		switch (textureIdx) {
			case 0: // green e.g, forest
				fill(34, 139, 34);
				break;
			case 1: // red e.g., cities
				fill(255, 0, 0);
				break;
			case 2: // grey e.g., mountains
				fill(112, 128, 144);
				break;
			case 3: //Sand-colored e.g., desert
				fill(195, 176, 145);
				break;
		}
		vertex(-halfSide, y1, -halfSide, 0, 0);
		vertex(+halfSide, y2, -halfSide, 1, 0);
		vertex(+halfSide, y3, +halfSide, 1, 1);
		vertex(-halfSide, y4, +halfSide, 0, 1);
		endShape();
	}

	//Single-textured base
	public void drawFlat(float side, PImage textureImg, float y1, float y2, float y3, float y4) {
		boolean hadExplicitAmbient = g.setAmbient;
		pushStyle();
		fill(255);
		ambient(255);
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		texture(textureImg);
		vertex(-halfSide, y1, -halfSide, 0, 0);
		vertex( halfSide, y2, -halfSide, 1, 0);
		vertex( halfSide, y3,  halfSide, 1, 1);
		vertex(-halfSide, y4,  halfSide, 0, 1);
		endShape();
		popStyle();
		g.setAmbient = hadExplicitAmbient;
	}

	public void drawTexturedFlatWithWaterSometimes(float side, PImage textureImg, float y1, float y2, float y3, float y4, boolean drawWater, float waterY1, float waterY2, float waterY3, float waterY4) {
		boolean hadExplicitAmbient = g.setAmbient;
		pushStyle();
		fill(255);
		ambient(255);
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		texture(textureImg);
		vertex(-halfSide, y1, -halfSide, 0, 0);
		vertex( halfSide, y2, -halfSide, 1, 0);
		vertex( halfSide, y3,  halfSide, 1, 1);
		vertex(-halfSide, y4,  halfSide, 0, 1);
		endShape();
		popStyle();
		g.setAmbient = hadExplicitAmbient;
		// The water is drawn after the ground so its translucent quad blends over it. The water
		// fill is set outside pushStyle, so it remains the current fill after this returns.
		if (drawWater) {
			beginShape(QUADS);
			fill(0, 128, 255, 64);
			vertex(-halfSide, waterY1, -halfSide);
			vertex(halfSide,  waterY2,  -halfSide);
			vertex(halfSide,  waterY3, halfSide);
			vertex(-halfSide, waterY4, halfSide);
			endShape();
		}
	}

	public void drawWater(float side, float waterY1, float waterY2, float waterY3, float waterY4) {
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		fill(0, 128, 255, 64);
		vertex(-halfSide, waterY1, -halfSide, 0, 0);
		vertex(halfSide, waterY2, -halfSide, 1, 0);
		vertex(halfSide, waterY3, halfSide, 1, 1);
		vertex(-halfSide, waterY4, halfSide, 0, 1);
		endShape();
	}

	public void drawWaterWithColoredFlatBelow(float side, int textureIdx, float y1, float y2, float y3, float y4, float waterY1, float waterY2, float waterY3, float waterY4) {
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		// As in drawFlat, an index outside 0..3 keeps the current fill.
		switch (textureIdx) {
			case 0: // brown e.g, forest
				fill(60, 31, 2);
				break;
			case 1: // dark olive e.g., city
				fill(30, 35, 0);
				break;
			case 2: // dark brown e.g., mountains
				fill(60, 34, 20);
				break;
			case 3: // dark grey-brown e.g., desert
				fill(45, 30, 28);
				break;
		}
		vertex(-halfSide, y1, -halfSide, 0, 0);
		vertex(+halfSide, y2, -halfSide, 1, 0);
		vertex(+halfSide, y3, +halfSide, 1, 1);
		vertex(-halfSide, y4, +halfSide, 0, 1);
		endShape();
		beginShape(QUADS);
		fill(0, 128, 255, 127);
		vertex(-halfSide, waterY1, -halfSide, 0, 0);
		vertex(halfSide, waterY2, -halfSide, 1, 0);
		vertex(halfSide, waterY3, halfSide, 1, 1);
		vertex(-halfSide, waterY4, halfSide, 0, 1);
		endShape();
	}

	public void drawWaterWithTexturedFlatBelow(float side, int textureIdx, float y1, float y2, float y3, float y4, float waterY1, float waterY2, float waterY3, float waterY4) {
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		// textures has four entries, so an index outside 0..3 throws
		// ArrayIndexOutOfBoundsException.
		texture(textures[textureIdx]);
		vertex(-halfSide, y1, -halfSide, 0, 0);
		vertex(+halfSide, y2, -halfSide, 1, 0);
		vertex(+halfSide, y3, +halfSide, 1, 1);
		vertex(-halfSide, y4, +halfSide, 0, 1);
		endShape();
		beginShape(QUADS);
		fill(0, 128, 255, 127);
		vertex(-halfSide, waterY1, -halfSide, 0, 0);
		vertex(halfSide, waterY2, -halfSide, 1, 0);
		vertex(halfSide, waterY3, halfSide, 1, 1);
		vertex(-halfSide, waterY4, halfSide, 0, 1);
		endShape();
	}

  public void drawBoat(int rotY) {
    float boatLength = 80;
    float boatWidth = 100;
    float boatHeight = 20;
    // The rotation is applied to the current matrix and is not undone here. It carries into
    // whatever the caller draws next.
    rotateY(rotY);
    float zFront = -boatLength/2;
    float zBack = +boatLength/2;
    // Main wooden body
    fill(139, 69, 19); // Brown wood color
    beginShape();
    vertex(-boatWidth/2, 0, zFront);
    vertex(+boatWidth/2, 0, zFront);
    vertex(+boatWidth/2, 0, zBack);
    vertex(-boatWidth/2, 0, zBack);
    endShape(CLOSE);
    // Side walls to make it look hollow
    fill(160, 82, 45); // Lighter wood color
    // Left side wall
    beginShape();
    vertex(-boatWidth/2, 0, zFront);
    vertex(-boatWidth/2, 0, zBack);
    vertex(-boatWidth/2, -boatHeight, zBack);
    vertex(-boatWidth/2, -boatHeight, zFront);
    endShape(CLOSE);
    // Right side wall
    beginShape();
    vertex(+boatWidth/2, 0, zFront);
    vertex(+boatWidth/2, 0, zBack);
    vertex(+boatWidth/2, -boatHeight, zBack);
    vertex(+boatWidth/2, -boatHeight, zFront);
    endShape(CLOSE);
    // Front wall
    beginShape();
    vertex(-boatWidth/2, 0, zFront);
    vertex(+boatWidth/2, 0, zFront);
    vertex(+boatWidth/2, -boatHeight, zFront);
    vertex(-boatWidth/2, -boatHeight, zFront);
    endShape(CLOSE);
    // Back wall
    beginShape();
    vertex(-boatWidth/2, 0, zBack);
    vertex(+boatWidth/2, 0, zBack);
    vertex(+boatWidth/2, -boatHeight, zBack);
    vertex(-boatWidth/2, -boatHeight, zBack);
    endShape(CLOSE);
  }

  public void drawHealthPowerup() {
    // Remember if a material override was already active before drawing a powerup.
    boolean mat = g.setAmbient;
    pushStyle();
    noTint();  // Clear any tint for colored drawing
    // Set material color explicitly
    ambient(0, 0, 255);
    float crossSize = 64;
    float crossThickness = 24;
    float crossLength = 24;
    // Vertical arm
    pushMatrix();
    fill(0, 0, 255, 191);
    box(crossThickness, crossSize, crossLength);
    popMatrix();
    // Horizontal arm
    pushMatrix();
    rotateZ(HALF_PI);
    // Reuses the fill set for the first arm. pushMatrix saves only the transform, not the style.
    box(crossThickness, crossSize, crossLength);
    popMatrix();
    popStyle();
    // Restored after popStyle so the ambient() call above does not leave the material override
    // active for later drawing.
    g.setAmbient = mat;
  }

  public void drawFreezePowerup(float rotationAngle) {
    // Remember if a material override was already active before drawing a powerup.
    boolean mat = g.setAmbient;
    pushStyle();
    noTint();  // Clear any tint for colored drawing
    // Set light blue material color
    ambient(100, 150, 255);
    float cubeSize = 64;
    // Main cube with rotation
    pushMatrix();
    rotateX(rotationAngle * 0.7F);
    rotateY(rotationAngle);
    fill(100, 150, 255, 128);  // Semi-transparent ice blue
    box(cubeSize);
    popMatrix();
    popStyle();
    g.setAmbient = mat;
  }

  public void drawHeart() {
    float heartSize = 50;
    // Two spheres forming the heart top
    fill(255, 105, 180); // Pink
    pushMatrix();
    translate(heartSize * 0.7F, 0, 0);
    rotateZ(PI * 0.125F);
    scale(1.0F, 1.4F, 1.0F);  // Taller on Y-axis
    sphere(heartSize);
    popMatrix();
    pushMatrix();
    translate(-heartSize * 0.7F, 0, 0);
    rotateZ(-PI * 0.125F);
    scale(1.0F, 1.4F, 1.0F);  // Taller on Y-axis
    sphere(heartSize);
    popMatrix();
    // Cone pointing downward (to create heart bottom point)
    pushMatrix();
    // After the flip the cone's apex sits at y = 95 and its base at y = 15, which forms the
    // heart's lower point (y grows downward).
    translate(0, heartSize * 1.9F, 0);
    rotateX(PI);
    drawCone(heartSize * 1.6F, heartSize * 1.6F);
    popMatrix();
  }

  // Helper function to draw a 3D box with solid color and texture, and blend joins
  public void drawBox(int left, int right, int back, int front,
    int top, int bottom, Boolean tex, PImage texY,
    Boolean drawLeftRight, Boolean drawBackFront, Boolean drawTopBottom) {
    // Draw spheres at the four corners
    pushMatrix();
    translate(left, 0, back);
    sphere(10);
    popMatrix();
    pushMatrix();
    translate(left, 0, front);
    sphere(10);
    popMatrix();
    pushMatrix();
    translate(right, 0, back);
    sphere(10);
    popMatrix();
    pushMatrix();
    translate(right, 0, front);
    sphere(10);
    popMatrix();
    tint(127, 127, 127, 64);  // Gray, semi-transparent tint for texturing
    pushMatrix();
    // Draw faces as quads using beginShape and endShape for more reliability
    beginShape(QUADS);
    // Set texture first, then fill to blend them
    if (tex) {
      texture(texY);
    }
    fill(128, 128, 128, 128);
    // Each flag adds a pair of opposite faces of four vertices each. That keeps the QUADS vertex
    // count a multiple of four whatever combination is drawn.
    if (drawBackFront) {
      // Front and back faces
      vertex(left, top, front, 0, 0);
      vertex(right, top, front, 1, 0);
      vertex(right, bottom, front, 1, 1);
      vertex(left, bottom, front, 0, 1);
      vertex(left, top, back, 0, 0);
      vertex(right, top, back, 1, 0);
      vertex(right, bottom, back, 1, 1);
      vertex(left, bottom, back, 0, 1);
    }
    if (drawLeftRight) {
      // Left and right faces
      vertex(left, top, back, 0, 0);
      vertex(left, top, front, 1, 0);
      vertex(left, bottom, front, 1, 1);
      vertex(left, bottom, back, 0, 1);
      vertex(right, top, back, 0, 0);
      vertex(right, top, front, 1, 0);
      vertex(right, bottom, front, 1, 1);
      vertex(right, bottom, back, 0, 1);
    }
    if (drawTopBottom) {
      // Top and bottom faces
      vertex(left, top, back, 0, 0);
      vertex(right, top, back, 1, 0);
      vertex(right, top, front, 1, 1);
      vertex(left, top, front, 0, 1);
      vertex(left, bottom, back, 0, 0);
      vertex(right, bottom, back, 1, 0);
      vertex(right, bottom, front, 1, 1);
      vertex(left, bottom, front, 0, 1);
    }
    endShape();
    popMatrix();
  }

  // Draw an open cylinder spanning from y=0 (top) to y=height (bottom)
  // centered at origin in X/Z. Top uses topRadius; bottom uses bottomRadius.
  public void drawCylinder(float topRadius, float bottomRadius, float height, int sides) {
    float angle = 0;
    float angleIncrement = TWO_PI / sides;
    beginShape(QUAD_STRIP);
    // The extra pass repeats the first pair of vertices so the strip meets itself.
    for (int i = 0; i < sides + 1; ++i) { // +1 to close the shape
      vertex(topRadius * cos(angle), 0, topRadius * sin(angle));  // Top vertex
      vertex(bottomRadius * cos(angle), height, bottomRadius * sin(angle)); // Bottom vertex
      angle += angleIncrement;
    }
    endShape();
  }

  // Generate a cylinder mesh (no caps)
  public void drawCylinder(float r, float h) {
    int sides = 24;
    float angleStep = TWO_PI / sides;
    beginShape(QUAD_STRIP);
    for (int i = 0; i <= sides; i++) {
      float x = cos(angleStep * i) * r;
      float z = sin(angleStep * i) * r;
      vertex(x, -h / 2, z);
      vertex(x, h / 2, z);
    }
    endShape();
  }

  // Generate a cone mesh (apex at the origin, base circle at y = h)
  public void drawCone(float r, float h) {
    int sides = 24;
    float angleStep = TWO_PI / sides;
    beginShape(TRIANGLE_FAN);
    vertex(0, 0, 0); // Apex at origin
    for (int i = 0; i <= sides; i++) {
      float x = cos(angleStep * i) * r;
      float z = sin(angleStep * i) * r;
      vertex(x, h, z); // Base circle at height h
    }
    endShape();
  }

  public void drawFlatEllipse(float cx, float cy, float ax, float ay, int segments) {
    beginShape();
    fill(255, 255, 255, 128);
    stroke(191);
    // Looping to i == segments repeats the first point, closing the outline.
    for (int i = 0; i <= segments; i++) {
      float theta = TWO_PI * i / segments;
      float x = cx + cos(theta) * ax;
      float y = cy + sin(theta) * ay;
      vertex(x, y, 0);
    }
    endShape(CLOSE);
  }

  public void drawIcosahedron(float r) {
    // t is the golden ratio. Normalizing each corner below puts all 12 vertices on a sphere of
    // radius r.
    float t = (1.0F + sqrt(5.0F)) / 2.0F;
    PVector[] verts = {
      new PVector(-1, t, 0), new PVector(1, t, 0), new PVector(-1, -t, 0), new PVector(1, -t, 0),
      new PVector(0, -1, t), new PVector(0, 1, t), new PVector(0, -1, -t), new PVector(0, 1, -t),
      new PVector(t, 0, -1), new PVector(t, 0, 1), new PVector(-t, 0, -1), new PVector(-t, 0, 1)
    };
    int[][] faces = {
      {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
      {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
      {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
      {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}
    };
    beginShape(TRIANGLES);
    for (int[] f : faces) {
      for (int i = 0; i < 3; i++) {
        PVector v = verts[f[i]].copy().normalize().mult(r);
        vertex(v.x, v.y, v.z);
      }
    }
    endShape();
  }

  public void drawParallelogram(float leftBottomY, float leftTopY, float xSpan, float zSpan) {
    // The right edge is raised by the difference of the two heights. For example, 10 and 30 give a
    // skew of 20.
    float skew = leftTopY - leftBottomY;
    beginShape();
    // bottom edge
    vertex(0, -zSpan / 2);
    vertex(xSpan, -zSpan / 2 + skew);
    // top edge
    vertex(xSpan, zSpan / 2 + skew);
    vertex(0, zSpan / 2);
    endShape(CLOSE);
  }

  public void drawLilyPad(float radius, float minAngle) {
    pushMatrix();
    beginShape(TRIANGLE_FAN); // Use TRIANGLE_FAN for a flat, convex shape
    fill(34, 139, 34); // Green color for the lily pad
    vertex(0, 0, 0); // Center point
    int numPoints = 24; // Number of points to define the pad's perimeter
    float angleStep = TWO_PI / numPoints;
    for (int i = 0; i <= numPoints; i++) {
      float angle = i * angleStep;
      // Perimeter points from angle 0 up to minAngle are left out, which cuts a wedge-shaped notch
      // into the fan.
      if (angle >= 0 && angle <= minAngle) {
        continue; // Skip drawing this part for a classic lily pad shape
      }
      float x = cos(angle) * radius;
      float z = sin(angle) * radius;
      vertex(x, 0, z); // Perimeter vertices
    }
    endShape();
    popMatrix();
  }

  // SHIP / UAP OBJECT SOUNDS: -----------------------------------------
  public void beginShipAudioFrame() {
    shipHumGain = 0;
    shipBeamGain = 0;
  }

  public void collectShipAudio(UAP u) {
    if (!soundOn || paused || currentScreen != GameScreen.GAME || player == null) return;
    if (!u.hasDispatched || u.isBlowingUp || u.isBlowingUp2 || u.isBlowedUp) return;

    float sx = screenX(u.loc.x, u.loc.y, u.loc.z);
    float sy = screenY(u.loc.x, u.loc.y, u.loc.z);
    float sz = screenZ(u.loc.x, u.loc.y, u.loc.z);
    // Only ships projected inside the viewport and between the near and far depth limits (0..1)
    // are heard. Ships behind the camera stay silent.
    if (sz < 0 || sz > 1 || sx < 0 || sx >= width || sy < 0 || sy >= height) return;

    // Gain falls off with the square of closeness. With maxRange 1250 and distance 750, proximity
    // is (1250-750)/1000 = 0.5, squared 0.25, so the hum gain is 0.0175. Any distance up to 250
    // clamps to full gain.
    float distance = PVector.dist(player, u.loc);
    float minRange = 250;
    // The floor of minRange + 1 keeps the divisor below at least 1, even when the level's draw
    // area is tiny.
    float maxRange = max(minRange + 1, min(lvl.drawWidth, lvl.drawDepth) * lvl.cubeSize);
    float proximity = constrain((maxRange - distance) / (maxRange - minRange), 0, 1);
    proximity = proximity * proximity;

    // Takes the maximum over all ships collected this frame, so the nearest audible ship sets the
    // level instead of ships adding up. This relies on beginShipAudioFrame zeroing the gains
    // before the per-ship calls.
    shipHumGain = max(shipHumGain, proximity * 0.07F);
    if (u.tractorBeamOn && u.tgtBlock != null && u.tgtBlock.tractorBeaming &&
      u.tgtBlock.hasAnimal() && !u.froze) {
      shipBeamGain = max(shipBeamGain, proximity * 0.10F);
    }
  }

  public void finishShipAudioFrame() {
    // Runs first so queued reactions advance even on frames where the oscillators fall silent.
    updateQuaddieReactions();
    if (!soundOn || paused || currentScreen != GameScreen.GAME) {
      shipHumGain = 0;
      shipBeamGain = 0;
    }

    // The ship hum and beam tone are continuous sine oscillators, driven here each frame.
    float volume = constrain(soundVolume, 0, 1);
    float humAmp = shipHumGain * volume;
    float beamAmp = shipBeamGain * volume;
    float t = millis() / 1000.0F;

    if (humAmp > 0) {
      if (shipHum == null) {
        shipHum = new SinOsc(this);
      }
      // The hum wobbles between 79 and 85 Hz, and its amplitude swings between 85% and 100% of
      // humAmp.
      shipHum.freq(82 + 3 * sin(t * 4.3982296F));
      shipHum.amp(humAmp * (0.85F + 0.15F * sin(t * 12.566371F)));
      // play() is issued only on the silent-to-audible transition. On later frames only freq and
      // amp are retuned.
      if (!shipHumPlaying) {
        shipHum.play();
        shipHumPlaying = true;
      }
    } else if (shipHumPlaying) {
      shipHum.stop();
      shipHumPlaying = false;
    }

    if (beamAmp > 0) {
      if (shipBeamTone == null) {
        shipBeamTone = new SinOsc(this);
      }
      // The beam tone sweeps 340..500 Hz, with amplitude between 65% and 100% of beamAmp.
      shipBeamTone.freq(420 + 80 * sin(t * 9.424778F));
      shipBeamTone.amp(beamAmp * (0.65F + 0.35F * sin(t * 31.415928F)));
      if (!shipBeamPlaying) {
        shipBeamTone.play();
        shipBeamPlaying = true;
      }
    } else if (shipBeamPlaying) {
      shipBeamTone.stop();
      shipBeamPlaying = false;
    }
  }

  public void loadShipDestructionSounds() {
    loadQuaddieReactions("quaddie-exclamations", shipDestructionSounds);
    loadQuaddieReactions("quaddie-departure", shipDepartureSounds);
  }

  public void loadQuaddieReactions(String folderName, ArrayList<SoundFile> sounds) {
    File folder = new File(dataPath(folderName));
    File[] files = folder.listFiles();
    // A missing or unreadable folder leaves the list empty, which disables that kind of reaction.
    if (files == null) return;

    // Sorting fixes the order of the sounds, so the bag indexes refer to the same files on every
    // run.
    Arrays.sort(files);
    for (File f : files) {
      if (!f.isFile()) continue;
      if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".wav")) continue;
      try {
        SoundFile sound = new SoundFile(this, f.getAbsolutePath());
        // Files that load with zero frames are left out, so every listed sound has audio.
        if (sound.frames() > 0) sounds.add(sound);
      }
      catch (Exception e) {
        println("Skipping optional Quaddie exclamation: " + f.getName());
      }
    }
  }

  public void maybePlayShipDestructionSound() {
    // A pending reaction of either kind blocks queuing another. The departure queue has priority
    // over destructions.
    if (pendingDepartureReaction || pendingDestructionReaction) return;
    if (!quaddieReactionsEnabled() || shipDestructionSounds.isEmpty()) return;

    int now = millis();
    // All reactions share one 3000 ms cooldown, measured from the last one actually played.
    if (hasPlayedQuaddieReaction && now - lastQuaddieReactionTime < SHIP_DESTRUCTION_SOUND_COOLDOWN_MS) return;
    if (quaddieReactionPlaying()) return;

    // Only about a quarter of destructions queue a reaction.
    if (random(1) >= SHIP_DESTRUCTION_SOUND_CHANCE) return;

    pendingDestructionReaction = true;
    pendingDestructionReactionTime = now;
  }

  public void playShipDepartureReaction() {
    if (!quaddieReactionsEnabled() || shipDepartureSounds.isEmpty()) return;

    // If it can't play right now, keep it pending so it is retried shortly.
    pendingDepartureReaction = !playQuaddieReaction(shipDepartureSounds, 1.0F);
    pendingDepartureReactionTime = millis();
  }

  public boolean quaddieReactionsEnabled() {
    return quaddieExclamationsOn && soundOn && soundVolume > 0 && !paused && currentScreen == GameScreen.GAME;
  }

  /**
   * Stops every reaction sound immediately and clears both queues.
   */
  public void stopQuaddieReactions() {
    pendingDepartureReaction = false;
    pendingDestructionReaction = false;
    for (SoundFile sound : shipDestructionSounds) {
      sound.stop();
    }
    for (SoundFile sound : shipDepartureSounds) {
      sound.stop();
    }
  }

  public void updateQuaddieReactions() {
    if (!quaddieReactionsEnabled()) {
      pendingDepartureReaction = false;
      pendingDestructionReaction = false;
      return;
    }

    if (pendingDepartureReaction) {
      // A departure that still can't play after 2000 ms is abandoned.
      if (millis() - pendingDepartureReactionTime > 2000) {
        pendingDepartureReaction = false;
      } else if (playQuaddieReaction(shipDepartureSounds, 1.0F)) {
        pendingDepartureReaction = false;
      }
    }

    // A destruction reaction waits at least 500 ms after being queued. It is dropped, not
    // deferred, while a departure is still pending. If the cooldown or a playing sound blocks it
    // here, it is not retried.
    if (pendingDestructionReaction && millis() - pendingDestructionReactionTime >= SHIP_DESTRUCTION_REACTION_DELAY_MS) {
      pendingDestructionReaction = false;
      if (!pendingDepartureReaction) {
        playQuaddieReaction(shipDestructionSounds, 1.0F);
      }
    }
  }

  public int nextQuaddieReactionIndex(ArrayList<Integer> bag, int count, int previous) {
    if (bag.isEmpty()) {
      for (int i = 0; i < count; i++) {
        bag.add(i);
      }

      // Fisher-Yates shuffle so each reaction gets used once before repeats appear.
      for (int i = count - 1; i > 0; i--) {
        int j = (int) random(i + 1);
        int tmp = bag.get(i);
        bag.set(i, bag.get(j));
        bag.set(j, tmp);
      }

      // The bag is drained from the end. Swapping the previous pick away from the last slot avoids
      // the same sound playing twice across a refill. With a single sound, a repeat is
      // unavoidable.
      if (count > 1 && bag.get(count - 1) == previous) {
        int tmp = bag.get(0);
        bag.set(0, bag.get(count - 1));
        bag.set(count - 1, tmp);
      }
    }

    // Precondition: count > 0. With count 0 the bag stays empty and remove(-1) throws. Callers
    // check that choices is non-empty first.
    return bag.remove(bag.size() - 1);
  }

  public boolean quaddieReactionPlaying() {
    for (SoundFile sound : shipDestructionSounds) {
      if (sound.isPlaying()) return true;
    }
    for (SoundFile sound : shipDepartureSounds) {
      if (sound.isPlaying()) return true;
    }
    return false;
  }

  public boolean playQuaddieReaction(ArrayList<SoundFile> choices, float chanceToPlay) {
    if (!quaddieReactionsEnabled() || choices.isEmpty()) return false;

    int now = millis();
    if (hasPlayedQuaddieReaction && now - lastQuaddieReactionTime < SHIP_DESTRUCTION_SOUND_COOLDOWN_MS) return false;
    if (quaddieReactionPlaying()) return false;
    // With chanceToPlay 1.0 this never rejects, since random(1) stays below 1.
    if (random(1) >= chanceToPlay) return false;

    int index;
    // The bag is chosen by list identity. Any list other than shipDestructionSounds uses the
    // departure bag.
    if (choices == shipDestructionSounds) {
      index = nextQuaddieReactionIndex(destructionReactionBag, choices.size(), lastDestructionReaction);
      lastDestructionReaction = index;
    } else {
      index = nextQuaddieReactionIndex(departureReactionBag, choices.size(), lastDepartureReaction);
      lastDepartureReaction = index;
    }

    SoundFile sound = choices.get(index);
    playSound(sound);
    lastQuaddieReactionTime = now;
    hasPlayedQuaddieReaction = true;
    return true;
  }

  public void drawSkyHammerheads(float cameraX, float cameraZ) {
    // The 48 sharks are created on the first draw and reused on every later frame.
    if (skyHammerheads == null) {
      skyHammerheads = new SkyHammerhead[48];
      for (int i = 0; i < skyHammerheads.length; i++) {
        skyHammerheads[i] = new SkyHammerhead();
      }
    }

    for (SkyHammerhead shark : skyHammerheads) {
      shark.display(cameraX, cameraZ);
    }
  }

  /**
   * Precondition: skyHammerheadMesh has an open shape. Each vertex takes its own fill colour.
   */
  public void hammerheadVertex(float x, float y, float z, int c) {
    skyHammerheadMesh.fill(c);
    skyHammerheadMesh.vertex(x, y, z);
  }

  public void hammerheadOrb(float cx, float cy, float cz, float rx, float ry, float rz,
    int topColor, int bottomColor) {
    int latSegments = 8;
    int lonSegments = 16;

    for (int lat = 0; lat < latSegments; lat++) {
      for (int lon = 0; lon < lonSegments; lon++) {
        // Two triangles per latitude/longitude cell
        int[][] quad = {
          {lat, lon}, {lat + 1, lon}, {lat + 1, lon + 1},
          {lat, lon}, {lat + 1, lon + 1}, {lat, lon + 1}
        };

        for (int[] sample : quad) {
          // theta 0 maps to vy = -1, the top of the orb, and that point gets topColor. vy = 1 at
          // the bottom gives bottomColor.
          float theta = PI * sample[0] / latSegments;
          float phi = TWO_PI * sample[1] / lonSegments;
          float vx = sin(theta) * cos(phi);
          float vy = -cos(theta);
          float vz = sin(theta) * sin(phi);
          hammerheadVertex(cx + vx * rx, cy + vy * ry, cz + vz * rz,
            lerpColor(topColor, bottomColor, (1 + vy) * 0.5F));
        }
      }
    }
  }

public void hammerheadFin(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, int shade)
{
  // Thickness goes along z when the fin spans more in y than in z (an upright fin), otherwise
  // along y.
  boolean vertical = abs(bz - az) < abs(by - ay);
  for (int side = -1; side <= 1; side += 2)
  {
    // The fin is a 10 x 6 grid from root (s = 0) to tip (s = 1) and from leading edge (c = 0) to
    // trailing edge (c = 1), built once per face.
    for (int span = 0; span < 10; span++)
    {
      for (int chord = 0; chord < 6; chord++)
      {
        // six corners per grid cell form two triangles
        for (int corner = 0; corner < 6; corner++)
        {
          // Corners 0..5 map to cell offsets (0,0),(1,0),(1,1),(0,0),(1,1),(0,1), giving two
          // triangles per cell.
          float s = (span + ((corner == 1 || corner == 2 || corner == 4) ? 1 : 0)) / 10.0f;
          float c = (chord + ((corner == 2 || corner == 4 || corner == 5) ? 1 : 0)) / 6.0f;
          // The trailing edge gets to the tip sooner than the leading edge, which sweeps the fin
          // back. At s = 0.5, leading is about 0.57 and trailing about 0.72.
          float leading = pow(s, 0.80f);
          float trailing = pow(s, 0.48f);
          float x = lerp(lerp(ax, bx, leading), lerp(cx, bx, trailing), c);
          float y = lerp(lerp(ay, by, s), lerp(cy, by, s), c);
          float z = lerp(lerp(az, bz, s), lerp(cz, bz, s), c);
          // Thickness is zero on both edges and at the tip. It peaks at 1.6 mid-chord at the root.
          // The sign gives the two faces.
          float thickness = side * 1.6f * sin(PI * c) * (1.0f - s);
          hammerheadVertex(x, y + (vertical ? 0 : thickness), z + (vertical ? thickness : 0),
            lerpColor(shade, 0xffb9bdb6, c * 0.12f + (side + 1) * 0.12f));
        }
      }
    }
  }
}

public void createSkyHammerhead()
{
  skyHammerheadMesh = createShape();
  skyHammerheadMesh.beginShape(TRIANGLES);
  skyHammerheadMesh.noStroke();
  float[] radii = {2, 3, 4, 6, 9, 12, 15, 17, 17, 15, 11, 8};
  // The body has 55 segments along x, from -122 to 65. t runs 0..11 across the 12 radii.
  for (int m = 0; m < 55; m++)
  {
    for (int n = 0; n < 24; n++)
    {
      for (int v = 0; v < 6; v++)
      {
        int mm = m + ((v == 1 || v == 2 || v == 4) ? 1 : 0);
        int nn = n + ((v == 2 || v == 4 || v == 5) ? 1 : 0);
        float angle = TWO_PI * nn / 24.0f;
        float t = mm / 5.0f;
        // Capping ring at 10 keeps radii[ring + 1] in range. At mm = 55, ring is 10 and t - ring
        // is 1, which gives radii[11].
        int ring = min(10, floor(t));
        // Neighbour indices are clamped so the spline at either end reuses the end radius.
        float minor = curvePoint(radii[max(0, ring - 1)], radii[ring], radii[ring + 1],
          radii[min(11, ring + 2)], t - ring);
        // Vertex y is -cos(angle) * minor, so the lighter colour lands on the side with larger y,
        // which is down on screen.
        float underside = smoothStepHammerhead(0.0f, 0.7f, -cos(angle));
        int colour = lerpColor(0xff596967, 0xffcdd0c5, underside);
        colour = lerpColor(colour, 0xff364a49, abs(sin(angle)) * 0.12f);
        hammerheadVertex(-122 + mm * 3.4f, -cos(angle) * minor * 0.86f, sin(angle) * minor, colour);
      }
    }
  }
  for (int m = 0; m < 40; m++)
  {
    for (int n = 0; n < 24; n++)
    {
      for (int v = 0; v < 6; v++)
      {
        float z = -47 + (m + ((v == 1 || v == 2 || v == 4) ? 1 : 0)) * 94 / 40.0f;
        float angle = TWO_PI * (n + ((v == 2 || v == 4 || v == 5) ? 1 : 0)) / 24.0f;
        // The head runs z = -47..47. taper is 0 at the middle and 1 at each tip.
        float taper = abs(z) / 47.0f;
        // The high power keeps the cross-section almost full until near the tips, then closes it
        // to zero at |z| = 47. max(0, ...) keeps rounding from making sqrt negative.
        float ellipse = sqrt(max(0, 1.0f - pow(taper, 12.0f)));
        float centre = 65 - 7 * taper * taper;
        // Example: taper 0 gives width 14, taper 0.5 gives about 8, taper 1 gives 0.
        float width = (12 - 4 * taper + 2 * cos(taper * TWO_PI)) * ellipse;
        float height = (5 - 2.5f * taper) * ellipse;
        hammerheadVertex(centre + cos(angle) * width, sin(angle) * height, z,
          lerpColor(0xff626f68, 0xffcdd0c5, smoothStepHammerhead(-0.1f, 0.6f, sin(angle))));
      }
    }
  }
  for (int side = -1; side <= 1; side += 2)
  {
    hammerheadOrb(59, -0.5f, side * 46, 2.0f, 1.8f, 1.3f, 0xff17221f, 0xff28332d);
    for (int i = 0; i < 5; i++)
    {
      float x = 40 - i * 3.5f;
      float z = side * (13.5f + i * 0.55f);
      hammerheadOrb(x, 2, z, 0.45f, 5, 0.35f, 0xff394842, 0xff68746b);
    }
    hammerheadFin(23, 7, side * 13, -27, 17, side * 52, -12, 9, side * 13, 0xff687771);
    hammerheadFin(-56, 6, side * 7, -79, 11, side * 23, -72, 6, side * 6, 0xff687771);
  }
  hammerheadFin(11, -14, 0, -19, -57, 0, -38, -12, 0, 0xff52625f);
  hammerheadFin(-77, -6, 0, -88, -17, 0, -99, -4, 0, 0xff52625f);
  hammerheadFin(-118, -1, 0, -151, -51, 0, -138, 2, 0, 0xff596a65);
  hammerheadFin(-119, 1, 0, -144, 27, 0, -138, 2, 0, 0xff7a8880);
  skyHammerheadMesh.endShape();
  // Rest positions are recorded before any sway, because drawSkyHammerhead overwrites every mesh
  // vertex each frame and must start from these.
  skyHammerheadRest = new PVector[skyHammerheadMesh.getVertexCount()];
  for (int i = 0; i < skyHammerheadRest.length; i++) skyHammerheadRest[i] = skyHammerheadMesh.getVertex(i);
}

public float smoothStepHammerhead(float edge0, float edge1, float x)
{
  float t = constrain((x - edge0) / (edge1 - edge0), 0, 1);
  return t * t * (3 - 2 * t);
}

public float hammerheadSway(float x, float phase)
{
  // aftSection is 0 for x >= 80 and 1 for x <= -151. Sway amplitude rises from 4 to 26, and phase
  // lags one full turn along that span. At x = -35.5 the amplitude is 9.5.
  float aftSection = constrain((80 - x) / 231.0f, 0, 1);
  return sin(phase - aftSection * TWO_PI) * (4 + 22 * aftSection * aftSection);
}

public void drawSkyHammerhead(float phase)
{
  // The mesh is built lazily on first draw.
  if (skyHammerheadMesh == null) createSkyHammerhead();
  for (int i = 0; i < skyHammerheadRest.length; i++)
  {
    PVector p = skyHammerheadRest[i];
    // The central difference over one unit gives the spine slope, so each cross-section leans to
    // stay square to the bent spine.
    float slope = hammerheadSway(p.x + 0.5f, phase) - hammerheadSway(p.x - 0.5f, phase);
    float leanAngle = atan(slope);
    // Rest y is the offset from the spine line y = 0. Only x and y change, and z is kept.
    float deform = p.y;
    skyHammerheadMesh.setVertex(i,
      p.x - sin(leanAngle) * deform,
      hammerheadSway(p.x, phase) + cos(leanAngle) * deform,
      p.z);
  }
  pushStyle();
  noStroke();
  noTint();
  shape(skyHammerheadMesh);
  popStyle();
}

public void createSkyhorseBody()
{
  skyhorseBody = createShape();
  skyhorseBody.beginShape(TRIANGLES);
  skyhorseBody.noStroke();
  float[][] chest = {{0, 34, 2}, {3, 23, 12}, {7, 5, 23}, {4, -13, 23},
    {-6, -30, 16}, {-12, -45, 10}, {-7, -59, 12}, {5, -67, 15}, {17, -64, 6}};
  skyhorseTube(chest, 0.68f, 0xff246978, 0xffb5d5ba);
  float[][] jaw = {{6, -64, 10}, {19, -62, 7}, {32, -57, 5.5f}, {43, -53, 5}, {45, -52, 4}};
  skyhorseTube(jaw, 0.85f, 0xff327b88, 0xffc0ddbb);
  skyhorseOrb(45, -52, 0, 2, 3.5f, 3.5f, 0xff183e4b, 0xff285766);
  // The tail has 3 fixed points followed by 26 spiral points.
  float[][] tail = new float[29][3];
  tail[0] = new float[]{0, 26, 10};
  tail[1] = new float[]{-3, 43, 8};
  tail[2] = new float[]{0, 68, 6.5f};
  // curled tail: a shrinking spiral after the first three points
  for (int i = 0; i < 26; i++)
  {
    float t = i / 25.0f;
    // The spiral turns 0.9 of a circle about (24, 68) and starts at (0, 68), the point of tail[2].
    // Its radius shrinks to 24 * 0.17 and the tube radius tapers to 0.6.
    float angle = PI - t * TWO_PI * 0.90f;
    float radius = 24 * (1.0f - t * 0.83f);
    tail[i + 3] = new float[]{24 + cos(angle) * radius, 68 + sin(angle) * radius, 6.0f * (1.0f - t) + 0.6f};
  }
  skyhorseTube(tail, 0.80f, 0xff236574, 0xffa4cdb0);
  for (int i = 0; i < 5; i++)
  {
    float x = -15 + i * 5;
    // i % 2 * 5 is (i % 2) * 5, so odd spines reach 5 units higher.
    skyhorseTube(new float[][]{{x, -67, 3}, {x - 5, -79 - i % 2 * 5, 0.4f}}, 0.80f, 0xff936c37, 0xffe9cb83);
  }
  for (int i = 0; i < 6; i++)
  {
    float y = -36 + i * 11;
    skyhorseTube(new float[][]{{-23 + i * 1.3f + 5, y, 3}, {-23 + i * 1.3f - 8, y - 6, 0.3f}}, 0.70f, 0xff8c723f, 0xffdbc587);
  }
  for (int side = -1; side <= 1; side += 2)
  {
    skyhorseOrb(7, -68, side * 10, 5.5f, 5.5f, 3, 0xff997d43, 0xfff3d895);
    skyhorseOrb(8, -68, side * 12, 3.0f, 3.5f, 1.8f, 0xff102f3e, 0xff193e4a);
    skyhorseOrb(9, -69.5f, side * 13.3f, 0.9f, 1.0f, 0.6f, 0xffecf8ef, 0xffffffff);
  }
  skyhorseBody.endShape();
}

/**
 * Each path point is {x, y, tube radius}. A path with fewer than two points draws nothing. side +
 * 1 reaching 10 wraps to angle TWO_PI, which closes the tube.
 */
public void skyhorseTube(float[][] path, float zScale, int darkShade, int lightShade)
{
  int sides = 10;
  for (int ring = 0; ring < path.length - 1; ring++)
  {
    for (int side = 0; side < sides; side++)
    {
      skyhorseTubeVertex(path, ring, side, zScale, darkShade, lightShade);
      skyhorseTubeVertex(path, ring + 1, side, zScale, darkShade, lightShade);
      skyhorseTubeVertex(path, ring + 1, side + 1, zScale, darkShade, lightShade);
      skyhorseTubeVertex(path, ring, side, zScale, darkShade, lightShade);
      skyhorseTubeVertex(path, ring + 1, side + 1, zScale, darkShade, lightShade);
      skyhorseTubeVertex(path, ring, side + 1, zScale, darkShade, lightShade);
    }
  }
}

public void skyhorseTubeVertex(float[][] path, int ring, int side, float zScale, int darkShade, int lightShade)
{
  // The tangent runs from the previous to the next point, clamped at the ends. The offset
  // direction is its normal (-dy, dx).
  float[] previous = path[max(0, ring - 1)];
  float[] next = path[min(path.length - 1, ring + 1)];
  float dx = next[0] - previous[0];
  float dy = next[1] - previous[1];
  // The floor of 0.001 avoids dividing by zero when neighbours coincide.
  float length = max(0.001f, sqrt(dx * dx + dy * dy));
  float angle = TWO_PI * side / 10.0f;
  float radius = path[ring][2];
  float shade = 0.35f + 0.55f * abs(sin(angle)) + 0.08f * cos(angle);
  // every third ring is darker, giving a banded look
  if (ring % 3 == 0) shade *= 0.78f;
  skyhorseBody.fill(lerpColor(darkShade, lightShade, constrain(shade, 0, 1)));
  skyhorseBody.vertex(
    path[ring][0] - (dy / length) * cos(angle) * radius,
    path[ring][1] + (dx / length) * cos(angle) * radius,
    sin(angle) * radius * zScale);
}

public void skyhorseOrb(float x, float y, float z, float rx, float ry, float rz, int darkShade, int lightShade)
{
  int rings = 6;
  int sides = 10;
  for (int m = 0; m < rings; m++)
  {
    for (int n = 0; n < sides; n++)
    {
      skyhorseOrbVertex(x, y, z, rx, ry, rz, m, n, darkShade, lightShade);
      skyhorseOrbVertex(x, y, z, rx, ry, rz, m + 1, n, darkShade, lightShade);
      skyhorseOrbVertex(x, y, z, rx, ry, rz, m + 1, n + 1, darkShade, lightShade);
      skyhorseOrbVertex(x, y, z, rx, ry, rz, m, n, darkShade, lightShade);
      skyhorseOrbVertex(x, y, z, rx, ry, rz, m + 1, n + 1, darkShade, lightShade);
      skyhorseOrbVertex(x, y, z, rx, ry, rz, m, n + 1, darkShade, lightShade);
    }
  }
}

public void skyhorseOrbVertex(float x, float y, float z, float rx, float ry, float rz, int m, int n, int darkShade, int lightShade)
{
  // theta spans pole to pole over 6 rings. phi spans 10 sides, and n + 1 = 10 wraps to the start.
  float theta = PI * m / 6.0f;
  float phi = TWO_PI * n / 10.0f;
  float shade = 0.5f + 0.4f * sin(theta) * abs(sin(phi));
  skyhorseBody.fill(lerpColor(darkShade, lightShade, shade));
  skyhorseBody.vertex(x + rx * sin(theta) * cos(phi), y + ry * cos(theta), z + rz * sin(theta) * sin(phi));
}

public void drawSkyhorse(float time)
{
  if (skyhorseBody == null) createSkyhorseBody();
  pushStyle();
  pushMatrix();
  noStroke();
  noTint();
  // The body rocks gently about z. The fins below sit inside the same matrix, so they rock with
  // it.
  rotateZ(sin(time) * 0.035f);
  shape(skyhorseBody);
  for (int side = -1; side <= 1; side += 2)
  {
    pushMatrix();
    translate(-15, -10, side * 9);
    rotateY(side * (0.55f + sin(time * 5.0f) * 0.30f));
    for (int feather = 0; feather < 7; feather++)
    {
      // Seven feathers of 0.30 rad fan from -1.05 to 1.05.
      float a = -1.05f + feather * 0.30f;
      float b = a + 0.30f;
      fill(feather % 2 == 0 ? 0xff8fc3b9 : 0xff609eaa);
      beginShape(TRIANGLES);
      vertex(0, 0, 0);
      vertex(-cos(a) * 29, sin(a) * 29, side * 5);
      vertex(-cos(b) * 29, sin(b) * 29, side * 5);
      endShape();
    }
    popMatrix();
  }
  popMatrix();
  popStyle();
}

public void loadSounds() {
  loadShipDestructionSounds();
  sndLevelSuccess = new SoundFile(this, "level-success.wav");
  sndRescue   = new SoundFile(this, "rescue.wav");
  sndLevelFailed  = new SoundFile(this, "level-failed.wav");
  sndPause        = new SoundFile(this, "pause.wav");
  sndFire         = new SoundFile(this, "fire.wav");
  // This is a separate instance of fire.wav, so its slower rate leaves sndFire unchanged.
  sndMissileFire = new SoundFile(this, "fire.wav");
  sndMissileFire.rate(0.82f);
  sndUapDamaged = new SoundFile(this, "uapdamaged.wav");
  sndExplode      = new SoundFile(this, "explode.wav");
  sndExplode2      = new SoundFile(this, "explode2.wav");
  sndOw            = new SoundFile(this, "ow.wav");
  sndPew           = new SoundFile(this, "pew.wav");
  sndUapDescent   = new SoundFile(this, "uapdescent.wav");
  // musicOn and soundOn are Boolean, so they must be set before this runs or unboxing throws.
  // sndMenuAmbience stays null with music off.
  if (musicOn) sndMenuAmbience = new SoundFile(this, "MenuAmbience.wav");
  sndMenuMouseOver = new SoundFile(this, "MenuMouseOver.wav");
  sndFreezeUAPs = new SoundFile(this, "freezeuaps.wav");
  sndUnfreezeUAPs = new SoundFile(this, "unfreezeuaps.wav");
}

public void playSound(SoundFile snd) {
  // A null sound is skipped. Amplitude is reapplied on every play so volume changes take effect.
  if (!soundOn || snd == null) return;
  snd.amp(soundVolume);
  snd.play();
}

public void playMooSound() {
  if (!soundOn || sndMoo == null) return;
  int now = millis();
  // A call inside the cooldown is dropped, not queued. Animal calls play quieter at a random pitch
  // of 0.5..1.5x.
  if (now >= lastMooTime + mooCooldown) {
    float r = random(0.5f, 1.5f);
    float vol = soundVolume * random(0.25f, 0.45f);
    sndMoo.amp(vol);
    sndMoo.rate(r);
    sndMoo.play();
    lastMooTime = now;
  }
}

public void playBugawwwkSound() {
  if (!soundOn || sndBugawwwk == null) return;
  int now = millis();
  if (now >= lastBugawwwkTime + bugawwwkCooldown) {
    float r = random(0.5f, 1.5f);
    float vol = soundVolume * random(0.25f, 0.45f);
    sndBugawwwk.amp(vol);
    sndBugawwwk.rate(r);
    sndBugawwwk.play();
    lastBugawwwkTime = now;
  }
}

public void playBaaahSound() {
  if (!soundOn || sndBaaah == null) return;
  int now = millis();
  if (now >= lastBaaahTime + baaahCooldown) {
    float r = random(0.5f, 1.5f);
    float vol = soundVolume * random(0.25f, 0.45f);
    sndBaaah.amp(vol);
    sndBaaah.rate(r);
    sndBaaah.play();
    lastBaaahTime = now;
  }
}

public void playOinkSound() {
  if (!soundOn || sndOink == null) return;
  int now = millis();
  if (now >= lastOinkTime + oinkCooldown) {
    float r = random(0.5f, 1.5f);
    float vol = soundVolume * random(0.25f, 0.45f);
    sndOink.amp(vol);
    sndOink.rate(r);
    sndOink.play();
    lastOinkTime = now;
  }
}

public void playWhaleSound() {
  if (!soundOn || sndWhale == null) return;
  int now = millis();
  if (now >= lastWhaleTime + whaleCooldown) {
    float r = random(0.5f, 1.5f);
    float vol = soundVolume * random(0.25f, 0.45f);
    sndWhale.amp(vol);
    sndWhale.rate(r);
    sndWhale.play();
    lastWhaleTime = now;
  }
}

public void playCroakSound() {
  if (!soundOn || sndCroak == null) return;
  int now = millis();
  if (now >= lastCroakTime + croakCooldown) {
    float r = random(0.5f, 1.5f);
    float vol = soundVolume * random(0.25f, 0.45f);
    sndCroak.amp(vol);
    sndCroak.rate(r);
    sndCroak.play();
    lastCroakTime = now;
  }
}

public void playOwSound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastOwTime + owCooldown) {
    // Combat sounds vary less than animal calls: rate 0.9..1.1 and volume 70..100%.
    float r = random(0.9f, 1.1f);
    float vol = soundVolume * random(0.7f, 1.0f);
    sndOw.amp(vol);
    sndOw.rate(r);
    sndOw.play();
    lastOwTime = now;
  }
}

public void playPewSound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastPewTime + pewCooldown) {
    float r = random(0.9f, 1.1f);
    float vol = soundVolume * random(0.7f, 1.0f);
    sndPew.amp(vol);
    sndPew.rate(r);
    sndPew.play();
    lastPewTime = now;
  }
}

public void playUapDamagedSound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastUapDamagedTime + uapDamagedCooldown) {
    float r = random(0.9f, 1.1f);
    float vol = soundVolume * random(0.7f, 1.0f);
    sndUapDamaged.amp(vol);
    sndUapDamaged.rate(r);
    sndUapDamaged.play();
    lastUapDamagedTime = now;
  }
}

public void playExplodeSound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastExplodeTime + explodeCooldown) {
    float r = random(0.9f, 1.1f);
    float vol = soundVolume * random(0.7f, 1.0f);
    sndExplode.amp(vol);
    sndExplode.rate(r);
    sndExplode.play();
    lastExplodeTime = now;
  }
}

public void playExplode2Sound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastExplode2Time + explode2Cooldown) {
    float r = random(0.9f, 1.1f);
    float vol = soundVolume * random(0.7f, 1.0f);
    sndExplode2.amp(vol);
    sndExplode2.rate(r);
    sndExplode2.play();
    lastExplode2Time = now;
  }
}

public SoundFile loadMusicTrack(String filename) {
  try {
    return new SoundFile(this, filename);
  }
  catch (RuntimeException firstError) {
    // fall back to decoding the track into a temporary WAV file
    File decoded = null;
    try {
      decoded = File.createTempFile("n0rad-music-", ".wav");
      // Converter decodes the data file to the temporary WAV.
      new Converter().convert(dataPath(filename), decoded.getAbsolutePath());
      return new SoundFile(this, decoded.getAbsolutePath(), false);
    }
    catch (Exception e) {
      // Both errors are reported, and null is returned, so callers must allow a missing track.
      System.err.println("Skipping music track " + filename + ": " + firstError + ", " + e);
      return null;
    }
    finally {
      // The temp file is removed once the SoundFile is built. If that fails, it is removed when
      // the JVM exits.
      if (decoded != null && !decoded.delete()) decoded.deleteOnExit();
    }
  }
}

public void loadStartupAssets() {
  companyLogo = loadImage("company-logo.png");
  // The logo loads even with sound off. startupSnort stays null when sound is off or the file is
  // missing.
  if (!soundOn) return;
  // The stream is opened only to test that the file exists, then closed at once.
  InputStream snortStream = createInput("deer-snort.wav");
  if (snortStream == null) return;
  try {
    snortStream.close();
  }
  catch (IOException e) {
    println(e.getMessage());
  }
  startupSnort = new SoundFile(this, "deer-snort.wav");
}

public float startupOpacity(int elapsed) {
  float fadeIn = constrain((float) elapsed / startupFadeInMillis, 0, 1);
  // Fade-in takes 0..1000 ms, full opacity lasts until 3800 ms, and fade-out runs to 4800 ms. At
  // 4300 ms opacity is 0.5. Negative elapsed gives 0.
  float fadeOut = constrain(1.0f - max(0, elapsed - startupTextSlideMillis - startupHoldMillis) / (float) startupFadeMillis, 0, 1);
  return min(fadeIn, fadeOut);
}


  public void startupScreen() {
    // A negative value marks the splash as not yet started, so the first frame records the start
    // time.
    if (startupStartedAt < 0) {
      startupStartedAt = millis();
    }

    int elapsed = millis() - startupStartedAt;
    float opacity = startupOpacity(elapsed);

    cam.beginHUD();
    pushStyle();
    background(0);

    imageMode(CENTER);
    if (companyLogo != null) {
      // The logo keeps its aspect ratio and fits within 90% of the width and 72% of the height.
      float logoScale = min(width * 0.9f / companyLogo.width, height * 0.72f / companyLogo.height);
      tint(255, 255 * opacity);
      image(companyLogo, width / 2f, height * 0.42f, companyLogo.width * logoScale, companyLogo.height * logoScale);
    }

    textFont(gameFont);
    textSize(min(width * 0.065f, height * 0.075f));
    textAlign(LEFT, CENTER);
    fill(255, 255 * opacity);

    float majesticWidth = textWidth("Majestic");
    float gazelleWidth = textWidth("Gazelle");
    float spaceWidth = textWidth(" ");
    float phraseLeft = (width - majesticWidth - spaceWidth - gazelleWidth) / 2f;
    float animationProgress = constrain((float) elapsed / startupTextSlideMillis, 0, 1);
    // Smoothstep easing: progress 0.25 gives 0.15625, and 0.5 gives 0.5.
    float animationAmount = animationProgress * animationProgress * (3f - 2f * animationProgress);
    float majesticX = lerp(-majesticWidth, phraseLeft, animationAmount);
    float gazelleX = lerp(width, phraseLeft + majesticWidth + spaceWidth, animationAmount);
    float phraseY = height * 0.84f;

    text("Majestic", majesticX, phraseY);
    text("Gazelle", gazelleX, phraseY);
    popStyle();
    cam.endHUD();

    // The snort plays once, at 1600 ms, when the two words have finished sliding together.
    if (!startupSnortPlayed && elapsed >= startupTextSlideMillis) {
      startupSnortPlayed = true;
      playSound(startupSnort);
    }

    if (startupSnort != null && soundOn) {
      // Snort volume follows the same opacity as the logo and text.
      startupSnort.amp(soundVolume * opacity);
    }

    // After 4800 ms the splash ends. finishStartup nulls the logo and snort, so later frames skip
    // them.
    if (elapsed >= startupTextSlideMillis + startupHoldMillis + startupFadeMillis) {
      finishStartup();
    }
  }

  public void finishStartup() {
    if (startupSnort != null) {
      startupSnort.stop();
      startupSnort = null;
    }
    companyLogo = null;
    // Clears key flags so presses made during the splash do not carry into the title screen.
    downPressed = upPressed = leftPressed = rightPressed = firePressed = fire2Pressed = false;
    currentScreen = GameScreen.TITLE;
    if (musicOn && sndMenuAmbience != null) {
      sndMenuAmbience.amp(musicVolume);
      sndMenuAmbience.loop();
    }
  }

  @Override
  protected PGraphics createPrimaryGraphics() {
    PGraphics graphics = super.createPrimaryGraphics();
    // Makes the primary surface clear to black instead of the default.
    graphics.backgroundColor = 0xff000000;
    return graphics;
  }

  public void updateTerrainDrawBounds() {
    int horizontalRadius = ceil(lvl.drawWidth * terrainViewDistanceScale);
    int verticalRadius = ceil(lvl.drawDepth * terrainViewDistanceScale);
    terrainStartX = floor(mapPositionX() - horizontalRadius);
    terrainStartZ = floor(mapPositionZ() - verticalRadius);
    terrainEndX = ceil(mapPositionX() + horizontalRadius);
    terrainEndZ = ceil(mapPositionZ() + verticalRadius);

    if (full360Controls && !attractActive && player != null) {
      float distanceAlongHeading = player.z / lvl.cubeSize;
      float headingCos = cos(yaw);
      float headingSin = sin(yaw);
      // Shifts the bounds centre along the heading by the player's z offset in cells, so the drawn
      // area follows where the camera looks rather than staying centred on the map position.
      float mapHeadingCenterX = mapPositionX() - distanceAlongHeading * headingSin;
      float mapHeadingCenterZ = mapPositionZ() + distanceAlongHeading * (1 - headingCos);
      // Axis-aligned extent of the view rectangle rotated by yaw. With radii 30 and 20 at yaw =
      // PI/2, the half width becomes 20 and the half depth 30.
      float screenHalfWidth = abs(headingCos) * horizontalRadius + abs(headingSin) * verticalRadius;
      float screenHalfDepth = abs(headingSin) * horizontalRadius + abs(headingCos) * verticalRadius;

      terrainStartX = floor(mapHeadingCenterX - screenHalfWidth);
      terrainStartZ = floor(mapHeadingCenterZ - screenHalfDepth);
      terrainEndX = ceil(mapHeadingCenterX + screenHalfWidth);
      terrainEndZ = ceil(mapHeadingCenterZ + screenHalfDepth);
    }

    terrainStartX = constrain(terrainStartX, 0, blocks[0].length);
    terrainStartZ = constrain(terrainStartZ, 0, blocks.length);
    // End bounds are clamped to at least the start, so the corner loops never run a negative span.
    // An end equal to the board length is allowed because it is a corner index, not a cell index.
    terrainEndX = constrain(terrainEndX, terrainStartX, blocks[0].length);
    terrainEndZ = constrain(terrainEndZ, terrainStartZ, blocks.length);
  }

  public void prepareTerrainCorners() {
    updateTerrainDrawBounds();
    // Corners outnumber cells by one on each axis, so 10 cells across need 11 corners.
    int cornerWidth = terrainEndX - terrainStartX + 1;
    int cornerDepth = terrainEndZ - terrainStartZ + 1;
    if (
      groundCorners == null ||
      groundCorners.length < cornerDepth ||
      groundCorners[0].length < cornerWidth
    ) {
      if (groundCorners != null) {
        // The buffers only grow. Keeping the larger of the old and new sizes stops them from being
        // reallocated every time the visible span changes.
        cornerDepth = max(cornerDepth, groundCorners.length);
        cornerWidth = max(cornerWidth, groundCorners[0].length);
      }
      groundCorners = new float[cornerDepth][cornerWidth];
      waterCorners = new float[cornerDepth][cornerWidth];
    }

    for (int z = 0; z <= terrainEndZ - terrainStartZ; z++) {
      for (int x = 0; x <= terrainEndX - terrainStartX; x++) {
        int boardX = terrainStartX + x;
        int boardZ = terrainStartZ + z;
        // Corner (boardX, boardZ) is shared by the four cells around it. Indices are clamped so
        // that edge corners reuse the border cells.
        int leftX = constrain(boardX - 1, 0, blocks[0].length - 1);
        int rightX = constrain(boardX, 0, blocks[0].length - 1);
        int frontZ = constrain(boardZ - 1, 0, blocks.length - 1);
        int backZ = constrain(boardZ, 0, blocks.length - 1);
        Block leftFront = blocks[frontZ][leftX];
        Block rightFront = blocks[frontZ][rightX];
        Block rightBack = blocks[backZ][rightX];
        Block leftBack = blocks[backZ][leftX];

        groundCorners[z][x] = lvl.heavingGround
          ? getSineY(boardX - lvl.gridWidth - 0.5f, boardZ - lvl.gridDepth - 0.5f)
          : (stableGroundHeight(leftFront) + stableGroundHeight(rightFront) + stableGroundHeight(rightBack) + stableGroundHeight(leftBack)) * 0.25f;
        waterCorners[z][x] = lvl.waterLevel + (
          getWaterSine(leftFront.x, leftFront.z) +
          getWaterSine(rightFront.x, rightFront.z) +
          getWaterSine(rightBack.x, rightBack.z) +
          getWaterSine(leftBack.x, leftBack.z)
        ) * 0.25f;
      }
    }
  }

  public float stableGroundHeight(Block block) {
    return block.fallingOrFell() ? block.originalY : block.y;
  }

  public float terrainCubeDepth(int boardX, int boardZ) {
    Block block = blocks[boardZ][boardX];
    if (block.fallingOrFell()) {
      return lvl.cubeSize;
    }

    // Starts from the block's own y and takes the largest stable y among the four neighbours. The
    // result covers the gap down to that level plus one cube. With cubeSize 10, block.y 0 and a
    // neighbour at 25, this gives 35.
    float lowestNeighbor = block.y;
    if (boardX > 0) {
      lowestNeighbor = max(lowestNeighbor, stableGroundHeight(blocks[boardZ][boardX - 1]));
    }
    if (boardX + 1 < blocks[boardZ].length) {
      lowestNeighbor = max(lowestNeighbor, stableGroundHeight(blocks[boardZ][boardX + 1]));
    }
    if (boardZ > 0) {
      lowestNeighbor = max(lowestNeighbor, stableGroundHeight(blocks[boardZ - 1][boardX]));
    }
    if (boardZ + 1 < blocks.length) {
      lowestNeighbor = max(lowestNeighbor, stableGroundHeight(blocks[boardZ + 1][boardX]));
    }

    return max(lvl.cubeSize, lowestNeighbor - block.y + lvl.cubeSize);
  }

  public void textScroller() {
    int elapsed = millis() - bossAnnouncementStarted;
    // Negative elapsed means the announcement start lies ahead; the scroller also stays hidden
    // once 4500 ms have passed.
    if (elapsed < 0 || elapsed > 4500) {
      return;
    }

    pushStyle();
    textFont(gameFont);
    textSize(min(112, width * 0.075f));
    textAlign(CENTER, CENTER);
    // Alpha ramps up and down at 0.5 per ms. At 200 ms it is 100, and it is capped at 255 from 510
    // ms to 3990 ms.
    fill(255, 160, 32, min(255, min(elapsed / 2, (4500 - elapsed) / 2)));
    uiText("BOSS FIGHT!", 0, 0);
    popStyle();
  }

  public void congratulationsAndThankYou() {
    epilogueTimePlayed = totalPlayTimeMillis(false);
    epilogueAnimalsSaved = totalAnimalsSaved(false);
    epilogueScore = calculateEpilogueScore(epilogueTimePlayed, epilogueAnimalsSaved);
    epilogueStarted = millis();
    epilogueSoundBeat = -1;
    scrollText = "";
    paused = gameInProgress = false;
    currentSwipe = null;
    swiping = aimSwiping = false;
    rightPressed = leftPressed = downPressed = upPressed = firePressed = fire2Pressed = false;
    if (currentSong != null) {
      currentSong.stop();
    }
    if (sndMenuAmbience != null) {
      sndMenuAmbience.stop();
    }
    // Restores the title menu labels for a fresh start after the game ends.
    titleScreenMenuItems[MAIN_MENU_ID_PLAY].text = "PLAY";
    titleScreenMenuItems[MAIN_MENU_ID_WAVEATTACK].text = "WAVE ATTACK";
    cursor();
  }

  public float epilogueFade(float seconds, float startSeconds, float durationSeconds) {
    float amount = constrain((seconds - startSeconds) / durationSeconds, 0, 1);
    return amount * amount * (3 - 2 * amount);
  }

  public void drawEpilogue() {
    float seconds = (millis() - epilogueStarted) / 1000f;
    // After 30 s the epilogue hands over to the attributions, once the 28–30 s black fade-out has
    // finished.
    if (seconds >= 30) {
      startAttributions(true);
      return;
    }

    float reveal = epilogueFade(seconds, 2, 12);
    pushStyle();
    pushMatrix();
    resetMatrix();
    perspective(PI / 3f, (float)width / height, 5, 14000);
    camera(lerp(80, 460, reveal), lerp(-230, -650, reveal), lerp(650, 1500, reveal), 0, -70, -250, 0, 1, 0);
    background(166, 206, 205);
    ambientLight(155, 149, 125);
    directionalLight(255, 229, 182, -0.4f, 0.8f, -0.3f);
    noStroke();

    for (int i = 0; i < 9; i++) {
      pushMatrix();
      translate((i - 4) * 620, 190, -2300 - (i % 3) * 180);
      fill(111 + (i % 3) * 9, 155 + (i % 3) * 8, 127);
      scale(680, 380 + (i % 3) * 100, 450);
      sphere(1);
      popMatrix();
    }

    for (int z = -18; z < 12; z++) {
      for (int x = -16; x <= 16; x++) {
        pushMatrix();
        translate(x * 140, 25, z * 140);
        int shade = (x * x + z * z) % 5;
        fill(119 + shade * 3, 158 + shade * 3, 91 + shade * 2);
        box(140, 50, 140);
        popMatrix();
      }
    }

    for (int i = 0; i < 144; i++) {
      float angle = i * 2.399f + seconds * 0.065f;
      float x = ((i % 12) - 5.5f) * 340 + sin(i * 7.13f) * 75 + cos(angle) * 42;
      float z = 500 - (i / 12) * 225 + cos(i * 4.71f) * 65 + sin(angle) * 34;
      pushMatrix();
      translate(x, -abs(sin(seconds * 1.4f + i)) * 1.5f, z);
      rotateY(-angle);
      if (i % 3 == 0) {
        drawCow(25);
      } else if (i % 3 == 1) {
        drawSheep(33);
      } else {
        drawChicken(0.125f, 0);
      }
      popMatrix();
    }

    // The pig repeats every 32 s and is shown for the first 17 s of each cycle. During that time
    // it crosses from x -1700 to 1870.
    float pigCycle = (seconds - 7) % 32;
    if (seconds >= 7 && pigCycle < 17) {
      pushMatrix();
      translate(-1700 + pigCycle * 210, -370 + sin(seconds * 2) * 12, -650);
      rotateY(HALF_PI);
      rotateZ(sin(seconds * 2) * 0.035f);
      drawPig(4);
      popMatrix();
    }
    popMatrix();
    noLights();
    camera();
    perspective();

    cam.beginHUD();
    rectMode(CORNER);
    textAlign(CENTER, CENTER);
    float scale = min(width / 1280f, height / 720f);
    // Black cover that fades away between 2 s and 5 s.
    fill(0, 255 * (1 - epilogueFade(seconds, 2, 3)));
    rect(0, 0, width, height);
    textFont(gameFont);
    textSize(38 * scale);
    fill(31, 54, 48, 255 * epilogueFade(seconds, 8, 2));
    uiText("The animals thank you.", width * 0.5f, height * 0.13f);
    textSize(17 * scale);
    fill(31, 54, 48, 255 * epilogueFade(seconds, 12, 2));
    uiText("A quiet sky. A little room to roam.", width * 0.5f, height * 0.20f);
    if (seconds >= 16) {
      fill(20, 38, 32, 190 * epilogueFade(seconds, 16, 2));
      rect(0, height * 0.78f, width, height * 0.22f);
      fill(255, 242, 212, 255 * epilogueFade(seconds, 16, 2));
      textSize(17 * scale);
      uiText("Thanks for playing. With love, Majestic Gazelle.", width * 0.5f, height * 0.825f);
      textSize(13 * scale);
      uiText("THE END... for now...", width * 0.5f, height * 0.865f);
      drawEpilogueStatistic(width * 0.2f, "Time Played", formatEpilogueTime(epilogueTimePlayed), scale);
      drawEpilogueStatistic(width * 0.5f, "Animals Saved", String.valueOf(epilogueAnimalsSaved), scale);
      drawEpilogueStatistic(width * 0.8f, "Score", String.valueOf(epilogueScore), scale);
    }
    fill(0, 255 * epilogueFade(seconds, 28, 2));
    rect(0, 0, width, height);
    cam.endHUD();
    popStyle();

    // One beat every 7 s from 5 s, cycling moo, baa and bugawwwk. If the moo or baa sound is null
    // on its beat, the bugawwwk plays instead. The seconds >= 5 guard matters because parseInt
    // truncates small negatives to beat 0.
    int currentBeat = PApplet.parseInt((seconds - 5) / 7);
    if (seconds >= 5 && currentBeat != epilogueSoundBeat) {
      epilogueSoundBeat = currentBeat;
      if (currentBeat % 3 == 0 && sndMoo != null) {
        playMooSound();
      } else if (currentBeat % 3 == 1 && sndBaaah != null) {
        playBaaahSound();
      } else if (sndBugawwwk != null) {
        playBugawwwkSound();
      }
    }
  }

  public long calculateEpilogueScore(long timePlayed, long animalsSaved) {
    if (animalsSaved <= 0L) {
      return 0L;
    }
    // Gives 1000 points per animal, divided by one plus the hours played. For example, 50 animals
    // in 1 hour scores 25000.
    return Math.round(1000f * animalsSaved / (1f + Math.max(0L, timePlayed) / 3600000f));
  }

  public String formatEpilogueTime(long millis) {
    long totalSeconds = Math.max(0L, millis) / 1000L;
    // Locale.ROOT keeps ASCII digits in every locale. For example, 3725000 ms formats as
    // "1:02:05".
    return String.format(Locale.ROOT, "%d:%02d:%02d", totalSeconds / 3600L, (totalSeconds / 60L) % 60L, totalSeconds % 60L);
  }

  public void drawEpilogueStatistic(float x, String label, String value, float scale) {
    fill(217, 231, 210);
    textSize(13 * scale);
    uiText(g, tr(label), x, height * 0.910f, width * 0.25f);
    fill(255, 242, 212);
    textSize(19 * scale);
    uiText(g, value, x, height * 0.950f, width * 0.25f);
  }

  public void epilogueClick() {
  }

  public void leaveEpilogue() {
    level = 0;
    paused = false;
    firstLoop = true;
    camera();
    perspective();
    backToTitleScreen();
  }

  public boolean quaddieTitleUnlocked() {
    // highestLevelPassed starts at -1. The backdrop unlocks once level 1 has been passed.
    return highestLevelPassed >= 1;
  }

  public float titleGlanceAmount(float seconds) {
    if (seconds < 0 || seconds >= 3.2f) {
      return 0;
    }

    // The glance eases in over 0.9 s, holds until 1.8 s, then eases back over 1.4 s, ending at 3.2
    // s.
    float amount = seconds < 0.9f ? seconds / 0.9f : (seconds < 1.8f ? 1 : (3.2f - seconds) / 1.4f);
    return amount * amount * (3 - 2 * amount);
  }

  public void drawQuaddieTitleBackdrop(PGraphics pg) {
    if (quadcopterShape == null || propShape == null) {
      return;
    }

    int now = millis();
    // A gap over 250 ms means the title was not being drawn. The idle clock is not advanced across
    // the gap, and the next glance is pushed 6 s out so it does not fire on return.
    if (titleLastFrameMillis < 0 || now - titleLastFrameMillis > 250) {
      titleGlanceStart = -10;
      titleNextGlance = titleIdleSeconds + 6;
    } else {
      titleIdleSeconds += max(0, now - titleLastFrameMillis) / 1000f;
    }
    titleLastFrameMillis = now;

    if (titleIdleSeconds >= titleNextGlance) {
      titleGlanceStart = titleIdleSeconds;
      // Each glance turns the opposite way to the last one.
      titleGlanceDirection = -titleGlanceDirection;
      titleNextGlance = titleIdleSeconds + random(9, 15);
    }

    float glance = titleGlanceAmount(titleIdleSeconds - titleGlanceStart);
    // Sizes are authored for 2560x1440 and scaled down uniformly for smaller windows.
    float qualityScale = min(width / 2560f, height / 1440f);
    pg.pushStyle();
    pg.pushMatrix();
    pg.translate(width / 2f, height / 2f);
    pg.scale(5 * qualityScale);
    pg.translate(0, 50 + sin(titleIdleSeconds * 2) * 7, -170);
    pg.rotateY(PI + glance * titleGlanceDirection * 0.22f);
    pg.rotateX(-glance * 0.14f);
    pg.translate(0, -250, -50);
    pg.shape(quadcopterShape);
    float spin = titleIdleSeconds * 36;
    drawTitleProp(pg, -200, 0, spin);
    drawTitleProp(pg, 200, 0, -spin);
    drawTitleProp(pg, -200, 100, spin);
    drawTitleProp(pg, 200, 100, -spin);
    pg.popMatrix();

    // Draw the fire overlay without depth testing.
    pg.hint(DISABLE_DEPTH_TEST);
    updateTitleFire();
    pg.imageMode(CORNER);
    pg.image(titleFireImage, 0, height * 0.40f, width, height * 0.68f);
    pg.hint(ENABLE_DEPTH_TEST);
    pg.popStyle();
  }

  public void drawTitleProp(PGraphics pg, float x, float z, float rotation) {
    pg.pushMatrix();
    pg.translate(x, 188, z);
    pg.rotateY(rotation);
    pg.shape(propShape);
    pg.popMatrix();
  }

  public void updateTitleFire() {
    if (titleFireHeat == null) {
      // Allocated once on first use and reused on every later frame.
      titleFireHeat = new int[TITLE_FIRE_WIDTH * TITLE_FIRE_HEIGHT];
      titleFireImage = createImage(TITLE_FIRE_WIDTH, TITLE_FIRE_HEIGHT, ARGB);
    }

    // These locals shadow the sketch size. The fire always simulates at 320x120 and is stretched
    // when drawn.
    int width = TITLE_FIRE_WIDTH;
    int height = TITLE_FIRE_HEIGHT;
    for (int x = 0; x < width; x++) {
      // The bottom row is reseeded every frame. Each row above averages three cells below it and
      // one cell two rows down, then cools by 1.
      titleFireHeat[(height - 1) * width + x] = (int) random(256);
    }

    titleFireImage.loadPixels();
    for (int y = 0; y < height - 1; y++) {
      for (int x = 0; x < width; x++) {
        int lower = (y + 1) * width;
        int spread = (
          titleFireHeat[lower + (x + width - 1) % width] +
          titleFireHeat[lower + x] +
          titleFireHeat[lower + (x + 1) % width] +
          titleFireHeat[min(y + 2, height - 1) * width + x]
        ) / 4;
        int heat = max(0, spread - 1);
        titleFireHeat[y * width + x] = heat;

        int red = heat < 32 ? 0 : min(255, (heat - 32) * 8);
        int green = heat < 64 ? 0 : min(255, (heat - 64) * 8);
        int blue = heat < 16 ? heat * 2 : (heat < 32 ? (32 - heat) * 4 : (heat < 96 ? 0 : min(255, (heat - 96) * 4)));
        int alpha = 200 * heat / 255;
        // Packs ARGB. Alpha peaks at 200 when heat is 255.
        titleFireImage.pixels[y * width + x] = (alpha << 24) | (red << 16) | (green << 8) | blue;
      }
    }
    titleFireImage.updatePixels();
  }

  public void showSettings() { createSettingsMenuItems(); currentScreen = GameScreen.SETTINGS; }
  public void showHowToPlay() { currentScreen = GameScreen.HOWTOPLAY; }
  public void showAttributions() { startAttributions(false); }
  public void showPowerups() { currentScreen = GameScreen.POWERUPS; }
  public void showCongratulationsAndThanksScreen() { currentScreen = GameScreen.VICTORY; congratulationsAndThankYou(); }

  public void backToTitleScreen() {
    titleUnlockClicks = 0;
    dialogText = "";
    currentScreen = GameScreen.TITLE;
  }

  public void titleScreen() {
    cam.beginHUD();
    background(0);
    titleScreen.beginDraw();
    titleScreen.background(0);
    // The logo is drawn without depth testing or depth writes, so the 3D backdrop drawn afterwards
    // is not hidden behind it.
    titleScreen.hint(DISABLE_DEPTH_TEST);
    titleScreen.hint(DISABLE_DEPTH_MASK);
    titleScreen.image(n0radText, 0, 0, width, height/2);
    titleScreen.hint(ENABLE_DEPTH_MASK);
    titleScreen.hint(ENABLE_DEPTH_TEST);
    if (quaddieTitleUnlocked()) {
      drawQuaddieTitleBackdrop(titleScreen);
    }
    titleScreen.hint(DISABLE_DEPTH_TEST);
    drawMenuItems(titleScreen);
    if (!quaddieTitleUnlocked()) {
      drawStars(titleScreen);
    }
    titleScreen.hint(ENABLE_DEPTH_TEST);
    titleScreen.endDraw();
    translate(width/2,height/2);  // get back to centre of screen
    image(titleScreen, 0, 0);
    pushMatrix();
    resetMatrix();
    drawBossPreviewControl();
    drawStoryBossPreviewControl();
    popMatrix();
    if (dialogText != "")
      drawDialog(dialogText);
    cam.endHUD();
  }

	public void drawStars(PGraphics pg) {
		for (Star star : stars) {
			star.update();
			star.display(pg);
		}
	}

	public void drawMenuItems(PGraphics pg) {
		pg.translate(width / 2, height / 2);
		pg.textFont(titleFont);
		for (menuItem mi : titleScreenMenuItems) {
			if (mi != null) {
				if (mi.mouseOver(mouseX, mouseY) && dialogText == "") {
					mi.display(pg, true);
				} else {
					mi.display(pg, false);
				}
			}
		}
	}

	/**
	 * Manage when a menu item is selected
	 */
	public void titleScreenMenuHandler() {
		// The story boss preview is checked before the boss preview. An unlock click consumes the
		// tap entirely.
		if (bossPreviewAvailable() && storyBossPreviewHit()) {
			startStoryBossPreview();
		} else if (bossPreviewAvailable() && bossPreviewHit()) {
			titleUnlockClicks = 0;
			startBossPreview();
		} else if (handleTitleUnlockClick()) {
			return;
		} else {
			// If nothing is under the pointer, the index stays -1 and no case runs. If several
			// items are hit, the last one wins.
			int selectedIndex = -1;
			for (menuItem mi : titleScreenMenuItems) {
				if (mi.mouseOver(mouseX, mouseY)) {
					selectedIndex = mi.index;
				}
			}
			switch (selectedIndex) {
			case MAIN_MENU_ID_PLAY:
				// Ambience is stopped only when music is on and the sound is loaded.
				if (musicOn && sndMenuAmbience != null) {
					sndMenuAmbience.stop();
				}
				startGame();
				break;
			case MAIN_MENU_ID_WAVEATTACK:
				if (musicOn && sndMenuAmbience != null) {
					sndMenuAmbience.stop();
				}
				startWaveAttack();
				break;
			case MAIN_MENU_ID_SETTINGS:
				showSettings();
				break;
			case MAIN_MENU_ID_HOWTOPLAY:
				showHowToPlay();
				break;
			case MAIN_MENU_ID_ATTRIBUTIONS:
				showAttributions();
				break;
			case MAIN_MENU_ID_QUIT:
				dialogText = "Are you sure you want to quit?";
				DialogCallback dlgCb = new DialogCallback() {
					@Override
					public void onYes() {
						shutdownGame();
					}

					@Override
					public void onNo() {
						dialogText = "";
					}

					@Override
					public void onOutsideTap() {
						dialogText = "";
					}
				};
				showDialogBox(dlgCb);
				break;
			case MAIN_MENU_ID_ACHIEVEMENTS:
				showLocalAchievements();
				break;
			case MULTI_MENU_ID_BACK:
				backToTitleScreen();
				break;
			}
		}
	}

	/**
	 * Create the title screen menu items
	 */
	public void createTitleMenuItems() {
		// Each item's index must match a case in titleScreenMenuHandler. BACK uses MULTI_MENU_ID_BACK.
		titleScreenMenuItems = new menuItem[7];
		titleScreenMenuItems[MAIN_MENU_ID_PLAY] = new menuItem(0, -80, MAIN_MENU_ID_PLAY, "PLAY", mainMenuTextSize);
		titleScreenMenuItems[MAIN_MENU_ID_WAVEATTACK] = new menuItem(0, 10, MAIN_MENU_ID_WAVEATTACK, "WAVE ATTACK", mainMenuTextSize);
		titleScreenMenuItems[MAIN_MENU_ID_SETTINGS] = new menuItem(0, 100, MAIN_MENU_ID_SETTINGS, "SETTINGS", mainMenuTextSize);
		titleScreenMenuItems[MAIN_MENU_ID_HOWTOPLAY] = new menuItem(0, 190, MAIN_MENU_ID_HOWTOPLAY, "HOW TO PLAY", mainMenuTextSize);
		titleScreenMenuItems[MAIN_MENU_ID_ATTRIBUTIONS] = new menuItem(0, 280, MAIN_MENU_ID_ATTRIBUTIONS, "ATTRIBUTIONS", mainMenuTextSize);
		titleScreenMenuItems[MAIN_MENU_ID_QUIT] = new menuItem(0, 370, MAIN_MENU_ID_QUIT, "QUIT", mainMenuTextSize);
		titleScreenMenuItems[MAIN_MENU_ID_ACHIEVEMENTS] = new menuItem(0, 0, MAIN_MENU_ID_ACHIEVEMENTS, "ACHIEVEMENTS", mainMenuTextSize);
		menuBack = new menuItem(0, (height / 4) + 200, MULTI_MENU_ID_BACK, "BACK", backTextSize);
		layoutTitleMenu();
	}

	/**
	 * Generate the title screen graphics
	 */
	public void generateTitleScreen() {
		titleScreen = createGraphics(width, height, P3D);
		n0radText = createGraphics(width, height / 2, P3D);
		n0radText.beginDraw();
		n0radText.background(0);
		n0radText.translate(width / 2, height / 2);
		n0radText.textFont(titleFont);
		n0radText.textAlign(CENTER);
		// Glow behind the title, drawn from the outermost layer inwards
		int glowSize = 13;
		for (int i = glowSize; i > 0; i--) {
			// Layer i has size 276+i, is offset i*1.5 right and i down, and gets alpha 191*i/13.
			// For example, i=13 gives size 289, alpha 191 and green 95.5.
			float alpha = map(i, 0, glowSize, 0, 191);
			n0radText.fill(0, alpha / 2, 0, alpha);
			n0radText.textSize(276 + i);
			n0radText.text("n0rad", i * 1.5f, i - 215);
		}
		n0radText.fill(32, 40, 32);
		n0radText.textSize(61);
		for (int i = 0; i < 8; i++) {
			// Eight diagonally offset copies form the darker extruded shadow under the subtitle.
			uiText(n0radText, "Animal Defense", 347 + i, -243 + i, width * 0.36f);
		}
		n0radText.fill(111);
		n0radText.textSize(60);
		for (int i = 0; i < 3; i++) {
			uiText(n0radText, "Animal Defense", 350 + i, -240, width * 0.36f);
		}
		n0radText.fill(63);
		n0radText.textSize(48);
		n0radText.textAlign(LEFT);
		uiText(n0radText, "gamestudio.example", -width / 2 + 10, -height / 2 + 55);
		n0radText.textAlign(RIGHT);
		uiText(n0radText, version, width / 2 - 10, -height / 2 + 55);
		n0radText.endDraw();
	}

	/**
	 * Create the starfield
	 */
	public void createStars() {
		stars = new Star[500];
		for (int i = 0; i < stars.length; i++) {
			stars[i] = new Star();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// TOUCH INPUT HANDLERS
	/////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Processing touchStarted method - called when the user first touches the
	 * screen
	 */
	public void touchStarted() {
		if (continueTutorial()) {
			return;
		}
		switch (currentScreen) {
		case GAME:
			// A tap in the bottom-left 360x120 corner pauses the game and returns to the title
			// screen.
			if (mouseX > 0 && mouseX < 360 && mouseY > (height - 120) && mouseY < height) {
				setPlayerPaused(true);
				backToTitleScreen();
			} else {
				// The screen y coordinate is stored in z, so the swipe lies in the x/z plane.
				swipeStart = new PVector(mouseX, 0, mouseY);
				swiping = true;
				// The previous start time is kept so touchEnded can detect two starts within
				// doubleTapThreshold ms.
				lastTouchTime = touchTime;
				touchTime = System.currentTimeMillis();

				// Check if touch/swipe is in the aiming area
				if (mouseX > aimAreaX) {
					aimSwiping = true;
				}
			}
			break;
		case LANGUAGE:
			languageMenuHandler();
			break;
		default:
			break;
		}
	}

	/**
	 * Processing touchMoved method - called when the user moves their finger on the
	 * screen
	 */
	public void touchMoved() {

		if (currentScreen == GameScreen.VICTORY) {
			return;
		}

		// Right of aimAreaX, swipes rotate the camera. Elsewhere, currentSwipe holds the offset
		// from where the touch began.
		if (mouseX > aimAreaX) {
			if (aimSwiping && tutorialCanLook()) {
				float deltaX = mouseX - swipeStart.x;
				float deltaY = mouseY - swipeStart.z;

				// Unless tilt is inverted, the vertical delta is negated.
				if (!invertTilt) {
					deltaY = -deltaY;
				}

				pitch += radians(-deltaY * lookSensitivity);
				yaw += radians(-deltaX * lookSensitivity);

				cam.rotateY(radians(-deltaX * lookSensitivity));
				cam.rotateX(radians(-deltaY * lookSensitivity));
				tutorialLookedAt(yaw, pitch);

				// The start point is reset after every move, so each rotation uses only the
				// incremental delta.
				swipeStart = new PVector(mouseX, 0, mouseY);
			}
		} else {
			if (swipeStart != null) {
				currentSwipe = new PVector(mouseX - swipeStart.x, 0, mouseY - swipeStart.z);
			}
		}
	}

	/**
	 * Processing touchEnded method - called when the user lifts their finger from
	 * the screen
	 */
	public void touchEnded() {

		if (currentScreen == GameScreen.VICTORY) {
			epilogueClick();
			return;
		}

		// While a dialog is shown, it receives every tap ahead of the screen handler.
		if (dialogText != "") {
			dialogHandler();
		} else {
			switch (currentScreen) {
			case TITLE:
				titleScreenMenuHandler();
				break;
			case LOADING:
				switch (loadingAnimal) {
				case 0:
					playMooSound();
					changeLoadingAnimal();
					break;
				case 1:
					playBaaahSound();
					changeLoadingAnimal();
					break;
				case 2:
					playBugawwwkSound();
					changeLoadingAnimal();
					break;
				case 3:
					playOinkSound();
					changeLoadingAnimal();
					break;
				}
				break;
			case GAME:
				swipeStart = null;
				currentSwipe = null;
				swiping = false;
				aimSwiping = false;

				if (levelFailed) {
					loadLevelWithLoadingScreen();
				} else if (lastTouchTime > (touchTime - doubleTapThreshold)) {
					fire();
				}
				break;
			case LEVELSTATS:
				// levelStatsDisplayTime is in whole seconds, so taps are ignored for somewhat more
				// than 3 seconds. Wave attack never shows the final screen.
				if ((System.currentTimeMillis() / 1000) > levelStatsDisplayTime + 3) {
					if (!waveAttack && (level == levels.length - 1)) {
						firstLoop = true;
						showCongratulationsAndThanksScreen();
					} else {
						loadNextLevel();
					}
				}
				break;
			case SETTINGS:
				settingsMenuHandler();
				break;
			case HOWTOPLAY:
				backToTitleScreen();
				break;
			case POWERUPS:
				powerupsMenuHandler();
				break;
			case ATTRIBUTIONS:
				attributionClick();
				break;
			case LANGUAGE:
				languageMenuHandler();
				break;
			default:
				break;
			}
		}
	}

	public boolean tutorialActive() {
		return level == 0 && !waveAttack && !attractActive;
	}

	/**
	 * Even steps 0 to 12 are reading steps, which a tap or key press advances through
	 * continueTutorial. Odd steps are action steps, which updateTutorial advances to the next even
	 * step.
	 */
	public boolean tutorialReading() {
		return tutorialActive() && (tutorialStep == 0 || tutorialStep == 2 || tutorialStep == 4 || tutorialStep == 6
				|| tutorialStep == 8 || tutorialStep == 10 || tutorialStep == 12);
	}

	public boolean tutorialCanMove() {
		return !tutorialActive() || (!tutorialReading() && tutorialStep >= 1);
	}

	public boolean tutorialCanLook() {
		return !tutorialActive() || (!paused && !tutorialReading() && tutorialStep >= 3);
	}

	/**
	 * In step 5 the player may fire only once, until a shot registers. Firing is then blocked
	 * until step 13.
	 */
	public boolean tutorialCanFire() {
		return !tutorialActive()
				|| (!tutorialReading() && ((tutorialStep == 5 && !tutorialShot) || tutorialStep >= 13));
	}

	public void resetTutorial() {
		tutorialStep = 0;
		tutorialDirections = 0;
		tutorialShot = false;
		tutorialShipReached = false;
		tutorialMapTravel = 0;
		tutorialPracticeBullet = null;
		tutorialShotFeedbackRemaining = TUTORIAL_SHOT_FEEDBACK_MS;
		tutorialFreezeCollected = tutorialHealthCollected = tutorialLookSample = false;
		tutorialReadRemaining = TUTORIAL_READ_MS;
		// Starting the tick now keeps the first update from counting time that passed before the
		// reset.
		tutorialLastTick = millis();
		clearTutorialInput();
	}

	public void clearTutorialInput() {
		rightPressed = leftPressed = downPressed = upPressed = firePressed = fire2Pressed = false;
		// Zeroing both times means the next tap cannot satisfy the double-tap test in touchEnded.
		lastTouchTime = touchTime = 0;
		swipeStart = currentSwipe = null;
		aimSwiping = swiping = false;
	}

	public void tutorialInstruction(int step) {
		if (step == 6) {
			// Health is lowered by exactly one pickup's value, so collecting the placed health
			// cube restores it to 100.
			health = 100 - lvl.healthsValue;
			triggerFlashRed();
			placeTutorialPickup(false);
		}
		tutorialStep = step;
		tutorialReadRemaining = TUTORIAL_READ_MS;
		clearTutorialInput();
	}

	/**
	 * Returning true consumes the tap, so touchStarted does not also handle it as a swipe. Input
	 * is cleared so the advancing press is not also read as movement or fire.
	 */
	public boolean continueTutorial() {
		if (currentScreen == GameScreen.GAME && !firstLoop && !paused && tutorialReading()) {
			tutorialStep++;
			clearTutorialInput();
			return true;
		}
		return false;
	}

	/**
	 * The tick is stored before the early return, so time spent paused or reading is not later
	 * counted against the shot feedback countdown. A negative gap is clamped to 0.
	 */
	public void updateTutorial() {
		int now = millis();
		int elapsed = max(0, now - tutorialLastTick);
		tutorialLastTick = now;
		if (!tutorialActive() || paused || currentScreen != GameScreen.GAME || tutorialReading()) {
			return;
		}
		// tutorialDirections is a bit mask: 1 is -x, 2 is +x, 4 is -z and 8 is +z. For example,
		// moving left then forward gives 1|4 = 5, whose bit count is 2.
		if (tutorialStep == 1 && Integer.bitCount(tutorialDirections) >= 2) {
			tutorialInstruction(2);
		} else if (tutorialStep == 3 && tutorialLookComplete()) {
			tutorialInstruction(4);
		} else if (tutorialStep == 5 && tutorialShot) {
			// Step 6 waits until the practice bullet is done and 600 ms of unpaused time have
			// passed since the shot registered.
			tutorialShotFeedbackRemaining = max(0, tutorialShotFeedbackRemaining - elapsed);
			if (tutorialPracticeBullet != null && tutorialPracticeBullet.done
					&& tutorialShotFeedbackRemaining == 0) {
				tutorialInstruction(6);
			}
		} else if (tutorialStep == 7 && tutorialHealthCollected) {
			// The freeze cube is placed only after the health cube has been collected, so the two
			// pickups never sit on the map at the same time.
			placeTutorialPickup(true);
			tutorialInstruction(8);
		} else if (tutorialStep == 9 && tutorialFreezeCollected) {
			tutorialInstruction(10);
		} else if (tutorialStep == 11 && tutorialShipReached) {
			tutorialInstruction(12);
		}
	}

	public boolean tutorialCanCollectHealth() {
		return !tutorialActive() || tutorialStep == 7;
	}

	public boolean tutorialCanCollectFreeze() {
		return !tutorialActive() || tutorialStep == 9;
	}

	/**
	 * Every inner block first loses the flag for this pickup kind, which leaves at most one. If no
	 * block qualifies, the pickup is only cleared and none is placed.
	 */
	public void placeTutorialPickup(boolean freeze) {
		Block best = null;
		float bestScore = Float.MAX_VALUE;
		// The drawDepth and drawWidth margins at the map edges are never considered.
		for (int z = lvl.drawDepth; z < blocks.length - lvl.drawDepth; z++) {
			for (int x = lvl.drawWidth; x < blocks[z].length - lvl.drawWidth; x++) {
				Block b = blocks[z][x];
				if (freeze) {
					b.hasFreeze = false;
				} else {
					b.hasHealth = false;
				}
				if (!pickupPositionReachable(x, z) || b.textureIndex == -1 || b.fallingOrFell() || b.hasAnimal()
						|| b.hasHealth || b.hasFreeze) {
					continue;
				}
				float dx = x - mapPositionX();
				// The drone's z translation is converted from world units into cells.
				float dz = z - (mapPositionZ() + droneZtranslate / lvl.cubeSize);
				// Blocks within 16 cells on either axis are skipped, so the player has to travel
				// to reach the pickup.
				if (max(abs(dx), abs(dz)) <= 16) {
					continue;
				}
				// The best block is the one whose distance is closest to 24 cells. For example,
				// dx=24, dz=0 scores 0, and dx=10, dz=20 scores about 1.64.
				float score = abs(sqrt((dx * dx) + (dz * dz)) - 24);
				if (score < bestScore) {
					bestScore = score;
					best = b;
				}
			}
		}
		if (best != null) {
			if (freeze) {
				best.hasFreeze = true;
			} else {
				best.hasHealth = true;
			}
		}
		// Indexes are rebuilt because the pickup flags changed above.
		buildBlockIndexes();
	}

	public void tutorialMoved(float dx, float dz) {
		if (!tutorialActive() || paused || currentScreen != GameScreen.GAME) {
			return;
		}
		if (tutorialStep == 11) {
			tutorialMapTravel += abs(dx) + abs(dz);
			// Ship proximity is checked only after 8 cells of total movement in step 11.
			if (tutorialMapTravel < 8) {
				return;
			}
			for (UAP ship : UAPs) {
				if (!ship.hasDispatched || ship.isBlowedUp || ship.isBlowingUp || ship.isBlowingUp2) {
					continue;
				}
				// Positions are converted to cells to match the units of dx and dz.
				float oldX = (ship.loc.x - player.x) / lvl.cubeSize;
				float oldZ = (ship.loc.z - player.z) / lvl.cubeSize;
				float newX = oldX - dx;
				float newZ = oldZ - dz;
				float before = (oldX * oldX) + (oldZ * oldZ);
				float after = (newX * newX) + (newZ * newZ);
				// A ship counts as reached only when this move brings it closer and ends within 12
				// cells (12² = 144). Squared distances avoid a square root.
				if (after < before && after <= 144) {
					tutorialShipReached = true;
				}
			}
			return;
		}
		if (tutorialStep != 1) {
			return;
		}
		if (dx < 0) {
			tutorialDirections |= 1;
		}
		if (dx > 0) {
			tutorialDirections |= 2;
		}
		if (dz < 0) {
			tutorialDirections |= 4;
		}
		if (dz > 0) {
			tutorialDirections |= 8;
		}
	}

	public void tutorialLookedAt(float horizontal, float vertical) {
		if (!tutorialActive() || tutorialStep != 3 || paused || currentScreen != GameScreen.GAME) {
			return;
		}
		// The first sample seeds both bounds, so the range starts at zero and is not measured from
		// the field defaults.
		if (!tutorialLookSample) {
			tutorialLookMinX = tutorialLookMaxX = horizontal;
			tutorialLookMinY = tutorialLookMaxY = vertical;
			tutorialLookSample = true;
		}
		tutorialLookMinX = min(tutorialLookMinX, horizontal);
		tutorialLookMaxX = max(tutorialLookMaxX, horizontal);
		tutorialLookMinY = min(tutorialLookMinY, vertical);
		tutorialLookMaxY = max(tutorialLookMaxY, vertical);
	}

	/**
	 * The accumulated look must span at least 4 degrees horizontally and at least 4 degrees
	 * vertically.
	 */
	public boolean tutorialLookComplete() {
		return tutorialLookSample && tutorialLookMaxX - tutorialLookMinX >= radians(4)
				&& tutorialLookMaxY - tutorialLookMinY >= radians(4);
	}

	public void drawTutorial() {
		if (!tutorialActive() || currentScreen != GameScreen.GAME || levelPassed) {
			return;
		}
		String title, line1, line2;
		if (tutorialStep <= 1) {
			title = "Tutorial: movement";
			line1 = "Use WASD or the arrow keys to move in at least two directions.";
			line2 = tr("Directions tried: {0}/2. Enemy damage is disabled in this tutorial.", min(2, Integer.bitCount(tutorialDirections)));
		} else if (tutorialStep <= 3) {
			title = "Nice flying! Now look around.";
			line1 = "Move the mouse to look around.";
			line2 = "Look left or right, then up or down to continue.";
		} else if (tutorialStep <= 5) {
			title = tutorialShot ? "Good shot!" : "Great! Now try firing.";
			line1 = "Press Space or Ctrl, or click the left mouse button to fire.";
			line2 = "Fire a practice shot. You'll fight the spaceships later.";
		} else if (tutorialStep == 6 || tutorialStep == 7) {
			title = "Good shot! Now repair your vehicle.";
			line1 = "We lowered your health for practice. Find the solid blue dot on the upper-right automap.";
			line2 = "Travel to it and collect the health cube to restore your health.";
		} else if (tutorialStep == 8 || tutorialStep == 9) {
			title = "Health restored! Try a time-stop cube.";
			line1 = "Find the blinking blue dot on the automap and travel to it.";
			line2 = "Collect its cube to stop all spaceships and their beams for 30 seconds.";
		} else if (tutorialStep == 10) {
			title = "Time stopped! Next, find a spaceship.";
			line1 = "Move toward a spaceship you can see, even while it is frozen.";
			line2 = "Ships appear as red dots on the automap ONLY while beaming up animals.";
		} else if (tutorialStep == 11) {
			title = "Find a spaceship";
			line1 = "Move close to any visible spaceship, even if it has no red dot.";
			line2 = "Ships appear as red dots on the automap ONLY while beaming up animals.";
		} else {
			title = tutorialStep == 12 ? "Spaceship found! Destroy all five spaceships." : "Destroy all five spaceships";
			line1 = "Line up each spaceship with the crosshair, then fire.";
			line2 = "Look for ships on screen. Automap red dots appear only while they beam up animals.";
		}
		cam.beginHUD();
		pushStyle();
		rectMode(CORNER);
		noStroke();
		fill(0, 220);
		rect(width * 0.04f, height * 0.68f, width * 0.92f, height * 0.22f, 12);
		textFont(gameFont);
		textAlign(CENTER, CENTER);
		textSize(min(30, height * 0.033f));
		fill(130, 230, 255);
		uiText(g, title, width / 2, height * 0.715f, width * 0.86f);
		fill(255);
		textSize(min(24, height * 0.027f));
		uiText(g, line1, width / 2, height * 0.765f, width * 0.86f);
		uiText(g, line2, width / 2, height * 0.81f, width * 0.86f);
		if (tutorialReading()) {
			uiText(g, "Press a key or click to continue", width / 2, height * 0.86f, width * 0.86f);
		}
		popStyle();
		cam.endHUD();
	}

	public void startVehicleSmoke() {
		// Smoke lasts 1000 ms of gameplay time.
		vehicleSmokeRemainingMillis = VEHICLE_SMOKE_DURATION_MS;
		vehicleSmokeLastTick = millis();
		// If gameplay is not running at start, the first update does not subtract any time.
		vehicleSmokeTimerRunning = freezeGameplayRunning();
	}

	public void clearVehicleSmoke() {
		vehicleSmokeRemainingMillis = 0;
		vehicleSmokeTimerRunning = false;
	}

	public void updateVehicleSmokeTimer() {
		int now = millis();
		boolean running = freezeGameplayRunning();
		if (running && vehicleSmokeTimerRunning) {
			// Time is subtracted only while gameplay runs now and was running at the last tick.
			vehicleSmokeRemainingMillis = max(0, vehicleSmokeRemainingMillis - max(0, now - vehicleSmokeLastTick));
		}
		vehicleSmokeLastTick = now;
		// The timer stops for good once the remaining time reaches 0.
		vehicleSmokeTimerRunning = running && vehicleSmokeRemainingMillis > 0;
	}

  public void drawVehicleSmoke() {
    if (vehicleSmokeRemainingMillis <= 0 || isQuaddieBlowingUp || isQuaddieBlowedUp) return;
    // age runs from 0 at 1000 ms remaining to 1 at 0 ms, so the plume grows and rises over its
    // last second. Example: 250 ms left gives age 0.75.
    float age = 1 - vehicleSmokeRemainingMillis / 1000.0f;
    pushStyle();
    pushMatrix();
    // Smoke follows the drone's depth offset, so it stays attached to the vehicle when the drone
    // moves in Z.
    translate(0, 90, droneZtranslate);
    noStroke();
    for (int i = 0; i < 16; i++) {
      // 2.399963 rad is the golden angle, which spreads the 16 puffs around the vehicle without
      // lining them up.
      float angle = i * 2.399963f;
      float orbit = 55 + (i % 4) * 27 + age * 100;
      float puffSize = 35 + (i % 3) * 9 + age * 65;
      float grey = 155 + (i % 5) * 12;
      // Alpha falls with the square of (1 - age), so the smoke thins faster near the end. Example:
      // age 0.5 gives 190 * 0.25 = 47.5.
      fill(grey, grey, grey + 5, 190 * (1 - age) * (1 - age));
      pushMatrix();
      translate(cos(angle) * orbit, sin(angle) * 45 - age * (120 + (i % 3) * 35), -45 + (i % 4) * 30);
      sphere(puffSize);
      popMatrix();
    }
    popMatrix();
    popStyle();
  }

  public void screenEffects() {
    if (flashScreen) {
      // The white and red flashes share flashStartTime, so triggering either one restarts the
      // timer for both.
      if (millis() - flashStartTime < flashDuration) {
        fill(255, 100);
        rect(-width, -height, width * 2, height * 2);
      } else {
        flashScreen = false;
      }
    }
    if (flashScreenRed) {
      if (millis() - flashStartTime < flashDuration) {
        fill(255, 0, 0, 100);
        rect(-width, -height, width * 2, height * 2);
      } else {
        flashScreenRed = false;
      }
    }

    if (shakeScreen && !full360Controls) {
      if (millis() - shakeStartTime < shakeDuration) {
        float offsetX = random(-shakeIntensity, shakeIntensity);
        float offsetY = random(-shakeIntensity, shakeIntensity);
        float offsetZ = random(-shakeIntensity, shakeIntensity);
        // Shake sets absolute camera rotations each frame. When it ends, the rotations and
        // pitch/yaw go back to zero.
        cam.setRotations(offsetX, offsetY, offsetZ);
      } else {
        shakeScreen = false;
        cam.setRotations(0, 0, 0);
        pitch = 0;
        yaw = 0;
      }
    }

    // These indicator timers count frames, not milliseconds. The fill colour alternates on every
    // frame while the timer runs.
    if(healthReceivedIndicatorTimer > 0){
      healthReceivedIndicatorTimer--;
      if(healthReceivedIndicatorTimer % 2 == 0){
        fill(0.0f, 0.0f, 255.0f, 20.0f);
      } else {
        fill(255.0f, 255.0f, 0.0f, 20.0f);
      }
      rect(-width, -height, width * 2, height * 2);
    }
    if(freezeReceivedIndicatorTimer > 0){
      freezeReceivedIndicatorTimer--;
      if(freezeReceivedIndicatorTimer % 2 == 0){
        fill(0.0f, 0.0f, 255.0f, 20.0f);
      } else {
        fill(255.0f, 255.0f, 255.0f, 20.0f);
      }
      rect(-width, -height, width * 2, height * 2);
    }
    textScroller();

    spazR += spazRspeed;
    spazG += spazGspeed;
    spazB += spazBspeed;

    // One subtraction wraps a channel back into 0..255 only while its speed stays at 256 or less.
    if (spazR > 255) spazR -= 256;
    if (spazG > 255) spazG -= 256;
    if (spazB > 255) spazB -= 256;
  }

  public void drawBackground1() {
    // With depth testing off, the backdrop image cannot hide 3D geometry drawn after it.
    hint(DISABLE_DEPTH_TEST);
    image(background, 0, 0, width, height);
    hint(ENABLE_DEPTH_TEST);
  }

  public void drawBackground2() {
    hint(DISABLE_DEPTH_TEST);
    pushMatrix();
    if (!paused) bgSine += 0.05f;
    float offsetX = sin(bgSine) * 50;
    float offsetY = cos(bgSine * 0.8f) * 50;
    translate(0 + offsetX, 0 + offsetY, 0);
    image(background, 0, 0, width, height);
    popMatrix();
    hint(ENABLE_DEPTH_TEST);
  }

  public void triggerFlash() {
    flashScreen = true;
    flashStartTime = millis();
  }

  public void triggerFlashRed() {
    flashScreenRed = true;
    flashStartTime = millis();
  }

  public void triggerShake() {
    shakeScreen = true;
    originalLookAt = cam.getLookAt();
    float[] rot = cam.getRotations();
    originalRotX = rot[0];
    originalRotY = rot[1];
    originalRotZ = rot[2];
    shakeStartTime = millis();
  }

  public void lighting() {
    if (lvl.lightingRegular) lights();
    if (lightingEffects) {
      if (lvl.lightingAmbient) ambientLight(lvl.ambientR, lvl.ambientG, lvl.ambientB);
      if (lvl.lightingPointed) pointLight(lvl.pointR, lvl.pointG, lvl.pointB, 200, 300, 0);
      if (lvl.lightingDirectional) directionalLight(lvl.directionalR, lvl.directionalG, lvl.directionalB, 1, 0, 0);
      if (lvl.lightingSpot) {
        if (isHighlandLevel()) {
          highlandSpotlight();
        } else {
          // The spot circles the origin at radius slRadius. Its angle only advances while the game
          // is not paused.
          slX = slRadius * cos(slLightingAngle);
          slY = 200;
          slZ = slRadius * sin(slLightingAngle);
          if (!paused) slLightingAngle += slSpeed;
          // The direction equals the light's horizontal position, so the cone points away from the
          // vertical axis.
          float dx = slX;
          float dy = 0;
          float dz = slZ;
          spotLight(255, 255, 255, slX, slY, slZ, dx, dy, dz, QUARTER_PI, 1.5f);
        }
      }
    }
  }

  public PImage generateJazzyBackground(int levelNumber) {
    PImage pi = createImage(800, 600, ARGB);
    PGraphics pg = new PGraphics();
    pg = createGraphics(width, height);

    pg.beginDraw();
    pg.background(0);
    // Seeding with the level number gives each level the same background every time. This also
    // reseeds the sketch-wide random() used by later calls.
    randomSeed(levelNumber);

    // Draw random ellipses (notes)
    for (int i = 0; i < 200; i++) {
      float x = random(width);
      float y = random(height);
      float s = random(20, 200);
      int c = getJazzColor(levelNumber);
      pg.noStroke();
      pg.fill(c);
      pg.pushMatrix();
      pg.translate(x, y);
      pg.rotate(random(TWO_PI));
      pg.ellipse(0, 0, s * 2, s / 2);
      pg.popMatrix();
    }

    // Draw random lines (like music notes or chords)
    for (int i = 0; i < 120; i++) {
      float x1 = random(width);
      float y1 = random(height);
      float x2 = x1 + random(-200, 200);
      float y2 = y1 + random(-200, 200);
      int c = getJazzColor(levelNumber);
      pg.stroke(c);
      pg.strokeWeight(random(2, 12));
      pg.line(x1, y1, x2, y2);
    }

    // Blur twice for a more abstract look
    pg.filter(BLUR, 2);
    pg.filter(BLUR, 2);

    pg.endDraw();
    pi = pg.get();
    return pi;
  }

  public int getJazzColor(int level) {
    // Jazzy palette
    switch (level % 10) {
      case 0:
        return color(random(200, 255), random(50), random(50)); // red
      case 1:
        return color(random(50), random(200, 255), random(50)); // green
      case 2:
        return color(random(50), random(50), random(200, 255)); // blue
      case 3:
        return color(random(200, 255), random(200, 255), random(50)); // yellow
      case 4:
        return color(random(50), random(200, 255), random(200, 255)); // cyan
      case 5:
        return color(random(200, 255), random(50), random(200, 255)); // magenta
      case 6:
        return color(random(200, 255), random(200, 255), random(200, 255)); // white
      case 7:
        return color(random(140, 160), random(50, 100), random(20)); // brownish
      case 8:
        return color(random(40, 60), random(195, 205), random(40, 60)); // jazzy green
      case 9:
        return color(random(64, 192), random(64, 192), random(64, 192)); // gray
      default:
        return color(random(255), random(255), random(255));
    }
  }

  public void rotation() {
    if (sceneRotationLeft) rotY += sceneRotationSpeed;
    if (sceneRotationRight) rotY -= sceneRotationSpeed;
    if (rotY > TWO_PI) rotY -= TWO_PI;
    if (rotY < 0) rotY += TWO_PI;
    rotateY(rotY);
  }

  public void resetWaveAtmosphere() {
    // Atmospheres are cached per level in 50 slots, so level must stay below 50.
    if (waveAtmospheres == null) waveAtmospheres = new WaveAtmosphere[50];
    if (waveAtmospheres[level] == null) waveAtmospheres[level] = new WaveAtmosphere(level);
    waveAtmosphere = waveAtmospheres[level];
    tunnelRot = waveAtmosphere.phase;
    tunnelZoom = 600;
    int starColor = lerpColor(colorA, waveAtmosphere.accent, 0.07f);
    int hoodedColor = lerpColor(colorB, waveAtmosphere.secondary, 0.12f);
    // Tunnel vertices come in groups of four per quad, with sides quads per band, which makes a
    // checkerboard of the two colours. Example: sides 8, vertex 37 is quad 9, band 1, patch 1, an
    // even sum, so it gets starColor.
    for (int i = 0; i < tunnel.getVertexCount(); i++) {
      int quad = i / 4;
      int band = quad / sides;
      int patch = quad % sides;
      tunnel.setFill(i, ((band + patch) % 2 == 0) ? starColor : hoodedColor);
    }
  }

  public void drawWaveAtmosphere() {
    WaveAtmosphere a = waveAtmosphere;
    pushStyle();
    noLights();
    drawTunnel();
    cam.beginHUD();
    noStroke();
    ellipseMode(CENTER);
    rectMode(CORNER);
    if (a.haze) {
      // Haze layers are drawn largest first, so the smaller, brighter centre stacks on top.
      for (int layer = 12; layer >= 1; layer--) {
        fill(a.accent, a.hazeStrength * a.opacity / 12.0f);
        ellipse(width * 0.5f, height * 0.38f, width * (0.18f + layer * 0.075f),
          height * (0.08f + layer * 0.042f));
      }
      for (int cloud = 0; cloud < 3; cloud++) {
        // travel wraps within 0..1.6 and is then shifted to -0.3..1.3, so clouds enter and leave
        // beyond the frame edges.
        float travel = (waveAtmosphereHash(cloud, 9) * 1.6f + duskTime * a.speed * 0.002f) % 1.6f - 0.3f;
        drawLateCloud(travel, 0.48f + cloud * 0.05f, 0.85f, 0.055f, a.seed + cloud,
          a.secondary, a.hazeStrength * 0.6f);
      }
    }
    if (a.ribbons) {
      for (int ribbonGroup = 0; ribbonGroup < a.ribbonCount; ribbonGroup++) {
        for (int layer = 2; layer >= 0; layer--) {
          beginShape(QUAD_STRIP);
          for (int step = 0; step <= 80; step++) {
            float u = step / 80.0f;
            float angle = u * TWO_PI * 0.82f + a.phase + ribbonGroup * 1.8f + duskTime * a.speed * 0.045f;
            float radius = height * (0.12f + ribbonGroup * 0.075f + u * 0.16f);
            float thickness = height * (0.002f + layer * 0.003f);
            fill(lerpColor(a.accent, a.secondary, u), sin(u * PI) * 12.0f * a.opacity);
            vertex(width * 0.5f + cos(angle) * radius * 1.65f, height * 0.32f + sin(angle) * radius * 0.65f);
            vertex(width * 0.5f + cos(angle) * (radius + thickness) * 1.65f,
              height * 0.32f + sin(angle) * (radius + thickness) * 0.65f);
          }
          endShape();
        }
      }
    }
    cam.endHUD();
    // Depth is cleared after the backdrop and again after the debris, so no atmosphere pixel can
    // occlude the level drawn afterwards.
    clearWaveAtmosphereDepth();
    if (a.debris) drawWaveAtmosphereDebris();
    clearWaveAtmosphereDepth();
    popStyle();
  }

  public void clearWaveAtmosphereDepth() {
    PGL atmosphereGL = beginPGL();
    atmosphereGL.clear(PGL.DEPTH_BUFFER_BIT);
    endPGL();
  }

  public float waveAtmosphereHash(int index, int salt) {
    return duskHash(index + waveAtmosphere.seed, salt);
  }

  public void drawWaveAtmosphereDebris() {
    WaveAtmosphere a = waveAtmosphere;
    hint(ENABLE_DEPTH_TEST);
    // Travel offsets are scaled down per layer (0.13/0.06 for debris, 0.18/0.08 for dust) to give
    // a parallax effect for distant objects.
    float travelX = (mapPositionX() - lvl.gridWidth) * lvl.cubeSize;
    float travelZ = (mapPositionZ() - lvl.gridDepth) * lvl.cubeSize;
    int debrisCount = a.debrisCount + (lvl.fallingBlocks ? 5 : 0);
    for (int i = 0; i < debrisCount; i++) {
      float period = 35 + waveAtmosphereHash(i, 31) * 40;
      // progress loops through 0..1 with a per-piece phase. fade peaks halfway through the fall
      // and reaches zero at both ends.
      float progress = (duskTime * a.speed / period + waveAtmosphereHash(i, 32)) % 1.0f;
      float fade = sin(progress * PI) * 0.65f;
      pushMatrix();
      translate((waveAtmosphereHash(i, 33) - 0.5f) * 10500 - travelX * 0.13f,
        -2400 + progress * 5300,
        -3000 - waveAtmosphereHash(i, 34) * 2400 - travelZ * 0.06f);
      rotateX(i + duskTime * a.speed * 0.025f);
      rotateZ(i + progress);
      float size = 25 + waveAtmosphereHash(i, 35) * (lvl.fallingBlocks ? 115 : 65);
      drawFractureStone(size, size * 0.4f, fade, i + a.seed);
      popMatrix();
    }
    strokeWeight(1.5f);
    for (int dust = 0; dust < a.dustCount; dust++) {
      float progress = (duskTime * a.speed / 55.0f + waveAtmosphereHash(dust, 41)) % 1.0f;
      stroke(a.secondary, 45.0f * sin(progress * PI) * a.opacity);
      point((waveAtmosphereHash(dust, 42) - 0.5f) * 9500 - travelX * 0.18f,
        -2200 + progress * 4800,
        -2600 - waveAtmosphereHash(dust, 43) * 2300 - travelZ * 0.08f);
    }
  }

  public void drawWaveAtmosphereGround(Block b) {
    WaveAtmosphere a = waveAtmosphere;
    if (a == null || b.fallingOrFell()) return;
    // roll is a hash of the block's coordinates, so a block shows the same decoration on every
    // frame.
    float roll = duskHash(b.x + a.seed, b.z);
    boolean showSeam = a.seams && roll < a.groundDensity;
    boolean showMote = a.motes && roll > 1 - a.groundDensity * 0.4f;
    boolean tractorGlow = a.beamGlow && b.tractorBeaming;
    // Plain blocks return here, before pushStyle, so they cost nothing.
    if (!showSeam && !showMote && !tractorGlow) return;

    pushStyle();
    noTint();
    emissive(a.accent);
    float half = lvl.cubeSize * 0.5f;
    float pulse = 0.8f + 0.2f * sin((duskTime * a.speed) + roll * TWO_PI);
    if (showSeam) {
      noFill();
      stroke(a.accent, a.groundStrength * pulse);
      strokeWeight(1.2f);
      beginShape();
      vertex(-half * 0.8f, -0.8f, -half * 0.5f);
      vertex(-half * 0.2f, -0.8f, half * 0.1f);
      vertex(half * 0.25f, -0.8f, -half * 0.15f);
      vertex(half * 0.8f, -0.8f, half * 0.45f);
      endShape();
    }
    if (showMote) {
      stroke(a.secondary, a.groundStrength * pulse);
      strokeWeight(2.0f);
      point(half * sin(roll * 40), -8 - 12 * (0.5f + 0.5f * sin(duskTime * a.speed * 0.5f + roll * 70)), half * cos(roll * 40));
    }
    if (tractorGlow) {
      noStroke();
      for (int ring = 4; ring >= 1; ring--) {
        fill(a.accent, a.groundStrength * 0.18f * pulse);
        float r = half * ring / 4.0f;
        beginShape(TRIANGLE_FAN);
        vertex(0, -1.0f, 0);
        for (int i = 0; i <= 20; i++) {
          vertex(cos(i * TWO_PI / 20) * r, -1.0f, sin(i * TWO_PI / 20) * r);
        }
        endShape();
      }
    }
    popStyle();
  }

  public void shuffleWaveEncounters() {
    waveEncounterOrder = new int[waveAttackLevelCount];
    // The 50 waves form ten groups of five. The first four waves in a group get a Fisher-Yates
    // shuffle of types 0..3, and the fifth is always type 4.
    for (int start = 0; start < waveAttackLevelCount; start += 5) {
      int[] bag = {0, 1, 2, 3};
      for (int j = bag.length - 1; j > 0; j--) {
        int k = (int) random(j + 1);
        int swap = bag[j];
        bag[j] = bag[k];
        bag[k] = swap;
      }
      for (int j = 0; j < 5 && start + j < waveAttackLevelCount; j++) {
        waveEncounterOrder[start + j] = j == 4 ? 4 : bag[j];
      }
    }
  }

  public void applyWaveEncounter(Level encounter, int wave) {
    // With a shuffled order present, wave must be below 50. Without it, types simply cycle 0..4.
    int type = waveEncounterOrder == null ? wave % 5 : waveEncounterOrder[wave];
    encounter.waveEncounter = type;
    // random(n) cast to int yields 0..n-1, where n is (wave+1)/5 clamped to 1..3. Example: wave 4
    // gives variant 0, and wave 14 gives 0..2.
    encounter.waveBossVariant = (int) random(constrain((wave + 1) / 5, 1, 3));
    encounter.showHealths = true;
    encounter.showAnimals = true;
    encounter.showAbductions = true;
    encounter.fallingBlocks = false;
    encounter.freezes = 1 + wave / 10;
    encounter.healthsValue = 18;
    // Example: wave 8 gives 10 + 24/4 = 16 UAPs before the type adjustment.
    encounter.uaps = 10 + (wave * 3 / 4);
    encounter.cows = 18;
    encounter.chickens = 18;
    encounter.sheep = 18;

    switch(type) {
    case 0:
      encounter.uaps = min(64, round(encounter.uaps * 1.3f));
      // The *= and += changes build on whatever the passed Level already holds. A Level reused
      // across calls would compound them.
      encounter.minTractorBeamPower *= 0.7f;
      encounter.maxTractorBeamPower *= 0.7f;
      encounter.bulletDamage += 20;
      encounter.terrainHeightMultiplier = 180;
      break;
    case 1:
      encounter.uaps = max(8, round(encounter.uaps * 0.8f));
      encounter.minUapSpeed *= 1.4f;
      encounter.maxUapSpeed = min(0.45f, encounter.maxUapSpeed * 1.4f);
      encounter.terrainHeightMultiplier = 320;
      break;
    case 2:
      encounter.uaps = max(8, round(encounter.uaps * 0.85f));
      encounter.minTractorBeamPower *= 1.25f;
      encounter.maxTractorBeamPower *= 1.25f;
      encounter.uapOneInWhatChanceOfDecidingToFire += 3;
      encounter.freezes++;
      encounter.terrainHeightMultiplier = 240;
      break;
    case 3:
      encounter.uaps = max(6, round(encounter.uaps * 0.65f));
      encounter.healths += 4;
      encounter.healthsValue = 25;
      encounter.maxTractorBeamPower *= 0.75f;
      encounter.uapOneInWhatChanceOfDecidingToFire += 4;
      encounter.terrainHeightMultiplier = 140;
      break;
    case 4: // Last wave of each group of five.
      encounter.uaps = min(64, round(encounter.uaps * 1.2f));
      encounter.uapOneInWhatChanceOfDecidingToFire = max(3, encounter.uapOneInWhatChanceOfDecidingToFire - 2);
      encounter.healths += 2;
      encounter.freezes++;
      encounter.terrainHeightMultiplier = 420;
      break;
    default:
      break;
    }
    // Each animal kind gets at least 18. Example: 64 UAPs gives 69/3 = 23.
    int animalsPerKind = max(18, (encounter.uaps + 5) / 3);
    encounter.sheep = animalsPerKind;
    encounter.chickens = animalsPerKind;
    encounter.cows = animalsPerKind;
  }

  public void prepareWaveMothership() {
    waveMothership = null;
    // A furnace level replaces the whole fleet with the Caldera, so UAPs must be rebuilt before
    // the next level.
    if (isFurnaceLevel()) {
      waveMothership = new Caldera();
      UAPs = new UAP[] {waveMothership};
      return;
    }
    // Only every fifth wave (level 4, 9, ...) adds a mothership, which is appended after the
    // existing UAPs.
    if (!waveAttack || (level + 1) % 5 != 0) return;
    waveMothership = new WaveMothership();
    UAP[] fleet = new UAP[UAPs.length + 1];
    arrayCopy(UAPs, fleet);
    fleet[UAPs.length] = waveMothership;
    UAPs = fleet;
  }

  public void drawWaveMothershipHud() {
    if (waveMothership == null || !waveMothership.hasDispatched
      || waveMothership.isBlowingUp || waveMothership.isBlowedUp) return;
    WaveMothership m = waveMothership;
    pushStyle();
    // UI scales down on screens shorter than 720 px but never above 1. Example: height 540 gives
    // 0.75.
    float scale = min(1, height / 720.0f);
    float barW = width * 0.5f;
    float barX = (width - barW) / 2.0f;
    float barY = height * 0.76f;
    rectMode(CORNER);
    fill(0, 190);
    noStroke();
    // The panel is taller on furnace levels to fit the lava countdown line.
    rect(barX - 12, barY - 40 * scale, barW + 24, (isFurnaceLevel() ? 145 : 115) * scale, 10);
    textFont(gameFont);
    textSize(22 * scale);
    textAlign(CENTER);
    fill(255);
    String label = tr(m.variants[m.variant]) + "  " + m.health + " / " + m.maxHealth;
    if (m.enraged()) label += "  " + tr("Enraged");
    uiText(g, label, width / 2, barY - 12 * scale, barW);
    fill(65);
    rect(barX, barY, barW, 14 * scale);
    fill(m.enraged() ? color(255, 90, 60) : color(80, 220, 220));
    // barW is a float, so health * barW is not truncated by integer division.
    rect(barX, barY, barW * m.health / m.maxHealth, 14 * scale);
    fill(255);
    textSize(18 * scale);
    uiText(g, tr(m.instruction()), width / 2, barY + 42 * scale, barW);
    if (isFurnaceLevel()) {
      // The countdown is rounded up and clamped at zero. It turns red at 30 seconds or less.
      int seconds = max(0, ceil(furnaceLavaDeadline() - furnaceElapsed));
      fill(seconds <= 30 ? color(255, 100, 60) : color(255, 210, 100));
      uiText(g, tr("Lava reaches the animals in {0}", formatSeconds(seconds)),
        width / 2, barY + 72 * scale, barW);
    }
    popStyle();
  }

// GRAPHICS BUFFERS
  PGraphics dialogBuffer;

// SOUND
  SoundFile sndUapDescent;

// AIM AREA
  int aimAreaX;

public void refreshWindowLayout() {
    // A zero-size window, such as a minimized one, is skipped so buffers are never rebuilt at 0×0.
    if (width <= 0 || height <= 0) {
        return;
    }
    if (cam != null) {
        cam.setViewport(0, 0, width, height);
    }
    if (titleScreen == null) {
        return;
    }
    // The camera viewport is always refreshed, but buffers and menus are rebuilt only when the
    // size changed.
    if (titleScreen.width == width && titleScreen.height == height) {
        return;
    }
    titleScreen.dispose();
    n0radText.dispose();
    generateTitleScreen();
    dialogBuffer.dispose();
    loadGraphicsBuffers();
    buttonA_pos.set(width / 2 - 220, height / 2 + 40);
    buttonB_pos.set(width / 2 + 20, height / 2 + 40);
    layoutTitleMenu();
    // The language menu is rebuilt only while it is on screen.
    if (currentScreen == GameScreen.LANGUAGE) {
        createLanguageMenu();
    }
    createSettingsMenuItems();
    // Aim area is the right 28.5% of the window. At width 1000 it starts at x = 715 and is 285
    // wide.
    aimAreaX = parseInt(width * 0.715f);
    aimAreaWidth = parseInt(width * 0.285f);
    // At height 800 this is 500.
    droneZtranslate = height * 0.625f;
}

public static void main(String[] passedArgs) {
  String[] appletArgs = new String[] { "n0rad" };
  // Extra command-line arguments are passed on after the sketch class name.
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}

class uapBullet {
    PVector loc;
    double xSpeed;
    double ySpeed;
    double zSpeed;
    n0radListener listener;
    Boolean done = false;
    int life;
    PShape model;
    
    uapBullet(PVector startLoc, double xSpd, double ySpd, double zSpd, int life, n0radListener lstnr, PShape model) {
        this.model = model;
        loc = startLoc.copy();
        this.life = life;
        xSpeed = xSpd;
        ySpeed = ySpd;
        zSpeed = zSpd;
        listener = lstnr;
    }
    
    public void update() {
        // Hit box around the player
        if (loc.x > playerHitboxLeft && loc.x < playerHitboxRight &&
            loc.y > playerHitboxTop + player.y && loc.y < playerHitboxBottom + player.y &&
            loc.z > playerHitboxFront && loc.z < playerHitboxBack) {
            done = true;
            listener.onBulletHitUserEvent();
        }
        loc.x += xSpeed;
        loc.y += ySpeed;
        loc.z += zSpeed;
        life--;
        if (life <= 0) {
            done = true;
        }
    }
    
    public void display() {
        drawBolt(model, loc, (float)xSpeed, (float)ySpeed, (float)zSpeed);
    }
}

interface n0radListener {
    void onBulletHitUserEvent();
}

class menuItem {
    int x, y, index, textSize;
    String text;
    float maxTextWidth = 0;
    public float textWidthLimit() {
        // A limit of 0 or less falls back to 90% of the window width.
        return maxTextWidth > 0 ? maxTextWidth : width * 0.9f;
    }
    boolean enabled = true;
    boolean pulsating = false;
    boolean wasMouseOver;
    menuItem(int x, int y, int idx, String txt, int textSize) {
        this.x = x;
        this.y = y;
        index = idx;
        text = txt;
        this.textSize = textSize;
    }
    public void display(PGraphics drawDest, boolean highlighted) {
        drawDest.pushMatrix();
        drawDest.textSize(textSize);
        drawDest.textAlign(CENTER);
        if (enabled) {
            if (highlighted) {
                // The highlighted item gets a random tint of ±32 and a position jitter of ±5 every
                // frame.
                drawDest.fill(223 + randomBetween(-32, 32), 223 + randomBetween(-32, 32), 223 + randomBetween(-32, 32));
                uiText(drawDest, text, x + randomBetween(-5, 5), y + randomBetween(-5, 5), textWidthLimit());
            } else {
                drawDest.fill(223, 159);
                uiText(drawDest, text, x, y, textWidthLimit());
            }
        } else {
            drawDest.fill(127, 159);
            uiText(drawDest, text, x, y, textWidthLimit());
        }
        drawDest.popMatrix();
    }
    public boolean mouseOver(int mousex, int mousey) {
        // Items are positioned relative to the window centre.
        int mx = mousex - width / 2;
        int my = mousey - height / 2;
        LocalizedRaster raster = rasterText(tr(text), textSize);
        // The scale matches the shrink applied when the text exceeds its width limit. The hit area
        // adds 16 px on each side.
        float fit = min(1f, textWidthLimit() / raster.image.width);
        float flexWidth = (raster.image.width * fit) / 2f + 16f;
        float top = y - raster.baseline * fit;
        float bottom = y + (raster.image.height - raster.baseline) * fit;
        if (mx > x - flexWidth && mx < x + flexWidth && my > top && my < bottom) {
            // The hover sound plays only on the frame the mouse enters.
            if (!wasMouseOver) {
                playSound(sndMenuMouseOver);
            }
            wasMouseOver = true;
        } else {
            wasMouseOver = false;
        }
        return wasMouseOver;
    }
}

class WaveMothership extends UAP {
    final int WAITING = 0, ARRIVAL = 1, WARNING = 2, FIRING = 3;
    final int APPROACH = 4, CHARGING = 5, BEAM = 6, RECOVERY = 7;
    int phase = WAITING;
    int elapsed;
    int lastTick;
    int shotTimer;
    int beamDamage;
    int launched;
    int maxHealth;
    int variant;
    float visualOpenness;
    PVector lockedAim = new PVector();
    ArrayList<UAP> escorts = new ArrayList<UAP>();
    String[] variants = {"Abductor", "Gunner", "Carrier"};
    WaveMothership() {
        super(new PVector(0, -1600, -900), N0radTask, false);
        // Integer division gives level 4 → chunk 1 → 1000 health and level 9 → chunk 2 → 1100.
        // Levels 0–3 give chunk 0 → 900.
        int chunk = (level + 1) / 5;
        variant = lvl.waveBossVariant;
        maxHealth = 1000 + (chunk - 1) * 100;
        health = maxHealth;
        lastTick = millis();
    }
    public boolean enraged() {
        // With 1000 max health this is true at 300 or below. It shortens WARNING, RECOVERY and
        // shot intervals and speeds up the lift.
        return health <= maxHealth * .3f;
    }
    public boolean exposed() {
        return phase == CHARGING || phase == BEAM || phase == RECOVERY;
    }
    public void enter(int next) {
        phase = next;
        elapsed = 0;
        shotTimer = 0;
        beamDamage = 0;
    }
    public void releaseAnimal() {
        if (tgtBlock != null) {
            tgtBlock.targeted = false;
            tgtBlock.tractorBeaming = false;
            tgtBlock.animalReturningToGround = true;
            tgtBlock = null;
        }
    }
    public void interruptBeam() {
        // WAITING and ARRIVAL are below WARNING, so a ship that has not engaged yet cannot be
        // interrupted.
        if (phase < WARNING || isBlowingUp || isBlowedUp) {
            return;
        }
        releaseAnimal();
        enter(RECOVERY);
    }
    @Override public void takeBulletDamage(int damage, PVector contact) {
        // This is ignored until the ship is dispatched, during its descent, and once it is
        // exploding. That keeps the health == 0 branch from running twice.
        if (!hasDispatched || phase == ARRIVAL || isBlowingUp || isBlowedUp) {
            return;
        }
        // Hits on the exposed underside count double, everything else is mostly absorbed
        boolean weakPoint = exposed() && contact.y >= loc.y + 15 && abs(contact.x - loc.x) < 160;
        // For example, damage 10 applies 20 on the weak point and round(1.8) = 2 elsewhere. Damage
        // 2 would round to 0 off the weak point, so at least 1 is always applied.
        int applied = max(1, round(damage * (weakPoint ? 2f : .18f)));
        health = max(0, health - applied);
        if (phase == BEAM || phase == CHARGING) {
            beamDamage += applied;
            // 130 points landed during CHARGING or BEAM cancel the abduction and force RECOVERY.
            // The counter resets on every phase change.
            if (beamDamage >= 130) {
                interruptBeam();
            }
        }
        if (health == 0) {
            releaseAnimal();
            for (UAP escort : escorts) {
                if (!escort.isBlowedUp && !escort.isBlowingUp) {
                    escort.blowUp();
                }
            }
            blowUp();
        }
    }
    @Override public void takeDamage(int damage) {
        takeBulletDamage(damage, loc);
    }
    public Block findAnimal(float xOffset, float zOffset) {
        Block best = null;
        float distance = Float.MAX_VALUE;
        for (Block b : animalBlocks) {
            if (!b.hasAnimal() || b.targeted || b.fallingOrFell()) {
                continue;
            }
            float x = b.x * lvl.cubeSize + xOffset - lvl.drawWidth * lvl.cubeSize;
            float z = b.z * lvl.cubeSize + zOffset - lvl.drawDepth * lvl.cubeSize;
            // Squared distance is enough because it is only compared. It finds the free animal
            // nearest the x/z origin.
            float d = x * x + z * z;
            if (d < distance) {
                best = b;
                distance = d;
            }
        }
        return best;
    }
    public void launchEscort(float xOffset, float zOffset) {
        int active = 0;
        for (UAP escort : escorts) {
            if (!escort.isBlowedUp && !escort.isBlowingUp && !escort.isBlowingUp2) {
                active++;
            }
        }
        // At most 3 escorts are alive at once and 6 are launched in total.
        if (active >= 3 || launched >= 6) {
            return;
        }
        Block target = findAnimal(xOffset, zOffset);
        if (target == null) {
            return;
        }
        // Reuse the first slot whose UAP has already been destroyed
        for (int i = 0; i < UAPs.length; i++) {
            if (!UAPs[i].isBlowedUp) {
                continue;
            }
            UAPs[i].dispose();
            UAP escort = new UAP(loc.copy(), N0radTask, false);
            escort.tgtBlock = target;
            target.targeted = true;
            escort.hasDispatched = true;
            escort.froze = uapsFrozen;
            UAPs[i] = escort;
            escorts.add(escort);
            launched++;
            break;
        }
    }
    @Override public void update(float xOffset, float zOffset) {
        int now = millis();
        // The delta is clamped to 0–100 ms and lastTick advances before the pause check. After a
        // pause or a long frame, the state machine then moves at most 100 ms instead of skipping
        // whole phases.
        int dt = constrain(now - lastTick, 0, 100);
        lastTick = now;
        if (levelPassed || levelFailed || paused) {
            return;
        }
        visualOpenness = lerp(visualOpenness, exposed() ? 1 : 0, min(1, dt * .004f));
        if (phase == WAITING) {
            // The mothership only appears once every other UAP is destroyed or exploding.
            for (UAP ship : UAPs) {
                if (ship != this && !ship.isBlowedUp && !ship.isBlowingUp && !ship.isBlowingUp2) {
                    return;
                }
            }
            hasDispatched = true;
            loc.set(0, -1600, -900);
            enter(ARRIVAL);
            playSound(sndUapDescent);
            return;
        }
        elapsed += dt;
        rotY += dt * .0004f;
        if (phase == ARRIVAL) {
            // The ship hovers out of reach for 3 s, then descends over 2 s. For example, elapsed
            // 4000 gives t = 0.5 and y = -890.
            if (elapsed > 3000)
                loc.y = lerp(-1600, -180,
                             constrain((elapsed - 3000) / 2000f, 0, 1));
            if (elapsed >= 5000) {
                enter(WARNING);
            }
        } else if (phase == WARNING) {
            loc.lerp(new PVector(0, -180, -1000), min(1, dt * .0015f));
            if (elapsed >= (enraged() ? 1200 : 1800)) {
                // The aim is locked once per burst at speed 24, so the player can dodge by moving
                // after the lock.
                lockedAim = PVector.sub(player, loc).normalize().mult(24);
                enter(FIRING);
            }
        } else if (phase == FIRING) {
            shotTimer -= dt;
            // shotTimer is reset to 0 on entering FIRING, so the first burst fires immediately.
            if (shotTimer <= 0) {
                // The Gunner variant fires 5 bolts with x-speed offsets -8..8. The other variants
                // fire 3.
                int spread = variant == 1 ? 2 : 1;
                for (int i = -spread; i <= spread; i++) {
                    uapBullets.add(new uapBullet(loc.copy(), lockedAim.x + i * 4, lockedAim.y,
                                                lockedAim.z, 150, N0radTask, bossBolt));
                }
                playPewSound();
                shotTimer = enraged() ? 400 : 650;
            }
            // The Carrier variant tries to launch an escort before picking its own target. The
            // escort marks its animal as targeted, so the mothership takes a different one.
            if (elapsed >= 2000) {
                if (variant == 2) {
                    launchEscort(xOffset, zOffset);
                }
                tgtBlock = findAnimal(xOffset, zOffset);
                if (tgtBlock != null) {
                    tgtBlock.targeted = true;
                    enter(APPROACH);
                } else {
                    enter(RECOVERY);
                }
            }
        } else if (phase == APPROACH || phase == CHARGING || phase == BEAM) {
            if (tgtBlock == null || !tgtBlock.hasAnimal() || tgtBlock.fallingOrFell()) {
                releaseAnimal();
                enter(RECOVERY);
                return;
            }
            PVector destination = new PVector(tgtBlock.x * lvl.cubeSize + xOffset -
                                              lvl.drawWidth * lvl.cubeSize,
                                              tgtBlock.y - 350,
                                              tgtBlock.z * lvl.cubeSize + zOffset -
                                              lvl.drawDepth * lvl.cubeSize);
            loc.lerp(destination, min(1, dt * .003f));
            // The 6 s cap starts charging even if the lerp never gets within 40 units.
            if (phase == APPROACH && (PVector.dist(loc, destination) < 40 || elapsed > 6000)) {
                enter(CHARGING);
            } else if (phase == CHARGING && elapsed >= 1800) {
                enter(BEAM);
            } else if (phase == BEAM) {
                tgtBlock.tractorBeaming = true;
                tgtBlock.animalReturningToGround = false;
                // Lift per ms is 0.065 for variant 0 and 0.045 otherwise, times 1.2 when enraged.
                // A 100 ms step lifts 6.5 units for variant 0.
                tgtBlock.animalY -= dt * (variant == 0 ? .065f : .045f) * (enraged() ? 1.2f : 1);
                if (tgtBlock.animalActualY() <= loc.y + 60) {
                    tgtBlock.hasCow = tgtBlock.hasChicken = tgtBlock.hasSheep =
                    tgtBlock.hasWhale = tgtBlock.hasFrog = false;
                    animals++;
                    releaseAnimal();
                    enter(RECOVERY);
                    if (animalCount() == 0) {
                        endLevel(false, "All animals were abducted.");
                    }
                } else if (elapsed >= 8000) {
                    releaseAnimal();
                    enter(RECOVERY);
                }
            }
        } else if (phase == RECOVERY && elapsed >= (enraged() ? 1800 : 2600)) {
            enter(WARNING);
        }
    }
    public String instruction() {
        if (phase == ARRIVAL) return "Mothership incoming!";
        if (phase == WARNING) return "Attack charging - keep moving!";
        if (phase == FIRING) return "Dodge the burst!";
        if (phase == APPROACH) return "Intercept the mothership!";
        if (phase == CHARGING || phase == BEAM) return "Shoot the glowing underside to save the animal!";
        return "Mothership stunned - underside exposed!";
    }
    @Override public void display() {
        if (!hasDispatched || isBlowedUp) {
            return;
        }
        if (isBlowingUp || isBlowingUp2) {
            super.display();
            return;
        }

        pushStyle();

        pushMatrix();
        translate(loc.x, loc.y, loc.z);

        drawMothershipHybrid(this);

        // Tractor beam
        translate(0, 80, 0);
        if (phase == BEAM && tgtBlock != null) {
            stroke(80, 255, 225, 160);
            strokeWeight(20);
            line(0, 0, 0, 0,
                 tgtBlock.animalActualY() - loc.y - 80,
                 0);
        }


        popMatrix();

        popStyle();
    }
}

class WaveAtmosphere {
    boolean ribbons, debris, haze, seams, motes, beamGlow;
    int accent, secondary, seed;
    int ribbonCount, debrisCount, dustCount;
    float speed, opacity, hazeStrength, groundDensity, groundStrength, phase;
    WaveAtmosphere(int wave) {
        this(wave, waveAtmosphereSeed);
    }
    WaveAtmosphere(int wave, long sessionSeed) {
        // Seeded from the session seed and the wave number
        Random rng = new Random(sessionSeed + wave * 104729L);
        seed = rng.nextInt(100000);
        // Which effects are present
        ribbons = rng.nextFloat() < .8f;
        debris = rng.nextFloat() < .75f;
        haze = rng.nextFloat() < .85f;
        seams = rng.nextFloat() < .7f;
        motes = rng.nextFloat() < .7f;
        beamGlow = rng.nextFloat() < .8f;
        int[] colors = {0xff967ccb, 0xff64ada7, 0xffc49a65, 0xffba697d};
        int palette = rng.nextInt(colors.length);
        accent = colors[palette];
        // The offset 1..3 mod 4 never lands on the accent's own palette entry.
        secondary = lerpColor(accent, colors[(palette + 1 + rng.nextInt(3)) % 4], .35f);
        // Waves 49 and above cap progression at 1. That adds up to 25% speed, 15% opacity and 5
        // debris.
        float progression = constrain(wave / 49f, 0, 1);
        speed = (.6f + rng.nextFloat() * .65f) * (1 + progression * .25f);
        opacity = (.65f + rng.nextFloat() * .3f) * (1 + progression * .15f);
        hazeStrength = 18 + rng.nextFloat() * 25;
        groundDensity = .025f + rng.nextFloat() * .045f;
        groundStrength = 28 + rng.nextFloat() * 30;
        phase = rng.nextFloat() * TWO_PI;
        ribbonCount = 2 + rng.nextInt(3);
        // This gives 8–16 debris pieces plus up to 5 from progression.
        debrisCount = 8 + rng.nextInt(9) + (int)(progression * 5);
        dustCount = 18 + rng.nextInt(23);
    }
}

	// explosion particles
	class Particle {
		PVector loc;
		PVector vel;
		float lifespan;
		float size;  // particle size shrinks

		Particle(PVector location) {
			loc = location.copy();
			vel = PVector.random3D();
			vel.mult(random(0.5f, 10));
			lifespan = 255.0f;
			size = randomBetween(5,20);  // Initial size
		}

		public void update() {
			loc.add(vel);
			// Lifespan also serves as alpha. At 5 per frame from 255, a particle is dead after 52
			// frames.
			lifespan -= 5.0f;
			size *= 0.95f;  // Gradually shrink size
		}

		public void display() {
			noStroke();
			fill(255, 127, 0, lifespan);
			pushMatrix();
			translate(loc.x, loc.y, loc.z);
			sphere(size);
			popMatrix();
		}

		public boolean isDead() {
			if (lifespan < 0.0f) {
				return true;
			} else {
				return false;
			}
		}
	}

	class UAP {
		// Fields
		PVector loc, bulletLoc, tgt;
		ArrayList<Particle> particles = new ArrayList<Particle>();
		ArrayList<BlockParticle> blockParticles = new ArrayList<BlockParticle>();
		/**
		 * Written by the executor thread on the first pick and read by the draw thread in
		 * update().
		 */
		volatile Block tgtBlock;
		boolean hasDispatched = false,
			hitSinceLastTarget = false;  // used to respond to having been hit
		Boolean tractorBeamOn = false, idling = false, froze = false, flashing = false, wasBlowingUp = false, isBlowingUp = false, isBlowingUp2 = false, isBlowedUp = false, isAlarmed = false, isUapBulletDispatched = false;
		float speed;
		double uapBulletSpeedX, uapBulletSpeedY, uapBulletSpeedZ;
		float rotY, rotZ, explosionXscale, explosionYscale, explosionZscale,
		explosionAlpha, tractorBeamPower;
		int considerFiringDelay, considerFiringCounter, shipType,health,tractorBeamIntensity, tractorBeamIntensitySpeed, xOffset, zOffset, animals, flashDuration;
		long flashStartTime;
		long flashEndTime;
		n0radListener listener;
		private ScheduledExecutorService exec;

		// Constructors
		UAP(PVector start, n0radListener lstnr) { this(start, lstnr, true); }
		UAP(PVector start, n0radListener lstnr, boolean autoTarget) {
			speed = randomBetween(lvl.minUapSpeed, lvl.maxUapSpeed);
			uapBulletSpeedZ = randomBetween(lvl.minUapBulletSpeed, lvl.maxUapBulletSpeed);
			rotY = randomBetween(0, 360);
			rotZ = randomBetween(0, 360);
			explosionXscale = 0.3f;
			explosionYscale = 0.3f;
			explosionZscale = 0.3f;
			tractorBeamPower = randomBetween(lvl.minTractorBeamPower, lvl.maxTractorBeamPower);
			considerFiringDelay = randomBetween(lvl.uapDecisionCounterMin, lvl.uapDecisionCounterMax);
			considerFiringCounter = considerFiringDelay;
			health = 100;
			tractorBeamIntensity = 127;
			tractorBeamIntensitySpeed = 3;
			animals = 0;
			flashDuration = 100;
			exec = Executors.newSingleThreadScheduledExecutor();
			loc = start.copy();
			shipType = randomBetween(0,2);
			// The first target is picked on the ship's own executor thread after rotY*45 ms, so
			// ships set off at staggered times; rotY 200 waits 9000 ms. Until then update()
			// returns early because tgtBlock is null.
			if (autoTarget)
				pickTargetFuture = exec.schedule(()->{if (!allTargetableAnimalsGone()) pickNewTarget();}, (long)(rotY*45), TimeUnit.MILLISECONDS);
			listener = lstnr;
		}

		private ScheduledFuture<?> pickTargetFuture;
		public void cancelPick() {
			if (pickTargetFuture != null)
				pickTargetFuture.cancel(false);
		}

		public void dispose() { exec.shutdownNow(); }

		public void pickNewTarget() {
			hitSinceLastTarget = false;
			Block b;
			// Stops a still-pending scheduled first pick from later replacing the target chosen
			// here.
			cancelPick();
			if (tgtBlock != null)
				tgtBlock.targeted = false;
			// Retries random cells until one holds an untargeted animal on a standing, textured
			// block. It loops until such a block exists, so the update paths check
			// allTargetableAnimalsGone() before calling this.
			do {
				int z = randomBetween(0, lvl.gridDepth * 2);
				int x = randomBetween(0, lvl.gridWidth * 2);
				b = blocks[z][x];
			}
			while (!b.hasAnimal() || b.targeted || b.fallingOrFell() || b.textureIndex == -1);
			tgtBlock = b;
			// Claiming the block keeps other ships from choosing the same animal.
			tgtBlock.targeted = true;
		}

		// Methods
		public void takeBulletDamage(int damage, PVector contact) {
			takeDamage(damage);
		}

		public void takeDamage(int damageToTake) {
			if (tutorialActive() && tutorialStep < 13) return;  // don't take any damage!
			if (!hasDispatched) return;  // not dispatched yet
			health -= damageToTake;
			if (health <= 0) {
				if (randomBetween(0,3)==2)
					blowUp2();
				else
					blowUp();
			} else {
				flashing = true;
				flashStartTime = millis();
				triggerFlash();
				playUapDamagedSound();
			}
		}
		public void blowUp() {
			isBlowingUp = true;
			// Releasing the target drops the animal back and lets other ships claim the block.
			if (tgtBlock != null) {
				tgtBlock.targeted=false;
				tgtBlock.tractorBeaming = false;
				tgtBlock.animalReturningToGround = true;
			}

			playExplodeSound();
		}

		public void blowUp2() {
			isBlowingUp2 = true;
			if (tgtBlock != null) {
				tgtBlock.targeted=false;
				tgtBlock.tractorBeaming = false;
				tgtBlock.animalReturningToGround = true;
			}

			triggerFlash();
			playExplode2Sound();
		}

		// Animals on a boat block (style 4) are captured 25 units below the ship.
		public float animalCaptureY(Block animal) {
			return loc.y + (animal.hasBoat && animal.cubeStyle == 4 ? 25 : 0);
		}

		public void update(float xOffset, float zOffset) {
			if (flashing && millis() > flashStartTime + flashDuration)
			flashing = false;
			// flashing is cleared above this return, so a frozen or exploding ship still stops
			// flashing.
			if (froze||isBlowingUp||isBlowingUp2) return;

			if (!hasDispatched && tgtBlock == null)
				return;

			if (tgtBlock != null){
				hasDispatched = true;
				// the ship hovers 300 above the animal's support, or 250 above water
				float tgtX = (tgtBlock.x * lvl.cubeSize - (lvl.drawWidth*lvl.cubeSize - xOffset));
				float tgtY = (tgtBlock.cubeStyle==6) ? tgtBlock.waterY - 250: (lvl.heavingGround)?0:tgtBlock.animalSupportY() - 300f;
				float tgtZ = (tgtBlock.z * lvl.cubeSize - (lvl.drawWidth*lvl.cubeSize - zOffset));
				tgt = new PVector(tgtX,
								  tgtY,
									tgtZ);

				// A falling target makes the ship idle, so on arrival it picks a new target
				// instead of beaming.
				if(tgtBlock.fallingOrFell())
				idling = true;

				// Within 20 units counts as arrived. Otherwise lerp closes the fraction speed of
				// the remaining gap each frame, so 0.05 closes 5% and the approach slows near the
				// target.
				if (PVector.dist(loc, tgt)<targetProximityRequirement) {
					if (!idling) {
						if(tgtBlock.hasAnimal()) {
							// Outside a wave attack, whales on level 7 rise three times as fast.
							tractorBeamOn = true;
							tgtBlock.tractorBeaming = true;
							// In the tutorial the animal is only lifted while it is more than 100 below the ship.
							if (!tutorialActive() || tgtBlock.animalActualY() > loc.y + 100)
								tgtBlock.animalY -= tractorBeamPower *
									(!waveAttack &&
									level==7 && tgtBlock.hasWhale ? 3 : 1);
							// Lifting lowers animalY, so a smaller y is higher. The animal is
							// captured once it reaches the ship's capture height.
							if (tgtBlock.animalActualY() <= animalCaptureY(tgtBlock)) {
								animals++;
								if (tgtBlock.hasCow) {tgtBlock.hasCow = false;playMooSound();}
								if (tgtBlock.hasChicken) {tgtBlock.hasChicken = false;playBugawwwkSound();}
								if (tgtBlock.hasSheep) {tgtBlock.hasSheep = false;playBaaahSound();}
								if (tgtBlock.hasWhale) {tgtBlock.hasWhale = false; playWhaleSound();}
								if (tgtBlock.hasFrog) {tgtBlock.hasFrog = false; playCroakSound();}
								tractorBeamOn = false;
								tgtBlock.tractorBeaming = false;

								// capture the ship's flag before reseting it, then respond to having been hit
								boolean reactToDeparture = hitSinceLastTarget;
								hitSinceLastTarget = false;

								if (allTargetableAnimalsGone()) {
									idling = true;
									// fail when no animals remain
									if (!levelFailed && animalCount()==0) {
										endLevel(false,"All animals were abducted.");
									}
								} else {
									pickNewTarget();
									if (reactToDeparture)
										playShipDepartureReaction();
								}
							}
						}
					} else {
						if (!allTargetableAnimalsGone() ) {
							idling = false;
							pickNewTarget();
						}
					}
				} else {
					loc.lerp(tgt, speed);
				}
			}

			// Rotation amount
			rotY += uapRotationSpeed;
			if (rotY > 360) {
				rotY -= 360;
			}
			rotZ += uapRotationSpeed;
			if (rotZ > 360) {
				rotZ -= 360;
			}

			// Tractor beam counter
			tractorBeamIntensity += tractorBeamIntensitySpeed;
			// Starting at 127 with a step of 3, the intensity swings between 127 and 256,
			// reversing whenever it leaves 128..255.
			if (tractorBeamIntensity > 255 || tractorBeamIntensity < 128) {
				tractorBeamIntensitySpeed *= -1;
			}

			// Consider if you want to fire bullet
			Boolean amIinTargetableRange = (this.loc.x > lvl.uapAlarmBoxLeft && this.loc.x < lvl.uapAlarmBoxRight &&
											this.loc.y > lvl.uapAlarmBoxTop  &&  this.loc.y < lvl.uapAlarmBoxBottom &&
											this.loc.z > lvl.uapAlarmBoxBack && this.loc.z < lvl.uapAlarmBoxFront);
			if (!isAlarmed) {
				if (!levelPassed && !levelFailed && amIinTargetableRange) {
					isAlarmed = true;
				} else {
					isAlarmed = false;
				}
			} else { // isAlarmed
				// While alarmed, the fire check runs once every considerFiringDelay frames.
				// Leaving the alarm box clears the alarm only at that check.
				considerFiringCounter--;

				if (considerFiringCounter == 0) {
					considerFiringCounter = considerFiringDelay;

					if (!levelPassed && !levelFailed && amIinTargetableRange) {
						// A damaged ship draws from one fewer outcome, so it is slightly more
						// likely to fire.
						if (randomBetween(0, lvl.uapOneInWhatChanceOfDecidingToFire - (health<100?1:0)) == 0) {
							boolean deliberatelyMiss = randomBetween(0, lvl.uapOneInWhatChanceOfMissingShot) == 0;
							PVector velocity = aimedUapBulletVelocity(this.loc, (float) uapBulletSpeedZ, deliberatelyMiss);
							// No aim velocity means no shot this cycle; the counter has already
							// been reset.
							if (velocity == null) {
								return;
							}
							uapBulletSpeedX = velocity.x;
							uapBulletSpeedY = velocity.y;
							uapBullets.add(new uapBullet(this.loc, uapBulletSpeedX, uapBulletSpeedY, uapBulletSpeedZ, 100, listener, n0rad.this.uapBullet));
							playPewSound();
						}
					} else {
						isAlarmed = false;
					}
				}
			}
		}

		public boolean shouldDisplay() {
			if (!hasDispatched) return false;
			int BUFFER = 60;
			// The explosion only advances inside display(), so an exploding ship is always drawn.
			// Otherwise an off-screen explosion would never finish and isBlowedUp would never be
			// set.
			if (isBlowingUp||isBlowingUp2)
				return true;

			float gridX = mapPositionX() + loc.x / lvl.cubeSize;
			float gridZ = mapPositionZ() + loc.z / lvl.cubeSize;

			// are we in the view bounds? Then draw
			float marginX = BUFFER / (float)lvl.cubeSize;
			float marginZ = BUFFER / (float)lvl.cubeSize;
			// Positions are compared in grid cells. The 60-unit margin is 0.6 of a cell when
			// cubeSize is 100.
			if (gridX >= terrainStartX - 0.5f - marginX && gridX <= terrainEndX - 0.5f + marginX &&
				gridZ >= terrainStartZ - 0.5f - marginZ && gridZ <= terrainEndZ - 0.5f + marginZ) {
				return true;
			}

		    return false;
		}

		public void display() {
			if(!shouldDisplay())
			return;

			float halfWidth = 40;

			collectShipAudio(this);
			pushMatrix();
			translate(loc.x , loc.y, loc.z);
			noStroke();
			if (showHitbox)
				box(uapHitboxWidth, uapHitboxHeight, uapHitboxDepth);

			if (!isBlowingUp&&!isBlowingUp2) {
				pushMatrix();
				if (shipType==0) {
					scale(1.66f, 0.5f, 1.66f);
					textSize(32);
					fill(255, 255, 255, 64);
					rect(0 - halfWidth, -100, 80, 30, 5);
					fill(getHealthColor(), 127);
					// Health 0..100 maps to a bar 0..70 wide, so 50 gives 35. The bar is drawn 5
					// units nearer than its backdrop.
					float uapHealthWidth = map(health, 0, 100, 0, 70);
					translate(0, 0 , 5);
					rect(5 - halfWidth, -95, uapHealthWidth, 20, 5);
					translate(0, 0, -5);
					pushStyle();
					textAlign(CENTER, BASELINE);
					uiText(health, 0, -105);
					popStyle();
					rotateY(rotY);
					if (flashing) {
						shape(whiteUap, 0, 0);
					} else {
						shape(uap, 0, 0);
					}
				}
				else {
					textSize(32);
					fill(255, 255, 255, 64);
					rect(0 - halfWidth, -100, 80, 30, 5);
					fill(getHealthColor(), 127);
					float uapHealthWidth = map(health, 0, 100, 0, 70);
					translate(0, 0 , 5);
					rect(5 - halfWidth, -95, uapHealthWidth, 20, 5);
					translate(0, 0, -5);
					pushStyle();
					textAlign(CENTER, BASELINE);
					uiText(health, 0, -105);
					popStyle();
					rotateY(rotY);
					rotateX(rotZ);
					if (flashing) {
						shape(whiteUap2, 0, 0);
					} else {
						shape(uap2, 0, 0);
					}
				}
				if (devMode) {
					String alarmed = isAlarmed?"Alarmed":"";
					uiText(alarmed, 0, -160);
					uiText(loc.x, 0, -130);
					uiText(loc.y, 0, -100);
					uiText(considerFiringCounter, 0, -200);
				}

				popMatrix();
			}

			// wasBlowingUp makes the burst spawn only once, on the first exploding frame.
			if (!wasBlowingUp && isBlowingUp) {
				for (int i = 0; i < 50; i++) {
					particles.add(new Particle(new PVector()));
				}
			}
			if (!wasBlowingUp && isBlowingUp2) {
				for (int i = 0; i < 70; i++) {
					blockParticles.add(new BlockParticle(new PVector()));
				}
			}
			if (!wasBlowingUp && (isBlowingUp || isBlowingUp2)) {
				isUapBulletDispatched = false;
				explosionAlpha = 80;
				wasBlowingUp = true;
			}
			if (isBlowingUp) {
				// Walking backwards lets dead particles be removed without skipping the next one.
				for (int i = particles.size() - 1; i >= 0; i--) {
					Particle p = particles.get(i);
					if (!paused) {
						p.update();
					}
					p.display();
					if (p.isDead()) {
						particles.remove(i);
					}
				}
			} else if (isBlowingUp2) {
				for (int i = blockParticles.size() - 1; i >= 0; i--) {
					BlockParticle p = blockParticles.get(i);
					if (!paused) {
						p.update();
					}
					p.display();
					if (p.isDead()) {
						blockParticles.remove(i);
					}
				}
			}

			// When the alien is targeting an animal and dragging it up, show a beam from the UAP
			if (!isBlowingUp && !isBlowingUp2) {
				if (!isBlowedUp && tgtBlock != null && tgtBlock.tractorBeaming)	{
					blendMode(ADD);
					fill(tractorBeamIntensity * 0.66f, tractorBeamIntensity * 0.75f, 0f, 100f);
					pushMatrix();
					translate(0, 25, 0);
					drawCylinder(5, 33, 275, 6);
					popMatrix();
					// resetters
					blendMode(BLEND);
					fill(255, 255, 255, 255);
				}
			} else {
				// Each unpaused frame widens the explosion by explosionSpeed. From 0.3 at a speed
				// of 0.05 it passes 2 after about 35 frames. The ship then stays isBlowedUp and
				// its beam is never drawn again.
				if (!paused) {
					explosionXscale += explosionSpeed;
					explosionYscale += explosionSpeed * 0.67f;
					explosionZscale += explosionSpeed;
					explosionAlpha -= 2;
				}
				scale(explosionXscale,explosionYscale,explosionZscale);
				shape(explosion, 0, 0);
				if (explosionXscale > 2) {
					wasBlowingUp = false;
					isBlowingUp = false;
					isBlowingUp2 = false;
					isBlowedUp = true;
					explosionXscale = 0.2f;
					explosionYscale = 0.2f;
					explosionZscale = 0.2f;
				}
			}
			popMatrix();
		}

		public int getHealthColor() {
			int g;
			int r;
			// Below 50, red stays full while green rises; above 50, green stays full while red
			// falls. Health 75 gives red 127 and green 255, and 50 gives yellow.
			int tmpHealth = constrain(health,0,100);
			if (tmpHealth < 50) {
				r = 255;
				g = parseInt(map(tmpHealth, 0, 50, 0, 255));
			} else {
				r = parseInt(map(tmpHealth, 50, 100, 255, 0));
				g = 255;
			}
			return color(r, g, 0);
		}
	}

	class Star {
		float x, y, z;

		Star() {
			x = random(-width, width);
			y = random(-height, height);
			z = random(width);
		}

		public void update() {
			z = z - 10;
			// Stars respawn at the far depth before z reaches 0, which keeps x / z from growing
			// huge near the viewer.
			if (z < 1) {
				z = width;
				x = random(-width, width);
				y = random(-height, height);
			}
		}

		public void display(PGraphics pg) {
			float sx = map(x / z, 0, 1, 0, width);
			float sy = map(y / z, 0, 1, 0, height);
			// Near stars are drawn up to 12 wide and far ones 1 wide.
			float r = map(z, 0, width, 12, 1);
			pg.fill(255);
			pg.noStroke();
			pg.ellipse(sx, sy, r, r);
		}
	}

  class SpiralMissile {
    PVector loc;
    PVector vel;
    PVector target;
    float angle = 0f;
    float spiralRadius = 4f;
    float spiralSpeed = .3f;
    float forwardSpeed = 25f;
    ArrayList <SmokeParticle> trail = new ArrayList < SmokeParticle > ();
    boolean active = true;
    boolean firedByPlayer = false;

    SpiralMissile(PVector start, PVector target, boolean firedByPlayer) {
      loc = start.copy();
      this.target = target.copy();
      vel = PVector.sub(target, start).normalize().mult(forwardSpeed);
      this.firedByPlayer = firedByPlayer;
    }

    public void update() {
      if (!active)
        return;

      loc.add(vel);
      angle += spiralSpeed;

      // corkscrew offset around the flight direction
      PVector right = vel.copy().cross(new PVector(0f, 1f, 0f)).normalize();
      PVector up = right.copy().cross(vel).normalize();
      PVector spiralOffset = right.copy().mult(cos(angle) * spiralRadius)
        .add(up.copy().mult(sin(angle) * spiralRadius));
      // This offset accumulates frame after frame rather than being measured from a fixed path. At
      // 0.3 rad per frame, one turn takes about 21 frames and traces a circle of roughly 4 / 0.3 ≈
      // 13 units around the straight flight line.
      loc.add(spiralOffset);

      trail.add(new SmokeParticle(loc.copy()));

      // The target is a copy taken at launch, so the hit test uses that fixed point. Damage is
      // skipped once the level is won or lost.
      if (PVector.dist(loc, target) < 100f) {
        triggerFlashRed();
        triggerShake();
        if (!levelPassed && !levelFailed)
          decreasePlayerHealth(lvl.bossMissileDamage);
        // The level ends only when health is exactly 0.
        if (health == 0)
          endLevel(false, "Player dead.");
        // Once inactive, update and display both return early, so the trail stops fading and stops
        // drawing on the same frame.
        active = false;
      }

      // Walking backward lets remove(i) run without skipping the next particle.
      for (int i = trail.size() - 1; i >= 0; i--) {
        SmokeParticle sp = trail.get(i);
        sp.update();
        if (sp.isDead())
          trail.remove(i);
      }
    }

    public void display() {
      if (!active)
        return;

      pushMatrix();
      translate(loc.x, loc.y, loc.z);
      fill(255f, 0f, 0f);
      noStroke();
      sphere(10f);
      popMatrix();

      for (SmokeParticle sp : trail) {
        sp.display();
      }
    }
  }

  class SmokeParticle {
    PVector pos;
    float size = 6f;
    float alpha = 200f;
    float decay = 12f;

    SmokeParticle(PVector pos) {
      this.pos = pos;
    }

    public void update() {
      size += randomBetween(-0.04f, 0.06f);
      // With alpha starting at 200 and falling by 12, a particle dies on its 17th update. Its size
      // drifts up by about 0.01 per update on average.
      alpha -= decay;
    }

    public void display() {
      if (alpha <= 0f)
        return;

      pushMatrix();
      translate(pos.x, pos.y, pos.z);
      fill(150, alpha);
      noStroke();
      sphere(size);
      popMatrix();
    }

    public boolean isDead() {
      return alpha <= 0f;
    }
  }

  class Skyhorse {
    int blockX, blockZ;
    int sinePhase;
    PVector loc;
    float xMovementOffset, zMovementOffset, xMovement, zMovement;
    Boolean isBlowingUp = false;
    Boolean isBlowedUp = false;
    ArrayList <ParticleFetti> skyhorseExplosion = new ArrayList < ParticleFetti > ();

    Skyhorse(int bx, int bz) {
      loc =  new PVector(0f, -200f, 0f);
      blockX = bx;
      blockZ = bz;
      xMovement = randomBetween(-2.5f, 2.5f);
      zMovement = randomBetween(-2.5f, 2.5f);
      sinePhase = randomBetween(0, 360);
    }

    public void update(float px, float pz) {
      loc.y = -300f;
      // The % 360 keeps the table index in range even if the starting phase is 360.
      loc.y += sineTable[sinePhase % 360] * 5f;
      sinePhase = (sinePhase + 1) % 360;
      loc.x = blockX * lvl.cubeSize + (px - lvl.drawWidth * lvl.cubeSize) + xMovementOffset - lvl.gridWidth * lvl.cubeSize;
      loc.z = blockZ * lvl.cubeSize + (pz - lvl.drawWidth * lvl.cubeSize) + zMovementOffset - lvl.gridDepth * lvl.cubeSize;
      xMovementOffset += xMovement;
      zMovementOffset += zMovement;
      // Movement bounces once the horse passes twice the grid extent on either side.
      if (loc.x > (lvl.gridWidth * 2 * lvl.cubeSize)) {
        xMovement = -abs(xMovement);
      }
      if (loc.x < -(lvl.gridWidth * 2 * lvl.cubeSize)) {
        xMovement = abs(xMovement);
      }
      if (loc.z > (lvl.gridDepth * 2 * lvl.cubeSize)) {
        zMovement = -abs(zMovement);
      }
      if (loc.z < -(lvl.gridDepth * 2 * lvl.cubeSize)) {
        zMovement = abs(zMovement);
      }
    }

    public void display() {
      // An exploding skyhorse is still drawn off screen, because handleExplosion only runs from
      // here and its particles must run out.
      if (loc.z < -lvl.drawDepth * lvl.cubeSize || loc.z > lvl.drawDepth * lvl.cubeSize || loc.x < -lvl.drawWidth * lvl.cubeSize || loc.x > lvl.drawWidth * lvl.cubeSize) {
        if (!isBlowingUp)
          return;
      }

      pushStyle();
      pushMatrix();

      translate(loc.x, loc.y, loc.z);
      if (isBlowingUp)
        handleExplosion();
      else {
        rotateY(.25f * sin(sinePhase * DEG_TO_RAD * .5f));

        if (xMovement < 0)
          scale( - 1, 1, 1);
        drawSkyhorse(sinePhase * DEG_TO_RAD);
      }

      popMatrix();
      popStyle();
    }
    public void blowUp() {
      isBlowingUp = true;
      skyhorsesDestroyed++;
      playSound(sndSplat);
      for (int i = 0; i < 50; i++) {
        skyhorseExplosion.add(new ParticleFetti(new PVector(0, 0, 0)));
      }
    }
    public void handleExplosion() {
      // After this, isBlowingUp is false, so handleExplosion is never reached again and endLevel
      // runs at most once per skyhorse.
      if (skyhorseExplosion.size() == 0) {
        isBlowingUp = false;
        isBlowedUp = true;
        if (isOpenSkyLevel())
          endLevel(false, "A skyhorse exploded.");
      }
      // Update current particles
      for (int i = skyhorseExplosion.size() - 1; i >= 0; i--) {
        ParticleFetti p = skyhorseExplosion.get(i);
        // While paused, particles are still drawn but do not advance.
        if (!paused)
          p.update();
        p.display();
        if (p.isDead()) {
          skyhorseExplosion.remove(i);
          continue;
        }
      }
    }
  }


  class SkyHammerhead {
    float x, z, altitude, heading, phase, size, speed, course, huntPhase, huntRate;
    float bank;

    SkyHammerhead() {
      x = random(lvl.gridWidth * 2 * lvl.cubeSize);
      z = random(lvl.gridDepth * 2 * lvl.cubeSize);
      altitude = random( - 460f, -230f);
      heading = random(TWO_PI);
      phase = random(TWO_PI);
      course = heading;
      huntPhase = random(TWO_PI);
      huntRate = random(0.018f, 0.028f);
      size = random(0.85f, 1.35f);
      speed = random(4.8f, 9.0f);
    }

    public void display(float px, float pz) {
      float worldX = lvl.gridWidth * 2 * lvl.cubeSize;
      float worldZ = lvl.gridDepth * 2 * lvl.cubeSize;

      if (!paused) {
        phase = (phase + 0.095f) % TWO_PI;
        huntPhase = (huntPhase + huntRate) % TWO_PI;
        heading = course + 0.65f * sin(huntPhase) + 0.14f * sin(2.0f * huntPhase);
        bank = -0.16f * (0.65f * cos(huntPhase) + 0.28f * cos(2.0f * huntPhase));
        // Adding worldX before % keeps the wrapped coordinate non-negative, because Java's float %
        // keeps the dividend's sign. This holds while one step (at most 9) is smaller than the
        // world size.
        x = (x + cos(heading) * speed + worldX) % worldX;
        z = (z - sin(heading) * speed + worldZ) % worldZ;
      }

      float drawX = x + px - (lvl.drawWidth + lvl.gridWidth) * lvl.cubeSize;
      float drawZ = z + pz - (lvl.drawWidth + lvl.gridDepth) * lvl.cubeSize;
      // The 200 margin keeps hammerheads that straddle the draw edge from popping out.
      if (abs(drawX) > lvl.drawWidth * lvl.cubeSize + 200 || abs(drawZ) > lvl.drawDepth * lvl.cubeSize + 200)
        return;

      pushMatrix();
      translate(drawX, altitude, drawZ);
      rotateY(heading);
      rotateX(bank);
      scale(size);
      drawSkyHammerhead(phase);
      popMatrix();
    }
  }


  class RcCarMissile extends Bullet {
    ArrayList <PVector> exhaustOffsets = new ArrayList < PVector > ();

    RcCarMissile(PVector loc, int numX) {
      super(loc, 0f, 0f, 0f, numX);
      xSpeed *= .65f;
      ySpeed *= .65f;
      zSpeed *= .65f;
      // Life is numX divided by the same 0.65, rounded up. For example, numX 10 gives 16.
      life = ceil(numX / .65f);
    }

    @Override public int playerShotDamage() {
      return playerBulletDamage() * 2;
    }

    @Override public void update() {
      if (done)
        return;

      PVector previousLoc = loc.copy();
      super.update();

      PVector delta = PVector.sub(loc, previousLoc);
      for (PVector offset : exhaustOffsets) {
        // Offsets are relative to the missile, so shifting them by minus the step keeps each puff
        // fixed in world space. The newest puff goes at index 0, where the missile was, and at
        // most 10 are kept.
        offset.sub(delta);
      }
      exhaustOffsets.add(0, PVector.mult(delta, -1f));
      if (exhaustOffsets.size() > 10)
        exhaustOffsets.remove(exhaustOffsets.size() - 1);
    }

    @Override public void display() {
      pushStyle();
      noStroke();

      pushMatrix();
      translate(loc.x, loc.y, loc.z);

      // The oldest puff is drawn first. Index 9 has alpha 20 and radius 28; index 0 has alpha 110
      // and radius 10.
      for (int i = exhaustOffsets.size() - 1; i >= 0; i--) {
        PVector offset = exhaustOffsets.get(i);
        pushMatrix();
        translate(offset.x, offset.y, offset.z);
        fill(175f, 185f, 195f, 110 - i * 10);
        sphere(10 + i * 2);
        popMatrix();
      }

      rotateY(atan2( - xSpeed, - zSpeed));
      rotateX(atan2(ySpeed, sqrt(xSpeed * xSpeed + zSpeed * zSpeed)));

      fill(200f, 210f, 220f);
      beginShape(QUAD_STRIP);
      for (int i = 0; i <= 10; i++) {
        float angle = TWO_PI * i / 10f;
        vertex(cos(angle) * 10f, sin(angle) * 10f, - 26f);
        vertex(cos(angle) * 10f, sin(angle) * 10f, 26f);
      }
      endShape();

      fill(255f, 155f, 40f);
      beginShape(TRIANGLE_FAN);
      vertex(0f, 0f, - 48f);
      for (int i = 0; i <= 10; i++) {
        float angle = TWO_PI * i / 10f;
        vertex(cos(angle) * 10f, sin(angle) * 10f, - 26f);
      }
      endShape();

      fill(75f, 100f, 115f);
      for (int i = 0; i < 4; i++) {
        pushMatrix();
        rotateZ(i * HALF_PI);
        beginShape(TRIANGLES);
        vertex(8f, 0f, 4f);
        vertex(28f, 0f, 30f);
        vertex(8f, 0f, 26f);
        endShape();
        popMatrix();
      }

      fill(255f, 100f, 20f, 220f);
      beginShape(TRIANGLE_FAN);
      vertex(0f, 0f, 65f);
      for (int i = 0; i <= 10; i++) {
        float angle = TWO_PI * i / 10f;
        vertex(cos(angle) * 8f, sin(angle) * 8f, 26f);
      }
      endShape();

      popMatrix();
      popStyle();
    }
  }

///////////////////////////////////////////////////////
  class RapidBullet {
    PVector loc;
    PVector vel;
    float bulletFinalZ;
    float numX;
    Boolean done;

    /////////////------------------ Constructor ----------------------------///////////////////////////

    RapidBullet(PVector vStart) {
      vel = new PVector(0f, 0f, 150f);
      bulletFinalZ = -2500f;
      // This maps the mouse to about ±154 at the screen edges. For example, mouseX = width gives
      // (width/2) / (width/308) = 154.
      numX = mouseX - (width / 2f);
      numX /= (float) width / 308;
      done = false;

      loc = vStart.copy();

      vel.x = 0f;
      vel.y = 0f;
      vel.z = -100;
      // A misfire adds sideways and vertical spread, but only when the draw lands on zero.
      if (randomBetween(0, lvl.oneInWhatChanceOfMisfiringRapidBullet) == 0) {
        vel.x += randomBetween(-21f, 21f);
        vel.y += randomBetween(-21f, 21f);
      }
    }

    public void update() {
      if (!bossFightInProgress) {
        // Collision is tested before this update's move. One bullet blows up every UAP and
        // airplane whose box holds it, not just the first.
        for (UAP u : UAPs) {
          // UAPs that have not dispatched cannot be hit.
          if (!u.hasDispatched)
            continue;

          if (loc.x > u.loc.x - uapHitboxWidth &&
          loc.x < u.loc.x + uapHitboxWidth &&

          loc.y > u.loc.y - uapHitboxHeight &&
          loc.y < u.loc.y + uapHitboxHeight &&

          loc.z > u.loc.z - uapHitboxDepth &&
          loc.z < u.loc.z + uapHitboxDepth &&
          !u.isBlowedUp && !u.isBlowingUp) {
            if (!u.isBlowingUp2)
              maybePlayShipDestructionSound();

            u.blowUp();
            done = true;
            if (uapCount() == 0)
              endLevel(true, "");
          }
        }

        for (Airplane a : airplanes) {
          if (loc.x > a.loc.x - airplaneHitboxWidth &&
              loc.x < a.loc.x + airplaneHitboxWidth &&

              loc.y > a.loc.y - airplaneHitboxHeight &&
              loc.y < a.loc.y + airplaneHitboxHeight &&

              loc.z > a.loc.z - airplaneHitboxDepth &&
              loc.z < a.loc.z + airplaneHitboxDepth &&
              !a.isBlowedUp && !a.isBlowingUp) {
              a.blowUp();
              done = true;
          }
        }
      } else {
        if (loc.x > boss.loc.x - 120f &&
        loc.x < boss.loc.x + 120f &&

        loc.y > boss.loc.y - 55f &&
        loc.y < boss.loc.y + 55f &&

        loc.z > boss.loc.z - 120f &&
        loc.z < boss.loc.z + 120f &&
          !boss.isBlowedUp && !boss.isBlowingUp) {
          // Each boss hit ends the bullet and costs bossHealthLossPerHit. At zero or below, the
          // boss blows up and the level is won.
          boss.bossHealth -= lvl.bossHealthLossPerHit;
          playSound(sndExplode);
          done = true;
          if (boss.bossHealth <= 0) {
            boss.blowUp();
            endLevel(true, "");
          }
        }
      }
      // Moving -100 in z per update, a bullet starting at z 0 is done after 25 updates.
      loc.add(vel);

      if (loc.z <= bulletFinalZ)
        done = true;
    }
    public void display() {
      pushMatrix();
      translate(loc.x, loc.y, loc.z);
      fill(191);
      drawHeart();
      popMatrix();
    }
  }

	// Missile class
	class Missile {
		PVector pos;
		PVector vel;
		PVector target;
		float angle = 0;
		float forwardSpeed = 20;
		ArrayList<SmokeParticle> trail = new ArrayList<SmokeParticle>();
		boolean active = true;
		boolean firedByPlayer = false;

		Missile(PVector start, PVector target, boolean _byPlayer) {
			pos = start.copy();
			this.target = target.copy();
			// Velocity is fixed at creation at 20 units per update toward the target.
			vel = PVector.sub(target, start).normalize().mult(forwardSpeed);
			firedByPlayer = _byPlayer; 
		}

		public void update() {
			// Once inactive, neither the missile nor its trail advances, and display draws
			// nothing.
			if (!active) return;
			pos.add(vel);
			trail.add(new SmokeParticle(pos.copy()));

			// Deactivate if reached
			if (PVector.dist(pos, target) < 10) {
				active = false;
			}

			// Update smoke
			Iterator<SmokeParticle> it = trail.iterator();
			while (it.hasNext()) {
				SmokeParticle sp = it.next();
				sp.update();
				if (sp.isDead()) it.remove();
			}
		}

		public void display() {
			if (!active) return;
			pushMatrix();
			translate(pos.x, pos.y, pos.z);
			fill(255, 0, 0);
			noStroke();
			sphere(10);
			popMatrix();

			// Draw trail
			for (SmokeParticle sp : trail) {
				sp.display();
			}
		}
	}

	class Level {
		int waveEncounter;
		
		int bgColor;
		/**
		 * Boxed Boolean fields start as null, so testing one before it is assigned throws.
		 */
		Boolean fallingBlocks;
		Boolean drawBg;
		Boolean showHealths;
		Boolean showAnimals;
		Boolean showAbductions;
		Boolean water;
		Boolean clouds;
		Boolean reverseRain;
		Boolean drawBackground;
		String songFile;
		String backgroundImage;
		float noiseScale;
		float noiseFalloff;
		float terrainSubtractor;
		float terrainHeightMultiplier;
		int bulletDamage;
		int bulletDamageVariation;
		int blockFallChance;
		int noiseOctaves;
		float waterLevel;
		int waterWaveSpeed;
		float waterWaveAmplitude;
		int cows;
		int chickens;
		int sheep;
		int pigs;
		int whales;
		int frogs;
		int healths;
		int freezes;
		int freezeTime;
		int uaps;
		int emptyBlocks;
		int skyhorses;
		int airplanes;
		int cubeSize;
		int cubeStyle;
		int gridWidth;
		int gridDepth;
		int drawWidth;
		int drawDepth;
		float bulletSpeed;
		int healthsValue;
		int ambientR, ambientG, ambientB;
		int pointR, pointG, pointB;
		int directionalR, directionalG, directionalB;
		int waveBossVariant;
		int altWeaponTempIncreasePerShot;
		int oneInWhatChanceOfMisfiringRapidBullet;
		Boolean heavingGround;
		Boolean flatGround;
		Boolean stickToGround;
		float minUapSpeed;
		float maxUapSpeed;
		int bossHealth;
		int bossDecisionCounterMin;
		int bossDecisionCounterMax;
		int bossOneInWhatChanceOfDecidingToFire;
		int bossOneInWhatChanceOfMissingShot;
		int bossBulletDamage;
		int bossMissileDamage;
		int bossHealthLossPerHit;
		float bossSpeed;
		float bossBulletSpeed;
		int uapBulletDamage;
		float minUapBulletSpeed;
		float maxUapBulletSpeed;
		float minTractorBeamPower;
		float maxTractorBeamPower;
		int uapDecisionCounterMin;
		int uapDecisionCounterMax;
		int uapOneInWhatChanceOfDecidingToFire;
		int uapOneInWhatChanceOfMissingShot;
		int bossOneInWhatChanceOfSpecialAttack;
	    int uapAlarmBoxBack;
	    int uapAlarmBoxLeft;
	    int uapAlarmBoxRight;
	    int uapAlarmBoxFront;
	    int uapAlarmBoxTop;
	    int uapAlarmBoxBottom;
	    
		// lighting types
	    Boolean lightingRegular;
	    Boolean lightingAmbient;
	    Boolean lightingPointed;
	    Boolean lightingDirectional;
	    Boolean lightingSpot;
	}

	class LocVelAnglePitch {
		PVector loc;
		PVector vel;
		float angle;
		float pitch;

		LocVelAnglePitch(PVector loc, PVector vel, float angle, float pitch) {
			this.loc = loc;
			this.vel = vel;
			this.angle = angle;
			this.pitch = pitch;
		}

		public LocVelAnglePitch copy() {
			return new LocVelAnglePitch(loc.copy(), vel.copy(), angle, pitch);
		}
	}

	class Pig {
		LocVelAnglePitch locs[];
		int id;
		int xBound, zBound;
		int drawBoundX, drawBoundZ; // off-camera bounds beyond which drawing is skipped
		int sineIndex, sineIndex2, oinkTicker;
		int pigTrailLength, headPig;
		int trailUpdateTicker;
		int considerFiringTicker;
		final int alarmBoxWidth = 2600;
		final int alarmBoxDepth = 2600;
		final int bulletSteps = 38;
		final int considerFiringInterval = 120;
		final int trailUpdateInterval = 7;
		final int oneInWhatChanceOfMisfire = 3;
		
		Pig(int id, int xUpperLimit, int yUpperLimit, int zUpperLimit, int _drawBoundX, int _drawBoundZ) {
			xBound = xUpperLimit;
			zBound = zUpperLimit;
			drawBoundX = _drawBoundX;
			drawBoundZ = _drawBoundZ;
			pigTrailLength = 7;
			headPig = pigTrailLength - 1;
			locs = new LocVelAnglePitch[pigTrailLength];
			locs[headPig] = new LocVelAnglePitch(new PVector(randomBetween(-xUpperLimit, xUpperLimit), randomBetween(-yUpperLimit, yUpperLimit) - 300, randomBetween(-zUpperLimit, zUpperLimit)), PVector.random3D(), 0, 0);
			// y is cleared after random3D without renormalising, so the horizontal speed is at
			// most the chosen multiplier.
			locs[headPig].vel.y = 0;
			locs[headPig].vel.mult(randomBetween(5.75f * 2.0f, 9.25f * 2.0f));
			for (int i = 0; i < headPig; i++) {
				locs[i] = locs[headPig].copy();
			}
			this.id = id;
	 		this.sineIndex = 0;
	 		this.sineIndex2 = 270;
	 		this.oinkTicker = randomBetween(0, 10000);
		}

		public void update() {
			// Reverse vectors and angles when at the edge of box
			locs[headPig].loc.add(locs[headPig].vel);
			// Only the velocity flips; the position is not clamped back inside the box.
			if (locs[headPig].loc.x < -xBound || locs[headPig].loc.x > xBound) {
				locs[headPig].vel.x *= -1;
			}
			if (locs[headPig].loc.z < -zBound || locs[headPig].loc.z > zBound) {
				locs[headPig].vel.z *= -1;
			}
			locs[headPig].angle = PI / 2 - atan2(locs[headPig].vel.z, locs[headPig].vel.x);
			
			// Sine function
			sineIndex = (sineIndex + 1) % 360;
			// Starting 270 apart keeps the pitch wave a quarter turn out of phase with the height
			// bob. Both indices stay in 0..359, so sineTable needs at least 360 entries.
			sineIndex2 = (sineIndex2 + 1) % 360;
			float sineValue = sineTable[sineIndex];
			float sineValue2 = sineTable[sineIndex2];
			locs[headPig].loc.y = -300 + sineValue * 2;
			locs[headPig].pitch = sineValue2 * 0.01f;
		
			trailUpdateTicker++;
			if (trailUpdateTicker >= trailUpdateInterval) {
				trailUpdateTicker = 0;
				for (int i = 0; i < headPig; i++) {
					locs[i] = locs[i + 1].copy();
				}
			}
			
			// The ticker saturates at the interval and resets only after a shot, so a pig that
			// waited fires on the first update a UAP enters its box.
			considerFiringTicker = min(considerFiringTicker + 1, considerFiringInterval);
			if (considerFiringTicker < considerFiringInterval) {
				return;
			}
			UAP closest = null;
			float closestDistance = Float.POSITIVE_INFINITY;
			for (UAP currUap : UAPs) {
				// Only x and z are checked against the alarm box; height is ignored.
				if (currUap.loc.x > locs[headPig].loc.x - alarmBoxWidth && currUap.loc.x < locs[headPig].loc.x + alarmBoxWidth && currUap.loc.z > locs[headPig].loc.z - alarmBoxDepth && currUap.loc.z < locs[headPig].loc.z + alarmBoxDepth 
					&& currUap.hasDispatched && !currUap.isBlowingUp && !currUap.isBlowedUp && !currUap.isBlowingUp2) {
					float currDistance = PVector.dist(locs[headPig].loc, currUap.loc);
					if (currDistance < closestDistance) {
						closestDistance = currDistance;
						closest = currUap;
					}
				}
			}
			if (closest != null) {
				considerFiringTicker = 0;
				float randVariationX = 0;
				float randVariationY = 0;
				float randVariationZ = 0;
				if (randomBetween(0, oneInWhatChanceOfMisfire) == 0) {
					// A misfire adds up to 0.125 per update on each axis, so over 38 steps the
					// bullet drifts up to about 4.75 units.
					randVariationX = randomBetween(-0.125f, 0.125f);
					randVariationY = randomBetween(-0.125f, 0.125f);
					randVariationZ = randomBetween(-0.125f, 0.125f);
				}
				// Dividing the offset by bulletSteps gives a speed that reaches the UAP's current
				// position in 38 updates; a 760 unit gap in x gives 19 per update.
				float bulletXSpeed = (closest.loc.x - locs[headPig].loc.x) / bulletSteps + randVariationX;
				float bulletYSpeed = (closest.loc.y - locs[headPig].loc.y) / bulletSteps + randVariationY;
				float bulletZSpeed = (closest.loc.z - locs[headPig].loc.z) / bulletSteps + randVariationZ;
				bullets.add(new Bullet(locs[headPig].loc, bulletXSpeed, bulletYSpeed, bulletZSpeed, 100));
				playOinkSound();
			}
		}

		final int[] trailColors = {
			0xFFFF4560,
			0xFFFF982F,
			0xFFFFE54D,
			0xFF58EB87,
			0xFF43CFFF,
			0xFF6977FF,
			0xFFD56BFF
		};

		public PVector rainbowTrailPosition(int index) {
			LocVelAnglePitch pose = locs[index];
			// Keep the trail behind the head and bias it above the pig
			// so the arc stays visible and does not path through the body.
			float localY = -44;
			float localZ = -36;
			float y = (localY * cos(pose.pitch)) - (localZ * sin(pose.pitch));
			float z = (localY * sin(pose.pitch)) + (localZ * cos(pose.pitch));
			return new PVector(pose.loc.x + z * sin(pose.angle), pose.loc.y + y, pose.loc.z + z * cos(pose.angle));
		}

		public void drawRainbowTrail() {
			pushStyle();
			colorMode(RGB, 255);
			noStroke();
			for (int band = 0; band < trailColors.length; band++) {
				emissive(trailColors[band]);
				beginShape(QUAD_STRIP);
				for (int i = 0; i <= headPig; i++) {
					PVector p = rainbowTrailPosition(i);
					// Freshness runs from 0 at the oldest slot to 1 at the head. With headPig 6,
					// slot 3 gives 0.5: width 2.75 and alpha 92.5.
					float freshness = (float) i / headPig;
					float width = 5.5f * freshness;
					fill(trailColors[band], 185 * freshness);
					// Band edges are centred on the trail point; with 7 bands the middle band
					// starts at 0 and the outer ones at plus or minus three widths.
					float edge = (band - (trailColors.length - 1) / 2.0f) * width;
					vertex(p.x, p.y + edge, p.z + edge * 0.55f);
					edge += width;
					vertex(p.x, p.y + edge, p.z + edge * 0.55f);
				}
				endShape();
			}

			emissive(255);
			for (int i = 0; i < headPig; i++) {
				PVector a = rainbowTrailPosition(i);
				PVector b = rainbowTrailPosition(i + 1);
				float freshness = (i + 0.5f) / headPig;
				for (int star = 0; star < 3; star++) {
					// The seed depends only on slot, star and pig id, so star offsets stay fixed
					// between frames. The twinkle advances 12 degrees per update, one cycle every
					// 30 updates.
					float seed = i * 2.399f + star * 4.13f + id * 1.7f;
					float twinkle = 0.5f + 0.5f * sin(sineIndex * 12 * DEG_TO_RAD + seed);
					float along = (star + 0.5f) / 3.0f;
					float scatter = 12 + 16 * freshness;
					float x = lerp(a.x, b.x, along) + cos(seed) * scatter;
					float y = lerp(a.y, b.y, along) + sin(seed) * scatter;
					float z = lerp(a.z, b.z, along) + cos(seed * 1.7f) * scatter;
					float radius = (3 + 7 * twinkle) * freshness;
					stroke(trailColors[(i + star) % trailColors.length], 210 * freshness);
					strokeWeight(2);
					line(x - radius, y, z, x + radius, y, z);
					line(x, y - radius, z, x, y + radius, z);
					line(x, y, z - radius, x, y, z + radius);
					stroke(255, (100 + 155 * twinkle) * freshness);
					strokeWeight(3);
					point(x, y, z);
				}
			}
			popStyle();
		}

		public void display() {
			// The head alone decides visibility, so the trail is skipped with the pig.
			if (locs[headPig].loc.x < -drawBoundX || locs[headPig].loc.x > drawBoundX) {
				return;
			}
			if (locs[headPig].loc.z < -drawBoundZ || locs[headPig].loc.z > drawBoundZ) {
				return;
			}
			drawRainbowTrail();
			pushMatrix();
			translate(locs[headPig].loc.x, locs[headPig].loc.y, locs[headPig].loc.z);
			rotateY(locs[headPig].angle);
			rotateX(locs[headPig].pitch);
			drawPig(4);
			popMatrix();
		}

		public void move(float xChange, float zChange) {
			// Every trail slot moves with the head so the trail shifts with the world.
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.x += xChange;
				locs[i].loc.z += zChange;
			}
		}
		
		public void moveLeft(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.x += amt;
			}
		}

		public void moveRight(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.x -= amt;
			}
		}

		public void moveForward(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.z += amt;
			}
		}

		public void moveBackward(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.z -= amt;
			}
		}
	}

	class ParticleFetti {
		  PVector pos;
		  PVector vel;
		  float lifespan;
		  int col;

		  ParticleFetti(PVector position) {
		    pos = position.copy();
		    float angle = random(TWO_PI);
		    float speed = random(4.0f, 8.0f);
		    vel = new PVector(cos(angle), sin(angle)).mult(speed);
		    lifespan = 255;
		    col = color(random(100, 255), random(100, 255), random(100, 255), lifespan);
		  }

		  public void update() {
		    pos.add(vel);
		    vel.mult(0.97f); // slight air resistance
		    // Fading by 5 from 255 ends the confetti after 51 updates. Velocity is 2D, so it moves
		    // only in x and y.
		    lifespan -= 5.0f;
		    col = color(red(col), green(col), blue(col), lifespan);
		  }

		  public void display() {
		    noStroke();
		    fill(col);
		    ellipse(pos.x, pos.y, 10, 10);
		  }

		  public boolean isDead() {
		    if (lifespan <= 0) {
		    	return true;
		    }
		    return false;
		  }
	}

	class DesktopTextRenderer {
		final Map<String, Font> families = new LinkedHashMap<>();
		final FontRenderContext context = new FontRenderContext(null, true, true);
		DesktopTextRenderer(File folder) throws Exception {
			for (String name : new String[] { "NotoSans", "NotoNaskhArabic", "NotoSansHebrew", "NotoSansDevanagari", "NotoSansBengali", "NotoSansTamil", "NotoSansTelugu", "NotoSansThai" }) {
				// Font.createFont throws on a missing or unreadable file, so the renderer cannot
				// be built without every listed font.
				families.put(name, Font.createFont(Font.TRUETYPE_FONT, new File(folder, name + "-Regular.ttf")));
			}
			for (Font font : Font.createFonts(new File(folder, "NotoSansCJK-Regular.ttc"))) {
				// The CJK collection is keyed by its English family name so the keys match
				// cjkFamily regardless of the default locale.
				families.put(font.getFamily(Locale.ENGLISH), font);
			}
		}

		public String cjkFamily(String language) {
			// Only the exact tags "ja", "ko" and "zh-TW" pick JP, KR and TC. Every other tag,
			// including "zh" or "zh-Hant", falls back to SC.
			return "Noto Sans CJK " + (language.equals("ja") ? "JP" : language.equals("ko") ? "KR" : language.equals("zh-TW") ? "TC" : "SC");
		}

		public Font fontFor(int codepoint, String language, Font previous) {
			String family = "NotoSans";
			switch (Character.UnicodeScript.of(codepoint)) {
				case ARABIC: family = "NotoNaskhArabic"; break;
				case HEBREW: family = "NotoSansHebrew"; break;
				case DEVANAGARI: family = "NotoSansDevanagari"; break;
				case BENGALI: family = "NotoSansBengali"; break;
				case TAMIL: family = "NotoSansTamil"; break;
				case TELUGU: family = "NotoSansTelugu"; break;
				case THAI: family = "NotoSansThai"; break;
				case HAN: case HIRAGANA: case KATAKANA: case HANGUL: family = cjkFamily(language); break;
				case COMMON: case INHERITED:
					// Spaces, punctuation and combining marks stay in the surrounding run's font
					// when it can draw them, so they do not break a run of another script.
					if (previous != null && previous.canDisplay(codepoint)) return previous;
					break;
				default: break;
			}
			Font preferred = families.get(family);
			if (preferred != null && preferred.canDisplay(codepoint)) return preferred;
			// Fallback walks the families in insertion order: NotoSans first, then the script
			// fonts, then the CJK faces. When no bundled font has the glyph, the exception ends
			// the layout.
			for (Font font : families.values()) {
				if (font.canDisplay(codepoint)) return font;
			}
			throw new IllegalArgumentException("Missing bundled glyph U+" + Integer.toHexString(codepoint));
		}

		/**
		 * Splits the text into runs that share one font, so each run gets a single FONT attribute.
		 * A run is closed only when the chosen font changes, and offset advances by whole code
		 * points so a surrogate pair never straddles two runs.
		 */
		public TextLayout layout(String value, float size, String language) {
			AttributedString text = new AttributedString(value);
			text.addAttribute(TextAttribute.LANGUAGE, Locale.forLanguageTag(language));
			Font previous = null;
			int runStart = 0;
			for (int offset = 0; offset < value.length();) {
				int cp = value.codePointAt(offset);
				Font font = fontFor(cp, language, previous);
				if (font != previous) {
					if (previous != null) text.addAttribute(TextAttribute.FONT, previous.deriveFont(size), runStart, offset);
					previous = font;
					runStart = offset;
				}
				offset += Character.charCount(cp);
			}
			text.addAttribute(TextAttribute.FONT, previous.deriveFont(size), runStart, value.length());
			return new TextLayout(text.getIterator(), context);
		}
    class Raster {
      BufferedImage bitmap;
      float baseline;
      Raster(BufferedImage image, float baseline) {
        bitmap = image;
        this.baseline = baseline;
      }
    }

    public Raster render(String value, float size, String language) {
      TextLayout line = layout(value, size, language);
      // shrink the font so the line fits within the maximum width
      if (line.getAdvance() > 2020.0F) {
        // Scales the size by the overflow ratio, e.g. size 30 at advance 3030 becomes 20; the
        // result is not rechecked.
        line = layout(value, size * 2020.0F / line.getAdvance(), language);
      }
      Rectangle2D bounds = line.getBounds();
      // Union of the ink bounds and the origin/ascent box, so overhanging glyphs are not clipped.
      float left = (float) Math.min(0, bounds.getX()), top = (float) Math.min(-line.getAscent(), bounds.getY());
      float right = (float) Math.max(line.getAdvance(), bounds.getMaxX());
      float bottom = (float) Math.max(line.getDescent(), bounds.getMaxY());
      // Four pixels of margin per side; at least 1 because BufferedImage rejects zero sizes.
      int w = Math.max(1, (int) Math.ceil(right - left) + 8);
      int h = Math.max(1, (int) Math.ceil(bottom - top) + 8);
      BufferedImage bitmap = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = bitmap.createGraphics();
      graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      graphics.setColor(Color.WHITE);
      line.draw(graphics, 4.0F - left, 4.0F - top);
      graphics.dispose();
      // The baseline's y inside the bitmap, matching the draw offset.
      return new Raster(bitmap, 4.0F - top);
    }

	}

	class Cloud {
		int x, y, z, state;
		int sinePhase;

		Cloud(int x, int y, int z, int state) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.state = state;
			sinePhase = randomBetween(0, 360);
		}

		public void update() {
			if (!isOpenSkyLevel()) {
				sinePhase = (sinePhase + 1) % 360;
			}
		}

		public float morphValue() {
			if (!isOpenSkyLevel()) {
				return sineTable[sinePhase % 360];
			}
			// Open-sky clouds blend two adjacent table entries, so a fractional phase such as 10.4
			// gives 60% of entry 10 plus 40% of entry 11. The next index wraps to 0 at the end of
			// the table.
			float phase = (sinePhase + duskTime * 3) % sineTable.length;
			int index = floor(phase);
			return lerp(sineTable[index], sineTable[(index + 1) % sineTable.length], phase - index);
		}

		public void display(float topX, float topZ) {
			if (state == 0)
				return;
			float tgtX = x * lvl.cubeSize + (topX - lvl.drawWidth * lvl.cubeSize);
			float tgtY = y;
			float tgtZ = z * lvl.cubeSize + (topZ - lvl.drawWidth * lvl.cubeSize);
			pushStyle();
			pushMatrix();
			translate(tgtX, tgtY, tgtZ);
			if (isOpenSkyLevel()) {
				// This is the eye distance of Processing's default camera.
				float eyeZ = height / 2f / tan(PI / 6f);
				float distance = sqrt(tgtX * tgtX + tgtY * tgtY + sq(tgtZ - eyeZ));
				// Clouds fade in with distance from the eye: scale 0 at 220 units and full size
				// from 720 units on.
				scale(constrain((distance - 220f) / (1100 - 600), 0, 1));
				noStroke();
				fill(244 - 33, 255 - 29, 255 - 20);
			}
			sphereDetail(6);
			drawIcosahedron(15 + (morphValue()) * (2 * 1.5f));
			popMatrix();
			popStyle();
		}
	}

	class Caldera extends WaveMothership {
		int volleys;
		final float abductionRadius = 1200;

		float beamXOffset, beamZOffset;
		ArrayList<Block> abductionTargets = new ArrayList<Block>();

		public int abductionCapacity() {
			// Capacity is 3 only when randomBetween yields 0, and 2 otherwise.
			return randomBetween(0, 3) == 0 ? 3 : 2;
		}

		public void selectAbductionTargets(float beamXOffset, float beamZOffset) {
			// Earlier targets are cleared first so that no block keeps a stale targeted flag.
			// Because findAnimal skips targeted blocks, each pick is distinct.
			releaseAnimal();
			int capacity = abductionCapacity();
			for (int index = 0; index < capacity; index++) {
				Block target = findAnimal(beamXOffset, beamZOffset);
				if (target == null)
					break;
				target.targeted = true;
				abductionTargets.add(target);
			}
			tgtBlock = abductionTargets.isEmpty() ? null : abductionTargets.get(0);
		}

		public void releaseAbductionTarget(Block target) {
			if (!abductionTargets.remove(target))
				return;
			target.targeted = target.tractorBeaming = false;
			// An animal that is still carried drops back instead of vanishing.
			target.animalReturningToGround = target.hasAnimal();
			tgtBlock = abductionTargets.isEmpty() ? null : abductionTargets.get(0);
		}

		@Override
		public void releaseAnimal() {
			while (!abductionTargets.isEmpty())
				releaseAbductionTarget(abductionTargets.get(abductionTargets.size() - 1));
			super.releaseAnimal();
		}

		@Override
		public void blowUp() {
			releaseAnimal();
			super.blowUp();
		}

		@Override
		public void blowUp2() {
			releaseAnimal();
			super.blowUp2();
		}

		@Override
		public void dispose() {
			releaseAnimal();
			super.dispose();
		}

		public PVector animalGroundPosition(Block animalBlock) {
			return new PVector(
					animalBlock.x * lvl.cubeSize + beamXOffset - lvl.drawWidth * lvl.cubeSize,
					animalBlock.animalActualY() - animalBlock.animalY,
					animalBlock.z * lvl.cubeSize + beamZOffset - lvl.drawDepth * lvl.cubeSize);
		}

		@Override
		public Block findAnimal(float beamXOffset, float beamZOffset) {
			this.beamXOffset = beamXOffset;
			this.beamZOffset = beamZOffset;
			Block best = null;
			float nearest = sq(abductionRadius);
			for (Block animalBlock : animalBlocks) {
				if (!animalBlock.hasAnimal() || animalBlock.targeted
						|| animalBlock.animalReturningToGround || animalBlock.fallingOrFell())
					continue;
				PVector ground = animalGroundPosition(animalBlock);
				// Squared horizontal distance only. With <=, a tie goes to the later block.
				float distance = sq(ground.x - loc.x) + sq(ground.z - loc.z);
				if (distance <= nearest) {
					best = animalBlock;
					nearest = distance;
				}
			}
			return best;
		}

		public boolean validAbductionTarget(Block target) {
			if (target == null || !target.hasAnimal() || target.fallingOrFell())
				return false;
			PVector ground = animalGroundPosition(target);
			if (sq(ground.x - loc.x) + sq(ground.z - loc.z) <= sq(abductionRadius))
				return true;
			else
				return false;
		}

		public void updateAbduction(int dt) {
			// Iterates backwards because a finished abduction removes its target from the list.
			for (int index = abductionTargets.size() - 1; index >= 0; index--)
				updateAbductionTarget(abductionTargets.get(index), dt);
			if (abductionTargets.isEmpty())
				enter(RECOVERY);
			if (animalCount() == 0)
				endLevel(false, "All animals were abducted.");
		}

		public void updateAbductionTarget(Block target, int dt) {
			PVector ground = animalGroundPosition(target);
			float coreY = loc.y + 115;
			target.tractorBeaming = true;
			target.animalReturningToGround = false;
			// Negative y is upward. Animals rise 0.125 units per ms, or 0.16 in stage 3.
			target.animalY -= dt * (stage() == 3 ? 0.16f : 0.125f);
			// With a 0-to-core gap of 85, a lift of 50 gives progress of about 0.59. The max(1,
			// ...) keeps the divisor positive.
			float progress = constrain(-target.animalY / max(1, ground.y - coreY), 0, 1);
			target.animalBeamX = (loc.x - ground.x) * progress;
			target.animalBeamZ = (loc.z - ground.z) * progress;
			if (progress >= 1) {
				target.hasFrog = target.hasWhale = target.hasSheep = target.hasChicken = target.hasCow = false;
				animals++;
				releaseAbductionTarget(target);
				target.animalBeamX = target.animalBeamZ = target.animalY = 0;
				target.animalReturningToGround = false;
			}
		}

		Caldera() {
			variant = 1;
			variants = new String[] { "Caldera", "Caldera", "Caldera" };
			maxHealth = gameDifficulty == GameDifficulty.HARD ? 4000
					: gameDifficulty == GameDifficulty.EASY ? 2400 : 3400;
			health = maxHealth;
			hasDispatched = true;
			enter(ARRIVAL);
		}

		public int stage() {
			// Above 65% of max health the stage is 1, above 30% it is 2, otherwise 3. On Regular
			// (3400) stage 2 starts at 2210 and stage 3 at 1020.
			return health > maxHealth * 0.65f ? 1 : (health > maxHealth * 0.30f ? 2 : 3);
		}

		@Override
		public void takeBulletDamage(int damage, PVector hitLocation) {
			if (!hasDispatched || phase == ARRIVAL || isBlowingUp || isBlowedUp)
				return;
			boolean weakPoint = exposed() && hitLocation.y >= loc.y + 40
					&& abs(hitLocation.x - loc.x) < 220;
			// At least 1 damage always applies. A 10-damage hit gives 15 on the weak point and 2
			// elsewhere.
			int applied = max(1, round(damage * (weakPoint ? 1.5f : 0.2f)));
			health = max(0, health - applied);
			if (phase == BEAM || phase == CHARGING) {
				beamDamage += applied;
				// While the beam charges or fires, enough damage cancels it: 225 on Easy and 300
				// otherwise.
				if (beamDamage >= (gameDifficulty == GameDifficulty.EASY ? 225 : 300))
					interruptBeam();
			}
			if (health == 0) {
				releaseAnimal();
				blowUp();
			}
		}

		@Override
		public void update(float beamXOffset, float beamZOffset) {
			int now = millis();
			// dt is capped at 100 ms so a stall cannot skip phases. lastTick advances even while
			// paused, so there is no jump on resume.
			int dt = constrain(now - lastTick, 0, 100);
			lastTick = now;
			if (paused || levelPassed || levelFailed || isBlowingUp || isBlowedUp)
				return;
			this.beamXOffset = beamXOffset;
			this.beamZOffset = beamZOffset;
			boolean hadTargets = !abductionTargets.isEmpty();
			for (int index = abductionTargets.size() - 1; index >= 0; index--) {
				Block target = abductionTargets.get(index);
				if (!validAbductionTarget(target))
					releaseAbductionTarget(target);
			}
			// If every held target became invalid, the boss retreats to the cooldown phase.
			if (hadTargets && abductionTargets.isEmpty()) {
				enter(RECOVERY);
				return;
			}
			elapsed += dt;
			rotY += dt * 0.0004f;
			visualOpenness = lerp(visualOpenness, exposed() ? 1 : 0, min(1, dt * 0.004f));
			if (phase == ARRIVAL) {
				// Descends from y -1600 to -200 over 4.5 s.
				loc.set(0, lerp(-1600, -200, constrain(elapsed / 4500.0f, 0, 1)), -1000);
				if (elapsed >= 4500)
					enter(WARNING);
			} else if (phase == WARNING) {
				loc.lerp(new PVector(sin(rotY) * 360, -200, -1000), min(1, dt * 0.002f));
				if (elapsed >= 1800) {
					lockedAim = PVector.sub(player, loc).normalize().mult(22);
					volleys = 0;
					enter(FIRING);
				}
			} else if (phase == FIRING) {
				shotTimer -= dt;
				if (shotTimer <= 0) {
					lockedAim = PVector.sub(player, loc).normalize()
							.mult((gameDifficulty == GameDifficulty.EASY ? 21 : 25));
					// Fires 2*stage+3 bolts spaced 4.5 apart, and alternate volleys shift by 1.5.
					// Stage 1 fires 5 bolts.
					for (int index = -stage() - 1; index <= stage()
							+ 1; index++) {
						float offset = index * 4.5f
								+ (volleys % 2 == 0 ? -1.5f : 1.5f);
						uapBullets.add(new uapBullet(loc.copy(), lockedAim.x + offset,
								lockedAim.y, lockedAim.z, 170, N0radTask, bossBolt));
					}
					playPewSound();
					volleys++;
					shotTimer = (stage() == 3 ? 450 : 600) + (gameDifficulty == GameDifficulty.EASY ? 100 : 0);
				}
				if (elapsed >= 2300) {
					selectAbductionTargets(beamXOffset, beamZOffset);
					enter(CHARGING);
				}
			} else if (phase == CHARGING) {
				// Aim is locked only on a tick where elapsed has not yet exceeded dt.
				if (elapsed <= dt)
					lockedAim = PVector.sub(player, loc).normalize().mult(23);
				if (elapsed >= 2200)
					enter(BEAM);
			} else if (phase == BEAM) {
				shotTimer -= dt;
				if (shotTimer <= 0) {
					if (elapsed > 1300)
						lockedAim = PVector.sub(player, loc).normalize().mult(23);
					// Fires five bolts across and four stacked vertically, nine in total.
					for (int index = -2; index <= 2; index++) {
						uapBullets.add(new uapBullet(loc.copy(), lockedAim.x + index * 5,
								lockedAim.y, lockedAim.z, 150, N0radTask, bossBolt));
						if (index != 0)
							uapBullets.add(new uapBullet(loc.copy(), lockedAim.x,
									lockedAim.y + index * 4, lockedAim.z, 150, N0radTask, bossBolt));
					}
					playPewSound();
					shotTimer = (elapsed <= 1300 ? 650 : 900);
				}
				if (tgtBlock != null)
					updateAbduction(dt);
				// The phase is rechecked because updateAbduction may already have switched to
				// RECOVERY.
				if (phase == BEAM && (tgtBlock == null ? elapsed >= 1300 : elapsed >= 7500)) {
					releaseAnimal();
					enter(RECOVERY);
				}
			} else if (phase == RECOVERY && elapsed >= (stage() == 3 ? 1800 : 2400))
				enter(WARNING);
		}

		@Override
		public String instruction() {
			if (phase == ARRIVAL)
				return "Caldera incoming!";
			if (phase == WARNING)
				return "Barrage charging - keep moving!";
			if (phase == FIRING)
				return "Dodge the spreading volleys!";
			if ((phase == CHARGING || phase == BEAM) && tgtBlock != null)
				return "Shoot the glowing underside to save the animals!";
			if (phase == CHARGING)
				return "Reactor charging - shoot the glowing underside to interrupt!";
			if (phase == BEAM)
				return "Reactor crossfire - move away!";
			return "Reactor exposed - attack the glowing underside!";
		}

		@Override
		public void display() {
			if (isBlowingUp || isBlowingUp2 || isBlowedUp) {
				super.display();
				return;
			}
			for (Block target : abductionTargets)
				drawAbductionBeam(target);
			pushStyle();
			pushMatrix();
			translate(loc.x, loc.y, loc.z);
			scale(1.8f);
			drawMothershipHybrid(this);
			if (phase == CHARGING) {
				noFill();
				stroke(255, 100, 30, 210);
				strokeWeight(3);
				rotateX(HALF_PI);
				float radius = 100
						+ 160 * constrain(elapsed / 2200.0f, 0, 1);
				ellipse(0, 0, radius * 2, radius * 2);
			}
			popMatrix();
			popStyle();
		}

		public void drawAbductionBeam(Block target) {
			if (phase != 5 && phase != 6)
				return;
			PVector start = new PVector(loc.x, loc.y + 115, loc.z);
			PVector end = animalGroundPosition(target);
			PVector axis = PVector.sub(end, start).normalize();
			PVector side = axis.cross(new PVector(0, 0, 1)).normalize();
			PVector up = axis.cross(side).normalize();
			pushStyle();
			noLights();
			noStroke();
			// The translucent cone is drawn without depth writes so it does not hide what lies
			// behind it.
			hint(DISABLE_DEPTH_MASK);
			fill(90, 255, 210, phase == BEAM ? 42 : 15);
			beginShape(TRIANGLE_STRIP);
			// 21 steps repeat angle 0 at the end, which closes the strip. The cone widens from 24
			// to 65.
			for (int index = 0; index <= 20; index++) {
				float angle = TWO_PI * index / 20;
				PVector rim = PVector.add(PVector.mult(side, cos(angle)),
						PVector.mult(up, sin(angle)));
				vertex(start.x + rim.x * 24, start.y + rim.y * 24, start.z + rim.z * 24);
				vertex(end.x + rim.x * 65, end.y + rim.y * 65, end.z + rim.z * 65);
			}
			endShape();
			stroke(155, 255, 225, phase == BEAM ? 210 : 65);
			strokeWeight(4);
			line(start.x, start.y, start.z, end.x, end.y, end.z);
			hint(ENABLE_DEPTH_MASK);
			popStyle();
			// popStyle does not restore lights, so they are re-enabled here.
			lighting();
		}

	}

  class Bullet {
    PVector loc;
    float xSpeed;
    float ySpeed;
    float zSpeed;
    boolean done = false;
    boolean userFired = false;
    int life;
    UAP rcCarTarget;

    Bullet(PVector startLoc, float xSpd, float ySpd, float zSpd, int life) {
      this.loc = startLoc.copy();
      this.life = life;
      // An all-zero speed marks a shot fired by the player. Its direction is worked out here, and
      // any non-zero speed is used as given.
      if (xSpd == 0 && ySpd == 0 && zSpd == 0) {
        this.userFired = true;
        // This is the mouse offset from the screen centre, scaled so the full width spans 308
        // units. With width 1280 and mouseX 1280, xSpeed is 640/(1280/308) = 154 before the speed
        // scaling.
        this.xSpeed = (mouseX - width/2.0f)/ (width / 308.0f);
        this.ySpeed = (mouseY - height/2.0f)/ (height / 172.0f);
        // calculate bullet speed to match bulletSpeed setting (base config for 150)
        xSpeed *= lvl.bulletSpeed / 150.0f;
        ySpeed *= lvl.bulletSpeed / 150.0f;
        this.zSpeed = -lvl.bulletSpeed;
        // With 360 controls, the mouse aim is replaced by the camera angles. For example, pitch 0
        // and yaw 0 give (0, 0, -bulletSpeed).
        if (full360Controls && !attractActive) {
          // calculate bullet speed to match psi (pitch) yaw (rotation) angles
          xSpeed = -cos(pitch) * sin(yaw) * lvl.bulletSpeed;
          ySpeed = sin(pitch) * lvl.bulletSpeed;
          zSpeed = -cos(pitch) * cos(yaw) * lvl.bulletSpeed;
        }
        // Only x and y are replaced here. zSpeed keeps the value set earlier.
        if (attractActive) {
          // Fire in the camera forward direction.
          xSpeed = attractAimX * lvl.bulletSpeed;
          ySpeed = attractAimY * lvl.bulletSpeed;
        }
        PVector velocity = new PVector(xSpeed, ySpeed, zSpeed);
        // The search reaches as far as the bullet can fly before its life runs out.
        this.rcCarTarget = rcCarAimTarget(loc, velocity, life * velocity.mag());
        // A strength of 1 turns the shot fully onto the target in the first frame.
        guideRcCarShot(1.0f);
      } else {
        this.xSpeed = xSpd;
        this.ySpeed = ySpd;
        this.zSpeed = zSpd;
      }
    }

    public void guideRcCarShot(float strength) {
      if (rcCarTarget == null) return;
      // Homing stops for good once the target is gone or not yet dispatched.
      if (!rcCarTarget.hasDispatched || rcCarTarget.isBlowedUp || rcCarTarget.isBlowingUp || rcCarTarget.isBlowingUp2) {
        rcCarTarget = null;
        return;
      }

      PVector velocity = new PVector(xSpeed, ySpeed, zSpeed);
      float speed = velocity.mag();
      PVector desired = PVector.sub(rcCarTarget.loc, loc);
      // Homing also stops when the target is level with or behind the bullet, so the shot never
      // turns back and never normalizes a zero vector.
      if (desired.magSq() == 0 || desired.dot(velocity) <= 0) {
        rcCarTarget = null;
        return;
      }

      desired.normalize().mult(speed);
      // The blend only changes the direction. The magnitude is set back to the original speed.
      velocity.lerp(desired, strength).normalize().mult(speed);
      xSpeed = velocity.x;
      ySpeed = velocity.y;
      zSpeed = velocity.z;
    }

    // Fraction of this frame's step at which the bullet enters the box, or infinity if it misses
    public float hitTime(PVector target, float hw, float hh, float hd) {
      float tMin = 0;
      float tMax = 1;
      for (int i = 0; i < 3; i++) {
        float p = i == 0 ? loc.x : i == 1 ? loc.y : loc.z;
        float v = i == 0 ? xSpeed : i == 1 ? ySpeed : zSpeed;
        float c = i == 0 ? target.x : i == 1 ? target.y : target.z;
        float e = i == 0 ? hw : i == 1 ? hh : hd;
        // A bullet with no speed on this axis never leaves its slab, so it can only hit if it is
        // already inside it.
        if (v == 0) {
          if (p < c - e || p > c + e) return Float.POSITIVE_INFINITY;
        } else {
          float t1 = (c - e - p) / v;
          float t2 = (c + e - p) / v;
          tMin = max(tMin, min(t1, t2));
          tMax = min(tMax, max(t1, t2));
          // The time windows on the axes do not overlap, so no point of this step is inside the
          // box on all three axes.
          if (tMin > tMax) return Float.POSITIVE_INFINITY;
        }
      }
      // This returns 0 when the bullet starts the frame already inside the box.
      return tMin;
    }

    public int playerShotDamage() {
      return playerBulletDamage();
    }

    public void update() {
      if (done) return;
      // Each frame the shot turns 18% of the way toward its target.
      guideRcCarShot(0.18f);

      float nearestT = Float.POSITIVE_INFINITY;
      UAP hitUap = null;
      Airplane hitAirplane = null;
      Skyhorse hitSkyhorse = null;

      for (UAP u : UAPs) {
        if (u.hasDispatched && !u.isBlowedUp && !u.isBlowingUp && !u.isBlowingUp2) {
          float scale = u instanceof Caldera ? 5.4f : u instanceof WaveMothership ? 3 : 1;
          float t = hitTime(u.loc, uapHitboxWidth * scale, uapHitboxHeight * scale, uapHitboxDepth * scale);
          if (t < nearestT) {
            nearestT = t;
            hitUap = u;
          }
        }
      }

      for (Airplane a : airplanes) {
        if (!a.isBlowedUp && !a.isBlowingUp) {
          float t = hitTime(a.loc, airplaneHitboxWidth, airplaneHitboxHeight, airplaneHitboxDepth);
          if (t < nearestT) {
            nearestT = t;
            hitAirplane = a;
            // A nearer hit of a later kind clears the earlier pick, so at most one target is hit.
            hitUap = null;
          }
        }
      }

      // The skyhorses array is read only when the level has skyhorses.
      if (lvl.skyhorses > 0) {
        for (Skyhorse s : skyhorses) {
          if (!s.isBlowedUp && !s.isBlowingUp) {
            float t = hitTime(s.loc, skyhorseHitboxWidth, skyhorseHitboxHeight, skyhorseHitboxDepth);
            if (t < nearestT) {
              nearestT = t;
              hitSkyhorse = s;
              hitAirplane = null;
              hitUap = null;
            }
          }
        }
      }

      // The bullet moves only as far as the impact point, and that location is passed on as the
      // hit position.
      float travel = nearestT == Float.POSITIVE_INFINITY ? 1 : nearestT;
      loc.x += xSpeed * travel;
      loc.y += ySpeed * travel;
      loc.z += zSpeed * travel;

      if (nearestT != Float.POSITIVE_INFINITY) {
        done = true;
        if (hitUap != null) {
          // Enemy shots deal 75% of the level damage, but never less than 1. For example, 10
          // becomes round(7.5) = 8, and 1 becomes 1.
          int damage = userFired ? playerShotDamage() : max(1, round(lvl.bulletDamage * 0.75f));
          if (userFired) applyPlayerBulletHit(hitUap, damage, loc);
          else hitUap.takeBulletDamage(damage, loc);
          // The level is won when the last UAP is gone, unless it has already failed.
          if (uapCount() == 0 && !levelFailed) endLevel(true, "");
        } else if (hitAirplane != null) {
          hitAirplane.blowUp();
        } else if (hitSkyhorse != null) {
          hitSkyhorse.blowUp();
        }
        return;
      }

      // Life only counts down on frames without a hit.
      life -= 1;
      if (life <= 0) done = true;
    }

    public void display() {
      PShape model = userFired ? (weaponBoostActive() ? boostedBolt : quaddieBolt) : pigBolt;
      drawBolt(model, loc, xSpeed, ySpeed, zSpeed);
    }
  }

  class Boss {
    PShape shape;
    PVector loc;
    PVector bulletLoc;
    PVector targetLoc;
    ArrayList<Particle> particles = new ArrayList<Particle>();
    Boolean idling = false;
    Boolean wasBlowingUp = false;
    Boolean isBlowingUp = false;
    Boolean isBlowedUp = false;
    Boolean isBulletDispatched = false;
    float speed;
    float bulletSpeedX; //actual speed, decided at runtime, not in Level instantiation
    float bulletSpeedY; //actual speed, decided at runtime, not in Level instantiation
    float bulletSpeedZ; //actual speed, decided at runtime, not in Level instantiation
    float explosionXscale;
    float explosionYscale;
    float explosionZscale;
    float explosionAlpha;

    float noiseTimeX;
    float noiseTimeZ;
    float noiseSpeed;
    float minX, maxX;
    float minZ, maxZ;
    float baseY;
    float rotationSpeed;
    float bobSpeed;
    float bobHeight;


    float rotY;            // current Y-axis rotation (saucer pirouette)

    int bossId;
    int bossHealth;
    int considerFiringDelay;
    int considerFiringCounter;

    Boss(int bossNumber) {
      speed = lvl.bossSpeed;
      bulletSpeedZ = lvl.bossBulletSpeed;

      explosionXscale = 0.3f;
      explosionYscale = 0.3f;
      explosionZscale = 0.3f;

      noiseTimeX = random(1000);
      noiseTimeZ = random(2000);
      noiseSpeed = 0.01f;
      minX = -800;
      maxX =  800;
      minZ = -800;
      maxZ =  800;
      baseY = -150;
      rotationSpeed = 0.2f;
      bobSpeed = random(0.1f, 0.3f);
      bobHeight = 20;
      rotY = randomBetween(0.0f, 100.0f);


      considerFiringDelay = randomBetween(lvl.bossDecisionCounterMin, lvl.bossDecisionCounterMax);
      considerFiringCounter = considerFiringDelay;
      bossId = bossNumber;
      bossHealth = lvl.bossHealth;

      // The boss starts far above the scene and drifts toward baseY through the lerp in update.
      loc = new PVector(0, -5000, 0);
      shape = createUfoShape();
    }

    public void blowUp() {
      isBlowingUp = true;
    }

    public void update() {
      // Pirouette around the Y (vertical) axis — saucer-style spin
      rotY += rotationSpeed;
      if (rotY > 360) rotY -= 360;

      // Bob slightly on Y for a floating feel
      loc.y += sin(frameCount * bobSpeed) * bobHeight;

      // Calculate noise offsets (different seeds for each axis)
      noiseTimeX += noiseSpeed;
      noiseTimeZ += noiseSpeed;

      // Get Perlin noise values (0..1)
      float noiseValX = noise(noiseTimeX);
      float noiseValZ = noise(noiseTimeZ);
      // Noise values from 0 to 1 map to target positions from -800 to 800 on each axis.
      float destX = map(noiseValX, 0, 1, minX, maxX);
      float destZ = map(noiseValZ, 0, 1, minZ, maxZ);

      targetLoc = new PVector(destX, baseY, destZ);
      // lerp to destination
      loc.lerp(targetLoc, speed);

      if (!isBulletDispatched && !levelFailed) {
        considerFiringCounter--;
        // The counter resets each time it reaches zero, whether or not a shot is fired.
        if (considerFiringCounter == 0) {
          considerFiringCounter = considerFiringDelay;
          if (randomBetween(0, lvl.bossOneInWhatChanceOfDecidingToFire) == 0 &&
            randomBetween(0, lvl.bossOneInWhatChanceOfSpecialAttack) != 0) { // chance to actually dispatch the bullet, not on 0
            // fire a bullet - initialize location and trajectory incl. speed here
            bulletLoc = loc.copy();

            // calculate time to arrive for adjusting bullet speed
            int zSteps = (int) ((player.z-bulletLoc.z)/bulletSpeedZ) + 1;

            if (randomBetween(0, lvl.bossOneInWhatChanceOfMissingShot) == 0) {
              // something might be off grid, miss by a little
              bulletSpeedX = bulletLoc.x/ -zSteps + randomBetween(-0.25f, 0.25f);
              bulletSpeedY = bulletLoc.y/ -zSteps + randomBetween(-0.25f, 0.25f);
            } else {
              bulletSpeedX = bulletLoc.x/ -zSteps;
              bulletSpeedY = bulletLoc.y/ -zSteps;
            }

            isBulletDispatched = true;
          }
        }
      } else if (isBulletDispatched) {
        // bullet is in flight, move it 
        bulletLoc.x += bulletSpeedX;
        bulletLoc.y += bulletSpeedY;
        bulletLoc.z += bulletSpeedZ;
        // check for "collision"
        if (bulletLoc.x > playerHitboxLeft && bulletLoc.x < playerHitboxRight && bulletLoc.y > playerHitboxTop && bulletLoc.y < playerHitboxBottom && bulletLoc.z > playerHitboxFront && bulletLoc.z < playerHitboxBack) {
          playOwSound();
          triggerFlashRed();
          triggerShake();
          if (!levelPassed) decreasePlayerHealth(lvl.bossBulletDamage);
          isBulletDispatched = false;
          if (health == 0) endLevel(false, "Your vehicle was destroyed.");
        }
        // Retiring the bolt lets the boss consider firing again.
        if (bulletLoc.z > 1000) {
          isBulletDispatched = false;
        } 
      }
    }



    public void display() {
      // Culling
      if ((loc.z < -lvl.drawDepth * lvl.cubeSize) || (loc.z > lvl.drawDepth * lvl.cubeSize) || (loc.x < -lvl.drawWidth * lvl.cubeSize) || (loc.x > lvl.drawWidth * lvl.cubeSize)) {
        if (!isBlowingUp) {
          return;
        }
      }
      pushMatrix();
      translate(loc.x, loc.y, loc.z);
      noStroke();
      if (showHitbox) {
        box(bossHitboxWidth, bossHitboxHeight, bossHitboxDepth);
      }
      if (!isBlowingUp) {
        pushMatrix();
        rotateY(rotY);          // pirouette around the Y axis
        scale(1.66f, 0.5f, 1.66f);
        shape(shape, 0, 0);
        if (devMode) {
          textSize(32);
          text(loc.x, 0, -130);
          text(loc.y, 0, -100);
          text(considerFiringCounter, 0, -200);
        }
        popMatrix();
      }
      // This is one-time setup on the first exploding frame. The particles start at the boss,
      // because the matrix is already translated to its location.
      if (!wasBlowingUp && isBlowingUp) {
        for (int i = 0; i < 50; i++) {
          particles.add(new Particle(new PVector()));
        }
        isBulletDispatched = false; // stops firing on blow up
        explosionAlpha = 80;
        wasBlowingUp = true;
      }
      if (isBlowingUp) {
        // Iterating backward keeps remove(i) from skipping the next particle.
        for (int i = particles.size()-1; i >= 0; i--) {
          Particle p = particles.get(i);
          if (!paused) p.update();
          p.display();
          if (p.isDead()) {
            particles.remove(i);
          }
        }
        // While paused, the explosion is still drawn but does not grow or fade.
        if (!paused) {
          explosionXscale += explosionSpeed;
          explosionYscale += explosionSpeed * 0.67f;
          explosionZscale += explosionSpeed;
          explosionAlpha -= 2.5f;
        }
        pushMatrix();
        scale(explosionXscale, explosionYscale, explosionZscale);
        explosion.setFill(color(255, 128, 0, explosionAlpha));
        explosion.setStroke(false);

        shape(explosion, 0, 0);
        popMatrix();

        // Turn off explosion effect if explosion's scale is greater than the implicit maximum size
        if (explosionXscale > 2.0f) {
          wasBlowingUp = false;
          isBlowingUp = false;
          isBlowedUp = true;
          explosionXscale = 0.2f;
          explosionYscale = 0.2f;
          explosionZscale = 0.2f;
        }
        directionalLight(255, 127, 0, loc.x, 0, loc.z);
      }
      popMatrix();
      // The bolt is drawn after popMatrix because bulletLoc is in world coordinates.
      if (isBulletDispatched) {
        drawBolt(bossBolt, bulletLoc, bulletSpeedX, bulletSpeedY, bulletSpeedZ);
      }
    }

    public PShape createUfoShape() {
      PShape s = createShape(GROUP);

      // Saucer disc
      PShape saucer = createShape(ELLIPSE, 0, 0, 300, 100);
      saucer.setFill(color(180));
      saucer.setStroke(false);
      saucer.translate(0, 0, 0);

      s.addChild(saucer);

      // Small dome on top
      PShape dome = createShape(SPHERE, 60);
      dome.setFill(color(200, 200, 255));
      dome.setStroke(false);
      dome.translate(0, -30, 0);

      s.addChild(dome);

      // Navigation lights along the rim (optional cosmetic)
      for (int i = 0; i < 12; i++) {
        float angle = TWO_PI * i / 12.0f;

        float x = cos(angle) * 140;
        float z = sin(angle) * 140;

        PShape light = createShape(SPHERE, 10);
        light.setFill(color(
          random(200, 255), 
          random(50, 150), 
          0 // yellow-orange glow
          ));
        light.setStroke(false);
        light.translate(x, 0, z);
        s.addChild(light);
      }

      return s;
    }
  }

  class BlockParticle {
    PVector loc;
    PVector vel;
    float lifespan;
    float size;
    float angleX;
    float angleY;
    float angleZ;
    float angleXmomentum;
    float angleYmomentum;
    float angleZmomentum;

    BlockParticle(PVector location) {
      loc = location.copy();
      vel = PVector.random3D();
      vel.mult(random(0.5f, 10));
      lifespan = 255;
      size = randomBetween(5, 20);
      angleXmomentum = random(0.15f, 0.4f);
      angleYmomentum = random(0.15f, 0.4f);
      angleZmomentum = random(0.15f, 0.4f);
    }

    public void update() {
      loc.add(vel);
      lifespan -= 5;
      size *= 0.95f;
      angleX += angleXmomentum;
      angleY += angleYmomentum;
      angleZ += angleZmomentum;
    }

    public void display() {
      noStroke();
      fill(255, 127, 0, lifespan);
      pushMatrix();
      translate(loc.x, loc.y, loc.z);
      angleX += angleXmomentum;
      angleY += angleYmomentum;
      angleZ += angleZmomentum;
      rotateX(angleX);
      rotateY(angleY);
      rotateZ(angleZ);
      box(size*4);
      popMatrix();
    }

    // is particle done, i.e., lifespan has dropped below zero?
    public boolean isDead() {
      if (lifespan < 0) {
        return true;
      } else {
        return false;
      }
    }
  }

    /**
     * Set true to draw the airplane's hitbox box while testing.
     */
    final Boolean showHitbox = false;

    class Block {
        int x;
        int y;
        int z;
        int cubeStyle;
        int textureIndex;
        int state;
        int duskGroundColor;
        int highlandGroundColor;
        int animalAnimatingInterval;
        int animatingCounter = 250;

        float animalY;
        float rotY;
        float waterY;
        float waterSine;
        float boatY;
        float fallVel;
        float gravity = 0.2f;
        float originalY;
        float animalBeamX;
        float animalBeamZ;

        float y1;
        float y2;
        float y3;
        float y4;

        float waterY1;
        float waterY2;
        float waterY3;
        float waterY4;

        float terrainDepth;

        Boolean targeted;
        Boolean falling;
        Boolean hasCow;
        Boolean hasChicken;
        Boolean hasSheep;
        Boolean hasWhale;
        Boolean hasFrog;
        Boolean hasHealth;
        Boolean hasFreeze;
        Boolean hasBoat;
        boolean hasRcCar;
        Boolean tractorBeaming;
        Boolean animalReturningToGround;
        Boolean animalAnimating;

        /**
         * The constructor reads lvl.waterLevel, so lvl must be assigned before any Block is built.
         * Every Boolean field read by update or display is set here, because unboxing a null
         * Boolean throws. hasRcCar is a primitive and starts false.
         */
        Block(int x, int y, int z, int cubeStyle, int textureIndex) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.cubeStyle = cubeStyle;
            this.textureIndex = textureIndex;

            // State 1 is live. State 0 means the block fell away, and update and display skip it
            // from then on.
            this.state = 1;

            this.targeted = false;
            this.hasCow = false;
            this.hasChicken = false;
            this.hasSheep = false;
            this.hasWhale = false;
            this.hasFrog = false;
            this.hasHealth = false;
            this.hasFreeze = false;
            this.hasBoat = false;

            this.waterY = lvl.waterLevel;
            this.boatY = this.waterY;

            this.y4 = y;
            this.y3 = y;
            this.y2 = y;
            this.y1 = y;
            this.waterY4 = this.waterY;
            this.waterY3 = this.waterY;
            this.waterY2 = this.waterY;
            this.waterY1 = this.waterY;

            this.animalY = 0;
            this.rotY = randomBetween(0, 100);
            this.tractorBeaming = false;
            this.animalReturningToGround = false;
            this.animalAnimating = false;
            this.animalAnimatingInterval = randomBetween(500, 2500);

            this.falling = false;
            this.fallVel = 0;

            this.originalY = y;
        }

        public boolean hasAnimal() {
            if (hasCow || hasChicken || hasSheep || hasWhale || hasFrog) {
                return true;
            }
            return false;
        }

        public boolean fallingOrFell() {
            if (falling || state == 0) {
                return true;
            }
            return false;
        }

        /**
         * Only a boat on a cubeStyle 4 block lifts the animal off the block's own y.
         */
        public float animalSupportY() {
            return (hasBoat && cubeStyle == 4) ? boatSurfaceY() : y;
        }

        /**
         * Whales ride whaleLevel and frogs ride the water level. Other animals sit 50 above their
         * support, or 100 above it on heaving-ground levels.
         */
        public float animalActualY() {
            return hasWhale ? whaleLevel + 300.0f + animalY
                : hasFrog ? lvl.waterLevel + animalY
                : animalSupportY() + animalY - (lvl.heavingGround ? 100 : 50);
        }

        public void setYvalues(
            float y1, float y2, float y3, float y4,
            float waterY1, float waterY2, float waterY3, float waterY4,
            float waterSine
        ) {
            this.y1 = y1;
            this.y2 = y2;
            this.y3 = y3;
            this.y4 = y4;
            this.waterY1 = waterY1;
            this.waterY2 = waterY2;
            this.waterY3 = waterY3;
            this.waterY4 = waterY4;
            this.waterSine = waterSine;
            // The boat floats at the mean of the four water corners.
            this.boatY = (waterY1 + waterY2 + waterY3 + waterY4) / 4.0f;
        }

        /**
         * Smaller y is higher on screen, so this takes the higher of the water and the lowest
         * ground corner and raises it 2.25. With boatY 10 and corners 12..15, it returns 7.75.
         */
        public float boatSurfaceY() {
            float groundY = min(min(y1, y2), min(y3, y4));
            return min(boatY, groundY) - 2.25f;
        }

        public void update() {
            // Removed blocks (state 0) and blocks with no texture neither move nor animate.
            if (textureIndex == -1 || state == 0) {
                return;
            }

            if (animalReturningToGround) {
                float previousLift = animalY;

                // Raises the lifted animal back toward rest. The step is 4 within 20 of rest,
                // otherwise 8.
                if (animalY < (lvl.heavingGround ? sineValue - 200 : 0) || (hasWhale && animalY < 0.0f)) {
                    animalY += (animalY > -20.0f) ? 4.0f : animalFallSpeed;
                } else {
                    animalReturningToGround = false;
                }

                // The sideways beam offset shrinks in step with the remaining lift. A lift going
                // from -100 to -92 keeps 92% of the offset. If the lift was not negative, the
                // offset drops to zero.
                if (animalBeamX != 0.0f || animalBeamZ != 0.0f) {
                    float remaining = previousLift < 0.0f ? constrain(animalY / previousLift, 0.0f, 1.0f) : 0.0f;
                    animalBeamX *= remaining;
                    animalBeamZ *= remaining;
                }
            }

            // Targeted blocks and blocks already falling never start to fall. The roll succeeds
            // only when it lands on blockFallChance / 2 (integer division).
            if (!targeted && lvl.fallingBlocks && !falling) {
                if (randomBetween(0, lvl.blockFallChance) == lvl.blockFallChance / 2) {
                    falling = true;
                    if (hasCow) playMooSound();
                    else if (hasChicken) playBugawwwkSound();
                    else if (hasSheep) playBaaahSound();
                    else if (hasFrog) playCroakSound();
                    // Any animal on the block is lost the moment it starts to fall. Only these
                    // four animals make a sound.
                    hasCow = false;
                    hasChicken = false;
                    hasSheep = false;
                    hasWhale = false;
                    hasFrog = false;
                }
            }

            if (falling) {
                fallVel += gravity;
                // The y value is truncated to int each frame, but fallVel keeps its fraction, so
                // the fall still accelerates.
                this.y = (int)(this.y + fallVel);
                this.animalY = this.y;
                if (this.y > universalFloorLevel) {
                    this.state = 0;
                    this.falling = false;
                    // The level fails only once, and only when no animal is left.
                    if (allTargetableAnimalsGone() && !levelFailed && animalCount() == 0) {
                        endLevel(false, "Animals gone.");
                    }
                }
            }
        }

        public void display(float xOffset, float zOffset, int sineValue) {
            float tgtX = x * lvl.cubeSize + (xOffset - lvl.drawWidth * lvl.cubeSize);
            float tgtY = y;
            float tgtZ = z * lvl.cubeSize + (zOffset - lvl.drawDepth * lvl.cubeSize);

            if (textureIndex == -1 || state == 0) {
                return;
            }

            // A falling block is drawn flat at its current y, except on the pandemonium level.
            if (falling && !isPandemoniumLevel()) {
                y1 = y;
                y2 = y;
                y3 = y;
                y4 = y;
            }

            pushMatrix();

            // These are true inside the last drawDepth or drawWidth cells of the grid on each
            // side.
            Boolean nearFrontEdge = (z < -lvl.gridDepth + lvl.drawDepth);
            Boolean nearBackEdge = (z > lvl.gridDepth - lvl.drawDepth);
            Boolean nearLeftEdge = (x < -lvl.gridWidth + lvl.drawWidth);
            Boolean nearRightEdge = (x > lvl.gridWidth - lvl.drawWidth);

            if (tractorBeaming) {
                tint(spazR, spazG, spazB, 255.0f);
            } else if (targeted) {
                tint(255.0f, 255.0f, 0.0f, 255.0f);
            } else if (nearFrontEdge || nearBackEdge || nearLeftEdge || nearRightEdge) {
                // fade blocks out towards the edges of the grid
                tint(127, 127, 127,
                    (nearFrontEdge ? z - -lvl.gridDepth :
                    (nearBackEdge ? lvl.gridDepth - z :
                    (nearLeftEdge ? x - -lvl.gridWidth :
                    (nearRightEdge ? lvl.gridWidth - x : 0)))));
            } else {
                tint(127, 127, 127, 255);
            }

            noStroke();
            translate(tgtX, tgtY, tgtZ);
            // The cue is given the animal's height relative to this block's translated origin.
            projectRescueCue(this, animalBeamX, animalActualY() - tgtY, animalBeamZ);

            if (isDuskLevel()) {
                drawDuskGround(this);
            } else if (isHighlandLevel()) {
                drawHighlandGround(this);
            } else if (isOpenSkyLevel() && cubeStyle == 2) {
                drawOpenSkyGround(this);
            } else if (isFractureLevel() && cubeStyle == 2) {
                drawFractureGround(this);
            } else if (isPigPatrolLevel() && cubeStyle == 2) {
                drawLevel6ObsidianGround(this);
            } else if ((isPandemoniumLevel() || isFurnaceLevel()) && cubeStyle == 1) {
                drawLevel8BasaltGround(this);
            } else if (isMilkyWayLevel() && cubeStyle == 4) {
                drawBeachGround(this);
                if (hasBoat) {
                    // Translations stack inside this push/pop, so the boat and any animal drawn
                    // after it sit at the boat surface.
                    translate(0, boatSurfaceY() - tgtY, 0);
                    drawBoat(0);
                }
            } else {
                switch (cubeStyle) {
                    case 0 :
                        drawTexturedCube(lvl.cubeSize, textures[textureIndex], terrainDepth);
                        break;
                    case 1 :
                        drawIncompleteCube(lvl.cubeSize, textures[textureIndex], terrainDepth);
                        break;
                    case 2 :
                        drawFlat(lvl.cubeSize, textures[textureIndex], y1 - tgtY, y2 - tgtY, y3 - tgtY, y4 - tgtY);
                        break;
                    case 3 :
                        drawFlat(lvl.cubeSize, textureIndex, y1 - tgtY, y2 - tgtY, y3 - tgtY, y4 - tgtY);
                        break;
                    case 4 :
                        {
                            float lowest = max(max(y1 - tgtY, y2 - tgtY), max(y3 - tgtY, y4 - tgtY));
                            boolean drawWater = (waterY - tgtY < lowest);
                            drawTexturedFlatWithWaterSometimes(
                                lvl.cubeSize,
                                textures[textureIndex],
                                y1 - tgtY,
                                y2 - tgtY,
                                y3 - tgtY,
                                y4 - tgtY,
                                drawWater,
                                waterY1 - tgtY,
                                waterY2 - tgtY,
                                waterY3 - tgtY,
                                waterY4 - tgtY
                            );
                            if (hasBoat) {
                                translate(0, boatSurfaceY() - tgtY, 0);
                                drawBoat(0);
                            }
                            break;
                        }
                    case 5 :
                        drawWater(lvl.cubeSize, waterY1 - tgtY, waterY2 - tgtY, waterY3 - tgtY, waterY4 - tgtY);
                        break;
                    case 6 :
                        drawWaterWithColoredFlatBelow(
                            lvl.cubeSize,
                            textureIndex,
                            y1 - tgtY,
                            y2 - tgtY,
                            y3 - tgtY,
                            y4 - tgtY,
                            waterY1 - tgtY,
                            waterY2 - tgtY,
                            waterY3 - tgtY,
                            waterY4 - tgtY
                        );
                        if (hasFrog) {
                            // The frog is moved to just above the water, matching the 2.25 lift
                            // used for boats.
                            translate(0, boatY - 2.25f - y, 0);
                        } else if (hasWhale) {
                            translate(0, -50 - waterSine, 0);
                        }
                        break;
                    default :
                        break;
                }
            }

            if (waveAttack) drawWaveAtmosphereGround(this);

            tint(255, 255);
            if (hasFrog) drawLilyPad(75, PI / 3);

            if (tractorBeaming || animalReturningToGround) {
                // The heaving-ground term cancels the same offset that update uses as the resting
                // height.
                translate(animalBeamX, animalY - (lvl.heavingGround ? sineValue - 200 : 0), animalBeamZ);
            }

            if (hasCow) {
                drawCow(25);
            } else if (hasChicken) {
                drawChicken(0.125f, 0);
            } else if (hasSheep) {
                drawSheep(33);
            } else if (hasWhale) {
                drawWhale(25);
            } else if (hasFrog) {
                drawFrog(300);
            } else if (hasRcCar) {
                pushMatrix();
                translate(0, -300, 0);
                // rotY advances only on frames where the pickup is drawn, so a pickup's spin
                // pauses while it is off screen.
                rotY += 0.05f;

                rotateY(radians(rotY));
                scale(0.7f);
                drawRcCarModel();
                popMatrix();
            } else if (hasHealth) {
                pushMatrix();
                translate(0, -300, 0);
                rotY += healthRotationSpeed;

                rotateY(rotY % 360.0f);
                drawHealthPowerup();
                popMatrix();
            } else if (hasFreeze) {
                pushMatrix();
                translate(0, -300, 0);
                rotY += freezeRotationSpeed;

                rotateY(rotY % 360.0f);
                drawFreezePowerup(rotY);
                popMatrix();
            }

            popMatrix();
        }

    }

    class Airplane {
        PVector loc;
        PVector vel;
        boolean wasBlowingUp;
        boolean isBlowingUp;
        boolean isBlowedUp;

        ArrayList<Particle> particles = new ArrayList<Particle>();

        float explosionXscale = 0.30f;
        float explosionYscale = 0.30f;
        float explosionZscale = 0.30f;
        float explosionAlpha;

        Airplane(float x, float y, float z) {
            loc = new PVector(x, y, z);
            vel = new PVector(0.0f, 0.0f, -10.0f);
        }

        public void update() {
            loc.add(vel);

            // Wraps the plane to the opposite edge of the grid, so it keeps crossing the level.
            if (loc.z > (lvl.gridDepth * lvl.cubeSize)) {
                loc.z = -(lvl.gridDepth * lvl.cubeSize);
            }
            if (loc.z < -(lvl.gridDepth * lvl.cubeSize)) {
                loc.z = (lvl.gridDepth * lvl.cubeSize);
            }
        }

        public void blowUp() {
            isBlowingUp = true;
            playSound(sndExplode);
        }

        public void display() {
            // Planes outside the draw area are skipped unless an explosion is running, so an
            // explosion always finishes.
            if (loc.z < -(lvl.drawDepth * lvl.cubeSize) ||
                loc.z > (lvl.drawDepth * lvl.cubeSize) ||
                loc.x < -(lvl.drawWidth * lvl.cubeSize) ||
                loc.x > (lvl.drawWidth * lvl.cubeSize)
            ) {
                if (!isBlowingUp) return;  // only allow explosion to be rendered to finish explosion sequence
            }

            pushMatrix();
            translate(loc.x, loc.y, loc.z);
            if (showHitbox) box(airplaneHitboxWidth, airplaneHitboxHeight, airplaneHitboxDepth);  // airplane hitbox

            if (!isBlowingUp) {
                pushMatrix();
                fill(150);
                rotateZ(PI / 2.0f);
                rotateX(PI / 2.0f);
                drawCylinder(10.0f, 120.0f);  // plane body
                popMatrix();

                pushMatrix();
                translate(0, 0, -85);
                fill(180);
                rotateZ(PI / 2.0f);
                rotateX(PI / 2.0f);
                drawCone(10, 25);  // plane nose
                popMatrix();

                pushMatrix();
                fill(180);
                translate(0, 0, 0);
                box(80, 2, 20);  // plane wing
                popMatrix();

                pushMatrix();
                fill(160);
                translate(0, 0, 55);
                rotateX(PI / 2.0f);
                box(2, 30, 10);  // plane tail wing
                popMatrix();

                pushMatrix();
                fill(160);
                translate(0, 0, 55);
                box(30, 2, 10);  // plane side wings
                popMatrix();
            }

            // begin explosion sequence
            if (!wasBlowingUp && isBlowingUp) {
                for (int i = 0; i < 50; i++) {
                    particles.add(new Particle(new PVector()));
                }
                explosionAlpha = 80.0f;
                wasBlowingUp = true;
            }

            if (isBlowingUp) {
                // Iterates backwards so that removing a dead particle doesn't skip the next one.
                for (int i = particles.size() - 1; i >= 0; i--) {
                    Particle p = particles.get(i);
                    // While paused, the particles and the explosion stay frozen but are still
                    // drawn.
                    if (!paused) p.update();
                    p.display();
                    if (p.isDead()) {
                        particles.remove(i);
                    }
                }
                if (!paused) {
                    explosionXscale += explosionSpeed;
                    explosionYscale += explosionSpeed * 0.67f;
                    explosionZscale += explosionSpeed;
                    explosionAlpha -= 2.5f;
                }
                pushMatrix();
                scale(explosionXscale, explosionYscale, explosionZscale);  // scaled explosion sphere
                explosion.setFill(color(255, 128, 0, explosionAlpha));
                explosion.setStroke(false);
                shape(explosion, 0, 0);
                popMatrix();
                // The explosion ends once the X scale passes 2.0. Starting at 0.30 with
                // explosionSpeed 0.02, that takes 85 unpaused frames. Ending it fails the level.
                if (explosionXscale > 2.0f) {
                    playSound(sndCrowdOhh);
                    wasBlowingUp = false;
                    isBlowingUp = false;
                    isBlowedUp = true;
                    explosionXscale = 0.2f;
                    explosionYscale = 0.2f;
                    explosionZscale = 0.2f;
                    endLevel(false, "An airplane exploded.");
                }
                directionalLight(255, 127, 0.0f, loc.x, 0, loc.z);  // light emanating from explosion
            }

            popMatrix();
        }

    }
}
