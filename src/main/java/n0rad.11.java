import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PImage;
import processing.opengl.PGL;

public class n0rad extends PApplet {
	// Game
	int level = 0; // start at 0
	Boolean waveAttack = false;

	PeasyCam cam;
	Level[] levels;
	Level lvl;

	int terrainStartX;
	int terrainStartZ;
	int terrainEndX;
	int terrainEndZ;

	Block[][] blocks;

	float duskTime;

	PImage highlandSky;
	PImage[] fractureGroundTextures;

	GameDifficulty gameDifficulty;

	enum GameDifficulty {
		EASY(0, "Easy", "rescueBestEasy"), REGULAR(1, "Regular", "rescueBestRegular"), HARD(2, "Hard", "rescueBestHard");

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
			// Any unknown preference value falls back to REGULAR instead of failing.
			return REGULAR;
		}

		public GameDifficulty next() {
			GameDifficulty[] values = values();
			// Wraps around, so next() on HARD returns EASY.
			return values[(ordinal() + 1) % values.length];
		}
	}

	public void drawHighlandSky() {
		if (highlandSky == null)
			createHighlandSky();
		pushStyle();
		cam.beginHUD();
		noLights();
		noTint();
		imageMode(CORNER);
		image(highlandSky, 0, 0, width, height);

		// Distant stars, skipping a round area of the sky.
		noStroke();
		for (int i = 0; i < 100; i++) {
			float u = duskHash(i, 451);
			float v = duskHash(i, 790) * 0.52f;
			// Stars are placed in a 1280x720 reference frame and skipped inside a radius-112
			// circle around (325, 204). v is capped at 0.52, so stars stay in the upper half.
			if (sq(u * 1280 - 325) + sq(v * 720 - 204) < sq(112))
				continue;
			fill(198, 220, 230, 75 + duskHash(i, 51) * 95);
			ellipse(u * width, v * height, 1.5f, 1.5f);
		}

		// Slow aurora ribbons drawn in the HUD layer.
		noFill();
		for (int band = 0; band < 3; band++) {
			for (int glow = 0; glow < 9; glow++) {
				strokeWeight(height * 0.008f);
				beginShape();
				for (int i = 0; i <= 72; i++) {
					float progress = i / 72.0f;
					float y = height * (0.19f + band * 0.052f + 0.05f * sin(progress * 7.0f + duskTime * 0.08f + band));
					// sin² of progress*PI makes each ribbon fade to zero at both screen edges.
					float alpha = sq(sin(progress * PI)) * (13 + 6 * sin(progress * 19.0f + band));
					// Glow copy 0 is drawn at full alpha down to 1/9 for copy 8, each shifted
					// further up.
					stroke(94, 202, 174, alpha * (1.0f - glow / 9.0f));
					vertex(progress * width, y - glow * height * 0.006f);
				}
				endShape();
			}
		}

		// Faint drifting haze bands low in the sky.
		noStroke();
		for (int cloud = 0; cloud < 5; cloud++) {
			// x wraps over a 1.6 span offset by -0.30, so clouds travel from -0.30 to 1.30 of the
			// width and enter and leave off-screen.
			float x = (cloud * 0.31f + duskTime * 0.0018f) % 1.6f - 0.30f;
			float y = height * (0.48f + cloud * 0.045f);
			// Widest layer first. At alpha 5 each, overlapping layers build a denser core.
			for (int layer = 3; layer >= 0; layer--) {
				fill(148, 177, 190, 5);
				ellipse(x * width, y, width * (0.50f + layer * 0.025f), height * (0.012f + layer * 0.012f));
			}
		}
		cam.endHUD();
		popStyle();
	}

	public int highlandGroundColor(int x, int z) {
		float broad = noise(x * 0.035f + 500, z * 0.035f + 500);
		int highMesa = (int) 0xFF566864;
		int lowblue = (int) 0xFF788C7E;
		int warmTop = (int) 0xFF7D8798;
		int softShadow = (int) 0xFFB0B6BE;
		// Below 0.45 blends across 0.25..0.45; above it across 0.45..0.75. broad 0.35 is halfway
		// between the first pair.
		int base = broad < 0.45f
				? lerpColor(highMesa, lowblue, constrain((broad - 0.25f) / 0.20f, 0, 1))
				: lerpColor(warmTop, softShadow, constrain((broad - 0.45f) / 0.30f, 0, 1));
		int blueShadow = (int) 0xFF3E4D62;
		// Each cell is tinted up to 8% toward blueShadow.
		return lerpColor(base, blueShadow, duskHash(x, z) * 0.08f);
	}

	// Draw highland ground as a single flat-shaded quad with a sloped normal.
	public void drawHighlandGround(Block b) {
		pushStyle();
		noTint();
		noStroke();
		int faceColor = b.highlandGroundColor;
		if (b.targeted) {
			faceColor = lerpColor(faceColor, (int) 0xFFCCC08A, 0.25f);
		}
		fill(faceColor);
		float h = lvl.cubeSize * 0.5f;
		// Slope from the corner heights. y1..y4 sit at (-h,-h), (h,-h), (h,h), (-h,h), so nx is
		// the right-minus-left height difference averaged over one cube. With cubeSize 40 and
		// y2=y3 40 above y1=y4, nx = 80/80 = 1.
		float nx = ((b.y2 + b.y3) - (b.y1 + b.y4)) / (2.0f * lvl.cubeSize);
		float nz = ((b.y3 + b.y4) - (b.y1 + b.y2)) / (2.0f * lvl.cubeSize);
		float normalLength = sqrt(nx * nx + 1.0f + nz * nz);
		beginShape(QUADS);
		// Y grows downward, so -1 is the upward part of the normal; dividing by the length makes
		// it unit length.
		normal(nx / normalLength, -1.0f / normalLength, nz / normalLength);
		vertex(-h, b.y1 - b.y, -h);
		vertex(h, b.y2 - b.y, -h);
		vertex(h, b.y3 - b.y, h);
		vertex(-h, b.y4 - b.y, h);
		endShape();

		// Rare floating dust motes above the ground.
		if (duskHash(b.x, b.z) > 0.993f) {
			// Swapped arguments give a phase independent of the selection hash.
			float phase = duskHash(b.z, b.x) * TWO_PI;
			stroke(169, 216, 226, 60 + 35 * sin(duskTime * 0.6f + phase));
			strokeWeight(2.0f);
			// Average corner height; the mote floats 22 ± 9 units above it.
			float terrainY = (b.y1 + b.y2 + b.y3 + b.y4) * 0.25f - b.y;
			point(6.0f * sin(duskTime * 0.2f + phase), terrainY - 22.0f - 9.0f * sin(duskTime + phase), 0);
		}
		popStyle();
	}

	public void highlandSpotlight() {
		// The source sweeps x between -360 and 360. The target wanders x ±700 and z -750..-90,
		// always aimed downward.
		float sweep = 360.0f * sin(duskTime * 0.48f);
		float lightX = sweep;
		float targetX = 700.0f * sin(duskTime * 0.31f);
		float targetZ = -420.0f + 330.0f * cos(duskTime * 0.37f);

		float lightY = -180.0f;
		float lightZ = 280.0f;
		float directionX = targetX - lightX;
		float directionY = 700.0f;
		float directionZ = targetZ - lightZ;

		// A broad, dim spot and a brighter, tighter spot from the same sweeping
		// source.
		spotLight(85, 80, 73, lightX, lightY, lightZ, directionX, directionY, directionZ, 0.69813174f, 14);
		spotLight(235, 221, 195, lightX, lightY, lightZ, directionX, directionY, directionZ, 0.5235988f,
				24);
	}

	public void drawHighlandLandmarks(float detectionXOffset, float detectionZOffset) {
		pushStyle();

		// Two deterministic landmark families: a broken arch and standing
		// stones.
		for (int tileZ = -120; tileZ <= 120; tileZ += 28) {
			for (int tileX = -120; tileX <= 120; tileX += 28) {
				// A 9x9 grid of sites 28 cells apart, each jittered by -5..+5 cells, since
				// round(hash*10) is 0..10.
				int gx = tileX + round(duskHash(tileX, tileZ) * 10) - 5;
				int gz = tileZ + round(duskHash(tileZ, tileX) * 10) - 5;
				int blockX = gx + lvl.gridWidth;
				int blockZ = gz + lvl.gridDepth;
				// Distance in cells to the nearest terrain edge. Sites within one cell are
				// skipped; the rest fade in over seven cells, so fromEdge 4 gives alpha 255*3/7,
				// about 109.
				float fromEdge = min(min(blockX - terrainStartX, terrainEndX - blockX),
						min(blockZ - terrainStartZ, terrainEndZ - blockZ));
				// The index checks run before blocks is read. blockZ >= 0 and blockZ <
				// blocks.length together guarantee blocks[0] exists.
				if (fromEdge <= 1 || blockX < 0 || blockZ < 0 || blockZ >= blocks.length
						|| blockX >= blocks[0].length)
					continue;
				Block b = blocks[blockZ][blockX];
				// Skip cells holding animals or pickups so a landmark never covers them.
				if (b.hasAnimal() || b.hasHealth || b.hasFreeze || b.hasRcCar)
					continue;

				float worldX = gx * lvl.cubeSize + detectionXOffset - lvl.drawWidth * lvl.cubeSize;
				float worldZ = gz * lvl.cubeSize + detectionZOffset - lvl.drawDepth * lvl.cubeSize;
				float alpha = 255 * constrain((fromEdge - 1) / 7.0f, 0, 1);
				pushMatrix();
				// +15 sinks the base below the block height, because Y grows downward.
				translate(worldX, b.y + 15, worldZ);
				noStroke();
				fill(109, 122, 141, alpha);
				rotateY(duskHash(tileX + 3, tileZ) * PI);
				if (duskHash(tileX, tileZ + 4) > 0.55f) {
					// An archway with two piers and a slightly
					// tilted lintel.
					for (int side = -1; side <= 1; side += 2) {
						pushMatrix();
						// Piers 144 tall centred at -62 span -134..10. The lintel at -127 spans
						// -137..-117, so it overlaps the pier tops.
						translate(side * 33, -62, 0);
						box(18, 144, 25);
						popMatrix();
					}
					pushMatrix();
					translate(0, -127, 0);
					rotateZ(0.045f);
					box(86, 20, 29);
					popMatrix();
				} else {
					for (int shard = 0; shard < 3; shard++) {
						pushMatrix();
						translate((shard - 1) * 27, -25 - shard * 13, shard * 8);
						rotateZ((shard - 1) * 0.12f);
						box(17 + shard * 3, 70 + shard * 22, 21);
						popMatrix();
					}
				}
				popMatrix();
			}
		}
		popStyle();
	}

	public void createLevel3() {
		levels[3] = new Level();

		levels[3].fallingBlocks = true;
		levels[3].blockFallChance = 10000;

		levels[3].noiseOctaves = 4;
		levels[3].noiseFalloff = 0.5f;

		// EASY gets more animals and health pickups and slower UAP bullets.
		levels[3].cows = gameDifficulty == GameDifficulty.EASY ? 18 : 16;
		levels[3].chickens = gameDifficulty == GameDifficulty.EASY ? 18 : 16;
		levels[3].sheep = gameDifficulty == GameDifficulty.EASY ? 18 : 16;
		levels[3].pigs = 0;
		levels[3].whales = 0;
		levels[3].frogs = 0;

		levels[3].healths = gameDifficulty == GameDifficulty.EASY ? 16 : 12;
		levels[3].freezes = gameDifficulty == GameDifficulty.EASY ? 1 : 1;
		levels[3].freezeTime = gameDifficulty == GameDifficulty.EASY ? 30 : 20;

		// environment
		levels[3].waterLevel = 150;
		levels[3].uaps = 12;
		levels[3].emptyBlocks = 0;
		levels[3].cubeSize = 40;
		levels[3].cubeStyle = 2;
		levels[3].gridWidth = 176;
		levels[3].gridDepth = 176;
		levels[3].drawWidth = 32;
		levels[3].drawDepth = 32;
		levels[3].healthsValue = 25;
		levels[3].heavingGround = false;
		levels[3].flatGround = false;
		levels[3].stickToGround = false;
		levels[3].noiseScale = 0.02f;
		levels[3].terrainSubtractor = -225;
		levels[3].terrainHeightMultiplier = 275;
		levels[3].lightingRegular = true;
		levels[3].lightingAmbient = true;
		levels[3].lightingPointed = false;
		levels[3].lightingDirectional = false;
		levels[3].lightingSpot = false;
		levels[3].ambientR = 48;
		levels[3].ambientG = 32;
		levels[3].ambientB = 8;
		levels[3].pointR = 255;
		levels[3].pointG = 0;
		levels[3].pointB = 0;
		levels[3].directionalR = 0;
		levels[3].directionalG = 0;
		levels[3].directionalB = 255;
		levels[3].altWeaponTempIncreasePerShot = 9;
		levels[3].oneInWhatChanceOfMisfiringRapidBullet = 3;

		// boss
		levels[3].bossSpeed = 0.08f;
		levels[3].bossBulletSpeed = 120;
		levels[3].bossBulletDamage = 10;
		levels[3].bossMissileDamage = 12;
		levels[3].bossHealthLossPerHit = 12;
		levels[3].bossHealth = 300;
		levels[3].bossDecisionCounterMin = 2;
		levels[3].bossDecisionCounterMax = 7;
		levels[3].bossOneInWhatChanceOfDecidingToFire = 6;
		levels[3].bossOneInWhatChanceOfMissingShot = 3;
		levels[3].bossOneInWhatChanceOfSpecialAttack = 5;

		// uaps
		levels[3].minUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.05f : 0.05f;
		levels[3].maxUapSpeed = gameDifficulty == GameDifficulty.EASY ? 0.08f : 0.08f;
		levels[3].bulletSpeed = 300;
		levels[3].bulletDamage = 75;
		levels[3].bulletDamageVariation = 20;
		levels[3].minUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 200 : 300;
		levels[3].maxUapBulletSpeed = gameDifficulty == GameDifficulty.EASY ? 350 : 400;
		levels[3].minTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 0.825f : 1.05f;
		levels[3].maxTractorBeamPower = gameDifficulty == GameDifficulty.EASY ? 1.20f : 1.575f;
		levels[3].uapBulletDamage = gameDifficulty == GameDifficulty.EASY ? 12 : 15;
		levels[3].uapDecisionCounterMin = gameDifficulty == GameDifficulty.EASY ? 7 : 5;
		levels[3].uapDecisionCounterMax = gameDifficulty == GameDifficulty.EASY ? 14 : 9;
		levels[3].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.EASY ? 10 : 5;
		levels[3].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.EASY ? 3 : 4;
		levels[3].airplanes = 0;

		// weather
		levels[3].reverseRain = false;

		// visibility
		levels[3].showHealths = true;
		levels[3].showAnimals = false;
		levels[3].showAbductions = true;
		levels[3].uapAlarmBoxBack = -550;
		levels[3].uapAlarmBoxLeft = -600;
		levels[3].uapAlarmBoxRight = 600;
		levels[3].uapAlarmBoxFront = 1600;
		levels[3].uapAlarmBoxTop = -200;
		levels[3].uapAlarmBoxBottom = 200;

		// skybox
		levels[3].bgColor = 0xFF000000;
		levels[3].water = false;
		levels[3].waterWaveAmplitude = 1;
		levels[3].waterWaveSpeed = 2;
		levels[3].drawBg = false;
		levels[3].backgroundImage = "";
		levels[3].songFile = "level3.mp3";

		levels[3].skyhorses = 0;
		levels[3].clouds = false;
	}

	public boolean isFractureLevel() {
		// Fracture visuals apply only to level 3 outside a wave attack.
		return !waveAttack && level == 3;
	}

	// Build the distant rupture out of broken stone plates and dust, not part of
	// the terrain.
	public void drawFractureBackground() {
		pushStyle();
		cam.beginHUD();
		noLights();
		noStroke();
		for (int y = 0; y < height; y += 8) {
			float ratio = (float) y / height;
			int topColor = (int) 0xFF120F1D;
			int middleColor = (int) 0xFF30202A;
			int horizonColor = (int) 0xFF92583B;
			// Blends top to middle over the upper 48%, then middle to horizon. Ratio 0.74 is
			// halfway to the horizon colour.
			fill(ratio < 0.48f ? lerpColor(topColor, middleColor, ratio / 0.48f)
					: lerpColor(middleColor, horizonColor, (ratio - 0.48f) / 0.52f));
			rect(0, y, width, 8);
		}
		cam.endHUD();

		// The backdrop is drawn depth-tested; the depth buffer is cleared
		// afterwards so it never occludes the playfield.
		hint(ENABLE_DEPTH_TEST);
		// Camera-derived offsets give parallax: stones shift by 0.18 in x and 0.08 in z, dust by
		// 0.12.
		float blockX = (mapPositionX() - lvl.gridWidth) * lvl.cubeSize;
		float blockZ = (mapPositionZ() - lvl.gridDepth) * lvl.cubeSize;
		for (int piece = 0; piece < 24; piece++) {
			float far = -4200 + duskHash(piece, 82) * 1900;
			float cycle = 48 + duskHash(piece, 31) * 55;
			// phase runs 0..1 once per cycle of 48..103 time units. The per-piece offset keeps the
			// pieces from moving together.
			float phase = (duskTime / cycle + duskHash(piece, 56)) % 1;
			// Fades in over the first 1/12 of the cycle and out over the last 1/9.
			float fadeIn = constrain(phase * 12, 0, 1);
			float fadeOut = constrain((1 - phase) * 9, 0, 1);
			float opacity = min(fadeIn, fadeOut);
			float x = (duskHash(piece, 24) - 0.5f) * 10500 - blockX * 0.18f;
			// Quadratic in phase, so the stone falls faster as it goes: from -2200 down to 2900.
			float y = -2200 + phase * phase * 5100;
			float size = 85 + duskHash(piece, 95) * 115;
			pushMatrix();
			translate(x, y, far - blockZ * 0.08f);
			rotateY(duskHash(piece, 76) * TWO_PI + duskTime * 0.035f);
			rotateZ((duskHash(piece, 49) - 0.5f) * 0.55f + phase * 0.35f);
			rotateX(0.18f + phase * 0.25f);
			for (int fragment = 0; fragment < 4; fragment++) {
				// Every third piece (0, 3, 6...) has only three fragments.
				if (fragment == 3 && piece % 3 == 0)
					continue;
				pushMatrix();
				float spread = 1.09f + phase * 0.55f;
				float lift = fragment == 3 ? phase * phase * 370 : fragment * phase * 18;
				// Fragments 0..3 form a 2x2 grid: fragment%2 and integer fragment/2 give offsets
				// of -0.5 or +0.5. spread grows from 1.09 to 1.64 over the cycle, so the plates
				// drift apart.
				translate((fragment % 2 - 0.5f) * size * spread, lift,
						(fragment / 2 - 0.5f) * size * spread);
				rotateZ(fragment == 3 ? phase * 1.1f : -phase * fragment * 0.09f);
				drawFractureStone(size, size * (0.25f + duskHash(piece, 33) * 0.30f), opacity,
						piece);
				popMatrix();
			}
			popMatrix();
		}

		// Sparse dust rising behind the stone.
		strokeWeight(2);
		for (int particle = 0; particle < 48; particle++) {
			float phase = (duskTime / (18 + duskHash(particle, 16) * 22) + duskHash(particle, 36)) % 1;
			stroke(181, 132, 100, 75 * sin(phase * PI));
			float x = (duskHash(particle, 93) - 0.5f) * 10000 - blockX * 0.12f;
			float y = -2300 + phase * 5500;
			float z = -2800 - duskHash(particle, 64) * 1400;
			point(x, y, z);
		}
		// This must come after all backdrop drawing and before the playfield, or the backdrop
		// would occlude it.
		PGL bodyDepth = beginPGL();
		bodyDepth.clear(PGL.DEPTH_BUFFER_BIT);
		endPGL();
		popStyle();
	}

	public void createFractureGroundTextures() {
		fractureGroundTextures = new PImage[4];
		for (int texture = 0; texture < fractureGroundTextures.length; texture++) {
			// With four textures, each family is used exactly once.
			int family = texture % 4;

			// Four rock families, each with a dark and a lit tone.
			int[] darkRock = { 0xFF343C53, 0xFF78503E, 0xFF898781, 0xFF4D5952 };
			int[] litRock = { 0xFF75849A, 0xFFC08B61, 0xFFDBCEC0, 0xFF98A18D };
			// Textures 0..3 get 3, 5, 7 and 9 cells.
			int cellCount = 3 + texture * 2;
			PImage patch = createImage(96, 96, RGB);
			patch.loadPixels();
			for (int y = 0; y < patch.height; y++) {
				for (int x = 0; x < patch.width; x++) {
					float best = 100000;
					float second = 100000;
					int winner = 0;

					// Nearest and second-nearest cell sites give shard bodies
					// and the seams between them.
					for (int cell = 0; cell < cellCount; cell++) {
						// Sites span -7..103, a little beyond the 96-pixel patch, so shards run
						// off its edges. texture*19 gives each texture its own sites.
						float pointX = duskHash(cell + texture * 19, 731) * 110 - 7;
						float pointY = duskHash(cell + texture * 19, 947) * 110 - 7;
						float distance = sq(x - pointX) + sq(y - pointY);
						if (distance < best) {
							second = best;
							best = distance;
							winner = cell;
						} else if (distance < second) {
							second = distance;
						}
					}
					// Near zero where a pixel is equally close to two sites. Below 0.75 becomes a
					// crack, below 1.6 its lighter rim.
					float fault = sqrt(second) - sqrt(best);
					float grain = duskHash(x + texture * 97, y + 413);
					float body = 0.27f + duskHash(winner, texture + 38) * 0.40f;
					float strata = sin(y * 0.16f + 1.5f * sin(x * 0.045f + texture));
					// Family 1 gets strong strata banding; the others only a trace.
					float tone = body + grain * 0.14f + strata * (family == 1 ? 0.16f : 0.04f);
					int rock = lerpColor(darkRock[family], litRock[family], constrain(tone, 0, 1));

					// Seams between cells become dark cracks with a lighter rim.
					if (fault < 0.75f) {
						rock = (int) 0xFF302B36;
					} else if (fault < 1.6f) {
						rock = lerpColor((int) 0xFF95735B, (int) 0xFFC79A6D, grain);
					}
					// A 1..2.2 pixel darkened border, then a light rim out to 3 pixels.
					float edge = min(min(x, patch.width - 1 - x), min(y, patch.height - 1 - y));
					if (edge < 1 + grain * 1.2f) {
						rock = lerpColor(rock, (int) 0xFF282530, 0.70f);
					} else if (edge < 3) {
						rock = lerpColor(rock, (int) 0xFFC2A891, 0.24f);
					}
					patch.pixels[y * patch.width + x] = rock;
				}
			}
			patch.updatePixels();
			fractureGroundTextures[texture] = patch;
		}
	}

	public void drawFractureGround(Block b) {
		// Built on first use. b.textureIndex must stay within 0..3.
		if (fractureGroundTextures == null)
			createFractureGroundTextures();
		pushStyle();
		textureMode(NORMAL);
		drawFlat(lvl.cubeSize, fractureGroundTextures[b.textureIndex], b.y1 - b.y, b.y2 - b.y, b.y3 - b.y,
				b.y4 - b.y);
		popStyle();
	}

}
