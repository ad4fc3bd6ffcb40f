/*
 * Runs a photo memory game on one screen. A menu popup sets the player count (solo with a timer,
 * or two players taking turns) and the difficulty (6, 10 or 15 photo pairs), and a grid of
 * CardLayout views holds two cards per photo. changeDeck builds a deck, either after fading the
 * grid out or at once, through a SetupTask: init resets state on the main thread, the background
 * step decodes 15 photos into the shared Constants.imgList when the deck changed, and uiSetup lays
 * out shuffled pairs. For a game start, an InitThread posts flip messages through mHandler and
 * ends with MSG_INIT_END, which turns play on and, for solo, starts a TimerThread that posts the
 * clock text back the same way. Card taps reach the CardLayout callback, whose IDLE/CHOOSING state
 * machine records matches and shows the result, while onPause and onResume save and restore
 * settings, best times and the running time in SharedPreferences.
 */
package com.draroro.couplegame;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Serves as the click listener for every menu button, the splash image and the tutorial view;
 * onClick dispatches on the view id.
 */
public class GameActivity extends Activity implements OnClickListener
{
	SoundFxManager sManager;

	Button btnStart;
	Button btnCardPreset;
	Button btnSolo;
	Button btnCouple;
	Button btnDifficulty1;
	Button btnDifficulty2;
	Button btnDifficulty3;
	Button btnShare;
	
	RelativeLayout layoutGameMain;
	FrameLayout layoutPopup;
	RelativeLayout layoutFrame;
	RelativeLayout layoutScore;
	
	BackFrameLayout layoutMainBack;
	LinearLayout layoutMain;
	TextView textPlayer1;
	TextView textPlayer2;
	TextView textResult;
	TextView textTimer;
	TextView textLoading;
	ImageView imgSplash;
	ImageView imgCopyright;
	FrameLayout layoutTop;
	FrameLayout layoutAdGame;
	LinearLayout.LayoutParams mainParams;
	LinearLayout.LayoutParams rowParams;
	RelativeSizeSpan sizeSpanDouble;
	RelativeSizeSpan sizeSpanOneAndHalf;
	
	int playerNum;
	String difficulty;
	int width;
	int height;
	/**
	 * Number of distinct photos, and so of pairs, in the current deck: init sets 6, 10 or 15 from
	 * the difficulty, and the grid holds twice as many cards. It is static, so getCard, uiSetup
	 * and the worker threads all read the same value.
	 */
	public static int PHOTO_NUM;
	
	/**
	 * Request code for the share chooser. onActivityResult does not check the code, so returning
	 * from sharing also rereads the settings and rebuilds the deck.
	 */
	public final static int ACTION_SEND = 100000001;
	
	/**
	 * Message codes for mHandler; worker threads post them and handleMessage applies them on the
	 * main thread. MSG_SHOW_FRONT and MSG_SHOW_BACK carry a 0-based cardList index in arg1, and
	 * MSG_TIMER carries the clock text in obj.
	 */
	public final static int MSG_TIMER = 100000;
	public final static int MSG_SHOW_FRONT = 100001;
	public final static int MSG_SHOW_BACK = 100002;
	public final static int MSG_INIT_END = 100003;
	public final static int MSG_SPLASH = 100004;
	
	/**
	 * Values of turn in two-player games; a match keeps the turn and a miss passes it.
	 */
	public final static int PLAYER_1 = 1001;
	public final static int PLAYER_2 = 1002;
	
	int turn;
	/**
	 * Pick state for card taps: STATE_IDLE when no card is picked, STATE_CHOOSING after the first
	 * card of a try is locked; afterClickCallback moves between them.
	 */
	int state;
	public final static int STATE_IDLE = 100;
	public final static int STATE_CHOOSING = 200;
	public final static int STATE_SHOWING = 300;

	ObjectAnimator fadeIn;
	ObjectAnimator fadeOut;
	
	public final static String TIMER_FORMAT = "%02d:%02d.%02d";
	
	TimerThread timerThread;
	
	/**
	 * Card views reused across decks. uiSetup only creates new ones when the list is shorter than
	 * the card count, so after a hard game the list can hold more cards than a smaller grid shows.
	 */
	ArrayList<CardLayout> cardList;
	/**
	 * BitmapFactory options shared by both loadBitmap overloads, so each call resets inSampleSize
	 * before decoding.
	 */
	Options options;
	
	/**
	 * Photo indices matched by player 1, or by the solo player; TimerThread stops once its size
	 * reaches PHOTO_NUM.
	 */
	ArrayList<Integer> correctList;
	/**
	 * Photo indices matched by player 2 in two-player games.
	 */
	ArrayList<Integer> correctList2;
	/**
	 * 1-based card indices of every matched card, two per match; taps on these cards are ignored.
	 */
	ArrayList<Integer> correctCards;
	/**
	 * Countdown for the review prompt, saved in preferences with a default of 6. After each
	 * finished game the prompt shows when the value is divisible by 3, and the value drops by one
	 * while it is not negative: 6 shows and becomes 5, then 4, then 3, which shows again, down to
	 * 0, which shows and becomes -1. At -1, where -1 % 3 is -1 in Java, it stays put and never
	 * shows again.
	 */
	int reviewCount;
	
	/**
	 * True from MSG_INIT_END until all pairs are matched or the player goes back to the menu; card
	 * taps only count while it is set.
	 */
	boolean isPlaying;
	/**
	 * Set by beforeClickCallback when a tap comes while some card is animation-locked, so the
	 * matching afterClickCallback skips that tap once and clears it.
	 */
	boolean isAnimationing;
	/**
	 * True for the 500 ms a mismatched pair stays up; it blocks taps and the menu button of the
	 * finish dialog meanwhile.
	 */
	boolean isAnimationing2;
	/**
	 * Set while SettingActivity is open, so onPause keeps the music playing and onResume skips
	 * restoring the timer.
	 */
	boolean isCardPreset;
	/**
	 * True from the start button until MSG_INIT_END, while the intro flips run; taps are ignored
	 * meanwhile.
	 */
	boolean isShowingOn;
	/**
	 * Set by the finish dialog's OK button; InitThread stops its flip loop on it. onPause asks the
	 * Activity method isFinishing() instead, not this field.
	 */
	boolean isFinishing;
	/**
	 * Set in onPause unless the activity is finishing and cleared in onResume; it ends the
	 * TimerThread loop and keeps MSG_INIT_END from starting a timer while in the background.
	 */
	boolean isPausing;
	boolean isSound;
	
	AlertDialog reviewDialog;
	AlertDialog finishDialog;
	AdView viewAd;
	AdView viewAdFinish;
	View viewTutorial;
	
	SharedPreferences.Editor editor;
	SharedPreferences pref;
	DisplayMetrics dm;
	
	ArrayList<String> presetList;
	ArrayList<String> selectedPhoto;
	
	/**
	 * Step count of InitThread, from 0 up to twice the card count.
	 */
	int counter;
	long time;
	
	/**
	 * Best solo times in seconds per difficulty; 0 means no record yet, so the first finished game
	 * always sets it.
	 */
	float bestTimeEasy;
	float bestTimeNormal;
	float bestTimeHard;
	
	/**
	 * Photo index and 1-based card index of the first card of the current try, or -1 when none is
	 * picked.
	 */
	int beforeSelectedPhotoIndex;
	int beforeIndex;
	
	String presetName;
	int cardTheme;
	

	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		
		sManager = new SoundFxManager(getApplicationContext());
		
		pref = getSharedPreferences(getString(R.string.app_name), Activity.MODE_PRIVATE);
		editor = pref.edit();
		
		// Difficulty is kept as the localized label text and compared with equals against the
		// string resources everywhere, so a stored value that matches no label counts as low.
		difficulty = pref.getString(Constants.PREF_DIFFICULTY, getString(R.string.label_difficulty_mid));
		presetName = pref.getString(Constants.PREF_CHOSEN_PRESET, getString(R.string.label_default_preset_name));
		playerNum = pref.getInt(Constants.PREF_PLAYER_NUMBER, 1);
		cardTheme = pref.getInt(Constants.PREF_CHOSEN_CARD, 1);
		isSound = pref.getBoolean(Constants.PREF_SOUND, true);
		bestTimeEasy = pref.getFloat(Constants.PREF_BEST_TIME_EASY, 0);
		bestTimeNormal = pref.getFloat(Constants.PREF_BEST_TIME_NORMAL, 0);
		bestTimeHard = pref.getFloat(Constants.PREF_BEST_TIME_HARD, 0);
		reviewCount = pref.getInt(Constants.PREF_REVIEW_COUNT, 6);
		
		dm = new DisplayMetrics();
		
		WindowManager wMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Screen size in pixels; width sets the card size in uiSetup, the decode size in
		// loadBitmap and the popup offsets.
		wMgr.getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		
		isFinishing = false;
		
		// Layout params for grid rows (full width) and cards (equal weight); uiSetup overwrites
		// their sizes for each deck.
		mainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		rowParams.weight = 1;
		
		layoutAdGame = (FrameLayout)findViewById(R.id.layout_ad_game);
		layoutGameMain = (RelativeLayout)findViewById(R.id.layout_game_main);
		layoutPopup = (FrameLayout)findViewById(R.id.layout_popup);
		layoutMainBack = (BackFrameLayout)findViewById(R.id.layout_main_back);
		layoutScore = (RelativeLayout)findViewById(R.id.layout_score);
		layoutTop = (FrameLayout)findViewById(R.id.layout_game_top);

		layoutMain = (LinearLayout)findViewById(R.id.layout_main);
		textLoading = (TextView)findViewById(R.id.text_loading);
		textPlayer1 = (TextView)findViewById(R.id.text_player1);
		textPlayer2 = (TextView)findViewById(R.id.text_player2);
		textTimer = (TextView)findViewById(R.id.text_timer);
		
		layoutFrame = (RelativeLayout)findViewById(R.id.layout_main_frame);
		btnStart = (Button)findViewById(R.id.btn_start);
		btnCardPreset = (Button)findViewById(R.id.btn_card_preset);
		btnSolo = (Button)findViewById(R.id.btn_solo);
		btnCouple = (Button)findViewById(R.id.btn_couple);
		btnDifficulty1 = (Button)findViewById(R.id.btn_difficulty_1);
		btnDifficulty2 = (Button)findViewById(R.id.btn_difficulty_2);
		btnDifficulty3 = (Button)findViewById(R.id.btn_difficulty_3);
		textResult = (TextView)findViewById(R.id.text_result);
		imgSplash = (ImageView)findViewById(R.id.img_splash);
		viewAd = (AdView)findViewById(R.id.view_ad_game);
		imgCopyright = (ImageView)findViewById(R.id.label_copylight);
		btnShare = (Button)findViewById(R.id.btn_share);
		viewTutorial = findViewById(R.id.view_tutorial);
		
		btnStart.setOnClickListener(this);
		btnCardPreset.setOnClickListener(this);
		btnSolo.setOnClickListener(this);
		btnCouple.setOnClickListener(this);
		btnDifficulty1.setOnClickListener(this);
		btnDifficulty2.setOnClickListener(this);
		btnDifficulty3.setOnClickListener(this);
		imgSplash.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		viewTutorial.setOnClickListener(this);
		
		fadeIn = (ObjectAnimator) AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.fade_in);
		fadeOut = (ObjectAnimator) AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.fade_out);
		
		// Only fadeOut gets the shared listener here: its end starts the SetupTask that changeDeck
		// deferred.
		fadeOut.addListener(animListener);
		
		// Highlights the saved difficulty and gives the background the matching column count: mid
		// 4, high 5, anything else 3.
		if(difficulty.equals(getString(R.string.label_difficulty_mid)))
		{
			btnDifficulty2.setBackgroundResource(R.drawable.btn_difficulty_2_on);
			layoutMainBack.setColumnNum(4);
		}
		else if(difficulty.equals(getString(R.string.label_difficulty_high)))
		{
			btnDifficulty3.setBackgroundResource(R.drawable.btn_difficulty_3_on);
			layoutMainBack.setColumnNum(5);
		}
		else
		{
			btnDifficulty1.setBackgroundResource(R.drawable.btn_difficulty_1_on);
			layoutMainBack.setColumnNum(3);
		}
		// One ad request serves both banners: the one in the layout and the one built here for the
		// finish dialog.
		AdRequest adRequest = new AdRequest.Builder().build();
		
		viewAdFinish = new AdView(this);
		viewAdFinish.setAdSize(AdSize.BANNER);
		viewAdFinish.setAdUnitId(getString(R.string.banner_ad_unit_id));
		viewAdFinish.loadAd(adRequest);
		
		viewAd.loadAd(adRequest);
		
		reviewDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.label_review)
		.setPositiveButton(R.string.btn_review, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// -1 stops the review prompt for good, since -1 % 3 is not 0 and the countdown
				// only moves while not negative.
				reviewCount = -1;
				Uri uri = Uri.parse(Constants.MARKET_URI);
				
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		})
		.setNegativeButton(R.string.btn_later, null)
		.create();
		
		finishDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.label_finish)
		.setView(viewAdFinish)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The timer is stopped and the field set before finish(), so both the
						// clock and any running intro loop end.
						if(timerThread != null && timerThread.isAlive())
							timerThread.loop = false;
						isFinishing = true;
						finish();
					}
		})
		.setNeutralButton(R.string.btn_main, new DialogInterface.OnClickListener()
		{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Going back to the menu is only allowed once a game is in play, its intro
						// and any mismatch delay are over and the menu frame is hidden; the deck
						// is then reshuffled behind a fade without decoding new photos.
						if(!isShowingOn && !isAnimationing2 && isPlaying && layoutFrame.getVisibility() != View.VISIBLE)
						{
							if(timerThread != null && timerThread.isAlive())
								timerThread.loop = false;
							showMain();
							changeDeck(false, true);
							isPlaying = false;
						}
					}
		})
		.setNegativeButton(R.string.btn_cancel, null)
		.create();
		
		// The popup starts pushed down by half the screen width; MSG_SPLASH slides it up to a
		// third.
		layoutPopup.setTranslationY(width/2);
		sizeSpanDouble = new RelativeSizeSpan(2.0f);
		sizeSpanOneAndHalf = new RelativeSizeSpan(1.5f);
		// Must exist before the first SetupTask runs, since its onPreExecute adds itself here.
		taskRefList = new ArrayList<SetupTask>();
		
		// Hides the popup background and buttons until the splash slide ends and animListener sets
		// full alpha.
		changeBackgroundPopup(false, 0);
		
		// First deck load: isChanged true decodes photos, behind a fade of the grid; the splash
		// leaves after 3000 ms.
		changeDeck(true, true);
		mHandler.sendEmptyMessageDelayed(MSG_SPLASH, 3000);
	}
	
	/**
	 * Applies messages from mHandler on the main thread, where views may be touched.
	 */
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case MSG_TIMER:
			textTimer.setText(msg.obj.toString());
			break;
		case MSG_SHOW_FRONT:
			CardLayout card = cardList.get(msg.arg1);
			card.showFront(true);
			break;
		case MSG_SHOW_BACK:
			CardLayout backcard = cardList.get(msg.arg1);
			// The intro flips run at 300 ms; beforeClickCallback later shortens a card left at 300
			// to 200 for play.
			backcard.setAnimationDuration(300);
			backcard.showBack(true);
			break;
		case MSG_SPLASH:
			// Slides the popup from width/2 to width/3 over 700 ms while the splash image fades;
			// the end of the slide goes to animListener, whose non-fadeOut branch shows the popup
			// fully.
			ObjectAnimator posAnimator = ObjectAnimator.ofFloat(layoutPopup, "translationY", width/2,width/3);
			posAnimator.setDuration(700);
			posAnimator.addListener(animListener);
			
			final ObjectAnimator animFade = (ObjectAnimator) AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.splash_out);
			animFade.addListener(new AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
				}
				
				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
					imgSplash.setVisibility(View.GONE);
					
					// Show the tutorial only on the first launch
					boolean isFirst = pref.getBoolean(Constants.PREF_FIRST, true);
					if(isFirst)
					{
						viewTutorial.setVisibility(View.VISIBLE);
						editor.putBoolean(Constants.PREF_FIRST, false);
						editor.commit();
					}
					else
					{
						// On later launches the tutorial view is taken out of the layout instead
						// of shown.
						layoutGameMain.removeView(viewTutorial);
					}
					
					// Music starts only after the splash, matching onResume, which skips it while
					// the splash is visible.
					if(isSound)
						BGMController.getInstance(getApplicationContext(), R.raw.bgm).play();
				}
				
				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			});
			animFade.setTarget(imgSplash);
			
			animFade.start();
			posAnimator.start();
			break;
		case MSG_INIT_END:
			isShowingOn = false;
			isPlaying = true;
			// While paused, onResume starts the timer instead.
			if(playerNum == 1 && !isPausing)
			{
				// The solo clock starts from 0 at each new game.
				timerThread = new TimerThread(0);
				timerThread.start();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the file paths 0.jpg to 14.jpg in the chosen preset's folder under
	 * Constants.EXTERNAL_DIR_PATH; the files are not checked here. num is 15 on phones and tablets
	 * alike, and dataSetup draws preset indices with nextInt(15), so it relies on all 15 entries.
	 */
	public ArrayList<String> loadPreset()
	{
		ArrayList<String> list = new ArrayList<String>();
		int num = 15;
		if(Constants.isTabletDevice(this))
			num = 15;
		
		File dir = new File(Constants.EXTERNAL_DIR_PATH, presetName);
		
		
		for(int i=0;i<num;i++)
			list.add(dir.toString()+"/"+i+".jpg");
		return list;
	}
	
	/**
	 * Saves the view's drawing cache as a JPEG and opens a share chooser with request code
	 * ACTION_SEND. A null cache saves and shares nothing; a failed save shares nothing.
	 */
	public void saveViewPicture(View v)
	{
		v.buildDrawingCache();
		Bitmap image = v.getDrawingCache();
		if(image != null)
		{
			OutputStream os = null;
			File file = null;
			try
			{
				// The same screenshot file is reused, so each share overwrites the last one;
				// absent parent folders are created first.
				file = new File(Constants.EXTERNAL_DIR_SCREENSHOT_PATH+"screenshot.jpg");
				
				if(!file.exists())
				{
					file.getParentFile().mkdirs();
					file.createNewFile();
				}
				os = new FileOutputStream(file);
				image.compress(CompressFormat.JPEG, 100, os);

			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				file = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				file = null;
			}
			finally
			{
				try
				{
					if(os != null)
						os.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				
				// The drawing cache is freed whether or not the save worked; file is null after
				// any caught IOException, so only a written file is shared.
				v.destroyDrawingCache();
				if(file != null)
				{
					Uri uri = Uri.fromFile(file);
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					
					// When the chooser returns, onActivityResult reloads the deck.
					startActivityForResult(Intent.createChooser(intent, "Share"), ACTION_SEND);
				}
			}
		}
	}
	
	
	/**
	 * Brings back the menu popup, its frame and the share button over the board, and hides the top
	 * bar with the timer or scores.
	 */
	public void showMain()
	{
		layoutPopup.setVisibility(View.VISIBLE);
		layoutFrame.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.VISIBLE);
		layoutTop.setVisibility(View.INVISIBLE);
		layoutMainBack.changeGameState(false);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// While the splash is still up, the end of its fade starts the music instead.
		if(isSound && imgSplash.getVisibility() != View.VISIBLE)
			BGMController.getInstance(getApplicationContext(), R.raw.bgm).play();
			
		
		if(isPausing)
		{
			isPausing = false;
			// Back from SettingActivity: onActivityResult has already started rebuilding the deck,
			// so no timer is restored.
			if(isCardPreset)
			{
				isCardPreset = false;
			}
			else
			{
				// Resume the timer from the time saved in onPause
				long prevTakingTime = pref.getLong(Constants.PREF_TAKING_TIME, 0);
				// A solo game in play gets its timer back, from 0 when play began during the pause.
				if(isPlaying && playerNum == 1)
				{
					timerThread = new TimerThread(prevTakingTime);
					timerThread.start();
				}
			}
		}
	}

	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Music keeps playing while the settings screen is open.
		if(!isCardPreset)
		{
			try
			{
				BGMController.getInstance(getApplicationContext(), R.raw.bgm).stop();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Settings, best times and the review countdown are saved on every pause and committed
		// together below.
		editor.putInt(Constants.PREF_PLAYER_NUMBER, playerNum);
		editor.putString(Constants.PREF_DIFFICULTY, difficulty);
		editor.putFloat(Constants.PREF_BEST_TIME_EASY, bestTimeEasy);
		editor.putFloat(Constants.PREF_BEST_TIME_NORMAL, bestTimeNormal);
		editor.putFloat(Constants.PREF_BEST_TIME_HARD, bestTimeHard);
		editor.putInt(Constants.PREF_REVIEW_COUNT, reviewCount);
		
		// This is Activity.isFinishing(), not the field of the same name; it is true when the
		// activity is being closed, whichever way.
		if(isFinishing())
		{
			BGMController.releaseInstance();
			sManager.release();
			
			// Pending setup tasks are cancelled before the bitmaps they would fill are recycled
			// below.
			for(SetupTask task : taskRefList)
			{
				if(task.getStatus() != Status.FINISHED)
					task.cancel(true);
			}
			
			if(cardList != null)
			{
				// Cards drop their images before the shared bitmaps are recycled.
				for(CardLayout card : cardList)
				{
					card.setNullImage();
				}
				cardList.clear();
			}
			
			if(Constants.imgList != null)
			{
				for(Bitmap bm : Constants.imgList)
				{
					bm.recycle();
				}
				Constants.imgList.clear();
			}
			
			// No game time survives a closed activity.
			editor.remove(Constants.PREF_TAKING_TIME);
			isPausing = false;
		}
		else
		{
			// Stops the running solo clock and keeps its hundredths so onResume can start a new
			// TimerThread from there. Without a live timer the old value is removed, so a game
			// resumed later starts at 0.
			if(timerThread != null && timerThread.isAlive())
			{
				timerThread.loop = false;
				long takingTime = timerThread.getTakingTime();
				editor.putLong(Constants.PREF_TAKING_TIME, takingTime);
			}
			else
				editor.remove(Constants.PREF_TAKING_TIME);
			isPausing = true;
		}
		editor.commit();
		
		GetInternalData.getInternalPreference(this, this.getString(R.string.app_name));
	}
	
	@Override
	public void onDestroy()
	{
		viewAd.destroy();
		viewAdFinish.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back opens the finish dialog (quit, menu, cancel) instead of leaving at once.
		finishDialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any returning activity, settings or the share chooser, leads to rereading the preset,
		// card theme and sound, then to rebuilding the deck with new photos behind a fade.
		presetName = pref.getString(Constants.PREF_CHOSEN_PRESET, getString(R.string.label_default_preset_name));
		cardTheme = pref.getInt(Constants.PREF_CHOSEN_CARD, 1);
		isSound = pref.getBoolean(Constants.PREF_SOUND, true);
		
		changeDeck(true, true);
	}

	@SuppressWarnings("deprecation")
	public void changeBackgroundPopup(boolean displayLogo, float alpha)
	{
		if(alpha == 1.0f)
			layoutPopup.setBackgroundResource(R.drawable.bg_popup);
		else
			layoutPopup.setBackgroundColor(Color.TRANSPARENT);
		btnSolo.setAlpha(alpha);
		btnCouple.setAlpha(alpha);
		btnDifficulty1.setAlpha(alpha);
		btnDifficulty2.setAlpha(alpha);
		btnDifficulty3.setAlpha(alpha);
		imgCopyright.setAlpha(alpha);
	}

	/**
	 * Swaps the timer for the score bar; isTurn1 picks the background that marks whose turn it is.
	 */
	public void showCoupleScore(int score1, int score2, boolean isTurn1)
	{
		textTimer.setVisibility(View.GONE);
		layoutScore.setVisibility(View.VISIBLE);
		
		// -1 only switches the turn indicator without updating the scores
		if(score1 != -1 && score2 != -1)
		{
			textPlayer1.setText(String.format("%d", score1));
			textPlayer2.setText(String.format("%d", score2));
		}
		if(isTurn1)
			layoutScore.setBackgroundResource(R.drawable.bg_turn1);
		else
			layoutScore.setBackgroundResource(R.drawable.bg_turn2);
	}
	
	/**
	 * Swaps back from the score bar to the timer for solo play.
	 */
	public void hideCoupleScore()
	{
		textTimer.setVisibility(View.VISIBLE);
		layoutScore.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Finds the card at a 0-based grid position. The column count comes from PHOTO_NUM (6 gives 3,
	 * 10 gives 4, 15 gives 5) and the row from integer division: with PHOTO_NUM 10, index 9 is row
	 * 9/4 = 2, column 9%4 = 1. Callers pass a 1-based card index minus one.
	 */
	public CardLayout getCard(int index)
	{
		int column = 3;
		switch (PHOTO_NUM)
		{
		case 6:
			column = 3;
			break;
		case 10:
			column = 4;
			break;
		case 15:
			column = 5;
			break;
		default:
			break;
		}
		
		ViewGroup row = (ViewGroup) layoutMain.getChildAt(index/column);
		return (CardLayout) row.getChildAt(index%column);
	}
	
	/**
	 * Resets game flags, the pick state and the match lists, picks the image source and PHOTO_NUM
	 * from the difficulty, and empties the grid. It runs on the main thread from
	 * SetupTask.onPreExecute, before any background decoding. When isChanged is true it also
	 * recycles the current bitmaps so dataSetup can refill the list.
	 */
	public void init(boolean isChanged)
	{
		turn = PLAYER_1;
		isShowingOn = false;
		
		isAnimationing = false;
		isPausing = false;
		isCardPreset = false;
		isPlaying = false;
		
		beforeSelectedPhotoIndex = -1;
		state = STATE_IDLE;
		counter = 0;
		
		
		// A non-default preset means photos from files; for the default preset presetList is
		// emptied so dataSetup falls back to Constants.DEFAULT_IMAGE.
		if(!presetName.equals(getString(R.string.label_default_preset_name)))
		{
			presetList = loadPreset();
		}
		else
		{
			if(presetList != null)
			{
				presetList.clear();
			}
		}
		
		if(difficulty.equals(getString(R.string.label_difficulty_mid)))
			PHOTO_NUM = 10;	
		else if(difficulty.equals(getString(R.string.label_difficulty_high)))
			PHOTO_NUM = 15;
		else
			PHOTO_NUM = 6;
		
		if(correctList == null)
		{
			correctList = new ArrayList<Integer>();
			correctList2 = new ArrayList<Integer>();
			correctCards = new ArrayList<Integer>();
		}
		else
		{
			correctList.clear();
			correctList2.clear();
			correctCards.clear();
		}
		
		if(selectedPhoto == null)
		{
			selectedPhoto = new ArrayList<String>();
		}
		else
		{
			selectedPhoto.clear();
		}
		
		// The shared bitmap list is created once. On a deck change the cards release their images
		// first, then every bitmap is recycled and the list emptied.
		if(Constants.imgList == null)
		{
			Constants.imgList = new ArrayList<Bitmap>();
		}
		else if(isChanged)
		{
			if(cardList != null)
			{
				for(CardLayout card : cardList)
				{
					card.setNullImage();
				}
			}
			for(Bitmap bm : Constants.imgList)
			{
				bm.recycle();
			}
			Constants.imgList.clear();
		}
		
		if(cardList == null)
			cardList = new ArrayList<CardLayout>();
		
		if(playerNum == 1)
		{
			btnSolo.setBackgroundResource(R.drawable.btn_solo_on);
			btnCouple.setBackgroundResource(R.drawable.btn_couple_off);
			hideCoupleScore();
			textTimer.setText(String.format(TIMER_FORMAT, 0, 0, 0));
		}
		else
		{
			btnSolo.setBackgroundResource(R.drawable.btn_solo_off);
			btnCouple.setBackgroundResource(R.drawable.btn_couple_on);
			textTimer.setVisibility(View.GONE);
			showCoupleScore(0, 0, true);
		}
		
		// Cards are removed from their rows before the rows go, so the reused CardLayouts have no
		// parent and uiSetup can add them to new rows; a view that still has a parent cannot be
		// added again.
		if(layoutMain.getChildCount() > 0)
		{
			int rowCount = layoutMain.getChildCount();
			for(int i=0;i<rowCount;i++)
			{
				ViewGroup layout = (ViewGroup) layoutMain.getChildAt(i);
				layout.removeAllViews();
			}
			layoutMain.removeAllViews();
		}
	}

	/**
	 * Runs on SetupTask's background thread and appends 15 decoded images to Constants.imgList, 15
	 * whatever the difficulty, so every photo index below PHOTO_NUM has an image. Indices are
	 * drawn at random and redrawn until unused: with presets this orders all 15 files at random,
	 * and the default set needs at least 15 entries or the loop never ends.
	 */
	public void dataSetup()
	{
		ArrayList<Integer> selected = new ArrayList<Integer>();
		Random random = new Random();
		int index = 0;
		
		// Pick 15 distinct images, from the preset or the default set
		for(int i=0;i<15;i++)
		{
			do
			{
				if(presetList != null && presetList.size() > 0)
					index = random.nextInt(15);
				else
					index = random.nextInt(Constants.DEFAULT_IMAGE.length);
			} while(selected.contains(index));
			
			selected.add(index);
			if(presetList != null && presetList.size() > 0)
			{
				// selectedPhoto keeps the paths in the same order as the decoded images.
				selectedPhoto.add(presetList.get(index));
				loadBitmap(presetList.get(index));
			}
			else
			{
				loadBitmap(Constants.DEFAULT_IMAGE[index]);
			}
		}
	}
	
	/**
	 * Lays out 2 × PHOTO_NUM square cards of width/columnAmount pixels in rows of columnAmount and
	 * gives each photo index to exactly two cards at random. For mid, 20 cards at 4 per row make 5
	 * rows, each card a quarter of the screen width. cardAnimating true, used for a game start,
	 * flips cards whose back is visible with animation; otherwise the faces are set at once.
	 */
	public void uiSetup(boolean cardAnimating)
	{
		int[] numSet = new int[PHOTO_NUM];
		for(int i=0;i<PHOTO_NUM;i++)
			numSet[i] = 0;
		int columnAmount = 3;
		
		if(difficulty.equals(getString(R.string.label_difficulty_mid)))
			columnAmount = 4;
		else if(difficulty.equals(getString(R.string.label_difficulty_high)))
			columnAmount = 5;
		
		rowParams.width = width/columnAmount;
		rowParams.height = width/columnAmount;
		mainParams.height = width/columnAmount;
		
		LinearLayout rowLayout = null;
		Random random = new Random();
		int index = 0;
		boolean bQueue = false;
		
		for(int i=0;i<PHOTO_NUM*2;i++)
		{
			// A new row starts every columnAmount cards; i = 0 always starts one, so rowLayout is
			// set before the first card is added.
			if(i%columnAmount == 0)
			{
				rowLayout = new LinearLayout(this);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				
				layoutMain.addView(rowLayout, mainParams);
				
				// Alternate the row direction flag on each new row
				if(i != 0)
				{
					// bQueue is false on row 0 and then alternates: false, true, false and so on.
					// It only reaches setIndex for even column counts.
					if(bQueue == false)
						bQueue = true;
					else
						bQueue = false;
				}
			}
			
			CardLayout card = null;
			// Reuses cards from earlier decks, clearing their lock and match frame; new cards get
			// the long-click callback once.
			if(cardList.size() <= i)
			{
				card = new CardLayout(this);
				card.setLongClickCallback(callback);
				cardList.add(card);
			}
			else
			{
				card = cardList.get(i);
				card.unlock();
				card.setFrame(CardLayout.FRAME_TRANSPARENT);
			}
			
			
			// Themes 1 to 4 set the front images; any other value keeps what the card had.
			switch (cardTheme)
			{
			case 1:
				
				card.setResourceId(R.drawable.card_front1_1, R.drawable.card_front2_1);
				
				break;
			case 2:
				card.setResourceId(R.drawable.card_front1_2, R.drawable.card_front2_2);
				
				break;
			case 3:
				card.setResourceId(R.drawable.card_front1_3, R.drawable.card_front2_3);
				
				break;
			case 4:
				card.setResourceId(R.drawable.card_front1_4, R.drawable.card_front2_4);
				
				break;

			default:
				break;
			}
			
			// Card indices are 1-based, as correctCards and the getCard callers expect.
			if(columnAmount%2 == 1)
				card.setIndex(i+1, false);
			else if(bQueue)
				card.setIndex(i+1, bQueue);
			else
				card.setIndex(i+1, bQueue);
			
			
			// Each photo index is used for exactly two cards
			do
			{
				// Redraws while the drawn photo already has two cards, so the last cards of a deck
				// may need several draws as photos fill up.
				index = random.nextInt(PHOTO_NUM);
			} while(numSet[index] >= 2);
			numSet[index] = numSet[index]+1;
			
			
			card.setPhotoIndex(index);
			if(cardAnimating && card.isBackVisible())
			{
				card.showFront(true);
			}
			else
			{
				card.showFront(false);
			}
			
			if(rowLayout != null)
				rowLayout.addView(card, rowParams);
		}
	}

	/**
	 * Decodes a bundled drawable at full size and appends it to the shared list; inSampleSize is
	 * reset because the path overload may have left it larger.
	 */
	public void loadBitmap(int resId)
	{
		if(options == null)
		{
			options = new Options();
		}
		else
		{
			options.inSampleSize = 1;
		}
		
		Bitmap bm = BitmapFactory.decodeResource(getResources(), resId, options);

		Constants.imgList.add(bm);
	}
	
	/**
	 * Decodes a photo file at a power-of-two sample size, then scales it so its shorter side is
	 * exactly half the screen width, keeping the aspect ratio. With a 1080 px screen and a 3000 ×
	 * 4000 photo: stdLength is 540 and ratio 4000/3000 ≈ 1.333, the shorter side halves 3000 →
	 * 1500 → 750 → 375 so scale is 8, the decode is 375 × 500 and the result 540 × 720.
	 */
	public void loadBitmap(String path)
	{
		if(options == null)
		{
			options = new Options();
		}
		else
		{
			options.inSampleSize = 1;
		}
		
		// Read only the image size first
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		int stdLength = width/2;
		
		int baseLength = 0;
		double ratio = 0;
		boolean isWidthMod = false;
		// A square photo takes the else branch, where ratio is 1.
		if(options.outWidth < options.outHeight)
		{
			baseLength = options.outWidth;
			ratio = (double) options.outHeight/options.outWidth;
			
			isWidthMod = false;
		}
		else
		{
			baseLength = options.outHeight;
			ratio = (double) options.outWidth/options.outHeight;
			
			isWidthMod = true;
		}
		
		// Halve the sample size until the shorter side fits half the screen width
		while (baseLength > stdLength)
		{
			scale = scale *2;
			baseLength = baseLength/2;
		}
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		
		if(!isWidthMod)
		{
			Bitmap bm = BitmapFactory.decodeFile(path, options);
			
			int height = (int) (stdLength * ratio);
			Bitmap bm2 = Bitmap.createScaledBitmap(bm, stdLength, height, false);
			
			Constants.imgList.add(bm2);
		}
		else
		{
			Bitmap bm = BitmapFactory.decodeFile(path, options);
			// This local width shadows the screen-width field for the rest of the branch;
			// stdLength already holds the value derived from the screen.
			int width = (int) (stdLength * ratio);
			Bitmap bm2 = Bitmap.createScaledBitmap(bm, width, stdLength, false);
			
			Constants.imgList.add(bm2);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_start:
			// Start works only from the menu, with no fade running and no deck loading.
			if(!isPlaying && !fadeIn.isRunning() && !fadeOut.isRunning() && textLoading.getVisibility() != View.VISIBLE)
			{
				if(isSound)
					sManager.play(SoundFxManager.SOUND_START);
				layoutPopup.setVisibility(View.GONE);
				layoutFrame.setVisibility(View.GONE);
				layoutTop.setVisibility(View.VISIBLE);
				isShowingOn = true;
				
				layoutMainBack.changeGameState(true);
				
				// No new photos and no fade: init reshuffles the decoded images, and the task ends
				// by starting InitThread.
				changeDeck(false, false);
			}
			break;
		case R.id.btn_card_preset:
			if(isSound)
				sManager.play(SoundFxManager.SOUND_BUTTON);
			isCardPreset = true;
			Intent intent = new Intent(this, SettingActivity.class);
			// Request code 0; onActivityResult reloads whatever was chosen.
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_solo:
			if(isSound)
				sManager.play(SoundFxManager.SOUND_BUTTON);
			// playerNum is read when the next deck is built and by the tap rules.
			playerNum = 1;
			btnSolo.setBackgroundResource(R.drawable.btn_solo_on);
			btnCouple.setBackgroundResource(R.drawable.btn_couple_off);
			textTimer.setText(String.format(TIMER_FORMAT, 0, 0, 0));
			hideCoupleScore();
			break;
		case R.id.btn_couple:
			if(isSound)
				sManager.play(SoundFxManager.SOUND_BUTTON);
			playerNum = 2;
			btnSolo.setBackgroundResource(R.drawable.btn_solo_off);
			btnCouple.setBackgroundResource(R.drawable.btn_couple_on);
			showCoupleScore(0, 0, true);
			break;
		case R.id.btn_difficulty_1:
			// Ignored while a deck is loading or when this level is already chosen.
			if(textLoading.getVisibility() != View.VISIBLE)
			{
				if(!difficulty.equals(getString(R.string.label_difficulty_low)))
				{
					if(isSound)
						sManager.play(SoundFxManager.SOUND_BUTTON);
					btnDifficulty1.setBackgroundResource(R.drawable.btn_difficulty_1_on);
					btnDifficulty2.setBackgroundResource(R.drawable.btn_difficulty_2_off);
					btnDifficulty3.setBackgroundResource(R.drawable.btn_difficulty_3_off);
					difficulty = getString(R.string.label_difficulty_low);
					layoutMainBack.setColumnNum(3);
					
					// Pending setup tasks are cancelled and dropped before a deck is built for the
					// new column count.
					for(SetupTask task : taskRefList)
					{
						if(task.getStatus() != Status.FINISHED)
							task.cancel(true);
					}
					taskRefList.clear();
					// Photos are not decoded again: dataSetup always keeps 15, enough for any
					// level, and init sets the new PHOTO_NUM.
					changeDeck(false, true);
				}
			}
			break;
		case R.id.btn_difficulty_2:
			if(textLoading.getVisibility() != View.VISIBLE)
			{
				if(!difficulty.equals(getString(R.string.label_difficulty_mid)))
				{
					if(isSound)
						sManager.play(SoundFxManager.SOUND_BUTTON);
					btnDifficulty1.setBackgroundResource(R.drawable.btn_difficulty_1_off);
					btnDifficulty2.setBackgroundResource(R.drawable.btn_difficulty_2_on);
					btnDifficulty3.setBackgroundResource(R.drawable.btn_difficulty_3_off);
					difficulty = getString(R.string.label_difficulty_mid);
					layoutMainBack.setColumnNum(4);
					
					for(SetupTask task : taskRefList)
					{
						if(task.getStatus() != Status.FINISHED)
							task.cancel(true);
					}
					taskRefList.clear();
					changeDeck(false, true);
				}
			}
			
			break;
		case R.id.btn_difficulty_3:
			if(textLoading.getVisibility() != View.VISIBLE)
			{
				if(!difficulty.equals(getString(R.string.label_difficulty_high)))
				{
					if(isSound)
						sManager.play(SoundFxManager.SOUND_BUTTON);
					btnDifficulty1.setBackgroundResource(R.drawable.btn_difficulty_1_off);
					btnDifficulty2.setBackgroundResource(R.drawable.btn_difficulty_2_off);
					btnDifficulty3.setBackgroundResource(R.drawable.btn_difficulty_3_on);
					difficulty = getString(R.string.label_difficulty_high);
					layoutMainBack.setColumnNum(5);
					
					for(SetupTask task : taskRefList)
					{
						if(task.getStatus() != Status.FINISHED)
							task.cancel(true);
					}
					taskRefList.clear();
					changeDeck(false, true);
				}
			}
			break;
		case R.id.btn_share:
			// Shares a screenshot of the whole game layout.
			saveViewPicture(layoutGameMain);
			break;
		case R.id.view_tutorial:
			// Fades the tutorial out over 300 ms, then removes it from the layout.
			ObjectAnimator fade = ObjectAnimator.ofFloat(viewTutorial, "alpha", 1f,0f);
			fade.setDuration(300);
			
			fade.addListener(new AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
				}
				
				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
					layoutGameMain.removeView(viewTutorial);
				}
				
				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			});
			
			fade.start();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the loading text and builds a deck through SetupTask. With isAnimating the grid fades
	 * out first and the task starts when fadeOut ends; otherwise the task starts now. isChanged
	 * chooses whether photos are decoded again.
	 */
	public void changeDeck(boolean isChanged, boolean isAnimating)
	{
		textLoading.setVisibility(View.VISIBLE);
		if(isAnimating)
		{
			// The flags are read back when the fade-out ends
			layoutMain.setTag(isChanged);
			layoutMainBack.setTag(isAnimating);
			
			fadeOut.setTarget(layoutMain);
			fadeOut.start();
		}
		else
		{
			SetupTask setupTask = new SetupTask(isChanged, isAnimating);
			// The thread-pool executor lets this task run alongside others instead of queueing
			// behind them on AsyncTask's default serial executor.
			setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Shared by fadeOut and the splash slide. The end of fadeOut starts the deferred SetupTask
	 * with the flags stored in the view tags, using true when a tag is null; the end of any other
	 * animation it is on shows the popup at full alpha.
	 */
	Animator.AnimatorListener animListener = new AnimatorListener()
	{
		@Override
		public void onAnimationStart(Animator animation)
		{

		}
		
		@Override
		public void onAnimationRepeat(Animator animation)
		{

		}
		
		@Override
		public void onAnimationEnd(Animator animation)
		{
			if(animation.equals(fadeOut))
			{
				Log.i("TAG", "fadeOut end");
				boolean isChanged, isAnimating;
				isChanged = layoutMain.getTag() == null ? true : (Boolean) layoutMain.getTag();
				isAnimating = layoutMainBack.getTag() == null ? true : (Boolean) layoutMainBack.getTag();
				
				SetupTask setupTask = new SetupTask(isChanged, isAnimating);
				setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				changeBackgroundPopup(true, 1);
			}
		}
		
		@Override
		public void onAnimationCancel(Animator animation)
		{

		}
	};


	TaskHandler mHandler = new TaskHandler(this);
	ArrayList<SetupTask> taskRefList;
	
	/**
	 * Holds the activity only weakly, so a queued message such as the delayed MSG_SPLASH does not
	 * keep a closed activity in memory; once the activity is collected, messages are dropped.
	 */
	private static class TaskHandler extends Handler
	{
		private final WeakReference<GameActivity> mActivity;
		
		public TaskHandler(GameActivity activity)
		{
			mActivity = new WeakReference<GameActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			GameActivity activity = mActivity.get();
			if(activity != null)
				activity.handleMessage(msg);
		}
	}
	
	/**
	 * Builds one deck: onPreExecute and onPostExecute run on the main thread, doInBackground on a
	 * pool thread. isChanged chooses whether photos are decoded again; isAnimating chooses between
	 * a fade-in and the intro flips.
	 */
	class SetupTask extends AsyncTask<Void, Void, Void>
	{
		boolean isChanged;
		boolean isAnimating;
		
		public SetupTask(boolean isChanged, boolean isAnimating)
		{
			this.isChanged = isChanged;
			this.isAnimating = isAnimating;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Registered so difficulty changes and onPause can cancel it; it removes itself in
			// onPostExecute.
			taskRefList.add(this);
			// init clears the lists and recycles bitmaps on the main thread before the background
			// decode refills them.
			init(isChanged);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			if(isChanged)
			{
				dataSetup();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void args)
		{
			textLoading.setVisibility(View.GONE);
			
			if(isAnimating)
			{
				if(!isCancelled())
				{
					// Faces are set without animation while the grid is hidden, then the grid
					// fades in.
					uiSetup(false);
				}
				fadeIn.setTarget(layoutMain);
				fadeIn.start();
			}
			else
			{
				if(!isCancelled())
				{
					uiSetup(true);
				}
				// Game start: cards flip with animation, then the intro sequence runs.
				InitThread initThread = new InitThread();
				initThread.start();
			}
			
			taskRefList.remove(this);
		}
	}
	
	// Shows every card's back one by one, then turns them face down again and starts the game
	private class InitThread extends Thread
	{
		/**
		 * Each step only posts a message, and the flips themselves run on the main thread. For mid
		 * (20 cards) it waits 300 ms, takes 19 × 150 ms plus 700 ms for the first pass and 19 ×
		 * 150 ms plus 300 ms for the second, about 7 s before MSG_INIT_END. The loop stops early
		 * once the finish dialog sets isFinishing.
		 */
		@Override
		public void run()
		{
			try
			{
				Thread.sleep(300);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			int cardNum = PHOTO_NUM*2;
			counter = 0;
			while(counter < cardNum*2 && !isFinishing)
			{
				// Steps 0 to cardNum−1 send MSG_SHOW_BACK and steps cardNum to 2·cardNum−1 send
				// MSG_SHOW_FRONT, each to card counter % cardNum.
				int idx = counter%cardNum;
				if(counter >= cardNum)
				{
					if(idx == cardNum-1)
					{
						time = System.currentTimeMillis();
						Message msg = Message.obtain();
						msg.what = MSG_SHOW_FRONT;
						msg.arg1 = idx;
						
						mHandler.sendMessage(msg);
						try
						{
							Thread.sleep(300);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						
						time = System.currentTimeMillis();
						// Sent only after the last card's flip, so taps and the timer begin once
						// the board has settled.
						mHandler.sendEmptyMessage(MSG_INIT_END);
					}
					else
					{
						time = System.currentTimeMillis();
						Message msg = Message.obtain();
						msg.what = MSG_SHOW_FRONT;
						msg.arg1 = idx;
						
						mHandler.sendMessage(msg);
						try
						{
							Thread.sleep(150);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					if(idx == cardNum-1)
					{
						time = System.currentTimeMillis();
						Message msg = Message.obtain();
						msg.what = MSG_SHOW_BACK;
						msg.arg1 = idx;
						
						mHandler.sendMessage(msg);
						try
						{
							// A longer pause follows the last card of the first pass before the
							// cards turn again.
							Thread.sleep(700);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						time = System.currentTimeMillis();
						Message msg = Message.obtain();
						msg.what = MSG_SHOW_BACK;
						msg.arg1 = idx;
						
						mHandler.sendMessage(msg);
						try
						{
							Thread.sleep(150);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
				counter++;
			}
		}
	}
	
	/**
	 * Solo clock: it posts the text through mHandler every 50 ms and holds the elapsed hundredths
	 * for onPause to save.
	 */
	private class TimerThread extends Thread
	{
		/**
		 * Cleared from the main thread to stop the loop.
		 */
		public boolean loop = true;
		
		// Elapsed time in hundredths of a second
		long takingTime;
		long startTime;
		
		/**
		 * Starts from the hundredths saved at a pause, or from 0 for a new game.
		 */
		public TimerThread(long prevTakingTime)
		{
			takingTime = prevTakingTime;
		}
		
		public long getTakingTime()
		{
			return takingTime;
		}
		
		/**
		 * Counts hundredths of a second. Each tick adds elapsed ms/10, and any remainder under
		 * 10 ms counts in the next tick. For 12345: min 2, sec 345/100 = 3, hundredths 45, shown as
		 * "02:03.45".
		 */
		@Override
		public void run()
		{
			startTime = System.currentTimeMillis();
			// Ends when stopped, when every pair is matched or when the activity pauses; the last
			// text shown is what the solo result parses.
			while(loop && PHOTO_NUM != correctList.size() && !isPausing)
			{
				long delta = System.currentTimeMillis() - startTime;
				delta = delta/10;
				// The remainder under 10 ms stays for the next tick.
				startTime += delta*10;
				takingTime += delta;
				
				
				int hundredths = (int) (takingTime%100);
				int sec = (int) ((takingTime%6000)/100);
				int min = (int) (takingTime/6000);
				
				Message msg = Message.obtain();
				msg.what = MSG_TIMER;
				msg.obj = String.format(TIMER_FORMAT, min, sec, hundredths);
				
				mHandler.sendMessage(msg);
				
				SystemClock.sleep(50);
			}
		}
	}

	/**
	 * Receives card taps from CardLayout before and after each flip and applies the matching
	 * rules.
	 */
	CardLayout.ClickCallback callback = new CardLayout.ClickCallback()
	{
		// Returns true when the card is already matched, the intro or a mismatch delay is running,
		// no game is in play, any card is animation-locked or the state is STATE_SHOWING.
		// Otherwise it returns false, after shortening a 300 ms flip left by the intro to 200 ms.
		@Override
		public boolean beforeClickCallback(final CardLayout card, final int photoIndex, boolean isShowingBack)
		{
			if(!correctCards.contains(card.getIndex()) && !isShowingOn && !isAnimationing2 && isPlaying)
			{
				for(CardLayout call : cardList)
				{
					if(call.isAnimationLock())
					{
						isAnimationing = true;
						return true;
					}
				}
				
				switch(state)
				{
				case STATE_SHOWING:
					return true;
				default:
					if(card.getAnimationDuration() == 300)
						card.setAnimationDuration(200);
					break;
				}
				return false;
			}
			return true;
		}
		
		// Applies a tap under the same guards: in STATE_IDLE it picks and locks the first card of
		// a try, and in STATE_CHOOSING it scores a match or schedules a miss. A tap flagged
		// through isAnimationing by beforeClickCallback only clears the flag here.
		@Override
		public void afterClickCallback(final CardLayout card, final int photoIndex, boolean isShowingBack)
		{
			if(!correctCards.contains(card.getIndex()) && !isShowingOn && !isAnimationing2 && isPlaying)
			{
				if(isAnimationing)
				{
					isAnimationing = false;
				}
				else
				{
					switch(state)
					{
					case STATE_IDLE:
						// A card whose photo is already matched cannot start a try.
						if(!correctList.contains(photoIndex) && !correctList2.contains(photoIndex))
						{
							if(isSound)
								sManager.play(SoundFxManager.SOUND_CARD);
							
							state = STATE_CHOOSING;
							card.lock();
							beforeSelectedPhotoIndex = photoIndex;
							beforeIndex = card.getIndex();
						}
						break;
					case STATE_CHOOSING:
						// The same photo on a different card is a match; tapping the picked card
						// again does nothing.
						if(beforeSelectedPhotoIndex == photoIndex && beforeIndex != card.getIndex())
						{
							card.lock();
							final CardLayout beforeCard = getCard(beforeIndex-1);
							
							// Both card indices are recorded so later taps on them are ignored.
							correctCards.add(card.getIndex());
							correctCards.add(beforeIndex);
							
							// With two players the scorer keeps the turn, and both cards get that
							// player's frame 300 ms later.
							if(playerNum != 1)
							{
								if(turn == PLAYER_1)
								{
									correctList.add(photoIndex);
									showCoupleScore(correctList.size(), correctList2.size(), true);
									card.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											beforeCard.setFrame(CardLayout.FRAME_PLAYER1);
											card.setFrame(CardLayout.FRAME_PLAYER1);
										}
									}, 300);
								}
								else
								{
									correctList2.add(photoIndex);
									showCoupleScore(correctList.size(), correctList2.size(), false);
									
									card.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											beforeCard.setFrame(CardLayout.FRAME_PLAYER2);
											card.setFrame(CardLayout.FRAME_PLAYER2);
										}
									}, 300);
								}
								
								// The game ends when both players' matches add up to PHOTO_NUM.
								int totalCount = correctList.size() + correctList2.size();
								if(totalCount == PHOTO_NUM)
								{
									isPlaying = false;
									textResult.setBackgroundColor(0);
									
									if(correctList.size() > correctList2.size())
									{
										textResult.setText(String.format(getString(R.string.format_result2), 1, correctList.size(), correctList2.size()));
										Spannable span = (Spannable) textResult.getText();
										// Enlarges the first 8 characters of the formatted result;
										// the draw text below uses 6.
										span.setSpan(sizeSpanDouble, 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									else if(correctList.size() < correctList2.size())
									{
										textResult.setText(String.format(getString(R.string.format_result2), 2, correctList.size(), correctList2.size()));
										Spannable span = (Spannable) textResult.getText();
										span.setSpan(sizeSpanDouble, 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									else
									{
										textResult.setText(String.format(getString(R.string.format_result3), correctList.size(), correctList2.size()));
										Spannable span = (Spannable) textResult.getText();
										span.setSpan(sizeSpanDouble, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									
									// The result's top margin is 35 dp on phones and 80 on
									// tablets, converted to pixels with the screen metrics.
									float margin = 35.0f;
									if(Constants.isTabletDevice(GameActivity.this))
										margin = 80;
									
									FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) textResult.getLayoutParams();
									parms.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, GameActivity.this.dm);
									textResult.setLayoutParams(parms);
									
									// The menu comes back 300 ms later, and the review countdown
									// moves then.
									layoutFrame.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											showMain();

											if(reviewCount%3 == 0)
											{
												reviewCount--;
												reviewDialog.show();
											}
											else if(reviewCount >= 0)
											{
												reviewCount--;
											}
										}
									}, 300);
									
									if(isSound)
										sManager.play(SoundFxManager.SOUND_END);
								}
								else 
								{
									if(isSound)
										sManager.play(SoundFxManager.SOUND_CORRECT);
								}
							}
							else
							{
								// Solo: every match counts toward the one list.
								correctList.add(photoIndex);
								int totalCount = correctList.size();
								card.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										beforeCard.setFrame(CardLayout.FRAME_PLAYER1);
										card.setFrame(CardLayout.FRAME_PLAYER1);
									}
								}, 300);
								
								if(totalCount == PHOTO_NUM)
								{
									isPlaying = false;
									
									// Parse the "mm:ss.xx" timer text into seconds
									StringTokenizer stoken = new StringTokenizer(textTimer.getText().toString(), ":");
									
									
									// For "01:23.45" the tokens are "01" and "23.45", giving min
									// 1, sec 23.45 and currentTime 83.45 seconds.
									int min = Integer.parseInt(stoken.nextToken());
									float sec = Float.parseFloat(stoken.nextToken());
									textResult.setBackgroundColor(0);
									
									float bestTime = 0;
									float currentTime = min*60+sec;
									
									// The record for the current level is replaced when beaten or
									// when none exists (0), and the best time shown includes this
									// game.
									switch (PHOTO_NUM)
									{
									case 6:
										if(currentTime < bestTimeEasy || bestTimeEasy == 0)
											bestTimeEasy = currentTime;
										bestTime = bestTimeEasy;
										textResult.setText(String.format(getString(R.string.format_result1), currentTime, bestTime));
										break;
									case 10:
										if(currentTime < bestTimeNormal || bestTimeNormal == 0)
											bestTimeNormal = currentTime;
										
										bestTime = bestTimeNormal;
										textResult.setText(String.format(getString(R.string.format_result1), currentTime, bestTime));
										break;
									case 15:
										if(currentTime < bestTimeHard || bestTimeHard == 0)
											bestTimeHard = currentTime;
										bestTime = bestTimeHard;
										textResult.setText(String.format(getString(R.string.format_result1), currentTime, bestTime));
										break;
									default:
										break;
									}
									
									
									
									
									// The margin is 40 dp on phones and 90 on tablets.
									float margin = 40.0f;
									if(Constants.isTabletDevice(GameActivity.this))
										margin = 90;
									
									FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) textResult.getLayoutParams();
									parms.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, GameActivity.this.dm);
									textResult.setLayoutParams(parms);
									
									// Enlarges the text up to and including its first '!'.
									int idx = textResult.getText().toString().indexOf("!");
									Spannable span = (Spannable) textResult.getText();
									span.setSpan(sizeSpanOneAndHalf, 0, idx+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									
									layoutFrame.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											showMain();
											
											if(reviewCount%3 == 0)
											{
												reviewCount--;
												reviewDialog.show();
											}
											else if(reviewCount >= 0)
											{
												reviewCount--;
											}
										}
									}, 300);
									
									if(isSound)
										sManager.play(SoundFxManager.SOUND_END);
								}
								else
								{
									if(isSound)
										sManager.play(SoundFxManager.SOUND_CORRECT);
								}
							}
							// The try is over; the next tap starts a new one.
							beforeSelectedPhotoIndex = -1;
							beforeIndex = -1;
							
							state = STATE_IDLE;
						}
						else if(beforeIndex != card.getIndex())
						{
							// A miss blocks taps; after 500 ms both cards get showFront(true), the
							// first one is unlocked, the pick is cleared, and in two-player games
							// the turn passes.
							isAnimationing2 = true;
							
							if(isSound)
								sManager.play(SoundFxManager.SOUND_INCORRECT);
							
							final CardLayout fCard = card;
							card.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// beforeIndex is read when the delay ends; isAnimationing2
									// keeps taps from changing it before then.
									final CardLayout beforeCard = getCard(beforeIndex-1);
									fCard.showFront(true);
									
									beforeCard.unlock();
									beforeCard.showFront(true);
									
									beforeSelectedPhotoIndex = -1;
									beforeIndex = -1;
									
									state = STATE_IDLE;
									
									if(playerNum != 1)
									{
										if(turn == PLAYER_1)
										{
											turn = PLAYER_2;
											showCoupleScore(-1, -1, false);
										}
										else
										{
											turn = PLAYER_1;
											showCoupleScore(-1, -1, true);
										}
									}
									isAnimationing2 = false;
								}
							}, 500);
						}
						break;
					case STATE_SHOWING:
						break;
					default:
						break;
					}
				}
			}
		}
		
		@Override
		public void longClickCallback(int photoIndex)
		{

		}
	};
}
