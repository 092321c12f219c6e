/*
 * Checks the app's cryptography and bookkeeping against independent references built on
 * javax.crypto. The helper aes gives plain AES in ECB, CBC or CTR mode with the IV given as words,
 * and cbcMac builds a CBC-MAC on top of it. Against these, the tests check Downloader's chunked
 * CTR, the MAC words in the node key, file-name encryption and password key preparation. The
 * remaining tests cover chunk boundary arithmetic, FileTree search, session renewal through
 * MegaApi and MegaRequester, and the clipboard filter of the download-link dialog.
 */
package com.midanex.mega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.EditText;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Rules the jobs rest on where a fault would go unseen by the job tests, which only ever read back
 * what the app itself wrote: the stand-in server checks no key, MAC or name encryption.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	static { TestSupport.server(); }

	/** Standard AES in the given mode with the IV given as 32-bit words (none for ECB). */
	static byte[] aes(String mode, byte[] key, int[] iv, byte[] data) throws Exception {
		// With NoPadding, ECB and CBC need whole 16-byte blocks from the callers; CTR takes any
		// length, such as the 72-byte piece below.
		Cipher cipher = Cipher.getInstance("AES/" + mode + "/NoPadding");
		// Only the first 16 bytes become the key, so a 24-byte upload key or a 32-byte node key is
		// cut down to AES-128.
		SecretKeySpec spec = new SecretKeySpec(Arrays.copyOf(key, 16), "AES");
		if (iv == null) cipher.init(Cipher.ENCRYPT_MODE, spec);
		else cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(MegaHelper.intToByte(iv)));
		return cipher.doFinal(data);
	}

	/** The last block of the CBC encryption of data zero-padded to whole blocks. */
	static byte[] cbcMac(byte[] key, int[] iv, byte[] data) throws Exception {
		// The length is rounded up to whole blocks with zero fill; for example, 100 bytes become
		// (100 + 15) / 16 * 16 = 112.
		byte[] out = aes("CBC", key, iv, Arrays.copyOf(data, (data.length + 15) / 16 * 16));
		// The MAC is the final 16-byte block of the CBC output.
		return Arrays.copyOfRange(out, out.length - 16, out.length);
	}

	static byte[] part(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	@Test
	public void fileDataIsStandardCtrChunkByChunkAndDecryptsMergedAcrossChunksAndCounterCarry() throws Exception {
		// Seeded, so the key and the data are the same on every run. Words 0-3 act as the AES key
		// and words 4-5 as the CTR nonce, as the reference IV below shows.
		int[] u = new Random(5).ints(6).toArray(); // an upload key as MegaApi.uploadFile makes it
		byte[] ulKey = MegaHelper.intToByte(u);
		// the node key uploadComplete makes, with some MAC words
		byte[] nodeKey = MegaHelper.intToByte(new int[] {u[0] ^ u[4], u[1] ^ u[5], u[2] ^ 77, u[3] ^ 99, u[4], u[5], 77, 99});
		// The data is one 128 KiB chunk plus 40 bytes, so it crosses the first chunk boundary with
		// a short second chunk.
		byte[] data = new byte[131072 + 40];
		new Random(6).nextBytes(data);

		// Uploader: each chunk encrypted on its own, at its own start
		long edge = Downloader.getChunkStart(1);
		// Each chunk is encrypted on its own from its byte offset, so the joined result must equal
		// one CTR pass over the whole data from counter 0.
		byte[] sent = ByteBuffer.allocate(data.length)
				.put(Downloader.encryptFile(part(data, 0, (int) edge), ulKey, 0)[0])
				.put(Downloader.encryptFile(part(data, (int) edge, data.length), ulKey, edge)[0]).array();
		assertArrayEquals(aes("CTR", ulKey, new int[] {u[4], u[5], 0, 0}, data), sent);
		// Downloader: chunks 0-1 as one range
		assertArrayEquals(data, Downloader.decryptFile(sent.clone(), nodeKey, 0));

		// 64 GiB in, the block counter's low word wraps and carries into the high word
		long at = 0xFFFFFFFDL * 16;
		byte[] piece = part(data, 0, 72);
		byte[] far = Downloader.encryptFile(piece.clone(), ulKey, at)[0];
		assertArrayEquals(aes("CTR", ulKey, new int[] {u[4], u[5], 0, 0xFFFFFFFD}, piece), far);
		assertArrayEquals(piece, Downloader.decryptFile(far.clone(), nodeKey, at));
		// Offset at + 48 is block 3 of the piece, the first one after the carry, so decryption
		// that starts mid-stream must compute the carried counter itself.
		assertArrayEquals(part(piece, 48, 72), Downloader.decryptFile(part(far, 48, 72), nodeKey, at + 48));
	}

	@Test
	public void uploadedNodeKeyCarriesTheFileMac_andNamesAreStandardCbc() throws Exception {
		// Uploading needs a logged-in session.
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		byte[] data = TestSupport.randomBytes(131072 + 100, 4);
		// 131072 + 100 bytes give two chunks, of 131072 and 100 bytes, and so two chunk MACs.
		MegaDocument doc = TestSupport.upload("mac.bin", data, TestSupport.rootHash());
		int[] key = MegaHelper.byteToInt(doc.getKey());
		// The 8-word node key is folded into the AES key by XORing words 0-3 with words 4-7.
		byte[] k = MegaHelper.intToByte(new int[] {key[0] ^ key[4], key[1] ^ key[5], key[2] ^ key[6], key[3] ^ key[7]});
		// Each chunk MAC starts from the two nonce words repeated.
		int[] iv = {key[4], key[5], key[4], key[5]};
		// a CBC-MAC per chunk, from the chunk's plaintext; the chunks' MACs condensed by CBC-MAC again
		byte[] macs = ByteBuffer.allocate(32).put(cbcMac(k, iv, part(data, 0, 131072)))
				.put(cbcMac(k, iv, part(data, 131072, data.length))).array();
		// The two chunk MACs, 32 bytes together, are condensed by a second CBC-MAC with a zero IV.
		int[] mac = MegaHelper.byteToInt(cbcMac(k, new int[4], macs));
		// The 128-bit file MAC is stored as two words, each the XOR of a pair, in node key words 6
		// and 7.
		assertEquals(mac[0] ^ mac[1], key[6]);
		assertEquals(mac[2] ^ mac[3], key[7]);

		// names: a 4-byte tag + JSON, zero-padded, AES-CBC under the folded key with a zero IV
		byte[] encrypted = MegaHelper.base64Decode(MegaHelper.encryptFileName("mac.bin", key)[0]);
		Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
		cbc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
		byte[] plain = "{\"n\":\"mac.bin\"}".getBytes("UTF-8");
		// The 15-byte JSON follows a 4-byte tag; 4 + 15 = 19 bytes are padded to 32, so bytes 4 to
		// 31 must be the JSON and then 13 zeros.
		assertArrayEquals(Arrays.copyOf(plain, 28), part(cbc.doFinal(encrypted), 4, 32));
		// a password of 20 characters: 65536 rounds over two 16-byte keys, the second zero-padded
		byte[] pw = "twenty characters pw".getBytes("UTF-8");
		byte[] expected = MegaHelper.intToByte(new int[] {-1815844893, 2108737444, -776061055, 22203222});
		// Each of the 65536 rounds encrypts the running block under the first key and then the
		// second, starting from the four fixed words above.
		for (int r = 0; r < 65536; r++) {
			expected = aes("ECB", part(pw, 0, 16), null, expected);
			expected = aes("ECB", Arrays.copyOf(part(pw, 16, 20), 16), null, expected);
		}
		assertArrayEquals(expected, MegaHelper.prepare_key_pw("twenty characters pw"));
	}

	@Test
	public void chunkMathAtTheEdges() {
		// Chunk 1 starts 128 KiB in.
		assertEquals(131072, Downloader.getChunkStart(1));
		assertEquals(4608 * 1024, Downloader.getChunkStart(8)); // the last in the table
		// Past the last table entry, chunks grow by 1024 KiB each: 4608 KiB plus 1024 KiB is 5632
		// KiB.
		assertEquals(5632 * 1024, Downloader.getChunkStart(9)); // 1 MB chunks after it
		// Chunk ends are inclusive, one less than the next start.
		assertEquals(5632 * 1024 - 1, Downloader.getChunkEnd(8));
		// An empty file still counts as one chunk.
		assertEquals(1, Downloader.getTotalChunks(0));
		assertEquals(1, Downloader.getTotalChunks(131072));
		assertEquals(2, Downloader.getTotalChunks(131073));
		// Chunks 0-8 cover 5632 KiB exactly, so one more byte opens a tenth chunk.
		assertEquals(10, Downloader.getTotalChunks(5632 * 1024 + 1));
		assertEquals(0, Downloader.getChunkSize(0, 0)); // an empty file: one chunk of nothing
		// In a 131073-byte file, chunk 1 holds the single byte at 131072, so its inclusive start
		// and end are equal.
		assertArrayEquals(new long[] {131072, 131072}, Downloader.getChunkBoundaries(1, 131073));
		try {
			// A 131072-byte file has only chunk 0, so asking for chunk 1 must throw.
			Downloader.getChunkBoundaries(1, 131072);
			fail("chunk 1 of a 128 KB file");
		} catch (RuntimeException expectedError) {
		}
		// Both arguments are 3221225472, beyond Integer.MAX_VALUE, so the result 3072 shows the
		// arithmetic stays in long.
		assertEquals(3072, Downloader.getIntPosition(3L << 30, 3L << 30));
	}

	@Test
	public void searchNeedsEveryWordInAnyCase_belowTheRootOnly() {
		FileTree tree = new FileTree();
		tree.addDocument(MegaDocument.getRoot("R"));
		tree.addDocument(MegaDocument.getTrashbin("T"));
		tree.addDocument(MegaDocument.getFolder("Work", "W", "R", 0, null));
		tree.addDocument(MegaDocument.getFolder("Sub", "S", "W", 0, null));
		tree.addDocument(MegaDocument.getFolder("Photos", "P", "R", 0, null));
		tree.addDocument(MegaDocument.getFile("Annual Report.PDF", "A", "S", 1, 0, null, null));
		tree.addDocument(MegaDocument.getFile("report-draft.txt", "D", "W", 1, 0, null, null));
		// This file lies under the trash bin, not the root, so no search may return it.
		tree.addDocument(MegaDocument.getFile("report old.txt", "O", "T", 1, 0, null, null));
		tree.build();
		// Words match regardless of case, and every word must match: "pdf" leaves out
		// report-draft.txt.
		assertEquals(List.of("Annual Report.PDF"), TestSupport.names(tree.search("REPORT pdf")));
		// report-draft.txt holds no literal "report,draft", so the comma-joined query must be
		// split into words.
		assertEquals(List.of("report-draft.txt"), TestSupport.names(tree.search("report,draft")));
		assertEquals(List.of("Annual Report.PDF", "report-draft.txt"), TestSupport.names(tree.search("Report")));
		// A blank query lists everything below the root, folders first and then files, each by
		// name; the root, the trash bin and its contents are left out.
		assertEquals(List.of("Photos", "Sub", "Work", "Annual Report.PDF", "report-draft.txt"), TestSupport.names(tree.search(" ")));
	}

	@Test
	public void endedSessionIsRenewedAndTheRequestRepeated_aFailedRenewalReachesTheListener() {
		UserCredentials account = TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		String root = TestSupport.rootHash();
		String old = MegaApi.session_id;
		// Sessions end on the server, so the next request must renew its session and be repeated.
		TestSupport.server().expireSessions();
		MegaDocument after = TestSupport.createFolder("After", root);
		assertEquals("After", after.getName());
		assertNotEquals(old, MegaApi.session_id);

		TestSupport.server().expireSessions();
		// A key from the wrong password makes the renewal fail.
		String[] wrong = MegaApi.generatePasswordKey(account.getEmail(), "wrong password");
		MegaApi.credentials = new UserCredentials(account.getEmail(), wrong[0], wrong[1]);
		MegaError[] error = new MegaError[1];
		MegaApi.rename(after, "x", e -> error[0] = e);
		TestSupport.idleUntil(() -> error[0] != null, TestSupport.TIMEOUT);
		// The failed renewal reaches rename's own listener as NOENT instead of being lost.
		assertEquals(MegaError.NOENT, error[0]);

		MegaApi.credentials = account; // with no session, the next request logs in first
		assertEquals("Later", TestSupport.createFolder("Later", root).getName());
		// Both folders exist on the server in this order, so the request repeated after renewal
		// made only one folder.
		assertEquals(List.of("After", "Later"), TestSupport.names(TestSupport.serverTree().getChildren(root)));

		// another query parameter after the session's: each stays apart, and the new session replaces the old
		TestSupport.server().expireSessions();
		// LinkedHashMap keeps the session parameter first and the extra "ssl" after it, so renewal
		// must replace only the session value.
		Map<String, String> get = new LinkedHashMap<String, String>(MegaApi.getWithSession());
		get.put("ssl", "0");
		Map<String, String> post = new HashMap<String, String>();
		post.put("a", "uq");
		MegaResponse[] response = new MegaResponse[1];
		MegaRequester.makeRequest(get, post, r -> response[0] = r);
		TestSupport.idleUntil(() -> response[0] != null, TestSupport.TIMEOUT);
		// No error means that the renewed session was sent and the extra parameter stayed
		// separate.
		assertNull(response[0].getError());
	}

	@Test
	public void linkDialogIsFilledFromTheClipboardOnlyWithAFileLink() throws Exception {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		String file = TestSupport.fileLink("a.txt", TestSupport.randomBytes(10, 1));
		ManagerActivity activity = TestSupport.startManagerOnEmptyDrive(new Intent());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		// The handle is the text between "#!" and the last '!'.
		String handle = file.substring(file.indexOf("#!") + 2, file.lastIndexOf('!'));
		// Of these four clipboard texts (the link padded with spaces, a "#F!" link, an http link
		// and the bare handle), only the first may fill the dialog.
		for (String text : new String[] {" " + file + " ", file.replace("#!", "#F!"), file.replace("https:", "http:"), handle}) {
			clipboard.setText(text);
			shadowOf(activity).clickMenuItem(R.id.menu_download_from_link);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The clipboard text serves as the assertion message; the field must hold the trimmed
			// link, or be empty for the other texts.
			assertEquals(text, text.trim().equals(file) ? file : "", ((EditText) shadowOf(dialog).getView()).getText().toString());
			dialog.dismiss();
		}
	}
}
