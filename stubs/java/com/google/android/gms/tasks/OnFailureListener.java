/* Stand-in for Google Play services' OnFailureListener (an AAR this build cannot use). */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
