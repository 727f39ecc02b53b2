/*
 * Converts between byte arrays and Base64 text using the alphabet in appPedidos.base64Chars. Both
 * directions share that alphabet, and decoding reads it through a reverse lookup table built once
 * when the class loads. Decoding skips characters outside the alphabet, groups the rest in fours
 * and uses '=' padding to decide how many bytes each group yields. Encoding emits four characters
 * for every three bytes and pads the final partial group.
 */
package app.codec;

import com.quavebex.corp.orders.appPedidos;

public class Base64Codec
{
	// Mapping table from Base64 characters to 6-bit values
	//////////////////////////////////////////////////////////////
	
	private static final byte[] decodeTable = new byte[0x80];
	
	/**
	 * Each slot starts as 0x7F, meaning not in the alphabet, then each alphabet character gets its
	 * index; an alphabet character at 0x80 or above would index past the table.
	 */
	static
	{
		int i;
		
		for (i = 0; i < decodeTable.length; i++)  
		{ decodeTable[i] = (byte) 0x7F; }
		
		for (i = 0; i < appPedidos.base64Chars.length; i++)
		{ decodeTable[appPedidos.base64Chars[i]] = (byte) i; }
	}
	
	
	// Decodes a byte array from Base64 format
	//////////////////////////////////////////////////////////////
	
	public static byte[] decode(String s)  throws Exception
	{	
		char c;
		int i, cc, eidx, octetCount;
		char[] buffer = new char[4];
		// Sized as if every character were valid, 3 bytes per 4 characters plus 3 spare, and
		// trimmed to the real count at the end.
		byte[] raw = new byte[(s.length() / 4) * 3 + 3];

		for (i = 0, cc = 0, eidx = 0; i < s.length(); i++)  {
			c = s.charAt(i);
			
			// '=' is buffered explicitly so padding reaches the group checks; any other character
			// outside the table is dropped.
			if (c == '=' || (c < decodeTable.length 
					&& decodeTable[c] != (byte) 0x7F))  {
				buffer[cc++] = c;
			}
			
			if (cc == buffer.length)  
			{
				// 'xxx=' gives 2 bytes and 'xx==' gives 1, the second check overriding the first;
				// a full group gives 3.
				octetCount = buffer[3] == '='  ? 3 - 1 : 3;
				octetCount = buffer[2] == '='  ? 3 - 2 : octetCount;
				
				byte b0 = decodeTable[buffer[0]], b1 = decodeTable[buffer[1]];
				byte b2 = decodeTable[buffer[2]], b3 = decodeTable[buffer[3]];
				
				switch (octetCount)  
				{
					case 1:									
						// Example with b0=19 and b1=22: (76 & 0xFC) | (1 & 0x03) gives 77.
						raw[eidx++] = (byte) (((b0 << 2) & (byte) 0xFC) 
									| ((b1 >> 4) & (byte) 0x03));
						break;
				
					case 2:									
						raw[eidx++] = (byte) (((b0 << 2) & (byte) 0xFC) 
									| ((b1 >> 4) & (byte) 0x03));
						
						raw[eidx++] = (byte) (((b1 << 4) & (byte) 0xF0) 
									| ((b2 >> 2) & (byte) 0x0F));
						break;
				
					case 3:									
						raw[eidx++] = (byte) (((b0 << 2) & (byte) 0xFC) 
									| ((b1 >> 4) & (byte) 0x03));
						
						raw[eidx++] = (byte) (((b1 << 4) & (byte) 0xF0) 
									| ((b2 >> 2) & (byte) 0x0F));
						
						raw[eidx++] = (byte) (((b2 << 6) & (byte) 0xC0) 
									| (b3 & (byte) 0x3F));
						break;
				
					default:
						throw new Exception("internalError" + "00");
				}
				
				cc = 0;
			}
		}
		
		// Drops the unused spare bytes; a trailing group of fewer than four kept characters
		// produces no output.
		if (eidx != raw.length)  {
			byte[] rawReduced = new byte[eidx];
			System.arraycopy(raw, 0, rawReduced, 0, eidx);
			raw = rawReduced;
		}		

		return raw;
	}
	
	// Encodes a byte array into Base64 format
	//////////////////////////////////////////////////////////////
	
	public static String encode(byte[] raw)
	{
		int i, octet24, c0, c1, c2;
		int remainingBytes = raw.length;
		// Room for four characters per full triple plus one padded group.
		char[] chars = new char[(remainingBytes / 3) * 4 + 4];
		
		int encodedLength = 0;
		
		for (i = 0; remainingBytes >= 3; remainingBytes -= 3, i += 3)  
		{	
			// Example bytes 0x01, 0x02, 0x03 give octet24 0x010203, which splits into the 6-bit
			// indexes 0, 16, 8 and 3.
			octet24 = ((raw[i] & 0xFF) << 16) 
					+ ((raw[i + 1] & 0xFF) << 8) 
					+ ((raw[i + 2] & 0xFF));

			c0 = (octet24 >> 18) & 0x3F;
			c1 = (octet24 >> 12) & 0x3F;
			c2 = (octet24 >> 6) & 0x3f;
			chars[encodedLength++] = appPedidos.base64Chars[c0];
			chars[encodedLength++] = appPedidos.base64Chars[c1];
			chars[encodedLength++] = appPedidos.base64Chars[c2];
			chars[encodedLength++] = appPedidos.base64Chars[octet24 & 0x3f];
		}

		// 1 or 2 trailing bytes
		//////////////////////////////////////////////////////////////
		
		if (remainingBytes == 1)  
		{
			c0 = raw[i] & 0xFF;
			// One leftover byte: its top 6 bits form the first index, and its low 2 bits shifted
			// up form the second, followed by '=='.
			c1 = (c0 << 4) & 0x3f;
			
			chars[encodedLength++] = appPedidos.base64Chars[c0 >> 2];
			chars[encodedLength++] = appPedidos.base64Chars[c1];
			chars[encodedLength++] = '=';
			chars[encodedLength++] = '=';
		}
		else if (remainingBytes == 2)  
		{
			// Two leftover bytes give 16 bits; the left shift by 2 in c2 pads them to 18 bits,
			// three indexes, followed by one '='.
			octet24 = ((raw[i] & 0xFF) << 8) + ((raw[i + 1] & 0xFF));
			
			c0 = (octet24 >> 10) & 0x3F;
			c1 = (octet24 >> 4) & 0x3F;
			c2 = (octet24 << 2) & 0x3F;
			
			chars[encodedLength++] = appPedidos.base64Chars[c0];
			chars[encodedLength++] = appPedidos.base64Chars[c1];
			chars[encodedLength++] = appPedidos.base64Chars[c2];
			chars[encodedLength++] = '=';
		}
		
		return new String(chars, 0, encodedLength);
	}
}
