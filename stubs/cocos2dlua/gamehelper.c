/*
 * Stand-in for the native cocos2d-x/Lua engine (libcocos2dlua.so): the natives of
 * com.evsara.apphelperbase.SNSGameHelperBase. Each prints its call (engine.c); the game data and
 * the resource counts are kept in engine.c; the other natives that return a value give a neutral one.
 */
#include <jni.h>

#define GHB(name) Java_com_evsara_apphelperbase_SNSGameHelperBase_##name

void engine_print(JNIEnv *env, const char *name, const char *types, ...);
jboolean engine_set_game_data(JNIEnv *env, jstring data);
jstring engine_get_game_data(JNIEnv *env);
jint engine_add_resource(jint type, jint count);
jint engine_get_resource(jint type);

JNIEXPORT void JNICALL GHB(setIapCollectNumberNative)(JNIEnv *env, jobject self, jstring data)
{
	engine_print(env, "setIapCollectNumberNative", "s", data);
}

JNIEXPORT void JNICALL GHB(setIapPercentNative)(JNIEnv *env, jobject self, jstring itemid, jfloat percent)
{
	engine_print(env, "setIapPercentNative", "sf", itemid, percent);
}

JNIEXPORT void JNICALL GHB(setBuyCardListNative)(JNIEnv *env, jobject self, jint reward, jstring mid, jint t)
{
	engine_print(env, "setBuyCardListNative", "isi", reward, mid, t);
}

JNIEXPORT void JNICALL GHB(setChrCollectionNumNative)(JNIEnv *env, jobject self, jdouble num)
{
	engine_print(env, "setChrCollectionNumNative", "d", num);
}

JNIEXPORT void JNICALL GHB(setRankListNative)(JNIEnv *env, jobject self, jstring name, jint reward)
{
	engine_print(env, "setRankListNative", "si", name, reward);
}

JNIEXPORT void JNICALL GHB(initGameDataNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "initGameDataNative", "");
}

JNIEXPORT jint JNICALL GHB(addGameResourceNative)(JNIEnv *env, jobject self, jint type, jint count)
{
	engine_print(env, "addGameResourceNative", "ii", type, count);
	return engine_add_resource(type, count);
}

JNIEXPORT jint JNICALL GHB(getGameResourceNative)(JNIEnv *env, jobject self, jint type)
{
	engine_print(env, "getGameResourceNative", "i", type);
	return engine_get_resource(type);
}

JNIEXPORT jstring JNICALL GHB(getSessionStatNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "getSessionStatNative", "");
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL GHB(getStatExportDataNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "getStatExportDataNative", "");
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL GHB(onDestroyNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "onDestroyNative", "");
}

JNIEXPORT jint JNICALL GHB(getNewPlayChargeCountNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "getNewPlayChargeCountNative", "");
	return 0;
}

JNIEXPORT void JNICALL GHB(onJoinVoiChannelNative)(JNIEnv *env, jobject self, jboolean success)
{
	engine_print(env, "onJoinVoiChannelNative", "z", success);
}

JNIEXPORT void JNICALL GHB(postNotificationTo2dxNative)(JNIEnv *env, jobject self, jstring notify)
{
	engine_print(env, "postNotificationTo2dxNative", "s", notify);
}

JNIEXPORT void JNICALL GHB(purchaseSucceedNative)(JNIEnv *env, jobject self, jstring itemid)
{
	engine_print(env, "purchaseSucceedNative", "s", itemid);
}

JNIEXPORT void JNICALL GHB(setGoldsAmount)(JNIEnv *env, jobject self)
{
	engine_print(env, "setGoldsAmount", "");
}

JNIEXPORT void JNICALL GHB(pauseGame)(JNIEnv *env, jobject self, jboolean pause)
{
	engine_print(env, "pauseGame", "z", pause);
}

JNIEXPORT void JNICALL GHB(severToSetMissionByTag)(JNIEnv *env, jobject self, jint tag, jint endTime)
{
	engine_print(env, "severToSetMissionByTag", "ii", tag, endTime);
}

JNIEXPORT void JNICALL GHB(onFacebookPublishFeedSuccessNative)(JNIEnv *env, jobject self, jboolean ret)
{
	engine_print(env, "onFacebookPublishFeedSuccessNative", "z", ret);
}

JNIEXPORT void JNICALL GHB(fileLoadingPercentNative)(JNIEnv *env, jobject self, jstring filename, jint per)
{
	engine_print(env, "fileLoadingPercentNative", "si", filename, per);
}

JNIEXPORT jstring JNICALL GHB(RACEgetBetNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "RACEgetBetNative", "");
	return (*env)->NewStringUTF(env, "0");
}

JNIEXPORT void JNICALL GHB(RACEgenPrizeInfoNative)(JNIEnv *env, jobject self, jint rank, jdouble prize)
{
	engine_print(env, "RACEgenPrizeInfoNative", "id", rank, prize);
}

JNIEXPORT void JNICALL GHB(RACEreArrPrizeInfoNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "RACEreArrPrizeInfoNative", "");
}

JNIEXPORT void JNICALL GHB(RACEgenPlayerNameNative)(JNIEnv *env, jobject self, jstring fid, jstring name)
{
	engine_print(env, "RACEgenPlayerNameNative", "ss", fid, name);
}

JNIEXPORT void JNICALL GHB(RACEsetJoinStartNative2)(JNIEnv *env, jobject self, jint state, jint overtime, jint mnum, jdouble pools)
{
	engine_print(env, "RACEsetJoinStartNative2", "iiid", state, overtime, mnum, pools);
}

JNIEXPORT void JNICALL GHB(RACEsetSelfIndexNative)(JNIEnv *env, jobject self, jint index, jint rank)
{
	engine_print(env, "RACEsetSelfIndexNative", "ii", index, rank);
}

JNIEXPORT void JNICALL GHB(RACEsetJoinStartNative)(JNIEnv *env, jobject self, jint state, jint overtime, jint mnum, jdouble pools, jint stage1, jint stage2)
{
	engine_print(env, "RACEsetJoinStartNative", "iiidii", state, overtime, mnum, pools, stage1, stage2);
}

JNIEXPORT void JNICALL GHB(RACEsetInRaceGameStateNative)(JNIEnv *env, jobject self, jint state)
{
	engine_print(env, "RACEsetInRaceGameStateNative", "i", state);
}

JNIEXPORT void JNICALL GHB(RACEgenOtherPlayerNative)(JNIEnv *env, jobject self, jdouble score, jint mrank, jstring fbid, jstring fbicon, jstring pname, jint userid)
{
	engine_print(env, "RACEgenOtherPlayerNative", "disssi", score, mrank, fbid, fbicon, pname, userid);
}

JNIEXPORT void JNICALL GHB(RACEgenPlayerTop3InfosNative)(JNIEnv *env, jobject self, jdouble score, jint mrank, jstring fbid, jstring fbicon, jstring pname, jint userid)
{
	engine_print(env, "RACEgenPlayerTop3InfosNative", "disssi", score, mrank, fbid, fbicon, pname, userid);
}

JNIEXPORT void JNICALL GHB(RACEclearPlayerTop3InfosNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "RACEclearPlayerTop3InfosNative", "");
}

JNIEXPORT void JNICALL GHB(VIPsetVipFromSeverGetInfoNative)(JNIEnv *env, jobject self, jstring name, jint gender, jstring email, jstring country)
{
	engine_print(env, "VIPsetVipFromSeverGetInfoNative", "siss", name, gender, email, country);
}

JNIEXPORT void JNICALL GHB(RACEclearPrizeInfosNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "RACEclearPrizeInfosNative", "");
}

JNIEXPORT void JNICALL GHB(RACEclearOtherPlayersNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "RACEclearOtherPlayersNative", "");
}

JNIEXPORT void JNICALL GHB(RACEgenRoomInfosNative)(JNIEnv *env, jobject self, jstring infos)
{
	engine_print(env, "RACEgenRoomInfosNative", "s", infos);
}

JNIEXPORT void JNICALL GHB(RACEsetJoinStateByTypeNative)(JNIEnv *env, jobject self, jint stype, jstring flag)
{
	engine_print(env, "RACEsetJoinStateByTypeNative", "is", stype, flag);
}

JNIEXPORT jstring JNICALL GHB(RACEgetPrizeByRankNative)(JNIEnv *env, jobject self, jint rank)
{
	engine_print(env, "RACEgetPrizeByRankNative", "i", rank);
	return (*env)->NewStringUTF(env, "0");
}

JNIEXPORT jdouble JNICALL GHB(RACEgetPrizeByRank_1douNative)(JNIEnv *env, jobject self, jint rank)
{
	engine_print(env, "RACEgetPrizeByRank_douNative", "i", rank);
	return 0;
}

JNIEXPORT jstring JNICALL GHB(RACEgetPlayerNameByFbidNative)(JNIEnv *env, jobject self, jstring fid, jstring dname)
{
	engine_print(env, "RACEgetPlayerNameByFbidNative", "ss", fid, dname);
	return dname;
}

JNIEXPORT void JNICALL GHB(RACEsetRoomInfoBigNumberNative)(JNIEnv *env, jobject self, jdouble score)
{
	engine_print(env, "RACEsetRoomInfoBigNumberNative", "d", score);
}

JNIEXPORT jboolean JNICALL GHB(isInRaceRoomNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "isInRaceRoomNative", "");
	return JNI_FALSE;
}

JNIEXPORT void JNICALL GHB(initChristmasDayMachineNative)(JNIEnv *env, jobject self, jint x1, jdouble x2, jdouble x3, jdouble x4)
{
	engine_print(env, "initChristmasDayMachineNative", "iddd", x1, x2, x3, x4);
}

JNIEXPORT void JNICALL GHB(setFacebookUserInfoNative)(JNIEnv *env, jobject self, jstring info)
{
	engine_print(env, "setFacebookUserInfoNative", "s", info);
}

JNIEXPORT void JNICALL GHB(callLuaPurchaseCallbackNative)(JNIEnv *env, jobject self, jstring tid)
{
	engine_print(env, "callLuaPurchaseCallbackNative", "s", tid);
}

JNIEXPORT jstring JNICALL GHB(getGameData)(JNIEnv *env, jobject self)
{
	engine_print(env, "getGameData", "");
	return engine_get_game_data(env);
}

JNIEXPORT jboolean JNICALL GHB(setGameData)(JNIEnv *env, jobject self, jstring data)
{
	engine_print(env, "setGameData", "s", data);
	return engine_set_game_data(env, data);
}

JNIEXPORT void JNICALL GHB(onExitGameNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "onExitGameNative", "");
}

JNIEXPORT void JNICALL GHB(onResumeFromBackgroundNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "onResumeFromBackgroundNative", "");
}

JNIEXPORT void JNICALL GHB(setUserProfileNative)(JNIEnv *env, jobject self, jstring name, jstring gender, jstring locale)
{
	engine_print(env, "setUserProfileNative", "sss", name, gender, locale);
}

JNIEXPORT void JNICALL GHB(setStartRewardNative)(JNIEnv *env, jobject self, jint raward, jstring mid)
{
	engine_print(env, "setStartRewardNative", "is", raward, mid);
}

JNIEXPORT void JNICALL GHB(setRewardEnable2Native)(JNIEnv *env, jobject self, jint rewardType)
{
	engine_print(env, "setRewardEnable2Native", "i", rewardType);
}

JNIEXPORT void JNICALL GHB(setRecentListNative)(JNIEnv *env, jobject self, jstring name, jint reward, jint time)
{
	engine_print(env, "setRecentListNative", "sii", name, reward, time);
}

JNIEXPORT void JNICALL GHB(setNewPlayOverOneDayNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "setNewPlayOverOneDayNative", "");
}

JNIEXPORT void JNICALL GHB(onGetInviteFriends)(JNIEnv *env, jobject self, jstring notity, jstring ids)
{
	engine_print(env, "onGetInviteFriends", "ss", notity, ids);
}

JNIEXPORT void JNICALL GHB(NBreceiveNative)(JNIEnv *env, jobject self, jint result)
{
	engine_print(env, "NBreceiveNative", "i", result);
}

JNIEXPORT void JNICALL GHB(NBgetRewardNative)(JNIEnv *env, jobject self, jint type, jint reward)
{
	engine_print(env, "NBgetRewardNative", "ii", type, reward);
}

JNIEXPORT void JNICALL GHB(NBsetStartRewardNative)(JNIEnv *env, jobject self, jint raward, jstring mid)
{
	engine_print(env, "NBsetStartRewardNative", "is", raward, mid);
}

JNIEXPORT void JNICALL GHB(NBsetRewardEnable2Native)(JNIEnv *env, jobject self, jint rewardType)
{
	engine_print(env, "NBsetRewardEnable2Native", "i", rewardType);
}

JNIEXPORT jint JNICALL GHB(getServerKeyNative)(JNIEnv *env, jobject self, jobject context)
{
	engine_print(env, "getServerKeyNative", "o", context);
	return 1;
}

JNIEXPORT void JNICALL GHB(setThreeFriendHeadImageNative)(JNIEnv *env, jobject self, jstring img1, jstring img2, jstring img3, jint ticketTag)
{
	engine_print(env, "setThreeFriendHeadImageNative", "sssi", img1, img2, img3, ticketTag);
}

JNIEXPORT void JNICALL GHB(selectCountryNative)(JNIEnv *env, jobject self, jstring cname, jstring icode, jstring tcode)
{
	engine_print(env, "selectCountryNative", "sss", cname, icode, tcode);
}

JNIEXPORT void JNICALL GHB(selectGenderNative)(JNIEnv *env, jobject self, jstring gender)
{
	engine_print(env, "selectGenderNative", "s", gender);
}

JNIEXPORT void JNICALL GHB(onStartTalkingNative)(JNIEnv *env, jobject self, jboolean succ)
{
	engine_print(env, "onStartTalkingNative", "z", succ);
}

JNIEXPORT void JNICALL GHB(receiveVoiceNative)(JNIEnv *env, jobject self, jstring userID, jstring file, jint ms)
{
	engine_print(env, "receiveVoiceNative", "ssi", userID, file, ms);
}

JNIEXPORT void JNICALL GHB(sendVoiceNative)(JNIEnv *env, jobject self, jstring path, jint ms)
{
	engine_print(env, "sendVoiceNative", "si", path, ms);
}

JNIEXPORT void JNICALL GHB(voiceTooShortNative)(JNIEnv *env, jobject self)
{
	engine_print(env, "voiceTooShortNative", "");
}
