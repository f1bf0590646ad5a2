/*
 * Shows the launch screen for a fixed one-second pause on the UI thread, then opens MainActivity
 * with the launching intent's extras and finishes itself.
 */
package ru.privonor.trackme.trackme;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            System.out.println("Got interrupted!");
        }

        Intent extras = getIntent();

        Intent i = new Intent(this, MainActivity.class);
        i.putExtras(extras);
        startActivity(i);
        finish();
    }
}
