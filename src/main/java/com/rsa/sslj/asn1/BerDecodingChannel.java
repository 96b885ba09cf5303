/*
 * Decodes a BER byte stream incrementally, as a state machine that can stop when input runs out
 * mid-value and resume later, reporting each value to a TlvWriter. Input comes from a written or
 * given ByteBuffer or from a readable channel through a small source interface. decodeStep reads
 * one header plus any primitive content, while startValue and endValue open and close constructed
 * values. A stack of end offsets, with -1 for indefinite length, tracks nesting, and frame lists
 * record which handler and which output channels belong to each depth. Output channels registered
 * by a handler receive the raw encoded octets of their value and are closed when it ends.
 */
package com.rsa.sslj.asn1;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BerDecodingChannel implements WritableByteChannel
{
	/**
	 * Handler receiving callbacks at the current depth, kept equal to the handler in the top frame
	 * of handlers.
	 */
	private TlvWriter handler;

	/**
	 * Collects the identifier and length octets of the current value so they can be copied to
	 * output channels once the header is complete.
	 */
	private final ByteBuffer header = ByteBuffer.allocate(HEADER_BUFFER_SIZE);
	/**
	 * Read-only view used for writing, so positioning it for output leaves the fill position of
	 * header untouched.
	 */
	private final ByteBuffer headerView = header.asReadOnlyBuffer();
	private boolean open = true;

	private int state = STATE_IDENTIFIER;

	/**
	 * Octets consumed since the last reset, headers and contents alike; compared against limits to
	 * find where definite-length constructed values end.
	 */
	private long offset = 0;
	/**
	 * End offsets of the open constructed values, -1 meaning indefinite length; depth is the
	 * number in use.
	 */
	private long[] limits = new long[INITIAL_OFFSET_STACK_SIZE];
	private int depth = 0;

	// Intermediates
	private int tagNumber;
	private int tagClass;
	/**
	 * Accumulates the base-128 digits of a multi-octet tag number.
	 */
	private int tagValue;

	/**
	 * Long-form length octets still to read.
	 */
	private int lengthOctets;
	private boolean constructed;
	/**
	 * Content length of the current value, or -1 for indefinite.
	 */
	private long length;

	private ByteBuffer pendingBuffer;

	/**
	 * Content octets of a chunked primitive not yet passed to the handler.
	 */
	private int remainingLength;
	
	/**
	 * ChannelFrame entries in depth order, for channels that receive the raw encoding of the value
	 * they were registered with.
	 */
	private final List outputs = new ArrayList();
	/**
	 * HandlerFrame entries in depth order; the first holds the constructor's handler at depth 0
	 * and is never removed.
	 */
	private final List handlers = new ArrayList();

	public BerDecodingChannel(TlvWriter contentHandler)
	{
		handler = contentHandler;
		this.handlers.add(new HandlerFrame(contentHandler, depth));
	}

	public int write(ByteBuffer src) throws IOException
	{
		if (!open)
			throw new ClosedChannelException();

		// The whole buffer is reported as written, since decoding continues until it is empty.
		int retval = src.remaining();
		BufferSource bufSource = new BufferSource(src, false);
		boolean error = true;

		try
		{
			// Each pass decodes until a top-level value completes or the buffer is empty; an
			// unfinished value carries over to the next write.
			while (src.hasRemaining())
				decodeAll(bufSource);
			
			error = false;
		}
		finally
		{
			// A failure leaves the decoder mid-value, so the channel is closed and later writes
			// throw ClosedChannelException.
			if (error)
				close();
		}
		
		return retval;
	}

	/**
	 * Returns true once a top-level value completes, false if src ran out first; with slice set,
	 * primitive contents share src's content instead of being copied.
	 */
	public boolean decode(ByteBuffer src, boolean slice) throws IOException
	{
		return decodeAll(new BufferSource(src, slice));
	}

	/**
	 * Returns the octets consumed in this call when a top-level value completes, or -1 when the
	 * channel yields nothing more. Example: 30 03 02 01 05 read in one call returns 5.
	 */
	public long decodeChannel(ReadableByteChannel channel) throws IOException
	{
		long offsetTmp = offset;
		return decodeAll(new ChannelSource(channel)) ? (offset - offsetTmp) : -1;
	}

	public boolean isComplete()
	{
		// True only between top-level values, with no header or content half read and no
		// constructed value open.
		return state == STATE_IDENTIFIER && depth == 0;
	}

	public void reset()
	{
		// Output channels are dropped without being closed, and only the root handler frame
		// survives.
		pendingBuffer = null;
		outputs.clear();
		handlers.subList(1, handlers.size()).clear();
		handler = topHandler().handler;
		state = STATE_IDENTIFIER;
		depth = 0;
		offset = 0;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close()
	{
		reset();
		this.open = false;
	}

	/**
	 * A false return from decodeStep means the source ran dry; all state is kept so the next call
	 * resumes.
	 */
	private boolean decodeAll(ByteSource source) throws IOException
	{
		try
		{
			do
			{
				if (!decodeStep(source))
					return false;
			}
			while (!isComplete());
		}
		catch (CodecException e)
		{
			// Prefixes the position of the failure so malformed input can be located.
			throw new CodecException("At offset " + this.offset + ", depth " + this.depth + ": " + e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Loops through states until it is back at the identifier state, so one call reads a full
	 * primitive or an end-of-contents pair, or only the header of a constructed value. Afterwards
	 * it closes every definite-length constructed value whose end offset has been reached,
	 * innermost first.
	 */
	private boolean decodeStep(ByteSource source) throws IOException
	{
		do {
		switch (state)
		{
		case STATE_IDENTIFIER:
		{
			int c = source.readByte();
			if (c == -1)
				return false;
			
			header.clear();
			header.put((byte)c);
			
			// A zero identifier is an end-of-contents marker, valid only directly inside an
			// indefinite-length constructed value.
			if (c == 0)
			{
				// End of contents
				if (depth == 0 || limits[depth - 1] != -1)
					throw new CodecException("Unexpected End-of-sequence identifier.");

				state = STATE_EOC;
				break;
			}

			// Example: 0x30 gives class 0, constructed, number 16; 0xA1 gives class 2,
			// constructed, number 1.
			int tagClassBits = (c >>> 6) & TAG_CLASS_MASK;
			this.constructed = (c & CONSTRUCTED_BIT) != 0;
			int tagNumberBits = c & LONG_TAG_MARKER;

			if (tagNumberBits == LONG_TAG_MARKER)
			{
				// Multi-byte tag
				tagClass = tagClassBits;
				tagValue = 0;
				state = STATE_TAG_LONG;
			}
			else
			{
				// Short form tag
				tagNumber = Asn1Codec.makeTag(tagClassBits, tagNumberBits);
				state = STATE_LENGTH;
			}
			break;
		}

		case STATE_EOC:
		{
			int c = source.readByte();
			if (c == -1)
				return false;

			if ((c != 0))
				throw new CodecException("End-of-contents length octet was not zero.");
			
			header.put((byte)c);
			// Both end-of-contents octets reach the outputs before endValue closes them, so each
			// output holds the complete indefinite encoding.
			this.headerView.rewind().limit(header.position());
			this.offset += headerView.remaining();
			writeOutputs(this.headerView);
			endValue();

			state = STATE_IDENTIFIER;
			break;
		}

		case STATE_TAG_LONG:
		{
			// Multi-byte tag number
			int c = source.readByte();
			if (c == -1)
				return false;
			
			// The identifier is capped at six octets: the first plus five tag-number octets.
			if (header.position() >= MAX_HEADER_OCTETS)
			{
				throw new CodecException("Too many identifier octets (max = " + MAX_HEADER_OCTETS + ").");
			}
			
			header.put((byte)c);

			// Checked before shifting, so seven more bits cannot overflow an int.
			if (tagValue > (Integer.MAX_VALUE >> 9))
				throw new CodecException("Maximum tag value exceeded for BER Data Value.");

			// Example: identifier 1F 81 00 accumulates 1, then (1 << 7) | 0 = 128.
			tagValue = (tagValue << 7) | (c & ~LONG_LENGTH_BIT);

			if ((c & LONG_LENGTH_BIT) == 0)
			{
				// Final octet marker
				tagNumber = Asn1Codec.makeTag(tagClass, tagValue);
				state = STATE_LENGTH;
			}
			break;
		}

		case STATE_LENGTH:
		{
			// Single byte length
			int c = source.readByte();
			if (c == -1)
				return false;

			header.put((byte)c);
			// Example: 05 is a short length of 5, 80 is indefinite, and 82 announces two length
			// octets to follow.
			int lengthValue = c & LENGTH_VALUE_MASK;

			if ((c & LONG_LENGTH_BIT) == 0)
			{
				// Short form length
				length = lengthValue;
			}
			else if (lengthValue == 0)
			{
				// Indefinite length
				length = -1;
			}
			else if (lengthValue <= 8)
			{
				// Long form length
				lengthOctets = lengthValue;
				length = 0;
				state = STATE_LENGTH_LONG;
				break;
			}
			else
			{
				// More than eight length octets cannot fit in a long.
				throw new CodecException("Too many octets supplied for length of BER Data Value: " + (lengthValue));
			}

			// Last length octet seen
			startValue();
			break;
		}

		case STATE_LENGTH_LONG:
		{
			// Multi byte length
			int c = source.readByte();
			if (c == -1)
				return false;
			header.put((byte)c);			

			// Big-endian accumulation: 82 01 00 yields 256.
			length = (length << 8) | (c & 0xFF);
			lengthOctets--;

			if (lengthOctets == 0)
			{
				// Eight octets with the top bit set make the long negative.
				if (length < 0)
					throw new CodecException("Maximum length exceeded for BER Data Value.");

				// Last length octet seen
				startValue();
			}
			break;
		}

		case STATE_VALUE:
		{
			// Length is now known

			if (length > MAX_PRIMITIVE_LENGTH)
				throw new CodecException("Primitive BER Data Value content too large. (length=" + length + ")");

			int len = (int)(length);

			// The source may return fewer octets than len; null means nothing was available at
			// all.
			ByteBuffer buf = source.readBuffer(len);
			if (buf == null)
				return false;

			// Buffer not yet filled; keep reading into it
			if (buf.hasRemaining())
			{
				if (buf.capacity() != len)
					throw new CodecException("Internal error - allocated buffer size incorrect");

				pendingBuffer = buf;
				state = STATE_VALUE_PARTIAL;
			}
			else if (buf.capacity() == len)
			{
				// Whole-value case

				buf.rewind();
				offset += buf.remaining();
				writeOutputs(buf);

				handler.primitive(tagNumber, buf);
				state = STATE_IDENTIFIER;
			}
			else
			{
				// Sliced case, we took some but not all
				handler.beginPrimitive(tagNumber, len);

				// Fewer than len octets arrived, so the handler learns the total length first and
				// then gets chunks until remainingLength is zero. Example: a 10000-octet value
				// from a channel arrives as 8192 then 1808.
				buf.rewind();
				offset += buf.remaining();
				writeOutputs(buf);

				handler.updatePrimitiveContent(buf);
				remainingLength = len - buf.capacity();
				state = STATE_VALUE_SLICE;
			}
			break;
		}
		case STATE_VALUE_SLICE:
		{
			ByteBuffer buf = source.readBuffer(remainingLength);
			if (buf == null)
				return false;

			// Every chunk must be full and no larger than what is still owed, or remainingLength
			// would go wrong.
			if (buf.hasRemaining() || buf.limit() != buf.capacity() || buf.capacity() > remainingLength)
				throw new CodecException("Internal error - slice is too large or has incorrect position or limit");

			buf.rewind();
			offset += buf.remaining();
			writeOutputs(buf);

			handler.updatePrimitiveContent(buf);

			remainingLength -= buf.capacity();
			if (remainingLength == 0)
			{
				handler.endPrimitive();
				state = STATE_IDENTIFIER;
			}
			break;
		}

		case STATE_VALUE_PARTIAL:
		{
			// read returns -1 only when nothing could be copied, so the state is kept for the next
			// call.
			if (source.read(pendingBuffer) == -1)
				return false;

			if (!pendingBuffer.hasRemaining())
			{
				pendingBuffer.rewind();
				offset += pendingBuffer.remaining();
				writeOutputs(pendingBuffer);

				handler.primitive(tagNumber, pendingBuffer);
				pendingBuffer = null;
				state = STATE_IDENTIFIER;
			}
			break;
		}

		default:
			break;
		}
		}
		while(this.state != STATE_IDENTIFIER);
		
		// Check if we are at the end of a value
		while (depth > 0
				&& limits[depth - 1] != -1
				&& offset >= limits[depth - 1])
			endValue();

		return true;
	}

	private void startValue() throws IOException
	{
		// Header octets are counted before the limit is pushed, so a definite limit is the offset
		// just past the content.
		this.headerView.rewind().limit(header.position());
		this.offset += headerView.remaining();

		if (!constructed)
		{
			if (length == -1)
			{
				throw new CodecException("Primitive BER Data Value has indefinite length.");
			}
			
			writeOutputs(this.headerView);
			state = STATE_VALUE;
			return;
		}

		// Store the end offset of this value on the stack
		pushLimit(length == -1 ? -1 : offset + length);

		// Constructed
		// Ask the current handler for output channels and a child handler
		TlvWriter sh = null;
		// A handler may hand off to a new one, which is then asked about the same value; this ends
		// when a handler returns null or itself.
		while (true)
		{
			WriteTarget writeDest = handler.beginConstructed(tagNumber, length);
			if (writeDest == null)
				break;
			else {
				WritableByteChannel out = writeDest.getChannel();
				if (out != null)
					addOutput(out);
			}
			sh = writeDest.getStream();
			if (sh == handler)
				break;
			// A null stream is replaced by NullEncodingSink so handler is not set to null.
			if (sh == null)
				sh = NullEncodingSink.INSTANCE;

			setHandler(sh);
		}

		// Written after new outputs are registered so they receive the header too
		writeOutputs(this.headerView);
		this.state = STATE_IDENTIFIER;
	}

	/**
	 * Closes the innermost constructed value's outputs, calls endConstructed, then restores the
	 * parent's handler. A definite limit that differs from offset means a child ran past its
	 * parent's end. Example: empty 30 00 pushes a limit equal to offset, so it closes in the same
	 * decodeStep.
	 */
	private void endValue() throws IOException
	{
		// Return to previous stack position
		long limit = popLimit();
		if (limit != -1 && limit != offset)
			throw new CodecException("BER data is invalid.");

		closeOutputs();
		handler.endConstructed();
		popHandler();
	}

	// Stack operations
	/////////////////////////////////

	private void pushLimit(long limit)
	{
		// Doubles the capacity when full, e.g. from 100 to 200 slots.
		if (depth == limits.length)
		{
			long[] newLimits = new long[limits.length * 2];
			System.arraycopy(limits, 0, newLimits, 0, depth);
			limits = newLimits;
		}
		limits[depth++] = limit;
	}

	private long popLimit()
	{
		return limits[--depth];
	}

	private void addOutput(WritableByteChannel out)
	{
		// Tagged with the depth of the value being opened, since pushLimit has already run.
		outputs.add(new ChannelFrame(out, depth));
	}

	private void closeOutputs() throws IOException
	{
		// Close and drop every output registered deeper than the current depth
		ChannelFrame frame;
		while ((frame = topOutput()) != null)
		{
			// Only frames of the level just popped are closed; outer outputs stay open.
			if (frame.depth > depth)
			{
				frame.channel.close();
				outputs.remove(outputs.size() - 1);
			}
			else
			{
				break;
			}
		}
	}

	private ChannelFrame topOutput()
	{
		return outputs.size() > 0 ? (ChannelFrame)outputs.get(outputs.size() - 1) : null;
	}

	private void setHandler(TlvWriter newHandler)
	{
		this.handler = newHandler;

		// Replace the handler registered at the current depth rather than stacking another
		HandlerFrame frame = topHandler();
		// A second handoff for the same value overwrites its frame, so a single popHandler
		// restores the parent.
		if (frame != null && frame.depth == depth)
		{
			frame.handler = newHandler;
		}
		else
		{
			handlers.add(new HandlerFrame(newHandler, depth));
		}
	}

	private void popHandler()
	{
		// Pops only when a handler was installed for the level just closed.
		if (topHandler().depth > depth)
		{
			handlers.remove(handlers.size() - 1);
			handler = topHandler().handler;
		}
	}

	private HandlerFrame topHandler()
	{
		return (HandlerFrame)handlers.get(handlers.size() - 1);
	}

	// Helpers
	////////////////////////////////

	private void writeOutputs(ByteBuffer src) throws IOException
	{
		if (outputs.isEmpty())
			return;

		// Position and limit are restored after each write so every output, and then the handler,
		// sees the same octets.
		int pos = src.position();
		final int lim = src.limit();
		Iterator it = outputs.iterator();

		while (it.hasNext())
		{
			((ChannelFrame)it.next()).channel.write(src);
			src.limit(lim);
			src.position(pos);
		}
	}

	private static interface ByteSource
	{
		int readByte() throws IOException;
		int read(ByteBuffer dst) throws IOException;
		ByteBuffer readBuffer(int length) throws IOException;
	}

	/**
	 * The limit captured at construction is restored after each temporary narrowing, so the caller
	 * must not change it while decoding.
	 */
	private static class BufferSource
	implements ByteSource
	{
		private final ByteBuffer buffer;
		private final int limit;
		private final boolean sliced;

		BufferSource(ByteBuffer buf, boolean sliced)
		{
			this.buffer = buf;
			this.sliced = sliced;
			this.limit = buf.limit();
		}

		public int readByte() throws IOException
		{
			return buffer.hasRemaining() ? (buffer.get() & 0xFF) : -1;
		}

		public int read(ByteBuffer dst) throws IOException
		{
			int rem = Math.min(dst.remaining(), buffer.remaining());
			if (rem > 0)
			{
				// Narrowing the limit makes put copy at most rem octets.
				buffer.limit(buffer.position() + rem);
				dst.put(buffer);
				buffer.limit(limit);
			}
			else
			{
				rem = -1;
			}
			return rem;
		}

		public ByteBuffer readBuffer(int length) throws IOException
		{
			ByteBuffer retval = null;
			// Zero length yields an empty buffer even with no input left, so empty primitives
			// complete.
			if (length == 0)
			{
				retval = ByteBuffer.allocate(0);
			}
			else
			{
				int rem = Math.min(length, buffer.remaining());

				if (rem > 0)
				{
					// The slice shares content with the caller's buffer and is positioned at its
					// end so it looks filled, like a copy.
					if (sliced)
					{
						int newPos = buffer.position() + rem; 
						buffer.limit(newPos);
						retval = buffer.slice();
						retval.position(retval.capacity());
						buffer.position(newPos);
					}
					else
					{
						retval = ByteBuffer.allocate(rem);
						buffer.limit(buffer.position() + rem);
						retval.put(buffer);
					}
					buffer.limit(limit);
				}
			}
			return retval;
		}
	}

	/**
	 * A read that returns zero is treated like end of input, so decoding pauses until the next
	 * call.
	 */
	private static class ChannelSource
	implements ByteSource
	{
		private ReadableByteChannel channel;
		private ByteBuffer oneByte = ByteBuffer.allocate(1);

		ChannelSource(ReadableByteChannel channel)
		{
			this.channel = channel;
		}

		public int readByte() throws IOException
		{
			oneByte.rewind();
			return channel.read(oneByte) == 1 ? (oneByte.get(0) & 0xFF) : -1;
		}

		public int read(ByteBuffer dst) throws IOException
		{
			int n = channel.read(dst);
			return n > 0 ? n: -1; 
		}

		public ByteBuffer readBuffer(int length) throws IOException
		{
			// Content is read in chunks of at most 8192 octets; a partly filled chunk is cut to
			// the octets actually read.
			ByteBuffer retval = ByteBuffer.allocate(Math.min(length, CHANNEL_READ_CHUNK_SIZE));
			if (length > 0)
			{
				if (read(retval) == -1)
					return null;

				if (retval.hasRemaining())
				{
					// Hand over only the octets actually read, positioned at the end
					retval.flip();
					retval = retval.slice();
					retval.position(retval.capacity());
				}
			}
			return retval;
		}
	}

	private static class HandlerFrame
	{
		TlvWriter handler;
		int depth;
		
		HandlerFrame(TlvWriter handler, int depth)
		{
			this.handler = handler;
			this.depth = depth;
		}
	}

	private static class ChannelFrame
	{
		WritableByteChannel channel;
		int depth;
		
		ChannelFrame(WritableByteChannel channel, int depth)
		{
			this.channel = channel;
			this.depth = depth;
		}
	}

	//////////////////////////////////////////
	// Internal states
	//////////////////////////////////////////

	private static final int STATE_IDENTIFIER = 0;
	private static final int STATE_EOC =        1;

	private static final int STATE_TAG_LONG =   2;
	private static final int STATE_LENGTH =     3;
	private static final int STATE_LENGTH_LONG =4;
	private static final int STATE_VALUE =      5;
	private static final int STATE_VALUE_SLICE =6;
	private static final int STATE_VALUE_PARTIAL =7;
	
	private static final int LONG_TAG_MARKER =  0x1F;
	private static final int BYTE_MASK =        0xFF;
	private static final int CONSTRUCTED_BIT =  0x20;
	private static final int LENGTH_VALUE_MASK =0x7F;
	private static final int LONG_LENGTH_BIT =  0x80;
	private static final int TAG_CLASS_MASK =   0x03;

	private static final int MAX_TAG_OCTETS =     6;
	/**
	 * 2^30 octets, small enough that the int cast of a checked length is exact.
	 */
	private static final long MAX_PRIMITIVE_LENGTH = 1073741824L;

	private static final int INITIAL_OFFSET_STACK_SIZE = 100;

	private static final int CHANNEL_READ_CHUNK_SIZE = 8192;

	private static final int MAX_HEADER_OCTETS = 6;
	private static final int LENGTH_OCTETS_LIMIT = 9;
	/**
	 * Six identifier octets, plus one initial length octet and up to eight long-form length
	 * octets.
	 */
	private static final int HEADER_BUFFER_SIZE = MAX_HEADER_OCTETS + LENGTH_OCTETS_LIMIT;
}
