/*
 * Holds bytes in an unbounded blocking FIFO so one caller can append whole arrays while another
 * drains them into a caller-supplied array at an offset. Both sides share only the
 * LinkedBlockingQueue, and dequeue caps each read at the count queued when it starts.
 */
package com.bravefen.spcnandroidlib.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SafeByteBufferQueue
{
	private final BlockingQueue<Byte> queue;

	public SafeByteBufferQueue()
	{
		this.queue = new LinkedBlockingQueue<>();
	}

	public void enqueue(byte[] buffer)
	{
		for (byte b : buffer)
		{
			try
			{
				queue.put(b);
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Copies up to min(size, queued count) bytes into outputBuffer from startPosition and returns
	 * the number copied. For example, size 10 with 4 bytes queued copies 4 and returns 4. An
	 * interrupt ends the loop early but leaves the interrupt flag set.
	 */
	public int dequeue(byte[] outputBuffer, int startPosition, int size)
	{
		int dequeuedCount = 0;

		if (size <= 0)
		{
			return dequeuedCount;
		}

		int currentSize = queue.size();
		if (size > currentSize)
		{
			size = currentSize;
		}

		Byte b;
		for (int i = 0; i < size; i++)
		{
			try
			{
				b = queue.take();
				outputBuffer[startPosition + i] = b;
				dequeuedCount++;
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}

		return dequeuedCount;
	}

	public int size()
	{
		return queue.size();
	}

	public void clear()
	{
		queue.clear();
	}
}
