package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.IntConsumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * A large, readable window for a parsed {@link DiffModel}.
 *
 * <p>Two views serve one model, both syntax-highlighted by
 * {@link CodeHighlighter}: a <strong>unified</strong> view (with a gutter and
 * word-level highlighting on changed lines) and a <strong>split</strong> view
 * (old and new side by side, aligned, with filler against whichever side is
 * short). Structure comes from the diff; colour from syntax - a deleted line
 * keeps its keywords instead of flattening to "deletion red".
 *
 * <ul>
 *   <li>Each block of changed lines is one <strong>change</strong>, numbered
 *       and counted (<kbd>3 / 9</kbd>), with <kbd>next</kbd> (F7 /
 *       Alt+&darr; / N) and <kbd>previous</kbd> (shift+F7 / Alt+&uarr; / P)
 *       that scroll it to a consistent point and mark it.
 *   <li>The copy popup has <em>Copy line</em>, which puts the right-clicked
 *       line on the clipboard bare.
 *   <li>Font size follows the menu shortcut (<kbd>+</kbd> / <kbd>-</kbd> /
 *       <kbd>0</kbd>). Control-scroll does the same.
 *   <li>Long lines scroll sideways in both views; in the split view the text
 *       slides inside each half while the gutters stay put.
 * </ul>
 */
final class DiffViewer {

   /** Remembered across sessions: the preferred layout. */
   private static final String SPLIT_KEY = "diffViewer.split";

   private DiffViewer() {
   }

   /** Opens a diff in a window over {@code over}'s. */
   static void show(Component over, String diff, String path) {
      if (Dialogs.isHeadless()) {
         return;
      }
      DiffModel model = DiffModel.parse(diff, path).finish(new CodeHighlighter(background()));
      if (model.isEmpty()) {
         return;
      }
      Window owner = SwingUtilities.getWindowAncestor(over);
      JDialog dialog = new JDialog(owner, Dialog.ModalityType.MODELESS);
      dialog.setTitle(title(model));
      dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

      Dimension size = size(owner);
      java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(DiffViewer.class);

      Page page = new Page(model, prefs, prefs.getBoolean(SPLIT_KEY, size.width >= 1100));

      JPanel content = new JPanel(new BorderLayout());
      content.add(page, BorderLayout.CENTER);
      content.add(hint(Messages.tr("chat.diff.hint")), BorderLayout.SOUTH);
      dialog.setContentPane(content);

      keys(dialog, () -> page.view, () -> page.view.step(1), () -> page.view.step(-1),
            () -> copy(model.unified()));

      dialog.setSize(size);
      dialog.setLocationRelativeTo(owner);
      dialog.setVisible(true);
      SwingUtilities.invokeLater(() -> {
         page.view.step(1);
         page.view.requestFocusInWindow();
      });
   }

   // --- the whole round's changes: a file list beside the diff ---------------

   /**
    * Opens every change made this round: the touched files in a list, the
    * selected file's diff beside it.
    */
   static void showChanges(Component over, AgentEvent.FilesChanged event) {
      if (Dialogs.isHeadless() || event.getFiles().isEmpty()) {
         return;
      }
      Window owner = SwingUtilities.getWindowAncestor(over);
      JDialog dialog = new JDialog(owner, Dialog.ModalityType.MODELESS);
      int count = event.count();
      dialog.setTitle(Messages.tr("chat.diff.changes.title", files(count)));
      dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

      Dimension size = size(owner);
      java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(DiffViewer.class);

      DefaultListModel<AgentEvent.ChangedFile> entries = new DefaultListModel<>();
      event.getFiles().forEach(entries::addElement);
      JList<AgentEvent.ChangedFile> list = new JList<>(entries);
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      list.setCellRenderer(new FileRenderer());

      JScrollPane listScroll = new JScrollPane(list);
      listScroll.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, tint(0.12f)));

      JPanel left = new JPanel(new BorderLayout());
      JLabel heading = new JLabel("<html><b>" + files(count) + "</b>&nbsp;&nbsp;&nbsp;"
            + stats(event.added(), event.removed()) + "</html>");
      heading.setBorder(BorderFactory.createEmptyBorder(9, 10, 9, 8));
      left.add(heading, BorderLayout.NORTH);
      left.add(listScroll, BorderLayout.CENTER);
      if (event.getMore() > 0) {
         JLabel more = new JLabel(Messages.tr("chat.diff.more", String.valueOf(event.getMore())));
         more.setForeground(muted());
         more.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 8));
         left.add(more, BorderLayout.SOUTH);
      }

      // The selected file's diff is loaded off the event thread; a newer
      // selection outdates any load still running.
      JPanel right = new JPanel(new BorderLayout());
      Shown shown = new Shown();
      Runnable load = () -> {
         AgentEvent.ChangedFile file = list.getSelectedValue();
         int ticket = ++shown.loading;
         shown.page = null;
         if (file == null) {
            return;
         }
         CodeHighlighter highlighter = new CodeHighlighter(background());
         Thread.ofVirtual().name("diff-" + file.getPath()).start(() -> {
            DiffModel model;
            String message = null;
            try {
               model = DiffModel.parse(TurnChanges.diff(event, file), file.getPath())
                     .finish(highlighter);
               if (model.isEmpty()) {
                  message = nothingToShow(file);
               }
            } catch (IOException | RuntimeException e) {
               // No diff could be produced for this file.
               model = null;
               message = Messages.tr("chat.diff.gone");
            }
            DiffModel found = model;
            String why = message;
            SwingUtilities.invokeLater(() -> {
               if (ticket != shown.loading || !dialog.isDisplayable()) {
                  return; // outdated by a newer selection, or the dialog is gone
               }
               right.removeAll();
               if (why != null) {
                  right.add(notice(file, why), BorderLayout.CENTER);
               } else {
                  Page page = new Page(found, prefs, prefs.getBoolean(SPLIT_KEY, size.width >= 1100));
                  shown.page = page;
                  right.add(page, BorderLayout.CENTER);
                  int landing = shown.landing;
                  SwingUtilities.invokeLater(() -> page.view.land(landing));
               }
               shown.landing = 1; // back to landing forward
               right.revalidate();
               right.repaint();
            });
         });
      };
      list.addListSelectionListener(e -> {
         if (!e.getValueIsAdjusting()) {
            load.run();
         }
      });

      JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
      split.setDividerLocation(Math.min(360, size.width / 3));
      split.setResizeWeight(0.0);
      split.setBorder(null);
      split.setContinuousLayout(true);

      JPanel content = new JPanel(new BorderLayout());
      content.add(split, BorderLayout.CENTER);
      content.add(hint(Messages.tr("chat.diff.changes.hint")), BorderLayout.SOUTH);
      dialog.setContentPane(content);

      // Next/previous walk the changes of the file on screen, and then on into
      // the neighbouring file.
      IntConsumer step = dir -> {
         Page page = shown.page;
         if (page != null && !page.view.atEdge(dir)) {
            page.view.step(dir);
            return;
         }
         int index = list.getSelectedIndex() + dir;
         if (index >= 0 && index < entries.size()) {
            shown.landing = dir;
            list.setSelectedIndex(index);
            list.ensureIndexIsVisible(index);
         } else if (page != null) {
            page.view.step(dir); // past either end: wrap within this file
         }
      };
      keys(dialog, () -> shown.page == null ? null : shown.page.view,
            () -> step.accept(1), () -> step.accept(-1),
            () -> {
               if (shown.page != null) {
                  copy(shown.page.model.unified());
               }
            });

      dialog.setSize(size);
      dialog.setLocationRelativeTo(owner);
      dialog.setVisible(true);
      list.setSelectedIndex(0);
      list.requestFocusInWindow();
   }

   /** Why a file has nothing to show here. */
   private static String nothingToShow(AgentEvent.ChangedFile file) {
      if (file.isBinary()) {
         return Messages.tr("chat.diff.not.text");
      }
      if ("R".equals(file.getStatus())) { // renamed and nothing else
         return Messages.tr("chat.diff.renamed", file.getOldPath());
      }
      if ("A".equals(file.getStatus()) || "D".equals(file.getStatus())) {
         return Messages.tr("chat.diff.empty");
      }
      return Messages.tr("chat.diff.mode");
   }

   /** The right-hand placeholder when a file has no text to diff. */
   private static JComponent notice(AgentEvent.ChangedFile file, String why) {
      JPanel panel = new JPanel(new BorderLayout());
      JLabel name = new JLabel("<html><b>" + MiniMarkdown.escape(fileName(file.getPath()))
            + "</b>&nbsp;&nbsp;<font color=\"" + hex(muted()) + "\">"
            + MiniMarkdown.escape(folderOf(file.getPath())) + "</font></html>");
      name.setBorder(BorderFactory.createEmptyBorder(9, 10, 9, 8));
      panel.add(name, BorderLayout.NORTH);
      JLabel label = new JLabel(why, SwingConstants.CENTER);
      label.setForeground(muted());
      panel.add(label, BorderLayout.CENTER);
      return panel;
   }

   private static String fileName(String path) {
      int slash = path.lastIndexOf('/');
      return slash < 0 ? path : path.substring(slash + 1);
   }

   private static String folderOf(String path) {
      int slash = path.lastIndexOf('/');
      return slash < 0 ? "" : path.substring(0, slash + 1);
   }

   /** Shared shape of the two diff windows: a comfortable share of the screen. */
   private static Dimension size(Window owner) {
      java.awt.Rectangle screen = owner != null && owner.isShowing() ? owner.getBounds()
            : new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
      return new Dimension(Math.max(720, (int) (screen.width * 0.80)),
            Math.max(460, (int) (screen.height * 0.80)));
   }

   private static JLabel hint(String text) {
      JLabel hint = new JLabel(text);
      hint.setForeground(muted());
      hint.setFont(hint.getFont().deriveFont(hint.getFont().getSize2D() - 1f));
      hint.setBorder(BorderFactory.createEmptyBorder(4, 10, 5, 10));
      return hint;
   }

   private static void keys(JDialog dialog, java.util.function.Supplier<DiffPane> view,
         Runnable next, Runnable previous, Runnable copyAll) {
      JRootPane root = dialog.getRootPane();
      key(root, "close", dialog::dispose,
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
      key(root, "next", next,
            KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK),
            KeyStroke.getKeyStroke(KeyEvent.VK_N, 0));
      key(root, "previous", previous,
            KeyStroke.getKeyStroke(KeyEvent.VK_F7, InputEvent.SHIFT_DOWN_MASK),
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK),
            KeyStroke.getKeyStroke(KeyEvent.VK_P, 0));
      int menu = Dialogs.menuShortcutMask();
      key(root, "in", () -> zoom(view, 1),
            KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, menu),
            KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, menu),
            KeyStroke.getKeyStroke(KeyEvent.VK_ADD, menu));
      key(root, "out", () -> zoom(view, -1),
            KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, menu),
            KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, menu));
      key(root, "actual", () -> zoom(view, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_0, menu));
      key(root, "copy", copyAll,
            KeyStroke.getKeyStroke(KeyEvent.VK_C, menu));
   }

   private static void zoom(java.util.function.Supplier<DiffPane> view, int steps) {
      DiffPane pane = view.get();
      if (pane != null) {
         pane.zoom(steps);
      }
   }

   /** One diff, toolbar and all - the unit the changes dialog swaps between. */
   private static final class Page extends JPanel {

      private static final long serialVersionUID = 1L;

      final DiffModel model;
      final DiffPane view;

      Page(DiffModel model, java.util.prefs.Preferences prefs, boolean split) {
         super(new BorderLayout());
         this.model = model;
         this.view = new DiffPane(model, split);

         JScrollPane scroll = new JScrollPane(view);
         scroll.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, tint(0.12f)));
         scroll.getViewport().setBackground(background());
         scroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
         // The canvas's layout depends on the viewport's width: redo it on resize.
         scroll.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
               view.revalidate();
               view.repaint();
            }
         });
         scroll.getVerticalScrollBar().setUnitIncrement(view.lineHeight());
         scroll.getHorizontalScrollBar().setUnitIncrement(view.charWidth() * 4);
         view.scroll = scroll;

         add(toolbar(model, view, prefs), BorderLayout.NORTH);
         add(scroll, BorderLayout.CENTER);
      }
   }

   /** The file list's rows: status, name and counts over the folder. */
   private static final class FileRenderer extends DefaultListCellRenderer {

      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean selected, boolean focused) {
         super.getListCellRendererComponent(list, value, index, selected, focused);
         if (value instanceof AgentEvent.ChangedFile file) {
            String status = file.getStatus() == null ? "?" : file.getStatus();
            Color statusColour = switch (status) {
               case "A" -> green();
               case "D" -> red();
               case "R", "C" -> accent();
               default -> foreground();
            };
            StringBuilder html = new StringBuilder("<html>")
                  .append("<font face=\"Monospaced\" color=\"").append(hex(statusColour))
                  .append("\"><b>").append(MiniMarkdown.escape(status)).append("</b></font>")
                  .append("&nbsp;&nbsp;")
                  .append(MiniMarkdown.escape(fileName(file.getPath())));
            if (!file.isBinary()) {
               html.append("&nbsp;&nbsp;").append(stats(file.getAdded(), file.getRemoved()));
            }
            // Marks files the agent edited.
            if (file.isAgent()) {
               html.append("&nbsp;&nbsp;<font color=\"").append(hex(muted())).append("\">\u00b7 ")
                     .append(Messages.tr("chat.diff.agent")).append("</font>");
            }
            String folder = folderOf(file.getPath());
            if (!folder.isEmpty()) {
               html.append("<br><font color=\"").append(hex(muted())).append("\">")
                     .append(MiniMarkdown.escape(folder)).append("</font>");
            }
            html.append("</html>");
            setText(html.toString());
            setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            setToolTipText((file.getOldPath() == null ? file.getPath()
                  : file.getOldPath() + " \u2192 " + file.getPath())
                  + (file.isAgent() ? Messages.tr("chat.diff.agent.tip") : ""));
         }
         return this;
      }
   }

   /** Mutable handles shared between the file list, the loader and the ticket. */
   private static final class Shown {
      /** The diff currently on the right, if one has loaded. */
      Page page;
      /** Outdates a load that lost to a newer selection. */
      int loading;
      /** How a freshly opened file should land: first change forward, last back. */
      int landing = 1;
   }

   private static String files(int n) {
      return n == 1 ? Messages.tr("chat.diff.files.one") : Messages.tr("chat.diff.files", String.valueOf(n));
   }

   private static String title(DiffModel model) {
      if (model.files.size() == 1) {
         DiffModel.FileDiff f = model.files.getFirst();
         return f.path.isEmpty() ? Messages.tr("chat.diff.title") : f.name() + " - " + f.path;
      }
      return Messages.tr("chat.diff.title.files", String.valueOf(model.files.size()));
   }

   // --- the toolbar: what the file is, how it is shown, how it is followed ---

   private static JComponent toolbar(DiffModel model, DiffPane view, java.util.prefs.Preferences prefs) {
      JPanel bar = new JPanel(new BorderLayout());
      bar.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 8));

      JLabel name = new JLabel();
      if (model.files.size() == 1) {
         DiffModel.FileDiff f = model.files.getFirst();
         String folder = f.path.length() > f.name().length()
               ? f.path.substring(0, f.path.length() - f.name().length()) : "";
         name.setText("<html><b>" + MiniMarkdown.escape(f.name().isEmpty() ? Messages.tr("chat.diff.title") : f.name())
               + "</b>" + (folder.isEmpty() ? "" : "&nbsp;&nbsp;<font color=\"" + hex(muted()) + "\">"
               + MiniMarkdown.escape(folder) + "</font>") + "&nbsp;&nbsp;&nbsp;"
               + stats(model.added(), model.removed()) + "</html>");
      } else {
         name.setText("<html><b>" + Messages.tr("chat.diff.files", String.valueOf(model.files.size())) + "</b>&nbsp;&nbsp;&nbsp;"
               + stats(model.added(), model.removed()) + "</html>");
      }
      bar.add(name, BorderLayout.CENTER);

      JPanel right = new JPanel(new FlowLayout(FlowLayout.TRAILING, 4, 0));
      right.setOpaque(false);

      JToggleButton unified = new JToggleButton(Messages.tr("chat.diff.unified"), !view.split);
      JToggleButton split = new JToggleButton(Messages.tr("chat.diff.split"), view.split);
      ButtonGroup group = new ButtonGroup();
      group.add(unified);
      group.add(split);
      unified.addActionListener(e -> {
         view.setSplit(false);
         prefs.putBoolean(SPLIT_KEY, false);
      });
      split.addActionListener(e -> {
         view.setSplit(true);
         prefs.putBoolean(SPLIT_KEY, true);
      });
      unified.setFocusable(false);
      split.setFocusable(false);
      right.add(unified);
      right.add(split);
      right.add(Box.createHorizontalStrut(10));

      JLabel position = new JLabel();
      position.setForeground(muted());
      position.setHorizontalAlignment(SwingConstants.CENTER);
      view.position = () -> position.setText(view.changes.isEmpty() ? ""
            : view.changes.size() == 1
                  ? Messages.tr("chat.diff.position.one", String.valueOf(view.current + 1))
                  : Messages.tr("chat.diff.position", String.valueOf(view.current + 1),
                        String.valueOf(view.changes.size())));
      JButton prev = toolButton("\u2191", Messages.tr("chat.diff.previous"), () -> view.step(-1));
      JButton next = toolButton("\u2193", Messages.tr("chat.diff.next"), () -> view.step(1));
      right.add(prev);
      right.add(position);
      right.add(next);
      right.add(Box.createHorizontalStrut(10));

      JButton copy = toolButton(Messages.tr("chat.diff.copy"), Messages.tr("chat.diff.copy.tip"), null);
      copy.addActionListener(e -> copyMenu(model, null).show(copy, 0, copy.getHeight()));
      right.add(copy);

      bar.add(right, BorderLayout.EAST);
      return bar;
   }

   private static String stats(int added, int removed) {
      return "<font color=\"" + hex(green()) + "\">+" + added + "</font>&nbsp;&nbsp;"
            + "<font color=\"" + hex(red()) + "\">\u2212" + removed + "</font>";
   }

   private static JButton toolButton(String text, String tip, Runnable action) {
      JButton button = new JButton(text);
      button.setToolTipText(tip);
      button.setFocusable(false);
      button.putClientProperty("JButton.buttonType", "toolBarButton");
      if (action != null) {
         button.addActionListener(e -> action.run());
      }
      return button;
   }

   // --- copying --------------------------------------------------------------

   /**
    * The copy menu: the whole diff, either side, and - when one was
    * right-clicked - the line itself, first.
    */
   private static JPopupMenu copyMenu(DiffModel model, String line) {
      JPopupMenu menu = new JPopupMenu();
      if (line != null) {
         menu.add(item(Messages.tr("chat.diff.copy.line"), () -> copy(line)));
         menu.addSeparator();
      }
      menu.add(item(Messages.tr("chat.diff.copy.diff"), () -> copy(model.unified())));
      menu.add(item(Messages.tr("chat.diff.copy.new"), () -> copy(model.side(true))));
      menu.add(item(Messages.tr("chat.diff.copy.old"), () -> copy(model.side(false))));
      return menu;
   }

   private static JMenuItem item(String text, Runnable action) {
      JMenuItem item = new JMenuItem(text);
      item.addActionListener(e -> action.run());
      return item;
   }

   private static void copy(String text) {
      try {
         java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
               .setContents(new java.awt.datatransfer.StringSelection(text), null);
      } catch (IllegalStateException ignored) {
         // The clipboard is unavailable right now; the copy is skipped.
      }
   }

   private static void key(JComponent root, String action, Runnable run, KeyStroke... keys) {
      for (KeyStroke key : keys) {
         root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, action);
      }
      root.getActionMap().put(action, new AbstractAction() {
         private static final long serialVersionUID = 1L;

         @Override
         public void actionPerformed(ActionEvent e) {
            run.run();
         }
      });
   }

   // --- colours: follow the theme ---------------------------------------------

   private static Color background() {
      Color c = UIManager.getColor("TextArea.background");
      return c != null ? c : Color.WHITE;
   }

   private static Color foreground() {
      Color c = UIManager.getColor("TextArea.foreground");
      return c != null ? c : Color.BLACK;
   }

   private static Color muted() {
      Color c = UIManager.getColor("Label.disabledForeground");
      return c != null ? c : Color.GRAY;
   }

   private static boolean dark() {
      Color b = background();
      return (b.getRed() * 299 + b.getGreen() * 587 + b.getBlue() * 114) / 1000 < 128;
   }

   private static Color green() {
      return dark() ? new Color(0x6A, 0xC0, 0x6A) : new Color(0x2E, 0x7D, 0x32);
   }

   private static Color red() {
      return dark() ? new Color(0xFF, 0x6B, 0x68) : new Color(0xC6, 0x28, 0x28);
   }

   private static Color accent() {
      Color c = UIManager.getColor("Component.accentColor");
      return c != null ? c : new Color(0x42, 0xA5, 0xF5);
   }

   /** The background nudged towards the foreground - theme-relative. */
   private static Color tint(float t) {
      return blend(background(), foreground(), t);
   }

   private static Color blend(Color a, Color b, float t) {
      return new Color(
            Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
            Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
            Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
   }

   private static String hex(Color c) {
      return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
   }

   // =========================================================================

   /** One display line: a file header, a unified line, or both sides of a split row. */
   private static final class Row {
      final DiffModel.FileDiff file;
      final DiffModel.Line left, right;

      Row(DiffModel.FileDiff file, DiffModel.Line left, DiffModel.Line right) {
         this.file = file;
         this.left = left;
         this.right = right;
      }

      /** A row with a removed/added line on either side. */
      boolean isChange() {
         return (left != null && left.kind != DiffModel.Kind.CONTEXT && left.kind != DiffModel.Kind.GAP)
               || (right != null && right.kind != DiffModel.Kind.CONTEXT && right.kind != DiffModel.Kind.GAP);
      }
   }

   /** The canvas: paints the model row by row, only the rows in view. */
   private static final class DiffPane extends JComponent implements Scrollable {

      private static final long serialVersionUID = 1L;

      private static final int PAD = 10;

      private final DiffModel model;
      private final java.util.List<Row> rows = new ArrayList<>();
      /** Indices into {@link #rows} where each change block starts. */
      final java.util.List<Integer> changes = new ArrayList<>();

      boolean split;
      int current = -1;
      /** Set by the toolbar: refreshes the shown position. */
      Runnable position = () -> { }; // replaced once the toolbar is built
      /** The scroll pane hosting this canvas, once placed in one - or none. */
      JScrollPane scroll;

      private Font font, bold;
      private FontMetrics fm;
      private int fontSize;
      private final int baseSize;

      private int digits;
      private int textWidth;

      private final Color background = DiffViewer.background();
      private final Color foreground = DiffViewer.foreground();
      private final Color muted = DiffViewer.muted();
      private final Color addedLine, removedLine, addedWord, removedWord;
      private final Color addedGutter, removedGutter, gutter;
      private final Color gapShade, filler;

      DiffPane(DiffModel model, boolean split) {
         this.model = model;
         this.split = split;

         Font base = UIManager.getFont("TextArea.font");
         baseSize = base == null ? 13 : base.getSize();
         fontSize = baseSize;

         Color green = DiffViewer.green();
         Color red = DiffViewer.red();
         // Quiet for the whole line; louder for the changed words inside it.
         addedLine = blend(background, green, DiffViewer.dark() ? 0.13f : 0.12f);
         removedLine = blend(background, red, DiffViewer.dark() ? 0.13f : 0.10f);
         addedWord = blend(background, green, DiffViewer.dark() ? 0.36f : 0.32f);
         removedWord = blend(background, red, DiffViewer.dark() ? 0.36f : 0.28f);
         addedGutter = blend(background, green, 0.20f);
         removedGutter = blend(background, red, 0.18f);
         gutter = DiffViewer.tint(0.035f);
         gapShade = blend(background, DiffViewer.accent(), 0.08f);
         filler = DiffViewer.tint(0.03f);

         setOpaque(true);
         setFocusable(true);
         setFont();
         layoutRows();

         java.awt.event.MouseAdapter mouse = new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
               popup(e);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
               popup(e);
            }

            @Override
            public void mouseWheelMoved(java.awt.event.MouseWheelEvent e) {
               // Control- or Command-scroll zooms.
               if ((e.getModifiersEx()
                     & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0) {
                  zoom(e.getWheelRotation() < 0 ? 1 : -1);
               } else if (scroll != null) {
                  // Otherwise the scroll pane scrolls as usual.
                  scroll.dispatchEvent(SwingUtilities.convertMouseEvent(DiffPane.this, e, scroll));
               }
            }
         };
         addMouseListener(mouse);
         addMouseWheelListener(mouse);

         addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
               // The split's two halves depend on the width: repaint only.
               repaint();
            }
         });
      }

      /** One row's height - the vertical scroll unit. */
      int lineHeight() {
         return fm.getHeight() + 2;
      }

      /** Width of one character. */
      int charWidth() {
         return fm.charWidth('m');
      }

      void setSplit(boolean split) {
         if (this.split == split) {
            return;
         }
         int keep = current;
         this.split = split;
         layoutRows();
         current = Math.min(keep, changes.size() - 1);
         if (current >= 0) {
            reveal(changes.get(current));
         }
         position.run();
      }

      /** Zooms the text: {@code 0} back to the font size the app shows. */
      void zoom(int steps) {
         fontSize = steps == 0 ? baseSize : Math.max(8, Math.min(40, fontSize + steps));
         setFont();
         layoutRows();
         if (scroll != null) {
            // The wheel steps by lines: keep one line per notch.
            scroll.getVerticalScrollBar().setUnitIncrement(lineHeight());
         }
      }

      private void setFont() {
         font = new Font(Font.MONOSPACED, Font.PLAIN, fontSize);
         bold = font.deriveFont(Font.BOLD);
         fm = getFontMetrics(font);
      }

      private void layoutRows() {
         rows.clear();
         changes.clear();

         int maxNumber = 0;
         int longest = 0;
         boolean many = model.files.size() > 1;
         for (DiffModel.FileDiff file : model.files) {
            if (many) {
               rows.add(new Row(file, null, null)); // the file header line
            }
            for (DiffModel.Line line : file.lines) {
               maxNumber = Math.max(maxNumber, Math.max(line.oldNumber, line.newNumber));
               longest = Math.max(longest, fm.stringWidth(line.text));
            }
            if (split) {
               splitRows(file);
            } else {
               file.lines.forEach(line -> rows.add(new Row(file, line, null)));
            }
         }
         // A change is a maximal run of rows that carry one: that is the unit
         // next/previous lands on.
         for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).isChange() && (i == 0 || !rows.get(i - 1).isChange())) {
               changes.add(i);
            }
         }

         digits = maxNumber == 0 ? 0 : Math.max(3, String.valueOf(maxNumber).length());
         textWidth = longest;
         revalidate();
         repaint();
      }

      /**
       * Lays out one file side by side: each run of removals and additions is
       * paired, partner to partner, and a line without one gets filler
       * opposite.
       */
      private void splitRows(DiffModel.FileDiff file) {
         java.util.List<DiffModel.Line> lines = file.lines;
         int i = 0;
         while (i < lines.size()) {
            DiffModel.Line line = lines.get(i);
            if (line.kind == DiffModel.Kind.CONTEXT || line.kind == DiffModel.Kind.GAP) {
               rows.add(new Row(file, line, line));
               i++;
               continue;
            }
            java.util.List<DiffModel.Line> minus = new ArrayList<>();
            java.util.List<DiffModel.Line> plus = new ArrayList<>();
            while (i < lines.size() && (lines.get(i).kind == DiffModel.Kind.REMOVED
                  || lines.get(i).kind == DiffModel.Kind.ADDED)) {
               (lines.get(i).kind == DiffModel.Kind.REMOVED ? minus : plus).add(lines.get(i));
               i++;
            }
            for (int j = 0, k = 0; j < minus.size() || k < plus.size(); ) {
               DiffModel.Line out = j < minus.size() ? minus.get(j) : null;
               DiffModel.Line in = k < plus.size() ? plus.get(k) : null;
               if (out != null && in != null && (out.partner == in
                     || (out.partner == null && in.partner == null))) {
                  rows.add(new Row(file, out, in));
                  j++;
                  k++;
               } else if (out != null && out.partner == null) {
                  rows.add(new Row(file, out, null));
                  j++;
               } else if (in != null && in.partner == null) {
                  rows.add(new Row(file, null, in));
                  k++;
               } else if (out != null) {
                  rows.add(new Row(file, out, null));
                  j++;
               } else {
                  rows.add(new Row(file, null, in));
                  k++;
               }
            }
         }
      }

      // --- navigation -------------------------------------------------------

      /** True when stepping {@code direction} from here has nowhere to go. */
      boolean atEdge(int direction) {
         return changes.isEmpty() || (direction > 0 ? current >= changes.size() - 1 : current <= 0);
      }

      /** Lands on this file's first (forward) or last (backward) change. */
      void land(int direction) {
         current = direction < 0 ? changes.size() : -1;
         if (direction < 0 && !changes.isEmpty()) {
            step(-1);
         } else {
            step(1);
         }
         requestFocusInWindow();
      }

      /** Moves to the next ({@code +1}) or previous ({@code -1}) change. */
      void step(int direction) {
         if (changes.isEmpty()) {
            position.run();
            return;
         }
         current = current < 0 ? 0 : Math.floorMod(current + direction, changes.size());
         reveal(changes.get(current));
         position.run();
         repaint();
      }

      /** Scrolls row {@code row} to a third of the way down the viewport. */
      private void reveal(int row) {
         if (scroll == null) {
            return;
         }
         JViewport viewport = scroll.getViewport();
         int y = Math.max(0, row * lineHeight() - viewport.getExtentSize().height / 3);
         // Never past the end of the document.
         y = Math.min(y, Math.max(0, getPreferredSize().height - viewport.getExtentSize().height));
         viewport.setViewPosition(new Point(viewport.getViewPosition().x, y));
      }

      // --- copying from the model -------------------------------------------

      private void popup(java.awt.event.MouseEvent e) {
         if (!e.isPopupTrigger()) {
            return;
         }
         requestFocusInWindow();
         // Offer the line under the pointer first: on a split view the half
         // you clicked is the line you mean.
         int row = e.getY() / lineHeight();
         String line = null;
         if (row >= 0 && row < rows.size()) {
            Row r = rows.get(row);
            DiffModel.Line picked = split && e.getX() >= shift() + half() ? r.right : r.left;
            if (picked == null) {
               picked = split ? (r.left != null ? r.left : r.right) : null;
            }
            if (picked != null && picked.kind != DiffModel.Kind.GAP) {
               line = picked.text;
            }
         }
         copyMenu(model, line).show(this, e.getX(), e.getY());
      }

      // --- geometry ---------------------------------------------------------

      /** Width of one line-number gutter. */
      private int gutterWidth() {
         return digits == 0 ? 0 : digits * charWidth() + 10;
      }

      /** Where the +/- sign sits, relative to a half's left edge. */
      private int markerX() {
         return split ? gutterWidth() : gutterWidth() * 2;
      }

      private int textX() {
         return markerX() + charWidth() * 2 + 4;
      }

      private int viewWidth() {
         return scroll == null ? getWidth() : scroll.getViewport().getExtentSize().width;
      }

      /** Each side of a split view: the viewport's half, but never less than a line needs. */
      private int half() {
         return Math.max(viewWidth() / 2, textX() + charWidth() * 20);
      }

      /** How far the split view's text can slide: the widest line past its half. */
      private int overflow() {
         return Math.max(0, textX() + textWidth + PAD + 10 - half());
      }

      /** How far the split view's text is slid right now. */
      private int shift() {
         return split && scroll != null
               ? Math.max(0, Math.min(overflow(), scroll.getViewport().getViewPosition().x)) : 0;
      }

      @Override
      public Dimension getPreferredSize() {
         // Fixed halves: the unified view scrolls sideways, and the split view
         // slides its text - in both, a long line is reachable.
         int width = split ? half() * 2 + overflow() : textX() + textWidth + PAD + 10;
         return new Dimension(width, rows.size() * lineHeight() + 4);
      }

      @Override
      public Dimension getPreferredScrollableViewportSize() {
         return getPreferredSize();
      }

      @Override
      public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
         // Horizontally a unit is a group of characters.
         return orientation == SwingConstants.VERTICAL ? lineHeight() : charWidth() * 4;
      }

      @Override
      public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
         return orientation == SwingConstants.VERTICAL ? visible.height - lineHeight() : visible.width / 2;
      }

      @Override
      public boolean getScrollableTracksViewportWidth() {
         // Stretch only to fill a viewport wider than the document.
         return getParent() != null && getParent().getWidth() > getPreferredSize().width;
      }

      @Override
      public boolean getScrollableTracksViewportHeight() {
         return getParent() != null && getParent().getHeight() > getPreferredSize().height;
      }

      // --- painting ---------------------------------------------------------

      @Override
      protected void paintComponent(Graphics graphics) {
         Graphics2D g = (Graphics2D) graphics.create();
         try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Rectangle clip = g.getClipBounds();
            g.setColor(background);
            g.fillRect(clip.x, clip.y, clip.width, clip.height);

            int lineHeight = lineHeight();
            int first = Math.max(0, clip.y / lineHeight);
            int last = Math.min(rows.size() - 1, (clip.y + clip.height) / lineHeight);
            int[] currentRows = currentRange();

            int shift = shift();
            int half = half();
            int rightWidth = Math.max(half, viewWidth() - half);

            for (int i = first; i <= last; i++) {
               Row row = rows.get(i);
               int y = i * lineHeight;
               if (row.left == null && row.right == null) {
                  paintFile(g, row.file, shift, y);
               } else if (split) {
                  // Both halves follow the view, their text sliding by the
                  // same shift inside its own frame.
                  paintSide(g, row.left, shift, half, y, true, shift);
                  paintSide(g, row.right, shift + half, rightWidth, y, false, shift);
                  // The seam between the halves.
                  g.setColor(tint(0.14f));
                  g.drawLine(shift + half, y, shift + half, y + lineHeight);
               } else {
                  paintSide(g, row.left, 0, getWidth(), y, false, 0);
               }

               // The current change: a band at the left edge, nothing more.
               if (i >= currentRows[0] && i < currentRows[1]) {
                  g.setColor(accent());
                  g.fillRect(shift, y, 3, lineHeight);
               }
            }
         } finally {
            g.dispose();
         }
      }

      /** The current change block as {@code [first row, last row)}. */
      private int[] currentRange() {
         if (current < 0 || current >= changes.size()) {
            return new int[] {-1, -1};
         }
         int from = changes.get(current);
         int to = from;
         while (to < rows.size() && rows.get(to).isChange()) {
            to++;
         }
         return new int[] {from, to};
      }

      private void paintFile(Graphics2D g, DiffModel.FileDiff file, int shift, int y) {
         int height = lineHeight();
         g.setColor(tint(0.09f));
         g.fillRect(0, y, getWidth(), height);
         g.setColor(tint(0.18f));
         g.drawLine(0, y, getWidth(), y);

         int baseline = y + (height - fm.getHeight()) / 2 + fm.getAscent();
         g.setFont(bold);
         g.setColor(foreground);
         int x = shift + PAD;
         g.drawString(file.path, x, baseline);
         x += g.getFontMetrics().stringWidth(file.path) + charWidth() * 2;
         g.setFont(font);
         g.setColor(DiffViewer.green());
         g.drawString("+" + file.added, x, baseline);
         x += fm.stringWidth("+" + file.added) + charWidth();
         g.setColor(DiffViewer.red());
         g.drawString("\u2212" + file.removed, x, baseline);
      }

      /**
       * Paints one half of a row: its background, line numbers and +/- sign on
       * the frame, and the sliding text inside a clip.
       *
       * @param shift how far the text is slid; {@code 0} draws it unshifted
       */
      private void paintSide(Graphics2D g, DiffModel.Line line, int x, int width, int y,
            boolean oldSide, int shift) {
         int lineHeight = lineHeight();
         int baseline = y + (lineHeight - fm.getHeight()) / 2 + fm.getAscent();
         g.setFont(font);

         if (line == null) { // the short side of an uneven hunk
            g.setColor(filler);
            g.fillRect(x, y, width, lineHeight);
            g.setColor(tint(0.07f));
            Shape save = g.getClip();
            g.clipRect(x, y, width, lineHeight);
            for (int start = x - lineHeight; start < x + width; start += 8) {
               g.drawLine(start, y + lineHeight, start + lineHeight, y);
            }
            g.setClip(save);
            return;
         }

         if (line.kind == DiffModel.Kind.GAP) {
            g.setColor(gapShade);
            g.fillRect(x, y, width, lineHeight);
            g.setColor(muted);
            int number = oldSide ? line.oldNumber : line.newNumber;
            String gap = "\u22ef" + (number > 0 ? "  " + Messages.tr("chat.diff.line", String.valueOf(number)) : "")
                  + (line.text.isEmpty() ? "" : "   " + line.text);
            g.drawString(gap, x + markerX() + 4, baseline);
            return;
         }

         boolean added = line.kind == DiffModel.Kind.ADDED;
         boolean removed = line.kind == DiffModel.Kind.REMOVED;

         // Line background, then the gutters, which stay put under the text.
         Color lineShade = added ? addedLine : removed ? removedLine : null;
         if (lineShade != null) {
            g.setColor(lineShade);
            g.fillRect(x, y, width, lineHeight);
         }
         Color gutterShade = added ? addedGutter : removed ? removedGutter : gutter;
         if (digits > 0) {
            g.setColor(gutterShade);
            g.fillRect(x, y, split ? gutterWidth() : gutterWidth() * 2, lineHeight);
            g.setColor(muted);
            if (split) {
               number(g, oldSide ? line.oldNumber : line.newNumber, x, baseline);
            } else {
               number(g, line.oldNumber, x, baseline);
               number(g, line.newNumber, x + gutterWidth(), baseline);
            }
         }

         if (line.kind != DiffModel.Kind.CONTEXT) {
            g.setFont(bold);
            g.setColor(added ? DiffViewer.green() : DiffViewer.red());
            g.drawString(added ? "+" : "\u2212", x + markerX() + charWidth() / 2, baseline);
            g.setFont(font);
         }

         int textX = x + textX() - shift;
         Shape save = g.getClip();
         if (split) {
            // The text slides inside its own frame: it must not smear over the
            // gutter or bleed into the half beside it.
            g.clipRect(x + textX() - 2, y, width - textX() + 2, lineHeight);
         }

         // Word-level emphasis, behind the syntax colours.
         if (!line.changes.isEmpty()) {
            g.setColor(added ? addedWord : removedWord);
            for (int[] range : line.changes) {
               int from = Math.min(range[0], line.text.length());
               int to = Math.min(range[1], line.text.length());
               int left = textX + fm.stringWidth(line.text.substring(0, from));
               int right = textX + fm.stringWidth(line.text.substring(0, to));
               g.fillRoundRect(left - 1, y + 1, Math.max(3, right - left + 2), lineHeight - 2, 5, 5);
            }
         }

         if (line.tokens == null) {
            g.setColor(foreground);
            g.drawString(line.text, textX, baseline);
         } else {
            int at = textX;
            for (CodeHighlighter.Token token : line.tokens) {
               g.setColor(token.getColour() == null ? foreground : Color.decode(token.getColour()));
               g.drawString(token.getText(), at, baseline);
               at += fm.stringWidth(token.getText());
            }
         }
         g.setClip(save);
      }

      private void number(Graphics2D g, int value, int x, int baseline) {
         if (value <= 0) {
            return;
         }
         String s = String.valueOf(value);
         g.drawString(s, x + gutterWidth() - 5 - fm.stringWidth(s), baseline);
      }
   }
}
