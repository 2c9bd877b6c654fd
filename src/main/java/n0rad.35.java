import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PShape;
import processing.core.PVector;

public class n0rad extends PApplet {
  boolean attractActive = false;
  float attractAimX;
  float attractAimY;
  Boolean devMode = false;
  final Boolean showHitbox = false;
  Boolean levelPassed = false;
  Boolean levelFailed = false;
  Boolean paused = false;
  PVector player;
  int health = 100;
  Level lvl;
  UAP[] UAPs;
  ArrayList<Airplane> airplanes = new ArrayList<Airplane>();
  Skyhorse[] skyhorses;
  boolean full360Controls = true;
  PShape explosion;
  PShape quaddieBolt;
  PShape boostedBolt;
  PShape pigBolt;
  PShape bossBolt;
  float pitch;
  float yaw;
  float explosionSpeed;

  class Particle {
    PVector loc;
    PVector vel;
    float lifespan;
    float size;

    Particle(PVector location) {
      loc = location.copy();
      vel = PVector.random3D();
      vel.mult(random(0.5f, 10));
      lifespan = 255;
      size = randomBetween(5, 20);
    }

    public void update() {
      loc.add(vel);
      // Starting at 255 and losing 5 a frame, lifespan first drops below zero on the 52nd update.
      // It also sets the fill alpha.
      lifespan -= 5;
      size *= 0.95f;
    }

    public void display() {
      noStroke();
      fill(255, 127, 0, lifespan);
      pushMatrix();
      translate(loc.x, loc.y, loc.z);
      sphere(size);
      popMatrix();
    }

    // is particle done, i.e., lifespan has dropped below zero?
    public boolean isDead() {
      if (lifespan < 0) {
        return true;
      } else {
        return false;
      }
    }
  }

  class Bullet {
    PVector loc;
    float xSpeed;
    float ySpeed;
    float zSpeed;
    boolean done = false;
    boolean userFired = false;
    int life;
    UAP rcCarTarget;

    Bullet(PVector startLoc, float xSpd, float ySpd, float zSpd, int life) {
      this.loc = startLoc.copy();
      this.life = life;
      // An all-zero speed marks a shot fired by the player. Its direction is worked out here, and
      // any non-zero speed is used as given.
      if (xSpd == 0 && ySpd == 0 && zSpd == 0) {
        this.userFired = true;
        // This is the mouse offset from the screen centre, scaled so the full width spans 308
        // units. With width 1280 and mouseX 1280, xSpeed is 640/(1280/308) = 154 before the speed
        // scaling.
        this.xSpeed = (mouseX - width/2.0f)/ (width / 308.0f);
        this.ySpeed = (mouseY - height/2.0f)/ (height / 172.0f);
        // calculate bullet speed to match bulletSpeed setting (base config for 150)
        xSpeed *= lvl.bulletSpeed / 150.0f;
        ySpeed *= lvl.bulletSpeed / 150.0f;
        this.zSpeed = -lvl.bulletSpeed;
        // With 360 controls, the mouse aim is replaced by the camera angles. For example, pitch 0
        // and yaw 0 give (0, 0, -bulletSpeed).
        if (full360Controls && !attractActive) {
          // calculate bullet speed to match psi (pitch) yaw (rotation) angles
          xSpeed = -cos(pitch) * sin(yaw) * lvl.bulletSpeed;
          ySpeed = sin(pitch) * lvl.bulletSpeed;
          zSpeed = -cos(pitch) * cos(yaw) * lvl.bulletSpeed;
        }
        // Only x and y are replaced here. zSpeed keeps the value set earlier.
        if (attractActive) {
          // Fire in the camera forward direction.
          xSpeed = attractAimX * lvl.bulletSpeed;
          ySpeed = attractAimY * lvl.bulletSpeed;
        }
        PVector velocity = new PVector(xSpeed, ySpeed, zSpeed);
        // The search reaches as far as the bullet can fly before its life runs out.
        this.rcCarTarget = rcCarAimTarget(loc, velocity, life * velocity.mag());
        // A strength of 1 turns the shot fully onto the target in the first frame.
        guideRcCarShot(1.0f);
      } else {
        this.xSpeed = xSpd;
        this.ySpeed = ySpd;
        this.zSpeed = zSpd;
      }
    }

    public void guideRcCarShot(float strength) {
      if (rcCarTarget == null) return;
      // Homing stops for good once the target is gone or not yet dispatched.
      if (!rcCarTarget.hasDispatched || rcCarTarget.isBlowedUp || rcCarTarget.isBlowingUp || rcCarTarget.isBlowingUp2) {
        rcCarTarget = null;
        return;
      }

      PVector velocity = new PVector(xSpeed, ySpeed, zSpeed);
      float speed = velocity.mag();
      PVector desired = PVector.sub(rcCarTarget.loc, loc);
      // Homing also stops when the target is level with or behind the bullet, so the shot never
      // turns back and never normalizes a zero vector.
      if (desired.magSq() == 0 || desired.dot(velocity) <= 0) {
        rcCarTarget = null;
        return;
      }

      desired.normalize().mult(speed);
      // The blend only changes the direction. The magnitude is set back to the original speed.
      velocity.lerp(desired, strength).normalize().mult(speed);
      xSpeed = velocity.x;
      ySpeed = velocity.y;
      zSpeed = velocity.z;
    }

    // Fraction of this frame's step at which the bullet enters the box, or infinity if it misses
    public float hitTime(PVector target, float hw, float hh, float hd) {
      float tMin = 0;
      float tMax = 1;
      for (int i = 0; i < 3; i++) {
        float p = i == 0 ? loc.x : i == 1 ? loc.y : loc.z;
        float v = i == 0 ? xSpeed : i == 1 ? ySpeed : zSpeed;
        float c = i == 0 ? target.x : i == 1 ? target.y : target.z;
        float e = i == 0 ? hw : i == 1 ? hh : hd;
        // A bullet with no speed on this axis never leaves its slab, so it can only hit if it is
        // already inside it.
        if (v == 0) {
          if (p < c - e || p > c + e) return Float.POSITIVE_INFINITY;
        } else {
          float t1 = (c - e - p) / v;
          float t2 = (c + e - p) / v;
          tMin = max(tMin, min(t1, t2));
          tMax = min(tMax, max(t1, t2));
          // The time windows on the axes do not overlap, so no point of this step is inside the
          // box on all three axes.
          if (tMin > tMax) return Float.POSITIVE_INFINITY;
        }
      }
      // This returns 0 when the bullet starts the frame already inside the box.
      return tMin;
    }

    public int playerShotDamage() {
      return playerBulletDamage();
    }

    public void update() {
      if (done) return;
      // Each frame the shot turns 18% of the way toward its target.
      guideRcCarShot(0.18f);

      float nearestT = Float.POSITIVE_INFINITY;
      UAP hitUap = null;
      Airplane hitAirplane = null;
      Skyhorse hitSkyhorse = null;

      for (UAP u : UAPs) {
        if (u.hasDispatched && !u.isBlowedUp && !u.isBlowingUp && !u.isBlowingUp2) {
          float scale = u instanceof Caldera ? 5.4f : u instanceof WaveMothership ? 3 : 1;
          float t = hitTime(u.loc, 120 * scale, 55 * scale, 120 * scale);
          if (t < nearestT) {
            nearestT = t;
            hitUap = u;
          }
        }
      }

      for (Airplane a : airplanes) {
        if (!a.isBlowedUp && !a.isBlowingUp) {
          float t = hitTime(a.loc, 120, 55, 120);
          if (t < nearestT) {
            nearestT = t;
            hitAirplane = a;
            // A nearer hit of a later kind clears the earlier pick, so at most one target is hit.
            hitUap = null;
          }
        }
      }

      // The skyhorses array is read only when the level has skyhorses.
      if (lvl.skyhorses > 0) {
        for (Skyhorse s : skyhorses) {
          if (!s.isBlowedUp && !s.isBlowingUp) {
            float t = hitTime(s.loc, 120, 55, 120);
            if (t < nearestT) {
              nearestT = t;
              hitSkyhorse = s;
              hitAirplane = null;
              hitUap = null;
            }
          }
        }
      }

      // The bullet moves only as far as the impact point, and that location is passed on as the
      // hit position.
      float travel = nearestT == Float.POSITIVE_INFINITY ? 1 : nearestT;
      loc.x += xSpeed * travel;
      loc.y += ySpeed * travel;
      loc.z += zSpeed * travel;

      if (nearestT != Float.POSITIVE_INFINITY) {
        done = true;
        if (hitUap != null) {
          // Enemy shots deal 75% of the level damage, but never less than 1. For example, 10
          // becomes round(7.5) = 8, and 1 becomes 1.
          int damage = userFired ? playerShotDamage() : max(1, round(lvl.bulletDamage * 0.75f));
          if (userFired) applyPlayerBulletHit(hitUap, damage, loc);
          else hitUap.takeBulletDamage(damage, loc);
          // The level is won when the last UAP is gone, unless it has already failed.
          if (uapCount() == 0 && !levelFailed) endLevel(true, "");
        } else if (hitAirplane != null) {
          hitAirplane.blowUp();
        } else if (hitSkyhorse != null) {
          hitSkyhorse.blowUp();
        }
        return;
      }

      // Life only counts down on frames without a hit.
      life -= 1;
      if (life <= 0) done = true;
    }

    public void display() {
      PShape model = userFired ? (weaponBoostActive() ? boostedBolt : quaddieBolt) : pigBolt;
      drawBolt(model, loc, xSpeed, ySpeed, zSpeed);
    }
  }

  class Boss {
    PShape shape;
    PVector loc;
    PVector bulletLoc;
    PVector targetLoc;
    ArrayList<Particle> particles = new ArrayList<Particle>();
    Boolean idling = false;
    Boolean wasBlowingUp = false;
    Boolean isBlowingUp = false;
    Boolean isBlowedUp = false;
    Boolean isBulletDispatched = false;
    float speed;
    float bulletSpeedX; //actual speed, decided at runtime, not in Level instantiation
    float bulletSpeedY; //actual speed, decided at runtime, not in Level instantiation
    float bulletSpeedZ; //actual speed, decided at runtime, not in Level instantiation
    float explosionXscale;
    float explosionYscale;
    float explosionZscale;
    float explosionAlpha;

    float noiseTimeX;
    float noiseTimeZ;
    float noiseSpeed;
    float minX, maxX;
    float minZ, maxZ;
    float baseY;
    float rotationSpeed;
    float bobSpeed;
    float bobHeight;


    float rotY;            // current Y-axis rotation (saucer pirouette)

    int bossId;
    int bossHealth;
    int considerFiringDelay;
    int considerFiringCounter;

    Boss(int bossNumber) {
      speed = lvl.bossSpeed;
      bulletSpeedZ = lvl.bossBulletSpeed;

      explosionXscale = 0.3f;
      explosionYscale = 0.3f;
      explosionZscale = 0.3f;

      noiseTimeX = random(1000);
      noiseTimeZ = random(2000);
      noiseSpeed = 0.01f;
      minX = -800;
      maxX =  800;
      minZ = -800;
      maxZ =  800;
      baseY = -150;
      rotationSpeed = 0.2f;
      bobSpeed = random(0.1f, 0.3f);
      bobHeight = 20;
      rotY = randomBetween(0.0f, 100.0f);


      considerFiringDelay = randomBetween(lvl.bossDecisionCounterMin, lvl.bossDecisionCounterMax);
      considerFiringCounter = considerFiringDelay;
      bossId = bossNumber;
      bossHealth = lvl.bossHealth;

      // The boss starts far above the scene and drifts toward baseY through the lerp in update.
      loc = new PVector(0, -5000, 0);
      shape = createUfoShape();
    }

    public void blowUp() {
      isBlowingUp = true;
    }

    public void update() {
      // Pirouette around the Y (vertical) axis — saucer-style spin
      rotY += rotationSpeed;
      if (rotY > 360) rotY -= 360;

      // Bob slightly on Y for a floating feel
      loc.y += sin(frameCount * bobSpeed) * bobHeight;

      // Calculate noise offsets (different seeds for each axis)
      noiseTimeX += noiseSpeed;
      noiseTimeZ += noiseSpeed;

      // Get Perlin noise values (0..1)
      float noiseValX = noise(noiseTimeX);
      float noiseValZ = noise(noiseTimeZ);
      // Noise values from 0 to 1 map to target positions from -800 to 800 on each axis.
      float destX = map(noiseValX, 0, 1, minX, maxX);
      float destZ = map(noiseValZ, 0, 1, minZ, maxZ);

      targetLoc = new PVector(destX, baseY, destZ);
      // lerp to destination
      loc.lerp(targetLoc, speed);

      if (!isBulletDispatched && !levelFailed) {
        considerFiringCounter--;
        // The counter resets each time it reaches zero, whether or not a shot is fired.
        if (considerFiringCounter == 0) {
          considerFiringCounter = considerFiringDelay;
          if (randomBetween(0, lvl.bossOneInWhatChanceOfDecidingToFire) == 0 &&
            randomBetween(0, lvl.bossOneInWhatChanceOfSpecialAttack) != 0) { // chance to actually dispatch the bullet, not on 0
            // fire a bullet - initialize location and trajectory incl. speed here
            bulletLoc = loc.copy();

            // calculate time to arrive for adjusting bullet speed
            int zSteps = (int) ((player.z-bulletLoc.z)/bulletSpeedZ) + 1;

            if (randomBetween(0, lvl.bossOneInWhatChanceOfMissingShot) == 0) {
              // something might be off grid, miss by a little
              bulletSpeedX = bulletLoc.x/ -zSteps + randomBetween(-0.25f, 0.25f);
              bulletSpeedY = bulletLoc.y/ -zSteps + randomBetween(-0.25f, 0.25f);
            } else {
              bulletSpeedX = bulletLoc.x/ -zSteps;
              bulletSpeedY = bulletLoc.y/ -zSteps;
            }

            isBulletDispatched = true;
          }
        }
      } else if (isBulletDispatched) {
        // bullet is in flight, move it 
        bulletLoc.x += bulletSpeedX;
        bulletLoc.y += bulletSpeedY;
        bulletLoc.z += bulletSpeedZ;
        // check for "collision"
        if (bulletLoc.x > -250 && bulletLoc.x < 250 && bulletLoc.y > -100 && bulletLoc.y < 100 && bulletLoc.z > 750 && bulletLoc.z < 50) {
          playOwSound();
          triggerFlashRed();
          triggerShake();
          if (!levelPassed) decreasePlayerHealth(lvl.bossBulletDamage);
          isBulletDispatched = false;
          if (health == 0) endLevel(false, "Your vehicle was destroyed.");
        }
        // Retiring the bolt lets the boss consider firing again.
        if (bulletLoc.z > 1000) {
          isBulletDispatched = false;
        } 
      }
    }



    public void display() {
      // Culling
      if ((loc.z < -lvl.drawDepth * lvl.cubeSize) || (loc.z > lvl.drawDepth * lvl.cubeSize) || (loc.x < -lvl.drawWidth * lvl.cubeSize) || (loc.x > lvl.drawWidth * lvl.cubeSize)) {
        if (!isBlowingUp) {
          return;
        }
      }
      pushMatrix();
      translate(loc.x, loc.y, loc.z);
      noStroke();
      if (showHitbox) {
        box(320, 255, 320);
      }
      if (!isBlowingUp) {
        pushMatrix();
        rotateY(rotY);          // pirouette around the Y axis
        scale(1.66f, 0.5f, 1.66f);
        shape(shape, 0, 0);
        if (devMode) {
          textSize(32);
          text(loc.x, 0, -130);
          text(loc.y, 0, -100);
          text(considerFiringCounter, 0, -200);
        }
        popMatrix();
      }
      // This is one-time setup on the first exploding frame. The particles start at the boss,
      // because the matrix is already translated to its location.
      if (!wasBlowingUp && isBlowingUp) {
        for (int i = 0; i < 50; i++) {
          particles.add(new Particle(new PVector()));
        }
        isBulletDispatched = false; // stops firing on blow up
        explosionAlpha = 80;
        wasBlowingUp = true;
      }
      if (isBlowingUp) {
        // Iterating backward keeps remove(i) from skipping the next particle.
        for (int i = particles.size()-1; i >= 0; i--) {
          Particle p = particles.get(i);
          if (!paused) p.update();
          p.display();
          if (p.isDead()) {
            particles.remove(i);
          }
        }
        // While paused, the explosion is still drawn but does not grow or fade.
        if (!paused) {
          explosionXscale += explosionSpeed;
          explosionYscale += explosionSpeed * 0.67f;
          explosionZscale += explosionSpeed;
          explosionAlpha -= 2.5f;
        }
        pushMatrix();
        scale(explosionXscale, explosionYscale, explosionZscale);
        explosion.setFill(color(255, 128, 0, explosionAlpha));
        explosion.setStroke(false);

        shape(explosion, 0, 0);
        popMatrix();

        // Turn off explosion effect if explosion's scale is greater than the implicit maximum size
        if (explosionXscale > 2.0f) {
          wasBlowingUp = false;
          isBlowingUp = false;
          isBlowedUp = true;
          explosionXscale = 0.2f;
          explosionYscale = 0.2f;
          explosionZscale = 0.2f;
        }
        directionalLight(255, 127, 0, loc.x, 0, loc.z);
      }
      popMatrix();
      // The bolt is drawn after popMatrix because bulletLoc is in world coordinates.
      if (isBulletDispatched) {
        drawBolt(bossBolt, bulletLoc, bulletSpeedX, bulletSpeedY, bulletSpeedZ);
      }
    }

    public PShape createUfoShape() {
      PShape s = createShape(GROUP);

      // Saucer disc
      PShape saucer = createShape(ELLIPSE, 0, 0, 300, 100);
      saucer.setFill(color(180));
      saucer.setStroke(false);
      saucer.translate(0, 0, 0);

      s.addChild(saucer);

      // Small dome on top
      PShape dome = createShape(SPHERE, 60);
      dome.setFill(color(200, 200, 255));
      dome.setStroke(false);
      dome.translate(0, -30, 0);

      s.addChild(dome);

      // Navigation lights along the rim (optional cosmetic)
      for (int i = 0; i < 12; i++) {
        float angle = TWO_PI * i / 12.0f;

        float x = cos(angle) * 140;
        float z = sin(angle) * 140;

        PShape light = createShape(SPHERE, 10);
        light.setFill(color(
          random(200, 255), 
          random(50, 150), 
          0 // yellow-orange glow
          ));
        light.setStroke(false);
        light.translate(x, 0, z);
        s.addChild(light);
      }

      return s;
    }
  }

  class BlockParticle {
    PVector loc;
    PVector vel;
    float lifespan;
    float size;
    float angleX;
    float angleY;
    float angleZ;
    float angleXmomentum;
    float angleYmomentum;
    float angleZmomentum;

    BlockParticle(PVector location) {
      loc = location.copy();
      vel = PVector.random3D();
      vel.mult(random(0.5f, 10));
      lifespan = 255;
      size = randomBetween(5, 20);
      angleXmomentum = random(0.15f, 0.4f);
      angleYmomentum = random(0.15f, 0.4f);
      angleZmomentum = random(0.15f, 0.4f);
    }

    public void update() {
      loc.add(vel);
      lifespan -= 5;
      size *= 0.95f;
      angleX += angleXmomentum;
      angleY += angleYmomentum;
      angleZ += angleZmomentum;
    }

    public void display() {
      noStroke();
      fill(255, 127, 0, lifespan);
      pushMatrix();
      translate(loc.x, loc.y, loc.z);
      angleX += angleXmomentum;
      angleY += angleYmomentum;
      angleZ += angleZmomentum;
      rotateX(angleX);
      rotateY(angleY);
      rotateZ(angleZ);
      box(size*4);
      popMatrix();
    }

    // is particle done, i.e., lifespan has dropped below zero?
    public boolean isDead() {
      if (lifespan < 0) {
        return true;
      } else {
        return false;
      }
    }
  }
}
