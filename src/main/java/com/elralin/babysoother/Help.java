/*
 * Shows one of five help pages in a full-screen activity. It must be started with an ACTION_VIEW
 * intent whose data is the page number as a decimal string; any other action finishes it at once.
 * onCreate sets up the window, action bar, ad banner and text views, then Load_Help_Page fills in
 * the title, the body and an "n / 5" counter. The previous and next buttons step gHelpPage with
 * wrap-around and reload the page. The options menu opens the About activity or external store and
 * web pages, and the ad handler is shown, paused and destroyed with the activity.
 */
package com.elralin.babysoother;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

public class Help extends Activity  {
	
	private static final boolean FUNCDEBUG = false;
	
	// number of help pages
	private static final int kNUM_HELP_PAGES = 5;
	
	TextView gHelpSubTitle;
	TextView gHelpText;
	TextView gHelpPageNo;
	ScrollView gScrollHelpText;
	private int gHelpPage;
	/**
	 * Built on the first ShowAbout call and reused on later ones.
	 */
	private Intent gAboutIntent = null;
	private Uri mUri;
	AdHandler gAdHandler;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent;
		ActionBar actionBar;
		super.onCreate(savedInstanceState);
		int version = Build.VERSION.SDK_INT;
		// Window features must be requested before setContentView. Newer versions lay the action
		// bar over the content, and older ones drop the title bar.
		if (version >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			} 
		else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		intent = getIntent();
		final String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			// the help page number is passed as the intent data
			this.mUri = intent.getData();
			// parseInt needs plain decimal data such as "3". A number outside 1 to 5 is stored,
			// but Load_Help_Page then leaves the texts unchanged.
			gHelpPage = Integer.parseInt(this.mUri.toString());	
			
			setContentView(R.layout.help);
			if (version >= Build.VERSION_CODES.HONEYCOMB) {
				actionBar = getActionBar();
				if (actionBar != null) {
					actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarbackground));
					// A zero value under this mask hides both the home icon and the title.
					actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

				}
			}
		
			// findViewById searches the inflated layout, so these lookups have to follow
			// setContentView.
			gAdHandler = new AdHandler(this, (AdView) findViewById(R.id.adView));
			gHelpSubTitle = (TextView)findViewById(R.id.helpsubtitle); 
			gHelpText = (TextView)findViewById(R.id.helptext);
			gHelpPageNo = (TextView)findViewById(R.id.helppageno);
			gScrollHelpText = (ScrollView)findViewById(R.id.scrollView1);
			
			Load_Help_Page(gHelpPage);
		}
		else {
			// Without a page number there is nothing to show. gAdHandler stays null here, which
			// onDestroy checks for.
			finish();
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item IDs come from Const and are matched again in onOptionsItemSelected.
        menu.add(Menu.NONE, Const.kMENU_ABOUT, Menu.NONE, R.string.about)
        	.setIcon(R.drawable.but_i);
        menu.add(Menu.NONE, Const.kMENU_ELRALIN, Menu.NONE, R.string.elralin)
    		.setIcon(R.drawable.but_elralin);
		menu.add(Menu.NONE, Const.kMENU_RATE, Menu.NONE, R.string.rate_app)
			.setIcon(R.drawable.but_rate);
		menu.add(Menu.NONE, Const.kMENU_WEB_ELRALIN, Menu.NONE, R.string.appynowsmallurl)
			.setIcon(R.drawable.but_internet);
        return true;
    }	
	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	         case Const.kMENU_EXIT:
	        	 ShutDown();
	 	         return true;
	         case Const.kMENU_ELRALIN:
		         ShowElraLin();
				 return true;
	         case Const.kMENU_ABOUT:
		         ShowAbout();
				 return true;
	         case Const.kMENU_RATE:
		         RateApp();
				 return true;
				case Const.kMENU_WEB_ELRALIN:
					LaunchWebPage("http://www.example-apps.example/parenting/baby.html?babysoother");
					return true;
	         default:
			 return false;
	      }
	   }
		// main program resume event
		@Override
		protected void onResume() {
			super.onResume();
			if (gAdHandler != null) {
				gAdHandler.DisplayAd();
			}
		}
		// main program pause event
		@Override
		protected void onPause() {
			super.onPause();
			if (gAdHandler != null) {
				gAdHandler.PauseAd();
			}
		}	   
  		
	   public void ShutDown() {
	    	finish();
	    }
	   
	   public void LaunchWebPage(String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				// If no installed app handles the URI, such as a market link with no store app,
				// the exception is swallowed and nothing opens.
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// do nothing
			}
		}
		
		public void ShowElraLin() {
			LaunchWebPage("market://search?q=pub:example-apps");
		}

		public void ShowAbout() {
			if (gAboutIntent == null) {
				gAboutIntent = new Intent(this, About.class);
				gAboutIntent.setAction(Intent.ACTION_VIEW);			
			}
			startActivity(gAboutIntent);
		}

		public void RateApp() {
			LaunchWebPage("market://details?id=com.elralin.babysoother");
		}

		
		@Override
		public void onBackPressed() {
			ShutDown();
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			if (gAdHandler != null) {
				gAdHandler.Destroy();
			}
			gAdHandler = null;
		}
		
	   public void onClick_PreviousPage(View view) {
	      gHelpPage--;
	      // Going back from page 1 gives 0, which wraps to the last page (1 → 5).
	      if (gHelpPage <= 0) {
	    	 gHelpPage = kNUM_HELP_PAGES;
	      }
	      Load_Help_Page(gHelpPage);
	   }	
	   public void onClick_NextPage(View view) {
	      gHelpPage++;
	      // Going forward from page 5 gives 6, which wraps to page 1.
	      if (gHelpPage > kNUM_HELP_PAGES) {
	    	 gHelpPage = 1;
	      }
	      Load_Help_Page(gHelpPage);
	   }
	   public void Load_Help_Page(int page) {
		   // Pages outside 1 to kNUM_HELP_PAGES are ignored, and the texts already shown stay.
		   if ((page > 0) && (page <= kNUM_HELP_PAGES)) {
			   // Scrolls to the top so a new page doesn't open part-way down, where the previous
			   // page was left.
			   gScrollHelpText.fullScroll(View.FOCUS_UP);
			   switch (page) {
			   case 1: 
				   gHelpSubTitle.setText(getText(R.string.help_t1));
				   gHelpText.setText(getText(R.string.help_p1));
				   break;
			   case 2: 
				   gHelpSubTitle.setText(getText(R.string.help_t2));
				   gHelpText.setText(getText(R.string.help_p2));
				   break;
			   case 3: 
				   gHelpSubTitle.setText(getText(R.string.help_t3));
				   gHelpText.setText(getText(R.string.help_p3));				   
				   break;
			   case 4: 
				   gHelpSubTitle.setText(getText(R.string.help_t4));
				   gHelpText.setText(getText(R.string.help_p4));				   
				   break;
			   case 5: 
				   gHelpSubTitle.setText(getText(R.string.help_t5));
				   gHelpText.setText(getText(R.string.help_p5));				   
				   break;				   
			   }
			   // For page 3 this gives "3 / 5".
			   String pageNumberText = String.valueOf(page) + " / " + String.valueOf(kNUM_HELP_PAGES);   
			   gHelpPageNo.setText(pageNumberText);	      			   
		   }
	   }           
}
