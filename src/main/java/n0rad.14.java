import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;

public class n0rad extends PApplet {
	int level = 0;
	Boolean waveAttack = false;

	PeasyCam cam;

	Level[] levels;

	float duskTime;
	PImage level8EclipseSky;
	PImage level8BasaltTexture;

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

		/**
		 * Any stored value that matches no difficulty falls back to REGULAR.
		 */
		public static GameDifficulty fromPreference(int preference) {
			for (GameDifficulty difficulty : values()) {
				if (difficulty.preference == preference) return difficulty;
			}
			return REGULAR;
		}

		public GameDifficulty next() {
			GameDifficulty[] choices = values();
			// The modulo wraps HARD back to EASY.
			return choices[(ordinal() + 1) % choices.length];
		}
	}

	GameDifficulty gameDifficulty;
	PShape ring;
	int radius;

	public void createLevel7() {
		// levels must already hold at least 8 entries. Any existing entry at this index is
		// replaced.
		levels[7] = new Level();
		levels[7].cubeStyle = 6;
		levels[7].cubeSize = 40;
		levels[7].gridWidth = 22 * 8;
		levels[7].gridDepth = 22 * 8;
		levels[7].drawWidth = 32;
		levels[7].drawDepth = 32;
		levels[7].fallingBlocks = false;
		levels[7].blockFallChance = 10000000;
		levels[7].noiseOctaves = 4;
		levels[7].noiseFalloff = 0.5f;
		levels[7].noiseScale = 0.02f;
		levels[7].terrainHeightMultiplier = 400;
		levels[7].terrainSubtractor = -500;
		levels[7].water = true;
		levels[7].waterLevel = 200;
		levels[7].waterWaveAmplitude = 1.8f;
		levels[7].waterWaveSpeed = 2;
		levels[7].showHealths = true;
		levels[7].showAnimals = true;
		levels[7].showAbductions = true;
		levels[7].uaps = 18;
		levels[7].skyhorses = 0;
		levels[7].cows = 0;
		levels[7].chickens = 0;
		levels[7].sheep = 0;
		levels[7].pigs = 0;
		// Only EASY gets its own values here. REGULAR and HARD share the second value. The
		// difficulty is read once when the level is built, so changing it later needs the level
		// recreated.
		levels[7].whales = gameDifficulty == GameDifficulty.EASY ? 36 : 28;
		levels[7].frogs = gameDifficulty == GameDifficulty.EASY ? 24 : 18;
		levels[7].airplanes = 0;
		levels[7].reverseRain = true;
		levels[7].clouds = false;
		levels[7].healths = gameDifficulty == GameDifficulty.EASY ? 8 : 4;
		levels[7].freezes = gameDifficulty == GameDifficulty.EASY ? 1 : 0;
		levels[7].freezeTime = 15;
		levels[7].healthsValue = 25;
		levels[7].emptyBlocks = 0;
		levels[7].heavingGround = false;
		levels[7].flatGround = false;
		levels[7].stickToGround = false;
		levels[7].minUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.03f : 0.05f;
		levels[7].maxUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.06f : 0.08f;
		levels[7].bulletSpeed = 300;
		levels[7].bulletDamage = 75;
		levels[7].bulletDamageVariation = 20;
		levels[7].minUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 100 : 250;
		levels[7].maxUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 300 : 450;
		levels[7].minTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 1.8f : 2.0f;
		levels[7].maxTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 2.3f : 2.5f;
		levels[7].uapBulletDamage = gameDifficulty == GameDifficulty.EASY ? 5 : 7;
		levels[7].uapDecisionCounterMin = gameDifficulty == GameDifficulty.EASY ? 10 : 8;
		levels[7].uapDecisionCounterMax = gameDifficulty == GameDifficulty.EASY ? 18 : 14;
		levels[7].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.EASY ? 5 : 3;
		levels[7].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.EASY ? 2 : 3;
		levels[7].uapAlarmBoxBack = -500;
		levels[7].uapAlarmBoxLeft = -800;
		levels[7].uapAlarmBoxRight = 800;
		levels[7].uapAlarmBoxFront = 1200;
		levels[7].uapAlarmBoxTop = -200;
		levels[7].uapAlarmBoxBottom = 200;
		levels[7].lightingRegular = false;
		levels[7].lightingAmbient = false;
		levels[7].lightingPointed = false;
		levels[7].lightingDirectional = false;
		levels[7].lightingSpot = false;
		levels[7].ambientR = 32;
		levels[7].ambientG = 32;
		levels[7].ambientB = 32;
		levels[7].pointR = 255;
		levels[7].pointG = 0;
		levels[7].pointB = 0;
		levels[7].directionalR = 0;
		levels[7].directionalG = 0;
		levels[7].directionalB = 255;
		levels[7].drawBg = false;
		levels[7].bgColor = 0xFF000024;
		levels[7].backgroundImage = "";
		levels[7].songFile = "level7.mp3";
		levels[7].altWeaponTempIncreasePerShot = 9;
		levels[7].oneInWhatChanceOfMisfiringRapidBullet = 3;
		levels[7].bossSpeed = 0.08f;
		levels[7].bossBulletSpeed = 120.0f;
		levels[7].bossBulletDamage = 10;
		levels[7].bossMissileDamage = 12;
		levels[7].bossHealthLossPerHit = 12;
		levels[7].bossHealth = 300;
		levels[7].bossDecisionCounterMin = 2;
		levels[7].bossDecisionCounterMax = 7;
		levels[7].bossOneInWhatChanceOfDecidingToFire = 6;
		levels[7].bossOneInWhatChanceOfMissingShot = 3;
		levels[7].bossOneInWhatChanceOfSpecialAttack = 5;
	}

	/**
	 * Wave-attack mode reuses level numbers, so the level number alone does not select this sky.
	 */
	public boolean isReverseStormLevel() {
		return !waveAttack && level == 7;
	}

	public void drawLevel7Atmosphere() {
		// beginHUD and endHUD sit inside pushStyle/popStyle so the flat HUD drawing leaves lights
		// and style unchanged for the 3D scene.
		pushStyle();
		cam.beginHUD();
		noLights();
		noStroke();
		rectMode(CORNER);
		ellipseMode(CENTER);

		for (int y = 0; y < height; y += 8) {
			fill(lerpColor(0xff21465f, 0xffa3c4c9, pow(y / (float) height, 0.8f)));
			rect(0, y, width, 8);
		}
		drawLevel7Sun();
		drawReverseStormSky();

		cam.endHUD();
		popStyle();
	}

	public void drawReverseStormSky() {
		for (int shaft = 0; shaft < 5; shaft++) {
			float x = 0.10f + shaft * 0.22f + sin(duskTime * 0.07f + shaft) * 0.025f;
			// Layers go from widest to narrowest at alpha 4 each. Overlap makes the shaft core
			// brightest.
			for (int layer = 5; layer > 0; layer--) {
				fill(126, 217, 211, 4);
				quad((x - layer * 0.012f) * width, height * 0.24f, (x + layer * 0.012f) * width, height * 0.24f,
						(x + layer * 0.028f) * width, height * 0.86f, (x - layer * 0.028f) * width, height * 0.86f);
			}
		}
		for (int i = 0; i < 16; i++) {
			// Adding 100 keeps the operand of % positive, because Java's % keeps the dividend's
			// sign. This holds while duskTime * 0.002 stays below 100. x then stays in -0.4..1.4,
			// so clouds scroll fully off both sides.
			float x = ((duskHash(i, 720) * 1.8f - duskTime * 0.002f + 100.0f) % 1.8f) - 0.4f;
			float y = 0.17f + duskHash(i, 721) * 0.35f;
			drawLateCloud(x, y, 0.38f + duskHash(i, 722) * 0.35f, 0.12f, i,
					lerpColor(0xff567c8d, 0xffe4d8b9, duskHash(i, 723)), 95);
		}
		drawStormSeaHorizon();

		strokeWeight(1);
		for (int i = 0; i < 90; i++) {
			// If duskTime is non-negative, phase stays in [0, 1). The alpha sin(phase * PI) fades
			// each streak in and out across one cycle.
			float phase = (duskHash(i, 725) + duskTime * (0.018f + duskHash(i, 726) * 0.018f)) % 1.0f;
			float x = (duskHash(i, 727) + sin(phase * 5.0f + i) * 0.007f) * width;
			// As phase grows, y moves from 83% up to 17% of the height, so the rain rises.
			float y = (0.83f - phase * 0.66f) * height;
			stroke(162, 228, 223, sin(phase * PI) * 65);
			line(x, y, x + 1, y - height * 0.008f);
		}
		noStroke();
	}

	public void drawStormSeaHorizon() {
		float horizonY = height * 0.79f;
		noStroke();
		for (int y = (int) horizonY; y < height; y += 4) {
			float depth = constrain((y - horizonY) / (height - horizonY), 0, 1);
			fill(lerpColor(0xffa3c4c9, 0xff305b70, sqrt(depth)));
			rect(0, y, width, 4);
		}

		strokeWeight(1);
		for (int band = 0; band < 36; band++) {
			// Band depth stays strictly between 0 and 1. Squaring it bunches the bands toward the
			// horizon for perspective.
			float depth = (band + 1) / 37.0f;
			float y = horizonY + depth * depth * (height - horizonY);
			float drift = duskTime * 0.004f * (0.3f + depth);
			float x = (((duskHash(band, 770) + drift) % 1.4f) - 0.2f) * width;
			float span = width * (0.035f + depth * 0.13f);
			stroke(155, 198, 205, 12 + 22 * depth);
			line(x, y, x + span, y);
		}
		drawLevel7SunReflection(horizonY);
		noStroke();
	}

	public void drawLevel7Sun() {
		// The local radius shadows the field radius. Only the local value is used here.
		float sx = width * 0.32f, sy = height * 0.33f, radius = height * 0.095f;
		noStroke();
		for (int ring = 40; ring > 0; ring--) {
			float size = radius * (2.0f + ring * 0.12f);
			fill(255, 207, 116, 3);
			ellipse(sx, sy, size, size);
		}
		for (int ray = 0; ray < 18; ray++) {
			float angle = TWO_PI * ray / 18.0f + duskTime * 0.006f;
			float reach = radius * (2.5f + 0.5f * sin(ray * 4.7f));
			// The per-vertex fill fades each ray from partly opaque at the disk to alpha 0 at its
			// tip.
			beginShape(TRIANGLES);
			fill(255, 229, 164, 22);
			vertex(sx + cos(angle - 0.07f) * radius, sy + sin(angle - 0.07f) * radius);
			vertex(sx + cos(angle + 0.07f) * radius, sy + sin(angle + 0.07f) * radius);
			fill(255, 225, 150, 0);
			vertex(sx + cos(angle) * reach, sy + sin(angle) * reach);
			endShape();
		}
		for (int ring = 8; ring > 0; ring--) {
			fill(255, 227, 160, 16);
			ellipse(sx, sy, radius * 2 + ring * height * 0.0018f, radius * 2 + ring * height * 0.0018f);
		}
		// Rings go from largest to smallest, so each smaller, paler disk paints over the previous
		// one and the centre is brightest.
		for (int ring = 32; ring > 0; ring--) {
			float fraction = ring / 32.0f;
			fill(lerpColor(0xfffffff3, 0xffffe3a0, fraction * fraction));
			ellipse(sx, sy, radius * 2 * fraction, radius * 2 * fraction);
		}
	}

	public void drawLevel7SunReflection(float horizonY) {
		noStroke();
		for (int band = 0; band < 48; band++) {
			float depth = band / 48.0f;
			float shimmer = sin(band * 2.3f + duskTime * 1.2f);
			// The x of 0.32 * width matches the sun's sx in drawLevel7Sun, so the reflection sits
			// under the sun.
			float x = width * 0.32f + shimmer * width * 0.009f * depth;
			float y = horizonY + depth * depth * (height - horizonY);
			float span = width * (0.015f + depth * 0.12f) * (0.65f + 0.2f * shimmer);
			fill(255, 229, 159, 45 * (1.0f - depth * 0.65f));
			ellipse(x, y, span, height * (0.0015f + depth * 0.002f));
		}
	}

	public void createLevel8() {
		levels[8] = new Level();
		levels[8].fallingBlocks = true;
		levels[8].blockFallChance = 8500;
		levels[8].noiseOctaves = 4;
		levels[8].noiseFalloff = 0.5f;
		levels[8].noiseScale = 0.02f;
		levels[8].terrainHeightMultiplier = 525;
		levels[8].terrainSubtractor = -225;
		levels[8].showHealths = true;
		levels[8].showAnimals = true;
		levels[8].showAbductions = true;
		levels[8].uaps = 50;
		levels[8].skyhorses = 0;
		levels[8].cows = gameDifficulty == GameDifficulty.EASY ? 38 : 35;
		levels[8].chickens = gameDifficulty == GameDifficulty.EASY ? 38 : 35;
		levels[8].sheep = gameDifficulty == GameDifficulty.EASY ? 38 : 35;
		levels[8].pigs = gameDifficulty == GameDifficulty.EASY ? 6 : 4;
		levels[8].whales = 0;
		levels[8].frogs = 0;
		levels[8].airplanes = 0;
		levels[8].reverseRain = false;
		levels[8].clouds = false;
		levels[8].cubeSize = 40;
		levels[8].cubeStyle = 1;
		levels[8].gridWidth = 22 * 8;
		levels[8].gridDepth = 22 * 8;
		levels[8].drawWidth = 32;
		levels[8].drawDepth = 32;
		levels[8].healths = gameDifficulty == GameDifficulty.EASY ? 8 : 4;
		levels[8].freezes = gameDifficulty == GameDifficulty.EASY ? 1 : 0;
		levels[8].freezeTime = 15;
		levels[8].healthsValue = 25;
		levels[8].emptyBlocks = 0;
		levels[8].heavingGround = false;
		levels[8].flatGround = false;
		levels[8].stickToGround = false;
		levels[8].lightingRegular = false;
		levels[8].lightingAmbient = true;
		levels[8].lightingPointed = true;
		levels[8].lightingDirectional = true;
		levels[8].lightingSpot = true;
		levels[8].ambientR = 100;
		levels[8].ambientG = 105;
		levels[8].ambientB = 125;
		levels[8].pointR = 210;
		levels[8].pointG = 95;
		levels[8].pointB = 65;
		levels[8].directionalR = 85;
		levels[8].directionalG = 105;
		levels[8].directionalB = 175;
		levels[8].minUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.03f : 0.05f;
		levels[8].maxUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.06f : 0.08f;
		levels[8].bulletSpeed = 300;
		levels[8].bulletDamage = 75;
		levels[8].bulletDamageVariation = 20;
		levels[8].minUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 200 : 300;
		levels[8].maxUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 350 : 400;
		levels[8].minTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 0.6f : 1.0f;
		levels[8].maxTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 1.0f : 1.45f;
		levels[8].uapBulletDamage = gameDifficulty == GameDifficulty.EASY ? 11 : 12;
		levels[8].uapDecisionCounterMin = gameDifficulty == GameDifficulty.EASY ? 7 : 6;
		levels[8].uapDecisionCounterMax = gameDifficulty == GameDifficulty.EASY ? 9 : 8;
		levels[8].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.EASY ? 3 : 2;
		levels[8].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.EASY ? 2 : 3;
		levels[8].uapAlarmBoxBack = -500;
		levels[8].uapAlarmBoxLeft = -600;
		levels[8].uapAlarmBoxRight = 600;
		levels[8].uapAlarmBoxFront = 1200;
		levels[8].uapAlarmBoxTop = -200;
		levels[8].uapAlarmBoxBottom = 200;
		levels[8].bgColor = 0xFF000000;
		levels[8].water = false;
		levels[8].waterWaveAmplitude = 1.5f;
		levels[8].waterWaveSpeed = 2;
		levels[8].waterLevel = 220;
		levels[8].drawBg = false;
		levels[8].backgroundImage = "";
		levels[8].songFile = "level8.mp3";
		levels[8].altWeaponTempIncreasePerShot = 9;
		levels[8].oneInWhatChanceOfMisfiringRapidBullet = 3;
		levels[8].bossSpeed = 0.08f;
		levels[8].bossBulletSpeed = 120.0f;
		levels[8].bossBulletDamage = 10;
		levels[8].bossMissileDamage = 12;
		levels[8].bossHealthLossPerHit = 12;
		levels[8].bossHealth = 300;
		levels[8].bossDecisionCounterMin = 2;
		levels[8].bossDecisionCounterMax = 7;
		levels[8].bossOneInWhatChanceOfDecidingToFire = 6;
		levels[8].bossOneInWhatChanceOfMissingShot = 3;
		levels[8].bossOneInWhatChanceOfSpecialAttack = 5;
	}

	/**
	 * As with level 7, wave-attack mode excludes this sky even at level 8.
	 */
	public boolean isPandemoniumLevel() {
		return !waveAttack && level == 8;
	}

	public void createLevel8EclipseSky() {
		// These 960x540 dimensions are repeated as literals in drawLevel8Atmosphere, so both
		// places must change together.
		int w = 960;
		int h = 540;
		level8EclipseSky = createImage(w, h, RGB);
		level8EclipseSky.loadPixels();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float u = x / (float) (w - 1);
				float v = y / (float) (h - 1);
				float horizon = pow(constrain(v / 0.78f, 0, 1), 1.5f);
				int c = lerpColor(0xff080e1d, 0xff867876, horizon);

				// Scaling dx by w/h keeps the eclipse disk round on the non-square image.
				float dx = (u - 0.39f) * w / h, dy = v - 0.275f;
				float r = sqrt(dx * dx + dy * dy), radius = 0.155f;
				float angle = atan2(dy, dx), fringe = 1.0f + 0.1f * sin(angle * 3.0f + 0.5f) + 0.05f * sin(angle * 7.0f);
				float outside = max(0, r - radius);
				float halo = exp(-outside / (0.042f * fringe)), broad = exp(-outside / 0.12f) * 0.13f;
				c = lerpColor(c, 0xffb08060, constrain(halo * 0.58f + broad, 0, 0.85f));
				float rim = exp(-abs(r - radius) / 0.0025f);
				float flare = exp(-sq((dx - radius * 0.72f) / 0.015f) - sq((dy + radius * 0.69f) / 0.018f));
				c = lerpColor(c, 0xfff5d8ac, constrain(rim * 0.82f + flare * 0.6f, 0, 1));
				// The disk reaches full darkness within 0.0015 of the radius, which gives a hard
				// edge over the rim glow.
				float disk = constrain((radius - r) / 0.0015f, 0, 1);
				c = lerpColor(c, 0xff090e19, disk);
				float haze = exp(-sq((v - 0.66f) / 0.15f)) * 0.16f;
				c = lerpColor(c, 0xffb4a08c, haze);
				level8EclipseSky.pixels[y * w + x] = c;
			}
		}
		level8EclipseSky.updatePixels();
	}

	public void drawLevel8Atmosphere() {
		// The sky is built once on first draw and then reused.
		if (level8EclipseSky == null) createLevel8EclipseSky();
		pushStyle();
		cam.beginHUD();
		noLights();
		noStroke();
		noTint();
		imageMode(CORNER);
		// Taking the larger ratio makes the sky cover the whole screen and crop the overflow. For
		// 1920x1200 the scale is 2.222, giving a 2133x1200 image offset about -107 px
		// horizontally.
		float skyScale = max(width / 960.0f, height / 540.0f);
		image(level8EclipseSky, (width - 960 * skyScale) * 0.5f, (height - 540 * skyScale) * 0.5f, 960 * skyScale,
				540 * skyScale);
		for (int i = 0; i < 3; i++) {
			float drift = sin(duskTime * 0.018f + i * 2) * 0.035f;
			drawLateCloud(0.19f + i * 0.34f + drift, 0.62f + i * 0.027f, 0.85f, 0.10f,
					810 + i, 0xff3e4354, 32);
		}
		cam.endHUD();
		popStyle();
	}

	public void createLevel8BasaltTexture() {
		// This local height shadows the sketch's height field. Rows 0..511 form the square top
		// face and rows 512..639 form the 128-row side strata.
		int size = 512, height = 640;
		level8BasaltTexture = createImage(size, height, RGB);
		level8BasaltTexture.loadPixels();
		for (int z = 0; z < height; z++)
			for (int x = 0; x < size; x++) {
				// The angle runs from 0 at x = 0 to exactly TWO_PI at x = 511, so the sine
				// patterns also match at both edges.
				float a = TWO_PI * x / (size - 1.0f);
				// The hash wraps x and top-face z at size - 1 so the last column and row repeat
				// the first and the tile joins seamlessly. Side rows (z >= 512) pass raw z, so
				// their grain never repeats.
				float grain = duskHash(x % (size - 1), z < size ? z % (size - 1) : z);
				int c;
				if (z < size) {
					float b = TWO_PI * z / (size - 1.0f);
					float warp = sin(a * 3.0f + sin(b * 2.0f)) + 0.4f * sin(b * 7.0f - a * 2.0f);
					float ash = 0.5f + 0.5f * sin(a * 2.0f - b + warp);
					float grit = sin(a * 41.0f + sin(b * 29.0f)) * sin(b * 37.0f + cos(a * 23.0f));
					c = lerpColor(0xff505360, 0xff7c7c84, constrain(ash * 0.5f + grain * 0.12f + grit * 0.035f, 0, 1));
					float fault = abs(sin(a * 4.0f + b * 3.0f + warp * 1.4f));
					float branch = abs(sin(b * 5.0f - a * 2.0f + 0.8f * sin(a * 5.0f + b)));
					float cut = min(fault, branch + 0.025f);
					// A cut below 0.045 paints a copper vein. Between 0.045 and 0.09 it blends
					// toward a pale edge with a weight of at most 0.09.
					if (cut < 0.045f) {
						float copper = constrain((sin(a * 3.0f - b * 2.0f) - 0.35f) * 1.6f, 0, 1);
						c = lerpColor(c, lerpColor(0xff383b46, 0xffa07f64, copper), 0.45f);
					} else if (cut < 0.09f) c = lerpColor(c, 0xffa29c94, (0.09f - cut) * 2.0f);
				} else {
					// Depth runs from 0 at z = 512 to 1 at z = 639.
					float depth = (z - size) / 127.0f;
					float layer = sin(depth * 43.0f + 0.75f * sin(a * 3.0f) + 0.2f * sin(a * 11.0f));
					c = lerpColor(0xff30313c, 0xff776158, 0.25f + 0.35f * layer + grain * 0.22f);
					if (abs(layer) < 0.10f) c = lerpColor(c, 0xffad8d71, 0.28f);
					if (depth < 0.045f) c = lerpColor(c, 0xffaba399, (1.0f - depth / 0.045f) * 0.55f);
					c = lerpColor(c, 0xff252631, depth * 0.25f);
				}
				level8BasaltTexture.pixels[z * size + x] = c;
			}
		level8BasaltTexture.updatePixels();
	}
}
