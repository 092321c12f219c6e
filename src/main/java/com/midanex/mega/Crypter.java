/*
 * Runs AES in counter mode over a byte array in place while chaining a MAC over each input block,
 * and derives a key by repeated AES encryption. The static initializer picks a native "crypter"
 * library once; if it fails to load, both operations fall back to the Java Aes code. ctr_key and
 * the mac array passed in are updated in place.
 */
package com.midanex.mega;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Crypter {

  private static boolean useNative = false;
  static{
    boolean hasError = false;
    try {
      System.loadLibrary("crypter");
    } catch (Throwable e) {
      hasError = true;
    }
    useNative = !hasError;
  }
  
  public static void cryptData(byte[] data, byte[] aes_key, byte[] ctr_key, byte[] mac){
    if(useNative){
      cryptDataNative(data, aes_key, ctr_key, mac);
    }
    else{
      cryptDataJava(data, aes_key, ctr_key, mac);
    }
  }
  
  private static native int cryptDataNative(byte[] data, byte[] aes_key, byte[] ctr_key, byte[] mac);
  
  private static void cryptDataJava(byte[] data, byte[] aes_key, byte[] ctr_key, byte[] macRet){
    
    // The MAC is built in a copy and written back to macRet only after the loop.
    byte[] mac = Arrays.copyOf(macRet, macRet.length);
    
    int len = data.length - 16;
    Aes aes = new Aes();
    aes.setKey(aes_key);
    for (int j = 0; j < len; j += 16) {
      byte[] enc = null;
      try {
        enc = aes.encrypt(ctr_key);
      } catch (Exception e) {
        e.printStackTrace();
      }
      for (int i=0; i<4; i++) {
          for (int k=0; k<4; k++) {
              // The MAC absorbs each byte before it is XORed with the keystream, so it covers the
              // data as passed in.
              mac[i*4+k] ^= data[i*4+j+k];
              data[i*4+j+k] ^= enc[i*4+k];
          }
      }

      try {
       // Each block's MAC is encrypted under the same key, chaining block to block.
       mac = aes.encrypt(mac);
      } catch (Exception e) {
        e.printStackTrace();
      }      
      
      // increment the 64-bit counter, carrying into the upper word on overflow
      int bb = ByteBuffer.wrap(ctr_key).getInt(12) + 1;
      ByteBuffer.wrap(ctr_key).putInt(12, bb);
      if (bb == 0) {
          ByteBuffer.wrap(ctr_key).putInt(8, ByteBuffer.wrap(ctr_key).getInt(8) + 1);
      }
    }

    for (int j=0; j<macRet.length; j++) {
      macRet[j] = mac[j];
    }
    
  }
  
  /**
   * Turns keyA into bytes and encrypts a fixed 16-byte start value 65,536 times per round, using
   * each 16-byte chunk of keyA in turn as the AES key.
   */
  public static byte[] prepareKey(int[] keyA){
    
    byte[] ab = MegaHelper.intToByte(keyA);
    int[] key = {-1815844893, 2108737444, -776061055, 22203222};
    byte[] kb = MegaHelper.intToByte(key);
    if(useNative){
      cryptPrepareKeyNative(kb, ab);
      return kb;
    }
    
    int l = ab.length; 
    Aes aes = new Aes();
    int r = 65536;
    byte[] aeskey = new byte[16];
    while(r-- != 0) {
        for (int j=0; j<l; j+=16) {
            try{
              for (int i=0; i<16; i++) {
                // Chunks are zero-padded: with 20 bytes of keyA, the second key is 4 bytes
                // followed by 12 zeros.
                if (i+j < l) {                  
                  aeskey[i] = ab[i + j];
                } else {
                  aeskey[i] = 0;
                }
              }
              aes.setKey(aeskey);
              kb = aes.encrypt(kb);
            }catch (Exception e){
              e.printStackTrace();
              log("pkey error");
              // On failure the partly processed value is returned as it stands.
              return kb;
            }
        }
    }
    
    return kb;
  }
  
  private static native int cryptPrepareKeyNative(byte[] key, byte[] data);
  
  private static void log(String message){
    Util.log("Crypter", message);
  }

}
