import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.io.File;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;

// This file shows part of the n0rad class, a sketch built on PApplet. It holds the
// smoke, pig, confetti, particle, missile, raster and level data classes, the game
// enums and dialog callback, and a desktop text renderer that picks bundled fonts.
public class n0rad extends PApplet {
	class SmokeParticle {
		PVector pos;
		float size = 6;
		float alpha = 200;
		float decay = 12;

		SmokeParticle(PVector pos) {
			this.pos = pos;
		}

		public void update() {
			size += randomBetween(-0.04f, 0.06f);
			// Alpha starts at 200 and falls by 12, so the particle is dead after 17 updates.
			alpha -= decay;
		}

		public void display() {
			if (alpha <= 0) return;
			pushMatrix();
			translate(pos.x, pos.y, pos.z);
			fill(150, alpha);
			noStroke();
			sphere(size);
			popMatrix();
		}

		public boolean isDead() {
			if (alpha <= 0) {
				return true;
			}
			return false;
		}
	}

	// Missile class
	class Missile {
		PVector pos;
		PVector vel;
		PVector target;
		float angle = 0;
		float forwardSpeed = 20;
		ArrayList<SmokeParticle> trail = new ArrayList<SmokeParticle>();
		boolean active = true;
		boolean firedByPlayer = false;

		Missile(PVector start, PVector target, boolean _byPlayer) {
			pos = start.copy();
			this.target = target.copy();
			// Velocity is fixed at creation at 20 units per update toward the target.
			vel = PVector.sub(target, start).normalize().mult(forwardSpeed);
			firedByPlayer = _byPlayer; 
		}

		public void update() {
			// Once inactive, neither the missile nor its trail advances, and display draws
			// nothing.
			if (!active) return;
			pos.add(vel);
			trail.add(new SmokeParticle(pos.copy()));

			// Deactivate if reached
			if (PVector.dist(pos, target) < 10) {
				active = false;
			}

			// Update smoke
			Iterator<SmokeParticle> it = trail.iterator();
			while (it.hasNext()) {
				SmokeParticle sp = it.next();
				sp.update();
				if (sp.isDead()) it.remove();
			}
		}

		public void display() {
			if (!active) return;
			pushMatrix();
			translate(pos.x, pos.y, pos.z);
			fill(255, 0, 0);
			noStroke();
			sphere(10);
			popMatrix();

			// Draw trail
			for (SmokeParticle sp : trail) {
				sp.display();
			}
		}
	}

	class Level {
		int waveEncounter;
		
		int bgColor;
		/**
		 * Boxed Boolean fields start as null, so testing one before it is assigned throws.
		 */
		Boolean fallingBlocks;
		Boolean drawBg;
		Boolean showHealths;
		Boolean showAnimals;
		Boolean showAbductions;
		Boolean water;
		Boolean clouds;
		Boolean reverseRain;
		Boolean drawBackground;
		String songFile;
		String backgroundImage;
		float noiseScale;
		float noiseFalloff;
		float terrainSubtractor;
		float terrainHeightMultiplier;
		int bulletDamage;
		int bulletDamageVariation;
		int blockFallChance;
		int noiseOctaves;
		float waterLevel;
		int waterWaveSpeed;
		float waterWaveAmplitude;
		int cows;
		int chickens;
		int sheep;
		int pigs;
		int whales;
		int frogs;
		int healths;
		int freezes;
		int freezeTime;
		int uaps;
		int emptyBlocks;
		int skyhorses;
		int airplanes;
		int cubeSize;
		int cubeStyle;
		int gridWidth;
		int gridDepth;
		int drawWidth;
		int drawDepth;
		float bulletSpeed;
		int healthsValue;
		int ambientR, ambientG, ambientB;
		int pointR, pointG, pointB;
		int directionalR, directionalG, directionalB;
		int waveBossVariant;
		int altWeaponTempIncreasePerShot;
		int oneInWhatChanceOfMisfiringRapidBullet;
		Boolean heavingGround;
		Boolean flatGround;
		Boolean stickToGround;
		float minUapSpeed;
		float maxUapSpeed;
		int bossHealth;
		int bossDecisionCounterMin;
		int bossDecisionCounterMax;
		int bossOneInWhatChanceOfDecidingToFire;
		int bossOneInWhatChanceOfMissingShot;
		int bossBulletDamage;
		int bossMissileDamage;
		int bossHealthLossPerHit;
		float bossSpeed;
		float bossBulletSpeed;
		int uapBulletDamage;
		float minUapBulletSpeed;
		float maxUapBulletSpeed;
		float minTractorBeamPower;
		float maxTractorBeamPower;
		int uapDecisionCounterMin;
		int uapDecisionCounterMax;
		int uapOneInWhatChanceOfDecidingToFire;
		int uapOneInWhatChanceOfMissingShot;
		int bossOneInWhatChanceOfSpecialAttack;
	    int uapAlarmBoxBack;
	    int uapAlarmBoxLeft;
	    int uapAlarmBoxRight;
	    int uapAlarmBoxFront;
	    int uapAlarmBoxTop;
	    int uapAlarmBoxBottom;
	    
		// lighting types
	    Boolean lightingRegular;
	    Boolean lightingAmbient;
	    Boolean lightingPointed;
	    Boolean lightingDirectional;
	    Boolean lightingSpot;
	}

	class LocVelAnglePitch {
		PVector loc;
		PVector vel;
		float angle;
		float pitch;

		LocVelAnglePitch(PVector loc, PVector vel, float angle, float pitch) {
			this.loc = loc;
			this.vel = vel;
			this.angle = angle;
			this.pitch = pitch;
		}

		public LocVelAnglePitch copy() {
			return new LocVelAnglePitch(loc.copy(), vel.copy(), angle, pitch);
		}
	}

	class Pig {
		LocVelAnglePitch locs[];
		int id;
		int xBound, zBound;
		int drawBoundX, drawBoundZ; // off-camera bounds beyond which drawing is skipped
		int sineIndex, sineIndex2, oinkTicker;
		int pigTrailLength, headPig;
		int trailUpdateTicker;
		int considerFiringTicker;
		final int alarmBoxWidth = 2600;
		final int alarmBoxDepth = 2600;
		final int bulletSteps = 38;
		final int considerFiringInterval = 120;
		final int trailUpdateInterval = 7;
		final int oneInWhatChanceOfMisfire = 3;
		
		Pig(int id, int xUpperLimit, int yUpperLimit, int zUpperLimit, int _drawBoundX, int _drawBoundZ) {
			xBound = xUpperLimit;
			zBound = zUpperLimit;
			drawBoundX = _drawBoundX;
			drawBoundZ = _drawBoundZ;
			pigTrailLength = 7;
			headPig = pigTrailLength - 1;
			locs = new LocVelAnglePitch[pigTrailLength];
			locs[headPig] = new LocVelAnglePitch(new PVector(randomBetween(-xUpperLimit, xUpperLimit), randomBetween(-yUpperLimit, yUpperLimit) - 300, randomBetween(-zUpperLimit, zUpperLimit)), PVector.random3D(), 0, 0);
			// y is cleared after random3D without renormalising, so the horizontal speed is at
			// most the chosen multiplier.
			locs[headPig].vel.y = 0;
			locs[headPig].vel.mult(randomBetween(5.75f * 2.0f, 9.25f * 2.0f));
			for (int i = 0; i < headPig; i++) {
				locs[i] = locs[headPig].copy();
			}
			this.id = id;
	 		this.sineIndex = 0;
	 		this.sineIndex2 = 270;
	 		this.oinkTicker = randomBetween(0, 10000);
		}

		public void update() {
			// Reverse vectors and angles when at the edge of box
			locs[headPig].loc.add(locs[headPig].vel);
			// Only the velocity flips; the position is not clamped back inside the box.
			if (locs[headPig].loc.x < -xBound || locs[headPig].loc.x > xBound) {
				locs[headPig].vel.x *= -1;
			}
			if (locs[headPig].loc.z < -zBound || locs[headPig].loc.z > zBound) {
				locs[headPig].vel.z *= -1;
			}
			locs[headPig].angle = PI / 2 - atan2(locs[headPig].vel.z, locs[headPig].vel.x);
			
			// Sine function
			sineIndex = (sineIndex + 1) % 360;
			// Starting 270 apart keeps the pitch wave a quarter turn out of phase with the height
			// bob. Both indices stay in 0..359, so sineTable needs at least 360 entries.
			sineIndex2 = (sineIndex2 + 1) % 360;
			float sineValue = sineTable[sineIndex];
			float sineValue2 = sineTable[sineIndex2];
			locs[headPig].loc.y = -300 + sineValue * 2;
			locs[headPig].pitch = sineValue2 * 0.01f;
		
			trailUpdateTicker++;
			if (trailUpdateTicker >= trailUpdateInterval) {
				trailUpdateTicker = 0;
				for (int i = 0; i < headPig; i++) {
					locs[i] = locs[i + 1].copy();
				}
			}
			
			// The ticker saturates at the interval and resets only after a shot, so a pig that
			// waited fires on the first update a UAP enters its box.
			considerFiringTicker = (int) min(considerFiringTicker + 1, considerFiringInterval);
			if (considerFiringTicker < considerFiringInterval) {
				return;
			}
			UAP closest = null;
			float closestDistance = Float.POSITIVE_INFINITY;
			for (UAP currUap : UAPs) {
				// Only x and z are checked against the alarm box; height is ignored.
				if (currUap.loc.x > locs[headPig].loc.x - alarmBoxWidth && currUap.loc.x < locs[headPig].loc.x + alarmBoxWidth && currUap.loc.z > locs[headPig].loc.z - alarmBoxDepth && currUap.loc.z < locs[headPig].loc.z + alarmBoxDepth 
					&& currUap.hasDispatched && !currUap.isBlowingUp && !currUap.isBlowedUp && !currUap.isBlowingUp2) {
					float currDistance = PVector.dist(locs[headPig].loc, currUap.loc);
					if (currDistance < closestDistance) {
						closestDistance = currDistance;
						closest = currUap;
					}
				}
			}
			if (closest != null) {
				considerFiringTicker = 0;
				float randVariationX = 0;
				float randVariationY = 0;
				float randVariationZ = 0;
				if (randomBetween(0, oneInWhatChanceOfMisfire) == 0) {
					// A misfire adds up to 0.125 per update on each axis, so over 38 steps the
					// bullet drifts up to about 4.75 units.
					randVariationX = randomBetween(-0.125f, 0.125f);
					randVariationY = randomBetween(-0.125f, 0.125f);
					randVariationZ = randomBetween(-0.125f, 0.125f);
				}
				// Dividing the offset by bulletSteps gives a speed that reaches the UAP's current
				// position in 38 updates; a 760 unit gap in x gives 19 per update.
				float bulletXSpeed = (closest.loc.x - locs[headPig].loc.x) / bulletSteps + randVariationX;
				float bulletYSpeed = (closest.loc.y - locs[headPig].loc.y) / bulletSteps + randVariationY;
				float bulletZSpeed = (closest.loc.z - locs[headPig].loc.z) / bulletSteps + randVariationZ;
				bullets.add(new Bullet(locs[headPig].loc, bulletXSpeed, bulletYSpeed, bulletZSpeed, 100));
				playOinkSound();
			}
		}

		final int[] trailColors = {
			0xFFFF4560,
			0xFFFF982F,
			0xFFFFE54D,
			0xFF58EB87,
			0xFF43CFFF,
			0xFF6977FF,
			0xFFD56BFF
		};

		public PVector rainbowTrailPosition(int index) {
			LocVelAnglePitch pose = locs[index];
			// Keep the trail behind the head and bias it above the pig
			// so the arc stays visible and does not path through the body.
			float localY = -44;
			float localZ = -36;
			float y = (localY * cos(pose.pitch)) - (localZ * sin(pose.pitch));
			float z = (localY * sin(pose.pitch)) + (localZ * cos(pose.pitch));
			return new PVector(pose.loc.x + z * sin(pose.angle), pose.loc.y + y, pose.loc.z + z * cos(pose.angle));
		}

		public void drawRainbowTrail() {
			pushStyle();
			colorMode(RGB, 255);
			noStroke();
			for (int band = 0; band < trailColors.length; band++) {
				emissive(trailColors[band]);
				beginShape(QUAD_STRIP);
				for (int i = 0; i <= headPig; i++) {
					PVector p = rainbowTrailPosition(i);
					// Freshness runs from 0 at the oldest slot to 1 at the head. With headPig 6,
					// slot 3 gives 0.5: width 2.75 and alpha 92.5.
					float freshness = (float) i / headPig;
					float width = 5.5f * freshness;
					fill(trailColors[band], 185 * freshness);
					// Band edges are centred on the trail point; with 7 bands the middle band
					// starts at 0 and the outer ones at plus or minus three widths.
					float edge = (band - (trailColors.length - 1) / 2.0f) * width;
					vertex(p.x, p.y + edge, p.z + edge * 0.55f);
					edge += width;
					vertex(p.x, p.y + edge, p.z + edge * 0.55f);
				}
				endShape();
			}

			emissive(255);
			for (int i = 0; i < headPig; i++) {
				PVector a = rainbowTrailPosition(i);
				PVector b = rainbowTrailPosition(i + 1);
				float freshness = (i + 0.5f) / headPig;
				for (int star = 0; star < 3; star++) {
					// The seed depends only on slot, star and pig id, so star offsets stay fixed
					// between frames. The twinkle advances 12 degrees per update, one cycle every
					// 30 updates.
					float seed = i * 2.399f + star * 4.13f + id * 1.7f;
					float twinkle = 0.5f + 0.5f * sin(sineIndex * 12 * DEG_TO_RAD + seed);
					float along = (star + 0.5f) / 3.0f;
					float scatter = 12 + 16 * freshness;
					float x = lerp(a.x, b.x, along) + cos(seed) * scatter;
					float y = lerp(a.y, b.y, along) + sin(seed) * scatter;
					float z = lerp(a.z, b.z, along) + cos(seed * 1.7f) * scatter;
					float radius = (3 + 7 * twinkle) * freshness;
					stroke(trailColors[(i + star) % trailColors.length], 210 * freshness);
					strokeWeight(2);
					line(x - radius, y, z, x + radius, y, z);
					line(x, y - radius, z, x, y + radius, z);
					line(x, y, z - radius, x, y, z + radius);
					stroke(255, (100 + 155 * twinkle) * freshness);
					strokeWeight(3);
					point(x, y, z);
				}
			}
			popStyle();
		}

		public void display() {
			// The head alone decides visibility, so the trail is skipped with the pig.
			if (locs[headPig].loc.x < -drawBoundX || locs[headPig].loc.x > drawBoundX) {
				return;
			}
			if (locs[headPig].loc.z < -drawBoundZ || locs[headPig].loc.z > drawBoundZ) {
				return;
			}
			drawRainbowTrail();
			pushMatrix();
			translate(locs[headPig].loc.x, locs[headPig].loc.y, locs[headPig].loc.z);
			rotateY(locs[headPig].angle);
			rotateX(locs[headPig].pitch);
			drawPig(4);
			popMatrix();
		}

		public void move(float xChange, float zChange) {
			// Every trail slot moves with the head so the trail shifts with the world.
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.x += xChange;
				locs[i].loc.z += zChange;
			}
		}
		
		public void moveLeft(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.x += amt;
			}
		}

		public void moveRight(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.x -= amt;
			}
		}

		public void moveForward(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.z += amt;
			}
		}

		public void moveBackward(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.z -= amt;
			}
		}
	}

	class ParticleFetti {
		  PVector pos;
		  PVector vel;
		  float lifespan;
		  int col;

		  ParticleFetti(PVector position) {
		    pos = position.copy();
		    float angle = random(TWO_PI);
		    float speed = random(4.0f, 8.0f);
		    vel = new PVector(cos(angle), sin(angle)).mult(speed);
		    lifespan = 255;
		    col = color(random(100, 255), random(100, 255), random(100, 255), lifespan);
		  }

		  public void update() {
		    pos.add(vel);
		    vel.mult(0.97f); // slight air resistance
		    // Fading by 5 from 255 ends the confetti after 51 updates. Velocity is 2D, so it moves
		    // only in x and y.
		    lifespan -= 5.0f;
		    col = color(red(col), green(col), blue(col), lifespan);
		  }

		  public void display() {
		    noStroke();
		    fill(col);
		    ellipse(pos.x, pos.y, 10, 10);
		  }

		  public boolean isDead() {
		    if (lifespan <= 0) {
		    	return true;
		    }
		    return false;
		  }
	}

	class Particle {
	  PVector loc;
	  PVector vel;
	  float lifespan;
	  float size;

	  Particle(PVector location) {
	    loc = location.copy();
	    vel = PVector.random3D();
	    vel.mult(random(0.5f, 10.0f));
	    lifespan = 255;
	    size = randomBetween(5, 20);
	  }

	  public void update() {
	    loc.add(vel);
	    lifespan -= 5.0f;
	    size = size * 0.95f;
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
		  // The strict comparison keeps the particle alive at lifespan 0, so it dies after 52
		  // updates.
		  if (lifespan < 0.0f) {
			  return true;
		  }
		  return false;
	  }
	}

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

		public static GameDifficulty fromPreference(int preference) {
			for (GameDifficulty difficulty : values()) {
				if (difficulty.preference == preference) {
					return difficulty;
				}
			}
			// An unknown stored preference falls back to REGULAR.
			return REGULAR;
		}

		public GameDifficulty next() {
			GameDifficulty[] choices = values();
			// Cycles EASY, REGULAR, HARD and wraps back to EASY.
			return choices[(ordinal() + 1) % choices.length];
		}
	}

	enum GameScreen { STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE }
	int sineValue;
	float[] sineTable;
	UAP[] UAPs;
	ArrayList<Bullet> bullets = new ArrayList<Bullet>();
	String languageCode = "en";
	DesktopTextRenderer desktopText;
	PShape uap;
	int radius;
	float pitch;

	interface DialogCallback {
		void onYes();
		void onNo();
		void onOutsideTap();
	}

	class LocalizedRaster {
		PImage image;
		float baseline;
		int bytes;

		LocalizedRaster(String value, float size) {
			DesktopTextRenderer.Raster raster = desktopText.render(value, size, languageCode);
			baseline = raster.baseline;
			image = createImage(raster.bitmap.getWidth(), raster.bitmap.getHeight(), ARGB);
			image.loadPixels();
			// Copies the ARGB bitmap row by row straight into the image's pixel array, with a scan
			// width equal to the image width.
			raster.bitmap.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
			image.updatePixels();
			// Four bytes per ARGB pixel; a 100 by 20 raster counts 8000 bytes.
			bytes = image.width * image.height * 4;
			raster.bitmap.flush();
		}
	}

	class DesktopTextRenderer {
		final Map<String, Font> families = new LinkedHashMap<>();
		final FontRenderContext context = new FontRenderContext(null, true, true);
		DesktopTextRenderer(File folder) throws Exception {
			for (String name : new String[] { "NotoSans", "NotoNaskhArabic", "NotoSansHebrew", "NotoSansDevanagari", "NotoSansBengali", "NotoSansTamil", "NotoSansTelugu", "NotoSansThai" }) {
				// Font.createFont throws on a missing or unreadable file, so the renderer cannot
				// be built without every listed font.
				families.put(name, Font.createFont(Font.TRUETYPE_FONT, new File(folder, name + "-Regular.ttf")));
			}
			for (Font font : Font.createFonts(new File(folder, "NotoSansCJK-Regular.ttc"))) {
				// The CJK collection is keyed by its English family name so the keys match
				// cjkFamily regardless of the default locale.
				families.put(font.getFamily(Locale.ENGLISH), font);
			}
		}

		public String cjkFamily(String language) {
			// Only the exact tags "ja", "ko" and "zh-TW" pick JP, KR and TC. Every other tag,
			// including "zh" or "zh-Hant", falls back to SC.
			return "Noto Sans CJK " + (language.equals("ja") ? "JP" : language.equals("ko") ? "KR" : language.equals("zh-TW") ? "TC" : "SC");
		}

		public Font fontFor(int codepoint, String language, Font previous) {
			String family = "NotoSans";
			switch (Character.UnicodeScript.of(codepoint)) {
				case ARABIC: family = "NotoNaskhArabic"; break;
				case HEBREW: family = "NotoSansHebrew"; break;
				case DEVANAGARI: family = "NotoSansDevanagari"; break;
				case BENGALI: family = "NotoSansBengali"; break;
				case TAMIL: family = "NotoSansTamil"; break;
				case TELUGU: family = "NotoSansTelugu"; break;
				case THAI: family = "NotoSansThai"; break;
				case HAN: case HIRAGANA: case KATAKANA: case HANGUL: family = cjkFamily(language); break;
				case COMMON: case INHERITED:
					// Spaces, punctuation and combining marks stay in the surrounding run's font
					// when it can draw them, so they do not break a run of another script.
					if (previous != null && previous.canDisplay(codepoint)) return previous;
					break;
				default: break;
			}
			Font preferred = families.get(family);
			if (preferred != null && preferred.canDisplay(codepoint)) return preferred;
			// Fallback walks the families in insertion order: NotoSans first, then the script
			// fonts, then the CJK faces. When no bundled font has the glyph, the exception ends
			// the layout.
			for (Font font : families.values()) {
				if (font.canDisplay(codepoint)) return font;
			}
			throw new IllegalArgumentException("Missing bundled glyph U+" + Integer.toHexString(codepoint));
		}

		/**
		 * Splits the text into runs that share one font, so each run gets a single FONT attribute.
		 * A run is closed only when the chosen font changes, and offset advances by whole code
		 * points so a surrogate pair never straddles two runs.
		 */
		public TextLayout layout(String value, float size, String language) {
			AttributedString text = new AttributedString(value);
			text.addAttribute(TextAttribute.LANGUAGE, Locale.forLanguageTag(language));
			Font previous = null;
			int runStart = 0;
			for (int offset = 0; offset < value.length();) {
				int cp = value.codePointAt(offset);
				Font font = fontFor(cp, language, previous);
				if (font != previous) {
					if (previous != null) text.addAttribute(TextAttribute.FONT, previous.deriveFont(size), runStart, offset);
					previous = font;
					runStart = offset;
				}
				offset += Character.charCount(cp);
			}
			text.addAttribute(TextAttribute.FONT, previous.deriveFont(size), runStart, value.length());
			return new TextLayout(text.getIterator(), context);
		}

	}

}
