/*
 * Shows a small modeless window with an animation and an elapsed-time clock while a conversation
 * is compacted. show builds the dialog only when there is a display and a showing owner. It starts
 * a Swing timer that repaints the animation and refreshes the clock about thirty times a second,
 * then returns the handle. close stops the timer and disposes the window; it is reached from the
 * Hide button, Escape, the window's close box or the caller. Squeeze draws a looping 2.6-second
 * animation computed from wall-clock time, so its frames do not depend on how regularly the timer
 * fires.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Duration;
import java.time.Instant;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * A small modeless window shown while a conversation is compacted, with an animation and the
 * elapsed time. The user can hide it.
 */
final class CompactingDialog {

	/**
	 * Period of the one timer that drives both the repaint and the clock.
	 */
	private static final int FRAME_MS = 33; // ~30 fps

	private final JDialog dialog;
	private final Squeeze squeeze = new Squeeze();
	private final JLabel clock = new JLabel();
	/**
	 * A Swing timer fires on the event thread, so tick may touch components directly.
	 */
	private final Timer frames = new Timer(FRAME_MS, e -> tick());
	/**
	 * Clock origin, taken when the dialog object is built, just before show starts the timer.
	 */
	private final Instant since = Instant.now();

	private CompactingDialog(Component over) {
		dialog = new JDialog(SwingUtilities.getWindowAncestor(over), Messages.tr("chat.compacting.title"));
		dialog.setModalityType(Dialog.ModalityType.MODELESS);
		// Closing is routed through close so the timer stops as well, not just the window.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		Dialogs.closeOnEscape(dialog, this::close);

		JLabel heading = new JLabel(Messages.tr("chat.compacting.heading"));
		Font font = UIManager.getFont("Label.font");
		if (font != null) {
			heading.setFont(font.deriveFont(Font.BOLD, font.getSize2D() + 1f));
		}
		Color muted = UIManager.getColor("Label.disabledForeground");
		JLabel detail = new JLabel(Messages.tr("chat.compacting.detail"));
		detail.setForeground(muted != null ? muted : Color.GRAY);
		clock.setForeground(muted != null ? muted : Color.GRAY);
		for (JComponent label : new JComponent[] { heading, detail, clock, squeeze }) {
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
		}

		JPanel body = new JPanel();
		body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
		body.setBorder(BorderFactory.createEmptyBorder(14, 20, 6, 20));
		body.add(squeeze);
		body.add(Box.createVerticalStrut(10));
		body.add(heading);
		body.add(Box.createVerticalStrut(4));
		body.add(detail);
		body.add(Box.createVerticalStrut(2));
		body.add(clock);

		JButton hide = new JButton(Messages.tr("chat.compacting.hide"));
		hide.setToolTipText(Messages.tr("chat.compacting.hide.tip"));
		hide.addActionListener(e -> close());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		buttons.add(hide);

		JPanel content = new JPanel(new BorderLayout());
		content.add(body, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		dialog.getRootPane().setDefaultButton(hide);

		// The clock text is set before pack so the label's first size already includes its text.
		updateClock();
		dialog.pack();
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(over);
	}

	/** Opens the window; returns {@code null} when headless or when {@code over} is missing or not showing. */
	static CompactingDialog show(Component over) {
		// Callers must handle null, because no window exists in these cases.
		if (Dialogs.isHeadless() || over == null || !over.isShowing()) {
			return null;
		}
		CompactingDialog shown = new CompactingDialog(over);
		shown.frames.start();
		shown.dialog.setVisible(true);
		return shown;
	}

	void close() {
		// The timer is stopped first so no tick runs against a disposed window.
		frames.stop();
		dialog.setVisible(false);
		dialog.dispose();
	}

	boolean isShowing() {
		return dialog.isVisible();
	}

	private void tick() {
		// The timer stops itself if the window was hidden by some other route.
		if (!dialog.isVisible()) {
			frames.stop();
			return;
		}
		squeeze.repaint();
		updateClock();
	}

	private void updateClock() {
		String text = WorkingIndicator.elapsed(Duration.between(since, Instant.now()));
		// The label is updated only when the formatted text differs, not on every frame.
		if (!text.equals(clock.getText())) {
			clock.setText(text);
		}
	}

	/** The compaction animation: lines squeeze into a summary block that glows, then the lines fade back in as the block fades out. */
	static final class Squeeze extends JComponent {
		private static final long serialVersionUID = 1L;
		/**
		 * Length of one loop in milliseconds; paint receives t from 0 to 1 within it.
		 */
		static final long CYCLE_MS = 2600L;
		// A few lines of differing length.
		private static final double[] LINES = { 0.92, 0.70, 0.84, 0.55, 0.96, 0.62, 0.78 };
		private static final int WIDTH = 220;
		private static final int LINE_HEIGHT = 5;
		private static final int GAP = 6;

		private final long started = System.currentTimeMillis();

		Squeeze() {
			// 7 × (5 + 6) + 6 = 83 px tall and 220 px wide. The size is fixed so BoxLayout cannot
			// stretch it.
			Dimension size = new Dimension(WIDTH, LINES.length * (LINE_HEIGHT + GAP) + 6);
			setPreferredSize(size);
			setMinimumSize(size);
			setMaximumSize(size);
			setOpaque(false);
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			// Works on a copy so the composite and hint changes do not leak into the caller's
			// Graphics.
			Graphics2D g = (Graphics2D) graphics.create();
			try {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// 3900 ms after start gives 1300 % 2600 / 2600 = 0.5.
				double t = ((System.currentTimeMillis() - started) % CYCLE_MS) / (double) CYCLE_MS;
				paint(g, t);
			} finally {
				g.dispose();
			}
		}

		private void paint(Graphics2D g, double t) {
			Color lines = muted();
			Color accent = accent();
			int width = getWidth();
			double middle = getHeight() / 2.0;
			// Phase 1: lines converge toward the middle and shrink to a block (0.15-0.55).
			double squeezed = ease(clamp((t - 0.15) / 0.40));
			// Phase 2: the block pulses faintly (0.55-0.85).
			double glow = t < 0.55 ? 0.0 : Math.sin(Math.PI * clamp((t - 0.55) / 0.30));
			// Phase 3: the summary fades out as the lines fade back in (0.82-1.0).
			double back = ease(clamp((t - 0.82) / 0.18));

			// In the last phase the lines are drawn unsqueezed at alpha back, and the summary at
			// full size at alpha 1 − back. At t = 0.91, back = ease(0.5) = 0.5 for both.
			if (back > 0.0) {
				g.setComposite(AlphaComposite.SrcOver.derive((float) back));
				drawLines(g, lines, width, middle, 0.0);
				g.setComposite(AlphaComposite.SrcOver.derive((float) (1.0 - back)));
				drawSummary(g, accent, width, middle, 1.0);
				return;
			}
			// Lines disappear once fully squeezed, which happens from t = 0.55.
			if (squeezed < 1.0) {
				drawLines(g, lines, width, middle, squeezed);
			}
			// The summary fades in over the last 40% of the squeeze. Its scale peaks at 1.12 when
			// the glow peaks, at t = 0.70.
			if (squeezed > 0.6) {
				double grown = clamp((squeezed - 0.6) / 0.4);
				g.setComposite(AlphaComposite.SrcOver.derive((float) grown));
				drawSummary(g, accent, width, middle, 1.0 + 0.12 * glow);
			}
		}

		private static void drawLines(Graphics2D g, Color color, int width, double middle, double squeezed) {
			g.setColor(color);
			// Total stack height 7 × 11 − 6 = 71 px, centred on middle.
			int span = LINES.length * (LINE_HEIGHT + GAP) - GAP;
			double top = middle - span / 2.0;
			for (int i = 0; i < LINES.length; i++) {
				double home = top + i * (LINE_HEIGHT + GAP);
				// Each line moves linearly from its home row to the centre row as squeezed goes
				// from 0 to 1.
				double y = home + (middle - LINE_HEIGHT / 2.0 - home) * squeezed;
				double share = LINES[i] + (0.60 - LINES[i]) * squeezed; // widths converge to the summary's
				// Widths use 8 px less than the component; at the preferred 220 px, the first line
				// at rest is 212 × 0.92 ≈ 195 px.
				double w = (width - 8) * share;
				int x = (int) Math.round((width - w) / 2.0);
				g.fillRoundRect(x, (int) Math.round(y), (int) Math.round(w), LINE_HEIGHT, LINE_HEIGHT, LINE_HEIGHT);
			}
		}

		private static void drawSummary(Graphics2D g, Color color, int width, double middle, double scale) {
			g.setColor(color);
			// At scale 1 the block is 60% of (width − 8) and 7 px tall, the width the lines
			// converge to, so the hand-off lines up. The arc equals the height, which gives fully
			// rounded ends.
			double w = (width - 8) * 0.60 * scale;
			double h = 7.0 * scale;
			int x = (int) Math.round((width - w) / 2.0);
			int y = (int) Math.round(middle - h / 2.0);
			g.fillRoundRect(x, y, (int) Math.round(w), (int) Math.round(h), (int) Math.round(h), (int) Math.round(h));
		}

		private static double clamp(double value) {
			return Math.max(0.0, Math.min(1.0, value));
		}

		private static double ease(double t) {
			// Smoothstep: 0 → 0, 0.5 → 0.5, 1 → 1, with zero slope at both ends.
			return t * t * (3.0 - 2.0 * t);
		}

		private static Color muted() {
			Color color = UIManager.getColor("Label.disabledForeground");
			return color != null ? color : Color.GRAY;
		}

		private static Color accent() {
			Color color = UIManager.getColor("Component.accentColor");
			// Fallback colour used when the look and feel defines no accent colour.
			return color != null ? color : new Color(0x4A, 0x88, 0xC7);
		}
	}
}
