import java.util.ArrayList;
import java.util.Arrays;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PShape;
import processing.data.JSONObject;
import processing.sound.SoundFile;
import processing.sound.TriOsc;

public class n0rad extends PApplet {

  // SCREENS & CORE STATE ///////////////////////////////////////////////////////////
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
    LANGUAGE;
  };

  GameScreen currentScreen = GameScreen.STARTUP; // the current screen we're on.
  int level = 0; // current level we're on.
  boolean attractActive = false;
  boolean bossPreviewActive = false;
  Boolean levelPassed = false; // check for victory.
  Boolean levelFailed = false; // check for game over.
  Boolean firstLoop = true; // have we looped for the first time this level?
  Boolean uapsFrozen = false;
  Boolean paused = false;
  Boolean waveAttack = false;


  // PLAYER ///////////////////////////////////////////////////////////////////////////
  int locX; // storing our location on the map.
  int locZ;
  int locXcorrected; // location within our 2D map bounds.
  int locZcorrected;
  int health = 100;
  float droneZtranslate; // for forward rendering

  PeasyCam cam; // our 3d rendering system.

  // LEVEL & BLOCKS ///////////////////////////////////////////////////////////////////
  Level lvl; // settings of the current level.
  Block blocks[][]; // blocks object for our 2d array.
  UAP UAPs[];
  ArrayList<uapBullet> uapBullets = new ArrayList<uapBullet>();
  ArrayList<Bullet> bullets = new ArrayList<Bullet>();
  ArrayList<Airplane> airplanes = new ArrayList<Airplane>();
  Skyhorse skyhorses[];
  Pig pigs[];
  PFont gameFont; // for text
  PImage background = new PImage();

  float vx; //velocities.
  float vz;

  float vxTarget;
  float vzTarget;

  boolean vxStabilizing;
  boolean vzStabilizing;
  boolean vxMoving; // flag for when velocity is accelerating.
  boolean vzMoving;

  // Mouse View Movement //////////////////////////////////////////////////////////////

  float viewMoveRemainderX;
  float viewMoveRemainderZ;

  //// audio handling ///////////////////////////////////////////////////////////////////
  // the song paused by the player, resumed on unpause.
  Object playerPausedSong;

  // Song resumed after a pause; looped again once the resumed play ends.
  SoundFile resumedMusicTail;

  // PLAYER STATISTICS ////////////////////////////////////////////////////////////////
  // Persisted per-level progress for the local player profile.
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
  TriOsc rcCarEngine;
  boolean rcCarEnginePlaying;
  float rcCarEngineRev;

  // SETTINGS & AUDIO ///////////////////////////////////////////////////////////////
  JSONObject prefs; // saved preferences.
  Boolean musicOn; // determine if we will play music or not.
  Boolean soundOn; // sound effects on or off.
  float soundVolume; // sound effect volume.

  PShape uapBullet;

  SoundFile currentSong;
  SoundFile sndPause;
  SoundFile sndFreezeUAPs;
  SoundFile sndUnfreezeUAPs;

  boolean epiloguePreviewPending;

  float yaw;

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

}
