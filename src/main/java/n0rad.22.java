import java.io.File;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONObject;

public class n0rad extends PApplet {
	int level = 0;
	Boolean devMode = false;

	PImage[] textures = new PImage[4];
	PImage uapTexture = new PImage();
	PImage ringTex;
	PImage coreTex;
	PImage explosionTex = new PImage();
	PImage whiteTex;

	// UI
	JSONObject playerStatistics = new JSONObject();

	JSONObject prefs;
	menuItem[] settingsMenuItems;
	int highestLevelPassed = -1;
	int highestWavePassed = -1;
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
		 * An unknown stored value falls back to REGULAR. A missing key reads as 0 in getSettings,
		 * though, and that gives EASY.
		 */
		public static GameDifficulty fromPreference(int preference) {
			for (GameDifficulty difficulty : values()) {
				if (difficulty.preference == preference) return difficulty;
			}
			return REGULAR;
		}

		public GameDifficulty next() {
			GameDifficulty[] choices = values();
			// The choices wrap around, so HARD is followed by EASY.
			return choices[(ordinal() + 1) % choices.length];
		}
	}

	public void saveSettings(JSONObject settings) {
		String path = getSettingsPath();
		saveJSONObject(settings, path);
	}

	public JSONObject loadSettings() {
		String path = getSettingsPath();
		File f = new File(path);
		if (f.exists()) {
			return loadJSONObject(path);
		}
		return new JSONObject();
	}

	/**
	 * A missing settings file yields an empty object, so every default below applies. The boxed
	 * Boolean settings stay null until this runs.
	 */
	public void getSettings() {
		prefs = loadSettings();
		playerStatistics = prefs.hasKey("playerStatistics") ? prefs.getJSONObject("playerStatistics") : new JSONObject();
		musicOn = prefs.getBoolean("musicOn", false);
		soundOn = prefs.getBoolean("soundOn", true);
		quaddieExclamationsOn = prefs.getBoolean("quaddieExclamationsOn", true);
		devMode = prefs.getBoolean("devMode", false);
		soundVolume = prefs.getFloat("soundVolume", 1.0f);
		musicVolume = prefs.getFloat("musicVolume", 0.7f);
		invertMovementX = prefs.getBoolean("invertMovementX", false);
		invertMovementZ = prefs.getBoolean("invertMovementZ", false);
		full360Controls = prefs.getBoolean("full360Controls", true);
		invertTilt = prefs.getBoolean("invertTilt", false);
		lookSensitivity = prefs.getFloat("lookSensitivity", 0.1f);
		gameDifficulty = GameDifficulty.fromPreference(
			prefs.getInt("gameDifficulty", 0)
		);
		gameFontSize = prefs.getInt("gameFontSize", 48);
		preferredDisplay = prefs.getInt("preferredDisplay", 1);
		resolutionWidth = prefs.getInt("resolutionWidth", 9999);
		resolutionHeight = prefs.getInt("resolutionHeight", 9999);
		highestLevelPassed = prefs.getInt("highestLevelPassed", -1);
		highestWavePassed = prefs.getInt("highestWavePassed", -1);
		level = validStoryLevel(prefs.getInt("level", 0));
	}
	/**
	 * This only rewrites prefs and the file. The display fields keep their current values until
	 * getSettings is called again.
	 */
	public void resetDisplaySettings() {
		prefs.setInt("gameFontSize", 48);
		prefs.setInt("preferredDisplay", 1);
		prefs.setInt("resolutionWidth", 1920);
		prefs.setInt("resolutionHeight", 1080);
		saveSettings(prefs);
	}

	// Settings
	Boolean musicOn;
	Boolean soundOn;
	Boolean invertMovementX;
	Boolean invertMovementZ;
	Boolean invertTilt;
	boolean full360Controls = true;
	boolean quaddieExclamationsOn = true;
	int gameFontSize;
	int preferredDisplay;
	int resolutionWidth;
	int resolutionHeight;
	GameDifficulty gameDifficulty;

	float lookSensitivity;
	float soundVolume;
	float musicVolume;
	int[][] settingsSections;
	String[] settingsSectionTitles;
	/**
	 * The panel is 44% of the width, capped at 90% of the height. At 1920x1080 that is min(844.8,
	 * 972) = 844.8.
	 */
	public float settingsPanelWidth() {
		return min(width * 0.44f, height * 0.90f);
	}
	public float settingsPanelX(int section) {
		// Even sections sit left of the centre and odd sections sit right of it. At 1920x1080 the
		// gap is 48, so x = ±(844.8 + 48) / 2 = ±446.4.
		int side = (section % 2 == 0) ? -1 : 1;
		float gap = width * 0.025f;
		return side * (settingsPanelWidth() + gap) / 2;
	}
	public float settingsPanelTop(int section) {
		// Sections 0 and 1 form the top row and sections 2 and 3 the bottom row. At 1080 high
		// these start at y = -378 and y = 70.2.
		return height * (section < 2 ? -0.35f : 0.065f);
	}
	public void layoutSettingsSections() {
		for (int section = 0; section < settingsSections.length; section++) {
			int[] rows = settingsSections[section];
			for (int row = 0; row < rows.length; row++) {
				menuItem item = settingsMenuItems[rows[row]];
				item.x = round(settingsPanelX(section));
				// Rows start 0.110h below the panel top and are spaced 0.057h apart, which is
				// 61.56 px at 1080. A top panel (0.39h tall) fits five rows, and a bottom panel
				// (0.27h) fits three.
				item.y = round(settingsPanelTop(section) + height * (0.110f + row * 0.057f));
				item.textSize = (int) min(38, height * 0.036f);
				item.maxTextWidth = settingsPanelWidth() - height * 0.045f;
			}
		}
		// This must run after the section loop so it overrides any placement item 13 got there.
		// Item 13 is found by its index field, while item 14 below is found by its array position.
		for (menuItem item : settingsMenuItems) {
			if (item.index == 13) {
				item.y = round(height * 0.41f);
				item.textSize = (int) min(44, height * 0.042f);
			}
		}
		settingsMenuItems[14].y = round(height * 0.465f);
		settingsMenuItems[14].textSize = (int) min(22, height * 0.023f);
		// This is reapplied on every layout, so item 14 always stays disabled.
		settingsMenuItems[14].enabled = false;
	}
	public void drawSettingsSections() {
		pushStyle();
		rectMode(CORNER);
		textAlign(CENTER);
		for (int section = 0; section < settingsSections.length; section++) {
			float panelWidth = settingsPanelWidth();
			float x = settingsPanelX(section);
			float top = settingsPanelTop(section);
			fill(13, 25, 29);
			stroke(65, 105, 99);
			strokeWeight(max(1, height * 0.0015f));
			// Top panels are 0.39h tall and bottom panels 0.27h. At 1080 the top panel ends at
			// 43.2, which is above where the bottom row starts at 70.2.
			rect(x - panelWidth / 2, top, panelWidth, height * (section < 2 ? 0.39f : 0.27f), height * 0.02f);
			fill(150, 255, 210);
			textSize(min(30, height * 0.032f));
			uiText(g, tr(settingsSectionTitles[section]), x, top + height * 0.050f, panelWidth * 0.90f);
		}
		popStyle();
	}

	// Objects
	PShape uap; // sphere UAP
	PShape uap2; // ring and core UAP
	PShape ring;
	PShape core;
	PShape whiteUap; // white sphere UAP
	PShape whiteUap2; // white ring and core UAP
	PShape whiteRing; 
	PShape whiteCore;
	PShape uapBullet; // UAP bullet
	PShape explosion;
	PShape tunnel;
	PShape quaddieBolt; // quaddie shot
	PShape boostedBolt; // boosted quaddie shot
	PShape pigBolt; // pig shot
	PShape bossBolt; // boss shot

	// Tunnel
	int segments;
	int sides;
	int radius;
	int colorA;
	int colorB;
	//Explosion
	int explosionSize;

	/**
	 * The shapes capture textures, explosionSize and the tunnel fields when they are created.
	 * Those must be set before this is called, because later changes do not reach the built
	 * shapes.
	 */
	public void loadShapes() {
		uap = createShape(SPHERE, 50);
		uap.setStroke(false);
		uap.setTexture(uapTexture);
		createRingCoreUap();
		createWhiteRingCoreUap();
		whiteUap = createShape(SPHERE, 55);
		whiteUap.setStroke(false);
		whiteUap.setTexture(whiteTex);
		float explosionAlpha = 80;
		explosion = createShape(SPHERE, explosionSize);
		explosion.setStroke(false);
		explosion.setFill(color(255, 128, 0, explosionAlpha));
		explosion.setTexture(explosionTex);
		quaddieBolt = createBolt(4, 15, 5, 12, 78, color(12, 218, 170), color(225, 255, 250));
		boostedBolt = createBolt(4, 18, 6, 16, 90, color(255, 175, 18), color(255, 255, 206));
		pigBolt = createBolt(3, 12, 5, 10, 46, color(245, 125, 20), color(255, 235, 171));
		uapBullet = createBolt(3, 17, 6, 18, 34, color(244, 35, 54), color(255, 238, 166));
		bossBolt = createBolt(6, 24, 9, 22, 54, color(222, 32, 167), color(255, 244, 225));
		buildQuadcopter();
		tunnel = createTunnel();
	}

	public PShape createBolt(int points, float outerRadius, float innerRadius, float coneDepth, float bodyLength, int edgeColor, int tipColor) {
		PShape mesh = createShape();
		mesh.beginShape(TRIANGLES);
		mesh.noStroke();
		// This builds a star of points*2 rim vertices, alternating outer and inner radius, with an
		// angle step of PI/points. For example, points=4 gives 8 rim edges, one every 45°. Each
		// edge emits two triangles: one to the short front tip at +coneDepth and one to the long
		// tail at -bodyLength.
		for (int i = 0; i < points * 2; i++) {
			float angleA = PI * i / points;
			float angleB = PI * (i + 1) / points;
			float radiusA = i % 2 == 0 ? outerRadius : innerRadius;
			float radiusB = i % 2 == 0 ? innerRadius : outerRadius;
			float startX = cos(angleA) * radiusA;
			float startY = sin(angleA) * radiusA;
			float endX = cos(angleB) * radiusB;
			float endY = sin(angleB) * radiusB;
			mesh.fill(tipColor);
			mesh.vertex(0, 0, coneDepth);
			mesh.fill(edgeColor);
			mesh.vertex(startX, startY, 0);
			mesh.vertex(endX, endY, 0);
			mesh.fill(tipColor);
			mesh.vertex(0, 0, -bodyLength);
			mesh.fill(edgeColor);
			// The tail triangle lists its rim vertices in reverse order, so it winds the opposite
			// way to the tip triangle and both face outward.
			mesh.vertex(endX, endY, 0);
			mesh.vertex(startX, startY, 0);
		}
		mesh.endShape();
		return mesh;
	}

	public void drawBolt(PShape model, PVector position, float vx, float vy, float vz) {
		pushMatrix();
		translate(position.x, position.y, position.z);
		// These rotations turn the model's +Z axis, which is its cone tip, to point along the
		// velocity. When the velocity is zero, atan2(0, 0) is 0, so the bolt is drawn unrotated.
		rotateY(atan2(vx, vz));
		rotateX(-atan2(vy, sqrt(vx * vx + vz * vz)));
		shape(model);
		popMatrix();
	}

	// Ring and core UAP
	public void createRingCoreUap() {
		uap2 = createShape(GROUP);
		ring = createShape(GROUP);
		// This local count shadows the tunnel's segments field, so the ring always has 24 pieces
		// whatever the tunnel uses.
		int segments = 24;
		float r = 80;
		for (int i = 0; i < segments; i++) {
			float a = TWO_PI * i / segments;
			PShape seg = createShape(BOX, 15, 8, 30);
			seg.translate(cos(a) * r, sin(a) * r, 0);
			seg.rotate(a, 0, 0, 1);
			seg.setTexture(ringTex);
			seg.setStroke(false);
			ring.addChild(seg);
		}
		uap2.addChild(ring);
		core = createShape(SPHERE, 25);
		core.setTexture(coreTex);
		core.setStroke(false);
		uap2.addChild(core);
	}

	public void createWhiteRingCoreUap() {
		whiteUap2 = createShape(GROUP);
		whiteRing = createShape(GROUP);
		int segments = 24;
		float r = 80;
		for (int i = 0; i < segments; i++) {
			float a = TWO_PI * i / segments;
			PShape seg = createShape(BOX, 15, 8, 30);
			seg.translate(cos(a) * r, sin(a) * r, 0);
			seg.rotate(a, 0, 0, 1);
			seg.setTexture(whiteTex);
			seg.setStroke(false);
			whiteRing.addChild(seg);
		}
		whiteUap2.addChild(whiteRing);
		whiteCore = createShape(SPHERE, 25);
		whiteCore.setTexture(whiteTex);
		whiteCore.setStroke(false);
		whiteUap2.addChild(whiteCore);
	}

	public PShape createTunnel() {
		PShape sh = createShape();
		sh.beginShape(QUADS);
		sh.noStroke();
		for (int i = 0; i < segments; i++) {
			// Each segment spans 320 units along -Z. The centre drifts on sine and cosine curves
			// with amplitudes 120 and 90.
			float z0 = -i * 320;
			float z1 = -(i + 1) * 320;
			PVector c0 = new PVector(sin(i * 0.1f) * 120, cos(i * 0.07f) * 90, z0);
			// c1 uses the same formula as the next segment's c0, so adjacent rings share their
			// edge and leave no gap.
			PVector c1 = new PVector(sin((i + 1) * 0.1f) * 120, cos((i + 1) * 0.07f) * 90, z1);
			for (int s = 0; s < sides; s++) {
				float a0 = TWO_PI * s / sides;
				float a1 = TWO_PI * (s + 1) / sides;
				PVector p0 = ringPoint(c0, a0, radius);
				PVector p1 = ringPoint(c0, a1, radius);
				PVector p2 = ringPoint(c1, a1, radius);
				PVector p3 = ringPoint(c1, a0, radius);
				// Alternating on i + s gives a checkerboard of colorA and colorB.
				boolean alt = ((i + s) % 2 == 0);
				sh.fill(alt ? colorA : colorB);
				sh.vertex(p0.x, p0.y, p0.z);
				sh.vertex(p1.x, p1.y, p1.z);
				sh.vertex(p2.x, p2.y, p2.z);
				sh.vertex(p3.x, p3.y, p3.z);
			}
		}
		sh.endShape();
		return sh;
	}

	public PVector ringPoint(PVector c, float angle, float r) {
		return new PVector(c.x + cos(angle) * r, c.y + sin(angle) * r, c.z);
	}

	public PShape createTexturedBox(float w, float h, float d, PImage tex) {
		PShape box = createShape();
		box.beginShape(QUADS);
		box.noStroke();
		box.texture(tex);
		float x = w * 0.5f;
		float y = h * 0.5f;
		float z = d * 0.5f;
		// The 0..1 texture coordinates map the whole image onto each face. This only works under
		// textureMode(NORMAL); in the default IMAGE mode they address a single pixel.
		box.vertex(-x, -y, z, 0, 0);
		box.vertex( x, -y, z, 1, 0);
		box.vertex( x,  y, z, 1, 1);
		box.vertex(-x,  y, z, 0, 1);
		box.vertex( x, -y,-z, 0, 0);
		box.vertex(-x, -y,-z, 1, 0);
		box.vertex(-x,  y,-z, 1, 1);
		box.vertex( x,  y,-z, 0, 1);
		box.vertex( x, -y, z, 0, 0);
		box.vertex( x, -y,-z, 1, 0);
		box.vertex( x,  y,-z, 1, 1);
		box.vertex( x,  y, z, 0, 1);
		box.vertex(-x, -y,-z, 0, 0);
		box.vertex(-x, -y, z, 1, 0);
		box.vertex(-x,  y, z, 1, 1);
		box.vertex(-x,  y,-z, 0, 1);
		box.vertex(-x, -y,-z, 0, 0);
		box.vertex( x, -y,-z, 1, 0);
		box.vertex( x, -y, z, 1, 1);
		box.vertex(-x, -y, z, 0, 1);
		box.vertex(-x,  y, z, 0, 0);
		box.vertex( x,  y, z, 1, 0);
		box.vertex( x,  y,-z, 1, 1);
		box.vertex(-x,  y,-z, 0, 1);
		box.endShape();
		return box;
	}

	/**
	 * The cube is centred in x and z but runs from y = 0 to y = depth, so it is not centred on its
	 * origin vertically.
	 */
	public void drawTexturedCube(float side, PImage textureImg, float depth) {
		// ambient() marks the renderer as having an explicit ambient colour, and while that flag
		// is set, later fill() calls stop updating ambient. The flag is saved here and restored
		// after popStyle so callers keep their previous ambient behaviour.
		boolean hadExplicitAmbient = g.setAmbient;
		pushStyle();
		fill(255);
		ambient(255);
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		texture(textureImg);

		//Front face: Origin @ y = 0.0f;
		vertex(-halfSide, 0.0f, +halfSide, 0.0f, 0.0f);
		vertex(+halfSide, 0.0f, +halfSide, 1.0f, 0.0f);
		vertex(+halfSide, depth, +halfSide, 1.0f, 1.0f);
		vertex(-halfSide, depth, +halfSide, 0.0f, 1.0f);

		//Back face: Origin @ y = 0.0f;
		vertex(-halfSide, 0.0f, -halfSide, 0.0f, 0.0f);
		vertex(+halfSide, 0.0f, -halfSide, 1.0f, 0.0f);
		vertex(+halfSide, depth, -halfSide, 1.0f, 1.0f);
		vertex(-halfSide, depth, -halfSide, 0.0f, 1.0f);

		//Side faces: Origin @ y = 0.0f;
		vertex(-halfSide, 0.0f, -halfSide, 0.0f, 0.0f);
		vertex(-halfSide, 0.0f, +halfSide, 1.0f, 0.0f);
		vertex(-halfSide, depth, +halfSide, 1.0f, 1.0f);
		vertex(-halfSide, depth, -halfSide, 0.0f, 1.0f);

		vertex(+halfSide, 0.0f, -halfSide, 0.0f, 0.0f);
		vertex(+halfSide, 0.0f, +halfSide, 1.0f, 0.0f);
		vertex(+halfSide, depth, +halfSide, 1.0f, 1.0f);
		vertex(+halfSide, depth, -halfSide, 0.0f, 1.0f);

		//Bottom face: @ y = 0.0f;
		vertex(-halfSide, 0.0f, -halfSide, 0.0f, 0.0f);
		vertex(+halfSide, 0.0f, -halfSide, 1.0f, 0.0f);
		vertex(+halfSide, 0.0f, +halfSide, 1.0f, 1.0f);
		vertex(-halfSide, 0.0f, +halfSide, 0.0f, 1.0f);

		//Top face: @ y = depth;
		vertex(-halfSide, depth, -halfSide, 0.0f, 0.0f);
		vertex(+halfSide, depth, -halfSide, 1.0f, 0.0f);
		vertex(+halfSide, depth, +halfSide, 1.0f, 1.0f);
		vertex(-halfSide, depth, +halfSide, 0.0f, 1.0f);

		endShape();
		popStyle();
		g.setAmbient = hadExplicitAmbient;
	}

	public void drawIncompleteCube(float side, PImage textureImg, float depth) {
		drawTexturedCube(side, textureImg, depth);
	}

	// BASES
	public void drawFlat(float side, int textureIdx, float y1, float y2, float y3, float y4) {
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		// Any index outside 0..3 matches no case, so the current fill is kept.
		switch (textureIdx) {
			case 0: // green e.g, forest
				fill(34, 139, 34);
				break;
			case 1: // red e.g., cities
				fill(255, 0, 0);
				break;
			case 2: // grey e.g., mountains
				fill(112, 128, 144);
				break;
			case 3: //Sand-colored e.g., desert
				fill(195, 176, 145);
				break;
		}
		vertex(-halfSide, y1, -halfSide, 0, 0);
		vertex(+halfSide, y2, -halfSide, 1, 0);
		vertex(+halfSide, y3, +halfSide, 1, 1);
		vertex(-halfSide, y4, +halfSide, 0, 1);
		endShape();
	}

	//Single-textured base
	public void drawFlat(float side, PImage textureImg, float y1, float y2, float y3, float y4) {
		boolean hadExplicitAmbient = g.setAmbient;
		pushStyle();
		fill(255);
		ambient(255);
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		texture(textureImg);
		vertex(-halfSide, y1, -halfSide, 0, 0);
		vertex( halfSide, y2, -halfSide, 1, 0);
		vertex( halfSide, y3,  halfSide, 1, 1);
		vertex(-halfSide, y4,  halfSide, 0, 1);
		endShape();
		popStyle();
		g.setAmbient = hadExplicitAmbient;
	}

	public void drawTexturedFlatWithWaterSometimes(float side, PImage textureImg, float y1, float y2, float y3, float y4, boolean drawWater, float waterY1, float waterY2, float waterY3, float waterY4) {
		boolean hadExplicitAmbient = g.setAmbient;
		pushStyle();
		fill(255);
		ambient(255);
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		texture(textureImg);
		vertex(-halfSide, y1, -halfSide, 0, 0);
		vertex( halfSide, y2, -halfSide, 1, 0);
		vertex( halfSide, y3,  halfSide, 1, 1);
		vertex(-halfSide, y4,  halfSide, 0, 1);
		endShape();
		popStyle();
		g.setAmbient = hadExplicitAmbient;
		// The water is drawn after the ground so its translucent quad blends over it. The water
		// fill is set outside pushStyle, so it remains the current fill after this returns.
		if (drawWater) {
			beginShape(QUADS);
			fill(0, 128, 255, 64);
			vertex(-halfSide, waterY1, -halfSide);
			vertex(halfSide,  waterY2,  -halfSide);
			vertex(halfSide,  waterY3, halfSide);
			vertex(-halfSide, waterY4, halfSide);
			endShape();
		}
	}

	public void drawWater(float side, float waterY1, float waterY2, float waterY3, float waterY4) {
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		fill(0, 128, 255, 64);
		vertex(-halfSide, waterY1, -halfSide, 0, 0);
		vertex(halfSide, waterY2, -halfSide, 1, 0);
		vertex(halfSide, waterY3, halfSide, 1, 1);
		vertex(-halfSide, waterY4, halfSide, 0, 1);
		endShape();
	}

	public void drawWaterWithColoredFlatBelow(float side, int textureIdx, float y1, float y2, float y3, float y4, float waterY1, float waterY2, float waterY3, float waterY4) {
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		// As in drawFlat, an index outside 0..3 keeps the current fill.
		switch (textureIdx) {
			case 0: // brown e.g, forest
				fill(60, 31, 2);
				break;
			case 1: // dark olive e.g., city
				fill(30, 35, 0);
				break;
			case 2: // dark brown e.g., mountains
				fill(60, 34, 20);
				break;
			case 3: // dark grey-brown e.g., desert
				fill(45, 30, 28);
				break;
		}
		vertex(-halfSide, y1, -halfSide, 0, 0);
		vertex(+halfSide, y2, -halfSide, 1, 0);
		vertex(+halfSide, y3, +halfSide, 1, 1);
		vertex(-halfSide, y4, +halfSide, 0, 1);
		endShape();
		beginShape(QUADS);
		fill(0, 128, 255, 127);
		vertex(-halfSide, waterY1, -halfSide, 0, 0);
		vertex(halfSide, waterY2, -halfSide, 1, 0);
		vertex(halfSide, waterY3, halfSide, 1, 1);
		vertex(-halfSide, waterY4, halfSide, 0, 1);
		endShape();
	}

	public void drawWaterWithTexturedFlatBelow(float side, int textureIdx, float y1, float y2, float y3, float y4, float waterY1, float waterY2, float waterY3, float waterY4) {
		float halfSide = side * 0.5f;
		beginShape(QUADS);
		// textures has four entries, so an index outside 0..3 throws
		// ArrayIndexOutOfBoundsException.
		texture(textures[textureIdx]);
		vertex(-halfSide, y1, -halfSide, 0, 0);
		vertex(+halfSide, y2, -halfSide, 1, 0);
		vertex(+halfSide, y3, +halfSide, 1, 1);
		vertex(-halfSide, y4, +halfSide, 0, 1);
		endShape();
		beginShape(QUADS);
		fill(0, 128, 255, 127);
		vertex(-halfSide, waterY1, -halfSide, 0, 0);
		vertex(halfSide, waterY2, -halfSide, 1, 0);
		vertex(halfSide, waterY3, halfSide, 1, 1);
		vertex(-halfSide, waterY4, halfSide, 0, 1);
		endShape();
	}
}
