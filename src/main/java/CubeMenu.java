/*
 * Runs an applet that draws a spinning, textured cube in software and turns its six faces into
 * clickable links. init reads the page parameters and sizes a small pixel grid, which is the
 * drawing area divided by scale. It also allocates the textures and buffers and sets up the
 * optional scrolling text. run loads the six face images at idle priority and then loops. In each
 * pass updateFrame rasterizes the cube into renderBuffer, producefixed pushes those pixels into
 * frontImage, and the result is drawn scaled into a back buffer with an optional animated overlay
 * and text before it is copied to the screen. Every face texel carries its face number, 1 to 6, in
 * the alpha byte, so the alpha under the pointer tells hover and click handling which face is hit.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class CubeMenu extends Applet implements Runnable, ImageObserver {
  /**
   * Pixel producer used when the animated MemoryImageSource path is unavailable; it is built over
   * renderBuffer just as imageSource is.
   */
  anfy producer;
  MemoryImageSource imageSource;
  boolean animated = false;
  Toolkit toolkit;
  /**
   * Milliseconds that waitsync sleeps at the end of every frame, on top of its 10 ms pacing.
   */
  int delay;
  long lastFrameTime;
  Thread thread;
  Lware popup;
  /**
   * gcCounter counts frames toward a System.gc call every gcInterval frames. The two priorities
   * are applied during image loading (idle) and animation (normal), and init clamps both to 1..10.
   */
  int gcCounter, gcInterval, normalPriority, idlePriority;
  /**
   * Background copied over renderBuffer at the start of each frame. It exists only when
   * clearFrames is set, and holds fillColor or a grid-sized background image.
   */
  int[] savedPixels;
  Frame frame;
  boolean useFrame = false;
  boolean embedded = false;
  int frameWidth, frameHeight;
  Frame parentFrame;
  /**
   * Size of the software pixel grid. Rasterization, hit tests and edgeTable rows all work in these
   * units rather than screen pixels.
   */
  int gridWidth, gridHeight;
  int scale;
  private Image aniImage;
  /**
   * Position of aniImage inside the back buffer.
   */
  int offsetX, offsetY;
  /**
   * renderBuffer is the grid the cube is drawn into and the pixel source for frontImage.
   * tempBuffer is sized to match. Each faceTexture is 256x256 texels whose alpha byte holds the
   * face number.
   */
  int[] tempBuffer, renderBuffer, faceTexture0, faceTexture1,
    faceTexture2, faceTexture3, faceTexture4, faceTexture5;
  String[] statusTexts;
  /**
   * Brightened copies of the face textures, drawn instead of the normal texture for the face under
   * the pointer.
   */
  int[] shadedTexture0, shadedTexture1, shadedTexture2,
    shadedTexture3, shadedTexture4, shadedTexture5;
  int pixelIndex, scratch;
  /**
   * Link targets indexed by face number 1..6; slot 0 is never filled because hoverFace values for
   * faces start at 1.
   */
  String[] links;
  static final int sineTableSize = 1024;
  static final float sineTableSizeF = 1024.0F;
  static final int vertexCount = 8;
  static final int faceCount = 6;
  static final int textureSize = 256;
  long lastMouseTime;
  boolean mouseActive;
  /**
   * Camera distance chosen by calcdistance from gridHeight. For every value the table yields,
   * viewDepth = distance + 256 is at least 221. That exceeds the roughly 111-unit reach of a cube
   * corner (64 times the square root of 3), so projected depth stays positive.
   */
  int distance;
  float mouseSensitivity;
  int viewDepth;
  int loopIndex;
  /**
   * Rotation applied per frame, in radians about each axis, not an absolute orientation;
   * transformVertices multiplies it into rotationMatrix on every pass, so a constant value gives a
   * steady spin.
   */
  float angleX, angleY, angleZ;
  /**
   * Per-frame spin from the rotation parameters divided by 100, restored whenever the pointer has
   * been idle for ten seconds.
   */
  float targetAngleX, targetAngleY, targetAngleZ;
  /**
   * Incremental rotation matrix for the current angles, rebuilt at the start of every
   * transformVertices call.
   */
  float matrix00, matrix01, matrix02, matrix10, matrix11, matrix12,
    matrix20, matrix21, matrix22;
  /**
   * halfWidth and halfHeight are the projection centre in grid pixels. rightEdgeOffset =
   * gridHeight * 3 is the index where the right-edge half of edgeTable begins.
   */
  int halfHeight, halfWidth, rightEdgeOffset;
  /**
   * fillColor is colorR/G/B packed as an opaque pixel. Its alpha byte 0xff reads back as -1 in the
   * hit test, which marks background.
   */
  int colorR, colorG, colorB, fillColor;
  boolean clearFrames;
  String faceImageUrl0, faceImageUrl1, faceImageUrl2,
    faceImageUrl3, faceImageUrl4, faceImageUrl5;
  int width, height;
  /**
   * 1024-entry sine table with its first 256 entries repeated at the end, so an index plus a
   * quarter period (256) can be read up to 1279 without wrapping.
   */
  float[] sineTable;
  /**
   * projectedVertices holds (x, y, depth) for each of the 8 corners. visibleFaces holds the start
   * offsets in faceVertexIndices of faces that pass culling. edgeTable holds one (x, u, v) triple
   * per grid row, left edges in its first half and right edges in its second.
   */
  int[] projectedVertices, visibleFaces, edgeTable;
  boolean loaded = false;
  int pixelCount;
  private Image frontImage, faceImage0, faceImage1, faceImage2, faceImage3,
    faceImage4, faceImage5;
  private Graphics offscreenGraphics;
  String backgroundUrl;
  String scaleParam, unusedParam,
    rotXParam, rotYParam, rotZParam,
    colorRParam, colorGParam, colorBParam,
    clearFramesParam, delayParam,
    gcIntervalParam, normalPriorityParam, idlePriorityParam;
  private Image backBuffer;
  private Graphics backGraphics;
  /**
   * Set by imageUpdate when a frame of aniImage is complete and cleared by prepaniframe after
   * waiting for it. It is volatile because the image observer callback and the polling animation
   * loop run on different threads.
   */
  volatile boolean frameReady = false;
  boolean aniStarted = false;
  /**
   * Decoded once per instance and reused whenever the status line is cleared.
   */
  final String emptyString = decodeString("");
  /**
   * When false, a click opens the popup instead of following a face link. init sets it from the
   * document protocol, the host, or a match against a host-list parameter.
   */
  boolean isLocal = false;
  URL linkUrl;
  boolean newWindow = false;
  boolean imagesLoaded = false;
  /**
   * True while updateFrame is writing renderBuffer; mouseMove skips its hit test while it is set.
   */
  boolean updating;
  /**
   * Index 1..6 of the last face image loaded, telling paint which one to show on the loading
   * screen.
   */
  int loadStep;
  MediaTracker tracker;
  /**
   * Accumulated cube orientation as a row-major 3x3 matrix. The constructor sets it to identity,
   * and transformVertices replaces it with itself times each frame's incremental rotation.
   */
  float[] rotationMatrix;
  int visibleCount;

  /**
   * Eight cube corners as x, y, z triples, centred on the origin with half-edge 64, so each face
   * projects from a 128-unit square.
   */
  final float[] cubeVertices = {
    -64.0f, -64.0f, -64.0f, 64.0f, -64.0f, -64.0f, 64.0f, 64.0f, -64.0f,
    -64.0f, 64.0f, -64.0f, -64.0f, -64.0f, 64.0f, 64.0f, -64.0f, 64.0f,
    64.0f, 64.0f, 64.0f, -64.0f, 64.0f, 64.0f};
  /**
   * Four corners per face, six faces. Each entry is a corner index times 3, i.e. a direct offset
   * into projectedVertices, so 9, 6, 3, 0 names corners 3, 2, 1, 0. The corner order sets both the
   * winding used for culling and which texture corner each vertex receives.
   */
  final int[] faceVertexIndices = {
    9, 6, 3, 0, 12, 15, 18, 21, 3, 6, 18, 15,
    12, 21, 9, 0, 0, 3, 15, 12, 9, 21, 18, 6};
  boolean mouseOutside;
  /**
   * Face under the pointer: -1 over background, 1..6 over a face, taken from the alpha byte of
   * renderBuffer.
   */
  int hoverFace;
  int mouseX, mouseY;

  // Text scrolling variables
  int appWidth, appHeight;
  /**
   * textX is the left edge of the horizontal text and moves left by scrollSpeed each frame.
   * scrollBaseY is the clamped baseline. textWidth, fontHeight and fontDescent come from the text
   * font's metrics.
   */
  int textX, scrollBaseY, textWidth, fontHeight, fontDescent;
  String scrollText;
  int scrollSpeed;
  boolean scrollEnabled;
  boolean shadowText;
  Color textColor, shadowColor;
  Font textFont;
  /**
   * Horizontal-wave settings: waveAmplitude is the pixel height of the sine wave, waveAngleStep
   * the degrees per column, waveStep how far the wave phase shifts per frame, and waveOffset the
   * current phase index into waveYTable.
   */
  int waveAmplitude, waveStep, waveAngleStep, waveOffset;
  /**
   * Per-column band tops for the wavy text. waveYTableBottom holds the same values minus height,
   * giving the vertical move back from the scratch strip below the visible area.
   */
  int[] waveYTable, waveYTableBottom;
  String[] scrollLines;
  int scrollMode;
  int fontSizeCount;
  Font[] zoomFonts;
  int minFontSize, maxFontSize;
  private int waveDepth;
  /**
   * scrollY is the baseline after the bounce; waveTime advances by waveSpeed each frame and drives
   * that bounce.
   */
  int scrollY, waveTime, waveSpeed;
  /**
   * vertOffset is how far the vertical text has risen; lineHeight is the font height plus the
   * spacing parameter.
   */
  int vertOffset, lineHeight;
  int[] lineX;
  int zoomIndex, lineIndex;
  float zoomCenterX, zoomCenterY;
  /**
   * Rows moved per column by horizscroll's wave copy. copyHeight also sizes the scratch strip
   * added below the back buffer and stays 0 when the wave is off.
   */
  int copyHeight, copyHeightBottom;

  public static int flag;

  /**
   * Starting rotationMatrix at identity makes the first frame's incremental rotation apply to the
   * cube's rest orientation from cubeVertices.
   */
  public CubeMenu() {
    rotationMatrix = new float[9];
    rotationMatrix[0] = 1.0F;
    rotationMatrix[4] = 1.0F;
    rotationMatrix[8] = 1.0F;
    mouseOutside = false;
  }

  // Implementation of ImageObserver interface
  public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
	// Only frame completions of aniImage matter here. infoflags is compared to FRAMEBITS exactly,
	// so a notification carrying other bits as well does not set frameReady. Returning true asks
	// for further notifications.
	if (image == aniImage) {
		if (infoflags == FRAMEBITS) frameReady = true;
		return true;
	}
    return true;
  }

  // Destroys the applet and clean up
  public void destroy() {
    // Releases the popup, the overlay image and the back buffer; the null checks let destroy run
    // even if init stopped early.
    if(popup != null) popup.hide();
    popup = null;
    if(aniImage != null) aniImage.flush();
    aniImage = null;
    if(backBuffer != null) backBuffer.flush();
    backBuffer = null;
    if(backGraphics != null) backGraphics.dispose();
    backGraphics = null;
    System.gc();
  }

  // Prepares the animated frame for display
  public synchronized void prepaniframe() {
    // When aniStarted is set, wakes threads waiting on this monitor and polls every 8 ms until
    // imageUpdate flags a new frame or the image reports ALLBITS. It then clears frameReady so the
    // next call waits for a fresh frame. Otherwise the current frame is drawn at once.
    if(aniStarted) {
      notifyAll();
      while(!frameReady && (checkImage(aniImage, this) & ALLBITS) == 0) {
        Thread.yield();
        try {
          Thread.sleep(8L);
        } catch(InterruptedException _ex) { }
      }
      frameReady = false;
    }
    backGraphics.drawImage(aniImage, offsetX, offsetY, this);

  }

  // Checks if the GIF is animated
  public synchronized boolean CheckAniGIF() {
    // prepareImage starts loading aniImage with this applet as observer so imageUpdate can fire.
    // On the animated path it waits about 300 ms in three steps and reports whether a frame
    // arrived. Without it the method returns false, aniStarted stays false, and prepaniframe never
    // waits.
    prepareImage(aniImage, this);
    if(animated) {
      for(int i = 0; i < 3; i++) {
        notifyAll();
        Thread.yield();
        try {
          Thread.sleep(100L);
        } catch(InterruptedException _ex) {
        }
      }

      return frameReady;
    } else {
      return false;
    }
  }

  // Shows a status message forever; never returns
  private final void showStatusLoop() {
    // Refreshes the status text every 500 ms and never returns, so an init that calls it never
    // gets past that call.
    while (true) {
      showStatus(decodeString(""));
      try {
        Thread.sleep(500L);
      } catch (InterruptedException _ex) {
      }
    }
  }

  /**
   * Shifts value down by offset and, if that falls below min, wraps it round to the top of the
   * min..max range. Example with min -128 and max 127: value -127, offset 5 gives -132, which
   * becomes 127 - (-128 + 132 - 1) = 124.
   */
  byte wrapByte(int value, int offset, int min, int max) {
    int shifted = value - offset;
    if (shifted >= min)
      return (byte) shifted;
    return (byte) (max - (min - shifted - 1));
  }

  // Applet initialization
  public void init() {
    loaded = false;
    setLayout(null);
    // addNotify creates the native peer now, which getToolkit, createImage and getGraphics later
    // in init depend on.
    addNotify();
    toolkit = getToolkit();
    // The first parameter must be present and start with an encoded prefix; otherwise init stays
    // in showStatusLoop for good.
    String s1 = getParameter(decodeString(""));
    if(s1 == null)
      showStatusLoop();
    else if(!s1.startsWith(decodeString("")))
      showStatusLoop();

    // The popup is created hidden. mouseDown shows it when isLocal is false, and run and mouseDown
    // also pass it events through processKey and registerClick.
    popup = new Lware(this, decodeString(""));
    popup.hide();
    String protocol;
    try {
      // Reading the document base can throw SecurityException; protocol and host then fall back to
      // fixed values so the checks below still run.
      protocol = getDocumentBase().getProtocol();
    } catch(SecurityException _ex) {
      protocol = decodeString("");
    }
    String s3;
    try {
      s3 = getDocumentBase().getHost();
    } catch(SecurityException _ex) {
      s3 = "";
    }
    s3.toLowerCase();
    protocol.toLowerCase();
    String s5;
    // Four cases set isLocal directly: a matching protocol, an empty host, a host with a given
    // prefix, or a host equal to a given value. Each then reads s5 from a parameter.
    if(protocol.equals(decodeString("")))
    {
      isLocal = true;
      s5 = getParameter(decodeString(""));
    } else
    if(s3.length() < 1)
    {
      isLocal = true;
      s5 = getParameter(decodeString(""));
    } else
    if(s3.startsWith(decodeString("")))
    {
      isLocal = true;
      s5 = getParameter(decodeString(""));
    } else
    if(s3.equals(decodeString("")))
    {
      isLocal = true;
      s5 = getParameter(decodeString(""));
    } else
    {
      // Removes a four-character prefix from the host before it is compared with the listed
      // entries.
      if(s3.startsWith(decodeString("")))
        s3 = s3.substring(4);
      int i = s3.length();
      if(i > 0)
      {
        // Every fifth character '0' of the host is compared as '1'
        char ac[] = new char[i];
        s3.getChars(0, i, ac, 0);
        for(int j = 0; j < i; j += 5)
          if(ac[j] == '0')
            ac[j] = '1';

        s3 = new String(ac);
      }
      String s = getParameter(decodeString(""));
      if(s != null)
      {
        // A value of five characters or fewer, or a missing one, leaves isLocal as it was.
        if(s.length() > 5)
        {
          s.toLowerCase();
          // k counts the pieces, which is one more than the number of '+' separators.
          int k = 1;
          try
          {
            for(int i1 = 0; i1 < s.length(); i1++)
              if(s.charAt(i1) == '+')
                k++;

          }
          catch(StringIndexOutOfBoundsException stringindexoutofboundsexception)
          {
          }
          // ai holds the position of each '+' and finally the string length, so piece l spans from
          // just after the previous separator up to ai[l]. For "ab+cd": k = 2, ai = {2, 5}, giving
          // pieces "ab" and "cd".
          int ai[] = new int[k];
          if(k == 1)
          {
            ai[0] = s.length();
          } else
          {
            int l = 0;
            try
            {
              for(int j1 = 0; j1 < s.length(); j1++)
                if(s.charAt(j1) == '+')
                {
                  ai[l] = j1;
                  l++;
                }

            }
            catch(StringIndexOutOfBoundsException stringindexoutofboundsexception1)
            {
            }
            ai[l] = s.length();
          }
          String as[] = new String[k];
          int i2 = 0;
          for(int l = 0; l < k; l++)
          {
            try
            {
              as[l] = s.substring(i2, ai[l]);
            }
            catch(StringIndexOutOfBoundsException stringindexoutofboundsexception2) { }
            i2 = ai[l] + 1;
          }

          // Each piece is passed through popup.processKey in mode 0 and compared with the adjusted
          // host; any match sets isLocal.
          for(int l = 0; l < k; l++)
            if(s3.equals(popup.processKey(as[l], 0, isLocal)))
              isLocal = true;
        }
      }
      s5 = getParameter(decodeString(""));
    }
    // s5 decides whether links open through the two-argument showDocument with a target window
    // name.
    if(s5.equalsIgnoreCase(decodeString("")))
      newWindow = true;

    // Climbs the container chain to the enclosing Frame, whose cursor is switched between wait,
    // hand and default. The loop relies on some ancestor being a Frame.
    Container container = getParent();
    while(!(container instanceof Frame))
      container = container.getParent();
    parentFrame = (Frame)container;
    parentFrame.setCursor(Frame.WAIT_CURSOR);

    // The overlay image and its offsets are read only when its parameter is present and does not
    // match the encoded "none" value. Every branch still reads delayParam.
    String aniImageParam = getParameter(decodeString(""));
    if(aniImageParam != null)
    {
      if(!aniImageParam.equalsIgnoreCase(decodeString("")))
      {
        aniImage = loadImage(aniImageParam);
        if(aniImage != null)
        {
          String offsetParam = getParameter(decodeString(""));
          if(offsetParam == null)
            offsetParam = "0";
          offsetX = Integer.valueOf(offsetParam).intValue();
          offsetParam = getParameter(decodeString(""));
          if(offsetParam == null)
            offsetParam = "0";
          offsetY = Integer.valueOf(offsetParam).intValue();
        }
        delayParam = getParameter(decodeString(""));
      } else
      {
        delayParam = getParameter(decodeString(""));
      }
    } else
    {
      delayParam = getParameter(decodeString(""));
    }
    if(delayParam == null)
      delayParam = decodeString("");
    delay = Integer.valueOf(delayParam).intValue();
    // Seven slots so face numbers 1..6 can index the array directly.
    links = new String[7];
    links[1] = new String(getParameter(decodeString("")));
    links[2] = new String(getParameter(decodeString("")));
    links[3] = new String(getParameter(decodeString("")));
    links[4] = new String(getParameter(decodeString("")));
    links[5] = new String(getParameter(decodeString("")));
    links[6] = new String(getParameter(decodeString("")));
    faceImageUrl0 = getParameter(decodeString(""));
    faceImageUrl1 = getParameter(decodeString(""));
    faceImageUrl2 = getParameter(decodeString(""));
    faceImageUrl3 = getParameter(decodeString(""));
    faceImageUrl4 = getParameter(decodeString(""));
    faceImageUrl5 = getParameter(decodeString(""));
    statusTexts = new String[faceCount];
    for(int i = 0; i < faceCount; i++)
    {
      // Parameter names are the encoded prefix followed by 1..6, and statusTexts[i] belongs to
      // face number i + 1.
      statusTexts[i] = getParameter((new StringBuffer(decodeString(""))).append(String.valueOf(i + 1)).toString());
    }

    scaleParam = getParameter(decodeString(""));
    if(scaleParam == null)
      scaleParam = "0";
    rotXParam = getParameter(decodeString(""));
    if(rotXParam == null)
      rotXParam = "0";
    rotYParam = getParameter(decodeString(""));
    if(rotYParam == null)
      rotYParam = "0";
    rotZParam = getParameter(decodeString(""));
    if(rotZParam == null)
      rotZParam = "0";
    colorRParam = getParameter(decodeString(""));
    if(colorRParam == null)
      colorRParam = decodeString("");
    colorGParam = getParameter(decodeString(""));
    if(colorGParam == null)
      colorGParam = decodeString("");
    colorBParam = getParameter(decodeString(""));
    if(colorBParam == null)
      colorBParam = decodeString("");
    // clearFramesParam is dereferenced without a null check, so this parameter has to be present.
    clearFramesParam = getParameter(decodeString(""));
    if(clearFramesParam.equalsIgnoreCase(decodeString("")))
      clearFrames = true;
    else
      clearFrames = false;
    gcIntervalParam = getParameter(decodeString(""));
    normalPriorityParam = getParameter(decodeString(""));
    idlePriorityParam = getParameter(decodeString(""));
    // A gcInterval of 0 turns off the periodic collection, because run increments gcCounter before
    // comparing, so the count never equals 0.
    gcInterval = Integer.valueOf(gcIntervalParam).intValue();
    normalPriority = Integer.valueOf(normalPriorityParam).intValue();
    idlePriority = Integer.valueOf(idlePriorityParam).intValue();
    if(gcInterval < 0)
      gcInterval = 0;
    if(normalPriority > 10)
      normalPriority = 10;
    else if(normalPriority < 1)
      normalPriority = 1;
    if(idlePriority > 10)
      idlePriority = 10;
    else if(idlePriority < 1)
      idlePriority = 1;
    scale = Integer.valueOf(scaleParam).intValue();
    // Parameters are hundredths of a radian per frame; for example 150 spins 1.5 radians per frame
    // about that axis.
    targetAngleX = Float.valueOf(rotXParam).floatValue() / 100F;
    targetAngleY = Float.valueOf(rotYParam).floatValue() / 100F;
    targetAngleZ = Float.valueOf(rotZParam).floatValue() / 100F;
    colorR = Integer.valueOf(colorRParam).intValue();
    colorG = Integer.valueOf(colorGParam).intValue();
    colorB = Integer.valueOf(colorBParam).intValue();
    // Example: R 255, G 128, B 0 gives 0xffff8000. The set alpha byte makes background pixels read
    // as -1 in the hit test.
    fillColor = 0xff000000 | colorR << 16 | colorG << 8 | colorB;
    // scale is the grid's pixel size on screen, limited to 1..8.
    if(scale > 8)
      scale = 8;
    else if(scale < 1)
      scale = 1;
    String useFrameParam = getParameter(decodeString(""));
    if(useFrameParam == null)
      useFrameParam = decodeString("");
    if(!useFrameParam.equalsIgnoreCase(decodeString("")))
      useFrame = false;
    else
    {
      useFrame = true;
      // The separate frame's size replaces the applet size as the drawing area.
      frameWidth = Integer.valueOf(getParameter(decodeString(""))).intValue();
      frameHeight = Integer.valueOf(getParameter(decodeString(""))).intValue();
      String embeddedParam = getParameter(decodeString(""));
      if(embeddedParam == null)
        embeddedParam = decodeString("");
      if(embeddedParam.equalsIgnoreCase(decodeString("")))
        embedded = true;
    }
    if(useFrame)
    {
      width = frameWidth;
      height = frameHeight;
    } else
    {
      width = size().width;
      height = size().height;
    }
    // Example: a 400x300 area at scale 2 gives a 200x150 grid, halfWidth 100, halfHeight 75, and
    // 30000 pixels per buffer.
    gridWidth = width / scale;
    gridHeight = height / scale;
    halfHeight = gridHeight / 2;
    halfWidth = gridWidth / 2;
    rightEdgeOffset = gridHeight * 3;
    pixelCount = gridWidth * gridHeight;
    // distance depends on gridHeight, so it must be computed after the grid size.
    distance = calcdistance();
    viewDepth = distance + 256;
    tempBuffer = new int[pixelCount];
    renderBuffer = new int[pixelCount];
    for(int i = 0; i < pixelCount; i++)
      renderBuffer[i] = fillColor;

    mouseSensitivity = 0.2F;
    faceTexture0 = new int[0x10000];
    faceTexture1 = new int[0x10000];
    faceTexture2 = new int[0x10000];
    faceTexture3 = new int[0x10000];
    faceTexture4 = new int[0x10000];
    faceTexture5 = new int[0x10000];
    shadedTexture0 = new int[0x10000];
    shadedTexture1 = new int[0x10000];
    shadedTexture2 = new int[0x10000];
    shadedTexture3 = new int[0x10000];
    shadedTexture4 = new int[0x10000];
    shadedTexture5 = new int[0x10000];
    // 1024 sine samples plus 256 repeated at the end, hence 1280 entries.
    sineTable = new float[1280];
    projectedVertices = new int[24];
    visibleFaces = new int[faceCount];
    // Two halves of gridHeight * 3 ints: left-edge triples first, right-edge triples from
    // rightEdgeOffset on.
    edgeTable = new int[gridHeight * 6];
    for(int i = 0; i < sineTableSize; i++)
      sineTable[i] = (float)Math.sin(i * 2.0 * Math.PI / sineTableSize);

    for(int i = 0; i < 256; i++)
      sineTable[i + sineTableSize] = sineTable[i];

    if(clearFrames)
    {
      savedPixels = new int[pixelCount];
      for(int i = 0; i < pixelCount; i++)
        savedPixels[i] = fillColor;
    }
    // A NoSuchMethodError on the first attempt leads to one more call.
    try
    {
      createImageSource();
    }
    catch(NoSuchMethodError _ex)
    {
      createImageSource();
    }
    // scrollinitial must run before the back buffer is created because it sets copyHeight, which
    // adds scratch rows below the visible height.
    scrollinitial();
    // The extra copyHeight rows below the visible area are scratch space where horizscroll draws
    // text before copying it back in a wave.
    backBuffer = createImage(width, height + copyHeight);
    backGraphics = backBuffer.getGraphics();
    if(useFrame)
    {
      // The applet is placed in its own Frame under a title read from a parameter; start sizes the
      // frame and shows it.
      frame = new Frame(getParameter(decodeString("")));
      frame.add(decodeString(""), this);
    }
  }

  void createImageSource() {
    // The 24-bit DirectColorModel carries only red, green and blue masks, so the face number kept
    // in each pixel's alpha byte never shows in the image.
    imageSource = new MemoryImageSource(gridWidth, gridHeight, new DirectColorModel(24, 0xff0000, 65280, 255), renderBuffer, 0, gridWidth);
    String s;
    try {
      // A system property whose value starts with an encoded prefix skips the animated path. If
      // reading it throws, an encoded default is used.
      s = System.getProperty(decodeString(""));
    } catch (SecurityException | IllegalArgumentException securityexception) {
      s = decodeString("");
    }
    if (!s.startsWith(decodeString("")))
      try {
        // setAnimated plus setFullBufferUpdates make each newPixels call resend the whole grid.
        // Runtimes without these methods throw NoSuchMethodError, which falls through to the anfy
        // producer.
        imageSource.setAnimated(true);
        imageSource.setFullBufferUpdates(true);
        frontImage = createImage(imageSource);
        imageSource.newPixels();
        animated = true;
      } catch (NoSuchMethodError nosuchmethoderror) {
        animated = false;
      }
    if (!animated) {
      imageSource = null;
      producer = new anfy(gridWidth, gridHeight, new DirectColorModel(24, 0xff0000, 65280, 255), renderBuffer, 0, gridWidth);
      frontImage = createImage(producer);
    }
  }

  public synchronized void start()
  {
      // Starts at most one animation thread. The separate frame is sized and shown here as well as
      // at the top of run.
      if(thread == null)
      {
          thread = new Thread(this);
          thread.start();
          if(useFrame)
          {
              fitFrame();
              frame.show();
          }
      }
  }

  public synchronized void stop()
  {
      // Clearing thread also ends run's loop, which checks thread != null on each pass.
      if(thread != null && thread.isAlive())
      {
          thread.stop();
      }
      if(useFrame)
          frame.hide();
      thread = null;
  }

  void fitFrame()
  {
      // The frame is made resizable only long enough to set its outer size to the content size
      // plus the window insets, then locked. It is placed at coordinates read from two parameters.
      Insets insets = frame.insets();
      frame.setResizable(true);
      frame.resize(frameWidth + insets.left + insets.right, frameHeight + insets.bottom + insets.top);
      frame.repaint();
      frame.validate();
      frame.setResizable(false);
      int x = (new Integer(getParameter(decodeString("")))).intValue();
      int y = (new Integer(getParameter(decodeString("")))).intValue();
      frame.move(x, y);
  }

  public void run()
  {
      if(useFrame)
          fitFrame();
      // Images load at idle priority; the animation loop later switches to normal priority.
      thread.setPriority(idlePriority);
      showStatus(emptyString);
      if(!loaded)
      {
          // loadImages fails as soon as one face image cannot be loaded; run then shows a status
          // message and stops the applet.
          loaded = loadImages();
          if(!loaded)
          {
              showStatus(decodeString(""));
              stop();
              return;
          }
      }
      thread.setPriority(normalPriority);
      showStatus(emptyString);
      System.gc();
      lastFrameTime = System.currentTimeMillis();
      Graphics graphics = getGraphics();
      // Checks once whether the overlay delivers frame notifications; the answer decides whether
      // prepaniframe waits for frames.
      if(aniImage != null && !aniStarted)
          aniStarted = CheckAniGIF();
      parentFrame.setCursor(Frame.DEFAULT_CURSOR);
      // Calls popup.processKey in mode 1 once, after loading and before the first frame.
      popup.processKey(decodeString(""), 1, isLocal);
      while(thread != null)
      {
          // Per frame: rasterize into renderBuffer, push the pixels to frontImage, draw it into
          // the back buffer at full or scaled size, add overlay and text, copy to the screen, then
          // pace.
          updateFrame();
          gcCounter++;
          if(gcCounter == gcInterval)
          {
              System.gc();
              gcCounter = 0;
          }
          try
          {
              producefixed();
          }
          catch(NoSuchMethodError nosuchmethoderror) { }
          // At scale 1 the grid image is drawn 1:1. Otherwise prepscaled first waits until the
          // scaled version is ready so no partly scaled image is drawn.
          if(scale == 1)
          {
              backGraphics.drawImage(frontImage, 0, 0, this);
          } else
          {
              prepscaled();
              backGraphics.drawImage(frontImage, 0, 0, width, height, this);
          }
          if(aniImage != null)
              prepaniframe();
          if(scrollEnabled)
              scrolltext(backGraphics);
          graphics.drawImage(backBuffer, 0, 0, this);
          waitsync();
      }
  }

  /**
   * On the animated path newPixels resends renderBuffer. Otherwise the anfy producer is restarted
   * for its current consumer. NoSuchMethodError is ignored, so that frame simply shows the
   * previous pixels.
   */
  public final void producefixed()
  {
      try
      {
          if(animated)
          {
              imageSource.newPixels();
              return;
          }
          producer.startProduction(producer.getConsumer());
          return;
      }
      catch(NoSuchMethodError nosuchmethoderror)
      {
          return;
      }
  }

  public synchronized void prepscaled()
  {
      // Bits 0xf0 are FRAMEBITS, ALLBITS, ERROR and ABORT. The loop yields until the scaled
      // frontImage has a finished frame, or has failed, before it is drawn.
      int flags = 0;
      prepareImage(frontImage, width, height, this);
      notifyAll();
      for(; (flags & 0xf0) == 0; flags = checkImage(frontImage, width, height, this))
          Thread.yield();
  }

  public synchronized void prepscaled(Image image)
  {
      int flags = 0;
      // The same wait for any image. loadImages uses it so paint can draw each face scaled to the
      // full area on the loading screen.
      prepareImage(image, width, height, this);
      notifyAll();
      for(; (flags & 0xf0) == 0; flags = checkImage(image, width, height, this))
          Thread.yield();
  }

  public synchronized void waitsync()
  {
      // Pads the frame to at least 10 ms after toolkit.sync, then sleeps delay more. lastFrameTime
      // is reset before the delay, so the delay counts against the next frame's 10 ms. With delay
      // 20, that next pad is always the 1 ms branch; with delay 0 and a 4 ms frame, the pad is 6
      // ms.
      Thread.yield();
      toolkit.sync();
      long remaining = 10L - (System.currentTimeMillis() - lastFrameTime);
      if(remaining > 0L)
          try
          {
              Thread.sleep(remaining);
          }
          catch(InterruptedException _ex) { }
      else
          try
          {
              Thread.sleep(1L);
          }
          catch(InterruptedException _ex) { }
      lastFrameTime = System.currentTimeMillis();
      try
      {
          Thread.sleep(delay);
      }
      catch(InterruptedException _ex) { }
  }

  private final synchronized void updateFrame()
  {
      updating = true;
      // With clearFrames the saved background overwrites the last frame first. Without it
      // renderBuffer is never cleared, so earlier pixels stay wherever the cube has moved away.
      if(clearFrames)
          try
          {
              System.arraycopy(savedPixels, 0, renderBuffer, 0, pixelCount);
          }
          catch(ArrayIndexOutOfBoundsException _ex)
          {
              stop();
          }
          catch(ArrayStoreException _ex)
          {
              stop();
          }
      // Drawing must finish before the hit test so the alpha byte under the pointer belongs to
      // this frame.
      updateRotation();
      int previousFace = hoverFace;
      if(!mouseOutside)
          hoverFace = (renderBuffer[mouseX / scale + (mouseY / scale) * gridWidth] & 0xff000000) >> 24;
      // Cursor and status text change only when the hovered face changes, not on every frame.
      if(hoverFace != previousFace)
          if(hoverFace == -1)
          {
              parentFrame.setCursor(Frame.DEFAULT_CURSOR);
              showStatus(emptyString);
          } else
          {
              parentFrame.setCursor(Frame.HAND_CURSOR);
              showStatus(statusTexts[hoverFace - 1]);
          }
      updating = false;
  }

  Image loadImage(String location)
  {
      Image image = null;
      try
      {
          // A NoSuchMethodError leads to one repeat of the same call.
          image = loadImageFromUrl(location);
      }
      catch(NoSuchMethodError _ex)
      {
          image = loadImageFromUrl(location);
      }
      return image;
  }

  synchronized Image loadImageFromUrl(String location)
  {
      Image image = null;
      URL url = null;
      try
      {
          // Resolves the location against the document base; a malformed URL returns null at once.
          url = new URL(getDocumentBase(), location);
      }
      catch(MalformedURLException _ex)
      {
          return null;
      }
      try
      {
          // First tries to read the image bytes as a class resource named by the full URL string,
          // in 512-byte chunks, and builds the image from those bytes.
          InputStream inputstream = getClass().getResourceAsStream(url.toString());
          if(inputstream != null)
          {
              ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(1024);
              byte buffer[] = new byte[512];
              byte data[] = null;
              int count = 0;
              boolean done = false;
              try
              {
                  for(; !done; bytearrayoutputstream.flush())
                  {
                      count = inputstream.read(buffer, 0, 512);
                      if(count != -1)
                          bytearrayoutputstream.write(buffer, 0, count);
                      else
                          done = true;
                  }

                  data = bytearrayoutputstream.toByteArray();
                  bytearrayoutputstream.close();
                  inputstream.close();
              }
              catch(IOException _ex)
              {
                  data = null;
                  try
                  {
                      inputstream.close();
                  }
                  catch(IOException _ex2) { }
              }
              System.gc();
              if(data != null)
              {
                  image = getToolkit().createImage(data);
                  prepareImage(image, this);
              }
          }
      }
      catch(NoSuchMethodError _ex) { }
      catch(SecurityException _ex) { }
      // If that gives nothing, makes up to five attempts, alternating Toolkit.getImage and
      // Applet.getImage and waiting on a MediaTracker each time. A tracker error moves on to the
      // next attempt, and a success sets attempt to 6 to leave the loop.
      if(image == null)
      {
          int attempt = 0;
          while(attempt < 5)
              try
              {
                  if(attempt % 2 == 0)
                      image = Toolkit.getDefaultToolkit().getImage(url);
                  else
                      image = getImage(url);
                  attempt++;
                  MediaTracker mediatracker = new MediaTracker(this);
                  notifyAll();
                  Thread.yield();
                  try
                  {
                      mediatracker.addImage(image, 0);
                      mediatracker.waitForID(0);
                  }
                  catch(InterruptedException _ex)
                  {
                      image = null;
                  }
                  if(mediatracker.isErrorID(0))
                      image = null;
                  else
                      attempt = 6;
              }
              catch(NullPointerException _ex)
              {
                  System.gc();
              }

      }
      // On failure, repeats a status message with the location 25 times, 250 ms apart (about 6
      // seconds), before returning null.
      if(image == null)
      {
          for(int j = 0; j < 25; j++)
          {
              showStatus((new StringBuffer(decodeString(""))).append(location).append(decodeString("")).toString());
              try
              {
                  Thread.sleep(250L);
              }
              catch(InterruptedException _ex) { }
          }

          return image;
      }
      // Polls every 100 ms until the image reports its width, so callers can read its size
      // straight away.
      while(image.getWidth(this) < 0)
      {
          notifyAll();
          Thread.yield();
          try
          {
              Thread.sleep(100L);
          }
          catch(InterruptedException _ex) { }
      }
      return image;
  }

  private final boolean loadImages()
  {
      tracker = new MediaTracker(this);
      showStatus(decodeString(""));
      // The six faces load in order. Each load bumps loadStep and repaints, so the loading screen
      // shows the newest face. Any failed load ends the method with false.
      faceImage0 = loadImage(faceImageUrl0);
      if(faceImage0 == null)
          return false;
      imagesLoaded = true;
      prepscaled(faceImage0);
      loadStep = 1;
      repaint();
      faceImage1 = loadImage(faceImageUrl1);
      if(faceImage1 == null)
          return false;
      prepscaled(faceImage1);
      loadStep = 2;
      repaint();
      faceImage2 = loadImage(faceImageUrl2);
      if(faceImage2 == null)
          return false;
      prepscaled(faceImage2);
      loadStep = 3;
      repaint();
      faceImage3 = loadImage(faceImageUrl3);
      if(faceImage3 == null)
          return false;
      prepscaled(faceImage3);
      loadStep = 4;
      repaint();
      faceImage4 = loadImage(faceImageUrl4);
      if(faceImage4 == null)
          return false;
      prepscaled(faceImage4);
      loadStep = 5;
      repaint();
      faceImage5 = loadImage(faceImageUrl5);
      if(faceImage5 == null)
          return false;
      prepscaled(faceImage5);
      loadStep = 6;
      repaint();
      backgroundUrl = getParameter(decodeString(""));
      // The background image is used only when clearFrames allocated savedPixels and the image
      // matches the grid size exactly. Its alpha is then forced to 0xff so background pixels still
      // hit-test as -1.
      if(!backgroundUrl.equalsIgnoreCase(decodeString("")))
      {
          Image image = loadImage(backgroundUrl);
          if(image != null && savedPixels != null && image.getWidth(this) == gridWidth && image.getHeight(this) == gridHeight)
          {
              PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, gridWidth, gridHeight, savedPixels, 0, gridWidth);
              try
              {
                  pixelgrabber.grabPixels();
              }
              catch(InterruptedException _ex) { }
              pixelIndex = 0;
              while(pixelIndex < pixelCount) 
              {
                  savedPixels[pixelIndex] |= 0xff000000;
                  pixelIndex++;
              }
          }
      }
      // Only faceImage0's width is checked. At 256 each face is grabbed directly; otherwise the
      // top-left 128x128 of each face is grabbed and doubled by expandPixels.
      if(faceImage0.getWidth(this) == textureSize)
      {
          PixelGrabber pixelgrabber = new PixelGrabber(faceImage0, 0, 0, textureSize, textureSize, faceTexture0, 0, textureSize);
          try
          {
              pixelgrabber.grabPixels();
          }
          catch(InterruptedException _ex) { }
          pixelgrabber = new PixelGrabber(faceImage1, 0, 0, textureSize, textureSize, faceTexture1, 0, textureSize);
          try
          {
              pixelgrabber.grabPixels();
          }
          catch(InterruptedException _ex) { }
          pixelgrabber = new PixelGrabber(faceImage2, 0, 0, textureSize, textureSize, faceTexture2, 0, textureSize);
          try
          {
              pixelgrabber.grabPixels();
          }
          catch(InterruptedException _ex) { }
          pixelgrabber = new PixelGrabber(faceImage3, 0, 0, textureSize, textureSize, faceTexture3, 0, textureSize);
          try
          {
              pixelgrabber.grabPixels();
          }
          catch(InterruptedException _ex) { }
          pixelgrabber = new PixelGrabber(faceImage4, 0, 0, textureSize, textureSize, faceTexture4, 0, textureSize);
          try
          {
              pixelgrabber.grabPixels();
          }
          catch(InterruptedException _ex) { }
          pixelgrabber = new PixelGrabber(faceImage5, 0, 0, textureSize, textureSize, faceTexture5, 0, textureSize);
          try
          {
              pixelgrabber.grabPixels();
          }
          catch(InterruptedException _ex) { }
      } else
      {
          int smallPixels[] = new int[0x4000];
          PixelGrabber pixelgrabber = new PixelGrabber(faceImage0, 0, 0, 128, 128, smallPixels, 0, 128);
          try
          {
              pixelgrabber.grabPixels();
          }
          catch(InterruptedException _ex) { }
          expandPixels(smallPixels, faceTexture0);
          pixelgrabber = new PixelGrabber(faceImage1, 0, 0, 128, 128, smallPixels, 0, 128);
          try
          {
              pixelgrabber.grabPixels();
          }
          catch(InterruptedException _ex) { }
          expandPixels(smallPixels, faceTexture1);
          pixelgrabber = new PixelGrabber(faceImage2, 0, 0, 128, 128, smallPixels, 0, 128);
          try
          {
              pixelgrabber.grabPixels();
          }
          catch(InterruptedException _ex) { }
          expandPixels(smallPixels, faceTexture2);
          pixelgrabber = new PixelGrabber(faceImage3, 0, 0, 128, 128, smallPixels, 0, 128);
          try
          {
              pixelgrabber.grabPixels();
          }
          catch(InterruptedException _ex) { }
          expandPixels(smallPixels, faceTexture3);
          pixelgrabber = new PixelGrabber(faceImage4, 0, 0, 128, 128, smallPixels, 0, 128);
          try
          {
              pixelgrabber.grabPixels();
          }
          catch(InterruptedException _ex) { }
          expandPixels(smallPixels, faceTexture4);
          pixelgrabber = new PixelGrabber(faceImage5, 0, 0, 128, 128, smallPixels, 0, 128);
          try
          {
              pixelgrabber.grabPixels();
          }
          catch(InterruptedException _ex) { }
          expandPixels(smallPixels, faceTexture5);
      }
      // The image objects are no longer needed once their pixels sit in the texture arrays.
      // faceImage0 is kept.
      faceImage1.flush();
      faceImage1 = null;
      faceImage2.flush();
      faceImage2 = null;
      faceImage3.flush();
      faceImage3 = null;
      faceImage4.flush();
      faceImage4 = null;
      faceImage5.flush();
      faceImage5 = null;
      // The brightened copies are made before the originals are darkened in place, because
      // darkenPixels overwrites the colours brightenPixels reads. The last argument puts face
      // number 1..6 in the alpha byte.
      brightenPixels(faceTexture0, shadedTexture0, 0x1000000);
      brightenPixels(faceTexture1, shadedTexture1, 0x2000000);
      brightenPixels(faceTexture2, shadedTexture2, 0x3000000);
      brightenPixels(faceTexture3, shadedTexture3, 0x4000000);
      brightenPixels(faceTexture4, shadedTexture4, 0x5000000);
      brightenPixels(faceTexture5, shadedTexture5, 0x6000000);
      darkenPixels(faceTexture0, 0x1000000);
      darkenPixels(faceTexture1, 0x2000000);
      darkenPixels(faceTexture2, 0x3000000);
      darkenPixels(faceTexture3, 0x4000000);
      darkenPixels(faceTexture4, 0x5000000);
      darkenPixels(faceTexture5, 0x6000000);
      return true;
  }

  // Darkens the texture in place; the face number goes into the alpha byte
  void darkenPixels(int[] pixels, int faceId)
  {
      // Divides each channel by 1.3. For very bright texels (channel sum over 600) shade is
      // negative, so subtracting it lifts the result back a little. White: 255 / 1.3 gives 196,
      // shade (200 - 255) / 4 = -13, result 209. The original alpha is dropped and replaced by
      // faceId.
      for(int i = 0; i < 0x10000; i++)
      {
          int red = (pixels[i] & 0xff0000) >> 16;
          int green = (pixels[i] & 0xff00) >> 8;
          int blue = pixels[i] & 0xff;
          int sum = red + green + blue;
          int shade;
          if(sum > 600)
              shade = (200 - sum / 3) / 4;
          else
              shade = 0;
          red = (int)(red / 1.3F) - shade;
          green = (int)(green / 1.3F) - shade;
          blue = (int)(blue / 1.3F) - shade;
          if(red < 0)
              red = 0;
          if(green < 0)
              green = 0;
          if(blue < 0)
              blue = 0;
          pixels[i] = red << 16 | green << 8 | blue | faceId;
      }
  }

  void brightenPixels(int[] sourcePixels, int[] destPixels, int faceId)
  {
      // Multiplies each channel by 1.2 and, for texels with a channel sum under 600, adds (200 -
      // sum / 3) / 3, capping at 255. Black becomes 66 in every channel. Mid grey 100, 100, 100
      // gives 120 + 33 = 153.
      for(int i = 0; i < 0x10000; i++)
      {
          int red = (sourcePixels[i] & 0xff0000) >> 16;
          int green = (sourcePixels[i] & 0xff00) >> 8;
          int blue = sourcePixels[i] & 0xff;
          int shade = red + green + blue;
          if(shade < 600)
              shade = (200 - shade / 3) / 3;
          else
              shade = 0;
          red = (int)(red * 1.2F) + shade;
          green = (int)(green * 1.2F) + shade;
          blue = (int)(blue * 1.2F) + shade;
          if(red > 255)
              red = 255;
          if(green > 255)
              green = 255;
          if(blue > 255)
              blue = 255;
          destPixels[i] = red << 16 | green << 8 | blue | faceId;
      }

  }

  // Scales a 128x128 texture up to 256x256 by doubling pixels and rows
  private final void expandPixels(int[] source, int[] dest)
  {
      // Each source row of 128 texels fills one 256-wide row by repeating every texel (pixelIndex
      // >> 1), and that row is then copied to the next one. The 128 source rows thus fill all 256
      // rows, 0x10000 texels. pixelIndex is a shared field used as the loop counter here.
      int sourceRow = 0;
      int destRow = 0;
      while(destRow < 0x10000)
      {
          for(pixelIndex = 0; pixelIndex < textureSize; pixelIndex++)
              dest[destRow + pixelIndex] = source[sourceRow + (pixelIndex >> 1)];

          int previousRow = destRow;
          destRow += textureSize;
          for(pixelIndex = 0; pixelIndex < textureSize; pixelIndex++)
              dest[destRow + pixelIndex] = dest[previousRow + pixelIndex];

          destRow += textureSize;
          sourceRow += 128;
      }

  }

  public void paint(Graphics g)
  {
      // Before loading finishes, shows the newest face image stretched over the area with a
      // two-line shadowed message near the centre. Each line is drawn in black one pixel down and
      // right, then in white.
      if(!loaded)
      {
          if(imagesLoaded)
          {
              switch(loadStep)
              {
              case 1:
                  backGraphics.drawImage(faceImage0, 0, 0, width, height, this);
                  break;

              case 2:
                  backGraphics.drawImage(faceImage1, 0, 0, width, height, this);
                  break;

              case 3:
                  backGraphics.drawImage(faceImage2, 0, 0, width, height, this);
                  break;

              case 4:
                  backGraphics.drawImage(faceImage3, 0, 0, width, height, this);
                  break;

              case 5:
                  backGraphics.drawImage(faceImage4, 0, 0, width, height, this);
                  break;

              case 6:
                  backGraphics.drawImage(faceImage5, 0, 0, width, height, this);
                  break;
              }
          } else
          if(scale == 1)
          {
              backGraphics.drawImage(frontImage, 0, 0, this);
          } else
          {
              prepscaled();
              backGraphics.drawImage(frontImage, 0, 0, width, height, this);
          }
          backGraphics.setColor(Color.black);
          backGraphics.drawString(decodeString(""), width / 2 - 16 + 1, height / 2 - 4 - 6 + 1);
          backGraphics.drawString(decodeString(""), width / 2 - 20 + 1, height / 2 + 2 + 1);
          backGraphics.setColor(Color.white);
          backGraphics.drawString(decodeString(""), width / 2 - 16, height / 2 - 4 - 6);
          backGraphics.drawString(decodeString(""), width / 2 - 20, height / 2 + 2);
          g.drawImage(backBuffer, 0, 0, this);
          return;
      }
      // After loading, composes the frame the same way run does, but without rasterizing a new
      // one.
      if(frontImage != null)
      {
          if(scale == 1)
          {
              backGraphics.drawImage(frontImage, 0, 0, this);
          } else
          {
              prepscaled();
              backGraphics.drawImage(frontImage, 0, 0, width, height, this);
          }
          if(aniImage != null)
              prepaniframe();
          if(scrollEnabled)
              scrolltext(backGraphics);
          g.drawImage(backBuffer, 0, 0, this);
      }
  }

  public final void update(Graphics g)
  {
      // Skips the default background clear of update, since the back buffer already covers the
      // whole area and clearing first would flicker.
      paint(g);
  }

  public int calcdistance()
  {
      // Step table from gridHeight to camera distance: taller grids get a smaller distance, so the
      // cube grows with the applet. Examples: 64 rows give 640, 100 give 325, and 300 or more give
      // -35. Below 1 the result is 0.
      int i = 0;
      if(gridHeight >= 1) i = 28213;
      if(gridHeight >= 3) i = 14000;
      if(gridHeight >= 5) i = 9300;
      if(gridHeight >= 7) i = 6900;
      if(gridHeight >= 9) i = 5450;
      if(gridHeight >= 10) i = 5425;
      if(gridHeight >= 12) i = 4480;
      if(gridHeight >= 14) i = 3805;
      if(gridHeight >= 16) i = 3300;
      if(gridHeight >= 18) i = 2905;
      if(gridHeight >= 20) i = 2590;
      if(gridHeight >= 22) i = 2330;
      if(gridHeight >= 24) i = 2110;
      if(gridHeight >= 26) i = 1930;
      if(gridHeight >= 28) i = 1772;
      if(gridHeight >= 30) i = 1639;
      if(gridHeight >= 32) i = 1521;
      if(gridHeight >= 34) i = 1416;
      if(gridHeight >= 36) i = 1324;
      if(gridHeight >= 38) i = 1242;
      if(gridHeight >= 40) i = 1169;
      if(gridHeight >= 42) i = 1101;
      if(gridHeight >= 44) i = 1040;
      if(gridHeight >= 46) i = 985;
      if(gridHeight >= 48) i = 934;
      if(gridHeight >= 50) i = 887;
      if(gridHeight >= 52) i = 843;
      if(gridHeight >= 54) i = 803;
      if(gridHeight >= 56) i = 766;
      if(gridHeight >= 58) i = 731;
      if(gridHeight >= 60) i = 699;
      if(gridHeight >= 62) i = 668;
      if(gridHeight >= 64) i = 640;
      if(gridHeight >= 66) i = 613;
      if(gridHeight >= 68) i = 588;
      if(gridHeight >= 70) i = 564;
      if(gridHeight >= 72) i = 542;
      if(gridHeight >= 74) i = 521;
      if(gridHeight >= 76) i = 501;
      if(gridHeight >= 78) i = 482;
      if(gridHeight >= 80) i = 464;
      if(gridHeight >= 82) i = 447;
      if(gridHeight >= 84) i = 431;
      if(gridHeight >= 86) i = 415;
      if(gridHeight >= 88) i = 401;
      if(gridHeight >= 90) i = 387;
      if(gridHeight >= 92) i = 373;
      if(gridHeight >= 94) i = 360;
      if(gridHeight >= 96) i = 348;
      if(gridHeight >= 98) i = 336;
      if(gridHeight >= 100) i = 325;
      if(gridHeight >= 102) i = 314;
      if(gridHeight >= 104) i = 303;
      if(gridHeight >= 106) i = 293;
      if(gridHeight >= 108) i = 283;
      if(gridHeight >= 110) i = 274;
      if(gridHeight >= 112) i = 265;
      if(gridHeight >= 114) i = 256;
      if(gridHeight >= 116) i = 248;
      if(gridHeight >= 118) i = 239;
      if(gridHeight >= 120) i = 232;
      if(gridHeight >= 122) i = 224;
      if(gridHeight >= 124) i = 217;
      if(gridHeight >= 126) i = 210;
      if(gridHeight >= 128) i = 203;
      if(gridHeight >= 130) i = 197;
      if(gridHeight >= 132) i = 190;
      if(gridHeight >= 134) i = 184;
      if(gridHeight >= 136) i = 178;
      if(gridHeight >= 138) i = 172;
      if(gridHeight >= 140) i = 166;
      if(gridHeight >= 142) i = 161;
      if(gridHeight >= 144) i = 156;
      if(gridHeight >= 146) i = 150;
      if(gridHeight >= 148) i = 145;
      if(gridHeight >= 150) i = 141;
      if(gridHeight >= 152) i = 136;
      if(gridHeight >= 154) i = 131;
      if(gridHeight >= 156) i = 127;
      if(gridHeight >= 158) i = 122;
      if(gridHeight >= 160) i = 118;
      if(gridHeight >= 162) i = 114;
      if(gridHeight >= 164) i = 110;
      if(gridHeight >= 166) i = 106;
      if(gridHeight >= 168) i = 102;
      if(gridHeight >= 170) i = 98;
      if(gridHeight >= 172) i = 94;
      if(gridHeight >= 174) i = 91;
      if(gridHeight >= 176) i = 87;
      if(gridHeight >= 178) i = 84;
      if(gridHeight >= 180) i = 80;
      if(gridHeight >= 182) i = 77;
      if(gridHeight >= 184) i = 74;
      if(gridHeight >= 186) i = 71;
      if(gridHeight >= 188) i = 68;
      if(gridHeight >= 190) i = 65;
      if(gridHeight >= 192) i = 62;
      if(gridHeight >= 194) i = 59;
      if(gridHeight >= 196) i = 56;
      if(gridHeight >= 198) i = 53;
      if(gridHeight >= 200) i = 51;
      if(gridHeight >= 202) i = 48;
      if(gridHeight >= 204) i = 45;
      if(gridHeight >= 206) i = 43;
      if(gridHeight >= 208) i = 40;
      if(gridHeight >= 210) i = 38;
      if(gridHeight >= 212) i = 36;
      if(gridHeight >= 214) i = 33;
      if(gridHeight >= 216) i = 31;
      if(gridHeight >= 218) i = 29;
      if(gridHeight >= 220) i = 26;
      if(gridHeight >= 222) i = 24;
      if(gridHeight >= 224) i = 22;
      if(gridHeight >= 226) i = 20;
      if(gridHeight >= 228) i = 18;
      if(gridHeight >= 230) i = 16;
      if(gridHeight >= 232) i = 14;
      if(gridHeight >= 234) i = 12;
      if(gridHeight >= 236) i = 10;
      if(gridHeight >= 238) i = 9;
      if(gridHeight >= 240) i = 7;
      if(gridHeight >= 242) i = 5;
      if(gridHeight >= 244) i = 3;
      if(gridHeight >= 246) i = 1;
      if(gridHeight >= 248) i = 0;
      if(gridHeight >= 250) i = -2;
      if(gridHeight >= 252) i = -3;
      if(gridHeight >= 254) i = -5;
      if(gridHeight >= 256) i = -6;
      if(gridHeight >= 258) i = -8;
      if(gridHeight >= 260) i = -9;
      if(gridHeight >= 262) i = -11;
      if(gridHeight >= 264) i = -12;
      if(gridHeight >= 266) i = -14;
      if(gridHeight >= 268) i = -15;
      if(gridHeight >= 270) i = -17;
      if(gridHeight >= 272) i = -18;
      if(gridHeight >= 274) i = -19;
      if(gridHeight >= 276) i = -21;
      if(gridHeight >= 278) i = -22;
      if(gridHeight >= 280) i = -23;
      if(gridHeight >= 282) i = -24;
      if(gridHeight >= 284) i = -26;
      if(gridHeight >= 286) i = -27;
      if(gridHeight >= 288) i = -28;
      if(gridHeight >= 290) i = -29;
      if(gridHeight >= 292) i = -30;
      if(gridHeight >= 294) i = -31;
      if(gridHeight >= 296) i = -33;
      if(gridHeight >= 298) i = -34;
      if(gridHeight >= 300) i = -35;
  
      return i;
  }

  private final void transformVertices()
  {
      int i = 0;
      int coordinate = 0;
      int projected = 0;
      // Builds the rotation matrix for this frame's angles, multiplies it into rotationMatrix,
      // then rotates and projects the eight corners with the result.
      float sinX = (float)Math.sin(angleX);
      float cosX = (float)Math.cos(angleX);
      float sinY = (float)Math.sin(angleY);
      float cosY = (float)Math.cos(angleY);
      float sinZ = (float)Math.sin(angleZ);
      float cosZ = (float)Math.cos(angleZ);
      float sinXsinZ = sinX * sinZ;
      float sinXcosZ = sinX * cosZ;
      matrix00 = cosY * cosZ + sinXsinZ * sinY;
      matrix01 = sinXcosZ * sinY - sinZ * cosY;
      matrix02 = sinY * cosX;
      matrix10 = sinZ * cosX;
      matrix11 = cosX * cosZ;
      matrix12 = -sinX;
      matrix20 = sinXsinZ * cosY - sinY * cosZ;
      matrix21 = sinY * sinZ + sinXcosZ * cosY;
      matrix22 = cosX * cosY;
      // r = rotationMatrix times the incremental matrix, written back so the orientation builds up
      // from frame to frame.
      float r00 = rotationMatrix[0] * matrix00 + rotationMatrix[1] * matrix10 + rotationMatrix[2] * matrix20;
      float r01 = rotationMatrix[0] * matrix01 + rotationMatrix[1] * matrix11 + rotationMatrix[2] * matrix21;
      float r02 = rotationMatrix[0] * matrix02 + rotationMatrix[1] * matrix12 + rotationMatrix[2] * matrix22;
      float r10 = rotationMatrix[3] * matrix00 + rotationMatrix[4] * matrix10 + rotationMatrix[5] * matrix20;
      float r11 = rotationMatrix[3] * matrix01 + rotationMatrix[4] * matrix11 + rotationMatrix[5] * matrix21;
      float r12 = rotationMatrix[3] * matrix02 + rotationMatrix[4] * matrix12 + rotationMatrix[5] * matrix22;
      float r20 = rotationMatrix[6] * matrix00 + rotationMatrix[7] * matrix10 + rotationMatrix[8] * matrix20;
      float r21 = rotationMatrix[6] * matrix01 + rotationMatrix[7] * matrix11 + rotationMatrix[8] * matrix21;
      float r22 = rotationMatrix[6] * matrix02 + rotationMatrix[7] * matrix12 + rotationMatrix[8] * matrix22;
      rotationMatrix[0] = r00;
      rotationMatrix[1] = r01;
      rotationMatrix[2] = r02;
      rotationMatrix[3] = r10;
      rotationMatrix[4] = r11;
      rotationMatrix[5] = r12;
      rotationMatrix[6] = r20;
      rotationMatrix[7] = r21;
      rotationMatrix[8] = r22;
      while(i < vertexCount)
      {
          // Each corner is used as a row vector times r. Its third component plus viewDepth is the
          // depth.
          float x = cubeVertices[coordinate++];
          float y = cubeVertices[coordinate++];
          float z = cubeVertices[coordinate++];
          float rotatedX = x * r00 + y * r10 + z * r20;
          float rotatedY = x * r01 + y * r11 + z * r21;
          int depth = (int)(x * r02 + y * r12 + z * r22) + viewDepth;
          // Perspective divide by depth with a focal factor of 256, centred on the grid. Example
          // at gridHeight 100 (distance 325, viewDepth 581): an unrotated corner at x 64, z -64
          // has depth 517 and lands about 31.7 pixels right of centre.
          projectedVertices[projected++] = (int)(rotatedX * ((double)textureSize / depth) + halfWidth);
          projectedVertices[projected++] = (int)(rotatedY * ((double)textureSize / depth) + halfHeight);
          projectedVertices[projected++] = depth;
          i++;
      }
  }

  private final void findVisibleFaces()
  {
      int i = 0;
      int visible = 0;
      visibleCount = 0;
      int length = faceVertexIndices.length;
      int face = 0;
      // face steps through faceVertexIndices four entries at a time, so face and i stay equal and
      // the loop runs six times.
      while(face < length)
      {
          int p0 = faceVertexIndices[i++];
          int p1 = faceVertexIndices[i++];
          int p2 = faceVertexIndices[i++];
          i++;
          // The z component of the cross product of the edges from the first corner to the second
          // and third. A value of zero or less marks the face as turned toward the viewer. Back
          // faces are skipped, and the visible faces of a convex cube need no depth sorting.
          int cross = (projectedVertices[p1] - projectedVertices[p0]) * (projectedVertices[p2 + 1] - projectedVertices[p0 + 1]) - (projectedVertices[p2] - projectedVertices[p0]) * (projectedVertices[p1 + 1] - projectedVertices[p0 + 1]);
          if(cross <= 0)
          {
              visibleCount++;
              visibleFaces[visible++] = face;
          }
          face += 4;
      }
  }

  private final void drawFaces()
  {
      // Walks visibleFaces from the end. The do-while reads an entry before testing, so it relies
      // on at least one face having passed culling.
      int i = visibleCount;
      do
      {
          int face = visibleFaces[--i];
          int faceNumber = face >> 2;
          // face >> 2 turns the offset into face number 0..5. The face under the pointer
          // (hoverFace = number + 1) gets its brightened texture.
          if(hoverFace == faceNumber + 1)
              switch(faceNumber)
              {
              case 0:
                  drawFace(face, shadedTexture0);
                  break;

              case 1:
                  drawFace(face, shadedTexture1);
                  break;

              case 2:
                  drawFace(face, shadedTexture2);
                  break;

              case 3:
                  drawFace(face, shadedTexture3);
                  break;

              case 4:
                  drawFace(face, shadedTexture4);
                  break;

              case 5:
                  drawFace(face, shadedTexture5);
                  break;
              }
          else
          switch(faceNumber)
          {
          case 0:
              drawFace(face, faceTexture0);
              break;

          case 1:
              drawFace(face, faceTexture1);
              break;

          case 2:
              drawFace(face, faceTexture2);
              break;

          case 3:
              drawFace(face, faceTexture3);
              break;

          case 4:
              drawFace(face, faceTexture4);
              break;

          case 5:
              drawFace(face, faceTexture5);
              break;
          }
      } while(i > 0);
  }

  private final void drawFace(int face, int[] texture)
  {
      // Corner i of the face gets its screen x and y from projectedVertices through
      // faceVertexIndices.
      int x0 = projectedVertices[faceVertexIndices[face]];
      int y0 = projectedVertices[faceVertexIndices[face++] + 1];
      int x1 = projectedVertices[faceVertexIndices[face]];
      int y1 = projectedVertices[faceVertexIndices[face++] + 1];
      int x2 = projectedVertices[faceVertexIndices[face]];
      int y2 = projectedVertices[faceVertexIndices[face++] + 1];
      int x3 = projectedVertices[faceVertexIndices[face]];
      int y3 = projectedVertices[faceVertexIndices[face++] + 1];
      int top;
      int bottom;
      // Finds the vertical span covered by the four corners; a face with no height is not drawn.
      if(y0 > y1)
      {
          top = y1;
          bottom = y0;
      } else
      {
          top = y0;
          bottom = y1;
      }
      if(top > y2)
          top = y2;
      else
      if(bottom < y2)
          bottom = y2;
      if(top > y3)
          top = y3;
      else
      if(bottom < y3)
          bottom = y3;
      int rows = bottom - top;
      if(rows <= 0)
          return;
      // Texture coordinates are 8.8 fixed point: 0xff00 is texel 255. Corners 0..3 map to texture
      // corners (255,255), (255,0), (0,0) and (0,255), as (u, v).
      int textureEnd = 0xff00;
      int textureStart = 0;
      // Walks the four edges in corner order. computeEdge sends each edge to the left or right
      // half of edgeTable by its vertical direction.
      computeEdge(x0, y0, textureEnd, textureEnd, x1, y1, textureEnd, textureStart);
      computeEdge(x1, y1, textureEnd, textureStart, x2, y2, textureStart, textureStart);
      computeEdge(x2, y2, textureStart, textureStart, x3, y3, textureStart, textureEnd);
      computeEdge(x3, y3, textureStart, textureEnd, x0, y0, textureEnd, textureEnd);
      int stride = gridWidth;
      int edges[] = edgeTable;
      int pixels[] = renderBuffer;
      // Starts one row above top because the loop adds the stride before drawing. left indexes the
      // triple for row top, and right the matching triple in the second half.
      int row = (top - 1) * stride;
      int left = top + top + top;
      int right = left + rightEdgeOffset;
      do
      {
          row += stride;
          int spanStart = edges[left++];
          int span = edges[right++] - spanStart;
          int u = edges[left++];
          int uEnd = edges[right++];
          int v = edges[left++];
          int vEnd = edges[right++];
          // Only spans whose right x exceeds their left x are filled. u and v step linearly across
          // the span, with no perspective correction.
          if(span > 0)
          {
              int uStep = (uEnd - u) / span;
              int vStep = (vEnd - v) / span;
              do
              {
                  // (v & 0xff00) is the texel row times 256 and u >> 8 the column. Example: u
                  // 0x8000 and v 0x4000 read texel 64 * 256 + 128.
                  pixels[row + spanStart++] = texture[(v & 0xff00) + (u >> 8)];
                  u += uStep;
                  v += vStep;
              } while(--span > 0);

          }
      } while(--rows > 0);

  }

  // Fills one side of the edge table with x and texture coordinates per row
  private final void computeEdge(int xStart, int yStart, int uStart, int vStart, int xEnd, int yEnd, int uEnd, int vEnd)
  {
      int edges[] = edgeTable;
      // Horizontal edges add nothing; the edges beside them give the span ends for that row.
      if(yStart == yEnd)
          return;
      // Upward edges go into the right half starting at their upper end yEnd, stepping from the
      // end values back toward the start. Downward edges go into the left half from yStart.
      if(yEnd < yStart)
      {
          int rows = yStart - yEnd;
          int index = yEnd + yEnd + yEnd + rightEdgeOffset;
          // Shift binds weaker than minus, so this is (xStart - xEnd) << 16: x is 16.16 fixed
          // point. Example: an edge from x 10 to 20 over 10 rows steps 65536 per row and writes x
          // 10..19.
          int xStep = (xStart - xEnd << 16) / rows;
          int uStep = (uStart - uEnd) / rows;
          int vStep = (vStart - vEnd) / rows;
          int x = xEnd << 16;
          do
          {
              edges[index++] = x >> 16;
              // u and v are stored with their fraction bits masked off; the row count excludes the
              // last row, which the next edge covers.
              edges[index++] = uEnd & 0xff00;
              edges[index++] = vEnd & 0xff00;
              x += xStep;
              uEnd += uStep;
              vEnd += vStep;
          } while(--rows > 0);
          return;
      }
      // Example: a downward edge from row 5 to row 15 writes triples for rows 5..14 at indices
      // 15..44.
      int rows = yEnd - yStart;
      int index = yStart + yStart + yStart;
      int xStep = (xEnd - xStart << 16) / rows;
      int uStep = (uEnd - uStart) / rows;
      int vStep = (vEnd - vStart) / rows;
      int x = xStart << 16;
      do
      {
          edges[index++] = x >> 16;
          edges[index++] = uStart & 0xff00;
          edges[index++] = vStart & 0xff00;
          x += xStep;
          uStart += uStep;
          vStart += vStep;
      } while(--rows > 0);
  }

  private final void updateRotation()
  {
      // Pointer-driven spin lasts until ten seconds pass without movement. The parameter spin is
      // then copied back every frame.
      if (mouseActive)
         {
         if (System.currentTimeMillis() - lastMouseTime > 10000L)
           mouseActive = false;
      } else {
         angleX = targetAngleX;
         angleY = targetAngleY;
         angleZ = targetAngleZ;
      }
      transformVertices();
      findVisibleFaces();
      drawFaces();
  }

  public final boolean mouseExit(Event event, int x, int y) {
    // Cuts the current spin to a tenth and clears the hover. mouseOutside stops the hit tests in
    // updateFrame, mouseMove and mouseDown, so hoverFace stays -1 until the pointer returns.
    angleX = angleX / 10F;
    angleY = angleY / 10F;
    angleZ = angleZ / 10F;

    mouseOutside = true;
    hoverFace = -1;

    return true;
  }

  public final boolean mouseEnter(Event event, int x, int y) {
    mouseOutside = false;
    return true;
  }

  public synchronized boolean mouseMove(Event event, int mouseX, int mouseY) {
    lastMouseTime = System.currentTimeMillis();
    mouseActive = true;
    // Clamps the pointer to the last pixel of the grid so the hit-test index stays inside
    // renderBuffer.
    if (mouseX > gridWidth * scale - 1) mouseX = gridWidth * scale - 1;
    if (mouseY > gridHeight * scale - 1) mouseY = gridHeight * scale - 1;
    if (!updating) {
      if (!mouseOutside)
        hoverFace = (renderBuffer[mouseX / scale + mouseY / scale * gridWidth] & 0xff000000) >> 24;
      if (hoverFace == -1) {
        parentFrame.setCursor(Frame.DEFAULT_CURSOR);
        showStatus(emptyString);
      } else {
        // Faces whose link matches the encoded "no link" value keep the default cursor but still
        // show their status text.
        if (links[hoverFace].equalsIgnoreCase(decodeString("")))
          parentFrame.setCursor(Frame.DEFAULT_CURSOR);
        else if(parentFrame.getCursorType() != Frame.HAND_CURSOR)
          parentFrame.setCursor(Frame.HAND_CURSOR);
        showStatus(statusTexts[hoverFace - 1]);
      }
    }
    this.mouseX = mouseX;
    this.mouseY = mouseY;
    // Spin is proportional to the pointer's distance from the centre, up to 0.2 radians per frame
    // at an edge. Example: height 200 and mouseY 50 give (100 - 50) * 0.2 / 200 * 2 = 0.1 radians
    // about x.
    angleX = (height / 2 - mouseY) * mouseSensitivity / height * 2.0F;
    angleY = (width / 2 - mouseX) * -mouseSensitivity / width * 2.0F;
    angleZ = 0.0F;
    return true;
  }

  // Initializes the scrolling text effect
  public void scrollinitial() {
    // Scrolling is on only if the text location parameter is present and its file yields text.
    // Mode 0 reads one line, modes 1 to 3 read separate lines. An unmatched mode value leaves
    // scrollMode at its current value, 0 for a new instance.
    scrollEnabled = false;
    String textParam = getParameter(decodeString(""));
    if (textParam != null && !textParam.equalsIgnoreCase(decodeString(""))) {
      String scrollModeParam = getParameter(decodeString(""));
      if (scrollModeParam == null)
        scrollModeParam = decodeString("");
      if (scrollModeParam.equals(decodeString("")))
        scrollMode = 0;
      else if (scrollModeParam.equals(decodeString("")))
        scrollMode = 1;
      else if (scrollModeParam.equals(decodeString("")))
        scrollMode = 2;
      else if (scrollModeParam.equals(decodeString("")))
        scrollMode = 3;
      if (scrollMode == 0) {
        GetTheString(textParam, 0);
        if (scrollText != null)
          scrollEnabled = true;
      } else {
        GetTheString(textParam, 1);
        if (scrollLines != null)
          scrollEnabled = true;
      }
    }
    if (scrollEnabled) {
      String speedParam = getParameter(decodeString(""));
      if (speedParam == null)
        speedParam = "0";
      scrollSpeed = Integer.valueOf(speedParam).intValue();
      String fontName = getParameter(decodeString(""));
      if (fontName == null)
        fontName = decodeString("");
      int fontStyle = 0;
      // The bold parameter is dereferenced without a null check, as are the shadow and colour
      // parameters below, so these must be present.
      if (getParameter(decodeString("")).equalsIgnoreCase(decodeString("")))
        fontStyle += Font.BOLD;
      String italicParam = getParameter(decodeString(""));
      if (italicParam == null)
        italicParam = decodeString("");
      if (italicParam.equalsIgnoreCase(decodeString("")))
        fontStyle += Font.ITALIC;
      String fontSizeParam = getParameter(decodeString(""));
      if (fontSizeParam == null)
        fontSizeParam = decodeString("");
      int fontSize = Integer.valueOf(fontSizeParam).intValue();
      textFont = new Font(fontName, fontStyle, fontSize);
      if (getParameter(decodeString("")).equalsIgnoreCase(decodeString("")))
        shadowText = true;
      else
        shadowText = false;
      textColor = new Color(Integer.valueOf(getParameter(decodeString(""))).intValue(),
                            Integer.valueOf(getParameter(decodeString(""))).intValue(),
                            Integer.valueOf(getParameter(decodeString(""))).intValue());
      shadowColor = new Color(Integer.valueOf(getParameter(decodeString(""))).intValue(),
                              Integer.valueOf(getParameter(decodeString(""))).intValue(),
                              Integer.valueOf(getParameter(decodeString(""))).intValue());
      appWidth = size().width;
      appHeight = size().height;
      if (scrollMode == 0) {
        String baseParam = getParameter(decodeString(""));
        if (baseParam == null)
          baseParam = "0";
        scrollBaseY = Integer.valueOf(baseParam).intValue();
        if (scrollBaseY < 0)
          scrollBaseY = 0;
        String waveDepthParam = getParameter(decodeString(""));
        if (waveDepthParam == null)
          waveDepthParam = "0";
        waveDepth = Integer.valueOf(waveDepthParam).intValue();
        String waveSpeedParam = getParameter(decodeString(""));
        if (waveSpeedParam == null)
          waveSpeedParam = "0";
        waveSpeed = Integer.valueOf(waveSpeedParam).intValue();
        String amplitudeParam = getParameter(decodeString(""));
        if (amplitudeParam == null)
          amplitudeParam = "0";
        waveAmplitude = Integer.valueOf(amplitudeParam).intValue();
        String waveStepParam = getParameter(decodeString(""));
        if (waveStepParam == null)
          waveStepParam = "0";
        waveStep = Integer.valueOf(waveStepParam).intValue();
        String angleStepParam = getParameter(decodeString(""));
        if (angleStepParam == null)
          angleStepParam = "0";
        waveAngleStep = Integer.valueOf(angleStepParam).intValue();
        FontMetrics fontmetrics = getGraphics().getFontMetrics(textFont);
        textWidth = fontmetrics.stringWidth(scrollText);
        fontHeight = fontmetrics.getHeight();
        fontDescent = fontmetrics.getMaxDescent();
        textX = appWidth;
        // Keeps the baseline where the whole text height fits: at least ascent below the top, at
        // most descent above the bottom.
        if (scrollBaseY < fontHeight - fontDescent)
          scrollBaseY = fontHeight - fontDescent;
        else if (scrollBaseY > appHeight - fontDescent)
          scrollBaseY = appHeight - fontDescent;
        if (waveAmplitude != 0) {
          // The table has 360 extra entries so that any waveOffset from 0 to 360 plus a column up
          // to appWidth - 1 stays in range. Each entry is the top of the text band for that
          // column, shifted by the sine wave.
          waveYTable = new int[appWidth + 360];
          waveYTableBottom = new int[appWidth + 360];
          for (int i = 0; i < appWidth + 360; i++) {
            waveYTable[i] = (int) (waveAmplitude *
              Math.sin(waveAngleStep * (double) i * Math.PI / 180D)) - fontHeight -
              fontDescent + scrollBaseY;
            waveYTableBottom[i] = waveYTable[i] - height;
          }

          waveOffset = 360;
          copyHeight = fontHeight + fontDescent + 1;
          copyHeightBottom = copyHeight - 1;
        }
      } else if (scrollMode == 1) {
        String spacingParam = getParameter(decodeString(""));
        if (spacingParam == null)
          spacingParam = decodeString("");
        int lineSpacing = Integer.valueOf(spacingParam).intValue();
        FontMetrics fontmetrics = getGraphics().getFontMetrics(textFont);
        // Each line is centred on its own; vertOffset starts at -lineHeight so the first line
        // begins one line below the bottom edge.
        lineHeight = fontmetrics.getHeight() + lineSpacing;
        lineX = new int[scrollLines.length];
        for (loopIndex = 0; loopIndex < scrollLines.length; loopIndex++)
          lineX[loopIndex] = (appWidth - fontmetrics.stringWidth(scrollLines[loopIndex])) / 2;

        vertOffset = -lineHeight;
      } else if (scrollMode >= 2) {
        String minSizeParam = getParameter(decodeString(""));
        if (minSizeParam == null)
          minSizeParam = "0";
        minFontSize = Integer.valueOf(minSizeParam).intValue();
        String maxSizeParam = getParameter(decodeString(""));
        if (maxSizeParam == null)
          maxSizeParam = decodeString("");
        maxFontSize = Integer.valueOf(maxSizeParam).intValue();
        // Holds fonts of sizes minFontSize up to maxFontSize - 1. Mode 3 starts at the largest and
        // shrinks, while mode 2 starts at the smallest and grows.
        fontSizeCount = maxFontSize - minFontSize;
        textFont = null;
        zoomFonts = new Font[fontSizeCount];
        int zoomFontSize = minFontSize;
        for (loopIndex = 0; loopIndex < fontSizeCount; loopIndex++)
          zoomFonts[loopIndex] = new Font(fontName, fontStyle, zoomFontSize++);

        zoomCenterX = appWidth / 2.0F;
        zoomCenterY = appHeight / 2.0F;
        if (scrollMode == 3)
          zoomIndex = fontSizeCount - 1;
        else
          zoomIndex = 0;
      }
    }
  }

  public void scrolltext(Graphics g) {
    // Modes 0 and 1 have their own painters; every other value falls through to the zoom effect.
    switch (scrollMode) {
      case 0:
        horizscroll(g);
        return;

      case 1:
        vertscroll(g);
        return;
    }
    zoomscroll(g);
  }

  public void vertscroll(Graphics g) {
    g.setFont(textFont);
    // Lines rise by scrollSpeed each frame. Example: appHeight 100 with three 20-pixel lines puts
    // the first line at y 120 at the start, and the cycle restarts once vertOffset passes 160,
    // when the last line has left the top.
    vertOffset += scrollSpeed;
    if (vertOffset > appHeight + scrollLines.length * lineHeight)
      vertOffset = -lineHeight;
    if (shadowText) {
      for (int i = 0; i < scrollLines.length; i++) {
        String line = scrollLines[i];
        int x = lineX[i];
        int y = (appHeight - vertOffset) + i * lineHeight;
        g.setColor(shadowColor);
        g.drawString(line, x + 1, y + 1);
        g.setColor(textColor);
        g.drawString(line, x, y);
      }

    } else {
      g.setColor(textColor);
      for (int j = 0; j < scrollLines.length; j++)
        g.drawString(scrollLines[j], lineX[j], (appHeight - vertOffset) + j * lineHeight);

    }
  }

  public void zoomscroll(Graphics g) {
    // Draws the current line centred at the current zoom size, then moves the size one step. When
    // the sizes run out, it goes to the next line and wraps to the first.
    String line = scrollLines[lineIndex];
    g.setFont(zoomFonts[zoomIndex]);
    FontMetrics fontmetrics = g.getFontMetrics(zoomFonts[zoomIndex]);
    int x = (int) (zoomCenterX - fontmetrics.stringWidth(line) / 2.0F);
    int y = (int) (zoomCenterY + fontmetrics.getHeight() / 4F);
    if (shadowText) {
      g.setColor(shadowColor);
      g.drawString(line, x + 1, y + 1);
    }
    g.setColor(textColor);
    g.drawString(line, x, y);
    if (scrollMode == 3) {
      zoomIndex -= scrollSpeed;
      // The shrinking mode starts over at the largest size once the index reaches 1 or less.
      if (zoomIndex <= 1) {
        zoomIndex = fontSizeCount - 1;
        lineIndex++;
        if (lineIndex >= scrollLines.length)
          lineIndex = 0;
      }
    } else {
      zoomIndex += scrollSpeed;
      if (zoomIndex >= fontSizeCount) {
        zoomIndex = 0;
        lineIndex++;
        if (lineIndex >= scrollLines.length)
          lineIndex = 0;
      }
    }
  }

  public void horizscroll(Graphics g) {
    g.setFont(textFont);
    // With waveDepth set, the baseline bounces up by the absolute sine, one bounce per 90 units of
    // waveTime. Example: waveDepth 10 and waveTime 45 lift it 10 pixels.
    if (waveDepth == 0) {
      scrollY = scrollBaseY;
    } else {
      waveTime += waveSpeed;
      scrollY = (scrollBaseY - (int) Math.abs(waveDepth * Math.sin(waveTime / 90D * Math.PI)));
    }
    if (waveAmplitude != 0) {
      // Copies each column's band of background into the scratch strip below height, draws the
      // text there on top of it, then copies each column back to its wave position. The text
      // appears to follow a sine curve.
      for (int i = 0; i < appWidth; i++) {
        int y = waveYTable[waveOffset + i];
        g.copyArea(i, y, 1, copyHeight, 0, height - y);
      }
      if (shadowText) {
        g.setColor(shadowColor);
        g.drawString(scrollText, textX + 1, height + fontHeight + 1);
      }
      g.setColor(textColor);
      g.drawString(scrollText, textX, height + fontHeight);
      for (int j = 0; j < appWidth; j++)
        g.copyArea(j, height, 1, copyHeightBottom, 0, waveYTableBottom[waveOffset + j]);

      // Moves the wave phase each frame and wraps it into 0..359, keeping table reads in range.
      waveOffset -= waveStep;
      if (waveOffset < 0)
        waveOffset += 360;
    } else {
      if (shadowText) {
        g.setColor(shadowColor);
        g.drawString(scrollText, textX + 1, scrollY + 1);
      }
      g.setColor(textColor);
      g.drawString(scrollText, textX, scrollY);
    }
    // Once the text has left the left edge entirely, it restarts from the right edge.
    textX -= scrollSpeed;
    if (textX < -textWidth)
      textX = appWidth;
  }

  public void GetTheString(String location, int mode) {
    try {
      // A NoSuchMethodError leads to one repeat of the same call.
      GetTheString1(location, mode);
    } catch (NoSuchMethodError nosuchmethoderror) {
      GetTheString1(location, mode);
    }
  }

  public void GetTheString1(String location, int mode) {
    try {
      URL url = new URL(getDocumentBase(), location);
      try {
        // Reads the whole file at the location, relative to the document base, in 512-byte chunks.
        // A read error returns without setting any text.
        DataInputStream datainputstream = new DataInputStream(url.openStream());
        if (datainputstream != null) {
          ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(1024);
          byte buffer[] = new byte[512];
          byte data[] = null;
          int count = 0;
          int length = 0;
          boolean done = false;
          try {
            for (; !done; bytearrayoutputstream.flush()) {
              count = datainputstream.read(buffer, 0, 512);
              if (count != -1) {
                bytearrayoutputstream.write(buffer, 0, count);
                length += count;
                continue;
              }
              done = true;
            }

            data = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            datainputstream.close();
          } catch (IOException _ex) {
            try {
              datainputstream.close();
            } catch (IOException _ex2) {
            }
            return;
          }
          System.gc();
          // Mode 0 turns CR and LF bytes into spaces and keeps the whole file as one line.
          if (mode == 0) {
            for (int i = 0; i < length; i++) {
              int c = data[i];
              if (c == 13 || c == 10) {
                data[i] = 32;
              }
            }

            try {
              scrollText = new String(data);
            } catch (NoSuchMethodError _ex) {
              scrollText = new String(data, 0);
            }
          } else {
            // lineCount is one more than the number of lines, which is why scrollLines is
            // lineCount - 1 long. Example: "a\nb" has one LF (2) and does not end in LF (3),
            // giving two lines. "a\nb\n" gives 3 as well, also two lines.
            int lineCount = 1;
            for (int i = 0; i < length; i++) {
              if (data[i] == 10) {
                lineCount++;
              }
            }

            if (length > 0 && data[length - 1] != 10)
              lineCount++;
            scrollLines = new String[lineCount - 1];
            int lineStarts[] = new int[lineCount + 1];
            int lineLengths[] = new int[lineCount + 1];
            lineStarts[0] = 0;
            int line = 0;
            byte previous = 0;
            for (int i = 0; i < length; i++) {
              byte current = data[i];
              if (current == 10) {
                lineStarts[line + 1] = i + 1;
                // A CR just before an LF is left out of the line, so CRLF and LF files split the
                // same way.
                if (previous == 13) {
                  lineLengths[line] = (i - lineStarts[line]) - 1;
                } else {
                  lineLengths[line] = i - lineStarts[line];
                }
                line++;
              }
              previous = current;
            }

            lineLengths[line] = length - lineStarts[line];
            try {
              for (int i = 0; i < lineCount - 1; i++) {
                try {
                  scrollLines[i] = new String(data, lineStarts[i], lineLengths[i]);
                } catch (NoSuchMethodError _ex) {
                  // Fallback that builds the line with the older byte constructor taking a
                  // high-byte argument.
                  scrollLines[i] = new String(data, 0, lineStarts[i], lineLengths[i]);
                }
              }

            } catch (StringIndexOutOfBoundsException _ex) {
              scrollLines = null;
            }
          }
        }
      } catch (IOException _ex) {
        return;
      }
    } catch (MalformedURLException _ex) {
    }
  }

  public final boolean mouseDown(Event event, int x, int y) {
    // When isLocal is false a click shows the popup at 100,100 and brings it to the front, and no
    // link is followed.
    if (!isLocal) {
      popup.show();
      try {
        popup.move(100, 100);
      } catch (Exception _ex) {
      }
      popup.toFront();
      popup.requestFocus();
      return true;
    }
    try {
      if (!mouseOutside)
        hoverFace = (renderBuffer[x / scale + y / scale * gridWidth] & 0xff000000) >> 24;
      if (hoverFace == -1) {
        showStatus(emptyString);
        return true;
      }
      URL url = null;
      // Faces whose link matches the encoded "no link" value do nothing on click. Otherwise the
      // link is resolved against the document base and shown, in a named window when newWindow is
      // set.
      boolean noLink = links[hoverFace].equalsIgnoreCase(decodeString(""));
      if (!noLink) {
        showStatus(statusTexts[hoverFace - 1]);
        try {
          url = new URL(getDocumentBase(), links[hoverFace]);
        } catch (MalformedURLException _ex) {
          showStatus(decodeString(""));
        }
        popup.registerClick();
        if (newWindow) {
          getAppletContext().showDocument(url, getParameter(decodeString("")));
          return true;
        }
        getAppletContext().showDocument(url);
      }
    } catch (Exception _ex) {
      return true;
    }
    return true;
  }

  private static String decodeString(String s) {
        // XORs each character with one of five keys chosen by its position modulo 5. Because XOR
        // undoes itself, running the routine on its own output gives back the input.
        char[] chars=s.toCharArray();
        int b, i, length=chars.length;
        for(i=0; i<length; i++)
        {
            b=i%5;
            switch(b)
            {
                case 0:
                chars[i]^=0x000F;
                break;
                
                case 1:
                chars[i]^=0x002D;
                break;
                
                case 2:
                chars[i]^=0x0061;
                break;
                
                case 3:
                chars[i]^=0x0067;
                break;
                
                default:
                chars[i]^=0x0026;
                break;
            }
        }
        return new String(chars);
    }

}
