/*
 * Redirects a component's public, non-final Graphics field to an off-screen image, and a Swing
 * timer copies that image onto the component about every 16 ms. The constructor finds the graphics
 * field, an optional loggedIn field and an optional raiseWelcomeScreen method by reflection. start
 * attaches listeners that mark the surface dirty, then starts the timer; stop detaches them. Each
 * tick reads the login state, checks that the field still holds the wrapper and resizes the frame
 * if needed. When any of these changed, it reinstalls the field, calls the redraw method and
 * repaints, then presents the frame.
 */
package com.cytelin.loader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.AttributedCharacterIterator;
import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Swaps the component's public graphics field for an off-screen frame and
 * periodically draws that frame onto the component.
 */
final class ClientSurface {
  /**
   * The component whose fields are read and written by reflection, and onto which each frame is
   * copied.
   */
  private final Component component;
  /**
   * Null when the class has no public, non-final field named graphics of exact type Graphics.
   * start then only repaints, so refresh never runs and this field is never read.
   */
  private final Field graphicsField;
  /**
   * Optional. When it is null the login state is always read as null, so it never counts as a
   * change.
   */
  private final Field loggedInField;
  /**
   * Public no-argument method called after the field is reinstalled; null when the class does not
   * declare or inherit it.
   */
  private final Method redraw;
  private final SurfaceGraphics graphics = new SurfaceGraphics();
  private final Timer timer;
  /**
   * Starts true so the first tick that has a frame does a full redraw. Listeners set it on the
   * event dispatch thread, and the Swing timer also runs refresh there.
   */
  private boolean refresh = true;
  /**
   * Login value seen at the last full redraw. It starts null, so the first boxed Boolean read from
   * a present field counts as a change.
   */
  private Object loggedIn;
  /**
   * Window captured in start, so stop removes listeners from that same window even if the
   * component later moves to another one.
   */
  private Window window;
  private final ComponentAdapter bounds = new ComponentAdapter() {
    @Override public void componentMoved(ComponentEvent e) { refresh = true; }
    @Override public void componentResized(ComponentEvent e) { refresh = true; }
    @Override public void componentShown(ComponentEvent e) { refresh = true; }
  };
  private final HierarchyBoundsAdapter ancestors = new HierarchyBoundsAdapter() {
    @Override public void ancestorMoved(HierarchyEvent e) { refresh = true; }
    @Override public void ancestorResized(HierarchyEvent e) { refresh = true; }
  };
  /**
   * Fires for any hierarchy change, including changes to showing state and parent.
   */
  private final HierarchyListener visibility = e -> refresh = true;
  /**
   * One instance serves as both window listener and focus listener, since WindowAdapter implements
   * both interfaces.
   */
  private final WindowAdapter windowEvents = new WindowAdapter() {
    @Override public void windowDeiconified(WindowEvent e) { refresh = true; }
    @Override public void windowGainedFocus(WindowEvent e) { refresh = true; }
    @Override public void windowActivated(WindowEvent e) { refresh = true; }
  };

  ClientSurface(Component component) {
    this.component = component;
    graphicsField = field(component.getClass(), "graphics", Graphics.class);
    loggedInField = field(component.getClass(), "loggedIn", boolean.class);
    Method method;
    try {
      // getMethod only finds public methods, inherited ones included.
      method = component.getClass().getMethod("raiseWelcomeScreen");
    } catch (NoSuchMethodException ignored) {
      method = null;
    }
    redraw = method;
    // Fires every 16 ms, roughly 60 ticks a second, but does not run until start.
    timer = new Timer(16, e -> refresh());
  }

  /**
   * The type must match exactly. A field declared as Graphics2D is rejected, as is a final field
   * or a missing one.
   */
  private static Field field(Class<?> type, String name, Class<?> expected) {
    try {
      Field field = type.getField(name);
      return field.getType() == expected && !Modifier.isFinal(field.getModifiers()) ? field : null;
    } catch (NoSuchFieldException ignored) {
      return null;
    }
  }

  void start() {
    if (graphicsField == null) {
      component.repaint();
      return;
    }
    component.addComponentListener(bounds);
    component.addHierarchyBoundsListener(ancestors);
    component.addHierarchyListener(visibility);
    // Null if the component is not yet in a window. In that case only the component's own
    // listeners are attached.
    window = SwingUtilities.getWindowAncestor(component);
    if (window != null) {
      window.addComponentListener(bounds);
      window.addWindowListener(windowEvents);
      window.addWindowFocusListener(windowEvents);
    }
    timer.start();
    // Runs the first tick at once instead of waiting 16 ms.
    refresh();
  }

  private void refresh() {
    // While hidden, the flag stays set so the first visible tick does a full redraw.
    if (!component.isShowing()) {
      refresh = true;
      return;
    }
    try {
      // Field.get boxes the boolean, so Objects.equals compares the values.
      Object state = loggedInField == null ? null : loggedInField.get(component);
      boolean changed = !Objects.equals(loggedIn, state);
      // Detects the component writing some other Graphics into its field.
      boolean replaced = graphicsField.get(component) != graphics;
      // True only when a new frame was allocated. A 0x0 component before layout returns false and
      // leaves frame null, so the guard below skips the redraw.
      boolean resized = graphics.prepare(component.getWidth(), component.getHeight(),
          component.getBackground());
      // The full redraw runs only on a flagged event, a login-state change, a replaced field or a
      // new frame size, and waits until a first frame exists to draw into. Presenting the frame
      // happens on every tick either way.
      if ((refresh || changed || replaced || resized) && graphics.frame != null) {
        // Set before the redraw so the invoked method draws into the frame.
        graphicsField.set(component, graphics);
        loggedIn = state;
        refresh = false;
        // An exception thrown inside the method arrives wrapped in InvocationTargetException and
        // reaches the catch below.
        if (redraw != null) redraw.invoke(component);
        component.repaint();
      }
      graphics.present(component);
    } catch (ReflectiveOperationException error) {
      timer.stop();
      error.printStackTrace();
    }
  }

  /**
   * Removing listeners that were never added has no effect in AWT, so this also works after start
   * returned early.
   */
  void stop() {
    timer.stop();
    component.removeComponentListener(bounds);
    component.removeHierarchyBoundsListener(ancestors);
    component.removeHierarchyListener(visibility);
    if (window != null) {
      window.removeComponentListener(bounds);
      window.removeWindowListener(windowEvents);
      window.removeWindowFocusListener(windowEvents);
      window = null;
    }
  }

  /**
   * Releases the current frame's Graphics. If the timer still runs, a later resize makes prepare
   * allocate a new frame and Graphics.
   */
  void dispose() {
    graphics.dispose();
  }

  /**
   * The object installed in the component's field. Drawing goes to the current frame's Graphics
   * under this object's lock, which prepare also holds while it swaps frame and target.
   */
  private static final class SurfaceGraphics extends Graphics {
    private Graphics target;
    private BufferedImage frame;

    /**
     * Example: with an 800x600 frame and a component grown to 1024x768, a new RGB image is filled
     * with the background. The old content is copied to its top-left, so the remaining strip shows
     * the background until the next redraw. Non-positive or unchanged sizes return false.
     */
    synchronized boolean prepare(int width, int height, Color background) {
      if (width < 1 || height < 1) return false;
      if (frame != null && frame.getWidth() == width && frame.getHeight() == height) return false;
      BufferedImage next = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics fresh = next.getGraphics();
      fresh.setColor(background == null ? Color.BLACK : background);
      fresh.fillRect(0, 0, width, height);
      if (frame != null) fresh.drawImage(frame, 0, 0, null);
      // Only color and font carry over to the new target. Clip, translation and paint mode start
      // fresh.
      if (target != null) {
        fresh.setColor(target.getColor());
        fresh.setFont(target.getFont());
        target.dispose();
      }
      frame = next;
      target = fresh;
      return true;
    }

    synchronized void present(Component component) {
      if (frame == null) return;
      // Obtains a new native Graphics each tick and disposes it afterwards; it is null while the
      // component is not displayable.
      Graphics nativeGraphics = component.getGraphics();
      if (nativeGraphics == null) return;
      try {
        nativeGraphics.drawImage(frame, 0, 0, null);
      } finally {
        nativeGraphics.dispose();
      }
    }

    /**
     * These delegates need a target, which refresh guarantees by installing the wrapper only once
     * a frame exists. create returns a child of the current target, so it keeps drawing into that
     * frame's image even after a resize.
     */
    @Override public synchronized Graphics create() { return target.create(); }
    @Override public synchronized void translate(int x, int y) { target.translate(x, y); }
    @Override public synchronized Color getColor() { return target.getColor(); }
    @Override public synchronized void setColor(Color color) { target.setColor(color); }
    @Override public synchronized void setPaintMode() { target.setPaintMode(); }
    @Override public synchronized void setXORMode(Color color) { target.setXORMode(color); }
    @Override public synchronized Font getFont() { return target.getFont(); }
    @Override public synchronized void setFont(Font font) { target.setFont(font); }
    @Override public synchronized FontMetrics getFontMetrics(Font font) { return target.getFontMetrics(font); }
    @Override public synchronized Rectangle getClipBounds() { return target.getClipBounds(); }
    @Override public synchronized void clipRect(int x, int y, int w, int h) { target.clipRect(x, y, w, h); }
    @Override public synchronized void setClip(int x, int y, int w, int h) { target.setClip(x, y, w, h); }
    @Override public synchronized Shape getClip() { return target.getClip(); }
    @Override public synchronized void setClip(Shape clip) { target.setClip(clip); }
    @Override public synchronized void copyArea(int x, int y, int w, int h, int dx, int dy) { target.copyArea(x, y, w, h, dx, dy); }
    @Override public synchronized void drawLine(int x1, int y1, int x2, int y2) { target.drawLine(x1, y1, x2, y2); }
    @Override public synchronized void fillRect(int x, int y, int w, int h) { target.fillRect(x, y, w, h); }
    @Override public synchronized void clearRect(int x, int y, int w, int h) { target.clearRect(x, y, w, h); }
    @Override public synchronized void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { target.drawRoundRect(x, y, w, h, aw, ah); }
    @Override public synchronized void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { target.fillRoundRect(x, y, w, h, aw, ah); }
    @Override public synchronized void drawOval(int x, int y, int w, int h) { target.drawOval(x, y, w, h); }
    @Override public synchronized void fillOval(int x, int y, int w, int h) { target.fillOval(x, y, w, h); }
    @Override public synchronized void drawArc(int x, int y, int w, int h, int start, int angle) { target.drawArc(x, y, w, h, start, angle); }
    @Override public synchronized void fillArc(int x, int y, int w, int h, int start, int angle) { target.fillArc(x, y, w, h, start, angle); }
    @Override public synchronized void drawPolyline(int[] x, int[] y, int n) { target.drawPolyline(x, y, n); }
    @Override public synchronized void drawPolygon(int[] x, int[] y, int n) { target.drawPolygon(x, y, n); }
    @Override public synchronized void fillPolygon(int[] x, int[] y, int n) { target.fillPolygon(x, y, n); }
    @Override public synchronized void drawString(String text, int x, int y) { target.drawString(text, x, y); }
    @Override public synchronized void drawString(AttributedCharacterIterator text, int x, int y) { target.drawString(text, x, y); }
    @Override public synchronized boolean drawImage(Image image, int x, int y, ImageObserver observer) { return target.drawImage(image, x, y, observer); }
    @Override public synchronized boolean drawImage(Image image, int x, int y, int w, int h, ImageObserver observer) { return target.drawImage(image, x, y, w, h, observer); }
    @Override public synchronized boolean drawImage(Image image, int x, int y, Color bg, ImageObserver observer) { return target.drawImage(image, x, y, bg, observer); }
    @Override public synchronized boolean drawImage(Image image, int x, int y, int w, int h, Color bg, ImageObserver observer) { return target.drawImage(image, x, y, w, h, bg, observer); }
    @Override public synchronized boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) { return target.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer); }
    @Override public synchronized boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bg, ImageObserver observer) { return target.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bg, observer); }
    /**
     * The null check covers a dispose that arrives before any frame exists.
     */
    @Override public synchronized void dispose() { if (target != null) target.dispose(); }
  }
}
