package net.calsavo.caramelle.message;

import android.os.Handler;
import android.os.Message;

/**
 * The one route for messages to the renderer and to the GL surface. A message's what is the
 * ordinal of its MessageType; an Integer goes into arg1 and any other object into obj.
 */
public class MessageHandler
{
	public enum MsgReceiver {
		RENDERER, GLSURFACEVIEW;
	}

	private static final MessageHandler instance = new MessageHandler();

	private Handler rendererHandler = null;
	private Handler glSurfaceHandler = null;

	public static MessageHandler Get()
	{
		return instance;
	}

	public void SetRendererHandler(Handler handler)
	{
		rendererHandler = handler;
	}

	public void SetGLSurfaceHandler(Handler handler)
	{
		glSurfaceHandler = handler;
	}

	/**
	 * Dropped when no handler is registered for the receiver.
	 */
	public void Send(MsgReceiver receiver, MessageType type, Object data)
	{
		Handler handler = (receiver == MsgReceiver.RENDERER) ? rendererHandler : glSurfaceHandler;
		if (handler == null) return;

		Message message = handler.obtainMessage(type.ordinal());
		if (data instanceof Integer)
			message.arg1 = (Integer) data;
		else
			message.obj = data;
		handler.sendMessage(message);
	}
}
