/*
 * Offers a font picker that shows full-width preview images in its own layouts, fetched page by
 * page as JSON in the same way as the bubble picker. Each font carries a comma-separated list of
 * locales it does not support. Rows for fonts that do not support the device locale are added with
 * the warning flag, so they show the warning icon and return selected_warning as true.
 */
package com.lanritro;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**Used to choose different fonts*/

public class OptionListFonts extends OptionList {

	private int currentPage;
	private boolean moreFonts;
	private String locale;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		setFreeSamples(36);
		// FILL_PARENT width makes each preview as wide as the display and a third of that high on
		// non-tablets.
		setThumbSize(FILL_PARENT,0);
		// Shown while a preview is not yet loaded or could not be loaded.
		setNoThumb(R.drawable.white_preset);
		
		String[] ids = new String[0];
		String[] images = new String[0];
		String[] names = new String[0];
		
		setOptionsElements(getString(R.string.choose_font), ids, names, images);
		
		// Kept as returned, and used only for the warning check; getFontList maps cn and ja to zh
		// for the request alone.
		locale = Utils.getLocale(this);
		
		// Both layout changes precede super.onCreate, which uses them.
		changeOptionlistLayout(R.layout.font_list);
		changeItemLayout(R.layout.only_image_full_object);
		
		super.onCreate(savedInstanceState);
	}	
	
	/**
	 * Returns true when the locale matches one comma-separated entry exactly. For example, "zh"
	 * with "ja,zh" gives true, but entries are not trimmed, so " zh" would not match.
	 */
	static boolean fontNotSupported(String locale, String notsupported)
	{
		String[] ns_langs = notsupported.split(",");
		
		if (ns_langs != null && !ns_langs.equals(""))
		{
			for (String l:ns_langs)
			{
				if (locale.equals(l))
					return true;
			}
		}
		
		return false;
	}
	
	//Gets the preview url based on the effid
	private String getPreview(String id)
	{
		// Only an empty id gives the "None" marker, because getFontList already turns an effid of
		// "none" into an empty id.
		if(id.equals("")) return "None";
		else return "http://cdn.provider.example/cdn/images/font_previews/"+id+".jpg";
	}
	
	private Font[] getFontList(int page)
	{
		Font[] fonts = null;
		Long ttl = 0L;
		XmlLoader loader = new XmlLoader(getBaseContext());
		String locale = Utils.getLocale(this);
		
		// Only the request uses the merged code "zh" for cn, zh and ja.
		if (locale.equals("cn") || locale.equals("zh") || locale.equals("ja"))
			locale = "zh";
		
		String response = loader.getXml("http://api.provider.example/json/fonts/"+page+"?lang="+locale, ttl);
		Utils.log_i("font", "response "+response);
		try {
			JSONObject doc = Util.parseJson(response);
			JSONArray data = doc.getJSONArray("data");
			
			if (data != null && data.length() != 0)
			{
				fonts = new Font[data.length()];
				
				for (int i = 0; i < data.length(); i++) {
					try {
						
						String name = data.getJSONObject(i).getString("title");
						String effid = data.getJSONObject(i).getString("effid");
						// "notsupported" is required as well; an entry without it raises
						// JSONException and its slot stays null.
						String notsupported = data.getJSONObject(i).getString("notsupported");
						
						if(effid.equals("none"))
							fonts[i] = new Font(name, "", notsupported);
						else
							fonts[i] = new Font(name, effid, notsupported);
						
					} catch (JSONException e) {
						Utils.log_printStackTrace(e);
					}
				}
			}else
			{
				Utils.log_e("getFont", "Error getting data xml");
				fonts = new Font[0];
			}
		} catch (Exception e) {
			Utils.log_printStackTrace(e);
		} catch (FacebookError e) {
			Utils.log_printStackTrace(e);
		}
		
		return fonts;
	}
	
	public synchronized void getFirstPage()
	{
		currentPage = 1;
		moreFonts = true;
		Thread thread = new Thread(GetNextFonts);
		thread.start();
	}
	
	public synchronized void getNextPage()
	{
		Thread thread = new Thread(GetNextFonts);
		thread.start();
	}	
	
	Runnable GetNextFonts = new Runnable()
	{
		public synchronized void run()
		{
			if (moreFonts)
			{
				Font[] fonts = getFontList(currentPage);
				if (fonts != null && fonts.length > 0)
				{
					for (int i = 0; i<fonts.length; i++)
					{
						// entries that could not be parsed are left empty
						if (fonts[i] == null) continue;

						// Uses the unmapped locale field, so a ja device is checked against "ja"
						// even though the request asked for "zh".
						if (fontNotSupported(locale, fonts[i].notsupported))
							addObjectToAdapterWithWarning(fonts[i].name, getPreview(fonts[i].id), fonts[i].id);
						else
							addObjectToAdapter(fonts[i].name, getPreview(fonts[i].id), fonts[i].id);
					}
					// Advances only after a non-empty page; a null or empty page sets moreFonts to
					// false and stops further fetches.
					currentPage++;
				}
				else
				{
					moreFonts = false;
				}
			}
		}
	};

	@Override
	protected void addSpecificData(OptionList.EfficientAdapter.ListedObject selection, int position, Intent data) {
		
	}	
	
	static class Font
	{
		public String name;
		public String id;
		public String notsupported;
		
		Font(String s, String i, String ns)
		{
			name = s;
			id = i;
			notsupported = ns;
		}

		@Override
		public  boolean equals(Object object2) {
			// Equality compares only the id.
			return  (object2 instanceof Font && this.id.equals(((Font) object2).id));
		}
	}
}
