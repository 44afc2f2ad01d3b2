/*
 * Shows one uploaded image, whose address comes from the URL extra of the launching Intent, loads
 * it with Glide and prints the address under it. One button opens the address in another app and
 * the other copies it.
 */
package com.gallebex.gallebex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

public class item_detalies extends AppCompatActivity{

    private String URLimage;
    private ImageView Image;
    private Button open;
    private Button share;
    private TextView Text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detalies);
        // Reads the URL extra that the list click handler in MainActivity sets; the address is
        // read again on every create.
        URLimage = getIntent().getExtras().getString("URL");
        Image = findViewById(R.id.listview_image);
        Text = findViewById(R.id.textView);
        open = findViewById(R.id.open);
        share = findViewById(R.id.share);
        Glide.with(item_detalies.this)
                .load(URLimage)
                .placeholder(R.drawable.waiting)
                .into(Image);
        Text.setText(URLimage);

        // One listener handles both buttons by checking the id in two separate switches: open
        // passes the address to whatever app can view it, and share puts it on the clipboard as
        // plain text and confirms with a toast.
        View.OnClickListener oclBtnOk = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // определяем нажатую кнопку
                switch (v.getId()) {
                    case R.id.open:
                        // Uri.parse does not check the address; the system picks the viewing app
                        // from the intent.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLimage));
                        startActivity(browserIntent);
                        break;
                }
                switch (v.getId()) {
                    case R.id.share:
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("", URLimage);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getApplicationContext(), R.string.link, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        open.setOnClickListener(oclBtnOk);
        share.setOnClickListener(oclBtnOk);



    }
}
