/*
 * Runs an image markup editor and allows saving only to subscribers. The editor view is built in
 * code and loads the file named in the launching intent. The toolbar buttons keep at most one of
 * nine drawing modes active, and dialogs set the colour, stroke width and text. Binding to the
 * billing service starts a worker thread that checks the subscription: offline it uses a stored
 * date, and online it asks a server whose returned datetime is stored first. Saving repeats that
 * check on another worker thread and then writes to the same path before closing the activity.
 */
package com.brisato.capsyapici2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.views.AdvancedEditView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subscription flags and the colour channel fields are shared state: worker threads write the
 * flags and UI callbacks read them, and the colour dialog's listeners all update the channel
 * fields.
 */
public class AdvancedEditActivity extends Activity {

	/**
	 * Null until the billing service connects and after it disconnects; onDestroy unbinds only
	 * while this is non-null.
	 */
	IInAppBillingService mService;
	/**
	 * The service can reconnect after a disconnect. The thread_started guard keeps the check
	 * thread from being started a second time, because calling start again on a Thread throws
	 * IllegalThreadStateException.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			if(!thread_started) {
				subCheckThread.start();
				thread_started = true;
			}
		}
	};
	boolean thread_started = false;
	
	/**
	 * The subscription check runs here, off the main thread, because checkIsSubbed may make a
	 * blocking HTTP request, which Android does not allow on the UI thread.
	 */
	Thread subCheckThread = new Thread(new Runnable() {
		public void run() {
			checkIsSubbed();
			if(!isSubbed) {
			}
		}
	});
	
	/**
	 * The caller must put the image file path under this key; that same path is later passed back
	 * to the view for saving.
	 */
	public static final String EXTRA_IMAGE_TO_EDIT = "com.brisato.capsyapici2.extraImageToEdit";
	
	private AdvancedEditView view;
	
	private SharedPreferences sharedPref;
	
	private HttpClient httpClient;
	
	/**
	 * Decoder subsampling factor, starting at 1 and doubling after each out-of-memory retry. For
	 * example, with a value of 2 a 4000x3000 file decodes to 2000x1500. The field keeps its value,
	 * so any later decode also uses the reduced size.
	 */
	private int sampleSize = 1;
	
	private String path;
	
	/**
	 * Set to true together with isReallySubbed, and only in checkIsSubbed; nothing in this class
	 * sets either flag back to false. This one decides whether the save button gets disabled.
	 */
	boolean isSubbed = false;
	/**
	 * Read by the save thread; saving proceeds only when this is true.
	 */
	boolean isReallySubbed = false;
	
	/**
	 * Keys inside the preferences file named by PREF_DATETIME_SUBS: a subscribed flag and the
	 * server-supplied date string.
	 */
	private static final String KEY_SUBSCRIBED = "PREF_KEY_1";
	private static final String KEY_DATE       = "PREF_KEY_2";
	
	private static final String PREF_DATETIME_SUBS = "PREF_DATETIME_SUBS";
	private static final String PREF_UNIQUE_ID     = "PREF_UNIQUE_ID";
	
	private Button btnPencil;
	private Button btnCircle;
	private Button btnFilledCircle;
	private Button btnRect;
	private Button btnFilledRect;
	private Button btnCrop;
	private Button btnLine;
	private Button btnArrow;
	private Button btnText;
	private Button btnUndo;
	private Button btnStrokeWidth;
	private Button btnColor;
	private Button btnSave;
	
	/**
	 * Working colour channels (0 to 255) for the colour dialog, updated live by its seek bars and
	 * restored on cancel.
	 */
	int red   = 0;
	int green = 0;
	int blue  = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE stops this window's contents from appearing in screenshots or on non-secure
		// displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_advanced_edit);
		RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.rlMain);
		// The editor view fills the width and sits between the colour button and the horizontal
		// scroll view, so those views must exist in the layout with these ids.
		LayoutParams newParams = new LayoutParams(LayoutParams.MATCH_PARENT
				,LayoutParams.WRAP_CONTENT);
		// The view must exist before setImage runs, and before any button listener fires, because
		// they all reference it.
		view = new AdvancedEditView(this);
		newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		newParams.addRule(RelativeLayout.ABOVE, R.id.horizontalScrollView1);
		newParams.addRule(RelativeLayout.BELOW, R.id.btnColor);
		rlMain.addView(view, newParams);
		
		sharedPref = getSharedPreferences("AdvancedEditPreferences", MODE_PRIVATE);
		
		// Buttons are looked up before the image loads; binding comes last, so the check thread
		// can call btnSave only after it is assigned.
		initUI();
		path = getIntent().getStringExtra(EXTRA_IMAGE_TO_EDIT);
		setImage(path);
		

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which bindService requires on Android 5.0
		// and later.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
	}
	
	/**
	 * Decodes at the current sampleSize. On OutOfMemoryError it doubles the factor and calls
	 * itself again, so each retry decodes a quarter of the previous pixel count.
	 */
	private void setImage(String path) {
		try{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			view.setBitmap(bitmap);
		}catch(OutOfMemoryError e) {
			// retry with a smaller decoded image
			sampleSize*= 2;
			setImage(path);
		}
	}
	
	private void checkIsSubbed() {
		// checkBoughtSub may block on the network, so this method runs only on worker threads.
		if(checkBoughtSub()) {
			Log.d("CapsYapiciDebug", "premium al\ufffdnm\ufffd\ufffd.");
			isSubbed = true;
			isReallySubbed = true;
		}
		// A negative result after an earlier positive one leaves isSubbed true, so the button
		// stays enabled in that case.
		if(!isSubbed) {
			// Views may only be touched on the UI thread, so the button change is posted there.
			runOnUiThread(new Runnable() {
				public void run() {
					btnSave.setEnabled(false);
				}
			});
		}
	}
	
	/**
	 * The button is disabled first so repeated taps cannot start parallel saves. It is re-enabled
	 * only after an IOException; if the user is not subscribed it simply stays disabled.
	 */
	private void saveImageAndExit() {
		btnSave.setEnabled(false);
		Thread saveThread = new Thread(new Runnable() {
			public void run() {
				// The check is repeated at save time instead of relying on the earlier flag
				// result.
				checkIsSubbed();
				if(isReallySubbed) {
					try {
						// The image is written back to the same path it was loaded from, and the
						// activity closes only when the write succeeds.
						view.saveImage(path);
						finish();
					} catch (IOException e) {
						// The toast and the button change must run on the UI thread, so they are
						// posted there.
						runOnUiThread(new Runnable() {
							public void run() {
								btnSave.setEnabled(true);
								Toast.makeText(AdvancedEditActivity.this
										, "Bir hata olu\ufffdtu. L\ufffdtfen tekrar deneyin."
										, Toast.LENGTH_LONG).show();
							}
						});
						e.printStackTrace();
					}
				}
			}
		});
		saveThread.start();
	}
	
	/**
	 * Each of the nine mode buttons follows the same rule. Tapping the active tool turns it off
	 * and restores its plain icon. Tapping an inactive tool clears all nine flags, sets its own,
	 * resets every icon and then shows its own toggled icon. A new tool must be added to every
	 * listener and to resetButtons to keep this rule.
	 */
	private void initUI() {
		btnPencil = (Button) findViewById(R.id.btnPencil);
		btnCircle = (Button) findViewById(R.id.btnCircle);
		btnFilledCircle = (Button) findViewById(R.id.btnFilledCircle);
		btnRect   = (Button) findViewById(R.id.btnRect);
		btnFilledRect = (Button) findViewById(R.id.btnFilledRect);
		btnCrop   = (Button) findViewById(R.id.btnCrop);
		btnLine   = (Button) findViewById(R.id.btnLine);
		btnArrow  = (Button) findViewById(R.id.btnArrow);
		btnText   = (Button) findViewById(R.id.btnText);
		btnUndo   = (Button) findViewById(R.id.btnUndo);
		btnStrokeWidth = (Button) findViewById(R.id.btnStrokeWidth);
		btnColor = (Button) findViewById(R.id.btnColor);
		btnSave = (Button) findViewById(R.id.btnSave);
		
		btnSave.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				saveImageAndExit();
			}
		});
		
		btnColor.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The dialog opens with the view's current colour, so its sliders start there.
				showColorPickerDialog(view.getSelectedColor());
			}
		});
		
		btnStrokeWidth.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showStrokeWidthDialog();
			}
		});
		
		btnPencil.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(view.pencilToggled) {
					view.pencilToggled = false;
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_edit), null,null,null);
				}
				else {
					view.pencilToggled = true;
					view.circleToggled = false;
					view.rectToggled   = false;
					view.cropToggled   = false;
					view.lineToggled   = false;
					view.arrowToggled  = false;
					view.textToggled   = false;
					view.filledCircleToggled = false;
					view.filledRectToggled   = false;
					resetButtons();
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_edit_toggle), null,null,null);
				}
			}
		});
		
		btnCircle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(view.circleToggled) {
					view.circleToggled = false;
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_circle), null,null,null);
				}
				else {
					view.pencilToggled = false;
					view.circleToggled = true;
					view.rectToggled   = false;
					view.cropToggled   = false;
					view.lineToggled   = false;
					view.arrowToggled  = false;
					view.textToggled   = false;
					view.filledCircleToggled = false;
					view.filledRectToggled   = false;
					resetButtons();
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_circle_toggle), null,null,null);
				}
			}
		});
		
		btnRect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(view.rectToggled) {
					view.rectToggled = false;
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_rect), null,null,null);
				}
				else {
					view.pencilToggled = false;
					view.circleToggled = false;
					view.rectToggled   = true;
					view.cropToggled   = false;
					view.lineToggled   = false;
					view.arrowToggled  = false;
					view.textToggled   = false;
					view.filledCircleToggled = false;
					view.filledRectToggled   = false;
					resetButtons();
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_rect_toggle), null,null,null);
				}
			}
		});
		
		btnCrop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(view.cropToggled) {
					view.cropToggled = false;
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_crop), null,null,null);
				}
				else {
					view.pencilToggled = false;
					view.circleToggled = false;
					view.rectToggled   = false;
					view.cropToggled   = true;
					view.lineToggled   = false;
					view.arrowToggled  = false;
					view.textToggled   = false;
					view.filledCircleToggled = false;
					view.filledRectToggled   = false;
					resetButtons();
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_crop_toggle), null,null,null);
				}
			}
		});
		
		btnLine.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(view.lineToggled) {
					view.lineToggled = false;
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_line), null,null,null);
				}
				else {
					view.pencilToggled = false;
					view.circleToggled = false;
					view.rectToggled   = false;
					view.cropToggled   = false;
					view.lineToggled   = true;
					view.arrowToggled  = false;
					view.textToggled   = false;
					view.filledCircleToggled = false;
					view.filledRectToggled   = false;
					resetButtons();
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_line_toggle), null,null,null);
				}
			}
		});
		
		btnArrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(view.arrowToggled) {
					view.arrowToggled = false;
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_arrow), null,null,null);
				}
				else {
					view.pencilToggled = false;
					view.circleToggled = false;
					view.rectToggled   = false;
					view.cropToggled   = false;
					view.lineToggled   = false;
					view.arrowToggled  = true;
					view.textToggled   = false;
					view.filledCircleToggled = false;
					view.filledRectToggled   = false;
					resetButtons();
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_arrow_toggle), null,null,null);
				}
			}
		});
		
		btnText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(view.textToggled) {
					view.textToggled = false;
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_text), null,null,null);
				}
				else {
					view.pencilToggled = false;
					view.circleToggled = false;
					view.rectToggled   = false;
					view.cropToggled   = false;
					view.lineToggled   = false;
					view.arrowToggled  = false;
					view.textToggled   = true;
					view.filledCircleToggled = false;
					view.filledRectToggled   = false;
					resetButtons();
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_text_toggle), null,null,null);
					
					// Turning on text mode also asks for the text; cancelling that dialog switches
					// text mode off again.
					showTextDialog();
				}
			}
		});
		
		btnFilledCircle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(view.filledCircleToggled) {
					view.filledCircleToggled = false;
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_filledcircle), null,null,null);
				}
				else {
					view.pencilToggled = false;
					view.circleToggled = false;
					view.rectToggled   = false;
					view.cropToggled   = false;
					view.lineToggled   = false;
					view.arrowToggled  = false;
					view.textToggled   = false;
					view.filledCircleToggled = true;
					view.filledRectToggled   = false;
					resetButtons();
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_filledcircle_toggle), null,null,null);
				}
			}
		});
		
		btnFilledRect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(view.filledRectToggled) {
					view.filledRectToggled = false;
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_filledrect), null,null,null);
				}
				else {
					view.pencilToggled = false;
					view.circleToggled = false;
					view.rectToggled   = false;
					view.cropToggled   = false;
					view.lineToggled   = false;
					view.arrowToggled  = false;
					view.textToggled   = false;
					view.filledCircleToggled = false;
					view.filledRectToggled   = true;
					resetButtons();
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_action_filledrect_toggle), null,null,null);
				}
			}
		});
		
		btnUndo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				view.undo();
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// updateView may return null, in which case nothing is redrawn. updateViewEnd is only ever
		// given the canvas that updateView returned.
		Canvas c = view.updateView();
		if(c != null) {
			view.updateViewEnd(c);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A non-null mService means the connection completed, so the unbind only happens after a
		// successful connection.
		if(mService != null) {
			unbindService(mServiceConnection);
		}
		// The check thread is interrupted if it is still running when the activity is destroyed.
		if(subCheckThread.isAlive()) {
			subCheckThread.interrupt();
		}
	}
	
	/**
	 * Restores the plain icon on all nine mode buttons; the mode flags are left unchanged, so
	 * callers set them separately.
	 */
	private void resetButtons() {
		btnPencil.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ic_action_edit), null,null,null);
		btnCircle.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ic_action_circle), null,null,null);
		btnRect.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ic_action_rect), null,null,null);
		btnCrop.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ic_action_crop), null,null,null);
		btnLine.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ic_action_line), null,null,null);
		btnArrow.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ic_action_arrow), null,null,null);
		btnText.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ic_action_text), null,null,null);
		btnFilledCircle.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ic_action_filledcircle), null,null,null);
		btnFilledRect.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ic_action_filledrect), null,null,null);
	}
	
	private void showStrokeWidthDialog() {
		final View dialog_stroke_width = LayoutInflater.from(this)
				.inflate(R.layout.adv_edit_stroke_width, null);
		final SeekBar sbStroke  = (SeekBar) dialog_stroke_width.findViewById(R.id.sbStroke);
		final TextView txtStroke = (TextView) dialog_stroke_width.findViewById(R.id.txtStroke);
		
		// The seek bar gets the width truncated to an int, while the label shows the exact float.
		// For example, a width of 7.6 puts the bar at 7 and the label at "7.6".
		sbStroke.setProgress((int) view.getStrokeWidth());
		txtStroke.setText(String.valueOf(view.getStrokeWidth()));
		sbStroke.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The label follows the slider live, but the view changes only when the positive
				// button is pressed.
				txtStroke.setText(String.valueOf(progress));
			}
		});
		
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder
		.setView(dialog_stroke_width)
		.setTitle("F\ufffdr\ufffda Kal\ufffdnl\ufffd\ufffd\ufffd")
		.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button applies the width; the negative button and cancel leave
				// the view's width unchanged.
				view.setStrokeWidth((float) sbStroke.getProgress());
			}
		}).setCancelable(true)
		.setNegativeButton("\ufffdptal", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		}).show();
	}
	
	private void showTextDialog() {
		final View dialog_set_text = LayoutInflater.from(this)
				.inflate(R.layout.dialog_set_text_view, null);
		
		// The tutorial view is inflated fresh on each call, because a View can belong to only one
		// parent dialog.
		final View tutorial_text_view = LayoutInflater.from(this)
				.inflate(R.layout.adv_edit_tutorial_text, null);
		
		final EditText text = (EditText) dialog_set_text.findViewById(R.id.edit_text_change_text);
		// Pre-fills the field with the text already set in the view.
		if(view.textToWrite != "") {
			text.setText(view.textToWrite);
		}
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder
		.setView(dialog_set_text)
		.setTitle("Yaz\ufffd Yaz...")
		.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText text = (EditText) dialog_set_text.findViewById(R.id.edit_text_change_text);
				// Stores the entered text in the view. The tutorial then appears after every
				// confirmation until the user picks its second button, which saves
				// TextTutorialShown as true.
				view.textToWrite = text.getText().toString();
				if(!sharedPref.getBoolean("TextTutorialShown", false)) {
					new AlertDialog.Builder(AdvancedEditActivity.this)
					.setTitle("Bu k\ufffds\ufffdm \ufffdnemli.")
					.setView(tutorial_text_view)
					.setCancelable(true)
					.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.setNegativeButton("Bir daha g\ufffdsterme", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// commit writes the flag synchronously, so the next confirmation
							// already sees it.
							sharedPref.edit().putBoolean("TextTutorialShown", true).commit();
						}
					})
					.show();
				}
			}
		}).setCancelable(true)
		.setNegativeButton("\ufffdptal", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling or dismissing the text dialog turns text mode off and restores every
				// icon, so no tool stays active with stale text.
				resetButtons();
				view.textToggled = false;
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				resetButtons();
				view.textToggled = false;
			}
		}).show();
	}
	
	private void showColorPickerDialog(int color) {
		// Splits the incoming colour into channels. For example, 0xFF3366CC gives red 51, green
		// 102 and blue 204. Color.rgb later always builds an opaque colour, so any alpha in the
		// incoming colour is not carried back.
		red   = Color.red(color);
		green = Color.green(color);
		blue  = Color.blue(color);
		
		// The starting channels are captured so cancel and back can restore them after the sliders
		// change the shared fields.
		final int beforeRed = red;
		final int beforeGreen = green;
		final int beforeBlue = blue;
		
		LinearLayout colorPickerView = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.dialog_color_picker, null);
		
		SeekBar seek_bar_red   = (SeekBar) colorPickerView.findViewById(R.id.seek_bar_red);
		SeekBar seek_bar_green = (SeekBar) colorPickerView.findViewById(R.id.seek_bar_green);
		SeekBar seek_bar_blue  = (SeekBar) colorPickerView.findViewById(R.id.seek_bar_blue);
		
		seek_bar_red.setProgress(red);
		seek_bar_green.setProgress(green);
		seek_bar_blue.setProgress(blue);
		
		final TextView text_red   = (TextView) colorPickerView.findViewById(R.id.text_red);
		final TextView text_green = (TextView) colorPickerView.findViewById(R.id.text_green);
		final TextView text_blue  = (TextView) colorPickerView.findViewById(R.id.text_blue);
		
		text_red.setText("K\ufffdrm\ufffdz\ufffd: "+red);
		text_green.setText("Ye\ufffdil: "+green);
		text_blue.setText("Mavi: "+blue);
		
		final LinearLayout color_display_layout = (LinearLayout) colorPickerView.findViewById(R.id.dialog_color_display);
		color_display_layout.setBackgroundColor(color);
		
		seek_bar_red.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				text_red.setText("K\ufffdrm\ufffdz\ufffd: "+progress);
				red = progress;
				// The preview uses all three shared fields, so moving any one slider repaints with
				// the current values of the other two.
				color_display_layout.setBackgroundColor(Color.rgb(red,green,blue));
			}
		});
		
		seek_bar_green.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				text_green.setText("Ye\ufffdil: "+progress);
				green = progress;
				color_display_layout.setBackgroundColor(Color.rgb(red,green,blue));
			}
		});
		
		seek_bar_blue.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				text_blue.setText("Mavi: "+progress);
				blue = progress;
				color_display_layout.setBackgroundColor(Color.rgb(red,green,blue));
			}
		});
		
		new AlertDialog.Builder(AdvancedEditActivity.this)
		.setTitle("Renk Se\ufffd...")
		.setView(colorPickerView)
		.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Applies the colour built from the final slider values.
				view.setSelectedColor(Color.rgb(red, green, blue));
			}
		}).setNegativeButton("\ufffdptal", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel restores the starting channels and re-applies that colour to the view.
				red   = beforeRed;
				green = beforeGreen;
				blue  = beforeBlue;
				
				view.setSelectedColor(Color.rgb(red, green, blue));
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				red   = beforeRed;
				green = beforeGreen;
				blue  = beforeBlue;
				
				view.setSelectedColor(Color.rgb(red, green, blue));
			}
		}).show();
	}
	
	private boolean checkBoughtSub() {
		// Returns true only on a positive result. Any exception, or a server resultCode other than
		// 0, yields false, and stored data is left unchanged.
		boolean subscribed = false;
		if(!checkConnection()) {
			// With no network, the decision rests only on the date stored from an earlier
			// successful response.
			subscribed = checkSubDate();
		}
		else {
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			
			// The value from ExtrasActivity.id is sent as the form field "buyid".
			String id = ExtrasActivity.id(this);
			parameters.add(new BasicNameValuePair("buyid", id));
			try {
				JSONObject json = getJSONObject("http://www.app-backend.example/capsyapicipremiumsystem/capsYapiciCheckPremium.php", parameters);
				// getInt throws JSONException when resultCode is missing, which is handled like a
				// failed check.
				int result = json.getInt("resultCode"); 
				
				if(result == 0) {
					// The server datetime is saved before it is checked, so later offline checks
					// use this newest value.
					saveDateSharedPref(json.getString("datetime"));
					if(checkSubDate()) {
						subscribed = true;
					}
				}
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return subscribed;
	}
	
	// a stored subscription date counts as valid for 31 days
	private boolean checkSubDate() {
		boolean subscribed = false;
		SharedPreferences sharedPref = getSharedPreferences(PREF_DATETIME_SUBS, MODE_PRIVATE);
			// Only entries written by saveDateSharedPref pass this check, because that method is
			// the only place that sets the flag to true.
			if(sharedPref.getBoolean(KEY_SUBSCRIBED, false)) {
				Date d = ExtrasActivity.stringToDate(sharedPref.getString(KEY_DATE, "nodate"));
				Date now = new Date();
				long diff = now.getTime() - d.getTime();
				// TimeUnit.convert truncates. For example, an age of 30 days 23 hours counts as 30
				// and passes, while exactly 31 days fails.
				if(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) < 31) {
					subscribed = true;
				}
			}
		return subscribed;
	}
	
	private void saveDateSharedPref(String date) {
		SharedPreferences sharedPref = getSharedPreferences(PREF_DATETIME_SUBS, MODE_PRIVATE);
		// Stores the date string exactly as the server sent it; commit blocks, which is acceptable
		// on the worker threads that call this.
		sharedPref.edit()
		.putBoolean(KEY_SUBSCRIBED, true).putString(KEY_DATE, date).commit();
	}
	
	private boolean checkConnection() {
		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// Online means an active network that reports both connected and available; otherwise the
		// caller falls back to the stored date.
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
			return true;
		}
		else{
			return false;
		}
	}
	
	private JSONObject getJSONObject(String url, ArrayList<NameValuePair> parameters) throws ClientProtocolException, IOException, URISyntaxException, JSONException {
		HttpPost post = new HttpPost(new URL(url).toURI());
		post.setEntity(new UrlEncodedFormEntity(parameters));
		HttpParams params = new BasicHttpParams();
		// One client is created lazily and then reused by later requests; the params object takes
		// effect only when that first client is built.
		if(httpClient == null) {
			httpClient = new DefaultHttpClient(params);
		}
		
		HttpResponse response = httpClient.execute(post);
		
		// readLine drops line breaks, so the body is concatenated without them before parsing.
		// That does not change how the JSON parses.
		InputStream stream = response.getEntity().getContent();
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();
		
		String line = null;
		
		while((line = reader.readLine()) != null) {
			sb.append(line);
		}
		
		stream.close();
		
		String content = sb.toString();

		// Throws JSONException unless the body is a single JSON object.
		JSONObject object = new JSONObject(content);
		
		return object;
	}
	
}
