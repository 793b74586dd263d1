/*
 * Runs the accretion_disk sketch once for all tests and checks its penny and ball rules through
 * its public fields. Setup copies System.out into a buffer, registers a Hook whose post() runs
 * after each draw, and waits for two frames. Tests post mouse events and wait for frames to be
 * drawn. They read or set sketch fields only through on(), which queues a job for the sketch's
 * thread and blocks for up to 10 seconds. Before each test, the penny and ball counts are zeroed
 * and the buffer is emptied.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.opengl.PGraphics3D;
import processing.event.MouseEvent;

/** Runs the real sketch in a window (under Xvfb) and drives it with mouse events. */
public class AccretionDiskTest {

  /**
   * The sketch is shared by all tests; the test thread should change its state only through on().
   */
  static accretion_disk sketch;
  static final Hook hook = new Hook();
  /**
   * Holds the sketch's printed output since the last reset, so a test can search it.
   */
  static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  /** Called by the sketch after each draw(): counts drawn frames and runs jobs on the sketch's thread. */
  public static class Hook {
    /**
     * Volatile because awaitDrawn polls it from the test thread while post() raises it on the
     * sketch's thread.
     */
    volatile int drawn;
    /**
     * A frame counts only when sketch.lastTime has changed since the last post(), so a post()
     * without a new draw adds nothing.
     */
    int lastTime = -1;
    final Queue<Runnable> jobs = new ConcurrentLinkedQueue<>();

    public void post() {
      if (sketch.lastTime != lastTime) {
        lastTime = sketch.lastTime;
        drawn++;
      }
      // Drains the whole queue, so every job queued before this post() runs in it.
      for (Runnable job; (job = jobs.poll()) != null; ) job.run();
    }
  }

  @BeforeAll
  static void start() {
    PrintStream console = System.out;
    // Each byte goes to the real console and to printed; autoflush keeps the console current.
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) { console.write(b); printed.write(b); }
    }, true));
    sketch = new accretion_disk();
    sketch.registerMethod("post", hook);
    PApplet.runSketch(new String[] { "accretion_disk" }, sketch);
    // Two drawn frames mean setup has finished before any test reads the sketch.
    awaitDrawn(2);
  }

  @BeforeEach
  void clear() {
    // The chained assignment yields an int, so the lambda fits Supplier.
    on(() -> sketch.npennies = sketch.naccreted = 0);
    printed.reset();
  }

  /** Runs the supplier on the sketch's thread after the next draw() and returns its result. */
  static <T> T on(Supplier<T> supplier) {
    CompletableFuture<T> result = new CompletableFuture<>();
    hook.jobs.add(() -> {
      // A failure inside the job is handed back to the waiting test instead of being lost on the
      // sketch's thread.
      try { result.complete(supplier.get()); } catch (Throwable t) { result.completeExceptionally(t); }
    });
    try {
      // A sketch that stops calling post() makes this time out and fail with the cause attached.
      return result.get(10, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new AssertionError("no answer from the sketch", e);
    }
  }

  static void awaitDrawn(int frames) {
    long end = System.currentTimeMillis() + 10000;
    while (hook.drawn < frames) {
      assertTrue(System.currentTimeMillis() < end, "the sketch stopped drawing");
      sketch.delay(5);
    }
  }

  static void mouse(int action, int x, int y) {
    // Waiting two more frames gives the sketch time to handle the queued event before the caller
    // looks.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PConstants.LEFT, 1));
    awaitDrawn(hook.drawn + 2);
  }

  static void press(int x, int y) {
    mouse(MouseEvent.PRESS, x, y);
    mouse(MouseEvent.RELEASE, x, y);
  }

  static float step(float r) {
    // Angle a penny at radius r turns in one frame.
    return sketch.stepsize * sketch.mySpeed(r);
  }

  /** Whole drawn frames between angle a and angle b at the step s, wrapped into 0..2PI. */
  static float framesBetween(float a, float b, float s) {
    // Example: a = 3PI/2 ≈ 4.712, b = 0.5, s = 0.1 gives -4.212, which wraps to 2.071, which is
    // 20.71 frames.
    return (((b - a) % PConstants.TWO_PI) + PConstants.TWO_PI) % PConstants.TWO_PI / s;
  }

  // using the sketch

  @Test
  void startOpensA400x400P3DWindowThatDraws() {
    assertEquals(400, sketch.width);
    assertEquals(400, sketch.height);
    assertInstanceOf(PGraphics3D.class, sketch.g);
    awaitDrawn(hook.drawn + 2);
  }

  @Test
  void pressDropsOnePennyAtTheMouseDistanceAndThePenniesStayInDescendingRadius() {
    press(250, 200);
    press(110, 200);
    float[][] pennies = on(() -> new float[][] {
        Arrays.copyOf(sketch.pennies[0], sketch.npennies), Arrays.copyOf(sketch.pennies[1], sketch.npennies) });
    // (250,200) lies 50 from the centre (200,200) and (110,200) lies 90; the larger radius sorts
    // first.
    assertArrayEquals(new float[] { 90, 50 }, pennies[0], 0.001f);
    // left of the centre the penny starts at 3PI/2, right of it at PI/2, and then orbits
    float left = framesBetween(3 * PConstants.PI / 2, pennies[1][0], step(90));
    float right = framesBetween(PConstants.PI / 2, pennies[1][1], step(50));
    assertEquals(Math.round(left), left, 0.01f);
    assertEquals(Math.round(right), right, 0.01f);
    assertTrue(printed.toString().contains("250 200 = 50"), printed.toString());
    assertTrue(printed.toString().contains("110 200 = 90"), printed.toString());
  }

  @Test
  void eachDrawnFrameTurnsAPennyByStepsizeTimesSpeedWrappedIntoTwoPi() {
    press(220, 200);
    long begin = System.currentTimeMillis();
    float[] before = on(() -> new float[] { hook.drawn, sketch.pennies[1][0] });
    sketch.delay(1500);
    float[] after = on(() -> new float[] { hook.drawn, sketch.pennies[1][0] });
    long elapsed = System.currentTimeMillis() - begin;
    int frames = (int) (after[0] - before[0]);
    // At least 9 frames in 1.5 s, and no more than one per 50 ms plus one.
    assertTrue(frames >= 9 && frames <= elapsed / 50 + 1, frames + " frames in " + elapsed + " ms");
    // 9 frames or more at r = 20 turn the penny past 2PI at least once
    float expected = before[1] + frames * step(20);
    while (expected > PConstants.TWO_PI) expected -= PConstants.TWO_PI;
    assertEquals(expected, after[1], 0.001f);
  }

  @Test
  void closePenniesArePushedApartAndOnePushedToTheCentreIsAccretedAndFalls() {
    float[] radii = { 100, 95, 3, 1 };
    int start = on(() -> {
      sketch.npennies = 4;
      for (int i = 0; i < 4; i++) {
        sketch.pennies[0][i] = radii[i];
        // in the next frame each pair turns to the same angle
        sketch.pennies[1][i] = 1 + step(radii[i & ~1]) - step(radii[i]);
      }
      return hook.drawn;
    });
    awaitDrawn(start + 4);
    float[] seen = on(() -> new float[] {
        hook.drawn - start - 1, sketch.npennies, sketch.pennies[0][0], sketch.pennies[0][1], sketch.naccreted, sketch.accreta[0] });
    // The pair at 3 and 1 meets at the centre, and one of them leaves the disk.
    assertEquals(3, seen[1]);
    assertTrue(seen[2] > 100 && seen[3] < 95, seen[2] + " " + seen[3]);
    // The push moves the pair apart but keeps the sum of their radii at 195.
    assertEquals(195, seen[2] + seen[3], 0.001f);
    assertEquals(1, seen[4]);
    // The ball starts at myCurve(0) and falls 0.5 per frame counted after the accretion frame.
    assertEquals(sketch.myCurve(0) + 0.5f * seen[0], seen[5], 0.001f);
    assertTrue(printed.toString().contains("accreted!"));
  }

  @Test
  void pressInTheResetBoxClearsPenniesAndBalls() {
    press(300, 200);
    // Sets a ball by hand so the reset has something to clear.
    assertEquals(1, (int) on(() -> sketch.naccreted = 1));
    press(20, 20);
    assertEquals(0, (int) on(() -> sketch.npennies + sketch.naccreted));
  }

  // the rules behind it

  @Test
  void sortPenniesKeepsDescendingRadiusAccretesAtZeroAndShiftsOutBallsPast500() {
    float[][] after = on(() -> {
      sketch.npennies = 4;
      // The zero radius is accreted, and angles travel with their radii as they sort.
      System.arraycopy(new float[] { 50, 100, 0, 70 }, 0, sketch.pennies[0], 0, 4);
      System.arraycopy(new float[] { 1, 2, 3, 4 }, 0, sketch.pennies[1], 0, 4);
      sketch.naccreted = 2;
      sketch.accreta[0] = 500.5f;
      sketch.accreta[1] = 200;
      sketch.sortPennies();
      return new float[][] { Arrays.copyOf(sketch.pennies[0], sketch.npennies),
          Arrays.copyOf(sketch.pennies[1], sketch.npennies), Arrays.copyOf(sketch.accreta, sketch.naccreted) };
    });
    assertArrayEquals(new float[] { 100, 70, 50 }, after[0]);
    assertArrayEquals(new float[] { 2, 4, 1 }, after[1]);
    // The ball at 500.5 is shifted out, 200 stays, and the new ball from radius 0 starts at
    // myCurve(0).
    assertArrayEquals(new float[] { 200, sketch.myCurve(0) }, after[2]);
    assertTrue(printed.toString().contains("fell off bottom"));
  }

  @Test
  void aHeldPressAddsOnePennyAndNoneBeyondTheMaximum() {
    mouse(MouseEvent.PRESS, 300, 200);
    // Holding the press across four frames must still add only one penny.
    awaitDrawn(hook.drawn + 4);
    mouse(MouseEvent.RELEASE, 300, 200);
    assertEquals(1, (int) on(() -> sketch.npennies));

    on(() -> {
      // 10 apart in radius, so that none of them collide
      for (int i = 0; i < sketch.maxpennies; i++) sketch.pennies[0][i] = 2000 - 10 * i;
      return sketch.npennies = sketch.maxpennies;
    });
    press(300, 200);
    assertEquals(sketch.maxpennies, (int) on(() -> sketch.npennies));
  }

  @Test
  void aPressAtTheCentreIsAccretedAtOnceAndDrawingGoesOn() {
    // The press is at distance 0 from the centre, so the penny is accreted in the same frame.
    press(200, 200);
    assertEquals(0, (int) on(() -> sketch.npennies));
    assertEquals(1, (int) on(() -> sketch.naccreted));
    assertTrue(printed.toString().contains("accreted!"));
    awaitDrawn(hook.drawn + 3);
  }
}
