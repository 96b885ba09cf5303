/*
 * Declares a protocol layer's connection operations: setting flags and session parameters, a
 * readiness check, record processor access, advancing, and writing records.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.util.List;

public interface ProtocolConnection extends ProtocolLayer {

    void setFlags(boolean flag1, boolean flag2);

    public void setSessionParams(List list, List list1, boolean flag);

    public boolean isReady();

    public RecordProcessor getRecordProcessor();

    public void advance(int i, int j);

    public void writeRecord(int i, ByteBuffer buffer);
}
