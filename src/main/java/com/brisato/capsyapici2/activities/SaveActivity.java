/*
 * Lets the user browse directories, pick a file name and copy the bytes of the file at the
 * `data_path` extra into the chosen directory. Browsing starts at the path passed in the intent,
 * or else at the last directory saved to, which is read from SharedPreferences. `setFileList`
 * refills the shared `filesList` in place and moves `activeDir`, and the adapter is then notified
 * so the list redraws. A successful save bumps a persisted save counter, stores the directory for
 * next time, asks the media scanner to index the file and closes the screen. If the target name
 * already exists, the write waits for the user to confirm an overwrite.
 */
package com.brisato.capsyapici2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.utils.DirectoryListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SaveActivity extends Activity {
    public static final String EXTRA_PATH = "com.brisato.capsyapici2.extraSaveFilePath";
    public static final String EXTRA_DATA_PATH = "com.brisato.capsyapici2.extraSaveData";
    public static final String EXTRA_IMAGE_WIDTH = "com.brisato.capsyapici2.extraImageWidth";
    public static final String EXTRA_IMAGE_HEIGHT = "com.brisato.capsyapici2.extraImageHeight";
    File activeDir;
    /**
     * Shared by reference with the adapter; `setFileList` clears and refills this same instance,
     * so `notifyDataSetChanged` is enough to show a new directory.
     */
    ArrayList<File> filesList = new ArrayList<>();
    ListView directory_list;
    DirectoryListAdapter directory_list_adapter;
    Button saveHere;
    Button back;
    Button cancel;
    EditText filename;
    /**
     * Path of the source file whose whole content is copied on save.
     */
    String data_path;
    SharedPreferences sharedPref;
    SharedPreferences.Editor sharedPrefEditor;
    /**
     * Read once in `onCreate`; each successful save stores `capsmade + 1`, so the persisted count
     * grows by one per save.
     */
    int capsmade;
    /**
     * Kept so the dialog builders inside anonymous listeners get the activity rather than the
     * listener as their context.
     */
    Activity activity = this;
    boolean changeExistingFile = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        Intent intent = getIntent();
        sharedPref = this.getSharedPreferences(getString(R.string.sharedPrefKey), Context.MODE_PRIVATE);
        sharedPrefEditor = sharedPref.edit();
        data_path = intent.getStringExtra(SaveActivity.EXTRA_DATA_PATH);
        String path = intent.getStringExtra(SaveActivity.EXTRA_PATH);
        // An explicit path extra wins; otherwise the last saved directory is used, and when none
        // was ever stored the external storage root is used.
        if(path != null) {
            activeDir = new File(path);
            setFileList(activeDir);
        }else {
            activeDir = new File(sharedPref.getString("LastCapsDirectory", Environment.getExternalStorageDirectory().getPath()));
            setFileList(activeDir);
        }

        directory_list = (ListView)findViewById(R.id.directory_list_view);
        saveHere = (Button)findViewById(R.id.button_save_here);
        back = (Button)findViewById(R.id.button_back);
        cancel = (Button)findViewById(R.id.button_cancel_save);

        filename = (EditText)findViewById(R.id.edit_file_name);

        capsmade = sharedPref.getInt(getString(R.string.sharedPrefCapsMade), 0);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `getParentFile` is null at the filesystem root, so Back stops there and shows a
                // toast instead of moving.
                if(activeDir.getParentFile() != null) {
                    activeDir = activeDir.getParentFile();
                    setFileList(activeDir);
                    directory_list_adapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(getApplicationContext(), "Daha gerisi yok :P", Toast.LENGTH_SHORT).show();
                }
            }
        });

        saveHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A non-empty name goes on to the save; an empty field falls to the "no file
                    // name" dialog in the else branch.
                    if(filename.getText().toString().length() > 0 || filename.getText().toString().startsWith(".")) {
                        // The source is read fully into memory first, so the same buffer serves
                        // both the immediate write and the deferred overwrite in the dialog
                        // callback.
                        FileInputStream fileInStream = new FileInputStream(data_path);
                        byte[] buffer = new byte[fileInStream.available()];
                        fileInStream.read(buffer);
                        fileInStream.close();

                        String fileNameString = filename.getText().toString();
                        String finalFileName;
                        // Any dot counts as an extension: "caps" becomes "caps.jpeg", while
                        // "caps.png" and "my.caps" are kept unchanged.
                        if (fileNameString.contains(".")) {
                            finalFileName = fileNameString;
                        } else {
                            finalFileName = fileNameString + ".jpeg";
                        }

                        final File savedFile = new File(activeDir.getPath() + File.separator + finalFileName);
                        // For an existing target, the write runs only from the dialog's Yes
                        // callback, after this click handler has returned, so its errors are
                        // handled by the inner catch blocks, not the outer ones.
                        if (savedFile.exists()) {
                            AlertDialog.Builder sameFileAlert = new AlertDialog.Builder(activity);
                            sameFileAlert.setTitle(getString(R.string.sameFileName)).setMessage(getString(R.string.anotherFile))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                FileOutputStream outStream = new FileOutputStream(savedFile);
                                                try {
                                                    outStream.write(buffer);
                                                } finally {
                                                    outStream.close();
                                                }
                                                Toast.makeText(getApplicationContext(), getString(R.string.savedSuccessfully), Toast.LENGTH_LONG).show();
                                                // The counter and last directory are stored only
                                                // after the bytes were written; `commit` writes the
                                                // preferences synchronously before the screen
                                                // finishes.
                                                sharedPrefEditor.putInt(getString(R.string.sharedPrefCapsMade), capsmade + 1);
                                                sharedPrefEditor.putString("LastCapsDirectory", activeDir.getPath());
                                                sharedPrefEditor.commit();

                                                // The scan broadcast lets gallery apps pick up the
                                                // new file.
                                                mediaScannerStart(savedFile);
                                                finish();
                                            } catch (FileNotFoundException e) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.fileNotFoundException), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.somethingWrongIO), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                                e.printStackTrace();
                                            }
                                        }
                                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                // Choosing No closes the dialog and keeps this screen open so
                                // another name can be entered.
                                public void onClick(DialogInterface dialog, int which) {
                                    //do nothing
                                }
                            }).show();
                        } else {
                            savedFile.createNewFile();
                            FileOutputStream outStream = new FileOutputStream(savedFile);
                            try {
                                outStream.write(buffer);
                            } finally {
                                outStream.close();
                            }
                            Toast.makeText(getApplicationContext(), getString(R.string.savedSuccessfully), Toast.LENGTH_LONG).show();
                            sharedPrefEditor.putInt(getString(R.string.sharedPrefCapsMade), capsmade + 1);
                            sharedPrefEditor.putString("LastCapsDirectory", activeDir.getPath());
                            sharedPrefEditor.commit();

                            mediaScannerStart(savedFile);
                            finish();
                        }
                    } else {
                        AlertDialog.Builder noNameWrittenAlert = new AlertDialog.Builder(activity);
                        noNameWrittenAlert.setTitle(getString(R.string.fileName)).setMessage(getString(R.string.noFileName)).show();
                    }
                } catch(final FileNotFoundException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.fileNotFoundException), Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch(final IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.somethingWrongIO), Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        });

        // Built after `onCreate` already filled `filesList`, so the first directory shows
        // immediately.
        directory_list_adapter = new DirectoryListAdapter(this, R.layout.directory_list_item, filesList);
        directory_list.setAdapter(directory_list_adapter);

        directory_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a directory opens it; tapping an image copies its name into the field,
                // so a save then targets that existing file and asks to overwrite.
                File file = (File)parent.getAdapter().getItem(position);
                if(file.isDirectory())
                {
                    // `setFileList` also moves `activeDir`, so a later save and Back both work
                    // from the opened directory.
                    setFileList(file);
                    directory_list_adapter.notifyDataSetChanged();
                }else{
                    filename.setText(file.getName());
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The list's thumbnail thread ends with the screen.
        directory_list_adapter.quit();
        super.onDestroy();
    }

    // Lists sub-directories and image files of the given directory
    private void setFileList(File dir) {
        // Clears and refills in place and sets `activeDir`; if `listFiles` returns null, for
        // example for an unreadable path, the list stays empty.
        filesList.clear();
        activeDir = dir;
        if(dir.listFiles() != null) {
            for (File f2add : dir.listFiles()) {
                if (f2add.isDirectory()) {
                    filesList.add(f2add);
                } else {
                    // Suffix matching is case-sensitive: "a.jpg" is listed but "A.JPG" is not.
                    if (f2add.getName().endsWith(".jpg") || f2add.getName().endsWith(".png") || f2add.getName().endsWith(".bmp") || f2add.getName().endsWith(".jpeg")) {
                        filesList.add(f2add);
                    }
                }
            }
        }
    }


    private void mediaScannerStart(File file) {
        Intent mediaScannerIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri content = Uri.fromFile(file);
        mediaScannerIntent.setData(content);
        this.sendBroadcast(mediaScannerIntent);
    }
}
