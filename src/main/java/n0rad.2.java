import java.util.ArrayList;
import java.util.Random;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONObject;
import processing.opengl.PJOGL;
import processing.sound.SoundFile;

public class n0rad extends PApplet 
{
n0radTask N0radTask;

enum GameScreen {STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE}
GameScreen currentScreen = GameScreen.STARTUP;

/* ================= Achievements =================
   Progress is earned across separate runs. */
String[] achievementNames = {"First Response", "Planet Protector", "Animal Advocate", "Sanctuary", "Nobody Left Behind", "Siege Breaker", "Holding the Line", "Unshakable"};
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
ArrayList<Integer> achievementNotifications = new ArrayList<Integer>();
JSONObject achievementProgress = new JSONObject();

boolean attractActive = false;
PShape quadcopterShape;
float propAngle = 0;
float propSpinSpeed = 0.6f;

int preferredDisplay;

PeasyCam cam;

//Font
PFont gameFont;

/**
Keys
*/
Boolean upPressed = false;
Boolean downPressed = false;
Boolean leftPressed = false;
Boolean rightPressed = false;
Boolean firePressed = false;
Boolean fire2Pressed = false;

PImage background = new PImage(); 

//Player ship
//Location
float vx = 0; // x velocity
float vz = 0; // z velocity 

SoundFile sndMenuAmbience;

//Settings
int resolutionWidth;
int resolutionHeight;

//Audio
Boolean musicOn;

/**
 * Each row lists setting item indexes for the section title at the same position in
 * settingsSectionTitles.
 */
int[][] settingsSections = {
  {2, 3, 4, 5, 17}, 
  {6, 7, 8, 9, 16}, 
  {0, 1, 10}, 
  {11, 12, 15}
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
int terrainStartX;
int terrainStartZ;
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
PVector currentSwipe;
boolean swiping = false;
boolean aimSwiping = false;
float moveSpeedX = 0.0075f;
float moveSpeedZ = 0.0075f;
long touchTime;
long lastTouchTime;
int doubleTapThreshold = 400; // double tap detection time in milliseconds
int aimAreaX;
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

WaveMothership waveMothership;

    class n0radTask implements n0radListener 
    {
    @Override
    public void onBulletHitUserEvent() 
    {
    // Hits cause no sound, flash, shake or damage during the tutorial.
    if (tutorialActive()) return;
    playOwSound();
    // ---- Player visual & audio feedback ----
    triggerFlashRed();
    triggerShake();
    // ---- Apply damage to player ----
    decreasePlayerHealth(lvl.uapBulletDamage);
    
    // ---- Handle player death ----
    if (health == 0) 
    {
    startQuadcopterExplosion();
    endLevel(false,"Your vehicle was destroyed.");
    }
    }
    }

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

    }
