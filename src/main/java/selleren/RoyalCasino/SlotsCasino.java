/*
 * Thin subclass taking all its behavior from SlotsCasinoBase; its onCreate only hands the saved
 * state to the superclass.
 */
package selleren.RoyalCasino;

import android.os.Bundle;

import com.evsara.apphelperbase.SlotsCasinoBase;

public class SlotsCasino extends SlotsCasinoBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
