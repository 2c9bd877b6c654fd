import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PMatrix3D;
import processing.core.PShape;
import processing.core.PVector;
import processing.opengl.PGraphicsOpenGL;

public class n0rad extends PApplet {

	int level = 0;
	Boolean waveAttack = false;
	PeasyCam cam;
	Level[] levels;
	Level lvl;
	PFont gameFont;

	float duskTime;
	PShape openSkyDome, openSkyCloudBanks, openSkyRidges;
	int[][] openSkyGroundColors;
	PImage openSkyGroundTexture, beachSandTexture;

	// settings
	PImage background = new PImage();

	int blockWidthMax, blockDepthMax;
	
	GameDifficulty gameDifficulty;

	enum GameDifficulty {
		EASY(0,"Easy","rescueBestEasy"),
		REGULAR(1,"Regular","rescueBestRegular"),
		HARD(2,"Hard","rescueBestHard");

		final int preference;
		final String label;
		final String rescueKey;

		GameDifficulty(
			int preference,
			String label,
			String rescueKey
		) {
			this.preference = preference;
			this.label = label;
			this.rescueKey = rescueKey;
		}

		/**
		 * An unknown preference falls back to REGULAR.
		 */
		public static GameDifficulty fromPreference(int preference) {
			for ( GameDifficulty difficulty : values() ) {
				if ( difficulty.preference == preference ) {
					return difficulty;
				}
			}
			return REGULAR;
		}

		/**
		 * Wraps from HARD back to EASY.
		 */
		public GameDifficulty next() {
			GameDifficulty[] choices = values();
			return choices[( ordinal() + 1 ) % choices.length];
		}
	}

	int spazR, spazG, spazB;

	/**
	 * gameDifficulty must be set first. Only EASY changes any value; REGULAR and HARD build the
	 * same level.
	 */
	public void createLevel4() {
		levels[4] = new Level();
		levels[4].fallingBlocks = false;
		levels[4].blockFallChance = 100;
		levels[4].noiseOctaves = 4;
		levels[4].noiseFalloff = 0.5f;
		levels[4].showHealths = true;
		levels[4].showAnimals = false;
		levels[4].showAbductions = true;
		levels[4].uaps = 12;
		levels[4].skyhorses = 36;
		levels[4].cows = 15;
		levels[4].chickens = 15;
		levels[4].sheep = 15;
		levels[4].pigs = 0;
		levels[4].whales = 0;
		levels[4].frogs = 0;
		levels[4].airplanes = 0;
		levels[4].reverseRain = false;
		levels[4].clouds = true;
		levels[4].cubeSize = 40; // quality
		levels[4].cubeStyle = 2;
		levels[4].gridWidth = 176; // quality
		levels[4].gridDepth = 176; // quality
		levels[4].drawWidth = 32; // quality
		levels[4].drawDepth = 32; // quality
		levels[4].healths = ( gameDifficulty==GameDifficulty.EASY ? 16 : 12 );
		levels[4].freezes = (  gameDifficulty==GameDifficulty.EASY  ? 0 : 0 );
		levels[4].freezeTime = 30;
		levels[4].waterLevel = 150.0f;
		levels[4].healthsValue = 25;
		levels[4].emptyBlocks = 0; // quality
		levels[4].heavingGround = false;
		levels[4].flatGround = false;
		levels[4].stickToGround = false;
		levels[4].noiseScale = 0.02f; // quality     e.g. noiseScale = 0.02 --> mountains peaks apart by 1/0.02 = 50 blocks
		levels[4].terrainSubtractor = -225.0f;
		levels[4].terrainHeightMultiplier = 275.0f;
		levels[4].lightingRegular = false;
		levels[4].lightingAmbient = false;
		levels[4].lightingPointed = false;
		levels[4].lightingDirectional = false;
		levels[4].lightingSpot = false;
		levels[4].ambientR = 32;
		levels[4].ambientG = 32;
		levels[4].ambientB = 32;
		levels[4].pointR = 255;
		levels[4].pointG = 0;
		levels[4].pointB = 0;
		levels[4].directionalR = 0;
		levels[4].directionalG = 0;
		levels[4].directionalB = 255;
		levels[4].minUapSpeed = (  gameDifficulty==GameDifficulty.EASY ? 0.05f : 0.05f );
		levels[4].maxUapSpeed = (  gameDifficulty==GameDifficulty.EASY ? 0.08f : 0.08f );
		levels[4].bulletSpeed = 300.0f;
		levels[4].bulletDamage = 75;
		levels[4].bulletDamageVariation = 20;
		levels[4].minUapBulletSpeed = (  gameDifficulty==GameDifficulty.EASY ? 150 : 200 );
		levels[4].maxUapBulletSpeed = (  gameDifficulty==GameDifficulty.EASY ? 300 : 400 );
		levels[4].minTractorBeamPower = (  gameDifficulty==GameDifficulty.EASY ? 0.7f : 0.6f );
		levels[4].maxTractorBeamPower = (  gameDifficulty==GameDifficulty.EASY ? 0.9f : 0.8f );
		levels[4].uapBulletDamage = (  gameDifficulty==GameDifficulty.EASY ? 12 : 15 );
		levels[4].uapDecisionCounterMin = (  gameDifficulty==GameDifficulty.EASY ? 6 : 4 );
		levels[4].uapDecisionCounterMax = (  gameDifficulty==GameDifficulty.EASY ? 8 : 6 );
		levels[4].uapOneInWhatChanceOfDecidingToFire = (  gameDifficulty==GameDifficulty.EASY ? 5 : 3 );
		levels[4].uapOneInWhatChanceOfMissingShot = (  gameDifficulty==GameDifficulty.EASY ? 3 : 3 );
		levels[4].uapAlarmBoxBack = -600;  // -x is back
		levels[4].uapAlarmBoxLeft = -600; // -z is left
		levels[4].uapAlarmBoxRight = 600;
		levels[4].uapAlarmBoxFront = 1300;
		levels[4].uapAlarmBoxTop = -200;	 // -y is up 
		levels[4].uapAlarmBoxBottom = 200;
		levels[4].bgColor = 0xFF00A0FF; // blue sky
		levels[4].water = false;
		levels[4].waterWaveAmplitude = 1.0f;
		levels[4].waterWaveSpeed = 2;
		levels[4].drawBg = false;
		levels[4].backgroundImage = "";
		levels[4].songFile = "level4.mp3";
		levels[4].altWeaponTempIncreasePerShot = 9;
		levels[4].oneInWhatChanceOfMisfiringRapidBullet = 3;
		levels[4].bossSpeed = 0.08f;
		levels[4].bossBulletSpeed = 120.0f;
		levels[4].bossBulletDamage = 10;
		levels[4].bossMissileDamage = 12;
		levels[4].bossHealthLossPerHit = 12;
		levels[4].bossHealth = 300;
		levels[4].bossDecisionCounterMin = 2;
		levels[4].bossDecisionCounterMax = 7;
		levels[4].bossOneInWhatChanceOfDecidingToFire = 6;
		levels[4].bossOneInWhatChanceOfMissingShot = 3;
		levels[4].bossOneInWhatChanceOfSpecialAttack = 5;
	}

	/**
	 * Level 4 uses the open-sky drawing only outside wave attacks.
	 */
	public boolean isOpenSkyLevel() {
		return !waveAttack && level == 4;
	}

	// Keeps only the rotation of the view, so the sky stays centred on the camera.
	public PMatrix3D openSkyView( PMatrix3D view ) {
		// Only this copy is edited; the camera's modelview keeps its translation.
		PMatrix3D rotation = view.get();
		rotation.m23 = 0;
		rotation.m13 = 0;
		rotation.m03 = 0;
		return rotation;
	}

	/**
	 * Maps a vertical fraction v to a latitude over a PI/3 vertical span. v = 0.5 gives 0, and v =
	 * 0 or 1 gives -PI/6 or +PI/6. This is the inverse of the v computed for the dome, so both use
	 * the same scale.
	 */
	public float openSkyLatitude( float v ) {
		float slope = 2.0f * tan( PI / 6.0f );
		return atan( ( v - 0.5f ) * slope );
	}

	public void openSkyVertex( PShape mesh, float longitude, float latitude ) {
		float radialDistance = cos( latitude );
		mesh.vertex(
			sin( longitude ) * radialDistance,
			sin( latitude ),
			-cos( longitude ) * radialDistance
		);
	}

	public void createOpenSkyDome() {
		final int rings = 64;
		final int slices = 128;
		final float horizon = 0.62f;

		openSkyDome = createShape();
		openSkyDome.beginShape( QUADS );
		openSkyDome.noStroke();
		for ( int ring = 0; ring < rings; ring++ ) {
			for ( int slice = 0; slice < slices; slice++ ) {
				for ( int corner = 0; corner < 4; corner++ ) {
					int sliceOffset = corner == 1 || corner == 2 ? 1 : 0;
					int ringOffset = corner >= 2 ? 1 : 0;
					float latitude = -HALF_PI + PI * (ring + ringOffset) / rings;
					float longitude = -PI + TWO_PI * (slice + sliceOffset) / slices;
					// The pole rows are pinned to exact 0 and 1 below, because tan at ±HALF_PI is
					// not reliable in float and could put a pole at the wrong end of the gradient.
					float v = constrain( 0.5f + tan( latitude ) / ( 2.0f * tan( PI / 6.0f ) ), 0, 1 );
					if ( ring == 0 && corner < 2 ) {
						v = 0;
					}
					if ( ring == rings - 1 && corner >= 2 ) {
						v = 1;
					}
					int base;
					if ( v < horizon ) {
						base = lerpColor( 0xFF285C94, 0xFFBCDDE7, v / horizon );
					} else {
						// 0.38 is 1 - horizon, so this segment ends exactly at v = 1. Change both
						// together.
						base = lerpColor( 0xFFBCDDE7, 0xFFE9E9DA, ( v - horizon ) / 0.38f );
					}
					openSkyDome.fill( base );
					openSkyVertex( openSkyDome, longitude, latitude );
				}
			}
		}
		openSkyDome.endShape();

		openSkyCloudBanks = createShape();
		openSkyCloudBanks.beginShape( TRIANGLES );
		openSkyCloudBanks.noStroke();
		openSkyCloudBanks.fill( 247, 247, 235, 13 );
		final int cloudLobes = 48;
		for ( int bank = 0; bank < 24; bank++ ) {
			float longitude = -PI + bank * TWO_PI / 24.0f;
			float latitude = openSkyLatitude( 0.41f + 0.25f * duskHash( bank, 632 ) );
			// Layers are drawn largest first, so the smaller cores stack on top. At alpha 13 each,
			// overlap builds density.
			for ( int layer = 3; layer >= 0; layer-- ) {
				// Half-width in longitude. For layer 0 this is 0.24 * 1280 / 623.5 * 0.5, about
				// 0.246 rad; for layer 3 it is about 0.376 rad.
				float halfLength = ( 0.24f + layer * 0.042f ) * 1280.0f / ( 360.0f / tan( PI / 6.0f ) ) * 0.5f;
				float latitudeSpan = ( 0.025f + layer * 0.014f ) * tan( PI / 6.0f );
				// Each layer is a fan of 48 triangles forming an ellipse around the bank centre.
				for ( int lobe = 0; lobe < cloudLobes; lobe++ ) {
					openSkyVertex( openSkyCloudBanks, longitude, latitude );
					for ( int edge = 0; edge < 2; edge++ ) {
						float angle = TWO_PI * ( lobe + edge ) / cloudLobes;
						openSkyVertex(
							openSkyCloudBanks,
							longitude + cos( angle ) * halfLength,
							latitude + sin( angle ) * latitudeSpan
						);
					}
				}
			}
		}
		openSkyCloudBanks.endShape();

		openSkyRidges = createShape();
		openSkyRidges.beginShape( QUADS );
		openSkyRidges.noStroke();
		for ( int ridge = 0; ridge < 3; ridge++ ) {
			openSkyRidges.fill( lerpColor( 0xFFAFC9CF, 0xFF809CA9, ridge / 3.0f ) );
			for ( int slice = 0; slice < 256; slice++ ) {
				for ( int corner = 0; corner < 4; corner++ ) {
					int sliceOffset = corner == 1 || corner == 2 ? 1 : 0;
					float longitude = -PI + TWO_PI * ( slice + sliceOffset ) / 256.0f;
					// Each ridge after the first sits lower (0.045 further in v) and is drawn in a
					// darker colour.
					float ridgeLevel = 0.75f + ridge * 0.045f;
					float v = ridgeLevel
						- 0.035f * sin( longitude * 6.0f + 6.0f + ridge * 3 )
						- 0.013f * sin( longitude * 15.0f + 15.5f + ridge );
					// The bottom edge drops to HALF_PI, the lower pole (+y is down), so each ridge
					// is filled solid beneath its outline.
					float latitude = corner < 2 ? openSkyLatitude( v ) : HALF_PI;
					openSkyVertex( openSkyRidges, longitude, latitude );
				}
			}
		}
		openSkyRidges.endShape();
	}

	/**
	 * The sky shapes are built on first use.
	 */
	public void drawOpenSky() {
		if ( openSkyDome == null ) {
			createOpenSkyDome();
		}

		PGraphicsOpenGL skyGraphics = (PGraphicsOpenGL)g;
		PMatrix3D skyView = openSkyView( skyGraphics.modelview );
		PVector sun = distantSkyPlacement(
			skyView, skyGraphics.projection,
			width, height,
			-345.6f, -158.4f, 16.56f
		);

		pushStyle();
		noLights();
		noStroke();
		// With depth testing off, the unit-radius dome draws behind everything no matter how near
		// it really is. scale(height) only sets its size on screen.
		hint( DISABLE_DEPTH_TEST );
		pushMatrix();
		setMatrix( skyView );
		scale( height );
		// Draw order matters: dome, then sun, then clouds, then ridges, so the ridges hide the sun
		// and clouds near the horizon.
		shape( openSkyDome );
		popMatrix();

		cam.beginHUD();
		ellipseMode( CENTER );
		// A null placement skips the sun. sun.z acts as the radius: the core is 2 * sun.z wide,
		// and the outer glow is 18 * 1.348, about 24 times sun.z.
		if ( sun != null ) {
			// The glow is drawn widest first at alpha 3, so the overlapping rings brighten toward
			// the centre.
			for ( int glow = 18; glow >= 1; glow-- ) {
				fill( 255, 244, 215, 3 );
				float diameter = sun.z * glow * 1.347826f;
				ellipse( sun.x, sun.y, diameter, diameter );
			}
			fill( 255, 249, 229, 155 );
			ellipse( sun.x, sun.y, sun.z * 2.0f, sun.z * 2.0f );
		}
		cam.endHUD();

		// PeasyCam's endHUD turns depth testing back on, so it is switched off again before the
		// clouds and ridges.
		hint( DISABLE_DEPTH_TEST );
		pushMatrix();
		setMatrix( skyView );
		scale( height );
		pushMatrix();
		// The cloud ring turns slowly, by -0.003 rad per unit of duskTime; the ridges stay fixed.
		rotateY( -duskTime * 0.003f );
		shape( openSkyCloudBanks );
		popMatrix();
		shape( openSkyRidges );
		popMatrix();
		hint( ENABLE_DEPTH_TEST );
		popStyle();
	}

	public void createOpenSkyGroundColors() {
		// Holds one colour per grid corner, indexed [z][x], hence the +1 in each size.
		openSkyGroundColors = new int[blockDepthMax + 1][blockWidthMax + 1];
		for ( int z = 0; z <= blockDepthMax; z++ ) {
			for ( int x = 0; x <= blockWidthMax; x++ ) {
				float n = noise( x * 0.1f, z * 0.1f );
				// Noise between 0.25 and 0.75 spans the full three-colour ramp; values outside
				// that are clamped to its ends.
				float blend = constrain( ( n - 0.25f ) / 0.5f, 0, 1 );
				int base;
				if ( blend < 0.5f ) {
					base = lerpColor( 0xFF657562, 0xFF999780, blend * 2.0f );
				} else {
					base = lerpColor( 0xFF999780, 0xFFC7B69B, ( blend - 0.5f ) * 2.0f );
				}
				openSkyGroundColors[z][x] = base;
			}
		}
	}

	public void createOpenSkyGroundTexture() {
		final int n = 128;
		openSkyGroundTexture = createImage( n, n, RGB );
		openSkyGroundTexture.loadPixels();
		for ( int z = 0; z < n; z++ ) {
			for ( int x = 0; x < n; x++ ) {
				// Dividing by n - 1 puts both x = 0 and x = 127 at angle 0 and TWO_PI, so opposite
				// edges match when tiled. The shade stays within 237 ± 15, which is 222..252.
				float u = TWO_PI * x / ( n - 1 );
				float v = TWO_PI * z / ( n - 1 );
				float broad = sin( u + 0.6f * sin( v ) ) * cos( v * 2.0f + 0.4f * cos( u ) );
				float fine = sin( u * 13.0f + sin( v * 7.0f ) ) * cos( v * 11.0f + sin( u * 5.0f ) );
				int shade = round( 237 + 11 * broad + 4 * fine );
				openSkyGroundTexture.pixels[z * n + x] = color( shade );
			}
		}
		openSkyGroundTexture.updatePixels();
	}

	public void drawOpenSkyGround( Block b ) {
		if ( openSkyGroundTexture == null ) {
			createOpenSkyGroundTexture();
		}

		// Shifting by the grid size makes the indices non-negative. openSkyGroundColors must
		// already exist and reach ix + 1 and iz + 1.
		int ix = b.x + lvl.gridWidth;
		int iz = b.z + lvl.gridDepth;
		// The texture repeats every 8 blocks, and each block takes 1/8 = 0.125 of it.
		float u = ( ix % 8 ) / 8.0f;
		float v = ( iz % 8 ) / 8.0f;
		float h = lvl.cubeSize * 0.5f;
		pushStyle();
		noStroke();
		textureMode( NORMAL );
		beginShape( QUADS );
		texture( openSkyGroundTexture );

		// Corners go y1..y4 in the order (x,z), (x+1,z), (x+1,z+1), (x,z+1). Colours come from the
		// shared corner grid, so neighbouring blocks blend without seams.
		openSkyGroundVertex( b, ix, iz, -h, b.y1, -h, u, v );
		openSkyGroundVertex( b, ix + 1, iz, h, b.y2, -h, u + 0.125f, v );
		openSkyGroundVertex( b, ix + 1, iz + 1, h, b.y3, h, u + 0.125f, v + 0.125f );
		openSkyGroundVertex( b, ix, iz + 1, -h, b.y4, h, u, v + 0.125f );
		endShape();
		popStyle();
	}

	public void openSkyGroundVertex( Block b, int ix, int iz, float x, float y, float z, float u, float v ) {
		int c = openSkyGroundColors[iz][ix];
		// The tractor-beam tint takes priority over the targeted highlight.
		if ( b.tractorBeaming ) {
			c = lerpColor( c, color( spazR, spazG, spazB ), 0.45f );
		} else if ( b.targeted ) {
			c = lerpColor( c, 0xFFFFF09C, 0.30f );
		}
		tint( c );
		// Corner heights are absolute, so they are placed relative to the block's own y.
		vertex( x, y - b.y, z, u, v );
	}

	public void createLevel5() {
		// ----------------------------------------------------------------
		// level 5: All the Stars
		// ----------------------------------------------------------------
		levels[5] = new Level();
		levels[5].cubeSize = 40; // quality
		levels[5].cubeStyle = 4;
		levels[5].gridWidth = 176; // quality
		levels[5].gridDepth = 176; // quality
		levels[5].drawWidth = 32; // quality
		levels[5].drawDepth = 32; // quality
		levels[5].noiseOctaves = 4;
		levels[5].noiseFalloff = 0.5f;
		levels[5].noiseScale = 0.02f;
		levels[5].terrainSubtractor = 0.0f;
		levels[5].terrainHeightMultiplier = 500.0f;
		levels[5].water = true;
		levels[5].waterLevel = 200.0f;
		levels[5].waterWaveAmplitude = 1.5f;
		levels[5].waterWaveSpeed = 2;
		levels[5].fallingBlocks = false;
		levels[5].blockFallChance = 100;
		levels[5].showHealths = true;
		levels[5].showAnimals = false;
		levels[5].showAbductions = true;
		levels[5].uaps = 18;
		levels[5].skyhorses = 0;
		levels[5].cows = 24;
		levels[5].chickens = 24;
		levels[5].sheep = 24;
		levels[5].pigs = 1;
		levels[5].whales = 0;
		levels[5].frogs = 0;
		levels[5].airplanes = 0;
		levels[5].reverseRain = false;
		levels[5].clouds = false;
		levels[5].healths = ( gameDifficulty==GameDifficulty.EASY  ? 8 : 6 );
		levels[5].freezes = (  gameDifficulty==GameDifficulty.EASY  ? 1 : 1 );
		levels[5].freezeTime = 15;
		levels[5].healthsValue = 25;
		levels[5].emptyBlocks = 0; // quality
		levels[5].heavingGround = false;
		levels[5].flatGround = false;
		levels[5].stickToGround = false;
		levels[5].minUapSpeed = (  gameDifficulty==GameDifficulty.EASY ? 0.05f : 0.05f );
		levels[5].maxUapSpeed = (  gameDifficulty==GameDifficulty.EASY ? 0.08f : 0.08f );
		levels[5].bulletSpeed = 300.0f;
		levels[5].bulletDamage = 75;
		levels[5].bulletDamageVariation = 20;
		levels[5].minUapBulletSpeed = (  gameDifficulty==GameDifficulty.EASY ? 200 : 300 );
		levels[5].maxUapBulletSpeed = (  gameDifficulty==GameDifficulty.EASY ? 350 : 400 );
		levels[5].minTractorBeamPower = (  gameDifficulty==GameDifficulty.EASY ? 1.0f : 1.35f );
		levels[5].maxTractorBeamPower = (  gameDifficulty==GameDifficulty.EASY ? 1.3f : 1.65f );
		levels[5].uapBulletDamage = (  gameDifficulty==GameDifficulty.EASY ? 9 : 12 );
		levels[5].uapDecisionCounterMin = (  gameDifficulty==GameDifficulty.EASY ? 5 : 3 );
		levels[5].uapDecisionCounterMax = (  gameDifficulty==GameDifficulty.EASY ? 9 : 5 );
		levels[5].uapOneInWhatChanceOfDecidingToFire = (  gameDifficulty==GameDifficulty.EASY ? 6 : 3 );
		levels[5].uapOneInWhatChanceOfMissingShot = (  gameDifficulty==GameDifficulty.EASY ? 2 : 3 );
		levels[5].uapAlarmBoxBack = -600;  // -x is back
		levels[5].uapAlarmBoxLeft = -600; // -z is left
		levels[5].uapAlarmBoxRight = 600;
		levels[5].uapAlarmBoxFront = 1300;
		levels[5].uapAlarmBoxTop = -200;	 // -y is up 
		levels[5].uapAlarmBoxBottom = 200;
		levels[5].lightingRegular = false;
		levels[5].lightingAmbient = false;
		levels[5].lightingPointed = false;
		levels[5].lightingDirectional = false;
		levels[5].lightingSpot = false;
		levels[5].ambientR = 32;
		levels[5].ambientG = 32;
		levels[5].ambientB = 32;
		levels[5].pointR = 255;
		levels[5].pointG = 0;
		levels[5].pointB = 0;
		levels[5].directionalR = 0;
		levels[5].directionalG = 0;
		levels[5].directionalB = 255;
		levels[5].bgColor = 0xFF000000;
		levels[5].drawBg = true;
		levels[5].backgroundImage = "level5-milky-way.jpg";
		levels[5].songFile = "level5.mp3";
		levels[5].altWeaponTempIncreasePerShot = 9;
		levels[5].oneInWhatChanceOfMisfiringRapidBullet = 3;
		levels[5].bossSpeed = 0.08f;
		levels[5].bossBulletSpeed = 120.0f;
		levels[5].bossBulletDamage = 10;
		levels[5].bossMissileDamage = 12;
		levels[5].bossHealthLossPerHit = 12;
		levels[5].bossHealth = 300;
		levels[5].bossDecisionCounterMin = 2;
		levels[5].bossDecisionCounterMax = 7;
		levels[5].bossOneInWhatChanceOfDecidingToFire = 6;
		levels[5].bossOneInWhatChanceOfMissingShot = 3;
		levels[5].bossOneInWhatChanceOfSpecialAttack = 5;
	}

	/**
	 * Level 5 uses the Milky Way drawing only outside wave attacks.
	 */
	public boolean isMilkyWayLevel() {
		return !waveAttack && level == 5;
	}

	public void drawMilkyWaySky() {
		pushStyle();
		cam.beginHUD();
		noLights();
		imageMode(CENTER);
		// The image is scaled to cover the screen, plus a 1.45 margin so the -0.13 rad tilt leaves
		// no bare corners. Example: a 1920x1080 window and a 2000x1000 image give max(0.96, 1.08)
		// * 1.45 ≈ 1.57.
		float cover = max( width / (float)background.width, height / (float)background.height ) * 1.45f;
		pushMatrix();
		translate( width * 0.5f, height * 0.39f );
		rotate( -0.13f );
		tint( 167.5f, 181.5f, 191.5f );
		image( background, 0, 0, background.width * cover, background.height * cover );
		popMatrix();
		noTint();
		noStroke();
		rectMode( CORNER );
		fill( 12, 25, 39, 40 );
		rect( 0, 0, width, height );
		for ( int y = height / 2; y < height; y += 8 ) {
			// Darkens the lower half in 8 px bands. Alpha grows as the square of the distance
			// below the middle; at y = 0.75 * height it is 85 * 0.25 ≈ 21.
			fill( 4, 9, 18, 85 * sq( ( y - height * 0.5f ) / ( height * 0.5f ) ) );
			rect( 0, y, width, 8 );
		}
		cam.endHUD();
		popStyle();
	}

	public void drawMilkyWayCredit() {
		if ( !isMilkyWayLevel() ) {
			return;
		}
		pushStyle();
		cam.beginHUD();
		textFont( gameFont );
		textSize( max( 12, height * 0.016f ) );
		textAlign( RIGHT, BOTTOM );
		String credit = "ESO/R. Sample | CC BY 4.0";
		noStroke();
		fill( 0, 150.0f );
		rectMode( CORNER );
		// The box extends 8 px beyond the text on each side, which is why the text is anchored 8
		// px left of the box's right edge.
		rect( width - textWidth( credit ) - 28, height - 35, textWidth( credit ) + 16, 28 );
		fill( 220 );
		text( credit, width - 20, height - 12 );
		cam.endHUD();
		popStyle();
	}

	public void createBeachSandTexture() {
		final int n = 128;
		beachSandTexture = createImage( n, n, RGB );
		beachSandTexture.loadPixels();
		for ( int z = 0; z < n; z++ ) {
			for ( int x = 0; x < n; x++ ) {
				// Dividing by n gives six whole ripple periods over the tile, so it wraps without
				// a seam.
				float u = x / (float)n;
				float v = z / (float)n;
				float ripple = sin( TWO_PI * ( 6.0f * v + 0.22f * sin( TWO_PI * u ) ) );
				float grain = duskHash( x, z ) - 0.5f;
				int shade = round( 235 + 5 * ripple + 15 * grain );
				beachSandTexture.pixels[z * n + x] = color( shade );
			}
		}
		beachSandTexture.updatePixels();
	}

	public int beachSandColor( float groundY ) {
		// Sand is fully wet within 2 units of the water level and fully dry 40 units above it (+y
		// is down). The smoothstep eases between the two. Example: groundY = waterLevel - 21 gives
		// 0.5, exactly midway.
		float dry = constrain( ( lvl.waterLevel - groundY - 2.0f ) / 38.0f, 0, 1 );
		dry = dry * dry * ( 3.0f - 2.0f * dry );
		return lerpColor( 0xFF817C69, 0xFFD7C9A2, dry );
	}

	public void beachSandVertex( Block b, float x, float groundY, float z, float u, float v ) {
		int c = beachSandColor( groundY );
		if ( b.tractorBeaming ) {
			c = lerpColor( c, color( spazR, spazG, spazB ), 0.45f );
		} else if ( b.targeted ) {
			c = lerpColor( c, 0xFFFFF09C, 0.30f );
		}
		tint( c );
		vertex( x, groundY - b.y, z, u, v );
	}

}
