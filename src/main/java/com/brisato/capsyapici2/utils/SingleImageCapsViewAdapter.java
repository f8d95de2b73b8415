/*
 * Builds and rebuilds a scrolling editor for one Caps, with sections for picking and rotating the
 * image, text and font, stripe and text colours, stripe height and text size, stripe position,
 * text offsets, and a rendered preview with a save button. Each edit writes straight into the
 * shared Caps model and then calls refreshViews, which empties the parent layout and has addViews
 * inflate every section again from the current model, so no view keeps state between rebuilds.
 * Each section's collapsed flag survives restarts through SharedPreferences. Image rotation runs
 * on a worker thread and comes back through runOnUiThread, with the loadingImage flag disabling
 * controls meanwhile; previews and saves are posted through a Handler bound to the thread that
 * built the adapter. In multi-image mode the save button returns the result to the calling
 * activity instead of writing a file.
 */
package com.brisato.capsyapici2.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androselva.android.widget.VerticalSeekBar;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.activities.AdvancedEditActivity;
import com.brisato.capsyapici2.activities.MultiImageCapsActivity;
import com.brisato.capsyapici2.activities.SaveActivity;
import com.brisato.capsyapici2.activities.SingleImageCapsActivity;
import com.brisato.capsyapici2.models.Caps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class SingleImageCapsViewAdapter {
	
	/**
	 * Request codes handed to startActivityForResult, so the activity's result handling can tell a
	 * gallery pick from a camera shot.
	 */
	public static final int REQUEST_CODE_PICK_IMAGE_FROM_GALLERY = 0;
	public static final int REQUEST_CODE_PICK_IMAGE_FROM_CAMERA = 1;
	public static final int REQUEST_CODE_PICK_IMAGE_FROM_RESOURCES = 2;
	
	
	// Edit Multi Images Section
	private FrameLayout preview_in_landspace;
	/**
	 * Folder of the image being edited when this screen serves a multi-image request. Rotation
	 * reads and writes temp.cyt there instead of under TEMP_FILE_PATH, and returnImageAndFinish
	 * appends the file name to it with no separator.
	 */
	private String multiImageRequestedPath;
	/**
	 * When true, the preview's save button is labelled "add" and hands the rendered image back
	 * through returnImageAndFinish rather than offering the save-choice dialog.
	 */
	private boolean multiImageRequest = false;
	/**
	 * Grid cell of the image in the multi-image layout; row and column are copied unchanged into
	 * the result intent.
	 */
	private int imageRow = 0;
	private int imageColumn = 0;
	/**
	 * Set while a rotation is in progress. addViews then puts a loading view at the top, the image
	 * and size buttons are disabled, and the preview shows the placeholder instead of calling
	 * toBitmap.
	 */
	private boolean loadingImage = false;
	

	/**
	 * When true, the preview frame goes into preview_in_landspace rather than the parent, so that
	 * container must be set before any rebuild.
	 */
	public boolean landspace_mode = false;

	/**
	 * Set to true just before the advanced editor starts; the adapter itself never reads or clears
	 * it.
	 */
	public boolean refreshImageOnResume = false;

	/**
	 * When true, addViews leaves the activity's shared ad view out of the list.
	 */
	public boolean adsRemoved = false;

	private Context context;
	private LinearLayout parentView;
	/**
	 * The model every control reads and writes in place; the adapter holds the reference it was
	 * given, so changes are seen by whoever passed it in.
	 */
	private Caps caps;
	/**
	 * Created in the constructor with no Looper argument, so it runs posted work on the thread
	 * that built the adapter; used for preview rendering and saving.
	 */
	private Handler image_loader;
	/**
	 * Bound to the same thread; used only to defer dialog preview redraws until the current
	 * listener call has returned.
	 */
	private Handler dialog_preview_loader;
	/**
	 * Static and reassigned by every constructor call, so all instances share the latest value. It
	 * already ends in a separator, and the file names built from it add another.
	 */
	public static String TEMP_FILE_PATH;
	
	
	/**
	 * Receives the colour picker's result for the stripe. Cancel changes nothing because the
	 * picker edits its own red, green and blue fields, not the model.
	 */
	private ColorPickListener stripeColorPickListener = new ColorPickListener() {
		
		@Override
		public void onClickOK(int color) {
			caps.getValues().setStripeColor(color);
			refreshViews();
		}
		
		@Override
		public void onClickCancel() {
			
		}
	};
	
	/**
	 * Same as the stripe listener, but writes the text colour.
	 */
	private ColorPickListener textColorPickListener = new ColorPickListener() {
		
		@Override
		public void onClickOK(int color) {
			caps.getValues().setTextColor(color);
			refreshViews();
		}
		
		@Override
		public void onClickCancel() {
			
		}
	};
	
	
	
	public SingleImageCapsViewAdapter(Context context, LinearLayout parentView, Caps caps){
		this.context = context;
		this.parentView = parentView;
		this.caps = caps;
		// getExternalFilesDir(null) is the app's own external folder, so camera shots, rotated
		// images and save previews all go under a temp subfolder there.
		TEMP_FILE_PATH = context.getExternalFilesDir(null) + File.separator + "temp" + File.separator;
		// Handler() binds to the calling thread's Looper, so this constructor needs a Looper
		// thread; the work posted later sets image views and shows toasts.
		image_loader = new Handler();
		dialog_preview_loader = new Handler();
		
		// The field initializers that set these flags to true run before this body, so the stored
		// values win. A missing key falls back to true, which means every section starts collapsed
		// on first launch.
		SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.sharedPrefKey), Context.MODE_PRIVATE);
		imageSettingsHidden = sharedPref.getBoolean("imageSettingsHidden", true);
		textSettingsHidden = sharedPref.getBoolean("textSettingsHidden", true);
		colorSettingsHidden = sharedPref.getBoolean("colorSettingsHidden", true);
		valueSettingsHidden = sharedPref.getBoolean("valueSettingsHidden", true);
		strposSettingsHidden = sharedPref.getBoolean("strposSettingsHidden", true);
		txtposSettingsHidden = sharedPref.getBoolean("txtposSettingsHidden", true);
	}
	
	
	/**
	 * Inflates seven copies of the same frame layout (title, reset button, content slot), wires
	 * each title to toggle its section and each reset button to restore defaults, fills the
	 * content slots from the configure methods, and adds the frames in a fixed order. It is called
	 * only from refreshViews, which first empties the containers.
	 */
	private void addViews(){
		LayoutInflater li = LayoutInflater.from(context);
		View imageSettingsFrame = li.inflate(R.layout.frame_view, parentView, false);
		View textSettingsFrame = li.inflate(R.layout.frame_view, parentView, false);
		View colorSettingsFrame = li.inflate(R.layout.frame_view, parentView, false);
		View valueSettingsFrame = li.inflate(R.layout.frame_view, parentView, false);
		View textPositionSettingsFrame = li.inflate(R.layout.frame_view, parentView, false);
		View stripePositionSettingsFrame = li.inflate(R.layout.frame_view, parentView, false);
		View previewFrame = li.inflate(R.layout.frame_view, parentView, false);


		((TextView)imageSettingsFrame.findViewById(R.id.frame_text)).setText(context.getString(R.string.imageOptions));
		((TextView)textSettingsFrame.findViewById(R.id.frame_text)).setText(context.getString(R.string.textOptions));
		((TextView)colorSettingsFrame.findViewById(R.id.frame_text)).setText(context.getString(R.string.colorOptions));
		((TextView)valueSettingsFrame.findViewById(R.id.frame_text)).setText(context.getString(R.string.sizeOptions));
		((TextView)stripePositionSettingsFrame.findViewById(R.id.frame_text)).setText(context.getString(R.string.linePlace));
		((TextView)previewFrame.findViewById(R.id.frame_text)).setText(context.getString(R.string.preview));
		((TextView)textPositionSettingsFrame.findViewById(R.id.frame_text)).setText(context.getString(R.string.textPlace));

		((TextView)imageSettingsFrame.findViewById(R.id.frame_text)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipping the flag alone would not redraw. The value is written with commit so it
				// survives a restart, and the rebuild then inflates either the empty view or the
				// full section.
				imageSettingsHidden = !imageSettingsHidden;
				SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.sharedPrefKey), Context.MODE_PRIVATE);
				sharedPref.edit().putBoolean("imageSettingsHidden", imageSettingsHidden).commit();
				refreshViews();
			}
		});

		((TextView)textSettingsFrame.findViewById(R.id.frame_text)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textSettingsHidden = !textSettingsHidden;
				SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.sharedPrefKey), Context.MODE_PRIVATE);
				sharedPref.edit().putBoolean("textSettingsHidden", textSettingsHidden).commit();
				refreshViews();
			}
		});

		((TextView)colorSettingsFrame.findViewById(R.id.frame_text)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				colorSettingsHidden = !colorSettingsHidden;
				SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.sharedPrefKey), Context.MODE_PRIVATE);
				sharedPref.edit().putBoolean("colorSettingsHidden", colorSettingsHidden).commit();
				refreshViews();
			}
		});

		((TextView)valueSettingsFrame.findViewById(R.id.frame_text)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				valueSettingsHidden = !valueSettingsHidden;
				SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.sharedPrefKey), Context.MODE_PRIVATE);
				sharedPref.edit().putBoolean("valueSettingsHidden", valueSettingsHidden).commit();
				refreshViews();
			}
		});

		((TextView)stripePositionSettingsFrame.findViewById(R.id.frame_text)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				strposSettingsHidden = !strposSettingsHidden;
				SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.sharedPrefKey), Context.MODE_PRIVATE);
				sharedPref.edit().putBoolean("strposSettingsHidden", strposSettingsHidden).commit();
				refreshViews();
			}
		});

		((TextView)textPositionSettingsFrame.findViewById(R.id.frame_text)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtposSettingsHidden = !txtposSettingsHidden;
				SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.sharedPrefKey), Context.MODE_PRIVATE);
				sharedPref.edit().putBoolean("txtposSettingsHidden", txtposSettingsHidden).commit();
				refreshViews();
			}
		});

		((Button)imageSettingsFrame.findViewById(R.id.button_reset)).setTextColor(Color.rgb(143, 36, 44));
		((Button)imageSettingsFrame.findViewById(R.id.button_reset)).setEnabled(false);

		((Button)textSettingsFrame.findViewById(R.id.button_reset)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is reset to an empty string, not null, so the text section and the
				// dialog preview still treat it as set and use the text colour.
				caps.setText("");
				refreshViews();
			}
		});

		((Button)colorSettingsFrame.findViewById(R.id.button_reset)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Defaults are a red stripe with white text.
				caps.getValues().setStripeColor(Color.RED);
				caps.getValues().setTextColor(Color.WHITE);
				refreshViews();
			}
		});

		((Button)valueSettingsFrame.findViewById(R.id.button_reset)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Default sizes come from the image: a 600 px tall image gets a 100 px stripe and
				// 90 px text. Integer division drops the remainder, so a 605 px image also gets
				// 100.
				caps.getValues().setStripeHeight(caps.getImage().getHeight() / 6);
				caps.getValues().setTextSize(caps.getValues().getStripeHeight() - 10);
				refreshViews();
			}
		});

		// The size reset reads the image height, so its button is greyed and disabled until an
		// image is set; the preview and text-position buttons below get the same treatment.
		if(!caps.isImageSet()) {
			((Button)valueSettingsFrame.findViewById(R.id.button_reset)).setTextColor(Color.rgb(143, 36, 44));
			((Button)valueSettingsFrame.findViewById(R.id.button_reset)).setEnabled(false);
		}

		((Button)stripePositionSettingsFrame.findViewById(R.id.button_reset)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset puts the stripe below the image.
				caps.getValues().setStripeOnTop(false);
				refreshViews();
			}
		});
		// previewFrame

		((Button)previewFrame.findViewById(R.id.button_reset)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh rebuilds every section, which renders the preview again from the current
				// model.
				refreshViews();
			}
		});

		((Button)previewFrame.findViewById(R.id.button_reset)).setText(context.getString(R.string.refresh));

		if(!caps.isImageSet()) {
			((Button)previewFrame.findViewById(R.id.button_reset)).setTextColor(Color.rgb(143, 36, 44));
			((Button)previewFrame.findViewById(R.id.button_reset)).setEnabled(false);
		}

		((Button)textPositionSettingsFrame.findViewById(R.id.button_reset)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				caps.getValues().setTextXPositionOffset(0);
				caps.getValues().setTextYPositionOffset(0);
				refreshViews();
			}
		});

		if(!caps.isImageSet()) {
			((Button)textPositionSettingsFrame.findViewById(R.id.button_reset)).setTextColor(Color.rgb(143, 36, 44));
			((Button)textPositionSettingsFrame.findViewById(R.id.button_reset)).setEnabled(false);
		}


		((FrameLayout)imageSettingsFrame.findViewById(R.id.frame_content)).addView(configureImageSettingsView());
		((FrameLayout)textSettingsFrame.findViewById(R.id.frame_content)).addView(configureTextSettingsView());
		((FrameLayout)colorSettingsFrame.findViewById(R.id.frame_content)).addView(configureColorSettingsView());
		((FrameLayout)valueSettingsFrame.findViewById(R.id.frame_content)).addView(configureValueSettingsView());
		((FrameLayout)stripePositionSettingsFrame.findViewById(R.id.frame_content)).addView(configureStripePositionView());
		((FrameLayout)textPositionSettingsFrame.findViewById(R.id.frame_content)).addView(configureTextPositionView());
		

		// The loading view is inserted at index 0 so it sits above every frame while a rotation
		// runs.
		if(loadingImage){
			View loadingScreen = li.inflate(R.layout.loading_view, parentView, false);
			parentView.addView(loadingScreen, 0);
		}
		
		// Frames are added in display order, with the ad view placed between the text and colour
		// sections.
		parentView.addView(imageSettingsFrame);
		parentView.addView(textSettingsFrame);
		// The ad view belongs to the activity and outlives rebuilds. removeAllViews on the parent
		// detaches it, so its parent is null again and it is re-added; a view still attached
		// elsewhere is skipped, because Android rejects adding a view that already has a parent.
		if(SingleImageCapsActivity.mAdView.getParent() == null && !adsRemoved)
			parentView.addView(SingleImageCapsActivity.mAdView);
		parentView.addView(colorSettingsFrame);
		parentView.addView(valueSettingsFrame);
		parentView.addView(stripePositionSettingsFrame);
		parentView.addView(textPositionSettingsFrame);
		// In landscape the preview frame lives in the separate container, which refreshViews also
		// empties before this runs.
		if(landspace_mode){
			configurePreviewView((FrameLayout) previewFrame.findViewById(R.id.frame_content));
			preview_in_landspace.addView(previewFrame);
		}else{
			configurePreviewView((FrameLayout) previewFrame.findViewById(R.id.frame_content));
			parentView.addView(previewFrame);
		}
		
	}
	
	private boolean imageSettingsHidden = true;
	/**
	 * Returns an empty placeholder when collapsed. Otherwise it returns a view with the thumbnail,
	 * the size text, and change, edit and rotate buttons, plus a source-choice dialog that is
	 * built here and shown by the change button.
	 */
	private View configureImageSettingsView(){
		View imageSettings = null;
		if(imageSettingsHidden){
			LayoutInflater li = LayoutInflater.from(context);
			imageSettings = li.inflate(R.layout.empty_view, parentView, false);
		}else{

			// List order fixes the indexes the click handler switches on: 0 is the gallery, 1 the
			// camera.
			String[] sourceList = new String[] {
					context.getString(R.string.gallery),
					context.getString(R.string.camera)
			};

			AlertDialog.Builder imageSource = new AlertDialog.Builder(context);
			imageSource.setTitle(context.getString(R.string.didNotChoseSource))
					.setItems(sourceList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0: {
									// ACTION_GET_CONTENT with an image MIME type lets any app that
									// offers images answer; the result arrives in the activity
									// under the gallery request code.
									Intent intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
									intentGallery.setType("image/*");
									intentGallery.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									((Activity) context).startActivityForResult(intentGallery, REQUEST_CODE_PICK_IMAGE_FROM_GALLERY);

									break;
								}
								case 1: {
									// The camera writes into a file this app names, so the temp
									// folder must exist and the file be created before the intent
									// is sent; a failure here shows the error toast and sends
									// nothing.
									File dir = new File(TEMP_FILE_PATH);
									if (!dir.exists()) {
										dir.mkdirs();
									}
									File temp;
									try {
										// EXTRA_OUTPUT tells the camera app to store the picture
										// at this file Uri, where rotation and the editor later
										// read it.
										temp = new File(TEMP_FILE_PATH + File.separator + "temp.cyt");
										temp.createNewFile();
										Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										intentCamera.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(temp));
										((Activity) context).startActivityForResult(intentCamera, REQUEST_CODE_PICK_IMAGE_FROM_CAMERA);
									} catch (IOException e) {
										Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
									}

									break;
								}
							}
						}
					});

			LayoutInflater li = LayoutInflater.from(context);
			imageSettings = li.inflate(R.layout.single_caps_image, parentView, false);

			ImageView imageThumbnail = (ImageView)imageSettings.findViewById(R.id.image_thumbnail);
			TextView textImageInfo = (TextView)imageSettings.findViewById(R.id.text_image_info);
			Button change_image = (Button)imageSettings.findViewById(R.id.btn_change_image);
			Button edit_image = (Button)imageSettings.findViewById(R.id.btn_edit_image);
			Button rotate_left = (Button)imageSettings.findViewById(R.id.button_turn_left);
			Button rotate_right = (Button)imageSettings.findViewById(R.id.button_turn_right);

			// While a rotation runs, every button that would touch the image is disabled, so a
			// second rotation or an edit cannot start on the recycled bitmap.
			if(loadingImage) {
				change_image.setEnabled(false);
				rotate_left.setEnabled(false);
				rotate_right.setEnabled(false);
				edit_image.setEnabled(false);
			}

			// With no image only the change button stays usable, relabelled to ask for a first
			// picture.
			if(!caps.isImageSet()) {
				imageThumbnail.setImageResource(R.drawable.x);
				textImageInfo.setText(context.getString(R.string.choseOne));
				change_image.setText(context.getString(R.string.choosePicture));

				rotate_left.setEnabled(false);
				rotate_right.setEnabled(false);
				edit_image.setEnabled(false);
			}else{
				// The thumbnail and the width and height text both come from the model's bitmap.
				imageThumbnail.setImageBitmap(getThumbnail(caps));
				textImageInfo.setText(context.getString(R.string.width) + caps.getImage().getWidth() + " \n" + context.getString(R.string.height) + caps.getImage().getHeight());
			}
			change_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imageSource.show();
				}
			});

			edit_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The advanced editor is handed the temp file path, not the bitmap, so it
					// works on whatever was last written there.
					Intent i = new Intent(context, AdvancedEditActivity.class);
					i.putExtra(AdvancedEditActivity.EXTRA_IMAGE_TO_EDIT, TEMP_FILE_PATH + File.separator + "temp.cyt");
					refreshImageOnResume = true;
					((Activity)context).startActivity(i);
				}
			});

			rotate_left.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The flag is set and the screen rebuilt before the thread starts, so the
					// loading view and disabled buttons are already showing while the bitmap work
					// runs.
					setLoadingImage(true);
					refreshViews();
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// -90 degrees is the opposite turn to the right-hand button's 90.
							Matrix m = new Matrix();
							m.postRotate(-90);
							// Both bitmaps are recycled first to free memory for the new one; the
							// rotation then starts from the file, not from the recycled pixels.
							caps.getImage().recycle();
							caps_preview_bitmap.recycle();
							try {
								// The source rectangle is the model's stored width and height,
								// which must fit inside the decoded file or createBitmap throws.
								// With the matrix the result swaps sides, so 400 by 300 becomes
								// 300 by 400.
								caps.setImage(Bitmap.createBitmap(BitmapFactory.decodeFile((multiImageRequest ? multiImageRequestedPath : TEMP_FILE_PATH) + File.separator + "temp.cyt"), 0, 0, caps.getImage_width(), caps.getImage_height(), m, true));
								// Writing the rotated image back over the same file keeps the file
								// in step with the model, so two left turns give a half turn and
								// the editor sees the new orientation.
								FileOutputStream stream = new FileOutputStream(
										(multiImageRequest ? multiImageRequestedPath : TEMP_FILE_PATH) + File.separator + "temp.cyt");
								caps.getImage().compress(
										Bitmap.CompressFormat.PNG, 100, stream);
								stream.close();
							} catch (IOException e) {
								((Activity)context).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// Toasts need the UI thread, so the worker posts this one
										// there; the activity is then finished.
										Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
									}
								});
								((Activity)context).finish();
							}catch (OutOfMemoryError e1){
								// The recycled image can't be shown again, so the caps has none.
								caps.setImageSet(false);
								((Activity)context).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										
										// The dialog asks the user for a smaller image, shown from
										// the UI thread for the same reason.
										AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
										errorDialog.setTitle(context.getString(R.string.error))
											.setMessage(context.getString(R.string.shrinkImage)).show();
									}
								});
							}
							
							((Activity)context).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// This runs after success and after both failure paths,
									// clearing the flag and rebuilding so the buttons come back
									// and the preview renders again.
									setLoadingImage(false);
									refreshViews();
								}
							});
							
						}
					}).start();
				}
			});

			// Mirror of the left rotation with +90 degrees; the same file, recycling and failure
			// handling apply.
			rotate_right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setLoadingImage(true);
					refreshViews();
					new Thread(new Runnable() {

						@Override
						public void run() {
							Matrix m = new Matrix();
							m.postRotate(90);
							caps.getImage().recycle();
							caps_preview_bitmap.recycle();
							try {
								caps.setImage(Bitmap.createBitmap(BitmapFactory.decodeFile((multiImageRequest ? multiImageRequestedPath : TEMP_FILE_PATH) + File.separator + "temp.cyt"), 0, 0, caps.getImage_width(), caps.getImage_height(), m, true));
								FileOutputStream stream = new FileOutputStream(
										(multiImageRequest ? multiImageRequestedPath : TEMP_FILE_PATH) + File.separator + "temp.cyt");
								caps.getImage().compress(Bitmap.CompressFormat.PNG, 100, stream);
								stream.close();
							} catch (IOException e) {
								((Activity)context).runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
									}
								});
								((Activity)context).finish();
							}catch (OutOfMemoryError e1){
								// The recycled image can't be shown again, so the caps has none.
								caps.setImageSet(false);
								((Activity)context).runOnUiThread(new Runnable() {

									@Override
									public void run() {

										AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
										errorDialog.setTitle(context.getString(R.string.error))
											.setMessage(context.getString(R.string.shrinkImage)).show();
									}
								});
							}

							((Activity)context).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									setLoadingImage(false);
									refreshViews();
								}
							});

						}
					}).start();
				}
			});

		}
		return imageSettings;
	}
	
	private boolean textSettingsHidden = true;
	/** The font list's position of the caps' typeface: 0 device default, 1 Arial, 2 Comic Sans. */
	private int typefacePosition = 0;
	/**
	 * Builds the text section and two dialog views, one for editing the text and one for font and
	 * alignment. The dialogs are created on click, but their content views live only until the
	 * next rebuild.
	 */
	private View configureTextSettingsView(){
		View textSettings = null;
		if(textSettingsHidden){
			LayoutInflater li = LayoutInflater.from(context);
			textSettings = li.inflate(R.layout.empty_view, parentView, false);
		}else{
			
			// Order must match the position checks in the spinner listener: the device default
			// first, then the two asset fonts.
			ArrayList<String> typeface_list = new ArrayList<String>();
					
			typeface_list.add(context.getString(R.string.deviceDefault));
			typeface_list.add(context.getString(R.string.arial));
			typeface_list.add(context.getString(R.string.comicSans));
			
			
			LayoutInflater li = LayoutInflater.from(context);
			textSettings = li.inflate(R.layout.single_image_text, parentView, false);
			
			
			// Both dialog views are inflated once per rebuild and reused if the same button is
			// pressed again before a rebuild happens.
			final View dialog_set_text = li.inflate(R.layout.dialog_set_text_view, parentView, false);
			final View dialog_set_typeface = li.inflate(R.layout.dialog_text_typeface, parentView, false);

			final Spinner typeface_selector = (Spinner)dialog_set_typeface.findViewById(R.id.spinner_change_typeface);
			TypeFaceSelectSpinnerAdapter adapter = new TypeFaceSelectSpinnerAdapter(context, R.layout.textview_spinner, typeface_list);

			final TextView text_preview_typeface = (TextView)dialog_set_typeface.findViewById(R.id.text_preview_typeface);
			final ImageView align_center = (ImageView)dialog_set_typeface.findViewById(R.id.text_format_align_center);
			final ImageView align_left = (ImageView)dialog_set_typeface.findViewById(R.id.text_format_align_left);
			final ImageView align_right = (ImageView)dialog_set_typeface.findViewById(R.id.text_format_align_right);

			final EditText edit_caps_text = (EditText)dialog_set_text.findViewById(R.id.edit_text_change_text);
			
			// The font preview sits on the stripe colour and uses the text colour, so it looks
			// like the finished stripe; with no text it stays blank in grey.
			text_preview_typeface.setBackgroundColor(caps.getValues().getStripeColor());

			if(caps.getText() != null) {
				text_preview_typeface.setText(caps.getText());
				text_preview_typeface.setTextColor(caps.getValues().getTextColor());
			}else{
				text_preview_typeface.setText("");
				text_preview_typeface.setTextColor(Color.GRAY);
			}


			// The current alignment's icon gets the highlight colour and the other two white; if
			// none of the three matches, all keep their layout defaults.
			if(caps.getText_alignment() == Paint.Align.LEFT){
				align_left.setBackgroundColor(Color.rgb(0, 96, 112));
				align_center.setBackgroundColor(Color.WHITE);
				align_right.setBackgroundColor(Color.WHITE);
			}else if(caps.getText_alignment() == Paint.Align.CENTER){
				align_left.setBackgroundColor(Color.WHITE);
				align_center.setBackgroundColor(Color.rgb(0, 96, 112));
				align_right.setBackgroundColor(Color.WHITE);

			}else if(caps.getText_alignment() == Paint.Align.RIGHT){
				align_left.setBackgroundColor(Color.WHITE);
				align_center.setBackgroundColor(Color.WHITE);
				align_right.setBackgroundColor(Color.rgb(0, 96, 112));
			}

			// Alignment is written to the model as soon as an icon is tapped, so the font dialog's
			// Cancel does not undo it; inside the dialog only the preview's gravity follows the
			// choice.
			align_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					align_left.setBackgroundColor(Color.rgb(0, 96, 112));
					align_center.setBackgroundColor(Color.WHITE);
					align_right.setBackgroundColor(Color.WHITE);
					caps.setText_alignment(Paint.Align.LEFT);

					text_preview_typeface.setGravity(Gravity.LEFT);
				}
			});

			align_center.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					align_left.setBackgroundColor(Color.WHITE);
					align_center.setBackgroundColor(Color.rgb(0, 96, 112));
					align_right.setBackgroundColor(Color.WHITE);
					caps.setText_alignment(Paint.Align.CENTER);

					text_preview_typeface.setGravity(Gravity.CENTER);
				}
			});

			align_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					align_left.setBackgroundColor(Color.WHITE);
					align_center.setBackgroundColor(Color.WHITE);
					align_right.setBackgroundColor(Color.rgb(0, 96, 112));
					caps.setText_alignment(Paint.Align.RIGHT);

					text_preview_typeface.setGravity(Gravity.RIGHT);
				}
			});

			adapter.setDropDownViewResource(R.layout.textview_spinner);
			typeface_selector.setAdapter(adapter);
			// The list starts at the font the caps has, so OK without a choice keeps it.
			typeface_selector.setSelection(typefacePosition);
			typeface_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// 0: device default, 1: Arial, 2: Comic Sans
					if(position == 0){
						// Position 0 builds a normal-style typeface from the system default
						// family; positions 1 and 2 load bundled TTF files from the app's assets.
						text_preview_typeface.setTypeface(Typeface.create("", Typeface.NORMAL));
					}else if(position == 1){
						text_preview_typeface.setTypeface(Typeface.createFromAsset(context.getAssets(), "trarial.ttf"));
					}else if(position == 2){
						text_preview_typeface.setTypeface(Typeface.createFromAsset(context.getAssets(), "comic.ttf"));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});


			TextView caps_text = (TextView)textSettings.findViewById(R.id.txt_caps_text);
			Button change = (Button)textSettings.findViewById(R.id.btn_change_text);
			Button change_typeface = (Button)textSettings.findViewById(R.id.btn_change_typeface);

			// A null text leaves the dialog's edit box empty; any other text, even an empty
			// string, is shown in black and copied into the box.
			if(caps.getText() == null){
				caps_text.setText("");
				caps_text.setTextColor(Color.GRAY);
			}else {
				edit_caps_text.setText(caps.getText());
				caps_text.setText(caps.getText());
				caps_text.setTextColor(Color.BLACK);
			}

			change.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

					// A view can sit in only one dialog at a time, so while a dialog still holds
					// this one another press does nothing; OK, Cancel and back all rebuild, which
					// supplies a fresh view.
					if(dialog_set_text.getParent() == null) {
						dialogBuilder.setView(dialog_set_text)
								.setTitle(context.getString(R.string.changeText))
								.setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										EditText text = (EditText) dialog_set_text.findViewById(R.id.edit_text_change_text);
										// The model takes the text as typed, including line
										// breaks, which the renderers split into separate lines.
										caps.setText(text.getText().toString());
										// Line breaks only trigger a warning about alignment; the
										// text is kept as entered.
										if (text.getText().toString().contains("\n")) {
											new AlertDialog.Builder(context)
													.setTitle(context.getString(R.string.warning))
													.setMessage(context.getString(R.string.alignText))
													.show();
										}
										refreshViews();
									}
								})
								.setCancelable(true)
								.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										refreshViews();
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										refreshViews();
									}
								})
								.show();
					}
				}
			});

			change_typeface.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
					dialogBuilder.setTitle(context.getString(R.string.chooseFont))
					.setView(dialog_set_typeface)
					.setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The model takes the exact Typeface shown in the preview, and
									// the spinner index is stored so the next rebuild opens the
									// list at the same font.
									caps.setTypeface(text_preview_typeface.getTypeface());
									typefacePosition = typeface_selector.getSelectedItemPosition();
									refreshViews();
								}
							})
					.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							refreshViews();
						}
					})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									refreshViews();
								}
							})
							.show();

				}
			});
		}
		return textSettings;
	}
	
	
	private boolean colorSettingsHidden = true;
	/**
	 * Shows two swatches in the current colours; each button opens the shared picker with a
	 * listener that writes the matching model colour.
	 */
	private View configureColorSettingsView(){
		View colorSettings = null;
		if(colorSettingsHidden){
			LayoutInflater li = LayoutInflater.from(context);
			colorSettings = li.inflate(R.layout.empty_view, parentView, false);
		}else{
			
			LayoutInflater li = LayoutInflater.from(context);
			colorSettings = li.inflate(R.layout.single_caps_text_colors, parentView, false);
			
			final TextView displayStripeColor = (TextView)colorSettings.findViewById(R.id.display_stripe_color);
			final TextView displayTextColor = (TextView)colorSettings.findViewById(R.id.display_text_color);
			Button changeStripeColor = (Button)colorSettings.findViewById(R.id.btn_change_stripe_color);
			Button changeTextColor = (Button)colorSettings.findViewById(R.id.btn_change_text_color);
			
			
			displayStripeColor.setBackgroundColor(caps.getValues().getStripeColor());
			displayTextColor.setBackgroundColor(caps.getValues().getTextColor());
			
			displayStripeColor.setText(context.getString(R.string.lineColor));
			displayTextColor.setText(context.getString(R.string.textColor));

			
			// Each label is drawn in the inverse of its swatch so it stays readable: a red swatch
			// (255, 0, 0) gets cyan text (0, 255, 255). Alpha is not part of the inversion.
			displayStripeColor.setTextColor(Color.rgb(255 - Color.red(caps.getValues().getStripeColor()), 255 - Color.green(caps.getValues().getStripeColor()), 255 - Color.blue(caps.getValues().getStripeColor())));
			displayTextColor.setTextColor(Color.rgb(255 - Color.red(caps.getValues().getTextColor()), 255 - Color.green(caps.getValues().getTextColor()), 255 - Color.blue(caps.getValues().getTextColor())));
			
			
			changeStripeColor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker starts from the model's colour, so OK without moving a bar keeps
					// its red, green and blue.
					showColorPickerDialog(caps.getValues().getStripeColor(), stripeColorPickListener);
				}
			});
			
			changeTextColor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showColorPickerDialog(caps.getValues().getTextColor(), textColorPickListener);
				}
			});
			
		}
		return colorSettings;
	}
	
	private boolean valueSettingsHidden = true;
	/**
	 * The dialogs here render a preview from the image, so without one the section is only a
	 * message asking the user to choose an image first.
	 */
	private View configureValueSettingsView(){
		View valueSettings = null;
		if(valueSettingsHidden){
			LayoutInflater li = LayoutInflater.from(context);
			valueSettings = li.inflate(R.layout.empty_view, parentView, false);
		}else{
			LayoutInflater li = LayoutInflater.from(context);
			if(caps.isImageSet()) {
				valueSettings = li.inflate(R.layout.single_caps_values, parentView, false);
				// One dialog view serves both the stripe-height and text-size dialogs; each press
				// looks up its seek bar, text box and preview inside it and attaches its own
				// listeners.
				View setValueDialogView = li.inflate(R.layout.dialog_set_value, parentView, false);

				final AlertDialog.Builder setValueDialog = new AlertDialog.Builder(context);

				TextView text_stripe_height = (TextView) valueSettings.findViewById(R.id.txt_stripe_height);
				TextView text_text_size = (TextView) valueSettings.findViewById(R.id.txt_text_size);
				Button change_stripe_height = (Button) valueSettings.findViewById(R.id.btn_change_stripe_height);
				Button change_text_size = (Button) valueSettings.findViewById(R.id.btn_change_text_size);

				// During a rotation the image is recycled, so both size buttons are disabled.
				if(isLoadingImage()) {
					change_stripe_height.setEnabled(false);
					change_text_size.setEnabled(false);
				}

				text_stripe_height.setText(context.getString(R.string.lineHeight) + caps.getValues().getStripeHeight());
				text_text_size.setText(context.getString(R.string.textSize) + caps.getValues().getTextSize());

				change_stripe_height.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The value before editing is kept so Cancel and back can restore it,
						// because the seek bar and the text box write into the model live.
						final int firstValue = caps.getValues().getStripeHeight();

						final ImageView image_preview;
						final EditText edit_value;
						final SeekBar seek_bar_edit_value;

						seek_bar_edit_value = (SeekBar) setValueDialogView.findViewById(R.id.seek_bar_edit_value);
						image_preview = (ImageView) setValueDialogView.findViewById(R.id.image_preview);
						edit_value = (EditText) setValueDialogView.findViewById(R.id.edit_value);

						// Both controls start at the current value, and the preview is drawn once
						// before any change.
						seek_bar_edit_value.setProgress(caps.getValues().getStripeHeight());
						edit_value.setText(String.valueOf(caps.getValues().getStripeHeight()));

						refreshDialogPreview(image_preview);

						seek_bar_edit_value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only moves made by the user are written back, so the setProgress
								// calls from the text watcher do not loop back into the model
								// here.
								if (fromUser) {
									caps.getValues().setStripeHeight(progress);
									edit_value.setText(String.valueOf(progress));
								}
							}
						});

						edit_value.addTextChangedListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								if (s.length() > 0) {
									// The focus check limits this to typing into the box; text the
									// seek bar writes is parsed only if the box happens to hold
									// focus, and then it sets the same value. An empty box is
									// ignored, so the last value stays in the model.
									if (edit_value.hasFocus()) {


										caps.getValues().setStripeHeight(Integer.valueOf(s.toString()));
										seek_bar_edit_value.setProgress(Integer.valueOf(s.toString()));


										// The redraw is posted rather than run here, so it happens
										// after this watcher call returns and the seek bar has
										// moved.
										dialog_preview_loader.post(new Runnable() {
											@Override
											public void run() {
												refreshDialogPreview(image_preview);
											}
										});

									}
								}
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void afterTextChanged(Editable s) {

							}
						});

						setValueDialog.setTitle(context.getString(R.string.changeLineHeight))
								.setView(setValueDialogView)
								.setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										refreshViews();
									}
								})
								.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cancel puts the saved value back before rebuilding,
										// undoing every live change made in the dialog.
										caps.getValues().setStripeHeight(firstValue);
										refreshViews();
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										// Dismissing with back counts as cancel and restores the
										// value the same way.
										caps.getValues().setStripeHeight(firstValue);
										refreshViews();
									}
								}).show();
					}
				});

				change_text_size.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The text-size dialog repeats the stripe-height flow on the text size,
						// with the same live writes and the same restore on Cancel or back.
						final int firstValue = caps.getValues().getTextSize();

						final ImageView image_preview;
						final EditText edit_value;
						final SeekBar seek_bar_edit_value;

						seek_bar_edit_value = (SeekBar) setValueDialogView.findViewById(R.id.seek_bar_edit_value);
						image_preview = (ImageView) setValueDialogView.findViewById(R.id.image_preview);
						edit_value = (EditText) setValueDialogView.findViewById(R.id.edit_value);

						seek_bar_edit_value.setProgress(caps.getValues().getTextSize());
						edit_value.setText(String.valueOf(caps.getValues().getTextSize()));

						refreshDialogPreview(image_preview);

						seek_bar_edit_value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser) {
									caps.getValues().setTextSize(progress);
									edit_value.setText(String.valueOf(progress));
								}
							}
						});

						edit_value.addTextChangedListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								if (s.length() > 0) {
									if (edit_value.hasFocus()) {


										caps.getValues().setTextSize(Integer.valueOf(s.toString()));
										seek_bar_edit_value.setProgress(Integer.valueOf(s.toString()));


										dialog_preview_loader.post(new Runnable() {
											@Override
											public void run() {
												refreshDialogPreview(image_preview);
											}
										});

									}
								}
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void afterTextChanged(Editable s) {

							}
						});

						setValueDialog.setTitle(context.getString(R.string.changeTextSize))
								.setView(setValueDialogView)
								.setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										refreshViews();
									}
								})
								.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										caps.getValues().setTextSize(firstValue);
										refreshViews();
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										caps.getValues().setTextSize(firstValue);
										refreshViews();
									}
								}).show();
					}
				});
			}else{
				// Without an image the section is a plain message view built in code.
				valueSettings = new TextView(context);
				((TextView)valueSettings).setText(context.getString(R.string.chooseImageFirst));
			}
		}
		return valueSettings;
	}
	
	private boolean strposSettingsHidden = true;
	/**
	 * The toggle shows yes in green when the stripe is on top and no in red otherwise; pressing it
	 * flips the flag and rebuilds.
	 */
	private View configureStripePositionView(){
		View view = null;
		if(strposSettingsHidden){
			LayoutInflater li = LayoutInflater.from(context);
			view = li.inflate(R.layout.empty_view, parentView, false);
		}else{
			LayoutInflater li = LayoutInflater.from(context);
			RelativeLayout layout = (RelativeLayout)li.inflate(R.layout.single_caps_stripe_pos, parentView, false);
			view = layout;
			
			Button btnToggleStripePos =  (Button)layout.findViewById(R.id.toggleStripePos);
			
			if(caps.getValues().isStripeOnTop()) {
				btnToggleStripePos.setText(context.getString(R.string.yes));
				btnToggleStripePos.setTextColor(Color.GREEN);
				btnToggleStripePos.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click already runs on the UI thread, so runOnUiThread calls
						// refreshViews at once.
						caps.getValues().setStripeOnTop(false);
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshViews();
							}
						});
						
					}
				});
			}
			else {
				btnToggleStripePos.setText(context.getString(R.string.no));
				btnToggleStripePos.setTextColor(Color.RED);
				btnToggleStripePos.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						caps.getValues().setStripeOnTop(true);
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshViews();
							}
						});
					}
				});
			}
		}
		return view;
	}
	
	private boolean txtposSettingsHidden = true;
	/**
	 * Shows the current X and Y offsets and a button that opens a dialog with a preview, two seek
	 * bars and two number boxes; like the size section, it needs an image.
	 */
	private View configureTextPositionView(){
		View view = null;
		if(txtposSettingsHidden){
			LayoutInflater li = LayoutInflater.from(context);
			view = li.inflate(R.layout.empty_view, parentView, false);
		}else{
			if(caps.isImageSet()) {
				LayoutInflater li = LayoutInflater.from(context);
				AlertDialog.Builder dialogTextPosition = new AlertDialog.Builder(context);
				RelativeLayout layout = (RelativeLayout) li.inflate(R.layout.single_caps_text_position, parentView, false);


				view = layout;

				// The dialog view is inflated once per rebuild and reused by repeated presses of
				// the button.
				RelativeLayout dialogTextPositionView = (RelativeLayout) li.inflate(R.layout.dialog_text_positioning, parentView, false);

				TextView textPositionDifference = (TextView) layout.findViewById(R.id.text_position_change);
				Button buttonPositionChange = (Button) layout.findViewById(R.id.button_change_text_position);


				final ImageView imagePreviewTextPosition = (ImageView) dialogTextPositionView.findViewById(R.id.image_preview_text_pos);
				final SeekBar horizontalSeekBar = (SeekBar) dialogTextPositionView.findViewById(R.id.horizontal_adjust_text);
				final VerticalSeekBar verticalSeekBar = (VerticalSeekBar) dialogTextPositionView.findViewById(R.id.vertical_adjust_text);
				final EditText horizontalEditText = (EditText) dialogTextPositionView.findViewById(R.id.horizontal_adjust_edit_text);
				final EditText verticalEditText = (EditText) dialogTextPositionView.findViewById(R.id.vertical_adjust_edit_text);


				// Offsets are shown in full-image pixels, as the model stores them.
				textPositionDifference.setText(context.getString(R.string.horizontalChange)
						+ caps.getValues().getTextXPositionOffset() + "\n" + context.getString(R.string.verticalChange) + caps.getValues().getTextYPositionOffset());

				buttonPositionChange.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The starting offsets are kept so Cancel and back can restore them,
						// because all four controls write the model live.
						final int firstXValue = caps.getValues().getTextXPositionOffset();
						final int firstYValue = caps.getValues().getTextYPositionOffset();

						refreshDialogPreview(imagePreviewTextPosition);

						// Seek bars cannot go negative, so offsets are shifted by 999: offset -50
						// is progress 949, and offset 0 is 999. The vertical bar runs the other
						// way (offset = 999 - progress).
						horizontalSeekBar.setProgress(firstXValue + 999);
						verticalSeekBar.setProgress(999 - firstYValue);

						horizontalEditText.setText(String.valueOf(firstXValue));
						verticalEditText.setText(String.valueOf(firstYValue));


						horizontalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// A drag writes the offset and echoes it to the box: progress 1029
								// means 30 px to the right.
								if (fromUser) {
									caps.getValues().setTextXPositionOffset(progress - 999);
									horizontalEditText.setText(String.valueOf(progress - 999));
								}

								// The redraw is posted on every change, made by the user or not,
								// so typing in the box also redraws through the setProgress it
								// triggers.
								dialog_preview_loader.post(new Runnable() {
									@Override
									public void run() {
										refreshDialogPreview(imagePreviewTextPosition);
									}
								});


							}
						});


						verticalSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChanged() {

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// No redraw is posted here; writing the box fires its watcher,
								// which stores the same offset and posts the redraw.
								if (fromUser) {
									caps.getValues().setTextYPositionOffset(999 - progress);
									verticalEditText.setText(String.valueOf(999 - progress));
								}
							}
						});


						horizontalEditText.addTextChangedListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								try {
									// parseInt throws on an empty box or a lone minus sign; the
									// exception is printed and the model keeps its last offset.
									int i = Integer.parseInt(s.toString());
									// The bar is moved before the model is written, and that order
									// works because the redraw it triggers is posted and runs
									// after the next line stores the offset.
									horizontalSeekBar.setProgress(i + 999);
									caps.getValues().setTextXPositionOffset(i);
								}catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void afterTextChanged(Editable s) {

							}
						});

						verticalEditText.addTextChangedListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								try {
									int i = Integer.parseInt(s.toString());
									// Typing -50 puts the bar at 1049, matching the 999 - progress
									// rule used when dragging.
									verticalSeekBar.setProgress(-i + 999);
									caps.getValues().setTextYPositionOffset(i);

									dialog_preview_loader.post(new Runnable() {
										@Override
										public void run() {
											refreshDialogPreview(imagePreviewTextPosition);
										}
									});
								}catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void afterTextChanged(Editable s) {

							}
						});

						dialogTextPosition.setTitle(context.getString(R.string.changeTextLocation))
								.setView(dialogTextPositionView)
								.setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										refreshViews();
									}
								})
								.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Both offsets go back to their starting values before the
										// rebuild.
										caps.getValues().setTextXPositionOffset(firstXValue);
										caps.getValues().setTextYPositionOffset(firstYValue);
										refreshViews();
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										caps.getValues().setTextXPositionOffset(firstXValue);
										caps.getValues().setTextYPositionOffset(firstYValue);
										refreshViews();
									}
								}).show();

					}
				});
			}else{
				TextView error = new TextView(context);
				error.setText(context.getString(R.string.chooseImageFirst));
				view = error;
			}
		}
		return view;
	}

	
	/**
	 * Last rendered full preview, kept between rebuilds so the save paths can write it and so it
	 * can be recycled before the next render.
	 */
	Bitmap caps_preview_bitmap = null;
	
	/**
	 * Fills the preview frame: a spinner first, then a posted task renders the model, shows either
	 * the result or a placeholder, and wires the save button.
	 */
	private void configurePreviewView(FrameLayout layout){
		LayoutInflater li = LayoutInflater.from(context);
		final LinearLayout caps_preview = (LinearLayout)li.inflate(R.layout.single_caps_preview, parentView, false);
		ImageView caps_preview_image_view = (ImageView)caps_preview.findViewById(R.id.single_caps_preview);
		TextView caps_preview_text = (TextView)caps_preview.findViewById(R.id.text_preview_info);
		Button caps_preview_save = (Button)caps_preview.findViewById(R.id.button_save);

		// In multi-image mode the button says "add", since pressing it hands the image back.
		if(multiImageRequest)
			caps_preview_save.setText(context.getString(R.string.add));

		// The spinner shows only until the posted task replaces the frame's content.
		if(caps.isImageSet()) {
			ProgressBar progress = new ProgressBar(context);
			progress.setIndeterminate(true);
			layout.addView(progress);
		}
		// Posting lets addViews finish and the frame appear before the render runs on the same
		// thread.
		image_loader.post(new Runnable() {
			@Override
			public void run() {
				// Each render starts again at full size (sampleSize 1), and the old preview is
				// recycled first to free its memory; during a rotation nothing is rendered.
				if(caps.isImageSet() && !loadingImage) {
					sampleSize = 1;
					if (caps_preview_bitmap != null)
						caps_preview_bitmap.recycle();
					caps_preview_bitmap = getPreview();
				}

				// A null or recycled preview, or a rotation in progress, shows the placeholder and
				// disables saving.
				if(caps_preview_bitmap == null || loadingImage || caps_preview_bitmap.isRecycled()){
					((Activity)context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							caps_preview_image_view.setImageResource(R.drawable.x);
							caps_preview_text.setText(context.getString(R.string.photoNotFound));
							caps_preview_save.setEnabled(false);
							layout.removeAllViews();
							layout.addView(caps_preview);
						}
					});
				}else{
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							caps_preview_image_view.setImageBitmap(caps_preview_bitmap);
							// A sampleSize above 1 means getPreview ran out of memory at least
							// once; the message includes the factor it settled on, such as 4.
							if(sampleSize == 1)
								caps_preview_text.setText(context.getString(R.string.previewReloaded));
							else
								caps_preview_text.setText(context.getString(R.string.notEnoughMemory)
										+ context.getString(R.string.capsQuality)
										+ sampleSize + context.getString(R.string.timesLessened));

							// Pressing save disables the button and shows a wait label; the
							// rebuild after a save brings it back.
							caps_preview_save.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The choice dialog has to be shown on the UI thread, so this
									// thread posts it back there; the multi-image path writes its
									// file on this thread instead.
									new Thread(new Runnable() {
										@Override
										public void run() {

											try {
											if(multiImageRequest){
												returnImageAndFinish();
											}else {
												((Activity) context).runOnUiThread(new Runnable() {

													@Override
													public void run() {
														String[] actions = new String[]{
																context.getString(R.string.saveAutomatically),
																context.getString(R.string.chooseDestination)
														};
														AlertDialog.Builder alert = new AlertDialog.Builder(context);
														alert.setTitle(context.getString(R.string.whatToDo)).setItems(actions, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {

																// Index 0 saves automatically to a public folder,
																// index 1 goes through SaveActivity, and any other
																// index throws.
																if (which == 0) {
																	image_loader.post(new Runnable() {
																		@Override
																		public void run() {
																			boolean saved = false;
																			try {
																				// Files go into a fixed folder at the root of
																				// external storage, created if needed, under a
																				// timestamp name.
																				File dir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Capsler");
																				dir.mkdirs();
																				File tempFile = new File(dir.getPath() + File.separator + generateName());
																				if (!tempFile.exists()) {
																					tempFile.createNewFile();
																				}
																				FileOutputStream outputStream = new FileOutputStream(tempFile);
																				// What is written is the preview bitmap, at whatever
																				// sampleSize it was rendered with.
																				if (caps_preview_bitmap != null) {
																					caps_preview_bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
																				} else {
																					sampleSize = 1;
																					boolean error = false;
																					while(error){
																						try {
																							caps.toBitmap(sampleSize).compress(Bitmap.CompressFormat.PNG, 100, outputStream);
																							error = false;
																						}catch (OutOfMemoryError e){
																							sampleSize *= 2;
																							error = true;
																						}
																					}
																				}
																				outputStream.close();
																				// Counted as an automatic save; the SaveActivity
																				// path passes false.
																				StatisticsHelper.onSingleImageCapsSaved(context, true);

																				// The broadcast asks the media scanner to index the
																				// new file so gallery apps can list it.
																				Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
																				Uri content = Uri.fromFile(tempFile);
																				mediaScannerIntent.setData(content);

																				context.sendBroadcast(mediaScannerIntent);
																				saved = true;
																			} catch (FileNotFoundException e) {
																				e.printStackTrace();
																			} catch (IOException e) {
																				e.printStackTrace();
																			}

																			// The outcome picks the toast text, and the toast is
																			// shown on the UI thread, followed by a rebuild that
																			// brings the save button back.
																			final int message = saved ? R.string.savedSuccessfully : R.string.error;
																			((Activity) context).runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT).show();
																					refreshViews();
																				}
																			});
																		}
																	});
																} else if (which == 1) {
																	image_loader.post(new Runnable() {
																		@Override
																		public void run() {
																			boolean failed = false;
																			try {
																				// An IOException while writing the temp preview
																				// shows an error toast; in both cases the screen is
																				// rebuilt.
																				saveCapsActivityStart();
																			} catch (IOException e) {
																				e.printStackTrace();
																				failed = true;
																			}

																			final boolean showError = failed;
																			((Activity) context).runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					if (showError)
																						Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
																					refreshViews();
																				}
																			});
																		}
																	});
																} else {
																	throw new UnsupportedOperationException();
																}
															}
														}).show();
													}
												});
											}
											}catch(IOException e){
												e.printStackTrace();
												// The result could not be written: the user is told and the save button comes back.
												((Activity) context).runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
														refreshViews();
													}
												});
											}

										}
									}).start();

									((Button)v).setText(context.getString(R.string.pleaseWait));
									((Button)v).setEnabled(false);
								}
							});
							layout.removeAllViews();
							layout.addView(caps_preview);
							
						}
					});
				}
			}
		});
		
	}
	/**
	 * Writes the preview as PNG to a temp file and starts SaveActivity with that path, so only the
	 * path travels in the intent.
	 */
	private void saveCapsActivityStart() throws IOException{
		Intent i = new Intent(context, SaveActivity.class);
		// The same file name is used on every save and the stream truncates it, so only the latest
		// preview is kept there.
		File tempFile = new File(TEMP_FILE_PATH + File.separator + "tempPreview.tmp");
		if(!tempFile.exists())
			tempFile.createNewFile();
		FileOutputStream outputStream = new FileOutputStream(tempFile);
		if(caps_preview_bitmap != null) {
			caps_preview_bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		}
		else{
			sampleSize = 1;
			boolean error = false;
			while(error){
				try {
					caps.toBitmap(sampleSize).compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					error = false;
				}catch (OutOfMemoryError e){
					sampleSize *= 2;
					error = true;
				}
			}
		}
		outputStream.close();
		i.putExtra(SaveActivity.EXTRA_DATA_PATH, tempFile.getPath());

		// Recorded as a save through SaveActivity rather than an automatic one.
		StatisticsHelper.onSingleImageCapsSaved(context, false);
		((Activity)context).startActivity(i);
	}
	
	/**
	 * Builds a file name from the current local time with one-second resolution, joining day,
	 * month, year, hour, minute and second with underscores.
	 */
	private String generateName() {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DATE);
		// Calendar months start at 0, so 1 is added to get the usual numbering.
		int month = c.get(Calendar.MONTH) + 1;
		int year = c.get(Calendar.YEAR);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);

		String name = day + "_" + month + "_" + year + "_" + hour + "_" + minute + "_" + second + "_Caps.png";
		return name;
	}
	
	

	/**
	 * Writes the rendered image to temp.cyt in the requested folder, returns its path, size and
	 * grid cell to the calling activity with result code 9, and finishes this one.
	 */
	private void returnImageAndFinish() throws IOException{
		Intent i = new Intent(context, SaveActivity.class);
		// The folder path is joined to the file name directly, so it needs its own trailing
		// separator.
		File tempFile = new File(multiImageRequestedPath + "temp.cyt");
		if(!tempFile.exists())
			tempFile.createNewFile();
		FileOutputStream outputStream = new FileOutputStream(tempFile);
		// Width and height are taken from the bitmap actually written, so a downsampled preview
		// reports its reduced size.
		int width = 0, height = 0;
		if(caps_preview_bitmap != null)
		{
			caps_preview_bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			width = caps_preview_bitmap.getWidth();
			height = caps_preview_bitmap.getHeight();
		}
		else
		{
			// With no preview yet, the model is rendered at the current sampleSize.
			Bitmap b = caps.toBitmap(sampleSize);
			b.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			width = b.getWidth();
			height = b.getHeight();
		}
		outputStream.close();
		i.putExtra(SaveActivity.EXTRA_DATA_PATH, tempFile.getPath());
		i.putExtra(SaveActivity.EXTRA_IMAGE_WIDTH, width);
		i.putExtra(SaveActivity.EXTRA_IMAGE_HEIGHT, height);
		i.putExtra(MultiImageCapsActivity.EXTRA_IMAGE_ROW, imageRow);
		i.putExtra(MultiImageCapsActivity.EXTRA_IMAGE_COLUMN, imageColumn);

		((Activity)context).setResult(9, i);
		((Activity)context).finish();
	}
	

	/**
	 * Downsampling factor of the last render; getPreview doubles it on each OutOfMemoryError, and
	 * configurePreviewView resets it to 1 before rendering.
	 */
	int sampleSize = 1;
	/**
	 * Renders the model with toBitmap, retrying recursively at double the sampleSize after each
	 * OutOfMemoryError: if sizes 1 and 2 fail, it returns the size-4 render and leaves sampleSize
	 * at 4. A NullPointerException from the render yields null, which the caller shows as the
	 * placeholder.
	 */
	private Bitmap getPreview() throws NullPointerException {
		Bitmap bitmap = null;
		try {
			bitmap = caps.toBitmap(sampleSize);
		}catch (OutOfMemoryError e){
			sampleSize *= 2;
			Log.d("capsyapicidebug", "sample size: " + sampleSize);
			bitmap = getPreview();
		} catch (NullPointerException e){

		}
		return bitmap;
	}
	
	/**
	 * Scales the image to exactly 100 by 100 without keeping its aspect ratio, so a 400 by 200
	 * image is squashed into a square.
	 */
	private Bitmap getThumbnail(Caps caps){
		final int MAX_THUMBNAIL_WIDTH = 100;
		final int MAX_THUMBNAIL_HEIGHT = 100;

		Bitmap b = Bitmap.createScaledBitmap(caps.getImage(), MAX_THUMBNAIL_WIDTH, MAX_THUMBNAIL_HEIGHT, true);

		return b;
	}
	
	/**
	 * Rebuilds the whole screen from the model; every control handler ends here, because the views
	 * hold no state of their own.
	 */
	public void refreshViews(){
		// Clearing first keeps frames from piling up and detaches the ad view so addViews can add
		// it again.
		parentView.removeAllViews();
		if(landspace_mode){
			// The landscape container still holds the previous preview frame, which has to go
			// before addViews adds the new one.
			preview_in_landspace.removeAllViews();
		}
		addViews();
	}
	
	/**
	 * Callback for showColorPickerDialog: OK receives an opaque colour built from the three bars,
	 * and both Cancel and dismissing call onClickCancel.
	 */
	private interface ColorPickListener{
		public void onClickOK(int color);
		public void onClickCancel();
	}

	/**
	 * Working channel values of the open colour picker, shared by its three seek bar listeners and
	 * read when OK is pressed; each time the dialog opens they are reset from the starting colour.
	 */
	int red = 0, green = 0, blue = 0;

	/**
	 * Shows a dialog with red, green and blue seek bars, labels and a swatch, and reports the
	 * chosen colour to the listener.
	 */
	private void showColorPickerDialog(final int color, final ColorPickListener listener){
		this.red = Color.red(color);
		this.green = Color.green(color);
		this.blue = Color.blue(color);


		LinearLayout colorPickerView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, parentView, false);

		final SeekBar seek_bar_red = (SeekBar)colorPickerView.findViewById(R.id.seek_bar_red);
		final SeekBar seek_bar_green = (SeekBar)colorPickerView.findViewById(R.id.seek_bar_green);
		final SeekBar seek_bar_blue = (SeekBar)colorPickerView.findViewById(R.id.seek_bar_blue);

		// The bars are set before their listeners are attached, so seeding them does not fire
		// onProgressChanged; the labels and the swatch are set by hand instead.
		seek_bar_red.setProgress(red);
		seek_bar_green.setProgress(green);
		seek_bar_blue.setProgress(blue);

		final TextView text_red = (TextView)colorPickerView.findViewById(R.id.text_red);
		final TextView text_green = (TextView)colorPickerView.findViewById(R.id.text_green);
		final TextView text_blue = (TextView)colorPickerView.findViewById(R.id.text_blue);

		text_red.setText(context.getString(R.string.red) + " " + red);
		text_green.setText(context.getString(R.string.green) + " " + green);
		text_blue.setText(context.getString(R.string.blue) + " " + blue);

		final LinearLayout color_display_layout = (LinearLayout)colorPickerView.findViewById(R.id.dialog_color_display);

		color_display_layout.setBackgroundColor(color);


		seek_bar_red.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				text_red.setText(context.getString(R.string.red) + " " + progress);
				// The bar's progress is used as the channel value as is, and the swatch shows the
				// new mix at once.
				red = progress;
				color_display_layout.setBackgroundColor(Color.rgb(red, green, blue));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		seek_bar_green.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				text_green.setText(context.getString(R.string.green) + " " + progress);
				green = progress;
				color_display_layout.setBackgroundColor(Color.rgb(red, green, blue));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		seek_bar_blue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				text_blue.setText(context.getString(R.string.blue) + " " + progress);
				blue = progress;
				color_display_layout.setBackgroundColor(Color.rgb(red, green, blue));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});


		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(context.getString(R.string.choseColor))
				.setView(colorPickerView)
				.setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Color.rgb sets alpha to 255, so a half-transparent starting colour comes
						// back opaque even when no bar was moved.
						listener.onClickOK(Color.rgb(red, green, blue));
					}
				})
				.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onClickCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onClickCancel();
					}
				}).show();

	}
	
	/**
	 * Draws a small copy of the finished image into the given view: the image scaled down by an
	 * integer factor, the stripe above or below it, and each text line placed on the stripe. All
	 * model sizes and offsets are divided by the same factor so the layout matches the full
	 * render.
	 */
	private void refreshDialogPreview(ImageView preview){
		// The factor is width / 200 in integer division: 1000 px gives 5, 450 gives 2, and
		// anything under 200 gives 0, which is raised to 1 so the image stays unscaled and nothing
		// divides by zero.
		int scaleFactor = caps.getImage().getWidth() / 200;
		if(scaleFactor <= 0) {
			scaleFactor = 1;
		}
		
		
		Paint p = new Paint();
		p.setColor(caps.getValues().getStripeColor());
		
		Paint text = new Paint();
		if(caps.getText() != null)
			text.setColor(caps.getValues().getTextColor());
		else
			text.setColor(Color.GRAY);
		// Text size shrinks by the same factor in integer division: 90 at factor 5 becomes 18.
		text.setTextSize(caps.getValues().getTextSize() / scaleFactor);
		text.setAntiAlias(true);
		text.setTextAlign(caps.getText_alignment());
		
		// The scaled image and the canvas use the same factor, and the canvas is taller by the
		// scaled stripe height; a 1000 by 1000 image with a 200 px stripe at factor 5 gives a 200
		// by 240 canvas.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(caps.getImage(), caps.getImage().getWidth() / scaleFactor, caps.getImage().getHeight() / scaleFactor, true);

		Bitmap drawableBitmap = Bitmap.createBitmap(
				caps.getImage().getWidth() / scaleFactor,
				(caps.getImage().getHeight() + caps.getValues().getStripeHeight()) / scaleFactor,
				caps.getImage().getConfig());
		Canvas previewEditor = new Canvas(drawableBitmap);

		// With the stripe on top, the image is pushed down by the stripe height and the stripe
		// fills the strip above it; otherwise the stripe is drawn right below the image.
		if(caps.getValues().isStripeOnTop()){
			previewEditor.drawBitmap(scaledBitmap, 0, caps.getValues().getStripeHeight() / scaleFactor, null);
			previewEditor.drawRect(0, 0, scaledBitmap.getWidth(), caps.getValues().getStripeHeight() / scaleFactor, p);
		}else{
			previewEditor.drawBitmap(scaledBitmap, 0, 0, null);
			previewEditor.drawRect(0, scaledBitmap.getHeight(), scaledBitmap.getWidth(), scaledBitmap.getHeight() + caps.getValues().getStripeHeight() / scaleFactor, p);
		}
		
		text.setTextSize(caps.getValues().getTextSize() / scaleFactor);
		if(caps.getTypeface() != null)
			text.setTypeface(caps.getTypeface());
		
		float text_x = 0;
		
		// The horizontal anchors are in full-image pixels, 5 px in from the edge for left and
		// right alignment, and they are divided by the scale factor when drawn. For centre
		// alignment with no offset, a 1000 px image gives 500, which is drawn at 100 in a factor-5
		// preview. As in Caps.toBitmap, only centre alignment carries the X offset.
		if(caps.getText_alignment() == Paint.Align.LEFT){
			text_x = 5;
		}else if(caps.getText_alignment() == Paint.Align.CENTER){
			text_x = (float) caps.getImage_width() / 2 + caps.getValues().getTextXPositionOffset();
		}else if(caps.getText_alignment() == Paint.Align.RIGHT){
			text_x = caps.getImage_width() - 5;
		}
		
		// The baseline starts at half the canvas height and moves up or down by half the scaled
		// image height, landing mid-stripe. In the 200 by 240 example that gives 120 - 100 = 20
		// for a top stripe (0 to 40) and 120 + 100 = 220 for a bottom one (200 to 240).
		// Subtracting half of descent plus ascent, which is negative, lowers the baseline so the
		// glyphs are centred on that line.
		if(caps.getValues().isStripeOnTop()){
			if(caps.getText() != null) {
				String[] txtln = caps.getText().split("\n");

				int i = 0;
				int incr = 0;
				while(i < txtln.length) {
					// The Y offset is divided by the factor in integer arithmetic, so at factor 5
					// an offset of 7 moves the text by 1 px.
					previewEditor.drawText(
							txtln[i],
							text_x / scaleFactor,
							(drawableBitmap.getHeight() / 2) - (caps.getImage().getHeight() / (2 * scaleFactor)) - (text.descent() + text.ascent()) / 2 + caps.getValues().getTextYPositionOffset() / scaleFactor - (incr),
							text);
					// Descent plus ascent is negative, so incr grows negative and each later line
					// is drawn lower by 1.5 times that height. The sum is cut to int, so a height
					// of -21 gives a step of 31 (3 × -21 / 2 = -31.5, truncated to -31). The first
					// line stays centred and the rest hang below it.
					incr += (3 * (text.descent() + text.ascent())) / 2;
					i++;
				}
			}else{
				// With no text an empty string is drawn, which leaves the canvas unchanged.
				previewEditor.drawText(
						"",
						text_x / scaleFactor,
						(drawableBitmap.getHeight() / 2) - (caps.getImage().getHeight() / (2 * scaleFactor)) - (text.descent() + text.ascent()) / 2 + caps.getValues().getTextYPositionOffset() / scaleFactor,
						text);
			}
		}
		else {
			if(caps.getText() != null) {
				String[] txtln = caps.getText().split("\n");

				int i = 0;
				int incr = 0;
				while(i < txtln.length) {
					previewEditor.drawText(
							txtln[i],
							text_x / scaleFactor,
							(drawableBitmap.getHeight() / 2) + (caps.getImage().getHeight() / (2 * scaleFactor)) - (text.descent() + text.ascent()) / 2 + caps.getValues().getTextYPositionOffset() / scaleFactor - (incr),
							text);
					incr += (3 * (text.descent() + text.ascent())) / 2;
					i++;
				}
			}else{
				previewEditor.drawText(
						"",
						text_x / scaleFactor,
						(drawableBitmap.getHeight() / 2) + (caps.getImage().getHeight() / (2 * scaleFactor)) - (text.descent() + text.ascent()) / 2 + caps.getValues().getTextYPositionOffset() / scaleFactor,
						text);
			}
		}
		preview.setImageBitmap(drawableBitmap);
	}
	
	public Caps getCaps(){
		return caps;
	}


	public boolean isLoadingImage() {
		return loadingImage;
	}


	/**
	 * Only sets the flag; callers rebuild afterwards so the loading view and disabled buttons
	 * appear.
	 */
	public void setLoadingImage(boolean loadingImage) {
		this.loadingImage = loadingImage;
	}

	public FrameLayout getPreview_in_landspace() {
		return preview_in_landspace;
	}


	/**
	 * Must be set before refreshViews runs with landspace_mode true, since both refreshViews and
	 * addViews use this container directly.
	 */
	public void setPreview_in_landspace(FrameLayout preview_in_landspace) {
		this.preview_in_landspace = preview_in_landspace;
	}

	public String getMultiImageRequestedPath() {
		return multiImageRequestedPath;
	}



	public void setMultiImageRequestedPath(String multiImageRequestedPath) {
		this.multiImageRequestedPath = multiImageRequestedPath;
	}

	public boolean isMultiImageRequest() {
		return multiImageRequest;
	}

	/**
	 * The save button's label is chosen when the views are built, so a change shows on the next
	 * rebuild; the save action reads the flag when pressed.
	 */
	public void setMultiImageRequest(boolean multiImageRequest) {
		this.multiImageRequest = multiImageRequest;
	}

	
	public int getImageRow() {
		return imageRow;
	}



	public void setImageRow(int imageRow) {
		this.imageRow = imageRow;
	}



	public int getImageColumn() {
		return imageColumn;
	}



	public void setImageColumn(int imageColumn) {
		this.imageColumn = imageColumn;
	}

}
