package MitaTix;

import java.io.UnsupportedEncodingException;

//Encodes the requests for the PayNet server with a key derived from the master-code
public class KeyEncoder
{
  public String key = "";
  public String message = "";

  //derives the message key from the master-code (a one-to-one mapping, so no two codes share a key)
  public String encode(long masterCode)
  {
    // Arithmetic wraps mod 2^64, and the constant is odd, so the product stays one-to-one. A
    // negative result is written with a leading minus, which Long.parseLong in encode() reads
    // back.
    return Long.toString(masterCode * 0x5DEECE66DL + 11, 16);
  }

  //encodes message with key: its UTF-8 bytes XOR a key stream, written as hex digits
  public String encode() throws UnsupportedEncodingException
  {
    String hexDigits = "0123456789abcdef";
    long state = Long.parseLong(key, 16);
    byte[] data = message.getBytes("UTF-8");
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < data.length; i++)
    {
      //next 8 bytes of the key stream (xorshift)
      if (i % 8 == 0) {
        state ^= state << 13;
        state ^= state >>> 7;
        state ^= state << 17;
      }
      // Byte i uses byte i % 8 of the state, lowest first. For example, i = 9 takes bits 8 to 15
      // of the second state.
      int b = (data[i] ^ (int) (state >>> (8 * (i % 8)))) & 0xFF;
      result.append(hexDigits.charAt(b >> 4));
      result.append(hexDigits.charAt(b & 15));
    }
    return result.toString();
  }
}
