/*
 * Stand-in for the PeasyCam library, which no registry serves. Written from the game's calls: a camera on a sphere of
 * radius `distance` around a look-at point, turned by pitch, yaw and roll about axes through that point. At the start
 * of every frame after its state changed it sets the sketch's camera from that state, so a camera the sketch sets
 * itself in the meantime stays. It switches to unlit screen pixels for HUD drawing. No mouse handling: the game keeps
 * it inactive.
 */
package peasy;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.opengl.PGraphicsOpenGL;

public class PeasyCam {
  private final PApplet parent;
  private final double[] lookAt = new double[3];
  private double distance, minimumDistance, maximumDistance = Double.MAX_VALUE;
  /** Rows of the rotation from camera space to world space. */
  private double[][] rotation = identity();
  private boolean active = true;
  private int viewportX, viewportY, viewportWidth, viewportHeight;
  /** The state changed since the sketch's camera was last set from it. */
  private boolean changed = true;
  /** The sketch's light state, kept while the HUD draws unlit. */
  private boolean hudLights;
  private int hudLightCount;

  public PeasyCam(PApplet parent, double lookAtX, double lookAtY, double lookAtZ, double distance) {
    this.parent = parent;
    lookAt(lookAtX, lookAtY, lookAtZ, distance);
    setViewport(0, 0, parent.width, parent.height);
    parent.registerMethod("pre", this);
  }

  public void pre() {
    if (changed) apply(parent.g);
    changed = false;
  }

  /** Sets the sketch's camera from this one's state. */
  public void apply(PGraphics g) {
    double[] eye = turn(0, 0, distance), forward = turn(0, 0, -1), up = turn(0, 1, 0);
    g.camera((float) (lookAt[0] + eye[0]), (float) (lookAt[1] + eye[1]), (float) (lookAt[2] + eye[2]),
        (float) (lookAt[0] + eye[0] + forward[0]), (float) (lookAt[1] + eye[1] + forward[1]),
        (float) (lookAt[2] + eye[2] + forward[2]), (float) up[0], (float) up[1], (float) up[2]);
  }

  public void setMinimumDistance(double minimum) {
    minimumDistance = minimum;
    distance = Math.max(distance, minimumDistance);
    changed = true;
  }

  public void setMaximumDistance(double maximum) {
    maximumDistance = maximum;
    distance = Math.min(distance, maximumDistance);
    changed = true;
  }

  public void setActive(boolean active) {
    // Only stores the flag; with no mouse handling here it changes nothing, whereas in PeasyCam
    // setActive(false) stops mouse drags and the wheel from moving the camera.
    this.active = active;
  }

  /**
   * The viewport here only bounds the HUD's orthographic projection; PeasyCam also uses it to
   * accept mouse input only inside that area.
   */
  public void setViewport(int x, int y, int width, int height) {
    viewportX = x;
    viewportY = y;
    viewportWidth = width;
    viewportHeight = height;
  }

  public void lookAt(double x, double y, double z, double distance) {
    lookAt[0] = x;
    lookAt[1] = y;
    lookAt[2] = z;
    this.distance = Math.max(minimumDistance, Math.min(maximumDistance, distance));
    changed = true;
  }

  public float[] getLookAt() {
    return new float[] {(float) lookAt[0], (float) lookAt[1], (float) lookAt[2]};
  }

  /** Rotations about X, then Y, then Z, each applied in the camera's own frame. */
  public void setRotations(double pitch, double yaw, double roll) {
    rotation = identity();
    rotateX(pitch);
    rotateY(yaw);
    rotateZ(roll);
  }

  /** The pitch, yaw and roll that setRotations takes to give the current orientation. */
  public float[] getRotations() {
    double[][] r = rotation;
    double yaw = Math.asin(Math.max(-1, Math.min(1, r[0][2])));
    if (Math.abs(r[0][2]) < 0.999999) {
      return new float[] {(float) Math.atan2(-r[1][2], r[2][2]), (float) yaw, (float) Math.atan2(-r[0][1], r[0][0])};
    }
    return new float[] {(float) Math.atan2(r[2][1], r[1][1]), (float) yaw, 0};
  }

  public void rotateX(double angle) {
    double c = Math.cos(angle), s = Math.sin(angle);
    multiply(new double[][] {{1, 0, 0}, {0, c, -s}, {0, s, c}});
  }

  public void rotateY(double angle) {
    double c = Math.cos(angle), s = Math.sin(angle);
    multiply(new double[][] {{c, 0, s}, {0, 1, 0}, {-s, 0, c}});
  }

  public void rotateZ(double angle) {
    double c = Math.cos(angle), s = Math.sin(angle);
    multiply(new double[][] {{c, -s, 0}, {s, c, 0}, {0, 0, 1}});
  }

  /** Switches drawing to screen pixels of the viewport, unlit and with depth testing off. */
  public void beginHUD() {
    PGraphicsOpenGL g = (PGraphicsOpenGL) parent.g;
    hudLights = g.lights;
    hudLightCount = g.lightCount;
    g.noLights();
    g.hint(PApplet.DISABLE_DEPTH_TEST);
    g.pushMatrix();
    g.resetMatrix();
    g.pushProjection();
    g.ortho(viewportX, viewportX + viewportWidth, -viewportY - viewportHeight, -viewportY, -10000, 10000);
  }

  /** Back to the 3D camera, with the lights as they were. */
  public void endHUD() {
    PGraphicsOpenGL g = (PGraphicsOpenGL) parent.g;
    g.popProjection();
    g.popMatrix();
    g.hint(PApplet.ENABLE_DEPTH_TEST);
    g.flush();
    g.lights = hudLights;
    g.lightCount = hudLightCount;
  }

  private double[] turn(double x, double y, double z) {
    double[][] r = rotation;
    return new double[] {r[0][0] * x + r[0][1] * y + r[0][2] * z, r[1][0] * x + r[1][1] * y + r[1][2] * z,
        r[2][0] * x + r[2][1] * y + r[2][2] * z};
  }

  private void multiply(double[][] local) {
    double[][] result = new double[3][3];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        for (int k = 0; k < 3; k++) {
          result[i][j] += rotation[i][k] * local[k][j];
        }
      }
    }
    rotation = result;
    changed = true;
  }

  private static double[][] identity() {
    return new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
  }
}
