package unnamed;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

import java.util.Arrays;

/**
 * The lobby of a room: player teams, map carousel, game mode, goal, chat,
 * weapon bags and the ready/start flow. State updates arrive as network
 * messages; this screen renders them and sends the lobby messages back to
 * the server.
 */
public class LobbyScreen extends MainMenuScreen {

    private final Session session;

    /** Main body panels. */
    private final Widget createPanel;
    private final Widget inventoryPanel;
    private final Widget tabHighlight;
    
    private final Widget header;

    /** Team panels (blue on top, red on the bottom). */
    private final Widget[] teamBoxes = new Widget[2];
    private final Widget teamsRoot;

    /** Map carousel. */
    private final Widget mapImage, mapTitle, mapLeftButton, mapRightButton;

    /** Game option displays. */
    private final Widget modeSwitch, autoAimSwitch, killsSwitch, killsLabel, timeSwitch, playersValue;
    private final Widget[] switchButtons = new Widget[8];

    /** Chat. */
    private final TextInput chatInput;
    private final Widget chatList;
    private int chatSize = -1;

    /** Loadout panel. */
    private final Widget weaponSlot;
    private int weaponIndex;
    private final Widget[] bagButtons = new Widget[2];

    /** Buttons. */
    private final Widget startButton, readyButton, joinButton, switchTeamButton, inviteButton;

    /** Friends popup state (invite a friend to this room). */
    private Widget friendsPopup;
    private Widget friendList;
    private ScrollController friendScroll;
    private int friendsVersion = -1;
    private boolean draggingFriends;
    /** Drag tracking for the inventory list. */
    private boolean draggingInventory;
    private float dragY;
    /** Remembered inventory scroll, so it does not jump on every refresh. */
    private float inventoryOffset;
    private ScrollController inventoryScroll;
    private boolean startSent;
    private float elapsed;
    private boolean autoInvitePending, friendsRequested;

    private static final int[] TIME_LIMITS = {300, 600, 900, 1200, 1800};
    /** Reused for layout measurement. */
    private static final GlyphLayout SIZE_LAYOUT = new GlyphLayout();
    private static final GlyphLayout TEXT_LAYOUT = new GlyphLayout();

    public LobbyScreen(MainGame game, Session session) {
        super(game);
        this.session = session;

        addTopAndBottomBars();

        // Exit lobby button.
        Widget quit = setClickAction(applyFindMatchScale(addNode("BaseMenu/HomeButton")), () -> confirmQuit());
        quit.setTextOf("Text", Texts.resolve("TXT_QUIT").toUpperCase());

        // Tabs (the highlight marks the active one).
        tabHighlight = root.addChild(new Widget(UiScreen.newNodeWith("Select", "type", "Sprite", "sprite", "MenuUI", "frame", "F_SELECT", "width", "162", "height", "65")));
        tabHighlight.setAnchor(168, 0);

        Widget roomTab = setClickAction(applyFindMatchScale(addNode("BaseMenu/TopBarButton")), this::openRoomTab);
        roomTab.setAnchor(170, 0);
        roomTab.findChild("Text").textOverride = Texts.resolve("TXT_ROOM");

        Widget inventoryTab = setClickAction(applyFindMatchScale(addNode("BaseMenu/TopBarButton")), this::openInventoryTab);
        inventoryTab.setAnchor(336, 0);
        inventoryTab.findChild("Text").textOverride = Texts.resolve("TXT_INVENTORY");

        // The split lines between the tabs.
        root.addChild(new Widget(UiScreen.newNodeWith("Split", "type", "Sprite", "sprite", "MenuUI", "frame", "F_SPLIT", "width", "2", "height", "65"))).setAnchor(163, 0);
        root.addChild(new Widget(UiScreen.newNodeWith("Split", "type", "Sprite", "sprite", "MenuUI", "frame", "F_SPLIT", "width", "2", "height", "65"))).setAnchor(333, 0);
        
        header = root.addChild(new Widget(view.uiConfig.getElement("BaseMenu/Notifications").withWidth(view.designWidth - 140.0F)));
        header.findChild("Text").markupEnabled =true;

        // Body panels: room lobby vs inventory.
        Widget state = addNodeUnder("BaseMenu/StateUI", addNode("BaseMenu/StateCanvas"));
        createPanel = addNodeUnder("CreateMatch/Container", state);
        inventoryPanel = state.addChild(new Widget(UiScreen.newNode("InventoryPage")));
        inventoryPanel.visible = false;

        // Team panels: blue on top, red on the bottom.
        teamsRoot = createPanel.addChild(new Widget(UiScreen.newNode("Teams")));
        for (int i = 0; i < 2; i++) {
            Widget team = addNodeUnder("CreateMatch/CanvasTeam", teamsRoot);
            team.setAnchor(0, i * 205.0F);
            teamBoxes[i] = team;
        }

        // Map carousel (image + arrows + name).
        Widget map = addNodeUnder("CreateMatch/Map", createPanel);
        mapImage = map.findChild("IMG");
        mapTitle = addNodeUnder("CreateMatch/MapTitle", map);
        // The weapon icons of the title art stay hidden in the room.
        String[] pieces = {"Sniper", "Knife", "Grenade"};
        for (int i = 0; i < pieces.length; i++) {
            mapTitle.findChild(pieces[i]).visible = false;
        }
        mapLeftButton = setClickAction(addNodeUnder("CreateMatch/MapButtonLeft", map), () -> previousMap());
        mapRightButton = setClickAction(addNodeUnder("CreateMatch/MapButtonRight", map), () -> nextMap());

        // Game options (mode, auto aim, kills, time, players).
        Widget options = addNodeUnder("CreateMatch/OptionContainer", createPanel);
        // Row kinds match changeSetting: 0 goal, 1 time, 2 mode, 3 auto aim. The players row takes
        // -1 and gets no arrows.
        modeSwitch = addSwitch(options, 0, Localizer.localize("Modo:", "Mode:"), 2, 66);
        // Smaller text so the mode name fits between the arrows.
        modeSwitch.fontScale = 0.78f;
        modeSwitch.offsetY = 3;
        autoAimSwitch = addSwitch(options, 1, Texts.resolve("TXT_AUTO_AIM") + ":", 3, 128);
        killsSwitch = addSwitch(options, 2, Localizer.localize("Abates:", "Kills:"), 0, 128);
        // The value widget sits inside the row entry, so two parents up is the row whose Title is
        // switched between Kills and Rounds.
        killsLabel = killsSwitch.parent.parent;
        timeSwitch = addSwitch(options, 3, Texts.resolve("TXT_TIME") + ":", 1, 128);
        playersValue = addSwitch(options, 4, Texts.resolve("TXT_PLAYERS") + ":", -1, 128);

        // Chat: input, send button and log.
        Widget chat = addNodeUnder("CreateMatch/ChatText", createPanel);
        chatInput = addItem(chat, "");
        chatInput.maxLength = 80;
        chatInput.onEnter = () -> sendChat();
        chatInput.placeholder = Localizer.localize("Clique para escrever...", "Click to type...");
        chat.findChild("MSG").wrapText = true;
        setClickAction(addNodeUnder("CreateMatch/SendButton", createPanel), () -> sendChat());
        addNodeUnder("CreateMatch/ListChatBG", createPanel);
        chatList = addNodeUnder("CreateMatch/ListChat", createPanel);

        // Bags and the weapon being equipped for the match.
        Widget bags = addNodeUnder("CreateMatch/BagGroup", createPanel);
        addNodeUnder("CreateMatch/WeaponSlotSplit", bags);
        bagButtons[0] = setClickAction(addNodeUnder("CreateMatch/WeaponBag1", bags), () -> selectBag1());
        bagButtons[1] = setClickAction(addNodeUnder("CreateMatch/WeaponBag2", bags), () -> selectBag2());
        weaponSlot = addNodeUnder("CreateMatch/WeaponSlot", bags);
        setClickAction(weaponSlot.findChild("IMG"), () -> openWeaponSlot());
        setClickAction(addNodeUnder("CreateMatch/WPLeft", weaponSlot), () -> previousWeapon());
        setClickAction(addNodeUnder("CreateMatch/WPRight", weaponSlot), () -> nextWeapon());

        // Action buttons.
        startButton = setClickAction(addNodeUnder("CreateMatch/StartButton", createPanel), () -> startMatch());
        readyButton = setClickAction(addNodeUnder("CreateMatch/ReadyButton", createPanel), () -> toggleReady());

        // A second start button, relabelled JOIN MATCH for a match in progress.
        joinButton = setClickAction(addNodeUnder("CreateMatch/StartButton", createPanel), () -> joinMatch());
        joinButton.findChild("Start").visible = false;
        Widget join = joinButton.addChild(new Widget(UiScreen.newNodeWith("JoinText", "type", "Text", "width", "172", "height", "50", "font", "ArialBold", "color", "ffffff", "textAlignX", "Center", "textAlignY", "Middle")));
        join.textOverride = Localizer.localize("ENTRAR NA PARTIDA", "JOIN MATCH");
        join.fontScale = 0.80f;

        // Team switching and invites.
        switchTeamButton = setClickAction(addNodeUnder("CreateMatch/InviteButton", createPanel), () -> switchTeam());
        switchTeamButton.setTextOf("Title", Localizer.localize("TIME", "TEAM"));
        inviteButton = setClickAction(addNodeUnder("CreateMatch/InviteButton", createPanel), () -> openFriendsPopup());
        inviteButton.setTextOf("Title", Localizer.localize("CONVIDAR", "INVITE"));
        inviteButton.findChild("Title").fontScale = 0.85f;

        refreshLoadout();
        refreshLobby();
        if ("inventory".equals(MainGame.launchAction)) setInventoryVisible(true);
        if ("longtext".equals(MainGame.launchAction)) {
            session.chat.add("Viajants: oi pessoal, alguem quer jogar bomb no mapa da piramide depois dessa partida? chamem os amigos");
            session.chat.add("Matador99: bora");
            session.chat.add("SniperBR: kkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk");
        }

        // Test hook: the owner gets the "call your friends" popup shortly
        // after the lobby opens.
        autoInvitePending = "invite".equals(MainGame.launchAction) && game.accountClient != null;
    }

    /** Owner removes a player from the room. */
    private void kickPlayer(int id) {
        Network.KickPlayer kick = new Network.KickPlayer();
        kick.id = id;
        session.send(kick);
    }

    /** Invites a friend from the popup list. */
    private void inviteFriend(int friendId) {
        sendFriendInvite(friendId);
    }

    private void openRoomTab() {
        setInventoryVisible(false);
    }

    private void openInventoryTab() {
        setInventoryVisible(true);
    }

    private void previousMap() {
        changeMap(-1);
    }

    private void nextMap() {
        changeMap(1);
    }

    private void selectBag1() {
        chooseWeaponBag(0);
    }

    private void selectBag2() {
        chooseWeaponBag(1);
    }

    private void openWeaponSlot() {
        // Both fields are set before the page is shown, because showing it builds the inventory
        // from them.
        selectedTab = weaponIndex;
        inventoryOffset = 0;
        setInventoryVisible(true);
    }

    private void previousWeapon() {
        cycleLoadout(-1);
    }

    private void nextWeapon() {
        cycleLoadout(1);
    }

    private void nextSetting(int which) {
        changeSetting(which, 1);
    }

    private void previousSetting(int which) {
        changeSetting(which, -1);
    }

    private void closeInventory() {
        setInventoryVisible(false);
    }

    private void movePlayerToTeam(int team) {
        session.send(teamMessage(team));
    }

    private void kickFromRoom(int id) {
        kickPlayer(id);
    }

    private void kickFromRoomConfirmed(int id) {
        kickPlayer(id);
    }

    private void confirmKick(String name, int id) {
        showConfirm(Localizer.localize(
                        "Expulsar " + name + " da sala? Ele não consegue entrar de novo nesta sala.",
                        "Kick " + name + " from the room? They can't join this room again."),
                () -> kickFromRoomConfirmed(id));
    }

    private void showPlayerMenu(String name, int id) {
        // While logged in, the player dialog is used; the owner also gets a kick action.
        boolean canKick = session.isOwner() && !session.clanWar();
        if (game.accountClient != null && game.accountClient.loggedIn()) {
            showDialog(name, canKick ? () -> kickFromRoom(id) : null);
            return;
        }

        // Without a logged-in account: an options menu, with a kick row for the owner.
        MenuOption[] options = withClanOption(name,
                getFriendOption(name),
                getReportOption(name));
        if (session.isOwner() && !session.clanWar()) {
            // Grows the menu by one entry, for the kick row.
            options = Arrays.copyOf(options, options.length + 1);
            options[options.length - 1] = new MenuOption(Localizer.localize("EXPULSAR DA SALA", "KICK FROM ROOM"),
                    null, () -> confirmKick(name, id));
        }
        showPlayerMenu(name, options);
    }

    /** Report row of the options menu; like the friend rows, it needs the account. */
    private MenuOption getReportOption(String name) {
        return new MenuOption(Texts.resolve("TXT_REPORT"), null, () -> {
            if (!ensureLoggedIn()) return;
            AccountNetwork.ReportPlayer report = new AccountNetwork.ReportPlayer();
            report.nick = name;
            game.accountClient.send(report);
            showMessage(Localizer.localize("Denúncia enviada. Obrigado!", "Report sent. Thank you!"));
        });
    }

    /** Closes the room and returns to the menu. */
    private void quitRoom() {
        session.close();
        game.openScreen(null);
    }

    /** Width the name text takes in its field, with the field's padding. */
    private float measureName(Widget name, String text) {
        UiElement definition = name.definition;
        return definition.paddingX + PlayerNameText.fitTextWidth(view.getFont(definition.font), text, name.definition.width) + 6.0F;
    }

    /** Steps through the game modes in menu order. */
    static int cycleMode(int mode, int direction) {
        int[] modes = {Network.MODE_TEAM_DEATHMATCH, Network.MODE_ROUNDS, Network.MODE_FREE_FOR_ALL, Network.MODE_KNIFE, Network.MODE_BOMB};
        int position = 0;
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == mode) position = i;
        }
        // Adding modes.length keeps the index non-negative before the modulo. For example, mode 0
        // stepping back goes (0 - 1 + 5) % 5 = 4, which is mode 2. An unknown mode is treated as
        // position 0.
        return modes[(position + (direction < 0 ? -1 : 1) + modes.length) % modes.length];
    }

    private void openFriendsPopup() {
        // Only one friend popup at a time.
        if (friendsPopup != null) return;

        // Playtest: the popup opens without a login.
        if (!MainGame.hasOverrides() && !ensureLoggedIn()) return;

        friendsPopup = pushPopup("Friend/BG", "Friend/Popup");
        Widget popupCard = friendsPopup.children.get(1);
        popupCard.setTextOf("Title", Localizer.localize("CONVIDAR AMIGOS", "INVITE FRIENDS"));
        setClickAction(addNodeUnder("Friend/Close", popupCard), () -> closeFriendsPopup());

        Widget info = popupCard.addChild(new Widget(UiScreen.newNodeWith("Info",
                "type", "Text", "font", "Arial", "color", "ffffff", "width", "320", "height", "200",
                "paddingX", "25", "paddingY", "60", "textAlignY", "Top")));
        info.wrapText = true;
        info.textOverride = Localizer.localize(
                "Chame seus amigos para esta sala.\n\nQuem estiver online recebe o convite na hora e entra direto pelo menu (o convite vale por 2 minutos).\n\nPara chamar quem não é seu amigo, adicione pelo botão AMIGOS do menu.",
                "Call your friends to this room.\n\nFriends that are online get the invite right away and join straight from the menu (the invite lasts 2 minutes).\n\nTo call someone else, add them with the FRIENDS button in the menu.");

        addNodeUnder("Friend/MemberBG", popupCard);
        addNodeUnder("Friend/FollowButton", popupCard).setTextOf("Title", Localizer.localize("Amigos", "Friends"));

        // The list: friends, with an INVITE button for those online.
        friendList = popupCard.addChild(new Widget(UiScreen.newNode("InviteContent")));
        if (game.accountClient != null) game.accountClient.requestFriends(true);
        refreshFriendList();
    }

    /** Adds a label/value row with L/R buttons, anchored at {@code row}. */
    private Widget addSwitch(Widget options, int row, String label, int settingKind, float arrowX) {
        Widget entry = options.addChild(new Widget(view.uiConfig.getElement("CreateMatch/SwitchText").withSize(278.0F, 34.0F)));
        entry.setAnchor(0, row * 36.0F);
        entry.setTextOf("Title", label);
        entry.findChild("Title").offsetY = -4;

        // The last argument is the x of the left arrow. The value field sits 40 to its right and
        // ends 40 before the right arrow at 236. For example, 66 gives a field at 106 that is 130
        // wide, and 128 gives one at 168 that is 68 wide. A negative kind means there are no
        // arrows and a fixed field at 112 that is 160 wide.
        Widget value = entry.addChild(new Widget(view.uiConfig.getElement("CreateMatch/SwitchValue").withWidth(settingKind >= 0 ? 236.0F - arrowX - 40.0F : 160.0F)));
        value.setAnchor(settingKind >= 0 ? 40.0F + arrowX : 112, -5);
        if (settingKind >= 0) {
            // Each setting kind owns two slots, left at kind * 2 and right at kind * 2 + 1. Kinds
            // 0 to 3 therefore fill all 8 slots of switchButtons.
            switchButtons[settingKind * 2 + 0] = setClickAction(addNodeUnder("CreateMatch/SwitchLeft", entry), () -> previousSetting(settingKind));
            switchButtons[settingKind * 2 + 1] = setClickAction(addNodeUnder("CreateMatch/SwitchRight", entry), () -> nextSetting(settingKind));
            switchButtons[settingKind * 2 + 0].setAnchor(arrowX, -2);
            switchButtons[settingKind * 2 + 1].setAnchor(236.0F, -2);
        }
        return value.findChild("Value");
    }

    /** Rebuilds every label and list from the current session state. */
    private void refreshLobby() {
        Network.LobbyState lobby = session.lobby;
        boolean locked = session.clanWar();
        boolean owner = session.isOwner() && !locked;
        boolean teams = Network.teams(lobby.mode);
        Network.PlayerInfo me = session.me();

        // Map carousel and title.
        LevelInfo level = LevelInfo.findLevel(lobby.map);
        mapImage.imageRegion = getIconRegion("Map", level.frameName);
        mapTitle.setTextOf("Title", Texts.resolve(level.displayName));
        mapLeftButton.visible = mapRightButton.visible = owner && lobby.state == Network.STATE_LOBBY;

        // Option values.
        modeSwitch.textOverride = Texts.resolve(LevelInfo.getModeName(lobby.mode));
        autoAimSwitch.textOverride = Texts.resolve(lobby.autoAim ? "TXT_ON" : "TXT_OFF");
        killsSwitch.textOverride = String.valueOf(lobby.scoreLimit);
        // Round based modes count rounds and show the minutes each round lasts.
        killsLabel.setTextOf("Title", Network.rounds(lobby.mode) ? Localizer.localize("Rounds:", "Rounds:") : Localizer.localize("Abates:", "Kills:"));
        if (Network.rounds(lobby.mode)) {
            // Mode 4 rounds last 120 s, shown as "2 min/round". Other round modes last 240 s,
            // shown as "4 min/round".
            int roundSeconds = lobby.mode == Network.MODE_ROUNDS ? 120 : 240;
            timeSwitch.textOverride = (roundSeconds / 60) + " min/round";
        } else {
            timeSwitch.textOverride = lobby.timeLimit / 60 + " min";
        }
        int roomPlayers = session.players.size;
        // Never show a capacity below the players already in the room.
        playersValue.textOverride = roomPlayers + " / " + Math.max(lobby.maxPlayers, roomPlayers);

        // Only the owner changes settings, and only while the room waits.
        for (Widget button : switchButtons) {
            if (button != null) button.visible = owner && lobby.state == Network.STATE_LOBBY;
        }
        if (Network.rounds(lobby.mode)) {
            // Round time is fixed, so its arrows are hidden.
            switchButtons[2].visible = switchButtons[3].visible = false;
        }

        // Player roster.
        Array<Network.PlayerInfo> players = new Array<>();
        for (Network.PlayerInfo p : session.players.values()) players.add(p);

        // Test hook: fill the roster with fake players.
        if ("lobby".equals(MainGame.startScreenName) && MainGame.botCount > 0 && MainGame.screenshotPath != null) {
            int count = MainGame.botCount;
            for (int i = 0; i < count; i++) {
                Network.PlayerInfo bot = new Network.PlayerInfo();
                bot.id = 900 + i;
                // Every third name is long enough to overflow the row.
                bot.name = i % 3 == 0 ? "JogadorComNomeLongo" + i : "Jogador " + (i + 1);
                bot.level = i * 3 + 1;
                bot.vip = i % 4 == 0;
                bot.vipLevel = bot.vip ? 3 : 0;
                bot.platform = i % 2;
                bot.ready = i % 2 == 0;
                players.add(bot);
            }
        }

        // Rows follow the player id, so the roster order does not depend on the order of the map's
        // values.
        players.sort((a, b) -> a.id - b.id);

        // Free-for-all rooms split the roster in two halves; big rooms get
        // shorter rows so both halves fit the panel.
        int slots = teams ? 5 : Math.max(5, (Math.max(lobby.maxPlayers, players.size) + 1) / 2);
        float slotHeight = slots > 5
                ? Math.min(35.0F, (float) Math.floor(386.0F / (slots * 2))) : 35.0F;

        for (int team = 0; team < 2; team++) {
            Widget teamBox = teamBoxes[team];
            teamBox.children.clear();
            teamBox.setAnchor(0, team == 0 ? 0 : !teams && slots != 5 ? slots * slotHeight + 24.0F : 205.0F);

            // Collect this half of the roster.
            Array<Network.PlayerInfo> lineup = new Array<>();
            for (int i = 0; i < players.size; i++) {
                Network.PlayerInfo p = players.get(i);
                // Team numbers are 1-based, so box 0 takes team 1 and box 1 takes team 2. In a
                // free-for-all, the sorted index decides the half: with 8 slots, indices 0-7 go to
                // the first box and 8-15 to the second. Slots is at least half the roster rounded
                // up, so every player gets a row.
                if (teams ? p.team != (team + 1) : i / slots != team) continue;
                lineup.add(p);
            }

            // Header: team name and the filled slots out of the half's capacity.
            Widget division = teamBox.addChild(new Widget(UiScreen.newNodeWith("Header", "type", "Rect", "width", "278", "height", "22", "color", teams ? team == 0 ? "228ea9" : "ed1a4c" : "555555", "opacity", "90")));
            Widget divisionLabel = division.addChild(new Widget(UiScreen.newNodeWith("Label", "type", "Text", "width", "268", "height", "22", "paddingX", "10", "font", "ArialBold", "textAlignY", "Middle", "color", "ffffff")));
            divisionLabel.textOverride = teams
                    ? (session.teamName(team + 1) + "   " + lineup.size + "/" + (Math.max(lobby.maxPlayers, 2) + 1) / 2)
                    : (Texts.resolve("TXT_PLAYERS") + "   " + players.size + "/" + Math.max(lobby.maxPlayers, players.size));
            // Free-for-all: only the first half has a header.
            division.visible = teams || team == 0;

            // In a free-for-all the second half only shows when the roster
            // fills more than the first.
            teamBox.visible = teams || team == 0 || players.size > slots;

            // The other team's header moves this player to that team.
            if (teams && me != null && me.team != team + 1 && lobby.state != Network.STATE_ENDED && !session.clanWar()) {
                final int destination = team + 1;
                setClickAction(division, () -> movePlayerToTeam(destination));
            }

            // Player rows; empty slots are dimmed.
            UiElement slot = fitTeamItem(slotHeight - 2.0F);
            for (int i = 0; i < slots; i++) {
                Widget row = teamBox.addChild(new Widget(slot));
                // The second free-for-all half has no header, so its rows start at the top.
                row.setAnchor(0, (division.visible ? 24.0F : 0) + i * slotHeight);
                row.findChild("MVP").visible = false;
                Network.PlayerInfo who = i <  lineup.size ? lineup.get(i) : null;

                // A VIP row shows the player's badge after their name.
                row.findChild("VIP").visible = false;
                row.findChild("Key").visible = who != null && who.id == lobby.ownerId;
                // The owner counts as ready. The owner's mark is kept visible but fully
                // transparent.
                row.findChild("Ready").visible = who != null && (who.ready || who.id ==lobby.ownerId);
                row.findChild("Ready").opacity = who != null && who.id ==lobby.ownerId ? 0.0f : 1f;
                if (who != null) createRankIcon(view, row.findChild("Icon"), who.level,
                Math.min(30.0F, slotHeight - 6));

                // Name width leaves room for the VIP badge and the platform icon.
                row.findChild("Key").offsetX = 244.0F;
                // Names get 195 units, minus 22 for the platform icon when a player is in the row
                // and another 26 for the VIP badge. A VIP row therefore leaves 147.
                Widget name = replaceWithScaled(row, "PlayerName", 195.0F - (who == null ? 0 : who.vip ? 26.0F : 0) - (who != null ? 22.0F : 0));
                name.textOverride = who == null ? "" : PlayerNameText.formatPlayer(who);
                name.spanColors = PlayerNameText.palette;
                name.markupEnabled = true;
                if (slotHeight < 35.0F) name.fontScale = 0.85f;

                // Your own row is tagged with an orange highlight.
                name.colorOverride = who != null && who.id == session.myId ? Color.valueOf("ff9000") : null;

                // Sizes the name now so the badges land right after it.
                float nameWidth = who != null && who.vip ? addVipBadge(row, name, name.textOverride, who.vipLevel) : measureName(name, name.textOverride);

                // Platform marker, placed at the end of the name.
                if (who != null) createPlatformIcon(row.addChild(new Widget(UiScreen.newNodeWith("PlatformBox", "width", "20", "height", String.valueOf(row.definition.height), "paddingX", String.valueOf(nameWidth)))), who.platform, 18.0F);

                if (who == null) row.findChild("BG").opacity = 0.45f;

                // Empty slots, your own row and bots bring up nothing.
                if (who != null && who.id != session.myId && !who.bot) {
                    int targetId = who.id;
                    String targetName = who.name;
                    setClickAction(row, () -> showPlayerMenu(targetName, targetId));
                }
            }
        }

        // Button visibility: START for the owner, READY for the others,
        // JOIN once the match is running.
        boolean inProgress = lobby.state == Network.STATE_PLAYING;
        // States: 0 waiting, 1 in progress, anything else ended. "ended" is therefore also true
        // while a match runs.
        boolean ended = lobby.state != Network.STATE_LOBBY;
        startButton.visible = owner && !inProgress;
        readyButton.visible = !owner && !inProgress && !locked;
        joinButton.visible = inProgress;
        startButton.enabled = !ended;
        readyButton.enabled = !ended;
        boolean isReady = me != null && me.ready;
        readyButton.findChild("Ready").visible = !isReady;
        readyButton.findChild("Unready").visible = isReady;
        switchTeamButton.visible = teams && !locked;
        // The team button works while waiting or in progress, but not once the match is over.
        switchTeamButton.enabled = !ended || inProgress;
        inviteButton.visible = !locked;
        inviteButton.enabled = !ended;
        switchTeamButton.offsetX = -106.0F;

        // Summary line.
        int pending = 0;
        for (Network.PlayerInfo p : session.players.values()) {
            if (p.ready || p.id == lobby.ownerId || p.bot) continue;
            pending++;
        }
        String status;
        if (locked && !inProgress && !ended) status = Localizer.localize(
                "GUERRA DE CLÃS: " + session.teamName(1) + " x " + session.teamName(2) + ". Começa sozinha quando todos entrarem.",
                "CLAN WAR: " + session.teamName(1) + " x " + session.teamName(2) + ". Starts by itself when everyone is in.");
        else if (inProgress) status = Localizer.localize(
                "Partida em andamento (" + formatTime(session.timeLeft) + "). Escolha o time e toque em ENTRAR NA PARTIDA.",
                "Match in progress (" + formatTime(session.timeLeft) + "). Pick your team and tap JOIN MATCH.");
        else if (ended) status = Texts.resolve("TXT_STATUS_END_MATCH");
        else if (owner) status = pending == 0 ? Localizer.localize("Todos prontos! Clique em COMEÇAR.", "Everyone is ready! Click START.")
                : Localizer.localize("Aguardando " + pending + " jogador(es) ficar(em) pronto(s)", "Waiting for " + pending + " player(s) to get ready");
        else status = isReady ? Localizer.localize("Aguardando o dono da sala iniciar", "Waiting for the room owner to start")
                    : Localizer.localize("Clique em PRONTO quando estiver preparado", "Click READY when you are set");
        header.setTextOf("Text", (lobby.roomName == null ? "" : lobby.roomName + "  -  ") + status);
    }

    /** Shows the newest chat messages, wrapping their words across as many
     *  lines as needed and keeping the newest lines visible. */
    private void refreshChat() {
        // Rebuilds only when the message count changes. chatSize starts at -1, so the first frame
        // always builds.
        if (chatSize == session.chat.size) return;
        chatSize = session.chat.size;
        chatList.children.clear();
        BitmapFont font = view.getFont(view.uiConfig.getElement("CreateMatch/ChatItem").findChild("Message").font);
        float width = 258.0F;

        // Build enough wrapped rows to fill the card from the bottom.
        int rows = 4;
        Array<String> lines = new Array<>();
        // Walks from the newest message backwards and inserts its wrapped lines at the front, last
        // line first. This way the four rows always end with the newest text, and an overlong
        // newest message shows its tail.
        for (int i = session.chat.size - 1; i >= 0 && lines.size < rows; i--) {
            Array<String> wrapped = wrapText(font, session.chat.get(i), width);
            for (int k = wrapped.size - 1; k >= 0 && lines.size < rows; k--) lines.insert(0, wrapped.get(k));
        }
        for (int i = 0; i < rows; i++) {
            int fromEnd = i - (rows - lines.size);
            Widget slot = addNodeUnder("CreateMatch/ChatItem", chatList);
            slot.setAnchor(0, i * 35.0F);
            slot.setTextOf("Message", fromEnd >= 0 ? lines.get(fromEnd) : "");
            if (fromEnd < 0) slot.findChild("BG").opacity = 0.4f;
        }
    }

    /** Shows the weapon selected for the match and which bag is active. */
    private void refreshLoadout() {
        Weapon weapon = Weapon.findByName(PlayerProfile.loadouts[PlayerProfile.activeBag][weaponIndex]);
        // An unknown weapon name falls back to the active weapon.
        if (weapon == null) weapon = PlayerProfile.getActiveWeapon();
        int bag = PlayerProfile.activeBag;
        weaponSlot.setTextOf("Gun", weapon.name).setTextOf("LV", "").setTextOf("Damages", "");
        Widget image = weaponSlot.findChild("IMG");
        image.children.clear();
        addIcon(image, weapon.sprite, weapon.frame, 480 / 3f, 180 / 3f);

        bagButtons[0].findChild("BG1").opacity = bag == 0 ? 1 : 0.25f;
        bagButtons[1].findChild("BG1").opacity = bag == 1 ? 1 : 0.25f;
        // "+" marks a second bag not yet owned.
        bagButtons[1].setTextOf("Text", PlayerProfile.bag2Owned ? "2" : "+");
    }

    /** Team row template of the given height; short rows get smaller icons
     *  and a vertically centered name. */
    private UiElement fitTeamItem(float slotHeight) {
        UiElement item = view.uiConfig.getElement("CreateMatch/TeamItem").withSize(278.0F, slotHeight);
        // Rows of 33 or more keep the template as is. Shorter rows shrink the icons to 4 less than
        // the height, for example 18 for 22-high rows.
        if (slotHeight >= 33.0F) return item;
        String small = String.valueOf(slotHeight - 4);
        for (int i = 0; i < item.children.size; i++) {
            UiElement child = item.children.get(i);
            switch (child.name) {
                case "Icon":
                    item.children.set(i, child.withAttributes("width", small, "height", small, "paddingY", "2"));
                    break;
                case "Key":
                case "MVP":
                case "VIP":
                case "Ready":
                    item.children.set(i, child.withAttributes("width", small, "height", small, "paddingY", "2", "stretch", "true"));
                    break;
                case "PlayerName":
                    item.children.set(i, child.withAttributes("height", String.valueOf(slotHeight), "paddingY", "0", "textAlignY", "Middle"));
                    break;
            }
        }
        return item;
    }

    /** Swaps the equipped bag (only bag 1 unless the player bought bag 2). */
    private void chooseWeaponBag(int bag) {
        // Bag 2 cannot be chosen until it is owned. Choosing a bag saves it and sends the new
        // loadout to the server.
        if (bag == 1 && !PlayerProfile.bag2Owned) {
            showMessage(Localizer.localize("Compre a BOLSA 2 no menu (CASA ou LOJA > Inventario).", "Buy BAG 2 in the menu (HOME or SHOP > Inventory)."));
            return;
        }
        PlayerProfile.setActiveBag(bag);
        PlayerProfile.savePreferences();
        playSound("sfx_menu_weapon_equip");
        onEquipped();
    }

    /** Sends the typed message and clears the input. */
    private void sendChat() {
        String message = chatInput.getText();
        // Only an empty message is skipped. A message of spaces is still sent.
        if (message.isEmpty()) return;
        Network.ChatMessage chat = new Network.ChatMessage();
        chat.text = message;
        session.send(chat);
        chatInput.setText("");
    }

    /** Builds a settings message pre-filled with the current lobby values. */
    private Network.LobbySettings buildSettings() {
        // Every settings message carries all fields, so callers change just one field and leave
        // the others as they are.
        Network.LobbySettings settings = new Network.LobbySettings();
        Network.LobbyState lobby = session.lobby;
        settings.map = lobby.map;
        settings.scoreLimit = lobby.scoreLimit;
        settings.timeLimit = lobby.timeLimit;
        settings.mode = lobby.mode;
        settings.autoAim = lobby.autoAim;
        return settings;
    }

    /** Toggles between the lobby panel and the inventory page (used by the
     *  ROOM and INVENTORY tabs at the top). */
    private void setInventoryVisible(boolean visible) {
        // Returns when nothing changes, so no sound plays and the inventory is not rebuilt.
        if (visible == inventoryPanel.visible) return;
        playSound(visible ? "sfx_menu_confirm" : "sfx_menu_back_popup");
        createPanel.visible = !visible;
        inventoryPanel.visible = visible;
        tabHighlight.setAnchor(visible ? 334 : 168, 0);
        if (visible) {
            onRefresh(false);
        } else {
            // The inventory page is dropped while hidden.
            inventoryPanel.children.clear();
            inventoryScroll = null;
            refreshLoadout();
        }
    }

    /** Starts the match once every human has readied up. */
    private void startMatch() {
        // Start is refused while any human other than the owner is not ready. Bots never hold it
        // up.
        for (Network.PlayerInfo p : session.players.values()) {
            if (p.ready || p.id == session.lobby.ownerId || p.bot) continue;
            showMessage(Texts.resolve("TXT_ALERT_READY"));
            return;
        }
        playSound("sfx_menu_confirm");
        session.send(new Network.StartMatch());
        // Keeps the test hook in update from sending a second start.
        startSent = true;
    }

    /** Finds the allowed value nearest to {@code value} and steps
     *  {@code direction} positions from it, clamped to the list. */
    private static int nearestValue(int[] values, int value, int direction) {
        // Only strict improvements move `nearest`, so on a tie the earlier value wins. For
        // example, a time of 700 picks 600 and one step up gives 900. Stepping past either end
        // stays on the last value, so 1800 + 1 is still 1800. The array must not be empty.
        int nearest = 0;
        for (int i = 0; i < values.length; i++) {
            if (Math.abs(values[i] - value) < Math.abs(values[nearest] - value)) nearest = i;
        }
        return values[MathUtils.clamp(nearest + direction, 0, values.length - 1)];
    }

    /** Switches to the opposite team. */
    private void switchTeam() {
        Network.PlayerInfo me = session.me();
        if (me != null) session.send(teamMessage(me.team == 1 ? 2 : 1));
    }

    private static Network.SetTeam teamMessage(int team) {
        Network.SetTeam msg = new Network.SetTeam();
        msg.team = team;
        return msg;
    }

    /** Flips this player's ready state. */
    private void toggleReady() {
        Network.PlayerInfo me = session.me();
        Network.SetReady msg = new Network.SetReady();
        // With no entry for this player, the toggle sends ready = true.
        msg.ready = me == null || !me.ready;
        session.send(msg);
        playSound(msg.ready ? "sfx_menu_confirm" : "sfx_menu_back_popup");
    }

    /** Draws the VIP badge after a room-row name and reserves its space. */
    private float addVipBadge(Widget row, Widget name, String label, int vipLevel) {
        float width = measureName(name, label);
        Widget vipBox = row.addChild(new Widget(UiScreen.newNodeWith("VipBadge", "width", "24", "height", String.valueOf(row.definition.height), "paddingX", String.valueOf(width))));
        float badge = Math.min(22.0F, row.definition.height - 4);
        addIcon(vipBox, "MenuUI", PlayerProfile.vipKeyName(vipLevel), badge, badge);
        // The 26 here matches the space taken from the name field when the row is built.
        return width + 26.0F;
    }

    /** Breaks text into lines no wider than the field, cutting words that are
     *  longer than a whole line. */
    private static Array<String> wrapText(BitmapFont font, String text, float maxWidth) {
        Array<String> lines = new Array<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // TEXT_LAYOUT is a single static layout shared by every call, so measurements must
            // stay on one thread.
            TEXT_LAYOUT.setText(font, candidate);
            if (TEXT_LAYOUT.width <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (line.length() > 0) lines.add(line.toString());
                line.setLength(0);
                // Words wider than a line are cut until the rest fits.
                while (true) {
                    TEXT_LAYOUT.setText(font, word);
                    if (TEXT_LAYOUT.width <= maxWidth) { line.append(word); break; }
                    // At least one character is always cut off, even when that single character is
                    // wider than the line, so the loop makes progress on every pass.
                    int cut = word.length() - 1;
                    while (cut > 1) {
                        TEXT_LAYOUT.setText(font, word.substring(0, cut));
                        if (TEXT_LAYOUT.width <= maxWidth) break;
                        cut--;
                    }
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
            }
        }
        // Empty text still yields one empty line, so callers never get an empty array.
        if (line.length() > 0 || lines.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /** Asks for confirmation before leaving the room. */
    private void confirmQuit() {
        showConfirm(Texts.resolve("TXT_QUESTION_QUIT_ROOM"), () -> quitRoom());
    }

    /** Lists friends, with an INVITE button next to each online one. */
    private void refreshFriendList() {
        if (friendList == null) return;
        friendsVersion = game.accountClient == null ? 0 : game.accountClient.friendsVersion;
        // Read before friendScroll is replaced, so a rebuild keeps the list's scroll position.
        float scrollOffset = friendScroll == null ? 0 : friendScroll.offset;
        friendList.children.clear();
        Array<AccountNetwork.Friend> sorted = new Array<>();
        if (game.accountClient != null) {
            for (AccountNetwork.Friend f : game.accountClient.friends) {
                if (f.state == 0) sorted.add(f);
            }
        }
        // Online friends come first, then friends are ordered by nick, ignoring case. Only friends
        // with state 0 are listed.
        sorted.sort((a, b) -> a.online == b.online ? a.nick.compareToIgnoreCase(b.nick) : a.online ? -1 : 1);

        // One column of rows, scrolled by drag or mouse wheel.
        Widget member = friendList.addChild(new Widget(view.uiConfig.getElement("Friend/ListMember")));
        friendScroll = new ScrollController(member, scrollOffset);
        UiElement item = view.uiConfig.getElement("Friend/ListMemberItem");
        int online = 0;
        for (int i = 0; i < sorted.size; i++) {
            AccountNetwork.Friend f = sorted.get(i);
            Widget row = new Widget(item);
            member.addChild(row);
            friendScroll.addChild(row, 0, i * 60.0F, 58.0F);
            row.findChild("BG").opacity = i % 2 == 0 ? 0.45f : 0.3f;
            row.findChild("Notification").visible = false;
            createRankIcon(view, row.findChild("Avatar"), ExpTable.levelForXp(f.xp), 126 / 3f);
            row.setTextOf("Name", f.nick);

            // The VIP badge is not shown in this list.
            row.findChild("VIP").visible = false;
            setFriendStatus(row.findChild("Status"), f);
            if (f.online) {
                final int friendId = f.id;
                addMenuButton(row, "F_BUTTON_GREEN", Localizer.localize("CONVIDAR", "INVITE"), 588 / 3f, () -> inviteFriend(friendId));
                online++;
            } else row.findChild("Name").colorOverride = Color.valueOf("bbbbbb");
        }
        friendScroll.applyOffset();
        if (sorted.isEmpty()) {
            addEmptyMessage(member, Localizer.localize(
                "Você ainda não tem amigos.\nAdicione pelo botão AMIGOS do menu.",
                "No friends yet.\nAdd some with the FRIENDS button in the menu."));
        }
        Widget footer = friendList.addChild(new Widget(UiScreen.newNodeWith("Footer",
                "type", "Text", "font", "Arial", "color", "ffffff", "width", "270", "height", "35",
                "paddingX", "380", "paddingY", "360", "textAlignY", "Middle")));
        footer.textOverride = Localizer.localize(
                online + " de " + sorted.size + " online",
                online + " of " + sorted.size + " online");
    }

    /** Swaps the room to the next/previous available map. */
    private void changeMap(int direction) {
        Array<LevelInfo> levels = new Array<>();
        for (LevelInfo level : LevelInfo.loadLevels()) {
            if (MapData.isPlayableMap(level.levelKey) && level.isModeAvailable(session.lobby.mode)) levels.add(level);
        }
        if (levels.isEmpty()) return;

        // A current map that is not in the filtered list counts as index 0, so "next" lands on the
        // second playable map. The sum with levels.size wraps both ways.
        int index = Math.max(0, levels.indexOf(LevelInfo.findLevel(session.lobby.map), true));
        LevelInfo target = levels.get((index + direction + levels.size) % levels.size);
        Network.LobbySettings settings = buildSettings();
        settings.map = target.levelKey;
        // Falls back to mode 0, with its score limit, when the chosen map lacks the current mode.
        if (!target.isModeAvailable(settings.mode)) {
            settings.mode = Network.MODE_TEAM_DEATHMATCH;
            settings.scoreLimit = LevelInfo.getLimit(settings.mode, settings.scoreLimit);
        }
        session.send(settings);
    }

    /** Changes one option (which: 0 goal, 1 time, 2 mode, 3 auto aim). */
    private void changeSetting(int which, int direction) {
        Network.LobbySettings settings = buildSettings();
        switch (which) {
            case 0: // goal
                settings.scoreLimit = nearestValue(LevelInfo.getLimits(settings.mode), settings.scoreLimit, direction);
                break;
            case 1: // time limit
                settings.timeLimit = nearestValue(TIME_LIMITS, settings.timeLimit, direction);
                break;
            case 2: { // game mode
                settings.mode = cycleMode(settings.mode, direction);

                // A mode cannot be picked when its capacity is below the
                // people already in the room.
                int people = 0;
                for (Network.PlayerInfo p : session.players.values()) {
                    if (!p.bot) people++;
                }
                if (people > LevelInfo.getPlayerLimit(settings.mode)) {
                    showMessage(Localizer.localize(
                            "A sala tem " + people + " jogadores e o modo " + Texts.resolve(LevelInfo.getModeName(settings.mode)) + " vai até " + LevelInfo.getPlayerLimit(settings.mode) + " (5 x 5).",
                            "The room has " + people + " players and " + Texts.resolve(LevelInfo.getModeName(settings.mode)) + " allows up to " + LevelInfo.getPlayerLimit(settings.mode) + " (5 x 5)."));
                    return;
                }
                settings.scoreLimit = LevelInfo.getLimit(settings.mode, settings.scoreLimit);
                // The current map is replaced by the first playable map that has the new mode. If
                // none has it, the map stays.
                if (!LevelInfo.findLevel(settings.map).isModeAvailable(settings.mode)) {
                    for (LevelInfo level : LevelInfo.loadLevels()) {
                        if (MapData.isPlayableMap(level.levelKey) && level.isModeAvailable(settings.mode)) {
                            settings.map = level.levelKey;
                            break;
                        }
                    }
                }
                break;
            }
            default: // auto aim on/off
                settings.autoAim = !settings.autoAim;
                break;
        }
        // Remembered in the player's preferences.
        if (which == 2 || which == 3) {
            PlayerProfile.mode = settings.mode;
            PlayerProfile.scoreLimit = settings.scoreLimit;
            PlayerProfile.autoAim = settings.autoAim;
            PlayerProfile.savePreferences();
        }
        playSound("sfx_menu_select");
        session.send(settings);
    }

    /** Formats a duration in seconds as m:ss for the match timer. */
    private static String formatTime(float seconds) {
        // Whole seconds only, with negatives shown as 0:00. For example, 125.7 becomes "2:05".
        int total = Math.max(0, (int) seconds);
        int minutes = total / 60;
        int rest = total % 60;
        return minutes + ":" + (rest < 10 ? "0" : "") + rest;
    }

    private void closeFriendsPopup() {
        Widget popupRoot = friendsPopup;
        if (popupRoot == null) return;
        friendList = null;
        friendsPopup = null;
        friendScroll = null;
        draggingFriends = false;
        hidePopup(popupRoot, null);
    }

    /** Cycles the weapon shown in the slot. */
    private void cycleLoadout(int direction) {
        // Four weapon slots. The +4 keeps the index non-negative, so stepping back from 0 gives 3.
        weaponIndex = (weaponIndex + direction + 4) % 4;
        refreshLoadout();
    }

    /** Invites a friend to this room; without a logged-in account, asks the
     *  player to log in instead. */
    private void sendFriendInvite(int friendId) {
        if (game.accountClient != null && game.accountClient.loggedIn()) {
            AccountNetwork.InviteFriend msg = new AccountNetwork.InviteFriend();
            msg.friendId = friendId;
            game.accountClient.send(msg);
            playSound("sfx_menu_confirm");
        } else {
            ensureLoggedIn();
        }
    }

    private void joinMatch() {
        // Joining is only possible while a match is in progress.
        if (session.lobby.state != Network.STATE_PLAYING) return;
        playSound("sfx_menu_confirm");
        session.send(new Network.JoinMatch());
        game.setScreen(new MatchLoadingScreen(game, session, session.match(session.timeLeft)));
        dispose();
    }

    @Override
    protected boolean shouldCapture() {
        // Test hook: true once the lobby has been shown for a while.
        return "lobby".equals(MainGame.startScreenName) && elapsed > Math.min(MainGame.screenshotDelay, 30.0F);
    }

    @Override
    protected boolean onScroll(float amount) {
        // The mouse wheel scrolls the friend list, else the inventory.
        if (friendScroll != null) {
            friendScroll.velocity = 0;
            // Friend rows are 60 apart, so one wheel step scrolls one row.
            friendScroll.scrollBy(amount * 60);
            return true;
        }
        if (inventoryScroll != null && !hasPopups()) {
            inventoryScroll.velocity = 0;
            inventoryScroll.scrollBy(amount * 70);
            return true;
        }
        return false;
    }

    @Override
    protected void onTouchDownHook(float x, float y) {
        // While the friend popup is open, it takes every touch and the inventory gets none.
        if (friendScroll != null) {
            draggingFriends = friendScroll.target.contains(x, y);
            if (draggingFriends) friendScroll.onTouchDown();
            dragY = y;
            return;
        }

        // Touch and drag scrolling of the inventory content.
        draggingInventory = inventoryScroll != null && !hasPopups() && inventoryScroll.target.contains(x, y);
        if (draggingInventory) inventoryScroll.onTouchDown();
        dragY = y;
    }

    @Override
    protected boolean onDrag(float x, float y) {
        if (draggingFriends && friendScroll != null) {
            // dy is used as the current pointer y. The pan is its change since the last event.
            friendScroll.onPan(y - dragY);
            dragY = y;
            return true;
        }
        if (draggingInventory && inventoryScroll != null) {
            inventoryScroll.onPan(y - dragY);
            dragY = y;
            return true;
        }
        return false;
    }

    @Override
    protected boolean onTouchUp(float x, float y) {
        // Fling on release.
        if (draggingInventory && inventoryScroll != null) inventoryScroll.onIdle();
        if (draggingFriends && friendScroll != null) friendScroll.onIdle();
        draggingFriends = draggingInventory = false;
        return false;
    }

    @Override
    protected boolean onKeyDown(int keycode) {
        if (handleKeyDown(keycode)) return true;

        // Escape closes the inventory or asks to leave the room.
        if (keycode == Input.Keys.ESCAPE && !hasPopups()) {
            if (inventoryPanel.visible) setInventoryVisible(false);
            else confirmQuit();
            return true;
        }
        return false;
    }

    @Override
    protected void update(float delta) {
        Network.LobbyState loadingLobby = session.lobby;
        if (loadingLobby != null) Preloader.preloadMap(loadingLobby.map);
        elapsed += delta;
        // Applies the incoming server messages to the local view.
        boolean changed = false;
        while (true) {
            Object msg = session.poll();
            if (msg == null) break;
            // Each of the first three branches leaves the screen and returns at once, and any
            // messages still queued are not read by this screen.
            if (msg instanceof Network.Kicked) {
                // Removed by the owner.
                game.openScreen(((Network.Kicked) msg).reason);
                return;
            } else if (msg == GameClient.DISCONNECTED || msg instanceof Network.RoomClosed) {
                // The owner closed the room (or the connection dropped).
                game.openScreen(msg instanceof Network.RoomClosed
                        ? Localizer.localize("O dono fechou a sala.", "The room owner closed the room.")
                        : Texts.resolve("TXT_LOBBY_DISCONNECTED"));
                return;
            } else if (msg instanceof Network.MatchStart) {
                // The owner started the match.
                game.setScreen(new MatchLoadingScreen(game, session, (Network.MatchStart) msg));
                // Disposed only after the loading screen has taken over the session.
                dispose();
                return;
            } else if (msg instanceof Network.LobbyState || msg instanceof Network.PlayerInfo
                    || msg instanceof Network.PlayerLeft || msg instanceof Network.MatchEnd || msg instanceof Network.ScoreUpdate) {
                changed = true;
            }
        }
        if (session.lobby.state == Network.STATE_PLAYING) {
            // Keeps the countdown ticking and refreshes once each second.
            float before = session.timeLeft;
            // The countdown is clamped at 0. The lobby refreshes only when the whole second
            // changes, for example from 10.02 to 9.98.
            session.timeLeft = Math.max(0, before - delta);
            if ((int) session.timeLeft != (int) before) changed = true;
        }
        if (changed) refreshLobby();
        refreshChat();

        // Test hook: open the invite popup with sample friends.
        if (autoInvitePending && session.isOwner() && elapsed > 0.5f) {
            autoInvitePending = false;
            // Marks the sample list as already requested, so the periodic request below does not
            // replace it.
            friendsRequested = true;
            game.accountClient.friends = MainMenuScreen.createSampleFriends();
            game.accountClient.friendsVersion++;
            openFriendsPopup();
        }

        // Keep an open invite list on fresh data.
        if (friendsPopup != null) {
            // Until friendsRequested is set, the list is asked for again each frame the popup is
            // open. A change in friendsVersion rebuilds the rows.
            if (game.accountClient != null && !friendsRequested) game.accountClient.requestFriends(false);
            if (game.accountClient != null && friendsVersion != game.accountClient.friendsVersion) refreshFriendList();
            if (friendScroll != null) friendScroll.stepMomentum(delta);
        }

        // Inventory scroll momentum; the offset is kept for rebuilds.
        if (inventoryScroll != null) {
            inventoryScroll.stepMomentum(delta);
            inventoryOffset = inventoryScroll.offset;
        }

        // Pulses the START and READY buttons.
        float pulse = 0.8f + MathUtils.sin(elapsed * 5) * 0.2f;
        startButton.findChild("Start").opacity = pulse;
        readyButton.findChild("Ready").opacity = pulse;

        // Test hook: the owner starts the match automatically.
        if (MainGame.autoStartMatch && session.isOwner() && !startSent && elapsed > 0.5f) {
            // Cleared so the automatic start fires only once.
            MainGame.autoStartMatch = false;
            startMatch();
        }


        // Test hook: a player joining a running match automatically.
        if ("latejoin".equals(MainGame.launchAction) && elapsed > 1f && session.lobby != null && session.lobby.state == Network.STATE_PLAYING) joinMatch();
    }

    @Override
    protected void onEquipped() {
        session.send(Network.SelectLoadout.of(PlayerProfile.getPrimaryWeapon(), PlayerProfile.getActiveWeapon()));

        // Stats of the gear equipped in the active bag.
        ConsumerItem.ItemStats gear = PlayerProfile.getEquippedSelection();
        Network.SetGear set = new Network.SetGear();
        set.armor = gear.totalArmor;
        set.headArmor = gear.headArmor;
        set.armorRatio = gear.armorRatio;
        set.headArmorRatio = gear.helmetArmorRatio;
        set.fallReduction = gear.bootsFallingDamage;
        set.back = gear.backBag == null ? null : gear.backBag.name;
        session.send(set);
        refreshLoadout();
    }

    @Override
    protected void onRefresh(boolean rebuild) {
        // A rebuild starts the inventory at the top; other repaints keep the scroll.
        if (rebuild) inventoryOffset = 0;
        inventoryPanel.children.clear();
        Widget menu = addNodeUnder("Shop/MenuBar", inventoryPanel);
        Widget back = setClickAction(menu.addChild(new Widget(view.uiConfig.getElement("Shop/Button").withWidth(240.0F))), () -> closeInventory());
        back.setAnchor(48, 3);
        back.setTextOf("Text", Localizer.localize("< VOLTAR PARA A SALA", "< BACK TO THE ROOM"));
        menu.addChild(new Widget(UiScreen.newNodeWith("Info", "type", "Text", "font", "Myriad", "color", "cecece", "width", "520", "height", "46", "alignX", "Right", "paddingX", "48", "paddingY", "3", "textAlignX", "Right", "textAlignY", "Middle"))).textOverride =
                Localizer.localize("O que você equipar aqui vale na partida", "What you equip here is used in the match");
        inventoryScroll = buildInventory(addNodeUnder("Shop/Content", inventoryPanel), inventoryOffset);
    }
}
