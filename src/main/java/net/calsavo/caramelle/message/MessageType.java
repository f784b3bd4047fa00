package net.calsavo.caramelle.message;

/**
 * Kinds of messages passed between the GL renderer, the POI loader and the GL surface; receivers
 * match them by ordinal.
 */
public enum MessageType
{
	HANDLE_DRAW_POSITION_START,
	HANDLE_DRAW_POSITION_END,
	HANDLE_NEARBY_START,
	HANDLE_NEARBY_END,
	POI_TOUCHED,
	TOUCH_EVENT;
}
