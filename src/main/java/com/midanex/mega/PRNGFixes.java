/*
 * apply is the single entry point. On API 16 to 18 it first seeds the native generator through
 * reflection and then puts its own provider first. The provider maps SHA1PRNG to
 * LinuxPRNGSecureRandom, whose instances all share one lazily opened stream for reading and one
 * for writing /dev/urandom, under a common lock. Seeding failures surface as an unchecked
 * SecurityException.
 */
package com.midanex.mega;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Fixes the weak seeding of SecureRandom on Android 4.1 - 4.3 (API 16 - 18): the OpenSSL PRNG is
 * seeded from /dev/urandom plus device data, and a provider reading /dev/urandom becomes the
 * default SecureRandom (SHA1PRNG). Other platform levels are left alone.
 */
public final class PRNGFixes {

	private static final int VERSION_CODE_JELLY_BEAN = 16;
	private static final int VERSION_CODE_JELLY_BEAN_MR2 = 18;

	private PRNGFixes() {
	}

	public static void apply() {
		if (Build.VERSION.SDK_INT < VERSION_CODE_JELLY_BEAN || Build.VERSION.SDK_INT > VERSION_CODE_JELLY_BEAN_MR2) {
			return;
		}
		applyOpenSSLFix();
		installLinuxPRNGSecureRandom();
	}

	private static void applyOpenSSLFix() {
		try {
			Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
			nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, generateSeed());
			// Asks for 1024 bytes from /dev/urandom; any other count is treated as a failure.
			int bytesRead = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
					.invoke(null, "/dev/urandom", 1024);
			if (bytesRead != 1024) {
				throw new IOException("Unexpected number of bytes read from Linux PRNG: " + bytesRead);
			}
		} catch (Exception e) {
			// Every reflective or I/O failure is rethrown unchecked, so apply fails loudly instead
			// of going on without the seed.
			throw new SecurityException("Failed to seed OpenSSL PRNG", e);
		}
	}

	private static void installLinuxPRNGSecureRandom() {
		Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
		// Inserted at position 1, the highest priority, unless a LinuxPRNGSecureRandomProvider
		// already heads the SHA1PRNG list, so repeated apply calls add it only once.
		if (providers == null || providers.length < 1 || !LinuxPRNGSecureRandomProvider.class.equals(providers[0].getClass())) {
			Security.insertProviderAt(new LinuxPRNGSecureRandomProvider(), 1);
		}
	}

	/** Device- and invocation-specific data mixed into the OpenSSL seed. */
	private static byte[] generateSeed() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(System.currentTimeMillis());
		out.writeLong(System.nanoTime());
		out.writeInt(Process.myPid());
		out.writeInt(Process.myUid());
		// writeBytes keeps only the low byte of each char of the build strings.
		out.writeBytes(Build.FINGERPRINT + Build.SERIAL);
		out.close();
		return bytes.toByteArray();
	}

	private static class LinuxPRNGSecureRandomProvider extends Provider {
		private static final long serialVersionUID = 1L;

		public LinuxPRNGSecureRandomProvider() {
			super("LinuxPRNG", 1.0, "A Linux-specific random number provider that uses /dev/urandom");
			put("SecureRandom.SHA1PRNG", LinuxPRNGSecureRandom.class.getName());
			put("SecureRandom.SHA1PRNG ImplementationType", "Software");
		}
	}

	/** SecureRandom reading /dev/urandom; seeds given to it are written there too. */
	public static class LinuxPRNGSecureRandom extends SecureRandomSpi {
		private static final long serialVersionUID = 1L;
		private static final File URANDOM_FILE = new File("/dev/urandom");
		/**
		 * A single lock shared by every instance, because both streams are static.
		 */
		private static final Object LOCK = new Object();
		private static DataInputStream urandomIn;
		private static OutputStream urandomOut;

		@Override
		protected void engineSetSeed(byte[] bytes) {
			try {
				synchronized (LOCK) {
					// Opened on first use and then kept open for the life of the process.
					if (urandomOut == null) {
						urandomOut = new FileOutputStream(URANDOM_FILE);
					}
					urandomOut.write(bytes);
					urandomOut.flush();
				}
			} catch (IOException e) {
				// Mixing in a seed is best effort
			}
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			try {
				synchronized (LOCK) {
					if (urandomIn == null) {
						urandomIn = new DataInputStream(new FileInputStream(URANDOM_FILE));
					}
					// readFully blocks until the whole array is filled, or throws an EOFException,
					// which is an IOException.
					urandomIn.readFully(bytes);
				}
			} catch (IOException e) {
				throw new SecurityException("Failed to read from " + URANDOM_FILE, e);
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int size) {
			byte[] seed = new byte[size];
			// A seed is simply fresh bytes read from the same stream.
			engineNextBytes(seed);
			return seed;
		}
	}

}
