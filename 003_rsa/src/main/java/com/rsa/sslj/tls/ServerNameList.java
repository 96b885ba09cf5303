/*
 * Builds and reads the TLS server_name extension. The string constructor trims a host name, drops
 * one trailing dot, and stores the complete extension bytes (type, extension length, list length,
 * name type, length-prefixed UTF-8 name) for getBytes and getLength. parse reads a received name
 * list and keeps only names whose bytes are all below 0x80; getNames returns them and matchesAny
 * compares against them, so parse must run before either. write and getEncodedLength use the fixed
 * four-byte constant rather than the built encoding.
 */
package com.rsa.sslj.tls;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// Server name extension data
public final class ServerNameList implements TlsMessage {
    private static final byte[] PADDING = new byte[] {0, 0, 0, 0}; // type server_name (0), length 0

    private static final String ENCODING = "UTF-8";

    private byte[] encoded = null;
    private String[] names = null;

    public ServerNameList() {
    }

    public ServerNameList(String name) {
        if (name == null) {
            // A null name leaves encoded null, so getLength reports -1.
            return;
        }

        name = name.trim();
        // Only one trailing dot is removed, so "host.." becomes "host.".
        if (name.endsWith(".")) {
            final char[] chars = name.toCharArray();
            name = new String(chars, 0, chars.length - 1);
        }

        final byte[] nameData;
        try {
            nameData = name.getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        final int nameLength = nameData.length;
        // The 9 extra bytes are 2 for the type, 2 for the extension length, 2 for the list length,
        // 1 for the name type and 2 for the name length. For "example.com" (11 bytes) this gives a
        // 20-byte buffer, an extension length of 16 and a list length of 14.
        final ByteBuffer tlsMsg = ByteBuffer.allocate(nameLength + 9);
        tlsMsg.put((byte) 0); // extension type, high byte
        tlsMsg.put((byte) 0); // extension type, low byte
        TlsCodec.writeUint16(tlsMsg, nameLength + 5);
        TlsCodec.writeUint16(tlsMsg, nameLength + 3);
        tlsMsg.put((byte) 0); // name type
        TlsCodec.writeVector16(tlsMsg, nameData);
        this.encoded = tlsMsg.array();
    } // ServerNameList()

    /** Get the ASCII-only names parsed from the extension. */
    public String[] getNames() {
        return names;
    } // getNames()

    @Override
    public ExtensionType getContentType() {
        return ExtensionType.SERVER_NAME;
    } // getContentType()

    @Override
    public void write(ByteBuffer into) {
        // Emits the same four bytes whatever name the constructor was given.
        into.put(PADDING);
    } // write(ByteBuffer)

    @Override
    public void parse(byte[] r) {
        int i = 0, count;
        final int length = r.length;
        final ByteBuffer tlsMsg = ByteBuffer.wrap(r);

        TlsCodec.readUint16(tlsMsg); // List length (not used)
        i += 2;
        final List list = new ArrayList();
        // Entries are consumed until the index reaches the array end; the list length read above
        // is not compared with it.
        while (i < length) {
            tlsMsg.get(); // name type (not used)
            i++;
            count = TlsCodec.readUint16(tlsMsg); // name length
            i += 2;
            final byte[] name = new byte[count];
            tlsMsg.get(name, 0, count);
            i += count;

            final boolean isAscii = isAscii(name);
            // Names with any non-ASCII byte are skipped without an error.
            if (isAscii) {
                try {
                    list.add(new String(name, ENCODING));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        } // while

        if (i != length) {
            throw new AlertException(50); // decode_error
        }

        names = (String[])list.toArray(new String[list.size()]);
    } // parse(byte[])

    private boolean isAscii(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] & 0x80) == 0x80) {
                return false;
            }
        }

        return true;
    } // isAscii(byte[])

    /** Get the encoded extension. */
    public byte[] getBytes() {
        return encoded;
    } // getBytes()

    public boolean matchesAny(String[] supportedNames) {
        // names is null until parse has run.
        for (int i = 0; i < names.length; i++) {
            for (int j = 0; j < supportedNames.length; j++) {
                // Case is ignored, so "Example.COM" matches "example.com".
                if (names[i].equalsIgnoreCase(supportedNames[j])) {
                    return true;
                }
            }
        }

        return false;
    } // matchesAny(String[])

    @Override
    public int getLength() {
        // -1 when no name was set
        if (encoded != null) {
            return encoded.length;
        }
        return -1;
    } // getLength()

    @Override
    public int getEncodedLength() {
        // Matches the four bytes write emits.
        return PADDING.length;
    }
} // class ServerNameList
