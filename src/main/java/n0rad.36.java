import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.sound.SoundFile;

/**
 * Game sketch. Blocks form the terrain grid, animals and pickups sit on them, and airplanes cross
 * the level until one is blown up.
 */
public class n0rad extends PApplet {
    int sineValue = 0;

    /**
     * Set true to draw the airplane's hitbox box while testing.
     */
    final Boolean showHitbox = false;

    Boolean levelFailed = false;
    Boolean paused = false;
    Boolean waveAttack = false;

    float whaleLevel;

    Level lvl;

    PImage[] textures = new PImage[4];

    int gridWidth;
    int gridDepth;

    PShape explosion;
    SoundFile sndExplode;
    SoundFile sndCrowdOhh;
    float explosionSpeed;

    int spazR;
    int spazG;
    int spazB;

    class Particle {
        PVector loc;
        PVector vel;
        float lifespan;
        float size;

        /**
         * The velocity is a random 3D direction with speed between 0.5 and 10, so the 50 particles
         * of one explosion spread as a sphere.
         */
        Particle(PVector location) {
            loc = location.copy();
            vel = PVector.random3D();
            vel.mult(random(0.5f, 10));

            lifespan = 255.0f;
            size = randomBetween(5, 20);

        }

        /**
         * Lifespan drops 5 per update from 255, so a particle is dead after 52 updates (at 51 it
         * is exactly 0, which still counts as alive). Size shrinks 5% per update.
         */
        public void update() {
            loc.add(vel);
            lifespan -= 5.0f;
            size *= 0.95f;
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
            if (lifespan < 0.0) {
                return true;
            } else {
                return false;
            }
        }

    }

    class Block {
        int x;
        int y;
        int z;
        int cubeStyle;
        int textureIndex;
        int state;
        int duskGroundColor;
        int highlandGroundColor;
        int animalAnimatingInterval;
        int animatingCounter = 250;

        float animalY;
        float rotY;
        float waterY;
        float waterSine;
        float boatY;
        float fallVel;
        float gravity = 0.2f;
        float originalY;
        float animalBeamX;
        float animalBeamZ;

        float y1;
        float y2;
        float y3;
        float y4;

        float waterY1;
        float waterY2;
        float waterY3;
        float waterY4;

        float terrainDepth;

        Boolean targeted;
        Boolean falling;
        Boolean hasCow;
        Boolean hasChicken;
        Boolean hasSheep;
        Boolean hasWhale;
        Boolean hasFrog;
        Boolean hasHealth;
        Boolean hasFreeze;
        Boolean hasBoat;
        boolean hasRcCar;
        Boolean tractorBeaming;
        Boolean animalReturningToGround;
        Boolean animalAnimating;

        /**
         * The constructor reads lvl.waterLevel, so lvl must be assigned before any Block is built.
         * Every Boolean field read by update or display is set here, because unboxing a null
         * Boolean throws. hasRcCar is a primitive and starts false.
         */
        Block(int x, int y, int z, int cubeStyle, int textureIndex) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.cubeStyle = cubeStyle;
            this.textureIndex = textureIndex;

            // State 1 is live. State 0 means the block fell away, and update and display skip it
            // from then on.
            this.state = 1;

            this.targeted = false;
            this.hasCow = false;
            this.hasChicken = false;
            this.hasSheep = false;
            this.hasWhale = false;
            this.hasFrog = false;
            this.hasHealth = false;
            this.hasFreeze = false;
            this.hasBoat = false;

            this.waterY = lvl.waterLevel;
            this.boatY = this.waterY;

            this.y4 = y;
            this.y3 = y;
            this.y2 = y;
            this.y1 = y;
            this.waterY4 = this.waterY;
            this.waterY3 = this.waterY;
            this.waterY2 = this.waterY;
            this.waterY1 = this.waterY;

            this.animalY = 0;
            this.rotY = randomBetween(0, 100);
            this.tractorBeaming = false;
            this.animalReturningToGround = false;
            this.animalAnimating = false;
            this.animalAnimatingInterval = randomBetween(500, 2500);

            this.falling = false;
            this.fallVel = 0;

            this.originalY = y;
        }

        public boolean hasAnimal() {
            if (hasCow || hasChicken || hasSheep || hasWhale || hasFrog) {
                return true;
            }
            return false;
        }

        public boolean fallingOrFell() {
            if (falling || state == 0) {
                return true;
            }
            return false;
        }

        /**
         * Only a boat on a cubeStyle 4 block lifts the animal off the block's own y.
         */
        public float animalSupportY() {
            return (hasBoat && cubeStyle == 4) ? boatSurfaceY() : y;
        }

        /**
         * Whales ride whaleLevel and frogs ride the water level. Other animals sit 50 above their
         * support, or 100 above it on heaving-ground levels.
         */
        public float animalActualY() {
            return hasWhale ? whaleLevel + 300.0f + animalY
                : hasFrog ? lvl.waterLevel + animalY
                : animalSupportY() + animalY - (lvl.heavingGround ? 100 : 50);
        }

        public void setYvalues(
            float y1, float y2, float y3, float y4,
            float waterY1, float waterY2, float waterY3, float waterY4,
            float waterSine
        ) {
            this.y1 = y1;
            this.y2 = y2;
            this.y3 = y3;
            this.y4 = y4;
            this.waterY1 = waterY1;
            this.waterY2 = waterY2;
            this.waterY3 = waterY3;
            this.waterY4 = waterY4;
            this.waterSine = waterSine;
            // The boat floats at the mean of the four water corners.
            this.boatY = (waterY1 + waterY2 + waterY3 + waterY4) / 4.0f;
        }

        /**
         * Smaller y is higher on screen, so this takes the higher of the water and the lowest
         * ground corner and raises it 2.25. With boatY 10 and corners 12..15, it returns 7.75.
         */
        public float boatSurfaceY() {
            float groundY = min(min(y1, y2), min(y3, y4));
            return min(boatY, groundY) - 2.25f;
        }

        public void update() {
            // Removed blocks (state 0) and blocks with no texture neither move nor animate.
            if (textureIndex == -1 || state == 0) {
                return;
            }

            if (animalReturningToGround) {
                float previousLift = animalY;

                // Raises the lifted animal back toward rest. The step is 4 within 20 of rest,
                // otherwise 8.
                if (animalY < (lvl.heavingGround ? sineValue - 200 : 0) || (hasWhale && animalY < 0.0f)) {
                    animalY += (animalY > -20.0f) ? 4.0f : 8.0f;
                } else {
                    animalReturningToGround = false;
                }

                // The sideways beam offset shrinks in step with the remaining lift. A lift going
                // from -100 to -92 keeps 92% of the offset. If the lift was not negative, the
                // offset drops to zero.
                if (animalBeamX != 0.0f || animalBeamZ != 0.0f) {
                    float remaining = previousLift < 0.0f ? constrain(animalY / previousLift, 0.0f, 1.0f) : 0.0f;
                    animalBeamX *= remaining;
                    animalBeamZ *= remaining;
                }
            }

            // Targeted blocks and blocks already falling never start to fall. The roll succeeds
            // only when it lands on blockFallChance / 2 (integer division).
            if (!targeted && lvl.fallingBlocks && !falling) {
                if (randomBetween(0, lvl.blockFallChance) == lvl.blockFallChance / 2) {
                    falling = true;
                    if (hasCow) playMooSound();
                    else if (hasChicken) playBugawwwkSound();
                    else if (hasSheep) playBaaahSound();
                    else if (hasFrog) playCroakSound();
                    // Any animal on the block is lost the moment it starts to fall. Only these
                    // four animals make a sound.
                    hasCow = false;
                    hasChicken = false;
                    hasSheep = false;
                    hasWhale = false;
                    hasFrog = false;
                }
            }

            if (falling) {
                fallVel += gravity;
                // The y value is truncated to int each frame, but fallVel keeps its fraction, so
                // the fall still accelerates.
                this.y = (int)(this.y + fallVel);
                this.animalY = this.y;
                if (this.y > 1000) {
                    this.state = 0;
                    this.falling = false;
                    // The level fails only once, and only when no animal is left.
                    if (allTargetableAnimalsGone() && !levelFailed && animalCount() == 0) {
                        endLevel(false, "Animals gone.");
                    }
                }
            }
        }

        public void display(float xOffset, float zOffset, int sineValue) {
            float tgtX = x * lvl.cubeSize + (xOffset - lvl.drawWidth * lvl.cubeSize);
            float tgtY = y;
            float tgtZ = z * lvl.cubeSize + (zOffset - lvl.drawDepth * lvl.cubeSize);

            if (textureIndex == -1 || state == 0) {
                return;
            }

            // A falling block is drawn flat at its current y, except on the pandemonium level.
            if (falling && !isPandemoniumLevel()) {
                y1 = y;
                y2 = y;
                y3 = y;
                y4 = y;
            }

            pushMatrix();

            // These are true inside the last drawDepth or drawWidth cells of the grid on each
            // side.
            Boolean nearFrontEdge = (z < -lvl.gridDepth + lvl.drawDepth);
            Boolean nearBackEdge = (z > lvl.gridDepth - lvl.drawDepth);
            Boolean nearLeftEdge = (x < -lvl.gridWidth + lvl.drawWidth);
            Boolean nearRightEdge = (x > lvl.gridWidth - lvl.drawWidth);

            if (tractorBeaming) {
                tint(spazR, spazG, spazB, 255.0f);
            } else if (targeted) {
                tint(255.0f, 255.0f, 0.0f, 255.0f);
            } else if (nearFrontEdge || nearBackEdge || nearLeftEdge || nearRightEdge) {
                // fade blocks out towards the edges of the grid
                tint(127, 127, 127,
                    (nearFrontEdge ? z - -lvl.gridDepth :
                    (nearBackEdge ? lvl.gridDepth - z :
                    (nearLeftEdge ? x - -lvl.gridWidth :
                    (nearRightEdge ? lvl.gridWidth - x : 0)))));
            } else {
                tint(127, 127, 127, 255);
            }

            noStroke();
            translate(tgtX, tgtY, tgtZ);
            // The cue is given the animal's height relative to this block's translated origin.
            projectRescueCue(this, animalBeamX, animalActualY() - tgtY, animalBeamZ);

            if (isDuskLevel()) {
                drawDuskGround(this);
            } else if (isHighlandLevel()) {
                drawHighlandGround(this);
            } else if (isOpenSkyLevel() && cubeStyle == 2) {
                drawOpenSkyGround(this);
            } else if (isFractureLevel() && cubeStyle == 2) {
                drawFractureGround(this);
            } else if (isPigPatrolLevel() && cubeStyle == 2) {
                drawLevel6ObsidianGround(this);
            } else if ((isPandemoniumLevel() || isFurnaceLevel()) && cubeStyle == 1) {
                drawLevel8BasaltGround(this);
            } else if (isMilkyWayLevel() && cubeStyle == 4) {
                drawBeachGround(this);
                if (hasBoat) {
                    // Translations stack inside this push/pop, so the boat and any animal drawn
                    // after it sit at the boat surface.
                    translate(0, boatSurfaceY() - tgtY, 0);
                    drawBoat(0);
                }
            } else {
                switch (cubeStyle) {
                    case 0 :
                        drawTexturedCube(lvl.cubeSize, textures[textureIndex], terrainDepth);
                        break;
                    case 1 :
                        drawIncompleteCube(lvl.cubeSize, textures[textureIndex], terrainDepth);
                        break;
                    case 2 :
                        drawFlat(lvl.cubeSize, textures[textureIndex], y1 - tgtY, y2 - tgtY, y3 - tgtY, y4 - tgtY);
                        break;
                    case 3 :
                        drawFlat(lvl.cubeSize, textureIndex, y1 - tgtY, y2 - tgtY, y3 - tgtY, y4 - tgtY);
                        break;
                    case 4 :
                        {
                            float lowest = min(min(y1 - tgtY, y2 - tgtY), min(y3 - tgtY, y4 - tgtY));
                            boolean drawWater = (waterY > lowest);
                            drawTexturedFlatWithWaterSometimes(
                                lvl.cubeSize,
                                textures[textureIndex],
                                y1 - tgtY,
                                y2 - tgtY,
                                y3 - tgtY,
                                y4 - tgtY,
                                drawWater,
                                waterY1 - tgtY,
                                waterY2 - tgtY,
                                waterY3 - tgtY,
                                waterY4 - tgtY
                            );
                            if (hasBoat) {
                                translate(0, boatSurfaceY() - tgtY, 0);
                                drawBoat(0);
                            }
                            break;
                        }
                    case 5 :
                        drawWater(lvl.cubeSize, waterY1 - tgtY, waterY2 - tgtY, waterY3 - tgtY, waterY4 - tgtY);
                        break;
                    case 6 :
                        drawWaterWithColoredFlatBelow(
                            lvl.cubeSize,
                            textureIndex,
                            y1 - tgtY,
                            y2 - tgtY,
                            y3 - tgtY,
                            y4 - tgtY,
                            waterY1 - tgtY,
                            waterY2 - tgtY,
                            waterY3 - tgtY,
                            waterY4 - tgtY
                        );
                        if (hasFrog) {
                            // The frog is moved to just above the water, matching the 2.25 lift
                            // used for boats.
                            translate(0, boatY - 2.25f - y, 0);
                        } else if (hasWhale) {
                            translate(0, -50 - waterSine, 0);
                        }
                        break;
                    default :
                        break;
                }
            }

            if (waveAttack) drawWaveAtmosphereGround(this);

            tint(255, 255);
            if (hasFrog) drawLilyPad(75, PI / 3);

            if (tractorBeaming || animalReturningToGround) {
                // The heaving-ground term cancels the same offset that update uses as the resting
                // height.
                translate(animalBeamX, animalY - (lvl.heavingGround ? sineValue - 200 : 0), animalBeamZ);
            }

            if (hasCow) {
                drawCow(25);
            } else if (hasChicken) {
                drawChicken(0.125f, 0);
            } else if (hasSheep) {
                drawSheep(33);
            } else if (hasWhale) {
                drawWhale(25);
            } else if (hasFrog) {
                drawFrog(300);
            } else if (hasRcCar) {
                pushMatrix();
                translate(0, -300, 0);
                // rotY advances only on frames where the pickup is drawn, so a pickup's spin
                // pauses while it is off screen.
                rotY += 0.05f;

                rotateY(radians(rotY));
                scale(0.7f);
                drawRcCarModel();
                popMatrix();
            } else if (hasHealth) {
                pushMatrix();
                translate(0, -300, 0);
                rotY += 0.05f;

                rotateY(rotY % 360.0f);
                drawHealthPowerup();
                popMatrix();
            } else if (hasFreeze) {
                pushMatrix();
                translate(0, -300, 0);
                rotY += 0.05f;

                rotateY(rotY % 360.0f);
                drawFreezePowerup(rotY);
                popMatrix();
            }

            popMatrix();
        }

    }

    class Airplane {
        PVector loc;
        PVector vel;
        boolean wasBlowingUp;
        boolean isBlowingUp;
        boolean isBlowedUp;

        ArrayList<Particle> particles = new ArrayList<Particle>();

        float explosionXscale = 0.30f;
        float explosionYscale = 0.30f;
        float explosionZscale = 0.30f;
        float explosionAlpha;

        Airplane(float x, float y, float z) {
            loc = new PVector(x, y, z);
            vel = new PVector(0.0f, 0.0f, -10.0f);
        }

        public void update() {
            loc.add(vel);

            // Wraps the plane to the opposite edge of the grid, so it keeps crossing the level.
            if (loc.z > (lvl.gridDepth * lvl.cubeSize)) {
                loc.z = -(lvl.gridDepth * lvl.cubeSize);
            }
            if (loc.z < -(lvl.gridDepth * lvl.cubeSize)) {
                loc.z = (lvl.gridDepth * lvl.cubeSize);
            }
        }

        public void blowUp() {
            isBlowingUp = true;
            playSound(sndExplode);
        }

        public void display() {
            // Planes outside the draw area are skipped unless an explosion is running, so an
            // explosion always finishes.
            if (loc.z < -(lvl.drawDepth * lvl.cubeSize) ||
                loc.z > (lvl.drawDepth * lvl.cubeSize) ||
                loc.x < -(lvl.drawWidth * lvl.cubeSize) ||
                loc.x > (lvl.drawWidth * lvl.cubeSize)
            ) {
                if (!isBlowingUp) return;  // only allow explosion to be rendered to finish explosion sequence
            }

            pushMatrix();
            translate(loc.x, loc.y, loc.z);
            if (showHitbox) box(120, 55, 120);  // airplane hitbox

            if (!isBlowingUp) {
                pushMatrix();
                fill(150);
                rotateZ(PI / 2.0f);
                rotateX(PI / 2.0f);
                drawCylinder(10.0f, 120.0f);  // plane body
                popMatrix();

                pushMatrix();
                translate(0, 0, -85);
                fill(180);
                rotateZ(PI / 2.0f);
                rotateX(PI / 2.0f);
                drawCone(10, 25);  // plane nose
                popMatrix();

                pushMatrix();
                fill(180);
                translate(0, 0, 0);
                box(80, 2, 20);  // plane wing
                popMatrix();

                pushMatrix();
                fill(160);
                translate(0, 0, 55);
                rotateX(PI / 2.0f);
                box(2, 30, 10);  // plane tail wing
                popMatrix();

                pushMatrix();
                fill(160);
                translate(0, 0, 55);
                box(30, 2, 10);  // plane side wings
                popMatrix();
            }

            // begin explosion sequence
            if (!wasBlowingUp && isBlowingUp) {
                for (int i = 0; i < 50; i++) {
                    particles.add(new Particle(new PVector()));
                }
                explosionAlpha = 80.0f;
                wasBlowingUp = true;
            }

            if (isBlowingUp) {
                // Iterates backwards so that removing a dead particle doesn't skip the next one.
                for (int i = particles.size() - 1; i >= 0; i--) {
                    Particle p = particles.get(i);
                    // While paused, the particles and the explosion stay frozen but are still
                    // drawn.
                    if (!paused) p.update();
                    p.display();
                    if (p.isDead()) {
                        particles.remove(i);
                    }
                }
                if (!paused) {
                    explosionXscale += explosionSpeed;
                    explosionYscale += explosionSpeed * 0.67f;
                    explosionZscale += explosionSpeed;
                    explosionAlpha -= 2.5f;
                }
                pushMatrix();
                scale(explosionXscale, explosionYscale, explosionZscale);  // scaled explosion sphere
                explosion.setFill(color(255, 128, 0, explosionAlpha));
                explosion.setStroke(false);
                shape(explosion, 0, 0);
                popMatrix();
                // The explosion ends once the X scale passes 2.0. Starting at 0.30 with
                // explosionSpeed 0.02, that takes 85 unpaused frames. Ending it fails the level.
                if (explosionXscale > 2.0f) {
                    playSound(sndCrowdOhh);
                    wasBlowingUp = false;
                    isBlowingUp = false;
                    isBlowedUp = true;
                    explosionXscale = 0.2f;
                    explosionYscale = 0.2f;
                    explosionZscale = 0.2f;
                    endLevel(false, "An airplane exploded.");
                }
                directionalLight(255, 127, 0.0f, loc.x, 0, loc.z);  // light emanating from explosion
            }

            popMatrix();
        }

    }
}
