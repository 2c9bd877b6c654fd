import java.util.Locale;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.sound.SoundFile;

public class n0rad extends PApplet {

  GameScreen currentScreen = GameScreen.STARTUP;

  int level=0;
  boolean attractActive = false;
  
  String dialogText = "";

  PShape quadcopterShape, propShape;

  Boolean firstLoop = true;
  Boolean gameInProgress = false;
  Boolean paused = false;

  PVector  player;
  PeasyCam cam;

  Level lvl;
  Block[][] blocks;

  PFont gameFont;

  int titleUnlockClicks = 0;

  // key pressed booleans
  Boolean upPressed=false;
  Boolean downPressed=false;
  Boolean leftPressed=false;
  Boolean rightPressed=false;
  Boolean firePressed=false;
  Boolean fire2Pressed=false;

  PImage background = new PImage();
  float centerX;
  int highestLevelPassed = -1;
  
  Boolean musicOn, soundOn;
  boolean full360Controls = true;
  float soundVolume, musicVolume;

  SoundFile currentSong;
  SoundFile sndMoo;

  SoundFile sndBugawwwk;
  SoundFile sndBaaah;
  SoundFile sndMenuAmbience;

  PImage companyLogo;
  SoundFile startupSnort;
  int startupStartedAt;
  boolean startupSnortPlayed = false;

  float[][] groundCorners;
  float[][] waterCorners;
  int terrainStartX;
  int terrainStartZ;
  int terrainEndX;
  int terrainEndZ;

  String scrollText;
  int bossAnnouncementStarted;

  int epilogueStarted;
  int epilogueSoundBeat;
  long epilogueTimePlayed;
  long epilogueAnimalsSaved;
  long epilogueScore;

  int[] titleFireHeat;
  PImage titleFireImage;
  float titleIdleSeconds;
  int titleLastFrameMillis;
  float titleNextGlance;
  float titleGlanceStart;
  float titleGlanceDirection;

  PGraphics titleScreen;
  PGraphics n0radText;
  menuItem[] titleScreenMenuItems;

  PVector currentSwipe;
  boolean swiping;
  boolean aimSwiping;
  float yaw;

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
    float animationProgress = constrain(elapsed / 1600f, 0, 1);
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
    if (!startupSnortPlayed && elapsed >= 1600) {
      startupSnortPlayed = true;
      playSound(startupSnort);
    }

    if (startupSnort != null && soundOn) {
      // Snort volume follows the same opacity as the logo and text.
      startupSnort.amp(soundVolume * opacity);
    }

    // After 4800 ms the splash ends. finishStartup nulls the logo and snort, so later frames skip
    // them.
    if (elapsed >= 4800) {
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
    int horizontalRadius = ceil(lvl.drawWidth * 1.5f);
    int verticalRadius = ceil(lvl.drawDepth * 1.5f);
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
    titleScreenMenuItems[0].text = "PLAY";
    titleScreenMenuItems[1].text = "WAVE ATTACK";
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
      titleFireHeat = new int[320 * 120];
      titleFireImage = createImage(320, 120, ARGB);
    }

    // These locals shadow the sketch size. The fire always simulates at 320x120 and is stretched
    // when drawn.
    int width = 320;
    int height = 120;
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

}
