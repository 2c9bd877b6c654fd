import com.jogamp.nativewindow.util.RectangleImmutable;
import com.jogamp.newt.opengl.GLWindow;
import java.util.ArrayList;
import java.util.Iterator;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONObject;
import processing.event.KeyEvent;
import processing.opengl.PGL;
import processing.sound.SoundFile;

public class n0rad extends PApplet {
  GameScreen currentScreen = GameScreen.STARTUP;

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
  
  enum GameDifficulty {
    EASY(0, "Easy", "rescueBestEasy"),
    REGULAR(1, "Regular", "rescueBestRegular"),
    HARD(2, "Hard", "rescueBestHard");

    final int preference;
    final String label;
    final String rescueKey;

    GameDifficulty(int preference, String label, String rescueKey) {
      this.preference = preference;
      this.label = label;
      this.rescueKey = rescueKey;
    }

    /**
     * An unknown stored preference falls back to REGULAR.
     */
    public static GameDifficulty fromPreference(int preference) {
      for (GameDifficulty difficulty : values()) {
        if (difficulty.preference == preference) return difficulty;
      }
      return REGULAR;
    }

    public GameDifficulty next() {
      GameDifficulty[] choices = values();
      // The cycle runs EASY, REGULAR, HARD and back to EASY.
      return choices[(ordinal() + 1) % choices.length];
    }
  }
    
  //game preferences
  int level = 0;
  boolean attractActive = false;
  boolean attractFinished = false;
  ArrayList<Block> animalBlocks = new ArrayList<Block>();
  boolean bossPreviewActive = false;
  Boolean isQuaddieBlowingUp = false;
  Boolean isQuaddieBlowedUp = false;
  Boolean levelPassed = false;
  Boolean levelFailed = false;
  Boolean firstLoop = true;
  Boolean toggler = false;
  Boolean bossFightInProgress = false;
  Boolean paused = false;
  Boolean waveAttack = false;
  Boolean drawCrosshair = true;
  PVector player;
  int locX;
  int locZ;
  int health = 100;
  int healthReceivedIndicatorTimer;
  int freezeReceivedIndicatorTimer;
  int bulletCooldownTimer;
  int togglerCount;
  int waterWaveSineIndex;
  float tunnelRot;
  float tunnelZoom;
  float droneZtranslate;
  String levelFailedReason;
  long levelStartTime;
  long levelTimeElapsed;
  long levelStatsDisplayTime;
  Level lvl;
  Block[][] blocks;
  UAP[] UAPs;
  ArrayList<uapBullet> uapBullets = new ArrayList<uapBullet>();
  ArrayList<Bullet> bullets = new ArrayList<Bullet>();
  ArrayList<Airplane> airplanes = new ArrayList<Airplane>();
  Skyhorse[] skyhorses;
  Boss boss;
  Pig[] pigs;
  PFont gameFont;
  PFont titleFont;
  boolean desktopFullscreen;
  volatile boolean fullscreenSwitchInProgress;
  boolean fullscreenEnterHeld;
  int windowedX, windowedY, windowedWidth, windowedHeight;
      
  //movement
  Boolean upPressed = false;
  Boolean downPressed = false;
  Boolean leftPressed = false;
  Boolean rightPressed = false;
  Boolean firePressed = false;
  Boolean fire2Pressed = false;
  
  PImage background = new PImage();
  float viewMoveRemainderX;
  float viewMoveRemainderZ;
  float rcCarViewY;

  JSONObject prefs;
  int resolutionWidth;
  int highestLevelPassed = -1;
  int highestWavePassed = -1;
  GameDifficulty gameDifficulty;
  
  //objects
  PShape uapBullet;
  PShape tunnel;
  
  //sounds
  SoundFile sndLevelFailed;
  SoundFile sndLevelSuccess;
  SoundFile sndMissileFire;
  SoundFile sndFire;
  SoundFile sndUapDescent;
  SoundFile sndMenuMouseOver;

  int bossAnnouncementStarted;
  boolean epiloguePreviewPending;

  //touchpad support
  PVector currentSwipe;
  boolean swiping;
  float moveSpeedX;
  float moveSpeedZ;

  int tutorialShotFeedbackRemaining;
  Bullet tutorialPracticeBullet;
  int tutorialStep;
  int tutorialLastTick;
  boolean tutorialShot;
  boolean tutorialHealthCollected;
  boolean tutorialFreezeCollected;
  WaveMothership waveMothership;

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

      float viewWidth = ceil(1.5F * lvl.drawWidth) * lvl.cubeSize;
      float viewDepth = ceil(1.5F * lvl.drawDepth) * lvl.cubeSize;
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
        tutorialShotFeedbackRemaining = 600;
        tutorialLastTick = millis();
      }

      // The cooldown is 6 frames, or 24 for an RC car missile.
      bulletCooldownTimer = 6 * (newBullet instanceof RcCarMissile ? 4 : 1);
    }
  }
  
  public void handleTimeBasedFunctions() {
    //blinking red health/freeze lights
    togglerCount--;
    if (togglerCount == 0) {
      toggler = !toggler; //switch
      togglerCount = 20;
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
    int minX = max(0, ceil(mapPositionX() - 8));
    int maxX = min(blocks[0].length - 1, floor(mapPositionX() + 8));
    int minZ = max(0, ceil(centerZ - 8));
    int maxZ = min(blocks.length - 1, floor(centerZ + 8));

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
}
