/*
 * Offers a bubble picker: a leading "None" row, then pages of bubbles fetched as JSON on
 * background threads, each with a preview URL built from its effect id. currentPage and
 * moreBubbles are shared by getFirstPage, getNextPage and the GetNextBubbles runnable. Each run of
 * the runnable holds that runnable's lock, so page fetches happen one after another, and a null or
 * empty page ends paging.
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

public class OptionListBubbles extends OptionList {
	
	private boolean found = false;
	
	private int currentPage; 
	private boolean moreBubbles;
	
	static class Bubble
	{
		public String name;
		public String id;
		
		Bubble(String s, String i)
		{
			name = s;
			id = i;
		}

		/**
		 * Equality compares only the id.
		 */
		@Override
		public  boolean equals(Object object2) {
			return  (object2 instanceof Bubble && this.id.equals(((Bubble) object2).id));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		setFreeSamples(36);
		// 65 dp square thumbnails, converted to pixels by the base class.
		setThumbSize(65,65);
		
		String[] ids = new String[0];
		String[] images = new String[0];
		String[] names = new String[0];		
		
		setOptionsElements(getString(R.string.choosebubble), ids, names, images);
		// onCreate already runs on the UI thread, so the posted add runs at once and the "None"
		// row is index 0 before any page arrives.
		addObjectToAdapter("None", "None", "");
		
		super.onCreate(savedInstanceState);
	}		
	
	public synchronized void getFirstPage()
	{
		// Reset before the thread starts, so the first run fetches page 1.
		currentPage = 1;
		moreBubbles = true;
		Utils.log_d("BUBBLES", "GET FIRST PAGE");
		Thread thread = new Thread(GetNextBubbles);
		thread.start();
	}
	
	public synchronized void getNextPage()
	{
		Utils.log_d("BUBBLES", "GET NEXT PAGE");
		// Each call starts one thread that fetches at most one page.
		Thread thread = new Thread(GetNextBubbles);
		thread.start();
	}
	
	Runnable GetNextBubbles = new Runnable()
	{
		public synchronized void run()
		{
			if (moreBubbles)
			{
				Utils.log_d("BUBBLES", "Pedido AQUI");
				Bubble[] bubbles = getBubbleList(currentPage);
				// A null page (request or parse failure) and an empty page both end paging,
				// because moreBubbles becomes false.
				if (bubbles != null && bubbles.length > 0)
				{
					for (int i = 0; i<bubbles.length; i++)
					{						
						// entries that could not be parsed are left empty
						if (bubbles[i] == null) continue;
						addObjectToAdapter(bubbles[i].name, getPreview(bubbles[i].id), bubbles[i].id);
					}
					Utils.log_d("BUBBLES", "CURRENT PAGE ++");
					// Advances only after a non-empty page, so the next run asks for the following
					// page.
					currentPage++;
				}
				else
				{
					moreBubbles = false;
				}
			}
		}
	};
		
	//Gets the preview url based on the effid
	private String getPreview(String id)
	{
		// Both an empty id and "none" map to the "None" marker, which the base adapter shows with
		// its default thumbnail.
		if(id.equals("")|| id.equals("none")) return "None";
		else return "http://cdn.provider.example/cdn/images/bubbles_previews/"+id+".jpg";
	}
	
	/**
	 * Returns null when the request or the parsing throws, and an empty array when "data" is
	 * empty. Otherwise it returns one slot per entry, left null when that entry lacks "title" or
	 * "effid".
	 */
	private Bubble[] getBubbleList(int page)
	{
		Bubble[] bubbles = null;
		Long ttl = 0L;
		XmlLoader loader = new XmlLoader(getBaseContext());
		String locale = Utils.getLocale(this);
		Utils.log_i("Bubbles", "get http://api.provider.example/json/bubbles/"+page+"?lang="+locale);
		String response = loader.getXml("http://api.provider.example/json/bubbles/"+page+"?lang="+locale, ttl);
		Utils.log_i("Bubbles", "response "+response);
		try {
			JSONObject doc = Util.parseJson(response);
			JSONArray data = doc.getJSONArray("data");
			
			if (data != null && data.length() != 0)
			{
				bubbles = new Bubble[data.length()];
				
				for (int i = 0; i < data.length(); i++) {
					try {
						String name = data.getJSONObject(i).getString("title");
						String effid = data.getJSONObject(i).getString("effid");
						// An effid of "none" is stored as an empty id, so the row gets the "None"
						// preview and returns an empty selected_id.
						if(effid.equals("none"))
							bubbles[i] = new Bubble(name, "");
						else
							bubbles[i] = new Bubble(name, effid);
						
					} catch (JSONException e) {
						Utils.log_printStackTrace(e);
					}
				}
			}else
			{
				Utils.log_e("getBubble", "Error getting data xml");
				bubbles = new Bubble[0];
			}
		} catch (Exception e) {
			Utils.log_printStackTrace(e);
		} catch (FacebookError e) {
			Utils.log_printStackTrace(e);
		}
						
		return bubbles;
	}

	@Override
	protected void addSpecificData(OptionList.EfficientAdapter.ListedObject selection, int position, Intent data) {
	}
}
