package com.norvator.api.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteArrayExInputStream extends InputStream {

    private static final String TAG = "ByteArrayExInputStream";

    /**
     * The current mark position. Initially set to 0 or the <code>offset</code>
     * parameter within the constructor.
     */
    protected int mark = 0;

    /**
     * The {@code byte} array containing the bytes to stream over.
     */
    protected byte buf[];

    /**
     * The current position within the byte array.
     */
    protected int pos;

    /**
     * The total number of bytes initially available in the byte array
     * <code>buf</code>.
     */
    protected int count;

    /**
     * Staging buffer filled by {@code addInputBuffer} and moved into
     * {@code buf} when read.
     */
    protected ByteBuffer prepBuf = ByteBuffer.allocate(8*1024);

    public ByteArrayExInputStream() {
    	buf = new byte[8*1024];
    	count = 0;
    }
    
    /**
     * Constructs a new {@code ByteArrayExInputStream} on the byte array
     * {@code buf}.
     */
    public ByteArrayExInputStream(byte buf[]) {
        this.buf = buf;
        this.count = buf.length;
    }

    /**
     * Constructs a new {@code ByteArrayExInputStream} on the byte array
     * {@code buf} with the initial position set to {@code offset} and the
     * number of bytes available set to {@code offset} + {@code length}.
     */
    public ByteArrayExInputStream(byte buf[], int offset, int length) {
        this.buf = buf;
        this.pos = offset;
        this.mark = offset;
        // Count is clamped to the array length, e.g. offset 10 and length 20 on a 25-byte array
        // give count 25.
        this.count = offset + length > buf.length ? buf.length : offset + length;
    }

    /**
     * Used internally by methods that cannot allow {@code offset + count}
     * to overflow.
     */
    void checkOffsetAndCount(int arrayLength, int offset, int count) {
        // (offset | count) is negative if either is; comparing arrayLength - offset against count
        // avoids computing offset + count, which could overflow.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    @Override
    public synchronized int available() throws IOException {
    	if (prepBuf == null) {
    		throw new IOException("buffer not available.");
    	}
    	
        // Once buf is used up, moves all staged bytes to the start of buf, resetting pos and
        // mark; returns the count of unread bytes in buf.
        synchronized(prepBuf) {
        	int currentPos = prepBuf.position();
	    	if (currentPos==0 || pos < count) {
	    		return Math.max(count - pos, 0);
	    	}
	    	
	    	((Buffer) prepBuf).rewind();
            // buf must hold every staged byte; the default constructor's 8 KiB array matches the
            // staging buffer.
            prepBuf.get(this.buf, 0, currentPos);
            ((Buffer) prepBuf).rewind();

            this.count = currentPos;
            this.pos = 0;
            this.mark = 0;
            return currentPos;
        }

    }

    @Override
    public void close() throws IOException {
    	if (prepBuf == null) {
    		return;
    	}
    	
        synchronized(prepBuf) {
        	prepBuf = null;
        }
    }

    @Override
    public synchronized void mark(int readlimit) {
        mark = pos;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized int read() {
        // Reads only from buf and never pulls staged bytes; the mask gives 0 to 255 so a 0xFF byte
        // is not mistaken for -1.
        return pos < count ? buf[pos++] & 0xFF : -1;
    }

    @Override
    synchronized
    public int read(byte buffer[], int offset, int length) throws IOException {
        // Force null check for buffer first!
        checkOffsetAndCount(buffer.length, offset, length);
    	
    	if (prepBuf == null) {
    		throw new IOException("buffer not available.");
    	}

    	// Refills only when buf is used up; -1 means nothing is staged yet, and later
    	// addInputBuffer calls make data readable again.
    	if (pos>=count) {
	        synchronized(prepBuf) {
	        	int currentPos = prepBuf.position();
		    	if (currentPos==0) {
		    		return -1;
		    	}
		    	
		    	((Buffer) prepBuf).rewind();
		    	prepBuf.get(this.buf, 0, currentPos);
		    	((Buffer) prepBuf).rewind();

		    	this.count = currentPos;
		    	this.pos = 0;
		    	mark = 0;
	        }
    	}
    	
        // Checked after the refill, so a zero-length read can still move staged bytes into buf.
        if (length == 0) {
            return 0;
        }

        int copylen = count - pos < length ? count - pos : length;
        System.arraycopy(buf, pos, buffer, offset, copylen);
        pos += copylen;
        return copylen;
    }

    @Override
    public synchronized void reset() {
        pos = mark;
    }

    @Override
    public synchronized long skip(long byteCount) {
        if (byteCount <= 0) {
            return 0;
        }
        
        int temp = pos;
        // Clamped to the bytes left in buf; staged bytes are not skipped.
        pos = count - pos >= byteCount ? (int) (pos + byteCount) : count;
        return pos - temp;
    }
    
    synchronized
    public void addInputBuffer(byte[] buf, int offset, int length) {
        // Staged bytes must fit in 8 KiB until a read or available() drains them, otherwise put
        // throws BufferOverflowException.
        synchronized(prepBuf) {
        	prepBuf.put(buf, offset, length);
        }	
    }
}
