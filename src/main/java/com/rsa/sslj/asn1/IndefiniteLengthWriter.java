package com.rsa.sslj.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

/**
 * Event sink that joins the primitive chunks of a constructed string
 * encoding into one content buffer and passes the resulting value to a
 * consumer.
 */
public final class IndefiniteLengthWriter extends AsnEventSink {
	private final AsnType type;
	private final ValueConsumer sink;

	private ByteBuffer pending;
	private ByteArrayOutputStream collected;
	private WritableByteChannel channel;
	private int firstByte;
	private int depth = 0;

	private boolean captureFirst;
	

	IndefiniteLengthWriter(
			AsnType type,
			ValueConsumer sink) {
		this.type = type;
		this.sink = sink;
	}

	@Override
	public void beginPrimitive(int tag, int length) {
		captureFirst = true;
	}

	@Override
	public void updatePrimitiveContent(ByteBuffer bb) {
		if (!bb.hasRemaining()) {
			return;
		}
		
		// new chunk, see if we have collected anything before
		spillPending();
		
		if (collected == null || collected.size() == 0) {
			pending = bb.slice();
		} else {
			// append to the collected content; the leading byte of a
			// new chunk is recorded rather than copied
			if (captureFirst) {
				firstByte = bb.get();
			}

			try {
				channel.write(bb);
			} catch (IOException e) {
				throw new CodecException(e);
			}
		}
		
		captureFirst = false;
	}

	@Override
	public void endPrimitive() {
		if (depth == 0) {
			flush();
		}
	}
	
	@Override
	public void primitive(int tag, ByteBuffer bb) {
		if (depth == 0) {
			emit(bb);
		} else {
			captureFirst = true;
			updatePrimitiveContent(bb);
		}
	}

	@Override
	public WriteTarget beginConstructed(int tag, long length) {
		depth++;
		
		return null;
	}

	@Override
	public void endConstructed() {
		if (--depth == 0) {
			flush();
		}
	}
	
	private void flush() {
		
		if (collected == null || collected.size() == 0) {
			if (pending == null) {
				pending = ByteBuffer.allocate(1);
			}
			emit(pending);

			pending = null;
		} else {
			byte[] bytes = collected.toByteArray();
			collected.reset();
			// set the unused bits in the first byte
			bytes[0] = (byte) (firstByte & 0x07);
			
			ByteBuffer content = ByteBuffer.wrap(bytes);
			emit(content);
		}
	}
	
	private void emit(ByteBuffer content) {
		Asn1Value value = type.createValueFromBuffer(content);
		
		sink.onValue(value);
	}
	
	private void spillPending() {
		if (pending != null) {
			if (collected == null) {
				collected = new ByteArrayOutputStream();
				channel = Channels.newChannel(collected);
			}
			firstByte = pending.get(0);
			
			try {
				channel.write(pending);
			} catch (IOException e) {
				throw new CodecException(e);
			}
			
			pending = null;
		}
	}
}
