import java.util.ArrayList;
import java.util.Comparator;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;

// n0rad, a Processing jvm thing

public class n0rad extends PApplet {

  int level = 0; // current level number
  Boolean waveAttack = false; // whether or not wave attack is turned on
  PeasyCam cam; // what the camera view is
  
  Level[] levels; // settings for each level
  Level lvl; // current level
  
  Block[][] blocks; // the world map/terrain
  float duskTime;
  PImage beachSandTexture;
  ArrayList<Block> beachWaterTiles = new ArrayList<Block>();
  PImage level6Plasma;
  int[] level6PlasmaIndices;
  int[] level6PlasmaPalette;
  /**
   * -1 means no palette phase has been written into the image yet.
   */
  int level6PlasmaPhase = -1;
  PImage level6ObsidianTexture;
  
  boolean full360Controls = true; // when set, the view yaw comes from yaw instead of the mouse
  
  GameDifficulty gameDifficulty; // sets difficulty (how many pickups and animals appear, how fast and hard enemies hit, etc.)
  enum GameDifficulty {
    EASY(0, "Easy", "rescueBestEasy"),
    REGULAR(1, "Regular", "rescueBestRegular"),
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
      for (GameDifficulty difficulty : GameDifficulty.values()) {
        if (difficulty.preference == preference)
          return difficulty;
      } // go through and return difficulty if it matches the preference parameter
      // An unknown preference falls back to REGULAR.
      return GameDifficulty.REGULAR; // fallback if can't find
    } 
  
    public GameDifficulty next() {
      GameDifficulty[] difficulties = GameDifficulty.values();
      // HARD wraps back around to EASY.
      return difficulties[(ordinal() + 1) % difficulties.length];
    } // cycles to the next difficulty, wrapping around
  }

  PShape ring;
  
  int terrainStartX, terrainStartZ; // bounds of the terrain region being drawn
  int terrainEndX, terrainEndZ;
  float yaw;

  public void drawBeachGround(Block b) {
    if (beachSandTexture == null)
      createBeachSandTexture(); // generate sand texture on demand

    pushStyle();
    noStroke();
    textureMode(NORMAL);

    float h = lvl.cubeSize * 0.5f;
    beginShape(QUADS);
    texture(beachSandTexture);
    beachSandVertex(b, -h, b.y1, -h, 0, 0);
    beachSandVertex(b, h, b.y2, -h, 1, 0);
    beachSandVertex(b, h, b.y3, h, 1, 1);
    beachSandVertex(b, -h, b.y4, h, 0, 1);
    endShape();

    noTint();
    popStyle();
  }

  public void drawBeachPalms(float originX, float originZ) {
    pushStyle();
    noTint();
    noStroke();

    // The terrain is split into cells of 36 tiles. Each cell may hold one elliptical palm grove,
    // centered 15..21 tiles in with radii of 10..15.
    for (int z = terrainStartZ / 36; z <= terrainEndZ / 36; z++) {
      for (int x = terrainStartX / 36; x <= terrainEndX / 36; x++) {
        if (duskHash(x + 25, z + 40) < 0.20f)
          continue; // make some patches of bare sand

        float cx = 15 + 6 * duskHash(x + 31, z);
        float cz = 15 + 6 * duskHash(x, z + 71); // palm zone center
        float rx = 10 + 5 * duskHash(x + 41, z);
        float rz = 10 + 5 * duskHash(x, z + 91);

        // Candidate palms sit every 4 tiles, nudged by the jitter below.
        for (int lz = 0; lz < 36; lz += 4) {
          for (int lx = 0; lx < 36; lx += 4) {
            int tileX = x * 36 + lx;
            int tileZ = z * 36 + lz;
            int bx = tileX + (int) (3 * duskHash(tileX, tileZ + 51)); // jittered grid slot
            int bz = tileZ + (int) (3 * duskHash(tileX + 93, tileZ));
            float density = sq((bx - x * 36 - cx) / rx) + sq((bz - z * 36 - cz) / rz);
            // Density below 1 is inside the ellipse. The added hash roughens the grove's outline.
            if (density + 0.4f * duskHash(tileX + 57, tileZ) < 1)
              drawBeachPalmAt(bx, bz, originX, originZ);
          }
        }
      }
    }

    popStyle();
  }

  public void drawBeachPalmAt(int bx, int bz, float originX, float originZ) {
    int x = bx - lvl.gridWidth;
    int z = bz - lvl.gridDepth;
    // Requiring an edge of at least 3 keeps the 5x5 neighbour scan below inside the terrain
    // region.
    float edge = min(min(bx - terrainStartX, terrainEndX - bx),
                     min(bz - terrainStartZ, terrainEndZ - bz)); // keep palms off the terrain edges
    if (edge <= 2)
      return;

    Block b = blocks[bz][bx];
    float highest = max(max(b.y1, b.y2), max(b.y3, b.y4));
    float lowest = min(min(b.y1, b.y2), min(b.y3, b.y4));
    // With y pointing down, this rejects blocks whose lowest corner lies within 12 + |amplitude|
    // of the water level. It also rejects blocks whose corners differ by more than 0.7 cube, which
    // is 28 units at cubeSize 40.
    if (b.state == 0 || b.textureIndex == -1 || highest > lvl.waterLevel - 12 - abs(lvl.waterWaveAmplitude) ||
        highest - lowest > lvl.cubeSize * 0.7f)
      return; // leave water and steep shoreline blocks alone

    for (int dz = -2; dz <= 2; dz++)
      for (int dx = -2; dx <= 2; dx++) {
        Block nearby = blocks[bz + dz][bx + dx]; // keep palms clear of anything placed nearby
        if (nearby.hasAnimal() || nearby.hasBoat || nearby.hasHealth || nearby.hasFreeze || nearby.hasRcCar)
          return;
      }

    float roll = duskHash(x + 71, z + 29);
    // Palms fade in over the edge distances 2..7: an edge of 3 gives alpha 51, and 7 or more gives
    // 255.
    float alpha = 255 * constrain((edge - 2) / 5, 0, 1); // fade palms near the terrain edges

    pushMatrix();
    // Height is the mean of the four corners, plus 3 to sink the trunk base slightly into the
    // sand.
    translate(x * lvl.cubeSize + originX - lvl.drawWidth * lvl.cubeSize,
              (b.y1 + b.y2 + b.y3 + b.y4) * 0.25f + 3,
              z * lvl.cubeSize + originZ - lvl.drawDepth * lvl.cubeSize);
    rotateY(roll * TWO_PI);
    // Trunk height ranges from 95 to 140 depending on roll.
    drawBeachPalm(95 + roll * 45, alpha, roll);
    popMatrix();
  }

  public void drawBeachPalm(float tall, float alpha, float roll) {
    for (int i = 0; i < 7; i++) {
      float t0 = i / 7f, t1 = (i + 1) / 7f;
      fill(i % 2 == 0 ? color(133, 108, 73, alpha) : color(111, 88, 60, alpha)); // two wood tones
      beginShape(QUAD_STRIP);
      for (int j = 0; j <= 6; j++) {
        float a = j * TWO_PI / 6;
        float r0 = 5.5f - t0 * 3; // wide at the sand, taper up the trunk
        float r1 = 5.5f - t1 * 3;
        // The lean grows as t squared up to 19 at the top, which matches the translate(19, -tall)
        // that places the fronds.
        vertex(cos(a) * r0 + t0 * t0 * 19, -t0 * tall, sin(a) * r0);
        vertex(cos(a) * r1 + t1 * t1 * 19, -t1 * tall, sin(a) * r1); // trunk leans further as it rises
      }
      endShape();
    }

    translate(19, -tall, 0);
    for (int i = 0; i < 7; i++) { // seven fronds around the top
      pushMatrix();
      rotateY(i * TWO_PI / 7 + roll);
      float reach = 48 + 13 * sin(i * 2.3f + roll); // uneven frond lengths
      float droop = 3 * sin(duskTime * 0.8f + roll * TWO_PI + i);
      beginShape(TRIANGLE_STRIP);
      for (int j = 0; j <= 6; j++) {
        float t = j / 6f;
        float spread = sin(t * PI) * 9; // each frond is a ruffled green sheet, not a line
        float y = -sin(t * PI) * 17 + t * t * 22 + droop * t;
        fill(64 + j * 4, 104 + j * 5, 58 + j * 3, alpha);
        vertex(t * reach, y, -spread);
        vertex(t * reach, y - spread * 0.25f, spread);
      }
      endShape();
      popMatrix();
    }
  }

  public void drawBeachWater(float originX, float originZ) {
    if (!isMilkyWayLevel())
      return;

    beachWaterTiles.clear(); // beachfront blocks with water above their sand
    for (int bz = terrainStartZ; bz < terrainEndZ; bz++)
      for (int bx = terrainStartX; bx < terrainEndX; bx++) {
        Block b = blocks[bz][bx];
        // Processing's y grows downward, so y minus waterY > 0 means the water surface sits above
        // the sand at that corner. One such corner is enough for the tile to be included.
        if (b.state != 0 && b.textureIndex != -1 && b.cubeStyle == 4 &&
            max(max(b.y1 - b.waterY1, b.y2 - b.waterY2),
                max(b.y3 - b.waterY3, b.y4 - b.waterY4)) > 0)
          beachWaterTiles.add(b);
      }

    // Without 360 controls, the yaw comes from the mouse offset over the focal length
    // (height/2)/tan(PI/6), which corresponds to a PI/3 vertical field of view.
    float viewYaw = full360Controls ? yaw : -atan((mouseX - width / 2f) / ((height / 2f) / tan(PI / 6)));
    float sx = sin(viewYaw);
    float sz = cos(viewYaw); // sort along the view direction so the transparent water draws in order
    beachWaterTiles.sort(new Comparator<Block>() {
      @Override
      public int compare(Block a, Block b) {
        // Tiles are ordered by their projection onto the view direction, ascending.
        return Float.compare(a.x * sx + a.z * sz, b.x * sx + b.z * sz);
      }
    });

    pushStyle();
    noTint();
    noStroke();
    hint(DISABLE_DEPTH_MASK); // transparent water doesn't write depth
    try {
      for (Block b : beachWaterTiles) {
        pushMatrix();
        translate(b.x * lvl.cubeSize + originX - lvl.drawWidth * lvl.cubeSize,
                  0,
                  b.z * lvl.cubeSize + originZ - lvl.drawDepth * lvl.cubeSize);
        drawWater(lvl.cubeSize, b.waterY1, b.waterY2, b.waterY3, b.waterY4);
        popMatrix();
      }
    } finally {
      hint(ENABLE_DEPTH_MASK);
      popStyle();
    }
  }

  public void createLevel6() {
    levels[6] = new Level();
    levels[6].fallingBlocks = false;
    levels[6].blockFallChance = 100;
    levels[6].noiseOctaves = 4;
    levels[6].noiseFalloff = 0.5f;
    levels[6].noiseScale = 0.02f;
    levels[6].terrainHeightMultiplier = 525;
    levels[6].terrainSubtractor = -225;
    levels[6].showHealths = true;
    levels[6].showAnimals = false;
    levels[6].showAbductions = true;
    levels[6].uaps = 42;
    levels[6].skyhorses = 0;
    // EASY gets 36, and other difficulties get 32.
    levels[6].cows = (gameDifficulty == GameDifficulty.EASY ? (int)(36) : (int)(8 * (4.0f)));
    levels[6].chickens = (gameDifficulty == GameDifficulty.EASY ? (int)(36) : (int)(8 * (4.0f)));
    levels[6].sheep = (gameDifficulty == GameDifficulty.EASY ? (int)(36) : (int)(8 * (4.0f)));
    levels[6].pigs = (gameDifficulty == GameDifficulty.EASY ? (int)(6) : (int)(8 * (0.5f)));
    levels[6].whales = 0;
    levels[6].frogs = 0;
    levels[6].airplanes = 0;
    levels[6].reverseRain = false;
    levels[6].clouds = false;
    levels[6].cubeSize = 40;
    levels[6].cubeStyle = 2;
    // This gives 176.
    levels[6].gridWidth = 8 * (0x16);
    levels[6].gridDepth = 8 * (0x16);
    // Integer division makes this 2 * 16 = 32.
    levels[6].drawWidth = (int)2 * (48 / 3);
    levels[6].drawDepth = (int)2 * (48 / 3);
    levels[6].healths = (gameDifficulty == GameDifficulty.EASY ? (int)(8) : (int)(4));
    levels[6].freezes = (gameDifficulty == GameDifficulty.EASY ? (int)(1) : (int)(0));
    levels[6].freezeTime = 15;
    levels[6].healthsValue = 25;
    levels[6].emptyBlocks = 0;
    levels[6].heavingGround = false;
    levels[6].flatGround = false;
    levels[6].stickToGround = false;
    levels[6].lightingRegular = false;
    levels[6].lightingAmbient = false;
    levels[6].lightingPointed = false;
    levels[6].lightingDirectional = false;
    levels[6].lightingSpot = false;
    levels[6].ambientR = 32; levels[6].ambientG = 32; levels[6].ambientB = 32;
    levels[6].pointR = 255; levels[6].pointG = 0; levels[6].pointB = 0;
    levels[6].directionalR = 0; levels[6].directionalG = 0; levels[6].directionalB = 255;
    
    levels[6].minUapSpeed = (gameDifficulty == GameDifficulty.EASY ? 0.03f : 0.05f);
    levels[6].maxUapSpeed = (gameDifficulty == GameDifficulty.EASY ? 0.06f : 0.08f);
    levels[6].bulletSpeed = 300;
    levels[6].bulletDamage = 75;
    levels[6].bulletDamageVariation = 20;
    levels[6].minUapBulletSpeed = (gameDifficulty == GameDifficulty.EASY ? 200 : 300);
    levels[6].maxUapBulletSpeed = (gameDifficulty == GameDifficulty.EASY ? 350 : 400);
    levels[6].minTractorBeamPower = (gameDifficulty == GameDifficulty.EASY ? 0.6f : 1.0f);
    levels[6].maxTractorBeamPower = (gameDifficulty == GameDifficulty.EASY ? 1.0f : 1.45f);
    levels[6].uapBulletDamage = (gameDifficulty == GameDifficulty.EASY ? (int)(6) : (int)(2 * (4.0f)));
    levels[6].uapDecisionCounterMin = (gameDifficulty == GameDifficulty.EASY ? (int)(7) : (int)(6));
    levels[6].uapDecisionCounterMax = (gameDifficulty == GameDifficulty.EASY ? (int)(9) : (int)(8));
    levels[6].uapOneInWhatChanceOfDecidingToFire = (gameDifficulty == GameDifficulty.EASY ? (int)(3) : (int)(2));
    levels[6].uapOneInWhatChanceOfMissingShot = (gameDifficulty == GameDifficulty.EASY ? (int)(2) : (int)(3));
    levels[6].uapAlarmBoxBack = -550;
    levels[6].uapAlarmBoxLeft = -600;
    levels[6].uapAlarmBoxRight = 600;
    levels[6].uapAlarmBoxFront = 1600;
    levels[6].uapAlarmBoxTop = -200;
    levels[6].uapAlarmBoxBottom = 200;
    levels[6].bgColor = -16777216;
    levels[6].water = false;
    levels[6].waterWaveAmplitude = 1.5f;
    levels[6].waterWaveSpeed = 2;
    levels[6].waterLevel = 220;
    levels[6].drawBg = false;
    levels[6].backgroundImage = "";
    levels[6].songFile = "level6.mp3";
    levels[6].altWeaponTempIncreasePerShot = 9;
    levels[6].oneInWhatChanceOfMisfiringRapidBullet = 3;
    levels[6].bossSpeed = 0.08f;
    levels[6].bossBulletSpeed = 120;
    levels[6].bossBulletDamage = 10;
    levels[6].bossMissileDamage = 12;
    levels[6].bossHealthLossPerHit = 12;
    levels[6].bossHealth = (int)300;
    levels[6].bossDecisionCounterMin = 2;
    levels[6].bossDecisionCounterMax = 7;
    levels[6].bossOneInWhatChanceOfDecidingToFire = 6;
    levels[6].bossOneInWhatChanceOfMissingShot = 3;
    levels[6].bossOneInWhatChanceOfSpecialAttack = 5;
  }

  public boolean isPigPatrolLevel() {
    // Pig patrol applies only to level 6 outside wave attack.
    return !waveAttack && level == 6;
  }

  public void createLevel6Plasma() {
    level6Plasma = createImage(320, 180, RGB);
    level6PlasmaIndices = new int[level6Plasma.width * level6Plasma.height];
    level6PlasmaPalette = new int[256];
    for (int i = 0; i < 256; i++) {
      float a = i * TWO_PI / 256; // cycling color bands, blended toward a dark tone
      int rr = (int) (44 + 32 * sin(a));
      int gg = (int) (30 + 25 * sin(a + TWO_PI / 3));
      int bb = (int) (62 + 44 * sin(a + 2 * TWO_PI / 3));
      int plasmaColor = 0xff000000 | (rr << 16) | (gg << 8) | bb;
      // Each color is pulled 30% of the way toward the dark tone.
      level6PlasmaPalette[i] = lerpColor(plasmaColor, 0xff10182D, 0.30f);
    }
    for (int y = 0; y < level6Plasma.height; y++)
      for (int x = 0; x < level6Plasma.width; x++) {
        float u = x / (float) level6Plasma.width;
        float v = y / (float) level6Plasma.height;
        float dx = (u - 0.35f) * 1.6f;
        float dy = v - 0.58f;
        float plasma = sin(u * 33.6f) + sin(v * 29.12f) +
          sin((u + v) * 22.4f) + sin(sqrt(dx * dx + dy * dy) * 42.56f);
        // The four sines sum to between -4 and 4, so (plasma + 4) * 63.75 spans 0 to 510 and the
        // mask folds it back into 0..255. The palette bands therefore repeat twice across the
        // field; for example, 0 maps to 255 and 4 maps to 510 & 255 = 254.
        level6PlasmaIndices[y * level6Plasma.width + x] = (int) ((plasma + 4) * 63.75f) & 255;
      }
    // -1 is never a real phase (they run 0..255), so the next drawLevel6Atmosphere always refills
    // the pixels from the new indices.
    level6PlasmaPhase = -1;
  }

  public void drawLevel6Atmosphere() {
    if (level6Plasma == null)
      createLevel6Plasma();

    // The phase advances 48 palette steps per unit of duskTime and wraps at 256, so one full color
    // cycle takes about 5.3 units. Pixels are rebuilt only on frames where the phase has moved.
    int phase = (int) (duskTime * 48) & 255;
    if (phase != level6PlasmaPhase) {
      level6Plasma.loadPixels();
      for (int i = 0; i < level6PlasmaIndices.length; i++)
        level6Plasma.pixels[i] = level6PlasmaPalette[(level6PlasmaIndices[i] + phase) & 255];
      level6Plasma.updatePixels();
      level6PlasmaPhase = phase;
    }

    pushStyle();
    cam.beginHUD();
    noLights();
    noTint();
    imageMode(CORNER);
    image(level6Plasma, 0, 0, width, height); // plasma sky fills the screen
    noStroke();
    rectMode(CORNER);
    // Shading starts a third of the way down and grows with depth squared up to alpha 120. At two
    // thirds of the height, depth is about 0.5 and alpha about 30.
    for (int y = height / 3; y < height; y += 8) { // darken the lower part of the screen progressively
      float depth = constrain(((float) y / height - 0.33f) / 0.67f, 0, 1);
      fill(10, 16, 30, 120 * depth * depth);
      rect(0, y, width, 8);
    }
    drawLevel6Stars();
    cam.endHUD();
    popStyle();
  }

  public void drawLevel6Stars() {
    noStroke();
    ellipseMode(CENTER);
    float travelX = mapPositionX() - lvl.gridWidth;
    float travelZ = mapPositionZ() - lvl.gridDepth;

    for (int layer = 0; layer < 2; layer++) {
      int count = layer == 0 ? 150 : 65;
      // the far layer shifts less with travel than the near layer
      float parallax = layer == 0 ? 0.00018f : 0.00055f;
      for (int i = 0; i < count; i++) {
        int seed = i + layer * 200;
        // Stars scroll against travel, and floor keeps u and v in 0..1 so a star leaving one edge
        // returns at the other.
        float u = duskHash(seed, 901) - travelX * parallax;
        // Travel along z moves the stars only 0.35 as much as travel along x.
        float v = duskHash(seed, 902) - travelZ * parallax * 0.35f;
        u -= floor(u);
        v -= floor(v);

        // Stars are never drawn smaller than 1 pixel.
        float size = max(1, height * (layer == 0 ? 0.0012f : 0.0021f)) *
          (0.7f + duskHash(seed, 903) * 0.6f);
        float twinkle = 0.85f + 0.15f * sin(duskTime * 0.8f + seed * 2.3f);
        float brightness = (layer == 0 ? 110 : 205) * twinkle;
        int shade = i % 5 == 0 ? 0xffFFE2BD : 0xffDCEBFF;
        // Every fourth near star gets a halo 4 times its size at a tenth of its brightness.
        if (layer == 1 && i % 4 == 0) {
          fill(shade, brightness * 0.10f);
          ellipse(u * width, v * height, size * 4, size * 4);
        }
        fill(shade, brightness);
        ellipse(u * width, v * height, size, size);
      }
    }
  }

  public void createLevel6ObsidianTexture() {
    int size = 768; // obsidian texture size
    level6ObsidianTexture = createImage(size, size, RGB);
    level6ObsidianTexture.loadPixels();

    for (int z = 0; z < size; z++)
      for (int x = 0; x < size; x++) {
        // Dividing by size - 1 puts the last column at u = 1, which gives the same angles as u = 0
        // because every sine here uses whole multiples of TWO_PI.
        float u = x / (float) (size - 1);
        float v = z / (float) (size - 1);
        float a = u * TWO_PI;
        float b = v * TWO_PI; // folded flow bands
        float fold = sin(a * 3.0f + sin(b * 2.0f) * 1.8f + cos(a - b) * 0.6f);
        float sheen = 0.5f + 0.5f * sin(a * 2.0f - b * 3.0f + fold * 2.0f);
        int c = lerpColor(0xff304C59, 0xff653552, sheen);
        c = lerpColor(0xff242033, c, 0.28f + 0.48f * pow(abs(fold), 5.0f));

        // cell boundaries become dark seams; some slabs get glowing pockets
        float px = u * 8.0f;
        float pz = v * 8.0f;
        int gx = (int) floor(px);
        int gz = (int) floor(pz);
        // 100 is larger than any squared distance a 3x3 cell search can produce, so the first seed
        // checked always replaces it.
        float first = 100;
        float second = 100;
        float slab = 0;
        float facetX = 0;
        float facetZ = 0; // seamless voronoi from the nearest and second-nearest cell seeds
        for (int dz = -1; dz <= 1; dz++)
          for (int dx = -1; dx <= 1; dx++) {
            int cx = gx + dx;
            int cz = gz + dz;
            // Cell coordinates are wrapped into 0..7 before hashing, so the seeds repeat every 8
            // cells. That matches px = u * 8 and lets the texture tile seamlessly. For example, cx
            // = -1 gives (-1 % 8 + 8) % 8 = 7.
            int key = (cx % 8 + 8) % 8 + ((cz % 8 + 8) % 8) * 8;
            float sx = cx + 0.2f + duskHash(key, 1601) * 0.6f;
            float sz = cz + 0.2f + duskHash(key, 1602) * 0.6f;
            float dist = sq(px - sx) + sq(pz - sz);
            if (dist < first) {
              second = first;
              first = dist;
              slab = duskHash(key, 1603); // per-slab random value
              facetX = px - sx;
              facetZ = pz - sz;
            } else if (dist < second)
              second = dist;
          }

        // This is near zero where the nearest and second-nearest seeds are about equally far,
        // which happens along cell boundaries.
        float seam = sqrt(second) - sqrt(first);
        c = lerpColor(c, 0xff655174, slab * 0.13f);
        // Only slabs whose value is above 0.84 get a glowing pocket. The pocket fills in where the
        // pixel is close to its seed.
        if (slab > 0.84f) {
          float pocket = constrain((0.23f - first + fold * 0.035f) * 12.0f, 0, 1);
          float crystal = 0.5f + 0.5f * sin(facetX * 19.0f + abs(facetZ) * 13.0f);
          int plasma = lerpColor(0xff327B89, 0xff9A528C, sheen);
          plasma = lerpColor(plasma, 0xff92A6BF, pow(crystal, 12.0f) * 0.45f);
          c = lerpColor(c, plasma, pocket * (0.65f + crystal * 0.25f));
        }
        // Below 0.018 the color fades toward the dark seam color. Between 0.018 and 0.040 a light
        // rim fades out, and brighter slabs get a stronger rim.
        if (seam < 0.018f)
          c = lerpColor(0xff100F1B, c, seam / 0.018f);
        else if (seam < 0.040f)
          c = lerpColor(c, 0xff9183AC, (1.0f - (seam - 0.018f) / 0.022f) * (0.25f + slab * 0.35f));

        level6ObsidianTexture.pixels[z * size + x] = c;
      }
    level6ObsidianTexture.updatePixels();
  }

  public void drawLevel6ObsidianGround(Block block) {
    if (level6ObsidianTexture == null)
      createLevel6ObsidianTexture();

    int ix = block.x + lvl.gridWidth;
    int iz = block.z + lvl.gridDepth; // each block maps to 1/32 of the texture, repeating every 32 blocks
    // Each block maps to a 1/32 slice of the texture. For example, ix = 37 gives u = 5/32 and the
    // slice spans to 6/32.
    float u = (ix % 32) / 32.0f;
    float v = (iz % 32) / 32.0f;
    float step = 1.0f / 32.0f;
    float h = lvl.cubeSize * 0.5f;

    pushStyle();
    noStroke();
    textureMode(NORMAL);
    beginShape(QUADS);
    texture(level6ObsidianTexture);
    // Corner heights are relative to block.y, so the caller is expected to have translated to the
    // block's height already.
    vertex(-h, block.y1 - block.y, -h, u, v);
    vertex(h, block.y2 - block.y, -h, u + step, v);
    vertex(h, block.y3 - block.y, h, u + step, v + step);
    vertex(-h, block.y4 - block.y, h, u, v + step);
    endShape();
    popStyle();
  }

}
