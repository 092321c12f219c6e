/*
 * Downloads a remote file over HTTP in byte ranges, decrypts each range on a background thread,
 * and appends the results to an output stream in file order. The constructor counts the chunks and
 * starts updateQueue, which keeps up to availableThreads ranges in flight. Each finished request
 * starts a DecryptorTask, and its result reaches onDecrypted on the main thread, where a range
 * that arrives early waits until nextChunkToWrite reaches it. Writing a range frees a slot and
 * schedules the next range; once every chunk is written, the listener's onDownload gets null.
 * Retries, reordering and progress flushes all run through the shared Handler, so cancel() stops
 * them together.
 */
package com.midanex.mega;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Downloader {
  /**
   * Number of ranges that may be requested but not yet written; a slot is taken when a range is
   * scheduled and is returned only after that range is written.
   */
  private int availableThreads = 4;
  /**
   * Index of the first chunk not yet written to stream; each write advances it by a whole range.
   */
  private int nextChunkToWrite = 0;
  /**
   * Index of the first chunk not yet passed to downloadChunkData.
   */
  private int nextChunkToSchedule = 0;
  private MegaDocument document;
  private MegaApi.DownloadListener listener;
  private FileOutputStream stream;
  private String url;
  private boolean canceled = false;
  /**
   * Bytes received per range, keyed by the range's first chunk, plus key -1 (always 0) from
   * progressUpdater; the sum of all values is what the listener sees.
   */
  private SparseArray<Long> chunkProgress = new SparseArray<Long> ();
  private Handler handler;
  private int totalChunks;

  long lastUpdate = 0;

  /**
   * Deferred flush used by the throttling in updateProgress; it stores 0 under key -1 and only
   * forces the total to be recomputed.
   */
  Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      updateProgress(-1, 0);
    }
  };

  /**
   * Carries one downloaded range, chunks firstChunk through lastChunk inclusive, into and out of
   * DecryptorTask.
   */
  private static class TaskParams {
    public int firstChunk;
    public int lastChunk;
    public byte[] data;
  }

  private class DecryptorTask extends AsyncTask<TaskParams, Void, TaskParams> {
    @Override
    protected TaskParams doInBackground(TaskParams... params) {
      TaskParams p = params[0];
      // Decrypts in place, with the counter set to the byte offset of the range's first chunk, so
      // each range can be decrypted independently of the others.
      Downloader.decryptFile(params[0].data, document.getKey(), getChunkStart(p.firstChunk));
      return p;
    }

    @Override
    protected void onPostExecute(TaskParams result) {
      // Dropped once canceled, so a decrypted range never reaches the stream after cancel().
      if (!canceled)
        onDecrypted(result.data, result.firstChunk, result.lastChunk);
    }

  }

  /**
   * A threadCount of zero or less keeps the default of 4 parallel ranges. The Handler binds to the
   * calling thread's Looper, so the constructor must run on a thread that has one, and the
   * download starts before the constructor returns.
   */
  public Downloader(int threadCount, MegaDocument document, FileOutputStream fout, String url, MegaApi.DownloadListener l) {
    if (threadCount > 0)
      availableThreads = threadCount;
    this.document = document;
    this.listener = l;
    this.stream = fout;
    this.url = url;
    this.totalChunks = getTotalChunks(document.getSize());
    handler = new Handler();
    updateQueue();
  }

  private void cancel() {
    canceled = true;
    // Drops every pending retry, reorder re-post and progress flush.
    handler.removeCallbacksAndMessages(null);
  }

  private void updateProgress(int chunk, long progress) {
    if (canceled)
      return;

    chunkProgress.put(chunk, progress);

    long currentTime = System.currentTimeMillis();

    // Throttles listener calls to one per 300 ms; an early update is still recorded, and a single
    // flush is rescheduled 100 ms later so that the latest total is delivered.
    if (currentTime - lastUpdate < 300) {
      handler.removeCallbacks(progressUpdater);
      handler.postDelayed(progressUpdater, 100);
      return;
    }
    lastUpdate = currentTime;

    long totalProgress = 0;
    for (int i = 0, size = chunkProgress.size(); i < size; i++) {
      try {
        totalProgress += chunkProgress.valueAt(i);
      } catch (NullPointerException e) {
        log("strange null exception onUpdateProgress");
      }
    }
    // A false return from the listener cancels the download without calling onDownload.
    if (!listener.onProgressUpdate(totalProgress))
      cancel();
  }

  private void onDecrypted(final byte[] data, final int firstChunk, final int lastChunk) {
    if (canceled)
      return;

    // Ranges must reach the file in order; a range that finished early is re-posted every 50 ms
    // until all earlier chunks have been written.
    if (nextChunkToWrite != firstChunk) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          onDecrypted(data, firstChunk, lastChunk);
        }
      }, 50);
    } else {
      try {
        stream.write(data);
      } catch (IOException e) {
        cancel();
        // A write failure ends the download with IO_PROBLEM.
        complete(MegaError.IO_PROBLEM);
        e.printStackTrace();
        return;
      }

      // Advances by the range's chunk count, for example from 0 to 7 after the first range of
      // chunks 0–6.
      nextChunkToWrite += lastChunk - firstChunk + 1;

      availableThreads++;
      updateQueue();
    }
  }

  /**
   * Reports the result and then cancels, so later callbacks see canceled and do nothing.
   */
  private void complete(MegaError error) {
    listener.onDownload(error);
    cancel();
  }

  private void updateQueue() {
    if (canceled)
      return;

    // Completion is checked before the free-slot test, so the last write, which returns a slot,
    // leads to onDownload with null.
    if (nextChunkToWrite == totalChunks) {
      complete(null);
      return;
    }

    if (availableThreads == 0 || nextChunkToSchedule == totalChunks)
      return;

    // Schedules one multi-chunk range, then recurses until the slots or the chunks run out; with 4
    // slots, up to 4 ranges are requested at once.
    int dl = downloadChunkData(nextChunkToSchedule, 0);
    nextChunkToSchedule += dl;

    availableThreads--;
    updateQueue();
  }

  /**
   * 2^32; the cipher counter's block index is split at this value into a high word and a low
   * 32-bit word.
   */
  public static long encryptFileChunkSize = 0x100000000l;
  /**
   * Requests the byte range that starts at firstChunk, merged with the chunks after it, and
   * returns how many chunks it covers, or 0 once canceled or out of retries. Failed attempts are
   * retried after 0, 1 and 2 s; if the fourth attempt fails, SERVER_CONNECTION_PROBLEM is reported
   * after a further 3 s.
   */
  private int downloadChunkData(final int firstChunk, final int tryCount) {
    if (canceled)
      return 0;

    if (tryCount > 3) {
      complete(MegaError.SERVER_CONNECTION_PROBLEM);
      return 0;
    }

    int lastChunk = firstChunk;
    long totalSize = getChunkSize(lastChunk, document.getSize());

    while (lastChunk + 1 < totalChunks) {
      long size = getChunkSize(lastChunk + 1, document.getSize());
      if (size == 0)
        break;

      // Merges chunks while the request stays below 4608 KiB. From chunk 0, the sizes
      // 128+256+…+896 KiB give 3584 KiB for chunks 0–6, and adding chunk 7 (1024 KiB) would reach
      // 4608, so merging stops there; later requests hold four 1 MiB chunks each.
      if (totalSize + size >= chunkBoundaries[chunkBoundaries.length - 1]*1024)
        break;

      lastChunk++;
      totalSize += size;
    }

    final long size = totalSize;
    final int finalLastChunk = lastChunk;
    long[] boundaries = getChunkBoundaries(firstChunk, document.getSize());
    // The path suffix is the inclusive byte range start-end, for example /0-3670015 for the first
    // request.
    String requestUrl = url + "/" + boundaries[0] + "-" + (boundaries[0] + totalSize - 1);
    final AsyncHttpClient client = new AsyncHttpClient();
    client.get(requestUrl, new BinaryHttpResponseHandler(new String[] {"application/octet-stream"}) {
      @SuppressLint("NewApi")
      @Override
      public void onSuccess(byte[] data) {
        if (canceled || data == null)
          return;

        // A size mismatch is only logged; the data is still decrypted and written as received.
        if (data.length != size)
          log("WRONG SIZE!! " + size + " " + data.length);

        DecryptorTask task = new DecryptorTask();
        TaskParams params = new TaskParams();
        params.firstChunk = firstChunk;
        params.lastChunk = finalLastChunk;
        params.data = data;

        // Before Honeycomb, execute() already runs tasks in parallel; from Honeycomb on it is
        // serial, so the thread pool is used to keep several ranges decrypting at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
          task.execute(params);
        else
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

        // Records the full range size, replacing the partial progress stored under the same key.
        updateProgress(firstChunk, size);
      }

      public void onDownloadProgress(long progress) {
        updateProgress(firstChunk, progress);
      }

      @Override
      public void onFailure(Throwable error, String content) {
        log("on Failure!");
        if (!canceled)
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              downloadChunkData(firstChunk, tryCount + 1);
            }
          }, tryCount * 1000);
      }
    });

    return lastChunk - firstChunk + 1;
  }

  /**
   * Start offsets in KiB of the first nine chunks; after the last entry every chunk is 1024 KiB,
   * and the last entry times 1024 is also the byte limit per request.
   */
  public static long chunkBoundaries[] = new long[] {0,
    128,
    384,
    768,
    1280,
    1920,
    2688,
    3584,
    4608};

  /**
   * Start byte of a chunk: chunk 3 starts at 768 KiB = 786432, and chunk 9 at (4608 + 1024) KiB =
   * 5767168.
   */
  public static long getChunkStart(int chunk) {
    return (chunk < chunkBoundaries.length ? chunkBoundaries[chunk] :
      (chunkBoundaries[chunkBoundaries.length - 1] + 1024*(chunk - chunkBoundaries.length + 1)))*1024;
  }

  public static long getChunkEnd(int chunk) {
    return getChunkStart(chunk+1) - 1;
  }

  /**
   * Smallest chunk count that covers size bytes, at least 1. For 200000 bytes, chunk 0 ends at
   * 131071 and chunk 1 at 393215, so it returns 2; size 0 gives 1.
   */
  public static int getTotalChunks(long size) {
    int i = 0;
    while (true) {
      long end = getChunkEnd(i);
      if (end + 1 >= size)
        return i+1;
      i++;
    }
  }

  public static long getChunkSize(int chunk, long totalSize) {
    long[] boundaries = getChunkBoundaries(chunk, totalSize);
    return boundaries[1] - boundaries[0] + 1;
  }

  /**
   * Returns an inclusive [start, end] with end clipped to the file's last byte; a chunk that
   * starts past the end throws, unless totalSize is 0.
   */
  public static long[] getChunkBoundaries(int chunk, long totalSize) {
    long start = getChunkStart(chunk);
    long end = getChunkEnd(chunk);
    if (start > totalSize - 1 && totalSize != 0)
      throw new RuntimeException("incorrect chunk/size " + start + " " + totalSize);
    return new long[] {start, Math.min(end, totalSize - 1)};
  }

  public static long getChunkMaxSize(int chunk) {
    long start = getChunkStart(chunk);
    long end = getChunkEnd(chunk);
    return end - start + 1;
  }

  public static int get4GbChunk(long position) {
    return (int)(position / encryptFileChunkSize);
  }

  /**
   * Keeps the low 32 bits of the long, read from bytes 4–7 of its big-endian form.
   */
  public static int longToIntBits(long chunk) {
    return ByteBuffer.wrap(Arrays.copyOfRange(
            ByteBuffer.allocate(8).putLong(chunk).array(), 4, 8)).getInt();
  }

  public static int longShiftToZero(long chunk) {
    return longToIntBits(chunk % encryptFileChunkSize);
  }

  /** encrypts data in CTR mode starting at position; returns the data and its MAC **/
  public static byte[][] encryptFile(byte[] data, byte[] keyB, long position) {
    int[] key = MegaHelper.byteToInt(keyB);
    // The counter block holds key words 4 and 5, followed by the AES block index position / 16
    // split into its high and low 32 bits, so processing can start at any block-aligned offset.
    int[] ctr_keyI = new int[] { key[4], key[5], get4GbChunk(position / 16), longShiftToZero(position / 16) };
    byte[] ctr_key = MegaHelper.intToByte(ctr_keyI);
    byte[] aes_key = MegaHelper.intToByte(new int[] { key[0], key[1], key[2], key[3] });

    int i;
    int len = data.length - 0x10;

    // The MAC state starts as key words 4 and 5, repeated.
    int[] iv = new int[] { ctr_keyI[0], ctr_keyI[1], ctr_keyI[0], ctr_keyI[1] };
    byte[] mac = MegaHelper.intToByte(iv);

    Crypter.cryptData(data, aes_key, ctr_key, mac);

    // The empty loop leaves i at the largest multiple of 16 below data.length (16 for lengths 20
    // or 32, 0 for length 10); the bytes from i onward form the trailing block handled below.
    for (i = 0; i < len; i += 0x10);
    if (i < data.length) {

      // process the trailing block
      int[] enciv = null;
      try {
        enciv = MegaHelper.aes_encrypt(MegaHelper.byteToInt(aes_key), MegaHelper.byteToInt(ctr_key));
      } catch (Exception e1) {
        e1.printStackTrace();
      }
      // The trailing bytes are copied into a zero-padded block, so the whole-block XOR loops can
      // handle 1 to 16 bytes.
      byte[] data_v = new byte[0x10];
      for (int k = 0; k < data.length - i; k++)
        data_v[k] = data[k + i];

      byte[] encByte = MegaHelper.intToByte(enciv);

      for (int j = 0; j < 4; j++)
        for (int k = 0; k < 4; k++) {
          // The MAC absorbs the plaintext before the keystream is applied, and is then encrypted
          // with aes_key.
          mac[j * 4 + k] ^= data_v[j * 4 + k];
          data_v[j * 4 + k] ^= encByte[j * 4 + k];
        }
      for (int j = 0; j < data.length - i; j++)
        data[j + i] = data_v[j];

      try {
        mac = MegaHelper.aes_encrypt(aes_key, mac);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return new byte[][] {data, mac};
  }

  /** decrypts data in place, starting at position **/
  public static byte[] decryptFile(byte[] data, byte[] keyB, long position) {
    int[] key = MegaHelper.byteToInt(keyB);
    int[] k = new int[6];
    // The 8-word key is folded into a 4-word AES key by XORing its halves; words 4 and 5 again
    // seed the counter.
    k[0] = key[0] ^ key[4]; k[1] = key[1] ^ key[5];
    k[2] = key[2] ^ key[6]; k[3] = key[3] ^ key[7];
    k[4] = key[4]; k[5] = key[5];
    int[] ctr_keyI = new int[] { k[4], k[5], get4GbChunk(position / 16), longShiftToZero(position / 16) };
    byte[] ctr_key = MegaHelper.intToByte(ctr_keyI);
    byte[] aes_key = MegaHelper.intToByte(new int[] { k[0], k[1], k[2], k[3] });

    int i;
    int len = data.length - 0x10;
    int[] iv = new int[] { ctr_keyI[0], ctr_keyI[1], ctr_keyI[0], ctr_keyI[1] };
    byte[] mac = MegaHelper.intToByte(iv);

    Crypter.cryptData(data, aes_key, ctr_key, mac);
    for (i = 0; i < len; i += 0x10);
    // The trailing block is decrypted as in encryptFile, but the MAC is not updated, and it is not
    // returned.
    if (i < data.length) {
      int[] enciv = null;
      try {
        enciv = MegaHelper.aes_encrypt(MegaHelper.byteToInt(aes_key), MegaHelper.byteToInt(ctr_key));
      } catch (Exception e1) {
        e1.printStackTrace();
      }
      byte[] data_v = new byte[0x10];
      for (int k1 = 0; k1 < data.length - i; k1++)
        data_v[k1] = data[k1 + i];

      byte[] encByte = MegaHelper.intToByte(enciv);

      for (int j = 0; j < 4; j++)
        for (int k1 = 0; k1 < 4; k1++) {
          data_v[j * 4 + k1] ^= encByte[j * 4 + k1];
        }
      for (int j = 0; j < data.length - i; j++)
        data[j + i] = data_v[j];
    }
    return data;
  }

  /**
   * Divides position by the divider that getDivider picks for size, so values fit an int: for a
   * 5000000-byte file the divider is 1024, and position 2048000 becomes 2000.
   */
  public static int getIntPosition(long position, long size) {
    int divider = getDivider(size);
    return (int)(position / divider);
  }

  private static int getDivider(long size) {
    int divider = 1;
    // Grows by factors of 1024 until size / divider is at most 1048576.
    while (size / divider > 1024*1024)
      divider *= 1024;
    return divider;
  }

  public static void log(String line) {
    Util.log("Downloader", line);
  }
}
