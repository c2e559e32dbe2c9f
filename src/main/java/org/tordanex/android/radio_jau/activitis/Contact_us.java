/*
 * Shows a contact screen where tapping the email or phone row opens a mail composer or the dialer.
 * Each row has a label view and a value view that share one branch of onClick through stacked case
 * labels.
 */
package org.tordanex.android.radio_jau.activitis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.tordanex.android.radio_jau.R;

public class Contact_us extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conatct_us);
        setTitle(R.string.activity_title_contact_us);
        // Both the label and the value of each row get this listener, so a tap on either one does
        // the same thing.
        findViewById(R.id.contact_us_email).setOnClickListener(this);
        findViewById(R.id.contact_us_email_value).setOnClickListener(this);
        findViewById(R.id.contact_us_phone).setOnClickListener(this);
        findViewById(R.id.contact_us_phone_value).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.contact_us_email:
            case R.id.contact_us_email_value:
                try{
                    // ACTION_SENDTO with a mailto URI is answered only by mail apps. The subject
                    // is filled in and the body is left empty.
                    Intent i =new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@station.example"))
                            .putExtra(Intent.EXTRA_SUBJECT,"Contact us : Android app");
                    // The chooser lets the user pick the mail app on every tap. Any exception from
                    // starting it is only logged, and the screen stays as it was.
                    startActivity(Intent.createChooser(i, ""));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.contact_us_phone:
            case R.id.contact_us_phone_value:
                // ACTION_DIAL only opens the dialer with the number filled in. The user places the
                // call. Without a dialer the exception is logged and the tap is ignored.
                try{
                    startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:+15550100000")));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
        }
    }
}
