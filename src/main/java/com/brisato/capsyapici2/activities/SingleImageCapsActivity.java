/*
 * Loads one photo from a share intent, the gallery, or the camera, scales it, and writes it as a
 * PNG named temp.cyt for the adapter to draw its stripe and text over. Each load runs on a
 * background thread that fills the shared Caps object, then switches back to the UI thread to
 * clear the loading state and refresh the adapter. The temp directory is either the adapter's
 * static default or a path passed in the intent, in which case the adapter is also told which row
 * and column of a multi-image layout it fills. The activity also binds the in-app billing service
 * to query purchases, keeps a banner ad view, and shows a rating dialog in onResume.
 */
package com.brisato.capsyapici2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.models.Caps;
import com.brisato.capsyapici2.utils.SingleImageCapsViewAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SingleImageCapsActivity extends ActionBarActivity {

	/**
	 * Static, so it is replaced each time a layout is set, and only onCreate calls loadAd on it.
	 */
	public static AdView mAdView;

	LinearLayout layout;
	SingleImageCapsViewAdapter adapter;

	Caps caps;

	IInAppBillingService mService;

	/**
	 * Directory holding temp.cyt; it matches SingleImageCapsViewAdapter.TEMP_FILE_PATH in both
	 * modes, because the non-default branch copies the intent path into that static field.
	 */
	private String TEMP_FILE_PATH;
	
	Thread t;
	
	SharedPreferences sharedPref;
	SharedPreferences.Editor sharedPrefEditor;

	/**
	 * When false, the activity was opened for a single cell of a multi-image layout and takes its
	 * path, row and column from the intent.
	 */
	private boolean useDefaultTempFile;
	
	/**
	 * Set from inside the purchase thread, so it only becomes true once that thread is actually
	 * running.
	 */
	private boolean threadStarted = false;
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_single_image_caps);

		Intent i = getIntent();

		String action = i.getAction();
		String type = i.getType();
		
		// A missing extra counts as true, so plain launches and share intents use the default temp
		// directory.
		useDefaultTempFile = i.getBooleanExtra("useDefaultTempFile", true);

		sharedPref  = getSharedPreferences(getString(R.string.sharedPrefKey), Context.MODE_PRIVATE);
		sharedPrefEditor = sharedPref.edit();

		setAdViewAndStartLoading();

		caps = new Caps();

		layout = (LinearLayout) findViewById(R.id.LinearLayout);

		adapter = new SingleImageCapsViewAdapter(this, layout, caps);

		// The adapter is built before this choice, so the multi-image settings below must be
		// applied before refreshViews draws anything.
		if(useDefaultTempFile){
			TEMP_FILE_PATH = SingleImageCapsViewAdapter.TEMP_FILE_PATH;
		} else {
			setTitle(getString(R.string.addPhoto));
			TEMP_FILE_PATH = i.getStringExtra("TEMP_FILE_PATH");
			SingleImageCapsViewAdapter.TEMP_FILE_PATH = TEMP_FILE_PATH;
			adapter.setMultiImageRequestedPath(TEMP_FILE_PATH);
			adapter.setMultiImageRequest(true);
			// Missing row or column extras fall back to 0, the first cell.
			adapter.setImageRow(i.getIntExtra(MultiImageCapsActivity.EXTRA_IMAGE_ROW, 0));
			adapter.setImageColumn(i.getIntExtra(MultiImageCapsActivity.EXTRA_IMAGE_COLUMN, 0));
			
		}

		adapter.refreshViews();

		// Only a send intent that carries a MIME type starts loading a shared image; other
		// launches show the adapter's empty state.
		if (action != null && action.equals(Intent.ACTION_SEND)) {
			if (type != null) {

			handleSendIntent(i);
			}
		}

		mAdView.loadAd();

		// onServiceConnected starts this thread once mService is set, and threadStarted keeps a
		// reconnect from starting it a second time.
		t = new Thread(new Runnable() {
			@Override
			public void run() {
				
				threadStarted = true;
				try {
					// Asks billing API version 3 for the owned in-app items of this package; the
					// null token fetches the first page only.
					Bundle ownedItems = mService.getPurchases(3,
							getPackageName(), "inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					// Only a response code of 0 leads to a walk through the owned SKU list, and a
					// match on removeads is only logged.
					if (response == 0) {
						ArrayList<String> ownedSkus = ownedItems
								.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						for (int i = 0; i < ownedSkus.size(); ++i) {
							String sku = ownedSkus.get(i);
							if (sku.equals("removeads")) {
								Log.d("CapsYapiciDebug", sku + " al\ufffdnm\ufffd\ufffd.");
							}
						}
					}
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				Log.d("CapsYapiciDebug", "Reklam Kald\ufffdr\ufffdc\ufffd al\ufffdnmam\ufffd\ufffd");
			}
		});
		// The billing service is bound by explicit package, and the purchase thread waits until
		// onServiceConnected provides mService.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The Caps object is kept across the switch, so the loaded image and its settings survive;
		// only the layout, ad view and adapter are rebuilt.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			setContentView(R.layout.activity_single_image_caps_land);
			setAdViewAndStartLoading();
			
			Intent i = getIntent();
			
			useDefaultTempFile = i.getBooleanExtra("useDefaultTempFile", true);
			
			layout = (LinearLayout) findViewById(R.id.LinearLayout);
			adapter = new SingleImageCapsViewAdapter(this, layout, caps);
			
			if(useDefaultTempFile){
				TEMP_FILE_PATH = SingleImageCapsViewAdapter.TEMP_FILE_PATH;
			} else {
				setTitle(getString(R.string.addPhoto));
				TEMP_FILE_PATH = i.getStringExtra("TEMP_FILE_PATH");
				SingleImageCapsViewAdapter.TEMP_FILE_PATH = TEMP_FILE_PATH;
				adapter.setMultiImageRequestedPath(TEMP_FILE_PATH);
				adapter.setMultiImageRequest(true);
				adapter.setImageRow(i.getIntExtra(MultiImageCapsActivity.EXTRA_IMAGE_ROW, 0));
				adapter.setImageColumn(i.getIntExtra(MultiImageCapsActivity.EXTRA_IMAGE_COLUMN, 0));
				
			}
			
			// Only the landscape branch sets landscape mode and hands the adapter the preview
			// frame; the portrait branch leaves the new adapter's defaults.
			adapter.landspace_mode = true;
			
			adapter.setPreview_in_landspace((FrameLayout) findViewById(R.id.preview_frame));
			adapter.refreshViews();
		} else {
			setContentView(R.layout.activity_single_image_caps);
			setAdViewAndStartLoading();
			
			Intent i = getIntent();
			
			useDefaultTempFile = i.getBooleanExtra("useDefaultTempFile", true);
			
			layout = (LinearLayout) findViewById(R.id.LinearLayout);
			adapter = new SingleImageCapsViewAdapter(this, layout, caps);
			
			if(useDefaultTempFile){
				TEMP_FILE_PATH = SingleImageCapsViewAdapter.TEMP_FILE_PATH;
			} else {
				setTitle(getString(R.string.addPhoto));
				TEMP_FILE_PATH = i.getStringExtra("TEMP_FILE_PATH");
				SingleImageCapsViewAdapter.TEMP_FILE_PATH = TEMP_FILE_PATH;
				adapter.setMultiImageRequestedPath(TEMP_FILE_PATH);
				adapter.setMultiImageRequest(true);
				adapter.setImageRow(i.getIntExtra(MultiImageCapsActivity.EXTRA_IMAGE_ROW, 0));
				adapter.setImageColumn(i.getIntExtra(MultiImageCapsActivity.EXTRA_IMAGE_COLUMN, 0));
				
			}
			
			adapter.refreshViews();
		}
	}

	/**
	 * The loading state is shown first on the UI thread, and the decode, file write and Caps
	 * updates run on a worker thread.
	 */
	private void handleSendIntent(Intent intent) {
		adapter.setLoadingImage(true);
		adapter.refreshViews();
		
		// The shared image arrives as a content URI in EXTRA_STREAM; a missing extra makes
		// openInputStream fail inside the worker, which shows a toast.
		final Uri imageData = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The previous bitmap is recycled before the new one is decoded, so two full
					// images are not held at once.
					if (caps.isImageSet()) {
						caps.getImage().recycle();
						caps.setImageSet(false);
					}

					InputStream stream = getContentResolver().openInputStream(
							imageData);
					Bitmap bitmap = getScaledDownBitmap(stream);
					stream.close();
					
					if(bitmap == null){
						throw new IllegalStateException("Could not find Bitmap.");
					}
					

					caps.setImage_width(bitmap.getWidth());
					caps.setImage_height(bitmap.getHeight());

					// Both branches resolve to the same directory, since the non-default path was
					// copied into the adapter's static field in onCreate.
					File dir;
					if(useDefaultTempFile){
						dir = new File(
								SingleImageCapsViewAdapter.TEMP_FILE_PATH);
					} else {
						dir = new File(TEMP_FILE_PATH);
					}
					
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// The scaled image overwrites temp.cyt, so onResume and later reloads read the
					// downscaled copy rather than the original.
					File f = new File(dir + File.separator + "temp.cyt");
					if (!f.exists()) {
						f.createNewFile();
					}
					FileOutputStream outstream = new FileOutputStream(f);

					// PNG is lossless, so the quality value of 100 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
					outstream.close();

					caps.setImage(bitmap);

					// Stripe height is one sixth of the image height by integer division and text
					// size is 10 less; a 900 pixel high image gives 150 and 140.
					caps.getValues().setStripeHeight(caps.getImage_height() / 6);
					caps.getValues().setTextSize(
							caps.getValues().getStripeHeight() - 10);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							adapter.setLoadingImage(false);
							adapter.refreshViews();
						}
					});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getString(R.string.fileNotFound),
									Toast.LENGTH_SHORT).show();
							adapter.setLoadingImage(false);
							adapter.refreshViews();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound),
									Toast.LENGTH_SHORT).show();
							adapter.setLoadingImage(false);
							adapter.refreshViews();
						}
					});
				} catch(IllegalStateException e){
					// Thrown above when decoding yields no bitmap, for example when the stream is
					// not an image.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound),
									Toast.LENGTH_SHORT).show();
							adapter.setLoadingImage(false);
							adapter.refreshViews();
						}
					});
				} catch (NullPointerException e){
					// getScaledDownBitmap throws this when reading the stream fails and leaves its
					// byte array null.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound),
									Toast.LENGTH_SHORT).show();
							adapter.setLoadingImage(false);
							adapter.refreshViews();
						}
					});
				}
				
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The gallery request brings back an image URI in the result data. The camera request
		// expects the image already in temp.cyt.
		if (requestCode == SingleImageCapsViewAdapter.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY) {
			if (resultCode == Activity.RESULT_OK) {
				adapter.setLoadingImage(true);
				adapter.refreshViews();
				
				final Uri imageData = data.getData();
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							if (caps.isImageSet()) {
								caps.getImage().recycle();
								caps.setImageSet(false);
							}
							
							InputStream stream = getContentResolver().openInputStream(
									imageData);
							Bitmap bitmap = getScaledDownBitmap(stream);
							stream.close();
							
							if(bitmap == null){
								throw new IllegalStateException("Could not find Bitmap.");
							}
							
							
							caps.setImage_width(bitmap.getWidth());
							caps.setImage_height(bitmap.getHeight());
							
							File dir;
							if(useDefaultTempFile){
								dir = new File(
										SingleImageCapsViewAdapter.TEMP_FILE_PATH);
							} else {
								dir = new File(TEMP_FILE_PATH);
							}
							
							if (!dir.exists()) {
								dir.mkdirs();
							}
							File f = new File(dir + File.separator + "temp.cyt");
							if (!f.exists()) {
								f.createNewFile();
							}
							FileOutputStream outstream = new FileOutputStream(f);
							
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
							outstream.close();
							
							caps.setImage(bitmap);
							
							caps.getValues().setStripeHeight(caps.getImage_height() / 6);
							caps.getValues().setTextSize(
									caps.getValues().getStripeHeight() - 10);
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									adapter.setLoadingImage(false);
									adapter.refreshViews();
								}
							});
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getString(R.string.fileNotFound),
											Toast.LENGTH_SHORT).show();
									adapter.setLoadingImage(false);
									adapter.refreshViews();
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound),
											Toast.LENGTH_SHORT).show();
									adapter.setLoadingImage(false);
									adapter.refreshViews();
								}
							});
						} catch(IllegalStateException e){
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound),
											Toast.LENGTH_SHORT).show();
									adapter.setLoadingImage(false);
									adapter.refreshViews();
								}
							});
						} catch (NullPointerException e){
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound),
											Toast.LENGTH_SHORT).show();
									adapter.setLoadingImage(false);
									adapter.refreshViews();
								}
							});
						}
					}
				}).start();
			}
		} else if (requestCode == SingleImageCapsViewAdapter.REQUEST_CODE_PICK_IMAGE_FROM_CAMERA) {
			// The camera wrote its full-size photo into temp.cyt, so this branch decodes that
			// file, rotates it by its EXIF orientation, and writes the result back over it.
			if (resultCode == Activity.RESULT_OK) {
				adapter.setLoadingImage(true);
				adapter.refreshViews();
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							if (caps.isImageSet()) {
								caps.getImage().recycle();
								caps.setImageSet(false);
							}
							File dir;
							if(useDefaultTempFile){
								dir = new File(
										SingleImageCapsViewAdapter.TEMP_FILE_PATH);
							} else {
								dir = new File(TEMP_FILE_PATH);
							}
							
							if (!dir.exists()) {
								dir.mkdirs();
							}
							// Reads from the static default path, which equals TEMP_FILE_PATH in
							// either mode.
							Bitmap bitmap = getScaledDownBitmap(SingleImageCapsViewAdapter.TEMP_FILE_PATH
									+ File.separator + "temp.cyt");
							if(bitmap == null){
								throw new IllegalStateException("Could not find Bitmap.");
							}
							caps.setImage_width(bitmap.getWidth());
							caps.setImage_height(bitmap.getHeight());
							// Same file the bitmap was just read from, so the rotated and scaled
							// PNG replaces the camera's original.
							File f = new File(dir + File.separator + "temp.cyt");
							if (!f.exists()) {
								f.createNewFile();
							}
							FileOutputStream outstream = new FileOutputStream(f);
							
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
							outstream.close();
							
							caps.setImage(bitmap);
							
							caps.getValues().setStripeHeight(caps.getImage_height() / 6);
							caps.getValues().setTextSize(
									caps.getValues().getStripeHeight() - 10);
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									adapter.setLoadingImage(false);
									adapter.refreshViews();
								}
							});
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound),
											Toast.LENGTH_SHORT).show();
									adapter.setLoadingImage(false);
									adapter.refreshViews();
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound),
											Toast.LENGTH_SHORT).show();
									adapter.setLoadingImage(false);
									adapter.refreshViews();
								}
							});
						} catch(IllegalStateException e){
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound),
											Toast.LENGTH_SHORT).show();
									adapter.setLoadingImage(false);
									adapter.refreshViews();
								}
							});
						} catch (NullPointerException e){
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound),
											Toast.LENGTH_SHORT).show();
									adapter.setLoadingImage(false);
									adapter.refreshViews();
								}
							});
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Connection callbacks run on the main thread; mService stays null until the first connect and
	 * again after a disconnect.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The purchase thread is only started here because it dereferences mService.
			mService = IInAppBillingService.Stub.asInterface(service);
			
			if(!threadStarted){
				t.start();
			}
		}
	};

	/**
	 * Buffers the whole stream in memory because a content stream cannot be rewound, and the image
	 * is decoded twice: once for bounds, once for pixels.
	 */
	private Bitmap getScaledDownBitmap(InputStream stream) throws NullPointerException {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		// read the stream into memory so it can be decoded twice
		byte[] byteArray = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int count;
			// read returns -1 at end of stream; each pass copies only the bytes actually read.
			while ((count = stream.read(chunk)) != -1) {
				buffer.write(chunk, 0, count);
			}
			byteArray = buffer.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A failed read leaves byteArray null, so this constructor throws the NullPointerException
		// declared above, which every caller catches.
		ByteArrayInputStream inStream = new ByteArrayInputStream(byteArray);

		// With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns no
		// pixels.
		BitmapFactory.decodeStream(inStream, null, opts);

		int sampleSize = 1;

		int img_w = opts.outWidth;

		// Only images wider than 1000 pixels are scaled; width 2500 gives ratio 2.5, rounded to a
		// sample size of 3, while width 1400 rounds to 1 and stays full size.
		if (img_w > 1000) {
			float ratio = img_w / 1000f;
			sampleSize = Math.round(ratio);
		}

		// The decoder may round this sample size down to a power of two, so the final width can be
		// larger than the requested fraction.
		opts.inSampleSize = sampleSize;
		opts.inJustDecodeBounds = false;

		// ByteArrayInputStream resets to its mark, which is the start of the buffer, so the second
		// decode sees the whole image again.
		inStream.reset();
		Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, opts);

		return bitmap;
	}

	/**
	 * File version of the scaled decode, used for camera photos; it also rotates the result by the
	 * file's EXIF orientation.
	 */
	private Bitmap getScaledDownBitmap(String path) throws NullPointerException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		// The bounds pass keeps the original dimensions in img_w and img_h before the second
		// decode overwrites outWidth and outHeight.
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

		int sampleSize = 1;

		int img_w = opts.outWidth;
		
		int img_h = opts.outHeight;

		if (img_w > 1000) {
			float ratio = img_w / 1000f;
			sampleSize = Math.round(ratio);
		}

		opts.inSampleSize = sampleSize;
		opts.inJustDecodeBounds = false;

		bitmap = BitmapFactory.decodeFile(path, opts);
		
		// rotate according to the EXIF orientation around the center of the image
		Matrix m = new Matrix();
		// Pivot is the center of the sampled bitmap by integer division; a 3000 by 2000 photo with
		// sample size 3 pivots at 500, 333.
		m.setRotate(getRotationAngle(path), img_w / (opts.inSampleSize * 2), img_h / (opts.inSampleSize * 2));
		
		// After the pixel decode, outWidth and outHeight hold the sampled size, so the copy spans
		// the whole bitmap and applies the rotation with filtering.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, opts.outWidth, opts.outHeight, m, true);

		return bitmap;

	}

	/**
	 * Creates a new 50 dp banner view but does not load it.
	 */
	private void setAdViewAndStartLoading() {
		mAdView = new AdView(this, "YOUR_PLACEMENT_ID",
				AdSize.BANNER_HEIGHT_50);
	}
	
	/**
	 * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees; a missing tag, any other
	 * orientation value, or a read failure gives 0.
	 */
	private int getRotationAngle(String path){
		int dir = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			String dirStr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			int dirInt;
			if(dirStr != null){
				dirInt = Integer.parseInt(dirStr);
			} else {
				dirInt = ExifInterface.ORIENTATION_NORMAL;
			}
			if(dirInt ==  ExifInterface.ORIENTATION_ROTATE_90){
				dir = 90;
			}
			if(dirInt ==  ExifInterface.ORIENTATION_ROTATE_180){
				dir = 180;
			}
			if(dirInt ==  ExifInterface.ORIENTATION_ROTATE_270){
				dir = 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dir;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The dialog appears only when the user has not opted out, has not chosen remind later in
		// this session, and has made at least two caps.
		if(!sharedPref.getBoolean(getString(R.string.sharedPrefRateNever), false)
				&& !sharedPref.getBoolean(getString(R.string.sharedPrefRateDialogShown), false)
				&& sharedPref.getInt(getString(R.string.sharedPrefCapsMade), 0) > 1){
			AlertDialog.Builder rateDialog = new AlertDialog.Builder(this);
			rateDialog.setTitle(getString(R.string.takingTime))
			.setMessage(getString(R.string.rateApp))
			.setPositiveButton(getString(R.string.whyNot), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String appPackageName = getPackageName(); // getPackageName() from Context or Activity object

				    // Choosing to rate also sets the never flag, so the dialog does not return; if
				    // no store app handles the market URI, the web store page is opened instead.
				    sharedPrefEditor.putBoolean(getString(R.string.sharedPrefRateNever), true);
					sharedPrefEditor.commit();
					
					try {
				        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				    } catch (ActivityNotFoundException anfe) {
				        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				    }
				}
			})
			.setNeutralButton(getString(R.string.remindLater), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Remind later only suppresses the dialog until onDestroy clears this flag.
					sharedPrefEditor.putBoolean(getString(R.string.sharedPrefRateDialogShown), true);
					sharedPrefEditor.commit();
				}
			})
			.setNegativeButton(getString(R.string.doNotShowAgain), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					sharedPrefEditor.putBoolean(getString(R.string.sharedPrefRateNever), true);
					sharedPrefEditor.commit();
				}
			})
			.show();
		}
		
		
		// Reloads temp.cyt after another screen has changed it, decoding it at full size with no
		// scaling or rotation.
		if(adapter.refreshImageOnResume){
			Thread imageRefreshThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					String path;
					if(useDefaultTempFile){
						path = SingleImageCapsViewAdapter.TEMP_FILE_PATH;
					} else {
						path = TEMP_FILE_PATH;
					}
					
					Bitmap b = BitmapFactory.decodeFile(path + File.separator + "temp.cyt");
					
					// A missing or unreadable file keeps the current image.
					if(b != null){
						caps.setImage_width(b.getWidth());
						caps.setImage_height(b.getHeight());
						
						caps.setImage(b);
						
						caps.getValues().setStripeHeight(caps.getImage_height() / 6);
						caps.getValues()
								.setTextSize(caps.getValues().getStripeHeight() - 10);
					}
					
					// Runs whether or not decoding succeeded, so the loading state and the refresh
					// flag are always cleared.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							adapter.setLoadingImage(false);
							adapter.refreshViews();
							adapter.refreshImageOnResume = false;
						}
					});
					
				}
			});
			
			imageRefreshThread.start();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing this flag lets the rating dialog appear again on the next visit after a remind
		// later.
		sharedPrefEditor.putBoolean(getString(R.string.sharedPrefRateDialogShown), false);
		sharedPrefEditor.commit();
		// mService is non-null only while connected, so the service is not unbound when it never
		// connected or was disconnected.
		if(mService != null){
			unbindService(mServiceConnection);
		}
		// interrupt only sets the thread's flag, and the purchase query does not check it, so a
		// running query may still finish.
		if(t.isAlive()){
			t.interrupt();
		}
	}

}
