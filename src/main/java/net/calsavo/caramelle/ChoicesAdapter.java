/*
 * Array adapter that shows each Choices entry as one text row with its icon on the left, reusing
 * recycled rows through a ViewHolder kept in the view's tag.
 */
package net.calsavo.caramelle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ChoicesAdapter extends ArrayAdapter<Object> {

	private static final int RESOURCE = R.layout.list_poi_choice;
	private LayoutInflater inflater;

	public ChoicesAdapter(Context context, Choices[] choices) 
	{
		super(context, RESOURCE, choices);
		inflater = LayoutInflater.from(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		ViewHolder viewHolder;
		
		// A row is only inflated when no recycled view is given; its TextView is cached in the tag
		// so later binds skip findViewById.
		if (view == null)
		{
			view = inflater.inflate(RESOURCE, null);

			viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) view.findViewById(R.id.list_poi_choice);
			view.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) view.getTag();
		}

		Choices choice = (Choices) getItem(position);

		if (choice == null)
		{
			view = null;
		}
		else
		{
			viewHolder.textView.setText(choice.getName());
			// setCompoundDrawables uses the drawable's existing bounds, so getImg must return a
			// drawable whose bounds are already set or no icon is drawn.
			viewHolder.textView.setCompoundDrawables(choice.getImg(), null, null, null);
		}

		return view;
	}
	
	static class ViewHolder
	{
		TextView textView;
	}
}
