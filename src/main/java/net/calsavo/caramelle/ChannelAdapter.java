/*
 * List adapter that renders each Channel as a toggle button labelled with its name and POI counts
 * and coloured by its active state. Clicking a button flips the channel's active flag in the
 * shared list, writes it to the Database at once, and swaps the background without rebuilding the
 * list.
 */
package net.calsavo.caramelle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.List;

import net.calsavo.caramelle.database.Database;
import net.calsavo.caramelle.poi.Channel;

public class ChannelAdapter extends BaseAdapter implements OnClickListener
{
	public static final int MAXIMUM_LABEL_SIZE = 16;
	
	private Context			context;
	private List<Channel>	channelList;
	
	/**
	 * Remembers the list position, not the Channel, so the channel is looked up in channelList at
	 * click time.
	 */
	private class OnItemClickListener implements OnClickListener
	{
		private int position;
		
		OnItemClickListener(int position)
		{
			this.position = position;
		}
		
		public void onClick(View v)
		{
			// Retrieving channel
			Channel channel = channelList.get(position);
			
			// The in-memory flag is flipped first so the database write and the new background
			// both use the new value.
			channel.setActive(!channel.getActive());
			
			// Updating database
			Database database = new Database(context);
			database.setChannelActive(channel.getId(), channel.getActive());
			database.finalize();
			
			// Changing channel selection graphic
			((Button)v).setBackgroundResource((channel.getActive())?R.drawable.bg_channel_active_selector:R.drawable.bg_channel_inactive_selector);
		}
	}
	
	public ChannelAdapter(Context context, List<Channel> channelList)
	{
		this.context		= context;
		this.channelList	= channelList;
	}
	
	public long getItemId(int position)
	{
		return position;
	}
	 
	public Object getItem(int position)
	{
		return channelList.get(position);
	}
	 
	public int getCount()
	{
		return channelList.size();
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{			
		Channel channel	= channelList.get(position);
		// A new view is inflated on every call and convertView is not reused; the layout's root is
		// cast to Button below.
		View v			= LayoutInflater.from(context).inflate(R.layout.main_channel, null);
		String button_text;
		
		v.setId(channel.getId());
		String label = channel.getName();
		// Names over 16 characters are cut to 13 plus three dots, keeping the label at 16; a
		// 20-character name shows its first 13 characters and then the dots.
		if (label.length()>MAXIMUM_LABEL_SIZE)
			label = label.substring(0, (MAXIMUM_LABEL_SIZE-3))+"...";
		
		// A count of -1 is shown as a question mark, giving e.g. "Shops (?/12)" instead of "Shops
		// (5/12)".
		if(channel.getPoisCount() == -1)
		{
			button_text  =  label
												+ " (?/"
												+ channel.getPoisTotal()
												+ ")";
		}
		else
		{
			button_text  =   label
												+ " ("
												+ channel.getPoisCount()
												+ "/"
												+ channel.getPoisTotal()
												+ ")";
		}
		
		((Button) v).setText(button_text);
		((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_channel_default, 0, 0);
		
		//Set channel active or not colours
		if(channel.getActive())
		{
			((Button)v).setBackgroundResource(R.drawable.bg_channel_active_selector);
		}
		else
		{
			((Button)v).setBackgroundResource(R.drawable.bg_channel_inactive_selector);
		}
		
		// Channels with no matching POIs get the status text colour on top of their active or
		// inactive background.
		if(channel.getPoisCount() == 0)
		{
			((Button)v).setTextColor(context.getResources().getColor(R.color.text_container_status));
		}
		
		v.setOnClickListener(new OnItemClickListener(position));
		
		return v;
	}
	  
	public void onClick(View v) {		
		
	}

}
