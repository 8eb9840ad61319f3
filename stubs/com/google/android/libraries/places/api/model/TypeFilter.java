// Stand-in for Google Places (not served here): only what the app calls.
package com.google.android.libraries.places.api.model;

public enum TypeFilter { CITIES }
