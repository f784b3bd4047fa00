/*
 * Holds one POI channel's id, name, active flag and two counts, and orders channels for sorting.
 * The channel named MY_CHANNEL_NAME sorts after all others, then the one named DEFAULT_NAME. The
 * rest ascend by poisCount, or by poisTotal when this channel's poisCount is -1.
 */
package net.calsavo.caramelle.poi;

public class Channel implements Comparable<Channel>
{
	public static final String
		MY_CHANNEL_NAME = "My POI",
		DEFAULT_NAME = "Default";
	
	private int id;
	private String name;
	private boolean active;
	private int poisCount;
	private int poisTotal;
	
	public Channel(int id, String name, boolean active, int poisCount, int poisTotal)
	{
		this.id = id;
		this.name = name;
		this.active = active;
		this.poisCount = poisCount;
		this.poisTotal = poisTotal;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public boolean getActive() {
		return this.active;
	}

	
	public int getPoisCount() {
		return this.poisCount;
	}
	
	public int getPoisTotal() {
		return this.poisTotal;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public int compareTo(Channel ch) {
		// Example: counts 3 and 7 give -1, so the channel with 3 sorts first; only this side's
		// poisCount is checked for -1.
		return this.getName().contentEquals(Channel.MY_CHANNEL_NAME) ? 1 : ch.getName().contentEquals(Channel.MY_CHANNEL_NAME) ? -1 : 
			this.getName().contentEquals(Channel.DEFAULT_NAME) ? 1 : ch.getName().contentEquals(Channel.DEFAULT_NAME) ? -1 :
			(this.getPoisCount() == -1 ?
				(this.getPoisTotal() == ch.getPoisTotal() ? 0 : this.getPoisTotal() < ch.getPoisTotal() ? -1 : 1) :
				(this.getPoisCount() == ch.getPoisCount() ? 0 : this.getPoisCount() < ch.getPoisCount() ? -1 : 1)
			);
	}
}
