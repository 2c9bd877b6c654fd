import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.sound.SoundFile;

public class n0rad extends PApplet
{

enum GameScreen {STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE};
GameScreen currentScreen = GameScreen.STARTUP;
int level = 0;                                  //each wave/level has a number, starting at zero
boolean bossPreviewActive = false;
Level bossPreviewLevel;
Boolean firstLoop = true;                       //allows screens to wait a cycle before drawing the whole screen first time
Boolean gameInProgress = false;                   //keeps track of if the game has begun and the player can resume
Boolean waveAttack = false;                         //play the wave attack mode
int bulletCooldownTimer;                        //keeps track of how long until the player can fire again
Level[] levels;                                 //an array of all the levels/waves in the game
Level[] waveAttackLevels;                       //the levels of the wave attack mode
Level lvl;                                      //the current level/wave
Block[][] blocks;                               //the entire block map
UAP[] UAPs;
ArrayList<uapBullet> uapBullets = new ArrayList<uapBullet>();
ArrayList<Bullet> bullets = new ArrayList<Bullet>();
ArrayList<Airplane> airplanes = new ArrayList<Airplane>();
Cloud[][] clouds;
Skyhorse[] skyhorses;
ReverseRaindrop[] reverseRain;
PFont titleFont;
/**
 * These are written by the loading worker thread and read by the draw loop, hence volatile.
 */
volatile boolean levelLoadReady = false;
volatile RuntimeException levelLoadFailure = null;
int levelGraphicsStage = 0;
PGraphics dialogBuffer;
PImage[] textures = new PImage[4];
PImage uapTexture = new PImage();
PImage background = new PImage();
PImage explosionTex = new PImage();
PImage droneTex1 = new PImage();
PImage droneTex2 = new PImage();
PImage whiteTex;
float loadingScreenAngle = 2.3561945f;
int loadingAnimal;
PImage mothershipArmorTexture;
PImage ringTex;
PImage coreTex;
PShape cow;
PShape chicken;
PShape sheep;
PShape pig;
PShape whale;
PShape frog;
SkyHammerhead[] skyHammerheads;
SoundFile currentSong, sndMoo, sndBugawwwk, sndBaaah, sndOink, sndWhale, sndCroak, sndCrowdOhh, sndSplat;
menuItem[] titleScreenMenuItems;
final String[] waveEncounterNames;
final String[] waveEncounterHints;
WaveMothership waveMothership;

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
  newLvl.freezes = (randomBetween(0, 2) == 1 ? 1 : 0) + level / 7;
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
  if (bossPreviewActive && level != (waveAttack ? 14 : 9))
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
    titleScreenMenuItems[0].text = "PLAY";
    titleScreenMenuItems[1].text = "BACK TO WAVE ATTACK";
  }
  else
  {
    titleScreenMenuItems[0].text = "BACK TO GAME";
    titleScreenMenuItems[1].text = "WAVE ATTACK";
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

}
