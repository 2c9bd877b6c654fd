import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PMatrix3D;
import processing.core.PShape;
import processing.core.PVector;
import processing.opengl.PGraphicsOpenGL;
import processing.sound.SoundFile;

public class n0rad extends PApplet {


	enum GameDifficulty {
		EASY(0, "Easy", "rescueBestEasy"),
		REGULAR(1, "Regular", "rescueBestRegular"),
		HARD(2, "Hard", "rescueBestHard");

		private GameDifficulty(int preference, String label, String rescueKey) {
			this.preference = preference;
			this.label = label;
			this.rescueKey = rescueKey;
		}

		final int preference;
		final String label;
		final String rescueKey;

		/**
		 * Unknown stored values fall back to REGULAR.
		 */
		public static GameDifficulty fromPreference(int preference) {
			for (GameDifficulty difficulty : values()) {
				if (difficulty.preference == preference) {
					return difficulty;
				}
			}
			return REGULAR;
		}

		/**
		 * Cycles EASY, REGULAR, HARD and then wraps back to EASY.
		 */
		public GameDifficulty next() {
			GameDifficulty[] values = values();
			return values[(ordinal() + 1) % values.length];
		}
	}

	int level = 0;
	ArrayList<Block> mapBlocks = new ArrayList<Block>();
	boolean bossPreviewActive = false;
	Level bossPreviewLevel;
	int nextBossPreviewVariant = 0;
	final String[] bossPreviewNames = { "Abductor", "Gunner", "Carrier" };
	PVector buttonA_pos, buttonB_pos;

	float buttonW = 200, buttonH = 80;
	float dialogAlpha = 0;
	String dialogText = "";
	DialogCallback currentDialogCallback = null;
	boolean dialogAppearing = false;
	int mapTop;
	float automapFacingAngle;
	int sineValue = 0;
	Boolean devMode = false;
	Boolean toggler = false;
	Boolean paused = false;
	Boolean waveAttack = false;// to toggle wave attack
	PVector player;
	int skyhorsesDestroyed;
	long levelTimeElapsed;
	long levelStatsDisplayTime;
	PeasyCam cam;
	Level[] levels;
	Level[] waveAttackLevels;
	Level lvl; // level-object
	Block[][] blocks;
	Cloud[][] clouds;
	Skyhorse[] skyhorses;
	ReverseRaindrop[] reverseRain;
	PFont gameFont;
	Boolean upPressed = false, downPressed = false, leftPressed = false, rightPressed = false, firePressed = false,
			fire2Pressed = false;
	PGraphics dialogBuffer;
	boolean rescuePersonalBest;
	int rescueStartingAnimals;
	int rescueSaved;
	Boolean musicOn;
	GameDifficulty gameDifficulty;
	PShape cow, chicken, sheep, pig, whale, frog;
	SoundFile sndMenuAmbience;
	float[][] groundCorners, waterCorners;
	int terrainStartX, terrainStartZ, terrainEndX, terrainEndZ;
	boolean epiloguePreviewPending;
	PVector currentSwipe;
	boolean swiping;
	float heavingGroundWaveTime, waveSpeed;
	WaveMothership waveMothership;

	/**
	 * Works only in dev mode. Held inputs and swipes are cleared so keys pressed in the menu do
	 * not carry into the level.
	 */
	public void startBossPreview() {
		if (!devMode)
			return;
		finishStatisticsAttempt(false);
		bossPreviewActive = true;
		epiloguePreviewPending = false;
		paused = false;
		noCursor();
		fire2Pressed = firePressed = rightPressed = leftPressed = downPressed = upPressed = false;
		currentSwipe = null;
		swiping = false;
		if (musicOn && sndMenuAmbience != null)
			sndMenuAmbience.stop();
		waveAttack = true;
		level = 14;
		// Wave levels must exist before the wave run loads.
		if (waveAttackLevels == null)
			createWaveAttackLevels();
		bossPreviewLevel = createBossPreviewLevel();
		loadLevelWithLoadingScreen();
	}

	public Level createBossPreviewLevel() {
		Level preview = createLevelX(14);
		preview.waveEncounter = 4;
		preview.waveBossVariant = nextBossPreviewVariant;
		// Cycles the variant through 0, 1, 2. bossPreviewNames must hold one name per variant.
		nextBossPreviewVariant = (nextBossPreviewVariant + 1) % bossPreviewNames.length;
		preview.uaps = 3;
		return preview;
	}

	/**
	 * Must match the rectangle in drawStoryBossPreviewControl: x .02 to .28 (.02 + .26), y .17 to
	 * .29 (.17 + .12).
	 */
	public boolean storyBossPreviewHit() {
		return mouseX >= width * .02f && mouseX <= width * .28f && mouseY >= height * .17f
				&& mouseY <= height * .29f;
	}

	public void drawStoryBossPreviewControl() {
		if (!bossPreviewAvailable())
			return;
		pushStyle();
		rectMode(CORNER);
		noStroke();
		fill(85, 40, 25, 230);
		rect(width * .02f, height * .17f, width * .26f, height * .12f, 10);
		fill(255, 231, 200);
		textFont(gameFont);
		textSize(min(width * .019f, height * .034f));
		textAlign(CENTER, CENTER);
		String caption = "PREVIEW STORY BOSS";
		uiText(g, caption, width * .15f, height * .21f, width * .24f);
		textSize(min(width * .018f, height * .03f));
		uiText(g, tr("Caldera") + " \u00b7 " + tr("The Crucible"), width * .15f, height * .257f, width * .24f);
		popStyle();
	}

	public void startStoryBossPreview() {
		if (!bossPreviewAvailable())
			return;
		finishStatisticsAttempt(false);
		bossPreviewActive = true;
		epiloguePreviewPending = false;
		paused = false;
		noCursor();
		fire2Pressed = firePressed = rightPressed = leftPressed = downPressed = upPressed = false;
		currentSwipe = null;
		swiping = false;
		if (musicOn && sndMenuAmbience != null)
			sndMenuAmbience.stop();
		waveAttack = false;
		level = 9;
		bossPreviewLevel = levels[level];
		loadLevelWithLoadingScreen();
	}

	/**
	 * Returns the per-frame velocity (x, y, z) for a UAP bullet, or null when it should not fire.
	 * The aimed path reaches x = 0 and the player's height after "steps" frames. The miss path
	 * steers around the box x in (-250, 250), y within 100 of the player, z in [50, 750).
	 */
	public PVector aimedUapBulletVelocity(PVector start, float speed, boolean deliberatelyMiss) {
		// The floor of 1 keeps the divisor positive when the shot starts at or past the player's
		// z.
		float steps = max(1, (player.z - start.z) / speed);
		if (!deliberatelyMiss)
			return new PVector(-start.x / steps, (player.y - start.y) / steps, speed);

		boolean insideX = start.x > -250 && start.x < 250;
		boolean insideY = start.y > -100 + player.y && start.y < 100 + player.y;
		// A shot starting inside that box cannot miss, so none is fired.
		if (insideX && insideY && start.z >= 50 && start.z < 750)
			return null;

		boolean hardCampaign = !waveAttack && gameDifficulty == GameDifficulty.HARD;
		float clearance = hardCampaign ? random(10, 25) : random(40, 100);
		// Already level with the box: the bullet moves only vertically, away from the side it is
		// on.
		if (start.z >= 50 && insideX) {
			float vy = start.y <= -100 + player.y ? -clearance : clearance;
			return new PVector(0, vy, speed);
		}
		float side = start.x < 0 ? -1 : 1;
		float edge = side < 0 ? -250 - clearance : 250 + clearance;
		// Hard campaign, starting beyond the edge: drift back to the edge by z = 750. With start.x
		// = -400, clearance 20, start.z = 350 and speed 10: edge = -270, exitSteps = 40, vx =
		// 3.25.
		if (hardCampaign && side * (start.x - edge) > 0 && start.z < 750) {
			float exitSteps = max(1, (750 - start.z) / speed);
			return new PVector((edge - start.x) / exitSteps, (player.y - start.y) / steps, speed);
		}
		// The floor keeps this divisor positive once start.z is at or past 50.
		float entrySteps = max(0.001f, (50 - start.z) / speed);
		// Reach the edge by z = 50, or drift outward by at least clearance over the flight. With
		// start.x = 100, start.z = -950, speed 10, clearance 50 and steps 95: edge = 300, vx =
		// max(0.53, 200 / 100) = 2.
		float vx = side * max(clearance / steps, side * (edge - start.x) / entrySteps);
		return new PVector(vx, (player.y - start.y) / steps, speed);
	}

	public int randomBetween(int min, int max) {
		if (min > max) {
			int temp = min;
			min = max;
			max = temp;
		}
		// The upper bound is exclusive, so the result is in [min, max - 1]. When min equals max it
		// returns min.
		return PApplet.parseInt(random(max - min)) + min;
	}

	public float randomBetween(float min, float max) {
		if (min > max) {
			float temp = min;
			min = max;
			max = temp;
		}

		return random(min, max);
	}

	// Dialog result callback
	interface DialogCallback {
		void onYes();

		void onNo();

		void onOutsideTap();
	}

	// Trigger dialog
	public void showDialogBox(DialogCallback cb) {
		currentDialogCallback = cb;
		dialogAlpha = 0;
		dialogAppearing = true;
	}

	// input handler
	public void dialogHandler() {
		// Lay out first so the hit tests use the current screen size. Every branch clears
		// dialogText, so any tap closes the dialog.
		layoutMessageDialogButtons();
		if (mouseX > buttonA_pos.x && mouseX < buttonA_pos.x + buttonW &&
				mouseY > buttonA_pos.y && mouseY < buttonA_pos.y + buttonH) {
			if (currentDialogCallback != null)
				currentDialogCallback.onYes();

			dialogText = "";
		} else if (mouseX > buttonB_pos.x && mouseX < buttonB_pos.x + buttonW &&
				mouseY > buttonB_pos.y && mouseY < buttonB_pos.y + buttonH) {
			if (currentDialogCallback != null)
				currentDialogCallback.onNo();
			dialogText = "";
		} else {
			if (currentDialogCallback != null)
				currentDialogCallback.onOutsideTap();
			dialogText = "";
		}
	}

	public void layoutMessageDialogButtons() {
		float scale = messageScale(400);
		buttonW = 300 * scale;
		buttonH = 64 * scale;
		if (buttonA_pos == null)
			buttonA_pos = new PVector();
		if (buttonB_pos == null)
			buttonB_pos = new PVector();
		// Screen positions mirror the panel offsets used in drawDialog (-320 and 20, y 74, 300 by
		// 64) times scale. Change both together.
		buttonA_pos.set(width / 2.0f - 320 * scale, height / 2.0f + 74 * scale);
		buttonB_pos.set(width / 2.0f + 20 * scale, height / 2.0f + 74 * scale);
	}

	public void drawDialog(String dialogText) {
		// Fades in by 20 per frame, reaching full opacity after 13 frames (capped at 255).
		dialogAlpha = min(255, dialogAlpha + 20);
		layoutMessageDialogButtons();
		dialogBuffer.beginDraw();
		dialogBuffer.clear();
		beginMessagePanel(dialogBuffer, 400, 3);
		messageText(dialogBuffer, tr(dialogText), -10, 32, color(245, 235, 255));
		drawMessageDialogButton(dialogBuffer, -320, "Yes", buttonA_pos);
		drawMessageDialogButton(dialogBuffer, 20, "No", buttonB_pos);
		endMessagePanel(dialogBuffer);
		dialogBuffer.endDraw();

		pushStyle();
		pushMatrix();
		// The matrix is reset so the buffer lands in screen space whatever the camera is doing.
		resetMatrix();
		imageMode(CORNER);
		tint(255, dialogAlpha); // apply opacity
		image(dialogBuffer, 0, 0);
		popMatrix();
		popStyle();
	}

	public void drawMessageDialogButton(PGraphics pg, float x, String label, PVector position) {
		// Hover tests screen coordinates, while drawing uses panel coordinates.
		boolean hover = mouseX >= position.x && mouseX <= position.x + buttonW &&
				mouseY >= position.y && mouseY <= position.y + buttonH;
		int accent = messageAccent(3);
		pg.fill(accent, hover ? 65 : 22);
		pg.stroke(accent, hover ? 255 : 135);
		pg.strokeWeight(2);
		messageOutline(pg, x, 74, 300, 64, 12);
		pg.fill(255);
		pg.textSize(27);
		pg.textAlign(CENTER, CENTER);
		uiText(pg, tr(label), x + 150, 106, 270);
	}

	public void drawLevelStats() {
		cam.beginHUD();
		beginMessagePanel(g, 680, 0);
		messageText(g, tr(waveAttack ? "Wave {0} complete." : "Level {0} complete.", level), -160, 42, color(255, 225, 150));
		messageStat(tr("Time elapsed:"), formatSeconds(levelTimeElapsed), -100);
		messageText(g, tr("{0} of {1} animals protected", rescueSaved, rescueStartingAnimals), -50, 30, color(150, 255, 210));
		messageText(g, rescueMedalName(), 0, 34, color(255, 225, 150));
		if (rescuePersonalBest)
			messageText(g, tr("New personal best!"), 44, 24, color(150, 255, 210));
		messageText(g, tr("Bronze 50% \u00b7 Silver 75% \u00b7 Gold 90% \u00b7 Perfect 100%"), 83, 19, color(180, 195, 215));
		if (lvl.skyhorses > 0 && !isOpenSkyLevel())
			messageStat(tr("Skyhorses defeated:"), str(skyhorsesDestroyed), 122);
		// The win message shows only after the last campaign level.
		if (!waveAttack && level == levels.length - 1)
			messageText(g, tr("You won the game!"), 190, 30, color(150, 255, 210));
		else
			messageText(g, tr(waveAttack ? "Press Enter for the next wave." : "Press Enter for the next level."), 190, 26, color(225, 235, 250));
		// levelStatsDisplayTime is in seconds. This counts down from 3 to 0 and hides once
		// negative.
		int remainingSeconds = parseInt(levelStatsDisplayTime + 3 - System.currentTimeMillis() / 1000);
		if (remainingSeconds >= 0)
			messageText(g, tr("Continue in {0}", remainingSeconds), 255, 22, color(180, 195, 215));
		endMessagePanel(g);
		cam.endHUD();
	}

	public void updateAutomapFacing() {
		if (!(g instanceof PGraphicsOpenGL))
			return;
		PMatrix3D view = ((PGraphicsOpenGL) g).cameraInv;
		// The third column of the inverse view matrix is the camera's z axis in the world. Forward
		// is its negation.
		float forwardX = -view.m02;
		float forwardZ = -view.m22;
		// When looking almost straight up or down the horizontal heading is undefined, so the last
		// angle is kept.
		if (forwardX * forwardX + forwardZ * forwardZ > 0.000001f)
			automapFacingAngle = atan2(forwardX, -forwardZ);
	}

	public void drawAutomapPlayer(float mapScale) {
		pushStyle();
		pushMatrix();
		translate(mapPositionX() * 2, mapPositionZ() * 2);
		rotate(automapFacingAngle);
		// Undoes the map scale so the arrow keeps a fixed pixel size.
		scale(1 / mapScale);
		stroke(10, 30, 45);
		strokeWeight(2);
		strokeJoin(ROUND);
		fill(100, 240, 255);
		beginShape();
		vertex(0, -11);
		vertex(7, 7);
		vertex(0, 3);
		vertex(-7, 7);
		endShape(CLOSE);
		popMatrix();
		popStyle();
	}

	public void drawMap(boolean showAnimals, boolean showHealths, boolean showAbductions) {
		float mapSize = radarSize();
		float mapScale = mapSize / (lvl.gridWidth * 4);
		float mapLeft = radarLeft();
		pushStyle();
		rectMode(CORNER);
		noStroke();
		pushMatrix();
		translate(mapLeft, mapTop);
		scale(mapScale);
		fill(14, 23, 29, 220);
		square(0, 0, lvl.gridWidth * 4);
		fill(73, 94, 103, 100);
		rect(terrainStartX * 2, terrainStartZ * 2, (terrainEndX - terrainStartX) * 2,
				(terrainEndZ - terrainStartZ) * 2);
		// Dividing by mapScale keeps dots a steady size on screen. The floor is 3 map units.
		float dotSize = max(3, 2.5f * hudScale() / mapScale);
		for (Block b : mapBlocks) {
			// Each block spans 2 map units, and b.x runs from -gridWidth, giving a map gridWidth *
			// 4 wide.
			int pointx = (b.x + lvl.gridWidth) * 2;
			int pointy = (b.z + lvl.gridDepth) * 2;
			// Only one marker per block, in priority order: abduction, animal, health, RC car,
			// freeze.
			if (showAbductions && b.tractorBeaming) {
				fill(interfaceDanger());
				square(pointx, pointy, dotSize);
			} else if (showAnimals && b.hasAnimal()) {
				fill(interfaceAccent());
				square(pointx, pointy, dotSize);
			} else if (showHealths && b.hasHealth) {
				fill(0, 128, 255);
				square(pointx, pointy, dotSize);
			} else if (b.hasRcCar) {
				fill(255, 170, 35);
				square(pointx, pointy, 5);
			} else if (b.hasFreeze) {
				fill(toggler ? 0 : 255, toggler ? 128 : 255, 255);
				square(pointx, pointy, dotSize);
			}
		}
		if (lvl.skyhorses > 0) {
			for (Skyhorse s : skyhorses) {
				int pointx = s.blockX * 2;
				int pointy = s.blockZ * 2;
				fill(255, 192, 203);
				square(pointx, pointy, dotSize);
			}
		}
		if (waveMothership != null && waveMothership.hasDispatched && !waveMothership.isBlowingUp &&
				!waveMothership.isBlowedUp) {
			fill(255, 160, 40);
			// World position converted to blocks and offset by the player's map position.
			ellipse((waveMothership.loc.x / lvl.cubeSize + mapPositionX()) * 2,
					(waveMothership.loc.z / lvl.cubeSize + mapPositionZ()) * 2, 9, 9);
		}
		drawFinalEnemyMarkers(mapScale);
		int abductions = showAbductions ? drawAbductionWarnings(mapScale) : 0;
		drawAutomapPlayer(mapScale);
		popMatrix();
		// Drawn after popMatrix, so the text is in screen coordinates. Abductions take priority
		// over final targets.
		if (abductions > 0 || finalEnemyGuidance()) {
			pushStyle();
			textFont(gameFont);
			textAlign(CENTER, TOP);
			textSize(constrain(height * .022f, 14, 28));
			fill(255, 225, 100);
			if (abductions > 0)
				fill(255, 170, 90);
			String guidance = abductions > 0 ? tr("Abductions: {0}", abductions) : tr("Final targets: {0}", uapCount());
			uiText(g, guidance, mapLeft + mapSize / 2, mapTop + mapSize + 5, mapSize);
			popStyle();
		}
		popStyle();
	}

	public void drawCow(int scaleFactor) {
		if (cow == null)
			return;
		// These draw helpers change the current matrix, so callers must push and pop around them.
		// A negative y scale flips the model upright.
		scale(scaleFactor, -scaleFactor, scaleFactor);
		rotateY(HALF_PI);
		drawAnimalModel(cow);
	}

	public void drawSheep(int scaleFactor) {
		if (sheep == null)
			return;
		translate(0, -20, 0);
		scale(scaleFactor, -scaleFactor, scaleFactor);
		rotateY(HALF_PI);
		drawAnimalModel(sheep);
	}

	public void drawChicken(float scaleFactor, int shiftUp) {
		if (chicken == null)
			return;
		translate(0, shiftUp, 0);
		scale(scaleFactor, scaleFactor, scaleFactor);
		rotateX(HALF_PI);
		rotateY(PI);
		rotateZ(3 * PI);
		drawAnimalModel(chicken);
	}

	public void drawPig(int scaleFactor) {
		if (pig == null)
			return;
		scale(scaleFactor, -scaleFactor, scaleFactor);
		drawAnimalModel(pig);
	}

	public void drawWhale(int scaleFactor) {
		if (whale == null)
			return;
		scale(scaleFactor, -scaleFactor, scaleFactor);
		drawAnimalModel(whale);
	}

	public void drawFrog(int scaleFactor) {
		if (frog == null)
			return;
		scale(scaleFactor, scaleFactor, scaleFactor);
		drawAnimalModel(frog);
	}

	// Draws a model with white fill and full ambient, then restores the previous ambient flag.
	public void drawAnimalModel(PShape model) {
		boolean hadExplicitAmbient = g.setAmbient;
		pushStyle();
		// finally restores the style even if shape() throws.
		try {
			noTint();
			noStroke();
			fill(255);
			ambient(255);
			specular(0);
			emissive(0);
			shape(model);
		} finally {
			popStyle();
			g.setAmbient = hadExplicitAmbient;
		}
	}

	public void drawWorld(float xOffset, float zOffset) {
		updateIndexedBlocks();
		if (!paused)
			heavingGroundWaveTime = millis() * waveSpeed;
		prepareTerrainCorners();

		for (int z = terrainStartZ; z < terrainEndZ; z++) {
			for (int x = terrainStartX; x < terrainEndX; x++) {
				Block b = blocks[z][x];
				sineValue = getSineY(b.x, b.z);
				// Falling blocks keep their own y.
				if (!paused && lvl.heavingGround && !b.fallingOrFell())
					b.y = sineValue;
				// The corner arrays are indexed from the terrain start and need one extra row and
				// column. Corners are passed clockwise from (x, z).
				int cornerX = x - terrainStartX;
				int cornerZ = z - terrainStartZ;
				b.setYvalues(
						groundCorners[cornerZ][cornerX],
						groundCorners[cornerZ][cornerX + 1],
						groundCorners[cornerZ + 1][cornerX + 1],
						groundCorners[cornerZ + 1][cornerX],
						waterCorners[cornerZ][cornerX],
						waterCorners[cornerZ][cornerX + 1],
						waterCorners[cornerZ + 1][cornerX + 1],
						waterCorners[cornerZ + 1][cornerX],
						getWaterSine(b.x, b.z));
				if (b.cubeStyle == 0 || b.cubeStyle == 1)
					b.terrainDepth = terrainCubeDepth(x, z);
				b.display(xOffset, zOffset, sineValue);
				if (lvl.clouds) {
					if (!paused)
						clouds[z][x].update();
					clouds[z][x].display(xOffset, zOffset);
				}
			}
		}
		if (isDuskLevel())
			drawDuskLandmarks(xOffset, zOffset);
		if (isHighlandLevel())
			drawHighlandLandmarks(xOffset, zOffset);
		if (isMilkyWayLevel())
			drawBeachPalms(xOffset, zOffset);
		if (isOpenSkyLevel())
			drawSkyHammerheads(xOffset, zOffset);
		if (lvl.reverseRain) {
			// Assumes reverseRain holds at least 50 drops.
			for (int i = 0; i < 50; i++) {
				if (!paused)
					reverseRain[i].update();
				reverseRain[i].display();
			}
		}
	}

	/**
	 * Only the target and the eye's distance from it are used. The eye's direction is not applied.
	 */
	public void setCamera(PeasyCam cam, double[] eye, double[] target) {
	    double dx = eye[0] - target[0];
	    double dy = eye[1] - target[1];
	    double dz = eye[2] - target[2];
	    double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);

	    cam.lookAt(
	        target[0], target[1], target[2],
	        dist
	    );
	}
}
