import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PShape;
import processing.core.PVector;

public class n0rad extends PApplet {

	enum GameDifficulty {
		EASY(0, "Easy", "rescueBestEasy"),
		REGULAR(1, "Regular", "rescueBestRegular"),
		HARD(2, "Hard", "rescueBestHard");

		final int preference;

		final String label, rescueKey;

		GameDifficulty(int preference, String label, String rescueKey) {
			this.preference = preference;
			this.label = label;
			this.rescueKey = rescueKey;
		}

		/**
		 * Any stored value that matches no preference falls back to REGULAR.
		 */
		public static GameDifficulty fromPreference(int preference) {
			for (GameDifficulty difficulty : GameDifficulty.values())
				if (difficulty.preference == preference)
					return difficulty;

			return REGULAR;
		}

		public GameDifficulty next() {
			GameDifficulty[] choices = values();
			// Cycles in declaration order and wraps, so HARD goes back to EASY.
			return choices[(ordinal() + 1) % choices.length];
		}
	}

	GameDifficulty gameDifficulty;

	n0radTask N0radTask;
	ArrayList<Block> animalBlocks = new ArrayList<Block>();
	Boolean levelPassed = false;
	Boolean levelFailed = false;
	Boolean paused = false;

	PVector player;
	int health = 100;
	float rotY;


	Level lvl;

	ArrayList<uapBullet> uapBullets = new ArrayList();

	PShape uapBullet;
	PShape bossBolt;
	int radius;

	class Cloud {
		int x, y, z, state;
		int sinePhase;

		Cloud(int x, int y, int z, int state) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.state = state;
			sinePhase = randomBetween(0, 360);
		}

		public void update() {
			if (!isOpenSkyLevel()) {
				sinePhase = (sinePhase + 1) % 360;
			}
		}

		public float morphValue() {
			if (!isOpenSkyLevel()) {
				return sineTable[sinePhase % 360];
			}
			// Open-sky clouds blend two adjacent table entries, so a fractional phase such as 10.4
			// gives 60% of entry 10 plus 40% of entry 11. The next index wraps to 0 at the end of
			// the table.
			float phase = (sinePhase + duskTime * 3) % sineTable.length;
			int index = floor(phase);
			return lerp(sineTable[index], sineTable[(index + 1) % sineTable.length], phase - index);
		}

		public void display(float topX, float topZ) {
			if (state == 0)
				return;
			float tgtX = x * lvl.cubeSize + (topX - lvl.drawWidth * lvl.cubeSize);
			float tgtY = y;
			float tgtZ = z * lvl.cubeSize + (topZ - lvl.drawWidth * lvl.cubeSize);
			pushStyle();
			pushMatrix();
			translate(tgtX, tgtY, tgtZ);
			if (isOpenSkyLevel()) {
				// This is the eye distance of Processing's default camera.
				float eyeZ = height / 2f / tan(PI / 6f);
				float distance = sqrt(tgtX * tgtX + tgtY * tgtY + sq(tgtZ - eyeZ));
				// Clouds fade in with distance from the eye: scale 0 at 220 units and full size
				// from 720 units on.
				scale(constrain((distance - 220f) / (1100 - 600), 0, 1));
				noStroke();
				fill(244 - 33, 255 - 29, 255 - 20);
			}
			sphereDetail(6);
			drawIcosahedron(15 + (morphValue()) * (2 * 1.5f));
			popMatrix();
			popStyle();
		}
	}

	float duskTime;
	float[] sineTable;

	class Caldera extends WaveMothership {
		int volleys;
		final float abductionRadius = 1200;

		float beamXOffset, beamZOffset;
		ArrayList<Block> abductionTargets = new ArrayList<Block>();

		public int abductionCapacity() {
			// Capacity is 3 only when randomBetween yields 0, and 2 otherwise.
			return randomBetween(0, 3) == 0 ? 3 : 2;
		}

		public void selectAbductionTargets(float beamXOffset, float beamZOffset) {
			// Earlier targets are cleared first so that no block keeps a stale targeted flag.
			// Because findAnimal skips targeted blocks, each pick is distinct.
			releaseAnimal();
			int capacity = abductionCapacity();
			for (int index = 0; index < capacity; index++) {
				Block target = findAnimal(beamXOffset, beamZOffset);
				if (target == null)
					break;
				target.targeted = true;
				abductionTargets.add(target);
			}
			tgtBlock = abductionTargets.isEmpty() ? null : abductionTargets.get(0);
		}

		public void releaseAbductionTarget(Block target) {
			if (!abductionTargets.remove(target))
				return;
			target.targeted = target.tractorBeaming = false;
			// An animal that is still carried drops back instead of vanishing.
			target.animalReturningToGround = target.hasAnimal();
			tgtBlock = abductionTargets.isEmpty() ? null : abductionTargets.get(0);
		}

		@Override
		public void releaseAnimal() {
			while (!abductionTargets.isEmpty())
				releaseAbductionTarget(abductionTargets.get(abductionTargets.size() - 1));
			super.releaseAnimal();
		}

		@Override
		public void blowUp() {
			releaseAnimal();
			super.blowUp();
		}

		@Override
		public void blowUp2() {
			releaseAnimal();
			super.blowUp2();
		}

		@Override
		public void dispose() {
			releaseAnimal();
			super.dispose();
		}

		public PVector animalGroundPosition(Block animalBlock) {
			return new PVector(
					animalBlock.x * lvl.cubeSize + beamXOffset - lvl.drawWidth * lvl.cubeSize,
					animalBlock.animalActualY() - animalBlock.animalY,
					animalBlock.z * lvl.cubeSize + beamZOffset - lvl.drawDepth * lvl.cubeSize);
		}

		@Override
		public Block findAnimal(float beamXOffset, float beamZOffset) {
			this.beamXOffset = beamXOffset;
			this.beamZOffset = beamZOffset;
			Block best = null;
			float nearest = sq(abductionRadius);
			for (Block animalBlock : animalBlocks) {
				if (!animalBlock.hasAnimal() || animalBlock.targeted
						|| animalBlock.animalReturningToGround || animalBlock.fallingOrFell())
					continue;
				PVector ground = animalGroundPosition(animalBlock);
				// Squared horizontal distance only. With <=, a tie goes to the later block.
				float distance = sq(ground.x - loc.x) + sq(ground.z - loc.z);
				if (distance <= nearest) {
					best = animalBlock;
					nearest = distance;
				}
			}
			return best;
		}

		public boolean validAbductionTarget(Block target) {
			if (target == null || !target.hasAnimal() || target.fallingOrFell())
				return false;
			PVector ground = animalGroundPosition(target);
			if (sq(ground.x - loc.x) + sq(ground.z - loc.z) <= sq(abductionRadius))
				return true;
			else
				return false;
		}

		public void updateAbduction(int dt) {
			// Iterates backwards because a finished abduction removes its target from the list.
			for (int index = abductionTargets.size() - 1; index >= 0; index--)
				updateAbductionTarget(abductionTargets.get(index), dt);
			if (abductionTargets.isEmpty())
				enter(7);
			if (animalCount() == 0)
				endLevel(false, "All animals were abducted.");
		}

		public void updateAbductionTarget(Block target, int dt) {
			PVector ground = animalGroundPosition(target);
			float coreY = loc.y + 115;
			target.tractorBeaming = true;
			target.animalReturningToGround = false;
			// Negative y is upward. Animals rise 0.125 units per ms, or 0.16 in stage 3.
			target.animalY -= dt * (stage() == 3 ? 0.16f : 0.125f);
			// With a 0-to-core gap of 85, a lift of 50 gives progress of about 0.59. The max(1,
			// ...) keeps the divisor positive.
			float progress = constrain(-target.animalY / max(1, ground.y - coreY), 0, 1);
			target.animalBeamX = (loc.x - ground.x) * progress;
			target.animalBeamZ = (loc.z - ground.z) * progress;
			if (progress >= 1) {
				target.hasFrog = target.hasWhale = target.hasSheep = target.hasChicken = target.hasCow = false;
				animals++;
				releaseAbductionTarget(target);
				target.animalBeamX = target.animalBeamZ = target.animalY = 0;
				target.animalReturningToGround = false;
			}
		}

		Caldera() {
			variant = 1;
			variants = new String[] { "Caldera", "Caldera", "Caldera" };
			maxHealth = gameDifficulty == GameDifficulty.HARD ? 4000
					: gameDifficulty == GameDifficulty.EASY ? 2400 : 3400;
			health = maxHealth;
			hasDispatched = true;
			enter(1);
		}

		public int stage() {
			// Above 65% of max health the stage is 1, above 30% it is 2, otherwise 3. On Regular
			// (3400) stage 2 starts at 2210 and stage 3 at 1020.
			return health > maxHealth * 0.65f ? 1 : (health > maxHealth * 0.30f ? 2 : 3);
		}

		@Override
		public void takeBulletDamage(int damage, PVector hitLocation) {
			if (!hasDispatched || phase == 1 || isBlowingUp || isBlowedUp)
				return;
			boolean weakPoint = exposed() && hitLocation.y >= loc.y + 40
					&& abs(hitLocation.x - loc.x) < 220;
			// At least 1 damage always applies. A 10-damage hit gives 15 on the weak point and 2
			// elsewhere.
			int applied = max(1, round(damage * (weakPoint ? 1.5f : 0.2f)));
			health = max(0, health - applied);
			if (phase == 6 || phase == 5) {
				beamDamage += applied;
				// While the beam charges or fires, enough damage cancels it: 225 on Easy and 300
				// otherwise.
				if (beamDamage >= (gameDifficulty == GameDifficulty.EASY ? 225 : 300))
					interruptBeam();
			}
			if (health == 0) {
				releaseAnimal();
				blowUp();
			}
		}

		@Override
		public void update(float beamXOffset, float beamZOffset) {
			int now = millis();
			// dt is capped at 100 ms so a stall cannot skip phases. lastTick advances even while
			// paused, so there is no jump on resume.
			int dt = constrain(now - lastTick, 0, 100);
			lastTick = now;
			if (paused || levelPassed || levelFailed || isBlowingUp || isBlowedUp)
				return;
			this.beamXOffset = beamXOffset;
			this.beamZOffset = beamZOffset;
			boolean hadTargets = !abductionTargets.isEmpty();
			for (int index = abductionTargets.size() - 1; index >= 0; index--) {
				Block target = abductionTargets.get(index);
				if (!validAbductionTarget(target))
					releaseAbductionTarget(target);
			}
			// If every held target became invalid, the boss retreats to the cooldown phase.
			if (hadTargets && abductionTargets.isEmpty()) {
				enter(7);
				return;
			}
			elapsed += dt;
			rotY += dt * 0.0004f;
			visualOpenness = lerp(visualOpenness, exposed() ? 1 : 0, min(1, dt * 0.004f));
			if (phase == 1) {
				// Descends from y -1600 to -200 over 4.5 s.
				loc.set(0, lerp(-1600, -200, constrain(elapsed / 4500.0f, 0, 1)), -1000);
				if (elapsed >= 4500)
					enter(2);
			} else if (phase == 2) {
				loc.lerp(new PVector(sin(rotY) * 360, -200, -1000), min(1, dt * 0.002f));
				if (elapsed >= 1800) {
					lockedAim = PVector.sub(player, loc).normalize().mult(22);
					volleys = 0;
					enter(3);
				}
			} else if (phase == 3) {
				shotTimer -= dt;
				if (shotTimer <= 0) {
					lockedAim = PVector.sub(player, loc).normalize()
							.mult((gameDifficulty == GameDifficulty.EASY ? 21 : 25));
					// Fires 2*stage+3 bolts spaced 4.5 apart, and alternate volleys shift by 1.5.
					// Stage 1 fires 5 bolts.
					for (int index = -stage() - 1; index <= stage()
							+ 1; index++) {
						float offset = index * 4.5f
								+ (volleys % 2 == 0 ? -1.5f : 1.5f);
						uapBullets.add(new uapBullet(loc.copy(), lockedAim.x + offset,
								lockedAim.y, lockedAim.z, 170, N0radTask, bossBolt));
					}
					playPewSound();
					volleys++;
					shotTimer = (stage() == 3 ? 450 : 600) + (gameDifficulty == GameDifficulty.EASY ? 100 : 0);
				}
				if (elapsed >= 2300) {
					selectAbductionTargets(beamXOffset, beamZOffset);
					enter(5);
				}
			} else if (phase == 5) {
				// Aim is locked only on a tick where elapsed has not yet exceeded dt.
				if (elapsed <= dt)
					lockedAim = PVector.sub(player, loc).normalize().mult(23);
				if (elapsed >= 2200)
					enter(6);
			} else if (phase == 6) {
				shotTimer -= dt;
				if (shotTimer <= 0) {
					if (elapsed > 1300)
						lockedAim = PVector.sub(player, loc).normalize().mult(23);
					// Fires five bolts across and four stacked vertically, nine in total.
					for (int index = -2; index <= 2; index++) {
						uapBullets.add(new uapBullet(loc.copy(), lockedAim.x + index * 5,
								lockedAim.y, lockedAim.z, 150, N0radTask, bossBolt));
						if (index != 0)
							uapBullets.add(new uapBullet(loc.copy(), lockedAim.x,
									lockedAim.y + index * 4, lockedAim.z, 150, N0radTask, bossBolt));
					}
					playPewSound();
					shotTimer = (elapsed <= 1300 ? 650 : 900);
				}
				if (tgtBlock != null)
					updateAbduction(dt);
				// The phase is rechecked because updateAbduction may already have switched to
				// phase 7.
				if (phase == 6 && (tgtBlock == null ? elapsed >= 1300 : elapsed >= 7500)) {
					releaseAnimal();
					enter(7);
				}
			} else if (phase == 7 && elapsed >= (stage() == 3 ? 1800 : 2400))
				enter(2);
		}

		@Override
		public String instruction() {
			if (phase == 1)
				return "Caldera incoming!";
			if (phase == 2)
				return "Barrage charging - keep moving!";
			if (phase == 3)
				return "Dodge the spreading volleys!";
			if ((phase == 5 || phase == 6) && tgtBlock != null)
				return "Shoot the glowing underside to save the animals!";
			if (phase == 5)
				return "Reactor charging - shoot the glowing underside to interrupt!";
			if (phase == 6)
				return "Reactor crossfire - move away!";
			return "Reactor exposed - attack the glowing underside!";
		}

		@Override
		public void display() {
			if (isBlowingUp || isBlowingUp2 || isBlowedUp) {
				super.display();
				return;
			}
			for (Block target : abductionTargets)
				drawAbductionBeam(target);
			pushStyle();
			pushMatrix();
			translate(loc.x, loc.y, loc.z);
			scale(1.8f);
			drawMothershipHybrid(this);
			if (phase == 5) {
				noFill();
				stroke(255, 100, 30, 210);
				strokeWeight(3);
				rotateX(HALF_PI);
				float radius = 100
						+ 160 * constrain(elapsed / 2200.0f, 0, 1);
				ellipse(0, 0, radius * 2, radius * 2);
			}
			popMatrix();
			popStyle();
		}

		public void drawAbductionBeam(Block target) {
			if (phase != 5 && phase != 6)
				return;
			PVector start = new PVector(loc.x, loc.y + 115, loc.z);
			PVector end = animalGroundPosition(target);
			PVector axis = PVector.sub(end, start).normalize();
			PVector side = axis.cross(new PVector(0, 0, 1)).normalize();
			PVector up = axis.cross(side).normalize();
			pushStyle();
			noLights();
			noStroke();
			// The translucent cone is drawn without depth writes so it does not hide what lies
			// behind it.
			hint(DISABLE_DEPTH_MASK);
			fill(90, 255, 210, phase == 6 ? 42 : 15);
			beginShape(TRIANGLE_STRIP);
			// 21 steps repeat angle 0 at the end, which closes the strip. The cone widens from 24
			// to 65.
			for (int index = 0; index <= 20; index++) {
				float angle = TWO_PI * index / 20;
				PVector rim = PVector.add(PVector.mult(side, cos(angle)),
						PVector.mult(up, sin(angle)));
				vertex(start.x + rim.x * 24, start.y + rim.y * 24, start.z + rim.z * 24);
				vertex(end.x + rim.x * 65, end.y + rim.y * 65, end.z + rim.z * 65);
			}
			endShape();
			stroke(155, 255, 225, phase == 6 ? 210 : 65);
			strokeWeight(4);
			line(start.x, start.y, start.z, end.x, end.y, end.z);
			hint(ENABLE_DEPTH_MASK);
			popStyle();
			// popStyle does not restore lights, so they are re-enabled here.
			lighting();
		}

	}

}
