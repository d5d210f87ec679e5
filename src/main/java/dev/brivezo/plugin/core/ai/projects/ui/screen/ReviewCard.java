/*
 * Turns one ReviewFindings into a panel that has a heading, an optional tests line, a body and a
 * row of buttons. The body holds one pre-ticked checkbox per finding, or the read-only reply when
 * there are no findings and the review is not clean. The Send button hands chosen() to the fix
 * callback. chosen() maps each ticked checkbox back, by its position, to the finding's line.
 * updateSend keeps Send enabled only while something is ticked, or when there are no findings at
 * all.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.review.ReviewFindings;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

/**
 * A reviewer's result: findings to tick and send to the author, or the
 * reviewer's reply when there are none.
 */
final class ReviewCard extends JPanel {

	private static final long serialVersionUID = 1L;

	/** How tall the body grows before it scrolls instead. */
	private static final int MAX_HEIGHT = 260;

	/**
	 * One checkbox per finding, in the same order as findings.findings(), so index i here is
	 * finding i in chosen() and tick(); empty when there are no findings.
	 */
	private final transient List<JCheckBox> ticks = new ArrayList<>();
	private final transient ReviewFindings findings;
	private final JButton send;

	ReviewCard(String reviewer, String author, ReviewFindings findings, boolean failed,
			Consumer<List<String>> fix, Runnable dismiss, Runnable open) {
		super(new BorderLayout(0, 4));
		this.findings = findings;
		setOpaque(false);
		// Rules above and below, with a little padding inside them.
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 1, 0, UIManager.getColor("Separator.foreground")),
				BorderFactory.createEmptyBorder(4, 0, 4, 0)));

		// The heading checks failed first, then the count, then clean: a failed review with 3
		// findings still says it failed.
		int count = findings.findings().size();
		JLabel heading = Glyphs.decorate(new JLabel(), Glyphs.PERMISSION, Messages.tr("screen.review.heading", reviewer,
				failed ? Messages.tr("screen.review.failed")
				: count > 0 ? Messages.tr(count == 1 ? "screen.review.finding" : "screen.review.findings", String.valueOf(count))
				: findings.clean() ? Messages.tr("screen.review.clean") : Messages.tr("screen.review.read.reply")));
		// The heading carries the reviewer's name, so it is shown as literal text.
		heading.putClientProperty("html.disable", Boolean.TRUE);
		heading.setFont(heading.getFont().deriveFont(Font.BOLD));
		JPanel top = new JPanel(new GridLayout(0, 1));
		top.setOpaque(false);
		top.add(heading);
		if (findings.tests() != null) {
			JLabel tests = new JLabel(Messages.tr("screen.review.tests", findings.tests()));
			tests.putClientProperty("html.disable", Boolean.TRUE);
			top.add(tests);
		}
		add(top, BorderLayout.NORTH);

		JPanel body = new JPanel();
		body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
		body.setOpaque(false);
		if (count > 0) {
			for (ReviewFindings.Finding finding : findings.findings()) {
				JCheckBox tick = new JCheckBox("[" + finding.severity() + "] " + finding.text(), true);
				// Finding text is shown as it is, never rendered as HTML.
				tick.putClientProperty("html.disable", Boolean.TRUE);
				tick.setOpaque(false);
				tick.setToolTipText(finding.text());
				tick.addActionListener(e -> updateSend());
				ticks.add(tick);
				body.add(tick);
			}
		} else if (!findings.clean()) {
			// A blank reply is replaced by a stock message so the area is not empty.
			JTextArea reply = new JTextArea(findings.reply().isBlank() ? Messages.tr("screen.review.said.nothing") : findings.reply(), 6, 60);
			reply.setEditable(false);
			reply.setLineWrap(true);
			reply.setWrapStyleWord(true);
			reply.setOpaque(false);
			body.add(reply);
		}
		// A tall body scrolls instead of stretching the card.
		JScrollPane scroll = new JScrollPane(body, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				Dimension wanted = super.getPreferredSize();
				// Only the height is capped: a body wanting 400 px gets 260 and scrolls, while the
				// width follows the body since horizontal scrolling is off.
				return new Dimension(wanted.width, Math.min(wanted.height, MAX_HEIGHT));
			}
		};
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		add(scroll, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		buttons.setOpaque(false);
		send = Glyphs.decorate(new JButton(), Glyphs.SEND, Messages.tr("screen.review.send", author));
		send.setToolTipText(count > 0 ? Messages.tr("screen.review.send.findings.tip", author)
				: Messages.tr("screen.review.send.reply.tip", author));
		// The ticks are read at click time, not when the card is built.
		send.addActionListener(e -> fix.accept(chosen()));
		// Send still exists when hidden, because updateSend refers to it.
		send.setVisible(!failed && !findings.clean());
		buttons.add(send);
		JButton drop = Glyphs.decorate(new JButton(), Glyphs.UNDO,
				failed || findings.clean() ? Messages.tr("common.close") : Messages.tr("screen.review.dismiss"));
		drop.setToolTipText(Messages.tr("screen.review.dismiss.tip"));
		drop.addActionListener(e -> dismiss.run());
		buttons.add(drop);
		JButton look = Glyphs.decorate(new JButton(), Glyphs.WINDOWS, Messages.tr("screen.open.its.window"));
		look.setToolTipText(Messages.tr("screen.review.open.tip"));
		look.addActionListener(e -> open.run());
		buttons.add(look);
		add(buttons, BorderLayout.SOUTH);
		// Runs last, once every checkbox exists, to set Send's starting state.
		updateSend();
	}

	/** The lines of the ticked findings, or the whole reply when there are no findings. */
	List<String> chosen() {
		// With no findings, the reply is sent as a single entry.
		if (ticks.isEmpty()) {
			return List.of(findings.reply());
		}
		List<String> lines = new ArrayList<>();
		// Relies on ticks matching the findings order: with 3 findings and the 1st and 3rd ticked,
		// two lines come back.
		for (int i = 0; i < ticks.size(); i++) {
			if (ticks.get(i).isSelected()) {
				lines.add(findings.findings().get(i).line());
			}
		}
		return lines;
	}

	/** Tick or clear one finding. */
	void tick(int index, boolean ticked) {
		// setSelected fires no action event, so the listener added per checkbox does not run and
		// Send is updated here instead; a bad index throws from the list.
		ticks.get(index).setSelected(ticked);
		updateSend();
	}

	private void updateSend() {
		// Unticking every finding disables Send; a card with no findings keeps it enabled.
		send.setEnabled(ticks.isEmpty() || ticks.stream().anyMatch(AbstractButton::isSelected));
	}
}
