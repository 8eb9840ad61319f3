// Stand-in for Google Places' autocomplete screen (not served here): one text field where the
// user types a city as "Name, latitude, longitude", for example "Porto, 41.15, -8.61".
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText entry = new EditText(this);
        entry.setId(android.R.id.edit);
        entry.setHint("Name, latitude, longitude");
        entry.setSingleLine();
        entry.setImeOptions(EditorInfo.IME_ACTION_DONE);
        entry.setOnEditorActionListener((view, actionId, event) -> {
            choose(view.getText().toString());
            return true;
        });
        setContentView(entry);
    }

    /** Finishes with RESULT_OK and the place, or RESULT_ERROR when the entry cannot be read. */
    private void choose(String entry) {
        String[] parts = entry.split(",");
        try {
            if (parts.length != 3 || parts[0].trim().isEmpty()) throw new IllegalArgumentException(entry);
            String name = parts[0].trim();
            double lat = Double.parseDouble(parts[1].trim());
            double lng = Double.parseDouble(parts[2].trim());
            setResult(RESULT_OK, new Intent()
                    .putExtra(Autocomplete.EXTRA_ID, name + "@" + lat + "," + lng)
                    .putExtra(Autocomplete.EXTRA_NAME, name)
                    .putExtra(Autocomplete.EXTRA_LAT, lat)
                    .putExtra(Autocomplete.EXTRA_LNG, lng));
        } catch (IllegalArgumentException e) {
            setResult(RESULT_ERROR);
        }
        finish();
    }
}
