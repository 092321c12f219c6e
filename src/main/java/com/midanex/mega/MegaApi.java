/*
 * Wraps a remote encrypted-storage JSON API in static, callback-driven calls: each method builds a
 * query map (usually just the session id) and a post body, sends them through MegaRequester, and
 * reports back through one of the listener interfaces at the end of the class. Session state lives
 * in static fields. login and getUser fill that state, updateSessionId reuses it or logs in again,
 * and processFile, the key-wrapping calls and the link builders all read it. Multi-step work is
 * done by chaining one request's callback into the next, as in registration, payment, folder
 * sharing and thumbnail upload. Recursive calls are used for list processing and retries.
 */
package com.midanex.mega;

import android.content.Context;
import android.util.SparseArray;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.midanex.mega.MegaDocument.DocumentType;
import com.midanex.mega.MegaRequester.MegaResponseListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

public class MegaApi {

	/**
	 * Session id sent as "sid" by getWithSession; set by login from either the temporary "tsid" or
	 * the RSA-decrypted "csid", and nulled by getUser when its reply cannot be parsed.
	 */
	public static String session_id =  null;
	/**
	 * Master key from login; used to wrap every node key sent to the server and to unwrap node
	 * keys whose owner is u_id in processFile.
	 */
	public static byte[] session_k = null;
	/**
	 * Kept so updateSessionId can log in again without the caller; login stores it before checking
	 * for null, so a null login also clears it.
	 */
	public static UserCredentials credentials = null;
	/**
	 * Own user handle from getUser; processFile compares key owners to it, and updateSessionId
	 * treats a null here as "not logged in".
	 */
	public static String u_id = null;
	/**
	 * RSA decrypt cipher built by login from the decoded private key; it stays initialised after
	 * login.
	 */
	public static Cipher privateRsaCipher;
	/**
	 * Share keys keyed by node handle, filled by processFile from "sk" fields and then used to
	 * unwrap keys of nodes whose key owner is that share.
	 */
	public static HashMap<String, byte[]> shareKeys = new HashMap<String, byte[]>();

	public static long lastPause;

	/**
	 * Resets every piece of session state, including the cached file tree and the pin code.
	 * shareKeys gets a new map rather than being cleared, so code still holding the old map keeps
	 * its entries.
	 */
	public static void clearSessionVariables(Context context) {
		session_id = null;
		session_k = null;
		credentials = null;
		u_id = null;
		FileTreeCache.clearCache(context, true);
		privateRsaCipher = null;
		shareKeys = new HashMap<String, byte[]>();
		PinLockSettings.PIN_CODE = null;
	}

	/**
	 * Every authenticated call starts from this map; when no session exists the literal
	 * "nosession" is sent instead of omitting "sid".
	 */
	public static HashMap<String, String> getWithSession() {
		HashMap<String, String> get = new HashMap<String, String>();
		get.put("sid", (session_id==null)?"nosession":session_id);
		return get;
	}

	/**
	 * Moves the list's nodes one request at a time, tail first. Each reply removes the tail and
	 * recurses until the list is empty. The caller's list is consumed, the first error stops the
	 * chain with the rest still queued, and an empty list throws on getLast, so at least one
	 * element is required.
	 */
	public static void moveToTrash(final LinkedList<MegaDocument> documents, final String moveHash, final GenericListener listener) {
		final MegaDocument document = documents.getLast();

		HashMap<String, String> get = getWithSession();

		HashMap<String, String> post = new HashMap<String, String>();
		post.put("a", "m");
		post.put("n", document.getHash());
		post.put("t", moveHash);
		// Ten-character random id sent with mutating requests, as rename and move also do.
		post.put("i", MegaHelper.makeid(10));
		MegaRequester.makeRequest(get, post, new MegaResponseListener() {
			@Override
			public void onResponse(MegaResponse response) {
				documents.pollLast();
				if (response.getError() != null) {
					listener.onResult(response.getError());
				} else {
					if (documents.size() > 0) {
						moveToTrash(documents, moveHash, listener);
					} else {
						listener.onResult(null);
					}
				}
			}
		});
	}

	/**
	 * First step of an upload: asks the server for an upload URL for a file of the given size,
	 * then hands that URL, a fresh key and the stream to Uploader. The listener only hears from
	 * this method on failure; otherwise Uploader reports through it.
	 */
	public static void uploadFile(final int threads, final ShareInfo info, final String parentHash, final UploadListener listener) {
		HashMap<String, String> get = getWithSession();

		HashMap<String, String> post = new HashMap<String, String>();
		post.put("a", "u");
		post.put("ssl", "0");
		post.put("ms", "-1");
		post.put("s", String.valueOf(info.getSize()));
		post.put("r", "0");
		post.put("e", "0");

		// 24 random bytes become six ints, the ulKey layout that uploadComplete indexes as
		// ulKey[0] to ulKey[5].
		final int[] ulKey = MegaHelper.byteToInt(MegaHelper.genAesKey(24));

		MegaRequester.makeRequest(get, post, new MegaResponseListener() {
			@Override
			public void onResponse(MegaResponse response) {
				JSONObject obj = response.getResponseObject();
				if (response.getError() != null) {
					listener.onResult(null, response.getError());
				} else {
					try {
						String url = obj.getString("p");
						new Uploader(threads, ulKey, parentHash, info.getTitle(), info.getSize(), info.getInputStream(), url, listener);
					} catch (JSONException e) {
						log(obj.toString());
						e.printStackTrace();
						listener.onResult(null, MegaError.RESPONSE_ENCODING_ERROR);
					}
				}
			}
		});
	}

	/**
	 * Turns a finished upload into a node under parentHash by sending a "p" request with tmpHash,
	 * the encrypted name and the wrapped file key. On success it returns the new node parsed by
	 * processFile.
	 */
	public static void uploadComplete(int[] ulKey, SparseArray<byte[]> macs,
			String parentHash, String name, final String tmpHash, final GenericObjectListener listener) {

		JSONObject obj = new JSONObject();

		// The per-chunk MACs are condensed into four ints. The eight-int file key below mixes them
		// in so that XORing its halves gives the upload key back: key[0]^key[4] = ulKey[0] and
		// key[2]^key[6] = ulKey[2]^mac[0]^mac[1]^mac[0]^mac[1] = ulKey[2]. This is the fold that
		// setThumbnail and getThumbnail apply.
		int[] mac = MegaHelper.condenseMacs(macs, ulKey);
		int[] key = {
				ulKey[0] ^ ulKey[4],
				ulKey[1] ^ ulKey[5],
				ulKey[2] ^ mac[0] ^ mac[1],
				ulKey[3] ^ mac[2] ^ mac[3],
				ulKey[4], ulKey[5], mac[0] ^ mac[1], mac[2] ^ mac[3]};

		try {
			obj.put("a", "p");
			obj.put("t", parentHash);
			JSONObject objN = new JSONObject();
			objN.put("h", tmpHash);
			// Node type 0 here and in importFile, while createFolder sends 1.
			objN.put("t", 0);
			objN.put("a", MegaHelper.encryptFileName(name, key)[0]);

			try {
				// The file key is wrapped with the master key, so processFile can later unwrap it
				// through the u_id branch.
				objN.put("k", MegaHelper.base64Encode(MegaHelper.aes_encrypt(session_k, MegaHelper.intToByte(key))));
			} catch (Exception e) {
				e.printStackTrace();
				listener.onResult(null, MegaError.UNKNOWN_ERROR);
				return;
			}

			JSONArray objNa = new JSONArray();
			objNa.put(objN);
			obj.put("n", objNa);
		} catch (JSONException j) {
			j.printStackTrace();
		}

		HashMap<String, String> params = getWithSession();

		MegaRequester.makeRequest(params, obj, new MegaResponseListener() {
			@Override
			public void onResponse(MegaResponse response) {
				// A reply that has no error but also no "f" array is treated as a connection
				// problem rather than a decoding error.
				if (response.getError() == null && (response.getResponseObject() == null || !response.getResponseObject().has("f"))) {
					listener.onResult(null, MegaError.SERVER_CONNECTION_PROBLEM);
					return;
				}
				if (response.getError() != null) {
					listener.onResult(null, response.getError());
				} else {
					try {
						JSONArray arr = response.getResponseObject().getJSONArray("f");

						listener.onResult(processFile(arr.getJSONObject(0)), null);

					} catch (JSONException e) {
						listener.onResult(null, MegaError.RESPONSE_ENCODING_ERROR);
						if (Util.DEBUG) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * Two-step checkout: this request sends item hash, price and currency and gets back a basket
	 * string, which submitBasket turns into a payment URL delivered to the same listener.
	 */
	public static void getPaymentUrl(final String hash, final double price, final GenericObjectListener listener) {
		HashMap<String, String> params = getWithSession();

		HashMap<String, String> post = new HashMap<String, String>();
		post.put("a", "uts");
		post.put("it", "0");
		post.put("si", hash);
		post.put("p", Double.toString(price));
		post.put("c", "EUR");

		MegaRequester.makeRequest(params, post, new MegaResponseListener() {
			@Override
			public void onResponse(MegaResponse response) {
				if (response.getError() != null) {
					listener.onResult(null, response.getError());
				} else {
					final String basket = response.getResponseString();
					submitBasket(basket, listener);
				}
			}
		});

	}

	/**
	 * Copies a public file into parentHash after making sure a session exists. The caller supplies
	 * the plain file key and the already encrypted attribute string "at" (for example from
	 * downloadLinkInfo). Only the key is re-encrypted, wrapped with the master key, and the raw
	 * reply object is returned.
	 */
	public static void importFile(final String hash, final byte[] key, final String at,
			final String parentHash, final GenericObjectListener listener) {
		updateSessionId(new GenericListener() {
			@Override
			public void onResult(MegaError error) {
				if (error != null) {
					listener.onResult(null, error);
				} else {

					HashMap<String, String> get = getWithSession();

					JSONObject post = new JSONObject();

					try {
						post.put("a", "p");
						post.put("t", parentHash);

						JSONObject fileInfo = new JSONObject();
						fileInfo.put("ph", hash);
						fileInfo.put("t", 0);

						// A null result from the encryption is reported as UNKNOWN_ERROR before
						// any request is made.
						byte[] encryptedKey = MegaHelper.aes_encrypt(session_k, key);

						if (encryptedKey == null) {
							listener.onResult(null, MegaError.UNKNOWN_ERROR);
							return;
						}

						fileInfo.put("k", MegaHelper.base64Encode(encryptedKey));
						fileInfo.put("a", at);

						JSONArray nArr = new JSONArray();
						nArr.put(fileInfo);

						post.put("n", nArr);
					} catch (JSONException e) {
						log("json exception on submitBasket");
						e.printStackTrace();
					} catch (Exception e) {
						log("aes encryption error");
						listener.onResult(null, MegaError.UNKNOWN_ERROR);
						return;
					}


					MegaRequester.makeRequest(get, post, new MegaResponseListener() {
						@Override
						public void onResponse(MegaResponse response) {
							listener.onResult(response.getResponseObject(), response.getError());
						}
					});
				}
			}
		});

	}

	/**
	 * Submits the basket and builds a query-string URL from the "EUR" object in the reply. Each
	 * key/value pair is URL-encoded and appended as "key=value&", so with pairs a=1 and b=2 the
	 * URL ends in "?a=1&b=2&". The order follows the JSON object's key iterator.
	 */
	private static void submitBasket(final String basket, final GenericObjectListener listener) {
		HashMap<String, String> params = getWithSession();

		JSONObject post = new JSONObject();

		try {
			post.put("a", "utc");
			post.put("m", 1);

			JSONArray basketArr = new JSONArray();
			basketArr.put(basket);

			post.put("s", basketArr);
		} catch (JSONException e) {
			log("json exception on submitBasket");
			e.printStackTrace();
		}


		MegaRequester.makeRequest(params, post, new MegaResponseListener() {
			@Override
			public void onResponse(MegaResponse response) {
				if (response.getError() != null) {
					listener.onResult(null, response.getError());
				} else {
					try {
						JSONObject params = response.getResponseObject().getJSONObject("EUR");
						log(response.getResponseObject()+" of response");
						String url = "https://www.paypal.com/cgi-bin/webscr?";
						Iterator<String> keys = params.keys();
						String format = "%s=%s&";
						while (keys.hasNext()) {
							String key = keys.next();
							String value = params.getString(key);
							url += String.format(format, URLEncoder.encode(key), URLEncoder.encode(value));
						}
						log("final url is "+url);
						listener.onResult(url, null);
						return;
					} catch (JSONException e) {
						listener.onResult(null, MegaError.RESPONSE_ENCODING_ERROR);
					}
				}
			}
		});

	}


	/**
	 * Sends no session map, because the file is addressed by its public handle ("p") and the name
	 * is decrypted locally with the key already held in the document. The listener receives name,
	 * size, download URL and the raw attribute string.
	 */
	public static void downloadLinkInfo(final MegaDocument document, final DownloadLinkInfoListener listener) {
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("a", "g");
		post.put("g", "1");
		post.put("ssl", "0");
		post.put("p", document.getHash());

		MegaRequester.makeRequest(null, post, new MegaResponseListener() {
			@Override
			public void onResponse(MegaResponse response) {
				if (response.getError() != null) {
					listener.onResult(null, 0, null, null, response.getError());
				} else {
					JSONObject json = response.getResponseObject();
					try {
						final long size = json.getLong("s");
						final String at = json.getString("at");
						final String name = MegaHelper.decryptFileName(document.getKey(), MegaHelper.base64Decode(at));
						final String url = json.getString("g");
						listener.onResult(name, size, url, at, null);
					} catch (JSONException e) {
						listener.onResult(null, 0, null, null, MegaError.RESPONSE_ENCODING_ERROR);
						e.printStackTrace();
					}
				}

			}
		});
	}

	/**
	 * Passes the reply array through as-is, together with any error, without checking either.
	 */
	public static void getPricing(final GenericObjectListener listener) {
		HashMap<String, String> params = getWithSession();
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("a", "utqa");

		MegaRequester.makeRequest(params, post, new MegaResponseListener() {
			@Override
			public void onResponse(MegaResponse response) {
				listener.onResult(response.getResponseArray(), response.getError());
			}
		});
	}

	/**
	 * Requests storage and plan details and packs utype, mstrg (total) and cstrg (used) into an
	 * AccountInfo. Any missing field gives RESPONSE_ENCODING_ERROR.
	 */
	public static void getAccountInfo(final GenericObjectListener listener) {
		HashMap<String, String> params = getWithSession();

		HashMap<String, String> post = new HashMap<String, String>();

		post.put("a", "uq");
		post.put("strg", "1");
		post.put("pro", "1");

		MegaRequester.makeRequest(params, post, new MegaResponseListener() {

			@Override
			public void onResponse(MegaResponse response) {
				if (response.getError() != null) {
					listener.onResult(null, response.getError());
				} else {
					JSONObject obj = response.getResponseObject();
					log(obj+" of object");
					try {
						final int typeId = obj.getInt("utype");
						final long totalStorage = obj.getLong("mstrg");
						final long usedStorage = obj.getLong("cstrg");

						AccountInfo info = new AccountInfo(typeId, totalStorage, usedStorage);
						listener.onResult(info, null);
					} catch (JSONException e) {
						listener.onResult(null, MegaError.RESPONSE_ENCODING_ERROR);
					}

				}
			}
		});
	}

	/**
	 * Resolves a download URL for an owned node ("n", not the public "p" used by downloadLinkInfo)
	 * and hands it to Downloader, which writes to the given stream and reports through the
	 * listener.
	 */
	public static void downloadFile(int threads, final MegaDocument document,
			final FileOutputStream stream, final DownloadListener listener) {
		HashMap<String, String> params = getWithSession();

		HashMap<String, String> post = new HashMap<String, String>();
		post.put("a", "g");
		post.put("g", "1");
		post.put("ssl", "0");
		post.put("n", document.getHash());

		MegaRequester.makeRequest(params, post, new MegaResponseListener() {
			@Override
			public void onResponse(MegaResponse response) {
				JSONObject obj = response.getResponseObject();
				if (response.getError() != null) {
					listener.onDownload(response.getError());
				} else {
					try {
						String url = obj.getString("g");

						new Downloader(threads, document, stream, url, listener);
					} catch (JSONException e) {
						log(obj.toString());
						e.printStackTrace();
						listener.onDownload(MegaError.RESPONSE_ENCODING_ERROR);
					}
				}
			}
		});
	}

	/**
	 * Works in two modes on the reply to the confirmation code. With getEmail set, it returns
	 * element 0 decoded as a string. Otherwise it checks the password against element 4 and, if
	 * that passes, goes on to confirmAccount2.
	 */
	public static void confirmAccount(final String email, final String password,
			final String confirmCode, final boolean getEmail, final GenericObjectListener listener) {
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("a", "ud");
		post.put("c", confirmCode);

		MegaRequester.makeRequest(null, post, new MegaResponseListener() {

			@Override
			public void onResponse(MegaResponse response) {
				if (!response.isValid()) {
					listener.onResult(null, response.getError());
				} else {
					JSONArray arr = response.getResponseArray();

					try {
						if (getEmail) {
							// resolve the email of the confirmation code
							listener.onResult(new String(MegaHelper.base64Decode(arr.getString(0))), null);
						} else {
							// verify the password against the signup check value
							byte[] u_signuppwcheck = MegaHelper.base64Decode(arr.getString(4));
							// The check relies on registerSendEmail, which zeroes bytes 4 to 11 of
							// a random block and stores it encrypted under this same password key.
							// The right password decrypts it back to zeros in that range; a wrong
							// one almost surely does not.
							byte[] decrypted = MegaHelper.aes_decrypt(MegaHelper.prepare_key_pw(password), u_signuppwcheck);
							for (int i = 4; i < 12; i++) {
								// has password check failed?
								if (decrypted[i] != 0) {
									listener.onResult(null, MegaError.NOENT);
									return;
								}
							}

							// success!..
							confirmAccount2(email, password, confirmCode, listener);
							return;
						}
					} catch (JSONException e) {
						listener.onResult(null, MegaError.RESPONSE_ENCODING_ERROR);
						e.printStackTrace();
					} catch (Exception e) {
						log("aes decryption error");
						listener.onResult(null, MegaError.RESPONSE_ENCODING_ERROR);
					}
				}
			}
		});
	}

	/**
	 * Final confirmation step: sends the email/password hash ("uh"), which generatePasswordKey
	 * also derives, with the code. Only the error, or null on success, reaches the listener.
	 */
	public static void confirmAccount2(final String email,
			final String password, final String confirmCode, final GenericObjectListener listener) {
		HashMap<String, String> post = new HashMap<String, String>();

		final byte[] privateKey = MegaHelper.prepare_key_pw(password);
		final String publicKey = MegaHelper.stringhash(email, privateKey);

		post.put("a", "up");
		post.put("uh", publicKey);
		post.put("c", confirmCode);

		MegaRequester.makeRequest(null, post, new MegaResponseListener() {

			@Override
			public void onResponse(MegaResponse response) {

				listener.onResult(null, response.getError());

			}
		});
	}

	/**
	 * Shares a folder and builds its link. A new random share key is wrapped with the master key
	 * as "ok", and every node key in the subtree is encrypted under the share key in "cr". After
	 * the server accepts, getFolderShareLink fetches the public handle and formats the URL.
	 */
	public static void getFolderLink(final MegaDocument document, final FileTree tree, final GenericObjectListener listener) {
		updateSessionId(new GenericListener() {
			@Override
			public void onResult(MegaError error) {
				if (error != null) {
					listener.onResult(null, error);
				} else {
					final byte[] shareKey = MegaHelper.genAesKey();

					HashMap<String, String> get = getWithSession();

					JSONObject post = new JSONObject();

					try {
						post.put("a", "s");
						post.put("n", document.getHash());

						post.put("ok", MegaHelper.base64Encode(MegaHelper.aes_encrypt(session_k, shareKey)));
						post.put("ha", MegaHelper.crypto_handleauth(document.getHash()));
						post.put("i", MegaHelper.makeid(10));

						JSONObject sObj = new JSONObject();
						// A single share entry for user "EXP" with r 0 is sent.
						sObj.put("u", "EXP");
						sObj.put("r", 0);
						JSONArray s = new JSONArray();
						s.put(sObj);

						post.put("s", s);

						JSONArray cr = new JSONArray();
						JSONArray cr_1 = new JSONArray();
						JSONArray cr_2 = new JSONArray();
						JSONArray cr_3 = new JSONArray();

						cr_1.put(document.getHash()); // document hash


						List<MegaDocument> children = new ArrayList<MegaDocument>();

						// The folder itself is put at index 0, ahead of its descendants, so index
						// i in cr_2 names the same node as index i in the triples below.
						tree.getDescendants(document, children);
						children.add(0, document);

						Aes aes = new Aes(shareKey);

						for (MegaDocument d : children) {
							cr_2.put(d.getHash());
						}

						// Each triple is (0, node index, node key encrypted with the share key).
						// They are written from the last index down to 0, but each carries its own
						// index, so the order does not change which hash a key belongs to.
						for (int i = children.size()-1; i >= 0;i--){
							MegaDocument d = children.get(i);

							cr_3.put(0);
							cr_3.put(i);
							try {
								cr_3.put(MegaHelper.base64Encode(aes.encrypt(d.getKey())));
							} catch (Exception e) {
								listener.onResult(null, MegaError.UNKNOWN_ERROR);
								log("can not encrypt!!!!!");
								e.printStackTrace();
								return;
							}
						}

						cr.put(cr_1);
						cr.put(cr_2);
						cr.put(cr_3);

						post.put("cr", cr);
					} catch (JSONException e) {
						log("no post for you!");
						listener.onResult(null, MegaError.UNKNOWN_ERROR);
						return;
					} catch (Exception e) {
						log("getFolderLink aes exception");
						listener.onResult(null, MegaError.UNKNOWN_ERROR);
						return;
					}


					MegaRequester.makeRequest(get, post, new MegaResponseListener() {
						@Override
						public void onResponse(MegaResponse response) {
							if (response.getError() != null) {
								listener.onResult(null, response.getError());
							} else {
								// Starts from the locally generated key. If the reply carries an
								// "ok", that key is unwrapped with the master key and used
								// instead; parse or decrypt failures only log and keep the local
								// key.
								byte[] localShareKey = shareKey;
								
								log("don!");
								JSONObject responseObject = response.getResponseObject();
								try {
									String ok = responseObject.getString("ok");
									
									localShareKey = MegaHelper.aes_decrypt(session_k, MegaHelper.base64Decode(ok));
									
									log(ok+" of ok");
									
								} catch (JSONException e) {
									log("json exception");
								} catch (Exception e) {
									log("aes encryption error");
								}
								getFolderShareLink(localShareKey, document.getHash(), listener);
							}

						}
					});
				}
			}
		});

	}

	/**
	 * Asks for the folder's public handle with an "l" request and builds a "#F!" URL from the
	 * handle and the base64 share key.
	 */
	static void getFolderShareLink(final byte[] shareKey, final String node, final GenericObjectListener listener) {

		HashMap<String, String> get = getWithSession();
		HashMap<String, String> post = new HashMap<String, String>();

		post.put("a", "l");
		post.put("n", node);

		MegaRequester.makeRequest(get, post, new MegaRequester.MegaResponseListener() {
			@Override
			public void onResponse(MegaResponse response) {
				if (!response.isValid()) {
					listener.onResult(null, response.getError());
				} else {
					String shareHash = response.getResponseString();

					String format = "https://mega.co.nz/#F!%s!%s";
					String url = String.format(format, shareHash, MegaHelper.base64Encode(shareKey));

					listener.onResult(url, null);
				}

			}
		});
	}

	/**
	 * Same "l" request as getFileLink's folder counterpart, but the URL embeds the document's own
	 * full node key instead of a share key.
	 */
	public static void getFileLink(final MegaDocument document, final GenericObjectListener listener) {

		HashMap<String, String> get = getWithSession();
		HashMap<String, String> post = new HashMap<String, String>();

		post.put("a", "l");
		post.put("n", document.getHash());

		MegaRequester.makeRequest(get, post, new MegaRequester.MegaResponseListener() {
			@Override
			public void onResponse(MegaResponse response) {
				if (!response.isValid()) {
					listener.onResult(null, response.getError());
				} else {
					String hash = response.getResponseString();
					String url = String.format("https://mega.co.nz/#!%s!%s", hash, MegaHelper.base64Encode(document.getKey()));
					listener.onResult(url, null);
				}

			}
		});
	}

	/**
	 * Starts the four-request signup chain: this call, then registerRequestTemporarySession,
	 * registerSendEmail and registerUpgradeConfirmation, with the listener getting the first error
	 * or null at the end. Here a random user key is wrapped with a random temporary key, and "ts"
	 * is a random challenge followed by that challenge encrypted with the user key.
	 */
	public static void registerUser(final String username, final String email, final String password, final GenericListener listener) {

		final byte[] uk = MegaHelper.genAesKey();   // User key
		final byte[] passwordkey = MegaHelper.genAesKey();
		final byte[] ssc = MegaHelper.genAesKey(); // Session self challenge

		final String key;
		final String ts;

		try {
			key = MegaHelper.base64Encode(MegaHelper.aes_encrypt(passwordkey, uk));
			ts = MegaHelper.base64Encode(Util.concat(ssc, MegaHelper.aes_encrypt(uk, ssc)));
		} catch (Exception e) {
			log("register user aes error");
			listener.onResult(MegaError.UNKNOWN_ERROR);
			return;
		}

		HashMap<String, String> post = new HashMap<String, String>();

		post.put("a", "up");
		post.put("k", key);
		post.put("ts", ts);

		MegaRequester.makeRequest(null, post, new MegaResponseListener() {

			@Override
			public void onResponse(MegaResponse response) {
				if (response.isValid()) {
					final String tmpUser = response.getResponseString();
					// The temporary key is passed on because it alone can unwrap the user key that
					// the next request returns.
					registerRequestTemporarySession(username, email, password, passwordkey, tmpUser, listener);
				} else {
					listener.onResult(response.getError());
				}
			}
		});
	}

	/**
	 * Opens a temporary session for the new user handle. The reply's "tsid" becomes the sid for
	 * the next two requests, and its "k" is unwrapped with the temporary key to get the user key
	 * back.
	 */
	private static void registerRequestTemporarySession(final String username,
			final String email, final String password, final byte[] passwordkey,
			final String tmpUser, final GenericListener listener) {

		HashMap<String, String> post = new HashMap<String, String>();

		post.put("a", "us");
		post.put("user", tmpUser);

		MegaRequester.makeRequest(null, post, new MegaResponseListener() {

			@Override
			public void onResponse(MegaResponse response) {
				if (response.isValid()) {
					try {
						final String tsid = response.getResponseObject().getString("tsid");
						String tsK = response.getResponseObject().getString("k");

						byte[] newUkInt;

						try {
							final byte[] uk = MegaHelper.base64Decode(tsK);
							newUkInt = MegaHelper.aes_decrypt(passwordkey, uk);
							registerSendEmail(tsid, username, email, password, newUkInt, listener);
						} catch (Exception e) {
							log("aes decryption error");
							listener.onResult(MegaError.RESPONSE_ENCODING_ERROR);
						}

					} catch (JSONException e) {
						log("json encoding error");
						listener.onResult(MegaError.RESPONSE_ENCODING_ERROR);
					}
				} else {
					listener.onResult(response.getError());
				}
			}
		});
	}

	/**
	 * Sends email and name (base64) plus "c", made of the user key and a mostly random block, both
	 * encrypted with the real password key. The zeroed bytes of that block are what confirmAccount
	 * later checks to verify the password.
	 */
	private static void registerSendEmail(final String tsid, final String name, final String email,
			final String password, final byte[] uk, final GenericListener listener) {
		HashMap<String, String> get = new HashMap<String, String>();
		get.put("sid", tsid);

		HashMap<String, String> post = new HashMap<String, String>();

		post.put("a", "uc");
		post.put("m", MegaHelper.base64Encode(email.getBytes()));
		post.put("n", MegaHelper.base64Encode(name.getBytes()));

		byte[] rndKey = MegaHelper.genAesKey();
		MegaHelper.itob(0, rndKey, 4);  // clear bytes 4 to 11
		MegaHelper.itob(0, rndKey, 8);
		byte[] pwkey = MegaHelper.prepare_key_pw(password);
		byte[] bs2;
		try {
			bs2 = Util.concat(MegaHelper.aes_encrypt(pwkey, uk), MegaHelper.aes_encrypt(pwkey, rndKey));
		} catch (Exception e) {
			log("registerSendEmail unknowb error");
			listener.onResult(MegaError.UNKNOWN_ERROR);
			return;
		}
		post.put("c", MegaHelper.base64Encode(bs2));

		MegaRequester.makeRequest(get, post, new MegaResponseListener() {

			@Override
			public void onResponse(MegaResponse response) {
				if (response.isValid()) {
					registerUpgradeConfirmation(tsid, name, listener);
				} else {
					listener.onResult(response.getError());
				}

			}
		});
	}

	/**
	 * Sets the display name under the temporary session. Success here ends the registration chain
	 * with a null error.
	 */
	private static void registerUpgradeConfirmation(final String tsid, final String name, final GenericListener listener) {
		HashMap<String, String> get = new HashMap<String, String>();
		get.put("sid", tsid);

		HashMap<String, String> post = new HashMap<String, String>();

		post.put("a", "up");
		post.put("name", name);

		MegaRequester.makeRequest(get, post, new MegaResponseListener() {

			@Override
			public void onResponse(MegaResponse response) {
				if (response.isValid()) {
					listener.onResult(null);
				} else {
					listener.onResult(response.getError());
				}
			}
		});

	}

	/**
	 * Creates a folder after making sure a session exists. encryptFileName with a null key returns
	 * the encrypted attribute and, as element 1, the base64 of the key it generated. That key is
	 * wrapped with the master key, and the reply's first "f" entry is parsed into the new
	 * document.
	 */
	public static void createFolder(final String folderName, final String parentHash, final CreateFolderListener listener) {
		updateSessionId(new GenericListener() {
			@Override
			public void onResult(MegaError error) {
				if (error != null) {
					listener.onCreate(null, error);
				} else {

					// get session variables first
					HashMap<String, String> params = getWithSession();
					JSONObject post = new JSONObject();
					try {
						post.put("a","p");
						post.put("t", parentHash);
						String[] mkat = MegaHelper.encryptFileName(folderName, null);
						JSONArray nJson = new JSONArray();
						JSONObject jsonObj = new JSONObject();
						// A fixed placeholder handle for the node being created.
						jsonObj.put("h", "xxxxxx");
						jsonObj.put("t", 1);
						jsonObj.put("a", mkat[0]);

						try {
							jsonObj.put("k", MegaHelper.base64Encode(MegaHelper.aes_encrypt(session_k, MegaHelper.base64Decode(mkat[1]))));
						} catch (Exception e) {
							e.printStackTrace();
							log("create folder k exception!");
							listener.onCreate(null, MegaError.UNKNOWN_ERROR);
							return;
						}

						nJson.put(jsonObj);
						post.put("n", nJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					MegaRequester.makeRequest(params, post, new MegaResponseListener() {
						@Override
						public void onResponse(MegaResponse response) {
							if (response.getError() != null) {
								listener.onCreate(null, response.getError());
							} else {
								try {
									JSONObject fileObj = response.getResponseObject().getJSONArray("f").getJSONObject(0);
									MegaDocument document = processFile(fileObj);
									listener.onCreate(document, null);
								} catch (JSONException e) {
									// A reply without a parseable "f" array is reported as a
									// connection problem.
									listener.onCreate(null, MegaError.SERVER_CONNECTION_PROBLEM);
								}
							}
						}
					});
				}
			}
		});

	}

	/**
	 * Converts one node object from the server into a MegaDocument, or returns null if it cannot
	 * be decrypted. Root and trash return early without a key. For other nodes the key owner
	 * decides which key unwraps the node key: the master key for the user's own nodes, or a cached
	 * share key. Any parse or decrypt exception also yields null.
	 */
	public static MegaDocument processFile(JSONObject fileObj) {

		try {
			String k = fileObj.getString("k");
			String a = fileObj.getString("a");
			String t = fileObj.getString("t");
			// Optional fields fall back to defaults: timestamp 0, size "0", and null for
			// attributes and share key.
			long ts = fileObj.optLong("ts");
			String fa = fileObj.optString("fa", null);
			String u = fileObj.getString("u"); //id of file owner
			String h = fileObj.getString("h"); // file hash
			String p = fileObj.getString("p"); //parent hash
			String s = fileObj.optString("s", "0");
			String sk = fileObj.optString("sk", null);

			// A share key is processed only the first time a handle is seen; later objects for the
			// same handle reuse the cached value.
			if (sk != null && !shareKeys.containsKey(h)) {
				byte[] shareKey = MegaHelper.crypto_process_sharekey(h, sk);
				if (shareKey != null) {
					shareKeys.put(h, shareKey);
				}
			}

			DocumentType type = DocumentType.typeForId(Integer.valueOf(t));
			if (type == null) {
				return null;
			} else if (type == DocumentType.ROOT) {
				return MegaDocument.getRoot(h);
			} else {
				byte[] nodeKey = null;

				if (type == DocumentType.TRASHBIN) {
					return MegaDocument.getTrashbin(h);
				}

				if (k.length() == 0 || a.length() == 0)
					return null;

				// Only the first "owner:key" entry is used. For "A:KEY1/B:KEY2" the owner is "A"
				// and the key is "KEY1"; with no "/" the key runs to the end. A key string without
				// ":" makes substring throw, which the generic catch turns into null.
				int l = k.indexOf("/");
				int c = k.indexOf(":");

				String keyOwner = k.substring(0, c);

				// locate key[2 variations] of the node
				k = k.substring(c + 1, l == -1 ? k.length() : l);

				// Shorter key strings are handled as AES-wrapped keys; strings of 46 characters or
				// more go to the RSA branch.
				if (k.length() < 46) {
					if (keyOwner.equals(u_id)) {
						// this key direct
						nodeKey = MegaHelper.aes_decrypt(session_k, MegaHelper.base64Decode(k));
					} else if (shareKeys.containsKey(keyOwner)) {
						nodeKey = MegaHelper.aes_decrypt(shareKeys.get(keyOwner), MegaHelper.base64Decode(k));
						// When the key owner is the node itself, the node is the root of a share,
						// and the sharing user's handle takes the place of the parent.
						if (keyOwner.equals(h)) {
							p = u; // the share owner becomes the parent of the shared node
						}
					} else {
						return null;
					}

					if (nodeKey == null)
						return null;

					if (nodeKey.length == 0) {
						return null;
					}

					byte[] encryptedAttrs = MegaHelper.base64Decode(a);
					String name = MegaHelper.decryptFileName(nodeKey, encryptedAttrs);
					// A name that cannot be decrypted still gives a document, under a fixed
					// placeholder name, instead of dropping the node.
					if (name == null) {
						name = "BAD_FILE_NAME";
					}
					return (type == DocumentType.FILE)?MegaDocument.getFile(name, h, p, Long.valueOf(s), ts, nodeKey, fa)
							:MegaDocument.getFolder(name, h, p, ts, nodeKey);
				} else {// RSA node
					log("RSA node");
					if (nodeKey == null) {
						return null;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			log("json exception");
		} catch (Exception e) {
			log("aes exception");
		}
		return null;
	}

	/**
	 * Logs in and fills session_id and session_k, then calls getUser, which sets u_id and calls
	 * the listener. tryCount counts retries after private-key decoding failures; from 0, five
	 * attempts are allowed before SERVER_CONNECTION_PROBLEM. Temporary accounts ("tsid") skip the
	 * RSA step.
	 */
	public static void login(UserCredentials credentials, final GenericListener listener, final int tryCount) {
		if (tryCount > 4) {
			listener.onResult(MegaError.SERVER_CONNECTION_PROBLEM);
			return;
		}


		MegaApi.credentials = credentials;
		if (credentials == null) {
			listener.onResult(MegaError.NOENT);
			return;
		}

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("a", "us");
		data.put("user", credentials.getEmail());
		data.put("uh", credentials.getPublicKey());

		MegaRequester.makeRequest(null, data, new MegaResponseListener() {

			@Override
			public void onResponse(MegaResponse response) {

				MegaError error;

				if ((error = response.getError()) == MegaError.NOENT) {
					listener.onResult(response.getError());
					return;
				} else if (error != null) {
					log("unknown error "+response.getError().getErrorCode());
					listener.onResult(response.getError());
					return;
				}

				try {
					JSONObject respObj = response.getResponseObject();
					String baseK = respObj.getString("k");

					byte[] encryptedK = MegaHelper.base64Decode(baseK);

					// The stored private key is base64 and is the password-derived key, so a wrong
					// password gives a wrong master key rather than an exception here.
					byte[] k = MegaHelper.aes_decrypt(MegaHelper.base64Decode(credentials.getPrivateKey()), encryptedK);
					if (respObj.has("tsid")) {
						//Temporary account
						session_id = respObj.getString("tsid");
						session_k = k;
						getUser(listener);
						return;
					} else {
						String baseCsid = respObj.getString("csid");

						byte[] csid = MegaHelper.base64Decode(baseCsid);
						String basePrivk = respObj.getString("privk");
						byte[] privk = MegaHelper.aes_decrypt(k, MegaHelper.base64Decode(basePrivk));
						byte[][] rsa_privk = new byte[4][];

						int i;

						// decompose private key
						for (i = 0; i < 4; i++) {
							// decode the length of the k-th attribute
							int l = ((privk[0] & 0xFF)*256+(privk[1] & 0xFF)+7>>3)+2;
							// The length is the two-byte bit count rounded up to bytes, plus the
							// two prefix bytes. For prefix bytes 0x08 0x00, 2048 bits gives
							// (2048+7)>>3 = 256, so l = 258. copyOfRange pads with zeros if l runs
							// past the end, while the copy below throws, and that throw triggers a
							// retry.
							rsa_privk[i] = Arrays.copyOfRange(privk, 0, l);
							if (rsa_privk[i] == null || rsa_privk[i].length < 2) {
								break;
							}
							try {
								privk = Arrays.copyOfRange(privk, l, privk.length);
							} catch (Exception e) {
								login(credentials, listener, tryCount+1);
								return;
							}
						}


						// check that all 4 attributes were decoded
						if (i == 4 && privk.length < 16) {

							// Only the first three of the four decoded values are used: the
							// modulus is p*q and the exponent is d. Afterwards at most 15 bytes
							// may remain, or the key is rejected.
							BigInteger p = MegaHelper.mpiToBigInteger(rsa_privk[0]);
							BigInteger q = MegaHelper.mpiToBigInteger(rsa_privk[1]);
							BigInteger d = MegaHelper.mpiToBigInteger(rsa_privk[2]);

							RSAPrivateKeySpec privKeySpec = new RSAPrivateKeySpec(p.multiply(q), d);

							try {
								KeyFactory kf = KeyFactory.getInstance("RSA");

								PrivateKey privKey = kf.generatePrivate(privKeySpec);

								privateRsaCipher = Cipher.getInstance(kf.getAlgorithm());
								privateRsaCipher.init(Cipher.DECRYPT_MODE, privKey);

								byte[] res = privateRsaCipher.doFinal(MegaHelper.mpiToBigInteger(csid).toByteArray());


								// The session id is the base64 of the first 43 bytes of the
								// RSA-decrypted csid.
								session_id = MegaHelper.base64Encode(Arrays.copyOfRange(res, 0, 43));
								session_k = k;

								getUser(listener);
								return;
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							} catch (InvalidKeySpecException e) {
								e.printStackTrace();
							} catch (NoSuchPaddingException e) {
								e.printStackTrace();
							} catch (InvalidKeyException e) {
								e.printStackTrace();
							} catch (IllegalBlockSizeException e) {
								e.printStackTrace();
							} catch (BadPaddingException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
								login(credentials, listener, tryCount+1);
								return;
							}
						}
					}


				} catch (JSONException e) {
					listener.onResult(MegaError.RESPONSE_ENCODING_ERROR);
					return;
				} catch (Exception e) {
					log("aes encryption exception");
					listener.onResult(MegaError.RESPONSE_ENCODING_ERROR);
					return;
				}

				// Reached when the key did not decompose into four values or an RSA setup
				// exception was only printed; both are reported as a session-id decoding problem.
				listener.onResult(MegaError.DECODING_SESSION_ID_PROBLEM);
			}
		});
	}
	
	/**
	 * Renames after making sure a session exists. The new attribute is encrypted with the node's
	 * own key, and the node key is sent again wrapped with the master key. Only the reply's error
	 * is reported.
	 */
	public static void rename(final MegaDocument document, final String newName, final GenericListener listener) {
		updateSessionId(new GenericListener() {
			@Override
			public void onResult(MegaError error) {
				if (error != null) {
					listener.onResult(error);
				} else {
					HashMap<String, String> get = getWithSession();
					HashMap<String, String> post = new HashMap<String, String>();
					post.put("a", "a");				
					post.put("n", document.getHash());
					post.put("attr", MegaHelper.encryptFileName(newName, MegaHelper.byteToInt(document.getKey()))[0]);
					
					try {
						post.put("key", MegaHelper.base64Encode(MegaHelper.aes_encrypt(session_k, document.getKey())));
					} catch (Exception e) {
						log("rename aes error");
						listener.onResult(MegaError.UNKNOWN_ERROR);
						return;
					}
					
					post.put("i", MegaHelper.makeid(10));
					
					MegaRequester.makeRequest(get, post, new MegaResponseListener() {
						@Override
						public void onResponse(MegaResponse response) {
							listener.onResult(response.getError());
						}
					});	
				}
			}
		});
	}
	
	/**
	 * Moves nodes by handle, one request per handle from the tail of the list, stopping at the
	 * first error. Like moveToTrash it consumes the caller's list and needs it to be non-empty.
	 */
	public static void move(final LinkedList<String> hashesFrom, final String hashTo, final GenericListener listener) {
		HashMap<String, String> get = getWithSession();

		HashMap<String, String> post = new HashMap<String, String>();
		post.put("a", "m");
		post.put("n", hashesFrom.getLast());
		post.put("t", hashTo);
		post.put("i", MegaHelper.makeid(10));
		MegaRequester.makeRequest(get, post, new MegaResponseListener() {
			@Override
			public void onResponse(MegaResponse response) {
				hashesFrom.removeLast();
				if (response.getError() != null) {
					listener.onResult(response.getError());
				} else {
					if (hashesFrom.size() > 0) {
						move(hashesFrom, hashTo, listener);
					} else {
						listener.onResult(null);
					}
				}
			}
		});
	}
	
	/**
	 * Uploads an encrypted thumbnail and attaches it to the node. It gets an upload URL for the
	 * padded size, posts the encrypted bytes, then passes the returned handle to
	 * attachFileAttribute. Any API or HTTP failure restarts the whole sequence from the original
	 * data; tryCount values 0 to 3 allow four attempts, and the listener may be null.
	 */
	public static void setThumbnail(final MegaDocument document, final byte[] data, final GenericObjectListener listener, final int tryCount) {
		log(document.getHash()+" "+tryCount);
		if (tryCount > 3) {
			if (listener != null) {
				listener.onResult(null, MegaError.SERVER_CONNECTION_PROBLEM);
			}
		} else {
			HashMap<String, String> get = getWithSession();
			
			HashMap<String, String> post = new HashMap<String, String>();
			
			final byte[] paddedData = MegaHelper.addPadding(data);
			
			post.put("a", "ufa");
			post.put("ssl", "0");
			post.put("s", String.valueOf(paddedData.length));
			
			MegaRequester.makeRequest(get, post, new MegaResponseListener() {
				@Override
				public void onResponse(MegaResponse response) {
					String requesturl;
					if (response.getError() != null) {
						setThumbnail(document, data, listener, tryCount+1);
					} else {
						try {
							requesturl = response.getResponseObject().getString("p") + "/0";
						} catch (JSONException e) {
							setThumbnail(document, data, listener, tryCount+1);
							return;
						}
						
						AdvancedRequestParams requestParams = new AdvancedRequestParams();
						
						try {
							int[] k = MegaHelper.byteToInt(document.getKey());
							// The eight-int node key is folded by XORing its halves into the
							// four-int key. For uploaded files uploadComplete built the key so
							// that this fold gives back the original upload key.
							byte[] encKey = MegaHelper.intToByte(new int[]{k[0]^k[4], k[1]^k[5], k[2]^k[6], k[3]^k[7]});
							// The return value is not used, so the post sends paddedData as this
							// call leaves it.
							MegaHelper.encrypt_ab_cbc(encKey, paddedData);
						} catch (Exception e) {
							log("encryption error");
							if (listener != null) {
								listener.onResult(null, MegaError.UNKNOWN_ERROR);
							}
							return;
						}
						
						requestParams.setBytePost(paddedData);
						
						AsyncHttpClient client = new AsyncHttpClient();
						log("setting attribute...");
						client.post(requesturl, requestParams, new BinaryHttpResponseHandler(new String[]{"application/octet-stream"}) {

							@Override
							public void onSuccess(byte[] response) {
								// A null body on success ends the sequence without calling the
								// listener.
								if (response != null) {
									log(new String(response));
									attachFileAttribute(document, 0, response, listener);
								}
							}
							@Override
							public void onFailure(Throwable err, String response) {
								err.printStackTrace();					
								setThumbnail(document, data, listener, tryCount+1);
							}
						});
					}
				}
			});
		}
		
	}
	
	/**
	 * Attaches an attribute handle to a node as "type*base64(value)", e.g. "0*" plus the encoded
	 * handle for a thumbnail.
	 */
	static void attachFileAttribute(final MegaDocument document, int type, byte[] value, final GenericObjectListener listener) {
		HashMap<String, String> get = getWithSession();
		
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("a", "pfa");
		post.put("n", document.getHash());
		post.put("fa", type + "*" + MegaHelper.base64Encode(value));
		
		MegaRequester.makeRequest(get, post, new MegaResponseListener() {
			@Override
			public void onResponse(MegaResponse response) {
				log("attachFileAttribute response!");
				log(response.getResponseString() + " of response string");
				if (listener != null) {
					listener.onResult(null, response.getError());
				}
			}
		});
	}
	
	/**
	 * Downloads and decrypts a node's thumbnail. The attribute handle (element 1 of getThumbInfo)
	 * is posted to the URL the server returns, and the body is parsed as a table of 8-byte handles
	 * with 4-byte offsets followed by data. The decrypted bytes are returned, or null with no
	 * error if the handle does not match or decryption fails.
	 */
	public static void getThumbnail(final MegaDocument document, final GenericObjectListener listener) {
		
		final String encodedAttribute = document.getThumbInfo()[1];
		
		
		HashMap<String, String> get = getWithSession();
		HashMap<String, String> post = new HashMap<String, String>();
		
		post.put("a", "ufa");
		post.put("fah", encodedAttribute);
		post.put("ssl", "0");
		
		final byte[] attribute = MegaHelper.base64Decode(encodedAttribute);
		
		MegaRequester.makeRequest(get, post, new MegaResponseListener() {
			
			@Override
			public void onResponse(MegaResponse response) {
				String requesturl;
				
				if (response.getError() != null) {
					listener.onResult(null, response.getError());
				} else {
					try {
						requesturl = response.getResponseObject().getString("p") + "/0";
					} catch (JSONException e) {
						log("dec error");
						listener.onResult(null, MegaError.RESPONSE_ENCODING_ERROR);
						return;
					}
					
					AdvancedRequestParams requestParams = new AdvancedRequestParams();
					requestParams.setBytePost(attribute);
					
					AsyncHttpClient client = new AsyncHttpClient();
					client.post(requesturl, requestParams, new BinaryHttpResponseHandler(new String[]{"application/octet-stream"}) {
						
						@Override
						public void onSuccess(byte[] response) {
							if (response != null) {
								
								if (response.length < 12) {
									listener.onResult(null, MegaError.RESPONSE_ENCODING_ERROR);
									return;
								}
								
								// Example: a 100-byte reply whose first offset p is 24 has more
								// than one entry, so the end comes from the next entry's offset at
								// byte 20. If that is 60, l = 36 and bytes 24 to 59 are the data.
								int p = MegaHelper.btoi(response, 8);
								if (p < 0 || p > response.length) {
									listener.onResult(null, MegaError.RESPONSE_ENCODING_ERROR);
									return;
								}
								int l;
								
								// p <= 12: a single 12-byte entry (8-byte handle, 4-byte offset),
								// whose data runs to the end
								if (p <= 12) {
									l = response.length - p;
								} else {
									if (response.length < 24) {
										listener.onResult(null, MegaError.RESPONSE_ENCODING_ERROR);
										return;
									}
									l = MegaHelper.btoi(response, 20) - p;
								}
								
								if (l < 0 || l > response.length - p) {
									listener.onResult(null, MegaError.RESPONSE_ENCODING_ERROR);
									return;
								}
								
								byte[] h = Arrays.copyOfRange(response, 0, 8);
								
								
								
								// The first entry's handle must equal the requested one. A
								// mismatch is reported as (null, null) rather than as an error.
								if (!Arrays.equals(attribute, h)) {
									listener.onResult(null, null);
								} else {
									int[] k = MegaHelper.byteToInt(document.getKey());
									byte[] encKey = MegaHelper.intToByte(new int[]{k[0]^k[4], k[1]^k[5], k[2]^k[6], k[3]^k[7]});
									byte[] data = Arrays.copyOfRange(response, p, p+l);
									try {
										MegaHelper.decrypt_ab_cbc(encKey, data);
									} catch (Exception e) {
										log("decryption error of image attr");
										listener.onResult(null, null);
										return;
									}
									listener.onResult(data, null);
								}
							}
						}
						
						@Override
						public void onFailure(Throwable err, String response) {
							log("on failure");
							listener.onResult(null, MegaError.SERVER_CONNECTION_PROBLEM);
						}
					});
				}
			}
		});
	}

	/**
	 * Requests the full node list with "c" set to 1 and hands the raw reply object to the listener
	 * without parsing; processFile is the per-node decoder.
	 */
	public static void fetchFileTree(final FetchFileTreeListener listener) {
		log("fetch begin");
		HashMap<String, String> get = getWithSession();

		HashMap<String, String> post = new HashMap<String, String>();
		post.put("a", "f");
		post.put("c", "1");

		MegaRequester.makeRequest(get, post, new MegaResponseListener() {
			@Override
			public void onResponse(MegaResponse response) {
				log("fetch response");
				if (response.getError() != null) {
					listener.onFetch(null, response.getError());
				} else {
					JSONObject json = response.getResponseObject();
					listener.onFetch(json, null);
				}
			}
		});
	}

	/**
	 * Completes login by storing the user handle. If the reply cannot be parsed, session_id is
	 * cleared so the next updateSessionId logs in again.
	 */
	private static void getUser(final GenericListener listener) {
		HashMap<String, String> params = getWithSession();

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("a","ug");

		MegaRequester.makeRequest(params, data, new MegaResponseListener() {

			@Override
			public void onResponse(MegaResponse response) {
				if (response.isValid()) {
					try {
						u_id = response.getResponseObject().getString("u");
						listener.onResult(null);
					} catch (JSONException e) {
						session_id = null;
						e.printStackTrace();
						listener.onResult(MegaError.SERVER_CONNECTION_PROBLEM);
					}
				} else {
					listener.onResult(response.getError());
				}

			}
		});
	}

	/**
	 * Runs the listener at once when both session id and user handle are set. Otherwise it logs in
	 * with the stored credentials, which gives NOENT if none are stored.
	 */
	public static void updateSessionId(final GenericListener listener) {
		if (session_id != null && u_id != null) {
			listener.onResult(null);
		} else {
			login(credentials, listener, 0);
		}
	}

	/**
	 * Returns {base64 password key, email hash}, the same derivations confirmAccount2 uses. login
	 * decodes the first element as base64 and sends the second element as "uh".
	 */
	public static String[] generatePasswordKey(String email, String password) {
		byte[] privateKey = MegaHelper.prepare_key_pw(password);
		String publicKey = MegaHelper.stringhash(email, privateKey);
		return new String[]{MegaHelper.base64Encode(privateKey), publicKey};
	}

	public static void log(String log) {
		Util.log("MegaApi", log);
	}

	public static interface FetchFileTreeListener { public void onFetch(JSONObject json, MegaError error); }

	public static interface GenericObjectListener { public void onResult(Object result, MegaError error); }

	public static interface GenericListener { public void onResult(MegaError error); }

	/**
	 * Download and upload listeners also get progress callbacks that return a boolean, which
	 * Downloader and Uploader read.
	 */
	public static interface DownloadListener { public void onDownload(MegaError error); public boolean onProgressUpdate(long progress); }

	public static interface CreateFolderListener {public void onCreate(MegaDocument document, MegaError error); }

	public static interface UploadListener { public void onResult(MegaDocument document, MegaError error); public boolean onProgressUpdate(long progress); }

	public static interface DownloadLinkInfoListener { public void onResult(String name, long size, String url, String at, MegaError error); }

}
