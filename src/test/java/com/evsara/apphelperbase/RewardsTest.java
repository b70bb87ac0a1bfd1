/*
 * Robolectric tests of the helper's reward, VIP and race requests. Each helper call posts to the
 * rewards server; engine() waits for the answer and returns the engine calls that followed as
 * text. The server keeps state between requests within a test: VIP info posted once comes back
 * with the next race request, and race players and rewards carry from one action to the next.
 */
package com.evsara.apphelperbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.Base64;
import com.evsara.snsutils.DESUtil;

import selleren.RoyalCasino.AppRun;
import standin.server.Rewards;

/** The rewards, VIP and race requests to rewards.example, and what their replies pass to the engine. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
	private SNSGameHelper h;

	/**
	 * Each test starts from a fresh launch. printed() drops the launch's output so engine() sees
	 * only what the test causes.
	 */
	@Before
	public void launch() throws Exception {
		AppRun.launch();
		h = SNSGameHelper.getHelper();
		AppRun.printed();
	}

	/** The engine lines printed since the last call (once the rewards server has answered), without "engine: ", epoch times as T. */
	private String engine() {
		// Polls up to ten times, 500 ms apart, for the request to reach the server, then waits one
		// more second for the reply's effects.
		for (int i = 0; i < 10 && !AppRun.printedSoFar().contains("server: POST rewards.example/"); i++)
			AppRun.settle(500);
		AppRun.settle(1000);
		StringBuilder sb = new StringBuilder();
		for (String l : AppRun.printed().split("\n")) {
			if (l.startsWith("engine: "))
				sb.append(sb.length() > 0 ? "\n" : "").append(l.substring(8));
		}
		// Ten-digit numbers starting with 1 are taken as epoch seconds and become T, so the
		// expected text does not depend on the clock.
		return sb.toString().replaceAll("\\b1\\d{9}\\b", "T");
	}

	@Test
	public void vipInfoIsKeptAndChristmasGiftsAddUp() {
		h.postVipInfo("Ann Lee", "2", "FR", "ann@mail.example");
		// Posting VIP info causes no engine call; the info returns with the next race request.
		assertEquals("", engine());
		h.Race_req(8, 0, "");
		assertEquals("RACEgetBetNative()\nVIPsetVipFromSeverGetInfoNative(\"Ann Lee\", 2, \"ann@mail.example\", \"FR\")", engine());
		h.reqChrgifts(2.5);
		// Christmas gifts add up on the server: 2.5 then 1 give 3.5.
		assertEquals("setChrCollectionNumNative(2.5)", engine());
		h.reqChrgifts(1);
		assertEquals("setChrCollectionNumNative(3.5)", engine());
	}

	@Test
	public void longRequestTravelsZipped() {
		StringBuilder name = new StringBuilder();
		while (name.length() < 3000)
			name.append("Ann Lee ");
		// A name of at least 3000 characters makes a long request, and it must come back whole.
		h.postVipInfo(name.toString(), "2", "FR", "ann@mail.example");
		engine();
		h.Race_req(8, 0, "");
		assertEquals("RACEgetBetNative()\nVIPsetVipFromSeverGetInfoNative(\"" + name + "\", 2, \"ann@mail.example\", \"FR\")", engine());
	}

	@Test
	public void bigWheelRewardIsOfferedAppliedAndListed() {
		h.postVipInfo("Ann Lee", "2", "FR", "ann@mail.example");
		engine();
		h.getNewBigWheelReward(1, 0, "");
		// The offer gives an amount and a word token. Both are passed back unchanged to claim it
		// with action 2.
		Matcher m = Pattern.compile("setStartRewardNative\\((\\d+), \"(\\w+)\"\\)").matcher(engine());
		assertTrue(m.matches());
		String reward = m.group(1);
		h.getNewBigWheelReward(2, Integer.parseInt(reward), m.group(2));
		assertEquals("setRewardEnable2Native(3)", engine());
		h.getNewBigWheelReward(3, 0, "");
		assertEquals("setRecentListNative(\"Ann Lee\", " + reward + ", T)", engine());
		h.getNewBigWheelReward(4, 0, "");
		assertEquals("setRankListNative(\"Ann Lee\", " + reward + ")", engine());
		h.getNewBigWheelReward(6, 0, "");
		assertEquals("setBuyCardListNative(" + reward + ", \"wheel\", 1)", engine());
		// the offer is used up: claiming it again brings a new one
		h.getNewBigWheelReward(2, Integer.parseInt(reward), m.group(2));
		// Once the reward is used, a second claim brings a new offer and enable state 2 instead of
		// 3.
		assertTrue(engine().matches("setStartRewardNative\\(\\d+, \"\\w+\"\\)\nsetRewardEnable2Native\\(2\\)"));
	}

	/** Another player's device joins the race room: its own hall/join request. */
	private static void otherPlayerJoins(String uid, String fid) throws Exception {
		// The same eight bytes serve as DES key and IV. The JSON is DES-CBC encrypted, Base64
		// encoded, URL encoded and posted with usezip=0.
		byte[] k = "DES_KEY_".getBytes();
		String json = "{\"uid\":\"" + uid + "\",\"fid\":\"" + fid + "\",\"type\":\"99\"}";
		HttpURLConnection c = (HttpURLConnection) new URL("http://rewards.example/hall/join").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("usezip=0&data=" + URLEncoder.encode(Base64.encode(DESUtil.CBCEncrypt(json.getBytes(), k, k)), "UTF-8")).getBytes());
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void raceJoinSpinPrizesAndTop3() throws Exception {
		h.facebookLogin();
		AppRun.settle(1000);
		AppRun.printed();
		String me = "\"100000000000001\", \"fbicon/100000000000001\", \"Sam\", 10001)";
		h.Race_req(1, 0, "");
		assertEquals("RACEgetBetNative()\nRACEsetSelfIndexNative(0, 1)\nRACEgenOtherPlayerNative(0, 1, " + me
				+ "\nRACEsetJoinStartNative(1, T, 1, 0, T, T)\nRACEsetJoinStateByTypeNative(1, \"\")\nRACEclearOtherPlayersNative()", engine());
		otherPlayerJoins("10002", "100000000000002");
		// another player is not named after the local user; the app knows no name for them: "0"
		String other = "\"100000000000002\", \"fbicon/100000000000002\", \"0\", 10002)";
		// Action 2 spins with a bet of 500, shown as 5e+02 in the local player's line.
		h.Race_req(2, 500, "");
		assertEquals("RACEgetBetNative()\nRACEsetJoinStartNative2(1, T, 2, 0)\nRACEclearOtherPlayersNative()\nRACEsetSelfIndexNative(0, 1)"
				+ "\nRACEgenOtherPlayerNative(5e+02, 1, " + me + "\nRACEgenOtherPlayerNative(0, 2, " + other, engine());
		h.Race_req(4, 500, "");
		assertTrue(engine().contains("RACEgenOtherPlayerNative(5e+02, 1, " + me));
		h.Race_req(3, 0, "");
		assertEquals("RACEgetBetNative()\nRACEclearPrizeInfosNative()\nRACEgenPrizeInfoNative(1, 0)\nRACEreArrPrizeInfoNative()"
				+ "\nRACEgenPrizeInfoNative(2, 0)\nRACEreArrPrizeInfoNative()\nRACEgenPrizeInfoNative(3, 0)\nRACEreArrPrizeInfoNative()", engine());
		h.Race_req(9, 0, "");
		assertEquals("RACEgetBetNative()\nRACEclearPlayerTop3InfosNative()\nRACEgenPlayerTop3InfosNative(5e+02, 1, " + me
				+ "\nRACEgenPlayerTop3InfosNative(0, 2, " + other, engine());
		h.Race_req(6, 0, "");
		assertEquals("RACEgetBetNative()\nNBreceiveNative(6)", engine());
		// the rewards server cannot be reached: the spin fails
		((SNSGameHelperBase) h).serverUrl = "http://unreachable.invalid/";
		h.Race_req(2, 500, "");
		assertEquals("RACEgetBetNative()\nNBsetRewardEnable2Native(3)", engine());
	}

	@Test
	public void raceRewardIsAppliedOnceTheRoomHasEnded() throws Exception {
		// Race rooms last one second here. The two-second sleep lets the room end before action 4
		// reports state 2.
		Rewards.raceSeconds = 1;
		h.Race_req(1, 0, "");
		engine();
		Thread.sleep(2000);
		h.Race_req(4, 0, "");
		assertTrue(engine().contains("RACEsetJoinStateByTypeNative(2, \"1\")"));
		// Action 5 with "1" claims the reward of the ended room.
		h.Race_req(5, 0, "1");
		assertEquals("RACEgetBetNative()\nNBreceiveNative(4)\nRACEsetInRaceGameStateNative(3)\nRACEsetRoomInfoBigNumberNative(0)", engine());
	}
}
