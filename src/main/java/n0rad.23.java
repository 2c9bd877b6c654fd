import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.sound.SinOsc;
import processing.sound.SoundFile;

public class n0rad extends PApplet {

  GameScreen currentScreen = GameScreen.STARTUP;
  Boolean paused = false;
  PVector player;
  Level lvl;
  Boolean soundOn;
  boolean quaddieExclamationsOn = true;
  float soundVolume;
  SinOsc shipHum;
  SinOsc shipBeamTone;
  boolean shipHumPlaying;
  boolean shipBeamPlaying;
  float shipHumGain;
  float shipBeamGain;
  ArrayList<SoundFile> shipDestructionSounds;
  ArrayList<SoundFile> shipDepartureSounds;
  int lastQuaddieReactionTime;
  boolean hasPlayedQuaddieReaction;
  ArrayList<Integer> destructionReactionBag;
  ArrayList<Integer> departureReactionBag;
  int lastDestructionReaction;
  int lastDepartureReaction;
  boolean pendingDepartureReaction;
  int pendingDepartureReactionTime;
  boolean pendingDestructionReaction;
  int pendingDestructionReactionTime;
  SkyHammerhead[] skyHammerheads;
  PShape skyHammerheadMesh;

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

  public void drawBoat(int rotY) {
    float boatLength = 80;
    float boatWidth = 100;
    float boatHeight = 20;
    // The rotation is applied to the current matrix and is not undone here. It carries into
    // whatever the caller draws next.
    rotateY(rotY);
    float zFront = -boatLength/2;
    float zBack = +boatLength/2;
    // Main wooden body
    fill(139, 69, 19); // Brown wood color
    beginShape();
    vertex(-boatWidth/2, 0, zFront);
    vertex(+boatWidth/2, 0, zFront);
    vertex(+boatWidth/2, 0, zBack);
    vertex(-boatWidth/2, 0, zBack);
    endShape(CLOSE);
    // Side walls to make it look hollow
    fill(160, 82, 45); // Lighter wood color
    // Left side wall
    beginShape();
    vertex(-boatWidth/2, 0, zFront);
    vertex(-boatWidth/2, 0, zBack);
    vertex(-boatWidth/2, -boatHeight, zBack);
    vertex(-boatWidth/2, -boatHeight, zFront);
    endShape(CLOSE);
    // Right side wall
    beginShape();
    vertex(+boatWidth/2, 0, zFront);
    vertex(+boatWidth/2, 0, zBack);
    vertex(+boatWidth/2, -boatHeight, zBack);
    vertex(+boatWidth/2, -boatHeight, zFront);
    endShape(CLOSE);
    // Front wall
    beginShape();
    vertex(-boatWidth/2, 0, zFront);
    vertex(+boatWidth/2, 0, zFront);
    vertex(+boatWidth/2, -boatHeight, zFront);
    vertex(-boatWidth/2, -boatHeight, zFront);
    endShape(CLOSE);
    // Back wall
    beginShape();
    vertex(-boatWidth/2, 0, zBack);
    vertex(+boatWidth/2, 0, zBack);
    vertex(+boatWidth/2, -boatHeight, zBack);
    vertex(-boatWidth/2, -boatHeight, zBack);
    endShape(CLOSE);
  }

  public void drawHealthPowerup() {
    // Remember if a material override was already active before drawing a powerup.
    boolean mat = g.setAmbient;
    pushStyle();
    noTint();  // Clear any tint for colored drawing
    // Set material color explicitly
    ambient(0, 0, 255);
    float crossSize = 64;
    float crossThickness = 24;
    float crossLength = 24;
    // Vertical arm
    pushMatrix();
    fill(0, 0, 255, 191);
    box(crossThickness, crossSize, crossLength);
    popMatrix();
    // Horizontal arm
    pushMatrix();
    rotateZ(HALF_PI);
    // Reuses the fill set for the first arm. pushMatrix saves only the transform, not the style.
    box(crossThickness, crossSize, crossLength);
    popMatrix();
    popStyle();
    // Restored after popStyle so the ambient() call above does not leave the material override
    // active for later drawing.
    g.setAmbient = mat;
  }

  public void drawFreezePowerup(float rotationAngle) {
    // Remember if a material override was already active before drawing a powerup.
    boolean mat = g.setAmbient;
    pushStyle();
    noTint();  // Clear any tint for colored drawing
    // Set light blue material color
    ambient(100, 150, 255);
    float cubeSize = 64;
    // Main cube with rotation
    pushMatrix();
    rotateX(rotationAngle * 0.7F);
    rotateY(rotationAngle);
    fill(100, 150, 255, 128);  // Semi-transparent ice blue
    box(cubeSize);
    popMatrix();
    popStyle();
    g.setAmbient = mat;
  }

  public void drawHeart() {
    float heartSize = 50;
    // Two spheres forming the heart top
    fill(255, 105, 180); // Pink
    pushMatrix();
    translate(heartSize * 0.7F, 0, 0);
    rotateZ(PI * 0.125F);
    scale(1.0F, 1.4F, 1.0F);  // Taller on Y-axis
    sphere(heartSize);
    popMatrix();
    pushMatrix();
    translate(-heartSize * 0.7F, 0, 0);
    rotateZ(-PI * 0.125F);
    scale(1.0F, 1.4F, 1.0F);  // Taller on Y-axis
    sphere(heartSize);
    popMatrix();
    // Cone pointing downward (to create heart bottom point)
    pushMatrix();
    // After the flip the cone's apex sits at y = 95 and its base at y = 15, which forms the
    // heart's lower point (y grows downward).
    translate(0, heartSize * 1.9F, 0);
    rotateX(PI);
    drawCone(heartSize * 1.6F, heartSize * 1.6F);
    popMatrix();
  }

  // Helper function to draw a 3D box with solid color and texture, and blend joins
  public void drawBox(int left, int right, int back, int front,
    int top, int bottom, Boolean tex, PImage texY,
    Boolean drawLeftRight, Boolean drawBackFront, Boolean drawTopBottom) {
    // Draw spheres at the four corners
    pushMatrix();
    translate(left, 0, back);
    sphere(10);
    popMatrix();
    pushMatrix();
    translate(left, 0, front);
    sphere(10);
    popMatrix();
    pushMatrix();
    translate(right, 0, back);
    sphere(10);
    popMatrix();
    pushMatrix();
    translate(right, 0, front);
    sphere(10);
    popMatrix();
    tint(127, 127, 127, 64);  // Gray, semi-transparent tint for texturing
    pushMatrix();
    // Draw faces as quads using beginShape and endShape for more reliability
    beginShape(QUADS);
    // Set texture first, then fill to blend them
    if (tex) {
      texture(texY);
    }
    fill(128, 128, 128, 128);
    // Each flag adds a pair of opposite faces of four vertices each. That keeps the QUADS vertex
    // count a multiple of four whatever combination is drawn.
    if (drawBackFront) {
      // Front and back faces
      vertex(left, top, front, 0, 0);
      vertex(right, top, front, 1, 0);
      vertex(right, bottom, front, 1, 1);
      vertex(left, bottom, front, 0, 1);
      vertex(left, top, back, 0, 0);
      vertex(right, top, back, 1, 0);
      vertex(right, bottom, back, 1, 1);
      vertex(left, bottom, back, 0, 1);
    }
    if (drawLeftRight) {
      // Left and right faces
      vertex(left, top, back, 0, 0);
      vertex(left, top, front, 1, 0);
      vertex(left, bottom, front, 1, 1);
      vertex(left, bottom, back, 0, 1);
      vertex(right, top, back, 0, 0);
      vertex(right, top, front, 1, 0);
      vertex(right, bottom, front, 1, 1);
      vertex(right, bottom, back, 0, 1);
    }
    if (drawTopBottom) {
      // Top and bottom faces
      vertex(left, top, back, 0, 0);
      vertex(right, top, back, 1, 0);
      vertex(right, top, front, 1, 1);
      vertex(left, top, front, 0, 1);
      vertex(left, bottom, back, 0, 0);
      vertex(right, bottom, back, 1, 0);
      vertex(right, bottom, front, 1, 1);
      vertex(left, bottom, front, 0, 1);
    }
    endShape();
    popMatrix();
  }

  // Draw an open cylinder spanning from y=0 (top) to y=height (bottom)
  // centered at origin in X/Z. Top uses topRadius; bottom uses bottomRadius.
  public void drawCylinder(float topRadius, float bottomRadius, float height, int sides) {
    float angle = 0;
    float angleIncrement = TWO_PI / sides;
    beginShape(QUAD_STRIP);
    // The extra pass repeats the first pair of vertices so the strip meets itself.
    for (int i = 0; i < sides + 1; ++i) { // +1 to close the shape
      vertex(topRadius * cos(angle), 0, topRadius * sin(angle));  // Top vertex
      vertex(bottomRadius * cos(angle), height, bottomRadius * sin(angle)); // Bottom vertex
      angle += angleIncrement;
    }
    endShape();
  }

  // Generate a cylinder mesh (no caps)
  public void drawCylinder(float r, float h) {
    int sides = 24;
    float angleStep = TWO_PI / sides;
    beginShape(QUAD_STRIP);
    for (int i = 0; i <= sides; i++) {
      float x = cos(angleStep * i) * r;
      float z = sin(angleStep * i) * r;
      vertex(x, -h / 2, z);
      vertex(x, h / 2, z);
    }
    endShape();
  }

  // Generate a cone mesh (apex at the origin, base circle at y = h)
  public void drawCone(float r, float h) {
    int sides = 24;
    float angleStep = TWO_PI / sides;
    beginShape(TRIANGLE_FAN);
    vertex(0, 0, 0); // Apex at origin
    for (int i = 0; i <= sides; i++) {
      float x = cos(angleStep * i) * r;
      float z = sin(angleStep * i) * r;
      vertex(x, h, z); // Base circle at height h
    }
    endShape();
  }

  public void drawFlatEllipse(float cx, float cy, float ax, float ay, int segments) {
    beginShape();
    fill(255, 255, 255, 128);
    stroke(191);
    // Looping to i == segments repeats the first point, closing the outline.
    for (int i = 0; i <= segments; i++) {
      float theta = TWO_PI * i / segments;
      float x = cx + cos(theta) * ax;
      float y = cy + sin(theta) * ay;
      vertex(x, y, 0);
    }
    endShape(CLOSE);
  }

  public void drawIcosahedron(float r) {
    // t is the golden ratio. Normalizing each corner below puts all 12 vertices on a sphere of
    // radius r.
    float t = (1.0F + sqrt(5.0F)) / 2.0F;
    PVector[] verts = {
      new PVector(-1, t, 0), new PVector(1, t, 0), new PVector(-1, -t, 0), new PVector(1, -t, 0),
      new PVector(0, -1, t), new PVector(0, 1, t), new PVector(0, -1, -t), new PVector(0, 1, -t),
      new PVector(t, 0, -1), new PVector(t, 0, 1), new PVector(-t, 0, -1), new PVector(-t, 0, 1)
    };
    int[][] faces = {
      {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
      {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
      {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
      {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}
    };
    beginShape(TRIANGLES);
    for (int[] f : faces) {
      for (int i = 0; i < 3; i++) {
        PVector v = verts[f[i]].copy().normalize().mult(r);
        vertex(v.x, v.y, v.z);
      }
    }
    endShape();
  }

  public void drawParallelogram(float leftBottomY, float leftTopY, float xSpan, float zSpan) {
    // The right edge is raised by the difference of the two heights. For example, 10 and 30 give a
    // skew of 20.
    float skew = leftTopY - leftBottomY;
    beginShape();
    // bottom edge
    vertex(0, -zSpan / 2);
    vertex(xSpan, -zSpan / 2 + skew);
    // top edge
    vertex(xSpan, zSpan / 2 + skew);
    vertex(0, zSpan / 2);
    endShape(CLOSE);
  }

  public void drawLilyPad(float radius, float minAngle) {
    pushMatrix();
    beginShape(TRIANGLE_FAN); // Use TRIANGLE_FAN for a flat, convex shape
    fill(34, 139, 34); // Green color for the lily pad
    vertex(0, 0, 0); // Center point
    int numPoints = 24; // Number of points to define the pad's perimeter
    float angleStep = TWO_PI / numPoints;
    for (int i = 0; i <= numPoints; i++) {
      float angle = i * angleStep;
      // Perimeter points from angle 0 up to minAngle are left out, which cuts a wedge-shaped notch
      // into the fan.
      if (angle >= 0 && angle <= minAngle) {
        continue; // Skip drawing this part for a classic lily pad shape
      }
      float x = cos(angle) * radius;
      float z = sin(angle) * radius;
      vertex(x, 0, z); // Perimeter vertices
    }
    endShape();
    popMatrix();
  }

  // SHIP / UAP OBJECT SOUNDS: -----------------------------------------
  public void beginShipAudioFrame() {
    shipHumGain = 0;
    shipBeamGain = 0;
  }

  public void collectShipAudio(UAP u) {
    if (!soundOn || paused || currentScreen != GameScreen.GAME || player == null) return;
    if (!u.hasDispatched || u.isBlowingUp || u.isBlowingUp2 || u.isBlowedUp) return;

    float sx = screenX(u.loc.x, u.loc.y, u.loc.z);
    float sy = screenY(u.loc.x, u.loc.y, u.loc.z);
    float sz = screenZ(u.loc.x, u.loc.y, u.loc.z);
    // Only ships projected inside the viewport and between the near and far depth limits (0..1)
    // are heard. Ships behind the camera stay silent.
    if (sz < 0 || sz > 1 || sx < 0 || sx >= width || sy < 0 || sy >= height) return;

    // Gain falls off with the square of closeness. With maxRange 1250 and distance 750, proximity
    // is (1250-750)/1000 = 0.5, squared 0.25, so the hum gain is 0.0175. Any distance up to 250
    // clamps to full gain.
    float distance = PVector.dist(player, u.loc);
    float minRange = 250;
    // The floor of minRange + 1 keeps the divisor below at least 1, even when the level's draw
    // area is tiny.
    float maxRange = max(minRange + 1, min(lvl.drawWidth, lvl.drawDepth) * lvl.cubeSize);
    float proximity = constrain((maxRange - distance) / (maxRange - minRange), 0, 1);
    proximity = proximity * proximity;

    // Takes the maximum over all ships collected this frame, so the nearest audible ship sets the
    // level instead of ships adding up. This relies on beginShipAudioFrame zeroing the gains
    // before the per-ship calls.
    shipHumGain = max(shipHumGain, proximity * 0.07F);
    if (u.tractorBeamOn && u.tgtBlock != null && u.tgtBlock.tractorBeaming &&
      u.tgtBlock.hasAnimal() && !u.froze) {
      shipBeamGain = max(shipBeamGain, proximity * 0.10F);
    }
  }

  public void finishShipAudioFrame() {
    // Runs first so queued reactions advance even on frames where the oscillators fall silent.
    updateQuaddieReactions();
    if (!soundOn || paused || currentScreen != GameScreen.GAME) {
      shipHumGain = 0;
      shipBeamGain = 0;
    }

    // The ship hum and beam tone are continuous sine oscillators, driven here each frame.
    float volume = constrain(soundVolume, 0, 1);
    float humAmp = shipHumGain * volume;
    float beamAmp = shipBeamGain * volume;
    float t = millis() / 1000.0F;

    if (humAmp > 0) {
      if (shipHum == null) {
        shipHum = new SinOsc(this);
      }
      // The hum wobbles between 79 and 85 Hz, and its amplitude swings between 85% and 100% of
      // humAmp.
      shipHum.freq(82 + 3 * sin(t * 4.3982296F));
      shipHum.amp(humAmp * (0.85F + 0.15F * sin(t * 12.566371F)));
      // play() is issued only on the silent-to-audible transition. On later frames only freq and
      // amp are retuned.
      if (!shipHumPlaying) {
        shipHum.play();
        shipHumPlaying = true;
      }
    } else if (shipHumPlaying) {
      shipHum.stop();
      shipHumPlaying = false;
    }

    if (beamAmp > 0) {
      if (shipBeamTone == null) {
        shipBeamTone = new SinOsc(this);
      }
      // The beam tone sweeps 340..500 Hz, with amplitude between 65% and 100% of beamAmp.
      shipBeamTone.freq(420 + 80 * sin(t * 9.424778F));
      shipBeamTone.amp(beamAmp * (0.65F + 0.35F * sin(t * 31.415928F)));
      if (!shipBeamPlaying) {
        shipBeamTone.play();
        shipBeamPlaying = true;
      }
    } else if (shipBeamPlaying) {
      shipBeamTone.stop();
      shipBeamPlaying = false;
    }
  }

  public void loadShipDestructionSounds() {
    loadQuaddieReactions("quaddie-exclamations", shipDestructionSounds);
    loadQuaddieReactions("quaddie-departure", shipDepartureSounds);
  }

  public void loadQuaddieReactions(String folderName, ArrayList<SoundFile> sounds) {
    File folder = new File(dataPath(folderName));
    File[] files = folder.listFiles();
    // A missing or unreadable folder leaves the list empty, which disables that kind of reaction.
    if (files == null) return;

    // Sorting fixes the order of the sounds, so the bag indexes refer to the same files on every
    // run.
    Arrays.sort(files);
    for (File f : files) {
      if (!f.isFile()) continue;
      if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".wav")) continue;
      try {
        SoundFile sound = new SoundFile(this, f.getAbsolutePath());
        // Files that load with zero frames are left out, so every listed sound has audio.
        if (sound.frames() > 0) sounds.add(sound);
      }
      catch (Exception e) {
        println("Skipping optional Quaddie exclamation: " + f.getName());
      }
    }
  }

  public void maybePlayShipDestructionSound() {
    // A pending reaction of either kind blocks queuing another. The departure queue has priority
    // over destructions.
    if (pendingDepartureReaction || pendingDestructionReaction) return;
    if (!quaddieReactionsEnabled() || shipDestructionSounds.isEmpty()) return;

    int now = millis();
    // All reactions share one 3000 ms cooldown, measured from the last one actually played.
    if (hasPlayedQuaddieReaction && now - lastQuaddieReactionTime < 3000) return;
    if (quaddieReactionPlaying()) return;

    // Only about a quarter of destructions queue a reaction.
    if (random(1) >= 0.25F) return;

    pendingDestructionReaction = true;
    pendingDestructionReactionTime = now;
  }

  public void playShipDepartureReaction() {
    if (!quaddieReactionsEnabled() || shipDepartureSounds.isEmpty()) return;

    // If it can't play right now, keep it pending so it is retried shortly.
    pendingDepartureReaction = !playQuaddieReaction(shipDepartureSounds, 1.0F);
    pendingDepartureReactionTime = millis();
  }

  public boolean quaddieReactionsEnabled() {
    return quaddieExclamationsOn && soundOn && soundVolume > 0 && !paused && currentScreen == GameScreen.GAME;
  }

  /**
   * Stops every reaction sound immediately and clears both queues.
   */
  public void stopQuaddieReactions() {
    pendingDepartureReaction = false;
    pendingDestructionReaction = false;
    for (SoundFile sound : shipDestructionSounds) {
      sound.stop();
    }
    for (SoundFile sound : shipDepartureSounds) {
      sound.stop();
    }
  }

  public void updateQuaddieReactions() {
    if (!quaddieReactionsEnabled()) {
      pendingDepartureReaction = false;
      pendingDestructionReaction = false;
      return;
    }

    if (pendingDepartureReaction) {
      // A departure that still can't play after 2000 ms is abandoned.
      if (millis() - pendingDepartureReactionTime > 2000) {
        pendingDepartureReaction = false;
      } else if (playQuaddieReaction(shipDepartureSounds, 1.0F)) {
        pendingDepartureReaction = false;
      }
    }

    // A destruction reaction waits at least 500 ms after being queued. It is dropped, not
    // deferred, while a departure is still pending. If the cooldown or a playing sound blocks it
    // here, it is not retried.
    if (pendingDestructionReaction && millis() - pendingDestructionReactionTime >= 500) {
      pendingDestructionReaction = false;
      if (!pendingDepartureReaction) {
        playQuaddieReaction(shipDestructionSounds, 1.0F);
      }
    }
  }

  public int nextQuaddieReactionIndex(ArrayList<Integer> bag, int count, int previous) {
    if (bag.isEmpty()) {
      for (int i = 0; i < count; i++) {
        bag.add(i);
      }

      // Fisher-Yates shuffle so each reaction gets used once before repeats appear.
      for (int i = count - 1; i > 0; i--) {
        int j = (int) random(i + 1);
        int tmp = bag.get(i);
        bag.set(i, bag.get(j));
        bag.set(j, tmp);
      }

      // The bag is drained from the end. Swapping the previous pick away from the last slot avoids
      // the same sound playing twice across a refill. With a single sound, a repeat is
      // unavoidable.
      if (count > 1 && bag.get(count - 1) == previous) {
        int tmp = bag.get(0);
        bag.set(0, bag.get(count - 1));
        bag.set(count - 1, tmp);
      }
    }

    // Precondition: count > 0. With count 0 the bag stays empty and remove(-1) throws. Callers
    // check that choices is non-empty first.
    return bag.remove(bag.size() - 1);
  }

  public boolean quaddieReactionPlaying() {
    for (SoundFile sound : shipDestructionSounds) {
      if (sound.isPlaying()) return true;
    }
    for (SoundFile sound : shipDepartureSounds) {
      if (sound.isPlaying()) return true;
    }
    return false;
  }

  public boolean playQuaddieReaction(ArrayList<SoundFile> choices, float chanceToPlay) {
    if (!quaddieReactionsEnabled() || choices.isEmpty()) return false;

    int now = millis();
    if (hasPlayedQuaddieReaction && now - lastQuaddieReactionTime < 3000) return false;
    if (quaddieReactionPlaying()) return false;
    // With chanceToPlay 1.0 this never rejects, since random(1) stays below 1.
    if (random(1) >= chanceToPlay) return false;

    int index;
    // The bag is chosen by list identity. Any list other than shipDestructionSounds uses the
    // departure bag.
    if (choices == shipDestructionSounds) {
      index = nextQuaddieReactionIndex(destructionReactionBag, choices.size(), lastDestructionReaction);
      lastDestructionReaction = index;
    } else {
      index = nextQuaddieReactionIndex(departureReactionBag, choices.size(), lastDepartureReaction);
      lastDepartureReaction = index;
    }

    SoundFile sound = choices.get(index);
    playSound(sound);
    lastQuaddieReactionTime = now;
    hasPlayedQuaddieReaction = true;
    return true;
  }

  public void drawSkyHammerheads(float cameraX, float cameraZ) {
    // The 48 sharks are created on the first draw and reused on every later frame.
    if (skyHammerheads == null) {
      skyHammerheads = new SkyHammerhead[48];
      for (int i = 0; i < skyHammerheads.length; i++) {
        skyHammerheads[i] = new SkyHammerhead();
      }
    }

    for (SkyHammerhead shark : skyHammerheads) {
      shark.display(cameraX, cameraZ);
    }
  }

  /**
   * Precondition: skyHammerheadMesh has an open shape. Each vertex takes its own fill colour.
   */
  public void hammerheadVertex(float x, float y, float z, int c) {
    skyHammerheadMesh.fill(c);
    skyHammerheadMesh.vertex(x, y, z);
  }

  public void hammerheadOrb(float cx, float cy, float cz, float rx, float ry, float rz,
    int topColor, int bottomColor) {
    int latSegments = 8;
    int lonSegments = 16;

    for (int lat = 0; lat < latSegments; lat++) {
      for (int lon = 0; lon < lonSegments; lon++) {
        // Two triangles per latitude/longitude cell
        int[][] quad = {
          {lat, lon}, {lat + 1, lon}, {lat + 1, lon + 1},
          {lat, lon}, {lat + 1, lon + 1}, {lat, lon + 1}
        };

        for (int[] sample : quad) {
          // theta 0 maps to vy = -1, the top of the orb, and that point gets topColor. vy = 1 at
          // the bottom gives bottomColor.
          float theta = PI * sample[0] / latSegments;
          float phi = TWO_PI * sample[1] / lonSegments;
          float vx = sin(theta) * cos(phi);
          float vy = -cos(theta);
          float vz = sin(theta) * sin(phi);
          hammerheadVertex(cx + vx * rx, cy + vy * ry, cz + vz * rz,
            lerpColor(topColor, bottomColor, (1 + vy) * 0.5F));
        }
      }
    }
  }

}
