/*
 * Shows the end-of-match result, grants this match's XP and coins once, and animates the reward
 * breakdown entry by entry. The constructor fixes the pre-match XP and level, applies offline
 * rewards and builds the result panel. Each update frame then reveals the next streak entry that
 * has a nonzero count, about one per second. Each reveal raises targetXp and adds coins, while
 * displayXp glides toward targetXp and updateExpBar redraws the labels and bar. The first Continue
 * may swap in a level-up panel, the next one leaves, and session messages polled every frame can
 * switch screens at any time.
 */
package unnamed;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.net.AccountClient;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.GameServer;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

import java.util.Iterator;

public class ResultScreen extends MainMenuScreen {
  private final Session session;
  /**
   * Taken from the session and shared with it; its rewarded flag is set in the constructor so the
   * grant is applied only once per session.
   */
  private final MatchStats rewards;
  /**
   * XP before this match's rewards; both the bar animation and the level-up check measure from
   * here.
   */
  private final int startXp;
  private final int startLevel;

  /**
   * XP the bar is animating toward; starts at startXp and grows by xpGains of each streak entry as
   * it is revealed.
   */
  private int targetXp;
  /**
   * XP currently drawn; updateExpBar reads it truncated to int.
   */
  private float displayXp;
  private final Widget stateUi;
  private final Widget infoPanel;
  private final Widget expLabel;
  private Widget levelBar;
  private final Widget rewardPanel;
  private final Widget streakPanel;
  private final Widget streakScoreLabel;
  private final Widget streakScoreXLabel;
  /**
   * Eight kill-streak kinds plus the match result at index 8; a slot is null when its icon could
   * not be created.
   */
  private final Widget[] streakIcons = new Widget[9];
  /**
   * Rank icons cached per level, one map for each side of the bar, so each is created at most
   * once.
   */
  private final IntMap<Widget> fromRankIcons = new IntMap<>();
  private final IntMap<Widget> toRankIcons = new IntMap<>();

  /**
   * -1 forces the first updateExpBar call to fill the labels and keeps the level-up sound silent
   * on that first fill.
   */
  private int shownLevel = -1;
  /**
   * -1 so the first advanceStreak call checks entry 0.
   */
  private int streakIndex = -1;
  /**
   * Seconds before the first streak entry is revealed.
   */
  private float streakDelay = 0.6f;
  private int gainedCoins;
  /**
   * displayXp at the moment the current XP animation started.
   */
  private float fromExp;
  private float animTime;
  private boolean boxShown;
  /**
   * Seconds since the screen started; read by shouldCapture.
   */
  private float elapsed;
  /**
   * Set once the level-up panel is shown; freezes the animation and makes the next Continue leave
   * the screen.
   */
  private boolean leaving;

  public ResultScreen(MainGame game, Session session) {
    super(game);
    this.session = session;
    this.rewards = session.rewards;
    this.addTopAndBottomBars();
    Network.MatchEnd result = session.result;
    int winner;
    // With no MatchEnd the winner is 0, which selects the abandon title below.
    if (result == null) {
      winner = 0;
    } else {
      winner = result.winner;
    }

    boolean won = GameScreen.isWinner(session, winner);
    AccountClient accountClient = game.accountClient;
    boolean online = accountClient != null && accountClient.loggedIn();

    // When online, XP comes from the session. Offline and already rewarded, the grant is
    // subtracted back out: profile XP 1500 with a 300 total gives 1200. Otherwise the profile
    // still holds the pre-match value.
    int initialXp;
    if (online) {
      initialXp = session.startXp;
    } else if (this.rewards.rewarded) {
      initialXp = PlayerProfile.xp - this.rewards.getTotalXp();
    } else {
      initialXp = PlayerProfile.xp;
    }

    this.startXp = initialXp;
    this.startLevel = ExpTable.levelForXp(this.startXp);
    // Rewards are granted only on the first visit for this session, and not when overrides are
    // active.
    if (!this.rewards.rewarded && !MainGame.hasOverrides()) {
      int newLevel = ExpTable.levelForXp(this.startXp + this.rewards.getTotalXp());
      // Offline progress is applied locally; online progress is kept by the server.
      if (!online) {
        PlayerProfile.xp += this.rewards.getTotalXp();
        PlayerProfile.coins += this.rewards.getTotalCoins();

        // Adds the coin bonus for every level crossed: from level 4 to 6 this adds the bonuses for
        // levels 5 and 6.
        for(int level = this.startLevel + 1; level <= newLevel; ++level) {
          PlayerProfile.coins += ExpTable.coinBonusForLevel(level);
        }

        PlayerProfile.savePreferences();
      }

      // SetLevel is sent whenever the level changed, whether or not the client is online.
      if (newLevel != this.startLevel) {
        Network.SetLevel setLevel = new Network.SetLevel();
        setLevel.level = newLevel;
        session.send(setLevel);
      }
    }

    // A later screen for the same session then takes the subtraction branch above and skips the
    // grant.
    this.rewards.rewarded = true;
    // The bar starts at pre-match XP; revealed streak entries raise the target from here.
    this.targetXp = this.startXp;
    this.displayXp = (float)this.targetXp;
    applyFindMatchScale(this.addNode("BaseMenu/TopBarButton")).setTextOf("Text", Texts.resolve("TXT_RESULT").toUpperCase());
    this.root.addChild(new Widget(this.view.uiConfig.getElement("BaseMenu/Notifications").withWidth(this.view.designWidth - 140.0F)))
            .setTextOf("Text", Texts.resolve(LevelInfo.findLevel(session.lobby.map).displayName) + "  -  " + Texts.resolve(LevelInfo.getModeName(session.lobby.mode)));
    this.stateUi = this.addNodeUnder("BaseMenu/StateUI", this.addNode("BaseMenu/StateCanvas"));
    Widget container = this.addNodeUnder("FinishedMatch/Container", this.stateUi);
    Widget title = this.addNodeUnder("FinishedMatch/Title", container);
    String titleIcon;
    // A winner of 0 or a draw shows the abandon icon; otherwise won picks win or lose.
    if (winner != 0 && winner != Network.WINNER_DRAW) {
      if (won) {
        titleIcon = "F_WIN";
      } else {
        titleIcon = "F_LOSE";
      }
    } else {
      titleIcon = "F_ABANDON";
    }

    // Text fallback when the icon is missing; the fallback chooses only between win and lose text,
    // based on won.
    if (addIcon(title, "MenuUI", titleIcon, 200.0F, 70.0F) == null) {
      Widget titleText = title.addChild(new Widget(UiScreen.newNodeWith("Text", "type", "Text", "font", "Roboto", "width", "-1", "height", "-1", "textAlignX", "Center", "textAlignY", "Middle", "color", won ? "ff6600" : "ed1a4c")));
      String titleKey;
      if (won) {
        titleKey = "TXT_WIN";
      } else {
        titleKey = "TXT_LOSE";
      }

      titleText.textOverride = Texts.resolve(titleKey);
    }

    this.addNodeUnder("FinishedMatch/Line", container);
    this.infoPanel = this.addNodeUnder("FinishedMatch/Info", container);
    this.expLabel = this.addNodeUnder("FinishedMatch/Exp", this.infoPanel);
    this.levelBar = this.addNodeUnder("FinishedMatch/LevelBar", this.infoPanel);
    this.rewardPanel = this.addNodeUnder("FinishedMatch/RewardMoney", this.infoPanel);
    boolean vip = PlayerProfile.hasVip();
    PlayerCharacter character = PlayerCharacter.findById(PlayerProfile.character);
    AccountClient characterAccount = game.accountClient;
    // The character bonus counts only for an owned character with a nonzero XP or coin bonus, and
    // only while logged in.
    boolean characterBonus = character != null && PlayerProfile.ownedCharacters.contains(character.onlineId)
            && (character.bonusExp > 0 || character.bonusCoin > 0)
            && characterAccount != null && characterAccount.loggedIn();

    GameServer gameServer = game.gameServer;
    AccountClient onlineAccount = game.accountClient;
    int onlineBonus;
    // The online coin bonus applies only when logged in and the game server is absent or not in
    // training.
    if ((gameServer == null || !gameServer.training) && onlineAccount != null && onlineAccount.loggedIn()) {
      onlineBonus = PlayerProfile.matchCoinBonus;
    } else {
      onlineBonus = 0;
    }

    boolean showBonus = vip || characterBonus || onlineBonus > 0;
    this.rewardPanel.findChild("ClanScore").visible = showBonus;
    this.rewardPanel.findChild("Value4").visible = showBonus;
    if (showBonus) {
      // VIP bonuses are fractions turned into whole percents, so 0.15 becomes 15; the character's
      // bonus is added on top.
      int expBonus = (vip ? Math.round(PlayerProfile.getVipSpreadBonus() * 100.0F) : 0) + (characterBonus ? character.bonusExp : 0);
      int coinBonus = (vip ? Math.round(PlayerProfile.getVipRecoilBonus() * 100.0F) : 0) + (characterBonus ? character.bonusCoin : 0) + onlineBonus;
      String bonusTitle;
      if (vip && characterBonus) {
        bonusTitle = PlayerProfile.getVipTitle(PlayerProfile.highestVipLevel()) + " + " + character.name;
      } else if (vip) {
        bonusTitle = PlayerProfile.getVipTitle(PlayerProfile.highestVipLevel());
      } else if (characterBonus) {
        bonusTitle = character.name;
      } else {
        bonusTitle = Localizer.localize("BÔNUS", "BONUS");
      }

      // The title gains a " + BONUS" suffix only when the online bonus is combined with VIP or the
      // character. The XP part appears only when it is positive, and the coin percent is always
      // shown.
      this.rewardPanel.setTextOf("ClanScore", (vip || characterBonus) && onlineBonus > 0 ? bonusTitle + Localizer.localize(" + BÔNUS", " + BONUS") : bonusTitle)
              .setTextOf("Value4", (expBonus > 0 ? "+" + expBonus + "% EXP  " : "") + "+" + coinBonus + "%");
    }

    // Value1 holds coins and Value3 the event value; both start at +0 and are raised later in
    // showStreak and update.
    this.rewardPanel.setTextOf("Value1", "+0").setTextOf("Value3", "+0");
    String[] cashNames = new String[]{"CashIcon", "Cash", "Value2"};

    // The cash row is hidden, and the rows below it are moved up 40 to close the gap.
    for(int index = 0; index < 3; ++index) {
      this.rewardPanel.findChild(cashNames[index]).visible = false;
    }

    String[] shiftedNames = new String[]{"MedalIcon", "Medal", "Value3", "ClanScore", "Value4"};

    for(int index = 0; index < 5; ++index) {
      this.rewardPanel.findChild(shiftedNames[index]).offsetY = -40.0F;
    }

    boolean hasEvent;
    // The event row is shown only when an event name exists; its value is refreshed every frame in
    // update.
    if (PlayerProfile.eventName != null) {
      hasEvent = true;
    } else {
      hasEvent = false;
    }

    this.rewardPanel.findChild("MedalIcon").visible = hasEvent;
    this.rewardPanel.findChild("Medal").visible = hasEvent;
    this.rewardPanel.findChild("Value3").visible = hasEvent;
    if (hasEvent) {
      this.rewardPanel.setTextOf("Medal", PlayerProfile.eventName);
    }

    this.streakPanel = this.addNodeUnder("FinishedMatch/KillStreak", this.infoPanel);
    this.streakPanel.findChild("Icon").visible = false;

    // Entries 0..7 are kill streak kinds, entry 8 is the match result.
    for(int index = 0; index < 9; ++index) {
      String iconName;
      if (index == 8) {
        // A result of 1 counts as a win for this entry.
        if (this.rewards.result == 1) {
          iconName = "F_WIN";
        } else {
          iconName = "F_LOSE";
        }
      } else {
        iconName = MatchStats.killIconKeys[index];
      }

      String iconGroup;
      if (index == 8) {
        iconGroup = "GameUI";
      } else {
        iconGroup = MatchStats.getIconGroup(index);
      }

      // Icons stay hidden until showStreak reveals one at a time.
      Widget icon = addIcon(this.streakPanel, iconGroup, iconName, 90.0F, 90.0F);
      if (icon != null) {
        icon.visible = false;
      }

      this.streakIcons[index] = icon;
    }

    this.streakScoreLabel = this.addNodeUnder("FinishedMatch/KillStreakScore", this.infoPanel);
    this.streakScoreLabel.visible = false;
    this.streakScoreXLabel = this.addNodeUnder("FinishedMatch/KillStreakScoreX", this.infoPanel);
    this.streakScoreXLabel.visible = false;
    // The Continue node is added twice: this copy continues, and the second one is moved 182 left
    // and reskinned as the score button.
    this.setClickAction(this.addNodeUnder("FinishedMatch/Continue", this.infoPanel), () -> this.onContinueClicked());
    Widget scoreButton = this.setClickAction(this.addNodeUnder("FinishedMatch/Continue", this.infoPanel), () -> this.showScorePopup());
    scoreButton.offsetX = -182.0F;
    scoreButton.findChild("BG").spriteName = "F_BUTTON_ORANGE";
    scoreButton.setTextOf("Text", Texts.resolve("TXT_SCORE"));
    // First fill of the labels and bar at startXp; showMatchBox is called now in case the session
    // already holds box data.
    this.updateExpBar();
    this.showMatchBox();
  }

  private void onContinueClicked() {
    this.playSound("sfx_menu_return");
    // The level-up panel appears only when the final level is above startLevel. Because
    // showLevelUp sets leaving, the next press goes on to the next screen.
    if (this.leaving || ExpTable.levelForXp(this.startXp + this.rewards.getTotalXp()) <= this.startLevel) {
      this.goToNextScreen();
    } else {
      this.showLevelUp();
    }
  }

  private void goToNextScreen() {
    this.playSound("sfx_menu_confirm");
    Session session = this.session;
    Network.LobbyState lobby = session.lobby;
    // If the lobby is already playing, the next match loads straight away; otherwise the lobby is
    // shown. This screen is disposed after the switch.
    if (lobby.state == Network.STATE_PLAYING) {
      this.game.setScreen(new MatchLoadingScreen(this.game, session, session.match(lobby.timeLimit)));
    } else {
      this.game.setScreen(new LobbyScreen(this.game, this.session));
    }

    this.dispose();
  }

  private void closeScorePopup(Widget popup) {
    this.hidePopup(popup, null);
  }

  /**
   * Moves to the next entry with a nonzero count and reveals it; returns false once index 8 is
   * passed, and later calls stay past 9 and keep returning false.
   */
  private boolean advanceStreak() {
    while(true) {
      ++this.streakIndex;
      if (this.streakIndex >= 9) {
        return false;
      }

      if (this.rewards.counts[this.streakIndex] > 0) {
        this.showStreak(this.streakIndex);
        return true;
      }
    }
  }

  private void showScorePopup() {
    Widget popup = this.pushPopup("ScoreUI/BG", "ScoreUI/Dialog");
    Widget dialog = popup.children.get(1);
    GameScreen.fillScoreTable(this.view, dialog, this.session, null, true);
    this.setClickAction(this.addNodeUnder("ScoreUI/Close", dialog), () -> this.closeScorePopup(popup));
  }

  /**
   * Shows only the icon for this entry, adds its coins to the running total and restarts the XP
   * animation toward the raised target.
   */
  private void showStreak(int index) {
    for (Widget icon : this.streakIcons) {
      if (icon != null) {
        icon.visible = false;
      }
    }

    Widget shownIcon = this.streakIcons[index];
    if (shownIcon != null) {
      shownIcon.visible = true;
    }

    String textKey;
    if (index == 8) {
      if (this.rewards.result == 1) {
        textKey = "TXT_WIN";
      } else {
        textKey = "TXT_LOSE";
      }
    } else {
      textKey = MatchStats.killTextKeys[index];
    }

    this.streakScoreLabel.visible = true;
    this.streakScoreLabel.setTextOf("Text", Texts.resolve(textKey));
    Widget countLabel = this.streakScoreXLabel;
    int count = this.rewards.counts[index];
    // The xN multiplier is shown only for counts of 2 or more.
    countLabel.visible = count >= 2;
    countLabel.setTextOf("Text", "x" + count);
    this.gainedCoins += this.rewards.coinGains[index];
    this.rewardPanel.setTextOf("Value1", "+" + this.gainedCoins);
    // Starting from the drawn value keeps the bar continuous even if the previous animation had
    // not finished.
    this.fromExp = this.displayXp;
    this.targetXp += this.rewards.xpGains[index];
    this.animTime = 0.0F;
    this.playSound("sfx_mp_xp_gain");
  }

  /**
   * Replaces the result panel with a level-up panel showing the final level, its rank icon and the
   * summed level coin bonuses, using the same sum as the constructor.
   */
  private void showLevelUp() {
    this.leaving = true;
    int fromLevel = this.startLevel;
    int newLevel = ExpTable.levelForXp(this.startXp + this.rewards.getTotalXp());
    int coinReward = 0;

    for(int level = fromLevel + 1; level <= newLevel; ++level) {
      coinReward += ExpTable.coinBonusForLevel(level);
    }

    this.stateUi.children.clear();
    this.addNodeUnder("LevelUp/Container", this.stateUi);
    Widget info = this.addNodeUnder("LevelUp/Info", this.stateUi.children.first());
    this.addNodeUnder("LevelUp/Level", info).setTextOf("Text", Texts.format("TXT_LEVEL", newLevel));
    Widget rankIcon = this.addNodeUnder("LevelUp/LevelIcon", info).findChild("Icon");
    if (rankIcon != null) {
      // Rank sprites stop at 40, so higher levels reuse the last one.
      rankIcon.spriteName = String.format("RANK_%02d", Math.min(newLevel, 40));
    }

    // Only the coin row is kept: the cash row is hidden and the coin row is shifted down 20.
    Widget rewardMoney = this.addNodeUnder("LevelUp/RewardMoney", this.addNodeUnder("LevelUp/Reward", info)).setTextOf("Value1", "+" + coinReward);
    String[] names = new String[]{"CashIcon", "Cash", "Value2"};

    int index;
    for(index = 0; index < 3; ++index) {
      rewardMoney.findChild(names[index]).visible = false;
    }

    names = new String[]{"CoinIcon", "Coin", "Value1"};

    for(index = 0; index < 3; ++index) {
      rewardMoney.findChild(names[index]).offsetY = 20.0F;
    }

    this.setClickAction(this.addNodeUnder("LevelUp/Continue", info), () -> this.onContinueClicked());
    this.playSound("sfx_level_up");
  }

  /**
   * Adds a loot box line to the info panel once, when box data lists a box for this player's name.
   */
  private void showMatchBox() {
    Session session = this.session;
    AccountNetwork.MatchBoxes boxes = session.boxes;
    Network.PlayerInfo me = session.me();
    if (!this.boxShown && boxes != null && boxes.nicks != null && boxes.boxes != null && me != null) {
      int box = -1;

      // Names match case-insensitively and only up to the shorter array; if the name repeats, the
      // last match wins.
      for(int index = 0; index < Math.min(boxes.nicks.length, boxes.boxes.length); ++index) {
        if (me.name.equalsIgnoreCase(boxes.nicks[index])) {
          box = boxes.boxes[index];
        }
      }

      // boxShown prevents a second panel and stops update from polling for boxes.
      if (box >= 0) {
        this.boxShown = true;
        Widget boxPanel = this.infoPanel.addChild(new Widget(
                UiScreen.newNodeWith("MyBox",
                        "type", "Rect",
                        "color", "000000",
                        "opacity", "55",
                        "width", "420",
                        "height", "62")));
        boxPanel.setAnchor(0.0F, 184.0F);
        addIcon(boxPanel.addChild(new Widget(
                        UiScreen.newNodeWith("Icon",
                                "width", "80",
                                "height", "62"))),
                LootBoxes.getSprite(box), LootBoxes.getFrame(box), 70.0F, 54.0F);
        boxPanel.addChild(new Widget(
                UiScreen.newNodeWith("Title",
                        "type", "Text",
                        "font", "ArialBold",
                        "color", "ff9000",
                        "width", "320",
                        "height", "30",
                        "paddingX", "86",
                        "paddingY", "3",
                        "textAlignX", "Left",
                        "textAlignY", "Middle"))
        ).textOverride = Localizer.localize("VOCÊ GANHOU ", "YOU GOT ") + GameScreen.rewardText(box) + "!";
        boxPanel.addChild(new Widget(UiScreen.newNodeWith("Hint",
                "type", "Text",
                "font", "Arial",
                "color", "ffffff",
                "width", "320",
                "height", "28",
                "paddingX", "86",
                "paddingY", "31",
                "textAlignX", "Left",
                "textAlignY", "Middle")
        )).textOverride = Localizer.localize("Abra em INVENTÁRIO > CAIXAS", "Open it in INVENTORY > BOXES");
        this.playSound("sfx_menu_cash_reward");
      }
    }
  }

  /**
   * Hides every cached icon, then shows the one for this level, creating and caching it on first
   * use.
   */
  private void updateRankIcon(IntMap<Widget> icons, Widget parent, int level) {
    Iterator<Widget> iterator = icons.values().iterator();

    while(iterator.hasNext()) {
      iterator.next().visible = false;
    }

    Widget icon = icons.get(level);
    // Icons are created lazily; a null entry means the icon could not be created.
    if (icon == null && !icons.containsKey(level)) {
      icon = addIcon(parent, "RankIcon", String.format("RANK_%02d", Math.min(level, 40)), 30.0F, 30.0F);
      icons.put(level, icon);
    }

    if (icon != null) {
      icon.visible = true;
    }
  }

  /**
   * Redraws the level labels, XP text and bar fill from displayXp.
   */
  private void updateExpBar() {
    int xp = (int)this.displayXp;
    int level = ExpTable.levelForXp(xp);
    // At the last level, nextLevel stays equal to level.
    int nextLevel = Math.min(level + 1, ExpTable.levelCount());
    int levelXp = ExpTable.xpForLevel(level);
    // Raised to at least xp, so XP beyond the table reads as xp/xp with a full bar.
    int nextLevelXp = Math.max(ExpTable.xpForLevel(nextLevel), xp);
    if (level != this.shownLevel) {
      // The sound plays only when the drawn level rises after the first fill.
      if (this.shownLevel > 0 && level > this.shownLevel) {
        this.playSound("sfx_level_up");
      }

      this.shownLevel = level;
      this.expLabel.setTextOf("LvFrom", Texts.format("TXT_LEVEL", level));
      this.expLabel.setTextOf("LvTo", Texts.format("TXT_LEVEL", nextLevel));
      this.updateRankIcon(this.fromRankIcons, this.expLabel.findChild("LvFromIcon"), level);
      this.updateRankIcon(this.toRankIcons, this.expLabel.findChild("LvToIcon"), nextLevel);
    }

    this.expLabel.setTextOf("Exp", xp + "/" + nextLevelXp);
    // Fraction of the current level already filled: levelXp 1000, next 1500 and xp 1250 give 0.5.
    // With no span, the bar is full.
    this.levelBar.findChild("Slider").widthScale = nextLevelXp > levelXp
            ? MathUtils.clamp((float)(xp - levelXp) / (float)(nextLevelXp - levelXp), 0.0F, 1.0F)
            : 1.0F;
  }

  @Override
  protected boolean onKeyDown(int keyCode) {
    // Enter or Space acts as Continue, but only while no popup is open.
    if ((keyCode == Keys.ENTER || keyCode == Keys.SPACE) && !this.hasPopups()) {
      this.onContinueClicked();
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected boolean shouldCapture() {
    // True only when the game was started with the "result" screen and more than 1.2 seconds have
    // passed.
    return "result".equals(MainGame.startScreenName) && this.elapsed > 1.2F;
  }

  @Override
  protected void update(float delta) {
    // Keeps asking the account client for box data until a box has been shown.
    if (!this.boxShown) {
      AccountClient accountClient = this.game.accountClient;
      if (accountClient != null) {
        AccountNetwork.MatchBoxes boxes = accountClient.takeMatchBoxes();
        if (boxes != null) {
          this.session.boxes = boxes;
          this.showMatchBox();
        }
      }
    }

    if (PlayerProfile.eventName != null) {
      this.rewardPanel.setTextOf("Value3", "+" + PlayerProfile.eventGained);
    }

    this.elapsed += delta;
    // Once leaving is set, the animation stops, but messages are still polled below.
    if (!this.leaving) {
      this.streakDelay -= delta;
      if (this.streakDelay <= 0.0F) {
        float nextDelay;
        // One second between revealed entries; with none left, the delay becomes effectively
        // infinite.
        if (this.advanceStreak()) {
          nextDelay = 1.0F;
        } else {
          nextDelay = Float.MAX_VALUE;
        }

        this.streakDelay = nextDelay;
      }

      if (this.displayXp < (float)this.targetXp) {
        this.animTime += delta;
        // Linear over 0.8 seconds: from 1200 to 1300, after 0.4 s the bar shows 1250.
        this.displayXp = MathUtils.lerp(this.fromExp, (float)this.targetXp, Math.min(1.0F, this.animTime / 0.8F));
      }

      this.updateExpBar();
    }

    Object message;
    // Each handled message switches screen and returns at once, so this screen reads nothing
    // further.
    while((message = this.session.poll()) != null) {
      if (message instanceof Network.Kicked) {
        this.game.openScreen(((Network.Kicked)message).reason);
        return;
      }

      if (message == GameClient.DISCONNECTED || message instanceof Network.RoomClosed) {
        String text;
        if (message instanceof Network.RoomClosed) {
          text = Localizer.localize(
                  "O dono fechou a sala.",
                  "The room owner closed the room.");
        } else {
          text = Texts.resolve("TXT_LOBBY_DISCONNECTED");
        }

        this.game.openScreen(text);
        return;
      }

      if (message instanceof Network.MatchStart) {
        this.game.setScreen(new MatchLoadingScreen(this.game, this.session, (Network.MatchStart)message));
        this.dispose();
        return;
      }
    }

  }
}
