import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PMatrix3D;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONObject;

public class n0rad extends PApplet {

  enum GameScreen {
    STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS,
    ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE
  }
  GameScreen currentScreen = GameScreen.STARTUP;

  int level = 0;
  boolean attractActive = false;
  float attractAimX;
  float attractAimY;
  boolean bossPreviewActive = false;
  PVector buttonA_pos, buttonB_pos;
  PShape quadcopterShape;
  PShape propShape;
  float propAngle = 0;
  float propSpinSpeed = 0.6f;
  float vibIntensity = 0.4f;
  Boolean isQuaddieBlowingUp = false;
  Boolean isQuaddieBlowedUp = false;


  Boolean levelPassed = false;
  Boolean gameInProgress = false;
  Boolean paused = false;
  Boolean waveAttack = false;
  int displayCount;
  int togglerCount;

  float fireballXscale = 0.3f;
  float fireballYscale = 0.3f;
  float fireballZscale = 0.3f;
  float fireballAlpha;
  float droneZtranslate;

  int waterWaveSineIndex;
  float[] sineTable;

  Level[] levels;
  Level[] waveAttackLevels;
  Level lvl;

  // explosion
  ArrayList<BlockParticle> quaddieBlox = new ArrayList<BlockParticle>();


  PImage droneTex1 = new PImage();
  PImage droneTex2 = new PImage();

  float vx, vz, vxTarget, vzTarget;
  boolean vxStabilizing, vzStabilizing, vxMoving, vzMoving;

  JSONObject prefs;
  GameDifficulty gameDifficulty;
  PShape explosion;
  menuItem[] titleScreenMenuItems;
  int aimAreaX, aimAreaWidth;
  int tutorialLastTick;
  float explosionSpeed;
  float heavingGroundWaveTime;
  float waveHeight;
  float waveFrequency;

  enum GameDifficulty {
    EASY(0, "Easy", "rescueBestEasy"), REGULAR(1, "Regular", "rescueBestRegular"),
    HARD(2, "Hard", "rescueBestHard");

    final int preference;
    final String label;
    final String rescueKey;

    private GameDifficulty(int preference, String label, String rescueKey) {
      this.preference = preference;
      this.label = label;
      this.rescueKey = rescueKey;
    }

    public static GameDifficulty fromPreference(int preference) {
      for (GameDifficulty difficulty : values()) {
        if (difficulty.preference == preference) {
          return difficulty;
        }
      }
      // An unknown stored preference falls back to REGULAR.
      return REGULAR;
    }

    public GameDifficulty next() {
      GameDifficulty[] choices = values();
      // The order wraps, so HARD is followed by EASY.
      return choices[(ordinal() + 1) % choices.length];
    }
  }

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

      // faces
      for (int i = 0; i < sh.getVertexCount(); i += sh.getVertexCodeCount()) {
        out.print("f");
        for (int j = 0; j < sh.getVertexCodeCount(); j++) {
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
    togglerCount = 20;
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
    levels = new Level[10];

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
    titleScreenMenuItems[0].text = "PLAY";
  }

  public void createWaveAttackLevels() {
    shuffleWaveEncounters();
    waveAttackLevels = new Level[50];
    for (int i = 0; i < 50; i++) {
      waveAttackLevels[i] = createLevelX(i);
    }
  }

  public int validStoryLevel(int candidate) {
    // Only 0 to 9 match the ten story levels; anything else restarts at level 0.
    return candidate >= 0 && candidate < 10 ? candidate : 0;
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
}
