/*
 * Base for fetching a JSON document by URL off the UI thread and handing its first data element to
 * a subclass. startThread runs initialize on the calling thread. The background task then loads
 * the text through XmlLoader's uncached getXml, and onPostExecute calls parseJson on the UI
 * thread.
 */
package com.obvotra.components.internet;

import android.content.Context;
import android.os.AsyncTask;

import com.obvotra.components.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EffidParser {
	Context context;

	public EffidParser (Context c) {
		context=c;
	}

	public abstract void initialize();
	public abstract void parseJson(JSONObject jo);

	public void startThread(String get_effect_url) {
		initialize();

		AsyncTask<String, Void, JSONObject> asyncTask = new AsyncTask<String, Void, JSONObject>(){

			@Override
			protected JSONObject doInBackground(String... params) {
				Utils.log_d("effidParser","url "+params[0]);
				String json = new XmlLoader(context).getXml(params[0]);
				Utils.log_d("effidParser","json "+json);
				JSONObject jsonobj = null;
				try {
					// Only element 0 of the data array is kept. An empty response or a missing key
					// throws and leaves the result null, so parseJson is skipped.
					jsonobj = new JSONObject(json).getJSONArray("data").getJSONObject(0);
				} catch (JSONException e) {
					Utils.log_printStackTrace(e);
				}
				
				return jsonobj;
			}
			
			@Override
			protected void onPostExecute(JSONObject result)
			{
				super.onPostExecute(result);
				if (result!=null)
					parseJson(result);
			}
			
		};
		asyncTask.execute(get_effect_url);
	}

}
