import java.util.ArrayList;
import java.util.Random;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.sound.SoundFile;

public class n0rad extends PApplet {
  n0radTask N0radTask;

// SCREENS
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
  GameScreen currentScreen = GameScreen.STARTUP;

// LEVEL MANAGEMENT
  int level = 0;
  ArrayList<Block> animalBlocks = new ArrayList<Block>();
  PVector buttonA_pos;
  PVector buttonB_pos;
  Boolean levelPassed = false;
  Boolean levelFailed = false;
  Boolean uapsFrozen = false;
  Boolean paused = false;

// PLAYER
  PVector player;
  int health = 100;
  float rotY;
  float droneZtranslate;

// CAMERA
  PeasyCam cam;

// LEVEL
  Level lvl;

// UAPs
  UAP[] UAPs;
  ArrayList<uapBullet> uapBullets = new ArrayList<uapBullet>();

// GRAPHICS BUFFERS
  PGraphics dialogBuffer;
  PShape uapBullet;
  PShape bossBolt;
  PGraphics titleScreen;
  PGraphics n0radText;

// SOUND
  SoundFile sndUapDescent;
  SoundFile sndMenuMouseOver;

// AIM AREA
  int aimAreaX;
  int aimAreaWidth;

// WAVE ATMOSPHERE
  final long waveAtmosphereSeed;


class LocalizedRaster {
    PImage image;
    float baseline;
    int bytes;

    LocalizedRaster(String value, float size) {
        DesktopTextRenderer.Raster raster = desktopText.render(value, size, languageCode);
        baseline = raster.baseline;
        image = createImage(raster.bitmap.getWidth(), raster.bitmap.getHeight(), ARGB);
        image.loadPixels();
        // Pixels are copied into a Processing image so the source bitmap can be flushed right
        // after.
        raster.bitmap.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        image.updatePixels();
        // This estimates 4 bytes per ARGB pixel.
        bytes = image.width * image.height * 4;
        raster.bitmap.flush();
    }
}

public void refreshWindowLayout() {
    // A zero-size window, such as a minimized one, is skipped so buffers are never rebuilt at 0×0.
    if (width <= 0 || height <= 0) {
        return;
    }
    if (cam != null) {
        cam.setViewport(0, 0, width, height);
    }
    if (titleScreen == null) {
        return;
    }
    // The camera viewport is always refreshed, but buffers and menus are rebuilt only when the
    // size changed.
    if (titleScreen.width == width && titleScreen.height == height) {
        return;
    }
    titleScreen.dispose();
    n0radText.dispose();
    generateTitleScreen();
    dialogBuffer.dispose();
    loadGraphicsBuffers();
    buttonA_pos.set(width / 2 - 220, height / 2 + 40);
    buttonB_pos.set(width / 2 + 20, height / 2 + 40);
    layoutTitleMenu();
    // The language menu is rebuilt only while it is on screen.
    if (currentScreen == GameScreen.LANGUAGE) {
        createLanguageMenu();
    }
    createSettingsMenuItems();
    // Aim area is the right 28.5% of the window. At width 1000 it starts at x = 715 and is 285
    // wide.
    aimAreaX = parseInt(width * 0.715f);
    aimAreaWidth = parseInt(width * 0.285f);
    // At height 800 this is 500.
    droneZtranslate = height * 0.625f;
}

public static void main(String[] passedArgs) {
  String[] appletArgs = new String[] { "n0rad" };
  // Extra command-line arguments are passed on after the sketch class name.
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}

class uapBullet {
    PVector loc;
    double xSpeed;
    double ySpeed;
    double zSpeed;
    n0radListener listener;
    Boolean done = false;
    int life;
    PShape model;
    
    uapBullet(PVector startLoc, double xSpd, double ySpd, double zSpd, int life, n0radListener lstnr, PShape model) {
        this.model = model;
        loc = startLoc.copy();
        this.life = life;
        xSpeed = xSpd;
        ySpeed = ySpd;
        zSpeed = zSpd;
        listener = lstnr;
    }
    
    public void update() {
        // Hit box around the player
        if (loc.x > -250.0f && loc.x < 250.0f &&
            loc.y > -100.0f + player.y && loc.y < 100.0f + player.y &&
            loc.z > 50.0f && loc.z < 750.0f) {
            done = true;
            listener.onBulletHitUserEvent();
        }
        loc.x += xSpeed;
        loc.y += ySpeed;
        loc.z += zSpeed;
        life--;
        if (life <= 0) {
            done = true;
        }
    }
    
    public void display() {
        drawBolt(model, loc, (float)xSpeed, (float)ySpeed, (float)zSpeed);
    }
}

class n0radTask implements n0radListener {
    @Override
    public void onBulletHitUserEvent() {
        // Bullets do no damage while the tutorial is active.
        if (tutorialActive()) {
            return;
        }
        playOwSound();
        triggerFlashRed();
        triggerShake();
        decreasePlayerHealth(lvl.uapBulletDamage);
        // The explosion and level end run only when health is exactly 0.
        if (health == 0) {
            startQuadcopterExplosion();
            endLevel(false, "Your vehicle was destroyed.");
        }
    }
}

interface n0radListener {
    void onBulletHitUserEvent();
}

class menuItem {
    int x, y, index, textSize;
    String text;
    float maxTextWidth = 0;
    public float textWidthLimit() {
        // A limit of 0 or less falls back to 90% of the window width.
        return maxTextWidth > 0 ? maxTextWidth : width * 0.9f;
    }
    boolean enabled = true;
    boolean pulsating = false;
    boolean wasMouseOver;
    menuItem(int x, int y, int idx, String txt, int textSize) {
        this.x = x;
        this.y = y;
        index = idx;
        text = txt;
        this.textSize = textSize;
    }
    public void display(PGraphics drawDest, boolean highlighted) {
        drawDest.pushMatrix();
        drawDest.textSize(textSize);
        drawDest.textAlign(CENTER);
        if (enabled) {
            if (highlighted) {
                // The highlighted item gets a random tint of ±32 and a position jitter of ±5 every
                // frame.
                drawDest.fill(223 + randomBetween(-32, 32), 223 + randomBetween(-32, 32), 223 + randomBetween(-32, 32));
                uiText(drawDest, text, x + randomBetween(-5, 5), y + randomBetween(-5, 5), textWidthLimit());
            } else {
                drawDest.fill(223, 159);
                uiText(drawDest, text, x, y, textWidthLimit());
            }
        } else {
            drawDest.fill(127, 159);
            uiText(drawDest, text, x, y, textWidthLimit());
        }
        drawDest.popMatrix();
    }
    public boolean mouseOver(int mousex, int mousey) {
        // Items are positioned relative to the window centre.
        int mx = mousex - width / 2;
        int my = mousey - height / 2;
        LocalizedRaster raster = rasterText(tr(text), textSize);
        // The scale matches the shrink applied when the text exceeds its width limit. The hit area
        // adds 16 px on each side.
        float fit = min(1f, textWidthLimit() / raster.image.width);
        float flexWidth = (raster.image.width * fit) / 2f + 16f;
        float top = y - raster.baseline * fit;
        float bottom = y + (raster.image.height - raster.baseline) * fit;
        if (mx > x - flexWidth && mx < x + flexWidth && my > top && my < bottom) {
            // The hover sound plays only on the frame the mouse enters.
            if (!wasMouseOver) {
                playSound(sndMenuMouseOver);
            }
            wasMouseOver = true;
        } else {
            wasMouseOver = false;
        }
        return wasMouseOver;
    }
}

class WaveMothership extends UAP {
    final int WAITING = 0, ARRIVAL = 1, WARNING = 2, FIRING = 3;
    final int APPROACH = 4, CHARGING = 5, BEAM = 6, RECOVERY = 7;
    int phase = WAITING;
    int elapsed;
    int lastTick;
    int shotTimer;
    int beamDamage;
    int launched;
    int maxHealth;
    int variant;
    float visualOpenness;
    PVector lockedAim = new PVector();
    ArrayList<UAP> escorts = new ArrayList<UAP>();
    String[] variants = {"Abductor", "Gunner", "Carrier"};
    WaveMothership() {
        super(new PVector(0, -1600, -900), N0radTask, false);
        // Integer division gives level 4 → chunk 1 → 1000 health and level 9 → chunk 2 → 1100.
        // Levels 0–3 give chunk 0 → 900.
        int chunk = (level + 1) / 5;
        variant = lvl.waveBossVariant;
        maxHealth = 1000 + (chunk - 1) * 100;
        health = maxHealth;
        lastTick = millis();
    }
    public boolean enraged() {
        // With 1000 max health this is true at 300 or below. It shortens WARNING, RECOVERY and
        // shot intervals and speeds up the lift.
        return health <= maxHealth * .3f;
    }
    public boolean exposed() {
        return phase == CHARGING || phase == BEAM || phase == RECOVERY;
    }
    public void enter(int next) {
        phase = next;
        elapsed = 0;
        shotTimer = 0;
        beamDamage = 0;
    }
    public void releaseAnimal() {
        if (tgtBlock != null) {
            tgtBlock.targeted = false;
            tgtBlock.tractorBeaming = false;
            tgtBlock.animalReturningToGround = true;
            tgtBlock = null;
        }
    }
    public void interruptBeam() {
        // WAITING and ARRIVAL are below WARNING, so a ship that has not engaged yet cannot be
        // interrupted.
        if (phase < WARNING || isBlowingUp || isBlowedUp) {
            return;
        }
        releaseAnimal();
        enter(RECOVERY);
    }
    @Override public void takeBulletDamage(int damage, PVector contact) {
        // This is ignored until the ship is dispatched, during its descent, and once it is
        // exploding. That keeps the health == 0 branch from running twice.
        if (!hasDispatched || phase == ARRIVAL || isBlowingUp || isBlowedUp) {
            return;
        }
        // Hits on the exposed underside count double, everything else is mostly absorbed
        boolean weakPoint = exposed() && contact.y >= loc.y + 15 && abs(contact.x - loc.x) < 160;
        // For example, damage 10 applies 20 on the weak point and round(1.8) = 2 elsewhere. Damage
        // 2 would round to 0 off the weak point, so at least 1 is always applied.
        int applied = max(1, round(damage * (weakPoint ? 2f : .18f)));
        health = max(0, health - applied);
        if (phase == BEAM || phase == CHARGING) {
            beamDamage += applied;
            // 130 points landed during CHARGING or BEAM cancel the abduction and force RECOVERY.
            // The counter resets on every phase change.
            if (beamDamage >= 130) {
                interruptBeam();
            }
        }
        if (health == 0) {
            releaseAnimal();
            for (UAP escort : escorts) {
                if (!escort.isBlowedUp && !escort.isBlowingUp) {
                    escort.blowUp();
                }
            }
            blowUp();
        }
    }
    @Override public void takeDamage(int damage) {
        takeBulletDamage(damage, loc);
    }
    public Block findAnimal(float xOffset, float zOffset) {
        Block best = null;
        float distance = Float.MAX_VALUE;
        for (Block b : animalBlocks) {
            if (!b.hasAnimal() || b.targeted || b.fallingOrFell()) {
                continue;
            }
            float x = b.x * lvl.cubeSize + xOffset - lvl.drawWidth * lvl.cubeSize;
            float z = b.z * lvl.cubeSize + zOffset - lvl.drawDepth * lvl.cubeSize;
            // Squared distance is enough because it is only compared. It finds the free animal
            // nearest the x/z origin.
            float d = x * x + z * z;
            if (d < distance) {
                best = b;
                distance = d;
            }
        }
        return best;
    }
    public void launchEscort(float xOffset, float zOffset) {
        int active = 0;
        for (UAP escort : escorts) {
            if (!escort.isBlowedUp && !escort.isBlowingUp && !escort.isBlowingUp2) {
                active++;
            }
        }
        // At most 3 escorts are alive at once and 6 are launched in total.
        if (active >= 3 || launched >= 6) {
            return;
        }
        Block target = findAnimal(xOffset, zOffset);
        if (target == null) {
            return;
        }
        // Reuse the first slot whose UAP has already been destroyed
        for (int i = 0; i < UAPs.length; i++) {
            if (!UAPs[i].isBlowedUp) {
                continue;
            }
            UAPs[i].dispose();
            UAP escort = new UAP(loc.copy(), N0radTask, false);
            escort.tgtBlock = target;
            target.targeted = true;
            escort.hasDispatched = true;
            escort.froze = uapsFrozen;
            UAPs[i] = escort;
            escorts.add(escort);
            launched++;
            break;
        }
    }
    @Override public void update(float xOffset, float zOffset) {
        int now = millis();
        // The delta is clamped to 0–100 ms and lastTick advances before the pause check. After a
        // pause or a long frame, the state machine then moves at most 100 ms instead of skipping
        // whole phases.
        int dt = constrain(now - lastTick, 0, 100);
        lastTick = now;
        if (levelPassed || levelFailed || paused) {
            return;
        }
        visualOpenness = lerp(visualOpenness, exposed() ? 1 : 0, min(1, dt * .004f));
        if (phase == WAITING) {
            // The mothership only appears once every other UAP is destroyed or exploding.
            for (UAP ship : UAPs) {
                if (ship != this && !ship.isBlowedUp && !ship.isBlowingUp && !ship.isBlowingUp2) {
                    return;
                }
            }
            hasDispatched = true;
            loc.set(0, -1600, -900);
            enter(ARRIVAL);
            playSound(sndUapDescent);
            return;
        }
        elapsed += dt;
        rotY += dt * .0004f;
        if (phase == ARRIVAL) {
            // The ship hovers out of reach for 3 s, then descends over 2 s. For example, elapsed
            // 4000 gives t = 0.5 and y = -890.
            if (elapsed > 3000)
                loc.y = lerp(-1600, -180,
                             constrain((elapsed - 3000) / 2000f, 0, 1));
            if (elapsed >= 5000) {
                enter(WARNING);
            }
        } else if (phase == WARNING) {
            loc.lerp(new PVector(0, -180, -1000), min(1, dt * .0015f));
            if (elapsed >= (enraged() ? 1200 : 1800)) {
                // The aim is locked once per burst at speed 24, so the player can dodge by moving
                // after the lock.
                lockedAim = PVector.sub(player, loc).normalize().mult(24);
                enter(FIRING);
            }
        } else if (phase == FIRING) {
            shotTimer -= dt;
            // shotTimer is reset to 0 on entering FIRING, so the first burst fires immediately.
            if (shotTimer <= 0) {
                // The Gunner variant fires 5 bolts with x-speed offsets -8..8. The other variants
                // fire 3.
                int spread = variant == 1 ? 2 : 1;
                for (int i = -spread; i <= spread; i++) {
                    uapBullets.add(new uapBullet(loc.copy(), lockedAim.x + i * 4, lockedAim.y,
                                                lockedAim.z, 150, N0radTask, bossBolt));
                }
                playPewSound();
                shotTimer = enraged() ? 400 : 650;
            }
            // The Carrier variant tries to launch an escort before picking its own target. The
            // escort marks its animal as targeted, so the mothership takes a different one.
            if (elapsed >= 2000) {
                if (variant == 2) {
                    launchEscort(xOffset, zOffset);
                }
                tgtBlock = findAnimal(xOffset, zOffset);
                if (tgtBlock != null) {
                    tgtBlock.targeted = true;
                    enter(APPROACH);
                } else {
                    enter(RECOVERY);
                }
            }
        } else if (phase == APPROACH || phase == CHARGING || phase == BEAM) {
            if (tgtBlock == null || !tgtBlock.hasAnimal() || tgtBlock.fallingOrFell()) {
                releaseAnimal();
                enter(RECOVERY);
                return;
            }
            PVector destination = new PVector(tgtBlock.x * lvl.cubeSize + xOffset -
                                              lvl.drawWidth * lvl.cubeSize,
                                              tgtBlock.y - 350,
                                              tgtBlock.z * lvl.cubeSize + zOffset -
                                              lvl.drawDepth * lvl.cubeSize);
            loc.lerp(destination, min(1, dt * .003f));
            // The 6 s cap starts charging even if the lerp never gets within 40 units.
            if (phase == APPROACH && (PVector.dist(loc, destination) < 40 || elapsed > 6000)) {
                enter(CHARGING);
            } else if (phase == CHARGING && elapsed >= 1800) {
                enter(BEAM);
            } else if (phase == BEAM) {
                tgtBlock.tractorBeaming = true;
                tgtBlock.animalReturningToGround = false;
                // Lift per ms is 0.065 for variant 0 and 0.045 otherwise, times 1.2 when enraged.
                // A 100 ms step lifts 6.5 units for variant 0.
                tgtBlock.animalY -= dt * (variant == 0 ? .065f : .045f) * (enraged() ? 1.2f : 1);
                if (tgtBlock.animalActualY() <= loc.y + 60) {
                    tgtBlock.hasCow = tgtBlock.hasChicken = tgtBlock.hasSheep =
                    tgtBlock.hasWhale = tgtBlock.hasFrog = false;
                    animals++;
                    releaseAnimal();
                    enter(RECOVERY);
                    if (animalCount() == 0) {
                        endLevel(false, "All animals were abducted.");
                    }
                } else if (elapsed >= 8000) {
                    releaseAnimal();
                    enter(RECOVERY);
                }
            }
        } else if (phase == RECOVERY && elapsed >= (enraged() ? 1800 : 2600)) {
            enter(WARNING);
        }
    }
    public String instruction() {
        if (phase == ARRIVAL) return "Mothership incoming!";
        if (phase == WARNING) return "Attack charging - keep moving!";
        if (phase == FIRING) return "Dodge the burst!";
        if (phase == APPROACH) return "Intercept the mothership!";
        if (phase == CHARGING || phase == BEAM) return "Shoot the glowing underside to save the animal!";
        return "Mothership stunned - underside exposed!";
    }
    @Override public void display() {
        if (!hasDispatched || isBlowedUp) {
            return;
        }
        if (isBlowingUp || isBlowingUp2) {
            super.display();
            return;
        }

        pushStyle();

        pushMatrix();
        translate(loc.x, loc.y, loc.z);

        drawMothershipHybrid(this);

        // Tractor beam
        translate(0, 80, 0);
        if (phase == BEAM && tgtBlock != null) {
            stroke(80, 255, 225, 160);
            strokeWeight(20);
            line(0, 0, 0, 0,
                 tgtBlock.animalActualY() - loc.y - 80,
                 0);
        }


        popMatrix();

        popStyle();
    }
}

class WaveAtmosphere {
    boolean ribbons, debris, haze, seams, motes, beamGlow;
    int accent, secondary, seed;
    int ribbonCount, debrisCount, dustCount;
    float speed, opacity, hazeStrength, groundDensity, groundStrength, phase;
    WaveAtmosphere(int wave) {
        this(wave, waveAtmosphereSeed);
    }
    WaveAtmosphere(int wave, long sessionSeed) {
        // Seeded from the session seed and the wave number
        Random rng = new Random(sessionSeed + wave * 104729L);
        seed = rng.nextInt(100000);
        // Which effects are present
        ribbons = rng.nextFloat() < .8f;
        debris = rng.nextFloat() < .75f;
        haze = rng.nextFloat() < .85f;
        seams = rng.nextFloat() < .7f;
        motes = rng.nextFloat() < .7f;
        beamGlow = rng.nextFloat() < .8f;
        int[] colors = {0xff967ccb, 0xff64ada7, 0xffc49a65, 0xffba697d};
        int palette = rng.nextInt(colors.length);
        accent = colors[palette];
        // The offset 1..3 mod 4 never lands on the accent's own palette entry.
        secondary = lerpColor(accent, colors[(palette + 1 + rng.nextInt(3)) % 4], .35f);
        // Waves 49 and above cap progression at 1. That adds up to 25% speed, 15% opacity and 5
        // debris.
        float progression = constrain(wave / 49f, 0, 1);
        speed = (.6f + rng.nextFloat() * .65f) * (1 + progression * .25f);
        opacity = (.65f + rng.nextFloat() * .3f) * (1 + progression * .15f);
        hazeStrength = 18 + rng.nextFloat() * 25;
        groundDensity = .025f + rng.nextFloat() * .045f;
        groundStrength = 28 + rng.nextFloat() * 30;
        phase = rng.nextFloat() * TWO_PI;
        ribbonCount = 2 + rng.nextInt(3);
        // This gives 8–16 debris pieces plus up to 5 from progression.
        debrisCount = 8 + rng.nextInt(9) + (int)(progression * 5);
        dustCount = 18 + rng.nextInt(23);
    }
}

}
