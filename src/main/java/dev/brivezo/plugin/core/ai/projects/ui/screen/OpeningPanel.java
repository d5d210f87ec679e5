package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * What a project shows while its agents are starting, one after another.
 */
final class OpeningPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel title = new JLabel();
	private final JProgressBar bar = new JProgressBar();
	private final JLabel detail = new JLabel(" ");

	OpeningPanel(String projectName) {
		super(new GridBagLayout()); // centres the card
		JPanel card = new JPanel();
		card.setLayout(new BoxLayout(card, BoxLayout.PAGE_AXIS));
		card.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(
						UIManager.getColor("Component.borderColor") == null
								? getForeground() : UIManager.getColor("Component.borderColor")),
				BorderFactory.createEmptyBorder(20, 28, 20, 28)));

		title.setText(Messages.tr("screen.opening.title", projectName));
		// A slightly larger heading.
		title.setFont(title.getFont().deriveFont(title.getFont().getSize2D() + 3f));
		title.setAlignmentX(Component.LEFT_ALIGNMENT);

		bar.setIndeterminate(true);
		bar.setPreferredSize(new java.awt.Dimension(360, bar.getPreferredSize().height));
		bar.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, bar.getPreferredSize().height));
		bar.setAlignmentX(Component.LEFT_ALIGNMENT);
		detail.setAlignmentX(Component.LEFT_ALIGNMENT);
		detail.setForeground(UIManager.getColor("Label.disabledForeground"));

		card.add(title);
		card.add(Box.createVerticalStrut(12));
		card.add(bar);
		card.add(Box.createVerticalStrut(8));
		card.add(detail);
		add(card);
	}

	/** {@code done} starts at zero; shown as "agent N of M". */
	void opening(int done, int total, String agentName) {
		bar.setIndeterminate(false);
		bar.setMaximum(Math.max(1, total));
		bar.setValue(done);
		detail.setText(Messages.tr("screen.opening.agent", String.valueOf(done + 1),
				String.valueOf(total), agentName));
		paintNow();
	}

	/**
	 * Paints the panel right away, so the progress reaches the screen before
	 * a blocking step.
	 *
	 * <p>validate() alone only lays out and repaint() only queues a paint, so
	 * this calls paintImmediately() directly.</p>
	 */
	void paintNow() {
		if (!isShowing()) {
			return;
		}
		// Lay out first so longer text is not clipped.
		JRootPane top = SwingUtilities.getRootPane(this);
		if (top != null) {
			top.validate();
		} else {
			validate();
		}
		paintImmediately(0, 0, getWidth(), getHeight());
	}

	String detailText() {
		return detail.getText();
	}
}
