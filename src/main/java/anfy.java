/*
 * Holds a caller's pixel array by reference, with its size, colour model and layout, and serves it
 * to one consumer slot that addConsumer, isConsumer and removeConsumer share under the object's
 * lock. startProduction fills that slot before sending, so writes into the array between calls
 * change what the next call delivers.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// The image producer that CubeMenu draws its frames through: it keeps the one
// consumer that the applet's image registers, and each startProduction sends
// that consumer the whole render buffer as one more frame.
public class anfy implements ImageProducer {
  int width, height, offset, scan;
  ColorModel model;
  int[] pixels;
  ImageConsumer consumer;

  public anfy(int width, int height, ColorModel model, int[] pixels, int offset, int scan) {
    this.width = width;
    this.height = height;
    this.model = model;
    this.pixels = pixels;
    this.offset = offset;
    this.scan = scan;
  }

  public synchronized ImageConsumer getConsumer() {
    return consumer;
  }

  /**
   * Replaces any earlier consumer instead of adding one, so only the latest one is kept.
   */
  public synchronized void addConsumer(ImageConsumer imageconsumer) {
    consumer = imageconsumer;
  }

  public synchronized boolean isConsumer(ImageConsumer imageconsumer) {
    return imageconsumer == consumer;
  }

  public synchronized void removeConsumer(ImageConsumer imageconsumer) {
    if (imageconsumer == consumer)
      consumer = null;
  }

  public void startProduction(ImageConsumer imageconsumer) {
    if (imageconsumer == null)
      return;
    addConsumer(imageconsumer);
    imageconsumer.setDimensions(width, height);
    imageconsumer.setColorModel(model);
    imageconsumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES);
    imageconsumer.setPixels(0, 0, width, height, model, pixels, offset, scan);
    // SINGLEFRAMEDONE leaves the consumer waiting for further frames, unlike STATICIMAGEDONE, so
    // each later call adds one more frame.
    imageconsumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
  }

  public void requestTopDownLeftRightResend(ImageConsumer imageconsumer) {
  }
}
