package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.remote.RemoteAccess;
import dev.brivezo.plugin.core.ai.projects.remote.RemoteView;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The confirmation that appears when a phone wants in.
 *
 * <p>Each request gets its own window. A request that goes unanswered is a
 * refusal — an abandoned prompt comes down on its own.</p>
 */
final class RemoteApprovals implements RemoteView.Host {

	static final RemoteApprovals INSTANCE = new RemoteApprovals();

	/** How long a request may sit unanswered before it counts as a refusal. */
	private static final int TIMEOUT_MILLIS = 120_000;

	private RemoteApprovals() {
	}

	@Override
	public void ask(RemoteView.AccessRequest request, Consumer<RemoteView.Decision> answer) {
		SwingUtilities.invokeLater(() -> show(request, answer));
		// Also a system notification, in case the window goes unnoticed.
		SystemToast.post(request.pairing ? Messages.tr("screen.approval.pair.title") : Messages.tr("screen.approval.access.title"),
				request.pairing ? Messages.tr("screen.approval.toast.pair", request.device)
						: Messages.tr("screen.approval.toast.access", request.device, request.projectName));
	}

	@Override
	public void announce(String message) {
		SystemToast.post(Messages.tr("screen.approval.remote.view"), message);
	}

	private static void show(RemoteView.AccessRequest request, Consumer<RemoteView.Decision> answer) {
		JDialog dialog = new JDialog(owner(),
				request.pairing ? Messages.tr("screen.approval.pair.title") : Messages.tr("screen.approval.access.title"),
				Dialog.ModalityType.MODELESS);
		dialog.setAlwaysOnTop(true); // it interrupts; sitting behind a window defeats that

		boolean[] answered = { false };
		Consumer<RemoteView.Decision> once = decision -> {
			if (!answered[0]) {
				answered[0] = true;
				dialog.dispose();
				answer.accept(decision);
			}
		};

		JPanel body = new JPanel();
		body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
		body.setBorder(BorderFactory.createEmptyBorder(14, 16, 8, 16));

		JLabel who = new JLabel(request.device);
		who.setFont(who.getFont().deriveFont(Font.BOLD, who.getFont().getSize2D() + 2f));
		who.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
		body.add(left(who));

		body.add(left(new JLabel(request.pairing
				? Messages.tr("screen.approval.wants.pair", request.projectName)
				: Messages.tr("screen.approval.wants.access", request.projectName))));

		body.add(Box.createVerticalStrut(6));
		body.add(left(dim(new JLabel(request.origin == null ? Messages.tr("screen.approval.origin.unknown")
				: Messages.tr("screen.approval.origin", request.origin)))));

		if (request.verification != null) {
			// The number the phone will show again — match it before trusting it.
			body.add(Box.createVerticalStrut(10));
			body.add(left(new JLabel(Messages.tr("screen.approval.check.code"))));

			JLabel code = new JLabel(request.verification);
			code.setFont(code.getFont().deriveFont(Font.BOLD, code.getFont().getSize2D() * 2.2f));
			code.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			body.add(left(code));
			body.add(left(dim(new JLabel(Messages.tr("screen.approval.different.digits")))));
		}

		// Watching is the default; the wider grant has to be chosen.
		body.add(Box.createVerticalStrut(10));
		JRadioButton watch = new JRadioButton(Messages.tr("screen.approval.watch"), true);
		JRadioButton control = new JRadioButton(Messages.tr("screen.approval.control"));
		javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
		group.add(watch);
		group.add(control);

		JPanel access = new JPanel(new java.awt.GridLayout(0, 1));
		access.setBorder(BorderFactory.createTitledBorder(Messages.tr("screen.approval.access.to", request.projectName)));
		access.add(watch);
		access.add(control);
		body.add(left(access));

		JCheckBox always = new JCheckBox(Messages.tr("screen.approval.always"), true);
		always.setToolTipText(Messages.tr("screen.approval.always.tip"));
		body.add(left(always));

		JButton allow = new JButton(Messages.tr("screen.approval.allow"));
		JButton deny = new JButton(Messages.tr("screen.approval.deny"));
		allow.addActionListener(e -> once.accept(new RemoteView.Decision(
				control.isSelected() ? RemoteAccess.CONTROL : RemoteAccess.WATCH, always.isSelected())));
		deny.addActionListener(e -> once.accept(null));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(allow);
		buttons.add(deny);

		// No answer means no. A forgotten prompt must not sit open,
		// and closing the window is the same as ignoring it.
		javax.swing.Timer timeout = new javax.swing.Timer(TIMEOUT_MILLIS, e -> once.accept(null));
		timeout.setRepeats(false);
		dialog.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
				once.accept(null);
			}

			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				timeout.stop();
				once.accept(null);
			}
		});

		Dialogs.closeOnEscape(dialog, () -> once.accept(null));
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		dialog.getContentPane().add(body, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter means "refuse" here.
		dialog.getRootPane().setDefaultButton(deny);
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		timeout.start();
		dialog.setVisible(true);
		// Bring it forward so it is not missed.
		dialog.toFront();
		deny.requestFocusInWindow();
	}

	/** The active window, else the first showing frame, else none. */
	private static java.awt.Window owner() {
		java.awt.Window active = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (active != null) {
			return active;
		}
		for (java.awt.Frame frame : java.awt.Frame.getFrames()) {
			if (frame.isShowing()) {
				return frame;
			}
		}
		return null;
	}

	private static JPanel left(java.awt.Component component) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 1));
		row.add(component);
		row.setAlignmentX(Component.LEFT_ALIGNMENT);
		return row;
	}

	private static JLabel dim(JLabel label) {
		java.awt.Color muted = UIManager.getColor("Label.disabledForeground");
		label.setForeground(muted == null ? java.awt.Color.GRAY : muted);
		return label;
	}
}
