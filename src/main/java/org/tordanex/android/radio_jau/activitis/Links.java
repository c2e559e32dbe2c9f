/*
 * Shows four fixed web links and opens the tapped one in whatever app handles ACTION_VIEW for an
 * http URI. Each registered view id maps to exactly one address in the onClick switch.
 */
package org.tordanex.android.radio_jau.activitis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.tordanex.android.radio_jau.R;

public class Links extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link);
        setTitle(R.string.activity_title_links);
        // Only these four views get the listener, so onClick sees no other ids.
        findViewById(R.id.links_jau_in).setOnClickListener(this);
        findViewById(R.id.links_jau_janvani).setOnClickListener(this);
        findViewById(R.id.links_jau_rti).setOnClickListener(this);
        findViewById(R.id.links_jau_about).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case builds a new ACTION_VIEW intent with its own address. An id without a case
        // does nothing.
        switch (v.getId()){
            case R.id.links_jau_in:
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.university.example/")));
                break;
            case R.id.links_jau_janvani:
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://radio.university.example/")));
                break;
            case R.id.links_jau_rti:
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.university.example/index.php/right-to-information-act-rti")));
                break;
            case R.id.links_jau_about:
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.university.example/index.php/about-us")));
                break;
        }
    }
}
