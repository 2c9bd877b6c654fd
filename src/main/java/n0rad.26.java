import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PVector;
import processing.sound.SoundFile;

public class n0rad extends PApplet {

	enum GameScreen {
		STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE
	}

	interface DialogCallback {
		void onYes();

		void onNo();

		void onOutsideTap();
	}

	GameScreen currentScreen = GameScreen.STARTUP;
	String version = "2.9.3";
	int level = 0;
	boolean attractActive = false;
	String dialogText = "";
	Boolean levelPassed = false, levelFailed = false, firstLoop = true, paused = false, waveAttack = false;
	PVector player;
	int health = 100;
	float droneZtranslate;
	long levelStatsDisplayTime;
	PeasyCam cam;
	Level[] levels;
	Level lvl;
	Block[][] blocks;
	UAP[] UAPs;
	PFont gameFont;
	PFont titleFont;
	int mainMenuTextSize = 72;
	int backTextSize = 64;
	int titleUnlockClicks = 0;
	Boolean upPressed = false, downPressed = false, leftPressed = false, rightPressed = false, firePressed = false,
			fire2Pressed = false;
	int loadingAnimal;

	Boolean musicOn, invertTilt;
	float lookSensitivity;

	SoundFile sndMenuAmbience;

	PGraphics titleScreen;
	PGraphics n0radText;
	menuItem[] titleScreenMenuItems;
	menuItem menuBack;
	Star[] stars;

	// Touch input state
	PVector swipeStart, currentSwipe;
	boolean swiping, aimSwiping;
	long touchTime, lastTouchTime;
	int doubleTapThreshold;
	int aimAreaX;

	// Aiming
	float pitch, yaw;

	public void drawStars(PGraphics pg) {
		for (Star star : stars) {
			star.update();
			star.display(pg);
		}
	}

	public void drawMenuItems(PGraphics pg) {
		pg.translate(width / 2, height / 2);
		pg.textFont(titleFont);
		for (menuItem mi : titleScreenMenuItems) {
			if (mi != null) {
				if (mi.mouseOver(mouseX, mouseY) && dialogText == "") {
					mi.display(pg, true);
				} else {
					mi.display(pg, false);
				}
			}
		}
	}

	/**
	 * Manage when a menu item is selected
	 */
	public void titleScreenMenuHandler() {
		// The story boss preview is checked before the boss preview. An unlock click consumes the
		// tap entirely.
		if (bossPreviewAvailable() && storyBossPreviewHit()) {
			startStoryBossPreview();
		} else if (bossPreviewAvailable() && bossPreviewHit()) {
			titleUnlockClicks = 0;
			startBossPreview();
		} else if (handleTitleUnlockClick()) {
			return;
		} else {
			// If nothing is under the pointer, the index stays -1 and no case runs. If several
			// items are hit, the last one wins.
			int selectedIndex = -1;
			for (menuItem mi : titleScreenMenuItems) {
				if (mi.mouseOver(mouseX, mouseY)) {
					selectedIndex = mi.index;
				}
			}
			switch (selectedIndex) {
			case 0:
				// Ambience is stopped only when music is on and the sound is loaded.
				if (musicOn && sndMenuAmbience != null) {
					sndMenuAmbience.stop();
				}
				startGame();
				break;
			case 1:
				if (musicOn && sndMenuAmbience != null) {
					sndMenuAmbience.stop();
				}
				startWaveAttack();
				break;
			case 2:
				showSettings();
				break;
			case 3:
				showHowToPlay();
				break;
			case 4:
				showAttributions();
				break;
			case 5:
				dialogText = "Are you sure you want to quit?";
				DialogCallback dlgCb = new DialogCallback() {
					@Override
					public void onYes() {
						shutdownGame();
					}

					@Override
					public void onNo() {
						dialogText = "";
					}

					@Override
					public void onOutsideTap() {
						dialogText = "";
					}
				};
				showDialogBox(dlgCb);
				break;
			case 6:
				showLocalAchievements();
				break;
			case 99:
				backToTitleScreen();
				break;
			}
		}
	}

	/**
	 * Create the title screen menu items
	 */
	public void createTitleMenuItems() {
		// Each item's index must match a case in titleScreenMenuHandler. BACK uses 99.
		titleScreenMenuItems = new menuItem[7];
		titleScreenMenuItems[0] = new menuItem(0, -80, 0, "PLAY", mainMenuTextSize);
		titleScreenMenuItems[1] = new menuItem(0, 10, 1, "WAVE ATTACK", mainMenuTextSize);
		titleScreenMenuItems[2] = new menuItem(0, 100, 2, "SETTINGS", mainMenuTextSize);
		titleScreenMenuItems[3] = new menuItem(0, 190, 3, "HOW TO PLAY", mainMenuTextSize);
		titleScreenMenuItems[4] = new menuItem(0, 280, 4, "ATTRIBUTIONS", mainMenuTextSize);
		titleScreenMenuItems[5] = new menuItem(0, 370, 5, "QUIT", mainMenuTextSize);
		titleScreenMenuItems[6] = new menuItem(0, 0, 6, "ACHIEVEMENTS", mainMenuTextSize);
		menuBack = new menuItem(0, (height / 4) + 200, 99, "BACK", backTextSize);
		layoutTitleMenu();
	}

	/**
	 * Generate the title screen graphics
	 */
	public void generateTitleScreen() {
		titleScreen = createGraphics(width, height, P3D);
		n0radText = createGraphics(width, height / 2, P3D);
		n0radText.beginDraw();
		n0radText.background(0);
		n0radText.translate(width / 2, height / 2);
		n0radText.textFont(titleFont);
		n0radText.textAlign(CENTER);
		// Glow behind the title, drawn from the outermost layer inwards
		int glowSize = 13;
		for (int i = glowSize; i > 0; i--) {
			// Layer i has size 276+i, is offset i*1.5 right and i down, and gets alpha 191*i/13.
			// For example, i=13 gives size 289, alpha 191 and green 95.5.
			float alpha = map(i, 0, glowSize, 0, 191);
			n0radText.fill(0, alpha / 2, 0, alpha);
			n0radText.textSize(276 + i);
			n0radText.text("n0rad", i * 1.5f, i - 215);
		}
		n0radText.fill(32, 40, 32);
		n0radText.textSize(61);
		for (int i = 0; i < 8; i++) {
			// Eight diagonally offset copies form the darker extruded shadow under the subtitle.
			uiText(n0radText, "Animal Defense", 347 + i, -243 + i, width * 0.36f);
		}
		n0radText.fill(111);
		n0radText.textSize(60);
		for (int i = 0; i < 3; i++) {
			uiText(n0radText, "Animal Defense", 350 + i, -240, width * 0.36f);
		}
		n0radText.fill(63);
		n0radText.textSize(48);
		n0radText.textAlign(LEFT);
		uiText(n0radText, "gamestudio.example", -width / 2 + 10, -height / 2 + 55);
		n0radText.textAlign(RIGHT);
		uiText(n0radText, version, width / 2 - 10, -height / 2 + 55);
		n0radText.endDraw();
	}

	/**
	 * Create the starfield
	 */
	public void createStars() {
		stars = new Star[500];
		for (int i = 0; i < stars.length; i++) {
			stars[i] = new Star();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// TOUCH INPUT HANDLERS
	/////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Processing touchStarted method - called when the user first touches the
	 * screen
	 */
	public void touchStarted() {
		if (continueTutorial()) {
			return;
		}
		switch (currentScreen) {
		case GAME:
			// A tap in the bottom-left 360x120 corner pauses the game and returns to the title
			// screen.
			if (mouseX > 0 && mouseX < 360 && mouseY > (height - 120) && mouseY < height) {
				setPlayerPaused(true);
				backToTitleScreen();
			} else {
				// The screen y coordinate is stored in z, so the swipe lies in the x/z plane.
				swipeStart = new PVector(mouseX, 0, mouseY);
				swiping = true;
				// The previous start time is kept so touchEnded can detect two starts within
				// doubleTapThreshold ms.
				lastTouchTime = touchTime;
				touchTime = System.currentTimeMillis();

				// Check if touch/swipe is in the aiming area
				if (mouseX > aimAreaX) {
					aimSwiping = true;
				}
			}
			break;
		case LANGUAGE:
			languageMenuHandler();
			break;
		default:
			break;
		}
	}

	/**
	 * Processing touchMoved method - called when the user moves their finger on the
	 * screen
	 */
	public void touchMoved() {

		if (currentScreen == GameScreen.VICTORY) {
			return;
		}

		// Right of aimAreaX, swipes rotate the camera. Elsewhere, currentSwipe holds the offset
		// from where the touch began.
		if (mouseX > aimAreaX) {
			if (aimSwiping && tutorialCanLook()) {
				float deltaX = mouseX - swipeStart.x;
				float deltaY = mouseY - swipeStart.z;

				// Unless tilt is inverted, the vertical delta is negated.
				if (!invertTilt) {
					deltaY = -deltaY;
				}

				pitch += radians(-deltaY * lookSensitivity);
				yaw += radians(-deltaX * lookSensitivity);

				cam.rotateY(radians(-deltaX * lookSensitivity));
				cam.rotateX(radians(-deltaY * lookSensitivity));
				tutorialLookedAt(yaw, pitch);

				// The start point is reset after every move, so each rotation uses only the
				// incremental delta.
				swipeStart = new PVector(mouseX, 0, mouseY);
			}
		} else {
			if (swipeStart != null) {
				currentSwipe = new PVector(mouseX - swipeStart.x, 0, mouseY - swipeStart.z);
			}
		}
	}

	/**
	 * Processing touchEnded method - called when the user lifts their finger from
	 * the screen
	 */
	public void touchEnded() {

		if (currentScreen == GameScreen.VICTORY) {
			epilogueClick();
			return;
		}

		// While a dialog is shown, it receives every tap ahead of the screen handler.
		if (dialogText != "") {
			dialogHandler();
		} else {
			switch (currentScreen) {
			case TITLE:
				titleScreenMenuHandler();
				break;
			case LOADING:
				switch (loadingAnimal) {
				case 0:
					playMooSound();
					changeLoadingAnimal();
					break;
				case 1:
					playBaaahSound();
					changeLoadingAnimal();
					break;
				case 2:
					playBugawwwkSound();
					changeLoadingAnimal();
					break;
				case 3:
					playOinkSound();
					changeLoadingAnimal();
					break;
				}
				break;
			case GAME:
				swipeStart = null;
				currentSwipe = null;
				swiping = false;
				aimSwiping = false;

				if (levelFailed) {
					loadLevelWithLoadingScreen();
				} else if (lastTouchTime > (touchTime - doubleTapThreshold)) {
					fire();
				}
				break;
			case LEVELSTATS:
				// levelStatsDisplayTime is in whole seconds, so taps are ignored for somewhat more
				// than 3 seconds. Wave attack never shows the final screen.
				if ((System.currentTimeMillis() / 1000) > levelStatsDisplayTime + 3) {
					if (!waveAttack && (level == levels.length - 1)) {
						firstLoop = true;
						showCongratulationsAndThanksScreen();
					} else {
						loadNextLevel();
					}
				}
				break;
			case SETTINGS:
				settingsMenuHandler();
				break;
			case HOWTOPLAY:
				backToTitleScreen();
				break;
			case POWERUPS:
				powerupsMenuHandler();
				break;
			case ATTRIBUTIONS:
				attributionClick();
				break;
			case LANGUAGE:
				languageMenuHandler();
				break;
			default:
				break;
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// INTERACTIVE TUTORIAL
	/////////////////////////////////////////////////////////////////////////////////////////

	int tutorialShotFeedbackRemaining;
	Bullet tutorialPracticeBullet;
	int tutorialStep;
	int tutorialDirections;
	int tutorialReadRemaining;
	int tutorialLastTick;
	boolean tutorialShot;
	boolean tutorialLookSample;
	boolean tutorialHealthCollected;
	boolean tutorialFreezeCollected;
	boolean tutorialShipReached;
	float tutorialMapTravel;
	float tutorialLookMinX, tutorialLookMaxX, tutorialLookMinY, tutorialLookMaxY;

	public boolean tutorialActive() {
		return level == 0 && !waveAttack && !attractActive;
	}

	/**
	 * Even steps 0 to 12 are reading steps, which a tap or key press advances through
	 * continueTutorial. Odd steps are action steps, which updateTutorial advances to the next even
	 * step.
	 */
	public boolean tutorialReading() {
		return tutorialActive() && (tutorialStep == 0 || tutorialStep == 2 || tutorialStep == 4 || tutorialStep == 6
				|| tutorialStep == 8 || tutorialStep == 10 || tutorialStep == 12);
	}

	public boolean tutorialCanMove() {
		return !tutorialActive() || (!tutorialReading() && tutorialStep >= 1);
	}

	public boolean tutorialCanLook() {
		return !tutorialActive() || (!paused && !tutorialReading() && tutorialStep >= 3);
	}

	/**
	 * In step 5 the player may fire only once, until a shot registers. Firing is then blocked
	 * until step 13.
	 */
	public boolean tutorialCanFire() {
		return !tutorialActive()
				|| (!tutorialReading() && ((tutorialStep == 5 && !tutorialShot) || tutorialStep >= 13));
	}

	public void resetTutorial() {
		tutorialStep = 0;
		tutorialDirections = 0;
		tutorialShot = false;
		tutorialShipReached = false;
		tutorialMapTravel = 0;
		tutorialPracticeBullet = null;
		tutorialShotFeedbackRemaining = 600;
		tutorialFreezeCollected = tutorialHealthCollected = tutorialLookSample = false;
		tutorialReadRemaining = 4000;
		// Starting the tick now keeps the first update from counting time that passed before the
		// reset.
		tutorialLastTick = millis();
		clearTutorialInput();
	}

	public void clearTutorialInput() {
		rightPressed = leftPressed = downPressed = upPressed = firePressed = fire2Pressed = false;
		// Zeroing both times means the next tap cannot satisfy the double-tap test in touchEnded.
		lastTouchTime = touchTime = 0;
		swipeStart = currentSwipe = null;
		aimSwiping = swiping = false;
	}

	public void tutorialInstruction(int step) {
		if (step == 6) {
			// Health is lowered by exactly one pickup's value, so collecting the placed health
			// cube restores it to 100.
			health = 100 - lvl.healthsValue;
			triggerFlashRed();
			placeTutorialPickup(false);
		}
		tutorialStep = step;
		tutorialReadRemaining = 4000;
		clearTutorialInput();
	}

	/**
	 * Returning true consumes the tap, so touchStarted does not also handle it as a swipe. Input
	 * is cleared so the advancing press is not also read as movement or fire.
	 */
	public boolean continueTutorial() {
		if (currentScreen == GameScreen.GAME && !firstLoop && !paused && tutorialReading()) {
			tutorialStep++;
			clearTutorialInput();
			return true;
		}
		return false;
	}

	/**
	 * The tick is stored before the early return, so time spent paused or reading is not later
	 * counted against the shot feedback countdown. A negative gap is clamped to 0.
	 */
	public void updateTutorial() {
		int now = millis();
		int elapsed = max(0, now - tutorialLastTick);
		tutorialLastTick = now;
		if (!tutorialActive() || paused || currentScreen != GameScreen.GAME || tutorialReading()) {
			return;
		}
		// tutorialDirections is a bit mask: 1 is -x, 2 is +x, 4 is -z and 8 is +z. For example,
		// moving left then forward gives 1|4 = 5, whose bit count is 2.
		if (tutorialStep == 1 && Integer.bitCount(tutorialDirections) >= 2) {
			tutorialInstruction(2);
		} else if (tutorialStep == 3 && tutorialLookComplete()) {
			tutorialInstruction(4);
		} else if (tutorialStep == 5 && tutorialShot) {
			// Step 6 waits until the practice bullet is done and 600 ms of unpaused time have
			// passed since the shot registered.
			tutorialShotFeedbackRemaining = max(0, tutorialShotFeedbackRemaining - elapsed);
			if (tutorialPracticeBullet != null && tutorialPracticeBullet.done
					&& tutorialShotFeedbackRemaining == 0) {
				tutorialInstruction(6);
			}
		} else if (tutorialStep == 7 && tutorialHealthCollected) {
			// The freeze cube is placed only after the health cube has been collected, so the two
			// pickups never sit on the map at the same time.
			placeTutorialPickup(true);
			tutorialInstruction(8);
		} else if (tutorialStep == 9 && tutorialFreezeCollected) {
			tutorialInstruction(10);
		} else if (tutorialStep == 11 && tutorialShipReached) {
			tutorialInstruction(12);
		}
	}

	public boolean tutorialCanCollectHealth() {
		return !tutorialActive() || tutorialStep == 7;
	}

	public boolean tutorialCanCollectFreeze() {
		return !tutorialActive() || tutorialStep == 9;
	}

	/**
	 * Every inner block first loses the flag for this pickup kind, which leaves at most one. If no
	 * block qualifies, the pickup is only cleared and none is placed.
	 */
	public void placeTutorialPickup(boolean freeze) {
		Block best = null;
		float bestScore = Float.MAX_VALUE;
		// The drawDepth and drawWidth margins at the map edges are never considered.
		for (int z = lvl.drawDepth; z < blocks.length - lvl.drawDepth; z++) {
			for (int x = lvl.drawWidth; x < blocks[z].length - lvl.drawWidth; x++) {
				Block b = blocks[z][x];
				if (freeze) {
					b.hasFreeze = false;
				} else {
					b.hasHealth = false;
				}
				if (!pickupPositionReachable(x, z) || b.textureIndex == -1 || b.fallingOrFell() || b.hasAnimal()
						|| b.hasHealth || b.hasFreeze) {
					continue;
				}
				float dx = x - mapPositionX();
				// The drone's z translation is converted from world units into cells.
				float dz = z - (mapPositionZ() + droneZtranslate / lvl.cubeSize);
				// Blocks within 16 cells on either axis are skipped, so the player has to travel
				// to reach the pickup.
				if (max(abs(dx), abs(dz)) <= 16) {
					continue;
				}
				// The best block is the one whose distance is closest to 24 cells. For example,
				// dx=24, dz=0 scores 0, and dx=10, dz=20 scores about 1.64.
				float score = abs(sqrt((dx * dx) + (dz * dz)) - 24);
				if (score < bestScore) {
					bestScore = score;
					best = b;
				}
			}
		}
		if (best != null) {
			if (freeze) {
				best.hasFreeze = true;
			} else {
				best.hasHealth = true;
			}
		}
		// Indexes are rebuilt because the pickup flags changed above.
		buildBlockIndexes();
	}

	public void tutorialMoved(float dx, float dz) {
		if (!tutorialActive() || paused || currentScreen != GameScreen.GAME) {
			return;
		}
		if (tutorialStep == 11) {
			tutorialMapTravel += abs(dx) + abs(dz);
			// Ship proximity is checked only after 8 cells of total movement in step 11.
			if (tutorialMapTravel < 8) {
				return;
			}
			for (UAP ship : UAPs) {
				if (!ship.hasDispatched || ship.isBlowedUp || ship.isBlowingUp || ship.isBlowingUp2) {
					continue;
				}
				// Positions are converted to cells to match the units of dx and dz.
				float oldX = (ship.loc.x - player.x) / lvl.cubeSize;
				float oldZ = (ship.loc.z - player.z) / lvl.cubeSize;
				float newX = oldX - dx;
				float newZ = oldZ - dz;
				float before = (oldX * oldX) + (oldZ * oldZ);
				float after = (newX * newX) + (newZ * newZ);
				// A ship counts as reached only when this move brings it closer and ends within 12
				// cells (12² = 144). Squared distances avoid a square root.
				if (after < before && after <= 144) {
					tutorialShipReached = true;
				}
			}
			return;
		}
		if (tutorialStep != 1) {
			return;
		}
		if (dx < 0) {
			tutorialDirections |= 1;
		}
		if (dx > 0) {
			tutorialDirections |= 2;
		}
		if (dz < 0) {
			tutorialDirections |= 4;
		}
		if (dz > 0) {
			tutorialDirections |= 8;
		}
	}

	public void tutorialLookedAt(float horizontal, float vertical) {
		if (!tutorialActive() || tutorialStep != 3 || paused || currentScreen != GameScreen.GAME) {
			return;
		}
		// The first sample seeds both bounds, so the range starts at zero and is not measured from
		// the field defaults.
		if (!tutorialLookSample) {
			tutorialLookMinX = tutorialLookMaxX = horizontal;
			tutorialLookMinY = tutorialLookMaxY = vertical;
			tutorialLookSample = true;
		}
		tutorialLookMinX = min(tutorialLookMinX, horizontal);
		tutorialLookMaxX = max(tutorialLookMaxX, horizontal);
		tutorialLookMinY = min(tutorialLookMinY, vertical);
		tutorialLookMaxY = max(tutorialLookMaxY, vertical);
	}

	/**
	 * The accumulated look must span at least 4 degrees horizontally and at least 4 degrees
	 * vertically.
	 */
	public boolean tutorialLookComplete() {
		return tutorialLookSample && tutorialLookMaxX - tutorialLookMinX >= radians(4)
				&& tutorialLookMaxY - tutorialLookMinY >= radians(4);
	}

	public void drawTutorial() {
		if (!tutorialActive() || currentScreen != GameScreen.GAME || levelPassed) {
			return;
		}
		String title, line1, line2;
		if (tutorialStep <= 1) {
			title = "Tutorial: movement";
			line1 = "Use WASD or the arrow keys to move in at least two directions.";
			line2 = tr("Directions tried: {0}/2. Enemy damage is disabled in this tutorial.", min(2, Integer.bitCount(tutorialDirections)));
		} else if (tutorialStep <= 3) {
			title = "Nice flying! Now look around.";
			line1 = "Move the mouse to look around.";
			line2 = "Look left or right, then up or down to continue.";
		} else if (tutorialStep <= 5) {
			title = tutorialShot ? "Good shot!" : "Great! Now try firing.";
			line1 = "Press Space or Ctrl, or click the left mouse button to fire.";
			line2 = "Fire a practice shot. You'll fight the spaceships later.";
		} else if (tutorialStep == 6 || tutorialStep == 7) {
			title = "Good shot! Now repair your vehicle.";
			line1 = "We lowered your health for practice. Find the solid blue dot on the upper-right automap.";
			line2 = "Travel to it and collect the health cube to restore your health.";
		} else if (tutorialStep == 8 || tutorialStep == 9) {
			title = "Health restored! Try a time-stop cube.";
			line1 = "Find the blinking blue dot on the automap and travel to it.";
			line2 = "Collect its cube to stop all spaceships and their beams for 30 seconds.";
		} else if (tutorialStep == 10) {
			title = "Time stopped! Next, find a spaceship.";
			line1 = "Move toward a spaceship you can see, even while it is frozen.";
			line2 = "Ships appear as red dots on the automap ONLY while beaming up animals.";
		} else if (tutorialStep == 11) {
			title = "Find a spaceship";
			line1 = "Move close to any visible spaceship, even if it has no red dot.";
			line2 = "Ships appear as red dots on the automap ONLY while beaming up animals.";
		} else {
			title = tutorialStep == 12 ? "Spaceship found! Destroy all five spaceships." : "Destroy all five spaceships";
			line1 = "Line up each spaceship with the crosshair, then fire.";
			line2 = "Look for ships on screen. Automap red dots appear only while they beam up animals.";
		}
		cam.beginHUD();
		pushStyle();
		rectMode(CORNER);
		noStroke();
		fill(0, 220);
		rect(width * 0.04f, height * 0.68f, width * 0.92f, height * 0.22f, 12);
		textFont(gameFont);
		textAlign(CENTER, CENTER);
		textSize(min(30, height * 0.033f));
		fill(130, 230, 255);
		uiText(g, title, width / 2, height * 0.715f, width * 0.86f);
		fill(255);
		textSize(min(24, height * 0.027f));
		uiText(g, line1, width / 2, height * 0.765f, width * 0.86f);
		uiText(g, line2, width / 2, height * 0.81f, width * 0.86f);
		if (tutorialReading()) {
			uiText(g, "Press a key or click to continue", width / 2, height * 0.86f, width * 0.86f);
		}
		popStyle();
		cam.endHUD();
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// VEHICLE SMOKE
	/////////////////////////////////////////////////////////////////////////////////////////

	int vehicleSmokeRemainingMillis, vehicleSmokeLastTick;
	boolean vehicleSmokeTimerRunning;

	public void startVehicleSmoke() {
		// Smoke lasts 1000 ms of gameplay time.
		vehicleSmokeRemainingMillis = 1000;
		vehicleSmokeLastTick = millis();
		// If gameplay is not running at start, the first update does not subtract any time.
		vehicleSmokeTimerRunning = freezeGameplayRunning();
	}

	public void clearVehicleSmoke() {
		vehicleSmokeRemainingMillis = 0;
		vehicleSmokeTimerRunning = false;
	}

	public void updateVehicleSmokeTimer() {
		int now = millis();
		boolean running = freezeGameplayRunning();
		if (running && vehicleSmokeTimerRunning) {
			// Time is subtracted only while gameplay runs now and was running at the last tick.
			vehicleSmokeRemainingMillis = max(0, vehicleSmokeRemainingMillis - max(0, now - vehicleSmokeLastTick));
		}
		vehicleSmokeLastTick = now;
		// The timer stops for good once the remaining time reaches 0.
		vehicleSmokeTimerRunning = running && vehicleSmokeRemainingMillis > 0;
	}

}
