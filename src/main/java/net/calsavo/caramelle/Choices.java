package net.calsavo.caramelle;

import android.graphics.drawable.Drawable;

/**
 * One entry of a POI's choices dialog: its label and its icon.
 */
public class Choices
{
	private String name;
	private Drawable img;

	public Choices(String name, Drawable img)
	{
		this.name = name;
		this.img = img;
	}

	public String getName()
	{
		return this.name;
	}

	public Drawable getImg()
	{
		return this.img;
	}
}
