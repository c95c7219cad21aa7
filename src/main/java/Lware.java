/*
 * A small Frame with one centred label as its notice. Window close and followed links only hide
 * it, and processKey either sets the label or rebuilds a host name through the applet's wrapByte.
 */
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// The notice window, shown instead of a link on a page that is not registered
public class Lware extends Frame {
  CubeMenu applet;
  Label notice;

  public Lware(CubeMenu applet, String text) {
    this.applet = applet;
    notice = new Label(text, Label.CENTER);
    add("Center", notice);
    resize(320, 100);
  }

  public boolean handleEvent(Event event) {
    if (event.id == Event.WINDOW_DESTROY) {
      hide();
      return true;
    }
    return super.handleEvent(event);
  }

  // Mode 0: the host name that the key was issued for, turned back one
  // character at a time within the printable characters.
  // Mode 1: the text becomes the notice's message.
  public String processKey(String key, int mode, boolean registered) {
    // Mode 1 never uses applet, so a null applet is enough here; every other mode calls
    // applet.wrapByte and needs one.
    if (mode == 1) {
      notice.setText(key);
      return key;
    }
    byte[] host = new byte[key.length()];
    for (int i = 0; i < host.length; i++)
      host[i] = applet.wrapByte(key.charAt(i), i % 95 + 1, 32, 126);
    return new String(host);
  }

  // A followed link opens: the notice, if it is showing, closes
  public void registerClick() {
    if (isShowing())
      hide();
  }
}
