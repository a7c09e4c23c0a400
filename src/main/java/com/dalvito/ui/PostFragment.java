/*
 * Renders one post as HTML in a WebView by filling placeholders of an asset template, with an
 * optional ad and a share action. The post comes from saved state or arguments in onCreate and
 * must be set before onViewCreated, which configures the WebView, loads the template into
 * mTemplate and, on Honeycomb and later, builds the page once with preparePost. Below Honeycomb,
 * pausing blanks the WebView and resuming rebuilds the page; on later versions pause and resume go
 * to the WebView itself. Page scripts can open GalleryActivity through WebAppInterface.
 */
package com.dalvito.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.dalvito.R;
import com.dalvito.api.model.Post;
import com.dalvito.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;

public class PostFragment extends SherlockFragment 
{
	public static final String EXTRA_POST = "com.dalvito.EXTRA.POST";
	
	private static final String STATE_POST = "post";
	private static final int PLUS_ONE_REQUEST_CODE = 10000;
	
	private WebAppInterface mWebAppInterface;
	private String mTemplate;
	private AdView mAdView;
	private WebView mWebView;
	private Post mPost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Saved state takes priority over arguments; with neither, mPost stays null, while the ad,
		// share and page-building code all read it.
		if (savedInstanceState != null)
		{
			mPost = (Post) savedInstanceState.getParcelable(STATE_POST);
		}
		else
		{
			if (getArguments() != null)
			{
				if (getArguments().containsKey(EXTRA_POST))
					mPost = (Post) getArguments().getParcelable(EXTRA_POST);
			}
		}
		
		// Without this flag onCreateOptionsMenu is not called and the share item does not appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
			outState.putParcelable(STATE_POST, mPost);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.post, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result;
		
		switch (item.getItemId()) 
		{
	        case R.id.menu_share:
	            // Any failure, such as no app able to take the share, is only printed, and the
	            // item still counts as handled.
	            try 
	            {
		            Intent intent = new Intent(Intent.ACTION_SEND);
		            intent.setType("text/plain");
		            // HTML entities in the title, such as &amp;, are decoded to & before sharing.
		            String unescapedTitle = StringEscapeUtils.unescapeHtml4(mPost.title);
		            intent.putExtra(Intent.EXTRA_SUBJECT, unescapedTitle);
		            intent.putExtra(Intent.EXTRA_TITLE, unescapedTitle);
		            // The shared text is the decoded title, a newline, then the post URL.
		            intent.putExtra(Intent.EXTRA_TEXT, unescapedTitle + "\n" + mPost.url);
		            startActivity(Intent.createChooser(intent, getString(R.string.share_intent_title)));
				} 
	            catch (Exception e) 
				{
					e.printStackTrace();
				}
	            result = true;
	            break;
	            
	        default:
	        	result = super.onOptionsItemSelected(item);
	        	break;
	    }
	    
	    return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_post, container, false);
	}
	
	@SuppressLint( {"SetJavaScriptEnabled", "NewApi"} )
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
        
        // Get the post webview
        mWebView = (WebView) view.findViewById(R.id.webview);
        
        // Get the AdView
 		mAdView = (AdView) view.findViewById(R.id.admob);
 		
 		// The layout may have no ad view, in which case no ad request is made.
 		if (mAdView != null)
 		{
 			// Load AdRequest with keywords extracted 
 			// from the title of the post
	        AdRequest adRequest = new AdRequest();
	        // Each piece of the title split on single spaces becomes a keyword; a three-word title
	        // gives three keywords, and a double space adds an empty one.
	        String[] titleTokens = mPost.title.split(" ");
	        if (titleTokens != null && titleTokens.length > 0)
	        {
	        	for (String titleToken : titleTokens)
	        		adRequest.addKeyword(titleToken);
	        }
	        mAdView.loadAd(adRequest);
 		}
        
        // Scripts are enabled for the template page, but they cannot open windows on their own;
        // plugins are turned on.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.setWebChromeClient(mWebChromeClient);

        mWebAppInterface = new WebAppInterface(getActivity());
        // Before API 17 the page's scripts reach every public method of the bridge by reflection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            mWebView.addJavascriptInterface(mWebAppInterface, "WebApp");
        
        //Read the post HTML template
        AssetManager assetManager = getActivity().getAssets();
        InputStream input = null;
        // A read error is swallowed and mTemplate keeps whatever value it already had.
        try 
        {
            input = assetManager.open("post_template.html");
            BufferedReader br = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			StringBuilder template = new StringBuilder();
			String line;
			// Lines are appended without their line breaks, so a line ending in <p>a followed by a
			// line b</p> becomes <p>ab</p>.
			while ((line = br.readLine()) != null)
				template.append(line);
			mTemplate = template.toString();
        }
        catch (IOException e) 
        {} 
        finally 
        {
            // The stream is closed whether reading succeeded or not; a failing close is ignored.
            if (input != null) 
            {
                try 
                {
                    input.close();
                } 
                catch (IOException e) 
                {}
            }
        }
        
        // Newer versions build the page once here; older versions build it in resumeWebView on
        // every resume instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			preparePost();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onDestroyView() 
	{
		// The ad view is released first; mWebView is then destroyed and set to null so
		// setUserVisibleHint skips it afterwards.
		if (mAdView != null)
		{
			mAdView.removeAllViews();
			mAdView.destroy();
		}
		mWebView.destroy();
		mWebView = null;
		
		super.onDestroyView();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		resumeWebView();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		pauseWebView();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) 
	{
		super.setUserVisibleHint(isVisibleToUser);
		// The pager calls this to mark pages on and off screen, so off-screen pages are paused. It
		// can run before the view exists or after it is destroyed, which the null checks cover.
		if (!isVisibleToUser && mWebView != null)
			pauseWebView();
		else if (isVisibleToUser && mWebView != null)
			resumeWebView();
	}

	@SuppressLint("NewApi")
	private void pauseWebView()
	{
		// Before Honeycomb there is no WebView.onPause, so the page is replaced by about:blank and
		// rebuilt by resumeWebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mWebView.onPause();
		else
			mWebView.loadUrl("about:blank");
	}
	
	@SuppressLint("NewApi")
	private void resumeWebView()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mWebView.onResume();
		else
			preparePost();
	}
	
	/**
	 * Rewrites mPost.content in place, and below Honeycomb it runs on every resume; repeating it
	 * changes nothing further because rewritten links no longer start with a slash.
	 */
	private void preparePost()
	{
		/*  Replace relative links with absolute site URLs
		 *  and strip the clearing line breaks.
		 */
		mPost.content = mPost.content.replaceAll("href=\"/", "href=\"http://www.dalvito.com/")
									 .replaceAll("<br style=\"clear: both\" />", "");
		
		// Convert the GMT ISO8601 post last modified date to the device timezone and locale 
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+00:00");
		// The pattern expects a literal +00:00 suffix and reads the text as UTC; any other offset
		// fails to parse, is printed, and the date placeholder becomes an empty string.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        String date = "";
		try {
			calendar.setTime(dateFormat.parse(mPost.lastModified));
			// Formats the instant in the device's time zone and locale, showing the date and year
			// but no time.
			date = DateUtils.formatDateTime(getActivity(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Replace template placeholders with actual data
		String content = mTemplate.replace("__TITLE__", mPost.title)
								  .replace("__AUTHOR__", mPost.author.name)
								  .replace("__DATE__", date)
								  .replace("__FEATURED_IMAGE__", mPost.featuredImage)
								  .replace("__CONTENT__", mPost.content);
		
		// The body is substituted last, so placeholder-like text inside it is left alone; the site
		// base URL lets relative resources in the page resolve.
		mWebView.loadDataWithBaseURL("http://www.dalvito.com/", content, "text/html", "UTF-8", null);
	}
	
	/**
	 * A WebChromeClient with no overrides, attached to the WebView in onViewCreated.
	 */
	private WebChromeClient mWebChromeClient = new WebChromeClient() 
	{
	};
	
	public static class WebAppInterface 
	{
	    private Activity mActivity;

	    /** Instantiate the interface and set the context */
	    WebAppInterface(Activity activity) 
	    {
	        mActivity = activity;
	    }

	    @JavascriptInterface
	    public void showImage(String[] galleryImages, int galleryIndex) 
	    {
	    	// Logs the whole image list joined with commas before launching the gallery.
	    	Logger.notify("WEBAPP", "showImage(galleryImages=" + TextUtils.join(",", galleryImages) + ", galleryIndex=" + galleryIndex + ")");
	        
	    	// Opens GalleryActivity on the given image list at galleryIndex, using the opening
	    	// animation pair.
	    	Intent galleryIntent = new Intent(mActivity, GalleryActivity.class);
	    	galleryIntent.putExtra(GalleryActivity.EXTRA_GALLERY, galleryImages);
	    	galleryIntent.putExtra(GalleryActivity.EXTRA_POSITION, galleryIndex);
	    	mActivity.startActivity(galleryIntent);
	    	mActivity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	    }
	}
}
