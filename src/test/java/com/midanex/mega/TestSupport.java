package com.midanex.mega;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.midanex.stub.ApiStubServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Shared by the tests: the stand-in API server (stubs/) on 127.0.0.1, idling Robolectric's
 * paused main looper until the app's callbacks have arrived, and accounts made through the app's
 * own MegaApi. Call {@link #server()} in a static block or @BeforeClass, before any app class loads.
 */
public final class TestSupport {
	public static final String PASSWORD = "secret password";
	public static final long TIMEOUT = 30000;

	private static ApiStubServer server;
	private static final AtomicInteger accounts = new AtomicInteger();

	private TestSupport() {
	}

	/**
	 * Starts the server once (per Robolectric sandbox: each has its own copy of this class) on a
	 * free port and points the app's mega.api.url at it.
	 */
	public static synchronized ApiStubServer server() {
		if (server == null) {
			try {
				server = new ApiStubServer(0);
			} catch (IOException e) {
				throw new AssertionError("can't start the API server stand-in", e);
			}
			System.setProperty("mega.api.url", server.apiUrl());
			// MegaRequester reads the property once; set its copy too in case it loaded earlier
			try {
				Field url = MegaRequester.class.getDeclaredField("secure_request_url");
				url.setAccessible(true);
				url.set(null, server.apiUrl());
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		return server;
	}

	/** Idles the main looper, with short real sleeps, until done or the timeout (then fails). */
	public static void idleUntil(BooleanSupplier done, long timeoutMs) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			looper.idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not done after " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// the app's postDelayed work (retries, progress) comes due as real time passes
			looper.idleFor(Duration.ofMillis(10));
		}
	}

	/** Idles the main looper for about ms of real time. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		idleUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
	}

	public static String newEmail() {
		return "user" + accounts.incrementAndGet() + "." + System.nanoTime() + "@example.com";
	}

	/** Signs up as RegisterActivity does, with PASSWORD; returns the link of the sign-up mail. */
	public static String register(String email) {
		server();
		MegaError[] result = call(done -> MegaApi.registerUser("Test User", email, PASSWORD, error -> done.set(error)));
		if (result[0] != null) {
			throw new AssertionError("registration failed: " + result[0]);
		}
		return server.lastConfirmationLink(email);
	}

	/** A new account, confirmed with PASSWORD as LoginActivity does, not logged in. */
	public static UserCredentials confirmedAccount() {
		String email = newEmail();
		String link = register(email);
		String code = link.substring(link.indexOf("#confirm") + "#confirm".length());
		MegaError[] result = call(done -> MegaApi.confirmAccount(email, PASSWORD, code, false,
				(prod, error) -> done.set(error)));
		if (result[0] != null) {
			throw new AssertionError("confirmation failed: " + result[0]);
		}
		String[] keys = MegaApi.generatePasswordKey(email, PASSWORD);
		return new UserCredentials(email, keys[0], keys[1]);
	}

	/**
	 * A new confirmed account, logged in with MegaApi.login and saved with
	 * Preferences.saveCredentials as LoginActivity does, so that ManagerActivity starts logged in.
	 */
	public static UserCredentials loggedInAccount(Context context) {
		Preferences.clearCredentials(context);
		UserCredentials credentials = confirmedAccount();
		MegaError[] result = call(done -> MegaApi.login(credentials, error -> done.set(error), 0));
		if (result[0] != null) {
			throw new AssertionError("login failed: " + result[0]);
		}
		Preferences.saveCredentials(context, credentials);
		return credentials;
	}

	private interface Done {
		void set(MegaError error);
	}

	private static MegaError[] call(java.util.function.Consumer<Done> request) {
		MegaError[] result = new MegaError[1];
		boolean[] called = new boolean[1];
		request.accept(error -> {
			result[0] = error;
			called[0] = true;
		});
		idleUntil(() -> called[0], TIMEOUT);
		return result;
	}
}
