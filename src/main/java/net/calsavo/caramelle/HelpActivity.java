/*
 * Help screen whose credits text shows the app name, the package version and a credits string,
 * rendered as HTML with clickable links.
 */
package net.calsavo.caramelle;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class HelpActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_help);
	
		String version = getVersionName(this, MainActivity.class);
		String text    = "<p>" +getString(R.string.app_name)+ " " +version+ "<br />" +getString(R.string.view_help_text_credits)+ "</p>";

		TextView textView = (TextView) findViewById(R.id.help_text_credits);
		textView.setText(Html.fromHtml(text));
		// LinkMovementMethod is what lets links in the HTML text respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Looks up the version name of the package that owns the given class, returning an empty
	 * string when that package cannot be found.
	 */
	public static String getVersionName(Context context, Class cls)
	{
		String s = "";
		try
		{
			ComponentName comp  = new ComponentName(context, cls);
			PackageInfo pinfo   = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			s                   = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) { }			
	        
		return s;
	}
}
