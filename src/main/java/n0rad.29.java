import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PShape;
import processing.core.PVector;

public class n0rad extends PApplet {	
	int level = 0;
	Boolean devMode = false;
	final Boolean showHitbox = false;
	Boolean levelPassed = false;
	Boolean levelFailed = false;
	Boolean paused = false;
	Boolean waveAttack = false;
	Level lvl;
	Block[][] blocks;
	ArrayList<uapBullet> uapBullets = new ArrayList<>();
	int gridWidth;
	int gridDepth;
	PShape uap;
	PShape uap2;
	PShape whiteUap;
	PShape whiteUap2;
	PShape uapBullet;
	PShape explosion;
	int terrainStartX;
	int terrainStartZ;
	int terrainEndX;
	int terrainEndZ;
	int tutorialStep;
	float explosionSpeed;

	// interface for generic events callback
	interface n0radListener{
		void onBulletHitUserEvent();
	}

	// explosion particles
	class Particle {
		PVector loc;
		PVector vel;
		float lifespan;
		float size;  // particle size shrinks

		Particle(PVector location) {
			loc = location.copy();
			vel = PVector.random3D();
			vel.mult(random(0.5f, 10));
			lifespan = 255.0f;
			size = randomBetween(5,20);  // Initial size
		}

		public void update() {
			loc.add(vel);
			// Lifespan also serves as alpha. At 5 per frame from 255, a particle is dead after 52
			// frames.
			lifespan -= 5.0f;
			size *= 0.95f;  // Gradually shrink size
		}

		public void display() {
			noStroke();
			fill(255, 127, 0, lifespan);
			pushMatrix();
			translate(loc.x, loc.y, loc.z);
			sphere(size);
			popMatrix();
		}

		public boolean isDead() {
			if (lifespan < 0.0f) {
				return true;
			} else {
				return false;
			}
		}
	}

	class UAP {
		// Fields
		PVector loc, bulletLoc, tgt;
		ArrayList<Particle> particles = new ArrayList<Particle>();
		ArrayList<BlockParticle> blockParticles = new ArrayList<BlockParticle>();
		/**
		 * Written by the executor thread on the first pick and read by the draw thread in
		 * update().
		 */
		volatile Block tgtBlock;
		boolean hasDispatched = false,
			hitSinceLastTarget = false;  // used to respond to having been hit
		Boolean tractorBeamOn = false, idling = false, froze = false, flashing = false, wasBlowingUp = false, isBlowingUp = false, isBlowingUp2 = false, isBlowedUp = false, isAlarmed = false, isUapBulletDispatched = false;
		float speed;
		double uapBulletSpeedX, uapBulletSpeedY, uapBulletSpeedZ;
		float rotY, rotZ, explosionXscale, explosionYscale, explosionZscale,
		explosionAlpha, tractorBeamPower;
		int considerFiringDelay, considerFiringCounter, shipType,health,tractorBeamIntensity, tractorBeamIntensitySpeed, xOffset, zOffset, animals, flashDuration;
		long flashStartTime;
		long flashEndTime;
		n0radListener listener;
		private ScheduledExecutorService exec;

		// Constructors
		UAP(PVector start, n0radListener lstnr) { this(start, lstnr, true); }
		UAP(PVector start, n0radListener lstnr, boolean autoTarget) {
			speed = randomBetween(lvl.minUapSpeed, lvl.maxUapSpeed);
			uapBulletSpeedZ = randomBetween(lvl.minUapBulletSpeed, lvl.maxUapBulletSpeed);
			rotY = randomBetween(0, 360);
			rotZ = randomBetween(0, 360);
			explosionXscale = 0.3f;
			explosionYscale = 0.3f;
			explosionZscale = 0.3f;
			tractorBeamPower = randomBetween(lvl.minTractorBeamPower, lvl.maxTractorBeamPower);
			considerFiringDelay = randomBetween(lvl.uapDecisionCounterMin, lvl.uapDecisionCounterMax);
			considerFiringCounter = considerFiringDelay;
			health = 100;
			tractorBeamIntensity = 127;
			tractorBeamIntensitySpeed = 3;
			animals = 0;
			flashDuration = 100;
			exec = Executors.newSingleThreadScheduledExecutor();
			loc = start.copy();
			shipType = randomBetween(0,2);
			// The first target is picked on the ship's own executor thread after rotY*45 ms, so
			// ships set off at staggered times; rotY 200 waits 9000 ms. Until then update()
			// returns early because tgtBlock is null.
			if (autoTarget)
				pickTargetFuture = exec.schedule(()->{pickNewTarget();}, (long)(rotY*45), TimeUnit.MILLISECONDS);
			listener = lstnr;
		}

		private ScheduledFuture<?> pickTargetFuture;
		public void cancelPick() {
			if (pickTargetFuture != null)
				pickTargetFuture.cancel(false);
		}

		public void dispose() { exec.shutdownNow(); }

		public void pickNewTarget() {
			hitSinceLastTarget = false;
			Block b;
			// Stops a still-pending scheduled first pick from later replacing the target chosen
			// here.
			cancelPick();
			if (tgtBlock != null)
				tgtBlock.targeted = false;
			// Retries random cells until one holds an untargeted animal on a standing, textured
			// block. It loops until such a block exists, so the update paths check
			// allTargetableAnimalsGone() before calling this.
			do {
				int z = randomBetween(0, lvl.gridDepth * 2);
				int x = randomBetween(0, lvl.gridWidth * 2);
				b = blocks[z][x];
			}
			while (!b.hasAnimal() || b.targeted || b.fallingOrFell() || b.textureIndex == -1);
			tgtBlock = b;
			// Claiming the block keeps other ships from choosing the same animal.
			tgtBlock.targeted = true;
		}

		// Methods
		public void takeBulletDamage(int damage, PVector contact) {
			takeDamage(damage);
		}

		public void takeDamage(int damageToTake) {
			if (tutorialActive() && tutorialStep < 13) return;  // don't take any damage!
			if (!hasDispatched) return;  // not dispatched yet
			health -= damageToTake;
			if (health <= 0) {
				if (randomBetween(0,3)==2)
					blowUp2();
				else
					blowUp();
			} else {
				flashing = true;
				flashStartTime = millis();
				triggerFlash();
				playUapDamagedSound();
			}
		}
		public void blowUp() {
			isBlowingUp = true;
			// Releasing the target drops the animal back and lets other ships claim the block.
			if (tgtBlock != null) {
				tgtBlock.targeted=false;
				tgtBlock.tractorBeaming = false;
				tgtBlock.animalReturningToGround = true;
			}

			playExplodeSound();
		}

		public void blowUp2() {
			isBlowingUp2 = true;
			if (tgtBlock != null) {
				tgtBlock.targeted=false;
				tgtBlock.tractorBeaming = false;
				tgtBlock.animalReturningToGround = true;
			}

			triggerFlash();
			playExplode2Sound();
		}

		// Animals on a boat block (style 4) are captured 25 units below the ship.
		public float animalCaptureY(Block animal) {
			return loc.y + (animal.hasBoat && animal.cubeStyle == 4 ? 25 : 0);
		}

		public void update(float xOffset, float zOffset) {
			if (flashing && millis() > flashStartTime + flashDuration)
			flashing = false;
			// flashing is cleared above this return, so a frozen or exploding ship still stops
			// flashing.
			if (froze||isBlowingUp||isBlowingUp2) return;

			if (!hasDispatched && tgtBlock == null)
				return;

			if (tgtBlock != null){
				hasDispatched = true;
				// the ship hovers 300 above the animal's support, or 250 above water
				float tgtX = (tgtBlock.x * lvl.cubeSize - (lvl.drawWidth*lvl.cubeSize - xOffset));
				float tgtY = (tgtBlock.cubeStyle==6) ? tgtBlock.waterY - 250: (lvl.heavingGround)?0:tgtBlock.animalSupportY() - 300f;
				float tgtZ = (tgtBlock.z * lvl.cubeSize - (lvl.drawWidth*lvl.cubeSize - zOffset));
				tgt = new PVector(tgtX,
								  tgtY,
									tgtZ);

				// A falling target makes the ship idle, so on arrival it picks a new target
				// instead of beaming.
				if(tgtBlock.fallingOrFell())
				idling = true;

				// Within 20 units counts as arrived. Otherwise lerp closes the fraction speed of
				// the remaining gap each frame, so 0.05 closes 5% and the approach slows near the
				// target.
				if (PVector.dist(loc, tgt)<20) {
					if (!idling) {
						if(tgtBlock.hasAnimal()) {
							// Outside a wave attack, whales on level 7 rise three times as fast.
							tractorBeamOn = true;
							tgtBlock.tractorBeaming = true;
							// In the tutorial the animal is only lifted while it is more than 100 below the ship.
							if (!tutorialActive() || tgtBlock.animalActualY() > loc.y + 100)
								tgtBlock.animalY -= tractorBeamPower *
									(!waveAttack &&
									level==7 && tgtBlock.hasWhale ? 3 : 1);
							// Lifting lowers animalY, so a smaller y is higher. The animal is
							// captured once it reaches the ship's capture height.
							if (tgtBlock.animalActualY() <= animalCaptureY(tgtBlock)) {
								animals++;
								if (tgtBlock.hasCow) {tgtBlock.hasCow = false;playMooSound();}
								if (tgtBlock.hasChicken) {tgtBlock.hasChicken = false;playBugawwwkSound();}
								if (tgtBlock.hasSheep) {tgtBlock.hasSheep = false;playBaaahSound();}
								if (tgtBlock.hasWhale) {tgtBlock.hasWhale = false; playWhaleSound();}
								if (tgtBlock.hasFrog) {tgtBlock.hasFrog = false; playCroakSound();}
								tractorBeamOn = false;
								tgtBlock.tractorBeaming = false;

								// capture the ship's flag before reseting it, then respond to having been hit
								boolean reactToDeparture = hitSinceLastTarget;
								hitSinceLastTarget = false;

								if (allTargetableAnimalsGone()) {
									idling = true;
									// fail when no animals remain
									if (!levelFailed && animalCount()==0) {
										endLevel(false,"All animals were abducted.");
									}
								} else {
									pickNewTarget();
									if (reactToDeparture)
										playShipDepartureReaction();
								}
							}
						}
					} else {
						if (!allTargetableAnimalsGone() ) {
							idling = false;
							pickNewTarget();
						}
					}
				} else {
					loc.lerp(tgt, speed);
				}
			}

			// Rotation amount
			rotY += 0.25f;
			if (rotY > 360) {
				rotY -= 360;
			}
			rotZ += 0.25f;
			if (rotZ > 360) {
				rotZ -= 360;
			}

			// Tractor beam counter
			tractorBeamIntensity += tractorBeamIntensitySpeed;
			// Starting at 127 with a step of 3, the intensity swings between 127 and 256,
			// reversing whenever it leaves 128..255.
			if (tractorBeamIntensity > 255 || tractorBeamIntensity < 128) {
				tractorBeamIntensitySpeed *= -1;
			}

			// Consider if you want to fire bullet
			Boolean amIinTargetableRange = (this.loc.x > lvl.uapAlarmBoxLeft && this.loc.x < lvl.uapAlarmBoxRight &&
											this.loc.y > lvl.uapAlarmBoxTop  &&  this.loc.y < lvl.uapAlarmBoxBottom &&
											this.loc.z > lvl.uapAlarmBoxBack && this.loc.z < lvl.uapAlarmBoxFront);
			if (!isAlarmed) {
				if (!levelPassed && !levelFailed && amIinTargetableRange) {
					isAlarmed = true;
				} else {
					isAlarmed = false;
				}
			} else { // isAlarmed
				// While alarmed, the fire check runs once every considerFiringDelay frames.
				// Leaving the alarm box clears the alarm only at that check.
				considerFiringCounter--;

				if (considerFiringCounter == 0) {
					considerFiringCounter = considerFiringDelay;

					if (!levelPassed && !levelFailed && amIinTargetableRange) {
						// A damaged ship draws from one fewer outcome, so it is slightly more
						// likely to fire.
						if (randomBetween(0, lvl.uapOneInWhatChanceOfDecidingToFire - (health<100?1:0)) == 0) {
							boolean deliberatelyMiss = randomBetween(0, lvl.uapOneInWhatChanceOfMissingShot) == 0;
							PVector velocity = aimedUapBulletVelocity(this.loc, (float) uapBulletSpeedZ, deliberatelyMiss);
							// No aim velocity means no shot this cycle; the counter has already
							// been reset.
							if (velocity == null) {
								return;
							}
							uapBulletSpeedX = velocity.x;
							uapBulletSpeedY = velocity.y;
							uapBullets.add(new uapBullet(this.loc, uapBulletSpeedX, uapBulletSpeedY, uapBulletSpeedZ, 100, listener, n0rad.this.uapBullet));
							playPewSound();
						}
					} else {
						isAlarmed = false;
					}
				}
			}
		}

		public boolean shouldDisplay() {
			if (!hasDispatched) return false;
			int BUFFER = 60;
			// The explosion only advances inside display(), so an exploding ship is always drawn.
			// Otherwise an off-screen explosion would never finish and isBlowedUp would never be
			// set.
			if (isBlowingUp||isBlowingUp2)
				return true;

			float gridX = mapPositionX() + loc.x / lvl.cubeSize;
			float gridZ = mapPositionZ() + loc.z / lvl.cubeSize;

			// are we in the view bounds? Then draw
			float marginX = BUFFER / (float)lvl.cubeSize;
			float marginZ = BUFFER / (float)lvl.cubeSize;
			// Positions are compared in grid cells. The 60-unit margin is 0.6 of a cell when
			// cubeSize is 100.
			if (gridX >= terrainStartX - 0.5f - marginX && gridX <= terrainEndX - 0.5f + marginX &&
				gridZ >= terrainStartZ - 0.5f - marginZ && gridZ <= terrainEndZ - 0.5f + marginZ) {
				return true;
			}

		    return false;
		}

		public void display() {
			if(!shouldDisplay())
			return;

			float halfWidth = 40;

			collectShipAudio(this);
			pushMatrix();
			translate(loc.x , loc.y, loc.z);
			noStroke();
			if (showHitbox)
				box(120, 55, 120);

			if (!isBlowingUp&&!isBlowingUp2) {
				pushMatrix();
				if (shipType==0) {
					scale(1.66f, 0.5f, 1.66f);
					textSize(32);
					fill(255, 255, 255, 64);
					rect(0 - halfWidth, -100, 80, 30, 5);
					fill(getHealthColor(), 127);
					// Health 0..100 maps to a bar 0..70 wide, so 50 gives 35. The bar is drawn 5
					// units nearer than its backdrop.
					float uapHealthWidth = map(health, 0, 100, 0, 70);
					translate(0, 0 , 5);
					rect(5 - halfWidth, -95, uapHealthWidth, 20, 5);
					translate(0, 0, -5);
					pushStyle();
					textAlign(CENTER, BASELINE);
					uiText(health, 0, -105);
					popStyle();
					rotateY(rotY);
					if (flashing) {
						shape(whiteUap, 0, 0);
					} else {
						shape(uap, 0, 0);
					}
				}
				else {
					textSize(32);
					fill(255, 255, 255, 64);
					rect(0 - halfWidth, -100, 80, 30, 5);
					fill(getHealthColor(), 127);
					float uapHealthWidth = map(health, 0, 100, 0, 70);
					translate(0, 0 , 5);
					rect(5 - halfWidth, -95, uapHealthWidth, 20, 5);
					translate(0, 0, -5);
					pushStyle();
					textAlign(CENTER, BASELINE);
					uiText(health, 0, -105);
					popStyle();
					rotateY(rotY);
					rotateX(rotZ);
					if (flashing) {
						shape(whiteUap2, 0, 0);
					} else {
						shape(uap2, 0, 0);
					}
				}
				if (devMode) {
					String alarmed = isAlarmed?"Alarmed":"";
					uiText(alarmed, 0, -160);
					uiText(loc.x, 0, -130);
					uiText(loc.y, 0, -100);
					uiText(considerFiringCounter, 0, -200);
				}

				popMatrix();
			}

			// wasBlowingUp makes the burst spawn only once, on the first exploding frame.
			if (!wasBlowingUp && isBlowingUp) {
				for (int i = 0; i < 50; i++) {
					particles.add(new Particle(new PVector()));
				}
			}
			if (!wasBlowingUp && isBlowingUp2) {
				for (int i = 0; i < 70; i++) {
					blockParticles.add(new BlockParticle(new PVector()));
				}
			}
			if (!wasBlowingUp && (isBlowingUp || isBlowingUp2)) {
				isUapBulletDispatched = false;
				explosionAlpha = 80;
				wasBlowingUp = true;
			}
			if (isBlowingUp) {
				// Walking backwards lets dead particles be removed without skipping the next one.
				for (int i = particles.size() - 1; i >= 0; i--) {
					Particle p = particles.get(i);
					if (!paused) {
						p.update();
					}
					p.display();
					if (p.isDead()) {
						particles.remove(i);
					}
				}
			} else if (isBlowingUp2) {
				for (int i = blockParticles.size() - 1; i >= 0; i--) {
					BlockParticle p = blockParticles.get(i);
					if (!paused) {
						p.update();
					}
					p.display();
					if (p.isDead()) {
						blockParticles.remove(i);
					}
				}
			}

			// When the alien is targeting an animal and dragging it up, show a beam from the UAP
			if (!isBlowingUp && !isBlowingUp2) {
				if (!isBlowedUp && tgtBlock != null && tgtBlock.tractorBeaming)	{
					blendMode(ADD);
					fill(tractorBeamIntensity * 0.66f, tractorBeamIntensity * 0.75f, 0f, 100f);
					pushMatrix();
					translate(0, 25, 0);
					drawCylinder(5, 33, 275, 6);
					popMatrix();
					// resetters
					blendMode(BLEND);
					fill(255, 255, 255, 255);
				}
			} else {
				// Each unpaused frame widens the explosion by explosionSpeed. From 0.3 at a speed
				// of 0.05 it passes 2 after about 35 frames. The ship then stays isBlowedUp and
				// its beam is never drawn again.
				if (!paused) {
					explosionXscale += explosionSpeed;
					explosionYscale += explosionSpeed * 0.67f;
					explosionZscale += explosionSpeed;
					explosionAlpha -= 2;
				}
				scale(explosionXscale,explosionYscale,explosionZscale);
				shape(explosion, 0, 0);
				if (explosionXscale > 2) {
					wasBlowingUp = false;
					isBlowingUp = false;
					isBlowingUp2 = false;
					isBlowedUp = true;
					explosionXscale = 0.2f;
					explosionYscale = 0.2f;
					explosionZscale = 0.2f;
				}
			}
			popMatrix();
		}

		public int getHealthColor() {
			int g;
			int r;
			// Below 50, red stays full while green rises; above 50, green stays full while red
			// falls. Health 75 gives red 127 and green 255, and 50 gives yellow.
			int tmpHealth = constrain(health,0,100);
			if (tmpHealth < 50) {
				r = 255;
				g = parseInt(map(tmpHealth, 0, 50, 0, 255));
			} else {
				r = parseInt(map(tmpHealth, 50, 100, 255, 0));
				g = 255;
			}
			return color(r, g, 0);
		}
	}

	class Star {
		float x, y, z;

		Star() {
			x = random(-width, width);
			y = random(-height, height);
			z = random(width);
		}

		public void update() {
			z = z - 10;
			// Stars respawn at the far depth before z reaches 0, which keeps x / z from growing
			// huge near the viewer.
			if (z < 1) {
				z = width;
				x = random(-width, width);
				y = random(-height, height);
			}
		}

		public void display(PGraphics pg) {
			float sx = map(x / z, 0, 1, 0, width);
			float sy = map(y / z, 0, 1, 0, height);
			// Near stars are drawn up to 12 wide and far ones 1 wide.
			float r = map(z, 0, width, 12, 1);
			pg.fill(255);
			pg.noStroke();
			pg.ellipse(sx, sy, r, r);
		}
	}

}
