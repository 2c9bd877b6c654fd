import java.io.File;
import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.JSONObject;
import processing.sound.SoundFile;

// #######################################################################
// !SECTION: Global vars
// #######################################################################
public class n0rad extends PApplet { 

  int level = 0;
  boolean attractActive = false;
  Boolean levelPassed = false;
  Boolean levelFailed = false;
  Boolean gameInProgress = false;
  Boolean paused = false;
  Boolean waveAttack = false;
  int displayCount;
  int preferredDisplay;
  PeasyCam cam;
  Level[] levels;
  Level[] waveAttackLevels;
  Level lvl;
  UAP[] UAPs;
  PFont gameFont;
  PImage background = new PImage();
  Object playerPausedSong;
  SoundFile resumedMusicTail;
  long rewardTime, weaponBoostUntil, hitFeedbackUntil;
  boolean finishingHit;
  int rescueChain;
  ArrayList<RescueCue> rescueCues = new ArrayList<RescueCue>();
  class RescueCue {
    Block block;
    /**
     * A landed value of -1 means the rescued animal has not landed yet.
     */
    long started, landed = -1L;
    float x, y;
    int projectedFrame = -1;
    /**
     * The cue is timestamped with the reward clock, not with millis().
     */
    RescueCue(Block b){ block = b; started = rewardTime; }
  }
  JSONObject prefs;
  menuItem[] settingsMenuItems;
  int gameFontSize;
  int settingsMenuTextSize = 48;
  int resolutionWidth;
  int resolutionHeight;
  int highestLevelPassed = -1;
  int highestWavePassed = -1;
  Boolean musicOn;
  Boolean soundOn;
  Boolean invertMovementX;
  Boolean invertMovementZ;
  Boolean invertTilt;
  // Camera mode: 360 degree controls on or off.
  boolean full360Controls = true;
  boolean quaddieExclamationsOn = true;
  // Campaign difficulty; it is fixed in Wave Attack.
  GameDifficulty gameDifficulty;
  float lookSensitivity;
  float soundVolume;
  float musicVolume;
  SoundFile currentSong;
  SoundFile sndMenuAmbience;
  float pitch;
  float yaw;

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
    settingsMenuItems[17] = new menuItem(0, 0, 17, getQuaddieExclamationsText(), settingsMenuTextSize);
    settingsMenuItems[2] = new menuItem(0,height/4 - 660,2,getSoundText(), settingsMenuTextSize);
    settingsMenuItems[3] = new menuItem(0,height/4 - 610,3,getMusicText(), settingsMenuTextSize);
    settingsMenuItems[4] = new menuItem(0,height/4 - 560,4,getSoundVolText(), settingsMenuTextSize);
    settingsMenuItems[5] = new menuItem(0,height/4 - 510,5,getMusicVolText(), settingsMenuTextSize);
    settingsMenuItems[6] = new menuItem(0,height/4 - 460,6,getInvertMovementXText(), settingsMenuTextSize);
    settingsMenuItems[7] = new menuItem(0,height/4 - 410,7,getInvertMovementZText(), settingsMenuTextSize);
    settingsMenuItems[8] = new menuItem(0,height/4 - 360,8,getInvertTiltText(), settingsMenuTextSize);
    settingsMenuItems[9] = new menuItem(0,height/4 - 310,9,getLookSensitivityText(), settingsMenuTextSize);
    settingsMenuItems[10] = new menuItem(0,height/4 - 260,10,getGameFontSizeText(), settingsMenuTextSize);
    settingsMenuItems[11] = new menuItem(0,height/4 - 210,11,getGameDifficultyText(), settingsMenuTextSize);
    settingsMenuItems[12] = new menuItem(0,height/4 - 160,12,getCurrentLevelText(), settingsMenuTextSize);
    settingsMenuItems[0] = new menuItem(0,height/4 - 110,0,getDisplayPrefText(), settingsMenuTextSize);
    settingsMenuItems[1] = new menuItem(0,height/4 - 60,1,getWindowedResolutionText(), settingsMenuTextSize);
    settingsMenuItems[13] = new menuItem(0,height/4,13,"SAVE & GO BACK", settingsMenuTextSize);
    settingsMenuItems[14] = new menuItem(0,height/4 + 100,14,"Display and resolution changes require a restart.", settingsMenuTextSize);
    settingsMenuItems[15] = new menuItem(0, 0, 15, tr("Language") + " / Language: " + languageName(), settingsMenuTextSize);
    settingsMenuItems[16] = new menuItem(0, 0, 16, getFull360Text(), settingsMenuTextSize);
    layoutSettingsSections();
  }

  public void updateCurrentLevelSettingsItem(){
    // createSettingsMenuItems() must have run before this.
    settingsMenuItems[12].text = getCurrentLevelText();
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
    String displaysString = tr("Display: {0} · Available: {1}", preferredDisplay, availableDisplays);
    return displaysString;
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
    settingsMenuItems[17].text = getQuaddieExclamationsText();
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
        highestWavePassed + (highestWavePassed + 1 == 50 ? 0 : 1))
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
      case 0: // Preferred display select
        preferredDisplay++;
        // preferredDisplay is 1-based and wraps after the last available display.
        if(preferredDisplay > displayCount){
          preferredDisplay = 1;
        }
        prefs.setInt("preferredDisplay", preferredDisplay);
        settingsMenuItems[0].text = getDisplayPrefText();
        break;
      case 1: // Windowed resolution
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
        settingsMenuItems[1].text = getWindowedResolutionText();
        break;
      case 2: // Sound on/off
        soundOn = !soundOn;
        prefs.setBoolean("soundOn", soundOn);
        settingsMenuItems[2].text = getSoundText(); // Reset menu text
        break;
      case 3: // Music on/off
        musicOn = !musicOn;
        prefs.setBoolean("musicOn", musicOn);
        settingsMenuItems[3].text = getMusicText(); // Reset menu text
        if(!musicOn){
          // Turning music off also drops any paused or resumed music.
          playerPausedSong = null;
          resumedMusicTail = null;
          if(sndMenuAmbience != null) sndMenuAmbience.stop();
          if(currentSong != null) currentSong.stop();
        }
        break;
      case 4: // Sound volume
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
        settingsMenuItems[4].text = getSoundVolText(); // Reset menu text
        break;
      case 5: // Music volume
        musicVolume = musicVolume + 0.1f;
        float roundedValue1 = round(musicVolume * pow(10, 2)) / pow(10, 2);
        if(musicVolume > 1){
          musicVolume = 0.1f;
        }else{
          musicVolume = roundedValue1;
        }
        prefs.setFloat("musicVolume", musicVolume);
        settingsMenuItems[5].text = getMusicVolText(); // Reset menu text
        break;
      case 6: // Invert X On or off
        invertMovementX = !invertMovementX;
        prefs.setBoolean("invertMovementX", invertMovementX);
        settingsMenuItems[6].text = getInvertMovementXText(); // Reset menu text
        break;
      case 7: // Invert Z On or off
        invertMovementZ = !invertMovementZ;
        prefs.setBoolean("invertMovementZ", invertMovementZ);
        settingsMenuItems[7].text = getInvertMovementZText(); // Reset menu text
        break;
      case 8: // Invert tilt
        invertTilt = !invertTilt;
        prefs.setBoolean("invertTilt", invertTilt);
        settingsMenuItems[8].text = getInvertTiltText();
        break;
      case 9: // Look sensitivity
        advanceLookSensitivity();
        prefs.setFloat("lookSensitivity", lookSensitivity);
        settingsMenuItems[9].text = getLookSensitivityText();
        break;
      case 10: // Game font size
        // A size other than 24, 48 or 72 is left unchanged, although the menu text shows it as
        // "Large".
        switch(gameFontSize){
          case 24: gameFontSize = 48; break;
          case 48: gameFontSize = 72; break;
          case 72: gameFontSize = 24; break;
        }
        prefs.setInt("gameFontSize", gameFontSize);
        settingsMenuItems[10].text = getGameFontSizeText();
        break;
      case 11: // Campaign difficulty
        // Clicks are ignored in Wave Attack, where difficulty is fixed.
        if(!waveAttack){
          toggleCampaignDifficulty();
          prefs.setInt("gameDifficulty", gameDifficulty.preference);
          settingsMenuItems[11].text = getGameDifficultyText();
        }
        break;
      case 12: // Select starting level/wave, up to the highest one unlocked.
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
        settingsMenuItems[12].text = getCurrentLevelText();
        break;
      case 15:
        showLanguagePicker();
        break;
      case 13: // Save and go back to title screen
        // Prefs are written to disk only here; the other cases change them in memory only.
        saveSettings(prefs);
        backToTitleScreen();
        break;
      case 16: // 360° camera control
        full360Controls = !full360Controls;
        // Switching the mode resets the view rotation.
        pitch = 0; yaw = 0; cam.setRotations(0, 0, 0);
        prefs.setBoolean("full360Controls", full360Controls);
        settingsMenuItems[16].text = getFull360Text();
        break;
      case 17:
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

}
