/*
 * Runs the main screen of a photo upload client. On start it reads a saved cookie from private
 * storage and asks the server for the file list, or, with no cookie yet, asks it to register one;
 * QueryTask handles either reply. Picking a gallery image recompresses it into a JPEG temp file
 * and sets choice, so the next press of the upload button starts FilesUploadingTask instead of
 * reopening the gallery. The upload posts the cookie file and the image, reads the reply from a
 * file, deletes the temp image and then starts a new QueryTask with the stored cookie to refresh
 * the list.
 */
package com.gallebex.gallebex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.kevinsawicki.http.HttpRequest;
import com.gallebex.gallebex.Utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "test";
    /**
     * Request code passed to startActivityForResult; onActivityResult only acts on results that
     * carry it.
     */
    static final int GALLERY_REQUEST = 1;

    ListView lvMain;
    Button bUpload;
    ImageView ivAttachment, thumbs;

    private Uri outputFileUri1;

    private TextView resultField;
    TextView tvFileName, testView;

    private Button searchButton;
    private EditText searchField;

    /**
     * Compressed JPEG written by onActivityResult, then sent and deleted by FilesUploadingTask; it
     * is only set after a gallery pick.
     */
    File fileimg;
    /**
     * Cookie text, the first line of cookie.txt, appended to the login query; QueryTask overwrites
     * it when the server issues a new cookie.
     */
    private String lineData;
    /**
     * True once a picked image has been written to fileimg; it decides whether the upload button
     * uploads or opens the gallery, and it is cleared when an upload starts or the save fails.
     */
    private boolean choice = false;
    /**
     * Holds the running upload so the progress dialog's Cancel button can reach it; execute
     * returns the task itself.
     */
    private AsyncTask mMyTask;

    private String selectedFilePath;
    private String selectedImagePath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.d(TAG, "stage 1");


        ivAttachment = findViewById(R.id.ivAttachment);
        bUpload = findViewById(R.id.b_upload);
        tvFileName = findViewById(R.id.tv_file_name);
        lvMain = findViewById(R.id.lvMain);

        //----------Проверьте существует ли кукки и при наличии заносим его в переменную, если нет получаем новое------------
        File newFile = new File(getApplicationContext().getFilesDir(), "cookie.txt");
        Log.d(TAG, "stage 2");
        FileInputStream fIn = null;
        // The cookie file holds a single line, sent as the login parameter; the reply, a files
        // array, is turned into the list by QueryTask.onPostExecute.
        if (newFile.exists()) {
            Log.d(TAG, "stage 3 - coockie exists");
            Context context = getApplicationContext();
            try {
                fIn = context.openFileInput("cookie.txt");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader bufferedReader = new BufferedReader(isr);
            try {
                lineData = bufferedReader.readLine();
                bufferedReader.close();
                Log.d(TAG, "cookie loaded");
                URL queryUrl = NetworkUtils.generateURL("https://photohub.example/?login=" + lineData);
                QueryTask queryTask = new QueryTask();
                queryTask.execute(queryUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            Log.d(TAG, "stage 4 - get new cookie");
            // Without a saved cookie only registration is requested; QueryTask then saves the
            // returned cookie, and no file list is loaded in this branch.
            URL queryUrl = NetworkUtils.generateURL("https://photohub.example/?register=true");
            QueryTask queryTask = new QueryTask();
            queryTask.execute(queryUrl);
        }



        // One listener serves both views and each switch tests the id on its own, so the
        // attachment image always opens the gallery while the upload button does so only while
        // choice is false.
        View.OnClickListener oclBtnOk = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // определяем нажатую кнопку
                switch (v.getId()) {
                    case R.id.ivAttachment:
                    {
                        showFileChooser();
                        break;
                    }

                }
                switch (v.getId()) {
                    case R.id.b_upload:
                    {
                        Log.d(TAG, "кнопка аплоад нажата");
                        if (choice == false) {
                            showFileChooser();
                        }
                        else {

                                // choice is cleared as soon as the task starts, so the next press
                                // opens the gallery rather than starting a second upload.
                                mMyTask = new FilesUploadingTask().execute();
                                choice = false;

                        }
                        break;
                    }

                }
            }
        };

        // устанавливаем обработчик нажатия
        ivAttachment.setOnClickListener(oclBtnOk);
        bUpload.setOnClickListener(oclBtnOk);


    }

    /**
     * Opens the system picker limited to images; the chosen Uri comes back in onActivityResult
     * under GALLERY_REQUEST.
     */
    private void showFileChooser()  {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, GALLERY_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK) {
            // The picked image is decoded in full here to read its size and recompress it, while
            // Glide loads the same Uri separately for the preview.
            Uri selectedImage = data.getData();

            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Glide.with(MainActivity.this)
                    .load(selectedImage)
                    .placeholder(R.drawable.waiting)
                    .into(ivAttachment);
            tvFileName.setText("");
            choice = true;

            // If decoding failed, both sizes are 0 and the compress step below is skipped.
            int bitmapWidth = bitmap != null ? bitmap.getWidth() : 0;
            int bitmapHeight = bitmap != null ? bitmap.getHeight() : 0;

            // the smaller side decides the JPEG quality
            int imgsize = bitmapWidth;
            if (bitmapWidth >= bitmapHeight) {
                imgsize = bitmapHeight;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            if(bitmap != null) {
                // Worked example: a 4500 by 3000 image gives imgsize 3000, which is not above 3000
                // but is above 2048, so it is saved at quality 20; a smaller side of 2048 or less
                // keeps quality 100.
                if (imgsize > 5000)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                else if (imgsize > 4000)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
                else if (imgsize > 3000)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);
                else if (imgsize > 2048)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, bos);
                else bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            }

            try {
                // Each pick creates a new uniquely named file in private storage;
                // FilesUploadingTask deletes it after sending.
                fileimg = File.createTempFile("mtom", ".jpg", getFilesDir());
                FileOutputStream fos = new FileOutputStream(fileimg);
                fos.write(bos.toByteArray());
                fos.close();
                Log.d(TAG, "файл сохранен");
            } catch (IOException e) {
                e.printStackTrace();
                // No file is ready, so the next press opens the gallery again.
                choice = false;
            }

        }
    }



    /**
     * Sends one GET request off the UI thread and handles the JSON reply on it: a reply whose
     * first element's key is cookie saves that cookie, and one keyed files fills the list.
     */
    class QueryTask extends AsyncTask<URL, Void, String> {
        /**
         * Field initializers run when the task is constructed on the UI thread, so the layout is
         * found before execute is called.
         */
        LinearLayout mainLayout = findViewById(R.id.mainlayout);

        @Override
        protected void onPreExecute() {
            ImageView imageView = new ImageView(MainActivity.this);
            imageView.setImageResource(R.drawable.waiting);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // A waiting image is shown in the main layout while the request runs.
            mainLayout.addView(imageView);
        }

        @Override
        protected String doInBackground(URL... params) {
            String jsonResult = null;
            try {
                jsonResult = NetworkUtils.getResonseFromURL(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns null if the request fails; onPostExecute then parses nothing.
            return jsonResult;
        }

        @Override
        protected void onPostExecute(String jsonResult) {
            // The indicator is removed before the null check, so it goes away even when the
            // request failed.
            View imageView = mainLayout.getChildAt(0);
            mainLayout.removeView(imageView);
            if (jsonResult == null) {
                return;
            }
            try {
                Log.d(TAG, "response    " + jsonResult);
                // The expected shape is an object whose response array holds at least one object;
                // only the first key returned by keys() is examined, so one element takes at most
                // one branch.
                JSONArray jsonArray = new JSONObject(jsonResult).getJSONArray("response");
                JSONObject j = jsonArray.getJSONObject(0);
                String key = j.keys().next();
                Log.d(TAG, "currentKey    " + key);
                if ("cookie".equals(key)) {
                    //записываем полученный кукки в переменную а также сохраняем в отдельный файл
                    try {
                        // MODE_PRIVATE replaces any earlier cookie file, and lineData is updated
                        // so later login queries use the new value.
                        FileOutputStream fos = MainActivity.this.openFileOutput("cookie.txt", MODE_PRIVATE);
                        fos.write(j.getString("cookie").getBytes());
                        fos.close();
                        lineData = j.getString("cookie");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if ("files".equals(key)) {
                    Log.d(TAG, "мы получили массив файлов");
                    jsonArray = j.getJSONArray("files");
                    final List<State> images = new ArrayList<>();

                    // Only the first entry is marked fresh, which StateAdapter shows as an extra
                    // badge; a missing thumb, date or url key throws before setAdapter, leaving
                    // the list as it was.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (i == 0) {
                            images.add(new State(jsonObject.getString("thumb"), jsonObject.getString("date"), jsonObject.getString("url"), true));
                        } else {
                            images.add(new State(jsonObject.getString("thumb"), jsonObject.getString("date"), jsonObject.getString("url"), false));
                        }
                    }
                    StateAdapter stateAdapter = new StateAdapter(MainActivity.this, R.layout.list_item, images);
                    lvMain.setAdapter(stateAdapter);

                    AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent details = new Intent(MainActivity.this, item_detalies.class);
                            // ArrayAdapter uses the position as the item id, so this indexes
                            // images directly.
                            details.putExtra("URL", images.get((int)id).getUrlimage());
                            startActivity(details);
                        }
                    };
                    lvMain.setOnItemClickListener(itemListener);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class FilesUploadingTask extends AsyncTask<URL, Void, String> {
        /**
         * The POST request is built when the task is constructed, so each upload press gets a new
         * request object.
         */
        HttpRequest request = HttpRequest.post("https://photohub.example");
        ProgressDialog loading;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = new ProgressDialog(MainActivity.this);
            loading.setTitle("Please wait");
            loading.setMessage("Uploading file to server...");
            // The dialog's button cancels through mMyTask, which the upload button set to this
            // task when it started it.
            loading.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mMyTask.cancel(true);
                }
            });
            loading.show();
        }

        @Override
        protected String doInBackground(URL... params) {
            while (isCancelled() == true) {
                if (isCancelled() == true)
                    return null;
            }
            request.accept("multipart/form-data");

            // The server's reply body is written to responsename.txt and read back below as the
            // task result.
            File returnFile = new File(getApplicationContext().getFilesDir(), "responsename.txt");
            try {
                // The cookie goes up as a file part holding the contents of cookie.txt, and the
                // image is sent under the fixed name temp.jpg.
                request.part("cookie", new File(getApplicationContext().getFilesDir(), "cookie.txt")); //куки
                request.part("file", "temp.jpg", "image/jpeg", new File(fileimg.getAbsolutePath())).receive(returnFile);
                if (request.ok()) {
                    Log.d(TAG, "123");
                }
            } catch (HttpRequest.HttpRequestException e) {
                // No cookie file or no server: the upload fails, and onPostExecute still runs.
                e.printStackTrace();
            }
            // The temp image is deleted whether or not the request succeeded, so another upload
            // needs a new pick.
            fileimg.delete();
            StringBuilder contents = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new FileReader(returnFile));
                String line;
                // Each line gets a trailing newline; a missing or unreadable reply file yields an
                // empty string rather than null.
                while ((line = reader.readLine()) != null) {
                    contents.append(line);
                    contents.append('\n');
                }
                reader.close();
            } catch (IOException e) {
            }
            return contents.toString();
        }

        /**
         * After a cancel this runs instead of onPostExecute, so the list is not reloaded on that
         * path.
         */
        @Override
        protected void onCancelled() {
            request.disconnect();
            tvFileName.setText(R.string.canceled);
        }

        @Override
        protected void onPostExecute(String jsonResult) {
            Glide.with(MainActivity.this)
                    .load(R.drawable.ic_action_name1)
                    .placeholder(R.drawable.waiting)
                    .into(ivAttachment);
            // filelink is taken from the reply's response string with quotes removed; if the reply
            // does not parse, it stays null.
            String filelink = null;
            if (jsonResult != null) {
                try {
                    filelink = new JSONObject(jsonResult).getString("response");
                    filelink = filelink.replace("\"", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String link = "https://photohub.example/" + filelink;

            // The cookie is read again and a QueryTask started so the list shows the new upload;
            // the dialog is dismissed on both exits.
            FileInputStream fIn = null;
            Context context = getApplicationContext();
            try {
                fIn = context.openFileInput("cookie.txt");
            } catch (FileNotFoundException e) {
                // With no cookie there is no list to reload.
                e.printStackTrace();
                loading.dismiss();
                return;
            }
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader bufferedReader = new BufferedReader(isr);
            try {
                lineData = bufferedReader.readLine();
                bufferedReader.close();
                Log.d(TAG, "lineData    loaded");
                URL queryUrl = NetworkUtils.generateURL("https://photohub.example/?login=" + lineData);
                QueryTask queryTask = new QueryTask();
                queryTask.execute(queryUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
            loading.dismiss();
        }
    }

}
