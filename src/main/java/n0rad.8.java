import java.io.File;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.JSONObject;
import processing.sound.SoundFile;


public class n0rad extends PApplet {

  enum GameScreen {
    STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE
  }

  GameScreen currentScreen = GameScreen.STARTUP; 
  int level = 0;
  boolean attractActive = false;
  int attractNextMove;
  boolean bossPreviewActive = false;
  String dialogText = "";
  int mapTop;
  Boolean devMode = false; //Enables developer keys and HUD info
  final Boolean showUapCounts = false; // Keep debug spaceship animal counts optional
  Boolean levelPassed = false;  
  Boolean levelFailed = false;
  Boolean firstLoop = true; 
  Boolean gameInProgress = false; 
  Boolean bossFightInProgress = false; 
  Boolean paused = false; 
  Boolean waveAttack = false;
  Boolean drawCrosshair = true;
  int locX;             //Player X position on the level grid
  int locZ;             //Player Z position on the level grid
  int health = 100;     //Player health
  int altWeaponTemperature = 0; //Alt-weapon temperature, 0-100%: 0 = cool, 100 = overheated
  String levelFailedReason; 
  long levelStatsDisplayTime; 
  
 
  PeasyCam cam;
  Level[] levels; //An array to store levels
  Level[] waveAttackLevels; //Wave Attack encounters
  Level lvl; //Temporary storage Level for Level Loading and Wave Attack
  UAP[] UAPs; //Spaceships of the current level, as "working memory"
  Boss boss; //How the current Boss fight is going
  PFont gameFont; //The font for the game, can be scaled and recolored

  boolean fullscreenEnterHeld = false;
  int titleUnlockClicks = 0; 
  int hudLeft;
  int hudTop;
  float meterWidth = 1050;
  float bossMeterWidth;

  //Movement & firing booleans
  Boolean upPressed = false;
  Boolean downPressed = false;
  Boolean leftPressed = false;
  Boolean rightPressed = false;
  Boolean firePressed = false;

  boolean escapeHeld = false; //Esc acts once per press, not on key repeat

  PImage background = new PImage(); //The title screen background
  float vx, vz;                     //Player velocity, to prevent instant starts and stops
  float vxTarget, vzTarget;         //Velocity the player is easing towards
  boolean vxStabilizing, vzStabilizing;

  JSONObject prefs;   //Preferences to load/save the user's game settings and current progress
  int gameFontSize;    //Font size setting
  int highestLevelPassed = -1;  //Completion marker for main campaign
  int highestWavePassed = -1; //Completion marker for Wave Attack mode
  Boolean musicOn;                  //Preference for music
  Boolean invertMovementX;          //Preference: invert left/right movement
  Boolean invertMovementZ;          //Preference: invert forward/backward movement
  boolean full360Controls = true;

  SoundFile sndMenuAmbience;

  boolean epiloguePreviewPending;
  menuItem menuBack;
  int aimAreaX;
  int aimAreaWidth;
  final String[] waveEncounterNames;

  public boolean handleTitleUnlockClick() {
    if (currentScreen == GameScreen.TITLE && dialogText.equals("") && mouseButton == LEFT && titleUnlockHit()) {
      titleUnlockClicks++;
      // The seventh hit in a row toggles developer mode. Any other click resets the count. Both
      // progress markers are raised and saved whichever way devMode is toggled.
      if (titleUnlockClicks == 7) {
        titleUnlockClicks = 0;
        devMode = !devMode;
        highestLevelPassed = levels.length - 1;
        highestWavePassed = 49;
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
      attractNextMove = millis() + 50;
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
}
