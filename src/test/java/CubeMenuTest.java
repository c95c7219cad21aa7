/*
 * JUnit tests that start CubeMenu through the AppletViewer stub on a generated page. They check,
 * by screen capture, console output and the applet's fields, that the cube turns and holds still
 * under the pointer, that it reports faces and links, and that a failed load stops it quietly. A
 * separate test covers the Lware notice. Around each test System.out is captured and uncaught
 * thread errors are collected, so the assertions can read what the viewer prints and can check
 * that no thread failed.
 */
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CubeMenuTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  ByteArrayOutputStream output = new ByteArrayOutputStream();
  PrintStream console = System.out;
  List<Throwable> errors = new ArrayList<Throwable>();

  @Before
  public void catchOutput() {
    System.setOut(new PrintStream(output, true));
    // ThreadDeath is left out because the third test ends its thread with Thread.stop, which
    // raises ThreadDeath there; every other uncaught error lands in the list that the tests expect
    // to be empty.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
      if (!(error instanceof ThreadDeath))
        errors.add(error);
    });
  }

  @After
  public void restoreOutput() {
    System.setOut(console);
    Thread.setDefaultUncaughtExceptionHandler(null);
  }

  /**
   * TemporaryFolder.newFile fails if page.html already exists, so each test may call this only
   * once. The caller's params come before the six face params, named 1 to 6 with values "face 1"
   * to "face 6".
   */
  File page(String params) throws Exception {
    File page = folder.newFile("page.html");
    String faces = "";
    for (int i = 1; i <= 6; i++)
      faces += "<param name=" + i + " value=\"face " + i + "\">\n";
    Files.write(page.toPath(), ("<applet code=\"CubeMenu.class\" width=385 height=385>\n" + params + faces + "</applet>\n").getBytes());
    return page;
  }

  int[] center(Robot robot, CubeMenu applet) {
    // This is a 40 by 40 square from 172 to 211 on both axes, around the centre 192 of the
    // 385-pixel applet.
    Rectangle area = new Rectangle(applet.getLocationOnScreen().x + 172, applet.getLocationOnScreen().y + 172, 40, 40);
    return robot.createScreenCapture(area).getRGB(0, 0, 40, 40, null, 0, 40);
  }

  @Test
  public void cubeTurnsAndFacesShowTheirTextAndLink() throws Exception {
    BufferedImage texture = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 128; y++)
      for (int x = 0; x < 128; x++)
        texture.setRGB(x, y, x << 17 | y << 9 | 0x80);
    // The file has no extension; its name is the value of the empty-named param, and ImageIO
    // writes PNG whatever the name.
    File image = new File(folder.getRoot(), "3");
    ImageIO.write(texture, "png", image);
    File page = page("<param name=\"\" value=\"3\">\n");
    AppletViewer viewer = new AppletViewer(page.getPath());
    CubeMenu applet = (CubeMenu) viewer.applet;
    // Waits at most 200 times 100 ms, that is 20 seconds, for loading to finish.
    for (int i = 0; i < 200 && !applet.loaded; i++)
      Thread.sleep(100);
    assertTrue(applet.loaded);
    Thread.sleep(300);

    // the cube turns on its own; the overlay stands at (3, 3); the file scrolls as text
    Robot robot = new Robot();
    int[] before = center(robot, applet);
    Thread.sleep(300);
    assertFalse(Arrays.equals(before, center(robot, applet)));
    int x = applet.getLocationOnScreen().x, y = applet.getLocationOnScreen().y;
    // Texture pixel (64, 64) must appear unscaled at applet pixel (67, 67), that is at the overlay
    // origin plus 64.
    assertEquals(texture.getRGB(64, 64), robot.getPixelColor(x + 3 + 64, y + 3 + 64).getRGB());
    byte[] text = Files.readAllBytes(image.toPath());
    // The PNG's own bytes, read with the platform charset and with CR and LF turned into spaces,
    // are the text expected to scroll.
    for (int i = 0; i < text.length; i++)
      if (text[i] == 10 || text[i] == 13)
        text[i] = 32;
    assertEquals(new String(text), applet.scrollText);

    // the pointer on the last row, past the grid of 128 at scale 3, still turns the cube
    applet.mouseMove(null, 384, 384);
    Thread.sleep(300);
    assertTrue(applet.thread.isAlive());

    // the pointer at the centre holds the cube still; the face under it names itself
    applet.mouseMove(null, 192, 192);
    Thread.sleep(300);
    applet.mouseMove(null, 192, 192);
    before = center(robot, applet);
    Thread.sleep(300);
    assertArrayEquals(before, center(robot, applet));
    // Pixel 192 at scale 3 is cell 64. The top byte of that render buffer entry carries the face
    // number, which must lie between 1 and 6.
    int face = applet.renderBuffer[64 + 64 * applet.gridWidth] >> 24;
    assertTrue(face >= 1 && face <= 6);
    assertTrue(output.toString().endsWith("status: face " + face + System.lineSeparator()));

    applet.mouseDown(null, 192, 192);
    // The link is the param value "3" resolved against the page's URL, so it names the image file
    // beside the page.
    assertTrue(output.toString().contains("show: " + new URL(page.toURI().toURL(), "3")));

    Thread thread = applet.thread;
    applet.stop();
    thread.join(5000);
    assertFalse(thread.isAlive());
    applet.destroy();
    viewer.dispose();
    assertEquals(Arrays.asList(), errors);
  }

  @Test
  public void missingFaceImageStopsTheAppletWithoutAnError() throws Exception {
    // No file named 7 exists in the folder, so the thread must end within 30 seconds, with loaded
    // still false and no uncaught error.
    AppletViewer viewer = new AppletViewer(page("<param name=\"\" value=\"7\">\n").getPath());
    CubeMenu applet = (CubeMenu) viewer.applet;
    Thread thread = applet.thread;
    thread.join(30000);
    assertFalse(thread.isAlive());
    assertFalse(applet.loaded);
    assertEquals(Arrays.asList(), errors);
    viewer.dispose();
  }

  @Test
  public void pageWithoutTheParameterHoldsOnTheStatusLine() throws Exception {
    final File page = page("");
    // The constructor runs on its own thread because, without the parameter, it is expected not to
    // return; after 2 seconds that thread is still alive and only a status line has been printed.
    Thread start = new Thread() {
      public void run() {
        try {
          new AppletViewer(page.getPath());
        } catch (Exception _ex) { }
      }
    };
    start.start();
    start.join(2000);
    assertTrue(start.isAlive());
    assertTrue(output.toString().startsWith("status: "));
    // The ThreadDeath raised by Thread.stop is ignored by the handler, so it does not count as an
    // error.
    start.stop();
  }

  @Test
  public void noticeTakesItsTextAndClosesOnAFollowedLink() {
    // A null applet is enough, since mode 1 never touches it.
    Lware notice = new Lware(null, "");
    notice.processKey("notice", 1, true);
    assertEquals("notice", notice.notice.getText());
    notice.show();
    notice.registerClick();
    assertFalse(notice.isShowing());
    notice.dispose();
  }
}
