import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;
import processing.sound.SoundFile;

public class n0rad extends PApplet {

  SoundFile sndExplode;
  Boolean levelPassed = false;
  Boolean levelFailed = false;

  SoundFile sndSplat;
  Boolean bossFightInProgress = false;
  Boolean paused = false;
  int health = 100;// to 0
  int skyhorsesDestroyed;
  float[] sineTable;
  Level lvl;

  UAP[] UAPs;
  ArrayList <Airplane> airplanes = new ArrayList < Airplane > ();

  Boss boss;
  int gridWidth;
  int gridDepth;

  class SpiralMissile {
    PVector loc;
    PVector vel;
    PVector target;
    float angle = 0f;
    float spiralRadius = 4f;
    float spiralSpeed = .3f;
    float forwardSpeed = 25f;
    ArrayList <SmokeParticle> trail = new ArrayList < SmokeParticle > ();
    boolean active = true;
    boolean firedByPlayer = false;

    SpiralMissile(PVector start, PVector target, boolean firedByPlayer) {
      loc = start.copy();
      this.target = target.copy();
      vel = PVector.sub(target, start).normalize().mult(forwardSpeed);
      this.firedByPlayer = firedByPlayer;
    }

    public void update() {
      if (!active)
        return;

      loc.add(vel);
      angle += spiralSpeed;

      // corkscrew offset around the flight direction
      PVector right = vel.copy().cross(new PVector(0f, 1f, 0f)).normalize();
      PVector up = right.copy().cross(vel).normalize();
      PVector spiralOffset = right.copy().mult(cos(angle) * spiralRadius)
        .add(up.copy().mult(sin(angle) * spiralRadius));
      // This offset accumulates frame after frame rather than being measured from a fixed path. At
      // 0.3 rad per frame, one turn takes about 21 frames and traces a circle of roughly 4 / 0.3 ≈
      // 13 units around the straight flight line.
      loc.add(spiralOffset);

      trail.add(new SmokeParticle(loc.copy()));

      // The target is a copy taken at launch, so the hit test uses that fixed point. Damage is
      // skipped once the level is won or lost.
      if (PVector.dist(loc, target) < 100f) {
        triggerFlashRed();
        triggerShake();
        if (!levelPassed && !levelFailed)
          decreasePlayerHealth(lvl.bossMissileDamage);
        // The level ends only when health is exactly 0.
        if (health == 0)
          endLevel(false, "Player dead.");
        // Once inactive, update and display both return early, so the trail stops fading and stops
        // drawing on the same frame.
        active = false;
      }

      // Walking backward lets remove(i) run without skipping the next particle.
      for (int i = trail.size() - 1; i >= 0; i--) {
        SmokeParticle sp = trail.get(i);
        sp.update();
        if (sp.isDead())
          trail.remove(i);
      }
    }

    public void display() {
      if (!active)
        return;

      pushMatrix();
      translate(loc.x, loc.y, loc.z);
      fill(255f, 0f, 0f);
      noStroke();
      sphere(10f);
      popMatrix();

      for (SmokeParticle sp : trail) {
        sp.display();
      }
    }
  }

  class SmokeParticle {
    PVector pos;
    float size = 6f;
    float alpha = 200f;
    float decay = 12f;

    SmokeParticle(PVector pos) {
      this.pos = pos;
    }

    public void update() {
      size += randomBetween(-0.04f, 0.06f);
      // With alpha starting at 200 and falling by 12, a particle dies on its 17th update. Its size
      // drifts up by about 0.01 per update on average.
      alpha -= decay;
    }

    public void display() {
      if (alpha <= 0f)
        return;

      pushMatrix();
      translate(pos.x, pos.y, pos.z);
      fill(150, alpha);
      noStroke();
      sphere(size);
      popMatrix();
    }

    public boolean isDead() {
      return alpha <= 0f;
    }
  }

  class Skyhorse {
    int blockX, blockZ;
    int sinePhase;
    PVector loc;
    float xMovementOffset, zMovementOffset, xMovement, zMovement;
    Boolean isBlowingUp = false;
    Boolean isBlowedUp = false;
    ArrayList <ParticleFetti> skyhorseExplosion = new ArrayList < ParticleFetti > ();

    Skyhorse(int bx, int bz) {
      loc =  new PVector(0f, -200f, 0f);
      blockX = bx;
      blockZ = bz;
      xMovement = randomBetween(-2.5f, 2.5f);
      zMovement = randomBetween(-2.5f, 2.5f);
      sinePhase = randomBetween(0, 360);
    }

    public void update(float px, float pz) {
      loc.y = -300f;
      // The % 360 keeps the table index in range even if the starting phase is 360.
      loc.y += sineTable[sinePhase % 360] * 5f;
      sinePhase = (sinePhase + 1) % 360;
      loc.x = blockX * lvl.cubeSize + (px - lvl.drawWidth * lvl.cubeSize) + xMovementOffset - lvl.gridWidth * lvl.cubeSize;
      loc.z = blockZ * lvl.cubeSize + (pz - lvl.drawWidth * lvl.cubeSize) + zMovementOffset - lvl.gridDepth * lvl.cubeSize;
      xMovementOffset += xMovement;
      zMovementOffset += zMovement;
      // Movement bounces once the horse passes twice the grid extent on either side.
      if (loc.x > (lvl.gridWidth * 2 * lvl.cubeSize)) {
        xMovement = -abs(xMovement);
      }
      if (loc.x < -(lvl.gridWidth * 2 * lvl.cubeSize)) {
        xMovement = abs(xMovement);
      }
      if (loc.z > (lvl.gridDepth * 2 * lvl.cubeSize)) {
        zMovement = -abs(zMovement);
      }
      if (loc.z < -(lvl.gridDepth * 2 * lvl.cubeSize)) {
        zMovement = abs(zMovement);
      }
    }

    public void display() {
      // An exploding skyhorse is still drawn off screen, because handleExplosion only runs from
      // here and its particles must run out.
      if (loc.z < -lvl.drawDepth * lvl.cubeSize || loc.z > lvl.drawDepth * lvl.cubeSize || loc.x < -lvl.drawWidth * lvl.cubeSize || loc.x > lvl.drawWidth * lvl.cubeSize) {
        if (!isBlowingUp)
          return;
      }

      pushStyle();
      pushMatrix();

      translate(loc.x, loc.y, loc.z);
      if (isBlowingUp)
        handleExplosion();
      else {
        rotateY(.25f * sin(sinePhase * DEG_TO_RAD * .5f));

        if (xMovement < 0)
          scale( - 1, 1, 1);
        drawSkyhorse(sinePhase * DEG_TO_RAD);
      }

      popMatrix();
      popStyle();
    }
    public void blowUp() {
      isBlowingUp = true;
      skyhorsesDestroyed++;
      playSound(sndSplat);
      for (int i = 0; i < 50; i++) {
        skyhorseExplosion.add(new ParticleFetti(new PVector(0, 0, 0)));
      }
    }
    public void handleExplosion() {
      // After this, isBlowingUp is false, so handleExplosion is never reached again and endLevel
      // runs at most once per skyhorse.
      if (skyhorseExplosion.size() == 0) {
        isBlowingUp = false;
        isBlowedUp = true;
        if (isOpenSkyLevel())
          endLevel(false, "A skyhorse exploded.");
      }
      // Update current particles
      for (int i = skyhorseExplosion.size() - 1; i >= 0; i--) {
        ParticleFetti p = skyhorseExplosion.get(i);
        // While paused, particles are still drawn but do not advance.
        if (!paused)
          p.update();
        p.display();
        if (p.isDead()) {
          skyhorseExplosion.remove(i);
          continue;
        }
      }
    }
  }


  class SkyHammerhead {
    float x, z, altitude, heading, phase, size, speed, course, huntPhase, huntRate;
    float bank;

    SkyHammerhead() {
      x = random(lvl.gridWidth * 2 * lvl.cubeSize);
      z = random(lvl.gridDepth * 2 * lvl.cubeSize);
      altitude = random( - 460f, -230f);
      heading = random(TWO_PI);
      phase = random(TWO_PI);
      course = heading;
      huntPhase = random(TWO_PI);
      huntRate = random(0.018f, 0.028f);
      size = random(0.85f, 1.35f);
      speed = random(4.8f, 9.0f);
    }

    public void display(float px, float pz) {
      float worldX = lvl.gridWidth * 2 * lvl.cubeSize;
      float worldZ = lvl.gridDepth * 2 * lvl.cubeSize;

      if (!paused) {
        phase = (phase + 0.095f) % TWO_PI;
        huntPhase = (huntPhase + huntRate) % TWO_PI;
        heading = course + 0.65f * sin(huntPhase) + 0.14f * sin(2.0f * huntPhase);
        bank = -0.16f * (0.65f * cos(huntPhase) + 0.28f * cos(2.0f * huntPhase));
        // Adding worldX before % keeps the wrapped coordinate non-negative, because Java's float %
        // keeps the dividend's sign. This holds while one step (at most 9) is smaller than the
        // world size.
        x = (x + cos(heading) * speed + worldX) % worldX;
        z = (z - sin(heading) * speed + worldZ) % worldZ;
      }

      float drawX = x + px - (lvl.drawWidth + lvl.gridWidth) * lvl.cubeSize;
      float drawZ = z + pz - (lvl.drawWidth + lvl.gridDepth) * lvl.cubeSize;
      // The 200 margin keeps hammerheads that straddle the draw edge from popping out.
      if (abs(drawX) > lvl.drawWidth * lvl.cubeSize + 200 || abs(drawZ) > lvl.drawDepth * lvl.cubeSize + 200)
        return;

      pushMatrix();
      translate(drawX, altitude, drawZ);
      rotateY(heading);
      rotateX(bank);
      scale(size);
      drawSkyHammerhead(phase);
      popMatrix();
    }
  }

  class ReverseRaindrop {
    /// Raindrops that rise and wrap back to their start height
    float x, y, z;
    float vy, startY;
    ReverseRaindrop(float x, float y, float z, float startY) {
      this.x = x; this.y = y; this.z = z;
      this.startY = startY;
      vy = random( - 30, -20);
    }
    public void update() {
      y += vy;
      vy += 0.01f; // gravity
      if (y < -1000) {
        y = startY;
      }
    }
    public void display() {
      // Main drop gradient
      for (int i = 8; i >= 0; i--) {
        pushMatrix();
        // The drops go from i = 8 at y + 38 with radius 0.8 up to i = 0 at y − 10 with radius 2.0,
        // so the largest and most opaque sphere sits on top.
        translate(x, y - (10 - i * 6), z);
        fill(0, 128, 255, 255 - i * 32);
        sphere(2.0f - i * 0.15f);
        popMatrix();
      }
    }
  }

  long rewardTime;

  class RescueCue {
    Block block;
    long started;
    /**
     * A value of -1 means not landed or not projected yet.
     */
    long landed = -1;
    float x, y;
    int projectedFrame = -1;
    RescueCue(Block b) {
      block = b;
      started = rewardTime;
    }
  }


  class RcCarMissile extends Bullet {
    ArrayList <PVector> exhaustOffsets = new ArrayList < PVector > ();

    RcCarMissile(PVector loc, int numX) {
      super(loc, 0f, 0f, 0f, numX);
      xSpeed *= .65f;
      ySpeed *= .65f;
      zSpeed *= .65f;
      // Life is numX divided by the same 0.65, rounded up. For example, numX 10 gives 16.
      life = (int) ceil(numX / .65f);
    }

    @Override public int playerShotDamage() {
      return playerBulletDamage() * 2;
    }

    @Override public void update() {
      if (done)
        return;

      PVector previousLoc = loc.copy();
      super.update();

      PVector delta = PVector.sub(loc, previousLoc);
      for (PVector offset : exhaustOffsets) {
        // Offsets are relative to the missile, so shifting them by minus the step keeps each puff
        // fixed in world space. The newest puff goes at index 0, where the missile was, and at
        // most 10 are kept.
        offset.sub(delta);
      }
      exhaustOffsets.add(0, PVector.mult(delta, -1f));
      if (exhaustOffsets.size() > 10)
        exhaustOffsets.remove(exhaustOffsets.size() - 1);
    }

    @Override public void display() {
      pushStyle();
      noStroke();

      pushMatrix();
      translate(loc.x, loc.y, loc.z);

      // The oldest puff is drawn first. Index 9 has alpha 20 and radius 28; index 0 has alpha 110
      // and radius 10.
      for (int i = exhaustOffsets.size() - 1; i >= 0; i--) {
        PVector offset = exhaustOffsets.get(i);
        pushMatrix();
        translate(offset.x, offset.y, offset.z);
        fill(175f, 185f, 195f, 110 - i * 10);
        sphere(10 + i * 2);
        popMatrix();
      }

      rotateY(atan2( - xSpeed, - zSpeed));
      rotateX(atan2(ySpeed, sqrt(xSpeed * xSpeed + zSpeed * zSpeed)));

      fill(200f, 210f, 220f);
      beginShape(QUAD_STRIP);
      for (int i = 0; i <= 10; i++) {
        float angle = TWO_PI * i / 10f;
        vertex(cos(angle) * 10f, sin(angle) * 10f, - 26f);
        vertex(cos(angle) * 10f, sin(angle) * 10f, 26f);
      }
      endShape();

      fill(255f, 155f, 40f);
      beginShape(TRIANGLE_FAN);
      vertex(0f, 0f, - 48f);
      for (int i = 0; i <= 10; i++) {
        float angle = TWO_PI * i / 10f;
        vertex(cos(angle) * 10f, sin(angle) * 10f, - 26f);
      }
      endShape();

      fill(75f, 100f, 115f);
      for (int i = 0; i < 4; i++) {
        pushMatrix();
        rotateZ(i * HALF_PI);
        beginShape(TRIANGLES);
        vertex(8f, 0f, 4f);
        vertex(28f, 0f, 30f);
        vertex(8f, 0f, 26f);
        endShape();
        popMatrix();
      }

      fill(255f, 100f, 20f, 220f);
      beginShape(TRIANGLE_FAN);
      vertex(0f, 0f, 65f);
      for (int i = 0; i <= 10; i++) {
        float angle = TWO_PI * i / 10f;
        vertex(cos(angle) * 8f, sin(angle) * 8f, 26f);
      }
      endShape();

      popMatrix();
      popStyle();
    }
  }

///////////////////////////////////////////////////////
  class RapidBullet {
    PVector loc;
    PVector vel;
    float bulletFinalZ;
    float numX;
    Boolean done;

    /////////////------------------ Constructor ----------------------------///////////////////////////

    RapidBullet(PVector vStart) {
      vel = new PVector(0f, 0f, 150f);
      bulletFinalZ = -2500f;
      // This maps the mouse to about ±154 at the screen edges. For example, mouseX = width gives
      // (width/2) / (width/308) = 154.
      numX = mouseX - (width / 2f);
      numX /= (float) width / 308;
      done = false;

      loc = vStart.copy();

      vel.x = 0f;
      vel.y = 0f;
      vel.z = -100;
      // A misfire adds sideways and vertical spread, but only when the draw lands on zero.
      if (randomBetween(0, lvl.oneInWhatChanceOfMisfiringRapidBullet) == 0) {
        vel.x += randomBetween(-21f, 21f);
        vel.y += randomBetween(-21f, 21f);
      }
    }

    public void update() {
      if (!bossFightInProgress) {
        // Collision is tested before this update's move. One bullet blows up every UAP and
        // airplane whose box holds it, not just the first.
        for (UAP u : UAPs) {
          // UAPs that have not dispatched cannot be hit.
          if (!u.hasDispatched)
            continue;

          if (loc.x > u.loc.x - 120f &&
          loc.x < u.loc.x + 120f &&

          loc.y > u.loc.y - 55f &&
          loc.y < u.loc.y + 55f &&

          loc.z > u.loc.z - 120f &&
          loc.z < u.loc.z + 120f &&
          !u.isBlowedUp && !u.isBlowingUp) {
            if (!u.isBlowingUp2)
              maybePlayShipDestructionSound();

            u.blowUp();
            done = true;
            if (uapCount() == 0)
              endLevel(true, "");
          }
        }

        for (Airplane a : airplanes) {
          if (loc.x > a.loc.x - 120f &&
              loc.x < a.loc.x + 120f &&

              loc.y > a.loc.y - 55f &&
              loc.y < a.loc.y + 55f &&

              loc.z > a.loc.z - 120f &&
              loc.z < a.loc.z + 120f &&
              !a.isBlowedUp && !a.isBlowingUp) {
              a.blowUp();
              done = true;
          }
        }
      } else {
        if (loc.x > boss.loc.x - 120f &&
        loc.x < boss.loc.x + 120f &&

        loc.y > boss.loc.y - 55f &&
        loc.y < boss.loc.y + 55f &&

        loc.z > boss.loc.z - 120f &&
        loc.z < boss.loc.z + 120f &&
          !boss.isBlowedUp && !boss.isBlowingUp) {
          // Each boss hit ends the bullet and costs bossHealthLossPerHit. At zero or below, the
          // boss blows up and the level is won.
          boss.bossHealth -= lvl.bossHealthLossPerHit;
          playSound(sndExplode);
          done = true;
          if (boss.bossHealth <= 0) {
            boss.blowUp();
            endLevel(true, "");
          }
        }
      }
      // Moving -100 in z per update, a bullet starting at z 0 is done after 25 updates.
      loc.add(vel);

      if (loc.z <= bulletFinalZ)
        done = true;
    }
    public void display() {
      pushMatrix();
      translate(loc.x, loc.y, loc.z);
      fill(191);
      drawHeart();
      popMatrix();
    }
  }
}
