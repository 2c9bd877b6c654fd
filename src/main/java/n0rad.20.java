import java.util.ArrayList;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.JSONObject;
import processing.sound.SoundFile;
import processing.sound.TriOsc;

public class n0rad extends PApplet {
  int level = 0;
  boolean attractActive = false;
  boolean bossPreviewActive = false;
  float automapFacingAngle;
  Boolean devMode = false;
  Boolean levelPassed = false;
  Boolean levelFailed = false;
  Boolean paused = false;
  Boolean waveAttack = false;

  PVector player;
  float droneZtranslate;

  //levels
  Level lvl;
  Block[][] blocks;
  UAP[] UAPs;
  JSONObject playerStatistics = new JSONObject();
  boolean statisticsDirty = false;

  //hover car pickup
  long rcCarRemainingMillis;
  int rcCarLastTick;
  boolean rcCarTimerRunning;
  float rcCarViewY;
  float rcCarLastX;
  float rcCarLastZ;
  int rcCarLastMotionTick = -1000;
  TriOsc rcCarEngine;
  boolean rcCarEnginePlaying;
  float rcCarEngineRev;

  long rewardTime;
  long rewardLastTick;
  long weaponBoostUntil;
  long hitFeedbackUntil;
  boolean rewardRunning;
  boolean finishingHit;
  boolean rescuePersonalBest;
  int rescueStartingAnimals;
  int rescueChain;
  int rescueSaved;
  int rescueMedal;
  String rescueRecordKey;
  HashSet<Block> rewardedAnimals = new HashSet<Block>();
  ArrayList<RescueCue> rescueCues = new ArrayList<RescueCue>();
  SoundFile sndRescue;
  GameDifficulty gameDifficulty;
  float soundVolume;

  /**
   * Times are in rewardTime. landed stays -1 until the animal settles, and projectedFrame stays -1
   * until a screen position is taken.
   */
  class RescueCue {
    Block block;
    long started;
    long landed = -1;
    float x;
    float y;
    int projectedFrame = -1;

    RescueCue(Block b) {
      block = b;
      started = rewardTime;
    }
  }
  public void updateRcCarAudio() {
    if (!rcCarEngineAudible()) {
      stopRcCarEngine();
      return;
    }
    if (rcCarEngine == null) rcCarEngine = new TriOsc(this);
    boolean driving = millis() - rcCarLastMotionTick < 100;
    // The rev moves 15% of the way toward its target each call, so the engine spools up and down
    // smoothly.
    rcCarEngineRev = lerp(rcCarEngineRev, driving ? 1 : 0, 0.15f);
    float time = millis() / 1000f;
    // The pitch runs from 110 Hz idle to 330 Hz at full rev, with a 5 Hz wobble at 28 Hz.
    rcCarEngine.freq(110 + rcCarEngineRev * 220 + 5 * sin(TWO_PI * 28 * time));
    // The base amplitude is 0.035 to 0.08, scaled by a clamped volume and a 45 Hz tremor between
    // 0.7 and 1.0.
    rcCarEngine.amp((0.035f + 0.045f * rcCarEngineRev)
      * constrain(soundVolume, 0, 1) * (0.85f + 0.15f * sin(TWO_PI * 45 * time)));
    if (!rcCarEnginePlaying) {
      rcCarEngine.play();
      rcCarEnginePlaying = true;
    }
  }

  // Picks the live ship within range that lies closest to the direction of travel (inside a 25 degree cone).
  public UAP rcCarAimTarget(PVector origin, PVector velocity, float range) {
    if (!rcCarActive() || UAPs == null || velocity.magSq() == 0) return null;
    PVector forward = velocity.copy().normalize();
    float bestAlignment = cos(radians(25));
    float bestDistance = Float.MAX_VALUE;
    UAP best = null;
    for (UAP u : UAPs) {
      if (u == null || !u.hasDispatched || u.isBlowedUp || u.isBlowingUp || u.isBlowingUp2)
        continue;
      PVector offset = PVector.sub(u.loc, origin);
      float distance = offset.mag();
      // A zero distance is skipped, so the alignment division is always by a positive value.
      if (distance <= 0 || distance > range) continue;
      float alignment = forward.dot(offset) / distance;
      // The strict comparison means higher alignment wins. An exact tie goes to the nearer ship.
      // Only ships inside the 25 degree cone can beat the starting value.
      if (alignment > bestAlignment || (best != null && alignment == bestAlignment && distance < bestDistance)) {
        bestAlignment = alignment;
        bestDistance = distance;
        best = u;
      }
    }
    return best;
  }

  public boolean rcCarActive() {
    return rcCarRemainingMillis > 0;
  }

  public boolean rcCarLevelAllowed() {
    // Wave attack always allows the car. The campaign excludes levels 5 and 7 and furnace levels.
    return waveAttack || (level != 5 && level != 7 && !isFurnaceLevel());
  }

  public void resetRcCar() {
    stopRcCarEngine();
    rcCarRemainingMillis = 0;
    rcCarTimerRunning = false;
    rcCarViewY = 0;
    if (player != null) player.y = 0;
  }

  public void activateRcCar() {
    if (!rcCarLevelAllowed()) return;
    boolean wasCar = rcCarActive();
    int groundX = constrain(round(mapPositionX()), 0, blocks[0].length - 1);
    // Adding droneZtranslate in cells moves the lookup from the camera row to the drone's row.
    // Both indices are clamped to the grid.
    int groundZ = constrain(round(mapPositionZ() + droneZtranslate / lvl.cubeSize), 0, blocks.length - 1);
    if (!rcCarDriveable(blocks[groundZ][groundX])) return;
    rcCarRemainingMillis = 60000;
    rcCarLastTick = millis();
    rcCarTimerRunning = freezeGameplayRunning();
    rcCarLastX = mapPositionX();
    rcCarLastZ = mapPositionZ();
    // Setting the last motion 1 s in the past starts the engine at idle rev rather than as if
    // driving.
    rcCarLastMotionTick = millis() - 1000;
    updateRcCarGround();
    // Smoke plays only when the car first appears, not when an active timer is refilled.
    if (!wasCar && rcCarActive()) startVehicleSmoke();
  }

  public void updateRcCarTimer() {
    int now = millis();
    boolean running = freezeGameplayRunning();
    if (rcCarActive() && running && rcCarTimerRunning) {
      // Negative elapsed time is ignored, and the remaining time floors at 0.
      rcCarRemainingMillis = Math.max(0, rcCarRemainingMillis - max(0, now - rcCarLastTick));
      if (!rcCarActive()) {
        resetRcCar();
        startVehicleSmoke();
      }
    }
    // The tick is refreshed on every call, so time spent paused or frozen is never subtracted.
    // Only time between two running calls counts.
    rcCarLastTick = now;
    rcCarTimerRunning = rcCarActive() && running;
  }

  public boolean rcCarDriveable(Block b) {
    // Style 4 cells are driveable only when their y is more than 40 below the water level.
    return b != null && b.textureIndex != -1 && !b.fallingOrFell() && b.cubeStyle != 5 && b.cubeStyle != 6 && (b.cubeStyle != 4 || b.y < lvl.waterLevel - 40);
  }

  public boolean rcCarRouteDriveable(float targetX, float targetZ) {
    int startX = round(mapPositionX());
    int startZ = round(mapPositionZ() + droneZtranslate / lvl.cubeSize);
    // The route is sampled four times per cell along the longer axis, with at least one sample. A
    // move of 2.5 cells gives 10 checks.
    int steps = max(1, ceil(max(abs(targetX - mapPositionX()), abs(targetZ - mapPositionZ())) * 4));
    for (int step = 1; step <= steps; step++) {
      float t = (float) step / steps;
      int x = round(lerp(mapPositionX(), targetX, t));
      int z = round(lerp(mapPositionZ(), targetZ, t) + droneZtranslate / lvl.cubeSize);
      if (z < 0 || z >= blocks.length || x < 0 || x >= blocks[z].length) return false;
      // The starting cell is exempt, so a car standing on an undriveable cell can still leave it.
      if (!rcCarDriveable(blocks[z][x]) && (x != startX || z != startZ)) return false;
    }
    return true;
  }

  public void placeRareRcCarPickup() {
    // Only 12% of calls place a pickup.
    if (!rcCarLevelAllowed() || tutorialActive() || attractActive || random(1) >= 0.12f) return;
    Block chosen = null;
    int count = 0;
    for (int z = 0; z < blocks.length; z++) {
      for (int x = 0; x < blocks[z].length; x++) {
        Block b = blocks[z][x];
        // A cell is rejected only when it lies within 20 cells of (gridWidth, gridDepth plus the
        // drone row offset) on both axes at once.
        if (pickupPositionReachable(x, z) && rcCarDriveable(b) && !b.hasAnimal() && !b.hasHealth && !b.hasFreeze && !b.hasBoat && (abs(x - lvl.gridWidth) >= 20 || abs(z - (lvl.gridDepth + droneZtranslate / lvl.cubeSize)) >= 20)) {
          count++;
          // reservoir sampling: each candidate ends up chosen with equal chance
          if (random(count) < 1) chosen = b;
        }
      }
    }
    if (chosen != null) chosen.hasRcCar = true;
  }

  public float rcCarCornerHeight(int x, int z) {
    if (lvl.heavingGround) return getSineY(x - lvl.gridWidth - 0.5f, z - lvl.gridDepth - 0.5f);
    float sum = 0;
    // This averages the four blocks that share corner (x, z), clamping indices at the map edge.
    for (int dz = -1; dz <= 0; dz++)
      for (int dx = -1; dx <= 0; dx++)
        sum += stableGroundHeight(blocks[constrain(z + dz, 0, blocks.length - 1)][constrain(x + dx, 0, blocks[0].length - 1)]);
    return sum * 0.25f;
  }

  public void updateRcCarGround() {
    if (!rcCarActive() || paused || player == null) return;
    float gridZ = mapPositionZ() + droneZtranslate / lvl.cubeSize;
    int x = constrain(round(mapPositionX()), 0, blocks[0].length - 1);
    int z = constrain(round(gridZ), 0, blocks.length - 1);
    Block b = blocks[z][x];
    if (!rcCarDriveable(b)) return;
    float ground = b.y;
    // Sloped styles (2 and above) blend the four corner heights bilinearly. Flat blocks use their
    // top face, half a cube from the centre.
    if (b.cubeStyle >= 2)
      ground = lerp(lerp(rcCarCornerHeight(x, z), rcCarCornerHeight(x + 1, z), constrain(mapPositionX() - x + 0.5f, 0, 1)),
        lerp(rcCarCornerHeight(x, z + 1), rcCarCornerHeight(x + 1, z + 1), constrain(mapPositionX() - x + 0.5f, 0, 1)), constrain(gridZ - z + 0.5f, 0, 1));
    else
      ground -= lvl.cubeSize * 0.5f;
    // The view sits 200 units up, since y grows downward.
    rcCarViewY = ground - 200;
    player.y = rcCarViewY;
    float travel = dist(mapPositionX(), mapPositionZ(), rcCarLastX, rcCarLastZ);
    if (travel > 0) rcCarLastMotionTick = millis();
    rcCarLastX = mapPositionX();
    rcCarLastZ = mapPositionZ();
  }

  public void drawHoverArmor(float halfWidth, float halfLength, float topY, float bottomY) {
    // These form an octagon outline. The top ring is shrunk to 0.86 by 0.9 to give a bevel.
    float[] xs = {-0.62f, 0.62f, 1, 1, 0.72f, -0.72f, -1, -1};
    float[] zs = {-1, -1, -0.62f, 0.65f, 1, 1, 0.65f, -0.62f};
    beginShape();
    for (int i = 0; i < 8; i++) {
      vertex(xs[i] * halfWidth * 0.86f, topY, zs[i] * halfLength * 0.9f);
    }
    endShape(2);
    beginShape(QUADS);
    for (int i = 0; i < 8; i++) {
      int next = (i + 1) % 8;
      vertex(xs[i] * halfWidth * 0.86f, topY, zs[i] * halfLength * 0.9f);
      vertex(xs[next] * halfWidth * 0.86f, topY, zs[next] * halfLength * 0.9f);
      vertex(xs[next] * halfWidth, bottomY, zs[next] * halfLength);
      vertex(xs[i] * halfWidth, bottomY, zs[i] * halfLength);
    }
    endShape();
    beginShape();
    // The bottom is wound in reverse so it faces the opposite way to the top.
    for (int i = 7; i >= 0; i--) vertex(xs[i] * halfWidth, bottomY, zs[i] * halfLength);
    endShape(2);
  }

  public void drawHoverDetail(float x, float y, float z, float w, float h, float d) {
    pushMatrix();
    translate(x, y, z);
    box(w, h, d);
    popMatrix();
  }
  public void drawRcCarModel() {
    pushStyle();
    noStroke();
    fill(27, 38, 51);
    drawHoverArmor(119, 108, -8, 25);
    fill(225, 137, 32);
    drawHoverArmor(111, 101, -30, 5);
    fill(62, 78, 91);
    drawHoverDetail(0, -32, -63, 32, 5, 53);
    pushMatrix();
    translate(0, 0, 22);
    fill(18, 29, 42);
    drawHoverArmor(62, 59, -62, -28);
    fill(32, 106, 139);
    drawHoverArmor(52, 50, -68, -39);
    fill(103, 211, 232);
    drawHoverDetail(-24, -69, 10, 5, 2, 47);
    fill(23, 42, 58);
    drawHoverDetail(0, -70, 7, 7, 4, 64);
    popMatrix();
    for (int side = -1; side <= 1; side += 2) {
      pushMatrix();
      translate(side * 78, -31, -14);
      fill(46, 61, 74);
      drawHoverArmor(23, 68, -20, 8);
      fill(15, 23, 31);
      drawHoverDetail(0, -5, -68, 35, 19, 4);
      for (int tube = -1; tube <= 1; tube++) {
        fill(136, 150, 158);
        drawHoverDetail(tube * 10, -5, -71, 8, 12, 3);
        fill(255, 165, 51);
        drawHoverDetail(tube * 10, -5, -73, 4, 7, 3);
      }
      fill(15, 25, 35);
      for (int slot = 0; slot < 4; slot++) drawHoverDetail(0, -21, 8 + slot * 10, 26, 2, 3);
      popMatrix();
      fill(56, 71, 82);
      drawHoverDetail(side * 119, 7, 12, 28, 12, 95);
      pushMatrix();
      translate(side * 140, 0, 7);
      fill(33, 49, 64);
      drawHoverArmor(25, 113, -15, 23);
      fill(237, 153, 41);
      drawHoverDetail(0, -16, 2, 13, 4, 130);
      fill(9, 25, 38);
      drawHoverDetail(0, 24, 0, 36, 5, 165);
      // Emissive is reset to 0 afterwards so later fills do not glow.
      emissive(30, 125, 160);
      fill(83, 225, 255);
      for (int segment = 0; segment < 5; segment++)
        drawHoverDetail(0, 28, -64 + segment * 32, 27, 3, 23);
      drawHoverDetail(side * 25, 8, 3, 3, 7, 133);
      drawHoverDetail(0, 6, 112, 25, 13, 3);
      emissive(0);
      popMatrix();
      emissive(35, 110, 130);
      fill(145, 240, 255);
      drawHoverDetail(side * 48, -9, -100, 34, 5, 4);
      emissive(0);
      fill(44, 61, 75);
      pushMatrix();
      translate(side * 94, -32, 75);
      rotateZ(side * 0.28f);
      box(6, 39, 38);
      popMatrix();
    }
    fill(26, 41, 55);
    drawHoverDetail(0, -48, 87, 49, 15, 19);
    emissive(15, 110, 150);
    fill(75, 222, 255);
    drawHoverDetail(0, -51, 98, 31, 5, 3);
    emissive(0);
    popStyle();
  }
  public void drawRcCar() {
    updateAutomapFacing();
    pushMatrix();
    translate(0, 147, droneZtranslate);
    rotateY(-automapFacingAngle);
    drawRcCarModel();
    popMatrix();
  }

  public void drawRcCarHud() {
    if (!rcCarActive()) return;
    pushStyle();
    fill(255, 185, 60);
    textAlign(CENTER, BOTTOM);
    textSize(28);
    // ceil keeps "1s" showing until expiry. For example, 0.2 s left shows 1s.
    text("HOVER CAR  " + ceil(rcCarRemainingMillis / 1000.0f) + "s", width / 2, height - 35);
    popStyle();
  }

  public void beginRescueAttempt() {
    rewardTime = 0;
    rewardLastTick = millis();
    rewardRunning = false;
    hitFeedbackUntil = 0;
    weaponBoostUntil = 0;
    rescueMedal = 0;
    rescueSaved = 0;
    rescueChain = 0;
    rescuePersonalBest = false;
    rescueStartingAnimals = animalCount();
    // Wave attack uses one record key regardless of difficulty.
    rescueRecordKey = waveAttack ? "rescueBestFixed" : gameDifficulty.rescueKey;
    rewardedAnimals.clear();
    rescueCues.clear();
  }

  public void updateRescueClock() {
    long now = millis();
    boolean running = freezeGameplayRunning();
    // This uses the same rule as the hover car timer: rewardTime advances only across consecutive
    // running calls, so boosts and cues pause with gameplay.
    if (running && rewardRunning) rewardTime += Math.max(0, now - rewardLastTick);
    rewardLastTick = now;
    rewardRunning = running;
    for (int i = rescueCues.size() - 1; i >= 0; i--) {
      RescueCue cue = rescueCues.get(i);
      if (!cue.block.animalReturningToGround && !cue.block.tractorBeaming && cue.landed < 0) cue.landed = rewardTime;
      // A cue is dropped when its animal is gone, 12 s after it started, or 0.9 s after it landed.
      if (!cue.block.hasAnimal() || rewardTime - cue.started > 12000 || (cue.landed >= 0 && rewardTime - cue.landed > 900)) rescueCues.remove(i);
    }
  }

  public boolean weaponBoostActive() {
    return rewardTime < weaponBoostUntil;
  }

  public int playerBulletDamage() {
    // This is 75% of the level damage, never below 1. For example, 3 becomes round(2.25) = 2, and
    // a boost doubles it to 4.
    int base = max(1, round(lvl.bulletDamage * 0.75f));
    return weaponBoostActive() ? base * 2 : base;
  }

  public void registerRescue(Block b) {
    if (b == null || !b.hasAnimal() || levelPassed || levelFailed || tutorialActive() || attractActive) return;
    // A duplicate add returns false, so each animal is rewarded once per attempt. The set is
    // cleared in beginRescueAttempt.
    if (!rewardedAnimals.add(b)) return;
    rescueCues.add(new RescueCue(b));
    playSound(sndRescue);
    rescueChain++;
    // every third rescue in a row doubles bullet damage for a while
    if (rescueChain == 3) {
      rescueChain = 0;
      // The boost end is reset from now, not extended, so boosts do not stack.
      weaponBoostUntil = rewardTime + 10000;
    }
  }

  /**
   * A Caldera has a list of targets. Other ships have at most one tgtBlock.
   */
  public int abductionTargetCount(UAP u) { return u instanceof Caldera ? ((Caldera)u).abductionTargets.size() : u.tgtBlock == null ? 0 : 1; }
  public Block abductionTargetAt(UAP u, int index) { return u instanceof Caldera ? ((Caldera)u).abductionTargets.get(index) : u.tgtBlock; }

  public ArrayList<Block> liftingAnimals(UAP u) {
    ArrayList<Block> result = new ArrayList<Block>();
    for (int i = 0; i < abductionTargetCount(u); i++) {
      Block b = abductionTargetAt(u, i);
      if (b.hasAnimal() && b.tractorBeaming) result.add(b);
    }
    return result;
  }

  public void applyPlayerBulletHit(UAP u, int damage, PVector contact) {
    // The lifted animals are captured before the damage is applied, so any animal this hit makes
    // the ship drop can be detected below.
    ArrayList<Block> lifted = liftingAnimals(u);
    int before = u.health;
    u.takeBulletDamage(damage, contact);
    if (u.health < before) {
      finishingHit = u.health <= 0;
      if (finishingHit) maybePlayShipDestructionSound(); else u.hitSinceLastTarget = true;
      hitFeedbackUntil = rewardTime + (finishingHit ? 250 : 120);
    }
    for (Block animal : lifted) {
      // An animal that was being beamed before the hit and no longer is counts as rescued.
      if (!animal.tractorBeaming) registerRescue(animal);
    }
  }
  public void projectRescueCue(Block b, float x, float y, float z) {
    for (RescueCue cue : rescueCues) {
      if (cue.block != b) continue;
      float depth = screenZ(x, y, z);
      // Positions are stored only for points inside the depth range. Otherwise the cue keeps its
      // last position, and projectedFrame shows how old it is.
      if (depth >= 0 && depth < 1) {
        cue.x = screenX(x, y, z);
        cue.y = screenY(x, y, z);
        cue.projectedFrame = frameCount;
      }
      if (!b.animalReturningToGround && !b.tractorBeaming && cue.landed < 0) cue.landed = rewardTime;
    }
  }

  // 4 = all saved, 3 = at least 90%, 2 = at least 75%, 1 = at least 50%
  public int rescueMedalFor(int saved, int starting) {
    if (starting <= 0) return 0;
    // Long arithmetic keeps the percentage products from overflowing. For example, 9 of 10 gives
    // 900 >= 900, which earns gold.
    return saved >= starting ? 4 : saved * 100L >= starting * 90L ? 3 : saved * 100L >= starting * 75L ? 2 : saved * 100L >= starting * 50L ? 1 : 0;
  }

  public String rescueMedalName() { return rescueMedalName(rescueMedal); }
  public String rescueMedalName(int medal) {
    return tr(medal == 4 ? "Perfect rescue" : medal == 3 ? "Gold rescue medal" : medal == 2 ? "Silver rescue medal" : medal == 1 ? "Bronze rescue medal" : "Rescue complete");
  }
  public String selectedRescueRecord() {
    String modeKey = waveAttack ? "waveAttack" : "campaign";
    String levelKey = str(level);
    // An empty string means no record exists.
    if (!playerStatistics.hasKey(modeKey)) return "";
    JSONObject mode = playerStatistics.getJSONObject(modeKey);
    if (!mode.hasKey(levelKey)) return "";
    JSONObject record = mode.getJSONObject(levelKey);
    String key = waveAttack ? "rescueBestFixed" : gameDifficulty.rescueKey;
    int best = record.getInt(key, -1);
    if (best < 0) return "";
    // A stored 8750 is shown as 87.5%.
    return tr("Best rescue: {0}% · {1}", nf(best / 100f, 0, 1), rescueMedalName(record.getInt(key + "Medal", 0)));
  }

  public void finishRescueAttempt(boolean success) {
    // A failed attempt leaves the medal and saved count untouched.
    if (!success) return;
    rescueSaved = animalCount();
    rescueMedal = rescueMedalFor(rescueSaved, rescueStartingAnimals);
    // The medal is still computed for the results screen, but it is not saved in these modes.
    if (tutorialActive() || devMode || attractActive || bossPreviewActive || rescueStartingAnimals <= 0) return;
    JSONObject record = statisticsForLevel(waveAttack, level);
    int previous = record.getInt(rescueRecordKey, -1);
    // stored as hundredths of a percent
    int result = (int)(rescueSaved * 10000L / rescueStartingAnimals);
    // A missing record reads as -1, so any first result counts. An equal result does not overwrite
    // the stored one.
    rescuePersonalBest = result > previous;
    if (rescuePersonalBest) {
      record.setInt(rescueRecordKey, result);
      record.setInt(rescueRecordKey + "Medal", rescueMedal);
      statisticsDirty = true;
      savePlayerStatistics();
    }
  }

}
