package dev.brivezo.plugin.core.ai.projects.ui.screen;

import com.sun.jna.Callback;
import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/**
 * Posts notifications through the macOS UserNotifications framework when
 * running from an app bundle, asking for permission the first time.
 */
@Slf4j
final class MacNotifications {

	/** UNAuthorizationOptionAlert. */
	private static final long AUTHORIZATION_ALERT = 1L << 2;

	/** Block flag marking a block literal as global. */
	private static final int BLOCK_IS_GLOBAL = 0x10000000;

	private enum State { UNTRIED, ASKING, GRANTED, DENIED, UNAVAILABLE }

	private MacNotifications() {
	}

	/** Authorization progress, and the posts held while it is being asked for. */
	private static State state = State.UNTRIED;
	private static final List<String[]> pending = new ArrayList<>();

	/** The Objective-C bridge and the framework's notification center. */
	private static Function msgSend;
	private static Function getClass;
	private static Function registerSelector;
	private static Pointer center;

	/** Keeps the block's code reachable while Cocoa holds the pointer. */
	private static AuthorizationCallback authorizationCallback;
	private static Memory authorizationBlock;
	private static Memory blockDescriptor;

	/**
	 * Posts {@code title}/{@code body} as a notification if permission is
	 * granted; asks for it first. Returns whether the caller can stop.
	 */
	static synchronized boolean post(String title, String body) {
		switch (state) {
			case ASKING:
				pending.add(new String[] { title, body });
				return true;
			case GRANTED:
				return deliver(title, body);
			case DENIED:
				// Refused: dropped quietly.
				return true;
			case UNAVAILABLE:
				return false;
			default:
				break;
		}

		if (!initialize()) {
			state = State.UNAVAILABLE;
			return false;
		}
		state = State.ASKING;
		pending.add(new String[] { title, body });
		requestAuthorization();
		return true;
	}

	/** Wires up the Objective-C bridge; false outside an app bundle. */
	private static boolean initialize() {
		if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
			return false;
		}
		try {
			NativeLibrary objc = NativeLibrary.getInstance("objc");
			NativeLibrary.getInstance("Foundation");
			NativeLibrary.getInstance("UserNotifications");

			msgSend = objc.getFunction("objc_msgSend");
			getClass = objc.getFunction("objc_getClass");
			registerSelector = objc.getFunction("sel_registerName");

			Pointer pool = newPool();
			try {
				// The notification center is only used from an .app bundle
				// that has a bundle identifier.
				Pointer bundle = send(objcClass("NSBundle"), "mainBundle");
				String path = bundle == null ? null : javaString(send(bundle, "bundlePath"));
				Pointer identifier = bundle == null ? null : send(bundle, "bundleIdentifier");
				if (path == null || !path.endsWith(".app") || identifier == null) {
					log.debug("Not running from an app bundle; macOS notifications go through osascript");
					return false;
				}

				Pointer centerClass = objcClass("UNUserNotificationCenter");
				center = centerClass == null ? null : send(centerClass, "currentNotificationCenter");
				return center != null;
			}
			finally {
				send(pool, "drain");
			}
		}
		catch (UnsatisfiedLinkError | RuntimeException e) {
			log.debug("The UserNotifications framework is not usable: {}", e.getMessage());
			return false;
		}
	}

	/** Asks for permission to show alerts, answered through a global block. */
	private static void requestAuthorization() {
		authorizationCallback = (self, granted, error) ->
				authorized(granted != 0, error != null);

		// Block literal layout: isa, flags, reserved, invoke pointer and
		// descriptor; the descriptor holds reserved and the block's size.
		blockDescriptor = new Memory(16);
		blockDescriptor.setLong(0, 0L);           // reserved
		blockDescriptor.setLong(8, 32L);          // size of the block itself

		authorizationBlock = new Memory(32);
		authorizationBlock.setPointer(0, NativeLibrary.getInstance("System")
				.getGlobalVariableAddress("_NSConcreteGlobalBlock"));
		authorizationBlock.setInt(8, BLOCK_IS_GLOBAL);
		authorizationBlock.setInt(12, 0);
		authorizationBlock.setPointer(16,
				com.sun.jna.CallbackReference.getFunctionPointer(authorizationCallback));
		authorizationBlock.setPointer(24, blockDescriptor);

		send(center, "requestAuthorizationWithOptions:completionHandler:",
				AUTHORIZATION_ALERT, authorizationBlock);
	}

	/** First reply for a session; later replies find nothing pending. */
	private static void authorized(boolean granted, boolean failed) {
		List<String[]> held;
		synchronized (MacNotifications.class) {
			held = List.copyOf(pending);
			pending.clear();
			if (granted) {
				state = State.GRANTED;
				held.forEach(n -> deliver(n[0], n[1]));
				return;
			}
			state = failed ? State.UNAVAILABLE : State.DENIED;
		}
		if (failed) {
			log.debug("macOS refused Commander's notification request; using osascript");
			held.forEach(n -> SystemToast.postWithCommand(n[0], n[1]));
		}
	}

	/** Builds and posts one notification through the center. */
	private static boolean deliver(String title, String body) {
		try {
			Pointer pool = newPool();
			try {
				Pointer content = send(send(objcClass("UNMutableNotificationContent"), "alloc"), "init");
				send(content, "setTitle:", nsString(title));
				if (!body.isEmpty()) {
					send(content, "setBody:", nsString(body));
				}
				Pointer request = send(objcClass("UNNotificationRequest"),
						"requestWithIdentifier:content:trigger:",
						nsString(UUID.randomUUID().toString()), content, (Pointer) null);
				send(center, "addNotificationRequest:withCompletionHandler:", request, (Pointer) null);
				send(content, "release");
				return true;
			}
			finally {
				send(pool, "drain");
			}
		}
		catch (RuntimeException e) {
			log.debug("Could not post a macOS notification: {}", e.getMessage());
			return false;
		}
	}

	/** Bridged calls are autoreleased; without a pool each one leaks an object. */
	private static Pointer newPool() {
		return send(send(objcClass("NSAutoreleasePool"), "alloc"), "init");
	}

	private static Pointer objcClass(String name) {
		return (Pointer) getClass.invoke(Pointer.class, new Object[] { name });
	}

	/** objc_msgSend(receiver, selector, args...) with the selector resolved by name. */
	private static Pointer send(Pointer receiver, String selector, Object... args) {
		Object[] all = new Object[args.length + 2];
		all[0] = receiver;
		all[1] = registerSelector.invoke(Pointer.class, new Object[] { selector });
		System.arraycopy(args, 0, all, 2, args.length);
		return (Pointer) msgSend.invoke(Pointer.class, all);
	}

	private static Pointer nsString(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		Memory utf8 = new Memory(bytes.length + 1L);
		utf8.write(0, bytes, 0, bytes.length);
		utf8.setByte(bytes.length, (byte) 0); // NSString copies it, so it can be local
		return send(objcClass("NSString"), "stringWithUTF8String:", utf8);
	}

	private static String javaString(Pointer nsString) {
		if (nsString == null) {
			return null;
		}
		Pointer utf8 = send(nsString, "UTF8String");
		return utf8 == null ? null : utf8.getString(0, StandardCharsets.UTF_8.name());
	}

	/**
	 * The block completion handler, as the framework calls it:
	 * {@code void (^)(BOOL granted, NSError *error)}.
	 */
	private interface AuthorizationCallback extends Callback {
		void invoke(Pointer block, byte granted, Pointer error);
	}
}
