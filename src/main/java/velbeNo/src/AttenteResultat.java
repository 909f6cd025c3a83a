/*
 * Declares an ActivityGroup subclass that adds nothing to its parent.
 */
package velbeNo.src;

import android.app.ActivityGroup;

public class AttenteResultat extends ActivityGroup {
}
