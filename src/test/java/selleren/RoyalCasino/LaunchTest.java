/*
 * Launches through the splash screen and checks the hand-off: the splash showed an image and is
 * finishing, and the game activity got fromActivity "logo" and registered itself as
 * SlotsCasinoBase.slotsCasino.
 */
package selleren.RoyalCasino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evsara.apphelperbase.SlotsCasinoBase;
import com.evsara.snsutils.SNSConfigManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void splashLeadsToTheGameWithTheServersAnswers() throws Exception {
		SlotsCasino game = AppRun.launch();
		assertTrue(AppRun.describe(AppRun.splash).contains("ImageView"));
		assertTrue(AppRun.splash.isFinishing());
		assertEquals("logo", game.getIntent().getStringExtra("fromActivity"));
		// The base class's static field must point at the running game activity.
		assertSame(game, SlotsCasinoBase.slotsCasino);
		// the status reply's user id is merged into the config
		assertEquals("10001", SNSConfigManager.getConfigManager().getCurrentUserID());
	}
}
