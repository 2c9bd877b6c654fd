import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.sound.SoundFile;

public class n0rad extends PApplet {
  enum GameScreen {
    STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE
  }
  GameScreen currentScreen = GameScreen.STARTUP;
  int level = 0;
  String[] achievementNames = {
    "First Response", "Planet Protector", "Animal Advocate", "Sanctuary",
    "Nobody Left Behind", "Siege Breaker", "Holding the Line", "Unshakable"
  };
  ArrayList<Integer> achievementNotifications = new ArrayList<>();
  int achievementNotice = -1;

  int achievementNoticeRemaining;
  int achievementNoticeLastTick;
  JSONObject achievementProgress = new JSONObject();
  boolean achievementAttempt;

  int achievementStartingAnimals;
  boolean attractActive = false;
  boolean attractExitPending = false;
  boolean attractFinished = false;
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
  final String[] attributionAnimals = {
    "Cow", "Chicken", "Sheep", "Pig", "Whale", "Frog"
  };
  final String[] attributionModels = {
    "Cow.obj", "chicken_-_rigged.obj", "sheep2.obj", "pig.obj", "lowpoly_humpback_whale.obj", "frog.obj"
  };
  final String[] attributionSounds = {
    "m00.wav", "bugawwwk.wav", "baaah.wav", "oink.wav", "whale.wav", "croak.wav"
  };
  /**
   * Cast cards are numbered right after the animal cards.
   */
  final int CAST_SKYHORSE = attributionAnimals.length;

  final int CAST_SAUCER = CAST_QUADDIE + 1;
  final int SOUNDTRACK_CREDIT = attributionAnimals.length + attributionCast.length;
  JSONArray attributionCredits; 
  PShape attributionModel; 
  SoundFile attributionSound; 
  PVector attributionCenter = new PVector(); 
  float attributionRadius = 1;
  int attributionLastShot = -1; 
  int attributionIndex;
  int attributionElapsed;
  int attributionLastTick;
  int attributionLastClick = -1000;
  boolean attributionEnding; 
  boolean attributionPaused; 
  boolean attributionLoaded;
  boolean attributionPlayed;
 
  boolean bossPreviewActive = false;
  String dialogText = "";  
  Boolean devMode = false;
  Boolean levelPassed = false;
  Boolean levelFailed = false;
  Boolean firstLoop = true;
  Boolean gameInProgress = false;
  Boolean uapsFrozen = false;
  Boolean paused = false;
  Boolean waveAttack = false;
  PVector player;
  int locXcorrected;
  int locZcorrected;  
  int bulletCooldownTimer;
  PeasyCam cam;
  Level levels[];
  UAP[] UAPs;
  PFont gameFont;
  PFont titleFont;
  Boolean upPressed = false;
  Boolean downPressed = false;
  Boolean leftPressed = false;
  Boolean rightPressed = false;
  Boolean firePressed= false;
  Boolean fire2Pressed = false;
  volatile boolean levelLoadReady = false;
  volatile RuntimeException levelLoadFailure = null;
  float vx; // Current Velocity
  float vz;
  float vxTarget; // Target Velocity
  float vzTarget;
  boolean vxStabilizing;
  boolean vzStabilizing;
  boolean vxMoving; // Velocity Tracking Flag
  boolean vzMoving;

  JSONObject prefs; // Declare our JSONObject
  Boolean musicOn;
  Boolean soundOn;
  PShape core;
  SoundFile currentSong;
  SoundFile sndMoo;
  SoundFile sndBugawwwk;
  SoundFile sndBaaah;
  SoundFile sndOink;
  SoundFile sndWhale;
  SoundFile sndCroak;
  SoundFile sndMenuAmbience;
  boolean epiloguePreviewPending;
  menuItem[] titleScreenMenuItems;
  PVector swipeStart;
  PVector currentSwipe;
  boolean swiping = false;
  boolean aimSwiping = false;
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
    if (attractExitPending || attractFinished || attractStarted != 0 && millis() - attractStarted >= 45000) finishAttractMode();
    return;
  }
  // Any of these conditions restarts the 20 s idle countdown.
  if (currentScreen != GameScreen.TITLE || gameInProgress || !dialogText.equals("") || !focused || keyPressed || mousePressed) {
    attractIdleSince = millis();
    return;
  }
  if (millis() - attractIdleSince < 20000) return;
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
  titleScreenMenuItems[0].text = "PLAY"; 
  titleScreenMenuItems[1].text = "WAVE ATTACK";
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
  attractAimX += constrain(attractWantedAimX-attractAimX, -dt*0.38f, dt*0.38f);
  attractAimY += constrain(attractWantedAimY-attractAimY, -dt*0.38f, dt*0.38f);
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
  float a=constrain(min(elapsed/PApplet.parseFloat(1400), (14000-elapsed)/PApplet.parseFloat(1400)), 0, 1); 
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
}
