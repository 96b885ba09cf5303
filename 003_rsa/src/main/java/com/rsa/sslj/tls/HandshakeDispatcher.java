package com.rsa.sslj.tls;

import com.rsa.jsse.SessionHandle;
import com.rsa.jsse.TaskExecutor;

/** Passes a handshake message to a separate task or handles it directly, as the connection asks */
public class HandshakeDispatcher
	implements HandshakeHandler
{
	/**
	 * One handler instance is shared by all connections.
	 */
	private static final DirectHandshakeHandler dispatcher = new DirectHandshakeHandler();

	public void dispatch(SessionHandle s, HandshakeConnection conn, MessageBuffer mBuf)
	{
		// With runAsTask set, the message goes to the TaskExecutor; otherwise it is handled on the
		// calling thread.
		if (conn.runAsTask)
		{
			TaskExecutor.execute(s, new HandshakeTask(s, conn, mBuf));
		}
		else
		{
			dispatcher.dispatch(s, conn, mBuf);
		}
	}
}
