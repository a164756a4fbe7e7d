/*
 * Shows the launcher list of sounds, read back from the saved timers, and starts Play, Record or
 * Help for a chosen id. onCreate writes the built-in timers without overwriting and wires up the
 * list view and the ad handler. Each onResume calls LoadList, which rebuilds gListItems and the
 * row adapter in the same order, so a row's position is also its index in gListItems. Reset and
 * delete change the timer files and then call LoadList again to match them.
 */
package com.elralin.babysoother;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * Launcher screen: lists the built-in sounds (ids from 1) and the own sounds (ids from
 * kOwnSoundsStartIndex), and opens Play, Record and Help with the id or page as the intent data.
 */
public class List extends Activity {

	// text_line and raw sound of each built-in sound, ids 1, 2, 3
	private static final String[][] kBuiltInSounds = {
		{"White noise", "white_noise"},
		{"Pink noise", "pink_noise"},
		{"Brown noise", "brown_noise"}};

	AdHandler gAdHandler;
	FileHandler gFileHandler = new FileHandler();
	ListView gListView;
	/**
	 * Rebuilt by LoadList, in the same order as the adapter rows; the click and context menu
	 * handlers rely on this when they look an item up by position.
	 */
	ArrayList<ListObject> gListItems = new ArrayList<ListObject>();

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features are requested before setContentView below, as Android requires: newer
		// versions get an action bar drawn over the content, older ones no title bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		else
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.list);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarbackground));
			// The mask names home and title while the value is 0, so both are cleared and the bar
			// shows neither the home icon nor the title.
			actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		}

		// A timer the user has changed is kept.
		SaveBuiltInTimers(false);

		gListView = (ListView) findViewById(R.id.list);
		gListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShowItem(Play.class, gListItems.get(position).gObjectID);
			}
		});
		registerForContextMenu(gListView);

		gAdHandler = new AdHandler(this, (AdView) findViewById(R.id.adView));
		gAdHandler.showCookieWarning();
	}

	/**
	 * Writes one timer for each row of kBuiltInSounds, with the row index plus one as its id, so
	 * row 2 becomes id 3 with "Brown noise" and "brown_noise". Overwrite is false at creation and
	 * true on reset, where it puts back the default text and sound.
	 */
	void SaveBuiltInTimers(boolean overwrite) {
		for (int i = 0; i < kBuiltInSounds.length; i++) {
			ListObject listItem = new ListObject();
			listItem.gObjectID = i + 1;
			listItem.text_line = kBuiltInSounds[i][0];
			listItem.sound_file = kBuiltInSounds[i][1];
			listItem.icon_line = "icon";
			gFileHandler.SaveTimerToFile(listItem.gObjectID, listItem, overwrite);
		}
	}

	void LoadList() {
		gListItems.clear();
		ListObject listItem;
		for (int id = 1; id <= kBuiltInSounds.length; id++) {
			listItem = gFileHandler.LoadTimer(id);
			if (listItem != null)
				gListItems.add(listItem);
		}
		// Own sounds end at the first id with no timer; one whose recording is gone is not shown.
		for (int id = Const.kOwnSoundsStartIndex; (listItem = gFileHandler.LoadTimer(id)) != null; id++) {
			// A timer whose recording is missing is skipped but still holds its id, so the loop
			// goes on. With timers at 1000, 1001 and 1003, only 1000 and 1001 are read and 1003 is
			// never reached.
			if (gFileHandler.CheckSoundExists(listItem.sound_file))
				gListItems.add(listItem);
		}
		ArrayList<String> rows = new ArrayList<String>();
		for (ListObject item : gListItems)
			rows.add(item.text_line);
		gListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	/**
	 * Starts the given screen with ACTION_VIEW and the id as the intent's data, written as plain
	 * digits; id 1000 is sent as the data string "1000".
	 */
	void ShowItem(Class<?> activity, int id) {
		Intent intent = new Intent(this, activity);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(String.valueOf(id)));
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here lists a sound saved on the Record screen once the user comes back.
		LoadList();
		if (gAdHandler != null) gAdHandler.DisplayAd();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (gAdHandler != null) gAdHandler.PauseAd();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (gAdHandler != null) gAdHandler.Destroy();
		gAdHandler = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, Const.kMENU_OWNSOUND, 0, R.string.own_sound);
		menu.add(0, Const.kMENU_RESET, 0, R.string.reset);
		menu.add(0, Const.kMENU_HELP, 0, R.string.helptitle).setIcon(R.drawable.but_questionmark);
		// The item is added only when the handler reports the request location as in the EEA or
		// unknown, so its case below always has a handler.
		if (gAdHandler != null && gAdHandler.isRequestLocationInEEAOrUnknown())
			menu.add(0, Const.kMENU_AD_SETTINGS, 0, R.string.ad_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Const.kMENU_OWNSOUND:
				// Record gets the first own id not yet in use, such as 1001 when 1000 holds a
				// timer.
				ShowItem(Record.class, gFileHandler.FindFirstFreeOwnSound());
				return true;
			case Const.kMENU_RESET:
				gFileHandler.DeleteVoiceFiles(this);
				// The first free id is taken before any timer is removed, because it marks the end
				// of the own sounds; taken after removing 1000 it would be 1000, and the loop
				// would remove nothing. With timers 1000 to 1002 it is 1003, so 1000, 1001 and
				// 1002 are removed.
				int firstFree = gFileHandler.FindFirstFreeOwnSound();
				for (int id = Const.kOwnSoundsStartIndex; id < firstFree; id++)
					gFileHandler.remove_timer(id);
				SaveBuiltInTimers(true);
				LoadList();
				return true;
			case Const.kMENU_HELP:
				// help page 1 describes the sound list
				ShowItem(Help.class, 1);
				return true;
			case Const.kMENU_AD_SETTINGS:
				gAdHandler.showConsentForm();
				return true;
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ListObject listItem = gListItems.get(((AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(listItem.text_line);
		menu.add(0, Const.kCONTEXTMENU_PLAY, 0, R.string.play_title);
		// Only own sounds, with ids from kOwnSoundsStartIndex, can be deleted; built-in rows offer
		// Play alone.
		if (listItem.gObjectID >= Const.kOwnSoundsStartIndex)
			menu.add(0, Const.kCONTEXTMENU_DELETE, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ListObject listItem = gListItems.get(((AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId()) {
			case Const.kCONTEXTMENU_PLAY:
				ShowItem(Play.class, listItem.gObjectID);
				return true;
			case Const.kCONTEXTMENU_DELETE:
				gFileHandler.DeleteListItem(listItem.gObjectID, this);
				LoadList();
				return true;
		}
		return false;
	}
}
