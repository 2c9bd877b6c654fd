import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.sound.SoundFile;

public class n0rad extends PApplet {
	GameScreen currentScreen = GameScreen.STARTUP;
	enum GameScreen { STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE }

	final String[] attributionAnimals = { "Cow", "Chicken", "Sheep", "Pig", "Whale", "Frog" },
			attributionCast = { "Skyhorse", "Hammerhead Shark", "Quaddie", "Saucer", "Ring ship", "Abductor", "Gunner", "Carrier", "Caldera" };
	final int CAST_SKYHORSE = attributionAnimals.length, CAST_QUADDIE = CAST_HAMMERHEAD + 1;
	// The Carrier card sits between the Gunner and the Caldera.
	final int CAST_SAUCER = CAST_QUADDIE + 1, CAST_RING = CAST_SAUCER + 1, CAST_ABDUCTOR = CAST_RING + 1, CAST_GUNNER = CAST_ABDUCTOR + 1, CAST_CALDERA = CAST_GUNNER + 2;
	/**
	 * Animal and cast cards come first, 6 + 9 = 15 of them; the soundtrack card follows.
	 */
	final int SOUNDTRACK_CREDIT = CAST_SKYHORSE + attributionCast.length;
	/**
	 * A radius of 1 keeps the model scale finite before any card has loaded.
	 */
	JSONArray attributionCredits; PShape attributionModel; SoundFile attributionSound; PVector attributionCenter = new PVector(); float attributionRadius = 1;
	/**
	 * -1 means no shot has fired yet, so the scan starts at shot 0.
	 */
	int attributionLastShot = -1;
	/**
	 * Starting at -1000 lets the first click pass the 300 ms debounce.
	 */
	int attributionIndex, attributionElapsed, attributionLastTick, attributionLastClick = -1000;
	boolean attributionPaused, attributionLoaded, attributionPlayed; SoundFile attributionMusic; boolean attributionMusicPaused;

	// Saucer and ring ship fire two single shots; the bosses fire two volleys of four.
	public int attributionShotTime(int shot) {
		if (attributionIndex < CAST_SAUCER) return -1;
		// Saucer and ring ship fire at 3500 and 9500 ms.
		if (attributionIndex < CAST_ABDUCTOR) return shot < 2 ? 3500 + shot * 6000 : -1;
		// Boss volleys launch at 3500, 4150, 4800 and 5450 ms, then at 9900, 10550, 11200 and
		// 11850 ms. The last one ends at 12950 ms, inside the 14000 ms card.
		return shot < 8 ? 3500 + (shot / 4) * 6400 + (shot % 4) * 650 : -1;
	}
	public void updateAttributionShots() {
		if (attributionPaused || !focused || attributionIndex < CAST_SAUCER) return;
		for (int shot = attributionLastShot + 1; shot < 8; shot++) {
			int launch = attributionShotTime(shot);
			if (launch < 0 || launch > attributionElapsed) break;
			// Only shots launched less than 300 ms ago play a sound. A larger jump in elapsed time
			// marks the missed shots as fired silently instead of playing them all at once.
			attributionLastShot = shot; if (attributionElapsed - launch < 300) playSound(attributionSound);
		}
	}
	public void drawAttributionShots() {
		if (attributionIndex < CAST_SAUCER) return; pushStyle(); noLights();
		for (int shot = 0; shot < 8; shot++) {
			int launch = attributionShotTime(shot), age = attributionElapsed - launch;
			if (launch < 0 || age < 0 || age >= 1100) continue;
			// Depth grows from 1 at launch to 1 / 0.08 = 12.5 on arrival, so bullets swell and
			// their lanes spread as they approach.
			float progress = age / 1100f, depth = 1 / (1 - progress * 0.92f);
			// Caldera fires 7 lanes and Gunner 5. Abductor and Carrier fire 3, and the saucer and
			// ring ship fire 1.
			int spread = attributionIndex == CAST_CALDERA ? 3 : attributionIndex == CAST_GUNNER ? 2 : attributionIndex >= CAST_ABDUCTOR ? 1 : 0;
			for (int lane = -spread; lane <= spread; lane++) { pushMatrix();
				// The start point is the ship's position at launch time, so a shot does not follow
				// the ship after it is fired.
				float x = attributionShipX(launch / 1000f) + lane * height * 0.014f * depth; float y = lerp(attributionShipY(launch / 1000f), height * 0.43f, progress);
				translate(x, y, 200 + progress * 100); scale(height * 0.00045f * depth); shape(uapBullet); popMatrix();
			}
		}
		popStyle();
	}

	public void drawAttributionModel() {
		// Taking the smaller of the two limits fits both wide and tall windows.
		pushMatrix(); float t = attributionElapsed / 1000f, size = min(width * 0.30f, height * 0.215f);
		if (attributionIndex < CAST_SKYHORSE) { translate(width * 0.5f, height * 0.32f, 0); rotateX(0.24f); rotateY(0.55f + t * 0.18f);
			// Index 1 is the Chicken and 5 the Frog in attributionAnimals; every other animal
			// model is mirrored in y. Centering comes after the scale, in model units.
			if (attributionModel != null) { scale(size / attributionRadius); if (attributionIndex == 1) { rotateX(HALF_PI); rotateY(PI); rotateZ(PI * 3); } else if (attributionIndex != 5) scale(1, -1, 1); translate(-attributionCenter.x, -attributionCenter.y, -attributionCenter.z); shape(attributionModel); }
		} else if (attributionIndex < CAST_QUADDIE) { translate(width * 0.5f, height * 0.32f, 0); rotateX(-0.22f); rotateY(0.35f + t * 0.18f);
			if (attributionIndex == CAST_SKYHORSE) { scale(size / 92f); drawSkyhorse(t); } else { scale(size / 125f); translate(36, 0, 0); drawSkyHammerhead(t); }
		} else if (attributionIndex == CAST_QUADDIE) { translate(width * 0.5f + sin(t * 0.9f) * size * 0.035f, height * 0.32f + sin(t * 1.8f) * size * 0.065f, 0); rotateX(-0.38f + sin(t * 1.1f) * 0.035f); rotateZ(sin(t * 1.4f) * 0.025f); rotateY(PI + 0.4f + sin(t * 0.7f) * 0.08f); scale(size / 250f); translate(0, -250, -50); shape(quadcopterShape);
			float props = t * propSpinSpeed * 60; drawTitleProp(g, -200, 0, props); drawTitleProp(g, 200, 0, -props); drawTitleProp(g, -200, 100, props); drawTitleProp(g, 200, 100, -props);
		} else { translate(attributionShipX(t), attributionShipY(t), 0); rotateX(0.24f);
			if (attributionIndex < CAST_ABDUCTOR) { float spin = t * 0.25f * 60; if (attributionIndex == CAST_SAUCER) { scale(size / 90f); scale(1.66f, 0.5f, 1.66f); rotateY(spin); shape(uap); } else { scale(size / 100f); rotateY(spin); rotateX(spin); shape(uap2); } }
			else { scale(size / 360f); boolean finalBoss = attributionIndex == CAST_CALDERA; if (finalBoss) scale(1.3f); int variant = finalBoss ? 1 : attributionIndex - CAST_ABDUCTOR;
				// Phase runs on a 6400 ms cycle from 1700 ms, the same spacing as the boss
				// volleys. The first volley at 3500 ms is 1700 + 1800, so shots leave as the
				// warning ends, and the second at 9900 ms is one cycle later. Before 1700 ms the
				// phase is 0.
				int accent = variant == 0 ? color(70, 240, 195) : variant == 1 ? color(255, 175, 70) : color(135, 160, 255); float phase = Math.max(0, attributionElapsed - 1700) % 6400; boolean warning = phase < 1800, exposed = phase >= 3800;
				// Open eases toward 1 once exposed; 500 ms in it is 1 - e^-2, about 0.86. Until
				// 8100 ms (1700 + 6400) the first cycle stays shut, and later cycles close with an
				// exp decay from phase 0.
				float open = exposed ? 1 - exp(-(phase - 3800) * 0.004f) : attributionElapsed < 8100 ? 0 : exp(-phase * 0.004f); int signal = exposed ? color(90, 255, 225) : warning ? color(255, 75, 35) : accent;
				drawMothershipPortrait(variant, open, t * 0.4f, accent, signal); }
		}
		popMatrix(); drawAttributionShots();
	}

	public void attributions() {
		if (!attributionLoaded) loadAttributionCard(); int now = millis();
		// Losing focus pauses the card, and it stays paused after focus returns. The tick is
		// updated even while paused, so paused time is never added to elapsed later.
		if (!focused && !attributionPaused) toggleAttributionPause(); if (!attributionPaused && focused) attributionElapsed += Math.max(0, now - attributionLastTick); attributionLastTick = now;
		// Each card lasts 14 s, then advances; this frame draws nothing.
		if (attributionElapsed >= 14000) { stepAttribution(1); return; }
		if (!attributionPlayed && !attributionPaused && focused && attributionElapsed >= 1400) { attributionPlayed = true; if (attributionIndex < CAST_SKYHORSE) playSound(attributionSound); }
		// During the last 1400 ms the sound's volume follows the card's fade.
		if (attributionSound != null && attributionElapsed > 12600) attributionSound.amp(soundVolume * attributionOpacity(attributionElapsed)); boolean soundtrackCredit = attributionIndex >= SOUNDTRACK_CREDIT;
		pushStyle(); pushMatrix(); camera(); ortho(); background(10, 17, 24); hint(ENABLE_DEPTH_TEST); hint(ENABLE_DEPTH_MASK);
		// Glow rings go from the largest and darkest to the smallest and brightest with depth
		// testing off, so each ring paints over the last. Ring 40 matches the background colour.
		// Depth testing is turned back on before the model is drawn.
		if (!soundtrackCredit) { updateAttributionShots(); noLights(); noStroke(); ellipseMode(CENTER); hint(DISABLE_DEPTH_TEST); hint(DISABLE_DEPTH_MASK); for (int ring = 40; ring >= 1; ring--) { float glow = 1 - ring / 40f; fill(10 + glow * 42, 17 + glow * 47, 24 + glow * 55); ellipse(width * 0.5f, height * 0.32f, height * 0.58f * ring / 40f, height * 0.40f * ring / 40f); } hint(ENABLE_DEPTH_TEST); hint(ENABLE_DEPTH_MASK); ambientLight(210, 210, 220); directionalLight(150, 145, 135, -0.3f, 0.6f, -1); noStroke(); fill(255); drawAttributionModel(); }
		noLights(); popMatrix(); camera(); perspective(); cam.beginHUD(); hint(DISABLE_DEPTH_TEST); hint(DISABLE_DEPTH_MASK); textFont(gameFont); textAlign(CENTER, CENTER); rectMode(CORNER);
		if (soundtrackCredit) drawSoundtrackCredit(); else drawCastCredit();
		// The fade overlay covers only the top 86% of the screen, leaving the buttons unfaded.
		fill(0, 255 * (1 - attributionOpacity(attributionElapsed))); rect(0, 0, width, height * 0.86f);
		fill(150); textSize(height * 0.019f); uiText(g, (attributionIndex + 1) + " / " + attributionCardCount(), width * 0.5f, height * 0.855f);
		drawAttributionButton(0, "BACK"); drawAttributionButton(1, "<"); drawAttributionButton(2, attributionPaused ? "PLAY" : "||"); drawAttributionButton(3, ">"); cam.endHUD(); hint(ENABLE_DEPTH_MASK); popStyle();
	}
	public void drawSoundtrackCredit() { float x = width * 0.5f, maxWidth = width * 0.88f; textSize(height * 0.040f); fill(190); uiText(g, tr("Game concept, level design, and custom 3D engine"), x, height * 0.22f, maxWidth); textSize(height * 0.065f); fill(240, 235, 215); uiText(g, "Quiet Lantern", x, height * 0.34f, maxWidth); textSize(height * 0.032f); fill(220); uiText(g, tr("Original soundtrack composed, mixed, and produced by Quiet Lantern"), x, height * 0.50f, maxWidth); attributionLink("https://quiet-lantern.example", "https://quiet-lantern.example", x, height * 0.71f, maxWidth); }
	public void drawCastCredit() { textSize(height * 0.048f); fill(240, 235, 215); String name = attributionIndex < CAST_SKYHORSE ? tr(attributionAnimals[attributionIndex]) : tr(attributionCast[attributionIndex - CAST_SKYHORSE]); uiText(g, name, width * 0.5f, height * 0.085f, width * 0.90f);
		// attributionCredits needs one entry per animal card, in attributionAnimals order.
		if (attributionIndex < CAST_SKYHORSE) { JSONObject credit = attributionCredits.getJSONObject(attributionIndex); drawAttributionCredit(credit, "model", width * 0.26f); drawAttributionCredit(credit, "sound", width * 0.74f); }
		else { textSize(height * 0.029f); String creator = attributionIndex < CAST_QUADDIE ? "GPT-6 Astra" : attributionIndex == CAST_RING ? "Quiet Lantern · AI assistance: OpenAI GPT" : attributionIndex >= CAST_ABDUCTOR ? "Quiet Lantern · AI assistance: GPT-6 Astra" : "Quiet Lantern"; uiText(g, tr("{0} · 3D model by {1}", name, creator), width * 0.5f, height * (attributionIndex == CAST_SAUCER ? 0.62f : 0.65f), width * 0.88f); if (attributionIndex == CAST_SAUCER) { textSize(height * 0.021f); fill(190); uiText(g, tr("Sphere flattening department"), width * 0.5f, height * 0.665f, width * 0.88f); } if (attributionIndex >= CAST_QUADDIE) attributionLink("https://quiet-lantern.example", "https://quiet-lantern.example", width * 0.5f, height * 0.71f, width * 0.80f); }
	}
	public void drawAttributionCredit(JSONObject credit, String kind, float x) { boolean model = kind.equals("model"); float maxWidth = width * 0.43f; textSize(height * 0.026f); fill(235); uiText(g, tr(model ? "{0} · 3D model by {1}" : "{0} · Sound by {1}", tr(attributionAnimals[attributionIndex]), credit.getString(kind + "Author")), x, height * 0.55f, maxWidth); textSize(height * 0.021f); fill(190); attributionTitle(credit.getString(kind + "Title"), x, height * 0.595f, maxWidth); attributionLink(credit.getString(kind + "Home"), credit.getString(kind + "Home"), x, height * 0.655f, maxWidth); attributionLink(credit.getString(kind + "Source"), credit.getString(kind + "Source"), x, height * 0.700f, maxWidth); attributionLink(credit.getString(kind + "License"), credit.getString(kind + "LicenseUrl"), x, height * 0.745f, maxWidth); fill(155); textSize(height * 0.019f); uiText(g, credit.getString(kind + "Changes"), x, height * 0.795f, maxWidth); }
	/**
	 * Titles of 65 characters or more split at the last space before the midpoint, or at the
	 * midpoint if there is none.
	 */
	public void attributionTitle(String title, float x, float y, float maxWidth) { if (title.length() < 65) { uiText(g, title, x, y, maxWidth); return; } int split = title.lastIndexOf(" ", title.length() / 2); if (split < 1) split = title.length() / 2; uiText(g, title.substring(0, split), x, y - height * 0.012f, maxWidth); uiText(g, title.substring(split).trim(), x, y + height * 0.012f, maxWidth); }
	/**
	 * The URL only picks the colour; an empty one shows the label in grey.
	 */
	public void attributionLink(String label, String url, float x, float y, float maxWidth) { fill(url.length() > 0 ? color(130, 202, 216) : color(170)); textSize(height * 0.022f); uiText(g, label, x, y, maxWidth); }
	/**
	 * Button centres fall at 0.14, 0.38, 0.62 and 0.86 of the width, each 0.20 wide.
	 * attributionClick repeats this geometry, so both must change together.
	 */
	public void drawAttributionButton(int button, String label) { float x = width * (0.14f + button * 0.24f); fill(attributionHit(x, height * 0.925f, width * 0.20f, height * 0.085f) ? color(55, 75, 86) : color(25, 35, 42)); rect(x - width * 0.10f, height * 0.8825f, width * 0.20f, height * 0.085f, 8); fill(230); textSize(height * 0.025f); uiText(g, label, x, height * 0.925f, width * 0.18f); }
	public boolean attributionHit(float x, float y, float w, float h) { return abs(mouseX - x) <= w / 2 && abs(mouseY - y) <= h / 2; }
	public void toggleAttributionPause() { attributionPaused = !attributionPaused; pauseAttributionMusic(attributionPaused); attributionLastTick = millis(); if (attributionPaused && attributionSound != null) attributionSound.stop(); }
	/**
	 * Clicks within 300 ms of the last are ignored, and buttons take priority over links. Links
	 * respond only while the card is at least half visible.
	 */
	public void attributionClick() { if (millis() - attributionLastClick < 300) return; attributionLastClick = millis(); for (int b = 0; b < 4; b++) if (attributionHit(width * (0.14f + b * 0.24f), height * 0.925f, width * 0.20f, height * 0.085f)) { if (b == 0) leaveAttributions(); else if (b == 1) stepAttribution(-1); else if (b == 2) toggleAttributionPause(); else stepAttribution(1); return; } if (attributionOpacity(attributionElapsed) < 0.5f) return; if (attributionIndex >= CAST_SKYHORSE) { if (attributionIndex >= CAST_QUADDIE && attributionHit(width * 0.5f, height * 0.71f, width * 0.80f, height * 0.04f)) openAttributionLink("https://quiet-lantern.example"); return; } JSONObject credit = attributionCredits.getJSONObject(attributionIndex); String[] fields = {"Home", "Source", "LicenseUrl"};
		// Rows at 0.655, 0.700 and 0.745 match the Home, Source and License links drawn by
		// drawAttributionCredit. The License row opens LicenseUrl, not the label text.
		for (int col = 0; col < 2; col++) for (int row = 0; row < 3; row++) if (attributionHit(width * (col == 0 ? 0.26f : 0.74f), height * (0.655f + row * 0.045f), width * 0.43f, height * 0.044f)) openAttributionLink(credit.getString((col == 0 ? "model" : "sound") + fields[row])); }
	/**
	 * Only http and https URLs are opened. The card and its sounds pause before the browser takes
	 * focus.
	 */
	public void openAttributionLink(String url) { if (!url.startsWith("https://") && !url.startsWith("http://")) return; attributionPaused = true; pauseAttributionMusic(true); if (attributionSound != null) attributionSound.stop(); link(url); }
	// Clearing key after ESC keeps the sketch from exiting.
	public void attributionKeyPressed() { if (keyEvent != null && keyEvent.isAutoRepeat()) { if (key == ESC) key = 0; return; }
		if (key == ESC || keyCode == ESC) { key = 0; leaveAttributions(); } else if (keyCode == RIGHT || keyCode == ENTER || keyCode == '\n' || keyCode == '\r') stepAttribution(1); else if (keyCode == LEFT) stepAttribution(-1); else if (key == ' ') toggleAttributionPause(); }

	final String ATTRIBUTION_MUSIC = "ending-cast.mp3";
	public void startAttributionMusic() { attributionMusic = loadMusicTrack(ATTRIBUTION_MUSIC); if (attributionMusic == null) return; attributionMusic.amp(musicVolume); attributionMusic.play(); }
	/**
	 * Clearing the field makes later pause and resume calls do nothing.
	 */
	public void stopAttributionMusic() { if (attributionMusic != null) attributionMusic.stop(); attributionMusic = null; attributionMusicPaused = false; }
	public void pauseAttributionMusic(boolean value) {
		if (attributionMusic == null) return;
		// The paused flag records that this method paused the music. Resuming only restarts music
		// it paused itself, and only when musicOn is TRUE, which also covers null.
		if (value && attributionMusic.isPlaying()) { attributionMusic.pause(); attributionMusicPaused = true; }
		else if (!value && attributionMusicPaused) { if (Boolean.TRUE.equals(musicOn)) attributionMusic.play(); attributionMusicPaused = false; }
	}
	ArrayList<Block> animalBlocks = new ArrayList<Block>(), mapBlocks = new ArrayList<Block>(), updatingBlocks = new ArrayList<Block>();
	int nextBossPreviewVariant = 0;
	final String[] bossPreviewNames = { "Abductor", "Gunner", "Carrier" };
	String dialogText = "";
	public void clearBlockIndexes() { animalBlocks.clear(); mapBlocks.clear(); updatingBlocks.clear(); }
	public void buildBlockIndexes() {
		clearBlockIndexes();
		for (int z = 0; z < blocks.length; z++) for (int x = 0; x < blocks[z].length; x++) {
			Block b = blocks[z][x];
			if (b.hasAnimal()) animalBlocks.add(b);
			if (b.hasAnimal() || b.hasHealth || b.hasFreeze || b.hasRcCar || b.tractorBeaming) mapBlocks.add(b);
			// These lists are snapshots. A block that gains an animal or starts falling afterwards
			// is missed until buildBlockIndexes runs again.
			if (b.textureIndex != -1 && b.state != 0 && (lvl.fallingBlocks || b.hasAnimal() || b.animalReturningToGround || b.falling)) updatingBlocks.add(b);
		}
	}
	/**
	 * Conditions are rechecked each frame because animal blocks are indexed but update only while
	 * returning to ground or falling.
	 */
	public void updateIndexedBlocks() { if (paused) return; for (Block b : updatingBlocks) if (lvl.fallingBlocks || b.animalReturningToGround || b.falling) b.update(); }

	Boolean devMode = false, paused = false;
	PeasyCam cam;
	Level lvl;

	Block[][] blocks;
	PFont gameFont;
	PImage background = new PImage();
	Boolean musicOn;
	float soundVolume, musicVolume;

	PShape uap, uap2, ring, uapBullet, quadcopterShape; float propSpinSpeed = 0.6f;

	public boolean bossPreviewAvailable() { return devMode && currentScreen == GameScreen.TITLE && dialogText.equals(""); }
	/**
	 * The hit box matches the panel drawn in drawBossPreviewControl.
	 */
	public boolean bossPreviewHit() { return mouseX >= width * 0.02f && mouseX <= width * 0.28f && mouseY >= height * 0.025f && mouseY <= height * 0.145f; }
	public void drawBossPreviewControl() {
		if (!bossPreviewAvailable()) return; pushStyle(); rectMode(CORNER); noStroke(); fill(35, 45, 70, 230); rect(width * 0.02f, height * 0.025f, width * 0.26f, height * 0.12f, 10);
		fill(232, 242, 218); textFont(gameFont); textSize(Math.min(width * 0.021f, height * 0.037f)); textAlign(CENTER, CENTER); uiText(g, "PREVIEW BOSS", width * 0.15f, height * 0.065f, width * 0.24f);
		// nextBossPreviewVariant must stay within 0 to 2 to index bossPreviewNames.
		textSize(Math.min(width * 0.018f, height * 0.03f)); uiText(g, bossPreviewNames[nextBossPreviewVariant], width * 0.15f, height * 0.112f, width * 0.24f); popStyle();
	}
}
