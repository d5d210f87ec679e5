package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.remote.PairedDevice;
import dev.brivezo.plugin.core.ai.projects.remote.RemoteAccess;
import dev.brivezo.plugin.core.ai.projects.remote.RemoteSettings;
import dev.brivezo.plugin.core.ai.projects.remote.RemoteView;
import dev.brivezo.plugin.core.ai.projects.remote.WatchLink;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The remote-viewer controls for a project: turn the viewer on or off, look at
 * the pairing link and its QR code, copy the link, see the paired phones,
 * and pull a phone's access. The caption under the QR code follows the relay
 * typed in the field.
 */
final class RemoteDialog {

	private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("d MMM HH:mm")
			.withZone(ZoneId.systemDefault());

	/** The longest project name the caption carries before it is shortened. */
	private static final int NAME_LIMIT = 40;

	private RemoteDialog() {
	}

	static void show(Component parent, String projectId, String projectName) {
		RemoteView remote = RemoteView.shared();
		RemoteSettings settings = remote.settings();
		if (settings == null) {
			// Without settings there is nothing to show.
			Dialogs.message(parent, Messages.tr("screen.approval.remote.view"),
					Messages.tr("screen.remote.no.settings"));
			return;
		}

		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent),
				Messages.tr("screen.approval.remote.view"), Dialog.ModalityType.APPLICATION_MODAL);

		JCheckBox enabled = new JCheckBox(Messages.tr("screen.remote.enabled"), settings.enabled());
		JTextField relay = new JTextField(settings.relay(), 32);
		JLabel state = new JLabel(remote.state());
		JTextField link = new JTextField(32);
		link.setEditable(false);
		JButton copy = new JButton(Messages.tr("screen.context.copy"));
		// Never squeezed below its preferred size, so the QR code is not clipped.
		JLabel qr = new JLabel() {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}
		};
		qr.setHorizontalAlignment(SwingConstants.CENTER);
		JLabel caption = new JLabel();
		caption.setHorizontalAlignment(SwingConstants.CENTER);

		DefaultListModel<PairedDevice> phones = new DefaultListModel<>();
		JList<PairedDevice> phoneList = new JList<PairedDevice>(phones) {
			private static final long serialVersionUID = 1L;

			// Follow the viewport's width, so long rows do not widen the list;
			// the renderer shortens them instead.
			@Override
			public boolean getScrollableTracksViewportWidth() {
				return true;
			}

			@Override
			public Dimension getPreferredScrollableViewportSize() {
				return new Dimension(0, super.getPreferredScrollableViewportSize().height);
			}
		};
		phoneList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		phoneList.setVisibleRowCount(4);
		// Each row is cut to the list's width; the full line is its tooltip.
		phoneList.setCellRenderer((list, device, index, selected, focused) -> {
			String line = describe(device, projectId);
			JLabel cell = (JLabel) new DefaultListCellRenderer()
					.getListCellRendererComponent(list, line, index, selected, focused);
			int room = list.getWidth() - list.getInsets().left - list.getInsets().right
					- cell.getInsets().left - cell.getInsets().right;
			if (room > 0) {
				cell.setText(fitted(line, cell.getFontMetrics(cell.getFont()), room));
			}
			cell.setToolTipText(line);
			return cell;
		});
		phoneList.setFixedCellHeight(new DefaultListCellRenderer()
				.getListCellRendererComponent(phoneList, "Xy", 0, false, false).getPreferredSize().height);
		JButton revoke = new JButton(Messages.tr("screen.remote.revoke"));
		revoke.setEnabled(false);
		phoneList.addListSelectionListener(e -> revoke.setEnabled(phoneList.getSelectedValue() != null));

		JLabel watchState = new JLabel();
		JButton watch = new JButton(Messages.tr("screen.remote.watch.share"));

		Runnable showWatch = () -> {
			WatchLink watchLink = remote.watchLink();
			String text = watchLink == null
					? Messages.tr("screen.remote.watch.off")
					: Messages.tr("screen.remote.watch.on", String.valueOf(remote.watchers()),
							watchLink.getProjectName(), WHEN.format(Instant.ofEpochMilli(watchLink.getExpires())));
			if (!text.equals(watchState.getText())) {
				watchState.setText(text);
			}
			watch.setEnabled(enabled.isSelected() && RemoteSettings.validRelay(relay.getText()));
		};
		JLabel note = new JLabel();

		// The width wrapped text is held to, measured once the form is built.
		int[] textWidth = { 0 };
		String[] shown = { null };
		int[] seenDevices = { -1 };

		Runnable showPairing = () -> {
			if (!enabled.isSelected() || !RemoteSettings.validRelay(relay.getText())) {
				String hint = wrapped(enabled.isSelected()
						? escape(Messages.tr("screen.remote.enter.relay"))
						: Messages.tr("screen.remote.tick.first"), textWidth[0]);
				if (shown[0] == null && hint.equals(caption.getText())) {
					return;
				}
				shown[0] = null;
				link.setText("");
				copy.setEnabled(false);
				qr.setIcon(null);
				caption.setText(hint);
				fit(dialog, false);
				return;
			}

			// The pairing code comes from the running view; the link points at
			// the relay as typed in the field.
			String code = remote.pairingLink(projectId, projectName);
			String pairing = RemoteSettings.viewerLinkFor(relay.getText(), settings.room())
					+ code.substring(code.indexOf("&p="));
			// Nothing to redo while the link is unchanged.
			if (pairing.equals(shown[0])) {
				return;
			}
			shown[0] = pairing;
			link.setText(pairing);
			copy.setEnabled(true);
			qr.setIcon(new ImageIcon(QrCodeImage.of(pairing, 6)));
			// A different caption when the relay is not the default one.
			String scan = RemoteSettings.isDefaultRelay(relay.getText())
					? "screen.remote.scan" : "screen.remote.scan.own.relay";
			caption.setText(wrapped(Messages.tr(scan, escape(shortened(projectName))), textWidth[0]));
			fit(dialog, false);
		};

		// Rebuilds the list only when the devices have changed.
		Runnable showPhones = () -> {
			if (seenDevices[0] == remote.devicesVersion()) {
				return;
			}
			seenDevices[0] = remote.devicesVersion();
			PairedDevice selected = phoneList.getSelectedValue();
			phones.clear();
			settings.devices().forEach(phones::addElement);
			// Keep the selection across the rebuild.
			if (selected != null) {
				for (int i = 0; i < phones.size(); i++) {
					if (phones.get(i).getId().equals(selected.getId())) {
						phoneList.setSelectedIndex(i);
					}
				}
			}
			fit(dialog, false);
		};

		enabled.addActionListener(e -> {
			// The view is only switched while the relay is valid.
			if (RemoteSettings.validRelay(relay.getText())) {
				if (enabled.isSelected()) {
					settings.save(true, relay.getText());
					remote.restart();
				} else {
					remote.turnOff();
				}
				state.setText(remote.state());
			}
			showPairing.run();
			fit(dialog, true);
		});

		DocumentListener relayEdits = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { showPairing.run(); }
			public void removeUpdate(DocumentEvent e) { showPairing.run(); }
			public void changedUpdate(DocumentEvent e) { showPairing.run(); }
		};
		relay.getDocument().addDocumentListener(relayEdits);

		copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new StringSelection(link.getText()), null));

		watch.addActionListener(e -> {
			WatchLinkDialog.show(watch, projectId, projectName);
			showWatch.run();
			showPhones.run();
		});

		revoke.addActionListener(e -> {
			PairedDevice device = phoneList.getSelectedValue();
			if (device != null && Dialogs.confirm(dialog, Messages.tr("screen.remote.revoke.title"),
					Messages.tr("screen.remote.revoke.confirm", device.label()))) {
				remote.revoke(device.getId());
				showPhones.run();
			}
		});

		JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		GridBagConstraints at = new GridBagConstraints();
		at.insets = new Insets(4, 4, 4, 4);
		at.anchor = GridBagConstraints.LINE_START;

		at.gridx = 0;
		at.gridy = 0;
		at.gridwidth = 3;
		form.add(enabled, at);

		at.gridy++;
		at.gridwidth = 1;
		form.add(new JLabel(Messages.tr("screen.remote.relay")), at);
		at.gridx = 1;
		at.gridwidth = 2;
		at.fill = GridBagConstraints.HORIZONTAL;
		at.weightx = 1.0;
		form.add(relay, at);

		at.gridy++;
		at.gridx = 1;
		form.add(state, at);

		at.gridy++;
		at.gridx = 0;
		at.gridwidth = 3;
		at.anchor = GridBagConstraints.CENTER;
		at.fill = GridBagConstraints.NONE;
		at.weightx = 0;
		at.insets = new Insets(10, 4, 4, 4);
		form.add(qr, at);
		at.gridy++;
		at.insets = new Insets(2, 4, 4, 4);
		form.add(caption, at);
		at.insets = new Insets(4, 4, 4, 4);
		at.anchor = GridBagConstraints.LINE_START;

		at.gridy++;
		at.gridwidth = 1;
		form.add(new JLabel(Messages.tr("screen.remote.pairing.link")), at);
		at.gridx = 1;
		at.fill = GridBagConstraints.HORIZONTAL;
		at.weightx = 1.0;
		form.add(link, at);
		at.gridx = 2;
		at.fill = GridBagConstraints.NONE;
		at.weightx = 0;
		form.add(copy, at);

		// The label sits at the top of the taller list row.
		at.gridy++;
		at.gridx = 0;
		at.anchor = GridBagConstraints.FIRST_LINE_START;
		form.add(new JLabel(Messages.tr("screen.remote.paired.phones")), at);
		at.gridx = 1;
		at.fill = GridBagConstraints.BOTH;
		at.weightx = 1.0;
		form.add(new JScrollPane(phoneList), at);
		at.gridx = 2;
		at.fill = GridBagConstraints.NONE;
		at.weightx = 0;
		form.add(revoke, at);

		at.gridy++;
		at.gridx = 0;
		at.anchor = GridBagConstraints.LINE_START;
		form.add(new JLabel(Messages.tr("screen.remote.watch.label")), at);
		at.gridx = 1;
		at.fill = GridBagConstraints.HORIZONTAL;
		at.weightx = 1.0;
		form.add(watchState, at);
		at.gridx = 2;
		at.fill = GridBagConstraints.NONE;
		at.weightx = 0;
		form.add(watch, at);

		at.gridy++;
		at.gridx = 0;
		at.gridwidth = 3;
		at.anchor = GridBagConstraints.LINE_START;
		at.fill = GridBagConstraints.HORIZONTAL;
		form.add(note, at);

		// Wrapped text gets the form's width less its border and the cell insets.
		Insets border = form.getInsets();
		textWidth[0] = form.getPreferredSize().width - border.left - border.right
				- at.insets.left - at.insets.right;
		note.setText(wrapped(Messages.tr("screen.remote.note"), textWidth[0]));
		showPairing.run();
		showPhones.run();
		showWatch.run();

		JButton ok = new JButton(Messages.tr("common.ok"));
		JButton cancel = new JButton(Messages.tr("common.cancel"));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		// The connection state changes without anyone touching the dialog, and
		// so do the list and the watch link.
		Timer refresh = new Timer(1000, e -> {
			state.setText(remote.state());
			showPhones.run();
			showPairing.run();
			showWatch.run();
		});

		ok.addActionListener(e -> {
			// An invalid relay is never saved.
			if (!RemoteSettings.validRelay(relay.getText())) {
				Dialogs.message(dialog, Messages.tr("screen.approval.remote.view"),
						Messages.tr("screen.remote.relay.invalid"));
				return;
			}
			boolean relayChanged = !relay.getText().strip().equalsIgnoreCase(settings.relay());
			if (enabled.isSelected()) {
				settings.save(true, relay.getText());
				// A changed relay needs a reconnect.
				if (relayChanged) {
					remote.restart();
				}
			} else if (settings.enabled()) {
				remote.turnOff();
			} else {
				settings.save(false, relay.getText());
			}
			dialog.dispose();
		});
		cancel.addActionListener(e -> dialog.dispose());

		Dialogs.closeOnEscape(dialog, dialog::dispose);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				refresh.stop();
			}
		});

		JScrollPane scroll = new JScrollPane(form);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.getVerticalScrollBar().setUnitIncrement(16);

		dialog.getContentPane().add(scroll, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(ok);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		fit(dialog, true);
		refresh.start();
		dialog.setVisible(true);
	}

	/**
	 * Size the dialog to what is in it, within the usable area of its screen,
	 * and keep it on that screen.
	 * 
	 * @param shrink take the preferred size even where it is smaller than the
	 *               current one
	 */
	static void fit(JDialog dialog, boolean shrink) {
		if (!dialog.isDisplayable()) {
			return;
		}
		dialog.getContentPane().revalidate();
		Dimension wanted = dialog.getPreferredSize();
		Dimension size = dialog.getSize();
		int width = shrink ? wanted.width : Math.max(size.width, wanted.width);
		int height = shrink ? wanted.height : Math.max(size.height, wanted.height);

		// The screen this dialog is on, less its taskbars and other insets.
		GraphicsConfiguration config = dialog.getGraphicsConfiguration();
		Rectangle usable = config.getBounds();
		Insets gaps = Toolkit.getDefaultToolkit().getScreenInsets(config);
		usable = new Rectangle(usable.x + gaps.left, usable.y + gaps.top,
				usable.width - gaps.left - gaps.right, usable.height - gaps.top - gaps.bottom);
		width = Math.min(width, usable.width);
		height = Math.min(height, usable.height);

		if (width != size.width || height != size.height) {
			dialog.setSize(width, height);
		}
		// Move it back inside the usable area if it sticks out.
		int x = Math.max(usable.x, Math.min(dialog.getX(), usable.x + usable.width - width));
		int y = Math.max(usable.y, Math.min(dialog.getY(), usable.y + usable.height - height));
		if (x != dialog.getX() || y != dialog.getY()) {
			dialog.setLocation(x, y);
		}
		dialog.validate();
	}

	/**
	 * An HTML message wrapped to {@code width} pixels, or unwrapped when the
	 * width is not positive.
	 */
	static String wrapped(String html, int width) {
		String body = html.replaceFirst("(?i)^<html>", "").replaceFirst("(?i)</html>$", "");
		return width <= 0 ? "<html>" + body + "</html>"
				: "<html><div style='width:" + width + "px'>" + body + "</div></html>";
	}

	/**
	 * Escapes text for use inside HTML.
	 */
	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * {@code text} cut to {@code width} pixels, ending in "..." when cut.
	 */
	static String fitted(String text, FontMetrics metrics, int width) {
		if (metrics.stringWidth(text) <= width) {
			return text;
		}
		int end = text.length();
		while (end > 0 && metrics.stringWidth(text.substring(0, end).stripTrailing() + "...") > width) {
			end--;
		}
		return text.substring(0, end).stripTrailing() + "...";
	}

	/**
	 * A project name cut to {@link #NAME_LIMIT} characters, ending in "..." when cut.
	 */
	static String shortened(String name) {
		return name.length() <= NAME_LIMIT ? name : name.substring(0, NAME_LIMIT - 3).strip() + "...";
	}

	/**
	 * One row of the phone list: the device's label, its access to this
	 * project, how many other projects it has, whether it was invited, and
	 * when it was paired and last seen.
	 */
	static String describe(PairedDevice device, String projectId) {
		StringBuilder line = new StringBuilder(device.label());
		Map<String, RemoteAccess> grants = device.getGrants();
		RemoteAccess here = grants == null ? null : grants.get(projectId);
		line.append(Messages.tr("screen.remote.device.here", here == null
				? Messages.tr("screen.remote.device.ask")
				: here == RemoteAccess.CONTROL ? Messages.tr("screen.remote.device.control")
						: Messages.tr("screen.remote.device.watch")));
		int elsewhere = grants == null ? 0 : (int) grants.keySet().stream().filter(id -> !id.equals(projectId)).count();
		if (elsewhere > 0) {
			line.append(Messages.tr(elsewhere == 1 ? "screen.remote.device.other.project"
					: "screen.remote.device.other.projects", String.valueOf(elsewhere)));
		}
		if (device.isInvited()) {
			line.append(Messages.tr("screen.remote.device.invited"));
		}
		line.append(Messages.tr("screen.remote.device.paired", WHEN.format(Instant.ofEpochMilli(device.getPaired()))));
		if (device.getLastSeen() > 0) {
			line.append(Messages.tr("screen.remote.device.last.seen",
					WHEN.format(Instant.ofEpochMilli(device.getLastSeen()))));
		}
		return line.toString();
	}
}
