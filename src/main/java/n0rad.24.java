import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.converter.Converter;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.sound.SoundFile;

public class n0rad extends PApplet {
  SoundFile sndRescue;
  Boolean musicOn;
  float pitch;
  Boolean soundOn;
  float soundVolume;



PShape ring;
int radius;
PShape skyHammerheadMesh;
PVector[] skyHammerheadRest;

PShape skyhorseBody;
SoundFile sndLevelFailed, sndPause, sndLevelSuccess;
SoundFile sndMissileFire;
SoundFile sndMoo, sndBugawwwk, sndBaaah, sndOink, sndWhale, sndCroak;
SoundFile sndFire;
SoundFile sndUapDamaged;
SoundFile sndExplode, sndExplode2;
SoundFile sndOw, sndPew;
SoundFile sndUapDescent;
SoundFile sndMenuAmbience, sndMenuMouseOver;
SoundFile sndFreezeUAPs, sndUnfreezeUAPs;
int lastMooTime;
int mooCooldown;
int lastBugawwwkTime;
int bugawwwkCooldown;
int lastBaaahTime;
int baaahCooldown;
int lastOinkTime;
int oinkCooldown;
int lastWhaleTime;
int whaleCooldown;
int lastCroakTime;
int croakCooldown;
int lastOwTime;
int owCooldown;
int lastPewTime;
int pewCooldown;
int lastUapDamagedTime;
int uapDamagedCooldown;
int lastExplodeTime;
int explodeCooldown;
int lastExplode2Time;
int explode2Cooldown;
PImage companyLogo;
SoundFile startupSnort;

public void hammerheadFin(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, int shade)
{
  // Thickness goes along z when the fin spans more in y than in z (an upright fin), otherwise
  // along y.
  boolean vertical = abs(bz - az) < abs(by - ay);
  for (int side = -1; side <= 1; side += 2)
  {
    // The fin is a 10 x 6 grid from root (s = 0) to tip (s = 1) and from leading edge (c = 0) to
    // trailing edge (c = 1), built once per face.
    for (int span = 0; span < 10; span++)
    {
      for (int chord = 0; chord < 6; chord++)
      {
        // six corners per grid cell form two triangles
        for (int corner = 0; corner < 6; corner++)
        {
          // Corners 0..5 map to cell offsets (0,0),(1,0),(1,1),(0,0),(1,1),(0,1), giving two
          // triangles per cell.
          float s = (span + ((corner == 1 || corner == 2 || corner == 4) ? 1 : 0)) / 10.0f;
          float c = (chord + ((corner == 2 || corner == 4 || corner == 5) ? 1 : 0)) / 6.0f;
          // The trailing edge gets to the tip sooner than the leading edge, which sweeps the fin
          // back. At s = 0.5, leading is about 0.57 and trailing about 0.72.
          float leading = pow(s, 0.80f);
          float trailing = pow(s, 0.48f);
          float x = lerp(lerp(ax, bx, leading), lerp(cx, bx, trailing), c);
          float y = lerp(lerp(ay, by, s), lerp(cy, by, s), c);
          float z = lerp(lerp(az, bz, s), lerp(cz, bz, s), c);
          // Thickness is zero on both edges and at the tip. It peaks at 1.6 mid-chord at the root.
          // The sign gives the two faces.
          float thickness = side * 1.6f * sin(PI * c) * (1.0f - s);
          hammerheadVertex(x, y + (vertical ? 0 : thickness), z + (vertical ? thickness : 0),
            lerpColor(shade, 0xffb9bdb6, c * 0.12f + (side + 1) * 0.12f));
        }
      }
    }
  }
}

public void createSkyHammerhead()
{
  skyHammerheadMesh = createShape();
  skyHammerheadMesh.beginShape(TRIANGLES);
  skyHammerheadMesh.noStroke();
  float[] radii = {2, 3, 4, 6, 9, 12, 15, 17, 17, 15, 11, 8};
  // The body has 55 segments along x, from -122 to 65. t runs 0..11 across the 12 radii.
  for (int m = 0; m < 55; m++)
  {
    for (int n = 0; n < 24; n++)
    {
      for (int v = 0; v < 6; v++)
      {
        int mm = m + ((v == 1 || v == 2 || v == 4) ? 1 : 0);
        int nn = n + ((v == 2 || v == 4 || v == 5) ? 1 : 0);
        float angle = TWO_PI * nn / 24.0f;
        float t = mm / 5.0f;
        // Capping ring at 10 keeps radii[ring + 1] in range. At mm = 55, ring is 10 and t - ring
        // is 1, which gives radii[11].
        int ring = min(10, floor(t));
        // Neighbour indices are clamped so the spline at either end reuses the end radius.
        float minor = curvePoint(radii[max(0, ring - 1)], radii[ring], radii[ring + 1],
          radii[min(11, ring + 2)], t - ring);
        // Vertex y is -cos(angle) * minor, so the lighter colour lands on the side with larger y,
        // which is down on screen.
        float underside = smoothStepHammerhead(0.0f, 0.7f, -cos(angle));
        int colour = lerpColor(0xff596967, 0xffcdd0c5, underside);
        colour = lerpColor(colour, 0xff364a49, abs(sin(angle)) * 0.12f);
        hammerheadVertex(-122 + mm * 3.4f, -cos(angle) * minor * 0.86f, sin(angle) * minor, colour);
      }
    }
  }
  for (int m = 0; m < 40; m++)
  {
    for (int n = 0; n < 24; n++)
    {
      for (int v = 0; v < 6; v++)
      {
        float z = -47 + (m + ((v == 1 || v == 2 || v == 4) ? 1 : 0)) * 94 / 40.0f;
        float angle = TWO_PI * (n + ((v == 2 || v == 4 || v == 5) ? 1 : 0)) / 24.0f;
        // The head runs z = -47..47. taper is 0 at the middle and 1 at each tip.
        float taper = abs(z) / 47.0f;
        // The high power keeps the cross-section almost full until near the tips, then closes it
        // to zero at |z| = 47. max(0, ...) keeps rounding from making sqrt negative.
        float ellipse = sqrt(max(0, 1.0f - pow(taper, 12.0f)));
        float centre = 65 - 7 * taper * taper;
        // Example: taper 0 gives width 14, taper 0.5 gives about 8, taper 1 gives 0.
        float width = (12 - 4 * taper + 2 * cos(taper * TWO_PI)) * ellipse;
        float height = (5 - 2.5f * taper) * ellipse;
        hammerheadVertex(centre + cos(angle) * width, sin(angle) * height, z,
          lerpColor(0xff626f68, 0xffcdd0c5, smoothStepHammerhead(-0.1f, 0.6f, sin(angle))));
      }
    }
  }
  for (int side = -1; side <= 1; side += 2)
  {
    hammerheadOrb(59, -0.5f, side * 46, 2.0f, 1.8f, 1.3f, 0xff17221f, 0xff28332d);
    for (int i = 0; i < 5; i++)
    {
      float x = 40 - i * 3.5f;
      float z = side * (13.5f + i * 0.55f);
      hammerheadOrb(x, 2, z, 0.45f, 5, 0.35f, 0xff394842, 0xff68746b);
    }
    hammerheadFin(23, 7, side * 13, -27, 17, side * 52, -12, 9, side * 13, 0xff687771);
    hammerheadFin(-56, 6, side * 7, -79, 11, side * 23, -72, 6, side * 6, 0xff687771);
  }
  hammerheadFin(11, -14, 0, -19, -57, 0, -38, -12, 0, 0xff52625f);
  hammerheadFin(-77, -6, 0, -88, -17, 0, -99, -4, 0, 0xff52625f);
  hammerheadFin(-118, -1, 0, -151, -51, 0, -138, 2, 0, 0xff596a65);
  hammerheadFin(-119, 1, 0, -144, 27, 0, -138, 2, 0, 0xff7a8880);
  skyHammerheadMesh.endShape();
  // Rest positions are recorded before any sway, because drawSkyHammerhead overwrites every mesh
  // vertex each frame and must start from these.
  skyHammerheadRest = new PVector[skyHammerheadMesh.getVertexCount()];
  for (int i = 0; i < skyHammerheadRest.length; i++) skyHammerheadRest[i] = skyHammerheadMesh.getVertex(i);
}

public float smoothStepHammerhead(float edge0, float edge1, float x)
{
  float t = constrain((x - edge0) / (edge1 - edge0), 0, 1);
  return t * t * (3 - 2 * t);
}

public float hammerheadSway(float x, float phase)
{
  // aftSection is 0 for x >= 80 and 1 for x <= -151. Sway amplitude rises from 4 to 26, and phase
  // lags one full turn along that span. At x = -35.5 the amplitude is 9.5.
  float aftSection = constrain((80 - x) / 231.0f, 0, 1);
  return sin(phase - aftSection * TWO_PI) * (4 + 22 * aftSection * aftSection);
}

public void drawSkyHammerhead(float phase)
{
  // The mesh is built lazily on first draw.
  if (skyHammerheadMesh == null) createSkyHammerhead();
  for (int i = 0; i < skyHammerheadRest.length; i++)
  {
    PVector p = skyHammerheadRest[i];
    // The central difference over one unit gives the spine slope, so each cross-section leans to
    // stay square to the bent spine.
    float slope = hammerheadSway(p.x + 0.5f, phase) - hammerheadSway(p.x - 0.5f, phase);
    float leanAngle = atan(slope);
    // Rest y is the offset from the spine line y = 0. Only x and y change, and z is kept.
    float deform = p.y;
    skyHammerheadMesh.setVertex(i,
      p.x - sin(leanAngle) * deform,
      hammerheadSway(p.x, phase) + cos(leanAngle) * deform,
      p.z);
  }
  pushStyle();
  noStroke();
  noTint();
  shape(skyHammerheadMesh);
  popStyle();
}

public void createSkyhorseBody()
{
  skyhorseBody = createShape();
  skyhorseBody.beginShape(TRIANGLES);
  skyhorseBody.noStroke();
  float[][] chest = {{0, 34, 2}, {3, 23, 12}, {7, 5, 23}, {4, -13, 23},
    {-6, -30, 16}, {-12, -45, 10}, {-7, -59, 12}, {5, -67, 15}, {17, -64, 6}};
  skyhorseTube(chest, 0.68f, 0xff246978, 0xffb5d5ba);
  float[][] jaw = {{6, -64, 10}, {19, -62, 7}, {32, -57, 5.5f}, {43, -53, 5}, {45, -52, 4}};
  skyhorseTube(jaw, 0.85f, 0xff327b88, 0xffc0ddbb);
  skyhorseOrb(45, -52, 0, 2, 3.5f, 3.5f, 0xff183e4b, 0xff285766);
  // The tail has 3 fixed points followed by 26 spiral points.
  float[][] tail = new float[29][3];
  tail[0] = new float[]{0, 26, 10};
  tail[1] = new float[]{-3, 43, 8};
  tail[2] = new float[]{0, 68, 6.5f};
  // curled tail: a shrinking spiral after the first three points
  for (int i = 0; i < 26; i++)
  {
    float t = i / 25.0f;
    // The spiral turns 0.9 of a circle about (24, 68) and starts at (0, 68), the point of tail[2].
    // Its radius shrinks to 24 * 0.17 and the tube radius tapers to 0.6.
    float angle = PI - t * TWO_PI * 0.90f;
    float radius = 24 * (1.0f - t * 0.83f);
    tail[i + 3] = new float[]{24 + cos(angle) * radius, 68 + sin(angle) * radius, 6.0f * (1.0f - t) + 0.6f};
  }
  skyhorseTube(tail, 0.80f, 0xff236574, 0xffa4cdb0);
  for (int i = 0; i < 5; i++)
  {
    float x = -15 + i * 5;
    // i % 2 * 5 is (i % 2) * 5, so odd spines reach 5 units higher.
    skyhorseTube(new float[][]{{x, -67, 3}, {x - 5, -79 - i % 2 * 5, 0.4f}}, 0.80f, 0xff936c37, 0xffe9cb83);
  }
  for (int i = 0; i < 6; i++)
  {
    float y = -36 + i * 11;
    skyhorseTube(new float[][]{{-23 + i * 1.3f + 5, y, 3}, {-23 + i * 1.3f - 8, y - 6, 0.3f}}, 0.70f, 0xff8c723f, 0xffdbc587);
  }
  for (int side = -1; side <= 1; side += 2)
  {
    skyhorseOrb(7, -68, side * 10, 5.5f, 5.5f, 3, 0xff997d43, 0xfff3d895);
    skyhorseOrb(8, -68, side * 12, 3.0f, 3.5f, 1.8f, 0xff102f3e, 0xff193e4a);
    skyhorseOrb(9, -69.5f, side * 13.3f, 0.9f, 1.0f, 0.6f, 0xffecf8ef, 0xffffffff);
  }
  skyhorseBody.endShape();
}

/**
 * Each path point is {x, y, tube radius}. A path with fewer than two points draws nothing. side +
 * 1 reaching 10 wraps to angle TWO_PI, which closes the tube.
 */
public void skyhorseTube(float[][] path, float zScale, int darkShade, int lightShade)
{
  int sides = 10;
  for (int ring = 0; ring < path.length - 1; ring++)
  {
    for (int side = 0; side < sides; side++)
    {
      skyhorseTubeVertex(path, ring, side, zScale, darkShade, lightShade);
      skyhorseTubeVertex(path, ring + 1, side, zScale, darkShade, lightShade);
      skyhorseTubeVertex(path, ring + 1, side + 1, zScale, darkShade, lightShade);
      skyhorseTubeVertex(path, ring, side, zScale, darkShade, lightShade);
      skyhorseTubeVertex(path, ring + 1, side + 1, zScale, darkShade, lightShade);
      skyhorseTubeVertex(path, ring, side + 1, zScale, darkShade, lightShade);
    }
  }
}

public void skyhorseTubeVertex(float[][] path, int ring, int side, float zScale, int darkShade, int lightShade)
{
  // The tangent runs from the previous to the next point, clamped at the ends. The offset
  // direction is its normal (-dy, dx).
  float[] previous = path[max(0, ring - 1)];
  float[] next = path[min(path.length - 1, ring + 1)];
  float dx = next[0] - previous[0];
  float dy = next[1] - previous[1];
  // The floor of 0.001 avoids dividing by zero when neighbours coincide.
  float length = max(0.001f, sqrt(dx * dx + dy * dy));
  float angle = TWO_PI * side / 10.0f;
  float radius = path[ring][2];
  float shade = 0.35f + 0.55f * abs(sin(angle)) + 0.08f * cos(angle);
  // every third ring is darker, giving a banded look
  if (ring % 3 == 0) shade *= 0.78f;
  skyhorseBody.fill(lerpColor(darkShade, lightShade, constrain(shade, 0, 1)));
  skyhorseBody.vertex(
    path[ring][0] - (dy / length) * cos(angle) * radius,
    path[ring][1] + (dx / length) * cos(angle) * radius,
    sin(angle) * radius * zScale);
}

public void skyhorseOrb(float x, float y, float z, float rx, float ry, float rz, int darkShade, int lightShade)
{
  int rings = 6;
  int sides = 10;
  for (int m = 0; m < rings; m++)
  {
    for (int n = 0; n < sides; n++)
    {
      skyhorseOrbVertex(x, y, z, rx, ry, rz, m, n, darkShade, lightShade);
      skyhorseOrbVertex(x, y, z, rx, ry, rz, m + 1, n, darkShade, lightShade);
      skyhorseOrbVertex(x, y, z, rx, ry, rz, m + 1, n + 1, darkShade, lightShade);
      skyhorseOrbVertex(x, y, z, rx, ry, rz, m, n, darkShade, lightShade);
      skyhorseOrbVertex(x, y, z, rx, ry, rz, m + 1, n + 1, darkShade, lightShade);
      skyhorseOrbVertex(x, y, z, rx, ry, rz, m, n + 1, darkShade, lightShade);
    }
  }
}

public void skyhorseOrbVertex(float x, float y, float z, float rx, float ry, float rz, int m, int n, int darkShade, int lightShade)
{
  // theta spans pole to pole over 6 rings. phi spans 10 sides, and n + 1 = 10 wraps to the start.
  float theta = PI * m / 6.0f;
  float phi = TWO_PI * n / 10.0f;
  float shade = 0.5f + 0.4f * sin(theta) * abs(sin(phi));
  skyhorseBody.fill(lerpColor(darkShade, lightShade, shade));
  skyhorseBody.vertex(x + rx * sin(theta) * cos(phi), y + ry * cos(theta), z + rz * sin(theta) * sin(phi));
}

public void drawSkyhorse(float time)
{
  if (skyhorseBody == null) createSkyhorseBody();
  pushStyle();
  pushMatrix();
  noStroke();
  noTint();
  // The body rocks gently about z. The fins below sit inside the same matrix, so they rock with
  // it.
  rotateZ(sin(time) * 0.035f);
  shape(skyhorseBody);
  for (int side = -1; side <= 1; side += 2)
  {
    pushMatrix();
    translate(-15, -10, side * 9);
    rotateY(side * (0.55f + sin(time * 5.0f) * 0.30f));
    for (int feather = 0; feather < 7; feather++)
    {
      // Seven feathers of 0.30 rad fan from -1.05 to 1.05.
      float a = -1.05f + feather * 0.30f;
      float b = a + 0.30f;
      fill(feather % 2 == 0 ? 0xff8fc3b9 : 0xff609eaa);
      beginShape(TRIANGLES);
      vertex(0, 0, 0);
      vertex(-cos(a) * 29, sin(a) * 29, side * 5);
      vertex(-cos(b) * 29, sin(b) * 29, side * 5);
      endShape();
    }
    popMatrix();
  }
  popMatrix();
  popStyle();
}

public void loadSounds() {
  loadShipDestructionSounds();
  sndLevelSuccess = new SoundFile(this, "level-success.wav");
  sndRescue   = new SoundFile(this, "rescue.wav");
  sndLevelFailed  = new SoundFile(this, "level-failed.wav");
  sndPause        = new SoundFile(this, "pause.wav");
  sndFire         = new SoundFile(this, "fire.wav");
  // This is a separate instance of fire.wav, so its slower rate leaves sndFire unchanged.
  sndMissileFire = new SoundFile(this, "fire.wav");
  sndMissileFire.rate(0.82f);
  sndUapDamaged = new SoundFile(this, "uapdamaged.wav");
  sndExplode      = new SoundFile(this, "explode.wav");
  sndExplode2      = new SoundFile(this, "explode2.wav");
  sndOw            = new SoundFile(this, "ow.wav");
  sndPew           = new SoundFile(this, "pew.wav");
  sndUapDescent   = new SoundFile(this, "uapdescent.wav");
  // musicOn and soundOn are Boolean, so they must be set before this runs or unboxing throws.
  // sndMenuAmbience stays null with music off.
  if (musicOn) sndMenuAmbience = new SoundFile(this, "MenuAmbience.wav");
  sndMenuMouseOver = new SoundFile(this, "MenuMouseOver.wav");
  sndFreezeUAPs = new SoundFile(this, "freezeuaps.wav");
  sndUnfreezeUAPs = new SoundFile(this, "unfreezeuaps.wav");
}

public void playSound(SoundFile snd) {
  // A null sound is skipped. Amplitude is reapplied on every play so volume changes take effect.
  if (!soundOn || snd == null) return;
  snd.amp(soundVolume);
  snd.play();
}

public void playMooSound() {
  if (!soundOn) return;
  int now = millis();
  // A call inside the cooldown is dropped, not queued. Animal calls play quieter at a random pitch
  // of 0.5..1.5x.
  if (now >= lastMooTime + mooCooldown) {
    float r = random(0.5f, 1.5f);
    float vol = soundVolume * random(0.25f, 0.45f);
    sndMoo.amp(vol);
    sndMoo.rate(r);
    sndMoo.play();
    lastMooTime = now;
  }
}

public void playBugawwwkSound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastBugawwwkTime + bugawwwkCooldown) {
    float r = random(0.5f, 1.5f);
    float vol = soundVolume * random(0.25f, 0.45f);
    sndBugawwwk.amp(vol);
    sndBugawwwk.rate(r);
    sndBugawwwk.play();
    lastBugawwwkTime = now;
  }
}

public void playBaaahSound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastBaaahTime + baaahCooldown) {
    float r = random(0.5f, 1.5f);
    float vol = soundVolume * random(0.25f, 0.45f);
    sndBaaah.amp(vol);
    sndBaaah.rate(r);
    sndBaaah.play();
    lastBaaahTime = now;
  }
}

public void playOinkSound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastOinkTime + oinkCooldown) {
    float r = random(0.5f, 1.5f);
    float vol = soundVolume * random(0.25f, 0.45f);
    sndOink.amp(vol);
    sndOink.rate(r);
    sndOink.play();
    lastOinkTime = now;
  }
}

public void playWhaleSound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastWhaleTime + whaleCooldown) {
    float r = random(0.5f, 1.5f);
    float vol = soundVolume * random(0.25f, 0.45f);
    sndWhale.amp(vol);
    sndWhale.rate(r);
    sndWhale.play();
    lastWhaleTime = now;
  }
}

public void playCroakSound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastCroakTime + croakCooldown) {
    float r = random(0.5f, 1.5f);
    float vol = soundVolume * random(0.25f, 0.45f);
    sndCroak.amp(vol);
    sndCroak.rate(r);
    sndCroak.play();
    lastCroakTime = now;
  }
}

public void playOwSound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastOwTime + owCooldown) {
    // Combat sounds vary less than animal calls: rate 0.9..1.1 and volume 70..100%.
    float r = random(0.9f, 1.1f);
    float vol = soundVolume * random(0.7f, 1.0f);
    sndOw.amp(vol);
    sndOw.rate(r);
    sndOw.play();
    lastOwTime = now;
  }
}

public void playPewSound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastPewTime + pewCooldown) {
    float r = random(0.9f, 1.1f);
    float vol = soundVolume * random(0.7f, 1.0f);
    sndPew.amp(vol);
    sndPew.rate(r);
    sndPew.play();
    lastPewTime = now;
  }
}

public void playUapDamagedSound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastUapDamagedTime + uapDamagedCooldown) {
    float r = random(0.9f, 1.1f);
    float vol = soundVolume * random(0.7f, 1.0f);
    sndUapDamaged.amp(vol);
    sndUapDamaged.rate(r);
    sndUapDamaged.play();
    lastUapDamagedTime = now;
  }
}

public void playExplodeSound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastExplodeTime + explodeCooldown) {
    float r = random(0.9f, 1.1f);
    float vol = soundVolume * random(0.7f, 1.0f);
    sndExplode.amp(vol);
    sndExplode.rate(r);
    sndExplode.play();
    lastExplodeTime = now;
  }
}

public void playExplode2Sound() {
  if (!soundOn) return;
  int now = millis();
  if (now >= lastExplode2Time + explode2Cooldown) {
    float r = random(0.9f, 1.1f);
    float vol = soundVolume * random(0.7f, 1.0f);
    sndExplode2.amp(vol);
    sndExplode2.rate(r);
    sndExplode2.play();
    lastExplode2Time = now;
  }
}

public SoundFile loadMusicTrack(String filename) {
  try {
    return new SoundFile(this, filename);
  }
  catch (RuntimeException firstError) {
    // fall back to decoding the track into a temporary WAV file
    File decoded = null;
    try {
      decoded = File.createTempFile("n0rad-music-", ".wav");
      // Converter decodes the data file to the temporary WAV.
      new Converter().convert(dataPath(filename), decoded.getAbsolutePath());
      return new SoundFile(this, decoded.getAbsolutePath(), false);
    }
    catch (Exception e) {
      // Both errors are reported, and null is returned, so callers must allow a missing track.
      System.err.println("Skipping music track " + filename + ": " + firstError + ", " + e);
      return null;
    }
    finally {
      // The temp file is removed once the SoundFile is built. If that fails, it is removed when
      // the JVM exits.
      if (decoded != null && !decoded.delete()) decoded.deleteOnExit();
    }
  }
}

public void loadStartupAssets() {
  companyLogo = loadImage("company-logo.png");
  // The logo loads even with sound off. startupSnort stays null when sound is off or the file is
  // missing.
  if (!soundOn) return;
  // The stream is opened only to test that the file exists, then closed at once.
  InputStream snortStream = createInput("deer-snort.wav");
  if (snortStream == null) return;
  try {
    snortStream.close();
  }
  catch (IOException e) {
    println(e.getMessage());
  }
  startupSnort = new SoundFile(this, "deer-snort.wav");
}

public float startupOpacity(int elapsed) {
  float fadeIn = constrain(elapsed / 1000.0f, 0, 1);
  // Fade-in takes 0..1000 ms, full opacity lasts until 3800 ms, and fade-out runs to 4800 ms. At
  // 4300 ms opacity is 0.5. Negative elapsed gives 0.
  float fadeOut = constrain(1.0f - max(0, elapsed - 1600 - 2200) / 1000.0f, 0, 1);
  return min(fadeIn, fadeOut);
}
}
