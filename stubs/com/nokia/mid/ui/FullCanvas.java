/*
 * Stand-in for the phone maker's FullCanvas, which no served package provides: a plain MIDP
 * Canvas that puts itself in full-screen mode. Only what unnamed.Assets uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
