/*
 * Holds an id, an icon drawable and a title, set once in the constructor and only read back
 * through getters.
 */
package bz.itp.PasPay.classes;

import android.graphics.drawable.Drawable;

public class SubMenuItem 
{
	private int id;
	private Drawable icon;
	private String title;
	
	public SubMenuItem(int id,Drawable icon, String title) {
		this.id=id;
		this.icon=icon;
		this.title=title;
	}

	public Drawable getIcon()
	{
		return icon;
	}
	public int getId()
	{
		return id;
	}
	public String getText()
	{
		return title;
	}
}
