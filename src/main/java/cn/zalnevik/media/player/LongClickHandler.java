/*
 * Turns a long press in a BrowserWebView into a context action. onLongClick sorts the hit into a
 * code in hitType, and for links and images it asks the view for the focused node's href.
 * HitTestHandler receives that answer and calls showLongClickAction, which either loads a
 * longclick: URL so the page shows its own menu, or builds an OptionPopup whose items call
 * BrowserCallback. The fetch action runs a script and then replays a long press from a background
 * task, and the static skipNextLongClick flag makes onLongClick ignore that replay.
 */
package cn.zalnevik.media.player;

import android.app.Instrumentation;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.webkit.ValueCallback;
import android.webkit.WebView.HitTestResult;

import cn.zalnevik.model.settings.ReaderLayout;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.module.script.ScriptProvider;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.view.OptionPopup;
import cn.zalnevik.view.OptionPopup.OnItemSelectListener;
import cn.zalnevik.web.BrowserWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongClickHandler implements OnLongClickListener{

	private Context context;
	private BrowserWebView webView;
	/**
	 * Set on each long press: imageUrl from the hit's extra and pageUrl from the view, then
	 * linkUrl and linkTitle when the href answer arrives. Menu listeners read them only when an
	 * item is chosen.
	 */
	private String imageUrl, linkUrl, linkTitle, pageUrl;
	private HitTestHandler hitHandler;
	private BrowserCallback callback;
	// 0 none, 7 link, 8 image, 9 image with link, 10 page
	private int hitType;
	
	public LongClickHandler(Context context, BrowserCallback callback){
		hitHandler = new HitTestHandler();
		this.context = context;
		this.callback = callback;
	}
	
	private class ScriptTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// Blocks for about 650 ms while the press is held, which is why it runs here and not
			// on the UI thread. The page width and height from ReaderLayout serve as the press's x
			// and y.
			simulateLongPress(ReaderLayout.getPageWidth(), ReaderLayout.getPageHeight());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			webView.evaluate(ScriptProvider.getInstance().getCleanupScript(), null);
			// Runs on the UI thread after the replayed press, so the flag clears only once that
			// press has been delivered.
			skipNextLongClick = false;
		}
	}
	
	/**
	 * Static, so one pending replay is shared by every handler. runScriptThenFetch sets it, and it
	 * is cleared by the first long click that sees it or by ScriptTask when it finishes.
	 */
	private static boolean skipNextLongClick;
	/**
	 * Simulates a long press by rapidly sending touch events. 
	 * This method blocks the calling thread until the long press has been fully simulated.
	 */
	private void simulateLongPress(int x, int y) {		
	    Instrumentation instrumentation = new Instrumentation();
	            
	    try {
	        final long startTimestamp = SystemClock.uptimeMillis();
	        final long eventTimestamp = SystemClock.uptimeMillis();
	        final MotionEvent eventA = MotionEvent.obtain(startTimestamp, eventTimestamp, 
	        	MotionEvent.ACTION_DOWN, x, y, 0);
	        eventA.setSource(InputDevice.SOURCE_TOUCHSCREEN);
	        
	        final MotionEvent eventB = MotionEvent.obtain(startTimestamp, eventTimestamp, 
	            MotionEvent.ACTION_MOVE , x, y + 1, 0);
	        eventB.setSource(InputDevice.SOURCE_TOUCHSCREEN);
	        
	        final MotionEvent eventC = MotionEvent.obtain(startTimestamp, eventTimestamp, 
	                MotionEvent.ACTION_UP, x, y, 0);
	        eventC.setSource(InputDevice.SOURCE_TOUCHSCREEN);
	        
	        // The sequence is down, a move one pixel lower, a 650 ms hold, then up at the start
	        // point, with all three events on one timestamp.
	        instrumentation.sendPointerSync(eventA);
	        instrumentation.sendPointerSync(eventB);

	        try{
	        	// hold long enough for the press to count as a long press
	        	Thread.sleep(650);
	        }catch(InterruptedException e){
	        	e.printStackTrace();
	        }

	        instrumentation.sendPointerSync(eventC);
	    }catch(NullPointerException e){
	    	e.printStackTrace();
	    }
	}
	/**
	 * build link menu
	 */
	private void buildLinkMenu(OptionPopup menu){
		menu.setItemsFromThemeResource(2130903051);
		menu.setOnItemSelectListener(new OnItemSelectListener(){
			@Override
			public void onItemSelected(int index) {
				switch(index){
				case 0:
					callback.loadUrl(linkUrl);
					break;
				case 1:
					callback.openInNewTab(linkUrl);
					break;
				case 2:
					IntentUtil.copyText(context, linkUrl);
					break;
				case 3:
					runScriptThenFetch();
					break;
				case 4:
					reportMarkAnchor(linkUrl);
					break;
				}
			}
		});
	}
	/**
	 * show the long click action, either through the page script or a popup menu
	 */
	private void showLongClickAction(){
		// With the session's OVERRIDE_LONG_CLICK_MENU flag on, the page is told what was pressed
		// through a longclick: URL instead of a native menu, and hitType 0 sends nothing. Only
		// code 9 passes its URLs through UrlUtil.encodeUrl, because two of them share one query.
		if(isOverrideMenuEnabled()){
			String js = null;
			switch(hitType){
			case 7:
				js = String.format("longclick:showanchor?href=%s", linkUrl);
				break;
			case 8:
				js = String.format("longclick:showimage?src=%s", imageUrl);
				break;
			case 9:
				js = String.format("longclick:showimageanchor?href=%s&src=%s",
						UrlUtil.encodeUrl(linkUrl), UrlUtil.encodeUrl(imageUrl));
				break;
			case 10:
				js = "longclick:showunknown";
				break;
			}
			if(js != null)
				callback.loadUrl(js);
		}else{
			showMenu();
		}
	}
	/**
	 * is override menu enabled
	 * @return
	 */
	private boolean isOverrideMenuEnabled(){
		return webView != null && webView.getSession().getBoolean("OVERRIDE_LONG_CLICK_MENU", false);
	}
	/**
	 * fill context menu with items
	 * @param menu
	 */
	private void fillMenu(OptionPopup menu){
		// Codes map to builders by their names as they stand: 7 link items, 8 image items, 9 link
		// plus image items, 10 page items. Code 0 leaves the menu empty.
		switch(hitType){
		case 7:
			buildLinkMenu(menu);
			break;
		case 8:
			buildImageLinkMenu(menu);
			break;
		case 9:
			buildImageLinkActionMenu(menu);
			break;
		case 10:
			buildImageMenu(menu);
			break;
		}
	}
	/**
	 * show fill menu
	 */
	private void showMenu(){
		OptionPopup menu = new OptionPopup(context);
		menu.setColorsFromString(pageUrl);
		fillMenu(menu);
		menu.showNearView(webView);
	}
	/**
	 * report mark element
	 */
	private void reportMarkElement(){
		callback.loadUrl("longclick:markelement");
	}
	/**
	 * report mark anchor
	 * @param link
	 */
	private void reportMarkAnchor(String link){
		callback.loadUrl(String.format("longclick:markanchor?href=%s", link));
	}
	/**
	 * report mark image
	 * @param imageUrl
	 */
	private void reportMarkImage(String imageUrl){
		callback.loadUrl(String.format("longclick:markimage?src=%s", imageUrl));
	}
	/**
	 * build image link action menu
	 * @param menu
	 */
	private void buildImageLinkActionMenu(OptionPopup menu){
		menu.setItemsFromThemeResource(2130903079);
		menu.setOnItemSelectListener(new OnItemSelectListener(){
			@Override
			public void onItemSelected(int index) {
				switch(index){
				case 0:
					callback.loadUrl(linkUrl);
					break;
				case 1:
					callback.openInNewTab(linkUrl);
					break;
				case 2:
					IntentUtil.copyText(context, linkUrl);
					break;
				case 3:
					runScriptThenFetch();
					break;
				case 4:
					callback.loadUrl(imageUrl);
					break;
				case 5:
					callback.download(imageUrl);
					break;
				case 6:
					IntentUtil.copyText(context, imageUrl);
					break;
				case 7:
					reportMarkImage(imageUrl);
					break;
				}
			}
		});
	}
	/**
	 * build image menu
	 * @param menu
	 */
	private void buildImageMenu(OptionPopup menu){
		menu.setItemsFromThemeResource(2130903072);
		menu.setOnItemSelectListener(new OnItemSelectListener(){
			@Override
			public void onItemSelected(int index) {
				switch(index){
				case 0:
					callback.reloadPage();
					break;
				case 1:
					callback.openPageInNewWindow();
					break;
				case 2:
					reportMarkElement();
					break;
				}
			}
		});
	}
	/**
	 * build image link menu
	 * @param menu
	 */
	private void buildImageLinkMenu(OptionPopup menu){
		menu.setItemsFromThemeResource(2130903073);
		menu.setOnItemSelectListener(new OnItemSelectListener(){
			@Override
			public void onItemSelected(int index) {
				switch(index){
				case 0:
					callback.loadUrl(imageUrl);
					break;
				case 1:
					callback.download(imageUrl);
					break;
				case 2:
					IntentUtil.copyText(context, imageUrl);
					break;
				case 3:
					reportMarkImage(imageUrl);
					break;
				}
			}
		});
	}
	/**
	 * run the fetch script, then simulate a long press
	 */
	private void runScriptThenFetch(){
		skipNextLongClick = true;
		// The flag is set before the script runs so the replayed press is not taken as the user's,
		// and the replay starts only after the script has returned a value.
		webView.evaluate(ScriptProvider.getInstance().getFetchScript(), new ValueCallback<String>(){
			@Override
			public void onReceiveValue(String value) {
				new ScriptTask().execute();
			}
		});
	}
	/**
	 * show js menu
	 * @param webView view to show the menu at
	 * @param jstr JSON array of items with "text" and "callback"
	 */
	public void showJsMenu(BrowserWebView webView, String jstr){
		OptionPopup menu = new OptionPopup(context);
		menu.setColorsFromString(pageUrl);
		boolean noCallback = true;
		// For example, [{"text":"Copy","callback":"copy()"}] gives one item labelled Copy that
		// runs copy() through runInPage, and a missing key becomes an empty string. A null string
		// or any JSON error falls back to the native menu for the current hitType.
		if(jstr != null){
			try {
				JSONArray jarray = new JSONArray(jstr);
				int count = jarray.length();
				final String[] jsCallbacks = new String[count];
				String[] labels = new String[count];
				JSONObject obj;
				for(int i=0; i<count; i++){
					obj = jarray.getJSONObject(i);
					labels[i] = obj.has("text") ? obj.getString("text") : "";
					jsCallbacks[i] = obj.has("callback") ? obj.getString("callback") : "";
				}
				buildJsMenu(menu, labels, jsCallbacks);
				noCallback = false;
			} catch (JSONException e) {}
		}
		if(noCallback)
			fillMenu(menu);
		menu.showNearView(webView);
	}
	/**
	 * build menu from script supplied items
	 * @param menu
	 */
	private void buildJsMenu(OptionPopup menu, final String[] labels, final String[] jsCallbacks){
		menu.setItems(labels);
		menu.setOnItemSelectListener(new OnItemSelectListener(){
			@Override
			public void onItemSelected(int index) {
				// index is a position in labels, which matches jsCallbacks one for one.
				callback.runInPage(jsCallbacks[index]);
			}
		});
	}
	@Override
	public boolean onLongClick(View view) {
		webView = (BrowserWebView) view;
		// Returning false on every path leaves the press unconsumed, so the WebView's own
		// long-click handling still runs.
		if(ThemeSettings.isSpeaking())
			return false;
		// ignore the long click produced by simulateLongPress
		if(skipNextLongClick){
			skipNextLongClick = false;
			return false;
		}
		// Any other hit type, such as a text field, keeps 0 and produces no action.
		hitType = 0;
		// Cleared here so that the delayed page action below runs unless the offline flag is set
		// again within 600 ms.
		ThemeSettings.setOffline(false);
		
		HitTestResult hitTestResult = webView.getHitTestResult();
		imageUrl = hitTestResult.getExtra();
		pageUrl = webView.getShowUrl();
		webView.getTitle();
		switch (hitTestResult.getType()) {
		case HitTestResult.UNKNOWN_TYPE:
			if(UrlUtil.isHttpPrefix(pageUrl)){
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						if(!ThemeSettings.isOffline()){
							hitType = 10;
							showLongClickAction();
						}
					}
				}, 600);
			}
			break;
		case HitTestResult.IMAGE_TYPE:
			hitType = 8;
			break;
		case HitTestResult.SRC_ANCHOR_TYPE:
			hitType = 7;
			break;
		case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
			hitType = 9;
			break;
		}
		// Link and image hits wait for requestFocusNodeHref, which sends this message to
		// HitTestHandler with the node's href in its data.
		if(hitType != 0 && hitType != 10){
			Message message = hitHandler.obtainMessage();
			if (message != null) {
				message.setTarget(hitHandler);
				webView.requestFocusNodeHref(message);
			}
		}
		return false;
	}

	private class HitTestHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// When the node has no href, as for a plain image, linkUrl falls back to the hit's
			// extra, so link items still get a URL.
			linkUrl = msg.getData().getString("url") == null ? imageUrl : msg.getData().getString("url");
			linkTitle = msg.getData().getString("title") == null ? "" : msg.getData().getString("title");
			showLongClickAction();
		}
	}
}
