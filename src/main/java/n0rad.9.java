import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class n0rad extends PApplet {
  GameScreen currentScreen = GameScreen.STARTUP;
  int level = 0;
  Boolean paused = false;
  Boolean waveAttack = false;
  PeasyCam cam;
  Level[] levels;
  Cloud[][] clouds;
  PFont gameFont;
  int mainMenuTextSize = 72;

  Boolean upPressed = false; // up key
  Boolean downPressed = false; // down key
  Boolean leftPressed = false; // left key
  Boolean rightPressed = false; // right key
  Boolean firePressed = false; // fire key
  Boolean fire2Pressed = false; // alternate fire key

  menuItem[] languageMenuItems;
  int languagePage = 0;
  PImage duskSky;
  PGraphics duskPlanetView;
  PShape duskPlanetSphere;
  float duskTime;
  int duskLastMillis;
  PImage background = new PImage();
  JSONArray supportedLanguages;
  String languagePreference = "system";
  JSONObject prefs;
  GameDifficulty gameDifficulty;
  PGraphics titleScreen;
  PGraphics n0radText;
  menuItem[] titleScreenMenuItems;
  menuItem menuBack;

  enum GameScreen { STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE }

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

    // falls back to REGULAR when the stored preference is unknown
    public static GameDifficulty fromPreference(int preference) {
      for (GameDifficulty difficulty : values()) {
        if (difficulty.preference == preference) {
          return difficulty;
        }
      }
      // An unknown stored value gives REGULAR rather than failing.
      return REGULAR;
    }

    public GameDifficulty next() {
      GameDifficulty[] choices = values();
      // next cycles EASY, REGULAR, HARD, then wraps back to EASY.
      return choices[(ordinal() + 1) % choices.length];
    }
  }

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
        languagePage = (i + 1) / 8;
      }
    }
    // Held-key flags are cleared so input carried over from the previous screen does not act on
    // the picker.
    upPressed = downPressed = leftPressed = rightPressed = firePressed = fire2Pressed = false;
    currentScreen = GameScreen.LANGUAGE;
    createLanguageMenu();
  }

  public void createLanguageMenu() {
    int first = languagePage * 8;
    // The last page may be short. 17 entries on page 2 give first 16 and count 1. The array adds
    // three slots for the previous, next and back buttons.
    int count = min(8, supportedLanguages.size() + 1 - first);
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
    uiText((languagePage + 1) + " / " + (supportedLanguages.size() + 8) / 8, 0.0f, height * 0.35f);
    cam.endHUD();
  }

  public void changeLanguagePage(int delta) {
    // The last page index is size / 8. For size 15 that allows pages 0 and 1, matching the count
    // shown in languageMenu.
    languagePage = constrain(languagePage + delta, 0, supportedLanguages.size() / 8);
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
    levels[0].bgColor = -16777216;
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
    levels[1].bgColor = -16777216;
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
}
