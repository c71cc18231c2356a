/*
 * Holds one fragment of injected data: an inject id, an internal sequence number, a last-fragment
 * flag, the bytes and an optional filename. One constructor copies a slice of a caller's buffer,
 * the other reads the fields from a stream within a message of len bytes; serialise writes them
 * back and getSerialisedLength computes their size.
 */
package com.raldemex.message;

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.util.StringUtil;

import java.io.IOException;

public class InjectFragment {
	
	long injectId;
	long internalSeqNum;
	boolean isLastFragment;
	byte[] data;
	int size;
	String filename;
	
	public InjectFragment(long _injectId,
			 			  long _internalSeqNum,
			 			  boolean _isLastFragment,
			 			  byte[] _data,
			 			  int pos,
			 			  int _size) {
		this.injectId = _injectId;
		this.internalSeqNum = _internalSeqNum;
		this.isLastFragment = _isLastFragment;
		this.data = new byte[_size];
		// Copies _size bytes from pos, so later changes to the caller's array don't reach the
		// fragment.
		System.arraycopy(_data, pos, this.data, 0, _size);
		this.size = _size;
	}
	
	public InjectFragment(InputStream in, int len)
			throws IOException {
		long offsetstart = in.getProcessCount(); //bytes we've consumed for this message
		
		injectId = in.getUInt64();
		internalSeqNum = in.getUInt64();
		isLastFragment = in.getBool();
		long fragmentSize = in.getUInt32();
		long remaining = len - (in.getProcessCount() - offsetstart);
		// Example: len 30 with 21 bytes read leaves 9, so a declared size of 10 is rejected before
		// any data is read.
		if (fragmentSize < 0 || fragmentSize > remaining) {
			throw new IOException("Inject fragment size " + fragmentSize + " exceeds remaining message length " + remaining);
		}
		size = (int)fragmentSize;
		data = in.getBytes(size);
		// The filename is read only when more than 4 bytes remain; leftover bytes are then skipped
		// so exactly len bytes are consumed.
		if (((in.getProcessCount() - offsetstart + 4) < len)){ //if we have unprocessed bytes, remain within message
			this.filename = in.getNullTerminatedStringWithLenPrefix(4);
		}
		while ((in.getProcessCount() - offsetstart) < len) in.getInt8();
	}
	
	public void setFilename(String newfilename)
	{
	    this.filename=newfilename;
	}
	public String getFilename()
	{
	    return this.filename;
	}
	public long getInjectId() {
		return injectId;
	}
		
	public long getInternalSeqNum() {
		return internalSeqNum;
	}
	
	public boolean isLastFragment() {
		return isLastFragment;
	}

	public byte[] getData() {
		return data;
	}

	public int getSize() {
        return size;
    }
	
	void serialise(OutputStream out) throws IOException {
		out.putUInt64(this.injectId);
		out.putUInt64(this.internalSeqNum);
		out.putBool(this.isLastFragment);
		int numBytes = data.length;
		out.putUInt32(numBytes);
		out.putBytes(data);
		out.putNullTerminatedStringWithLenPrefix(4,  this.filename);
	}
	
	int getSerialisedLength() {
	    // Fixed fields take 8+8+1+4 bytes plus a 4-byte filename prefix; 10 data bytes and
	    // filename a.txt give 25+10+6 = 41.
	    return 8 + 8 + 1 + 4 + 4 + data.length+(filename==null?0:(StringUtil.getUTF8(this.filename).length+1));
    }
	
}
