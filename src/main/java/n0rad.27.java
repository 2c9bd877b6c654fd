import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.opengl.PGL;

public class n0rad extends PApplet {

  PeasyCam cam;
  Level lvl;
  int level = 0;

  UAP[] UAPs;
  WaveMothership waveMothership;
  PFont gameFont;
  PImage background = new PImage();
  Boolean isQuaddieBlowingUp = false;
  Boolean isQuaddieBlowedUp = false;
  Boolean paused = false;
  Boolean sceneRotationLeft = false;
  Boolean sceneRotationRight = false;
  Boolean waveAttack = false;
  float sceneRotationSpeed = 0.05f;
  boolean full360Controls = true;
  PShape ring;
  PShape tunnel;
  float tunnelRot;
  float tunnelZoom;
  int sides;
  int colorA;
  int colorB;
  float pitch;
  float yaw;
  float duskTime;
  float furnaceElapsed;
  int vehicleSmokeRemainingMillis;
  float droneZtranslate;
  int healthReceivedIndicatorTimer;
  int freezeReceivedIndicatorTimer;
  float rotY;

  Boolean flashScreen;
  Boolean flashScreenRed;
  int flashStartTime;
  int flashDuration;
  Boolean shakeScreen;
  int shakeStartTime;
  int shakeDuration;
  float shakeIntensity;
  float originalRotX;
  float originalRotY;
  float originalRotZ;
  float[] originalLookAt;

  Boolean lightingEffects;
  float slX;
  float slY;
  float slZ;
  float slLightingAngle;
  float slRadius;
  float slSpeed;

  float bgSine;

  int spazR;
  int spazG;
  int spazB;
  int spazRspeed;
  int spazGspeed;
  int spazBspeed;

  WaveAtmosphere[] waveAtmospheres;
  WaveAtmosphere waveAtmosphere;
  int[] waveEncounterOrder;

  public void drawVehicleSmoke() {
    if (vehicleSmokeRemainingMillis <= 0 || isQuaddieBlowingUp || isQuaddieBlowedUp) return;
    // age runs from 0 at 1000 ms remaining to 1 at 0 ms, so the plume grows and rises over its
    // last second. Example: 250 ms left gives age 0.75.
    float age = 1 - vehicleSmokeRemainingMillis / 1000.0f;
    pushStyle();
    pushMatrix();
    // Smoke follows the drone's depth offset, so it stays attached to the vehicle when the drone
    // moves in Z.
    translate(0, 90, droneZtranslate);
    noStroke();
    for (int i = 0; i < 16; i++) {
      // 2.399963 rad is the golden angle, which spreads the 16 puffs around the vehicle without
      // lining them up.
      float angle = i * 2.399963f;
      float orbit = 55 + (i % 4) * 27 + age * 100;
      float puffSize = 35 + (i % 3) * 9 + age * 65;
      float grey = 155 + (i % 5) * 12;
      // Alpha falls with the square of (1 - age), so the smoke thins faster near the end. Example:
      // age 0.5 gives 190 * 0.25 = 47.5.
      fill(grey, grey, grey + 5, 190 * (1 - age) * (1 - age));
      pushMatrix();
      translate(cos(angle) * orbit, sin(angle) * 45 - age * (120 + (i % 3) * 35), -45 + (i % 4) * 30);
      sphere(puffSize);
      popMatrix();
    }
    popMatrix();
    popStyle();
  }

  public void screenEffects() {
    if (flashScreen) {
      // The white and red flashes share flashStartTime, so triggering either one restarts the
      // timer for both.
      if (millis() - flashStartTime < flashDuration) {
        fill(255, 100);
        rect(-width, -height, width * 2, height * 2);
      } else {
        flashScreen = false;
      }
    }
    if (flashScreenRed) {
      if (millis() - flashStartTime < flashDuration) {
        fill(255, 0, 0, 100);
        rect(-width, -height, width * 2, height * 2);
      } else {
        flashScreenRed = false;
      }
    }

    if (shakeScreen && !full360Controls) {
      if (millis() - shakeStartTime < shakeDuration) {
        float offsetX = random(-shakeIntensity, shakeIntensity);
        float offsetY = random(-shakeIntensity, shakeIntensity);
        float offsetZ = random(-shakeIntensity, shakeIntensity);
        // Shake sets absolute camera rotations each frame. When it ends, the rotations and
        // pitch/yaw go back to zero.
        cam.setRotations(offsetX, offsetY, offsetZ);
      } else {
        shakeScreen = false;
        cam.setRotations(0, 0, 0);
        pitch = 0;
        yaw = 0;
      }
    }

    // These indicator timers count frames, not milliseconds. The fill colour alternates on every
    // frame while the timer runs.
    if(healthReceivedIndicatorTimer > 0){
      healthReceivedIndicatorTimer--;
      if(healthReceivedIndicatorTimer % 2 == 0){
        fill(0.0f, 0.0f, 255.0f, 20.0f);
      } else {
        fill(255.0f, 255.0f, 0.0f, 20.0f);
      }
      rect(-width, -height, width * 2, height * 2);
    }
    if(freezeReceivedIndicatorTimer > 0){
      freezeReceivedIndicatorTimer--;
      if(freezeReceivedIndicatorTimer % 2 == 0){
        fill(0.0f, 0.0f, 255.0f, 20.0f);
      } else {
        fill(255.0f, 255.0f, 255.0f, 20.0f);
      }
      rect(-width, -height, width * 2, height * 2);
    }
    textScroller();

    spazR += spazRspeed;
    spazG += spazGspeed;
    spazB += spazBspeed;

    // One subtraction wraps a channel back into 0..255 only while its speed stays at 256 or less.
    if (spazR > 255) spazR -= 256;
    if (spazG > 255) spazG -= 256;
    if (spazB > 255) spazB -= 256;
  }

  public void drawBackground1() {
    // With depth testing off, the backdrop image cannot hide 3D geometry drawn after it.
    hint(DISABLE_DEPTH_TEST);
    image(background, 0, 0, width, height);
    hint(ENABLE_DEPTH_TEST);
  }

  public void drawBackground2() {
    hint(DISABLE_DEPTH_TEST);
    pushMatrix();
    if (!paused) bgSine += 0.05f;
    float offsetX = sin(bgSine) * 50;
    float offsetY = cos(bgSine * 0.8f) * 50;
    translate(0 + offsetX, 0 + offsetY, 0);
    image(background, 0, 0, width, height);
    popMatrix();
    hint(ENABLE_DEPTH_TEST);
  }

  public void triggerFlash() {
    flashScreen = true;
    flashStartTime = millis();
  }

  public void triggerFlashRed() {
    flashScreenRed = true;
    flashStartTime = millis();
  }

  public void triggerShake() {
    shakeScreen = true;
    originalLookAt = cam.getLookAt();
    float[] rot = cam.getRotations();
    originalRotX = rot[0];
    originalRotY = rot[1];
    originalRotZ = rot[2];
    shakeStartTime = millis();
  }

  public void lighting() {
    if (lvl.lightingRegular) lights();
    if (lightingEffects) {
      if (lvl.lightingAmbient) ambientLight(lvl.ambientR, lvl.ambientG, lvl.ambientB);
      if (lvl.lightingPointed) pointLight(lvl.pointR, lvl.pointG, lvl.pointB, 200, 300, 0);
      if (lvl.lightingDirectional) directionalLight(lvl.directionalR, lvl.directionalG, lvl.directionalB, 1, 0, 0);
      if (lvl.lightingSpot) {
        if (isHighlandLevel()) {
          highlandSpotlight();
        } else {
          // The spot circles the origin at radius slRadius. Its angle only advances while the game
          // is not paused.
          slX = slRadius * cos(slLightingAngle);
          slY = 200;
          slZ = slRadius * sin(slLightingAngle);
          if (!paused) slLightingAngle += slSpeed;
          // The direction equals the light's horizontal position, so the cone points away from the
          // vertical axis.
          float dx = slX;
          float dy = 0;
          float dz = slZ;
          spotLight(255, 255, 255, slX, slY, slZ, dx, dy, dz, QUARTER_PI, 1.5f);
        }
      }
    }
  }

  public PImage generateJazzyBackground(int levelNumber) {
    PImage pi = createImage(800, 600, ARGB);
    PGraphics pg = new PGraphics();
    pg = createGraphics(width, height);

    pg.beginDraw();
    pg.background(0);
    // Seeding with the level number gives each level the same background every time. This also
    // reseeds the sketch-wide random() used by later calls.
    randomSeed(levelNumber);

    // Draw random ellipses (notes)
    for (int i = 0; i < 200; i++) {
      float x = random(width);
      float y = random(height);
      float s = random(20, 200);
      int c = getJazzColor(levelNumber);
      pg.noStroke();
      pg.fill(c);
      pg.pushMatrix();
      pg.translate(x, y);
      pg.rotate(random(TWO_PI));
      pg.ellipse(0, 0, s * 2, s / 2);
      pg.popMatrix();
    }

    // Draw random lines (like music notes or chords)
    for (int i = 0; i < 120; i++) {
      float x1 = random(width);
      float y1 = random(height);
      float x2 = x1 + random(-200, 200);
      float y2 = y1 + random(-200, 200);
      int c = getJazzColor(levelNumber);
      pg.stroke(c);
      pg.strokeWeight(random(2, 12));
      pg.line(x1, y1, x2, y2);
    }

    // Blur twice for a more abstract look
    pg.filter(BLUR, 2);
    pg.filter(BLUR, 2);

    pg.endDraw();
    pi = pg.get();
    return pi;
  }

  public int getJazzColor(int level) {
    // Jazzy palette
    switch (level % 10) {
      case 0:
        return color(random(200, 255), random(50), random(50)); // red
      case 1:
        return color(random(50), random(200, 255), random(50)); // green
      case 2:
        return color(random(50), random(50), random(200, 255)); // blue
      case 3:
        return color(random(200, 255), random(200, 255), random(50)); // yellow
      case 4:
        return color(random(50), random(200, 255), random(200, 255)); // cyan
      case 5:
        return color(random(200, 255), random(50), random(200, 255)); // magenta
      case 6:
        return color(random(200, 255), random(200, 255), random(200, 255)); // white
      case 7:
        return color(random(140, 160), random(50, 100), random(20)); // brownish
      case 8:
        return color(random(40, 60), random(195, 205), random(40, 60)); // jazzy green
      case 9:
        return color(random(64, 192), random(64, 192), random(64, 192)); // gray
      default:
        return color(random(255), random(255), random(255));
    }
  }

  public void rotation() {
    if (sceneRotationLeft) rotY += sceneRotationSpeed;
    if (sceneRotationRight) rotY -= sceneRotationSpeed;
    if (rotY > 360) rotY -= 360;
    if (rotY < 0) rotY += 360;
    rotateY(rotY);
  }

  public void resetWaveAtmosphere() {
    // Atmospheres are cached per level in 50 slots, so level must stay below 50.
    if (waveAtmospheres == null) waveAtmospheres = new WaveAtmosphere[50];
    if (waveAtmospheres[level] == null) waveAtmospheres[level] = new WaveAtmosphere(level);
    waveAtmosphere = waveAtmospheres[level];
    tunnelRot = waveAtmosphere.phase;
    tunnelZoom = 600;
    int starColor = lerpColor(colorA, waveAtmosphere.accent, 0.07f);
    int hoodedColor = lerpColor(colorB, waveAtmosphere.secondary, 0.12f);
    // Tunnel vertices come in groups of four per quad, with sides quads per band, which makes a
    // checkerboard of the two colours. Example: sides 8, vertex 37 is quad 9, band 1, patch 1, an
    // even sum, so it gets starColor.
    for (int i = 0; i < tunnel.getVertexCount(); i++) {
      int quad = i / 4;
      int band = quad / sides;
      int patch = quad % sides;
      tunnel.setFill(i, ((band + patch) % 2 == 0) ? starColor : hoodedColor);
    }
  }

  public void drawWaveAtmosphere() {
    WaveAtmosphere a = waveAtmosphere;
    pushStyle();
    noLights();
    drawTunnel();
    cam.beginHUD();
    noStroke();
    ellipseMode(CENTER);
    rectMode(CORNER);
    if (a.haze) {
      // Haze layers are drawn largest first, so the smaller, brighter centre stacks on top.
      for (int layer = 12; layer >= 1; layer--) {
        fill(a.accent, a.hazeStrength * a.opacity / 12.0f);
        ellipse(width * 0.5f, height * 0.38f, width * (0.18f + layer * 0.075f),
          height * (0.08f + layer * 0.042f));
      }
      for (int cloud = 0; cloud < 3; cloud++) {
        // travel wraps within 0..1.6 and is then shifted to -0.3..1.3, so clouds enter and leave
        // beyond the frame edges.
        float travel = (waveAtmosphereHash(cloud, 9) * 1.6f + duskTime * a.speed * 0.002f) % 1.6f - 0.3f;
        drawLateCloud(travel, 0.48f + cloud * 0.05f, 0.85f, 0.055f, a.seed + cloud,
          a.secondary, a.hazeStrength * 0.6f);
      }
    }
    if (a.ribbons) {
      for (int ribbonGroup = 0; ribbonGroup < a.ribbonCount; ribbonGroup++) {
        for (int layer = 2; layer >= 0; layer--) {
          beginShape(QUAD_STRIP);
          for (int step = 0; step <= 80; step++) {
            float u = step / 80.0f;
            float angle = u * TWO_PI * 0.82f + a.phase + ribbonGroup * 1.8f + duskTime * a.speed * 0.045f;
            float radius = height * (0.12f + ribbonGroup * 0.075f + u * 0.16f);
            float thickness = height * (0.002f + layer * 0.003f);
            fill(lerpColor(a.accent, a.secondary, u), sin(u * PI) * 12.0f * a.opacity);
            vertex(width * 0.5f + cos(angle) * radius * 1.65f, height * 0.32f + sin(angle) * radius * 0.65f);
            vertex(width * 0.5f + cos(angle) * (radius + thickness) * 1.65f,
              height * 0.32f + sin(angle) * (radius + thickness) * 0.65f);
          }
          endShape();
        }
      }
    }
    cam.endHUD();
    // Depth is cleared after the backdrop and again after the debris, so no atmosphere pixel can
    // occlude the level drawn afterwards.
    clearWaveAtmosphereDepth();
    if (a.debris) drawWaveAtmosphereDebris();
    clearWaveAtmosphereDepth();
    popStyle();
  }

  public void clearWaveAtmosphereDepth() {
    PGL atmosphereGL = beginPGL();
    atmosphereGL.clear(PGL.DEPTH_BUFFER_BIT);
    endPGL();
  }

  public float waveAtmosphereHash(int index, int salt) {
    return duskHash(index + waveAtmosphere.seed, salt);
  }

  public void drawWaveAtmosphereDebris() {
    WaveAtmosphere a = waveAtmosphere;
    hint(ENABLE_DEPTH_TEST);
    // Travel offsets are scaled down per layer (0.13/0.06 for debris, 0.18/0.08 for dust) to give
    // a parallax effect for distant objects.
    float travelX = (mapPositionX() - lvl.gridWidth) * lvl.cubeSize;
    float travelZ = (mapPositionZ() - lvl.gridDepth) * lvl.cubeSize;
    int debrisCount = a.debrisCount + (lvl.fallingBlocks ? 5 : 0);
    for (int i = 0; i < debrisCount; i++) {
      float period = 35 + waveAtmosphereHash(i, 31) * 40;
      // progress loops through 0..1 with a per-piece phase. fade peaks halfway through the fall
      // and reaches zero at both ends.
      float progress = (duskTime * a.speed / period + waveAtmosphereHash(i, 32)) % 1.0f;
      float fade = sin(progress * PI) * 0.65f;
      pushMatrix();
      translate((waveAtmosphereHash(i, 33) - 0.5f) * 10500 - travelX * 0.13f,
        -2400 + progress * 5300,
        -3000 - waveAtmosphereHash(i, 34) * 2400 - travelZ * 0.06f);
      rotateX(i + duskTime * a.speed * 0.025f);
      rotateZ(i + progress);
      float size = 25 + waveAtmosphereHash(i, 35) * (lvl.fallingBlocks ? 115 : 65);
      drawFractureStone(size, size * 0.4f, fade, i + a.seed);
      popMatrix();
    }
    strokeWeight(1.5f);
    for (int dust = 0; dust < a.dustCount; dust++) {
      float progress = (duskTime * a.speed / 55.0f + waveAtmosphereHash(dust, 41)) % 1.0f;
      stroke(a.secondary, 45.0f * sin(progress * PI) * a.opacity);
      point((waveAtmosphereHash(dust, 42) - 0.5f) * 9500 - travelX * 0.18f,
        -2200 + progress * 4800,
        -2600 - waveAtmosphereHash(dust, 43) * 2300 - travelZ * 0.08f);
    }
  }

  public void drawWaveAtmosphereGround(Block b) {
    WaveAtmosphere a = waveAtmosphere;
    if (a == null || b.fallingOrFell()) return;
    // roll is a hash of the block's coordinates, so a block shows the same decoration on every
    // frame.
    float roll = duskHash(b.x + a.seed, b.z);
    boolean showSeam = a.seams && roll < a.groundDensity;
    boolean showMote = a.motes && roll > 1 - a.groundDensity * 0.4f;
    boolean tractorGlow = a.beamGlow && b.tractorBeaming;
    // Plain blocks return here, before pushStyle, so they cost nothing.
    if (!showSeam && !showMote && !tractorGlow) return;

    pushStyle();
    noTint();
    emissive(a.accent);
    float half = lvl.cubeSize * 0.5f;
    float pulse = 0.8f + 0.2f * sin((duskTime * a.speed) + roll * TWO_PI);
    if (showSeam) {
      noFill();
      stroke(a.accent, a.groundStrength * pulse);
      strokeWeight(1.2f);
      beginShape();
      vertex(-half * 0.8f, -0.8f, -half * 0.5f);
      vertex(-half * 0.2f, -0.8f, half * 0.1f);
      vertex(half * 0.25f, -0.8f, -half * 0.15f);
      vertex(half * 0.8f, -0.8f, half * 0.45f);
      endShape();
    }
    if (showMote) {
      stroke(a.secondary, a.groundStrength * pulse);
      strokeWeight(2.0f);
      point(half * sin(roll * 40), -8 - 12 * (0.5f + 0.5f * sin(duskTime * a.speed * 0.5f + roll * 70)), half * cos(roll * 40));
    }
    if (tractorGlow) {
      noStroke();
      for (int ring = 4; ring >= 1; ring--) {
        fill(a.accent, a.groundStrength * 0.18f * pulse);
        float r = half * ring / 4.0f;
        beginShape(TRIANGLE_FAN);
        vertex(0, -1.0f, 0);
        for (int i = 0; i <= 20; i++) {
          vertex(cos(i * TWO_PI / 20) * r, -1.0f, sin(i * TWO_PI / 20) * r);
        }
        endShape();
      }
    }
    popStyle();
  }

  public void shuffleWaveEncounters() {
    waveEncounterOrder = new int[50];
    // The 50 waves form ten groups of five. The first four waves in a group get a Fisher-Yates
    // shuffle of types 0..3, and the fifth is always type 4.
    for (int start = 0; start < 50; start += 5) {
      int[] bag = {0, 1, 2, 3};
      for (int j = bag.length - 1; j > 0; j--) {
        int k = (int) random(j + 1);
        int swap = bag[j];
        bag[j] = bag[k];
        bag[k] = swap;
      }
      for (int j = 0; j < 5 && start + j < 50; j++) {
        waveEncounterOrder[start + j] = j == 4 ? 4 : bag[j];
      }
    }
  }

  public void applyWaveEncounter(Level encounter, int wave) {
    // With a shuffled order present, wave must be below 50. Without it, types simply cycle 0..4.
    int type = waveEncounterOrder == null ? wave % 5 : waveEncounterOrder[wave];
    encounter.waveEncounter = type;
    // random(n) cast to int yields 0..n-1, where n is (wave+1)/5 clamped to 1..3. Example: wave 4
    // gives variant 0, and wave 14 gives 0..2.
    encounter.waveBossVariant = (int) random(constrain((wave + 1) / 5, 1, 3));
    encounter.showHealths = true;
    encounter.showAnimals = true;
    encounter.showAbductions = true;
    encounter.fallingBlocks = false;
    encounter.freezes = 1 + wave / 10;
    encounter.healthsValue = 18;
    // Example: wave 8 gives 10 + 24/4 = 16 UAPs before the type adjustment.
    encounter.uaps = 10 + (wave * 3 / 4);
    encounter.cows = 18;
    encounter.chickens = 18;
    encounter.sheep = 18;

    switch(type) {
    case 0:
      encounter.uaps = min(64, round(encounter.uaps * 1.3f));
      // The *= and += changes build on whatever the passed Level already holds. A Level reused
      // across calls would compound them.
      encounter.minTractorBeamPower *= 0.7f;
      encounter.maxTractorBeamPower *= 0.7f;
      encounter.bulletDamage += 20;
      encounter.terrainHeightMultiplier = 180;
      break;
    case 1:
      encounter.uaps = max(8, round(encounter.uaps * 0.8f));
      encounter.minUapSpeed *= 1.4f;
      encounter.maxUapSpeed = min(0.45f, encounter.maxUapSpeed * 1.4f);
      encounter.terrainHeightMultiplier = 320;
      break;
    case 2:
      encounter.uaps = max(8, round(encounter.uaps * 0.85f));
      encounter.minTractorBeamPower *= 1.25f;
      encounter.maxTractorBeamPower *= 1.25f;
      encounter.uapOneInWhatChanceOfDecidingToFire += 3;
      encounter.freezes++;
      encounter.terrainHeightMultiplier = 240;
      break;
    case 3:
      encounter.uaps = max(6, round(encounter.uaps * 0.65f));
      encounter.healths += 4;
      encounter.healthsValue = 25;
      encounter.maxTractorBeamPower *= 0.75f;
      encounter.uapOneInWhatChanceOfDecidingToFire += 4;
      encounter.terrainHeightMultiplier = 140;
      break;
    case 4: // Last wave of each group of five.
      encounter.uaps = min(64, round(encounter.uaps * 1.2f));
      encounter.uapOneInWhatChanceOfDecidingToFire = max(3, encounter.uapOneInWhatChanceOfDecidingToFire - 2);
      encounter.healths += 2;
      encounter.freezes++;
      encounter.terrainHeightMultiplier = 420;
      break;
    default:
      break;
    }
    // Each animal kind gets at least 18. Example: 64 UAPs gives 69/3 = 23.
    int animalsPerKind = max(18, (encounter.uaps + 5) / 3);
    encounter.sheep = animalsPerKind;
    encounter.chickens = animalsPerKind;
    encounter.cows = animalsPerKind;
  }

  public void prepareWaveMothership() {
    waveMothership = null;
    // A furnace level replaces the whole fleet with the Caldera, so UAPs must be rebuilt before
    // the next level.
    if (isFurnaceLevel()) {
      waveMothership = new Caldera();
      UAPs = new UAP[] {waveMothership};
      return;
    }
    // Only every fifth wave (level 4, 9, ...) adds a mothership, which is appended after the
    // existing UAPs.
    if (!waveAttack || (level + 1) % 5 != 0) return;
    waveMothership = new WaveMothership();
    UAP[] fleet = new UAP[UAPs.length + 1];
    arrayCopy(UAPs, fleet);
    fleet[UAPs.length] = waveMothership;
    UAPs = fleet;
  }

  public void drawWaveMothershipHud() {
    if (waveMothership == null || !waveMothership.hasDispatched
      || waveMothership.isBlowingUp || waveMothership.isBlowedUp) return;
    WaveMothership m = waveMothership;
    pushStyle();
    // UI scales down on screens shorter than 720 px but never above 1. Example: height 540 gives
    // 0.75.
    float scale = min(1, height / 720.0f);
    float barW = width * 0.5f;
    float barX = (width - barW) / 2.0f;
    float barY = height * 0.76f;
    rectMode(CORNER);
    fill(0, 190);
    noStroke();
    // The panel is taller on furnace levels to fit the lava countdown line.
    rect(barX - 12, barY - 40 * scale, barW + 24, (isFurnaceLevel() ? 145 : 115) * scale, 10);
    textFont(gameFont);
    textSize(22 * scale);
    textAlign(CENTER);
    fill(255);
    String label = tr(m.variants[m.variant]) + "  " + m.health + " / " + m.maxHealth;
    if (m.enraged()) label += "  " + tr("Enraged");
    uiText(g, label, width / 2, barY - 12 * scale, barW);
    fill(65);
    rect(barX, barY, barW, 14 * scale);
    fill(m.enraged() ? color(255, 90, 60) : color(80, 220, 220));
    // barW is a float, so health * barW is not truncated by integer division.
    rect(barX, barY, barW * m.health / m.maxHealth, 14 * scale);
    fill(255);
    textSize(18 * scale);
    uiText(g, tr(m.instruction()), width / 2, barY + 42 * scale, barW);
    if (isFurnaceLevel()) {
      // The countdown is rounded up and clamped at zero. It turns red at 30 seconds or less.
      int seconds = max(0, ceil(furnaceLavaDeadline() - furnaceElapsed));
      fill(seconds <= 30 ? color(255, 100, 60) : color(255, 210, 100));
      uiText(g, tr("Lava reaches the animals in {0}", formatSeconds(seconds)),
        width / 2, barY + 72 * scale, barW);
    }
    popStyle();
  }
}
