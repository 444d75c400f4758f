/*
 * The home menu builds its widgets once in the constructor and then runs everything from update on
 * the render thread. Each frame it drains the account client's messages, sends a queued sign-in
 * once the connection is up, and takes the results that the background search and join threads
 * leave in volatile fields. Hosting builds a GameServer from the profile and launch overrides.
 * When signed in, it waits for the account server's RoomResult or a disconnect before starting
 * that server and joining it over loopback. A join's handshake runs off-thread, and enterRoom
 * hands the client and JoinResponse to LobbyScreen. Touch, drag, wheel and Escape go to whichever
 * list or popup is on top.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountClient;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.GameServer;
import com.bravobex.game.net.LanDiscovery;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

import java.io.IOException;

/**
 * The home menu: signs in to the account server, hosts a training or LAN room, finds LAN rooms or
 * joins a typed address, and opens the inventory, the friends list, the profile, the crosshair
 * and the touch-layout editor. A joined room continues in LobbyScreen.
 */
public class HomeScreen extends MainMenuScreen {
    /** The launch options (--autohost, --join, --screen) act once, on the first menu of the run. */
    private static boolean launchHandled;

    /**
     * status is the notification bar, rewritten every frame by update. roomList holds the rows
     * from the last room search.
     */
    private final Widget homePanel, inventoryPanel, roomList, status;
    private final TextInput addressInput;
    /**
     * inventoryScroll is replaced on every onRefresh. friendScroll exists only while the friends
     * popup is open; closeFriends sets it back to null.
     */
    private ScrollController inventoryScroll, friendScroll;
    /**
     * dragging is set on touch down only when the touch lands inside the active list. dragY is the
     * last y seen, used to turn each drag event into a delta.
     */
    private boolean dragging;
    private float dragY;

    /** Friends and sign-in popups while open. */
    private Widget friendsPopup, friendList, loginPopup;
    /**
     * Copied from the account client's friendsVersion on each rebuild of the list; update rebuilds
     * whenever the two differ.
     */
    private int friendsVersion = -1;

    /** Sign-in sent once the account server is connected; authWaiting while the player waits for it. */
    private Object pendingAuth;
    /**
     * Only a sign-in the player started sets authWaiting, so only that one closes the wait popup
     * and shows its result. The automatic token sign-in at launch leaves it false.
     */
    private boolean authWaiting;
    /** An accepted upgrade, shown in the inventory once the profile that holds it is applied. */
    private AccountNetwork.UpgradeResult upgraded;
    /** Room to host once the account server answers CreateRoom. */
    private GameServer pendingServer;

    /** Results of the search and join threads, taken by update on the render thread. */
    private volatile Array<LanDiscovery.Room> foundRooms;
    /**
     * Holds either an Object[] of {GameClient, JoinResponse} or a failure String, as returned by
     * connect. The JoinRoom thread writes it and update reads it.
     */
    private volatile Object joined;

    public HomeScreen(MainGame game) {
        super(game);
        addTopAndBottomBars();

        // Quit asks for confirmation before exiting; the two tabs below only switch which panel is
        // visible.
        Widget quit = setClickAction(applyFindMatchScale(addNode("BaseMenu/HomeButton")), this::confirmExit);
        quit.setTextOf("Text", Texts.resolve("TXT_QUIT").toUpperCase());
        Widget playTab = setClickAction(applyFindMatchScale(addNode("BaseMenu/TopBarButton")), () -> setInventoryVisible(false));
        playTab.setAnchor(170, 0);
        playTab.setTextOf("Text", Localizer.localize("JOGAR", "PLAY"));
        Widget inventoryTab = setClickAction(applyFindMatchScale(addNode("BaseMenu/TopBarButton")), () -> setInventoryVisible(true));
        inventoryTab.setAnchor(336, 0);
        inventoryTab.setTextOf("Text", Texts.resolve("TXT_INVENTORY"));

        // The account, friends and crosshair buttons sit 80 units apart in one 65-high row.
        Widget buttons = root.addChild(new Widget(UiScreen.newNodeWith("MenuButtons", "width", "-1", "height", "65")));
        addMenuButton(buttons, "F_BUTTON", Localizer.localize("CONTA", "ACCOUNT"), 560, this::openAccount);
        addMenuButton(buttons, "F_BUTTON", Localizer.localize("AMIGOS", "FRIENDS"), 640, this::openFriends);
        addMenuButton(buttons, "F_BUTTON", Localizer.localize("MIRA", "CROSSHAIR"), 720, this::ensureDialog);
        // The touch-layout editor is offered only while TouchControls.active is set.
        if (TouchControls.active) {
            addMenuButton(buttons, "F_BUTTON", Localizer.localize("TOQUE", "TOUCH"), 800,
                    () -> showCustomizer(new TouchControls(view, this::isOverNode), null));
        }
        status = addNode("BaseMenu/Notifications");

        // Both panels share one state canvas, and setInventoryVisible keeps exactly one of them
        // visible.
        Widget state = addNodeUnder("BaseMenu/StateUI", addNode("BaseMenu/StateCanvas"));
        homePanel = state.addChild(new Widget(UiScreen.newNode("HomePage")));
        inventoryPanel = state.addChild(new Widget(UiScreen.newNode("InventoryPage")));
        inventoryPanel.visible = false;

        // The same host method serves both buttons: false makes a training room with bots, true a
        // LAN room.
        addButton(homePanel, "Shop/Button", 40, 20, 240, Localizer.localize("TREINO COM BOTS", "TRAINING WITH BOTS"), () -> host(false));
        addButton(homePanel, "Shop/Button", 300, 20, 240, Localizer.localize("CRIAR SALA LAN", "CREATE LAN ROOM"), () -> host(true));
        // Prefilled with the last address used, up to 64 characters. The extra characters ".:-"
        // let host names, IPs and a ":port" suffix be typed. Enter and the JOIN button both go
        // through joinAddress.
        addressInput = addField(homePanel, 40, 90, PlayerProfile.lastHost, Localizer.localize("IP da sala", "Room IP"), 64);
        addressInput.allowedChars = ".:-";
        addressInput.onEnter = () -> joinAddress(addressInput.getText());
        addButton(homePanel, "CreateMatch/SendButton", 350, 90, 110, Localizer.localize("ENTRAR", "JOIN"), () -> joinAddress(addressInput.getText()));
        // SEARCH reads the same field as JOIN, so one box serves a single host or a broadcast
        // address.
        addButton(homePanel, "CreateMatch/SendButton", 470, 90, 110, Localizer.localize("PROCURAR", "SEARCH"), this::searchRooms);
        roomList = homePanel.addChild(new Widget(UiScreen.newNode("Rooms")));
    }

    /**
     * Sizes the UI element to the given width, anchors it at x,y, sets its label, and returns the
     * widget with the click action attached.
     */
    private Widget addButton(Widget parent, String path, float x, float y, float width, String text, Runnable action) {
        Widget button = parent.addChild(new Widget(view.uiConfig.getElement(path).withWidth(width))).setAnchor(x, y);
        button.setTextOf("Text", text);
        return setClickAction(button, action);
    }

    /**
     * Every field is a 300-wide chat text box. The hint is shown as its placeholder, and maxLength
     * is set before the starting text is written.
     */
    private TextInput addField(Widget parent, float x, float y, String text, String hint, int maxLength) {
        TextInput input = addItem(parent.addChild(new Widget(view.uiConfig.getElement("CreateMatch/ChatText").withWidth(300))).setAnchor(x, y), "");
        input.maxLength = maxLength;
        input.setText(text);
        input.placeholder = hint;
        return input;
    }

    private void confirmExit() {
        showConfirm(Localizer.localize("Sair do jogo?", "Quit the game?"), () -> Gdx.app.exit());
    }

    /**
     * Opening the inventory always rebuilds it from the top through onRefresh(true).
     */
    private void setInventoryVisible(boolean visible) {
        homePanel.visible = !visible;
        inventoryPanel.visible = visible;
        if (visible) onRefresh(true);
    }

    @Override
    protected void onRefresh(boolean rebuild) {
        // A rebuild starts the list at the top; an equip keeps the scroll.
        float offset = rebuild || inventoryScroll == null ? 0 : inventoryScroll.offset;
        // The old content is dropped and a new Shop/Content node is built, with buildInventory
        // given the offset to restore.
        inventoryPanel.children.clear();
        inventoryScroll = buildInventory(addNodeUnder("Shop/Content", inventoryPanel), offset);
    }

    @Override
    protected void onRenameCardTapped() {
        // Nothing opens unless ensureLoggedIn passes.
        if (!ensureLoggedIn()) return;
        Widget popup = pushPopup("Friend/BG", "Friend/Popup");
        // The popup's second child is used as the card that receives the title, the close button
        // and the fields.
        Widget card = popup.children.get(1);
        card.setTextOf("Title", Texts.resolve("TXT_RENAME_CARD"));
        setClickAction(addNodeUnder("Friend/Close", card), () -> hidePopup(popup, null));
        TextInput nick = addField(card, 25, 60, PlayerProfile.playerName, Localizer.localize("Novo apelido", "New nick"), AccountNetwork.NICK_MAX);
        nick.allowedChars = "_-";
        // CHANGE sends Rename and closes the popup without waiting. The answer arrives later as a
        // RenameResult in onAccountMessage, which shows the new nick or the reason.
        addButton(card, "Shop/Button", 25, 110, 240, Localizer.localize("TROCAR", "CHANGE"), () -> {
            AccountNetwork.Rename rename = new AccountNetwork.Rename();
            rename.nick = nick.getText();
            game.accountClient.send(rename);
            hidePopup(popup, null);
        });
    }

    @Override
    protected boolean canUpgrade() {
        // Upgrades are offered only while the account client reports a signed-in player.
        return game.accountClient.loggedIn();
    }

    /** Offers the weapon's next level with its price, or says why it can't be had. */
    @Override
    protected void onUpgradeDone(Weapon weapon) {
        int level = PlayerProfile.getWeaponLevel(weapon.name);
        // WeaponUpgrades.get returns the step after the current level, or null when the weapon has
        // no further level.
        WeaponUpgrades.Upgrade next = WeaponUpgrades.get(weapon, level);
        if (next == null) {
            showMessage(Localizer.localize(weapon.name + " já está no nível máximo.", weapon.name + " is at its top level."));
            return;
        }
        String offer = Localizer.localize(weapon.name + " nível " + next.level + ": " + next.coins + " moedas, nível de jogador " + next.playerLevel + ".",
                weapon.name + " level " + next.level + ": " + next.coins + " coins, player level " + next.playerLevel + ".");
        // The player level is checked before the coins, and the confirm appears only when both
        // pass. Example: an upgrade needing player level 10 and 500 coins, asked for at level 12
        // with 300 coins, ends with "Not enough coins". The confirm sends UpgradeWeapon, and the
        // reply comes back as UpgradeResult.
        if (ExpTable.levelForXp(PlayerProfile.xp) < next.playerLevel) {
            showMessage(offer + Localizer.localize("\nSeu nível ainda é baixo.", "\nYour level is too low."));
        } else if (PlayerProfile.coins < next.coins) {
            showMessage(offer + Localizer.localize("\nMoedas insuficientes.", "\nNot enough coins."));
        } else {
            showConfirm(offer + Localizer.localize("\nMelhorar?", "\nUpgrade?"), () -> {
                AccountNetwork.UpgradeWeapon upgrade = new AccountNetwork.UpgradeWeapon();
                upgrade.name = weapon.name;
                upgrade.level = next.level;
                game.accountClient.send(upgrade);
            });
        }
    }

    // ------------------------------------------------------------------ hosting and joining

    private int hostMode() {
        // A launch override of 0 or more wins over the profile's mode.
        return MainGame.modeOverride >= 0 ? MainGame.modeOverride : PlayerProfile.mode;
    }

    private String hostMap() {
        // An unknown name falls back to the first playable map.
        return LevelInfo.findLevel(MainGame.mapOverride != null ? MainGame.mapOverride : PlayerProfile.selectedMap).levelKey;
    }

    /** Hosts a training room (bots, loopback only) or a LAN room; signed in, the account server registers it first. */
    private void host(boolean lan) {
        // Ignored while isWaiting reports true, so a second tap can't start another room.
        if (isWaiting()) return;
        GameServer server = newServer(lan);
        // Not signed in: the server starts at once with account room id 0.
        if (!game.accountClient.loggedIn()) {
            startServer(server, 0);
            return;
        }
        // Signed in: the server waits in pendingServer until onAccountMessage sees a RoomResult or
        // DISCONNECTED, and either one calls startServer.
        pendingServer = server;
        showWaitPopup(Localizer.localize("Criando a sala...", "Creating the room..."));
        // The account server registers the room as it will be hosted.
        AccountNetwork.CreateRoom create = new AccountNetwork.CreateRoom();
        create.roomName = server.roomName;
        create.mode = server.mode;
        create.map = server.map;
        create.maxPlayers = server.maxPlayers;
        create.scoreLimit = server.scoreLimit;
        create.training = server.training;
        create.bots = server.bots;
        create.clients = server.allowedClients;
        create.autoAim = server.autoAim;
        create.password = server.password;
        // Always the default TCP port, because startServer listens on that port.
        create.port = Network.TCP_PORT;
        create.botLevel = server.botLevel;
        game.accountClient.send(create);
    }

    private static int hostBots(boolean lan) {
        // A launch bot count above zero wins. Otherwise a LAN room gets no bots and training gets
        // at least one, so a profile botCount of 0 gives 1 bot.
        if (MainGame.botCount > 0) return MainGame.botCount;
        // A training match needs a bot to count.
        return lan ? 0 : Math.max(1, PlayerProfile.botCount);
    }

    private static int hostBotLevel() {
        // A launch bot level of 0 or more wins over the profile's level.
        return MainGame.botLevel >= 0 ? MainGame.botLevel : PlayerProfile.botLevel;
    }

    private GameServer newServer(boolean lan) {
        int mode = hostMode();
        // The score limit comes from LevelInfo for the chosen mode and the profile's limit.
        GameServer server = new GameServer(hostMap(), mode, LevelInfo.getLimit(mode, PlayerProfile.scoreLimit));
        server.training = !lan;
        server.announceLan = lan;
        // An empty profile room name keeps whatever name the server sets itself.
        if (!PlayerProfile.roomName.isEmpty()) server.roomName = PlayerProfile.roomName;
        server.password = PlayerProfile.roomPassword;
        server.allowedClients = PlayerProfile.roomClients;
        server.autoAim = PlayerProfile.autoAim;
        server.maxPlayers = LevelInfo.getPlayerLimit(mode);
        server.bots = hostBots(lan);
        server.botLevel = hostBotLevel();
        server.debugBotBack = MainGame.botBack;
        return server;
    }

    private void startServer(GameServer server, int accountRoomId) {
        // pendingServer is cleared first, so a later RoomResult or disconnect can't start the same
        // server twice. accountRoomId 0 means the room is not registered.
        pendingServer = null;
        closeWaitPopup();
        // The account server vouches for the players, takes the results and hands out the kits.
        AccountClient account = game.accountClient;
        server.accountRoomId = accountRoomId;
        // Wires the server to the account client. It asks whether accounts are online, sends match
        // and training results and accepted kits through account.send, and receives the host's
        // account messages through accountMessage.
        server.accountsOnline = account::loggedIn;
        server.onMatchResult = account::send;
        server.onTrainingResult = account::send;
        server.onKitDecided = (kit, accepted) -> {
            if (accepted) account.send(kit);
        };
        account.onHostMessage = server::accountMessage;
        try {
            // If the ports can't be opened, the server is stopped and game.gameServer is left
            // unset.
            server.start(Network.TCP_PORT, Network.UDP_PORT);
        } catch (IOException e) {
            server.stop();
            showMessage(Localizer.localize("Não foi possível abrir a sala: ", "Could not open the room: ") + e.getMessage());
            return;
        }
        game.gameServer = server;
        // The host joins its own room over loopback, using the room's password.
        join("127.0.0.1", Network.TCP_PORT, Network.UDP_PORT, server.password);
    }

    private static int udpPortFor(int tcpPort) {
        // Keeps the UDP port at the same distance from its default as the TCP port. A TCP port 3
        // above the default TCP port gives the UDP port 3 above the default UDP port.
        return tcpPort + Network.UDP_PORT - Network.TCP_PORT;
    }

    /** Joins "host" or "host:port". */
    private void joinAddress(String address) {
        // Empty input or a busy screen is ignored. The address is saved before it is parsed, so an
        // invalid one is still remembered.
        if (address.isEmpty() || isWaiting()) return;
        PlayerProfile.lastHost = address;
        PlayerProfile.savePreferences();
        // The split uses the last colon, and only one after the first character: "host:7777" gives
        // host "host" and port 7777, while input with no colon uses the default port. A
        // non-numeric port lands in the catch.
        int colon = address.lastIndexOf(':');
        try {
            int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : Network.TCP_PORT;
            join(colon > 0 ? address.substring(0, colon) : address, port, udpPortFor(port), "");
        } catch (NumberFormatException e) {
            showMessage(Localizer.localize("Endereço inválido.", "Invalid address."));
        }
    }

    /** Asks the typed address (one host, or a broadcast address) for its rooms. */
    private void searchRooms() {
        String address = addressInput.getText();
        if (address.isEmpty() || isWaiting()) return;
        // Any ":port" is stripped, because the search only takes a host and an 800 timeout.
        String host = address.indexOf(':') > 0 ? address.substring(0, address.lastIndexOf(':')) : address;
        showWaitPopup(Localizer.localize("Procurando salas...", "Searching for rooms..."));
        // A daemon thread writes foundRooms; update later closes the wait popup and passes the
        // list to showRooms.
        Thread search = new Thread(() -> foundRooms = LanDiscovery.search(host, 800), "LanSearch");
        search.setDaemon(true);
        search.start();
    }

    private void showRooms(Array<LanDiscovery.Room> rooms) {
        roomList.children.clear();
        // The old rows are already cleared, so an empty result leaves the list blank and only
        // shows a message.
        if (rooms.isEmpty()) {
            showMessage(Localizer.localize("Nenhuma sala encontrada.", "No rooms found."));
            return;
        }
        // At most four rooms are shown, in rows 60 apart starting at y 140, and a locked room's
        // name is prefixed with "* ". A room reporting a UDP port of 0 or less falls back to
        // udpPortFor.
        for (int i = 0; i < Math.min(rooms.size, 4); i++) {
            LanDiscovery.Room room = rooms.get(i);
            Widget row = roomList.addChild(new Widget(view.uiConfig.getElement("Friend/ListMemberItem"))).setAnchor(40, 140 + i * 60);
            row.findChild("BG").opacity = 0.45f;
            row.findChild("Notification").visible = false;
            row.findChild("VIP").visible = false;
            row.setTextOf("Name", (room.locked ? "* " : "") + room.name);
            row.setTextOf("Status", room.map + "  " + Texts.resolve(LevelInfo.getModeName(room.mode)) + "  " + room.players + "/" + room.maxPlayers);
            setClickAction(row, () -> join(room.host, room.tcpPort, room.udpPort > 0 ? room.udpPort : udpPortFor(room.tcpPort), ""));
        }
    }

    /**
     * join builds this request on the render thread before its thread starts, so the connect
     * thread never reads PlayerProfile.
     */
    private static Network.JoinRequest joinRequest(String password) {
        Network.JoinRequest request = new Network.JoinRequest();
        request.name = PlayerProfile.playerName;
        request.clan = PlayerProfile.clanTag;
        request.character = PlayerProfile.character;
        request.platform = MainGame.isMobileFlag();
        request.vip = PlayerProfile.hasVip();
        // vipLevel is clamped to 0 when highestVipLevel returns a negative value.
        request.vipLevel = Math.max(0, PlayerProfile.highestVipLevel());
        Network.SelectLoadout loadout = Network.SelectLoadout.of(PlayerProfile.getPrimaryWeapon(), PlayerProfile.getActiveWeapon());
        request.primary = loadout.primary;
        request.weapon = loadout.shown;
        ConsumerItem.ItemStats gear = PlayerProfile.getEquippedSelection();
        request.armor = gear.totalArmor;
        request.headArmor = gear.headArmor;
        request.armorRatio = gear.armorRatio;
        request.headArmorRatio = gear.helmetArmorRatio;
        request.fallReduction = gear.bootsFallingDamage;
        // back stays null when no bag is equipped.
        request.back = gear.backBag == null ? null : gear.backBag.name;
        request.level = ExpTable.levelForXp(PlayerProfile.xp);
        request.password = password;
        return request;
    }

    private void join(String host, int tcpPort, int udpPort, String password) {
        showWaitPopup(Localizer.localize("Entrando na sala...", "Joining the room..."));
        Network.JoinRequest request = joinRequest(password);
        // The daemon thread's only output is the joined field, which update picks up on the next
        // frame.
        Thread connect = new Thread(() -> joined = connect(host, tcpPort, udpPort, request), "JoinRoom");
        connect.setDaemon(true);
        connect.start();
    }

    /** Off the render thread: the client and the server's JoinResponse, or the text of the failure. */
    private static Object connect(String host, int tcpPort, int udpPort, Network.JoinRequest request) {
        GameClient client = new GameClient();
        try {
            client.connect(host, tcpPort, udpPort);
            client.sendTCP(request);
            // The client is polled for up to 10000 ms, sleeping 10 ms whenever nothing is queued.
            // Messages other than JoinResponse are dropped, and the first JoinResponse returns
            // together with the live client.
            long deadline = System.currentTimeMillis() + 10000;
            while (client.isConnected() && System.currentTimeMillis() < deadline) {
                Object msg = client.poll();
                if (msg instanceof Network.JoinResponse) return new Object[] {client, msg};
                if (msg == null) Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            Gdx.app.error("HomeScreen", "entrando em " + host + ":" + tcpPort, e);
        }
        // A disconnect, the timeout or an exception all close the client and return the localized
        // failure text in place of the pair.
        client.close();
        return Localizer.localize("Não foi possível entrar na sala em " + host + ".", "Could not join the room at " + host + ".");
    }

    /** Returns whether the screen changed. */
    private boolean enterRoom(Object result) {
        closeWaitPopup();
        // An Object[] result means a JoinResponse arrived, and a String means connect failed; in
        // that case response and client stay null.
        Network.JoinResponse response = result instanceof Object[] ? (Network.JoinResponse) ((Object[]) result)[1] : null;
        GameClient client = response == null ? null : (GameClient) ((Object[]) result)[0];
        if (response == null || !response.accepted) {
            if (client != null) client.close();
            // A room of this player that it could not join is closed again.
            game.stopServer();
            // With no response the result is the failure text, otherwise the server's reason for
            // refusing.
            showMessage(response == null ? (String) result : response.reason);
            return false;
        }
        // In a room of the account server, the server vouches for this player to the host.
        if (response.accountRoomId > 0 && game.accountClient.loggedIn()) {
            AccountNetwork.JoinRoom member = new AccountNetwork.JoinRoom();
            member.roomId = response.accountRoomId;
            member.playerId = response.yourId;
            member.token = response.token;
            game.accountClient.send(member);
        }
        // The Session takes over the client and the response. This screen is disposed, and update
        // returns at once on true.
        game.setScreen(new LobbyScreen(game, new Session(client, response)));
        dispose();
        return true;
    }

    // ------------------------------------------------------------------ account

    private void openAccount() {
        // Signed in: the account button shows the player's dialog in place of the sign-in form.
        if (game.accountClient.loggedIn()) {
            showDialog(PlayerProfile.playerName, null);
            return;
        }
        // Only one sign-in popup is open at a time.
        if (loginPopup != null) return;
        loginPopup = pushPopup("Friend/BG", "Friend/Popup");
        Widget card = loginPopup.children.get(1);
        card.setTextOf("Title", Localizer.localize("CONTA", "ACCOUNT"));
        setClickAction(addNodeUnder("Friend/Close", card), this::closeLogin);
        TextInput nick = addField(card, 25, 60, PlayerProfile.playerName, Localizer.localize("Apelido", "Nick"), AccountNetwork.NICK_MAX);
        nick.allowedChars = "_-";
        TextInput password = addField(card, 25, 104, "", Localizer.localize("Senha", "Password"), AccountNetwork.PASSWORD_MAX);
        password.password = true;
        TextInput email = addField(card, 25, 148, PlayerProfile.email, Localizer.localize("E-mail (para criar a conta)", "E-mail (to register)"), 64);
        email.allowedChars = "@._-+";
        // SIGN IN passes a null e-mail, so signIn builds a Login. REGISTER passes the field's
        // text, which builds a Register even when that text is empty.
        addButton(card, "Shop/Button", 25, 200, 240, Localizer.localize("ENTRAR", "SIGN IN"), () -> signIn(nick.getText(), password.getText(), null));
        addButton(card, "Shop/Button", 25, 256, 240, Localizer.localize("CRIAR CONTA", "REGISTER"), () -> signIn(nick.getText(), password.getText(), email.getText()));
    }

    private void closeLogin() {
        hidePopup(loginPopup, null);
        loginPopup = null;
    }

    /** Signs in, or registers when an e-mail is given, as soon as the account server is connected. */
    void signIn(String nick, String password, String email) {
        // The message is only queued in pendingAuth. update sends it once account.connected() is
        // true, after connect() below has been started.
        if (email == null) {
            AccountNetwork.Login login = new AccountNetwork.Login();
            login.nick = nick;
            login.password = password;
            login.device = DeviceId.deviceId;
            login.signature = DeviceId.deviceHash;
            login.platform = MainGame.isMobileFlag();
            login.country = MainGame.countryCode();
            pendingAuth = login;
        } else {
            AccountNetwork.Register register = new AccountNetwork.Register();
            register.nick = nick;
            register.password = password;
            register.email = email;
            register.device = DeviceId.deviceId;
            register.signature = DeviceId.deviceHash;
            register.platform = MainGame.isMobileFlag();
            register.country = MainGame.countryCode();
            pendingAuth = register;
        }
        authWaiting = true;
        showWaitPopup(Localizer.localize("Conectando à conta...", "Connecting to the account..."));
        game.accountClient.connect();
    }

    /**
     * Called from update for each message polled from the account client, so it always runs on the
     * render thread.
     */
    private void onAccountMessage(Object msg) {
        if (msg == AccountClient.DISCONNECTED) {
            // A disconnect drops any queued sign-in; only a waiting player sees the failure
            // reason.
            pendingAuth = null;
            if (authWaiting) {
                authWaiting = false;
                closeWaitPopup();
                showMessage(game.accountClient.failReason != null ? game.accountClient.failReason
                        : Localizer.localize("Sem conexão com o servidor de contas.", "No connection to the account server."));
            }
            // The room is hosted without the account.
            if (pendingServer != null) startServer(pendingServer, 0);
        } else if (msg instanceof AccountNetwork.AuthResult) {
            AccountNetwork.AuthResult auth = (AccountNetwork.AuthResult) msg;
            if (auth.ok) Gdx.app.log("CONTA", "entrou como " + auth.profile.nick);
            // The launch token sign-in only logs its result, because authWaiting is false for it.
            if (!authWaiting) return;
            authWaiting = false;
            closeWaitPopup();
            if (!auth.ok) showMessage(auth.reason);
            else if (loginPopup != null) closeLogin();
        } else if (msg instanceof AccountNetwork.RenameResult) {
            AccountNetwork.RenameResult rename = (AccountNetwork.RenameResult) msg;
            showMessage(rename.ok ? Localizer.localize("Seu apelido agora é " + rename.nick + ".", "Your nick is now " + rename.nick + ".") : rename.reason);
        } else if (msg instanceof AccountNetwork.UpgradeResult) {
            AccountNetwork.UpgradeResult upgrade = (AccountNetwork.UpgradeResult) msg;
            // An accepted upgrade is kept until the profile reports the new level. update then
            // refreshes the inventory if it is showing.
            if (upgrade.ok) upgraded = upgrade;
            showMessage(upgrade.ok ? Localizer.localize(upgrade.name + " subiu para o nível " + upgrade.level + ".", upgrade.name + " is now level " + upgrade.level + ".") : upgrade.reason);
        } else if (msg instanceof AccountNetwork.RoomResult && pendingServer != null) {
            AccountNetwork.RoomResult room = (AccountNetwork.RoomResult) msg;
            startServer(pendingServer, room.ok ? room.roomId : 0);
        }
    }

    // ------------------------------------------------------------------ friends

    private void openFriends() {
        // Only one friends popup is open at a time, and it needs a signed-in player.
        if (friendsPopup != null || !ensureLoggedIn()) return;
        friendsPopup = pushPopup("Friend/BG", "Friend/Popup");
        Widget card = friendsPopup.children.get(1);
        card.setTextOf("Title", Localizer.localize("AMIGOS", "FRIENDS"));
        setClickAction(addNodeUnder("Friend/Close", card), this::closeFriends);
        addNodeUnder("Friend/MemberBG", card);
        TextInput nick = addField(card, 25, 60, "", Localizer.localize("Apelido do amigo", "Friend's nick"), AccountNetwork.NICK_MAX);
        nick.allowedChars = "_-";
        nick.onEnter = () -> addFriend(nick);
        addButton(card, "CreateMatch/SendButton", 25, 104, 140, Localizer.localize("ADICIONAR", "ADD"), () -> addFriend(nick));
        friendList = card.addChild(new Widget(UiScreen.newNode("FriendList")));
        // The list is asked for with true here and drawn at once from what the client already
        // holds. update then calls requestFriends(false) every frame while the popup is open.
        game.accountClient.requestFriends(true);
        refreshFriendList();
    }

    private void addFriend(TextInput nick) {
        // Blank nicks are ignored; the field is cleared once the request is sent.
        if (nick.getText().isEmpty()) return;
        sendFriendRequest(nick.getText());
        nick.setText("");
    }

    private void closeFriends() {
        hidePopup(friendsPopup, null);
        // Nulling friendList stops update from refreshing and stepping a list that is gone.
        friendsPopup = friendList = null;
        friendScroll = null;
    }

    private void refreshFriendList() {
        if (friendList == null) return;
        friendsVersion = game.accountClient.friendsVersion;
        // The scroll offset survives the rebuild, so a friends update doesn't jump the list back
        // to the top.
        float offset = friendScroll == null ? 0 : friendScroll.offset;
        friendList.children.clear();
        Widget member = friendList.addChild(new Widget(view.uiConfig.getElement("Friend/ListMember")));
        friendScroll = new ScrollController(member, offset);
        AccountNetwork.Friend[] friends = game.accountClient.friends;
        for (int i = 0; i < friends.length; i++) {
            AccountNetwork.Friend friend = friends[i];
            Widget row = member.addChild(new Widget(view.uiConfig.getElement("Friend/ListMemberItem")));
            // Rows are placed 60 units apart and 58 high, with alternating background opacity.
            friendScroll.addChild(row, 0, i * 60f, 58f);
            row.findChild("BG").opacity = i % 2 == 0 ? 0.45f : 0.3f;
            // The red dot marks unread messages or a request to answer.
            row.findChild("Notification").visible = friend.unread > 0 || friend.state == 1;
            row.findChild("VIP").visible = friend.vip;
            createRankIcon(view, row.findChild("Avatar"), ExpTable.levelForXp(friend.xp), 42f);
            row.setTextOf("Name", friend.nick);
            setFriendStatus(row.findChild("Status"), friend);
            // Each row's click captures its own nick for the player menu.
            String nick = friend.nick;
            setClickAction(row, () -> showPlayerMenu(nick, withClanOption(nick, getFriendOption(nick), createProfileOption(nick))));
        }
        // applyOffset runs after all rows are added, so the kept offset is applied to the new
        // content.
        friendScroll.applyOffset();
        // With no friends, an empty-list message is added.
        if (friends.length == 0) addEmptyMessage(member, Localizer.localize("Você ainda não tem amigos.", "No friends yet."));
    }

    // ------------------------------------------------------------------ frame and input

    @Override
    protected void update(float delta) {
        AccountClient account = game.accountClient;
        // launchHandled is static, so the launch sign-in and the launch options act only on the
        // first HomeScreen of the run.
        if (!launchHandled) {
            launchHandled = true;
            // A stored token signs in at start.
            if (PlayerProfile.registered && !PlayerProfile.accountToken.isEmpty() && account.state() == AccountClient.State.IDLE) {
                AccountNetwork.Login login = new AccountNetwork.Login();
                login.nick = PlayerProfile.playerName;
                login.token = PlayerProfile.accountToken;
                login.platform = MainGame.isMobileFlag();
                login.country = MainGame.countryCode();
                pendingAuth = login;
                account.connect();
            }
            String screen = MainGame.startScreenName;
            // The screens after the lobby come once the owner starts the match there.
            if ("loading".equals(screen) || "result".equals(screen)) MainGame.autoStartMatch = true;
            // A join address takes precedence over any auto-host option.
            if (MainGame.joinAddress != null) joinAddress(MainGame.joinAddress);
            else if (MainGame.autoHost || MainGame.autoStartMatch || "lobby".equals(screen)) host(false);
        }
        // All queued account messages are handled before pendingAuth is checked.
        for (Object msg; (msg = account.poll()) != null; ) onAccountMessage(msg);
        if (pendingAuth != null && account.connected()) {
            account.send(pendingAuth);
            pendingAuth = null;
        }
        // Each volatile field is read once into a local and then cleared. When enterRoom changes
        // screen, the rest of the frame is skipped because this screen is disposed.
        Object result = joined;
        if (result != null) {
            joined = null;
            if (enterRoom(result)) return;
        }
        Array<LanDiscovery.Room> rooms = foundRooms;
        if (rooms != null) {
            foundRooms = null;
            closeWaitPopup();
            showRooms(rooms);
        }
        // An invitation from a friend, answered here in the menu.
        if (!hasPopups()) {
            // takeInvite is only called when no popup is open, so an invite waits until the player
            // has closed other popups.
            AccountNetwork.RoomInvite invite = account.takeInvite();
            if (invite != null) {
                AccountNetwork.RoomEntry room = invite.room;
                showConfirm(Localizer.localize(invite.from + " chamou você para a sala " + room.name + ". Entrar?",
                                invite.from + " invited you to the room " + room.name + ". Join?"),
                        () -> join(account.resolveHost(room.host), room.port, room.udpPort > 0 ? room.udpPort : udpPortFor(room.port), invite.password));
            }
        }
        // While the friends popup is open, the list is rebuilt when needsRefresh is set or the
        // client's friendsVersion has moved.
        if (friendList != null) {
            account.requestFriends(false);
            if (needsRefresh || friendsVersion != account.friendsVersion) refreshFriendList();
            friendScroll.stepMomentum(delta);
        }
        // needsRefresh is cleared every frame, whether or not the friends list used it.
        needsRefresh = false;
        // The refresh waits until the profile shows the upgraded level, so the inventory never
        // draws the old level after the success message.
        if (upgraded != null && PlayerProfile.getWeaponLevel(upgraded.name) >= upgraded.level) {
            upgraded = null;
            if (inventoryPanel.visible) onRefresh(false);
        }
        if (inventoryScroll != null && inventoryPanel.visible) inventoryScroll.stepMomentum(delta);
        // The status bar shows name, level, coins and account state, rebuilt every frame.
        status.setTextOf("Text", PlayerProfile.playerName + "   " + Localizer.localize("Nível ", "Level ") + ExpTable.levelForXp(PlayerProfile.xp)
                + "   " + Localizer.localize("Moedas ", "Coins ") + PlayerProfile.coins + "   "
                + (account.loggedIn() ? Localizer.localize("conta conectada", "account online") : Localizer.localize("sem conta", "offline")));
    }

    /** The list that drags and the wheel scroll: the friends list while open, else the inventory. */
    private ScrollController activeList() {
        // While the friends popup is open, its list scrolls only when it is the top popup.
        // Otherwise the inventory scrolls only when visible and no popup is open.
        if (friendsPopup != null) return isTopPopup(friendsPopup) ? friendScroll : null;
        return inventoryPanel.visible && !hasPopups() ? inventoryScroll : null;
    }

    @Override
    protected void onTouchDownHook(float x, float y) {
        ScrollController list = activeList();
        // A drag counts only if it starts inside the active list's target.
        dragging = list != null && list.target.contains(x, y);
        if (dragging) list.onTouchDown();
        dragY = y;
    }

    @Override
    protected boolean onDrag(float x, float y) {
        ScrollController list = activeList();
        if (!dragging || list == null) return false;
        // Each drag pans by the y change since the last event, then records the new y.
        list.onPan(y - dragY);
        dragY = y;
        return true;
    }

    @Override
    protected boolean onTouchUp(float x, float y) {
        ScrollController list = activeList();
        // Letting go hands the list back to its momentum.
        if (dragging && list != null) list.onIdle();
        dragging = false;
        return false;
    }

    @Override
    protected boolean onScroll(float amount) {
        ScrollController list = activeList();
        if (list == null) return false;
        // A wheel step stops any momentum and scrolls 60 units per unit of amount.
        list.velocity = 0;
        list.scrollBy(amount * 60);
        return true;
    }

    @Override
    protected boolean onKeyDown(int keycode) {
        // Escape closes the friends popup or the sign-in popup when it is on top. Any other popup
        // is left to the other handlers, so the method returns false. Otherwise Escape returns
        // from the inventory to the play panel, or asks to quit.
        if (handleKeyDown(keycode)) return true;
        if (keycode != Input.Keys.ESCAPE) return false;
        if (isTopPopup(friendsPopup)) closeFriends();
        else if (isTopPopup(loginPopup)) closeLogin();
        else if (hasPopups()) return false;
        else if (inventoryPanel.visible) setInventoryVisible(false);
        else confirmExit();
        return true;
    }
}
