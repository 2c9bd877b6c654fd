import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PMatrix3D;
import processing.core.PShape;
import processing.core.PVector;
import processing.opengl.PGraphicsOpenGL;

public class n0rad extends PApplet {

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

    public static GameDifficulty fromPreference(int preference) {
      for (GameDifficulty difficulty : values()) {
        if (difficulty.preference == preference) {
          return difficulty;
        }
      }
      // An unknown stored preference falls back to REGULAR.
      return REGULAR;
    }

    /**
     * Cycles by declaration order, from EASY to REGULAR to HARD and back to EASY. Stored
     * preferences use the preference field, not the ordinal.
     */
    public GameDifficulty next() {
      GameDifficulty[] choices = values();
      return choices[(ordinal() + 1) % choices.length];
    }
  }
  int level = 0;

  ArrayList<Block> animalBlocks = new ArrayList<Block>();

  Boolean waveAttack = false;

  PeasyCam cam;

  Level[] levels;
  Level lvl;
  Block[][] blocks;
  PImage duskSky;
  PGraphics duskPlanetView;
  PShape duskPlanetSphere;
  float duskPlanetRenderedTime = -1;
  float duskTime;
  PImage highlandSky;
  GameDifficulty gameDifficulty;

  PShape ring;


  int radius;

  int terrainStartX, terrainStartZ, terrainEndX, terrainEndZ;

  public void renderDuskPlanet() {
    if (duskPlanetView == null) createDuskPlanet();
    // The planet is redrawn only when duskTime has changed. The initial -1 forces the first draw.
    if (duskPlanetRenderedTime == duskTime) return;

    duskPlanetView.beginDraw();
    duskPlanetView.clear();
    duskPlanetView.camera(0, 0, 3, 0, 0, 0, 0, 1, 0);
    // A ±1.08 frame leaves an 8% margin around the unit sphere. drawDuskSky scales the image by
    // the same 1.08 so the sphere's rim lands on planetRadius.
    duskPlanetView.ortho(-1.08f, 1.08f, -1.08f, 1.08f, 0.1f, 10);
    duskPlanetView.ambientLight(38, 36, 35);
    duskPlanetView.directionalLight(225, 215, 203, 0.77f, 0.25f, -0.6f);
    duskPlanetView.pushMatrix();
    duskPlanetView.rotateZ(-0.16f);
    // The planet turns once for every 90 units of duskTime.
    duskPlanetView.rotateY(-0.45f + duskTime * TWO_PI / 90);
    duskPlanetView.shape(duskPlanetSphere);
    duskPlanetView.popMatrix();
    duskPlanetView.endDraw();
    duskPlanetRenderedTime = duskTime;
  }

  public PVector duskPlanetPlacement(PMatrix3D view, PMatrix3D projection, int w, int h) {
    return distantSkyPlacement(view, projection, w, h, -300, -131, 145);
  }

  /**
   * Places an object at infinite distance, so only the view's rotation is applied and camera
   * movement never shifts it. The offset is in pixels from the centre of a 720-high frame with a
   * 60 degree field of view. The result holds the screen x and y, with the on-screen radius in z.
   * It returns null when the direction faces away from the camera or has a non-positive clip w.
   */
  public PVector distantSkyPlacement(PMatrix3D view, PMatrix3D projection, int w, int h, float offsetX, float offsetY, float referenceRadius) {
    float focal = 360 / tan(PI / 6);
    float dx = offsetX / focal, dy = offsetY / focal, dz = -1;
    float x = view.m00 * dx + view.m01 * dy + view.m02 * dz;
    float y = view.m10 * dx + view.m11 * dy + view.m12 * dz;
    float z = view.m20 * dx + view.m21 * dy + view.m22 * dz;
    if (z >= -0.001f) {
      return null;
    }
    float clipW = projection.m30 * x + projection.m31 * y + projection.m32 * z;
    if (clipW <= 0) {
      return null;
    }
    float screenX = (1 + (projection.m00 * x + projection.m01 * y + projection.m02 * z) / clipW) * w * 0.5f;
    float screenY = (1 - (projection.m10 * x + projection.m11 * y + projection.m12 * z) / clipW) * h * 0.5f;
    // With the reference projection (m11 = 1/tan(30°) ≈ 1.732) and h = 720, a referenceRadius of
    // 145 gives 360 * 1.732 * 145 / 623.5 ≈ 145 pixels, so the radius scales with zoom and window
    // height.
    float radius = h * 0.5f * abs(projection.m11) * (referenceRadius / focal);
    return new PVector(screenX, screenY, radius);
  }

  public void drawDuskSky() {
    if (duskSky == null) createDuskSky();
    renderDuskPlanet();
    PGraphicsOpenGL skyGraphics = (PGraphicsOpenGL) g;
    // The placement is read here, before beginHUD, because it needs the 3D camera's modelview and
    // projection, and beginHUD swaps in a flat screen-space matrix.
    PVector planet = duskPlanetPlacement(skyGraphics.modelview, skyGraphics.projection, width, height);

    pushStyle();
    cam.beginHUD();
    noLights();
    imageMode(CORNER);
    noTint();
    image(duskSky, 0, 0, width, height);
    noStroke();
    for (int i = 0; i < 62; i++) {
      // The 62 stars have fixed positions in the top 43% of the screen.
      float u = duskHash(i, 17), v = duskHash(i, 41) * 0.43f;
      fill(214, 204, 230, 65 + 65 * duskHash(i, 6));
      ellipse(u * width, v * height, 1.5f, 1.5f);
    }
    ellipseMode(CENTER);
    if (planet != null) {
      float planetRadius = planet.z, planetX = planet.x, planetY = planet.y;
      for (int ring = 12; ring >= 1; ring--) {
        fill(174, 119, 156, 1.5f);
        float diameter = planetRadius * (2 + ring * 0.018f);
        ellipse(planetX, planetY, diameter, diameter);
      }
      float planetSize = planetRadius * 2 * 1.08f;
      image(duskPlanetView, planetX - planetSize * 0.5f, planetY - planetSize * 0.5f, planetSize, planetSize);
    }
    for (int i = 0; i < 7; i++) {
      // The wrap over 1.5 followed by the -0.25 shift runs u from -0.25 to 1.25, so a band leaves
      // the screen fully before it reappears.
      float u = ((i * 0.173f + duskTime * (0.002f + i * 0.00015f)) % 1.5f) - 0.25f;
      float v = 0.36f + i * 0.061f;
      for (int layer = 3; layer >= 0; layer--) {
        fill(175, 130, 157, 5);
        ellipse(u * width, v * height, width * (0.4f + layer * 0.035f), height * (0.012f + layer * 0.009f));
      }
    }
    cam.endHUD();
    popStyle();
  }

  /**
   * Int overflow wraps in Java, so this is a fixed scramble of (x, z) into 0..1 in steps of
   * 1/65535. Swapping the arguments gives an unrelated value, which is how a second random number
   * per tile is obtained.
   */
  public float duskHash(int x, int z) {
    int h = x * 374761393 + z * 668265263;
    h = (h ^ (h >>> 13)) * 1274126177;
    return ((h ^ (h >>> 16)) & 65535) / 65535.0f;
  }

  public int duskGroundColor(int x, int z) {
    float field = noise(x * 0.032f + 300, z * 0.032f + 300);
    int c;
    // Noise below 0.25 or above 0.83 is clamped to the end colours of its band. The middle band
    // needs no clamp.
    if (field < 0.43f) c = lerpColor(0xFF493C40, 0xFF655047, constrain((field - 0.25f) / 0.18f, 0, 1));
    else if (field < 0.68f) c = lerpColor(0xFF526047, 0xFF829365, (field - 0.43f) / 0.25f);
    else c = lerpColor(0xFF929084, 0xFFB2AA99, constrain((field - 0.68f) / 0.15f, 0, 1));
    // Each tile is darkened by up to 10%, using its hash.
    return lerpColor(c, 0xFF252332, duskHash(x, z) * 0.10f);
  }

  public float duskSeamField(float x, float z) {
    return sin(x * 0.19f + 1.8f * sin(z * 0.12f));
  }

  public float duskAbductionGlow(Block block) {
    float glow = 0;
    for (Block animal : animalBlocks) {
      if (!animal.tractorBeaming) continue;
      float dx = block.x - animal.x, dz = block.z - animal.z;
      // Glow is 1 at a beamed animal and drops linearly to 0 at 9 tiles. The nearest beam wins,
      // and the result is 0 when no animal is being beamed.
      glow = max(glow, max(0, 1 - sqrt(dx * dx + dz * dz) / 9));
    }
    return glow;
  }

  public void drawDuskGround(Block block) {
    pushStyle();
    noTint();
    noStroke();
    int c = block.duskGroundColor;
    if (block.targeted) c = lerpColor(c, 0xFFC4B773, 0.28f);
    fill(c);
    float h = lvl.cubeSize * 0.5f;
    beginShape(QUADS);
    normal(0, -1, 0);
    vertex(-h, block.y1 - block.y, -h);
    vertex(h, block.y2 - block.y, -h);
    vertex(h, block.y3 - block.y, h);
    vertex(-h, block.y4 - block.y, h);
    endShape();

    float seamA = duskSeamField(block.x - 0.5f, block.z - 0.5f);
    float seamD = duskSeamField(block.x + 0.5f, block.z - 0.5f);
    float seamE = duskSeamField(block.x + 0.5f, block.z + 0.5f);
    float seamF = duskSeamField(block.x - 0.5f, block.z + 0.5f);
    // Seam lines are drawn only on tiles whose four corner values straddle zero.
    if (min(min(seamA, seamD), min(seamE, seamF)) <= 0 && max(max(seamA, seamD), max(seamE, seamF)) > 0) {
      float glow = duskAbductionGlow(block);
      float pulse = 0.85f + 0.15f * sin(duskTime * 2.5f - block.z * 0.22f);
      stroke(80, 225, 217, (38 + glow * 190) * pulse);
      strokeWeight(1.2f + glow * 2.0f);
      beginShape(LINES);
      duskSeamEdge(seamA, seamD, -h, -h, h, -h, block.y1 - block.y, block.y2 - block.y);
      duskSeamEdge(seamD, seamE, h, -h, h, h, block.y2 - block.y, block.y3 - block.y);
      duskSeamEdge(seamE, seamF, h, h, -h, h, block.y3 - block.y, block.y4 - block.y);
      duskSeamEdge(seamF, seamA, -h, h, -h, -h, block.y4 - block.y, block.y1 - block.y);
      endShape();
    }

    // About 1.3% of tiles carry a drifting light. It is drawn as a wide faint point under a small
    // bright one.
    if (duskHash(block.x, block.z) > 0.987f) {
      float phase = duskHash(block.z, block.x) * TWO_PI;
      float y = (block.y1 + block.y2 + block.y3 + block.y4) * 0.25f - block.y;
      float alpha = 65 + 55 * sin(duskTime * 0.7f + phase);
      stroke(154, 223, 193, alpha * 0.2f);
      strokeWeight(8);
      float sx = 7 * sin(duskTime * 0.3f + phase), sz = 7 * cos(duskTime * 0.2f + phase), sy = y - 25 - 14 * sin(duskTime * 0.5f + phase);
      point(sx, sy, sz);
      stroke(182, 244, 208, alpha);
      strokeWeight(2.5f);
      point(sx, sy, sz);
    }
    popStyle();
  }

  /**
   * This emits one vertex only where the field changes sign along the edge. Signs around a closed
   * square always change an even number of times, so the LINES shape always receives whole pairs.
   * Because the signs differ, seamA - seamB is never zero and t stays within 0..1.
   */
  public void duskSeamEdge(float seamA, float seamB, float x1, float z1, float x2, float z2, float y1, float y2) {
    if ((seamA > 0) == (seamB > 0)) return;
    float t = seamA / (seamA - seamB);
    // The vertex is pushed 0.8 toward the face normal so the line is not buried in the ground
    // quad.
    vertex(lerp(x1, x2, t), lerp(y1, y2, t) - 0.8f, lerp(z1, z2, t));
  }

  public void drawDuskLandmarks(float xOffset, float zOffset) {
    pushStyle();
    for (int z = -120; z <= 120; z += 24) {
      for (int x = -120; x <= 120; x += 24) {
        // An 11x11 grid with 24-tile spacing, each point jittered by -5..+5 tiles.
        int bx = x + round(duskHash(x, z) * 10) - 5, bz = z + round(duskHash(z, x) * 10) - 5;
        int ix = bx + lvl.gridWidth, iz = bz + lvl.gridDepth;
        float edge = min(min(ix - terrainStartX, terrainEndX - ix), min(iz - terrainStartZ, terrainEndZ - iz));
        // Landmarks within one tile of the terrain bounds, or outside the array, are skipped.
        if (edge <= 1 || ix < 0 || iz < 0 || iz >= blocks.length || ix >= blocks[0].length) continue;
        Block block = blocks[iz][ix];
        if (block.hasAnimal() || block.hasHealth || block.hasFreeze || block.hasRcCar) continue;
        // Alpha fades in from the border. For example, edge 4.5 gives 255 * 3.5 / 7 ≈ 128, and
        // edge 8 or more is fully opaque.
        float alpha = 255 * constrain((edge - 1) / 7, 0, 1);
        pushMatrix();
        translate(bx * lvl.cubeSize + xOffset - lvl.drawWidth * lvl.cubeSize, block.y + 12, bz * lvl.cubeSize + zOffset - lvl.drawDepth * lvl.cubeSize);
        // A hash of exactly 1 yields 3, which falls into the last branch like 2.
        int kind = (int) (duskHash(x + 7, z - 3) * 3);
        stroke(27, 23, 36, alpha);
        fill(27, 23, 36, alpha);
        strokeWeight(3); 
        if (kind == 0) {
          for (int side = -1; side <= 1; side += 2) {
            line(side * 28, 0, 0, side * 5, -235, 0);
            line(0, 0, side * 28, 0, -235, side * 5);
          }
          for (int j = 0; j < 5; j++) {
            float y = -j * 43, r = 28 - j * 4;
            line(-r, y, 0, r - 4, y - 43, 0);
            line(r, y, 0, -r + 4, y - 43, 0);
            line(-r, y, 0, r, y, 0);
          }
          line(0, -220, 0, 0, -266, 0);
          line(-24, -231, 0, 24, -231, 0);
          stroke(230, 149, 96, alpha * (0.5f + 0.25f * sin(duskTime * 1.7f)));
          strokeWeight(4);
          point(0, -266, 0);
        } else if (kind == 1) {
          rotateZ(0.07f);
          line(-20, 0, 0, -7, -135, 0);
          line(20, 0, 0, 7, -135, 0);
          line(-16, -35, 0, 13, -75, 0);
          line(16, -35, 0, -13, -75, 0);
          translate(0, -145, 0);
          rotateZ(duskTime * 0.13f + x);
          // rotateZ accumulates, so the four vanes sit 90 degrees apart.
          for (int vane = 0; vane < 4; vane++) {
            rotateZ(HALF_PI);
            beginShape(); 
            vertex(5, -3, 0);
            vertex(65, -9, 0);
            vertex(65, 6, 0);
            vertex(24, 3, 0);
            endShape(CLOSE);
          }
        } else {
          noStroke();
          rotateZ(-0.09f);
          translate(0, -56, 0);
          box(19, 126, 24);
          stroke(74, 151, 149, alpha * 0.65f);
          strokeWeight(1.5f);
          line(0, -46, 12.5f, 0, 34, 12.5f);
        }
        popMatrix();
      }
    }
    popStyle();
  }


public void createLevel2() {
  levels[2] = new Level();
  levels[2].fallingBlocks = false;
  levels[2].blockFallChance = 100;
  levels[2].noiseOctaves = 4;
  levels[2].noiseFalloff = 0.5f;
  levels[2].cows = 12;
  levels[2].chickens = 12;
  levels[2].sheep = 12;
  levels[2].pigs = 0;
  levels[2].whales = 0;
  levels[2].frogs = 0;
  // Only EASY differs in this level. REGULAR and HARD get identical values.
  levels[2].healths = gameDifficulty == GameDifficulty.EASY ? 12 : 8;
  levels[2].freezes = gameDifficulty == GameDifficulty.EASY ? 1 : 1;
  levels[2].freezeTime = 30;
  levels[2].waterLevel = 150;
  levels[2].uaps = 14;
  levels[2].emptyBlocks = 0;
  levels[2].cubeSize = 40;
  levels[2].cubeStyle = 2;
  levels[2].gridWidth = 176;
  levels[2].gridDepth = 176;
  levels[2].drawWidth = 32;
  levels[2].drawDepth = 32;
  levels[2].healthsValue = 25;
  levels[2].heavingGround = false;
  levels[2].flatGround = false;
  levels[2].stickToGround = false;
  levels[2].noiseScale = 0.02f;
  levels[2].terrainSubtractor = -225;
  levels[2].terrainHeightMultiplier = 775;
  levels[2].lightingRegular = false;
  levels[2].lightingAmbient = true;
  levels[2].lightingPointed = false;
  levels[2].lightingDirectional = true;
  levels[2].lightingSpot = true;
  levels[2].ambientR = 90;
  levels[2].ambientG = 105;
  levels[2].ambientB = 135;
  levels[2].pointR = 255;
  levels[2].pointG = 0;
  levels[2].pointB = 0;
  levels[2].directionalR = 38;
  levels[2].directionalG = 52;
  levels[2].directionalB = 76;
  levels[2].altWeaponTempIncreasePerShot = 9;
  levels[2].oneInWhatChanceOfMisfiringRapidBullet = 3;
  levels[2].minUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.008f : 0.01f;
  levels[2].maxUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.045f : 0.05f;
  levels[2].bulletSpeed = 300;
  levels[2].bulletDamage = 75;
  levels[2].bulletDamageVariation = 20;
  levels[2].bossSpeed = 0.08f;
  levels[2].bossBulletSpeed = 120;
  levels[2].bossBulletDamage = 10;
  levels[2].bossMissileDamage = 12;
  levels[2].bossHealthLossPerHit = 12;
  levels[2].bossHealth = 300;
  levels[2].bossDecisionCounterMin = 2;
  levels[2].bossDecisionCounterMax = 7;
  levels[2].bossOneInWhatChanceOfDecidingToFire = 6;
  levels[2].bossOneInWhatChanceOfMissingShot = 3;
  levels[2].bossOneInWhatChanceOfSpecialAttack = 5;
  levels[2].minUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 80 : 90;
  levels[2].maxUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 120 : 120;
  levels[2].minTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 0.55f : 0.70f;
  levels[2].maxTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 0.8f : 1.05f;
  levels[2].uapBulletDamage = gameDifficulty == GameDifficulty.EASY ? 5 : 5;
  levels[2].uapDecisionCounterMin = gameDifficulty == GameDifficulty.EASY ? 3 : 2;
  levels[2].uapDecisionCounterMax = gameDifficulty == GameDifficulty.EASY ? 8 : 7;
  levels[2].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.EASY ? 4 : 3;
  levels[2].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.EASY ? 4 : 5;
  levels[2].airplanes = 0;
  levels[2].reverseRain = false;
  levels[2].showHealths = true;
  levels[2].showAnimals = false;
  levels[2].showAbductions = true;
  levels[2].uapAlarmBoxBack = -550;
  levels[2].uapAlarmBoxLeft = -600;
  levels[2].uapAlarmBoxRight = 600;
  levels[2].uapAlarmBoxFront = 1600;
  levels[2].uapAlarmBoxTop = -200;
  levels[2].uapAlarmBoxBottom = 200;
  levels[2].bgColor = 0xFF000000;
  levels[2].water = false;
  levels[2].waterWaveAmplitude = 1;
  levels[2].waterWaveSpeed = 2;
  levels[2].drawBg = false;
  levels[2].backgroundImage = "";
  levels[2].songFile = "level2.mp3";
  levels[2].skyhorses = 0;
  levels[2].clouds = false;
}

public boolean isHighlandLevel() {
  return !waveAttack && level == 2;
}

// Builds a 1280x720 sky image: a vertical gradient with a shaded, cratered moon and a faint halo around it.
public void createHighlandSky() {
  int w = 1280, h = 720;
  highlandSky = createImage(w, h, RGB);
  highlandSky.loadPixels();
  for (int py = 0; py < h; py++) {
    float v = py / (float) (h - 1);
    int sky;
    if (v < 0.42f) {
      float t = v / 0.42f;
      sky = lerpColor(0xFF080F25, 0xFF1D304B, t);
    } else {
      // Rows below 90% of the height keep the lightest colour.
      float t = constrain((v - 0.42f) / 0.48f, 0, 1);
      sky = lerpColor(0xFF1D304B, 0xFF638B94, t);
    }
    for (int px = 0; px < w; px++) {
      int col = sky;
      // The moon is centred at (325, 204) with a radius of 92 pixels. sx and sy are measured in
      // moon radii.
      float sx = (px - 325) / 92f, sy = (py - 204) / 92f;
      float r = sqrt(sx * sx + sy * sy);
      if (r < 1) {
        float outward = -sx * 0.60f - sy * 0.35f;
        // Lit from the upper left, with a sphere-height term so the centre stays bright.
        float light = max(0, outward + sqrt(1 - r * r) * 0.65f);
        float stone = 0.87f + 0.09f * sin(sx * 22 + sin(sy * 17)) * cos(sy * 26);
        for (int rock = 0; rock < 9; rock++) {
          float rx = sx - (duskHash(rock, 102) * 1.4f - 0.7f);
          float ry = sy - (duskHash(rock, 206) * 1.4f - 0.7f);
          float radius = 0.08f + duskHash(rock, 87) * 0.16f;
          float inside = sqrt(rx * rx + ry * ry) / radius;
          // Craters darken toward their centre, down to 0.74. A thin rim out to 1.16 radii is
          // brightened, capped at 1.08.
          if (inside < 1) stone *= 0.74f + 0.26f * inside;
          else if (inside < 1.16f) stone = min(1.08f, stone + 0.10f);
        }
        int face = lerpColor(0xFF18243A, 0xFFDBE5DF, constrain(light * stone, 0, 1));
        // (1 - r) * 92 spans about one pixel, which softens the moon's outline.
        col = lerpColor(sky, face, constrain((1 - r) * 92f, 0, 1));
      } else if (r < 1.22f) {
        // The halo reaches 1.22 radii and falls off quadratically from 9% opacity.
        col = lerpColor(sky, 0xFFB6D2D9, 0.09f * pow((1.22f - r) / 0.22f, 2));
      }
      highlandSky.pixels[py * w + px] = col;
    }
  }
  highlandSky.updatePixels();
}
  }
