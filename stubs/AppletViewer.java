// A stand-in for the browser that hosts the applet; not a real applet host.
// It reads the page's first <applet> tag and its <param> tags, puts the applet
// in a Frame at the tag's size, and prints what a browser would show:
// "status: TEXT" for showStatus and "show: URL [TARGET]" for showDocument.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext {
  static final Pattern tagPattern = Pattern.compile("<\\s*(applet|param|/applet)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
  static final Pattern attributePattern = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
  Applet applet;
  URL documentBase, codeBase;
  Hashtable<String, String> attributes = new Hashtable<String, String>();
  Hashtable<String, String> params = new Hashtable<String, String>();

  public static void main(String[] args) throws Exception {
    new AppletViewer(args[0]);
  }

  public AppletViewer(String page) throws Exception {
    super(page);
    File file = new File(page).getAbsoluteFile();
    documentBase = file.toURI().toURL();
    codeBase = file.getParentFile().toURI().toURL();
    Matcher tag = tagPattern.matcher(new String(Files.readAllBytes(file.toPath())));
    boolean inApplet = false;
    while (tag.find()) {
      String name = tag.group(1).toLowerCase();
      if (name.equals("applet") && !inApplet) {
        inApplet = true;
        read(tag.group(2), attributes);
      } else if (name.equals("param") && inApplet) {
        Hashtable<String, String> param = new Hashtable<String, String>();
        read(tag.group(2), param);
        if (param.get("name") != null && param.get("value") != null)
          params.put(param.get("name").toLowerCase(), param.get("value"));
      } else if (name.equals("/applet") && inApplet)
        break;
    }
    int width = Integer.parseInt(attributes.get("width"));
    int height = Integer.parseInt(attributes.get("height"));
    applet = (Applet) Class.forName(attributes.get("code").replaceAll("\\.class$", "")).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    setLayout(null);
    add(applet);
    addNotify();
    Insets insets = insets();
    resize(width + insets.left + insets.right, height + insets.top + insets.bottom);
    applet.reshape(insets.left, insets.top, width, height);
    applet.init();
    show();
    applet.start();
  }

  static void read(String text, Hashtable<String, String> into) {
    Matcher attribute = attributePattern.matcher(text);
    while (attribute.find()) {
      String value = attribute.group(3) != null ? attribute.group(3)
        : attribute.group(4) != null ? attribute.group(4) : attribute.group(5);
      into.put(attribute.group(1).toLowerCase(), value);
    }
  }

  public boolean handleEvent(Event event) {
    if (event.id == Event.WINDOW_DESTROY) {
      applet.stop();
      applet.destroy();
      System.exit(0);
    }
    return super.handleEvent(event);
  }

  /**
   * This always reports true, even before start and after stop, whereas an applet's isActive
   * normally follows its life cycle.
   */
  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return documentBase;
  }

  public URL getCodeBase() {
    return codeBase;
  }

  public String getParameter(String name) {
    return params.get(name.toLowerCase());
  }

  public AppletContext getAppletContext() {
    return this;
  }

  /**
   * The request is ignored, so the applet keeps the size given in the tag.
   */
  public void appletResize(int width, int height) {
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public void showDocument(URL url) {
    System.out.println("show: " + url);
  }

  public void showDocument(URL url, String target) {
    System.out.println("show: " + url + " " + target);
  }

  public void showStatus(String text) {
    System.out.println("status: " + text);
  }

  /**
   * Every clip request gives null, where a real applet context loads the sound at the URL.
   */
  public AudioClip getAudioClip(URL url) {
    return null;
  }

  public Applet getApplet(String name) {
    return null;
  }

  /**
   * This gives null rather than an enumeration of the page's applets.
   */
  public Enumeration<Applet> getApplets() {
    return null;
  }

  public void setStream(String key, InputStream stream) throws IOException {
  }

  /**
   * This always gives null, so nothing stored with setStream can be read back, unlike a real
   * applet context.
   */
  public InputStream getStream(String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return null;
  }
}
