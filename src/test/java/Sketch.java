/*
 * Boots the real n0rad in this JVM, with a temporary home folder that holds the given
 * settings.json, and lets tests drive it. Mouse and key events go in through postEvent. Code that
 * must run on the sketch's thread goes through a queue that pre() empties each frame. await polls
 * a condition every 20 ms. Input helpers wait two frames after each event, so a test sees the
 * game's reaction when the call returns. On top sit helpers for aiming, finding ships, shooting
 * and flying, which turn 3D targets into mouse moves and held keys.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.JSONObject;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the real sketch under the display in DISPLAY, the way n0rad.main does, with user.home in a temporary folder,
 * and gives input to it as a user does: Processing events posted to the sketch, handled on its own thread.
 */
public class Sketch {
  /** Set where the program would end the JVM. */
  public volatile boolean exited;
  /**
   * An anonymous subclass, so that exitActual only records the exit.
   */
  public final n0rad game = new n0rad() {
    @Override
    public void exitActual() {
      exited = true;
    }
  };
  public final Path home;
  /**
   * A concurrent queue, filled by test threads and emptied in pre() on the sketch's thread.
   */
  private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
  /**
   * Read and written only in pre(), on the sketch's thread.
   */
  private boolean paced;

  /** Starts the game with these settings in settings.json (a 640x360 window unless they name one). */
  public Sketch(JSONObject settings) throws Exception {
    home = Files.createTempDirectory("n0rad-home");
    // user.home points at the temporary folder before the sketch starts, so the game's .n0rad
    // folder is created under it.
    System.setProperty("user.home", home.toString());
    if (!settings.hasKey("resolutionWidth")) settings.setInt("resolutionWidth", 640).setInt("resolutionHeight", 360);
    Files.createDirectories(home.resolve(".n0rad"));
    settings.save(home.resolve(".n0rad/settings.json").toFile(), null);
    PApplet.runSketch(new String[] {"n0rad"}, game);
    // Registering pre makes Processing call pre() before each draw.
    game.registerMethod("pre", this);
  }

  /** Starts the game and waits for the title menu. */
  public static Sketch atTitle(JSONObject settings) throws Exception {
    Sketch sketch = new Sketch(settings);
    // Allows up to 60 s for startup and loading.
    sketch.await("the title menu", 60, () -> sketch.game.currentScreen == n0rad.GameScreen.TITLE);
    return sketch;
  }

  public static Sketch atTitle() throws Exception {
    return atTitle(new JSONObject());
  }

  /**
   * Runs the queued calls on the sketch's thread at the start of a frame. The first call paces the sketch at 15
   * frames a second: Mesa's no-op driver keeps memory for every frame drawn.
   */
  public void pre() {
    if (!paced) game.frameRate(15);
    paced = true;
    // Runs every task queued so far, in the order added.
    for (Runnable task; (task = tasks.poll()) != null; ) task.run();
  }

  /** Calls into the game on its own thread, between frames. */
  public <T> T call(Supplier<T> work) throws Exception {
    // The FutureTask carries the result or the exception back to the caller; get throws a
    // TimeoutException if no frame runs the task within 30 s.
    FutureTask<T> task = new FutureTask<>(work::get);
    tasks.add(task);
    return task.get(30, TimeUnit.SECONDS);
  }

  public void run(Runnable work) throws Exception {
    call(() -> {
      work.run();
      return null;
    });
  }

  public void await(String what, double seconds, BooleanSupplier condition) throws InterruptedException {
    // The deadline is in nanoTime, which does not jump with the wall clock: 2.5 s is 2500000000
    // ns.
    long end = System.nanoTime() + (long) (seconds * 1e9);
    while (!condition.getAsBoolean()) {
      // The condition is checked before the deadline, so a condition that is already true returns
      // at once, even with 0 seconds.
      if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  /** Waits for the game to draw this many more frames. */
  public void frames(int count) throws InterruptedException {
    int target = game.frameCount + count;
    // Also stops waiting once exitCalled() is true.
    await(count + " frames", 60, () -> game.frameCount >= target || game.exitCalled());
  }

  public void click(float x, float y) throws InterruptedException {
    // A full move, press, release and click sequence, each with a click count of 1.
    for (int action : new int[] {MouseEvent.MOVE, MouseEvent.PRESS, MouseEvent.RELEASE, MouseEvent.CLICK}) {
      mouseEvent(action, x, y, 1);
    }
    // Two frames pass, so the click has been handled when this returns.
    frames(2);
  }

  /** Clicks the first button of the dialog shown, such as Yes. */
  public void clickDialogButtonA() throws InterruptedException {
    click(game.buttonA_pos.x + game.buttonW / 2, game.buttonA_pos.y + game.buttonH / 2);
  }

  /** Clicks a menu item where it is drawn: menu items are placed relative to the window's centre. */
  public void click(n0rad.menuItem item) throws InterruptedException {
    // Item coordinates are offsets from the centre; the click is raised by 30% of the text size,
    // so textSize 40 puts it 12 pixels above item.y.
    click(game.width / 2f + item.x, game.height / 2f + item.y - item.textSize * 0.3f);
  }

  public void click(n0rad.menuItem[] items, String text) throws InterruptedException {
    for (n0rad.menuItem item : items) {
      // Null slots are skipped, and the first item with exactly this text is clicked.
      if (item != null && item.text.equals(text)) {
        click(item);
        return;
      }
    }
    throw new AssertionError("no menu item " + text);
  }

  public void move(float x, float y) throws InterruptedException {
    mouseEvent(MouseEvent.MOVE, x, y, 0);
    frames(2);
  }

  private void mouseEvent(int action, float x, float y, int count) {
    // No native event, the left button, and the coordinates truncated to ints.
    game.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, (int) x, (int) y, PApplet.LEFT, count));
  }

  /** Turns the 360° view with the mouse until a shot from the player flies through this point, as the Bullet aims. */
  public void aimAt(PVector target) throws Exception {
    // The vector from the player to the target.
    PVector d = PVector.sub(target, game.player);
    // The yaw is atan2(-x, -z); the pitch is the arcsine of the height over the distance.
    float yaw = PApplet.atan2(-d.x, -d.z), pitch = PApplet.asin(d.y / d.mag());
    // Keeps the turn within -π to π so the mouse turns the short way: a turn of 5.0 rad becomes
    // about -1.28.
    float turn = (yaw - game.yaw) % PApplet.TWO_PI;
    if (turn > PApplet.PI) turn -= PApplet.TWO_PI;
    if (turn < -PApplet.PI) turn += PApplet.TWO_PI;
    // Each pixel turns lookSensitivity degrees, and moving right lowers the yaw, so the turn in
    // degrees is divided by the sensitivity and subtracted from the centre.
    move(game.width / 2f - PApplet.degrees(turn) / game.lookSensitivity,
        game.height / 2f + PApplet.degrees(pitch - game.pitch) / game.lookSensitivity);
  }

  public static boolean down(n0rad.UAP u) {
    // Any of the three blow-up flags counts as down.
    return u.isBlowingUp || u.isBlowingUp2 || u.isBlowedUp;
  }

  /**
   * A ship beaming up an animal not rescued yet, in the range of a shot. To save frames, a ship that is on its way to
   * such an animal is moved to its beaming spot.
   */
  public n0rad.UAP beamingShip(boolean unhurt) throws Exception {
    // A one-slot array, so the lambda can hand the ship out.
    n0rad.UAP[] found = new n0rad.UAP[1];
    await("a ship in range", 120, () -> {
      for (n0rad.UAP u : game.UAPs) {
        // A ship already beaming is judged where it is; a ship on its way, where it will beam.
        PVector spot = u.tractorBeamOn ? u.loc : u.tgt;
        // The ship must be aiming at an animal not yet rewarded, be 800 to 3400 units from the
        // player, be unhurt when asked, and have a clear line of fire.
        if (spot != null && u.tgtBlock != null && u.tgtBlock.hasAnimal() && !down(u) && (!unhurt || u.health == 100)
            && !game.rewardedAnimals.contains(u.tgtBlock) && PVector.dist(spot, game.player) > 800
            && PVector.dist(spot, game.player) < 3400 && aloneInLineOfFire(u, spot)) {
          found[0] = u;
          return true;
        }
      }
      return false;
    });
    // Moves the ship to its spot and waits for its beam before returning it.
    park(found[0]);
    return found[0];
  }

  /** No other ship flies near the line from the player to this spot, where a shot at it could hit that one too. */
  private boolean aloneInLineOfFire(n0rad.UAP ship, PVector spot) {
    PVector line = PVector.sub(spot, game.player);
    for (n0rad.UAP other : game.UAPs) {
      if (other == ship || down(other)) continue;
      // Projects the other ship onto the line and clamps it to the segment: along 0 is the player,
      // 1 the spot, and halfway is 0.5.
      float along = PApplet.constrain(PVector.sub(other.loc, game.player).dot(line) / line.magSq(), 0, 1);
      // Within 300 units of the nearest point on the segment counts as in the way.
      if (PVector.dist(other.loc, PVector.add(game.player, PVector.mult(line, along))) < 300) return false;
    }
    return true;
  }

  /** Moves a ship on its way to an animal to its beaming spot, and waits for its beam. */
  public void park(n0rad.UAP ship) throws Exception {
    // Only a ship not yet beaming is moved, and the move runs on the sketch's thread.
    if (!ship.tractorBeamOn) run(() -> ship.loc.set(ship.tgt));
    await("the beam", 30, () -> ship.tractorBeamOn);
  }

  /** Aims at the ship and fires one shot at a time until it is hit (or shot down). */
  public void shoot(n0rad.UAP ship, boolean shootDown) throws Exception {
    int health = ship.health;
    // Up to 30 shots; stops once the ship is down, or at the first change in its health.
    for (int i = 0; i < 30 && (shootDown ? !down(ship) : ship.health == health); i++) {
      aimAt(ship.loc);
      // the captured pointer clicks where it is kept, at the centre
      click(game.width / 2f, game.height / 2f);
      // Waits until no bullet is in flight, so shots never overlap.
      await("the shot", 30, () -> game.bullets.isEmpty());
    }
    if (shootDown ? !down(ship) : ship.health == health) throw new AssertionError("the ship was not hit: at "
        + PVector.sub(ship.loc, game.player) + " from the player, looking at yaw " + game.yaw + " pitch " + game.pitch
        + (game.focused ? "" : ", window not focused"));
  }

  /** The grid row under the quadcopter, where it gathers pickups: the view's row pushed on by the drone's offset. */
  public float droneRow() {
    // droneZtranslate over cubeSize gives the offset in cells: 200 over 100 adds 2 rows.
    return game.mapPositionZ() + game.droneZtranslate / game.lvl.cubeSize;
  }

  /** Flies with W/A/S/D, turned by the view's yaw as the keys are, until the cell under the player is within reach. */
  public void flyTo(float x, float z, float reach) throws Exception {
    for (int i = 0; i < 300; i++) {
      float dx = x - game.mapPositionX(), dz = z - droneRow();
      if (Math.abs(dx) <= reach && Math.abs(dz) <= reach) return;
      // Rotates the map offset into the view's frame by the yaw, since W/A/S/D move relative to
      // where the view looks.
      float c = PApplet.cos(game.yaw), s = PApplet.sin(game.yaw), ix = dx * c - dz * s, iz = dx * s + dz * c;
      // A key on each axis only beyond half the reach, so the last steps near the target are not
      // overshot; 0 means no key.
      char[] keys = {Math.abs(ix) > reach / 2 ? (ix < 0 ? 'a' : 'd') : 0, Math.abs(iz) > reach / 2 ? (iz < 0 ? 'w' : 's') : 0};
      for (char k : keys) if (k != 0) press(k, Character.toUpperCase(k));
      // The keys are held for three frames and released, then the distance is measured again, for
      // at most 300 steps.
      frames(3);
      for (char k : keys) if (k != 0) release(k, Character.toUpperCase(k));
    }
    throw new AssertionError("did not get there");
  }

  public void key(char key) throws InterruptedException {
    key(key, key);
  }

  public void key(int key, int keyCode) throws InterruptedException {
    press(key, keyCode);
    release(key, keyCode);
  }

  public void press(int key, int keyCode) throws InterruptedException {
    press(key, keyCode, 0);
  }

  /** Presses a key with modifiers such as KeyEvent.ALT held. */
  public void press(int key, int keyCode, int modifiers) throws InterruptedException {
    keyEvent(KeyEvent.PRESS, key, keyCode, modifiers);
    // Coded keys get no TYPE event, only PRESS and RELEASE.
    if (key != PApplet.CODED) keyEvent(KeyEvent.TYPE, key, 0, modifiers);
    frames(2);
  }

  public void release(int key, int keyCode) throws InterruptedException {
    keyEvent(KeyEvent.RELEASE, key, keyCode, 0);
    frames(2);
  }

  private void keyEvent(int action, int key, int keyCode, int modifiers) {
    // The char and the key code go together, with auto-repeat off.
    game.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, modifiers, (char) key, keyCode, false));
  }

  /** The texts the game draws in the next frames, read from its text raster cache once that has been emptied. */
  public java.util.Set<String> drawnTexts() throws Exception {
    run(() -> {
      // Emptying the cache and its byte count means the next frames fill it with only what they
      // draw.
      game.textRasters.clear();
      game.textRasterBytes = 0;
    });
    frames(3);
    // The cache keys hold a line before the text; splitting at the first newline keeps the text.
    return call(() -> game.textRasters.keySet().stream().map(key -> key.split("\n", 2)[1])
        .collect(java.util.stream.Collectors.toSet()));
  }

  public JSONObject savedSettings() {
    // Read fresh from disk on each call.
    return PApplet.loadJSONObject(home.resolve(".n0rad/settings.json").toFile());
  }
}
