/*
 * Defines the wire protocol shared by the account client and server: limits and validation rules,
 * numeric codes, and the message classes that travel through KryoNet. register() has to run on
 * every Kryo instance before any traffic flows. It registers each message class and array type in
 * one fixed order and then hands the instance to NetGuard.protect. The messages are plain
 * public-field holders with implicit no-argument constructors, which Kryo's default instantiation
 * relies on. The static helpers turn user input (nicknames, emails, passwords, countries, gift
 * codes) into either an accepted value or a rejection before anything is sent or stored.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.EndPoint;

import java.util.Locale;

/**
 * Acts only as a namespace. Every member is static, and nested message classes are referenced as
 * AccountNetwork.Name.
 */
public final class AccountNetwork{
/**
 * The private constructor means no instance can exist, so the class is only ever used through its
 * static members.
 */
private AccountNetwork(){}
public static final int DEFAULT_PORT=27970;
public static final String DEFAULT_HOST="127.0.0.1";
/**
 * Copied by default into Register.protocol and Login.protocol, so every login or registration
 * built from these classes carries the version compiled into the sender. Raise it whenever the
 * registration list or any message's fields change.
 */
public static final int PROTOCOL_VERSION=45;
public static final int MIN_MATCH_SECONDS=60;
public static final int MIN_HUMANS=2;
public static final int NICK_MIN=3;
public static final int NICK_MAX=16;
public static final int PASSWORD_MIN=4;
public static final int PASSWORD_MAX=32;
/**
 * String.matches must match the whole string. This pattern accepts 3 to 16 ASCII letters, digits,
 * underscores or hyphens, which agrees with NICK_MIN and NICK_MAX. Keep the three in step when
 * changing any one of them.
 */
public static final String NICK_PATTERN="[A-Za-z0-9_\\-]{3,16}";
public static final String EMAIL_PATTERN="[^@\\s]{1,64}@[^@\\s]{1,190}\\.[A-Za-z]{2,24}";
/**
 * Equals the number of RARITY_ codes below, 0 (NONE) through 5 (SPECIAL), so it can size arrays
 * indexed by rarity.
 */
public static final int RARITIES=6;
public static final int HISTORY_SIZE=30;
/**
 * Shares the value -1 with PLATFORM_UNKNOWN. As a consequence roomAllows(ROOM_ALL_CLIENTS,
 * PLATFORM_UNKNOWN) is true, while a PC-only or mobile-only room rejects an unknown platform.
 */
public static final int ROOM_ALL_CLIENTS=-1;
public static final int PLATFORM_PC=0;
public static final int PLATFORM_MOBILE=1;
public static final int PLATFORM_UNKNOWN=-1;
/**
 * Returns true when the room accepts every client, or when its single allowed platform equals the
 * caller's. For example roomAllows(-1, 1) and roomAllows(1, 1) are both true, but roomAllows(0, 1)
 * is false.
 */
public static boolean roomAllows(int roomClients,int platform){
return roomClients==ROOM_ALL_CLIENTS||roomClients==platform;
}
/**
 * Returns the PC-only label for PLATFORM_PC and the mobile-only label for PLATFORM_MOBILE. Every
 * other value, including ROOM_ALL_CLIENTS and any out-of-range number, falls through to the label
 * for all clients.
 */
public static String roomClientsName(int roomClients){
if(roomClients==PLATFORM_PC)return "SÓ PC";
if(roomClients==PLATFORM_MOBILE)return "SÓ CELULAR";
return "TODOS";
}
public static final int RARITY_NONE=0;
public static final int RARITY_COMMON=1;
public static final int RARITY_RARE=2;
public static final int RARITY_EPIC=3;
public static final int RARITY_LEGENDARY=4;
public static final int RARITY_SPECIAL=5;
public static final int SPIN_FREE=0;
public static final int SPIN_VIP=1;
public static final int SPIN_COIN=2;
public static final int WHEEL_SLOTS=12;
public static final int GIFT_COIN=0;
public static final int GIFT_CASH=1;
public static final int GIFT_WEAPON=2;
public static final int GIFT_CHARACTER=3;
public static final int GIFT_BAG2=4;
public static final int GIFT_VIP=5;
public static final int GIFT_GEAR=6;
public static final int GIFT_HEALTH_KIT=7;
public static final int GIFT_BOX=8;
/**
 * -1 lies outside the 0 to 8 range of the other GIFT_ kinds, so it cannot collide with any real
 * gift kind.
 */
public static final int GIFT_MYSTERY=-1;
/**
 * Agrees with the fixed length of 15 that normalizeCode enforces through its own regex. Changing
 * one without the other would make every code fail validation.
 */
public static final int CODE_LENGTH=15;
public static final int BOX_MAX=64;
public static final int BOX_GIFT=0;
public static final int BOX_WEAPON=1;
public static final int BOX_GOLD=2;
/**
 * BOX_FRAMES and BOX_TEXTS are parallel arrays whose positions line up with BOX_GIFT (0),
 * BOX_WEAPON (1) and BOX_GOLD (2). A new box kind needs an entry in both arrays at its code's
 * index, or lookups by that code will throw ArrayIndexOutOfBoundsException.
 */
public static final String[]BOX_FRAMES={"F_GIFT_BOX","F_WP_BOX","F_GOLD_BOX"};
public static final String[]BOX_TEXTS={"TXT_GIFT_BOX","TXT_WP_BOX","TXT_GOLD_BOX"};
public static final int MARKET_KIND_BOX=0;
public static final int MARKET_KIND_WEAPON=1;
public static final int MARKET_KIND_OTHER=2;
public static final int MARKET_COIN=0;
public static final int MARKET_CASH=1;
public static final int MARKET_SELL=0;
public static final int MARKET_BUY=1;
public static final int MARKET_CANCEL=2;
public static final int FRIEND_CHAT_HISTORY=50;
public static final int FRIEND_MESSAGE_MAX=150;
public static final int DOMINATING_STREAK=5;
public static final int BUY_WEAPON=0;
public static final int BUY_CHARACTER=1;
public static final int BUY_BAG2=2;
public static final int BUY_VIP=3;
public static final int BUY_GEAR=4;
public static final int BUY_HEALTH_KIT=5;
public static final int BUY_RENAME_CARD=6;
/**
 * WEAPON_KILL_CATEGORIES and QUEST_WEAPON_TYPES both hold eight entries, listing the same weapon
 * families in the same order (rifle, SMG, shotgun, sniper, MG, pistol, melee, grenade). Reordering
 * or extending one without the other breaks any index-based pairing between them.
 */
public static final String[]WEAPON_KILL_CATEGORIES={"Assault Riffle","SMG","Shotgun","Sniper","MG","Pistol","Melee","Grenade"};
public static final String[]QUEST_WEAPON_TYPES={"KillEnemyByRiffle","KillEnemyBySMG","KillEnemyByShotgun","KillEnemyBySniper","KillEnemyByMG","KillEnemyByHandgun","KillEnemyByMelee","KillEnemyByGrenade"};
public static final int MAX_FRIENDS=100;
public static final int FRIEND_OK=0;
public static final int FRIEND_RECEIVED=1;
public static final int FRIEND_SENT=2;
/**
 * EndPoint is the common KryoNet supertype of Client and Server, so the same call prepares either
 * side with the same serializer setup.
 */
public static void register(EndPoint endpoint){
register(endpoint.getKryo());
}
/**
 * Kryo numbers registered classes in the order they are registered. Both peers must therefore run
 * this exact sequence, or an ID read on one side will name a different class on the other. Append
 * new classes rather than inserting them between existing lines, and bump PROTOCOL_VERSION when
 * you do.
 */
public static void register(Kryo kryo){
// Kryo treats every array type as its own class, which is why String[], int[] and the message
// arrays each need a separate registration next to their element types.
kryo.register(String[].class);
kryo.register(int[].class);
kryo.register(Profile.class);
kryo.register(CheckNick.class);
kryo.register(NickStatus.class);
kryo.register(Register.class);
kryo.register(Login.class);
kryo.register(AuthResult.class);
kryo.register(JoinRoom.class);
kryo.register(MatchResult.class);
kryo.register(MatchEntry.class);
kryo.register(MatchEntry[].class);
kryo.register(ProfileUpdate.class);
kryo.register(UseHealthKit.class);
kryo.register(UseHealthKitResult.class);
kryo.register(Buy.class);
kryo.register(BuyResult.class);
kryo.register(CreateRoom.class);
kryo.register(RoomResult.class);
kryo.register(RoomUpdate.class);
kryo.register(CloseRoom.class);
kryo.register(ListRooms.class);
kryo.register(RoomEntry.class);
kryo.register(RoomEntry[].class);
kryo.register(RoomList.class);
kryo.register(LevelTable.class);
kryo.register(TrainingStart.class);
kryo.register(TrainingResult.class);
kryo.register(ShopTable.class);
kryo.register(SaveLoadout.class);
kryo.register(Gift.class);
kryo.register(Gift[].class);
kryo.register(RedeemCode.class);
kryo.register(RedeemResult.class);
kryo.register(Friend.class);
kryo.register(Friend[].class);
kryo.register(FriendList.class);
kryo.register(AddFriend.class);
kryo.register(AnswerFriend.class);
kryo.register(RemoveFriend.class);
kryo.register(FriendNotice.class);
kryo.register(GetProfile.class);
kryo.register(PlayerProfile.class);
kryo.register(GetRanking.class);
kryo.register(RankEntry.class);
kryo.register(RankEntry[].class);
kryo.register(Ranking.class);
kryo.register(GetWheel.class);
kryo.register(WheelState.class);
kryo.register(Spin.class);
kryo.register(SpinResult.class);
kryo.register(UpgradeWeapon.class);
kryo.register(UpgradeResult.class);
kryo.register(GetQuests.class);
kryo.register(QuestState.class);
kryo.register(ClaimQuest.class);
kryo.register(ClaimQuestResult.class);
// Registered partway through the list rather than beside the other primitive arrays. Moving it
// would shift the IDs of every class registered after it.
kryo.register(boolean[].class);
kryo.register(RoomMember.class);
kryo.register(MemberKit.class);
kryo.register(GetOnline.class);
kryo.register(OnlineCount.class);
kryo.register(FriendMessage.class);
kryo.register(FriendMessage[].class);
kryo.register(SendFriendMessage.class);
kryo.register(GetFriendChat.class);
kryo.register(FriendChat.class);
kryo.register(InviteFriend.class);
kryo.register(RoomInvite.class);
kryo.register(float[].class);
kryo.register(GetMatchHistory.class);
kryo.register(HistoryEntry.class);
kryo.register(HistoryEntry[].class);
kryo.register(MatchHistory.class);
kryo.register(GetMatchScore.class);
kryo.register(ScoreLine.class);
kryo.register(ScoreLine[].class);
kryo.register(MatchScore.class);
kryo.register(CrashReport.class);
kryo.register(MatchBoxes.class);
kryo.register(MarketQuery.class);
kryo.register(MarketData.class);
kryo.register(MarketListing.class);
kryo.register(MarketListing[].class);
kryo.register(MarketDeal.class);
kryo.register(MarketDeal[].class);
kryo.register(MarketSell.class);
kryo.register(MarketBuy.class);
kryo.register(MarketCancel.class);
kryo.register(MarketResult.class);
kryo.register(MarketSold.class);
kryo.register(Rename.class);
kryo.register(RenameResult.class);
kryo.register(GetClan.class);
kryo.register(ClanMember.class);
kryo.register(ClanMember[].class);
kryo.register(ClanEntry.class);
kryo.register(ClanEntry[].class);
kryo.register(ClanInfo.class);
kryo.register(SearchClans.class);
kryo.register(ClanList.class);
kryo.register(CreateClan.class);
kryo.register(ClanAction.class);
kryo.register(ClanResult.class);
kryo.register(ClanRankEntry.class);
kryo.register(ClanRankEntry[].class);
kryo.register(ClanWarAction.class);
kryo.register(ClanWarMember.class);
kryo.register(ClanWarMember[].class);
kryo.register(ClanWarParty.class);
kryo.register(ClanWarParty[].class);
kryo.register(ClanWarState.class);
kryo.register(ClanWarInvite.class);
kryo.register(ClanWarFound.class);
kryo.register(ClanWarResult.class);
kryo.register(ClanWarEntry.class);
kryo.register(ClanWarEntry[].class);
kryo.register(ReportPlayer.class);
kryo.register(GetFriends.class);
kryo.register(GetPass.class);
kryo.register(PassState.class);
kryo.register(ClaimPass.class);
kryo.register(PassClaimResult.class);
// byte[] and the SealedLink classes come last among the registrations. Any later addition still
// has to keep these positions intact for older peers to stay compatible.
kryo.register(byte[].class);
kryo.register(SealedLink.Hello.class);
kryo.register(SealedLink.Start.class);
// Runs once every registration above is in place, and it receives the same Kryo instance.
NetGuard.protect(kryo);
}
/**
 * The full account snapshot sent inside AuthResult and ProfileUpdate. All fields are public so
 * that Kryo's field serializer writes and reads them directly, and arrays can arrive as null when
 * the sender leaves them unset.
 */
public static class Profile{
public int id;
public String nick;
public String email;
public int xp;
public int coins;
public int cash;
public int stars;
public int wins;
public int losses;
public int matches;
public int kills;
public int deaths;
public int headshots;
public int mvp;
public int quits;
public long createdAt;
public int character;
public int[]characters;
/**
 * The -1 default only affects instances built locally. A deserialized Profile carries whatever
 * value the sender wrote.
 */
public int vipLevel=-1;
public int vipSeconds;
public int[]vipLevelSeconds;
public int[]characterSeconds;
public int activeBag;
public boolean bag2;
public int bag2Seconds;
public int[]itemSeconds;
public String[]items;
public String[]bag1Items;
public String[]bag2Items;
public String[]gear;
public int[]gearSeconds;
public int[]weaponLevels;
public String[]levelWeapons;
public String[]vipWeapons;
public String[]expiredItems;
public int[]expiredCharacters;
public int eventCoins;
public String eventName;
public int eventGained;
public Gift[]gifts;
public int healthKits;
public int renameCards;
public int clanId;
public String clanName;
public String clanTag;
public boolean clanLeader;
public boolean clanVice;
public int ranking;
public int clanInvites;
}
public static class CheckNick{
public String nick;
}
public static class NickStatus{
public String nick;
public boolean available;
public String reason;
}
public static class Register{
/**
 * Initialized from the constant at construction time, so a client never has to set it by hand.
 * Overwriting it before sending would misreport the client's version.
 */
public int protocol=PROTOCOL_VERSION;
public String nick;
public String email;
public String password;
public String device;
public String signature;
public int platform;
public String country;
}
public static class Login{
public int protocol=PROTOCOL_VERSION;
public String nick;
public String password;
public String device;
public String signature;
public String token;
public int platform;
public String country;
}
/**
 * The reply to both Register and Login. When ok is true it can bundle the profile together with
 * the level and shop tables the client needs, and token is a String here, unlike the long tokens
 * used in room messages.
 */
public static class AuthResult{
public boolean ok;
public String reason;
public String token;
public Profile profile;
public LevelTable levels;
public ShopTable shop;
}
/**
 * The room token here is a long, the same type as in RoomMember and MemberKit, and separate from
 * the String token in Login and AuthResult.
 */
public static class JoinRoom{
public int roomId;
public int playerId;
public long token;
}
public static class MatchResult{
public int roomId;
public int duration;
public boolean progress;
public MatchEntry[]entries;
}
public static class MatchEntry{
public String nick;
public int character;
public int xp;
public int coins;
public int result;
public int kills;
public int deaths;
public int headshots;
public boolean mvp;
public boolean bot;
public boolean left;
public int[]weaponKills;
public int playerKills;
public int playerHeadshots;
public int bombActions;
public String killLog;
public String back;
public int suspicion;
public String cheatCounters;
public String cheatNotes;
public int dominating;
public int stars;
}
public static class ProfileUpdate{
public Profile profile;
}
public static class UseHealthKit{
}
public static class UseHealthKitResult{
public boolean ok;
public int left;
}
public static class Buy{
public int kind;
public String name;
public int days;
public boolean cash;
public int characterId;
}
public static class BuyResult{
public boolean ok;
public String reason;
}
/**
 * The field initializers set a room's defaults: open to all clients, autoAim on, an empty but
 * non-null password, and botLevel -1. These values go on the wire unless the sender changes them.
 */
public static class CreateRoom{
public String roomName;
public int mode;
public String map;
public int maxPlayers;
public int scoreLimit;
public boolean training;
public int bots;
public int clients=ROOM_ALL_CLIENTS;
public boolean autoAim=true;
public String password="";
public int port;
public int botLevel=-1;
}
public static class RoomResult{
public boolean ok;
public String reason;
public int roomId;
public int port;
public boolean dedicated;
/**
 * host and password start as empty strings rather than null, so code that reads a RoomResult built
 * locally without those fields set gets "" instead of a NullPointerException.
 */
public String host="";
public String password="";
}
public static class RoomUpdate{
public int roomId;
public int players;
public int state;
public int mode;
public int maxPlayers;
public String map;
}
public static class CloseRoom{
public int roomId;
}
public static class ListRooms{
}
public static class RoomEntry{
public int id;
public String name;
public String owner;
public int mode;
public String map;
public int players;
public int maxPlayers;
public int state;
/**
 * Defaults to ROOM_ALL_CLIENTS, so an entry whose clients field is never set passes roomAllows for
 * every platform.
 */
public int clients=ROOM_ALL_CLIENTS;
public boolean locked;
public int port;
public int udpPort;
public String host;
public boolean dedicated;
public String country;
}
public static class RoomList{
public RoomEntry[]rooms;
}
public static class LevelTable{
public int[]xp;
public int[]coins;
public int[]cash;
}
public static class TrainingStart{
}
public static class TrainingResult{
public int result;
public int kills;
public int deaths;
public int headshots;
public int stars;
public int bots;
public int botLevel;
public int duration;
public boolean quit;
public int xp;
public int coins;
}
public static class ShopTable{
public int[]weaponDays;
public int[]weaponCoins;
public int[]weaponCash;
public int[]characterDays;
public int[]characterCoins;
public int[]characterCash;
public int[]vipDays;
public int[]vipCoins;
public int[]vipCash;
public int[]vipLevels;
public float vipExpBonus;
public float vipCoinBonus;
public float[]vipLevelExp;
public float[]vipLevelCoin;
public int[]vipLevelSpins;
public int[]vipWeaponLevels;
public String[]vipWeaponNames;
public int[]bag2Days;
public int[]bag2Coins;
public int[]bag2Cash;
public int[]gearDays;
public int[]gearCoins;
public int[]gearCash;
public String[]gear;
public int matchCoinBonus;
public int kitHeal;
public int[]kitCoins;
public int[]kitCounts;
public int[]kitCash;
public float[]statHealth;
public float[]statMoveSpeed;
public float[]statCrouchSpeed;
public float[]statBonusCoin;
public float[]statBonusExp;
public int[]characters;
public int[]statCharacters;
public int[]renameCounts;
public int[]renameCoins;
public int[]renameCash;
public String[]statGear;
public String[]statGearParams;
public float[]statGearValues;
public int[]statGearCounts;
public String[]weapons;
public int[]upgradeCoins;
public int[]upgradeTo;
public int[]upgradePlayerLevel;
public String[]upgradeWeapons;
public Gift[]boxPrizes;
public float[]boxPrizeChance;
public int[]boxPrizeBox;
public String[]boxFrames;
public int[]boxIds;
public String[]boxNames;
public String[]boxSprites;
public String[]boxColors;
public boolean[]boxTradable;
}
public static class SaveLoadout{
public int activeBag;
public int character;
public String[]bag1Items;
public String[]bag2Items;
public String[]gear;
}
public static class Gift{
public int kind;
public String item;
public int days;
public int amount;
public int rarity;
public String code;
public int expiresIn;
}
public static class RedeemCode{
public String code;
}
public static class RedeemResult{
public boolean ok;
public String reason;
public Gift gift;
public Gift[]reel;
}
public static class Friend{
public int id;
public String nick;
public boolean online;
public boolean playing;
public int vipLevel;
public int xp;
public int state;
public int unread;
public boolean vip;
}
public static class FriendList{
public Friend[]friends;
}
public static class AddFriend{
public String nick;
}
public static class AnswerFriend{
public int id;
public boolean accept;
}
public static class RemoveFriend{
public int id;
}
public static class FriendNotice{
public int kind;
public String nick;
public String text;
}
public static class GetProfile{
public int id;
public String nick;
}
public static class PlayerProfile{
public boolean ok;
public String reason;
public int id;
public String nick;
public int ranking;
public boolean vip;
public int vipLevel;
public int xp;
public int matches;
public int wins;
public int losses;
public int kills;
public int deaths;
public int headshots;
public int mvp;
public int quits;
public int clanId;
public String clanName;
public String clanTag;
public boolean online;
public long createdAt;
public int character;
public int[]bag1Levels;
public int[]bag2Levels;
public int activeBag;
public boolean bag2;
public String[]bag1Items;
public String[]bag2Items;
public int equipment;
}
public static class GetRanking{
public int category;
}
public static class RankEntry{
public int id;
public String nick;
public boolean vip;
public int vipLevel;
public int xp;
public int matches;
public int wins;
public int kills;
public int deaths;
public int headshots;
public int mvp;
public String clan;
/**
 * Defaults to -1, the same value as PLATFORM_UNKNOWN. platformName therefore yields "?" for an
 * entry whose platform was never set.
 */
public int platform=-1;
}
public static class Ranking{
public int category;
public int myPosition;
public RankEntry[]top;
public ClanRankEntry[]clans;
}
public static class GetWheel{
}
/**
 * Holds three wheels: free, VIP and coin-paid. Each has its own slot array, remaining count and
 * total, and secondsToChange counts down to the next rotation.
 */
public static class WheelState{
public int day;
public Gift[]slots;
public Gift[]vipSlots;
public Gift[]coinSlots;
public int freeLeft;
public int vipLeft;
public int coinLeft;
public int secondsToChange;
public int coinPrice;
public int freeTotal;
public int vipTotal;
public int coinTotal;
}
public static class Spin{
public int day;
public int kind;
}
public static class SpinResult{
public boolean ok;
public String reason;
public int slot;
public Gift prize;
public WheelState wheel;
}
public static class UpgradeWeapon{
public String name;
public int level;
}
public static class UpgradeResult{
public boolean ok;
public String reason;
public String name;
public int level;
}
public static class GetQuests{
}
public static class QuestState{
public int day;
public int secondsToChange;
public String[]types;
public int[]targets;
public int[]progress;
public boolean[]claimed;
public int[]xp;
public int[]coins;
}
public static class ClaimQuest{
public int day;
public String type;
}
public static class ClaimQuestResult{
public boolean ok;
public String reason;
public String type;
public int xp;
public int coins;
public int levelBefore;
public int levelAfter;
public QuestState quests;
}
public static class RoomMember{
public long token;
public int roomId;
public int playerId;
public String nick;
public String clan;
public int character;
public int level;
public boolean vip;
public int vipLevel;
public String[]weapons;
public String[]gear;
public int[]weaponLevels;
public int[]characters;
}
public static class MemberKit{
public long token;
public int roomId;
public int playerId;
public int heal;
}
public static class GetOnline{
}
public static class OnlineCount{
public int players;
}
public static class FriendMessage{
public int friendId;
public boolean mine;
public String text;
public long time;
}
public static class SendFriendMessage{
public int to;
public String text;
}
public static class GetFriendChat{
public int friendId;
}
public static class FriendChat{
public int friendId;
public FriendMessage[]messages;
}
public static class InviteFriend{
public int friendId;
}
public static class RoomInvite{
public String from;
public String password="";
public RoomEntry room;
}
public static class GetMatchHistory{
}
public static class HistoryEntry{
public int matchId;
public long date;
public int mode;
public String map;
public int result;
public int kills;
public int deaths;
public int headshots;
public boolean mvp;
public int xp;
public int coins;
}
public static class MatchHistory{
public HistoryEntry[]matches;
}
public static class GetMatchScore{
public int matchId;
}
public static class ScoreLine{
public String nick;
public int level;
public int kills;
public int deaths;
public int headshots;
public boolean mvp;
public boolean bot;
public boolean left;
public int result;
}
public static class MatchScore{
public int matchId;
public long date;
public int mode;
public String map;
public int duration;
public ScoreLine[]lines;
public String reason;
}
public static class CrashReport{
public String text;
}
public static class MatchBoxes{
public int[]boxes;
public String[]nicks;
}
public static class MarketQuery{
}
public static class MarketData{
public boolean enabled;
public String reason;
public int minLevel;
public int feePercent;
public int minPrice;
public int maxPrice;
public int maxListings;
public MarketListing[]offers;
public MarketListing[]mine;
public MarketDeal[]history;
public int[]lastPrice;
public String[]items;
public int[]kinds;
public int currency;
}
public static class MarketListing{
public int id;
public int kind;
public String item;
public String seller;
public int price;
public boolean mine;
public int age;
}
public static class MarketDeal{
public int kind;
public String item;
public int price;
public boolean sold;
public int age;
public int received;
}
public static class MarketSell{
public String code;
public int price;
}
public static class MarketBuy{
public int id;
public int maxPrice;
}
public static class MarketCancel{
public int id;
}
public static class MarketResult{
public boolean ok;
public String reason;
public int action;
public int kind;
public String item;
public int price;
}
public static class MarketSold{
public int kind;
public String item;
public int count;
public int price;
public int received;
public int currency;
}
public static class Rename{
public String nick;
}
public static class RenameResult{
public boolean ok;
public String reason;
public String nick;
}
public static class GetClan{
}
public static class ClanMember{
public int id;
public String nick;
public int xp;
public boolean vip;
public int vipLevel;
public boolean leader;
public boolean vice;
public boolean online;
}
public static class ClanEntry{
public int id;
public String name;
public String tag;
public int members;
public String leader;
}
public static class ClanInfo{
public int id;
public String name;
public String tag;
public int leaderId;
public int maxMembers;
public ClanMember[]members;
public ClanMember[]requests;
public int warMmr;
public int warWins;
public int warLosses;
public ClanWarEntry[]wars;
public int createLevel;
public int createCoins;
public int createCash;
public int chestPoints;
public int[]chestLevelStars;
public int[]chestLevelPoints;
public String[]chestLevelFrames;
public boolean[]chestOpened;
public int chestSecondsLeft;
public int chestPerMatch;
public int chestPerWin;
public int chestPerKill;
public int joinLevel;
public ClanEntry[]invites;
public int[]requested;
}
public static class SearchClans{
public String query;
}
public static class ClanList{
public ClanEntry[]clans;
}
public static class CreateClan{
public String name;
public String tag;
public boolean cash;
}
public static class ClanAction{
public int clanId;
public int action;
public int level;
public String nick;
public int accountId;
}
public static class ClanResult{
public boolean ok;
public String reason;
public Gift prize;
public Gift[]reel;
}
public static class ClanRankEntry{
public int id;
public String name;
public String tag;
public int wins;
public int losses;
public int kills;
public int mmr;
public int members;
public String leader;
}
public static class ClanWarAction{
public int action;
public int partyId;
public int target;
}
public static class ClanWarParty{
public int id;
public int members;
public String leader;
public boolean searching;
public boolean playing;
}
public static class ClanWarMember{
public int id;
public String nick;
public int xp;
public boolean vip;
public int vipLevel;
public boolean leader;
public boolean ready;
}
public static class ClanWarState{
public boolean enabled;
public String reason;
public int myParty;
public ClanWarParty[]parties;
public ClanWarMember[]members;
public boolean searching;
public boolean playing;
public int minSize;
public int maxSize;
public int searchingClans;
public int searchSeconds;
}
public static class ClanWarInvite{
public int partyId;
public String from;
}
public static class ClanWarFound{
public int roomId;
public int port;
public String host;
public String password;
public int mode;
public String map;
public int team;
public String myName;
public String myTag;
public String enemyName;
public String enemyTag;
}
public static class ClanWarResult{
public String reason;
public boolean cancelled;
public boolean rated;
public int result;
public boolean forfeit;
public int score;
public int enemyScore;
public int mmrBefore;
public int mmrAfter;
public String enemyName;
public String enemyTag;
}
public static class ClanWarEntry{
public long date;
public String enemyName;
public String enemyTag;
public int result;
public int score;
public int enemyScore;
public boolean rated;
public int mmrChange;
public int mode;
public String map;
public boolean forfeit;
}
public static class ReportPlayer{
public int id;
public String nick;
}
public static class GetFriends{
}
public static class GetPass{
}
public static class PassState{
public int season;
public String name;
public String nameEn;
public String theme;
public String themeEn;
public int secondsLeft;
public int weekSecondsLeft;
public boolean premium;
public int premiumVip;
public boolean active;
public int points;
public int matchPoints;
public int winPoints;
public int killPoints;
public int mvpPoints;
public int questPoints;
public int pointsPerLevel;
public int[]missionProgress;
public int[]missionPoints;
public String[]missionTypes;
public int[]missionTargets;
public boolean[]missionWeekly;
public boolean[]missionDone;
public boolean[]paidClaimed;
public boolean[]freeClaimed;
public boolean[]featured;
public int secondsToStart;
public Gift[]paid;
public Gift[]free;
}
public static class ClaimPass{
public int season;
public boolean paid;
public int level;
public boolean all;
}
public static class PassClaimResult{
public boolean ok;
public String reason;
public String reasonEn;
public Gift[]gifts;
public PassState pass;
}
/**
 * These numbers are not in declaration order: draw is 0, win 1, loss 2 and left 3. Compare against
 * the named constants rather than assuming a sequence.
 */
public static final int RESULT_WIN=1;
public static final int RESULT_LOSS=2;
public static final int RESULT_DRAW=0;
public static final int RESULT_LEFT=3;
public static final int RANK_KILLS=0;
public static final int RANK_LEVEL=1;
public static final int RANK_HEADSHOTS=2;
public static final int RANK_CLANS=3;
/**
 * Counts the RANK_ categories 0 through 3, so it can size arrays indexed by category. RANK_TOP is
 * a separate entry limit.
 */
public static final int RANK_CATEGORIES=4;
public static final int RANK_TOP=100;
/**
 * Returns false on null. Otherwise the whole string must match NICK_PATTERN, so "ab" (too short)
 * and "a b" (contains a space) both fail, while "Player_1" passes.
 */
public static boolean validNick(String value){
return value!=null&&value.matches(NICK_PATTERN);
}
/**
 * Checks the 254-character cap before running the regex, rejecting strings the pattern alone would
 * accept (up to 280 characters). A null input returns false.
 */
public static boolean validEmail(String value){
return value!=null&&value.length()<=254&&value.matches(EMAIL_PATTERN);
}
/**
 * Checks length only: 4 to 32 characters inclusive, with no restriction on which characters
 * appear. For example "abc" fails and "abcd" passes, and null is rejected before length() can
 * throw.
 */
public static boolean validPassword(String value){
return value!=null&&value.length()>=PASSWORD_MIN&&value.length()<=PASSWORD_MAX;
}
public static final int CLAN_NAME_MIN=3;
public static final int CLAN_NAME_MAX=20;
public static final int CLAN_TAG_MIN=2;
public static final int CLAN_TAG_MAX=5;
/**
 * The first character must be a letter or digit, followed by 2 to 19 letters, digits or spaces,
 * for a total of 3 to 20, which agrees with CLAN_NAME_MIN and CLAN_NAME_MAX. Trailing and doubled
 * spaces are allowed, so "AB  " matches.
 */
public static final String CLAN_NAME_PATTERN="[A-Za-z0-9][A-Za-z0-9 ]{2,19}";
/**
 * Uppercase letters and digits only, 2 to 5 characters, matching CLAN_TAG_MIN and CLAN_TAG_MAX.
 * Lowercase input such as "abc" fails unless it is upper-cased first.
 */
public static final String CLAN_TAG_PATTERN="[A-Z0-9]{2,5}";
/**
 * The CLAN_, NOTICE_ and WAR_ groups are each a consecutive run of plain int codes starting at 0.
 * Values cross the network as bare numbers, so renumbering any code changes its meaning for peers
 * compiled with the old numbering.
 */
public static final int CLAN_REQUEST=0;
public static final int CLAN_CANCEL_REQUEST=1;
public static final int CLAN_ACCEPT_INVITE=2;
public static final int CLAN_DECLINE_INVITE=3;
public static final int CLAN_INVITE=4;
public static final int CLAN_ACCEPT_REQUEST=5;
public static final int CLAN_DECLINE_REQUEST=6;
public static final int CLAN_KICK=7;
public static final int CLAN_LEAVE=8;
public static final int CLAN_DISBAND=9;
public static final int CLAN_MAKE_LEADER=10;
public static final int CLAN_CHEST_OPEN=11;
public static final int CLAN_MAKE_VICE=12;
public static final int CLAN_REMOVE_VICE=13;
public static final int CLAN_MAX_VICES=2;
public static final int NOTICE_ONLINE=0;
public static final int NOTICE_REQUEST=1;
public static final int NOTICE_ACCEPTED=2;
public static final int NOTICE_SENT=3;
public static final int NOTICE_NOT_FOUND=4;
public static final int NOTICE_SELF=5;
public static final int NOTICE_ALREADY_FRIEND=6;
public static final int NOTICE_ALREADY_SENT=7;
public static final int NOTICE_LIMIT=8;
public static final int NOTICE_INVITE_SENT=9;
public static final int NOTICE_INVITE_OFFLINE=10;
public static final int NOTICE_INVITE_NO_ROOM=11;
public static final int NOTICE_INVITE_PLATFORM=12;
public static final int NOTICE_INVITE=13;
public static final int NOTICE_MESSAGE=14;
public static final int NOTICE_CLAN_INVITE=15;
public static final int NOTICE_CLAN_REQUEST=16;
public static final int NOTICE_CLAN_JOINED=17;
public static final int NOTICE_CLAN_KICKED=18;
public static final int NOTICE_CLAN_DISBANDED=19;
public static final int NOTICE_CLAN_NEW_MEMBER=20;
public static final int NOTICE_CLAN_LEADER=21;
public static final int NOTICE_CLAN_INVITE_SENT=22;
public static final int NOTICE_CLAN_ERROR=23;
public static final int NOTICE_CLAN_VICE=24;
public static final int NOTICE_CLAN_VICE_REMOVED=25;
public static final int WAR_CREATE=0;
public static final int WAR_JOIN=1;
public static final int WAR_LEAVE=2;
public static final int WAR_INVITE=3;
public static final int WAR_READY=4;
public static final int WAR_UNREADY=5;
public static final int WAR_START=6;
public static final int WAR_STOP=7;
public static final int WAR_KICK=8;
public static final int WAR_DECLINE=9;
public static final int WAR_GET=10;
/**
 * Null becomes an empty string, never null. Otherwise the value is trimmed and upper-cased, and
 * kept only if exactly two letters A to Z remain. For example " br " becomes "BR", while "BRA" and
 * "B1" become "".
 */
public static String country(String value){
if(value==null)return "";
// Locale.ROOT keeps the upper-casing independent of the device locale. Locales with special casing
// rules could otherwise turn an ASCII letter into a non-ASCII one and fail the [A-Z] check.
value=value.trim().toUpperCase(Locale.ROOT);
return value.matches("[A-Z]{2}")?value:"";
}
/**
 * Unlike country, this returns null on both null and invalid input, so callers must check for null
 * before using the result.
 */
public static String normalizeCode(String value){
if(value==null)return null;
// Only spaces and hyphens are removed, before upper-casing. "abcde-fghij-klmno" becomes
// "ABCDEFGHIJKLMNO", while any other separator such as '_' stays in the string and makes the check
// below fail.
value=value.replaceAll("[ -]","").toUpperCase(Locale.ROOT);
// Requires exactly 15 ASCII letters or digits after cleanup, the same length as CODE_LENGTH. A 14-
// or 16-character result returns null.
return value.matches("[A-Z0-9]{15}")?value:null;
}
/**
 * Unlike roomClientsName, which falls back to its all-clients label, any value other than
 * PLATFORM_PC or PLATFORM_MOBILE, including PLATFORM_UNKNOWN (-1), yields "?".
 */
public static String platformName(int platform){
if(platform==PLATFORM_PC)return "PC";
if(platform==PLATFORM_MOBILE)return "Celular";
return "?";
}
}
