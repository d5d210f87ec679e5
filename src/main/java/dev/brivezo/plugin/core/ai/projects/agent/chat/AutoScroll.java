package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Middle-click auto-scroll: press the wheel inside the viewport and the transcript flows, in the
 * direction and at the speed the pointer is held away from where the click landed.
 *
 * <p>Only a view taller than its viewport starts a scroll -- see {@link #scrollable()}. Speed grows
 * with the distance past a dead zone, and a fraction of a pixel carries across ticks so slow offsets
 * still move.
 *
 * <p>Presses are seen through a toolkit listener, before the view handles them; it is registered only
 * while the pane is displayable -- see {@link #listen}.
 *
 * <p>The scroll ends on any further press, a wheel turn, a key press, releasing the middle button after
 * moving past the dead zone, or when the pane is no longer showing or there is no active window.
 */
final class AutoScroll
{

  private static final int DEAD_ZONE = 10;

  private final JScrollPane scroll;
  private final Supplier<Color> base;
  private final Supplier<Color> accent;
  private final Mark mark = new Mark();
  private final Timer timer = new Timer(15, _ -> tick()); // 15ms per tick while scrolling
  private final AWTEventListener mouse = this::mouse;
  private final KeyEventDispatcher keys = this::key;
  private boolean listening;

  private Point anchor;
  private boolean moved;
  private double carry;
  private long handled;

  AutoScroll(JScrollPane scroll, Supplier<Color> base, Supplier<Color> accent)
  {
    this.scroll = scroll;
    this.base = base;
    this.accent = accent;
    scroll.add(mark, 0);
    mark.setVisible(false);
    scroll.addHierarchyListener(e ->
    {
      if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0)
      {
        listen(scroll.isDisplayable());
      }
    });
    listen(scroll.isDisplayable());
  }

  /** Registers the toolkit mouse listener only while the pane is displayable. */
  private void listen(boolean on)
  {
    if (on == listening)
    {
      return;
    }
    this.listening = on;
    if (on)
    {
      Toolkit.getDefaultToolkit().addAWTEventListener(mouse,
          AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
      return;
    }
    stop();
    Toolkit.getDefaultToolkit().removeAWTEventListener(mouse);
  }

  /**
   * Sees every press, release and wheel turn: a middle press inside the viewport starts a scroll, and
   * any press or wheel turn while one runs stops it.
   */
  private void mouse(AWTEvent event)
  {
    if (!(event instanceof MouseEvent e))
    {
      return;
    }
    switch (e.getID())
    {
      case MouseEvent.MOUSE_PRESSED ->
      {
        if (e.getWhen() == handled)
        {
          // The same press delivered again.
          return;
        }
        if (anchor != null)
        {
          // Any press stops the scroll.
          this.handled = e.getWhen();
          stop();
          break;
        }
        else if (e.getButton() == MouseEvent.BUTTON2
            && e.getSource() instanceof Component source
            && SwingUtilities.isDescendingFrom(source, scroll.getViewport())
            && scrollable())
        {
          this.handled = e.getWhen();
        }
        else
        {
          break;
        }
        e.consume();
        start(e.getLocationOnScreen());
      }

      case MouseEvent.MOUSE_RELEASED ->
      {
        // A press held and dragged ends where the button comes up; a plain click keeps scrolling.
        if (anchor != null && e.getButton() == MouseEvent.BUTTON2 && moved)
        {
          stop();
        }
      }

      case MouseEvent.MOUSE_WHEEL ->
      {
        stop();
      }

      default ->
      {
      }
    }
  }

  /**
   * Any key press ends a running scroll; Escape is swallowed, other keys are passed on.
   */
  private boolean key(KeyEvent event)
  {
    if (anchor == null || event.getID() != KeyEvent.KEY_PRESSED)
    {
      return false;
    }
    stop();
    return event.getKeyCode() == KeyEvent.VK_ESCAPE;
  }

  /** Whether the view is taller than the viewport, so there is something to scroll. */
  private boolean scrollable()
  {
    JViewport viewport = scroll.getViewport();
    Component view = viewport.getView();
    return view != null && view.getHeight() > viewport.getExtentSize().height;
  }

  private void start(Point at)
  {
    this.anchor = at;
    this.moved = false;
    this.carry = 0;
    this.mark.direction = 0;
    mark.setBounds(0, 0, scroll.getWidth(), scroll.getHeight());
    mark.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    mark.setVisible(true);
    mark.repaint();
    KeyboardFocusManager.getCurrentKeyboardFocusManager()
        .addKeyEventDispatcher(keys);
    timer.start();
  }

  private void stop()
  {
    if (anchor == null)
    {
      return;
    }
    this.anchor = null;
    timer.stop();
    KeyboardFocusManager.getCurrentKeyboardFocusManager()
        .removeKeyEventDispatcher(keys);
    mark.setVisible(false);
  }

  private void tick()
  {
    PointerInfo pointer = MouseInfo.getPointerInfo();
    KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    if (!scroll.isShowing() || pointer == null || focus.getActiveWindow() == null)
    {
      stop();
      return;
    }
    if (mark.getWidth() != scroll.getWidth() || mark.getHeight() != scroll.getHeight())
    {
      mark.setBounds(0, 0, scroll.getWidth(), scroll.getHeight());
    }

    Point at = pointer.getLocation();
    int dy = at.y - anchor.y;
    if (Math.abs(at.x - anchor.x) > DEAD_ZONE || Math.abs(dy) > DEAD_ZONE)
    {
      // Past the dead zone in either axis: the press became a drag, so its release ends the scroll.
      moved = true;
    }
    int distance = Math.abs(dy) - DEAD_ZONE;
    int direction = distance > 0 ? Integer.signum(dy) : 0;
    if (direction != mark.direction)
    {
      mark.direction = direction;
      mark.setCursor(Cursor.getPredefinedCursor(switch (direction)
      {
        case -1 -> Cursor.N_RESIZE_CURSOR;
        case 1 -> Cursor.S_RESIZE_CURSOR;
        default -> Cursor.MOVE_CURSOR;
      }));
      mark.repaint();
    }
    if (direction == 0)
    {
      this.carry = 0; // no momentum through the dead zone
      return;
    }

    // Speed grows linearly and quadratically with the distance; the fraction carries to the next tick.
    carry += direction * (distance / 8.0 + (double) distance * distance / 1000.0);
    int step = (int) carry;
    this.carry -= step;
    if (step == 0)
    {
      return;
    }
    JViewport viewport = scroll.getViewport();
    Component view = viewport.getView();
    int last = Math.max(0, view.getHeight() - viewport.getExtentSize().height);
    int shown = viewport.getViewPosition().y;
    int moved = Math.clamp((long) shown + step, 0, last);
    if (moved != shown)
    {
      viewport.setViewPosition(new Point(0, moved)); // 0 stays: this scrolls, it does not pan
    }
  }

  /**
   * The anchor mark drawn where the middle click landed. It covers the whole pane while a scroll runs;
   * its empty mouse listener keeps presses from reaching the view beneath.
   */
  private final class Mark extends JComponent
  {

    private static final long serialVersionUID = 1L;

    private static final int SIZE = 30;

    int direction; // -1 up, 1 down, 0 still: which arrow is drawn at full strength

    Mark()
    {
      setOpaque(false);
      addMouseListener(new MouseAdapter()
      {});
    }

    @Override
    protected void paintComponent(Graphics graphics)
    {
      if (AutoScroll.this.anchor == null)
      {
        return;
      }
      Point at = new Point(AutoScroll.this.anchor);
      SwingUtilities.convertPointFromScreen(at, this);
      Graphics2D g = (Graphics2D) graphics.create();
      try
      {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int x = at.x - SIZE / 2;
        int y = at.y - SIZE / 2;
        // Filled with the base colour, outlined and marked with the accent.
        Color fill = AutoScroll.this.base.get();
        Color line = AutoScroll.this.accent.get();
        g.setColor(fill);
        g.fillOval(x, y, SIZE, SIZE);
        g.setColor(line);
        g.setStroke(new BasicStroke(1.4f)); // thin ring
        g.drawOval(x, y, SIZE - 1, SIZE - 1);
        arrow(g, at.x, at.y - 8, -1, direction == -1 ? line : faint(line, fill));
        arrow(g, at.x, at.y + 8, 1, direction == 1 ? line : faint(line, fill));
        g.setColor(line);
        g.fillOval(at.x - 2, at.y - 2, 4, 4);
      }
      finally
      {
        g.dispose();
      }
    }

    private static void arrow(Graphics2D g, int x, int tip, int way, Color color)
    {
      g.setColor(color);
      int length = 5;
      int back = tip - way * length;
      g.fillPolygon(new int[]
      {x - length, x, x + length}, new int[]
      {back, tip, back}, 3);
    }

    private static Color faint(Color line, Color fill)
    {
      return new Color(
          (line.getRed()   + fill.getRed())   / 2,
          (line.getGreen() + fill.getGreen()) / 2,
          (line.getBlue()  + fill.getBlue())  / 2);
    }
  }
}
