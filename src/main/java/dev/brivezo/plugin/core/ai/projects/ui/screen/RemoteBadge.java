/*
 * Keeps a ribbon button in step with the shared remote view. The constructor registers a listener
 * that reruns refresh whenever the view notifies it, so dispose must be called to unregister it
 * and stop the pulse timer. refresh picks one of three looks (off, listening with no phones, or
 * connected with a count, pulsing colour and a tooltip of device names) and then calls onChange.
 * Each click builds a new popup menu from the current device list.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.remote.RemoteView;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;
import dev.brivezo.plugin.core.ai.projects.ui.RibbonButtons;

import java.awt.Color;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The live indicator in a project's ribbon: whether remote view is on, and
 * which phones are connected.
 *
 * <p>While phones are connected the label shows their count and pulses; the
 * tooltip lists their names.</p>
 */
final class RemoteBadge {

	/** Foreground while phones are connected; the pulse alternates with LIVE_DIM. */
	private static final Color LIVE = new Color(0xE0, 0x8A, 0x3A);
	private static final Color LIVE_DIM = new Color(0xB0, 0x5A, 0x2A);

	private final JButton button = RibbonButtons.large(Glyphs.NETWORK, Messages.tr("screen.remote.badge"), null);
	private final RemoteView remote = RemoteView.shared();
	private final Runnable onChange;
	private final Runnable listener = this::refresh;
	/**
	 * Each 650 ms tick flips bright, so one bright-and-dim cycle takes 1300 ms; it runs only while
	 * phones are connected.
	 */
	private final javax.swing.Timer pulse = new javax.swing.Timer(650, e -> togglePulse());
	private boolean bright;

	RemoteBadge(String projectId, String projectName, Runnable onChange) {
		this.onChange = onChange;
		button.addActionListener(e -> menu(projectId, projectName).show(button, 0, button.getHeight()));
		remote.addListener(listener);
		// Makes the button match the current state before any change arrives; this also calls
		// onChange from inside the constructor.
		refresh();
	}

	JButton button() {
		return button;
	}

	void dispose() {
		remote.removeListener(listener);
		pulse.stop();
	}

	private void refresh() {
		List<String> connected = remote.connectedDevices();
		if (!remote.isOn()) {
			button.setText(Messages.tr("screen.remote.badge"));
			button.setForeground(null);
			pulse.stop();
			button.setToolTipText(Messages.tr("screen.remote.badge.off.tip"));
		} else if (connected.isEmpty()) {
			// Listening, but nobody connected.
			button.setText(Messages.tr("screen.remote.badge.on"));
			button.setForeground(null);
			pulse.stop();
			button.setToolTipText(Messages.tr("screen.remote.badge.on.tip", remote.state()));
		} else {
			button.setText(Messages.tr("screen.remote.badge.connected", String.valueOf(connected.size())));
			// refresh runs on every change, so this check keeps a pulse that is already running
			// instead of starting it again.
			if (!pulse.isRunning()) {
				pulse.start();
			}
			button.setForeground(LIVE);

			StringBuilder tip = new StringBuilder("<html><b>" + Messages.tr("screen.remote.badge.connected.now") + "</b>");
			// The tooltip is HTML, so each name is escaped; a device named "<b>" would otherwise
			// turn the rest of the list bold.
			connected.forEach(name -> tip.append("<br>").append(escape(name)));
			button.setToolTipText(tip.append("</html>").toString());
		}
		// Runs in all three branches, so the owner hears about each change in the label's text.
		onChange.run();
	}

	private void togglePulse() {
		bright = !bright;
		button.setForeground(bright ? LIVE : LIVE_DIM);
	}

	private JPopupMenu menu(String projectId, String projectName) {
		JPopupMenu menu = new JPopupMenu();

		List<String> connected = remote.connectedDevices();
		// With no phones there is a single disabled line, worded for either listening or off.
		if (connected.isEmpty()) {
			JMenuItem none = new JMenuItem(remote.isOn()
					? Messages.tr("screen.remote.menu.no.phone") : Messages.tr("screen.remote.menu.off"));
			none.setEnabled(false);
			menu.add(none);
		} else {
			for (String device : connected) {
				JMenuItem item = new JMenuItem("📱 " + device);
				item.setEnabled(false);
				menu.add(item);
			}
		}

		menu.addSeparator();

		JMenuItem settings = new JMenuItem(Messages.tr("screen.remote.menu.settings"));
		settings.addActionListener(e -> RemoteDialog.show(button, projectId, projectName));
		menu.add(settings);

		JMenuItem off = new JMenuItem(Messages.tr("screen.remote.menu.turn.off"));
		// The menu is rebuilt on each click, so this reflects whether remote view is on at that
		// moment.
		off.setEnabled(remote.isOn());
		off.addActionListener(e -> remote.turnOff());
		menu.add(off);

		return menu;
	}

	/**
	 * The ampersand goes first so entities made by the later replacements are not escaped again:
	 * "a<b" becomes "a&lt;b", not "a&amp;lt;b".
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
