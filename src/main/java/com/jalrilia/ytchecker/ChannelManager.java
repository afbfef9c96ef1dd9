/*
 * Turns a YouTube video URL into channel details using two blocking YouTube Data API calls. The
 * constructor extracts a video id. parseChannelInfo first asks the videos endpoint for that
 * video's channel id, then asks the channels endpoint for the channel's snippet and stores it in
 * cInfo. getChannelInfo hands back that stored object, so it is meaningful only after
 * parseChannelInfo has returned true.
 */
package com.jalrilia.ytchecker;

import android.content.Context;
import android.net.Uri;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager implements MyConst{

	private Context context;
	private String videoId;
	/**
	 * Stays null until parseChannelInfo finds an "items" field in the channels response.
	 */
	private ChannelInfo cInfo;
	
	
	/**
	 * The id comes from the v query parameter if present, else from the path: "/abc" gives "abc",
	 * "/v/abc" gives "abc", and "/" or "/v" gives "".
	 */
	public ChannelManager(Context c,String url){
		this.context = c;
		Uri uri = Uri.parse(url);
		// A v query parameter wins over any path, so both "/watch?v=abc" and "/x?v=abc" give
		// "abc".
		if ( uri.getQueryParameter("v") == null ){
			String[] segments = uri.getPath().split("/");
			if ( segments.length <= 1 ){
				videoId = "";
			}else if ( segments[1].equals("v")){
				videoId = (segments.length > 2)? segments[2] : "";
			}else{
				videoId = segments[1];
			}
		}else{
			videoId = uri.getQueryParameter("v");
		}
	}

	/* youtube APIを呼ぶチャンネルIDが必要なので、事前取得しておく */
	private String getChannelId(){
		String channelId = null;
		String jsonString = null;
	    Uri.Builder builder = new Uri.Builder();  
	    builder.scheme("https"); 
	    builder.encodedAuthority("www.googleapis.com");
	    builder.path("/youtube/v3/videos");
	    builder.appendQueryParameter("part", "snippet");
	    builder.appendQueryParameter("key", "YOUR_API_KEY");
	    builder.appendQueryParameter("id", videoId);
        try {
            // httpクライアントを実行
        	AsyncHttpGet clienttask = new AsyncHttpGet(context);
        	clienttask.execute(builder);
        	// execute starts the request and get() makes this thread wait for the JSON text; an
        	// interrupt or a failure inside the task leaves jsonString null.
        	jsonString = clienttask.get();
        	
        } catch (InterruptedException e) {
                e.printStackTrace();
        } catch (ExecutionException e) {
                e.printStackTrace();
        }
        
        /* レスポンスがnullならチャンネルIDも取れない */
		if (jsonString == null){
			return null;
		}

        try {
            // base要素を設定
            JSONObject jsonRootObject = new JSONObject(jsonString);

            // A missing or null "items" leaves channelId null. An empty array makes
            // getJSONObject(0) throw, which is caught, so null is returned then too.
            if (!jsonRootObject.isNull("items"))
            {
            	JSONArray jsonItems = jsonRootObject.getJSONArray("items");
            	// Only the first item is read, since the request asks for a single id.
            	JSONObject jsonObject = jsonItems.getJSONObject(0);
            	JSONObject jsonSnippet = jsonObject.getJSONObject("snippet");
            	channelId = jsonSnippet.getString("channelId");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
		return channelId;
	}

	
		
	public boolean parseChannelInfo(){

		boolean result;
		// The channel lookup needs the id from the videos endpoint, so a failure there ends the
		// method before a second request is made.
		String channelId = getChannelId();
		/* チャンネルIDが取得できなければ情報も取れない */
		if (channelId == null) {
			return false;
		}

		String jsonString = null;
	    Uri.Builder builder = new Uri.Builder();  
	    builder.scheme("https"); 
	    builder.encodedAuthority("www.googleapis.com");
	    builder.path("/youtube/v3/channels");
	    builder.appendQueryParameter("part", "snippet");
	    builder.appendQueryParameter("key", "YOUR_API_KEY");
	    builder.appendQueryParameter("id", channelId);
	    try {
			AsyncHttpGet clienttask = new AsyncHttpGet(context);
	    	clienttask.execute(builder);
	    	jsonString = clienttask.get();
	    	
	    } catch (InterruptedException e) {
	            e.printStackTrace();
	    } catch (ExecutionException e) {
	            e.printStackTrace();
	    }
	    
	    /* レスポンスがnullならチャンネル情報も取れない */
		if (jsonString == null){
			return false;
		}

        try {
            // base要素を設定
            JSONObject jsonRootObject = new JSONObject(jsonString);

            if (!jsonRootObject.isNull("items")){
	            /* 構造体を初期化 */
	            cInfo = new ChannelInfo();
	            
	            /* 先頭の要素を取得 */
	        	JSONArray jsonItems = jsonRootObject.getJSONArray("items");
		        JSONObject jsonObject = jsonItems.getJSONObject(0);
		        // ChannelId
		        cInfo.channel_id = jsonObject.getString("id");
		    
		        JSONObject jsonSnippet = jsonObject.getJSONObject("snippet");
		        // thumbnails must hold default, medium and high objects, each with a url; any
		        // missing one throws, and the result becomes false.
		        JSONObject jsonThumbnailsDefault = jsonSnippet.getJSONObject("thumbnails").getJSONObject("default");
		        JSONObject jsonThumbnailsMedium = jsonSnippet.getJSONObject("thumbnails").getJSONObject("medium");
		        JSONObject jsonThumbnailsHigh = jsonSnippet.getJSONObject("thumbnails").getJSONObject("high");
		        // 情報をセット
		        cInfo.title = jsonSnippet.getString("title");
		        cInfo.description = jsonSnippet.getString("description");
		        cInfo.thumb_default = jsonThumbnailsDefault.getString("url");
		        cInfo.thumb_medium = jsonThumbnailsMedium.getString("url");
		        cInfo.thumb_high = jsonThumbnailsHigh.getString("url");
		        result = true;
            }else{
            	result = false;
            }

        } catch (JSONException e) {
         	result = false;
            e.printStackTrace();
        }
		
		return result;
		
	}
	
	/**
	 * Returns null until parseChannelInfo has got as far as creating the object, and the same
	 * instance on each call after that.
	 */
	public ChannelInfo getChannelInfo(){
		return cInfo;
	}
	
}
