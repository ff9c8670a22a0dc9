/*
 * Only shows the activity_plus layout, a title and one link; MainActivity starts it from an image
 * and its menu.
 */
package com.quadevel.aidemotscroises;

import android.app.Activity;
import android.os.Bundle;

// L'ecran "Plus de grilles", ouvert par PlusDeGrilles : un lien vers les pages de grilles.
public class Plus extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus);
    }
}
