import com.jogamp.newt.opengl.GLWindow;
import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.event.MouseEvent;

public class n0rad extends PApplet {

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

	// currently shown screen
	GameScreen currentScreen = GameScreen.STARTUP;
	// level management
	int level = 0;
	// autoplay (no user input)
	boolean attractActive = false;
	// swallow the click whose press ended the attract loop
	boolean attractSuppressClick = false;
	// time of the last input, for the attract loop
	int attractIdleSince = 0;
	String dialogText = "";
	Boolean levelFailed = false;
	Boolean firstLoop = true;
	Boolean paused = false;
	Boolean waveAttack = false;
	// player
	PVector player;
	// model (world)
	int locX;
	int locZ;
	int locXcorrected;
	int locZcorrected;
	// Stats
	long levelStatsDisplayTime;
	// camera
	PeasyCam cam;
	// levels

	Level[] levels;
	// active current level
	Level lvl;
	UAP[] UAPs;
	ArrayList<uapBullet> uapBullets = new ArrayList<uapBullet>();
	ArrayList<Bullet> bullets = new ArrayList<Bullet>();
	ArrayList<Airplane> airplanes = new ArrayList<Airplane>();
	Skyhorse[] skyhorses;
	Pig[] pigs;
	PFont gameFont;
	Boolean fire2Pressed = false;
	float boundaryWallTime;
	PImage mothershipArmorTexture;
	PShape mothershipHull;
	PShape mothershipDome;
	PShape mothershipRing;
	PShape mothershipReactor;
	float centerX;
	float centerY;
	boolean desktopLookCaptured;
	float vz;
	float vxTarget;
	float vzTarget;
	boolean vzStabilizing;
	boolean vzMoving;
	Boolean invertMovementX;
	Boolean invertMovementZ;
	Boolean invertTilt; // true -> inverted
	boolean full360Controls = true;
	float lookSensitivity;
	PShape uapBullet;
	float pitch;
	float yaw;

	Boolean shakeScreen;
	int shakeStartTime;
	int shakeDuration;
	float shakeIntensity;

	/**
	 * Draws one boundary wall segment. When alongZ is true the wall lies on x = fixed and runs
	 * from start to end in z; otherwise it lies on z = fixed and runs in x. Grid coordinates
	 * become render coordinates relative to the map position, scaled by cubeSize.
	 */
	public void drawBoundaryPanel(boolean alongZ, float fixed, float start, float end, float alpha, float proximity) {
		float gx1 = alongZ ? fixed : start;
		float gz1 = alongZ ? start : fixed;
		float gx2 = alongZ ? fixed : end;
		float gz2 = alongZ ? end : fixed;
		float x1 = (gx1 - mapPositionX()) * lvl.cubeSize;
		float z1 = (gz1 - mapPositionZ()) * lvl.cubeSize;
		float x2 = (gx2 - mapPositionX()) * lvl.cubeSize;
		float z2 = (gz2 - mapPositionZ()) * lvl.cubeSize;
		float base1 = boundaryWallSurface(gx1, gz1);
		float base2 = boundaryWallSurface(gx2, gz2);
		// Negative y is up. The top is at least 1600 above the origin and 1400 above the higher
		// base. With a base of 200, min(-1600, -1200) gives -1600.
		float top = min(-1600, min(base1, base2) - 1400);
		if (player != null) {
			// Keeps the curtain at least 1600 above the player, so the wall never ends below a
			// player flying high.
			top = min(top, player.y - 1600);
		}
		float pulse = 0.75f + 0.25f * sin(boundaryWallTime * 2.4f + start * 0.22f);
		int cyan = color(55 + proximity * 140, 220, 255 - proximity * 100);
		int violet = color(180, 75, 255);
		int glow = lerpColor(cyan, violet, 0.35f + 0.3f * sin(start * 0.17f + boundaryWallTime));
		// [business] Emit the translucent electrical curtain from its ceiling edge to its real terrain silhouette.
		emissive(red(glow), green(glow), blue(glow));
		noStroke();
		fill(glow, alpha * (8 + proximity * 10));
		beginShape(QUADS);
		vertex(x1, top, z1);
		vertex(x2, top, z2);
		vertex(x2, base2 + 80, z2);
		vertex(x1, base1 + 80, z1);
		endShape();
		// [business] Draw widely separated energy ribs, avoiding the dense silk-screen lattice.
		for (int pass = 0; pass < 2; pass++) {
			strokeWeight(pass == 0 ? 5 : 1.4f);
			stroke(glow, alpha * pulse * (pass == 0 ? 24 : 135));
			float bottom = max(base1, base2);
			// Ribs sit on multiples of 240 rather than offsets from top, so they stay put while
			// top follows the player. Each step draws a diamond that bulges 120 up and down at the
			// midpoint.
			for (float y = ceil(top / 240.0f) * 240; y < bottom; y += 240) {
				float midX = (x1 + x2) * 0.5f;
				float midZ = (z1 + z2) * 0.5f;
				float upper = max(top, y - 120);
				float lower = min(bottom, y + 120);
				line(x1, y, z1, midX, upper, midZ);
				line(midX, upper, midZ, x2, y, z2);
				line(x1, y, z1, midX, lower, midZ);
				line(midX, lower, midZ, x2, y, z2);
			}
		}
		// [business] Let a bright charge travel up the wall while preserving a stable boundary reference.
		float scan = (boundaryWallTime * 0.18f + start * 0.006f) % 1.0f;
		stroke(160, 245, 255, alpha * 190 * pulse);
		strokeWeight(2.5f);
		line(x1, lerp(base1, top, scan), z1, x2, lerp(base2, top, scan), z2);
		stroke(glow, alpha * (160 + proximity * 80));
		strokeWeight(3);
		line(x1, base1 - 6, z1, x2, base2 - 6, z2);
	}

	public int messageAccent(int kind) {
		return kind == 0 ? interfaceAccent()
			: kind == 1 ? interfaceDanger()
				: kind == 2 ? interfaceAccent() : interfaceInk();
	}

	/**
	 * Fits the 840-wide design panel into 90% of the width and 86% of the height, capped at 1.6.
	 * At 1280×720 with designHeight 500: min(1.371, 1.238) = 1.238.
	 */
	public float messageScale(float designHeight) {
		return min(1.6f, min(width * 0.9f / 840.0f, height * 0.86f / designHeight));
	}

	/**
	 * Octagon: a w×h rectangle with each corner cut by cut.
	 */
	public void messageOutline(PGraphics pg, float x, float y, float w, float h, float cut) {
		pg.beginShape();
		pg.vertex(x + cut, y);
		pg.vertex(x + w - cut, y);
		pg.vertex(x + w, y + cut);
		pg.vertex(x + w, y + h - cut);
		pg.vertex(x + w - cut, y + h);
		pg.vertex(x + cut, y + h);
		pg.vertex(x, y + h - cut);
		pg.vertex(x, y + cut);
		pg.endShape(CLOSE);
	}

	/**
	 * Pushes style and matrix, which must be balanced by endMessagePanel. Afterwards the origin is
	 * the scaled panel centre, so text is placed relative to it. kind 0 draws a check mark, 1 a
	 * cross, 2 pause bars, and anything else an exclamation mark.
	 */
	public void beginMessagePanel(PGraphics pg, float panelHeight, int kind) {
		pg.pushStyle();
		pg.pushMatrix();
		pg.rectMode(CORNER);
		pg.ellipseMode(CENTER);
		pg.noStroke();
		// dim the scene behind the panel
		pg.fill(2, 5, 14, 170);
		pg.rect(0, 0, width, height);
		pg.translate(width * 0.5f, height * 0.5f);
		pg.scale(messageScale(panelHeight));
		int accent = messageAccent(kind);
		// panel body with an accent strip on top
		pg.fill(14, 23, 29, 250);
		pg.stroke(75, 96, 105);
		pg.strokeWeight(1);
		pg.rect(-420, -panelHeight / 2, 840, panelHeight, 8);
		pg.noStroke();
		pg.fill(accent);
		pg.rect(-420, -panelHeight / 2, 840, 3);
		// status badge below the top edge
		float badgeY = -panelHeight / 2 + 82;
		pg.stroke(accent);
		pg.strokeWeight(5);
		if (kind == 0) {
			pg.stroke(accent);
			pg.line(-17, badgeY, -4, badgeY + 13);
			pg.line(-4, badgeY + 13, 20, badgeY - 14);
		} else if (kind == 1) {
			pg.line(-13, badgeY - 13, 13, badgeY + 13);
			pg.line(13, badgeY - 13, -13, badgeY + 13);
		} else if (kind == 2) {
			pg.noStroke();
			pg.fill(accent);
			pg.rect(-17, badgeY - 19, 11, 38, 2);
			pg.rect(6, badgeY - 19, 11, 38, 2);
		} else {
			// exclamation mark
			pg.line(0, badgeY - 17, 0, badgeY + 3);
			pg.point(0, badgeY + 17);
		}
		pg.stroke(accent, 75);
		pg.strokeWeight(1);
		pg.line(-350, badgeY, -85, badgeY);
		pg.line(85, badgeY, 350, badgeY);
		pg.textFont(gameFont);
		pg.textAlign(CENTER, CENTER);
	}

	public void endMessagePanel(PGraphics pg) {
		pg.popMatrix();
		pg.popStyle();
	}

	public void messageText(PGraphics pg, String value, float y, float size, int ink) {
		pg.fill(ink);
		pg.textSize(size);
		pg.textAlign(CENTER, CENTER);
		uiText(pg, value, 0, y, 736);
	}

	/**
	 * Draws on the main canvas g, so its panel-relative coordinates only line up when the panel
	 * was begun on g.
	 */
	public void messageStat(String label, String value, float y) {
		g.textSize(25);
		g.fill(190, 205, 225);
		g.textAlign(LEFT, CENTER);
		uiText(g, label, -325, y, 470);
		g.fill(230, 255, 240);
		g.textAlign(RIGHT, CENTER);
		uiText(g, value, 325, y, 165);
	}

	/**
	 * Shapes are built once. Hull is checked as the marker that all four exist.
	 */
	public void prepareMothershipAppearance() {
		if (mothershipHull != null) return;
		mothershipHull = createShape(SPHERE, 50);
		mothershipHull.setTexture(mothershipArmorTexture);
		mothershipHull.setStroke(false);
		mothershipDome = createShape(SPHERE, 25);
		mothershipDome.setTexture(mothershipArmorTexture);
		mothershipDome.setStroke(false);
		mothershipReactor = createShape(SPHERE, 25);
		mothershipReactor.setStroke(false);
		// Style is disabled so the fill and emissive set at draw time colour the reactor.
		mothershipReactor.disableStyle();
		mothershipRing = createShape(GROUP);
		for (int i = 0;i < 24;i++) {
			float angle = TWO_PI * i / 24;
			PShape segment = createShape(BOX, 15, 8, 30);
			// 24 segments are placed on a radius-80 circle and turned to follow its tangent.
			segment.translate(cos(angle) * 80, sin(angle) * 80, 0);
			segment.rotate(angle, 0, 0, 1);
			segment.setTexture(mothershipArmorTexture);
			segment.setStroke(false);
			mothershipRing.addChild(segment);
		}
	}

	public void drawMothershipHybrid(WaveMothership ship) {
		prepareMothershipAppearance();
		float open = ship.visualOpenness;
		float spin = ship.rotY;
		// Colour precedence: enraged overrides variant. The signal colour uses exposed, then phase
		// 2, then the accent.
		int accent = ship.enraged() ? color(255, 90, 45) : ship.variant == 0 ? color(70, 240, 195)
			: ship.variant == 1 ? color(255, 175, 70) : color(135, 160, 255);
		int signal = ship.exposed() ? color(90, 255, 225)
			: ship.phase == 2 ? color(255, 75, 35) : accent;
		drawMothershipPortrait(ship.variant, open, spin, accent, signal);
	}

	/**
	 * open runs from 0 to 1 and blends each part between its closed and opened pose. emissive(0)
	 * follows each glowing part so later geometry does not glow.
	 */
	public void drawMothershipPortrait(int variant, float open, float spin, int accent, int signal) {
		prepareMothershipAppearance();
		pushMatrix();
		rotateY(spin * 0.35f);
		scale(lerp(3.9f, 3.0f, open), lerp(0.95f, 1.25f, open), lerp(3.9f, 3.0f, open));
		shape(mothershipHull, 0, 0);
		popMatrix();
		pushMatrix();
		translate(0, -48, 0);
		rotateY(-spin * 0.5f);
		scale(2.7f, 1.65f, 2.7f);
		shape(mothershipDome, 0, 0);
		popMatrix();
		pushMatrix();
		rotateY(-spin * 0.55f);
		rotateX(HALF_PI + lerp(0.1f, 0.32f, open));
		float ringScale = lerp(3.05f, 3.45f, open);
		scale(ringScale, ringScale, 1.7f);
		shape(mothershipRing, 0, 0);
		popMatrix();
		pushMatrix();
		translate(0, -24, 0);
		rotateY(spin * 0.4f);
		rotateX(HALF_PI - 0.25f);
		scale(2.2f, 2.2f, 1.15f);
		shape(mothershipRing, 0, 0);
		popMatrix();
		noStroke();
		int podCount = variant == 1 ? 6 : 4;
		for (int i = 0;i < podCount;i++) {
			pushMatrix();
			rotateY(TWO_PI * i / podCount + spin * 0.12f);
			translate(215, 0, 0);
			fill(48, 65, 79);
			box(115, 24, 28);
			translate(48, 0, 0);
			fill(65, 83, 97);
			box(48, 42, variant == 2 ? 100 : 60);
			if (variant == 1) {
				for (int side = -1;side <= 1;side += 2) {
					pushMatrix();
					translate(35, 0, side * 18);
					fill(32, 43, 52);
					box(55, 15, 15);
					translate(29, 0, 0);
					fill(signal);
					emissive(signal);
					box(3, 9, 9);
					emissive(0);
					popMatrix();
				}
			} else if (variant == 2) {
				translate(25, 0, 0);
				fill(9, 16, 29);
				box(3, 29, 76);
				translate(2, 15, 0);
				fill(accent);
				emissive(accent);
				box(4, 4, 80);
				emissive(0);
			} else {
				rotateZ(lerp(0.25f, 0.9f, open));
				translate(14, 26, 0);
				fill(50, 72, 78);
				box(20, 68, 22);
				translate(0, 36, 0);
				fill(signal);
				emissive(signal);
				box(18, 5, 20);
				emissive(0);
			}
			popMatrix();
		}
		for (int i = 0;i < 8;i++) {
			pushMatrix();
			rotateY(TWO_PI * i / 8 + spin * 0.2f);
			translate(lerp(75, 115, open), 48, 0);
			rotateZ(lerp(-0.15f, -0.65f, open));
			fill(50, 66, 77);
			box(46, 20, 38);
			translate(0, 11, 0);
			fill(signal);
			emissive(signal);
			box(30, 3, 9);
			emissive(0);
			popMatrix();
		}
		pushMatrix();
		translate(0, lerp(55, 80, open), 0);
		rotateY(-spin);
		scale(2.25f, lerp(1.25f, 2, open), 2.25f);
		fill(signal);
		emissive(signal);
		shape(mothershipReactor, 0, 0);
		emissive(0);
		popMatrix();
	}

	// ###############     Event Handlers     ###############

	public void mouseMoved() {
		if (attractInput())
			return;
		if (currentScreen != GameScreen.GAME)
			return;
		if (full360Controls) {
			if (desktopLookCaptured && focused && !paused && tutorialCanLook()) {
				// Yaw is kept within (-TWO_PI, TWO_PI). With lookSensitivity 0.2, a pointer 10 px
				// right of centre lowers yaw by radians(2).
				yaw = (yaw - radians((mouseX - width / 2) * lookSensitivity)) % TWO_PI;
				pitch = constrain(pitch + radians((mouseY - height / 2)
					* lookSensitivity * (invertTilt ? -1 : 1)), -HALF_PI + 0.01f, HALF_PI - 0.01f); // keep clear of the poles
				tutorialLookedAt(yaw, pitch);
				GLWindow window = (GLWindow) surface.getNative();
				// Recentring makes the next event measure a fresh offset from the centre. Without
				// it the offset would accumulate and the view would keep spinning.
				window.warpPointer(width / 2, height / 2);
			}
			return;
		}
		if (!tutorialCanLook()) return;
		int tmpMouseY;
		if (invertTilt) {
			tmpMouseY = height - mouseY;
		} else {
			tmpMouseY = mouseY;
		}
		centerX = width / 2f + (mouseX - width / 2f);
		centerY = height / 2f + (tmpMouseY - height / 2f);
		// The eye distance matches the default perspective with a 60° field of view. The atan
		// values below turn the look target into yaw and pitch angles for the tutorial.
		camera(width / 2f, height / 2f, (height / 2f) / tan(PI * 30 / 180),
			centerX, centerY, 0, 0, 1, 0);
		float eyeDistance = height / 2f / tan(PI * 30 / 180);
		tutorialLookedAt(atan((centerX - width / 2f) / eyeDistance),
			atan((centerY - height / 2f) / eyeDistance));
	}

	public void mouseClicked() {
		if (attractSuppressClick) {
			attractSuppressClick = false;
			return;
		}
		if (attractInput())
			return;
		if (dialogText != "") {
			dialogHandler();
			return;
		}
		switch (currentScreen) {
			case TITLE :
				titleScreenMenuHandler();
				break;
			case LEVELSTATS :
				// Clicks are ignored until more than 3 whole seconds have passed, so the stats
				// screen cannot be skipped by a click carried over from play.
				if ((System.currentTimeMillis() / 1000) > (levelStatsDisplayTime + 3)) {
					if (!waveAttack && level == (levels.length - 1) ) {
						// Congratulations and thanks
						firstLoop = true;
						showCongratulationsAndThanksScreen();
					} else {
						loadNextLevel();
					}
				}
				break;
			case SETTINGS :
				settingsMenuHandler();
				break;
			case HOWTOPLAY :
				backToTitleScreen();
				break;
			case POWERUPS :
				powerupsMenuHandler();
				break;
			case ACHIEVEMENTS:
				achievementsMenuHandler();
				break;
			case ATTRIBUTIONS:
				attributionClick();
				break;
			case VICTORY:
				epilogueClick();
				break;
			case LANGUAGE:
				languageMenuHandler();
				break;
			default :
				break;
		}
	}

	/**
	 * The tutorial gets the press first. The flag is cleared on every press and set only when that
	 * press ends the attract loop, so mouseClicked swallows exactly that click.
	 */
	public void mousePressed() {
		if (continueTutorial()) return;
		attractSuppressClick = false;
		if (attractInput()) {
			attractSuppressClick = true;
			return;
		}
		if (currentScreen != GameScreen.GAME)
			return;
		if (currentScreen == GameScreen.STARTUP)
			return;
		if (mouseButton == LEFT) {
			if (!paused && !levelFailed)
				fire();
		} else if (mouseButton == RIGHT) {
			fire2Pressed = true;
		}
	}
	public void mouseReleased() {
		// Any release counts as input for the attract idle timer.
		attractIdleSince = millis();
		if (mouseButton == RIGHT) {
			fire2Pressed = false;
		}
	}
	public void mouseDragged() {
		mouseMoved();
	}
	public void mouseWheel(MouseEvent event) {
		attractInput();
	}

	// ###############     Event Handlers END     ###############

	public void updateDesktopLook() {
		// The native pointer is confined and hidden only while mouse look is live. The window is
		// touched only when this state changes.
		boolean capture = full360Controls && currentScreen == GameScreen.GAME && !firstLoop && !paused
			&& !levelFailed && !attractActive && focused && tutorialCanLook();
		if (capture != desktopLookCaptured) {
			desktopLookCaptured = capture;
			GLWindow window = (GLWindow) surface.getNative();
			window.confinePointer(capture);
			window.setPointerVisible(!capture);
			// Centring on capture makes the first mouseMoved offset start from zero.
			if (capture) window.warpPointer(width / 2, height / 2);
		}
		if (full360Controls && !attractActive) {
			// The camera is rebuilt every frame from yaw, then pitch, so the order of rotations
			// stays fixed. Shake adds a random roll only until shakeDuration has elapsed.
			cam.setRotations(0, yaw, 0);
			cam.rotateX(pitch);
			if (shakeScreen) {
				if (millis() - shakeStartTime < shakeDuration) {
					cam.rotateZ(random(-shakeIntensity, shakeIntensity));
				} else {
					shakeScreen = false;
				}
			}
		}
	}

	/**
	 * In free-look mode, input goes to moveRelativeToView. In grid mode the player stays at the
	 * origin and the world shifts instead. Every entity is offset by the same cubeSize step so it
	 * stays fixed relative to the terrain.
	 */
	public void move(PVector movement) {
		if (paused || !tutorialCanMove()) return;
		if (full360Controls && !attractActive) {
			moveRelativeToView(movement.x * (invertMovementX ? 1 : -1),
				movement.z * (invertMovementZ ? 1 : -1));
			return;
		}
		int xChange = (int) movement.x;
		int zChange = (int) movement.z;
		vxTarget = movement.x;
		vzTarget = movement.y;
		int cubeSize = lvl.cubeSize;
		if (invertMovementX)
			xChange = -xChange;
		if (invertMovementZ)
			zChange = -zChange;
		// The bounds check runs on the target cell before anything changes, so a rejected step
		// leaves location, tutorial progress and entities untouched.
		if (!locationInBounds(locZ - zChange, locX - xChange)) {
			return;
		}
		tutorialMoved(-xChange, -zChange);
		locX = locX - xChange;
		locZ = locZ - zChange;
		locXcorrected = locX - lvl.gridWidth;
		locZcorrected = locZ - lvl.gridDepth;
		for (int i = 0;i < UAPs.length;i++) {
			// Entities move opposite to locX. A step of xChange = 1 lowers locX by 1 and raises
			// every loc.x by cubeSize.
			UAPs[i].loc.x += xChange * cubeSize;
			UAPs[i].loc.z += zChange * cubeSize;
		}
		for (Bullet bullet : bullets) {
			bullet.loc.x += xChange * cubeSize;
			bullet.loc.z += zChange * cubeSize;
		}
		for (uapBullet bullet : uapBullets) {
			bullet.loc.x += xChange * cubeSize;
			bullet.loc.z += zChange * cubeSize;
		}
		for (Airplane airplane : airplanes) {
			airplane.loc.x += xChange * cubeSize;
			airplane.loc.z += zChange * cubeSize;
		}
		if (lvl.skyhorses > 0) {
			for (Skyhorse skyhorse : skyhorses) {
				skyhorse.loc.x += xChange * cubeSize;
				skyhorse.loc.z += zChange * cubeSize;
			}
		}
		if (lvl.pigs > 0) {
			for (Pig pig : pigs) {
				pig.move(xChange * cubeSize, zChange * cubeSize);
			}
		}
	}
	public void moveForward() {
		if (paused || !tutorialCanMove()) return;
		tutorialMoved(0, -1);
		vzTarget = -1;
		if (vz != vzTarget) {
			vzMoving = true;
			vzStabilizing = false;
		}
		int cubeSize = lvl.cubeSize;
		// Same world shift as move(), fixed to one cell toward negative z.
		locZ--;
		locZcorrected = locZ - lvl.gridDepth;
		for (int i = 0;i < UAPs.length;i++) {
			UAPs[i].loc.z += cubeSize;
		}
		for (Bullet bullet : bullets) {
			bullet.loc.z += cubeSize;
		}
		for (uapBullet bullet : uapBullets) {
			bullet.loc.z += cubeSize;
		}
		for (Airplane airplane : airplanes) {
			airplane.loc.z += cubeSize;
		}
		if (lvl.skyhorses > 0) {
			for (Skyhorse skyhorse : skyhorses) {
				skyhorse.loc.z += cubeSize;
			}
		}
		if (lvl.pigs > 0) {
			for (Pig pig : pigs) {
				pig.moveForward(cubeSize);
			}
		}
	}
}
