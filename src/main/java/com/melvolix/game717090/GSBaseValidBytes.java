/*
 * Pairs a byte array with the count of its leading bytes that hold data; the downloader copies
 * only that many.
 */
package com.melvolix.game717090;

public class GSBaseValidBytes
{
	public byte[] bytes = null;
	public int validBytesCount = 0;
	public GSBaseValidBytes()
	{
		
	}
	public GSBaseValidBytes(byte[] aBytes,int aValidBytesCount)
	{
		bytes = aBytes;
		validBytesCount = aValidBytesCount;
	}
}
